package com.torvelio.app;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collision alarm logic.
 * Analyzes AIS vessel data and determines if a collision risk exists.
 */
class CollisionAlarmChecker {

    private static final String TAG = "AlarmSoundPlugin";

    private final AlarmEventListener listener;
    private final BoatDataFetcher fetcher;

    // Collision config
    private boolean enabled;
    /**
     * Alarm distance in nautical miles, compared with the CPA. It stays 0.5 until configure() sets
     * it.
     */
    private double threshold = 0.5;

    // State tracking (package-visible for widget updates in service)
    boolean firing = false;
    /**
     * Epoch milliseconds. 0 means no snooze.
     */
    long snoozeUntil = 0;
    String lastVesselName = "";

    CollisionAlarmChecker(AlarmEventListener listener, BoatDataFetcher fetcher) {
        this.listener = listener;
        this.fetcher = fetcher;
    }

    void configure(boolean enabled, double threshold) {
        this.enabled = enabled;
        this.threshold = threshold;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Check all AIS targets for collision risk.
     */
    void check(double ownLat, double ownLng, double ownSog, double ownCog,
               JSONArray targets) {
        if (!enabled) return;

        long now = System.currentTimeMillis();
        // While snoozed, nothing is evaluated, so a new target cannot raise the alarm either.
        if (snoozeUntil > 0 && now < snoozeUntil) {
            return;
        }
        // Snooze expired — fall through and immediately check for collision risk
        if (snoozeUntil > 0) {
            Log.d(TAG, "Collision snooze EXPIRED — resuming checks");
            snoozeUntil = 0;
        }

        if (targets == null || targets.length() == 0) {
            return;
        }

        // Find worst CPA among all targets
        double worstCpaNm = Double.MAX_VALUE;
        double worstTcpaHr = 0;
        String worstName = "";
        String worstMmsi = "";

        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            if (target == null) continue;

            double tLat = target.optDouble("latitude", 0);
            double tLng = target.optDouble("longitude", 0);
            // A coordinate of exactly 0 is treated as absent and the target is skipped.
            if (tLat == 0 || tLng == 0) continue;

            double tSog = target.optDouble("sog", 0);
            double tCog = target.optDouble("cog", 0);

            // Skip stationary targets when own boat is also stationary
            if (ownSog < 0.5 && tSog < 0.5) continue;

            double[] cpa = computeCPA(ownLat, ownLng, ownSog, ownCog,
                    tLat, tLng, tSog, tCog);
            double cpaNm = cpa[0];
            double tcpaHr = cpa[1];

            // Only worry about targets approaching within 1 hour
            if (tcpaHr > 1.0) continue;

            // A target at or past the threshold never becomes the worst, so worstCpaNm stays
            // MAX_VALUE and isRisk is false when none qualifies. Diverging targets return infinity
            // and are left out the same way.
            if (cpaNm < threshold && cpaNm < worstCpaNm) {
                worstCpaNm = cpaNm;
                worstTcpaHr = tcpaHr;
                worstName = target.optString("name", "Unknown").trim();
                if (worstName.isEmpty()) worstName = "Unknown";
                worstMmsi = target.optString("mmsi", "");
            }
        }

        boolean isRisk = worstCpaNm < threshold;

        if (isRisk) {
            // Fires once per episode. While firing, a new or closer vessel does not notify again,
            // and only snooze() clears firing.
            if (!firing) {
                firing = true;
                lastVesselName = worstName;
                // For example, a tcpa of 0.25 h is 15 min. Targets at the same velocity report a
                // tcpa of 0 and show 0min.
                long minutes = Math.round(worstTcpaHr * 60);
                String msg = String.format("COLLISION RISK: %s — %.2fnm in %dmin",
                        worstName, worstCpaNm, minutes);
                Log.w(TAG, "[CPA] " + msg);
                listener.onCollisionTriggered(msg, worstName, worstMmsi, worstCpaNm, worstTcpaHr);
            }
        } else {
            if (firing) {
                // Risk resolved — but alarm stays on until user dismisses it
                Log.d(TAG, "[CPA] Collision risk cleared but STILL FIRING — waiting for user ack");
            }
        }
    }

    /**
     * Silence the collision alarm and set a snooze.
     */
    void snooze(long until) {
        snoozeUntil = until;
        firing = false;
        lastVesselName = "";
    }

    boolean isFiring() {
        return firing;
    }

    /**
     * Compute Closest Point of Approach.
     * Returns [cpaDistanceNm, tcpaHours].
     */
    private double[] computeCPA(double ownLat, double ownLng, double ownSog, double ownCog,
                                double tgtLat, double tgtLng, double tgtSog, double tgtCog) {
        final double NM_PER_DEG = 60.0;
        // A degree of longitude shrinks with latitude. At 60° N, 0.01° of longitude is 0.01 × 60 ×
        // 0.5 = 0.3 nm, while 0.01° of latitude is 0.6 nm.
        double cosLat = Math.cos(ownLat * Math.PI / 180.0);

        // Relative position in nautical miles (2D approximation)
        double dx = (tgtLng - ownLng) * NM_PER_DEG * cosLat;
        double dy = (tgtLat - ownLat) * NM_PER_DEG;

        // Velocity vectors (nm/hr): x east, y north
        double ownCogRad = ownCog * Math.PI / 180.0;
        double tgtCogRad = tgtCog * Math.PI / 180.0;
        // COG is measured in degrees clockwise from north, so sine gives the east component and
        // cosine the north.
        double ownVx = ownSog * Math.sin(ownCogRad);
        double ownVy = ownSog * Math.cos(ownCogRad);
        double tgtVx = tgtSog * Math.sin(tgtCogRad);
        double tgtVy = tgtSog * Math.cos(tgtCogRad);

        // Relative velocity
        double dvx = tgtVx - ownVx;
        double dvy = tgtVy - ownVy;
        double dvsq = dvx * dvx + dvy * dvy;

        // Below 0.01 kn of relative speed, the range barely changes, so the current distance is
        // taken as the CPA at time 0.
        if (dvsq < 0.0001) {
            // Nearly same velocity — CPA is current distance
            double dist = Math.sqrt(dx * dx + dy * dy);
            return new double[]{dist, 0};
        }

        // Time to closest approach (hours)
        double tcpa = -(dx * dvx + dy * dvy) / dvsq;
        // tcpa = -(r·v)/|v|² is the time that minimises |r + v·t|. For example, a target 1 nm
        // north closing at 4 kn (dvy = -4) gives 4/16 = 0.25 h and a CPA of 0. A negative tcpa
        // means the closest point is already behind.
        if (tcpa < 0) {
            // Diverging — no closest approach ahead
            return new double[]{Double.POSITIVE_INFINITY, 0};
        }

        // Distance at closest approach
        double cpx = dx + dvx * tcpa;
        double cpy = dy + dvy * tcpa;
        double cpa = Math.sqrt(cpx * cpx + cpy * cpy);

        return new double[]{cpa, tcpa};
    }
}

package com.torvelio.app;

import android.util.Log;

/**
 * Anchor drag detection: haversine distance from the anchor plus a firing
 * state machine.
 *
 * A drag is confirmed when the position has been outside the fire radius for
 * DRAG_CONFIRM_MS continuously, or immediately when outside and the tracker
 * reports dragging.
 *
 * While snoozed (snoozeUntil in wall clock ms), a confirmed drag does not fire.
 */
class AnchorAlarmChecker {
    private static final String TAG = "AlarmSoundPlugin";

    // Cap (metres) on the GPS accuracy added to the radius as the alarm margin,
    // so a poor accuracy reading doesn't make the trigger radius too loose.
    private static final float MARGIN_CAP_M = 15.0f;

    // How long the position must stay continuously outside the fire radius
    // before the alarm fires.
    private static final long DRAG_CONFIRM_MS = 15_000L;

    private final AlarmEventListener listener;

    private boolean anchorDropped = false;
    private double  anchorLat     = 0;
    private double  anchorLng     = 0;
    private double  anchorRadius;

    // Anchor firing state
    boolean firing = false;

    // Snooze until wall clock time (ms since epoch). 0 = not snoozed.
    // While snoozed, a confirmed drag does not fire.
    long snoozeUntil = 0;

    // Patience timer: fix time when we first went outside the fire radius.
    // Cleared when back well within the radius or on a confirmed drag.
    private long outsideSinceMs = 0;

    // Dedup: only run the drift math once per GPS fix.
    private long lastFixMs = 0;

    AnchorAlarmChecker(AlarmEventListener listener) {
        this.listener = listener;
    }

    synchronized void configure(boolean dropped, double lat, double lng, double radius) {
        // If state changes, reset
        if (dropped != anchorDropped) {
            firing         = false;
            outsideSinceMs = 0;
            snoozeUntil    = 0; // Clear snooze too on state change
        }
        anchorDropped = dropped;
        anchorLat     = lat;
        anchorLng     = lng;
        anchorRadius  = radius;
    }

    /**
     * Called when the user acknowledges an alarm (stop/dismiss). Clears the
     * "firing" latch immediately so a new alarm cycle can fire on the next
     * fix without having to drop/re-drop the anchor. Does NOT touch
     * snoozeUntil — snooze has its own separate state.
     */
    synchronized void clearFiring() {
        firing         = false;
        outsideSinceMs = 0;
    }

    synchronized void check(double currentLat, double currentLng, float accuracyM, boolean trackerDragging, long fixMs) {
        // A latitude or longitude of exactly 0 is treated as having no fix. Such positions are
        // never evaluated.
        if (!anchorDropped || currentLat == 0 || currentLng == 0) return;

        // One evaluation per GPS fix, keyed on the fix timestamp.
        if (fixMs == lastFixMs) return;
        // Recorded before any early return, so each fix is evaluated at most once.
        lastFixMs = fixMs;
        // Patience timing uses fix timestamps, while snooze uses wall-clock time.
        long now = fixMs;
        double drift = haversineMetres(anchorLat, anchorLng, currentLat, currentLng);

        // Horizontal accuracy in metres as extra margin; negative counts as zero,
        // capped at MARGIN_CAP_M.
        double marginM = Math.min(Math.max(0, accuracyM), MARGIN_CAP_M);

        // Alarm fires only beyond radius + capped margin. Reset happens only once
        // back well inside the radius itself (90%), giving hysteresis.
        double fireRadius  = anchorRadius + marginM;
        // Example: radius 50 and accuracy 22 give margin 15, fire radius 65 and reset radius 45.
        double resetRadius = anchorRadius * 0.9;

        long outsideSecs = outsideSinceMs == 0 ? 0L : (now - outsideSinceMs) / 1000;
        Log.d(TAG, String.format("Anchor check: drift=%.0fm radius=%.0fm acc=%.0fm outside=%ds tracker=%b firing=%b",
            drift, anchorRadius, accuracyM, outsideSecs, trackerDragging, firing));

        if (firing) {
            // Once fired, the alarm stays latched until the user acknowledges or
            // snoozes it; drifting back inside only logs.
            if (drift <= resetRadius) {
                Log.d(TAG, "Anchor alarm: drift back within radius but STILL FIRING — waiting for user ack");
            }
            return;
        }

        // Between the reset and fire radii, the timer is neither started nor cleared, so an
        // existing timer keeps running.
        if (drift < resetRadius) {
            // Back well within the circle — clear the patience window.
            outsideSinceMs = 0;
            return;
        }

        // Outside the fire radius: time continuous outside-time.
        boolean outside = drift > fireRadius;

        if (outside) {
            if (outsideSinceMs == 0) outsideSinceMs = now;
        }

        // This can confirm while the position is back inside the fire radius. Example: outside at
        // t=0 and at 55 m at t=16 s fires.
        boolean confirmedOutside  = outsideSinceMs != 0 && (now - outsideSinceMs) >= DRAG_CONFIRM_MS;
        // Fire on patience (>15s outside) OR when outside and the tracker
        // already reports a drag.
        boolean confirmedDragging = confirmedOutside || (outside && trackerDragging);

        if (!confirmedDragging) return;

        // Spam protection: check if in active snooze period
        long wallNow = System.currentTimeMillis();
        if (snoozeUntil > 0 && wallNow < snoozeUntil) {
            long secsRemaining = (snoozeUntil - wallNow) / 1000;
            Log.d(TAG, "Anchor alarm SKIPPED — in snooze, " + secsRemaining + "s remaining");
            return;
        }
        // An expired snooze is cleared only on the next confirmed drag.
        if (snoozeUntil > 0) {
            Log.d(TAG, "Anchor snooze EXPIRED — re-firing alarm");
            snoozeUntil = 0;
        }

        firing         = true;
        outsideSinceMs = 0;

        String msg = String.format("ANCHOR DRAG! Drifted %.0fm (limit %.0fm)", drift, anchorRadius);
        // The listener runs while this object's lock is held. The index is always -1 for anchor
        // alarms.
        listener.onAlarmTriggered("anchor", -1, msg);
    }

    synchronized void snooze(long until) {
        snoozeUntil    = until;
        // Clearing firing lets checks resume, but nothing fires until the snooze time passes.
        firing         = false;
        outsideSinceMs = 0; // Reset any timer in progress
    }

    synchronized boolean isFiring() {
        return firing;
    }

    synchronized boolean isConfirming() {
        return outsideSinceMs != 0;
    }

    // Haversine formula
    static double haversineMetres(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres. For example, 0.001° of latitude comes out at about 111 m.
        final double R = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLon/2) * Math.sin(dLon/2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

}

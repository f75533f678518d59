package com.torvelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Android foreground service that independently monitors
 * anchor, condition, collision and lost-signal alarms. Runs on its own
 * heartbeat — independent of WebView/JS, so alarms keep being evaluated
 * when the app is closed, the screen is off, or the phone is locked.
 *
 * The service is promoted to a visible foreground service only when
 * config.promote is true.
 */
public class AlarmMonitorService extends Service implements AlarmEventListener {

    /**
     * Log lines share the plugin's tag, so one filter shows both.
     */
    private static final String TAG = "AlarmSoundPlugin";

    /** Static reference to the running service instance, used by AlarmSoundPlugin. */
    static AlarmMonitorService serviceInstance = null;
    private static final String CHANNEL_ID = "alarm_monitor";
    // Notification channel of the background-geolocation plugin, used in gps mode.
    static final String CHANNEL_ID_GPS = "com.equimaps.capacitor_background_geolocation";
    // Status notification ids for non-gps and gps modes.
    private static final int NOTIF_ID_API = 29001;
    static final int NOTIF_ID_GPS = 28351;
    private static final String CHANNEL_ID_NOTICE = "data_fallback";

    // Defaults until a config is applied
    private int intervalMs = 5000;
    private String mode = "api";
    private boolean promote = true;
    private long lastGoodPositionMs = 0;   // last time we had a valid position update
    /**
     * 300,000 ms.
     */
    private static final long LOST_SIGNAL_MS = 5 * 60_000;      // 5 min of lost signal before alarming (anchored only)
    private boolean signalLostFiring = false; // whether the lost-signal alarm is active
    private long signalLostSnoozeUntil = 0;   // 0 = not snoozed
    private boolean signalLostEnabled = true;
    private String apiUrl = "";
    private boolean configured = false;

    private Handler handler;
    private Runnable tickRunnable;
    private BoatDataFetcher fetcher;
    // Alarm checkers
    private AnchorAlarmChecker anchorChecker;
    private ConditionAlarmChecker conditionChecker;
    private CollisionAlarmChecker collisionChecker;
    private boolean collisionEnabled;
    private AlarmSoundManager soundManager;
    private PowerManager.WakeLock wakeLock;

    // Whether an anchor watch is active.
    private boolean anchorDropped = false;

    // On-boat Bluetooth data source, preferred over the remote feed while fresh.
    private BleDataSource ble;
    private String bleDeviceId;
    // Onboard data older than this falls back to the remote feed.
    private static final long BLE_FRESH_MS = 45000;
    /**
     * While suspended the service releases its BLE link; see setBleSuspended().
     */
    private boolean bleSuspended = false;

    // Phone GPS fallback
    private LocationManager locationManager;
    private LocationListener locationListener;
    private double gpsLat = 0;
    private double gpsLng = 0;
    /**
     * 99999 is worse than any accepted reading (35 m at most), so the first acceptable location
     * always replaces it.
     */
    private float gpsAccuracy = 99999;
    private long lastGpsFixMs = 0;   // time of the last accepted fix
    // GPS update interval normally, and while the anchor checker is confirming
    // that the boat is outside the anchor circle.
    private static final long GPS_UPDATE_INTERVAL_MS = 30000;
    private static final long GPS_FAST_INTERVAL_MS = 5000;
    // A GPS fix older than this is not trusted as a position.
    private static final long GPS_FRESH_MS = 90000;
    // Providers requested for updates and used to seed the last known fix.
    private static final String[] LOCATION_PROVIDERS = {
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    };
    // Phone fixes less accurate than this are rejected.
    private static final float PHONE_FIX_MAX_ACCURACY_M = 35f;

    // Remote feed liveness: the feed counts as stale once updated_at has not
    // advanced for API_STALE_MS of device time.
    private String lastApiUpdatedAt = null;  // last seen updated_at
    private long lastApiAdvanceMs = 0;       // system time when updated_at last advanced
    private static final long API_STALE_MS = 120_000;
    // A remote fix is also rejected when position_at is more than
    // POSITION_STALE_MS older than updated_at (both server timestamps).
    private String lastApiPositionAt = null; // last seen position_at
    /**
     * 180,000 ms; compared against server timestamps, not device time.
     */
    private static final long POSITION_STALE_MS = 3 * 60_000;
    private volatile String feedLabel = "Remote"; // human label for the data source (for the notification)

    // System time when the remote position_at last changed.
    private long lastApiFixMs = 0;

    // Persisted config for restarts that carry no config extras
    private static final String CONFIG_PREFS = "alarm_monitor_config";

    /** Parses an ISO8601 "yyyy-MM-dd'T'HH:mm:ss..." string to epoch ms, ignoring the fraction/zone. 0 on failure. */
    private static long parseIso8601Utc(String s) {
        // 19 characters is "yyyy-MM-ddTHH:mm:ss". Any fraction or zone suffix is cut off, so an
        // offset like "+02:00" is ignored and the text is read as UTC.
        if (s == null || s.length() < 19) return 0;
        try {
            // A new formatter is made on every call because SimpleDateFormat is not thread-safe
            // and this runs on the heartbeat's background threads.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = f.parse(s.substring(0, 19));
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Exposed so AlarmSoundPlugin can reach the BLE source. */
    BleDataSource getBle() { return ble; }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceInstance = this;
        createNotificationChannels();
        soundManager = new AlarmSoundManager(this);
        fetcher = new BoatDataFetcher();
        ble = new BleDataSource(this);
        ble.setOnLinkUp(this::emitOnboardLinkUp);
        // Re-check right away when the first BLE fix or data arrives.
        ble.setOnFirstFix(this::checkNow);
        ble.setOnFirstData(this::checkNow);
        // Every onboard nav frame re-evaluates the anchor on the main looper.
        ble.setOnNav(() -> { if (handler != null) handler.post(this::checkAnchorOnboard); });
        anchorChecker = new AnchorAlarmChecker(this);
        conditionChecker = new ConditionAlarmChecker(this);
        collisionChecker = new CollisionAlarmChecker(this, fetcher);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A drag push on an already-configured service only feeds the anchor
        // checker — no promote, no WakeLock, no re-armed heartbeat.
        boolean remoteDrag = intent != null && intent.getBooleanExtra(EXTRA_REMOTE_DRAG, false);
        // configured only becomes true once applyConfig has run in this instance. On a fresh
        // process the drag push falls through, the config is loaded first, and the drag is handled
        // at the end, because handleRemoteDrag compares against apiUrl.
        if (remoteDrag && configured) {
            handleRemoteDrag(intent);
            // The system may redeliver this intent after the process is killed. A redelivered drag
            // keeps its original receivedAt, so handleRemoteDrag drops it once it is older than
            // two minutes.
            return START_REDELIVER_INTENT;
        }
        // Load config: from the intent when it carries "mode", otherwise from
        // persistence.
        if (intent != null && intent.hasExtra("mode")) {
            Bundle config = intent.getExtras();
            applyConfig(config);
            persistConfig(config);
        } else {
            Bundle config = loadPersistedConfig();
            if (config == null) {
                // No stored config: nothing to monitor, so stop.
                Log.w(TAG, "Bare restart with no persisted config — stopping; nothing to monitor");
                stopSelf();
                // START_NOT_STICKY keeps the system from restarting a service that has nothing to
                // watch.
                return START_NOT_STICKY;
            }
            applyConfig(config);
            Log.w(TAG, "Bare restart — rehydrated alarm config from prefs (anchor=" + anchorDropped + ")");
        }

        boolean isGpsMode = "gps".equals(mode);

        // applyConfig has already run, so the status notification built here sees the final
        // anchor, collision and condition settings.
        if (promote) {
            // Promote: become a visible foreground service with our notification.
            int notifId = isGpsMode ? NOTIF_ID_GPS : NOTIF_ID_API;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ needs the foreground service type: connected device
                // with a BLE feed, data sync otherwise, plus location in gps mode.
                int fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                // CONNECTED_DEVICE replaces DATA_SYNC rather than being OR-ed with it, so a
                // Bluetooth config never carries DATA_SYNC. On Android 14+ each type passed here
                // must also be declared for the service in the manifest.
                if (bleDeviceId != null && !bleDeviceId.isEmpty())
                    fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                if (isGpsMode)
                    fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                startForeground(notifId, buildStatusNotification(), fgsType);
            } else {
                startForeground(notifId, buildStatusNotification());
            }
        }

        // WakeLock is held whenever the service is promoted; released when demoted.
        updateWakeLock(promote);

        ensureGps(isGpsMode);

        // Periodic heartbeat.
        startTicking();
        // Arm the watchdog while alarms are promoted.
        if (promote) AlarmWatchdogReceiver.schedule(this);

        // The config is applied first (above), then the drag.
        if (remoteDrag) handleRemoteDrag(intent);

        return START_REDELIVER_INTENT;
    }

    /** Apply configuration from intent extras or saved preferences. */
    private void applyConfig(Bundle config) {
        // Keys and defaults here must match persistConfig and loadPersistedConfig, or a restart
        // rebuilds a different config.
        mode = config.getString("mode", "api");
        intervalMs = config.getInt("intervalMs", 5000);
        promote = config.getBoolean("promote", true);
        signalLostEnabled = config.getBoolean("signalLostEnabled", true);
        apiUrl = config.getString("apiUrl", "");
        // For an intent lacking these keys the values may be null. A rehydrated bundle carries ""
        // instead.
        fetcher.configure(
            config.getString("apiUrl"),
            config.getString("authToken"),
            config.getString("aisApiUrl")
        );
        configured = true;

        // BLE link only outside gps mode and while not suspended.
        String devId = config.getString("bleDeviceId");
        // While suspended, the link is neither connected nor dropped here. The stored id is what
        // setBleSuspended(false) reconnects to. A rehydrated config stores a missing id as "",
        // which counts as no device.
        bleDeviceId = devId;
        if (!"gps".equals(mode) && !bleSuspended && devId != null && !devId.isEmpty()) ble.connect(devId);
        else if (!bleSuspended) ble.disconnect();

        // Anchor watch parameters.
        anchorDropped = config.getBoolean("anchorDropped", false);
        anchorChecker.configure(anchorDropped,
            config.getDouble("anchorLat", 0),
            config.getDouble("anchorLng", 0),
            config.getDouble("anchorRadius", 50));

        // Condition alarms as JSON; invalid JSON means none.
        String json = config.getString("conditionAlarms");
        JSONArray arr;
        try { arr = json != null ? new JSONArray(json) : new JSONArray(); }
        catch (Exception e) { arr = new JSONArray(); }
        conditionChecker.configure(arr);

        // Collision (CPA/TCPA).
        collisionEnabled = config.getBoolean("collisionEnabled", false);
        collisionChecker.configure(collisionEnabled, config.getDouble("collisionThreshold", 0.5));

        Log.d(TAG, "applyConfig: mode=" + mode + " anchor=" + anchorDropped +
            " conditions=" + conditionChecker.getCount() +
            " collision=" + collisionEnabled);
    }

    // ── Config persistence for restarts ────────────────────────
    // A start without config extras reloads the config stored here.

    private void persistConfig(Bundle config) {
        // Every key applyConfig reads must be written here and restored in loadPersistedConfig. A
        // key left out is lost on a bare restart.
        try {
            JSONObject json = new JSONObject();
            json.put("mode", config.getString("mode", "api"));
            json.put("intervalMs", config.getInt("intervalMs", 5000));
            json.put("promote", config.getBoolean("promote", true));
            json.put("signalLostEnabled", config.getBoolean("signalLostEnabled", true));
            json.put("apiUrl", config.getString("apiUrl", ""));
            json.put("authToken", config.getString("authToken", ""));
            json.put("aisApiUrl", config.getString("aisApiUrl", ""));
            json.put("bleDeviceId", config.getString("bleDeviceId", ""));
            json.put("anchorDropped", config.getBoolean("anchorDropped", false));
            json.put("anchorLat", config.getDouble("anchorLat", 0));
            json.put("anchorLng", config.getDouble("anchorLng", 0));
            json.put("anchorRadius", config.getDouble("anchorRadius", 50));
            json.put("conditionAlarms", config.getString("conditionAlarms", "[]"));
            json.put("collisionEnabled", config.getBoolean("collisionEnabled", false));
            json.put("collisionThreshold", config.getDouble("collisionThreshold", 0.5));
            getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE)
                .edit().putString("config", json.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "persistConfig failed: " + e.getMessage());
        }
    }

    private Bundle loadPersistedConfig() {
        String jsonStr = getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE)
            .getString("config", null);
        if (jsonStr == null) return null;
        try {
            JSONObject json = new JSONObject(jsonStr);
            Bundle b = new Bundle();
            b.putString("mode", json.optString("mode", "api"));
            b.putInt("intervalMs", json.optInt("intervalMs", 5000));
            b.putBoolean("promote", json.optBoolean("promote", true));
            b.putBoolean("signalLostEnabled", json.optBoolean("signalLostEnabled", true));
            b.putString("apiUrl", json.optString("apiUrl", ""));
            b.putString("authToken", json.optString("authToken", ""));
            b.putString("aisApiUrl", json.optString("aisApiUrl", ""));
            b.putString("bleDeviceId", json.optString("bleDeviceId", ""));
            b.putBoolean("anchorDropped", json.optBoolean("anchorDropped", false));
            b.putDouble("anchorLat", json.optDouble("anchorLat", 0));
            b.putDouble("anchorLng", json.optDouble("anchorLng", 0));
            b.putDouble("anchorRadius", json.optDouble("anchorRadius", 50));
            b.putString("conditionAlarms", json.optString("conditionAlarms", "[]"));
            b.putBoolean("collisionEnabled", json.optBoolean("collisionEnabled", false));
            b.putDouble("collisionThreshold", json.optDouble("collisionThreshold", 0.5));
            return b;
        } catch (Exception e) {
            Log.e(TAG, "loadPersistedConfig failed: " + e.getMessage());
            // A corrupt stored config returns null, so the start stops the service.
            return null;
        }
    }

    // ── WakeLock (held only while promoted) ────────────────────

    private void updateWakeLock(boolean hold) {
        if (hold) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torvelio:alarmmonitor");
                // Not reference-counted, so repeated acquire calls from restarts are undone by a
                // single release. The lock is acquired with no timeout and held until demotion or
                // onDestroy.
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } else if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void startTicking() {
        // Cancel any existing ticker first so a restart with a new interval
        // doesn't leave two heartbeats running.
        if (handler != null && tickRunnable != null) handler.removeCallbacks(tickRunnable);
        // A new main-looper Handler is made on every call. Only the old runnable was removed, and
        // the new runnable reads the handler field, so exactly one heartbeat chain survives. The
        // first check waits a full intervalMs.
        handler = new Handler(Looper.getMainLooper());
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                doAlarmCheck();
                // The next tick is scheduled right after doAlarmCheck returns. In api mode that
                // check only starts a thread, and a tick that comes while it still runs is skipped.
                if (handler != null) handler.postDelayed(this, intervalMs);
            }
        };
        handler.postDelayed(tickRunnable, intervalMs);
    }

    // Runs a check right away instead of waiting for the next heartbeat tick.
    private void checkNow() {
        if (handler != null) handler.post(this::doAlarmCheck);
    }

    private void doAlarmCheck() {
        // gps mode reads the phone's GPS fix; every other mode the onboard or
        // remote boat feed.
        if ("gps".equals(mode)) {
            doAlarmCheckGps();
        } else {
            doAlarmCheckApi();
        }
    }

    /**
     * Phone GPS path: a fix older than GPS_FRESH_MS counts as no position (0,0).
     */
    private void doAlarmCheckGps() {
        boolean fresh = gpsFresh();
        double lat = fresh ? gpsLat : 0;
        double lng = fresh ? gpsLng : 0;

        Log.d(TAG, String.format("Heartbeat tick [gps]: pos=%.5f,%.5f fresh=%b", lat, lng, fresh));

        // A location on the equator or the prime meridian also counts as missing.
        evaluateSignalLoss(fresh && lat != 0 && lng != 0);

        anchorChecker.check(lat, lng, gpsAccuracy, false, lastGpsFixMs);

        // Adjust the GPS rate to the anchor checker's state.
        matchGpsRateToAnchor();

        // Notify UI of heartbeat ticks with the latest data
        emitHeartbeatTick("gps", null, lat, lng, 0, 0);
    }

    /** Whether gps* holds a position fresh enough to trust (see GPS_FRESH_MS). */
    private boolean gpsFresh() {
        // lastGpsFixMs 0 means no location yet. Seeded locations carry the provider's own time, so
        // one 100 s old fails the 90 s limit.
        return lastGpsFixMs != 0 && System.currentTimeMillis() - lastGpsFixMs <= GPS_FRESH_MS;
    }

    // Set on the main looper when a heartbeat thread starts; the thread clears it when it ends.
    private volatile boolean heartbeatRunning = false;

    /**
     * Onboard/remote heartbeat. Runs on a background thread because the BLE
     * and network calls block. One runs at a time, so a fetch slower than the
     * interval never has two threads updating the feed and alarm state at once.
     */
    private void doAlarmCheckApi() {
        if (heartbeatRunning) return;
        heartbeatRunning = true;
        new Thread(() -> { try {
            if (!bleSuspended && bleDeviceId != null && !bleDeviceId.isEmpty()) {
                ble.reconnectIfNeeded();
            }

            JSONObject data = null;
            double boatLat, boatLng, windSpeed, depth;
            long arrivedMs;
            String source;

            // Fresh onboard data wins; otherwise fetch the remote feed.
            if (bleSuspended || !ble.isFresh(BLE_FRESH_MS)) {
                data = fetcher.fetchBoatData();
                // This runs before the staleness checks, so the arrival time is recorded even for
                // a position that is then rejected.
                arrivedMs = remoteFixTime(data);
                source = "remote";
            } else {
                data = ble.getBoatData();
                arrivedMs = ble.getNavTime();
                source = "onboard";
                ble.refreshStatus();
            }
            // Called from the heartbeat thread, which is why feedLabel is volatile. It starts as
            // "Remote", so only a change to or from Bluetooth reposts the notification.
            setFeedLabel("onboard".equals(source) ? "Bluetooth" : "Remote");

            if (data != null) {
                boatLat = data.optDouble("latitude", 0);
                boatLng = data.optDouble("longitude", 0);
            } else {
                boatLat = 0; boatLng = 0;
            }

            // A stale remote feed or a backlogged fix is treated as no position.
            if ("remote".equals(source)) {
                String updatedAt = data != null ? data.optString("updated_at", "") : "";
                long now = System.currentTimeMillis();
                // Freshness is tracked by whether updated_at advances between polls.
                if (!updatedAt.isEmpty() && !updatedAt.equals(lastApiUpdatedAt)) {
                    lastApiUpdatedAt = updatedAt;
                    lastApiAdvanceMs = now;
                }
                // Before any advance has been seen, lastApiAdvanceMs is 0, so the feed is treated
                // as having no signal.
                boolean noSignal = lastApiAdvanceMs == 0 || (now - lastApiAdvanceMs) > API_STALE_MS;

                // Reject a fix whose position_at is too far behind updated_at.
                boolean fixStale = false;
                // Both timestamps come from the server, so the phone's clock skew does not matter.
                // Example: updated_at 12:05:00 and position_at 12:01:30 give an age of 210 s,
                // which is over 180 s, so the position is dropped.
                if (data != null && !data.isNull("position_at")) {
                    long fixMs = parseIso8601Utc(data.optString("position_at", ""));
                    long serverNowMs = parseIso8601Utc(updatedAt);
                    // If either timestamp fails to parse (0), the backlog check is skipped and the
                    // position is kept.
                    if (fixMs > 0 && serverNowMs > 0) {
                        long fixAgeMs = serverNowMs - fixMs;
                        fixStale = fixAgeMs > POSITION_STALE_MS;
                        if (fixStale) Log.w(TAG, "[SIGNAL] remote fix is " + (fixAgeMs / 1000) + "s old (tracker backlogged) — treating as no-signal");
                    }
                }

                if (noSignal || fixStale) {
                    boatLat = 0 ; boatLng = 0;
                    if (noSignal) Log.w(TAG, "[SIGNAL] remote feed stale (updated_at not advancing) — treating as no-signal");
                }
            }

            // Prefers max_apparent_wind_speed and falls back to apparent_wind_speed, then to 0.
            windSpeed = data != null ? data.optDouble("max_apparent_wind_speed", data.optDouble("apparent_wind_speed", 0)) : 0;
            depth = data != null ? data.optDouble("depth_below_surface", 0) : 0;
            double boatSog = data != null ? data.optDouble("speed_over_ground", 0) : 0;
            double boatCog = data != null ? data.optDouble("course_over_ground", 0) : 0;

            // Without a usable position only the lost-signal logic runs.
            boolean haveValidPos = boatLat != 0 && boatLng != 0;
            evaluateSignalLoss(haveValidPos);
            if (!haveValidPos) return;

            Log.d(TAG, String.format("Heartbeat tick [%s]: boat=%.5f,%.5f wind=%.1f depth=%.1f sog=%.1f cog=%.0f",
                source, boatLat, boatLng, windSpeed, depth, boatSog, boatCog));

            // source here is only "onboard" or "remote", so the accuracy passed is always 0. The
            // dragging flag comes straight from the feed.
            anchorChecker.check(boatLat, boatLng, "phone".equals(source) ? gpsAccuracy : 0,
                data != null && data.optBoolean("anchor_dragging", false), arrivedMs);

            // Condition alarms (AWS/depth)
            conditionChecker.check(windSpeed, depth);

            // Collision check — onboard AIS targets first, remote ones otherwise.
            if (boatLat != 0 && boatLng != 0 && collisionChecker.isEnabled()) {
                String aisSource = "onboard";
                // Remote-sourced ticks skip onboard AIS. An empty onboard list also falls back to
                // the remote targets.
                JSONArray aisTargets = "onboard".equals(source) ? ble.getAisTargets() : null;
                if (aisTargets == null || aisTargets.length() == 0) {
                    aisTargets = fetcher.getAisTargets();
                    aisSource = "remote";
                }
                Log.d(TAG, "[CPA] AIS source=" + aisSource + " targets=" + (aisTargets != null ? aisTargets.length() : 0));
                collisionChecker.check(boatLat, boatLng, boatSog, boatCog, aisTargets);
            }

            emitHeartbeatTick(source, data, boatLat, boatLng, windSpeed, depth);
        } finally { heartbeatRunning = false; } }).start();
    }

     /**
      * Re-evaluate the anchor as soon as an onboard nav frame lands. Runs only outside gps mode,
      * while BLE is not suspended, an anchor is dropped and onboard data is fresh.
      */
     private void checkAnchorOnboard() {
         // These conditions match the heartbeat's choice of onboard data, so a frame never
         // overrides a tick that is using the remote feed or the phone's location.
         if ("gps".equals(mode) || bleSuspended || !anchorDropped || !ble.isFresh(BLE_FRESH_MS)) return;
         JSONObject data = ble.getBoatData();
         if (data == null) return;
         double lat = data.optDouble("latitude", 0);
         double lng = data.optDouble("longitude", 0);
         if (lat == 0 || lng == 0) return;
         anchorChecker.check(lat, lng, 0,
             data.optBoolean("anchor_dragging", false), ble.getNavTime());
     }

    /**
     * A remote anchor_drag push. Ignored when older than REMOTE_DRAG_MAX_AGE_MS
     * or when it is for a boat other than the one in apiUrl; otherwise the
     * push's coordinate is fed to the anchor checker as dragging.
     */
    static final String EXTRA_REMOTE_DRAG = "remoteDrag";
    private static final long REMOTE_DRAG_MAX_AGE_MS = 2 * 60_000;

    private void handleRemoteDrag(Intent intent) {
        // A missing receivedAt is 0, which makes the age huge, so the push is ignored.
        long receivedAt = intent.getLongExtra("receivedAt", 0);
        if (System.currentTimeMillis() - receivedAt > REMOTE_DRAG_MAX_AGE_MS) {
            Log.w(TAG, "[PUSH] anchor_drag ignored — stale (redelivered after a restart)");
            return;
        }
        String boatId = intent.getStringExtra("boatId");
        // An empty apiUrl never matches. A boatId of "42" matches only an apiUrl ending in
        // "/boats/42/data".
        if (boatId == null || !apiUrl.endsWith("/boats/" + boatId + "/data")) {
            Log.w(TAG, "[PUSH] anchor_drag ignored — not the boat this phone is watching");
            return;
        }
        // Missing coordinates arrive as 0. The push is always passed as dragging, timed at
        // receivedAt.
        anchorChecker.check(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0), 0, true, receivedAt);
    }

    /**
     * System time at which the remote position_at (or updated_at, when
     * position_at is missing) last changed.
     */
    private long remoteFixTime(JSONObject data) {
        // With no data the previous arrival time is returned unchanged, so a failed fetch never
        // looks like a new position.
        if (data == null) return lastApiFixMs;
        String pos = data.optString("position_at", "");
        // Falls back to updated_at when position_at is absent, empty or the text "null" that a
        // JSON null can come back as.
        if (pos.isEmpty() || "null".equals(pos)) pos = data.optString("updated_at", "");
        // lastApiPositionAt starts null, so the first poll always records the current time.
        if (!pos.equals(lastApiPositionAt)) {
            lastApiPositionAt = pos;
            lastApiFixMs = System.currentTimeMillis();
        }
        return lastApiFixMs;
    }

    // ── Signal-lost alarm ──────────────────────────────────
    // Runs for both modes; only the position source differs.

    /**
     * Raise or clear the lost-signal alarm. It fires only while anchored, after
     * LOST_SIGNAL_MS without a valid position, unless snoozed; a valid position
     * clears it.
     */
    private synchronized void evaluateSignalLoss(boolean truePositionValid) {
        long now = System.currentTimeMillis();

        // Kill-switch: while signal-lost monitoring is disabled, keep the clock
        // fresh so nothing fires the instant it is re-enabled, and clear anything
        // already firing.
        if (!signalLostEnabled) {
            // Both clear paths stop the tone only if no other alarm is still firing (see
            // evaluateToneStop).
            if (signalLostFiring) {
                signalLostFiring = false;
                evaluateToneStop();
                emitAlarmEventToJs("alarmCleared", "signal_lost", -1, 0);
            }
            lastGoodPositionMs = now;
            return;
        }

        if (truePositionValid) {
            lastGoodPositionMs = now;
            if (signalLostFiring) {
                signalLostFiring = false;
                Log.d(TAG, "[SIGNAL] position recovered — clearing lost-signal alarm");
                evaluateToneStop();
                emitAlarmEventToJs("alarmCleared", "signal_lost", -1, 0);
            }
            return;
        }

        if (!anchorDropped) {
            return;
        }

        // First anchored tick: seed the clock; grace runs from here.
        if (lastGoodPositionMs == 0) { lastGoodPositionMs = now; return; }

        // Grace: a bad tick gets a full no-signal window before anything fires.
        if (now - lastGoodPositionMs <= LOST_SIGNAL_MS) return;
        // A snooze only suppresses firing and leaves the clock running. snoozeSignalLost resets
        // it, so after a snooze of five minutes or more the alarm can fire again the moment the
        // snooze ends.
        if (signalLostFiring || signalLostSnoozeUntil > now) return;

        signalLostFiring = true;
        long lostSeconds = (now - lastGoodPositionMs) / 1000;
        String message = String.format("Anchor watch lost the boat's position (%ds ago) — check your connection", lostSeconds);
        Log.w(TAG, "[SIGNAL] " + message);
        soundManager.fireAlarm(message, "signal_lost");
        emitAlarmEventToJs("alarmTriggered", "signal_lost", -1, 0);
    }

    // ── AlarmEventListener callbacks ────────────────────────────

    @Override
    public void onAlarmTriggered(String alarmType, int alarmIndex, String message) {
        soundManager.fireAlarm(message, alarmType);
        emitAlarmEventToJs("alarmTriggered", alarmType, alarmIndex, 0);
    }

    /** Collision events carry the vessel details. */
    @Override
    public void onCollisionTriggered(String message, String vesselName, String mmsi,
            double cpaNm, double tcpaHours) {
        soundManager.fireAlarm(message, "collision");
        emitCollisionEventToJs("alarmTriggered", vesselName, mmsi, cpaNm, tcpaHours);
    }

    // ── Public methods (called by AlarmSoundPlugin) ─────────────

    void snoozeAnchor(long snoozeUntil) {
        // The tone keeps playing while any other alarm is still firing.
        anchorChecker.snooze(snoozeUntil);
        evaluateToneStop();
        emitAlarmEventToJs("alarmSnoozed", "anchor", -1, snoozeUntil);
    }

    // Reset the grace clock, or the expired snooze would insta-re-fire against
    // a still ancient lastGoodPositionMs.
    synchronized void snoozeSignalLost(long snoozeUntil) {
        signalLostSnoozeUntil = snoozeUntil;
        signalLostFiring = false;
        lastGoodPositionMs = System.currentTimeMillis();
        evaluateToneStop();
        emitAlarmEventToJs("alarmSnoozed", "signal_lost", -1, snoozeUntil);
    }

    void snoozeCondition(int index, long snoozeUntil) {
        conditionChecker.snooze(index, snoozeUntil);
        evaluateToneStop();
        emitAlarmEventToJs("alarmSnoozed", "condition", index, snoozeUntil);
    }

    void snoozeCollision(long snoozeUntil) {
        collisionChecker.snooze(snoozeUntil);
        evaluateToneStop();
        emitAlarmEventToJs("alarmSnoozed", "collision", -1, snoozeUntil);
    }

    /**
     * One tone and one alarm notification are shared by all alarm types. They stop only when none
     * is firing.
     */
    private void evaluateToneStop() {
        if (!isAnyAlarmFiring()) {
            soundManager.stopAlarmTone();
            soundManager.dismissAlarmNotification();
        }
    }

    synchronized JSObject getAlarmState() {
        long now = System.currentTimeMillis();
        JSObject state = new JSObject();
        // Always true, since this state is only reachable through a live instance.
        state.put("running", true);
        state.put("anchorFiring", anchorChecker.isFiring());
        // A snooze time already in the past is reported as 0.
        state.put("anchorSnoozeUntil", anchorChecker.snoozeUntil > now ? anchorChecker.snoozeUntil : 0);
        state.put("signalLostFiring", signalLostFiring);
        state.put("collisionFiring", collisionChecker.isFiring());
        state.put("conditionFiring", conditionChecker.firingIndexes());
        return state;
    }

    boolean isAnyAlarmFiring() {
        return anchorChecker.isFiring()
            || conditionChecker.isAnyFiring()
            || collisionChecker.isFiring()
            || signalLostFiring;
    }

    /**
     * Drop / restore the BLE link. Suspending disconnects while keeping the
     * device id; resuming reconnects it when not in gps mode.
     */
    void setBleSuspended(boolean suspended) {
        bleSuspended = suspended;
        if (suspended) {
            Log.d(TAG, "[BLE] suspended — releasing radio to foreground");
            ble.disconnect();
        } else {
            Log.d(TAG, "[BLE] resumed");
            if (!"gps".equals(mode) && bleDeviceId != null && !bleDeviceId.isEmpty())
                ble.connect(bleDeviceId);
        }
    }

    /** Silence the alert without touching anchor/GPS/mode config. */
    synchronized void stopAlarmOutput() {
        // Only anchor and lost-signal firing are cleared; condition and collision states are left
        // as they are. The lost-signal clock is not reset, so if the position is still missing
        // past the grace window, the next tick raises it again.
        soundManager.stopAlarmTone();
        soundManager.dismissAlarmNotification();
        anchorChecker.clearFiring();
        signalLostFiring = false;
    }

    // ── Event emission to JS ────────────────────────────────────

    /** Emit an alarm event to the JS layer via AlarmSoundPlugin's static instance.
     *  anchor/signal_lost/collision pass -1 as alarmIndex, condition passes its row. */
    private void emitAlarmEventToJs(String event, String alarmType, int alarmIndex, long snoozeUntil) {
        // With no plugin instance the event is dropped, not queued.
        if (AlarmSoundPlugin.instance == null) return;

        JSObject data = new JSObject();
        data.put("event", event);
        data.put("alarmType", alarmType);
        data.put("alarmIndex", alarmIndex);
        data.put("snoozeUntil", snoozeUntil);
        data.put("timestamp", System.currentTimeMillis());

        AlarmSoundPlugin.instance.emit("alarmStateChanged", data);
        Log.d(TAG, "Emitted " + event + " [" + alarmType + ":" + alarmIndex + "]");
    }

    /** Tell the UI that the onboard Bluetooth link came up. */
    private void emitOnboardLinkUp() {
        if (AlarmSoundPlugin.instance == null) return;
        JSObject data = new JSObject();
        data.put("timestamp", System.currentTimeMillis());
        AlarmSoundPlugin.instance.emit("onboardLinkUp", data);
        Log.d(TAG, "[BLE] link up — emitted onboardLinkUp");
    }

    /** Collision alarm event with vessel name, MMSI, CPA and TCPA. */
    private void emitCollisionEventToJs(String event, String vesselName, String mmsi, double cpaNm, double tcpaHours) {
        if (AlarmSoundPlugin.instance == null) return;

        JSObject data = new JSObject();
        data.put("event", event);
        data.put("alarmType", "collision");
        data.put("alarmIndex", -1);
        data.put("snoozeUntil", 0);
        data.put("vesselName", vesselName);
        data.put("mmsi", mmsi);
        data.put("cpa", cpaNm);
        data.put("tcpa", tcpaHours);
        data.put("timestamp", System.currentTimeMillis());

        AlarmSoundPlugin.instance.emit("alarmStateChanged", data);
    }

    /**
     * Notify the UI of a heartbeat tick with the latest fetched data.
     * The UI can use this to update the boat marker and stats display
     * independently of JS polling.
     */
    private void emitHeartbeatTick(String source, JSONObject rawData,
                                    double lat, double lng, double windSpeed, double depth) {
        if (AlarmSoundPlugin.instance == null) return;

        JSObject data = new JSObject();
        data.put("source", source); // "gps", "onboard" or "remote"
        data.put("latitude", lat);
        data.put("longitude", lng);
        data.put("windSpeed", windSpeed);
        data.put("depth", depth);
        data.put("timestamp", System.currentTimeMillis());

        // Include full raw data if available (onboard/remote)
        if (rawData != null) {
            try {
                // A failed conversion drops only the raw "data" field; the tick is still emitted.
                data.put("data", JSObject.fromJSONObject(rawData));
            } catch (Exception e) {
                // Silently skip if conversion fails
            }
        }

        // Onboard source: include the BLE status.
        if ("onboard".equals(source) && ble != null) {
            JSONObject status = ble.getStatus();
            if (status != null) {
                try { data.put("status", JSObject.fromJSONObject(status)); }
                catch (Exception e) { /* skip */ }
            }
        }

        AlarmSoundPlugin.instance.emit("heartbeatTick", data);
    }

    // ── GPS tracking (for phone GPS alarm fallback) ─────────────

    // Accept a phone location fix: rejected when too inaccurate; it replaces the
    // current fix when that is stale or no more accurate. In gps mode the anchor
    // is checked right away.
    private void acceptFix(Location loc, long fixMs) {
        if (loc == null) return;
        // A location without accuracy gets 99999, so it is always rejected by the 35 m limit.
        float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : 99999;
        if (accuracy > PHONE_FIX_MAX_ACCURACY_M) return;

        // lastGpsFixMs 0 makes this stale, so the first acceptable location always wins. Example:
        // holding 10 m, a 20 m reading within 90 s is rejected, but accepted after 90 s.
        boolean gpsStale = System.currentTimeMillis() - lastGpsFixMs > GPS_FRESH_MS;
        if (!gpsStale && accuracy > gpsAccuracy) return;

        gpsLat = loc.getLatitude();
        gpsLng = loc.getLongitude();
        gpsAccuracy = accuracy;
        // This is the arrival time for live updates and the provider's time for seeds. An old seed
        // therefore stays not fresh and skips the immediate check.
        lastGpsFixMs = fixMs;

        if ("gps".equals(mode) && gpsFresh()) {
            anchorChecker.check(gpsLat, gpsLng, gpsAccuracy, false, lastGpsFixMs);
            matchGpsRateToAnchor();
        }
    }

    // Whether location updates are requested.
    private boolean gpsRunning = false;

    // Currently requested location update interval.
    private long gpsIntervalMs = GPS_UPDATE_INTERVAL_MS;

    /**
     * Fast GPS updates while the anchor checker is confirming that the boat is
     * outside the anchor circle, GPS_UPDATE_INTERVAL_MS otherwise.
     */
    private void matchGpsRateToAnchor() {
        long want = anchorChecker.isConfirming()
            ? GPS_FAST_INTERVAL_MS : GPS_UPDATE_INTERVAL_MS;
        // Locations are re-requested only when the wanted rate differs, so an unchanged rate
        // causes no extra provider calls.
        if (gpsRunning && want != gpsIntervalMs) {
            gpsIntervalMs = want;
            requestLocationUpdates();
            Log.d(TAG, "GPS interval now " + (want / 1000) + "s ("
                + (want == GPS_FAST_INTERVAL_MS ? "boat outside the anchor circle — confirming" : "normal") + ")");
        }
    }

    /** Start or stop GPS updates. */
    private void ensureGps(boolean want) {
        if (want) startGpsUpdates(); else stopGpsUpdates();
    }

    /** Stop GPS updates. */
    private void stopGpsUpdates() {
        if (!gpsRunning) return;
        gpsRunning = false;
        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            Log.w(TAG, "stopGpsUpdates failed: " + e.getMessage());
        }
        Log.d(TAG, "GPS updates stopped (boat feed healthy — saving power)");
    }

    private void startGpsUpdates() {
        if (gpsRunning) return;

        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    acceptFix(loc, System.currentTimeMillis());
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };

            // Set before requesting and seeding so that matchGpsRateToAnchor, reached through
            // acceptFix, sees updates as running. The interval is reset so every start begins at
            // the normal rate.
            gpsRunning = true;
            gpsIntervalMs = GPS_UPDATE_INTERVAL_MS;
            requestLocationUpdates();

            // Seed from each provider's last known fix.
            for (String provider : LOCATION_PROVIDERS) {
                try {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) acceptFix(last, last.getTime());
                } catch (Exception e) {
                    Log.w(TAG, "location provider " + provider + " unavailable: " + e.getMessage());
                }
            }

            Log.d(TAG, String.format("GPS updates started, seed=%.5f,%.5f acc=%.0f",
                gpsLat, gpsLng, gpsAccuracy));
        } catch (SecurityException e) {
            Log.e(TAG, "GPS permission denied: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "startGpsUpdates failed: " + e.getMessage());
        }
    }

    private void requestLocationUpdates() {
        for (String provider : LOCATION_PROVIDERS) {
            try {
                locationManager.requestLocationUpdates(
                    provider, gpsIntervalMs, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.e(TAG, "GPS permission denied: " + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "location provider " + provider + " unavailable: " + e.getMessage());
            }
        }
    }

    // ── Notification ────────────────────────────────────────────

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Delete the old channel so its cached settings can't override us.
            nm.deleteNotificationChannel(CHANNEL_ID);

            // IMPORTANCE_LOW, no sound: silent status notification.
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Alarm Monitoring",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Shows when alarms are being monitored in background");
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);

            // Alarm channel for when alarms actually fire.
            NotificationChannel alarmChannel = new NotificationChannel(
                AlarmSoundManager.ALARM_CHANNEL_ID, "Urgent Safety Alarms",
                NotificationManager.IMPORTANCE_HIGH
            );
            alarmChannel.setDescription("Critical safety alerts");
            alarmChannel.enableVibration(true);
            alarmChannel.enableLights(true);
            nm.createNotificationChannel(alarmChannel);

            // Connection notices (data-source changes).
            NotificationChannel noticeChannel = new NotificationChannel(
                CHANNEL_ID_NOTICE, "Connection Notices",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            noticeChannel.setDescription("Tells you when the live data source changes (e.g. onboard Bluetooth dropped to cloud)");
            nm.createNotificationChannel(noticeChannel);
        }
    }

    /**
     * Update the data source label and, when it changed and the service is
     * promoted, refresh the status notification.
     */
    private void setFeedLabel(String label) {
        if (label.equals(feedLabel)) return; // no label change — nothing to update
        feedLabel = label;

        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null || !promote) return;
            nm.notify(NOTIF_ID_API, buildStatusNotification());
        } catch (Exception e) {
            Log.e(TAG, "setFeedLabel failed: " + e.getMessage());
        }
    }

    /**
     * Build the persistent status notification from the service configuration.
     * Used at startup and to refresh the label on a feed-source change.
     */
    private Notification buildStatusNotification() {
        boolean phoneGpsMode = "gps".equals(mode);

        // Describe what's active from service config.
        StringBuilder sb = new StringBuilder();
        if (anchorDropped) {
            sb.append("Anchor Watch On - ").append(feedLabel);
        }
        if (collisionEnabled) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("AIS collision");
        }
        int conditionCount = conditionChecker.getCount();
        if (conditionCount > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(conditionCount).append(" condition alarm");
            if (conditionCount > 1) sb.append("s");
        }
        if (sb.length() == 0) sb.append("Alarm monitoring active");

        Intent notifIntent = new Intent(this, MainActivity.class);
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with UPDATE_CURRENT makes each rebuild reuse one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12+.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notifIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // gps mode posts on the geolocation plugin's channel.
        String channelId = phoneGpsMode ? CHANNEL_ID_GPS : CHANNEL_ID;

        String title = "TorveLio — Alarms Active";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(sb.toString())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW);

        return builder.build();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AlarmMonitorService destroyed");
        updateWakeLock(false); // release the WakeLock on teardown
        // Clear the persisted config and the watchdog.
        getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE).edit().remove("config").apply();
        AlarmWatchdogReceiver.cancel(this);
        // Dismiss any alarm notification still showing.
        soundManager.dismissAlarmNotification();
        // Cleared before teardown so the plugin stops reaching this instance while it is being
        // dismantled.
        serviceInstance = null;
        if (ble != null) ble.disconnect();
        // gps mode: leave the foreground state, detaching the notification.
        if ("gps".equals(mode)) {
            // DETACH leaves the status notification showing after the service ends. In other modes
            // it goes away with the service.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        if (handler != null && tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
        // Phone GPS fallback cleanup
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;
        }
        soundManager.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // not a bound service
    }
}

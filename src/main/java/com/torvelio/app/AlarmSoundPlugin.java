/*
 * Bridges the web layer to the native alarm monitor: JS calls arrive here as plugin methods and
 * are turned into service starts, service calls or local sound playback. startHeartbeat copies
 * every call option into Intent extras for AlarmMonitorService. Most other methods reach the
 * running service through the static AlarmMonitorService.serviceInstance and fall back to a no-op,
 * a rejection or a "not running" answer when it is null. The plugin publishes itself in the static
 * instance on load so native code can push events to JS through emit(). play() and stop() form a
 * pair that raise and later restore the alarm stream volume.
 */
package com.torvelio.app;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(
    name = "AlarmSound",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION }
        ),
        @Permission(
            alias = "background",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        )
    }
)
public class AlarmSoundPlugin extends Plugin {
    // The same tag string is used by AlarmWatchdogReceiver and AnchorAlarmChecker, so one log
    // filter shows all three.
    private static final String TAG = "AlarmSoundPlugin";

    // Current plugin instance, used to emit events to JS
    static AlarmSoundPlugin instance = null;

    @Override
    public void load() {
        // Publishes this object so other classes can reach emit() without holding a PluginCall; a
        // later load replaces it.
        instance = this;
        Log.d(TAG, "AlarmSoundPlugin loaded");
    }

    // Package-private so other classes in this package can send events to JS listeners through the
    // static instance.
    void emit(String event, JSObject data) {
        notifyListeners(event, data);
    }

    // ── Heartbeat / AlarmMonitorService control ──────────────────────────

    @PluginMethod
    public void startHeartbeat(PluginCall call) {
        // Defaults apply when JS omits a key, for example a 5000 ms interval, a 50 m anchor radius
        // and conditionAlarms as the JSON array string "[]"; nothing is validated before being
        // forwarded.
        String mode            = call.getString("mode", "api");
        int intervalMs         = call.getInt("intervalMs", 5000);
        String apiUrl          = call.getString("apiUrl", "");
        String authToken       = call.getString("authToken", "");
        boolean anchorDropped  = call.getBoolean("anchorDropped", false);
        double anchorLat       = call.getDouble("anchorLat", 0.0);
        double anchorLng       = call.getDouble("anchorLng", 0.0);
        double anchorRadius    = call.getDouble("anchorRadius", 50.0);
        String conditionAlarms = call.getString("conditionAlarms", "[]");
        boolean collisionEnabled  = call.getBoolean("collisionEnabled", false);
        double collisionThreshold = call.getDouble("collisionThreshold", 0.5);
        String aisApiUrl          = call.getString("aisApiUrl", "");
        String bleDeviceId     = call.getString("bleDeviceId", "");
        boolean promote        = call.getBoolean("promote", true);
        boolean signalLostEnabled = call.getBoolean("signalLostEnabled", true);

        Log.d(TAG, "startHeartbeat: mode=" + mode + " interval=" + intervalMs +
              " anchor=" + anchorDropped + " collision=" + collisionEnabled +
              " promote=" + promote);
        try {
            // Each option is stored under the same key name it had in the call, so the service
            // reads them back by those names.
            Intent serviceIntent = new Intent(getContext(), AlarmMonitorService.class);
            serviceIntent.putExtra("promote", promote);
            serviceIntent.putExtra("mode", mode);
            serviceIntent.putExtra("intervalMs", intervalMs);
            serviceIntent.putExtra("apiUrl", apiUrl);
            serviceIntent.putExtra("authToken", authToken);
            serviceIntent.putExtra("anchorDropped", anchorDropped);
            serviceIntent.putExtra("anchorLat", anchorLat);
            serviceIntent.putExtra("anchorLng", anchorLng);
            serviceIntent.putExtra("anchorRadius", anchorRadius);
            serviceIntent.putExtra("conditionAlarms", conditionAlarms);
            serviceIntent.putExtra("collisionEnabled", collisionEnabled);
            serviceIntent.putExtra("collisionThreshold", collisionThreshold);
            serviceIntent.putExtra("aisApiUrl", aisApiUrl);
            serviceIntent.putExtra("bleDeviceId", bleDeviceId);
            serviceIntent.putExtra("signalLostEnabled", signalLostEnabled);

            // promote defaults to true, so a call that omits it takes the foreground-service path.
            if (promote) {
                // Start as a foreground service; the service must call
                // startForeground() shortly after.
                ContextCompat.startForegroundService(getContext(), serviceIntent);
            } else {
                // Plain background service, not promoted to foreground.
                getContext().startService(serviceIntent);
            }
            // Resolving means the start request was handed to the system, not that the service has
            // started or read its extras.
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "startHeartbeat failed: " + e.getMessage());
            call.reject("startHeartbeat failed: " + e.getMessage());
        }
    }

    // FCM registration token for this device. Rejects if no token is available.
    @PluginMethod
    public void getPushToken(PluginCall call) {
        try {
            // getToken() completes asynchronously and the call is settled later inside the
            // listener; the surrounding catch only handles failures thrown before the listener is
            // attached.
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A successful task with a null result is treated as a failure and rejected.
                    if (task.isSuccessful() && task.getResult() != null) {
                        JSObject ret = new JSObject();
                        ret.put("token", task.getResult());
                        call.resolve(ret);
                    } else {
                        call.reject("No push token: " + (task.getException() != null ? task.getException().getMessage() : "unknown"));
                    }
                });
        } catch (Exception e) {
            call.reject("Push unavailable: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopHeartbeat(PluginCall call) {
        // Stop failures are only logged, and the call still resolves, so JS cannot tell a failed
        // stop from a successful one.
        Log.d(TAG, "stopHeartbeat()");
        try {
            getContext().stopService(new Intent(getContext(), AlarmMonitorService.class));
        } catch (Exception e) {
            Log.e(TAG, "stopHeartbeat error: " + e.getMessage());
        }
        // The null check lets native code call this method directly without a PluginCall.
        if (call != null) call.resolve();
    }

    // ── Permissions ────────────────────────────────────────────────────────

    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        // Fine location is always settled first; background location is only asked for afterwards,
        // via the callback. Each path ends by resolving {granted}.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // First request for fine location
            requestPermissionForAlias("location", call, "locationPermCallback");
        } else {
            // Already have fine — try background if requested
            requestBackgroundPermission(call);
        }
    }

    @PermissionCallback
    private void locationPermCallback(PluginCall call) {
        // If fine location is refused, the result is granted:false and background location is
        // never requested.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            call.resolve(ret);
            return;
        }
        requestBackgroundPermission(call);
    }

    private void requestBackgroundPermission(PluginCall call) {
        // "background" defaults to false, so a plain request resolves granted:true as soon as fine
        // location is held.
        boolean wantBackground = call.getBoolean("background", false);
        if (wantBackground && getPermissionState("background") != PermissionState.GRANTED) {
            requestPermissionForAlias("background", call, "backgroundPermCallback");
        } else {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        }
    }

    @PermissionCallback
    private void backgroundPermCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports true only when both fine and background location are granted; a refused
        // background request gives false even though fine location is held.
        ret.put("granted", getPermissionState("location") == PermissionState.GRANTED
            && getPermissionState("background") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // ── BLE control ──────────────────────────────────────────────────────

    // Suspend the monitor service's onboard BLE link.
    @PluginMethod
    public void suspendOnboardBle(PluginCall call) {
        AlarmMonitorService svc = AlarmMonitorService.serviceInstance;
        if (svc != null) {
            // With no running service this does nothing, yet the call still resolves.
            svc.setBleSuspended(true);
        }
        call.resolve();
    }

    // Report the service's BLE link state, cached onboard status and link RSSI,
    // and request a fresh status when connected.
    @PluginMethod
    public void getOnboardStatus(PluginCall call) {
        AlarmMonitorService svc = AlarmMonitorService.serviceInstance;
        // ble stays null when no service is running, which makes connected false.
        BleDataSource ble = svc != null ? svc.getBle() : null;
        JSObject ret = new JSObject();
        boolean connected = ble != null && ble.isConnected();
        ret.put("connected", connected);
        if (connected) {
            org.json.JSONObject cached = ble.getStatus();
            if (cached != null) {
                // If conversion fails the status key is dropped silently, but statusAt is still
                // added below.
                try { ret.put("status", JSObject.fromJSONObject(cached)); } catch (Exception ignored) {}
                ret.put("statusAt", ble.getStatusAt());
            }
            Integer rssi = ble.getLinkRssi();
            if (rssi != null) ret.put("bleRssi", rssi);
            // The refresh is requested only after the cached values were copied, so this response
            // carries the status cached before the request.
            ble.refreshStatus();
        }
        call.resolve(ret);
    }

    // Resume the monitor service's onboard BLE link.
    @PluginMethod
    public void resumeOnboardBle(PluginCall call) {
        AlarmMonitorService svc = AlarmMonitorService.serviceInstance;
        if (svc != null) svc.setBleSuspended(false);
        call.resolve();
    }

    // ── Alarm control ───────────────────────────────────────────────────────

    @PluginMethod
    public void snoozeAlarm(PluginCall call) {
        String type = call.getString("type", "anchor");
        int index = call.getInt("index", -1);
        // durationMs is read as a double so any JS number is accepted; longValue() truncates, and
        // the default is 15 × 60 × 1000 = 900000 ms.
        long durationMs = call.getDouble("durationMs", 15 * 60 * 1000.0).longValue();

        AlarmMonitorService svc = AlarmMonitorService.serviceInstance;
        if (svc == null) {
            Log.w(TAG, "snoozeAlarm: AlarmMonitorService not running");
            call.reject("AlarmMonitorService not running");
            return;
        }

        // Wall-clock deadline; for example, the default duration requested at time T gives T +
        // 900000. The anchor checker compares its snooze against System.currentTimeMillis() in the
        // same way.
        long snoozeUntil = System.currentTimeMillis() + durationMs;
        Log.d(TAG, "snoozeAlarm: type=" + type + " index=" + index + " duration=" + durationMs + "ms");

        // An unrecognised type snoozes nothing but still resolves, so JS gets no error for a
        // misspelled type.
        if ("anchor".equals(type)) {
            svc.snoozeAnchor(snoozeUntil);
        } else if ("collision".equals(type)) {
            svc.snoozeCollision(snoozeUntil);
        } else if ("condition".equals(type)) {
            // index is only used for condition alarms; with no index given, -1 is passed through.
            svc.snoozeCondition(index, snoozeUntil);
        } else if ("signal_lost".equals(type)) {
            svc.snoozeSignalLost(snoozeUntil);
        }

        call.resolve();
    }

    @PluginMethod
    public void getAlarmState(PluginCall call) {
        AlarmMonitorService svc = AlarmMonitorService.serviceInstance;
        // With no service running the answer is just {running:false}; otherwise the service builds
        // the whole state object.
        if (svc == null) {
            JSObject ret = new JSObject();
            ret.put("running", false);
            call.resolve(ret);
            return;
        }
        call.resolve(svc.getAlarmState());
    }

    @PluginMethod
    public void updateGpsNotification(PluginCall call) {
        String title = call.getString("title", "TorveLio");
        String body  = call.getString("body", "GPS active");

        try {
            // If the package has no launch intent, pi stays null and the notification is posted
            // without a tap action.
            PendingIntent pi = null;
            // Bring the existing app task to the front on tap
            Intent launchIntent = getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent and overwrite its extras instead of creating new ones.
                pi = PendingIntent.getActivity(getContext(), 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Uses AlarmMonitorService's GPS channel and notification id, so each call replaces
            // whatever notification currently holds that id rather than adding another.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), AlarmMonitorService.CHANNEL_ID_GPS)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

            if (pi != null) {
                builder.setContentIntent(pi);
            }

            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(AlarmMonitorService.NOTIF_ID_GPS, builder.build());
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("updateGpsNotification failed: " + e.getMessage());
        }
    }

    /**
     * Consume a pending alarm deep-link from the activity intent.
     * Returns {alarmType} or empty object if no alarm route pending.
     */
    @PluginMethod
    public void consumeAlarmRoute(PluginCall call) {
        try {
            // getActivity() or getIntent() failing lands in the catch, which resolves an empty
            // object rather than rejecting.
            Intent intent = getActivity().getIntent();
            String alarmType = intent != null ? intent.getStringExtra("alarmRoute") : null;
            if (alarmType != null) {
                // Clear so it only fires once
                intent.removeExtra("alarmRoute");
                JSObject ret = new JSObject();
                ret.put("alarmType", alarmType);
                call.resolve(ret);
            } else {
                call.resolve(new JSObject());
            }
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    /**
     * Consume a pending passage-map tap deep-link (passageType + endpoints) from the
     * intent. Returns the extras, or empty if none pending. One-shot like alarmRoute.
     */
    @PluginMethod
    public void consumePassageTap(PluginCall call) {
        // Anything thrown while reading is swallowed, and the call resolves with whatever had been
        // copied so far, possibly nothing.
        JSObject ret = new JSObject();
        try {
            Intent intent = getActivity().getIntent();
            String type = intent != null ? intent.getStringExtra("passageType") : null;
            if (type != null) {
                ret.put("type", type);
                ret.put("plan", intent.getStringExtra("passagePlan"));
                ret.put("name", intent.getStringExtra("passageName"));
                ret.put("detail", intent.getStringExtra("passageDetail"));
                // Each coordinate is copied only if present, so a missing one is absent from the
                // result rather than reported as 0.
                for (String k : new String[]{"fromLat", "fromLng", "toLat", "toLng"}) {
                    if (intent.hasExtra(k)) ret.put(k, intent.getDoubleExtra(k, 0));
                    intent.removeExtra(k);
                }
                // Removing passageType is what makes the next call find nothing and return an
                // empty object.
                intent.removeExtra("passageType");
            }
        } catch (Exception ignored) {}
        call.resolve(ret);
    }

    // ── Alarm sound control ──────────────────────────────────────────────

    private ToneGenerator toneGenerator;
    // The main-looper handler reposts toneRunnable to itself; releaseAll() cancels the repost and
    // nulls the runnable.
    private Handler toneHandler;
    private Runnable toneRunnable;
    private int previousAlarmVolume = -1;

    @PluginMethod
    public void play(PluginCall call) {
        Log.d(TAG, "play() called");
        // Clears any previous tone loop first, so repeated play() calls never leave two generators
        // or two loops running.
        releaseAll();

        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Saved so stop() can restore the alarm volume. A value of -1 means nothing is saved; a
        // second play() before stop() keeps the volume that the first one saved.
        if (previousAlarmVolume < 0) previousAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        // The alarm stream is raised to its maximum with flags 0, so no volume panel is shown.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        am.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);

        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneHandler = new Handler(Looper.getMainLooper());
            toneRunnable = new Runnable() {
                @Override
                public void run() {
                    if (toneGenerator != null) {
                        // Plays a 500 ms tone and reschedules itself 1500 ms later, giving about
                        // one second of silence per cycle. The loop ends once toneGenerator is
                        // nulled or the callback is removed.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500);
                        toneHandler.postDelayed(this, 1500);
                    }
                }
            };
            // If setup throws, the stream volume has already been raised. The call then reports
            // playing:false, and stop() restores the volume.
            toneHandler.post(toneRunnable);
        } catch (Exception e) {
            // Tone unavailable; the answer says it is not playing
        }

        JSObject ret = new JSObject();
        // playing reflects only whether the generator was created; the volume has been raised
        // either way.
        ret.put("playing", toneGenerator != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stops the local tone first, then the service's alarm output, then restores the volume
        // saved by play().
        releaseAll();
        // Also tell the monitor service to stop its alarm output
        if (AlarmMonitorService.serviceInstance != null) {
            AlarmMonitorService.serviceInstance.stopAlarmOutput();
        }
        if (previousAlarmVolume >= 0) {
            try {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_ALARM, previousAlarmVolume, 0);
            } catch (Exception e) { /* non-fatal */ }
            // Resetting to -1 lets the next play() save the volume level current at that moment.
            previousAlarmVolume = -1;
        }
        // A null call is allowed so native code can stop the alarm without a PluginCall.
        if (call != null) {
            call.resolve();
        }
    }

    /**
     * Bring the app's activity back to the foreground from background.
     */
    @PluginMethod
    public void moveToForeground(PluginCall call) {
        try {
            // Targets the class of the current activity; if there is no activity, the exception is
            // reported by rejecting the call.
            Intent intent = new Intent(getContext(), getActivity().getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("moveToForeground failed: " + e.getMessage());
        }
    }

    /**
     * Ask the OS for battery-optimization exemption so the heartbeat keeps running
     * with the screen off / app backgrounded. Shows a system dialog; no-op if
     * already exempt.
     */
    @PluginMethod
    public void requestBatteryOptimization(PluginCall call) {
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // When the PowerManager is unavailable, no dialog is shown and the call still
            // resolves.
            boolean alreadyExempt = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
            if (pm != null && !alreadyExempt) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // The call resolves right after the dialog is launched, not after the user
                // chooses, so JS must check again to learn the outcome.
                getActivity().startActivity(intent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("requestBatteryOptimization failed: " + e.getMessage());
        }
    }

    private void releaseAll() {
        // Callbacks are removed before the generator is released, so no queued run starts a tone
        // on a released generator. The handler itself is kept and reused by the next play().
        if (toneHandler != null && toneRunnable != null) {
            toneHandler.removeCallbacks(toneRunnable);
            toneRunnable = null;
        }
        if (toneGenerator != null) {
            // A failure while releasing is ignored, and the field is cleared regardless, so later
            // calls treat the generator as gone.
            try { toneGenerator.release(); } catch (Exception e) { /* already released */ }
            toneGenerator = null;
        }
    }
}

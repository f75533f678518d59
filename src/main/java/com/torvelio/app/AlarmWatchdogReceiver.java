package com.torvelio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * AlarmManager-driven periodic check that revives AlarmMonitorService if it is
 * not running.
 *
 * Every 15 minutes it reads the persisted monitor config (alarm_monitor_config),
 * and if there is real alarm config (anchor dropped / collision on / condition
 * alarms) but no live service instance, it restarts the service. While armed,
 * each check schedules the next one.
 */
public class AlarmWatchdogReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmSoundPlugin";

    // Action used for the watchdog broadcast
    static final String ACTION_WATCHDOG = "com.torvelio.app.ALARM_WATCHDOG";

    // 15 minutes between checks.
    private static final long INTERVAL_MS = 15L * 60 * 1000;

    // The SharedPreferences file holding the persisted monitor config.
    private static final String CONFIG_PREFS = "alarm_monitor_config";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // armed comes from persisted prefs. running only sees the static instance in this process,
        // so after process death it reads false.
        boolean armed = isArmed(ctx);
        boolean running = AlarmMonitorService.serviceInstance != null;

        Log.w(TAG, "[watchdog] fired action=" + (intent != null ? intent.getAction() : "null")
                + " armed=" + armed + " running=" + running);

        if (armed && !running) {
            // Service is not running but there is real alarm config — revive it.
            Intent svc = new Intent(ctx, AlarmMonitorService.class);
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The service is started with no extras, unlike the plugin's start. Start
                    // failures, including refusal to start a foreground service from the
                    // background, are caught and only logged.
                    ctx.startForegroundService(svc);
                } else {
                    ctx.startService(svc);
                }
                Log.w(TAG, "[watchdog] restarted AlarmMonitorService from persisted config");
            } catch (Exception e) {
                Log.e(TAG, "[watchdog] restart failed: " + e.getMessage());
            }
        }

        // Re-arm the next check so the chain self-perpetuates while monitoring.
        if (armed) schedule(ctx);
    }

    /**
     * True when the persisted config holds anything worth guarding: a dropped
     * anchor, collision enabled, or non-empty condition alarms.
     */
    private static boolean isArmed(Context ctx) {
        String cfg = ctx.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE)
                .getString("config", null);
        if (cfg == null) return false;
        // This matches raw JSON text, so it depends on compact serialisation with no space after
        // the colon. Only the exact string value "[]" counts as empty; any other conditionAlarms
        // value counts as armed.
        return cfg.contains("\"anchorDropped\":true")
            || cfg.contains("\"collisionEnabled\":true")
            || (cfg.contains("\"conditionAlarms\":")
                && !cfg.contains("\"conditionAlarms\":\"[]\""));
    }

    /** Arm (or re-arm) the next watchdog check. */
    static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // RTC_WAKEUP uses wall-clock time, so a clock change shifts the next check.
        long next = System.currentTimeMillis() + INTERVAL_MS;
        // Exact alarm that is allowed to fire while the device is idle.
        try {
            // The exact path can throw SecurityException when exact alarms are not permitted. The
            // plain set fallback is inexact and may be deferred while the device is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending(ctx));
        } catch (SecurityException se) {
            // Exact alarms may be denied — fall back to a plain set.
            am.set(AlarmManager.RTC_WAKEUP, next, pending(ctx));
        }
    }

    /** Cancel the watchdog. */
    static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(ctx));
    }

    private static PendingIntent pending(Context ctx) {
        Intent i = new Intent(ctx, AlarmWatchdogReceiver.class).setAction(ACTION_WATCHDOG);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The same action and request code 0 produce a matching PendingIntent. That lets
        // schedule() replace the pending alarm and lets cancel() find it.
        return PendingIntent.getBroadcast(ctx, 0, i, flags);
    }
}

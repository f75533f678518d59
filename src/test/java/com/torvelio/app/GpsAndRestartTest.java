/*
 * Tests the alarm monitor's GPS mode and its return after a process restart. Phone fixes go in
 * through the shadow LocationManager and are read back from heartbeatTick events and from the GPS
 * request interval. A restart is a new AppHost, which clears the service instance. The service
 * then comes back from a bare start, from the watchdog's PendingIntent or from a broadcast to
 * AlarmWatchdogReceiver. The config persisted in shared preferences decides whether the watch
 * comes back.
 */
package com.torvelio.app;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsAndRestartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Not final: tests replace it with a new AppHost to act out a new process, while the
     * application, its preferences and its scheduled alarms carry over.
     */
    private AppHost host = new AppHost();

    /**
     * An armed watch has an anchor at 59, 18 with a 50 m circle, collision checks and two
     * condition alarms. Each test adds its own mode.
     */
    private static JSONObject watch() throws Exception {
        return new JSONObject().put("apiUrl", "http://localhost:1/boats/7/data").put("anchorDropped", true)
            .put("anchorLat", 59.0).put("anchorLng", 18.0).put("anchorRadius", 50).put("collisionEnabled", true)
            .put("conditionAlarms", "[{\"type\":\"wind\",\"condition\":\"above\",\"value\":25},"
                + "{\"type\":\"depth\",\"condition\":\"below\",\"value\":3}]");
    }

    /**
     * Stamps the fix with the current elapsed time so it is fresh, then settles so the app handles
     * it.
     */
    private void fix(double lng, float accuracy) {
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(59.0);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);
        host.settle();
    }

    /**
     * A tick without a longitude key would give NaN and fail the checks, so a reading of 0 means
     * the tick carried 0 as its longitude.
     */
    private double tickLongitude() {
        List<JSONObject> ticks = host.events("heartbeatTick");
        return ticks.get(ticks.size() - 1).optDouble("longitude");
    }

    private long gpsInterval() {
        List<android.location.LocationRequest> requests = location.getLocationRequests(GPS_PROVIDER);
        return requests.get(requests.size() - 1).getIntervalMillis();
    }

    private String config() {
        return app.getSharedPreferences("alarm_monitor_config", Context.MODE_PRIVATE).getString("config", null);
    }

    @Test
    public void phoneFixesDriveTheAnchorCheckInGpsMode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.call("AlarmSound", "addListener", new JSONObject().put("eventName", "heartbeatTick"));
        host.call("AlarmSound", "addListener", new JSONObject().put("eventName", "alarmStateChanged"));
        host.call("AlarmSound", "startHeartbeat", watch().put("mode", "gps"));
        Notification status = shadowOf(host.service(AlarmMonitorService.class)).getLastForegroundNotification();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(status.getChannelId()));
        // The watch starts out asking for a GPS fix every 30 s.
        assertEquals(30_000, gpsInterval());

        // Fixes come no faster than the requested interval.
        fix(18.0001, 40f);
        host.advance(30_000);
        // After 30 s the 40 m fix has left the tick at 0; the 8 m fix shows up within 5 s.
        assertEquals(0, tickLongitude(), 0);
        fix(18.0001, 8f);
        host.advance(5000);
        assertEquals(18.0001, tickLongitude(), 1e-9);

        // Outside the circle: fast fixes until the drag is confirmed 15 s on, then the normal rate.
        host.advance(25_000);
        // 0.004° of longitude at latitude 59 is about 0.004 × 111,320 m × cos 59° ≈ 229 m, well
        // outside the 50 m circle, so the request interval goes to 5 s.
        fix(18.004, 5f);
        assertEquals(5_000, gpsInterval());
        // A second fix still outside, 16 s later, confirms the drag, and the first
        // alarmStateChanged event names the anchor.
        host.advance(16_000);
        fix(18.004, 5f);
        assertEquals("anchor", host.events("alarmStateChanged").get(0).getString("alarmType"));
        host.advance(5000);
        assertEquals(30_000, gpsInterval());

        // A fix older than 90 s is no position.
        host.advance(90_000);
        assertEquals(0, tickLongitude(), 0);

        // Switching the running watch to api mode removes every location listener.
        host.call("AlarmSound", "startHeartbeat", watch().put("mode", "api"));
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aBareRestartRehydratesThePersistedConfigOrStops() throws Exception {
        host.call("AlarmSound", "startHeartbeat", watch());
        // The status text reflects the remote mode, collision checking and the count of condition
        // alarms in watch().
        String text = "Anchor Watch On - Remote · AIS collision · 2 condition alarms";
        Notification status = shadowOf(host.service(AlarmMonitorService.class)).getLastForegroundNotification();
        assertEquals(text, shadowOf(status).getContentText().toString());

        // The process dies; the system brings the service back without its extras.
        host = new AppHost();
        // A start without extras; the same text afterwards shows the config was read back from
        // preferences.
        app.startService(new Intent(app, AlarmMonitorService.class));
        host.settle();
        status = shadowOf(host.service(AlarmMonitorService.class)).getLastForegroundNotification();
        assertEquals(text, shadowOf(status).getContentText().toString());
        assertTrue(host.call("AlarmSound", "getAlarmState", new JSONObject()).getJSONObject("data").getBoolean("running"));

        // First unparseable config, then none (putString with null removes the key); either way no
        // service is left running.
        for (String stored : new String[] {"{not json", null}) {
            host = new AppHost();
            app.getSharedPreferences("alarm_monitor_config", Context.MODE_PRIVATE).edit().putString("config", stored).commit();
            app.startService(new Intent(app, AlarmMonitorService.class));
            host.settle();
            assertNull(host.service(AlarmMonitorService.class));
        }
    }

    @Test
    public void theWatchdogRevivesAnArmedWatchAndReArmsItself() throws Exception {
        host.call("AlarmSound", "startHeartbeat", watch());
        String armed = config();
        host = new AppHost();
        // The alarm that startHeartbeat scheduled outlasts the new AppHost, and sending its
        // PendingIntent acts as the watchdog going off.
        ShadowAlarmManager.ScheduledAlarm check = alarms.getNextScheduledAlarm();
        check.operation.send();
        host.settle();
        assertNotNull(host.service(AlarmMonitorService.class));
        // Reviving the watch schedules the next check 15 minutes of uptime ahead.
        assertEquals(SystemClock.uptimeMillis() + 15 * 60_000, alarms.getNextScheduledAlarm().triggerAtTime);

        // Nothing armed: no restart, no next check.
        host.call("AlarmSound", "stopHeartbeat", new JSONObject());
        host = new AppHost();
        String unarmed = armed.replace("\"anchorDropped\":true", "\"anchorDropped\":false")
            .replace("\"collisionEnabled\":true", "\"collisionEnabled\":false")
            .replaceAll("\"conditionAlarms\":\"[^\"]*\"", "\"conditionAlarms\":\"[]\"");
        // Only proves that at least one replacement changed the text.
        assertFalse(unarmed.equals(armed));
        app.getSharedPreferences("alarm_monitor_config", Context.MODE_PRIVATE).edit().putString("config", unarmed).commit();
        // Sends the watchdog action straight to the receiver, which is expected to start no
        // service and schedule no further alarm.
        app.sendBroadcast(new Intent(app, AlarmWatchdogReceiver.class).setAction(AlarmWatchdogReceiver.ACTION_WATCHDOG));
        host.settle();
        assertNull(host.service(AlarmMonitorService.class));
        assertNull(alarms.getNextScheduledAlarm());
    }
}

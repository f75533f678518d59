/*
 * Drives the AlarmSound plugin end to end. Each test gets a freshly launched app through AppHost
 * and calls plugin methods as the web layer does. It then checks the effects through Robolectric's
 * shadows of notifications, audio, alarms, tones, activities and shared preferences. Tests that
 * need alarms to fire serve the alarming boat from a local FeedServer and start the heartbeat
 * against it; the server is closed after each test. Answers, errors and alarmStateChanged events
 * are read back from what the bridge sent to JS.
 */
package com.torvelio.app;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSoundPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * JUnit builds a new instance for each test, so every test starts from its own launch, with no
     * service instance carried over from an earlier test.
     */
    private final AppHost host = new AppHost();
    private FeedServer feed;

    /**
     * Closes the feed that fireAnchorConditionAndCollision started, if any, so its port and
     * answering threads don't outlast the test.
     */
    @After
    public void stopFeed() {
        if (feed != null) feed.close();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("AlarmSound", method, options);
    }

    /**
     * Reads the data of getAlarmState's answer; if no answer came, call returns null and this
     * throws.
     */
    private JSONObject state() throws Exception {
        return call("getAlarmState", new JSONObject()).getJSONObject("data");
    }

    /**
     * The feed gives the anchor, wind condition and collision alarms each a cause. The boat is
     * about 229 m east of the anchor (0.004° of longitude × 111,320 m × cos 59° ≈ 229 m). Wind 30
     * is above the condition's 20, and a ferry north of the boat is heading 180. The 5 s that pass
     * give the heartbeat's fetches time to run.
     */
    private void fireAnchorConditionAndCollision() throws Exception {
        feed = new FeedServer();
        feed.alarming();
        // conditionAlarms goes over as a JSON-encoded string, not an array, and no anchorRadius is
        // given.
        call("startHeartbeat", new JSONObject().put("apiUrl", feed.url("/boats/7/data"))
            .put("aisApiUrl", feed.url("/ais")).put("collisionEnabled", true)
            .put("anchorDropped", true).put("anchorLat", 59.0).put("anchorLng", 18.0)
            .put("conditionAlarms", "[{\"type\":\"wind\",\"condition\":\"above\",\"value\":20}]"));
        host.advance(5000);
    }

    @Test
    public void startHeartbeatHandsEveryOptionToTheServiceAndStopHeartbeatStopsIt() throws Exception {
        // Holds one value of each kind the plugin takes (string, int, double, boolean, embedded
        // JSON string), so the persisted copy below can be compared key by key.
        JSONObject options = new JSONObject().put("mode", "api").put("intervalMs", 7000)
            .put("apiUrl", "http://localhost:1/boats/7/data").put("authToken", "tok")
            .put("aisApiUrl", "http://localhost:1/ais").put("bleDeviceId", "")
            .put("anchorDropped", true).put("anchorLat", 59.5).put("anchorLng", 18.5).put("anchorRadius", 40.5)
            .put("conditionAlarms", "[]").put("collisionEnabled", true).put("collisionThreshold", 0.3)
            .put("signalLostEnabled", false).put("promote", true);
        call("startHeartbeat", options);
        AlarmMonitorService service = host.service(AlarmMonitorService.class);
        // With promote true the service is expected to be in the foreground under this
        // notification id.
        assertEquals(29001, shadowOf(service).getLastForegroundNotificationId());
        JSONObject persisted = new JSONObject(app.getSharedPreferences("alarm_monitor_config", Context.MODE_PRIVATE).getString("config", null));
        // assertEquals compares objects, so each value must come back from the stored JSON with
        // the same boxed type, an Integer for 7000 and a Double for 40.5.
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, options.get(key), persisted.get(key));
        }
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Starting the watch is expected to schedule an alarm with AlarmManager, and stopping it
        // must cancel that alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        call("stopHeartbeat", new JSONObject());
        // AppHost drops a service once it is stopped, so null here means the service was stopped
        // and destroyed; the stored config and the scheduled alarm go with it.
        assertNull(host.service(AlarmMonitorService.class));
        assertFalse(app.getSharedPreferences("alarm_monitor_config", Context.MODE_PRIVATE).contains("config"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(state().getBoolean("running"));

        // A start after the stop builds a new service instance. With promote false the last
        // foreground id stays 0, the shadow's value when startForeground was never called.
        call("startHeartbeat", new JSONObject().put("promote", false));
        assertEquals(0, shadowOf(host.service(AlarmMonitorService.class)).getLastForegroundNotificationId());
    }

    @Test
    public void requestLocationPermissionAlwaysResolvesGranted() throws Exception {
        ShadowActivity activity = shadowOf(host.activity.get());
        String id = "requestLocationPermission";
        // No answer comes yet: the call stays open until a permission result is delivered.
        assertNull(call(id, new JSONObject()));
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // A denial resolves the call with granted false, not with an error.
        host.activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), granted());

        // With fine location already granted, background true goes straight to asking for
        // background location.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        call(id, new JSONObject().put("background", true));
        asked = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);
        host.activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), granted());

        // Fine location is granted and background is not asked for, so the call resolves true
        // without any result being delivered.
        call(id, new JSONObject());
        assertEquals(List.of(true), granted());
    }

    /**
     * unread moves its mark forward, so each check sees only the answers that came since the
     * previous one.
     */
    private List<Boolean> granted() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        for (JSONObject message : host.unread()) {
            if ("requestLocationPermission".equals(message.getString("methodName"))) {
                answers.add(message.getJSONObject("data").getBoolean("granted"));
            }
        }
        return answers;
    }

    @Test
    public void snoozeStopsEachFiringAlarmAndTheToneOnlyWithTheLast() throws Exception {
        // Before any heartbeat there is no service, so the snooze is rejected with this message.
        assertEquals("AlarmMonitorService not running",
            call("snoozeAlarm", new JSONObject().put("type", "anchor")).getJSONObject("error").getString("message"));
        // events only counts messages whose callbackId came from addListener, so the listener must
        // be registered before the alarms fire.
        call("addListener", new JSONObject().put("eventName", "alarmStateChanged"));
        fireAnchorConditionAndCollision();
        // With no bodies left the feed answers 404 on every path, so no data arrives. 310 s later
        // the signal-lost alarm fires too, while anchor and collision still report firing.
        feed.bodies.clear();
        host.advance(310_000);
        JSONObject state = state();
        assertTrue(state.getBoolean("anchorFiring") && state.getBoolean("collisionFiring") && state.getBoolean("signalLostFiring"));

        // Read just before the snooze: settle runs what is due without moving the clock, so the
        // snooze must end exactly 60 s past this.
        long now = SystemClock.uptimeMillis();
        call("snoozeAlarm", new JSONObject().put("type", "anchor").put("durationMs", 60_000));
        state = state();
        assertFalse(state.getBoolean("anchorFiring"));
        assertEquals(now + 60_000, state.getLong("anchorSnoozeUntil"));
        // The condition is addressed by its index in conditionAlarms. This snooze and the
        // collision snooze give no duration.
        call("snoozeAlarm", new JSONObject().put("type", "condition").put("index", 0));
        call("snoozeAlarm", new JSONObject().put("type", "collision"));
        // The alarm notification stays while signal_lost is still firing and is gone once that
        // last alarm is snoozed.
        assertNotNull(shadowOf(notifications).getNotification(AlarmSoundManager.ALARM_NOTIF_ID));
        call("snoozeAlarm", new JSONObject().put("type", "signal_lost"));
        state = state();
        assertEquals(0, state.getJSONArray("conditionFiring").length());
        assertFalse(state.getBoolean("collisionFiring") || state.getBoolean("signalLostFiring"));
        assertNull(shadowOf(notifications).getNotification(AlarmSoundManager.ALARM_NOTIF_ID));
        int tones = ShadowToneGenerator.getPlayedTones().size();
        host.advance(5000);
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size());

        // One alarmSnoozed event per type is expected, in the order the snoozes were made.
        List<String> snoozed = new ArrayList<>();
        for (JSONObject e : host.events("alarmStateChanged")) {
            if ("alarmSnoozed".equals(e.getString("event"))) snoozed.add(e.getString("alarmType"));
        }
        assertEquals(List.of("anchor", "condition", "collision", "signal_lost"), snoozed);
    }

    @Test
    public void playRaisesTheAlarmVolumeAndStopRestoresItAndSilencesTheService() throws Exception {
        // Starting from a low alarm volume lets both the raise and the restore be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        call("play", new JSONObject());
        // Stop still brings back 2 after two plays, so the volume it restores is the one from
        // before the first play, not the maximum that play set.
        call("play", new JSONObject());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        call("stop", new JSONObject());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // stop also silences alarms the service raised: the anchor stops firing and the alarm
        // notification is cancelled.
        fireAnchorConditionAndCollision();
        assertTrue(state().getBoolean("anchorFiring"));
        call("stop", new JSONObject());
        assertFalse(state().getBoolean("anchorFiring"));
        assertNull(shadowOf(notifications).getNotification(AlarmSoundManager.ALARM_NOTIF_ID));
    }

    /** A phone whose tone generator can't be made. */
    @Implements(ToneGenerator.class)
    public static class BrokenToneGenerator {
        /**
         * Every ToneGenerator construction throws, so no tone can be made.
         */
        @Implementation
        protected void __constructor__(int streamType, int volume) {
            throw new RuntimeException("Init failed");
        }
    }

    @Test
    @Config(shadows = BrokenToneGenerator.class)
    public void playAnswersNotPlayingWhenNoToneCanBeMade() throws Exception {
        // The call still resolves, with playing false, rather than failing.
        assertFalse(call("play", new JSONObject()).getJSONObject("data").getBoolean("playing"));
    }

    @Test
    public void updateGpsNotificationPostsTheGpsStatus() throws Exception {
        // The notification is expected under this fixed id and on a channel that has been created
        // for it.
        call("updateGpsNotification", new JSONObject().put("title", "Anchor watch").put("body", "GPS 4 m"));
        Notification gps = shadowOf(notifications).getNotification(28351);
        assertEquals("com.equimaps.capacitor_background_geolocation", gps.getChannelId());
        assertNotNull(notifications.getNotificationChannel(gps.getChannelId()));
        assertEquals("Anchor watch", shadowOf(gps).getContentTitle().toString());
        assertEquals("GPS 4 m", shadowOf(gps).getContentText().toString());
    }

    @Test
    public void consumeAlarmRouteAnswersTheTappedAlarmOnce() throws Exception {
        // Hands the running activity a new intent carrying alarmRoute, as its onNewIntent receives
        // it.
        host.activity.newIntent(new Intent(app, MainActivity.class).putExtra("alarmRoute", "collision"));
        assertEquals("collision", call("consumeAlarmRoute", new JSONObject()).getJSONObject("data").getString("alarmType"));
        // The route is consumed: a second call answers with an empty data object.
        assertEquals(0, call("consumeAlarmRoute", new JSONObject()).getJSONObject("data").length());
    }

    @Test
    public void moveToForegroundAndTheBatteryExemptionRequest() throws Exception {
        call("moveToForeground", new JSONObject());
        // MainActivity is started from the application, so the intent is read from the
        // application's shadow rather than the activity's.
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());

        call("requestBatteryOptimization", new JSONObject());
        // The exemption request is started from the activity and names the app's own package as a
        // package: URI.
        Intent request = shadowOf(host.activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        call("requestBatteryOptimization", new JSONObject());
        // getNextStartedActivity removes what it returns, so null means the second call started
        // nothing once the app is exempt.
        assertNull(shadowOf(host.activity.get()).getNextStartedActivity());
    }
}

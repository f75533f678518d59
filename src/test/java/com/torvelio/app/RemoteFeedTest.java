/*
 * Runs the AlarmSound heartbeat in api mode against a local FeedServer, anchor at 59.0, 18.0 with
 * a 50 m radius. Results are read through heartbeatTick and alarmStateChanged events, the alarm
 * state, tones, notifications and started activities. Tests cover the alarms the feed drives,
 * stale or lagging fixes and the signal_lost timer, and ticks that must not overlap a slow fetch.
 * They also cover a fetch outliving its service and BoatDataFetcher called directly.
 */
package com.torvelio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RemoteFeedTest {

    private final FeedServer feed;
    private final AppHost host = new AppHost();

    public RemoteFeedTest() throws Exception {
        feed = new FeedServer();
        // Listeners are registered before any startHeartbeat so the first tick and alarm are
        // recorded.
        host.call("AlarmSound", "addListener", new JSONObject().put("eventName", "heartbeatTick"));
        host.call("AlarmSound", "addListener", new JSONObject().put("eventName", "alarmStateChanged"));
    }

    @After
    public void stopFeed() {
        feed.close();
    }

    private JSONObject watch() throws Exception {
        return new JSONObject().put("mode", "api").put("apiUrl", feed.url("/boats/7/data"))
            .put("anchorDropped", true).put("anchorLat", 59.0).put("anchorLng", 18.0).put("anchorRadius", 50);
    }

    /**
     * Keeps the alarmType of each alarmStateChanged event whose event field matches, in arrival
     * order, so the lists compare by order.
     */
    private List<String> alarms(String event) {
        List<String> types = new ArrayList<>();
        for (JSONObject e : host.events("alarmStateChanged")) {
            if (event.equals(e.optString("event"))) types.add(e.optString("alarmType"));
        }
        return types;
    }

    @Test
    public void theRemoteFeedDrivesTheAnchorConditionAndCollisionAlarms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // alarming() makes the feed answer with a position at longitude 18.004, about 230 m from
        // the anchor, along with data that trips the wind rule and the collision check.
        feed.alarming();
        host.call("AlarmSound", "startHeartbeat", watch().put("authToken", "tok")
            .put("aisApiUrl", feed.url("/ais")).put("collisionEnabled", true)
            .put("conditionAlarms", "[{\"type\":\"wind\",\"condition\":\"above\",\"value\":20}]"));
        host.advance(5000);

        // The token is sent as a Bearer Authorization header.
        assertEquals("Bearer tok", feed.authorization);
        JSONObject tick = host.events("heartbeatTick").get(0);
        assertEquals("remote", tick.getString("source"));
        assertEquals(18.004, tick.getJSONObject("data").getDouble("longitude"), 1e-9);
        assertEquals(List.of("anchor", "condition", "collision"), alarms("alarmTriggered"));
        JSONObject state = host.call("AlarmSound", "getAlarmState", new JSONObject()).getJSONObject("data");
        assertTrue(state.getBoolean("anchorFiring"));
        assertTrue(state.getBoolean("collisionFiring"));
        // conditionFiring holds indexes into conditionAlarms; 0 is the wind rule, the only entry.
        assertEquals(0, state.getJSONArray("conditionFiring").getInt(0));

        // Each alarm sounds, shows full screen and brings the app forward.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Notification alarm = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmSoundManager.ALARM_NOTIF_ID);
        assertEquals("urgent-alarms", alarm.getChannelId());
        assertNotNull(alarm.fullScreenIntent);
        Set<String> routes = new HashSet<>();
        // Drains every started activity: each must target MainActivity and carry its alarm's
        // route, one route per alarm type.
        for (Intent forward; (forward = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
            routes.add(forward.getStringExtra("alarmRoute"));
        }
        assertEquals(Set.of("anchor", "condition", "collision"), routes);
    }

    @Test
    public void aStaleFeedOrBackloggedFixIsNoPositionAndLosesTheSignalAfterFiveMinutes() throws Exception {
        // The third argument is updated_at and the fourth the fix time, as the later calls show;
        // both are equal here, so the fix lags by nothing.
        feed.boat(59.0, 18.0001, "2026-12-16T12:00:00Z", "2026-12-16T12:00:00Z", "");
        host.call("AlarmSound", "startHeartbeat", watch());
        host.advance(60_000);
        int ticks = host.events("heartbeatTick").size();
        assertTrue(ticks > 0);
        // updated_at has not moved for over two minutes: the feed is stale.
        host.advance(70_000);
        ticks = host.events("heartbeatTick").size();
        host.advance(30_000);
        // From 130 s on, 30 s pass with the count unchanged: no more ticks.
        assertEquals(ticks, host.events("heartbeatTick").size());
        // The last good position was about two minutes in: nothing fires within five minutes of it.
        host.advance(250_000);
        // At 380 s nothing has fired; by 410 s signal_lost has fired, once, and it is the only
        // alarm.
        assertTrue(alarms("alarmTriggered").isEmpty());
        host.advance(30_000);
        assertEquals(List.of("signal_lost"), alarms("alarmTriggered"));

        // The feed moves again, but its fix is four minutes behind: still no position.
        feed.boat(59.0, 18.0001, "2026-12-16T12:10:00Z", "2026-12-16T12:06:00Z", "");
        host.advance(10_000);
        // 12:10:00 against 12:06:00 is a four-minute lag, so the fix is refused and no tick is
        // sent.
        assertEquals(ticks, host.events("heartbeatTick").size());
        assertTrue(host.call("AlarmSound", "getAlarmState", new JSONObject()).getJSONObject("data").getBoolean("signalLostFiring"));

        // A lag of two minutes, 12:10:05 against 12:08:05, is accepted: the alarm clears and ticks
        // resume.
        feed.boat(59.0, 18.0001, "2026-12-16T12:10:05Z", "2026-12-16T12:08:05Z", "");
        host.advance(10_000);
        assertEquals(List.of("signal_lost"), alarms("alarmCleared"));
        assertTrue(host.events("heartbeatTick").size() > ticks);
    }

    @Test
    public void aFetchSlowerThanTheIntervalIsNotOverlappedByTheNextTick() throws Exception {
        feed.boat(59.0, 18.0001, "2026-12-16T12:00:00Z", "2026-12-16T12:00:00Z", "");
        host.call("AlarmSound", "startHeartbeat", watch());
        // The latch makes the server hold the request until it is counted down.
        feed.hold = new CountDownLatch(1);
        // Only the main looper moves: the first tick's fetch is still waiting when the second tick comes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10_500));
        // Real time for the fetch thread to reach the server, since idleFor moves only the main
        // looper's clock.
        Thread.sleep(1000);
        // 10.5 s spans a second tick, yet only one request arrived, so the second tick did not
        // start a fetch while the first was waiting.
        assertEquals(1, feed.requests.get());
        feed.hold.countDown();
        host.settle();
        // Once released, the single fetch yields a single tick.
        assertEquals(1, host.events("heartbeatTick").size());
    }

    @Test
    public void anAlarmFromAHeartbeatThatOutlivesItsServiceSoundsNoTone() throws Exception {
        feed.alarming();
        feed.hold = new CountDownLatch(1);
        Intent watch = new Intent(RuntimeEnvironment.getApplication(), AlarmMonitorService.class)
            .putExtra("mode", "api").putExtra("apiUrl", feed.url("/boats/7/data"))
            .putExtra("anchorDropped", true).putExtra("anchorLat", 59.0).putExtra("anchorLng", 18.0);
        // The service is driven directly, without the plugin, and startCommand delivers the watch
        // extras.
        ServiceController<AlarmMonitorService> service = Robolectric.buildService(AlarmMonitorService.class, watch).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Destroyed while its first fetch is still held by the latch.
        service.destroy();
        // The fetch answers after the service is gone, and the drag it shows fires the anchor alarm.
        feed.hold.countDown();
        host.settle();
        assertEquals(List.of("anchor"), alarms("alarmTriggered"));
        // The alarm is still reported to the page, but no tone plays for a service that is gone.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void lostSignalSwitchedOffNeverFires() throws Exception {
        host.call("AlarmSound", "startHeartbeat", watch().put("signalLostEnabled", false));
        // 400 s is past the five-minute point at which signal_lost fired in the stale-feed test.
        host.advance(400_000);
        assertTrue(alarms("alarmTriggered").isEmpty());
    }

    @Test
    public void theFetcherSendsTheTokenAndGivesNullOnEveryFailure() throws Exception {
        feed.boat(59.0, 18.0, "2026-12-16T12:00:00Z", "2026-12-16T12:00:00Z", "");
        BoatDataFetcher fetcher = new BoatDataFetcher();
        // With an empty token the request carries no Authorization header.
        fetcher.configure(feed.url("/boats/7/data"), "", feed.url("/ais"));
        assertEquals(59.0, fetcher.fetchBoatData().getDouble("latitude"), 0);
        assertNull(feed.authorization);
        assertNull(fetcher.getAisTargets());

        // Each failure below gives null rather than throwing: an unparsable AIS body, HTTP 500, an
        // empty URL, a null AIS URL and a closed server.
        feed.bodies.put("/ais", "not json");
        assertNull(fetcher.getAisTargets());
        feed.status = 500;
        assertNull(fetcher.fetchBoatData());
        fetcher.configure("", "tok", null);
        assertNull(fetcher.fetchBoatData());
        assertNull(fetcher.getAisTargets());
        feed.close();
        fetcher.configure(feed.url("/boats/7/data"), "tok", null);
        assertNull(fetcher.fetchBoatData());
    }
}

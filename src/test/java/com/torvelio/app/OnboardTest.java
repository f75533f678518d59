/*
 * Plays an onboard Bluetooth tracker against the AlarmSound plugin with a remote feed behind it,
 * anchor at 59.0, 18.0 with a 50 m radius. The constructor registers listeners, starts the
 * heartbeat with the tracker's address and the feed's URL, then completes the tracker connection,
 * so each test begins linked. Tests push frames through Tracker and move time with host.advance.
 * They then read heartbeat ticks, alarm events, the status notification and the decoder state.
 */
package com.torvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardTest {

    private final AppHost host = new AppHost();
    /**
     * Field initializers run before the constructor body, so Tracker has already granted the
     * Bluetooth permission and switched the adapter on when startHeartbeat runs.
     */
    private final Tracker tracker = new Tracker();
    private final FeedServer feed;

    public OnboardTest() throws Exception {
        feed = new FeedServer();
        // The feed's boat lies 0.0002° east of the anchor, about 11 m at this latitude, well
        // inside the 50 m radius.
        feed.boat(59.0, 18.0002, "2026-12-16T12:00:00Z", "2026-12-16T12:00:00Z", "");
        // Listeners are added before startHeartbeat so the onboardLinkUp raised by the connection
        // is caught.
        for (String event : new String[] {"onboardLinkUp", "heartbeatTick", "alarmStateChanged"}) {
            host.call("AlarmSound", "addListener", new JSONObject().put("eventName", event));
        }
        host.call("AlarmSound", "startHeartbeat", new JSONObject().put("bleDeviceId", Tracker.MAC)
            .put("apiUrl", feed.url("/boats/7/data")).put("collisionEnabled", true)
            .put("anchorDropped", true).put("anchorLat", 59.0).put("anchorLng", 18.0).put("anchorRadius", 50));
        // accept() needs the GATT connection that startHeartbeat opened, so it must come after it.
        tracker.accept();
        host.settle();
    }

    @After
    public void stopFeed() {
        feed.close();
    }

    private JSONObject lastTick() {
        List<JSONObject> ticks = host.events("heartbeatTick");
        return ticks.get(ticks.size() - 1);
    }

    private String statusText() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(shadowOf(nm).getNotification(29001)).getContentText().toString();
    }

    @Test
    public void theTrackerIsPreferredWhileFreshAndEveryNavFrameChecksTheAnchor() throws Exception {
        assertEquals(1, host.events("onboardLinkUp").size());
        // 18.0001 is about 5.7 m east of the anchor (0.0001 × 111 320 × cos 59°), inside the
        // radius, so no drag yet.
        tracker.nav(59.0, 18.0001, false);
        tracker.instruments(5.2, 15.5);
        // The ferry lies 0.05° north, about 5.6 km, on course 180 toward the boat; the name frame
        // for the same MMSI supplies FERRY for the alarm.
        tracker.target(265000001, 59.05, 18.0001, 180, 20.0);
        tracker.name(265000001, "FERRY");
        host.advance(5000);

        JSONObject tick = lastTick();
        assertEquals("onboard", tick.getString("source"));
        assertEquals(18.0001, tick.getDouble("longitude"), 1e-9);
        assertEquals(5.2, tick.getJSONObject("data").getDouble("depth_below_surface"), 1e-9);
        assertEquals(15.5, tick.getJSONObject("data").getDouble("apparent_wind_speed"), 1e-9);
        assertEquals(1013, tick.getJSONObject("data").getDouble("barometric_pressure"), 0);
        assertEquals("1.4", tick.getJSONObject("status").getString("fw"));
        assertEquals("Anchor Watch On - Bluetooth · AIS collision", statusText());
        JSONObject collision = host.events("alarmStateChanged").get(0);
        assertEquals("collision", collision.getString("alarmType"));
        assertEquals("FERRY", collision.getString("vesselName"));

        JSONObject onboard = host.call("AlarmSound", "getOnboardStatus", new JSONObject()).getJSONObject("data");
        assertTrue(onboard.getBoolean("connected"));
        // sats comes from the status characteristic's JSON set in Tracker, and bleRssi from the
        // -61 set in accept().
        assertEquals(9, onboard.getJSONObject("status").getInt("sats"));
        assertEquals(-61, onboard.getInt("bleRssi"));

        // A drag on a NAV frame fires at once, without waiting for the heartbeat.
        tracker.nav(59.0, 18.004, true);
        // settle() runs pending work without moving the clock, so the second alarm event must come
        // from the NAV frame itself; 18.004 is about 230 m from the anchor.
        host.settle();
        assertEquals("anchor", host.events("alarmStateChanged").get(1).getString("alarmType"));
    }

    @Test
    public void suspendedStaleOrSwitchedOffOnboardDataFallsBackToTheRemoteFeed() throws Exception {
        tracker.nav(59.0, 18.0001, false);
        // Suspending reports the link down at once, and the next tick takes the feed's position.
        host.call("AlarmSound", "suspendOnboardBle", new JSONObject());
        assertFalse(host.call("AlarmSound", "getOnboardStatus", new JSONObject()).getJSONObject("data").getBoolean("connected"));
        host.advance(5000);
        assertEquals("remote", lastTick().getString("source"));

        host.call("AlarmSound", "resumeOnboardBle", new JSONObject());
        tracker.accept();
        tracker.nav(59.0, 18.0001, false);
        host.advance(5000);
        assertEquals("onboard", lastTick().getString("source"));
        // No NAV frame for 45 s: the tracker's data is stale.
        host.advance(45_000);
        assertEquals("remote", lastTick().getString("source"));
        assertEquals("Anchor Watch On - Remote · AIS collision", statusText());

        // Switching the adapter off shows on the next tick, after which the link is reported down.
        shadowOf(tracker.adapter).setEnabled(false);
        host.advance(5000);
        assertFalse(host.call("AlarmSound", "getOnboardStatus", new JSONObject()).getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void theDecodersSkipAbsentFieldsEmptySlotsAndShortFrames() throws Exception {
        BleDataSource ble = host.service(AlarmMonitorService.class).getBle();
        byte[] absent = new byte[20];
        // 0xFF in every byte marks each field absent; a NAV frame with no position yields no boat
        // data.
        java.util.Arrays.fill(absent, (byte) 0xFF);
        tracker.send(tracker.nav, java.util.Arrays.copyOf(absent, 9));
        assertNull(ble.getBoatData());
        // Seven bytes is shorter than the 9-byte NAV frame, so it is ignored.
        tracker.send(tracker.nav, new byte[7]);
        assertNull(ble.getBoatData());

        tracker.nav(59.0, 18.0001, false);
        // An all-absent instrument frame adds no fields but keeps the position from the NAV frame.
        tracker.send(tracker.data, absent);
        JSONObject boat = ble.getBoatData();
        assertEquals(59.0, boat.getDouble("latitude"), 1e-9);
        assertFalse(boat.has("speed_over_ground") || boat.has("depth_below_surface") || boat.has("barometric_pressure"));
        tracker.instruments(5.2, 15.5);
        // Nineteen bytes, one short of the 20-byte instrument frame, is dropped, so depth stays
        // 5.2.
        tracker.send(tracker.data, new byte[19]);
        assertEquals(5.2, ble.getBoatData().getDouble("depth_below_surface"), 1e-9);

        tracker.send(tracker.ais, absent);
        tracker.send(tracker.aisName, new byte[20]);
        // An all-absent AIS frame, a name frame with MMSI 0 and a 12-byte AIS frame all leave the
        // target list empty.
        tracker.send(tracker.ais, new byte[12]);
        assertEquals(0, ble.getAisTargets().length());
        tracker.target(265000002, 59.1, 18.1, 270, 6.5);
        // Fields set to -1 are absent, so this frame changes only the 70, read as sog 7.0, while
        // latitude and cog keep the values from target().
        byte[] keep = Tracker.frame(20).putInt(265000002).putInt(-1).putInt(-1).putShort((short) -1)
            .putShort((short) 70).putShort((short) -1).put((byte) -1).put((byte) 0).array();
        tracker.send(tracker.ais, keep);
        JSONArray targets = ble.getAisTargets();
        assertEquals(1, targets.length());
        assertEquals(59.1, targets.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(270, targets.getJSONObject(0).getInt("cog"));
        assertEquals(7.0, targets.getJSONObject(0).getDouble("sog"), 1e-9);

        // South of the equator and west of Greenwich both coordinates are negative.
        tracker.nav(-33.8568, -70.6483, false);
        // Negative degrees survive as signed ints: -33.8568 × 1e6 = -33 856 800.
        assertEquals(-33.8568, ble.getBoatData().getDouble("latitude"), 1e-9);
        assertEquals(-70.6483, ble.getBoatData().getDouble("longitude"), 1e-9);
    }
}

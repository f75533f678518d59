/*
 * Feeds Firebase messaging intents to TorveLioMessagingService and checks the notifications and
 * alarm state the app derives from them, plus the push token the AlarmSound plugin reports.
 * Passage pushes become low-importance notifications whose tap is handed to the page once.
 * anchor_drag pushes fire the anchor alarm only for the watched boat, with a position, when recent
 * and outside the radius.
 */
package com.torvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AppHost host = new AppHost();

    /**
     * Arguments alternate key and value and become string extras; an odd count throws
     * ArrayIndexOutOfBoundsException. settle() lets the service's work finish before the caller
     * asserts.
     */
    private void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, TorveLioMessagingService.class);
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        app.startService(intent);
        host.settle();
    }

    private boolean anchorFiring() throws Exception {
        return host.call("AlarmSound", "getAlarmState", new JSONObject()).getJSONObject("data").getBoolean("anchorFiring");
    }

    @Test
    public void getPushTokenResolvesThisInstallsToken() throws Exception {
        String token = host.call("AlarmSound", "getPushToken", new JSONObject()).getJSONObject("data").getString("token");
        assertFalse(token.isEmpty());
        assertEquals(token, host.call("AlarmSound", "getPushToken", new JSONObject()).getJSONObject("data").getString("token"));
    }

    @Test
    @Config(shadows = FailingPush.class)
    public void getPushTokenRejectsWhenThereIsNone() throws Exception {
        JSONObject answer = host.call("AlarmSound", "getPushToken", new JSONObject());
        assertFalse(answer.getBoolean("success"));
        // Under the FailingPush shadow, the rejection message carries the failure reason after the
        // fixed prefix.
        assertEquals("No push token: SERVICE_NOT_AVAILABLE", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void aPassagePushShowsASilentNotificationWhoseTapIsConsumedOnce() throws Exception {
        push("type", "passage_ready", "name", "Sandhamn", "plan", "p1", "bestUnix", "1700000000",
            "detail", "d1", "fromLat", "59.3", "fromLng", "18.1", "toLat", "59.28", "toLng", "18.9");
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("passage-plans").getImportance());
        // The notification id is the plan id's hashCode, so each plan gets its own notification
        // and a repeat for the same plan replaces it.
        Notification ready = shadowOf(notifications).getNotification("p1".hashCode());
        assertEquals("passage-plans", ready.getChannelId());
        assertEquals("Passage ready", shadowOf(ready).getContentTitle().toString());
        assertTrue(shadowOf(ready).getContentText().toString().startsWith("Sandhamn. Best time to leave: "));

        // Delivers the intent saved in the notification's PendingIntent as a new intent, as a tap
        // would.
        host.activity.newIntent(shadowOf(ready.contentIntent).getSavedIntent());
        JSONObject tap = host.call("AlarmSound", "consumePassageTap", new JSONObject()).getJSONObject("data");
        assertEquals("passage_ready", tap.getString("type"));
        assertEquals("p1", tap.getString("plan"));
        assertEquals("Sandhamn", tap.getString("name"));
        assertEquals("d1", tap.getString("detail"));
        assertEquals(18.9, tap.getDouble("toLng"), 0);
        // The tap is consumed: a second read gets an empty object.
        assertEquals(0, host.call("AlarmSound", "consumePassageTap", new JSONObject()).getJSONObject("data").length());

        push("type", "passage_failed", "name", "Sandhamn", "plan", "p2");
        assertEquals("Couldn't plan Sandhamn", shadowOf(shadowOf(notifications).getNotification("p2".hashCode())).getContentTitle().toString());
        push("type", "weather", "name", "Sandhamn", "plan", "p3");
        // The weather push posts nothing, leaving only the p1 and p2 notifications.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void anAnchorDragPushFiresForTheWatchedBoatOnlyWhileFresh() throws Exception {
        host.call("AlarmSound", "startHeartbeat", new JSONObject().put("mode", "api").put("promote", false)
            .put("apiUrl", "http://localhost:1/boats/7/data")
            .put("anchorDropped", true).put("anchorLat", 59.0).put("anchorLng", 18.0).put("anchorRadius", 50));

        // The heartbeat watches /boats/7: this push names boat 8, and the next one lacks lat.
        push("type", "anchor_drag", "boat_id", "8", "lat", "59.0", "lng", "18.004");
        push("type", "anchor_drag", "boat_id", "7", "lng", "18.004");
        // Sent straight to the service with receivedAt 180 s in the past; with the two pushes
        // above, none may fire, though 18.004 is about 230 m outside the 50 m radius.
        app.startService(new Intent(app, AlarmMonitorService.class).putExtra("remoteDrag", true)
            .putExtra("receivedAt", SystemClock.uptimeMillis() - 180_000).putExtra("boatId", "7")
            .putExtra("lat", 59.0).putExtra("lng", 18.004));
        assertFalse(anchorFiring());
        // Within the fire radius a drag report is no drag.
        push("type", "anchor_drag", "boat_id", "7", "lat", "59.0", "lng", "18.0001");
        assertFalse(anchorFiring());

        host.advance(1000);
        push("type", "anchor_drag", "boat_id", "7", "lat", "59.0", "lng", "18.004");
        assertTrue(anchorFiring());
    }
}

package com.torvelio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Receives TorveLio's push notifications.
 *
 * Two kinds come through here:
 *
 *  - "passage_ready" / "passage_failed" — a weather route has been planned.
 *    Shown as a silent notification.
 *
 *  - "anchor_drag" — handed to the anchor watch service, which decides what
 *    to do with it.
 *
 * Anything else is ignored.
 */
public class TorveLioMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AlarmSoundPlugin";

    /**
     * Not the channel the alarm uses, so a passage notification never shares
     * a sound with an alarm.
     *
     * <p>IMPORTANCE_LOW: it appears in the shade, but makes no sound and will
     * not pop up over the screen.
     */
    private static final String PASSAGE_CHANNEL_ID = "passage-plans";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message without a "type" key gives null here, which matches none of the kinds below,
        // so it is dropped.
        Map<String, String> data = message.getData();
        String type = data.get("type");

        if ("passage_ready".equals(type) || "passage_failed".equals(type)) {
            showPassageNotification(type, data);
            return;
        }

        if (!"anchor_drag".equals(type)) {
            return;
        }
        // A missing or non-numeric lat or lng makes parseDouble throw. The catch logs it and the
        // service is never started, so a partial drag message does not reach the anchor watch.
        try {
            Intent service = new Intent(this, AlarmMonitorService.class);
            service.putExtra(AlarmMonitorService.EXTRA_REMOTE_DRAG, true);
            // When the phone received this message.
            service.putExtra("receivedAt", System.currentTimeMillis());
            service.putExtra("boatId", data.get("boat_id"));
            service.putExtra("lat", Double.parseDouble(data.get("lat")));
            service.putExtra("lng", Double.parseDouble(data.get("lng")));
            startService(service);
            Log.w(TAG, "[PUSH] anchor_drag for boat " + data.get("boat_id")
                + " handed to the anchor watch");
        } catch (Exception e) {
            Log.e(TAG, "[PUSH] anchor_drag not handled: " + e.getMessage());
        }
    }

    /**
     * Notifies that a plan has been calculated or has failed. Tapping it opens
     * the app with the plan's details as extras.
     */
    private void showPassageNotification(String type, Map<String, String> data) {
        try {
            String name = data.get("name");
            // This fallback is only for display. passageName below is read again from the raw data
            // and can still be null or empty.
            if (name == null || name.isEmpty()) name = "your passage";

            String title;
            String text;
            if ("passage_ready".equals(type)) {
                title = "Passage ready";
                String bestUnix = data.get("bestUnix");
                // bestUnix is in seconds, hence the * 1000 for Date. For example, "1700000000"
                // becomes 1700000000000 ms, shown as a short weekday and 24-hour time in the
                // phone's locale and time zone.
                String best = bestUnix == null ? null
                    : new SimpleDateFormat("EEE HH:mm", Locale.getDefault())
                        .format(new Date(Long.parseLong(bestUnix) * 1000L));
                // The route name leads; the best departure time follows when known.
                text = best == null ? name : name + ". Best time to leave: " + best + ".";
            } else {
                title = "Couldn't plan " + name;
                text = "Open TorveLio to see why.";
            }

            NotificationManager nm =
                getSystemService(NotificationManager.class);
            if (nm == null) return;

            // Channels exist only from Android 8. Creating an existing channel again does not
            // reset settings the user changed, so doing it on every message is fine.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                    PASSAGE_CHANNEL_ID, "Passage plans",
                    NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Tells you when a passage plan is ready. Silent.");
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }

            String plan = data.get("plan");
            // The same plan always gets the same id, so a later message for that plan replaces its
            // notification. The id is also the PendingIntent request code, which keeps each plan's
            // extras separate. Every message without a plan shares id 0.
            int id = plan == null ? 0 : plan.hashCode();

            Intent open = new Intent(this, MainActivity.class);
            // NEW_TASK is required to start an activity from a service. SINGLE_TOP with
            // REORDER_TO_FRONT brings a running MainActivity forward through onNewIntent rather
            // than stacking a second one.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            open.putExtra("passageType", type);
            open.putExtra("passagePlan", plan);
            open.putExtra("passageName", data.get("name"));
            open.putExtra("passageDetail", data.get("detail"));
            // Origin and destination of the passage, when the message has them.
            for (String k : new String[] {"fromLat", "fromLng", "toLat", "toLng"}) {
                String v = data.get(k);
                // A coordinate that is present but not numeric throws here, and through the outer
                // catch no notification is shown at all.
                if (v != null) open.putExtra(k, Double.parseDouble(v));
            }
            // UPDATE_CURRENT swaps in the new extras when a PendingIntent with this request code
            // already exists. Android 12 and up require a mutability flag.
            PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);

            // Priority and silence repeat the channel's settings for Android 7 and below, which
            // have no channels.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, PASSAGE_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(pi);
            nm.notify(id, b.build());
            Log.d(TAG, "[PUSH] " + type + " for plan " + plan);
        } catch (Exception e) {
            // A notification that fails must never take the app down with it.
            Log.e(TAG, "[PUSH] " + type + " not shown: " + e.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "[PUSH] new token");
    }
}

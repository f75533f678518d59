/*
 * Plays a repeating alarm beep, posts an ongoing full-screen alarm notification and launches
 * MainActivity with the alarm type as the "alarmRoute" extra. fireAlarm does all three steps, and
 * a failure in one is logged without stopping the others. The tone generator, its handler and the
 * self-reposting runnable are set up and torn down on the main looper. stopAlarmTone and
 * dismissAlarmNotification undo the tone and the notification separately. release also sets a flag
 * so that a setup still queued afterwards does nothing.
 */
package com.torvelio.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages alarm tone generation, alarm notification display, and foreground
 * activity launching.
 */
class AlarmSoundManager {

    private static final String TAG = "AlarmSoundPlugin";

    private final Context context;

    // ─── Alarm notification constants ────────────────────────────────────
    static final int ALARM_NOTIF_ID = 29002;
    static final String ALARM_CHANNEL_ID = "urgent-alarms";

    // ─── Alarm tone ──────────────────────────────────────────────────────
    private ToneGenerator alarmTone;
    private Handler alarmToneHandler;
    /**
     * Kept so stopAlarmTone and release can remove its pending callback from alarmToneHandler.
     */
    private Runnable alarmToneRunnable;
    // Set by release(); a tone setup that fireAlarm queued before then does nothing.
    private boolean released = false;

    AlarmSoundManager(Context context) {
        this.context = context;
    }

    /**
     * Fire an alarm: start repeating beep tone, show full-screen alarm
     * notification at max priority, and bring the app to the foreground.
     */
    void fireAlarm(String message, String alarmType) {
        Log.w(TAG, "ALARM FIRED: " + message + " [" + alarmType + "]");

        // Start alarm tone on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // A second fireAlarm while a tone is already repeating keeps the existing loop
                // instead of stacking another generator and runnable; after release nothing
                // starts.
                if (alarmTone != null || released) return;
                AudioManager am = (AudioManager)
                        context.getSystemService(Context.AUDIO_SERVICE);
                int alarmMax = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // Raises the alarm stream to its maximum before creating the generator, so the
                // beep is loud whatever the user's alarm volume; flags 0 shows no volume UI.
                // Nothing here restores the previous volume.
                am.setStreamVolume(AudioManager.STREAM_ALARM, alarmMax, 0);

                alarmTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                alarmToneHandler = new Handler(Looper.getMainLooper());
                alarmToneRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checking alarmTone on each tick ends the loop once stopAlarmTone or
                        // release has nulled it, even if a run was already queued.
                        if (alarmTone != null) {
                            // startTone returns at once; the 500 ms beep plus the 1500 ms repost
                            // gives one beep every 1.5 s with 1 s of silence between beeps.
                            alarmTone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500);
                            alarmToneHandler.postDelayed(this, 1500);
                        }
                    }
                };
                alarmToneHandler.post(alarmToneRunnable);
            } catch (Exception e) {
                Log.e(TAG, "Alarm tone error: " + e.getMessage());
            }
        });

        // Show full-screen alarm notification
        Intent alarmIntent = new Intent(context, MainActivity.class);
        alarmIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        alarmIntent.putExtra("alarmRoute", alarmType);

        try {
            String timeStr = new SimpleDateFormat(
                    "HH:mm", Locale.getDefault()).format(new Date());
            // Request code ALARM_NOTIF_ID with FLAG_UPDATE_CURRENT makes repeated alarms reuse one
            // PendingIntent and replace its extras, so tapping opens the route of the latest
            // alarm.
            PendingIntent pi = PendingIntent.getActivity(context, ALARM_NOTIF_ID,
                    alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Ongoing and not auto-cancelled, so it stays until dismissAlarmNotification cancels
            // ALARM_NOTIF_ID; the fixed id makes a new alarm replace the previous notification
            // rather than add one.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                            .setContentTitle("TORVELIO ALARM")
                            .setContentText(message + " — " + timeStr)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setContentIntent(pi)
                            .setFullScreenIntent(pi, true);

            NotificationManager nm =
                    context.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(ALARM_NOTIF_ID, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Alarm notification error: " + e.getMessage());
        }

        // Try to bring the app to the foreground directly.
        try {
            // Unlike the notification intent, this one carries FLAG_ACTIVITY_NEW_TASK because it
            // is started directly from the given context. If the start throws, the failure is
            // logged and the notification's full-screen intent is still in place.
            Intent fgIntent = new Intent(context, MainActivity.class);
            fgIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            fgIntent.putExtra("alarmRoute", alarmType);
            context.startActivity(fgIntent);
        } catch (Exception e) {
            Log.e(TAG, "Bring to foreground failed: " + e.getMessage());
        }
    }

    /** Stop the repeating alarm tone and release the tone generator. */
    void stopAlarmTone() {
        Log.d(TAG, "Stopping alarm tone");
        // Posting to the main looper orders this after any setup task fireAlarm has already
        // queued, so a stop requested right after firing still tears that tone down.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (alarmToneHandler != null && alarmToneRunnable != null) {
                alarmToneHandler.removeCallbacks(alarmToneRunnable);
                // With alarmTone also nulled below, a later fireAlarm builds a fresh generator and
                // runnable, since setup checks only alarmTone and released.
                alarmToneRunnable = null;
            }
            if (alarmTone != null) {
                try { alarmTone.release(); } catch (Exception ignored) {}
                alarmTone = null;
            }
        });
    }

    /** Cancel the alarm notification from the notification shade. */
    void dismissAlarmNotification() {
        NotificationManager nm =
                context.getSystemService(NotificationManager.class);
        // Removes only the notification; the tone keeps repeating until stopAlarmTone is called.
        if (nm != null) nm.cancel(ALARM_NOTIF_ID);
    }

    /** Release all resources held by this manager. */
    void release() {
        // Unlike stopAlarmTone, this runs immediately on the calling thread (the main thread, as
        // the setup does).
        released = true;
        // Handler and runnable are not cleared here; because released stays true, fireAlarm never
        // sets up a tone on this instance again.
        if (alarmToneHandler != null && alarmToneRunnable != null) {
            alarmToneHandler.removeCallbacks(alarmToneRunnable);
        }
        if (alarmTone != null) {
            try { alarmTone.release(); } catch (Exception ignored) {}
            alarmTone = null;
        }
    }
}

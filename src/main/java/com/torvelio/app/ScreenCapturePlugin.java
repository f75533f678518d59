package com.torvelio.app;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grabs a picture of whatever is on the screen right now and keeps it as a
 * JPEG until it is taken or cleared.
 */
@CapacitorPlugin(name = "ScreenCapture")
public class ScreenCapturePlugin extends Plugin {

    // Captures are scaled down so they are never wider than this.
    private static final int MAX_WIDTH = 720;
    /**
     * Bitmap.compress takes 0–100.
     */
    private static final int JPEG_QUALITY = 60;

    // The most recent capture's JPEG bytes; only touched on the worker thread.
    private byte[] jpeg;

    /**
     * A single thread keeps every read and write of jpeg in order without locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Captures the current window into the stored picture. Only one picture
     * is kept, the newest. Resolves once the copy has succeeded; the JPEG
     * encoding then finishes on the worker thread. */
    @PluginMethod
    public void capture(PluginCall call) {
        // only the latest capture is kept, so drop the old one first
        worker.execute(() -> { jpeg = null; });

        // The window form of PixelCopy needs Android 8. The clear queued above still runs on this
        // reject.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Screen capture needs Android 8");
            return;
        }
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        // Before layout the size is 0, and createBitmap rejects a zero dimension.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            call.reject("Nothing on screen yet");
            return;
        }

        // PixelCopy grabs the composited window, including the WebView content.
        float scale = Math.min(1f, (float) MAX_WIDTH / decor.getWidth());
        // For a 1080x2400 screen, scale is 0.667, giving 720x1600. Narrower screens keep scale 1.
        int w = Math.round(decor.getWidth() * scale);
        int h = Math.round(decor.getHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        PixelCopy.request(window, bitmap, result -> {
            if (result != PixelCopy.SUCCESS) {
                bitmap.recycle();
                call.reject("Screen capture failed (" + result + ")");
                return;
            }
            // Encoding to JPEG is done off the main thread.
            worker.execute(() -> {
                jpeg = toJpeg(bitmap);
                // A failed copy recycles the bitmap in the branch above instead.
                bitmap.recycle();
            });
            // The picture is handed out later by take(), so just confirm here.
            call.resolve();
        }, new Handler(Looper.getMainLooper()));
    }

    /** Returns the stored picture, base64-encoded, and forgets it, or rejects
     * when nothing is stored. */
    @PluginMethod
    public void take(PluginCall call) {
        // The worker runs tasks one at a time in submission order, and capture() queues the encode
        // before it resolves, so a take() issued after that resolve sees the new picture.
        worker.execute(() -> {
            byte[] shot = jpeg;
            jpeg = null;
            if (shot == null) { call.reject("No picture"); return; }
            JSObject out = new JSObject();
            // NO_WRAP gives one line with no newlines.
            out.put("jpeg", Base64.encodeToString(shot, Base64.NO_WRAP));
            call.resolve(out);
        });
    }

    /** Drops any stored picture. */
    @PluginMethod
    public void clear(PluginCall call) {
        worker.execute(() -> {
            jpeg = null;
            call.resolve();
        });
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

}

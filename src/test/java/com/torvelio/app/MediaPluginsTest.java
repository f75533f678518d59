/*
 * Drives the SaveVideo and ScreenCapture plugins through AppHost.call and checks their answers.
 * Saving goes through MediaStoreProvider registered under the media store authority, so each row,
 * update and written byte can be inspected. Capture keeps a single downscaled JPEG that take hands
 * out once and clear discards.
 */
package com.torvelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginsTest {

    /**
     * Reads error.message from a rejected call's answer; on a successful answer with no error
     * object it throws JSONException.
     */
    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void saveCopiesTheVideoIntoTheMoviesFolderThroughTheMediaStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the fake under MediaStore.AUTHORITY routes the plugin's inserts, updates and
        // file opens to it; its ids start at 1, hence the uri ending in /1 and media.file(1).
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppHost host = new AppHost();
        File video = new File(app.getFilesDir(), "clip.mp4");
        byte[] bytes = "not really a film".getBytes(StandardCharsets.UTF_8);
        Files.write(video.toPath(), bytes);

        JSONObject saved = host.call("SaveVideo", "save", new JSONObject().put("path", "file://" + video.getAbsolutePath())
            .put("name", "Anchorage.mp4").put("mimeType", "video/mp4")).getJSONObject("data");
        assertEquals("content://media/external_primary/video/media/1", saved.getString("uri"));
        assertEquals("Movies/TorveLio", saved.getString("folder"));
        ContentValues row = media.rows.get(0);
        assertEquals("Anchorage.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/TorveLio", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The single update is merged into row 1 and leaves IS_PENDING at 0 there.
        assertEquals(1, media.updates.size());
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(bytes, Files.readAllBytes(media.file(1).toPath()));

        assertTrue(host.call("SaveVideo", "save", new JSONObject().put("path", video.getAbsolutePath())).getBoolean("success"));
        assertEquals("Video not found", error(host.call("SaveVideo", "save", new JSONObject().put("path", video + ".gone"))));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void captureKeepsOneJpegOfTheWindowNoWiderThan720UntilTakenOrCleared() throws Exception {
        AppHost host = new AppHost();
        assertTrue(host.call("ScreenCapture", "capture", new JSONObject()).getBoolean("success"));
        byte[] jpeg = Base64.decode(host.call("ScreenCapture", "take", new JSONObject()).getJSONObject("data").getString("jpeg"), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Worked example: a 1080 by 1920 window scaled to width 720 keeps its ratio, 1920 × 720 /
        // 1080 = 1280, with 2 pixels of slack for rounding.
        assertEquals(720, picture.getWidth());
        assertEquals(1280, picture.getHeight(), 2);
        // take hands the picture out once, so the second take finds none.
        assertEquals("No picture", error(host.call("ScreenCapture", "take", new JSONObject())));

        host.call("ScreenCapture", "capture", new JSONObject());
        host.call("ScreenCapture", "clear", new JSONObject());
        assertEquals("No picture", error(host.call("ScreenCapture", "take", new JSONObject())));

        // A call before the window is laid out; its answer reaches the page once it is shown.
        AppHost early = new AppHost(false);
        early.call("ScreenCapture", "capture", new JSONObject());
        early.activity.visible();
        // The deferred rejection arrives only after visible(), so it is read from unread() rather
        // than from the call's return value.
        assertEquals("Nothing on screen yet", error(early.unread().get(0)));
    }
}

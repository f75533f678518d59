package com.torvelio.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a finished recording out of the app into the public Movies
 * collection (a "TorveLio" folder), where it shows up in the phone's own
 * gallery and file picker.
 *
 * <p>Android 10 and up write through MediaStore and need no permission;
 * 9 and below need the storage write permission.
 */
@CapacitorPlugin(
    name = "SaveVideo",
    permissions = {
        @Permission(
            alias = "storage",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class SaveVideoPlugin extends Plugin {

    private static final String FOLDER = "TorveLio";

    @PluginMethod
    public void save(PluginCall call) {
        // Android 10 and up: the gallery is ours to write into directly.
        // Below that we need the WRITE permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState("storage") != PermissionState.GRANTED) {
            // The call is kept and resumed in storageGranted once the user answers.
            requestPermissionForAlias("storage", call, "storageGranted");
            return;
        }
        saveNow(call);
    }

    @PermissionCallback
    private void storageGranted(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            saveNow(call);
        } else {
            call.reject("Permission to save to the phone was not given");
        }
    }

    private void saveNow(PluginCall call) {
        // An empty path makes a File that does not exist, so it is rejected below as not found.
        String path = call.getString("path", "");
        String name = call.getString("name", "torvelio.mp4");
        String mime = call.getString("mimeType", "video/mp4");

        // Accept either a plain path or a file:// URI.
        File source = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        if (!source.exists()) {
            call.reject("Video not found");
            return;
        }

        try {
            String saved;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                // The file lands in Movies/TorveLio, the same folder as the older path below.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + FOLDER);
                // IS_PENDING keeps the entry hidden from other apps while its bytes are written.
                // It is set back to 0 only after the copy returns.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = cr.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) { call.reject("Could not add the video to the gallery"); return; }
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = cr.openOutputStream(uri)) {
                    copy(in, out);
                } catch (Exception e) {
                    // A failed copy leaves no hidden, half-written entry behind.
                    cr.delete(uri, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(uri, values, null, null);
                saved = uri.toString();
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER);
                if (!dir.exists() && !dir.mkdirs()) { call.reject("Could not make the " + FOLDER + " folder"); return; }
                // An existing file with the same name is overwritten.
                File dest = new File(dir, name);
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                // Tell the media store it exists, or it is invisible until
                // something forces a rescan.
                MediaScannerConnection.scanFile(getContext(), new String[]{ dest.getAbsolutePath() }, new String[]{ mime }, null);
                saved = dest.getAbsolutePath();
            }

            JSObject ret = new JSObject();
            ret.put("uri", saved);
            // This is the same relative label on both paths. It is not the absolute location.
            ret.put("folder", Environment.DIRECTORY_MOVIES + "/" + FOLDER);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Save failed: " + e.getMessage());
        }
    }

    // The callers' try-with-resources closes both streams. The copy reads 64 KiB at a time until
    // end of stream.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}

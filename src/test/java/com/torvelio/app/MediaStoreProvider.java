/*
 * Stands in for the media store content provider. insert records a copy of each row and numbers it
 * by position, openFile maps that number to a file in the cache directory, and update merges
 * values into the numbered row while logging them. Ids are 1-based and come from insert, so update
 * and openFile only work on ids insert has handed out.
 */
package com.torvelio.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The phone's media store, for the tests: keeps the rows inserted and the bytes written to them. */
public class MediaStoreProvider extends ContentProvider {

    /**
     * The row with id n sits at index n - 1; the stored copies keep later changes to the caller's
     * values out of the record.
     */
    final List<ContentValues> rows = new ArrayList<>();
    final List<ContentValues> updates = new ArrayList<>();

    File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The id is the new list size: the first insert gives 1, the second 2.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An id never inserted throws IndexOutOfBoundsException; otherwise the row is changed in
        // place and the update is also logged.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        updates.add(new ContentValues(values));
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * A content provider that backs the device's media store with one in-memory SQLite table named
 * images, so tests can insert photos and the app can read them back. If the last path segment of
 * an images URI is all digits, the query is narrowed to that _id and the caller's selection is
 * ignored. Any other URI gets an empty cursor. Delete and update change the table only for images
 * URIs, while insert writes the values of any URI into images.
 */
package com.galdador.c5photo.testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's media store: the images table of the "media" provider, in memory. */
public class MemoryMediaStore extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // A null path gives a database with no file, so each provider instance starts with an
        // empty table.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
                + " bucket_id TEXT, bucket_display_name TEXT, _size INTEGER, datetaken INTEGER,"
                + " orientation INTEGER DEFAULT 0, mime_type TEXT, width INTEGER, height INTEGER,"
                + " date_modified INTEGER, date_added INTEGER)");
        return true;
    }

    private static boolean isImages(Uri uri) {
        return uri.getPath() != null && uri.getPath().contains("/images/media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!isImages(uri)) {
            // Non-image URIs get no rows; with no projection the cursor still has one _id column.
            return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
        }
        String idSelection = uri.getLastPathSegment().matches("\\d+") ? "_id=" + uri.getLastPathSegment() : null;
        return mDb.query("images", projection, idSelection != null ? idSelection : selection, args, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the given URI; if the insert fails, SQLiteDatabase.insert
        // returns -1 and that becomes the last segment.
        return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("images", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return isImages(uri) ? mDb.delete("images", selection, args) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return isImages(uri) ? mDb.update("images", values, selection, args) : 0;
    }
}

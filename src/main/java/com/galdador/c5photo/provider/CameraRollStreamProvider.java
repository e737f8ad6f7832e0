package com.galdador.c5photo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provider of the camera-roll stream authority "com.galdador.android.camerarollstream". The
 * authority carries the account's auto-sync setting and the sync adapter
 * (CameraRollStreamSyncAdapterService), which only runs when its authority has a provider; the
 * photos themselves go to the cloud through the SDK, so the provider holds no rows.
 */
public class CameraRollStreamProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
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
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

package com.galdador.cloudbaselib.component.database;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.c5photo.provider.CloudMediaManager;

import java.util.ArrayList;

/**
 * The PicStream (camera-roll stream) content table: the PicStream table of the cloud media
 * database, kept in step with the cloud by the app's sync service.
 */
public final class PicStreamDBManager {
    private static final String TAG = "PicStreamDBManager";

    private static final String SYNC_SERVICE_CLASS = "com.galdador.c5photo.service.PhotoSyncService";
    private static final String EXTRA_SYNC_ACTION = "com.galdador.ccd.extra.EXTRA_SYNC_ACTION";
    private static final String EXTRA_SYNC_TYPE = "com.galdador.c5photo.extra.EXTRA_SYNC_TYPE";
    /** sync action "sync cloud media" with sync type "PicStream" */
    private static final int SYNC_ACTION_CLOUD_MEDIA = 0;
    private static final int SYNC_TYPE_PICSTREAM = 3;
    /** rows deleted per statement */
    private static final int DELETE_BATCH = 100;

    private PicStreamDBManager() {
    }

    public static Uri getContentTableUri(Context context) {
        return CloudMediaManager.getPicStreamIndexUri(context);
    }

    /**
     * Deletes the rows with the given ids from the table at uri.
     */
    public static void removeDBItem(FragmentActivity activity, Uri uri, ArrayList<Long> ids) {
        if (activity == null || uri == null || ids == null || ids.isEmpty()) {
            return;
        }
        for (int start = 0; start < ids.size(); start += DELETE_BATCH) {
            int end = Math.min(ids.size(), start + DELETE_BATCH);
            StringBuilder selection = new StringBuilder("_id IN (");
            String[] args = new String[end - start];
            for (int i = start; i < end; i++) {
                selection.append(i == start ? "?" : ",?");
                args[i - start] = String.valueOf(ids.get(i));
            }
            selection.append(')');
            try {
                activity.getContentResolver().delete(uri, selection.toString(), args);
            } catch (RuntimeException e) {
                Log.e(TAG, "removeDBItem failed: " + e.getMessage());
            }
        }
    }

    /**
     * Asks the app's sync service to bring the PicStream table up to date.
     */
    public static void startSyncPicStreamDB(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), SYNC_SERVICE_CLASS);
        intent.putExtra(EXTRA_SYNC_ACTION, SYNC_ACTION_CLOUD_MEDIA);
        intent.putExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_PICSTREAM);
        activity.startService(intent);
    }
}

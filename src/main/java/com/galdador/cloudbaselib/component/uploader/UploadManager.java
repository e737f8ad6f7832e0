package com.galdador.cloudbaselib.component.uploader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

/**
 * Client of the app's upload service (UploadLocalPhotoService: extra "action" 1 uploads the files
 * in "local_photo_paths", 2 every local photo). The upload queue is the set of rows of the cloud
 * media table with direction 2 (upload) that are waiting, running or failed (status 4, 2, 16):
 * pausing stops the service, resuming hands the queued files to it again, and cancelling takes rows
 * out of the queue (direction 0, status 0).
 */
public class UploadManager {
    private static final String TAG = "UploadManager";

    private static final String UPLOAD_SERVICE_CLASS = "com.galdador.c5photo.service.UploadLocalPhotoService";
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_PATHS = "local_photo_paths";
    private static final String EXTRA_CLOUD_PC_ID = "com.galdador.cloudbaselib.extra.UPLOAD_CLOUD_PC_ID";
    private static final String EXTRA_OVERWRITE = "com.galdador.cloudbaselib.extra.UPLOAD_OVERWRITE";
    private static final String EXTRA_SILENT = "com.galdador.cloudbaselib.extra.UPLOAD_SILENT";

    private static final int ACTION_UPLOAD_FILES = 1;
    private static final int DIRECTION_UPLOAD = 2;

    private final Context mContext;
    private final ContentResolver mResolver;

    public UploadManager(FragmentActivity activity) {
        mContext = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        mResolver = mContext.getContentResolver();
    }

    /**
     * Starts the upload service with the given action (1: the files in paths, 2: every local
     * photo) for the cloud PC; overwrite and silent are passed on to the service as they are.
     */
    public void startUploadService(int action, long cloudPcId, String[] paths, boolean overwrite, boolean silent) {
        Intent intent = createServiceIntent();
        intent.putExtra(EXTRA_ACTION, action);
        if (paths != null) {
            intent.putExtra(EXTRA_PATHS, paths);
        }
        intent.putExtra(EXTRA_CLOUD_PC_ID, cloudPcId);
        intent.putExtra(EXTRA_OVERWRITE, overwrite);
        intent.putExtra(EXTRA_SILENT, silent);
        mContext.startService(intent);
    }

    /**
     * Stops the upload service; the file being sent is finished, the rest stay queued.
     */
    public void pauseAllUpload() {
        mContext.stopService(createServiceIntent());
    }

    /**
     * Hands every queued upload to the service again.
     */
    public void resumeAllUpload() {
        ArrayList<String> paths = queryQueuedPaths();
        if (!paths.isEmpty()) {
            long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
            startUploadService(ACTION_UPLOAD_FILES, cloudPcId, paths.toArray(new String[paths.size()]), false, false);
        }
    }

    public void cancelAllUpload() {
        mContext.stopService(createServiceIntent());
        Uri uri = getMediaTableUri();
        if (uri != null) {
            update(uri, queueSelection(), queueArgs());
        }
    }

    /**
     * Takes one item out of the queue; the service goes on with the others.
     */
    public void cancelUploadItem(QueueItem item) {
        Uri uri = getMediaTableUri();
        if (item == null || uri == null) {
            return;
        }
        mContext.stopService(createServiceIntent());
        update(uri, "_id=?", new String[] { String.valueOf(item.id) });
        resumeAllUpload();
    }

    private void update(Uri uri, String selection, String[] args) {
        ContentValues values = new ContentValues();
        values.put("direction", 0);
        values.put("status", 0);
        try {
            mResolver.update(uri, values, selection, args);
        } catch (RuntimeException e) {
            Log.e(TAG, "cancelling uploads failed: " + e.getMessage());
        }
    }

    private ArrayList<String> queryQueuedPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        Uri uri = getMediaTableUri();
        if (uri == null) {
            return paths;
        }
        Cursor c = null;
        try {
            c = mResolver.query(uri, new String[] { "local_original_path", "absolute_path" }, queueSelection(),
                    queueArgs(), "download_order");
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path == null || path.length() == 0) {
                    path = c.getString(1);
                }
                if (path != null && path.length() > 0 && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the upload queue failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return paths;
    }

    private static String queueSelection() {
        return "direction=? AND (status=? OR status=? OR status=?)";
    }

    private static String[] queueArgs() {
        return new String[] { String.valueOf(DIRECTION_UPLOAD), "4", "2", "16" };
    }

    private Uri getMediaTableUri() {
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", 999999L);
        int appType = Sys.getAppType(mContext.getPackageName());
        return CloudMediaManager.getMediaTableUri(mContext, 0, cloudPcId, appType >= 0 ? appType : 2);
    }

    private Intent createServiceIntent() {
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), UPLOAD_SERVICE_CLASS);
        return intent;
    }
}

package com.galdador.c5photo.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.PhotoDownloader;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The app's download service: fetches the local copy of cloud items, the rows of the cloud media
 * table. PinManager queues its pins here, and the player asks for a cloud video before playing it
 * (SinglePhotoLayout, cancelled from VideoPinStatus).
 * <p>
 * Started with extra DOWNLOAD_ACTION and, for 1 and 2, the row ids in DOWNLOAD_IDS:
 * <ul>
 * <li>1 download: the rows become waiting (4); rows not yet queued go to the front.</li>
 * <li>2 cancel: a waiting, running or failed row goes back to cloud only (33) and a partial copy
 * is removed.</li>
 * <li>3 resume all: the waiting rows are fetched again (also those left running when the app was
 * stopped).</li>
 * <li>4 pause: no further row is started; the one in progress is finished. Rows asked for by id
 * after the pause are still fetched.</li>
 * </ul>
 * The queue is the table itself: the waiting rows in download_order. One row is fetched at a time
 * through PhotoDownloader: the row becomes downloading (2), then 8 with local_copy_path, or 16 when
 * it fails. Progress goes out as the download broadcasts, each with the row id in
 * CLOUD_TRANS_ITEM_ID: DOWNLOAD_PHOTO_START; DOWNLOAD_PHOTO_PROGRESS with the bytes so far
 * (CLOUD_TRANS_TRANSFERRED_SIZE) and 0 to 10 (CLOUD_TRANS_TRANSFERRED_PERCENT); and
 * DOWNLOAD_PHOTO_COMPLETE with the row's new status in DOWNLOAD_STATUS (8 or 16). The service
 * stops when nothing is left to fetch.
 */
public class PhotoDownloadService extends Service {

    private static final String TAG = "PhotoDownloadService";

    private static final String EXTRA_DOWNLOAD_ACTION = "com.galdador.mvp.extra.DOWNLOAD_ACTION";
    private static final String EXTRA_DOWNLOAD_IDS = "com.galdador.mvp.extra.DOWNLOAD_IDS";
    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_CANCEL = 2;
    private static final int ACTION_RESUME_ALL = 3;
    private static final int ACTION_PAUSE = 4;

    private static final String ACTION_DOWNLOAD_START = "com.galdador.mvp.action.DOWNLOAD_PHOTO_START";
    private static final String ACTION_DOWNLOAD_PROGRESS = "com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS";
    private static final String ACTION_DOWNLOAD_COMPLETE = "com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE";
    private static final String EXTRA_ITEM_ID = "com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID";
    private static final String EXTRA_TRANSFERRED_SIZE = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE";
    private static final String EXTRA_TRANSFERRED_PERCENT = "com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT";
    private static final String EXTRA_DOWNLOAD_STATUS = "com.galdador.mvp.extra.DOWNLOAD_STATUS";

    /** Kept by PinManager while the user has paused the downloads. */
    private static final String PREFERENCE_DOWNLOAD_PAUSED_BY_USER = "com.galdador.acermvplib.PREFERENCE_DOWNLOAD_PAUSED_BY_USER";

    private static final int STATUS_DOWNLOADING = 2;
    private static final int STATUS_WAITING = 4;
    private static final int STATUS_PINNED = 8;
    private static final int STATUS_ERROR = 16;
    private static final int STATUS_CLOUD_ONLY = 33;

    private boolean mPaused;
    /** Rows asked for by id; fetched even while paused. */
    private final HashSet<Long> mRequestedIds = new HashSet<Long>();
    private ItemHandler mCurrentHandler;
    private PhotoDownloader mCurrentDownloader;
    private Uri mMediaUri;
    private String mCloudPCIdHex;
    private int mLastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPaused = PreferencesManager.getBoolean(this, PREFERENCE_DOWNLOAD_PAUSED_BY_USER, false);
        mMediaUri = getMediaUri();
        // Nothing runs yet, so a row still marked running was cut off: it waits again.
        ContentValues cv = new ContentValues();
        cv.put("status", STATUS_WAITING);
        updateRows(cv, "status=?", new String[] { String.valueOf(STATUS_DOWNLOADING) });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        int action = intent == null ? ACTION_RESUME_ALL : intent.getIntExtra(EXTRA_DOWNLOAD_ACTION, -1);
        long[] ids = intent == null ? null : intent.getLongArrayExtra(EXTRA_DOWNLOAD_IDS);
        Log.i(TAG, "onStartCommand action = " + action + ", ids = " + (ids == null ? 0 : ids.length));
        // The table is looked up again for each request, so a new cloud PC is followed.
        mMediaUri = getMediaUri();

        switch (action) {
            case ACTION_DOWNLOAD:
                if (ids != null) {
                    queue(ids);
                }
                break;
            case ACTION_CANCEL:
                if (ids != null) {
                    cancel(ids);
                }
                break;
            case ACTION_RESUME_ALL:
                mPaused = false;
                break;
            case ACTION_PAUSE:
                mPaused = true;
                // Rows asked for before the pause wait with the rest of the queue.
                mRequestedIds.clear();
                break;
            default:
                Log.e(TAG, "no action to do any thing.");
                break;
        }
        startNext();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mCurrentHandler != null) {
            // The row waits again and is fetched on the next start.
            AdapterPhotoItem item = mCurrentHandler.mItem;
            abortCurrent();
            setRowStatus(item.id, STATUS_WAITING, null);
        }
        super.onDestroy();
    }

    private Uri getMediaUri() {
        long cloudPCId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L);
        // No stored cloud PC: the table of the 999999 id, as the rest of the app uses.
        if (cloudPCId == -1) {
            cloudPCId = 999999L;
        }
        mCloudPCIdHex = String.format("%016x", cloudPCId);
        return CloudMediaManager.getMediaTableUri(this, 0, cloudPCId, 2);
    }

    private void queue(long[] ids) {
        // Rows not queued yet (the player asking for a video) go before the rows queued earlier.
        long order = -System.currentTimeMillis();
        for (int i = 0; i < ids.length; i++) {
            long id = ids[i];
            mRequestedIds.add(id);
            if (mCurrentHandler != null && mCurrentHandler.mItem.id == id) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("status", STATUS_WAITING);
            cv.put("direction", 1);
            cv.put("download_order", order + i);
            updateRows(cv, "_id=? AND status<>? AND status<>?", new String[] { String.valueOf(id),
                    String.valueOf(STATUS_WAITING), String.valueOf(STATUS_PINNED) });
        }
    }

    private void cancel(long[] ids) {
        for (long id : ids) {
            mRequestedIds.remove(id);
            if (mCurrentHandler != null && mCurrentHandler.mItem.id == id) {
                AdapterPhotoItem item = mCurrentHandler.mItem;
                abortCurrent();
                removePartialCopy(item);
            }
            ContentValues cv = new ContentValues();
            cv.put("status", STATUS_CLOUD_ONLY);
            cv.put("local_copy_path", "");
            updateRows(cv, "_id=? AND status IN (?,?,?)", new String[] { String.valueOf(id),
                    String.valueOf(STATUS_DOWNLOADING), String.valueOf(STATUS_WAITING), String.valueOf(STATUS_ERROR) });
        }
    }

    /**
     * Starts the next waiting row unless one is running; with nothing left the service stops.
     */
    private void startNext() {
        while (mCurrentHandler == null) {
            long id = nextWaitingId();
            if (id == -1) {
                mRequestedIds.clear();
                stopSelf(mLastStartId);
                return;
            }
            mRequestedIds.remove(id);
            AdapterPhotoItem item = loadItem(id);
            if (item == null) {
                setRowStatus(id, STATUS_ERROR, null);
                continue;
            }
            setRowStatus(id, STATUS_DOWNLOADING, null);
            mCurrentHandler = new ItemHandler(item);
            mCurrentDownloader = new PhotoDownloader(this, mCurrentHandler);
            ArrayList<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();
            list.add(item);
            mCurrentDownloader.start(list);
        }
    }

    /**
     * The first waiting row in download_order; while paused only among the rows asked for by id.
     * -1 when there is none.
     */
    private long nextWaitingId() {
        if (mMediaUri == null || (mPaused && mRequestedIds.isEmpty())) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(mMediaUri, new String[] { "_id" }, "status=?",
                    new String[] { String.valueOf(STATUS_WAITING) }, "download_order");
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (!mPaused || mRequestedIds.contains(id)) {
                    return id;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the download queue failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    private AdapterPhotoItem loadItem(long id) {
        AdapterPhotoItem item = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(mMediaUri, DataManager.PROJECTION_ALL_PHOTOS,
                    "_id=?", new String[] { String.valueOf(id) }, null);
            if (cursor != null && cursor.moveToFirst()) {
                item = DataManager.parsePhoto(cursor, mCloudPCIdHex, 0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading item " + id + " failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    private void setRowStatus(long id, int status, String localCopyPath) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        if (localCopyPath != null) {
            cv.put("local_copy_path", localCopyPath);
        }
        updateRows(cv, "_id=?", new String[] { String.valueOf(id) });
    }

    private void updateRows(ContentValues cv, String selection, String[] selectionArgs) {
        if (mMediaUri == null) {
            return;
        }
        try {
            getContentResolver().update(mMediaUri, cv, selection, selectionArgs);
        } catch (RuntimeException e) {
            Log.e(TAG, "updating the cloud media table failed: " + e.getMessage());
        }
    }

    /**
     * Stops the running download; the late messages of its downloader are dropped.
     */
    private void abortCurrent() {
        mCurrentHandler.mDone = true;
        mCurrentDownloader.cancel();
        mCurrentHandler = null;
        mCurrentDownloader = null;
    }

    private void removePartialCopy(AdapterPhotoItem item) {
        if (!TextUtils.isEmpty(item.localCopyPath)) {
            File file = new File(item.localCopyPath);
            if (file.isFile() && file.length() != item.size) {
                file.delete();
            }
        }
    }

    private void sendDownloadBroadcast(Intent intent, long id) {
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ITEM_ID, id);
        sendBroadcast(intent);
    }

    /**
     * Receives one row's PhotoDownloader messages.
     */
    private class ItemHandler extends Handler {
        final AdapterPhotoItem mItem;
        boolean mDone;

        ItemHandler(AdapterPhotoItem item) {
            mItem = item;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mDone) {
                return;
            }
            switch (msg.what) {
                case PhotoDownloader.MESSAGE_DOWNLOAD_START:
                    sendDownloadBroadcast(new Intent(ACTION_DOWNLOAD_START), mItem.id);
                    break;
                case PhotoDownloader.MESSAGE_DOWNLOAD_PROGRESS: {
                    PhotoDownloader.DownloadStatus status = (PhotoDownloader.DownloadStatus) msg.obj;
                    long done = status.currentDownloadSize;
                    long total = status.totalDownloadSize > 0 ? status.totalDownloadSize : mItem.size;
                    Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
                    intent.putExtra(EXTRA_TRANSFERRED_SIZE, done);
                    intent.putExtra(EXTRA_TRANSFERRED_PERCENT,
                            total > 0 ? (int) (Math.min(done, total) * 10 / total) : 0);
                    sendDownloadBroadcast(intent, mItem.id);
                    break;
                }
                case PhotoDownloader.MESSAGE_DOWNLOAD_FINISH:
                    // PhotoDownloader has written local_copy_path and status 8 to the row.
                    Log.i(TAG, "item " + mItem.id + " downloaded to " + mItem.localCopyPath);
                    finishItem(STATUS_PINNED);
                    break;
                case PhotoDownloader.MESSAGE_DOWNLOAD_ERROR:
                    Log.w(TAG, "item " + mItem.id + " download failed");
                    removePartialCopy(mItem);
                    setRowStatus(mItem.id, STATUS_ERROR, "");
                    finishItem(STATUS_ERROR);
                    break;
                default:
                    break;
            }
        }

        private void finishItem(int status) {
            mDone = true;
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
            intent.putExtra(EXTRA_DOWNLOAD_STATUS, status);
            sendDownloadBroadcast(intent, mItem.id);
            if (mCurrentHandler == this) {
                mCurrentHandler = null;
                mCurrentDownloader = null;
            }
            startNext();
        }
    }
}

package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.provider.PinDbProvider;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Pin (keep an offline copy) queue of cloud items.
 * <p>
 * A pin request marks the item's row of the cloud media table as waiting (status 4) with its place
 * in the queue (download_order; priority requests go before all others), records it in the pin
 * database (PinDbProvider) and asks the app's download service to fetch it (extra DOWNLOAD_ACTION
 * 1 with the row ids in DOWNLOAD_IDS); the service sets the row to downloading (2), then to 8 with
 * local_copy_path, or 16 on error, and broadcasts its progress. An unpin request sets the row back
 * to cloud only (33), deletes the local copy and cancels the download (action 2). A pinned album is
 * kept in the pin database so that its new photos are pinned too. Pausing (action 4), resuming
 * (action 3) and the user's pause flag (kept in the app preferences) apply to the whole queue.
 */
public class PinManager {
    private static final String TAG = "PinManager";

    private static final int STATUS_DOWNLOADING = 2;
    private static final int STATUS_WAITING = 4;
    private static final int STATUS_PINNED = 8;
    private static final int STATUS_ERROR = 16;
    private static final int STATUS_CLOUD_ONLY = 33;

    private static final String PREFERENCE_DOWNLOAD_PAUSED_BY_USER = "com.galdador.acermvplib.PREFERENCE_DOWNLOAD_PAUSED_BY_USER";
    private static final String PIN_DOWNLOAD_SERVICE_CLASS = "com.galdador.c5photo.service.PhotoDownloadService";
    private static final String EXTRA_DOWNLOAD_ACTION = "com.galdador.mvp.extra.DOWNLOAD_ACTION";
    private static final String EXTRA_DOWNLOAD_IDS = "com.galdador.mvp.extra.DOWNLOAD_IDS";
    private static final String EXTRA_CLOUD_TRANS_RESULT = "com.galdador.mvp.extra.CLOUD_TRANS_RESULT";

    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_CANCEL = 2;
    private static final int ACTION_RESUME_ALL = 3;
    private static final int ACTION_PAUSE = 4;

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_OBJECT_ID = "object_id";
    private static final String COLUMN_COLLECTION_ID = "collection_id_ref";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_LOCAL_COPY_PATH = "local_copy_path";
    private static final String COLUMN_DOWNLOAD_ORDER = "download_order";
    private static final String COLUMN_DIRECTION = "direction";
    private static final String COLUMN_TITLE = "title";

    /** rows per "IN (...)" statement */
    private static final int BATCH = 100;

    /** Items handed to the queue from this process, so every copy of a row can be updated. */
    private static final ArrayList<ImageDLItem> sDownloadingItems = new ArrayList<ImageDLItem>();
    private static boolean sQueueResumed = false;

    private final Context mContext;
    private final ContentResolver mResolver;
    private final int mAppType;

    /**
     * The first manager made in the process starts the downloads left in the queue, unless the
     * user paused them.
     */
    public PinManager(FragmentActivity activity) {
        mContext = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        mResolver = mContext.getContentResolver();
        int appType = Sys.getAppType(mContext.getPackageName());
        mAppType = appType >= 0 ? appType : 2;
        synchronized (PinManager.class) {
            if (!sQueueResumed) {
                sQueueResumed = true;
                if (!isPausedByUser()) {
                    startService(ACTION_RESUME_ALL, null);
                }
            }
        }
    }

    /**
     * Root of the app's own folder on the external storage (Android 4.4 app-specific directory),
     * ending with "/"; the internal files folder when there is no external storage.
     */
    public static String getExternalRootPath44(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // Sign-out deletes this folder whole, so the fallback is a folder of its own.
            dir = new java.io.File(context.getFilesDir(), "pinned");
        }
        return Sys.includeTrailingPathDelimitor(dir.getAbsolutePath());
    }

    // ---- pin / unpin items ----

    public void addItemPinRequest(ImageDLItem item) {
        ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
        list.add(item);
        pinItems(list, false);
    }

    public void addItemPinRequest(ArrayList<? extends ImageDLItem> items) {
        pinItems(items, false);
    }

    /**
     * Pins the items ahead of everything already waiting.
     */
    public void addPriorityItemPinRequest(ArrayList<? extends ImageDLItem> items) {
        pinItems(items, true);
    }

    public void addItemUnpinRequest(ImageDLItem item) {
        ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
        list.add(item);
        unpinItems(list);
    }

    public void addItemUnpinRequest(ArrayList<? extends ImageDLItem> items) {
        unpinItems(items);
    }

    /**
     * Refreshes status and local copy path of the item from the cloud media table.
     */
    public void checkItemPinStatus(ImageDLItem item) {
        ArrayList<ImageDLItem> list = new ArrayList<ImageDLItem>();
        list.add(item);
        checkItemPinStatus(list);
    }

    public void checkItemPinStatus(ArrayList<? extends ImageDLItem> items) {
        Uri uri = getMediaTableUri();
        if (uri == null || items == null) {
            return;
        }
        ArrayList<ImageDLItem> cloudItems = new ArrayList<ImageDLItem>();
        for (ImageDLItem item : items) {
            if (item != null && item.source == 2 && item.id > 0) {
                cloudItems.add(item);
            }
        }
        for (int start = 0; start < cloudItems.size(); start += BATCH) {
            List<ImageDLItem> batch = cloudItems.subList(start, Math.min(cloudItems.size(), start + BATCH));
            Cursor c = null;
            try {
                c = mResolver.query(uri, new String[] { COLUMN_ID, COLUMN_STATUS, COLUMN_LOCAL_COPY_PATH },
                        inSelection(COLUMN_ID, batch.size()), idArgs(batch), null);
                while (c != null && c.moveToNext()) {
                    long id = c.getLong(0);
                    for (ImageDLItem item : batch) {
                        if (item.id == id) {
                            item.status = c.getInt(1);
                            item.localCopyPath = c.getString(2);
                        }
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "checkItemPinStatus failed: " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    // ---- albums ----

    /**
     * Records the album as pinned, so that its photos added later are pinned too.
     */
    public void addAlbumPinRequest(ImageDLItem album) {
        if (album == null || album.collectionId == null) {
            return;
        }
        insertPinnedAlbum(album.collectionId);
        album.status = STATUS_PINNED;
    }

    /**
     * Sets the album's status to 8 when it is pinned, else 33.
     */
    public void getAlbumPinStatus(ImageDLItem album) {
        if (album != null) {
            album.status = getAlbumPinStatusById(album.collectionId) ? STATUS_PINNED : STATUS_CLOUD_ONLY;
        }
    }

    public void getAlbumPinStatus(ArrayList<? extends ImageDLItem> albums) {
        if (albums == null) {
            return;
        }
        ArrayList<String> pinned = queryPinnedAlbums();
        for (ImageDLItem album : albums) {
            if (album != null) {
                album.status = album.collectionId != null && pinned.contains(album.collectionId)
                        ? STATUS_PINNED : STATUS_CLOUD_ONLY;
            }
        }
    }

    public boolean getAlbumPinStatusById(String collectionId) {
        return collectionId != null && queryPinnedAlbums().contains(collectionId);
    }

    /**
     * Pins whole albums: each is recorded as pinned and its photos not on the device are queued.
     * flags is reserved (0).
     */
    public void pinCollection(ArrayList<String> collectionIds, int flags) {
        if (collectionIds == null) {
            return;
        }
        ArrayList<ImageDLItem> toPin = new ArrayList<ImageDLItem>();
        for (String collectionId : collectionIds) {
            if (collectionId == null) {
                continue;
            }
            insertPinnedAlbum(collectionId);
            toPin.addAll(queryCollectionRows(collectionId, false));
        }
        pinItems(toPin, false);
    }

    /**
     * Unpins whole albums: they are no longer recorded as pinned and their photos' local copies are
     * removed. flags is reserved (0).
     */
    public void unpinCollection(ArrayList<String> collectionIds, int flags) {
        if (collectionIds == null) {
            return;
        }
        ArrayList<ImageDLItem> toUnpin = new ArrayList<ImageDLItem>();
        for (String collectionId : collectionIds) {
            if (collectionId == null) {
                continue;
            }
            deletePinnedAlbum(collectionId);
            toUnpin.addAll(queryCollectionRows(collectionId, true));
        }
        unpinItems(toUnpin);
    }

    // ---- queue control ----

    /**
     * Stops the downloads; byUser also keeps them stopped until the user resumes them.
     */
    public void pauseAllDownload(boolean byUser) {
        if (byUser) {
            PreferencesManager.putBoolean(mContext, PREFERENCE_DOWNLOAD_PAUSED_BY_USER, true);
        }
        startService(ACTION_PAUSE, null);
    }

    public void resumeAllDownload() {
        PreferencesManager.putBoolean(mContext, PREFERENCE_DOWNLOAD_PAUSED_BY_USER, false);
        startService(ACTION_RESUME_ALL, null);
    }

    /**
     * Empties the queue: every waiting, running or failed item goes back to cloud only, and the
     * albums they belong to are no longer pinned (so they are not queued again).
     */
    public void cancelAllDownload() {
        ArrayList<ImageDLItem> queued = queryQueue(true);
        ArrayList<String> collections = new ArrayList<String>();
        for (ImageDLItem item : queued) {
            if (item.collectionId != null && !collections.contains(item.collectionId)) {
                collections.add(item.collectionId);
            }
        }
        for (String collectionId : collections) {
            deletePinnedAlbum(collectionId);
        }
        unpinItems(queued);
    }

    /**
     * Returns whether the user paused the downloads, and also broadcasts it (action
     * com.galdador.mvp.action.DOWNLOAD_&lt;TYPE&gt;_GET_PAUSED_BY_USER, extra CLOUD_TRANS_RESULT).
     */
    public boolean getIsPausedByUser() {
        boolean paused = isPausedByUser();
        Intent intent = new Intent("com.galdador.mvp.action.DOWNLOAD_" + getTypeName() + "_GET_PAUSED_BY_USER");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_CLOUD_TRANS_RESULT, paused);
        mContext.sendBroadcast(intent);
        return paused;
    }

    /**
     * Number of items waiting or being downloaded; also broadcasts it (action
     * com.galdador.mvp.action.ACTION_DOWNLOAD_&lt;TYPE&gt;_GET_QUEUE_SIZE, extra CLOUD_TRANS_RESULT).
     */
    public int getQueueSize() {
        int size = queryQueue(false).size();
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_DOWNLOAD_" + getTypeName() + "_GET_QUEUE_SIZE");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_CLOUD_TRANS_RESULT, size);
        mContext.sendBroadcast(intent);
        return size;
    }

    /**
     * Forgets the items handed to the queue from this process.
     */
    public void clearDownloadingItem() {
        synchronized (sDownloadingItems) {
            sDownloadingItems.clear();
        }
    }

    // ---- internals ----

    private void pinItems(Collection<? extends ImageDLItem> items, boolean priority) {
        Uri uri = getMediaTableUri();
        if (uri == null || items == null) {
            return;
        }
        ArrayList<ImageDLItem> toPin = new ArrayList<ImageDLItem>();
        for (ImageDLItem item : items) {
            if (item == null || item.source != 2 || item.id <= 0) {
                continue;
            }
            if (item.status == STATUS_PINNED && item.localCopyPath != null && new File(item.localCopyPath).exists()) {
                continue;
            }
            toPin.add(item);
        }
        if (toPin.isEmpty()) {
            return;
        }
        long order = System.currentTimeMillis();
        long[] ids = new long[toPin.size()];
        for (int i = 0; i < toPin.size(); i++) {
            ImageDLItem item = toPin.get(i);
            ids[i] = item.id;
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS, STATUS_WAITING);
            values.put(COLUMN_DIRECTION, 1);
            values.put(COLUMN_DOWNLOAD_ORDER, priority ? -order + i : order + i);
            // The item being downloaded stays so; a waiting one keeps its place unless it goes first.
            try {
                mResolver.update(uri, values, COLUMN_ID + "=? AND " + COLUMN_STATUS + "<>? AND "
                        + COLUMN_STATUS + "<>?", new String[] { String.valueOf(item.id),
                        String.valueOf(STATUS_DOWNLOADING), String.valueOf(priority ? STATUS_DOWNLOADING : STATUS_WAITING) });
            } catch (RuntimeException e) {
                Log.e(TAG, "pin " + item.id + " failed: " + e.getMessage());
            }
            if (item.status != STATUS_DOWNLOADING) {
                item.status = STATUS_WAITING;
                updateCopies(item);
            }
        }
        recordPinnedItems(uri, toPin);
        synchronized (sDownloadingItems) {
            sDownloadingItems.addAll(toPin);
        }
        if (!isPausedByUser()) {
            startService(ACTION_DOWNLOAD, ids);
        }
    }

    private void unpinItems(Collection<? extends ImageDLItem> items) {
        Uri uri = getMediaTableUri();
        if (items == null) {
            return;
        }
        ArrayList<ImageDLItem> toUnpin = new ArrayList<ImageDLItem>();
        for (ImageDLItem item : items) {
            if (item != null && item.source == 2 && item.id > 0) {
                toUnpin.add(item);
            }
        }
        if (toUnpin.isEmpty()) {
            return;
        }
        long[] ids = new long[toUnpin.size()];
        ArrayList<String> objectIds = new ArrayList<String>();
        for (int i = 0; i < toUnpin.size(); i++) {
            ImageDLItem item = toUnpin.get(i);
            ids[i] = item.id;
            if (item.objectId != null) {
                objectIds.add(item.objectId);
            }
            deleteLocalCopy(item);
            item.status = STATUS_CLOUD_ONLY;
            item.localCopyPath = null;
            updateCopies(item);
        }
        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS, STATUS_CLOUD_ONLY);
            values.put(COLUMN_LOCAL_COPY_PATH, "");
            for (int start = 0; start < toUnpin.size(); start += BATCH) {
                List<ImageDLItem> batch = toUnpin.subList(start, Math.min(toUnpin.size(), start + BATCH));
                try {
                    mResolver.update(uri, values, inSelection(COLUMN_ID, batch.size()), idArgs(batch));
                } catch (RuntimeException e) {
                    Log.e(TAG, "unpin failed: " + e.getMessage());
                }
            }
        }
        deletePinRecords(objectIds);
        synchronized (sDownloadingItems) {
            Iterator<ImageDLItem> it = sDownloadingItems.iterator();
            while (it.hasNext()) {
                ImageDLItem item = it.next();
                for (ImageDLItem removed : toUnpin) {
                    if (item == removed || item.id == removed.id) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        startService(ACTION_CANCEL, ids);
    }

    /** Removes the downloaded copy of a cloud item (never the original of a local one). */
    private void deleteLocalCopy(ImageDLItem item) {
        String path = item.localCopyPath;
        if (item.source != 2 || path == null || path.length() == 0 || path.equals(item.localOriginalPath)) {
            return;
        }
        File file = new File(path);
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "cannot delete " + path);
        }
    }

    /** Applies the item's new state to the other copies of the same row handed to the queue. */
    private static void updateCopies(ImageDLItem changed) {
        synchronized (sDownloadingItems) {
            for (ImageDLItem item : sDownloadingItems) {
                if (item != changed && item.id == changed.id) {
                    item.status = changed.status;
                    item.localCopyPath = changed.localCopyPath;
                }
            }
        }
    }

    /** Writes one pin record per item (object id, row id, title, content URL, app type). */
    private void recordPinnedItems(Uri mediaUri, List<ImageDLItem> items) {
        ArrayList<String> objectIds = new ArrayList<String>();
        for (ImageDLItem item : items) {
            if (item.objectId != null) {
                objectIds.add(item.objectId);
            }
        }
        deletePinRecords(objectIds);
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (ImageDLItem item : items) {
            ContentValues values = new ContentValues();
            values.put(PinDbProvider.DBPinItem.OBJECT_ID, item.objectId);
            values.put(PinDbProvider.DBPinItem.DOWNLOAD_ID, item.id);
            values.put(PinDbProvider.DBPinItem.ITEM_NAME, queryTitle(mediaUri, item.id));
            values.put(PinDbProvider.DBPinItem.SRC_URL, item.url);
            values.put(PinDbProvider.DBPinItem.APP_TYPE, mAppType);
            rows.add(values);
        }
        try {
            mResolver.bulkInsert(PinDbProvider.DBPinItem.URI, rows.toArray(new ContentValues[rows.size()]));
        } catch (RuntimeException e) {
            Log.e(TAG, "recording pins failed: " + e.getMessage());
        }
    }

    private String queryTitle(Uri mediaUri, long id) {
        Cursor c = null;
        try {
            c = mResolver.query(mediaUri, new String[] { COLUMN_TITLE }, COLUMN_ID + "=?",
                    new String[] { String.valueOf(id) }, null);
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void deletePinRecords(List<String> objectIds) {
        for (int start = 0; start < objectIds.size(); start += BATCH) {
            List<String> batch = objectIds.subList(start, Math.min(objectIds.size(), start + BATCH));
            try {
                mResolver.delete(PinDbProvider.DBPinItem.URI,
                        inSelection(PinDbProvider.DBPinItem.OBJECT_ID, batch.size()),
                        batch.toArray(new String[batch.size()]));
            } catch (RuntimeException e) {
                Log.e(TAG, "deleting pin records failed: " + e.getMessage());
            }
        }
    }

    private ArrayList<String> queryPinnedAlbums() {
        ArrayList<String> albums = new ArrayList<String>();
        Cursor c = null;
        try {
            c = mResolver.query(PinDbProvider.DBPinAlbum.URI, new String[] { PinDbProvider.DBPinAlbum.OBJECT_ID },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                albums.add(c.getString(0));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading pinned albums failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return albums;
    }

    private void insertPinnedAlbum(String collectionId) {
        if (getAlbumPinStatusById(collectionId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(PinDbProvider.DBPinAlbum.OBJECT_ID, collectionId);
        try {
            mResolver.insert(PinDbProvider.DBPinAlbum.URI, values);
        } catch (RuntimeException e) {
            Log.e(TAG, "recording pinned album failed: " + e.getMessage());
        }
    }

    private void deletePinnedAlbum(String collectionId) {
        try {
            mResolver.delete(PinDbProvider.DBPinAlbum.URI, PinDbProvider.DBPinAlbum.OBJECT_ID + "=?",
                    new String[] { collectionId });
        } catch (RuntimeException e) {
            Log.e(TAG, "deleting pinned album failed: " + e.getMessage());
        }
    }

    /**
     * The cloud rows of an album: pinned ones (status other than 33) when pinned is true, else the
     * ones not on the device (33 or failed 16).
     */
    private ArrayList<ImageDLItem> queryCollectionRows(String collectionId, boolean pinned) {
        String selection = COLUMN_COLLECTION_ID + "=? AND " + (pinned ? COLUMN_STATUS + "<>?"
                : "(" + COLUMN_STATUS + "=? OR " + COLUMN_STATUS + "=?)");
        String[] args = pinned ? new String[] { collectionId, String.valueOf(STATUS_CLOUD_ONLY) }
                : new String[] { collectionId, String.valueOf(STATUS_CLOUD_ONLY), String.valueOf(STATUS_ERROR) };
        return queryRows(selection, args);
    }

    /** The queued rows: waiting or downloading, and failed ones too when withFailed is true. */
    private ArrayList<ImageDLItem> queryQueue(boolean withFailed) {
        String selection = COLUMN_STATUS + "=? OR " + COLUMN_STATUS + "=?" + (withFailed ? " OR " + COLUMN_STATUS + "=?" : "");
        String[] args = withFailed
                ? new String[] { String.valueOf(STATUS_WAITING), String.valueOf(STATUS_DOWNLOADING), String.valueOf(STATUS_ERROR) }
                : new String[] { String.valueOf(STATUS_WAITING), String.valueOf(STATUS_DOWNLOADING) };
        return queryRows(selection, args);
    }

    private ArrayList<ImageDLItem> queryRows(String selection, String[] args) {
        ArrayList<ImageDLItem> rows = new ArrayList<ImageDLItem>();
        Uri uri = getMediaTableUri();
        if (uri == null) {
            return rows;
        }
        Cursor c = null;
        try {
            c = mResolver.query(uri, new String[] { COLUMN_ID, COLUMN_OBJECT_ID, COLUMN_COLLECTION_ID, COLUMN_STATUS,
                    COLUMN_LOCAL_COPY_PATH }, selection, args, COLUMN_DOWNLOAD_ORDER);
            while (c != null && c.moveToNext()) {
                ImageDLItem item = new ImageDLItem();
                item.id = c.getLong(0);
                item.objectId = c.getString(1);
                item.collectionId = c.getString(2);
                item.status = c.getInt(3);
                item.localCopyPath = c.getString(4);
                item.source = 2;
                rows.add(item);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the cloud media table failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rows;
    }

    private Uri getMediaTableUri() {
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", 999999L);
        return CloudMediaManager.getMediaTableUri(mContext, 0, cloudPcId, mAppType);
    }

    private boolean isPausedByUser() {
        return PreferencesManager.getBoolean(mContext, PREFERENCE_DOWNLOAD_PAUSED_BY_USER, false);
    }

    private String getTypeName() {
        return mAppType == 0 ? "MUSIC" : (mAppType == 1 ? "VIDEO" : "PHOTO");
    }

    private void startService(int action, long[] ids) {
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), PIN_DOWNLOAD_SERVICE_CLASS);
        intent.putExtra(EXTRA_DOWNLOAD_ACTION, action);
        if (ids != null) {
            intent.putExtra(EXTRA_DOWNLOAD_IDS, ids);
        }
        try {
            mContext.startService(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot reach the download service: " + e.getMessage());
        }
    }

    private static String inSelection(String column, int count) {
        StringBuilder selection = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < count; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        return selection.append(')').toString();
    }

    private static String[] idArgs(List<ImageDLItem> items) {
        String[] args = new String[items.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(items.get(i).id);
        }
        return args;
    }
}

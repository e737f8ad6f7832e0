/*
 * Watches the external image MediaStore and, while the camera-roll stream setting is on, records
 * newly added pictures that sit in camera-roll upload folders into a cloud media table and a
 * thumbnail table. onCreate initializes the CcdiClient SDK and registers MediaObserver, and
 * onDestroy tears both down. Change URIs are queued on the handler thread, and one worker thread
 * at a time drains the queue. It keeps only rows newer than a last-upload date stored in private
 * shared preferences, drops duplicates and paths outside the upload folders, probes each file as
 * MPO, then inserts the media row and the thumbnail.
 */
package com.galdador.c5photo.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.c5photo.media.player.support.PhotoWithSoundWrapper;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.BitmapDecoderUtil;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.SyncSettingsCache;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import com.galdador.c5photo.util.Def;

public class PhotoService extends Service {
    private static final String TAG = "PhotoService";
    /**
     * Name of the private shared-preferences file that holds only the last-upload date, read and
     * written by getLastUploadDate and setLastUploadDate.
     */
    private static final String PICSTREAM_PREFRERNCES = "com.galdador.c5photo.service.PICSTREAM_PREFRERNCES";

    /**
     * Created at field initialization, so it binds to the looper of the thread that constructs the
     * service; MediaObserver gets its onChange callbacks on that thread.
     */
    private Handler mHandler = new Handler();

    private MediaObserver mMediaObserver = null;

    private CcdiClient mCcdiClient;
    /**
     * The result is only logged, so nothing else here waits for or checks whether SDK
     * initialization succeeded.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int initResult) {
            Log.i(TAG, "initial ccdiclient result:" + initResult);
        }
    };

    /**
     * Reassigned by the worker for every accepted path and set to null when the file does not load
     * as MPO, so insertNewCameraPictureToDB then treats it as a normal picture.
     */
    private MpoFileWrapper mMpoFileParser;

    @Override
    public void onCreate() {
        Log.i(TAG, "PhotoService onCreate");

        mCcdiClient = new CcdiClient(getApplicationContext());

        try {
            // Both exceptions are logged and swallowed so the observer is still registered; a
            // later getCameraRollUploadDirs failure then stops the worker instead.
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            Log.e(TAG, "ccdiClient initSDK() AcerCloudIllegalArgumentException: " + e.getMessage());
        } catch (AcerCloudIllegalStateException e) {
            Log.e(TAG, "ccdiClient initSDK() AcerCloudIllegalStateException: " + e.getMessage());
        }

        registerMediaContentObserver();

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind()");
        // Returning null means binding yields no interface, so the service is meant to be started
        // rather than bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Service onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy()");
        // The client is deinitialized before the observer is removed, so a worker still running
        // may briefly use a deinitialized client until its interrupt takes effect.
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                Log.i(TAG, "Service onDestroy(), AcerCloudIllegalStateException=" + e.getLocalizedMessage());
            }
        }

        unregisterMediaContentObserver();

        super.onDestroy();
    }

    /**
     * The null guard prevents a second registration. notifyForDescendants is true, so changes to
     * individual item URIs under the images collection are also delivered.
     */
    private void registerMediaContentObserver() {
        if (mMediaObserver == null) {
            L.i(TAG, "start media observer to monitor external DCIM path to be created.");
            mMediaObserver = new MediaObserver(mHandler);
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, mMediaObserver);
        }
    }

    /**
     * clear() empties the pending URI queue and interrupts the worker before the reference is
     * dropped, so no further queued URIs are processed.
     */
    private void unregisterMediaContentObserver() {
        if (mMediaObserver != null) {
            L.i(TAG);
            getContentResolver().unregisterContentObserver(mMediaObserver);

            mMediaObserver.clear();
            mMediaObserver = null;
        }
    }

    /**
     * Resolves the cloud media table the same way insertNewCameraPictureToDB does and returns true
     * when any row's local_copy_path equals changedPath. It returns false when the table URI or
     * the query cursor is null.
     */
    private boolean checkDuplicateInDB(String changedPath) {
        boolean ret = false;

        Uri cloudMediaUri = null;
        // Get cloudpc id
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(getApplicationContext(),
                "cloud_pc_device_id", -1L);
        // -1 is the default when no id is stored; a fixed fallback id is substituted so the table
        // lookup still goes ahead.
        if (cloudPcId == -1) {
            cloudPcId = 999999L;
        }

        L.d(TAG, "cloudPcId=" + cloudPcId);
        if (cloudPcId != -1) {
            cloudMediaUri = CloudMediaManager.getMediaTableUri(
                    getApplicationContext(),
                    0, cloudPcId,
                    2);
        }
        L.d(TAG, "cloudMediaUri=" + cloudMediaUri);

        if (cloudMediaUri == null) {
            ret = false;
        } else {
            // Check if the image already in DB
            Cursor itemsCursor;
            String itemSelection = "local_copy_path=?";
            String[] itemProjection = {"local_copy_path"};
            // The path is passed as a selection argument rather than joined into the SQL, so
            // quotes or other special characters in file names do not break the query.
            itemsCursor = getApplicationContext().getContentResolver().query(
                    cloudMediaUri, itemProjection, itemSelection, new String[]{changedPath}, null);
            if (itemsCursor != null) {
                int count = itemsCursor.getCount();
                Log.d(TAG, "itemsCursor count=" + count);
                if (count >= 1) {
                    if (itemsCursor.moveToFirst()) {
                        do {
                            String local_copy_path = itemsCursor
                                    .getString(itemsCursor
                                            .getColumnIndex("local_copy_path"));
                            // The first row whose value equals changedPath sets the result and
                            // ends the scan.
                            if (changedPath.equals(local_copy_path)) {
                                ret = true;
                                break;
                            }
                        } while (itemsCursor.moveToNext());
                    }
                }
                // The cursor is closed whether or not a match was found; a null cursor simply
                // leaves ret false.
                itemsCursor.close();
            }
        }

        return ret;
    }

    private class MediaObserver extends ContentObserver {

        public MediaObserver(Handler h) {
            super(h);
        }

        /**
         * Shared between onChange on the handler thread and the worker thread, so every access to
         * it is synchronized on the queue object itself.
         */
        public Queue<Uri> mUriQueue = new LinkedList<Uri>();
        private MediaChangeThread mThread;

        public void clear() {
            synchronized (mUriQueue) {
                mUriQueue.clear();
            }

            // Only a live worker is interrupted; one that has already ended needs nothing.
            if (mThread != null && mThread.isAlive()) {
                mThread.interrupt();
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (!chekcIsEnablePicStream(PhotoService.this)) {
                L.i(TAG, "is not enable picstream, ignore update.");
            } else {
                L.d(TAG, "selfChange=%b, uri=%s", selfChange, uri);
                // A null URI is not queued, but the worker may still be started; it then finds the
                // queue empty and exits at once.
                if (uri != null) {
                    synchronized (mUriQueue) {
                        mUriQueue.add(uri);
                    }
                }

                // At most one worker is started at a time. A new one starts only when the previous
                // thread has ended, and it picks up whatever remains in the queue.
                if (mThread == null || !mThread.isAlive()) {
                    mThread = new MediaChangeThread();
                    mThread.start();
                }
            }
        }

        private class MediaChangeThread extends Thread {
            /**
             * The loop tests this flag instead of the thread's interrupted status, because
             * insertNewCameraPictureToDB catches InterruptedException during its sleeps, and that
             * would otherwise be lost.
             */
            private boolean mInterrupted = false;

            @Override
            public void interrupt() {
                mInterrupted = true;
                super.interrupt();
            }

            @Override
            public void run() {
                // The loop ends when interrupted, when the queue is empty, or when the upload
                // folders cannot be read.
                while (!mInterrupted) {
                    Uri uri = null;
                    synchronized (mUriQueue) {
                        uri = mUriQueue.poll();
                    }
                    if (uri == null) {
                        L.i(TAG, "MediaChangeThread run(): Uri queue is empty.");
                        break;
                    }

                    ArrayList<String> changedPathList = new ArrayList<String>();
                    // Read once per URI, so rows that an earlier URI in the same run has already
                    // handled are excluded by the date stored for that URI.
                    long lastUploadDate = getLastUploadDate(PhotoService.this);
                    long newUploadDate = 0;
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(
                                uri,
                                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Images.Media.DATE_ADDED},
                                null,
                                null,
                                null);
                        // Rows are walked from last to first, and the walk stops at the first row
                        // not newer than lastUploadDate. Example: with lastUploadDate 100 and rows
                        // dated 90, 105, 110, it collects 110 and 105, stores 110 as the new date,
                        // and stops at 90.
                        if (cursor != null && cursor.moveToLast()) {
                            do {
                                long changedDate = cursor.getLong(
                                        cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                                if (changedDate > lastUploadDate) {
                                    changedPathList.add(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                                    // Only the first newer row seen, the last row, sets and saves
                                    // the new date. It is saved before any file is processed, so a
                                    // later failure does not make these rows be picked up again.
                                    if (newUploadDate == 0) {
                                        newUploadDate = changedDate;
                                        setLastUploadDate(newUploadDate, PhotoService.this);
                                    }
                                } else if (changedDate <= lastUploadDate) {
                                    break;
                                }
                            } while (cursor.moveToPrevious());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        L.e(TAG, "cannot get changed data from the uri: " + uri);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // No newer rows for this URI, so the worker moves on to the next queued URI.
                    if (changedPathList.size() <= 0) {
                        continue;
                    }

                    // get list of upload dir to determine whether file from upload dir or not
                    ArrayList<String> uploadDirs = null;

                    try {
                    // The folder list is fetched again for each URI that has new rows.
                    uploadDirs = new ArrayList<String>(mCcdiClient.getCameraRollUploadDirs());
                    } catch (AcerCloudException e) {
                        L.e(TAG, "getCameraRollUploadDirs() AcerCloudException: " + e.getMessage());
                    }

                    // uploadDirs stays null only when the call threw. Breaking ends this worker,
                    // and URIs left in the queue wait until the next onChange starts a new thread.
                    if (uploadDirs == null) {
                        L.e(TAG, "No uploadDirs found");
                        break; // stop processing the queue
                    }

                    for (String changedPath : changedPathList) {
                        L.d(TAG, "changedPath=" + changedPath);

                        // check image already in DB or not
                        boolean isDuplicate = checkDuplicateInDB(changedPath);
                        if (isDuplicate) {
                            L.d(TAG, "Path[" + changedPath + "] already in DB, skip this file.");
                            continue;
                        }

                        boolean isContainUploadDir = false;
                        for (String uploadDir : uploadDirs) {
                            // This is a plain substring test, so an upload folder name that
                            // appears anywhere in the path, not only as its prefix, counts as a
                            // match.
                            if (changedPath.contains(uploadDir)) {
                                isContainUploadDir = true;
                                break;
                            }
                        }

                        if (!isContainUploadDir) {
                            L.d(TAG, "is not contain Upload Dir");
                            continue;
                        }

                        // Every accepted path is probed as MPO; an init result of -1 or any
                        // exception marks it as not MPO.
                        mMpoFileParser = new MpoFileWrapper(changedPath);

                        try {
                            final int count = mMpoFileParser
                                    .init(new MpoFileWrapper.LoadingCallBack() {

                                        @Override
                                        public void onLoading(int percentage) {
                                            L.d(TAG, "loading mpo, percentage=" + percentage);
                                        }
                                    });

                            if (count == -1) {
                                mMpoFileParser = null;
                            }

                        } catch (Exception e) {
                            L.d(TAG, "loading mpo has some problem, error=" + e.getLocalizedMessage());

                            mMpoFileParser = null;

                            e.printStackTrace();
                        }

                        // The media row is written before the thumbnail, and both are keyed by the
                        // same object id, which genLocalObjectId derives from the path.
                        insertNewCameraPictureToDB(getApplicationContext(), changedPath, mMpoFileParser);
                        insertThumbnailToDB(getApplicationContext(), changedPath);

                        // Posts the new path to mHandler so the handler thread sees it after both
                        // inserts have been attempted.
                        mHandler.sendMessage(mHandler.obtainMessage(Def.MSG_NEW_CAMERA_PICTURE, changedPath));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when all three conditions hold: the first cloud account syncs that
     * authority automatically, the camera-roll switch key exists, and the switch is on. With no
     * account, the result is false.
     */
    public static boolean chekcIsEnablePicStream(Context context) {
        boolean ret = false;

        // check auto-sync and cloud-service switch is on or off
        Account accountList[] = Sys.getAcerCloudAccounts(context);
        Account account = null;
        if (accountList != null && accountList.length > 0) {
            // Only the first account returned is considered; any other accounts are ignored.
            account = accountList[0];
        }

        boolean synced = false;
        if (account != null) {
            synced = ContentResolver.getSyncAutomatically(account, "com.galdador.android.camerarollstream");
        }

        boolean hasPicStreamSwitchKey = SyncSettingsCache.hasCameraRollSwitchKey(context);
        boolean cameraRollSwitch = SyncSettingsCache.getCameraRollSwitch(context);

        Log.i(TAG, "synced = " + synced + " , hasPicStreamKey = " + hasPicStreamSwitchKey
                + " , subscribed = " + cameraRollSwitch);

        if (synced && hasPicStreamSwitchKey && cameraRollSwitch) {
            ret = true;
        }

        return ret;
    }

    /**
     * Resolves the cloud media table, waits briefly for the file to exist, and looks up an
     * optional comp_Id from the pic-stream index. It then classifies the special format and
     * inserts a row, but only if the file exists. It blocks while waiting, so it must not run on
     * the main thread.
     */
    public static void insertNewCameraPictureToDB(Context context, String imagePath,
                                                  MpoFileWrapper mpoFileParser) {
        L.d(TAG, "imagePath=" + imagePath);

        if (imagePath == null) {
            return;
        }

        Uri cloudMediaUri = null;
        // Get cloudpc id
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(context,
                "cloud_pc_device_id", -1L);
        if (cloudPcId == -1) {
            cloudPcId = 999999L;
        }

        L.d(TAG, "cloudPcId=" + cloudPcId);
        if (cloudPcId != -1) {
            cloudMediaUri = CloudMediaManager
                    .getMediaTableUri(context,
                            0,
                            cloudPcId,
                            2);
        }
        L.d(TAG, "cloudMediaUri=" + cloudMediaUri);

        if (cloudMediaUri == null) {
            return;
        }

        // wait up to three seconds for the file to appear on storage
        File file = new File(imagePath);
        // Sleeps one second up to three times and stops as soon as the file appears, for a total
        // wait of at most about three seconds. An interrupted sleep is logged and the loop
        // continues.
        if (file != null && !file.exists()) {
            int retry_count = 3;
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    break;
                } else {
                    retry_count--;
                }
            } while (retry_count > 0);
        }

        // Only the first matching index row's comp_Id is used; if there is no match, compId stays
        // null and the column is left unset.
        String compId = null;
        {
            // To check if the item has comp_Id
            Uri picStreamUri = CloudMediaManager.getPicStreamIndexUri(context);

            if (picStreamUri != null) {

                String selection = "local_copy_path=?";
                String[] projection = { "comp_Id" };

                Cursor cursor = context.getContentResolver().query(picStreamUri, projection,
                        selection, new String[]{imagePath}, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            final int column_index = cursor
                                    .getColumnIndexOrThrow("comp_Id");

                            compId = cursor.getString(column_index);
                        } else {
                            L.e(TAG, "cursor.moveToFirst() is failure");
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }

        // insert image into cloud media table
        ContentValues value = new ContentValues();
        value.put("cloud_pc_id_ref", cloudPcId);
        if (imagePath != null) {
            value.put("local_copy_path", imagePath);
        }
        // Flag values, as the logs name them: 0 is a normal picture, 1 is a photo with sound, 2 is
        // a free-focus MPO, and 4 is any other loaded MPO. A wrapper that reports not loaded
        // leaves the flag at 0.
        int special_format_flag = 0;
        if (mpoFileParser != null) {
            L.i(TAG, "MPO picture, check MPO type...");
            if (mpoFileParser.isLoaded()) {
                if (mpoFileParser.isSupportFreeFocus()) {
                    L.d(TAG, "the picture is FREEFOCUS.");
                    special_format_flag = 2;
                } else {
                    L.d(TAG, "the picture is MULTE_ANGLE_VIEW.");
                    special_format_flag = 4;
                }
            }
        } else {
            L.i(TAG, "normal picture, check is photo with sound file...");
            if (PhotoWithSoundWrapper.isPhotoWithSound(imagePath)) {
                L.d(TAG, "the picture is photo with sound file...");
                special_format_flag = 1;
            } else {
                L.d(TAG, "the picture isn't photo with sound file...");
            }
        }

        // The flag is stored as a string, not as an integer.
        value.put("special_format_flag", String.valueOf(special_format_flag));

        // Measured before the existence check, so the size is read even for a file that is never
        // inserted.
        Point size = BitmapDecoderUtil.getInstance().fetchBitmapSize(imagePath);
        String dimensions = size.x + " x " + size.y;
        Log.d(TAG, "size width=" + dimensions);
        value.put("dimensions", dimensions);

        // If the file still does not exist after the wait, no row is inserted and the method
        // returns silently.
        if (file != null && file.exists()) {
            String fileName = file.getName();
            String name = null;
            String format = null;

            // getName() has no slash, so startIndex is 0. Example: "IMG_1.JPG" gives name "IMG_1"
            // and format "JPG". "README" has no dot, so endIndex becomes 6, the name is the whole
            // string and the format stays null. ".hidden" also keeps its whole name with a null
            // format.
            int startIndex = fileName.lastIndexOf("/") + 1;
            int endIndex = fileName.lastIndexOf(".");
            if (startIndex >= endIndex) {
                endIndex = fileName.length();
            }
            name = fileName.substring(startIndex, endIndex);

            if (fileName.length() > endIndex) {
                format = fileName.substring(endIndex + 1, fileName.length()).toUpperCase();
            }

            // handle date_time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date lastModified = new Date(file.lastModified());
            String dateTimeString = sdf.format(lastModified);
            String objectId = CloudMediaManager.genLocalObjectId(imagePath);

            Log.d(TAG, "fileName=" + fileName + " name=" + name + " format=" + format);
            Log.d(TAG, "lastModified=" + lastModified
                    + " dateTimeString=" + dateTimeString);
            Log.d(TAG, "OBJECT_ID, Sys.md5(imagePath)=" + objectId);

            value.put("object_id", objectId);
            value.put("title", name);
            value.put("file_format", format);
            value.put("file_size", file.length());
            value.put("date_time", dateTimeString);
            value.put("date_time_updated", dateTimeString);
            value.put("date_filter", dateTimeString.substring(0, 6));

            value.put("direction", 2);
            value.put("status", 8);

            value.put("local_original_path", imagePath);
            // This rewrites the same path that was put earlier, so the column value does not
            // change.
            value.put("local_copy_path", imagePath);

            value.put("orientation", Sys.getExifOrientation(imagePath));

            if (compId != null) {
                value.put("comp_Id", compId);
            }

            value.put("collection_id_ref", "default collection");

            // The returned URI is only logged; a failed insert is not retried.
            Uri uri = context.getContentResolver().insert(cloudMediaUri, value);

            Log.d(TAG, "uri=" + uri);
        }
    }

    /**
     * commit() writes synchronously on the calling thread; a failed write is only logged, and the
     * next read then returns the older date.
     */
    public static void setLastUploadDate(long lastUploadDate, Context context) {
        L.i(TAG, "set PICSTREAM_LAST_UPLOAD_DATE: " + lastUploadDate);
        boolean ret = context.getApplicationContext().getSharedPreferences(
                PICSTREAM_PREFRERNCES, Context.MODE_PRIVATE)
                .edit()
                .putLong("com.galdador.c5photo.PREFERENCE_PICSTREAM_LAST_UPLOAD_DATE",
                        lastUploadDate)
                .commit();
        if (!ret) {
            L.e(TAG, "set PICSTREAM_LAST_UPLOAD_DATE failed !!!!!!");
        }
    }

    /**
     * The default of 0 means that on the first run every row with a positive DATE_ADDED counts as
     * new.
     */
    public static long getLastUploadDate(Context context) {
        long result = context.getApplicationContext().getSharedPreferences(
                PICSTREAM_PREFRERNCES, Context.MODE_PRIVATE).getLong(
                "com.galdador.c5photo.PREFERENCE_PICSTREAM_LAST_UPLOAD_DATE", 0);

        L.i(TAG, "get PICSTREAM_LAST_UPLOAD_DATE: " + result);

        return result;
    }


    /**
     * The parameter named uri is a file path, matched against the DATA column. A MediaStore row
     * leads to its micro thumbnail by id. When there is no row or no micro thumbnail, the file is
     * decoded directly with 320 as the size argument.
     */
    public static Bitmap getThumbnail(ContentResolver cr, String uri)
            throws Exception {
        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{uri}, null);

        Bitmap ret = null;

        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            // Closed as soon as the id is read, before the thumbnail lookup, which may be slow.
            ca.close();

            final int kind = MediaStore.Images.Thumbnails.MICRO_KIND;
            ret = MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                    kind, null);

            if (ret == null) {
                ret = BitmapDecoderUtil.getInstance().getBitmap(uri, 320);
            }

        } else {
            //not found from db
            if (ca != null) {
                ca.close();
            }
            ret = BitmapDecoderUtil.getInstance().getBitmap(uri, 320);
        }

        return ret;
    }

    /**
     * Builds the thumbnail, encodes it as PNG and stores it under the same object id as the media
     * row. Any exception from getThumbnail skips the insert, and a null bitmap is only logged.
     */
    public static void insertThumbnailToDB(Context context, String imagePath) {
        Bitmap thumbBitmap;
        try {
            thumbBitmap = getThumbnail(context.getContentResolver(), imagePath);

            Log.d(TAG, "New Photo thumbnail is : " + thumbBitmap);
        } catch (Exception e) {

            Log.d(TAG, "New Photo thumbnail is e: " + e);

            e.printStackTrace();
            return;
        }

        if (thumbBitmap == null) {
            Log.d(TAG, "New Photo thumbnail is NULL!!");
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] data = bos.toByteArray();

            // The key encodes a 180-unit square scaled by screen density. Example: a density of
            // 2.0 gives 360 and the key "360x360_1"; a fractional result is truncated by the int
            // cast.
            float scale = Graphic.getDensity(context);
            int WidthPixel = (int) (180 * scale);
            int HeightPixel = (int) (180 * scale);

            final String key = String.format("%dx%d_%d", WidthPixel, HeightPixel,
                    1);

            ThumbsDBManager cloudThumbnailDb = new ThumbsDBManager(context, 2);
            cloudThumbnailDb.insertCloudThumbnail(
                    CloudMediaManager.genLocalObjectId(imagePath),
                    key,
                    data,
                    0);
        }
    }
}

/*
 * Keeps a content-provider media table and several share tables in step with four kinds of input:
 * camera photos in MediaStore, PCS items, cloud metadata fetched through CcdiClient, and files
 * shared by or with the user. onStartCommand starts SDK initialization without waiting for it. It
 * then either debounces a request through AggregateSyncThread or hands it straight to the single
 * SyncThread, whose queue runs one sync type at a time; SyncCollectionThread and FetchThumbThread
 * handle the collection table and its thumbnails. Worker threads register in mThreads, broadcast a
 * result code when done, and post a delayed stop message on exit; the service stops only when
 * ThreadPool reports none of them alive. The media sync methods share the service-level cache
 * lists, which are loaded once and then kept current in memory.
 */
package com.galdador.c5photo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.c5photo.media.player.support.PhotoWithSoundWrapper;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;
import com.galdador.cloudmediacorelib.utility.Product;

import igware.cloud.media_metadata.pb.MediaMetadata;
import igware.gvm.pb.CcdiRpc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSyncService extends Service {
    private final static String TAG = PhotoSyncService.class.getSimpleName();

    /**
     * Created in onCreate and de-initialized in onDestroy. PCS queries, raw metadata, the share
     * and data-access managers and the proxy port all come from it, so every sync assumes initSDK
     * has already reported success through mOnSDKInitListener.
     */
    private CcdiClient mCcdiClient;
    /**
     * Assigned only in the SDK-init callback and cleared in onDestroy. While it is null, both
     * share syncs return SYNC_RESULT_SUCCESS_NO_CHANGE without reading or writing any share table.
     */
    private PhotoShareManager mShareManager;

    /* related to photo in cloud or local */
    private final static String SELECTION_LOCAL_SKIP_INVALID_DATA = MediaStore.Images.Media.DATA + " IS NOT null" + " AND " + MediaStore.Images.Media.DATA + " <> ''";
    /**
     * Newest photo first; photos with the same DATE_TAKEN are ordered by title, ignoring case.
     * Matching in syncLocal does not depend on this order, but new local rows are collected and
     * bulk-inserted in it.
     */
    private final static String ORDER_BY_LOCAL_DATE_DESC = MediaStore.Images.Media.DATE_TAKEN + " DESC, "
            + "LOWER(" + MediaStore.Images.Media.TITLE + ") ASC";
    /**
     * Positions in PROJECTION_LOCAL_PHOTO. BUCKET_ID is projected last, so it is 7 while
     * BUCKET_DISPLAY_NAME is 0. These constants are public, and the cursor built from that
     * projection is also handed to parseLocalPhoto, so the array and these values must change
     * together.
     */
    public final static int COL_IDX_LOCAL_PHOTO_BUCKET_ID = 7;
    public final static int COL_IDX_LOCAL_PHOTO_BUCKET_DISPLAY_NAME = 0;
    public final static int COL_IDX_LOCAL_PHOTO_ID = 1;
    public final static int COL_IDX_LOCAL_PHOTO_TITLE = 2;
    public final static int COL_IDX_LOCAL_PHOTO_DISPLAY_NAME = 3;
    public final static int COL_IDX_LOCAL_PHOTO_DATA = 4;
    public final static int COL_IDX_LOCAL_PHOTO_SIZE = 5;
    public final static int COL_IDX_LOCAL_PHOTO_DATE_TAKEN = 6;
    /**
     * The column order of this array defines the COL_IDX_LOCAL_PHOTO_* values above. Inserting a
     * column anywhere but the end shifts every later index.
     */
    private final String[] PROJECTION_LOCAL_PHOTO = new String[]{
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.BUCKET_ID
    };

    /**
     * Read in syncCloud from the relation table that links objects to collections. The loop there
     * reads positions 0, 1 and 2 by literal number rather than through the
     * COL_IDX_ALBUM_RELATION_* constants, so any reordering has to be made in both places.
     */
    private final String[] PROJECTION_ALBUM_RELATION = new String[]{
            "_id",
            "object_id",
            "collection_id_ref",
            "cloud_pc_id_ref"
    };
    private static final int COL_IDX_ALBUM_RELATION_ID = 0;
    private static final int COL_IDX_ALBUM_RELATION_OBJECT_ID = 1;
    private static final int COL_IDX_ALBUM_RELATION_COLLECTION_ID = 2;
    private static final int COL_IDX_ALBUM_RELATION_CLOUD_PC_ID = 3;

    /**
     * A full row of the media table as read by prepareDBList. parseData reads each column by
     * position through the COL_IDX_* constants below, so adding or reordering a column means
     * renumbering every later index.
     */
    private static final String[] PROJECTION_ALL_PHOTOS = new String[]{
            "_id",
            "object_id",
            "cloud_pc_id_ref",
            "collection_id_ref",
            "media_source",
            "absolute_path",
            "title",
            "album_name",
            "file_size",
            "date_time",
            "file_format",
            "date_time_updated",
            "total_size",
            "local_copy_path",
            "direction",
            "status",
            "local_original_path",
            "hash_code",
            "download_order",
            "is_deleted",
            "thumbnail",
            "dimensions",
            "orientation",
            "media_type",
            "date_filter",
            "special_format_flag",
            "comp_id",
            "picstream_title",
            "thumbnail_url",
            "full_resolution_url",
            "low_resolution_url",
            "original_device_id",
            "local_id",
            "source"
    };
    private static final int COL_IDX_ID = 0;
    private static final int COL_IDX_OBJECT_ID = 1;
    private static final int COL_IDX_CLOUD_PC_ID = 2;
    private static final int COL_IDX_COLLECTION_ID = 3;
    private static final int COL_IDX_MEDIA_SOURCE = 4;
    private static final int COL_IDX_ABSOLUTE_PATH = 5;
    private static final int COL_IDX_TITLE = 6;
    private static final int COL_IDX_ALBUM_NAME = 7;
    private static final int COL_IDX_FILE_SIZE = 8;
    private static final int COL_IDX_DATE_TIME = 9;
    private static final int COL_IDX_FILE_FORMAT = 10;
    private static final int COL_IDX_DATE_TIME_UPDATED = 11;
    private static final int COL_IDX_TOTAL_SIZE = 12;
    private static final int COL_IDX_LOCAL_COPY_PATH = 13;
    private static final int COL_IDX_DIRECTION = 14;
    private static final int COL_IDX_STATUS = 15;
    private static final int COL_IDX_LOCAL_ORIGINAL_PATH = 16;
    private static final int COL_IDX_HASH_CODE = 17;
    private static final int COL_IDX_DOWNLOAD_ORDER = 18;
    private static final int COL_IDX_IS_DELETED = 19;
    private static final int COL_IDX_THUMBNAIL = 20;
    private static final int COL_IDX_DIMENSIONS = 21;
    private static final int COL_IDX_ORIENTATION = 22;
    private static final int COL_IDX_MEDIA_TYPE = 23;
    private static final int COL_IDX_DATE_FILTER = 24;
    private static final int COL_IDX_SPECIAL_FORMAT_FLAG = 25;
    private static final int COL_IDX_COMP_ID = 26;
    private static final int COL_IDX_PICSTREAM_TITLE = 27;
    private static final int COL_IDX_THUMBNAIL_URL = 28;
    private static final int COL_IDX_FULL_RESOLUTION_URL = 29;
    private static final int COL_IDX_LOW_RESOLUTION_URL = 30;
    private static final int COL_IDX_ORIGINAL_DEVICE_ID = 31;
    private static final int COL_IDX_LOCAL_ID = 32;
    private static final int COL_IDX_SOURCE = 33;

    /**
     * Values of the integer extra that onStartCommand reads. ACTION_INVALID is also the default
     * when the extra is absent, and in that case the start command only asks the service to stop.
     */
    public final static int ACTION_INVALID = -1;
    public final static int ACTION_SYNC_CLOUDMEDIA = 0;
    public final static int ACTION_ROBUST_CLOUD_MEDIA_DB = 1;
    public final static int ACTION_SYNC_PICSTREAM_DB = 2;
    public final static int ACTION_SYNC_COLLECTION_DB = 3;
    private static final int INVALID_CCD_RAW_QUERY_RESPONSE = -1;

    /**
     * Request codes queued on SyncThread and the default of EXTRA_SYNC_TYPE. SYNC_TYPE_ALL runs
     * the local, PCS and cloud syncs in that order; it does not run either share sync.
     */
    public final static int SYNC_TYPE_ALL = 0;
    public final static int SYNC_TYPE_LOCAL = 1;
    public final static int SYNC_TYPE_CLOUD = 2;
    public final static int SYNC_TYPE_PICSTREAM = 3;
    public final static int SYNC_TYPE_SHAREBYME = 4;
    public final static int SYNC_TYPE_SHAREWITHME = 5;

    public final static String EXTRA_SYNC_TYPE = "com.galdador.c5photo.extra.EXTRA_SYNC_TYPE";
    public final static String EXTRA_SYNC_COMPLETE_RESULT = "com.galdador.c5photo.extra.EXTRA_SYNC_COMPLETE_RESULT";
    /**
     * Result codes sent in the completion broadcast under EXTRA_SYNC_COMPLETE_RESULT. Only
     * SyncCollectionThread produces FAIL_INVALID_PSN, when no cloud PC id is stored.
     */
    public final static int SYNC_RESULT_SUCCESS_HAS_CHANGE = 1;
    public final static int SYNC_RESULT_SUCCESS_NO_CHANGE = 2;
    public final static int SYNC_RESULT_FAIL_INVALID_PSN = 3;

    /**
     * Debounce window in milliseconds for ACTION_SYNC_CLOUDMEDIA. A new request replaces the one
     * still waiting, so a burst of requests spaced less than 3000 ms apart yields a single sync,
     * using the type of the last request.
     */
    private static final int AGGREGATE_SYNC_EVENT_TIME = 3000;

    private static final int MESSAGE_STOP_SERVICE = 0;
    /**
     * Every worker except AggregateSyncThread is added when started and removes itself at the end
     * of run(). stopService asks ThreadPool whether any of them is alive; onDestroy destroys them
     * and nulls the list.
     */
    private ArrayList<Thread> mThreads = new ArrayList<Thread>();
    /**
     * Guarded by mSyncThreadLocker. Between a start command and the SDK-init callback it can hold
     * a thread that was created but not started; the callback starts that thread.
     */
    private SyncThread mSyncThread;
    private Object mSyncThreadLocker = new Object();
    /**
     * Guarded by mSyncCollectionThreadLocker. Like mSyncThread, it may hold an unstarted thread
     * until the SDK-init callback starts it, and the thread sets it back to null when it finishes.
     */
    private SyncCollectionThread mSyncCollectionThread;
    private Object mSyncCollectionThreadLocker = new Object();
    /**
     * Only aggregateSyncEvent touches this field, and that method is called only from
     * onStartCommand on the main thread, so no lock is taken.
     */
    private AggregateSyncThread mAggregateSyncThread;

    /**
     * Guarded by mFetchThumbLocker together with the thread's request list and its termination
     * flag, so downloadColThumb can safely decide whether to append requests or start a new
     * thread.
     */
    private FetchThumbThread mFetchThumbThread;
    private Object mFetchThumbLocker = new Object();
    /**
     * Configured in onCreate with the thumbnail size. FetchThumbThread uses it to prefetch
     * collection thumbnails and to delete duplicate cloud thumbnails.
     */
    private ImageDownloader mImageDownloader;
    private AccountChangeReceiver mAccountChangeReceiver;
    private DataAccessService mDataAccessService;

    /**
     * In-memory mirror of the media table, split by parseData according to source: 1 goes to
     * local, 2 to cloud, 6 to PCS. It is loaded once per service instance by prepareDBList. After
     * that, syncLocal, syncPCS and syncCloud keep it current as they insert, merge and delete
     * rows, so later syncs, including those on a new SyncThread, match against it without querying
     * again.
     */
    ArrayList<AdapterPhotoItem> mDBCloudList = null;
    ArrayList<AdapterPhotoItem> mDBPCSList = null;
    ArrayList<AdapterPhotoItem> mDBLocalList = null;
    /**
     * Unlike the media lists, the two share lists are rebuilt from ShareDBManager at the start of
     * every share sync.
     */
    ArrayList<AdapterPhotoItem> mDBShareByMeList = null;
    ArrayList<AdapterPhotoItem> mDBShareWithMeList = null;

    /**
     * Set by the init callback and cleared by onDestroy. The start helpers read it under their
     * locks to decide whether a new worker can start now or must wait for the callback.
     */
    private boolean mIsSdkInited = false;
    /**
     * Runs when SDK initialization finishes. On a non-zero result it only asks the service to
     * stop. On success it fetches the share and data-access managers, leaving either field null if
     * its getter throws. It then starts any sync or collection thread that was created while
     * initialization was pending. The managers are assigned before the threads start, so the syncs
     * see them.
     */
    private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            Log.v(TAG, "ccdiClient is init, result:" + result);
            if (result != 0) {
                Log.e(TAG, "sdk init failed!");
                stopService();
            } else {
                mIsSdkInited = true;

                try {
                    mShareManager = mCcdiClient.getPhotoShareManager();
                    L.i(TAG, "Init PhotoShareManager success");
                } catch (AcerCloudIllegalStateException e) {
                    L.e(TAG, "Init PhotoShareManager exception: " + e.getMessage());
                    mShareManager = null;
                }

                try {
                    mDataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e) {
                    L.e(TAG, "Init DataAccessService exception: " + e.getMessage());
                    mDataAccessService = null;
                }

                // other threads
                if (mSyncThread != null) {
                    // Only a thread that a start helper created before this callback exists at
                    // this point, and it has not been started yet, so it is started here and
                    // tracked for stopService.
                    mSyncThread.start();
                    ThreadPool.addThread(mThreads, mSyncThread);
                }

                if (mSyncCollectionThread != null) {
                    mSyncCollectionThread.start();
                    ThreadPool.addThread(mThreads, mSyncCollectionThread);
                }
            }
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, which
     * is the main thread. Worker threads post MESSAGE_STOP_SERVICE here so that stopService runs
     * on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STOP_SERVICE:
                    stopService();
                    break;
            }
        }
    };

    /**
     * Returns false both when there is no thread and when the thread exists but has not been
     * started. startSyncThread relies on that to know it must start the thread itself once the SDK
     * is ready.
     */
    private boolean isSyncThreadAlive() {
        return (mSyncThread != null && mSyncThread.isAlive());
    }

    /**
     * Debounces cloud-media sync requests. A waiting AggregateSyncThread is interrupted, which
     * makes it return from its sleep without queuing anything, and a fresh thread begins its own
     * 3000 ms wait. Example: a request of type 1 at t=0 and one of type 2 at t=1000 produce a
     * single startSyncThread(2) at about t=4000; the type 1 request is dropped.
     */
    private void aggregateSyncEvent(int aSyncType) {
        if (mAggregateSyncThread != null && mAggregateSyncThread.isAlive()) {
            mAggregateSyncThread.interrupt();
            mAggregateSyncThread = null;
		}
		mAggregateSyncThread = new AggregateSyncThread(aSyncType);
		mAggregateSyncThread.start();
    }

    
    /*
     * if the sync thread does not exist or it finishes its job, start a new one
     * for the sync request.
     */
    private void startSyncThread(int aSyncType) {
        L.i(TAG, "startSyncThread(), triggered by ACTION_SYNC_CLOUDMEDIA");
        // There are three cases under the lock. Before SDK init, one unstarted thread is reused,
        // so requests pile up in its queue until the init listener starts it. After init, a dead
        // or missing thread is replaced. A live thread is reused, and its run loop picks the
        // request up. The end of SyncThread.run takes this same lock to pass on any requests it
        // did not reach.
        synchronized (mSyncThreadLocker) {
            if (!mIsSdkInited && mSyncThread == null) {
                mSyncThread = new SyncThread();
            } else if (mIsSdkInited && !isSyncThreadAlive()) {
                mSyncThread = new SyncThread();
            }

            mSyncThread.addRequest(aSyncType);
            // Starts the thread only when the SDK is ready and the thread is not already running;
            // calling start twice on a Thread throws IllegalThreadStateException. Before init, the
            // listener does the start instead.
            if (mIsSdkInited && !isSyncThreadAlive()) {
                mSyncThread.start();
                ThreadPool.addThread(mThreads, mSyncThread);
            }
        }
    }

    /**
     * Unlike startSyncThread, this queues nothing. A call made while a collection sync is running
     * is absorbed by that run. A call made before SDK init leaves an unstarted thread for the init
     * listener to start.
     */
    private void startSyncCollectionThread() {
        synchronized (mSyncCollectionThreadLocker) {
            if (mSyncCollectionThread == null || !mSyncCollectionThread.isAlive()) {
                mSyncCollectionThread = new SyncCollectionThread();
            }

            // a running thread must not be started again
            if (mIsSdkInited && !mSyncCollectionThread.isAlive()) {
                mSyncCollectionThread.start();
                ThreadPool.addThread(mThreads, mSyncCollectionThread);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is only constructed here. initSDK is called from onStartCommand, and the
        // client is de-initialized in onDestroy.
        mCcdiClient = new CcdiClient(this);
        registerReceiver();

        // intialize image downloader
        mImageDownloader = new ImageDownloader(this, true, 2);

        // Thumbnails are 180 dp square on tablets and 148 dp square elsewhere, converted to pixels
        // by the screen density and truncated to int. Example: a phone with density 2.0 gets 296
        // by 296 pixels; density 1.5 gives 222 by 222.
        float density = Graphic.getDensity(this);
        mImageDownloader.setThumbCropType(1);
        if (Sys.isTablet(this)) {
            mImageDownloader.setThumbResolutionSize((int) (180 * density), (int) (180 * density));
        } else {
            mImageDownloader.setThumbResolutionSize((int) (148 * density), (int) (148 * density));
        }
    }

    @Override
    public void onDestroy() {
        L.e(TAG, "Service onDestroy()");
        // If deInitSDK throws, the share manager and the init flag are left unchanged, but thread
        // teardown, receiver unregistering and downloader cleanup still run.
        try {
            mCcdiClient.deInitSDK();
            mShareManager = null;
            mIsSdkInited = false;
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        ThreadPool.destroyThread(mThreads);
        mThreads = null;

        unRegisterReceiver();
        if (mImageDownloader != null) {
            mImageDownloader.finalize();
        }

        super.onDestroy();
    }

    /**
     * Stops only when no tracked worker is alive. A request made while work is running does
     * nothing. Each worker posts one request as it finishes, so the request that arrives after the
     * last tracked thread has gone can stop the service.
     */
    private void stopService() {
        if (!ThreadPool.isThreadAlive(mThreads)) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned on every path, and the system may restart a sticky service with
        // a null intent. That case only tries to stop the service.
        if (intent == null) {
            L.e(TAG, "intent is null, do nothing.");
            stopService();
        } else {
            // The action comes from an extra whose key is outside this class's constants. The sync
            // type defaults to SYNC_TYPE_ALL when absent.
            int action = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", ACTION_INVALID);
            final int syncType = intent.getIntExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_ALL);
            Log.i(TAG, "onStartCommand, action: " + action);
            if (action == ACTION_INVALID) {
                stopService();
            } else {
                // init SDK asynchronously
                if (!mIsSdkInited) {
                    // Initialization is asynchronous, and every start command that arrives before
                    // the callback requests it again. The thread helpers below therefore run
                    // before the SDK is ready, which is why they may leave threads unstarted for
                    // the listener.
                    try {
                        mCcdiClient.initSDK(mOnSDKInitListener, false);
                    } catch (AcerCloudIllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                // ACTION_SYNC_CLOUDMEDIA goes through the 3000 ms debounce.
                // ACTION_ROBUST_CLOUD_MEDIA_DB queues its type on SyncThread at once.
                // ACTION_SYNC_COLLECTION_DB starts the collection sync. Any other value tries to
                // stop the service.
                if (action == ACTION_SYNC_CLOUDMEDIA) {
                	aggregateSyncEvent(syncType);
                } else if (action == ACTION_ROBUST_CLOUD_MEDIA_DB) {
                    startSyncThread(syncType);
                } else if (action == ACTION_SYNC_PICSTREAM_DB) {
                } else if (action == ACTION_SYNC_COLLECTION_DB) {
                	startSyncCollectionThread();
                } else {
                    stopService();
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A one-shot worker. It reads the cloud PC id from global preferences, syncs the collection
     * table through CloudMediaManager, hands the returned thumbnail references to the fetch
     * thread, and then reports its result, unregisters itself and posts a stop request.
     */
    private class SyncCollectionThread extends Thread {
        /**
         * Set by interrupt() and by a SQLException. When it is set at the end of run(), no
         * completion broadcast is sent.
         */
        private boolean mIsInterrupted = false;

        public SyncCollectionThread() {
        }

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public void run() {
            super.run();

            HashMap<String, String> thumbRefHashMap = null;
            int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;
            try {
                // -1 is the default returned when no id is stored. In that case no sync runs and
                // the broadcast carries SYNC_RESULT_FAIL_INVALID_PSN.
                long cloudPCId = Sys.getCloudPCInfoInGlobalSP(PhotoSyncService.this, "cloud_pc_device_id", -1L);
                if (cloudPCId == -1L) {
                    L.e(TAG, "Cloud PC's id is invalid, skip sync process.");
                    syncResult = SYNC_RESULT_FAIL_INVALID_PSN;
                } else if (!mIsInterrupted) {
                    thumbRefHashMap = new HashMap<String, String>();
                    // The collection sync fills thumbRefHashMap. downloadColThumb reads its keys
                    // as thumbnail references and its values as collection ids. The thumbnail
                    // download is queued whatever result the sync returns.
                    syncResult = CloudMediaManager.syncCollectionTable(PhotoSyncService.this, cloudPCId, 2,
                            null, thumbRefHashMap, mCcdiClient);

                    // call fetch to download images
                    downloadColThumb(cloudPCId, thumbRefHashMap);
                }

            } catch (SQLException e) {
                // A database failure is treated like an interrupt, so the finally block sends no
                // completion broadcast.
                e.printStackTrace();
                mIsInterrupted = true;
            } finally {
                if (mIsInterrupted) {
                    L.w(TAG, "SyncCollectionThread end for being interruped");
                } else {
                    L.i(TAG, "sync collection complete, syncResult = " + syncResult);
                    broadcastMediaSyncCompleteIntent(syncResult);
                }

                // The field is cleared under its lock so that the next startSyncCollectionThread
                // creates a fresh thread. The thread is removed from mThreads before the stop
                // request is posted.
                synchronized (mSyncCollectionThreadLocker) {
                    mSyncCollectionThread = null;
                }
                ThreadPool.removeThread(mThreads, this);
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
            }
        }
    }

    // Syncs local, PicStream, cloud and shared photos into the database
    private class SyncThread extends Thread {
        /**
         * The media table URI for mCloudId, computed by prepareDBList. Every insert, update and
         * delete in syncLocal, syncPCS and syncCloud targets it, so each of them calls
         * prepareDBList first.
         */
        private Uri mPsnUri;
        /**
         * isInterrupted is overridden to return only this flag. The run loop and the SYNC_TYPE_ALL
         * steps therefore stop when interrupt() has been called; the thread's ordinary interrupt
         * status plays no part.
         */
        private boolean mIsInterrupted = false;

        /**
         * Marks the id as not yet loaded. prepareDBList reloads it while it still holds this
         * value, using the same value as the preference default. parseData separately retries when
         * the id is -1; with -1 it builds no lists, and syncCloud skips the metadata query.
         */
        private long mCloudId = 999999L;
        /**
         * Read once when the thread is constructed. When false, the PCS, cloud and both share
         * syncs return NO_CHANGE without doing any work. A later sign-in takes effect only on a
         * new SyncThread.
         */
        private boolean mHasAccount = false;

        /**
         * Pending sync types, holding at most one entry per type because addRequest moves a
         * repeated type to the tail. Both addRequest and the run loop's poll synchronize on the
         * queue itself.
         */
        private ConcurrentLinkedQueue<Integer> mRequestQueue = new ConcurrentLinkedQueue<Integer>();
        private ContentResolver mResolver = null;

        /**
         * Extra camera bucket ids, inserted as-is into the MediaStore selection by
         * getCameraSelection.
         */
        private String mExtCameraBucketIds;

        public SyncThread() {
            mHasAccount = Sys.isSignedInAcerCloud(PhotoSyncService.this);
            mResolver = getContentResolver();
            mExtCameraBucketIds = Product.getDefaultExtCameraAlbumIds(PhotoSyncService.this);
        }

        /**
         * Example: with the queue at [1, 3], addRequest(1) leaves [3, 1], so the repeated local
         * sync runs once, after the PCS sync, instead of twice.
         */
        public void addRequest(int aRequest) {
            synchronized (mRequestQueue) {
                for (Integer req : mRequestQueue) {
                    if (req == aRequest) {
                        mRequestQueue.remove(req);
                        break;
                    }
                }

                // The removal and this add happen under the same lock as the poll in run(), so the
                // poll never falls between them.
                mRequestQueue.add(aRequest);
                Log.i(TAG, "add request: " + aRequest + ", size: " + mRequestQueue.size());
            }
        }

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        /**
         * Turns each media-table row into an item and returns all of them. As a side effect it
         * rebuilds the local, cloud and PCS cache lists by source; rows of other sources appear
         * only in the returned list. If no cloud PC id can be found, it returns an empty list and
         * leaves the caches as they were. The cursor is closed on every path, including a null or
         * empty cursor.
         */
        private ArrayList<AdapterPhotoItem> parseData(Cursor cursor) {
            ArrayList<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();
            if (mCloudId == -1L) {
                mCloudId = Sys.getCloudPCInfoInGlobalSP(PhotoSyncService.this, "cloud_pc_device_id", -1L);
            }
            if (mCloudId == -1L) {
                Log.e(TAG, "can not get correct cloud PC id");
            } else {
                // A zero-padded, 16-digit, lowercase hex string. For example, id 255 becomes
                // 00000000000000ff. This is the form that the CloudMediaManager URL builders
                // receive.
                String cloudPCIdHex = String.format("%016x", mCloudId);

                mDBCloudList.clear();
                mDBPCSList.clear();
                mDBLocalList.clear();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        item.id = cursor.getLong(COL_IDX_ID);
                        item.objectId = Sys.preventNullString(cursor.getString(COL_IDX_OBJECT_ID), "");
                        item.collectionId = Sys.preventNullString(cursor.getString(COL_IDX_COLLECTION_ID), "");
                        item.name = cursor.getString(COL_IDX_TITLE);
                        item.bucketName = cursor.getString(COL_IDX_ALBUM_NAME);
                        item.size = cursor.getLong(COL_IDX_FILE_SIZE);

                        String date = cursor.getString(COL_IDX_DATE_TIME);
                        // Only stored dates of exactly 14 characters are converted from
                        // DATE_FORMAT_CLOUD to DATE_FORMAT. Any other length, or a ParseException,
                        // leaves dateTaken unset.
                        if (date != null && date.length() == 14) {
                            try {
                                item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(AdapterPhotoItem.DATE_FORMAT_CLOUD.parse(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        item.mimeType = Sys.preventNullString(cursor.getString(COL_IDX_FILE_FORMAT), "");
                        item.localCopyPath = cursor.getString(COL_IDX_LOCAL_COPY_PATH);
                        item.direction = cursor.getInt(COL_IDX_DIRECTION);
                        item.status = cursor.getInt(COL_IDX_STATUS);
                        // A status of 8 sets pined. syncLocal sets the same pair in the cache when
                        // it links a device file to a row.
                        item.pined = item.status == 8;
                        item.localOriginalPath = cursor.getString(COL_IDX_LOCAL_ORIGINAL_PATH);
                        item.cloudThumbnail = cursor.getString(COL_IDX_THUMBNAIL);
                        item.resolution = cursor.getString(COL_IDX_DIMENSIONS);
                        item.orientation = cursor.getInt(COL_IDX_ORIENTATION);

                        // A stored media_type of 1 becomes mediaType 2 on the item; every other
                        // stored value becomes 0.
                        if (cursor.getInt(COL_IDX_MEDIA_TYPE) == 1) {
                            item.mediaType = 2;
                        } else {
                            item.mediaType = 0;
                        }
                        item.mPhotoType = cursor.getInt(COL_IDX_SPECIAL_FORMAT_FLAG);

                        item.compId = Sys.preventNullString(cursor.getString(COL_IDX_COMP_ID), "");

                        item.ptitle = cursor.getString(COL_IDX_PICSTREAM_TITLE);
                        item.pcsThumbnailUrl = cursor.getString(COL_IDX_THUMBNAIL_URL);
                        item.pcsFullResolutionUrl = cursor.getString(COL_IDX_FULL_RESOLUTION_URL);
                        item.pcsLowResolutionUrl = cursor.getString(COL_IDX_LOW_RESOLUTION_URL);
                        item.localId = cursor.getInt(COL_IDX_LOCAL_ID);
                        item.source = cursor.getInt(COL_IDX_SOURCE);

                        // Plain concatenation. Example: title IMG_1 with format JPG gives
                        // IMG_1.JPG.
                        item.photoFile = item.name + "." + item.mimeType;
                        item.enabled = true;

                        // Only source-2 rows get URLs here. The object id is Base64-encoded
                        // without line wrapping and combined with the hex PC id. The content URL
                        // uses the lowercased format as its extension; the thumbnail URL uses the
                        // collection id and always jpg.
                        if (item.source == 2) {
                            String encodeId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
                            item.url = CloudMediaManager.getContentUrl(cloudPCIdHex, 10000, encodeId, item.mimeType.toLowerCase());
                            item.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCIdHex, 10000, encodeId, item.collectionId, "jpg");
                        }

                        list.add(item);
                        // Rows of any source other than 1, 2 or 6 are returned but not cached.
                        switch (item.source) {
                            case 1:
                                mDBLocalList.add(item);
                                break;
                            case 2:
                                mDBCloudList.add(item);
                                break;
                            case 6:
                                mDBPCSList.add(item);
                                break;
                        }

                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return list;
        }

        private void prepareDBList() {
            // The id is read from preferences only while it still holds the not-loaded value, so
            // later calls keep the id found the first time.
            if (mCloudId == 999999L) {
                mCloudId = Sys.getCloudPCInfoInGlobalSP(PhotoSyncService.this, "cloud_pc_device_id", 999999L);
            }

            // load cloud media db
            mPsnUri = CloudMediaManager.getMediaTableUri(PhotoSyncService.this, 0, mCloudId, 2);
            // Runs on every call, before anything is read, removing every row whose source is 0
            // from the media table.
            mResolver.delete(mPsnUri, "source=0", null);

            // The caches are service fields, so this load happens once per service instance. Every
            // later sync, even on a new SyncThread, uses the in-memory lists that the syncs
            // maintain.
            if (mDBCloudList == null) {
                mDBCloudList = new ArrayList<AdapterPhotoItem>();
                mDBPCSList = new ArrayList<AdapterPhotoItem>();
                mDBLocalList = new ArrayList<AdapterPhotoItem>();

                Cursor cursor = mResolver.query(mPsnUri, PROJECTION_ALL_PHOTOS, null, null,
                        "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");

                // The list that parseData returns is not used; only its side effect of filling the
                // three caches is needed.
                parseData(cursor);
            }
        }

        private void prepareShareDBList() {
            // Unlike prepareDBList, this rereads the shared-by-me rows on every call, so each
            // share sync compares against what is currently stored.
            if (mDBShareByMeList == null) {
                mDBShareByMeList = new ArrayList<AdapterPhotoItem>();
            }

            ShareDBManager.ShareItemDBManager shareItemDBManager = new ShareDBManager.ShareItemDBManager();
            mDBShareByMeList.clear();

            mDBShareByMeList = ShareDBManager.ShareItemDBManager.getSharePhotoItem(PhotoSyncService.this);
        }

        private void prepareShareWithMeDBList() {
            // Rereads the shared-with-me rows on every call, like prepareShareDBList, and replaces
            // the list object.
            if (mDBShareWithMeList == null) {
                mDBShareWithMeList = new ArrayList<AdapterPhotoItem>();
            }

            ShareDBManager.ShareWithMeItemDBManager shareItemDBManager = new ShareDBManager.ShareWithMeItemDBManager();
            mDBShareWithMeList.clear();

            mDBShareWithMeList = ShareDBManager.ShareWithMeItemDBManager.getShareWithMePhotoItem(PhotoSyncService.this);
        }


        /**
         * Reconciles camera photos in MediaStore with the table. Each device photo either claims
         * one candidate row or becomes a new local row. A claim is made by local id, or by
         * original path, in which case the row's metadata is refreshed from the file. Unclaimed
         * local rows are deleted, and unclaimed PCS or cloud rows lose their local file data. The
         * result is HAS_CHANGE only when rows were inserted or deleted.
         */
        private int syncLocal() {
            prepareDBList();
            int result = SYNC_RESULT_SUCCESS_NO_CHANGE;
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
            ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();

            ArrayList<AdapterPhotoItem> localList = null;
            long start;
            long syncStart = System.currentTimeMillis();
            Log.i(TAG, "start to sync local DB");
            /*
             * Only collect some item in the current same data source base on list
             */

            tempDBList.addAll(mDBLocalList);
            // The candidates are all local rows, the PCS rows that have a local id, and the cloud
            // rows that have either a local id or an original path. Cloud and PCS rows without a
            // device link cannot be claimed, so they are never touched here.
            for (AdapterPhotoItem pcs : mDBPCSList) {
                if (pcs.localId != 0) {
                    tempDBList.add(pcs);
                }
            }
            for (AdapterPhotoItem cloud : mDBCloudList) {
                if (cloud.localId != 0) {
                    tempDBList.add(cloud);
                } else if (!TextUtils.isEmpty(cloud.localOriginalPath)) {
                    tempDBList.add(cloud);
                }
            }

            /*
             * Query from local to check whether Item exist or not
             */
            start = System.currentTimeMillis();
            Log.i(TAG, "start query local photo");
            // Only photos in the default camera bucket and the extra camera buckets, with a
            // non-empty DATA path, are considered.
            Cursor c = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_PHOTO,
                    getCameraSelection(mExtCameraBucketIds), null, ORDER_BY_LOCAL_DATE_DESC);
            Log.i(TAG, "query local photo: " + (System.currentTimeMillis() - start) + "ms");

            start = System.currentTimeMillis();
            if (c != null && c.moveToFirst()) {
                Log.i(TAG, "local photo count: " + c.getCount());
                localList = new ArrayList<AdapterPhotoItem>();
                do {
                    int localId = c.getInt(COL_IDX_LOCAL_PHOTO_ID);
                    String path = c.getString(COL_IDX_LOCAL_PHOTO_DATA);

                    boolean exist = false;
                    // The first match wins. A candidate with a nonzero local id equal to this
                    // photo's id is claimed without any update. Otherwise, a candidate whose
                    // original path equals the photo's path is claimed and refreshed.
                    for (AdapterPhotoItem local : tempDBList) {
                        // check to see if the local, pcs or cloud original path is updated
                        if (local.localId != 0 && local.localId == localId) {
                            exist = true;
                            // The removal is followed at once by break. Without the break, the
                            // next step of the for-each iterator would throw
                            // ConcurrentModificationException.
                            tempDBList.remove(local);
                            break;
                        } else if (local.localOriginalPath.equals(path)) {
                            exist = true;
                            tempDBList.remove(local);

                            // found db item ( local, PCS, Cloud), update it's metadata
                            AdapterPhotoItem item = new AdapterPhotoItem();
                            item.parseLocalPhoto(c);
                            ContentValues cv = item.getContentValues();
                            // source is dropped so the refresh cannot change which kind of row
                            // this is. The WHERE clause pins both the object id and the row's own
                            // source, so rows of other sources that share the object id are left
                            // alone.
                            cv.remove("source");
                            int count = mResolver.update(mPsnUri, cv, "object_id='"
                                    + local.objectId + "' AND source=" + local.source, null);
                            Log.i(TAG, "update metadata which original from this device, count: " + count);

							// update db item's local item id
                            local.localId = localId;
                            local.status = 8;
                            local.pined = true;
                            break;
                        }
                    }

                    // Only photos that claimed no candidate are parsed for insertion. Matched
                    // photos were already handled above.
                    if (!exist) {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        item.parseLocalPhoto(c);
                        localList.add(item);
                    }
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
            Log.i(TAG, "parsed local photo: " + (System.currentTimeMillis() - start) + "ms");

            // New rows are batched so the whole set goes in with a few bulkInsert calls instead of
            // one insert per photo.
            if (localList != null && localList.size() > 0) {
                start = System.currentTimeMillis();
                Log.i(TAG, "start to add new local photo to DB");

                // Read once for the batch. When it is set, each new local photo reports an
                // auto_archive_upload event, carrying Build.BRAND, through the data-access
                // service.
                boolean isPicStreamChecked = Sys.isPicStreamChecked(PhotoSyncService.this.getApplicationContext());
                for (AdapterPhotoItem local : localList) {
                    // Only items whose source is 1 after parsing are considered; any others are
                    // neither inserted nor cached.
                    if (local.source == 1) {
                        checkSpecialFormat(local);

                        // check if the local copy of PicStream is already a PicStream
                        boolean isPCS = false;
                        // A photo whose path equals a PCS row's original path is not inserted, so
                        // the same file is not stored both as a PCS row and as a local row.
                        for (AdapterPhotoItem pcs : mDBPCSList) {
                            if (local.localOriginalPath.equals(pcs.localOriginalPath)) {
                                isPCS = true;
                                break;
                            }
                        }

                        if (!isPCS) {
                            if (isPicStreamChecked){
                                HashMap<String, String> map = new HashMap<String, String>();
                            	map.put("deviceBrand", Build.BRAND);
                            	mDataAccessService.reportEvent("appEventTracking", "auto_archive_upload", map);
                            }

                            valuesList.add(local.getContentValues());
                            mDBLocalList.add(local);
                            result = SYNC_RESULT_SUCCESS_HAS_CHANGE;

                            // Inserts are flushed every 300 rows, and the rest after the loop.
                            // Example: 650 new photos produce bulk inserts of 300, 300 and 50.
                            if (valuesList.size() >= 300) {
                                mResolver.bulkInsert(mPsnUri, valuesList.toArray(new ContentValues[valuesList.size()]));
                                valuesList.clear();
                            }
                        }
                    }
                }

                if (valuesList.size() > 0) {
                    mResolver.bulkInsert(mPsnUri, valuesList.toArray(new ContentValues[valuesList.size()]));
                    valuesList.clear();
                }
                localList.clear();
                Log.i(TAG, "add finish: " + (System.currentTimeMillis() - start) + "ms");
            }

            /*
             * If list of tempDBLocalList has item, that means the local file of this item has been deleted
             * Remove it from DB, or update to clear its local file info
             */
            if (tempDBList.size() > 0) {
                // Candidates still in tempDBList claimed no MediaStore photo, meaning their file
                // is no longer in the camera buckets.
                start = System.currentTimeMillis();
                Log.i(TAG, "start to remove deleted local photo from DB");
                // get a list key (item id) string contain two media source
                // local photo can delete completely, PCS and cloud only remove local item info
                String deleteSelection = null;
                String updateSelection = null;
                // Leftover candidates build two id lists. Source-1 rows go into a DELETE that also
                // requires source=1, and they leave the local cache. All other rows go into an
                // UPDATE that clears their paths and local_id, and their cache copies are cleared
                // in place. Example: leftover ids 4 (local) and 9 (cloud) give '_id IN(4) AND
                // source=1' and '_id IN(9)'.
                for (AdapterPhotoItem item : tempDBList) {
                    if (item.source == 1) {
                        // delete
                        if (deleteSelection == null) {
                            deleteSelection = "_id IN(" + item.id;
                        } else {
                            deleteSelection += ", " + item.id;
                        }

                        // delete local photo db item
                        mDBLocalList.remove(item);
                    } else {
                        // update
                        if (updateSelection == null) {
                            updateSelection = "_id IN(" + item.id;
                        } else {
                            updateSelection += ", " + item.id;
                        }

                        // clear PCS or cloud item local item info
                        item.localOriginalPath = null;
                        item.localCopyPath = null;
                        item.localId = 0;
                    }
                }

                if (deleteSelection != null) {
                    deleteSelection += ") AND source=1";
                    mResolver.delete(mPsnUri, deleteSelection, null);
                    tempDBList.clear();

                    Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start) + "ms");
                    // Only deletions count as a change. Clearing local data on PCS or cloud rows
                    // leaves the result as it was.
                    result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                }

                if (updateSelection != null) {
                    updateSelection += ")";
                    // The paths are set to empty strings, while local_id is set to SQL NULL,
                    // matching the zero that the cache copy gets above.
                    ContentValues cv = new ContentValues();
                    cv.put("local_original_path", "");
                    cv.put("local_copy_path", "");
                    cv.putNull("local_id");

                    int count = mResolver.update(mPsnUri, cv, updateSelection, null);
                    Log.i(TAG, "update deleted local photo, count: " + count);
                }
            }

            Log.i(TAG, "local photo finish sync: " + (System.currentTimeMillis() - syncStart) + "ms");
            return result;
        }

        /**
         * Sets mPhotoType from the file at localOriginalPath. An MPO that loads and supports
         * FreeFocus gets 2; one that loads without FreeFocus gets 4. If the MPO wrapper fails
         * (init returns -1 or throws), a photo-with-sound file gets 1. Everything else gets 0,
         * including a wrapper that initialized but reports not loaded.
         */
        private void checkSpecialFormat(AdapterPhotoItem item) {
            Log.d("TAG", "checkSpecialFormat start");
            MpoFileWrapper mpoFileWrapper = new MpoFileWrapper(item.localOriginalPath);
            try {
                boolean loadOk = mpoFileWrapper.init(new MpoFileWrapper.LoadingCallBack() {
                    @Override
                    public void onLoading(int percentage) {
                        L.d(TAG, "loading mpo, percentage=" + percentage);
                    }
                }) != -1;
                if (!loadOk) {
                    mpoFileWrapper = null;
                }
            } catch (Exception e) {
                L.d(TAG, "loading mpo has some problem, error=" + e.getLocalizedMessage());
                mpoFileWrapper = null;
                e.printStackTrace();
            }
            int special_format_flag=0;
            if (mpoFileWrapper != null) {
                L.i(TAG, "MPO picture, check MPO type...");
                if (mpoFileWrapper.isLoaded()) {
                    if (mpoFileWrapper.isSupportFreeFocus()) {
                        L.d(TAG, "the picture is FREEFOCUS.");
                        special_format_flag = 2;
                    } else {
                        L.d(TAG, "the picture is MULTE_ANGLE_VIEW.");
                        special_format_flag = 4;
                    }
                }
            } else {
                L.i(TAG, "normal picture, check is photo with sound file...");
                if (PhotoWithSoundWrapper.isPhotoWithSound(item.localOriginalPath)) {
                    L.d(TAG, "the picture is photo with sound file.");
                    special_format_flag = 1;
                }else{
                	L.d(TAG, "the picture isn't photo with sound file...");
                }
            }
            item.mPhotoType = special_format_flag;
        }

        private boolean checkPcsUrlCorrectness(String dbItemUrl, String url) {
            boolean matches = true;
            final String DOWNLOAD_URL_REG = "/picstream/file/|\\?compId=|&type=";

            if (TextUtils.isEmpty(dbItemUrl) || TextUtils.isEmpty(url)) {
                return matches;
            }

            String[] dbItemSplit = dbItemUrl.split(DOWNLOAD_URL_REG);
            String[] urlSplit = url.split(DOWNLOAD_URL_REG);

            if (dbItemSplit == null || urlSplit == null
                    || dbItemSplit.length != urlSplit.length
                    || dbItemSplit.length <= 1) {
                return matches;
            }

            //lets see the url split to pieces to see if the synced url matches the DB item url
            for (int i = 1; i < dbItemSplit.length; i++) {
                if (!dbItemSplit[i].equals(urlSplit[i])) {
                    return false;
                }
            }

            return matches;
        }

        /*
         * Query PicStream items, parse them into item list,
         * then loop through the item list to see if there has anything need to be updated to database
         */
        private int syncPCS() {
            // The candidates are the PCS rows plus any cloud rows that carry a PCS thumbnail URL.
            // Each remote item is matched by comp id. A matched row gets any changed URLs written
            // back and is claimed; an unmatched item becomes a new row unless it merges into a
            // cloud or local row. Leftover candidates are deleted or stripped of their PCS data.
            int result = SYNC_RESULT_SUCCESS_NO_CHANGE;
            if (!mHasAccount) {
                return result;
            }

            prepareDBList();
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
            ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();

            ArrayList<AdapterPhotoItem> PCSList = null;
            long start;
            long syncStart = System.currentTimeMillis();
            Log.i(TAG, "start to sync PCS DB");
            /*
             * Only collect some item in the current same data source base on list
             */
            tempDBList.clear();

            tempDBList.addAll(mDBPCSList);
            for (AdapterPhotoItem cloud : mDBCloudList) {
                if (cloud.pcsThumbnailUrl != null) {
                    tempDBList.add(cloud);
                }
            }

            /*
             * Query PicStream to check whether Item exist or not
             */
            start = System.currentTimeMillis();
            Log.i(TAG, "start query PCS");
            try {
                // An SDK exception here returns NO_CHANGE and skips the insert and delete phases
                // entirely, so no row is removed because of a failed query.
                PcsManager pcsMgr = mCcdiClient.getPcsManager();
                List<CcdiRpc.PicStreamQueryObject> tempList = pcsMgr.queryItem(null, null);
                Log.i(TAG, "query PCS: " + (System.currentTimeMillis() - start) + "ms");

                start = System.currentTimeMillis();
                if (tempList != null && tempList.size() > 0) {
                    Log.i(TAG, "PCS count: " + tempList.size());
                    PCSList = new ArrayList<AdapterPhotoItem>();
                    for (CcdiRpc.PicStreamQueryObject pcs : tempList) {
                        if (pcs.hasPcdo() && pcs.getPcdo().hasPicstreamItem()) {
                            // Items missing any of the three URLs are ignored completely. They
                            // neither refresh nor claim a stored row, so a stored row with the
                            // same comp id stays in tempDBList and is deleted or stripped below.
                            if (!pcs.hasFullResUrl() || !pcs.hasLowResUrl() || !pcs.hasThumbnailUrl()) {
                                continue;
                            }

                            boolean exist = false;
                            for (AdapterPhotoItem dbPcs : tempDBList) {
                                // The first candidate with an equal comp id is claimed; removing
                                // it and breaking keeps the iteration valid.
                                if (pcs.getPcdo().getCompId().equals(dbPcs.compId)) {
                                    ContentValues cv = null;
                                    if (!checkPcsUrlCorrectness(dbPcs.pcsFullResolutionUrl, pcs.getFullResUrl())) {
                                        dbPcs.pcsFullResolutionUrl = pcs.getFullResUrl();
                                        cv = new ContentValues();
                                        cv.put("full_resolution_url", dbPcs.pcsFullResolutionUrl);
                                    }
                                    if (!checkPcsUrlCorrectness(dbPcs.pcsLowResolutionUrl, pcs.getLowResUrl())) {
                                        dbPcs.pcsLowResolutionUrl = pcs.getLowResUrl();
                                        cv = (cv != null) ? cv : new ContentValues();
                                        cv.put("low_resolution_url", dbPcs.pcsLowResolutionUrl);
                                    }
                                    if (!checkPcsUrlCorrectness(dbPcs.pcsThumbnailUrl, pcs.getThumbnailUrl())) {
                                        dbPcs.pcsThumbnailUrl = pcs.getThumbnailUrl();
                                        cv = (cv != null) ? cv : new ContentValues();
                                        cv.put("thumbnail_url", dbPcs.pcsThumbnailUrl);
                                    }
                                    // At most one UPDATE is issued per matched row, containing
                                    // only the URL columns that failed checkPcsUrlCorrectness.
                                    if (cv != null) {
                                        int count = mResolver.update(mPsnUri, cv, "_id IN(" + dbPcs.id + ")", null);
                                        Log.i(TAG, "update PicStream urls, count: " + count);
                                    }
                                    exist = true;

                                    tempDBList.remove(dbPcs);
                                    break;
                                }
                            }
                            if (!exist) {
                                AdapterPhotoItem item = new AdapterPhotoItem();
                                // New items are parsed and their special format is read from the
                                // local original path before they are merged or inserted.
                                item.parsePSC(pcs);

                                checkSpecialFormat(item);
                                PCSList.add(item);
                            }
                        }
                    }
                }
                Log.i(TAG, "parsed PCS: " + (System.currentTimeMillis() - start) + "ms");
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return result;
            }

            if (PCSList != null && PCSList.size() > 0) {
                start = System.currentTimeMillis();
                Log.i(TAG, "start to add new PCS to DB");
                for (AdapterPhotoItem pcs : PCSList) {
                    long start1 = System.currentTimeMillis();
                    Log.i(TAG, "start to check is PCS already become metadata in DB");
                    // check if PicStream information is contained by metadata item
                    int localIdCount = 0;
                    boolean isCloud = false;
                    String deleteLocalSelection = null;
                    // A new PCS item whose comp id equals a cached cloud row's is merged into that
                    // row, not inserted. If the thumbnail URL differs, the row is rewritten with
                    // the PCS values except status. A local row with the same original path is
                    // then queued for deletion and removed from the local cache.
                    for (AdapterPhotoItem cloud : mDBCloudList) {
                        if (!TextUtils.isEmpty(cloud.compId) && cloud.compId.equals(pcs.compId)) {
                            isCloud = true;

                            if (cloud.pcsThumbnailUrl == null || !cloud.pcsThumbnailUrl.equals(pcs.pcsThumbnailUrl)) {
                                // update
                                ContentValues cv = pcs.getContentValues();
                                // status is removed so the merge keeps the row's current status,
                                // such as a pinned status set by syncLocal.
                                cv.remove("status");
                                mResolver.update(mPsnUri, cv, "object_id='" + cloud.objectId + "' AND source=2", null);
                            }

                            // check if the same of metadata is already a local photo
                            long start2 = System.currentTimeMillis();
                            Log.i(TAG, "has metadata, start to check is the same local photo in DB");
                            for (AdapterPhotoItem local : mDBLocalList) {
                                if (pcs.localOriginalPath.equals(local.localOriginalPath)) {
                                    if (localIdCount == 0) {
                                        deleteLocalSelection = "local_id IN(" + local.localId;
                                    } else {
                                        deleteLocalSelection += ", " + local.localId;
                                    }
                                    mDBLocalList.remove(local);
                                    break;
                                }
                            }
                            Log.i(TAG, "check if local photo in DB finish: " + (System.currentTimeMillis() - start2) + "ms");

                            break;
                        }
                    }
                    Log.i(TAG, "check is metadat finish: " + (System.currentTimeMillis() - start1) + "ms");

                    // found and update metadata item ok, lets remove the duplicated local item
                    if (deleteLocalSelection != null) {
                        long start2 = System.currentTimeMillis();
                        Log.i(TAG, "start to delete duplicated local photo");
                        deleteLocalSelection += ") AND source=1";
                        mResolver.delete(mPsnUri, deleteLocalSelection, null);
                        Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start2) + "ms");
                    }

                    // Without a cloud match, a local row with the same original path takes the PCS
                    // values, except status. The item then joins the PCS cache carrying that row's
                    // local id, paths and special-format type. Otherwise the item is inserted as a
                    // new PCS row, the only case counted as a change.
                    if (!isCloud) {
                        start1 = System.currentTimeMillis();
                        Log.i(TAG, "start to check is PCS already a local photo in DB");
                        boolean isLocal = false;
                        for (AdapterPhotoItem local : mDBLocalList) {
                            if (pcs.localOriginalPath.equals(local.localOriginalPath)) {
                                ContentValues cv = pcs.getContentValues();
                                cv.remove("status");
                                mResolver.update(mPsnUri, cv, "local_id=" + local.localId
                                        + " AND source=1", null);

                                mDBLocalList.remove(local);

                                pcs.localId = local.localId;
                                pcs.localOriginalPath = local.localOriginalPath;
                                pcs.localCopyPath = local.localCopyPath;
                                pcs.mPhotoType = local.mPhotoType;

                                mDBPCSList.add(pcs);

                                isLocal = true;
                                break;
                            }
                        }
                        Log.i(TAG, "check finish: " + (System.currentTimeMillis() - start1) + "ms");

                        if (!isLocal) {
                            valuesList.add(pcs.getContentValues());
                            mDBPCSList.add(pcs);
                            result = SYNC_RESULT_SUCCESS_HAS_CHANGE;

                            if (valuesList.size() >= 300) {
                                mResolver.bulkInsert(mPsnUri, valuesList.toArray(new ContentValues[valuesList.size()]));
                                valuesList.clear();
                            }
                        }
                    }
                }

                if (valuesList.size() > 0) {
                    mResolver.bulkInsert(mPsnUri, valuesList.toArray(new ContentValues[valuesList.size()]));
                    valuesList.clear();
                }
                PCSList.clear();
                Log.i(TAG, "add finish: " + (System.currentTimeMillis() - start) + "ms");
            }

            /*
             * If list of tempDBPCSList has item, that means the PCS of this item has been deleted
             * Remove it from DB, or update to clear its PCS url info
             */
            if (tempDBList.size() > 0) {
                start = System.currentTimeMillis();
                Log.i(TAG, "start to remove deleted PCS from DB");
                // get a list key (item id) string contain two media source
                // PCS can delete completely, cloud only remove PCS item info
                String deleteSelection = null;
                String updateSelection = null;
                // Leftover source-6 rows are deleted. Leftover cloud rows keep their row but lose
                // their PCS URLs and title: empty strings in the table and null in the cache. The
                // null also drops them from the next run's candidates, since that filter needs a
                // non-null thumbnail URL.
                for (AdapterPhotoItem item : tempDBList) {
                    if (item.source == 6) {
                        // delete
                        if (deleteSelection == null) {
                            deleteSelection = "_id IN(" + item.id;
                        } else {
                            deleteSelection += ", " + item.id;
                        }

                        // delete PicStream db item
                        mDBPCSList.remove(item);
                    } else {
                        // update
                        if (updateSelection == null) {
                            updateSelection = "_id IN(" + item.id;
                        } else {
                            updateSelection += ", " + item.id;
                        }

                        // clear cloud item PicStream info
                        item.pcsThumbnailUrl = null;
                        item.pcsLowResolutionUrl = null;
                        item.pcsFullResolutionUrl = null;
                        item.ptitle = null;
                    }
                }

                if (deleteSelection != null) {
                    deleteSelection += ") AND source=6";
                    mResolver.delete(mPsnUri, deleteSelection, null);
                    tempDBList.clear();

                    Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start) + "ms");
                    result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                }

                // Clearing PCS data from cloud rows does not change the result; only the deletion
                // above counts.
                if (updateSelection != null) {
                    updateSelection += ")";
                    ContentValues cv = new ContentValues();
                    cv.put("thumbnail_url", "");
                    cv.put("full_resolution_url", "");
                    cv.put("low_resolution_url", "");
                    cv.put("picstream_title", "");

                    int count = mResolver.update(mPsnUri, cv, updateSelection, null);
                    Log.i(TAG, "update deleted PCS, count: " + count);
                }
            }

            Log.i(TAG, "PCS finish sync: " + (System.currentTimeMillis() - syncStart) + "ms");
            return result;
        }

        /*
         * Query metadata from media server, parse it into item list,
         * then loop through the item list to see if there has anything need to be updated to database
         */
        private int syncCloud() {
            // Reconciles cloud metadata with the source-2 rows. It then rebuilds the
            // object-to-collection relation table from the same metadata and finally syncs the
            // collection table. The returned result covers the media rows and the relation table;
            // the collection sync's result only decides whether thumbnails are fetched.
            int result = SYNC_RESULT_SUCCESS_NO_CHANGE;
            if (!mHasAccount) {
                return result;
            }

            prepareDBList();
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
            ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();
            ArrayList<AdapterPhotoItem> metaList = null;
            long start;
            long syncStart = System.currentTimeMillis();
            Log.i(TAG, "start to sync cloud DB");
            /*
             * Only collect some item in the current same data source base on list
             */
            tempDBList.clear();
            // Every cached cloud row is a candidate; any row not claimed by a metadata record is
            // deleted below.
            tempDBList.addAll(mDBCloudList);

            start = System.currentTimeMillis();
            Log.i(TAG, "start query metadata");
            List<MediaMetadata.MCAMetadataQueryObject> rawMetadata = null;
            HashMap<String, ArrayList<String>> objectIdColIdListMap = new HashMap<String, ArrayList<String>>();
            // The query is skipped when the cloud PC id is -1. metaList then stays null, so no new
            // rows are added.
            if (mCloudId != -1L) {
                try {
                    rawMetadata = mCcdiClient.getRawMetaData(mCloudId, "", "", 3);
                    Log.i(TAG, "query metadata: " + (System.currentTimeMillis() - start) + "ms");
                    start = System.currentTimeMillis();
                    if (rawMetadata != null) {
                        Log.i(TAG, "metadata count: " + rawMetadata.size());
                        HashMap<String, MediaMetadata.MCAMetadataQueryObject> objectIdMetaMap =
                                new HashMap<String, MediaMetadata.MCAMetadataQueryObject>();
                        // Records without a photo item are ignored. The first record per object id
                        // is kept for comparison, while every record adds its collection to that
                        // object's list. Example: two records for object A, in collections C1 and
                        // C2 with empty album references, give one entry for A in objectIdMetaMap
                        // and A -> [C1, C2] in objectIdColIdListMap.
                        for (MediaMetadata.MCAMetadataQueryObject meta : rawMetadata) {
                            if (meta.hasCdo() && meta.getCdo().hasPhotoItem()) {
                                String objectId = meta.getCdo().getObjectId();
                                if (!objectIdMetaMap.containsKey(objectId)) {
                                    objectIdMetaMap.put(objectId, meta);
                                }

                                String collectionId = meta.getCollectionId();
                                // A non-empty album reference takes precedence over the query
                                // object's collection id. The same rule applies when existing rows
                                // are compared below.
                                if (!TextUtils.isEmpty(meta.getCdo().getPhotoItem().getAlbumRef())) {
                                    collectionId = meta.getCdo().getPhotoItem().getAlbumRef();
                                }
                                ArrayList<String> albumRefList;
                                if (!objectIdColIdListMap.containsKey(objectId)) {
                                    albumRefList = new ArrayList<String>();
                                    objectIdColIdListMap.put(objectId, albumRefList);
                                } else {
                                    albumRefList = objectIdColIdListMap.get(objectId);
                                }
                                albumRefList.add(collectionId);
                            }
                        }

                        metaList = new ArrayList<AdapterPhotoItem>();
                        // A HashMap's iteration order is unspecified, so new cloud rows are not
                        // inserted in the order the metadata arrived.
                        for (MediaMetadata.MCAMetadataQueryObject meta : objectIdMetaMap.values()) {
                            boolean exist = false;
                            for (AdapterPhotoItem dbCloud : tempDBList) {
                                if (meta.getCdo().getObjectId().equals(dbCloud.objectId)) {
                                    ContentValues cv = null;
                                    MediaMetadata.ImageItemFields imageItem = meta.getCdo().getPhotoItem();
                                    String metaCollectionId = meta.getCollectionId();
                                    if (!TextUtils.isEmpty(imageItem.getAlbumRef())) {
                                        metaCollectionId = imageItem.getAlbumRef();
                                    }
                                    // The collection id is compared using the same album-reference
                                    // rule as above, so a record whose album reference is set
                                    // never causes a collection update to its own query
                                    // collection.
                                    if (!dbCloud.collectionId.equals(metaCollectionId)) {
                                        dbCloud.collectionId = metaCollectionId;
                                        cv = new ContentValues();
                                        cv.put("collection_id_ref", dbCloud.collectionId);
                                    }

                                    // Orientation is the only other field refreshed on existing
                                    // rows. Both changes go into a single UPDATE by _id.
                                    int metaOrientation = imageItem.getOrientation();
                                    if (dbCloud.orientation != metaOrientation) {
                                        dbCloud.orientation = metaOrientation;
                                        if (cv == null) {
                                            cv = new ContentValues();
                                        }
                                        cv.put("orientation", dbCloud.orientation);
                                    }

                                    // update item to sqlite
                                    if (cv != null) {
                                        mResolver.update(mPsnUri, cv, "_id=" + dbCloud.id, null);
                                    }

                                    exist = true;
                                    tempDBList.remove(dbCloud);
                                    break;
                                }
                            }
                            if (!exist) {
                                AdapterPhotoItem item = new AdapterPhotoItem();
                                item.parseCloudPhoto(meta, mCloudId);
                                metaList.add(item);
                            }
                        }
                    }
                    Log.i(TAG, "parsed metadata: " + (System.currentTimeMillis() - start) + "ms");
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    return result;
                }
            }

            if (metaList != null && metaList.size() > 0) {
                start = System.currentTimeMillis();
                Log.i(TAG, "start to add new metadata to DB");
                for (AdapterPhotoItem cloud : metaList) {
                    long start1 = System.currentTimeMillis();
                    Log.i(TAG, "start to check is metadata already a PCS in DB");
                    // check if the metadata is already a PCS
                    boolean isPCS = false;
                    // A new cloud object with a cached PCS row of the same comp id updates that
                    // row with its values, except status. It takes over the PCS URLs and title in
                    // the cache and moves from the PCS cache to the cloud cache. A merge is not
                    // counted as a change.
                    for (AdapterPhotoItem pcs : mDBPCSList) {
                        if (!TextUtils.isEmpty(cloud.compId) && cloud.compId.equals(pcs.compId)) {
                            isPCS = true;
                            ContentValues cv = cloud.getContentValues();
                            cv.remove("status");
                            mResolver.update(mPsnUri, cv, "comp_id=" + cloud.compId + " AND source=6", null);

                            mDBPCSList.remove(pcs);

                            cloud.pcsThumbnailUrl = pcs.pcsThumbnailUrl;
                            cloud.pcsFullResolutionUrl = pcs.pcsFullResolutionUrl;
                            cloud.pcsLowResolutionUrl = pcs.pcsLowResolutionUrl;
                            cloud.ptitle = pcs.ptitle;

                            mDBCloudList.add(cloud);
                            break;
                        }
                    }
                    Log.i(TAG, "check finish: " + (System.currentTimeMillis() - start1) + "ms");

                    if (!isPCS) {
                        valuesList.add(cloud.getContentValues());
                        mDBCloudList.add(cloud);
                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;

                        if (valuesList.size() >= 300) {
                            mResolver.bulkInsert(mPsnUri, valuesList.toArray(new ContentValues[valuesList.size()]));
                            valuesList.clear();
                        }
                    }
                }

                if (valuesList.size() > 0) {
                    mResolver.bulkInsert(mPsnUri, valuesList.toArray(new ContentValues[valuesList.size()]));
                    valuesList.clear();
                }
                metaList.clear();
                Log.i(TAG, "add finish: " + (System.currentTimeMillis() - start) + "ms");
            }

            /*
             * If list of tempDBCloudList has item, that means the metadata of this item has been deleted
             * Remove it from DB
             */
            if (tempDBList.size() > 0) {
                start = System.currentTimeMillis();
                Log.i(TAG, "start to remove deleted metadata from DB");
                // get a list key (item id) string
                String selection = "_id IN(";
                // Every leftover cloud row is deleted in a single statement. Example: ids 3 and 8
                // give '_id IN(3, 8) AND source=2'.
                for (int index = 0; index < tempDBList.size(); index++) {
                    AdapterPhotoItem item = tempDBList.get(index);
                    if (index == 0) {
                        selection += String.valueOf(item.id);
                    } else {
                        selection += ", " + item.id;
                    }

                    // delete cloud db item
                    mDBCloudList.remove(item);
                }
                selection += ") AND source=2";

                mResolver.delete(mPsnUri, selection, null);
                tempDBList.clear();

                Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start) + "ms");
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }


            // Each stored relation row uses up one matching object-and-collection pair from
            // objectIdColIdListMap; a row with nothing left to match is deleted. Pairs never used
            // up are inserted afterwards. Example: map A -> [C1, C2] and rows (A, C1), (A, C3)
            // delete (A, C3) and insert (A, C2). Duplicate rows beyond the metadata count are
            // deleted too.
            Uri relationTableUrl = CloudMediaManager.getMediaTableUri(PhotoSyncService.this, 2, mCloudId, 2);
            if (relationTableUrl != null) {
                Log.i(TAG, "start to sync album relation table");
                HashMap<String, ArrayList<Integer>> deletedMap = new HashMap<String, ArrayList<Integer>>();

                start = System.currentTimeMillis();
                // Ordering by _id decides which of several duplicate rows survives: the one with
                // the lowest id uses up the pair first.
                Cursor cr = mResolver.query(relationTableUrl, PROJECTION_ALBUM_RELATION, null, null, "_id");
                Log.i(TAG, "query album relation table: " + (System.currentTimeMillis() - start) + "ms");
                start = System.currentTimeMillis();
                if (cr != null && cr.moveToFirst()) {
                    do {
                        int id = cr.getInt(0);
                        String objectId = cr.getString(1);
                        String collectionRef = cr.getString(2);

                        boolean isDeleted = false;
                        // Objects absent from the metadata (including every object when the query
                        // was skipped) have all of their relation rows deleted.
                        if (objectIdColIdListMap.containsKey(objectId)) {
                            ArrayList<String> refList = objectIdColIdListMap.get(objectId);
                            if (refList.contains(collectionRef)) {
                                refList.remove(collectionRef); // this data exist
                                if (refList.size() == 0) {
                                    objectIdColIdListMap.remove(objectId);
                                }
                            } else {
                                isDeleted = true;
                            }
                        } else {
                            isDeleted = true;
                        }

                        if (isDeleted) {
                            ArrayList<Integer> refList;
                            if (deletedMap.containsKey(objectId)) {
                                refList = deletedMap.get(objectId);
                            } else {
                                refList = new ArrayList<Integer>();
                                deletedMap.put(objectId, refList);
                            }
                            if (refList != null) {
                                refList.add(id);
                            }
                        }
                    } while (cr.moveToNext());
                }
                if (cr != null) {
                    cr.close();
                }
                Log.i(TAG, "parsed album relation table: " + (System.currentTimeMillis() - start) + "ms");

                // Grouping by object id does not affect the statement; all ids are joined into one
                // IN list.
                if (deletedMap.size() > 0) {
                    String selection = null;
                    Log.i(TAG, "delete non-exist data from album relation table");
                    for (ArrayList<Integer> idList : deletedMap.values()) {
                        for (Integer id : idList) {
                            if (selection == null) {
                                selection = "_id IN(" + id;
                            } else {
                                selection += ", " + id;
                            }
                        }
                    }

                    if (selection != null) {
                        selection += ")";
                        int count = mResolver.delete(relationTableUrl, selection, null);
                        Log.i(TAG, "delete from relation table: " + count);
                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                    }
                }

                // Each remaining pair becomes a new relation row stamped with the current cloud PC
                // id.
                if (objectIdColIdListMap.size() > 0) {
                    Log.i(TAG, "add new data to album relation table");
                    valuesList.clear();
                    Set<String> objectIdList = objectIdColIdListMap.keySet();
                    for (String objectId : objectIdList) {
                        ArrayList<String> refList = objectIdColIdListMap.get(objectId);
                        for (String colId : refList) {
                            ContentValues cv = new ContentValues();
                            cv.put("object_id", objectId);
                            cv.put("collection_id_ref", colId);
                            cv.put("cloud_pc_id_ref", mCloudId);

                            valuesList.add(cv);
                        }
                    }

                    if (valuesList.size() > 0) {
                        mResolver.bulkInsert(relationTableUrl, valuesList.toArray(new ContentValues[valuesList.size()]));
                        valuesList.clear();
                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                    }
                }
            }

            Log.i(TAG, "Cloud finish sync: " + (System.currentTimeMillis() - syncStart) + "ms");

            // The collection sync runs after the relation work whether or not anything changed,
            // using a second metadata query. If that query throws, null metadata is passed on.
            HashMap<String, String> thumbRefHashMap = new HashMap<String, String>();
            rawMetadata = null;
            try {
                rawMetadata = mCcdiClient.getRawMetaData(mCloudId, "", "", 7);
            } catch (AcerCloudException e) {
                L.e(TAG, "getRawMetaData error: " + e.getMessage());
                e.printStackTrace();
            }

            int colResult = CloudMediaManager.syncCollectionTable(PhotoSyncService.this, mCloudId, 2,
                    null, thumbRefHashMap, rawMetadata, mCcdiClient);

            // try to fetch collection thumbnails
            if (colResult == SYNC_RESULT_SUCCESS_HAS_CHANGE) {
                // Thumbnails are fetched only when the collection sync reports a change.
                downloadColThumb(mCloudId, thumbRefHashMap);
            }

            return result;
        }

        /**
         * Mirrors the shared-by-me list into the share item table. It then derives one album row
         * per share album id (photo count, total size, cover and recipients) and finally a
         * recipient table counting how many albums list each address. Changes to items or albums
         * return HAS_CHANGE; recipient-table writes do not affect the result.
         */
        private int syncShareByMe() {
            int result = SYNC_RESULT_SUCCESS_NO_CHANGE;

            // Nothing is compared or written without a signed-in account and a share manager.
            if (!mHasAccount || mShareManager == null) {
                return result;
            }

            prepareShareDBList();
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
            ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();
            ShareDBManager.ShareItemDBManager shareItemDBManager = new ShareDBManager.ShareItemDBManager();

            Log.i(TAG, "start to sync Share By Me DB");
            /*
             * Only collect some item in the current same data source base on list
             */
            tempDBList.clear();
            tempDBList.addAll(mDBShareByMeList);

            HashMap<String, ArrayList<AdapterPhotoItem>> shareAlbumIdItemListMap = new HashMap<String, ArrayList<AdapterPhotoItem>>();

            List<CcdiRpc.SharedFilesQueryObject> sharedList = new ArrayList<CcdiRpc.SharedFilesQueryObject>();
            try {
                // A query failure returns before any share table is touched, so a failed query
                // never deletes stored items.
                List<CcdiRpc.SharedFilesQueryObject> sharedFilesQueryObjectsList = mShareManager.querySharedByMe("", "");
                if (sharedFilesQueryObjectsList != null) {
                    sharedList.addAll(sharedFilesQueryObjectsList);
                }
            } catch (AcerCloudException ae) {
                L.e(TAG, "syncShareByMe exception: " + ae.getMessage());
                return result;
            }

            L.i(TAG, "syncShareByMe sharedList.size=" + sharedList.size());

            ArrayList<AdapterPhotoItem> newList = new ArrayList<AdapterPhotoItem>();
            for (CcdiRpc.SharedFilesQueryObject sharedObject : sharedList) {
                boolean isExist = false;
                // Every fetched item is grouped by share album id, even when it matches a stored
                // row, so album counts and sizes cover all current items.
                AdapterPhotoItem item = parseShareFileQueryObject(sharedObject);

                // add the itemlist for counting the album size
                // try to get the sharAlbumId's itemList from Map
                if (!shareAlbumIdItemListMap.containsKey(item.shareAlbumId)) {
                    ArrayList<AdapterPhotoItem> itemList = new ArrayList<AdapterPhotoItem>();
                    itemList.add(item);
                    shareAlbumIdItemListMap.put(item.shareAlbumId, itemList);
                } else {
                    ArrayList<AdapterPhotoItem> itemList = shareAlbumIdItemListMap.get(item.shareAlbumId);
                    itemList.add(item);
                }

                //to check the item if existing, we only compare Comp Ids
                for (AdapterPhotoItem dbItem : tempDBList) {
                    // Stored and fetched items are matched by component id only. A match is
                    // claimed and checked field by field for changes.
                    if (dbItem.componentId == item.componentId) {
                        isExist = true;

                        //if the existed item has something changed, we should update some field
                        ContentValues cv = null;
                        boolean newCvFlag = false;
                        // Recipients are rewritten, joined by commas, when the stored list lacks
                        // any fetched address or the counts differ. Example: stored [a, b] and
                        // fetched [a, c] trigger an update.
                        if (!dbItem.getRecipientList().containsAll(item.getRecipientList())
                                || dbItem.recipientCount != item.recipientCount) {
                            // update
                            if (!newCvFlag) {
                                cv = new ContentValues();
                            }

                            String allRecipientList = null;
                            if (sharedObject.getRecipientListList() != null) {
                                allRecipientList = TextUtils.join(",", item.getRecipientList());
                            }
                            cv.put("recipient_list", allRecipientList);
                            cv.put("recipient_count", item.recipientCount);
                        }

                        if (dbItem.orientation != item.orientation) {
                            //update
                            if (cv == null) {
                                cv = new ContentValues();
                            }
                            cv.put("orientation", item.orientation);
                        }

                        if (item.resolution != null && !item.resolution.equals(dbItem.resolution)) {
                            //update
                            if (cv == null) {
                                cv = new ContentValues();
                            }
                            cv.put("resolution", item.resolution);
                        }

                        if (item.thumbUrl != null && !item.thumbUrl.equals(dbItem.thumbUrl)) {
                            //update
                            if (cv == null) {
                                cv = new ContentValues();
                            }
                            cv.put("thumbnail_url", item.thumbUrl);
                            Log.i(TAG, "syncShareByMe item (" + item.componentId + ") thumbUrl update " + item.thumbUrl);
                        }

                        // The changed columns are written in one update keyed by component id.
                        if (cv != null) {
                            shareItemDBManager.updateShareItemByCompId(PhotoSyncService.this, item.componentId, cv);
                            result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                        }

                        //remove the item from old list
                        tempDBList.remove(dbItem);
                        break;
                    }
                }

                if (isExist) {
                    continue;
                }

                newList.add(item);
            }

            valuesList.clear();

            // Unmatched items are added in one call.
            if (!newList.isEmpty()) {
                for (AdapterPhotoItem item : newList) {
                    valuesList.add(item.getContentValues());
                }
                shareItemDBManager.addNewShareItem(PhotoSyncService.this, valuesList);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            if (!tempDBList.isEmpty()) {
                // Delete action
                //  remove from shared_item di archive photo list
                ArrayList<Long> idList = new ArrayList<Long>();
                // Stored items that no fetched item claimed are deleted by component id.
                for (AdapterPhotoItem item : tempDBList) {
                    idList.add(item.componentId);
                }
                shareItemDBManager.deleteItemByCompIds(PhotoSyncService.this, idList);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }


            ShareDBManager.ShareAlbumDBManager albumDBManager = new ShareDBManager.ShareAlbumDBManager();

            // Stored albums are read after the item changes above. Each album that a fetched group
            // claims is removed from this list, so what remains at the end no longer exists
            // remotely.
            ArrayList<AdapterAlbumItem> tempDBAlbums = new ArrayList<AdapterAlbumItem>();
            tempDBAlbums.addAll(ShareDBManager.ShareAlbumDBManager.getSharedAlbumItem(PhotoSyncService.this, true, -1));
            valuesList.clear();

            //loop through to see what we need to update
            for (String sharedAlbumId : shareAlbumIdItemListMap.keySet()) {
                boolean isExist = false;

                // Recipient data for an existing album is compared against the first fetched item
                // of the group, while the cover fields come from the newest item.
                final AdapterPhotoItem item = shareAlbumIdItemListMap.get(sharedAlbumId).get(0);
                // The cover is the item with the greatest dateTaken. Strings in "yyyyMMdd
                // HH:mm:ss" sort in time order, so "20140102 08:00:00" beats "20131231 23:59:59".
                // Items without a dateTaken sort before every dated item.
                AdapterPhotoItem coverItem = Collections.max(shareAlbumIdItemListMap.get(sharedAlbumId), new Comparator<AdapterPhotoItem>() {
                    @Override
                    public int compare(AdapterPhotoItem lhs, AdapterPhotoItem rhs) {
                        if (lhs.dateTaken == null) {
                            return rhs.dateTaken == null ? 0 : -1;
                        }
                        if (rhs.dateTaken == null) {
                            return 1;
                        }
                        return lhs.dateTaken.compareTo(rhs.dateTaken);
                    }
                });

                // The first stored album with the same share album id is claimed.
                for (AdapterAlbumItem albumDBItem : tempDBAlbums) {
                    if (!albumDBItem.shareAlbumId.equals(sharedAlbumId)) {
                        continue;
                    }

                    ContentValues cv = null;
                    // The album size is the sum of its items' sizes; for example, 1000, 2500 and
                    // 500 bytes give 4000.
                    long totalSize = getTotalSizeOfAlbum(shareAlbumIdItemListMap.get(sharedAlbumId));
                    if (!albumDBItem.getRecipientList().containsAll(item.getRecipientList())
                            || albumDBItem.recipientCount != item.recipientCount) {
                        // update
                        cv = new ContentValues();

                        String allRecipientList = null;
                        if (item.getRecipientList() != null) {
                            allRecipientList = TextUtils.join(",", item.getRecipientList());
                        }
                        cv.put("_recipient_list", allRecipientList);
                        cv.put("_recipient_count", item.recipientCount);
                    }

                    // _comp_id stores the cover item's component id, so a newer photo in the album
                    // moves the cover to that photo.
                    if (coverItem.componentId != albumDBItem.componentId) {
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_comp_id", coverItem.componentId);
                    }

                    if (coverItem.thumbUrl != null && !coverItem.thumbUrl.equals(albumDBItem.thumbUrl)) {
                        //update
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_thumb_ref", coverItem.thumbUrl);
                    }

                    if (coverItem.orientation != albumDBItem.orientation) {
                        //update
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_orientation", coverItem.orientation);
                    }

                    if (albumDBItem.photoCount != shareAlbumIdItemListMap.get(sharedAlbumId).size()) {
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_photo_count", shareAlbumIdItemListMap.get(sharedAlbumId).size());
                    }

                    if (albumDBItem.size != totalSize) {
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_size", totalSize);
                    }

                    if (cv != null) {
                        albumDBManager.updateAlbumById(PhotoSyncService.this, sharedAlbumId, cv);
                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;

                    }

                    tempDBAlbums.remove(albumDBItem);
                    isExist = true;
                    break;
                }

                if (isExist) {
                    continue;
                }

                // New album rows take their name, recipients, thumbnail and orientation from the
                // cover item. _size is written only by the update branch, on a later sync in which
                // the stored size differs.
                int photoCount = shareAlbumIdItemListMap.get(sharedAlbumId).size();
                String allRecipientList = null;
                if (coverItem.getRecipientList() != null) {
                    allRecipientList = TextUtils.join(",", coverItem.getRecipientList());
                }

                ContentValues cv = new ContentValues();
                cv.put("_share_album_id", sharedAlbumId);
                cv.put("_album_name", coverItem.shareAlbumName);
                cv.put("_photo_count", photoCount);
                cv.put("_recipient_list", allRecipientList);
                cv.put("_recipient_count", coverItem.recipientCount);
                cv.put("_thumb_ref", coverItem.thumbUrl);
                cv.put("_comp_id", coverItem.componentId);

                cv.put("_orientation", coverItem.orientation);

                valuesList.add(cv);
            }

            // New albums are added in one call after all groups are checked.
            if (!valuesList.isEmpty()) {
                albumDBManager.addNewSharedAlbum(PhotoSyncService.this, valuesList);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            if (!tempDBAlbums.isEmpty()) {
                // Delete action
                ArrayList<String> shareIds = new ArrayList<String>();
                // Albums left unclaimed are deleted by share album id.
                for (AdapterAlbumItem item : tempDBAlbums) {
                    shareIds.add(item.shareAlbumId);
                }
                ShareDBManager.ShareAlbumDBManager.deleteSharedAlbumByIds(PhotoSyncService.this, shareIds);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            //fill the recipent email list int the database
            ShareDBManager.RecipientListDBManager recipientListDBManager = new ShareDBManager.RecipientListDBManager();

            // The album table is read again after the inserts and deletes above. Each address is
            // counted once per album that lists it. Example: albums X [a, b] and Y [a] give a -> 2
            // and b -> 1.
            ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> dbRecipientList = recipientListDBManager.getRecipientList(PhotoSyncService.this);
            tempDBAlbums.clear();
            tempDBAlbums.addAll(ShareDBManager.ShareAlbumDBManager.getSharedAlbumItem(PhotoSyncService.this,
                    true, -1));
            //first get all the album's recipient list and photo count
            HashMap<String, Integer> recipientCountMap = new HashMap<String, Integer>();
            for (AdapterAlbumItem albumItem : tempDBAlbums) {
                for (String recipient : albumItem.getRecipientList()) {
                    if (recipientCountMap.containsKey(recipient)) {
                        recipientCountMap.put(recipient, recipientCountMap.get(recipient) + 1);
                    } else {
                        recipientCountMap.put(recipient, 1);
                    }
                }
            }

            //to check if the recipientList is existing in the database
            valuesList.clear();
            for (String recipient : recipientCountMap.keySet()) {
                boolean isExist = false;
                for (ShareDBManager.RecipientListDBManager.AcerShareListItem dbRecipient : dbRecipientList) {
                    if (dbRecipient.email.equals(recipient)) {
                        isExist = true;

                        boolean newCvFlag = false;
                        ContentValues cv = null;

                        // Stored counts are only raised, never lowered, and addresses that are no
                        // longer in any album are kept.
                        if (recipientCountMap.get(recipient) > dbRecipient.shareCount) {
                            if (!newCvFlag) {
                                cv = new ContentValues();
                            }
                            cv.put("email", recipient);
                            cv.put("shared_count", recipientCountMap.get(recipient));
                        }

                        if (cv != null) {
                            recipientListDBManager.updateRecipientCount(PhotoSyncService.this, cv);
                        }

                        dbRecipientList.remove(dbRecipient);
                        break;
                    } else {
                        isExist = false;
                    }
                }

                if (isExist) {
                    continue;
                }

                // Addresses not yet stored are collected and added in one call at the end.
                ContentValues cv = new ContentValues();
                cv.put("email", recipient);
                cv.put("shared_count", recipientCountMap.get(recipient));

                valuesList.add(cv);

            }

            if (valuesList.size() > 0) {
                recipientListDBManager.addNewRecipients(PhotoSyncService.this, valuesList);
            }

            return result;
        }

        /**
         * Same reconciliation as syncShareWithMe's counterpart, for items shared with the user.
         * Albums are keyed by share album id plus sharer email, so equal album ids from different
         * sharers remain separate albums. No recipient data or recipient table is handled here.
         */
        private int syncShareWithMe() {
            int result = SYNC_RESULT_SUCCESS_NO_CHANGE;

            if (!mHasAccount || mShareManager == null) {
                return result;
            }

            prepareShareWithMeDBList();
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
            ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();
            ShareDBManager.ShareWithMeItemDBManager shareItemDBManager = new ShareDBManager.ShareWithMeItemDBManager();

            Log.i(TAG, "start to sync Share With Me DB");
            /*
             * Only collect some item in the current same data source base on list
             */
            tempDBList.clear();
            // The candidates are the stored shared-with-me items; each one no fetched item claims
            // is deleted by component id.
            tempDBList.addAll(mDBShareWithMeList);

            HashMap<String, ArrayList<AdapterPhotoItem>> shareAlbumIdItemListMap = new HashMap<String, ArrayList<AdapterPhotoItem>>();

            List<CcdiRpc.SharedFilesQueryObject> sharedList = new ArrayList<CcdiRpc.SharedFilesQueryObject>();
            try {
                List<CcdiRpc.SharedFilesQueryObject> sharedFilesQueryObjectsList = mShareManager.querySharedWithMe("", "");
                if (sharedFilesQueryObjectsList != null) {
                    sharedList.addAll(sharedFilesQueryObjectsList);
                }
            } catch (AcerCloudException ae) {
                L.e(TAG, "syncShareWithMe exception: " + ae.getMessage());
                return result;
            }

            L.i(TAG, "syncShareWithMe sharedList.size=" + sharedList.size());

            ArrayList<AdapterPhotoItem> newList = new ArrayList<AdapterPhotoItem>();
            for (CcdiRpc.SharedFilesQueryObject sharedObject : sharedList) {
                boolean isExist = false;
                AdapterPhotoItem item = parseShareWithMeFileQueryObject(sharedObject);

                // add the itemlist for counting the album size
                // try to get the sharAlbumId's itemList from Map
                String albumKey = item.shareAlbumId + item.mSharerEmail;
                // The key is plain concatenation. For example, album id 12 and sharer S give 12S.
                if (!shareAlbumIdItemListMap.containsKey(albumKey)) {
                    ArrayList<AdapterPhotoItem> itemList = new ArrayList<AdapterPhotoItem>();
                    itemList.add(item);
                    shareAlbumIdItemListMap.put(albumKey, itemList);
                } else {
                    ArrayList<AdapterPhotoItem> itemList = shareAlbumIdItemListMap.get(albumKey);
                    itemList.add(item);
                }

                // to check the item if existing, we only compare Comp Ids
                for (AdapterPhotoItem dbItem : tempDBList) {
                    // As in syncShareByMe, stored and fetched items are matched by component id
                    // only; here orientation, resolution and thumbnail URL are the compared
                    // fields.
                    if (dbItem.componentId == item.componentId) {
                        isExist = true;

                        // if the existed item has something changed, we should update some field
                        ContentValues cv = null;
                        boolean newCvFlag = false;


                        if (dbItem.orientation != item.orientation) {
                            if (!newCvFlag) {
                                cv = new ContentValues();
                            }
                            cv.put("orientation", item.orientation);
                        }

                        if (item.resolution != null && !item.resolution.equals(dbItem.resolution)) {
                            // update
                            if (cv == null) {
                                cv = new ContentValues();
                            }
                            cv.put("resolution", item.resolution);
                        }

                        if (item.thumbUrl != null && !item.thumbUrl.equals(dbItem.thumbUrl)) {
                            // update
                            if (cv == null) {
                                cv = new ContentValues();
                            }
                            cv.put("thumbnail_url", item.thumbUrl);
                            Log.i(TAG, "syncShareWithMe item (" + item.componentId + ") thumbUrl update " + item.thumbUrl);
                        }

                        if (cv != null) {
                            shareItemDBManager.updateShareWithMeItemByCompId(PhotoSyncService.this, item.componentId, cv);
                            result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                        }

                        // remove the item from old list
                        tempDBList.remove(dbItem);
                        break;
                    }
                }

                if (isExist) {
                    continue;
                }

                newList.add(item);
            }

            valuesList.clear();

            if (!newList.isEmpty()) {
                for (AdapterPhotoItem item : newList) {
                    valuesList.add(item.getContentValues());
                }
                shareItemDBManager.addNewShareItem(PhotoSyncService.this, valuesList);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            if (!tempDBList.isEmpty()) {
                // Delete action
                // remove from shared_item di archive photo list
                ArrayList<Long> idList = new ArrayList<Long>();
                for (AdapterPhotoItem item : tempDBList) {
                    idList.add(item.componentId);
                 }
                shareItemDBManager.deleteItemByCompIds(PhotoSyncService.this, idList);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            ShareDBManager.ShareWithMeAlbumDBManager albumDBManager = new ShareDBManager.ShareWithMeAlbumDBManager();

            ArrayList<AdapterAlbumItem> tempDBAlbums = new ArrayList<AdapterAlbumItem>();
            tempDBAlbums.addAll(ShareDBManager.ShareWithMeAlbumDBManager.getShareWithMeAlbumItem(PhotoSyncService.this,
                    true, -1));
            valuesList.clear();

            //loop through to see what we need to update
            for (String sharedAlbumKey : shareAlbumIdItemListMap.keySet()) {
                boolean isExist = false;

                // The cover is the item with the greatest dateTaken, using the same null handling
                // as in syncShareByMe.
                AdapterPhotoItem coverItem = Collections.max(shareAlbumIdItemListMap.get(sharedAlbumKey), new Comparator<AdapterPhotoItem>() {
                    @Override
                    public int compare(AdapterPhotoItem lhs, AdapterPhotoItem rhs) {
                        if (lhs.dateTaken == null) {
                            return rhs.dateTaken == null ? 0 : -1;
                        }
                        if (rhs.dateTaken == null) {
                            return 1;
                        }
                        return lhs.dateTaken.compareTo(rhs.dateTaken);
                    }
                });

                for (AdapterAlbumItem albumDBItem : tempDBAlbums) {
                    // A stored album is matched by rebuilding the same id-plus-sharer key from its
                    // row.
                    String albumKey = albumDBItem.shareAlbumId + albumDBItem.sharerEmail;

                    if (!albumKey.equals(sharedAlbumKey)) {
                        continue;
                    }

                    // The count and total size come from the group under the matched key, which
                    // equals sharedAlbumKey.
                    int photoCount = shareAlbumIdItemListMap.get(albumKey).size();
                    long totalSize = getTotalSizeOfAlbum(shareAlbumIdItemListMap.get(albumKey));
                    ContentValues cv = null;

                    if (albumDBItem.photoCount != photoCount) {
                        cv = new ContentValues();
                        cv.put("_photo_count", photoCount);
                    }

                    if (coverItem.componentId != albumDBItem.componentId) {
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_comp_id", coverItem.componentId);
                    }

                    if (coverItem.thumbUrl != null && !coverItem.thumbUrl.equals(albumDBItem.thumbUrl)) {
                        // update
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_thumb_ref", coverItem.thumbUrl);
                    }

                    if (coverItem.orientation != albumDBItem.orientation) {
                        // update
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_orientation", coverItem.orientation);
                    }

                    if (albumDBItem.photoCount != shareAlbumIdItemListMap.get(sharedAlbumKey).size()) {
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_photo_count", shareAlbumIdItemListMap.get(sharedAlbumKey).size());
                    }

                    if (albumDBItem.size != totalSize) {
                        if (cv == null) {
                            cv = new ContentValues();
                        }
                        cv.put("_size", totalSize);
                    }

                    if (cv != null) {
                        // The update is keyed by both the album id and the sharer email, matching
                        // how the album was found.
                        albumDBManager.updateAlbumById(PhotoSyncService.this, albumDBItem.shareAlbumId, albumDBItem.sharerEmail, cv);
                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                    }

                    tempDBAlbums.remove(albumDBItem);
                    isExist = true;
                    break;
                }

                if (isExist) {
                    continue;
                }

                // The new album row stores the sharer under _sender, taken from the cover item.
                int photoCount = shareAlbumIdItemListMap.get(sharedAlbumKey).size();

                ContentValues cv = new ContentValues();
                cv.put("_album_id", coverItem.shareAlbumId);
                cv.put("_album_name", coverItem.shareAlbumName);
                cv.put("_photo_count", photoCount);
                cv.put("_sender", coverItem.mSharerEmail);
                cv.put("_comp_id", coverItem.componentId);
                cv.put("_thumb_ref", coverItem.thumbUrl);
                cv.put("_orientation", coverItem.orientation);
                valuesList.add(cv);

            }

            // New albums are added in one call after all groups are checked.
            if (!valuesList.isEmpty()) {
                albumDBManager.addNewSharedAlbum(PhotoSyncService.this, valuesList);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            if (!tempDBAlbums.isEmpty()) {
                // Delete action
                ArrayList<String> shareIds = new ArrayList<String>();
                for (AdapterAlbumItem albumItem : tempDBAlbums) {
                    shareIds.add(albumItem.shareAlbumId);
                }
                ShareDBManager.ShareWithMeAlbumDBManager.deleteSharedAlbumByIds(PhotoSyncService.this, shareIds);
                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            }

            return result;
        }

        /**
         * Drains the queue one type at a time until it is empty or interrupt() has been called.
         * Each type that completes without an interrupt broadcasts its own result; unknown types
         * broadcast NO_CHANGE. An interrupt is checked only between steps, so a sync method that
         * is running completes first.
         */
        @Override
        public void run() {
            super.run();

            L.i(TAG, "start SyncThread");
            while (mRequestQueue.size() > 0 && !isInterrupted()) {
                int syncType = 0;
                synchronized (mRequestQueue) {
                    // addRequest's remove-then-add runs under this lock, so the poll cannot land
                    // between the two and find the queue briefly empty after the size check.
                    syncType = mRequestQueue.poll();
                }

                int result = SYNC_RESULT_SUCCESS_NO_CHANGE;
                long start = System.currentTimeMillis();
                L.i(TAG, "start to sync: " + syncType);
                switch (syncType) {
                    case SYNC_TYPE_LOCAL: {
                        Log.e(TAG, "sync local");
                        result = syncLocal();
                    }
                    break;

                    case SYNC_TYPE_CLOUD: {
                        Log.e(TAG, "sync cloud");
                        result = syncCloud();
                    }
                    break;

                    case SYNC_TYPE_PICSTREAM: {
                        Log.e(TAG, "sync PicStream");
                        result = syncPCS();
                    }
                    break;

                    case SYNC_TYPE_SHAREBYME: {
                        Log.e(TAG, "sync share by me");
                        result = syncShareByMe();
                    }
                    break;
                    case SYNC_TYPE_SHAREWITHME: {
                        Log.e(TAG, "sync share with me");
                        result = syncShareWithMe();
                    }
                    break;
                    // Local runs first, so PCS and cloud see device links made in this pass. Each
                    // later step runs only if no interrupt came in between, and the result is
                    // HAS_CHANGE if any step changed something.
                    case SYNC_TYPE_ALL: {
                        Log.e(TAG, "sync all");
                        int localResult = syncLocal();
                        if (!isInterrupted()) {
                            int pcsResult = syncPCS();
                            if (!isInterrupted()) {
                                int cloudResult = syncCloud();

                                if (localResult == SYNC_RESULT_SUCCESS_HAS_CHANGE || pcsResult == SYNC_RESULT_SUCCESS_HAS_CHANGE
                                        || cloudResult == SYNC_RESULT_SUCCESS_HAS_CHANGE) {
                                    result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                                }
                            }
                        }
                    }
                    break;
                }

                L.i(TAG, "finish sync, time: " + (System.currentTimeMillis() - start) + "ms");
                // An interrupted pass sends no broadcast, so listeners hear only about syncs that
                // ran to the end.
                if (!isInterrupted()) {
                    L.i(TAG, "finish syncing: " + syncType);
                    broadcastMediaSyncCompleteIntent(result);
                } else {
                    L.i(TAG, "SyncThread interrupted!");
                }
            }

            // mSyncThread is cleared under the lock that startSyncThread holds. A concurrent
            // request therefore either lands in this queue before the clear, and is passed on
            // below, or sees null and creates a new thread.
            synchronized (mSyncThreadLocker) {
                mSyncThread = null;
                // Requests added after the loop ended are handed to a fresh thread.
                if (!isInterrupted()) {
                    Integer pending;
                    // startSyncThread re-enters the lock already held here. The first pending type
                    // creates a new thread and starts it if the SDK is ready; later types are
                    // added to that thread's queue.
                    while ((pending = mRequestQueue.poll()) != null) {
                        startSyncThread(pending);
                    }
                }
            }

            // The thread leaves mThreads before posting the stop request, so stopService no longer
            // counts it.
            ThreadPool.removeThread(mThreads, this);
            mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
        }
    }

    /**
     * Downloads queued collection thumbnails one at a time, oldest first, and exits as soon as the
     * list is empty or interrupt() has been called. After the loop it asks the downloader to
     * delete duplicate cloud thumbnails, then unregisters itself and posts a stop request.
     */
    private class FetchThumbThread extends Thread {
        /**
         * Set under mFetchThumbLocker when the loop decides to exit, or by interrupt().
         * downloadColThumb checks it under the same lock, so requests are never appended to a
         * thread that has already left its loop.
         */
        private boolean mIsTerimated = false;
        /**
         * Read and changed only under mFetchThumbLocker once the thread is running. The
         * constructor fills it before start().
         */
        private ArrayList<FetchThumbRequest> mFetchThumbReqList = new ArrayList<FetchThumbRequest>();
        /**
         * Caches the hex form of the last request's PC id, so String.format runs only when the id
         * changes between requests.
         */
        private long mCloudPcId = -1L;
        private String mCloudPcIdHex;

        public FetchThumbThread(ArrayList<FetchThumbRequest> aRequestList) {
            addRequests(aRequestList);
        }

        @Override
        public void interrupt() {
            mIsTerimated = true;
            super.interrupt();
        }

        public boolean isThrminated() {
            return mIsTerimated;
        }

        public void addRequests(ArrayList<FetchThumbRequest> aRequestList) {
            if (aRequestList != null && aRequestList.size() > 0) {
                mFetchThumbReqList.addAll(aRequestList);
            }
        }
        @Override
        public void run()
        {
            super.run();
            L.i( TAG, "FetchThumbThread start" );

            while ( true )
            {
                FetchThumbRequest request = null;
                synchronized ( mFetchThumbLocker )
                {
                    // The flag is set before leaving so that, seen from downloadColThumb, an empty
                    // list and an exit are one atomic decision.
                    if ( mFetchThumbReqList.size() <= 0 || mIsTerimated )
                    {
                        mIsTerimated = true;
                        break;
                    }

                    request = mFetchThumbReqList.remove( 0 );
		        }

                // Requests with a null collection id, a null thumbnail reference or a PC id of -1
                // are dropped silently.
                if ( request != null && request.collectionId != null && request.thumbRef != null
                        && request.cloudPcId != -1L )
                {
                    if ( mCloudPcId != request.cloudPcId )
                    {
                        mCloudPcId = request.cloudPcId;
                        mCloudPcIdHex =  String.format( "%016x", mCloudPcId );
                    }

                    int proxyAgentPort;
                    try {
                        // The port is fetched for each request; a failure skips only that request,
                        // and the loop continues with the next one.
                        proxyAgentPort = mCcdiClient.getProxyAgentPort();
                    } catch (AcerCloudException e) {
                        L.e( TAG, "getProxyAgentPort error: " + e.getMessage() );
                        e.printStackTrace();
                        continue;
                    }

                    // The thumbnail reference is Base64-encoded without line wrapping, and the URL
                    // always requests jpg. The reference itself is passed along with the URL.
                    String thumbUrl = CloudMediaManager.getThumbUrl( mCloudPcIdHex, proxyAgentPort, Base64.encodeToString( request.thumbRef.getBytes(), Base64.NO_WRAP ),
                                                                     request.collectionId, "jpg" );
                    mImageDownloader.prefetchCloudColThumb( thumbUrl, request.thumbRef );
		        }
		    }

            // Runs once per thread, after its whole queue has been handled or abandoned.
            int delDupCount = mImageDownloader.delDupCloudThumb();
            ThreadPool.removeThread( mThreads, this );
            mHandler.sendEmptyMessageDelayed( MESSAGE_STOP_SERVICE, 50 );

            L.i( TAG, "FetchThumbThread end, delete dup count: " + delDupCount );
        }
    }

    /**
     * One thumbnail job. -1 in cloudPcId makes FetchThumbThread skip it.
     */
    private class FetchThumbRequest
    {
        public long    cloudPcId  = -1L;
        public String  collectionId;
        public String  thumbRef;
    }

    /**
     * Turns a map of thumbnail reference to collection id into requests, skipping null keys. Under
     * mFetchThumbLocker, the requests are appended to a fetch thread that has not decided to exit;
     * otherwise a new thread is started and tracked. Nothing happens for a null or empty map, or a
     * PC id of -1.
     */
    private void downloadColThumb(long aCloudPCId, HashMap<String, String> aColThumbRefMap) {
        if (aColThumbRefMap == null || aColThumbRefMap.size() <= 0 || aCloudPCId == -1L) {
            return;
        }

        ArrayList<FetchThumbRequest> requestList = new ArrayList<FetchThumbRequest>();
        for (String thumbRef : aColThumbRefMap.keySet()) {
            if (thumbRef == null) {
                continue;
            }

            FetchThumbRequest request = new FetchThumbRequest();
            request.cloudPcId = aCloudPCId;
            request.collectionId = aColThumbRefMap.get(thumbRef);
            request.thumbRef = thumbRef;
            requestList.add(request);
        }

        synchronized (mFetchThumbLocker) {
            // A null field and a terminated thread are treated alike: a new thread is created with
            // the whole batch.
            if (mFetchThumbThread == null || mFetchThumbThread.isThrminated()) {
                mFetchThumbThread = new FetchThumbThread(requestList);
                mFetchThumbThread.start();
                ThreadPool.addThread(mThreads, mFetchThumbThread);
                L.i(TAG, "start fetch col thumb by starting thread: " + requestList.size());
            } else {

                mFetchThumbThread.addRequests(requestList);
                L.i(TAG, "start fetch col thumb by adding request: " + requestList.size());
            }
        }
    }

    /**
     * Builds a 'BUCKET_ID IN (...)' clause from the default camera id, quoted, followed by the
     * extra ids inserted verbatim, so the extras must already form a valid SQL list. Example:
     * default 123 and extras '5', '6' give BUCKET_ID IN ('123', '5', '6') AND the non-empty DATA
     * filter.
     */
    private static String getCameraSelection(String cameraBucketIds) {
        int cameraBucketId = Product.getDefaultCameraAlbumId();
        String str = MediaStore.Images.Media.BUCKET_ID;
        if (cameraBucketIds != null) {
            str += " IN ('" + cameraBucketId + "', " + cameraBucketIds + ") AND " + SELECTION_LOCAL_SKIP_INVALID_DATA;
        } else {
            str += " IN ('" + cameraBucketId + "') AND " + SELECTION_LOCAL_SKIP_INVALID_DATA;
        }

        return str;
    }

    /**
     * On an accounts-changed broadcast, if the user is no longer signed in, it interrupts the
     * collection, sync and thumbnail threads and clears their fields. Interrupted sync and
     * collection threads end without a completion broadcast. Nothing is done on a sign-in.
     */
    private class AccountChangeReceiver extends BroadcastReceiver {
        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled; other intents are ignored.
            if (context != null && intent != null && "android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction())) {
                boolean isSignedIn = Sys.isSignedInAcerCloud(context);
                if (!isSignedIn) {
                    L.w(TAG, "receive logout account, stop threads");

                    if (mSyncCollectionThread != null && mSyncCollectionThread.isAlive()) {
                        mSyncCollectionThread.interrupt();
                        mSyncCollectionThread = null;
                    }

                    // SyncThread stops only between sync steps, so one sync already running
                    // finishes its database work before the thread exits.
                    synchronized (mSyncThreadLocker) {
                        if (mSyncThread != null && mSyncThread.isAlive()) {
                            mSyncThread.interrupt();
                            mSyncThread = null;
                        }
                    }

                    synchronized (mFetchThumbLocker) {
                        if (mFetchThumbThread != null && !mFetchThumbThread.isThrminated()) {
                            mFetchThumbThread.interrupt();
                            mFetchThumbThread = null;
                        }
                    }

                    synchronized (mSyncCollectionThreadLocker) {
                        if (mSyncCollectionThread != null && mSyncCollectionThread.isAlive()) {
                            mSyncCollectionThread.interrupt();
                            mSyncCollectionThread = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * The single completion broadcast used by both sync threads, carrying the result code under
     * EXTRA_SYNC_COMPLETE_RESULT.
     */
    private void broadcastMediaSyncCompleteIntent(int syncResult) {
        Intent intent = new Intent("com.galdador.c5photo.action.ACTION_MEDIA_SYNC_COMPLETE");
        L.i(TAG, "broadcastMediaSyncCompleteIntent(), syncResult = " + syncResult);
        intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, syncResult);
        sendBroadcast(intent);
    }

    /**
     * The null check keeps the receiver from being registered twice; onCreate is its only caller.
     */
    private void registerReceiver() {
        if (mAccountChangeReceiver == null) {
            mAccountChangeReceiver = new AccountChangeReceiver();
            registerReceiver(mAccountChangeReceiver, mAccountChangeReceiver.getIntentFilter());
        }
    }

    /**
     * The field is cleared so that a repeated call does not unregister twice.
     */
    private void unRegisterReceiver() {
        if (mAccountChangeReceiver != null) {
            unregisterReceiver(mAccountChangeReceiver);
            mAccountChangeReceiver = null;
        }
    }

    /**
     * Builds a source-10 item from the query object plus its opaque JSON metadata. Each known key
     * is copied when present. File and album names are URL-decoded as UTF-8, ExternalFormat values
     * MA, FC and PS become photo types 4, 2 and 1 (the values checkSpecialFormat uses), and Date
     * is reformatted. A JSON or decoding error leaves the remaining keys unset, but the item is
     * still returned.
     */
    private AdapterPhotoItem parseShareFileQueryObject(CcdiRpc.SharedFilesQueryObject shareObject) {
        final String KEY_SharerAccount = "SharerAccount";
        final String KEY_FileName = "FileName";
        final String KEY_AlbumName = "AlbumName";
        final String KEY_ShareAlbumId = "ShareAlbumId";
        final String KEY_CloudObjectId = "CloudObjectId";
        final String KEY_CloudAlbumId = "CloudAlbumId";
        final String KEY_Format = "Format";
        final String KEY_ExternalFormat = "ExternalFormat";
        final String KEY_Date = "Date";
        final String KEY_Resolution = "Resolution";
        final String KEY_FileSize = "FileSize";
        final String KEY_Orientation = "Orientation";
        final String KEY_Duration = "Duration";

        AdapterPhotoItem item = new AdapterPhotoItem();

        // Source 10 separates shared-by-me items from the shared-with-me items, which get 9.
        item.source = 10;
        item.url = shareObject.getContentUrl();
        item.componentId = shareObject.getCompId();
        item.storedName = shareObject.getName();
        item.recipientCount = shareObject.getRecipientListCount();
        item.setRecipientList(shareObject.getRecipientListList());
        item.thumbUrl = shareObject.getPreviewUrl();
        // A missing preview URL is only logged. The item is still built, with whatever thumbUrl
        // the getter returned.
        if (shareObject.getPreviewUrl() == null || shareObject.getPreviewUrl().isEmpty()) {
            L.e(TAG, " parseShareFileQueryObject item(" + shareObject.getCompId() + ") storedName=" + shareObject.getName() + ", getPreviewUrl is null or empty");
        }

        // Fields are read in the order below, so an exception skips only the keys after the one
        // that failed.
        String jsonStr = shareObject.getOpaqueMetadata();
        try {
            JSONObject jObject = new JSONObject(jsonStr);

            if (jObject.has(KEY_SharerAccount)) {
                String sharerEmail = jObject.getString(KEY_SharerAccount);
                item.mSharerEmail = sharerEmail;
            }

            if (jObject.has(KEY_FileName)) {
                item.name = URLDecoder.decode(jObject.getString(KEY_FileName), "UTF-8");
            }

            if (jObject.has(KEY_AlbumName)) {
                item.shareAlbumName = URLDecoder.decode(jObject.getString(KEY_AlbumName), "UTF-8");
            }

            if (jObject.has(KEY_ShareAlbumId)) {
                item.shareAlbumId = jObject.getString(KEY_ShareAlbumId);
            }

            if (jObject.has(KEY_CloudObjectId)) {
                item.objectId = jObject.getString(KEY_CloudObjectId);
            }

            if (jObject.has(KEY_CloudAlbumId)) {
                item.collectionId = jObject.getString(KEY_CloudAlbumId);
            }

            if (jObject.has(KEY_Format)) {
                item.mimeType = jObject.getString(KEY_Format);
            }

            // An unknown ExternalFormat value resets the type to 0, as does the absence of any of
            // the three known codes.
            if (jObject.has(KEY_ExternalFormat)) {
                String ext_format = jObject.getString(KEY_ExternalFormat);
                item.mPhotoType = 0;
                if (ext_format.equals("MA")) {
                    item.mPhotoType = 4;
                } else if (ext_format.equals("FC")) {
                    item.mPhotoType = 2;
                } else if (ext_format.equals("PS")) {
                    item.mPhotoType = 1;
                }
            }

            if (jObject.has(KEY_Resolution)) {
                item.resolution = jObject.getString(KEY_Resolution);
            }

            if (jObject.has(KEY_FileSize)) {
                // FileSize and Orientation are stored as strings in the JSON and parsed here into
                // numbers.
                item.size = Long.parseLong(jObject.getString(KEY_FileSize));
            }

            if (jObject.has(KEY_Orientation)) {
                item.orientation = Integer.parseInt(jObject.getString(KEY_Orientation));
            }

            if (jObject.has(KEY_Date)) {
                // Example: 2014.01.02.08.00.00, parsed in the default locale, becomes 20140102
                // 08:00:00. That form sorts correctly as a string, which the cover comparators
                // rely on.
                SimpleDateFormat shareDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.getDefault());
                try {
                    String date = jObject.getString(KEY_Date);
                    Date d = shareDateFormat.parse(date);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
                    item.dateTaken = dateFormat.format(c.getTime());
                } catch (ParseException e) {
                    L.e(TAG, "Parsing Date string exception: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Same parsing as parseShareFileQueryObject, but the item gets source 9 and no recipient
     * fields.
     */
    private AdapterPhotoItem parseShareWithMeFileQueryObject(CcdiRpc.SharedFilesQueryObject shareObject) {
        final String KEY_SharerAccount = "SharerAccount";
        final String KEY_FileName = "FileName";
        final String KEY_AlbumName = "AlbumName";
        final String KEY_ShareAlbumId = "ShareAlbumId";
        final String KEY_CloudObjectId = "CloudObjectId";
        final String KEY_CloudAlbumId = "CloudAlbumId";
        final String KEY_Format = "Format";
        final String KEY_ExternalFormat = "ExternalFormat";
        final String KEY_Date = "Date";
        final String KEY_Resolution = "Resolution";
        final String KEY_FileSize = "FileSize";
        final String KEY_Orientation = "Orientation";
        final String KEY_Duration = "Duration";

        AdapterPhotoItem item = new AdapterPhotoItem();
        // Recipient count and list are not set for items shared with the user.
        item.source = 9;
        item.url = shareObject.getContentUrl();
        item.componentId = shareObject.getCompId();
        item.storedName = shareObject.getName();
        item.thumbUrl = shareObject.getPreviewUrl();
        if (shareObject.getPreviewUrl() == null || shareObject.getPreviewUrl().isEmpty()) {
            L.e(TAG, " parseShareWithMeFileQueryObject item(" + shareObject.getCompId() + ") storedName=" + shareObject.getName() + ", getPreviewUrl is null or empty");
        }

        String jsonStr = shareObject.getOpaqueMetadata();
        try {
            JSONObject jObject = new JSONObject(jsonStr);

            if (jObject.has(KEY_SharerAccount)) {
                String sharerEmail = jObject.getString(KEY_SharerAccount);
                item.mSharerEmail = sharerEmail;
            }

            if (jObject.has(KEY_FileName)) {
                item.name = URLDecoder.decode(jObject.getString(KEY_FileName), "UTF-8");
            }

            if (jObject.has(KEY_AlbumName)) {
                item.shareAlbumName = URLDecoder.decode(jObject.getString(KEY_AlbumName), "UTF-8");
            }

            if (jObject.has(KEY_ShareAlbumId)) {
                item.shareAlbumId = jObject.getString(KEY_ShareAlbumId);
            }

            if (jObject.has(KEY_CloudObjectId)) {
                item.objectId = jObject.getString(KEY_CloudObjectId);
            }

            if (jObject.has(KEY_CloudAlbumId)) {
                item.collectionId = jObject.getString(KEY_CloudAlbumId);
            }

            if (jObject.has(KEY_Format)) {
                item.mimeType = jObject.getString(KEY_Format);
            }

            if (jObject.has(KEY_ExternalFormat)) {
                String ext_format = jObject.getString(KEY_ExternalFormat);
                item.mPhotoType = 0;
                if (ext_format.equals("MA")) {
                    item.mPhotoType = 4;
                } else if (ext_format.equals("FC")) {
                    item.mPhotoType = 2;
                } else if (ext_format.equals("PS")) {
                    item.mPhotoType = 1;
                }
            }

            if (jObject.has(KEY_Resolution)) {
                item.resolution = jObject.getString(KEY_Resolution);
            }

            if (jObject.has(KEY_FileSize)) {
                item.size = Long.parseLong(jObject.getString(KEY_FileSize));
            }

            if (jObject.has(KEY_Orientation)) {
                item.orientation = Integer.parseInt(jObject.getString(KEY_Orientation));
            }

            if (jObject.has(KEY_Date)) {
                SimpleDateFormat shareDateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.getDefault());
                try {
                    String date = jObject.getString(KEY_Date);
                    Date d = shareDateFormat.parse(date);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
                    item.dateTaken = dateFormat.format(c.getTime());
                } catch (ParseException e) {
                    L.e(TAG, "Parsing Date string exception: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Sums the sizes as a long; an empty list gives 0.
     */
    private long getTotalSizeOfAlbum( ArrayList<AdapterPhotoItem> itemList ) {
        long totalSize = 0;
        for( AdapterPhotoItem item : itemList ) {
            totalSize += item.size;
        }
        return totalSize;
    }

    /**
     * Debounce timer. It sleeps 3000 ms and then queues its sync type; an interrupt during the
     * sleep makes it return without queuing. It is not added to mThreads, so it does not keep the
     * service from stopping.
     */
    class AggregateSyncThread extends Thread {
    	int	mSyncType = 0;
    	
    	public AggregateSyncThread(int aSyncType)
    	{
    		mSyncType = aSyncType;
    	}
    	
    	public void run() 
    	{
            try {
				// InterruptedException is the path taken when aggregateSyncEvent replaces this
				// thread during its wait.
				Thread.sleep(AGGREGATE_SYNC_EVENT_TIME);
			} catch (InterruptedException e) {
				return;
			}
        	
            // Covers an interrupt that arrives after the sleep ends but before queuing;
            // Thread.interrupted() also clears the flag it reads.
            if ( !interrupted() )
            	startSyncThread(mSyncType);
    	} 
    }
}

/*
 * Keeps an in-memory view of the photos and videos the user has shared with others and of those
 * others have shared with the user, and runs the share, unshare, delete and download calls behind
 * it through a PhotoShareManager. Sharing builds a JSON metadata string for each item, uploads the
 * file with a small JPEG thumbnail, then shares the stored object with each recipient. Query
 * threads fetch both share lists, parse the same JSON back, and update two album maps; the public
 * query methods read these maps under the map's own lock. Shared-by-me results pass through a
 * local database before they reach their map, and recipient emails seen on the way are added to a
 * recipient database by a background thread. Share jobs raise a job flag that makes a waiting
 * query thread hold off, and release() stops the query and download threads, empties both maps and
 * makes most public methods return empty results or false.
 */
package com.galdador.c5photo.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.igware.Dataset;
import com.galdador.aop.util.igware.SharedFilesStoredObject;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.android.gallery3d.exif.ExifInterface;
import com.android.gallery3d.exif.ExifTag;

import igware.gvm.pb.CcdiRpc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AcerShareManager {

    private static final String TAG = "AcerShareManager";

    /**
     * JSON keys of the opaque metadata string. genMetadataJson writes these names and
     * parseOpaqueMetadata reads them, so renaming one means items stored under the old name are no
     * longer read back.
     */
    private final String KEY_SharerAccount = "SharerAccount";
    private final String KEY_FileName = "FileName";
    private final String KEY_AlbumName = "AlbumName";
    private final String KEY_ShareAlbumId = "ShareAlbumId";
    private final String KEY_CloudObjectId = "CloudObjectId";
    private final String KEY_CloudAlbumId = "CloudAlbumId";
    private final String KEY_Format = "Format";
    private final String KEY_ExternalFormat = "ExternalFormat";
    private final String KEY_Date = "Date";
    private final String KEY_Resolution = "Resolution";
    private final String KEY_FileSize = "FileSize";
    private final String KEY_Orientation = "Orientation";
    private final String KEY_Duration = "Duration";
    /**
     * Short codes stored under ExternalFormat. genOpaqueMetadata maps mPhotoType 2, 4 and 1 to FC,
     * MA and PS, and genItem and genSBMItem map them back to the same numbers.
     */
    private final String EXT_Format_FreeFocus = "FC";
    private final String EXT_Format_MultiAngle = "MA";
    private final String EXT_Format_PhotoWithSound = "PS";

    private PhotoShareManager mShareManager = null;
    private Context mContext = null;
    private CcdiClient mCcdiClient = null;
    private ImageDownloader mImageDownloader = null;
    /**
     * Share album id used when a share has no album name. Albums with this id and no name get the
     * localized scrapbook name, and recipient changes on their photos are not copied onto the
     * album.
     */
    public static final String SCRAPBOOK_ALBUM_ID = "ScrapBook";
    /**
     * Names isShareDatasetExist looks for among the owned datasets; both must be present for
     * setEnable to skip the remote enable call.
     */
    private static final String SBM_DATASET_NAME = "Shared by Me";
    private static final String SWM_DATASET_NAME = "Shared with Me";
    /**
     * Size limit for the uploaded thumbnail: downScaleThumbnail lowers JPEG quality until the
     * encoded bytes are at most 81,920.
     */
    private static final int MAX_THUMBNAIL_BYTES = 80 * 1024; // max upload thumbnail size 80 *1024 bytes
    /**
     * Longest side in pixels kept for photos uploaded by non-prime users;
     * createNonPrimeCompressedPhoto scales larger photos so their longer side is exactly this
     * value.
     */
    public static final double NON_PRIME_RESOLUTION = 2048;

    /**
     * Shared-by-me albums keyed by shareAlbumId. Code locks on the map itself; each album's
     * orgPhotoList holds its content, and photoList is refreshed from it by syncChildrenList.
     */
    private HashMap<String, AdapterAlbumItem> mSBMContentMap;
    /**
     * Shared-with-me albums keyed first by sharer email and then by shareAlbumId, locked on this
     * outer map.
     */
    private HashMap<String, HashMap<String, AdapterAlbumItem>> mSWMContentMap;
    /**
     * Pending downloads keyed by the component id as a string, so a second request for an id that
     * is still queued is dropped. Guarded by locking the map.
     */
    private HashMap<String, DownloadJob> mDownloadJobQueue;
    /**
     * Monitor the download thread waits on until the current job's onFinish callback sets its
     * finished flag and notifies.
     */
    private Object mDownloadMutex = new Object();

    private ShareDBManager.RecipientListDBManager mDbManager = null;
    /**
     * Read from preferences by createNonPrimeCompressedPhoto and cleared before each item in
     * internalShareSingleItem.
     */
    private boolean mIsPrime = false;

    /**
     * Static, so these lists are shared by every instance and are not touched by release(); they
     * are set and read only through the static accessors near the end of the class.
     */
    private static List<AdapterPhotoItem> sSharedPhotoList;
    private static List<AdapterAlbumItem> sSharedAlbumList;

    /**
     * Header names under which excuteHttpDownload sends the stored user id, session handle and
     * service ticket.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    /**
     * The two job flags are true while a share-by-me or share-with-me job runs, and the query
     * threads poll them before querying. isReleased and isEnabled gate every query, and
     * isDownloadQueryThreadStopped ends the download loop.
     */
    private AtomicBoolean isSBMJobProcessing = null;
    private AtomicBoolean isSWMJobProcessing = null;
    private AtomicBoolean isReleased = null;
    private AtomicBoolean isEnabled = null;
    private AtomicBoolean isInited = null;
    private AtomicBoolean isDownloadQueryThreadStopped = null;

    /**
     * Shared-with-me order for sort flag 0: albums are grouped by sharer email in ascending order,
     * ignoring case, and ordered by name within one sharer.
     */
    public static Comparator<AdapterAlbumItem> SWMAlbumAescComparator = new Comparator<AdapterAlbumItem>() {
        @Override
        public int compare(AdapterAlbumItem obj1, AdapterAlbumItem obj2) {
            if (obj1.sharerEmail.equals(obj2.sharerEmail)) {
                return obj1.name.compareToIgnoreCase(obj2.name);
            } else {
                return obj1.sharerEmail.compareToIgnoreCase(obj2.sharerEmail);
            }
        }
    };

    /**
     * Reverse of SWMAlbumAescComparator for sort flag 1: sharer emails descending, and names
     * descending within one sharer.
     */
    public static Comparator<AdapterAlbumItem> SWMAlbumDescComparator = new Comparator<AdapterAlbumItem>() {
        @Override
        public int compare(AdapterAlbumItem obj1, AdapterAlbumItem obj2) {
            if (obj1.sharerEmail.equals(obj2.sharerEmail)) {
                return obj2.name.compareToIgnoreCase(obj1.name);
            } else {
                return obj2.sharerEmail.compareToIgnoreCase(obj1.sharerEmail);
            }
        }
    };

    /**
     * Name order ignoring case; sortAlbumList uses it whenever the first album in the list is not
     * a shared-with-me album.
     */
    public static Comparator<AdapterAlbumItem> AlbumAescComparator = new Comparator<AdapterAlbumItem>() {
        @Override
        public int compare(AdapterAlbumItem obj1, AdapterAlbumItem obj2) {
            return obj1.name.compareToIgnoreCase(obj2.name);
        }
    };

    public static Comparator<AdapterAlbumItem> AlbumDescComparator = new Comparator<AdapterAlbumItem>() {
        @Override
        public int compare(AdapterAlbumItem obj1, AdapterAlbumItem obj2) {
            return obj2.name.compareToIgnoreCase(obj1.name);
        }
    };

    /**
     * Photo order by file name ignoring case for sort flag 0; PhotoDescComparator reverses it for
     * flag 1.
     */
    public static Comparator<AdapterPhotoItem> PhotoAescComparator = new Comparator<AdapterPhotoItem>() {
        @Override
        public int compare(AdapterPhotoItem obj1, AdapterPhotoItem obj2) {
            return obj1.name.compareToIgnoreCase(obj2.name);
        }
    };

    public static Comparator<AdapterPhotoItem> PhotoDescComparator = new Comparator<AdapterPhotoItem>() {
        @Override
        public int compare(AdapterPhotoItem obj1, AdapterPhotoItem obj2) {
            return obj2.name.compareToIgnoreCase(obj1.name);
        }
    };

    /**
     * Oldest first, for sort flag 3. dateTaken uses the yyyyMMdd HH:mm:ss layout, so comparing the
     * strings as text orders them by time; equal dates fall back to name, and undated photos go to
     * the end.
     */
    public static Comparator<AdapterPhotoItem> PhotoOldComparator = new Comparator<AdapterPhotoItem>() {
        @Override
        public int compare(AdapterPhotoItem obj1, AdapterPhotoItem obj2) {
            if (obj1.dateTaken == null && obj2.dateTaken == null) {
                return 0;
            } else if (obj1.dateTaken == null) {
                return 1;
            } else if (obj2.dateTaken == null) {
                return -1;
            } else {
                if (obj1.dateTaken.equals(obj2.dateTaken)) {
                    return obj1.name.compareToIgnoreCase(obj2.name);
                } else {
                    return obj1.dateTaken.compareToIgnoreCase(obj2.dateTaken);
                }
            }
        }
    };

    /**
     * Newest first, for sort flag 2, by comparing dates in reverse. Undated photos sort before all
     * dated ones here, the opposite of PhotoOldComparator, and equal dates still order by name
     * ascending.
     */
    public static Comparator<AdapterPhotoItem> PhotoNewComparator = new Comparator<AdapterPhotoItem>() {
        @Override
        public int compare(AdapterPhotoItem obj1, AdapterPhotoItem obj2) {
            if (obj1.dateTaken == null && obj2.dateTaken == null) {
                return 0;
            } else if (obj1.dateTaken == null) {
                return -1;
            } else if (obj2.dateTaken == null) {
                return 1;
            } else {
                if (obj1.dateTaken.equals(obj2.dateTaken)) {
                    return obj1.name.compareToIgnoreCase(obj2.name);
                } else {
                    return obj2.dateTaken.compareToIgnoreCase(obj1.dateTaken);
                }
            }
        }
    };


    /**
     * Handles of the worker threads. The start methods check isAlive() on these so only one of
     * each kind runs, and release() interrupts and clears them.
     */
    private SWMRobustQueryThread mSWMRobustQueryThread = null;
    private SWMQueryThread mSWMQueryThread = null;
    private SBMRobustQueryThread mSBMRobustQueryThread = null;
    private SBMQueryThread mSBMQueryThread = null;
    private DownloadQueryThread mDownloadQueryThread = null;

    /**
     * Runs one shared-by-me refresh: polls every 2 seconds while a share-by-me job is flagged,
     * then queries once and starts SBMRobustQueryThread for a repeat query, unless one is still
     * alive.
     */
    private class SBMQueryThread extends Thread {

        /**
         * When false, the refresh updates the map without calling the change listeners.
         */
        public boolean notifyUI = true;

        public SBMQueryThread(boolean notify) {
            notifyUI = notify;
        }

        @Override
        public void run() {
            super.run();
            // An interrupt during the sleep is only logged, so the loop keeps waiting until the
            // job flag drops or the manager is disabled or released.
            while (isHandlingSBMJob() && isEnabled.get() && !isReleased.get()) {
                try {
                    L.i(TAG, "HandlingSBMJob, waiting...");
                    sleep(2000);
                } catch (InterruptedException e) {
                    L.e(TAG, "SBMQueryThread InterruptedException: " + e.getMessage());
                }
            }
            // Checked again because the manager may have been disabled or released while waiting.
            if (isEnabled.get() && !isReleased.get()) {
                doSBMQuery(notifyUI);
                if (mSBMRobustQueryThread == null || !mSBMRobustQueryThread.isAlive()) {
                    mSBMRobustQueryThread = new SBMRobustQueryThread(notifyUI);
                    mSBMRobustQueryThread.start();
                }
            }
        }

    }

    /**
     * Repeats the shared-by-me query 5 seconds after SBMQueryThread's query and then, if notifyUI
     * is set, sends onDataSyncFinish; this is the only caller of notifySBMQueryFinish.
     */
    private class SBMRobustQueryThread extends Thread {

        public boolean notifyUI = true;

        public SBMRobustQueryThread(boolean notify) {
            notifyUI = notify;
        }

        @Override
        public void run() {
            super.run();
            try { // wait for 5 seconds to redo share manager query
                sleep(5000);
            } catch (InterruptedException e) {
                // Unlike the polling loop, an interrupt here ends the thread, which is how
                // release() cancels a pending repeat query.
                return;
            }
            if (isEnabled.get() && !isReleased.get()) {
                doSBMQuery(notifyUI);
                if (notifyUI) {
                    notifySBMQueryFinish();
                }
            }
        }

    }

    /**
     * Same flow as SBMQueryThread for the shared-with-me side, waiting on the share-with-me job
     * flag.
     */
    private class SWMQueryThread extends Thread {

        public boolean notifyUI = true;

        public SWMQueryThread(boolean notify) {
            notifyUI = notify;
        }

        @Override
        public void run() {
            super.run();
            while (isHandlingSWMJob() && isEnabled.get() && !isReleased.get()) {
                try {
                    L.i(TAG, "HandlingSWMJob, waiting...");
                    sleep(2000);
                } catch (InterruptedException e) {
                    L.e(TAG, "SWMQueryThread InterruptedException: " + e.getMessage());
                }
            }
            if (isEnabled.get() && !isReleased.get()) {
                doSWMQuery(notifyUI);
                if (mSWMRobustQueryThread == null || !mSWMRobustQueryThread.isAlive()) {
                    mSWMRobustQueryThread = new SWMRobustQueryThread(notifyUI);
                    mSWMRobustQueryThread.start();
                }
            }
        }

    }

    /**
     * Repeats the shared-with-me query after 5 seconds; unlike the shared-by-me version it sends
     * no sync-finished event.
     */
    private class SWMRobustQueryThread extends Thread {

        public boolean notifyUI = true;

        public SWMRobustQueryThread(boolean notify) {
            notifyUI = notify;
        }

        @Override
        public void run() {
            super.run();
            try { // wait for 5 seconds to redo share manager query
                sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            if (isEnabled.get() && !isReleased.get()) {
                doSWMQuery(notifyUI);
            }
        }

    }

    /**
     * One queued download. mCompId is also its key in mDownloadJobQueue, and the listener receives
     * the transfer events forwarded by DownloadQueryThread.
     */
    private class DownloadJob {
        public String mCompId;
        public String mUrl;
        public String mDestFolder;
        public String mDestFileName;
        public PhotoShareManager.OnTransferProgressListener mOnTransferProgressListener;

        public DownloadJob(String compId, String url, String destFolder, String destFileName, PhotoShareManager.OnTransferProgressListener onTransferProgressListener) {
            mCompId = compId;
            mUrl = url;
            mDestFolder = destFolder;
            mDestFileName = destFileName;
            mOnTransferProgressListener = onTransferProgressListener;
        }
    }

    /**
     * Works through the download queue one job at a time: each transfer is started with
     * downloadAsync and the thread blocks on mDownloadMutex until that job's onFinish arrives, so
     * at most one transfer started here runs at once.
     */
    private class DownloadQueryThread extends Thread {

        public DownloadQueryThread() {
            super();
        }

        @Override
        public void run() {
            super.run();
            L.i(TAG, "DownloadQueryThread() start>>>>");
            // After the inner loop empties the queue the thread sleeps a second and checks again,
            // so a job queued just as the last one finished is still taken without a new thread;
            // it exits when the queue is still empty or the stop flag is set.
            while (!isDownloadQueueEmpty() && !isDownloadQueryThreadStopped.get()) {
                while (!isDownloadQueueEmpty() && !isDownloadQueryThreadStopped.get()) {
                    final DownloadJob job = getDownloadJob();
                    L.i(TAG, "DownloadQueryThread() getDownloadJob id = " + job.mCompId);
                    // Checked after taking the job so a stop requested meanwhile drops it instead
                    // of starting a transfer.
                    if (isDownloadQueryThreadStopped.get())
                        return;
                    try {
                        final AtomicBoolean jobFinished = new AtomicBoolean(false);
                        mShareManager.downloadAsync(job.mUrl, job.mDestFolder, job.mDestFileName, new PhotoShareManager.OnTransferProgressListener() {
                            @Override
                            public void onStart(String fileName, long expectedSize) {
                                job.mOnTransferProgressListener.onStart(fileName, expectedSize);
                            }

                            @Override
                            public void onProgress(String fileName, long size) {
                                job.mOnTransferProgressListener.onProgress(fileName, size);
                            }

                            @Override
                            public void onFinish(String fileName, int rc) {
                                // After a stop, the caller's listener gets no onFinish and the
                                // finished flag is never set; the waiting thread is then released
                                // only by the interrupt stopDownload sends.
                                if (!isDownloadQueryThreadStopped.get()) {
                                    job.mOnTransferProgressListener.onFinish(fileName, rc);
                                    synchronized (mDownloadMutex) {
                                        jobFinished.set(true);
                                        mDownloadMutex.notify();
                                    }
                                }
                            }
                        });
                        synchronized (mDownloadMutex) {
                            try { // wait until one item download finished or download stop
                                // Waiting in a loop on the flag means only this job's own
                                // onFinish, not another notify or a spurious wake-up, ends the
                                // wait normally.
                                while (!jobFinished.get()) {
                                    mDownloadMutex.wait();
                                }
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait for this job; the loops then re-check
                                // the stop flag before taking another job.
                                L.e(TAG, "downloadAsync(url=" + job.mUrl + ") wait InterruptedException: " + e.getMessage());
                            }
                        }
                    } catch (AcerCloudException e) {
                        // If the transfer cannot be started the job is logged and dropped, and the
                        // loop moves on to the next one.
                        L.e(TAG, "downloadAsync(url=" + job.mUrl + ") exception: " + e.getMessage());
                    }
                }
                try { sleep(1000); } catch (InterruptedException e) {
                    L.e(TAG, "DownloadQueryThread InterruptedException: " + e.getMessage());
                }
            }
            L.i(TAG, "DownloadQueryThread() end<<<<");
        }
    }

    /**
     * Creates every map and flag before calling init(), because query, download and release code
     * uses them whether or not the share manager could be built.
     */
    public AcerShareManager(Context context, CcdiClient ccdiClient) {
        super();
        mContext = context;
        mCcdiClient = ccdiClient;
        mSBMContentMap = new HashMap<String, AdapterAlbumItem>();
        mSWMContentMap = new HashMap<String, HashMap<String, AdapterAlbumItem>>();
        mDownloadJobQueue = new HashMap<String, DownloadJob>();

        mDbManager = new ShareDBManager.RecipientListDBManager();
        isSBMJobProcessing = new AtomicBoolean(false);
        isSWMJobProcessing = new AtomicBoolean(false);

        isReleased = new AtomicBoolean(false);
        isEnabled = new AtomicBoolean(false);
        isInited = new AtomicBoolean(false);
        isDownloadQueryThreadStopped = new AtomicBoolean(false);

        // Construction succeeds even when init() fails; callers find out through isInit().
        init();
    }

    /**
     * Builds the PhotoShareManager for this app's title id. On an illegal-state failure the
     * manager stays null and isInit() reports false; calling init() again retries the build.
     */
    public boolean init() {
        try {
            mShareManager = new MediaObjectBuilder(mContext)
                    .setCcdiClient(mCcdiClient)
                    .setTitleId(Sys.getAppTitleId(mContext.getPackageName()))
                    .buildPhotoShareManager();
            L.i(TAG, "Init() success");
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "Init() exception: " + e.getMessage());
            mShareManager = null;
        }
        isInited.set(mShareManager != null);
        return isInit();
    }

    public boolean isInit() {
        return isInited.get();
    }

    public boolean isRelease() {
        return isReleased.get();
    }

    /**
     * Sets up an image downloader whose thumbnails are 180 density-independent pixels square, for
     * example 360 by 360 pixels at density 2.0.
     */
    private void initImageDownloader() {
        mImageDownloader = new ImageDownloader(mContext, true, 2, 0, 5);
        mImageDownloader.setThumbCropType(1);
        float density = Graphic.getDensity(mContext);
        mImageDownloader.setThumbResolutionSize((int)(180 * density),(int) (180 * density));
        mImageDownloader.setCcdiClient(mCcdiClient);
    }

    public static interface OnEnableListener {
        public void onResult(boolean bSuccess);
    }

    public static interface OnAddToAlbumListener {
        public void onDownloadFinished(List<AdapterItem> items);
    }

    /**
     * Enables or disables sharing on a new thread and reports through listener on that thread.
     * When both share datasets already exist the remote call is skipped and only the local flag
     * changes; otherwise the flag follows a zero return code. Nothing runs when there is no share
     * manager or after release.
     */
    public void setEnable(final boolean bEnable, final OnEnableListener listener) {
        if (mShareManager != null && !isRelease()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean ret = false;
                    try {
                        if (isShareDatasetExist()) {
                            L.i(TAG, "dataset already exist, skip setEnable()");
                            ret = true;
                            isEnabled.set(bEnable);
                        }else {
                            // release() can clear the share manager while this thread runs;
                            // returning here means the listener is not called at all.
                            if (mShareManager == null) {
                                return;
                            }
                            int rc = mShareManager.setEnable(bEnable);
                            if (rc == 0) {
                                ret = true;
                                isEnabled.set(bEnable);
                            } else {
                                L.e(TAG, "setEnable() ret: " + String.valueOf(rc));
                            }
                        }
                        if (isEnabled()) {
                            L.i(TAG, "setEnable(true) success");
                        }
                    } catch (AcerCloudException e) {
                        // A failure leaves ret false and the enabled flag unchanged, and the
                        // listener still receives false.
                        L.e(TAG, "setEnable() exception: " + e.getMessage());
                    }
                    if (listener != null) {
                        listener.onResult(ret);
                    }
                }
            }.start();
        }
    }

    public boolean isEnabled() {
        return isEnabled.get();
    }

    /**
     * Shares loose items without an album: the empty album name makes internalShareCloudItems use
     * the scrapbook album id, and the cloud album id in the metadata is empty.
     */
    public boolean shareCloudItem(List<AdapterItem> cloudItems, String shareAlbumName, List<String> recipientList) {
        // The double cast reinterprets the list without copying it; every element must really be
        // an AdapterPhotoItem, or the loop over it throws ClassCastException.
        List<AdapterPhotoItem> shareItems = (List<AdapterPhotoItem>) (Object) cloudItems;
        return internalShareCloudItems(shareItems, recipientList, shareAlbumName, "");
    }

    /**
     * Shares every photo in the album's photoList under a new share album. A null or empty name
     * falls back to the cloud album's own name, and the album's collectionId is stored as the
     * cloud album id of each item.
     */
    public boolean shareCloudAlbum(AdapterItem cloudAlbum, String shareAlbumName, List<String> recipientList) {
        AdapterAlbumItem album = (AdapterAlbumItem)cloudAlbum;
        if (shareAlbumName == null || shareAlbumName.isEmpty()) {
            shareAlbumName = cloudAlbum.name;
        }
        return internalShareCloudItems(album.photoList, recipientList, shareAlbumName, album.collectionId);
    }

    /**
     * Stores and shares each item in turn, continuing after failures, and returns false if any
     * item failed. Only the first item is shared with sendEmail true. The share-by-me job flag is
     * raised around the loop so a waiting SBMQueryThread does not query mid-share.
     */
    private boolean internalShareCloudItems(List<AdapterPhotoItem> cloudItems, List<String> recipientList, String shareAlbumName, String cloudAlbumId) {
        boolean ret = true;
        // Uses the name of the first cloud account as the sharer email, so at least one account
        // must exist.
        String sharerEmail = Sys.getAcerCloudAccounts(mContext)[0].name;
        // genShareAlbumId mixes in the current time to the second, so sharing under the same name
        // at a later time yields a separate share album.
        String shareAlbumId = shareAlbumName.equals("") ? SCRAPBOOK_ALBUM_ID : genShareAlbumId(sharerEmail, shareAlbumName);

        boolean bFirst = true;
        sbmJobStart();
        for (AdapterPhotoItem cloudItem : cloudItems) {
            AcerShareMetadata mm = genOpaqueMetadata(cloudItem, sharerEmail, shareAlbumName, shareAlbumId, cloudAlbumId);
            if (internalShareSingleItem(cloudItem, mm, recipientList, bFirst) == false)
                ret = false;
            bFirst = false;
        }
        sbmJobEnd();
        return ret;
    }

    /**
     * Uploads one item and shares the stored object with each recipient. Returns false if the
     * upload throws or returns no object, or if any recipient's share fails; a failed recipient
     * does not stop the others.
     */
    private boolean internalShareSingleItem(AdapterPhotoItem cloudItem, AcerShareMetadata mm, List<String> recipientList, boolean sendEmail) {
        // The thumbnail is made from the local copy; when that fails the name is null and
        // storeFile receives null for it.
        String thumbnailFileName = createTempThumbFile(cloudItem);
        String fileName = cloudItem.localCopyPath;


        // Cleared per item so a prime status read for one photo does not carry over to an item
        // that skips the shrink step.
        mIsPrime = false;
        // normal photos may be shrunk for non-prime users
        if (cloudItem.mediaType == 0 &&
                cloudItem.mPhotoType == 0) {
            // The shrink step may return a scaled copy instead of the local path and may rewrite
            // the file size and resolution in mm.
            String storedName = getStoreNameByItem(cloudItem);
            fileName = createNonPrimeCompressedPhoto(cloudItem.localCopyPath,storedName, mm);
        }
        // Built only after the shrink step, so the JSON carries the size and resolution of the
        // file actually uploaded.
        String opaqueMetadata = genMetadataJson(mm);
        SharedFilesStoredObject result;
        try {

            result = mShareManager.storeFile(fileName, opaqueMetadata, thumbnailFileName);
            L.i(TAG, "storeFile() finished, object null? " + String.valueOf(result == null));
        } catch (AcerCloudException e) {
            L.e(TAG, "storeFile() exception: " + e.getMessage());
            return false;
        }
        boolean allsuccess = true;
        if (result != null) {
            int rc = 0;
            // Each recipient is tried even after a failure; rc keeps only the last code, and
            // allsuccess records whether any recipient failed.
            for (String recipient : recipientList) {
                try {
                    rc = mShareManager.shareFile(result.getCompId(), result.getStoredName(), recipient, sendEmail);
                    L.i(TAG, "shareFile() ret: " + String.valueOf(rc));
                    if (rc != 0) {
                        L.e(TAG, "shareFile() failed rc=" + String.valueOf(rc));
                        allsuccess = false;
                    }
                } catch (AcerCloudException e) {
                    L.e(TAG, "shareFile() exception: " + e.getMessage());
                    allsuccess = false;
                }
            }
        } else {
            L.e(TAG, "storeFile() return null!");
            allsuccess = false;
        }
        return allsuccess;
    }

    /**
     * Changes one shared photo's recipients to newRecipientList. Emails found in both lists,
     * ignoring case, are removed from both; emails left in the new list are shared with sendEmail
     * true, and emails left in the old list are unshared, each success deleting the photo's
     * database row. Returns true if any share or unshare call succeeded.
     */
    public boolean changePhotoRecipients(AdapterPhotoItem cloudItem, List<String> newRecipientList) {
        int rc;
        boolean bRet = false;
        if (isRelease()) {
            return bRet;
        }
        List<String> orgRecipientList = cloudItem.getRecipientList();
        List<String> orgRecipientListClone = new ArrayList<String>();
        orgRecipientListClone.addAll(orgRecipientList);
        List<String> newRecipientListClone = new ArrayList<String>();
        newRecipientListClone.addAll(newRecipientList);
        // Iterates over copies so items can be removed from the real lists. newRecipientList is
        // the caller's own list and ends up holding only the added emails. Example: old {A, B} and
        // new {b, C} leave old {A} and new {C}, so C is shared and A is unshared.
        for (String _org : orgRecipientListClone) {
            for (String _new : newRecipientListClone) {
                if (_org.equalsIgnoreCase(_new)) {
                    orgRecipientList.remove(_org);
                    newRecipientList.remove(_new);
                }
            }
        }
        // Holding the shared-by-me map lock for the whole exchange keeps the map's query and
        // rebuild code from running alongside these calls.
        sbmJobStart();
        synchronized (mSBMContentMap) {
            for (String recipient : newRecipientList) {
                try {
                    rc = mShareManager.shareFile(cloudItem.componentId, cloudItem.storedName, recipient, true);
                    L.i(TAG, "shareFile() ret: " + String.valueOf(rc));
                    if (rc == 0) {
                        bRet = true;
                    } else {
                        L.e(TAG, "shareFile() ret: " + String.valueOf(rc));
                    }
                } catch (AcerCloudException e) {
                    L.e(TAG, "shareFile() exception: " + e.getMessage());
                }
            }
            for (String recipient : orgRecipientList) {
                try {
                    rc = mShareManager.unShareFile(cloudItem.componentId, cloudItem.storedName, recipient);
                    L.i(TAG, "unShareFile() ret: " + String.valueOf(rc));
                    if (rc == 0) {
                        bRet = true;
                        int hr = ShareDBManager.ShareItemDBManager.deleteItemByCompId(mContext, cloudItem.componentId);
                        L.d(TAG, "deleteItemByCompId [ " + cloudItem.componentId + "], hr=" + hr);
                    } else {
                        L.e(TAG, "unShareFile() ret: " + String.valueOf(rc));
                    }
                } catch (AcerCloudException e) {
                    L.e(TAG, "unShareFile() exception: " + e.getMessage());
                }
            }
        }
        sbmJobEnd();
        return bRet;
    }

    /**
     * Album form of changePhotoRecipients: the same case-insensitive difference is applied to
     * every photo in orgPhotoList. Here the differences are taken in the copies, so the caller's
     * lists are left unchanged. Each added email is shared on every photo, with sendEmail true
     * only for the first photo.
     */
    public boolean changeAlbumRecipients(AdapterAlbumItem cloudAlbum, List<String> newRecipientList) {
        int rc;
        boolean bRet = false;
        if (isRelease()) {
            return bRet;
        }
        List<String> orgRecipientList = cloudAlbum.getRecipientList();
        List<String> orgRecipientListClone = new ArrayList<String>();
        orgRecipientListClone.addAll(orgRecipientList);
        List<String> newRecipientListClone = new ArrayList<String>();
        newRecipientListClone.addAll(newRecipientList);
        for (String _org : orgRecipientList) {
            for (String _new : newRecipientList) {
                if (_org.equalsIgnoreCase(_new)) {
                    orgRecipientListClone.remove(_org);
                    newRecipientListClone.remove(_new);
                }
            }
        }
        sbmJobStart();
        synchronized (mSBMContentMap) {
            boolean bFirst = true;
            for (AdapterPhotoItem cloudItem : cloudAlbum.orgPhotoList) {
                for (String recipient : newRecipientListClone) {
                    try {
                        rc = mShareManager.shareFile(cloudItem.componentId, cloudItem.storedName, recipient, bFirst);
                        L.i(TAG, "shareFile() ret: " + String.valueOf(rc));
                        if (rc == 0) {
                            bRet = true;
                        } else {
                            L.e(TAG, "shareFile() ret: " + String.valueOf(rc));
                        }
                    } catch (AcerCloudException e) {
                        L.e(TAG, "shareFile() exception: " + e.getMessage());
                    }
                }
                bFirst = false;
            }

            // Each removed email is unshared from every photo, and each success deletes that
            // photo's database row.
            for (AdapterPhotoItem cloudItem : cloudAlbum.orgPhotoList) {
                for (String recipient : orgRecipientListClone) {
                    try {
                        rc = mShareManager.unShareFile(cloudItem.componentId, cloudItem.storedName, recipient);
                        L.i(TAG, "unShareFile() ret: " + String.valueOf(rc));
                        if (rc == 0) {
                            bRet = true;
                            int hr = ShareDBManager.ShareItemDBManager.deleteItemByCompId(mContext, cloudItem.componentId);
                            L.d(TAG, "deleteItemByCompId [ " + cloudItem.componentId + "], hr=" + hr);
                        } else {
                            L.e(TAG, "unShareFile() ret: " + String.valueOf(rc));
                        }
                    } catch (AcerCloudException e) {
                        L.e(TAG, "unShareFile() exception: " + e.getMessage());
                    }
                }
            }
        }
        sbmJobEnd();
        return bRet;
    }

    /**
     * Adds items to an existing share album under the given id and name, with each item's own
     * collectionId as its cloud album id. Stops at the first failed item, so later items are not
     * shared and the result is false, while items already shared stay shared.
     */
    public boolean addToShareAlbum(List<AdapterItem> cloudItems, String shareAlbumId, String shareAlbumName, List<String> recipientList) {
        if (isRelease()) {
            return false;
        }

        List<AdapterPhotoItem> shareItems = (List<AdapterPhotoItem>) (Object) cloudItems;
        String sharerEmail = Sys.getAcerCloudAccounts(mContext)[0].name;

        boolean bFirst = true;
        boolean allSuccess = true;
        sbmJobStart();
        for (AdapterPhotoItem cloudItem : shareItems) {
            AcerShareMetadata mm = genOpaqueMetadata(cloudItem, sharerEmail, shareAlbumName, shareAlbumId, cloudItem.collectionId);
            if (internalShareSingleItem(cloudItem, mm, recipientList, bFirst) == false) {
                allSuccess = false;
                break;
            }
            bFirst = false;
        }
        sbmJobEnd();
        return allSuccess;
    }

    /**
     * Returns false after release; otherwise unshares every photo of the album from all of its
     * recipients.
     */
    public boolean unshareAll(AdapterAlbumItem shareAlbum) {
        if (isRelease()) {
            return false;
        }
        return unshareAll(shareAlbum.orgPhotoList);
    }

    /**
     * Unshares each item from each of its recipients and deletes its database row on every
     * success. Items whose mIsDeleted is above zero are only removed from the database. Returns
     * true only if at least one unshare call succeeded.
     */
    public boolean unshareAll(List<AdapterPhotoItem> shareItems) {
        boolean bRet = false;
        boolean bNeedNotifyUI = false;
        if (isRelease()) {
            return false;
        }
        sbmJobStart();
        for (AdapterPhotoItem shareItem : shareItems) {
            // Such items are not sent to the server; per the log message they have no metadata.
            if (shareItem.mIsDeleted > 0) {
                int hr = ShareDBManager.ShareItemDBManager.deleteItemByCompId(mContext, shareItem.componentId);
                L.d(TAG, "NO metadata, directly deleteItemByCompId [ " + shareItem.componentId + "], hr=" + hr);
                bNeedNotifyUI = true;
                continue;
            }
            try {
                List<String> recipientList = shareItem.getRecipientList();
                for (String recipient : recipientList) {
                    int rc = mShareManager.unShareFile(shareItem.componentId, shareItem.storedName, recipient);
                    if (rc == 0) {
                        int hr = ShareDBManager.ShareItemDBManager.deleteItemByCompId(mContext, shareItem.componentId);
                        L.d(TAG, "deleteItemByCompId [ " + shareItem.componentId + "], hr=" + hr);
                        bRet = true;
                    } else {
                        L.e(TAG, "unShareFile() ret: " + String.valueOf(rc));
                    }
                }
            } catch (AcerCloudException e) {
                // An exception skips the remaining recipients of this item only; the next item is
                // still processed.
                L.e(TAG, "unShareFile() exception: " + e.getMessage());
            }
        }
        sbmJobEnd();
        return bRet;
    }

    /**
     * Deletes shared files on the server, then their rows from the matching database: items with
     * source 10 go to the shared-by-me table, all others to the shared-with-me table. Returns true
     * if any deletion succeeded.
     */
    public boolean deleteShareFiles(List<AdapterPhotoItem> shareItems) {
        boolean bRet = false;
        int rc;
        if (isRelease()) {
            return bRet;
        }
        // The share-with-me job flag is used for both kinds of item, so only a waiting
        // SWMQueryThread is held back by this call.
        swmJobStart();
        ArrayList<Long> deleteCompIdSBMList = new ArrayList<Long>();
        ArrayList<Long> deleteCompIdSWMList = new ArrayList<Long>();
        synchronized (mSWMContentMap) {
            for (AdapterPhotoItem shareItem : shareItems) {
                try {
                    rc = mShareManager.deleteShareFile(shareItem.componentId, shareItem.storedName);
                    if (rc == 0) {
                        bRet = true;
                        if (shareItem.source == 10)
                            deleteCompIdSBMList.add(shareItem.componentId);
                        else // share with me
                            deleteCompIdSWMList.add(shareItem.componentId);
                    } else {
                        L.e(TAG, "deleteShareFile() ret: " + String.valueOf(rc));
                    }
                } catch (AcerCloudException e) {
                    L.e(TAG, "deleteShareFile() exception: " + e.getMessage());
                }
            }
        }

        // Database rows are removed after the map lock is released, only for ids the server
        // confirmed, in one batch call per table.
        if(deleteCompIdSBMList.size() > 0) {
            ShareDBManager.ShareItemDBManager.deleteItemByCompIds(mContext, deleteCompIdSBMList);
        }
        if(deleteCompIdSWMList.size() > 0)
            ShareDBManager.ShareWithMeItemDBManager.deleteItemByCompIds(mContext, deleteCompIdSWMList);
        swmJobEnd();
        return bRet;
    }

    /**
     * Returns a new list of the current shared-by-me albums. The albums are the map's own objects,
     * and the next shared-by-me query clears their photo lists before filling the map with new
     * album objects. A sortFlag of -1 keeps map order.
     */
    public ArrayList<AdapterAlbumItem> querySBMAlbums(int sortFlag) {
        ArrayList<AdapterAlbumItem> retAlbumList = new ArrayList<AdapterAlbumItem>();
        if (isRelease()) {
            return retAlbumList;
        }
        synchronized (mSBMContentMap) {
            for (AdapterAlbumItem album : mSBMContentMap.values()) {
                retAlbumList.add(album);
            }
        }
        if (sortFlag != -1) {
            sortAlbumList(retAlbumList, sortFlag);
        }
        return retAlbumList;
    }

    /**
     * Same as querySBMAlbums(sortFlag), optionally without the scrapbook album. The map holds one
     * album per id, so at most one is removed, and breaking right after removal also keeps the
     * loop from continuing over a modified list.
     */
    public ArrayList<AdapterAlbumItem> querySBMAlbums(int sortFlag, boolean withoutScrapbook) {
        ArrayList<AdapterAlbumItem> retAlbumList = querySBMAlbums(sortFlag);
        if (withoutScrapbook == true) {
            for (AdapterAlbumItem item : retAlbumList) {
                if (item.shareAlbumId.equals(SCRAPBOOK_ALBUM_ID)) {
                    retAlbumList.remove(item);
                    break;
                }
            }
        }
        return retAlbumList;
    }

    /**
     * Returns the map's own album object for shareAlbumID, or null when it is missing or after
     * release.
     */
    public AdapterAlbumItem querySBMAlbumByID(String shareAlbumID) {
        if (isRelease()) {
            return null;
        }
        AdapterAlbumItem retAlbum = null;
        synchronized (mSBMContentMap) {
            if (mSBMContentMap.containsKey(shareAlbumID)) {
                retAlbum = mSBMContentMap.get(shareAlbumID);
            }
        }
        return retAlbum;
    }

    /**
     * Removes every percent sign, so a filter with wildcard percent signs becomes a plain prefix
     * for the comparisons in the content queries.
     */
    private String removePercentageFromFilter(String _filter) {
        return _filter.replaceAll("%", "");
    }

    /**
     * Lists the photos of one shared-by-me album, or of all of them when shareAlbumID is empty. A
     * non-empty dateFilter keeps photos whose dateTaken starts with the filter after percent signs
     * are removed; a six-character prefix from querySBMContentFilters selects one month. Results
     * are sorted unless sortFlag is -1.
     */
    public ArrayList<AdapterPhotoItem> querySBMContents(String shareAlbumID, String dateFilter, int sortFlag) {
        ArrayList<AdapterPhotoItem> retContentList = new ArrayList<AdapterPhotoItem>();
        if (isRelease()) {
            return retContentList;
        }
        synchronized (mSBMContentMap) {
            if (shareAlbumID.equals("")) { // means all share album
                for (AdapterAlbumItem album : mSBMContentMap.values()) {
                    if (dateFilter == null || dateFilter.isEmpty()) {
                        for (AdapterPhotoItem photo : album.orgPhotoList) {
                            retContentList.add(photo);
                        }
                    } else {
                        if (dateFilter.contains("%")) {
                            dateFilter = removePercentageFromFilter(dateFilter);
                        }
                        for (AdapterPhotoItem photo : album.orgPhotoList) {
                            // Photos without a dateTaken are skipped, and every other photo must
                            // have a dateTaken at least as long as the filter. An empty or null
                            // filter returns all photos.
                            if (photo.dateTaken == null) {
                                continue;
                            }
                            String tmpDate = photo.dateTaken.substring(0, dateFilter.length());
                            if (tmpDate.equals(dateFilter)) {
                                retContentList.add(photo);
                            }
                        }
                    }
                }
            } else {
                if (mSBMContentMap.containsKey(shareAlbumID)) {
                    if (dateFilter == null || dateFilter.isEmpty()) {
                        for (AdapterPhotoItem photo : mSBMContentMap.get(shareAlbumID).orgPhotoList) {
                            retContentList.add(photo);
                        }
                    } else {
                        if (dateFilter.contains("%")) {
                            dateFilter = removePercentageFromFilter(dateFilter);
                        }
                        for (AdapterPhotoItem photo : mSBMContentMap.get(shareAlbumID).orgPhotoList) {
                            if (photo.dateTaken == null) {
                                continue;
                            }
                            String tmpDate = photo.dateTaken.substring(0, dateFilter.length());
                            if (tmpDate.equals(dateFilter)) {
                                retContentList.add(photo);
                            }
                        }
                    }
                }
            }
        }
        if (sortFlag != -1) {
            sortPhotoList(retContentList, sortFlag);
        }
        return retContentList;
    }

    /**
     * Collects the distinct year-month prefixes, the first six characters of yyyyMMdd dates, of
     * one album's dated photos, for use as date filters. The list comes from HashMap values, so
     * its order is unspecified; an unknown album or a released manager gives an empty list.
     */
    public ArrayList<String> querySBMContentFilters(String shareAlbumID) {
        HashMap<String, String> retDateFilterMap = new HashMap<String, String>();
        if (isRelease()) {
            return new ArrayList<String>(retDateFilterMap.values());
        }
        synchronized (mSBMContentMap) {
            if (mSBMContentMap.containsKey(shareAlbumID)) {
                for (AdapterPhotoItem photo : mSBMContentMap.get(shareAlbumID).orgPhotoList) {
                    if (photo.dateTaken == null || photo.dateTaken.isEmpty()) {
                        continue;
                    }
                    String dateFilter = photo.dateTaken.substring(0, 6);
                    if (!retDateFilterMap.containsKey(dateFilter)) {
                        retDateFilterMap.put(dateFilter, dateFilter);
                    }
                }
            }
        }

        return new ArrayList<String>(retDateFilterMap.values());

    }

    /**
     * Snapshot of the sharer emails currently used as keys of the shared-with-me map.
     */
    public ArrayList<String> querySWMSharerEmails() {
        ArrayList<String> retSharerEmails = new ArrayList<String>();
        if (isRelease()) {
            return retSharerEmails;
        }
        synchronized (mSWMContentMap) {
            for (String _sharer : mSWMContentMap.keySet()) {
                retSharerEmails.add(_sharer);
            }
        }
        return retSharerEmails;
    }

    /**
     * An empty sharerEmail returns the albums of every sharer, and an unknown sharer gives an
     * empty list. sortAlbumList chooses the sharer-aware comparators because these albums carry
     * source 9.
     */
    public ArrayList<AdapterAlbumItem> querySWMAlbums(String sharerEmail, int sortFlag) {
        ArrayList<AdapterAlbumItem> retAlbumList = new ArrayList<AdapterAlbumItem>();
        if (isRelease()) {
            return retAlbumList;
        }
        synchronized (mSWMContentMap) {
            if (sharerEmail.equals("")) { // means all sharer's album
                for (HashMap<String, AdapterAlbumItem> albumMap : mSWMContentMap.values()) {
                    for (AdapterAlbumItem album : albumMap.values()) {
                        retAlbumList.add(album);
                    }
                }
            } else {
                if (mSWMContentMap.containsKey(sharerEmail)) {
                    for (AdapterAlbumItem album : mSWMContentMap.get(sharerEmail).values()) {
                        retAlbumList.add(album);
                    }
                }
            }
        }
        if (sortFlag != -1) {
            sortAlbumList(retAlbumList, sortFlag);
        }
        return retAlbumList;
    }

    /**
     * Looks up one album under one sharer; null if either key is missing or after release.
     */
    public AdapterAlbumItem querySWMAlbumByID(String sharerEmail, String shareAlbumID) {
        if (isRelease()) {
            return null;
        }
        AdapterAlbumItem retAlbum = null;
        synchronized (mSWMContentMap) {
            if (mSWMContentMap.containsKey(sharerEmail)) {
                HashMap<String, AdapterAlbumItem> albumMap = mSWMContentMap.get(sharerEmail);
                if (albumMap.containsKey(shareAlbumID)) {
                    retAlbum = albumMap.get(shareAlbumID);
                }
            }
        }
        return retAlbum;
    }

    /**
     * Empty strings act as wildcards: both empty lists every photo; an empty sharer with an album
     * id looks for that id under every sharer; a sharer with an empty album id lists all of that
     * sharer's albums; both given select one album. Date filtering and sorting work as in
     * querySBMContents.
     */
    public ArrayList<AdapterPhotoItem> querySWMContents(String sharerEmail, String shareAlbumID, String dateFilter, int sortFlag) {
        ArrayList<AdapterPhotoItem> retContentList = new ArrayList<AdapterPhotoItem>();
        if (isRelease()) {
            return retContentList;
        }
        synchronized (mSWMContentMap) {
            if (sharerEmail.equals("")) { // means all sharer's album
                if (shareAlbumID.equals("")) {
                    for (HashMap<String, AdapterAlbumItem> albumMap : mSWMContentMap.values()) {
                        for (AdapterAlbumItem album : albumMap.values()) {
                            if (dateFilter == null || dateFilter.isEmpty()) {
                                for (AdapterPhotoItem photo : album.orgPhotoList) {
                                    retContentList.add(photo);
                                }
                            } else {
                                if (dateFilter.contains("%")) {
                                    dateFilter = removePercentageFromFilter(dateFilter);
                                }
                                for (AdapterPhotoItem photo : album.orgPhotoList) {
                                    if (photo.dateTaken == null) {
                                        continue;
                                    }
                                    String tmpDate = photo.dateTaken.substring(0, dateFilter.length());
                                    if (tmpDate.equals(dateFilter)) {
                                        retContentList.add(photo);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The same album id can exist under more than one sharer, so this branch may
                    // merge photos from several sharers.
                    for (HashMap<String, AdapterAlbumItem> albumMap : mSWMContentMap.values()) {
                        if (albumMap.containsKey(shareAlbumID)) {
                            if (dateFilter == null || dateFilter.isEmpty()) {
                                for (AdapterPhotoItem photo : albumMap.get(shareAlbumID).orgPhotoList) {
                                    retContentList.add(photo);
                                }
                            } else {
                                if (dateFilter.contains("%")) {
                                    dateFilter = removePercentageFromFilter(dateFilter);
                                }
                                for (AdapterPhotoItem photo : albumMap.get(shareAlbumID).orgPhotoList) {
                                    if (photo.dateTaken == null) {
                                        continue;
                                    }
                                    String tmpDate = photo.dateTaken.substring(0, dateFilter.length());
                                    if (tmpDate.equals(dateFilter)) {
                                        retContentList.add(photo);
                                    }
                                }
                            }
                        }
                    }
                }
            } else { // specific sharer's album
                if (mSWMContentMap.containsKey(sharerEmail)) {
                    HashMap<String, AdapterAlbumItem> albumMap = mSWMContentMap.get(sharerEmail);
                    if (shareAlbumID.equals("")) {
                        for (AdapterAlbumItem album : albumMap.values()) {
                            if (dateFilter == null || dateFilter.isEmpty()) {
                                for (AdapterPhotoItem photo : album.orgPhotoList) {
                                    retContentList.add(photo);
                                }
                            } else {
                                if (dateFilter.contains("%")) {
                                    dateFilter = removePercentageFromFilter(dateFilter);
                                }
                                for (AdapterPhotoItem photo : album.orgPhotoList) {
                                    if (photo.dateTaken == null) {
                                        continue;
                                    }
                                    String tmpDate = photo.dateTaken.substring(0, dateFilter.length());
                                    if (tmpDate.equals(dateFilter)) {
                                        retContentList.add(photo);
                                    }
                                }
                            }
                        }
                    } else {
                        if (albumMap.containsKey(shareAlbumID)) {
                            if (dateFilter == null || dateFilter.isEmpty()) {
                                for (AdapterPhotoItem photo : albumMap.get(shareAlbumID).orgPhotoList) {
                                    retContentList.add(photo);
                                }
                            } else {
                                if (dateFilter.contains("%")) {
                                    dateFilter = removePercentageFromFilter(dateFilter);
                                }
                                for (AdapterPhotoItem photo : albumMap.get(shareAlbumID).orgPhotoList) {
                                    if (photo.dateTaken == null) {
                                        continue;
                                    }
                                    String tmpDate = photo.dateTaken.substring(0, dateFilter.length());
                                    if (tmpDate.equals(dateFilter)) {
                                        retContentList.add(photo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (sortFlag != -1) {
            sortPhotoList(retContentList, sortFlag);
        }
        return retContentList;
    }

    /**
     * Year-month filters for one shared-with-me album, built the same way as
     * querySBMContentFilters; both keys must match.
     */
    public ArrayList<String> querySWMContentFilters(String sharerEmail, String shareAlbumID) {
        HashMap<String, String> retDateFilterMap = new HashMap<String, String>();
        if (isRelease()) {
            return new ArrayList<String>(retDateFilterMap.values());
        }
        synchronized (mSWMContentMap) {
            if (mSWMContentMap.containsKey(sharerEmail)) {
                HashMap<String, AdapterAlbumItem> albumMap = mSWMContentMap.get(sharerEmail);
                if (albumMap.containsKey(shareAlbumID)) {
                    for (AdapterPhotoItem photo : albumMap.get(shareAlbumID).orgPhotoList) {
                        if (photo.dateTaken == null || photo.dateTaken.isEmpty()) {
                            continue;
                        }
                        String dateFilter = photo.dateTaken.substring(0, 6);
                        if (!retDateFilterMap.containsKey(dateFilter)) {
                            retDateFilterMap.put(dateFilter, dateFilter);
                        }
                    }
                }
            }
        }

        return new ArrayList<String>(retDateFilterMap.values());
    }

    /**
     * Builds a share album id as the MD5 digest, in hex, of albumName followed by sharerEmail and
     * the current local time written as yyyyMMddHHmmss. Calls in different seconds give different
     * ids for the same name and sharer. If MD5 is unavailable the result is an empty string.
     */
    public String genShareAlbumId(String sharerEmail, String albumName) {
        String ret = "";
        Calendar currentTime = Calendar.getInstance();
        String org = albumName + sharerEmail + String.format("%d%02d%02d%02d%02d%02d",
                currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH) + 1,
                currentTime.get(Calendar.DAY_OF_MONTH), currentTime.get(Calendar.HOUR_OF_DAY),
                currentTime.get(Calendar.MINUTE), currentTime.get(Calendar.SECOND));
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(org.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // toHexString drops leading zeros, so a byte 0x0A adds only the character a, and
                // ids can be shorter than 32 characters.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            ret = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            L.e(TAG, "genShareAlbumId() exception: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Queues a download keyed by id and makes sure the worker runs. Clearing the stop flag first
     * lets downloads requested after stopDownload() run again. A repeat id that is still waiting
     * is ignored, and its listener receives no events.
     */
    public void downloadFile(String id, String url, String destFolder, String destFileName, PhotoShareManager.OnTransferProgressListener onTransferProgressListener) {
        if (isRelease()) {
            return;
        }
        DownloadJob newJob = new DownloadJob(id, url, destFolder, destFileName, onTransferProgressListener);
        putDownloadJob(newJob);
        isDownloadQueryThreadStopped.set(false);
        startDownloadThread();
    }

    /**
     * Sets the stop flag, drops every queued job and interrupts the worker so its wait for the
     * current job ends. The transfer already started is not cancelled by this code; its onFinish
     * is simply no longer forwarded.
     */
    public void stopDownload() {
        if (isRelease()) {
            return;
        }
        isDownloadQueryThreadStopped.set(true);
        clearDownloadJob();
        if (mDownloadQueryThread != null && mDownloadQueryThread.isAlive()) {
            mDownloadQueryThread.interrupt();
            mDownloadQueryThread = null;
        }
    }

    /**
     * Starts a worker only when none is alive; a running worker picks up new jobs on its next
     * queue check.
     */
    private void startDownloadThread() {
        if (mDownloadQueryThread == null || !mDownloadQueryThread.isAlive()) {
            mDownloadQueryThread = new DownloadQueryThread();
            mDownloadQueryThread.start();
        }
    }

    private boolean isDownloadQueueEmpty() {
        boolean ret;
        synchronized (mDownloadJobQueue) {
            ret = mDownloadJobQueue.isEmpty();
        }
        return ret;
    }

    /**
     * Removes and returns one job. The choice follows HashMap iteration order, so jobs do not run
     * in the order they were requested. Callers check for a non-empty queue first, since index 0
     * of an empty array throws.
     */
    private DownloadJob getDownloadJob() {
        synchronized (mDownloadJobQueue) {
            DownloadJob ret = (DownloadJob) mDownloadJobQueue.values().toArray()[0];
            mDownloadJobQueue.remove(ret.mCompId);
            return ret;
        }
    }

    private void putDownloadJob(DownloadJob newJob) {
        synchronized (mDownloadJobQueue) {
            if (!mDownloadJobQueue.containsKey(newJob.mCompId)) {
                L.i(TAG, "putDownloadJob: " + newJob.mCompId);
                mDownloadJobQueue.put(String.valueOf(newJob.mCompId), newJob);
            }
        }
    }

    private void clearDownloadJob() {
        synchronized (mDownloadJobQueue) {
            mDownloadJobQueue.clear();
        }
    }

    private void cleanUpDB() {
        ShareDBManager.ShareItemDBManager.cleanUpDB(mContext);
        ShareDBManager.RecipientListDBManager.cleanUpDB(mContext);
    }

    public PhotoShareManager getPhotoShareManager() {
        return mShareManager;
    }

    /**
     * Shuts the manager down for good. Clearing the init and enabled flags and setting released
     * makes query threads skip their queries and most public methods return early; then the query,
     * repeat and download threads are interrupted, every album's photo list is cleared, both maps
     * are emptied and the share manager is dropped.
     */
    public void release() {
        isInited.set(false);
        isEnabled.set(false);
        isReleased.set(true);
        if (mSBMQueryThread != null && mSBMQueryThread.isAlive()) {
            mSBMQueryThread.interrupt();
            mSBMQueryThread = null;
        }
        if (mSWMQueryThread != null && mSWMQueryThread.isAlive()) {
            mSWMQueryThread.interrupt();
            mSWMQueryThread = null;
        }
        if (mSBMRobustQueryThread != null && mSBMRobustQueryThread.isAlive()) {
            mSBMRobustQueryThread.interrupt();
            mSBMRobustQueryThread = null;
        }
        if (mSWMRobustQueryThread != null && mSWMRobustQueryThread.isAlive()) {
            mSWMRobustQueryThread.interrupt();
            mSWMRobustQueryThread = null;
        }
        // stopDownload() returns at once here because isReleased is already set, so the lines
        // below set the stop flag and interrupt the download thread directly, and queued jobs stay
        // in the map.
        stopDownload();
        isDownloadQueryThreadStopped.set(true);
        if (mDownloadQueryThread != null && mDownloadQueryThread.isAlive()) {
            mDownloadQueryThread.interrupt();
            mDownloadQueryThread = null;
        }
        // clean up SWM content
        synchronized (mSWMContentMap) {
            // Album photo lists are cleared as well as the maps, so album objects earlier handed
            // out by the query methods also read as empty.
            for (HashMap<String, AdapterAlbumItem> albumMap : mSWMContentMap.values()) {
                for (AdapterAlbumItem album : albumMap.values()) {
                    album.orgPhotoList.clear();
                }
                albumMap.clear();
            }
        }
        // clean up SBM content
        synchronized (mSBMContentMap) {
            for (AdapterAlbumItem album : mSBMContentMap.values()) {
                album.orgPhotoList.clear();
            }
            mSBMContentMap.clear();
        }

        mShareManager = null;
    }

    /**
     * Base folder for local share files; getPathOfShareByMe appends share/sbm/ directly to it.
     */
    public static String getThumbnailRootPath(Context context) {
        return PhotoDownloader.getDownloadStorageLocation(context);
    }

    // Collects contacts that have an email address into the recipient list DB
    public static void getContactList(Context context) {
        L.i(TAG, "start getContactList()......");
        HashMap<String, ShareDBManager.RecipientListDBManager.AcerShareListItem> dbMap = new HashMap<String, ShareDBManager.RecipientListDBManager.AcerShareListItem>();
        Cursor contactCur = null;
        // Without READ_CONTACTS the contact cursor stays null, the error branch logs, and nothing
        // is inserted.
        int request = ContextCompat.checkSelfPermission (context,Manifest.permission.READ_CONTACTS);
        if(request == PackageManager.PERMISSION_GRANTED) {
            contactCur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
        }

        if (contactCur != null) {
            if (contactCur.moveToFirst()) {
                do {
                    // Reads each contact's id and display name, then queries that contact's emails
                    // by CONTACT_ID; every email becomes its own entry carrying the contact's
                    // name.
                    String id = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactCur.getString(contactCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    ShareDBManager.RecipientListDBManager.AcerShareListItem item = new ShareDBManager.RecipientListDBManager.AcerShareListItem();
                    item.name = name;
                    Cursor emailCur = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                    if(emailCur != null) {
                        if (emailCur.moveToFirst()) {
                            do {
                                String orgEmail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                if (orgEmail != null) {
                                    item = new ShareDBManager.RecipientListDBManager.AcerShareListItem();
                                    item.name = name;
                                    item.email = orgEmail;
                                    // Keyed by email, so an address listed under two contacts
                                    // keeps the name of the contact read last.
                                    dbMap.put(orgEmail, item);
                                }
                            } while (emailCur.moveToNext());
                        }
                        emailCur.close();
                    }else {
                        // A null email cursor ends the scan of all remaining contacts, not only
                        // this one; emails already gathered are still inserted below.
                        break;
                    }
                } while (contactCur.moveToNext());
            } else {
                L.e(TAG, "query ContactsContract.Contacts.CONTENT_URI success but moveToFirst() failed.");
            }
            contactCur.close();
        } else {
            L.e(TAG, "query ContactsContract.Contacts.CONTENT_URI failed.");
        }

        // Contacts without any email add nothing, so an empty map means no insert at all.
        if (dbMap.size() > 0) {
            L.d(TAG, "Insert new contact list to share llist DB!!!");
            ShareDBManager.RecipientListDBManager.bulkInserDB(context, dbMap.values());
        }else {
            L.d(TAG,"There's no contact in list that contains email address!");
        }
    }

    /**
     * Process-wide flag so the thumbnail root folder is checked at most once.
     */
    private static boolean mThumbPathInited = false;

    /**
     * Uses mkdir, which creates only the last folder level; the flag is set whether or not the
     * folder could be made.
     */
    private static void checkThumbnailRootPath(String rootPath) {
        if (false == mThumbPathInited) {
            File f = new File(rootPath);
            if (false == f.exists()) {
                f.mkdir();
            }
            mThumbPathInited = true;
        }
    }

    // Create the upload thumbnail file for the item if it doesn't exist yet
    private String createTempThumbFile(AdapterPhotoItem photo) {
        // getThumbnailNameBySourceType also creates the share-by-me folder. A file already at that
        // name is reused as is, so a changed source photo keeps its earlier thumbnail.
        String thumbnailFileName = getThumbnailNameBySourceType(photo);

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        byte[] ImageData = null;

        File saveFile = new File(thumbnailFileName);
        if(!saveFile.exists()) {
            try {
                inputStream = new FileInputStream(photo.localCopyPath);

                // Decodes the full-size image, then scales it with a 256 by 256 bound before
                // compressing; an image that cannot be decoded returns null.
                Bitmap thumbnailBitmap = BitmapFactory.decodeStream(inputStream);

                if (thumbnailBitmap == null) {
                    inputStream.close();
                    return null;
                }
                if (thumbnailBitmap != null) {
                    thumbnailBitmap = Graphic.createScaledBitmapAspectRatio(thumbnailBitmap, 256, 256);
                }
                ImageData = downScaleThumbnail(thumbnailBitmap); // down scale to max 80k bytes

                outputStream = new FileOutputStream(thumbnailFileName.toString());
                outputStream.write(ImageData);
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (FileNotFoundException fileError) {
                // A missing local copy returns null; other IO errors are only printed, and the
                // name is still returned even if the file was not fully written.
                L.e(TAG, "createTempThumbFile() : " + fileError.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes both streams again; closing an already closed file
                // stream has no effect.
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                try {
                    if (outputStream != null) outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return thumbnailFileName;
    }

    /**
     * Builds the share-by-me folder path plus t_ plus the store name, creating the folder first.
     * Example: a source 1 item with localId 42 gives a path ending in t_42.jpg.
     */
    private String getThumbnailNameBySourceType(AdapterPhotoItem item) {
        if ( item == null ) {
            return null;
        }
        String shareByMeThumbnailPath = getPathOfShareByMe(mContext);
        File file = new File(shareByMeThumbnailPath);
        if (!file.exists()) {
                file.mkdirs();
        }
        return shareByMeThumbnailPath + "/t_" + getStoreNameByItem(item);
    }

    /**
     * Encodes the bitmap as JPEG starting at quality 80 and lowering it by 10 each pass until the
     * bytes fit MAX_THUMBNAIL_BYTES. For example, a 95 KB result at 80 is encoded again at 70, and
     * the first pass at or under 80 KB is returned.
     */
    private byte[] downScaleThumbnail(Bitmap thumbnail) {
        byte[] ret = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int quality = 80;
        int quality_step = 10;
        do {
            stream.reset();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            quality -= quality_step;
        } while (stream.toByteArray().length > MAX_THUMBNAIL_BYTES);
        ret = stream.toByteArray();
        return ret;
    }

    /**
     * Returns the path to upload for a plain photo. Prime users, images that cannot be decoded and
     * images with both sides at most 2048 pixels keep the original path. Larger images are scaled
     * so the longer side is 2048, saved as quality 90 JPEG with the original EXIF tags under np_
     * plus storedName, and mm gets the new file size and resolution.
     */
    private String createNonPrimeCompressedPhoto(String path, String storedName, AcerShareMetadata mm) {
        String fileName = path;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read from the default SharedPreferences on every call, so a change in prime status
        // applies from the next photo shared.
        mIsPrime = sharedPreferences.getBoolean("PREFERENCE_PRIME_UPGRADE_STATUS", false);
        if (mIsPrime) { // prime user should upload the orginal photo, no resize occurs
            return fileName;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The whole image is decoded at full size to learn its dimensions and to scale it.
        Bitmap bmp = BitmapFactory.decodeFile(fileName, opt);
        if (bmp != null) {
            double width = bmp.getWidth();
            double height = bmp.getHeight();
            if (width <= NON_PRIME_RESOLUTION && height <= NON_PRIME_RESOLUTION) {
                bmp.recycle();
                return fileName;
            }
            double zoomedWidth = width;
            double zoomedHeight = height;
            // Example: 4000 by 3000 becomes 2048 by 1536, from (2048 / 4000) * 3000; 3000 by 4000
            // becomes 1536 by 2048; any square larger than 2048 becomes 2048 by 2048. The int
            // casts below drop fractions.
            if (width > height) {
                zoomedWidth = NON_PRIME_RESOLUTION;
                zoomedHeight = (NON_PRIME_RESOLUTION / width) * height;
            } else if (width < height) {
                zoomedHeight = NON_PRIME_RESOLUTION;
                zoomedWidth = (NON_PRIME_RESOLUTION / height) * width;
            } else {
                zoomedWidth = NON_PRIME_RESOLUTION;
                zoomedHeight = NON_PRIME_RESOLUTION;
            }
            Bitmap zoomedBitmap = Bitmap.createScaledBitmap(bmp, (int) zoomedWidth, (int) zoomedHeight, false);
            int quality = 90;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            zoomedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bOut);
            String toSaveFile = getPathOfShareByMe(mContext) + "/np_" + storedName;

            //add exif info..
            copyExifTags(fileName,bOut.toByteArray(),toSaveFile,String.format("%d:%02d:%02d %02d:%02d:%02d",
                    mm.getDate().get(Calendar.YEAR), mm.getDate().get(Calendar.MONTH) + 1,
                    mm.getDate().get(Calendar.DAY_OF_MONTH), mm.getDate().get(Calendar.HOUR_OF_DAY),
                    mm.getDate().get(Calendar.MINUTE), mm.getDate().get(Calendar.SECOND)));

            try {
                bOut.close();
            } catch (IOException e) {
                L.e(TAG, "ByteArrayOutputStream.close() IOException:" + e.getMessage());
            }

            bmp.recycle();
            zoomedBitmap.recycle();

            // When copyExifTags produced no file, the original path is uploaded and mm is left
            // unchanged. Otherwise the resolution is written as width X height, such as 2048X1536.
            File f = new File(toSaveFile);
            if (f.exists()) {
                fileName = toSaveFile;
                mm.setFileSize(f.length());
                mm.setResolution(String.format("%sX%s", String.valueOf((int) zoomedWidth), String.valueOf((int) zoomedHeight)));
            }
        }
        return fileName;
    }

    /**
     * Reads all EXIF tags of the original file and writes them into the scaled JPEG bytes, saving
     * the result as toSaveFile. When none of DATE_TIME_ORIGINAL, DATE_TIME_DIGITIZED or DATE_TIME
     * is present, a DATE_TIME_ORIGINAL tag holding originalExifDate, in yyyy:MM:dd HH:mm:ss form,
     * is added. Read and write failures are logged and end the method.
     */
    private void copyExifTags(String originalPath,byte[] zoomedBitmap,String toSaveFile,String originalExifDate) {
        ExifInterface originalExif = new ExifInterface();
        try {
            originalExif.readExif(originalPath);
        } catch (FileNotFoundException e) {
            L.e(TAG,"read exif FileNotFoundException: " + e.getMessage());
            return;
        } catch (IOException e) {
            L.e(TAG,"read exif IOException: " + e.getMessage());
            return;
        }

        // check originalExif has a date time tag or not
        List<ExifTag> originalExifList = originalExif.getAllTags();
        if(originalExifList == null){
            originalExifList = new ArrayList<ExifTag>();
        }
        boolean needToAddDefaultExif = true;
        if (originalExifList.size() != 0) {
            for (ExifTag et : originalExifList) {
                if(  ( et.getTagId() == ExifInterface.getTrueTagKey(ExifInterface.TAG_DATE_TIME_ORIGINAL) ) ||
                ( et.getTagId() == ExifInterface.getTrueTagKey(ExifInterface.TAG_DATE_TIME_DIGITIZED) )
                || ( et.getTagId() == ExifInterface.getTrueTagKey(ExifInterface.TAG_DATE_TIME) ) ){
                    needToAddDefaultExif = false;
                    break;
                }
            }
        }
        // new exif info for zoomed bitmap
        ExifInterface zoomedExif = new ExifInterface();
        try {
            // The scaled bytes are parsed as well so zoomedExif can build the added tag and write
            // the combined tag set into them.
            zoomedExif.readExif(zoomedBitmap);
        } catch (FileNotFoundException e) {
            L.e(TAG,"read exif FileNotFoundException: " + e.getMessage());
            return;
        } catch (IOException e) {
            L.e(TAG,"read exif IOException: " + e.getMessage());
            return;
        }

        if(needToAddDefaultExif){
            ExifTag timeTag = zoomedExif.buildTag (ExifInterface.TAG_DATE_TIME_ORIGINAL,originalExifDate);
            if (timeTag != null) {
                originalExifList.add(timeTag);
            }
        }

        // The original tags, plus the added date tag when needed, become the tag set written with
        // the scaled image.
        zoomedExif.setTags(originalExifList);
        try {
            zoomedExif.writeExif(zoomedBitmap,toSaveFile);
        } catch (FileNotFoundException e) {
            L.e(TAG,"writeExif FileNotFoundException: " + e.getMessage());
            return;
        } catch (IOException e) {
            L.e(TAG,"writeExif IOException: " + e.getMessage());
            return;
        }
    }

    /**
     * Fetches an image through the local proxy agent and decodes it. Returns null for an empty
     * URL, an invalid proxy port or a status other than 200. On cloud, IO, illegal-state or
     * out-of-memory errors the request is aborted and the bitmap decoded so far, if any, is
     * returned. The client is closed in finally on every path.
     */
    private Bitmap excuteHttpDownload(String url) {
        if (TextUtils.isEmpty(url)) {
            L.e(TAG, "path is null, skip this action.");
            return null;
        }
        L.i(TAG, "The url is being downloaded, url = " + url);

        final HttpClient client = AndroidHttpClient.newInstance("Android");

        HttpGet getRequest = null;
        Bitmap bitmap = null;
        try {
            int ccdPort = mCcdiClient.getProxyAgentPort();
            if(ccdPort == -1) {
                L.e(TAG, "CCD proxy agent port is invalid.");
                return null;
            }
            // The URL is rewritten to use the port reported by the proxy agent before the request
            // is built.
            url = CloudMediaManager.replaceProxyAgentPort(url, ccdPort);
            // Create client parameters
            HttpParams httpParameters = new BasicHttpParams();
            int BUFSIZE = 8 * 1024;
            HttpConnectionParams.setSocketBufferSize(httpParameters, BUFSIZE);
            // Set connection timeout
            HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
            // Set socket for data transfer timeout
            HttpConnectionParams.setSoTimeout(httpParameters, 40000);

            getRequest = new HttpGet(url);
            getRequest.setParams(httpParameters);

            //##### http header setting ########
            CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
            // Identity headers are set only when the local HTTP info call returns 0 and the info
            // is valid; otherwise the request goes out without them. A missing stored user id
            // sends the default value.
            int rc = mCcdiClient.getLocalHttpInfo(info);
            if (rc == 0) {
                if (info.isValid()) {
                    long lUserId = GlobalPreferencesManager.getLong(mContext, "cloud_user_id", -32238);
                    String userId = String.valueOf(lUserId);
                    getRequest.setHeader(PARAMETER_USER_ID, userId);
                    getRequest.setHeader(PARAMETER_SESSION_HANDLE, info.sessionHandle);
                    getRequest.setHeader(PARAMETER_SERVICE_TICKET, info.serviceTicket);
                }
            }
            //##################
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                L.w(TAG, "downloadBitmap() Error while retrieving bitmap. url = " + url + " statusCode = " + statusCode);
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                // Buffering reads the whole response body into memory before decoding starts.
                final BufferedHttpEntity buf_entity = new BufferedHttpEntity(entity);
                inputStream = buf_entity.getContent();

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                opt.inSampleSize = 1;
                opt.inScaled = true;
                opt.inInputShareable = true;
                int mTryCount = 5;
                // Up to five decode attempts; each attempt that yields no bitmap, including one
                // that ran out of memory, raises inSampleSize by one, so the attempts use sample
                // sizes 1 through 5.
                for (int mStopCount = 0; mStopCount < mTryCount; mStopCount++) {
                    try{
                        bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
                    }catch(OutOfMemoryError e){
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                    }
                    if (bitmap != null)
                        break;
                    ++opt.inSampleSize;
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            return bitmap;
        } catch (AcerCloudException cloudError) {
            if (getRequest != null) {
                getRequest.abort();
            }
            L.v(TAG, "downloadBitmap() AcerCloudException: " + url + " : " + cloudError);
            return bitmap;
        } catch (IOException ioError) {
            if (getRequest != null) {
                getRequest.abort();
            }
            L.v(TAG, "downloadBitmap() IOException: " + url + " : " + ioError);
            return bitmap;
        } catch (IllegalStateException stateError) {
            if (getRequest != null) {
                getRequest.abort();
            }
            L.v(TAG, "downloadBitmap() IllegalStateException: " + url + " : " + stateError);
            return bitmap;
        } catch (OutOfMemoryError memoryError) {
            if (getRequest != null) {
                getRequest.abort();
            }
            L.v(TAG, "downloadBitmap() OutOfMemoryError " + url + " : " + memoryError);
            return bitmap;
        } finally {
            if ((client instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) client).close();
            }
        }
    }

    /**
     * Refreshes the shared-with-me map: fetches the full list, adds or updates entries from it,
     * removes entries no longer listed, then copies each album's orgPhotoList into photoList. A
     * query exception leaves the map unchanged.
     */
    private void doSWMQuery(boolean notifyUI) {
        if (mShareManager == null) { // shouldn't happen, in any case, make sure for NPE
            return;
        }
        List<CcdiRpc.SharedFilesQueryObject> sharedList = new ArrayList<CcdiRpc.SharedFilesQueryObject>();
        try {
            List<CcdiRpc.SharedFilesQueryObject> _tmpList = mShareManager.querySharedWithMe("", "");
            if (_tmpList != null)
                sharedList.addAll(_tmpList);
        } catch (AcerCloudException ae) {
            L.e(TAG, "querySharedWithMe exception: " + ae.getMessage());
            return;
        }

        L.i(TAG, "doSWMQuery() sharedList.size=" + sharedList.size());
        convertSWMObjectItems(sharedList, notifyUI);
        checkSWMItemRemoved(sharedList, notifyUI);
        synchronized (mSWMContentMap) {
            for (HashMap<String, AdapterAlbumItem> albumMap : mSWMContentMap.values()) {
                syncChildrenList(albumMap.values());
            }
        }
    }

    /**
     * Starts a shared-with-me refresh unless one is still running, in which case the request is
     * dropped, not queued.
     */
    private void startSWMQueryThread(boolean notifyUI) {
        // check if a query job is running
        if (null != mSWMQueryThread && mSWMQueryThread.isAlive()) {
            L.e(TAG, "SWMQueryThread is running, drap this job!!!");
            return;
        }
        mSWMQueryThread = new SWMQueryThread(notifyUI);
        mSWMQueryThread.start();
    }

    /**
     * Parses each item's metadata and files it under its sharer email and share album, creating
     * maps as needed; items whose JSON cannot be parsed are skipped. Then every sharer email is
     * queued for the recipient database, and one data-added event is sent if anything changed.
     */
    private void convertSWMObjectItems(List<CcdiRpc.SharedFilesQueryObject> sharedList, boolean notifyUI) {
        boolean bNeedNotify = false;
        for (CcdiRpc.SharedFilesQueryObject item : sharedList) {
            AcerShareMetadata mm = parseOpaqueMetadata(item.getOpaqueMetadata());
            if (mm == null) {
                continue;
            }

            String sharerEmail = mm.getSharerAccount();

            synchronized (mSWMContentMap) {
                HashMap<String, AdapterAlbumItem> albumMap;
                if (mSWMContentMap.containsKey(sharerEmail)) {
                    albumMap = mSWMContentMap.get(sharerEmail);
                } else {
                    albumMap = new HashMap<String, AdapterAlbumItem>();
                    mSWMContentMap.put(sharerEmail, albumMap);
                }

                boolean bRet = putToAlbum(albumMap, item, mm, false);
                if (bRet) {
                    bNeedNotify = true;
                }
            }
        }
        // Runs after all items are filed and outside the map lock, passing every sharer email; the
        // recipient worker leaves out those already stored.
        checkIfNeedInsertDB(querySWMSharerEmails());
        if (bNeedNotify && notifyUI) {
            notifySWMChange(true);
        }
    }

    /**
     * Files item under its share album in albumMap, creating the album from the metadata when
     * needed. An item already present with the same component id only has its recipient list
     * refreshed. Returns true when a photo was added or its recipients changed.
     */
    private boolean putToAlbum(HashMap<String, AdapterAlbumItem> albumMap, CcdiRpc.SharedFilesQueryObject item, AcerShareMetadata mm, boolean bFromSBM) {
        boolean bRet = false;
        String albumId = mm.getShareAlbumId();
        if (albumMap.containsKey(albumId)) {
            AdapterAlbumItem album = albumMap.get(albumId);
            boolean bSubItemFound = false;
            for (AdapterPhotoItem photo : album.orgPhotoList) {
                if (photo.componentId == item.getCompId()) {
                    bSubItemFound = true;
                    if (checkRecipientList(photo, item.getRecipientListList())) {
                        bRet = true;
                    }
                    break;
                }
            }
            if (!bSubItemFound) {
                AdapterPhotoItem photo = genItem(item, mm, bFromSBM);
                album.orgPhotoList.add(photo);
                // The album's recipient list is replaced by that of the photo just added.
                album.setRecipientList(photo.getRecipientList());
                setChildrenCount(album, photo, true);
                photo.parent = album;
                bRet = true;
            }

        } else {
            AdapterAlbumItem album = new AdapterAlbumItem();
            album.shareAlbumId = mm.getShareAlbumId();
            album.name = mm.getAlbumName();
            if ((album.name == null || album.name.isEmpty()) && album.shareAlbumId.equals(SCRAPBOOK_ALBUM_ID)) {
                album.name = mContext.getString(R.string.scrapbook_album_name);
            }
            album.sharerEmail = mm.getSharerAccount();
            album.photoList = new ArrayList<AdapterPhotoItem>();
            album.orgPhotoList = new ArrayList<AdapterPhotoItem>();
            // bFromSBM selects flag 9 and source 10, otherwise flag 8 and source 9; sortAlbumList
            // relies on source 9 to recognise shared-with-me lists.
            album.flag = bFromSBM ? 9 : 8;
            album.source = bFromSBM ? 10 : 9;

            AdapterPhotoItem photo = genItem(item, mm, bFromSBM);
            album.orgPhotoList.add(photo);
            album.setRecipientList(photo.getRecipientList());
            setChildrenCount(album, photo, true);
            photo.parent = album;
            albumMap.put(album.shareAlbumId, album);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Builds a photo entry from a query object and its parsed metadata. mediaType is 0 when
     * checkMediaType reports a photo and 2 otherwise, and only type 2 takes a duration. dateTaken
     * is written as yyyyMMdd HH:mm:ss, the layout the date filters and comparators expect.
     */
    private AdapterPhotoItem genItem(CcdiRpc.SharedFilesQueryObject item, AcerShareMetadata mm, boolean bFromSBM) {
        AdapterPhotoItem photo = new AdapterPhotoItem();
        photo.setShareManager(mShareManager);
        photo.source = bFromSBM ? 10 : 9;
        photo.storedName = item.getName();
        photo.componentId = item.getCompId();
        photo.url = item.getContentUrl();
        photo.thumbUrl = item.getPreviewUrl();
        photo.setRecipientList(item.getRecipientListList());

        photo.objectId = mm.getCloudObjectId();
        photo.name = mm.getFileName();
        photo.size = mm.getFileSize();
        photo.mimeType = mm.getFormat();
        photo.mediaType = checkMediaType(mm.getFormat());
        photo.resolution = mm.getResolution();
        photo.orientation = mm.getOrientation();
        if (checkMediaType(mm.getFormat()) == 2){
            photo.duration = mm.getDuration();
        }

        SimpleDateFormat cloudDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
        if(mm.getDate() != null){
            photo.dateTaken = cloudDateFormat.format(mm.getDate().getTime());
        }

        // ExternalFormat codes map back to mPhotoType: MA to 4, FC to 2, PS to 1. An unknown code
        // leaves mPhotoType at its default, and an empty code sets 0.
        String oExtFormat = mm.getExternalFormat();
        if (!oExtFormat.equals("")) {
            if (oExtFormat.equals(EXT_Format_MultiAngle)) {
                photo.mPhotoType = 4;
            }
            if (oExtFormat.equals(EXT_Format_FreeFocus)) {
                photo.mPhotoType = 2;
            }
            if (oExtFormat.equals(EXT_Format_PhotoWithSound)) {
                photo.mPhotoType = 1;
            }
        } else {
            photo.mPhotoType = 0;
        }

        if (!bFromSBM) { // Share With Me items keep the sharer email
            photo.mSharerEmail = mm.getSharerAccount();
        }

        return photo;
    }

    /**
     * Removes photos whose component id is missing from the latest shared-with-me list, then drops
     * albums left empty and sharers left with no albums, and sends one data-removed event if any
     * photo was removed.
     */
    private void checkSWMItemRemoved(List<CcdiRpc.SharedFilesQueryObject> sharedList, boolean notifyUI) {
        boolean bNeedNotify = false;
        List<String> emptySWMSharerList = new ArrayList<String>();
        HashMap<Long, CcdiRpc.SharedFilesQueryObject> sharedMap = new HashMap<Long, CcdiRpc.SharedFilesQueryObject>();
        for (CcdiRpc.SharedFilesQueryObject obj : sharedList) {
            sharedMap.put(obj.getCompId(), obj);
        }
        synchronized (mSWMContentMap) {
            for (HashMap<String, AdapterAlbumItem> albumMap : mSWMContentMap.values()) {
                // The sharer email is taken from the albums, so a sharer map that was already
                // empty has no email to record and is kept.
                String sharerEmail = null;
                for (AdapterAlbumItem album : albumMap.values()) {
                    sharerEmail = album.sharerEmail;

                    // Photos, and below albums, are removed while iterating over copies so the
                    // live collections are not modified during their own iteration.
                    List<AdapterPhotoItem> cloneList = new ArrayList<AdapterPhotoItem>();
                    for (AdapterPhotoItem photo : album.orgPhotoList) {
                        cloneList.add(photo);
                    }

                    for (AdapterPhotoItem photo : cloneList) {
                        if (!sharedMap.containsKey(photo.componentId)) {
                            album.orgPhotoList.remove(photo);
                            setChildrenCount(album, photo, false);
                            bNeedNotify = true;
                        }
                    }
                }

                List<AdapterAlbumItem> cloneAlbumList = new ArrayList<AdapterAlbumItem>();
                for (AdapterAlbumItem album : albumMap.values()) {
                    cloneAlbumList.add(album);
                }
                for (AdapterAlbumItem album : cloneAlbumList) {
                    if (album.orgPhotoList.size() == 0) {
                        albumMap.remove(album.shareAlbumId);
                    }
                }
                if (albumMap.isEmpty() && sharerEmail != null) {
                    emptySWMSharerList.add(sharerEmail);
                }
            }
            for (String emptySharerEmail : emptySWMSharerList) {
                mSWMContentMap.remove(emptySharerEmail);
            }
        }

        if (bNeedNotify && notifyUI) {
            notifySWMChange(false);
        }
    }

    /**
     * Refreshes the shared-by-me map. The server list is first written into the local share
     * database, and the map is rebuilt from the items the database returns rather than from the
     * server list itself. Nothing changes if the query throws or the database returns null.
     */
    private void doSBMQuery(boolean notifyUI) {
        if (mShareManager == null) { // shouldn't happen, in any case, make sure for NPE
            return;
        }
        List<CcdiRpc.SharedFilesQueryObject> sharedList = new ArrayList<CcdiRpc.SharedFilesQueryObject>();
        try {
            List<CcdiRpc.SharedFilesQueryObject> _tmpList = mShareManager.querySharedByMe("", "");
            if (_tmpList != null)
                sharedList.addAll(_tmpList);
        } catch (AcerCloudException ae) {
            L.e(TAG, "querySharedWithMe exception: " + ae.getMessage());
            return;
        }

        L.i(TAG, "doSBMQuery() sharedList.size=" + sharedList.size());
        ArrayList<AcerShareMetadata> shareListFormDb = saveToDatabase(sharedList);
        if(shareListFormDb != null) {
            L.d(TAG, "shareListFormDb size = " + shareListFormDb.size());
            convertSBMObjectItems(shareListFormDb, notifyUI);
            checkSBMItemRemoved(shareListFormDb, notifyUI);
            synchronized (mSBMContentMap) {
                syncChildrenList(mSBMContentMap.values());
            }
        }
    }

    /**
     * Same guard as startSWMQueryThread for the shared-by-me side.
     */
    private void startSBMQueryThread(boolean notifyUI) {
        // check if a query job is running
        if (null != mSBMQueryThread && mSBMQueryThread.isAlive()) {
            L.e(TAG, "SBMQueryThread is running, drap this job!!!");
            return;
        }
        mSBMQueryThread = new SBMQueryThread(notifyUI);
        mSBMQueryThread.start();
    }

    /**
     * Rebuilds the shared-by-me map from scratch: existing albums have their photo lists cleared,
     * the map is emptied, and each database item is filed again. A non-empty list therefore always
     * counts as a change; an empty list counts only when the map held albums before.
     */
    private void convertSBMObjectItems(ArrayList<AcerShareMetadata> sharedList, boolean notifyUI) {
        boolean bNeedNotify = false;
        synchronized (mSBMContentMap) {
            if(sharedList.size() == 0 && mSBMContentMap.size() > 0) {
                bNeedNotify = true; // Means there was no data in new query then delete previous item
            }

            for (AdapterAlbumItem _tmpAlbum : mSBMContentMap.values()) {
                _tmpAlbum.orgPhotoList.clear();
            }
            mSBMContentMap.clear();
            for (AcerShareMetadata item : sharedList) {

                boolean bRet = putSBMToAlbum(mSBMContentMap, item, true);
                if (bRet) {
                    bNeedNotify = true;
                }
            }
        }

        if (bNeedNotify && notifyUI) {
            notifySBMChange(true);
        }
    }

    /**
     * Turns each query object into a metadata object plus a ContentValues row, skipping items with
     * no recipients or unparsable metadata, writes all rows with updateDataToDB and returns the
     * full list read back from the database. Recipients are stored as one comma-joined string, for
     * example A,B for two recipients, and is_removed is always written as 0.
     */
    private ArrayList<AcerShareMetadata> saveToDatabase(List<CcdiRpc.SharedFilesQueryObject> sharedList)
    {
        int count = 0;
        int countwithout =0;
        ArrayList<ContentValues> sharedItemValues = new ArrayList<ContentValues>();

        for (CcdiRpc.SharedFilesQueryObject item : sharedList) {

            if(item == null || item.getRecipientListCount() == 0) {
                countwithout++;
                continue;
            }
            AcerShareMetadata mm = parseOpaqueMetadata(item.getOpaqueMetadata());
            if (mm == null) {
                continue;
            }

            count++;

            // A missing preview URL is only logged; the item is still stored with that empty or
            // null thumbnail URL.
            if(item.getPreviewUrl() == null || item.getPreviewUrl().isEmpty()) {
                L.e(TAG, "item("+ item.getCompId() +") title="+ mm.getFileName() +", getPreviewUrl is null or empty");
            }

            mm.mCompId = item.getCompId();
            mm.setRecipientCount(item.getRecipientListCount());
            mm.setContentUrl(item.getContentUrl());
            mm.setThumbnailUrl(item.getPreviewUrl());
            mm.setStoredName(item.getName());

            String recipientList = null;
            List<String> itemList = item.getRecipientListList();
            if(itemList != null) {
                mm.setRecipientList(itemList);
                recipientList = TextUtils.join(",", itemList.toArray());
            }

            ContentValues value = new ContentValues();
            value.put("comp_id" , mm.mCompId);
            value.put("share_account",mm.getSharerAccount());
            value.put("file_name" , mm.getFileName());
            value.put("album_name" , mm.getAlbumName());
            value.put("share_album_id" , mm.getShareAlbumId());
            value.put("cloud_object_id" , mm.getCloudObjectId());
            value.put("cloud_album_id" , mm.getCloudAlbumId());
            value.put("format" , mm.getFormat());
            value.put("external_format" , mm.getExternalFormat());
            value.put("date" , mm.getOriginalDate());
            value.put("resolution" , mm.getResolution());
            value.put("file_size" , mm.getFileSize());
            value.put("duration" , mm.getDuration());
            value.put("orientation" , mm.getOrientation());
            value.put("recipient_list" , recipientList);
            value.put("recipient_count" , mm.getRecipientCount());
            value.put("content_url" , mm.getContentUrl());
            value.put("thumbnail_url" , mm.getThumbnailUrl());
            value.put("stored_name" , mm.getStoredName());
            value.put("is_removed" , 0);

            sharedItemValues.add(value);
        }

        L.e(TAG,"sharedCount = " + count + ", sharedCountWithoutRecipient = " + countwithout);

        ShareDBManager.ShareItemDBManager shaerItemDBManager = new ShareDBManager.ShareItemDBManager();
        shaerItemDBManager.updateDataToDB(mContext,sharedItemValues);

        ArrayList<AcerShareMetadata> shareListFormDb = shaerItemDBManager.getShareItems(mContext);
        return shareListFormDb;
    }

    /**
     * Database counterpart of putToAlbum: files a metadata item under its share album and copies
     * the item's deleted marker onto the album and photo. A changed deleted marker on an existing
     * photo counts as a change. A new photo queues its recipients for the recipient database when
     * it creates an album or joins the scrapbook album.
     */
    private boolean putSBMToAlbum(HashMap<String, AdapterAlbumItem> albumMap, AcerShareMetadata item, boolean bFromSBM) {
        boolean bRet = false;
        String albumId = item.getShareAlbumId();
        if (albumMap.containsKey(albumId)) {
            AdapterAlbumItem album = albumMap.get(albumId);
            // The album takes the deleted marker of whichever of its items was filed last.
            album.mIsDeleted = item.getIsDeleted();
            boolean bSubItemFound = false;
            for (AdapterPhotoItem photo : album.orgPhotoList) {
                if (photo.componentId == item.mCompId) {
                    bSubItemFound = true;
                    if (checkRecipientList(photo, item.getRecipientList())) {
                        bRet = true;
                    }
                    if(photo.mIsDeleted != item.getIsDeleted()) {
                        photo.mIsDeleted = item.getIsDeleted();
                        bRet = true; // notify UI
                    }
                    break;
                }
            }
            if (!bSubItemFound) {
                AdapterPhotoItem photo = genSBMItem(item, bFromSBM);
                album.orgPhotoList.add(photo);
                album.setRecipientList(photo.getRecipientList());
                setChildrenCount(album, photo, true);
                photo.parent = album;
                photo.mIsDeleted = item.getIsDeleted();
                if(album.shareAlbumId.equals(SCRAPBOOK_ALBUM_ID)) {
                    checkIfNeedInsertDB(photo.getRecipientList());
                }
                bRet = true;
            }

        } else {
            AdapterAlbumItem album = new AdapterAlbumItem();
            album.shareAlbumId = item.getShareAlbumId();
            album.name = item.getAlbumName();
            if ((album.name == null || album.name.isEmpty()) && album.shareAlbumId.equals(SCRAPBOOK_ALBUM_ID)) {
                album.name = mContext.getString(R.string.scrapbook_album_name);
            }
            album.sharerEmail = item.getSharerAccount();
            album.photoList = new ArrayList<AdapterPhotoItem>();
            album.orgPhotoList = new ArrayList<AdapterPhotoItem>();
            album.flag = bFromSBM ? 9 : 8;
            album.source = bFromSBM ? 10 : 9;
            album.mIsDeleted = item.getIsDeleted();

            AdapterPhotoItem photo = genSBMItem(item, bFromSBM);
            album.orgPhotoList.add(photo);
            album.setRecipientList(photo.getRecipientList());
            setChildrenCount(album, photo, true);
            photo.parent = album;
            photo.mIsDeleted = item.getIsDeleted();
            albumMap.put(album.shareAlbumId, album);
            checkIfNeedInsertDB(photo.getRecipientList());
            bRet = true;
        }

        return bRet;
    }

    /**
     * Stores recipientList on the photo and, when it changed and the album is not the scrapbook,
     * copies the photo's list to its parent album. photo.parent must already be set.
     */
    private boolean checkRecipientList(AdapterPhotoItem photo, List<String> recipientList) {
        boolean bChanged = photo.setRecipientList(recipientList);
        if(bChanged && !photo.parent.shareAlbumId.equals(SCRAPBOOK_ALBUM_ID)) {
            photo.parent.setRecipientList(photo.getRecipientList());
        }
        return bChanged;
    }

    /**
     * Builds a photo entry from database metadata. The date comes from the parsed Calendar when
     * present, otherwise from the stored yyyy.MM.dd.HH.mm.ss string, and is rewritten as yyyyMMdd
     * HH:mm:ss; an unparsable string leaves dateTaken null, and the date filters skip such photos.
     */
    private AdapterPhotoItem genSBMItem(AcerShareMetadata item, boolean bFromSBM) {
        AdapterPhotoItem photo = new AdapterPhotoItem();
        photo.setShareManager(mShareManager);
        photo.source = bFromSBM ? 10 : 9;
        photo.storedName = item.getStoredName();
        photo.componentId = item.mCompId;
        photo.url = item.getContentUrl();
        photo.thumbUrl = item.getThumbnailUrl();
        photo.setRecipientList(item.getRecipientList());

        photo.objectId = item.getCloudObjectId();
        photo.name = item.getFileName();
        photo.size = item.getFileSize();
        photo.mimeType = item.getFormat();
        photo.mediaType = checkMediaType(item.getFormat());
        photo.resolution = item.getResolution();
        photo.orientation = item.getOrientation();

        if (checkMediaType(item.getFormat()) == 2){
            photo.duration = item.getDuration();
        }

        SimpleDateFormat cloudDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
        SimpleDateFormat oriDateformat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.getDefault());
        if(item.getDate() != null){
            photo.dateTaken = cloudDateFormat.format(item.getDate().getTime());
        }else if(item.getOriginalDate() != null && !item.getOriginalDate().isEmpty()) {
            try {
                Date date = oriDateformat.parse(item.getOriginalDate());
                String dateTime = cloudDateFormat.format(date);
                photo.dateTaken = dateTime;
            } catch (ParseException e) {
                L.e(TAG,"Parsing Date string exception: " + e.getMessage());
            }
        }

        String oExtFormat = item.getExternalFormat();
        if (!oExtFormat.equals("")) {
            if (oExtFormat.equals(EXT_Format_MultiAngle)) {
                photo.mPhotoType = 4;
            }
            if (oExtFormat.equals(EXT_Format_FreeFocus)) {
                photo.mPhotoType = 2;
            }
            if (oExtFormat.equals(EXT_Format_PhotoWithSound)) {
                photo.mPhotoType = 1;
            }
        } else {
            photo.mPhotoType = 0;
        }

        return photo;
    }

    /**
     * Removes shared-by-me photos whose component id is missing from sharedList, then drops albums
     * left empty, and sends one data-removed event when anything was removed.
     */
    private void checkSBMItemRemoved(List<AcerShareMetadata> sharedList, boolean notifyUI) {
        boolean bNeedNotify = false;
        HashMap<Long, AcerShareMetadata> sharedMap = new HashMap<Long, AcerShareMetadata>();
        for (AcerShareMetadata obj : sharedList) {
            sharedMap.put(obj.mCompId, obj);
        }
        synchronized (mSBMContentMap) {
            for (AdapterAlbumItem album : mSBMContentMap.values()) {
                List<AdapterPhotoItem> cloneList = new ArrayList<AdapterPhotoItem>();
                for (AdapterPhotoItem photo : album.orgPhotoList) {
                    cloneList.add(photo);
                }

                for (AdapterPhotoItem photo : cloneList) {
                    if (!sharedMap.containsKey(photo.componentId)) {
                        album.orgPhotoList.remove(photo);
                        setChildrenCount(album, photo, false);
                        bNeedNotify = true;
                    }
                }
            }
            List<AdapterAlbumItem> cloneAlbumList = new ArrayList<AdapterAlbumItem>();
            for (AdapterAlbumItem album : mSBMContentMap.values()) {
                cloneAlbumList.add(album);
            }
            for (AdapterAlbumItem album : cloneAlbumList) {
                if (album.orgPhotoList.size() == 0) {
                    mSBMContentMap.remove(album.shareAlbumId);
                }
            }
        }

        if (bNeedNotify && notifyUI) {
            notifySWMChange(false);
        }
    }

    /**
     * Adjusts the photo or video count for one added or removed item, then lets the album choose
     * its thumbnail and recomputes its size as the sum over orgPhotoList. Callers add or remove
     * the photo first so the size matches. A mediaType other than 0 or 2 changes neither count.
     */
    private void setChildrenCount(AdapterAlbumItem album, AdapterPhotoItem photo, boolean bAdd) {
        if (photo.mediaType == 0) {
            album.photoCount = bAdd ? (album.photoCount + 1) : (album.photoCount - 1);
        } else if (photo.mediaType == 2) {
            album.videoCount = bAdd ? (album.videoCount + 1) : (album.videoCount - 1);
        }

        album.decideThumbnail();

        resetChildrenSize(album);
    }

    private void resetChildrenSize(AdapterAlbumItem album) {
        long totalSize = 0;
        for (AdapterPhotoItem photo : album.orgPhotoList) {
            totalSize += photo.size;
        }
        album.size = totalSize;
    }

    /**
     * photoList is replaced by a copy of orgPhotoList; albums missing either list are left alone.
     */
    private void syncChildrenList(AdapterAlbumItem album) {
        if (album.photoList == null || album.orgPhotoList == null)
            return;
        album.photoList.clear();
        album.photoList.addAll(album.orgPhotoList);
    }

    private void syncChildrenList(Collection<AdapterAlbumItem> list) {
        for (AdapterAlbumItem album : list) {
            syncChildrenList(album);
        }
    }

    /**
     * Serializes mm into the JSON string stored with the file. The date is written as year, month,
     * day, hour, minute and second joined by dots, the pattern parseOpaqueMetadata reads back.
     * File and album names are URL-encoded as UTF-8, so a space becomes +, and numbers are written
     * as strings. A JSON or encoding error yields an empty string.
     */
    private String genMetadataJson(AcerShareMetadata mm) {
        Calendar date = mm.getDate();
        String sDate = String.format("%d.%02d.%02d.%02d.%02d.%02d", date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
                date.get(Calendar.SECOND));
        String ret = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put(KEY_SharerAccount, mm.getSharerAccount());
            obj.put(KEY_FileName, URLEncoder.encode(mm.getFileName(),"UTF-8"));
            obj.put(KEY_AlbumName, URLEncoder.encode(mm.getAlbumName(),"UTF-8"));
            obj.put(KEY_ShareAlbumId, mm.getShareAlbumId());
            obj.put(KEY_CloudObjectId, mm.getCloudObjectId());
            obj.put(KEY_CloudAlbumId, mm.getCloudAlbumId());
            obj.put(KEY_Format, mm.getFormat());
            obj.put(KEY_ExternalFormat, mm.getExternalFormat());
            obj.put(KEY_Date, sDate);
            obj.put(KEY_Resolution, mm.getResolution());
            obj.put(KEY_FileSize, String.valueOf(mm.getFileSize()));
            obj.put(KEY_Orientation, String.valueOf(mm.getOrientation()));
            obj.put(KEY_Duration, String.valueOf(mm.getDuration()));

            ret = obj.toString();
        } catch (JSONException e) {
            L.e(TAG, "genMetadataJson exception: " + e.getMessage());
        }catch(UnsupportedEncodingException encodingError) {
            L.e(TAG, "genMetadataJson UnsupportedEncodingException: " + encodingError.getMessage());
        }
        return ret;
    }

    /**
     * Parses the JSON written by genMetadataJson. Missing keys leave fields at their defaults, and
     * an unparsable date is only logged, leaving both date fields unset. Invalid JSON or a
     * decoding failure returns null, which every caller treats as an item to skip.
     */
    private AcerShareMetadata parseOpaqueMetadata(String mdJson) {
        AcerShareMetadata ret = new AcerShareMetadata();
        try {
            JSONObject jObject = new JSONObject(mdJson);

            if (jObject.has(KEY_SharerAccount) == true) {
                ret.setSharerAccount(jObject.getString(KEY_SharerAccount));
            }
            if (jObject.has(KEY_FileName)) {
                ret.setFileName(URLDecoder.decode(jObject.getString(KEY_FileName),"UTF-8"));
            }
            if (jObject.has(KEY_AlbumName)) {
                ret.setAlbumName(URLDecoder.decode(jObject.getString(KEY_AlbumName),"UTF-8"));
            }
            if (jObject.has(KEY_ShareAlbumId)) {
                ret.setShareAlbumId(jObject.getString(KEY_ShareAlbumId));
            }
            if (jObject.has(KEY_CloudObjectId)) {
                ret.setCloudObjectId(jObject.getString(KEY_CloudObjectId));
            }
            if (jObject.has(KEY_CloudAlbumId)) {
                ret.setCloudAlbumId(jObject.getString(KEY_CloudAlbumId));
            }
            if (jObject.has(KEY_Format)) {
                ret.setFormat(jObject.getString(KEY_Format));
            }
            if (jObject.has(KEY_ExternalFormat)) {
                ret.setExternalFormat(jObject.getString(KEY_ExternalFormat));
            }
            if (jObject.has(KEY_Resolution)) {
                ret.setResolution(jObject.getString(KEY_Resolution));
            }
            if (jObject.has(KEY_FileSize)) {
                ret.setFileSize(Long.parseLong(jObject.getString(KEY_FileSize)));
            }
            if (jObject.has(KEY_Orientation)) {
                ret.setOrientation(Integer.parseInt(jObject.getString(KEY_Orientation)));

            }
            if (jObject.has(KEY_Duration)) {
                ret.setDuration(jObject.getString(KEY_Duration));
            }
            if (jObject.has(KEY_Date)) {
                SimpleDateFormat oriDateformat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.getDefault());
                try {
                    String dateString = jObject.getString(KEY_Date);
                    Date date = oriDateformat.parse(dateString);
                    // The raw date string is kept beside the Calendar; saveToDatabase stores it,
                    // and genSBMItem falls back on it when no Calendar is set.
                    ret.setOriginalDate(dateString);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);

                    ret.setDate(c);
                } catch (ParseException e) {
                    L.e(TAG,"Parsing Date string exception: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            L.e(TAG, "Parsing json string exception: " + e.getMessage());
            ret = null;
        }catch(UnsupportedEncodingException decodeError) {
            L.e(TAG, "Decode url UnsupportedEncodingException: " + decodeError.getMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * Collects the share metadata for one item: names, ids, format, resolution and size as they
     * stand on the item, plus an external format code from mPhotoType, the orientation, a duration
     * for videos and a date.
     */
    private AcerShareMetadata genOpaqueMetadata(AdapterPhotoItem cloudItem, String sharerEmail,
                                   String shareAlbumName, String shareAlbumId, String cloudAlbumId) {
        AcerShareMetadata ret = new AcerShareMetadata();
        String oExtFormat = "";
        switch (cloudItem.mPhotoType) {
            case 2:
                oExtFormat = EXT_Format_FreeFocus;
                break;
            case 4:
                oExtFormat = EXT_Format_MultiAngle;
                break;
            case 1:
                oExtFormat = EXT_Format_PhotoWithSound;
                break;
            default:
                break;
        }

        ret.setSharerAccount(sharerEmail);
        ret.setFileName(cloudItem.name);
        ret.setAlbumName(shareAlbumName);
        ret.setShareAlbumId(shareAlbumId);
        ret.setCloudObjectId(cloudItem.objectId);
        ret.setCloudAlbumId(cloudAlbumId);
        ret.setFormat(cloudItem.mimeType);
        ret.setExternalFormat(oExtFormat);
        ret.setResolution(cloudItem.resolution);
        ret.setFileSize(cloudItem.size);
        // Items with source 1 get their orientation from the local file's EXIF, and the value is
        // written back onto the item as well.
        if(cloudItem.source == 1){
            cloudItem.orientation = getOrientationFromExif(cloudItem.localCopyPath);
        }
        ret.setOrientation(cloudItem.orientation);
        // Videos without a stored duration read it from the local file, in whole seconds, or 0 if
        // it cannot be read.
        if(cloudItem.mediaType == 2){
            if(cloudItem.duration == null) {
                long videoDuration =  getVideoDuration(cloudItem.localCopyPath);
                ret.setDuration(String.valueOf(videoDuration));
            }else {
                ret.setDuration(cloudItem.duration);
            }
        }

        // The date comes from dateTaken parsed as yyyyMMdd HH:mm:ss; items without a dateTaken
        // fall back to the local file's last-modified time. An unparsable dateTaken or a missing
        // file leaves the date unset.
        if(cloudItem.dateTaken != null && !cloudItem.dateTaken.isEmpty()){
            SimpleDateFormat cloudDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
            try {
                Date date = cloudDateFormat.parse(cloudItem.dateTaken);
                Calendar dateTaken = Calendar.getInstance();
                dateTaken.setTime(date);
                ret.setDate(dateTaken);
            } catch (ParseException e) {
                L.e(TAG,"Parsing Date string exception: " + e.getMessage());
            }
        }else if(!cloudItem.isLocalCopyPathNullOrEmpty()){
            File f = new File(cloudItem.localCopyPath);
            if(f.exists()){
                Date date = new Date(f.lastModified());
                Calendar dateTaken = Calendar.getInstance();
                dateTaken.setTime(date);
                ret.setDate(dateTaken);
            }
        }

        return ret;
    }

    /**
     * Returns 0 when Sys.isPhoto accepts a name built from the format, and 2 otherwise;
     * setChildrenCount counts 0 as a photo and 2 as a video.
     */
    private int checkMediaType(String mimeType) {
        int ret = 2;
        if (Sys.isPhoto("checkMediaType." + mimeType)) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Reads the duration metadata in milliseconds and converts it to whole seconds by integer
     * division, so 65,432 ms becomes 65. Any failure, including a missing duration, returns 0; the
     * retriever and the stream are both released in finally.
     */
    private long getVideoDuration(String path){
        long duration = 0;
        FileInputStream fis = null;
        MediaMetadataRetriever retriever = null;
        try {
            fis = new FileInputStream(path);
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fis.getFD());
            String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(timeString) / 1000;
        } catch (Exception ex) {
            L.e(TAG, "Exception: " + ex.getMessage());
        }finally{
            if(retriever != null){
                try {
                    retriever.release();
                } catch (Exception e) {
                    //don't care
                }
            }
            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    //don't care
                }
            }
        }
        return duration;
    }

    /**
     * Sorts in place: 0 ascending, 1 descending, other flags keep the order. The first album's
     * source alone picks the comparator pair, so a list should hold either shared-with-me albums
     * (source 9) or none of them.
     */
    public void sortAlbumList(ArrayList<AdapterAlbumItem> list, int sortFlag) {
        if (list == null || list.size() == 0) {
            return;
        }
        boolean bSWM = false;
        if (list.get(0).source == 9) {
            bSWM = true;
        }
        switch (sortFlag) {
            case 0:
                Collections.sort(list, bSWM ? SWMAlbumAescComparator : AlbumAescComparator);
                break;
            case 1:
                Collections.sort(list, bSWM ? SWMAlbumDescComparator : AlbumDescComparator);
                break;
            default:
                break;
        }
    }

    /**
     * Sorts in place by name ascending (0), name descending (1), newest first (2) or oldest first
     * (3); other flags keep the order.
     */
    private void sortPhotoList(ArrayList<AdapterPhotoItem> list, int sortFlag) {
        switch (sortFlag) {
            case 0:
                Collections.sort(list, PhotoAescComparator);
                break;
            case 1:
                Collections.sort(list, PhotoDescComparator);
                break;
            case 2:
                Collections.sort(list, PhotoNewComparator);
                break;
            case 3:
                Collections.sort(list, PhotoOldComparator);
                break;
            default:
                break;
        }
    }


    /********************* Recipient List DB manager **********************/
    List<String> mShareListArray = new ArrayList<String>();
    /**
     * mShareListArray holds emails waiting to be checked against the recipient database and is
     * locked on itself; mAddShareListThread is the single worker that drains it.
     */
    AddShareListThread mAddShareListThread = null;

    /**
     * Drains the pending emails into the recipient database. Each pass reads the stored list
     * through a callback, takes and clears the pending emails, and inserts those not yet stored as
     * contact entries; the thread waits for the callback before the next pass and ends when
     * nothing is pending.
     */
    class AddShareListThread extends Thread {
        private Object mMutex = new Object();

        @Override
        public void run() {
            super.run();
            if(mDbManager==null) {
                mDbManager = new ShareDBManager.RecipientListDBManager();
            }
            while(getAddShareListCout() > 0) {
                final AtomicBoolean passDone = new AtomicBoolean(false);
                mDbManager.getShareList(mContext, new ShareDBManager.RecipientListDBManager.GetShareListCallback() {
                    @Override
                    public void result(ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> result) {
                        HashMap<String, String> shareListDB = new HashMap<String, String>();
                        for(ShareDBManager.RecipientListDBManager.AcerShareListItem item : result) {
                            if(!shareListDB.containsKey(item.email)) {
                                shareListDB.put(item.email, item.email);
                            }
                        }

                        String tmpEmail = null;
                        ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem> addList = new ArrayList<ShareDBManager.RecipientListDBManager.AcerShareListItem>();
                        HashMap<String, String> addItemArray = getAddShareList();
                        for(String email : addItemArray.values()) {
                            // Matching is by exact string, so an address that differs from a
                            // stored one only in case is inserted as a new entry.
                            if (!shareListDB.containsKey(email)) {
                                tmpEmail = email;
                            }else {
                                tmpEmail = null;
                                continue;
                            }

                            if(tmpEmail != null) {
                                ShareDBManager.RecipientListDBManager.AcerShareListItem recipient = new ShareDBManager.RecipientListDBManager.AcerShareListItem();
                                recipient.email = email;
                                recipient.type = ShareDBManager.RecipientListDBManager.AcerShareListItem.ItemType.AcerShareContact;
                                addList.add(recipient);
                                tmpEmail = null;
                            }
                        }

                        if(addList.size() > 0) {
                            ShareDBManager.RecipientListDBManager.bulkInserDB(mContext, addList);
                        }
                        synchronized (mMutex) {
                            passDone.set(true);
                            mMutex.notify();
                        }
                    }
                });

                try {
                    synchronized (mMutex) {
                        // The thread waits here until the callback signals; an interrupt ends the
                        // wait and the loop re-checks the pending count.
                        while (!passDone.get()) {
                            mMutex.wait();
                        }
                    }
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Returns the pending emails without duplicates and empties the pending list under the same
     * lock, so emails added afterwards wait for the next pass.
     */
    private HashMap<String, String> getAddShareList() {
        HashMap<String, String> result = new HashMap<String, String>();

        synchronized (mShareListArray) {
            for(String email : mShareListArray) {
                if(!result.containsKey(email)) {
                    result.put(email, email);
                }
            }
            mShareListArray.clear();
        }
        return result;
    }

    private void setAddShareList(List<String> list) {
        synchronized (mShareListArray) {
            mShareListArray.addAll(list);
        }
    }

    private int getAddShareListCout() {
        int result;
        synchronized (mShareListArray) {
            result = mShareListArray.size();
        }
        return result;
    }

    /**
     * Queues emails for the recipient database and starts the worker if none is alive; a live
     * worker picks them up on its next pass.
     */
    public void checkIfNeedInsertDB(List<String> emailArray) {
        setAddShareList(emailArray);

        if (mAddShareListThread == null || !mAddShareListThread.isAlive()) {
            mAddShareListThread = new AddShareListThread();
            mAddShareListThread.start();
        }
    }
    /********************* Recipient List DB manager **********************/

    private void sbmJobStart() {
        // The job flags are plain booleans, not counters: ending one job clears the flag even
        // while another job of the same kind still runs.
        isSBMJobProcessing.set(true);
    }

    private void sbmJobEnd() {
        isSBMJobProcessing.set(false);
    }

    private boolean isHandlingSBMJob() {
        return isSBMJobProcessing.get();
    }

    private void swmJobStart() {
        isSWMJobProcessing.set(true);
    }

    private void swmJobEnd() {
        isSWMJobProcessing.set(false);
    }

    private boolean isHandlingSWMJob() {
        return isSWMJobProcessing.get();
    }

    /**
     * Callbacks for map changes. They are called on the query thread that made the change, and
     * onDataSyncFinish comes only after the repeated shared-by-me query.
     */
    public static interface OnDataChangeListener {
        public void onDataAdded();
        public void onDataRemoved();
        public void onDataSyncFinish();
    }
    /**
     * Public listener fields, read without locking each time an event is sent; leaving one null
     * turns those events off.
     */
    public OnDataChangeListener OnSBMDataChanged;
    public OnDataChangeListener OnSWMDataChanged;

    private void notifySWMChange(boolean bAdded) {
        if (OnSWMDataChanged != null) {
            L.i(TAG, "send SWM data change evenrt");
            if (bAdded){
                OnSWMDataChanged.onDataAdded();
            }else{
                OnSWMDataChanged.onDataRemoved();
            }
        }
    }

    private void notifySBMChange(boolean bAdded) {
        if (OnSBMDataChanged != null) {
            L.i(TAG, "send SBM data change evenrt");
            if (bAdded){
                OnSBMDataChanged.onDataAdded();
            }else{
                OnSBMDataChanged.onDataRemoved();
            }
        }
    }

    private void notifySBMQueryFinish() {
        if (OnSBMDataChanged != null) {
            OnSBMDataChanged.onDataSyncFinish();
        }
    }

    /**
     * Returns true only when both share datasets are among the owned datasets; a lookup failure
     * counts as not present.
     */
    private boolean isShareDatasetExist() {
        boolean ret = false;
        boolean bIsFindySBM=false;
        boolean bIsFindySWM=false;
        try {
            Dataset _datasets[] = mCcdiClient.listOwnedDatasets();
            for (Dataset d : _datasets) {
                if(d.getName().equals(SBM_DATASET_NAME)){
                    bIsFindySBM = true;
                    L.d(TAG,"get SBM dataset");
                }
                if(d.getName().equals(SWM_DATASET_NAME)){
                    bIsFindySWM = true;
                    L.d(TAG,"get SWM dataset");
                }
            }
            if(bIsFindySBM && bIsFindySWM){
                ret = true;
            }
        } catch (AcerCloudException e) {
            L.e(TAG, "AcerCloudException: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Unchecked casts: the list is stored as given, not copied, and its elements are only checked
     * when read as the narrower type.
     */
    public static void setSharedPhotoList(List<? extends AdapterItem> list) {
        sSharedPhotoList = (List<AdapterPhotoItem>)list;
    }

    public static void setSharedAlbumList(List<? extends AdapterItem> list) {
        sSharedAlbumList = (List<AdapterAlbumItem>)list;
    }

    /**
     * Creates an empty list on first use; getSharedAlbumList has no such default and returns null
     * until a list is set.
     */
    public static List<AdapterPhotoItem> getSharedPhotoList() {
        if (null == sSharedPhotoList) {
            sSharedPhotoList = new ArrayList<AdapterPhotoItem>();
        }
        return sSharedPhotoList;
    }

    public static List<AdapterAlbumItem> getSharedAlbumList() {
        return sSharedAlbumList;
    }

    private String getPathOfShareByMe(Context ctxt) {
        String path = getThumbnailRootPath(ctxt) + "share/sbm/";
        return path;
    }

    /**
     * Names the stored file after the item's localId for source 1, its compId for source 6 or its
     * objectId for source 2, each with a .jpg suffix; other sources give null.
     */
    private String getStoreNameByItem(AdapterPhotoItem item) {
        String _ret = null;

        if (item != null) {
            if (item.source == 1) {
                _ret = item.localId + ".jpg";

            } else if (item.source == 6) {

                _ret = item.compId + ".jpg";

            } else if (item.source == 2) {

                _ret = item.objectId + ".jpg";
            }
        }

        return _ret;
    }

    /**
     * Reads the EXIF orientation value of the image; a null path or a read failure gives 0.
     */
    private int getOrientationFromExif(String imagePath){
        int orientation = 0;
        if(imagePath != null){
            try {
                ExifInterface exif = new ExifInterface();
                exif.readExif(imagePath);
                // A missing orientation tag reads as null, and a null value becomes 0.
                Integer exifRotation = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                Log.d(TAG,"ExifInterface.Orientation" + exifRotation);
                orientation = exifRotation == null ? 0 : exifRotation;
            } catch (IOException e) {
                L.w("PhotoPlayer", "Can't get Orientation from ExifInterface");
            }
        }
        return orientation;
    }
}

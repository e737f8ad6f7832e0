/*
 * Runs a started Android service that downloads queued items over HTTP on one background thread,
 * then hands grouped results to the UI through broadcasts, toasts and share choosers.
 * onStartCommand turns intent actions into DownloadRequest objects on a shared queue, into cancel
 * entries, or into task-list counts. DownloadThread polls the queue, looks each id up in
 * DownloadDBManager, streams the file to disk and records status and progress in the database.
 * Each finished item reports to handleDownloadComplete, which counts down its task in
 * mDownloadTask and, on the task's last item, dispatches the collected paths and URIs to set-as,
 * share, save or copy handling. The SDK client is initialised asynchronously in onCreate, and URLs
 * pointing at the local proxy wait for that init before their port is rewritten. When the queue
 * drains, the thread marks itself finished and asks the main-thread handler to stop the service.
 */
package com.galdador.cloudmediacorelib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClient.OnSDKInitListener;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.database.DownloadDBManager;
import com.galdador.cloudbaselib.component.database.DownloadDBManager.DownloadDBItem;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.downloader.DownloadManager.DownloadRequest;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.utility.Product;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * Minimum gap in milliseconds between progress broadcasts and database progress writes while a
     * file is streamed, so a one-second stream produces at most about five updates.
     */
    private static final int UPDATE_TIME = 200;
    private static final String URI_PREFIX = "file://";
    private static final String MIME_TYPE_MUSIC_PREFIX = "audio/";
    private static final String MIME_TYPE_VIDEO_PREFIX = "video/";
    private static final String MIME_TYPE_PHOTO_PREFIX = "image/";
    private static final String MIME_TYPE_ALL_PREFIX = "*/";
    private static final String MIME_TYPE_ALL_TAIL = "*";
    
    /**
     * Sent to mHandler by DownloadThread once the queue is empty, so the stop decision is made on
     * the main thread.
     */
    private static final int MSG_STOP_SERVICE = 2;
    
    private CcdiClient mCcdiClient;
    private DownloadDBManager mDownloadDBManager;
    private String mDownloadActionStart;
    private String mDownloadActionComplete;
    /**
     * Pending requests in FIFO order, shared by intent handling and DownloadThread. Multi-step
     * changes lock on the queue object itself, and the same lock orders the thread's finished flag
     * against startDownloadThread.
     */
    private Queue<DownloadManager.DownloadRequest> mDownloadQueue = new LinkedList<DownloadManager.DownloadRequest>();
    /**
     * Tracks ids currently queued: addRequestToQueue adds a key and the thread removes it when the
     * request is polled.
     */
    private HashMap<Long, Void> mIdHash = null;
    private NetworkUtility mNetworkUtility;
    /**
     * Maps a task id to its remaining item count and app type; action 6 fills it and checkTaskList
     * counts it down. The map object also serves as the lock for the two path maps and the batch
     * counters below.
     */
    private HashMap<String, DownloadTaskItem> mDownloadTask = new HashMap<String, DownloadTaskItem>();
    /**
     * Maps a task id to the target paths of files downloaded for that task. Paths are gathered
     * until the task's last item completes, then removed in checkTaskList.
     */
    private HashMap<String, ArrayList<String>> mAbsPathHash = new HashMap<String, ArrayList<String>>();
    /**
     * Maps a task id to the file URIs of items that were already local and needed no download;
     * genPinedFileUri collects them.
     */
    private HashMap<String, ArrayList<Uri>> mUriHash = new HashMap<String, ArrayList<Uri>>();
    /**
     * Set true by the SDK listener on success. onDestroy sets it to null, after which new calls to
     * ensureCCDInit no longer wait.
     */
    private AtomicBoolean mIsCCDInited;
    /**
     * Set when initSDK throws or the listener reports a non-zero code. It is volatile because it
     * is written on the main thread and read by the download thread.
     */
    private volatile boolean mCCDInitFailed = false;
    private DownloadThread mDownloadThread = null;
    /**
     * Last percentage computed by startToWriteDataFromHttpBuffer; reset to 0 at the start of each
     * downloadFile.
     */
    private int mDownloadPercent = 0;
    /**
     * Number of HTTP task items finished in the current batch. The run loop resets it, together
     * with mNeedDownloadCount, once it reaches the needed count.
     */
    private int mProcessedCount = 0;
    private int mAppType;
    /**
     * Total HTTP items announced through action 6, summed over all tasks; the cancel action resets
     * it to 0.
     */
    private int mNeedDownloadCount = 0;

    /**
     * Success and failure counts shown in the save-result toast. They are reset after a task list
     * completes or when the batch counters wrap.
     */
    private int mSaveSuccessCount = 0;
    private int mFailCount = 0;

    /**
     * Monitor used by signal and await to wake a paused download thread.
     */
    private final Object lock = new Object();
    /**
     * Item most recently passed to downloadFile; stopDownloadProcess cancels it by id.
     */
    private DownloadDBItem mCurrDownloadDBItem = null;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created before initSDK so the listener callback always has an object to set, even if it
        // fires during the call.
        mIsCCDInited = new AtomicBoolean(false);

        mCcdiClient = new CcdiClient(this);
        try {
            // Init completes asynchronously through mSDKIniListener. Exceptions are logged and
            // mark the init as failed.
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e1) {
            e1.printStackTrace();
            mCCDInitFailed = true;
        } catch (AcerCloudIllegalStateException e1) {
            e1.printStackTrace();
            mCCDInitFailed = true;
        }

        mDownloadDBManager = new DownloadDBManager(this);
        mNetworkUtility = new NetworkUtility(this);
        mIdHash = new HashMap<Long, Void>();

        // Picks the start and complete broadcast actions from the app type; types other than 0, 1
        // and 2 leave both actions null.
        prepareDownloadAction();
    }

    @Override
    public void onDestroy() {
    	if (mCcdiClient != null) {
    		try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}
    	}

        if (mDownloadThread != null) {
            // Sets the thread's own interrupted flag, which the run loop checks before each
            // request. It also interrupts any blocking wait, such as the sleep in ensureCCDInit.
            mDownloadThread.interrupt();
        }

        mIsCCDInited = null;
    	
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand!");
        long id = -1;
        long[] ids = null;
        int action;
        if (intent == null) {
            // Assume this is being restarted.
            Log.e(TAG, "intent = null, resuming all download");
            action = 3;
        } else {
            action = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", -1);
            id = intent.getLongExtra("com.galdador.mvp.extra.DOWNLOAD_ID", -1);
            ids = intent.getLongArrayExtra("com.galdador.mvp.extra.DOWNLOAD_IDS");
        }

        if (action == -1) {
            Log.e(TAG, "no action to do any thing.");
            return START_NOT_STICKY;
        }
        Log.i(TAG, "action = " + action);
        switch (action) {

            case 1: // download
                // A single id is wrapped into a one-element array so both extras go through the
                // same loop; -1 means neither extra was given.
                if (ids == null) {
                    if (id == -1) {
                        Log.e(TAG, "invalid download id.");
                        return START_NOT_STICKY;
                    }
                    ids = new long[1];
                    ids[0] = id;
                }
                synchronized (mDownloadQueue) {
                    for (int i = 0; i < ids.length; i++) {
                        DownloadRequest req = new DownloadRequest();
                        req.mDownloadID = ids[i];
                        addRequestToQueue(req);
                    }
                }
                startDownloadThread();
                break;
            case 2: // cancel download
                if (ids == null) {
                    if (id == -1) {
                        Log.e(TAG, "invalid download id.");
                        return START_NOT_STICKY;
                    }
                    ids = new long[1];
                    ids[0] = id;
                }

                Log.i(TAG, "ACTION_CANCEL_DOWNLOAD => ids.length = " + ids.length);
                if (ids.length > 0) {
                    ArrayList<Long> idList = new ArrayList<Long>();
                    for (int i = 0; i < ids.length; i++) {
                        idList.add(ids[i]);
                        // Only a live thread receives the cancel entry. The database rows are
                        // deleted regardless, in one call for all ids.
                        if (mDownloadThread != null && !mDownloadThread.isPaused() && !mDownloadThread.isInterrupted()) {
                            mDownloadThread.enqueueCancel(ids[i]);
                        }
                    }
                    mDownloadDBManager.deleteItemById(idList);
                }

                // Cancelling drops the whole batch count and every task's collected paths and
                // URIs, not only those of the cancelled ids.
                synchronized (mDownloadTask) {
                    mNeedDownloadCount = 0;
                }
                
                // release download file info in memory.
                synchronized (mDownloadTask) {
                    if (mAbsPathHash != null) {
                        mAbsPathHash.clear();
                    }
                }

                synchronized (mDownloadTask) {
                    if (mUriHash != null) {
                        mUriHash.clear();
                    }
                }

                break;
            case 3: // resume all downloads
                // On restart, items the database reports as not yet downloaded are queued again;
                // if there are none, the service stops itself at once.
                ArrayList<DownloadDBItem> items = mDownloadDBManager.getNotDownloadedItems();
                Log.i(TAG, "resume items = " + items.size());
                if (items.size() > 0) {
                    synchronized (mDownloadQueue) {
                        for (DownloadDBItem item : items) {
                            DownloadRequest req = new DownloadRequest();
                            req.mDownloadID = item.id;
                            addRequestToQueue(req);
                        }
                    }
                    startDownloadThread();
                    break;
                } else {
                    stopSelf();
                    return START_NOT_STICKY;
                }
            case 4: // pause download
                // Pause empties the queue and flags every running item as failed in the database.
                // The item currently being streamed is not cancelled here.
                if (mDownloadThread != null && !mDownloadThread.isPaused() && !mDownloadThread.isInterrupted()) {
                    mDownloadThread.clearQueue();
                }
                mDownloadDBManager.setAllRunningToFailed();
                break;
            case 11: // stop
                stopDownloadProcess();
                break;
            case 5: // add a single task
                // The request data list is positional: destination path, download URL, task id,
                // task action as a decimal string, and the HTTP flag as true or false. A
                // non-numeric action throws from parseInt. The intent id is used as given, and -1
                // makes the run loop skip the request.
                ArrayList<String> value = intent.getStringArrayListExtra("com.galdador.mvp.extra.DOWNLOAD_REQ_DATA");
                String destionationPath = value.get(0);
                String downloadUrl = value.get(1);
                String downloadTaskID = value.get(2);
                String taskAction = value.get(3);
                String isHttpDownload = value.get(4);

                DownloadRequest singleReq = new DownloadRequest();
                singleReq.mDownloadID = id;
                singleReq.setDestinationPath(destionationPath);
                singleReq.setDownloadUrl(downloadUrl);
                singleReq.setDownloadTaskID(downloadTaskID);
                singleReq.setTaskAction(Integer.parseInt(taskAction));
                singleReq.isHttpDownload = Boolean.parseBoolean(isHttpDownload);

                addRequestToQueue(singleReq);
                startDownloadThread();
                break;
            case 6: // update task list
                String taskId = intent.getStringExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID");
                int taskItems = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_TASKITEMS", 0);
                int appType = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_APPTYPPE", 0);
                int needDownloadCount = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_HTTP_COUNT", 0);

                // A task needs an id and a positive item count. Its HTTP count is added to the
                // running total so that tasks announced back to back share one progress count; for
                // example, tasks with 2 and 3 HTTP items broadcast totals of 2 and then 5.
                if (taskId != null && taskItems > 0) {
                    setPushToTaskList(taskId, taskItems, appType);
                    synchronized (mDownloadTask) {
                        mNeedDownloadCount += needDownloadCount;
                        broadcastUpdateTotalItems(mNeedDownloadCount, taskId);
                    }
                } else {
                    return START_NOT_STICKY;
                }
                break;
            default:
                Log.e(TAG, "no action to do any thing.");
                stopSelf();
                return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Reuses the current thread while it is alive and not finished, waking it only if paused;
     * otherwise starts a new DownloadThread. The thread marks itself finished only while holding
     * the queue lock and after seeing the queue empty, and this check takes the same lock. A
     * request queued just before this call is therefore either picked up by the running thread or
     * handed to a new one.
     */
    private void startDownloadThread() {
        synchronized (mDownloadQueue) {
            if (mDownloadThread != null && mDownloadThread.isAlive() && !mDownloadThread.isFinished()) {
                if (mDownloadThread.isPaused() && !mDownloadThread.isInterrupted()) {
                    try {
                        signal();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mDownloadThread = new DownloadThread();
                mDownloadThread.start();
            }
        }
    }

    private void prepareDownloadAction() {
        mAppType = Sys.getAcerCloudAppType(getApplicationInfo());

        switch (mAppType) {
            case 0: // music
                mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_MUSIC_START";
                mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_MUSIC_COMPLETE";
                break;
            case 1: // video
                mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_VIDEO_START";
                mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE";
                break;
            case 2: // photo
                mDownloadActionStart = "com.galdador.mvp.action.DOWNLOAD_PHOTO_START";
                mDownloadActionComplete = "com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE";
                break;
        }
    }

    /**
     * Announces that streaming of an item has begun, using the action chosen for the app type.
     */
    private void broadcastDownloadStart(long id) {
        Intent intent = new Intent(mDownloadActionStart);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ID", id);
        sendBroadcast(intent);
    }

    /**
     * Optionally broadcasts completion of one item, then, for task items, counts its task down in
     * checkTaskList. When that returns true the task entry is dropped, so later items with the
     * same task id find no task. Called from the download thread for successful, failed and local
     * items alike.
     */
    private void handleDownloadComplete(boolean sendBroadcase, long id, String path, DownloadRequest req) {
        if (sendBroadcase) {
            Intent intent = new Intent(mDownloadActionComplete);
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", req.getDownloadTaskID());
            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ID", id);
            sendBroadcast(intent);
        }

        boolean isComplete = false;

        if (req != null) {
            // plain downloads (task action 0) are not tracked in a task list.
            if (req.getTaskAction() == 0) {
                return;
            }

            isComplete = checkTaskList(req.getDownloadTaskID(), req.getTaskAction(), path);
        }

        if (isComplete) {
            Log.v(TAG, "Download task was finished, Task ID:" + req.getDownloadTaskID());
            if (mDownloadTask != null) {
                synchronized (mDownloadTask) {
                    mDownloadTask.remove(req.getDownloadTaskID());
                }
            }
        }
    }

    /**
     * Wakes one thread waiting in await on the shared lock.
     */
    private void signal() throws InterruptedException {
        synchronized (lock) {
            lock.notify();
        }
    }

    private void await() throws InterruptedException {
        synchronized (lock) {
            lock.wait();
        }
    }

    /**
     * Single consumer of mDownloadQueue. For each polled request it loads the database item and
     * skips it unless the item is waiting and not cancelled. It then either streams the item over
     * HTTP or, for task items that are already local, records their file URI. Cancel requests
     * arrive in mCancelList from other threads and are checked at several points during a
     * download.
     */
    private class DownloadThread extends Thread {
        private boolean mPaused = false;
        /**
         * Own interrupt flag, returned by isInterrupted in place of the Thread flag. Unlike the
         * Thread flag, it is never cleared when an InterruptedException is caught.
         */
        private boolean mIsInterrupted = false;
        /**
         * Volatile because startDownloadThread and mHandler read it from other threads.
         */
        private volatile boolean mFinished = false;
        /**
         * Ids to cancel; each entry is consumed by the first checkCanceledId call that matches it.
         */
        private ArrayList<Long> mCancelList = new ArrayList<Long>();

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        public void run() {
            super.run();
            while (!isInterrupted()) {
                // The size is read without the lock only as a quick test. The poll under the lock
                // decides, and a null result just loops again.
                if (mDownloadQueue.size() > 0) {
                    long id = -1;

                    DownloadRequest req;
                    synchronized (mDownloadQueue) {
                        req = mDownloadQueue.poll();
                        if (req == null) {
                            continue;
                        }
                        id = req.mDownloadID;
                        mIdHash.remove(id);
                    }

                    if (id == -1)
                        continue;

                    // The item is processed only if found, still waiting (status 4) and not
                    // cancelled. The cancel check consumes the matching entry, so a skipped item
                    // leaves nothing behind in the cancel list.
                    DownloadDBItem dbitem = mDownloadDBManager.getItemById(id);

                    // status 4: waiting to be downloaded
                    if (dbitem != null && dbitem.status == 4 && !checkCanceledId(dbitem.id)) {

                        // Task action 0 is a plain download with no progress broadcasts. Other
                        // actions belong to a task list, where HTTP items report progress and
                        // local items only get a file URI.
                        if (req.getTaskAction() == 0) {
                            downloadFile(dbitem, req, false);
                        } else {
                            if (req.isHttpDownload) {
                                // Before each HTTP task item the bar is reset to 0 and the text
                                // shows the 1-based index; for example, 2 of 5 processed shows
                                // item 3. Once processed reaches the needed count, no index is
                                // sent.
                                broadcastUpdatePercentage(0, req.getDownloadTaskID());
                                if (mProcessedCount < mNeedDownloadCount) {
                                    broadcastUpdateProgress(mProcessedCount + 1, req.getDownloadTaskID());
                                }
                                downloadFile(dbitem, req, true);
                            } else {
                                genPinedFileUri(dbitem, req);
                            }
                        }

                        // When every announced HTTP item is processed, the batch counters reset.
                        // Example: with 3 needed, processed is 3 after the third item, so all four
                        // counters go to 0. This runs after downloadFile has returned, so the save
                        // toast built in checkTaskList for the last item has already read the
                        // success and failure counts.
                        synchronized (mDownloadTask) {
                            if (mProcessedCount >= mNeedDownloadCount) {
                                if (mProcessedCount > 0) {
                                    mSaveSuccessCount = 0;
                                    mFailCount = 0;
                                }
                                mProcessedCount = 0;
                                mNeedDownloadCount = 0;
                            }
                        }
                    }
                } else {
                    // Re-checks under the lock before finishing, since a request may have been
                    // added after the unlocked size test. Only then is the thread marked finished
                    // and the stop message sent.
                    synchronized (mDownloadQueue) {
                        if (mDownloadQueue.size() > 0) {
                            continue;
                        }
                        mFinished = true;
                    }
                    mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
                    break;
                }
            }
        }

        private boolean isPaused() {
            return mPaused;
        }

        private boolean isFinished() {
            return mFinished;
        }

        /**
         * Called from the main thread for the cancel and stop actions, and from this thread itself
         * to flag failed items.
         */
        public void enqueueCancel(long cancelId) {
            synchronized (mCancelList) {
                mCancelList.add(cancelId);
            }
        }

        /**
         * Linear search that removes the first match, so a cancel entry answers true only once; a
         * second check for the same id returns false unless the id was queued again. Breaking
         * right after the remove avoids continuing to iterate over the changed list.
         */
        private boolean checkCanceledId(long dlId) {
            boolean returns = false;

            synchronized (mCancelList) {
                for (long cancelId : mCancelList) {
                    if (cancelId == dlId) {
                        returns = true;
                        mCancelList.remove(cancelId);
                        break;
                    }
                }
            }

            return returns;
        }

        private void clearCancelList() {
            synchronized (mCancelList) {
                mCancelList.clear();
            }
        }

        public void clearQueue() {
            synchronized (mDownloadQueue) {
                mDownloadQueue.clear();
            }
        }

        /**
         * Streams one item from its URL to its target path and settles its status: 8 when the file
         * is non-empty and its size matches the content length, otherwise 16. Which cleanup runs
         * depends on the kind of failure and on isDLNA. isDLNA is true for HTTP items of a task
         * list; it enables the success, failure and processed counts and the removal of the
         * database row on failure. A partial wake lock is held for the whole transfer and released
         * in the outer finally.
         */
        private void downloadFile(DownloadDBItem item, DownloadRequest request, boolean isDLNA) {
            mCurrDownloadDBItem = item;
            mDownloadPercent = 0;

            String targetPath = item.path;
            String downloadUrl = item.url;
            // Local proxy URLs carry a port that may have changed. The rewrite first waits for SDK
            // init, so it can block this thread.
            if (item.url != null && item.url.startsWith("http://127.0.0.1:")) {
                downloadUrl = replaceDownloadUrlAgentPort(item.url);
            }
            
            // Get targetPath and replace it if it is share via acerPicstream
            if (request.getTaskAction() == 612302 && mAppType == 2) {
                // For the save action (612302) in a photo app, when the two Sys checks pass, the
                // file goes to the directory given by Product, keeping the original file name;
                // e.g. /x/y/c.jpg keeps c.jpg.
                if (item.path != null && Sys.isSignedInAcerCloud(DownloadService.this)) {
                    if (Sys.isPicStreamChecked(DownloadService.this)) {
                        // Download to the directory of sending to Pic Stream. 
                        targetPath = Product.getSendToPicStreamPath()
                            + item.path.substring(item.path.lastIndexOf("/") + 1);
                        Log.i(TAG, "The save target path is change for sharing via picStream: " + targetPath);
                    }
                }
            }
                
            // update mAbsPathHash
            synchronized (mDownloadTask) {
                // Records the target path under the task id so checkTaskList can hand out all of
                // the task's files once its last item completes.
                if (mAbsPathHash != null) {
                    String taskIdString = request.getDownloadTaskID();
                    ArrayList<String> downloadList = mAbsPathHash.get(taskIdString);
                    if (downloadList == null) {
                        downloadList = new ArrayList<String>();
                        mAbsPathHash.put(taskIdString, downloadList);
                    }
                    downloadList.add(targetPath);
                }
            }
            
            // put add signature in path if the target path and file already existed.
            File file = new File(targetPath);
            if (file.exists()) {
                // An existing file is replaced. If it cannot be deleted, the new file gets _copy
                // inserted before the extension, e.g. /sdcard/a.jpg becomes /sdcard/a_copy.jpg; a
                // name without a dot gets _copy at the end.
                boolean isSuccess = file.delete();
                if (!isSuccess) {
                    int pointPos = targetPath.lastIndexOf(".");
                    if (pointPos < 0) {
                        pointPos = targetPath.length();
                    }
                    targetPath = targetPath.substring(0, pointPos) + "_copy"
                            + targetPath.substring(pointPos, targetPath.length());
                    L.i(TAG, "download target path already exist and can't be deleted, update target path: "
                            + targetPath);
                }
            }
            Log.i(TAG, "downloadFile : starting to download file = " + downloadUrl);
            WakeLock wl = null;
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off, so device
                // sleep does not stall a long transfer.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getApplicationInfo().packageName);
                wl.acquire();

                AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
                Log.i(TAG, "downloadFile : got the new instance of AndroidHttpClient.");
                HttpGet getRequest = null;
                HttpParams httpParameters = null;

                httpParameters = new BasicHttpParams();

                HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

                // Allows 40 s to connect and 40 s of read inactivity before a
                // SocketTimeoutException, which goes to the network-aware result handling below.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
                HttpConnectionParams.setSoTimeout(httpParameters, 40000);

                try {
                    getRequest = new HttpGet(downloadUrl);
                    Log.i(TAG, "downloadFile : got the new instance of HttpGet.");
                    getRequest.setParams(httpParameters);
                    HttpResponse response = client.execute(getRequest);

                    int statusCode = response.getStatusLine().getStatusCode();
                    // Only 200 and 206 are accepted. Any other status marks the item failed,
                    // persists it, broadcasts completion and returns without writing anything.
                    if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                        Log.w(TAG, "downloadFile() Error while retrieving file. url = " + downloadUrl + " statusCode = "
                                + statusCode);
                        item.status = 16; // error
                        mDownloadDBManager.updateItem(item, 8);
                        handleDownloadComplete(true, item.id, item.path, request);

                        handleDownloadFailed(isDLNA, item.path, item.id);
                        return;
                    }
                    HttpEntity entity = response.getEntity();
                    startToWriteDataFromHttpBuffer(entity, item, 0, targetPath, request);
                } finally {
                    // Runs whether or not execute or the write throws, so the client is closed
                    // before any of the outer catch blocks run.
                    client.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
                    client.close();
                }

                // Failed by default; upgraded to finished only when the file exists, is non-empty,
                // and downloadedSize equals totalSize.
                item.status = 16; // error

                if (checkFileIsValid(targetPath)) {
                    // totalSize comes from the Content-Length. When that length is unknown the
                    // entity reports a negative value, so the sizes cannot match and the file is
                    // discarded.
                    if (item.downloadedSize == item.totalSize) {
                        item.status = 8; // finished

                        if (isDLNA) {
                            mSaveSuccessCount++;
                            if (mAppType == 0) {
                                broadcastDlnaSaveMusicItemComplete(item.path, request.getDownloadTaskID());
                            }
                        }
                    } else {
                        Log.e(TAG, "Downloading complete without error, "
                                + "but the size of the downloaded file is not matched.");
                        if (isDLNA) {
                            mFailCount++;
                        }

                        deleteFile(targetPath);
                        handleDownloadComplete(true, item.id, item.path, request);
                        // cancelDownloadRequest queues a cancel for this id. The checkCanceledId
                        // below therefore consumes it and returns before the success path's
                        // database update and second broadcast.
                        cancelDownloadRequest(item.id);
                    }
                } else {
                    Log.e(TAG, "Downloading complete without error, " + "but the size of the downloaded file is zero.");
                    if (isDLNA) {
                        mFailCount++;
                    }

                    deleteFile(targetPath);
                    handleDownloadComplete(true, item.id, item.path, request);
                    cancelDownloadRequest(item.id);
                }

                if (isDLNA) {
                    // Counted for every DLNA item that reaches this point, whether it succeeded or
                    // not.
                    mProcessedCount++;
                }

                // if item has been canceled, delete the downloaded file
                if (checkCanceledId(item.id)) {
                    deleteFile(targetPath);
                    return;
                } else {
                    mDownloadDBManager.updateItem(item, 8);
                    handleDownloadComplete(true, item.id, item.path, request);
                }

                Log.i(TAG, "downloadedSize = " + item.downloadedSize + ", totalSize = " + item.totalSize);
                Log.i(TAG, "downloadFile : download complete! url = " + downloadUrl + ", status = " + item.status);

            } catch (MalformedURLException e) {
                // A malformed URL is not retried: unless the item was cancelled, it is failed,
                // persisted and reported.
                Log.w(TAG, "MalformedURLException : " + e.getMessage());
                item.status = 16; // error

                if (checkCanceledId(item.id)) {
                    deleteFile(item.path);
                } else {
                    handleDownloadFailed(isDLNA, item.path, item.id);
                    mDownloadDBManager.updateItem(item, 8);
                    handleDownloadComplete(true, item.id, item.path, request);
                    e.printStackTrace();
                }
            } catch (SocketTimeoutException e) {
                // Timeouts, other I/O errors and any other exception share one outcome chosen by
                // setupTheDownloadResultByReason.
                Log.w(TAG, "SocketTimeoutException : " + e.getMessage());
                e.printStackTrace();
                setupTheDownloadResultByReason(item, request, isDLNA);
            } catch (IOException e) {
                Log.w(TAG, "IOException : " + e.getMessage());
                e.printStackTrace();
                setupTheDownloadResultByReason(item, request, isDLNA);
            } catch (Exception e) {
                Log.w(TAG, "Exception : " + e.getMessage());
                e.printStackTrace();
                setupTheDownloadResultByReason(item, request, isDLNA);
            } finally {
                if (wl != null) {
                    wl.release();
                }
            }
        }


        /**
         * Marks the id cancelled for this thread's later checks and removes its database row; used
         * when an item ends in failure.
         */
        private void cancelDownloadRequest(long id) {
            mDownloadThread.enqueueCancel(id);
            mDownloadDBManager.deleteItemById(id);
        }

        /**
         * Handles a task item that is already on the device. The request's URL field holds a local
         * path, which is turned into a file URI and stored under the task id for sharing.
         * Completion is reported without a broadcast. The final checkCanceledId consumes the
         * cancel entry that the failure branch queues, or any other entry pending for this id.
         */
        private void genPinedFileUri(DownloadDBItem item, DownloadRequest request) {
            Uri uri = null;
            String srcPath = request.getDownloadUrl();
            if (srcPath != null) {
                uri = Uri.parse(URI_PREFIX + srcPath);
            }

            if (uri != null) {
                item.status = 8; // finished
                mSaveSuccessCount++;
                synchronized (mDownloadTask) {
                    if (mUriHash != null) {
                        String taskId = request.getDownloadTaskID();
                        ArrayList<Uri> uriList = mUriHash.get(taskId);
                        if (uriList == null) {
                            uriList = new ArrayList<Uri>();
                            mUriHash.put(taskId, uriList);
                        }
                        uriList.add(uri);
                    }
                }
            } else {
                item.status = 16; // error
                mFailCount++;
                cancelDownloadRequest(item.id);
            }

            handleDownloadComplete(false, item.id, item.path, request);

            checkCanceledId(item.id);
        }

        /**
         * Cleanup runs only for DLNA items: delete the partial file, count the failure and drop
         * the database row. For plain downloads, only the caller's status update applies.
         */
        private void handleDownloadFailed(boolean isDLNA, String deleteFilePath, long deleteFileId) {
            if (isDLNA) {
                deleteFile(deleteFilePath);
                mFailCount++;
                cancelDownloadRequest(deleteFileId);
            }
        }

        /**
         * Order matters here. The cancel check comes first, so a user cancel is not reported as a
         * failure. A connected network means a real failure. A disconnected one puts the status
         * back to 4, persists it and requeues the same request so it is tried again.
         */
        private void setupTheDownloadResultByReason(DownloadDBItem item, DownloadRequest request, boolean isDLNA) {
            if (checkCanceledId(item.id)) {
                deleteFile(item.path);
            } else if (mNetworkUtility.isNetworkConnected()) {
                handleDownloadFailed(isDLNA, item.path, item.id);
                item.status = 16; // error
                mDownloadDBManager.updateItem(item, 8);
                handleDownloadComplete(true, item.id, item.path, request);
            } else {
                Log.i(TAG, "Downloading is interrupted by network disconnection, requeue the downloading task.");
                item.status = 4; // waiting
                mDownloadDBManager.updateItem(item, 8);
                synchronized (mDownloadQueue) {
                    addRequestToQueue(request);
                }
            }
        }

        /**
         * Writes the body to targetPath, overwriting unless startPos is positive, in which case it
         * appends and counts from startPos; the only caller passes 0. Progress, downloadedSize and
         * a database write happen at most once per UPDATE_TIME, and a cancel found at that point
         * closes and deletes the partial file. Example: 512000 of 1024000 bytes gives 50 percent.
         */
        private void startToWriteDataFromHttpBuffer(HttpEntity entity, DownloadDBItem item, long startPos,
                String targetPath, DownloadRequest request) throws IllegalStateException, IOException {
            item.status = 2; // downloading
            item.totalSize = entity.getContentLength() + startPos;

            // A cancel pending before the first byte skips both the database update and the write.
            if (!checkCanceledId(item.id)) {
                mDownloadDBManager.updateItem(item, 10);
                BufferedInputStream in = new BufferedInputStream(entity.getContent());
                OutputStream fileOutput = new FileOutputStream(targetPath, startPos > 0);
                BufferedOutputStream bout = new BufferedOutputStream(fileOutput, 1024);
                try {
                    broadcastDownloadStart(item.id);
                    byte data[] = new byte[1024];
                    long total = startPos;
                    int count;
                    long mLastSendTime = System.currentTimeMillis();
                    // Loops until read returns -1. The final downloadedSize and database write
                    // after the loop capture the bytes received since the last throttled update.
                    while ((count = in.read(data, 0, 1024)) >= 0) {
                        bout.write(data, 0, count);
                        total += count;

                        if (System.currentTimeMillis() - mLastSendTime > UPDATE_TIME) {
                            if (request.getTaskAction() != 0) {
                                mDownloadPercent = (int) ((float) total / (float) item.totalSize * 100);

                                broadcastUpdatePercentage(mDownloadPercent, request.getDownloadTaskID());
                            }

                            mLastSendTime = System.currentTimeMillis();
                            item.downloadedSize = total;

                            if (checkCanceledId(item.id)) {
                                bout.close();
                                deleteFile(targetPath);
                                return;
                            }

                            mDownloadDBManager.updateItem(item, 4);
                        }
                    }

                    // A cancel arriving after the last throttled check returns without recording
                    // the final size, so downloadedSize stays behind totalSize.
                    if (checkCanceledId(item.id)) {
                        return;
                    }

                    item.downloadedSize = total;
                    mDownloadDBManager.updateItem(item, 4);
                } finally {
                    // Flushed and closed on every exit path; consumeContent releases whatever
                    // remains of the response body.
                    bout.flush();
                    bout.close();
                    fileOutput.close();
                    in.close();
                    entity.consumeContent();
                }
            }
        }

        /**
         * A missing or zero-length file counts as invalid.
         */
        private boolean checkFileIsValid(String path) {
            File file = new File(path);

            return file.exists() && file.length() > 0 ? true : false;
        }

        /**
         * Returns false when the file is absent, so deleting an already removed file is harmless.
         */
        private boolean deleteFile(String path) {
            File file = new File(path);

            return file.exists() ? file.delete() : false;
        }
    }

    /**
     * Created on the thread that constructs the service, which is the main thread, so stop
     * requests and toasts posted from the download thread run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {            
                case MSG_STOP_SERVICE:
                    // A thread started after the request keeps the service running.
                    if (mDownloadThread == null || mDownloadThread.isFinished()) {
                        stopSelf();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Appends without de-duplicating: an id that is already queued is queued again, while mIdHash
     * keeps a single key for it.
     */
    private void addRequestToQueue(DownloadRequest item) {
        if (item != null) {
            if (!mIdHash.containsKey(item.mDownloadID)) {
                mIdHash.put(item.mDownloadID, null);
            }
            mDownloadQueue.add(item);
        }
    }

    /**
     * Registers or replaces a task; a second registration with the same id resets its remaining
     * count.
     */
    private void setPushToTaskList(String taskId, int taskItems, int appType) {
        if (mDownloadTask != null) {
            synchronized (mDownloadTask) {
                DownloadTaskItem downloadTaskItem = new DownloadTaskItem();
                downloadTaskItem.items = taskItems;
                downloadTaskItem.appType = appType;
                mDownloadTask.put(taskId, downloadTaskItem);
            }
        }
    }

    /**
     * Counts down one finished item of a task and returns true when the task is over. Example: a
     * task registered with 3 items is stored as 2, then 1; the third call sees 0, removes the
     * task's paths and URIs, and dispatches on the action. Returns false for unknown tasks and for
     * actions outside the listed codes.
     */
    private boolean checkTaskList(String taskId, int action, String path) {
        Log.v(TAG, "checkTaskList:" + taskId + ",mDownloadTask:" + mDownloadTask);

        // There is no task to process
        if (mDownloadTask == null || mDownloadTask.containsKey(taskId) == false) {
            return false;
        }

        synchronized (mDownloadTask) {
            DownloadTaskItem downloadTaskItem = mDownloadTask.get(taskId);

            if (downloadTaskItem == null) {
                return false;
            } else {
                int currAppType = downloadTaskItem.appType;
                int currItems = downloadTaskItem.items - 1;
                if (currItems == 0) {
                    // handle Task list.

                    if (mAbsPathHash == null || mUriHash == null) {
                        return true;
                    }

                    ArrayList<String> downloadList = mAbsPathHash.remove(taskId);
                    ArrayList<Uri> uriList = mUriHash.remove(taskId);
                    // With nothing collected, the task still counts as complete, but no UI is
                    // shown.
                    if (downloadList == null && uriList == null) {
                        return true;
                    }

                    switch (action) {
                        case 612301: // set as
                        case 612304:
                            prepareSetAs(downloadList, action, currAppType, taskId);
                            break;
                        case 612300: // share to
                        case 612303:
                            prepareToShareFile(downloadList, uriList, action, currAppType, taskId);
                            break;
                        case 612302: // save
                        case 612305:
                            String result = null;

                            // The toast reports the success and failure counts gathered so far;
                            // both are cleared after the switch.
                            result = getString(R.string.save_from_result, mSaveSuccessCount, mFailCount);

                            showToast(result, Toast.LENGTH_LONG);

                            // The dialog is dismissed with the path of the item that completed
                            // last.
                            broadcastControlDialog(false, taskId, path);

                            prepareToShareFile(downloadList, uriList, action, currAppType, taskId);

                            break;
                        case 612306: // copy to
                            broadcastControlDialog(false, taskId, path);
                            break;

                        // dismiss the progress dialog and hand over the downloaded paths.
                        case 612307:
                        case 612308:
                            broadcastControlDialogForAcerShaer(false, taskId, downloadList);
                            break;
                        default:
                            // Unknown actions clear the paths but return false, so the caller
                            // keeps the task entry.
                            if (downloadList != null)
                                downloadList.clear();
                            return false;
                    }

                    mSaveSuccessCount = 0;
                    mFailCount = 0;
                    if (downloadList != null)
                        downloadList.clear();

                    return true;
                } else {
                    downloadTaskItem.items = currItems;
                    mDownloadTask.put(taskId, downloadTaskItem);
                    return false;
                }
            }
        }
    }

    /**
     * Splits on the total item count. A single item goes to launchShareToUi, where a downloaded
     * file is media-scanned first and a local URI is used directly. Several items go to
     * launchShareToUiMultiple, with missing or empty files left out. A single downloaded file that
     * is missing or empty only dismisses the dialog. The last parameter carries the task id.
     */
    private void prepareToShareFile(ArrayList<String> downloadIDList, ArrayList<Uri> uriList, int action, int appType,
            String path) {
        int downLoadSize = 0, uriListSize = 0;

        if (downloadIDList != null)
            downLoadSize = downloadIDList.size();
        if (uriList != null)
            uriListSize = uriList.size();

        if ((downLoadSize + uriListSize) <= 1) {
            // Share one item
            if (downLoadSize > 0) {
                // One single item was downlaoded from cloud.
                String pathName = downloadIDList.get(0);
                File file = new File(pathName);
                if (file != null && file.exists() && file.length() > 0)
                {
                    launchShareToUi(pathName, action, appType, path);
                }
                else
                {
                    broadcastControlDialog(false, path, pathName);
                }
            } else if (uriListSize > 0) {
                // One single item was pined and doesn't need to download from cloud.
                launchShareToUi(uriList.get(0), action, appType, path);
            }
        } else {
            // Share multiple items
            ArrayList<String> urlList = new ArrayList<String>();
            for (int i = 0; i < downLoadSize; i++) {
                String pathName = downloadIDList.get(i);
                File file = new File(pathName);
                if (file != null && file.exists() && file.length() > 0)
                {
                    urlList.add(pathName);
                }
            }

            launchShareToUiMultiple(urlList, uriList, action, appType, path);
        }
    }

    /**
     * Only exactly one downloaded path is reported for set-as; zero or several do nothing, and
     * local URIs are not considered.
     */
    private void prepareSetAs(ArrayList<String> downloadIDList, int action, int appType, String path) {
        // Set Wallpaper for only one single item.
        int downLoadSize = (downloadIDList == null) ? 0 : downloadIDList.size();

        if (downLoadSize == 1)
        {
            String pathName = downloadIDList.get(0);
            broadcastNotifySetasComplete(pathName, path);
        }
    }

    /**
     * Downloaded paths are media-scanned first, so the chooser gets the content URI from the scan
     * callback. A local Uri goes straight to the chooser with a MIME type derived from its path.
     */
    private void launchShareToUi(Object pathObject, int action, int appType, String path) {
        if (pathObject == null) {
            return;
        }

        if (pathObject instanceof String) {
            String url = (String) pathObject;
            MediaScannerConnection.scanFile(getApplicationContext(), new String[] {
                url
            }, null, new MyScanCompltetListener(null, false, action, 1, path));
        } else if (pathObject instanceof Uri) {
            Uri contentUri = (Uri) pathObject;

            ArrayList<String> pathList = new ArrayList<String>();
            pathList.add(contentUri.getPath());

            launchShareChooser(action, getMineType(appType, pathList), contentUri, null);
        }
    }

    /**
     * Builds a set-as intent through Sys, or a send intent carrying one URI or, when
     * contentUriList is non-null, the whole list. Other actions return without starting anything.
     * FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from a service context,
     * and read permission is granted on the shared URIs.
     */
    private void launchShareChooser(int action, String mimeType, Uri contentUri, ArrayList<Uri> contentUriList) {
        Intent intent = null;
        int titleResId = 0;

        switch (action) {
            case 612301: // set as
            case 612304:
                titleResId = R.string.set_as_wallpaper;
                intent = Sys.createSetAsIntent(contentUri, mimeType);
                break;
            case 612300: // share to
            case 612303:

                titleResId = R.string.menu_text_shareto;
                if (contentUriList == null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                } else {
                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUriList);
                }
                intent.setType(mimeType);

                break;
            default:
                return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String txtTitle = getText(titleResId).toString();
        Intent chooser = Intent.createChooser(intent, txtTitle);
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    /**
     * Downloaded paths are scanned together, and the listener opens one chooser after all scans
     * finish, combining their content URIs with the local ones. With no downloaded paths, the
     * local URIs are shared directly.
     */
    private void launchShareToUiMultiple(ArrayList<String> urlList, ArrayList<Uri> uriList, int action, int appType,
            String path) {
        if (urlList != null && urlList.size() > 0) {

            int downLoadSize = urlList.size();
            MediaScannerConnection.scanFile(getApplicationContext(), urlList.toArray(new String[downLoadSize]), null,
                    new MyScanCompltetListener(uriList, true, action, downLoadSize, path));
        } else if (uriList != null && uriList.size() > 0) {

            ArrayList<String> pathList = new ArrayList<String>();
            for (Uri uri : uriList) {
                if (uri != null) {
                    pathList.add(uri.getPath());
                }
            }

            launchShareChooser(action, getMineType(appType, pathList), null, uriList);
        }
    }

    /**
     * Scan callback that turns scanned files into a chooser. In single mode each callback opens a
     * chooser for its own URI. In multiple mode the URIs are collected, and the chooser opens on
     * the callback that brings the count to mTotalCount. mPathList starts with the local URIs'
     * paths so the MIME type covers every shared item.
     */
    private class MyScanCompltetListener implements OnScanCompletedListener {
        private int mAction;
        private boolean mIsMultiple;
        private int mScanCount = 0;
        private int mTotalCount;
        private ArrayList<Uri> mUriList;
        private ArrayList<String> mPathList;
        private String mTaskId;

        public MyScanCompltetListener(ArrayList<Uri> uriList, boolean isMultiple, int action, int totalCount,
                String taskId) {
            mAction = action;
            mIsMultiple = isMultiple;
            // Counts only scanned paths; local URIs passed in are neither scanned nor counted.
            mTotalCount = totalCount;
            mTaskId = taskId;
            mUriList = uriList;
            mPathList = new ArrayList<String>();
            if (mUriList != null) {
                for (Uri pinedUri : mUriList) {
                    if (pinedUri != null) {
                        mPathList.add(pinedUri.getPath());
                    }
                }
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            mPathList.add(path);

            if (mIsMultiple) {
                if (mUriList == null) {
                    mUriList = new ArrayList<Uri>();
                }
                mUriList.add(uri);

                mScanCount++;

                // Example: three scanned files and one local URI give mTotalCount 3, so the third
                // callback launches the chooser with four URIs.
                if (mScanCount == mTotalCount) {
                    launchShareChooser(mAction, getMineType(mAppType, mPathList), uri, mUriList);
                }
            } else {
                launchShareChooser(mAction, getMineType(mAppType, mPathList), uri, null);
            }

            // The dialog dismissal is broadcast on every scan callback, not only the last.
            broadcastControlDialog(false, mTaskId, path);
        }
    }

    private String getMineType(int appType, ArrayList<String> pathList) {
        String mimeType = MIME_TYPE_ALL_PREFIX;
        switch (appType) {
            case 0: // music
                mimeType = MIME_TYPE_MUSIC_PREFIX;
                break;
            case 1: // video
                mimeType = MIME_TYPE_VIDEO_PREFIX;
                break;
            case 2: // photo
                boolean isMimePhoto = false;
                boolean isMimeVideo = false;
                mimeType = MIME_TYPE_PHOTO_PREFIX;

                if (pathList != null) {
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    for (String path : pathList) {
                        if (path == null) {
                            continue;
                        }

                        // A dot at index 0, or no dot at all, means no extension, so a name such
                        // as .nomedia is skipped.
                        int lastDot = (path == null) ? 0 : path.lastIndexOf('.');
                        if (lastDot > 0) {
                            String extension = path.substring(lastDot + 1).toLowerCase();
                            String tempMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                            if (tempMimeType != null) {
                                tempMimeType = tempMimeType.toLowerCase();
                                if (tempMimeType.contains(MIME_TYPE_PHOTO_PREFIX)) {
                                    isMimePhoto = true;
                                } else if (tempMimeType.contains(MIME_TYPE_VIDEO_PREFIX)) {
                                    isMimeVideo = true;
                                }
                            } else {
                                continue;
                            }

                            // Once both kinds have been seen the result is settled, so scanning
                            // stops.
                            if (isMimePhoto && isMimeVideo) {
                                break;
                            }
                        }
                    }

                    if (isMimePhoto && isMimeVideo) {
                        mimeType = MIME_TYPE_ALL_PREFIX;
                    } else if (isMimeVideo) {
                        mimeType = MIME_TYPE_VIDEO_PREFIX;
                    }
                }

                break;
        }

        return mimeType + MIME_TYPE_ALL_TAIL;
    }

    /**
     * Last percentage computed for the current download, read without synchronisation.
     */
    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    /**
     * Per-task state: the number of items still to complete and the app type used to choose the
     * MIME type.
     */
    private class DownloadTaskItem {
        int items;
        int appType;
    }

    /**
     * Posted to the main-thread handler because checkTaskList, which shows the save result, runs
     * on the download thread.
     */
    private void showToast(final String result, final int duration) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), result, duration).show();
            }
        });
    }

    /**
     * Rewrites a local proxy URL to the port the SDK currently reports, waiting for SDK init
     * first. If the port query throws, 0 is passed on as the port.
     */
    private String replaceDownloadUrlAgentPort(String url) {
    	
    	// ensure CCD is inited which is asynchronous.
    	ensureCCDInit();
    	
        int currentPort = 0;
		try {
			currentPort = mCcdiClient.getProxyAgentPort();
		} catch (AcerCloudException e) {
        	L.e(TAG, "getProxyAgentPort error: " + e.getMessage());
            e.printStackTrace();
		}

        return replaceProxyAgentPort(url, currentPort);
    }

    private static String replaceProxyAgentPort(String url, int currentPort) {
        if (currentPort != -1 && url != null && url.length() > 0) {
            if (url.startsWith("http://127.0.0.1:")) {
                int slashPosition = url.indexOf("/", "http://127.0.0.1:".length() - 1);
                if (slashPosition >= "http://127.0.0.1:".length()) {
                    String oldPort = url.substring("http://127.0.0.1:".length(), slashPosition);
                    if (currentPort != Integer.valueOf(oldPort)) {
                        url = url.replace(oldPort, String.valueOf(currentPort));
                        L.i(TAG, "url port: " + oldPort + " with: " + currentPort);
                    } else {
                        L.i(TAG, "url port: " + oldPort + ", currentPort: " + currentPort);
                    }
                } else {
                	L.e(TAG, "url: " + url + ", slashPosition: " + slashPosition);
                }
            }
        } else {
            L.e(TAG, "url: " + url + ", sProxyAgentPort: " + currentPort);
        }

        return url;
    }

    /**
     * Sends the total HTTP item count for the batch, which is shown alongside the progress text.
     */
    private void broadcastUpdateTotalItems(int count, String taskId) {
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_UPDATE_TOTAL_ITEM");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_TOTALITEMS", count);
        sendBroadcast(intent);
    }

    private void broadcastUpdateProgress(int count, String taskId) {
    	Log.d(TAG, "broadcastUpdateProgress  taskId :" + taskId + ", processedCount :" + count);
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_UPDATE_MESSAGE_TEXT");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_PROGRESSED_ITEM", count);
        sendBroadcast(intent);
    }

    private void broadcastUpdatePercentage(int percetage, String taskId) {
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_UPDATE_PROGRESS");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_PERCENTAGE", percetage);
        sendBroadcast(intent);
    }

    /**
     * A false isShow dismisses the dialog; every caller here passes false.
     */
    private void broadcastControlDialog(boolean isShow, String taskId, String path) {
    	Log.d(TAG, "broadcastControlDialog  taskId :" + taskId + ", path :" + path);
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_CONTROL_DOWNLOAD_DIALOG");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_DIALOG_SHOW", isShow);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Same action and extras as broadcastControlDialog, except that DOWNLOAD_PATH carries the
     * whole list of downloaded paths.
     */
    private void broadcastControlDialogForAcerShaer(boolean isShow, String taskId, ArrayList<String> downlist) {
    	Log.d(TAG, "broadcastControlDialog  taskId :" + taskId);
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_CONTROL_DOWNLOAD_DIALOG");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_DIALOG_SHOW", isShow);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_PATH", downlist);
        sendBroadcast(intent);
    }

    /**
     * Sent for each successfully saved HTTP item in a music app.
     */
    private void broadcastDlnaSaveMusicItemComplete(String path, String taskId) {
        Intent intent = new Intent("com.galdador.cloudbaselib.ACTION_DLNA_SAVE_MUSIC_ITEM_COMPLETE");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Hands the single downloaded path to the set-as flow.
     */
    private void broadcastNotifySetasComplete(String path, String taskId) {
        Intent intent = new Intent("com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_FOR_SETAS");
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID", taskId);
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Queues a cancel for the item last started by downloadFile, which the streaming loop sees at
     * its next throttled check if the item is still streaming, and drops all pending requests. The
     * database is not touched.
     */
    private void stopDownloadProcess() {
        if (mCurrDownloadDBItem != null) {
            if (mDownloadThread != null) {
                mDownloadThread.enqueueCancel(mCurrDownloadDBItem.id);
            }
        }

        if (mDownloadQueue != null) {
            mDownloadQueue.clear();
        }
    }
    
    /**
     * Blocks the calling thread, polling every 500 ms, until the SDK init listener has reported
     * error code 0, the init has failed or the service is gone. An interrupt ends the wait.
     */
    private void ensureCCDInit() {
        AtomicBoolean inited = mIsCCDInited;
    	while (inited != null && inited.get() == false && !mCCDInitFailed) {
            try {
                Thread.sleep(500); 
            } catch (InterruptedException ie) {
                return;
            }
    	}
    }
    
    /**
     * Callback for the asynchronous SDK init: code 0 marks it ready and any other code marks it
     * failed. Either outcome ends the wait in ensureCCDInit.
     */
    private OnSDKInitListener mSDKIniListener = new OnSDKInitListener() {
        @Override
        public void onResult(int errorCode) {
            L.i(TAG, "initial ccdiclient result:" + errorCode);
            if (errorCode != 0) {
                mCCDInitFailed = true;
            }
            if (errorCode == 0) {
          
            	mIsCCDInited.set(true);
                
            }
        }
    };
}

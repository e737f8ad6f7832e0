/*
 * Runs PicStream (camera-roll) enable, disable, download-enable, settings-upgrade and status work
 * as background threads inside an Android service, driven by an integer action in the start
 * intent. onStartCommand picks a worker per action, starts it only if the previous worker of that
 * kind has died, and records it in mThreadPool. Each worker first blocks in ensureCCDInited until
 * the SDK init callback registered in onCreate fires, then calls the CcdiClient and reports the
 * outcome by broadcast. Workers that get past their interrupt check post a delayed stop message in
 * a finally block, and the handler stops the service only when no recorded thread is still alive.
 * The public static helpers do the actual directory, preference and sync changes for a given
 * context and client.
 */
package com.galdador.c5photo.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.igware.Constants;
import com.galdador.aop.util.igware.Utils;
import com.galdador.c5photo.util.AccountUtils;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PicStreamControlService extends Service {

    private static final String TAG = "PicStreamControlService";
 
    /**
     * Boolean payloads for the ACTION_RESULT extra on the RESULT_SUCCESSFUL broadcast: true
     * follows an upload or download enable and false follows a disable, so receivers tell the two
     * apart by this extra alone.
     */
    public static final boolean RESULT_ENABLE_PICSTREAM_UPLOAD = true;
    public static final boolean RESULT_DISABLE_PICSTREAM_UPLOAD = false;
    public static final boolean RESULT_ENABLE_PICSTREAM_DOWNLOAD = true;
    /**
     * what code of the delayed message that workers post to mHandler; handleMessage also stops on
     * any other code.
     */
    private static final int MESSAGE_STOP_SERVICE = 0x94;
    /**
     * Delay in milliseconds before the handler checks for live threads, giving the posting worker
     * time to leave run() so that hasThreadAlive can see it has finished.
     */
    private static final long STOP_SERVICE_DELAY = 50;
    /**
     * Cap on accepted external upload paths per call to ensureExtPicStreamUploadPathValid; once
     * six are accepted, further paths are skipped without being returned or queued for monitoring.
     */
    public static final int MAXIMUM_UPLOAD_PATH = 6;

    /**
     * Every worker started by onStartCommand, guarded by the list's own monitor; finished threads
     * stay listed until onDestroy clears the list, and hasThreadAlive ignores them.
     */
    private ArrayList<Thread> mThreadPool = new ArrayList<Thread>();

    private CcdiClient mCcdiClient = null;

    private Context mContext;

    /**
     * Latest thread of each kind; onStartCommand runs on the main thread and replaces a slot only
     * once its stored thread is no longer alive, so at most one thread of each kind runs at a
     * time.
     */
    private PicStreamEnableThread mPicStreamEnableThread = null;
    private PicStreamEnableDownloadThread mPicStreamEnableDownloadThread = null;
    private PicStreamDisableThread mPicStreamDisableThread = null;
    private PicStreamUpgradeThread mPcsUpgradeThread = null;
    private GetPicStreamEnabledThread mGetPicStreamEnabledThread = null;
    
    /**
     * The flag and monitor pair the asynchronous SDK init callback with workers waiting in
     * ensureCCDInited; the flag is set before notifyAll so a waiter that wakes late or spuriously
     * still sees it.
     */
    private Object mCCDInitMutex = null;
    private AtomicBoolean mIsInited = null;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding needed
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Created lazily so a repeated onCreate on the same instance reuses them; the flag is then
        // reset to false until the new init callback fires.
        if (mIsInited == null) {
            mIsInited = new AtomicBoolean(false);
        }
        if (mCCDInitMutex == null) {
            mCCDInitMutex = new Object();
        }
        mIsInited.set(false);
        // The callback sets the flag on any result code, not only on success. If initSDK throws,
        // the exception is only printed, the flag stays false, and workers wait in ensureCCDInited
        // until they are interrupted, which onDestroy does.
        mCcdiClient = new CcdiClient(this);
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {

                @Override
                public void onResult(int result) {
                    L.i(TAG, "CcdiClient initSDK result is " + result);

                    mIsInited.set(true);
                    synchronized (mCCDInitMutex) {
                        mCCDInitMutex.notifyAll();
                    }
                }
            }, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling worker until the SDK init callback has fired; the loop re-checks the flag
     * after each wake-up. On interruption it restores the interrupt status and returns with the
     * SDK not ready, so every caller checks isInterrupted right afterwards. For workers that
     * override interrupt(), that re-interrupt also sets their own flag through virtual dispatch.
     */
    private void ensureCCDInited() {
        if (mIsInited != null) {
            if (!mIsInited.get()) {
                L.i(TAG, "waiting CCD init...");
                try {
                    synchronized (mCCDInitMutex) {
                        while (!mIsInited.get()) {
                            mCCDInitMutex.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            L.i(TAG, "CCD already inited");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Interrupts every recorded worker and empties the list; workers test interruption only
        // once, right after ensureCCDInited.
        destroyThread();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = 0;
        int result = Service.START_NOT_STICKY;

        if (intent == null) {
            stopService();
        } else {
            action = intent.getIntExtra("com.galdador.ccd.extra.WHAT_ACTION", 0);
            if (action == 0) {
                L.e(TAG, "action is invalid, nothing to do!");
                stopService();
            } else {
                L.i(TAG, "action = " + action);

                switch (action) {
                    // The status query is not excluded by running enable or disable work, so it
                    // skips the isPcsSyncRunning check.
                    case 8: // get PicStream enabled state
                        if (mGetPicStreamEnabledThread == null || !mGetPicStreamEnabledThread.isAlive()) {
                            mGetPicStreamEnabledThread = new GetPicStreamEnabledThread();
                            mGetPicStreamEnabledThread.start();
                            addThread(mGetPicStreamEnabledThread);
                        }
                        break;

                    case 2: // enable PicStream
                        // While an upload enable or disable thread is alive, the request is
                        // refused with RESULT_RUNNING. stopSelf() is called directly rather than
                        // through stopService(), so the service is asked to stop even though the
                        // busy worker is still alive.
                        if (isPcsSyncRunning()) {
                            sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_RUNNING");
                            stopSelf();
                        } else if (mPicStreamEnableThread == null || !mPicStreamEnableThread.isAlive()) {
                            mPicStreamEnableThread = new PicStreamEnableThread();
                            mPicStreamEnableThread.start();
                            addThread(mPicStreamEnableThread);
                        }
                        break;
                    // The download enable has its own thread slot but the same busy check, which
                    // looks only at the upload enable and disable threads.
                    case 50: // enable PicStream download
                        Log.d(TAG, "ACTION_START_ENABLE_PICSTREAM_DOWNLOAD");
                        if (isPcsSyncRunning()) {
                            sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_RUNNING");
                            stopSelf();
                        } else if (mPicStreamEnableDownloadThread == null || !mPicStreamEnableDownloadThread.isAlive()) {
                            mPicStreamEnableDownloadThread = new PicStreamEnableDownloadThread();
                            mPicStreamEnableDownloadThread.start();
                            addThread(mPicStreamEnableDownloadThread);
                        }
                        break;

                    case 4: // disable PicStream
                        if (isPcsSyncRunning()) {
                            sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_RUNNING");
                            stopSelf();
                        } else if (mPicStreamDisableThread == null || !mPicStreamDisableThread.isAlive()) {
                            mPicStreamDisableThread = new PicStreamDisableThread();
                            mPicStreamDisableThread.start();
                            addThread(mPicStreamDisableThread);
                        }
                        break;
                    // The upgrade runs without the busy check, so it can overlap enable or disable
                    // work.
                    case 22: // upgrade PicStream settings

                        if (mPcsUpgradeThread == null || !mPcsUpgradeThread.isAlive()) {
                            mPcsUpgradeThread = new PicStreamUpgradeThread();
                            mPcsUpgradeThread.start();
                            addThread(mPcsUpgradeThread);
                        }
                        break;
                    // Pure status query answered inline with STATE_RUNNING or STATE_IDLE; when
                    // idle, the service also tries to stop.
                    case 1: // check whether PicStream sync is running
                        if (isPcsSyncRunning()) {
                            sendBroadcastMessage("com.galdador.ccd.broadcast.STATE_RUNNING");
                        } else {
                            sendBroadcastMessage("com.galdador.ccd.broadcast.STATE_IDLE");
                            stopService();
                        }
                        break;
                    default:
                        stopSelf();
                        break;
                }

                result = Service.START_STICKY;
            }
        }
        
        return result;
    }

    /**
     * The given string becomes the broadcast intent's action, with no extras, so receivers match
     * on the action alone.
     */
    private void sendBroadcastMessage(String intentExtra) {
        L.i(TAG, "sendBroadcastMessage: " + intentExtra);
        Intent intent = new Intent();
        intent.setAction(intentExtra);
        sendBroadcast(intent);
    }

    /**
     * Same as the single-argument form, but adds the boolean under the ACTION_RESULT extra.
     */
    private void sendBroadcastMessage(String intentExtra, boolean result) {
        L.i(TAG, "sendBroadcastMessage: " + intentExtra);
        Intent intent = new Intent();
        intent.setAction(intentExtra);
        intent.putExtra("com.galdador.ccd.extra.ACTION_RESULT", result);
        sendBroadcast(intent);
    }

    /**
     * Built with the no-argument constructor while the service object is constructed, so messages
     * run on the main looper thread. Every message, known or not, leads to stopService; unknown
     * codes also log an error.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STOP_SERVICE:
                    stopService();
                    break;
                default:
                    stopService();
                    L.e(TAG, "invalid message content, skip action");
                    break;
            }
        }

    };

    /**
     * Stops only when no recorded worker is alive, so a delayed stop message from one finished
     * worker does not end another that is still running.
     */
    private void stopService() {
        if (!hasThreadAlive()) {
            stopSelf();
        }
    }

    private void addThread(Thread t) {
        synchronized (mThreadPool) {
            mThreadPool.add(t);
        }
    }

    private void destroyThread() {
        synchronized (mThreadPool) {
            for (Thread curr : mThreadPool) {
                curr.interrupt();
            }
            mThreadPool.clear();
        }
    }

    /**
     * Null entries and finished threads are skipped, and the loop returns at the first live thread
     * found.
     */
    private boolean hasThreadAlive() {
        synchronized (mThreadPool) {
            boolean hasAlive = false;
            for (Thread curr : mThreadPool) {
                if (curr != null && curr.isAlive()) {
                    hasAlive = true;
                    break;
                }
            }
            return hasAlive;
        }
    }

    /**
     * Busy means an upload enable or disable thread is alive; download-enable, upgrade and status
     * threads are not counted, and a null client always reads as idle.
     */
    private boolean isPcsSyncRunning() {
        return mCcdiClient != null && (((mPicStreamEnableThread != null && mPicStreamEnableThread.isAlive()) || (mPicStreamDisableThread != null && mPicStreamDisableThread
                .isAlive())));
    }

    /**
     * Reports whether camera-roll upload is enabled through RESULT_SUBSCRIBED with the boolean
     * extra. It uses the standard interrupt status, which ensureCCDInited restores on
     * interruption. On AcerCloudException nothing is broadcast, but the stop message is still
     * posted.
     */
    private class GetPicStreamEnabledThread extends Thread {
        @Override
        public void run() {
            ensureCCDInited();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                boolean isSubscribed = mCcdiClient.isCameraRollUploadEnabled();

                Log.i(TAG, "isCameraRollUploadEnabled = " + isSubscribed);
                sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED", isSubscribed);

            } catch (AcerCloudException e) {
                e.printStackTrace();
            } finally {
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
            }
        }
    }

    /**
     * Overrides interrupt and isInterrupted with its own flag, so once interrupt() has been called
     * the flag stays set even if the standard status is later cleared, for example when an
     * InterruptedException is thrown.
     */
    private class PicStreamEnableDownloadThread extends Thread {

        private boolean mIsInterrupted = false;

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();
            L.i(TAG, "PicStreamEnableDownloadThread start.");

            ensureCCDInited();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                // Enables thumbnail download for the current account: false gives RESULT_FAILED,
                // true gives RESULT_SUCCESSFUL with extra true. An IOException yields no
                // broadcast, and the finally block posts the stop message in every case, including
                // the early return.
                Account acerCloudAccount = AccountUtils.getAcerCloudAccount(mContext);
                if (!enablePicStreamDownload(mContext, mCcdiClient, acerCloudAccount, "com.galdador.android.camerarollstream")) {
                    sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_FAILED");
                    return;
                }
                sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL", RESULT_ENABLE_PICSTREAM_DOWNLOAD);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
            }
        }
    }

    /**
     * Acts only when upload is already enabled. It clears the upload dirs and every full-res and
     * low-res download dir, then re-adds the default upload dirs, turns upload on and registers
     * the CameraRoll folder under the default path as the low-res download dir. An
     * AcerCloudException stops the remaining steps wherever it occurs, and no result is broadcast
     * either way.
     */
    private class PicStreamUpgradeThread extends Thread {

        @Override
        public void run() {
            super.run();
            L.i(TAG, "PicStreamUpgradeThread start.");

            ensureCCDInited();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                if (mCcdiClient.isCameraRollUploadEnabled()) {
                    // Remove upload dirs
                    List<String> uploadDirs = mCcdiClient.getCameraRollUploadDirs();
                    if (uploadDirs != null && uploadDirs.size() > 0) {
                        mCcdiClient.removeCameraRollUploadDirs(uploadDirs);
                    }

                    // Remove full resolution download dir
                    List<String> fullresDownloadDirs = mCcdiClient.getCameraRollFullResDownloadDirs();
                    if (fullresDownloadDirs != null && fullresDownloadDirs.size() > 0) {
                        for (String downloadDir : fullresDownloadDirs) {
                            mCcdiClient.removeCameraRollDownloadFullResDir(downloadDir);
                        }
                    }

                    // Remove low resolution download dir
                    List<String> lowresDownloadDirs = mCcdiClient.getCameraRollLowResDownloadDirs();
                    if (lowresDownloadDirs != null && lowresDownloadDirs.size() > 0) {
                        for (String downloadDir : lowresDownloadDirs) {
                            mCcdiClient.removeCameraRollDownloadLowResDir(downloadDir);
                        }
                    }

                    // upgrade
                    mCcdiClient.addCameraRollUploadDirs();

                    mCcdiClient.setCameraRollUpload(true);

                    mCcdiClient.addCameraRollDownloadLowResDir(Constants.DEFAULT_FOLDER_PATH + "CameraRoll/", 1000);
                }

            } catch (AcerCloudException e) {
                e.printStackTrace();
            } finally {
                L.i(TAG, "PicStreamUpgradeThread end.");
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
            }
        }
    }

    /**
     * Turns upload off, then clears the camera-roll switch and the account's automatic sync for
     * the camera-roll authority. It broadcasts RESULT_SUCCESSFUL with false whatever
     * disablePicStream returns.
     */
    private class PicStreamDisableThread extends Thread {

        private boolean mIsInterrupted = false;

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();
            L.i(TAG, "PicStreamDisableThread start.");

            ensureCCDInited();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                disablePicStream(mCcdiClient);
                L.i(TAG, "PicStreamDisableThread end");
                AccountUtils.setCameraRollSwitch(mContext, false);
                Account acerCloudAccount = AccountUtils.getAcerCloudAccount(mContext);
                // Sync is turned off only when an account exists and automatic sync is currently
                // on for that authority.
                if (acerCloudAccount != null
                        && ContentResolver.getSyncAutomatically(acerCloudAccount, "com.galdador.android.camerarollstream")) {
                    ContentResolver.setSyncAutomatically(acerCloudAccount, "com.galdador.android.camerarollstream", false);
                }
                sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL", RESULT_DISABLE_PICSTREAM_UPLOAD);
            } finally {
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
            }

        }

    }

    /**
     * Same flow as the download thread, but for upload: it uses enablePicStream and sends extra
     * true on success.
     */
    private class PicStreamEnableThread extends Thread {

        private boolean mIsInterrupted = false;

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            super.run();
            L.i(TAG, "PicStreamEnableThread start.");
            ensureCCDInited();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                Account acerCloudAccount = AccountUtils.getAcerCloudAccount(mContext);
                if (!enablePicStream(mContext, mCcdiClient, acerCloudAccount, "com.galdador.android.camerarollstream")) {
                    sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_FAILED");
                    return;
                }
                sendBroadcastMessage("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL", RESULT_ENABLE_PICSTREAM_UPLOAD);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, STOP_SERVICE_DELAY);
            }

        }
    }

    /**
     * Replaces the cached upload dirs with a freshly built list, turns upload on if it is off, and
     * on success sets the camera-roll switch and automatic sync for the given authority.
     * addCameraRollUploadDirs results 0 and -1 count as success; setCameraRollUpload accepts any
     * value >= 0 or -14142. Any other result clears the switch, calls disablePicStream and returns
     * false. An AcerCloudException from any step is logged and gives false without undoing earlier
     * steps.
     */
    public static boolean enablePicStream(Context context, CcdiClient ccdiClient, Account acerCloudAccount,
            String photoProviderAuthority) throws IOException {
        boolean isSuccessful = false;

        try {
            int result = 0;

            // A null list (the fetch failed) or an empty list leaves the old dirs in place, and
            // the method goes on to add the new ones.
            List<String> cameraRollUploadDirs = ccdiClient.getCameraRollUploadDirs();
            if (cameraRollUploadDirs != null) {
                if (cameraRollUploadDirs.size() > 0) {
                    result = ccdiClient.removeCameraRollUploadDirs(cameraRollUploadDirs);
                } else {
                    L.w(TAG, "There is no any cached PicStream upload directory.");
                }
            } else {
                L.e(TAG, "Can't get PicStream upload directories, it might be a network problem.");

            }

            ArrayList<String> folderList = getPicstreamUploadDirs(context);
            result = ccdiClient.addCameraRollUploadDirs(folderList);
            L.i(TAG, "addCameraRollUploadDirs() result = " + result);
            if (result == 0 || result == -1) {
                boolean isSet = ccdiClient.isCameraRollUploadEnabled();
                if (!isSet) {
                    result = ccdiClient.setCameraRollUpload(true);
                    L.i(TAG, "setCameraRollUpload() result = " + result);
                    if (result >= 0 || result == -14142) {
                        if (result == 0) {
                            // Only an exact 0 records the date, stored in seconds: a clock reading
                            // of 5,000 ms becomes 5.
                            PhotoService.setLastUploadDate(System.currentTimeMillis() / 1000, context);
                        }
                    } else {
                        L.e(TAG, "setCameraRollUpload encounter some error, result = " + result);
                        AccountUtils.setCameraRollSwitch(context, false);
                        disablePicStream(ccdiClient);
                        return isSuccessful;
                    }
                }

                AccountUtils.setCameraRollSwitch(context, true);
                // A null account skips the sync flag but still counts as success.
                if (acerCloudAccount != null && !ContentResolver.getSyncAutomatically(acerCloudAccount, photoProviderAuthority)) {
                    ContentResolver.setSyncAutomatically(acerCloudAccount, photoProviderAuthority, true);
                }
                L.e(TAG, " enable success!!!");
                isSuccessful = true;
            } else {
                L.e(TAG, "addCameraRollUploadDirs() encounter some error, result = " + result);
                AccountUtils.setCameraRollSwitch(context, false);
                disablePicStream(ccdiClient);
                return isSuccessful;
            }
        } catch (AcerCloudException e) {
            L.e(TAG, " AcerCloudException: " + e.getMessage());

        }

        return isSuccessful;
    }

    /**
     * Builds the upload list in a fixed order: the screenshot folder, SendPicStream under the
     * download path, the accepted external camera folders, then the accepted /Screenshots folder
     * of each mount root. The two fixed folders are created if missing and are added even if
     * creation fails.
     */
    private static ArrayList<String> getPicstreamUploadDirs(Context context) {
        ArrayList<String> folderList = new ArrayList<String>();
        String folderPathSc = Constants.SCREENSHOT_FOLDER_PATH;
        String folderPathSendToPicStream = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
        ArrayList<String> folderPathExtCamera = CcdSdkDefines.getCameraFolder(context);
        ArrayList<String> folderPathExtCameraZenPhone = getZenPhoneCameraFolder(context);
        ensurePicStreamUploadPathValid(folderPathSc);
        ensurePicStreamUploadPathValid(folderPathSendToPicStream);
        folderList.add(folderPathSc);
        folderList.add(folderPathSendToPicStream);
        folderList.addAll(ensureExtPicStreamUploadPathValid(folderPathExtCamera, context));
        // ensureExtPicStreamUploadPathValid rewrites this key on every call, so it is read between
        // the two calls to capture the first call's queued paths before the second call replaces
        // or removes them.
        String queuedKey = "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH";
        String queuedCameraPaths = GlobalPreferencesManager.getString(context, queuedKey, "");
        folderList.addAll(ensureExtPicStreamUploadPathValid(folderPathExtCameraZenPhone, context));
        // If the first call queued paths, they are joined with the second call's queued paths by
        // ':' and written back, and the observer is started again; for example '/a' and '/b'
        // become '/a:/b'. If the second call queued nothing, the first call's value alone is
        // restored along with START. If only the second call queued paths, its stored value and
        // broadcast stand.
        if (queuedCameraPaths != null && queuedCameraPaths.length() > 0) {
            String queuedZenPaths = GlobalPreferencesManager.getString(context, queuedKey, "");
            if (queuedZenPaths != null && queuedZenPaths.length() > 0) {
                queuedCameraPaths = queuedCameraPaths + ":" + queuedZenPaths;
            }
            GlobalPreferencesManager.putString(context, queuedKey, queuedCameraPaths);
            context.sendBroadcast(new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER"));
        }

        for (String folderPath : folderList) {
            L.d(TAG, "Add UploadDir path=" + folderPath);
        }

        return folderList;
    }

    /**
     * Creates the directory and any parents when it is missing, and returns false only for null.
     * The mkdirs result is not checked, so true does not mean the directory exists.
     */
    private static boolean ensurePicStreamUploadPathValid(String uploadDirPath) {
        if (uploadDirPath == null) {
            Log.e(TAG, "ensurePicStreamUploadPathValid() error, invalid input path");
            return false;
        } else {
            File newDir = new File(uploadDirPath);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
        }
        return true;
    }

    /*
     * Check camera path if it is valid
     */
    private static List<String> ensureExtPicStreamUploadPathValid(List<String> extUploadDirPathList, Context context) {
        // Clears the queued key first so each call starts from an empty queue. Null paths and
        // paths containing media_rw are dropped without a log. Existing or creatable folders are
        // returned, up to MAXIMUM_UPLOAD_PATH. Folders that cannot be created are joined with ':'
        // into the key and START_CONTENT_OBSERVER is broadcast; otherwise the key is removed and
        // STOP_CONTENT_OBSERVER is broadcast.
        String removeKey = "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH";
        GlobalPreferencesManager.remove(context, removeKey);
        List<String> removedPathList = new ArrayList<String>();
        List<String> monitorPathList = new ArrayList<String>();
        for (String extUploadDirPath : extUploadDirPathList) {
            // Checked before the path is examined, so with six already accepted, the seventh and
            // later paths are neither returned nor queued.
            if (removedPathList.size() >= MAXIMUM_UPLOAD_PATH) {
                L.w(TAG, "Maximum picstream directories of " + removedPathList.size() + " reached, could not add " + extUploadDirPath);
                continue;
            }

            if (extUploadDirPath != null && !extUploadDirPath.contains("media_rw")) {
                File newDir = new File(extUploadDirPath);
                if (newDir.exists()) {
                    removedPathList.add(extUploadDirPath);
                } else {
                    if (newDir.mkdirs()) {
                        removedPathList.add(extUploadDirPath);
                    } else {
                        L.i(TAG,
                                "The PicStream upload path doesn't exist and is not created, put to monitor queue. path: "
                                        + extUploadDirPath);
                        monitorPathList.add(extUploadDirPath);
                    }
                }
            }
        }
        if (monitorPathList.size() > 0) {
            StringBuilder s = new StringBuilder("");
            for (String path : monitorPathList) {
                s.append(path).append(":");
            }
            // Drops the trailing ':' left by the loop: ['/a', '/b'] builds '/a:/b:' and becomes
            // '/a:/b'. The builder always holds at least one path and separator here because the
            // list is non-empty.
            s.deleteCharAt(s.length() - 1);
            String key = "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH";
            GlobalPreferencesManager.putString(context, key, s.toString());

            Intent intent = new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER");
            context.sendBroadcast(intent);
        } else {
            String key = "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH";
            GlobalPreferencesManager.remove(context, key);

            Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            context.sendBroadcast(intent);
        }

        return removedPathList;
    }

    /**
     * Appends /Screenshots to each mount root from CcdSdkDefines, one entry per root, so
     * '/storage/x' gives '/storage/x/Screenshots'. The order follows HashSet iteration, which is
     * unspecified, and the folders are not checked for existence here.
     */
    public static ArrayList<String> getZenPhoneCameraFolder(Context context) {
        ArrayList<String> mountPointList = new ArrayList<String>();
        HashSet<String> mountPointSet = CcdSdkDefines.getMountStorageRootPath();
        Iterator<String> it = mountPointSet.iterator();
        while (it.hasNext()) {
            String currPoint = it.next();
            String cameraPath = currPoint + "/Screenshots";
            mountPointList.add(cameraPath);
        }

        return mountPointList;
    }

    /**
     * Removes every cached thumbnail download dir, chooses the PicStream and photo download paths,
     * persists both, then registers the PicStream path as a thumbnail download dir. A negative
     * result clears the camera-roll switch, removes thumbnail dirs again through
     * disablePicStreamDownload and returns false. An AcerCloudException is printed and gives
     * false.
     */
    public static boolean enablePicStreamDownload(final Context context, final CcdiClient ccdiClient,
            Account acerCloudAccount, String photoProviderAuthority) throws IOException {
        boolean isSuccessful = false;
        long downtm = 0;
        boolean usePortal = Utils.isUsePortal(context);
        try {

            int result = 0;

            List<String> downDirs = ccdiClient.getCameraRollThumbnailDownloadDirs();
            // A null list (the fetch failed) or an empty list skips removal, and individual
            // removal results are ignored.
            if (downDirs != null) {
                if (downDirs.size() > 0) {
                    for (String dir : downDirs) {
                        ccdiClient.removeCameraRollDownloadThumbnailDir(dir);
                    }
                } else {
                    L.w(TAG, "There is no any cached PicStream download directory.");
                }
            } else {
                L.e(TAG, "Can't get PicStream download directories, it might be a network problem.");
            }

            Utility.createNomediaFileForCameraRoll(false);
            String acerCloudStorageDir = Utility.getExternalStorageDirectory(context);
            String downDirPath = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
            
            String currentPicStreamDownloadPath = null;
            String currentPhotoDownloadPath = getDownloadStorageLocation(context);
            
            L.i(TAG, "photoDownloadPath from GlobalPreferencesManager: " + currentPhotoDownloadPath);
            
            // A missing stored CR_DOWN key marks a first run. With external storage present, the
            // token is updated, the PicStream path comes from the portal or SDK helper depending
            // on usePortal, and the photo path becomes the pin root. Without external storage, the
            // PicStream path falls back to the CameraRoll folder under the default path and the
            // photo path to null.
            if (!GlobalPreferencesManager.hasKey(context, "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH")) {
                // first time login
                if (acerCloudStorageDir != null) { // external storage exists
                    Utility.updateTokenToTargetStorage(context, acerCloudStorageDir);
                    if (usePortal) {
                        currentPicStreamDownloadPath = Utility.getPortalExtPicStreamPath(context, acerCloudStorageDir);
                    } else {
                        currentPicStreamDownloadPath = CcdSdkDefines.getExtPicStreamPath(context, acerCloudStorageDir);
                    }
                    currentPhotoDownloadPath = Utility.generatePinRootPath(context);
                } else { // external storage not exists
                    currentPicStreamDownloadPath = downDirPath;
                    currentPhotoDownloadPath = null;
                }
                L.i(TAG,
                        "photo download path is not set, choose the best storage automatically. picStreamPath: "
                                + currentPicStreamDownloadPath);
            } else {
                // Later runs keep the stored path. A null path falls back as on a first run
                // without storage, and with external storage present the path goes through
                // correctPicStreamDownloadPathIfNeeded. Without external storage, a stored path is
                // kept unchecked.
                currentPicStreamDownloadPath = Utility.readPicStreamDownloadPath(context);
                if (currentPicStreamDownloadPath == null) {
                    currentPicStreamDownloadPath = downDirPath;
                    currentPhotoDownloadPath = null;
                }
                
                if (acerCloudStorageDir != null) { // external storage exists
                    // correct old path
                    currentPicStreamDownloadPath = correctPicStreamDownloadPathIfNeeded(context, usePortal, currentPicStreamDownloadPath, acerCloudStorageDir);
                }
            }
            // Both choices are persisted before the SDK call, so they stay stored even when
            // registering the dir fails.
            setDownloadStorageLocation(context, currentPhotoDownloadPath);
            Utility.writePicStreamDownloadPath(context, currentPicStreamDownloadPath);

            L.i(TAG, "try to add CR download dir  = " + currentPicStreamDownloadPath);
            result = ccdiClient.addCameraRollDownloadThumbnailDir(currentPicStreamDownloadPath, 1000);
            if (result >= 0) {
                isSuccessful = true;
                long endTime = System.currentTimeMillis();
                L.e(TAG, " [PROFILING] PicStreamEnableThread() end. addCameraRollDownloadThumbnailDir()="
                        + (endTime - downtm));
            } else {
                L.e(TAG, "addCameraRollDownloadThumbnailDir() encounter some error, result = " + result);
                AccountUtils.setCameraRollSwitch(context, false);
                disablePicStreamDownload(ccdiClient);
                return isSuccessful;
            }

        } catch (AcerCloudException e) {

            e.printStackTrace();
        }

        return isSuccessful;
    }

    /**
     * Turns upload off only if it is currently on, then removes all cached upload dirs. Client
     * result codes are only logged or overwritten; true is returned whenever no AcerCloudException
     * occurs, even if the dir list could not be fetched.
     */
    public static boolean disablePicStream(CcdiClient ccdiClient) {
        boolean isSuccessful = false;
        int result = 0;
        try {
            if (ccdiClient.isCameraRollUploadEnabled()) {
                L.i(TAG, "PicStream upload is enabled, on going to be disabled");
                result = ccdiClient.setCameraRollUpload(false);
            } else {
                L.i(TAG, "PicStream upload is not enabled.");
            }
            Log.i(TAG, "PicStreamDisableThread => mBoundService.setCameraRollUpload(false) : result = " + result);

            List<String> uploadDirs = ccdiClient.getCameraRollUploadDirs();
            if (uploadDirs != null) {
                if (uploadDirs.size() > 0) {
                    result = ccdiClient.removeCameraRollUploadDirs(uploadDirs);
                } else {
                    L.w(TAG, "There is no any cached PicStream upload directory.");

                }
            } else {
                L.e(TAG, "Can't get PicStream upload directories, it might be a network problem.");
            }
            isSuccessful = true;
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }
        return isSuccessful;
    }

    /**
     * Removes each cached thumbnail download dir. Only the last removal result is kept, and it
     * does not affect the return value, which is false only on AcerCloudException.
     */
    public static boolean disablePicStreamDownload(CcdiClient ccdiClient) {
        boolean isSuccessful = false;
        int result = 0;
        try {
            List<String> downStore = ccdiClient.getCameraRollThumbnailDownloadDirs();
            if (downStore != null) {
                if (downStore.size() > 0) {
                    for (String dir : downStore) {
                        result = ccdiClient.removeCameraRollDownloadThumbnailDir(dir);
                    }
                } else {
                    L.w(TAG, "There is no any cached PicStream download directory.");
                }
            } else {
                L.e(TAG, "Can't get PicStream download directories, it might be a network problem.");
            }
            isSuccessful = true;
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }
        return isSuccessful;
    }

    /**
     * Reads the stored photo download path. A value containing AcerCloud/cache is replaced by the
     * pin root when external storage exists, or by null otherwise, and the replacement is written
     * back. Other values, including the empty default, are returned as stored.
     */
    private static String getDownloadStorageLocation(Context context) {
        String result = GlobalPreferencesManager.getString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", "");
        if (result.contains("AcerCloud/cache")) {
            String acerCloudStorageDir = Utility.getExternalStorageDirectory(context);
            if (acerCloudStorageDir != null) {
                result = Utility.generatePinRootPath(context);
            } else {
                result = null;
            }
            GlobalPreferencesManager.putString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", result);
        }
        return result;
    }

    /**
     * A non-empty path gets a trailing delimiter and is created on disk before storing; null and
     * empty values are stored unchanged, so the stored value may be null.
     */
    public static void setDownloadStorageLocation(Context context, String path) {
        L.i(TAG, "setDownloadStorageLocation() path = " + path);
        if ((path != null) && (!path.equals(""))) {
            path = Utility.includeTrailingPathDelimitor(path);
            Utility.mkdirs(path);
        }
        GlobalPreferencesManager.putString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", path);
    }

    /**
     * Returns the given PicStream path unless it must be replaced by the external default, chosen
     * by the portal or SDK helper per usePortal. Replacement happens when the path contains
     * /AcerCloud/cache, or when, after an attempt to create it, the storage check fails or the
     * folder is missing or not writable. A null path is returned as is.
     */
    private static String correctPicStreamDownloadPathIfNeeded(Context context, boolean usePortal, String currentPicStreamPath, String acerCloudStorageDir) {

        if (currentPicStreamPath == null) {
            Log.i(TAG, "Current CR_DOWN path is null");
        } else {
            String checkPath = "/AcerCloud/cache";
            int idx = currentPicStreamPath.indexOf(checkPath);
            if (idx >= 0) {
                Log.i(TAG, "found a obsolete path in CR_DOWN. path: " + currentPicStreamPath);
                if (usePortal) {
                    currentPicStreamPath = Utility.getPortalExtPicStreamPath(context, acerCloudStorageDir);
                } else {
                    currentPicStreamPath = CcdSdkDefines.getExtPicStreamPath(context, acerCloudStorageDir);
                }
            } else {
                // Availability is checked before the directory is created. A path whose mkdirs
                // fails still reaches the exists and canWrite test below, which then fails and
                // triggers replacement.
                boolean isStorageAvailable = Sys.checkStorageAvailable(currentPicStreamPath);
                File path = new File(currentPicStreamPath);
                if (!path.exists()) {
                    if (!path.mkdirs()) {
                        L.w(TAG, "Cannot create path: " + path.getAbsolutePath());
                    }
                }
                boolean isStorageWriteable = (path.exists() && path.canWrite());
                if (!isStorageAvailable || !isStorageWriteable) {
                    Log.i(TAG, "currentDownloadPath is unavailable, available: " + isStorageAvailable + ", canWrite: "
                            + isStorageWriteable + ", path: " + currentPicStreamPath);

                    if (usePortal) {
                        currentPicStreamPath = Utility.getPortalExtPicStreamPath(context, acerCloudStorageDir);
                    } else {
                        currentPicStreamPath = CcdSdkDefines.getExtPicStreamPath(context, acerCloudStorageDir);
                    }
                } else {
                    L.i(TAG, "PicStream download path had been set, do not choose the best storage automatically. picStreamPath: "
                            + currentPicStreamPath);
                }
            }
        }

        return currentPicStreamPath;
    }

}

/*
 * Runs cleanup jobs on background threads, picked by an integer extra on each start intent: action
 * 1 wipes cloud share data, pin data, cloud thumbnails and several preferences and stops
 * CcdEventService, and action 2 deletes unneeded download records unless DownloadService is
 * running. Every started worker is recorded in mThreads, and when it finishes it posts
 * MSG_STOP_SERVICE with a 50 ms delay to the handler. The handler calls the private stopService,
 * which stops the service only when no recorded thread is still alive. onDestroy interrupts and
 * forgets all recorded threads.
 */
package com.galdador.c5photo.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.provider.PinDbProvider;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.cloudbaselib.component.database.DownloadDBManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.service.DownloadService;

import java.io.File;
import java.util.ArrayList;

public class CleanUpService extends Service {

    private final static String TAG = "CleanUpService";

    public static final String INTENT_FILTER = "com.galdador.c5photo.cleanupservice";

    /**
     * Every access synchronizes on the list itself; finished threads stay in it until onDestroy
     * clears it, and hasThreadAlive skips them through isAlive.
     */
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
    private CleanCloudDataThread mCleanCloudDataThread = null;
    private RemoveDlnaDownloadData mRemoveDlnaDownloadData = null;

    private static final int MSG_STOP_SERVICE = 0x99;
    /**
     * Created without an explicit looper, so it binds to the thread that creates the service and
     * stop requests from workers run there rather than on the workers.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_SERVICE:
                    stopService();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        destroyThread();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; no job is rerun,
        // only a stop attempt is made.
        if (intent == null) {
            L.w(TAG, "intent is null, skip any action.");
            stopService();
        } else {
            int action = intent.getIntExtra(
                    "com.galdador.cloudbaselib.extra.CLEANUP_ACTION", -1);

            // A missing extra reads as -1 and is treated as nothing to do.
            if (action == -1) {
                stopService();
            } else {
                L.i(TAG, "action = " + action);
                switch (action) {
                    case 1:
                        // A new thread starts only when no earlier thread of this kind is alive,
                        // so a repeated request during a running job is ignored rather than run
                        // twice.
                        if (mCleanCloudDataThread == null
                                || !mCleanCloudDataThread.isAlive()) {
                            mCleanCloudDataThread = new CleanCloudDataThread();
                            mCleanCloudDataThread.start();
                            // Adding after start is sufficient because the worker's stop message
                            // is handled on this same thread, which cannot process it until
                            // onStartCommand returns.
                            addThread(mCleanCloudDataThread);
                        }
                        break;
                    case 2:
                        if (mRemoveDlnaDownloadData == null
                                || !mRemoveDlnaDownloadData.isAlive()) {
                            mRemoveDlnaDownloadData = new RemoveDlnaDownloadData();
                            mRemoveDlnaDownloadData.start();
                            addThread(mRemoveDlnaDownloadData);
                        }
                        break;
                    // Unknown actions also only attempt to stop, which still waits for any running
                    // jobs.
                    default:
                        stopService();
                        break;
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopService() {
        L.i(TAG);
        // stopSelf without a start id stops the service outright, so this check keeps a job begun
        // by another command running; that job's own stop message retries later.
        if(! hasThreadAlive()) {
            stopSelf();
        }
    }

    private void addThread(Thread thread) {
        synchronized (mThreads) {
            mThreads.add(thread);
        }
    }

    /**
     * Interrupt only sets each thread's interrupt flag; clearing the list makes hasThreadAlive
     * report false from here on.
     */
    private void destroyThread() {
        synchronized (mThreads) {
            for (Thread t : mThreads) {
                t.interrupt();
            }
            mThreads.clear();
        }
    }

    /**
     * A worker is still alive while it posts its stop message, which is why the message is delayed
     * 50 ms: by the time it is handled the poster has usually returned and no longer counts as
     * alive.
     */
    public boolean hasThreadAlive() {
        synchronized (mThreads) {
            for (Thread t : mThreads) {
                if(t != null && t.isAlive())
                {
                    L.i(TAG, "detect a thread alive, thread = " + t);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Deletes download records only when DownloadService is not running; either way it schedules a
     * stop attempt.
     */
    private class RemoveDlnaDownloadData extends Thread {

        @Override
        public void run() {
            L.i(TAG);
            // To check if download service is running, if yes, skip this
            // action. Other wise remove download data.
            if (!Sys.isServiceRunning(CleanUpService.this,
                    DownloadService.class.getName())) {
                DownloadDBManager downloadDBManager = new DownloadDBManager(
                        CleanUpService.this);
                downloadDBManager.deleteUnnecessaryDownloads();
            } else {
                L.i(TAG, "DownloadService is running, exit thread.");
            }

            // stop service delay
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, 50);
        }
    }

    private class CleanCloudDataThread extends Thread {
        @Override
        public void run() {
            L.i(TAG);
            // Each table is cleaned before the thumbnail, pin and preference steps; the two
            // share-with-me deletes pass a null selection, which removes every row.
            ShareDBManager.ShareItemDBManager.cleanUpDB(CleanUpService.this);
            ShareDBManager.ShareAlbumDBManager.cleanUpDB(CleanUpService.this);
            ShareDBManager.RecipientListDBManager.cleanUpDB(CleanUpService.this);
            getContentResolver().delete(ShareDBManager.ShareWithMeItemDBManager.SHARE_WITH_ME_TABLE_URI, null, null);
            getContentResolver().delete(ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI, null, null);
            CloudMediaManager.cleanUpCloudMediaDB(CleanUpService.this);

            removeCloudThumbnail(CleanUpService.this);
            removePinInfoData(CleanUpService.this);
            removeNecessaryPreferences(CleanUpService.this);
            stopCcdEventService(CleanUpService.this);

            // stop service delay
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, 50);
        }

        /**
         * Deletes cloud thumbnails only when the thumbnail database path starts with the external
         * storage root (indexOf equal to 0 is a prefix test); a null path or one elsewhere leaves
         * thumbnails untouched.
         */
        private void removeCloudThumbnail(Context context) {
            String thumbDBPath = Sys.getCurrentThumbDBPath(context, null);

            L.i(TAG, "thumbDBPath=" + thumbDBPath);

            if(thumbDBPath == null) return;

            if (thumbDBPath.indexOf(android.os.Environment
                    .getExternalStorageDirectory().getAbsolutePath()) == 0) {
                L.i(TAG, "deleteAllCloudThumbs()");
                ThumbsDBManager.deleteAllCloudThumbs(
                        context.getContentResolver(), 2);
            }
        }

        /**
         * Both pin tables are emptied with null selections, then three pin_temp directories are
         * removed; the cache root falls back to internal cache when external cache is unavailable.
         */
        private void removePinInfoData(Context context) {
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(PinDbProvider.DBPinItem.URI, null, null);
            resolver.delete(PinDbProvider.DBPinAlbum.URI, null, null);

            File extCachePath = context.getExternalCacheDir();
            if (extCachePath == null)
                extCachePath = context.getCacheDir();

            String path = Sys.includeTrailingPathDelimitor(extCachePath.toString())
                    + "pin_temp/";

            Sys.deleteTree(path);

            path = Sys.includeTrailingPathDelimitor(Environment
                    .getExternalStorageDirectory().getAbsolutePath())
                    + "Android/data/com.galdador.ccd/cache/pin_temp/";

            Sys.deleteTree(path);

            path = PinManager.getExternalRootPath44(context);
            Sys.deleteTree(path);

            // stop service delay
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, 50);
        }

        private void removeNecessaryPreferences(Context context) {
            Sys.setDownloadStorageLocation(context, null);

            L.i(TAG,
                    "set PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL to true");
            // commit writes synchronously, which blocks only this worker thread.
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(
                            "com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL",
                            true).commit();

            // MODE_MULTI_PROCESS makes other processes reload these preferences; the country code
            // entry is overwritten here.
            context.getApplicationContext()
                    .getSharedPreferences(
                            "com.galdador.c5photo.PREMIUM_PREFRERNCES",
                            Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putString("com.galdador.c5photo.PREFERENCE_COUNTRY_CODE", "")
                    .commit();

            // Reset premium notification preferences
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_NON_BETA_TO_FREE_TRIAL", false)
                    .commit();
            // Each flag uses its own edit and commit, so every earlier reset is already written if
            // a later one fails.
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_BETA_TO_FREE_TRIAL", false)
                    .commit();
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_ABOUT_TO_EXPIRE_7DAYS", false)
                    .commit();
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_ABOUT_TO_EXPIRE_3DAYS", false)
                    .commit();
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_FREE_TRIAL_EXPIRED", false)
                    .commit();
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_PURCHASE_ABOUT_TO_EXPIRE_7DAYS", false)
                    .commit();
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_PURCHASE_ABOUT_TO_EXPIRE_3DAYS", false)
                    .commit();
            context.getApplicationContext().getSharedPreferences("com.galdador.c5photo.PREMIUM_PREFRERNCES", Context.MODE_MULTI_PROCESS)
                    .edit().putBoolean("com.galdador.c5photo.PREFERENCE_PREMIUM_PURCHASE_EXPIRED", false)
                    .commit();
        }

        private void stopCcdEventService(Context context) {
            Intent intent = new Intent(context, CcdEventService.class);
            // This is the inherited Context.stopService(Intent) of the outer service, not the
            // private no-argument stopService; it stops CcdEventService only.
            stopService(intent);
        }
    }
}

/*
 * Listens for storage mount and removal broadcasts and acts only on the volume that holds the
 * download folder. On mount it schedules mResumeDownloads on the handler after RESUME_DELAY_MS,
 * replacing any resume still pending; on eject, unmount or bad removal it cancels that pending
 * resume and stops downloads through DownloadManager.actionSdcardRemoved. registerReceivers and
 * unregisterReceivers must be paired, and unregistering also drops a scheduled resume.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;

/**
 * Watches the storage the downloads are saved to. When it is ejected or removed, the running
 * downloads are stopped (DownloadManager.actionSdcardRemoved); when it is mounted again, the
 * unfinished downloads are started again a moment later, through the given handler.
 */
public class DownloadStorageHandler {
    private static final String TAG = "DownloadStorageHandler";

    /** Time given to a freshly mounted storage before downloads are written to it. */
    private static final long RESUME_DELAY_MS = 2000;

    private final FragmentActivity mActivity;
    private final Handler mHandler;
    /**
     * Null while no receiver is registered; registerReceivers checks it to avoid registering
     * twice.
     */
    private BroadcastReceiver mStorageReceiver = null;

    private final Runnable mResumeDownloads = new Runnable() {
        @Override
        public void run() {
            // A new DownloadManager is made on each run; resumeAllDownloads only starts the
            // service when unfinished downloads exist.
            new DownloadManager(mActivity).resumeAllDownloads();
        }
    };

    public DownloadStorageHandler(FragmentActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public void registerReceivers() {
        if (mStorageReceiver != null) {
            return;
        }
        mStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStorageEvent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry the mount point as a file: URI, and a filter without a data
        // scheme would not match intents that carry data.
        filter.addDataScheme("file");
        mActivity.registerReceiver(mStorageReceiver, filter);
    }

    public void unregisterReceivers() {
        if (mStorageReceiver != null) {
            try {
                mActivity.unregisterReceiver(mStorageReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "receiver was not registered");
            }
            mStorageReceiver = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mResumeDownloads);
        }
    }

    private void onStorageEvent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String mountPath = data == null ? null : data.getPath();
        if (mountPath == null || !isDownloadStorage(mountPath)) {
            return;
        }
        String action = intent.getAction();
        Log.i(TAG, action + ": " + mountPath);
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (mHandler != null) {
                // Removing before posting means several mount events within 2000 ms lead to one
                // resume, 2000 ms after the last of them.
                mHandler.removeCallbacks(mResumeDownloads);
                mHandler.postDelayed(mResumeDownloads, RESUME_DELAY_MS);
            } else {
                // Without a handler, the resume runs at once on the receiver's thread, with no
                // delay.
                mResumeDownloads.run();
            }
        } else {
            if (mHandler != null) {
                // A resume queued by an earlier mount is cancelled so it cannot restart downloads
                // on storage that is now gone.
                mHandler.removeCallbacks(mResumeDownloads);
            }
            new DownloadManager(mActivity).actionSdcardRemoved();
        }
    }

    /** True when the download folder lies on the storage mounted at mountPath. */
    private boolean isDownloadStorage(String mountPath) {
        String location = Sys.getDownloadStorageLocation(mActivity);
        // Prefix test against the mount path as returned by Sys.includeTrailingPathDelimitor; a
        // null download location never matches.
        return location != null && location.startsWith(Sys.includeTrailingPathDelimitor(mountPath));
    }
}

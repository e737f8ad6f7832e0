package com.galdador.cloudbaselib.component.swupdate;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

/**
 * App update check of the welcome page. The check itself is asked of the cloud SDK
 * (CcdiClient.checkAppUpdate), which shows whatever update it finds; here it finds none.
 * Set up in onStart, torn down in onStop.
 */
public class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    private final Activity mActivity;
    private final Handler mHandler;
    private boolean mInitialized = false;
    private Thread mCheckThread = null;

    public UpdateChecker(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public synchronized void initUpdateChecker() {
        mInitialized = true;
    }

    public synchronized void uninitUpdateChecker() {
        mInitialized = false;
        if (mCheckThread != null) {
            mCheckThread.interrupt();
            mCheckThread = null;
        }
    }

    /**
     * Runs one update check off the UI thread. Ignored while not initialized or while a check is
     * still running.
     */
    public synchronized void startCheckUpdate(final CcdiClient ccdiClient, final boolean isSignedIn) {
        if (!mInitialized || ccdiClient == null) {
            Log.w(TAG, "startCheckUpdate skipped, initialized = " + mInitialized);
            return;
        }
        if (mCheckThread != null && mCheckThread.isAlive()) {
            return;
        }

        mCheckThread = new Thread() {
            @Override
            public void run() {
                if (!(mActivity instanceof FragmentActivity) || mActivity.isFinishing()) {
                    return;
                }
                try {
                    ccdiClient.checkAppUpdate((FragmentActivity) mActivity, isSignedIn);
                    Log.i(TAG, "update check done, signed in = " + isSignedIn);
                } catch (AcerCloudException e) {
                    Log.e(TAG, "update check failed: " + e.getMessage());
                }
            }
        };
        mCheckThread.start();
    }
}

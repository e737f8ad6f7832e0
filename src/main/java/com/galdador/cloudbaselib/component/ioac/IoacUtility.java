package com.galdador.cloudbaselib.component.ioac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Network and cloud PC reachability checks before a cloud item is used. A cloud PC that sleeps
 * (IOAC, connection state 3) is woken up: a wake-up dialog is shown and a timer started. When
 * the cloud PC reports itself connected (state 2) the owner calls cancelTimer, which reports the
 * success to the handler as message 6001 (arg1 = from, arg2 = action, obj = the object given to
 * the check), so the caller can repeat the action. When the timer runs out, message 6002 is sent.
 * In both cases the owner then calls dismissWakeupDialog.
 */
public class IoacUtility {

    private static final String TAG = "IoacUtility";

    public static final int MSG_IOAC_WAKE_UP_SUCCESS = 6001;
    public static final int MSG_IOAC_WAKE_UP_TIMEOUT = 6002;

    /** Results of checkIOAC. */
    public static final int IOAC_READY = 0;
    public static final int IOAC_WAKING_UP = 1;
    public static final int IOAC_UNREACHABLE = -1;

    /** Broadcast (to this package) asking the cloud daemon to wake up the cloud PC. */
    public static final String ACTION_IOAC_WAKE_UP = "com.galdador.cloudbaselib.action.ACTION_IOAC_WAKE_UP";
    public static final String EXTRA_CLOUD_PC_ID = "com.galdador.cloudbaselib.extra.EXTRA_CLOUD_PC_ID";

    private static final long WAKE_UP_TIMEOUT = 60 * 1000L;

    private final Activity mActivity;
    private final CcdiClient mCcdiClient;
    private final Handler mHandler;
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());

    private ProgressDialog mWakeupDialog = null;
    private boolean mTimerStarted = false;

    // The request that waits for the wake-up.
    private int mPendingFrom = 0;
    private int mPendingAction = 0;
    private Object mPendingObject = null;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (IoacUtility.this) {
                if (!mTimerStarted) {
                    return;
                }
                mTimerStarted = false;
                mPendingObject = null;
            }
            Log.w(TAG, "wake up timeout");
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_IOAC_WAKE_UP_TIMEOUT);
            }
        }
    };

    public IoacUtility(Activity activity, CcdiClient ccdiClient, Handler handler) {
        mActivity = activity;
        mCcdiClient = ccdiClient;
        mHandler = handler;
    }

    /**
     * True when a network connection exists; otherwise the user is told and false is returned.
     */
    public boolean checkNetwork() {
        boolean connected = new NetworkUtility(mActivity).isNetworkConnected();
        if (!connected && !mActivity.isFinishing()) {
            Toast.makeText(mActivity.getApplicationContext(), R.string.connection_error_message,
                    Toast.LENGTH_LONG).show();
        }
        return connected;
    }

    /**
     * Checks that the user's cloud PC can be reached. Returns IOAC_READY when it is online (or
     * when there is no cloud PC to reach), IOAC_WAKING_UP when a wake-up was started or is
     * running (the result then arrives as message 6001 or 6002), IOAC_UNREACHABLE when it is
     * offline.
     */
    public int checkIOAC(int from, int action, Object object) {
        long cloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", -1L);
        if (cloudPCId == -1L || cloudPCId == 999999L) {
            return IOAC_READY;
        }

        int state = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_connection_state", 2);
        Log.i(TAG, "checkIOAC from = " + from + ", action = " + action + ", state = " + state);

        if (state == 2) {
            return IOAC_READY;
        }

        if (state == 3) {
            synchronized (this) {
                if (mTimerStarted) {
                    return IOAC_WAKING_UP;
                }
                mPendingFrom = from;
                mPendingAction = action;
                mPendingObject = object;
            }
            startWakeUp(cloudPCId);
            return IOAC_WAKING_UP;
        }

        if (!mActivity.isFinishing()) {
            Toast.makeText(mActivity.getApplicationContext(), R.string.cloud_pc_unreachable,
                    Toast.LENGTH_LONG).show();
        }
        return IOAC_UNREACHABLE;
    }

    /**
     * True when both the network and the cloud PC are ready now.
     */
    public boolean checkNetworkIoac(int from, int action, Object object) {
        if (!checkNetwork()) {
            return false;
        }
        return checkIOAC(from, action, object) == IOAC_READY;
    }

    public synchronized boolean isTimerStarted() {
        return mTimerStarted;
    }

    /**
     * Stops the wake-up timer because the cloud PC is connected again, and reports the success
     * of the waiting request as message 6001.
     */
    public void cancelTimer() {
        int from;
        int action;
        Object object;
        synchronized (this) {
            if (!mTimerStarted) {
                return;
            }
            mTimerStarted = false;
            from = mPendingFrom;
            action = mPendingAction;
            object = mPendingObject;
            mPendingObject = null;
        }
        mTimerHandler.removeCallbacks(mTimeoutRunnable);
        Log.i(TAG, "wake up success");
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_IOAC_WAKE_UP_SUCCESS, from, action, object));
        }
    }

    /**
     * Dismisses the wake-up dialog; true if it was showing.
     */
    public boolean dismissWakeupDialog() {
        if (mWakeupDialog != null && mWakeupDialog.isShowing()) {
            try {
                mWakeupDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "dismiss failed: " + e.getMessage());
            }
            return true;
        }
        return false;
    }

    private void startWakeUp(long cloudPCId) {
        synchronized (this) {
            mTimerStarted = true;
        }
        mTimerHandler.postDelayed(mTimeoutRunnable, WAKE_UP_TIMEOUT);

        Intent intent = new Intent(ACTION_IOAC_WAKE_UP);
        intent.setPackage(mActivity.getPackageName());
        intent.putExtra(EXTRA_CLOUD_PC_ID, cloudPCId);
        mActivity.sendBroadcast(intent);

        showWakeupDialog();
    }

    private void showWakeupDialog() {
        if (mActivity.isFinishing()) {
            return;
        }
        if (mWakeupDialog == null) {
            mWakeupDialog = new ProgressDialog(mActivity);
            mWakeupDialog.setTitle(R.string.my_cloud_pc);
            mWakeupDialog.setMessage(mActivity.getString(R.string.ioac_waking_up_cloud_pc));
            mWakeupDialog.setIndeterminate(true);
            mWakeupDialog.setCancelable(true);
            // Cancelling gives up the wait: the request is dropped without any message.
            mWakeupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    synchronized (IoacUtility.this) {
                        mTimerStarted = false;
                        mPendingObject = null;
                    }
                    mTimerHandler.removeCallbacks(mTimeoutRunnable);
                }
            });
        }
        if (!mWakeupDialog.isShowing()) {
            mWakeupDialog.show();
        }
    }
}

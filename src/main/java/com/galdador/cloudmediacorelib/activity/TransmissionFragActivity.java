package com.galdador.cloudmediacorelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.fragment.TransmissionFrag;

/**
 * Transfer queue screen: hosts TransmissionFrag, which lists the download queue (direction 1,
 * pinned items) or the upload queue (direction 2). The direction comes as the intent extra
 * EXTRA_TRANSMISSION_DIRECTION and is handed to the fragment as its argument.
 * <p>
 * The action bar carries the fragment's two buttons, pause/resume all and stop all; the fragment
 * sets their listeners and shows them while the queue has items. The activity also owns the SDK
 * client the fragment's data manager uses, and restarts itself when the cloud PC or the sign-in
 * state changes under it, so the queue is read again for the new state.
 */
public class TransmissionFragActivity extends ActionBarActivity {

    private static final String TAG = "TransmissionFragActivity";

    public static final String EXTRA_TRANSMISSION_DIRECTION = "com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION";
    private static final String TAG_TRANSMISSION_FRAG = "transmission_frag";
    /** Cloud PC id stored while no cloud PC is known, as MainActivity uses it. */
    private static final long NO_CLOUD_PC_ID = 999999L;

    private CcdiClient mCcdiClient;
    private long mCloudPCId;
    private boolean mHasAccount;
    private Handler mTopFragHandler;
    private PSNStatusReceiver mPSNStatusReceiver;

    private ImageButton mPauseResumeBtn;
    private ImageButton mStopAllBtn;

    /**
     * Cloud PC events (6300 created, with the id; 6301 removed) go on to the fragment, which
     * restarts this screen when they concern another cloud PC than the one it shows.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 6300:
                case 6301:
                    if (mTopFragHandler != null) {
                        mTopFragHandler.sendMessage(mTopFragHandler.obtainMessage(msg.what, msg.obj));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final CcdiClient.OnSDKInitListener mSDKInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            Log.i(TAG, "initial ccdiclient result:" + result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCloudPCId = readCloudPCId();
        mHasAccount = Sys.isSignedInAcerCloud(this);

        mCcdiClient = new CcdiClient(this);
        try {
            mCcdiClient.initSDK(mSDKInitListener, false);
        } catch (AcerCloudException e) {
            Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
        }

        setupActionBar();

        if (getSupportFragmentManager().findFragmentByTag(TAG_TRANSMISSION_FRAG) == null) {
            // TransmissionFrag reads the direction from its arguments; MainActivity sends it in
            // the intent's extras. Downloads are the default.
            Bundle args = new Bundle();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                args.putAll(extras);
            }
            if (!args.containsKey(EXTRA_TRANSMISSION_DIRECTION)) {
                args.putInt(EXTRA_TRANSMISSION_DIRECTION, 1);
            }
            TransmissionFrag frag = new TransmissionFrag();
            frag.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, frag, TAG_TRANSMISSION_FRAG).commit();
        }

        mPSNStatusReceiver = new PSNStatusReceiver();
        mPSNStatusReceiver.setHandler(mHandler);
        registerReceiver(mPSNStatusReceiver, mPSNStatusReceiver.getIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A change made while this screen was in the background (another cloud PC, sign-out or
        // sign-in) restarts it.
        if (checkCloudPcIdChange(mCloudPCId) || isSignInStatusChanged(mHasAccount)) {
            restartActivity();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPSNStatusReceiver != null) {
            unregisterReceiver(mPSNStatusReceiver);
            mPSNStatusReceiver = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudException e) {
                Log.w(TAG, "deInitSDK: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        mPauseResumeBtn = new ImageButton(this);
        mPauseResumeBtn.setBackgroundResource(0);
        mPauseResumeBtn.setImageResource(android.R.drawable.ic_media_pause);
        mStopAllBtn = new ImageButton(this);
        mStopAllBtn.setBackgroundResource(0);
        mStopAllBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        buttons.addView(mPauseResumeBtn);
        buttons.addView(mStopAllBtn);
        resetActionButtons();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(buttons, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }

    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    /**
     * The cloud PC id this screen was opened for (999999 when there is none).
     */
    public long getCloudPCId() {
        return mCloudPCId;
    }

    private long readCloudPCId() {
        return Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", NO_CLOUD_PC_ID);
    }

    /**
     * True when the stored cloud PC is no longer the given one.
     */
    public boolean checkCloudPcIdChange(long cloudPCId) {
        return readCloudPCId() != cloudPCId;
    }

    /**
     * True when the sign-in state is no longer the given one.
     */
    public boolean isSignInStatusChanged(boolean hadAccount) {
        return Sys.isSignedInAcerCloud(this) != hadAccount;
    }

    /**
     * Opens this screen again with the same intent, so it is built for the current cloud PC and
     * account.
     */
    public void restartActivity() {
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    public void setTopFragHandler(Handler handler) {
        mTopFragHandler = handler;
    }

    public void clearTopFragHandler(Handler handler) {
        // Only the handler that is still current is cleared.
        if (mTopFragHandler == handler) {
            mTopFragHandler = null;
        }
    }

    /**
     * @param direction 1 the download queue, 2 the upload queue
     */
    public void setActionTitle(int direction) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(direction == 2 ? R.string.transmission_upload_queue
                    : R.string.transmission_download_queue);
        }
    }

    public void setStopAllBtnClickListener(View.OnClickListener listener) {
        mStopAllBtn.setOnClickListener(listener);
    }

    public void setResumeAllBtnClickListener(View.OnClickListener listener) {
        mPauseResumeBtn.setOnClickListener(listener);
    }

    public void setStopAllBtnVisibility(int visibility) {
        mStopAllBtn.setVisibility(visibility);
    }

    public void setPauseResumeBtnVisibility(int visibility) {
        mPauseResumeBtn.setVisibility(visibility);
    }

    /**
     * @param canResumeAll true while the queue is paused: the button then offers resume
     */
    public void updatePauseResumeIcon(boolean canResumeAll) {
        mPauseResumeBtn.setImageResource(canResumeAll ? android.R.drawable.ic_media_play
                : android.R.drawable.ic_media_pause);
    }

    /**
     * Hides both buttons; the fragment shows them again while its queue has items.
     */
    public void resetActionButtons() {
        mPauseResumeBtn.setVisibility(View.GONE);
        mStopAllBtn.setVisibility(View.GONE);
    }
}

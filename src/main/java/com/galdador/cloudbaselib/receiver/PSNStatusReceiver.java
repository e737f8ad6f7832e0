package com.galdador.cloudbaselib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the cloud PC (PSN, personal storage node) broadcasts, sent when the user's cloud PC
 * is created (linked) or removed, and forwards them to the handler: message 6300 with the cloud
 * PC id (Long) in obj when one is created, 6301 when it is removed.
 */
public class PSNStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "PSNStatusReceiver";

    public static final String ACTION_PSN_CREATED = "com.galdador.cloudbaselib.action.ACTION_PSN_CREATED";
    public static final String ACTION_PSN_REMOVED = "com.galdador.cloudbaselib.action.ACTION_PSN_REMOVED";
    /** long extra of ACTION_PSN_CREATED: the cloud PC's device id. */
    public static final String EXTRA_CLOUD_PC_ID = "com.galdador.cloudbaselib.extra.EXTRA_CLOUD_PC_ID";

    public static final int MSG_PSN_CREATED = 6300;
    public static final int MSG_PSN_REMOVED = 6301;

    private Handler mHandler = null;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PSN_CREATED);
        filter.addAction(ACTION_PSN_REMOVED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        Log.i(TAG, "onReceive: " + action);

        if (mHandler == null) {
            return;
        }

        if (ACTION_PSN_CREATED.equals(action)) {
            long cloudPCId = intent.getLongExtra(EXTRA_CLOUD_PC_ID, -1L);
            // An event without a usable id is dropped: the receivers need the id.
            if (cloudPCId != -1L) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_PSN_CREATED, Long.valueOf(cloudPCId)));
            }
        } else if (ACTION_PSN_REMOVED.equals(action)) {
            mHandler.sendEmptyMessage(MSG_PSN_REMOVED);
        }
    }
}

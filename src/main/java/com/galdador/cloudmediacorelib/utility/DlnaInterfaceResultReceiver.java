/*
 * Forwards two interface broadcasts to a caller-supplied Handler as messages. Register it with the
 * filter from getIntentFilter. The Handler can be set at construction or later with setHandler,
 * and broadcasts that arrive while it is null are dropped.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

public class DlnaInterfaceResultReceiver extends BroadcastReceiver {
	private Handler mHandler = null;
	public DlnaInterfaceResultReceiver(){
		this.mHandler = null;
	}
	public DlnaInterfaceResultReceiver(Handler handler){
		this.mHandler = handler;
	}
	public void setHandler(Handler handler){
		this.mHandler = handler;
	}
    public IntentFilter getIntentFilter(){
        IntentFilter interfaceIF = new IntentFilter();
        interfaceIF.addAction("com.galdador.AcerDLNAInterface.NOTIFY_GET_URL");
        interfaceIF.addAction("com.galdador.AcerDLNAInterface.NOTIFY_SHARE_CONTENTS");
        return interfaceIF;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		if(mHandler == null) {
			return;
		}

		Message msg = null;
		// Code 7001 carries the whole Intent as obj. Code 7002 carries the boolean share extra,
		// defaulting to false and boxed as obj. Any other action sends nothing.
		if(intent.getAction().equals("com.galdador.AcerDLNAInterface.NOTIFY_GET_URL")){
			msg = mHandler.obtainMessage(7001, intent);
		} else if(intent.getAction().equals("com.galdador.AcerDLNAInterface.NOTIFY_SHARE_CONTENTS")) {
			msg = mHandler.obtainMessage(7002,
										intent.getBooleanExtra("com.galdador.AcerDLNAInterface.VALUE_SHARE_CONTENTS", false));
		}
		if(msg != null) msg.sendToTarget();
	}
}

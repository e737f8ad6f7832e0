/*
 * Relays transfer queue-size broadcasts to a caller's Handler as messages. The owner sets the
 * Handler, registers this receiver with the filter for one media type, and then gets each
 * broadcast's result and direction as message arguments.
 */
package com.galdador.cloudmediacorelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

public class TransmissionCountReceiver extends BroadcastReceiver {
	
	private Handler mHandler;

	public void setHandler(Handler h) {
		mHandler=h;
	}
    
	// mediaType: 0 = music, 1 = video, 2 = photo
	public IntentFilter getIntentFilter(int mediaType){
	    // Any mediaType other than 0, 1 or 2 yields a filter with no actions, which matches
	    // nothing. Only music listens for both download and upload.
	    IntentFilter intentFilter=new IntentFilter();
	    switch (mediaType) {
        case 0:
            intentFilter.addAction("com.galdador.mvp.action.ACTION_DOWNLOAD_MUSIC_GET_QUEUE_SIZE");
            intentFilter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE");
            break;
        case 1:
            intentFilter.addAction("com.galdador.mvp.action.ACTION_DOWNLOAD_VIDEO_GET_QUEUE_SIZE");
            break;
        case 2:
            intentFilter.addAction("com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_GET_QUEUE_SIZE");
            break;
        default:
        	break;
		}
	    return intentFilter;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setHandler are dropped.
        if (mHandler != null) {
            // Missing extras fall back to direction 1 and result 0, which become arg2 and arg1 of
            // the message below.
            int direction = intent.getIntExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 1);
    		
        	int result=intent.getIntExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT",0);
            // 7104: transmission count update message
            Message msg = mHandler.obtainMessage(7104, result, direction);
            if(msg!=null){
            	mHandler.sendMessage(msg);
            }
        }
	}

}

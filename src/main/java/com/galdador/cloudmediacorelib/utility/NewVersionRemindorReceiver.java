/*
 * Reacts to any of three upgrade action strings by passing the context and the default
 * SharedPreferences to Sys.triggerDbUpdate. Any other action is ignored, and a null intent is only
 * logged.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;

public class NewVersionRemindorReceiver extends BroadcastReceiver {
	private static final String TAG = "NewVersionRemindorReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			Log.e(TAG, "intent is null");
		} else {
			String action = intent.getAction();
			// Actions are matched exactly and case-sensitively with equals.
			if( action.equals("com.galdador.c5music.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_MUSIC") ||
				action.equals("com.galdador.c5video.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_VIDEO") ||
				action.equals("com.galdador.c5photo.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_PHOTO") ) {
		   		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		   		Sys.triggerDbUpdate(context, sp);
			}
		}
	}
}

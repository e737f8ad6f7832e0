/*
 * Stores a developer toggle sent by broadcast. On the GOOGLECAST_CONTROL action it writes the
 * boolean extra to the "googlecast_status" key of the "devtool_preferences" file; other actions
 * are ignored.
 */
package com.galdador.cloudmediacorelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class DevControlReceiver extends BroadcastReceiver{
	
	private static final String TAG = "DevControlReceiver";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if(null != intent) {
			final String action = intent.getAction();
			if(action!=null) {
        			if(action.equals("com.galdador.cloudmediacorelib.ACTION.GOOGLECAST_CONTROL")) {
        			    SharedPreferences sp = ctx.getSharedPreferences("devtool_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        				// A missing extra reads as false, so a broadcast without it turns the
        				// setting off.
        				boolean enable = intent.getBooleanExtra("com.galdador.cloudmediacorelib.extra.EXTRA_GOOGLECAST_STATUS", false);
        				Log.i(TAG, "onReceive() action: INTENT_ACTION_GOOGLECAST_CONTROL. enable = " + enable);
                        if(sp!=null) {
                            // commit writes synchronously, and MODE_MULTI_PROCESS lets other
                            // processes reload the file.
                            sp.edit().putBoolean("googlecast_status", enable).commit();
                        }
        			}
			}
		}
	}
}

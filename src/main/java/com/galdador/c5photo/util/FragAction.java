/*
 * Static helpers that register or remove a fragment's Handler as the top handler of the hosting
 * MainActivity, returning the cloud PC id or -1.
 */
package com.galdador.c5photo.util;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.c5photo.activity.MainActivity;

public class FragAction {
   
	private static final String TAG = "FragUtil";
   
    /**
     * Returns -1 for null input. The activity must be a MainActivity, or the cast throws
     * ClassCastException.
     */
    public static Long attachFragInfo(FragmentActivity activity, Handler handler) {
        Long cloudPCId;
        if(null == activity || null == handler){
            Log.e(TAG, "attachFragInfo() error, null input parameter, return CLOUD_INVALID_MEDIA_SERVER_ID");
            cloudPCId = -1L;
            return cloudPCId;
        }
       ((MainActivity) activity).setTopFragHandler(handler);
		cloudPCId=((MainActivity) activity).getCloudPCId();
        return cloudPCId;    
    }

    /**
     * Returns -1 on both paths; only the null check decides whether the handler is removed.
     */
    public static Long detachFragInfo(FragmentActivity activity, Handler handler) {
        Long cloudPCId;   
        if(null == activity || null == handler){
            Log.e(TAG, "detachFragInfo() error, null input parameter, return CLOUD_INVALID_MEDIA_SERVER_ID");
            cloudPCId = -1L;
            return cloudPCId;
        }
        
		((MainActivity) activity).clearTopFragHandler(handler);
		cloudPCId=-1L;
       return cloudPCId;    
   }
   
}

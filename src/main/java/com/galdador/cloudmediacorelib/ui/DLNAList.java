/*
 * Reads DLNA devices from a DBManager and logs each device name, once on construction and again on
 * every showDMRList call.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.util.Log;

import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;

public class DLNAList{

	private static final String TAG = "DLNAList";
	private Context mContext = null;
	private DBManager mDBManager = null;
	
	public DLNAList(Context context){	
		mContext = context;		
		if( mDBManager == null){
			mDBManager = new DBManager(mContext);
		}
		getDevice();
	}
	
	@Override
	public void finalize(){
		if( mDBManager != null ){
			mDBManager = null;
		}
	} 

	private void getDevice(){
		// The returned array may be null and may hold null entries; both are skipped, so only
		// names of present devices are logged.
		DlnaDevice[] DlnaResList = mDBManager.getDevicesByPos(0, Integer.MAX_VALUE, 2);
		if(DlnaResList != null)
		{
			for( DlnaDevice dlnadevice: DlnaResList )
			{
				if(dlnadevice != null)
				{
					String DevName = dlnadevice.getDeviceName();
					Log.v(TAG,"DevName:" + DevName);
				}
			}
		}		
	}
	/**
	 * Always returns true, however many devices were found.
	 */
	public boolean showDMRList(){
		getDevice();
		return true;
	}

}

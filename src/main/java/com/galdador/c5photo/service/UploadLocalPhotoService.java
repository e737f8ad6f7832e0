/*
 * Uploads local photos through PcsManager one file at a time. onCreate starts the CcdiClient SDK
 * asynchronously; on success it registers the event listener, keeps the PcsManager and calls
 * startUpload, otherwise it stops itself. onStartCommand either queues the given paths or starts a
 * thread that finds Camera-folder photos not yet recorded as uploaded and hands their paths back
 * to mHandler on the main thread. startUpload runs one path only when the SDK is ready,
 * mIsQuerying is false and no UploadTask is alive; the next path starts only after
 * CheckCurrentUploadCountTask finds zero files uploading, triggered by a failed send or a matching
 * sync status event. An empty queue posts MESSAGE_FINISH_UPLOAD, which stops the service.
 */
package com.galdador.c5photo.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.utility.Sys;

import igware.protobuf.RpcLayerException;

import java.util.LinkedList;
import java.util.Queue;

public class UploadLocalPhotoService extends Service {

	private static final String TAG = UploadLocalPhotoService.class.getSimpleName();
	private static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Computed as the String hashCode of the lowercased camera folder path, then compared with
	 * MediaStore's BUCKET_ID column as text.
	 */
	private static final String CAMERA_IMAGE_BUCKET_ID = String.valueOf(CAMERA_IMAGE_BUCKET_NAME.toLowerCase().hashCode());
	/**
	 * Newest photos first; ties sorted by title, case-insensitively.
	 */
	private static final String ORDER_BY_LOCAL_DATE_DESC = "datetaken DESC, LOWER(title) ASC";

	/**
	 * Message codes handled by mHandler.
	 */
	private static final int MESSAGE_FINISH_UPLOAD = 1234;
	private static final int MESSAGE_CHECK_UPLOAD_COUNT = 1235;
	private static final int MESSAGE_QUERIED_ALL_PHOTO = 1236;

	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_PATHS = "local_photo_paths";
	public static final int ACTION_UPLOAD_LOCAL_PHOTO = 1;
	public static final int ACTION_UPLOAD_ALL_LOCAL_PHOTO = 2;

	private CcdiClient mCcdiClient = null;
	private PcsManager mPcsManager = null;
	private boolean mIsInit = false;
	/**
	 * Starts true so the startUpload call after SDK init does nothing until uploadByPath has
	 * queued paths and cleared it.
	 */
	private boolean mIsQuerying = true;
	/**
	 * Shared between the main thread and worker threads, so every access synchronizes on the queue
	 * itself.
	 */
	private Queue<String> mUploadPathQueue = new LinkedList<String>();
	/**
	 * Latest upload thread; its isAlive check keeps two uploads from running at once.
	 */
	private UploadTask mUploadTask = null;
	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mCcdiClient = new CcdiClient(this);
		try {
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
				@Override
				public void onResult(int result) {
					Log.i(TAG, "sdk inited: " + result);
					// A result of 0 is the SDK's success code; any other value stops the service.
					if (result == 0) {
						try 
						{							
							mCcdiClient.createEventQueue(mOnEventCallbackListener);
							mPcsManager = mCcdiClient.getPcsManager();
							mIsInit = true;
						}
						catch (RpcLayerException e) {e.printStackTrace();}
						catch (AcerCloudIllegalArgumentException e){e.printStackTrace();}
						catch (AcerCloudIllegalStateException e)  {e.printStackTrace();}
						// The queue may already hold paths if onStartCommand ran before init
						// finished.
						if (mIsInit)
							startUpload();
						else
							stopSelf();
					} else {
						Log.e(TAG, "sdk init failed! result: " + result);
						stopSelf();						
					}
				}
			}, false);
		}
		catch (AcerCloudIllegalArgumentException e)  {e.printStackTrace();} 
		catch (AcerCloudIllegalStateException e)     {e.printStackTrace();}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// A null intent, a missing action or an unknown action all go through stopService, which
		// stops only when nothing is queued.
		if (intent == null) 
		{
			stopService();
			return super.onStartCommand(intent, flags, startId);
		}
		
		int action = intent.getIntExtra(EXTRA_ACTION, -1);
		if (action == -1) {
			stopService();
			return super.onStartCommand(intent, flags, startId);
		}

		Log.i(TAG, "action = " + action);
		switch (action) {
		case ACTION_UPLOAD_LOCAL_PHOTO:

			String[] paths = intent.getStringArrayExtra(EXTRA_PATHS);
			if (paths != null && paths.length != 0) {
				uploadByPath(paths);
			} else {
				stopService();
				return super.onStartCommand(intent, flags, startId);
			}
			break;
		case ACTION_UPLOAD_ALL_LOCAL_PHOTO:

			// The MediaStore queries run off the main thread; results return via
			// MESSAGE_QUERIED_ALL_PHOTO.
			new UploadAllLocalPhotoTask().start();
			break;

		default:
			stopService();
			break;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		try 
		{
			// Tears down the event queue before deinitializing the SDK.
			mCcdiClient.destroyEvevtQueue(mOnEventCallbackListener);
			mCcdiClient.deInitSDK();
		} 
		catch (AcerCloudIllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (AcerCloudIllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (RpcLayerException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stopping is skipped while paths remain queued, so a bad request cannot end a batch already
	 * in progress.
	 */
	private void stopService() {
		Log.i(TAG, "stopService");
		synchronized (mUploadPathQueue) {
			if (mUploadPathQueue.size() == 0) {
				stopSelf();
			}
		}
	}
	
	/**
	 * Appends to whatever is queued, then clears mIsQuerying so startUpload may proceed.
	 */
	private void uploadByPath(String[] paths){
		if (paths == null) {
			Log.e(TAG, "upload path array error!");
		} 
		else {				
			synchronized (mUploadPathQueue) 
			{
				for (String path : paths) 
					mUploadPathQueue.add(path);
			}			
			mIsQuerying = false;
			startUpload();
		}
	}
	
	/**
	 * Synchronized on the service because the main thread and CheckCurrentUploadCountTask can both
	 * call it.
	 */
	private synchronized void startUpload() 
	{
		Log.i(TAG, "isInit: " + mIsInit + ", isQuerying: " + mIsQuerying);
		if (mIsInit && !mIsQuerying && (mUploadTask == null || !mUploadTask.isAlive())) 
		{
			String uploadPath;
			synchronized (mUploadPathQueue) 
			{
				if (mUploadPathQueue.size() == 0) {
					// Finishing goes through mHandler so stopSelf runs on the main thread.
					mHandler.sendEmptyMessage(MESSAGE_FINISH_UPLOAD);
					return;
				}
				uploadPath = mUploadPathQueue.poll();
			}			
			mUploadTask = new UploadTask(uploadPath);
			mUploadTask.start();
		}
	}

	CcdiClient.OnEventCallbackListener mOnEventCallbackListener = new CcdiClient.OnEventCallbackListener(){

		@Override
		public void onSyncStatusChange(int feature, int errorType) throws RemoteException 
		{
			// Only this feature and error pair triggers a recount of uploading files.
			if(errorType == 1 && feature == 1500)
				mHandler.sendEmptyMessage(MESSAGE_CHECK_UPLOAD_COUNT);
		}

		@Override
		public void onDriveContentChange(long driveId) throws RemoteException {}		
		@Override
		public void onAppUpgradeStatusChange(String titleId) throws RemoteException {}
		@Override
		public void onCloudFilesContentChange() throws RemoteException {}
		@Override
		public void onDeviceConnectionChange(long deviceId, int connectionType, int extra) throws RemoteException {}
		@Override
		public void onDeviceStatusChange(long deviceId, int changeType) 	throws RemoteException {}
		@Override
		public void onDriveConnectionChange(long driveId, int connectionType, int extra) throws RemoteException {}
		@Override
		public void onDriveStatusChange(long driveId, int changeType) throws RemoteException {}
		@Override
		public void onFindSdkUpdate(int updateBit) throws RemoteException {}
		@Override
		public void onReceiveEndpointMessage(String message) throws RemoteException {}
		@Override
		public void onRouteTypeChange(long id, int routeType) throws RemoteException {}
		@Override
		public void onSsoFailed(int error) throws RemoteException {}
		@Override
		public void onUserSessionChange(UserSession session) throws RemoteException {}
	};

	/**
	 * Created while the service is constructed, so messages are handled on the main thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_FINISH_UPLOAD:

				stopSelf();
				break;
			case MESSAGE_QUERIED_ALL_PHOTO:

				// Only sent with a non-empty array, so paths.length is at least 1 here.
				String[] paths = (String[]) msg.obj;
				uploadByPath(paths);
				if(paths.length > 0)
				{
					Log.i(TAG, "all photo queried, count: " + paths.length);
					Toast.makeText(UploadLocalPhotoService.this, getString(R.string.photos_uploading, paths.length), Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_CHECK_UPLOAD_COUNT:
				new CheckCurrentUploadCountTask().start();
				break;
			default:
				break;
			}
		}
	};

	class UploadTask extends Thread {

		private final String mUploadPath;

		public UploadTask(String path) {
			mUploadPath = path;
		}

		public void run() {
			super.run();
			if(!TextUtils.isEmpty(mUploadPath))
			{
				Log.e(TAG, "uploadPath: " + mUploadPath);
				int result = -1;
				try 
				{
					// result stays -1 if sendFile throws, which counts as a failure and triggers a
					// recount.
					result = mPcsManager.sendFile(mUploadPath);					
				} 
				catch (AcerCloudException e) {e.printStackTrace();}
				Log.i(TAG, "send file to PicStream result: " + result);
				if (result != 0) 
					mHandler.sendEmptyMessage(MESSAGE_CHECK_UPLOAD_COUNT);
			}
		}
	}

	class UploadAllLocalPhotoTask extends Thread {

		public void run() {
			super.run();

			Log.i(TAG, "start to query uploaded local photo");
			Sys.checkCloudTableExists(UploadLocalPhotoService.this);
			// 999999 is used when no cloud PC device id is stored.
			long cloudPCDeviceId = Sys.getCloudPCInfoInGlobalSP(UploadLocalPhotoService.this, "cloud_pc_device_id", 999999L);
			Uri psnUri = CloudMediaManager.getMediaTableUri(UploadLocalPhotoService.this, 0, cloudPCDeviceId, 2);
			String selection = "local_id > 0 AND (source=6 OR source=2)";
			// Collects local_id values of cloud media rows with a positive local_id whose source
			// is 6 or 2.
			Cursor c = getContentResolver().query(psnUri, new String[] { "local_id" }, selection, null, null);

			String exceptionStr = null;
			if (c != null && c.moveToFirst()) {

				Log.i(TAG, "uploaded local photo count: " + c.getCount());
				// Builds a comma-separated id list, e.g. ids 12 and 40 give "12, 40".
				do {
					if (exceptionStr == null) {
						exceptionStr = String.valueOf(c.getLong(0));
					} else {
						exceptionStr = exceptionStr + ", " + c.getLong(0);
					}
				} while (c.moveToNext());
				c.close();
			} else if (c != null) {
				c.close();
			}
			selection = MediaStore.Images.Media.BUCKET_ID + " = " + CAMERA_IMAGE_BUCKET_ID;
			if(exceptionStr != null)
			{
				// Excludes those MediaStore ids; with no uploaded rows the whole Camera bucket is
				// selected.
				selection += (" AND " + MediaStore.Images.Media._ID + " NOT IN(" + exceptionStr + ")");
			}

			Log.i(TAG, "start to query local photo");
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, selection, null, ORDER_BY_LOCAL_DATE_DESC);
			String[] paths = null;
			if (c != null && c.moveToFirst()) {

				Log.i(TAG, "local photo count: " + c.getCount());
				// Sized by the row count and filled in cursor order.
				paths = new String[c.getCount()];
				int index = 0;

				do {

					paths[index] = c.getString(0);
					index++;

				} while (c.moveToNext());

				c.close();
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERIED_ALL_PHOTO, paths));
			} else if (c != null) {
				c.close();
			}

			// No matching photo, or a null cursor, ends the service through MESSAGE_FINISH_UPLOAD.
			if (paths == null) {
				mHandler.sendEmptyMessage(MESSAGE_FINISH_UPLOAD);
			}
		}
	}

	/**
	 * Queries the uploading count off the main thread; a nonzero count or an exception starts
	 * nothing and waits for the next trigger.
	 */
	class CheckCurrentUploadCountTask extends Thread {
		public void run() {
			super.run();
			try 
			{
				int uploadCount = mPcsManager.getUploadingFilesCount();
				Log.i(TAG, "current uploading PicStream count: " + uploadCount);

				if (uploadCount == 0) 
				{
					startUpload();
					return;
				}
			} 
			catch (AcerCloudException e)  {e.printStackTrace();}			
		}
	}
}

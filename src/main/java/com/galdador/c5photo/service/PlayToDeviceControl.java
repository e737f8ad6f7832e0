/*
 * Base class for controllers that show a photo on an output route. It resolves an item's playable
 * URL and decodes its preview bitmap on background AsyncTasks, then hands each result to a
 * subclass hook. startLoadMediaUrlTask runs loadMediaUrl off the main thread, which writes the
 * item's mTransUrl and, on success, calls the subclass's loadMediaContent. startLoadBitmapTask
 * decodes from that mTransUrl at the requested output size and delivers the bitmap through
 * bitmapLoaded. Each start method cancels the previous task of its kind first, so only the latest
 * task of each kind is kept and can be cancelled. The static sLocalMaxVolume is filled once from
 * the music stream and shared by all instances.
 */
package com.galdador.c5photo.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Display;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.BitmapDecoderUtil;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.MediaStoreAccess;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.MiniDmsHttpClient;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class PlayToDeviceControl {
	
	private static final String TAG = "PlayToDeviceControl";
	/**
	 * Query keys appended to an HTTP picture URL to ask the server for a JPEG at the output size;
	 * see loadBitmap.
	 */
	public static final String PARAM_TRANSCODING_FORMAT = "fmt";
	public static final String PARAM_TRANSCODING_WIDTH = "width";
	public static final String PARAM_TRANSCODING_HEIGHT = "height";
	/**
	 * Prefix matched by isCloudContent and swapped for this device's address by replaceIpAddress.
	 */
	public static final String LOCAL_HOST_IP = "http://127.0.0.1";
	/**
	 * The default max volume used in case
	 * AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) does not
	 * return a value.
	 */
	protected static final int DEFAULT_MAX_VOLUME = 15;
	/**
	 * The max volume of the local device.
	 */
	protected static int sLocalMaxVolume = -1;
	
	protected PlayToService mService;
	protected PlayToRouteManager mPlayToRouteManager;
	protected PlayToItem mPlayToItem;
	protected Handler mHandler;
	/**
	 * Latest bitmap task, kept so cancelLoadBitmapTask can stop it.
	 */
	protected LoadBitmapTask mLoadBitmapTask;
	protected LoadMediaUrlTask mLoadMediaUrlTask;
	/**
	 * Orientation found for the last bitmap load, written on the background thread by loadBitmap.
	 */
	protected int mOrientation;
	
	/**
	 * The system lookup runs only while sLocalMaxVolume is still negative, so it happens once for
	 * all instances; a non-positive result falls back to DEFAULT_MAX_VOLUME.
	 */
	public PlayToDeviceControl(PlayToService service, PlayToRouteManager pplayToRouteManager, Handler handler) {
		mService = service;
		mPlayToRouteManager = pplayToRouteManager;
		mHandler = handler;
		if(sLocalMaxVolume < 0) {
			AudioManager audioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
			sLocalMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (sLocalMaxVolume <= 0) {
				sLocalMaxVolume = DEFAULT_MAX_VOLUME;
				return;
			}
		}
		
	}

	public void onCreate(){
		
	}	
	
	/**
	 * Delegates teardown to the subclass's onNotificationClosed.
	 */
	public void onDestroy() {
		onNotificationClosed();
	}
	
	public abstract void setMedia(PlayToItem playToItem, String startPlayPosition);
	public abstract void loadMediaContent(PlayToItem playToItem);
	public abstract void decreaseVolume();
	public abstract void increaseVolume();
	public abstract void updateStatusHolder(PlayToService.StatusHolder holder);
	public abstract boolean isPlaying();
	public abstract boolean playPause();
	public abstract void pause(); 
	public abstract void play();
	public abstract void resume();
	public abstract void seekTo(double position);
	public abstract void onNotificationClosed();
	public abstract double getAndroidVoulme(double deviceVoulme);
	public abstract double getDeviceVoulme(double androidVoulme);
	public abstract void setVolume(int curVolume);
	public abstract int getDeviceType();
	protected abstract void bitmapLoaded(Bitmap bitmap);
	
	public void onRouteSelected(MediaRouter.RouteInfo route) {
		
	}
	
	public void onRouteUnselected(MediaRouter.RouteInfo route) {
		
	}
	
	public void resultCallBack(boolean success){
		
	}
	
	public void onRoutePresentationDisplayChanged(Display display) {

	}
	
	protected void updateNotification(String title, Bitmap bitmap, boolean boolIsPlaying){
		mService.updateNotification(title, bitmap, boolIsPlaying);
	}
	
	protected void updateNotification(boolean boolIsPlaying) {
		mService.updateNotification(boolIsPlaying);
	}
	
	/**
	 * Cancelling first means an older task's onPostExecute is skipped, so a late bitmap for a
	 * previous item is not passed to bitmapLoaded; this task runs on the default executor, unlike
	 * the URL task.
	 */
	protected void startLoadBitmapTask(PlayToItem playToItem, Point outSize) {
		cancelLoadBitmapTask();
		mLoadBitmapTask = new LoadBitmapTask(playToItem, outSize);
		mLoadBitmapTask.execute();
	}
	
	protected void cancelLoadBitmapTask() {
		if(mLoadBitmapTask != null) {
			mLoadBitmapTask.cancel(true);
		}
	}
	
	/**
	 * Carries the item and target size to loadBitmap; mOptions lives on the task so onCancelled
	 * can reach the options the decoder is using.
	 */
	private class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		private Point mOutSize;
		private BitmapFactory.Options mOptions;
		private PlayToItem mPlayToItem;
		
		public LoadBitmapTask(PlayToItem playToItem, Point outSize) {
			mOutSize = outSize;
			mPlayToItem = playToItem;
			mOptions = new BitmapFactory.Options();
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadBitmap(this);
		}
		
		/**
		 * Asks the decoder to stop through the task's current Options object.
		 */
		@Override
		protected void onCancelled() {
			if(mOptions != null) {
				mOptions.requestCancelDecode();
			}
			super.onCancelled();
		}
		
		/**
		 * Runs on the main thread only for tasks that were not cancelled; a failed load still
		 * reaches bitmapLoaded as null.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			bitmapLoaded(result);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fetches and decodes http/https URLs directly and passes any other value to BitmapDecoderUtil
	 * at outSize; it sets mOrientation as a side effect.
	 */
	protected Bitmap loadBitmap(LoadBitmapTask task) {
		Bitmap result = null;
		if(task == null) {
			return result;
		}
		
		PlayToItem playToItem = task.mPlayToItem;
		String  picUrl = playToItem.mTransUrl;
		Point outSize = task.mOutSize;
		
		// Computed before the source branch so mOrientation is set even when decoding fails.
		mOrientation = getBitmapOrientation(playToItem);
		
		
		if(isHttpMediaContent(picUrl)) {
			if (mService == null) {
				return result; 
			}
			
			// this source needs the server to transcode the picture to the output size
			if(playToItem.mMediaSource == 2) {
				// Example: an output size of 1280x720 turns a URL u into
				// u?fmt=jpg&height=720&width=1280; the fixed "?" requires that u has no query
				// string yet.
				picUrl += "?"+PARAM_TRANSCODING_FORMAT+"=jpg&"
							+PARAM_TRANSCODING_HEIGHT+"="+outSize.y+"&"
							+PARAM_TRANSCODING_WIDTH+"="+outSize.x;
			}
		
			L.i(TAG, picUrl);
			try	{
				// Any failure while opening or decoding is logged and leaves result null.
				URL newurl = new URL(picUrl);  
				InputStream is = newurl.openStream();
				result = BitmapFactory.decodeStream(is);  
				is.close();
			} catch (Exception e) { 
				L.e("fetch bitmap error", e.getMessage());
				e.printStackTrace();
			}
			
			
		} else {

			L.i(TAG, "From Loacl " + picUrl);
			// A fresh Options is stored on the task before decoding so onCancelled targets the one
			// in use.
			task.mOptions = new  BitmapFactory.Options();
			BitmapDecoderUtil bitmapDecoderUtil= BitmapDecoderUtil.getInstance();
			result = bitmapDecoderUtil.getBitmap(picUrl, outSize.x, outSize.y, task.mOptions);
		}
		
		return result;
	}
	
	/**
	 * Resolves an item's playable URL in the background. mIsTransSuccess tells onPostExecute
	 * whether a null result still counts as handled, as when the query was handed to the media
	 * server provider after registering the DLNA result receiver.
	 */
	private class LoadMediaUrlTask extends AsyncTask<PlayToItem, Void, PlayToItem> {
		boolean mIsTransSuccess = false;
		@Override
		protected PlayToItem doInBackground(PlayToItem... params) {
			PlayToItem result = null;
			if(params != null && params.length >= 1) {
				result = loadMediaUrl(params[0]);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(PlayToItem result) {
			if (result != null) {
				loadMediaContent(result);
			} else {
				if (!mIsTransSuccess) {
					mService.OnMediaHasShowOnOtherDisplay(false);
				}
				super.onPostExecute(result);
			}
		}
		
		/**
		 * There are three paths. An http/https URL needs sign-in and a stored device ID and is
		 * only rewritten. A local path without sign-in is handed to the media server provider if
		 * it is installed, and null is returned. A signed-in local path gets its EXIF orientation
		 * stored, is registered with the mini DMS client and is replaced by the URL the client
		 * returns. A surviving URL gets its proxy port replaced and is stored in mTransUrl.
		 */
		private PlayToItem loadMediaUrl(PlayToItem playToItem){
			String mediaContentUrl = playToItem.mUrl;
			String objectID = playToItem.mObjectID;
			PlayToItem result = null;
			
			boolean boolIsSignedIn = Sys.isSignedInAcerCloud(mService);
			boolean boolIsHttp = isHttpMediaContent(mediaContentUrl);
			// -1 marks a missing stored device ID; the local path can still fetch one from the
			// CCDI client, but the HTTP path gives up.
			long deviceID = GlobalPreferencesManager.getLong(mService , "cloud_pc_device_id", -1L);
			
			if(boolIsHttp){
				if (!boolIsSignedIn || deviceID == -1L) {
					return result;
				}
			}
			else {
				if (!boolIsSignedIn) {
					if (AcerDmsProvider.isAcerMediaServerInstalled(mService) ) {
						if (mService != null) {
							mService.registerDlnaResultReceiver();
						}
						L.i(TAG, "queryAcerMediaServerContentUrl" + mediaContentUrl);
						AcerDmsProvider.queryAcerMediaServerContentUrl(mService.getApplicationContext(), mediaContentUrl);
						// Marks the hand-off as handled so onPostExecute does not report failure
						// even though null is returned.
						mIsTransSuccess = true;
					}
					return result;
				}
				
				try {
					ExifInterface exif = new ExifInterface(mediaContentUrl);
					if (exif != null) {
						int orientAngle = exif.getAttributeInt(
								  ExifInterface.TAG_ORIENTATION,
								  ExifInterface.ORIENTATION_NORMAL );
						orientAngle = Sys.getExifAngleMapping(orientAngle);
						playToItem.mOrientation = Sys.getExifOrientationMapping(orientAngle);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				MiniDmsHttpClient miniDmsHttpClient = mService.getMiniDmsHttpClient();
				if(miniDmsHttpClient == null) {
					return result;
				}
				
				// mObjectID defaults to an empty string, which is passed to addContent as null.
				if("".equals(objectID)) {
					objectID =  null;
				}
				
				if(deviceID == -1L) {
					try {
						deviceID = mService.getCcdiClient().getDeviceId();
					} catch (AcerCloudException e) {
						return result;
					}
				}
				
				miniDmsHttpClient.addContent(mediaContentUrl, deviceID, objectID);
				// Only a status of 200 is accepted, and its url replaces the local path.
				MiniDmsHttpClient.ResponseInfo responseInfo = miniDmsHttpClient.getContentInfo(playToItem.mUrl);
				if(responseInfo.statusCode != 200){
					return result;
				}
				mediaContentUrl = responseInfo.url;
			}
			
			
			if (mediaContentUrl != null) {
				L.i(TAG, mediaContentUrl);
				int port;
				try {
					port = mService.getCcdiClient().getProxyAgentPort();
				} catch (AcerCloudException e) {
					L.e(TAG, "getProxyAgentPort error: " + e.getMessage());
					return result;
				}
				mediaContentUrl = CloudMediaManager.replaceProxyAgentPort(mediaContentUrl, port);
				if (getDeviceType() != 1) {
					String ip = NetworkUtility.getIPAddress(true);
					mediaContentUrl = replaceIpAddress(mediaContentUrl, ip);
				}
				L.i(TAG, mediaContentUrl);
				playToItem.mTransUrl = mediaContentUrl;
			} else {
				return result;
			}
				
			result = playToItem;
			mIsTransSuccess = true;
			return result;
		}
	}
	
	/**
	 * From API 11 the task runs on the thread pool, so it does not queue behind serial AsyncTasks
	 * such as the bitmap task; older versions use execute.
	 */
	protected void startLoadMediaUrlTask(PlayToItem playToItem) {
		cancelLoadMediaUrlTask();
		mLoadMediaUrlTask = new LoadMediaUrlTask();
		if (Build.VERSION.SDK_INT >= 11) {
			mLoadMediaUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playToItem);
		} else {
			mLoadMediaUrlTask.execute(playToItem);
		}
	}
	
	protected void cancelLoadMediaUrlTask() {
		if(mLoadMediaUrlTask != null) {
			mLoadMediaUrlTask.cancel(true);
		}
	}
	
	public static boolean isHttpMediaContent(String url){
		boolean isFromCloudPC = false;
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))){
			isFromCloudPC = true;
		}
		return isFromCloudPC;
	}
	
	/**
	 * True when the URL starts with LOCAL_HOST_IP; null gives false.
	 */
	public static boolean isCloudContent(String url) {
		boolean result = false;
		
		result = (url != null
				?url.startsWith(LOCAL_HOST_IP)
				:false);
		return result;
	}
	
	/**
	 * Example: a file path or a LOCAL_HOST_IP URL gives true; a remote http URL or null gives
	 * false.
	 */
	public static boolean isNeedToTransUrl(String url) {
		boolean result = false;
		if(url != null) {
			if(!isHttpMediaContent(url) || isCloudContent(url)) {
				result = true; 
			}
		}
		return result;
	}
	
	/**
	 * Only URLs that start with LOCAL_HOST_IP change, and String.replace then rewrites every
	 * occurrence; a null or empty IP returns the input unchanged.
	 */
	public static String replaceIpAddress(String inputUrl, String ipAddress){
		String outputUrl = inputUrl;
		if(!TextUtils.isEmpty(ipAddress)) {
			if (inputUrl.startsWith(LOCAL_HOST_IP)) {
				outputUrl = inputUrl.replace(LOCAL_HOST_IP, "http://" + ipAddress);
			}
		}

		return outputUrl;
        
    }
	
	/**
	 * Chooses the orientation source by mMediaSource: the media store by mDbid for 1, the image
	 * downloader keyed by object ID for 2 or by thumbnail URL for 4 and 6, and EXIF of mUrl for 8.
	 * Any other source or a null item gives 0.
	 */
	protected int getBitmapOrientation(PlayToItem playToItem){
		int orientation = 0;
		if (playToItem == null) {
			return orientation;
		}
		
		int mediaSource = playToItem.mMediaSource;
		String itemUrl = playToItem.mUrl;
		
		switch(mediaSource) 
		{
			case 1 : {
				long imageId = playToItem.mDbid;
				// A negative mDbid skips the media store lookup and goes straight to EXIF.
				if (imageId >= 0) {
					String idString = String.valueOf(imageId);
					MediaStoreAccess mediaStoreAccess = mService.getMediaStoreAccess();
					if (mediaStoreAccess != null) {
						orientation = mediaStoreAccess.getImageOrientation(idString, mediaSource);
						if (orientation >= 0) {
							break;
						}
					}
				}
				// fall back to the EXIF data when the media store gives no orientation
				orientation = getOrientationFromExif(itemUrl);

				break;
			}
			
			case 2 : {
				orientation = mService.getImageDownloader()
									  .getThumbOrientation(playToItem.mObjectID, 
											  			   Def.getImageDownloadSource(mediaSource, 0) 
											  			   );
				break;
			}
			
			case 4 : 
			case 6 : {
				orientation = mService.getImageDownloader()
								      .getThumbOrientation(playToItem.mThumbUrl, 
								    		  			   Def.getImageDownloadSource(mediaSource, 0) 
								    		  			  );
				break;
			}
			
			case 8 : {
				orientation = getOrientationFromExif(playToItem.mUrl);
				break;
			}
			
			default:
				break;
		}
		
		
		return orientation;	
	}
	/**
	 * Returns only the angle from Sys.getExifAngleMapping, with a missing tag read as
	 * ORIENTATION_NORMAL; a null URL or unreadable file gives 0.
	 */
	private int getOrientationFromExif(String url){

		int result = 0;
		if (url == null) {
			return result;
		}
		ExifInterface exif;
		try {
			exif = new ExifInterface(url);
			if (exif != null) {
				int orientAngle = exif.getAttributeInt(
						  ExifInterface.TAG_ORIENTATION,
						  ExifInterface.ORIENTATION_NORMAL );
				result = Sys.getExifAngleMapping(orientAngle);
			}
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * Pending message 1 is removed before sending so that only one polling message is queued.
	 */
	protected void onMediaContentOpened() {
		updateNotification(isPlaying());
		
		// start polling for updating status
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessage(1);
	}
}

/*
 * Runs a photo download through PhotoDownloader, shows a percentage dialog while it runs, and
 * reports the outcome to a caller-supplied listener. start stores the list, caller tag, listener
 * and scan flag, then starts a downloader that posts its start, progress, complete and error
 * messages back to mHandler. On completion the handler either reports at once or, when a media
 * scan was requested, hands the local paths to MediaScannerConnection, whose listener reports once
 * every path has been scanned. The dialog, listener, list and caller tag are shared fields, so a
 * second start replaces what the first set.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.util.PhotoDownloader;

import java.util.ArrayList;

public class PhotoDownloadHelper {
	private final static String TAG = PhotoDownloadHelper.class.getSimpleName();
	private Context mContext;
	DownloadPhotoDialog mDownloadDialog = null;
	private PhotoDownloader mPhotoDownloader;
	private Object mObject = null;
	private OnDownloadResultListener mCallerListener = null;
	private ArrayList<AdapterPhotoItem> mDownloadList;
	private boolean mNeedToDoMediaScan = false;
	
	public static interface OnDownloadResultListener{
		public void onComplete(ArrayList<AdapterPhotoItem> downloadPhotoList, ArrayList<Uri> downloadCompleteUri, Object from);
		public void onCancel(ArrayList<AdapterPhotoItem> downloadPhotoList, Object from);
		public void onError(ArrayList<AdapterPhotoItem> downloadPhotoList, Object from);
	}
	
	public PhotoDownloadHelper(Context context) {
		mContext = context;
	}
	
	public void start(
			ArrayList<AdapterPhotoItem> downloadList, 
			Object from,
			OnDownloadResultListener listener,
			boolean needToDoMediaScan) {
		
		mDownloadList = downloadList;
		
		// A null or empty list creates no downloader and no dialog, and no listener callback
		// follows for that call.
		if (mDownloadList != null && mDownloadList.size() > 0) {
			mPhotoDownloader = new PhotoDownloader(mContext, mHandler);
		} else {
			mPhotoDownloader = null;
		}
		mObject = from;
		mCallerListener = listener;
		mNeedToDoMediaScan = needToDoMediaScan;  
		
		if ( mPhotoDownloader != null ) {
			mPhotoDownloader.start(mDownloadList);

			// The previous dialog is dismissed before its reference is overwritten; otherwise it
			// would stay on screen with nothing left able to close it.
			if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
				mDownloadDialog.dismiss();
			}
			mDownloadDialog = new DownloadPhotoDialog(mContext);
			mDownloadDialog.setMessage("0%");
			// Cancel stops the downloader and reports onCancel with the same list and caller tag
			// given to start.
			mDownloadDialog.setOnCancalClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPhotoDownloader != null) {
						mPhotoDownloader.cancel();
					}
					if (mCallerListener != null) {
						mCallerListener.onCancel(mDownloadList, mObject);
					}
				}
			});
			mDownloadDialog.show();
		}
		
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12345: // download start
				if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
					mDownloadDialog.setProgressMax(100);
				}
				break;
				
			case 12346: // download progress
				PhotoDownloader.DownloadStatus status = 
					(PhotoDownloader.DownloadStatus) msg.obj;
				
				if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
					// Multiplying before dividing keeps the integer result meaningful, e.g. 512 of
					// 2048 bytes gives 51200 / 2048 = 25, shown as "25%".
					int percent = (int) (status.currentDownloadSize * 100 / status.totalDownloadSize);
					Log.i(TAG, "currentSize: " + status.currentDownloadSize
							+ ", totaoSize: " + status.totalDownloadSize
							+ ", percent: " + percent);
					mDownloadDialog.setProgress(percent);
					mDownloadDialog.setMessage( String.valueOf(percent) + "%"  );
				}
				break;
			case 12347: // download complete
				Log.i(TAG, "download finish");
				if(mNeedToDoMediaScan){
					final ArrayList<AdapterPhotoItem> list = 
							(ArrayList<AdapterPhotoItem>) msg.obj;
					
					// With no downloaded items there are no scans to wait for, so completion is
					// reported here with null URIs and the switch is left early.
					if (list == null || list.size() == 0) {
						if (mCallerListener != null) {
							mCallerListener.onComplete(mDownloadList, null, mObject);
						}
						mDownloadDialog.dismiss();
						mDownloadDialog = null;
						break;
					}
					
					ArrayList<String> pathList = new ArrayList<String>();
					for(AdapterPhotoItem item : list){
						pathList.add(item.localCopyPath);
					}
	
	
					// The listener is told how many paths were submitted so it can recognise the
					// last scan callback.
					MediaScannerConnection.scanFile(mContext, pathList.toArray(new String[pathList.size()]), 
							null, new MediaScannerOnScanCompleteListener(pathList.size()));
					mPhotoDownloader = null;		
				}
				else{
					if(mCallerListener != null){
						mCallerListener.onComplete(mDownloadList, null, mObject);
					}
					mDownloadDialog.dismiss();
					mDownloadDialog = null;
				}
				break;

			case 12348: // download error
				Log.e(TAG, "download error!");
				// The dialog is closed and the toast shown only if the dialog is still visible,
				// but the listener is told of the error in every case.
				if (mDownloadDialog != null 
						&& mDownloadDialog.isShowing()) {
					mDownloadDialog.dismiss();
					mDownloadDialog = null;
					Toast.makeText(mContext, R.string.psn_action_error, 
							Toast.LENGTH_SHORT).show();
				} 
				mPhotoDownloader = null;
				if(mCallerListener != null){
					mCallerListener.onError(mDownloadList, mObject);
				}
				break;
			}
		}
	};
	
    /**
     * Collects each scanned path and URI and counts callbacks; when the count reaches the number
     * of submitted paths, e.g. the third callback for three paths, it reports the URIs in the
     * order the scans reported them and closes the dialog.
     */
    private class MediaScannerOnScanCompleteListener implements MediaScannerConnection.OnScanCompletedListener {
        private int mScanCount = 0;
        private ArrayList<String> mPathList = new ArrayList<String>();
        private ArrayList<Uri>    mUriList  = new ArrayList<Uri>();
        private int mTotalCount = 0;
        
        public MediaScannerOnScanCompleteListener(int totalCount){
        	mTotalCount = totalCount;
        }
        @Override
        public void onScanCompleted(String path, Uri uri) {
        	mPathList.add(path);
        	mUriList.add(uri);
            mScanCount++;
            if(mScanCount == mTotalCount){
            	if (mCallerListener != null) {
            		mCallerListener.onComplete(mDownloadList, mUriList, mObject);
            	}
        		mDownloadDialog.dismiss();
        		mDownloadDialog = null;
            }
        }
    }
   
	
}

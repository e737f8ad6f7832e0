/*
 * Turns DLNA or cloud media items into queued downloads, shows their progress in a dialog and
 * reports results to a caller's Handler. A public start method checks free space, builds file
 * names from titles and MIME types, and calls startDownloadTask. That method stamps a new task id
 * and passes the items to a background PrepareDLThread, which enqueues each one with the
 * DownloadManager into a folder chosen by action. Progress and completion arrive as broadcasts,
 * which the receiver registered in the constructor filters by the current task id. The list of
 * enqueued ids is shared by the prepare thread and the cancel path, which both lock on it.
 */
package com.galdador.cloudmediacorelib.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Config;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaMedia;
import com.galdador.cloudmediacorelib.ui.DownloadDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *@brief This file is an interface for those who want to download DLNA network file. 
 **/


public class DLNAContextMenuAct {
	
	private static final String TAG = "DlnaContextMenuAct";
	
	/**
	 * Action codes passed through startDownloadTask to the prepare thread and the download
	 * service; getDownloadPathByAction maps each one to a destination folder.
	 */
	public static final int ACTION_DLNA_SHARE_TO = 612300;
	public static final int ACTION_DLNA_SET_AS = 612301;
	public static final int ACTION_DLNA_SAVE_FROM = 612302;
	public static final int ACTION_CLOUD_SHARE_TO = 612303;
	public static final int ACTION_CLOUD_SET_AS = 612304;
	public static final int ACTION_CLOUD_SAVE_FROM = 612305;
	public static final int ACTION_CLOUD_PLAY_TO = 612306;
	/**
	 * The receiver uses mCurAction to pick the Handler message: 5004 for this action, 5005 for the
	 * album action and 5001 for play-to.
	 */
	public static final int ACTION_CLOUD_ACER_SHARE_TO = 612307; //Cloud share to
	public static final int ACTION_CLOUD_ACER_SHARE_ADD_TO_ALBUM = 612308; //Cloud add to album
	
	private Activity mActivity;
	
	/**
	 * Set in the constructor to the external cache dir plus "shareto/", or to the fixed download
	 * root when there is no cache dir; clearCacheFiles prunes it.
	 */
	protected String mSharePath = null;
	protected String mSavePath = CcdSdkDefines.ACER_DOWNLOAD_PATH + "save/";
	protected String mCloudSharePath = CcdSdkDefines.ACER_DOWNLOAD_PATH + "shareto/";
	protected String mCloudPlayTo = Config.PLAY_TO_TEMP_PATH;
	/**
	 * Registered once in the constructor and unregistered in finalize; the null check in both
	 * methods keeps either from running twice.
	 */
	private DownloadStatusBroadcastReceiver mDownloadStatusBroadcastReceiver = null;
	private DownloadDialog mDownloadingDialog = null;
	private DownloadManager mDownloadManager = null;
	/**
	 * Also passed to each PrepareDLThread as mDlItemList, so the thread and the cancel listener
	 * synchronize on this same object.
	 */
	private List<DownloadItem> downloadIDList = null;
	private ArrayList<Uri> mTempUriList;
	/**
	 * Updated by each startDownloadTask; the receiver reads it to choose which Handler message to
	 * send when the dialog-control broadcast arrives.
	 */
	private int mCurAction = ACTION_DLNA_SHARE_TO;
	
	/**
	 * Becomes true only at the end of the constructor; every start path checks it before doing any
	 * work.
	 */
	private boolean isInitialOK = false;
	private long mDownloadId = 0;
	private Handler mHandler = null;
	/**
	 * Starts empty so that broadcasts arriving before any task starts match nothing unless they
	 * carry an empty id; replaced by a hash of the current time on each task start.
	 */
	private String mTaskId = "";
	
	private PrepareDLThread mDlThread = null;
	
	/**
	 * Cancel undoes everything in this order: stop the prepare thread, cancel every enqueued
	 * download id, close the dialog, then tell the handler with message 5002. The ids are cleared so a
	 * second cancel sends an empty array.
	 */
	private View.OnClickListener mDownloadDialogCancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(null != mDlThread && mDlThread.isAlive()) {
				mDlThread.interrupt();
			}
			if(mDownloadManager != null) {
				// Holding the list lock here means the prepare thread cannot enqueue a new id
				// between the cancel call and the clear, since it re-checks its stop flag under
				// this same lock.
				synchronized(downloadIDList) {
					int size = downloadIDList.size();
					long[] ids = new long[size];
					for(int i =0 ; i<size;i++) {
						ids[i] = downloadIDList.get(i).mDownloadID;
					}
					// Every id from this task is cancelled together; pinned items were enqueued
					// too, so their ids are included.
					mDownloadManager.cancel(ids);
					downloadIDList.clear();
				}
			}
			
			if(mDownloadingDialog != null) {
				if(mDownloadingDialog.isShowing())
					mDownloadingDialog.dismiss();
			}
			
			if(mHandler!=null){
				Message msg = mHandler.obtainMessage(5002);
				mHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Backing out of the dialog takes the same path as its cancel button; onClick is called with a
	 * null view, which it never reads.
	 */
	private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if(null != mDownloadDialogCancelListener) {
				mDownloadDialogCancelListener.onClick(null);
			}
		}
	};
	
	/**
	 * Positive-button handler for the PicStream question dialog. It remembers the pending save
	 * request, either as database ids or as URL, title and format arrays, so the save can start
	 * after the user agrees.
	 */
	private class PicStreamEnableListener implements View.OnClickListener {
		
		private QuestionDialog mDialog;
		private long[] mDbIds;
		private boolean mStartById;
		private DBManager mDBManager;

		private String[] mUrls;
		private String[] mTitles;
		private String[] mFormats;
		long mFileSize = 0;
		
		public PicStreamEnableListener(long[] dbIds, DBManager dbMgr) {
			// mStartById tells onClick which startDlnaDownload overload to replay; only the fields
			// set by the matching constructor are used.
			mStartById = true;
			mDbIds = dbIds;
			mDBManager = dbMgr;
		}
		
		public PicStreamEnableListener (String[] urls, String[] titles, String[] formats, long fileSize) {
			mStartById = false;
			mUrls = urls;
			mTitles = titles;
			mFormats = formats;
			mFileSize = fileSize;
		}
		
		public void setBelongDialog(QuestionDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Starts the control service in the named package with action code 2 before the save
			// starts; the save itself does not wait for that service.
			Intent controlIntent = new Intent("com.galdador.ccd.PicStreamControlService");
			controlIntent.setPackage("com.galdador.c5photo");
			controlIntent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", 2);
			mActivity.startService(controlIntent);
			
			if (mStartById) {
				// Type 2 is passed because this listener is only created for saves whose apptype
				// is 2.
				startDlnaDownload(mDbIds, 
								  2, 
								  mDBManager,
								  DLNAContextMenuAct.ACTION_DLNA_SAVE_FROM);
			} else {
				startDlnaDownload(mUrls,
								  mTitles,
								  mFormats,
								  mFileSize,
								  2,
								  DLNAContextMenuAct.ACTION_DLNA_SAVE_FROM);
			}
			
			// The dialog reference is set by showPicStreamDialog; without it, the question dialog
			// would stay open after the save starts.
			if (null != mDialog) {
				mDialog.dismiss();
			}
		}
		
	}
	
	/**
	 * The activity is used for the DownloadManager, the dialogs and the broadcast registration, so
	 * it must outlive this object or finalize must run first.
	 */
	public DLNAContextMenuAct(Activity activity) {
		mActivity = activity;
		mDownloadManager = new DownloadManager(activity);
		downloadIDList = new ArrayList<DownloadItem>();
		mTempUriList = new ArrayList<Uri>();
		if (null != mActivity) {
			File externalCache = mActivity.getExternalCacheDir();
			if (null != externalCache) {
				// Appending the delimiter first keeps "shareto/" as its own path segment, for
				// example "/cache" becomes "/cache/shareto/".
				mSharePath = includeTrailingPathDelimitor(externalCache.toString()) + "shareto/";
			}
		}
		if(null == mSharePath) {
			mSharePath = CcdSdkDefines.ACER_DOWNLOAD_PATH + "shareto/";
		}
		// Both dialog listeners are attached here once, so every later show of this dialog cancels
		// through mDownloadDialogCancelListener.
		if(null == mDownloadingDialog) {
			mDownloadingDialog = new DownloadDialog(mActivity);
		}
		mDownloadingDialog.setNegativeButtonClickListener(mDownloadDialogCancelListener);
		mDownloadingDialog.setOnCancelListener(mOnCancelListener);
		
		registerDownloadStatusReceiver();
		isInitialOK = true;
	}
	
	@Override
	public void finalize() {
		// Unregisters the receiver, stops the prepare thread and drops the id list, temp URIs,
		// dialog and manager; afterwards, startDownloadTask fails its null checks for the manager
		// and list.
		UnregisterDownloadStatusReceiver();
		
		if(null != mDlThread && mDlThread.isAlive()) {
			mDlThread.interrupt();
		}
		
		if(null != downloadIDList) {
			synchronized(downloadIDList) {
				downloadIDList.clear();
			}
			// Setting the list to null after clearing makes startDownloadTask refuse new tasks,
			// because it requires downloadIDList to be non-null.
			downloadIDList = null;
		}
		if(null != mTempUriList) {
			mTempUriList.clear();
		}
		if(null != mDownloadingDialog) {
			if(mDownloadingDialog.isShowing()) {
				mDownloadingDialog.dismiss();
			}
			mDownloadingDialog = null;
		}
		mDownloadManager = null;
	}
	
	@Deprecated
	public void cancle() {
	}
	
	public String getShareRootPath() {
		return mSharePath;
	}
	
	public String getSaveRootPath() {
		return mSavePath;
	}

	private void registerDownloadStatusReceiver() {
		if(null == mDownloadStatusBroadcastReceiver) {
			mDownloadStatusBroadcastReceiver = new DownloadStatusBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.mvp.action.ACTION_UPDATE_TOTAL_ITEM");
			filter.addAction("com.galdador.mvp.action.ACTION_UPDATE_PROGRESS");
			filter.addAction("com.galdador.mvp.action.ACTION_UPDATE_MESSAGE_TEXT");
			filter.addAction("com.galdador.mvp.action.ACTION_CONTROL_DOWNLOAD_DIALOG");
			filter.addAction("com.galdador.cloudbaselib.ACTION_DLNA_SAVE_MUSIC_ITEM_COMPLETE");
			// Registered on the activity context, so broadcasts are received only while this
			// object stays registered there.
			mActivity.registerReceiver(mDownloadStatusBroadcastReceiver, filter);
		}
	}

	private void UnregisterDownloadStatusReceiver() {
		if(null != mDownloadStatusBroadcastReceiver) {
			mActivity.unregisterReceiver(mDownloadStatusBroadcastReceiver);
			mDownloadStatusBroadcastReceiver = null;
		}
	}

	private class DownloadStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent) {
				String action = intent.getAction();
				// The task id extra ties each broadcast to one startDownloadTask call; only the
				// newest task's id is kept in mTaskId.
				String taskId = intent.getStringExtra("com.galdador.mvp.extra.DOWNLOAD_TASKID");
				
				// Broadcasts from an earlier or another task are dropped here, so progress from a
				// replaced task never reaches the current dialog.
				if(mTaskId.equals(taskId)) {
					if(action.equals("com.galdador.mvp.action.ACTION_CONTROL_DOWNLOAD_DIALOG")) {
						boolean dialogShow = intent.getBooleanExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_DIALOG_SHOW", false);
						if(null != mDownloadingDialog) {
							// The dialog is only ever dismissed here; a true show flag leaves it
							// as it is, and the Handler message below is sent in either case.
							if(!dialogShow)
								mDownloadingDialog.dismiss();
						}
						
						if(ACTION_CLOUD_PLAY_TO == mCurAction) {
							String path = intent.getStringExtra("com.galdador.mvp.extra.DOWNLOAD_PATH");
							if(null != mHandler) {
								Message msg = mHandler.obtainMessage(5001, path);
								mHandler.sendMessage(msg);
							}
						} else if (ACTION_CLOUD_ACER_SHARE_TO == mCurAction) {
							// For the share actions the path extra is read as a string list, one
							// path per item, and passed to the Handler as the message object.
							ArrayList<String> listPath = intent.getStringArrayListExtra("com.galdador.mvp.extra.DOWNLOAD_PATH");
							
							if(null != mHandler) {
								Message msg = mHandler.obtainMessage(5004, listPath);
								mHandler.sendMessage(msg);
							}
						} else if (ACTION_CLOUD_ACER_SHARE_ADD_TO_ALBUM == mCurAction) {
							ArrayList<String> listPath = intent.getStringArrayListExtra("com.galdador.mvp.extra.DOWNLOAD_PATH");

							if(null != mHandler) {
								Message msg = mHandler.obtainMessage(5005, listPath);
								mHandler.sendMessage(msg);
							}
						}
					} else if(action.equals("com.galdador.mvp.action.ACTION_UPDATE_PROGRESS")) {
						// Integer.MIN_VALUE is the default when the extra is missing, and the
						// check below ignores any negative value, so the bar moves only on real
						// percentages.
						int downloadPercentage = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_PERCENTAGE", Integer.MIN_VALUE);
						if(null != mDownloadingDialog && downloadPercentage >= 0) {
							mDownloadingDialog.setProgressValue(downloadPercentage);
						}
					} else if(action.equals("com.galdador.mvp.action.ACTION_UPDATE_MESSAGE_TEXT")) {
						int processedCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_PROGRESSED_ITEM", Integer.MIN_VALUE);
						if(null != mDownloadingDialog && processedCount >= 0) {
							mDownloadingDialog.setDownloadProgress(processedCount);
						}
					} else if(action.equals("com.galdador.mvp.action.ACTION_UPDATE_TOTAL_ITEM")) {
						if(null != mDownloadingDialog) {
							// A missing total extra sets the total to 0.
							mDownloadingDialog.setDownloadProgressTotalItems(intent.getIntExtra("com.galdador.mvp.extra.EXTRA_DOWNLOAD_TOTALITEMS", 0));
						}
					} else if(action.equals("com.galdador.cloudbaselib.ACTION_DLNA_SAVE_MUSIC_ITEM_COMPLETE")) {
						if(null == mHandler) {
							return;
						}
						// Sent whatever mCurAction is, with the single saved path as the message
						// object.
						String path = intent.getStringExtra("com.galdador.mvp.extra.DOWNLOAD_PATH");
						mHandler.sendMessage(mHandler.obtainMessage(5003, path));
					}
				}
			}
		}
	}

	/**
	 * Deletes every file in the share folder whose last change was at least two hours ago
	 * (7,200,000 ms), removes its MediaStore image row, and then removes image rows with an empty
	 * DATA path.
	 */
	public void clearCacheFiles(ContentResolver resolver) {
		if(mSharePath != null) {
			File f = new File(mSharePath);
			File[] files = f.listFiles();
			// listFiles returns null when the folder is missing or unreadable; in that case the
			// empty-path cleanup below is skipped too.
			if(null == files) {
				return;
			}
			String extName = "";
			for(int i = 0; i < files.length; ++i) {
				long diffTime = System.currentTimeMillis() - files[i].lastModified();
				Log.v(TAG, "diffTime:" + diffTime);
				if(diffTime >= (1000 * 60 * 60 * 2)) { //2hour
					if(null == extName || extName.equals("")) {
						files[i].delete();
						// The MediaStore image row is matched by the full path of the cache file.
						clearCacheFilesInMediaStore(resolver, files[i].getAbsolutePath());
						Log.v(TAG, "Delete all file:" + files[i].getName());
					}
				}
			}
			clearEmptyData(resolver);
		}
	}

	private void clearCacheFilesInMediaStore(ContentResolver resolver ,String path) {
		// The path is passed as a selection argument rather than put into the where clause.
		String where = MediaStore.Images.Media.DATA + " = ?";
		resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[] { path });
	}

	private void clearEmptyData(ContentResolver resolver) {
		String where = MediaStore.Images.Media.DATA + " = " + "''";
		resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, null);
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Shares are saved under mSharePath; the fileSize argument is checked against free space
	 * before any work starts.
	 */
	public boolean startDLNAShareTo(String[] urls, String[] titles, String[] formats, long fileSize, int apptype) {
		return startDlnaDownload(urls, titles, formats, fileSize, apptype, ACTION_DLNA_SHARE_TO);
	}
	
	public boolean startDLNAShareTo(long[] dbIds, int mimeType, DBManager dbMgr) {
		return startDlnaDownload(dbIds, mimeType, dbMgr, ACTION_DLNA_SHARE_TO);
	}
	
	/**
	 * Uses the same share folder as share-to, since getDownloadPathByAction maps both actions to
	 * mSharePath.
	 */
	public boolean startDLNASetAs(String[] urls, String[] titles, String[] formats, long fileSize, int apptype) {
		return startDlnaDownload(urls, titles, formats, fileSize, apptype, ACTION_DLNA_SET_AS);
	}
	
	public boolean startDLNASaveFrom(String[] urls, String[] titles, String[] formats, long fileSize, int apptype) {
		boolean started = false;
		
		// Photos need the user's consent to PicStream before saving
		if (apptype == 2
		 && Sys.isSignedInAcerCloud(mActivity)
		 && !Sys.isPicStreamChecked(mActivity)) {
			PicStreamEnableListener enableListener= new PicStreamEnableListener(urls, titles, formats, fileSize);
			showPicStreamDialog(enableListener);
			started = true;
		} else {
			started = startDlnaDownload(urls, titles, formats, fileSize, apptype, ACTION_DLNA_SAVE_FROM);
		}
		
		return started;
	}
	
	public boolean startDLNASaveFrom(long[] dbIds, int apptype, DBManager dbMgr) {
		boolean started = false;
		
		// Same rule as the URL overload; the ids and DBManager are kept in the listener so the
		// query runs only after the user confirms.
		if (apptype == 2
		 && Sys.isSignedInAcerCloud(mActivity)
		 && !Sys.isPicStreamChecked(mActivity)) {
			PicStreamEnableListener enableListener = new PicStreamEnableListener(dbIds, dbMgr);
			showPicStreamDialog(enableListener);
			started = true;
		} else {
			started = startDlnaDownload(dbIds, apptype, dbMgr, ACTION_DLNA_SAVE_FROM);
		}
		
		return started;
	}
	
	private boolean showPicStreamDialog(PicStreamEnableListener enableListener) {
		boolean started = false;
		
		// The negative button gets no listener here, so cancelling only closes the dialog and the
		// save is dropped.
		QuestionDialog dialog = new QuestionDialog(mActivity);
		dialog.setDialogTitle(R.string.question_dialog_picstream_title);
		dialog.setDialogMessage(R.string.question_dialog_picstream_message);
		dialog.setDialogNegativeButtonText(R.string.select_cancel);
		dialog.setDialogPositiveButtonText(R.string.question_dialog_picstream_button_text);
		if (null != enableListener) {
			enableListener.setBelongDialog(dialog);
		}
		dialog.setPositiveButtonClickListener(enableListener);
		dialog.show();
		
		return started;
	}
	
	public boolean startCloudSetAs(String[] urls, String[] titles, boolean[] isPined, long fileSize, int apptype) {
		boolean started = false;
		// Unlike the share paths there is no pinned-item prompt; every item is handed to
		// startDownloadTask with its pin flags.
		if(isInitialOK && checkFreeSpace(fileSize)) {
			if(null != urls && null != titles) {
				started = startDownloadTask(urls, titles, isPined, apptype, ACTION_CLOUD_SET_AS);
			}
		}
		
		return started;
	}
	
	public boolean startCloudSend(final String[] urls, final String[] titles, final boolean[] isPinedList, long fileSize, final int apptype) {
		boolean started = false;
		
		if(isInitialOK && checkFreeSpace(fileSize)) {
			if(null != urls && null != titles) {
				boolean showDialog = false;
				// With a null pin list nothing starts and false is returned; with a non-empty list
				// true is returned, even when the user still has to confirm in the dialog.
				if(isPinedList != null) {
					for(final boolean isPin : isPinedList) {
						// One unpinned item is enough to ask first, because it must be fetched
						// over the network; for example {true, false} shows the dialog.
						if(!isPin) {
							showDialog = true;
							break;
						}
					}
					if(showDialog) {
						int itemSize = urls.length;
						final QuestionDialog dialog = new QuestionDialog(mActivity);
						dialog.setPositiveButtonClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								startDownloadTask(urls, titles, isPinedList, apptype, ACTION_CLOUD_SHARE_TO);
							}
						});
						dialog.setDialogTitle(android.R.string.dialog_alert_title);
						// The plural message is used when more than one URL is shared.
						if(itemSize>1)
							dialog.setDialogMessage(R.string.dialog_offline_shareto_message_multi);
						else
							dialog.setDialogMessage(R.string.dialog_offline_shareto_message);
						dialog.setDialogNegativeButtonText(R.string.select_cancel);
						dialog.setDialogPositiveButtonText(android.R.string.ok);
						dialog.show();
					} else {
						startDownloadTask(urls, titles, isPinedList, apptype, ACTION_CLOUD_SHARE_TO);
					}
					started = true;
				}
			}
		}
		return started;
	}
	
	/**
	 * Works like startCloudSend, but the caller picks the action, which decides the folder and the
	 * Handler message, and may attach its own cancel-button listener.
	 */
	public boolean startCloudAcerShare(final String[] urls, final String[] titles, final boolean[] isPinedList, long fileSize, final int apptype, final int action, View.OnClickListener cancelBtnClickListener) {
		boolean started = false;
		
		if(isInitialOK && checkFreeSpace(fileSize)) {
			if(null != urls && null != titles) {
				boolean showDialog = false;
				if(isPinedList != null) {
					for(final boolean isPin : isPinedList) {
						if(!isPin) {
							showDialog = true;
							break;
						}
					}
					if(showDialog) {
						int itemSize = urls.length;
						final QuestionDialog dialog = new QuestionDialog(mActivity);
						dialog.setPositiveButtonClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								startDownloadTask(urls, titles, isPinedList, apptype, action);
							}
						});
						if (null != cancelBtnClickListener) {
							dialog.setNegativeButtonClickListener(cancelBtnClickListener);
						}
						dialog.setDialogTitle(android.R.string.dialog_alert_title);
						if(itemSize>1)
							dialog.setDialogMessage(R.string.dialog_offline_shareto_message_multi);
						else
							dialog.setDialogMessage(R.string.dialog_offline_shareto_message);
						dialog.setDialogNegativeButtonText(R.string.select_cancel);
						dialog.setDialogPositiveButtonText(android.R.string.ok);
						dialog.show();
					} else {
						startDownloadTask(urls, titles, isPinedList, apptype, action);
					}
					started = true;
				}
			}
		}
		return started;
	}

	/**
	 * Wraps one item into one-element arrays so it goes through the same DLNA download path; the
	 * receiver later posts message 5001 with the path.
	 */
	public boolean startCloudPlayTo(String url, String title, String format, long fileSize, int apptype) {
		String[] urls, titles, formats;
		urls = new String[1];
		titles = new String[1];
		formats = new String[1];
		urls[0] = url;
		titles[0] = title;
		formats[0] = format;
		return startDlnaDownload(urls, titles, formats, fileSize, apptype, ACTION_CLOUD_PLAY_TO);
	}
	
	/**
	 * Builds the same destination path the prepare thread would use, with objectId as the title,
	 * and writes it to filepath[0] when the file exists. filepath must have at least one slot, and
	 * the folder is created as a side effect.
	 */
	public boolean isExistDownloadedFile(String url, String objectId, String format, int action, String[] filepath) {
		String fileName = null;
		String destPath = null;
		boolean ret = false;
		
		MimeTypeMap map = MimeTypeMap.getSingleton();
		fileName = generateDownloadFileName(objectId, getExtension(format, map));
		destPath = getDownloadPathByAction(action);
		ensurePathExist(destPath);
		destPath += getFileNameOnly(fileName);
		File file = new File(destPath);
		if(file.exists()) {
			filepath[0] = destPath;
			ret = true;
		}
		
		return ret;
	}
	
	private boolean startDlnaDownload(String[] urls, String[] titles, String[] formats, long fileSize, int apptype, int action) {
		boolean started = false;
		
		if(isInitialOK && checkFreeSpace(fileSize)) { //check free space
			
			// One name is built per title, joining the title with the extension from the format;
			// for example "song" with "audio/mpeg" gives "song.mp3".
			int len = (formats.length >= titles.length) ? formats.length : titles.length;
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String[] fileNames = new String[len];
			for(int index = 0; index < len; ++index) {
				fileNames[index] = generateDownloadFileName(titles[index], getExtension(formats[index], map));
			}
			started = startDownloadTask(urls, fileNames, apptype, action);
		}
		
		return started;
	}
	
	/**
	 * Resolves each database id to its media record, then sums their sizes for the free-space
	 * check. For example, two files of 10 and 20 bytes must fit in 30 bytes of free space.
	 */
	private boolean startDlnaDownload(long[] dbIds, int apptype, DBManager dbMgr, int action) {
		boolean started = false;
		
		if(null != dbIds && null != dbMgr) {
			if(isInitialOK) {
				// queryMedia returns null for any type other than 0, 1 or 2, and the method then
				// returns false below.
				DlnaMedia[] mediaList = queryMedia(dbIds, apptype, dbMgr);
				int len = dbIds.length;
				long size = 0;
				String[] fileNames = new String[len];
				String[] urls = new String[len];
				
				MimeTypeMap map = MimeTypeMap.getSingleton();
				if(null == mediaList) {
					return false;
				}
				for(int index = 0; index < len; ++index) {
					size += mediaList[index].getFileSize();
					urls[index] = mediaList[index].getUrl();
					fileNames[index] = generateDownloadFileName(mediaList[index].getTitle(), getExtension(mediaList[index].getFormat(), map));
				}
				// The space check comes after the loop because the total size is only known once
				// every record has been read.
				if(!checkFreeSpace(size)) { //check free space
					return false;
				}
				started = startDownloadTask(urls, fileNames, apptype, action);
			}
		}
		return started;
	}
	
	private boolean startDownloadTask(String[] urls, String[] titles, int apptype, int action) {
		return startDownloadTask(urls, titles, null, apptype, action);
	}
	
	private boolean startDownloadTask(String[] urls, String[] titles, boolean[] isPinedList, int apptype, int action) {
		boolean started = false;
		if(null != urls && isInitialOK && null != mDownloadManager && null != downloadIDList) {
			// counts is the larger of the two array lengths, and needDownloadCount subtracts
			// pinned items. For example, three items with pins {true, false, true} leave 1, so the
			// dialog is shown.
			int counts = (urls.length >= titles.length) ? urls.length : titles.length;
			int needDownloadCount = counts;
			
			// pinned items are already local and need no download
			if(null != isPinedList) {
				for(final boolean isPin : isPinedList) {
					if(isPin)
						needDownloadCount--;
				}
			}
			if(null != mDownloadingDialog && needDownloadCount > 0) {
				mDownloadingDialog.show();
			}
			
			// A fresh id per task lets the receiver ignore broadcasts from any earlier task.
			mTaskId = Sys.md5(String.valueOf(System.currentTimeMillis()));
			mCurAction = action;
			// The service is told the total and network item counts before any request is
			// enqueued.
			mDownloadManager.setParamToDownloadService(mTaskId, counts, needDownloadCount, apptype);
			// Only one prepare thread runs at a time; the old one is stopped, but ids it already
			// enqueued stay in the shared list.
			if(null != mDlThread && mDlThread.isAlive()) {
				mDlThread.interrupt();
			}
			mDlThread = new PrepareDLThread(counts, titles, urls, isPinedList, mTaskId, action, mDownloadManager, downloadIDList);
			mDlThread.start();
			
			started = true;
		} else {
			Log.e(TAG, "startDownloadTask() error, invalid input para");
		}
		
		return started;
	}
	
	/**
	 * Builds and enqueues one DownloadRequest per item off the UI thread, adding each returned id
	 * to the shared list so the cancel listener can cancel it.
	 */
	private class PrepareDLThread extends Thread {
		private int mCount;
		private String mDlTaskId;
		private int mAction;
		private String[] mTitles;
		private String[] mUrls;
		private boolean[] mIsPinList;
		private DownloadManager mDlMgr;
		/**
		 * Volatile so the flag set by interrupt() on the UI thread is seen at once by the loop and
		 * by the check under the lock.
		 */
		private volatile boolean mIsTerminated = false;
		private List<DownloadItem> mDlItemList;
		
		public PrepareDLThread(int count, String[] titles, String[] urls, 
							   boolean[] isPinList, String taskId, int action,
							   DownloadManager downloadManager, List<DownloadItem> dLItem) {
			mCount = count;
			mTitles = titles;
			mUrls = urls;
			mIsPinList = isPinList;
			mDlTaskId = taskId;
			mAction = action;
			mDlMgr = downloadManager;
			mDlItemList = dLItem;
		}
		
		/**
		 * Also sets the stop flag, because the loop checks that flag, not the thread's interrupted
		 * status.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			mIsTerminated = true;
		}
		
		@Override
		public void run() {
			super.run();
			
			for (int i=0; i<mCount && !mIsTerminated; i++) {
				// The folder is looked up and created for each item, and getFileNameOnly keeps
				// only the last path segment of the title, so a title cannot point outside that
				// folder.
				String destPath = getDownloadPathByAction(mAction);
				ensurePathExist(destPath);
				destPath += getFileNameOnly(mTitles[i]);
				long downloadID = 0;
	
				DownloadManager.DownloadRequest result = new DownloadManager.DownloadRequest();
				result.setDestinationPath(destPath);
				result.setDownloadUrl(mUrls[i]);
				result.setDownloadTaskID(mDlTaskId);
				result.setTaskAction(mAction);

				if(null != mIsPinList && mIsPinList[i]) {
					// Pinned items are marked as non-HTTP, so the manager does not fetch them from
					// the network.
					result.isHttpDownload = false;
				}
				synchronized(mDlItemList) {
					// Re-checked under the lock so that no request is enqueued after the cancel
					// listener has taken the lock and cancelled the ids.
					if(mIsTerminated) {
						break;
					}
					downloadID = mDlMgr.enqueue(result, mDlTaskId);
					// The item is built with state 2 and the title stored in its URL field; only
					// its id is read elsewhere.
					DownloadItem downItem = new DownloadItem(2, downloadID, mTitles[i]);
					mDlItemList.add(downItem);
				}
				Log.v(TAG, "download directory:" + destPath);
			}
		}
	}
	
	/**
	 * Keeps a title that already ends in the extension, ignoring case, so "song.MP3" with "mp3"
	 * stays as it is. Otherwise it appends the extension: "song" becomes "song.mp3", and "a."
	 * becomes "a..mp3" because a trailing dot does not count.
	 */
	private String generateDownloadFileName(String title, String format) {
		int lastPointPos = 0;
		
		if(null != title) {
			lastPointPos = title.lastIndexOf(".");
			if (lastPointPos > 0 && lastPointPos < (title.length() - 1) && title.substring(lastPointPos + 1).equalsIgnoreCase(format)) {
				return title;
			}
		}
		return title + "." + format;
	}
	
	/**
	 * Built on first use and shared by all instances; it maps audio MIME types that the platform
	 * table may not resolve.
	 */
	private static HashMap<String, String> sMimeTypeMap = null;
	private String getExtension(String mineType, MimeTypeMap map) {
		String extension = null;
		
		if(null != mineType) {
			if(sMimeTypeMap == null) {
				sMimeTypeMap = new HashMap<String, String>();
				sMimeTypeMap.put("audio/x-mpeg", "mp3");
				sMimeTypeMap.put("audio/mpeg", "mp3");
				sMimeTypeMap.put("audio/mp3", "mp3");
				sMimeTypeMap.put("audio/mp4", "mp4");
				sMimeTypeMap.put("audio/wav", "wav");
				sMimeTypeMap.put("audio/mp4a-latm", "mp4");
				sMimeTypeMap.put("audio/m4a", "m4a");
				sMimeTypeMap.put("audio/amr", "amr");		
			}
			
			// The lookup tries the local table first, then the platform MimeTypeMap, then the text
			// after the last slash. For example "audio/x-mpeg" gives "mp3", an unknown "foo/bar"
			// gives "bar", and "plain" gives "plain".
			extension = sMimeTypeMap.get(mineType);
			if(null == extension) {
				extension = map.getExtensionFromMimeType(mineType);
				if(null == extension) {
					int index = mineType.lastIndexOf('/');
					extension = mineType.substring((index < 0) ? 0 : (index + 1), mineType.length());
				}
			}
		}
	
		return extension;
	}
	
	private DlnaMedia[] queryMedia(long[] dbIds, int mimeType, DBManager dbMgr) {
		DlnaMedia[] mediaList = null;
		// Types 0, 1 and 2 select audio, video and images; any other value leaves the result null.
		switch(mimeType) {
		case 0:
			mediaList = dbMgr.getAudio(dbIds, 1);
			break;
		case 1:
			mediaList = dbMgr.getVideo(dbIds, 1);
			break;
		case 2:
			mediaList = dbMgr.getImages(dbIds, 1);
			break;
		}
		
		return mediaList;
	}
	
	private boolean checkFreeSpace(long downloadSize) {
		// The download size must be strictly smaller than the free space reported by Sys; a size
		// equal to it fails and shows a toast.
		boolean spaceAvailable = (downloadSize < Sys.getSDFreeSpace() ? true : false); 
		if (!spaceAvailable && null != mActivity) {
			Toast.makeText(mActivity, R.string.message_no_enough_space, Toast.LENGTH_SHORT).show();
		}
		
		return spaceAvailable;
	}
	
	private String getFileNameOnly(String name) {
		if(null == name) {
			return name;
		}
		// Keeps only the text after the last slash, and turns empty, "." or ".." into a plain
		// name. For example "a/" gives "_", "." gives "__" and "a/.." gives "___".
		String fileName = name.substring(name.lastIndexOf('/') + 1);
		if(fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
			fileName = fileName.replace('.', '_') + "_";
		}
		return fileName;
	}
	
	private String includeTrailingPathDelimitor(String path) {
		// For example "/cache" becomes "/cache/", while "/cache/" and null come back unchanged.
		return (null == path) ? null : (path.endsWith("/")) ? path : path.concat("/");
	}
	
	private void ensurePathExist(String path) {
		if(null != path) {
			File f = new File(path);
			// The result of mkdirs is not checked, so a folder that cannot be created only shows
			// up later, when the download fails.
			if(!f.exists())
				f.mkdirs();
		}
	}

	private String getDownloadPathByAction(int action) {
		// Any action not listed, including ACTION_CLOUD_SET_AS, falls back to the share folder.
		String path = mSharePath;

		switch(action) {
		case ACTION_DLNA_SHARE_TO:
		case ACTION_DLNA_SET_AS:
			path = mSharePath;
			break;
		case ACTION_DLNA_SAVE_FROM:
			path = mSavePath;
			break;
		case ACTION_CLOUD_SHARE_TO:
			path = mCloudSharePath;
			break;
		case ACTION_CLOUD_PLAY_TO:
			path = mCloudPlayTo;
			break;
		case ACTION_CLOUD_ACER_SHARE_TO:
		case ACTION_CLOUD_ACER_SHARE_ADD_TO_ALBUM:
			path = mCloudSharePath;
			break;
		}

		return path;
	}
	
	/**
	 * Holds one enqueued request; only mDownloadID is read, by the cancel listener and
	 * findItemByID.
	 */
	private class DownloadItem {
		private int mState;
		private long mDownloadID;
		private String mDownloadUrl;
		
		private DownloadItem(int state, long downloadID, String downloadUrl) {
			mState = state;
			mDownloadID = downloadID;
			mDownloadUrl = downloadUrl;
		}
	}
	
	/**
	 * Linear scan of the shared list without taking its lock; returns null when the list is null
	 * or empty, or when no item has that id.
	 */
	private DownloadItem findItemByID(long downloadID) {
		if(null != downloadIDList && downloadIDList.size() !=0) {
			for(DownloadItem curItem : downloadIDList) {
				if(curItem.mDownloadID == downloadID) {
					return curItem;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only dismisses the dialog; it cancels no downloads and sends nothing to the Handler, unlike
	 * the cancel button.
	 */
	public void closeDownloadingDialog() {
		if(null != mDownloadingDialog) {
			if(mDownloadingDialog.isShowing())
				mDownloadingDialog.dismiss();
		}
	}
}

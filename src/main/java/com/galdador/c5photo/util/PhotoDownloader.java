/*
 * Downloads a batch of photo items to local storage and records each local copy in the media
 * content provider. start() initialises the SDK through CcdiClient, then CheckPinnedPhotoTask
 * sorts the items on a worker thread into those that already have a usable local copy and those
 * still to fetch (mUnpinList), filling the totals of the shared DownloadStatus. From there
 * mHandler drives a one-at-a-time loop: startDownload picks the item at currentDownloadCount, a
 * source-specific method fetches it, and its completion posts a success or failure message back to
 * mHandler, which either moves on to the next item or ends the batch through finish(). The caller
 * hears about start, progress, finish and error only through messages on mCallerHandler. Static
 * helpers resolve the download root, and checkExternalStorageChanged moves an older cache layout
 * to the current location.
 */
package com.galdador.c5photo.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PhotoDownloader {
	private static final String TAG = PhotoDownloader.class.getSimpleName();
	/**
	 * Sub-folders below the download root, one per kind of pinned item; they are appended to
	 * mRootPath or to the result of getDownloadStorageLocation, so each ends with a slash.
	 */
	public static final String PCS_PIN_DIR = "pcs_temp/";
	public static final String SHAREBYME_PIN_DIR = "share/sbm/";
	public static final String SHAREWITHME_PIN_DIR = "share/swm/";
	private static final String CLOUD_PIN_DIR = "pin_temp/";
	public static final String EXTERNAL_SHARE_DIR = "external_share/";

	/**
	 * Codes sent to mCallerHandler: START and PROGRESS carry the shared DownloadStatus as obj,
	 * FINISH carries the download list, and ERROR carries nothing.
	 */
	public static final int MESSAGE_DOWNLOAD_START = 12345;
	public static final int MESSAGE_DOWNLOAD_PROGRESS = 12346;
	public static final int MESSAGE_DOWNLOAD_FINISH = 12347;
	public static final int MESSAGE_DOWNLOAD_ERROR = 12348;
	/**
	 * Codes posted only to the internal mHandler by worker threads and listeners, to step the
	 * download loop on the handler's thread.
	 */
	private static final int MESSAGE_DOWNLOAD_PHOTO_SUCCESSFUL = 9987;
	private static final int MESSAGE_DOWNLOAD_PHOTO_FAILED = 9986;
	private static final int MESSAGE_PIN_PHOTO_CHECKED = 9985;

	private PcsManager mPcsManager;
	private PhotoShareManager mPhotoShareManager;
	private final Context mContext;
	private final Handler mCallerHandler;
	private CcdiClient mCcdiClient;

	/**
	 * The caller's own list; items are changed in place (pined, status, localCopyPath), and the
	 * same list object goes back with MESSAGE_DOWNLOAD_FINISH.
	 */
	private ArrayList<AdapterPhotoItem> mDownloadList;
	/**
	 * Items still to fetch, built by CheckPinnedPhotoTask and read by index through
	 * DownloadStatus.currentDownloadCount; cancel() empties it, so the next startDownload call
	 * ends the batch.
	 */
	private ArrayList<AdapterPhotoItem> mUnpinList = new ArrayList<AdapterPhotoItem>();
	private DownloadStatus mDownloadStatus;
	private String mRootPath = null;
	/**
	 * Media table of the current cloud PC; every row update and query in this class goes through
	 * this URI.
	 */
	private Uri mDbUri = null;
	private long mCloudPCId = -1;
	/**
	 * Set by cancel() to suppress caller messages, and cleared again by finish() so the same
	 * object can run another batch.
	 */
	private boolean mIsCancel = false;

	/**
	 * mCloudPCId as 16 zero-padded lowercase hex digits, used to build content URLs; for example
	 * the fallback 999999 gives "00000000000f423f".
	 */
	private String mCloudPCIdHex;
	/**
	 * Only the metadata download thread is kept, so cancel() can close its HTTP client; PCS and
	 * share downloads are not tracked here.
	 */
	private DownloadFileTask mDownloadTask;

	//old location of thumbnail cache directory
	private static final String OLD_EXTERNAL_LOCATION_THUMBNAIL = "/AcerCloud/cache/users/%s/apps/%s/thumbCache/";

	/**
	 * Counters for one batch, created anew in start(). Totals are summed by CheckPinnedPhotoTask
	 * over the items that still need fetching, and the current values are advanced by the download
	 * paths from several threads. The instance itself is handed to the caller, so the receiver
	 * reads live values rather than a snapshot.
	 */
	public class DownloadStatus {
		public long totalDownloadSize;
		public long currentDownloadSize;
		public int totalDownloadCount;
		public int currentDownloadCount;
	}

	/**
	 * Must be called on a thread with a Looper, because the mHandler field is built here with the
	 * no-argument Handler constructor.
	 */
	public PhotoDownloader(Context context, Handler handler) {
		mContext = context;
		mCallerHandler = handler;
		mCcdiClient = new CcdiClient(context);
		mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mContext,
				"cloud_pc_device_id", -1L);
		// Without a stored cloud PC id the fixed id 999999 is used, so the table URI and content
		// URLs still get an id.
		if (mCloudPCId == -1) {
			Log.i(TAG, "sync all photo, no cloud PC");
			mCloudPCId = 999999L;
		}

		mCloudPCIdHex = String.format("%016x", mCloudPCId);
		mDbUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
		// Resolves mRootPath once; genLocalCopyPath and the download calls build every target path
		// from it.
		initPinRootPath();
	}

	/**
	 * A null or empty list ends at once through finish(true), which sends MESSAGE_DOWNLOAD_ERROR
	 * unless a cancel is pending.
	 */
	public void start(ArrayList<AdapterPhotoItem> downloadList) {
		if (downloadList == null || downloadList.size() == 0) {
			finish(true);
			return;
		}
		// Clearing empties the list object the previous caller passed in, since only its reference
		// was kept.
		if (mDownloadList != null && mDownloadList.size() > 0) {
			mDownloadList.clear();
		}
		mDownloadList = downloadList;
		mDownloadStatus = new DownloadStatus();
		try {
			// The batch goes on only from onResult: a result of 0 leads to CheckPinnedPhotoTask,
			// any other result ends the batch with an error.
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {

				@Override
				public void onResult(int result) {
					Log.i(TAG, "sdk init result: " + result);
					if (result == 0) {
						// A manager whose getter throws keeps its previous value (null on a first
						// run); downloadPcs and downloadShare then fail the item that needs it.
						try {
							mPcsManager = mCcdiClient.getPcsManager();
							mPhotoShareManager = mCcdiClient.getPhotoShareManager();
						} catch (AcerCloudIllegalStateException e) {
							e.printStackTrace();
							Log.e(TAG, "can not get pcs manager or photo share manager!");
						}
						new CheckPinnedPhotoTask().start();
					} else {
						finish(true);
					}
				}
			}, false);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only sets flags and closes the metadata client. For other sources the loop stops at the next
	 * step: the success message reaches startDownload, which finds mUnpinList empty and calls
	 * finish(false), and with mIsCancel set nothing is sent to the caller.
	 */
	public void cancel() {
		mIsCancel = true;
		if (mUnpinList != null && mUnpinList.size() > 0) {
			mUnpinList.clear();
		}
		if (mDownloadStatus != null) {
			// The caller sees this zero through the shared DownloadStatus it already holds.
			mDownloadStatus.totalDownloadSize = 0;
		}
		
		//stop the running download task, if any
		if (mDownloadTask != null && mDownloadTask.isAlive()) {
			mDownloadTask.cancelDownload();
		}
	}

	/**
	 * Every batch ends here: the outcome is reported unless cancelled, the SDK opened in start()
	 * is released, and mIsCancel is cleared so the next start() begins uncancelled.
	 */
	private void finish(boolean isError) {
		if (mCallerHandler != null) {
			if (!mIsCancel) {
				if (isError) {
					mCallerHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_ERROR);
				} else {
					mCallerHandler.sendMessage(mCallerHandler
							.obtainMessage(MESSAGE_DOWNLOAD_FINISH,
									mDownloadList));
				}
			}
		}
		if (mCcdiClient != null) {
			try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}
		}
		mIsCancel = false;
	}

	/**
	 * Returns whether the directory exists afterwards, so a directory that already existed also
	 * gives true.
	 */
	private static boolean mkdirs(String dir) {
		File file = new File(dir);
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		return file.exists();
	}
	
	/**
	 * @return the download storage path; when none is stored in the preferences,
	 * the external cache directory with a trailing path delimiter is used.
	 */
	public static String getDownloadStorageLocation(Context context) {
        // Order of lookup: the global preference, then the per-app PreferencesManager, then the
        // app's external cache directory.
        String result = "";

        // A value found only in PreferencesManager is copied into GlobalPreferencesManager, so
        // later calls read it from the global store.
        if (!GlobalPreferencesManager.hasKey(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH")) {
            if (PreferencesManager.hasKey(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH")) {
                Log.i(TAG, "PREFERENCE_DOWNLOAD_PATH does not exist in GlobalPreferencesManager, exists in PreferencesManager");
                result = PreferencesManager.getString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", "");
                GlobalPreferencesManager.putString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", result);
            } else {
                Log.i(TAG, "PREFERENCE_DOWNLOAD_PATH does not exist in GlobalPreferencesManager and PreferencesManager");
            }
        } else {
            result = GlobalPreferencesManager.getString(context, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", "");
        }

        // A missing key and a stored empty value both fall back to the cache directory.
        if (result.equals("")) {
            Log.w(TAG, "Download path can't be retrieved from preference, generate internal download path.");
            File externalCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable; the path is
            // then built as <storage>/Android/data/<package>/cache/.
            if(externalCacheDir==null){
            	//external cache dir does not exist, build the cache folder path manually
            	result = Sys.includeTrailingPathDelimitor(Environment.getExternalStorageDirectory().getAbsolutePath()).concat("Android/data/" + context.getPackageName() + "/cache/");
            	
            }else{
            	result = Sys.includeTrailingPathDelimitor(externalCacheDir.toString());
            }
        }
        
        // The mkdirs result is not checked; the path is returned whether or not the directory
        // could be made.
        mkdirs(result);
        Log.i(TAG, "getDownloadStorageLocation() result = " + result);
        return result;
	}

	/**
	 * Each entry is the root plus one pin sub-folder; none of them is created or checked here.
	 */
	public static ArrayList<String> getCachedFolders(Context context) {
		ArrayList<String> cacheFolder = new ArrayList<String>();
		String rootPath = getDownloadStorageLocation(context);
		
		cacheFolder.add(rootPath + CLOUD_PIN_DIR);
		cacheFolder.add(rootPath + PCS_PIN_DIR);
		cacheFolder.add(rootPath + SHAREBYME_PIN_DIR);
		cacheFolder.add(rootPath + SHAREWITHME_PIN_DIR);
        cacheFolder.add(rootPath + EXTERNAL_SHARE_DIR);
		return cacheFolder;
	}

	private class CheckPinnedPhotoTask extends Thread {

		public void run() {
			super.run();
			// Reset for this batch; totals go into the DownloadStatus that start() just created.
			mUnpinList.clear();
			boolean isPin = false;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (AdapterPhotoItem photo : mDownloadList) {
				isPin = false;
				// An item counts as pinned when its local copy file exists; for source 1 or 8 that
				// is enough, otherwise the length must equal photo.size, so 400 bytes of a
				// 1000-byte photo counts as not pinned.
				if (!TextUtils.isEmpty(photo.localCopyPath)) {
					File file = new File(photo.localCopyPath);
					if (file != null && file.exists()) {
						if (photo.source == 1
								|| photo.source == 8) {
							isPin = true;
						} else {
							if (file.length() == photo.size) {
								isPin = true;
							}
						}
					}
				}
				// Only items whose pinned flag changes are rewritten: losing the pin clears
				// localCopyPath and sets status 33, gaining it sets status 8. Provider rows are
				// queued only for sources 1, 6 and 2.
				if (photo.pined != isPin) {
					photo.pined = isPin;
					photo.localCopyPath = isPin ? photo.localCopyPath : "";
					photo.status = isPin ? 8
							: 33;
					if (photo.source == 1
							|| photo.source == 6
							|| photo.source == 2) {
						ops.add(ContentProviderOperation
								.newUpdate(mDbUri)
								.withSelection("_id = " + photo.id, null)
								.withValue("local_copy_path",
										photo.localCopyPath)
								.withValue("status",
										photo.status).build());
					}
				}
				// Totals cover only the items still to fetch, so progress is measured against the
				// unpinned part of the list.
				if (!isPin) {
					mUnpinList.add(photo);
					mDownloadStatus.totalDownloadCount++;
					mDownloadStatus.totalDownloadSize += photo.size;
				}
			}

			// All row changes go in one applyBatch; a failure is only logged and the download
			// still proceeds.
			if (ops.size() > 0) {
				try {
					mContext.getContentResolver().applyBatch(
							CloudMediaManager
									.getCloudMediaProviderAuthority(mContext),
							ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}

			// Hands control back to mHandler so the rest of the loop runs on the handler's thread,
			// not on this worker.
			mHandler.sendEmptyMessage(MESSAGE_PIN_PHOTO_CHECKED);
		}

	}

	/**
	 * Bound to the Looper of the thread that built this object; startDownload, the download
	 * starters and finish all run from here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_PIN_PHOTO_CHECKED:
				// A batch cancelled while its list was being checked downloads nothing.
				if (mIsCancel) {
					finish(false);
					break;
				}
				if (mCallerHandler != null && !mIsCancel) {
					mCallerHandler.sendMessage(mCallerHandler
							.obtainMessage(MESSAGE_DOWNLOAD_START,
									mDownloadStatus));
				}
				startDownload();
				break;
			// Every success message follows an increment of currentDownloadCount, so startDownload
			// takes the next item in mUnpinList.
			case MESSAGE_DOWNLOAD_PHOTO_SUCCESSFUL:
				sendPregress();
				startDownload();
				break;
			// One failed item ends the whole batch with an error; later items are not tried.
			case MESSAGE_DOWNLOAD_PHOTO_FAILED:
				finish(true);
				break;
			}
		};
	};

	/**
	 * A failed mkdirs is not reported; an IOException from creating the marker file is only
	 * logged.
	 */
	private void initPinRootPath() {
		mRootPath = getDownloadStorageLocation(mContext);
		
		try {
			File file = new File(mRootPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			// A .nomedia file tells Android's media scanner to skip this folder, so downloaded
			// copies stay out of the gallery index.
			String path = mRootPath + ".nomedia";
			File noMediaFile = new File(path);
			if (!noMediaFile.exists()) {
				noMediaFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also creates destDir under the root. The flag is set when the path does not start with the
	 * primary external storage directory, and only then is availability tested with Sys.mkdirs, so
	 * a path under that directory always reports true.
	 */
	private boolean checkDownloadStorageAvailable(String destDir) {
		boolean available = true;
		boolean downloadPathInExternal = false;
		String rootDownloadPath = getDownloadStorageLocation(mContext) + destDir;
		mkdirs(rootDownloadPath);
		
		// To check if downloadPath is in external storage.
		if (!rootDownloadPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			downloadPathInExternal = true;
		}

		Log.i(TAG, "rootDownloadPath: " + rootDownloadPath + ", downloadPathInExternal: " + downloadPathInExternal);

		// Download path is external, but external storage is corrupted/removed.
		if (downloadPathInExternal) {
			if(!Sys.mkdirs(rootDownloadPath)){
				available = false;
			}
		}

		if (!available) {
			Log.i(TAG, "downloadPath is invalid, will skip all download. downloadPath: " + rootDownloadPath);
		}

		return available;
	}


	/******************************************************
	 * Check whether an old external pin cache exists and copy its contents
	 * (pinned photos, thumbnails and thumbnail database) to the new location,
	 * updating the local paths in the database. Without an SD card the path
	 * is switched back to the internal cache directory.
	 * this may take some time, be careful when you call this function
	 */
	public void checkExternalStorageChanged() {
		// Does nothing unless Sys reports a signed-in account.
		if(!Sys.isSignedInAcerCloud(mContext)){
			L.i(TAG, "AcerCloud account doesn't exist, do not need to check.");
			return;
		}
		
		String pinPath = getDownloadStorageLocation(mContext);
		String externalMountPoint = Sys.getExternalStorageDirectory(mContext);
		// pinPathNew is the app cache folder under the mount point that Sys returns; with no mount
		// point it is null and hasSDCard stays false.
		String pinPathNew = externalMountPoint != null?Sys.includeTrailingPathDelimitor(externalMountPoint).concat("Android/data/" + mContext.getPackageName() + "/cache/"):null;
		boolean hasSDCard = false;
		boolean pinPathInExternal = false;
		if (pinPathNew != null) {
			hasSDCard = checkStorageAvailable(pinPathNew);
		}

		// Moving or reverting happens only when the current pin path lies outside the primary
		// external storage directory.
		if (!pinPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			pinPathInExternal = true;
		}

		if (pinPathInExternal) {
			if (hasSDCard) {
				String appIdentity = Sys.getAppShortName(mContext);
				// The user id goes into the old paths as 16 hex digits, e.g. 255 gives
				// "00000000000000ff"; the constant is the fallback when no id is stored.
				long userId = GlobalPreferencesManager.getLong(
						mContext,
						"cloud_user_id",
						-32238L);
				
				String deprecatedPinPath = Sys
						.includeTrailingPathDelimitor(externalMountPoint)
						.concat(String.format("AcerCloud/cache/users/%s/apps/%s/pin/",
								String.format("%016x", userId), appIdentity));
				
				String deprecatedThumbDBPath = Sys
						.includeTrailingPathDelimitor(externalMountPoint)
						.concat(String.format("AcerCloud/cache/users/%s/apps/%s/thumb/",
								String.format("%016x", userId), appIdentity));
				
				String deprecatedThumbPath = Sys
						.includeTrailingPathDelimitor(externalMountPoint)
						.concat(String.format(OLD_EXTERNAL_LOCATION_THUMBNAIL,
								String.format("%016x", userId), appIdentity));

				// Files are copied only when the old pin folder is non-empty and the table is
				// empty or still has rows pointing into it. The three copies are independent: an
				// IOException in one is logged and the next still runs, and the row paths are
				// rewritten afterwards either way.
				if (checkHasFilesToMove(deprecatedPinPath)) {
					// copy photo from old path to new path
					if (!checkFilePathExist(pinPathNew + CLOUD_PIN_DIR)) {
						mkdirs(pinPathNew + CLOUD_PIN_DIR);
					}
					try {
						copyDir(new File(deprecatedPinPath), new File(pinPathNew + CLOUD_PIN_DIR));
					} catch (IOException e) {
						e.printStackTrace();
					}

					// checkFilePathExist is true only for regular files, so for a directory mkdirs
					// always runs; it leaves an existing directory as it is.
					if (!checkFilePathExist(pinPathNew + "thumbCache/")) {
						mkdirs(pinPathNew + "thumbCache");
					}
					
					// copy thumbnail from old path to new path
					try {
						copyDir(new File(deprecatedThumbPath), new File(pinPathNew + "thumbCache/"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// copy thumbnail database from old path to new path
					try {
						// The old thumb folder's contents land directly in the root of pinPathNew,
						// not in a sub-folder.
						copyDir(new File(deprecatedThumbDBPath), new File(pinPathNew));
					} catch (IOException e) {
						e.printStackTrace();
					}

					// update photo database in the new local path
					updateItemPath(deprecatedPinPath, pinPathNew);
				}
			} else {
				// set path to internal cache directory
				File externalCacheDir = mContext.getExternalCacheDir();
				// Without a usable card, rows and the stored location are both pointed back at the
				// app cache directory; no files are copied in this branch.
				String dir;
				
				// external cache dir does not exist, build the cache folder path manually
				if(externalCacheDir==null){
					dir = Sys.includeTrailingPathDelimitor(Environment.getExternalStorageDirectory().getAbsolutePath()).concat("Android/data/" + mContext.getPackageName() + "/cache/");   
				}else {
					dir = Sys.includeTrailingPathDelimitor(externalCacheDir.toString());
				}
				
				updateItemPath(pinPath, dir);
				setDownloadStorageLocation(dir);
			}
		}
	}
	
	/**
	 * Rows whose local_copy_path starts with pinPath (LIKE pattern pinPath + "%") are rewritten,
	 * e.g. "/old/pin_temp/a.jpg" with "/old/" to "/new/" becomes "/new/pin_temp/a.jpg". Updates
	 * are keyed by object_id and applied in one batch; with no matching rows nothing is applied.
	 */
	private void updateItemPath(String pinPath, String pinPathNew) {
		Uri uri = mDbUri;
		ContentResolver cr = mContext.getContentResolver();
		String selection = "local_copy_path LIKE ?";
		String[] selectionArgs = { pinPath + "%" };
		String[] projection = {
				"object_id",
				"local_copy_path"
		};
		Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String object_id = null;
		String strPath = null;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				object_id = cursor.getString(cursor.getColumnIndex("object_id"));
				strPath = cursor.getString(cursor.getColumnIndex("local_copy_path"));
				// String.replace swaps every occurrence of pinPath in the value, not only the
				// leading one.
				strPath = strPath.replace(pinPath, pinPathNew);
				ops.add(ContentProviderOperation.newUpdate(uri)
								.withSelection("object_id = ?", new String[] { object_id })
								.withValue("local_copy_path", strPath)
								.build());
			} while (cursor.moveToNext());
			cursor.close();

			try {
				mContext.getContentResolver().applyBatch(
						"com.galdador.c5photo.provider.CloudMediaProvider", 
						ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * True when rootPath is a non-empty directory and either the media table has no rows at all or
	 * some row whose status is not 33 has a path under rootPath; a null, missing or empty folder
	 * gives false.
	 */
	private boolean checkHasFilesToMove(String rootPath) {
		boolean pathValid = (rootPath == null) ? false : true;
		boolean result = false;
		if (pathValid) {
			File dir = new File(rootPath);
			if (dir.isDirectory() && dir.listFiles().length > 0) {
				//exists local folder, do something
			} else {
				pathValid = false;
			}
		}
		if (pathValid) {
			Cursor cr = mContext.getContentResolver().query(mDbUri, null, null, null, null);
			// nothing in the database to check against, treat the files as movable
			if (cr != null && cr.getCount() == 0) {
				cr.close();
				return true;
			}
			if (cr != null) {
				cr.close();
			}

			String selection = "status <> 33 AND local_copy_path LIKE ?";
			String[] selectionArgs = { rootPath + "%" };
			Cursor cursor = mContext.getContentResolver().query(mDbUri, null, selection, selectionArgs, null);
			if (cursor == null) {
				result = false;
			} else {
				try {
					if (cursor.getCount() > 0) {
						result = true;
					} else {
						result = false;
					}
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Writes both the global preference read first by getDownloadStorageLocation and the copy kept
	 * by Sys.
	 */
	private void setDownloadStorageLocation(String dir) {
		GlobalPreferencesManager.putString(mContext, "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH", dir);
		Sys.setDownloadStorageLocation(mContext, dir);
	}

	/**
	 * StatFs throws IllegalArgumentException for a path it cannot stat, which counts as
	 * unavailable; otherwise the path is available only with at least one free block.
	 */
	private boolean checkStorageAvailable(String path) {
		boolean result = false;
		StatFs stat;
		
		if (path == null) {	
			L.w(TAG, "path is null");
		} else {
			try{
				stat = new StatFs(path);
				L.i(TAG, "stat = " + (stat != null ? stat : "null") + ", blockcount = " + ((stat != null) ? stat.getAvailableBlocks() : "unknown"));
				if (stat != null && stat.getAvailableBlocks() > 0) {
					result = true;
				}
			
			}catch(IllegalArgumentException ex){
				L.w(TAG, "Stat path occurs error, message: " + ex.getMessage());
			}
		}
		
		return result;
	}

	/**
	 * File name per source, e.g. source 2 with objectId "abc" and mimeType "jpg" gives "abc.jpg";
	 * sources not listed, including 1, give "".
	 */
	private String getItemName(AdapterPhotoItem item) {
		String name = "";
		if (item.source == 6) {
			name = item.ptitle;
		} else if (item.source == 2) {
			name = item.objectId + "." + item.mimeType;
		} else if (item.source == 10) {
			name = item.storedName;
		} else if (item.source == 9) {
			name = item.storedName;
		}
		return name;
	}

	/**
	 * e.g. a source 2 item becomes mRootPath + "pin_temp/abc.jpg"; an unlisted source gives
	 * mRootPath alone.
	 */
	private String genLocalCopyPath(AdapterPhotoItem item) {
		String destDir = "";
		if (item.source == 6) {
			destDir = PCS_PIN_DIR;
		} else if (item.source == 2) {
			destDir = CLOUD_PIN_DIR;
		} else if (item.source == 10) {
			destDir = SHAREBYME_PIN_DIR;
		} else if (item.source == 9) {
			destDir = SHAREWITHME_PIN_DIR;
		}

		return mRootPath + destDir + getItemName(item);
	}

	/**
	 * Sends the shared DownloadStatus itself; nothing is sent after cancel().
	 */
	private void sendPregress() {
		if (mCallerHandler != null && !mIsCancel) {
			mCallerHandler.sendMessage(mCallerHandler.obtainMessage(
					MESSAGE_DOWNLOAD_PROGRESS, mDownloadStatus));
		}
	}

	/**
	 * The count is both progress and cursor: with three items to fetch, counts 0, 1 and 2 select
	 * them in turn, and at 3 the batch finishes successfully.
	 */
	private void startDownload() {
		if (mDownloadStatus.currentDownloadCount < mDownloadStatus.totalDownloadCount
				&& mUnpinList.size() != 0) {
			AdapterPhotoItem photo = mUnpinList
					.get(mDownloadStatus.currentDownloadCount);
			if (photo.source == 1) {
				downloadLocal(photo);
			} else if (photo.source == 6) {
				downloadPcs(photo);
			} else if (photo.source == 2) {
				downloadMetadata(photo);
			} else if (photo.source == 10) {
				downloadShare(photo);
			} else if (photo.source == 9) {
				downloadShare(photo);
			} else {
				// An item of any other source is passed over by counting it and recursing, without
				// touching its size, row or flags.
				mDownloadStatus.currentDownloadCount++;
				startDownload();
			}
		} else {
			finish(false);
		}
	}

	/**
	 * True only for an existing regular file; a directory or an empty path gives false.
	 */
	private boolean checkFilePathExist(String path) {
		boolean result = false;

		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * The given file becomes the local copy with no copying; the count rises before UpdateDB
	 * starts, and UpdateDB's success message advances the loop.
	 */
	private void localPhotoExist(AdapterPhotoItem photo, String localCopyPath) {
		photo.localCopyPath = localCopyPath;
		photo.pined = true;
		photo.status = 8;
		mDownloadStatus.currentDownloadCount++;
		mDownloadStatus.currentDownloadSize += photo.size;
		new UpdateDB(photo.id, photo.localCopyPath).start();
	}

	/**
	 * A source 1 item is only recorded from its original file; if that file is gone, the whole
	 * batch fails.
	 */
	private void downloadLocal(AdapterPhotoItem photo) {
		if (!checkFilePathExist(photo.localOriginalPath)) {
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
		} else {
			localPhotoExist(photo, photo.localOriginalPath);
		}
	}

	/**
	 * Checks in order: an existing original file is used as is, then a missing manager or unusable
	 * storage fails the batch, and only then does a download start.
	 */
	private void downloadPcs(AdapterPhotoItem photo) {
		if (checkFilePathExist(photo.localOriginalPath)) {
			localPhotoExist(photo, photo.localOriginalPath);
		} else if (mPcsManager == null) {
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
		} else if (checkDownloadStorageAvailable(PCS_PIN_DIR) == false) {
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
		} else {
			try {
				photo.localCopyPath = genLocalCopyPath(photo);
				// localCopyPath is computed before the call and the manager gets only the folder;
				// on success the listener stores this computed path, not one reported by the
				// manager.
				mPcsManager.downloadAsync(photo.pcsFullResolutionUrl, mRootPath + PCS_PIN_DIR, new OnPcsDownloadListener(photo));
			} catch (AcerCloudException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
			}
		}
	}

	private void downloadMetadata(AdapterPhotoItem photo) {
		if (checkFilePathExist(photo.localOriginalPath)) {
			localPhotoExist(photo, photo.localOriginalPath);
		} else if (checkDownloadStorageAvailable(CLOUD_PIN_DIR) == false) {
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
		} else {
			int port;
			try {
				port = mCcdiClient.getProxyAgentPort();
			} catch (AcerCloudException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
				return;
			}

			// objectId bytes are Base64-encoded with NO_WRAP so the value has no line breaks;
			// getBytes uses the platform default charset.
			String encodedObjectId = Base64.encodeToString(photo.objectId
					.getBytes(), Base64.NO_WRAP);

			String downloadUrl = CloudMediaManager
					.getContentUrl(mCloudPCIdHex, port, encodedObjectId,
							photo.mimeType);

			photo.localCopyPath = genLocalCopyPath(photo);
			// Kept in mDownloadTask so cancel() can close its HTTP client.
			mDownloadTask = new DownloadFileTask(photo, downloadUrl);
			mDownloadTask.start();
		}
	}

	/**
	 * A source other than 10 or 9 leaves destDir null and fails the batch.
	 */
	private void downloadShare(AdapterPhotoItem photo) {
		if (mPhotoShareManager == null) {
			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
		} else {
			String destDir = null;
			if (photo.source == 10) {
				destDir = SHAREBYME_PIN_DIR;
			}else if (photo.source == 9) {
				destDir = SHAREWITHME_PIN_DIR;
			}
			
			if (destDir == null) {
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
			}else if(checkDownloadStorageAvailable(destDir) == false){
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
			}
			else {
				photo.localCopyPath = genLocalCopyPath(photo);
				File file = new File(photo.localCopyPath);
				// An existing file of exactly photo.size counts as done without a provider update;
				// a file of any other length is deleted and fetched again from the start.
				if (file != null && file.exists()) {
					if (file.length() == photo.size) {
						mDownloadStatus.currentDownloadSize += photo.size;
						mDownloadStatus.currentDownloadCount++;
						mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_SUCCESSFUL);
						return;
					} else {
						file.delete();
					}
				}
				
				try {
					mPhotoShareManager.downloadAsync(photo.url, mRootPath + destDir, photo.storedName, new OnSharePhotoDownloadListener(photo));
				} catch (AcerCloudException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
				}
			}
		}
	}

	/**
	 * One listener per PCS item; mDownloadSize is this item's bytes so far, used to feed only the
	 * growth into the batch total.
	 */
	class OnPcsDownloadListener implements PcsManager.OnTransferProgressListener {

		AdapterPhotoItem mPhoto;
		long mDownloadSize = 0;

		public OnPcsDownloadListener(AdapterPhotoItem photo) {
			mPhoto = photo;
		}

		@Override
		public void onStart(String requestId, long totalSize) {
		}

		@Override
		public void onProgress(String requestId, long transferredSize) {
			// Each report is added to mDownloadSize and capped at photo.size, and only the growth
			// reaches the batch total; e.g. size 1000 with reports 600 and 600 adds 600, then 400.
			long previousSize = mDownloadSize;
			mDownloadSize += transferredSize;
			if (mDownloadSize > mPhoto.size) {
				mDownloadSize = mPhoto.size;
			}
			mDownloadStatus.currentDownloadSize += mDownloadSize - previousSize;
			sendPregress();
		}

		@Override
		public void onFinish(String requestId, int result) {
			// Only result 4 counts as success; any other value clears the item's pin and path and
			// fails the batch.
			if (result == 4) {
				mPhoto.pined = true;
				mPhoto.status = 8;
				mDownloadStatus.currentDownloadCount++;
				new UpdateDB(mPhoto.id, mPhoto.localCopyPath).start();
			} else {
				mPhoto.pined = false;
				mPhoto.status = 33;
				mPhoto.localCopyPath = null;
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
			}
		}

	}

	/**
	 * One listener per shared item; mDownloadSize holds the batch total at construction as a
	 * baseline.
	 */
	class OnSharePhotoDownloadListener implements PhotoShareManager.OnTransferProgressListener {

		AdapterPhotoItem mPhoto;
		long mDownloadSize = 0;

		public OnSharePhotoDownloadListener(AdapterPhotoItem photo) {
			mPhoto = photo;
			mDownloadSize = mDownloadStatus.currentDownloadSize;
		}

		@Override
		public void onStart(String requestId, long totalSize) {
		}

		@Override
		public void onProgress(String requestId, long transferredSize) {
			// Each report is taken as the amount so far, capped at photo.size and added to the
			// baseline; e.g. baseline 5000, size 2000 and a report of 2500 sets the total to 7000.
			long copySize = transferredSize > mPhoto.size ? mPhoto.size
					: transferredSize;
			mDownloadStatus.currentDownloadSize = mDownloadSize + copySize;
			sendPregress();
		}

		@Override
		public void onFinish(String requestId, int result) {
			if (result == 4) {
				mPhoto.pined = true;
				mPhoto.status = 8;
				mDownloadStatus.currentDownloadCount++;
				// Unlike the PCS path, no provider row is written for a shared item; success goes
				// straight to the loop.
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_SUCCESSFUL);
			} else {
				mPhoto.pined = false;
				mPhoto.status = 33;
				mPhoto.localCopyPath = null;
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
			}
		}
	}

	/**
	 * Writes one row off the handler thread, then always posts success, even when zero rows
	 * matched; this message advances the loop after local, PCS and metadata items.
	 */
	private class UpdateDB extends Thread {

		private long mId;
		private String mLocalPath;

		public UpdateDB(long id, String path) {
			mId = id;
			mLocalPath = path;
		}

		public void run() {
			super.run();
			String selection = "_id=" + mId;
			ContentValues cv = new ContentValues();
			cv.put("local_copy_path", mLocalPath);
			cv.put("status", 8);
			int count = mContext.getContentResolver().update(mDbUri, cv,
					selection, null);
			Log.i(TAG, "update item " + mId + ", result: " + count);

			mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_SUCCESSFUL);
		}
	}

	/*
	 * copy a file, or a directory recursively.
	 */
	private void copyDir(File sourceLocation, File targetLocation) throws IOException {
		// Directories are walked recursively, mirroring names under targetLocation; a missing
		// source is not a directory, so FileInputStream throws FileNotFoundException, an
		// IOException that the callers log.
		if (sourceLocation.isDirectory()) {
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDir(new File(sourceLocation, children[i]), new File(	targetLocation, children[i]));
			}
		} else {
			File directory = targetLocation.getParentFile();
			String filePath = directory.getAbsolutePath();
			
			// checkFilePathExist is false for a directory, so mkdirs runs for every file copied.
			if (!checkFilePathExist(filePath)) {
				mkdirs(filePath);
			}

			InputStream in = new FileInputStream(sourceLocation);
			try {
				OutputStream out = new FileOutputStream(targetLocation);
				try {
					// Copy the bits from input stream to output stream
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Fetches one metadata item over HTTP into photo.localCopyPath, resuming a partial file, and
	 * reports back to mHandler.
	 */
	private class DownloadFileTask extends Thread {
		private String mDownloaUrl;
		private AdapterPhotoItem mPhoto;
		private AndroidHttpClient mClient;

		public DownloadFileTask(AdapterPhotoItem photo, String downloadUrl) {
			mPhoto = photo;
			mDownloaUrl = downloadUrl;
		}

		/**
		 * The thread's own ending then reaches finish(); with mIsCancel already set by cancel(),
		 * finish() sends no message and only releases the SDK.
		 */
		public void cancelDownload() {
			if (mClient != null) {
				mClient.close();
			}
		}

		public void run() {
			super.run();
			if (TextUtils.isEmpty(mDownloaUrl) || TextUtils.isEmpty(mDownloaUrl)) {
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
				return;
			}

			// Resume rule, e.g. size 1000: an existing 400-byte file gives startPos 400 and a
			// request for "bytes=400-"; exactly 1000 bytes counts as done at once; more than 1000
			// is deleted and downloaded from zero.
			long startPos = 0;
			File file = new File(mPhoto.localCopyPath);
			if (file.exists() && file.length() > 0) {
				startPos = file.length();
				if (startPos == mPhoto.size) {
					mDownloadStatus.currentDownloadCount++;
					new UpdateDB(mPhoto.id, mPhoto.localCopyPath).start();
					return;
				} else if (startPos > mPhoto.size) {
					file.delete();
					startPos = 0;
				}
			}

			// Bytes already on disk count toward batch progress before any network traffic.
			mDownloadStatus.currentDownloadSize += startPos;

			try {
				// Create client and set our specific user-agent string
				mClient = AndroidHttpClient.newInstance("Android");
				HttpGet getRequest = new HttpGet(mDownloaUrl);
				Log.i(TAG, "downloadFile : got the new instance of HttpGet, startPos = " + startPos + ", url = " + mDownloaUrl);

				if (startPos > 0) {
					getRequest.setHeader("Range", "bytes=" + startPos + "-");
					Log.i(TAG, "getRequest.getHeaders(Range) = " + getRequest.getHeaders("Range"));
				}

				// Add HttpParams set connection timeout and socket timeout
				HttpParams httpParameters = new BasicHttpParams();
				// 8 KB socket buffer, with 40-second connect and read timeouts.
				HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
				HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
				HttpConnectionParams.setSoTimeout(httpParameters, 40000);
				getRequest.setParams(httpParameters);
				HttpResponse response = mClient.execute(getRequest);

				final int statusCode = response.getStatusLine().getStatusCode();
				// Only 200 and 206 are accepted; any other status deletes the partial file, so the
				// next attempt starts from zero, e.g. after a 416 when the stored range no longer
				// fits.
				if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
					if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
						Log.w(TAG, "Error while retrieving file, will delete the existed file and try to download it again. statusCode = " + statusCode);
					} else {
						Log.w(TAG, "downloadFile() Error while retrieving file. statusCode = " + statusCode);
					}
					if (file.exists()) {
						file.delete();
					}
					mPhoto.pined = false;
					mPhoto.status = 33;
					mPhoto.localCopyPath = null;
					mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);

					return;
				} else {
					// write the response body to the file
					HttpEntity entity = response.getEntity();
					// Opens the body stream; the streams are closed in the finally block below,
					// whichever way the read loop ends.
					BufferedInputStream in = new BufferedInputStream(entity.getContent());
					// The pin folder (e.g. pin_temp/) is made on the first download into it.
					file.getParentFile().mkdirs();
					// Appends only when resuming; otherwise any old contents are truncated.
					OutputStream fileOutput = new FileOutputStream(file, startPos > 0);
					BufferedOutputStream bout = new BufferedOutputStream(fileOutput, 1024);
					byte data[] = new byte[1024];
					long writeSize = 0;
					int x = 0;
					// Starts from the share already on disk, e.g. 40 for 400 of 1000; a progress
					// message goes out when the whole percent computed from writeSize rises above
					// it.
					int percent = (int) (startPos * 100 / mPhoto.size);

					try {
						while ((x = in.read(data, 0, 1024)) >= 0) {
							bout.write(data, 0, x);
							// The bytes are always written, but a chunk counts toward writeSize
							// and the batch total only when its length plus startPos stays within
							// photo.size.
							if (x + startPos <= mPhoto.size) {
								writeSize += x;
								int tempPercent = (int) (writeSize * 100 / mPhoto.size);
								if (tempPercent > percent) {
									sendPregress();
									percent = tempPercent;
								}
								mDownloadStatus.currentDownloadSize += x;
							}
						}
					} catch (Exception e) {
						// Read errors, including those caused by cancelDownload closing the
						// client, end the loop without rethrowing; the length check below decides
						// the outcome.
						Log.e(TAG, "startToWriteDataFromHttpBuffer error: " + e.getMessage());
					}
					// cleanup
					finally {
						bout.flush();
						bout.close();
						fileOutput.close();
						in.close();
						entity.consumeContent();
					}

					// Completion is judged by file length alone. A length mismatch posts
					// MESSAGE_DOWNLOAD_PHOTO_FAILED to mHandler, so the batch ends with finish(true).
					if (file.length() == mPhoto.size) {
						mPhoto.pined = true;
						mPhoto.status = 8;
						mDownloadStatus.currentDownloadCount++;
						new UpdateDB(mPhoto.id, mPhoto.localCopyPath).start();
					} else {
						Log.e(TAG, "send error message");
						mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_PHOTO_FAILED);
			}finally{
				if (mClient != null) {
					if (mClient.getConnectionManager() != null) {
						mClient.getConnectionManager().closeIdleConnections(0, TimeUnit.SECONDS);
						mClient.close();
						mClient = null;
					}
				}
			}
		}
	}
}

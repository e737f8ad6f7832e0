/*
 * Utility helpers for a photo app: building cache and per-user folder paths on external storage,
 * marking storage with a token, reading and writing preferences, counting files, formatting dates,
 * removing the account and opening the welcome screen. Path helpers build on one another:
 * getExternalStorageDirectory picks a mount, getPhotoExternalCacheDirs adds the app cache folder,
 * and generatePinRootPath adds the user folder. updateTokenToTargetStorage first checks the target
 * with StatFs and writes the token file. It saves the same token to the global preferences only
 * after that write succeeds.
 */
package com.galdador.c5photo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.igware.Constants;
import com.galdador.c5photo.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

public class Utility {

	private static final String TAG = "Utility";

	/**
	 * An interruption ends the sleep early; it is only printed, not rethrown.
	 */
	public static void delayTime(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return null if no valid external mounts are found
	 */
	public static String getExternalStorageDirectory(Context context) {
		// A HashSet has no defined order, so with several mounts the one returned is whichever the
		// iterator yields first.
		HashSet<String> mounts = Sys.getExternalMounts(context);
		return (mounts == null || mounts.size() <= 0) ? null : mounts
				.iterator().next();
	}

	/**
	 * Returns the pin folder path of the current cloud user
	 * 
	 * @return null if it can't be generated
	 */
	public static String generatePinRootPath(Context context) {

		String path = getPhotoExternalCacheDirs(context);
		if (path != null) {
			// -32238L is the fallback passed to getLong; getting it back means no user id is
			// stored, and the method returns null.
			long cloudUserId = GlobalPreferencesManager.getLong(context,
					"cloud_user_id",
					-32238L);
			if (cloudUserId == -32238L) {
				L.w(TAG, "User id is invalid.");
				return null;
			}
			// The id becomes 16 zero-padded hex digits, e.g. 255 gives
			// ".../cache/users/00000000000000ff/apps/ph/pin/".
			path = path.concat(String.format("/users/%s/apps/ph/pin/", String
					.format("%016x", cloudUserId)));

			// The result of mkdirs is ignored, so the path is returned even if the folder could
			// not be created.
			File dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();
		}

		return path;
	}

	public static String getPhotoExternalCacheDirs(Context context) {
		String rootPath = getExternalStorageDirectory(context);
		if (rootPath == null)
			return null;
		// Adding the delimiter first keeps the join right for roots with or without a trailing
		// slash, e.g. "/storage/sdcard1" gives
		// "/storage/sdcard1/Android/data/com.galdador.c5photo/cache".
		rootPath = includeTrailingPathDelimitor(rootPath);
		String exCachePath = String.format("%sAndroid/data/%s/cache",
				rootPath, "com.galdador.c5photo");
		File dir = new File(exCachePath);
		if (!dir.exists()) {
			// Unlike the pin path, a failed mkdirs makes this method return null.
			if (!dir.mkdirs()) {
				exCachePath = null;
			}
		}

		return exCachePath;
	}

	/**
	 * Null passes through as null, and a path already ending in "/" is returned unchanged.
	 */
	public static String includeTrailingPathDelimitor(String path) {
		if (path == null)
			return null;

		if (!path.endsWith("/")) {
			path = path.concat("/");
		}

		return path;
	}

	/**
	 * Creates a .nomedia file in the CameraRoll folder so that the files
	 * stored there are hidden from the media scanner.
	 * @param isExternalRootExist
	 *            if true, nothing is done when the CameraRoll folder doesn't exist
	 * @throws IOException
	 */
	public static void createNomediaFileForCameraRoll(
			boolean isExternalRootExist) throws IOException {
		try {
			String camerarollPath = Constants.DEFAULT_FOLDER_PATH
					+ "CameraRoll/";
			File camerarollDir = new File(camerarollPath);

			// If isExternalRootExist is true and the folder is missing, the method returns without
			// creating anything. Otherwise it creates the folder first, so the .nomedia file has a
			// parent.
			if (!camerarollDir.exists()) {
				if (isExternalRootExist) {
					return;
				}
				camerarollDir.mkdirs();
			}

			String nomediaPath = camerarollPath + ".nomedia";
			File nomediaFile = new File(nomediaPath);

			if (!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}
		} catch (IOException e) {
			Log.e(TAG, "createNomediaFileForCameraRoll() IOException. e = "
					+ e);
		}
	}

	/**
	 * Returns the path to which the PicStream files are saved
	 * 
	 * @return null if no path has been saved
	 */
	public static String readPicStreamDownloadPath(Context globalContext) {
		return GlobalPreferencesManager.getString(
				globalContext,
				"com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH",
				null);
	}

	public static boolean checkStorageAvailable(String filePath) {
		if (filePath == null) {
			L.w(TAG, "path is null");
			return false;
		}

		// StatFs throws IllegalArgumentException for a path it cannot stat; that case ends up
		// returning false.
		try {
			StatFs stat = new StatFs(filePath);
			L.i(TAG,
					"stat = " + (stat != null ? stat : "null")
							+ ", blockcount = "
							+ (stat != null ? stat.getBlockCount() : "unknown"));
			// Only a filesystem that reports at least one block counts as available.
			return stat != null && stat.getBlockCount() > 0;
		} catch (IllegalArgumentException e) {
			L.w(TAG,
					"Stat path occurs error, message: " + e.getMessage());
		}

		return false;
	}

	public static String getExternalCacheDirs(Context context) {
		String cachePath = null;

		// On API 19 and later, getExternalCacheDirs lists the primary storage first. Only the
		// second entry is used, so with a single entry the result stays null.
		if (Build.VERSION.SDK_INT >= 19) {
			File[] cachePaths = context.getExternalCacheDirs();
			if (cachePaths != null && cachePaths.length > 1) {
				if (cachePaths[1] == null) {
					L.e(TAG,
							"external cache dir list is not empty, but cachePaths[1] is null.");
				} else {
					cachePath = cachePaths[1].getAbsolutePath();
				}
			}
		} else {

			// Below API 19 the path is built from the first external mount and the app's own
			// package name, and null is returned if the folder cannot be made.
			String rootPath = getExternalStorageDirectory(context);
			if (rootPath != null) {
				rootPath = includeTrailingPathDelimitor(rootPath);
				cachePath = String.format("%sAndroid/data/%s/cache",
						rootPath, context.getApplicationInfo().packageName);
				File dir = new File(cachePath);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						cachePath = null;
					}
				}
			}
		}

		return cachePath;
	}

	public static boolean writeTokenToExternalStorage(Context context,
			String externalStorageRootPath, String token) {

		// The token file goes into the cache folder from getExternalCacheDirs, not under
		// externalStorageRootPath.
		String cachePath = getExternalCacheDirs(context);
		if (cachePath == null) {
			L.w(TAG, "can't get external cache dir.");
			return false;
		}

		File acerCloudFile = new File(cachePath + "/.Acercloud_"
				+ context.getApplicationInfo().packageName);
		// An old file is deleted first so createNewFile can succeed and the file holds only the
		// new token.
		if (acerCloudFile.exists())
			acerCloudFile.delete();

		try {
			if (acerCloudFile.createNewFile()) {
				FileWriter writer = new FileWriter(acerCloudFile);
				BufferedWriter bw = new BufferedWriter(writer);

				try {
					bw.write(token);
					bw.flush();
				} finally {
					bw.close();
				}

				return true;
			} else {
				L.w(TAG, "Create \".acercloud file \" failed.");
			}
		} catch (IOException e) {
			L.i(TAG,
					"IOException, message: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Saves the token of the current external storage to the global
	 * preferences.
	 */
	public static void setCurrentExternalStorageToken(Context context,
			String token) {

		GlobalPreferencesManager
				.putString(
						context,
						"com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_TOKEN",
						token);
	}

	public static void updateTokenToTargetStorage(Context context,
			String targetPath) {
		if (checkStorageAvailable(targetPath)) {

			// The token is the current time in milliseconds as 16 hex digits, e.g. 1000 gives
			// "00000000000003e8".
			String currentExternalToken = String.format("%016x",
					System.currentTimeMillis());

			if (!writeTokenToExternalStorage(context, targetPath,
					currentExternalToken)) {
				L.w(TAG,
						"Save \".acercloud\" file failed.");
			} else {
				// The preference is written only after the file write succeeded, so the stored
				// token matches the file.
				setCurrentExternalStorageToken(context, currentExternalToken);
			}
		} else {
			L.w(TAG, "target path is not available. path: "
					+ targetPath);
		}
	}

	public static void writePicStreamDownloadPath(Context globalContext,
			String picStreamDownloadPath) {
		GlobalPreferencesManager
				.putString(
						globalContext,
						"com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH",
						picStreamDownloadPath);
	}

	/**
	 * @return true if the directory exists afterwards.
	 */
	public static boolean mkdirs(String path) {
		File directory = new File(path);
		// The return value of mkdirs is ignored; the exists() check afterwards decides the result,
		// so a folder that already existed also gives true.
		if (directory != null && !directory.exists()) {
			directory.mkdirs();
		}

		return directory.exists();
	}

	public static boolean isNeedStartAcerShareWizard(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The default is true, so this returns true until finishAcerShareWizard has stored false.
		return sharedPref
				.getBoolean(
						"com.galdador.c5photo.PREFERENCE_LAUNCH_ACER_SHARED_WIZARD",
						true);
	}

	public static void finishAcerShareWizard(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit() writes synchronously, so the flag is on disk when this method returns.
		sharedPref
				.edit()
				.putBoolean(
						"com.galdador.c5photo.PREFERENCE_LAUNCH_ACER_SHARED_WIZARD",
						false).commit();
	}

	public static String getPortalExtPicStreamPath(Context ctx, String rootPath) {
		String portalExtUserPath;
		String picStreamPath;

		// This CameraRoll path under the default folder is returned when ctx is null or no user id
		// is stored.
		portalExtUserPath = Constants.DEFAULT_FOLDER_PATH + "CameraRoll/";
		if (ctx != null) {
			long cloudUserId = GlobalPreferencesManager.getLong(ctx,
					"cloud_user_id",
					-32238L);

			if (cloudUserId == -32238L) {
				L.e(TAG, "User id is invalid, rootPath");
			} else {
				// With a valid user id, rootPath must not be null, since endsWith is called on it.
				// E.g. "/sd" and id 1 give
				// "/sd/Android/data/com.galdador.ccd/cache/users/0000000000000001/apps/ph/picstream/".
				picStreamPath = !rootPath.endsWith("/") ? rootPath.concat("/") : rootPath;
				picStreamPath = String.format("%sAndroid/data/%s/cache",
						picStreamPath,
						"com.galdador.ccd");
				picStreamPath = Utility
						.includeTrailingPathDelimitor(picStreamPath);
				portalExtUserPath = String.format(
						"%susers/%016x/apps/ph/picstream/", picStreamPath,
						cloudUserId);
				File dir = new File(portalExtUserPath);
				dir.mkdirs();
				L.i(TAG, "result:"
						+ portalExtUserPath);
			}
		}

		return portalExtUserPath;
	}

	public static int getVersionCode(Context c, String packageName) {
		// Stays 0 when the package is not installed.
		int versionCode = 0;
		try {
			versionCode = c.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			Log.i(TAG, "The current version code of "+packageName +" is " + versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "NameNotFoundException!!");
			e.printStackTrace();
		}
		return versionCode;
	}

	public static int getCloudState(Context context, CcdiClient ccdiClient) {
		int cloudDeviceState;

		NetworkUtility networkUtil = new NetworkUtility(context);
		boolean isNetworkConnected = networkUtil.isNetworkConnected();
		// check is no sync mode
		boolean isNoSyncMode;
		// A bound client is passed to Sys.isNoSyncMode; otherwise the overload with only the
		// context is used.
		if (ccdiClient.isBound()) {
			isNoSyncMode = Sys.isNoSyncMode(context, ccdiClient);
		} else {
			isNoSyncMode = Sys.isNoSyncMode(context);
		}
		// Reads the stored connection state only when online and not in no-sync mode. Otherwise
		// the result is 1, the same value used as the fallback for a missing preference.
		if (isNetworkConnected && !isNoSyncMode) {
			cloudDeviceState = Sys
					.getCloudPCInfoInGlobalSP(
							context,
							"cloud_pc_device_connection_state",
							1);
		} else {
			cloudDeviceState = 1;
		}
		return cloudDeviceState;
	}

	public static int getDCIMFilesCount() {
		int result = 0;
		// getExternalStoragePublicDirectory returns a File, so the null and empty checks guard
		// only the path string.
		String DCIMPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath();
		if (DCIMPath != null && !DCIMPath.isEmpty()) {
			result = getFileSize(DCIMPath);
		}
		return result;
	}

	/**
	 * Counts files, not bytes, recursively. Folders whose names start with "." are skipped, but
	 * hidden plain files are still counted. E.g. Camera/ with 3 files plus .thumbnails/ with 10
	 * gives 3.
	 */
	public static int getFileSize(String path) {
		int count = 0;
		File f = new File(path);
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					if(!file.getName().startsWith("."))
						count = count + getFileSize(file.getAbsolutePath());
				} else {
					count++;
				}
			}
		}
		return count;
	}
	
	public static String changeTimeStampToString(long time) {	  
		  // The argument is taken as seconds and multiplied by 1000 for milliseconds, e.g. 86400
		  // gives "01/02/1970" in a UTC time zone. The result follows the default time zone.
		  Timestamp ts = new Timestamp(time*1000);
		  SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		  return df.format(ts);
	}
	
	public static boolean getPreferenceShowPrimeDialog(Context context) {
		boolean showPrimeDialog;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		showPrimeDialog = pref
				.getBoolean(
						"PREFERENCE_PREMIUM_SHOW_DIALOG",
						false);
		return showPrimeDialog;
	}
		
	public static void removeCurrentAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(
				"com.galdador.accounts.ACERCLOUD");

		// Only the first account of this type is removed; any others are left.
		final Account account = ((accounts != null && accounts.length > 0) ? accounts[0]
				: null);

		if (account == null) {
			L.w(TAG, "account doesn't exist.");
		} else {
			// Removal is asynchronous, and with a null handler the callback runs on the main
			// thread. The method returns before the account is gone.
			AccountManager.get(context).removeAccount(account,
					new AccountManagerCallback<Boolean>() {
						@Override
						public void run(
								AccountManagerFuture<Boolean> future) {
							// hasErr starts true, so a cancelled, failed or authenticator-rejected
							// removal is logged as an error.
							boolean hasErr = true;
							try {
								hasErr = !future.getResult().booleanValue();
							} catch (OperationCanceledException | IOException
									| AuthenticatorException e) {
							}

							if (hasErr) {
								L.e(TAG,
										"removing account encounter some errors");
							} else {
								L.i(TAG, "account has been removed.");
							}
						}
					}, null);
		}
	}

	/**
	 * start welcome activity
	 */
	public static void startWelcomeActivity(Context context,
			boolean isShowMinIconForFbLogin, boolean isShowSignInPage) {

		/* add components to banner information */
		ArrayList<AccountApi.BannerItem> items = new ArrayList<>();

		// logo and introduce of the application
		AccountApi.BannerItem item = new AccountApi.BannerItem();
		// Banners are shown in list order: one logo item of type 0, then four title/description
		// items of type 1.
		item.itemType = 0;
		item.icon_id = R.drawable.ic_photo_logo;
		items.add(item);

		// current application and its description
		item = new AccountApi.BannerItem();
		item.itemType = 1;
		item.title_string_id = R.string.app_name;
		item.description_string_id = R.string.welcome_desc_signin;
		items.add(item);

		item = new AccountApi.BannerItem();
		item.itemType = 1;
		item.title_string_id = R.string.auto_archive_title;
		item.description_string_id = R.string.auto_archive_your_photos;
		items.add(item);

		item = new AccountApi.BannerItem();
		item.itemType = 1;
		item.title_string_id = R.string.acer_share_title;
		item.description_string_id = R.string.welcome_desc_share;
		items.add(item);

		item = new AccountApi.BannerItem();
		item.itemType = 1;
		item.title_string_id = R.string.welcome_title_find_memory;
		item.description_string_id = R.string.welcome_desc_experience;
		items.add(item);

		AccountApi accountApi = new AccountApi(context);

		int REQUEST_WELCOMEPAGE = 1;
		int REQUEST_SIGN_IN = 2;
		// In sign-in mode the request code is 2 and the minimized-icon flag is forced to false.
		// Otherwise it is 1 and the caller's flag is passed through.
		if (isShowSignInPage) {
			accountApi.showWelcome(REQUEST_SIGN_IN, false, items);
		} else {
			accountApi.showWelcome(REQUEST_WELCOMEPAGE, isShowMinIconForFbLogin, items);
		}
	}

}

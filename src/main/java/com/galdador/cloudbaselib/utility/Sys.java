package com.galdador.cloudbaselib.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.igware.Utils;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.AccountUtils;
import com.galdador.c5photo.util.PhotoDownloader;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.ui.QuestionDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens and services: sign-in state (the Android account of type
 * com.galdador.accounts.ACERCLOUD), app type, device form factor, storage paths and space, EXIF
 * orientation mappings, size strings, cloud PC info in the global preferences, no-sync (power
 * saving) mode and the standard dialogs.
 */
public final class Sys {

    private static final String TAG = "Sys";

    public static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

    /** Title id of the photo app in the cloud. */
    private static final String PHOTO_TITLE_ID = "0000000602000002";

    /** Package of the separate cloud portal app (used when the SDK runs there). */
    private static final String PORTAL_PACKAGE = "com.galdador.ccd";

    private static final String PREFERENCE_SIGN_IN_LATER = "com.galdador.cloudbaselib.PREFERENCE_SIGN_IN_LATER";
    private static final String PREFERENCE_START_WIZARD = "com.galdador.cloudbaselib.PREFERENCE_START_WIZARD";
    private static final String PREFERENCE_CURRENT_THUMB_DB_PATH = "com.galdador.cloudbaselib.PREFERENCE_CURRENT_THUMB_DB_PATH";
    private static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.cloudbaselib.PREFERENCE_MOBILE_NETWORK_SYNCING";
    /** The account whose cloud data is on the device. */
    private static final String PREFERENCE_CLOUD_DATA_OWNER = "com.galdador.cloudbaselib.PREFERENCE_CLOUD_DATA_OWNER";
    private static final String PREFERENCE_FIRST_APP_START_REPORTED = "com.galdador.cloudbaselib.PREFERENCE_FIRST_APP_START_REPORTED";
    private static final String PREFERENCE_NEED_UPDATE_VERSION_FROM_2_1_TO_2_2 = "com.galdador.cloudbaselib.PREFERENCE_NEED_UPDATE_VERSION_FROM_2_1_TO_2_2";
    /** Global preference: may the platform sync over the mobile network. */
    private static final String GLOBAL_PREFERENCE_SYNC_USE_MOBILE_NETWORK = "com.galdador.ccd.pref.PREFERENCE_SYNC_USE_MOBILE_NETWORK";
    private static final String PREFERENCE_DOWNLOAD_PATH = "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH";

    private static final String CAMERA_ROLL_AUTHORITY = "com.galdador.android.camerarollstream";

    private static final String[] PHOTO_EXTENSIONS = {
        "jpg", "jpeg", "jpe", "png", "gif", "bmp", "webp", "mpo", "heic", "heif", "wbmp", "dng"
    };

    private Sys() {
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in
    // ---------------------------------------------------------------------------------------

    public static Account[] getAcerCloudAccounts(Context context) {
        return AccountUtils.getAcerCloudAccounts(context);
    }

    /**
     * True when the cloud account exists on the device.
     */
    public static boolean isSignedInAcerCloud(Context context) {
        Account[] accounts = getAcerCloudAccounts(context);
        return accounts != null && accounts.length > 0;
    }

    /**
     * The signed-in account name (the user's e-mail); null when nobody is signed in.
     */
    public static String getAcerCloudId(Context context) {
        Account[] accounts = getAcerCloudAccounts(context);
        return (accounts != null && accounts.length > 0) ? accounts[0].name : null;
    }

    /**
     * Starts the sign-in: Android's add-account flow for the cloud account type, which the app's
     * account authenticator answers with its sign-in screen.
     */
    public static void signInAcerCloud(FragmentActivity activity) {
        if (activity == null || isSignedInAcerCloud(activity)) {
            return;
        }
        AccountManager.get(activity).addAccount(ACCOUNT_TYPE, null, null, null, activity, null, null);
    }

    public static boolean isSignInLater(FragmentActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_SIGN_IN_LATER, false);
    }

    public static void setSignInLater(Context context, boolean later) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_SIGN_IN_LATER, later).commit();
    }

    /**
     * True while the start wizard (user guide) has not been finished.
     */
    public static boolean isNeedStartWizard(FragmentActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_START_WIZARD, true);
    }

    public static void finishStartWizard(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_START_WIZARD, false).commit();
    }

    /**
     * The cloud service is installed: the SDK runs in this app, or the portal app that hosts it
     * is installed.
     */
    public static boolean isAcerCloudInstalled(FragmentActivity activity) {
        if (!Utils.isUsePortal(activity)) {
            return true;
        }
        return isPackageInstalled(activity, PORTAL_PACKAGE);
    }

    /**
     * The portal is usable: either not needed (the SDK runs in this app) or installed. When it is
     * needed and missing, the user is told.
     */
    public static boolean checkPortalAvailable(Activity activity) {
        if (!Utils.isUsePortal(activity) || isPackageInstalled(activity, PORTAL_PACKAGE)) {
            return true;
        }
        Log.w(TAG, "portal is needed but not installed");
        Toast.makeText(activity.getApplicationContext(), R.string.cloud_service_not_installed,
                Toast.LENGTH_LONG).show();
        return false;
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reports the first start of the app (once per install) to the cloud.
     */
    public static void reportFirstAppStart(Context context, CcdiClient ccdiClient) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (ccdiClient == null || sp.getBoolean(PREFERENCE_FIRST_APP_START_REPORTED, false)) {
            return;
        }
        DataAccessService service = ccdiClient.getDataAccessService();
        if (service == null) {
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("deviceBrand", android.os.Build.BRAND);
        map.put("package", context.getPackageName());
        service.reportEvent("appEventTracking", "first_app_start", map);
        sp.edit().putBoolean(PREFERENCE_FIRST_APP_START_REPORTED, true).commit();
    }

    // ---------------------------------------------------------------------------------------
    // App type
    // ---------------------------------------------------------------------------------------

    /**
     * 0 music, 1 video, 2 photo; -1 for any other package.
     */
    public static int getAppType(String packageName) {
        if (packageName == null) {
            return -1;
        }
        String name = packageName.toLowerCase(Locale.US);
        if (name.contains("photo")) {
            return 2;
        } else if (name.contains("video")) {
            return 1;
        } else if (name.contains("music")) {
            return 0;
        }
        return -1;
    }

    public static int getAcerCloudAppType(ApplicationInfo applicationInfo) {
        return applicationInfo == null ? -1 : getAppType(applicationInfo.packageName);
    }

    /**
     * The cloud title id of the app; null for a package that has none.
     */
    public static String getAppTitleId(String packageName) {
        return getAppType(packageName) == 2 ? PHOTO_TITLE_ID : null;
    }

    /**
     * The last part of the package name (e.g. "c5photo"), used in the app's folder names.
     */
    public static String getAppShortName(Context context) {
        String packageName = context.getPackageName();
        int pos = packageName.lastIndexOf('.');
        return pos >= 0 ? packageName.substring(pos + 1) : packageName;
    }

    // ---------------------------------------------------------------------------------------
    // Device
    // ---------------------------------------------------------------------------------------

    /**
     * A tablet has a smallest screen width of 600 dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isServiceRunning(Service service, String className) {
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Cloud PC and sync state
    // ---------------------------------------------------------------------------------------

    /**
     * A cloud PC value from the global preferences. Numbers are read whether they were stored as
     * int or long (the device id is a long, the connection state an int).
     */
    public static long getCloudPCInfoInGlobalSP(Context context, String key, long defValue) {
        try {
            return GlobalPreferencesManager.getLong(context, key, defValue);
        } catch (ClassCastException e) {
            return GlobalPreferencesManager.getInt(context, key, (int) defValue);
        }
    }

    public static int getCloudPCInfoInGlobalSP(Context context, String key, int defValue) {
        try {
            return GlobalPreferencesManager.getInt(context, key, defValue);
        } catch (ClassCastException e) {
            return (int) GlobalPreferencesManager.getLong(context, key, defValue);
        }
    }

    public static String getCloudPCInfoInGlobalSP(Context context, String key, String defValue) {
        return GlobalPreferencesManager.getString(context, key, defValue);
    }

    /**
     * No-sync mode: the device saves power (battery saver on), so nothing is synced.
     */
    public static boolean isNoSyncMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /**
     * As above; the power mode does not depend on the client.
     */
    public static boolean isNoSyncMode(Context context, CcdiClient ccdiClient) {
        return isNoSyncMode(context);
    }

    /**
     * True (and the user is told: a dialog, or a toast when showDialog is false) when the device
     * is in no-sync mode.
     */
    public static boolean checkNoSyncModeAndShowDialog(FragmentActivity activity, boolean showDialog) {
        if (!isNoSyncMode(activity)) {
            return false;
        }
        if (showDialog) {
            showPowerModeNoSyncDialog(activity);
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.powermode_nosync_message,
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * True (and the no-connection dialog is shown) when there is no network connection.
     */
    public static boolean checkNetWorkConnectionAndShowDialog(FragmentActivity activity) {
        if (new NetworkUtility(activity).isNetworkConnected()) {
            return false;
        }
        showNoConnectionDialog(activity);
        return true;
    }

    /**
     * Auto-archive (PicStream) is on: the cloud account syncs the camera roll and its switch is
     * stored and on.
     */
    public static boolean isPicStreamChecked(Context context) {
        Account[] accounts = getAcerCloudAccounts(context);
        if (accounts == null || accounts.length == 0) {
            return false;
        }
        boolean synced = ContentResolver.getSyncAutomatically(accounts[0], CAMERA_ROLL_AUTHORITY);
        return synced && SyncSettingsCache.hasCameraRollSwitchKey(context)
                && SyncSettingsCache.getCameraRollSwitch(context);
    }

    public static void setMobileNetworkSyncing(Activity activity, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(PREFERENCE_MOBILE_NETWORK_SYNCING, enable).commit();
    }

    /**
     * Hands the mobile-network sync choice to the cloud service, through the preferences it
     * shares with the app.
     */
    public static void doSetupMobileNetworkSyncValueViaService(Activity activity, boolean enable) {
        GlobalPreferencesManager.putBoolean(activity, GLOBAL_PREFERENCE_SYNC_USE_MOBILE_NETWORK, enable);
    }

    /**
     * Makes sure the tables of the current cloud PC exist in the cloud media database (the
     * provider creates them on the first lookup).
     */
    public static void checkCloudTableExists(Context context) {
        long cloudPCId = getCloudPCInfoInGlobalSP(context, "cloud_pc_device_id", 999999L);
        try {
            CloudMediaManager.getMediaTableUri(context, 0, cloudPCId, 2);
            CloudMediaManager.getMediaTableUri(context, 1, cloudPCId, 2);
            CloudMediaManager.getMediaTableUri(context, 2, cloudPCId, 2);
            CloudMediaManager.getPicStreamIndexUri(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "checkCloudTableExists failed: " + e.getMessage());
        }
    }

    /**
     * Starts a sync of the cloud media database (photos).
     */
    public static void startCloudMediaDbSync(FragmentActivity activity) {
        startPhotoSync(activity);
    }

    private static void startPhotoSync(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.galdador.c5photo.service.PhotoSyncService");
        intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", 1);
        intent.putExtra("com.galdador.c5photo.extra.EXTRA_SYNC_TYPE", 0);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "startPhotoSync failed: " + e.getMessage());
        }
    }

    /**
     * Starts the clean-up service. Action 2 (drop download records no longer needed) is always
     * asked for. Action 1 (remove the cloud data: share and media databases, cloud thumbnails,
     * pinned copies, premium flags) is asked for only when the cloud data on the device belongs
     * to a user who is no longer signed in: signed out, or another account signed in since.
     */
    public static void startCleanUpService(Context context, String action, String packageName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String dataOwner = sp.getString(PREFERENCE_CLOUD_DATA_OWNER, null);
        String account = getAcerCloudId(context);

        if (dataOwner != null && !dataOwner.equals(account)) {
            Log.i(TAG, "cloud data of a signed-out user found, clean it up");
            sendCleanUpAction(context, action, packageName, 1);
        }
        if (account == null) {
            sp.edit().remove(PREFERENCE_CLOUD_DATA_OWNER).commit();
        } else if (!account.equals(dataOwner)) {
            sp.edit().putString(PREFERENCE_CLOUD_DATA_OWNER, account).commit();
        }

        sendCleanUpAction(context, action, packageName, 2);
    }

    private static void sendCleanUpAction(Context context, String action, String packageName, int cleanUpAction) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.putExtra("com.galdador.cloudbaselib.extra.CLEANUP_ACTION", cleanUpAction);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "startCleanUpService failed: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Version update (2.1 to 2.2: the thumbnail database was rebuilt)
    // ---------------------------------------------------------------------------------------

    /**
     * Notes that the data must be updated after the version update, and tells the app.
     */
    public static void editUpdateVersionSharedPreferenceAndSendBroadcast(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCE_NEED_UPDATE_VERSION_FROM_2_1_TO_2_2, true).commit();

        String action;
        switch (getAppType(context.getPackageName())) {
            case 0:
                action = "com.galdador.c5music.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_MUSIC";
                break;
            case 1:
                action = "com.galdador.c5video.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_VIDEO";
                break;
            default:
                action = "com.galdador.c5photo.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_PHOTO";
                break;
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * True while an update after the version update is still to be done.
     */
    public static boolean checkNeedRegisterNewVersionReminderReceiver(FragmentActivity activity, SharedPreferences sp) {
        return sp != null && sp.getBoolean(PREFERENCE_NEED_UPDATE_VERSION_FROM_2_1_TO_2_2, false);
    }

    /**
     * Does the pending update: the cloud data is synced again (which refills the thumbnails).
     */
    public static void triggerDbUpdate(Context context, SharedPreferences sp) {
        if (sp == null || !sp.getBoolean(PREFERENCE_NEED_UPDATE_VERSION_FROM_2_1_TO_2_2, false)) {
            return;
        }
        if (isSignedInAcerCloud(context)) {
            startPhotoSync(context);
        }
        sp.edit().putBoolean(PREFERENCE_NEED_UPDATE_VERSION_FROM_2_1_TO_2_2, false).commit();
    }

    // ---------------------------------------------------------------------------------------
    // Storage
    // ---------------------------------------------------------------------------------------

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Mount points of the removable storages (SD cards) that are mounted now.
     */
    public static HashSet<String> getExternalMounts(Context context) {
        HashSet<String> mounts = new HashSet<String>();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return mounts;
        }
        // The first entry is the primary (built-in) storage.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int pos = path.indexOf("/Android/data/");
            if (pos > 0) {
                mounts.add(path.substring(0, pos));
            }
        }
        return mounts;
    }

    /**
     * Mount point of a removable storage; null when none is mounted.
     */
    public static String getExternalStorageDirectory(Context context) {
        return Utility.getExternalStorageDirectory(context);
    }

    /**
     * Folder of the thumbnail database on the given storage; null without a storage.
     */
    public static String getExternalThumbDBLocationPath(Context context, String mountPath) {
        if (mountPath == null) {
            return null;
        }
        return includeTrailingPathDelimitor(mountPath)
                .concat("Android/data/" + context.getPackageName() + "/cache/");
    }

    public static String getCurrentThumbDBPath(Context context, String defPath) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_CURRENT_THUMB_DB_PATH, defPath);
    }

    public static void setCurrentThumbDBPath(Context context, String path) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_CURRENT_THUMB_DB_PATH, path).commit();
    }

    /**
     * Folder of the downloaded (pinned) files: the stored one, else the app's external cache.
     */
    public static String getDownloadStorageLocation(FragmentActivity activity) {
        return includeTrailingPathDelimitor(PhotoDownloader.getDownloadStorageLocation(activity));
    }

    /**
     * Stores the download folder in the app's preferences and in those shared with the platform;
     * null removes it from both, so the default folder is used again.
     */
    public static void setDownloadStorageLocation(Context context, String path) {
        if (path == null) {
            PreferencesManager.remove(context, PREFERENCE_DOWNLOAD_PATH);
            GlobalPreferencesManager.remove(context, PREFERENCE_DOWNLOAD_PATH);
        } else {
            PreferencesManager.putString(context, PREFERENCE_DOWNLOAD_PATH, path);
            GlobalPreferencesManager.putString(context, PREFERENCE_DOWNLOAD_PATH, path);
        }
    }

    /**
     * True when the path's storage can be written to and has free space.
     */
    public static boolean checkStorageAvailable(String path) {
        if (path == null) {
            return false;
        }
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBlocksLong() > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static long getSDFreeSpace() {
        return getSDFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Free bytes on the storage of the path; 0 when it can't be read.
     */
    public static long getSDFreeSpace(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // StatFs needs an existing path; the nearest existing parent stands for a new folder.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(file.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static long getSDTotalSpace() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            return stat.getTotalBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static long getSDUsedSpace() {
        return Math.max(0, getSDTotalSpace() - getSDFreeSpace());
    }

    /**
     * Sizes as text, e.g. "1.3 MB".
     */
    public static String getSizeString(Context context, long size) {
        return Formatter.formatFileSize(context, Math.max(0, size));
    }

    public static String includeTrailingPathDelimitor(String path) {
        if (path == null) {
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    public static boolean mkdirs(String path) {
        return Utility.mkdirs(path);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteTree(String path) {
        if (path == null) {
            return;
        }
        deleteTree(new File(path));
    }

    private static void deleteTree(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "can't delete " + file);
        }
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies a file; false when it fails (a partial copy is removed).
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        File dst = new File(dstPath);
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            copy(new File(srcPath), dst);
            return true;
        } catch (FileNotFoundException e) {
            // A file could not be opened, so nothing was written to the destination.
            Log.e(TAG, "copyFile failed: " + e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e(TAG, "copyFile failed: " + e.getMessage());
            dst.delete();
            return false;
        }
    }

    /**
     * Adds the photo files under the folder (and its subfolders, except the one named skipDirName)
     * to the list.
     */
    public static void findPhotoFiles(File dir, ArrayList<String> list, String skipDirName) {
        if (dir == null || list == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (skipDirName == null || !skipDirName.equals(file.getName())) {
                    findPhotoFiles(file, list, skipDirName);
                }
            } else if (isPhoto(file.getName())) {
                list.add(file.getAbsolutePath());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Media
    // ---------------------------------------------------------------------------------------

    /**
     * True when the name's extension (the text after the last dot) is a photo extension or an
     * image mime type.
     */
    public static boolean isPhoto(String name) {
        if (name == null) {
            return false;
        }
        int pos = name.lastIndexOf('.');
        String ext = (pos >= 0 ? name.substring(pos + 1) : name).toLowerCase(Locale.US);
        if (ext.startsWith("image/")) {
            return true;
        }
        for (String photoExt : PHOTO_EXTENSIONS) {
            if (photoExt.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mime type from the URL's or path's extension; null when unknown.
     */
    public static String getMimeTypeFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext == null || ext.length() == 0) {
            int slash = url.lastIndexOf('/');
            int dot = url.lastIndexOf('.');
            if (dot > slash) {
                ext = url.substring(dot + 1);
            }
        }
        if (ext == null || ext.length() == 0) {
            return null;
        }
        ext = ext.toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null && ("jpg".equals(ext) || "jpeg".equals(ext) || "mpo".equals(ext))) {
            mimeType = "image/jpeg";
        }
        return mimeType;
    }

    /**
     * Intent that offers the image to the "set as" (wallpaper, contact photo) activities.
     */
    public static Intent createSetAsIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("mimeType", mimeType);
        return intent;
    }

    /**
     * EXIF orientation code to degrees (1 gives 0, 6 gives 90, 3 gives 180, 8 gives 270).
     */
    public static int getExifAngleMapping(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Degrees to the EXIF orientation code (the reverse of getExifAngleMapping).
     */
    public static int getExifOrientationMapping(int degrees) {
        int angle = ((degrees % 360) + 360) % 360;
        switch (angle) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * The EXIF orientation code of the file; ORIENTATION_NORMAL when it has none.
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return orientation == ExifInterface.ORIENTATION_UNDEFINED
                    ? ExifInterface.ORIENTATION_NORMAL : orientation;
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static void setExifInfo(String path, String tag, String value) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(tag, value);
            exif.saveAttributes();
        } catch (IOException e) {
            Log.e(TAG, "setExifInfo failed for " + path + ": " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Icons
    // ---------------------------------------------------------------------------------------

    /**
     * The cloud icon of an item: "download" while the cloud PC can be reached, "disconnected"
     * when it is offline (state 1). Grid and list rows use their own sizes.
     */
    public static int getCloudImgRes(boolean isGrid, boolean checkConnection, int ioacState) {
        boolean offline = checkConnection && ioacState == 1;
        if (isGrid) {
            return offline ? R.drawable.sel_btn_disconnect_thumb : R.drawable.sel_btn_download_thumb;
        }
        return offline ? R.drawable.sel_btn_disconnect_list : R.drawable.sel_btn_download_list;
    }

    private static final int[] PROGRESS_THUMB_RES = {
        R.drawable.progress_download_thumb_1_n, R.drawable.progress_download_thumb_2_n,
        R.drawable.progress_download_thumb_3_n, R.drawable.progress_download_thumb_4_n,
        R.drawable.progress_download_thumb_5_n, R.drawable.progress_download_thumb_6_n,
        R.drawable.progress_download_thumb_7_n, R.drawable.progress_download_thumb_8_n,
        R.drawable.progress_download_thumb_9_n, R.drawable.progress_download_thumb_10_n
    };

    /**
     * The download progress image. The items count progress in tenths (0 to 10, 10 when done):
     * one image per tenth, transparent at 0.
     */
    public static int getProgressResource(int percentage, boolean isGrid, int style) {
        if (percentage <= 0) {
            return android.R.color.transparent;
        }
        int step = Math.min(10, percentage);
        return PROGRESS_THUMB_RES[step - 1];
    }

    // ---------------------------------------------------------------------------------------
    // Transfers
    // ---------------------------------------------------------------------------------------

    /**
     * The broadcasts of the transfer queue: direction 1 downloads of the app type (0 music,
     * 1 video, 2 photo), direction 2 uploads.
     */
    public static IntentFilter getTransmissionIntentFilter(int direction, int appType) {
        IntentFilter filter = new IntentFilter();
        if (direction == 2) {
            filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_START");
            filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS");
            filter.addAction("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE");
        } else {
            String type;
            switch (appType) {
                case 0:
                    type = "MUSIC";
                    break;
                case 1:
                    type = "VIDEO";
                    break;
                default:
                    type = "PHOTO";
                    break;
            }
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + type + "_START");
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + type + "_PROGRESS");
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + type + "_COMPLETE");
            filter.addAction("com.galdador.mvp.action.DOWNLOAD_" + type + "_GET_PAUSED_BY_USER");
        }
        return filter;
    }

    /**
     * True when the user paused the downloads (kept by the pin queue in the app preferences).
     */
    public static boolean isDownloadPausedByUser(FragmentActivity activity) {
        return PreferencesManager.getBoolean(activity.getApplicationContext(),
                "com.galdador.acermvplib.PREFERENCE_DOWNLOAD_PAUSED_BY_USER", false);
    }

    // ---------------------------------------------------------------------------------------
    // Strings and SQL
    // ---------------------------------------------------------------------------------------

    /**
     * The string, or the fallback when it is null.
     */
    public static String preventNullString(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Escapes a keyword for a LIKE '...' ESCAPE '\' pattern: the escape character, the
     * wildcards and the quote.
     */
    public static String replaceSqlSpecialChar(String keyword) {
        if (keyword == null) {
            return null;
        }
        return keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
    }

    public static String md5(String text) {
        if (text == null) {
            text = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the transaction, tolerating a database that is already closed or has none open.
     */
    public static void dbEndTransactionWithProtection(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            if (db.isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "endTransaction failed: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------------

    public static Dialog showProgressDialog(Activity activity, int titleResId, int messageResId, boolean cancelable) {
        return showProgressDialog(activity, activity.getString(titleResId), activity.getString(messageResId), cancelable);
    }

    public static Dialog showProgressDialog(Activity activity, String title, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * A one-button dialog: title, message and a confirm button with its listener (may be null).
     */
    public static QuestionDialog showQuestionDialog(Activity activity, int titleResId, int messageResId,
            int buttonResId, View.OnClickListener listener) {
        QuestionDialog dialog = new QuestionDialog(activity, true);
        dialog.setDialogTitle(titleResId);
        dialog.setDialogMessage(messageResId);
        dialog.setDialogPositiveButtonText(buttonResId);
        dialog.setPositiveButtonClickListener(listener);
        dialog.show();
        return dialog;
    }

    public static QuestionDialog showNoConnectionDialog(FragmentActivity activity) {
        return showQuestionDialog(activity, android.R.string.dialog_alert_title,
                R.string.connection_error_message, android.R.string.ok, null);
    }

    public static QuestionDialog showPowerModeNoSyncDialog(FragmentActivity activity) {
        return showQuestionDialog(activity, android.R.string.dialog_alert_title,
                R.string.powermode_nosync_message, android.R.string.ok, null);
    }
}

/*
 * Turns a share intent for images into an upload request for cloud photos, after making sure the
 * user is signed in and picture streaming is on. onCreate saves the launching intent in the static
 * sIntent and starts the client SDK. onResume runs ensureCongfiguration and then
 * processUploadMediaFile, which turns each shared URI into a readable path or a content URI.
 * SaveIntentFileThread copies content URIs into local storage off the main thread and posts the
 * finished path list to mHandler. mHandler then starts UploadLocalPhotoService and reports a
 * tracking event through the DataAccessService that the SDK listener set up.
 */
package com.galdador.c5photo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.c5photo.R;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.c5photo.util.PhotoDownloader;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.component.ioac.IoacUtility;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportActivity extends Activity {
    private static final String TAG = "ExportActivity";
    private static final String MEDIA_TYPE_IMAGE = "image/";
    private static final String ACERCLOUD_INFRA_DOMAIN_NAME = "https://www.photo-cloud.example:443";
    private static final String ACERCLOUD_DOWNLOAD_URL_POSTFIX = "/ops/what";

    private static final int REQUEST_SIGN_IN = 2;
    private static final String INTENT_FILE_URI = "intent_file_uri";
    private static final String INTENT_FILE_NAME = "intent_file_name";
    private static final String INTENT_MIME_TYPE = "intent_mime_type";
    private static final String INTNET_IS_NONFILE = "intent_is_non_file";
    /**
     * Copy buffer for SaveIntentFileThread: 16 * 1024 = 16384 bytes read from the source stream
     * per loop pass.
     */
    private static final int IO_BUFFER_SIZE = 16 * 1024;

    /**
     * The three outcomes returned by ensureCongfiguration and processUploadMediaFile; callers
     * finish the activity on anything but RTN_PENDING.
     */
    private static int RTN_FAILED = 0;
    private static int RTN_SUCCEED = 1;
    private static int RTN_PENDING = 2;

    /**
     * Created in onCreate and released in onDestroy; the SDK listener and addAccount read user,
     * device and service data from it.
     */
    private CcdiClient mCcdiClient = null;
    /**
     * Stays null until the SDK init callback reports result 0; the upload branch of mHandler skips
     * event reporting while it is null.
     */
    private DataAccessService mDataAccessService = null;

    /**
     * Static, so one saved share intent is seen by every instance of this activity; it is set in
     * onCreate and read by onResume, enablePicStream and ActionItem.
     */
    private static Intent sIntent = null;
    private static final int MESSAGE_PROCESS_INTENT_RESULT = 9999;
    /**
     * Given mHandler so it can post to it; the CloudPC receiver asks it whether its timer runs and
     * cancels that timer.
     */
    private IoacUtility mIoacUtility = null;

    /**
     * Runs on the thread that created the activity, so the path list from the background copy
     * thread is handled here and not on the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 6001 carries an ActionItem in obj and reprocesses it;
                // processUploadMediaFile never returns RTN_PENDING, so the activity finishes
                // afterwards.
                case 6001: {
                    ActionItem item = (ActionItem) msg.obj;
                    int rtn = processUploadMediaFile(item);
                    if (rtn != RTN_PENDING) {
                        finish();
                    }
                    break;
                }

                case 6002: {
                    finish();
                    break;
                }

                // Sent by SaveIntentFileThread with its ArrayList of local paths, which holds only
                // entries whose copy or lookup gave a path.
                case MESSAGE_PROCESS_INTENT_RESULT: {
                    ArrayList<String> pathList = (ArrayList<String>) msg.obj;

                    if (pathList != null && pathList.size() > 0) {

                        Intent uploadIntent = new Intent(ExportActivity.this,
                                UploadLocalPhotoService.class);
                        uploadIntent.putExtra("action", 1);

                        // The extra needs a String array, so the list is copied element by
                        // element; three paths give a three-element array and a toast with the
                        // count 3.
                        int size = pathList.size();
                        String[] uploadPathArray = new String[size];
                        for (int i = 0; i < uploadPathArray.length; i++) {
                            uploadPathArray[i] = pathList.get(i);
                        }
                        uploadIntent.putExtra("local_photo_paths", uploadPathArray);
                        startService(uploadIntent);
                        if (uploadPathArray.length > 0) {
                            Toast.makeText(
                                    ExportActivity.this,
                                    getString(R.string.photos_uploading,
                                            uploadPathArray.length), Toast.LENGTH_SHORT).show();
                        }

                        // Event reporting is optional and depends on the SDK having finished init;
                        // with three paths the map gets photoUploadVolume = "3" next to the device
                        // brand.
                        if (mDataAccessService != null) {
                            HashMap<String, String> infoMap = new HashMap<String, String>();
                            infoMap.put("deviceBrand", Build.BRAND);
                            infoMap.put("photoUploadVolume",
                                    Integer.toString(pathList.size()));

                            mDataAccessService.reportEvent("appEventTracking",
                                    "share_in", infoMap);

                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Positive button of the portal dialog: sends the user to the app store page when a store is
     * installed, otherwise to the web download page, and closes the activity either way.
     */
    private View.OnClickListener mPortalOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Sys.isPlayStoreInstalled(getApplicationContext())) {
                try {
                    Uri uri = Uri.parse("market://details?id=com.galdador.ccd");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } catch (Exception e) {
                    Log.w(TAG, "Install from google play fail");
                }
            } else {
                // Without a store app the download page is opened in a browser, built from the
                // domain constant and the path suffix.
                Uri uri = Uri.parse(ACERCLOUD_INFRA_DOMAIN_NAME + ACERCLOUD_DOWNLOAD_URL_POSTFIX);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(it);
            }
            finish();
        }
    };

    /**
     * Positive button of the picture stream dialog; enablePicStream starts the stream service and
     * then handles the pending share.
     */
    private View.OnClickListener mPicSreamOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enablePicStream();
        }
    };

    private View.OnClickListener mPortalCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mPicSreamCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mNoPsnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Created in registerCloudPCStateReceiver and cleared back to null on unregister, so onStop
     * does nothing when no receiver is held.
     */
    private CloudPCStateReceiver mCloudPCStateReceiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved before anything else; onResume reads this static copy, not getIntent(), each time
        // the activity comes back.
        sIntent = getIntent();
        if (sIntent == null) {
            Log.e(TAG, "onCreate() intent is null, ignore the request");
            finish();
        }

        // Both objects are built before initSDK so that mSDKIniListener and mIoacUtility find a
        // client to use.
        mCcdiClient = new CcdiClient(this);
        mIoacUtility = new IoacUtility(this, mCcdiClient, mHandler);
        try {
            // Init is asynchronous as far as this class is concerned: the result reaches
            // mSDKIniListener.onResult, and exceptions here are only printed.
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "On start()");
        // Paired with the unregister in onStop, so the receiver lives only while the activity is
        // visible.
        registerCloudPCStateReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "On resume()");

        // onResume runs again after the welcome screen or a dialog returns, so the checks and the
        // upload are retried on each resume.
        if (sIntent == null) {
            Log.e(TAG, "onResume() intent is null, ignore the request");
            finish();
        } else {
            // Snapshot of action, MIME type and extras from the saved intent; both are needed
            // before processing can go on.
            ActionItem item = new ActionItem(sIntent);
            Log.d(TAG, "intent.getAction() = " + item.action
                    + " , intent.getExtras() = " + item.bundle
                    + " , intent.getType() = " + item.type);

            // A share without extras or a MIME type has no stream to read, so the activity closes.
            if (item.bundle != null && item.type != null) {
                int rtn = ensureCongfiguration(item.type, getApplicationContext());
                // RTN_PENDING means a welcome screen, a dialog or the stream service has taken
                // over, so the activity stays open and waits for the next resume or click.
                if (rtn == RTN_PENDING) {
                    Log.e(TAG, "onResume() invalid AcerCloud status, ignore!");

                } else if (rtn == RTN_FAILED) {
                    finish();

                } else {
                    // Only reached when setup is complete; this is the normal path for a share
                    // from a signed-in user with streaming on.
                    rtn = processUploadMediaFile(item);
                    if (rtn != RTN_PENDING) {
                        finish();
                    }
                }
            } else {
                Log.e(TAG, "onResume() invalid intent content, ignore the request");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases the SDK started in onCreate; a state exception is only printed, so
            // destruction always goes on.
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropped after super.onStop() so no broadcast reaches the activity while it is stopped.
        unregisterCloudPCStateReceiver();
    }

    /**
     * Collects the shared URIs, resolves each to a path or a content URI and hands the result to a
     * background copy thread. It returns only RTN_SUCCEED or RTN_FAILED; the upload itself starts
     * later, when the thread posts to mHandler. Non-image types and missing action, type or extras
     * give RTN_FAILED.
     */
    private int processUploadMediaFile(ActionItem item) {
        ArrayList<Uri> arrayList = new ArrayList<Uri>();
        ArrayList<Intent> arrayListFileUri = new ArrayList<Intent>();
        int rtn = RTN_SUCCEED;

        // All four fields are read below, so a missing one fails at once instead of throwing
        // later.
        if (item == null || item.action == null || item.type == null || item.bundle == null) {
            Log.e(TAG, "processUploadMediaFile() error, invalid input para");
            rtn = RTN_FAILED;

        } else if (item.type.startsWith(MEDIA_TYPE_IMAGE)) {
            if (Intent.ACTION_SEND.equals(item.action)) {
                // ACTION_SEND holds a single URI under EXTRA_STREAM; a missing one leaves the list
                // empty and the method still returns RTN_SUCCEED.
                Uri imageUri = (Uri) item.bundle.getParcelable(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    arrayList.add(imageUri);
                }

            } else if (Intent.ACTION_SEND_MULTIPLE.equals(item.action)) {
                // ACTION_SEND_MULTIPLE holds a list; null is swapped for an empty list so the loop
                // and size log below work. Other actions also leave the list empty.
                arrayList = item.bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                if (arrayList == null) {
                    arrayList = new ArrayList<Uri>();
                }
            }
            Log.i(TAG, "processUploadMediaFile() Get uriList.size = " + arrayList.size());
            boolean update[] = new boolean[arrayList.size()];

            for (Uri uri : arrayList) {
                String filename = null;
                String mimeType = null;

                String path = null;
                // Holds the per-file data (path or URI, name, MIME type, file flag) that
                // SaveIntentFileThread reads back by the INTENT_* keys.
                Intent intentPathInfo = new Intent();
                Log.i(TAG, "processUploadMediaFile() Convert - uri = " + uri);
                // Only content URIs are queried; file URIs and scheme-less URIs go straight to
                // uri.getPath() below.
                if (uri.getScheme() != null && uri.getScheme().startsWith("content")) {
                    // handle file picked from gallery3d.
                    if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                        uri = Uri.parse(uri.toString().replace("com.android.gallery3d",
                                "com.google.android.gallery3d"));
                    }

                    // Queries the first row of the provider with all columns; a null cursor or
                    // empty result leaves path null and falls back to getPath().
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // e.g. /storage/emulated/0/DCIM/Camera/IMG_20141215_160832.jpg
                        int captionIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (captionIndex != -1) {
                            filename = cursor.getString(captionIndex);
                            path = filename;
                        }

                        // belongs to intent's part
                        int fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // The display name gets the current time in milliseconds as prefix to keep
                        // copies apart, e.g. 1000 and "a.jpg" give "1000a.jpg"; only the intent
                        // extra is used later, not the local variable.
                        if (fileNameIndex != -1) {
                            long systemTime = System.currentTimeMillis();
                            filename = systemTime + cursor.getString(fileNameIndex);
                            intentPathInfo.putExtra(INTENT_FILE_NAME, filename);
                        }

                        // belongs to intent's part
                        int mimeTypeIndex = cursor
                                .getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                        // The MIME type is stored in the extra, though SaveIntentFileThread reads
                        // it and does not use it further.
                        if (mimeTypeIndex != -1) {
                            mimeType = cursor.getString(mimeTypeIndex);
                            intentPathInfo.putExtra(INTENT_MIME_TYPE, mimeType);
                        }
                    }
                    // Closed whether or not moveToFirst succeeded, so the cursor does not leak on
                    // an empty result.
                    if (cursor != null) {
                        cursor.close();
                    }

                }
                if (path == null) {
                    path = uri.getPath();
                }

                // Paths inside this app's own data directory are skipped and never added to the
                // upload list.
                if (path != null && !isInPrivateStorage(path)) {
                    Log.i(TAG, "send intent file path = " + path);
                    File file = new File(path);

                    // A readable real file is uploaded from its path as is; anything else keeps
                    // the URI string so the worker thread can copy it through the content
                    // resolver.
                    if (file != null && file.isFile() && file.canRead()) {
                        intentPathInfo.putExtra(INTNET_IS_NONFILE, false);
                        intentPathInfo.putExtra(INTENT_FILE_URI, path);
                    } else {
                        // only use uri.toString() in non-file case!!
                        intentPathInfo.putExtra(INTNET_IS_NONFILE, true);
                        intentPathInfo.putExtra(INTENT_FILE_URI, uri.toString());

                    }
                    arrayListFileUri.add(intentPathInfo);
                }

            }
            // The thread is started only when at least one entry is left after the private-storage
            // filter; with none, nothing is uploaded and no message is posted.
            if (arrayListFileUri.size() > 0) {
                SaveIntentFileThread saveIntentFileThread = new SaveIntentFileThread(
                        arrayListFileUri);
                saveIntentFileThread.start();
            }
        } else {
            Log.e(TAG, "processUploadMediaFile() unrecongnized type, ingore!");
            rtn = RTN_FAILED;
        }

        return rtn;
    }

    /**
     * Resolves both paths to canonical form so ".." parts and symbolic links cannot hide a path
     * that lies under the app's data directory.
     */
    private boolean isInPrivateStorage(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator suffix stops prefix matches on sibling folders: with dataDir
            // "/data/data/app", "/data/data/app/files/x.jpg" returns true, while
            // "/data/data/app2/x.jpg" returns false.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as private, so it is dropped from the upload
            // list.
            return true;
        }
    }

    /**
     * Description: use this api to check or guide necessary setup.
     */
    private int ensureCongfiguration(final String intentType, Context context) {
        // Checks run in order and the first one that fails decides: sign-in first, then picture
        // streaming for images, then a cloud PC id for any other type.
        int rtn = RTN_SUCCEED;

        // Not signed in: the welcome screen is opened and RTN_PENDING keeps this activity alive
        // until it resumes.
        if (!Sys.isSignedInAcerCloud(context)) {
            Utility.startWelcomeActivity(this, false, true);
            rtn = RTN_PENDING;
        } else if (intentType.startsWith(MEDIA_TYPE_IMAGE)) {
            // For image types, enablePicStream starts the service and reprocesses the share on its
            // own, so onResume must not upload a second time.
            if (!Sys.isPicStreamChecked(context)) {
                enablePicStream();
                rtn = RTN_PENDING;
            }
        } else if (Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L) == -1L) {
            // Non-image types need a cloud PC id; the default -1 means none is stored, and the
            // dialog's button only closes the activity.
            Sys.showQuestionDialog(this, android.R.string.dialog_alert_title,
                    R.string.message_no_cloud_pc, android.R.string.ok, mNoPsnClickListener);
            rtn = RTN_PENDING;

        }
        return rtn;
    }

    /**
     * Builds the portal question dialog; cancel closes the activity and OK goes to the install or
     * download page.
     */
    private void createDialogForCheckPortal() {
        QuestionDialog mQuestionDialog = new QuestionDialog(this);
        mQuestionDialog.setDialogTitle(R.string.question_dialog_portal_title);
        mQuestionDialog.setDialogMessage(R.string.question_dialog_portal_message);
        mQuestionDialog.setDialogNegativeButtonText(R.string.select_cancel);
        mQuestionDialog.setDialogPositiveButtonText(R.string.update_dialog_button_1);
        mQuestionDialog.setNegativeButtonClickListener(mPortalCancelClickListener);
        mQuestionDialog.setPositiveButtonClickListener(mPortalOkClickListener);
        mQuestionDialog.show();
    }

    /**
     * Builds the picture stream question dialog; cancel closes the activity and OK calls
     * enablePicStream.
     */
    private void createDialogForCheckPicStream() {
        QuestionDialog mQuestionDialog = new QuestionDialog(this);
        mQuestionDialog.setDialogTitle(R.string.question_dialog_picstream_title);
        mQuestionDialog.setDialogMessage(R.string.question_dialog_picstream_message);
        mQuestionDialog.setDialogNegativeButtonText(R.string.select_cancel);
        mQuestionDialog.setDialogPositiveButtonText(R.string.question_dialog_picstream_button_text);
        mQuestionDialog.setNegativeButtonClickListener(mPicSreamCancelClickListener);
        mQuestionDialog.setPositiveButtonClickListener(mPicSreamOkClickListener);
        mQuestionDialog.show();
    }

    /**
     * Starts the picture stream control service with action code 2 and then handles the saved
     * share, finishing unless processing reports RTN_PENDING.
     */
    private void enablePicStream() {
        Intent picStreamServiceIntent = new Intent(
                "com.galdador.ccd.PicStreamControlService");
        // The service intent is made explicit to this app's own package, so only a service inside
        // this package can receive it.
        picStreamServiceIntent.setPackage(getPackageName());
        picStreamServiceIntent
                .putExtra("com.galdador.ccd.extra.WHAT_ACTION", 2);
        startService(picStreamServiceIntent);

        // With no saved intent there is nothing to upload, so the activity finishes.
        boolean mustFinish = true;
        if (sIntent != null) {
            ActionItem item = new ActionItem(sIntent);
            if (processUploadMediaFile(item) == RTN_PENDING) {
                mustFinish = false;
            }
        }

        if (mustFinish) {
            finish();
        }
    }

    /**
     * Register CloudPC state receiver to monitor CloudPC state change.
     */
    private void registerCloudPCStateReceiver() {
        // Listens only for the CloudPC connection state broadcast; a new receiver is made on each
        // onStart.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");
        mCloudPCStateReceiver = new CloudPCStateReceiver();
        registerReceiver(mCloudPCStateReceiver, mIntentFilter);
    }

    /**
     * Unregister CloudPC state receiver.
     */
    private void unregisterCloudPCStateReceiver() {
        // The null check and reset keep onStop from unregistering twice, which would throw.
        if (mCloudPCStateReceiver != null) {
            unregisterReceiver(mCloudPCStateReceiver);
            mCloudPCStateReceiver = null;
        }
    }

    /**
     * Use this api to close CloudApp when sign in/up fail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_SIGN_IN:
                // Result code 196 is handled the same way as a cancel: the activity closes.
                if (resultCode == 196
                        || resultCode == RESULT_CANCELED) {
                    L.i(TAG, "onActivityResult() resultCode:" + resultCode);

                    finish();
                } else if (resultCode == RESULT_OK) {
                    // A successful sign-in registers the device account on a background thread;
                    // the activity stays open.
                    addAccount();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads the user name, user id and device id from the client and adds a system account with
     * them as JSON user data, all on a new thread.
     */
    private void addAccount() {
        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "start to add account");
                if (mCcdiClient == null) {
                    Log.e(TAG, "CcdiClient is null");
                    return;
                }

                String userName = null;
                long userId = 0;
                long ccdDeviceId = 0;
                try {
                    userName = mCcdiClient.getUserName();
                    userId = mCcdiClient.getUserId();
                    ccdDeviceId = mCcdiClient.getDeviceId();
                } catch (AcerCloudException ex) {
                    ex.printStackTrace();
                }

                // Any failed lookup leaves a null name or a zero id, so one failure stops the
                // account from being added.
                if (TextUtils.isEmpty(userName) || userId == 0 || ccdDeviceId == 0) {
                    Log.e(TAG, "necessary information is invalid.");
                    return;
                }

                Account account = new Account(userName, "com.galdador.accounts.ACERCLOUD");
                AccountManager am = AccountManager.get(getApplicationContext());
                // Stores the ids as a JSON object such as {"USER_ID":5,"DEVICE_ID":9}, saved as
                // one string extra on the account.
                JSONObject sharedData = new JSONObject();
                try {
                    sharedData.putOpt("USER_ID", userId);
                    sharedData.putOpt("DEVICE_ID", ccdDeviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle userData = new Bundle();
                if (sharedData != null) {
                    userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", sharedData.toString());
                }

                // The account is added with a null password; the result is only logged, and the
                // sign-in-later flag is cleared whether it was created or not.
                boolean accountCreated = am.addAccountExplicitly(account, null, userData);

                Log.i(TAG, "addAccount() accountCreated = " + accountCreated);
                Sys.setSignInLater(getApplicationContext(), false);

            }
        }.start();
    }

    /**
     * Worker that turns each collected intent into a local path, copying content URIs to storage
     * first, and posts the path list to mHandler once at the end.
     */
    class SaveIntentFileThread extends Thread {
        ArrayList<String> mPathList = new ArrayList<String>();
        ArrayList<Intent> mIntentList = null;

        public SaveIntentFileThread(ArrayList<Intent> arrayListFileUri) {
            mIntentList = arrayListFileUri;
        };

        @Override
        public void run() {
            // Entries are handled one after another; one failed copy only drops its own path and
            // does not stop the others.
            for (Intent intent : mIntentList) {
                String uriString = intent.getStringExtra(INTENT_FILE_URI);
                String outputPath = uriString;
                boolean isNonFile = intent.getBooleanExtra(INTNET_IS_NONFILE, false);
                String fileName = intent.getStringExtra(INTENT_FILE_NAME);
                if (fileName != null) {
                    // getName() keeps only the last path part, so a display name with separators
                    // cannot write outside the share folder.
                    fileName = new File(fileName).getName();
                } else {
                    // Without a display name the name is the time plus the count of paths gathered
                    // so far, e.g. "1000_2" when two paths came before it.
                    fileName = System.currentTimeMillis() + "_" + mPathList.size();
                }
                String mimeType = intent.getStringExtra(INTENT_MIME_TYPE);

                // Only URI entries are copied; real files keep their original path as outputPath.
                if (isNonFile) {
                    InputStream is = null;
                    FileOutputStream outputStream = null;
                    // The storage location is joined with "external_share/" with no separator
                    // added, and the folder is created if missing.
                    File externalShareTmpFile = new File(PhotoDownloader
                            .getDownloadStorageLocation(getApplicationContext())
                            + "external_share/");

                    if (!externalShareTmpFile.exists()) {
                        externalShareTmpFile.mkdirs();
                    }

                    outputPath = PhotoDownloader.getDownloadStorageLocation(
                            getApplicationContext()) + "external_share/"
                            + fileName;
                    try {
                        is = getContentResolver().openInputStream(Uri.parse(uriString));
                        File outputFile = new File(outputPath);

                        if (is != null && outputFile != null) {
                            outputStream = new FileOutputStream(outputFile);
                            if (outputStream != null) {
                                byte[] buff = new byte[IO_BUFFER_SIZE];

                                int read;
                                // Copies in 16384-byte chunks until read() returns 0 or -1.
                                while ((read = is.read(buff)) > 0) {
                                    outputStream.write(buff, 0, read);
                                }
                                outputStream.close();
                                is.close();
                            }
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A failed open or copy clears outputPath so the entry is left out of the
                        // upload list.
                        outputPath = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        outputPath = null;
                    } finally {
                        // Both streams are closed again in finally, so they are released after an
                        // exception too; each close error is only printed.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (outputPath != null) {
                    mPathList.add(outputPath);
                }

            }

            // No message is posted when every entry failed, so the handler never gets an empty
            // list.
            if (mPathList.size() > 0) {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PROCESS_INTENT_RESULT,
                        mPathList));
            }

        }
    }

    /**
     * Cancels the IoacUtility timer when a CloudPC connection state change carries state 2.
     */
    private class CloudPCStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")) {
                // A missing state extra defaults to 2, so a bare broadcast cancels a running timer
                // too.
                int connectionState = intent.getIntExtra(
                        "com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE",
                        2);
                if (connectionState == 2
                        && mIoacUtility != null && mIoacUtility.isTimerStarted()) {
                    mIoacUtility.cancelTimer();
                }
            }
        }
    }

    /**
     * Holds action, type and extras for processing; all three stay null when the constructor gets
     * a null intent.
     */
    private class ActionItem {
        String action;
        String type;
        Bundle bundle;

        public ActionItem(Intent intent) {
            action = null;
            type = null;
            bundle = null;
            // The fields are read from the static sIntent; the argument only decides whether they
            // get filled.
            if (intent != null) {
                action = sIntent.getAction();
                type = sIntent.getType();
                bundle = sIntent.getExtras();
            }
        }
    }

    /**
     * Gets the data access service once SDK init reports result 0; other results leave
     * mDataAccessService null.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            L.i(TAG, "initial ccdiclient result:" + result);
            if (result == 0) {
                try {
                    mDataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e) {
                    Log.e(TAG, "init DataAccessService fail : " + e.getMessage());
                    mDataAccessService = null;
                }
            }
        }

    };

}

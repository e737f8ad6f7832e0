/*
 * Runs the first-launch flow: gets the user signed in to the cloud service, registers the matching
 * Android account, and then walks through an optional photo-import screen and an auto-archive
 * screen. Two events can arrive in either order: the cloud client's init callback and the sign-in
 * result in onActivityResult. Each sets its own flag, and whichever arrives second calls
 * addAccount and checkCloudPC. A worker thread checks for a linked media server and then posts to
 * mHandler, which clears the progress bar and shows the screen in mCurrentScreen. Both end buttons
 * save preferences, set RESULT_OK and finish.
 */
package com.galdador.c5photo.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.R;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.utility.Sys;

import igware.gvm.pb.CcdiRpc;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Show this welcome activity as login at first time.
 */

public class WelcomeActivity extends Activity
{
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Tells onCreate how to sign in; SIGNIN_TYPE_DEFAULT opens the welcome page, and 0, 1 and 2
     * are passed on to AccountApi as social providers.
     */
    public static final String EXTRA_SIGNIN_TYPE = "extra_signin_type";
    public static final int SIGNIN_TYPE_DEFAULT = -1;

    /**
     * Request codes that onActivityResult switches on to decide whether to continue the flow or
     * finish.
     */
    private final int REQUEST_WELCOMEPAGE = 1;
    private final int REQUEST_SIGN_IN = 2;
    private final int REQUEST_IMPORT_MANUAL = 3;

    /**
     * Tells onCreate that sign-in is already done and which screen to open; any value other than
     * SCREEN_IMPORT or SCREEN_AUTO_ARCHIEVE makes startScreen finish the activity.
     */
    public static final String EXTRA_SHOW_SCREEN = "extra_show_screen";
    public static final int SCREEN_IMPORT = 1;
    public static final int SCREEN_AUTO_ARCHIEVE = 2;

    private View mScreenImport = null;
    private View mImportAllPhotosBtn = null;
    private View mImportManualAddPhotoBtn = null;
    private View mImportSkipBtn = null;

    private View mScreenAutoArchive = null;
    private View mAutoArchiveUseMobileNetworkCheckBox = null;
    private View mAutoArchiveEnableBtn = null;
    private View mAutoArchiveNotNowBtn = null;

    /**
     * Assigned in setupUI; it stays null in the manual-add-account path of onCreate, which never
     * inflates the layout.
     */
    private ProgressBar mProgressView = null;

    /**
     * Created once in initSDK and released in onDestroy; addAccount and checkCloudPC use it from
     * worker threads.
     */
    private CcdiClient mCcdiClient;

    /**
     * 0 means no screen has been chosen yet, and mHandler then shows nothing; setupUI reads this
     * value again after a configuration change.
     */
    private int mCurrentScreen = 0;

    /**
     * True when the intent came from an add-account request; addAccount then finishes the
     * activity, and the import and auto-archive screens are skipped.
     */
    private boolean mIsManualAddAccount = false;
    /**
     * Kept here so setupUI can redraw the checkbox after the layout is inflated again.
     */
    private boolean mIsUseMobileNetwork = false;
    /**
     * Set by the init callback; the sign-in path in onActivityResult only registers the account
     * once this is true.
     */
    private boolean mIsInit = false;
    /**
     * Set when sign-in has finished, so that an init callback arriving later still registers the
     * account.
     */
    private boolean mIsSignin = false;
    /**
     * Set by the checkCloudPC worker after the query, whether it succeeded or failed; later calls
     * reuse the result instead of querying again.
     */
    private boolean mIsCheckedCloudPC = false;
    /**
     * Stays false if the query throws, so the flow then goes straight to the auto-archive screen.
     */
    private boolean mHasCloudPC = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent aIntent = getIntent();
        // Three paths follow: an add-account request, a request to open a given screen after
        // sign-in, and a normal launch that may need sign-in.
        if (aIntent == null)
        {
            finish();
            return;
        }
        else if (aIntent.hasExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT"))
        {
            mIsManualAddAccount = getIntent().getBooleanExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", false);
            // An account already signed in means there is nothing to add, so the activity closes
            // without showing UI.
            if (Sys.isSignedInAcerCloud(this))
            {
                // user already sign-in and want to add account by add account

                // manage account activity, we do nothing.
                finish();
            }
            else
            {
                // show welcome screen
                Utility.startWelcomeActivity(this, false, false);

                // setContentView is never called on this path, so the layout views stay null; only
                // the SDK init and the sign-in result run here.
                initSDK();
            }
        }
        else
        {
            setContentView(R.layout.welcome_activity);

            // set up UI
            setupUI();

            // processing Intent
            if (aIntent.hasExtra(EXTRA_SHOW_SCREEN))
            {
                // The caller has already signed in, so when init succeeds the callback adds the
                // account and checks for a cloud PC at once.
                mIsSignin = true;
                setProgress(true);
                // Before the cloud PC check, SCREEN_IMPORT only records the choice and the
                // progress bar keeps showing, while SCREEN_AUTO_ARCHIEVE is shown right away.
                startScreen(aIntent.getIntExtra(EXTRA_SHOW_SCREEN, -1));
            }
            else if (Sys.isSignedInAcerCloud(this))
            {
                finish();
            }
            else
            {
                // Any value other than -1, 0, 1 or 2 starts no sign-in, and the activity then
                // waits on the init callback alone.
                int aSignInType = aIntent.getIntExtra(EXTRA_SIGNIN_TYPE, SIGNIN_TYPE_DEFAULT);
                switch (aSignInType)
                {
                case SIGNIN_TYPE_DEFAULT:
                    Utility.startWelcomeActivity(this, true, false);
                    break;

                // social sign-in providers
                case 0:
                case 1:
                case 2:
                    // Provider types 0 to 2 go to AccountApi with a first argument of 2.
                    AccountApi aAccountApi = new AccountApi(this);
                    aAccountApi.loginWithSocialProvider(2, aSignInType);
                    break;
                }
            }

            // init to check if already sign-in
            initSDK();
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the SDK client made in initSDK; a state exception is only printed, and the
        // field is cleared in either case.
        super.onDestroy();

        if (mCcdiClient != null)
        {
            try
            {
                mCcdiClient.deInitSDK();
            }
            catch (AcerCloudIllegalStateException e)
            {
                e.printStackTrace();
            }

            mCcdiClient = null;
        }
    }

    /**
     * The layout is inflated again, so setupUI has to reattach every listener and restore the
     * visible screen from mCurrentScreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // reset UI
        setContentView(R.layout.welcome_activity);
        setupUI();
    }

    // -----------------------------------------------------------------------
    // Set up UI and its listener
    // -----------------------------------------------------------------------
    private void setupUI()
    {
        // Binds the views, attaches the listeners and rebuilds the display from the saved fields,
        // which lets onCreate and onConfigurationChanged share it.
        mProgressView = (ProgressBar) findViewById(R.id.progressbar);

        // screen import
        mScreenImport = findViewById(R.id.import_content);
        mScreenAutoArchive = findViewById(R.id.auto_archive);

        // import
        mImportAllPhotosBtn = findViewById(R.id.quick_import_content_btn);
        mImportAllPhotosBtn.setOnClickListener(mOnAddPhotoClickListener);

        mImportManualAddPhotoBtn = findViewById(R.id.manual_import_content_btn);
        mImportManualAddPhotoBtn.setOnClickListener(mOnAddPhotoClickListener);

        mImportSkipBtn = findViewById(R.id.manual_import_skip);
        mImportSkipBtn.setOnClickListener(mOnImportSkipClickListener);

        // auto archieve
        mAutoArchiveUseMobileNetworkCheckBox = findViewById(R.id.img_check_box);
        mAutoArchiveUseMobileNetworkCheckBox.setOnClickListener(mOnCheckBoxClickListener);
        // Only the "on" state needs setting here, since the layout starts with the box unchecked.
        if (mIsUseMobileNetwork)
        {
            mAutoArchiveUseMobileNetworkCheckBox.setBackgroundResource(R.drawable.checkbox_on);
        }

        mAutoArchiveEnableBtn = findViewById(R.id.set_up_archive_btn);
        mAutoArchiveEnableBtn.setOnClickListener(mOnEnableAutoArchieveListener);

        mAutoArchiveNotNowBtn = findViewById(R.id.set_up_archive_not_now_btn);
        mAutoArchiveNotNowBtn.setOnClickListener(mOnNotNowClickListener);


        TelephonyManager tm = null;
        // getSystemService is only called once READ_PHONE_STATE is granted; without it tm stays
        // null and the mobile-network option is hidden.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        // INVISIBLE rather than GONE, so the hidden option still takes up its space in the layout.
        if (tm == null || tm.getDeviceId() == null) {
            findViewById(R.id.use_mobile_wrapper).setVisibility(View.INVISIBLE);
        }


        // Unlike startScreen, this shows the import screen even before the cloud PC check has
        // finished.
        if (mCurrentScreen == SCREEN_IMPORT)
        {
            mScreenImport.setVisibility(View.VISIBLE);
            mScreenAutoArchive.setVisibility(View.GONE);
        }
        else if (mCurrentScreen == SCREEN_AUTO_ARCHIEVE)
        {
            mScreenImport.setVisibility(View.GONE);
            mScreenAutoArchive.setVisibility(View.VISIBLE);
        }
        else
        {
            mScreenImport.setVisibility(View.GONE);
            mScreenAutoArchive.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the installed version code in the default preferences with a synchronous commit; both
     * end buttons call it before finishing.
     */
    private void serCurrentVersionCodePreference()
    {
        int packageVersionCode = Utility.getVersionCode(getApplicationContext(), getApplicationContext().getPackageName());
        Log.d(TAG, "set packageVersionCode=" + packageVersionCode);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("com.galdador.c5photo.PREFERENCE_CURRENT_VERSION_CODE", packageVersionCode);
        editor.commit();
    }

    // -----------------------------------------------------------------------
    // Import photo and auto-archive event processing
    // -----------------------------------------------------------------------

    private View.OnClickListener mOnAddPhotoClickListener = new View.OnClickListener()
        {

            // Both import buttons share this listener and tell them apart by comparing the view
            // with the saved button fields.
            @Override
            public void onClick(View v)
            {
                if (v == mImportAllPhotosBtn)
                {
                    // import all photo
                    Intent aIntent = new Intent(WelcomeActivity.this, UploadLocalPhotoService.class);
                    aIntent.setPackage(getPackageName());

                    // Action 2 is the value this service gets for importing every photo; the
                    // import runs in the service while the flow moves on to the auto-archive
                    // screen.
                    aIntent.putExtra("action", 2);

                    startService(aIntent);

                    startScreen(SCREEN_AUTO_ARCHIEVE);
                }
                else if (v == mImportManualAddPhotoBtn)
                {
                    // import photos manually
                    Intent i = new Intent(WelcomeActivity.this, ImportLocalPhotoActivity.class);
                    // The result comes back under REQUEST_IMPORT_MANUAL; only RESULT_OK moves on
                    // to auto-archive, and a cancel leaves the import screen showing.
                    startActivityForResult(i, REQUEST_IMPORT_MANUAL);
                }
            }
        };

    /**
     * Skipping the import goes straight to the auto-archive screen, and startScreen shows it at
     * once.
     */
    private View.OnClickListener mOnImportSkipClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                startScreen(SCREEN_AUTO_ARCHIEVE);
            }
        };

    private View.OnClickListener mOnCheckBoxClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Flips the stored choice, redraws the checkbox, then both saves the setting and
                // sends it to the service, so it takes effect before either end button is pressed.
                mIsUseMobileNetwork = !mIsUseMobileNetwork;

                if (mIsUseMobileNetwork)
                {
                    mAutoArchiveUseMobileNetworkCheckBox.setBackgroundResource(R.drawable.checkbox_on);
                }
                else
                {
                    mAutoArchiveUseMobileNetworkCheckBox.setBackgroundResource(R.drawable.checkbox_off);
                }

                Sys.setMobileNetworkSyncing(WelcomeActivity.this, mIsUseMobileNetwork);
                Sys.doSetupMobileNetworkSyncValueViaService(WelcomeActivity.this, mIsUseMobileNetwork);
            }
        };

    private View.OnClickListener mOnEnableAutoArchieveListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Starts the picture stream control service with action 2, then does the same
                // preference work as the "not now" button before finishing with RESULT_OK.
                Intent aIntent = new Intent("com.galdador.ccd.PicStreamControlService");
                aIntent.setPackage(getPackageName());
                aIntent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", 2);
                startService(aIntent);

                // set auto archive
                serCurrentVersionCodePreference();
                setAlreadyAutoArchiveGuideUsePortal();
                setResult(Activity.RESULT_OK);
                finish();
            }
        };

    /**
     * Ends the flow without starting the picture stream service; the same preferences are still
     * saved, so the guide counts as seen.
     */
    private View.OnClickListener mOnNotNowClickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // do not turn on Pic Stream.
                serCurrentVersionCodePreference();
                setAlreadyAutoArchiveGuideUsePortal();
                setResult(Activity.RESULT_OK);
                finish();
            }
        };


    /**
     * Writes false under the portal auto-archive guide key with a synchronous commit; it runs
     * before finish so the value is stored first.
     */
    private void setAlreadyAutoArchiveGuideUsePortal()
    {
        Log.i(TAG, "set PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL to false");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL", false);
        editor.commit();

    }

    // -----------------------------------------------------------------------
    // Login - register account -  check arm - show auto-archive UI
    // -----------------------------------------------------------------------
    // callback when CcdiClient init complete.
    private CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener()
        {

            // Result 0 means init succeeded; -8 opens the storage-permission dialog; any other
            // code only gets logged.
            @Override
            public void onResult(int result)
            {
                Log.i(TAG, "CcdiClient initSDK result is " + result);
                if (result == 0)
                {
                    mIsInit = true;
                    // Covers sign-in finishing before init, as in the show-screen path; if sign-in
                    // finishes later, onActivityResult does this work instead.
                    if (mIsSignin)
                    {
                        addAccount();

                        if (!mIsManualAddAccount)
                        {
                            // Keeps a screen already asked for through EXTRA_SHOW_SCREEN, and only
                            // falls back to the import screen when none was chosen.
                            if (mCurrentScreen == 0)
                            {
                                mCurrentScreen = SCREEN_IMPORT;
                            }
                            checkCloudPC();
                        }
                    }
                }
                else if (result == -8)
                {
                    // storage permission denied
                    MainActivity.showStoragePermissionDeniedDialog(WelcomeActivity.this);
                }
            }

        };

    /**
     * Relies on setupUI having bound mProgressView first.
     */
    private void setProgress(boolean show)
    {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: with EXTRA_SHOW_SCREEN set to 1 and a check that finds no media server, mHandler
     * calls startScreen(1), the first condition changes it to 2, and the auto-archive screen is
     * shown.
     */
    private void startScreen(int screen)
    {
        if (mIsCheckedCloudPC && !mHasCloudPC)
        {
            screen = SCREEN_AUTO_ARCHIEVE;
        }

        switch (screen)
        {
        case SCREEN_IMPORT:
            mCurrentScreen = SCREEN_IMPORT;
            // Before the check the import views stay hidden; once the check is done, mHandler
            // calls this again to show them.
            if(mIsCheckedCloudPC)
            {
                mScreenImport.setVisibility(View.VISIBLE);
                mScreenAutoArchive.setVisibility(View.GONE);
            }
            break;

        case SCREEN_AUTO_ARCHIEVE:
            mCurrentScreen = SCREEN_AUTO_ARCHIEVE;
            mScreenImport.setVisibility(View.GONE);
            mScreenAutoArchive.setVisibility(View.VISIBLE);
            break;

        // Covers unknown values, including the -1 returned when EXTRA_SHOW_SCREEN has no int
        // value.
        default:
            finish();
            break;
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);

        // When set, the activity finishes and passes resultCode on to its own caller through
        // setResult.
        boolean isFinish = false;

        switch (requestCode)
        {
        case REQUEST_WELCOMEPAGE:
            switch (resultCode)
            {
            case Activity.RESULT_OK:
                // Init may still be running; mIsSignin lets the init callback add the account and
                // start the check when it arrives.
                mIsSignin = true;
                if (mIsInit)
                {
                    // Unlike the init callback, this path always starts from the import screen,
                    // whatever mCurrentScreen held before.
                    addAccount();

                    if (!mIsManualAddAccount)
                    {
                        // show steps if we automatically enabling Auto Archive
                        mCurrentScreen = SCREEN_IMPORT;
                        checkCloudPC();
                    }
                }
                break;

            // A cancel and the codes 194, 195 and 196 all end the flow, passing the same result
            // code to the caller.
            case Activity.RESULT_CANCELED:
                isFinish = true;
                break;

            case 196:
                isFinish = true;
                break;

            case 195:
                isFinish = true;
                break;

            case 194:
                isFinish = true;
                break;
            }
            break;

        case REQUEST_SIGN_IN:
            switch (resultCode)
            {
            case Activity.RESULT_OK:
                mIsSignin = true;
                if (mIsInit)
                {
                    addAccount();

                    if (!mIsManualAddAccount)
                    {
                        // show steps if we automatically enabling Auto Archive
                        mCurrentScreen = SCREEN_IMPORT;
                        checkCloudPC();
                    }
                }
                break;

            // finish() is called here and again in the isFinish block below, which also sets the
            // result code.
            case Activity.RESULT_CANCELED:
                isFinish = true;
                finish();
                break;

            case 196:
                isFinish = true;
                finish();
                break;
            }
            break;

        case REQUEST_IMPORT_MANUAL:
            switch (resultCode)
            {
            case Activity.RESULT_OK:
                startScreen(SCREEN_AUTO_ARCHIEVE);
                break;

            // Cancelling the manual import leaves the import screen showing, so the user can try
            // another option.
            case Activity.RESULT_CANCELED:
                break;
            }
            break;

        default:
            break;
        }

        if (isFinish)
        {
            setResult(resultCode);
            finish();
        }
    }

    // --------------------------------------------------------------------
    // Sign-in
    // --------------------------------------------------------------------
    private void initSDK()
    {
        // Guards against creating a second client; the client is built once here and reaches the
        // flow through mOnCcdiClientInitListener.
        if (mCcdiClient == null)
        {
            try
            {
                mCcdiClient = new CcdiClient(this);
                mCcdiClient.initSDK(mOnCcdiClientInitListener, false);
            }
            catch (AcerCloudException e)
            {
                // On failure the error is logged, and this method takes no other action.
                e.printStackTrace();
                Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
            }
        }
    }

    private void addAccount()
    {
        // Runs the client lookups and AccountManager work on a new thread; the only UI work,
        // finish, goes back through runOnUiThread.
        new Thread() {
            public void run()
            {
                Log.i(TAG, "start to add account");
                if (mCcdiClient == null)
                {
                    Log.e(TAG, "CcdiClient is null");
                }
                else
                {
                    // The defaults stay in place if a lookup throws, so the check below fails and
                    // nothing is registered.
                    String aAccountName = null;
                    long aUserId = 0;
                    long aDeviceId = 0;
                    try
                    {
                        aAccountName = mCcdiClient.getUserName();
                        aUserId = mCcdiClient.getUserId();
                        aDeviceId = mCcdiClient.getDeviceId();

                    }
                    catch (AcerCloudException e)
                    {
                        e.printStackTrace();
                    }

                    // All three values must be present: a non-empty name and a user id and device
                    // id that are not zero.
                    if (!TextUtils.isEmpty(aAccountName) && aUserId != 0 && aDeviceId != 0)
                    {
                        // success get information from CCD
                        Account aAccount = new Account(aAccountName, "com.galdador.accounts.ACERCLOUD");
                        AccountManager aManager = AccountManager.get(getApplicationContext());

                        // Example: user id 42 and device id 7 give the string
                        // {"USER_ID":42,"DEVICE_ID":7}, stored as account user data.
                        JSONObject aJSON = new JSONObject();
                        try
                        {
                            aJSON.putOpt("USER_ID", aUserId);
                            aJSON.putOpt("DEVICE_ID", aDeviceId);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        Bundle aUserData = new Bundle();
                        if (aJSON != null)
                        {
                            aUserData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", aJSON.toString());
                        }

                        // addAccountExplicitly returns false if the account already exists or
                        // cannot be added; the result is only logged.
                        boolean aResult = aManager.addAccountExplicitly(aAccount, null, aUserData);
                        Log.i(TAG, "addAccount() accountCreated = " + aResult);

                        Sys.setSignInLater(getApplicationContext(), false);

                        // close when the account was added manually
                        if (mIsManualAddAccount)
                        {
                            // finish() has to run on the main thread, and in add-account mode the
                            // activity ends once the account is registered.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run()
                                {
                                    finish();
                                }
                            });
                        }
                    }
                    else
                    {
                        Log.e(TAG, "necessary information is invalid.");
                    }
                }
            };
        }.start();

    }

    /**
     * Reports whether the user has a linked media server, then hands over to mHandler, which shows
     * the next screen.
     */
    private void checkCloudPC()
    {
        // A result that is already known is posted again without a new query, so the screen
        // updates the same way.
        if (mIsCheckedCloudPC)
        {
            mHandler.sendEmptyMessage(MESSAGE_CHECKED_CLOUDPC);
        }
        else
        {
            // The progress bar stays visible until mHandler handles MESSAGE_CHECKED_CLOUDPC.
            setProgress(true);

            new Thread() {
                public void run()
                {
                    super.run();

                    try
                    {
                        // Asks the client for the media servers linked to the signed-in user id,
                        // with false as the second argument.
                        List<CcdiRpc.LinkedDeviceInfo> mList = mCcdiClient.getMediaServers(mCcdiClient.getUserId(), false);
                        if (mList != null && mList.size() > 0)
                        {
                            mHasCloudPC = true;

                            // Stores the first server's device id only when the global preferences
                            // have none yet, which -1 marks, so an existing choice is kept.
                            if(Sys.getCloudPCInfoInGlobalSP(WelcomeActivity.this, "cloud_pc_device_id", -1L)==-1L)
                                GlobalPreferencesManager.putLong(WelcomeActivity.this, "cloud_pc_device_id", mList.get(0).getDeviceId());
                        }

                        Log.e(TAG,"has cloud pc: "+mHasCloudPC);
                    }
                    catch (AcerCloudException e)
                    {
                        e.printStackTrace();
                    }

                    // Set even when the query threw, so startScreen can then move to the
                    // auto-archive screen without waiting.
                    mIsCheckedCloudPC = true;
                    mHandler.sendEmptyMessage(MESSAGE_CHECKED_CLOUDPC);
                };
            }.start();
        }
    }


    private static final int MESSAGE_CHECKED_CLOUDPC = 1;
    /**
     * Created on the main thread while the activity is built, so messages from the worker threads
     * are handled there and can safely touch views.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
            case MESSAGE_CHECKED_CLOUDPC:
                setProgress(false);

                // When no screen was chosen, as in the manual-add path, only the progress bar is
                // hidden.
                if (mCurrentScreen != 0)
                {
                    startScreen(mCurrentScreen);
                }
                break;
            }
        }
    };
}

/*
 * Hosts the share screens: each start picks one of three fragments from intent extras and swaps it
 * into the details container, while contacts load on a worker thread and the SDK is initialized on
 * create and restart. When the SDK init listener reports success, it marks the activity ready,
 * builds and enables the share manager, and fetches the data access service that the
 * event-reporting methods need. Album-creation callbacks collect new albums in a list that lives
 * as long as the activity and hand that list to a fresh photos fragment. Back navigation from the
 * create screen does the same, and public helpers show or dismiss a progress dialog and open
 * settings.
 */
package com.galdador.c5photo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.AcerShareAlbumFrag;
import com.galdador.c5photo.frag.AcerShareChangeRecipientFrag;
import com.galdador.c5photo.frag.AcerShareCreateAlbumFrag;
import com.galdador.c5photo.frag.AcerSharePhotosFrag;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AcerShareActivity extends PlayToBaseFragActivity implements
        AcerShareCreateAlbumFrag.OnCreateAlbumItemListener {
    private static final String TAG = "AcerShareActivity";

    private ActionBar mActionBar;
    private Menu mMenu;
    private CcdiClient mCCdiClient;
    /**
     * Set only by a successful SDK init result, and getAcerShareManager returns null until it is
     * true.
     */
    private boolean mIsCCDInit;
    private Dialog mProgressDialog;
    /**
     * Null until SDK init succeeds, and null again if fetching it fails; the reporting methods
     * skip their events while it is null.
     */
    private DataAccessService mDataAccessService;
    private ProgressBar mProgressView;
    /**
     * Accumulates every album created while this activity lives and is never cleared, so each new
     * photos fragment receives all of them, not just the latest.
     */
    private ArrayList<AdapterAlbumItem> mNewAlbumItemList;
    private SharedPreferences mSharedPreferences;

    /**
     * Built lazily by getAcerShareManager and reused after that.
     */
    private AcerShareManager mAcerShareManager;
    /**
     * Any result other than 0 or -8 is ignored, leaving mIsCCDInit false and the share manager
     * unavailable.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {

            if (result == 0) {
                mIsCCDInit = true;

                // Called only for its side effects: now that mIsCCDInit is true it creates,
                // initializes and enables the manager, and the returned value is discarded.
                getAcerShareManager();

                try {
                    mDataAccessService = mCCdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e) {
                    Log.e(TAG, "init DataAccessService fail :" + e.getMessage());
                    mDataAccessService = null;
                }
            } else if (result == -8) {
                // storage permission was denied
                MainActivity.showStoragePermissionDeniedDialog(AcerShareActivity.this);
            }
        }
    };

    /**
     * Returning null from both background service hooks means this activity supplies no service
     * action and no connection.
     */
    @Override
    public String getBgpServiceAction() {
        return null;
    }

    @Override
    public ServiceConnection getBgpServiceConnection() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before the layout is set, so contact loading runs on its own thread alongside
        // the rest of setup.
        getContactList();

        setContentView(R.layout.activity_acer_share);
        setupActionBar();
        mCCdiClient = getCcdiClient();
        // The listener is registered before initSDK runs so that the init result reaches
        // mSDKIniListener.
        setSDKInitListener(mSDKIniListener);

        mNewAlbumItemList = new ArrayList<AdapterAlbumItem>();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The outcome of initialization is reported through mSDKIniListener rather than as a
        // return value.
        initSDK();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with the initSDK calls in onCreate and onRestart; a failure here is only
            // printed.
            mCCdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // The up arrow takes the same path as the back key, including the create-album handling in
        // onBackPressed.
        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Initializes the SDK again each time the activity returns from being stopped; onDestroy
        // is the only place it is de-initialized.
        initSDK();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to the foreground replaces the current fragment with
        // the one chosen from the intent.
        setupUI();
        // setProgress posts to this view, so this lookup must run before any call to setProgress.
        mProgressView = (ProgressBar) findViewById(R.id.progressbar);
    }

    private void setupActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.acer_share_title);
    }

    private void setupUI() {
        Intent i = getIntent();
        final Boolean isChangeRecipients = i.getBooleanExtra("com.galdador.c5photo.EXTRA_IS_CHANGE_RECIPIENTS", false);
        final Boolean isSharingPhotos = i.getBooleanExtra("com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS", false);

        // Change-recipients wins when both extras are true; with both false the album list
        // fragment is shown.
        if (isChangeRecipients) {
            AcerShareChangeRecipientFrag changeRecipientFrag = new AcerShareChangeRecipientFrag();
            // The album id is null when the extra is absent and is passed to the fragment
            // unchanged.
            String albumID = i.getStringExtra("com.galdador.c5photo.EXTRA_SHARED_ALBUM_ID");
            changeRecipientFrag.setCurrentAlbumID(albumID);
            FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), changeRecipientFrag, false);
        } else if (isSharingPhotos) {
            AcerSharePhotosFrag sharePhotoFrag = new AcerSharePhotosFrag();
            FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), sharePhotoFrag, false);
        } else {
            AcerShareAlbumFrag shareAlbumFrag = new AcerShareAlbumFrag();
            FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), shareAlbumFrag, false);
        }
    }

    @Override
    public void onSelectedRouteId(String routeId) {
    }

    @Override
    public void changeMediaCallbackMode(int mode) {
    }

    /**
     * Returns null until SDK init has succeeded. Otherwise it creates the manager once and
     * initializes it if needed. If the manager is disabled, it requests enabling and handles the
     * outcome in a listener rather than waiting for it here.
     */
    public AcerShareManager getAcerShareManager() {
        if (!mIsCCDInit) return null;

        if (mAcerShareManager == null) {
            mAcerShareManager = new AcerShareManager(this, getCcdiClient());
        }

        if (!mAcerShareManager.isInit()) {
            mAcerShareManager.init();
        }

        if (!mAcerShareManager.isEnabled()) {
            mAcerShareManager.setEnable(true, new AcerShareManager.OnEnableListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // Reload the Acer Share data after AcerShareManager is enabled
                        Fragment currentFrag = FragComponent.getTopFragment();
                        // Only these three share fragments are refreshed; any other top fragment,
                        // such as the create-album screen, is left as it is.
                        if (currentFrag instanceof AcerSharePhotosFrag) {
                            ((AcerSharePhotosFrag) currentFrag).initAcerShareManager();
                        } else if (currentFrag instanceof AcerShareChangeRecipientFrag) {
                            ((AcerShareChangeRecipientFrag) currentFrag).initAcerShareManager();
                        } else if (currentFrag instanceof AcerShareAlbumFrag) {
                            ((AcerShareAlbumFrag) currentFrag).initAcerShareManager();
                        }

                    }
                }
            });

        }
        return mAcerShareManager;
    }


    /**
     * A null or empty name or recipient list is ignored: nothing is added, no navigation happens
     * and no analytics event is sent.
     */
    private void addNewAlbum(String albumName, ArrayList<String> emailList) {
        if (albumName == null || albumName.isEmpty() || emailList == null || emailList.isEmpty()) {
            return;
        }
        // Add album item to list
        AdapterAlbumItem item = new AdapterAlbumItem();
        item.checked = true;
        item.name = albumName;
        item.setRecipientList(emailList);
        //save the new created album to temp array
        mNewAlbumItemList.add(item);

        // A fresh fragment is built on each call and given the whole accumulated list, not only
        // this album.
        AcerSharePhotosFrag sharePhotoFrag = new AcerSharePhotosFrag();
        sharePhotoFrag.setNewCreateAlbum(mNewAlbumItemList);

        FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), sharePhotoFrag, false);

        AnalyticsUtil.getInstance().sendEvent(
                "create_new_shared_album",
                "create_shared_album",
                0L);
    }

    @Override
    public void OnCreateAlbumItem(String albumName, ArrayList<String> emailList) {
        addNewAlbum(albumName, emailList);

    }

    @Override
    public void onBackPressed() {
        Fragment currentFrag = FragComponent.getTopFragment();
        // Leaving the create-album screen switches to a new photos fragment instead of using the
        // default back handling.
        if (currentFrag instanceof AcerShareCreateAlbumFrag) {
            //hide soft keyboard when click back button
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = getCurrentFocus();
            // The keyboard is hidden only when a view has focus, because the window token comes
            // from that view.
            if (focusView != null) {
                inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            AcerSharePhotosFrag sharePhotoFrag = new AcerSharePhotosFrag();
            // With no albums created yet, the fragment is given no list at all.
            if (mNewAlbumItemList.size() > 0) {
                sharePhotoFrag.setNewCreateAlbum(mNewAlbumItemList);
            }

            FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), sharePhotoFrag, false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Creates the dialog once and reuses it, updating only its cancelable flag. show is skipped
     * when the dialog is already visible, so repeated calls don't open a second one.
     */
    public void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(this, R.string.app_name, R.string.progress_msg, cancelable);
        } else {
            mProgressDialog.setCancelable(cancelable);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * A negative startFrag leaves out the start-fragment extra. The result comes back with request
     * code 1.
     */
    public void startSettingActivityForResult(int startFrag) {
        Intent intent = new Intent();
        intent.setClass(this, SettingsDashboardActivity.class);
        if (startFrag >= 0) {
            intent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", startFrag);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Posting to the view's queue applies the visibility change on the UI thread from whichever
     * thread calls it.
     */
    private void setProgress(final boolean show) {
        mProgressView.post(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void OnRecentContactClicked(String ContactName) {
        // The event is dropped when the data access service is unavailable.
        if (mDataAccessService != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("acerShareAccountName", ContactName);
            map.put("deviceBrand", Build.BRAND);
            mDataAccessService.reportEvent("appEventTracking", "acer_share_contact", map);
        }
    }

    public void OnAcerShareClicked(ArrayList<String> emails, int shareCount) {
        if (mDataAccessService != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            // List text has the form "[a, b]"; stripping the first and last characters and
            // replacing commas gives "a; b", with the space kept.
            String email = emails.toString();
            // An empty list reports nothing, so no event goes out without recipients.
            if (!emails.isEmpty() && !TextUtils.isEmpty(email)) {
                // strip the surrounding brackets of the list text
                email = email.substring(1, email.length() - 1).replaceAll(",", ";");
                map.put("acerShareAccountName", email);
                map.put("acerShareVolume", Integer.toString(shareCount));
                map.put("deviceBrand", Build.BRAND);
                mDataAccessService.reportEvent("appEventTracking", "acer_share", map);
            }
        }
    }

    /**
     * Runs on a new thread so the contact query stays off the main thread; its return value is not
     * used here.
     */
    private void getContactList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AcerShareManager.getContactList(AcerShareActivity.this);
            }
        }).start();
    }
}

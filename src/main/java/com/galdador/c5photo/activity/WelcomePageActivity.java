/*
 * Runs a sign-in and setup flow made of a swipeable, auto-advancing banner carousel, sign-in and
 * sign-up buttons, and an archive step. Sign-in and sign-up are started through AccountApi, and
 * their results come back in onActivityResult. A successful result moves the flow to the archive
 * step and registers a platform account from the ids that CcdiClient reports. mWeclomeStatus is
 * shared by the lifecycle methods, the click listener and showUIByStatus, and it decides which
 * scroll group is visible and whether the banner timer runs. mBoundService and mUpdateChecker are
 * created in onCreate, and onStart, onResume and the SDK callback all rely on them existing.
 */
package com.galdador.c5photo.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.component.swupdate.UpdateChecker;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePageActivity extends Activity {
    private final static String TAG = "WelcomePage";
    /**
     * Only three steps exist: 0 shows the welcome group, 3 shows the archive group, and 4 (done)
     * shows nothing and is set just before finishing.
     */
    private static final int WELCOME_PAGE_STATUS_WELCOME = 0;
    private static final int WELCOME_PAGE_STATUS_AUTOARCHIVE = 3;
    private static final int WELCOME_PAGE_STATUS_DONE = 4;
    /**
     * These start at 1, so they stay distinct from RESULT_OK (-1) and RESULT_CANCELED (0); callers
     * use them to tell a back-out from an unlinked device.
     */
    public static final int RESULT_WELCOME_BACK = 1;
    public static final int RESULT_DEVICE_UNLINKED = 2;

    private AccountApi mAccountApi;
    private UpdateChecker mUpdateChecker;
    private ScrollView mWelcomePageGroup;
    private ScrollView mSetUpCloudPcGroup;
    private ScrollView mImportContentGroup;
    private ScrollView mArchiveGroup;
    private View mQuickImportContentBtn;
    private View mManualImportContentBtn;
    private View mSetUpCloudPcOkBtn;
    private View mSignInBtn;
    private View mSignUpBtn;
    private View mEnablePicStreamBtn;
    private View mDisablePicStreamBtn;
    private View mCheckUseMobileNetworkBtn;
    /**
     * -1 means no cloud PC is known; onResume copies the global value here, and the quick-import
     * button finishes at once whenever it is not -1.
     */
    private long mCloudPCId = -1;
    /**
     * Changed only by the checkbox; onConfigurationChanged reads it to redraw the checkbox after
     * the layout is rebuilt.
     */
    private boolean mIsUseMobileNetwork = false;
    private CcdiClient mBoundService;

    private int mWeclomeStatus = WELCOME_PAGE_STATUS_WELCOME;
    private ScrollView mScrollView;
    private ViewPager mWelcomeBanner;
    private BannerPagerAdapter mPagerAdapter;
    private LayoutInflater mInflater;
    private ArrayList<BannerPagerItem> mPagerItemList;
    private double mScreenDensity;
    /**
     * Sizes the indicator array and the page list, so every resource array in initBannerViewPager
     * needs at least this many entries.
     */
    private int mWelcomePages = 3;
    private final int SWITCH_BANNER_TIME = 5000;
    /**
     * Created during field initialisation on the main thread, so timerRun posts run on the UI
     * thread; the touch listener, onPause, onResume and timerRun itself all post to or clear this
     * one handler.
     */
    private Handler mSwitchBannerHandlerTime = new Handler();
    private ImageView[] mIndicator;
    /**
     * Becomes true only in mSdkInitListener; until then onResume skips the update check and leaves
     * it to the callback.
     */
    private boolean mCcdiClientReady = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isManualAddAccount = false;
        // Reads the extra only when present, so a missing extra keeps isManualAddAccount false.
        if (getIntent().hasExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT")) {
            isManualAddAccount = getIntent().getBooleanExtra("com.galdador.account.extra.EXTRA_MANUAL_ADD_ACCOUNT", false);
        }
        
        // An explicit add-account request while Sys reports a signed-in session is refused before
        // any layout or SDK setup; finishing inside onCreate goes straight to onDestroy, which is
        // why onDestroy checks mBoundService for null.
        if (isManualAddAccount && Sys.isSignedInAcerCloud(this)) {
            setResult(RESULT_WELCOME_BACK);
            Toast.makeText(this, getString(R.string.message_cannot_add_account), Toast.LENGTH_LONG).show();
            finish();
        } else {
            setContentView(R.layout.acer_welcome_activity);

            // Must be set before setupUI, because the banner touch listener turns its 10 dp drag
            // threshold into pixels from this value.
            mScreenDensity = getResources().getDisplayMetrics().density;
            setupUI();
            mBoundService = new CcdiClient(this, "YOUR_APP_KEY");
            try {
                // Both exceptions are only printed; the ready flag then stays false, so no update
                // check starts from onResume.
                mBoundService.initSDK(mSdkInitListener, false);
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
            mAccountApi = new AccountApi(this, "YOUR_APP_KEY");
            // onStart calls initUpdateChecker on this, so it has to exist before the first
            // onStart.
            mUpdateChecker = new UpdateChecker(this, new Handler());
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Null when onCreate took the early-finish path, since initSDK never ran.
            if (mBoundService != null) {
                mBoundService.deInitSDK();
            }
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto-rotation while the page is hidden; onResume posts it again for the welcome
        // step.
        mSwitchBannerHandlerTime.removeCallbacks(timerRun);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies only to the welcome step. onActivityResult runs before onResume, so after a
        // successful sign-in the status is already AUTOARCHIVE and the flow stays open for the
        // archive step.
        if (Sys.isSignedInAcerCloud(this) && mWeclomeStatus == WELCOME_PAGE_STATUS_WELCOME) {
            Log.i(TAG, "already signed in, leave sign in welcome page");
            setResult(RESULT_CANCELED);
            finish();
        } else {

            Sys.checkPortalAvailable(this);
            boolean CloudPCChange = false;
            // Keeps mCloudPCId in step with the globally stored id (default -1), so a PC linked
            // elsewhere makes quick import finish.
            long globalCloudPCId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L);
            if (mCloudPCId != globalCloudPCId) {
                CloudPCChange = true;
            }
            if (CloudPCChange) {
                L.d(TAG, "cloudPCId change of invalid: globalCloudPCId = " + globalCloudPCId + " mCloudPCId = " + mCloudPCId);
                mCloudPCId = globalCloudPCId;
            }

            // Starts the update check here only if the SDK callback has already arrived; otherwise
            // the callback starts it.
            if (mCcdiClientReady && mBoundService != null) {
                mUpdateChecker.startCheckUpdate(mBoundService, Sys.isSignedInAcerCloud(this));
            }
            // Clearing before posting keeps at most one pending timerRun, so repeated resumes do
            // not speed up rotation.
            mSwitchBannerHandlerTime.removeCallbacks(timerRun);
            if (mWeclomeStatus == WELCOME_PAGE_STATUS_WELCOME) {
                mSwitchBannerHandlerTime.postDelayed(timerRun, SWITCH_BANNER_TIME);
            }

            try {
                // While on the archive step, a client that is no longer logged in ends the flow
                // with RESULT_DEVICE_UNLINKED; the exception is only printed and the page stays.
                if (!mBoundService.isLoggedIn() && mWeclomeStatus == WELCOME_PAGE_STATUS_AUTOARCHIVE) {
                    setResult(RESULT_DEVICE_UNLINKED);
                    finish();
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with uninitUpdateChecker in onStop.
        mUpdateChecker.initUpdateChecker();
        
        Intent intent = getIntent();
        if (intent != null) {
            // The extra jumps straight to the archive step. It is set here, before onResume, so
            // the status check there does not finish a signed-in user and the banner timer is not
            // posted.
            boolean skipLogin = intent.getBooleanExtra("com.galdador.c5photo.EXTRA_SHOW_ACRIVE_USER_GUIDE", false);
            if (skipLogin) {
                mWeclomeStatus = WELCOME_PAGE_STATUS_AUTOARCHIVE;
                showUIByStatus();
            }
        }
    }

    @Override
    protected void onStop() {
        mUpdateChecker.uninitUpdateChecker();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // When signed in, the default back handling applies with whatever result was set;
        // otherwise the caller gets RESULT_WELCOME_BACK.
        if (Sys.isSignedInAcerCloud(this)) {
            super.onBackPressed();
        } else {
            setResult(RESULT_WELCOME_BACK);
            finish();
        }
    }
    
    private void setupUI() {
        // Kept for the banner adapter, which inflates fallback pages with it.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mWelcomePageGroup = (ScrollView) findViewById(R.id.welcome_page_group_scroll);
        mImportContentGroup = (ScrollView) findViewById(R.id.import_content_group_scroll);
        mSetUpCloudPcGroup = (ScrollView) findViewById(R.id.set_up_cloud_pc_group_scroll);
        mArchiveGroup = (ScrollView) findViewById(R.id.auto_archive_scroll);

        mSignInBtn = findViewById(R.id.button_sign_in);
        mSignUpBtn = findViewById(R.id.button_sign_up);
        mQuickImportContentBtn = findViewById(R.id.quick_import_content_btn);
        mManualImportContentBtn = findViewById(R.id.manual_import_content_btn);
        mSetUpCloudPcOkBtn = findViewById(R.id.set_up_cloud_pc_ok_btn);
        mEnablePicStreamBtn = findViewById(R.id.set_up_archive_btn);
        mDisablePicStreamBtn = findViewById(R.id.set_up_archive_not_now_btn);
        mCheckUseMobileNetworkBtn = findViewById(R.id.img_check_box);

        // The banner is built before the listeners are attached; all eight buttons share
        // mButtonClickListener, which dispatches on the view id.
        initBannerViewPager();
        
        mQuickImportContentBtn.setOnClickListener(mButtonClickListener);
        mManualImportContentBtn.setOnClickListener(mButtonClickListener);
        mSetUpCloudPcOkBtn.setOnClickListener(mButtonClickListener);
        mSignInBtn.setOnClickListener(mButtonClickListener);
        mSignUpBtn.setOnClickListener(mButtonClickListener);
        mEnablePicStreamBtn.setOnClickListener(mButtonClickListener);
        mDisablePicStreamBtn.setOnClickListener(mButtonClickListener);
        mCheckUseMobileNetworkBtn.setOnClickListener(mButtonClickListener);
    }

    private void initBannerViewPager() {
        // The same view as mWelcomePageGroup; the touch listener uses it to arbitrate vertical
        // scrolling against horizontal paging.
        mScrollView = (ScrollView) findViewById(R.id.welcome_page_group_scroll);
        mWelcomeBanner = (ViewPager) findViewById(R.id.acer_welcome_banner);
        mWelcomeBanner.setOnTouchListener(new View.OnTouchListener() {

            // 10 dp in pixels; for example, density 2.0 gives 20 px.
            int dragthreshold = (int) (10 * mScreenDensity);
            int downX;
            int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    // Stops rotation while a finger is down, so the page does not change under the
                    // user's drag.
                    mSwitchBannerHandlerTime.removeCallbacks(timerRun);
                    break;

                case MotionEvent.ACTION_MOVE:
                    int moveDistanceX = Math.abs((int) event.getRawX() - downX);
                    int moveDistanceY = Math.abs((int) event.getRawY() - downY);
                    // Example at density 2.0: down at (100,100) and move to (105,140) gives dx 5
                    // and dy 40, which exceeds 20, so vertical wins and the scroll view's parent
                    // may not intercept. Moves under 20 px in both directions change nothing.
                    if (moveDistanceY > moveDistanceX && moveDistanceY > dragthreshold) {
                        mWelcomeBanner.getParent().requestDisallowInterceptTouchEvent(false);
                        mScrollView.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (moveDistanceX > moveDistanceY && moveDistanceX > dragthreshold) {
                        // Horizontal drag: the pager's parent may not intercept, so the swipe
                        // stays with the ViewPager.
                        mWelcomeBanner.getParent().requestDisallowInterceptTouchEvent(true);
                        mScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Releases both intercept locks and restarts the 5-second countdown from the
                    // moment of release.
                    mScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    mWelcomeBanner.getParent().requestDisallowInterceptTouchEvent(false);
                    mSwitchBannerHandlerTime.removeCallbacks(timerRun);
                    mSwitchBannerHandlerTime.postDelayed(timerRun, SWITCH_BANNER_TIME);
                    break;
                }
                // Returning false lets the ViewPager still handle each event itself.
                return false;
            }
        });
        mWelcomeBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the indicator dots in step with swipes and with timer-driven page changes.
                selectBanner(arg0);
            }

        });

        LinearLayout ll_indicator_group = (LinearLayout) findViewById(R.id.indicator_group);
        // Each array is indexed by page position, from 0 to mWelcomePages - 1.
        int[] userGuideBackground = new int[] { R.drawable.ic_app_welcome, R.drawable.img_illustration_1,
                R.drawable.img_illustration_2 };
        int[] userGuideImage = new int[] { R.drawable.ic_app_welcome, R.drawable.img_illustration_1,
                R.drawable.img_illustration_2 };
        int[] userGuideIcon = new int[] { R.string.app_name, R.string.welcome_title_auto_stored,
                R.string.welcome_title_find_friend };
        int[] userGuideDescription = new int[] { R.string.welcome_page_description1,
                R.string.welcome_description_auto_stored, R.string.welcome_description_find_friend };
        int[] userGuideTitle = new int[] { R.string.app_name, R.string.welcome_title_auto_stored,
                R.string.welcome_title_find_friend };
        mIndicator = new ImageView[mWelcomePages];
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // TypedValue is used to convert dp unit into pixel.
        Resources r = this.getResources();
        // Converts 10 dp to pixels; at density 1.5 this gives 15 px, and the int casts below
        // truncate any fraction.
        float buttomPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        float leftAndRightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        // One params object is shared by all indicators, so they all get the same margins.
        params.setMargins((int) leftAndRightPx, (int) leftAndRightPx, (int) leftAndRightPx, (int) buttomPx);
        for (int i = 0; i < mWelcomePages; i++) {
            ImageView indicator = new ImageView(this);
            // The selector background changes its look when selectBanner toggles setSelected.
            indicator.setBackgroundResource(R.drawable.sel_banner_indicator);
            indicator.setLayoutParams(params);
            mIndicator[i] = indicator;
            ll_indicator_group.addView(mIndicator[i]);
        }

        mPagerItemList = new ArrayList<BannerPagerItem>();
        for (int i = 0; i < mWelcomePages; i++) {
            BannerPagerItem item = new BannerPagerItem();
            // Each page view is inflated once and kept in its item; the adapter adds this same
            // view rather than inflating a new one.
            item.rootView = mInflater.inflate(R.layout.welcome_banner_pager, null);
            if (userGuideBackground != null) {
                // All page bitmaps are decoded up front and held by the items for as long as the
                // list exists.
                item.background = BitmapFactory.decodeResource(getResources(), userGuideBackground[i]);
            }
            if (userGuideIcon != null) {
                item.icon = BitmapFactory.decodeResource(getResources(), userGuideIcon[i]);
            }
            if (userGuideImage != null) {
                item.image = BitmapFactory.decodeResource(getResources(), userGuideImage[i]);
            }
            item.description = getString(userGuideDescription[i]);
            item.title = getString(userGuideTitle[i]);
            mPagerItemList.add(item);
        }

        mPagerAdapter = new BannerPagerAdapter();
        mWelcomeBanner.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();
        // The pager starts on page 0, so the first dot is marked selected to match.
        selectBanner(0);
    }

    private final Runnable timerRun = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with 3 pages, moving on from index 2 gives 3, which equals
            // mWelcomePages and resets to 0.
            int index = mWelcomeBanner.getCurrentItem() + 1;
            if (index == mWelcomePages) {
                index = 0;
            }
            mWelcomeBanner.setCurrentItem(index);
            // Removing and then reposting itself keeps exactly one pending rotation every 5
            // seconds.
            mSwitchBannerHandlerTime.removeCallbacks(timerRun);
            mSwitchBannerHandlerTime.postDelayed(this, SWITCH_BANNER_TIME);
        }
    };

    private void selectBanner(int index) {
        // Loops over the list size but indexes mIndicator; both have mWelcomePages entries, and
        // index must be below that.
        for (int i = 0; i < mPagerItemList.size(); i++) {
            if (mIndicator[i] != null) {
                mIndicator[i].setSelected(false);
            }
        }
        if (mIndicator[index] != null) {
            mIndicator[index].setSelected(true);
        }
    }

    /**
     * Hiding all four groups first means showUIByStatus leaves at most one group visible.
     */
    private void resetAllView() {
        mImportContentGroup.setVisibility(View.GONE);
        mWelcomePageGroup.setVisibility(View.GONE);
        mSetUpCloudPcGroup.setVisibility(View.GONE);
        mArchiveGroup.setVisibility(View.GONE);
    }

    private void showUIByStatus() {
        resetAllView();

        switch (mWeclomeStatus) {
        case WELCOME_PAGE_STATUS_WELCOME:
            mWelcomePageGroup.setVisibility(View.VISIBLE);
            break;
        case WELCOME_PAGE_STATUS_AUTOARCHIVE:
            mArchiveGroup.setVisibility(View.VISIBLE);
        default:
        }
    }
    
    /**
     * Stores the installed package's version code in the default shared preferences; commit writes
     * synchronously before finish runs.
     */
    private void serCurrentVersionCodePreference() {
        int packageVersionCode = Utility.getVersionCode(getApplicationContext(), getApplicationContext().getPackageName());
        L.d(TAG, "set packageVersionCode=" + packageVersionCode);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putInt("com.galdador.c5photo.PREFERENCE_CURRENT_VERSION_CODE", packageVersionCode).commit();
    }
    
    /**
     * Writes false for the portal guide flag, so the guide is marked as handled.
     */
    private void setAlreadyAutoArchiveGuideUsePortal() {
        L.i(TAG, "set PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL to false");
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL", false).commit();
    }

    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.button_sign_in) {
                // The numbers passed match the request codes that onActivityResult treats alike: 0
                // here and 1 for sign-up.
                mAccountApi.login(0);
            } else if (id == R.id.button_sign_up) {
                mAccountApi.createAccount(1);
            } else if (id == R.id.quick_import_content_btn) {
                // With a known cloud PC the activity ends without setting a result; otherwise it
                // acts only while the import group is on screen, swapping it for the cloud PC
                // setup group.
                if(mCloudPCId != -1){
                    finish();
                }else if (mImportContentGroup.isShown()) {
                    mImportContentGroup.setVisibility(View.GONE);
                    mWelcomePageGroup.setVisibility(View.GONE);
                    mSetUpCloudPcGroup.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.set_up_cloud_pc_ok_btn) {
                // The isShown guard ignores taps unless the setup group is actually visible.
                if (mSetUpCloudPcGroup.isShown()) {
                    mWeclomeStatus = WELCOME_PAGE_STATUS_AUTOARCHIVE;
                    showUIByStatus();
                }
            } else if (id == R.id.manual_import_content_btn) {
                if (mImportContentGroup.isShown()) {
                    mImportContentGroup.setVisibility(View.GONE);
                    mWelcomePageGroup.setVisibility(View.GONE);
                    mSetUpCloudPcGroup.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.set_up_archive_btn) {
                // The status becomes DONE before finishing, so a later showUIByStatus displays no
                // group.
                mWeclomeStatus = WELCOME_PAGE_STATUS_DONE;
                showUIByStatus();
                // set picstream on
                Intent picstreamIntent = new Intent("com.galdador.ccd.PicStreamControlService");
                picstreamIntent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", 2);
                startService(picstreamIntent);
                // The same ending as the not-now path (result OK, version code, guide flag,
                // finish); this path adds only the service start.
                setResult(Activity.RESULT_OK);
                serCurrentVersionCodePreference();
                setAlreadyAutoArchiveGuideUsePortal();
                finish();
            } else if (id == R.id.set_up_archive_not_now_btn) {
                mWeclomeStatus = WELCOME_PAGE_STATUS_DONE;
                showUIByStatus();
                setResult(Activity.RESULT_OK);
                serCurrentVersionCodePreference();
                setAlreadyAutoArchiveGuideUsePortal();
                finish();
            } else if (id == R.id.img_check_box) {
                // Toggles the choice, updates the checkbox drawable, then stores the value both
                // locally and through the service.
                mIsUseMobileNetwork = !mIsUseMobileNetwork;
                if(mIsUseMobileNetwork){
                    mCheckUseMobileNetworkBtn.setBackgroundResource(R.drawable.checkbox_on);
                }else{
                    mCheckUseMobileNetworkBtn.setBackgroundResource(R.drawable.checkbox_off);
                }
                Sys.setMobileNetworkSyncing(WelcomePageActivity.this, mIsUseMobileNetwork);
                Sys.doSetupMobileNetworkSyncValueViaService(WelcomePageActivity.this, mIsUseMobileNetwork);
            }
        }
    };

    /**
     * Serves the pre-built page views from mPagerItemList instead of inflating new pages on
     * demand.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View v = null;
            if (container == null) {
                v = mInflater.inflate(R.layout.welcome_banner_pager, null);
            } else if (getCount() == 0) {
                v = mInflater.inflate(R.layout.welcome_banner_pager, null);
            } else {
                // The normal path: the cached root view is added to the pager, then its image and
                // text children are filled from the item.
                BannerPagerItem item = mPagerItemList.get(position);
                if (item == null) {
                    v = mInflater.inflate(R.layout.welcome_banner_pager, null);
                } else {
                    L.e(TAG, "position: " + position + ", item.rootView: " + item.rootView);
                    ((ViewPager) container).addView(item.rootView);
                    ImageView mBackgroundImage = (ImageView) item.rootView
                            .findViewById(R.id.banner_pager_background);
                    if (mBackgroundImage != null) {
                        mBackgroundImage.setImageBitmap(item.background);
                    } else {
                        L.e(TAG, "background can't be found.");
                    }

                    ImageView mIcon = (ImageView) item.rootView.findViewById(R.id.banner_pager_icon);
                    if (mIcon != null) {
                        mIcon.setImageBitmap(item.icon);
                    } else {
                        L.e(TAG, "icon can't be found.");
                    }

                    ImageView mImage = (ImageView) item.rootView.findViewById(R.id.banner_pager_image);
                    if (mImage != null) {
                        mImage.setImageBitmap(item.image);
                    } else {
                        L.e(TAG, "background can't be found.");
                    }

                    TextView mDescription = (TextView) item.rootView
                            .findViewById(R.id.banner_pager_description);
                    if (mDescription != null) {
                        mDescription.setText(item.description);
                    } else {
                        L.e(TAG, "description textview can't be found.");
                    }
                    
                    TextView mTitle = (TextView) item.rootView.findViewById(R.id.banner_pager_title);
                    if (mTitle != null) {
                        mTitle.setText(item.title);
                    } else {
                        L.e(TAG, "description textview can't be found.");
                    }

                    // Returning the root view makes it the key that destroyItem later removes.
                    v = item.rootView;

                }
            }
            return v;

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // Reports 0 before initBannerViewPager has built the list.
            return mPagerItemList == null ? 0 : mPagerItemList.size();
        }

    }

    /**
     * Per-page data for one banner page, filled in initBannerViewPager and read in
     * instantiateItem.
     */
    private class BannerPagerItem {
        View rootView;
        Bitmap background;
        Bitmap icon;
        Bitmap image;
        String description;
        String title;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so setupUI runs again to rebind fields and listeners,
        // rebuild the banner from page 0 and decode the bitmaps again.
        setContentView(R.layout.acer_welcome_activity);
        setupUI();
        // The new checkbox starts from the layout default, so only the on state needs restoring.
        if (mIsUseMobileNetwork) {
            mCheckUseMobileNetworkBtn.setBackgroundResource(R.drawable.checkbox_on);
        }
        // Restores the visible group for the current step in the fresh layout.
        showUIByStatus();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);
        switch (requestCode) {
        case 0:
        case 1:
            // Any other result code leaves the step unchanged, so the user stays on the welcome
            // page.
            if (resultCode == Activity.RESULT_OK) {
                mWeclomeStatus = WELCOME_PAGE_STATUS_AUTOARCHIVE;
                showUIByStatus();
                // Runs after the step change, so a failed account registration still leaves the
                // archive step showing.
                addAccount();
            }
            break;
        default:
            break;
        }
    }

    private void addAccount() {
        // These defaults survive an SDK exception, so the check below then aborts without adding
        // an account.
        String email = null;
        long userId = 0;
        long deviceId = 0;

        try {
            email = mBoundService.getUserName();
            userId = mBoundService.getUserId();
            deviceId = mBoundService.getDeviceId();
        } catch (AcerCloudException e1) {
            e1.printStackTrace();
        }

        // An empty name or a zero user or device id means the session data is incomplete, so no
        // account is added.
        if (TextUtils.isEmpty(email) || userId == 0 || deviceId == 0) {
            L.e(TAG, "necessory information is invalid.");
            return;
        }

        final Account account = new Account(email, "com.galdador.accounts.ACERCLOUD");
        final AccountManager am = AccountManager.get(getApplicationContext());

        // Both ids are stored as one JSON string under a single user-data key.
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("USER_ID", userId);
            obj.putOpt("DEVICE_ID", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle userData = new Bundle();
        if (obj != null) {
            userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", obj.toString());
        }

        // The account is added with a null password; the call returns false if it could not be
        // added, for example when it already exists.
        final boolean accountCreated = am.addAccountExplicitly(account, null, userData);
        Log.i(TAG, "addAccount() accountCreated = " + accountCreated);
    }

    private CcdiClient.OnSDKInitListener mSdkInitListener = new CcdiClient.OnSDKInitListener() 
    {
        @Override
        public void onResult(int result) 
        {
            L.i(TAG, "CcdiClient initSDK result is " + result);
            // Setting the flag lets later resumes start update checks; the immediate call covers
            // an onResume that ran before initialisation finished.
            mCcdiClientReady = true;
            mUpdateChecker.startCheckUpdate(mBoundService, Sys.isSignedInAcerCloud(WelcomePageActivity.this));
        }
    };
   
}

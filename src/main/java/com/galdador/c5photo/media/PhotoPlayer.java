/*
 * Full-screen viewer for a PhotoList: it shows photos in a gallery fragment, can push MPO or video
 * fragments over it, and can cast the current item to a remote route through a bound play-to
 * service. onCreate fills the list in one of two ways. A content URI from another app becomes a
 * single item; otherwise it clones the album list left in PhotoDataFetcher.sAlbumList. Either way
 * the work runs on mCreateDisplayBitmapExecutor and then posts MSG_UPDATE_PHOTOLIST through
 * MessageManager; when mUseServiceData is set, the list is rebuilt from the service once it
 * connects. onStart creates the cache manager and data fetcher and registers four receivers;
 * onStop unregisters them and either hands the playlist to the service or clears the service's
 * media. Network, no-sync and cloud-PC flags kept by NetworkStateReceiver gate streaming and
 * warning dialogs. Binder callbacks reach the UI through MessageManager messages or runOnUiThread.
 */
package com.galdador.c5photo.media;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.AcerShareActivity;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.dmc.DLNAController;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.DownloadingDialogInPlayer;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.PhotoDownloadHelper;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.BasePlayToItem;
import com.galdador.c5photo.service.IMediaRouteCallback;
import com.galdador.c5photo.service.IPlayToService;
import com.galdador.c5photo.service.IPlayToStatusCallback;
import com.galdador.c5photo.service.PlayToItem;
import com.galdador.c5photo.service.PlayToService;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.PhotoDownloader;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity that owns the shared player state: the photo list, the menu, the fragments and the
 * play-to service proxy. The fragments and helpers reach that state back through the public
 * getters below.
 */
public class PhotoPlayer extends PlayToBaseFragActivity {
    public static final String TAG = "PhotoPlayer";
    public static final int UNKNOW = -1;
    public static final int MSG_CANCEL_SELECTED_DMR = 0;
    /**
     * Content URI for external video in the MediaStore.
     */
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    
    /**
     * Intent extra key; when it is true, getIntentData copies the launch parameters into Globfunc.
     */
    public static final String KEY_OPEN_FROM_ACER_PHOTO = "com.galdador.c5photo.util.PhotoPlayerStarter";

    /**
     * Message codes posted through mMessageManager, so that work done on worker or binder threads
     * ends up in its handler.
     */
    public static final int MSG_CHANGE_MENU_STATE = 10001;
    public static final int MSG_UPDATE_PHOTOLIST = 10002;
    public static final int MSG_UPDATE_THUM_GALLERY = 10003;
    public static final int MSG_START_SLIDESHOW = 10004;
    public static final int MSG_STOP_SLIDESHOW = 10005;
    public static final int MSG_SET_POSITION = 10006;
    public static final int MSG_HIDE_MENU = 10007;
    public static final int MSG_FINISH_PHOTOPLAYER = 10008;
    public static final int MSG_HIDE_PROGRESSVIEW = 10009;
    public static final int MSG_SHOW_PROGRESSVIEW = 10010;
    public static final int MSG_UPDATE_MAINBMP = 10011;
    public static final int MSG_SHOW_NEXT_PHOTO = 10012;
    public static final int MSG_CHECK_VIEW_STATE = 10013;
    public static final int MSG_HIDE_DELETE_PROGRESS_DIALOG = 10014;
    public static final int MSG_SHOW_NETWORK_CONNECTION_TIMEOUT = 10015;
    public static final int MSG_SHOW_DECODE_BITMAP_FAIL = 10016;
    public static final int MSG_TRI_REGION_DECODE = 10017;
    public static final int MSG_FORCE_UPDATE_PHOTOLIST = 10018;
    public static final int MSG_VIDEO_UPDATE_PROGRESS = 10019;
    public static final int MSG_SAVE_FREEFOCUS_OK = 10020;
    public static final int MSG_SAVE_FREEFOCUS_FAILED = 10021;

    /**
     * Besides being message codes, 60001 to 60003 also act as the whichDialog selector in
     * showNetworkWaringDialog, where 0 means that no warning applies.
     */
    public static final int MSG_SHOW_NETWORK_DISCONNECT = 60001;
    public static final int MSG_SHOW_NO_SYNC_MODE = 60002;
    public static final int MSG_SHOW_CLOUDPC_OFFLINE = 60003;
    public static final int MSG_SHOW_PROGRESS = 60004;
    public static final int MSG_VOLUME_CHANGE = 60005;

    public static final String CONTENT_PREFIX = "content://";
    public static final int REQUEST_CODE_FOR_VIDEOPLAYER = 5678;
    public static final int MSG_CODE_FOR_PHOTO_WITH_SOUND = 5679;
    public static final int NEWAPI_EXIF_INPUTSTREAM = 9;
    public static final int NEWAPI_REGION_DECODE = 10;
    public static final int NEWAPI_REUSED_BITMAP = 11;
    public static final int NEWAPI_SYSTEM_BAR = 11;
    public static final int NEWAPI_ACTION_BAR = 13;
    public static final int NEWFEATURE_SUPPORT_MPO = 13;

    /**
     * Values held in mFragmentType. setCurrentFrag only ever assigns 1 to 3; 4 and 5 are only
     * compared against, in changeMenuState and enterAcerShareMode.
     */
    public static final int TYPE_FRAGMENT_GALLERY = 1;
    public static final int TYPE_FRAGMENT_MPO = 2;
    public static final int TYPE_FRAGMENT_VIDEO = 3;
    public static final int TYPE_FRAGMENT_ACERSHARE = 4;
    public static final int TYPE_FRAGMENT_ADDALBUM = 5;

    private MessageManager mMessageManager;

    /**
     * Items the service returned in initPhotoListFormService. sentPlayListToPlayToService sends
     * these back in preference to rebuilding the list from mPhotoList.
     */
    private List<BasePlayToItem> mBasePlayToItems;

    /**
     * Kind of fragment on screen. It starts as gallery and changes only through setCurrentFrag.
     */
    private int mFragmentType = TYPE_FRAGMENT_GALLERY;

    private CcdiClient mCCdiClient;

    private PhotoInfoHelper mPhotoInfoHelper;

    private GalleryFragment mGalleryFragment;

    private MpoFragment mMpoFragment;

    private VideoFragment mVideoFragment;

    private CacheManager mCacheManager;
    private AcerShareManager mAcerShareManager;
    /**
     * Becomes true once the SDK init listener reports result 0. Until then, getAcerShareManager
     * returns null.
     */
    private boolean mIsCCDInit = false;

    private PhotoDataFetcher mPhotoDataFetcher;

    private PhotoList mPhotoList;
    private DLNAController mDlnaController;
    private PhotoPlayerMenu mPhotoMenu;
    /**
     * Worker thread that runs the list-building runnables from onCreate. getExecutorService hands
     * it out, and onDestroy terminates it.
     */
    private TaskThread mCreateDisplayBitmapExecutor;

    // Get photo from other application APP.
    private MpoFileWrapper mMpoFileParser;

    /**
     * One-shot receiver for the set-as download. It is non-null only between
     * registerDownloadStatusReceiver and the first matching broadcast or
     * unregisterDownloadStatusReceiver.
     */
    private BroadcastReceiver mSetAsBroadcastReceiver;
    /**
     * Receivers in this group are created and registered in onStart, then unregistered and nulled
     * in onStop, so each is registered at most once at a time.
     */
    private BroadcastReceiver mMountPointChangingReceiver = null;
    private MediaKeyboarkReceiver mMediaKeyboarkReceiver = null;

    /**
     * Proxy for the bound play-to service. It is null before onServiceConnected and after
     * onServiceDisconnected or onStop; every call through it checks for null or for
     * RemoteException.
     */
    private IPlayToService mPlayToService;
    private IPlayToStatusCallback mPlayToStatusCallback;
    private IMediaRouteCallback mMediaRouteCallback;
    private ServiceConnection mServiceConnection;
    private TileProducer mTileProducer;
    /**
     * Cached display size. The value -1 in either field means "measure again on the next
     * getDisplaySize".
     */
    private Point mDisplaySize = new Point(-1, -1);

    /**
     * Last configuration seen. onConfigurationChanged diffs the new one against it to detect a
     * locale change.
     */
    private Configuration mOldConfiguration;

    private Dialog mProgressDialog;
    private Dialog mDeleteProgressDialog = null;
    private QuestionDialog mWarningDialog = null;

    private Toast mMsgToast;

    /**
     * Connectivity, power-mode and cloud-PC flags start out optimistic. initNetworkState resets
     * them after SDK init, and NetworkStateReceiver updates them later.
     */
    private boolean mIsNetworkConnected = true;
    private boolean mIsNoSyncMode = false;
    private boolean mIsCloudPCOnLine = true;
    private boolean mHasAccount = false;
    private boolean mPurchased = false;
    private long mExpirationDate = 0;

    /**
     * Set by onStop and closePhotoPlayer. The runnable posted from onServiceConnected checks it,
     * so service setup is skipped once the activity is stopping or finishing.
     */
    private boolean mActivityStopped = false;

    private NetworkStateReceiver mNetworkStateReceiver;

    private PSNStatusReceiver mPsnStatusReceiver;

    /**
     * Cleared while a setMedia call to the service is in flight and restored by onSetMediaResult
     * or by checkNeedToSetMedia when casting stops. isPlayToSuccess reads it.
     */
    private boolean mFlagCanSlideShow = true;

    /**
     * Offset pair filled by mPhotoList.getBasePlayToItemList. Its y value converts between list
     * positions and service indexes in both directions, and its x value is the threshold at which
     * a service index is shifted back.
     */
    private Point mOffset = new Point(0, 0);

    /**
     * One instance, reused by the status and volume callbacks. Every message carries the same
     * object, so the handler always reads the latest values.
     */
    private PlayToCallbackInfo mPlayToCallbackInfo;

    /**
     * True when the list should come from the play-to service rather than from an album list; see
     * getIntentData.
     */
    private boolean mUseServiceData = false;

    private boolean mIsSortByDateDESC;

    /**
     * While true, changeMenuState keeps the menu hidden; onBackPressed resets it.
     */
    private boolean mIsPlayingSpecialPhoto = false;

    private boolean mIsCalledByOthers = false;

    /**
     * Free-focus state. It is set when an MPO file opened by another app supports free focus, and
     * it is updated when leaving the MPO fragment in onBackPressed.
     */
    private boolean mUsingLocalFreeFocus = false;
    private int mFreeFocusIndex = 0;
    private Bitmap mFreeFocusBitmp;
    private PhotoDownloadHelper mPhotoDownloadHelper = null;

    private DataAccessService mDataAccessService = null;
    /**
     * Set in onCreate when the list must still be loaded. The first onStart then starts a fetcher
     * query and clears it.
     */
    private boolean mDataIncomplete = false;
    /**
     * Start timestamp for the launch-time log written at the end of onStart.
     */
    private long startTime = -1;
    /**
     * Item being downloaded before casting. The download handler in tryToDoPlayTo retries with it
     * and then clears it.
     */
    private AdapterPhotoItem mDownloadingItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate, so the launch time logged in onStart also covers the base
        // class setup.
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");

        setContentView(R.layout.photo_player_main);

        // A copy rather than the live object, so later diffs compare against a stable baseline.
        mOldConfiguration = new Configuration(getResources().getConfiguration());
        setupIndicatorBar();

        mCCdiClient = getCcdiClient();
        setSDKInitListener(mSDKIniListener);

        mMessageManager = new MessageManager(this);
        mPhotoInfoHelper = new PhotoInfoHelper(this, mCCdiClient);
        mTileProducer = new TileProducer(this);

        mPhotoList = new PhotoList();
        mDlnaController = new DLNAController(this);

        mPhotoDownloadHelper = new PhotoDownloadHelper(this);

        mPhotoMenu = new PhotoPlayerMenu(this, mPhotoInfoHelper, mMessageManager);
        mPhotoMenu.setMenuVisibility(View.VISIBLE);
        setPlayToIconInPlayer(true);

        // Display-priority worker. The list-building runnables below run on it, so the MPO parsing
        // and cloning stay off the UI thread.
        mCreateDisplayBitmapExecutor = new TaskThread("CreateDisplayBitmapExecutor",
                Process.THREAD_PRIORITY_DISPLAY);

        // A data URI means another app opened a single image: play-to, the menu and album features
        // are turned off for it.
        final Uri imageUri = this.getIntent().getData();
        if (imageUri != null) {
            setPlayToVisibility(false);
            setIsCallByOthers(true);
            setMenuVisibility(View.GONE);

            // Runs on the worker thread. The result reaches the UI only through the messages sent
            // at the end.
            Runnable createAdapterItemRunnable = new Runnable() {
                @Override
                public void run() {
                    AdapterPhotoItem adPhotoItem = mPhotoInfoHelper.createAdapterItem(imageUri);
                    if (adPhotoItem != null) {
                        
                        Bundle bundle = PhotoPlayer.this.getIntent().getExtras();
                        // The extras are checked in this order, and the first key found sets
                        // mPhotoType (1, 4 or 2). An item with both the sound and free-focus keys
                        // is therefore typed 1 and is not parsed here.
                        if (checkPhotoWithSound(bundle)) {
                            // photo with sound
                            adPhotoItem.mPhotoType = 1;
                        } else if (checkMultiAngleView(bundle)) {
                            // multi angle view photo
                            adPhotoItem.mPhotoType = 4;
                        } else if (checkFreeFocus(bundle)) {
                            // free focus photo
                            adPhotoItem.mPhotoType = 2;
                            // A free-focus extra makes the file get parsed as MPO here. An init
                            // failure is only logged, and the wrapper stays assigned.
                            String url = mPhotoInfoHelper.getBitmapURL(adPhotoItem);
                            mMpoFileParser = new MpoFileWrapper(url);
                            try {
                                mMpoFileParser.init();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // Check current photo is MPO photo or not when get photo from other app APP.
                        if (adPhotoItem.isMpoForamt()) {
                            // An MPO-format item is parsed again, replacing any wrapper created
                            // above. This is what decides mUsingLocalFreeFocus.
                            String url = mPhotoInfoHelper.getBitmapURL(adPhotoItem);

                            L.d(TAG, "other app open free focus adPhotoItem.url:" + url);
                            mMpoFileParser = new MpoFileWrapper(url);
                            try {
                                mMpoFileParser.init();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The stored last index becomes both the free-focus index and the
                            // shown bitmap. mUsingLocalFreeFocus is set even when the bitmap is
                            // null, so readers of getLocalFreeFocusBitmap must allow null.
                            if (mMpoFileParser.isSupportFreeFocus()) {
                                mFreeFocusIndex = mMpoFileParser.getStoreLastIndex();
                                Bitmap bitmap = mMpoFileParser.getBitmap(mMpoFileParser.getStoreLastIndex());
                                if (bitmap == null) {
                                    L.e(TAG, "mpo file parser get bitmap is null");
                                }
                                mUsingLocalFreeFocus = true;
                                mFreeFocusBitmp = bitmap;
                            } else {
                                mUsingLocalFreeFocus = false;
                            }
                        } else {
                            mUsingLocalFreeFocus = false;
                        }

                        // The item is added before the gallery is attached and the update is
                        // posted, so the gallery sees a one-item list on its first refresh.
                        mPhotoList.add(adPhotoItem);
                        FragComponent.setFragment(R.id.photos_player_main_layout, getGalleryFragment(),
                                TYPE_FRAGMENT_GALLERY, PhotoPlayer.this);
                        mMessageManager.sendMsg(MSG_UPDATE_PHOTOLIST);
                    } else {
                        // A URI that yields no item closes the player instead of showing an empty
                        // gallery.
                        mMessageManager.sendMsg(MSG_FINISH_PHOTOPLAYER);
                    }
                }
            };
            mCreateDisplayBitmapExecutor.submit(createAdapterItemRunnable);
        } else {
            setIsCallByOthers(false);

            // Only a launch with extras copies its parameters into Globfunc and the fields;
            // without extras the earlier values stay in effect.
            if (getIntent().getExtras() != null) {
                getIntentData(getIntent().getExtras());
            }

            FragComponent.setFragment(R.id.photos_player_main_layout, getGalleryFragment(),
                    TYPE_FRAGMENT_GALLERY, PhotoPlayer.this);
            // Clones the in-memory album list only when the album has finished loading. Otherwise
            // the fetcher queries the data itself (see mDataIncomplete).
            if (PhotoDataFetcher.sAlbumList != null && Globfunc.mIsLoadCompleted) {
                Runnable cloneAdaptItemsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // clone the photo items of the album list
                        for (AdapterItem item : PhotoDataFetcher.sAlbumList) {
                            if (item instanceof AdapterPhotoItem) {
                                try {
                                    // Each photo item is cloned. The clone's bitmap and the source
                                    // item's thumbnail are dropped, so neither list keeps the
                                    // other's decoded images, and componentId is copied onto the
                                    // clone explicitly. Non-photo items are skipped.
                                    AdapterPhotoItem adPhotoItemClone = (AdapterPhotoItem) ((AdapterPhotoItem) item)
                                            .clone();
                                    if (item.bitmap != null) {
                                        adPhotoItemClone.bitmap = null;
                                    }
                                    item.imageThumbnail = null;
                                    adPhotoItemClone.componentId = ((AdapterPhotoItem) item).componentId;
                                    mPhotoList.add(adPhotoItemClone);
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The static list is cleared after one use, so a later player launch
                        // cannot clone stale items. An empty result posts no update.
                        PhotoDataFetcher.sAlbumList = null;
                        if (mPhotoList.size() != 0) {
                            mMessageManager.sendMsg(MSG_UPDATE_PHOTOLIST);
                        }
                    }
                };
                mCreateDisplayBitmapExecutor.submit(cloneAdaptItemsRunnable);
            } else if (PhotoDataFetcher.sAlbumList == null
                    && Globfunc.mPhotoSource != 4
                    && !mUseServiceData) {
                closePhotoPlayer();
                return;
            } else {
                // Reached when the album list exists but is incomplete, when the source is 4, or
                // when service data is used. onStart then queries from
                // Globfunc.mPhotoPlayerStartPosition.
                mDataIncomplete = true;
            }

            if(mUseServiceData) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start creates the cache manager. On later restarts the external storage is
        // only checked again, since it may have changed while stopped.
        if (mCacheManager == null) {
            mCacheManager = new CacheManager(this);
        } else {
            mCacheManager.checkExternalStorage();
        }

        // The fetcher is built once and restarted on each onStart, paired with stop() in onStop.
        // The initial query is issued only on the first start, and only when onCreate flagged the
        // data as incomplete.
        if (mPhotoDataFetcher == null) {
            mPhotoDataFetcher = new PhotoDataFetcher(this);
            mPhotoDataFetcher.start();
            if (mDataIncomplete) {
                mPhotoDataFetcher.startQuery(Globfunc.mPhotoPlayerStartPosition, 0,
                        Globfunc.mIsLoadCompleted);
                mDataIncomplete = false;
            }
        } else {
            mPhotoDataFetcher.start();
        }

        // Cleared here so that a service connection arriving after a restart can run its setup
        // runnable.
        mActivityStopped = false;
        // Paired with deInitSDK in onStop.
        initSDK();
        mMessageManager.onStart();

        // The PSN receiver reports through MessageManager's PSN handler rather than through a
        // callback on this activity.
        if (mPsnStatusReceiver == null) {
            mPsnStatusReceiver = new PSNStatusReceiver();
            mPsnStatusReceiver.setHandler(mMessageManager.getPSNHandler());
            registerReceiver(mPsnStatusReceiver, mPsnStatusReceiver.getIntentFilter());
        }

        if (mNetworkStateReceiver == null) {
            mNetworkStateReceiver = new NetworkStateReceiver();
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // These two actions carry the power mode and the cloud-PC connection state that
            // NetworkStateReceiver turns into mIsNoSyncMode and mIsCloudPCOnLine.
            networkFilter.addAction("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED");
            networkFilter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");
            registerReceiver(mNetworkStateReceiver, networkFilter);
        }

        if (mMountPointChangingReceiver == null) {
            mMountPointChangingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (mCacheManager != null) {
                        mCacheManager.checkExternalStorage();
                    }
                }
            };

            // Media mount and eject broadcasts carry a file: URI as their data, so the filter
            // needs the "file" scheme or those broadcasts would not match it.
            final IntentFilter mountFilter = new IntentFilter();
            mountFilter.addDataScheme("file");
            mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            registerReceiver(mMountPointChangingReceiver, mountFilter);
        }

        if (mMediaKeyboarkReceiver == null) {
            mMediaKeyboarkReceiver = new MediaKeyboarkReceiver();
            registerReceiver(mMediaKeyboarkReceiver, mMediaKeyboarkReceiver.getIntentFilter());
        }

        // Sign-in is re-read on every start, so signing in or out while stopped is picked up;
        // isSignAcerCloud returns this value.
        mHasAccount = Sys.isSignedInAcerCloud(this);
        
        Log.e(TAG, "player launch time: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    public void onStop() {
        // Set first, so the runnable posted by onServiceConnected sees it and skips its setup
        // while the activity is stopping.
        mActivityStopped = true;

        if (mPhotoDataFetcher != null) {
            mPhotoDataFetcher.stop();
        }

        try {
            mCCdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        mMessageManager.onStop();

        // While casting, the current playlist is handed to the service so it can go on without the
        // activity; otherwise the service's media is cleared. The callbacks are unregistered
        // before the proxy is nulled, because both helpers need a non-null mPlayToService.
        if (mPlayToService != null) {
            if (isPlayToMode()) {
                sentPlayListToPlayToService();
            } else {
                try {
                    mPlayToService.clearMedia();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            unregisterPlayToStatusCallback();
            unregisterMediaRouteCallback();
            mPlayToService = null;
        }

        if (mPsnStatusReceiver != null) {
            unregisterReceiver(mPsnStatusReceiver);
            mPsnStatusReceiver = null;
        }

        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }

        if (mMountPointChangingReceiver != null) {
            unregisterReceiver(mMountPointChangingReceiver);
            mMountPointChangingReceiver = null;
        }

        if (mMediaKeyboarkReceiver != null) {
            unregisterReceiver(mMediaKeyboarkReceiver);
            mMediaKeyboarkReceiver = null;
        }

        // A toast that is still on screen is cancelled so it does not outlive the visible
        // activity.
        if (mMsgToast != null && mMsgToast.getView().isShown()) {
            mMsgToast.cancel();
        }
        
        super.onStop();
    }

    /**
     * Always nulls the callback, even when unregistering fails or the service is gone, so
     * registerPlayToStatusCallback will build and register a fresh one next time.
     */
    private void unregisterPlayToStatusCallback() {
        if (mPlayToService != null && mPlayToStatusCallback != null) {
            try {
                mPlayToService.unregisterPlayToStatusCallback(mPlayToStatusCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            L.w(TAG, "unregisterPlayToServiceCallback fail");
        }
        mPlayToStatusCallback = null;
    }

    /**
     * Same pattern as the status callback: the field is always cleared, so a new callback is
     * registered on the next connection.
     */
    private void unregisterMediaRouteCallback() {
        if (mPlayToService != null && mMediaRouteCallback != null) {
            try {
                mPlayToService.unregisterMediaRouteCallback(mMediaRouteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            L.w(TAG, "unregisterMediaRouteCallback fail");
        }
        mMediaRouteCallback = null;
    }

    /**
     * Runs only while the gallery is showing. It sends either a window of PlayToItems (source 4)
     * or the base item list, together with the current index and the slideshow state.
     */
    private void sentPlayListToPlayToService() {
        if (mPhotoList != null && mFragmentType == TYPE_FRAGMENT_GALLERY) {
            if(mGalleryFragment != null) {
                boolean isSlideShow = mGalleryFragment.isSlideShow();
                int nowPosition = getCurrentPosition();
                if (Globfunc.mPhotoSource == 4) {
                    int listSize = mPhotoList.size();
                    // For source 4 the window holds at most 1024 items, ending up to 512 past the
                    // current position. Example: list of 2000 at position 1500 gives end =
                    // min(2000, 2012) = 2000 and start = max(0, 976) = 976, so the index sent is
                    // 524. At position 100, end is 612 and start is 0.
                    int offset = 512;
                    int totalSize = 1024;
                    int end = Math.min(listSize, nowPosition + offset);
                    int start = Math.max(0, end - totalSize);
                    List<PlayToItem> playToItems = mPhotoList.getPlayToItemList(totalSize, start,
                            this);
                    // A position before the window start, including -1 when there is no gallery
                    // position, falls back to index 0.
                    int currentIndex = nowPosition >= start ? nowPosition - start : 0;
                    try {
                        mPlayToService.setPlayToItems(playToItems, currentIndex, isSlideShow);
                        L.i(TAG, "setPlayToItem:" + (playToItems != null ? playToItems.size() : 0) + ", isSlideShow:"
                                + isSlideShow + ", nowPosition:" + nowPosition + ", start:" + start);
                    } catch (RemoteException e) {
                        L.i(TAG, e.getMessage());
                    }
                } else {
                    try {
                        AdapterItem item = getCurrentItem();
                        if (item != null) {
                            // Prefers the items that came from the service. The list is rebuilt
                            // from mPhotoList only when there are none, which also refreshes
                            // mOffset before the index is derived from it.
                            List<BasePlayToItem> basePlayToItems = mBasePlayToItems;
                            if (basePlayToItems == null || basePlayToItems.size() < 1) {
                                basePlayToItems = mPhotoList.getBasePlayToItemList(mOffset);
                            }
                            // The list position becomes a service index by subtracting mOffset.y,
                            // the inverse of the shift applied in onServiceConnected.
                            int index = nowPosition - mOffset.y;
                            mPlayToService.setBasePlayToItems(basePlayToItems, index, isSlideShow,
                                    mIsSortByDateDESC);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when setMedia was sent without a RemoteException. The route-3 refusal and
     * the download-first path both return false.
     */
    public boolean tryToDoPlayTo(AdapterItem item) {
        boolean result = false;
        if (mPlayToService != null && isPlayToMode()) {
            if (item != null && item instanceof AdapterPhotoItem && isGalleryMode()) {
                // On route type 3, an item whose source is not 2 is refused with a toast and is
                // not sent.
                if (getSelectedRoute().getRouteType() == 3
                        && ((AdapterPhotoItem) item).source != 2) {
                    Toast.makeText(this, R.string.toast_playto_fail, Toast.LENGTH_SHORT).show();
                } else if (((AdapterPhotoItem) item).source == 6 && !item.pined) {
                    PhotoDownloader downloader = new PhotoDownloader(this, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 12347:
                                    Log.i(TAG, "download finish");
                                    tryToDoPlayTo(mDownloadingItem);
                                    mDownloadingItem = null;
                                    break;
                                case 12348:
                                    Log.e(TAG, "download error!");
                                    mDownloadingItem = null;
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    mDownloadingItem = (AdapterPhotoItem) item;
                    ArrayList<AdapterPhotoItem> downloadList = new ArrayList<>();
                    downloadList.add(mDownloadingItem);
                    downloader.start(downloadList);
                } else {
                    if (mPhotoMenu != null) {
                        // Media type 2 switches the menu into video mode and forces it visible;
                        // any other type leaves video mode.
                        if (item.mediaType == 2) {
                            mPhotoMenu.setMenuVisibility(View.VISIBLE);
                            mPhotoMenu.setVideoMode(true);
                        } else {
                            mPhotoMenu.setVideoMode(false);
                        }
                    }

                    mGalleryFragment.updateVideoCtr();
                    PlayToItem selectedPlayToItem = new PlayToItem((AdapterPhotoItem) item, this);
                    try {
                        // Slideshow is blocked and the loading view is shown until
                        // onSetMediaResult arrives. Mirror mode is allowed only for media type 0
                        // outside a slideshow.
                        mFlagCanSlideShow = false;
                        boolean slideShow = isSlideShowMode();
                        setLoadingViewVisibility(View.VISIBLE);
                        boolean isAllowMirrorMode = !slideShow
                                && item.mediaType == 0;
                        // A missing DMS UUID is sent as an empty string rather than null.
                        mPlayToService.setMedia(selectedPlayToItem,
                                Globfunc.mDMSUUid == null ? "" : Globfunc.mDMSUUid,
                                isAllowMirrorMode);
                        result = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A launch from the service notification only sets mUseServiceData, and the list is rebuilt
     * once the service connects. Launch parameters are copied only when the open-from-photo flag
     * is present.
     */
    private void getIntentData(Bundle extras) {
        boolean isFromPlayToServiceNotification = extras.getBoolean(
                "com.galdador.c5photo.service.intent", false);
        if (isFromPlayToServiceNotification) {
            mUseServiceData = true;
        } else {
            boolean isOpenFromAcerPhoto = extras.getBoolean(PhotoPlayer.KEY_OPEN_FROM_ACER_PHOTO,
                    false);
            if (isOpenFromAcerPhoto) {
                Globfunc.mPhotoPlayerStartPosition = extras.getInt("com.galdador.android.clearfi.extra.ITEM_POS");
                Globfunc.mOpenType = extras.getInt("com.galdador.android.clearfi.extra.PHOTO_OPEN_TYPE");
                Globfunc.mTableID = extras.getInt("com.galdador.android.clearfi.extra.DB_TBL_ID");
                Globfunc.mSelectMode = extras.getBoolean("com.galdador.android.clearfi.extra.SELECT_MODE");
                Globfunc.mPhotoSource = extras.getInt("intent_photo_source");
                Globfunc.mAssignedDir = extras.getString("intent_cameraroll_dir");
                Globfunc.mCameraRollFiles = extras.getStringArrayList("intent_cameraroll_filelist");
                Globfunc.mPlayFileList = extras.getStringArrayList("intent_photo_url_list");
                Globfunc.mDMSUUid = extras.getString("com.galdador.c5photo.extra.DMS_UUID");
                Globfunc.mSlideShowAtStartup = extras.getBoolean("com.galdador.c5photo.extra.SLIDESHOW_AT_STARTUP");

                // Also forced to true when the user is not signed in, whatever the extra says.
                Globfunc.mIsAllPhoto = extras.getBoolean("com.galdador.c5photo.extra.INTENT_IS_ALLPHOTO") || !Sys.isSignedInAcerCloud(this);
                mIsSortByDateDESC = extras.getBoolean("com.galdador.c5photo.extra.ALBUM_SORT_BY");
                Globfunc.mAlbumName = extras.getString("intent_album_name");
                Globfunc.mAlbumId = extras.getString("intent_album_id");
                Globfunc.mIsHaveDBid = true;
                Globfunc.mIsLoadCompleted = extras.getBoolean("com.galdador.c5photo.extra.EXTRA_IS_LOAD_COMPLETE");

                // Service data is used only when there is no album list to clone and the source is
                // not 4. In onCreate that is exactly the case that would otherwise close the
                // player, so it leads to mDataIncomplete instead.
                mUseServiceData = (PhotoDataFetcher.sAlbumList != null || Globfunc.mPhotoSource == 4) ? false : true;

                Log.v(TAG, "mPhotoid:" + Globfunc.mPhotoPlayerStartPosition + ",mOpenType:"
                        + Globfunc.mOpenType + ",mTableID:" + Globfunc.mTableID + ",mSelectMode:"
                        + Globfunc.mSelectMode + ",mPhotoSource:" + Globfunc.mPhotoSource
                        + ", CloudID:" + Globfunc.mCloudDevID);

                // Premium status extras, with defaults of false and 0 when absent, exposed through
                // getPurchased and getExpirationDate.
                mPurchased = extras.getBoolean("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_PURCHASED", false);
                mExpirationDate = extras.getLong("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_PRIME_EXPIRATION", 0);
                Log.v(TAG, "show permium info,purchased:" + mPurchased + ",expiration date:"
                        + mExpirationDate);

            }
        }
    }

    /**
     * Measures lazily and caches. The returned Point is the shared field itself, so callers see it
     * change after a configuration change or retreatDisplaySize.
     */
    public Point getDisplaySize() {
        if (mDisplaySize.x == -1 || mDisplaySize.y == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mDisplaySize.set(dm.widthPixels, dm.heightPixels);
        }
        return mDisplaySize;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The cached size is invalidated on every configuration change, since rotation swaps width
        // and height.
        mDisplaySize.set(-1, -1);
        if (mOldConfiguration != null) {
            // Only a locale change is forwarded to the menu and gallery, so they can reload their
            // strings. The baseline is then updated so the next diff is relative to this
            // configuration.
            int diff = mOldConfiguration.diff(newConfig);
            if ((diff & ActivityInfo.CONFIG_LOCALE) == ActivityInfo.CONFIG_LOCALE) {
                if (mPhotoMenu != null)
                    mPhotoMenu.onConfigurationChanged();
                mGalleryFragment.onConfirurationChanged();
            }
            mOldConfiguration.updateFrom(newConfig);
        } else {
            mOldConfiguration = new Configuration(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Forces a fresh measurement instead of returning the cached size.
     */
    public Point retreatDisplaySize() {
        mDisplaySize.set(-1, -1);
        return getDisplaySize();
    }

    /**
     * Reuses a single toast so messages replace each other instead of queueing. A toast already on
     * screen is cancelled before its text and duration change. Synchronized because callers may be
     * on different threads.
     */
    public synchronized void showToast(int resId, int duration) {
        if (mMsgToast == null) {
            mMsgToast = Toast.makeText(this, resId, duration);
        } else {
           
            if (mMsgToast.getView().isShown()) {
                mMsgToast.cancel();
            }
            mMsgToast.setText(resId);
            mMsgToast.setDuration(duration);
        }
        mMsgToast.show();
    }

    /**
     * The string variant always uses LENGTH_LONG and reuses the same toast instance as the
     * resource variant.
     */
    public synchronized void showToast(String msg) {
        if (mMsgToast == null) {
            mMsgToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        } else {
            mMsgToast.setText(msg);
            mMsgToast.setDuration(Toast.LENGTH_LONG);
        }
        mMsgToast.show();
    }

    /**
     * Slideshow state exists only in the gallery. In MPO or video mode this reports false.
     */
    public boolean isSlideShowMode() {
        return !isGalleryMode() ? false : mGalleryFragment.isSlideShow();
    }

    public MessageManager getMessageManager() {
        return mMessageManager;
    }

    public PhotoList getPhotoList() {
        return mPhotoList;
    }

    public PhotoInfoHelper getPhotoInfoHelper() {
        return mPhotoInfoHelper;
    }

    /**
     * These accessors return null or -1 until the gallery fragment exists.
     */
    public AdapterPhotoItem getCurrentItem() {
        return mGalleryFragment == null ? null : mGalleryFragment.getCurrentItem();
    }

    public SinglePhotoLayout getCurrentGalleryView() {
        return mGalleryFragment == null ? null : mGalleryFragment.getCurrentView();
    }

    public int getCurrentPosition() {
        return mGalleryFragment == null ? -1 : mGalleryFragment.getCurrentPosition();
    }

    /**
     * Called with the fragment that becomes active; this is the only place that changes
     * mFragmentType. While casting, returning to the gallery leaves video mode alone, because
     * tryToDoPlayTo sets it for each item.
     */
    public void setCurrentFrag(Fragment fragment) {
        if (fragment instanceof GalleryFragment) {
            mFragmentType = TYPE_FRAGMENT_GALLERY;
            ((GalleryFragment) fragment).updateVideoCtr();
            if (!isPlayToMode()) {
                mPhotoMenu.setVideoMode(false);
            }

        } else if (fragment instanceof MpoFragment) {
            mFragmentType = TYPE_FRAGMENT_MPO;
            mPhotoMenu.setVideoMode(false);
        } else if (fragment instanceof VideoFragment) {
            mFragmentType = TYPE_FRAGMENT_VIDEO;
            mPhotoMenu.setVideoMode(true);
        }
    }

    public void updatePhotoGallery() {
        if (mGalleryFragment != null)
            mGalleryFragment.initPhotoGallery();
    }

    public void updateThumbGallery() {
        if (mGalleryFragment != null)
            mGalleryFragment.updateThumbGallery();
    }

    /**
     * An empty list closes the player. Outside the gallery, the overlay fragment is popped first,
     * so the refresh happens in the gallery.
     */
    public void forceUpdatePhotoGallery() {
        if (mPhotoList.size() <= 0) {
            closePhotoPlayer();
            return;
        }

        if (mGalleryFragment != null) {
            if (!isGalleryMode()) {
                onBackPressed();
            }
            mGalleryFragment.forceUpdateGallery();
        }
    }

    public void setLoadingViewVisibility(int visibility) {
        if (mGalleryFragment != null)
            mGalleryFragment.setLoadingViewVisibility(visibility);
    }

    /**
     * Returns the resulting visibility. The menu is forced hidden for the share and add-album
     * types and for external launches, and any running slideshow is stopped first. While casting
     * the menu is forced visible; otherwise it toggles, except that a special photo keeps it
     * hidden.
     */
    public int changeMenuState() {
        if (mFragmentType == TYPE_FRAGMENT_ACERSHARE || mFragmentType == TYPE_FRAGMENT_ADDALBUM
                || IsCalledByOthers()) {
            setMenuVisibility(View.GONE);
            return View.GONE;
        }

        int state = View.GONE;
        if (isSlideShowMode())
            mGalleryFragment.stopSlideShow();

        if (isPlayToMode()) {
            setMenuVisibility(View.VISIBLE);
            state = View.VISIBLE;
        } else {
            state = mIsPlayingSpecialPhoto ? View.GONE : mPhotoMenu.changeVisibility();

            if (isGalleryMode()) {
                mGalleryFragment.setThumbnailVisibility(state);
            }
        }

        return state;
    }

    /**
     * GONE is ignored while casting, unless a slideshow is running or the route type is 1. Any
     * visible state is ignored for external launches. The thumbnail strip follows the menu only in
     * gallery mode.
     */
    public void setMenuVisibility(int visibility) {
        L.i(TAG, visibility + ":" + isPlayToMode());
        if (visibility == View.GONE && isPlayToMode() && !isSlideShowMode()
                && getSelectedRoute().getRouteType() != 1)
            return;
        if (visibility != View.GONE && IsCalledByOthers())
            return;

        if (mPhotoMenu != null) {
            mPhotoMenu.setMenuVisibility(visibility);
            if (isGalleryMode()) {
                mGalleryFragment.setThumbnailVisibility(visibility);
            }
        }
    }

    @Override
    protected void onDestroy() {
    	// Releases resources in order. The download receiver is unregistered while mDlnaController
    	// is still set, because unregistering calls into it; the references are nulled only after
    	// every release.
    	L.d(TAG, "onDestroy!!");
        super.onDestroy();

        if (mPhotoDataFetcher != null) {
            mPhotoDataFetcher.terminate();
        }

        // A free-focus bitmap that has not already been recycled is recycled here, to free its
        // pixels.
        if (mFreeFocusBitmp != null && !mFreeFocusBitmp.isRecycled()) {
            mFreeFocusBitmp.recycle();
            mFreeFocusBitmp = null;
        }

        unregisterDownloadStatusReceiver();
        mDlnaController.releaseResource();
        mPhotoInfoHelper.releaseResource();
        mPhotoList.releaseResource();
        mTileProducer.releaseResource();
        mCreateDisplayBitmapExecutor.terminate();

        if (mCacheManager != null) {
            mCacheManager.onDestory();
        }

        mDlnaController = null;
        mPhotoInfoHelper = null;
        mTileProducer = null;
        mCreateDisplayBitmapExecutor = null;

        mPhotoMenu = null;
    }

    @Override
    public void onBackPressed() {

        // Hides the soft keyboard first, if it has focus, so that Back does not just dismiss it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getCurrentFocus() != null) {

            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Leaving the MPO fragment for a free-focus photo copies the last viewed index and its
        // bitmap back into the gallery view. If that bitmap is null, the method returns early and
        // the MPO fragment stays on screen.
        if (mFragmentType != TYPE_FRAGMENT_GALLERY) {
            if(mFragmentType == TYPE_FRAGMENT_MPO && mMpoFileParser != null) {
                if (getCurrentItem().mPhotoType == 2 || mMpoFileParser.isSupportFreeFocus()) {
                    L.w(TAG, "mMpoFileParser.getStoreLastIndex():" + mMpoFragment.getLastMpoIndex());
                    mFreeFocusIndex = mMpoFragment.getLastMpoIndex();
                    Bitmap bitmap = mMpoFileParser.getBitmap(mMpoFragment.getLastMpoIndex());
                    if (bitmap == null) {
                        L.e(TAG, "get free focus bitmap error");
                        return;
                    }
                    mFreeFocusBitmp = bitmap;
                    getCurrentGalleryView().getPhotoView().setBitmap(bitmap);
                } 
            }
            
            // The type is reset to gallery before super.onBackPressed pops the overlay fragment
            // that switchFrag added to the back stack. The menu is restored, or kept hidden for
            // external launches.
            setCurrentFrag(mGalleryFragment);
            checkViewState();
            setPlayingSpecialPhoto(false);
            if (IsCalledByOthers()) {
                mPhotoMenu.setMenuVisibility(View.GONE);
            } else {
                mPhotoMenu.recoverMenuVisibility();
            }
        } else if (getCurrentItem() != null && getCurrentItem().isPhotoWithAudio()) {
            mGalleryFragment.getCurrentView().pausePhotoWithSound();
            if (IsCalledByOthers())
                mPhotoMenu.setMenuVisibility(View.GONE);
        } else if (mPhotoMenu.isSlideShowMode()) {
            stopSlideShow();
            mPhotoMenu.leaveSlideShowMode();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The hardware Menu key toggles the player's own menu instead of opening the
                // options menu.
                mPhotoMenu.changeVisibility();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        // The inflated menu is handed to PhotoPlayerMenu, which owns its item states.
        mPhotoMenu.setOptionMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mPhotoMenu != null)
            mPhotoMenu.onOptionsItemSelected(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false and shows a toast when an item cannot be streamed. Pin status 8 always passes.
     * Sources 2 and 4 need a connection, and source 2 also needs sync on and the cloud PC online.
     * Example: source 2, pin 0, connected, no-sync mode gives the no-sync toast and false.
     */
    public boolean allowStreaming(int albumSrc, int pinStatus) {
        boolean allow = true;

        if (pinStatus != 8) {

            if (((albumSrc == 2 && pinStatus != 8)
                    || albumSrc == 4) && !mIsNetworkConnected) {
                showToast(R.string.connection_error_message, Toast.LENGTH_LONG);
                allow = false;
            } else if (albumSrc == 2) {
                if (mIsNoSyncMode) {
                    showToast(R.string.powermode_nosync_message, Toast.LENGTH_LONG);
                    allow = false;
                } else if (!mIsCloudPCOnLine) {
                    showToast(R.string.cloud_pc_unreachable, Toast.LENGTH_LONG);
                    allow = false;
                }
            }
        }
        return allow;
    }

    /**
     * Only matters when the list holds cloud content. Message 6301, or a cloud device ID different
     * from the stored one, sends 6302 to the front of the main fragment handler's queue, closes
     * the player and restarts MainActivity as a new cleared task. obj is cast to Long, and that
     * value becomes the stored ID afterwards.
     */
    public void checkNeedToReLunch(int msg, Object obj) {
        if (mPhotoList.hasCloudContent()) {
            if (msg == 6301
                    || (Globfunc.mCloudDevID != ((Long) obj).longValue())) {
                Handler main = Globfunc.mFragHandler;
                if (main != null) {
                    Message message = main.obtainMessage(6302);
                    main.sendMessageAtFrontOfQueue(message);
                }
                closePhotoPlayer();
                Intent newIntent = new Intent();
                newIntent.setClassName(getPackageName(), MainActivity.class.getName());
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
            }
            Globfunc.mCloudDevID = (Long) obj;
        }
    }

    /**
     * Returns true when a warning is already showing or has just been shown, and false when the
     * item can be opened. A pinned item with a local copy always passes. Only dialogs are stored
     * in mWarningDialog; toasts are not tracked.
     */
    public boolean showNetworkWaringDialog(AdapterItem adapterItem, boolean showDialog) {
        if (mWarningDialog != null && mWarningDialog.isShowing()) {
            return true;
        }

        if (adapterItem.pined && !TextUtils.isEmpty(adapterItem.localCopyPath)) {
            return false;
        }

        int whichDialog = 0;

        // Disconnection is checked first. The no-sync and offline checks apply only to an unpinned
        // source-2 item with no compId and no full-resolution URL, and no-sync takes precedence
        // over offline. Example: connected, no-sync, such an item gives MSG_SHOW_NO_SYNC_MODE.
        if (!mIsNetworkConnected) {
            whichDialog = MSG_SHOW_NETWORK_DISCONNECT;
        } else if (adapterItem.source == 2 && !adapterItem.pined
                && TextUtils.isEmpty(adapterItem.compId)
                && TextUtils.isEmpty(adapterItem.pcsFullResolutionUrl)) {
            if (mIsNoSyncMode) {
                whichDialog = MSG_SHOW_NO_SYNC_MODE;
            } else if (!mIsCloudPCOnLine) {
                whichDialog = MSG_SHOW_CLOUDPC_OFFLINE;
            }
        }

        if (whichDialog == 0) {
            return false;
        }

        switch (whichDialog) {
            case MSG_SHOW_NETWORK_DISCONNECT:
                if (showDialog) {
                    mWarningDialog = Sys.showNoConnectionDialog(this);
                } else {
                    showToast(R.string.connection_error_message, Toast.LENGTH_LONG);
                }
                break;
            case MSG_SHOW_NO_SYNC_MODE:
                if (showDialog) {
                    mWarningDialog = Sys.showPowerModeNoSyncDialog(this);
                } else {
                    showToast(R.string.powermode_nosync_message, Toast.LENGTH_LONG);
                }
                break;
            case MSG_SHOW_CLOUDPC_OFFLINE:
                if (showDialog) {
                    mWarningDialog = Sys.showQuestionDialog(this, android.R.string.dialog_alert_title,
                            R.string.message_no_cloud_pc, android.R.string.ok, null);
                } else {
                    showToast(R.string.cloud_pc_unreachable, Toast.LENGTH_LONG);
                }
                break;
        }
        return true;
    }

    /**
     * Called once the SDK reports success. It reads no-sync through the CCDI client when bound,
     * and otherwise without it. The cloud PC counts as online when the stored preference is 2,
     * which is also its default.
     */
    private void initNetworkState() {
        NetworkUtility networkUtility = new NetworkUtility(this);
        mIsNetworkConnected = networkUtility.isNetworkConnected();
        if (getCcdiClient().isBound()) {
            mIsNoSyncMode = Sys.isNoSyncMode(this, getCcdiClient());
        } else {
            mIsNoSyncMode = Sys.isNoSyncMode(this);
        }

        int iState = GlobalPreferencesManager.getInt(this, "cloud_pc_device_connection_state",
                2);
        mIsCloudPCOnLine = iState == 2;
    }

    public boolean isNetworkConnected() {
        return mIsNetworkConnected;
    }

    /**
     * True only when all three flags allow it: cloud PC online, connected and not in no-sync mode.
     */
    public boolean canTouchCloud() {
        return mIsCloudPCOnLine && mIsNetworkConnected && !mIsNoSyncMode;
    }

    public boolean isSignAcerCloud() {
        return mHasAccount;
    }

    public DLNAController getDLNAController() {
        return mDlnaController;
    }

    /**
     * A guard keeps the set-as receiver from being registered twice; it unregisters itself after
     * the first matching broadcast.
     */
    public void registerDownloadStatusReceiver() {
        if (mSetAsBroadcastReceiver == null) {
            mSetAsBroadcastReceiver = new CommonBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_FOR_SETAS");
            registerReceiver(mSetAsBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Also closes the DLNA context menu's downloading dialog, so the dialog never outlives the
     * receiver waiting for its result.
     */
    public void unregisterDownloadStatusReceiver() {
        if (mSetAsBroadcastReceiver != null) {
            unregisterReceiver(mSetAsBroadcastReceiver);
            mSetAsBroadcastReceiver = null;
            DLNAContextMenuAct act = mDlnaController.getDlnaContextMenuAct();
            if (act != null) {
                act.closeDownloadingDialog();
            }
        }

    }

    /**
     * Handles the set-as download broadcast: it launches the chooser for the downloaded path, then
     * unregisters the receiver.
     */
    private class CommonBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                if (action.equals("com.galdador.mvp.action.ACTION_DOWNLOAD_PHOTO_FOR_SETAS")) {
                    String path = intent.getStringExtra("com.galdador.mvp.extra.DOWNLOAD_PATH");
                    launchSetAsToUi(path);
                    unregisterDownloadStatusReceiver();
                }
            }

        }

    }

    /**
     * Builds a file: URI from the downloaded path and opens a chooser for the set-as intent.
     * NEW_TASK is set on both intents, and read permission is granted on the inner one.
     */
    private void launchSetAsToUi(String path) {

        String mimetype = Sys.getMimeTypeFromUrl(path);
        Uri uri = Uri.parse("file://" + path);
        Intent intent = Sys.createSetAsIntent(uri, mimetype);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String txtTitle = (String) getApplicationContext().getText(R.string.set_as_wallpaper);
        Intent setasIntent = Intent.createChooser(intent, txtTitle);
        setasIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setasIntent);

    }

    /**
     * The delete progress dialog is created once, shown on demand, and reused.
     */
    public void showDeleteProgressDialog() {
        if (mDeleteProgressDialog == null) {
            mDeleteProgressDialog = Sys.showProgressDialog(this, R.string.app_name,
                    R.string.progress_msg, false);
        }

        if (!mDeleteProgressDialog.isShowing()) {
            mDeleteProgressDialog.show();
        }

    }

    public void dismissDeleteProgressDialog() {
        if (mDeleteProgressDialog != null && mDeleteProgressDialog.isShowing()) {
            mDeleteProgressDialog.dismiss();
        }
    }

    /**
     * Carries the target view, the decoded bitmap and its item in one MSG_UPDATE_MAINBMP message,
     * so a worker thread can hand the result to the message handler.
     */
    class SetBitmapCallBack {
        public SinglePhotoLayout mSinglePhotoLayout;
        public Bitmap mBitmap;
        public AdapterPhotoItem mAdapterPhotoItem;

        public SetBitmapCallBack(SinglePhotoLayout singlePhotoLayout, Bitmap bitmap,
                AdapterPhotoItem adapterPhotoItem) {
            mSinglePhotoLayout = singlePhotoLayout;
            mBitmap = bitmap;
            mAdapterPhotoItem = adapterPhotoItem;
        }
    }

    /**
     * Carries the photo view and its URL in one MSG_TRI_REGION_DECODE message.
     */
    class TriRegionCallBack {
        public PhotoView mPhotoView;
        public String mUrl;

        public TriRegionCallBack(PhotoView photoView, String url) {
            mPhotoView = photoView;
            mUrl = url;
        }
    }

    /**
     * Safe to call from a decoding thread, because the bitmap is applied only when mMessageManager
     * handles the message.
     */
    public void tryToSetBitmap(SinglePhotoLayout singlePhotoLayout, Bitmap bitmap,
            AdapterPhotoItem adapterPhotoItem) {
        Message msg = mMessageManager.obtainMessage(MSG_UPDATE_MAINBMP, new SetBitmapCallBack(
                singlePhotoLayout, bitmap, adapterPhotoItem));
        mMessageManager.sendMsg(msg);
    }

    public void triggerRegionDecode(PhotoView photoView, String url) {
        Message msg = mMessageManager.obtainMessage(MSG_TRI_REGION_DECODE, new TriRegionCallBack(
                photoView, url));
        mMessageManager.sendMsg(msg);
    }

    public TileProducer getTileProducer() {
        return mTileProducer;
    }

    public TaskThread getExecutorService() {
        return mCreateDisplayBitmapExecutor;
    }

    /**
     * Registers at most once per connection. If registering throws, the field is nulled so a later
     * attempt starts over.
     */
    private void registerPlayToStatusCallback() {
        if (mPlayToStatusCallback == null && mPlayToService != null) {
            mPlayToStatusCallback = new IPlayToStatusCallback.Stub() {

                @Override
                public void onStatusChanged(double position, double duration, double volume,
                        int playerState) throws RemoteException {
                    // Runs on a binder thread. It only writes the shared info object and posts
                    // MSG_SHOW_PROGRESS, leaving UI work to the handler.
                    L.i(TAG, "onStatusChanged position = " + position + " duration = " + duration
                            + " volume = " + volume + " playerState = " + playerState);
                    if (mPlayToCallbackInfo == null) {
                        mPlayToCallbackInfo = new PlayToCallbackInfo();
                    }
                    mPlayToCallbackInfo.position = position;
                    mPlayToCallbackInfo.duration = duration;
                    mPlayToCallbackInfo.volume = volume;
                    mPlayToCallbackInfo.playerState = playerState;
                    mMessageManager
                            .sendMsg(mMessageManager.obtainMessage(MSG_SHOW_PROGRESS,
                                    mPlayToCallbackInfo));
                }

                @Override
                public void onVolumeChanged(double volume) throws RemoteException {
                    if (mPlayToCallbackInfo == null) {
                        mPlayToCallbackInfo = new PlayToCallbackInfo();
                    }
                    mPlayToCallbackInfo.volume = volume;
                    mMessageManager.sendMsg(mMessageManager.obtainMessage(MSG_VOLUME_CHANGE,
                            mPlayToCallbackInfo));
                }

                @Override
                public void onSetMediaResult(boolean isSuccess) throws RemoteException {
                    // A reply to setMedia re-enables slideshow and hides the loading view. Failure
                    // stops the slideshow; success restarts it if the gallery is in slideshow
                    // mode.
                    mFlagCanSlideShow = true;
                    mMessageManager.sendMsg(MSG_HIDE_PROGRESSVIEW);
                    if (!isSuccess) {
                        mMessageManager.sendMsg(MSG_STOP_SLIDESHOW);
                    } else {
                        if (isSlideShowMode()) {
                            mMessageManager.sendMsg(MSG_START_SLIDESHOW);
                        }
                    }
                }

            };

            try {
                mPlayToService.registerPlayToStatusCallback(mPlayToStatusCallback);
            } catch (RemoteException e) {
                mPlayToStatusCallback = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers at most once per connection, then asks the service to refresh its route
     * information. On RemoteException the field is nulled so a later attempt can retry.
     */
    private void registerMediaRouteCallback() {
        if (mMediaRouteCallback == null && mPlayToService != null) {
            mMediaRouteCallback = new IMediaRouteCallback.Stub() {

                @Override
                public void onRouteAdded(PacrelableRouteInfo info) throws RemoteException {
                    PhotoPlayer.this.onRouteAdded(info);
                }

                @Override
                public void onRouteChanged(PacrelableRouteInfo info) throws RemoteException {
                    PhotoPlayer.this.onRouteChanged(info);
                }

                @Override
                public void onRouteRemoved(PacrelableRouteInfo info) throws RemoteException {
                    PhotoPlayer.this.onRouteRemoved(info);
                }

                @Override
                public void onRouteSelected(PacrelableRouteInfo info) throws RemoteException {
                    L.i(TAG,
                            info.getId() + ":" + info.getName() + ":" + info.isDefault());
                    // Route type 1 hides the play-to bar; every other type shows it.
                    if (info.getRouteType() == 1) {
                        PhotoPlayer.this.setPlayToBarVisibility(false);
                    } else {
                        PhotoPlayer.this.setPlayToBarVisibility(true);
                    }

                    if (info != null) {
                        // Route types 1, 2, -1 and 3 get a ready toast in which the route's name
                        // replaces a fixed word in the string; type 0 gets the string unchanged.
                        // Toasts are posted with runOnUiThread because this runs on a binder
                        // thread.
                        if (info.getRouteType() == 1
                                || info.getRouteType() == 2
                                || info.getRouteType() == -1
                                || info.getRouteType() == 3) {
                            String msg = PhotoPlayer.this.getString(
                                    R.string.charmecast_ready_play).replace("Chromecast",
                                    info.getName());
                            PhotoPlayer.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(PhotoPlayer.this, msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (info.getRouteType() == 0) {
                            PhotoPlayer.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(
                                            PhotoPlayer.this,
                                            PhotoPlayer.this.getString(R.string.charmecast_ready_play),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // Selection is reported as play_to_local for route type -2, and as play
                        // to_device for any other type.
                        if (mDataAccessService != null) {
                            HashMap<String, String> attributes = new HashMap<String, String>();
                            attributes.put("deviceBrand", Build.BRAND);
                            attributes.put("remark", info.getName());
                            if (info.getRouteType() == -2) {
                                mDataAccessService.reportEvent("appEventTracking",
                                        "play_to_local", attributes);
                            } else {
                                mDataAccessService.reportEvent("appEventTracking",
                                        "play to_device",
                                        attributes);
                            }
                        }
                    }

                    // The base activity handles the selection first. checkNeedToSetMedia then
                    // casts the current item, or leaves the overlay fragment, on the UI handler.
                    PhotoPlayer.this.onRouteSelected(info);

                    checkNeedToSetMedia();
                    AnalyticsUtil.getInstance().sendEvent("play_to_2",
                            Def.getPlayToRouteTypeLabel(info.getRouteType()), 0);

                }

                @Override
                public void onRouteUnselected(PacrelableRouteInfo info) throws RemoteException {
                    PhotoPlayer.this.onRouteUnselected(info);

                    // Route types 0, 1, 2, -1 and 3 show the casting-cancelled toast, and the stop
                    // event is reported for any non-null route.
                    if (info != null) {
                        if (info.getRouteType() == 0
                                || info.getRouteType() == 1
                                || info.getRouteType() == 2
                                || info.getRouteType() == -1
                                || info.getRouteType() == 3) {
                            PhotoPlayer.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(PhotoPlayer.this,
                                            PhotoPlayer.this.getString(R.string.casting_cacel),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        if (mDataAccessService != null) {
                            HashMap<String, String> attributes = new HashMap<String, String>();
                            attributes.put("deviceBrand", Build.BRAND);
                            attributes.put("remark", info.getName());
                            mDataAccessService.reportEvent("appEventTracking", "play_to_stop",
                                    attributes);
                        }
                    }
                }

                @Override
                public void onGetRouteListFromService(List<PacrelableRouteInfo> info)
                        throws RemoteException {
                    // A selected, non-default route of type 1 in the list hides the play-to bar,
                    // the same as in onRouteSelected.
                    for (PacrelableRouteInfo route : info) {
                        if (!route.isDefault() && route.isSelected()
                                && route.getRouteType() == 1) {
                            PhotoPlayer.this.setPlayToBarVisibility(false);
                        }
                    }

                    PhotoPlayer.this.onGetRouteListFromServiced(info, mMessageManager.getUIHandler());
                    checkNeedToSetMedia();
                }

                // Posted to the UI handler. If casting has ended, the local controls are restored
                // and slideshow re-enabled. If casting while an overlay fragment is shown, it is
                // popped. Otherwise the current item is cast.
                private void checkNeedToSetMedia() {
                    mMessageManager.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!PhotoPlayer.this.isPlayToMode()) {
                                mFlagCanSlideShow = true;
                                if (mFragmentType == TYPE_FRAGMENT_VIDEO) {
                                    mPhotoMenu.setVideoMode(true);
                                } else if (mPhotoMenu != null) {
                                    mPhotoMenu.setVideoMode(false);
                                    if (mGalleryFragment != null) {
                                        mGalleryFragment.updateVideoCtr();
                                        mGalleryFragment
                                                .setLoadingViewVisibility(View.GONE);
                                    }
                                }

                            } else if (!PhotoPlayer.this.isGalleryMode()
                                    && mGalleryFragment != null) {
                                onBackPressed();
                            } else {
                                tryToDoPlayTo(getCurrentItem());
                            }
                        }
                    });
                }

            };
            try {
                mPlayToService.registerMediaRouteCallback(mMediaRouteCallback);
                mPlayToService.updateRouteInfo();
            } catch (RemoteException e) {
                mMediaRouteCallback = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Casting means a route is selected and it is not the default route.
     */
    boolean isPlayToMode() {
        return getSelectedRoute() != null && !getSelectedRoute().isDefault();
    }

    /**
     * Rebuilds the list from the service after a launch from its notification. The now-playing
     * index and state become the start position and the slideshow flag. When the service holds
     * base items, a placeholder is added at the index and the fetcher loads them in the service's
     * sort order.
     */
    private void initPhotoListFormService() throws RemoteException {
        int index = mPlayToService.getNowPlayingIndex();
        Globfunc.mSlideShowAtStartup = mPlayToService.getNowPlayingState();
        Globfunc.mPhotoPlayerStartPosition = index;
        List<BasePlayToItem> basePlayToItems = mPlayToService.getBasePlayToItems();
        L.i(TAG,
                "From Nitification: index=" + index + " ,isSlideShow="
                        + Globfunc.mSlideShowAtStartup + " ,total Counts ="
                        + basePlayToItems.size());
        mIsSortByDateDESC = mPlayToService.isSortByDateDESC();
        if (basePlayToItems.size() > 0) {
            mPhotoList.addNull(index);
            mPhotoDataFetcher
                    .startQueryBasePlayToItems(basePlayToItems, mIsSortByDateDESC, index);
            mBasePlayToItems = basePlayToItems;
        }
        List<PlayToItem> playToItems = mPlayToService.getPlayToItems();
        List<AdapterPhotoItem> adapterItems = null;
        if (playToItems != null) {
            adapterItems = new ArrayList<AdapterPhotoItem>();
            for (PlayToItem item : playToItems) {
                AdapterPhotoItem adapterItem = item.createAdapterPhotoItem();
                adapterItems.add(adapterItem);
            }
        }
        // No PlayToItems closes the player. More than one replaces the whole list; exactly one is
        // inserted at the now-playing index.
        if (adapterItems == null || adapterItems.size() < 1) {
            L.i(TAG, "adapterItems is null");
            closePhotoPlayer();
        } else {
            if (adapterItems.size() > 1) {
                mPhotoList.clear();
                mPhotoList.addAll(adapterItems);
            } else {
                mPhotoList.add(adapterItems.get(0), index);
            }
            if (mPhotoList.size() != 0) {
                mMessageManager.sendMsg(MSG_UPDATE_PHOTOLIST);
            }
        }
    }

    /**
     * Marks the activity stopped before finish, so pending service setup does not run on a
     * finishing activity.
     */
    public void closePhotoPlayer() {
        mActivityStopped = true;
        finish();
    }

    /**
     * An MPO overlay is popped so the slideshow starts in the gallery; a video overlay is not
     * popped here. Starting a slideshow on route type 1 also casts the current item right away.
     */
    public void onPlayBtnClick() {
        if (!isGalleryMode()) {
            L.i(TAG, "non-gallery mode slideshow mode , switch to gallery fragment");
            if (mFragmentType == TYPE_FRAGMENT_MPO) {
                onBackPressed();
            }
        }
        boolean isSlideShow = mGalleryFragment.onPlayBtnClick();

        if (isSlideShow && getSelectedRoute() != null
                && getSelectedRoute().getRouteType() == 1) {
            AdapterItem selectedItem = getCurrentItem();
            if (selectedItem != null) {
                tryToDoPlayTo(selectedItem);
            }
        }
    }

    /**
     * Forwards the route choice to the service. It does nothing when the service is not bound.
     */
    @Override
    public void onSelectedRouteId(String id) {
        if (mPlayToService != null) {
            try {
                mPlayToService.setSelectedRouteId(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void changeMediaCallbackMode(int mode) {
        if (mPlayToService != null) {
            try {
                mPlayToService.changeMediaRouteCallbackMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public PhotoPlayerMenu getPhotoPlayerMenu() {
        return mPhotoMenu;
    }

    /**
     * True when not casting, or when no setMedia reply is pending.
     */
    public boolean isPlayToSuccess() {
        return !isPlayToMode() || mFlagCanSlideShow;
    }

    public boolean isWarningDialogShowing() {
        return mWarningDialog != null && mWarningDialog.isShowing();
    }

    /**
     * Last status reported by the play-to service; the callbacks fill it and the message handler
     * reads it.
     */
    public static class PlayToCallbackInfo {
        double position;
        double duration;
        double volume;
        int playerState;
    }

    /**
     * Like the other delegations down to setPinState, this acts only in gallery mode; calls made
     * while an MPO or video fragment is shown are dropped.
     */
    public void stopSlideShow() {
        if (isGalleryMode())
            mGalleryFragment.stopSlideShow();
    }

    public void startSlideShow() {
        if (isGalleryMode())
            mGalleryFragment.startSlideShow();
    }

    public void showNextWhenSlideshow() {
        if (isGalleryMode())
            mGalleryFragment.showNextWhenSlideshow();
    }

    public void checkViewState() {
        if (isGalleryMode())
            mGalleryFragment.checkViewState();
    }

    public SinglePhotoLayout getSpecView(int position) {
        return !isGalleryMode() ? null : mGalleryFragment.getSpecView(position);
    }

    public void rotate(boolean isVertical) {
        if (isGalleryMode())
            mGalleryFragment.rotate(isVertical);
    }

    public void showToastAndStopSlideShow(int resId) {
        if (isGalleryMode())
            mGalleryFragment.showToastAndStopSlideShow(resId);
    }

    public void setPinState(boolean needToPin) {
        if (isGalleryMode())
            mGalleryFragment.setPinState(needToPin);
    }

    /**
     * Adds the fragment over the gallery, rather than replacing it, and pushes it on the back
     * stack so Back pops it. The same type, or a type other than 1 to 3, does nothing, and
     * mFragmentType changes only through setCurrentFrag.
     */
    public void switchFrag(int type) {
        if (type == mFragmentType)
            return;

        Fragment fragment = null;
        switch (type) {
            case TYPE_FRAGMENT_GALLERY:
                fragment = getGalleryFragment();
                break;
            case TYPE_FRAGMENT_MPO:
                fragment = getMpoFragment();
                break;
            case TYPE_FRAGMENT_VIDEO:
                fragment = getVideoFragment();
                break;
            default:
                break;
        }

        if (fragment == null)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.photos_player_main_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Each fragment is created once per activity and reused across switches.
     */
    public GalleryFragment getGalleryFragment() {
        if (mGalleryFragment == null) {
            mGalleryFragment = new GalleryFragment();
        }

        return mGalleryFragment;
    }

    private MpoFragment getMpoFragment() {
        if (mMpoFragment == null) {
            mMpoFragment = new MpoFragment();
        }

        return mMpoFragment;
    }

    private VideoFragment getVideoFragment() {
        if (mVideoFragment == null) {
            mVideoFragment = new VideoFragment();
        }

        return mVideoFragment;
    }

    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * True only when the gallery fragment exists and is the current type.
     */
    private boolean isGalleryMode() {
        return mGalleryFragment != null && mFragmentType == TYPE_FRAGMENT_GALLERY;
    }

    public PlayToCallbackInfo getPlayToCallbackInfo() {
        return mPlayToCallbackInfo;
    }

    /**
     * Toggles play and pause on the remote player. It does nothing when the service is not bound.
     */
    public void doPauseResume() {
        if (mPlayToService != null) {
            try {
                mPlayToService.playPause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Service class name and connection object handed to the base activity for binding.
     */
    @Override
    public String getBgpServiceAction() {
        return PlayToService.class.getName();
    }

    @Override
    public ServiceConnection getBgpServiceConnection() {
        // Built once and reused, so binding again gets the same connection object.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A dropped connection clears the proxy and both callbacks, so they are
                    // registered again on the next connect.
                    mPlayToService = null;
                    mPlayToStatusCallback = null;
                    mMediaRouteCallback = null;
                    PhotoPlayer.this.onServiceDisConnected();
                    mGalleryFragment.setPlayToService(mPlayToService);
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mPlayToService = IPlayToService.Stub.asInterface(service);
                    if(mGalleryFragment != null) {
                        mGalleryFragment.setPlayToService(mPlayToService);
                    }

                    // Setup is posted to the UI handler and skipped if the activity has stopped in
                    // the meantime. With service data and an empty list, the list is rebuilt;
                    // otherwise the gallery resumes at the service's now-playing index and
                    // slideshow state.
                    mMessageManager.getUIHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (mActivityStopped)
                                return;

                            try {
                                registerPlayToStatusCallback();
                                registerMediaRouteCallback();

                                if (mUseServiceData && mPhotoList.size() <= 0) {
                                    initPhotoListFormService();
                                } else {
                                    try {
                                        int index = mPlayToService.getNowPlayingIndex();
                                        if (index != -1) {
                                            boolean isSlideShow = mPlayToService
                                                    .getNowPlayingState();
                                            // Converts a service index back to a list position,
                                            // the inverse of sentPlayListToPlayToService. Example:
                                            // with mOffset (10, 5), index 12 becomes 17, while
                                            // index 8 is not shifted.
                                            if (index > mOffset.x) {
                                                index += mOffset.y;
                                            }
                                            mGalleryFragment.onStart(index, isSlideShow);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            };
        }
        return mServiceConnection;
    }

    /**
     * Returns the current fragment as a click listener, and null for types outside 1 to 3.
     */
    public View.OnClickListener getCurrentFragment() {
        View.OnClickListener fragment = null;
        switch (mFragmentType) {
            case TYPE_FRAGMENT_GALLERY:
                fragment = getGalleryFragment();
                break;
            case TYPE_FRAGMENT_MPO:
                fragment = getMpoFragment();
                break;
            case TYPE_FRAGMENT_VIDEO:
                fragment = getVideoFragment();
                break;
            default:
                break;
        }

        return fragment;
    }

    /**
     * Updates only the cached flags; readers pick them up the next time they check. Power mode 1
     * means no-sync. A cloud-PC state of 2, also the default when the extra is missing, means
     * online.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                boolean hasConnectivity = !noConnectivity;
                Log.w(TAG, "hasConnectivity = " + hasConnectivity + ", mIsNetworkConnected:"
                        + mIsNetworkConnected);
                mIsNetworkConnected = hasConnectivity;
            } else if (action.equals("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED")) {
                int iPowerMode = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_POWER_MODE",
                        2);
                Log.v(TAG, "powerMode is changed, powerMode:" + iPowerMode + ", mIsNoSyncMode:"
                        + mIsNoSyncMode);
                if (iPowerMode == 1) {
                    mIsNoSyncMode = true;
                } else {
                    mIsNoSyncMode = false;
                }
            } else if (action.equals("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")) {
                int iState = intent.getIntExtra(
                        "com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE",
                        2);
                Log.v(TAG, "cloudPC connection state is changed, state:" + iState
                        + ", mIsCloudPCOnLine:" + mIsCloudPCOnLine);
                if (iState == 2) {
                    mIsCloudPCOnLine = true;
                } else {
                    mIsCloudPCOnLine = false;
                }
            }
        }
    }

    /**
     * Receives the local path of a downloaded share file, or null when the file is missing after
     * the download.
     */
    public interface OnShareDownloadFinishedListener {
        public void onResult(String filePath);
    }

    /**
     * These three checks look only at whether the extra is present as a string; its value is
     * ignored.
     */
    public boolean checkPhotoWithSound(Bundle extras) {
        if (extras != null) {
            String type = extras.getString("com.galdador.c5photo.extra.PHOTO_WITH_SOUND");
            if (type != null) {
                return true;
            }
        }

        return false;
    }
    
    public boolean checkFreeFocus(Bundle extras) {
        if (extras != null) {
            String type = extras.getString("com.galdador.c5photo.extra.MPO_FREE_FOCUS");
            if (type != null) {
                return true;
            }
        }

        return false;
    }

    public boolean checkMultiAngleView(Bundle extras) {
        if (extras != null) {
            String type = extras.getString("com.galdador.c5photo.extra.MPO_MAV");
            if (type != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null until SDK init succeeds. After that it lazily creates, initializes and enables
     * the share manager, ignoring the enable result. Synchronized because the scheduled init task,
     * download threads and the UI may all call it.
     */
    public synchronized AcerShareManager getAcerShareManager() {
        if (!mIsCCDInit) {
            return null;
        }
        if (null == mAcerShareManager) {
            mAcerShareManager = new AcerShareManager(PhotoPlayer.this, getCcdiClient());
        }
        if (!mAcerShareManager.isInit()) {
            mAcerShareManager.init();
        }
        if (!mAcerShareManager.isEnabled()) {
            mAcerShareManager.setEnable(true, new AcerShareManager.OnEnableListener() {
                 @Override
                 public void onResult(boolean result) {

                 }
             });
        }
        return mAcerShareManager;
    }
    /**
     * Stops a download only on a manager that is initialized and enabled.
     */
    public void stopAcerShareDownload() {
        if (null != mAcerShareManager && mAcerShareManager.isInit() && mAcerShareManager.isEnabled()) {
            mAcerShareManager.stopDownload();
        }
    }
    /**
     * The player's photo, when it is a cloud photo not kept offline, is downloaded (pinned)
     * before it is shared or added to a shared album; DownloadingDialogInPlayer then hands it to
     * the listener (add to album) or to Acer Share. Returns false when no download is needed.
     */
    public boolean checkAcerShareNeedDownloadAndStart(List<AdapterItem> items, boolean isAddToAlbum,
            AcerShareManager.OnAddToAlbumListener listener) {
        // An empty list, or a first item that is pinned or whose source is not 2, needs no
        // download. Only the first item is downloaded.
        if (items.isEmpty() || items.get(0).pined || items.get(0).source != 2) {
            return false;
        }
        // The one-element array lets the cancel listener reach the dialog that is created in the
        // same statement.
        final DownloadingDialogInPlayer[] downloading = new DownloadingDialogInPlayer[1];
        downloading[0] = DownloadingDialogInPlayer.newInstance(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the priority pin on the item being downloaded, then dismisses the
                // dialog.
                getPhotoInfoHelper().setPriorityItemPinState(downloading[0].getDownloadItem(), false);
                downloading[0].dismiss();
            }
        });
        downloading[0].setActivity(this);
        downloading[0].setDownloadItem(items.get(0));
        downloading[0].setIsAddToAlbum(isAddToAlbum);
        downloading[0].setAddToAlbumListener(listener);
        downloading[0].show(getFragmentManager(), "DownloadingDialogInPlayer");
        return true;
    }

    /**
     * The selection goes to AcerShareActivity through a static setter. An open video fragment is
     * popped first.
     */
    public void enterAcerShareMode(ArrayList<AdapterItem> selList) {
        if(mFragmentType != TYPE_FRAGMENT_ACERSHARE)
        {
            if (mFragmentType == TYPE_FRAGMENT_VIDEO) {
                onBackPressed();
            }
            boolean isSharePhotos = true;
            AcerShareManager.setSharedPhotoList(selList);

            Intent i = new Intent();
            i.setClass(this, AcerShareActivity.class);
            i.putExtra("com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS", isSharePhotos);
            startActivity(i);
        }
    }


    /**
     * The file is cached as "f_" plus storedName under the thumbnail root. A cached file is
     * reported at once on the caller's thread. Otherwise a thread downloads it, waiting once for 2
     * s if the share manager is not ready yet; if it is still unavailable, the callback is never
     * called.
     */
    public void downloadShareContent(AdapterPhotoItem item, OnShareDownloadFinishedListener callback) {
        final long componentId = item.componentId;
        final String url = item.url;
        final String storedName = "f_"+item.storedName;

        String filePath = AcerShareManager.getThumbnailRootPath(this)+"/"+storedName;

        File cacheFile = new File(filePath);
        if (cacheFile.exists() && null != callback) {
            callback.onResult(filePath);
        } else {
            new Thread() {
                @Override
                public void run() {
                    if (getAcerShareManager() == null) {
                        try {
                            sleep(2000);
                        } catch (InterruptedException e) {
                            Log.e("AcerShareManager", "Thread.sleepgt: " + e.getMessage());
                        }
                        if (getAcerShareManager() == null) {
                            return;
                        }
                    }

                    // The download reports start and progress as broadcasts carrying the component
                    // ID and sizes, and on finish passes the path to the callback only if the file
                    // now exists.
                    PhotoShareManager.OnTransferProgressListener listener = new PhotoShareManager.OnTransferProgressListener() {
                        private long mTotalSize;
                        private long mDownloadedSize;
                        private long mComponentID = componentId;

                        @Override
                        public void onStart(String requestId, long totalSize) {
                            Log.i(TAG, "AcerShareManager().downloadFile onStart, Total Size=" + totalSize);
                            mTotalSize = totalSize;
                            Intent downloadStartIntent = new Intent("com.galdador.mvp.action.DOWNLOAD_PHOTO_START");
                            downloadStartIntent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", totalSize);
                            sendBroadcast(downloadStartIntent);
                        }

                        @Override
                        public void onProgress(String requestId, long transferredSize) {
                            Log.i(TAG, "AcerShareManager().downloadFile onProgress, transferredSize=" + transferredSize);
                            mDownloadedSize += transferredSize;

                            Intent intent = new Intent("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS");
                            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", mComponentID);
                            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", transferredSize);
                            int percent = 0;
                            if (mTotalSize > 0) {
                                percent = (int) ((((float) mDownloadedSize) / mTotalSize) * 10);
                            }
                            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", percent);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onFinish(String requestId, int result) {
                            Log.i(TAG, "AcerShareManager().downloadFile onFinish, filePath=" + filePath);
                            File cacheFile = new File(filePath);
                            if (null != callback) {
                                callback.onResult(cacheFile.exists() ? filePath : null);
                            }
                        }
                    };
                    getAcerShareManager().downloadFile(String.valueOf(componentId), url, AcerShareManager.getThumbnailRootPath(PhotoPlayer.this), storedName, listener);
                }
            }.start();
        }
    }

    /**
     * Reads the pin status and local copy path of the item from the cloud media table by object
     * ID. If several rows match, the last one wins. The cursor is closed in finally.
     */
    public void updatePinState(AdapterPhotoItem aPhotoItem) {

        if (aPhotoItem == null) {
            return;
        }
        Uri mediaTableUri = null;

        // A missing cloud-PC ID is replaced by 999999 before the table URI is built.
        long cloudPcId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", -1L);
        if (cloudPcId == -1) {
            cloudPcId = 999999L;
        }

        L.d(TAG, "cloudPcId=" + cloudPcId);

        if (cloudPcId != -1) {
            mediaTableUri = CloudMediaManager.getMediaTableUri(this,
                    0, cloudPcId,
                    2);
        }

        L.d(TAG, "cloudMediaUri=" + mediaTableUri);

        if (mediaTableUri != null) {
            String where = "object_id=?";
            String[] whereArgs = new String[] { String.valueOf(aPhotoItem.objectId) };

            Cursor cursor = getApplicationContext().getContentResolver().query(mediaTableUri,
                    CloudMediaManager.PROJECTION_CLOUD_PHOTO_STATUS, where, whereArgs, null);

            if (cursor != null) {
                try {

                    if (cursor.moveToFirst()) {
                        do {
                            // get pin state
                            aPhotoItem.status = cursor.getInt(cursor
                                    .getColumnIndex("status"));
                            L.d(TAG, "urlListItem.status=" + aPhotoItem.status);

                            // get local copy path
                            aPhotoItem.localCopyPath = cursor
                                    .getString(cursor
                                            .getColumnIndex("local_copy_path"));
                            L.d(TAG, "urlListItem.localCopyPath=" + aPhotoItem.localCopyPath);

                        } while (cursor.moveToNext());
                    } else {
                        L.e(TAG, "cursor.moveToFirst() is failure");
                    }
                } finally {
                    cursor.close();
                }
            }

        }

    }

    /**
     * The tag 7 passed through the download helper selects the share-to-other-apps case in
     * mOnDownloadResultListener.
     */
    public void sharePhotoWithOtherApp(AdapterPhotoItem photo) {
        ArrayList<AdapterPhotoItem> downloadList = new ArrayList<AdapterPhotoItem>();
        downloadList.add(photo);
        mPhotoDownloadHelper.start(downloadList, new Integer(7), mOnDownloadResultListener, true);
    }

    /**
     * The tag 31 selects the share case in mOnDownloadResultListener once the photo has been
     * downloaded.
     */
    public void sharePhotoWithAcerShare(AdapterPhotoItem photo) {
        ArrayList<AdapterPhotoItem> downloadList = new ArrayList<AdapterPhotoItem>();
        downloadList.add(photo);
        mPhotoDownloadHelper.start(downloadList, new Integer(31), mOnDownloadResultListener, false);
    }

    private void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(this, R.string.app_name, R.string.progress_msg, cancelable);
            mProgressDialog.setOnDismissListener(null);
        } else {
            mProgressDialog.setCancelable(cancelable);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shared result listener for both share paths. The helper passes back the tag given to start()
     * as obj, and that tag picks the action.
     */
    private PhotoDownloadHelper.OnDownloadResultListener mOnDownloadResultListener = new PhotoDownloadHelper.OnDownloadResultListener() {

        @Override
        public void onComplete(ArrayList<AdapterPhotoItem> photoList, ArrayList<Uri> uriList, Object obj) {
            if(obj != null) {
                switch ((Integer)obj) {
                    // share to other apps
                    case 7:
                        if (uriList == null || uriList.size() == 0) {
                            return;
                        }
                        Intent intent = null;
                        if (uriList.size() == 1) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                        } else {
                            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    uriList);
                        }
                        intent.setType("image/*");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent,
                                getString(R.string.menu_text_shareto));
                        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooser);
                        
                        if(mDataAccessService != null) {
                            HashMap<String, String> attributes = new HashMap<String, String>();
                            attributes.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking", "share_out", attributes);
                        }
                        break;
                    // share with Acer share
                    case 31:
                        // Passes the downloaded photos to the share activity and reports the share
                        // event to both analytics paths.
                        AcerShareManager.setSharedPhotoList(photoList);

                        Intent i = new Intent();
                        i.setClass(PhotoPlayer.this, AcerShareActivity.class);
                        i.putExtra("com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS", true);
                        startActivity(i);
                        
                        if(mDataAccessService != null) {
                            HashMap<String, String> attributes = new HashMap<String, String>();
                            attributes.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking", "acer_share", attributes);
                        }
                        
                        AnalyticsUtil.getInstance().sendEvent("acer_share", "acer_share_2", 0);
                    default:
                        break;
                }
            }
         }

        @Override
        public void onCancel(ArrayList<AdapterPhotoItem> photoList, Object obj) {
            
        }

        @Override
        public void onError(ArrayList<AdapterPhotoItem> photoList, Object obj) {
            
        }};
    public boolean getPurchased() {
        return mPurchased;
    }

    public long getExpirationDate() {
        return mExpirationDate;
    }

    public int getFragmentType() {
        return this.mFragmentType;
    }

    /**
     * Both cloud states 2 and 3 count as online. Unlike mIsCloudPCOnLine, this queries the state
     * on every call.
     */
    public boolean isCloudPCOnline() {
        int cloudState = Utility.getCloudState(this.getApplicationContext(), mCCdiClient);
        return (cloudState == 2 || cloudState == 3 ? true : false);
    }

    public int getCloudPCState() {
        return Utility.getCloudState(this.getApplicationContext(), mCCdiClient);
    }

    /**
     * Queries connectivity afresh, while isNetworkConnected returns the flag cached by the
     * receiver.
     */
    public boolean hasNetwork() {
        NetworkUtility util = new NetworkUtility(this);

        return util.isNetworkConnected();
    }

    public void setPlayingSpecialPhoto(boolean playing) {
        mIsPlayingSpecialPhoto = playing;
    }

    public int getFreeFocusIndex() {
        return mFreeFocusIndex;
    }

    public boolean getUsingLocalFreeFocus() {
        return mUsingLocalFreeFocus;
    }

    public Bitmap getLocalFreeFocusBitmap() {
        return mFreeFocusBitmp;
    }

    /**
     * Writes the free-focus bitmap as a quality-100 JPEG named yyyyMMdd_HHmmss.jpg under
     * DCIM/abPhoto on external storage, on its own thread. A successful scan posts
     * MSG_SAVE_FREEFOCUS_OK with the file name. I/O failures post MSG_SAVE_FREEFOCUS_FAILED.
     * MSG_HIDE_PROGRESSVIEW is always posted, possibly before the scan finishes.
     */
    public void saveFreeFoucsFile() {
        new Thread() {
            public void run() {
                if (mFreeFocusBitmp == null) {
                    return;
                }

                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timeStamp = df.format(new Date());

                // Save the jpg
                String mPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/abPhoto/";

                File dir = new File(mPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(mPath, timeStamp + ".jpg");
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(file);
                    mFreeFocusBitmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    // Tell the media scanner about the new file so that it is
                    // immediately available to the user.
                    String[] filePaths = new String[1];
                    filePaths[0] = mPath + timeStamp + ".jpg";
                    MediaScannerConnection.scanFile(PhotoPlayer.this, filePaths, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Message msg = mMessageManager.obtainMessage(MSG_SAVE_FREEFOCUS_OK,timeStamp + ".jpg");
                                    mMessageManager.sendMsg(msg);
                                }
                            });
                } catch (FileNotFoundException e) {
                    mMessageManager.sendMsg(MSG_SAVE_FREEFOCUS_FAILED);
                    e.printStackTrace();
                } catch (IOException e) {
                    mMessageManager.sendMsg(MSG_SAVE_FREEFOCUS_FAILED);
                    e.printStackTrace();
                } finally {
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mMessageManager.sendMsg(MSG_HIDE_PROGRESSVIEW);
                }
            };
        }.start();
    }

    /**
     * Shows the result of saveFreeFoucsFile; any other code shows nothing.
     */
    public void showToast(int mWhichMsg, String showString) {
        switch (mWhichMsg) {
            case MSG_SAVE_FREEFOCUS_OK:
                Toast.makeText(PhotoPlayer.this,
                        getString(R.string.save_file_ok) + ":" + showString, Toast.LENGTH_LONG)
                        .show();
                break;
            case MSG_SAVE_FREEFOCUS_FAILED:
                Toast.makeText(PhotoPlayer.this, getString(R.string.failed), Toast.LENGTH_LONG)
                        .show();
                break;
        }
    }
    
    private void setIsCallByOthers(Boolean isCalledByOthers) {
        mIsCalledByOthers = isCalledByOthers;
    }
    
    public boolean IsCalledByOthers() {
        return mIsCalledByOthers;
    }
    
    /**
     * Result 0 marks the SDK as ready, loads the network state, tells the info helper and fetches
     * the data access service. Other results leave everything unset. Share manager creation runs
     * 50 ms later on a one-thread executor; shutdown still lets that already-scheduled task run,
     * since that is the executor's default for delayed tasks.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            if (result == 0) {
                mIsCCDInit = true;
                initNetworkState();
                mPhotoInfoHelper.setCCDInited();
                
                try {
                    mDataAccessService = mCCdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
                
                ScheduledThreadPoolExecutor scheduleExecutor = new ScheduledThreadPoolExecutor(1);
                scheduleExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("AcerShareManager", "try new AcerShareManager() in PhotoPlayer CCD SDK init onResult()");
                        getAcerShareManager();
                    }
                },50,TimeUnit.MILLISECONDS);
                scheduleExecutor.shutdown();
            }
        }
    };

    public DataAccessService getDataAccessService() {
        return mDataAccessService;
    }

    /**
     * Reports that the play-to menu was opened, when the data access service is available.
     */
    @Override
    public void onPlayToMenuShow() {
        if(mDataAccessService != null) {
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("deviceBrand", Build.BRAND);
            mDataAccessService.reportEvent("appEventTracking", "play_to_main", attributes);
        }
    }
    
    /**
     * Turns media-key command strings from the app's broadcast into key codes for the menu. An
     * unknown command leaves -1 and is ignored.
     */
    private class MediaKeyboarkReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.c5photo.MEDIA_KEY_INTENT");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galdador.c5photo.MEDIA_KEY_INTENT".equals(intent.getAction())) {
                String command = intent.getStringExtra("command");
                Log.d(TAG, "command = " + command);
                int keyCode = -1;
                if ("togglepause".equals(command)) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                } else if ("next".equals(command)) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                } else if ("previous".equals(command)) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                } else if ("stop".equals(command)) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
                } else if ("com.galdador.c5photo.EXTRA_CMD_FAST_FORWARD".equals(command)) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                } else if ("com.galdador.c5photo.EXTRA_CMD_BACKWARD".equals(command)) {
                    keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                }
                if (keyCode > 0) {
                    if (mPhotoMenu != null) {
                        mPhotoMenu.onKeyEvent(keyCode);
                    }
                }
            }
        }
    }
    
}

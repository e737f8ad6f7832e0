/*
 * Runs the photo app's main screen: a photo grid (CloudPhotoItemFrag) or an album list (AlbumFrag)
 * in the details container, plus a filter bar and a drawer. It talks to the cloud SDK through
 * CcdiClient and to the sync, upload and play-to services. onCreate builds the views and the
 * receivers that live until onDestroy; onStart either opens the welcome page or starts SDK init
 * and registers the receivers, observers and file watchers that onStop removes; the SDK init
 * listener then fetches services, the cloud PC id and premium status and asks for syncs. mHandler
 * is the hub: receivers, SDK callbacks and worker threads post to it, and it forwards most codes
 * to mFragHandler, the handler of the fragment on top. The cloud PC id and three content URIs
 * built from it are guarded by mPsnLocker and reset together, with 999999 meaning no known id,
 * while static album lists shared with the fragments are cleared only when the last live instance
 * is destroyed.
 */
package com.galdador.c5photo.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.ui.AcerStyleDialog;
import com.galdador.aop.ui.SunsetActivity;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.igware.Utils;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.AlbumFrag;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.c5photo.frag.SearchResultFrag;
import com.galdador.c5photo.frag.uicmp.ConfirmDownloadDialog;
import com.galdador.c5photo.frag.uicmp.DownloadingDialog;
import com.galdador.c5photo.util.DLNABinder;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.ConfirmDeleteDialog;
import com.galdador.c5photo.frag.uicmp.FilterWindowHandler;
import com.galdador.c5photo.frag.uicmp.PhotoDownloadHelper;
import com.galdador.c5photo.media.Globfunc;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.CcdEventService;
import com.galdador.c5photo.service.IMediaRouteCallback;
import com.galdador.c5photo.service.IPlayToService;
import com.galdador.c5photo.service.PhotoSyncService;
import com.galdador.c5photo.service.PlayToService;
import com.galdador.c5photo.service.UploadLocalPhotoService;
import com.galdador.c5photo.util.AccountUtils;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.MyAlbumManager;
import com.galdador.c5photo.util.PhotoDownloader;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.c5photo.util.Utility;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.downloader.DownloadStorageHandler;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.ioac.IoacUtility;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.utility.AcerPrimeManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.receiver.TransmissionCountReceiver;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;
import com.galdador.cloudmediacorelib.utility.NewVersionRemindorReceiver;
import com.galdador.cloudmediacorelib.utility.Product;

import igware.protobuf.RpcLayerException;
import igware.vplex.pb.VsDirectoryServiceTypes;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Besides the screen logic, the class supplies the play-to base's hooks: the service action and
 * ServiceConnection for PlayToService, the route id and callback-mode pass-throughs, the cloud
 * state and the menu-show report.
 */
public class MainActivity extends PlayToBaseFragActivity {
    private final String TAG = MainActivity.class.getSimpleName();
    
    
    public static final int FILTER_TYPE_SOURCE_BOTH = 0;
    public static final int FILTER_TYPE_SOURCE_CLOUD_ONLY = 1;
    public static final int FILTER_TYPE_SOURCE_LOCAL_ONLY = 2;

    /**
     * Private what-codes handled by mHandler; the other codes it handles are bare numbers shared
     * with the receivers, the SDK helpers and the fragments. The two sync-request codes carry the
     * sync type for PhotoSyncService in arg1.
     */
    private static final int MSG_START_GET_CLOUDPC_ID = 502;
    private static final int MESSAGE_UPGRADE_STATUS_CHANGED_EVENT = 503;
    private static final int MESSAGE_SYNC_PHOTO_REQUEST = 504;
    private static final int MESSAGE_SYNC_ALBUM_REQUEST = 505;
    private static final int MSG_GOT_CLOUDPC_ID = 506;

    /**
     * Request codes for startActivityForResult; onActivityResult acts on REQUEST_WELCOME and
     * REQUEST_ACCOUNT_CONFIRM, and also on code 1, which startSettingActivityForResult uses when
     * there is no account.
     */
    private static final int REQUEST_WELCOME = 700;
    private static final int REQUEST_INITIAL_SETUP = 701;
    private static final int REQUEST_AUTO_ARCHIEVE = 702;
    private static final int REQUEST_SIGN_IN = 703;
    private static final int REQUEST_ACCOUNT_CONFIRM = 704;

    /**
     * Compared with the title id delivered by onAppUpgradeStatusChange; only an exact match makes
     * mHandler query the premium status again.
     */
    private static final String ACER_CLOUD_TITLE_ID = "YOUR_TITLE_ID";
    

    private Context mContext = null;

    /**
     * Set from getCloudState's client source getCcdiClient() in onCreate, before IoacUtility and
     * every SDK call that needs it.
     */
    private CcdiClient mCcdiClient = null;
    /**
     * onCreate overwrites the -1 with the globally stored id, or 999999 when none is stored;
     * 999999 means no cloud PC is known and -1 marks a destroyed instance. Changes after start-up
     * go through mPsnLocker together with the cached URIs.
     */
    private long mCloudPCId = -1L;
    
    /**
     * Default preferences: the upgrade-status handling reads and writes the premium reference ids,
     * the upgrade flag and the expiration time here.
     */
    private SharedPreferences mSharedPreferences = null;

    private IoacUtility mIoacUtility = null;
    /**
     * Cache for getPicStreamConservation: 0 means unread or conservation off; the conservation
     * broadcast sets 2 for dropping mode and 1 otherwise, and unregistering CcdEventReceiver in
     * onStop puts it back to 0.
     */
    private int mPcsCsvMode = 0;

    private ServiceConnection mServiceConnection = null;

    private AcerPrimeManager mAcerPremiumManager = null;

    /**
     * Both are set only through the upgrade-status path and enablePremium; mIsPrimeUser starts
     * true, so premium stays on until a stored or queried status turns it off.
     */
    private long mPrimeExpirationDate = 0;
    private boolean mIsPrimeUser = true;
    
    /**
     * Built lazily by the three getCloud...Uri getters from mCloudPCId under mPsnLocker; nulling
     * one makes the next getter call rebuild it for the id held at that moment.
     */
    private Uri mCloudMediaUri;
    private Uri mCloudCollectionUri;
    private Uri mCloudAlbumRelationUri;

    /**
     * Its receivers are registered in onStart and unregistered in onStop.
     */
    private DownloadStorageHandler mDownloadStorageHandler;
    private MyAlbumManager mMyAlbumManager;

    /**
     * Static, so every instance and the fragments share them. sEventsAlbumList also serves as the
     * lock whenever the three collections are cleared together.
     */
    public static ArrayList<AdapterAlbumItem> sEventsAlbumList = new ArrayList<AdapterAlbumItem>();
    public static ArrayList<AdapterAlbumItem> sPhotosAlbumList = new ArrayList<AdapterAlbumItem>();
    /**
     * Albums keyed by collection id; deletePhotoItem and deleteAlbumItem remove an entry by that
     * key when a flag-5 album ends up empty.
     */
    public static HashMap<String, AdapterAlbumItem> sAlbumListMap = new HashMap<String, AdapterAlbumItem>();
    public static ArrayList<String> sDateFilterArrayList = null;
    /**
     * Raised in onCreate and lowered in onDestroy; only when it falls to 0 does onDestroy clear
     * the static album data, so a second live instance keeps the lists its fragments use.
     */
    public static int sLaunchReferenceCount = 0; // reference counter of launch

    private CloudPhotoItemFrag mCloudPhotoItemFrag = null;
    private AlbumFrag mAlbumFrag = null;
    /**
     * Handler of the fragment on top, set and cleared by that fragment through setTopFragHandler
     * and clearTopFragHandler. Every forward null-checks it, so a message arriving while no
     * fragment is registered is dropped.
     */
    private Handler mFragHandler = null;

    private PhotoPlayerStarter mOpenPlayer = null;

	private ActionBarHandler mActionBarHandler = null;
    private View mNoSdcardWrapper = null;
    private View mNoContentWrapper = null;
    private View mNoCloudPCView = null;
    private View mFilterBar = null; 
    /**
     * Holds the popup last opened by mFilterListener; the selection listeners dismiss it and
     * onConfigurationChanged passes rotations on to it.
     */
    private FilterWindowHandler mFilterPopWindowHandler = null;

    private View mSourceFilter= null;
    private View mDateFilter= null;
    private View mAlphabetFilter = null;

	/**
	 * One field serves both the user guide and the share guide; onConfigurationChanged picks the
	 * layout to re-inflate from mIsStartAcerShareGuide.
	 */
	private Dialog mGuideDialog = null;
	
    private NewVersionRemindorReceiver mNewVersionRemindorReceiver = null;
    private MediaChangeReceiver mMediaChangeReceiver = null;
    private PSNStatusReceiver mPSNReceiver = null;
    private TransmissionCountReceiver mTransmissionCountReceiver = null;
    private CloudPCStateReceiver mCloudPCStateReceiver = null;
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;

    private CcdEventReceiver mCcdEventReceiver = null;
    
    /**
     * Registered on the external image store in onStart and dropped in onStop; its onChange does
     * nothing.
     */
    private ContentObserver mLocalPhotoObsrever = null;
    
    // Date Filter
    // year-month
    public ArrayList<String> mYearFilterArray = null; 
    /**
     * Built by updateDateFilter: mYearFilterArray lists "any date" and then each year seen, and
     * this map gives the months of each year; the date popup shows them as two levels.
     */
    public HashMap<String, ArrayList<String>> mMonthFilterMap = null;
    
    private boolean mIsTablet = false;
    private boolean mHasAccount = false;

    /**
     * True once initialStart has launched the first fragment with storage present;
     * MediaChangeReceiver uses it to choose between starting the screen and telling the fragment
     * about storage changes.
     */
    private boolean mIsStartFirstFrag = false;
    private boolean mIsStartUserGuide = false;
    /**
     * Read by onConfigurationChanged to decide which guide layout to restore.
     */
    private boolean mIsStartAcerShareGuide = false;
    
    /**
     * Null until GetExtCameraThread stores a lookup result, and again after storage is remounted.
     * A fragment that reads null raises mWaitExtCamBucketId, so the later update message is
     * forwarded to it.
     */
    private String mExtCameraBucketIds = null;
    private GetExtCameraThread mGetExtCameraThread = null;
    private boolean mWaitExtCamBucketId = false;
    /**
     * Set once SDK init reports success; isReady returns it and getAcerShareManager returns null
     * until it is true.
     */
    private boolean mIsCcdInit = false;
    /**
     * True when Sys.checkPortalAvailable fails; onStart then skips the sign-in check, SDK init and
     * every registration.
     */
    private boolean mMiniPortal = false;

    /**
     * Guards mCloudPCId and the three cached URIs, so a reader on another thread never pairs an id
     * with URIs built for a different one.
     */
    private Object mPsnLocker = new Object();
    
    /**
     * Copy of the second-level photo list's arguments, saved by setSecondLevelInfo and cloned
     * again by naviBackToSecondLevel.
     */
    private Bundle mBundle = null; // second level 

    public String mCurrentDateFilterString = null;
    public String mCurrentSortString = null; // ex: sort order
    
    /**
     * Current drawer category: 1 is the photo grid, 2, 7 and 8 are AlbumFrag sort types, and 4
     * makes back on the grid return to the collections. getGAFilterLabel maps 1 and 2 to labels
     * and anything else to "shared_with_me".
     */
    private int mSortType = 1;
	private boolean mIsOnlyAlphabet = false;
    private boolean mIsAlphabet = false;
    /**
     * Allows one re-init after the first SDK timeout; onStop resets it so each start gets its own
     * retry.
     */
    private boolean mIsInitSDKTimeout = false;
    
    /**
     * True from startWelcome or startWelcomeAfterSSO until the welcome result arrives;
     * getIsShowWelcomePage exposes it.
     */
    private boolean mShowWelcomePage = false;
    public int mCurrentSourceFilter = 3; // 1: device  2: cloud  3: both
    /**
     * Set by checkIsStartWelcome when an account exists, the app is not logged in and the portal
     * is in use; the SDK success path then logs in through the portal and clears it.
     */
    private boolean mBackgroundSSOFromPortal = false;
    
    private static final String ALPHABET_ASC = "A - Z";
    private static final String ALPHABET_DESC = "Z - A";
    /**
     * Kept in step with DataManager.mOrderFlag, 0 for ALPHABET_ASC and 1 for ALPHABET_DESC; the
     * share album queries take their sort order from it.
     */
    private String mCurrentAlphabetFilter = ALPHABET_ASC;
    
    private PhotoDownloadHelper mPhotoDownloadHelper = null; // download worker
    
    /**
     * Last known connectivity, sampled when the network receiver is registered; only a change from
     * it is forwarded to the fragment.
     */
    private boolean mNetworkConnected = false;
    private NetworkUtility mNetworkUtility = null;
    
    private AcerShareManager mAcerShareManager; 
    private DataAccessService mDataAccessService = null;
    /**
     * Makes the "launch_ap" event go out on the first successful SDK init of this instance only.
     */
    private boolean mFirstLaunch = true;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View mSunsetInfo, mSunsetToHelp;
    private GestureDetector mGestureDetector;
    private AcerStyleDialog mSunsetDialog;
    /**
     * Static, so shared by all instances; showSunsetDialog sets it, and onBackPressed closes the
     * screen when it is set while the sunset dialog is showing.
     */
    private static boolean mIsExpired = false;
    private Dialog mProgressDialog; 
    private AlertDialog mCancelDownloadDialog;

    /**
     * Bound play-to service and the route callback registered on it; both are cleared on
     * disconnect and by unregisterMediaRouteCallback in onStop.
     */
    private IMediaRouteCallback mMediaRouteCallback;
    private IPlayToService mPlayToService;
    
    
    
    /**
     * Created on the main thread with the other field initialisers, so it runs on the main looper.
     * It drops every message once the activity is finishing, so late posts from threads and
     * receivers do no work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                L.w(TAG, "handleMessage but activity is finishing!");
                return;
            }

            switch (msg.what) {
                // Logged as MSG_PSN_CREATED; obj is the cloud PC id as a Long. When it differs
                // from the current id, the id and all three URIs are replaced inside the lock, so
                // no reader sees the new id with old URIs. The fragments are told either way.
                case 6300: {
                    synchronized (mPsnLocker) {
                        long gotCloudPCId = (Long) msg.obj;
                        L.i(TAG, "MSG_PSN_CREATED:" + gotCloudPCId);
                        if (gotCloudPCId != mCloudPCId) {

                            mCloudPCId = gotCloudPCId;
                            mCloudMediaUri = null;
                            mCloudCollectionUri = null;
                            mCloudAlbumRelationUri = null;
                            getCloudMediaUri();
                            getCloudCollectionUri();
                            getCloudAlbumRelationUri();
                        }
                    }
                    // Sent outside the lock; sendPSNMsg attaches the id it reads from mCloudPCId
                    // at that moment.
                    sendPSNMsg(6300);
                    break;
                }

                // Puts the id back to the 999999 sentinel and drops the URIs without rebuilding
                // them; the next getter call builds them for the sentinel id.
                case 6301:
                	synchronized (mPsnLocker) {
                		mCloudPCId = 999999L; // unspecified
                		mCloudMediaUri = null;
                        mCloudCollectionUri = null;
                        mCloudAlbumRelationUri = null;
                    }
                	sendPSNMsg(6301);
                	break;
                	
                case 6001:
                    L.i(TAG, "receive MSG_IOAC_WAKE_UP_SUCCESS, what = " + msg.what
                          + ", arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
                    // Logged as MSG_IOAC_WAKE_UP_SUCCESS and forwarded only when
                    // dismissWakeupDialog returns true. A fresh Message copies what, args and obj
                    // because the one being dispatched is still in use and cannot be sent again.
                    if (mIoacUtility.dismissWakeupDialog()) {
                        if (!isFinishing() && mFragHandler != null) {
                            Message m = mFragHandler.obtainMessage(msg.what, msg.arg1, msg.arg2,
                                    msg.obj);
                            mFragHandler.sendMessage(m);
                        }
                    }
                    break;
                    
                // Same rule as the success case: the unreachable toast appears only when
                // dismissWakeupDialog returns true.
                case 6002:
                    L.i(TAG, "receive MSG_IOAC_WAKE_UP_TIMEOUT");
                    if (mIoacUtility.dismissWakeupDialog()) {
                        Toast.makeText(getApplicationContext(), R.string.cloud_pc_unreachable,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case 6200:
                    if (mFragHandler != null) {
                        mFragHandler.sendEmptyMessage(6200);
                    }
                    break;
                // Forwarded only while a fragment is waiting, that is after getExtCameraBucketIds
                // returned null; clearing the flag gives the fragment one notice per wait.
                case Def.MSG_UPDATE_EXT_CAMERA_BID:
                    if (mWaitExtCamBucketId && mFragHandler != null) {
                        L.i(TAG, "pass msg MSG_UPDATE_EXT_CAMERA_BID to fragment");
                        mWaitExtCamBucketId = false;
                        mFragHandler.sendEmptyMessage(Def.MSG_UPDATE_EXT_CAMERA_BID);
                    }
                    break;
                    
                case 9998:
                    if (mFragHandler != null) {
                        mFragHandler.sendEmptyMessage(9998);
                    }
                    break;  

                case Def.MSG_FILEOBSERVER_CHANGE:
                    // A camera-folder change (MyFileObserver): the fragment on screen reloads.
                    if (mFragHandler != null) {
                        mFragHandler.sendEmptyMessage(Def.MSG_FILEOBSERVER_CHANGE);
                    }
                    break;
                
                // Usually posted 50 ms later by the SDK listener or the welcome result when no id
                // is known; the lookup itself runs on its own thread.
                case MSG_START_GET_CLOUDPC_ID:
                    new GetCloudPcIdTask().start();
                    break;  
                    
                // obj is a list of upgrade status details, cast without a check; a null or empty
                // list changes nothing.
                case 600012:
                	ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> statusList = (ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail>) msg.obj;
                	if (statusList != null && statusList.size() > 0) {
                	    // The stored expiration and the two comma-joined reference-id lists are
                	    // the previous state that getPrimeStatusDetail merges with the new list.
                	    // An empty stored string splits into a list holding one empty string.
                	    long expirationDateOri = mSharedPreferences.getLong("PREFERENCE_PRIME_EXPIRATION", 0);
                	    ArrayList<String> refCurrentOri = new ArrayList<String>();
                        Collections.addAll(refCurrentOri, mSharedPreferences.getString("PREFERENCE_PREMIUM_REFERENCE_ID", "").split(","));
                        ArrayList<String> refExpiredOri = new ArrayList<String>();
                        Collections.addAll(refExpiredOri, mSharedPreferences.getString("PREFERENCE_PREMIUM_EXPIRE_REFERENCE_ID", "").split(","));
                        AcerPrimeManager.PrimeStatusDetail primeStatusDetail = mAcerPremiumManager.getPrimeStatusDetail(statusList, refCurrentOri, refExpiredOri, expirationDateOri);
                        if (primeStatusDetail != null) {
                        	mPrimeExpirationDate = primeStatusDetail.expirationDate;
                        	// upgradeState 0 turns premium on and any other value turns it off;
                        	// the merged state is then written back with commit, so the next query
                        	// starts from it.
                        	boolean isUpgrade = primeStatusDetail.upgradeState == 0 ? true : false;
                        	enablePremium(isUpgrade);
                        	
                        	SharedPreferences.Editor spe = mSharedPreferences.edit();
                        	spe.putString("PREFERENCE_PREMIUM_REFERENCE_ID", TextUtils.join(",", primeStatusDetail.refCurrent.toArray()));
                        	spe.putString("PREFERENCE_PREMIUM_EXPIRE_REFERENCE_ID", TextUtils.join(",", primeStatusDetail.refExpired.toArray()));
                        	spe.putBoolean("PREFERENCE_PRIME_UPGRADE_STATUS", isUpgrade);
                        	spe.putLong("PREFERENCE_PRIME_EXPIRATION", mPrimeExpirationDate);
                            spe.commit();
                        }
                    }
                	break;
                // Tells the fragments the id with code 6300, then starts a photo sync of type 0.
                case MSG_GOT_CLOUDPC_ID:
                    sendPSNMsg(6300);
                    startSyncPhotos(0);
                    break;
                    
                // Posted from onAppUpgradeStatusChange with the title id in obj.
                case MESSAGE_UPGRADE_STATUS_CHANGED_EVENT:
					String titleId = (String) msg.obj;
					if (titleId != null && titleId.equals(ACER_CLOUD_TITLE_ID)) {
						getPremiumStatus();
					}
					break;
					
	    		// arg1 is the sync type passed on to PhotoSyncService: 0 comes from the refreshes
	    		// and SDK start, 3, 4 and 5 from onSyncStatusChange and the share-sync helpers.
	    		case MESSAGE_SYNC_PHOTO_REQUEST:
                    startSyncPhotos(msg.arg1);
	    			break;
	    		case MESSAGE_SYNC_ALBUM_REQUEST:
                    startSyncAlbum();
	    			break;

				// Closes the screen.
				case 6302:
	    			finish();
	    			break;

	    		// Only logged; arg1 carries the count.
	    		case 7104:
	    			Log.d("MSG_QUEUE_TRANSMISSION_COUNT", "downloadcount :" + msg.arg1);
				break;

                default:
                    break;

            }// end switch
        }// end handleMessage
    };




    /**
     * With a cloud account the button opens settings on its default page; without one it opens the
     * welcome page with sign-in type 0.
     */
    private View.OnClickListener mNoContentBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Sys.isSignedInAcerCloud(MainActivity.this)) {
                startSettingActivityForResult(-1);
            } else {
                startWelcome(0);
            }
        }
    };
    


    /**
     * Watchers for the external camera folders. Keeping them in a field keeps them reachable,
     * since a FileObserver that is garbage collected stops delivering events.
     */
    private ArrayList<FileObserver> mFileObserverList = new ArrayList<FileObserver>();


    /**
     * One listener for the three filter buttons, told apart by view id. Each branch builds a new
     * FilterWindowHandler anchored on the pressed button and bound to the listener that applies
     * the choice; the date popup has two levels, years then months.
     */
    private View.OnClickListener mFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.filter_menu_date) {
                Context context = MainActivity.this;
                mFilterPopWindowHandler = new FilterWindowHandler(context, MainActivity.this, v, FilterWindowHandler.FilterWindowLevel.LevelTwo, mOnFilterClickListener);
                mFilterPopWindowHandler.setItemList(mYearFilterArray);
                mFilterPopWindowHandler.setSecondLayerList(mMonthFilterMap);

                mFilterPopWindowHandler.show();

                // Opening the date popup is reported here; choosing a month reports "filter_date"
                // again from mOnFilterClickListener.
                if (mDataAccessService != null) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("deviceBrand", Build.BRAND);
                    mDataAccessService.reportEvent("appEventTracking", "filter_date",
                            hm);
                }
            }
            else if (v.getId() == R.id.filter_menu_alphabet) {
                Context context = MainActivity.this;
                
                // Fixed two-entry list; mOnAlphabetFilterClickListener matches the chosen row's
                // text against these constants.
                ArrayList<String> optionList = new ArrayList<String>();     
                optionList.add(ALPHABET_ASC);
                optionList.add(ALPHABET_DESC);
                
                mFilterPopWindowHandler = new FilterWindowHandler(context, MainActivity.this, v, FilterWindowHandler.FilterWindowLevel.LevelOne, mOnAlphabetFilterClickListener);
                mFilterPopWindowHandler.setItemList(optionList);
                mFilterPopWindowHandler.show();
            }
            else if (v.getId() == R.id.filter_menu_source) {
                Context context = MainActivity.this;
                
                ArrayList<String> optionList = new ArrayList<String>();     
                // The popup offers only the two choices other than the current one. Example: with
                // 3 (both) it lists device and cloud, with 1 (device) it lists all and cloud. The
                // reported event name follows the current filter too.
                switch (mCurrentSourceFilter) {
                    case 1:
                        optionList.add(getString(R.string.filter_source_all));
                        optionList.add(getString(R.string.filter_source_cloud));
                        
                        if (mDataAccessService != null) {
                            HashMap<String,String> hm= new HashMap<String, String>(); 
                            hm.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking","filter_cloud_local", hm);
                        }                       

                        break;
                    case 2:
                        optionList.add(getString(R.string.filter_source_all));
                        optionList.add(getString(R.string.filter_source_device));
                        
                        if (mDataAccessService != null) {
                            HashMap<String,String> hm= new HashMap<String, String>(); 
                            hm.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking","filter_cloud_cloud", hm);
                        }                           

                        break;
                    case 3:
                        optionList.add(getString(R.string.filter_source_device));
                        optionList.add(getString(R.string.filter_source_cloud));
                        
                        if (mDataAccessService != null) {
                            HashMap<String,String> hm= new HashMap<String, String>(); 
                            hm.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking","filter_cloud_all", hm);
                        }                           

                        break;
                    default:
                        break;
                }
                
                mFilterPopWindowHandler = new FilterWindowHandler(context, MainActivity.this, v, FilterWindowHandler.FilterWindowLevel.LevelOne, mOnSourceFilterClickListener);
                mFilterPopWindowHandler.setItemList(optionList);
                mFilterPopWindowHandler.show();
                
            }
            
            // Sent for every filter button press, labelled by the drawer category rather than by
            // the filter pressed.
            AnalyticsUtil.getInstance().sendEvent("filter",
                    getGAFilterLabel(mSortType), 0L);
        }
    };


    /**
     * Applies an alphabet choice: the label always updates and the popup closes, but the order
     * flag and the album fragment change only when the choice differs from the current order.
     */
    private View.OnClickListener mOnAlphabetFilterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // id_date_text is the row text view in every FilterWindowHandler popup, the alphabet
            // and source rows included.
            TextView goalTextView = (TextView) v.findViewById(R.id.id_date_text);         // selected order
            String getAlphabetFilter = goalTextView.getText().toString();
            String title = "A - Z";
            title = getAlphabetFilter.equals(ALPHABET_ASC) ? "A - Z" : "Z - A";

            TextView filterText = (TextView) mAlphabetFilter.findViewById(R.id.btn_menu_alphabet_label);
            
            filterText.setText(title);
            
            mFilterPopWindowHandler.dismiss();
            
            // Choosing the order already in force does nothing beyond closing the popup.
            if(!mCurrentAlphabetFilter.equals(title)){
                mCurrentAlphabetFilter = title;
                // DataManager.mOrderFlag is static, so the new order is seen by every reader of
                // it.
                DataManager.mOrderFlag = mCurrentAlphabetFilter.equals(ALPHABET_ASC) ? 0 : 1;

                // Only an AlbumFrag on top is told; the grid has no alphabet order.
                Fragment currentFrag = FragComponent.getTopFragment();
                if (currentFrag instanceof AlbumFrag) {
                    ((AlbumFrag)currentFrag).changeAlphabetType();
                }
            }

        }
    };
    

    /**
     * Turns the chosen row's label back into a source code: the device string gives 1, the cloud
     * string 2, and anything else, such as "all", 3.
     */
    private View.OnClickListener mOnSourceFilterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            TextView goalTextView = (TextView) v.findViewById(R.id.id_date_text);         // selected source
            String getSourceFilter = goalTextView.getText().toString();
            
            int source = 3;
            if (getSourceFilter.equals(getString(R.string.filter_source_device))) {
                source = 1;
            }
            else if (getSourceFilter.equals(getString(R.string.filter_source_cloud))) {
                source = 2;
            }

            TextView filterText = (TextView) mSourceFilter.findViewById(R.id.btn_menu_source_label);
            filterText.setText(getSourceFilter);
            
            mFilterPopWindowHandler.dismiss();

            // Only a real change reaches the fragment, and only a CloudPhotoItemFrag on top
            // applies it.
            if (mCurrentSourceFilter != source) {
                mCurrentSourceFilter = source;
                
                Fragment currentFrag = FragComponent.getTopFragment();
                if (currentFrag instanceof CloudPhotoItemFrag) {
                    ((CloudPhotoItemFrag)currentFrag).changeSourceType(mCurrentSourceFilter);
                }
            }

        }
    };

    
    /**
     * Applies a date choice: stops pending image fetches and multi-select on the fragment, builds
     * mCurrentDateFilterString from the button label's year part and the chosen row, then reloads
     * through refreshDataAfterSelectDateFilter.
     */
    private View.OnClickListener mOnFilterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // cancel fetch image
            Fragment currentFrag = FragComponent.getTopFragment();
            // Only a grid fragment has a request queue to cancel.
            if ((currentFrag != null)
                    && (currentFrag instanceof CloudPhotoItemFrag)) {
                ((CloudPhotoItemFrag) currentFrag).CancelRequestQueue();
            }
            
            // leave multi select
            if (mActionBarHandler.isMultiSelect()) {
                leaveMultiSelect();
            }
            
            // Text of the row chosen in the popup's second level.
            TextView goalTextView = (TextView) v.findViewById(R.id.id_date_text);         // filter string, ex: 2015, 01
            String getDateFilter = goalTextView.getText().toString();
            L.d(TAG, "get selected month=" + getDateFilter);
            TextView filterText = (TextView) mDateFilter.findViewById(R.id.btn_menu_date_label);
            String filterString = (String) filterText.getText().toString();
            filterText.setText("filterString=" + filterString);
            // Keeps at most the first four characters of the label read above and appends the row
            // text. Example: a label "2015" and a row "03" give "201503".
            mCurrentDateFilterString = filterString.length() > 4 ? filterString.substring(0, 4) : filterString;
            mCurrentDateFilterString = mCurrentDateFilterString + getDateFilter;
            L.d(TAG, "display to filter string=" + mCurrentDateFilterString);
            filterText.setText(mCurrentDateFilterString);
            
            mFilterPopWindowHandler.dismiss();

            // Runs after the popup closes; without an action-bar menu or its item 29 nothing
            // reloads.
            refreshDataAfterSelectDateFilter();

            if (mDataAccessService != null) {
                HashMap<String,String> hm= new HashMap<String, String>(); 
                hm.put("deviceBrand", Build.BRAND);
                mDataAccessService.reportEvent("appEventTracking","filter_date", hm);
            }
        }

    };

    /**
     * SDK event callbacks. Only the upgrade and sync callbacks act, and both post to mHandler
     * rather than touching state or UI from the calling thread.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {
        @Override
        public void onAppUpgradeStatusChange(String titleId)
                throws RemoteException {
            L.i(TAG, "AppUpgradeStatusChanged ,try to get again");
			Message msg = mHandler.obtainMessage(MESSAGE_UPGRADE_STATUS_CHANGED_EVENT, 0, 0, titleId);
			mHandler.sendMessage(msg);
        }
        
        @Override
        public void onSsoFailed(int arg0) throws RemoteException {
        }

        @Override
        public void onReceiveEndpointMessage(String arg0)
                throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int type, int status)
                throws RemoteException {
        	// Only status 1 triggers a sync. Types 1500 and 80 ask for sync type 3, 81 for 4 and
        	// 82 for 5; the logs name 81 and 82 SYNC_TYPE_SHAREBYME and SYNC_TYPE_SHAREWITHME.
        	if (status == 1) {
        		if (type == 1500 || type == 80) {
        			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 3, 0));
        		}	else if (type == 81) {
    				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 4, 0));
    				Log.i(TAG, "OnSyncStatusChange SYNC_TYPE_SHAREBYME");
        		} else if (type == 82) {
    				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 5, 0));
    				Log.i(TAG, "OnSyncStatusChange SYNC_TYPE_SHAREWITHME");
        		}
        	} 
        }

        @Override
        public void onDriveConnectionChange(long arg0, int arg1, int arg2)
                throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long arg0, int arg1)
                throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long arg0, int arg1, int arg2)
                throws RemoteException {
        }

        @Override
        public void onDriveContentChange(long arg0) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long arg0, int arg1)
                throws RemoteException {

        }

        @Override
        public void onUserSessionChange(UserSession arg0)
                throws RemoteException {
        }

        @Override
        public void onFindSdkUpdate(int arg0) throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

        @Override
        public void onRouteTypeChange(long id, int routeType)
                throws RemoteException {
        }
    };
    
    /**
     * Runs the deletion through the top fragment's own menu handling by passing it menu item 8.
     * The fragment acts before the dialog is dismissed, so it can still read isAlsoDelete.
     */
    private View.OnClickListener mOnConfirmDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            // Without a menu, or without item 8 in it, the dialog only closes and nothing is
            // deleted.
            Menu menu = mActionBarHandler.getMenu();
            if (menu == null) {
            	mConfirmDeleteDialog.dismiss();
            	return;
            }
            
            MenuItem item = menu.findItem(8);
            if (item == null) {
                mConfirmDeleteDialog.dismiss();
                return;
            }
            
            Fragment currentFrag = FragComponent.getTopFragment();
            if (currentFrag != null) {
                if (currentFrag instanceof CloudPhotoItemFrag) {
                    ((CloudPhotoItemFrag)currentFrag).onOptionsItemSelected(item);
                }   
                else if (currentFrag instanceof AlbumFrag) {
                    ((AlbumFrag)currentFrag).onOptionsItemSelected(item);
                }   
            }
            
            mConfirmDeleteDialog.dismiss();
        }
    };

    /**
     * Result of the portal login started by loginForUsingPortal. On 0 the auto-archive welcome
     * screen appears once, tracked by a preference; any other result removes the stored account
     * and reopens the welcome page with type -1.
     */
    private AccountApi.OnLogInListener mUsePortalLogInListener = new AccountApi.OnLogInListener() {
        @Override
        public void onResult(int result) {
            if (result == 0) {
                if (isNeedAutoArchiveGuideUsePortal()) {
                    startWelcomeAfterSSO();
                    setAlreadyAutoArchiveGuideUsePortal();
                }
            } else {
                Utility.removeCurrentAccount(MainActivity.this);
                startWelcome(-1);
            }

        }
    };

    /**
     * Handles a finished PhotoDownloadHelper run. The DownloadRequest passed as object picks the
     * branch by type: 7 shares to other apps, 31 opens the share activity, 39 saves share-with-me
     * photos through UploadLocalPhotoService. A null object or another type does nothing.
     */
    private PhotoDownloadHelper.OnDownloadResultListener mOnDownloadResultListener = new PhotoDownloadHelper.OnDownloadResultListener() {
        @Override
        public void onComplete(ArrayList<AdapterPhotoItem> itemList,
                ArrayList<Uri> uriList, Object object) {
            if (object != null) {
                
                DownloadRequest downloadRequest = (DownloadRequest) object;
                switch (downloadRequest.type) {
                    case 7:
                        // Nothing downloaded means nothing to share.
                        if (uriList == null || uriList.size() == 0) {
                            break;
                        }

                        Intent share = null;
                        // One URI goes out as ACTION_SEND with a single stream; two or more go out
                        // as ACTION_SEND_MULTIPLE.
                        if (uriList.size() == 1) {
                            share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                        }
                        else {
                            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            share.putExtra(Intent.EXTRA_STREAM, uriList);
                        }

                        share.setType("image/*");
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Lets the app picked in the chooser read the URIs it receives.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        
                        Intent chooserIntent = Intent.createChooser(share, mContext.getString(R.string.menu_text_shareto));
                        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(chooserIntent);
                        
                        if (mDataAccessService != null) {
                            
                            HashMap<String,String> hm= new HashMap<String, String>(); 
                            hm.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking","share_out", hm);
                            
                        }
                        break;

                    case 31:
                        boolean shareAlbum = false;

                        // With an album in the request, the downloaded photos become that album's
                        // photo list and an album share opens; otherwise the photos are shared on
                        // their own. The extra tells the share screen which case it is.
                        if (downloadRequest.object != null
                                && downloadRequest.object instanceof AdapterAlbumItem) {
                            AdapterAlbumItem tmpAlbum = (AdapterAlbumItem) downloadRequest.object;
                            tmpAlbum.photoList = itemList;

                            ArrayList<AdapterAlbumItem> tmpList = new ArrayList<AdapterAlbumItem>();
                            tmpList.add(tmpAlbum);
                            AcerShareManager.setSharedAlbumList(tmpList);
                            shareAlbum = true;
                        } else {
                            AcerShareManager.setSharedPhotoList(itemList);
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setClass(MainActivity.this.mContext,
                                AcerShareActivity.class);
                        shareIntent.putExtra(
                                "com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS",
                                (!shareAlbum));

                        MainActivity.this.mContext.startActivity(shareIntent);
                        
                        if (mDataAccessService != null) {
                            HashMap<String,String> hm= new HashMap<String, String>(); 
                            hm.put("deviceBrand", Build.BRAND);
                            mDataAccessService.reportEvent("appEventTracking","acer_share", hm);                            
                        } 
                        break;

                    case 39:
                        if (itemList == null || itemList.size() == 0) {
                            Log.e(TAG, "download share with me photo failed!");
                            break;
                        }

                        // Collects each downloaded item's local copy path; the upload service
                        // receives them as a String array together with action 1.
                        ArrayList<String> tmpList = new ArrayList<String>();
                        for (AdapterPhotoItem photoItem : itemList) {
                            tmpList.add(photoItem.localCopyPath);
                        }
                        
                        Intent intent = new Intent(MainActivity.this, UploadLocalPhotoService.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra("action", 1);
                        String[] photoPath = new String[tmpList.size()];
                        for (int i = 0; i < photoPath.length; i++) {
                            photoPath[i] = tmpList.get(i);
                        }
                        intent.putExtra("local_photo_paths", photoPath);
                        MainActivity.this.startService(intent);
                        
                        // The toast shows how many paths were handed to the upload service.
                        if (photoPath.length > 0) {
                            Toast.makeText(MainActivity.this,
                                    getString(R.string.save_share_with_me_description, photoPath.length),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                        
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onCancel(ArrayList<AdapterPhotoItem> itemList, Object object) {

        }

        @Override
        public void onError(ArrayList<AdapterPhotoItem> itemList, Object object) {

        }
    };


    /**
     * Handles SDK init. -2 and -8 stop here, -1 retries once, and 0 runs the full start-up; any
     * other code skips start-up but still runs the update check at the end. Within start-up the
     * data access service is fetched before the steps that report events, then the album manager,
     * share manager, cloud PC id, event queue, premium status and syncs follow.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            L.d(TAG, "mSDKIniListener result=" + result);
            
            // A result arriving while the activity finishes is ignored.
            if (isFinishing()) {
            	L.w(TAG, "on sdk result but activity is finishing!");
            	return;
            }

            if (result == -2) {
                Log.e(TAG, "invalid title ID");
                return;
            } else if (result == -1) {
                // On the first timeout initSDK runs again and the flag is set, so a second timeout
                // only logs. onStop clears the flag.
                if (!mIsInitSDKTimeout) {
                    Log.w(TAG, "sdk init timeout, init again");
                    initSDK();
                    mIsInitSDKTimeout = true;
                } else {
                    Log.e(TAG, "sdk init timeout!!");
                }

                return;
            } else if (result == -8) {
            	MainActivity.showStoragePermissionDeniedDialog(MainActivity.this);
            	return;
            }
            
            if (result == 0) {
            	// Background sign-in through the portal, prepared by checkIsStartWelcome. When the
            	// portal app's version code is below 3000000 the method returns here, skipping the
            	// rest of start-up and the update check.
            	if (Utils.isUsePortal(mContext)) {
            		if (mBackgroundSSOFromPortal) {
            			int portalVersion = Utility.getVersionCode(MainActivity.this, "com.galdador.ccd");
            			L.d(TAG, "portalVersion is :" + portalVersion);
            			if (portalVersion < 3000000){
            				L.d(TAG, "is use portal and portal < 3.0 return this case");
            				return;
            			}
            			loginForUsingPortal(MainActivity.this);
            			mBackgroundSSOFromPortal = false;
            		}
            	}
            	
                // Starts CcdEventService before the remaining start-up steps.
                initialCcdEventService();

                AnalyticsUtil.getInstance().onStart(MainActivity.this, mCcdiClient);
                
                // mDataAccessService stays null if the SDK reports an illegal state; every event
                // report null-checks it.
                try {
                    mDataAccessService = mCcdiClient.getDataAccessService();
                } catch (AcerCloudIllegalStateException e2) {
                    e2.printStackTrace();
                }

                // Reported once per instance, guarded by mFirstLaunch.
                if (mFirstLaunch && mDataAccessService != null) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("autoArchiveEnabled", Boolean.toString(Sys.isPicStreamChecked(mContext)));
                    hm.put("deviceBrand", Build.BRAND);
                    
                    mDataAccessService.reportEvent("appEventTracking", "launch_ap", hm);
                    mFirstLaunch = false;
                }
                
                // The album manager, the user guide and the empty-file check run only with a cloud
                // account.
                if (mHasAccount) {
                    if (mMyAlbumManager == null) {
                        mMyAlbumManager = new MyAlbumManager(MainActivity.this, mCcdiClient);
                    }

                    showUserGuideIfNeeded();

                    checkEmptyFileinDB();
                }
                
                Sys.checkCloudTableExists(mContext);

                /**** Acer Share ****/
                mIsCcdInit = true;
            	Log.i("AcerShareManager", "try new AcerShareManager() in PhotoBrowserFragActivity CCD SDK init onResult()");
                getAcerShareManager();
                
                // If no id is known, the global preferences may hold one stored by an earlier
                // lookup; failing that, a lookup starts 50 ms later on GetCloudPcIdTask. An id
                // already known from onCreate skips both, and MSG_GOT_CLOUDPC_ID is then not
                // posted.
                if (mCloudPCId == 999999L) {
                    mCloudPCId = Sys.getCloudPCInfoInGlobalSP(MainActivity.this, "cloud_pc_device_id", 999999L);
                    if (mCloudPCId == 999999L) {
                        mHandler.sendEmptyMessageDelayed(MSG_START_GET_CLOUDPC_ID, 50);
                    } else {
                        mHandler.sendEmptyMessage(MSG_GOT_CLOUDPC_ID);
                    }
                } 
                Log.e(TAG, "cloud PC: " + mCloudPCId);

                // These calls go through the SDK's RPC layer and run off the main thread; a
                // failure to create the event queue is logged and the PcsManager step still runs.
                new Thread() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                        	L.w(TAG, "activity is finishing!");
                        	return;
                        }
                        
                        try {
                            mCcdiClient.createEventQueue(mOnCcdiClientEventCallbackListener);

                        } catch (RpcLayerException e) {
                            Log.e(TAG,"mCcdiClient.createEventQueue with error: " + e.toString());
                        } catch (AcerCloudIllegalArgumentException e) {
                            Log.e(TAG,"mCcdiClient.createEventQueue with error: " + e.toString());
                        } catch (AcerCloudIllegalStateException e) {
                            Log.e(TAG,"mCcdiClient.createEventQueue with error: " + e.toString());
                        }

                        // Switches the PicStream index sync-down on when it is off.
                        try {
                            PcsManager pcsManager = mCcdiClient.getPcsManager();
                            if (!pcsManager.isIndexSyncdownEnabled()) {
                                Log.i(TAG, "PicStream index sync down is disabled, enable it");
                                pcsManager.updatePicstreamIndexSyncdown(true);
                            }
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // Queries premium status, asks at once for a photo sync of type 0, then posts the
                // two share syncs 100 ms later.
                getPremiumStatus();
                
                mHandler.sendMessage( mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 0, 0) );
                
                startSyncShareData();
            }

            // The update check and the first-start report run on a worker thread after every
            // result except the early returns above.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    {
                        try {
                            // check update
                            mCcdiClient.checkAppUpdate(MainActivity.this, true);

                            // report first app start to portal
                            if (mCcdiClient.isLoggedIn()) {
                                Sys.reportFirstAppStart(getApplicationContext(), mCcdiClient);
                            }
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    };



    
    /**
     * The view lookups, listeners and two receivers set up here last until onDestroy; everything
     * tied to sign-in and the SDK waits for onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_frag_main);

        mContext = this;
        
        mIsTablet = Sys.isTablet(this);
        
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Starts from the globally stored id, or 999999 when none is stored.
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", 999999L);
        mCcdiClient = getCcdiClient();
        mOpenPlayer = new PhotoPlayerStarter(this);
        
        // IOAC
        mIoacUtility = new IoacUtility(this, mCcdiClient, mHandler);
        
        mDownloadStorageHandler = new DownloadStorageHandler(this, mHandler);
        
        // One download helper per activity, shared by the three share and save entry points.
        mPhotoDownloadHelper = new PhotoDownloadHelper(this);
        
        mExtCameraBucketIds = null;
        mWaitExtCamBucketId = false;
        // The external camera lookup runs off the main thread. It posts MSG_UPDATE_EXT_CAMERA_BID when the ids
        // change; onRestart starts a new one if this one has ended.
        mGetExtCameraThread = new GetExtCameraThread(mHandler);
        mGetExtCameraThread.start();
        
        // The drawer click listener only marks the clicked row selected.
        mActionBarHandler = new ActionBarHandler(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                arg1.setSelected(true);
            }});
        
        // All three filter buttons share mFilterListener, which tells them apart by view id.
        mSourceFilter = findViewById(R.id.filter_menu_source);
        mSourceFilter.setOnClickListener(mFilterListener);
        
        mDateFilter = findViewById(R.id.filter_menu_date);
        mDateFilter.setOnClickListener(mFilterListener);
        
        mAlphabetFilter = findViewById(R.id.filter_menu_alphabet);
        mAlphabetFilter.setOnClickListener(mFilterListener);
        
        mNoContentWrapper = findViewById(R.id.no_content_wrapper);
        mNoSdcardWrapper = findViewById(R.id.no_sdcard_wrapper);  
        mFilterBar = findViewById(R.id.filter_bar);  
        
        mNoCloudPCView = findViewById(R.id.no_cloud_pc_msg);
        ((TextView)mNoCloudPCView.findViewById(R.id.banner_text)).setText(R.string.no_cloudpc_title);
        
        // The no-cloud-PC banner leads to sign-in (welcome type 1) without an account and to
        // device connection with one.
        mNoCloudPCView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mHasAccount) {
                    startWelcome(1);
                }
                else {
                    startConnectDeviceActivity();
                }

            }
        });
        
        // Kept from onCreate to onDestroy, so cloud PC state and transfer counts reach the handler
        // even while stopped.
        registerCloudPCStateReceiver();
        registerTransmissionCountReceiver();
        
        // Runs before onStart launches the first fragment.
        FragComponent.cleanObsoleteFragment(getSupportFragmentManager(), this);
        
        // Each new instance empties the static album data, so it never shows albums loaded by
        // another instance, and counts itself for onDestroy.
        synchronized (sEventsAlbumList) {
            sEventsAlbumList.clear();
            sAlbumListMap.clear();
            sPhotosAlbumList.clear();
            
            sLaunchReferenceCount++;
        }
        
        Sys.startCleanUpService(mContext, "com.galdador.c5photo.cleanupservice", this.getPackageName());

        AnalyticsUtil.getInstance().onCreate();
        
        // The camera count report runs on its own thread; then the sunset bar and the sunset
        // dialog, which compare the current time with the same fixed cut-off.
        sendCameraCountGA();
        setSunsetStatus();
        showSunsetDialog();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // ActionBarHandler gets its post-create step after the activity's own.
        super.onPostCreate(savedInstanceState);
        if (mActionBarHandler != null) {
            mActionBarHandler.onActivityPostCreate();
        }
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Everything below depends on the portal being reachable.
        mMiniPortal = !Sys.checkPortalAvailable(this);
        if (!mMiniPortal) {

            // Decides whether the user guide appears after SDK init.
            mIsStartUserGuide = Sys.isNeedStartWizard(this);
             
            // The listener is installed before initSDK so the init result reaches mSDKIniListener.
            setSDKInitListener(mSDKIniListener);

            // Sign-in state is read again on each start, as it may have changed while stopped.
            mHasAccount = Sys.isSignedInAcerCloud(this);
            
            mShowWelcomePage = false;
            // When the welcome page opens, nothing else in this block runs; onStop's own
            // unregister helpers then find their fields null and skip them.
            if (!checkIsStartWelcome()) {
            	// Premium state from the stored status is applied before the SDK query answers, so
            	// the action bar reflects it at once.
            	initPrimeStatus(mHasAccount);
                // continue to initialize
                initSDK();

                // Launches the first fragment, or shows the no-storage view.
                initialStart();
                
                // Grid layout parameters are reset before the fragments lay out again.
                AdapterPhotoItem.resetGridLayoutParams();                
                mDownloadStorageHandler.registerReceivers();
                registerLocalPhotoContentObserver();
                registerMediaScannerEventReceiver();
                registerCcdEventReceiver();
                registerPSNStatusReceiver();
                registerFileObserver();
                registerNetworkBroadcastReceiver();
                // Publishes mHandler through the static Globfunc.mFragHandler field.
                Globfunc.mFragHandler = mHandler;
 
                // new version remind
                if (Sys.checkNeedRegisterNewVersionReminderReceiver(this, mSharedPreferences)) {
                   // The reminder receiver and the database update happen only when
                   // Sys.checkNeedRegisterNewVersionReminderReceiver says so.
                   registerNewVersionRemindorReceiver();
                   Sys.triggerDbUpdate(this, mSharedPreferences);
                }
                
                // Acer Share
                getAcerShareManager();
                
                // The drawer title is the name of the first cloud account found.
                if (mHasAccount) {
                	Account[] accouts = AccountUtils.getAcerCloudAccounts(this);
                	if (accouts != null && accouts.length > 0) {
                		String account = accouts[0].name;
	    				mActionBarHandler.setDrawerTitle(account);
                	}
                }
                
                // Checks for an external storage change with a PhotoDownloader bound to mHandler.
                PhotoDownloader pd = new PhotoDownloader(mContext, mHandler);
                pd.checkExternalStorageChanged();
                
                // change drawer item selected
                mActionBarHandler.changeDrawerItemSelected(mSortType);
            }
        } // end if (!mMiniPortal) 
        
    }
    
    
    /**
     * onCreate's lookup thread may have ended; a new one runs so bucket ids that changed while
     * stopped are picked up, and never two at once.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        
        if ((mGetExtCameraThread == null)
                || !mGetExtCameraThread.isAlive()) {
            mGetExtCameraThread = new GetExtCameraThread(mHandler);
            mGetExtCameraThread.start();
        } 
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        
        // Grid spacing is redone before super, for portrait and landscape only.
        if ((config.orientation == Configuration.ORIENTATION_PORTRAIT)
                || (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            Fragment currentFrag = FragComponent.getTopFragment();
            if (currentFrag instanceof CloudPhotoItemFrag) {
                ((CloudPhotoItemFrag)currentFrag).setupGridViewSpacing();
            }
        }        
        
        super.onConfigurationChanged(config);
        
        if (mActionBarHandler != null) {
            mActionBarHandler.onConfigureChange(config);
        }
        
        if(mFilterPopWindowHandler != null){
            mFilterPopWindowHandler.onConfigurationChanged(config);
        }

        // setContentView replaces the guide's views, so the got-it listener has to be attached
        // again after re-inflating.
        if ((mIsStartUserGuide || mIsStartAcerShareGuide) && mGuideDialog != null
                && mGuideDialog.isShowing()
                && ((config.orientation == Configuration.ORIENTATION_PORTRAIT)
                || (config.orientation == Configuration.ORIENTATION_LANDSCAPE))) {
    
            if (mIsStartAcerShareGuide) {
                mGuideDialog.setContentView(R.layout.acer_share_user_guide_layout);
            } else {
                mGuideDialog.setContentView(R.layout.wizard_user_guide_layout);
            }   

            Button wizardGotItButton = (Button) mGuideDialog.findViewById(R.id.wizard_got_it_btn);
            wizardGotItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGuideDialog.dismiss();
                    
                    if (mIsStartAcerShareGuide) {
                        Utility.finishAcerShareWizard(mContext);
                    } else {
                        Sys.finishStartWizard(mContext);
                    }
                }
            });
        }
    }
    
    @Override
    public void onStop() {
        L.e(TAG, "onStop!!");

        // The URIs are rebuilt on next use, from the id current at that time.
        synchronized (mPsnLocker) {
            mCloudMediaUri = null;
            mCloudCollectionUri = null;
            mCloudAlbumRelationUri = null;
        }
        
        // Drops pending wake-up messages so no result lands on a stopped screen.
        if (mHandler != null) {
            mHandler.removeMessages(6000);
            mHandler.removeMessages(6001);
            mHandler.removeMessages(6002);
        }

        // Undoes the onStart registrations, in any order since each is independent.
        unregisterLocalPhotoContentObserver();
 
        unregisterCcdEventReceiver();

        unregisterPSNStatusReceiver();
        
        unregisterMediaScannerEventReceiver();
        
        unregisterNewVersionRemindorReceiver();
        
        unregisterNetworkBroadcastReceiver();
        
        mDownloadStorageHandler.unregisterReceivers();
        unregisterMediaRouteCallback();

        unRegisterFileObserver();

        // Releases the share manager; getAcerShareManager builds a new one when it finds it
        // released.
        destoryAcerShareManager();
        
        super.onStop();
        
        // The next start gets its own SDK timeout retry.
        mIsInitSDKTimeout = false;

        AnalyticsUtil.getInstance().onStop(this);
    }
    
    
    @Override
    public void onDestroy() {
        L.e(TAG, "onDestroy!!");
        super.onDestroy();
        // Disconnects the DLNA binder created by getDlnaClient, if it was ever created.
        if (mDlnaBinder != null) {
            mDlnaBinder.doDisconnect();
        }
        
        AdapterPhotoItem.resetGridLayoutParams();
        
        // Counterpart of the increment in onCreate.
        sLaunchReferenceCount--;
        
        unregisterCloudPCStateReceiver();
        unregisterTransmissionCountReceiver();
        
        // -1 rather than the 999999 sentinel marks this instance as destroyed.
        mCloudPCId = -1L; // unspecified
        
        // Only the last live instance clears shared data: photos are unlinked from their albums,
        // photo lists emptied, and the event list and album map cleared. sPhotosAlbumList is left
        // as it is.
        if (sLaunchReferenceCount == 0) {
            FragComponent.setTopFragment(null);
            
            synchronized (sEventsAlbumList) {
                if (sEventsAlbumList != null) {
                    for (AdapterAlbumItem item : sEventsAlbumList) {
                        if (item != null) {
                            ArrayList<AdapterPhotoItem> photoItems = item.photoList;
                            if (photoItems != null) {
                                for (AdapterPhotoItem photoItem : photoItems) {
                                    if (photoItem != null) {
                                        photoItem.parent = null;
                                    }
                                }
                                item.photoList.clear();
                            }
                        }
                    }
                    
                    sEventsAlbumList.clear();
                }
                
                if (sAlbumListMap != null) {
                    sAlbumListMap.clear();
                }
            }
        }
        
        AnalyticsUtil.getInstance().onDestroy();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mActionBarHandler != null) {
		    mActionBarHandler.setMenu(menu);
		    mActionBarHandler.createActionMenu();		
		}
		
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Action 1 with the given sync type; startSyncAlbum uses action 3 with type 0.
	 */
	public void startSyncPhotos(int operate) {
        startSyncService(1, operate);
    }
    
    public void startSyncAlbum() {
        startSyncService(3, 0);
    }

    public void startSyncService(int action, int operate) {
        // Explicit intent to PhotoSyncService in this package; the action and the sync type travel
        // as extras.
        Intent intent = new Intent(this, PhotoSyncService.class);
        intent.setPackage(getPackageName());
        intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", action);
        intent.putExtra("com.galdador.c5photo.extra.EXTRA_SYNC_TYPE", operate);
        startService(intent);
    }

	/**
	 * Counts the camera folder's files off the main thread and reports the count only when it is
	 * above 0.
	 */
	private void sendCameraCountGA() {
	    new Thread() {
            @Override
            public void run() {
                int camera_files = Utility.getDCIMFilesCount();
                if (camera_files > 0) {
                    L.d(TAG, "camera_files:" + camera_files);
                    AnalyticsUtil.getInstance().sendEvent("total_count", "camera", camera_files);
                }
            }
        }.start();
	}

	/**
	 * Stores the state and pushes it to the action bar.
	 */
	private void enablePremium(boolean enable) {
		Log.i(TAG, "Enable premium with enable:" + enable);
		mIsPrimeUser = enable;
    	mActionBarHandler.setPremiumServiceStatus(enable);
	}
	
    // start another activity to display welcome page
    // this activity will be stopped
    public void startWelcome(int startType) {
        // Cleared by onActivityResult when the welcome page returns; startType travels as
        // "extra_signin_type", and callers pass -1, 0 or 1.
        mShowWelcomePage = true;
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("extra_signin_type", startType);
        startActivityForResult(intent, REQUEST_WELCOME);
    }

    /**
     * Like startWelcome, but asks for screen 1 instead of passing a sign-in type.
     */
    private void startWelcomeAfterSSO() {
        mShowWelcomePage = true;
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("extra_show_screen", 1);
        startActivityForResult(intent, REQUEST_WELCOME);
    }
    
    /**
     * Returns true only with no cloud account and no earlier choice to sign in later; the welcome
     * page is then open and onStart skips start-up. With an account that is not logged in, the
     * portal case marks a background sign-in and other cases open the account confirmation; both
     * return false so start-up continues.
     */
    private boolean checkIsStartWelcome() {
        boolean ret = false;
        if (!mHasAccount) {
            if (!Sys.isSignInLater(this)) {

                Log.i(TAG, "Acer Cloud is not signed in, show welcome page");

                startWelcome(-1);
                ret = true;
            }
        } else { // here has acer id
            AccountApi component = new AccountApi(this);
            if (component.isLoggedIn()) {
                Log.i(TAG, "Photo had been signed in, start query");
            } else {
                if (Utils.isUsePortal(this)) {
                    Log.i(TAG, "Using Acer portal and has account, start query all photos");
                    mBackgroundSSOFromPortal = true;
                }
                else {
                    Intent intent = new Intent(mContext, AccountConfirmActivity.class);
                    startActivityForResult(intent, REQUEST_ACCOUNT_CONFIRM);
                }
            }
        }

        return ret;
    }
    
    /**
     * Creates and shows the photo grid only the first time; later calls do nothing. Without an
     * account the date filter shows, the alphabet filter hides, the filters reset and the category
     * becomes 1. The album source argument is 2 with an account and 1 without.
     */
    private void launchMainFragment(int nth) {        
        
        if (mCloudPhotoItemFrag == null) {
        	mCloudPhotoItemFrag = new CloudPhotoItemFrag();

    		if(!mHasAccount){
    			showDateFilter(true);
	    		showAlphabetFilter(false);
	            resetFilters(false,false,false); 
	            mSortType = 1;
    		}

    		Fragment frag = mCloudPhotoItemFrag;
        	Bundle data = new Bundle();
        	data.putBoolean("LibCheck", true);
        	data.putInt("intent_album_source", mHasAccount ? 2 : 1);
	        frag.setArguments(data);
	            
	        FragComponent.setFragment(R.id.details, frag, nth, this);
	        
        }
    }

    private void initialStart() {

        // With storage: marks the first fragment started, makes sure the save folder exists and
        // shows the grid. Without: tells the download manager the card is gone and shows the
        // no-storage view; MediaChangeReceiver calls this again once scanning finishes.
        if (Sys.isExternalStorageAvailable()) {
            mIsStartFirstFrag = true;
            
            hideNoSdcardWrapper();

            // photo save path
            prepareSavePath();
            
            launchMainFragment(1);
        } else {
            mIsStartFirstFrag = false;
            
            DownloadManager dm = new DownloadManager(MainActivity.this);
            dm.actionSdcardRemoved();
            
            showNoSdcardWrapper();
        }
    }

    /**
     * Starts CcdEventService by explicit class within this package.
     */
    private void initialCcdEventService() { 
        Intent startServiceIntent = new Intent();
        startServiceIntent.setPackage(getPackageName());
        startServiceIntent.setClass(this, CcdEventService.class);
        mContext.startService(startServiceIntent);
    }

    
    /**
     * Creates the save folder and its parents when missing; the result of mkdirs is not checked.
     */
    public void prepareSavePath() {
        File savePath = new File(Def.ACERCLOUD_PICSTREAM_FOLDER);
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
    }


    /**
     * Re-reads the stored id; on a change it replaces the id and drops the URIs, then builds any
     * URI that is null, and returns whether the id changed. Example: 999999 held and 42 stored
     * gives true, with all three URIs built for 42. The getters take the same lock again, which
     * Java monitors allow.
     */
    public boolean checkCloudPCIdChange() {
        synchronized (mPsnLocker) {
            long psnId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", 999999L);
            boolean changed = mCloudPCId != psnId;
            
            if (changed) {
                L.d(TAG, "cloudPCId change of invalid: globalCloudPCId = " + psnId + " mCloudPCId = " + mCloudPCId);
                mCloudPCId = psnId;
                mCloudMediaUri = null;
                mCloudCollectionUri = null;
                mCloudAlbumRelationUri = null;
            }
                          
            if (mCloudMediaUri == null) {
                getCloudMediaUri();
            }

            if (mCloudCollectionUri == null) {
                getCloudCollectionUri();
            }
            
            if (mCloudAlbumRelationUri == null) {
                getCloudAlbumRelationUri();
            }
            
            return changed;
        }
    }

    /**
     * Sends the code with the current id as obj. The album fragment's handler also gets it when
     * AlbumFrag is not on top, so a hidden album list learns of the change; the top fragment's
     * handler gets it in every case.
     */
    private void sendPSNMsg(int what) {
    	if (isFinishing()) return;
    	
        boolean isFstLevel = false;
        Fragment currentFrag = FragComponent.getTopFragment();
        if (currentFrag instanceof AlbumFrag) {
            isFstLevel = true;
        }
        
        if (!isFstLevel) {
            Handler handler = mAlbumFrag == null ? null : mAlbumFrag.getHandler();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(what, mCloudPCId));
            } 
        }
        
        if (mFragHandler != null) {
            mFragHandler.sendMessage(mFragHandler.obtainMessage(what, mCloudPCId));
        } 
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        return super.onKeyDown(keyCode, event);
    }  

    /**
     * Back handling in order: no storage closes the screen, an open drawer closes, the grid may
     * consume back, and in category 4 back returns to the collections. AlbumFrag either consumes
     * back or goes to all photos, and never reaches the default back.
     */
    @Override
    public void onBackPressed() { 
        
        if (!Sys.isExternalStorageAvailable()) {
            finish();
        }
        else {

        	if (mActionBarHandler.closeDrawerIfOpened()) {
        		return;
        	}

        	Fragment currentFrag = FragComponent.getTopFragment();

        	if (currentFrag instanceof CloudPhotoItemFrag) {
        		if (((CloudPhotoItemFrag)currentFrag).onBackKey()) {
        			return;
        		}
        		
        		if (mSortType == 4) {
        		    navigateBackToCollections();
        		    return;
        		}
        	} else if (currentFrag instanceof AlbumFrag) {
        		if (!((AlbumFrag)currentFrag).onBackKey()) {
        		    navigateToAllPhotos();
        		} 
        		return;
        	}
        	
        	// With the expired sunset dialog up the screen finishes, though the filter reset and
        	// default back still follow.
        	if (mIsExpired && mSunsetDialog != null && mSunsetDialog.isShowing()) {
        	    finish();
        	}
            // Filters are reset before the default back leaves the current fragment.
            resetFilters(false,false,false);

        	super.onBackPressed();
        }
    }
    
    /**
     * True when the intent came from the share notification. The extra is removed, so a later
     * onResume with the same intent does not navigate again.
     */
    private boolean isLaunchFromAcerShareNotification(Intent intent) {
        
        boolean ret = false;
        if (intent != null) {
            String action = intent.getStringExtra("com.galdador.c5photo.service.EXTRA_ACTION");
            if (action != null && action.equals("com.galdador.c5photo.service.EXTRA_INTENT_FROM_ACER_SHARE_NOTIFICATION")) {
            	ret = true;
            	intent.removeExtra("com.galdador.c5photo.service.EXTRA_ACTION");
            }
            
        }
        
        return ret;
    }
    
    /**
     * A fragment still attached to a host cannot be added a second time, so a new one replaces it;
     * a detached one is reused.
     */
    private void navigateToAllPhotos() {
        if (mCloudPhotoItemFrag == null || mCloudPhotoItemFrag.getHost() != null)
        	mCloudPhotoItemFrag = new CloudPhotoItemFrag();
    	
        Fragment newFrag = mCloudPhotoItemFrag;
        // Category 1 resets the filters and sets mSortType before the drawer highlight is updated.
        changeDrawerItemSate(newFrag, 1);
        mActionBarHandler.changeDrawerItemSelected(mSortType);
        FragComponent.setFragment(R.id.details, newFrag, 2, this);
    }
    
    private void navigateBackToCollections() {
        if (mAlbumFrag == null || mAlbumFrag.getHost() != null)
        	mAlbumFrag = new AlbumFrag();
    	
        // The category comes from the album fragment's own tab menu.
        mSortType = mAlbumFrag.getTabMenuCurrentSortType();
        Fragment newFrag = mAlbumFrag;
        mActionBarHandler.setCurrentSortingType(mSortType);
        changeDrawerItemSate(newFrag, mSortType);
        
        FragComponent.setFragment(R.id.details, newFrag, 2, this);
    }
    
    /**
     * Reuses or creates the grid with a copy of mBundle; setSecondLevelInfo has to run first,
     * since a null mBundle makes clone() throw.
     */
    private void naviBackToSecondLevel() {
        if (mCloudPhotoItemFrag == null)
            mCloudPhotoItemFrag = new CloudPhotoItemFrag();
        
        Fragment newFrag = mCloudPhotoItemFrag;
        changeDrawerItemSate(newFrag, mSortType);
        newFrag.setArguments((Bundle) mBundle.clone());
        FragComponent.setFragment(R.id.details, newFrag, 2, this);
    }
    
    /**
     * Opens AlbumFrag in category 7; changeDrawerItemSate shows the share guide first while it is
     * still needed.
     */
    private void navigrateToSWM() {
        if (mAlbumFrag == null || mAlbumFrag.getHost() != null)
        	mAlbumFrag = new AlbumFrag();
    	
    	mSortType = 7;
    	
        Fragment newFrag = mAlbumFrag;
        mActionBarHandler.setCurrentSortingType(mSortType);
        changeDrawerItemSate(newFrag, mSortType);

        FragComponent.setFragment(R.id.details, newFrag, 2, this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the next getIntent in onResume see the new extras.
        setIntent(intent);
        super.onNewIntent(intent);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Checked on every resume; the extra is consumed by the first match.
        if (isLaunchFromAcerShareNotification(getIntent())) {
        	navigrateToSWM();
        }
    }
    
    /**
     * Registered in onCreate and kept until onDestroy.
     */
    private void registerCloudPCStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");
        filter.addAction("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED");
        mCloudPCStateReceiver = new CloudPCStateReceiver();
        registerReceiver(mCloudPCStateReceiver, filter);
    }
    
    private void unregisterCloudPCStateReceiver() {
        if (mCloudPCStateReceiver != null) {
            unregisterReceiver(mCloudPCStateReceiver);
            mCloudPCStateReceiver = null;
        }
    }
    
    private void registerLocalPhotoContentObserver() {
        if (mLocalPhotoObsrever == null) {
            // The observer dispatches on mHandler; its onChange does nothing.
            mLocalPhotoObsrever = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                }
            };
        }

        // true also watches URIs below the images URI.
        mContext.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mLocalPhotoObsrever);
    }

    private void unregisterLocalPhotoContentObserver() {
        if (mLocalPhotoObsrever != null) {
            mContext.getContentResolver().unregisterContentObserver(mLocalPhotoObsrever);
            mLocalPhotoObsrever = null;
        }
    }

	 /**
	  * Registered once per start; eject, mount and scan-finished events drive MediaChangeReceiver.
	  */
	 private void registerMediaScannerEventReceiver() {
	     if (mMediaChangeReceiver == null) {
	         mMediaChangeReceiver = new MediaChangeReceiver();
	         IntentFilter intentFilter = new IntentFilter();
	         intentFilter.addAction(Intent.ACTION_MEDIA_EJECT); 
	         intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	         intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	         // Media broadcasts carry a file: data URI, and a filter without that scheme would not
	         // match them.
	         intentFilter.addDataScheme("file"); 
	         registerReceiver(mMediaChangeReceiver, intentFilter);
	     }	    
	}

	private void unregisterMediaScannerEventReceiver() {
	     if (mMediaChangeReceiver != null) {
	         unregisterReceiver(mMediaChangeReceiver);
	         mMediaChangeReceiver = null;
	     }
	}

    /**
     * Only registered when onStart's version-reminder check asks for it; onStop's unregister
     * null-checks the field.
     */
    private void registerNewVersionRemindorReceiver() {
        if (mNewVersionRemindorReceiver == null) {
            mNewVersionRemindorReceiver = new NewVersionRemindorReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.c5photo.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_PHOTO");
            registerReceiver(mNewVersionRemindorReceiver, intentFilter);
        }
    }

	private void unregisterNewVersionRemindorReceiver() {
	     if (mNewVersionRemindorReceiver != null) {
	         unregisterReceiver(mNewVersionRemindorReceiver);
	         mNewVersionRemindorReceiver = null;
	     }
	}

	/**
	 * Unlike most register helpers it does not check for an existing receiver; onStop is its only
	 * counterpart.
	 */
	private void registerCcdEventReceiver() {
	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdador.c5photo.action.ACTION_PICSTREAM_SYNC_COMPLETE");
        intentFilter.addAction("com.galdador.c5photo.action.ACTION_MEDIA_SYNC_COMPLETE");
        intentFilter.addAction("com.galdador.ccd.action.ACTION_PICSTREAM_CONSERVATION_CHANGE");
        intentFilter.addAction("com.galdador.ccd.action.ACTION_DEVICE_IS_UNLINKED");
        intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        intentFilter.addAction("com.galdador.c5photo.AccountReceiver.ACTION_ACCOUNT_LOGOUT_FINISH");

        mCcdEventReceiver = new CcdEventReceiver();
        registerReceiver(mCcdEventReceiver, intentFilter);
	}
    
	private void unregisterCcdEventReceiver() {
	    if (mCcdEventReceiver != null) {
	        unregisterReceiver(mCcdEventReceiver);
	        mCcdEventReceiver = null;
	    }
	    
	    // Makes getPicStreamConservation read the stored mode again after the next start.
	    mPcsCsvMode = 0;
	}
	
	 private void registerPSNStatusReceiver() {
        if (mPSNReceiver == null) {
            mPSNReceiver = new PSNStatusReceiver();
            // The receiver posts its status to mHandler.
            mPSNReceiver.setHandler(mHandler);
            registerReceiver(mPSNReceiver, mPSNReceiver.getIntentFilter());
        }
    }

    private void unregisterPSNStatusReceiver() {
        if (mPSNReceiver != null) {
            unregisterReceiver(mPSNReceiver);
            mPSNReceiver = null;
        }
    }

    
    private void registerTransmissionCountReceiver() {
        if (mTransmissionCountReceiver == null) {
            mTransmissionCountReceiver = new TransmissionCountReceiver();
            mTransmissionCountReceiver.setHandler(mHandler);
            // Registered in onCreate with filter type 2 and unregistered in onDestroy.
            registerReceiver(mTransmissionCountReceiver, mTransmissionCountReceiver.getIntentFilter(2));
        }
    }
    
    private void unregisterTransmissionCountReceiver() {
        if (mTransmissionCountReceiver != null) {
            unregisterReceiver(mTransmissionCountReceiver);
            mTransmissionCountReceiver = null;
        }
    }
    
    private void registerNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver == null) {
            if (mNetworkUtility == null) {
                mNetworkUtility = new NetworkUtility(this);
            }
            // Samples the state before registering, so the first broadcast counts only if it
            // reports a change.
            mNetworkConnected = mNetworkUtility.isNetworkConnected();
            
            mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mNetworkChangeBroadcastReceiver, filter);
        }
    }

    private void unregisterNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver != null) {
            unregisterReceiver(mNetworkChangeBroadcastReceiver);
            mNetworkChangeBroadcastReceiver = null;
        }
    }
    
   
    public ActionBarHandler getActionBarHandler() {
        return mActionBarHandler;
    }
    
    
    /**
     * -1 when the view is missing, otherwise a View visibility constant.
     */
    public int getNoContentViewVisibility() {
        return mNoContentWrapper != null ? mNoContentWrapper.getVisibility() : -1;
    }
    
    
    /**
     * Picks the summary: at the first level types 7 and 8 get none, at the second level 8 and 9
     * get none; otherwise a known cloud PC gives the no-content summary and the 999999 sentinel
     * the no-cloud-PC message. Example: first level, type 2, id 999999 gives message_no_cloud_pc.
     * The button title is always 0 here, so the button stays hidden.
     */
    public void showNoContetView(boolean isShow, boolean isFstLevel, int type) {
        if (isShow) {
            int title = R.string.camera_roll_no_photo_title;
            int summery = 0;
            int btn1Txt = 0;
            
            if (isFstLevel) {
                if (type == 8 || type == 7) {
                    summery = 0;
                }
                else if (mCloudPCId != 999999L) {
                    summery = R.string.no_content_summary;
                }
                else {
                    summery = R.string.message_no_cloud_pc;
                }
            }
            else {
                if (type == 9 || type == 8) {
                    summery = 0;
                }
                else if (mCloudPCId != 999999L) {
                    summery = R.string.no_content_summary;
                }
                else {
                    summery = R.string.message_no_cloud_pc;
                }
            }
            
            setupNoContetView(true, title, summery, btn1Txt);
        }
        else {
            setupNoContetView(false, 0, 0, 0);
        }
    }

    private void setupNoContetView(boolean isShow, int title, int summery, int btn1Title) {
        if (mNoContentWrapper != null) {
            if (isShow) {
                mNoContentWrapper.setVisibility(View.VISIBLE);
                ((TextView) mNoContentWrapper.findViewById(R.id.id_no_photo_title)).setText(title);
                // A summary of 0 clears the text rather than keeping an old one.
                if (summery > 0) {
                    ((TextView) mNoContentWrapper.findViewById(R.id.id_no_photo_content))
                    .setText(summery);
                }
                else {
                    ((TextView) mNoContentWrapper.findViewById(R.id.id_no_photo_content))
                    .setText("");
                }
                Button btn1 = ((Button) mNoContentWrapper.findViewById(R.id.id_no_content_button1));
                
                // The button and its listener appear only for a non-zero title.
                if (btn1Title != 0) {
                	btn1.setVisibility(View.VISIBLE);
                    
                    btn1.setText(btn1Title);
                    btn1.setOnClickListener(mNoContentBtnClickListener);
                } else {
                	btn1.setVisibility(View.GONE);
                }
                
            } else {
                mNoContentWrapper.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Opens TransmissionFragActivity with direction 1.
     */
    public void enterTransmissionActivity() {
        Bundle data = new Bundle();

        data.putInt("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 1);
        
        Intent intent = new Intent();
        intent.putExtras(data);
        intent.setClass(this, TransmissionFragActivity.class);
        startActivity(intent);
    }

    
    @Override
    public int getCloudState() {
        // 4 when there is no SDK client.
        int ret = 4; // unspecified
        if (mCcdiClient != null) {
            ret = Utility.getCloudState(getApplicationContext(), mCcdiClient);
        }
        
        return ret;
    }
    
    /**
     * Online means state 2 or 3 from getCloudState.
     */
    public boolean isPSNOnline() {
        int cloudState = getCloudState();
        return ((cloudState == 2)
                || (cloudState == 3));
    }

   
    /**
     * Thin delegates to IoacUtility.
     */
    public int checkIOAC(int from, int action, Object object) {
        return mIoacUtility.checkIOAC(from, action, object);
    }


    public boolean checkNetworkAndIOAC(int from, int action, Object object) {
    	return mIoacUtility.checkNetworkIoac(from, action, object);
    	
    }
    
    public boolean checkNetwork() {
        return mIoacUtility.checkNetwork();
    }
    
    /**
     * Read under the lock, so a caller on another thread gets the value written together with the
     * URIs.
     */
    public long getCloudPCId() {
        synchronized (mPsnLocker) {
            return mCloudPCId;
        }
    }

    /**
     * Returns 0 and resets the cache when camera roll sync is off. Otherwise returns the cached
     * mode, read from the global "pcs_storage_conservation" setting while the cache is 0; a stored
     * 0 is therefore read again on every call.
     */
    public int getPicStreamConservation() {
        if (!AccountUtils.isCameraRollStreamSync(this)) {
		    mPcsCsvMode = 0;
            return mPcsCsvMode;
        }
		
        if (mPcsCsvMode == 0) {
            mPcsCsvMode = GlobalPreferencesManager.getInt(this,
                    "pcs_storage_conservation",
                    0);
        }

        return mPcsCsvMode;
    }
    
    public void setTopFragHandler(Handler handler) {
        mFragHandler = handler;
    }

    /**
     * Clears only when the caller's handler is still the registered one, so a fragment going away
     * does not remove the handler of the fragment that replaced it.
     */
    public void clearTopFragHandler(Handler handler) {
        if (mFragHandler == handler) {
            mFragHandler = null;
        }
    }

    public PhotoPlayerStarter getObjOpenPlayer() {
        return mOpenPlayer;
    }

    /**
     * Shown by the screens whose SDK start failed because the storage permission was denied (init
     * result -8). The app can't work without it: Settings opens the app's page of the system
     * settings to grant it, and either button closes the calling screen.
     */
    public static void showStoragePermissionDeniedDialog(final android.app.Activity activity) {
        // An absent or finishing activity can no longer host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.storage_permission_denied_title)
                .setMessage(R.string.storage_permission_denied_message)
                .setCancelable(false)
                .setPositiveButton(R.string.storage_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page for the calling activity's package.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Stored with commit, so the value is on disk when the method returns.
     */
    private void setMediaRejectFlag(boolean need) {
        mSharedPreferences.edit().putBoolean("com.galdador.mediasuite.key.MEDIA_BAD_REJECT", need).commit();
    }
    


    public void showNoSdcardWrapper() {
        mNoSdcardWrapper.setVisibility(View.VISIBLE);
    }
    
    public void hideNoSdcardWrapper() {
        mNoSdcardWrapper.setVisibility(View.GONE);
    }
    

 
    /**
     * Enough only when free space is strictly larger: 100 free for 100 needed is not enough and
     * shows the toast.
     */
    public boolean checkFreeSpace(long useSpace) {
        String downloadPath = Sys.getDownloadStorageLocation(this);
        long space = Sys.getSDFreeSpace(downloadPath);
        
        boolean enough = space > useSpace;
        if (!enough) {
            Log.d(TAG, "SD Free Space :" + space + ", useSpace:" + useSpace);
            Toast.makeText(this, R.string.message_no_enough_space, Toast.LENGTH_LONG).show();
        }
        
        return enough;
    }
    
    /**
     * Resets an album to empty: its cover, ids, media type and URLs are cleared. collectionId is
     * also cleared for flag-1 albums from source 2 and kept for all others.
     */
    private static void clearAlbumField(AdapterAlbumItem albumItem) {
        albumItem.resetAlbum();
        albumItem.id = 0L;
        albumItem.objectId = null;
        albumItem.mediaType = 0;
        albumItem.thumbUrl = null;
        albumItem.url = null;
        
        if ((albumItem.flag == 1)
         && (albumItem.source == 2)) {
            albumItem.collectionId = null;
        }       
    }
    
    /**
     * Removes one item from its parent album and keeps the album's totals and cover in step.
     * Example: 3 photos with size 30, removing a photo of size 10, leaves 2 photos and size 20. A
     * null item, map, parent or parent list returns without change.
     */
    public static void deletePhotoItem(AdapterPhotoItem photoItem) {
        if (photoItem == null 
         || sAlbumListMap == null) {
            return;
        }
        
        AdapterAlbumItem albumItem = photoItem.parent;
        if (albumItem == null 
         || albumItem.photoList == null) {
            return;
        }
        ArrayList<AdapterPhotoItem> list = albumItem.photoList;
        
        // mediaType 0 counts as a photo and 2 as a video; any other type changes neither count.
        if (photoItem.mediaType == 0) {
            albumItem.photoCount--;
        }
        else if (photoItem.mediaType == 2) {
            albumItem.videoCount--;
        }
        // Size never goes below 0.
        albumItem.size -= photoItem.size;
        if (albumItem.size < 0) {
            albumItem.size = 0;
        }
        
        // The item is unlinked before removal, so it no longer points at the album.
        photoItem.parent = null;
        
        list.remove(photoItem);
        
        // Three outcomes: an emptied flag-5 album leaves the list and leaves the map under the
        // item's collection id; any other emptied album is reset, leaves the list, stays in the
        // map and gets refreshType 2; otherwise, if the removed item was the cover, the first
        // remaining item becomes the cover.
        if ((list.size() == 0) && (albumItem.flag == 5)) {
            // empty album: remove it completely
            sAlbumListMap.remove(photoItem.collectionId);
            sEventsAlbumList.remove(albumItem);
        }
        else if (list.size() == 0) {
            clearAlbumField(albumItem);
            sEventsAlbumList.remove(albumItem);
            albumItem.refreshType = 2;
        }
        else if (photoItem.id == albumItem.id
               && (photoItem.thumbUrl == null 
                || photoItem.thumbUrl.equals(albumItem.thumbUrl))) {
            // the deleted item was the album cover, use the first remaining item
            AdapterPhotoItem item = list.get(0);

            // Only the id, media type and URL are copied from the new cover item.
            albumItem.id = item.id;
            albumItem.mediaType = item.mediaType;
            albumItem.url = item.url;
            albumItem.refreshType = 2;
        }
    }
    
    /**
     * Only source 1 is handled; the album is found by collection id, and the first photo whose id
     * matches is removed through deletePhotoItem.
     */
    public static void deletePhotoItemByDbId(long dbId, String collectionId, int source) {
        if (source != 1
         || sAlbumListMap == null) {
            return;
        }
            
        AdapterAlbumItem albumItem = sAlbumListMap.get(collectionId);
        if (albumItem == null) {
            return;
        }
        
        ArrayList<AdapterPhotoItem> list = albumItem.photoList;
        if (list == null) {
            return;
        }
        
        AdapterPhotoItem item = null;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            AdapterPhotoItem photoItem = list.get(i);
            if (photoItem.id == dbId) {
                item = photoItem;
                break;
            }
        }
        
        if (item != null) {
            deletePhotoItem(item);
        }
    }
    
    /**
     * Only source-1 albums. Every photo loses its parent and gets refreshType 1, then the list is
     * emptied; a flag-5 album then leaves the map and list, and any other is reset in place.
     */
    public static void deleteAlbumItem(AdapterAlbumItem albumItem) {
        if (albumItem == null 
         || (albumItem.source != 1) 
         || sAlbumListMap == null) {
            return;
        } 
        
        // remove photo item's parent
        if (albumItem.photoList != null) {
            ArrayList<AdapterPhotoItem> list = albumItem.photoList;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                AdapterPhotoItem item = list.get(i);
                
                if (item != null) {
                    item.parent = null;
                    item.refreshType = 1;
                }
            }
            
            list.clear();
        }
        
        if (albumItem.flag != 5) {
            clearAlbumField(albumItem);
        }
        else {
            // remove album from map and list
            sAlbumListMap.remove(albumItem.collectionId);
            sEventsAlbumList.remove(albumItem);
        }
        
    }
    
    /**
     * sum up all media item count in sEventsAlbumList
     * @return
     */
    public static long getTotalMediaItemCount() {
        // Sums photos and videos over all albums in a long. Example: albums with 3 photos and 1
        // video, and with 2 photos, give 6.
        long count = 0;
        if (sEventsAlbumList == null) {
            return count;
        }
        
        int size = sEventsAlbumList.size();
        for (int i = 0; i < size; i++) {
            AdapterAlbumItem albumItem = sEventsAlbumList.get(i);
            count += albumItem.photoCount;
            count += albumItem.videoCount;
        }
        
        return count;
    }
    

    /**
     * Flattens the albums' photo lists into a new list in album order; albums with a null or empty
     * list add nothing.
     */
    public static ArrayList<AdapterPhotoItem> getTotalMediaItemList() {
        ArrayList<AdapterPhotoItem> list = null;
        if (sEventsAlbumList == null) {
            return list;
        }
        
        list = new ArrayList<AdapterPhotoItem>();
        
        int size = sEventsAlbumList.size();
        for (int i = 0; i < size; i++) {
            AdapterAlbumItem albumItem = sEventsAlbumList.get(i);
            ArrayList<AdapterPhotoItem> tmpList = albumItem.photoList;
            
            if (tmpList != null && tmpList.size() > 0) {
                list.addAll(tmpList);
            }
        }
        
        return list;
    }
    
    
    /**
     * Built on first use after a reset, for the id held at that time, and returned from the cache
     * until the next reset.
     */
    public Uri getCloudMediaUri() {
    	synchronized (mPsnLocker) {
            if (mCloudMediaUri != null) {
                return mCloudMediaUri;
            }
            
            mCloudMediaUri = CloudMediaManager.getMediaTableUri(this, mCloudPCId);
            
            return mCloudMediaUri;
    	}
    }

    public Uri getCloudCollectionUri() {
    	synchronized (mPsnLocker) {
            if (mCloudCollectionUri != null) {
                return mCloudCollectionUri;
            }
            
            // Same factory as the media URI, with different table arguments.
            mCloudCollectionUri = CloudMediaManager.getMediaTableUri(this, 1, mCloudPCId, 2);
            
            return mCloudCollectionUri;
    	}
    }
    
    public Uri getCloudAlbumRelationUri() {
        synchronized (mPsnLocker) {
            if (mCloudAlbumRelationUri != null) {
                return mCloudAlbumRelationUri;
            }
            
            // Same lazy rule as the other two getters.
            mCloudAlbumRelationUri = CloudMediaManager.getMediaTableUri(this, 2, mCloudPCId, 2);
            
            return mCloudAlbumRelationUri;
        }
    }
    
    
    private void clearBackStack() {
    	Fragment frag = FragComponent.getTopFragment();
    	while (frag != null) {
            if ((frag.getFragmentManager() != null) 
                    && (frag.getFragmentManager().getBackStackEntryCount() > 0)) {
                onBackPressed();
            } else {
                break;
            }
            frag = FragComponent.getTopFragment();
    	}
    }
  
    /**
     * Changes visibility only when needed. An INVISIBLE bar counts as not hidden, so
     * setFilterHide(false) leaves it invisible.
     */
    public void setFilterHide(boolean hide) {
        if (mFilterBar != null) {
            boolean flag = mFilterBar.getVisibility() == View.GONE;
            
            if (flag != hide) {
                mFilterBar.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
    }
  
    
    /**
     * The first item's type decides whether the whole list goes out as photos or as albums; an
     * empty list returns without starting anything.
     */
    public void enterAcerShareMode(List<AdapterItem> sharedList, Handler handler) {
        
        if (sharedList.size() == 0) {
            return;
        }
        
        boolean sharePhoto = false;
        AdapterItem tmpItem = sharedList.get(0);
        if (tmpItem instanceof AdapterPhotoItem) {
            AcerShareManager.setSharedPhotoList(sharedList);
            sharePhoto = true;
        }
        else {
            AcerShareManager.setSharedAlbumList(sharedList);
        }
        
        Intent shareIntent = new Intent();
        shareIntent.setClass(MainActivity.this, AcerShareActivity.class);
        shareIntent.putExtra("com.galdador.c5photo.EXTRA_IS_SHARING_PHOTOS", sharePhoto);
        
        startActivity(shareIntent);
        
        // Reported only when the data access service exists.
        if (mDataAccessService != null) {
            
            HashMap<String,String> hm= new HashMap<String, String>(); 
            hm.put("deviceBrand", Build.BRAND);
            mDataAccessService.reportEvent("appEventTracking","acer_share", hm);
            
        }   
    }    

    
    public void refreshMenu(Fragment frag, Menu menu) {
		// onPrepareOptionsMenu is called only with a menu and on API 11 or later.
		if (menu != null && Build.VERSION.SDK_INT >= 11) {
        	frag.onPrepareOptionsMenu(menu);
		}
	}
    
    public String getExtCameraBucketIds() {
        if (mExtCameraBucketIds == null) {
            L.i(TAG, "getExtCameraBucketIds is null");
            // A null result raises the wait flag, so the MSG_UPDATE_EXT_CAMERA_BID message is forwarded to the
            // fragment once the lookup finishes.
            mWaitExtCamBucketId = true;
        }
        return mExtCameraBucketIds;
    }
    
    /**
     * Called on GetExtCameraThread; it always stores the looked-up ids, and the thread posts an
     * update only when this returns true.
     */
    public boolean setupExtCameraBucketIds() {
        boolean isChange = true;
        String bucketIds = Product.getDefaultExtCameraAlbumIds(getApplicationContext());
        
        if (bucketIds != mExtCameraBucketIds) {
            if (bucketIds != null && bucketIds.equals(mExtCameraBucketIds)) {
                isChange = false;
            }
        }
        mExtCameraBucketIds = bucketIds;
        L.i(TAG, "setupExtCameraBucketIds : " + mExtCameraBucketIds);
        return isChange;
    }
    
    /**
     * type picks the branch in mOnDownloadResultListener; object carries the album for types 31
     * and 39.
     */
    class DownloadRequest {
        public int type = -1;
        public Object object = null;
    }
    
    /**
     * Looks up the bucket ids off the main thread and posts MSG_UPDATE_EXT_CAMERA_BID only when
     * setupExtCameraBucketIds reports a change.
     */
    private class GetExtCameraThread extends Thread {
        private Handler mMsgHandler;
        public GetExtCameraThread(Handler handler) {
            mMsgHandler = handler;
        }
        
        @Override
        public void run() {
            super.run();
            if (setupExtCameraBucketIds()) {
                if (mMsgHandler != null) {
                    mMsgHandler.sendEmptyMessage(Def.MSG_UPDATE_EXT_CAMERA_BID);
                }
            }
        }
    }
    
    /**
     * Reacts to storage broadcasts: an eject is handled at once, while a mount waits for the
     * scanner to finish.
     */
    public class MediaChangeReceiver extends BroadcastReceiver { 
        private final String TAG = MediaChangeReceiver.class.getSimpleName();
 
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                L.i(TAG, intent.getAction());
                if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                    sendExternalStorageRejectMessage();
                }
                else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // do nothing, wait ACTION_MEDIA_SCANNER_FINISHED
                }
                else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    sendExternalStorageReady();
                }
            } 
        }

        private void sendExternalStorageRejectMessage() {
          
            // Acts only when storage is really gone. The top fragment is cast to FragUtils, so
            // every fragment shown here has to implement it.
            if (!Sys.isExternalStorageAvailable()) {

                setMediaRejectFlag(true);
                
                DownloadManager dm = new DownloadManager(MainActivity.this);
                dm.actionSdcardRemoved();
                
                if (mIsStartFirstFrag) {
                    Fragment frag = FragComponent.getTopFragment();
                    if (frag != null) {
                        ((FragUtils) frag).sdcardStatusChanged(Intent.ACTION_MEDIA_EJECT);
                    }
                }
            }
        }

        private void sendExternalStorageReady() { 

            // Before a first fragment exists the screen starts now; afterwards the bucket ids are
            // dropped, so the next getExtCameraBucketIds returns null and sets the wait flag, and
            // the fragment is told.
            if (!mIsStartFirstFrag) {
                initialStart();
                
                hideNoSdcardWrapper();
            }
 
            else {
                mExtCameraBucketIds = null;
                
                Fragment frag = FragComponent.getTopFragment();
                if (frag != null) {
                    ((FragUtils) frag).sdcardStatusChanged(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                }
            }
        }

    }
    
    
    
    /**
     * Both actions make the fragment refresh with code 6200. A connection state of 2, also the
     * default when the extra is absent, first cancels a running wake-up timer.
     */
    private class CloudPCStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                
                if (action.equals("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")) {
                    int state = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE", 
                            2);
                    
                    if (state == 2) {
                        if (mIoacUtility.isTimerStarted()) {
                            mIoacUtility.cancelTimer();
                        }
                    }
                    
                    if (mFragHandler != null ) {
                        mFragHandler.sendEmptyMessage(6200);
                    }
                }
                else if (action.equals("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED")) {
                    if (mFragHandler != null ) {
                        mFragHandler.sendEmptyMessage(6200);
                    }
                    
                }
            }
            
        }
    }
    
    /**
     * Turns SDK and account broadcasts into messages for the top fragment.
     */
    private class CcdEventReceiver extends BroadcastReceiver { 
        @Override
        public void onReceive(Context context, Intent intent) { 
            if (intent != null) {
                String action = intent.getAction();
                if (action == null) {
                    L.e(TAG, "CcdEventReceiver onReceive() error, action is NULL");
                    return;
                }
                
                if (action.equals("com.galdador.c5photo.action.ACTION_PICSTREAM_SYNC_COMPLETE")) {
                    if (mFragHandler != null) {
                    	Message msg = mFragHandler.obtainMessage(6400);
                        mFragHandler.sendMessage(msg);
                    }
                }
                else if (action.equals("com.galdador.c5photo.action.ACTION_MEDIA_SYNC_COMPLETE")) {
                	
                    if (mFragHandler != null) {
                        L.i(TAG, "ACTION_PHOTO_MEDIA_DB_SYNC_COMPLETE");
                        // arg1 carries the sync result, 2 when the extra is absent.
                        Message msg = mFragHandler.obtainMessage(
                        		6102,
                        		intent.getIntExtra("com.galdador.c5photo.extra.EXTRA_SYNC_COMPLETE_RESULT", 2),
                        		0);
                        mFragHandler.sendMessage(msg);
                    }
                }
                else if (action.equals("com.galdador.ccd.action.ACTION_PICSTREAM_CONSERVATION_CHANGE")) {
                    boolean isDropping = intent.getBooleanExtra("com.galdador.ccd.extra.EXTRA_IS_DROPPING_MODE", false);
                    
                    // 2 for dropping mode and 1 otherwise; obj carries the boolean to the
                    // fragment.
                    mPcsCsvMode = isDropping ? 2 : 1;
                    
                    if (mFragHandler != null) {
                        Message msg = mFragHandler.obtainMessage(Def.MSG_PICSTREAM_CONSERVATION_CHANGE, isDropping);
                        mFragHandler.sendMessage(msg);
                    }
                } 
                else if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
                    boolean hasAccount = Sys.isSignedInAcerCloud(MainActivity.this);
                    // Acts only when the signed-in state actually flips. The media and collection
                    // URIs are dropped, and the fragment gets MSG_REMOVE_ACCOUNT in both
                    // directions.
                    if (mHasAccount != hasAccount) {
                        mHasAccount = hasAccount;
                        synchronized (mPsnLocker) {
                            mCloudMediaUri = null;
                            mCloudCollectionUri = null;
                        }
                        
                        if (mFragHandler != null) {
                            mFragHandler.sendEmptyMessage(Def.MSG_REMOVE_ACCOUNT);
                        }
                        
                    }
                }
                else if (action.equals("com.galdador.c5photo.AccountReceiver.ACTION_ACCOUNT_LOGOUT_FINISH")) {
                	Log.i(TAG, "receive AccountReceiver.ACTION_ACCOUNT_LOGOUT_FINISH");
                }

            }
        }
    }

    private class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards 6200 only when the connected state differs from the last one seen, then
            // stores the new state; with no fragment handler registered the stored state is not
            // updated either.
            if (intent != null && mFragHandler != null
                    && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())
                    && mNetworkUtility != null
                    && mNetworkConnected != mNetworkUtility.isNetworkConnected()) {
                mFragHandler.sendEmptyMessage(6200);
                mNetworkConnected = mNetworkUtility.isNetworkConnected();
            }
        }
    }

    /**
     * Drops the cached URIs and empties all three static album collections, each under its own
     * lock.
     */
    public void clearCached() {
        synchronized (mPsnLocker) {
            mCloudMediaUri = null;
            mCloudCollectionUri = null;
            mCloudAlbumRelationUri = null;
        }
        
        synchronized (sEventsAlbumList) {
            sEventsAlbumList.clear();
            sAlbumListMap.clear();
            sPhotosAlbumList.clear();
        }
    }
    
    public void relaunchAp() {
    	// Logs a stack trace to show which caller asked for the relaunch.
    	Log.e(TAG, "relaunch AP " + Log.getStackTraceString(new Throwable()));
    	
        finish();        
        Intent intent = new Intent();
        intent.setClassName(this.getPackageName(), MainActivity.class.getName());
        // NEW_TASK with CLEAR_TASK starts a fresh instance in a cleared task after this one
        // finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    
    /**
     * Watches one external camera folder for finished writes and deletions and tells mHandler,
     * debounced through a delayed message.
     */
    private class MyFileObserver extends FileObserver {
        public static final int MASK = FileObserver.CLOSE_WRITE | FileObserver.DELETE;
        private static final long TIME_SLOTS = 500;
        private String mFloderPath;
        private long mLastSendTime = 0;
        public MyFileObserver(String path, int mask) {
            // The watch mask passed to the base is always MASK.
            super(path, MASK);
            mFloderPath = path;
        }

        /**
         * FileObserver delivers events on its own thread; mLastSendTime is touched only there, and
         * the work is handed to mHandler.
         */
        @Override
        public void onEvent(int event, String path) {
            L.i(TAG, "file change at " + path + " event = " + event);
            
            //curTime - lastTime < slots remove last msg and delay 500ms again
            long curTime = System.currentTimeMillis();
            // This debounces bursts of file events into message MSG_FILEOBSERVER_CHANGE, posted 500 ms after the
            // event. A new event within 500 ms of the stored stamp cancels the pending post and
            // re-posts it. The stamp only moves when an event falls outside the window. Example:
            // events at 0, 300 and 600 ms. The 300 ms event replaces the 500 ms post with one at
            // 800 ms. The 600 ms event is 600 ms after the stamp, so it keeps the 800 ms post and
            // adds one at 1100 ms.
            if (curTime - mLastSendTime < TIME_SLOTS) {
                if (mHandler != null) {
                    mHandler.removeMessages(Def.MSG_FILEOBSERVER_CHANGE);
                }
            } else {//otherwise save last send time
                mLastSendTime = curTime;
            }
            
            // A write that leaves an empty file is not reported.
            if (event == FileObserver.CLOSE_WRITE) {
                File file = new File(mFloderPath + "/" + path);
                if (file.length() <= 0) {
                    L.d(TAG, "not pass the event for created file size is zero");
                    return;
                } 
            }
            
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(Def.MSG_FILEOBSERVER_CHANGE, TIME_SLOTS);
            }
        }
    }
    
    /**
     * Stops and drops any existing watchers before making new ones, so repeated starts never stack
     * watchers. A null path gives a null entry, which both stop loops skip.
     */
    private void registerFileObserver() {
        for (FileObserver item : mFileObserverList) {
            if (item != null) {
                item.stopWatching();
            }
        }
        
        mFileObserverList.clear();
        
        ArrayList<String> extCameraPaths = Product.getDefaultExtCameraAlbumPath(getApplicationContext());
        FileObserver fileObserver; 
        
        if (extCameraPaths != null) {
            for (String item : extCameraPaths) {
                fileObserver = newFileObserver(item);
                mFileObserverList.add(fileObserver);
            }
        }
    }
    
    private FileObserver newFileObserver(String path) {
        
        if (path == null) {
            return null;
        }
        
        // The folder is created when missing so the watcher has something to watch.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        
        FileObserver fileObserver = new MyFileObserver(path, MyFileObserver.MASK);
        fileObserver.startWatching();
        
        return fileObserver;
    }
    
    private void unRegisterFileObserver() {
        for (FileObserver item : mFileObserverList) {
            if (item != null) {
                item.stopWatching();
            }
        }
        
        mFileObserverList.clear();
    }

    /**
     * Pass-throughs to the bound play-to service; nothing happens while it is not bound, and a
     * RemoteException is only printed.
     */
    @Override
    public void onSelectedRouteId(String routeId) {
        if (mPlayToService != null) {
            try {
                mPlayToService.setSelectedRouteId(routeId);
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

    /**
     * Registers at most one callback per binding. If registration or the route update fails, the
     * callback is cleared so the next connection tries again.
     */
    private void registerPlayToServiceCallback() {
        if (mMediaRouteCallback == null && mPlayToService != null) {
            // These callbacks may arrive off the main thread, so toasts go through runOnUiThread.
            mMediaRouteCallback = new IMediaRouteCallback.Stub() {
                
                @Override
                public void onRouteRemoved(PacrelableRouteInfo route)
                        throws RemoteException {
                    MainActivity.this.onRouteRemoved(route);
                }
                
                @Override
                public void onRouteChanged(PacrelableRouteInfo route)
                        throws RemoteException {
                    MainActivity.this.onRouteChanged(route);
                }
                
                @Override
                public void onRouteAdded(PacrelableRouteInfo route)
                        throws RemoteException {
                    MainActivity.this.onRouteAdded(route);
                }

                @Override
                public void onRouteUnselected(PacrelableRouteInfo route)
                        throws RemoteException {
                    MainActivity.this.onRouteUnselected(route);
                    
                    // Route types 0, 1, 2 and -1 show the cancel toast and report "play_to_stop"
                    // with the route name.
                    if (route != null) {
                        if (route.getRouteType() == 0
                            || route.getRouteType() == 1
                            || route.getRouteType() == 2
                            || route.getRouteType() == -1) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, mContext.getString(R.string.casting_cacel), Toast.LENGTH_SHORT).show();
                                }
                            });
                            
                            if (mDataAccessService != null) {
                                HashMap<String,String> hm= new HashMap<String, String>(); 
                                hm.put("deviceBrand", Build.BRAND);
                                hm.put("remark", route.getName());
                                mDataAccessService.reportEvent("appEventTracking","play_to_stop", hm);                           
                            }
                        }
                    }
                }
                
                @Override
                public void onRouteSelected(PacrelableRouteInfo route)
                        throws RemoteException {
                    MainActivity.this.onRouteSelected(route);
                    
                    if (route != null) {
    
                        // Types 1, 2, -1 and 3 put the route's name into the ready-to-play text;
                        // type 0 uses the text unchanged. Every selection is reported, type -2 as
                        // local playback and any other as a device.
                        if (route.getRouteType() == 1
                                || route.getRouteType() == 2
                                || route.getRouteType() == -1
                                || route.getRouteType() == 3) {

                            final String msg = mContext.getString(R.string.charmecast_ready_play).replace("Chromecast", route.getName());
                            runOnUiThread(new Runnable() {
                                @Override
                               public void run() {
                                    {
                                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        else if (route.getRouteType() == 0) {

                            runOnUiThread(new Runnable() {
                                @Override
                               public void run() {
                                    {
                                        Toast.makeText(mContext, mContext.getString(R.string.charmecast_ready_play), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        
                        if (mDataAccessService != null) {
                            HashMap<String,String> hm= new HashMap<String, String>(); 
                            hm.put("deviceBrand", Build.BRAND);
                            hm.put("remark", route.getName());
                            
                            if (route.getRouteType() == -2) {
                                mDataAccessService.reportEvent("appEventTracking","play_to_local", hm);
                            }
                            else {
                                mDataAccessService.reportEvent("appEventTracking","play to_device", hm);
                                
                            }
                            
                        }

                        AnalyticsUtil.getInstance().sendEvent("play_to_1", Def.getPlayToRouteTypeLabel(route.getRouteType()), 0L);
                    }
                }
                
                @Override
                public void onGetRouteListFromService(List<PacrelableRouteInfo> routeList)
                        throws RemoteException {
                    MainActivity.this.onGetRouteListFromServiced(routeList, mHandler);
                }
            };
            
            // Registers first, then asks the service to send its route info.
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
     * Always clears both fields, even when unregistering fails or nothing was registered;
     * registerPlayToServiceCallback then runs again only from onServiceConnected.
     */
    private void unregisterMediaRouteCallback() {
        if (mPlayToService != null && mMediaRouteCallback != null) {
            try {
                mPlayToService.unregisterMediaRouteCallback(mMediaRouteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            L.w(TAG, "unregisterMediaRouteCallback fail");
        }
        
        mMediaRouteCallback = null;
        mPlayToService = null;
    }
    
    public void clearPlayToServiceMediaList() {
        if (mPlayToService != null) {
            try {
                mPlayToService.clearMedia();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public String getBgpServiceAction() {
        return PlayToService.class.getName();
    }
    
    /**
     * One ServiceConnection per activity. On connect the binder is wrapped and the route callback
     * registered; on disconnect both are dropped and the base's onServiceDisConnected runs.
     */
    @Override
    public ServiceConnection getBgpServiceConnection() {
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mPlayToService = null;
                    mMediaRouteCallback = null;
                    MainActivity.this.onServiceDisConnected();
                }

                @Override
                public void onServiceConnected(ComponentName name,
                        IBinder service) {
                    mPlayToService = IPlayToService.Stub.asInterface(service);
                    
                    registerPlayToServiceCallback();
                }
            };
        }
        
        return mServiceConnection;
    }

    /*******************/
    /** Filter Method **/
    /*******************/
    public void showSourceFilterByType(int type) {
        
        // Locks or unlocks the source filter. Type 1 locks it to cloud (mCurrentSourceFilter 2)
        // and type 2 to device (1): the arrow hides and clicks stop. Any other type restores "all"
        // (3) and the popup.
        if (mSourceFilter != null) {
            TextView filterText = (TextView) mSourceFilter.findViewById(R.id.btn_menu_source_label);
            ImageView filterImage = (ImageView) mSourceFilter.findViewById(R.id.img_menu_source);
            
            switch (type) {
                case 1:
                    filterText.setText(R.string.filter_source_cloud);
                    filterImage.setVisibility(View.INVISIBLE);
                    mSourceFilter.setOnClickListener(null);
                    mCurrentSourceFilter = 2;
                    break;
                case 2:
                    filterText.setText(R.string.filter_source_device);
                    filterImage.setVisibility(View.INVISIBLE);
                    mSourceFilter.setOnClickListener(null);
                    mCurrentSourceFilter = 1;
                    break;
                default:
                    filterText.setText(R.string.filter_source_all);
                    filterImage.setVisibility(View.VISIBLE);
                    mSourceFilter.setOnClickListener(mFilterListener);  
                    mCurrentSourceFilter = 3;
                    break;
            }
        }
    }
    
    public void showDateFilter(boolean isShow) {
        if (mDateFilter != null) {
            if (isShow) {
                mDateFilter.setVisibility(View.VISIBLE);
            }
            else {
                mDateFilter.setVisibility(View.GONE);
            }
        }   
    }
    
    /**
     * Besides showing or hiding, it always resets the order to A to Z, in the label and in
     * DataManager.mOrderFlag.
     */
    public void showAlphabetFilter(boolean isShow) {
        if (mAlphabetFilter != null) {
            boolean isVisible = mAlphabetFilter.getVisibility() == View.VISIBLE;
            
            if (isVisible != isShow) {
                if (isShow) {
                    mAlphabetFilter.setVisibility(View.VISIBLE);
                }
                else {
                    mAlphabetFilter.setVisibility(View.GONE);
                }
            }
            
            TextView filterText = null;
            mCurrentAlphabetFilter = ALPHABET_ASC;
			DataManager.mOrderFlag = 0;

            filterText = (TextView) mAlphabetFilter.findViewById(R.id.btn_menu_alphabet_label);
            filterText.setText(mCurrentAlphabetFilter);
        }   
    }

    /**
     * Maps the category to the analytics label used when a filter is opened.
     */
    private String getGAFilterLabel(int sortType) {
        String label;
        if (sortType == 1) {
            label = "all_photos";
        }
        else if (sortType == 2) {
            label = "my_albums";
        }
        else {
            label = "shared_with_me";
        }
        
        return label;
    }

    private void updateSortFilterTitle() {
    }

    /**
     * Resets the label to "any date" when no date is chosen, then lets the top fragment reload by
     * passing it menu item 29; without the menu or the item nothing reloads.
     */
    public void refreshDataAfterSelectDateFilter() {
        if (mCurrentDateFilterString == null) {
            TextView filterText = (TextView) mDateFilter.findViewById(R.id.btn_menu_date_label);
            filterText.setText(getString(R.string.filter_any_date));
        }
        
        Menu menu = mActionBarHandler.getMenu();
        if (menu != null) {
            MenuItem item = menu.findItem(29);
            if (item == null) {
                return;
            }
            
            Fragment currentFrag = FragComponent.getTopFragment();
            if (currentFrag != null) {
                if (currentFrag instanceof CloudPhotoItemFrag) {
                    ((CloudPhotoItemFrag)currentFrag).onOptionsItemSelected(item);
                }   
                else if (currentFrag instanceof AlbumFrag) {
                    ((AlbumFrag)currentFrag).onOptionsItemSelected(item);
                }   
            }
        }
    }

    public void resetDateFilter() {
        mCurrentDateFilterString = null;
        TextView filterText = (TextView) mDateFilter.findViewById(R.id.btn_menu_date_label);
        filterText.setText(getString(R.string.filter_any_date));
    }
    
    /**
     * The sort string is new-to-old at the first level and old-to-new at the second; the alphabet
     * order always returns to A to Z.
     */
    public void resetSortFilter(boolean isOnlyAlphabet, boolean isSecondLevel) {
        if (!isSecondLevel) {
           mCurrentSortString = (String) getString(R.string.filter_new_to_old);
        }
        else {
            mCurrentSortString = (String) getString(R.string.filter_old_to_new);
        }

        TextView filterText = null;
        mCurrentAlphabetFilter = ALPHABET_ASC;
		DataManager.mOrderFlag = 0;

        filterText = (TextView) mAlphabetFilter.findViewById(R.id.btn_menu_alphabet_label);
        filterText.setText(mCurrentAlphabetFilter);

    }
    
    /**
     * The two-argument form sets mIsAlphabet to true; the three-argument form sets it to the given
     * value.
     */
    public void resetFilters(boolean isOnlyAlphabet, boolean isSecondLevel){
        resetDateFilter();
        resetSortFilter(isOnlyAlphabet, isSecondLevel);
        mIsAlphabet = true;
    }

    public void resetFilters(boolean isOnlyAlphabet, boolean isSecondLevel, boolean isInitAlphabet){
        resetDateFilter();
        resetSortFilter(isOnlyAlphabet, isSecondLevel);
        mIsAlphabet = isInitAlphabet;
    }

	 /**
	  * Drawer selection: 0 is ignored, 9 opens settings on the default page, 10 opens settings on
	  * page 2, 1 shows the grid, and any other value shows AlbumFrag in that category, each
	  * fragment created once.
	  */
	 public void drawerSelectItem(int sortType) {
	        
	        if (sortType == 0)
	        	return;
	        
	        FragComponent.getTopFragment();
	        
	        if (sortType == 9) {
	            startSettingActivityForResult(-1);
	        }
	        else if (sortType == 10) {
	            startSettingActivityForResult(2);
	        }
	        else {
	            Fragment newFrag;
	            
	            if (sortType == 1) {     	
	                if (mCloudPhotoItemFrag == null) {
	                    mCloudPhotoItemFrag = new CloudPhotoItemFrag();
	                }
	                newFrag = mCloudPhotoItemFrag;
	                changeDrawerItemSate(newFrag, sortType);
	            }
	            else {
	                if (mAlbumFrag == null)
                    {
                        mAlbumFrag = new AlbumFrag();
                    }
                    newFrag = mAlbumFrag;
                    changeDrawerItemSate(newFrag, sortType);
	            }
                FragComponent.setFragment(R.id.details, newFrag, 2, this);
	        }	 
	    }

	 
	 public void showNoCloudPCMsg(boolean show) {
		 if (mNoCloudPCView != null) {
			 if (show) {
				 mNoCloudPCView.setVisibility(View.VISIBLE);
			 } else {
				 mNoCloudPCView.setVisibility(View.GONE);
			 }
		 }
	 }
	 
    /**
     * Builds the guide dialog once: transparent, untitled, pinned top-left and not cancelable, so
     * only its button closes it. The button records the guide as seen and drops the dialog; it
     * shows only while mIsStartUserGuide is set.
     */
    private void showUserGuideIfNeeded() {
		if (mIsStartUserGuide) {
			if (mGuideDialog == null) {
				mGuideDialog = new Dialog(this,
						R.style.Theme_AppCompat_NoActionBar);
				mGuideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mGuideDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				mGuideDialog.getWindow().getAttributes().gravity = Gravity.TOP
						| Gravity.LEFT;
				mGuideDialog.setCancelable(false);
				mGuideDialog.setContentView(R.layout.wizard_user_guide_layout);

				Button wizardGotItButton = (Button) mGuideDialog
						.findViewById(R.id.wizard_got_it_btn);
				wizardGotItButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mGuideDialog.dismiss();
						mGuideDialog = null;
						Sys.finishStartWizard(mContext);
						mIsStartUserGuide = false;
					}
				});
			}
			// A dialog already showing is not shown again.
			if (!mGuideDialog.isShowing()) {
				mGuideDialog.show();
			}
		}
	}
    
    /**
     * Same as the user guide but with the share layout and its own finished flag; both guides use
     * mGuideDialog, so an existing dialog is shown as it was built.
     */
    private void showAcerShareGuideIfNeeded() {
        if (mIsStartAcerShareGuide) {
            if (mGuideDialog == null) {
                mGuideDialog = new Dialog(this, R.style.Theme_AppCompat_NoActionBar);
                mGuideDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mGuideDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mGuideDialog.getWindow().getAttributes().gravity = (Gravity.TOP | Gravity.LEFT);
                mGuideDialog.setCancelable(false);
                
                mGuideDialog.setContentView(R.layout.acer_share_user_guide_layout);

                Button wizardGotItButton = (Button) mGuideDialog.findViewById(R.id.wizard_got_it_btn);
                wizardGotItButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mGuideDialog.dismiss();
                        mGuideDialog = null;
                        Utility.finishAcerShareWizard(mContext);
                        mIsStartAcerShareGuide = false;
                    }
                });
            }

            if (!mGuideDialog.isShowing()) {
                mGuideDialog.show();
            }
        }
    }
    
    
	/**
	 * Welcome results: 196 finishes unless sign-in-later is set; 195 sets sign-in-later, shows the
	 * no-cloud-PC banner and returns to all photos; RESULT_OK clears sign-in-later, reloads the
	 * id, starts a lookup if still unknown and returns to all photos. Code 1 comes from settings
	 * opened without an account: 2 reopens welcome with type 1, 1 with type 0. Account
	 * confirmation: yes opens the post-sign-in welcome screen, 0 (cancelled) finishes.
	 */
	@Override
	protected void onActivityResult(int requsetCode, int resultCode, Intent data) {
		super.onActivityResult(requsetCode, resultCode, data);
		L.i(TAG, "getOnActivityResult,requsetCode:" + requsetCode + ",resultCode:" + resultCode);

		if (requsetCode == REQUEST_WELCOME) {
            mShowWelcomePage = false;// welcome page finished 
            if (resultCode == 196) { // back
                if (!Sys.isSignInLater(this)) {
                    finish();
                }
            }
            else if (resultCode == 195) { // skip sign in later
                Sys.setSignInLater(MainActivity.this, true);

                showNoCloudPCMsg(true);
                
                // Only a screen outside category 1 is switched back to all photos.
                if (mSortType != 1) {
                    mSortType = 1;
                    navigateToAllPhotos();
                }
            }
            else if (resultCode == RESULT_OK) {
				Sys.setSignInLater(this, false);
				mCloudPCId = Sys.getCloudPCInfoInGlobalSP(this, "cloud_pc_device_id", 999999L);
                L.i(TAG, "result cloudPC:" + mCloudPCId);
                
                if (mCloudPCId == 999999L) {
                    L.w(TAG, "no cloudPC retrive again");
                    mHandler.sendEmptyMessageDelayed(MSG_START_GET_CLOUDPC_ID, 50);
                }
                
                mSortType = 1;
                navigateToAllPhotos();
            }
        } 
        else if(requsetCode == 1) {
            	if (resultCode == 2) {
            		startWelcome(1);
                } else if (resultCode == 1) {
                	startWelcome(0);
                }
        }
        else if(requsetCode == REQUEST_ACCOUNT_CONFIRM) {
            if (resultCode == AccountConfirmActivity.RESULT_YES) {
                startWelcomeAfterSSO();
            }
            else if(resultCode == 0) {
                finish();
            }
        }
        
	}
	
	/**
	 * Splits each entry after its first four characters into a year and the rest. Example:
	 * ["201503", "201507", "201412"] gives years [any date, 2015, 2014] and months 2015 to [03,
	 * 07], 2014 to [12]. Null, "0" and entries shorter than six characters are skipped, and
	 * repeated entries repeat months. A null input changes nothing.
	 */
	public void updateDateFilter(ArrayList<String> dataFilterList) {
        if(dataFilterList != null){
            
            L.d(TAG, "date filter count=" + dataFilterList.size());
            
            mYearFilterArray = new ArrayList<String>();
            mYearFilterArray.add(getString(R.string.filter_any_date));//init
            // With an account and no known cloud PC only "any date" is listed, and the month map
            // is left as it was.
            if (!mHasAccount || mCloudPCId != 999999L) {
                mMonthFilterMap = new HashMap<String, ArrayList<String>>();
                for(String dataFilter : dataFilterList){
                    if (dataFilter == null || dataFilter.equals("0") || dataFilter.length() < 6)
                        continue;
                
                    //split to year + month
                    String year = dataFilter.substring(0, 4);
                    String month = dataFilter.substring(4, dataFilter.length());
                
                    L.d(TAG, "year=" + year + "month=" + month);
                    
                    if (year == null || month == null) {
                        continue;
                    }
                
                    if(mYearFilterArray.contains(year)) { 
                        ArrayList<String> tempMonthArray = mMonthFilterMap.get(year);
                        tempMonthArray.add(month);
    
                        mMonthFilterMap.put(year, tempMonthArray);
                    }
                    else {
                        mYearFilterArray.add(year);
                    
                        ArrayList<String> tempMonthArray = new ArrayList<String>();
                        tempMonthArray.add(month);
                        mMonthFilterMap.put(year, tempMonthArray);
                    }
                }
            }
        }
    }
	
    /**
     * Null until SDK init succeeds with an account.
     */
    public MyAlbumManager getMyAlbumManager() {
        if (mMyAlbumManager != null) {
            return mMyAlbumManager;
        }
        else {
            return null;
        }
    }
    
	/**
	 * Runs off the main thread and queries storage only while the id is the sentinel. The first
	 * storage with the media server feature gives the id, stored under the lock and in global
	 * preferences so later starts read it. The banner is updated on the UI thread, and
	 * MSG_GOT_CLOUDPC_ID is posted only when an id exists.
	 */
	private class GetCloudPcIdTask extends Thread {
		@Override
		public void run() {

			if (isFinishing()) {
            	L.w(TAG, "activity is finishing!");
            	return;
            }
			
			if (mCloudPCId == 999999L) {
				try {    
					List<VsDirectoryServiceTypes.UserStorage> storageList = mCcdiClient.listUserStorage(mCcdiClient.getUserId(), false);
					if (storageList != null) {
						for (VsDirectoryServiceTypes.UserStorage storage : storageList) {
							if (storage.getFeatureMediaServerEnabled()) {
								long foundId = storage.getStorageClusterId();
								synchronized (mPsnLocker) {
									mCloudPCId = foundId;
									mCloudMediaUri = null;
									mCloudCollectionUri = null;
									mCloudAlbumRelationUri = null;
								}
								GlobalPreferencesManager.putLong(MainActivity.this, "cloud_pc_device_id", foundId);
								break;
							}
						}
					}
					
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}
			}

			final boolean cloudPcFound  = getCloudPCId() != 999999L;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showNoCloudPCMsg(!cloudPcFound);
				}
			});
			
			if (cloudPcFound) {
			    mHandler.sendEmptyMessage(MSG_GOT_CLOUDPC_ID);
			}
			
            Log.e(TAG, "after get cloud PC: " + mCloudPCId);
		}
	}
	
    public boolean isReady() {
        return mIsCcdInit;
    }

    // Members the library screens of another version (PCloudPhotoFrag, TCloudPhotoFrag,
    // DmsPhotoItemFrag, SearchResultFrag, AddPhotoItemToAlbumFrag) call on their host.
    public static boolean sHideOnlineContent = false;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private DLNABinder mDlnaBinder;

    // A pull on those screens asks for the same photo sync as the swipe refresh.
    public final PullToRefreshAttacher.OnRefreshListener mOnPullToRefreshListener = new PullToRefreshAttacher.OnRefreshListener() {
        @Override
        public void onRefreshStarted(View view) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 0, 0));
        }
    };

    /**
     * Created once, on first request.
     */
    public PullToRefreshAttacher getPullToRefreshAttacher() {
        if (mPullToRefreshAttacher == null) {
            mPullToRefreshAttacher = new PullToRefreshAttacher(this);
        }
        return mPullToRefreshAttacher;
    }

    public View getNoContentView() {
        return mNoContentWrapper;
    }

    /** The data asked for by a refresh has been fetched: the refresh spinner stops. */
    public void clearBgRefreshFlag() {
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /** Binds the DLNA service on first use; null until the bind has completed. */
    public IDlnaService getDlnaClient() {
        if (mDlnaBinder == null) {
            mDlnaBinder = new DLNABinder(this, TAG, mHandler);
            mDlnaBinder.doConnect();
        }
        return mDlnaBinder.getObjIDlnaService();
    }

    /**
     * OK asks the PicStream control service in this package for action 2; cancel only closes the
     * dialog.
     */
    public void showEnablePicStreamDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_roll_enable_title)
                .setMessage(R.string.camera_roll_enable_summery)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
                        intent.setPackage(getPackageName());
                        intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", 2);
                        startService(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Fades in over 300 ms, only for a view not already visible.
     */
    public void showViewByAmin(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            view.startAnimation(fadeIn);
        }
    }

    public void hideViewByAmin(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(300);
            view.startAnimation(fadeOut);
            view.setVisibility(View.GONE);
        }
    }

    // The other version's tab menu (Photos / Events / PicStream) is the filter bar and the
    // drawer's category here.
    public void setTabMenuViewHide(boolean hide) {
        setFilterHide(hide);
    }

    public void updateTabMenu(int sortType) {
        mActionBarHandler.changeDrawerItemSelected(sortType);
    }

    /**
     * Puts a new SearchResultFrag into the details container through FragComponent.switchFragment.
     */
    public void enterSearchMode() {
        FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), new SearchResultFrag(), true);
    }

    /**
     * Cloud photos that are not kept offline are downloaded (pinned) before they are shared or
     * added to a shared album: after the user confirms, DownloadingDialog pins them and hands the
     * list on to the listener (add to album) or to Acer Share. Returns false when nothing needs a
     * download.
     */
    public boolean checkAcerShareNeedDownloadAndStart(final List<AdapterItem> items, final boolean isAddToAlbum,
            final AcerShareManager.OnAddToAlbumListener listener, final String albumName) {
        // An item needs a download when it comes from source 2 and is not pinned. Example: a
        // pinned cloud item, an unpinned cloud item and a local item give [true, false, true] and
        // a download. The one-element arrays let the listeners reach dialogs created after them.
        final Boolean[] isPinList = new Boolean[items.size()];
        boolean needDownload = false;
        for (int i = 0; i < isPinList.length; i++) {
            AdapterItem item = items.get(i);
            isPinList[i] = item.pined || item.source != 2;
            needDownload |= !isPinList[i];
        }
        if (!needDownload) {
            return false;
        }
        final ConfirmDownloadDialog[] confirm = new ConfirmDownloadDialog[1];
        confirm[0] = ConfirmDownloadDialog.newInstance(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm[0].dismiss();
                // A fresh PinManager serves this download; cancel stops all its downloads and
                // closes the dialog.
                final PinManager pinManager = new PinManager(MainActivity.this);
                final DownloadingDialog[] downloading = new DownloadingDialog[1];
                downloading[0] = DownloadingDialog.newInstance(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pinManager.cancelAllDownload();
                        downloading[0].dismiss();
                    }
                });
                downloading[0].setActivity(MainActivity.this);
                downloading[0].setPinManager(pinManager);
                downloading[0].setDataManager(new DataManager(mHandler, MainActivity.this,
                        new PinHelper(MainActivity.this, mHandler)));
                downloading[0].setSelectedList(items);
                downloading[0].setPinList(isPinList);
                downloading[0].setIsAddToAlbum(isAddToAlbum);
                downloading[0].setAddToAlbumListener(listener);
                downloading[0].setAlbumName(albumName);
                downloading[0].show(getFragmentManager(), "DownloadingDialog");
            }
        });
        confirm[0].setSelectedItems(items);
        confirm[0].setPinList(isPinList);
        confirm[0].setIsAddToAlbum(isAddToAlbum);
        confirm[0].show(getFragmentManager(), "ConfirmDownloadDialog");
        return true;
    }

   	/**
   	 * Null until SDK init. A released manager is replaced and init runs when needed; setEnable
   	 * reports through a listener, and the manager is returned only if isEnabled holds when checked
   	 * here. On a successful enable the data-change listeners are installed on the UI thread.
   	 */
   	public AcerShareManager getAcerShareManager() {
        AcerShareManager ret = null;
        
        if (!isReady())
            return ret;

        if (mAcerShareManager == null || mAcerShareManager.isRelease()) {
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
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                {
                                    initShareDataChangeEventListener();
                                }
                            }
                        });
                    }
                }
            });
        }

        if (mAcerShareManager.isEnabled()) {
            ret = mAcerShareManager;
        }
        
        return ret;
    }
    
    /**
     * Only an initialised and enabled manager is asked to stop.
     */
    public void stopAcerShareDownload() {
        if (mAcerShareManager != null && mAcerShareManager.isInit()
            && mAcerShareManager.isEnabled()) {
            
            mAcerShareManager.stopDownload();
        }
    }
    
    /**
     * Releases without dropping the reference; getAcerShareManager finds it released and builds a
     * new one.
     */
    private void destoryAcerShareManager() {
        if (mAcerShareManager != null) {
            mAcerShareManager.release();
        }
    }
    
    /**
     * Installs refresh listeners on a live manager: additions and removals in OnSBMDataChanged
     * refresh with isSBM true, those in OnSWMDataChanged with false; finished syncs are ignored.
     */
    private void initShareDataChangeEventListener() {
        AcerShareManager mgr = mAcerShareManager;
        
        if (mgr != null && !mgr.isRelease()) {
            mgr.OnSBMDataChanged = new AcerShareManager.OnDataChangeListener() {
                
                @Override
                public void onDataSyncFinish() {
                }
                
                @Override
                public void onDataRemoved() {
                    Log.d(TAG, "OnSBMDataChanged.onDataRemoved");
                    update();
                }
                
                @Override
                public void onDataAdded() {
                    Log.d(TAG, "OnSBMDataChanged.onDataAdded");
                    update();
                }
                
                private void update() {
                    Log.d(TAG, "update()");
                    refreshShareData(true);
                }
            };
            
            mgr.OnSWMDataChanged = new AcerShareManager.OnDataChangeListener() {
                
                @Override
                public void onDataSyncFinish() { 
                }
                
                @Override
                public void onDataRemoved() {
                    Log.d(TAG, "OnSWMDataChanged.onDataRemove");
                    update();
                }
                
                @Override
                public void onDataAdded() {
                    Log.d(TAG, "OnSWMDataChanged.onDataAdded");
                    update();
                }
                
                private void update() {
                    Log.d(TAG, "update()");
                    refreshShareData(false);
                }
            };
        }
    }

    /**
     * Returns an empty list without a share manager; sort is 0 for A to Z and 1 for Z to A.
     */
    public ArrayList<AdapterAlbumItem> queryShareWithMeAlbum() {
        ArrayList<AdapterAlbumItem> ret = new ArrayList<AdapterAlbumItem>();
        if (mAcerShareManager == null) {
            return ret;
        }

        int sortType = mCurrentAlphabetFilter.equals(ALPHABET_ASC) ? 0
                : 1;

        ret = ShareDBManager.ShareWithMeAlbumDBManager.getShareWithMeAlbumItem(
                this, true, sortType);

        return ret;
    }
    
    /**
     * Same sort rule, with no manager check.
     */
    public ArrayList<AdapterAlbumItem> queryShareByMeAlbum() {
        ArrayList<AdapterAlbumItem> ret = new ArrayList<AdapterAlbumItem>();
        int sortType = 0;

        if (mCurrentAlphabetFilter.equals(ALPHABET_ASC)) {
            sortType = 0;
        }
        else {
            sortType = 1;
        }

        ret.addAll(ShareDBManager.ShareAlbumDBManager.getSharedAlbumItem(this, true, sortType));

        return ret;
    }
    
    /**
     * Refreshes only a top fragment that shows the matching share list: the grid refetches on the
     * UI thread and AlbumFrag refreshes its UI.
     */
    private void refreshShareData(boolean isSBM) { 
        Fragment currentFrag = FragComponent.getTopFragment();
        if (currentFrag instanceof CloudPhotoItemFrag) {
            CloudPhotoItemFrag cpItemFrag = (CloudPhotoItemFrag)currentFrag;
            if ((isSBM && cpItemFrag.IsShareByMe()) || ! isSBM && cpItemFrag.IsShareWithMe()) {
                cpItemFrag.fetchDataOnUIThread();
            }

        } else if (currentFrag instanceof AlbumFrag) {
            AlbumFrag f = (AlbumFrag) currentFrag;
            if ((isSBM && f.IsShareByMe()) || !isSBM && f.IsShareWithMe()) {
                f.refreshUI(true);
            }
        }
    }
    
    /**
     * With a non-zero SDK user id it logs in with that id and the portal's device id, answered
     * through mUsePortalLogInListener; with 0 it asks for a relogin. An SDK exception is only
     * logged.
     */
    private void loginForUsingPortal(Context context) {
    	AccountApi mAcerAccount = new AccountApi(context);
        try {
            long userID = mCcdiClient.getUserId();
            long portalDeviceID = mCcdiClient.getDeviceId();
            if (userID != 0) {
                L.i(TAG, "Acer Account exits and CCD is login, do login in app.");
                mAcerAccount.login(userID, portalDeviceID, mUsePortalLogInListener);
            } else {
                L.i(TAG, "Acer Account exits but isLoggedIn() is false, will popup relogin dialog.");
                mAcerAccount.relogin(Sys.getAcerCloudId(context), -1);
            }
        } catch (AcerCloudException e) {
            L.e(TAG, "check isLogin exception: " + e.getMessage());
        }
    }
    
    public long getPrimeExpirationDate() {
    	return mPrimeExpirationDate;
    }
    
    public boolean isPrimeUser() {
    	return mIsPrimeUser;
    }

    /**
     * The manager is built once with mHandler and app type 2, and each call asks it for the
     * upgrade status again; mHandler's case 600012 applies an upgrade status list.
     */
    private void getPremiumStatus() {
        if (mAcerPremiumManager == null) {
        	L.i(TAG, "mAcerPrimeMager is null , new the instance.");
            mAcerPremiumManager = new AcerPrimeManager(mContext, mCcdiClient, mHandler);
            mAcerPremiumManager.setAppType(2);
        }
        mAcerPremiumManager.getApplicationUpgradeStatus();
    }
    
    /**
     * Kept in a field so isAlsoDelete can be read while the fragment runs the delete.
     */
    private ConfirmDeleteDialog mConfirmDeleteDialog;
    
    /**
     * A dialog already showing is closed before a new one replaces it.
     */
    public void showConfirmDeleteDialog(int source) {
        if (mConfirmDeleteDialog != null && mConfirmDeleteDialog.isShowing()) {
            mConfirmDeleteDialog.dismiss();
        }
        
    	mConfirmDeleteDialog = new ConfirmDeleteDialog(this, source);
    	mConfirmDeleteDialog.setOnConfrimClickListener(mOnConfirmDeleteListener);
    	mConfirmDeleteDialog.show();
    }
    
    /**
     * false when no dialog has been shown.
     */
    public boolean isAlsoDelete() {
        boolean also = false;
        if (mConfirmDeleteDialog != null) {
            also = mConfirmDeleteDialog.isAlsoDelete();
        }
        
        return also;
    }
    
    /**
     * Only the grid or AlbumFrag on top is told.
     */
    public void leaveMultiSelect() {
        Fragment currentFrag = FragComponent.getTopFragment();
        if (currentFrag instanceof CloudPhotoItemFrag) {
            ((CloudPhotoItemFrag)currentFrag).leaveMultiSelect();
        }
        else if (currentFrag instanceof AlbumFrag) {
            ((AlbumFrag)currentFrag).leaveMultiSelect();
        }
    }
    
    private void setItemsToUnpined(List<AdapterItem> all) {
		long cloudPCId = Sys.getCloudPCInfoInGlobalSP(getApplicationContext(), "cloud_pc_device_id", -1L);
	    if (cloudPCId == -1) {
	        L.e(TAG, "Cloud PC's id is invalid, set cloud pc id to 999999.");
	        cloudPCId = 999999;
	    } 
	    
	    Uri updatePsnUri = CloudMediaManager.getMediaTableUri(getApplicationContext(), 0, cloudPCId, 2);
		Log.i(TAG, "psnUri=" + updatePsnUri);
		if (updatePsnUri != null) {
			String selection = "object_id in (";
			ArrayList<String> selectionArgs = new ArrayList<String>();
			for (AdapterItem pi : all) {
				selection += "?,";
				selectionArgs.add(String.valueOf(pi.objectId));
			}
			selection = selection.substring(0, selection.length() - 1);
			selection += ")";
			L.d(TAG, "try update pin state, " + " selection: " + selection);
			ContentValues value = new ContentValues();
			value.put("direction", 0);
			value.put("status", 33);
			value.putNull("local_copy_path");
			getApplicationContext().getContentResolver().update(updatePsnUri, value, selection,
					selectionArgs.toArray(new String[selectionArgs.size()]));
		}
	}
    public int getSortType() {
		return mSortType;
	}
	
    /**
     * Defaults to true, so the guide shows until setAlreadyAutoArchiveGuideUsePortal writes false.
     */
    private boolean isNeedAutoArchiveGuideUsePortal() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean result = sp.getBoolean("com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL", true);
        L.i(TAG, "get PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL, result=" + result);
        return result;
    }
    
    private void setAlreadyAutoArchiveGuideUsePortal() {
        L.i(TAG, "set PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL to false");
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("com.galdador.c5photo.PREFERENCE_AUTO_ARCHIVE_GUIDE_FROM_PORTAL", false).commit();
    }
    
    /**
     * Each of the three entry points downloads with a DownloadRequest whose type picks the branch
     * in mOnDownloadResultListener, and leaves multi-select at once without waiting for the
     * download.
     */
    public void sharePhotoWithOtherApp(ArrayList<AdapterPhotoItem> photoItemList) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.type = 7;
        mPhotoDownloadHelper.start(photoItemList, downloadRequest, mOnDownloadResultListener, true);
        leaveMultiSelect();
    }
    
    public void sharePhotoWithAcerShare(ArrayList<AdapterPhotoItem> photoItemList, AdapterAlbumItem albumItem) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.type = 31;
        downloadRequest.object = albumItem;
        mPhotoDownloadHelper.start(photoItemList, downloadRequest, mOnDownloadResultListener, false);
        leaveMultiSelect();
    }

    public void savePhotoFromShareWithMe(ArrayList<AdapterPhotoItem> photoItemList, AdapterAlbumItem albumItem) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.type = 39;
        downloadRequest.object = albumItem;
        mPhotoDownloadHelper.start(photoItemList, downloadRequest, mOnDownloadResultListener, false);
        leaveMultiSelect();
    }

    /**
     * Unlike setFilterHide, it sets visibility unconditionally.
     */
    public void showFilterWindow(boolean isShow){
        if(isShow){
            mFilterBar.setVisibility(View.VISIBLE);
        }else{
            mFilterBar.setVisibility(View.GONE);
        }
    }

    private void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(this, R.string.app_name, R.string.progress_msg, cancelable);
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

    public boolean getIsShowWelcomePage() {
        return mShowWelcomePage;
    }
    
    /**
     * Applies a drawer category: 1 resets the filters and sets grid arguments only when the
     * fragment is not added, is detached and is removing; 2 resets filters with mIsAlphabet true;
     * 7 shows the share guide when needed; 2, 7 and 8 pass the sort to AlbumFrag; 4 resets filters
     * for the second level. Any other value leaves mSortType unchanged.
     */
    public void changeDrawerItemSate(Fragment newFrag, int sortType) {
	    	  
	    	if (sortType == 1) {
	            resetFilters(false,false,false);
	            mSortType = 1;
	           if (!newFrag.isAdded() && newFrag.isDetached()
	                    && newFrag.isRemoving()) {
	                Bundle data = new Bundle();
	                data.putBoolean("LibCheck", true);
	                data.putInt("intent_album_source", mHasAccount ? 2 : 1);
	                newFrag.setArguments(data);

	            }
	        }
	        else if (sortType == 2) {
	            resetFilters(true,false); 
	            mSortType = 2;
	            
	            if (newFrag instanceof AlbumFrag) {
	                ((AlbumFrag)newFrag).changeSortingType(sortType);
	            }
	        }
	        else if (sortType == 7) {
	            mSortType = 7;
	            mIsStartAcerShareGuide = Utility.isNeedStartAcerShareWizard(this);
                showAcerShareGuideIfNeeded();
	            if (newFrag instanceof AlbumFrag) {
	                ((AlbumFrag)newFrag).changeSortingType(sortType);
	            }
	        }
	        else if (sortType == 8) {
	            mSortType = 8;
	            if (newFrag instanceof AlbumFrag) {
	                ((AlbumFrag)newFrag).changeSortingType(sortType);
	            }
	        }
	        else if (sortType == 4) {
	        	resetFilters(false,true,false);
	        	resetFilters(false,true);    	
	            mSortType = 4;
	        }
	        
	}
    
    /**
     * A DataManager with a PinHelper on mHandler scans the database for empty files.
     */
    private void checkEmptyFileinDB() {
        new PinManager(this);
        PinHelper pinHelper = new PinHelper(this, mHandler);
        DataManager dataManager = new DataManager(mHandler, this, pinHelper);
        dataManager.startCheckEmptyFileinDB();
    }
    
    /**
     * Shallow copy, so later changes to the caller's Bundle do not alter it.
     */
    public void setSecondLevelInfo(Bundle data) {
    	mBundle = (Bundle) data.clone();
    }
    
    /**
     * A negative page opens the default page, and the cache folder list is passed along. Without
     * an account the result comes back as request code 1 and leads to the welcome page; with one
     * no result is awaited.
     */
    public void startSettingActivityForResult(int page) {
    	   Intent intent = new Intent();
           intent.setClass(this, SettingsDashboardActivity.class);
           
           if (page >= 0) {
               intent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", page);
           }
                           
           intent.putStringArrayListExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_REMOVE_CACHE_LIST", PhotoDownloader.getCachedFolders(this));
           

           if (!mHasAccount) {
               startActivityForResult(intent, 1);
           }
           else {
               startActivity(intent);
          }
    }
    
    public void startConnectDeviceActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ConnectDeviceActivity.class);
        startActivity(intent);
    }
    
    /**
     * Both share syncs, types 4 and 5, are posted 100 ms later.
     */
    private void startSyncShareData() {
    	mHandler.sendMessageDelayed( mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 4, 0), 100);
    	mHandler.sendMessageDelayed( mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 5, 0), 100);
    }
    
    public void startSyncShareByMe() {
    	mHandler.sendMessageDelayed( mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 4, 0), 100);
    }
    
    public void startSyncShareWithMe() {
    	mHandler.sendMessageDelayed( mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, 5, 0), 100);
    }
    
    public void startImportPhotoActivity() {
        Intent intent = new Intent(this, ImportLocalPhotoActivity.class); 
        startActivity(intent);     
    }
    
    /**
     * Stops the previous layout's spinner before replacing it. A refresh maps the top fragment to
     * a sync type: grid source 2 gives 0, 10 gives 4, 9 gives 5, others 0; AlbumFrag category 2
     * asks for an album sync, 8 for type 4, 7 for 5, others 0. With no fragment on top nothing is
     * sent.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        
        mSwipeRefreshLayout = swipeRefreshLayout;
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_circle_scheme1,R.color.refresh_circle_scheme2,R.color.refresh_circle_scheme3,R.color.refresh_circle_scheme4,R.color.refresh_circle_scheme5);                
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Fragment currentFrag = FragComponent.getTopFragment();
                int type = 0;
                
                if (currentFrag != null) {
                    if (currentFrag instanceof CloudPhotoItemFrag) {
                        int source = ((CloudPhotoItemFrag)currentFrag).getDataSource();
                        type = source == 2 
                                ? 0 
                                : source == 10 
                                ? 4 
                                : source == 9 
                                ? 5 
                                : 0;
                    } else if (currentFrag instanceof AlbumFrag) {
                        int sort = ((AlbumFrag)currentFrag).getCurrentSortType();
                        if (sort == 2) {
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_ALBUM_REQUEST, type, 0));
                            return;
                        } else if (sort == 8) {
                            type = 4;
                        } else if (sort == 7) {
                            type = 5;
                        }
                    }
                    
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_PHOTO_REQUEST, type , 0));
                }
            }
        });
    }
    
    public DataAccessService getDataAccessService() {
        return mDataAccessService;
    }
    
    /**
     * No account means premium on; otherwise the stored status, true when none is stored.
     */
    private void initPrimeStatus(boolean hasAccount) {
        if (!hasAccount) {
            enablePremium(true);
        } else {
            boolean enabled = mSharedPreferences.getBoolean("PREFERENCE_PRIME_UPGRADE_STATUS", true);
            enablePremium(enabled);
        }
    }
    
    @Override
    public void onPlayToMenuShow() {
        if (mDataAccessService != null) {
            HashMap<String,String> hm= new HashMap<String, String>(); 
            hm.put("deviceBrand", Build.BRAND);
            mDataAccessService.reportEvent("appEventTracking","play_to_main", hm);
        }   
    }
    
    /**
     * Compares the current time with a fixed cut-off. Past it, the expired dialog shows on every
     * creation and cancelling it closes the screen. Before it, only a logged-in user in the
     * cut-off's year sees the dialog, once per band of days left, marked in the "Sunset_day"
     * preferences. With d days left, 0 is the day_1 band, 1 to 6 day_7, 7 to 29 day_30, 30 to 59
     * day_60 and 60 to 90 day_90; 45 days left shows once under day_60.
     */
    private void showSunsetDialog() {
        Date time = null;
        SimpleDateFormat fm = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            time = fm.parse("2018/09/30 23:59");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar currectCalendar = Calendar.getInstance();
        Calendar expiredCalendar = Calendar.getInstance();
        expiredCalendar.setTime(time);
        boolean notifLockReportSunset = false;
        
        if (currectCalendar.after(expiredCalendar)) {// current date > expired date, show the expired type dialog
            mIsExpired = true;
            notifLockReportSunset = true;
        } else {
            mIsExpired = false;
            if (new AccountApi(this).isLoggedIn()) {
                // show sunset before 1, 7, 30, 60 and 90 days
                if (currectCalendar.get(Calendar.YEAR) == expiredCalendar.get(Calendar.YEAR)) {
                    int currectDay = currectCalendar.get(Calendar.DAY_OF_YEAR);
                    int expiredDay = expiredCalendar.get(Calendar.DAY_OF_YEAR);
                    SharedPreferences sharedPref = mContext.getSharedPreferences("Sunset_day", 0);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (currectDay + 1 > expiredDay) {
                        // 1 day
                        if (!sharedPref.getBoolean("day_1", false)) {
                            notifLockReportSunset = true;
                            editor.putBoolean("day_1", true);
                            editor.commit();
                        }
                    } else if (currectDay + 7 > expiredDay) {
                        // 7 days
                        if (!sharedPref.getBoolean("day_7", false)) {
                            notifLockReportSunset = true;
                            editor.putBoolean("day_7", true);
                            editor.commit();
                        }
                    } else if (currectDay + 30 > expiredDay) {
                        // 30 days
                        if (!sharedPref.getBoolean("day_30", false)) {
                            notifLockReportSunset = true;
                            editor.putBoolean("day_30", true);
                            editor.commit();
                        }
                    } else if (currectDay + 60 > expiredDay) {
                        // 60 days
                        if (!sharedPref.getBoolean("day_60", false)) {
                            notifLockReportSunset = true;
                            editor.putBoolean("day_60", true);
                            editor.commit();
                        }
                    } else if (currectDay + 90 >= expiredDay) {
                        // 90 days
                        if (!sharedPref.getBoolean("day_90", false)) {
                            notifLockReportSunset = true;
                            editor.putBoolean("day_90", true);
                            editor.commit();
                        }
                    }
                }
            }
        }
        if (notifLockReportSunset) {
            // Built once per activity; mIsExpired chooses between a dismiss button and a hidden
            // button with cancel closing the screen.
            if (mSunsetDialog == null) {
                mSunsetDialog = new AcerStyleDialog(mContext, "Sunset alert",
                        1);
                
                mSunsetDialog.setExpiredStatus(mIsExpired);
                
                mSunsetDialog.show();
                
                mSunsetDialog.setText(R.string.sunset_dialog_title);
                String appName = mContext.getString(R.string.app_name);
                String sunsetDay = "2018/9/30";
                mSunsetDialog.setSunsetContent(appName, sunsetDay);
                Button okBtn = (Button) mSunsetDialog
                        .findViewById(R.id.dialog_body_button_ok);
                if (!mIsExpired) {
                    mSunsetDialog.setCancelable(false);
                    okBtn.setText(R.string.sunset_dialog_button);
                    
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            mSunsetDialog.dismiss();
                            
                        }
                    });
                } else {
                    okBtn.setVisibility(View.INVISIBLE);
                    mSunsetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }
            if (!mSunsetDialog.isShowing()) {
                mSunsetDialog.show();
            }
        }
    }
    
    /**
     * Shows the bottom bar with the days left when the cut-off is in the current year and at most
     * 90 days away; 20 days left shows 20. The help link hides the bar and opens SunsetActivity,
     * and an upward fling hides it.
     */
    private void setSunsetStatus() {
        Date sunsetDate = null;
        SimpleDateFormat styleDateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm");
        try {
            sunsetDate = styleDateFormat.parse("2018/09/30 23:59");
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Calendar currectDate = Calendar.getInstance();
        Calendar sunsetDay = Calendar.getInstance();
        sunsetDay.setTime(sunsetDate);
        if (!currectDate.after(sunsetDay)) {
            if (currectDate.get(Calendar.YEAR) == sunsetDay.get(Calendar.YEAR)) {
                int currectDay = currectDate.get(Calendar.DAY_OF_YEAR);
                int expiredDay = sunsetDay.get(Calendar.DAY_OF_YEAR);
                if (currectDay + 90 >= expiredDay) {// show sunset bar , before 90 days

                    // show sunset info at below
                    mSunsetInfo = findViewById(R.id.sunset_info_bar);
                    mSunsetToHelp = findViewById(R.id.sunset_bar_help);
                    mGestureDetector = new GestureDetector(getApplication(),
                            new SunsetGestureDetector());

                    mSunsetToHelp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSunsetInfo.setVisibility(View.GONE);
                            Intent intent = new Intent(mContext,
                                    SunsetActivity.class);
                            startActivity(intent);
                            mSunsetInfo.invalidate();
                        }
                    });
                    // Returning true consumes every touch, ACTION_DOWN included, so the gesture
                    // detector receives the whole sequence it needs to spot a fling.
                    mSunsetInfo.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (mGestureDetector.onTouchEvent(event)) {

                            }
                            return true;
                        }
                    });
                    TextView textViewDay = (TextView) this
                            .findViewById(R.id.sunset_bar_day);
                    TextView textViewContent = (TextView) this
                            .findViewById(R.id.sunset_bar_content);
                    int day = (expiredDay - currectDay);
                    textViewDay.setText(String.valueOf(day));
                    String contentString = getString(R.string.sunset_bar_content)
                            .replace("%appname%", getString(R.string.app_name));
                    textViewContent.setText(contentString);
                    mSunsetInfo.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Hides the bar on an upward fling of more than 100 raw pixels.
     */
    class SunsetGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            float pointDownY = e1.getRawY();
            float pointUpY = e2.getRawY();
            
            if (mSunsetInfo.getVisibility() == View.VISIBLE) {
                if (pointDownY - pointUpY > 100) {
                    mSunsetInfo.setVisibility(View.GONE);
                }
            }
            return true;
        }
    }
    
}

/*
 * Shows a tablet grid of either the user's own library or the albums of a DLNA media server picked
 * from the title popup, switching on mIsMyLib and mCurrentSortType. In the library, sort type 2 is
 * the event albums, 1 the photo albums and 3 a pic stream photo timeline, matching the analytics
 * labels in sendCategoryAccessEvent. fetchData starts loading through DataManager, PicStreamParser
 * or DLNAContainerBrowser, which report back as messages to mHandler. The handler then calls
 * refreshUi or updateAlbumView, and these fill mAdapterList, the one list behind both grid
 * adapters. Thumbnails come from ImageDownloader, and a time token drops results from an older
 * fill. Multi-select mode swaps the grid's click listeners, and menu actions such as pin, delete,
 * share, save and slideshow work on the action bar's selected items.
 */
package com.galdador.c5photo.frag.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.CloudPhotoItemFrag;
import com.galdador.c5photo.frag.DmsPhotoItemFrag;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.TabletAlbumAdapter;
import com.galdador.c5photo.frag.uicmp.TabletPhotoAdapter;
import com.galdador.c5photo.receiver.PinStatusBroadcastReceiver;
import com.galdador.c5photo.util.AccountUtils;
import com.galdador.c5photo.util.DLNAContainerBrowser;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.InfoGenerator;
import com.galdador.c5photo.util.PhotoMenuAction;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.c5photo.util.PicStreamParser;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Also implements the FragUtils callbacks near the end of the class, which delegate attach and
 * detach to FragAction and react to media scanner events.
 */
public class TCloudPhotoFrag extends Fragment implements FragUtils {
	private static final String TAG = "TCloudPhotoFrag";
	private static final int ERROR_SHARE_LIMITATION = 0;
	private static final int MSG_SHARE_SCAN_FINISH = 4;
	private static final int MSG_DISMISS_PROGRESS_DIALOG = 6;
	private static final int MSG_ERROR_HANDLER = 7;
	private static final int GRIDVIEW_VERTICAL_SPACING = 15;
	private static final int OPENPLAYER_TYPE_NONE = 0;
	private static final int OPENPLAYER_TYPE_TIMELINE = 1;
	private static final int OPENPLAYER_TYPE_SLIDESHOW_SINGLE = 2;
	private static final int OPENPLAYER_TYPE_SLIDESHOW_MULTIPLE = 3;
	/**
	 * Static, so the chosen server's UUID outlives a single fragment instance; onDestroy and
	 * onBackKey reset only mCurrentDmsName, not this value.
	 */
	private static String mCurrentUuid = null;
	private static String mCurrentDmsName = null;
	private static final int MSG_UPDATE_PIN_ICON = 8;
	private static final int MSG_UPDATE_UPLOAD_COUNTS = 9;

	/**
	 * Passed to the photo player by openPhotoPlayer and reset to null in releaseRes.
	 */
	public static String sAlbumName = null;
	/**
	 * Records which action started a DLNA preview browse: 7 share, 15 save or 11 slideshow.
	 * Message 4012 reads it to decide what to do with the resolved database ids.
	 */
	private int mPreviewAction;

	private PinHelper mPinHelper;
	private ActionBarHandler mActionBarHandler = null;
	private ArrayList<AdapterAlbumItem> mCacheList = null;
	private ArrayList<AdapterAlbumItem> mDlnaList = null;
	private ArrayList<AdapterPhotoItem> mCachedPicStreamList = null;
	private ArrayList<AdapterAlbumItem> mTimelineDlnaList = null;
	/**
	 * Single list behind both TabletAlbumAdapter and TabletPhotoAdapter, so grid positions index
	 * it directly. refreshUi rebuilds it, and onStop and resetUIComponent empty it.
	 */
	private ImageArrayList<AdapterItem> mAdapterList = null;
	private TabletAlbumAdapter mAlbumAdapter = null;
	private TabletPhotoAdapter mTimelineAdapter = null;
	/**
	 * Points at mTimelineAdapter only in the library pic stream view, and at mAlbumAdapter
	 * otherwise; setupAdapter chooses.
	 */
	private BaseAdapter mCurrentAdapter = null;
	private QuickActionPopupWindow mQPopupWindow;
	private GridView mGridView = null;
	/**
	 * Direction of the last scroll, FOCUS_DOWN or FOCUS_UP; ensureDLVisibleItem uses it to order
	 * and extend thumbnail downloads.
	 */
	private int mScrollDirection = View.FOCUS_DOWN;
	/**
	 * First visible position seen by the previous onScroll call, used to detect movement and its
	 * direction.
	 */
	private int mLastVisibleItem = 0;
	/**
	 * Threads handed to ThreadPool.destroyThread in onStop; releaseRes sets the reference to null.
	 */
	private ArrayList<Thread> mThreadPool = new ArrayList<Thread>();
	private boolean mIsMyLib = true;
	private boolean mHasAccount = false;
	private boolean mHasDlnaData = false;
	/**
	 * Starts at 2, the event album view.
	 */
	private int mCurrentSortType = 2;
	/**
	 * Per-view flags telling whether the current server's browse has finished; these gate
	 * multi-select and the loading spinner in DMS mode.
	 */
	private DlnaBrowseComplete mDlnaBrowseComplete = new DlnaBrowseComplete();
	/**
	 * Lock shared with PicStreamParser around mCachedPicStreamList; releaseRes clears the list
	 * under it so a running parse never sees it half torn down.
	 */
	private final Object mSyncObj = new Object();
	private PicStreamParser mPicStreamParser = null;
	private Menu mMenu = null;
	private boolean mOpenedDeleteMenu = false;
	/**
	 * Static, starting at 2; onResume compares the stored value with the activity's current cloud
	 * state and redraws the grid only when it changed.
	 */
	private static int mIoacState = 2;
	/**
	 * Set to the current millis on each adapter fill. Download callbacks carry the token they were
	 * created with, and message 3003 compares both cast to int, so callbacks from an earlier fill
	 * are dropped.
	 */
	private long mTimeToken = 0;
	private ImageDownloader mImageDownloader = null;
	private DBManager mDBManager;
	/**
	 * -1 means no cloud PC; set from attachFragInfo in onStart and updated by onPSNEvent.
	 */
	private long mCloudPCId = -1;
	private DLNAContainerBrowser mDLNAContainerBrowser;
	private DLNAContextMenuAct mDLNAContextMenuAct = null;
	/**
	 * Remembers which player launch was last requested so that a successful wake-up message (6001
	 * with arg1 1) can replay it with mLastSelectedItem, mLastSelectedPos or mLastListItem.
	 */
	private int mOpenPlayerType = OPENPLAYER_TYPE_NONE;
	private boolean mIsAcerCloudInstalled = false;
	public static boolean updatePinOnResume = false;
	private boolean mIsDeleting = false;
	private Dialog mProgressDialog;

	private AdapterAlbumItem mLastSelectedItem;
	private int mLastSelectedPos;
	private ArrayList<AdapterItem> mLastListItem;

	/**
	 * Device type copied from the selected DlnaDevice; getDlnaRootCtnId maps it to the container
	 * id where browsing starts.
	 */
	protected int mIsAcerDevice;
	/**
	 * Set by releaseRes; mHandler then ignores every message, so late background results never
	 * touch released lists.
	 */
	private boolean mIsDestroyed = false;
	/**
	 * Chooses between the album list and the timeline list for DMS refreshes and browse-complete
	 * checks.
	 */
	private boolean mIsDlnaSortByAlbum = true;
	private PinStatusBroadcastReceiver mPinStatusReceiver;
	private BroadcastReceiver mPicstreamUploadCounsReceiver;

	public TCloudPhotoFrag() {
	}

	/**
	 * Rotation changes the grid layout, so in the pic stream view the bottom bar is hidden at once
	 * and a message is posted. That way the bar is judged again against the new last visible
	 * position.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mCurrentSortType == 3
				&& mPicStreamBottomBar != null) {
			mPicStreamBottomBar.clearAnimation();
			mPicStreamBottomBar.setVisibility(View.GONE);
			mHandler.sendEmptyMessage(Def.MSG_PICSTREAM_CONSERVATION_CHANGE);
		}
	}

	/**
	 * Any host other than MainActivity throws ClassCastException here. Every helper built in
	 * onCreate needs mFragActivity, so this must run first.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mFragActivity = (MainActivity) activity;
		// The action bar handler may still be in multi-select after the activity is restored, so
		// its state is reset here before any menu is built.
		mActionBarHandler = mFragActivity.getActionBarHandler();
		if (mActionBarHandler != null) {
			// reset action bar status event if activity restore from tombstone
			mActionBarHandler.leaveMultiSelect();
		}
		mPullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();
	}

	/**
	 * Both adapters wrap the same mAdapterList and get the shared thumbnail callback. Only the
	 * album adapter gets the cloud icon listener that pins a single album.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPinHelper = new PinHelper(mFragActivity, mHandler);
		mPinManager = new PinManager(mFragActivity);
		mDataManager = new DataManager(mHandler, mFragActivity, mPinHelper);
		mAdapterList = new ImageArrayList<AdapterItem>();
		mCachedPicStreamList = new ArrayList<AdapterPhotoItem>();
		mDlnaList = new ArrayList<AdapterAlbumItem>();
		mTimelineDlnaList = new ArrayList<AdapterAlbumItem>();
		mTempUriList = new ArrayList<Uri>();
		mDBManager = new DBManager(mFragActivity);
		mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);
		mDLNAContextMenuAct = new DLNAContextMenuAct(mFragActivity);
		mAlbumAdapter = new TabletAlbumAdapter(mFragActivity, mAdapterList,
				mActionBarHandler, mDownloadThumbInterface,
				mCloudIconClickListener);
		mTimelineAdapter = new TabletPhotoAdapter(mFragActivity, mAdapterList,
				mActionBarHandler, mDownloadThumbInterface, this, null);
		// Recorded so the scroll listener can restore the UI thread's normal priority after it
		// raises it to display priority while scrolling.
		mUIThreadPriority = Process.getThreadPriority(Process.myTid());
		mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mylib_album, container, false);
	}

	/**
	 * The grid and indicator bars are found through the activity, which works because the
	 * fragment's inflated layout is attached by this point. setupAdapter needs mGridView, so the
	 * lookups must come first.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mGridView = (GridView) mFragActivity.findViewById(R.id.album_grid_view);
		mGridView.setOnItemClickListener(mListOnItemClickListener);
		mGridView.setOnScrollListener(mListOnScrollListener);
		mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);

		mPicStreamIndicatorBar = (View) mFragActivity
				.findViewById(R.id.pic_stream_indicator_bar);
		mPicStreamIndicatorBarTextView = (TextView) mFragActivity
				.findViewById(R.id.pic_stream_indicator_bar_textView);
		// Tapping the indicator while it shows the disabled pic stream message opens the enable
		// dialog; updataPicstreamIndicatorBar makes it unclickable while it shows upload counts.
		mPicStreamIndicatorBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mFragActivity.showEnablePicStreamDialog();
			}
		});

		mPicStreamBottomBar = (View) mFragActivity
				.findViewById(R.id.id_bottom_indicator);

		setupAdapter();
		addPullToRefreshView();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mActionBarHandler != null) {
			mActionBarHandler.setOnTitleClickListener(mTitleClickListener);
			mActionBarHandler
					.setOnSelectedClickListener(mSelectedClickListener);
			mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
		}
		// A fresh downloader is built on every start because onStop finalizes it and sets it to
		// null.
		mImageDownloader = new ImageDownloader(mFragActivity, true, 2, 0, 5);
		mImageDownloader.setThumbCropType(1);

		// tablet uses larger thumbnails
		float density = Graphic.getDensity(mFragActivity);
		// Square thumbnails of 160 density-independent pixels; for example, a density of 2.0
		// requests 320 by 320 pixels.
		mImageDownloader.setThumbResolutionSize ((int) (160*density), (int) (160*density));

		mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());
		// Callbacks check against the global token, so it is synced to the token of the last fill
		// before any download starts.
		ImageDLCallback.setToken(mTimeToken);
		boolean hasAccount = Sys.isSignedInAcerCloud(mFragActivity);
		// A changed cloud PC id or sign-in state makes cached account data stale, so it is
		// cleared. A new sign-in starts the media database sync, and a sign-out empties the pic
		// stream cache.
		if (mFragActivity.checkCloudPCIdChange() || mHasAccount != hasAccount) {
			mFragActivity.clearCached();
			if (!mHasAccount && hasAccount) {
				Sys.startCloudMediaDbSync(mFragActivity);
			}
			if (!hasAccount && mCachedPicStreamList != null) {
				mCachedPicStreamList.clear();
			}
		}
		mHasAccount = hasAccount;
		mIsAcerCloudInstalled = Sys.isAcerCloudInstalled(mFragActivity);
		registerPinStatusReceiver();
		registerUploadCountsChangedReceiver();
		mImageDownloader.finish();

		// Rebuilt on every start because onStop stops the parser and drops it; it fills
		// mCachedPicStreamList under mSyncObj.
		mPicStreamParser = new PicStreamParser(mFragActivity, mHandler,
				mCachedPicStreamList, mSyncObj);
		// refreshUi does nothing unless this fragment is the top fragment, so this must be set
		// before fetchData can trigger a refresh.
		FragComponent.setTopFragment(this);
		mCloudPCId = attachFragInfo(mFragActivity, mHandler);
		// DataManager treats the user as signed in only when there is an account and the cloud
		// client is installed.
		mDataManager.setIsSignIn(mHasAccount && mIsAcerCloudInstalled);
		mDataManager.onStart();
		fetchData();
	}

	/**
	 * Registered only while signed in; the null check keeps a second onStart from registering
	 * twice, and unregisterPinStatusReceiver clears the field on stop.
	 */
	private void registerPinStatusReceiver() {
		if (mPinStatusReceiver == null && mHasAccount) {
			mPinStatusReceiver = new PinStatusBroadcastReceiver(null, null,
					mHandler, null, null);
			mFragActivity.registerReceiver(mPinStatusReceiver,
					mPinStatusReceiver.getAlbumViewFilter());
		}
	}

	private void unregisterPinStatusReceiver() {
		if (mPinStatusReceiver != null) {
			mFragActivity.unregisterReceiver(mPinStatusReceiver);
			mPinStatusReceiver = null;
		}
	}

	/**
	 * onStop's unregister sets the field to null, so each onStart builds and registers a fresh
	 * receiver for the pending upload count broadcast.
	 */
	private void registerUploadCountsChangedReceiver() {
		if (mPicstreamUploadCounsReceiver == null) {
			mPicstreamUploadCounsReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context ctx, Intent intent) {
					// Counts update the indicator bar only in the library pic stream view; a
					// missing extra counts as 0, which hides the bar.
					if (mCurrentSortType == 3
							&& mIsMyLib) {
						final int counts = intent
								.getIntExtra(
										CcdSdkDefines.EXTRA_UPLOAD_FILES_COUNT,
										0);
						updataPicstreamIndicatorBar(counts);
					}
				}
			};
		}

		mFragActivity
				.registerReceiver(
						mPicstreamUploadCounsReceiver,
						new IntentFilter(
								"com.galdador.ccd.action.ACTION_PICSTREAM_PENDING_FILES_COUNT_CHANGED"));
	}

	private void unregisterUploadCountsChangedReceiver() {
		if (mPicstreamUploadCounsReceiver != null) {
			mFragActivity.unregisterReceiver(mPicstreamUploadCounsReceiver);
			mPicstreamUploadCounsReceiver = null;
		}
	}

	/**
	 * Leaves multi-select when paused so a half-made selection does not survive into the next
	 * visit.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelect();
		}
	}

	/**
	 * updatePinOnResume is a static flag raised elsewhere. When set, the event albums' pin status
	 * is reloaded once, and it counts as signed in only with account, client and a cloud PC id,
	 * then the flag is cleared.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (updatePinOnResume) {
			if (mPinHelper != null) {
				mPinHelper
						.loadAlbumPinStatus(mHasAccount & mIsAcerCloudInstalled
								&& mCloudPCId != -1,
								MainActivity.sEventsAlbumList);
			}
			updatePinOnResume = false;
		}
		sendCategoryAccessEvent();
		setActionBar();
		checkPicStreamIndicatorBar();
		// Keeps the old IOAC state so the grid is invalidated only when the state really changed.
		int ioacState = mIoacState;
		mIoacState = mFragActivity.getCloudState();
		mAlbumAdapter.setIoacState(mIoacState);
		if (ioacState != mIoacState) {
			mGridView.invalidateViews();
		}
	}

	/**
	 * Tears down what onStart built: pending messages, receivers, the parser, threads and the
	 * downloader. After this mImageDownloader is null, so triggerDownload returns false and
	 * loadDataToAdapter adds nothing until the next onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mDataManager.onStop();
		removeHandlerMsg();
		unregisterPinStatusReceiver();
		unregisterUploadCountsChangedReceiver();
		if (mAdapterList != null)
			mAdapterList.clear();

		if (mPicStreamParser != null) {
			mPicStreamParser.stopTask();
			mPicStreamParser = null;
		}
		ThreadPool.destroyThread(mThreadPool);
		detachFragInfo(mFragActivity, mHandler);
		if (mTempUriList != null)
			mTempUriList.clear();
		if (mImageDownloader != null) {
			mImageDownloader.finalize();
			mImageDownloader = null;
		}
		// Hides the no-content view so it is not left showing for another fragment.
		if (mFragActivity.getNoContentViewVisibility() == View.VISIBLE) {
			mFragActivity.showNoContetView(false, true, mCurrentSortType);
		}
	}

	/**
	 * The menu is built only when an action bar handler exists. Item id 24 is handed to the
	 * activity as its play-to menu item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		if (mActionBarHandler != null) {
			mActionBarHandler.setMenu(menu);
			mActionBarHandler.createActionMenu();
			updateActionFunctions();
			super.onCreateOptionsMenu(menu, inflater);
			if (mFragActivity != null){
				mFragActivity.setPlayToMenuItem(menu.findItem(24));
			}
			mPinManager.getQueueSize();
		}
	}

	/**
	 * Routes menu ids to the actions below. Most cases finish by refreshing the menu and calling
	 * super; ids 3 and 4 return true early.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		final int id = item.getItemId();

		if (mActionBarHandler == null) {
			return ret;
		}

		// Some selected entries may still be placeholder items that have not loaded. Any action
		// other than 18 or 11 then waits behind a progress dialog with the item saved in
		// mMenuItem, and message 6601 runs it again once albums arrive.
		if (mActionBarHandler.isMultiSelect() && id != 18
				&& id != 11) {
			if (mActionBarHandler.hasNullSelectedNullItem()) {
				mMenuItem = item;
				showProgressDialog(true);
				return false;
			} else {
				dismissProgressDialog();
				mMenuItem = null;
			}
		}

		switch (id) {
		// Ids 0 and 19 pin or unpin the selected event albums, with id 0 meaning pin. A negative
		// count from pinAlbum means failure and keeps the selection. When unpinning with online
		// content hidden, the albums are removed from the cache list so they disappear at once.
		case 0:
		case 19:
			if (mCurrentSortType == 2) {

				final ArrayList<AdapterItem> selList = mActionBarHandler
						.getSelectedItems();
				final boolean isPin = (id == 0);
				AnalyticsUtil.getInstance().sendEvent(
						(isPin ? "download" : "remove_cache"), "cloud", 0,
						mHasAccount);

				final int accessCount = mPinHelper.pinAlbum(selList, isPin);

				if (accessCount >= 0) {
					// remove from cached list
					if (!isPin && accessCount > 0 && mCacheList != null
							&& MainActivity.sHideOnlineContent) {
						for (AdapterItem selItem : selList) {
							if (selItem != null) {
								mCacheList.remove(selItem);
							}
						}
						refreshUi();
					}
					if (mActionBarHandler.isMultiSelect()) {
						leaveMultiSelect();
					}
				}
			}

			break;
		case 1:
			Sys.signInAcerCloud(mFragActivity);
			break;
		case 3:
		case 4:
			// Toggles whether online-only content is hidden and reloads from caches without a
			// sync. It returns before the shared menu refresh and super call at the end.
			MainActivity.sHideOnlineContent = !MainActivity.sHideOnlineContent;
			if (mIsMyLib) {
				refresh(true);
			}
			mFragActivity.refreshMenu(this, mMenu);
			return true;

		case 5:
			Intent intent = new Intent();
			intent.setClass(mFragActivity, SettingsDashboardActivity.class);
			mFragActivity.startActivity(intent);
			break;
		case 6:
			// A non-forced refresh, which starts a cloud sync when signed in.
			refresh(false);
			break;
		case 7:
			share();
			break;
		case 8:
			delete();
			break;
		case 10:
			mFragActivity.enterSearchMode();
			break;
		// Id 11 plays a slideshow. With a selection, library albums go to the player directly,
		// while DMS items need a preview browse to resolve their images. Without multi-select
		// every shown item is played.
		case 11:
			if (mActionBarHandler.isMultiSelect()) {
				final ArrayList<AdapterItem> listItem = mActionBarHandler
						.getSelectedItems();
				if (listItem != null && listItem.size() > 0) {
					if (mIsMyLib) {
						showAlbumForMultiSelectSlideShow(listItem);
					} else {
						final int size = listItem.size();
						final String[] ids = new String[size];
						for (int i = 0; i < size; i++) {
							final AdapterItem selectedItem = listItem.get(i);
							ids[i] = selectedItem.objectId;
						}
						startPreview(11, ids);

					}
					leaveMultiSelect();
				}
			} else {
				showAlbumForMultiSelectSlideShow(mAdapterList);
			}
			break;
		case 12:
			showDetail(mActionBarHandler.getFirstSelectedItem());
			break;
		// Before Ice Cream Sandwich the submenu's item is triggered by code. The flag makes the
		// next selection of id 13 reset itself instead of firing again.
		case 13:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& !mOpenedDeleteMenu) {
				mOpenedDeleteMenu = true;
				final SubMenu subMenu = mMenu.findItem(13)
						.getSubMenu();
				mMenu.performIdentifierAction(subMenu.getItem().getItemId(), 0);
			} else {
				mOpenedDeleteMenu = false;
			}
			break;
		case 15:
			AnalyticsUtil.getInstance().sendEvent("save", "dlna", 0,
					mHasAccount);
			save();
			break;
		// Uses the first selected item's url as the set-as target, then leaves multi-select.
		case 16:
			final AdapterItem checkItem = mActionBarHandler
					.getFirstSelectedItem();
			PhotoMenuAction.setAs(mFragActivity, checkItem.url);
			leaveMultiSelect();
			break;
		// Multi-select from the menu is offered in the library, or for a server once its album
		// browse is complete. Some icons are grayed out in the pic stream and event views.
		case 17:
			if (mIsMyLib || mDlnaBrowseComplete.sortByAlbum) {
				enterMultiSelect(true);
				mActionBarHandler
						.showGrayOutIcon(
								mCurrentSortType == 3,
								mIsMyLib
										&& mCurrentSortType != 1);
			}
			break;
		// Id 18 plays everything shown: album slideshow in the library, or a preview browse of all
		// container ids on a server.
		case 18:
			if (mIsMyLib) {
				showAlbumForMultiSelectSlideShow(mAdapterList);
			} else {
				int size = mAdapterList.size();
				String[] ids = new String[size];
				for (int i = 0; i < size; i++) {
					AdapterItem adapterItem = mAdapterList.get(i);
					ids[i] = adapterItem.objectId;
				}
				startPreview(11, ids);
			}
			break;
		// Saves the selected pic stream photos; multi-select is left whatever the sort type.
		case 20:
			if (mCurrentSortType == 3
					&& mActionBarHandler.getSelectedCount() > 0) {
				ArrayList<AdapterItem> list = mActionBarHandler
						.getSelectedItems();
				if (mCurrentSortType == 3) {
					PhotoMenuAction.saveCRSPhoto(list, mHandler,
							mProgressDialog);
				}
			}
			leaveMultiSelect();
			break;
		case 21:
			mFragActivity.enterTransmissionActivity();
			break;
		default:
			break;
		}
		mFragActivity.refreshMenu(this, mMenu);
		ret = super.onOptionsItemSelected(item);
		return ret;
	}

	/**
	 * One dialog instance is reused and only its cancelable flag changes. Dismissing it clears the
	 * pending menu item and stops any DLNA preview, so cancelling aborts a waiting action.
	 */
	private void showProgressDialog(boolean cancelable) {
		if (mProgressDialog == null) {
			mProgressDialog = Sys.showProgressDialog(mFragActivity,
					R.string.app_name, R.string.progress_msg, cancelable);
			mProgressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mMenuItem = null;
							if (mDLNAContainerBrowser != null) {
								mDLNAContainerBrowser.stopPreview();
								mDLNAContainerBrowser.onPreviewFinish();
							}
						}
					});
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
	 * In the library, a non-forced refresh while signed in starts a pic stream or media database
	 * sync and relies on later messages, and nothing starts when the no-sync dialog is shown.
	 * Forced or signed-out refreshes reload from caches. On a server, the current mode's list is
	 * dropped, marked incomplete and browsed again from the root.
	 */
	private void refresh(boolean forceRreshUi) {
		if (mIsMyLib) {
			if (mHasAccount && !forceRreshUi) {
				if (mCurrentSortType == 3) {
					mActionBarHandler.setLoadingVisible(true);
					PicStreamDBManager.startSyncPicStreamDB(mFragActivity);
				} else if (!Sys.checkNoSyncModeAndShowDialog(mFragActivity,
						false)) {
					Sys.startCloudMediaDbSync(mFragActivity);
					mActionBarHandler.setLoadingVisible(true);
				}
			} else {
				mGridView.setVisibility(View.INVISIBLE);
				fetchData();
			}
		} else {
			mGridView.setVisibility(View.INVISIBLE);
			mAdapterList.clear();// clean current showing album
			if (mIsDlnaSortByAlbum) {
				mDlnaList.clear();
				mDlnaBrowseComplete.sortByAlbum = false;
			} else {
				mTimelineDlnaList.clear();
				mDlnaBrowseComplete.sortByTimeline = false;
			}
			mDLNAContainerBrowser.finish();// stop current status to browse DMS
			// directly
			mDLNAContainerBrowser.prepareBrowse(mCurrentUuid,
					getDlnaRootCtnId());
			mActionBarHandler.setLoadingVisible(true);
		}
	}

	/**
	 * For a server, the selected container ids go through a preview browse with action 15,
	 * finished by message 4012. In the pic stream view the photos are saved directly, and other
	 * library views do nothing.
	 */
	private void save() {
		final ArrayList<AdapterItem> list = mActionBarHandler
				.getSelectedItems();
		if (list != null) {
			if (!mIsMyLib) {
				final int leng = list.size();
				final String[] url = new String[leng];
				for (int i = 0; i < leng; i++) {
					final AdapterItem item = list.get(i);
					url[i] = item.objectId;
				}
				startPreview(15, url);
			} else if (mCurrentSortType == 3) {
				if (mActionBarHandler.getSelectedCount() > 0) {
					PhotoMenuAction.saveCRSPhoto(list, mHandler,
							mProgressDialog);
				}
				leaveMultiSelect();
			}
		}
	}

	/**
	 * Leaves multi-select before showing details; the item was already taken from the selection.
	 * Pic stream items are cast to AdapterPhotoItem and all others to AdapterAlbumItem.
	 */
	private void showDetail(AdapterItem item) {
		leaveMultiSelect();
		if (item != null) {
			if (mIsMyLib && mCurrentSortType == 3) {
				AnalyticsUtil.getInstance().sendEvent("detail", "picstream",
						0, mHasAccount);
				showDetailDialog((AdapterPhotoItem) item);
			} else {
				AnalyticsUtil.getInstance().sendEvent("detail",
						Def.getOperationLabel(item), 0, mHasAccount);
				showDetailDialog((AdapterAlbumItem) item);
			}
		}
	}

	/**
	 * Media type 0 yields detail type 0 with a real resolution, measured from the url when the
	 * source is 1. Media type 2 yields type 1 with an unknown resolution, and any other media type
	 * leaves the info at its defaults.
	 */
	private void showDetailDialog(AdapterPhotoItem item) {
		final DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
		switch (item.mediaType) {
		case 0:
			info.type = 0;
			info.album = mFragActivity
					.getString(R.string.album_name_photo_stream);
			info.filename = item.name;
			info.title = item.photoFile;
			info.format = item.mimeType;
			info.fileSize = Sys.getSizeString(mFragActivity, item.size);
			info.dateTaken = item.dateTaken;
			if (item.source == 1) {
				info.resolution = InfoGenerator.getResolution(item.url);
			} else {
				info.resolution = item.resolution;
			}
			break;
		case 2:
			info.type = 1;
			info.album = mFragActivity
					.getString(R.string.album_name_photo_stream);
			info.filename = item.name;
			info.title = item.photoFile;
			info.format = item.mimeType;
			info.fileSize = Sys.getSizeString(mFragActivity, item.size);
			info.dateTaken = item.dateTaken;
			info.resolution = "unknownFlag";
			break;
		}

		DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
		builder.setInfo(info);
		builder.show();
	}

	/**
	 * Albums with flag 0 take the camera album string as their name. Library albums show photo,
	 * video and size figures, while server albums show only an item count with an unknown size.
	 */
	private void showDetailDialog(AdapterAlbumItem item) {
		final DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
		if (item.flag == 0) {
			info.filename = mFragActivity
					.getString(R.string.album_name_camera);
		} else {
			info.filename = item.name;
		}
		if (mIsMyLib) {
			info.type = 3;
			info.photoCount = item.photoCount;
			info.videoCount = item.videoCount;
			info.fileSize = Sys.getSizeString(mFragActivity, item.size);
		} else {
			info.type = 7;
			info.itemCount = item.photoCount;
			info.fileSize = "unknownFlag";
		}

		DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
		builder.setInfo(info);
		builder.show();
	}

	/**
	 * Event albums are deleted in mode 2 when signed in and 1 otherwise; pic stream photos use
	 * mode 6. A true result means the delete runs in the background behind a non-cancelable dialog
	 * until MSG_DELETE_PHOTO_COMPLETE. Otherwise the dialog is closed and multi-select left.
	 */
	private void delete() {
		boolean showDialog = false;
		final ArrayList<AdapterItem> list = mActionBarHandler
				.getSelectedItems();
		if (list != null) {
			if (mCurrentSortType == 2) {
				AnalyticsUtil.getInstance().sendEvent("delete", "cloud", 0,
						mHasAccount);
				showDialog = PhotoMenuAction.deleteAlbum(
						(mHasAccount ? 2 : 1), mFragActivity, list,
						mHandler, mFragActivity.getMyAlbumManager(), mPinHelper,
						mDataManager, !mFragActivity.isAlsoDelete());
			} else if (mCurrentSortType == 3) {
				AnalyticsUtil.getInstance().sendEvent("delete", "picstream",
						0, mHasAccount);
				showDialog = PhotoMenuAction.deletePhoto(
						6, mFragActivity, list,
						mHandler, mPinHelper);
			}

			if (showDialog) {
				showProgressDialog(false);
			} else {
				dismissProgressDialog();
				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelect();
				}
			}
		}
	}

	/**
	 * In the library only the pic stream view shares, with a dialog around the call; multi-select
	 * is left only when share reports true. On a server, the ids go through a preview browse with
	 * action 7.
	 */
	private void share() {
		final ArrayList<AdapterItem> list = mActionBarHandler
				.getSelectedItems();
		if (list != null) {
			if (mIsMyLib) {
				if (mCurrentSortType == 3) {
					AnalyticsUtil.getInstance().sendEvent("share", "picstream",
							0, mHasAccount);
					showProgressDialog(true);
					if (PhotoMenuAction.share(mFragActivity, list,
							mProgressDialog, true)) {
						leaveMultiSelect();
					}
					dismissProgressDialog();
				}
			} else {
				AnalyticsUtil.getInstance().sendEvent("share", "dlna", 0,
						mHasAccount);
				final int size = list.size();
				final String[] ids = new String[size];
				for (int i = 0; i < size; i++) {
					final AdapterItem item = list.get(i);
					ids[i] = item.objectId;
				}
				startPreview(7, ids);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mActionBarHandler != null && mMenu != null) {
			mActionBarHandler.showOptionMenu(!mActionBarHandler
					.isMultiSelect(), mIsMyLib, showSlideShow());
			super.onPrepareOptionsMenu(menu);
		}
	}

	/**
	 * The slideshow option appears only in the library pic stream view with at least one item.
	 */
	private boolean showSlideShow() {
		return (mCurrentSortType == 3
				&& mAdapterList != null && mAdapterList.size() > 0 && mIsMyLib);
	}

	/**
	 * Clears the popup's selected server and the static name so the next instance starts in the
	 * library title; mCurrentUuid is left as is.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDataManager.onDestroy();
		removeHandlerMsg();
		releaseRes();
		if (mDMSPopupWindow != null) {
			mDMSPopupWindow.setCurrDevId(true, "");
			mDMSPopupWindow = null;
		}
		mCurrentDmsName = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Uses the same monitor as refreshUi, so a refresh cannot run while these lists are being set
	 * to null. It ends by setting mIsDestroyed so the handler ignores later messages.
	 */
	private void releaseRes() {
		synchronized (this) {
			mPinHelper = null;
			mThreadPool = null;
			sAlbumName = null;
			if (mDlnaList != null) {
				mDlnaList.clear();
				mDlnaList = null;
			}
			mCacheList = null;
			if (mTimelineDlnaList != null) {
				mTimelineDlnaList.clear();
				mTimelineDlnaList = null;
			}
			synchronized (mSyncObj) {
				if (mCachedPicStreamList != null) {
					mCachedPicStreamList.clear();
					mCachedPicStreamList = null;
				}
			}
			if (mAdapterList != null) {
				mAdapterList.clear();
				mAdapterList = null;
			}
			if (mDBManager != null) {
				mDBManager = null;
			}
			if (mDLNAContainerBrowser != null) {
				mDLNAContainerBrowser.finalize();
				mDLNAContainerBrowser = null;
			}
			if (mDLNAContextMenuAct != null) {
				mDLNAContextMenuAct.finalize();
				mDLNAContextMenuAct = null;
			}
			mHasAccount = false;
			mIsDestroyed = true;
		}
	}

	/**
	 * Drops the listed queued messages when leaving a view or stopping. Codes not listed here,
	 * such as 6600, 6601 and 6001, stay queued.
	 */
	private void removeHandlerMsg() {
		if (mHandler != null) {
			mHandler.removeMessages(3001);
			mHandler.removeMessages(3002);
			mHandler.removeMessages(3003);
			mHandler.removeMessages(4006);
			mHandler.removeMessages(4004);
			mHandler.removeMessages(4005);
			mHandler.removeMessages(4007);
			mHandler.removeMessages(4009);
			mHandler.removeMessages(4008);
			mHandler.removeMessages(4000);
			mHandler.removeMessages(4010);
			mHandler.removeMessages(MSG_DISMISS_PROGRESS_DIALOG);
			mHandler.removeMessages(MSG_SHARE_SCAN_FINISH);
			mHandler.removeMessages(Def.MSG_DELETE_PHOTO_COMPLETE);
			mHandler.removeMessages(MSG_ERROR_HANDLER);
			mHandler.removeMessages(4012);
			mHandler.removeMessages(MSG_UPDATE_PIN_ICON);
		}
	}

	/**
	 * The second argument is false only in the library pic stream view. When the handler reports
	 * that multi-select should end, it is left here.
	 */
	private void updateActionFunctions() {
		if (mActionBarHandler != null) {
			final boolean shouldLeaveMultiSelect = mActionBarHandler
					.setupActionIcon(mIsMyLib, !mIsMyLib
							|| mCurrentSortType != 3);
			if (shouldLeaveMultiSelect) {
				leaveMultiSelect();
			}
		}
		mFragActivity.refreshMenu(this, mMenu);
	}

	/**
	 * isMakeAvailableOffline is read before leaving, since leaving resets the handler. If it was
	 * set, the whole list is rebuilt, otherwise only redrawn. The normal listeners and
	 * pull-to-refresh views removed by enterMultiSelect are restored.
	 */
	private void leaveMultiSelect() {
		if (mActionBarHandler != null) {
			final boolean isAvailableOffline = mActionBarHandler
					.isMakeAvailableOffline();
			mActionBarHandler.leaveMultiSelect();
			updateActionFunctions();
			mGridView.setOnItemClickListener(mListOnItemClickListener);
			mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
			if (isAvailableOffline) {
				refreshUi();
			} else
				mGridView.invalidateViews();

			addPullToRefreshView();
		}
	}

	/**
	 * Titles the bar with the chosen server name or My library. The server popup is created once,
	 * anchored on the title view, and only when that view exists.
	 */
	private void setActionBar() {
		if (mActionBarHandler != null) {
			mActionBarHandler.leaveMultiSelect();
			if (mCurrentDmsName != null)
				mActionBarHandler.setTitle(mCurrentDmsName);
			else
				mActionBarHandler.setTitle(R.string.my_library);
			mActionBarHandler.setBackKeyVisibility(false);
			mActionBarHandler.setSpinnerEnable(true);
			mActionBarHandler.showOptionMenu(
					!mActionBarHandler.isMultiSelect(), mIsMyLib,
					showSlideShow());

			if (mDMSPopupWindow == null) {
				final View spinnerLayout = (View) mFragActivity
						.findViewById(R.id.action_button_title);
				if (spinnerLayout != null) {
					mDMSPopupWindow = new DLNAPopupWindow(spinnerLayout,
							mDBManager, R.string.my_library,
							R.drawable.ic_library, true, 2);
					mDMSPopupWindow
							.setOnDeviceItemClickListener(mOnDmsItemClickListener);
					mDMSPopupWindow.setImageDownload(null);
				}
			}

		}
	}

	/**
	 * The order matters: leave multi-select, switch type, drop messages meant for the old view,
	 * and update icons. Only then are the grid cleared, the adapter chosen and the new data
	 * fetched. DMS item clicks also call this with the unchanged type to reload after a source
	 * switch.
	 */
	public void changeSortingType(int sortType) {
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelect();
		}

		mCurrentSortType = sortType;
		sendCategoryAccessEvent();

		removeHandlerMsg();
		updateActionFunctions();
		resetUIComponent();
		setupAdapter();
		fetchData();
		mFragActivity.refreshMenu(this, mMenu);
	}

	private void sendCategoryAccessEvent() {
		if (mIsMyLib) {
			String label = null;
			if (mCurrentSortType == 2) {
				label = "events_tab";
			} else if (mCurrentSortType == 1) {
				label = "photos_tab";
			} else if (mCurrentSortType == 3) {
				label = "picstream";
			}
			AnalyticsUtil.getInstance().sendEvent("category_access", label, 0,
					mHasAccount);
		} else {
			AnalyticsUtil.getInstance().sendEvent("category_access", "dlna", 0,
					mHasAccount);
		}
	}

	/**
	 * Hides the grid until refreshUi shows it again with the new data.
	 */
	private void resetUIComponent() {
		mGridView.setVisibility(View.INVISIBLE);
		mAdapterList.clear();
		if (mImageDownloader != null) {
			mImageDownloader.finish();
		}
	}

	private void setupAdapter() {
		if (mCurrentSortType == 3 && mIsMyLib) {
			mCurrentAdapter = mTimelineAdapter;
		} else {
			mCurrentAdapter = mAlbumAdapter;
		}

		mGridView.setAdapter(mCurrentAdapter);
		mDataManager.setAbsListView(mGridView);
	}

	/**
	 * Clears DataManager's pending requests, then loads by source. Event albums show their cache
	 * at once and query; if the query does not start, loading stops and the empty check runs.
	 * Photo albums query and refresh immediately. The pic stream needs an account and a parser;
	 * results come back later through the handler.
	 */
	private void fetchData() {
		if (mActionBarHandler != null) {
			mActionBarHandler.setLoadingVisible(true);
		}
		mDataManager.clearRequestQueue();

		if (mIsMyLib) {
			final boolean signIn = mHasAccount && mIsAcerCloudInstalled;
			switch (mCurrentSortType) {
			case 2:
				mCacheList = MainActivity.sEventsAlbumList;
				if (mCacheList.size() > 0) {
					refreshUi();
				}
				if (mDataManager == null || !mDataManager.queryEventsAlbum(signIn, null)) {
					mActionBarHandler.setLoadingVisible(false);
					checkContentIsEmpty(false);
				}
				break;
			case 1:
				mCacheList = MainActivity.sPhotosAlbumList;
				mDataManager.queryPhotosAlbum(signIn);
				refreshUi();
				break;
			case 3:
				if (!mHasAccount || mPicStreamParser == null) {

					mActionBarHandler.setLoadingVisible(false);
					checkContentIsEmpty(false);
				} else {
					mPicStreamParser.startTask();
					if (mCachedPicStreamList != null
							&& mCachedPicStreamList.size() > 0) {
						refreshUi();
					}
				}
				break;

			default:
				break;
			}
		} else {
			// On a server, cached albums are reused only when the browse finished and produced
			// items; otherwise a new browse starts.
			mIsDlnaSortByAlbum = true;
			if (mIsDlnaSortByAlbum) {
				fetchDlnaData(
						mDlnaBrowseComplete.sortByAlbum && mDlnaList.size() > 0,
						mDlnaList);
			} else {
				fetchDlnaData(
						mDlnaBrowseComplete.sortByTimeline
								&& mTimelineDlnaList.size() > 0,
						mTimelineDlnaList);
			}
		}
	}

	private void startRefreshDataFetcherQueryCount() {
	}

	/**
	 * Shows the kept list when hasDlna is true; otherwise clears it and restarts the browser from
	 * the root container of the current server.
	 */
	private void fetchDlnaData(boolean hasDlna,
			ArrayList<? extends AdapterItem> list) {
		if (hasDlna) {
			refreshUi();
		} else {
			list.clear();
			mDLNAContainerBrowser.finish();
			mDLNAContainerBrowser.prepareBrowse(mCurrentUuid,
					getDlnaRootCtnId());
		}
	}

	/**
	 * Maps the stored device type 0, 1 or 2 to a root container id; any other value falls back to
	 * "D".
	 */
	private String getDlnaRootCtnId() {
		String result = "D";
		switch (mIsAcerDevice) {
		case 0:
			result = "D";
			break;
		case 1:
			result = "16";
			break;
		case 2:
			result = "0";
			break;
		}
		return result;
	}

	/**
	 * On a server, multi-select waits until the browse for the current view is complete. It
	 * returns false when skipped or when there is no action bar handler.
	 */
	private boolean enterMultiSelect(boolean enterFromMenu) {
		if (!mIsMyLib) {
			boolean skip = false;
			if (mCurrentSortType == 2
					&& !mDlnaBrowseComplete.sortByAlbum) {
				skip = true;
			} else if (mCurrentSortType == 3
					&& !mDlnaBrowseComplete.sortByTimeline) {
				skip = true;
			}
			if (skip) {
				return false;
			}
		}

		boolean entered = false;
		if (mActionBarHandler != null) {
			mActionBarHandler.setItemList(mAdapterList);
			mActionBarHandler.enterMultiSelect(enterFromMenu);
			// Clicks now toggle selection, long clicks are off, and pull-to-refresh is removed
			// until leaveMultiSelect adds it back.
			mGridView.setOnItemClickListener(mGridMultiSelectClickListener);
			mGridView.setOnItemLongClickListener(null);
			mGridView.invalidateViews();
			// Only the menu path sets a zero count title; a long press selects its item right
			// after through mGridMultiSelectClickListener.
			if (enterFromMenu) {
				if (mCurrentSortType == 3
						&& mIsMyLib) {
					mActionBarHandler.setSelectedTitle(
							R.plurals.number_of_item_selected, 0);
				} else {
					mActionBarHandler.setSelectedTitle(
							R.plurals.number_of_albums_selected, 0);
				}
			}
			if (mPullToRefreshAttacher != null) {
				mPullToRefreshAttacher.clearRefreshableViews();
			}

			entered = true;
		}
		return entered;
	}

	/**
	 * The browser resolves the given container ids to image database ids and posts 4012, where
	 * mPreviewAction picks share, save or play. The cancelable dialog stops the browse if
	 * dismissed.
	 */
	private void startPreview(int previewAction, String[] cntIds) {
		showProgressDialog(true);
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelect();
		}
		mPreviewAction = previewAction;
		mDLNAContainerBrowser.preparePreviewBrowse(mCurrentUuid, cntIds,
				"MediaType_Image");
	}

	/**
	 * The string resource id doubles as the item id, which is why mQuickItemClickListener switches
	 * on R.string ids.
	 */
	private QuickActionItem createActionItem(int textResId) {
		QuickActionItem quickItem = new QuickActionItem();
		CharSequence text = mFragActivity.getText(textResId);
		quickItem.setTitle(text.toString());
		quickItem.setId(textResId);
		quickItem.setOnClickListener(mQuickItemClickListener);
		return quickItem;
	}

	/**
	 * Records the position for a replay. Cloud items (source 2) that are not pinned need the
	 * network and IOAC check first. If the check fails, message 6001 with arg1 1 replays this
	 * click from mLastSelectedPos.
	 */
	private void picStreamClick(int pos) {
		mOpenPlayerType = OPENPLAYER_TYPE_TIMELINE;
		mLastSelectedPos = pos;
		boolean ready = true;
		PhotoPlayerStarter openPlayer = null;
		AdapterItem item = mAdapterList.get(pos);
		if (item != null) {
			if (item.source == 2 && !item.pined) {
				ready = mFragActivity.checkNetworkAndIOAC(
						1, 0, null);
			}
			if (ready) {
				openPlayer = mFragActivity.getObjOpenPlayer();
				if (openPlayer != null) {
					AnalyticsUtil.getInstance().sendEvent("launch_player",
							"picstream", 0, mHasAccount);
					openPlayer.startPlayerByMultiItems(mAdapterList, pos, true,
							false, null, true, false);
				}
			}
		}
	}

	/**
	 * Plays one album. Outside the pic stream view it uses the album player, and the second
	 * argument is true unless in the event view.
	 */
	private void showAlbumForSlideShow(AdapterAlbumItem item, int pos) {
		mOpenPlayerType = OPENPLAYER_TYPE_SLIDESHOW_SINGLE;
		mLastSelectedItem = item;
		mLastSelectedPos = pos;
		final PhotoPlayerStarter openPlayer = mFragActivity
				.getObjOpenPlayer();
		final ArrayList<AdapterItem> listItem = new ArrayList<AdapterItem>();
		listItem.add(item);
		if (openPlayer != null) {
			AnalyticsUtil.getInstance().sendEvent("launch_player",
					Def.getOperationLabel(item), 0, mHasAccount);
			if (mCurrentSortType != 3) {
				openPlayer.startPlayerByMultiSelectAlbums(listItem,
						mCurrentSortType != 2);
			} else {
				openPlayer.startPlayerByMultiItems(listItem, 0, true, true,
						mGridView,
						(mCurrentSortType != 2), false);
			}
		}
	}

	/**
	 * The IOAC check is skipped if any cloud album (source 2) has pinned photos. For example, a
	 * local album plus a cloud album with pinCount 0 needs the check, while a second cloud album
	 * with pinCount 3 ends the loop as ready.
	 */
	private void showAlbumForMultiSelectSlideShow(ArrayList<AdapterItem> listItem) {
		mOpenPlayerType = OPENPLAYER_TYPE_SLIDESHOW_MULTIPLE;
		mLastListItem = listItem;
		boolean ready = true;
		boolean checkIoac = false;
		for (AdapterItem item : listItem) {
			if (item != null && item.source == 2) {
				AdapterAlbumItem albumItem = (AdapterAlbumItem) item;
				if (albumItem.pinCount > 0) {
					ready = true;
					checkIoac = false;
					break;
				}
				checkIoac = true;
			}
		}

		if (checkIoac) {
			ready = mFragActivity.checkNetworkAndIOAC(
					1, 0, null);
		}

		if (ready) {
			final PhotoPlayerStarter openPlayer = mFragActivity
					.getObjOpenPlayer();
			if (openPlayer != null) {
				if (mCurrentSortType != 3) {
					if (mCurrentSortType == 2) {
						AnalyticsUtil.getInstance().sendEvent(
								"launch_player", "cloud", 0, mHasAccount);
					} else {
						AnalyticsUtil.getInstance().sendEvent(
								"launch_player",
								Def.getOperationLabel(listItem), 0, mHasAccount);
					}
					openPlayer.startPlayerByMultiSelectAlbums(listItem,
							mCurrentSortType != 2);
				} else {
					AnalyticsUtil.getInstance().sendEvent("launch_player",
							"picstream", 0, mHasAccount);
					openPlayer.startPlayerByMultiItems(listItem, 0, true, true,
							mGridView,
							(mCurrentSortType != 2), false);
				}
			}
		}
	}

	/**
	 * Returns true whenever a downloader exists and the position is in range, even when the item
	 * already has a live bitmap. Local items (source 1) download from url, others from thumbUrl,
	 * and the callback carries the position and current token.
	 */
	public boolean triggerDownload(int pos) {
		final int size = (mAdapterList != null ? mAdapterList.size() : 0);
		if (mImageDownloader != null && pos < size) {
			final AdapterItem item = mAdapterList.get(pos);
			final boolean req = (item != null && (item.bitmap == null || item.bitmap
					.isRecycled()) && pos < size);
			if (req) {
				final int src = Def.getImageDownloadSource(item.source,
						item.mediaType);
				final ImageDLCallback callback = new ImageDLCallback(item, pos,
						mTimeToken, mHandler);
				if (item.source == 1) {
					mImageDownloader.download(item.url, item.objectId, item.id,
							callback, src);
				} else {
					mImageDownloader.download(item.thumbUrl, item.objectId,
							item.id, callback, src);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies the data of the current sort type (or the DMS albums) into
	 * mAdapterList and resets the thumbnail download token.
	 */
	private void loadDataToAdapter() {
		// Does nothing while the downloader is null, which is the case between onStop and onStart.
		if (mImageDownloader != null) {
			if (mIsMyLib) {
				switch (mCurrentSortType) {
				case 1:
					mAdapterList.addAll(mCacheList);
					break;
				case 2:
					mAdapterList.addAll(mCacheList);
					break;
				case 3:
					// Pic stream items are merged by compareCopyPicStreamList rather than
					// appended, which is why refreshUi skips clearing the list in that view.
					DataManager.compareCopyPicStreamList(mAdapterList,
							mCachedPicStreamList);
					break;
				}
			} else {
				// Server albums are sorted with AlbumComparator after being added.
				mAdapterList.addAll(mDlnaList);
				Comparator<Object> cmp = new AdapterAlbumItem.AlbumComparator();
				Collections.sort(mAdapterList, cmp);
			}
			if (mGridView != null)
				mGridView.setVerticalSpacing((mIsMyLib && mCurrentSortType == 3) ? GRIDVIEW_VERTICAL_SPACING
						: 0);
			// The token change and finish run under the downloader's monitor. Callbacks created
			// before this fill then carry an older token and are dropped by message 3003.
			synchronized (mImageDownloader) {
				mTimeToken = System.currentTimeMillis();
				ImageDLCallback.setToken(mTimeToken);
				mImageDownloader.finish();
			}
			checkContentIsEmpty(true);
		}
	}

	/**
	 * With no items, the no-content view shows the sort type, or 5 on a server, and the bottom bar
	 * hides. Otherwise the bottom indicator follows whether the last item is visible; for example
	 * 20 items with last visible position 19 pass true.
	 */
	private void checkContentIsEmpty(boolean checkSyncMode) {
		if (mAdapterList != null) {
			if (mAdapterList.size() <= 0) {
				if (checkSyncMode) {
					Sys.checkNoSyncModeAndShowDialog(mFragActivity, true);
				}
				mFragActivity
						.showNoContetView(true, true, mIsMyLib ? mCurrentSortType : 5);
				mPicStreamBottomBar.setVisibility(View.GONE);
			} else {
				mFragActivity.showNoContetView(false, true, mCurrentSortType);
				checkPicStreamBottomIndicator(mAdapterList.size() - 1 == mGridView
						.getLastVisiblePosition() ? true : false);
			}
			checkPicStreamIndicatorBar();
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * A create event for the cloud PC already known is ignored. Otherwise the id is stored (-1 on
	 * removal) and account data cleared. If visible in the library, a create starts a full refresh
	 * with sync, and a removal rebuilds from what remains.
	 */
	private void onPSNEvent(boolean isPSNCreate, long cloudPCId) {
		if (!(isPSNCreate && mCloudPCId == cloudPCId)) {
			mCloudPCId = isPSNCreate ? cloudPCId : -1;
			mFragActivity.clearCached();// clear account related data
			if (isVisible() && mIsMyLib) {
				Log.i(TAG, "handle psn change " + isPSNCreate + " id = "
						+ cloudPCId);
				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelect();
				}
				if (isPSNCreate) {
					if (mIsMyLib) {
						refresh(false);
					} else {
						Sys.startCloudMediaDbSync(mFragActivity);
					}
				} else {
					refreshUi();
				}
			}
		}
	}

	/**
	 * Runs on the UI thread and receives all results from downloads, data queries, DLNA browsing,
	 * pinning and sync.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mIsDestroyed)
				return;

			View v = null;
			switch (msg.what) {
			// 3001 tells the current adapter its data changed; 3002 redraws the grid except in
			// sort type 3.
			case 3001:
				if (mCurrentAdapter != null) {
					mCurrentAdapter.notifyDataSetChanged();
				}
				break;
			case 3002:
				if (mCurrentSortType != 3
						&& mGridView != null) {
					mGridView.invalidateViews();
				}
				break;
			// A finished thumbnail: arg1 is the position and arg2 the int-cast token. It is
			// applied only with a matching token, a live bitmap and an on-screen position.
			case 3003: {
				final AdapterItem thumbItem = (AdapterItem) msg.obj;
				final int pos = msg.arg1;
				final int token = msg.arg2;

				if (thumbItem != null && thumbItem.imageThumbnail != null
						&& token == (int) mTimeToken) {
					final Bitmap bitmap = thumbItem.bitmap;
					if (bitmap != null
							&& !bitmap.isRecycled()
							&& pos >= mGridView.getFirstVisiblePosition()
							&& pos <= mGridView.getLastVisiblePosition()) {
						// Other positions reuse the ImageView stored on the item; position 0 looks
						// up its grid cell again and stores the found views back on the item.
						if (pos != 0) {
							thumbItem.imageThumbnail.setImageBitmap(bitmap);
							thumbItem.imageThumbnail
									.setVisibility(View.VISIBLE);
							if (thumbItem instanceof AdapterPhotoItem) {
								AdapterPhotoItem photoItem = ((AdapterPhotoItem) thumbItem);
								if (photoItem.imageBackground != null) {
									photoItem.imageBackground
											.setImageResource(R.drawable.sel_photo_item_bg);
								}
							}
						} else {
							// Child index is position minus first visible position; position 0
							// with first visible 0 is child 0.
							v = mGridView.getChildAt(pos
									- mGridView.getFirstVisiblePosition());
							if (v != null) {
								ImageView image = null;
								if (thumbItem instanceof AdapterAlbumItem) {
									image = (ImageView) v
											.findViewById(R.id.id_AlbumThumb);
								} else {
									image = (ImageView) v
											.findViewById(R.id.id_PhotoThumb);
									ImageView background = (ImageView) v
											.findViewById(R.id.id_Photo_frame);
									if (background != null) {
										background
												.setImageResource(R.drawable.sel_photo_item_bg);
										((AdapterPhotoItem) thumbItem).imageBackground = background;
									}
								}
								if (image != null) {
									image.setImageBitmap(bitmap);
									thumbItem.imageThumbnail = image;
									thumbItem.imageThumbnail
											.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
				break;
			case 4000:
				refreshDlnaList();
				break;
			// Updates one album for the current sort type only. Albums with flag 0, 1, 3 or 4 go
			// to fixed positions 0, 1, 2 or 3 instead of arg1; for example flag 3 lands at
			// position 2.
			case 6600: {
				if (msg.arg2 == mCurrentSortType) {
					int pos = msg.arg1;
					AdapterAlbumItem album = (AdapterAlbumItem) msg.obj;
					if (album != null) {
						if (album.flag == 0) {
							pos = 0;
						} else if (album.flag == 1)
							pos = 1;
						else if (album.flag == 3) {
							pos = 2;
						} else if (album.flag == 4) {
							pos = 3;
						}
					}
					updateAlbumView(pos, mCurrentSortType, album);
				}
			}
				break;
			// A batch of albums placed from arg1 on, in the event view. A null list instead
			// rebuilds when the shown count differs from sEventsAlbumList. Any menu action waiting
			// on placeholder items is then run again.
			case 6601:
				if (msg.arg2 == mCurrentSortType) {
					if (mCurrentSortType == 2) {
						if (msg.obj != null) {
							final ArrayList<AdapterAlbumItem> list = (ArrayList<AdapterAlbumItem>) msg.obj;
							final int len = list.size();
							for (int i = 0; i < len; i++) {
								updateAlbumView(msg.arg1 + i, msg.arg2,
										list.get(i));
							}
						} else {
							final int size = mAdapterList.size();
							if (size == 0
									|| size != MainActivity.sEventsAlbumList
											.size()) {
								refreshUi();
							}
						}
					} else if (mCurrentSortType == 1) {
						mGridView.invalidateViews();
					}
					if (mMenuItem != null) {
						onOptionsItemSelected(mMenuItem);
					}
				}
				break;
			// 4005 to 4008 pass browser steps on: device search, binding the DLNA service,
			// starting a browse with a timeout in arg1, and continuing with arg1 and arg2.
			case 4005:
				mDLNAContainerBrowser.serchDevice(true);
				break;
			case 4006:
				mDlnaService = mFragActivity.getDlnaClient();
				mDLNAContainerBrowser.setDlnaService(mDlnaService);
				break;
			case 4007:
				int timeout = msg.arg1;
				mDLNAContainerBrowser.startBrowse(timeout);
				break;
			case 4008:
				mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
				break;
			// A failed browse stops loading, closes any preview dialog and shows the empty check
			// with an error toast.
			case 4009:
				mActionBarHandler.setLoadingVisible(false);
				dismissProgressDialog();
				checkContentIsEmpty(false);
				Toast.makeText(mFragActivity, R.string.fail_browse,
						Toast.LENGTH_LONG).show();
				break;
			// A non-zero arg1 means a new cover may exist for the album the browser just updated;
			// it then goes on to the next queued album.
			case 4010:
				final String containerId = mDLNAContainerBrowser
						.getUpdatedAlbumId();
				if (msg.arg1 != 0) {
					updateItemThumb(containerId);
				}
				mDLNAContainerBrowser.updateAlbum(true);
				break;
			// Marks both server views complete, which allows multi-select and hides the spinner.
			case 4011:
				mDlnaBrowseComplete.sortByAlbum = true;
				mDlnaBrowseComplete.sortByTimeline = true;
				mActionBarHandler.setLoadingVisible(false);
				if (!mHasDlnaData) {
					checkContentIsEmpty(false);
				}
				break;
			// The resolved image ids are copied to a primitive array and used by the action from
			// mPreviewAction. Action 11 opens the player at the first image of table 1 with
			// slideshow on. Toast duration 0 is LENGTH_SHORT.
			case 4012:
				final ArrayList<Long> dbIds = (ArrayList<Long>) msg.obj;
				if (dbIds != null) {
					final int leng = dbIds.size();
					final long dbIdArray[] = new long[leng];
					int index = 0;
					for (Long value : dbIds) {
						dbIdArray[index] = value;
						index++;
					}
					if (mPreviewAction == 7) {
						boolean result = mDLNAContextMenuAct
								.startDLNAShareTo(dbIdArray,
										2,
										mDBManager);
						if (!result) {
							Toast.makeText(mFragActivity,
									R.string.fail_share_to, 0).show();
						}
					} else if (mPreviewAction == 15) {
						boolean result = mDLNAContextMenuAct
								.startDLNASaveFrom(dbIdArray,
										2,
										mDBManager);
						if (!result) {
							Toast.makeText(mFragActivity,
									R.string.fail_save_from, 0).show();
						}
					} else if (mPreviewAction == 11) {
						// Start play
						final int tableID = 1;
						openPhotoPlayer(0, "0",
								(int) mDBManager.getImageCount(tableID), true,
								tableID);
					}
					dismissProgressDialog();

					if (mActionBarHandler != null)
						if (mActionBarHandler.isMultiSelect()) {
							leaveMultiSelect();
						}
				}
				break;
			// After an IOAC wake-up succeeds, arg1 2 pins every shown album outside the pic stream
			// view, 1 replays the last player launch and 3 repeats the delete.
			case 6001:
				Log.i(TAG, "receive Config.MSG_IOAC_WAKE_UP_SUCCESS, arg1 = "
						+ msg.arg1 + ", arg2 = " + msg.arg2);
				if (msg.arg1 == 2 && mCurrentSortType != 3) {
					mPinHelper.pinAlbum(mAdapterList, true);
				} else if (msg.arg1 == 1) {
					switch (mOpenPlayerType) {
					case OPENPLAYER_TYPE_TIMELINE:
						picStreamClick(mLastSelectedPos);
						break;
					case OPENPLAYER_TYPE_SLIDESHOW_SINGLE:
						showAlbumForSlideShow(mLastSelectedItem,
								mLastSelectedPos);
						break;
					case OPENPLAYER_TYPE_SLIDESHOW_MULTIPLE:
						showAlbumForMultiSelectSlideShow(mLastListItem);
						break;
					default:
						break;
					}
				} else if (msg.arg1 == 3) {
					delete();
				}
				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelect();
				}
				break;
			// After a sync of type 1, the library's album views reload from caches, but only with
			// a cloud PC known.
			case 6102: {
				final int type = msg.arg1;
				mActionBarHandler.setLoadingVisible(false);
				if (mIsMyLib && mCloudPCId != -1 && mCurrentSortType != 3
						&& type == 1) {
					refresh(true);
				}
			}
				break;
			case 6200:
				mIoacState = mFragActivity.getCloudState();
				mAlbumAdapter.setIoacState(mIoacState);
				mGridView.invalidateViews();
				break;
			case 6502:
				startRefreshDataFetcherQueryCount();
				break;
			// The saved paths go to onCRSPhotoSaved, then the dialog closes and multi-select ends.
			case Def.MSG_MENU_ACTION_SAVE_CRS_PHOTO: {
				final ArrayList<String> list = (ArrayList<String>) msg.obj;
				PhotoMenuAction.onCRSPhotoSaved(mFragActivity, list);
				dismissProgressDialog();
				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelect();
				}
			}
				break;
			// A message string is shown and data fetched again; a null message skips both.
			case Def.MSG_DELETE_PHOTO_COMPLETE:
				if (msg.obj != null) {
					Toast.makeText(mFragActivity, (String) msg.obj, 0).show();
					fetchData();
				}
				if (mActionBarHandler.isMultiSelect()) {
					leaveMultiSelect();
				}
				dismissProgressDialog();
				break;
			case MSG_DISMISS_PROGRESS_DIALOG:
				dismissProgressDialog();
				break;
			case MSG_ERROR_HANDLER:
				final int errorId = msg.arg1;
				switch (errorId) {
				case ERROR_SHARE_LIMITATION:
					Toast.makeText(mFragActivity,
							R.string.message_share_limitation,
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
				break;
			// Redraws one pic stream cell through its view holder. Positions out of range are
			// skipped, and so are cells off screen, where getChildAt returns null.
			case MSG_UPDATE_PIN_ICON:
				if (mCurrentSortType == 3) {
					final int pos = msg.arg1;
					if (pos >= 0 && pos < mAdapterList.size()) {
						final AdapterPhotoItem item = (AdapterPhotoItem) mAdapterList
								.get(pos);
						if (item != null) {
							final View view = mGridView.getChildAt(pos
									- mGridView.getFirstVisiblePosition());
							if (view != null) {
								TabletPhotoAdapter
										.updateGridItemView(
												(TabletPhotoAdapter.ItemViewHolder) view
														.getTag(),
												item,
												mIoacState,
												!mActionBarHandler
														.isMultiSelect());
							}
						}
					}
				}
				break;
			// Counts come from the background thread in checkPicStreamIndicatorBar.
			case MSG_UPDATE_UPLOAD_COUNTS:
				final int counts = msg.arg1;
				updataPicstreamIndicatorBar(counts);
				break;
			case 6400:
				if (mPicStreamParser != null) {
					mPicStreamParser.startTask();
				}
				break;
			case 6401:
				if (mIsMyLib && mCurrentSortType == 3) {
					refreshUi();
				}
				break;
			// File changes matter only for views built from local files: the photo view, or the
			// event view while signed out.
			case Def.MSG_FILEOBSERVER_CHANGE:
				if (mCurrentSortType == 1 || (mCurrentSortType == 2 && !mHasAccount)) {
					refresh(true);
				}
				break;
			// With online content hidden, a pin change alters which albums show, so the list is
			// reloaded.
			case Def.MSG_UPDATE_PIN_ITEM:
				if (mIsMyLib && MainActivity.sHideOnlineContent
						&& mHasAccount && mCurrentSortType != 3) {
					refresh(true);
				}
				break;
			case Def.MSG_UPDATE_EXT_CAMERA_BID:
				if (mCurrentSortType == 1) {
					fetchData();
				}
				break;
			case Def.MSG_PICSTREAM_CONSERVATION_CHANGE:
				if (mCurrentSortType == 3
						&& mGridView != null && mAdapterList != null) {
					boolean lastVisible = mGridView.getLastVisiblePosition() == mAdapterList
							.size() - 1;
					checkPicStreamBottomIndicator(lastVisible);
				}
				break;
			// Rechecks the account, clears account data and fetches the current view again.
			case Def.MSG_REMOVE_ACCOUNT:
				mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
				mFragActivity.clearCached();// clear account related data
				fetchData();
				break;
			// 6300 carries the new cloud PC id boxed as a Long; 6301 reports its removal.
			case 6300:
				final long cloudId = (Long) msg.obj;
				onPSNEvent(true, cloudId);
				break;
			case 6301:
				onPSNEvent(false, -1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Replaces the item at pos when its sort type is current. The old item's bitmap is freed and
	 * its checked state carried over. A non-zero refreshType forces a fresh thumbnail. In
	 * multi-select, a selected placeholder at that position makes the new album checked.
	 */
	private void updateAlbumView(int pos, int sortType, AdapterAlbumItem album) {
		if (mAdapterList != null && pos < mAdapterList.size()
				&& sortType == mCurrentSortType && album != null
				&& mGridView != null) {
			AdapterAlbumItem oldItem = (AdapterAlbumItem) mAdapterList.get(pos);
			if (oldItem != null && oldItem != album) {
				ImageDLItem.cleanBitmap(oldItem);
				// keep the checked state of the replaced item
				album.checked = oldItem.checked;
			}
			if (album.refreshType != 0) {
				ImageDLItem.cleanBitmap(album);
				album.refreshType = 0;
			}
			mAdapterList.set(pos, album);

			if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
				album.checked |= mActionBarHandler.removeSelectedNullItem(pos);
			}

			// Only visible cells are redrawn; for example pos 5 with first visible 3 updates child
			// 2 through its view holder.
			if (pos >= mGridView.getFirstVisiblePosition()
					&& pos <= mGridView.getLastVisiblePosition()) {
				if (mCurrentSortType == 3
						&& mIsMyLib) {
					mGridView.invalidateViews();
				} else {
					final View v = mGridView.getChildAt(pos
							- mGridView.getFirstVisiblePosition());
					mAlbumAdapter.updateView(
							(TabletAlbumAdapter.AlbumViewHolder) v.getTag(),
							album, pos);
				}
			}
		}
	}

	/**
	 * Registers both the grid and the no-content view so pulling on either refreshes;
	 * enterMultiSelect clears them again.
	 */
	public void addPullToRefreshView() {
		if (mPullToRefreshAttacher != null && mFragActivity != null) {
			mPullToRefreshAttacher.addRefreshableView(
					mGridView,
					mFragActivity.mOnPullToRefreshListener);
			View noContentView = mFragActivity.getNoContentView();
			if (noContentView != null) {
				mPullToRefreshAttacher.addRefreshableView(noContentView,
						mFragActivity.mOnPullToRefreshListener);
			}
		}
	}

	public int getIoacState() {
		return mIoacState;
	}

	/**
	 * Launches the player with the current server UUID, the static album name and the given table.
	 */
	private void openPhotoPlayer(int photoOrderId, String photoInitDBId,
			int photoTotalCounts, boolean slideshowAtStartup, int tableID) {
		Log.v(TAG, "Launch Photo player:" + photoOrderId + ", counts"
				+ photoTotalCounts);
		final PhotoPlayerStarter openPlayer = mFragActivity
				.getObjOpenPlayer();
		if (openPlayer != null) {
			AnalyticsUtil.getInstance().sendEvent("launch_player", "dlna", 0,
					mHasAccount);
			openPlayer.startOpenPlayer(photoOrderId, photoInitDBId,
					photoTotalCounts, slideshowAtStartup, mCurrentUuid,
					sAlbumName, tableID);
		}
	}

	/**
	 * Skips entirely unless this is the top fragment, and holds the same monitor as releaseRes.
	 * The spinner is hidden for the library, or on a server once the browse is complete. In
	 * multi-select the selected count is recomputed for the new list.
	 */
	private void refreshUi() {
		synchronized (this) {
			if (FragComponent.getTopFragment() != this) {
				return;
			}
			// the pic stream list is merged into the adapter list instead
			if (mAdapterList != null
					&& (!mIsMyLib || mCurrentSortType != 3)) {
				mAdapterList.clear();
			}
			final boolean browseComplete = mIsDlnaSortByAlbum ? mDlnaBrowseComplete.sortByAlbum
					: mDlnaBrowseComplete.sortByTimeline;
			if (mIsMyLib || browseComplete) {
				mActionBarHandler.setLoadingVisible(false);
			}
			loadDataToAdapter();
			if (mActionBarHandler.isMultiSelect()) {
				mActionBarHandler.computeSelectedCount();
				updateActionFunctions();
			} else if (mCurrentSortType == 3) {
				updateActionFunctions();
			}
			if (mCurrentAdapter != null) {
				mCurrentAdapter.notifyDataSetChanged();
			}
			mGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public entry for other components to show a details dialog built from given info.
	 */
	public void setDetailDialog(DetailDialogBuilder.DetailDialogInfo info) {
		DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
		builder.setInfo(info);
		builder.show();
	}

	/**
	 * Returns false only after releaseRes dropped the database manager. Otherwise it merges the
	 * stored containers into mDlnaList and refreshes even when there are none.
	 */
	private boolean refreshDlnaList() {
		if (mDBManager == null) {
			return false;
		}
		final int containerCount = (int) mDBManager.getContainerCount(0);
		if (containerCount > 0) {
			final DlnaContainer[] dlnaAlbums = mDBManager.getContainers(1L,
					containerCount, 0);
			parseContainer(dlnaAlbums, mDlnaList);
		}
		refreshUi();
		return true;
	}

	private void parseContainer(DlnaContainer[] dlnaContainers,
			ArrayList<AdapterAlbumItem> parsedList) {
		// Skipped while the fragment is not visible, so those containers are merged on a later
		// refresh.
		if (dlnaContainers == null || parsedList == null || !isVisible()) {
			Log.e(TAG, "parseData() error");
			return;
		}
		// Containers whose database id is already in the list are skipped, so repeated refreshes
		// do not duplicate albums. New ones get source 4 and flag 5.
		for (DlnaContainer container : dlnaContainers) {
			final long dbId = container.getDbId();
			boolean itemExist = false;
			for (AdapterAlbumItem existItem : parsedList) {
				if (existItem.id == dbId) {
					itemExist = true;
					break;
				}
			}
			if (itemExist) {
				continue;
			}
			final AdapterAlbumItem item = new AdapterAlbumItem();
			item.thumbUrl = container.getAlbumUrl();
			item.name = container.getTitle();
			item.photoCount = (int) container.getChildCount();
			item.objectId = container.getContainerId();
			item.source = 4;
			item.flag = 5;
			item.id = dbId;
			parsedList.add(item);
			// albums without a cover are queued for a later thumbnail update
			if (item.thumbUrl == null || item.thumbUrl.length() <= 0) {
				mDLNAContainerBrowser.addToUpdateQueue(item.objectId);
			}
		}
	}

	/**
	 * Works only on a server. If no album matches, pos stays -1 and item is just the last one
	 * scanned, hence the pos check. The matched album takes its cover url and child count from the
	 * database, and its thumbnail loads if no bitmap is held.
	 */
	private void updateItemThumb(String containerId) {
		if (mDBManager == null || containerId == null || mIsMyLib) {
			return;
		}
		int pos = -1;
		AdapterAlbumItem item = null;
		final int leng = mAdapterList.size();
		for (int i = 0; i < leng; i++) {
			item = (AdapterAlbumItem) mAdapterList.get(i);
			// The first album with this container id and no cover is matched. The DB lookup that
			// follows reads that album's own row by its database id.
			if (item.objectId.equals(containerId)
					&& (item.thumbUrl == null || item.thumbUrl.length() <= 0)) {
				pos = i;
				break;
			}
		}
		if (pos >= 0 && item != null) {
			final DlnaContainer[] dlnaAlbums = mDBManager
					.getContainers(item.id, 1, 0);
			if (dlnaAlbums != null && dlnaAlbums[0] != null) {
				item.thumbUrl = dlnaAlbums[0].getAlbumUrl();
				item.photoCount = (int) dlnaAlbums[0].getChildCount();
				if (item.bitmap == null || item.bitmap.isRecycled()) {
					triggerDownload(pos);
				}
			}
		}
	}

	/**
	 * mLastCleanPos marks where off-screen bitmaps were last freed.
	 */
	private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
		private int mLastCleanPos = 0;

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (mLastVisibleItem != firstVisibleItem) {
				final int last = firstVisibleItem + visibleItemCount;
				mScrollDirection = (mLastVisibleItem < firstVisibleItem ? View.FOCUS_DOWN
						: View.FOCUS_UP);
				// Bitmaps are freed only after moving more than a screenful; with 12 visible,
				// moving from a clean at 0 to first visible 13 frees and records 13.
				if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem,
							visibleItemCount, mAdapterList);
				}
				// The downloader's bound is the first visible position when scrolling down, or one
				// past the last when scrolling up.
				if (mImageDownloader != null) {
					mImageDownloader.setBoundPos(
							(mScrollDirection == View.FOCUS_DOWN ? firstVisibleItem
									: last), mScrollDirection);
				}

				if (mAdapterList != null) {
					// Here last is one past the final visible position, so it equals the list size
					// when the end is showing.
					checkPicStreamBottomIndicator(last == mAdapterList.size());
				}
			}
			mLastVisibleItem = firstVisibleItem;
		}

		// While scrolling, the UI thread runs at display priority. On idle its recorded priority
		// is restored and thumbnails are requested for the visible area.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				ensureDLVisibleItem(view);
				Process.setThreadPriority(mUIThreadPriority);
			} else {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			}
		}

		// Queues downloads ahead of the scroll direction. With front 10 and rear 29, range is (150
		// - 19) / 2 = 65. Scrolling down requests 10 to 94, capped at the last index; scrolling up
		// requests 29 down to 0.
		private void ensureDLVisibleItem(AbsListView view) {
			if (mAdapterList == null || mAdapterList.isEmpty()
					|| mImageDownloader == null)
				return;
			mImageDownloader.finish();
			final int front = view.getFirstVisiblePosition();
			final int rear = view.getLastVisiblePosition();
			final int lastPos = mAdapterList.size() - 1;
			final int range = (150 - (rear - front)) / 2;
			int start = 0;
			int end = 0;
			if (mScrollDirection == View.FOCUS_DOWN) {
				start = (front < 0 ? 0 : front);
				end = ((rear + range > lastPos) ? lastPos : rear + range);
				for (int i = start; i <= end; i++) {
					// download items from start to end according to direction
					triggerDownload(i);
				}
			} else {
				end = (rear >= lastPos ? lastPos : rear);
				start = front - range < 0 ? 0 : front - range;
				for (int i = end; i >= start; i--) {
					// download items from start to end according to direction
					triggerDownload(i);
				}
			}
		}
	};

	/**
	 * Returns true when it consumed back by leaving multi-select. Otherwise it resets the server
	 * selection and returns false so the caller handles back.
	 */
	public boolean onBackKey() {
		boolean ret = true;
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelect();
		} else {
			if (mDMSPopupWindow != null) {
				mDMSPopupWindow.setCurrDevId(true, "");
			}
			mCurrentDmsName = null;
			ret = false;
		}
		return ret;
	}

	private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if (mCurrentSortType == 3 && mIsMyLib) {
				picStreamClick(pos);
			} else {
				albumItemClick(pos);
			}
		}

		// Library albums open CloudPhotoItemFrag with collection id, cloud PC id, source and
		// photos plus videos (40 and 2 give 42). Server albums open DmsPhotoItemFrag with
		// container id, device UUID and name. Either replaces the details container.
		private void albumItemClick(int pos) {
			Fragment frag = null;
			if (mIsMyLib) {
				final AdapterAlbumItem item = (AdapterAlbumItem) mAdapterList.get(pos);
				if (item == null) {
					return;
				}
				final Bundle bundle = new Bundle();
				frag = new CloudPhotoItemFrag();
				final String albumId = item.collectionId;
				bundle.putString("AlbumId", albumId);
				bundle.putLong("intent_cloud_id", mCloudPCId);
				bundle.putInt("intent_album_source", item.source);
				bundle.putInt("com.galdador.c5photo.extra.ALBUM_PHOTO_COUNT", (item.photoCount + item.videoCount));
				frag.setArguments(bundle);
			} else {
				AdapterItem item = mAdapterList.get(pos);
				Bundle bundle = new Bundle();
				frag = new DmsPhotoItemFrag();
				bundle.putString("intent_sel_container_id", item.objectId);
				bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentUuid);
				bundle.putString("intent_album_name", item.name);
				frag.setArguments(bundle);
			}
			FragComponent.switchFragment(R.id.details,
					mFragActivity.getSupportFragmentManager(), frag, true);
		}
	};

	/**
	 * A long press enters multi-select and selects the pressed item at once. It always returns
	 * true, consuming the press even when multi-select was refused.
	 */
	private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int pos, long id) {
			if (mAdapterList != null && mAdapterList.get(pos) != null
					&& enterMultiSelect(false)) {
				mGridMultiSelectClickListener.onItemClick(parent, view, pos, id);
			}
			return true;
		}
	};

	/**
	 * The icon's tag holds its grid position. In the event view outside multi-select, the
	 * selection is cleared so only this album is pinned, and the icon hides once pinAlbum accepts
	 * it.
	 */
	private View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (mActionBarHandler != null
					&& !mActionBarHandler.isMultiSelect()) {
				final int position = (Integer) v.getTag();
				if (mCurrentSortType == 2 && mPinHelper != null
						&& mAdapterList != null
						&& position < mAdapterList.size()) {
					// pin only the album whose cloud icon was clicked
					mActionBarHandler.deselectAll();
					final ArrayList<AdapterItem> list = new ArrayList<AdapterItem>();
					final AdapterItem album = mAdapterList.get(position);

					if (album != null) {
						album.checked = true;
						list.add(album);
					}
					if (mPinHelper.pinAlbum(list, true) > 0) {
						AnalyticsUtil.getInstance().sendEvent("download",
								"cloud", 0, mHasAccount);

						v.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mFragActivity.onBackPressed();
		}
	};

	/**
	 * Opens the server popup under the title unless it is already open.
	 */
	private final View.OnClickListener mTitleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!mDMSPopupWindow.isShowing()) {
				mDMSPopupWindow.show(v);
			}
		}
	};

	/**
	 * Toggles the tapped item and adjusts the selected count and pin size by the same amount. The
	 * checkbox image is updated in place instead of redrawing the grid.
	 */
	private final AdapterView.OnItemClickListener mGridMultiSelectClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if (mAdapterList != null) {
				final AdapterItem item = (AdapterItem) mAdapterList.get(pos);
				if (item != null) {
					item.checked = !item.checked;
					if (item.checked) {
						mActionBarHandler.incPinSize(item.size);
						mActionBarHandler.incSelectedCount();
					} else {
						mActionBarHandler.decPinSize(item.size);
						mActionBarHandler.decSelectedCount();
					}
					final ImageView imgCheckBox = (ImageView) view
							.findViewById(R.id.image_item_check_box);
					AdapterItem.changeCheckBoxRes(imgCheckBox, item.checked);
					updateActionFunctions();
				}
			}
		}
	};

	/**
	 * Offers deselect all when everything is selected, otherwise select all.
	 */
	private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			mQPopupWindow = new QuickActionPopupWindow(v);
			mQPopupWindow.setAnimStyle(6);
			if (mActionBarHandler.isSelectAll()) {
				mQPopupWindow
						.addActionItem(createActionItem(R.string.deselect_all));
			} else {
				mQPopupWindow
						.addActionItem(createActionItem(R.string.select_all));
			}
			mQPopupWindow.show();
		}
	};
	private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
		public void onClick(View view, int id, int position) {
			mQPopupWindow.dismiss();
			switch (id) {
			case R.string.select_all:
				mActionBarHandler.selectAll();
				updateActionFunctions();
				mGridView.invalidateViews();
				break;
			// After entering from the menu, deselecting stays in multi-select with nothing chosen;
			// after a long press, it leaves multi-select.
			case R.string.deselect_all:
				if (mActionBarHandler.isEnterFromMenu()) {
					mActionBarHandler.deselectAll();
					updateActionFunctions();
					mGridView.invalidateViews();
				} else
					leaveMultiSelect();
				break;
			}
		}
	};

	private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			leaveMultiSelect();
		}
	};

	private ArrayList<Uri> mTempUriList;

	private PinManager mPinManager;
	private int mUIThreadPriority;
	private DataManager mDataManager;
	private IDlnaService mDlnaService;
	private DLNAPopupWindow mDMSPopupWindow;
	/**
	 * Position 0 is the library; any other position is a server, whose browse flags are reset and
	 * details stored. changeSortingType with the unchanged type then reloads under the new source.
	 */
	private DLNAPopupWindow.OnDeviceItemClickListener mOnDmsItemClickListener = new DLNAPopupWindow.OnDeviceItemClickListener() {

		@Override
		public void onClick(View view, DlnaDevice device, int position) {
			if (mFragActivity.getNoContentViewVisibility() == View.VISIBLE) {
				mFragActivity.showNoContetView(false, true, mCurrentSortType);
			}
			mGridView.setVisibility(View.INVISIBLE);
			mAdapterList.clear();

			if (position == 0) { // my library
				mActionBarHandler.setTitle(R.string.my_library);
				mActionBarHandler.showBottomTabBar();
				mIsMyLib = true;
				mCurrentDmsName = null;
			} else { // dmr or other dms
				mActionBarHandler.setTitle(device.getDeviceName());
				mActionBarHandler.hideBottomTabBar();
				mDlnaBrowseComplete.resetCompleteStatus();// reset complete status
				mIsAcerDevice = device.isAcerDevice();
				mIsMyLib = false;
				mCurrentUuid = device.getUuid();
				mCurrentDmsName = device.getDeviceName();

			}
			changeSortingType(mCurrentSortType);
			if (position == 0) {
				startRefreshDataFetcherQueryCount();
				mFragActivity.clearBgRefreshFlag();
			}

			mActionBarHandler.showOptionMenu(true, mIsMyLib, showSlideShow());
			mFragActivity.refreshMenu(TCloudPhotoFrag.this, mMenu);
		}
	};

	/**
	 * Adapters request thumbnails for cells being drawn through triggerDownload.
	 */
	private TabletPhotoAdapter.DownloadThumbInterface mDownloadThumbInterface = new TabletPhotoAdapter.DownloadThumbInterface() {

		@Override
		public void downloadThumb(int pos) {
			triggerDownload(pos);
		}

	};

	/**
	 * The returned Long is unboxed into mCloudPCId in onStart.
	 */
	@Override
	public Long attachFragInfo(FragmentActivity activity, Handler handler) {
		return FragAction.attachFragInfo(activity, handler);
	}

	@Override
	public Long detachFragInfo(FragmentActivity activity, Handler handler) {
		return FragAction.detachFragInfo(activity, handler);
	}

	/**
	 * When the media scanner finishes, local content is fetched again while signed out or in the
	 * photo view, and the no-sdcard notice is hidden.
	 */
	@Override
	public void sdcardStatusChanged(String msg) {
		if (msg.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			Log.i(TAG, Intent.ACTION_MEDIA_SCANNER_FINISHED);
			if (!mHasAccount || mCurrentSortType == 1) {
				fetchData();
			}
			mFragActivity.hideNoSdcardWrapper();
		}
	}

	/**
	 * Both flags start false and are reset when a server is picked. Message 4011 sets both, and
	 * refresh clears only the one for the current mode.
	 */
	private class DlnaBrowseComplete {
		public boolean sortByAlbum;
		public boolean sortByTimeline;

		public DlnaBrowseComplete() {
			resetCompleteStatus();
		}

		public void resetCompleteStatus() {
			sortByAlbum = false;
			sortByTimeline = false;
		}
	}

	private View mPicStreamIndicatorBar;
	private TextView mPicStreamIndicatorBarTextView;
	private View mPicStreamBottomBar;
	private MainActivity mFragActivity = null;
	private MenuItem mMenuItem = null;
	private PullToRefreshAttacher mPullToRefreshAttacher = null;

	/**
	 * The bar is hidden first and shown again only in the library pic stream view. With stream
	 * sync on, the pending upload count is read on a new thread and posted as
	 * MSG_UPDATE_UPLOAD_COUNTS. With it off, a clickable disabled notice shows unless the
	 * no-content view is visible.
	 */
	private void checkPicStreamIndicatorBar() {
		mPicStreamIndicatorBar.setVisibility(View.GONE);
		if (mCurrentSortType == 3 && mIsMyLib) {
			if (AccountUtils.isCameraRollStreamSync(mFragActivity)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final int counts = ((MainActivity) TCloudPhotoFrag.this
								.getActivity()).getCcdiClient()
								.getPicstreamUploadingFilesCount();
						final Message message = mHandler.obtainMessage(
								MSG_UPDATE_UPLOAD_COUNTS, counts, 0);
						mHandler.sendMessage(message);
					}
				}).start();
			} else {
				if (mFragActivity.getNoContentViewVisibility() != View.VISIBLE) {
					mPicStreamIndicatorBar.setVisibility(View.VISIBLE);
					mPicStreamIndicatorBarTextView
							.setText(R.string.picstream_disable_title);
					mPicStreamIndicatorBar.setClickable(true);
				}
			}
		}
	}

	/**
	 * Fewer than 1 pending upload hides the bar. One uses the single file string, and for example
	 * 5 uses the multi file string with 5. The bar is not clickable while showing counts.
	 */
	protected void updataPicstreamIndicatorBar(int counts) {
		if (counts < 1) {
			mPicStreamIndicatorBar.setVisibility(View.GONE);
		} else {
			mPicStreamIndicatorBar.setVisibility(View.VISIBLE);
			mPicStreamIndicatorBar.setClickable(false);
			String str;
			if (counts == 1) {
				str = getResources().getString(R.string.picstream_upload_file,
						1);
			} else {
				str = getResources().getString(
						R.string.picstream_upload_multi_files, counts);
			}
			mPicStreamIndicatorBarTextView.setText(str);
		}
	}

	/**
	 * The bottom bar animates in only in the pic stream view, with conservation state 2 and the
	 * last item visible; in other views it is hidden without animation.
	 */
	private void checkPicStreamBottomIndicator(boolean lastItemVisible) {
		if (mCurrentSortType == 3
				&& mFragActivity != null) {
			if (mFragActivity.getPicStreamConservation() == 2
					&& lastItemVisible) {
				mFragActivity.showViewByAmin(mPicStreamBottomBar);
			} else {
				mFragActivity.hideViewByAmin(mPicStreamBottomBar);
			}
		} else {
			mPicStreamBottomBar.setVisibility(View.GONE);
		}
	}

}

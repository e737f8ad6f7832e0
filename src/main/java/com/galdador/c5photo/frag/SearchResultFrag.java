/*
 * Shows the albums that match a keyword typed into the action-bar search field, as a list on
 * phones and a grid on tablets. Typing updates mKeyWord and calls fetchData, which asks
 * DataManager to fill mCacheList. Results arrive as messages on mHandler, the handler also given
 * to DataManager and PinHelper: 6600 replaces one row, 6601 ends a search, and 3001 copies
 * mCacheList into mAdapterList and redraws. Thumbnails load through ImageDownloader when rows bind
 * or scrolling stops, and each load carries the current mTimeToken. A long press or the select
 * menu switches to multi-select, where ActionBarHandler tracks the checked albums that the
 * download, remove-cache, delete, details and slideshow items act on.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.phone.PCloudPhotoFrag;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.TabletAlbumAdapter;
import com.galdador.c5photo.frag.uicmp.TabletPhotoAdapter;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.PhotoMenuAction;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow.OnQuickItemClickListener;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;

import java.util.ArrayList;


/**
 * Lifecycle order matters here: onAttach sets mFragActivity, onCreate builds the helpers that need
 * it, onActivityCreated finds the views, and onStart creates the downloader that onStop destroys
 * again.
 */
public class SearchResultFrag extends Fragment implements FragUtils {
	private final static String TAG = "SearchResultFrag";

	/**
	 * Set by onScroll and read by ensureDLVisibleItem and setBoundPos to decide which side of the
	 * screen to prefetch.
	 */
	private int mScrollDirection = DIRECTION_DOWN;
	/**
	 * First visible position seen on the previous onScroll call; a change in it is what counts as
	 * movement.
	 */
	private int mLastVisibleItem = 0;

	/**
	 * Shared across instances. When true, the next onStart resets the search instead of re-running
	 * the last query, then clears the flag so it only applies once.
	 */
	public static boolean sCleanSearch = false;
	private MainActivity mFragActivity = null;
	private AbsListView mSearchResultView = null;
	private ListOnItemClickListener mListOnItemClickListener = null;
	private ActionBarHandler mActionBarHandler = null;
	private QuickActionPopupWindow mQPopupWindow = null;
	private BaseAdapter mResultAdapter = null;
	private Dialog mProgressDialog = null;
	private ImageDownloader mImageDownloader = null;
	/**
	 * Last cloud state read from the activity. onResume compares it with the fresh value and
	 * repaints rows only when it changed.
	 */
	private int mIoacState = 0;
	/**
	 * Stamped in loadDataToAdapter and given to every ImageDLCallback, so downloads started before
	 * the latest reload can be told apart from current ones.
	 */
	private long mTimeToken = 0;
	private PinHelper mPinHelper = null;
	/**
	 * Returned by attachFragInfo in onStart. A value of -1 hides the cloud icon on empty rows and
	 * stops a 6102 sync message from forcing a refresh.
	 */
	private long mCloudPCId;
	private boolean mIsMyLib = true;
	/**
	 * Current search text. An empty keyword makes the handler ignore 6600 and 6601 results.
	 */
	private String mKeyWord = "";
	/**
	 * Menu item held back while selected rows are still loading. The 6601 handler replays it.
	 * Dismissing the progress dialog, entering or leaving multi-select, or running it clears it.
	 */
	private MenuItem mMenuItem = null;
	private boolean mHasAccount = false;
	private boolean mIsTablet = false;
	private Menu mMenu = null;
	/**
	 * Selection from the last slideshow request, kept so a 6001 wake-up message with arg1 1 can
	 * start the same slideshow again.
	 */
	private ArrayList<AdapterItem> mLastListItem = null;
	/**
	 * Pre-ICS delete sub-menu toggle: true between the first tap, which opens the sub-menu, and
	 * the pass that follows.
	 */
	private boolean mOpenedDeleteMenu = false;
	private DataManager mDataManager = null;
	/**
	 * Filled by DataManager.querySearchResult. mAdapterList is the copy the adapter actually
	 * shows, and rows can be replaced in it one by one.
	 */
	private ArrayList<AdapterAlbumItem> mCacheList = null;
	private ImageArrayList<AdapterItem> mAdapterList = null;
	private boolean mHasSDCard = false;

	/**
	 * Lets the tablet grid adapter request a thumbnail through the same triggerDownload path the
	 * phone list uses.
	 */
	private TabletPhotoAdapter.DownloadThumbInterface mDownloadThumbInterface = new TabletPhotoAdapter.DownloadThumbInterface() {
		@Override
		public void downloadThumb(int pos) {
			triggerDownload(pos);
		}
	};

	/**
	 * A long press starts multi-select without the from-menu flag and toggles the pressed row by
	 * calling the multi-select listener directly. It then swaps the click listener and removes
	 * itself, so later taps toggle rows and long presses do nothing until leaveMultiSelect
	 * restores both.
	 */
	private final OnItemLongClickListener mListOnItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			mActionBarHandler.setItemList(mAdapterList);
			mActionBarHandler.enterMultiSelect(false);
			mMultiSelectClickListener.onItemClick(parent, view, position, id);
			mSearchResultView
					.setOnItemClickListener(mMultiSelectClickListener);
			mSearchResultView.setOnItemLongClickListener(null);
			mResultAdapter.notifyDataSetChanged();
			return true;
		}
	};

	/**
	 * Flips the tapped item's checked state and keeps ActionBarHandler's count in step. It redraws
	 * only that row's checkbox, using the grid or list drawable. A position whose item is still
	 * null is ignored.
	 */
	private final OnItemClickListener mMultiSelectClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mAdapterList != null) {
				final AdapterItem item = mAdapterList.get(position);
				if (item != null) {
					item.checked = !item.checked;
					if (item.checked) {
						mActionBarHandler.incSelectedCount();
					} else {
						mActionBarHandler.decSelectedCount();
					}
					final ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
					if (mIsTablet) AdapterItem.changeCheckBoxRes(imgCheckBox, item.checked);
					else           AdapterItem.changeListCheckBoxRes(imgCheckBox, item.checked);
					// updateActionFunctions may leave multi-select altogether when the action bar
					// reports that.
					updateActionFunctions();
				}
			}
		}
	};

	/**
	 * On phones the activity's tab menu and view pager are hidden so the search list takes their
	 * place; tablets inflate the grid layout instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		if (!mIsTablet) {
			mFragActivity.setTabMenuViewHide(true);
			View viewPage = mFragActivity.findViewById(R.id.viewpager);
			if (viewPage != null) {
				viewPage.setVisibility(View.GONE);
			}
			view = inflater.inflate(R.layout.photo_local_browser_main,
					container, false);
		} else {
			view = inflater.inflate(R.layout.mylib_photo,
					container, false);
		}
		return view;
	}

	/**
	 * The views are looked up through the activity, so doInitiation must run here, after the
	 * fragment's view has been attached, not in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		doInitiation();
	}

	/**
	 * Relies on mFragActivity having been set in onAttach, which the fragment lifecycle runs
	 * first. The progress dialog shown here stays up until something dismisses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsTablet = Sys.isTablet(mFragActivity);
		mAdapterList = new ImageArrayList<AdapterItem>();
		mCacheList = new ArrayList<AdapterAlbumItem>();
		showProgressDialog(true);
		// Saved so the scroll listener can restore the UI thread's normal priority after raising
		// it during a scroll.
		mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		mPinHelper = new PinHelper(mFragActivity, mHandler);
		mDataManager = new DataManager(mHandler, mFragActivity, mPinHelper);
		mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
		mDataManager.setIsSignIn(mHasAccount);
	}

	/**
	 * Any multi-select left active by the previous screen is ended before this fragment uses the
	 * shared action bar.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mFragActivity = (MainActivity) activity;
		mActionBarHandler = mFragActivity.getActionBarHandler();
		if (mActionBarHandler != null) {
			mActionBarHandler.leaveMultiSelect();
		}
	}

	/**
	 * A new downloader is built on every start because onStop finalizes and nulls the old one. If
	 * the cloud PC changed, the app relaunches and nothing else runs. Otherwise the fragment
	 * registers as top fragment, which refreshUI requires, and then either resets the search or
	 * re-runs the query.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mActionBarHandler != null) {
			mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
			mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
		}
		mImageDownloader = new ImageDownloader(mFragActivity, true,
				2, 0, THREAD_LIMIT);
		mImageDownloader.setThumbCropType(1);
		// Thumbnails are requested at 160 dp square. For example, a density of 2.0 gives 320 by
		// 320 pixels.
		final float density = Graphic.getDensity(mFragActivity);
		mImageDownloader.setThumbResolutionSize((int)(160.0f * density),
				                                (int)(160.0f * density));
		mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());

		if (mFragActivity.checkCloudPCIdChange()) {
			if (mFragActivity != null)
				mFragActivity.relaunchAp();
		} else {
			FragComponent.setTopFragment(this);
			mCloudPCId = attachFragInfo(mFragActivity, mHandler);
			mDataManager.onStart();

			if (sCleanSearch) {
				sCleanSearch = false;
				initSearch(true);
			} else {
				fetchData();
				// Results cached from before the stop are shown at once instead of waiting for the
				// new query to finish.
				if (mCacheList != null && mCacheList.size() > 0)
					refreshUI();
			}
			AnalyticsUtil.getInstance().sendEvent("category_access", "search", 0,
					mHasAccount);
		}
	}

	/**
	 * Stops queued thumbnail downloads while the fragment is not in front.
	 */
	@Override
	public void onPause() {
		mImageDownloader.finish();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A change in sign-in status since onCreate relaunches the app instead of resuming this
		// screen.
		if (Sys.isSignedInAcerCloud(mFragActivity) != mHasAccount) {
			mFragActivity.relaunchAp();
			return;
		}
		setActionBar(); 
		int iocastate = mIoacState;
		mIoacState = mFragActivity.getCloudState();
		if (mIsTablet)
			((TabletAlbumAdapter)mResultAdapter).setIoacState(mIoacState);
		if (iocastate != mIoacState)  
			mSearchResultView.invalidateViews();
	}

	/**
	 * releaseRes drops the handler's UI messages, clears the shown list and destroys the
	 * downloader, so a restart must rebuild the downloader in onStart.
	 */
	@Override
	public void onStop() {
		releaseRes();
		detachFragInfo(mFragActivity, mHandler);
		mDataManager.onStop();
		super.onStop();
	}
	
	/**
	 * Menu item 24 is handed to the activity as the play-to item and then hidden.
	 * updateActionFunctions then sets the icons for the current selection state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		if (mActionBarHandler != null) {
			mActionBarHandler.setMenu(menu);
			mActionBarHandler.createActionMenu();
			if (mFragActivity != null && menu != null) {
				// play-to menu item
				mFragActivity.setPlayToMenuItem(menu.findItem(24));
			}
			mFragActivity.setPlayToVisibility(false);
			updateActionFunctions();

			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mActionBarHandler != null) {
			mActionBarHandler.showOptionMenu(false, mIsMyLib, false, false);
			super.onPrepareOptionsMenu(menu);
		}
	}
	
	/**
	 * Item 18, item 11 and home pass straight through. Other items in multi-select must wait until
	 * every selected position holds a loaded item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mActionBarHandler == null)
			return true;
		final int id = item.getItemId();

		// When a selected position has no item yet, the item is parked in mMenuItem behind a
		// progress dialog and false is returned. The 6601 handler later calls this method again
		// with it. If the user cancels the dialog, its dismiss listener drops the parked item.
		if (mActionBarHandler.isMultiSelect() && id != 18 && id != 11) {
			if (mActionBarHandler.hasNullSelectedNullItem()) {
				// wait until the selected items are loaded, then run this item again
				mMenuItem = item;
				showProgressDialog(true);
				return false;
			}
			dismissProgressDialog();
			mMenuItem = null;
		}
		switch (id) {
		case android.R.id.home:
			mFragActivity.onBackPressed();
			break;
		case 11:	// slide show
			if (mActionBarHandler.isMultiSelect()) {
				ArrayList<AdapterItem> listItem = mActionBarHandler.getSelectedItems();
				if (listItem != null && listItem.size() > 0) {
					if (mIsMyLib) {
						showAlbumForMultiSelectSlideShow(listItem);
					}
					leaveMultiSelect();
				}
			}
			break;
		// Both cases go through pinAlbum; id 0 pins and 19 unpins. A negative result leaves the
		// selection untouched. When unpinning at least one album while online content is hidden,
		// those albums are dropped from the cache and the list is rebuilt.
		case 0:		// download
		case 19:	// remove cache
			{
				ArrayList<AdapterItem> arrSel = mActionBarHandler.getSelectedItems();
				final boolean isPin = (id == 0);
				AnalyticsUtil.getInstance().sendEvent(isPin ? "download" : "remove_cache", "cloud", 0,
						mHasAccount);
				int ret = mPinHelper.pinAlbum(arrSel, isPin);
				if (ret >= 0) {
					if (!isPin && ret > 0 && mCacheList != null && MainActivity.sHideOnlineContent) {
						for (final AdapterItem adapterItem : arrSel) {
							if (adapterItem != null) {
								mCacheList.remove(adapterItem);
							}
						}
						refreshUI();
					}
					if (mActionBarHandler.isMultiSelect()) {
						leaveMultiSelect();
					}
				}
			}
			break;
		// Toggles the activity-wide flag that hides online content and reloads from scratch, since
		// the set of shown albums changes.
		case 3:
		case 4:
			if (mFragActivity != null) {
				MainActivity.sHideOnlineContent = ! MainActivity.sHideOnlineContent;
				refresh(true);
			}
			return true;
		case 7:		// share
			AnalyticsUtil.getInstance().sendEvent("share", "cloud", 0, mHasAccount);
			share();
			break;
		case 12:	// details
			AnalyticsUtil.getInstance().sendEvent("detail", "cloud", 0, mHasAccount);
			// Only the first selected item is shown, and it is assumed to be an album item.
			final AdapterAlbumItem albumItem = (AdapterAlbumItem) mActionBarHandler.getFirstSelectedItem();
			showDetailDialog(albumItem);
			if (mActionBarHandler.isMultiSelect())
				leaveMultiSelect();
			break;
		// Before ICS the first tap opens the sub-menu by performing the identifier of the item
		// that owns it, which can bring control back here with id 13. The flag makes that second
		// pass only reset itself instead of opening the sub-menu again.
		case 13:	// delete sub menu
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					&& !mOpenedDeleteMenu) {
				mOpenedDeleteMenu = true;
				SubMenu subMenu = mMenu.findItem(13).getSubMenu();
				mMenu.performIdentifierAction(subMenu.getItem().getItemId(), 0);
				break;
			}
			mOpenedDeleteMenu = false;
			break;
		case 8:		// delete
			AnalyticsUtil.getInstance().sendEvent("delete", "cloud", 0, mHasAccount);
			delete();
			break;
		case 6:		// refresh
			refresh(false);
			break;
		case 17:	// select
			enterMultiSelect(true);
			mActionBarHandler.showGrayOutIcon(false, mIsMyLib);
			break;
		case 5:		// settings
			final Intent intent = new Intent();
			intent.setClass(mFragActivity, SettingsDashboardActivity.class);
			mFragActivity.startActivity(intent);
			break;
		case 1:		// sign in
			Sys.signInAcerCloud(mFragActivity);
			break;
		case 21:	// transmission
			mFragActivity.enterTransmissionActivity();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Creates the dialog once and reuses it, updating only whether it can be cancelled. The
	 * dismiss listener clears any parked menu item, so a cancelled wait never runs later.
	 */
	private void showProgressDialog(boolean cancelableOutside) {
		if (mProgressDialog == null) {
			mProgressDialog = Sys.showProgressDialog(mFragActivity, R.string.app_name, R.string.progress_msg, cancelableOutside);
			mProgressDialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mMenuItem = null;
				}
			});
		} else {
			mProgressDialog.setCancelable(cancelableOutside);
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
	 * Applies only to this library view. Forcing, or having no account, clears both lists and
	 * queries again locally. Otherwise a cloud database sync starts unless no-sync mode stops it,
	 * and the 6102 message reports when it finishes.
	 */
	private void refresh(boolean forceRreshUi) {
		if (mIsMyLib) {
			if (!mHasAccount || forceRreshUi) {
				mSearchResultView.setVisibility(View.INVISIBLE);
				mAdapterList.clear();
				if (mCacheList != null)
					mCacheList.clear();
				fetchData();
			} else if (! Sys.checkNoSyncModeAndShowDialog(mFragActivity, false)) {
				Sys.startCloudMediaDbSync(mFragActivity);
				mActionBarHandler.setLoadingVisible(true);
			}
		}
	}

	private void share() {
		final ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
		if (list == null) return;
	}

	/**
	 * Nothing happens when there is no selection list. A false result means nothing was started,
	 * so the dialog is closed and multi-select left at once.
	 */
	private void delete() {
		ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
		if (list != null) {
			// Source 2 is used when signed in and 1 otherwise. A true result means deletion is in
			// progress; message MSG_DELETE_PHOTO_COMPLETE later reports it and closes the dialog.
			final int source = mHasAccount ? 2 : 1;
			if (PhotoMenuAction.deleteAlbum(source, mFragActivity, list,
					mHandler, mFragActivity.getMyAlbumManager(), mPinHelper, mDataManager,
					!mFragActivity.isAlsoDelete())) {
				showProgressDialog(false);
			} else {
				dismissProgressDialog();
				if (mActionBarHandler.isMultiSelect())
					leaveMultiSelect();
			}
		}
	}
	
	/**
	 * Undoes what this screen changed on the shared activity: play-to is made visible again,
	 * multi-select is ended and the search bar hidden.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		mProgressDialog = null;
		mDataManager.onDestroy();
		if (mCacheList != null) {
			mCacheList.clear();
			mCacheList = null;
		}
		mFragActivity.setPlayToVisibility(true);
		if (mActionBarHandler != null) {
			if (mActionBarHandler.isMultiSelect()) {
				leaveMultiSelect();
			}
			mActionBarHandler.hideSearchBar();
		}
	}

	/**
	 * Pending DataManager requests are cleared before a new query is queued. The loading indicator
	 * stays on until a result arrives, unless querySearchResult returns false, which hides it at
	 * once.
	 */
	private void fetchData() {
		mDataManager.clearRequestQueue();
		if (mDataManager != null && mKeyWord != null) {
			if (mActionBarHandler != null)
				mActionBarHandler.setLoadingVisible(true);
			if (mIsMyLib && !mDataManager.querySearchResult(mCacheList, mHasAccount, mKeyWord)) {
				mActionBarHandler.setLoadingVisible(false);
			}
		}
	}

	/**
	 * Ignored unless this fragment is still the top one, so a late message cannot redraw a screen
	 * that has been replaced.
	 */
	private void refreshUI() {
		if (FragComponent.getTopFragment() == this) {
			loadDataToAdapter();
			updateUIViews();
			mActionBarHandler.setLoadingVisible(false);
		}
	}

	/**
	 * A new token plus finish() cuts off every download started for the old rows. They are done
	 * under the downloader's lock so no download is queued between the two. If onStop already
	 * destroyed the downloader, the list is not reloaded at all.
	 */
	private void loadDataToAdapter() {
		if (mImageDownloader != null) {
			synchronized (mImageDownloader) {
				mTimeToken = System.currentTimeMillis();
				ImageDLCallback.setToken(mTimeToken);
				mImageDownloader.finish();
			}

			mAdapterList.clear();
			mAdapterList.addAll(mCacheList);
		}
	}

	@Override
	public Long attachFragInfo(FragmentActivity activity, Handler handler) {
		return FragAction.attachFragInfo(activity, handler);
	}

	@Override
	public Long detachFragInfo(FragmentActivity activity, Handler handler) {
		return FragAction.detachFragInfo(activity, handler);
	}

	@Override
	public void sdcardStatusChanged(String state) {
	}

	/**
	 * Removes the refresh, list-notify and thumbnail messages so none of them touches views after
	 * the fragment has stopped.
	 */
	private void releaseHandler() {
		if (mHandler != null) {
			mHandler.removeMessages(3001);
			mHandler.removeMessages(3003);
			mHandler.removeMessages(3002);
		}
	}

	private void doInitiation() {
		setupLayout();
		setupAdapter();
	}

	/**
	 * The list and grid ids belong to the layouts inflated in onCreateView. DataManager gets the
	 * view so it can work with the rows on screen.
	 */
	private void setupLayout() {
		if (mIsTablet) {
			mSearchResultView = (GridView) mFragActivity.findViewById(R.id.photo_grid_view);
		} else {
			mSearchResultView = (ListView) mFragActivity.findViewById(R.id.id_albumListView);
		}
		mListOnItemClickListener = new ListOnItemClickListener();
		mSearchResultView.setOnItemClickListener(mListOnItemClickListener);
		mSearchResultView.setOnItemLongClickListener(mListOnItemLongClickListener);
		mSearchResultView.setOnScrollListener(mOnScrollListener);
		mDataManager.setAbsListView(mSearchResultView);
	}

	/**
	 * Both adapters read mAdapterList directly, so any change to that list needs a notify or
	 * invalidate to appear.
	 */
	private void setupAdapter() {
		if (mIsTablet) {
			mResultAdapter = new TabletAlbumAdapter(mFragActivity, mAdapterList, mActionBarHandler,
					mDownloadThumbInterface, mCloudIconClickListener);
			((GridView) mSearchResultView).setAdapter(mResultAdapter);
		} else {
			mResultAdapter = new ListAdapter();
			((ListView) mSearchResultView).setAdapter(mResultAdapter);
		}
	}

	/**
	 * Called from onStop. It clears the shown list but keeps mCacheList, so onStart can redraw the
	 * last results straight away.
	 */
	private void releaseRes() {
		releaseHandler();
		if (mAdapterList != null) {
			mAdapterList.clear();
		}
		if (mImageDownloader != null) {
			mImageDownloader.finish();
			mImageDownloader.finalize();
			mImageDownloader = null;
		}
	}

	private void showDetailDialog(AdapterAlbumItem item) {
		if (item != null) {
			DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
			info.type = 3;
			// Albums with flag 0 show the localized camera album name instead of their stored
			// name, the same rule updateView applies to row titles.
			if (item.flag == 0) {
				info.filename = mFragActivity.getString(R.string.album_name_camera);
			} else {
				info.filename = item.name;
			}
			info.photoCount = item.photoCount;
			info.videoCount = item.videoCount;
			info.fileSize = Sys.getSizeString(mFragActivity, item.size);
			DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
			builder.setInfo(info);
			builder.show();
		}
	}

	/**
	 * Entering from the menu starts with a zero-selected title. In either case row taps now toggle
	 * selection and long presses are switched off.
	 */
	private boolean enterMultiSelect(boolean enterFromMenu) {
		boolean result = false;
		mMenuItem = null;
		if (mActionBarHandler != null) {
			mActionBarHandler.setItemList(mAdapterList);
			mActionBarHandler.enterMultiSelect(enterFromMenu);
			mSearchResultView.setOnItemClickListener(mMultiSelectClickListener);
			mSearchResultView.setOnItemLongClickListener(null);
			mSearchResultView.invalidateViews();
			if (enterFromMenu) {
				mActionBarHandler.setSelectedTitle(R.plurals.number_of_albums_selected, 0);
			}
			result = true;
		}
		return result;
	}

	private int mUIThreadPriority = 0;
	private final static int THREAD_LIMIT = 5;
	private final static int DIRECTION_UP = 33;
	private final static int DIRECTION_DOWN = 130;
	/**
	 * Tracks scroll direction and clears bitmaps far from the screen. When scrolling stops it
	 * queues thumbnails for the visible rows and a margin beyond them.
	 */
	private final OnScrollListener mOnScrollListener = new OnScrollListener() {
		private int mLastCleanPos = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(mLastVisibleItem != firstVisibleItem){
				mScrollDirection = (mLastVisibleItem < firstVisibleItem) ? DIRECTION_DOWN : DIRECTION_UP;
				// Cleanup runs only after moving more than a screenful since the last one. For
				// example, with 10 rows visible and the last cleanup at 0, reaching first position
				// 11 triggers it.
				if(Math.abs(mLastCleanPos-firstVisibleItem) > visibleItemCount){
					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
				}
				// The downloader's bound is the top row when moving down and the row just past the
				// bottom when moving up.
				if(mImageDownloader != null)
					mImageDownloader.setBoundPos(mScrollDirection == DIRECTION_DOWN ? firstVisibleItem : firstVisibleItem+visibleItemCount, mScrollDirection);
			}
			mLastVisibleItem = firstVisibleItem;
		}

		// Cancels queued downloads, then fetches the visible rows plus up to remain rows ahead in
		// the scroll direction, nearest first. For example, with rows 20 to 29 visible, remain is
		// (150 - 9) / 2 = 70. Moving down fetches 20 to 99, capped at the last index. Moving up
		// fetches 29 down to max(0, 20 - 70) = 0.
		private void ensureDLVisibleItem(AbsListView view) {
			if (mAdapterList == null || mAdapterList.isEmpty() || mImageDownloader == null) return;

			mImageDownloader.finish();
			int firstVisibleItem = view.getFirstVisiblePosition();
			int lastVisibleItem = view.getLastVisiblePosition();
			int maxSize = mAdapterList.size()-1;
			final int FETCH_RANGE = 150;
			final int visibleCount = (lastVisibleItem-firstVisibleItem);	
			
			int remain = (FETCH_RANGE-visibleCount)/2;
			if (mScrollDirection == DIRECTION_DOWN) {
				firstVisibleItem = (firstVisibleItem < 0) ? 0 : firstVisibleItem;
				lastVisibleItem += remain;
				lastVisibleItem = (lastVisibleItem > maxSize) ? maxSize : lastVisibleItem;
				for (int j = firstVisibleItem ; j <= lastVisibleItem; j++) {
					triggerDownload(j);
				}
			} else {
				lastVisibleItem = (lastVisibleItem >= maxSize) ? maxSize : lastVisibleItem;
				firstVisibleItem -= remain;
				firstVisibleItem = (firstVisibleItem < 0) ? 0 : firstVisibleItem;
				for ( int j = lastVisibleItem ; j >= firstVisibleItem; j--) {
					triggerDownload(j);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The UI thread runs at display priority while the user scrolls and goes back to its
			// saved priority once scrolling stops.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE){
				ensureDLVisibleItem(view);
				android.os.Process.setThreadPriority(mUIThreadPriority);
			} else {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			}
		}
	};

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 tells which action waited for the wake-up: 2 pins every shown album, 1 replays
			// the saved slideshow and 3 runs the delete again.
			case 6001:	// IOAC wake up success
				Log.i(TAG, "receive Config.MSG_IOAC_WAKE_UP_SUCCESS, arg1 = "
						+ msg.arg1 + ", arg2 = " + msg.arg2);
				if (msg.arg1 == 2) {
					mPinHelper.pinAlbum(mAdapterList, true);
				} else if (msg.arg1 == 1) {
					showAlbumForMultiSelectSlideShow(mLastListItem);
				} else if (msg.arg1 == 3){
						delete();
				} 
				if (mActionBarHandler.isMultiSelect()) leaveMultiSelect();
				break;
			case 6300:	// cloud PC state changed
				final Long cloudPCId = (Long) msg.obj;
				// The same cloud PC as the one recorded in onStart needs no action. A different
				// one relaunches the app for signed-in users.
				if (cloudPCId == mCloudPCId) {
					return;
				}
				if (mHasAccount && mFragActivity != null) mFragActivity.relaunchAp();
				break;
			case 6301:
				if (mHasAccount && mFragActivity != null) mFragActivity.relaunchAp();
				break;
			// Sent when a sync finishes. arg1 equal to 1 with a cloud PC present reloads the
			// results.
			case 6102:	// cloud PCs sync
				final int bCheck = msg.arg1;
				mActionBarHandler.setLoadingVisible(false);
				if (mCloudPCId != -1 && bCheck == 1) {
					refresh(true);
				}
				break;

			// obj carries the text to toast; when present, the results are queried again because
			// albums may be gone.
			case Def.MSG_DELETE_PHOTO_COMPLETE:	// media execution result
				if (msg.obj != null) {
					Toast.makeText(mFragActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
					fetchData();
				}

				if (mActionBarHandler.isMultiSelect()) leaveMultiSelect();
				dismissProgressDialog();
				break;
			case 3001:	// refresh UI
				refreshUI();
				break;
			case 6200:	// IOAC state changed
				mIoacState = mFragActivity.getCloudState();
				if (mIsTablet)
					((TabletAlbumAdapter)mResultAdapter).setIoacState(mIoacState);
				mSearchResultView.invalidateViews(); 
				break;
			case 3002:	// list notify changed
				if (mSearchResultView != null)
					mSearchResultView.invalidateViews();
				break;
			// Only applied when the row is still on screen and the bitmap is live. A row scrolled
			// away picks up the bitmap again when it next binds.
			case 3003:	// thumbnail downloaded
				final AdapterItem item = (AdapterItem) msg.obj;
				final int position = msg.arg1;
				if (item == null || item.imageThumbnail == null) {
					break;
				}
				final Bitmap bitmap = item.bitmap;
				if (bitmap != null && !bitmap.isRecycled()) {
					if (position >= mSearchResultView.getFirstVisiblePosition()
							&& position <= mSearchResultView.getLastVisiblePosition()) {
						// For position 0 the thumbnail view is looked up from the row itself
						// rather than through the reference stored on the item.
						if (position == 0) {
							View view = mSearchResultView.getChildAt(position
									- mSearchResultView.getFirstVisiblePosition());
							if (view != null) {
								ImageView thumb = (ImageView) view.findViewById(R.id.id_AlbumThumb);
								thumb.setImageBitmap(bitmap);
							}
						} else {
							item.imageThumbnail.setImageBitmap(bitmap);
						}
					}
				}
				break;
			case 6600:	// single view data update
				if (mKeyWord != null && mKeyWord.length() > 0) {
					final int pos = msg.arg1;
					final AdapterAlbumItem albumItem = (AdapterAlbumItem) msg.obj;
					updateAlbumView(pos, albumItem);
				}
				break;
			// Only arg2 6 with a non-empty keyword is handled. A list in obj replaces rows
			// starting at position arg1. A null obj ends the search: if the adapter already holds
			// every cached album the spinner just stops, otherwise the whole list reloads. Either
			// way, a parked menu item is then run.
			case 6601:	// search complete
				if (msg.arg2 == 6 && mKeyWord != null && mKeyWord.length() > 0) {
					if (msg.obj != null) {
						@SuppressWarnings("unchecked")
						final
						ArrayList<AdapterAlbumItem> updateList = (ArrayList<AdapterAlbumItem>) msg.obj;
						int count = updateList.size();
						for (int i = 0 ; i < count; i++) {
							AdapterAlbumItem album = updateList.get(i);
							updateAlbumView(msg.arg1 + i, album);
						}
					} else {
						int search_count = mAdapterList.size();
						if (search_count != 0 && search_count == mCacheList.size()) {
							mActionBarHandler.setLoadingVisible(false);
						} else {
							refreshUI();
						}
					}
					if (mMenuItem != null) {
						onOptionsItemSelected(mMenuItem);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The tag holds the row position set in getView. The click selects only that album and pins
	 * it, and hides the icon once pinning reports a positive count.
	 */
	private OnClickListener mCloudIconClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mActionBarHandler == null || mActionBarHandler.isMultiSelect()) {
				return;
			}
			final int position = (Integer) v.getTag();
			if (mPinHelper == null || mAdapterList == null
					|| position >= mAdapterList.size()) {
				return;
			}
			mActionBarHandler.deselectAll();
			ArrayList<AdapterItem> uaiList = new ArrayList<AdapterItem>();
			AdapterItem uaiItem = mAdapterList
					.get(position);
			if (uaiItem != null) {
				uaiItem.checked = true;
				uaiList.add(uaiItem);
			}
			int ret = mPinHelper.pinAlbum(uaiList, true);
			if (ret > 0) {
				AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0,
						mHasAccount);
				v.setVisibility(View.GONE);
			}
		}
	};

	private final OnClickListener mCancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			leaveMultiSelect();
		}
	};

	/**
	 * Builds a popup each time with a single entry, select all or deselect all, chosen by the
	 * current selection state.
	 */
	private final OnClickListener mSelectedClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mQPopupWindow = new QuickActionPopupWindow(v);
			mQPopupWindow.setAnimStyle(6);

			if (mActionBarHandler.isSelectAll()) {
				mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
			} else {
				mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
			}
			mQPopupWindow.show();
		}
	};

	/**
	 * Opens the album's photo screen. The total count passed is photos plus videos, for example 5
	 * photos and 2 videos gives 7. IS_SEARCH marks that the album came from search.
	 */
	public class ListOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AdapterAlbumItem aaiItem = (AdapterAlbumItem) mAdapterList
					.get(position);
			if (aaiItem != null) {
				Bundle bundle = new Bundle();
				String albumId = null;
				Fragment frag = new CloudPhotoItemFrag();

				albumId = aaiItem.collectionId;

				bundle.putString("AlbumId",
						albumId);
				bundle.putLong("intent_cloud_id",
						mCloudPCId);
				bundle.putInt("intent_album_source",
						aaiItem.source);
				bundle.putInt("com.galdador.c5photo.extra.ALBUM_PHOTO_COUNT",
						aaiItem.photoCount + aaiItem.videoCount);     
				bundle.putBoolean("com.galdador.c5photo.extra.IS_SEARCH", true);
				frag.setArguments(bundle);
				FragComponent.switchFragment(R.id.details, mFragActivity.getSupportFragmentManager(), frag, true);
			}
		}
	}

	/**
	 * Deselect all keeps multi-select open only when it was entered from the menu. A long-press
	 * session ends instead.
	 */
	private OnQuickItemClickListener mQuickItemClickListener = new OnQuickItemClickListener() {
		@Override
		public void onClick(View view, final int id, int position) {
			mQPopupWindow.dismiss();
			switch (id) {
			case R.string.select_all:
				mActionBarHandler.selectAll();
				updateActionFunctions();
				mSearchResultView.invalidateViews();
				break;
			case R.string.deselect_all:
				if (mActionBarHandler.isEnterFromMenu()) {
					mActionBarHandler.deselectAll();
					updateActionFunctions();
					mSearchResultView.invalidateViews();
				} else {
					leaveMultiSelect();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Phone list adapter. Rows come straight from mAdapterList, and getItem and getItemId are
	 * unused placeholders here.
	 */
	public class ListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater = (LayoutInflater) mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return mAdapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the holder, so the cloud icon's position tag is reset on every
		 * bind. An out-of-range position is drawn as an empty row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PCloudPhotoFrag.ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.photo_local_browser_item, null);
				holder = new PCloudPhotoFrag.ViewHolder();
				holder.textTitle = (TextView) convertView
						.findViewById(R.id.id_AlbumName);
				holder.textCounts = (TextView)  convertView
						.findViewById(R.id.id_AlbumPhotoCounts);
				holder.imageThumbnail = (ImageView) convertView
						.findViewById(R.id.id_AlbumThumb);
				holder.imageCloud = (ImageView) convertView
						.findViewById(R.id.image_item_cloud);
				holder.imageCloud.setOnClickListener(mCloudIconClickListener);
				holder.imageCheckBox = (ImageView) convertView
						.findViewById(R.id.image_item_check_box);
				convertView.setTag(holder);
			} else {
				holder = (PCloudPhotoFrag.ViewHolder) convertView.getTag();
			}

			holder.imageCloud.setTag(Integer.valueOf(position));
			AdapterAlbumItem item = null;
			if (mAdapterList != null && position < mAdapterList.size() && position >= 0 ) {
				item = (AdapterAlbumItem) mAdapterList.get(position);
			}
			updateView(holder, item, position);
			return convertView;
		}

		/**
		 * Also called by updateAlbumView to redraw one visible row in place. A null item is a row
		 * that has not loaded yet; it gets placeholders, and its checkbox shows only when
		 * ActionBarHandler recorded that empty position as selected.
		 */
		public void updateView(PCloudPhotoFrag.ViewHolder holder, AdapterAlbumItem newitem, int position) {
			boolean isSelMode = mActionBarHandler.isMultiSelect();
			if (newitem == null) {
				holder.textTitle.setText("");
				holder.textCounts.setText("");
				holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
				holder.imageCloud.setVisibility((mCloudPCId != -1) ? View.VISIBLE : View.GONE);
				holder.imageCloud.setImageResource(Sys.getCloudImgRes(
						false, true, mIoacState));
				holder.imageCloud.setEnabled(!isSelMode);
				final boolean isChecked = isSelMode && mActionBarHandler.isSelectedNullItem(position);
				holder.imageCheckBox.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, isSelMode);
			} else {
				if (isSelMode) {
					AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, newitem.checked);
					holder.imageCheckBox.setVisibility(View.VISIBLE);
				} else {
					holder.imageCheckBox.setVisibility(View.GONE);
				}
				// Only source-2 albums show the cloud icon, and only until they are pinned. The
				// icon is disabled during multi-select so taps toggle selection instead.
				if (newitem.source == 2) {
					holder.imageCloud.setEnabled(!isSelMode);
					if (holder.imageCloud != null) {
						holder.imageCloud.setImageResource(Sys.getCloudImgRes(false, true,mIoacState));
					}
					if (newitem.pined) {
						holder.imageCloud.setVisibility(View.GONE);
					} else {
						holder.imageCloud.setVisibility(View.VISIBLE);
					}
				} else {
					holder.imageCloud.setVisibility(View.GONE);
				}
				if (holder.textTitle != null ) {
					if (newitem.flag == 0) {
						holder.textTitle.setText(R.string.album_name_camera);
					} else {
						holder.textTitle.setText(newitem.name);
					}
				}
				// Builds text such as the multiple-photo string for 3 plus a comma and the
				// single-video string for 1 video. A count of zero omits its part, so an album
				// with neither shows an empty line.
				if (holder.textCounts != null ) {
					int countPhoto = newitem.photoCount;
					int countVideo = newitem.videoCount;
					String textCount = "";
					if (countPhoto > 0) {
						if (countPhoto == 1) {
							textCount += mFragActivity.getString(R.string.photo_count_single);
						} else {
							textCount += mFragActivity.getString(R.string.photo_count_multiple, countPhoto);
						}
					}
					if (countVideo > 0) {
						if (countPhoto > 0) {
							textCount += ", ";
						}
						if (countVideo == 1) {
							textCount += mFragActivity.getString(R.string.video_count_single);
						} else {
							textCount += mFragActivity.getString(R.string.video_count_multiple, countVideo);
						}
					}
					holder.textCounts.setText(textCount);
				}
				Bitmap bmp = newitem.bitmap;
				// The item keeps this row's image view so a 3003 message can set the bitmap
				// without rebinding.
				newitem.imageThumbnail = holder.imageThumbnail;

				// refreshType 2 forces a fresh thumbnail: the old bitmap is recycled and dropped,
				// and the flag reset to 0, so the default image and a new download follow.
				if (newitem.refreshType == 2) {
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						bmp = null;
						newitem.bitmap = null;
					}
					newitem.refreshType = 0;
				}
				boolean setdefault = (bmp == null || bmp.isRecycled());
				if (setdefault) {
					holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
					triggerDownload(position);
				} else {
					holder.imageThumbnail.setImageBitmap(bmp);
				}
			}
		}
	};
	
	/**
	 * Returns true whenever the downloader exists and the index is within the list, even if
	 * nothing was queued. Null items and items with a live bitmap are skipped. Source 1 downloads
	 * from url, others from thumbUrl, and the callback carries the current token and position.
	 */
	private boolean triggerDownload(int i) {
		boolean needcheck = false;
		final int listsize = (mAdapterList!=null) ? mAdapterList.size() : 0;
		if (mImageDownloader != null && i < listsize) {
			AdapterItem item = mAdapterList.get(i);
			if (item == null || (item.bitmap != null && !item.bitmap.isRecycled())) {
				needcheck = false;
			} else {
				if (i < mAdapterList.size() )
					needcheck = true;
			}
			
			if (needcheck) {
				final int downloadSource = Def.getImageDownloadSource(item.source, item.mediaType);
				final ImageDLCallback dlCallback = new ImageDLCallback(item, i, mTimeToken, mHandler);
				if (item.source == 1) {
					mImageDownloader.download(item.url, item.objectId, item.id,
							dlCallback, downloadSource);
				} else {				
					mImageDownloader.download(item.thumbUrl, item.objectId, item.id,
							dlCallback , downloadSource);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Swaps in a freshly loaded album at pos and frees the old item's bitmap, keeping its checked
	 * state. In multi-select, a position that was selected while still empty becomes checked. Only
	 * an on-screen row is redrawn here; others pick up the change when they bind.
	 */
	private void updateAlbumView(int pos, final AdapterAlbumItem updateItem) {
		if (mAdapterList == null || pos >= mAdapterList.size() || updateItem == null
				|| mSearchResultView == null) {
			return;
		}
		final AdapterAlbumItem lastItem = (AdapterAlbumItem) mAdapterList.get(pos);
		if (lastItem != null && lastItem != updateItem) {
			ImageDLItem.cleanBitmap(lastItem);
			updateItem.checked = lastItem.checked;
		}
		mAdapterList.set(pos, updateItem);
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			updateItem.checked |= mActionBarHandler.removeSelectedNullItem(pos);
		}
		if (pos >= mSearchResultView.getFirstVisiblePosition()
				&& pos <= mSearchResultView.getLastVisiblePosition()) {
			View view = mSearchResultView.getChildAt(pos
					- mSearchResultView.getFirstVisiblePosition());
			if (mIsTablet)
				((TabletAlbumAdapter)mResultAdapter).updateView(
						(TabletAlbumAdapter.AlbumViewHolder) view.getTag(), updateItem, pos);
			else
				((ListAdapter)mResultAdapter).updateView(
						(PCloudPhotoFrag.ViewHolder) view.getTag(), updateItem, pos);
		}
	}

	/**
	 * Scans only source-2 albums. If any has a pin count above zero the player opens directly. If
	 * every cloud album is unpinned, the network and cloud PC are checked first and their result
	 * decides. With no cloud albums selected the player opens without a check.
	 */
	private void showAlbumForMultiSelectSlideShow(ArrayList<AdapterItem> listItem) {
		mLastListItem = listItem;
		boolean isOpen = true;
		boolean remind = false;
		for (AdapterItem uItem : listItem) {
			if (uItem == null || uItem.source != 2) continue;
			
			final AdapterAlbumItem albumItem = (AdapterAlbumItem) uItem;
			if (albumItem.pinCount > 0) {						// download started
				isOpen = true;
				remind = false;
				break;
			} else {
				remind = true;
			}
		}
		if (remind) {									// check network and wake up the cloud PC
			isOpen = mFragActivity.checkNetworkAndIOAC(1, 0, null);
		}

		if (isOpen) {
			final PhotoPlayerStarter openplayer = mFragActivity.getObjOpenPlayer();
			if (openplayer != null) {
				AnalyticsUtil.getInstance().sendEvent("launch_player", "cloud", 0,
						mHasAccount);
				openplayer.startPlayerByMultiSelectAlbums(listItem, false);
			}
		}
	}
	
	/**
	 * The string resource id doubles as the item id, which mQuickItemClickListener switches on.
	 */
	private QuickActionItem createActionItem(int id) {
		QuickActionItem item = new QuickActionItem();
		CharSequence title = mFragActivity.getText(id);
		item.setTitle(title.toString());
		item.setId(id);
		item.setOnClickListener(mQuickItemClickListener);
		return item;
	}

	/**
	 * An empty adapter hides the list and shows the activity's no-content view; otherwise the list
	 * is shown and notified.
	 */
	protected void updateUIViews() {
		if (mResultAdapter != null) {
			if (mResultAdapter.getCount() == 0) {
				mSearchResultView.setVisibility(View.GONE);
				mFragActivity.showNoContetView(true, true, 6);
				updateActionFunctions();
			} else {
				mSearchResultView.setVisibility(View.VISIBLE);
				mResultAdapter.notifyDataSetChanged();
				mFragActivity.showNoContetView(false, true, 6);
			}
		}
	}
	
	/**
	 * When setupActionIcon returns true for the current mode, multi-select is left.
	 */
	private void updateActionFunctions() {
		if (mActionBarHandler == null || !mActionBarHandler.setupActionIcon(mActionBarHandler.isMultiSelect(), true))
			return;
		leaveMultiSelect();
	}
	
	/**
	 * Restores the normal tap and long-press listeners and the search bar, redraws rows without
	 * checkboxes and drops any parked menu item.
	 */
	private void leaveMultiSelect() {
		if (mActionBarHandler != null) {
			mActionBarHandler.leaveMultiSelect();
			mActionBarHandler.showSearchBar(mSearchCloseListener, mTextWatcher);
			updateActionFunctions();
			mSearchResultView.setOnItemClickListener(mListOnItemClickListener);
			mSearchResultView.setOnItemLongClickListener(mListOnItemLongClickListener);
			mSearchResultView.invalidateViews();
			mMenuItem = null;
			mFragActivity.setPlayToVisibility(false);
		}
	}

	/**
	 * The close button resets the search and clears the typed text.
	 */
	private OnClickListener mSearchCloseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			initSearch(true);
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Unchanged text is ignored. New non-empty text shows the close button and runs a query at
		// once. Clearing the field resets the search without clearing the text again.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s == null)
				return;
			final String str = s.toString();
			if (!str.equals(mKeyWord)) {
				mKeyWord = str;
				if (mKeyWord.length() > 0) {
					mActionBarHandler.showSearchCloceBtn(true);
					fetchData();
				} else {
					initSearch(false);
				}
			}
		}
	};

    /**
     * Skipped during multi-select, whose action-bar layout leaveMultiSelect restores later.
     */
    private void setActionBar() {
		if (mActionBarHandler == null || mActionBarHandler.isMultiSelect()) {
			return;
		}
    	mActionBarHandler.setBackKeyVisibility(true);
    	mActionBarHandler.setSpinnerEnable(false);
		mActionBarHandler.showSearchBar(mSearchCloseListener, mTextWatcher);
		updateActionFunctions();
	}
  
	/**
	 * Empties the keyword first, so the forced refresh that follows reloads with no search term.
	 * The search bar is then cleared, or only reset when resetText is false, and the spinner and
	 * close button are hidden.
	 */
	public void initSearch(boolean resetText) {
		mKeyWord = "";

		refresh(true);
		mFragActivity.showNoContetView(false, true, 5);
		if (mActionBarHandler != null) {
			mActionBarHandler.clearSearchBar(resetText);
			mActionBarHandler.setLoadingVisible(false);
			mActionBarHandler.showSearchCloceBtn(false);
		}
	}

	/**
	 * Returns true when the key only ended multi-select. Otherwise the fragment is removed and
	 * false is returned.
	 */
	public boolean onBackKey() {
		boolean result;
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
			leaveMultiSelect();
			result = true;
		} else {
			FragComponent.removeFragment(mFragActivity, this);
			result = false;
		}
		return result;
	}
}

/*
 * Shows the user's albums in a ListView on phones or a GridView on tablets, switching between the
 * album, share-with-me and share-by-me lists by sort type, and runs the menu actions on the
 * selected albums: pin, delete, share, slideshow, save, create and rename. onCreate builds the
 * helpers and an AlbumAdapter over mAdapterList, onActivityCreated binds the views, onStart
 * creates the thumbnail downloader and calls fetchData, and onStop tears most of that down again.
 * fetchData picks or queries a cache list, and refreshUi clears mAdapterList and has
 * loadDataToAdapter copy the cache in under a fresh time token. Thumbnail downloads, DataManager
 * queries, pin helpers, the pin receiver and QueryPhotoList threads all report back through
 * mHandler, which drops every message once releaseRes has set mIsDestroyed.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.AlbumAdapter;
import com.galdador.c5photo.frag.uicmp.DetailDialog;
import com.galdador.c5photo.frag.uicmp.EditAlbumNameDialog;
import com.galdador.c5photo.receiver.PinStatusBroadcastReceiver;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.MyAlbumManager;
import com.galdador.c5photo.util.PhotoMenuAction;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Implements FragUtils so the host can attach and detach this fragment's handler through
 * attachFragInfo and detachFragInfo and forward storage events to sdcardStatusChanged.
 */
public class AlbumFrag extends Fragment implements FragUtils {

    private static final String TAG = AlbumFrag.class.getSimpleName();
    /**
     * Value of msg.arg1 for MSG_ERROR_HANDLER that makes the handler show the share-limitation
     * toast; no other arg1 value is acted on.
     */
    private static final int ERROR_SHARE_LIMITATION = 0;
    /**
     * Vertical spacing that loadDataToAdapter gives the tablet grid only in sort type 3 of the
     * user's library; every other mode gets 0.
     */
    private static final int GRIDVIEW_VERTICAL_SPACING = 15;
    /**
     * Handler codes local to this fragment; MSG_QUERY_PHOTO_LIST_RESULT carries a
     * QueryPhotoList.QueryPhotoListResult built on the query thread.
     */
    private static final int MSG_DISMISS_PROGRESS_DIALOG = 6;
    private static final int MSG_ERROR_HANDLER = 7;
    private static final int MSG_QUERY_PHOTO_LIST_RESULT = 8;
    private static final int MSG_SHARE_SCAN_FINISH = 4;
    /**
     * Values for mOpenPlayerType, which the slideshow methods set so that the 6001 handler case
     * with arg1 1 can repeat the last single or multiple slideshow request.
     */
    private static final int OPENPLAYER_TYPE_NONE = 0;
    private static final int OPENPLAYER_TYPE_TIMELINE = 1;
    private static final int OPENPLAYER_TYPE_SLIDESHOW_SINGLE = 2;
    private static final int OPENPLAYER_TYPE_SLIDESHOW_MULTIPLE = 3;
    private static final int SERVER_LIST_MY_LAB_POS = 0;

    /**
     * Static, so they are shared by every instance of this fragment. A non-null mCurrentDmsName
     * overrides the sort-type title in setActionBar and, when not in the user's library, in
     * changeSortingType; onDestroy and onBackKey reset it to null. mCurrentUuid is only read when
     * handed to the photo player.
     */
    private static String mCurrentUuid = null, mCurrentDmsName = null;
    /**
     * Album name handed to the photo player by openPhotoPlayer; releaseRes clears it.
     */
    public static String sAlbumName = null;
    /**
     * Last seen cloud state, starting at 2; onResume compares the old value with the activity's
     * current one and redraws the list only when they differ.
     */
    private static int mIoacState = 2;
    /**
     * Threads passed to ThreadPool.destroyThread in onStop; releaseRes drops the list.
     */
    private ArrayList<Thread> mThreadPool = new ArrayList<Thread>();

    private MainActivity mFragActivity = null;
    private ActionBarHandler mActionBarHandler = null;

    private DataManager mDataManager = null;
    private DBManager mDBManager = null;
    private PinHelper mPinHelper = null;
    private PinManager mPinManager = null;
    private AlbumAdapter mAlbumAdapter = null;
    private BaseAdapter mCurrentAdapter = null;
    private AbsListView mAbsListView = null;
    /**
     * mIsMyLib gates most loading and menu branches; when it is false, refresh only empties the
     * list and the empty view is shown with type 5. mHasAccount caches the sign-in state so that
     * onStart can notice a change against the live value.
     */
    private boolean mIsMyLib = true, mHasAccount = false, mIsTablet = false;
    /**
     * Current list mode, starting at 2. The titles set in setActionBar show 2 as the user's
     * albums, 7 as share-with-me and 8 as share-by-me; 1 and 3 also have branches. The value picks
     * the cache list, the title, the delete path and the analytics labels.
     */
    private int mCurrentSortType = 2;
    private final Object mSyncObj = new Object();
    /**
     * mProgressDialog is built once by showProgressDialog and then reused, with only its
     * cancelable flag changed between uses.
     */
    private Dialog mProgressDialog, messageDialog;
    private Menu mMenu = null;
    private QuickActionPopupWindow mQPopupWindow;
    /**
     * Stamp placed in every ImageDLCallback. loadDataToAdapter replaces it with the current time
     * on each reload, and the 3003 handler case applies a thumbnail only when msg.arg2 equals
     * (int) mTimeToken, so downloads started before a reload are dropped.
     */
    private long mTimeToken = 0;
    private ImageDownloader mImageDownloader = null;
    private boolean mFirstScrollInAlbum;
    /**
     * Cloud PC id, starting at 999999; onResume shows the no-cloud-PC message while it equals
     * 999999, and onPSNEvent sets it to -1 when a PSN is removed. It is refreshed from
     * attachFragInfo and the activity's getCloudPCId.
     */
    private long mCloudPCId = 999999;
    private PinStatusBroadcastReceiver mPinStatusReceiver;
    private int mOpenPlayerType = OPENPLAYER_TYPE_NONE;
    /**
     * The last slideshow request (single item with position, or item list), kept so the 6001
     * handler case can replay it.
     */
    private AdapterAlbumItem mLastSelectedItem;
    private ArrayList<AdapterItem> mLastListItem;
    private int mLastSelectedPos;
    /**
     * mIsDestroyed is set by releaseRes and cleared by onAttach; while it is true the handler
     * ignores every message.
     */
    private boolean mIsDeleting = false, mIsDestroyed = false;

    /**
     * A menu selection put off because the selection still held null placeholder items; the 6601
     * handler case replays it, and dismissing the progress dialog clears it.
     */
    private MenuItem mMenuItem = null;

    private EditAlbumNameDialog mCreateAlbumDialog = null;
    private EditAlbumNameDialog mRenameAlbumDialog = null;
    /**
     * Position of the album last opened, restored with setSelection after MSG_REFRESH_ADAPTER and
     * 6601; -1 means no album has been opened yet.
     */
    private int mCurrentItemPosition = -1;
    private ArrayList<Uri> mTempUriList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Priority of the UI thread read in onCreate, restored when scrolling stops after the scroll
     * listener has raised it to display priority.
     */
    private int mUIThreadPriority;

    protected int mIsAcerDevice;

    /**
     * The cast fails with ClassCastException for any host other than MainActivity. mIsDestroyed is
     * reset so that a fragment attached again handles handler messages again, and a multi-select
     * left from an earlier screen is closed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsDestroyed = false;
        mFragActivity = (MainActivity) activity;
        mActionBarHandler = mFragActivity.getActionBarHandler();
        if (mActionBarHandler != null) {
            mActionBarHandler.leaveMultiSelect();
        }
    }

    /**
     * mHandler is a field initializer, so it exists before the helpers that take it. PinHelper is
     * built before DataManager because DataManager takes it. mAdapterList must exist before
     * AlbumAdapter wraps it: the adapter and this fragment share that one list object, so the
     * later clear and addAll calls in refreshUi reach the adapter on notifyDataSetChanged.
     * mActionBarHandler comes from onAttach, which runs first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPinHelper = new PinHelper(mFragActivity, mHandler);
        mPinManager = new PinManager(mFragActivity);
        mDataManager = new DataManager(mHandler, mFragActivity, mPinHelper);
        mAdapterList = new ImageArrayList<AdapterItem>();
        mCacheShareByMeList = new ArrayList<AdapterAlbumItem>();
        mCacheShareWithMeList = new ArrayList<AdapterAlbumItem>();
        mTempUriList = new ArrayList<Uri>();
        mDBManager = new DBManager(mFragActivity);
        mIsTablet = Sys.isTablet(mFragActivity);
        mAlbumAdapter = new AlbumAdapter(mFragActivity, mAdapterList,
                mActionBarHandler, mDownloadThumbInterface, mCloudIconClickListener);
        mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
    }

    /**
     * Chooses the phone list layout or the tablet grid layout; the views inside are looked up
     * later through the activity in setupUI, once the view is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (!mIsTablet) {
            root = inflater.inflate(R.layout.album_list_phone, container, false);
        } else {
            root = inflater.inflate(R.layout.mylib_album, container, false);
        }
        return root;
    }

    /**
     * setupUI must run before setupAdapter, because setupAdapter binds to the mAbsListView that
     * setupUI finds. The swipe layout is also handed to the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setupUI();
        setupAdapter();
        mSwipeRefreshLayout = (SwipeRefreshLayout) mFragActivity.findViewById(R.id.swipeRefreshLayout);
        mFragActivity.setSwipeRefreshLayout(mSwipeRefreshLayout);
    }

    /**
     * Builds a new ImageDownloader on every start, since onStop finalizes and nulls it. Thumbnails
     * are cropped to a 180 dp square: at density 2.0 that is 360 by 360 pixels.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mActionBarHandler != null) {
            mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
            mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
        }
        mFragActivity.setFilterHide(false);
        mFragActivity.showSourceFilterByType(1);
        mFragActivity.showDateFilter(false);
        mFragActivity.showAlphabetFilter(true);

        mImageDownloader = new ImageDownloader(mFragActivity, true, 2, 0, 5);
        mImageDownloader.setThumbCropType(1);
        float density = Graphic.getDensity(mFragActivity);
        mImageDownloader.setThumbResolutionSize((int) (180.0F * density),
                (int) (180.0F * density));
        mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());
        ImageDLCallback.setToken(mTimeToken);

        // If the cloud PC id or the sign-in state changed while stopped, the activity's caches are
        // cleared; a media DB sync starts only on the change from signed out to signed in.
        boolean hasAccount = Sys.isSignedInAcerCloud(mFragActivity);
        if (mFragActivity.checkCloudPCIdChange() || mHasAccount != hasAccount) {
            mFragActivity.clearCached();
            if (!mHasAccount && hasAccount) {
                Sys.startCloudMediaDbSync(mFragActivity);
            }
        }
        // mHasAccount must be updated before registerPinStatusReceiver, which registers only for a
        // signed-in user.
        mHasAccount = hasAccount;
        registerPinStatusReceiver();
        mImageDownloader.finish();
        // Marking this as the top fragment must happen before fetchData, because refreshUi does
        // nothing unless this fragment is on top.
        FragComponent.setTopFragment(this);
        mCloudPCId = attachFragInfo(mFragActivity, mHandler);
        getAcerShareManager();
        mDataManager.setIsSignIn(mHasAccount);
        mDataManager.onStart();
        mFragActivity.resetFilters(true, false);
    	fetchData();
    }

    private AcerShareManager getAcerShareManager() {
        return mFragActivity.getAcerShareManager();
    }

    /**
     * Registers at most once: only when no receiver is held and the user is signed in.
     * unregisterPinStatusReceiver nulls the field so the next onStart can register again.
     */
    private void registerPinStatusReceiver() {
        if (mPinStatusReceiver == null && mHasAccount) {
            mPinStatusReceiver = new PinStatusBroadcastReceiver(null, null, mHandler, null, null);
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
     * Stops the activity's share downloads and closes multi-select, so a selection does not
     * survive a pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        mFragActivity.stopAcerShareDownload();

        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
        }
    }

    /**
     * Static one-shot flag set outside this file; onResume reloads the album pin status once and
     * then clears it.
     */
    public static boolean updatePinOnResume = false;
    @Override
    public void onResume() {
        super.onResume();
        if (updatePinOnResume) {
            if (mPinHelper != null) {
                // Pin status is loaded with the cloud flag set only when the user is signed in and
                // the cloud PC id is not -1.
                mPinHelper.loadAlbumPinStatus(mHasAccount && mCloudPCId != -1, MainActivity.sEventsAlbumList);
            }
            updatePinOnResume = false;
        }

        Log.d("OnResume","Current Sort :"+mCurrentSortType);
        changeSortingType(mCurrentSortType);
        int ioacState = mIoacState;
        mIoacState = mFragActivity.getCloudState();
        mAlbumAdapter.setIoacState(mIoacState);
        if (ioacState != mIoacState) {
            mAbsListView.invalidateViews();
        }
        setActionBar();

        mCloudPCId = mFragActivity.getCloudPCId();
        if (mFragActivity.isReady()) {
            if (mCloudPCId == 999999) {
                mFragActivity.showNoCloudPCMsg(true);
            } else {
                mFragActivity.showNoCloudPCMsg(false);
            }
        }
    }

    /**
     * The order tears down onStart's work: DataManager stops, pending handler messages are purged,
     * the receiver is removed, the list and threads are cleared, the handler is detached, and the
     * downloader is finalized and nulled. With mImageDownloader null, triggerDownload and
     * loadDataToAdapter do nothing until the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        mDataManager.onStop();
        removeHandlerMsg();
        unregisterPinStatusReceiver();
        if (mAdapterList != null) {
            mAdapterList.clear();
        }
        ThreadPool.destroyThread(mThreadPool);
        detachFragInfo(mFragActivity, mHandler);
        if (mTempUriList != null)
            mTempUriList.clear();
        if (mImageDownloader != null) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
        // Hides the no-content view if it is showing, so it does not stay over the next screen.
        if (mFragActivity.getNoContentViewVisibility() == View.VISIBLE) {
            mFragActivity.showNoContetView(false, true, mCurrentSortType);
        }
    }

    /**
     * Keeps the menu for later refreshMenu calls and gives the activity the item with id 24;
     * returns early with nothing done if there is no action bar handler.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        if (mActionBarHandler == null) {
            return;
        }
        mActionBarHandler.updateMenus();
        super.onCreateOptionsMenu(menu, inflater);
        if (mFragActivity != null) {
            mFragActivity.setPlayToMenuItem(menu.findItem(24));
        }
        mPinManager.getQueueSize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mActionBarHandler == null) {
            return false;
        }
        int id = item.getItemId();
        
        // In multi-select, every action except ids 18 and 11 waits while the selection holds null
        // placeholder items: the item is kept in mMenuItem, a cancelable progress dialog is shown,
        // and the 6601 handler case replays the item later. Once no placeholders are left, the
        // dialog is closed and the stored item cleared.
        if (mActionBarHandler.isMultiSelect() && id != 18 && id != 11) {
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
            case 0:
            // Works only in sort type 2. Id 0 pins the selected albums and id 19 unpins them. A
            // negative count from pinAlbum leaves multi-select open. An unpin that touched at
            // least one album also removes the selected items from the cache list, so they vanish
            // after refreshUi.
            case 19: {
                if (mCurrentSortType == 2) {
                    ArrayList<AdapterItem> selList = mActionBarHandler
                            .getSelectedItems();
                    boolean isPin = id == 0;
                    AnalyticsUtil.getInstance().sendEvent(isPin ? "download" : "remove_cache",
                            "cloud", 0L);
                    int accessCount = mPinHelper.pinAlbum(selList, isPin);
                    if (accessCount >= 0) {
                        if (!isPin && accessCount > 0 && mCacheList != null) {
                            for (AdapterItem selItem : selList) {
                                if (selItem != null)
                                    mCacheList.remove(selItem);
                            }
                            refreshUi();
                        }
                        if (mActionBarHandler.isMultiSelect()) {
                            leaveMultiSelect();
                        }
                    }
                }
                break;
            }
            case 27:
                showCreateAlbumDialog(mAdapterList);
                break;
            case 8:
                delete();
                break;
            case 12:
                showDetail(mActionBarHandler.getFirstSelectedItem());
                break;
            // In multi-select, a first selected item with source 9 or 10 sends the selection to
            // the share-photo query; other selections play directly, but only in the user's
            // library. Outside multi-select, the whole list plays.
            case 11: {
                if (mActionBarHandler.isMultiSelect()) {
                    ArrayList<AdapterItem> listItem = mActionBarHandler.getSelectedItems();
                    if (listItem != null && listItem.size() > 0) {
                        if (listItem.get(0).source == 9 || listItem.get(0).source == 10) {
                            showShareAlbumForMultiSelectSlideShow(listItem);
                        } else {
                            if (mIsMyLib)
                                showAlbumForMultiSelectSlideShow(listItem);
                        }
                        leaveMultiSelect();
                    }
                } else {
                    showAlbumForMultiSelectSlideShow(mAdapterList);
                }
                break;
            }
            // Plays the whole list; the source of its first item chooses between the share-photo
            // query and direct play.
            case 18: {
                if (mAdapterList.size() > 0 && (mAdapterList.get(0).source == 10 || mAdapterList.get(0).source == 9)) {
                    showShareAlbumForMultiSelectSlideShow(mAdapterList);
                } else {
                    if (mIsMyLib) {
                        showAlbumForMultiSelectSlideShow(mAdapterList);
                    }
                }
                break;
            }
            case 21:
                mFragActivity.enterTransmissionActivity();
                break;
            case 15:
                AnalyticsUtil.getInstance().sendEvent("save", "dlna", 0L);
                save();
                break;
            // Saves the selected photos only in sort type 3 with something selected; multi-select
            // is left in every case.
            case 20: {
                if (mCurrentSortType == 3 && mActionBarHandler.getSelectedCount() > 0) {
                    ArrayList<AdapterItem> list = mActionBarHandler
                            .getSelectedItems();
                    if (mCurrentSortType == 3) {
                        PhotoMenuAction.saveCRSPhoto(list, mHandler,
                                mProgressDialog);
                    }
                }
                leaveMultiSelect();
                break;
            }
            case 17: {
                if (mIsMyLib) {
                    enterMultiSelect(true);
                }
                break;
            }
            // Ids 16 and 30 act on the first selected item: 16 passes its url to the set-as
            // action, and 30 opens the rename dialog with its name and collection id.
            case 16: {
                AdapterItem checkItem = mActionBarHandler.getFirstSelectedItem();
                PhotoMenuAction.setAs(mFragActivity, checkItem.url);
                leaveMultiSelect();
                break;
            }
            case 30: {
                AdapterItem renameItem = mActionBarHandler.getFirstSelectedItem();
                showRenameAlbumDialog(renameItem.name, renameItem.collectionId);
                break;
            }
            // Opens the settings screen: id 5 with argument -1, id 28 with argument 2.
            case 5:
                mFragActivity.startSettingActivityForResult(-1);
                break;
            case 28: {
                mFragActivity.startSettingActivityForResult(2);
                break;
            }
            case 7:
                share();
                break;
            case 39:
                saveShareWithMe();
                break;
            case 31: {
                AnalyticsUtil.getInstance().sendEvent("acer_share", "acer_shared", 0L);
                acerShare();
                break;
            }
            case 29: {
                fetchData();
            	break;
            }
            // Ids 40 and 13 only open the activity's confirm-delete dialog: 40 with code 4, and
            // only in share-with-me; 13 with code 0 in share-by-me and 2 otherwise.
            case 40: {
                if (IsShareWithMe()) {
                	mFragActivity.showConfirmDeleteDialog(4);
                }
                break;
            }
            case 13: {
                if (IsShareByMe()) {
                	mFragActivity.showConfirmDeleteDialog(0);
                } else {
                	mFragActivity.showConfirmDeleteDialog(2);
                }
                break;
            }
            case android.R.id.home:
                mActionBarHandler.showDrawer();
                break;
        }
        // Runs after every id, including unknown ones, so the menu matches the state the action
        // left.
        mFragActivity.refreshMenu(this, mMenu);
        return super.onOptionsItemSelected(item);
    }

    /**
     * A dismiss listener on the single dialog clears mMenuItem, so cancelling the wait drops the
     * deferred menu action; show is skipped while the dialog is already up.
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
                        }
                    });
        } else
            mProgressDialog.setCancelable(cancelable);

        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * A forced refresh, or a signed-out user, reloads through fetchData. Otherwise the sort type
     * chooses the action: type 3 starts a picture-stream DB sync, 7 and 8 requery their share
     * lists and rebuild, and any other type starts a media DB sync unless no-sync mode is on.
     * Outside the user's library, it only empties the list.
     */
    private void refresh(boolean forceRreshUi) {
        if (mIsMyLib) {
            if (mHasAccount == false || forceRreshUi) {
                fetchData();
            } else if (mCurrentSortType == 3) {
                PicStreamDBManager.startSyncPicStreamDB(mFragActivity);
            } else if (mCurrentSortType == 7) {
            	mFragActivity.queryShareWithMeAlbum();
                refreshUi();
            } else if (mCurrentSortType == 8) {
            	mFragActivity.queryShareByMeAlbum();
                refreshUi();
            } else if (Sys.checkNoSyncModeAndShowDialog(mFragActivity, false) == false) {
                Sys.startCloudMediaDbSync(mFragActivity);
            }
        } else {
            mAdapterList.clear();
        }
    }

    /**
     * Acts only in sort type 3, and only when a selection list exists; multi-select is then left
     * even if nothing was selected.
     */
    private void save() {
        ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
        if (list != null && mCurrentSortType == 3) {
            if (mActionBarHandler.getSelectedCount() > 0) {
                PhotoMenuAction.saveCRSPhoto(list, mHandler,
                        mProgressDialog);
            }
            leaveMultiSelect();
        }
    }

    /**
     * Leaves multi-select before reading anything; the cast means only album items can reach the
     * detail dialog.
     */
    private void showDetail(AdapterItem item) {
        leaveMultiSelect();
        if (item == null)
            return;
        AnalyticsUtil.getInstance().sendEvent("detail", Def.getOperationLabel(item), 0L);
        showDetailDialog((AdapterAlbumItem) item);
    }
    
    /**
     * All current names go to the dialog for comparison with the new name, or null when the list
     * is empty; an earlier dialog still showing is closed first.
     */
    public void showCreateAlbumDialog(ImageArrayList<? extends AdapterItem> adapterList) {

        if (mCreateAlbumDialog != null && mCreateAlbumDialog.isShowing()) {
            mCreateAlbumDialog.dismiss();
        }

        String[] albumName = null;

        if (adapterList != null && adapterList.size() > 0) {
            albumName = new String[adapterList.size()];
            for (int i = 0; i < albumName.length; i++) {
                albumName[i] = adapterList.get(i).name;
            }
        }

        mCreateAlbumDialog = new EditAlbumNameDialog(mFragActivity, EditAlbumNameDialog.TYPE_CREATE, albumName, null, null);
        mCreateAlbumDialog.setOnConfirmClickListener(mOnCreateAlbumListener);
        mCreateAlbumDialog.show();
    }
    
    /**
     * An album with flag 0 is titled with the camera album string. The user's library uses type 3
     * with separate photo and video counts and a formatted size; otherwise type 7 gets one item
     * count and no size. Source 9 marks the album as shared with the user and names the sender,
     * and source 10 sets the video count to -1.
     */
    private void showDetailDialog(AdapterAlbumItem item) {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();

        if (item.flag == 0) {
            info.filename = mFragActivity.getString(R.string.album_name_camera);
        } else {
            info.filename = item.name;
        }

        if (!mIsMyLib) {
            info.type = 7;
            info.itemCount = item.photoCount;
            info.fileSize = "unknownFlag";
        } else {
            info.type = 3;
            info.photoCount = item.photoCount;
            info.videoCount = item.videoCount;
            info.fileSize = Sys.getSizeString(mFragActivity, item.size);
        }

        if (item.source == 9) {
            info.isSWM = true;
            info.sender = item.sharerEmail;
        } else if (item.source == 10) {
            info.videoCount = -1;
        }

        new DetailDialog(mFragActivity, info).show();
    }

    /**
     * Lets a caller on a worker thread post refreshUi to the UI thread; with false it runs at once
     * on the calling thread.
     */
    public void refreshUI(boolean bRunOnUI) {

        if (bRunOnUI)
            mFragActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUi();
                }
            });
        else
            refreshUi();
    }

    /**
     * The sort type picks the delete path: 2 deletes albums through the album manager and pin
     * helper, passing the inverse of the activity's also-delete setting; 3 deletes photos; 7 and 8
     * go through the share manager with the sort type. Any other type leaves showDialog false. The
     * time reported is whole seconds, truncated: 2.7 s of elapsed time is sent as "2".
     */
    private void delete() {
        ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();

        if (list != null) {
            long deleteStartTime = System.nanoTime();
            boolean showDialog = false;
            if (mCurrentSortType == 2) {
            	// Album delete
                AnalyticsUtil.getInstance().sendEvent("delete", "cloud", 0L);
                showDialog = PhotoMenuAction.deleteAlbum(
                        2,
                        mFragActivity, list, mHandler,
                        mFragActivity.getMyAlbumManager(),
                        mPinHelper, mDataManager, !mFragActivity.isAlsoDelete());
            } else if (mCurrentSortType == 3) {
                AnalyticsUtil.getInstance().sendEvent("delete", "picstream", 0L);
            	showDialog = PhotoMenuAction.deletePhoto(6, mFragActivity, list, mHandler, mPinHelper);
            } else if (mCurrentSortType == 7) {
            	AnalyticsUtil.getInstance().sendEvent("delete", "cloud", 0L);
            	showDialog = PhotoMenuAction.deleteAlbum(2,
                        mFragActivity, list, mHandler,
                        true,
                        mFragActivity.getAcerShareManager(),mCurrentSortType);
            } else if (mCurrentSortType == 8) {
            	AnalyticsUtil.getInstance().sendEvent("delete", "cloud", 0L);
                showDialog = PhotoMenuAction.deleteAlbum(2,
                        mFragActivity, list, mHandler, true,
                        mFragActivity.getAcerShareManager(),mCurrentSortType);
            }
            
            // True means the delete runs on and reports back through MSG_DELETE_PHOTO_COMPLETE, which dismisses the
            // dialog. Otherwise the dialog is closed and multi-select left at once.
            if (showDialog) {
           		 showProgressDialog(false);
           		 if (mFragActivity.getDataAccessService() != null) {
     				long deleteEndTime = TimeUnit.NANOSECONDS.toSeconds(System
     						.nanoTime() - deleteStartTime);
     				HashMap<String, String> map = new HashMap<String, String>();
     				map.put("deviceBrand", Build.BRAND);
     				map.put("DeleteProcessTime",
     						Long.toString(deleteEndTime));
     				mFragActivity.getDataAccessService().reportEvent(
     						"appEventTracking", "album_delete", map);

     			}
            } else {
           	 dismissProgressDialog();
           	 if (mActionBarHandler.isMultiSelect()) {
                    leaveMultiSelect();
                }
            }
            
        }
    }

    /**
     * Does nothing with no selection and stops in no-sync mode. Only the first selected album is
     * used; its id is the collection id for source 2 and the share album id for sources 9 and 10,
     * otherwise null. Action 7 makes the handler pass the photos to the activity's
     * share-with-other-apps call.
     */
    private void share() {
        ArrayList<AdapterItem> albums = mActionBarHandler.getSelectedItems();
        if(albums == null)
            return;
        if (Sys.isNoSyncMode(mFragActivity)) {
            Sys.showPowerModeNoSyncDialog(mFragActivity);
            return;
        }
        //show progress dialog and query photo list
        AdapterAlbumItem item = (AdapterAlbumItem) albums.get(0);
        String collectionId = null;
        if (item.source == 2) {
            collectionId = item.collectionId;
        } else if (item.source == 9 || item.source == 10) {
            collectionId = item.shareAlbumId;
        }
        showProgressDialog(false);
        new QueryPhotoList(collectionId, item.source, 7, item).start();
    }

    /**
     * Needs the network and not no-sync mode. Like share, it queries only the first selected
     * album, but with action 31, which the handler routes to the activity's share call together
     * with that album item.
     */
    private void acerShare() {
        if (mFragActivity.checkNetwork()) {
            if (Sys.isNoSyncMode(mFragActivity)) {
                Sys.showPowerModeNoSyncDialog(mFragActivity);
                return;
            }
            ArrayList<AdapterItem> list = mActionBarHandler
                    .getSelectedItems();
            if (list != null && list.size() > 0) {
                if (list != null) {
                    AdapterAlbumItem item = (AdapterAlbumItem) list.get(0);
                    String collectionId = null;
                    if (item.source == 2) {
                        collectionId = item.collectionId;
                    } else if (item.source == 9 || item.source == 10) {
                        collectionId = item.shareAlbumId;
                    }
                    showProgressDialog(false);
                    new QueryPhotoList(collectionId, item.source, 31, item).start();
                }
            } else {
                L.d(TAG, "not item selected!");
            }
        }
    }

    /**
     * Several selected albums are queried by their share album ids together, with the item list as
     * payload; a single album goes with its own id and item. Action 39 makes the handler save the
     * photos through the activity.
     */
    private void saveShareWithMe() {
        if (mFragActivity.checkNetwork()) {
            ArrayList<AdapterItem> listItem = mActionBarHandler.getSelectedItems();
            if(listItem.size() > 1) {
                ArrayList<String> albumIds = new ArrayList<String>();
                Iterator<AdapterItem>  itr = listItem.iterator();
                while(itr.hasNext()) {
                    AdapterAlbumItem item = (AdapterAlbumItem) itr.next();
                    albumIds.add(item.shareAlbumId);
                }
                new QueryPhotoList(albumIds, listItem.get(0).source, 39, listItem).start();
            } else {
                new QueryPhotoList(listItem.get(0).shareAlbumId, listItem.get(0).source, 39, listItem.get(0)).start();
            }
        }
    }

    /**
     * The two share modes are told apart only by sort type: 7 is share-with-me and 8 is
     * share-by-me.
     */
    public boolean IsShareWithMe() {
        return mCurrentSortType == 7;
    }
    
    public boolean IsShareByMe() {
        return mCurrentSortType == 8;
    }

    public int getCurrentSortType() {
		return mCurrentSortType;
	}

    /**
     * releaseRes sets mIsDestroyed, so messages that arrive after this are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDataManager.onDestroy();
        removeHandlerMsg();
        releaseRes();
        mCurrentDmsName = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Holds the same lock as refreshUi, so a refresh already running finishes before the lists are
     * nulled.
     */
    private void releaseRes() {
        synchronized (this) {
            mPinHelper = null;
            mThreadPool = null;
            sAlbumName = null;
            mCacheList = null;
            if (mAdapterList != null) {
                mAdapterList.clear();
                mAdapterList = null;
            }
            if (mDBManager != null) {
                mDBManager = null;
            }
            mHasAccount = false;
            mIsDestroyed = true;
        }
    }

    /**
     * Purges queued messages of these codes so results meant for an earlier mode or session are
     * not applied; called from onStop, onDestroy and changeSortingType.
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
        }
    }

    /**
     * isMakeAvailableOffline is read before the handler leaves multi-select, so the choice between
     * a full refreshUi and a plain redraw uses the selection just ended. The rest reverses
     * enterMultiSelect: normal click listeners, the filter window and swipe refresh come back.
     */
    public void leaveMultiSelect() {
        if (mActionBarHandler != null) {
            boolean isAvailableOffline = mActionBarHandler.isMakeAvailableOffline();
            mActionBarHandler.leaveMultiSelect();
            mAbsListView.setOnItemClickListener(mListOnItemClickListener);
            mAbsListView.setOnItemLongClickListener(mListOnItemLongClickListener);
            if (isAvailableOffline)
                refreshUi();
            else
                mAbsListView.invalidateViews();
            mFragActivity.showFilterWindow(true);
            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Title order: a DMS name if set, else the title for sort type 2, 8 or 7; any other type keeps
     * the current title. The back key and the spinner are turned off.
     */
    private void setActionBar() {
        if (mActionBarHandler != null) {
            mActionBarHandler.leaveMultiSelect();
            if (mCurrentDmsName != null)
                mActionBarHandler.setTitle(mCurrentDmsName);
            else if (mCurrentSortType == 2) {
                mActionBarHandler
                .setTitle(R.string.drawer_title_my_albums);
            } else if (mCurrentSortType == 8) {
                mActionBarHandler
                        .setTitle(R.string.str_share_by_me);
            } else if (mCurrentSortType == 7) {
                mActionBarHandler
                        .setTitle(R.string.drawer_title_share_with_me);
            }
            mActionBarHandler.setBackKeyVisibility(false);
            mActionBarHandler.setSpinnerEnable(false);
        }
    }
    
    /**
     * Full reset for a mode change: multi-select is closed, the type and title are set, the
     * first-scroll analytics flag is reset, pending messages are purged, the list and download
     * queue are cleared, the adapter is rebound, and data is fetched again.
     */
    public void changeSortingType(int sortType) {
        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
        }
	    mCurrentSortType = sortType;
	    if (mActionBarHandler != null) {
            if (mIsMyLib == false && mCurrentDmsName != null)
                mActionBarHandler.setTitle(mCurrentDmsName);
            else {
                if (mCurrentSortType == 2) {
                    mActionBarHandler
                            .setTitle(R.string.drawer_title_my_albums);
                } else if (mCurrentSortType == 7) {
                    mActionBarHandler
                            .setTitle(R.string.drawer_title_share_with_me);
                }else if (mCurrentSortType == 8) {
                    mActionBarHandler
                            .setTitle(R.string.str_share_by_me);
                }
                mFirstScrollInAlbum = false;
            }
        }
        sendCategoryAccessEvent();
        removeHandlerMsg();
        resetUIComponent();
        setupAdapter();
        fetchData();
        if(mFragActivity != null) {
            mFragActivity.refreshMenu(this,mMenu);
        }
    }

	/**
	 * Only types 2, 1 and 3 have labels; in share modes the event is sent with a null label.
	 */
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
            AnalyticsUtil.getInstance().sendEvent("category_access", label, 0L);
        } else {
            AnalyticsUtil.getInstance().sendEvent("category_access", "dlna", 0L);
        }
	}

    /**
     * Empties the shared list and calls finish on the downloader, if one exists.
     */
    private void resetUIComponent() {
        if (mAdapterList != null) {
            mAdapterList.clear();
        }
        if (mImageDownloader != null) {
            mImageDownloader.finish();
        }
    }
    
    /**
     * The view id depends on the device type; if the layout lacks that view, no listeners are set
     * and later calls on mAbsListView would need it.
     */
    private void setupUI() {
        if (!mIsTablet) {
            mAbsListView = (ListView) mFragActivity.findViewById(R.id.id_albumListView);
        } else {
            mAbsListView = (GridView) mFragActivity.findViewById(R.id.album_grid_view);
        }
        if (mAbsListView != null) {
            mAbsListView.setOnItemClickListener(mListOnItemClickListener);
            mAbsListView.setOnScrollListener(mListOnScrollListener);
            mAbsListView.setOnItemLongClickListener(mListOnItemLongClickListener);
        }
    }
    
    /**
     * The same AlbumAdapter is bound every time; setAdapter is called through the concrete
     * ListView or GridView type. DataManager also gets the view.
     */
    private void setupAdapter() {
        mCurrentAdapter = mAlbumAdapter;
        if (mAbsListView != null) {
            if (mIsTablet) {
                ((GridView) mAbsListView).setAdapter(mCurrentAdapter);
            } else {
                ((ListView) mAbsListView).setAdapter(mCurrentAdapter);
            }
            if (mDataManager != null) {
                mDataManager.setAbsListView(mAbsListView);
            }
        }
    }

    /**
     * Does nothing without an action bar handler. Pending DataManager requests are dropped first,
     * so an older query cannot race the new one.
     */
    private void fetchData() {
        if (mActionBarHandler != null) {
            mDataManager.clearRequestQueue();
            if (mIsMyLib) {
                final boolean signIn = mHasAccount;
                switch (mCurrentSortType) {
                    case 2: {
                        // Shows the static events list at once if it has items, then asks
                        // DataManager for fresh albums. When that query is accepted, the results
                        // come back through the 6600 and 6601 handler cases; otherwise the spinner
                        // is stopped and the empty view is checked.
                        mCacheList = MainActivity.sEventsAlbumList;
                        if (mCacheList.size() > 0) {
                            refreshUi();
                        }

                        if (mDataManager != null && signIn) {
                            if (mDataManager.queryEventsAlbum(signIn,mFragActivity.mCurrentDateFilterString)) {
                                break;
                            }
                        }
                        setRefreshDisable();
                        checkContentIsEmpty(false);
                        break;
                    }
                    case 1: {
                        // The photo view uses the static photos list; the query runs and the list
                        // is rebuilt straight away.
                        mCacheList = MainActivity.sPhotosAlbumList;
                        mDataManager.queryPhotosAlbum(signIn);
                        refreshUi();
                        break;
                    }
                    case 7: {
                    	// The share lists are queried off the UI thread. MSG_REFRESH_ADAPTER then rebuilds the
                    	// list on the UI thread.
                    	new Thread(new Runnable() {
							
							@Override
							public void run() {
								// The list is copied first and swapped in under the cache list's
								// lock, so loadDataToAdapter, which locks the same object, never
								// sees a half-filled cache.
								ArrayList<AdapterAlbumItem> withMeList = new ArrayList<AdapterAlbumItem>(mFragActivity.queryShareWithMeAlbum());
								synchronized (mCacheShareWithMeList) {
									mCacheShareWithMeList.clear();
									mCacheShareWithMeList.addAll(withMeList);
								}
                                mHandler.sendEmptyMessage(Def.MSG_REFRESH_ADAPTER);
							}
						}).start();	
                        break;
                    }
                    case 8: {
                    	new Thread(new Runnable() {
							
							@Override
							public void run() {
								ArrayList<AdapterAlbumItem> byMeList = new ArrayList<AdapterAlbumItem>(mFragActivity.queryShareByMeAlbum());
								synchronized (mCacheShareByMeList) {
									mCacheShareByMeList.clear();
									mCacheShareByMeList.addAll(byMeList);
								}
		                        mHandler.sendEmptyMessage(Def.MSG_REFRESH_ADAPTER);
							}
						}).start();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns false when there is no action bar handler, so a long press then toggles nothing.
     * Item clicks switch to the toggle listener, and long clicks are turned off. Only entry from
     * the menu sets the "0 selected" title; a long press toggles the pressed item next, which
     * updates the count.
     */
    private boolean enterMultiSelect(boolean enterFromMenu) {
        boolean z = false;
        if (mActionBarHandler != null) {
            mFragActivity.showFilterWindow(false);
            mActionBarHandler.enterMultiSelect(enterFromMenu);
            mAbsListView.setOnItemClickListener(mGridMultiSelectClickListener);
            mAbsListView.setOnItemLongClickListener(null);
            mAbsListView.invalidateViews();
            if (enterFromMenu) {
                if ((mCurrentSortType == 3) && mIsMyLib) {
                    mActionBarHandler.setSelectedTitle(
                            R.plurals.number_of_item_selected, 0);
                } else {
                    mActionBarHandler.setSelectedTitle(
                            R.plurals.number_of_albums_selected, 0);
                }
            }

            if (mSwipeRefreshLayout != null)
                mSwipeRefreshLayout.setEnabled(false);
            z = true;
        }
        return z;
    }

    /**
     * Plain item clicks are ignored in sort type 3 of the user's library.
     */
    final private AdapterView.OnItemClickListener mListOnItemClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {

            if (mCurrentSortType == 3 && mIsMyLib) {
                return;
            }
            albumItemClick(pos);
        }

        // Builds the arguments for CloudPhotoItemFrag. In share modes the album's own flag is
        // overwritten with 8 or 9, the share album id replaces the collection id, and only the
        // alphabet filter is kept; the sharer email is filled in for share-with-me only. The photo
        // count passed is photos plus videos: 12 photos and 3 videos gives 15.
        private void albumItemClick(int pos) {
            Fragment frag = null;
            boolean onlyAlphabet = false;
            if (mIsMyLib) {
                AdapterAlbumItem item = (AdapterAlbumItem) mAdapterList.get(pos);
                if (item == null)
                    return;
                Bundle bundle = new Bundle();
                frag = new CloudPhotoItemFrag();
                String albumId = item.collectionId;
                String albumEmail = "";
                if (mCurrentSortType == 7) {
                    onlyAlphabet = true;
                    item.flag = 8;
                    albumId = item.shareAlbumId;
                    albumEmail = item.sharerEmail;
                } else if (mCurrentSortType == 8) {
                    onlyAlphabet = true;
                    item.flag = 9;
                    albumId = item.shareAlbumId;
                }
                bundle.putString("AlbumEmail", albumEmail);
                bundle.putString("AlbumId", albumId);

                bundle.putInt("intent_album_flag", item.flag);
                bundle.putLong("intent_cloud_id", mCloudPCId);
                bundle.putInt("intent_album_source", item.source);
                bundle.putInt("com.galdador.c5photo.extra.ALBUM_PHOTO_COUNT", (item.photoCount + item.videoCount));
                mFragActivity.setSecondLevelInfo(bundle);
                frag.setArguments(bundle);
            }
            // Kept so the list can scroll back to this album after a later refresh.
            mCurrentItemPosition = pos;
            mFragActivity.resetFilters(onlyAlphabet, true);
            mFragActivity.changeDrawerItemSate(frag, 4);
            FragComponent.switchFragment(R.id.details,
                    mFragActivity.getSupportFragmentManager(), frag, false,
                    Integer.toString(mCurrentSortType));
            if (mFragActivity.getDataAccessService() != null) {
    			HashMap<String, String> map = new HashMap<String, String>();
    			map.put("deviceBrand", Build.BRAND);
    			mFragActivity.getDataAccessService().reportEvent("appEventTracking", "album_view", map);
    		}
        }

    };

    /**
     * mLastCleanPos is the first visible position at the last out-of-bounds bitmap clean.
     */
    final private AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
        private int mLastCleanPos = 0;
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The direction comes from the previous first visible position. Bitmaps outside the
            // window are cleared once the list has moved more than one screen from the last clean:
            // last clean 0, ten rows visible, first visible 11 gives 11 > 10, so the clean runs
            // and 11 is stored. The downloader's bound is the first visible row when scrolling
            // down and first plus count when scrolling up.
            if (mLastVisibleItem != firstVisibleItem) {
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                mScrollDirection = mLastVisibleItem < firstVisibleItem ? View.FOCUS_DOWN : View.FOCUS_UP;
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
                }
                if (mImageDownloader != null) {
                    mImageDownloader.setBoundPos(
                            mScrollDirection == View.FOCUS_DOWN ?
                            firstVisibleItem : lastVisibleItem,
                            mScrollDirection);
                }
            }
            mLastVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // At rest, downloads around the visible rows are queued and the saved priority is
            // restored; while moving, the UI thread runs at display priority.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // fling ensure DL
                ensureDLVisibleItem(view);
                android.os.Process.setThreadPriority(mUIThreadPriority);
            } else {
                // set dm drawing priority to highest when scrolling
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
                // The scroll analytics event is sent once per mode change: changeSortingType
                // resets mFirstScrollInAlbum, and it is set here after the first touch scroll.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    if (!mFirstScrollInAlbum
                            && mFragActivity.getDataAccessService() != null) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("deviceBrand", Build.BRAND);
                        map.put("albumAmount",
                                Integer.toString(mAdapterList.size()));
                        if (mCurrentSortType == 2) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent("appEventTracking",
                                            "sliding_my_album", map);
                        } else if (mCurrentSortType == 8) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent("appEventTracking",
                                            "sliding_share_by_me", map);
                        } else if (mCurrentSortType == 7) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent("appEventTracking",
                                            "Sliding_share_with_me", map);
                        }
                        mFirstScrollInAlbum = true;
                    }
                }
            }
        }

        // Calls finish on the downloader and then queues a window of about 150 rows around the
        // visible ones, reaching further in the scroll direction. Example: rows 20 to 29 visible
        // give range (150 - 9) / 2 = 70. Scrolling down queues 20 to 99, capped at the last index;
        // scrolling up queues 29 down to max(0, -50) = 0. Rows nearest the screen are queued
        // first.
        private void ensureDLVisibleItem(AbsListView view) {
            if (mAdapterList != null
                    && !mAdapterList.isEmpty() && mImageDownloader != null) {
                mImageDownloader.finish();
                int front = view.getFirstVisiblePosition();
                int rear = view.getLastVisiblePosition();
                int lastPos = mAdapterList.size() - 1;
                int range = (150 - (rear - front)) / 2;

                if (mScrollDirection == View.FOCUS_DOWN) {
                    front = front < 0 ? 0 : front;
                    rear += range;
                    rear = rear > lastPos ? lastPos : rear;

                    for (int i = front; i <= rear; i++) {
                        triggerDownload(i);
                    }
                } else {
                    rear = rear >= lastPos ? lastPos : rear;
                    front -= range;
                    front = front < 0 ? 0 : front;

                    for (int i = rear; i >= front; i--) {
                        triggerDownload(i);
                    }
                }
            }
        }
    };

    /**
     * Returning true consumes the long press, so no normal click follows. A null or missing item
     * is ignored; otherwise multi-select starts and the pressed item is toggled at once.
     */
    final private AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int pos, long id) {

            if (mAdapterList == null || mAdapterList.get(pos) == null)
                return true;
            if(enterMultiSelect(false))
                mGridMultiSelectClickListener.onItemClick(parent, view, pos, id);
            return true;
        }

    };

    /**
     * The row's tag holds its position. Only in sort type 2 and outside multi-select: the
     * selection is cleared, the tapped album is marked checked and pinned, and the icon is hidden
     * when pinAlbum reports at least one album.
     */
    private View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActionBarHandler == null || mActionBarHandler.isMultiSelect())
                return;
            int position = (Integer) v.getTag();
            if (mCurrentSortType == 2) {
                if (mPinHelper == null || mAdapterList == null || position >= mAdapterList.size())
                    return;
                mActionBarHandler.deselectAll();
                ArrayList<AdapterItem> list = new ArrayList<AdapterItem>();
                AdapterItem album = mAdapterList.get(position);
                if (album != null) {
                    album.checked = true;
                    list.add(album);
                }
                if (mPinHelper.pinAlbum(list, true) > 0) {
                    AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0L);
                    v.setVisibility(View.GONE);
                }
            }
        }
    };
    
    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mFragActivity.onBackPressed();
        }
    };

    /**
     * Toggles one item and keeps the pin size and selected count in step. The row's check box
     * image is changed directly instead of redrawing the list, and clearing the last selected item
     * ends multi-select.
     */
    private final AdapterView.OnItemClickListener mGridMultiSelectClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {
            if (mAdapterList == null) {
                return;
            }
            AdapterItem item = mAdapterList.get(pos);
            if (item == null)
                return;
            item.checked = !item.checked;
            if (item.checked) {
                mActionBarHandler.incPinSize(item.size);
                mActionBarHandler.incSelectedCount();
            } else {
                mActionBarHandler.decPinSize(item.size);
                mActionBarHandler.decSelectedCount();
            }
            ImageView imgCheckBox = (ImageView) view
                    .findViewById(R.id.image_item_check_box);
            if (mIsTablet) {
                AdapterItem.changeAlbumCheckBoxRes(imgCheckBox,
                        item.checked);
            } else {
                AdapterItem.changeListCheckBoxRes(imgCheckBox,
                        item.checked);
            }
            mActionBarHandler.updateMenus();
            if (mActionBarHandler.getSelectedCount() == 0) {
                leaveMultiSelect();
            }
        }
    };

    /**
     * Offers a single popup entry: deselect all when everything is already selected, select all
     * otherwise.
     */
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mQPopupWindow = new QuickActionPopupWindow(v);
            mQPopupWindow
                    .setAnimStyle(6);

            if (mActionBarHandler.isSelectAll()) {
                mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
            } else {
                mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
            }

            mQPopupWindow.show();
        }
    };

    /**
     * Deselect all also ends multi-select, while select all stays in it; both redraw the rows so
     * the check marks follow.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View view, int id, int position) {
            mQPopupWindow.dismiss();
            switch (id) {
                case R.string.deselect_all:
                    mActionBarHandler.deselectAll();
                    mAbsListView.invalidateViews();
                    leaveMultiSelect();
                    break;
                case R.string.select_all:
                    mActionBarHandler.selectAll();
                    mAbsListView.invalidateViews();
                    break;
            }
        }
    };

    /**
     * The string resource id doubles as the item id, and that id is what mQuickItemClickListener
     * switches on.
     */
    private QuickActionItem createActionItem(int textResId) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence text = mFragActivity.getText(textResId);
        quickItem.setTitle(text.toString());
        quickItem.setId(textResId);
        quickItem.setOnClickListener(mQuickItemClickListener);
        return quickItem;
    }

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            leaveMultiSelect();
        }

    };

    /**
     * Built with no looper argument during fragment construction, so messages run on the thread
     * that created the fragment. Every background result in this class passes through here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mIsDestroyed) {
                return;
            }
            switch (msg.what) {
                // Thumbnail result: obj is the item, arg1 its position, arg2 the token. It is
                // applied only if the token is current, the bitmap is live and the row is on
                // screen. Position 0 finds its ImageView again from the row view and stores it on
                // the item; every other position uses the ImageView already stored on the item.
                case 3003: {
                    AdapterItem item = (AdapterItem) msg.obj;
                    int pos = msg.arg1;
                    int cp = msg.arg2;

                    if (item != null && item.imageThumbnail != null
                            && cp == (int) mTimeToken) {
                        if ((item.bitmap != null && !item.bitmap.isRecycled())
                                && pos >= mAbsListView.getFirstVisiblePosition()
                                && pos <= mAbsListView.getLastVisiblePosition()) {
                            if (pos != 0) {
                                item.imageThumbnail.setImageBitmap(item.bitmap);
                                item.imageThumbnail.setVisibility(View.VISIBLE);

                                if (item instanceof AdapterPhotoItem) {
                                    AdapterPhotoItem photoItem = (AdapterPhotoItem) item;
                                    if (photoItem.imageBackground != null) {
                                        photoItem.imageBackground.setImageResource(R.drawable.sel_photo_item_bg);
                                    }
                                }
                            } else {
                                View v = mAbsListView.getChildAt(pos
                                        - mAbsListView.getFirstVisiblePosition());
                                if (v == null) {
                                    break;
                                }
                                ImageView image;
                                if (item instanceof AdapterAlbumItem) {
                                    image = (ImageView) v
                                            .findViewById(R.id.id_AlbumThumb);
                                } else {
                                    image = (ImageView) v
                                            .findViewById(R.id.id_PhotoThumb);
                                    ImageView background = (ImageView) v
                                            .findViewById(R.id.id_Photo_frame);

                                    if (background != null) {
                                        background.setImageResource(R.drawable.sel_photo_item_bg);
                                        ((AdapterPhotoItem) item).imageBackground = background;
                                    }
                                }
                                if (image != null) {
                                    image.setImageBitmap(item.bitmap);
                                    item.imageThumbnail = image;
                                    item.imageThumbnail.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cloud state changed: stores it, refreshes the menu, passes it to the adapter and
                // redraws the rows.
                case 6200 :
                    mIoacState = mFragActivity.getCloudState();
                    mFragActivity.refreshMenu(AlbumFrag.this, mMenu);
                    mAlbumAdapter.setIoacState(mIoacState);
                    mAbsListView.invalidateViews();
                    break;
                case MSG_DISMISS_PROGRESS_DIALOG:
                	dismissProgressDialog();
                	break;
                case MSG_ERROR_HANDLER:
                    int type = msg.arg1;
                    switch (type) {
                        case ERROR_SHARE_LIMITATION:
                            Toast toast = Toast.makeText(mFragActivity, R.string.message_share_limitation, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                    }
                    break;
                // Stops the refresh spinner in every case. A new fetch happens only in the user's
                // library, with a cloud PC present, outside sort type 3 and with arg1 equal to 1.
                case 6102:
                	type = msg.arg1;
                    setRefreshDisable();
                    mCloudPCId = mFragActivity.getCloudPCId();

                    if (mIsMyLib && mCloudPCId != 999999 && mCurrentSortType != 3 && type == 1) {
                    	fetchData();
                    }
                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(false);
                    break;
                // 6300 reports a created PSN with its cloud id in obj; 6301 reports a removal.
                case 6300: {
                    long cloudId = (Long) msg.obj;
                    onPSNEvent(true, cloudId);
                    break;
                }
                case 6301:
                    onPSNEvent(false, -1L);
                    break;
                // arg1 2 pins every listed album outside sort type 3, arg1 1 replays the stored
                // slideshow request, and arg1 3 runs delete again. Multi-select is left afterwards
                // in every case.
                case 6001 :
                    Log.i(TAG, "receive Config.MSG_IOAC_WAKE_UP_SUCCESS, arg1 = "
                            + msg.arg1 + ", arg2 = " + msg.arg2);
                    if (msg.arg1 == 2 && mCurrentSortType != 3) {
                        mPinHelper.pinAlbum(mAdapterList, true);
                    } else if (msg.arg1 == 1) {
                        switch (mOpenPlayerType){
                            case OPENPLAYER_TYPE_SLIDESHOW_SINGLE:
                                showAlbumForSlideShow(mLastSelectedItem, mLastSelectedPos);
                                break;
                            case OPENPLAYER_TYPE_SLIDESHOW_MULTIPLE:
                                showAlbumForMultiSelectSlideShow(mLastListItem);
                                break;
                        }

                    } else if (msg.arg1 == 3) {
                        delete();
                    }
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }
                    break;
                case 3001:
                    if (mCurrentAdapter != null)
                        mCurrentAdapter.notifyDataSetChanged();
                    break;
                // The progress dialog is closed first. A null result or an empty photo list shows
                // an error toast; otherwise the action chooses the target: 31 the share call with
                // the album, 7 other apps, 18 the slideshow, 39 the save from share-with-me.
                case MSG_QUERY_PHOTO_LIST_RESULT: {
                    dismissProgressDialog();
                    QueryPhotoList.QueryPhotoListResult result = (QueryPhotoList.QueryPhotoListResult) msg.obj;
                    if (result == null) {
                        Toast.makeText(mFragActivity, R.string.psn_action_error, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    if (result.photoList == null || result.photoList.size() == 0) {
                        Toast.makeText(mFragActivity, R.string.psn_action_error, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }

                    if (result.action == 31) {
                        mFragActivity.sharePhotoWithAcerShare(result.photoList, (AdapterAlbumItem)result.obj);
                    } else if (result.action == 7) {
                        mFragActivity.sharePhotoWithOtherApp(result.photoList);
                    } else if (result.action == 18) {
                        startSlideShow(result.photoList);
                    } else if (result.action == 39) {
                        mFragActivity.savePhotoFromShareWithMe(result.photoList, null);
                    }
                    break;
                }
                // Redraws the rows in every sort type except 3.
                case 3002:
                    if (mCurrentSortType != 3) {
                        if (mAbsListView != null) {
                            mAbsListView.invalidateViews();
                        }
                    }
                    break;
                case 6401:
                	if (mIsMyLib && mCurrentSortType == 3) {
                        refreshUi();
                    }
                    break;
                // Local file changes refetch the photo view, and the album view only while signed
                // out.
                case Def.MSG_FILEOBSERVER_CHANGE:
                    if (mCurrentSortType == 1
                            || (mCurrentSortType == 2 && !mHasAccount)) {
                        fetchData();
                    }
                    break;
                case Def.MSG_UPDATE_EXT_CAMERA_BID:
                    if (mCurrentSortType == 1) {
                        fetchData();
                    }
                    break;
                // A non-null obj is the result text: it is toasted and the list is fetched again.
                // Multi-select is ended and the dialog closed either way.
                case Def.MSG_DELETE_PHOTO_COMPLETE: {
                    if (msg.obj != null) {
                    	Toast.makeText(mFragActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    	Log.i(TAG,"msaage MSG_DELETE_PHOTO_COMPLETE: toast ="+(String) msg.obj);  
                        fetchData();
                    }
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }
                    dismissProgressDialog();
                    break;
                }
                case Def.MSG_REFRESH_ADAPTER:
                	refreshUi();
                    if (mCurrentItemPosition != -1) 
                    	mAbsListView.setSelection(mCurrentItemPosition);                     
                    break;
                // Single album update for the current sort type only. Albums with flag 0, 1, 3 or
                // 4 go to fixed positions 0 to 3 whatever arg1 says: an album with flag 3 goes to
                // position 2.
                case 6600: { 
                	if( msg.arg2 == mCurrentSortType ){

                        int pos = msg.arg1;
                        AdapterAlbumItem album = (AdapterAlbumItem) msg.obj;
                        //change position !!
                        if( album != null){
                            if( album.flag == 0 ){
                                pos = 0;
                            }else if( album.flag == 1 ){
                                pos = 1;
                            }else if( album.flag == 3 ){
                                pos = 2;
                            }else if( album.flag == 4 ){
                                pos = 3;
                            }
                        }
        
                	    updateAlbumView(pos, mCurrentSortType, album);
                	}
                    break;
                }
                // Batch update for the current sort type. In sort type 2 a list in obj fills
                // positions from arg1 on: arg1 10 with three albums fills 10, 11 and 12. A null
                // obj rebuilds the list when it is empty or its size differs from the static
                // events list. The scroll position is restored, and a deferred menu action is run
                // again.
                case 6601: {
                    if( msg.arg2 == mCurrentSortType){
                        if( mCurrentSortType == 2){
                            if(msg.obj!=null){
                                ArrayList<AdapterAlbumItem> list = (ArrayList<AdapterAlbumItem>)msg.obj;
                                int len = list.size();
                                for( int i=0; i<len; i++ ){
                                    AdapterAlbumItem album = list.get(i);
                                    updateAlbumView(msg.arg1+i, msg.arg2, album);
                                }
                            }else{
                                int size = mAdapterList.size();
                                if( size==0|| size != MainActivity.sEventsAlbumList.size()){
                                    refreshUi();
                                }
                            }
                        }else if( mCurrentSortType == 1){
                            mAbsListView.invalidateViews();
                        }
                        if( mCurrentItemPosition != -1 ){
                            mAbsListView.setSelection(mCurrentItemPosition);   
                        }
                        if (mMenuItem != null) { 
                            onOptionsItemSelected(mMenuItem);
                        }
                    }
                   
                    break;
                }
                // Pin changes refetch only in the user's library, signed in and outside sort type
                // 3.
                case Def.MSG_UPDATE_PIN_ITEM:
                    if (mIsMyLib && mHasAccount && mCurrentSortType != 3) {
                        fetchData();
                    }
                    break;
                
                // Sign-in state is read again and the activity's caches are cleared before
                // fetching.
                case Def.MSG_REMOVE_ACCOUNT: {
                    mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
                    mFragActivity.clearCached();
                    fetchData();
                    break;
                }
                // obj holds the saved photo names; the dialog and multi-select are closed once
                // they are reported.
                case Def.MSG_MENU_ACTION_SAVE_CRS_PHOTO: {
                    ArrayList<String> list = (ArrayList<String>) msg.obj;
                    PhotoMenuAction.onCRSPhotoSaved(mFragActivity, list);
                    dismissProgressDialog();
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }

                    break;
                }
            }
        }
    };

    /**
     * The adapter calls this as rows bind, so each row asks for its own thumbnail.
     */
    private AlbumAdapter.DownloadThumbInterface mDownloadThumbInterface = new AlbumAdapter.DownloadThumbInterface() {
        @Override
        public void downloadThumb(int pos) {
            triggerDownload(pos);
        }
    };

    public AdapterAlbumItem getCurrentAlbum() {
        return (AdapterAlbumItem) mActionBarHandler.getFirstSelectedItem();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Stores the request so that the 6001 handler case can replay it. Outside sort type 3 the
     * single album plays as an album; in sort type 3 it plays as one item starting at index 0.
     */
    private void showAlbumForSlideShow(AdapterAlbumItem item, int pos) {
        mOpenPlayerType = OPENPLAYER_TYPE_SLIDESHOW_SINGLE;
        mLastSelectedItem = item;
        mLastSelectedPos = pos;
        
        PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
        ArrayList<AdapterItem> listItem = new ArrayList<>();
        listItem.add(item);
        
        if (openPlayer != null) {
            AnalyticsUtil.getInstance().sendEvent("launch_player",
                    Def.getOperationLabel(item), 0L);
            if (mCurrentSortType != 3) {
                openPlayer.startPlayerByMultiSelectAlbums(listItem,
                        mCurrentSortType == 2
                                ? false
                                : true);
            } else {
                openPlayer.startPlayerByMultiItems(listItem, 0, true, true,
                        mAbsListView,
                        mCurrentSortType == 2
                                ? false
                                : true, false);
            }
        }
    }

    /**
     * Stores the list for replay. A source-2 album with pinned photos lets the list play without a
     * network check, and the scan stops there. Unpinned source-2 albums alone make the network and
     * cloud check decide. Example: [unpinned A, pinned B] sets checkIoac at A, then B resets it
     * and breaks, so the list plays at once.
     */
    private void showAlbumForMultiSelectSlideShow(
            ArrayList<AdapterItem> listItem) {
        mOpenPlayerType = OPENPLAYER_TYPE_SLIDESHOW_MULTIPLE;
        mLastListItem = listItem;
        
        boolean local = true;
        boolean checkIoac = false;
        for (AdapterItem item : listItem) {
            if (item == null)
                continue;
            if (item.source == 2) {
                AdapterAlbumItem albumItem = (AdapterAlbumItem) item;
                if (albumItem.pinCount > 0) {
                    checkIoac = false;
                    local = true;
                    break;
                } else {
                    checkIoac = true;
                }
            }
        }
        if (checkIoac) {
            local = mFragActivity.checkNetworkAndIOAC(1, 0, null);
        }
        if (local) {
            PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
            if (openPlayer != null) {
                if (mCurrentSortType != 3) {
                    if (mCurrentSortType == 2) {
                        AnalyticsUtil.getInstance().sendEvent("launch_player", "cloud",
                                0L);
                    } else {
                        AnalyticsUtil.getInstance().sendEvent("launch_player",
                                Def.getOperationLabel(listItem), 0L);
                    }
                    openPlayer.startPlayerByMultiSelectAlbums(listItem,
                            mCurrentSortType == 2
                                    ? false
                                    : true);
                } else {
                    AnalyticsUtil.getInstance().sendEvent("launch_player",
                            "picstream", 0L);
                    openPlayer.startPlayerByMultiItems(listItem, 0, true, true,
                            mAbsListView,
                            mCurrentSortType == 2
                                    ? false
                                    : true, false);
                }
            }
        }
    }

    /**
     * Needs the network. Photos are fetched by a QueryPhotoList thread with action 18, and the
     * handler then starts the slideshow. Several albums are queried by their share album ids
     * together; one album goes with its own id and item.
     */
    private void showShareAlbumForMultiSelectSlideShow(ArrayList<AdapterItem> listItem) {
        if (mFragActivity.checkNetwork()) {
            if (listItem.size() > 1) {
                ArrayList<String> albumIds = new ArrayList<String>();
                Iterator<AdapterItem> itr = listItem.iterator();
                while(itr.hasNext()) {
                    AdapterAlbumItem item = (AdapterAlbumItem) itr.next();
                    albumIds.add(item.shareAlbumId);
                }
                new QueryPhotoList(albumIds, listItem.get(0).source, 18, listItem).start();
            } else {
                new QueryPhotoList(listItem.get(0).shareAlbumId, listItem.get(0).source, 18, listItem.get(0)).start();
            }
        }

    }

    /**
     * Returns false when there is no downloader, the position is at or past the list size, or the
     * item's source has no branch. Otherwise it returns true, including when the item is null or
     * already has a live bitmap and nothing is queued. A local pinned copy that exists on disk is
     * used before any remote URL.
     */
    public boolean triggerDownload(int pos) {
        int size = 0;
        if (mAdapterList != null)
            size = mAdapterList.size();
        if (mImageDownloader != null && pos < size) {
            AdapterItem item = mAdapterList.get(pos);
            boolean req = ((item != null
                        && (item.bitmap == null || item.bitmap.isRecycled())) && pos < size);
            if (req) {
                ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
                boolean isLocalPinnedPhotoExist = false;
                if (!TextUtils.isEmpty(item.localCopyPath)) {
                	File file = new File(item.localCopyPath);
                	if((file != null) && file.exists())
                		isLocalPinnedPhotoExist = true;
                }
                if (isLocalPinnedPhotoExist) {
                    int src = Def.getImageDownloadSource(1, item.mediaType);	
                    mImageDownloader.download(item.localCopyPath, item.objectId, item.localId, callback, src);
                } else {
                    int src = Def.getImageDownloadSource(item.source, item.mediaType);
                    // Each source reads its own path and id fields: local original path, thumbnail
                    // URL, PCS thumbnail URL, or, for sources 9 and 10, the thumbnail URL with
                    // componentId as a string.
                    switch (item.source) {
                        case 1:
                            src = Def.getImageDownloadSource(1, item.mediaType);
                            mImageDownloader.download(item.localOriginalPath, item.objectId, item.localId, callback, src);
                            break;
                        case 2:
                            src = Def.getImageDownloadSource(2, item.mediaType);
                            mImageDownloader.download(item.thumbUrl, item.objectId, item.id, callback, src);
                            break;
                        case 6:
                            src = Def.getImageDownloadSource(6, item.mediaType);
                            mImageDownloader.download(item.pcsThumbnailUrl,
                                    item.compId, item.id, callback, src);
                            break;
                        case 9:
                        case 10:
                            String downloadId = String.valueOf(item.componentId);
                            mImageDownloader.download(item.thumbUrl, downloadId, item.id, callback, src);
                            break;
                        default:
                            return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * mAdapterList is the same object the AlbumAdapter shows. The two share caches are written by
     * fetchData's threads and by loadDataToAdapter under their own locks, and mCacheList points at
     * one of MainActivity's static lists.
     */
    private ImageArrayList<AdapterItem> mAdapterList = null;
    private ArrayList<AdapterAlbumItem> mCacheShareByMeList = null;
    private ArrayList<AdapterAlbumItem> mCacheShareWithMeList = null;
    private ArrayList<AdapterAlbumItem> mCacheList = null;
    /**
     * Set by the scroll listener and read when choosing download order.
     */
    private int mScrollDirection = View.FOCUS_DOWN;
    private int mLastVisibleItem = 0;
    
    /**
     * Appends to mAdapterList, which the caller has cleared, and does nothing while there is no
     * downloader, as between onStop and onStart. Types 2 and 1 copy mCacheList; 7 and 8 query
     * their share list again on this thread and replace the cache under its lock. The list then
     * goes to the action bar handler for selection and menus.
     */
    private void loadDataToAdapter() {
        if (mImageDownloader != null) {
            if (mIsMyLib) {
            	switch (mCurrentSortType) {
                case 2: {
                    mAdapterList.addAll(mCacheList);
                    break;
                }
                case 1: {
                    mAdapterList.addAll(mCacheList);
                    break;
                }
                case 7: {
                    ArrayList<AdapterAlbumItem> withMeList = new ArrayList<AdapterAlbumItem>(mFragActivity.queryShareWithMeAlbum());
                    synchronized (mCacheShareWithMeList) {
                        mCacheShareWithMeList.clear();
                        mCacheShareWithMeList.addAll(withMeList);
                        Log.d(TAG,"loadDataToAdapter() mCacheShareWithMeList Size :"+mCacheShareWithMeList.size());
                        mAdapterList.addAll(mCacheShareWithMeList);
                    }
                    break;
                }
                case 8: {
                    ArrayList<AdapterAlbumItem> byMeList = new ArrayList<AdapterAlbumItem>(mFragActivity.queryShareByMeAlbum());
                    synchronized (mCacheShareByMeList) {
                        mCacheShareByMeList.clear();
                        mCacheShareByMeList.addAll(byMeList);
                        Log.d(TAG,"loadDataToAdapter() mCacheShareByhMeList Size :"+mCacheShareByMeList.size());
                        mAdapterList.addAll(mCacheShareByMeList);
                    }
                    break;
                }
                }
                
                mActionBarHandler.setItemList(mAdapterList);
                mActionBarHandler.updateMenus();
            }
            
            if (mAbsListView != null && mIsTablet) {
                ((GridView) mAbsListView).setVerticalSpacing((mIsMyLib && mCurrentSortType == 3) ? GRIDVIEW_VERTICAL_SPACING : 0);
            }
            
            // A new token on each load makes thumbnail results already queued for the old list
            // fail the check in the 3003 handler case.
            synchronized (mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader.finish();
            }
            checkContentIsEmpty(true);
        }
    }

    /**
     * An empty list shows the no-content view for the sort type, or type 5 outside the user's
     * library, and, if asked, the no-sync dialog; a non-empty list hides that view.
     */
    private void checkContentIsEmpty(boolean checkSyncMode) {
        if (mAdapterList != null) {
            if (mAdapterList.size() <= 0) {
            	if (checkSyncMode) {
            		Sys.checkNoSyncModeAndShowDialog(mFragActivity, true);
            	}
                mFragActivity.showNoContetView(true, true,
                        mIsMyLib ? mCurrentSortType : 5);
            } else {
                mFragActivity.showNoContetView(false, true, mCurrentSortType);
            }
        }
    }

    /**
     * The second-to-last flag is true in every sort type except 2, matching the other player calls
     * in this class.
     */
    private void startSlideShow(ArrayList<AdapterPhotoItem> photoList) {
        PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
        if (openPlayer != null) {
            openPlayer.startPlayerByMultiItems(photoList, 0, true, true,
                    mAbsListView, mCurrentSortType != 2, false);
        }
    }

    /**
     * A create event for the cloud PC already known only hides the message. Otherwise the id is
     * updated, with -1 on removal, and caches are cleared; if the fragment is visible, a create
     * resyncs by sort type while signed in, and a removal relaunches the app.
     */
    private void onPSNEvent(boolean isPSNCreate, long cloudPCId) {
        if (isPSNCreate && mCloudPCId == cloudPCId) {
            mFragActivity.showNoCloudPCMsg(false);
            return;
        }
        mCloudPCId = isPSNCreate ? cloudPCId : -1L;
        if (mCloudPCId == -1L) {
            mFragActivity.showNoCloudPCMsg(true);
        } else {
            mFragActivity.showNoCloudPCMsg(false);
        }
        mFragActivity.clearCached();
        if (isVisible()) {
            Log.i(TAG, "handle psn change " + isPSNCreate + " id = " + cloudPCId);
            if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                leaveMultiSelect();
            }
            if (isPSNCreate) {
                if (mHasAccount) {
                    if (mCurrentSortType == 3) {
                        PicStreamDBManager.startSyncPicStreamDB(mFragActivity);
                    } else if (mCurrentSortType == 7) {
                        mFragActivity.queryShareWithMeAlbum();
                        refreshUi();
                    } else if (mCurrentSortType == 8) {
                        mFragActivity.queryShareByMeAlbum();
                        refreshUi();
                    } else if (Sys.checkNoSyncModeAndShowDialog(mFragActivity, false) == false) {
                        mFragActivity.startSyncPhotos(0);
                    }
                }
            } else {
                mFragActivity.relaunchAp();
            }
        }
    }

    /**
     * Runs on the UI thread and is dropped if the position is out of range, the sort type has
     * changed, the album is null or there is no list view.
     */
    private void updateAlbumView(final int pos, final int sortType, final AdapterAlbumItem album) {
        mFragActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapterList == null || pos >= mAdapterList.size()
                        || sortType != mCurrentSortType || album == null || mAbsListView == null) {
                    return;
                }
                AdapterAlbumItem oldItem = (AdapterAlbumItem) mAdapterList.get(pos);
                // A different object replacing the old one frees the old bitmap and keeps its
                // checked state.
                if (oldItem != null && oldItem != album) {
                    ImageDLItem.cleanBitmap(oldItem);
                    album.checked = oldItem.checked;
                }
                // A non-zero refreshType clears the album's bitmap, and refreshType is reset to 0.
                if (album.refreshType != 0) {
                    ImageDLItem.cleanBitmap(album);
                    album.refreshType = 0;
                }
                mAdapterList.set(pos, album);
                // A null placeholder selected while loading stays selected: its mark is removed
                // from the handler and OR-ed into the new album's checked flag.
                if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                    album.checked = mActionBarHandler.removeSelectedNullItem(pos) | album.checked;
                }
                if (pos >= mAbsListView.getFirstVisiblePosition()
                        && pos <= mAbsListView.getLastVisiblePosition()) {
                    mAbsListView.invalidateViews();
                }
            }
        });
    }

    public int getIoacState() {
        return mIoacState;
    }

    /**
     * Passes the static uuid and album name to the player together with the order id, initial DB
     * id, total count and table id.
     */
    private void openPhotoPlayer(int photoOrderId, String photoInitDBId,
            int photoTotalCounts, boolean slideshowAtStartup, int tableID) {
        Log.v(TAG, "Launch Photo player:" + photoOrderId +
                ", counts" + photoTotalCounts);
        PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
        if (openPlayer != null) {
            AnalyticsUtil.getInstance().sendEvent("launch_player", "dlna", 0L);
            openPlayer.startOpenPlayer(photoOrderId, photoInitDBId,
                    photoTotalCounts, slideshowAtStartup, mCurrentUuid,
                    sAlbumName, tableID);
        }
    }

    /**
     * Runs only while this fragment is on top, under the same lock as releaseRes. Sort type 3 of
     * the user's library keeps its existing items; every other mode is cleared before
     * loadDataToAdapter. The selected count is recomputed because the list now holds new objects.
     */
    private void refreshUi() {
        synchronized (this) {
            if (FragComponent.getTopFragment() == this) {
                if (mAdapterList != null && (mIsMyLib == false || mCurrentSortType != 3))
                    mAdapterList.clear();
                if (mIsMyLib)
                    setRefreshDisable();
                loadDataToAdapter();
                
                if (mActionBarHandler.isMultiSelect()) {
                    mActionBarHandler.computeSelectedCount();
                }
                if (mCurrentAdapter != null)
                    mCurrentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both methods pass straight to FragAction; the value attached is stored as the cloud PC id in
     * onStart.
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
     * Returns true to consume back while in multi-select. Otherwise the DMS name is cleared so
     * later titles come from the sort type.
     */
    public boolean onBackKey() {
        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
            return true;
        }
        mCurrentDmsName = null;
        return false;
    }

    /**
     * Acts only when the media scanner has finished: data is refetched when local content is on
     * screen (signed out, or the photo view), and the no-sdcard wrapper is hidden.
     */
    @Override
    public void sdcardStatusChanged(String message) {
        if (message.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Log.i(TAG, "android.intent.action.MEDIA_SCANNER_FINISHED");
            if (mHasAccount == false || mCurrentSortType == 1) {
                fetchData();
            }
            mFragActivity.hideNoSdcardWrapper();
        }
    }

    public int getTabMenuCurrentSortType () {
    	return mCurrentSortType;
    }

    /**
     * Creates the album for the current cloud PC behind a non-cancelable dialog; nothing happens
     * if the activity has no album manager.
     */
    public View.OnClickListener mOnCreateAlbumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	String albumName = mCreateAlbumDialog.getEditName();
	        Log.d("mOnCreateAlbumListener", "Created album name:"+albumName);
	        MyAlbumManager myAlbumManager = mFragActivity.getMyAlbumManager();
	        if (myAlbumManager != null) {
	        	showProgressDialog(false);
	        	myAlbumManager.createVirtualAlbum(mCloudPCId, albumName, mCreateAlbumCallback);
	        	if (mFragActivity.getDataAccessService() != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("deviceBrand", Build.BRAND);
					mFragActivity.getDataAccessService().reportEvent(
							"appEventTracking", "album_create", map);
				}
	        }
        }
    };
    
    /**
     * The result is posted to the UI thread: on success the list is fetched again, and the dialog
     * is closed either way.
     */
    private MyAlbumManager.CreateVirtaulAlbumCallback mCreateAlbumCallback = new MyAlbumManager.CreateVirtaulAlbumCallback() {
        @Override
        public void result(final boolean result, String albumName, String albumId) {
	        Log.d(TAG, "CreateVirtaulAlbumCallback result :" + result 
	        		+ ", album: " + albumName + " ,alubmId:"+albumId);
	        
	        mFragActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (result) {
	                    fetchData();
	                }
	                dismissProgressDialog();
	           }
	        });
        }
	};
	
	/**
	 * Works like showCreateAlbumDialog but also passes the old name and the album id, which the
	 * confirm listener reads back with getTag.
	 */
	public void showRenameAlbumDialog(String albumName, String albumId) {

        if (mRenameAlbumDialog != null && mRenameAlbumDialog.isShowing()) {
            mRenameAlbumDialog.dismiss();
        }

        String[] albumNameList = null;

        if (mAdapterList != null && mAdapterList.size() > 0) {
        	albumNameList = new String[mAdapterList.size()];
            for (int i = 0; i < albumNameList.length; i++) {
            	albumNameList[i] = mAdapterList.get(i).name;
            }
        }

        mRenameAlbumDialog = new EditAlbumNameDialog(mFragActivity, EditAlbumNameDialog.TYPE_RENAME, albumNameList, albumName, albumId);
        mRenameAlbumDialog.setOnConfirmClickListener(mOnRenameAlbumListener);
        mRenameAlbumDialog.show();
    }
	
	/**
	 * onBackPressed runs straight after the rename is started, whether or not an album manager was
	 * found.
	 */
	public View.OnClickListener mOnRenameAlbumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	String albumName = mRenameAlbumDialog.getEditName();
        	String albumId = (String) mRenameAlbumDialog.getTag();
	        Log.d("mOnRenameAlbumListener", "Rename album name:"+albumName);
	        MyAlbumManager myAlbumManager = mFragActivity.getMyAlbumManager();
	        if (myAlbumManager != null) {
	        	showProgressDialog(false);
	        	myAlbumManager.renameVirtualAlbum(mCloudPCId, albumId, albumName, mRenameVirtualAlbumCallback);
	        }
	        mFragActivity.onBackPressed();
        }
    };
	
	/**
	 * Each step is posted to the UI thread: the dialog is closed, then the list is fetched again
	 * on success or a failure toast is shown.
	 */
	private MyAlbumManager.RenameVirtualAlbumCallback mRenameVirtualAlbumCallback = new MyAlbumManager.RenameVirtualAlbumCallback() {
        @Override
        public void result(boolean result, String albumId, String newAlbumName) {
	        Log.d(TAG, "RenameVirtualAlbumCallback result :" + result
	        		+ ", new album name: " + newAlbumName + " , new alubmId:"+albumId);

	        mFragActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	dismissProgressDialog();
               }
            });
        	
	        if (result) {
	        	mFragActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    fetchData();
	               }
	            });
	        } else {
	        	mFragActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    Toast.makeText(mFragActivity, "Rename album fail", Toast.LENGTH_LONG).show();
	               }
	            });
	        }
        }
	};
	
	/**
	 * Only for sort type 2: an album marked pinned with fewer pinned items than photos plus videos
	 * loses the mark. With 10 photos, 2 videos and pinCount 11, 11 < 12, so pined becomes false.
	 */
	public void resetItemDownloadState() {
        if (mCurrentSortType == 2 && mPinHelper != null) {
            if (mAdapterList != null) {
                for (int i = 0; i < mAdapterList.size(); i++) {
                    AdapterAlbumItem album = (AdapterAlbumItem) mAdapterList.get(i);
                    if (null == album)
                        continue;
                    if (album.pined && album.pinCount < (album.photoCount + album.videoCount)) {
                        album.pined = false;
                    }
                }
            }
        }
    }
    
	public void changeAlphabetType() {
		fetchData();
	}

	/**
	 * Only stops the spinner if it is running; it does not turn swipe refresh off.
	 */
	public void setRefreshDisable() {
		if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
	}
	
	/**
	 * Worker thread that loads the photos of one or more albums and posts a QueryPhotoListResult
	 * as MSG_QUERY_PHOTO_LIST_RESULT, so the UI work happens in the handler. Callers pass a single
	 * item as mObj with one id and the item list with several ids, and source 9 relies on that
	 * pairing.
	 */
	class QueryPhotoList extends Thread {
	    private ArrayList<String> mCollectionIdList = null;
		private String mCollectionId = null;
        private int mSource = 2;
        private int mAction = 31;
        private Object mObj = null;

        public QueryPhotoList(ArrayList<String> collectionIds, int source, int action, Object obj) {
            mCollectionIdList = collectionIds;
            mSource = source;
            mAction = action;
            mObj = obj;
        }

        public QueryPhotoList(String collectionId, int source, int action, Object obj) {
            mCollectionId = collectionId;
            mSource = source;
            mAction = action;
            mObj = obj;
        }

        @Override
    	public void run() {
    		super.run();
            ArrayList<AdapterPhotoItem> list = null;
            ArrayList<String> collectionIds = new ArrayList<String>();
            // A non-empty single id wins over the list; with neither, the queries get an empty id
            // list.
            if (!TextUtils.isEmpty(mCollectionId)) {
                collectionIds.add(mCollectionId);
            } else if (mCollectionIdList != null && mCollectionIdList.size() > 0) {
                collectionIds.addAll(mCollectionIdList);
            }

            // The source chooses the store: 2 reads through DataManager, 10 and 9 read share
            // tables. For 9, the sender emails are collected only for albums whose share album id
            // equals "ScrapBook". Any other source leaves the list null, and the handler shows the
            // error toast.
            if (mSource == 2) {
               list = mDataManager.getPhotosByAlbumIds(collectionIds);
            } else if (mSource == 10) {
                list = ShareDBManager.ShareItemDBManager.getSharePhotoItem(mFragActivity, collectionIds,
                        2, null);
            } else if (mSource == 9) {
                ArrayList<String> senders = new ArrayList<String>();
                if (collectionIds.size() > 1) {
                    ArrayList<AdapterItem> itemList = (ArrayList<AdapterItem>) mObj;
                    for (AdapterItem item : itemList) {
                        if (item.shareAlbumId.equals("ScrapBook")) {
                            senders.add(item.sharerEmail);
                        }
                    }
                } else {
                    AdapterItem item = (AdapterItem) mObj;
                    if (item != null && item.shareAlbumId.equals("ScrapBook")) {
                        senders.add(item.sharerEmail);
                    }
                }

                list = ShareDBManager.ShareWithMeItemDBManager.getShareWithMePhotoItem(mFragActivity, collectionIds, senders,
                                2, null);
            }

            QueryPhotoListResult result = new QueryPhotoListResult();
            result.photoList = list;
            result.action = mAction;
            result.obj = mObj;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_PHOTO_LIST_RESULT, result));
        }
    	
    	/**
    	 * Carries the photo list, the action code and the caller's item or item list back to the
    	 * handler.
    	 */
    	public class QueryPhotoListResult {
            public int action;
            public Object obj;
            public ArrayList<AdapterPhotoItem> photoList;
        }
	}
	
}

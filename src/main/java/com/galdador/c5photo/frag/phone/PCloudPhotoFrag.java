/*
 * Shows the photo library either as three pager tabs (photo albums, event albums and a picstream
 * photo grid) or, once a media server is picked from the title popup, as one flat list of that
 * server's containers. The data loaders, picstream parser, container browser, pin receiver and
 * thumbnail callbacks all post to the single mHandler. The handler then updates the shared lists
 * and views on the UI thread. onCreate builds the helpers, onActivityCreated builds the views and
 * pager, onStart creates the downloader, registers receivers and calls fetchData, and onStop
 * undoes all of that. Each refresh round stamps a new mTimeToken so thumbnail results from older
 * rounds are dropped. Multi-select mode swaps the item click listeners and routes menu actions to
 * the checked items.
 */
package com.galdador.c5photo.frag.phone;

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
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.galdador.c5photo.receiver.PinStatusBroadcastReceiver;
import com.galdador.c5photo.util.AccountUtils;
import com.galdador.c5photo.util.DLNAContainerBrowser;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.InfoGenerator;
import com.galdador.c5photo.util.PhotoMenuAction;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.c5photo.util.PhotoViewPager;
import com.galdador.c5photo.util.PicStreamParser;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.aop.debug.L;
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
import com.galdador.cloudmediacorelib.utility.Product;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class PCloudPhotoFrag extends Fragment implements FragUtils {

    /**
     * Album name passed to the album detail fragment when the camera album (flag 0) is opened, in
     * place of the item's own name.
     */
    public static final String ABSOLUTE_CAMERA_ALBUM_NAME = Product.getDefaultCameraAlbumName();
    /**
     * Bundle key under which mOnlyLocalAlbum is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String EXTRA_LOCAL_ONLY = "extra_local_only";
    private static final String TAG = "PCloudPhotoFrag";
    private static final int SERVER_LIST_MY_LAB_POS = 0;
    /**
     * Static, so it is shared by every instance of this fragment in the process. Set when a server
     * is picked, and read by refresh, fetchData, previews, playback and the server detail
     * fragment.
     */
    private static String mCurrentUuid = null;
    /**
     * Server name shown as the action bar title by setActionBar while the server list is showing.
     */
    private static String mCurrentDmsName = null;

    /**
     * Handler message codes private to this fragment; share finish, dismiss and error are handled
     * in mHandler, and the upload-count code is posted by checkUploadFilesCount with the page
     * holder as obj.
     */
    private static final int MSG_SHARE_SCAN_FINISH = 4;
    private static final int MSG_DISMISS_PROGRESS_DIALOG = 6;
    private static final int MSG_ERROR_HANDLER = 7;
    private static final int MSG_UPDATE_UPLOAD_COUNTS = 8;
    /**
     * Value of arg1 on MSG_ERROR_HANDLER that makes the handler show the share limitation toast.
     */
    private static final int ERROR_SHARE_LIMITATION = 0;
    /**
     * Static album name passed to the photo player by openPhotoPlayer; releaseRes resets it to
     * null.
     */
    public static String sAlbumName = null;
    /**
     * Static cloud state, starting at 2, re-read from the activity in onResume and on message
     * 6200; ListAdapter reads it through getIoacState to pick the cloud icon image.
     */
    private static int mIoacState = 2;
    /**
     * Indexes into mTabListView and pager positions; setupViewPager adds the pages in this order,
     * and changeSortingType maps sort type 1, 2 and 3 onto them.
     */
    private static final int TAB_PHOTOS_INDEX = 0;
    private static final int TAB_EVENTS_INDEX = 1;
    private static final int TAB_PICSTREAM_INDEX = 2;
    /**
     * Read and cleared in onResume, which then reloads pin status for the shared events album
     * list.
     */
    public static boolean updatePinOnResume = false; // be used when pin or unpin events, so that pin status can be refreshed
    // Fragment
    private MainActivity mFragActivity = null;

    // temp container for caching
    private ArrayList<AdapterAlbumItem> mCacheList = null;
    /**
     * Filled by PicStreamParser under mSyncObj and copied into mTabPicstreamList; it is cleared on
     * sign-out in onStart and nulled in releaseRes.
     */
    private ArrayList<AdapterPhotoItem> mCachedPicStreamList = null;

    // list for DLNA browsing
    private ArrayList<AdapterAlbumItem> mDlnaList = null;
    /**
     * Backing list of mListitemAdapter and mListView; the multi-select listener, long press and
     * thumbnail updates index it by row position.
     */
    private ImageArrayList<AdapterAlbumItem> mDlnaAdapterList = null;

    // lister adapter, setup adapter object
    protected ListAdapter mListitemAdapter = null;
    /**
     * Shared by mListView and the two album tabs; leaveMultiSelectMode puts it back after
     * selection mode.
     */
    private ListOnItemClickListener mListOnItemClickListener = null;

    // setup ListView object
    private ListView mListView = null;
    // Picstream
    private PicStreamParser mPicStreamParser = null;

    // store thread start by this object
    private ArrayList<Thread> mThreadPool = new ArrayList<Thread>();

    // check the screen status, using the flag indicate if current view is myLab or Dms
    private boolean mIsMyLib = true;

    // token of the current download round, stale callbacks are ignored
    private long mTimeToken;

    /**
     * Sign-in state, re-read in onStart and on Def.MSG_REMOVE_ACCOUNT; releaseRes resets it to
     * false.
     */
    private boolean mHasAccount = false;
    /**
     * Set by message 4011 when browsing ends and cleared whenever a new browse starts; long press
     * and menu id 17 on the server list require it.
     */
    private boolean mDlnaProgressComplete = false;
    /**
     * Created in onStart and finalized and nulled in onStop inside the TAG lock; triggerDownload
     * and the scroll listener check it for null.
     */
    private ImageDownloader mImageDownloader = null;

    /**
     * Id of the attached cloud PC, or -1 when there is none; set by attachFragInfo in onStart and
     * by onPSNEvent.
     */
    private long mCloudPCId = -1L;
    /**
     * Saved and restored through EXTRA_LOCAL_ONLY across instance state.
     */
    private boolean mOnlyLocalAlbum = false;

    // DLNA related
    private DLNAContainerBrowser mDLNAContainerBrowser = null;
    /**
     * Cache of server containers and images; refreshDlnaList, updateItemThumb and preview playback
     * read it.
     */
    private DBManager mDBManager;
    /**
     * Obtained from the activity on message 4006 and passed to the container browser.
     */
    private IDlnaService mDlnaService;
    /**
     * Created lazily in setActionBar once the title view exists; onStart hands it the new
     * downloader when it already exists.
     */
    private DLNAPopupWindow mDMSPopupWindow;
    /**
     * Created once by showProgressDialog and reused; its dismiss listener stops any running
     * preview.
     */
    private Dialog mProgressDialog;
    /**
     * Starts share and save for the database ids gathered by a preview, in message 4012.
     */
    private DLNAContextMenuAct mDLNAContextMenuAct = null;
    /**
     * Root container chosen when a server is picked; refresh and fetchData restart browsing there.
     */
    private String mCurrentContainerId = null;
    /**
     * Lock shared with PicStreamParser around mCachedPicStreamList; releaseRes clears that list
     * inside it.
     */
    private final Object mSyncObj = new Object();
    /**
     * Combined with mHasAccount in onStart and fetchData to form the signed-in flag given to the
     * data manager.
     */
    private boolean mIsAcerCloudInstalled = false;
    /**
     * Read on message 4011; while it is false the end of browsing also runs the empty-content
     * check.
     */
    private boolean mHasDlnaData = false;
    /**
     * Set by releaseRes in onDestroy; from then on mHandler returns at once for every message.
     */
    private boolean mIsDestroyed = false;
    //for slide show from menu
    private int mPreviewAction;
    /**
     * Album and row last sent to showAlbumForSlideShow, replayed when message 6001 arrives with
     * arg1 1.
     */
    private AdapterAlbumItem mLastSelectedItem;
    /**
     * Main query manager: created in onCreate, started in onStart, stopped in onStop and destroyed
     * in onDestroy.
     */
    private DataManager mDataManager;
    private PinHelper mPinHelper;
    /**
     * Registered only while signed in, from onStart to onStop.
     */
    private PinStatusBroadcastReceiver mPinStatusReceiver;
    /**
     * Built once and registered again in every onStart; updates the picstream upload indicator.
     */
    private BroadcastReceiver mPicstreamUploadCounsReceiver;
    private int mLastSelectedPos;
    // UI thread priority, restored when scrolling stops
    private int mUIThreadPriority;
    /**
     * One-shot flag: the first message 6601 after onCreate starts the picstream parse and the
     * photo album prefetch, then clears it.
     */
    private boolean mPrefetch = true;
    /**
     * Lets the first onPageSelected callback pass without reloading data.
     */
    private boolean mInvalidPageSelected = true;

    // for sharing pictures
    private ArrayList<Uri> mTempUriList;

    /**
     * The three tab adapters and lists are created only on the first setupViewPager call, so the
     * data survives rebuilt page views.
     */
    private BaseAdapter mPhotosAdapter;
    private BaseAdapter mEventsAdapter;
    private BaseAdapter mPicStreamAdapter;

    ImageArrayList<AdapterAlbumItem> mTabPhotosList = null;
    ImageArrayList<AdapterAlbumItem> mTabEventsList = null;
    /**
     * Holds AdapterPhotoItem entries; the grid adapter and the 3003 handler cast its items to that
     * type.
     */
    ImageArrayList<AdapterItem> mTabPicstreamList = null;

    private PhotoViewPager mViewPager = null;
    private ViewPagerAdapter mViewPagerAdapter = null;
    /**
     * Page holders indexed by TAB_PHOTOS_INDEX, TAB_EVENTS_INDEX and TAB_PICSTREAM_INDEX; rebuilt
     * by setupViewPager.
     */
    private List<ViewPagerItemHolder> mTabListView = null;
    // add for grid view
    private PhotoListOnItemClickListener mGridViewOnItemClickListener = null;
    /**
     * Sort type 1 is photos, 2 events and 3 picstream; updateTabMenu keeps it in step with the
     * pager page.
     */
    private int mCurrentSortType = 2; // default is Photo Events
    private ActionBarHandler mActionBarHandler = null;
    private Menu mMenu = null;
    /**
     * Toggle for menu id 13 on API levels below 14, where the first tap opens the submenu's first
     * entry directly.
     */
    private boolean mOpenedDeleteMenu = false;
    /**
     * Menu item held back until the selected items are loaded; message 6601 replays it through
     * onOptionsItemSelected.
     */
    private MenuItem mMenuItem = null;
    // Cloud icon quick
    private QuickActionPopupWindow mQPopupWindow = null;
    // add Pull to refresh
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    /**
     * Second data manager, made on the first message 6601 to preload photo albums while another
     * tab is showing; destroyed in onStop.
     */
    private DataManager mPrefetchManager;
    // click the Selected View button
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new popup is built on each click, and its single entry toggles between select all
            // and deselect all according to the current selection.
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

    /**********************************************************************************************
     * For quick popup window
     *********************************************************************************************/
    // on quick pop
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {

        @Override
        public void onClick(View view, int id, int position) {
            // The item id is the string resource id, since createActionItem uses the resource as
            // the id.
            mQPopupWindow.dismiss();
            switch (id) {
                case R.string.select_all:
                    mActionBarHandler.selectAll();
                    updateActionFunctions();
                    if (mIsMyLib) {
                        getCurrentPagerItem().listView.invalidateViews();
                    } else {
                        mListView.invalidateViews();
                    }
                    break;
                case R.string.deselect_all:
                    // Deselect all keeps the mode open only when it was entered from the menu;
                    // otherwise it leaves selection mode altogether.
                    if (mActionBarHandler.isEnterFromMenu()) {
                        mActionBarHandler.deselectAll();
                        updateActionFunctions();
                        if (mIsMyLib) {
                            getCurrentPagerItem().listView.invalidateViews();
                        } else {
                            mListView.invalidateViews();
                        }
                    } else {
                        leaveMultiSelectMode();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // it is not selection mode
            if (!mActionBarHandler.isMultiSelect()) {

                // ListAdapter.getView stores the row position as the icon's tag.
                int position = (Integer) v.getTag();

                // Cloud icon quick action only can be used to pin event albums
                if (mCurrentSortType == 2
                        && mPinHelper != null
                        && mTabEventsList != null && position < mTabEventsList.size()) {

                    // deselect all first
                    mActionBarHandler.deselectAll();

                    // make only one event is selected to pin
                    ArrayList<AdapterAlbumItem> list = new ArrayList<AdapterAlbumItem>();
                    AdapterAlbumItem album = mTabEventsList.get(position);
                    if (album != null) {
                        album.checked = true;
                        mActionBarHandler.incSelectedCount();
                        list.add(album);
                    }
                    // pinAlbum returning more than zero counts as a successful pin, so the icon is
                    // hidden at once instead of waiting for a redraw.
                    if (mPinHelper.pinAlbum(list, true) > 0) {
                        AnalyticsUtil.getInstance().sendEvent("download",
                                "cloud", 0, mHasAccount);
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

            boolean ret = false;

            // it can not be long press
            if (!mActionBarHandler.isMultiSelect()) {
                // Server rows can be selected only after browsing has finished, so a partly loaded
                // list can't enter selection mode.
                if (mDlnaProgressComplete) {

                    AdapterAlbumItem item = mDlnaAdapterList.get(pos);
                    if (item != null) {
                        enterMultiSelectMode(true);
                        // Forwarding the press to the multi-select listener checks the pressed
                        // row, so the mode opens with one item selected.
                        mListMultiSelectClickListener.onItemClick(parent, view, pos, id);
                        ret = true;
                    }
                }
            }
            return ret;
        }
    };

    private final AdapterView.OnItemLongClickListener mViewPagerListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

            boolean ret = false;

            // it can not be long press
            if (!mActionBarHandler.isMultiSelect()) {

                // A null entry is a row whose album has not loaded yet, so a long press on it is
                // not consumed.
                AdapterItem item = getCurrentPagerItem().adapterList.get(pos);
                if (item != null) {
                    enterMultiSelectMode(true);
                    mListMultiSelectClickListener.onItemClick(parent, view, pos, id);
                    getCurrentPagerItem().listView.invalidateViews();
                    ret = true;
                }
            }
            return ret;
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            leaveMultiSelectMode();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped while external storage is unavailable, including DLNA and
            // thumbnail ones.
            if (false == Sys.isExternalStorageAvailable()) {
                return;
            }
            // After releaseRes the lists and helpers are null, so late messages are ignored.
            if (mIsDestroyed) {
                return;
            }
            switch (msg.what) {
                case MSG_SHARE_SCAN_FINISH: {
                    Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    it.setType("image/*");
                    it.putExtra(Intent.EXTRA_STREAM, mTempUriList);
                    // Lets the chosen share target read the content uris.
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mFragActivity.startActivity(Intent.createChooser(it, "Share to"));
                    //exit from multiselect mode
                    if (mActionBarHandler.isMultiSelect()) {
                        // Calls the cancel listener directly, which leaves selection mode; the
                        // view argument is not used there.
                        mCancelClickListener.onClick(null);
                    }
                    dismissProgressDialog();
                    break;
                }
                case MSG_DISMISS_PROGRESS_DIALOG: {
                    dismissProgressDialog();
                    break;
                }
                case MSG_ERROR_HANDLER: {
                    switch (msg.arg1) {
                        case ERROR_SHARE_LIMITATION: {
                            Toast.makeText(mFragActivity, R.string.message_share_limitation, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    break;
                }
                case MSG_UPDATE_UPLOAD_COUNTS: {
                    updataPicstreamIndicatorBar((PicStreamViewPagerItemHolder) msg.obj, msg.arg1);
                    break;
                }
                case 3001: // data changed
                    if (mListitemAdapter != null) {
                        mListitemAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3002: // invalidate list view
                    mListView.invalidateViews();
                    break;
                case 3003: { // thumbnail downloaded
                    // Same lock as triggerDownload, the grid adapter and onStop, so the downloader
                    // and bitmaps are not torn down while a result is applied.
                    synchronized (TAG) {
                        ImageDLItem item = (ImageDLItem) msg.obj;
                        // arg1 carries the row position and arg2 the token of the round that asked
                        // for the download.
                        int position = msg.arg1;
                        int token = msg.arg2;

                        if (item != null && item.imageThumbnail != null) {

                            // A result from an older round could land on a row that now shows
                            // another item, so it is dropped.
                            if (token != (int) mTimeToken) {
                                break;
                            }

                            // Pick corresponding view to be shown
                            AbsListView tmpView = mListView;
                            // Picks the page by item type: photo items belong to the picstream
                            // grid, albums with flag 5 to the events list and other albums to the
                            // photos list.
                            if (mIsMyLib) {
                                ViewPagerItemHolder pageItem = null;
                                if (item instanceof AdapterPhotoItem) {
                                    pageItem = getPagerItem(TAB_PICSTREAM_INDEX);
                                    tmpView = pageItem.listView;
                                } else if (item instanceof AdapterAlbumItem) {
                                    AdapterAlbumItem albumItem = (AdapterAlbumItem) item;
                                    int pageIdx = albumItem.flag == 5 ? TAB_EVENTS_INDEX : TAB_PHOTOS_INDEX;
                                    pageItem = getPagerItem(pageIdx);
                                    tmpView = pageItem.listView;
                                } else {
                                    break;
                                }
                                // fetch done, remove from list
                                pageItem.preFetchThumbList.remove(position);
                            }

                            if (item.bitmap != null && !item.bitmap.isRecycled()) {
                                // Off-screen rows are skipped because their recycled views may now
                                // show other items; getView fetches the bitmap when they scroll
                                // back.
                                if (position < tmpView.getFirstVisiblePosition()
                                        || position > tmpView.getLastVisiblePosition()) {
                                    break;
                                }
                                // Rows other than 0 draw through the ImageView the item kept from
                                // its last bind; row 0 finds its view by its offset from the first
                                // visible row.
                                if (position != 0) {
                                    item.imageThumbnail.setImageBitmap(item.bitmap);
                                    if (item instanceof AdapterPhotoItem) {
                                        item = (AdapterPhotoItem) item;
                                        ((AdapterPhotoItem) item).imageBackground.setImageResource(R.drawable.sel_gridview_item);
                                    }
                                } else {
                                    // get the item template according to position
                                    View v = tmpView.getChildAt(position - tmpView.getFirstVisiblePosition());
                                    if (v != null) {
                                        if (tmpView instanceof ListView) {
                                            ((ImageView) v.findViewById(R.id.id_AlbumThumb)).setImageBitmap(item.bitmap);
                                        } else if (tmpView instanceof GridView) {
                                            ImageView imageView = (ImageView) v.findViewById(R.id.id_PhotoThumb);
                                            imageView.setImageBitmap(item.bitmap);
                                            imageView = (ImageView) v.findViewById(R.id.img_sel);
                                            imageView.setImageResource(R.drawable.sel_gridview_item);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                case 4000: { // DLNA data changed
                    // Rebuilds the container list from the database and refreshes the list.
                    refreshDlnaList();
                    break;
                }

                case 4005:
                    mDLNAContainerBrowser.serchDevice(true);
                    break;

                case 4006: // DLNA service ready
                    mDlnaService = mFragActivity.getDlnaClient();
                    mDLNAContainerBrowser.setDlnaService(mDlnaService);
                    break;

                case 4007:
                    mDLNAContainerBrowser.startBrowse(msg.arg1);
                    break;

                case 4008:
                    mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
                    break;

                case 4009: { // browse error
                    // Browsing failed: the spinner and dialog are cleared and the empty state is
                    // shown with a failure toast.
                    mActionBarHandler.setLoadingVisible(false);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    checkContentIsEmpty(false);
                    Toast.makeText(mFragActivity, R.string.fail_browse, Toast.LENGTH_LONG).show();
                    break;
                }

                case 4010: { // album thumbnail updated
                    String containerId = mDLNAContainerBrowser.getUpdatedAlbumId();
                    // A nonzero arg1 means the browser found a thumbnail for that container; the
                    // next group of containers is requested either way.
                    if (msg.arg1 != 0) {
                        //get updated thumbnail
                        updateItemThumb(containerId);
                    }
                    mDLNAContainerBrowser.updateAlbum(true);    //continue with next group

                    break;
                }

                case 4011: // browsing completed
                    // Marks browsing complete, which enables long press and select mode on the
                    // server list.
                    mDlnaProgressComplete = true;
                    mActionBarHandler.setLoadingVisible(false);
                    if (!mHasDlnaData) {
                        checkContentIsEmpty(false);
                    }
                    break;

                case 4012: { // preview items collected
                    // obj carries the database ids collected for the preview; they are copied into
                    // a long array for the context menu actions.
                    ArrayList<Long> dbIds = (ArrayList<Long>) msg.obj;
                    if (dbIds != null) {
                        int leng = dbIds.size();
                        long[] dbIdArray = new long[leng];
                        int index = 0;
                        Iterator<Long> iterator = dbIds.iterator();
                        while (iterator.hasNext()) {
                            dbIdArray[index] = iterator.next();
                            index++;
                        }
                        if (mPreviewAction == 7) {
                            if (!mDLNAContextMenuAct.startDLNAShareTo(dbIdArray, 2, mDBManager)) {
                                Toast.makeText(mFragActivity, R.string.fail_share_to, Toast.LENGTH_SHORT).show();
                            }
                        } else if (mPreviewAction == 15) {
                            if (!mDLNAContextMenuAct.startDLNASaveFrom(dbIdArray, 2, mDBManager)) {
                                Toast.makeText(mFragActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
                            }
                        } else if (mPreviewAction == 11) {
                            int tableID = 1;
                            // Playback opens at order 0 with the image count of table 1 as the
                            // total, in slideshow mode.
                            openPhotoPlayer(0, "0", (int) mDBManager.getImageCount(tableID), true, tableID);
                        }
                        // Dismissing also runs the dialog's dismiss listener, which stops the
                        // preview browse.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;
                }

                case 6001: { // IOAC wake up success
                    Log.i(TAG, "receive Config.MSG_IOAC_WAKE_UP_SUCCESS, arg1 = " + msg.arg1
                            + ", arg2 = " + msg.arg2);
                    // arg1 selects the action that waited for the wake-up: 2 pins the current
                    // page's list, 1 replays the last album slideshow and 3 runs delete; selection
                    // mode is then left.
                    if (msg.arg1 == 2) {
                        mPinHelper.pinAlbum(getCurrentPagerItem().adapterList, true);
                    } else if (msg.arg1 == 1) {
                        showAlbumForSlideShow(mLastSelectedItem, mLastSelectedPos);
                    } else if (msg.arg1 == 3) {
                        delete();
                    }
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelectMode();
                    }
                    break;
                }

                case 6102: { // got cloud PC
                    int type = msg.arg1;
                    mActionBarHandler.setLoadingVisible(false);
                    // Reloads only on My Library with a cloud PC, off the picstream tab, and when
                    // arg1 is 1.
                    if (mIsMyLib && mCloudPCId != -1L
                            && mCurrentSortType != 3
                            && type == 1) {
                        refresh(true);
                    }
                    break;
                }

                case 6300: { // PSN connected
                    // obj carries the connected cloud PC id as a Long.
                    long cloudId = (Long) msg.obj;
                    onPSNEvent(true, cloudId);
                    break;
                }
                case 6301: { // PSN disconnected
                    onPSNEvent(false, -1L);
                    break;
                }
                case 6200: { // IOAC state changed
                    // Only the visible page is redrawn so its cloud icons pick up the new state;
                    // other pages redraw when shown.
                    mIoacState = mFragActivity.getCloudState();
                    if (mIsMyLib && mCurrentSortType != 3) {
                        ViewPagerItemHolder curPageItem = getCurrentPagerItem();
                        if (curPageItem != null && curPageItem.listView != null) {
                            curPageItem.listView.invalidateViews();
                        }
                    }
                    break;

                }
                case 6400:
                    if (mPicStreamParser != null) {
                        mPicStreamParser.startTask();
                    }
                    break;

                case 6601: { // album query finished
                    // On the first arrival, the picstream parse and photo album prefetch start
                    // only when their lists are still empty.
                    if (mPrefetch) {
                        mPrefetch = false;
                        if (mHasAccount && mPicStreamParser != null
                                && mTabPicstreamList != null && mTabPicstreamList.size() <= 0) {
                            mPicStreamParser.startTask();
                        }

                        // pre-fetch photo albums
                        if (mTabPhotosList != null && mTabPhotosList.size() <= 0 && mDataManager != null) {
                            if (mPrefetchManager == null) {
                                mPrefetchManager = new DataManager(mHandler, mFragActivity, mPinHelper);
                                mPrefetchManager.onStart();
                                mPrefetchManager.setIsSignIn(mHasAccount);
                            }

                            mPrefetchManager.queryPhotosAlbum(mHasAccount);
                        }
                    }

                    // arg2 holds the sort type the result belongs to; results for another tab are
                    // ignored.
                    if (msg.arg2 != mCurrentSortType)
                        break;
                    if (mCurrentSortType == 2) // event
                    {
                        // arg1 is the starting row, so with arg1 10 and three albums in obj, rows
                        // 10, 11 and 12 are replaced.
                        if (msg.obj != null) {
                            ArrayList<AdapterAlbumItem> list = (ArrayList<AdapterAlbumItem>) msg.obj;
                            ViewPagerItemHolder viewPage = getCurrentPagerItem();
                            int len = list.size();
                            for (int i = 0; i < len; i++) {
                                AdapterAlbumItem album = list.get(i);
                                updateAlbumView(msg.arg1 + i, msg.arg2, album, viewPage);
                            }
                        } else {
                            // With no obj the list reloads only when the tab is empty or its size
                            // differs from the shared events list.
                            int size = mTabEventsList.size();
                            if (size == 0 || size != MainActivity.sEventsAlbumList.size()) {
                                refreshUi();
                            }
                        }
                    } else if (mCurrentSortType == 1) {
                        ViewPagerItemHolder pageItem = getCurrentPagerItem();
                        if (pageItem != null && pageItem.listView != null) {
                            pageItem.listView.invalidateViews();
                        }
                    }

                    // Replays a menu action that onOptionsItemSelected held back until the
                    // selected albums were loaded.
                    if (mMenuItem != null) {
                        onOptionsItemSelected(mMenuItem);
                    }
                    break;
                }

                case 6600: { // refresh one album
                    if (msg.arg2 != mCurrentSortType)
                        break;

                    int pos = msg.arg1;
                    AdapterAlbumItem item = (AdapterAlbumItem) msg.obj;

                    // Albums with flags 0, 1, 3 and 4 have fixed rows 0 to 3; for example a flag 3
                    // album is written to row 2 whatever arg1 says, while other flags keep arg1.
                    if (item != null) {
                        if (item.flag == 0) {
                            pos = 0;
                        } else if (item.flag == 1) {
                            pos = 1;
                        } else if (item.flag == 3) {
                            pos = 2;
                        } else if (item.flag == 4) {
                            pos = 3;
                        }

                    }

                    updateAlbumView(pos, mCurrentSortType, item, getCurrentPagerItem());
                    break;
                }

                case Def.MSG_FILEOBSERVER_CHANGE: { // refresh from settings
                    // The photos tab reloads always; the events tab only when signed out.
                    if (mCurrentSortType == 1
                            || (mCurrentSortType == 2 && !mHasAccount)) {
                        refresh(true);
                    }
                    break;
                }

                case Def.MSG_UPDATE_PIN_ITEM: {
                    // A pin change matters only when online content is hidden, since unpinned
                    // albums then drop out of the list.
                    if (mIsMyLib && MainActivity.sHideOnlineContent && mHasAccount
                            && mCurrentSortType != 3) {
                        refresh(true);
                    }
                    break;
                }
                case Def.MSG_UPDATE_EXT_CAMERA_BID: {
                    // Photos tab only.
                    if (mCurrentSortType == 1) {
                        fetchData();
                    }
                    break;
                }

                case Def.MSG_PICSTREAM_CONSERVATION_CHANGE: { // picstream tab shown
                    // Rebuilds the picstream page state for the new conservation setting.
                    if (mCurrentSortType == 3) {
                        ViewPagerItemHolder pageItem = getCurrentPagerItem();
                        if (pageItem != null && pageItem instanceof PicStreamViewPagerItemHolder) {
                            pageItem.refreshCurrentView(false);
                        }
                    }
                    break;
                }

                case Def.MSG_REMOVE_ACCOUNT: { // signed in
                    // Re-reads sign-in state, drops the activity's cache and reloads the current
                    // view.
                    mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
                    mFragActivity.clearCached();
                    fetchData();
                    break;
                }

                case 6401: { // picstream refreshed
                    // On the picstream tab the whole UI refreshes; on other tabs the parsed list
                    // is copied into the picstream page quietly so it is ready when shown.
                    if (mIsMyLib) {
                        if (mTabPicstreamList != null && mCachedPicStreamList != null) {
                            if (mCurrentSortType == 3) {
                                refreshUi();
                            } else {
                                mTabPicstreamList.clear();
                                mTabPicstreamList.addAll(mCachedPicStreamList);
                                ViewPagerItemHolder picStreamPage = getPagerItem(TAB_PICSTREAM_INDEX);
                                if (picStreamPage != null && picStreamPage.adapter != null) {
                                    picStreamPage.adapter.notifyDataSetChanged();
                                }
                                checkContentIsEmpty(false);
                            }
                        } else {
                            L.e(TAG, "skip refresh picStream for list is null");
                            if (mCurrentSortType == 3) {
                                mActionBarHandler.setLoadingVisible(false);
                            }
                        }
                    }
                    break;
                }

                case Def.MSG_DELETE_PHOTO_COMPLETE: // delete finished
                    // obj is the result text; when present the list is reloaded, and selection
                    // mode and the dialog are closed in every case.
                    if (msg.obj != null) {
                        Toast.makeText(mFragActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        fetchData();
                    }
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelectMode();
                    }
                    dismissProgressDialog();
                    break;

                default:
                    break;
            }
        }
    };
    private final View.OnClickListener mSpinnerClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The popup is shown only once; a second tap while it is open is ignored.
            if (!mDMSPopupWindow.isShowing()) {
                mDMSPopupWindow.show(v);
            }
        }
    };
    private final DLNAPopupWindow.OnDeviceItemClickListener mOnDmsItemClickListener = new DLNAPopupWindow.OnDeviceItemClickListener() {

        @Override
        public void onClick(View view, DlnaDevice device, int position) {
            // hide no content view
            if (mFragActivity.getNoContentViewVisibility() == View.VISIBLE) {
                // Hides the activity's shared no-content view before the switch;
                // checkContentIsEmpty shows it again if needed.
                mFragActivity.showNoContetView(false, true, mCurrentSortType);
            }

            mListView.setVisibility(View.INVISIBLE);
            mDlnaAdapterList.clear();

            // Position 0 in the popup is My Library, so the pager comes back and data is reloaded.
            if (position == 0) { // My Lib
                mActionBarHandler.setTitle(R.string.my_library);
                mActionBarHandler.showBottomTabBar();
                mIsMyLib = true;

                // refresh list
                refresh(true);
                mFragActivity.clearBgRefreshFlag();

            } else {
                mIsMyLib = false;

                // initial data in adpater
                mDlnaList.clear();

                // start new browsing
                mDLNAContainerBrowser.finish();

                // reset the progress flag when switching to another DMS
                mDlnaProgressComplete = false;

                String rootContainerId;
                // The root container depends on the device type the device reports: type 1 starts
                // at "16", type 2 at "0" and others at "D".
                switch (device.isAcerDevice()) {
                    case 1:
                        rootContainerId = "16";
                        break;
                    case 2:
                        rootContainerId = "0";
                        break;
                    default:
                        rootContainerId = "D";
                        break;
                }

                // Browsing starts here; the uuid, name and container are stored so refresh and
                // fetchData can restart the same browse later.
                mDLNAContainerBrowser.prepareBrowse(device.getUuid(), rootContainerId);
                mCurrentUuid = device.getUuid();
                mCurrentDmsName = device.getDeviceName();
                mCurrentContainerId = rootContainerId;

                mActionBarHandler.setTitle(device.getDeviceName());
                mActionBarHandler.hideBottomTabBar();
                mActionBarHandler.setLoadingVisible(true);
            }
            // Rebuilds the option menu for the new mode; slideshow shows only on a non-empty
            // picstream tab.
            mActionBarHandler.showOptionMenu(true, mIsMyLib, showSlideShow());
            if (mIsMyLib) {
                mViewPager.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mFragActivity.setTabMenuViewHide(false);
                // The analytics label follows the tab still selected in the pager.
                String name = "picstream";
                if (mCurrentSortType == 2) {
                    name = "events_tab";
                } else if (mCurrentSortType == 1) {
                    name = "photos_tab";
                }
                AnalyticsUtil.getInstance().sendEvent("category_access",
                        name, 0, mHasAccount);
            } else {
                mViewPager.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mFragActivity.setTabMenuViewHide(true);
                AnalyticsUtil.getInstance().sendEvent("category_access",
                        "dlna", 0, mHasAccount);
            }
            mFragActivity.refreshMenu(PCloudPhotoFrag.this, mMenu);
        }
    };
    private final View.OnClickListener mButtonEnablePicStreamClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Signed in opens settings with request code 1; otherwise the sign-in flow starts.
            if (mHasAccount) {
                Intent intent = new Intent();
                intent.setClass(mFragActivity, SettingsDashboardActivity.class);
                startActivityForResult(intent, 1);
            } else {
                Sys.signInAcerCloud(mFragActivity);
            }
        }
    };
    private final AdapterView.OnItemClickListener mListMultiSelectClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            ArrayList<? extends AdapterItem> adapterList;

            // The list comes from the current page on My Library or from the server list
            // otherwise.
            if (mIsMyLib) {
                ViewPagerItemHolder pageItem = getCurrentPagerItem();
                if (pageItem == null) {
                    return;
                }
                adapterList = pageItem.adapterList;
            } else {
                adapterList = mDlnaAdapterList;
            }

            if (adapterList != null) {
                AdapterItem item = adapterList.get(pos);
                if (item != null) {

                    // Flipping the flag also adjusts the action bar's total pin size by item.size
                    // and its selected count.
                    item.checked = !item.checked;

                    // handle action bar's pin size and selected count
                    if (item.checked) {
                        mActionBarHandler.incPinSize(item.size);
                        mActionBarHandler.incSelectedCount();
                    } else {
                        mActionBarHandler.decPinSize(item.size);
                        mActionBarHandler.decSelectedCount();
                    }

                    ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
                    // The picstream grid and the album lists use different checkbox images.
                    if (mCurrentSortType == 3) {
                        AdapterItem.changeCheckBoxRes(imgCheckBox, item.checked);
                    } else {
                        AdapterItem.changeListCheckBoxRes(imgCheckBox, item.checked);
                    }

                    // Updates action icons and may leave the mode when the action bar says so.
                    updateActionFunctions();
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_LOCAL_ONLY, mOnlyLocalAlbum);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; the action bar handler and pull-to-refresh attacher
        // both come from it.
        mFragActivity = (MainActivity) activity;
        mActionBarHandler = mFragActivity.getActionBarHandler();
        if (mActionBarHandler != null) {
            mActionBarHandler.leaveMultiSelect(); // avoid the buttons are gone after screen rotation
        }

        mPullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The picstream bottom bar loses any running animation and is hidden. Message MSG_PICSTREAM_CONSERVATION_CHANGE then
        // rebuilds the picstream page state for the new layout.
        if (mCurrentSortType == 3) {
            PicStreamViewPagerItemHolder pageItem = (PicStreamViewPagerItemHolder) getPagerItem(TAB_PICSTREAM_INDEX);
            if (pageItem != null && pageItem.picStreamBottomBar != null) {
                pageItem.picStreamBottomBar.clearAnimation();
                pageItem.picStreamBottomBar.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(Def.MSG_PICSTREAM_CONSERVATION_CHANGE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);            // Fragment
        // add for new data
        mPinHelper = new PinHelper(mFragActivity, mHandler);
        mDataManager = new DataManager(mHandler, mFragActivity, mPinHelper);
        // restore the cloud PC Setting after screen rotated
        if (savedInstanceState != null) {
            mOnlyLocalAlbum = savedInstanceState.getBoolean(EXTRA_LOCAL_ONLY, false);
        }
        // setup event listener////////////////////////////////////////////////
        mListOnItemClickListener = new ListOnItemClickListener();
        mGridViewOnItemClickListener = new PhotoListOnItemClickListener();

        // setup adapter///////////////////////////////////////////////////////
        mDlnaAdapterList = new ImageArrayList<AdapterAlbumItem>();
        // add for new data
        mCachedPicStreamList = new ArrayList<AdapterPhotoItem>();
        mDlnaList = new ArrayList<AdapterAlbumItem>();
        mTempUriList = new ArrayList<Uri>();

        // The server list adapter shares mDlnaAdapterList, so clearing or filling it changes the
        // list directly.
        mListitemAdapter = new PCloudPhotoFrag.ListAdapter(mDlnaAdapterList);
        //for Dlna/////////////////////////////////////////////////////////////
        mDBManager = new DBManager(mFragActivity);
        mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);
        mDLNAContextMenuAct = new DLNAContextMenuAct(mFragActivity);
        // remember the UI thread priority to restore it after scrolling
        mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        mPrefetch = true;

        mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the container layout is inflated here; setupUI and setupViewPager find their views
        // through the activity.
        View view = inflater
                .inflate(R.layout.photo_local_browser_main, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupUI must run before setupViewPager, and both before addPullToRefreshView, which
        // registers views from both.
        setHasOptionsMenu(true); // This fragment need to show action bar icon
        setupUI();
        setupViewPager();
        // add for Pull to refresh
        addPullToRefreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != mActionBarHandler) {
            // add for NavigationBasePopupWindow
            mActionBarHandler.setOnTitleClickListener(mSpinnerClick);
            mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
            mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
        }

        mImageDownloader = new ImageDownloader(mFragActivity, true, 2, 0, 5);
        float density = Graphic.getDensity(mFragActivity);
        // Thumbnails are 148 dp squares in pixels; at density 2.0 that is 296 by 296.
        mImageDownloader.setThumbResolutionSize((int) (148 * density),
                (int) (148 * density));
        mImageDownloader.setThumbCropType(1);
        mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());

        if (mDMSPopupWindow != null) {
            mDMSPopupWindow.setImageDownload(mImageDownloader);
        }

        boolean hasAccount = Sys.isSignedInAcerCloud(mFragActivity);

        // A changed cloud PC or a flipped sign-in state invalidates the activity's cache; signing
        // in starts a media sync and signing out drops picstream items.
        if (mFragActivity.checkCloudPCIdChange() || mHasAccount != hasAccount) {
            mFragActivity.clearCached();
            if (!mHasAccount && hasAccount) {
                Sys.startCloudMediaDbSync(mFragActivity);
            }
            if (hasAccount == false && mCachedPicStreamList != null) {
                mCachedPicStreamList.clear();
            }
        }

        mHasAccount = hasAccount;
        mIsAcerCloudInstalled = Sys.isAcerCloudInstalled(mFragActivity);
        registerPinStatusReceiver();
        registerUploadCountsChangedReceiver();
        // Clears any queued requests before the first download round.
        mImageDownloader.finish();
        // refreshUi returns early unless this fragment is the top one, so this must be set before
        // fetchData.
        FragComponent.setTopFragment(PCloudPhotoFrag.this);
        mCloudPCId = attachFragInfo(mFragActivity, mHandler);
        mDataManager.setIsSignIn(mHasAccount && mIsAcerCloudInstalled ? true : false);
        mDataManager.onStart();
        // initial list for picstream
        mPicStreamParser = new PicStreamParser(mFragActivity, mHandler, mCachedPicStreamList, mSyncObj);
        // Runs last, after the account state, receivers and parser are ready.
        fetchData();
    }

    private void registerPinStatusReceiver() {
        // Registers at most once and only when signed in; onStop unregisters it.
        if (mPinStatusReceiver == null && mHasAccount)                { // only needed when signed in
            mPinStatusReceiver = new PinStatusBroadcastReceiver(null, null, mHandler, null, null);
            mFragActivity.registerReceiver(mPinStatusReceiver, mPinStatusReceiver.getAlbumViewFilter());
        }
    }

    private void unregisterPinStatusReceiver() {
        if (mPinStatusReceiver != null) {
            mFragActivity.unregisterReceiver(mPinStatusReceiver);
            mPinStatusReceiver = null;
        }
    }

    private void registerUploadCountsChangedReceiver() {
        if (null == mPicstreamUploadCounsReceiver) {
            mPicstreamUploadCounsReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Upload counts are shown only on the picstream tab of My Library.
                    if (mCurrentSortType == 3 && mIsMyLib) {
                        PicStreamViewPagerItemHolder pageItem = (PicStreamViewPagerItemHolder) getPagerItem(TAB_PICSTREAM_INDEX);
                        if (pageItem != null && pageItem.picStreamIndicatorBar != null) {
                            int counts = intent.getIntExtra(CcdSdkDefines.EXTRA_UPLOAD_FILES_COUNT, 0);
                            updataPicstreamIndicatorBar(pageItem, counts);
                        }
                    }
                }
            };
        }
        mFragActivity.registerReceiver(mPicstreamUploadCounsReceiver,
                new IntentFilter("com.galdador.ccd.action.ACTION_PICSTREAM_PENDING_FILES_COUNT_CHANGED"));
    }

    private void unregisterUploadCountsChangedReceiver() {
        if (mPicstreamUploadCounsReceiver != null) {
            mFragActivity.unregisterReceiver(mPicstreamUploadCounsReceiver);
            mPicstreamUploadCounsReceiver = null;
        }
    }

    private void updataPicstreamIndicatorBar(PicStreamViewPagerItemHolder pageItem, int counts) {
        // Zero or fewer hides the bar; 1 uses the single-file text and larger counts the plural
        // form, so 3 shows the multi-file string with 3.
        if (counts < 1) {
            pageItem.picStreamIndicatorBar.setVisibility(View.GONE);
        } else {
            pageItem.picStreamIndicatorBar.setVisibility(View.VISIBLE);
            // Not clickable while it shows upload progress; refreshCurrentView makes it clickable
            // again when it offers to enable sync.
            pageItem.picStreamIndicatorBar.setClickable(false);
            String uploadingFiles;
            if (counts == 1) {
                uploadingFiles = getResources().getString(R.string.picstream_upload_file, 1);
            } else {
                uploadingFiles = getResources().getString(R.string.picstream_upload_multi_files, counts);
            }
            pageItem.picStreamTextView.setText(uploadingFiles);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add for action bar
        mMenu = menu;
        // Without the action bar handler the menu is left as inflated and super is not called.
        if (null != mActionBarHandler) {
            mActionBarHandler.setMenu(menu);
            mActionBarHandler.createActionMenu();
            updateActionFunctions();
            super.onCreateOptionsMenu(menu, inflater);

            if (mFragActivity != null) {
                // Menu item 24 is handed to the activity as its play-to item.
                mFragActivity.setPlayToMenuItem(menu.findItem(24));
            }

            new PinManager(mFragActivity).getQueueSize();
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Before onCreateOptionsMenu has stored the menu, nothing is changed and super is not
        // called.
        if (mActionBarHandler == null || mMenu == null) {
            return;
        }

        // The option menu is hidden during multi-select.
        mActionBarHandler.showOptionMenu(mActionBarHandler.isMultiSelect() ? false : true, mIsMyLib, showSlideShow());

        super.onPrepareOptionsMenu(menu);
    }

    private boolean showSlideShow() {
        ImageArrayList<? extends AdapterItem> adapterList = null;
        if (mIsMyLib) {
            ViewPagerItemHolder pageItem = getCurrentPagerItem();
            if (pageItem != null) {
                adapterList = pageItem.adapterList;
            }
        }

        // True only on a non-empty picstream tab in My Library.
        return mCurrentSortType == 3
                && adapterList != null && adapterList.size() > 0 && mIsMyLib;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (null == mActionBarHandler) {
            ret = true;
        } else {
            int id = item.getItemId();
            // In selection mode, every action other than ids 18 and 11 waits while a selected row
            // has not loaded; the item is held in mMenuItem and replayed by message 6601.
            if (mActionBarHandler.isMultiSelect()
                    && id != 18
                    && id != 11) {
                if (mActionBarHandler.hasNullSelectedNullItem()) { // wait until the selected items are loaded
                    mMenuItem = item;
                    showProgressDialog(true);
                    // Returns before the shared refreshMenu and super call at the end.
                    return false;
                } else {
                    dismissProgressDialog();
                    mMenuItem = null;
                }
            }

            switch (id) {
                // Id 0 pins and id 19 unpins the selected event albums; on other tabs nothing
                // happens.
                case 0:
                case 19:
                    if (mCurrentSortType == 2) {
                        ArrayList<AdapterItem> selList = mActionBarHandler.getSelectedItems();
                        boolean isPin = (id == 0) ? true : false;
                        AnalyticsUtil.getInstance().sendEvent(isPin ? "download" : "remove_cache",
                                "cloud", 0, mHasAccount);

                        int accessCount = mPinHelper.pinAlbum(selList, isPin);

                        if (accessCount >= 0) {
                            // After an unpin that touched albums while online content is hidden,
                            // the albums leave the shared events list and the UI refreshes.
                            if (!isPin && accessCount > 0 && mCacheList !=null && MainActivity.sHideOnlineContent) {
                                for (AdapterItem selItem : selList) {
                                    if (selItem != null) {
                                        mCacheList.remove(selItem);
                                    }
                                }
                                refreshUi();
                            }

                            if (mActionBarHandler.isMultiSelect()) {
                                leaveMultiSelectMode();
                            }
                        }
                    }
                    break;
                case 1:
                    Sys.signInAcerCloud(mFragActivity);
                    break;
                case 3:
                case 4:
                    // Toggles the shared hide-online flag; it returns early, skipping super but
                    // still refreshing the menu.
                    MainActivity.sHideOnlineContent = !MainActivity.sHideOnlineContent;
                    // add for Pull to refresh
                    if (mIsMyLib) {
                        refresh(true);
                    }
                    mFragActivity.refreshMenu(this, mMenu);
                    return true;
                case 5: {
                    Intent intent = new Intent();
                    intent.setClass(mFragActivity, SettingsDashboardActivity.class);
                    mFragActivity.startActivity(intent);
                    break;
                }
                case 6:
                    // Unforced refresh: when signed in this starts a server sync instead of
                    // reloading locally.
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
                case 11:
                    // In selection mode My Library plays the selected albums at once, while the
                    // server list collects item ids through a preview whose playback starts in
                    // message 4012.
                    if (mActionBarHandler.isMultiSelect()) {
                        ArrayList<AdapterItem> listItem = mActionBarHandler.getSelectedItems();
                        if (listItem != null && listItem.size() > 0) {
                            if (mIsMyLib) {
                                showAlbumForMultiSelectSlideShow(listItem);
                                leaveMultiSelectMode();
                            } else {
                                int size = listItem.size();
                                String[] ids = new String[size];
                                for (int i = 0; i < size; i++) {
                                    AdapterItem adapterItem = (AdapterItem) listItem.get(i);
                                    ids[i] = adapterItem.objectId;
                                }
                                startPreview(11, ids);
                            }
                        }
                    } else {
                        // Outside selection mode the whole current page plays.
                        ArrayList<AdapterItem> adapterList = (ArrayList<AdapterItem>) getCurrentPagerItem().adapterList;
                        showAlbumForMultiSelectSlideShow(adapterList);
                    }
                    break;
                case 12: {
                    AdapterItem checkItem = mActionBarHandler.getFirstSelectedItem();
                    showDetail(checkItem);
                    break;
                }
                case 13:
                    // On API levels below 14 the first tap opens the submenu's first entry
                    // directly and the next call resets the flag.
                    if (Build.VERSION.SDK_INT < 14 && !mOpenedDeleteMenu) {
                        mOpenedDeleteMenu = true;
                        SubMenu moreOptionMenu = mMenu.findItem(13).getSubMenu();
                        int firstSubItemId = moreOptionMenu.getItem().getItemId();
                        mMenu.performIdentifierAction(firstSubItemId, 0);
                    } else {
                        mOpenedDeleteMenu = false;
                    }
                    break;
                case 15:
                    save();
                    break;
                case 16: {
                    AdapterItem checkItem = mActionBarHandler.getFirstSelectedItem();
                    // Uses the url of the first selected item.
                    PhotoMenuAction.setAs(mFragActivity, checkItem.url);
                    leaveMultiSelectMode();
                    break;
                }
                case 17: {
                    // Selection mode is allowed on My Library at once, and on the server list only
                    // after browsing completes.
                    if (mIsMyLib || mDlnaProgressComplete) {
                        enterMultiSelectMode(true);
                        mActionBarHandler.showGrayOutIcon(mCurrentSortType == 3,
                                mIsMyLib && mCurrentSortType != 1);
                    }
                    break;
                }
                case 18: {
                    ArrayList<AdapterItem> adapterList = (ArrayList<AdapterItem>) getCurrentPagerItem().adapterList;
                    if (mIsMyLib) {
                        showAlbumForMultiSelectSlideShow(adapterList);
                    } else {
                        int size = adapterList.size();
                        String[] ids = new String[size];
                        for (int i = 0; i < size; i++) {
                            AdapterItem adapterItem = (AdapterItem) adapterList.get(i);
                            ids[i] = adapterItem.objectId;
                        }
                        startPreview(11, ids);
                    }
                    break;
                }
                case 20: {
                    // Saves the selected picstream photos, then leaves selection mode whatever the
                    // tab.
                    if (mCurrentSortType == 3 && mActionBarHandler.getSelectedCount() > 0) {
                        ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
                        if (mCurrentSortType == 3) {
                            PhotoMenuAction.saveCRSPhoto(list, mHandler, mProgressDialog);
                        }
                    }
                    leaveMultiSelectMode();
                    break;
                }
                case 21:
                    mFragActivity.enterTransmissionActivity();
                    break;
                default:
                    break;
            }
            // Every handled id ends with a menu refresh and the default handling.
            mFragActivity.refreshMenu(this, mMenu);
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // IOAC: Refresh pin status data
        if (updatePinOnResume) {
            // Pin status reloads for the shared events list only when signed in, installed and
            // attached to a cloud PC.
            mPinHelper.loadAlbumPinStatus(mHasAccount & mIsAcerCloudInstalled && mCloudPCId != -1L,
                    MainActivity.sEventsAlbumList);
            updatePinOnResume = false;
        }

        // add for set the same token as ImageDownloader
        ImageDLCallback.setToken(mTimeToken);

        // Re-applies the stored sort type to the pager and tab menu.
        changeSortingType(mCurrentSortType);

        // The server list redraws only when the cloud state changed while paused.
        int ioacState = mIoacState;
        mIoacState = mFragActivity.getCloudState();
        if (ioacState != mIoacState) {
            mListView.invalidateViews();
        }

        setActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Selection mode is left first, while the lists still hold the selected items.
        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelectMode();
        }

        // Queued messages are removed before teardown so none runs against cleared lists; codes
        // not listed in removeHandlerMsg stay queued.
        removeHandlerMsg();
        unregisterPinStatusReceiver();
        unregisterUploadCountsChangedReceiver();
        mDataManager.onStop();
        if (mPrefetchManager != null) {
            mPrefetchManager.onDestroy();
            mPrefetchManager = null;
        }

        clearViewPagerAdapterList();
        if (mDlnaAdapterList != null) {
            mDlnaAdapterList.clear();
        }
        if (mPicStreamParser != null) {
            mPicStreamParser.stopTask();
            mPicStreamParser = null;
        }

        // returned all started thread
        ThreadPool.destroyThread(mThreadPool);

        detachFragInfo(mFragActivity, mHandler);

        // Same lock as the thumbnail handler and triggerDownload, so no download starts or lands
        // while the downloader is finalized.
        synchronized (TAG) {
            if (mTempUriList != null) {
                mTempUriList.clear();
            }

            if (mImageDownloader != null) {
                mImageDownloader.finalize();
                mImageDownloader = null;
            }
        }

        if (mFragActivity.getNoContentViewVisibility() == View.VISIBLE) {
            mFragActivity.showNoContetView(false, true, mCurrentSortType);
        }
    }

    private void refresh(boolean forceRreshUi) {
        if (mIsMyLib) {
            // Signed out or forced reloads locally; signed in and unforced asks the server side to
            // sync, and the result arrives later as messages.
            if (!mHasAccount || forceRreshUi) {
                ViewPagerItemHolder pageItem = getCurrentPagerItem();
                if (pageItem != null) {
                    pageItem.listView.setVisibility(View.INVISIBLE);
                }
                fetchData();
            } else {
                if (mCurrentSortType == 3) {
                    mActionBarHandler.setLoadingVisible(true);
                    PicStreamDBManager.startSyncPicStreamDB(mFragActivity);
                } else {
                    // The media sync starts only when no no-sync-mode dialog was shown.
                    if (!Sys.checkNoSyncModeAndShowDialog(mFragActivity, false)) {
                        Sys.startCloudMediaDbSync(mFragActivity);
                        mActionBarHandler.setLoadingVisible(true);
                    }
                }
            }

        } else {
            // initial data in adpater
            mDlnaProgressComplete = false;
            mListView.setVisibility(View.INVISIBLE);
            mDlnaAdapterList.clear();
            mDlnaList.clear();

            // start new browsing
            mDLNAContainerBrowser.finish();
            mDLNAContainerBrowser.prepareBrowse(mCurrentUuid, mCurrentContainerId);

            mActionBarHandler.setLoadingVisible(true);
        }
    }

    private void fetchData() {

        if (mActionBarHandler != null) {
            mActionBarHandler.setLoadingVisible(true);
        }

        // make sure the data manager handles the request one and one
        mDataManager.clearRequestQueue();

        if (mIsMyLib) {
            boolean signIn = mHasAccount && mIsAcerCloudInstalled ? true : false;

            switch (mCurrentSortType) {

                case 3:
                    // Without an account or a parser the picstream tab just shows its empty state.
                    if (!mHasAccount || mPicStreamParser == null) {
                        mActionBarHandler.setLoadingVisible(false);
                        checkContentIsEmpty(false);
                    } else {
                        mPicStreamParser.startTask();
                        // Cached photos are shown at once while the parser runs.
                        if (mCachedPicStreamList != null && mCachedPicStreamList.size() > 0) {
                            refreshUi();
                        }
                    }
                    break;
                case 1:
                    // The photos tab points the cache at the shared photos list and refreshes with
                    // what it already holds while the query runs.
                    mCacheList = MainActivity.sPhotosAlbumList;
                    mDataManager.queryPhotosAlbum(signIn);
                    refreshUi();
                    break;
                case 2:
                    mCacheList = MainActivity.sEventsAlbumList;
                    // Cached events are shown first; a refused query stops the spinner and shows
                    // the empty state.
                    if (mCacheList.size() > 0) {
                        refreshUi();
                    }
                    if (mDataManager == null || !mDataManager.queryEventsAlbum(signIn, null)) {
                        mActionBarHandler.setLoadingVisible(false);
                        checkContentIsEmpty(false);
                    }
                    // clear background flag after fetching data
                    mFragActivity.clearBgRefreshFlag();
                    break;
            }
        } else {
            // A server is browsed again when nothing is cached or the last browse did not finish;
            // otherwise the cached list is reused.
            if (mDlnaList.isEmpty() || !mDlnaProgressComplete) {
                mDlnaList.clear();
                if (mCurrentUuid != null) {
                    mDLNAContainerBrowser.prepareBrowse(mCurrentUuid, mCurrentContainerId);
                }
            } else {
                // already cached, just refresh ui
                mActionBarHandler.setLoadingVisible(false);
                refreshUi();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The data manager is destroyed before releaseRes marks the fragment destroyed and drops
        // the lists.
        mDataManager.onDestroy();
        releaseRes();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    private void setupUI() {
        // initial component

        mListView = (ListView) mFragActivity.findViewById(R.id.id_albumListView);
        mListView.setAdapter(mListitemAdapter);
        mListView.setOnItemClickListener(mListOnItemClickListener);
        // The scroll listener manages thumbnails of mDlnaAdapterList.
        mListView.setOnScrollListener(new ListOnScrollListener(mDlnaAdapterList));
        mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
    }

    private void setupViewPager() {
        // The order of tab is photos, events and picturestraem
        LayoutInflater layoutInflater = mFragActivity.getLayoutInflater();
        Parcelable eventParcelable = null;
        Parcelable picStreamParcelable = null;
        if (mTabListView == null) {
            mTabListView = new ArrayList<PCloudPhotoFrag.ViewPagerItemHolder>();
        } else {
            // On a rebuild, the events and picstream scroll positions are saved so refreshUi can
            // restore them once.
            if (mTabListView.size() > TAB_PICSTREAM_INDEX) {
                eventParcelable = mTabListView.get(TAB_EVENTS_INDEX).listView.onSaveInstanceState();
                picStreamParcelable = mTabListView.get(TAB_PICSTREAM_INDEX).listView.onSaveInstanceState();
            }
        }

        mTabListView.clear();

        //Photos/////////////////////////////////////////////////////////////////
        ViewPagerItemHolder viewPagerItemHolder = new ViewPagerItemHolder();
        // Each page inflates its own root view, while the lists and adapters are kept from the
        // first call.
        viewPagerItemHolder.rootView = layoutInflater.inflate(R.layout.photo_local_browser_main, null);
        viewPagerItemHolder.listView = (AbsListView) viewPagerItemHolder.rootView.findViewById(R.id.id_albumListView);
        // setup list adapter////////////////////////////////////////////////
        if (null == mPhotosAdapter) {
            mTabPhotosList = new ImageArrayList<AdapterAlbumItem>();
            mPhotosAdapter = new PCloudPhotoFrag.ListAdapter(mTabPhotosList);
        }
        viewPagerItemHolder.scrollListener = new ListOnScrollListener(mTabPhotosList);
        viewPagerItemHolder.adapter = mPhotosAdapter;
        viewPagerItemHolder.adapterList = mTabPhotosList;
        ((ListView) viewPagerItemHolder.listView).setAdapter(viewPagerItemHolder.adapter);
        viewPagerItemHolder.listView.setOnItemClickListener(mListOnItemClickListener);
        viewPagerItemHolder.listView.setOnItemLongClickListener(mViewPagerListOnItemLongClickListener);
        viewPagerItemHolder.noPhotoView = viewPagerItemHolder.rootView.findViewById(R.id.no_content_wrapper);
        // Pages must be added in index order, since getPagerItem looks them up by TAB_*_INDEX.
        mTabListView.add(TAB_PHOTOS_INDEX, viewPagerItemHolder);
        //////////////////////////////////////////////////////////////////////////////
        //Events//////////////////////////////////////////////////////////////////////
        viewPagerItemHolder = new ViewPagerItemHolder();
        viewPagerItemHolder.rootView = layoutInflater.inflate(R.layout.photo_local_browser_main, null);
        viewPagerItemHolder.listView = (AbsListView) viewPagerItemHolder.rootView.findViewById(R.id.id_albumListView);
        if (mEventsAdapter == null) {
            mTabEventsList = new ImageArrayList<AdapterAlbumItem>();
            mEventsAdapter = new PCloudPhotoFrag.ListAdapter(mTabEventsList);
        }
        viewPagerItemHolder.scrollListener = new ListOnScrollListener(mTabEventsList);
        viewPagerItemHolder.listViewInfo = eventParcelable;
        viewPagerItemHolder.adapter = mEventsAdapter;
        viewPagerItemHolder.adapterList = mTabEventsList;
        ((ListView) viewPagerItemHolder.listView).setAdapter(viewPagerItemHolder.adapter);
        viewPagerItemHolder.listView.setOnItemClickListener(mListOnItemClickListener);
        viewPagerItemHolder.listView.setOnItemLongClickListener(mViewPagerListOnItemLongClickListener);
        viewPagerItemHolder.noPhotoView = viewPagerItemHolder.rootView.findViewById(R.id.no_content_wrapper);
        mTabListView.add(TAB_EVENTS_INDEX, viewPagerItemHolder);
        //////////////////////////////////////////////////////////////////////////////
        //PicStream
        viewPagerItemHolder = new PicStreamViewPagerItemHolder();
        viewPagerItemHolder.rootView = layoutInflater.inflate(R.layout.photo_camera_rs_main, null);
        viewPagerItemHolder.listView = (AbsListView) viewPagerItemHolder.rootView.findViewById(R.id.id_gridview);
        if (null == mPicStreamAdapter) {
            mTabPicstreamList = new ImageArrayList<AdapterItem>();
            mPicStreamAdapter = new PCloudPhotoFrag.GridViewPagerAdapter(mTabPicstreamList);
        }
        viewPagerItemHolder.scrollListener = new ListOnScrollListener(mTabPicstreamList);
        viewPagerItemHolder.listViewInfo = picStreamParcelable;
        viewPagerItemHolder.adapter = mPicStreamAdapter;
        viewPagerItemHolder.adapterList = mTabPicstreamList;
        ((GridView) viewPagerItemHolder.listView).setAdapter(viewPagerItemHolder.adapter);
        viewPagerItemHolder.listView.setOnItemClickListener(mGridViewOnItemClickListener);
        viewPagerItemHolder.listView.setOnItemLongClickListener(mViewPagerListOnItemLongClickListener);
        viewPagerItemHolder.noPhotoView = viewPagerItemHolder.rootView.findViewById(R.id.no_content_wrapper);
        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).enablePicStreamBtn = (Button) viewPagerItemHolder.rootView
                .findViewById(R.id.id_no_content_button1);
        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).enablePicStreamBtn
                .setOnClickListener(mButtonEnablePicStreamClickListener);
        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).enablePicStreamBtn.setText(R.string.camera_roll_no_photo_settings);
        // The picstream holder is added before its indicator views are bound; both refer to the
        // same holder object.
        mTabListView.add(TAB_PICSTREAM_INDEX, viewPagerItemHolder);
        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).picStreamIndicatorBar = viewPagerItemHolder.rootView
                .findViewById(R.id.pic_stream_indicator_bar);
        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).picStreamIndicatorBar
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the indicator offers to enable picstream sync.
                        mFragActivity.showEnablePicStreamDialog();
                    }
                });

        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).picStreamTextView = (TextView) viewPagerItemHolder.rootView
                .findViewById(R.id.pic_stream_indicator_bar_textView);
        ((PicStreamViewPagerItemHolder) viewPagerItemHolder).picStreamBottomBar = viewPagerItemHolder.rootView
                .findViewById(R.id.id_bottom_indicator);

        mViewPager = (PhotoViewPager) mFragActivity.findViewById(R.id.viewpager);
        mViewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private static final float PAGE_SCROLL_OFFSET_MIDDLE = 0.5f;
            private boolean mPrefetchThumb = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the first onPageScrolled after a drag starts prefetches.
                mPrefetchThumb = (state == ViewPager.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mPrefetchThumb) {
                    mPrefetchThumb = false;
                    // Prefetches the page the drag moves toward: from page 0 at offset 0.2 it is
                    // page 1, and back from page 1 (position 0, offset 0.8) it is page 0; position
                    // 2 has no right neighbour.
                    if (position < 2 && positionOffset != 0) {
                        ViewPagerItemHolder pageItem = getPagerItem(
                                positionOffset < PAGE_SCROLL_OFFSET_MIDDLE ? position + 1 : position);
                        if (pageItem != null && pageItem.preFetchThumbList != null) {
                            for (int pos : pageItem.preFetchThumbList) {
                                triggerDownload(pos, pageItem.adapterList);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The first selection callback is skipped without reloading.
                if (mInvalidPageSelected) {
                    mInvalidPageSelected = false;
                } else if (getCurrentPagerItem() != null) {
                    getCurrentPagerItem().listView.invalidateViews();
                    mDataManager.setAbsListView(getCurrentPagerItem().listView);
                    // Pending prefetches are cleared because the page is now current and getView
                    // downloads its visible rows directly.
                    getCurrentPagerItem().preFetchThumbList.clear();
                    // updateTabMenu derives the sort type from the new page before fetchData uses
                    // it.
                    updateTabMenu();
                    fetchData();
                }
            }
        });

        // Applies the grid layout to the new picstream grid.
        setupGridViewSpacing();
    }

    private void releaseRes() {
        // Same lock as refreshUi, so the lists are not released while the UI reloads.
        synchronized (this) {
            mThreadPool = null;

            sAlbumName = null;

            releaseList();
            mCacheList = null;

            // Cleared under mSyncObj so the parser can't write into the list while it is dropped.
            synchronized (mSyncObj) {
                if (mCachedPicStreamList != null) {
                    mCachedPicStreamList.clear();
                    mCachedPicStreamList = null;
                }

                if (mCachedPicStreamList != null) {
                    mCachedPicStreamList.clear();
                    mCachedPicStreamList = null;
                }
            }

            mDlnaAdapterList = null;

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
            // From here on mHandler drops every message.
            mIsDestroyed = true;
        }
    }

    private void releaseList() {
        if (mDlnaAdapterList != null) {
            mDlnaAdapterList.clear();
        }
    }

    private void removeHandlerMsg() {
        // Removes queued thumbnail, DLNA, dialog, share, delete and preview messages; album, PSN
        // and cloud state messages are not removed.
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

    private void delete() {
        ArrayList<AdapterItem> checkList = getSelectList();
        // Nothing is done when no item is checked.
        if (checkList == null || checkList.size() <= 0) {
            return;
        }
        boolean showDialog = false;

        // Events are deleted in mode 2 when signed in and in mode 1 otherwise. When no dialog was
        // started, the progress and the selection are dropped right here. Otherwise message MSG_DELETE_PHOTO_COMPLETE
        // ends them.
        if (mCurrentSortType == 2) { // Event
            int mode = 2;
            if (!mHasAccount) {
                mode = 1;
            }
            AnalyticsUtil.getInstance().sendEvent("delete", "cloud", 0, mHasAccount);
            showDialog = PhotoMenuAction.deleteAlbum(mode, this.mFragActivity, checkList, mHandler,
                    mFragActivity.getMyAlbumManager(), mPinHelper, mDataManager, !mFragActivity.isAlsoDelete());
        } else if (mCurrentSortType == 3) { // PicStream
            AnalyticsUtil.getInstance().sendEvent("delete", "picstream", 0, mHasAccount);
            // Picstream photos are deleted in mode 6; tabs other than events and picstream start
            // nothing, so the else branch below just closes the mode.
            showDialog = PhotoMenuAction.deletePhoto(6, this.mFragActivity, checkList, mHandler, mPinHelper
            );
        }

        if (showDialog) {
            showProgressDialog(false);
        } else {
            dismissProgressDialog();
            if (mActionBarHandler.isMultiSelect()) {
                leaveMultiSelectMode();
            }
        }
    }


    /**********************************************************************************************
     * For quick popup window
     *********************************************************************************************/
    private QuickActionItem createActionItem(int menuResId) {
        QuickActionItem item = new QuickActionItem();
        CharSequence text = mFragActivity.getText(menuResId);
        item.setTitle(text.toString());
        // The string resource doubles as the item id that mQuickItemClickListener switches on.
        item.setId(menuResId);
        item.setOnClickListener(mQuickItemClickListener);
        return item;
    }

    private void setActionBar() {
        if (null != mActionBarHandler) {
            // Leaving selection mode first restores the normal title and buttons.
            mActionBarHandler.leaveMultiSelect();

            if (!mIsMyLib && mCurrentDmsName != null) {
                mActionBarHandler.setTitle(mCurrentDmsName);
            } else {
                mActionBarHandler.setTitle(R.string.my_library);
            }
            mActionBarHandler.setBackKeyVisibility(false);

            mActionBarHandler.setSpinnerEnable(true);
            //refresh popup menu
            mActionBarHandler.showOptionMenu(mActionBarHandler.isMultiSelect() ? false : true,
                    mIsMyLib, showSlideShow());
            // Created once, after the title view exists, with My Library as its first entry.
            if (null == mDMSPopupWindow) {
                View spinnerLayout = mFragActivity.findViewById(R.id.action_button_title);
                if (spinnerLayout != null) {
                    mDMSPopupWindow = new DLNAPopupWindow(spinnerLayout, mDBManager,
                            R.string.my_library, R.drawable.ic_library, true, 2);
                    mDMSPopupWindow.setOnDeviceItemClickListener(mOnDmsItemClickListener);
                    mDMSPopupWindow.setImageDownload(mImageDownloader);
                }
            }
        }
    }

    private void updateActionFunctions() {
        if (null != mActionBarHandler) {
            // The second flag is true on the server list and on every My Library tab but
            // picstream; a true return from setupActionIcon ends selection mode.
            if (mActionBarHandler.setupActionIcon(mIsMyLib, !mIsMyLib ? true
                    : mCurrentSortType != 3)) {
                leaveMultiSelectMode();
            }
        }
        mFragActivity.refreshMenu(this, mMenu);
    }


    public void setupGridViewSpacing() {
        if (mTabListView != null) {
            ViewPagerItemHolder picStreamHolder = mTabListView.get(TAB_PICSTREAM_INDEX);
            if (picStreamHolder != null) {
                if (picStreamHolder.listView != null) {
                    // Saves the scroll state, applies the grid layout and restores the state so
                    // the grid keeps its position.
                    picStreamHolder.listViewInfo = picStreamHolder.listView.onSaveInstanceState();
                }
                AdapterPhotoItem.setGridLayoutParam(mFragActivity, (GridView) picStreamHolder.listView);
                if (picStreamHolder.listView != null) {
                    picStreamHolder.listView.onRestoreInstanceState(picStreamHolder.listViewInfo);
                }
            }
        }
    }

    private void startPreview(int operaAction, String[] cntId) {
        // The cancelable dialog stays up until message 4012 or a cancel, whose dismiss stops the
        // preview.
        showProgressDialog(true);

        if (mActionBarHandler.isMultiSelect()) {
            leaveMultiSelectMode();
        }

        // Stored for message 4012, which decides what to do with the collected ids.
        mPreviewAction = operaAction;
        mDLNAContainerBrowser.preparePreviewBrowse(mCurrentUuid, cntId, "MediaType_Image");
    }

    private void showAlbumForSlideShow(AdapterAlbumItem item, int pos) {
        // Remembered so message 6001 with arg1 1 can replay it once the cloud is awake.
        mLastSelectedItem = item;
        mLastSelectedPos = pos;

        boolean ready = item != null ? true : false;
        // Cloud albums that are not pinned need the network and cloud check first; when it returns
        // false nothing plays now.
        if (ready && item.source == 2 && item.pined == false) {
            ready = mFragActivity.checkNetworkAndIOAC(1, 0, null);
        }

        if (ready) {
            PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
            if (openPlayer != null) {
                ArrayList<AdapterItem> listItem = new ArrayList<AdapterItem>();
                listItem.add(item);
                AnalyticsUtil.getInstance().sendEvent("launch_player",
                        Def.getOperationLabel(listItem), 0, mHasAccount);

                // The second argument is false only on the events tab.
                openPlayer.startPlayerByMultiSelectAlbums(listItem, mCurrentSortType != 2);
            }
        }
    }

    private void showCameraRollForSlideShow(int pos, boolean slideshowAtStartup) {
        PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
        if (openPlayer != null) {
            List<? extends AdapterItem> mAdapterList = mTabListView.get(TAB_PICSTREAM_INDEX).adapterList;
            if (mAdapterList.size() > 0 && openPlayer != null) {
                AnalyticsUtil.getInstance().sendEvent("launch_player",
                        "picstream", 0, mHasAccount);
                // Plays the whole picstream list starting at the tapped position.
                openPlayer.startPlayerByMultiItems((ImageArrayList) mAdapterList, pos, true, slideshowAtStartup, null, true, false);
            }
        }
    }

    private void showAlbumForMultiSelectSlideShow(ArrayList<AdapterItem> listItem) {
        if (listItem == null || listItem.size() == 0) {
            return;
        }

        boolean ready = true;
        boolean checkIoac = false;

        // determine if we need to initial the IOAC dialog.
        for (Iterator<AdapterItem> it = listItem.iterator(); it.hasNext(); ) {
            AdapterItem item = it.next();
            if (item == null) {
                continue;
            }
            if (item.source == 2) {
                AdapterAlbumItem album = (AdapterAlbumItem) item;
                if (album.pinCount > 0) {
                    checkIoac = false;
                    ready = true;
                    break;
                }

                checkIoac = true;
            }
        }

        if (checkIoac) {
            ready = mFragActivity.checkNetworkAndIOAC(1, 0, null);
        }

        if (ready) {
            PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
            if (openPlayer != null) {
                // for slide show cameraRoll
                if (mCurrentSortType == 3) {
                    AbsListView scrollView;
                    if (mIsMyLib) {
                        scrollView = getCurrentPagerItem().listView;
                    } else {
                        scrollView = mListView;
                    }
                    AnalyticsUtil.getInstance().sendEvent("launch_player",
                            "picstream", 0, mHasAccount);
                    openPlayer.startPlayerByMultiItems(listItem, 0, true, true, scrollView, mCurrentSortType != 2, false);
                } else {
                    if (mCurrentSortType == 2) {
                        AnalyticsUtil.getInstance().sendEvent("launch_player",
                                "cloud", 0, mHasAccount);
                    } else {
                        AnalyticsUtil.getInstance().sendEvent("launch_player",
                                Def.getOperationLabel(listItem), 0, mHasAccount);
                    }
                    openPlayer.startPlayerByMultiSelectAlbums(listItem, mCurrentSortType != 2);
                }
            }
        }
    }

    public boolean triggerDownload(int pos, ArrayList<? extends AdapterItem> adapterList) {
        boolean ret = false;
        synchronized (TAG) {
            // Returns true whenever the downloader exists and the row is in range, even when the
            // item is null or already has a bitmap.
            int size = adapterList != null ? adapterList.size() : 0;
            if (mImageDownloader != null && pos < size) {
                AdapterItem item = adapterList.get(pos);
                boolean req = false;
                // Only items with no live bitmap are requested.
                if (item != null && (item.bitmap == null || item.bitmap.isRecycled())) {
                    req = true;
                }

                if (req && pos < size) {
                    int src = Def.getImageDownloadSource(item.source, item.mediaType);
                    // The callback carries the current token, so the handler can drop it after a
                    // later round.
                    ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);

                    // Items with source 1 load from their url; all others load from their
                    // thumbnail url.
                    if (item.source == 1) {
                        mImageDownloader.download(item.url, item.objectId, item.id, callback, src);
                    } else {
                        mImageDownloader.download(item.thumbUrl, item.objectId, item.id, callback, src);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }

    private void loadDataToAdapter() {
        if (mImageDownloader != null) {
            // The token changes under the downloader lock and the queue is cleared, so results of
            // older rounds are ignored by message 3003.
            synchronized (mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader.finish();
            }

            if (mIsMyLib) {
                // The current tab always takes the newest shared list, while other tabs are filled
                // only when empty.
                if (mCurrentSortType == 2 || mTabEventsList.size() <= 0) {
                    mTabEventsList.clear();
                    mTabEventsList.addAll(MainActivity.sEventsAlbumList);
                }

                if (mCurrentSortType == 3 || mTabPicstreamList.size() <= 0) {
                    DataManager.compareCopyPicStreamList(mTabPicstreamList, mCachedPicStreamList);
                }

                if (mCurrentSortType == 1 || mTabPhotosList.size() <= 0) {
                    mTabPhotosList.clear();
                    mTabPhotosList.addAll(MainActivity.sPhotosAlbumList);
                }
            } else {
                // The server list is a sorted copy of mDlnaList.
                mDlnaAdapterList.clear();
                mDlnaAdapterList.addAll(mDlnaList);
                Collections.sort(mDlnaAdapterList, new AdapterAlbumItem.AlbumComparator());
            }

            checkContentIsEmpty(true);
        }
    }

    private void checkContentIsEmpty(boolean checkSyncMode) {
        if (mIsMyLib) {
            ViewPagerItemHolder curItemHolder = getCurrentPagerItem();
            // The activity's shared no-content view is hidden; each page shows its own empty view.
            mFragActivity.showNoContetView(false, true, mCurrentSortType);
            for (ViewPagerItemHolder item : mTabListView) {
                item.refreshCurrentView(checkSyncMode);
                if (item == curItemHolder) {
                    // Only the current page keeps a scroll listener, so hidden pages don't move
                    // the downloader bounds.
                    item.listView.setOnScrollListener(item.scrollListener); // Only active the listener for the current page
                } else {
                    item.listView.setOnScrollListener(null);
                }
            }
        } else {// DMS e.g C5 Tablet
            if (mDlnaAdapterList != null) {
                if (mDlnaAdapterList.size() == 0) {
                    // The server list uses the activity's no-content view with type 5.
                    mFragActivity.showNoContetView(true, true, 5);
                } else {
                    mFragActivity.showNoContetView(false, true, 5);
                }
            }
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * invoked when device is connected or disconnected to PSN
     *
     * @param isPSNCreate true means connected
     * @param cloudPCId   the cloud PC id when connected
     */
    private void onPSNEvent(boolean isPSNCreate, long cloudPCId) {
        // A connect event for the PC already attached is ignored.
        if (isPSNCreate && mCloudPCId == cloudPCId) {
            return;
        }

        mCloudPCId = isPSNCreate ? cloudPCId : -1L;

        // The cache is dropped even while hidden so the next visit reloads.
        mFragActivity.clearCached();

        if (!isVisible()) {
            return;
        }

        Log.i(TAG, "handle psn change " + isPSNCreate + " id = " + cloudPCId);
        if (mIsMyLib && mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelectMode();
        }

        // A new connection refreshes My Library or syncs the media database; a lost one just
        // refreshes from what is cached.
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

    private void updateAlbumView(int pos, int sortType, AdapterAlbumItem album, ViewPagerItemHolder pageItem) {
        // Results for another tab, null albums and the picstream tab are ignored.
        if (sortType != mCurrentSortType || album == null || (mCurrentSortType == 3)) {
            return;
        }

        ArrayList<AdapterAlbumItem> albumList = mCurrentSortType == 2 ?
                mTabEventsList : mTabPhotosList;
        if (pageItem != null && pageItem.listView != null
                && pageItem.adapter != null && pageItem.adapter instanceof PCloudPhotoFrag.ListAdapter
                && albumList != null && pos < albumList.size()) {
            AdapterAlbumItem oldItem = albumList.get(pos);
            // keep the selection state of the replaced item
            if (oldItem != null && oldItem != album) {
                // clean bitmap
                ImageDLItem.cleanBitmap(oldItem);
                // The new album takes over the checked state of the one it replaces, whose bitmap
                // is freed.
                album.checked = oldItem.checked;
            }
            // A nonzero refreshType drops the bitmap so the thumbnail downloads again.
            if (album.refreshType != 0) {
                ImageDLItem.cleanBitmap(album);
                album.refreshType = 0;
            }
            if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                // A selected row that was still loading passes its selection to the album that now
                // fills it.
                album.checked |= mActionBarHandler.removeSelectedNullItem(pos);
            }
            albumList.set(pos, album);
            // The list is updated either way; only visible rows are redrawn now.
            if (pos < pageItem.listView.getFirstVisiblePosition() || pos > pageItem.listView.getLastVisiblePosition()) {
                // invisible item
                return;
            }
            if (mCurrentSortType == 3 && mIsMyLib) {
                pageItem.listView.invalidateViews();
            } else {
                // The row view is found by its offset from the first visible row, and its tag
                // holds the ViewHolder.
                View v = pageItem.listView.getChildAt(pos - pageItem.listView.getFirstVisiblePosition());
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    ((PCloudPhotoFrag.ListAdapter) pageItem.adapter).updateView(holder, album, pos, false);
                }
            }
        }
    }

    private boolean refreshDlnaList() {
        boolean ret = false;
        if (mDBManager != null) {
            // Reads all containers of table 0 starting at id 1; with no containers the list just
            // refreshes.
            int containerCount = (int) mDBManager.getContainerCount(0);
            if (containerCount > 0) {
                DlnaContainer[] dlnaAlbums = mDBManager.getContainers(1L, containerCount, 0);
                parseContainer(dlnaAlbums, mDlnaList);
            }
            refreshUi();
            // Returns true whenever the database is present, even when nothing was added.
            ret = true;
        }
        return ret;
    }

    private void parseContainer(DlnaContainer[] dlnaContainers, ArrayList<AdapterAlbumItem> parsedList) {
        // Nothing is parsed while the fragment is hidden, so a later browse fills the list.
        if (dlnaContainers != null && parsedList != null && isVisible()) {
            for (DlnaContainer container : dlnaContainers) {
                long dbId = container.getDbId();
                boolean itemExist = false;
                // Containers already listed by database id are skipped, so repeated browse pages
                // don't add duplicates.
                for (AdapterAlbumItem existItem : parsedList) {
                    if (existItem.id == dbId) {
                        itemExist = true;
                        break;
                    }
                }
                if (!itemExist) {
                    AdapterAlbumItem item = new AdapterAlbumItem();
                    item.thumbUrl = container.getAlbumUrl();
                    item.name = container.getTitle();
                    item.photoCount = (int) container.getChildCount();
                    item.objectId = container.getContainerId();
                    // Server albums use source 4 and flag 5; the source selects the item-count
                    // text in ListAdapter.
                    item.source = 4;
                    item.flag = 5;
                    item.id = dbId;
                    parsedList.add(item);

                    // queue thumbnail lookup for albums without one
                    if (item.thumbUrl == null || item.thumbUrl.length() <= 0) {
                        mDLNAContainerBrowser.addToUpdateQueue(item.objectId);
                    }

                }
            }

        } else {
            Log.e(TAG, "parseData() error");
        }

    }

    private void refreshUi() {
        synchronized (this) {
            if (mIsMyLib) {
                // The spinner stops even when this fragment is not on top.
                mActionBarHandler.setLoadingVisible(false);
            }

            if (FragComponent.getTopFragment() != this) {
                return;
            }

            loadDataToAdapter();

            if (!mIsMyLib) {
                if (mListitemAdapter != null) {
                    mListitemAdapter.notifyDataSetChanged();
                }
                mViewPager.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mFragActivity.setTabMenuViewHide(true); // avoid the bottom should not be displayed
            } else {
                for (ViewPagerItemHolder pageItem : mTabListView) {
                    if (pageItem != null) {
                        pageItem.adapter.notifyDataSetChanged();
                        // restore the last position after adapter is changed if onRestoreInstanceState has been executed
                        if (pageItem.listViewInfo != null) {
                            pageItem.listView.onRestoreInstanceState(pageItem.listViewInfo);
                            // Restoring once stops later refreshes from jumping back to the saved
                            // position.
                            pageItem.listViewInfo = null; // only restore once, use new trigger to clear it
                        }
                    }
                }
                mViewPager.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                // In selection mode the tab bar stays hidden and the selected count is recounted
                // over the new items.
                if (mActionBarHandler.isMultiSelect()) {
                    mFragActivity.setTabMenuViewHide(true);
                    mActionBarHandler.computeSelectedCount();
                } else {
                    mFragActivity.setTabMenuViewHide(false); // when UI refreshed, bottom bar is always shown.
                }
            }
        }
    }

    private void openPhotoPlayer(int photoOrderId, final String photoInitDBId, final int photoTotalCounts,
                                 final boolean slideshowAtStartup, int tableID) {
        // launch PhotoPlayerActivity
        L.i(TAG, "Launch Photo player %d/%d", photoOrderId, photoTotalCounts);
        PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
        if (openPlayer != null) {
            AnalyticsUtil.getInstance().sendEvent("launch_player",
                    "dlna", 0, mHasAccount);
            // Passes the current server uuid and shared album name to the player.
            openPlayer.startOpenPlayer(photoOrderId, photoInitDBId, photoTotalCounts,
                    slideshowAtStartup, mCurrentUuid, sAlbumName, tableID);
        }
    }

    public void setDetailDialog(DetailDialogBuilder.DetailDialogInfo info) {
        DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
        builder.setInfo(info);
        builder.show();
    }

    private void updateItemThumb(String containerId) {
        // Only the server list has container thumbnails to update.
        if (mDBManager != null && containerId != null && mIsMyLib == false) {
            int pos = -1;
            int leng = mDlnaAdapterList.size();
            AdapterAlbumItem item = null;
            for (int i = 0; i < leng; i++) //find the position where null thumbnail
            {
                item = (AdapterAlbumItem) mDlnaAdapterList.get(i);
                // This updates the first item with this container id and no thumbnail URL. The
                // container query below reads its row by its database id.
                if (item.objectId.equals(containerId)
                        && (item.thumbUrl == null || item.thumbUrl.length() <= 0)) {
                    pos = i;
                    break;
                }
            }
            if (pos < 0 || item == null) {
                return;
            }

            // Reads that one container by its database id; when found it takes the new url and
            // count and downloads a missing bitmap.
            DlnaContainer[] dlnaAlbums = mDBManager.getContainers(item.id, 1, 0);
            if (dlnaAlbums != null && dlnaAlbums[0] != null) {
                item.thumbUrl = dlnaAlbums[0].getAlbumUrl();
                item.photoCount = (int) dlnaAlbums[0].getChildCount();
                if (item.bitmap == null || item.bitmap.isRecycled()) {
                    triggerDownload(pos, mDlnaAdapterList);
                }
            }
        }
    }

    private void showDetail(AdapterItem item) {
        // Leaves selection mode first so the dialog shows over the normal view.
        leaveMultiSelectMode();
        if (item == null) {
            return;
        }

        // Picstream items are photos; every other item is treated as an album.
        if (mIsMyLib && mCurrentSortType == 3) {
            AnalyticsUtil.getInstance().sendEvent("detail",
                    "picstream", 0, mHasAccount);
            showDetailDialog((AdapterPhotoItem) item);
        } else {
            AnalyticsUtil.getInstance().sendEvent("detail",
                    Def.getOperationLabel(item), 0, mHasAccount);
            showDetailDialog((AdapterAlbumItem) item);
        }
    }

    private void showDetailDialog(AdapterAlbumItem item) {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
        // The camera album (flag 0) shows its localized name.
        if (item.flag == 0) {
            info.filename = mFragActivity.getString(R.string.album_name_camera);
        } else {
            info.filename = item.name;
        }

        // My Library albums show photo, video and size counts with type 3; server albums show only
        // an item count with type 7.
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

    private void showDetailDialog(AdapterPhotoItem item) {
        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();

        // Media type 0 is a photo and 2 a video; other types leave the info at its defaults.
        switch (item.mediaType) {
            case 0:
                info.type = 0;
                info.album = mFragActivity.getString(R.string.album_name_photo_stream);
                info.filename = item.name;
                info.title = item.photoFile;
                info.format = item.mimeType;
                info.fileSize = Sys.getSizeString(mFragActivity, item.size);
                info.dateTaken = item.dateTaken;

                // For local items (source 1) the resolution is read from the file at the url.
                if (item.source == 1) {
                    info.resolution = InfoGenerator.getResolution(item.url);
                } else {
                    info.resolution = item.resolution;

                }
                break;
            case 2:
                info.type = 1;
                info.album = mFragActivity.getString(R.string.album_name_photo_stream);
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

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler mainHandler) { // Photo
        return FragAction.attachFragInfo(activity, mainHandler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler mainHandler) { // Photo
        return FragAction.detachFragInfo(activity, mainHandler);
    }

    public boolean onBackKey() {
        boolean ret = false;
        // Back is consumed only to leave selection mode.
        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelectMode();
            ret = true;
        }
        return ret;
    }

    @Override
    public void sdcardStatusChanged(String action) {
        // On eject, downloads and queued messages stop and the server list is emptied.
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            Log.i(TAG, Intent.ACTION_MEDIA_EJECT);
            mFragActivity.showNoSdcardWrapper();
            mImageDownloader.finish();
            removeHandlerMsg();
            releaseList();
            mListitemAdapter.notifyDataSetChanged();
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Log.i(TAG, Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // After a media scan, local content reloads when signed out or on the photos tab.
            if (!mHasAccount || mCurrentSortType == 1) {
                fetchData();
            }
            mFragActivity.hideNoSdcardWrapper();
        }
    }

    public int getIoacState() {
        return mIoacState;
    }

    // For Cloud albums list
    private class ListOnScrollListener implements AbsListView.OnScrollListener {
        private ArrayList<? extends AdapterItem> mAdapterList;
        private int mLastCleanPos = 0;
        private int mScrollDirection =
                View.FOCUS_DOWN;
        private int mLastVisibleItem = 0;

        public ListOnScrollListener(ArrayList<? extends AdapterItem> list) {
            mAdapterList = list;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Work is done only when the first visible row changes.
            if (mLastVisibleItem != firstVisibleItem) {
                int last = firstVisibleItem + visibleItemCount;
                mScrollDirection = (mLastVisibleItem < firstVisibleItem) ?
                        View.FOCUS_DOWN :
                        View.FOCUS_UP;

                // Bitmaps outside the view are dropped once it moves more than a screenful from
                // the last cleanup: with the last cleanup at 0, 8 visible rows and first row 10,
                // the gap of 10 triggers it.
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
                }

                if (mImageDownloader != null) {
                    // set each item queue state in the list.
                    mImageDownloader.setBoundPos(
                            mScrollDirection == View.FOCUS_DOWN
                                    ? firstVisibleItem : last, mScrollDirection);
                }

                if ((mCurrentSortType == 3) && mAdapterList != null) {
                    ViewPagerItemHolder pageItem = getCurrentPagerItem();
                    if (pageItem != null && pageItem instanceof PicStreamViewPagerItemHolder) {
                        ((PicStreamViewPagerItemHolder) pageItem).showHideBtmIndecator(last == mAdapterList.size());
                    }
                }
            }
            mLastVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // adjust the thread priority to optimize the UI performance of scrolling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Once idle, downloads are queued again around the visible rows and the normal UI
                // thread priority is restored.
                ensureDLVisibleItem(view);
                android.os.Process.setThreadPriority(mUIThreadPriority);
            } else {
                // Display priority during scrolling keeps the UI thread ahead of download work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        private void ensureDLVisibleItem(AbsListView view) {
            int front, rear, range;
            if (mAdapterList != null
                    && mAdapterList.size() > 0
                    && mImageDownloader != null) {
                // Step. 1 clean the download queues.
                mImageDownloader.finish();
                front = view.getFirstVisiblePosition();
                rear = view.getLastVisiblePosition();
                int lastPos = mAdapterList.size() - 1;
                // Loads about 150 rows around the view: with rows 20 to 29 visible, range is (150
                // - 9) / 2 = 70, so down loads 20 to 99 and up loads 29 back to 0, clipped to the
                // list.
                range = (150 - (rear - front)) / 2;
                if (mScrollDirection == View.FOCUS_DOWN) {
                    front = front < 0 ? 0 : front;
                    rear = (rear + range) > lastPos ? lastPos : (rear + range);
                    for (int position = front; position <= rear; position++) {
                        triggerDownload(position, mAdapterList);
                    }
                } else {
                    rear = rear >= lastPos ? lastPos : rear;
                    front = (front - range) < 0 ? 0 : (front - range);
                    for (int position = rear; position >= front; position--) {
                        triggerDownload(position, mAdapterList);
                    }
                }

                ViewPagerItemHolder pageItem;
                HashSet<Integer> invisibleList;
                // Other pages then get their pending prefetch positions, starting from the
                // picstream page.
                for (int i = TAB_PICSTREAM_INDEX; i >= 0; i--) {
                    pageItem = getPagerItem(i);
                    if (pageItem != null && pageItem.adapterList != mAdapterList) {
                        invisibleList = pageItem.preFetchThumbList;
                        for (int pos : invisibleList) {
                            triggerDownload(pos, pageItem.adapterList);
                        }
                    }
                }
            }
        }
    }

    public class PhotoListOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Plays picstream from the tapped photo without starting the slideshow.
            showCameraRollForSlideShow(pos, false);
        }
    }

    // For Events / Photos list
    public class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // In selection mode the multi-select listener handles clicks, so this one returns.
            if (mActionBarHandler.isMultiSelect()) {
                return;
            }

            Fragment frag;
            if (mIsMyLib) // open detail of cloud folder
            {
                ViewPagerItemHolder pageItem = getCurrentPagerItem();
                if (pageItem == null || pageItem instanceof PicStreamViewPagerItemHolder) {
                    return;
                }
                AdapterAlbumItem item = (AdapterAlbumItem) pageItem.adapterList.get(pos);
                if (item == null) {
                    return;
                }

                Bundle mBundle = new Bundle();
                frag = new CloudPhotoItemFrag();
                int src;
                String albumName;
                // The camera album (flag 0) opens with source 1 and the fixed camera album name.
                if (item.flag == 0) {
                    src = 1;
                    albumName = ABSOLUTE_CAMERA_ALBUM_NAME;
                } else {
                    src = item.source;
                    albumName = item.name;
                }
                String mAlbumId = item.collectionId;

                mBundle.putString("intent_album_name", albumName);
                mBundle.putString("AlbumId", mAlbumId);
                mBundle.putInt("intent_album_flag", item.flag);
                mBundle.putLong("intent_cloud_id", mCloudPCId);
                mBundle.putInt("intent_album_source", src);
                mBundle.putInt("com.galdador.c5photo.extra.ALBUM_PHOTO_COUNT", item.photoCount + item.videoCount);

                frag.setArguments(mBundle);
            } else //open detail of DLNA folder
            {
                // Server rows open their container on the same server uuid.
                AdapterAlbumItem item = mDlnaAdapterList.get(pos);
                Bundle mBundle = new Bundle();
                frag = new DmsPhotoItemFrag();
                mBundle.putString("intent_sel_container_id", item.objectId);
                mBundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentUuid);
                mBundle.putString("intent_album_name", item.name);
                frag.setArguments(mBundle);
            }

            // Replaces the details container with the chosen detail fragment.
            FragComponent.switchFragment(R.id.details, mFragActivity.getSupportFragmentManager(), frag, true);

        }
    }


    // For event / Photos
    public class ListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private ImageArrayList<AdapterAlbumItem> mAlbumList = null;

        public ListAdapter(ImageArrayList<AdapterAlbumItem> list) {
            mAlbumList = list;
        }

        @Override
        public int getCount() {
            return mAlbumList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; clicks index the list directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_local_browser_item, null);
                holder = new ViewHolder();
                holder.textTitle = (TextView) convertView.findViewById(R.id.id_AlbumName);
                holder.textCounts = (TextView) convertView.findViewById(R.id.id_AlbumPhotoCounts);
                holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
                holder.imageCloud = (ImageView) convertView.findViewById(R.id.image_item_cloud);
                holder.imageCloud.setOnClickListener(mCloudIconClickListener);
                holder.imageCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cloud icon's tag holds the row position for mCloudIconClickListener.
            holder.imageCloud.setTag(Integer.valueOf(position));

            AdapterAlbumItem item = null;
            // A row outside the list shows as an empty placeholder.
            if (mAlbumList != null && position < mAlbumList.size() && position >= 0) {
                item = mAlbumList.get(position);
            }

            updateView(holder, item, position, true);
            return convertView;
        }

        public void updateView(ViewHolder holder, AdapterAlbumItem item, int position, boolean prefetchThumb) {
            boolean isSelMode = mActionBarHandler.isMultiSelect();

            // A null item is a row whose album has not loaded; its checkbox shows in selection
            // mode only when that row is marked selected.
            if (item == null) {
                holder.textTitle.setText("");
                holder.textCounts.setText("");
                holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
                holder.imageCloud.setVisibility(View.GONE);
                holder.imageCloud.setImageResource(Sys.getCloudImgRes(false, true, getIoacState()));
                holder.imageCloud.setEnabled(isSelMode ? false : true);
                holder.imageCheckBox.setVisibility(isSelMode ? mActionBarHandler.isSelectedNullItem(position)
                        ? View.VISIBLE : View.GONE : View.GONE);
                AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, isSelMode);

            } else {

                if (isSelMode) {
                    AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, item.checked);
                    holder.imageCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.imageCheckBox.setVisibility(View.GONE);
                }

                // add for IOAC icon
                if (item.source != 2 || item.flag == 1) {
                    holder.imageCloud.setVisibility(View.GONE);
                } else {
                    holder.imageCloud.setEnabled(isSelMode ? false : true);
                    if (holder.imageCloud != null) {
                        holder.imageCloud.setImageResource(Sys.getCloudImgRes(false, true, getIoacState()));
                    }
                    if (item.pined) {
                        holder.imageCloud.setVisibility(View.GONE);
                    } else {
                        holder.imageCloud.setVisibility(View.VISIBLE);
                    }

                }

                // Text title
                if (holder.textTitle != null) {
                    if (item.flag == 0) {
                        holder.textTitle.setText(R.string.album_name_camera);
                    } else {
                        holder.textTitle.setText(item.name);
                    }
                }

                // Text counts
                if (holder.textCounts != null) {
                    int countPhoto = item.photoCount;
                    int countVideo = item.videoCount;
                    String textCount = "";
                    if (countPhoto > 0) {
                        // Server albums use a formatted item count; others count photos and
                        // videos, so 3 photos and 1 video give the plural photo text, a comma and
                        // the single video text.
                        if (item.source != 4) {
                            if (countPhoto == 1) {
                                textCount = textCount + mFragActivity.getString(R.string.photo_count_single);
                            } else {
                                textCount = textCount + mFragActivity.getString(R.string.photo_count_multiple, countPhoto);
                            }

                        } else {
                            String quantityText = MessageFormat.format(mFragActivity.getString(R.string.number_of_item), countPhoto);
                            if (quantityText != null) {
                                textCount = quantityText;
                            }
                        }
                    }

                    if (countVideo > 0) {
                        if (countPhoto > 0) {
                            textCount = textCount + ", ";
                        }
                        if (countVideo == 1) {
                            textCount = textCount + mFragActivity.getString(R.string.video_count_single);
                        } else {
                            textCount = textCount + mFragActivity.getString(R.string.video_count_multiple, countVideo);
                        }
                    }

                    holder.textCounts.setText(textCount);
                }

                // Image thumbnail
                Bitmap bmp = item.bitmap;
                // The item keeps this row's ImageView so message 3003 can set the bitmap once it
                // arrives.
                item.imageThumbnail = holder.imageThumbnail;

                // Received notification of changing thumbnail
                if (item.refreshType == 2) // Forcely reload thumbnail.
                {
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        bmp = null;
                        item.bitmap = null;
                    }
                    item.refreshType = 0;
                }

                if (bmp == null || bmp.isRecycled()) {
                    if (item.flag == 0) {
                        item.imageThumbnail.setImageResource(R.drawable.ic_album_camera_default);
                    } else {
                        item.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
                    }
                    // Missing thumbnails download at once for the server list or the current page;
                    // for other pages the row is queued in that page's prefetch set, unless
                    // prefetchThumb is false as in updateAlbumView.
                    if (!mIsMyLib || mAlbumList == getCurrentPagerItem().adapterList) {
                        triggerDownload(position, mAlbumList);
                    } else {
                        if (prefetchThumb) {
                            int pageIdx = item.flag == 5 ? TAB_EVENTS_INDEX : TAB_PHOTOS_INDEX;
                            getPagerItem(pageIdx).preFetchThumbList.add(position);
                        }
                    }
                } else {
                    item.imageThumbnail.setImageBitmap(bmp);
                }
            }
        }

    }

    // For picstream grid
    private class GridViewPagerAdapter extends BaseAdapter {
        private final LayoutInflater mInflater = (LayoutInflater) mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private ImageArrayList<AdapterItem> mGridViewList = null;

        public GridViewPagerAdapter(ImageArrayList<AdapterItem> list) {
            mGridViewList = list;
        }

        @Override
        public int getCount() {
            return mGridViewList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A position past the end returns the recycled view unchanged.
            if (position >= mGridViewList.size()) {
                return convertView;
            }
            AdapterPhotoItem item = (AdapterPhotoItem) mGridViewList.get(position);
            if (convertView == null) {
                // Icons this grid never uses are hidden once when the view is first inflated.
                convertView = mInflater.inflate(R.layout.photo_grid_view_item, null);
                convertView.findViewById(R.id.image_item_cloud).setVisibility(View.GONE);
                convertView.findViewById(R.id.id_VideoPlayButton).setVisibility(View.GONE);
                convertView.findViewById(R.id.image_item_wait).setVisibility(View.GONE);
                convertView.findViewById(R.id.image_item_cloud).setVisibility(View.GONE);
                convertView.findViewById(R.id.image_item_progressing).setVisibility(View.GONE);
            }

            // Layout params are set on every bind so cells follow the grid's current size.
            convertView.setLayoutParams(AdapterPhotoItem.getGridLayoutParam(mFragActivity, (GridView) parent));
            item.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_PhotoThumb);
            item.imageBackground = (ImageView) convertView.findViewById(R.id.img_sel);
            item.videoPlayButton = (ImageView) convertView.findViewById(R.id.id_VideoPlayButton);

            // add for Multi-select mode
            ImageView imageCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);

            // Outside selection mode the checkbox is hidden.
            if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                AdapterItem.changeCheckBoxRes(imageCheckBox, item.checked);
            } else {
                imageCheckBox.setVisibility(View.GONE);
            }

            // video / MPO icon
            if (item.mediaType == 2) {
                item.videoPlayButton.setImageResource(R.drawable.btn_videoview_play_n);
                item.videoPlayButton.setVisibility(View.VISIBLE);
            } else if (item.isMpoForamt()) {
                item.videoPlayButton.setImageResource(R.drawable.ic_mpo);
                item.videoPlayButton.setVisibility(View.VISIBLE);
            } else {
                item.videoPlayButton.setVisibility(View.GONE);
            }

            // Same lock as the thumbnail handler, so a bitmap is not set here while a download
            // result is applied.
            synchronized (TAG) {
                //Download thumbnail
                Bitmap bmp = item.bitmap;
                boolean setdefault = bmp == null || bmp.isRecycled() ? true : false;
                if (setdefault) {
                    item.imageThumbnail.setImageResource(android.R.color.transparent);
                    item.imageBackground.setImageResource(R.drawable.sel_gridview_item_default);

                    // Off-page binds queue the position for prefetch instead of downloading.
                    if (mGridViewList == getCurrentPagerItem().adapterList) {
                        triggerDownload(position, mGridViewList);
                    } else {
                        getPagerItem(TAB_PICSTREAM_INDEX).preFetchThumbList.add(position);
                    }
                } else {
                    item.imageThumbnail.setImageBitmap(bmp);
                    item.imageBackground.setImageResource(R.drawable.sel_gridview_item);
                }
            }
            return convertView;
        }

    }

    public static class ViewHolder {
        public TextView textTitle;
        public TextView textCounts;
        public ImageView imageThumbnail;
        public ImageView imageCloud;
        public ImageView imageCheckBox;
        public TextView textHeader;
        public ImageView imageShare;
        public ImageView imageError;
    }

    /**
     * Holds one pager page: its view, adapter, list, saved scroll state and pending prefetch rows.
     */
    private class ViewPagerItemHolder {
        public BaseAdapter adapter;
        public AbsListView listView;
        public Parcelable listViewInfo;
        public View noPhotoView;
        public View rootView;
        public ImageArrayList<? extends AdapterItem> adapterList;
        public ListOnScrollListener scrollListener;
        /**
         * Row positions whose thumbnails are wanted but not yet requested, drained when the page
         * comes into view or scrolling stops.
         */
        public HashSet<Integer> preFetchThumbList = new HashSet<Integer>(); // thumbnails to fetch when the page is shown

        public void refreshCurrentView(boolean syncCheckMode) {
            if (adapterList != null && adapterList.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noPhotoView.setVisibility(View.GONE);
            } else {
                // The no-sync dialog may show only for the current page and only when asked.
                if (getCurrentPagerItem() == this && syncCheckMode) {
                    Sys.checkNoSyncModeAndShowDialog(mFragActivity, true);
                }
                listView.setVisibility(View.GONE);
                noPhotoView.setVisibility(View.VISIBLE);

                // The empty text differs depending on whether a cloud PC is attached.
                if (mCloudPCId != -1L) {
                    ((TextView) noPhotoView.findViewById(R.id.id_no_photo_content)).setText(R.string.no_content_summary);
                } else {
                    ((TextView) noPhotoView.findViewById(R.id.id_no_photo_content)).setText(R.string.message_no_cloud_pc);
                }
            }
        }
    }

    private class PicStreamViewPagerItemHolder extends ViewPagerItemHolder {
        public Button enablePicStreamBtn;
        public View picStreamIndicatorBar;
        public TextView picStreamTextView;
        public View picStreamBottomBar;

        @Override
        public void refreshCurrentView(boolean syncCheckMode) {

            // With items and sync off, the clickable indicator offers to enable sync; with sync
            // on, the upload count loads and the bottom bar follows the last visible row.
            if (adapterList != null && adapterList.size() > 0) {
                enablePicStreamBtn.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                noPhotoView.setVisibility(View.GONE);
                if (!AccountUtils.isCameraRollStreamSync(mFragActivity)) {
                    picStreamBottomBar.setVisibility(View.GONE);
                    picStreamIndicatorBar.setVisibility(View.VISIBLE);
                    picStreamTextView.setText(R.string.picstream_disable_title);
                    picStreamIndicatorBar.setClickable(true);
                } else {
                    picStreamIndicatorBar.setVisibility(View.GONE);
                    checkUploadFilesCount();
                    showHideBtmIndecator(listView.getLastVisiblePosition() == (adapterList.size() - 1) ? true : false);
                }
            } else {
                // With no items, sync off shows the enable button, while sync on shows the storage
                // preservation warning when conservation is 2, or the no-photo text otherwise.
                picStreamBottomBar.setVisibility(View.GONE);
                picStreamIndicatorBar.setVisibility(View.GONE);
                if (!AccountUtils.isCameraRollStreamSync(mFragActivity)) {
                    enablePicStreamBtn.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    noPhotoView.setVisibility(View.VISIBLE);
                    ((TextView) noPhotoView.findViewById(R.id.id_no_photo_title)).setText(R.string.camera_roll_enable_title);
                    ((TextView) noPhotoView.findViewById(R.id.id_no_photo_content)).setText(R.string.camera_roll_enable_summery);
                } else {
                    checkUploadFilesCount();
                    enablePicStreamBtn.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    noPhotoView.setVisibility(View.VISIBLE);

                    // storage preservation mode
                    if (mFragActivity.getPicStreamConservation() == 2) {
                        ((TextView) noPhotoView.findViewById(R.id.id_no_photo_title)).setText(R.string.dialog_title_warning);
                        ((TextView) noPhotoView.findViewById(R.id.id_no_photo_content)).setText(
                                R.string.camera_roll_storage_preservation);
                    } else {
                        ((TextView) noPhotoView.findViewById(R.id.id_no_photo_title)).setText(R.string.camera_roll_no_photo_title);
                        ((TextView) noPhotoView.findViewById(R.id.id_no_photo_content)).setText(R.string.camera_roll_enable_summery);
                    }
                }
            }
        }

        private void checkUploadFilesCount() {
            // Runs on a new thread each call; the result comes back to the UI thread as
            // MSG_UPDATE_UPLOAD_COUNTS with this holder as obj.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (mFragActivity.getCcdiClient() != null) {
                        int count = mFragActivity.getCcdiClient().getPicstreamUploadingFilesCount();

                        Message msg = mHandler.obtainMessage(MSG_UPDATE_UPLOAD_COUNTS, count, 0, PicStreamViewPagerItemHolder.this);
                        mHandler.sendMessage(msg);
                    }
                }
            });
            thread.start();
        }

        /*
         * Shows the bottom indicator in storage preservation mode when the last item is visible
         */
        public void showHideBtmIndecator(boolean lastItemVisible) {
            // Any other state, or a last item not in view, hides the bar.
            if (mFragActivity != null) {
                if (mFragActivity.getPicStreamConservation() == 2
                        && lastItemVisible) {
                    mFragActivity.showViewByAmin(picStreamBottomBar);
                } else {
                    mFragActivity.hideViewByAmin(picStreamBottomBar);
                }
            }
        }
    }

    /**
     * Pages are the fixed root views in mTabListView; the view itself is the key object for
     * isViewFromObject.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mTabListView.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(mTabListView.get(position).rootView,
                    0);
            return mTabListView.get(position).rootView;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            if (position >= 0 && position < mTabListView.size()) {
                ((ViewPager) collection).removeView(mTabListView.get(position).rootView);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private ViewPagerItemHolder getCurrentPagerItem() {
        // Null before the pager exists.
        return mViewPager == null ? null : getPagerItem(mViewPager.getCurrentItem());
    }

    private ViewPagerItemHolder getPagerItem(int index) {
        ViewPagerItemHolder pageItem = null;
        // Null when the index is past the built pages.
        if (mTabListView != null && mTabListView.size() > index) {
            pageItem = mTabListView.get(index);
        }
        return pageItem;
    }

    private void clearViewPagerAdapterList() {
        for (ViewPagerItemHolder item : mTabListView) {
            // Clears each tab list in place; the adapters keep their references.
            item.adapterList.clear();
        }
    }

    public void changeSortingType(int type) {
        if (null == mActionBarHandler) {
            return;
        }

        // Ignored in selection mode; unknown types return without changing anything.
        if (!mActionBarHandler.isMultiSelect()) {
            int position = 0;
            switch (type) {
                case 1: // Photo
                    position = TAB_PHOTOS_INDEX;
                    break;
                case 2: // Event
                    position = TAB_EVENTS_INDEX;
                    break;
                case 3: // PicStream
                    position = TAB_PICSTREAM_INDEX;
                    break;
                default:
                    return;
            }
            mCurrentSortType = type;
            if (mViewPager.getCurrentItem() != position) {
                mViewPager.setCurrentItem(position, true);
            }

            // updateTabMenu derives the sort type again from the pager's new current page.
            updateTabMenu();
        }
    }

    private void updateTabMenu() {
        // Defaults to photos when the page is out of range.
        mCurrentSortType = 1;
        String name = null;
        switch (mViewPager.getCurrentItem()) {
            case TAB_PHOTOS_INDEX:
                mCurrentSortType = 1;
                name = "photos_tab";
                break;
            case TAB_EVENTS_INDEX:
                mCurrentSortType = 2;
                name = "events_tab";
                break;
            case TAB_PICSTREAM_INDEX:
                mCurrentSortType = 3;
                name = "picstream";
                break;
            default:
                break;
        }

        if (mIsMyLib) {
            AnalyticsUtil.getInstance().sendEvent("category_access",
                    name, 0, mHasAccount);
        } else {
            AnalyticsUtil.getInstance().sendEvent("category_access",
                    "dlna", 0, mHasAccount);
        }

        // Updates the activity's tab bar and refreshes the menu for the new sort type.
        mFragActivity.updateTabMenu(mCurrentSortType); // update background color of title
        mFragActivity.refreshMenu(this, mMenu);
    }

    private ArrayList<AdapterItem> getSelectList() {
        ArrayList<AdapterItem> list = new ArrayList<AdapterItem>();
        ArrayList<? extends AdapterItem> adapter;
        // On the server list, checked items are read from mDlnaList, which holds the same items as
        // mDlnaAdapterList.
        if (mIsMyLib) {
            adapter = getCurrentPagerItem().adapterList;
        } else {
            adapter = mDlnaList;
        }
        int size = adapter.size();
        for (int i = 0; i < size; i++) {
            AdapterItem item = adapter.get(i);
            if (item != null && item.checked) {
                list.add(item);
            }
        }
        return list;
    }

    private void enterMultiSelectMode(boolean enterFromMenu) {
        if (null != mActionBarHandler) {
            AbsListView listView;
            ArrayList<? extends AdapterItem> adapterList;
            if (mIsMyLib) {
                ViewPagerItemHolder pageItem = getCurrentPagerItem();
                if (pageItem == null) {
                    return;
                }
                listView = pageItem.listView;
                adapterList = pageItem.adapterList;
            } else {
                listView = mListView;
                adapterList = mDlnaAdapterList;
            }
            // Points the action bar at the current list and clears earlier selections.
            mActionBarHandler.setItemList(adapterList);
            mActionBarHandler.enterMultiSelect(enterFromMenu);
            mActionBarHandler.deselectAll();
            // Clicks now toggle rows, long press is off and paging is locked so the selection
            // stays on one list.
            listView.setOnItemClickListener(mListMultiSelectClickListener);
            listView.setOnItemLongClickListener(null);
            mViewPager.setPagingEnabled(false);
            mFragActivity.setTabMenuViewHide(true);
            if (listView != null) {
                listView.invalidateViews();
            }
            if (enterFromMenu) {
                if (mCurrentSortType == 3 && mIsMyLib) {
                    // Picstream counts items; the other lists count albums.
                    mActionBarHandler.setSelectedTitle(R.plurals.number_of_item_selected, 0);
                } else {
                    mActionBarHandler.setSelectedTitle(R.plurals.number_of_albums_selected, 0);
                }
            }

            // Pull to refresh is disabled in select mode
            if (mPullToRefreshAttacher != null) {
                // Pull-to-refresh is removed; addPullToRefreshView adds it back on leaving.
                mPullToRefreshAttacher.clearRefreshableViews();
            }
        }
    }

    private void leaveMultiSelectMode() {
        AbsListView listView = null;
        // Restores the long press listener for the page or the server list.
        if (mIsMyLib) {
            mFragActivity.setTabMenuViewHide(false);
            ViewPagerItemHolder pageItem = getCurrentPagerItem();
            if (pageItem != null) {
                listView = pageItem.listView;
            }
            listView.setOnItemLongClickListener(mViewPagerListOnItemLongClickListener);
        } else {
            listView = mListView;
            listView.setOnItemLongClickListener(mListOnItemLongClickListener);
        }

        if (null != mActionBarHandler) {
            mActionBarHandler.leaveMultiSelect();
        }

        // Grid clicks play the photo; list clicks open the album.
        if (listView instanceof GridView) {
            listView.setOnItemClickListener(mGridViewOnItemClickListener);
        } else {
            listView.setOnItemClickListener(mListOnItemClickListener);
        }

        mViewPager.setPagingEnabled(true);
        if (listView != null) {
            listView.invalidateViews();
        }

        updateActionFunctions();
        // Registers pull-to-refresh again after selection mode removed it.
        addPullToRefreshView();
    }

    private void showProgressDialog(boolean isCancelable) {
        // Created once; its dismiss listener clears any held menu item and stops the preview
        // browse.
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(mFragActivity, R.string.app_name, R.string.progress_msg, isCancelable);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
            // On reuse only the cancelable flag changes.
            mProgressDialog.setCancelable(isCancelable);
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

    private void save() {
        ArrayList<AdapterItem> list = getSelectList();
        // Saves the checked server items by collecting their ids through a preview with action 15.
        if (list != null) {
            AnalyticsUtil.getInstance().sendEvent("save",
                    "dlna", 0, mHasAccount);
            int size = list.size();
            String[] ids = new String[size];
            for (int i = 0; i < size; i++) {
                AdapterItem item = (AdapterItem) list.get(i);
                ids[i] = item.objectId;
            }
            startPreview(15, ids);
        }
    }

    private void share() {
        if (mIsMyLib) {
            // On My Library only the picstream tab can share; the dialog is dismissed right after
            // PhotoMenuAction.share returns.
            if (mCurrentSortType == 3) {
                AnalyticsUtil.getInstance().sendEvent("share",
                        "picstream", 0, mHasAccount);
                showProgressDialog(true);
                if (PhotoMenuAction.share(mFragActivity, getCurrentPagerItem().adapterList, mProgressDialog, true)) {
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelectMode();
                    }
                }
                dismissProgressDialog();
            }
        } else {
            AnalyticsUtil.getInstance().sendEvent("share",
                    "dlna", 0, mHasAccount);
            // Server sharing collects the selected ids through a preview with action 7; message
            // 4012 starts the share.
            ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
            if (list == null) {
                return;
            } else {
                int size = list.size();
                String[] ids = new String[size];
                for (int i = 0; i < size; i++) {
                    AdapterItem item = (AdapterItem) list.get(i);
                    ids[i] = item.objectId;
                }
                startPreview(7, ids);
            }
        }
    }

    /**
     * Added UI components for Pull to refresh
     */
    public void addPullToRefreshView() { // For Pull to refresh
        // Registers every page list and empty view, the server list and the activity's no-content
        // view with the activity's refresh listener.
        if (mPullToRefreshAttacher != null && mFragActivity != null) {
            for (ViewPagerItemHolder item : mTabListView) {
                mPullToRefreshAttacher.addRefreshableView(item.listView, mFragActivity.mOnPullToRefreshListener);
                mPullToRefreshAttacher.addRefreshableView(item.noPhotoView, mFragActivity.mOnPullToRefreshListener);
            }
            mPullToRefreshAttacher.addRefreshableView(mListView, mFragActivity.mOnPullToRefreshListener);

            View noContentView = mFragActivity.getNoContentView();
            if (noContentView != null) {
                mPullToRefreshAttacher.addRefreshableView(noContentView, mFragActivity.mOnPullToRefreshListener);
            }
        }
    }
}

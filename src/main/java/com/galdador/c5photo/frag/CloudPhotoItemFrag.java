/*
 * Shows the items of one album in a GridView and handles single tap to play, long press to
 * multi-select, and the options-menu actions on the selection. fetchData points mGlobalPhotoList
 * at the album's list and then either reads share databases directly or asks DataManager for a
 * query. mAdapterList is the list the PhotoAdapter draws: loadDataToAdapter rebuilds it from
 * mGlobalPhotoList, and messages merge or patch it in place. Asynchronous results arrive as
 * messages on mHandler, which drops all of them once mIsDestroyed is set. Thumbnails are requested
 * per position through triggerDownload and painted when a message carries the current mTimeToken.
 * The lifecycle fixes the order: onAttach takes the activity, onCreate builds the helpers,
 * onActivityCreated binds the grid, onStart creates the downloader and fetches, and onStop tears
 * the downloader, receiver and list contents down.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.AcerShareActivity;
import com.galdador.c5photo.activity.AddToAlbumActivity;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.AlbumAdapter;
import com.galdador.c5photo.frag.uicmp.DetailDialog;
import com.galdador.c5photo.frag.uicmp.PhotoAdapter;
import com.galdador.c5photo.media.PhotoDataFetcher;
import com.galdador.c5photo.receiver.PinStatusBroadcastReceiver;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.InfoGenerator;
import com.galdador.c5photo.util.PhotoMenuAction;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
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
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Grid fragment showing the photo items of an album.
 */
public class CloudPhotoItemFrag extends Fragment implements FragUtils, AlbumAdapter.DownloadThumbInterface {

    private static final String TAG = CloudPhotoItemFrag.class.getSimpleName();
    /**
     * Message codes named by this class; mHandler's switch also handles bare numeric codes and Def
     * constants posted to the same handler.
     */
    private static final int MSG_REFRESH_UI = 1;
    private static final int MSG_REFRESH_ADAPTER_LIST = 5;
    private static final int MSG_QUERY_FILTER_RESULT = 6;

    private QuickActionPopupWindow mQPopupWindow;
    private PhotoAdapter mListitemAdapter = null;
    private GridView mGridView = null;
    private PinHelper mPinHelper;
    /**
     * The album's own photo list, either mCurAlbum.photoList or a child list the album creates,
     * set in fetchData; mAdapterList is rebuilt from it, and it serves as the lock while
     * MSG_REFRESH_ADAPTER_LIST merges the two.
     */
    private ArrayList<AdapterPhotoItem> mGlobalPhotoList = null;
    /**
     * Cleared in onAttach and set by releaseRes from onDestroy; while it is true, mHandler ignores
     * every message.
     */
    private boolean mIsDestroyed = false;
    private boolean mHasAccount = false;
    /**
     * Static, so every instance of this fragment reads the same value; it is refreshed from the
     * activity's cloud state in onResume and on message 6200, and passed to
     * PhotoAdapter.updateGridItemView when a pin item is redrawn.
     */
    private static int mIoacState = 2;
    private DataManager mDataManager;
    private boolean mIsSearchResult = false;
    private ImageDownloader mImageDownloader = null;

    private Menu mMenu = null;
    private AdapterAlbumItem mCurAlbum;
    private int mCount;
    private boolean mShowPlay = false;
    private boolean mIsLib = false;
    private boolean mIsShareWithMe = false;
    private boolean mIsShareByMe = false;
    /**
     * Source of the shown album, taken from the arguments or, with none, 2 when signed in and 1
     * otherwise; source 2 gates the pin receiver, the cloud-PC id check in onStart, message 6301
     * and the sync branch of refresh.
     */
    private int mInputedAlbumSource = 1;
    /**
     * 130 after the first visible position last grew and 33 after it last shrank; handed with a
     * bound position to ImageDownloader.setBoundPos.
     */
    private int mScrollDirection = 130;
    private int mLastVisibleItem = 0;
    /**
     * Stamp given to every ImageDLCallback; message 3003 only paints a bitmap whose arg2 equals
     * this value cast to int, so renewing it drops results of requests made before the renewal.
     */
    private long mTimeToken = 0;
    /**
     * Arguments of the last startSlideShow call, kept so that message 6001 with arg1 1 can replay
     * it.
     */
    private ArrayList<AdapterItem> mListItem = null;
    private int mLastSelectedSrc, mLastSelectedPos;
    private boolean mLastSlideShowAtStartup;
    private ActionBarHandler mActionBarHandler = null;
    /**
     * -1 when no cloud PC is known; an id of 999999 from the activity shows the no-cloud-PC
     * message in onResume and blocks the refetch in message 6102.
     */
    private long mCloudPCId = -1;
    private String mDateFilterString = null;
    private String mSortString = null;
    /**
     * List drawn by PhotoAdapter, indexed by grid position; entries can be null, and clicks,
     * selection and downloads skip such entries. releaseRes sets it to null.
     */
    private ImageArrayList<AdapterPhotoItem> mAdapterList = null;
    private Dialog mProgressDialog;

    private ListOnItemClickListener mListOnItemClickListener = null;
    private MainActivity mFragActivity = null;
    /**
     * Each sliding analytics event is sent at most once while its flag is false;
     * mFirstScrollInsideAlbum is reset whenever a new album is read from the arguments.
     */
    private boolean mFirstScrollInAllPhoto;
    private boolean mFirstScrollInsideAlbum;
    private PinManager mPinManager;
    private PinStatusBroadcastReceiver mReceiver;
    private int mSourceFilter = -1;
    /**
     * Menu action held back while the selection still contains unloaded placeholders; message 6600
     * reruns onOptionsItemSelected with it, and leaving or entering multi-select or dismissing the
     * progress dialog clears it.
     */
    private MenuItem mMenuItem;
    /**
     * Priority of the thread that ran onCreate; the scroll listener restores it when scrolling
     * stops after raising it to display priority.
     */
    private int mUIThreadPriority;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DLNAContextMenuAct mDlnaContextMenuAct;

    /**
     * Handles a tap on a cell's cloud icon outside multi-select: the view tag gives the grid
     * position, the current selection is cleared, that single item is pinned or unpinned, and its
     * visible cell is redrawn.
     */
    private final View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActionBarHandler != null) {
                if (mActionBarHandler.isMultiSelect()) {
                    return;
                }
                int pos = (Integer) v.getTag();
                // A tag outside the current list, for example after the list shrank, ends the tap
                // without effect.
                if (mAdapterList == null || pos >= mAdapterList.size()
                        || pos < 0) {
                    return;
                }
                if (mPinHelper != null) {
                    mActionBarHandler.deselectAll();
                    ArrayList<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();
                    AdapterPhotoItem photo = mAdapterList.get(pos);
                    if (photo != null) {
                        photo.checked = true;
                        list.add(photo);
                    }
                    // Both icons share this listener: only the image_item_cloud id pins, and any
                    // other id removes the cached copy.
                    boolean isPin = v.getId() == R.id.image_item_cloud;
                    mPinHelper.pinPhoto(list, isPin, mCurAlbum);
                    AnalyticsUtil.getInstance().sendEvent(
                            isPin ? "download" : "remove_cache", "cloud", 0l);
                    // getChildAt counts only visible children, so the position is offset by the
                    // first visible one; position 25 with 20 first visible is child 5, and an
                    // off-screen item yields null and is not redrawn.
                    View itemView = mGridView.getChildAt(pos
                            - mGridView.getFirstVisiblePosition());
                    if (itemView != null) {
                        mListitemAdapter.updateView(
                                (PhotoAdapter.ViewHolder) itemView.getTag(),
                                photo, pos);
                    }
                }
            }
        }
    };

    /**
     * Opens a quick-action popup on the selection title that offers the opposite of the current
     * state: deselect all when everything is selected, select all otherwise.
     */
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mQPopupWindow = new QuickActionPopupWindow(v);
            mQPopupWindow.setAnimStyle(6);

            if (mActionBarHandler.isSelectAll()) {
                // The string resource id doubles as the action id that mQuickItemClickListener
                // switches on.
                mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
            } else {
                mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
            }

            mQPopupWindow.show();
        }
    };

    /**
     * Deselect all also leaves multi-select, since nothing is checked any more; select all only
     * redraws the grid.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View view, int actionId, int position) {
            mQPopupWindow.dismiss();
            switch (actionId) {
            case R.string.deselect_all:
                mActionBarHandler.deselectAll();
                mGridView.invalidateViews();
                leaveMultiSelect();
                break;

            case R.string.select_all:
                mActionBarHandler.selectAll();
                mGridView.invalidateViews();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Long press enters multi-select and then replays the press through the multi-select tap
     * listener, so the pressed item becomes the first selected. It acts only when mCount equals
     * the adapter list size and the entry is not null, and it always consumes the event.
     */
    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int pos, long id) {
            if (mAdapterList != null && mCount == mAdapterList.size()) {
                if (mAdapterList.get(pos) == null) {
                    return true;
                }
                // Passing false skips resetting the selection title to zero, since the following
                // tap sets the count to one.
                enterMultiSelect(false);
                mGridMultiSelectClickListener.onItemClick(parent, view, pos, id);
            }
            return true;
        }
    };

    /**
     * Toggles one item's checked flag while in multi-select, adding its size to or subtracting it
     * from the pin total, adjusting the selected count, swapping the check box image and updating
     * the menus. Unchecking the last item leaves multi-select.
     */
    private final AdapterView.OnItemClickListener mGridMultiSelectClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {
            if (mAdapterList == null || mAdapterList.size() <= pos) {
                return;
            }
            AdapterItem item = mAdapterList.get(pos);
            if (item != null) {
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
                AdapterItem.changeCheckBoxRes(imgCheckBox, item.checked);

                mActionBarHandler.updateMenus();

                if (mActionBarHandler.getSelectedCount() == 0) {
                    leaveMultiSelect();
                }
            }
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            leaveMultiSelect();
        }
    };

    /**
     * Tracks the scroll direction for thumbnail loading, frees bitmaps far from the viewport,
     * raises the thread priority while scrolling, shows the fast-scroll thumb during a fling, and
     * sends each sliding analytics event once.
     */
    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        private int mLastCleanPos = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (mLastVisibleItem != firstVisibleItem) {
                // Direction changes only when the first visible position actually moves; moving
                // from 10 to 14 gives 130, and from 14 to 10 gives 33.
                mScrollDirection = mLastVisibleItem < firstVisibleItem ? 130 : 33;
                // Out-of-view bitmaps are cleared only after the first visible position has moved
                // more than a screenful since the last clean; with 12 visible items, moving from 0
                // to 13 cleans and sets the mark to 13.
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem,
                            visibleItemCount, mAdapterList);
                }
                // The bound is the leading edge of the scroll: the first visible position while
                // moving toward 130, otherwise first plus visible count, e.g. 30 plus 12 gives 42.
                if (mImageDownloader != null) {
                    mImageDownloader
                            .setBoundPos(
                                    mScrollDirection == 130 ? firstVisibleItem
                                            : firstVisibleItem
                                                    + visibleItemCount,
                                    mScrollDirection);
                }
            }
            mLastVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The pending job that hides the fast-scroll thumb is cancelled on every state change
            // and posted again 500 ms after the grid goes idle, so the thumb stays while scrolling
            // continues.
            mDisableFastScroll.setListView(view);
            mHandler.removeCallbacks(mDisableFastScroll);
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // setThreadPriority applies to the calling thread, which here is the UI thread
                // that raised its priority when scrolling began.
                android.os.Process.setThreadPriority(mUIThreadPriority);
                mHandler.postDelayed(mDisableFastScroll, mDelayDisableFastScroll);
            } else {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    view.setFastScrollEnabled(true);
                }

                // sliding analytics
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        && mFragActivity.getDataAccessService() != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("deviceBrand", android.os.Build.BRAND);
                    // Library albums report the item count under a key chosen by the activity's
                    // source filter (2, 1 or any other value); other albums report only the device
                    // brand.
                    if (mCurAlbum != null && mCurAlbum.collectionId != null
                            && mCurAlbum.collectionId.equals("Library")) {
                        if (!mFirstScrollInAllPhoto) {
                            if (mFragActivity.mCurrentSourceFilter == 2) {
                                map.put("photoAmountCloud",
                                        Integer.toString(mAdapterList.size()));
                            } else if (mFragActivity.mCurrentSourceFilter == 1) {
                                map.put("photoAmountLocal",
                                        Integer.toString(mAdapterList.size()));
                            } else {
                                map.put("photoAmountTotal",
                                        Integer.toString(mAdapterList.size()));
                            }

                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "sliding_all_photo",
                                            map);
                            mFirstScrollInAllPhoto = true;
                        }

                    } else {
                        if (!mFirstScrollInsideAlbum) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "sliding_inside_album",
                                            map);
                            mFirstScrollInsideAlbum = true;
                        }
                    }
                }
            }
        }

        private Toast mTimelineToast;
        private TextView mToastText;
        private SimpleDateFormat mTimelineDateFormat = new SimpleDateFormat(
                "yyyy / MM", Locale.getDefault());
        private static final int mDelayDisableFastScroll = 500;

        private void initToast() {
            mTimelineToast = new Toast(mFragActivity);
            LayoutInflater inflater = (LayoutInflater) mFragActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastRoot = inflater.inflate(R.layout.timeline_toast, null);
            mTimelineToast.setView(toastRoot);
            mToastText = (TextView) toastRoot.findViewById(R.id.timeline_text);

            mTimelineToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    0, 30);
            mTimelineToast.setDuration(Toast.LENGTH_SHORT);

        }

        // A single reusable runnable: setListView points it at the grid before each post, and
        // removeCallbacks cancels the earlier post, so only the latest one runs.
        private DisableFastScroll mDisableFastScroll = new DisableFastScroll();

        class DisableFastScroll implements Runnable {
            private AbsListView mView;

            public void setListView(AbsListView view) {
                mView = view;
            }

            @Override
            public void run() {
                mView.setFastScrollEnabled(false);
            }

        }
    };

    /**
     * Dispatches every message posted to mHandler, whether it carries one of this class's own
     * codes, a bare number or a Def constant.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // if fragment already destroyed, return this message
            if (mIsDestroyed) {
                return;
            }

            int fv, lv;
            switch (msg.what) {
            case MSG_REFRESH_UI:
                refreshUi();
                break;
            // Merges a finished query into the adapter list, only when obj is Boolean true. It
            // renews the token and finishes the downloader, fills an empty adapter list from the
            // global list, drops items whose refreshType is 1, inserts global items that are still
            // missing, resets the album cover, and notifies the adapter.
            case MSG_REFRESH_ADAPTER_LIST:
                if (mGlobalPhotoList != null && mImageDownloader != null) {
                    synchronized (mGlobalPhotoList) {
                        Boolean nowIsFinish = (Boolean) msg.obj;
                        if (nowIsFinish != null && nowIsFinish) {
                            // Renewing the token here makes later thumbnail messages stamped with
                            // the old token fail the check in message 3003.
                            synchronized (mImageDownloader) {
                                mTimeToken = System.currentTimeMillis();
                                ImageDLCallback.setToken(mTimeToken);
                                mImageDownloader.finish();
                            }

                            int dataSize = mAdapterList.size();
                            if (dataSize == 0) {
                                if (mGlobalPhotoList.size() > 0) {
                                    loadDataToAdapter(mGlobalPhotoList);
                                }
                            }

                            // Walks backwards so that removing an entry does not shift the indexes
                            // still to visit.
                            for (int i = mAdapterList.size() - 1; i >= 0; i--) {
                                AdapterPhotoItem thumb = mAdapterList.get(i);
                                if (thumb.refreshType == 1) {
                                    mAdapterList.remove(thumb);
                                }
                            }

                            int size = mGlobalPhotoList.size();
                            // Missing items go in at their index in the global list; with global
                            // A,B,C and adapter A,C, B is inserted at index 1. The contains test
                            // uses the items' equals.
                            for (int i = 0; i < size; i++) {
                                AdapterPhotoItem thumb = mGlobalPhotoList.get(i);
                                if (mAdapterList.contains(thumb)) {
                                    continue;
                                }
                                mAdapterList.add(i, thumb);
                            }
                            // The album is taken from the first global item's parent, falling back
                            // to the first adapter item when the global list is empty.
                            AdapterAlbumItem curAlbum = null;
                            if (mGlobalPhotoList.size() > 0) {
                                curAlbum = mGlobalPhotoList.get(0).parent;
                            } else if (mAdapterList.size() > 0) {
                                curAlbum = mAdapterList.get(0).parent;
                            }

                            // When the album's refreshType is 2, its cover bitmap is recycled and
                            // dropped and the type reset to 0, so later merges leave the cover
                            // alone.
                            if (curAlbum != null
                                    && curAlbum.photoList != null
                                    && curAlbum.refreshType == 2) {
                                if (curAlbum.bitmap != null
                                        && !curAlbum.bitmap.isRecycled()) {
                                    curAlbum.bitmap.recycle();
                                    curAlbum.bitmap = null;
                                }
                                curAlbum.refreshType = 0;
                            }
                            mListitemAdapter.notifyDataSetChanged();
                            mCount = mAdapterList.size();
                            handleEmptyAlbum();
                        }
                    }

                }
                break;
            // Date list built on queryDataFilter's thread, handed to the activity's date filter
            // here on the handler's thread.
            case MSG_QUERY_FILTER_RESULT: {
                ArrayList<String> filterList = (ArrayList<String>) msg.obj;
                if (filterList != null) {
                    mFragActivity.updateDateFilter(filterList);
                }
                break;
            }
            // Redraws through notifyDataSetChanged and stops the pull-to-refresh spinner.
            case 3001:
                if (mListitemAdapter != null) {
                    mListitemAdapter.notifyDataSetChanged();
                }
                setRefreshDisable();
                break;
            case 3002:
                if (mGridView != null) {
                    mGridView.invalidateViews();
                }
                break;
            // Paints a downloaded thumbnail for position arg1 with token arg2; obj is either an
            // ImageDLItem or a bare Bitmap. It is dropped when the position is past the list, the
            // item lacks its views, the token is stale, the bitmap is missing or recycled, or the
            // cell is off screen.
            case 3003: {
                int pos = msg.arg1;
                if (pos >= mAdapterList.size()) break;
                AdapterPhotoItem currItem = mAdapterList.get(pos);
                int tokenTag = msg.arg2;

                if (currItem == null || currItem.imageThumbnail == null
                        || currItem.imageBackground == null
                        || tokenTag != (int) mTimeToken) {
                    break;
                }

                Bitmap btMap;
                if (msg.obj instanceof ImageDLItem) {
                    btMap = ((ImageDLItem) msg.obj).bitmap;
                } else {
                    btMap = (Bitmap) msg.obj;
                }
                if (btMap == null || btMap.isRecycled()) break;
                if (pos < mGridView.getFirstVisiblePosition()
                        || pos > mGridView.getLastVisiblePosition()) {
                    return;
                }
                // Position 0 looks up its ImageView again in the visible child and stores it back
                // on the item before drawing; other positions draw into the ImageView already
                // recorded on the item.
                if (pos != 0) {
                    currItem.imageThumbnail.setImageBitmap(btMap);
                } else {
                    View v = mGridView.getChildAt(pos - mGridView
                            .getFirstVisiblePosition());
                    if (v != null) {
                        currItem.imageThumbnail = (ImageView) v
                                .findViewById(R.id.id_PhotoThumb);
                        if (currItem.imageThumbnail != null) {
                            currItem.imageThumbnail
                                    .setImageBitmap(btMap);
                        }
                    }
                }
                break;
            }
            // Replays a selection action chosen by arg1: 2 pins the selection, 1 repeats the last
            // startSlideShow call, 3 deletes and 6 shares. Multi-select is left afterwards
            // whichever action ran.
            case 6001:
                Log.i(TAG, "receive Config.MSG_IOAC_WAKE_UP_SUCCESS, arg1 = "
                        + msg.arg1 + ", arg2 = " + msg.arg2);
                if (msg.arg1 == 2) {
                    mPinHelper.pinPhoto(mActionBarHandler.getSelectedItems(),
                            true, mCurAlbum);
                } else if (msg.arg1 == 1) {
                    startSlideShow(mLastSelectedSrc, mLastSelectedPos,
                            mListItem, mLastSlideShowAtStartup);
                } else if (msg.arg1 == 3) {
                    delete();
                } else if (msg.arg1 == 6) {
                    share();
                }

                if (mActionBarHandler.isMultiSelect()) {
                    leaveMultiSelect();
                }
                break;
            // Stops the spinner and rereads the cloud PC id; for arg1 1 with an id other than
            // 999999 the album is fetched again.
            case 6102: {
                int type = msg.arg1;
                setRefreshDisable();
                mCloudPCId = mFragActivity.getCloudPCId();
                if (mCloudPCId != 999999L && type == 1) {
                    fetchData();
                }
                break;
            }
            // Picks up a new cloud state and redraws every visible cell with it.
            case 6200:
                mIoacState = mFragActivity.getCloudState();
                mGridView.invalidateViews();
                break;
            // obj must be a Long holding the new cloud PC id.
            case 6300: {
                long cloudId = (Long) msg.obj;
                onPSNEvent(true, cloudId);
                break;
            }
            // Only cloud albums (source 2) react, treating the event as a change to an unknown PC.
            case 6301:
                if (mInputedAlbumSource == 2) {
                    onPSNEvent(true, -1);
                }
                break;
            case 6400:
                fetchData();
                break;
            case 6502:
                startRefreshDataFetcherQueryCount();
                break;
            // Replaces a run of adapter entries with freshly loaded items, with arg1 as the start
            // and obj as the list. The album with flag 0 rebuilds the whole UI instead, and an
            // album item as obj is ignored. After the run is replaced, any deferred menu action is
            // retried.
            case 6600:
                if (mCurAlbum == null) {
                    break;
                }
                if (msg.obj instanceof AdapterAlbumItem) {
                    L.e(TAG, "msg.obj instanceof AdapterAlbumItem return");
                    break;
                }
                if (mCurAlbum.flag == 0) {
                    refreshUi();
                } else if (mAdapterList != null
                        && msg.arg1 < mAdapterList.size() && msg.obj != null
                        && mGridView != null) {
                    ArrayList<AdapterPhotoItem> list = (ArrayList<AdapterPhotoItem>) msg.obj;
                    int start = msg.arg1;
                    int leng = list.size();
                    int end = 0;
                    // The run must be non-empty and end inside the list: start 40 with 20 items
                    // needs at least 60 entries, and end becomes 60.
                    if (leng <= 0 || (end = start + leng) > mAdapterList.size()) break;
                    for (int i = 0; i < leng; i++) {
                        int replacePos = i + start;
                        AdapterPhotoItem oldItem = mAdapterList
                                .get(replacePos);
                        AdapterPhotoItem newItem = list
                                .get(i);
                        // The old bitmap moves to the new item only when the id, the objectId
                        // (null on the old item counts as a match) and the orientation agree; the
                        // old reference is cleared so only the new item holds it. Otherwise the
                        // old bitmap is cleaned.
                        if (oldItem != null) {
                            if (oldItem.id == newItem.id) {
                                if (oldItem.objectId == null
                                        || oldItem.objectId
                                                .equals(newItem.objectId)) {
                                    if (oldItem.orientation == newItem.orientation) {
                                        newItem.bitmap = oldItem.bitmap;
                                        oldItem.bitmap = null;
                                    } else {
                                        ImageDLItem.cleanBitmap(oldItem);
                                    }
                                } else {
                                    ImageDLItem.cleanBitmap(oldItem);
                                }
                            } else {
                                ImageDLItem.cleanBitmap(oldItem);
                            }
                            newItem.checked = oldItem.checked;
                        }
                        // In multi-select, a selected placeholder at this position also checks the
                        // new item; the result of removeSelectedNullItem is ORed into the
                        // inherited state.
                        if (mActionBarHandler != null
                                && mActionBarHandler.isMultiSelect()) {
                            newItem.checked |= mActionBarHandler
                                    .removeSelectedNullItem(replacePos);
                        }
                        mAdapterList.set(replacePos, newItem);
                        // The first item with mediaType 0 turns on the play option and rebuilds
                        // the menu once.
                        if (!mShowPlay && newItem.mediaType == 0) {
                            mShowPlay = true;
                            mFragActivity.refreshMenu(CloudPhotoItemFrag.this,
                                    mMenu);
                        }
                    }

                    if (mCurAlbum.flag == 0) {
                        Collections.sort(
                                mAdapterList,
                                new AdapterPhotoItem.PhotoDateComparator(
                                        mFragActivity
                                                .getString(R.string.filter_new_to_old)
                                                .equals(mSortString)));
                    }

                    // The run touches the screen when either end is at or after the first visible
                    // position and either end is at or before the last; only cells that exist as
                    // children are redrawn.
                    fv = mGridView.getFirstVisiblePosition();
                    lv = mGridView.getLastVisiblePosition();
                    if ((start >= fv || end >= fv)
                            && (start <= lv || end <= lv)) {
                        // refresh the visible views of the replaced items
                        if (mListitemAdapter != null) {
                            for (int i = start; i < end; i++) {
                                View v = mGridView.getChildAt(i
                                        - mGridView.getFirstVisiblePosition());
                                if (v != null) {
                                    mListitemAdapter.updateView(
                                            (PhotoAdapter.ViewHolder) v.getTag(),
                                            mAdapterList.get(i), i);
                                }
                            }
                        }
                    }
                }
                // Retries the action that onOptionsItemSelected deferred while placeholders were
                // selected; it defers itself again if some are still missing.
                if (mMenuItem != null) {
                    onOptionsItemSelected(mMenuItem);
                }
                break;
            // Count result in arg1: it stops the spinner and requeries the date filter. An
            // unchanged count only renews the token and redraws; a new count is stored, passed to
            // the adapter as the preview count, and reported to analytics when positive.
            case 6601:
                setRefreshDisable();
                queryDataFilter();

                if (mCount == msg.arg1) {
                    resetTimeToken();
                    refreshUi();
                    mPinManager.clearDownloadingItem();
                    break;
                }

                if (mListitemAdapter != null) {
                    mCount = msg.arg1;
                    mListitemAdapter.setPreviewCount(mCount, mInputedAlbumSource);
                    if (mCount > 0) {
                        AnalyticsUtil.getInstance().sendEvent("total_count",
                                "library", mCount);
                    }
                }
                mPinManager.clearDownloadingItem();
                refreshUi();

                break;
            case 9998:
                fetchData();
                break;
            // obj holds the text to toast; with a null obj there is no toast and no refetch, but
            // the selection and the progress dialog opened by delete are still closed.
            case Def.MSG_DELETE_PHOTO_COMPLETE:
                if (msg.obj != null) {
                    Toast.makeText(mFragActivity, (String) msg.obj,
                            Toast.LENGTH_SHORT).show();
                    fetchData();
                }
                if (mActionBarHandler.isMultiSelect()) {
                    leaveMultiSelect();
                }
                dismissProgressDialog();
                break;
            case Def.MSG_FILEOBSERVER_CHANGE:
                if (mCurAlbum != null
                        && mCurAlbum.flag == 3) {
                    fetchData();
                }
                break;
            // Redraws one visible pin cell with the current cloud state and whether multi-select
            // is off; positions outside the visible range are ignored.
            case Def.MSG_UPDATE_PIN_ITEM: {
                int pos = msg.arg1;
                if (pos >= 0 && mGridView != null
                        && pos >= mGridView.getFirstVisiblePosition()
                        && pos <= mGridView.getLastVisiblePosition()) {
                    AdapterPhotoItem item = mAdapterList.get(pos);
                    if (item != null) {
                        View view = mGridView.getChildAt(pos
                                - mGridView.getFirstVisiblePosition());
                        if (view != null) {
                            PhotoAdapter.updateGridItemView(
                                    (PhotoAdapter.ViewHolder) view.getTag(), item,
                                    mIoacState,
                                    !mActionBarHandler.isMultiSelect());
                        }
                    }
                }
                break;
            }
            case Def.MSG_UPDATE_EXT_CAMERA_BID:
                if (mCurAlbum != null
                        && mCurAlbum.flag == 0) {
                    fetchData();
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * The host must be a MainActivity, since the cast throws otherwise. Clearing mIsDestroyed lets
     * a reattached fragment handle messages again, and any multi-select left in the activity's
     * action-bar handler is ended.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFragActivity = (MainActivity) activity;
        mIsDestroyed = false;
        mActionBarHandler = mFragActivity.getActionBarHandler();
        if (mActionBarHandler != null) {
            mActionBarHandler.leaveMultiSelect();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PinHelper is built first because DataManager takes it; both report through mHandler.
        mPinHelper = new PinHelper(mFragActivity, mHandler);
        mPinManager = new PinManager(mFragActivity);
        mDataManager = new DataManager(mHandler, mFragActivity, mPinHelper);

        mAdapterList = new ImageArrayList<AdapterPhotoItem>();
        // The adapter receives mAdapterList, the action-bar handler, this fragment twice and the
        // cloud icon listener, so icon taps and thumbnail requests come back here.
        mListitemAdapter = new PhotoAdapter(mFragActivity, mAdapterList,
                mActionBarHandler, this, this, mCloudIconClickListener);

        mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        // Sign-in state at creation; onResume relaunches the app through the activity when it no
        // longer matches.
        mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
    }

    /**
     * Arguments are read here, before onStart needs mCurAlbum and the album source.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getIntentInfo();
        return inflater.inflate(R.layout.photo_grid_view_main, container, false);
    }

    /**
     * setupUI finds the grid through the activity, so it runs once the activity's views exist; the
     * sort defaults to new-to-old when the activity has none.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setupUI();

        if (mFragActivity.mCurrentSortString == null) {
            mFragActivity
                    .mCurrentSortString = getString(R.string.filter_new_to_old);
        }
        
        mSwipeRefreshLayout = (SwipeRefreshLayout)mFragActivity.findViewById(R.id.swipeRefreshLayout);
        mFragActivity.setSwipeRefreshLayout(mSwipeRefreshLayout);
    }

    /**
     * Does nothing while the welcome page shows. Otherwise it wires the selection title buttons,
     * configures the filters, builds a new ImageDownloader (onStop destroys it), checks the cloud
     * PC for cloud albums, becomes the top fragment, starts DataManager, picks the source filter,
     * registers the pin receiver and fetches.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        if(mFragActivity.getIsShowWelcomePage()) {
            L.i(TAG, "show welcom page , don't ececute below code.");            
        } else {
            if (mActionBarHandler != null) {
                mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
                mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
            }

            mFragActivity.setFilterHide(false);
            mFragActivity.showDateFilter(true);
            mFragActivity.showAlphabetFilter(false);

            mImageDownloader = new ImageDownloader(mFragActivity, true,
                    2, 0, 5);

            mImageDownloader.setThumbCropType(1);
            // Thumbnails are square, 148 dp on phones and 180 dp otherwise, scaled by density; at
            // density 2.0 a phone requests 296 by 296.
            float density =  Graphic.getDensity(mFragActivity);
            if (Sys.isPhone(mFragActivity)) {
                mImageDownloader.setThumbResolutionSize((int)(148.0f*density),(int)(148.0f*density));
            } else {
                mImageDownloader.setThumbResolutionSize((int)(180.0f*density),(int)(180.0f*density));
            }
            mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());
            // Applies the current token so callbacks created after this restart pass the check in
            // message 3003.
            ImageDLCallback.setToken(mTimeToken);

            mListitemAdapter.notifyDataSetChanged();
            // Cloud albums relaunch when the activity reports that the cloud PC id changed,
            // returning before anything is fetched or registered.
            if (mInputedAlbumSource == 2
                    && mFragActivity.checkCloudPCIdChange()) {
                if (mFragActivity != null) {
                    mFragActivity.relaunchAp();
                }
                return;

            }
            // refreshUi does nothing unless this is the top fragment, so this has to happen before
            // fetchData.
            FragComponent.setTopFragment(CloudPhotoItemFrag.this);
            mCloudPCId = attachFragInfo(mFragActivity, mHandler);

            mDataManager.setIsSignIn(Sys.isSignedInAcerCloud(mFragActivity));
            mDataManager.onStart();
            mDataManager.getSpecificAlbum("Library",
                    Sys.isSignedInAcerCloud(mFragActivity));
            initLib();

            if (mCurAlbum != null) {
                // Filter type 2 for local albums (source 1), 0 for albums with flag 1, and 1 for
                // any other album.
                if (mInputedAlbumSource == 1) {
                    mFragActivity
                            .showSourceFilterByType(2);
                } else if (mCurAlbum.flag == 1) {
                    mFragActivity
                            .showSourceFilterByType(0);
                } else {
                    mFragActivity
                            .showSourceFilterByType(1);
                }
            }

            registerPinReceiver();
            boolean enableRefresh = false;
            if (mInputedAlbumSource == 1
                    && enableRefresh) {
                if (mGlobalPhotoList != null
                        && mGlobalPhotoList.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_REFRESH_UI);
                }
                startRefreshDataFetcherQueryPhotoList();
            }
            fetchData();

            if (mHasAccount) {
                // track album access
                AnalyticsUtil.getInstance().sendEvent(
                        "category_access",
                        Def.getCategoryAccessLabel(mCurAlbum), 0l);
            }
            
        }
    }
    
    /**
     * Lets a caller on another thread run fetchData on the UI thread, where it touches the adapter
     * and the views.
     */
    public void fetchDataOnUIThread() {
    	mFragActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				fetchData();
			}
		});
    }

    /**
     * Drops queued DataManager requests, shows what the album already holds, copies the activity's
     * sort, date and source filters, then loads. Share albums read their items from the share
     * databases right here; the Library collection goes to DataManager.queryAllPhotos and any
     * other album to querySecondLevel, whose results are not applied in this method.
     */
    private void fetchData() {
        L.i(TAG, "start fetchData()...");
        mDataManager.clearRequestQueue();

        if (mCurAlbum != null) {
            if (mCurAlbum.photoList != null) {
                mGlobalPhotoList = mCurAlbum.photoList;
            } else {
                mGlobalPhotoList = mCurAlbum.createChildList();
            }

            // A non-empty list is shown at once; an empty album with flag 0 shows the no-content
            // view instead.
            if (mGlobalPhotoList.size() > 0) {
                refreshUi();
            } else if (mCurAlbum.flag == 0) {
                handleEmptyAlbum();
            }

            mSortString = mFragActivity.mCurrentSortString;
            mDateFilterString = mFragActivity.mCurrentDateFilterString;
            mSourceFilter = mFragActivity.mCurrentSourceFilter;

            // -1 with no sort string; A - Z gives 0, Z - A 1, the old-to-new text 3, and any other
            // text, new-to-old included, 2. Only the share database reads use it.
            int orderBy = -1;
            if (mSortString != null) {
                if (mSortString.equals("A - Z")) {
                    orderBy = 0;
                } else if (mSortString.equals("Z - A")) {
                    orderBy = 1;
                } else if (mSortString.equals(mFragActivity
                        .getString(R.string.filter_old_to_new))) {
                    orderBy = 3;
                } else {
                    orderBy = 2;
                }
            }

            // Share albums rebuild photoList in place from the database, sorted and date-filtered
            // there, and set the preview count to the new size before redrawing.
            if(mIsShareByMe){
                queryDataFilter();
                mCurAlbum.photoList.clear();
                mCurAlbum.updateChildCacheCount();
                ArrayList<AdapterPhotoItem> list = ShareDBManager.ShareItemDBManager.getSharePhotoItem(mFragActivity, mCurAlbum.shareAlbumId,orderBy,mDateFilterString);
                mCurAlbum.photoList.addAll(list);
                mCurAlbum.updateChildCacheCount();
                if (mListitemAdapter != null) {
                    mListitemAdapter.setPreviewCount(mCurAlbum.photoList.size(), mInputedAlbumSource);
                }
                refreshUi();
            }else if(mIsShareWithMe){
                queryDataFilter();
                mCurAlbum.photoList.clear();
                mCurAlbum.updateChildCacheCount();
                ArrayList<AdapterPhotoItem> list = ShareDBManager.ShareWithMeItemDBManager.getShareWithMePhotoItem(mFragActivity, mCurAlbum.shareAlbumId,mCurAlbum.sharerEmail,orderBy,mDateFilterString);
                mCurAlbum.photoList.addAll(list);
                mCurAlbum.updateChildCacheCount();
                if (mListitemAdapter != null) {
                    mListitemAdapter.setPreviewCount(mCurAlbum.photoList.size(), mInputedAlbumSource);
                }
                refreshUi();
            }else if (mCurAlbum.collectionId.equals("Library")) {
                // album for all photos
                if (mCurAlbum.flag == 0) {
                    // The flag-0 album is emptied and shown empty before the query so old items
                    // don't linger.
                    mCurAlbum.photoList.clear();
                    mCurAlbum.updateChildCacheCount();
                    mAdapterList.clear();
                    refreshUi();
                }

                mDataManager.queryAllPhotos(mCurAlbum, mInputedAlbumSource,
                        mDateFilterString, mSortString, mSourceFilter);

            } else {
                mDataManager.querySecondLevel(mCurAlbum,
                        mInputedAlbumSource, mDateFilterString, mSortString);
            }
        }
    }

    /**
     * Stops share downloads and leaves multi-select so the selection does not survive the pause.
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
     * Relaunches when the sign-in state differs from the one seen in onCreate. Otherwise it resets
     * the action bar, redraws only when the cloud state changed, and, once the activity is ready,
     * shows the no-cloud-PC message for id 999999.
     */
    @Override
    public void onResume() {
        super.onResume();
        // relaunch when the sign-in state has changed
        if (Sys.isSignedInAcerCloud(mFragActivity) != mHasAccount) {
            mFragActivity.relaunchAp();
            return;
        }

        setActionBar();
        int state = mIoacState;
        mIoacState = mFragActivity.getCloudState();
        if (state != mIoacState) {
            mGridView.invalidateViews();
        }

        mCloudPCId = mFragActivity.getCloudPCId();

        if (mFragActivity.isReady()) {
            if (mCloudPCId == 999999L) {
                mFragActivity.showNoCloudPCMsg(true);
            } else {
                mFragActivity.showNoCloudPCMsg(false);
            }
        }
    }

    @Override
    public void onStop() {
        // 1. unregiste listener.
        unregistePinReceiver();

        // Downloading marks are cleared before the receiver's messages and the downloader go away.
        mPinManager.clearDownloadingItem();

        // 2. remove handler msg
        removeHandlerMsg();
        mDataManager.onStop();

        /* destroy ImageDownloader */
        if (mImageDownloader != null) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }

        // Clear the thumbnail of the first grid view if it isn't bound to
        // the first item.
        if (mAdapterList != null && mAdapterList.size() > 0) {
            View v = mGridView.getChildAt(0);
            if (v != null) {
                ImageView imageThumbnail = (ImageView) v
                        .findViewById(R.id.id_PhotoThumb);
                if (imageThumbnail != null
                        && mAdapterList.get(0).imageThumbnail != imageThumbnail) {
                    imageThumbnail.setImageBitmap(null);
                }
            }
            // The adapter is emptied here, so the grid shows nothing until the next onStart fetch
            // fills it again.
            mAdapterList.clear();
            mListitemAdapter.notifyDataSetChanged();
        }

        // 3. Transfer information between different fragment.
        detachFragInfo(mFragActivity, mHandler);

        super.onStop();
    }

    /**
     * Without an action-bar handler the superclass is not called and the play-to item is not
     * handed over.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        if (mActionBarHandler != null) {
            mActionBarHandler.updateMenus();
        } else {
            return;
        }
        super.onCreateOptionsMenu(menu, inflater);
        if (mFragActivity != null) {
            mFragActivity.setPlayToMenuItem(menu.findItem(24));
        }
        mPinManager.getQueueSize();
    }

    /**
     * Dispatches on bare menu item ids. In multi-select, any action but 18 and 11 waits while the
     * selection holds placeholders: the item is kept, a cancelable progress dialog shows, and
     * false is returned. Branches that break end with a menu refresh and the superclass call;
     * branches that return skip both.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (mActionBarHandler == null) {
            return true;
        }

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
        case android.R.id.home:
            // Compares against the localised library name: any other album goes back, the library
            // opens the drawer.
            if (mCurAlbum.name.compareTo(getString(R.string.album_name_library)) != 0) {
                mFragActivity.onBackPressed();
            } else {
                mActionBarHandler.showDrawer();
            }
            break;

        case 36:
            mFragActivity.startImportPhotoActivity();
            break;

        case 17:
            enterMultiSelect(true);
            break;

        case 18:
            // Slideshow of the whole album from position 0, with slideshowAtStartup true.
            startSlideShow(mInputedAlbumSource, 0, mCurAlbum.photoList, true);
            break;

        // Plays only the selected items, then leaves multi-select whether anything was selected or
        // not.
        case 11:
            if (mActionBarHandler.isMultiSelect()) {
                ArrayList<AdapterItem> selectedItem = mActionBarHandler
                        .getSelectedItems();
                if (selectedItem != null && selectedItem.size() > 0) {
                    startSlideShow(mInputedAlbumSource, 0, selectedItem, true);
                }
            }
            leaveMultiSelect();
            return true;

        case 29:
            fetchData();
            break;

        // Id 0 pins every selected item; id 19 removes cached copies but skips camera-event and
        // syncing items. A negative result from pinPhoto keeps the selection and skips the menu
        // refresh.
        case 0:
        case 19: {
            ArrayList<AdapterItem> selList = mActionBarHandler
                    .getSelectedItems();
            boolean isPin = id == 0;
            ArrayList<AdapterItem> actionList = new ArrayList<AdapterItem>();
            if (!isPin) {
                for (AdapterItem selectedItem : selList) {
                    if (((AdapterPhotoItem)selectedItem).isCameraEventItem()
                            || ((AdapterPhotoItem)selectedItem).isPicstreamSyncingItem()) {
                        continue; // skip camera event and syncing items
                    }
                    actionList.add(selectedItem);
                }
            } else {
                for (AdapterItem selectedItem : selList) {
                    actionList.add(selectedItem);
                }
            }

            AnalyticsUtil.getInstance().sendEvent(
                    isPin ? "download" : "remove_cache", "cloud", 0l);
            int accessCount = mPinHelper.pinPhoto(actionList, isPin, mCurAlbum);
            if (accessCount >= 0) {
                if (mActionBarHandler.isMultiSelect()) {
                    leaveMultiSelect();
                }
            } else {
                return true;
            }
            break;
        }
        case 8:
            AnalyticsUtil.getInstance().sendEvent("delete",
                    Def.getOperationLabel(mCurAlbum), 0l);
            delete();
            return true;
        case 7:
            AnalyticsUtil.getInstance().sendEvent("share",
                    Def.getOperationLabel(mCurAlbum), 0l);
            share();
            leaveMultiSelect();
            return true;
        case 39:
            saveShareWithMe();
            break;
        case 31:
            AnalyticsUtil.getInstance().sendEvent("acer_share", "acer_share_1", 0l);
            acerShare();
            break;
        case 12:
            AnalyticsUtil.getInstance().sendEvent("detail",
                    Def.getOperationLabel(mCurAlbum), 0l);
            leaveMultiSelect();
            showDetailDialog((AdapterPhotoItem) mActionBarHandler
                    .getFirstSelectedItem());
            break;
        case 16: {
            AdapterPhotoItem checkItem = (AdapterPhotoItem) mActionBarHandler
                    .getFirstSelectedItem();
            PhotoMenuAction.setAs(mFragActivity, checkItem.url);
            leaveMultiSelect();
            return true;
        }
        // Dialog type 0 for album source 10, 3 for a non-library album whose flag is not 0, and 1
        // otherwise.
        case 13:
            if (mCurAlbum.source == 10) {
                mFragActivity.showConfirmDeleteDialog(0);
            } else if (!mCurAlbum.collectionId.equals("Library")
                    && mCurAlbum.flag != 0) {
                mFragActivity.showConfirmDeleteDialog(3);
            } else {
                mFragActivity.showConfirmDeleteDialog(1);
            }
            break;
        // Only albums with source 9 show a dialog, with type 4.
        case 40: {
            if (mCurAlbum.source == 9) {
                mFragActivity.showConfirmDeleteDialog(4);
            }
            break;
        }
        case 21:
            mFragActivity.enterTransmissionActivity();
            break;

        case 37:
        case 38: {
            item.getTitle().toString();
            // The item title decides: exactly the new-to-old text selects new-to-old and any other
            // title old-to-new; fetchData then reads the new sort from the activity.
            if (item.getTitle().toString().compareTo(getString(R.string.filter_new_to_old)) == 0) {
                mFragActivity.mCurrentSortString = getString(R.string.filter_new_to_old);
            } else {
                mFragActivity.mCurrentSortString = getString(R.string.filter_old_to_new);
            }
            fetchData();
            break;
        }
        case 34:
            editShareAlbumRecipients();
            break;
        case 9:
            return true;
        // Only items with source 2 go into AddToAlbumActivity's static list, which is cleared
        // first; the activity starts only when checkNetworkAndIOAC passes.
        case 26: {
            if (mFragActivity.checkNetworkAndIOAC(2, 0,
                    null)) {
                AddToAlbumActivity.sSelectedPhotoList.clear();
                ArrayList<AdapterItem> selectedPhotoList = mActionBarHandler
                        .getSelectedItems();
                for (AdapterItem photo : selectedPhotoList) {
                    if (photo.source == 2) {
                        AddToAlbumActivity.sSelectedPhotoList.add(photo);
                    }
                }
                Intent intent = new Intent(mFragActivity,
                        AddToAlbumActivity.class);
                startActivity(intent);
            }
            break;
        }
        case 28:
            mFragActivity
                    .startSettingActivityForResult(2);
            break;
        case 1:
            mFragActivity.startWelcome(0);
            break;
        case 5:
            mFragActivity
                    .startSettingActivityForResult(-1);
            break;
        default:
            break;
        }
        mFragActivity.refreshMenu(this, mMenu);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the date filter list on a new thread and posts it as MSG_QUERY_FILTER_RESULT. The
     * branch is chosen in order by album source 10, source 9, the Library collection, source 1,
     * and otherwise the album's own collection. Null or empty results are not posted.
     */
    private void queryDataFilter() {
        if (mCurAlbum == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                ArrayList<String> filterList = null;
                if (mCurAlbum != null && mCurAlbum.source == 10) {
                    L.d(TAG, "[MEDIA_SOURCE_SHARE_BY_ME] date filter query data!");
                    // All branches but the last fill a new list and publish it as the static list
                    // in MainActivity. The message carries a published list, and a later query
                    // replaces it rather than refilling it.
                    ArrayList<String> dates = new ArrayList<String>();

                    dates.addAll(ShareDBManager.ShareItemDBManager.getDateFilter(
                            mFragActivity, mCurAlbum.shareAlbumId));
                    MainActivity.sDateFilterArrayList = dates;

                    filterList = MainActivity.sDateFilterArrayList;
                } else if (mCurAlbum != null && mCurAlbum.source == 9) {
                    L.d(TAG, "[MEDIA_SOURCE_SHARE_WITH_ME] date filter query data!");
                    ArrayList<String> dates = new ArrayList<String>();

                    dates.addAll(ShareDBManager.ShareWithMeItemDBManager
                                    .getDateFilter(mFragActivity,
                                            mCurAlbum.shareAlbumId,
                                            mCurAlbum.sharerEmail));
                    MainActivity.sDateFilterArrayList = dates;

                    filterList = MainActivity.sDateFilterArrayList;
                } else if (mCurAlbum != null
                        && mCurAlbum.collectionId.equals("Library")) {
                    L.d(TAG, "date filter query data!");
                    ArrayList<String> dates = new ArrayList<String>();
                    
                    L.e(TAG, "sDateFilterArrayList: " + MainActivity.sDateFilterArrayList + ", mDataManager: " + mDataManager);
                    
                    dates.addAll(mDataManager
                            .queryDateFilter(mFragActivity.mCurrentSourceFilter));
                    MainActivity.sDateFilterArrayList = dates;

                    filterList = MainActivity.sDateFilterArrayList;
                } else if (mCurAlbum != null && mCurAlbum.source == 1) {
                    ArrayList<String> dates = new ArrayList<String>();

                    dates.addAll(mDataManager.queryDateFilterForCamera());
                    MainActivity.sDateFilterArrayList = dates;

                    filterList = MainActivity.sDateFilterArrayList;
                } else {
                    filterList = mDataManager.queryDateFilterForMyAlbum(mCurAlbum.collectionId);
                }

                if (filterList != null && filterList.size() > 0) {
                    mHandler.sendMessage(mHandler.obtainMessage(
                            MSG_QUERY_FILTER_RESULT, filterList));
                }
            }
        }.start();
    }

    /**
     * Public entry for other classes; true marshals refreshUi onto the UI thread, false runs it on
     * the calling thread.
     */
    public void refreshUI(boolean bRunOnUI) {
        if (bRunOnUI) {
            if (mFragActivity != null) {
                mFragActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                    }
                });
            }
        } else {
            refreshUi();
        }
    }

    /**
     * Chooses the delete call by album kind: share albums go through the share manager with type 7
     * or 8, the library or flag-0 album and albums the activity marks for full delete use
     * deletePhoto, and other albums only lose the items. Non-share albums then send one analytics
     * event per selected item.
     */
    private void delete() {
        Boolean downloadingFlag = false;
        long deleteStartTime = System.nanoTime();
        if (mIsShareWithMe) {
            if (mFragActivity.getAcerShareManager() == null) {
                Log.d(TAG, "delete(): fail, no AcerShareManager");
                return;
            }

            downloadingFlag = PhotoMenuAction.deletePhoto(
                    mInputedAlbumSource, mFragActivity, mActionBarHandler
                            .getSelectedItems(), mHandler, false,
                    mFragActivity.getAcerShareManager(),
                    7);
        } else if (mIsShareByMe) {
            if (mFragActivity.getAcerShareManager() == null) {
                Log.d(TAG, "delete(): fail, no AcerShareManager");
                return;
            }

            downloadingFlag = PhotoMenuAction.deletePhoto(
                    mInputedAlbumSource, mFragActivity, mActionBarHandler
                            .getSelectedItems(), mHandler, false,
                    mFragActivity.getAcerShareManager(),
                    8);
        } else {
            if (mCurAlbum.collectionId.equals("Library")
                    || mCurAlbum.flag == 0) {
                downloadingFlag = PhotoMenuAction.deletePhoto(
                        mInputedAlbumSource, mFragActivity, mActionBarHandler
                                .getSelectedItems(), mHandler, mPinHelper);
            } else if (mFragActivity.isAlsoDelete()) {
                downloadingFlag = PhotoMenuAction.deletePhoto(
                        mInputedAlbumSource, mFragActivity, mActionBarHandler
                                .getSelectedItems(), mHandler, mPinHelper);
            } else {
                downloadingFlag = PhotoMenuAction.removePhotoFromAlbum(
                        mInputedAlbumSource, mFragActivity, mActionBarHandler
                                .getSelectedItems(), mHandler,
                        mCurAlbum.collectionId);
            }

            if (mFragActivity.getDataAccessService() != null) {
                // toSeconds truncates, so 2.7 seconds is reported as 2.
                long deleteEndTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime()
                        - deleteStartTime);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("deviceBrand",
                        android.os.Build.BRAND);
                map.put("DeleteProcessTime",
                        Long.toString(deleteEndTime));
                boolean isDeletedLocal = false, isDeletedCloud = false;
                // One event per selected item, all reusing the same map; items with a source other
                // than 1 or 2 send nothing.
                for (AdapterItem item : mActionBarHandler.getSelectedItems()) {
                    isDeletedLocal = false;
                    isDeletedCloud = false;
                    if (item.source == 2) {
                        isDeletedCloud = true;
                    } else if (item.source == 1) {
                        isDeletedLocal = true;
                    }

                    if (item.mediaType == 2) {
                        if (isDeletedCloud) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "delete_video_cloud",
                                            map);
                        } else if (isDeletedLocal) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "delete_video_local",
                                            map);
                        }

                    } else {
                        if (isDeletedCloud) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "delete_photo_cloud",
                                            map);
                        } else if (isDeletedLocal) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "delete_photo_local",
                                            map);
                        }
                    }

                }

            }
        }

        // While a delete is still running, a non-cancelable progress dialog stays up until message
        // MSG_DELETE_PHOTO_COMPLETE closes it. Otherwise the selection is closed now.
        if (downloadingFlag) {
            showProgressDialog(false);
        } else {
            if (mActionBarHandler.isMultiSelect()) {
                dismissProgressDialog();
            }
            leaveMultiSelect();
        }
    }

    /**
     * Needs a network and a non-empty selection; if any item has source 2 or 6 while no-sync mode
     * is on, the whole share stops and the no-sync dialog shows.
     */
    private void share() {
        if (mFragActivity.checkNetwork()) {
            ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
            if (list != null && list.size() > 0) {
                ArrayList<AdapterPhotoItem> photoItems = new ArrayList<AdapterPhotoItem>();
                for (AdapterItem photo : list) {
                    if((photo.source == 2 || photo.source == 6) && Sys.isNoSyncMode(mFragActivity)){
                        Sys.showPowerModeNoSyncDialog(mFragActivity);
                        return;
                    }
                    photoItems.add((AdapterPhotoItem)photo);
                }
                mFragActivity.sharePhotoWithOtherApp(photoItems);
            }
        }
    }

    /**
     * Same checks as share except that an empty selection still reaches sharePhotoWithAcerShare.
     */
    private void acerShare() {
    	if (mFragActivity.checkNetwork()) {
    		ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
    		if (list != null) {
    			ArrayList<AdapterPhotoItem> photoItems = new ArrayList<AdapterPhotoItem>();
    			for (AdapterItem photo : list) {
    			    if((photo.source == 2 || photo.source == 6) && Sys.isNoSyncMode(mFragActivity)){
    			        Sys.showPowerModeNoSyncDialog(mFragActivity);
    			        return;
    			    }
					photoItems.add((AdapterPhotoItem) photo);
				}
    			mFragActivity.sharePhotoWithAcerShare(photoItems, null);
    		}
    	}
    }
    
    /**
     * Saves every selected item from a share-with-me album and logs one save event, provided the
     * network check passes.
     */
    private void saveShareWithMe() {
        if (mFragActivity.checkNetwork()) {
            ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
            if (list != null) {
                ArrayList<AdapterPhotoItem> photoItems = new ArrayList<AdapterPhotoItem>();
                for (AdapterItem photo : list) {
                    photoItems.add((AdapterPhotoItem) photo);
                }
                mFragActivity.savePhotoFromShareWithMe(photoItems, null);
                AnalyticsUtil.getInstance().sendEvent("save", "save_photo_from_swm", 0l);
            }
        }
    }

    /**
     * Reloads the shared-by-me album from the database by its id, replacing mCurAlbum, and opens
     * AcerShareActivity in change-recipients mode for that id.
     */
    private void editShareAlbumRecipients() {
        if (mIsShareByMe && mFragActivity.getAcerShareManager() != null
                && mCurAlbum != null) {
            String albumId = mCurAlbum.shareAlbumId;
            mCurAlbum = ShareDBManager.ShareAlbumDBManager
                    .getSharedAlbumItemById(mFragActivity, albumId);

            Intent i = new Intent();
            i.setClass(getActivity(), AcerShareActivity.class);
            i.putExtra("com.galdador.c5photo.EXTRA_IS_CHANGE_RECIPIENTS", true);
            i.putExtra("com.galdador.c5photo.EXTRA_SHARED_ALBUM_ID", albumId);
            startActivity(i);
        }
    }

    /**
     * Cloud albums, unless forced, start a cloud media database sync when
     * checkNoSyncModeAndShowDialog returns false; every other case refetches.
     */
    private void refresh(boolean forceRreshUi) {
        if (mInputedAlbumSource == 2 && !forceRreshUi) {
            if (!Sys.checkNoSyncModeAndShowDialog(mFragActivity, false)) {
                Sys.startCloudMediaDbSync(mFragActivity);
            }
        } else {
            fetchData();
        }
    }

    /**
     * One dialog is created on first use and reused; later calls only change its cancelability,
     * and its dismissal clears the deferred menu item.
     */
    private void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(mFragActivity,
                    R.string.app_name, R.string.progress_msg, cancelable);
            DialogListener dialogListener = new DialogListener();
            mProgressDialog.setOnDismissListener(dialogListener);
        } else {
            mProgressDialog.setCancelable(cancelable);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * The title and message only apply when the dialog is first created; a reused dialog keeps its
     * original text.
     */
    private void showProgressDialog(boolean cancelable, String title,
            String message) {
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(mFragActivity, title,
                    message, cancelable);
            DialogListener dialogListener = new DialogListener();
            mProgressDialog.setOnDismissListener(dialogListener);
        } else {
            mProgressDialog.setCancelable(cancelable);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Dismissing the dialog, by cancelling or by code, drops the deferred menu action so message
     * 6600 no longer retries it.
     */
    private class DialogListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            mMenuItem = null;
        }

    }

    /**
     * Stops DataManager, releases the lists and marks the fragment destroyed, then restores the
     * shared thumbnail cache capacity of 150 that onLowMemory lowers to 50.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDataManager.onDestroy();
        releaseRes();
        ImageDLItem.setTotalThumbCacheCapacity(150);
    }

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.attachFragInfo(activity, handler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.detachFragInfo(activity, handler);
    }

    /**
     * Registers only for cloud albums and only once; the receiver gets the adapter list, handler,
     * album and DataManager to update pin state.
     */
    private void registerPinReceiver() {
        if (mReceiver == null
                && mInputedAlbumSource == 2) {
            // receive pin state broadcast
            mReceiver = new PinStatusBroadcastReceiver(mPinManager,
                    mAdapterList, mHandler, mCurAlbum, mDataManager);
            mFragActivity.registerReceiver(mReceiver, mReceiver.getItemViewFilter());
        }
    }

    private void unregistePinReceiver() {
        if (mReceiver != null) {
            mFragActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

   
    /**
     * Needs the grid to exist; restores the normal tap and long-press listeners, redraws, shows
     * the filter window and re-enables pull to refresh.
     */
    public void leaveMultiSelect() {
        if (mActionBarHandler != null) {
            mMenuItem = null;
            mActionBarHandler.leaveMultiSelect();
            mGridView.setOnItemClickListener(mListOnItemClickListener);
            mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
            mGridView.invalidateViews();
            mFragActivity.showFilterWindow(true);
            
            if (mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Flag 0 and the library both get the all-photos title, other albums their name; albums with
     * flag 0 or 1 hide the back key.
     */
    private void setActionBar() {
        if (mActionBarHandler != null) {
            mActionBarHandler.leaveMultiSelect();
            if (mCurAlbum != null) {
                if (mCurAlbum.flag == 0) {
                    mActionBarHandler.setTitle(R.string.drawer_title_all_photos);
                } else if (mCurAlbum.name.compareTo(getString(R.string.album_name_library)) != 0) {
                    mActionBarHandler.setTitle(mCurAlbum.name);
                } else {
                    mActionBarHandler.setTitle(R.string.drawer_title_all_photos);
                }

                if (mCurAlbum.flag == 1
                        || mCurAlbum.flag == 0) {
                    mActionBarHandler.setBackKeyVisibility(false);
                } else {
                    mActionBarHandler.setBackKeyVisibility(true);
                }
                mActionBarHandler.setSpinnerEnable(false);
            }
            mFragActivity.refreshMenu(this, mMenu);
        }
    }

    /**
     * Marks the fragment destroyed so pending handler messages are ignored, then drops the album
     * and both lists.
     */
    private void releaseRes() {
        if (mAdapterList != null) {
            mAdapterList.clear();
            mAdapterList = null;
        }
        mIsDestroyed = true;
        mCurAlbum = null;
        mGlobalPhotoList = null;
    }

    /**
     * Only these six codes are purged in onStop; other messages can still run until onDestroy
     * marks the fragment destroyed.
     */
    private void removeHandlerMsg() {
        if (mHandler != null) {
            mHandler.removeMessages(3001);
            mHandler.removeMessages(3002);
            mHandler.removeMessages(3003);
            mHandler.removeMessages(MSG_REFRESH_UI);
            mHandler.removeMessages(Def.MSG_DELETE_PHOTO_COMPLETE);
            mHandler.removeMessages(Def.MSG_UPDATE_PIN_ITEM);
        }
    }

    /**
     * The grid is looked up through the activity; if it is missing, no listeners or adapter are
     * attached but the spacing call still runs.
     */
    private void setupUI() {
        mGridView = (GridView) mFragActivity.findViewById(R.id.id_gridview);
        mListOnItemClickListener = new ListOnItemClickListener();
        if (mGridView != null) {
            mGridView.setOnItemClickListener(mListOnItemClickListener);
            mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
            mGridView.setAdapter(mListitemAdapter);
            mGridView.setOnScrollListener(mOnScrollListener);
            mDataManager.setAbsListView(mGridView);
        }

        setupGridViewSpacing();
    }

    /**
     * In library mode the album comes from the activity's shared map under Library, and its
     * photoCount seeds mCount and the preview count.
     */
    private void initLib() {
        if (mIsLib) {
            String inputedAlbumId = "Library";
            if (inputedAlbumId != null) {
                mCurAlbum = MainActivity.sAlbumListMap.get(inputedAlbumId);
                if (mCurAlbum != null) {
                    mCount = mCurAlbum.photoCount;
                    mIsSearchResult = false;

                    if (mListitemAdapter != null) {
                        mListitemAdapter.setPreviewCount(mCount,
                                mInputedAlbumSource);
                    }
                }
            }

        }
    }

    /**
     * Without arguments, with an empty bundle or with no album map, the library is shown with
     * source 2 when signed in and 1 otherwise. Flag 8 loads a share-with-me album by id and email,
     * flag 9 a shared-by-me album by id, and any other flag the map entry. A used bundle is
     * cleared, so a later call falls back to the library.
     */
    private void getIntentInfo() {
        Bundle bundle = getArguments();
        if (bundle == null || bundle.isEmpty()
                || MainActivity.sAlbumListMap == null) {
            mIsLib = true;
            mInputedAlbumSource = mHasAccount ? 2
                    : 1;
            return;
        }
        mIsLib = bundle.getBoolean("LibCheck");
        int flag = bundle.getInt("intent_album_flag");
        mInputedAlbumSource = bundle.getInt("intent_album_source");

        if (mIsLib) {
            bundle.clear();
        } else {
            mIsShareWithMe = false;
            mIsShareByMe = false;

            String inputedAlbumId = bundle.getString("AlbumId");
            if (inputedAlbumId != null) {
                if (flag == 8) {
                    mIsShareWithMe = true;
                    inputedAlbumId = bundle.getString("AlbumId");
                    String inputAlbumEmail = bundle.getString("AlbumEmail","");
                    mCurAlbum = ShareDBManager.ShareWithMeAlbumDBManager
                            .getShareWithMeAlbumItem(mFragActivity,
                                    inputedAlbumId, inputAlbumEmail);
                } else if (flag == 9) {
                    mIsShareByMe = true;
                    inputedAlbumId = bundle.getString("AlbumId");
                    mCurAlbum = ShareDBManager.ShareAlbumDBManager
                            .getSharedAlbumItemById(mFragActivity,
                                    inputedAlbumId);
                } else {
                    mCurAlbum = MainActivity.sAlbumListMap.get(inputedAlbumId);
                }
                resetFilters(true);
                
                mFirstScrollInsideAlbum = false;
                mInputedAlbumSource = bundle.getInt("intent_album_source");
                mCount = bundle.getInt("com.galdador.c5photo.extra.ALBUM_PHOTO_COUNT");
                mIsSearchResult = bundle.getBoolean("com.galdador.c5photo.extra.IS_SEARCH",
                        false);

                if (mListitemAdapter != null) {
                    mListitemAdapter.setPreviewCount(mCount,
                            mInputedAlbumSource);
                }
                bundle.clear();
            }
        }
    }

    /**
     * The string resource id is both the shown text and the action id that mQuickItemClickListener
     * switches on.
     */
    private QuickActionItem createActionItem(int resId) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence showText = mFragActivity.getText(resId);
        quickItem.setTitle(showText.toString());
        quickItem.setId(resId);
        quickItem.setOnClickListener(mQuickItemClickListener);
        return quickItem;
    }

    /**
     * Swaps the grid to the toggle listener, removes long press and disables pull to refresh;
     * entering from the menu also sets the title to zero selected. Returns false only when there
     * is no action-bar handler.
     */
    private boolean enterMultiSelect(boolean enterFormMenu) {
        if (mActionBarHandler != null) {
            mFragActivity.showFilterWindow(false);
            mMenuItem = null;
            mActionBarHandler.enterMultiSelect(enterFormMenu);
            mActionBarHandler.computeSelectedCount();

            mGridView.setOnItemClickListener(mGridMultiSelectClickListener);
            mGridView.setOnItemLongClickListener(null);
            mGridView.invalidateViews();

            if (enterFormMenu) {
                mActionBarHandler.setSelectedTitle(
                        R.plurals.number_of_item_selected, 0);
            }
            
            if (mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setEnabled(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Checked loaded positions in ascending order, followed by the selected placeholder positions
     * from the action-bar handler; the combined list is not sorted again.
     */
    private ArrayList<Integer> getSelectItemPos() {
        int currAlbumSize = mAdapterList.size();
        ArrayList<Integer> itemList = new ArrayList<Integer>();

        for (int i = 0; i < currAlbumSize; i++) {
            AdapterPhotoItem photoItem = mAdapterList.get(i);

            if (photoItem != null && photoItem.checked) {
                itemList.add(Integer.valueOf(i));
            }
        }
        itemList.addAll(mActionBarHandler.getSelectedNullPos());

        return itemList;
    }

    /**
     * Stores its arguments for message 6001, checks the network where the source needs it, reports
     * analytics and opens the player. Source 2 as a slideshow checks the network for each item
     * whose status is not 8 until one check fails; source 2 for one item checks only that item;
     * sources 6, 10 and 9 always check.
     */
    @SuppressWarnings("unchecked")
    private void startSlideShow(int src, int pos,
            ArrayList<? extends AdapterItem> list, boolean slideshowAtStartup) {
        if (list == null || pos >= list.size()) {
            return;
        }
        mLastSelectedSrc = src;
        mLastSelectedPos = pos;
        mLastSlideShowAtStartup = slideshowAtStartup;
        mListItem = (ArrayList<AdapterItem>) list;

        AdapterPhotoItem item;
        boolean ready = true;
        if (src == 2) {
            if (slideshowAtStartup) {
                for (AdapterItem pItem : list) {
                    if (pItem != null
                            && ((AdapterPhotoItem) pItem).status != 8) {
                        ready = mFragActivity.checkNetwork();
                        if(!ready) break;
                    }
                }
                if (ready && mFragActivity.getDataAccessService() != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("deviceBrand",
                            android.os.Build.BRAND);
                    mFragActivity.getDataAccessService().reportEvent(
                            "appEventTracking",
                            "play_slide_show", map);
                }

            } else {
                item = (AdapterPhotoItem) list.get(pos);
                if (item == null) {
                    return;
                }

                if (item.status != 8) {
                    ready = mFragActivity.checkNetwork();
                }
                if (ready && mFragActivity.getDataAccessService() != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("deviceBrand",
                            android.os.Build.BRAND);
                    if (item.mediaType == 2) {
                        if (item.source == 2) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "launch_player_video_cloud",
                                            map);
                        } else {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "launch_player_video_local",
                                            map);
                        }

                    } else {
                        if (item.source == 2) {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "launch_player_photo_cloud",
                                            map);
                        } else {
                            mFragActivity
                                    .getDataAccessService()
                                    .reportEvent(
                                            "appEventTracking",
                                            "launch_player_photo_local",
                                            map);
                        }
                    }

                }
            }
        } else if(src == 6 || src == 10 || src == 9) {
            ready = mFragActivity.checkNetwork();
        }
        if (ready) {
            boolean isAllPhoto = false;
            if (mCurAlbum != null && mCurAlbum.collectionId != null) {
                isAllPhoto = mCurAlbum.collectionId.equals("Library");
            }
            PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
            if (openPlayer != null && mCurAlbum != null) {
                AnalyticsUtil.getInstance().sendEvent("launch_player",
                        Def.getOperationLabel(mCurAlbum), 0l);

                boolean loadUnComplete = mActionBarHandler.hasNullSelectedNullItem();
                boolean isMultiSelect = mActionBarHandler.isMultiSelect();
                // The whole list goes to the player when the album has all children loaded, or in
                // multi-select with no placeholders; outside multi-select the player loads the
                // album itself; in multi-select with placeholders the selected positions go
                // through PhotoDataFetcher's static list and the first flag is false.
                if ((!loadUnComplete && isMultiSelect) || mCurAlbum.isLoadChildComplete()) {
                    openPlayer.startPlayerByMultiItems(list, pos, true, slideshowAtStartup, mGridView, mCurAlbum.flag == 1, isAllPhoto);
                } else if(!isMultiSelect){
                    openPlayer.startPlayerBySingleAlbumItems(mCurAlbum, pos, slideshowAtStartup, mGridView, mCurAlbum.flag == 1);
                } else {
                    ArrayList<Integer> itemSelectPos = getSelectItemPos();
                    Log.v(TAG, "itemSelectPos size:" + itemSelectPos.size());
                    PhotoDataFetcher.mSelectItemPositionList = itemSelectPos;
                    openPlayer.startPlayerByMultiItems(list, pos, false, slideshowAtStartup, mGridView, mCurAlbum.flag == 1, isAllPhoto);
                }
            }
        }
    }

    /**
     * Implements the adapter's thumbnail request for one position. Returns true whenever a
     * downloader exists and the position is in range, even when the item needed no download; false
     * for no downloader, a position past the list, or an unknown source.
     */
    public boolean triggerDownload(int pos) {
        boolean ret = false;
        int size = 0;
        if (mAdapterList != null) {
            size = mAdapterList.size();
        }
        if (mImageDownloader != null && pos < size) {
            AdapterPhotoItem item = mAdapterList.get(pos);
            boolean req = false;
            if (item != null
                    && (item.bitmap == null || item.bitmap.isRecycled())
                    && pos < mAdapterList.size()) {
                req = true;
            }
            if (req) {
                ImageDLCallback callback = new ImageDLCallback(item, pos,
                        mTimeToken, mHandler);

                boolean isLocalPinnedPhotoExist = false;
                if (!TextUtils.isEmpty(item.localCopyPath)) {
                    File file = new File(item.localCopyPath);
                    if (file != null && file.exists()) {
                        isLocalPinnedPhotoExist = true;
                    }
                }
                // A pinned local copy on disk is preferred for any mediaType but 2 and read as a
                // source-1 image.
                if (isLocalPinnedPhotoExist
                        && item.mediaType != 2) {
                    int src = Def.getImageDownloadSource(1,
                            item.mediaType);
                    mImageDownloader.download(item.localCopyPath, item.objectId,
                            item.localId, callback, src);
                } else {
                    int src = Def.getImageDownloadSource(item.source,
                            item.mediaType);
                    // Each source uses its own address and key: 1 the local original path with
                    // localId, 2 thumbUrl with objectId, 6 pcsThumbnailUrl with compId, and 9 or
                    // 10 thumbUrl keyed by componentId as text.
                    switch (item.source) {
                    case 1:
                        src = Def.getImageDownloadSource(1,
                                item.mediaType);
                        mImageDownloader.download(item.localOriginalPath,
                                item.objectId, item.localId, callback, src);
                        break;
                    case 2:
                        src = Def.getImageDownloadSource(2,
                                item.mediaType);
                        mImageDownloader.download(item.thumbUrl, item.objectId,
                                item.id, callback, src);
                        break;
                    case 6:
                        src = Def.getImageDownloadSource(
                                6,
                                item.mediaType);
                        mImageDownloader.download(item.pcsThumbnailUrl,
                                item.compId, item.id, callback, src);
                        break;
                    case 9:
                    case 10: {
                        String downloadId;
                        downloadId = String.valueOf(item.componentId);
                        mImageDownloader.download(item.thumbUrl, downloadId,
                                item.id, callback, src);
                        break;
                    }
                    default:
                        return false;
                    }
                }
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Renews the token first so thumbnails requested for the old list are ignored, then lets
     * DataManager.compareCopyPhotoList work on both lists and report whether play should show;
     * mCount follows the adapter size.
     */
    private void loadDataToAdapter(ArrayList<AdapterPhotoItem> list) {
        resetTimeToken();
        mShowPlay = DataManager.compareCopyPhotoList(mAdapterList, list);
        mCount = mAdapterList.size();
        mActionBarHandler.setItemList(mAdapterList);
        mActionBarHandler.updateMenus();
    }

    /**
     * Locks the downloader as MSG_REFRESH_ADAPTER_LIST does, so the new token and finish happen
     * together; without a downloader the token stays unchanged.
     */
    private void resetTimeToken() {
        if (mImageDownloader != null) {
            synchronized (mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader.finish();
            }
        }
    }

    private void startRefreshDataFetcherQueryCount() {
    }

    private void startRefreshDataFetcherQueryPhotoList() {
    }

    /**
     * Shrinks the shared thumbnail cache to 50 and frees bitmaps outside the visible cells; with
     * positions 30 to 41 visible the window is 12 items from 30.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageDLItem.setTotalThumbCacheCapacity(50);
        if (mAdapterList != null && mGridView != null) {
            int firstVisible = mGridView.getFirstVisiblePosition();
            ImageDLItem.clearOutBoundBitmap(firstVisible,
                    mGridView.getLastVisiblePosition() - firstVisible + 1,
                    mAdapterList);
        }
    }

    private void setImageDrawable(ImageView imageView, Bitmap bitmap) {
        Drawable d = new BitmapDrawable(getResources(), bitmap);
        TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                new ColorDrawable(android.R.color.transparent), d });
        imageView.setImageDrawable(td);
        td.startTransition(100);
    }

    /**
     * A false isPSNCreate always counts as a change and sets the id to -1. On a change the
     * activity cache is cleared and, when visible, multi-select ends; a new PC starts a photo sync
     * for cloud albums unless no-sync mode blocks it, and a removal relaunches the app.
     */
    private void onPSNEvent(boolean isPSNCreate, long cloudPCId) {
        // Case 1: the cloud PC is unchanged
        if (isPSNCreate && mCloudPCId == cloudPCId) {
            mFragActivity.showNoCloudPCMsg(false);
        } else {
            // Case 2: the cloud PC has changed
            mCloudPCId = isPSNCreate ? cloudPCId : -1;
            if (mCloudPCId == -1) {
                mFragActivity.showNoCloudPCMsg(true);
            } else {
                mFragActivity.showNoCloudPCMsg(false);
            }

            mFragActivity.clearCached();

            if (this.isVisible()) {
                Log.i(TAG, "handle psn change " + isPSNCreate + " id = "
                        + cloudPCId);

                if (mActionBarHandler != null
                        && mActionBarHandler.isMultiSelect()) {
                    leaveMultiSelect();
                }

                if (isPSNCreate) {
                    if (mInputedAlbumSource == 2) {
                        if (!Sys.checkNoSyncModeAndShowDialog(mFragActivity,
                                false)) {
                            mFragActivity.startSyncPhotos(0);
                        }
                    }
                } else {
                    mFragActivity.relaunchAp();
                }
            }
        }
    }

    /**
     * Runs only for the top fragment: rebuilds the adapter list from mGlobalPhotoList, recounts
     * the selection in multi-select, redraws, stops the spinner for flag 0 and updates the empty
     * view. Past the first step it needs mCurAlbum to be non-null.
     */
    private void refreshUi() {
        if (FragComponent.getTopFragment() != CloudPhotoItemFrag.this) {
            return;
        }

        loadDataToAdapter(mGlobalPhotoList);
        if (mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.computeSelectedCount();
        }

        if (mListitemAdapter != null) {
            mListitemAdapter.notifyDataSetChanged();
        }
        if (mCurAlbum.flag == 0) {
            setRefreshDisable();
        }

        handleEmptyAlbum();
    }

    public int getIoacState() {
        return mIoacState;
    }

    /**
     * True when back only closed multi-select; otherwise the filters are reset and false lets the
     * activity handle back.
     */
    public boolean onBackKey() {
        if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
            return true;
        }
        resetFilters(false);
        return false;
    }

    /**
     * Clears the fragment's own date and sort strings and asks the activity to reset its filters
     * for this level.
     */
    private void resetFilters(boolean isSecondLevel) {
        mDateFilterString = null;
        mSortString = null;
        mFragActivity.resetFilters(false, isSecondLevel, false);

    }

    /**
     * Only mediaType 2 and 0 fill the dialog's fields; any other type shows it with only type 0
     * set. mediaType 2 gets the resolution unknownFlag, and mediaType 0 reads it from the file for
     * local items and uses the stored string otherwise.
     */
    private void showDetailDialog(AdapterPhotoItem item) {
        if (mCurAlbum == null || item == null) {
            return;
        }

        fillLocalDateTaken(item);

        DetailDialogBuilder.DetailDialogInfo info = new DetailDialogBuilder.DetailDialogInfo();
        info.type = 0;
        switch (item.mediaType) {
        case 2:
            info.filename = item.name != null ? item.name : item.photoFile;
            info.album = getItemAlbumName(mCurAlbum, item.bucketName);
            if (mCurAlbum.flag == 8) {
                info.isSWM = true;
                info.sender = item.mSharerEmail;
            }
            info.title = item.photoFile != null ? item.photoFile : item.name;
            info.format = item.mimeType;
            info.fileSize = Sys.getSizeString(mFragActivity, item.size);

            info.dateTaken = item.dateTaken;

            info.resolution = "unknownFlag";
            break;
        case 0:
            info.filename = item.name != null ? item.name : item.photoFile;
            info.album = getItemAlbumName(mCurAlbum, item.bucketName);
            if (mCurAlbum.flag == 8) {
                info.isSWM = true;
                info.sender = item.mSharerEmail;
            }
            info.title = item.photoFile != null ? item.photoFile : item.name;
            info.format = item.mimeType;
            info.fileSize = Sys.getSizeString(mFragActivity, item.size);

            info.dateTaken = item.dateTaken;

            if (item.source == 1) {
                info.resolution = InfoGenerator.getResolution(item.url);
            } else {
                info.resolution = item.resolution;
            }
            break;
        default:
            break;
        }

        DetailDialog dialog = new DetailDialog(mFragActivity, info);
        dialog.show();
    }

    /**
     * Flag 0 is labelled as the camera album, flags 1, 3, 4, 5, 8 and 9 use the album's name, and
     * any other flag uses the item's bucket name.
     */
    private String getItemAlbumName(AdapterAlbumItem curAlbum, String bucketName) {
        String albumName;
        switch (curAlbum.flag) {
        case 0:
            albumName = mFragActivity.getString(R.string.album_name_camera);
            break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 8:
        case 9:
                albumName = curAlbum.name;
            break;
        default:
            albumName = bucketName;
            break;
        }

        return albumName;
    }

    /**
     * A null album sends the activity back and counts as empty. Otherwise the no-content view
     * shows only when the adapter list exists and is empty; a null list counts as not empty.
     */
    private boolean handleEmptyAlbum() {
        boolean emptyAlbum = false;

        if (mCurAlbum == null) {
            // if there is no current album, go back.
            mFragActivity.onBackPressed();
            return true;
        }
        if (mCurAlbum.flag == 0) {
            setRefreshDisable();
        }
        if (mAdapterList != null && mAdapterList.size() == 0) {
            mFragActivity.showNoContetView(true, false, mCurAlbum.flag);
            emptyAlbum = true;
        } else {
            mFragActivity.showNoContetView(false, false, mCurAlbum.flag);

        }

        return emptyAlbum;
    }

    private AdapterItem getItemById(long id) {
        if (mAdapterList == null) {
            return null;
        }

        int size = mAdapterList.size();
        for (int i = 0; i < size; i++) {
            AdapterPhotoItem item = mAdapterList.get(i);
            if (item != null && item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void downloadThumb(int pos) {
        triggerDownload(pos);
    }
    
    /**
     * Only the media-scanner-finished action matters; it refetches when signed out or on the
     * flag-0 album, and always hides the no-SD-card view.
     */
    @Override
    public void sdcardStatusChanged(String status) {
        if (status.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Log.i(TAG, Intent.ACTION_MEDIA_SCANNER_FINISHED);
           
            if(!mHasAccount || (mCurAlbum != null && mCurAlbum.flag == 0)){
                fetchData();
            }           
            mFragActivity.hideNoSdcardWrapper();            
        }       
    }
    
    /**
     * Local items without a date get one formatted from localDateTaken with the pattern yyyyMMdd
     * HH:mm:ss in the US locale, filled once and kept on the item.
     */
    private void fillLocalDateTaken(AdapterPhotoItem item) {
        if (item.source == 1 && item.dateTaken == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyyMMdd HH:mm:ss", Locale.US);
            item.dateTaken = dateFormat.format(new Date(item.localDateTaken));
        }
    }

    public boolean isSearchResult() {
        return mIsSearchResult;
    }
    
    /**
     * A tap outside multi-select opens the player at that position over the album's photoList; it
     * is ignored until mCount matches the adapter size, and on placeholder entries.
     */
    public class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
            Log.v(TAG, "arg2:" + pos);
            if (mAdapterList == null || mCount != mAdapterList.size()) {
                return;
            }
            AdapterPhotoItem item = mAdapterList.get(pos);
            if (item != null && mCurAlbum != null) {
                startSlideShow(mInputedAlbumSource, pos, mCurAlbum.photoList, false);
            }
        }
        
    }
    
    public void setupGridViewSpacing() {
        // reapply the grid layout while keeping the scroll position
        if (mGridView != null) {
            Parcelable listState = mGridView.onSaveInstanceState();

            AdapterPhotoItem.setGridLayoutParam(mFragActivity, mGridView);

            if (listState != null) {
                mGridView.onRestoreInstanceState(listState);
            }
        }
    }

    public void setDateFilterString(String dateFilterString) {
        mDateFilterString = dateFilterString;
    }

    public void setSortString(String sortString) {
        mSortString = sortString;
    }

    public int getDataSource() {
        return mInputedAlbumSource;
    }

    public boolean IsShareWithMe(){
        return mIsShareWithMe;
    }
    
    public boolean IsShareByMe(){
        return mIsShareByMe;
    }

    /**
     * Asks DataManager to stop its running query; nothing happens before onCreate has built it.
     */
    public void CancelRequestQueue() {
        if (mDataManager != null) {
            mDataManager.stopQuery();
        }
        
    }

    public AdapterAlbumItem getCurrentAlbum() {
        return mCurAlbum;
    }

    /**
     * Items with status 4 or 2 are set to 33 and others keep theirs; it needs mAdapterList to be
     * non-null.
     */
    public void resetItemDownloadState() {
        for (AdapterPhotoItem item : mAdapterList) {
            if (item != null && (item.status == 4
                    || item.status == 2)) {
                item.status = 33;
            }
        }
    }

    /**
     * The argument is not read; fetchData takes the source filter from the activity's
     * mCurrentSourceFilter.
     */
    public void changeSourceType(int sourceType) {
        fetchData();
    }
    
    /**
     * Only stops a spinner that is showing; pull to refresh itself stays enabled.
     */
    public void setRefreshDisable(){
        if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

}

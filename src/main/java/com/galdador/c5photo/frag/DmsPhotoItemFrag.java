/*
 * Browses one photo container on a DLNA media server and shows its images and sub-containers in a
 * grid or a list, downloading thumbnails as rows come into view. fetchData resets state and asks
 * DLNAContainerBrowser to browse, and the browser was built with mHandler. The handler's 4000 case
 * runs refreshList, which reads the database on a worker thread into mDlnaList, and MSG_REFRESH_UI
 * then copies that list into mAdapterList, sorts it and picks the view. Adapters and the scroll
 * listener call triggerDownload, and the 3003 case applies a downloaded bitmap to the row. Opening
 * a container pushes the current id and name onto mPathHoderStack, which onBackKey pops, while
 * multi-select swaps the views' click listeners until leaveMultiSelect restores them.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterDlnaItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.util.DLNAContainerBrowser;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.InfoGenerator;
import com.galdador.c5photo.util.PhotoPlayerStarter;
import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaImage;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class DmsPhotoItemFrag extends Fragment implements FragUtils
{
	/**
	 * Index of the container id inside each two-element String[] kept on mPathHoderStack; the name
	 * sits at BACK_STATUS_CONTAINER_NAME.
	 */
	private final static int          BACK_STATUS_CONTAINER_ID = 0;
	private final static int          BACK_STATUS_CONTAINER_NAME = 1;
	/**
	 * Message code whose handler case copies mDlnaList into mAdapterList and switches between the
	 * grid and the list.
	 */
	private static final int          MSG_REFRESH_UI = 0;
	/**
	 * Also the lock for triggerDownload, the 3003 case and onStop. As a string literal it is
	 * interned, so every instance of this fragment shares the same monitor.
	 */
	private static final String       TAG = "MyVideoItemFrag";

	private MainActivity  mFragActivity;

	private GridView                  mGridView = null;
	private ListView                  mListView = null;
	/**
	 * Set only by the MSG_REFRESH_UI case, so code that touches it (leaveMultiSelect,
	 * enterMultiSelect, the 3002 case) needs at least one refresh to have run.
	 */
	private AbsListView               mCurrentView = null; // mGridView/mListView
	private ActionBarHandler          mActionBarHandler = null;
	private ImageDownloader           mImageDownloader = null;
	/**
	 * Renewed in onResume and in every fetchData, handed to ImageDLCallback.setToken and to each
	 * callback built in triggerDownload.
	 */
	private long                      mTimeToken = 0;

	private BaseAdapter               mGridItemAdapter = null;
	private ListAdapter               mListItemAdapter = null;
	private BaseAdapter               mCurrentAdapter = null; // mGridItemAdapter/mListItemAdapter
	/**
	 * Passed to ThreadPool.destroyThread in onPause.
	 */
	private final ArrayList<Thread>   mThreadPool = new ArrayList<Thread>();

	private IDlnaService              mDlnaService = null;
	/**
	 * The device, container and album fields are static, so they outlive this instance and are
	 * shared by every instance. openPhotoPlayer and preview browsing read the device id from here.
	 */
	private static String             mCurDeviceId;
	private DLNAContextMenuAct        mDLNAContextMenuAct = null;
	private Dialog                    mProgressDialog;
	/**
	 * Starts non-null so getIntents can call equals on it before any container has been opened.
	 */
	private static String             mCurContainerId = "";
	private static String             mCurAlbumName;

	private DBManager                 mDBManager = null;
	private DLNAContainerBrowser      mDLNAContainerBrowser = null;
	/**
	 * Menu action remembered until the preview-browse result (4012) arrives: 7 leads to a share,
	 * 15 to a save and 11 to a slideshow from table 1.
	 */
	private int                       mPreviewAction = 0;
	/**
	 * Derived in onScroll by comparing the new first visible position with mLastVisibleItem, and
	 * used to pick which side of the screen ensureDLVisibleItem extends.
	 */
	private int                       mScrollDirection = View.FOCUS_DOWN;
	private int                       mLastVisibleItem = 0;
	/**
	 * Set false by fetchData and true by the 4011 case. It gates long-press and menu entry into
	 * multi-select, and onResume uses it to choose between re-rendering and refetching.
	 */
	private boolean                   mProgressComplete = false;
	/**
	 * Sign-in state read in onStart and passed with every analytics event.
	 */
	private boolean                   mHasAccount = false;
	private boolean                   mIsTablet = false;
	/**
	 * fetchData sets it true and refreshList sets it false once the container holds
	 * sub-containers. On a phone it selects grid (true) or list (false), and it also selects the
	 * checkbox style.
	 */
	private boolean                   mIsAllItem;
	private Menu                      mMenu = null;
	private float                     mDensity;
	/**
	 * Priority of the UI thread taken in onCreate. The scroll listener raises it while a fling
	 * runs and restores this value when scrolling stops.
	 */
	private int                       mUIThreadPriority;

    /**
     * Tracks the scroll direction and schedules thumbnail downloads around the visible range.
     */
    private final AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener()
    {
        // Position at which off-screen bitmaps were last released. With 12 rows visible and this
        // at 0, moving to first row 13 gives |0-13| = 13 > 12, so bitmaps are cleared and this
        // becomes 13.
        private int mLastCleanPos = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
        {
            if (mLastVisibleItem != firstVisibleItem)
            {
                mScrollDirection = (mLastVisibleItem < firstVisibleItem) ?
                        View.FOCUS_DOWN : View.FOCUS_UP;
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount)
                {
					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
                }
				if (mImageDownloader != null)
				{
					// The downloader gets the leading edge of the scroll: the first visible row
					// when moving down and one past the last visible row when moving up.
					mImageDownloader.setBoundPos((mScrollDirection == View.FOCUS_DOWN) ?
							                     firstVisibleItem : firstVisibleItem + visibleItemCount, mScrollDirection);
				}
            }
            mLastVisibleItem = firstVisibleItem;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Thumbnails are requested only once scrolling stops, so a fast fling does not queue
            // every row it passes.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                ensureDLVisibleItem(view);
                Process.setThreadPriority(mUIThreadPriority);
            }
            else
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        private void ensureDLVisibleItem(AbsListView view)
        {
            // Does nothing until the list has rows and onStart has created a downloader.
            if (mAdapterList != null && !mAdapterList.isEmpty() && mImageDownloader != null)
            {
				mImageDownloader.finish();

                int front = view.getFirstVisiblePosition();
                int rear = view.getLastVisiblePosition();
                int lastPos = mAdapterList.size() - 1;

				//Max thumbnail counts = 150
                int range = (150 - (rear - front)) / 2;
                // The window extends up to 150 rows, and only in the scroll direction. With rows
                // 10..29 visible, range = (150 - 19) / 2 = 65. Moving down downloads 10..94
                // (clamped to the last row) in ascending order. Moving up downloads from 29 down
                // to max(10 - 65, 0) = 0, nearest rows first.
                if (mScrollDirection == View.FOCUS_DOWN)
                {
                    front = (front < 0) ? 0 : front;
                    rear += range;
                    rear = (rear > lastPos) ? lastPos : rear;
                    for (int i = front; i <= rear; i++)
                    {
                        triggerDownload(i, false);
                    }
                }
                else
                {
                    rear = (rear < lastPos) ? rear : lastPos;
                    front -= range;
                    front = (front < 0) ? 0 : front;
                    for (int i = rear; i >= front; i--)
                    {
                        triggerDownload(i, false);
                    }
                }
            }
        }
    };

    /**
     * Opens a one-entry popup under the selection title. It offers deselect when the action bar
     * reports everything selected and select otherwise.
     */
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mQPopupWindow = new QuickActionPopupWindow(v);
            mQPopupWindow.setAnimStyle(6);

            if (mActionBarHandler.isSelectAll())
            {
                mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
            }
            else
            {
                mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
            }

            mQPopupWindow.show();
        }
    };

    /**
     * The popup item id is the string resource id (see createActionItem), so the switch matches on
     * R.string values.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener =
            new QuickActionPopupWindow.OnQuickItemClickListener()
            {
                @Override
                public void onClick(View view, int id, int position)
                {
                    mQPopupWindow.dismiss();
                    switch (id)
                    {
                        case R.string.select_all:
                            mActionBarHandler.selectAll();
                            updateActionFunctions();
                            mCurrentView.invalidateViews();
                            break;

                        case R.string.deselect_all:
                            // When multi-select was entered from the menu, clearing the selection
                            // keeps the mode open. When it was entered by long press, clearing it
                            // leaves the mode.
                            if (mActionBarHandler.isEnterFromMenu())
                            {
                                mActionBarHandler.deselectAll();
                                updateActionFunctions();
                                mCurrentView.invalidateViews();
                            }
                            else
                            {
                                leaveMultiSelect();
                            }
                            break;

                        default:
                            break;
                    }
                }
            };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            leaveMultiSelect();
        }
    };

	/**
	 * Normal click on a row. A container is opened after its parent's id and name are pushed, so
	 * onBackKey can return to it.
	 */
	public AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			AdapterDlnaItem curItem = mAdapterList.get(pos);
			if (curItem.isContainer)
			{
				String[] status = new String[2];
				status[BACK_STATUS_CONTAINER_ID] = mCurContainerId;
				status[BACK_STATUS_CONTAINER_NAME] = mCurAlbumName;
				mPathHoderStack.push(status);
	            mCurAlbumName = curItem.name;
				fetchData(curItem.url);
			}
			else
			{
				// Containers and images are mixed by the title sort, so the player index counts
				// only images. If containers sit at positions 0 and 1 and an image is tapped at
				// position 4, the index is 4 - 2 = 2. The total comes from the image count of
				// table 0.
				int tableID = 0;

				int containerCount = 0;
				for(int index=0; index<pos; index++)
				{
	                AdapterDlnaItem dlnaItem = mAdapterList.get(index);
	                if (dlnaItem.isContainer)
	                {
	                	containerCount++;
	                }
				}

				openPhotoPlayer(pos-containerCount, String.valueOf(curItem.objectId),
                        (int) mDBManager.getImageCount(tableID) , false, tableID);
			}
		}
	};

    /**
     * Ignored until loading finishes. Otherwise it enters multi-select and toggles the pressed row
     * at once by calling the multi-select listener directly, and it returns true so no normal
     * click follows.
     */
    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
        {
            if (mProgressComplete)
            {
                enterMultiSelect(false);
                mMultiSelectClickListener.onItemClick(parent, view, pos, id);
            }
            return true;
        }
    };

    /**
     * Installed on the current view while multi-select is active. It flips the row's checked flag,
     * keeps the action bar's selected count in step, and redraws only the tapped row's checkbox.
     */
    private final AdapterView.OnItemClickListener mMultiSelectClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id)
        {
            if (mAdapterList != null)
            {
                AdapterItem item = mAdapterList.get(pos);
                if (item != null)
                {
                    item.checked = (!item.checked);

                    if (item.checked)
                    {
                        mActionBarHandler.incSelectedCount();
                    }
                    else
                    {
                        mActionBarHandler.decSelectedCount();
                    }
                    ImageView imgCheckBox = (ImageView)view.findViewById(R.id.image_item_check_box);
                    if (mIsAllItem)
                    	AdapterItem.changeCheckBoxRes(imgCheckBox, item.checked);
                    else
                    	AdapterItem.changeListCheckBoxRes(imgCheckBox, item.checked);
                    // May end multi-select if setupActionIcon reports that it should, for example
                    // after the last item is unchecked.
                    updateActionFunctions();
                }
            }
        }
    };

	/**
	 * Runs on the UI thread and receives replies from DLNAContainerBrowser and download callbacks.
	 * Every case reads fragment state, and removeHandlerMsg drops pending messages in onStop.
	 */
	private Handler                   mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_REFRESH_UI:
					loadDataToAdapter(mDlnaList);
					// A phone shows the list only when the container holds sub-containers. Tablets
					// and image-only containers use the grid. Only the shown view keeps the scroll
					// listener, so downloads follow the visible one.
					if (!mIsTablet && !mIsAllItem)
					{
						mGridView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						mListView.setOnScrollListener(mListOnScrollListener);
						mGridView.setOnScrollListener(null);
						mCurrentView = mListView;
						mCurrentAdapter = mListItemAdapter;
					}
					else
					{
                        mGridView.setVisibility(View.VISIBLE);
						// mListView stays null on a tablet because onActivityCreated looks it up
						// only on a phone.
						if (mListView != null)
						{
							mListView.setVisibility(View.GONE);
							mListView.setOnScrollListener(null);
						}
						mGridView.setOnScrollListener(mListOnScrollListener);
						mCurrentView = mGridView;
						mCurrentAdapter = mGridItemAdapter;
					}
					if (mCurrentAdapter != null)
						mCurrentAdapter.notifyDataSetChanged();
					break;

				case 3001:
					if (mCurrentAdapter != null)
						mCurrentAdapter.notifyDataSetChanged();
					break;

				// Redraws the visible rows without reloading the adapter's data.
				case 3002:
				    mCurrentView.invalidateViews();
					break;

				// Applies a downloaded bitmap: obj is the item and arg1 its position. Holding the
				// TAG lock keeps this from running while onStop clears the list or triggerDownload
				// reads it.
				case 3003:
				{
					int resId;
					AdapterDlnaItem thumbItem = (AdapterDlnaItem) msg.obj;
					int pos = msg.arg1;
					if (thumbItem != null && thumbItem.imageThumbnail != null && mCurrentView != null)
					{
						synchronized (TAG)
						{
							Bitmap bitmap = thumbItem.bitmap;
							if (bitmap != null && !bitmap.isRecycled())
							{
								/*
								 * As the update process performing asynchronously, gridview might have been updated its index position, hence ignore it for now, allowing
								 * this item to reload.
								 */
								if (pos < mCurrentView.getFirstVisiblePosition() || pos > mCurrentView.getLastVisiblePosition())
								{
									return;
								}

								// For rows other than position 0 the view cached on the item by
								// getView is used. For position 0 the row is looked up again among
								// the view's current children.
								if (pos != 0)
								{
									thumbItem.imageThumbnail.setImageBitmap(bitmap);
									if (!mIsTablet)
									{
										if (mIsAllItem)
											thumbItem.imageBackground.setImageResource(R.drawable.sel_gridview_item);
									}
									else
									{
										if (!thumbItem.isContainer)
										{
							                thumbItem.imageThumbnail.setVisibility(View.VISIBLE);
							                if (thumbItem.imageBackground != null)
							                {
												thumbItem.imageBackground.setImageResource(R.drawable.sel_photo_item_bg);
							                }
										}
									}
								}
								else
								{
									// Child index equals position minus first visible position.
									// With the first visible row at 0, position 0 maps to child 0.
									View v = mCurrentView.getChildAt(pos - mCurrentView.getFirstVisiblePosition());
									if (v != null)
									{
										if (!mIsTablet)
										{
											if (mIsAllItem)
												resId = R.id.id_PhotoThumb;
											else
												resId = R.id.id_AlbumThumb;
											thumbItem.imageThumbnail = (ImageView)v.findViewById(resId);
											if (thumbItem.imageThumbnail != null)
											{
												thumbItem.imageThumbnail.setImageBitmap(bitmap);
												if (mIsAllItem)
												{
													thumbItem.imageBackground = (ImageView)v.findViewById(R.id.img_sel);
													thumbItem.imageBackground.setImageResource(R.drawable.sel_gridview_item);
												}
											}
										}
										else
										{
											if (thumbItem.isContainer)
												resId = R.id.id_AlbumThumb;
											else
												resId = R.id.id_PhotoThumb;
											thumbItem.imageThumbnail = (ImageView)v.findViewById(resId);
											if (thumbItem.imageThumbnail != null)
											{
								                thumbItem.imageThumbnail.setVisibility(View.VISIBLE);
												thumbItem.imageThumbnail.setImageBitmap(bitmap);
											}
											if (!thumbItem.isContainer)
											{
												thumbItem.imageBackground = (ImageView)v.findViewById(R.id.id_Photo_frame);
												if (thumbItem.imageBackground != null)
												{
													thumbItem.imageBackground.setImageResource(R.drawable.sel_photo_item_bg);
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}

				case 4005:
				{
					mDLNAContainerBrowser.serchDevice(false);
					break;
				}
				case 4006:
				{
					mDlnaService = mFragActivity.getDlnaClient();
					mDLNAContainerBrowser.setDlnaService(mDlnaService);
					// After refreshing the service reference, the 4005 message goes to the front
					// of the queue so the device search runs before any other pending message.
					mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(4005));
					break;
				}
				case 4007:
				{
					mDLNAContainerBrowser.startBrowse(msg.arg1);
					break;
				}
				case 4008:
				{
					if (mDLNAContainerBrowser != null)
					{
						mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
					}
					break;
				}
				// Browse failure: it stops the loading indicator, closes the progress dialog and
				// shows a toast.
				case 4009:
				{
                    mActionBarHandler.setLoadingVisible(false);
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					Toast.makeText(mFragActivity, R.string.fail_browse, Toast.LENGTH_LONG).show();
					break;
				}
				case 4010:
				{
					if (mDLNAContainerBrowser != null)
					{
						// Album whose thumbnail the browser looked up. A non-zero arg1 asks to
						// refresh that row before the browser moves on with updateAlbum(true).
						String containerId = mDLNAContainerBrowser.getUpdatedAlbumId();
						if (msg.arg1 != 0)
							updateItemThumb(containerId);
						mDLNAContainerBrowser.updateAlbum(true);
					}
					break;
				}
				case 4000:
				{
					refreshList();
					break;
				}
				case 4011:
				{
                    mActionBarHandler.setLoadingVisible(false);
					// Marks loading as finished, which enables multi-select and stops onResume
					// from refetching.
					mProgressComplete = true;
					break;
				}
				case 4012:
				{
					// Result of a preview browse: database ids of images copied from the selected
					// containers.
					@SuppressWarnings("unchecked")
					ArrayList<Long> dbIds = (ArrayList<Long>)msg.obj;
					if (dbIds != null)
					{
						// Images that were selected alongside the containers are copied into the
						// preview table here and their new ids appended, so one array covers both
						// kinds.
						if (mCheckedItemList != null && mCheckedItemList.size() > 0)
						{
							copyItemToPreviewTbl(dbIds);
						}

						int leng = dbIds.size();
						long[] dbIdArray = new long[leng];
						int i = 0;
						for (Long dbId : dbIds)
						{
							dbIdArray[i] = dbId;
							i++;
						}

						if (mPreviewAction == 7)
						{
							boolean result = mDLNAContextMenuAct.startDLNAShareTo(dbIdArray, 2, mDBManager);
							if (!result)
							{
								Toast.makeText(mFragActivity, R.string.fail_share_to, Toast.LENGTH_SHORT).show();
							}
						}
						else if (mPreviewAction == 15)
						{
							boolean result = mDLNAContextMenuAct.startDLNASaveFrom(dbIdArray, 2, mDBManager);
							if (!result)
							{
								Toast.makeText(mFragActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
							}
						}
						else if (mPreviewAction == 11)
						{
							// The slideshow reads from table 1, where the preview copies were
							// written.
							int tableID = 1;
							openPhotoPlayer(0, "", 0, true, tableID);
						}

						// Closes the dialog that prepareMenuAction left showing while the preview
						// browse ran.
						if (mProgressDialog != null)
						{
							mProgressDialog.dismiss();
						}
						if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
						{
							leaveMultiSelect();
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};

	private Stack<String[]>           mPathHoderStack;
	private ImageArrayList<AdapterDlnaItem>  mAdapterList;
	private ArrayList<AdapterDlnaItem>      mDlnaList;
	private ArrayList<AdapterDlnaItem>      mCheckedItemList; 

    private QuickActionPopupWindow    mQPopupWindow;
	private PullToRefreshAttacher     mPullToRefreshAttacher = null;

	/**
	 * Saves nothing of its own; browsing position lives in the static device, container and album
	 * fields.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must be a MainActivity. The action bar handler is shared
		// with it, so any multi-select state left from elsewhere is cleared.
		mFragActivity = (MainActivity) activity;
		// The action bar handler belongs to the activity and is shared, so a multi-select left
		// over from another screen is ended before this fragment uses it.
		mActionBarHandler = mFragActivity.getActionBarHandler();
		if (mActionBarHandler != null)
			mActionBarHandler.leaveMultiSelect();
		mPullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();
	}

	/**
	 * Tablets get only the grid adapter, so mListItemAdapter stays null there. The browser is
	 * given mHandler, so its replies arrive as the handler cases above.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mIsTablet = Sys.isTablet(mFragActivity);
		mDlnaList = new ArrayList<AdapterDlnaItem>();
		mAdapterList = new ImageArrayList<AdapterDlnaItem>();
		mCheckedItemList = new ArrayList<AdapterDlnaItem>();
		if (mIsTablet)
			mGridItemAdapter = new TabletGridAdapter();
		else
		{
			mGridItemAdapter = new PhoneGridAdapter();
			mListItemAdapter = new ListAdapter();
		}
		mPathHoderStack = new Stack<String[]>();
		mDBManager = new DBManager(mFragActivity);
		mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);
		mDLNAContextMenuAct = new DLNAContextMenuAct(mFragActivity);
		mDensity = Graphic.getDensity(mFragActivity);
		// Read here while still on the UI thread so the scroll listener can restore it later.
		mUIThreadPriority = Process.getThreadPriority(Process.myTid());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view;
		if (mIsTablet)
			view = inflater.inflate(R.layout.mylib_album, container, false);
		else
			view = inflater.inflate(R.layout.photo_clearfi_grid_main, container, false);

		// One progress dialog is created per view and reused by prepareMenuAction, startPreview
		// and the handler's result cases.
		mProgressDialog = Sys.showProgressDialog(mFragActivity, R.string.app_name, R.string.progress_msg, true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			// Cancelling the dialog stops any running preview browse and cancels the pending
			// share, save or set-as job.
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (mDLNAContainerBrowser != null)
				{
					mDLNAContainerBrowser.stopPreview();
					mDLNAContainerBrowser.onPreviewFinish();
				}
				if (mDLNAContextMenuAct != null)
					mDLNAContextMenuAct.cancle();
			}
		});
		return view;
	}

	/**
	 * The grid and list are looked up in the activity's layout rather than in the fragment's own
	 * view. The normal click and long-click listeners are installed here and swapped by
	 * enterMultiSelect and leaveMultiSelect.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        getIntents();

		if (!mIsTablet)
		{
			mListView = (ListView) mFragActivity.findViewById(R.id.id_listview_clearfi);
			mListView.setOnItemClickListener(mListOnItemClickListener);
	        mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
			mListView.setAdapter(mListItemAdapter);
			mGridView = (GridView) mFragActivity.findViewById(R.id.id_gridview_clearfi);
		}
		else
		{
			mGridView = (GridView) mFragActivity.findViewById(R.id.album_grid_view);
		}
		mGridView.setOnItemClickListener(mListOnItemClickListener);
		mGridView.setOnScrollListener(mListOnScrollListener);
        mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
		mGridView.setAdapter(mGridItemAdapter);

        //Some of the time, onActionbarHanderListener come later before onActivityCreated Callback,
        //Hence the change of ActionBarHandler state cannot be get
        if (mCurAlbumName != null && mActionBarHandler != null)
        	mActionBarHandler.setTitle(mCurAlbumName);

        // Only the phone grid needs its column spacing computed.
        if (!mIsTablet)
        	setupGridViewSpacing();

        addPullToRefreshView();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (mActionBarHandler != null)
		{
			mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
			mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
		}
		// A new downloader is made on each start because onStop finalizes and drops the previous
		// one. Until this runs, fetchData and triggerDownload do nothing.
		mImageDownloader = new ImageDownloader(mFragActivity, true, 2, 0, 5);
		mImageDownloader.setThumbCropType(1);
		// Thumbnails are sized at 160 dp on each side; at density 2.0 that is 320 x 320 px.
		float density = Graphic.getDensity(mFragActivity);
		mImageDownloader.setThumbResolutionSize((int)(160.0F * density),
				                                (int)(160.0F * density));

        ImageDLCallback.setToken(mTimeToken);
        attachFragInfo(mFragActivity, mHandler);
		mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
            leaveMultiSelect();
		// Stops any threads held in mThreadPool before the fragment leaves the foreground.
		ThreadPool.destroyThread(mThreadPool);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The DLNA client is read again on every resume and handed to the browser, so the browser
		// uses the activity's current service.
		mDlnaService = mFragActivity.getDlnaClient();
		mDLNAContainerBrowser.setDlnaService(mDlnaService);

		mImageDownloader.finish();
		if (mCurrentAdapter != null)
			mCurrentAdapter.notifyDataSetChanged();
		
		// A fresh token is issued before any rows are redrawn, so new downloads carry it.
		mTimeToken = System.currentTimeMillis();
		ImageDLCallback.setToken(mTimeToken);

		setActionBar();

		// When loading already finished, mDlnaList still holds the rows, so the refresh rebuilds
		// mAdapterList from it without browsing again. Otherwise the current container is fetched.
		if (mProgressComplete)
		{
		    mHandler.sendEmptyMessage(MSG_REFRESH_UI);
		}
		else
		{
		    fetchData(mCurContainerId);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		detachFragInfo(mFragActivity, mHandler);
		// Under the TAG lock, so no download request or bitmap apply runs while the downloader is
		// dropped and the list is cleared. Pending handler messages are removed so none of them
		// touches the cleared state.
		synchronized (TAG)
		{
			if (mImageDownloader != null)
			{
				mImageDownloader.finalize();
				mImageDownloader = null;
			}

			if (mAdapterList != null)
			{
			    mAdapterList.clear();
			}

			removeHandlerMsg();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Kept so later refreshMenu calls can pass it back to the activity.
		mMenu = menu;
		if (mActionBarHandler != null)
		{
			mActionBarHandler.setMenu(menu);
			mActionBarHandler.createActionMenu();
			updateActionFunctions();

			if (mFragActivity != null)
				mFragActivity.setPlayToMenuItem(menu.findItem(24));
			PinManager pinManager = new PinManager(mFragActivity);
			pinManager.getQueueSize();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mActionBarHandler != null)
		{
			// Normal menu items show only outside multi-select. The third flag is true only for an
			// image-only container that has rows.
			mActionBarHandler.showOptionMenu(!mActionBarHandler.isMultiSelect(), false, mIsAllItem && mAdapterList != null && mAdapterList.size() > 0);
			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		if (mActionBarHandler != null)
		{
			switch (item.getItemId())
			{
				case 1:
					Sys.signInAcerCloud(mFragActivity);
					break;

				case 3:
				case 4:
                    // Toggles the shared static flag and returns at once, so super is not called
                    // for these two ids.
                    result = MainActivity.sHideOnlineContent = !MainActivity.sHideOnlineContent;
                    mFragActivity.refreshMenu(this, mMenu);
					return true;

				case 5:
					leaveMultiSelect();
					Intent intent = new Intent();
					intent.setClass(mFragActivity, SettingsDashboardActivity.class);
					mFragActivity.startActivity(intent);
					break;

				case 6:
			        fetchData(mCurContainerId);
					break;

				case 7:
					prepareMenuAction(7);
					break;

				case 11:
					prepareMenuAction(11);
					break;

				// The Save and Share items (15 and 7) and the slideshow item (11) all go through
				// prepareMenuAction, which splits the selection into images and containers.
				case 15: //Save
					AnalyticsUtil.getInstance().sendEvent("save","dlna",0, mHasAccount);
					prepareMenuAction(15);
					break;

				// Shows details of the first selected item. Containers are described from the row
				// itself and images from their database record, and the current album name is
				// filled in.
				case 12:
				{
					AdapterDlnaItem checkedItem = (AdapterDlnaItem)mActionBarHandler.getFirstSelectedItem();
    				AnalyticsUtil.getInstance().sendEvent("detail", "dlna", 0, mHasAccount);
					if (checkedItem != null && checkedItem.url != null)
					{
						DetailDialogBuilder.DetailDialogInfo detailInfo;
						if (checkedItem.isContainer)
							detailInfo = InfoGenerator.getDmsContainerDetailInfo(checkedItem);
						else
						{
							detailInfo = InfoGenerator.getDetailInfo(checkedItem.id, mDBManager, mFragActivity);
						}
						if (detailInfo != null)
						{
							detailInfo.album = mCurAlbumName;
							setDetailDialog(detailInfo);
						}
	                    leaveMultiSelect();
					}
					break;
				}

				case 17:
				{
					// Menu entry into multi-select waits until loading has finished, like the long
					// press does.
					if (mProgressComplete)
					{
						enterMultiSelect(true);
						mActionBarHandler.showGrayOutIcon(false, false);
					}
					break;
				}
				case 18:
				{
					if (mDBManager != null)
					{
						int tableID = 0;
						// Starts a slideshow of every image in table 0 from index 0.
						openPhotoPlayer(0, "", (int) mDBManager.getImageCount(tableID), true, tableID);
					}
					break;
				}
        		case 16: //Set as
        			leaveMultiSelect();
					AdapterDlnaItem checkedItem = (AdapterDlnaItem) mActionBarHandler.getFirstSelectedItem();
					if (checkedItem != null && checkedItem.url != null)
					{
						String[] urls = { checkedItem.url };
						String[] title = { checkedItem.name };
						String[] format = { checkedItem.format };
            			mDLNAContextMenuAct.startDLNASetAs(urls, title, format, checkedItem.size, 2);
    				}
        			break;

				case 21:
                    if (mFragActivity != null) 
                    { 
                        mFragActivity.enterTransmissionActivity();
                    }
                    break;

				case android.R.id.home:
					mFragActivity.onBackPressed();
					break;

				default:
					break;
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Shows the progress dialog, remembers the action, then splits the selection. Images go to
	 * mCheckedItemList and container urls to checkCntIdList.
	 */
	private void prepareMenuAction(int action)
	{
        if (mProgressDialog != null && !mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }

	    mPreviewAction = action;
        if (mActionBarHandler.getSelectedCount() <= 0)
        {
            leaveMultiSelect();
        }
        else
        {
            mProgressDialog.show();
            ArrayList<AdapterItem> list = mActionBarHandler.getSelectedItems();
            if (list.size() <= 0)
            {
                Log.w(TAG, "selecting items are not available.");
                leaveMultiSelect();
                mProgressDialog.dismiss();
            }
            else
            {
        		boolean isAllItem = true;
                ArrayList<String> checkCntIdList = new ArrayList<String>();
                mCheckedItemList.clear();
                for (AdapterItem item : list)
                {
                	AdapterDlnaItem dlnaItem = (AdapterDlnaItem)item;
                	if (dlnaItem.isContainer)
                	{
	                    checkCntIdList.add(dlnaItem.url);
	                    isAllItem = false;
                	}
                	else
                	{
	                    mCheckedItemList.add(dlnaItem);
                	}
                }

                // When only images are selected, the action runs here: share and save pass the
                // items directly, and slideshow clears table 1, copies the images into it and
                // opens the player on it.
                if (isAllItem)
                {
					if (action == 7)
					{
						shareItem();
						if (mProgressDialog != null)
						{
							mProgressDialog.dismiss();
						}
					}
					else if (action == 15)
					{
						saveFrom();
						if (mProgressDialog != null)
						{
							mProgressDialog.dismiss();
						}
					}
					else if (action == 11)
					{
						leaveMultiSelect();
						mProgressDialog.dismiss();
						mDBManager.clearContentTable(1);
						copyItemToPreviewTbl(null);
						int tableID = 1;
						openPhotoPlayer(0, "", 0, true, tableID);
					}
                }
                else
                {
                    // When any container is selected, a preview browse of all selected containers
                    // starts. The selected images wait in mCheckedItemList until the 4012 result
                    // merges them in.
                    int cntSize = checkCntIdList.size();
                    if (cntSize > 0)
                    {
                        mDLNAContainerBrowser.preparePreviewBrowse(mCurDeviceId, checkCntIdList.toArray(new String[cntSize]), "MediaType_Image");
                    }
                    leaveMultiSelect();
                }
            }
        }
	}

	/**
	 * Builds parallel url, title and format arrays from the selected images, and the total byte
	 * size. For example, two files of 1000 and 2500 bytes give a size of 3500.
	 */
	private void shareItem()
	{
		leaveMultiSelect();
		int leng = mCheckedItemList.size();
		if (leng > 0)
		{
			String[] url = new String[leng];
			String[] title = new String[leng];
			String[] format = new String[leng];
			long size = 0;
			for (int i = 0; i < leng; i++)
			{
				AdapterDlnaItem dlnaItem = mCheckedItemList.get(i);
				url[i] = dlnaItem.url;
				title[i] = dlnaItem.name;
				format[i] = dlnaItem.format;
				size += dlnaItem.size;
			}
			mDLNAContextMenuAct.startDLNAShareTo(url, title, format, size, 2);
		}
	}

	/**
	 * Same array building as shareItem, handed to the save job instead.
	 */
	private void saveFrom()
	{
		leaveMultiSelect();
		int leng = mCheckedItemList.size();
		if (leng > 0)
		{
			String[] url = new String[leng];
			String[] title = new String[leng];
			String[] format = new String[leng];
			long size = 0;
			for (int i = 0; i < leng; i++)
			{
				AdapterDlnaItem dlnaItem = mCheckedItemList.get(i);
				url[i] = dlnaItem.url;
				title[i] = dlnaItem.name;
				format[i] = dlnaItem.format;
				size += dlnaItem.size;
			}
			mDLNAContextMenuAct.startDLNASaveFrom(url, title, format, size, 2);
		}
	}

	@Override
	public void onDestroy()
	{
		// Uses the same monitor as parseItem, parseContainer and loadDataToAdapter, so a
		// background refresh cannot be filling mDlnaList while it is torn down. Nulling mHandler
		// makes sendRefreshAlbumListMsg and removeHandlerMsg skip.
		synchronized (this)
		{
			mHandler = null;
			if (mAdapterList != null)
			{
				mAdapterList.clear();
				mAdapterList = null;
			}
			if (mDlnaList != null)
			{
				mDlnaList.clear();
				mDlnaList = null;
			}
			if (mDBManager != null)
			{
				mDBManager = null;
			}
			if (mDLNAContainerBrowser != null)
			{
				mDLNAContainerBrowser.finalize();
				mDLNAContainerBrowser = null;
			}
			if (mPathHoderStack != null)
			{
				mPathHoderStack.clear();
				mPathHoderStack = null;
			}
			if (mCheckedItemList != null)
			{
				mCheckedItemList.clear();
				mCheckedItemList = null;
			}
			if (mDLNAContextMenuAct != null)
			{
				mDLNAContextMenuAct.finalize();
				mDLNAContextMenuAct = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		setHasOptionsMenu(true);
	}

	/**
	 * Reads the container, device and album names from the fragment arguments. mDlnaList is
	 * cleared only when the container id differs from the static one, so returning to the same
	 * container keeps its rows.
	 */
	private void getIntents()
	{
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			String containerId = bundle.getString("intent_sel_container_id");
			mCurDeviceId = bundle.getString("com.galdador.android.clearfi.extra.DeviceID");
			mCurAlbumName = bundle.getString("intent_album_name");
			if (!mCurContainerId.equals(containerId))
			{
				mCurContainerId = containerId;
				mDlnaList.clear();
	       	}
		}
	}

	/**
	 * Refreshes the action icons; if setupActionIcon returns true, multi-select is ended. The
	 * activity menu is then rebuilt with the stored mMenu.
	 */
	private void updateActionFunctions()
	{
		if (mActionBarHandler != null && mActionBarHandler.setupActionIcon(false, false))
		{
			leaveMultiSelect();
		}
		mFragActivity.refreshMenu(this, mMenu);
	}

	/**
	 * Undoes enterMultiSelect: it restores the normal click and long-click listeners, redraws so
	 * checkboxes disappear, and registers the pull-to-refresh views again.
	 */
	private void leaveMultiSelect()
	{
		if (mActionBarHandler != null)
		{
            mActionBarHandler.leaveMultiSelect();
            updateActionFunctions();
            mCurrentView.setOnItemClickListener(mListOnItemClickListener);
            mCurrentView.setOnItemLongClickListener(mListOnItemLongClickListener);
            mCurrentView.invalidateViews();
            addPullToRefreshView();
		}
	}
	/**
	 * Resets the shared action bar for this screen: no multi-select, the current album title, a
	 * back key and no spinner.
	 */
	private void setActionBar()
    {
		if (mActionBarHandler != null)
        {
	        mActionBarHandler.leaveMultiSelect();
	        if (mCurAlbumName != null)
	        	mActionBarHandler.setTitle(mCurAlbumName);
	        mActionBarHandler.setBackKeyVisibility(true);
	        mActionBarHandler.setSpinnerEnable(false);
			mFragActivity.refreshMenu(this, mMenu);
        }
    }

	/**
	 * Returns true whenever the position is inside the list and a downloader exists, even if the
	 * row already has a live bitmap and nothing is requested. The callback carries the item, its
	 * position, the current token and mHandler.
	 */
	public boolean triggerDownload(int pos, boolean urgent)
	{
		boolean triggered = false;
		synchronized (TAG)
		{
			int size = 0;
			if (mAdapterList != null)
				size = mAdapterList.size();
			if (mImageDownloader != null && pos < size)
			{
				AdapterDlnaItem item = mAdapterList.get(pos);
				if (item.bitmap == null || item.bitmap.isRecycled())
				{
					if (pos < mAdapterList.size())
					{
						ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
						mImageDownloader.download(item.thumbUrl, null, 0, callback, 1);
					}
				}
				triggered = true;
			}
		}
		return triggered;
	}

	/**
	 * Called on resume, from the refresh menu item, on opening a container and on back navigation.
	 * It does nothing until onStart has created a downloader and a device id is known.
	 */
	private void fetchData(String containerId)
	{
		setActionBar();
		if (containerId != null && mDLNAContainerBrowser != null && mCurDeviceId != null && mImageDownloader != null)
		{
			// The new token and the downloader's finish call run under the downloader's lock so
			// they happen together.
			synchronized(mImageDownloader)
			{
				mTimeToken = System.currentTimeMillis();
				ImageDLCallback.setToken(mTimeToken);
				mImageDownloader.finish();
			}
			synchronized (this)
			{
				if (mDlnaList != null)
					mDlnaList.clear();
			}
			if (mAdapterList != null)
				mAdapterList.clear();
			// Assumes an image-only container until refreshList finds sub-containers.
			mIsAllItem = true;

			mProgressComplete = false;

		    if (mActionBarHandler != null)
		    	mActionBarHandler.setLoadingVisible(true);
			// Both views stay hidden until MSG_REFRESH_UI makes one of them visible.
			mGridView.setVisibility(View.INVISIBLE);
			if (mListView != null)
			{
				mListView.setVisibility(View.INVISIBLE);
			}
			mCurContainerId = containerId;
			// Ends any browse in progress before the new container's browse is prepared.
			mDLNAContainerBrowser.finish();

			mDLNAContainerBrowser.prepareBrowse(mCurDeviceId, containerId);
		}
	}

	private boolean refreshList()
	{
		// Reads the database off the UI thread. Images are added before containers, and the final
		// order comes from the title sort in loadDataToAdapter. The list is filled, copied and
		// cleared under the fragment's lock, so overlapping refreshes don't mix their adds.
		Thread t = new Thread()
		{
			// Rows already present in mDlnaList are skipped by database id, so repeated 4000
			// messages add only new rows.
			@Override
			public void run()
			{
				// refresh list;
				if (mDBManager != null)
				{
					int tableID = 0;

					int itemCount = (int)mDBManager.getImageCount(tableID);
					int containerCount = (int)mDBManager.getContainerCount(tableID);

					if (itemCount > 0)
					{
						DlnaImage[] dlnaImages = mDBManager.getImagesByPos(tableID, itemCount, 0);
						parseItem(dlnaImages, mDlnaList);
					}
					if (containerCount > 0)
					{
						mIsAllItem = false;
						// The read size is the container count just taken from table 0.
						DlnaContainer[] dlnaAlbums = mDBManager.getContainers(1L, containerCount, tableID);
						parseContainer(dlnaAlbums, mDlnaList);
					}
				    // The Long becomes the message obj, which the MSG_REFRESH_UI case does not
				    // read.
				    sendRefreshAlbumListMsg(204L);
				}
			}
		};
		t.start();
		return true;
	}

	/**
	 * Does nothing and logs an error while the fragment is not visible. Each container is checked
	 * against every row already in the list by database id, so a duplicate never gets a second
	 * row.
	 */
	private synchronized void parseContainer(DlnaContainer[] dlnaContainers, ArrayList<AdapterDlnaItem> parsedList)
	{
		if (dlnaContainers != null && parsedList != null && isVisible())
		{
			for (DlnaContainer container : dlnaContainers)
			{
				long dbId = container.getDbId();
				boolean itemExist = false;
				for (AdapterDlnaItem existItem : parsedList)
				{
					if (existItem.id == dbId)
					{
						itemExist = true;
						break;
					}
				}

				if (!itemExist)
				{
					AdapterDlnaItem item = new AdapterDlnaItem();

					item.thumbUrl = container.getAlbumUrl();
					item.name = container.getTitle();
					item.isContainer = true;
					item.url = container.getContainerId();
					item.count = (int) container.getChildCount();
					item.id = dbId;

					parsedList.add(item);

	                // Once the browser is gone, the remaining containers are not added.
	                if (mDLNAContainerBrowser == null)
	                {
						//For safety request
	                	break;
	                }
				    // A container with no thumbnail url is queued with the browser. The 4010 case
				    // later reads the updated id and calls updateItemThumb.
				    if (item.thumbUrl == null || item.thumbUrl.length() <= 0)
				    {
				        mDLNAContainerBrowser.addToUpdateQueue(item.url);
				    }
				}
			} // for each
		}
		else
		{
			Log.e(TAG, "parseData() error");
		}
	}

	/**
	 * Same visibility check and duplicate test as parseContainer, for image rows. The format and
	 * size kept here are what share, save and set-as pass on.
	 */
	private synchronized void parseItem(DlnaImage[] dlnaImages, ArrayList<AdapterDlnaItem> parsedList)
	{
		if (dlnaImages != null && parsedList != null && isVisible())
		{
			for (DlnaImage image : dlnaImages)
			{
				long dbId = image.getDbId();
				boolean itemExist = false;
				for (AdapterDlnaItem existItem : parsedList)
				{
					if (existItem.id == dbId)
					{
						itemExist = true;
						break;
					}
				}

				if (!itemExist)
				{
					AdapterDlnaItem item = new AdapterDlnaItem();

					item.id = dbId;
					item.thumbUrl = image.getThumbnailUrl();
					item.name = image.getTitle();
					item.isContainer = false;
					item.url = image.getUrl();
					item.format = image.getFormat();
					item.size = image.getFileSize();

					parsedList.add(item);
				}
			}
		}
		else
		{
			Log.e(TAG, "parseData() error");
		}
	}

    /**
     * Finds the first container row with this id that still has no thumbnail url, then rereads
     * that container's row to get its new url and child count.
     */
    private void updateItemThumb(String containerId)
    {
        if (mDBManager != null && containerId != null)
        {
            AdapterDlnaItem item = null;
            int pos = -1;
            int leng = mAdapterList.size();
            for (int i = 0; i < leng; i++)
            {
                item = mAdapterList.get(i);
                if (item.isContainer && item.url.equals(containerId) && (item.thumbUrl == null || item.thumbUrl.length() <= 0))
                {
                    pos = i;
                    break;
                }
            }

            if (pos >= 0 && item != null)
            {
                int tableId = 0;

                // Reads this container's own row, found by its database id.
                DlnaContainer[] dlnaAlbums = mDBManager.getContainers(item.id, 1, tableId);
                // Reads the first element without a length check, so the lookup must return that
                // container.
                item.thumbUrl = dlnaAlbums[0].getAlbumUrl();
                item.count = (int) dlnaAlbums[0].getChildCount();
                // A live bitmap is set straight away; otherwise a download is queued for the row's
                // position.
                if (item.bitmap != null && !item.bitmap.isRecycled())
                {
                    item.imageThumbnail.setImageBitmap(item.bitmap);
                }
                else
                {
                    triggerDownload(pos, false);
                }
            }
        }
    }

	/**
	 * Uses clearWithoutCleanBitmap, so items that come back from mDlnaList keep their bitmaps. The
	 * title sort interleaves containers and images, which is why the item click counts containers
	 * before the tapped row.
	 */
	private synchronized void loadDataToAdapter(ArrayList<AdapterDlnaItem> list)
	{
	    mAdapterList.clearWithoutCleanBitmap();
	    mAdapterList.addAll(list);
	    Collections.sort(mAdapterList, new AdapterDlnaItem.TitleComparator());
		mFragActivity.refreshMenu(this, mMenu);
	}

    /**
     * The text resource id doubles as the item id that mQuickItemClickListener switches on.
     */
    private QuickActionItem createActionItem(int textResId)
    {
        QuickActionItem quickItem = new QuickActionItem();

        CharSequence text = mFragActivity.getText(textResId);
        quickItem.setTitle(text.toString());
        quickItem.setId(textResId);
        quickItem.setOnClickListener(mQuickItemClickListener);

        return quickItem;
    }

	/**
	 * Gives the action bar the same list the adapters show, so select-all and the selected-item
	 * queries work on these rows. Item clicks become toggles, long press is disabled and
	 * pull-to-refresh is turned off until leaveMultiSelect.
	 */
	private void enterMultiSelect(boolean enterFromMenu)
	{
		if (mActionBarHandler != null)
		{
            mActionBarHandler.setItemList(mAdapterList);
			mActionBarHandler.enterMultiSelect(enterFromMenu);
			mCurrentView.setOnItemClickListener(mMultiSelectClickListener);
            mCurrentView.setOnItemLongClickListener(null);
			if (mCurrentAdapter != null)
				mCurrentAdapter.notifyDataSetChanged();
			if (enterFromMenu)
				mActionBarHandler.setSelectedTitle(R.plurals.number_of_item_selected, 0);
			if (mPullToRefreshAttacher != null)
			{
				mPullToRefreshAttacher.clearRefreshableViews();
			}
		}
	}

	/**
	 * Preview browse of a single container, using the same dialog and action bookkeeping as
	 * prepareMenuAction.
	 */
	private void startPreview(int previewAction, String cntId)
	{
	    if (mProgressDialog != null && !mProgressDialog.isShowing())
	    {
	        mProgressDialog.show();
	    }
	    mPreviewAction = previewAction;
	    mDLNAContainerBrowser.preparePreviewBrowse(mCurDeviceId, cntId, "MediaType_Image");
	}

	/**
	 * Phone grid of image thumbnails. getItem and getItemId return placeholders because clicks
	 * read mAdapterList directly. getView stores the row's image views on the item so the 3003
	 * case can reach them.
	 */
	public class PhoneGridAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		public PhoneGridAdapter()
		{
            mInflater = (LayoutInflater)mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mAdapterList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		    if (position < mAdapterList.size())
		    {
		        AdapterDlnaItem item = mAdapterList.get(position);

		    	// The overlays are hidden only when a row is first inflated; recycled rows come
		    	// from the same layout and keep them hidden.
		    	if (convertView == null)
		    	{
		    		convertView = mInflater.inflate(R.layout.photo_grid_view_item, null);
                    convertView.findViewById(R.id.id_VideoPlayButton).setVisibility(View.GONE);
                    convertView.findViewById(R.id.image_item_wait).setVisibility(View.GONE);
                    convertView.findViewById(R.id.image_item_cloud).setVisibility(View.GONE);
		            convertView.findViewById(R.id.image_item_progressing).setVisibility(View.GONE);
		    	}
		    	convertView.setLayoutParams(AdapterPhotoItem.getGridLayoutParam(mFragActivity, mGridView));
		    	item.imageThumbnail = (ImageView)convertView.findViewById(R.id.id_PhotoThumb);
		    	item.imageBackground = (ImageView)convertView.findViewById(R.id.img_sel);
    			ImageView imageCheckBox = (ImageView)convertView.findViewById(R.id.image_item_check_box);
    			if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
    				AdapterItem.changeCheckBoxRes(imageCheckBox, item.checked);
    			else
                    imageCheckBox.setVisibility(View.GONE);

		        Bitmap bmp = item.bitmap;
		        boolean setdefault = (bmp == null || bmp.isRecycled());

		        // A row without a live bitmap shows a blank thumbnail and the default frame, then
		        // asks for a download.
		        if (setdefault)
		        {
                    item.imageThumbnail.setImageResource(android.R.color.transparent);
                    item.imageBackground.setImageResource(R.drawable.sel_gridview_item_default);
		        	triggerDownload(position, false);
		        }
		        else
		        {
                    item.imageThumbnail.setImageBitmap(bmp);
					item.imageBackground.setImageResource(R.drawable.sel_gridview_item);
		        }
		    }
			return convertView;
		}
	}

	/**
	 * Tablet grid that mixes album tiles and photo tiles. Each row's tag records which kind it was
	 * built for.
	 */
	public class TabletGridAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		public TabletGridAdapter()
		{
            mInflater = (LayoutInflater)mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mAdapterList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean inflateNewView;
            if (position < mAdapterList.size())
		    {
		        AdapterDlnaItem item = mAdapterList.get(position);
		        boolean setdefault;

		        // A recycled row is inflated again when its tag does not match the item's kind.
		        // For example, a tile tagged true (album) reused for an image gets the photo
		        // layout.
		        inflateNewView = (convertView == null || ((Boolean)convertView.getTag()).booleanValue() != item.isContainer);
		        if (!item.isContainer)
		        {
		        	if (inflateNewView)
		        	{
		        		convertView = mInflater.inflate(R.layout.mylib_photo_item, null);
		        	}
                    item.imageThumbnail = (ImageView)convertView.findViewById(R.id.id_PhotoThumb);
        			ImageView imageCheckBox = (ImageView)convertView.findViewById(R.id.image_item_check_box);
                    item.imageBackground = (ImageView)convertView.findViewById(R.id.id_Photo_frame);
        			if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
        			{
        				AdapterItem.changeCheckBoxRes(imageCheckBox, item.checked);
        			}
        			else
        			{
                        imageCheckBox.setVisibility(View.GONE);
        			}

		            setdefault = (item.bitmap == null || item.bitmap.isRecycled());

                    if (setdefault)
                    {
                        item.imageThumbnail.setVisibility(View.GONE);
                        item.imageBackground.setImageResource(R.drawable.sel_photo_item_bg_default);
                        triggerDownload(position, false);
                    }
                    else
                    {
                        item.imageThumbnail.setVisibility(View.VISIBLE);
                        item.imageBackground.setImageResource(R.drawable.sel_photo_item_bg);
                        item.imageThumbnail.setImageBitmap(item.bitmap);
                    }
		        }
		        else
		        {
		        	if (inflateNewView)
                	{
                        convertView = mInflater.inflate(R.layout.mylib_album_item, null);
                	}
	                TextView textView = (TextView)convertView.findViewById(R.id.id_AlbumName);
	                textView.setText(item.name);
		            TextView textCounts = (TextView)convertView.findViewById(R.id.id_AlbumPhotoCounts);
                    ImageView imageCheckBox = (ImageView)convertView.findViewById(R.id.image_item_check_box);
                    item.imageThumbnail = (ImageView)convertView.findViewById(R.id.id_AlbumThumb);
		            if (textCounts != null)
		            {
			            int count = item.count;
		            	// A positive child count fills the number_of_item pattern, for example
		            	// with 5. Zero or a negative count shows empty text.
		            	if (count > 0)
		            	{
                            String quantityText = MessageFormat.format(mFragActivity.getString(R.string.number_of_item), count);
                            if (quantityText != null)
                            {
                                textCounts.setText(quantityText);
                            }
                            else
                            {
                                textCounts.setText("");
                            }
		            	}
                        else
                        {
                            textCounts.setText("");
                        }
		            }
		            setdefault = (item.bitmap == null || item.bitmap.isRecycled());
                    if (setdefault)
                    {
                        item.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default_tablet);
                        triggerDownload(position, false);
                    }
                    else
                    {
                        item.imageThumbnail.setImageBitmap(item.bitmap);
                    }
                    if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
                    	AdapterItem.changeCheckBoxRes(imageCheckBox, item.checked);
                    else
                        imageCheckBox.setVisibility(View.GONE);
		        }
		        // Records the kind that was built, for the reuse check above.
		        convertView.setTag(Boolean.valueOf(item.isContainer));
		    }
			return convertView;
		}
	}

	/**
	 * Phone list that shows containers and images in one row layout. The count text and the back
	 * frame appear only for containers.
	 */
	public class ListAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		public ListAdapter()
		{
            mInflater = (LayoutInflater)mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return mAdapterList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		    if (position < mAdapterList.size())
		    {
		        AdapterDlnaItem item = mAdapterList.get(position);
		        boolean setdefault;

    	    	if (convertView == null)
    	    	{
    	    		convertView = mInflater.inflate(R.layout.photo_local_browser_item, null);
    	    		convertView.findViewById(R.id.image_item_cloud).setVisibility(View.GONE);
    	    	}
    	    	item.imageThumbnail = (ImageView)convertView.findViewById(R.id.id_AlbumThumb);
    			ImageView imageCheckBox = (ImageView)convertView.findViewById(R.id.image_item_check_box);
                TextView textTitle = (TextView)convertView.findViewById(R.id.id_AlbumName);
                if (textTitle != null)
                {
                    textTitle.setText(item.name);
                }

                TextView textCounts = (TextView)convertView.findViewById(R.id.id_AlbumPhotoCounts);
                if (item.isContainer)
                {
                    if (textCounts != null)
                    {
    		            int count = item.count;
    	            	if (count > 0)
    	            	{
                            String quantityText = MessageFormat.format(mFragActivity.getString(R.string.number_of_item), count);
    	                    if (quantityText != null)
    	                    {
    	    	    	        textCounts.setText(quantityText);
    	    	            }
    	    	            else
    	    	            {
    	    	                textCounts.setText("");
    	    	            }
    	            	}
    	                else
    	                {
    	                    textCounts.setText("");
    	                }
                    }
                }
                else
                {
                    textCounts.setText("");
                }
                //Background frame
                ImageView thumbFrame = (ImageView)convertView.findViewById(R.id.id_AlbumThumb_bak);
               	// The stacked-frame image is shown for containers and kept invisible for images,
               	// so it still takes up space in the row.
               	if (thumbFrame != null)
            	{
               		if (item.isContainer)
               			thumbFrame.setVisibility(View.VISIBLE);
               		else
               			thumbFrame.setVisibility(View.INVISIBLE);
            	}

    			// The checkbox style comes from changeListCheckBoxRes here and is made visible
    			// explicitly.
    			if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
    			{
    				AdapterItem.changeListCheckBoxRes(imageCheckBox, item.checked);
    				imageCheckBox.setVisibility(View.VISIBLE);
    			}
    			else
    			{
                    imageCheckBox.setVisibility(View.GONE);
    			}

		        Bitmap bmp = item.bitmap;
		        setdefault = (bmp == null || bmp.isRecycled());

		        if (setdefault)
		        {
		            item.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
		            triggerDownload(position, false);
		        }
		        else
		        {
		            item.imageThumbnail.setImageBitmap(bmp);
		        }
		    }
			return convertView;
		}
	}

	/**
	 * The order is to end multi-select first and then go up one container. It returns false only
	 * when neither applies, leaving the back key to the caller.
	 */
	public boolean onBackKey()
	{
		boolean handled = true;
		if (mActionBarHandler != null && mActionBarHandler.isMultiSelect())
		{
			leaveMultiSelect();
		}
		else if (mPathHoderStack != null && !mPathHoderStack.isEmpty())
		{
			String[] status = mPathHoderStack.pop();
			mCurAlbumName = status[BACK_STATUS_CONTAINER_NAME];
			fetchData(status[BACK_STATUS_CONTAINER_ID]);
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * Does nothing when the activity has no starter. The device id and album name come from the
	 * static fields.
	 */
	private void openPhotoPlayer(int photoOrderId, String photoInitDBId, int photoTotalCounts, boolean slideshowAtStartup, int tableID)
	{
		L.i(TAG, "Launch Photo player %d/%d", photoOrderId, photoTotalCounts);
		PhotoPlayerStarter openPlayer = mFragActivity.getObjOpenPlayer();
		if (openPlayer != null)
	    {
    		AnalyticsUtil.getInstance().sendEvent("launch_player", "dlna", 0, mHasAccount);
	    	openPlayer.startOpenPlayer(photoOrderId, photoInitDBId, photoTotalCounts, slideshowAtStartup, mCurDeviceId, mCurAlbumName, tableID);
	    }
	}

    /**
     * Registers this fragment's handler with the activity through FragAction in onStart;
     * detachFragInfo undoes it in onStop.
     */
    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler)
    {
        return FragAction.attachFragInfo(activity, handler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler)
    {
        return FragAction.detachFragInfo(activity, handler);
    }

    @Override
    public void sdcardStatusChanged(String state)
    {
    }

    public void setDetailDialog(DetailDialogBuilder.DetailDialogInfo info)
    {
        DetailDialogBuilder builder = new DetailDialogBuilder(mFragActivity);
        builder.setInfo(info);
        builder.show();
    }

    /**
     * Recomputing the grid layout would lose the scroll position, so it is saved first and
     * restored afterwards.
     */
    public void setupGridViewSpacing()
    {
    	if (mGridView != null)
    	{
			Parcelable scrollInfo = mGridView.onSaveInstanceState();
	    	AdapterPhotoItem.setGridLayoutParam(mFragActivity, mGridView);
	    	if (scrollInfo != null)
	    	{
	    		mGridView.onRestoreInstanceState(scrollInfo);
	    	}
    	}
    }

	/**
	 * Drops pending UI, download and browse messages so none runs against the state cleared in
	 * onStop.
	 */
	private void removeHandlerMsg()
	{
		if (mHandler != null)
		{
			mHandler.removeMessages(MSG_REFRESH_UI);
			mHandler.removeMessages(3001);
			mHandler.removeMessages(3002);
			mHandler.removeMessages(3003);
			mHandler.removeMessages(4006);
			mHandler.removeMessages(4004);
			mHandler.removeMessages(4005);
			mHandler.removeMessages(4009);
			mHandler.removeMessages(4008);
			mHandler.removeMessages(4007);
			mHandler.removeMessages(4000);
			mHandler.removeMessages(4010);
			mHandler.removeMessages(4012);
		}
	}

	private void sendRefreshAlbumListMsg(Long action)
    {
        if (mHandler != null)
        {
            // Drops only earlier refreshes; queued browse and preview replies are still handled.
            mHandler.removeMessages(MSG_REFRESH_UI);
            // The message is sent at the back of the queue, after any replies already waiting.
            Message msg = mHandler.obtainMessage(MSG_REFRESH_UI, action);
            mHandler.sendMessage(msg);
        }
    }

	/**
	 * Copies each selected image into the preview table one id at a time. New ids are appended to
	 * idList when one is given; with null, the rows are only copied, which is what the slideshow
	 * path needs.
	 */
	private void copyItemToPreviewTbl(ArrayList<Long> idList)
	{
		for (AdapterDlnaItem item : mCheckedItemList)
    	{
    		ArrayList<Long> copyList = new ArrayList<Long>();
    		copyList.add(item.id);
  			ArrayList<Long> copidList = mDBManager.copyImagesToPreview(copyList);
  			if (copidList != null && idList != null)
  			{
  				idList.addAll(copidList);
  			}
    	}
		// Clearing the list means a later 4012 result does not copy the same images again.
		mCheckedItemList.clear();
	}

    /**
     * On a phone both the list and the grid are registered, on a tablet only the grid. The
     * activity's no-content view is registered too, so an empty container can still be pulled to
     * refresh.
     */
    public void addPullToRefreshView()
    {
    	if (mPullToRefreshAttacher != null && mFragActivity != null)
    	{
			if (!mIsTablet)
			{
				mPullToRefreshAttacher.addRefreshableView(mListView, mFragActivity.mOnPullToRefreshListener);
				mPullToRefreshAttacher.addRefreshableView(mGridView, mFragActivity.mOnPullToRefreshListener);
			}
			else
			{
				mPullToRefreshAttacher.addRefreshableView(mGridView, mFragActivity.mOnPullToRefreshListener);
			}
			View noContentView = mFragActivity.getNoContentView();
			if (noContentView != null)
			{
				mPullToRefreshAttacher.addRefreshableView(noContentView, mFragActivity.mOnPullToRefreshListener);
			}
    	}
    }

}

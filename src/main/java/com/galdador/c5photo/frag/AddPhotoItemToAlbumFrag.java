/*
 * Lets the user pick one album to receive photos handed in beforehand through addSelectedPhoto, or
 * name a new album in a dialog, and then adds the photos on worker threads. On start it rebuilds
 * mCacheList from MainActivity.sEventsAlbumList plus share-by-me albums, copies it into
 * mAdapterList for a phone list or tablet grid, and starts an album query through DataManager.
 * mHandler receives helper messages and thumbnail results on the thread it was created on and
 * redraws rows. Each add route stores its outcome in toastTitle and ends in addToAlbumComplete,
 * which shows the toast and leaves the screen. addSelectedPhoto must be called with a non-empty
 * list before onStart, because resetCacheList reads the first selected photo.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.phone.PCloudPhotoFrag;
import com.galdador.c5photo.frag.uicmp.ActionBarHandler;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.NewAlbumDialog;
import com.galdador.c5photo.frag.uicmp.TabletAlbumAdapter;
import com.galdador.c5photo.frag.uicmp.TabletPhotoAdapter;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.ImportToCloudPCManager;
import com.galdador.c5photo.util.MyAlbumManager;
import com.galdador.c5photo.util.PinHelper;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements FragUtils: onStart calls attachFragInfo to get the cloud PC id, and
 * sdcardStatusChanged is left empty here.
 */
public class AddPhotoItemToAlbumFrag extends Fragment implements FragUtils{
	private static final String TAG = "AddPhotoItemToAlbumFrag";   
	private int mScrollDirection = 130;   
	private int mLastVisibleItem = 0;
	/**
	 * Set in onStart from attachFragInfo. A 6300 message carrying a different id relaunches the
	 * app when signed in.
	 */
	private long mCloudPCId;
    private MainActivity mFragActivity = null;
	private AbsListView mAblumListView = null;
	private ActionBarHandler mActionBarHandler = null;
	private BaseAdapter mAddToAdapter = null;
	/**
	 * Rows the adapter shows, refilled from mCacheList by loadDataToAdapter. The checked flag on
	 * these items is the only record of which target album is chosen.
	 */
	private ImageArrayList<AdapterItem> mAdapterList;
	/**
	 * Staging list built by resetCacheList. Handler case 6601 compares its size with mAdapterList
	 * to decide whether a refresh is needed.
	 */
	private ArrayList <AdapterAlbumItem> mCacheList;
    private ImageDownloader mImageDownloader = null; 
	/**
	 * Cloud state from the activity, updated by message 6200 and passed to the tablet adapter.
	 */
	private int mIoacState;
	private boolean mIsTablet = false;	
	private Dialog mProgressDialog;
	/**
	 * Sign-in state captured in onCreate. onResume relaunches the app if the current state no
	 * longer matches it.
	 */
	private boolean mHasAccount = false;
	private NewAlbumDialog mCreateAlbumDialog = null;
	private Menu mMenu = null;
	/**
	 * Photos to add, accumulated by addSelectedPhoto. It must hold at least one item before
	 * onStart, since resetCacheList and both add routes read element 0.
	 */
	private ArrayList<AdapterItem>mSelectedPhotoList = null;
	/**
	 * Shared albums waiting for the download started by the import handler. mAddToAlbumCallBack
	 * works through them once that download finishes.
	 */
	private ArrayList<AdapterItem>mAddToShareAlbums = null;
	private Button mImportBtn = null;
	/**
	 * Stamp set by loadDataToAdapter and given to each ImageDLCallback. Case 3003 drops results
	 * whose stamp (msg.arg2) differs from the int value of this field.
	 */
	private long mTimeToken = 0;
	private DataManager mDataManager;
	/**
	 * Counts calls to addToAlbumComplete. It only holds the screen open when forceEnd is false,
	 * and every call in this class passes true.
	 */
	private int addAlbumCompleteCount = 0;
	/**
	 * Outcome text written by whichever add route finishes, usually on a worker thread, and shown
	 * as a toast by addToAlbumComplete on the UI thread.
	 */
	private String toastTitle;
	private PinHelper mPinHelper;
	/**
	 * Priority of the UI thread captured in onCreate. It is restored when scrolling stops, after
	 * being raised to display priority during touch scrolls and flings.
	 */
	private int mUIThreadPriority;

	
	/**
	 * Keeps the choice single: the clicked row's check is toggled and every other row is
	 * unchecked. A checked row enables the import button and hides the new-album action;
	 * unchecking it reverses both.
	 */
	private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
	        	AdapterItem clickedItem = mAdapterList.get(position);
	
	            if(clickedItem.checked){
	            	clickedItem.checked = false;
	            	mImportBtn.setEnabled(false);
	            	mActionBarHandler.showAddToNewAlbum();
	            	mActionBarHandler.updateMenu(true);
	            }else{
	            	clickedItem.checked = true;
	            	mImportBtn.setEnabled(true);
	            	mActionBarHandler.hideAddToNewAlbum();
	            	mActionBarHandler.updateMenu(true);
	            }
	            // Runs after the toggle so the clicked row keeps its new state while all others
	            // are cleared.
	            for(AdapterItem item: mAdapterList){
	                   if(!item.equals(clickedItem)){
	                	   item.checked = false;
	                   }
	            }
	            
		        // Redraws every row so the check boxes match the new flags.
		        mAddToAdapter.notifyDataSetChanged();
		    }
	};
	
	
	/**
	 * Adds the selected photos to each checked album, starting one worker per album. Nothing
	 * happens without an album manager or when the activity's network check fails. Photos from
	 * source 9 are uploaded through ImportToCloudPCManager. Shared targets go through the share
	 * manager, possibly after a download. Any other album gets each photo added by object id.
	 */
	private View.OnClickListener mOnImportBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyAlbumManager myAlbumManager = mFragActivity.getMyAlbumManager();
			if (myAlbumManager != null && mFragActivity.checkNetwork())
			{

				// Reused and cleared on each press so albums queued by an earlier press are not
				// added again.
				if (mAddToShareAlbums == null)
				{
					mAddToShareAlbums = new ArrayList<AdapterItem>();
				}
				else
				{
					mAddToShareAlbums.clear();
				}
				// source 9: photos coming from the smart wifi media device
				if (mSelectedPhotoList.size() > 0 && mSelectedPhotoList.get(0).source == 9)
				{
					showProgressDialog(false);
					// The worker iterates over a snapshot taken here on the UI thread, so changes
					// the UI thread makes to mAdapterList during the upload do not affect its loop.
					final List<AdapterItem> tempList = new ImageArrayList<AdapterItem>();
					tempList.addAll(mAdapterList);
					new Thread(new Runnable() {
						@Override
						public void run() {
								for (AdapterItem album : tempList)
								{
									if (!album.checked)
									{
										continue;
									}
									final String albumName = album.name;
									// A new manager is created per checked album. Its
									// upload-finished listener fills toastTitle and ends the
									// screen.
									ImportToCloudPCManager importManager = new ImportToCloudPCManager(mFragActivity.getCcdiClient());
									importManager.OnUploadFinished = new ImportToCloudPCManager.OnUploadFinishedListener() {										
										@Override
										public void onResult(int success, int failed) {
											if (success > 0)
											{
												// The format arguments are the upload count and then
												// the album name; for example, 3 successes into
												// "Trip" pass 3 and "Trip".
												toastTitle = String.format(getString(R.string.add_album_complete_message), success, albumName);
											}
											else
											{
												toastTitle = getString(R.string.create_album_fail);
											}
													
											addToAlbumComplete(true);
										}
									};
									importManager.importSWMPhotosToExistVirtualAlbum(mFragActivity, album.collectionId, album.name, mSelectedPhotoList);
									// Analytics event sent once per checked album, right after its
									// import call.
									AnalyticsUtil.getInstance().sendEvent("acer_share", "save_photo_from_swm", 0L, true);
								}
						}	
					}).start();						
				}
				else
				{
					// Only the first shared target may start a download. Once one is started,
					// later shared targets are only queued in mAddToShareAlbums and handled
					// together by mAddToAlbumCallBack.
					boolean alreadyStartDownload = false;
					for (AdapterItem album : mAdapterList)
					{
						if (!album.checked)
						{
							continue;
						}
						// source 10: shared album
	 					if (album.source == 10)
						{
							if (alreadyStartDownload)
							{
								mAddToShareAlbums.add(album);		
							}
							else
							{
								// True means a download was started and mAddToAlbumCallBack will
								// finish the job. False means no download is needed, so the album
								// is filled at once on a worker.
								if (mFragActivity.checkAcerShareNeedDownloadAndStart(mSelectedPhotoList, true, mAddToAlbumCallBack, null))
								{
									alreadyStartDownload = true;
									mAddToShareAlbums.add(album);	
								}
								else
								{													
									showProgressDialog(false);
									// Shared rows are AdapterAlbumItem. Their share id, name and
									// recipients are copied into finals for the worker.
									final AdapterAlbumItem sharedAlbum = (AdapterAlbumItem)album;
									final String albumId = sharedAlbum.mShareAlbumId;
									final String albumName = sharedAlbum.name;
									final List<String> recipientList = sharedAlbum.getRecipientList();
									new Thread(new Runnable() {
										@Override
										public void run() {
											if (mFragActivity.getAcerShareManager() != null)
											{
												boolean ret = mFragActivity.getAcerShareManager().addToShareAlbum(mSelectedPhotoList, albumId, albumName, recipientList);
												if (ret)
												{
													// Reports the full selection size as the count, not
													// a per-photo result.
													toastTitle = String.format(getString(R.string.add_album_complete_message),
											                mSelectedPhotoList.size(), albumName);
												}
												else
												{
													toastTitle = getString(R.string.create_album_fail);
												}
												addToAlbumComplete(true);
											}
										}		
									}).start();	
								}
							}
						}
						else
						{
							// Each photo is added by its object id to the album's collection id,
							// and the successes are counted.
							showProgressDialog(false);
							final String albumId = album.collectionId;
							final String albumName = album.name;
							new Thread(new Runnable() {
								@Override
								public void run() {
									MyAlbumManager myAlbumManager = mFragActivity.getMyAlbumManager();
									if (myAlbumManager != null)
									{
										int successCount = 0;
										for (AdapterItem photo : mSelectedPhotoList)
										{
											Log.d("OnImportBtnClickListener", "addObjectToExistVirtualAlbum( phtot objectid :" + photo.objectId +", album id :" + albumId);
											if (myAlbumManager.addObjectToExistVirtualAlbum(mFragActivity.getCloudPCId(), photo.objectId, albumId)){
												successCount++;
											}	
										}					
										// Zero successes gives the failure text. Otherwise the
										// text uses the success count; for example, 5 selected
										// with 3 accepted reports 3.
										if (successCount == 0)
										{
											toastTitle = getString(R.string.add_to_album_fail);
										}
										else
										{
											toastTitle = String.format(getString(R.string.add_album_complete_message),
									                successCount, albumName);
										}
										// forceEnd is true, so the screen ends after this album
										// however many photos were selected.
										addToAlbumComplete(true);
									}
								}						    	
							}).start();
						}
					}
				}
				
			}
		}
	};
	
	/**
	 * Called by the share manager when the download started in the import handler is done. One
	 * worker adds the photos to every queued shared album in turn. With several queued albums, the
	 * toast text comes from the last one in the loop.
	 */
	AcerShareManager.OnAddToAlbumListener mAddToAlbumCallBack = new AcerShareManager.OnAddToAlbumListener() {		
		@Override
		public void onDownloadFinished(List<AdapterItem> selectedList) {
			showProgressDialog(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mFragActivity.getAcerShareManager() != null)
					{
						for (AdapterItem album : mAddToShareAlbums)
						{
							AdapterAlbumItem sharedAlbum = (AdapterAlbumItem)album;
							String albumId = sharedAlbum.mShareAlbumId;
							String albumName = sharedAlbum.name;
							List<String> recipientList = sharedAlbum.getRecipientList();
							boolean ret = mFragActivity.getAcerShareManager().addToShareAlbum(mSelectedPhotoList, albumId, albumName, recipientList);
							if (ret)
							{
								toastTitle = String.format(getString(R.string.add_album_complete_message),
						                mSelectedPhotoList.size(), albumName);
							}
							else
							{
								toastTitle = getString(R.string.create_album_fail);
							}
						}
						// Called once, after all queued albums have been processed.
						addToAlbumComplete(true);
					}
				}		
			}).start();	
		}
	}; 
	
	
	/**
	 * Only logs removal results.
	 */
	protected MyAlbumManager.DeleteObjectFromVirtualAlbumCallback mDeleteObjectFromVirualAlbum = new MyAlbumManager.DeleteObjectFromVirtualAlbumCallback() {
		@Override
		public void result(boolean result, String objectId, String albumId)
		{
			Log.d("DeleteObjectFromVirtualAlbumCallback", "result :" + result +", photo objectid :" + objectId +", album id :" + albumId);
		}
	};

	protected MyAlbumManager.DeleteVirtaulAlbumCallback mDeleteVirtualAlbumCallback = new MyAlbumManager.DeleteVirtaulAlbumCallback() {
		@Override
		public void result(boolean result, String albumName, String albumId)
		{
			Log.d("DeleteVirtaulAlbumCallback", "result :" + result +", album name :" + albumName +", albumId :" + albumId);
		}
	};
	
    /**
     * Lets the tablet adapter request a thumbnail through triggerDownload, so it uses this
     * fragment's downloader and current time token.
     */
    private TabletPhotoAdapter.DownloadThumbInterface mDownloadThumbInterface = new TabletPhotoAdapter.DownloadThumbInterface() {
		
		@Override
		public void downloadThumb(int pos) {
			triggerDownload(pos);
			
		}
	};
	
	/**
	 * Result of creating a new album that holds the first selected photo. On success, every
	 * selected photo, the first included, is then added to the new album id one at a time on the
	 * calling thread. On failure, the failure text is shown and the screen ends.
	 */
	private MyAlbumManager.AddObjectToNewVirtualAlbumCallback mCreateNewAlbumCallback = new MyAlbumManager.AddObjectToNewVirtualAlbumCallback()
	{

		@Override
		public void result(boolean result, String objectId, String albumId, String albumName) {
			Log.d("AddObjectToNewVirtualAlbumCallback", "result :" + result +", objectId :" + objectId +", albumId :" + albumId);
			if (result)
			{
				MyAlbumManager myAlbumManager = mFragActivity.getMyAlbumManager();			
				if (myAlbumManager != null)
				{
					int successCount = 0;
					// Starts at index 0, so the photo used to create the album is also passed
					// again.
					for (int i = 0; i < mSelectedPhotoList.size(); i++)
					{
						AdapterItem item = mSelectedPhotoList.get(i);
						if (myAlbumManager.addObjectToExistVirtualAlbum(mFragActivity.getCloudPCId(), item.objectId, albumId)){
							successCount++;
						}
					}
					
					if (successCount == 0)
					{
						toastTitle = getString(R.string.add_to_album_fail);
					}
					else
					{
						toastTitle = String.format(getString(R.string.add_album_complete_message),
				                successCount, albumName);
					}
					addToAlbumComplete(true);
				}
			}
			else
			{
				toastTitle = getString(R.string.create_album_fail);
				addToAlbumComplete(true);
			}
		}	
	};
	
	/**
	 * Reads the new name from the dialog and takes one of two routes. Source 9 photos go to
	 * importSWMPhotosToNewVirtualAlbum on a worker, along with the ids of the existing albums.
	 * Other photos create the album with the first photo; mCreateNewAlbumCallback then adds the
	 * rest. The dialog is cleared and dismissed in every case, even with no album manager.
	 */
	private View.OnClickListener mOnCreateAlbumListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(this.toString(), "Create Album");
			final String newAlbumName = mCreateAlbumDialog.getCreatedAlbumName();
			MyAlbumManager myAlbumManager = mFragActivity.getMyAlbumManager();			
			if (myAlbumManager != null)
			{
				if (mSelectedPhotoList.size() > 0 && mSelectedPhotoList.get(0).source == 9)
				{
					showProgressDialog(false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								ImportToCloudPCManager importManager = new ImportToCloudPCManager(mFragActivity.getCcdiClient());
								importManager.OnUploadFinished = new ImportToCloudPCManager.OnUploadFinishedListener() {										
									@Override
									public void onResult(int success, int failed) {
										if (success > 0)
										{
											toastTitle = String.format(getString(R.string.add_album_complete_message),
													success, newAlbumName);
										}
										else
										{
											toastTitle = getString(R.string.create_album_fail);
										}
												
										addToAlbumComplete(true);
									}
								};
								// Passes the collection ids of every album in
								// MainActivity.sEventsAlbumList.
								importManager.importSWMPhotosToNewVirtualAlbum(mFragActivity, newAlbumName, mSelectedPhotoList, getAblumIDList());	
							}	
						}).start();	
				}
				else if (mSelectedPhotoList.size() > 0) 
				{
					AdapterItem item = mSelectedPhotoList.get(0);
					showProgressDialog(false);
					// Preset with the full selection size. mCreateNewAlbumCallback overwrites it
					// in each outcome it reports before the toast is shown.
					toastTitle = String.format(getString(R.string.add_album_complete_message),
				                mSelectedPhotoList.size(), newAlbumName);

					myAlbumManager.addObjectToNewVirtualAlbum(mFragActivity.getCloudPCId(), item.objectId, newAlbumName, mCreateNewAlbumCallback);
				}
			}
			
			mCreateAlbumDialog.clearText();
			mCreateAlbumDialog.dismiss();
		}
	};
	
	/**
	 * Runs after onAttach, so mFragActivity is already set for the tablet check, the helpers and
	 * the sign-in check. mHandler is a field initializer, so it already exists when PinHelper and
	 * DataManager are given it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mIsTablet = Sys.isTablet(mFragActivity);
		mAdapterList = new ImageArrayList<AdapterItem>();
		mCacheList = new ArrayList<AdapterAlbumItem>();
		mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		mPinHelper = new PinHelper(mFragActivity, mHandler);
		mDataManager = new DataManager(mHandler, mFragActivity, mPinHelper);
		mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
		mDataManager.setIsSignIn(mHasAccount);
	}
	
	/**
	 * Layout comes first because setupAdapter casts the view that setupLayout looked up.
	 */
	private void doInitiation() {
		setupLayout();
		setupAdapter();
	}
	
	/**
	 * Tablets get a GridView with TabletAlbumAdapter in add-to-album mode; phones get a ListView
	 * with the inner ListAdapter. The cast must match the view that setupLayout found.
	 */
	private void setupAdapter(){
		if(mIsTablet){
			TabletAlbumAdapter albumAdapter = new TabletAlbumAdapter(mFragActivity, mAdapterList,  mActionBarHandler, mDownloadThumbInterface, mCloudIconClickListener);
			albumAdapter.setIsAddToAlbum(true);
			mAddToAdapter = albumAdapter;
			((GridView) mAblumListView).setAdapter(mAddToAdapter);
		}else{
			mAddToAdapter = new ListAdapter();
			((ListView) mAblumListView).setAdapter(mAddToAdapter);
		}
	}

	/**
	 * Tracks scroll direction and drives the thumbnail downloader. Each time the first visible row
	 * changes, it frees bitmaps far from view and tells the downloader where to start and in which
	 * direction. When scrolling stops, it queues thumbnails around the visible range. Its fields
	 * shadow the outer fields of the same names.
	 */
	private class ListOnScrollListener implements AbsListView.OnScrollListener{
		private int mScrollDirection = 130;
		private int mLastVisibleItem = 0;
		private int mLastCleanPos = 0;
		/**
		 * Keeps the reference it is given. setupLayout passes mAdapterList, so the clear and
		 * addAll calls in loadDataToAdapter are seen here.
		 */
		private ArrayList<? extends AdapterItem> mAdapterList;

		public ListOnScrollListener(ArrayList<? extends AdapterItem> list) {
			mAdapterList = list;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			Log.d(TAG, "onScroll()");
			if (mLastVisibleItem != firstVisibleItem) {
				int lastVisibleItem = firstVisibleItem + visibleItemCount;
				// 130 when the first visible row moved to a larger index, otherwise 33; for
				// example, moving from 4 to 7 gives 130.
				mScrollDirection = ((mLastVisibleItem < firstVisibleItem)) ? 130 : 33;
				// Clears only after more than one screenful of movement since the last clean. With
				// 8 visible rows, moving the first row from 0 to 9 clears, but 0 to 8 does not.
				if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
					Log.d(TAG, "clear out of bound position :" + mLastCleanPos);
				}

				if (mImageDownloader != null) {
					// For 130 the anchor is the first visible row; otherwise it is first plus
					// count. For example, first 20 and count 8 give 28.
					mImageDownloader.setBoundPos((mScrollDirection == 130) ? firstVisibleItem : lastVisibleItem, mScrollDirection);
				}
			}
			// Updated on every call so the next comparison uses the latest first row.
			mLastVisibleItem = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				ensureDLVisibleItem(view);
				// Idle restores the UI priority saved in onCreate. Every other state raises it to
				// display priority.
				android.os.Process.setThreadPriority(mUIThreadPriority);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			default:
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			}
		}

		/**
		 * Queues thumbnails for the visible rows plus a pad on the side the list was moving
		 * toward. With first 10 and last 19, halfPad is (150 - 9) / 2 = 70. Scrolling toward
		 * larger indexes then loads rows 10 to 89, capped at the last row. Otherwise it loads rows
		 * 19 down to 0, because 10 - 70 is clamped at 0.
		 */
		private void ensureDLVisibleItem(AbsListView view) {

			if (mAdapterList == null || mAdapterList.size() <= 0) {
				return;
			}
			if (mImageDownloader != null) {
				mImageDownloader.finish();
				int first = view.getFirstVisiblePosition();
				int end = view.getLastVisiblePosition();
				// This is the last valid index, not the count, so the loops may include it.
				int itemCount = mAdapterList.size() - 1;
				int halfPad = (150 - (end - first)) / 2;
				if (mScrollDirection == 130) {
					first = (first < 0) ? 0 : first;
					end += halfPad;
					end = (end > itemCount) ? itemCount : end;
					for (int i = first; i <= end; i++) {
						triggerDownload(i);
					}

				} else {
					end = (end >= itemCount) ? itemCount : end;
					first -= halfPad;
					first = (first < 0) ? 0 : first;
					for (int i = end; i >= first; i--) {
						triggerDownload(i);
					}
				}
			}
		}
	}

	/**
	 * Phones hide the activity's view pager and use the list layout; tablets use the grid layout.
	 * setupLayout later finds the views through the activity, not through this returned view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	mFragActivity.setFilterHide(true);

		View view;
		if (!mIsTablet) {
			View viewPage = mFragActivity.findViewById(R.id.viewpager);
			if (viewPage != null) {
				viewPage.setVisibility(View.GONE);
			}
			view = inflater.inflate(R.layout.photo_local_browser_main,
					container, false);
		} else {
			view = inflater.inflate(R.layout.mylib_photo, container, false);
		}

		return  view;
	}

	/**
	 * The activity must be a MainActivity, otherwise the cast throws ClassCastException. The
	 * action bar handler is taken from it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mFragActivity = (MainActivity) activity;
		mActionBarHandler = mFragActivity.getActionBarHandler();
	}

	/**
	 * Relaunches the app if the sign-in state changed since onCreate; otherwise sets the title and
	 * back key.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
    	if (Sys.isSignedInAcerCloud(mFragActivity) != mHasAccount) {
    		mFragActivity.relaunchAp();
    	}
    	else {
    		setActionBar();
    	}
	}
	
	/**
	 * Registers as top fragment before fetchData, because refreshUI only fills the list for the
	 * top fragment. A new downloader is built on every start, since onStop finalizes the old one.
	 * Thumbnails are 148 dp squares; for example, density 2.0 gives 296 by 296 pixels.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FragComponent.setTopFragment(this);
		mCloudPCId = attachFragInfo(mFragActivity, mHandler);

		mDataManager.setIsSignIn(mHasAccount);
		mDataManager.onStart();
    	mImageDownloader = new ImageDownloader(mFragActivity, true, 2,0, 5);
		float density = Graphic.getDensity(mFragActivity);
		mImageDownloader.setThumbResolutionSize((int)(148f * density),(int)(148f * density));
		mImageDownloader.setThumbCropType(1);
		mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());
		mImageDownloader.finish();
		mFragActivity.setFilterHide(true);
		// The button is created by setupLayout in onActivityCreated, which runs before onStart. It
		// stays disabled until a row is checked.
		mImportBtn.setEnabled(false);
		fetchData();
	}

	/**
	 * Hands the menu to the action bar handler and registers the play-to item with the activity
	 * before hiding it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		if (mActionBarHandler != null) {
			mActionBarHandler.setMenu(menu);
			mActionBarHandler.createActionMenu();
	        if (mFragActivity != null && menu != null) {
	        	// 24: "play to" menu item
		        mFragActivity.setPlayToMenuItem( menu.findItem(24) );
	        	
	        }
	        mFragActivity.setPlayToVisibility(false);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	/**
	 * Each time the menu is prepared, the handler's flags are reset and the new-album action is
	 * shown again.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mActionBarHandler != null) {
			mActionBarHandler.resetFlag();
			mActionBarHandler.showAddToNewAlbum();
			mActionBarHandler.updateMenu(true);
			super.onPrepareOptionsMenu(menu);
		}
	}
	
	/**
	 * Always reports the item as handled, including unmatched ids and when there is no action bar
	 * handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mActionBarHandler != null) {
			final int id = item.getItemId();
			switch (id) {
			case android.R.id.home:
				mFragActivity.onBackPressed();
				break;
				
			// 32: "new album" menu item
			case 32:
				showCreateAlbumDialog();
				break;
			}
		}
		return true;
	}
	
	/**
	 * The fragment view is attached by now, so setupLayout can find its views through the
	 * activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		doInitiation();
		super.onActivityCreated(savedInstanceState);
	}
	
	private void setActionBar(){
		if(mActionBarHandler !=null){
			mActionBarHandler.setBackKeyVisibility(true);
			mActionBarHandler.setTitle(getString(R.string.add_into_title));
			mActionBarHandler.updateMenu(true);
		}
	}
	
	/**
	 * Releases the downloader and stops any share download. onStart builds a fresh downloader.
	 */
	@Override
	public void onStop(){
		super.onStop();
		if (mImageDownloader != null){
			mImageDownloader.finalize();
		}
		mFragActivity.stopAcerShareDownload();

	}
	
	/**
	 * Queues a thumbnail for row pos when it has no usable bitmap. Returns true whenever a
	 * downloader exists and pos is below the count, even if nothing was queued. The callback
	 * carries pos and the current mTimeToken, so results that arrive after a reload are dropped by
	 * case 3003. Every row is cast to AdapterAlbumItem.
	 */
	public boolean triggerDownload(int pos) {		
		boolean bRet = false;
		int itemCount = 0;
		if (mAdapterList != null)
		{
			itemCount = mAdapterList.size();
		}
		if ((mImageDownloader != null) && (pos < itemCount)) {
			boolean req = false;
			AdapterItem item = mAdapterList.get(pos);
			req = ((item != null) &&
					((item.bitmap == null) || (item.bitmap.isRecycled()) &&
						(pos < itemCount)));

			if (req) {
				// Maps the row's source and media type to the downloader's source code.
				int src = Def.getImageDownloadSource(item.source, item.mediaType);
				ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
				// flags 8 and 9 are downloaded by their component id
				if ((((AdapterAlbumItem)item).flag == 8)
						|| (((AdapterAlbumItem)item).flag == 9))
				{
					// Flag 8 and 9 rows use their component id as the download key; all others use
					// objectId.
					String downloadId = String.valueOf(((AdapterAlbumItem)item).componentId);
					mImageDownloader.download(item.thumbUrl, downloadId, item.id, callback, src);
				}
				else
				{
					// Source 1 rows load from url; all others load from thumbUrl.
					if (item.source == 1) {      		
						Log.d(TAG,"Download LOCAL path " + item.url + ", album name = " + item.name);
						mImageDownloader.download(item.url, item.objectId, item.id, callback, src);
					} else {
						Log.d(TAG,"Download CLOUD path " + item.thumbUrl + ", album name = " + item.name);
						mImageDownloader.download(item.thumbUrl, item.objectId, item.id, callback, src);
					}
				}
			}
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Looks up the list or grid and the import button through the activity. The button is shown
	 * here and hidden again in onDestroy. DataManager is also given the list view.
	 */
	private void setupLayout(){
		if(mIsTablet){
			mAblumListView = (GridView) mFragActivity.findViewById(R.id.photo_grid_view);
		}else{
			mAblumListView = (ListView) mFragActivity.findViewById(R.id.id_albumListView);
		}
		
	    mOnScrollListener = new ListOnScrollListener(mAdapterList);
	    
	    mImportBtn = (Button) mFragActivity.findViewById(R.id.import_new_photo);
	    mImportBtn.setVisibility(View.VISIBLE);
	    mImportBtn.setOnClickListener(mOnImportBtnClickListener);
	    mAblumListView.setOnItemClickListener(mListOnItemClickListener);
	    mAblumListView.setOnScrollListener(mOnScrollListener);
		mDataManager.setAbsListView(mAblumListView);
	}
	
    /**
     * Unchecks the rows before clearing them, because they are the same objects held in
     * MainActivity.sEventsAlbumList and would otherwise stay checked the next time that list is
     * shown. The play-to menu and filter hidden earlier are restored.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
		if(mImportBtn !=null)
			mImportBtn.setVisibility(View.GONE);  
		
		mDataManager.onDestroy();   
		if (mCacheList != null) {
			mCacheList = null;
		}
        for(AdapterItem items: mAdapterList){
        	items.checked = false;	
        }
		mAdapterList.clear();	
        mFragActivity.setPlayToVisibility(true);
        mFragActivity.setFilterHide(false);
    }
    
    /**
     * Drops DataManager's pending requests, rebuilds mCacheList and shows it at once if it is not
     * empty, then starts a fresh album query.
     */
    private void fetchData() {
    	mDataManager.clearRequestQueue();            					
    	boolean signIn = mHasAccount;
		resetCacheList();
		if (mCacheList.size() > 0) {
			Iterator<AdapterAlbumItem> iterator = mCacheList.iterator();
			while (iterator.hasNext()) {
				// Clears checks left on these shared objects by earlier use, so no target starts
				// out selected.
				AdapterAlbumItem item = iterator.next();				
				item.checked = false;
			}
			refreshUI();
		}
		if (mDataManager != null) {
			mDataManager.queryEventsAlbum(signIn, null);
		}
		mFragActivity.clearBgRefreshFlag();
	}
    
    /**
     * Requires at least one selected photo, since get(0) is read. Share-by-me albums are offered
     * only when the first photo's source is neither 10 nor 9, and the one whose share id is
     * "ScrapBook" is left out.
     */
    private void resetCacheList(){
    	mCacheList.clear();
    	mCacheList.addAll(MainActivity.sEventsAlbumList);
		if(mSelectedPhotoList.get(0).source != 10 && mSelectedPhotoList.get(0).source != 9)
		{
			ArrayList<AdapterAlbumItem> shareList = mFragActivity.queryShareByMeAlbum();
	        Log.i(TAG," getSharedAlbum:" +shareList.size());			
			for(AdapterAlbumItem album:shareList){
				if(!album.mShareAlbumId.equals("ScrapBook"))
				{
					mCacheList.add(album);
				}	
			}
		}
    }
    
    /**
     * Acts only while this fragment is the top fragment. Rows are copied from mCacheList, views
     * are updated and the loading indicator is hidden.
     */
    private void refreshUI(){
		if(FragComponent.getTopFragment() == this){
			loadDataToAdapter();
	        updateUIViews();
	        mActionBarHandler.setLoadingVisible(false);
		}
    }
    
    /**
     * An empty adapter hides the list and shows the activity's no-content view; otherwise the list
     * is shown and redrawn.
     */
    protected void updateUIViews() {
    	if(mAddToAdapter != null){
			if(mAddToAdapter.getCount() ==0){
	    		mAblumListView.setVisibility(View.GONE);
	    		mFragActivity.showNoContetView(true, true ,6);
			}else{
				mAblumListView.setVisibility(View.VISIBLE);
				mAddToAdapter.notifyDataSetChanged();
	    		mFragActivity.showNoContetView(false, true ,6);
			}
    	}
    }
    
    /**
     * A new token makes thumbnail callbacks for the old rows stale, since their positions may now
     * point at other albums. It locks on the downloader, so this must run after onStart has
     * created it.
     */
    private void loadDataToAdapter(){
    	mAdapterList.clear();
    	mAdapterList.addAll(mCacheList);
    	synchronized (mImageDownloader) {
    		mTimeToken = System.currentTimeMillis();
    		ImageDLCallback.setToken(mTimeToken);	
    		mImageDownloader.finish();
		}
    }
    
    /**
     * Assigned in setupLayout.
     */
    private ListOnScrollListener mOnScrollListener = null;

	@Override
	public Long attachFragInfo(FragmentActivity activity, Handler handler) { return FragAction.attachFragInfo(activity, handler); }

	@Override
	public Long detachFragInfo(FragmentActivity activity, Handler handler) { return FragAction.detachFragInfo(activity, handler); }
	
	/**
	 * Handles messages from the helpers given it in onCreate, from thumbnail callbacks and from
	 * anyone holding it through getHandler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int timeToType = 0;
			switch (msg.what) {
			// Relaunches the app when signed in.
			case 6301:
				if (mHasAccount && mFragActivity != null)
				{
					mFragActivity.relaunchAp();
				}
				break;
			// 3001 rebuilds the rows from the cache; 3002 only redraws them.
			case 3001:
				refreshUI();
				break;
			case 3002:
				if (mAblumListView != null) {
					mAblumListView.invalidateViews();
				}
				break;
			// thumbnail downloaded
			 case 3003:
				// Drops results that have no target view or whose token differs from the current
				// one. The token is compared after truncating mTimeToken to int, since arg2 is an
				// int.
				synchronized(TAG) {
					ImageDLItem thumbItem = (ImageDLItem)msg.obj;
					int pos = msg.arg1;
					int token = msg.arg2;
					if ((thumbItem == null) || thumbItem.imageThumbnail == null){
						return;
					}
					if(token != (int)mTimeToken){
						return;
					}
					AbsListView tmpView = mAblumListView;
					if((thumbItem.bitmap != null) && !thumbItem.bitmap.isRecycled()){
						// Only rows on screen are painted now. Other rows pick up the item's
						// bitmap when the adapter binds them.
						if((pos < tmpView.getFirstVisiblePosition() || pos > tmpView.getLastVisiblePosition())){
							Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : No Update pos:" + pos);
							return;
						}
						// Rows other than 0 are painted through the ImageView stored on the item.
						// Row 0 is found among the list's children at index pos minus the first
						// visible position, which is child 0 when row 0 is at the top.
						if(pos != 0){
							Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : Update pos:" + pos);
							thumbItem.imageThumbnail.setImageBitmap(thumbItem.bitmap);
							if(thumbItem instanceof AdapterPhotoItem){
								((AdapterPhotoItem)thumbItem).imageBackground.setImageResource(R.drawable.sel_gridview_item);
							}
						}else{
							Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : Update pos:" + pos);
							View v = null;
							v = tmpView.getChildAt(pos - tmpView.getFirstVisiblePosition());
							if(v != null){											
								if (tmpView instanceof ListView) {	
									ImageView img = ((ImageView) v.findViewById(R.id.id_AlbumThumb));
									if(img != null){
										img.setImageBitmap(thumbItem.bitmap);
									}												
								} else if (tmpView instanceof GridView ) {
									final ImageView imageView = (ImageView) v.findViewById(R.id.id_AlbumThumb);
									if(imageView != null){
										imageView.setImageBitmap(thumbItem.bitmap);	
									}
								}
							}else{
								L.e(TAG, "cannot find view.");
							}
						}							
					}	
				}
				// Reached only when nothing above returned, so dropped results skip this redraw.
				mAblumListView.invalidateViews();
				break;
			case 6102:
					// Hides the loading indicator.
					mActionBarHandler.setLoadingVisible(false);
					timeToType = msg.arg1;	
					if (mCloudPCId != -1 && (timeToType == 1)) {
					}
				break;
			// Reads the cloud state again. The tablet adapter is given it; the phone list is only
			// redrawn.
			case 6200:
				mIoacState = mFragActivity.getCloudState();
				if(mIsTablet){
					((TabletAlbumAdapter)mAddToAdapter).setIoacState(mIoacState);
				}
				mAblumListView.invalidateViews();
				break;
			// With msg.obj set, the album list is rebuilt and shown. Without it, the rows are
			// refreshed only when none are shown or their count differs from mCacheList. For
			// example, 5 shown and 5 cached only hides the loading indicator.
			case 6601:
				if (msg.obj != null)
				{
					resetCacheList();
					refreshUI();
				}
				else
				{
					int size = mAdapterList.size();
					if (size == 0 || size != mCacheList.size())
					{
						refreshUI();
					}
					else
					{
						mActionBarHandler.setLoadingVisible(false);
					}
				}
				break;
			// cloud PC id changed
        	case 6300:
        		// Relaunches the app when the cloud PC id changed and the user is signed in.
        		long cloudId = (Long)msg.obj;
    			if (cloudId != mCloudPCId) {
    				if (mHasAccount && mFragActivity != null) {
    					mFragActivity.relaunchAp();
    				}
    			}
            	break;
            case 6600:
            	{
            		// Replaces the single row at arg1 with the album in obj.
            		int pos = msg.arg1;
            		AdapterAlbumItem item = (AdapterAlbumItem)msg.obj;
            		updateAlbumView(pos, item);
            	}
            	break;
			case Def.MSG_SBM_DATA_CHANGED:
				// Share-by-me data changed, so the whole list is fetched again.
				fetchData();
                break;
			default:
                break;
			}
		}
	};
	
	/**
	 * Pins the tapped row's album through PinHelper when the action bar is not in multi-select
	 * mode. The position comes from the view's Integer tag, which ListAdapter sets on its cloud
	 * icon. The icon is hidden once pinAlbum reports more than zero.
	 */
	private View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mActionBarHandler != null && !mActionBarHandler.isMultiSelect())
			{
				int position = (Integer) v.getTag();
				if (mPinHelper != null && mAdapterList != null && position < mAdapterList.size())
				{
					mActionBarHandler.deselectAll();
					ArrayList<AdapterItem> list = new ArrayList<AdapterItem>();
					AdapterItem album = mAdapterList.get(position);
					if (album != null)
					{
						album.checked = true;
						list.add(album);
					}
					if (mPinHelper.pinAlbum(list, true) > 0)
					{
						AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0L, mHasAccount);
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	/**
	 * May be called from any thread; the work runs on the UI thread. getHandler returns null
	 * afterwards, the progress dialog is closed and the screen is left.
	 */
	public void shareDownloadFailed()
	{
		mFragActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHandler = null;
				dismissProgressDialog();
				mFragActivity.onBackPressed();
			}
		});
	}


	@Override
	public void sdcardStatusChanged(String state) {
	}

	/**
	 * Appends to any photos already added, so repeated calls accumulate. A null list is ignored.
	 */
	public void addSelectedPhoto(ArrayList<AdapterItem> selList)
	{
		if (selList != null)
		{
			if (mSelectedPhotoList == null)
			{
				mSelectedPhotoList = new ArrayList<AdapterItem>();
			}
			mSelectedPhotoList.addAll(selList);
		}
	}

	/**
	 * The dialog is created once and reused. It is shown through the activity's framework fragment
	 * manager, not the support one.
	 */
	public void showCreateAlbumDialog()
	{
		if (mCreateAlbumDialog == null)
		{
			mCreateAlbumDialog = NewAlbumDialog.newInstance(mOnCreateAlbumListener);
		}
		mCreateAlbumDialog.show(mFragActivity.getFragmentManager(), "dialog");
	}
	
	/**
	 * Returns collection ids in list order, or an empty list when there are no albums.
	 */
	private List<String> getAblumIDList()
	{
		List<String> ret = new ArrayList<String>();
		if (MainActivity.sEventsAlbumList.size() > 0)
		{
			for (AdapterAlbumItem album:MainActivity.sEventsAlbumList)
			{
				ret.add(album.collectionId);
			}
		}
		return ret;
	}
	
	/**
	 * Swaps in a refreshed album object at pos. When the object changes, the old bitmap is freed
	 * and its checked state is carried over. In multi-select mode, a true result from
	 * removeSelectedNullItem also checks the new object. The row is redrawn in place only if
	 * visible; for example, first visible 10 and pos 12 use child 2 and the holder in its tag.
	 */
	private void updateAlbumView(int pos, AdapterAlbumItem album)
	{
		if (mAdapterList != null && pos < mAdapterList.size() && album != null && mAblumListView != null)
		{
			AdapterAlbumItem oldItem = (AdapterAlbumItem)mAdapterList.get(pos);
			if (oldItem != null && oldItem != album)
			{
				ImageDLItem.cleanBitmap(oldItem);
				album.checked = oldItem.checked;
			}
			mAdapterList.set(pos, album);
			if (mActionBarHandler!=null && mActionBarHandler.isMultiSelect())
			{
				boolean isNeedReset = mActionBarHandler.removeSelectedNullItem(pos);
				album.checked |= isNeedReset;
			}
			if ((pos >= mAblumListView.getFirstVisiblePosition() && pos <= mAblumListView.getLastVisiblePosition())) 
			{
				View v = mAblumListView.getChildAt(pos - mAblumListView.getFirstVisiblePosition());
				if(mIsTablet)
				{
					((TabletAlbumAdapter) mAddToAdapter).updateView((TabletAlbumAdapter.AlbumViewHolder) v.getTag(),album, pos);
				}
				else
				{
					((ListAdapter) mAddToAdapter).updateView((PCloudPhotoFrag.ViewHolder) v.getTag(), album, pos);	
				}
			}
		}
	}

	/**
	 * Returns null after addToAlbumComplete or shareDownloadFailed has run.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}
	
	/**
	 * The dialog is created once; later calls only update whether it can be cancelled. It is shown
	 * only if not already showing.
	 */
	private void showProgressDialog(boolean cancelable) {
		if (mProgressDialog == null) {  
			mProgressDialog = Sys.showProgressDialog(mFragActivity, 
													 R.string.app_name, R.string.progress_msg, 
													 cancelable);  
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	            @Override
	            public void onDismiss(DialogInterface dialog) {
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
	 * Counts calls. With forceEnd false it returns until the count reaches the number of selected
	 * photos; with 3 photos, the third call finishes. Finishing runs on the UI thread: the handler
	 * is cleared, the dialog closed, toastTitle shown as read at that moment, and back pressed.
	 */
	private void addToAlbumComplete(boolean forceEnd)
	{
		addAlbumCompleteCount++;
		if (addAlbumCompleteCount < mSelectedPhotoList.size() && !forceEnd)
		{
			return;
		}
		mFragActivity.runOnUiThread(new Runnable() {
			public void run() {
				mHandler = null;
				dismissProgressDialog();
				Toast.makeText(mFragActivity, toastTitle, Toast.LENGTH_LONG).show();
				mFragActivity.onBackPressed();						
			}
		});
	}
	
	/**
	 * Phone rows built with PCloudPhotoFrag.ViewHolder. getItem returns null and getItemId returns
	 * 0, so callers read rows straight from mAdapterList.
	 */
	public class ListAdapter extends BaseAdapter {
	    private final LayoutInflater mInflater;	    

		public ListAdapter() {
	        mInflater = (LayoutInflater) mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		
	    /**
	     * Inflates and fills a holder only for new views; recycled views reuse the holder in their
	     * tag. The cloud icon is tagged with the position for mCloudIconClickListener. An
	     * out-of-range position binds a null item, which shows a blank row.
	     */
	    @Override
	    public View getView(int position, View convertView, final ViewGroup parent) {

	        PCloudPhotoFrag.ViewHolder holder;
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.photo_local_browser_item, null);
	            holder = new PCloudPhotoFrag.ViewHolder();
	            holder.textTitle = (TextView) convertView.findViewById(R.id.id_AlbumName);
	            holder.textCounts = (TextView) convertView.findViewById(R.id.id_AlbumPhotoCounts);
	            holder.textHeader = (TextView) convertView.findViewById(R.id.id_HeaderName);
	            holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
	            holder.imageCloud = (ImageView) convertView.findViewById(R.id.image_item_cloud);
	            holder.imageCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
	            holder.imageShare = (ImageView) convertView.findViewById(R.id.image_item_share);
	            holder.imageError = (ImageView) convertView.findViewById(R.id.image_item_error);
	            convertView.setTag(holder);	            
	        } else {
	            holder = (PCloudPhotoFrag.ViewHolder) convertView.getTag();
	        }
	        holder.imageCloud.setTag(position);
	        AdapterAlbumItem item = null;
			if (mAdapterList != null && position < mAdapterList.size() && position >=0)
			{
				item = (AdapterAlbumItem)mAdapterList.get(position);
			}
	        updateView(holder, item, position);
	        return convertView;
	    }

	    /**
	     * Also used by updateAlbumView to redraw one visible row in place.
	     */
	    public void updateView(PCloudPhotoFrag.ViewHolder holder,AdapterAlbumItem item, int position) {
	    	
	    	mActionBarHandler.isMultiSelect();
	    	// A missing item shows a blank row with the default thumbnail and an unchecked box.
	    	if (item == null)
	    	{
		        holder.textTitle.setText("");
		        holder.textCounts.setText("");
		        holder.textHeader.setText("");
		        holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
		        holder.imageCloud.setVisibility(View.GONE);
		        holder.imageError.setVisibility(View.GONE);
		        AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, false);
		        holder.imageCheckBox.setVisibility(View.VISIBLE);		        
		        return;
	    	}
	    	
        	AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, item.checked);
	        holder.imageCheckBox.setVisibility(View.VISIBLE);
	        holder.imageCloud.setVisibility(View.GONE);
	        if (item.source == 10)
			{	        	
	        	holder.imageShare.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	holder.imageShare.setVisibility(View.GONE);
	        }
	        if (item.source == 10)
	        {
	        	if (item.mIsDeleted > 0)
	        	{
	        		holder.imageError.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		holder.imageError.setVisibility(View.GONE);
	        	}
	        	
	        }
	        else
	        {
	        	holder.imageError.setVisibility(View.GONE);
	        }

	        if (holder.textHeader != null) {
	        	// The header shows the sharer email only when it is present and not empty.
	        	if((item.mSharerEmail != null) && !(item.mSharerEmail.isEmpty())){
			        holder.textHeader.setText(item.mSharerEmail);
			        holder.textHeader.setVisibility(View.VISIBLE);
	        	}else{
	        	    holder.textHeader.setVisibility(View.GONE);
	        	}
	        }
	        if (holder.textTitle != null) {
				// flag 0: camera album
				if (item.flag == 0)
				{
					holder.textTitle.setText(R.string.album_name_camera);
				}
				else
				{
		        	holder.textTitle.setText(item.name);
				}
	        }

	        if (holder.textCounts != null) {
				// The separator appears only when both counts are positive. For example, 3 photos
				// and 1 video give the multiple-photo text with 3, then ", ", then the
				// single-video text.
				int countPhoto = item.photoCount;
				int countVideo = item.videoCount;
				String textCount = "";
				if (countPhoto>0)
				{
					if (countPhoto==1)
					{
						textCount += mFragActivity.getString(R.string.photo_count_single);
					}
					else
					{
						textCount += mFragActivity.getString(R.string.photo_count_multiple,countPhoto);
					}
				}
				if (countVideo>0)
				{
					if (countPhoto>0)
					{
						textCount += ", ";
					}
					if (countVideo==1)
					{
						textCount += mFragActivity.getString(R.string.video_count_single);
					}
					else
					{
						textCount += mFragActivity.getString(R.string.video_count_multiple,countVideo);
					}
				}
				holder.textCounts.setText(textCount);
	        }

	        boolean setdefault = false;
	        Bitmap bmp = item.bitmap;
	        // Stores the row's ImageView on the item; case 3003 paints into it when the thumbnail
	        // arrives.
	        item.imageThumbnail = holder.imageThumbnail;
	        // refresh type 2 forces the thumbnail to be downloaded again
	        if (item.refreshType == 2)
	        {
	        	// Refresh type 2 recycles the current bitmap. It is then reset to 0 so this
	        	// happens only once.
	        	if (bmp != null && !bmp.isRecycled()) 
	        	{
		        	bmp.recycle();
		        	bmp = null;
		        	item.bitmap = null;
	        	}
	        	item.refreshType = 0;
	        }
	        // Without a usable bitmap the default image is shown and a download is requested.
	        // triggerDownload itself skips rows that already hold a bitmap.
	        setdefault = (bmp == null) || ((bmp != null) && bmp.isRecycled());
	        if (setdefault)
	        {
	        	holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
	        	triggerDownload(position);
	        	Log.d(TAG,"UpdateView : triggerDownload " + position);
	        } else {
	        	holder.imageThumbnail.setImageBitmap(bmp);
	        	Log.d(TAG,"UpdateView : SetBitmap" + position);
	        }
	    }

	    @Override
	    public int getCount() {
	        // Follows mAdapterList directly; updateUIViews calls notifyDataSetChanged after each
	        // refill.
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
	}
}

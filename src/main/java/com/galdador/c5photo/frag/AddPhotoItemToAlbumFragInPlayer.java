/*
 * Lets the user pick one album, or create a new one, and adds the photos passed in through
 * addSelectedPhoto to it, inside the PhotoPlayer activity. onCreate builds the album manager, and
 * onActivityCreated binds views that live in the host activity's layout and installs the adapter.
 * onStart reads the cloud PC id, builds the thumbnail downloader and calls fetchData. fetchData
 * fills mCacheList off the UI thread and then copies it into mAdapterList on the UI thread.
 * Clicking a row keeps at most one album checked, and the import button routes the add by photo
 * source and album source to ImportToCloudPCManager, the share manager or MyAlbumManager. Those
 * paths report through addToAlbumComplete, which closes the progress dialog, leaves the screen and
 * shows toastTitle.
 */
package com.galdador.c5photo.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.phone.PCloudPhotoFrag;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.NewAlbumDialog;
import com.galdador.c5photo.frag.uicmp.TabletAlbumAdapter;
import com.galdador.c5photo.frag.uicmp.TabletPhotoAdapter;
import com.galdador.c5photo.media.PhotoPlayer;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.FragAction;
import com.galdador.c5photo.util.ImportToCloudPCManager;
import com.galdador.c5photo.util.MyAlbumManager;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddPhotoItemToAlbumFragInPlayer extends Fragment implements FragUtils {
   
    private static final String TAG = "AddPhotoItemToAlbumFrag";

    /**
     * Host activity, set in onAttach by a cast to PhotoPlayer, so attaching to any other activity
     * type throws ClassCastException. Almost every method here goes through it.
     */
    private PhotoPlayer mFragActivity = null;
    /**
     * A GridView on tablets and a ListView on phones. setupLayout looks it up in the activity's
     * layout, not in the view returned by onCreateView.
     */
    private AbsListView mAblumListView = null;
    /**
     * Installed by setupAdapter. It is a TabletAlbumAdapter or the inner ListAdapter, and both
     * read mAdapterList.
     */
    private BaseAdapter mAddToAdapter = null;
    /**
     * Built anew in each onStart and finalized in onStop. Code that uses it checks for null first.
     */
    private ImageDownloader mImageDownloader = null;
    
    /**
     * Rows on screen, replaced wholesale from mCacheList by loadDataToAdapter on the UI thread.
     * The checked flag on its items is the album selection.
     */
    private ImageArrayList<AdapterItem> mAdapterList;
    /**
     * Filled by queryAlbumList on a background thread and held there until loadDataToAdapter
     * copies it into mAdapterList.
     */
    private ArrayList<AdapterAlbumItem> mCacheList;
    private boolean mIsTablet = false;
    private boolean mHasAccount = false;
    private Menu mMenu = null;
    
    /**
     * Last scroll direction seen by onScroll. ensureDLVisibleItem reads it to decide which way to
     * prefetch thumbnails.
     */
    private int mScrollDirection = ScrollView.FOCUS_DOWN;
    private int mLastVisibleItem = 0;
    /**
     * Priority of the thread that ran onCreate. Scrolling raises that priority, and it is put back
     * when the list goes idle.
     */
    private int mUIThreadPriority;
    /**
     * Read in onStart with -1 as the default. With -1, queryAlbumList skips the album query and
     * the list stays empty.
     */
    private long mCloudPCId;
    private int mIoacState;
    private NewAlbumDialog mCreateAlbumDialog = null;
    /**
     * Photos to add, supplied only by addSelectedPhoto. The import and create-album handlers call
     * size() on it, so it must be set before either button is used.
     */
    private ArrayList<AdapterItem> mSelectedPhotoList = null;
    private Button mImportBtn = null;
    private ImageView mBackBtn = null;
    private ImageView mCreateAlbumBtn = null;
    private Handler mHandleMessager = null;
    private MyAlbumManager mMyAlbumManager = null;
    /**
     * Stamped on each ImageDLCallback. loadDataToAdapter replaces it with the current time, and
     * mHandler drops any result whose token no longer matches.
     */
    private long mTimeToken = 0;
    private boolean isMainActivity = false;
    private View mNoContentWrapper = null;
    /**
     * Text shown by addToAlbumComplete. Each add path sets it before or while finishing.
     */
    private String toastTitle;
    /**
     * Share albums whose add waits for a download of the selected photos. It is cleared on every
     * import click and read by mAddToAlbumCallBack.
     */
    private ArrayList<AdapterItem> mAddToShareAlbums = null;
    /**
     * Number of per-photo adds still outstanding. It is set to the photo count before the first
     * add is issued, so an early callback cannot reach zero too soon.
     */
    private final AtomicInteger mPendingAddCount = new AtomicInteger(0);
    /**
     * Reset before each batch and set by any failed per-photo add. It is read only by the callback
     * that brings mPendingAddCount to zero.
     */
    private volatile boolean mAddFailed = false;
    /** Item click listener properties */
    private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {
            // The row position indexes mAdapterList directly, so the adapter must show that list
            // in the same order.
            AdapterItem item = mAdapterList.get(pos);
            // Checking an album enables import and hides the create-album button, because the user
            // then adds to an existing album. Unchecking reverses both.
            if (item.checked){
                item.checked = false;
                mImportBtn.setEnabled(false);
                mCreateAlbumBtn.setVisibility(View.VISIBLE);
            }
            else{
                item.checked = true;
                mImportBtn.setEnabled(true);
                mCreateAlbumBtn.setVisibility(View.GONE);
            }
            // Clears every other row so at most one album is checked. For example, clicking row 3
            // while row 1 is checked leaves only row 3 checked and import enabled.
            for (AdapterItem it : mAdapterList) {
                if (!it.equals(item))
                    it.checked = false;
            }
            
            mAddToAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * The add is issued once per selected photo, so this runs once per photo. Only the last run
     * calls addToAlbumComplete, with the failure text if any add failed.
     */
    private MyAlbumManager.AddObjectToExistVirtualAlbumCallback mAddObjectToExistAlbumCallback = new 
            MyAlbumManager.AddObjectToExistVirtualAlbumCallback() {

        @Override
        public void result(boolean ret, String objId, String albumId) {
            
            Log.d("AddObjectToExistVirtualAlbumCallback",
                    "result :" + ret + ", ObjectId :" + objId + ", albumId: " + albumId);
            // A single false is enough: the flag stays set for the rest of the batch.
            if(ret == false)
                mAddFailed = true;
            // decrementAndGet is atomic, so only one callback sees zero. With 3 photos the count
            // goes 3, 2, 1, 0, and only the third result completes. On success, toastTitle keeps
            // the message the click handler already set.
            if (mPendingAddCount.decrementAndGet() == 0) {
                if (mAddFailed)
                    toastTitle = getString(R.string.add_to_album_fail);
                addToAlbumComplete();
            }
        }
        
    };
    
    private View.OnClickListener mOnImportBtnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	// Connectivity is checked first. With no network only the no-connection dialog appears
        	// and no album work starts.
        	NetworkUtility network = new NetworkUtility(mFragActivity);
            if(!network.isNetworkConnected()){
                Sys.showNoConnectionDialog(mFragActivity);
                return ;
            }
            
            if (mMyAlbumManager != null) {
                // The list is reused across clicks but emptied each time, so albums queued by an
                // earlier click are not added again.
                if (mAddToShareAlbums == null)
                    mAddToShareAlbums = new ArrayList<AdapterItem>();
                else 
                    mAddToShareAlbums.clear();
                
                // The first selected photo's source decides the path for the whole batch. Source 9
                // photos go through ImportToCloudPCManager on a worker thread.
                if ( mSelectedPhotoList.size() > 0 && mSelectedPhotoList.get(0).source == 9){
                    
                    showProgressDialog(false);
                    
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            // The loop runs over a copy, so loadDataToAdapter clearing
                            // mAdapterList on the UI thread cannot change the list mid-iteration.
                            List<AdapterItem> tempList = new ImageArrayList<AdapterItem>();
                            tempList.addAll(mAdapterList);
                            for (AdapterItem preItem : tempList) {
                                if(preItem.checked){
                                    final String albumName = preItem.name;
                                    ImportToCloudPCManager importManager = new ImportToCloudPCManager
                                            (mFragActivity.getCcdiClient());
                                    // Each checked album gets its own manager and listener. If 4
                                    // photos succeed into an album named Trip, the complete
                                    // message is formatted with 4 and Trip. Zero successes gives
                                    // create_album_fail.
                                    importManager.OnUploadFinished = new ImportToCloudPCManager.OnUploadFinishedListener() {
                                        @Override
                                        public void onResult(int successCount, int errorCount) {
                                            if(successCount > 0)
                                                toastTitle = String.format(getString
                                                    (R.string.add_album_complete_message), successCount, albumName);
                                            else  
                                                toastTitle = getString
                                                	(R.string.create_album_fail);
                                            addToAlbumComplete();
                                        }
                                    };
                                    importManager.importSWMPhotosToExistVirtualAlbum(mFragActivity, preItem.collectionId,
                                            preItem.name, mSelectedPhotoList); 
                                }
                            }
                            
                        }
                    }).start();
                }else{
                    // Becomes true once a photo download has been started for a source 10 album.
                    // Any further checked share album is then only queued in mAddToShareAlbums,
                    // and no second download starts.
                    boolean hasSBMAlbum = false;
                    for (AdapterItem preItem : mAdapterList) {
                        if(preItem.checked){
                            if (preItem.source == 10) {
                                if(hasSBMAlbum){
                                    mAddToShareAlbums.add(preItem);
                                } else {
                                    showProgressDialog(false);
                                    final String albumName = preItem.name;
                                    // True means a download of the selected photos was started.
                                    // The add is then left to
                                    // mAddToAlbumCallBack.onDownloadFinished. False means the
                                    // share add runs right away below.
                                    if( mFragActivity.checkAcerShareNeedDownloadAndStart(mSelectedPhotoList, true, mAddToAlbumCallBack)){
                                        hasSBMAlbum = true;
                                        mAddToShareAlbums.add(preItem);
                                    } else {
                                        // Album id and recipients are read here on the UI thread,
                                        // before the worker starts, and are captured as finals.
                                        final String albumId = ((AdapterAlbumItem) preItem)
                                            .mShareAlbumId;
                                        final List<String> recipientList = ((AdapterAlbumItem) preItem)
                                            .getRecipientList();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AcerShareManager shareManager = mFragActivity.getAcerShareManager();
                                                if (shareManager != null) {
                                                    // addToShareAlbum runs synchronously on this worker.
                                                    // Its boolean result picks the success or failure
                                                    // toast.
                                                    boolean ret = mFragActivity.getAcerShareManager().addToShareAlbum(
                                                        mSelectedPhotoList, albumId, albumName, recipientList);
                                                    if (ret)
                                                        toastTitle = String.format(
                                                            getString(R.string.add_album_complete_message),
                                                            mSelectedPhotoList.size(), albumName);
                                                    else
                                                        toastTitle = getString(R.string.create_album_fail);
                                                    addToAlbumComplete();
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            } else {
                                // For other albums, one async add is issued per photo. The failure
                                // flag and the countdown are reset before the first call, and
                                // mAddObjectToExistAlbumCallback finishes the batch.
                                mAddFailed = false;
                                mPendingAddCount.set(mSelectedPhotoList.size());
                                for (AdapterItem thisItem : mSelectedPhotoList) {
                                    Log.d("OnImportBtnClickListener",
                                            "addObjectToExistVirtualAlbum( phtot objectid :" + thisItem.objectId
                                                    + ", album id :" + preItem.collectionId);
                                    
                                    // Called once per photo, but showProgressDialog reuses one
                                    // dialog and shows it only if hidden. The success text uses
                                    // the full photo count, and the callback replaces it only on
                                    // failure.
                                    showProgressDialog(false);
                                    toastTitle = String.format(getString(R.string.add_album_complete_message),
                                            mSelectedPhotoList.size(), preItem.name);
                                    
                                    mMyAlbumManager.addObjectToExistVirtualAlbumAsync(mCloudPCId, thisItem.objectId,
                                            preItem.collectionId, mAddObjectToExistAlbumCallback);
                                    
                                }
                            }
                        }
                    }
                }
            }
        }
    }; 
    
    /**
     * Runs after the share download finishes. On a worker it updates each selected photo's pin
     * state, then adds the photos to every queued share album in order. The toast reflects only
     * the last album's result. The cast requires every selected item to be an AdapterPhotoItem.
     */
    AcerShareManager.OnAddToAlbumListener mAddToAlbumCallBack = new AcerShareManager.OnAddToAlbumListener(){

        @Override
        public void onDownloadFinished(List<AdapterItem> selectedList) {
            showProgressDialog(false);
            new Thread(new Runnable(){
                @Override
                public void run() {
                for (AdapterItem item : mSelectedPhotoList) {
                    mFragActivity.updatePinState((AdapterPhotoItem)item);
                }
                if(mFragActivity.getAcerShareManager() != null){
                    for (AdapterItem it : mAddToShareAlbums) {
                        String albumId = ((AdapterAlbumItem)it).mShareAlbumId;
                        List<String> recipientList = ((AdapterAlbumItem)it).getRecipientList();
                        String albumName = ((AdapterAlbumItem)it).name;
                        boolean ret = mFragActivity.getAcerShareManager().addToShareAlbum(mSelectedPhotoList,albumId,albumName,recipientList);
                        if(ret)
                            toastTitle = String.format(getString(R.string.add_album_complete_message),
                                    mSelectedPhotoList.size(), albumName);
                        else
                            toastTitle = getString(R.string.create_album_fail);
                    }
                    // Reached only when the share manager exists, and then called once after all
                    // queued albums are done.
                    addToAlbumComplete();
                }
            }}).start();
        }

    };
    /**
     * Only logs the outcome of removing a photo from an album.
     */
    protected MyAlbumManager.DeleteObjectFromVirtualAlbumCallback mDeleteObjectFromVirualAlbum = new 
            MyAlbumManager.DeleteObjectFromVirtualAlbumCallback(){

        @Override
        public void result(boolean ret, String objId, String albumId) {
            Log.d("DeleteObjectFromVirtualAlbumCallback",
                    "result :" + ret + ", photo objectid :" + objId + ", album id :" + albumId); 
        }
        
    };
    
    /**
     * Only logs the outcome of deleting an album.
     */
    protected MyAlbumManager.DeleteVirtaulAlbumCallback mDeleteVirtualAlbumCallback = new 
            MyAlbumManager.DeleteVirtaulAlbumCallback(){

        @Override
        public void result(boolean ret, String name, String albumId) {
            
            Log.d("DeleteVirtaulAlbumCallback",
                    "result :" + ret + ", album name :" + name + ", albumId :" + albumId);
            
        }
        
    };
    /**
     * Given to TabletAlbumAdapter so tablet cells ask for thumbnails through the same
     * triggerDownload path the phone list uses.
     */
    private TabletPhotoAdapter.DownloadThumbInterface mDownloadThumbInterface = new TabletPhotoAdapter.DownloadThumbInterface() {
        
        @Override
        public void downloadThumb(int position) {
            
            triggerDownload(position);
        }
    };    /** View listener properties */
    /**
     * Back leaves through the activity. Add-album opens the shared create-album dialog.
     */
    private View.OnClickListener mOnActionBarBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View vIn) {
            switch (vIn.getId()){
                case R.id.button_back:{
                    mFragActivity.onBackPressed();
                    break;
                }
                case R.id.button_addalbum:{
                    showCreateAlbumDialog();
                    break;
                }
            }
        }
    };

    /**
     * On scroll listener to detect scroll direction of listView
     */
    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // First visible position at the last bitmap cleanup, kept between scroll events.
        private int mLastCleanPos = 0;
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Work happens only when the top row changes. Going from first visible 10 to 12 counts
            // as FOCUS_DOWN, and going back to 10 counts as FOCUS_UP.
            if (mLastVisibleItem != firstVisibleItem) {
                mScrollDirection = (mLastVisibleItem < firstVisibleItem) ?
                        (ScrollView.FOCUS_DOWN) : (ScrollView.FOCUS_UP);
         
                // Bitmaps outside the window are freed only after moving more than one screen
                // since the last cleanup. With 8 visible rows and a last cleanup at 0, reaching
                // row 9 (distance 9 > 8) frees them and records 9.
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);

                }
                
                // The downloader's bound is the top edge when scrolling down and the bottom edge
                // (first plus visible count) when scrolling up.
                if (mImageDownloader != null)
                    mImageDownloader.setBoundPos((mScrollDirection == ScrollView.FOCUS_DOWN) ? 
                            (firstVisibleItem) : (firstVisibleItem + visibleItemCount), 
                            mScrollDirection);
            }
            mLastVisibleItem = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // At rest, thumbnails are fetched for the visible window plus prefetch, and the
            // original priority is restored. While moving, the thread runs at display priority.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                ensureDLVisibleItem(view);
             
                Process.setThreadPriority(mUIThreadPriority);
            } else {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        private void ensureDLVisibleItem(AbsListView view) {
          
            // Nothing to fetch without rows or a downloader.
            if (mAdapterList == null || mAdapterList.isEmpty()
                    || (mImageDownloader == null)) {
                return;
            }
            
            mImageDownloader.finish();
           
            int firstVisibleItem = view.getFirstVisiblePosition();
            // Despite its name, this holds the last visible position, and the arithmetic below
            // treats it that way.
            int visibleItemCount = view.getLastVisiblePosition();
            int boundSize = mAdapterList.size() - 1;
           
            // Half of what is left of a 150-row budget after the visible span. Rows 20 to 29 give
            // (150 - 9) / 2 = 70.
            int prefetchCount = (150 - (visibleItemCount - firstVisibleItem)) / 2;
           
            int startPos, endPos;
            // Downward, fetching goes from the first visible row toward the end. With 200 rows and
            // rows 20 to 29 on screen, it requests 20 through 99 (29 + 70). Upward, it goes from
            // the last visible row back to max(20 - 70, 0) = 0. Both ends are clamped to the list.
            if (mScrollDirection == ScrollView.FOCUS_DOWN) {
                startPos = (firstVisibleItem >= 0) ?(firstVisibleItem) : (0);
                endPos = (visibleItemCount + prefetchCount <= boundSize) ? 
                        (visibleItemCount + prefetchCount) : (boundSize);
                for (int position = startPos; position <= endPos; position++) {
                    triggerDownload(position);
                }
            } else {
                startPos = (visibleItemCount < boundSize) ? 
                        (visibleItemCount) : (boundSize);
                endPos = (firstVisibleItem - prefetchCount >= 0) ? 
                        (firstVisibleItem - prefetchCount) : (0);
                for (int position = startPos; position >= endPos; position--) {
                    triggerDownload(position);
                }        
            }
        }
    };

    /**
     * Called after the album is created with the first photo. The new album id arrives as
     * agumentStr, and every selected photo, index 0 included, is then added to it through the same
     * countdown as an existing album.
     */
    private MyAlbumManager.AddObjectToNewVirtualAlbumCallback mCreateNewAlbumCallback = new 
            MyAlbumManager.AddObjectToNewVirtualAlbumCallback() {

        @Override
        public void result(boolean ret, String objId, String agumentStr, String albumName) {

            Log.d("AddObjectToNewVirtualAlbumCallback", "result :" + ret + ", objectId :" +
                    objId + ", albumId :" + agumentStr);
            
            if (ret) {
                mAddFailed = false;
                mPendingAddCount.set(mSelectedPhotoList.size());
                if (mMyAlbumManager != null)
                    for (int i = 0; i < mSelectedPhotoList.size(); i++) {
                        AdapterItem item = mSelectedPhotoList.get(i);    
                        mMyAlbumManager.addObjectToExistVirtualAlbumAsync(mCloudPCId, item.objectId,
                                agumentStr, mAddObjectToExistAlbumCallback);

                    }
            } else {
                // If the album could not be created, no photo is added, and the flow ends at once
                // with the failure toast.
                toastTitle = getString(R.string.create_album_fail);
                addToAlbumComplete();
            }

        }
    };
    
    private View.OnClickListener mOnCreateAlbumListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) { 
            Log.d(this.toString(), "Create Album");
            // The name is read before clearText runs at the end of this handler.
            final String newAlbumName = mCreateAlbumDialog.getCreatedAlbumName();
            if(mMyAlbumManager != null){
                // Source 9 photos go to a new album through ImportToCloudPCManager on a worker,
                // along with the event album ids from getAblumIDList.
                if(mSelectedPhotoList.size() > 0 && mSelectedPhotoList.get(0).source == 9){
                    showProgressDialog(false);
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            ImportToCloudPCManager importManager = new ImportToCloudPCManager
                                    (mFragActivity.getCcdiClient());
                            importManager.OnUploadFinished = new ImportToCloudPCManager.OnUploadFinishedListener() {
                                @Override
                                public void onResult(int successCount, int errorCount) {
                                    if(successCount > 0)
                                        toastTitle = String.format(getString
                                            (R.string.add_album_complete_message), successCount, newAlbumName);
                                    else  
                                        toastTitle = getString
                                        	(R.string.create_album_fail);
                                    addToAlbumComplete();
                                }
                            };
                            importManager.importSWMPhotosToNewVirtualAlbum(mFragActivity, newAlbumName,
                                    mSelectedPhotoList, getAblumIDList());
                        }
                    }).start();
                }else{
                    // Otherwise the album is created with the first photo, and
                    // mCreateNewAlbumCallback adds the rest. An empty selection sends nothing.
                    if (mSelectedPhotoList.size() > 0) {
                        AdapterItem item = mSelectedPhotoList.get(0);

                        showProgressDialog(false);
                        toastTitle = String.format(getString(R.string.add_album_complete_message),
                                mSelectedPhotoList.size(), newAlbumName);
                        mMyAlbumManager.addObjectToNewVirtualAlbum(mCloudPCId,
                                item.objectId, newAlbumName, mCreateNewAlbumCallback);
                    }
                }
            }
            // Runs on every path right away, without waiting for the result, so the progress
            // dialog is the only feedback until completion.
            mCreateAlbumDialog.clearText();
            mCreateAlbumDialog.dismiss();
        }

    };
    
    @Override
    public void onResume() {
        super.onResume();
        
        final boolean isConnected = Sys.isSignedInAcerCloud(mFragActivity);
        if (isConnected != mHasAccount) {
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;

        // The activity receives menu item 24 as its play-to item, and play-to is then hidden.
        // onDestroy makes it visible again.
        if (mFragActivity != null && menu != null) {
            mFragActivity.setPlayToMenuItem(menu
                    .findItem(24));
        }
        mFragActivity.setPlayToVisibility(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 32 opens the create-album dialog and home leaves the screen. The method returns
        // true for every item, including ones it does not handle.
        int id = item.getItemId();
        switch(id){
            case 32:
                showCreateAlbumDialog();
                break;
            case android.R.id.home:
                mFragActivity.onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view;
        // On phones the activity's view pager is hidden so this layout takes its place, and
        // tablets inflate their own layout. mIsTablet was already set in onCreate, which runs
        // before this.
        if (!mIsTablet) {
            View viewPage = mFragActivity.findViewById(R.id.viewpager);
            if (viewPage != null) {
                viewPage.setVisibility(View.GONE);
            }
            view = inflater.inflate(R.layout.add_album_in_player, 
                    container, false);
        } else {
            view = inflater.inflate(R.layout.add_album_tb_in_player, 
                    container, false);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Marks this fragment as top. refreshUI updates the screen only while that mark holds.
        FragComponent.setTopFragment(this);
        
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mFragActivity,
                "cloud_pc_device_id", -1L);

        // Import stays disabled until a row is checked.
        mImportBtn.setEnabled(false);
        mImageDownloader = new ImageDownloader(
                mFragActivity, true, 2, 0, 5);
        float density = Graphic.getDensity(mFragActivity);
        // Thumbnails are 148 dp square in pixels. At density 2.0 that is 296 by 296.
        int float_size = (int) (148.0F * density);
        mImageDownloader.setThumbResolutionSize(float_size, 
                float_size);
        mImageDownloader.setThumbCropType(1);
        mImageDownloader.setCcdiClient(mFragActivity.getCcdiClient());
        mImageDownloader.finish();
        
        // Runs after the downloader exists, so loadDataToAdapter finds it and sets a fresh token.
        fetchData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFragActivity = (PhotoPlayer) activity;
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // doInitiation finds views in the activity's layout, so it runs here, once the activity is
        // created. setupLayout must come first because setupAdapter installs the adapter on the
        // view it finds.
        doInitiation();
        super.onActivityCreated(savedInstanceState);
    }

    private void doInitiation() {
        setupLayout();
        setupAdapter();

    }

    private void setupAdapter() {
        if (mIsTablet){
            // Both adapters read the same mAdapterList. The tablet adapter also requests
            // thumbnails through mDownloadThumbInterface.
            TabletAlbumAdapter albumAdapter = new TabletAlbumAdapter(mFragActivity, mAdapterList, 
                    null, mDownloadThumbInterface, null);
            albumAdapter.setIsAddToAlbum(true);
            mAddToAdapter = albumAdapter;
            ((GridView) mAblumListView).setAdapter(mAddToAdapter);
        }else{
            mAddToAdapter = new ListAdapter();
            ((ListView)mAblumListView).setAdapter(mAddToAdapter);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
      
        // The downloader is finalized on stop, and onStart builds a new one. Any share download
        // started by the import button is stopped as well.
        if (mImageDownloader != null) {
            mImageDownloader.finalize();
        }
        mFragActivity.stopAcerShareDownload();
        
    }
    
    /**
     * Starts a thumbnail download for one row if its bitmap is missing or recycled. It returns
     * true whenever a downloader exists and the position is in range, even if no download was
     * needed. The cast assumes each row is an AdapterAlbumItem, as queryAlbumList and the share
     * album query produce.
     */
    public boolean triggerDownload(int position) {
        boolean ret = false;
        
        int adapterSize = 0;
        if (mAdapterList != null) {
            adapterSize = mAdapterList.size();
        }
        if (mImageDownloader != null && (position < adapterSize)) {
            AdapterItem item = mAdapterList.get(position);
            boolean needDownload = false;
            if(item != null && (item.bitmap == null || item.bitmap.isRecycled()))
                needDownload = true;
            if (needDownload && (position < adapterSize)) {
                int dlSource = Def.getImageDownloadSource(item.source,
                        item.mediaType);
                // The callback carries the current token and mHandler, so a result that arrives
                // after a reload is dropped by the handler.
                ImageDLCallback callback = new ImageDLCallback(item,
                        position, mTimeToken, mHandler);
                // Flags 8 and 9 key the cache by componentId. Otherwise source 1 loads from
                // item.url and other sources from thumbUrl, both keyed by objectId.
                if ((((AdapterAlbumItem) item).flag == 8) ||
                        (((AdapterAlbumItem) item).flag == 9)) {
                    String id = String.valueOf(((AdapterAlbumItem) item).componentId);
                    mImageDownloader.download(item.thumbUrl, id, item.id,
                            callback, dlSource);
                } else {
                    if (item.source == 1) {
                        mImageDownloader.download(item.url, item.objectId,
                                item.id, callback, dlSource);
                    }else{
                        mImageDownloader.download(item.thumbUrl, item.objectId,
                                item.id, callback, dlSource);
                    }
                }
            }
            ret = true;
        }
        return ret;
    }
    public void setHandler(Handler handler){
        mHandleMessager = handler;
    }
    
    /**
     * Every view comes from the activity's layout rather than from the inflated fragment view, so
     * those ids must exist there. The import button is made visible here and hidden again in
     * onDestroy.
     */
    private void setupLayout()
    {
        if (mIsTablet){
            mAblumListView = (GridView)mFragActivity.findViewById(R.id.photo_grid_view); 
        }else{
            mAblumListView = (ListView)mFragActivity.findViewById(R.id.id_albumListView);
        }
        mImportBtn = (Button)mFragActivity.findViewById(R.id.import_new_photo);
        mImportBtn.setVisibility(View.VISIBLE);
        mImportBtn.setOnClickListener(mOnImportBtnClickListener);
        mAblumListView.setOnItemClickListener(mListOnItemClickListener);
        mAblumListView.setOnScrollListener(mOnScrollListener);
        
        mBackBtn = (ImageView)mFragActivity.findViewById(R.id.button_back);
        mBackBtn.setOnClickListener(mOnActionBarBtnClickListener);
        mCreateAlbumBtn = (ImageView)mFragActivity.findViewById(R.id.button_addalbum);
        mCreateAlbumBtn.setOnClickListener(mOnActionBarBtnClickListener);
        
        mNoContentWrapper = mFragActivity.findViewById(R.id.no_content_wrapper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mIsTablet = Sys.isTablet(mFragActivity);
        mAdapterList = new ImageArrayList<AdapterItem>();
        mCacheList = new ArrayList<AdapterAlbumItem>();
        // Records the current thread's priority. onCreate runs on the main thread, so this is the
        // UI thread's priority.
        mUIThreadPriority = Process.getThreadPriority(Process.myTid());

        mHasAccount = Sys.isSignedInAcerCloud(mFragActivity);
        // The album manager is built once and kept for the life of the fragment.
        if(mMyAlbumManager == null)
            mMyAlbumManager = new MyAlbumManager(mFragActivity, mFragActivity.getCcdiClient());
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the activity-owned import button, empties the rows and drops the cache.
        if(mImportBtn != null)
            mImportBtn.setVisibility(View.GONE);
        mAdapterList.clear();
        if (mCacheList != null) {
            mCacheList = null;
        }
        
        for (AdapterItem item : mAdapterList) {
            item.checked = false;
        }
        
        // Undoes the play-to hiding done in onCreateOptionsMenu.
        mFragActivity.setPlayToVisibility(true);
    }

    private void fetchData() {
        // The query runs in doInBackground. onPostExecute runs on the UI thread and hands off to
        // refreshUI.
        AsyncTask<Object, Integer, String> task = new AsyncTask<Object, Integer, String>() {
            @Override
            protected String doInBackground(Object... arg0) {
                queryAlbumList();
                return null;
            }
            
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                refreshUI();
            }   
        };
        task.execute();
    }
    
    private void queryAlbumList() {
        Uri cloudMediaUri = null;
        // With no cloud PC id (-1) there is no URI, and the cache is left as it was.
        if (mCloudPCId != -1L) {
            cloudMediaUri = CloudMediaManager.getMediaTableUri(mFragActivity,
                    1, mCloudPCId, 2);
        }

        if (cloudMediaUri != null) {
            Log.d(TAG, "cloudMediaUri=" + cloudMediaUri);
            // The id becomes 16 lowercase hex digits for thumbnail URLs. For example, 255 becomes
            // 00000000000000ff.
            String cloudPCHexId = String.format("%016x",mCloudPCId);
            int proxyPort = 0;
            try {
                proxyPort = mFragActivity.getCcdiClient()
                        .getProxyAgentPort();
                // A port of -1 is replaced by 10000. If the client throws, the port stays 0.
                if (proxyPort == -1) {
                    proxyPort = 10000;
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
            // Leaves out albums with a null or empty title and the default collection. Columns are
            // read by index from PROJECTION_CLOUD_PHOTO_ALBUM: 0 id, 1 name, 2 total count, 4
            // thumbnail id, 5 orientation, 6 pin count, 7 video count, 8 status.
            Cursor cursor = mFragActivity.getContentResolver().query(cloudMediaUri,
                    DataManager.PROJECTION_CLOUD_PHOTO_ALBUM,
                    "title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection'",
                    null,
                    null);
            Log.e(TAG, "album:" + cursor.getCount());
            if (mCacheList != null){
                mCacheList.clear();
            }else 
                mCacheList = new ArrayList<AdapterAlbumItem>(); 
            while (cursor.moveToNext()) {
                AdapterAlbumItem item = new AdapterAlbumItem();
                item.resetAlbum();
                String mediaId = cursor.getString(0);
                item.name = cursor.getString(1);         
                Log.d(TAG, "album name " + cursor.getString(1));
                item.collectionId = mediaId;
                item.videoCount = cursor
                        .getInt(7);
                // The total includes videos, so photos are total minus videos. An album with 12
                // items and 3 videos shows 9 photos.
                item.photoCount = cursor
                        .getInt(2)
                        - item.videoCount;
                item.source = 2;
                item.pinCount = cursor.getInt(6);
                if (item.flag != 1) {
                    item.status = cursor
                            .getInt(8);
                    
                    String thumbId = Sys.preventNullString(cursor
                            .getString(4), "");
                    int orientation = cursor
                            .getInt(5);
                    item.loadPhoto = true;
                    // refreshType 2 marks any cached bitmap as stale. ListAdapter.updateView
                    // recycles it and fetches again. A change in thumbnail id, orientation or URL
                    // triggers it.
                    if (!(thumbId.equals(item.objectId)) || 
                            (orientation != item.orientation)) {
                        item.refreshType = 2;
                    }
                    item.objectId = thumbId;
                    item.orientation = orientation;
                    // The thumbnail id is Base64-encoded without line breaks before it goes into
                    // the URL.
                    String encodedId = Base64.encodeToString(
                            item.objectId.getBytes(), Base64.NO_WRAP);
                    if (item.collectionId != null) {
                        String thumbUrl = CloudMediaManager.getThumbUrl(
                                cloudPCHexId, proxyPort,
                                encodedId, item.collectionId, "jpg");
                        if (thumbUrl == null
                                || !thumbUrl.equals(item.thumbUrl)) {                        
                            item.refreshType = 2;
                        }
                        item.thumbUrl = thumbUrl;
                    }
                }
                mCacheList.add(item);
            }   
            cursor.close();
            AdapterPhotoItem photoItem = mFragActivity.getCurrentItem();
            AcerShareManager shareManager = mFragActivity.getAcerShareManager();
            // Share albums are appended only when the player has a current item whose source is
            // neither 10 nor 9 and the share manager exists. The album with id ScrapBook is
            // skipped.
            if (photoItem != null && shareManager != null
                    && photoItem.source != 10
                    && photoItem.source != 9) {
                 ArrayList<AdapterAlbumItem> sharedAlbums = shareManager.querySBMAlbums(0);
                 Log.i(TAG, " getSharedAlbum:" + sharedAlbums.size());
                 for (AdapterAlbumItem adapterAlbumItem : sharedAlbums) {
                     if (!adapterAlbumItem.mShareAlbumId.equals("ScrapBook")) {
                         mCacheList.add(adapterAlbumItem);
                     }
                 }
             }
             
        }
    }

    private void refreshUI() {
        // The result is applied only if this fragment is still top, so a late query does not touch
        // a screen that has moved on. The work is posted to the UI thread.
        if (FragComponent.getTopFragment() == this) {
            mFragActivity.runOnUiThread(new Runnable() {  
                @Override
                public void run() {  
                    loadDataToAdapter();
                    updateUIViews();
                }  
            }); 
        }
    }
    
    protected void updateUIViews()
    {
        if (mAddToAdapter != null) {
            // With no rows the list is hidden and the no-content panel shown. Otherwise the list
            // is shown and redrawn.
            if (mAddToAdapter.getCount() == 0) {
                mAblumListView.setVisibility(View.GONE);
                showNoContetView(true);
            } else {
                mAblumListView.setVisibility(View.VISIBLE);
                mAddToAdapter.notifyDataSetChanged();
                showNoContetView(false);
            }
        }
    }
    
    private void loadDataToAdapter() {
        // The rows are swapped for the cache, and a new time token is set under the downloader's
        // lock. Thumbnail results stamped with an older token are then ignored by mHandler.
        mAdapterList.clear();
        if (mCacheList != null)
            mAdapterList.addAll(mCacheList);        
        
        if (mImageDownloader == null)
            L.e(TAG, "mImageDownloader == null");
        else synchronized (mImageDownloader) {
                 mTimeToken = System.currentTimeMillis();
                 ImageDLCallback.setToken(mTimeToken);
                 mImageDownloader.finish();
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
    public void sdcardStatusChanged(String status) {
        
    }
    
    /**
     * Appends to any photos already held and ignores null. Repeated calls accumulate rather than
     * replace.
     */
    public void addSelectedPhoto(ArrayList<AdapterItem> mPhotoList ){
        if(mPhotoList != null){
            if(mSelectedPhotoList == null)
                mSelectedPhotoList = new ArrayList<AdapterItem>();
            mSelectedPhotoList.addAll(mPhotoList);
        }
    }
    
    public void showCreateAlbumDialog(){
        // The dialog is created once and shown again on later requests.
        if(mCreateAlbumDialog == null)
            mCreateAlbumDialog = NewAlbumDialog.newInstance(mOnCreateAlbumListener);
        mCreateAlbumDialog.show(mFragActivity.getFragmentManager(), "dialog");
    }
    private List<String> getAblumIDList(){
        // Collects collection ids from the activity-wide MainActivity.sEventsAlbumList. An empty
        // list gives an empty result.
        List<String> albumList = new ArrayList<String>();
        if (MainActivity.sEventsAlbumList.size() > 0) {
            for (AdapterAlbumItem sEvents : MainActivity.sEventsAlbumList) {
                albumList.add(sEvents.collectionId);
            }
            
        }
        
        return albumList;
    }
    /**
     * Returns 1 when offline or in no-sync mode. Otherwise it returns the stored connection state,
     * which defaults to 2. A bound client lets the no-sync check consult it.
     */
    public int getCloudState() { 
        NetworkUtility networkUtil = new NetworkUtility(mFragActivity);
        boolean isNetworkConnected = networkUtil.isNetworkConnected();
        boolean isNoSync = false;
        if (mFragActivity.getCcdiClient().isBound())
            isNoSync = Sys.isNoSyncMode(mFragActivity, mFragActivity.getCcdiClient()); 
        else 
            isNoSync = Sys.isNoSyncMode(mFragActivity);
        int connectState = 1;
        if (isNetworkConnected && !isNoSync) {
            connectState = Sys.getCloudPCInfoInGlobalSP(
                    mFragActivity, "cloud_pc_device_connection_state", 
                    2);
        }
        
        return connectState;
    }
	
	public Handler getHandler() {
        return mHandler;
    }
    
    /**
     * Phone rows reuse the ViewHolder type from PCloudPhotoFrag, kept in each row's tag, so a
     * recycled row skips its findViewById calls.
     */
    public class ListAdapter extends BaseAdapter {
        
        private final LayoutInflater mInflater = 
            (LayoutInflater) mFragActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public View getView(int position, View convertView, ViewGroup parent) {
            final PCloudPhotoFrag.ViewHolder holder;
    
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.photo_local_browser_item, null);
                holder = new PCloudPhotoFrag.ViewHolder();
                holder.textTitle = (TextView) convertView.findViewById(R.id.id_AlbumName);
                holder.textCounts = (TextView) convertView.findViewById(R.id.id_AlbumPhotoCounts);
                holder.textHeader = (TextView) convertView.findViewById(R.id.id_HeaderName);
                holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
                holder.imageCloud = (ImageView)convertView.findViewById(R.id.image_item_cloud);
                holder.imageCheckBox = (ImageView)convertView.findViewById(R.id.image_item_check_box);
                holder.imageShare = (ImageView)convertView.findViewById(R.id.image_item_share);
                holder.imageError = (ImageView)convertView.findViewById(R.id.image_item_error);
                convertView.setTag(holder);
            } else {
                holder = (PCloudPhotoFrag.ViewHolder) convertView.getTag();
            }
           
            holder.imageCloud.setTag(position);
            AdapterAlbumItem item = null;
            // An out-of-range position yields a null item, and updateView then draws a blank row
            // with the default thumbnail.
            if ((mAdapterList != null) && (position < mAdapterList.size()) && (position >= 0)) {
                item = (AdapterAlbumItem) mAdapterList.get(position);
            }
            updateView(holder, item, position);
            
            return convertView;
        }

        public void updateView(PCloudPhotoFrag.ViewHolder holder,final AdapterAlbumItem item, int position) {
            if (item == null) {
                holder.textTitle.setText("");
                holder.textCounts.setText("");
                holder.textHeader.setText("");
                holder.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
                holder.imageCloud.setVisibility(View.GONE);
                AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, false);
                holder.imageCheckBox.setVisibility(View.VISIBLE);
            } else {
                AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, item.checked);
                holder.imageCheckBox.setVisibility(View.VISIBLE);
                holder.imageCloud.setVisibility(View.GONE);
                // Share albums (source 10) show the share icon, and also the error icon when
                // mIsDeleted is above 0.
                if (item.source == 10)
                    holder.imageShare.setVisibility(View.VISIBLE);
                else 
                    holder.imageShare.setVisibility(View.GONE);
                 
                if(item.source == 10){
                    if(item.mIsDeleted > 0){
                        holder.imageError.setVisibility(View.VISIBLE);
                    }else{
                        holder.imageError.setVisibility(View.GONE);
                    }
                }else{
                    holder.imageError.setVisibility(View.GONE);
                }
                    
                if (holder.textHeader != null) {
                    // The sharer's email is shown as a header only when present.
                    if (item.mSharerEmail != null && !item.mSharerEmail.isEmpty()) {
                        holder.textHeader.setText(item.mSharerEmail);
                        holder.textHeader.setVisibility(View.VISIBLE);
                    } else
                        holder.textHeader.setVisibility(View.GONE);
                }

                if (holder.textTitle != null) {
                    holder.textTitle.setText(item.name);
                }

                if (holder.textCounts != null) {
                    int countPhoto = item.photoCount;
                    int countVideo = item.videoCount;
                    String title = "";
                    // A count of one uses the single string and larger counts the multiple string.
                    // For 3 photos and 1 video this gives the multiple-photo text with 3, a comma,
                    // then the single-video text. Videos alone get no leading comma, and zero of
                    // both leaves the text empty.
                    if (countPhoto > 0) {
                        if (countPhoto == 1) {
                            title += mFragActivity.getString(R.string.photo_count_single);
                        } else {
                            title += mFragActivity.getString(R.string.photo_count_multiple, countPhoto);
                        }
                    }
                    if (countVideo > 0) {
                        if (countPhoto > 0) {
                            title += ", ";
                        }
                        if (countVideo == 1) {
                            title += mFragActivity.getString(R.string.video_count_single);
                        } else {
                            title += mFragActivity.getString(R.string.video_count_multiple, countVideo);
                        }
                    }
                    
                    holder.textCounts.setText(title);
                }

                boolean isDefaultImage = false;
                Bitmap srcBitmap = item.bitmap;
                // The row's ImageView is stored on the item so a finished download can set its
                // bitmap directly in mHandler.
                item.imageThumbnail = holder.imageThumbnail;
                // A stale bitmap flagged by queryAlbumList is recycled and cleared. refreshType
                // returns to 0 so the next bind does not recycle again.
                if (item.refreshType == 2) {
                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
                        srcBitmap.recycle();
                        srcBitmap = null;
                        item.bitmap = null;
                    }                  
                    item.refreshType = 0;
                }
                if (srcBitmap == null || srcBitmap.isRecycled()) {
                    isDefaultImage = true;
                }
                // Until a bitmap exists, the default image is drawn and a download is requested.
                // The result arrives later through mHandler.
                if (isDefaultImage) {
                    item.imageThumbnail.setImageResource(R.drawable.ic_album_photos_default);
                    triggerDownload(position);
                } 
                else {
                    item.imageThumbnail.setImageBitmap(srcBitmap);
                }
            }
            
            
        }

        public int getCount() {
            return mAdapterList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
    }
    
    private void showNoContetView(boolean isShow) {
        if (mNoContentWrapper != null) {
            // Empty state: reuses the shared panel with the no-match title, an empty body and the
            // first action button hidden.
            if (isShow) {
                mNoContentWrapper.setVisibility(View.VISIBLE);
                ((TextView)mNoContentWrapper.findViewById(R.id.id_no_photo_title))
                    .setText(R.string.no_items_match_your_search);
                ((TextView)mNoContentWrapper.findViewById(R.id.id_no_photo_content))
                    .setText("");
                Button btn1 = (Button)mNoContentWrapper.findViewById(R.id.id_no_content_button1);
                btn1.setVisibility(View.GONE);
            } else {
                mNoContentWrapper.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Messages from ImageDLCallback and other senders, handled on the UI thread. MSG_NEW_CAMERA_PICTURE runs
     * fetchData again. 3003 delivers a finished thumbnail: obj is the ImageDLItem, arg1 its
     * position, arg2 the token. MSG_SBM_DATA_CHANGED re-runs queryAlbumList on this thread and refills only
     * mCacheList; nothing here refreshes the UI after it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msgIn) {
            switch (msgIn.what) {
                case Def.MSG_NEW_CAMERA_PICTURE: {
                    fetchData();
                    break;
                }
                case 3003: {
                    // Updates are serialized on the TAG constant's lock. Each break inside it
                    // leaves the whole case, so invalidateViews runs only when no early exit
                    // happened.
                    synchronized (TAG) {
                        ImageDLItem item = (ImageDLItem) msgIn.obj;
                        int pos = msgIn.arg1;
                        int timeToken = msgIn.arg2;
                        if (item == null || item.imageThumbnail == null) {
                            break;
                        }
                        // The token is compared after a cast to int, so only its low 32 bits must
                        // match. Results from before the last loadDataToAdapter are dropped.
                        if (timeToken != (int) mTimeToken) {
                            break;
                        }
                        AbsListView tmpView = mAblumListView;
                        if (item.bitmap != null && !item.bitmap.isRecycled()) {
                            // Results for rows now off screen are ignored. The row downloads again
                            // when it next scrolls into view.
                            if (pos < tmpView.getFirstVisiblePosition()
                                    || pos > tmpView.getLastVisiblePosition()) {
                                Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : No Update pos:" + pos);
                                break;
                            }
                            // Any position other than 0 is updated through the ImageView stored on
                            // the item. Position 0 instead finds its row child at 0 minus the
                            // first visible position and sets that row's id_AlbumThumb.
                            if(pos != 0){
                                Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : Update pos:" + pos);
                                item.imageThumbnail.setImageBitmap(item.bitmap);
                                if(item instanceof AdapterPhotoItem){
                                    ((AdapterPhotoItem)item).imageBackground.setImageResource(R.drawable.sel_gridview_item);
                                }
                            }else{
                                Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : Update pos:" + pos);
                                View v = tmpView.getChildAt(pos
                                        - tmpView.getFirstVisiblePosition());
                                if (v != null) {
                                    if (tmpView instanceof ListView) {
                                        ImageView img = (ImageView)v.findViewById(R.id.id_AlbumThumb);
                                        if(img != null){
                                            img.setImageBitmap(item.bitmap);
                                        }
                                    } else if (tmpView instanceof GridView) {
                                        ImageView imageView = (ImageView) v.findViewById(R.id.id_AlbumThumb);
                                        if (imageView != null)
                                            imageView.setImageBitmap(item.bitmap);
                                    }
                                } else {
                                    L.e(TAG, "cannot find view.");
                                }
                            }
                        }
                    }
                    mAblumListView.invalidateViews();
                    break;
                }
                case Def.MSG_SBM_DATA_CHANGED: {
                    queryAlbumList();
                    break;
                }
                default:
                    break;
            }            
        }
    };
    /**
     * One dialog is created lazily and reused. Later calls only update whether it can be
     * cancelled.
     */
    private void showProgressDialog(final boolean isSetCanceled) {
        if (mProgressDialog == null) {
            mProgressDialog = Sys.showProgressDialog(mFragActivity, R.string.app_name,
                    R.string.progress_msg, isSetCanceled);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    
                }
            });
        } else {
            mProgressDialog.setCancelable(isSetCanceled);
        }
        // It is shown only if hidden, so the per-photo calls in the import loop do not show it
        // again.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    private Dialog mProgressDialog;
    /**
     * Callers include worker and callback threads, so the work is posted to the UI thread. There
     * it drops the handler reference, closes the progress dialog, leaves the screen and shows
     * toastTitle.
     */
    private void addToAlbumComplete() {
        mFragActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler = null;
                dismissProgressDialog();
                mFragActivity.onBackPressed();
                Toast.makeText(mFragActivity, toastTitle, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Called from outside this class. It ends the flow like addToAlbumComplete but shows no toast.
     */
    public void shareDownloadFailed() {
        mFragActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler = null;
                dismissProgressDialog();
                mFragActivity.onBackPressed();
            }
        });
    }  
}

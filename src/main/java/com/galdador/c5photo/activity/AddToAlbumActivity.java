/*
 * Lets the user pick one album and add the items held in the static sSelectedPhotoList to it.
 * onCreate builds a list (phone) or grid (tablet) and starts the SDK; only its success callback
 * runs QueryAlbum, which fills the shared mAdapterList with cloud albums and, when no selected
 * item has mediaType 2, share albums, sorted by name. A tap keeps at most one album checked, and
 * the Add button or the create-album dialog hands off to addToAlbum. That method takes one of
 * three paths: create a virtual album and then add to it, add to an existing cloud album in
 * AddToCloudAlbum, or download the photos, enable the share manager and run AddToShareByMeAlbum.
 * Background callbacks report to mHandler, which also draws lazily loaded thumbnails and drops any
 * whose token is stale.
 */
package com.galdador.c5photo.activity;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.frag.uicmp.AlbumAdapter;
import com.galdador.c5photo.frag.uicmp.EditAlbumNameDialog;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.AcerShareManager;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.Def;
import com.galdador.c5photo.util.MyAlbumManager;
import com.galdador.c5photo.util.PhotoDownloader;
import com.galdador.c5photo.util.ShareDBManager;
import com.galdador.c5photo.util.Utility;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AddToAlbumActivity extends ActionBarActivity {

	private final String TAG                  = AddToAlbumActivity.class.getSimpleName();

	/**
	 * Picks the layout in onCreate, and the branch used when the handler draws the thumbnail at
	 * position 0.
	 */
	private boolean mIsTablet                 = false;
	/**
	 * Backing list shared by the adapter, the click listeners, updateMenus and triggerDownload;
	 * only QueryAlbum.onPostExecute replaces its contents, and it does so on the main thread.
	 */
	private ImageArrayList<AdapterItem> mAdapterList;
	private AbsListView mAbsListView                      = null;
	private AlbumAdapter mAlbumAdapter                    = null;
    private PhotoDownloader mPhotoDownloader              = null;

	private Button mAddBtn                    = null;
    private ImageDownloader mImageDownloader  = null;
    /**
     * Scales the 148-unit thumbnail edge to pixels; with density 2.0 the downloader is set to 296
     * x 296.
     */
    private float mDensity                    = 0f;
    
    private static final int MESSAGE_CREATE_ALBUM_RESULT  = 9999;
    private static final int MESSAGE_SHARE_MANAGER_INIT_RESULT    = 9998;
    /**
     * Static, so the selection survives across instances until onDestroy clears it; the share path
     * replaces its contents with the downloaded photo items before AddToShareByMeAlbum reads it.
     */
    public static ArrayList<AdapterItem> sSelectedPhotoList = new ArrayList<AdapterItem>();
    
    private CcdiClient mCcdiClient            = null;
    private MyAlbumManager mMyAlbumManager    = null;
    private AcerShareManager mAcerShareManager    = null;
    /**
     * Set only in the successful SDK init callback; triggerDownload refuses to start any download
     * while it is false.
     */
    private boolean mIsSDKInit                = false;
    /**
     * Stamp of the latest album load, passed into each ImageDLCallback; the handler drops
     * thumbnail results whose token differs, so downloads started before a reload are ignored.
     */
    private long mTimeToken                   = 0;
    /**
     * -1 means not yet known; QueryAlbum reads it lazily from global preferences, and addToAlbum
     * refuses the cloud path while it is still -1.
     */
    private long mCloudPCId                   = -1;

    private ActionBar mActionBar              = null;
    private MenuItem mActionCreateAlbum       = null;
    
    private EditAlbumNameDialog mEditAlbumNameDialog  = null;
    
    /**
     * Set by the Add button and read on a background thread by AddToShareByMeAlbum.
     */
    private AdapterAlbumItem mSelectedAlbum           = null;
    
    private DataAccessService mDataAccessService      = null;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mIsTablet = Sys.isTablet(this);

        mAdapterList = new ImageArrayList<AdapterItem>();
        // The adapter calls back through mDownloadThumbInterface, so each position it asks for
        // goes through triggerDownload.
        mAlbumAdapter = new AlbumAdapter(this, mAdapterList, null, mDownloadThumbInterface, null);
        mAlbumAdapter.setIsAddToAlbum(true);

        // Both views are kept as AbsListView so that the click, scroll-position and invalidate
        // code below works for either layout.
        if(!mIsTablet) {
			//For phone
			this.setContentView(R.layout.add_to_album_phone);
            mAbsListView = (ListView) findViewById(R.id.listview);
            ((ListView)mAbsListView).setAdapter(mAlbumAdapter);
		}else {
			//For tablet
			this.setContentView(R.layout.add_to_album_tablet);
			mAbsListView = (GridView) findViewById(R.id.gridview);
            ((GridView)mAbsListView).setAdapter(mAlbumAdapter);
		}
        
        mAbsListView.setOnItemClickListener(mOnItemClickListener);
		
		mAddBtn = (Button)findViewById(R.id.add_btn);
        mAddBtn.setOnClickListener(mOnAddBtnClickListener);
		// Stays disabled until updateMenus finds a checked album.
		mAddBtn.setEnabled(false);
		
		mDensity = Graphic.getDensity(this);

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.add_into_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        // The downloader reports start, finish and error to mHandler as messages 12345, 12347 and
        // 12348.
        mPhotoDownloader = new PhotoDownloader(this, mHandler);
        
        mCcdiClient = new CcdiClient(this);
        // Initialisation is asynchronous; the album list is only loaded from its callback.
        initSDK();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

        // Created in every onStart and released in onStop, so thumbnails load only between those
        // calls; triggerDownload returns false while it is null.
        mImageDownloader = new ImageDownloader(this, true, 2, 0, 5);
        mImageDownloader.setThumbResolutionSize((int)(148*mDensity), (int)(148*mDensity));
        mImageDownloader.setThumbCropType(1);
        mImageDownloader.setCcdiClient(mCcdiClient);
        
	}
	
	@Override
    protected void onStop() {
        super.onStop();

        if(mImageDownloader != null) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Clears the static selection so a later instance does not start with these items.
        sSelectedPhotoList.clear();
        
        try {
            // A failed deinit is only logged; the flags below are reset either way.
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        
        mIsSDKInit = false;
        mMyAlbumManager     = null;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_to_album, menu);
        mActionCreateAlbum = menu.findItem(R.id.action_create_album);
        // updateMenus does nothing while mActionCreateAlbum is null, so it is called again once
        // the menu exists to sync the button and the item.
        updateMenus();
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rr = false;
        
        switch (item.getItemId()) {

        case android.R.id.home:
            finish();
            rr = true;
            break;

        case R.id.action_create_album:

            // Dismisses any dialog still showing so only one create dialog is on screen.
            if(mEditAlbumNameDialog != null && mEditAlbumNameDialog.isShowing()) {
                mEditAlbumNameDialog.dismiss();
            }
            mEditAlbumNameDialog = new EditAlbumNameDialog(this, EditAlbumNameDialog.TYPE_CREATE,
                    null, null, null);
            // Confirm leads to mOnCreateAlbumListener, which calls addToAlbum with a null
            // collection id, the signal to create a new album.
            mEditAlbumNameDialog.setOnConfirmClickListener(mOnCreateAlbumListener);
            mEditAlbumNameDialog.show();
            
            break;
            
        default:
            rr = false;

        }

        return rr;
    }
	
    private void initSDK() {
        try {
            // Result 0 marks the SDK ready and loads the albums; -8 shows the storage-permission
            // dialog; any other code does nothing, leaving the list empty and mIsSDKInit false.
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener(){
                @Override
                public void onResult(int result) {
                    if (result == 0) {
                        mIsSDKInit = true;
                        mMyAlbumManager = new MyAlbumManager(AddToAlbumActivity.this,mCcdiClient);
                        
                        try {
                            // If this throws, mDataAccessService stays null and the album-created
                            // event report in the handler is skipped.
                            mDataAccessService = mCcdiClient.getDataAccessService();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                        
                        //load the album list
                        new QueryAlbum().execute(new Object());

                    }
                    else if (result == -8) {
                        MainActivity.showStoragePermissionDeniedDialog(AddToAlbumActivity.this);
                    }
                }
            },false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Runs the provider query off the main thread; returns null when no PC id or media URI is
	 * available, and onPostExecute then keeps the current list.
	 */
	class QueryAlbum extends AsyncTask<Object, Object, ArrayList<AdapterAlbumItem>> {

        @Override
        protected ArrayList<AdapterAlbumItem> doInBackground(Object... params) {

            Cursor c = null;
            ArrayList<AdapterAlbumItem> rr = new ArrayList<AdapterAlbumItem>();
            if(mCloudPCId == -1) {
                // Read once per activity; later runs reuse the cached id.
                mCloudPCId = Sys.getCloudPCInfoInGlobalSP(AddToAlbumActivity.this, "cloud_pc_device_id", (long)-1);
            }
            long pcId = mCloudPCId;
            
            if(pcId != -1) {
                Uri uri = CloudMediaManager.getMediaTableUri(AddToAlbumActivity.this, 1, pcId, 2);
    
                if(uri != null) {
                    Log.d(TAG,"cloudMediaUri="+uri);
    
                    // The PC id as 16 lowercase hex digits for thumbnail URLs; 255 becomes
                    // "00000000000000ff".
                    String hexId = String.format("%016x", pcId);
                    int port = 0;
                    try {
                        // A port of -1 is replaced by 10000; if the call throws, port stays 0.
                        port = AddToAlbumActivity.this.mCcdiClient.getProxyAgentPort();
                        if(port == -1) {
                            port = 10000;
                        }
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                    
                    // Leaves out untitled albums, deleted rows and the row whose collection_id_ref
                    // is 'default collection'.
                    final String SELECTION_CLOUD_ALBUM = "title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection' AND is_deleted=0";

                    c = AddToAlbumActivity.this.getContentResolver().query(uri, DataManager.PROJECTION_CLOUD_PHOTO_ALBUM, SELECTION_CLOUD_ALBUM, null, null);
    
                    if(c != null && c.moveToFirst()) {
                        Log.e(TAG,"album count:"+c.getCount());
                        do {
                            AdapterAlbumItem ai = new AdapterAlbumItem();
                            ai.resetAlbum();
                            // Column indexes follow DataManager.PROJECTION_CLOUD_PHOTO_ALBUM: 0
                            // id, 1 name, 2 item total, 4 cover id, 5 orientation, 6 pin count, 7
                            // video count, 8 status.
                            String id = c.getString(0);

                            ai.name   = c.getString(1);
                            Log.d(TAG, "album name " + c.getString(1));
                            ai.collectionId = id;
                            ai.videoCount = c.getInt(7);
                            // Column 2 counts photos and videos together, so a total of 12 with 3
                            // videos gives 9 photos.
                            ai.photoCount =  c.getInt(2) - ai.videoCount;
                            ai.source = 2;
                            ai.pinCount = c.getInt(6);
                            ai.status = c.getInt(8);
                            String covId  = Sys.preventNullString(c.getString(4),"");
                            int orientation = c.getInt(5);
                            ai.loadPhoto = true;
                            // Compares the cover id and orientation with whatever resetAlbum left
                            // in the new item, and marks refreshType 2 when either differs.
                            if ( !covId.equals(ai.objectId) || orientation != ai.orientation ) {
                                ai.refreshType = 2;
                            }
                            ai.objectId = covId;
                            ai.orientation = orientation;
                            
        
                            // NO_WRAP keeps line breaks out of the encoded cover id, which goes
                            // into the thumbnail URL.
                            String encCovId  = Base64.encodeToString(ai.objectId.getBytes(), Base64.NO_WRAP);

                            if(ai.collectionId != null) {
                                String url  = CloudMediaManager.getThumbUrl(hexId, port, encCovId, ai.collectionId, "jpg");
                                // A null URL also counts as changed and sets refreshType 2.
                                if(url == null || !url.equals(ai.thumbUrl)) {
                                    ai.refreshType = 2;
                                }
                                ai.thumbUrl = url;
                            }
                            rr.add(ai);
                            
                        }
                        while(c.moveToNext());
                        
                        if(c != null && !c.isClosed()) {
                            c.close();
                        }
                        
                    }
                    
                    if(c != null && !c.isClosed()) {
                        c.close();
                    }
                    // Share albums are offered only when no selected item has mediaType 2; a
                    // selection containing one sees cloud albums only.
                    boolean isContainVideo = false;
                    
                    for (AdapterItem photoItem : sSelectedPhotoList) {
                        if(photoItem.mediaType == 2) {
                            isContainVideo = true;
                            break;
                        }
                    }
                    
                    if(!isContainVideo) {
                        //query the share album
                        ArrayList<AdapterAlbumItem> sbmList = ShareDBManager.ShareAlbumDBManager.getSharedAlbumItem(AddToAlbumActivity.this, false, 0);
                        
                        if(sbmList != null && sbmList.size() > 0) {
                            rr.addAll(sbmList);
                        }
                    }
                    
                    // Sorts cloud and share albums together by name, ignoring case.
                    Collections.sort(rr, new Comparator<AdapterAlbumItem>() {
                        @Override
                        public int compare(AdapterAlbumItem lhs, AdapterAlbumItem rhs) {
                            return (lhs.name.compareToIgnoreCase(rhs.name));
                        }
                    });
                    
                    return rr;
               }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<AdapterAlbumItem> result) {
            
            if(result != null) {

                mAdapterList.clear();
                mAdapterList.addAll(result);
                mAlbumAdapter.notifyDataSetChanged();
                
                // The new token invalidates thumbnails requested for the old list; ImageDLCallback
                // gets it through a static setter.
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                if(mImageDownloader != null) {
                    mImageDownloader.finish();
                }
            }
        }
    }
	
	/**
	 * Started only from the handler once the share manager is enabled; it uses the downloaded
	 * photos now in sSelectedPhotoList and the album chosen in mSelectedAlbum.
	 */
	class AddToShareByMeAlbum extends AsyncTask<Object, Object, String> {
	    
        @Override
        protected void onPreExecute() {
            setProgressingDialog(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {

            boolean result = mAcerShareManager.addToShareAlbum(sSelectedPhotoList, mSelectedAlbum.shareAlbumId, mSelectedAlbum.name, mSelectedAlbum.getRecipientList());
            String returnString = null;
            if(result) {
              // On success the message shows the count of all selected items and the album name.
              returnString = String.format(getString(R.string.add_album_complete_message), sSelectedPhotoList.size(), mSelectedAlbum.name);
            }
            else {
              returnString = getString(R.string.add_to_album_fail);
            }
            
            
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success or failure, the dialog is closed, the toast shown and the activity finished.
            setProgressingDialog(false);
            Toast.makeText(AddToAlbumActivity.this, result, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
	
	/**
	 * Adds the selected cloud items to an existing virtual album one by one, then toasts and
	 * finishes.
	 */
	class AddToCloudAlbum extends AsyncTask<Object, Object, String> {
	    
	    private String mCollectionId = null;
        private String mAlbumName    = null;

        public AddToCloudAlbum(String collectionId, String albumName) {
            mCollectionId = collectionId;
            mAlbumName = albumName;
        }
        
        @Override
        protected void onPreExecute() {
            setProgressingDialog(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {

            String returnString = null;
            int count = 0;
            
            for (AdapterItem photoItem : sSelectedPhotoList) {
                // Only items with a non-empty objectId and source 2 are sent; others are skipped
                // and not counted.
                if(!TextUtils.isEmpty(photoItem.objectId) && (photoItem.source == 2)) {

                    boolean result = mMyAlbumManager.addObjectToExistVirtualAlbum(mCloudPCId, photoItem.objectId, mCollectionId);
                    
                    // Stops at the first failure and reports failure; items added before it stay
                    // in the album.
                    if(!result) {
                        returnString = getString(R.string.add_to_album_fail);
                        return returnString;
                    }
                    else {
                        count++;
                    }
                    
                }
            }

            // Counts only items actually added: with 5 selected and 3 eligible that all succeed,
            // the message says 3. With none eligible the result is the failure message.
            if(count > 0) {
                returnString = String.format(getString(R.string.add_album_complete_message), count, mAlbumName);
            }
            else {
                returnString = getString(R.string.add_to_album_fail);
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            setProgressingDialog(false);
            Toast.makeText(AddToAlbumActivity.this, result, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
		
    /**
     * Because the item click listener keeps at most one album checked, the total here is 0 or 1;
     * the Add button and the create item are always in opposite states.
     */
    private void updateMenus() {
        
        if(mActionCreateAlbum != null) {
            
            int mSelectedTotal = 0;
            
            for (AdapterItem item : mAdapterList) {
                if(item.checked) {
                    mSelectedTotal++;
                }
            }
            
            if(mSelectedTotal > 0) {
               mAddBtn.setEnabled(true);
               mActionCreateAlbum.setVisible(false);
            }
            else {
               mAddBtn.setEnabled(false);
               mActionCreateAlbum.setVisible(true);
            }
            
         }
     }
	
    /**
     * Returns true when a download was queued or the item already holds a live bitmap; false when
     * the downloader is gone, pos is out of range, the SDK is not ready, the item is null or its
     * source matches no case.
     */
    public boolean triggerDownload(int pos) {
        boolean rr = false;
        int size = 0;
        AdapterItem ai = null;
        
        if(mAdapterList != null) {
            size = mAdapterList.size();
        }
        
        if (mImageDownloader == null || pos >= size || mIsSDKInit == false) {
        	return rr;
        }
        
        ai = mAdapterList.get(pos);
        
        boolean doIt = false;

        if (ai != null && (ai.bitmap == null || ai.bitmap.isRecycled())) {
            if (pos < size) {
                doIt = true;
            }
        }
        
        if (doIt) {
            ImageDLCallback callback = new ImageDLCallback(ai, pos, mTimeToken, mHandler);
            boolean isLocalPinnedPhotoExist = false;
            
            //check file exist or not
            if(!TextUtils.isEmpty(ai.localCopyPath)) {
                File f = new File(ai.localCopyPath);
                if(f != null && f.exists()) {
                    isLocalPinnedPhotoExist = true;
                }
            }
            
            if(isLocalPinnedPhotoExist) {
                int src = Def.getImageDownloadSource(1, ai.mediaType);
                mImageDownloader.download(ai.localCopyPath, ai.objectId, ai.localId, callback, src);
                rr = true;

            }
            else {
                int source = Def.getImageDownloadSource(ai.source, ai.mediaType);
                // Each source uses its own URL or path and key: local path with localId for 1,
                // thumbUrl with id for 2, pcsThumbnailUrl with compId for 6.
                switch (ai.source) {
                    case 1:
                        source = Def.getImageDownloadSource(1, ai.mediaType);
                        mImageDownloader.download(ai.localOriginalPath, ai.objectId, ai.localId, callback, source);
                        rr = true;
                        break;
                        
                    case 2:
                        source = Def.getImageDownloadSource(2, ai.mediaType);
                        mImageDownloader.download(ai.thumbUrl, ai.objectId, ai.id, callback, source);
                        rr = true;
                        break;
                        
                    case 6:
                        source = Def.getImageDownloadSource(6, ai.mediaType);
                        mImageDownloader.download(ai.pcsThumbnailUrl, ai.compId, ai.id, callback, source);
                        rr = true;
                        break;
                    case 9:
                    case 10:
                        // Sources 9 and 10 key the download by componentId as a string and keep
                        // the source value computed above.
                        String downloadId = String.valueOf(ai.componentId);
                        mImageDownloader.download(ai.thumbUrl, downloadId, ai.id, callback, source);

                        rr = true;
                        break;
                    default:
                }
            }
        }
        else {
            rr = true;
        }

        return rr;
    }

    /**
     * Created with the activity, so it runs on the main thread; background callbacks post here and
     * it handles the UI updates and starts the follow-up tasks.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3003://Update
                synchronized (TAG) {

                    ImageDLItem ai = (ImageDLItem)msg.obj;
                    int pos = msg.arg1;
                    // Message args are ints, so the token is compared with mTimeToken cast to int.
                    int token = msg.arg2;

                    if (ai == null || ai.imageThumbnail == null) {
                        break;
                    }
                
                    // Stale results from an earlier album load are ignored.
                    if (token != (int)mTimeToken) {
                        break;
                    }
                    if (ai.bitmap != null && !ai.bitmap.isRecycled()) {

                        // Positions outside the visible range are not drawn.
                        if (pos < mAbsListView.getFirstVisiblePosition() || pos > mAbsListView.getLastVisiblePosition()) {
                            Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : No Update pos:" + pos);
                            break;
                        }

                        // For any position but 0 the bitmap goes straight into the view stored on
                        // the item; position 0 looks its view up among the list's children.
                        if (pos != 0) {
                            Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : Update pos:" + pos);
                            ai.imageThumbnail.setImageBitmap(ai.bitmap);
                            if(ai instanceof AdapterPhotoItem) {
                                ((AdapterPhotoItem)ai).imageBackground.setImageResource(R.drawable.sel_gridview_item);
                            }
                        }
                        else {
                            Log.d(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED : Update pos:" + pos);
                            // Child index is pos minus the first visible position; with position 0
                            // visible first, this is child 0.
                            View v = mAbsListView.getChildAt(pos - mAbsListView.getFirstVisiblePosition());
                            if(v != null) {
                                if(!mIsTablet) {
                                    ImageView img = (ImageView) v.findViewById(R.id.id_AlbumThumb);
                                    if(img != null) {
                                	    img.setImageBitmap(ai.bitmap);
                                    }
                                  }
                                  else {
                                      ImageView iv = (ImageView) v.findViewById(R.id.id_AlbumThumb);

                                      if(iv != null) {
                                          iv.setImageBitmap(ai.bitmap);
                                      }
                                      
                                  }
                            }
                            else {
                            	Log.e(TAG, "cannot find view.");
                            }
                        }
                    }
                }
                // The breaks above leave the whole switch, so this runs only after a draw or when
                // the item had no live bitmap.
                mAbsListView.invalidateViews();
                break;  
            case MESSAGE_CREATE_ALBUM_RESULT:
                
                CreateAlbumResult caObj = (CreateAlbumResult)msg.obj;
                
                // A failed or missing result closes the progress dialog and ends the activity.
                if(caObj == null || !caObj.result) {
                    setProgressingDialog(false);
                    Toast.makeText(AddToAlbumActivity.this, R.string.add_to_album_fail, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                //url:appEventTracking  category:album_create
                //event:deviceBrand (Build.BRAND)
                if(mDataAccessService != null) {
                    HashMap<String, String> eventParams = new HashMap<String, String>();
                    eventParams.put("deviceBrand", Build.BRAND);
                    mDataAccessService.reportEvent("appEventTracking", "album_create", 
                    	                            eventParams);
                }
                
                // The new album now has an id, so addToAlbum takes the existing-album branch and
                // runs AddToCloudAlbum; the progress dialog already showing is reused.
                addToAlbum(caObj.collectionId, caObj.albumName, 2);

                break;
            
            case MESSAGE_SHARE_MANAGER_INIT_RESULT:
                
                Boolean result = (Boolean) msg.obj;
                
                // Failure to enable the share manager shows the error toast and finishes.
                if(!result) {
                    AddToAlbumActivity.this.showErrorToast();
                }
                else{
                    // add to share album
                    new AddToShareByMeAlbum().execute(new Object());
                }

                break;
                
            case 12345:
                Log.i(TAG, "download start");
                break;
                
            case 12348:
                Log.e(TAG, "download error!");
                setProgressingDialog(false);
                showErrorToast();                
                break;
                
            case 12347:
                Log.i(TAG, "download finish");
                // The finished download returns the photo items that replace the selection for the
                // share upload.
                ArrayList<AdapterPhotoItem> photoList = (ArrayList<AdapterPhotoItem>) msg.obj;
                
                sSelectedPhotoList.clear();
                sSelectedPhotoList.addAll(photoList);
                
                //enable the share manager, then add to the share album
                new Thread() {

                    public void run() {
                        mAcerShareManager = new AcerShareManager(AddToAlbumActivity.this, mCcdiClient);
                        mAcerShareManager.init();
                        mAcerShareManager.setEnable(true, new AcerShareManager.OnEnableListener() {
                            @Override
                            public void onResult(boolean result) {
                                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHARE_MANAGER_INIT_RESULT, result));
                            }
                        });
                    }

                }.start();
                
                break;
            default:
            }
        }
    };
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
          
          AdapterItem selectedItem = mAdapterList.get(position);
          // Toggles the tapped album, so tapping a checked album again clears the selection.
          selectedItem.checked = !selectedItem.checked;
          
          for (AdapterItem item : mAdapterList) {
              // Unchecks every other album so at most one stays checked.
              if(!item.equals(selectedItem)) {
                  item.checked = false;
              }
          }
          
          updateMenus();
          mAbsListView.invalidateViews();
      }
    };
    
    private View.OnClickListener mOnAddBtnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // Picks the first checked item; every item in mAdapterList comes from QueryAlbum, so
            // the cast holds.
            mSelectedAlbum = null;
            
            for (AdapterItem item : mAdapterList) {
                if(item.checked) {
                    mSelectedAlbum = (AdapterAlbumItem)item;
                    break;
                }
            }
            
            if(mSelectedAlbum != null) {
                // Source 2 albums are addressed by collectionId, source 10 albums by shareAlbumId;
                // any other source does nothing.
                if(mSelectedAlbum.source == 2) {
                    addToAlbum(mSelectedAlbum.collectionId, mSelectedAlbum.name, 2);
                }
                else if(mSelectedAlbum.source == 10){
                   addToAlbum(mSelectedAlbum.shareAlbumId, mSelectedAlbum.name, 10); 
                }
            }
            
        }
    };
    
    private View.OnClickListener mOnCreateAlbumListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // A null collection id makes addToAlbum create an album with the entered name.
            addToAlbum(null, mEditAlbumNameDialog.getEditName(), 2);
        }
    };
    
    /**
     * Carries the create-album callback values to the handler in one message object.
     */
    class CreateAlbumResult {
        public boolean result       = false;
        public String collectionId  = null;
        public String albumName     = null;
    }

    private AlbumAdapter.DownloadThumbInterface mDownloadThumbInterface = new AlbumAdapter.DownloadThumbInterface() {
        
        @Override
        public void downloadThumb(int pos) {
            triggerDownload(pos);
        }
    };
    
    private void showErrorToast() {
        Toast.makeText(AddToAlbumActivity.this, R.string.add_to_album_fail, Toast.LENGTH_SHORT).show();
        finish();   
    }
    
    private Dialog mProgressDialog;
    /**
     * Showing while a dialog is already up creates no second one; hiding clears the reference so
     * the next show builds a new dialog.
     */
    private void setProgressingDialog(boolean isBusy){
        
        if(isBusy) {
            if(mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = Sys.showProgressDialog(AddToAlbumActivity.this, R.string.app_name, R.string.progress_msg, false);
                mProgressDialog.show();
            }
        }
        else {
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }
    
    /**
     * Dispatches on albumSource: 2 for cloud albums, 10 for share albums. Each failed check shows
     * the error toast and finishes the activity.
     */
    private void addToAlbum(final String collectionId, final String albumName, int albumSource) {
        
        // Nothing selected means nothing to add, so the activity ends at once.
        if(sSelectedPhotoList == null || sSelectedPhotoList.size() == 0) {
            showErrorToast();
            return;
        }
        
        // The album manager exists only after a successful SDK init.
        if(mMyAlbumManager == null) {
            showErrorToast();
        }
        else {

            if ( albumSource == 2){

                if(mCloudPCId == -1) {
                    showErrorToast();
                }
                else {
                    // check cloud state
                    if(Utility.getCloudState(this, mCcdiClient) != 2)
                    {
                        showErrorToast();
                    }
                    else if(TextUtils.isEmpty(collectionId)) {
                        //create new album
                        mMyAlbumManager.createVirtualAlbum(mCloudPCId, albumName, 
                                new MyAlbumManager.CreateVirtaulAlbumCallback() {
    
                            @Override
                            public void result(boolean result, String albumName, String albumId) {
    
                                CreateAlbumResult obj = new CreateAlbumResult();
                                obj.result = result;
                                obj.collectionId = albumId;
                                obj.albumName    = albumName;
                                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CREATE_ALBUM_RESULT, obj));
                            }
                        });
    
                        // Shown after the create request is issued; the handler or the add task
                        // closes it.
                        setProgressingDialog(true);
                    }
                    else {
                        new AddToCloudAlbum(collectionId, albumName).execute(new Object());
                    }
                }

            }
            else if( albumSource == 10){ 
                // all photos must download first

                NetworkUtility networkUtility = new NetworkUtility(AddToAlbumActivity.this);
                if ( !networkUtility.isNetworkConnected() ){
                    showErrorToast();
                }
                else {

                    // Only AdapterPhotoItem entries with mediaType 0 are downloaded; with 4
                    // selected and one of another type, 3 are passed on.
                    ArrayList<AdapterPhotoItem> selectedPhotoList = new ArrayList<AdapterPhotoItem>();
                    for (AdapterItem item : sSelectedPhotoList) {
                        if ( !(item instanceof AdapterPhotoItem) ) continue;

                        AdapterPhotoItem photoItem = (AdapterPhotoItem) item;
                        if ( photoItem.mediaType == 0 ){
                            selectedPhotoList.add(photoItem);
                        }
                    }

                    if ( selectedPhotoList.size() > 0 ){
                        setProgressingDialog(true);
                        // The outcome returns to mHandler as message 12347 with the photo list, or
                        // 12348 on error.
                        mPhotoDownloader.start(selectedPhotoList);
                    }else{
                        showErrorToast();
                    }
                }

            }
            else {
                 showErrorToast();
            }


             
        }
    }
    
}

/*
 * Loads photo and video items into the shared PhotoList from MediaStore, a cloud media provider, a
 * DLNA image cache or a folder scan, doing the queries on one background thread. The public
 * startQuery methods each queue a planning Runnable. When the worker runs it, it splits the work
 * into batches of at most 512 items and queues one query Runnable per batch. Each batch inserts
 * its rows into the PhotoList at an offset computed during planning. The worker takes tasks in
 * FIFO order from mRequestQueue under mQueueLocker, can be paused with start/stop, and sends
 * message 10002 once the list holds more items than the requested start position.
 */
package com.galdador.c5photo.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.igware.Constants;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.BasePlayToItem;
import com.galdador.c5photo.util.DataManager;
import com.galdador.c5photo.util.PicStreamParser;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaImage;
import com.galdador.cloudmediacorelib.utility.Product;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoDataFetcher implements PicStreamParser.PcsParser  {

	/**
	 * Fetch operation codes; startQuery stores the one it is given in mFetchOper, and parseData
	 * compares that value against FETCH_PHOTO_ITEM_MULTI to choose how camera results are handled.
	 */
	public static final int FETCH_ALBUM = 0;
	public static final int FETCH_PHOTO_ITEM = 1;
	public static final int FETCH_PHOTO_ITEM_MULTI = 2;
	public static final int FETCH_PHOTO_PICSTREAM = 3;
	public static final int FETCH_PHOTO_FROMURI = 4;
	public static final int FETCH_PHOTO_DLNA = 99;

	private static final String SYNC_HIDDEN_DIR_NAME = ".sync_temp";
	/**
	 * Maximum rows per query; album blocks and BasePlayToItem batches are both split at this size.
	 */
	private static final int BUCKET_QUERY_COUNT = 512;
	/**
	 * startQueryBasePlayToItems begins this many items before the requested index, so items just
	 * before the start also load in the first pass.
	 */
	private static final int NOTIFICATION_PREV_SIZE = 32;

	private ContentResolver mContentResolver;
	private PhotoList mPhotoList;
	private MessageManager mMessageManager;
	private PhotoInfoHelper mPhotoInfoHelper;

	/**
	 * Static album list read by the startQuery planning task and set to null once its requests are
	 * built.
	 */
	public static List<AdapterItem> sAlbumList;

	/**
	 * Positions within the date-sorted camera list that parseCameraData copies into the PhotoList
	 * in multi-select mode.
	 */
	public static List<Integer> mSelectItemPositionList;

	/**
	 * Pending tasks in FIFO order, guarded by mQueueLocker; becomes null after clearRequestQueue.
	 */
	private List<Runnable> mRequestQueue = null;
	
	private ProgressDataFetcher mProgressDataFetcher;

	public int mAlbumSortBy = 2;

	private int mFetchOper = FETCH_ALBUM;
	private String mCloudPCIdHex;
	private Uri mCloudUri;
	
    private Object mQueueLocker = new Object();
    /**
     * Cached result of getExtCameraBucketIds; null until first use.
     */
    private String mExtCameraBucketIds;

    private PhotoPlayer mPlayer;

    public PhotoDataFetcher(PhotoPlayer activity) {
        mPlayer = activity;
        // A stored device id of -1 means no cloud PC, and mCloudPCIdHex and mCloudUri then stay
        // null; any other id is formatted as 16 hex digits, e.g. 255 becomes 00000000000000ff.
        Globfunc.mCloudDevID = Sys.getCloudPCInfoInGlobalSP(activity, "cloud_pc_device_id", -1L);
        if(Globfunc.mCloudDevID != -1L){
    	    mCloudPCIdHex = String.format("%016x", Globfunc.mCloudDevID);
    		mCloudUri = CloudMediaManager.getMediaTableUri(activity,Globfunc.mCloudDevID);
        }
        mRequestQueue = new ArrayList<Runnable>();
        mProgressDataFetcher = new ProgressDataFetcher(activity);
    	mPhotoList = activity.getPhotoList();
    	mMessageManager = activity.getMessageManager();
    	mPhotoInfoHelper = activity.getPhotoInfoHelper();
    	mContentResolver = mPlayer.getContentResolver();
        if(Globfunc.mCloudDevID != -1L){
        	mCloudPCIdHex = String.format("%016x", Globfunc.mCloudDevID);
        }
    	// Started last: the worker's run() returns at once if mContentResolver is still null, so
    	// the fields above must be set first.
    	mProgressDataFetcher.start();
    }

    /**
     * mFetchOper is overwritten on every call, and parseData reads the latest value even for
     * requests queued by an earlier call.
     */
    public void startQuery(final int startPosition , final int fetchOper, final boolean isLoadCompleted) {
    	mFetchOper = fetchOper;
    	// The DLNA path loads the whole cache and then lowers the player start position by the
    	// number of empty entries before it. For example, start 5 with nulls at indexes 1 and 3
    	// gives a new start of 3, which still points at the same image.
    	if (Globfunc.mPhotoSource == 4) { //Check image list from C5 photocache db if success else call error process .
    		Runnable task = new Runnable() {
				@Override
				public void run() {
				   int nullCount = getDLNAContent(startPosition);
				   Globfunc.mPhotoPlayerStartPosition = Globfunc.mPhotoPlayerStartPosition - nullCount;
				}
			};
			addTask(task);

    	} else {
    		// Nothing is queued without albums or when loading has already completed.
    		if(sAlbumList == null || sAlbumList.size() <= 0 || isLoadCompleted){
    			return;
    		}
    		Runnable task = new Runnable() {
				@Override
				public void run() {
	    			// Checked again inside the task because the static list may have been cleared
	    			// after this task was queued.
	    			if(sAlbumList == null){
	    				return;
	    			}
	    			int offset = 0;
	    			List<Runnable> queryQuestList = new ArrayList<Runnable>();
	    			// A list of photo items means only their parent album is queried.
	    			if(sAlbumList.get(0) instanceof AdapterPhotoItem){
	    				AdapterAlbumItem albumItem = ((AdapterPhotoItem) sAlbumList.get(0)).parent;
	    	    		queryAlbum(albumItem, offset, startPosition, queryQuestList);
	    			}else{
	        			if(startPosition != 0){
	    	    			// Integer division rounds down before Math.ceil sees the value, so
	    	    			// startPosition 1000 gives block 1 and adds 512 nulls to the list.
	    	    			int block = (int) Math.ceil(startPosition/BUCKET_QUERY_COUNT);
	    	    			if (block != 0) {
	    		    			for(int i=0;i<block*BUCKET_QUERY_COUNT;i++){
	    		    				mPhotoList.add(null);
	    		    			}
	    	    			}
	        			}
		    			for (AdapterItem adapterItem : sAlbumList) {
		    				AdapterAlbumItem item = (AdapterAlbumItem)adapterItem;
			    			if(item.getChildCount() <= 0){
			    				continue;
			    			}
			    			// offset accumulates child counts so each album's items follow the
			    			// earlier albums; albums of 300 and 200 children get offsets 0 and
			    			// 300.
			    			queryAlbum((AdapterAlbumItem)adapterItem, offset, startPosition, queryQuestList);
			    			offset = offset + ((AdapterAlbumItem)adapterItem).getChildCount();
						}
	    			}
	    			// Clearing the static list makes later startQuery calls return early until it
	    			// is set again.
	    			sAlbumList = null;
	    			addTasks(queryQuestList);
				}
			};
			addTask(task);
    	}
	}
    
    /**
     * Groups consecutive items that share source and type into batches of at most 512 and queues
     * one query per batch. The first pass runs from index minus 32 to the end, with list offsets
     * starting at that same index, and also splits when mMediaAlbumStep changes. The second pass
     * covers the items before that point, with offsets from 0. For example, index 100 and 150
     * items: 68..149 go to offsets from 68, then 0..67 go to offsets from 0.
     */
    public void startQueryBasePlayToItems(final List<BasePlayToItem> basePlayToItems, final boolean sortByDateDESC, final int index) {
    	Runnable task = new Runnable() {
			@Override
			public void run() {
    			List<Runnable> queryQuestList = new ArrayList<Runnable>();
    			List<BasePlayToItem> baseItems = new ArrayList<BasePlayToItem>();
    			BasePlayToItem prevBaseItem = null;
    			int offset = Math.max(index - NOTIFICATION_PREV_SIZE, 0);
    			int pOffset = offset;

    			for (int i=offset; i<basePlayToItems.size(); i++) {
    	    		BasePlayToItem item = basePlayToItems.get(i);
    	    		if(prevBaseItem == null){
    	    			baseItems.add(item);
    	    			prevBaseItem = item;
    	    			continue;
    	    		}
    	    		if(prevBaseItem.mMediaAlbumStep != item.mMediaAlbumStep
    	    				|| prevBaseItem.mMediaSource != item.mMediaSource
    	    				|| prevBaseItem.mMediaType != item.mMediaType
    	    				|| baseItems.size() >= BUCKET_QUERY_COUNT){
    	    			// pOffset advances by the size of each flushed batch, so the next batch is
    	    			// inserted right after it.
    	    			queryQuestList.add(getRunable(baseItems, sortByDateDESC, prevBaseItem.mMediaSource, prevBaseItem.mMediaType, pOffset));
    	    			pOffset = pOffset + baseItems.size();
    	    			baseItems = new ArrayList<BasePlayToItem>();
    	    			baseItems.add(item);
    	    			prevBaseItem = item;
    	    		}else{
    	    			baseItems.add(item);
    	    		}
        		}
    			// Flushes the last partial batch of the pass.
    			if(baseItems.size() > 0 && prevBaseItem != null){
    				queryQuestList.add(getRunable(baseItems, sortByDateDESC, prevBaseItem.mMediaSource, prevBaseItem.mMediaType, pOffset));
    			}
    			
    			baseItems = new ArrayList<BasePlayToItem>();
    			// prevBaseItem carries over from the first pass, so the first item here starts a
    			// batch only if its source or type differs from the last item of the first pass.
    			pOffset = 0;
    			for (int i=0; i<offset; i++) {
    	    		BasePlayToItem item = basePlayToItems.get(i);
    	    		if(prevBaseItem == null){
    	    			baseItems.add(item);
    	    			prevBaseItem = item;
    	    			continue;
    	    		}
    	    		if(prevBaseItem.mMediaSource != item.mMediaSource
    	    				|| prevBaseItem.mMediaType != item.mMediaType
    	    				|| baseItems.size() >= BUCKET_QUERY_COUNT){
    	    			queryQuestList.add(getRunable(baseItems, sortByDateDESC, prevBaseItem.mMediaSource, prevBaseItem.mMediaType, pOffset));
    	    			pOffset = pOffset + baseItems.size();
    	    			baseItems = new ArrayList<BasePlayToItem>();
    	    			baseItems.add(item);
    	    			prevBaseItem = item;
    	    		}else{
    	    			baseItems.add(item);
    	    		}
        		}
    			if(baseItems.size() > 0 && prevBaseItem != null){
    				queryQuestList.add(getRunable(baseItems, sortByDateDESC, prevBaseItem.mMediaSource, prevBaseItem.mMediaType, pOffset));
    			}
    			addTasks(queryQuestList);
			}
		};
		addTask(task);
	}
    /**
     * Chooses the query by media source: 1 is local MediaStore, with type 0 meaning image and any
     * other type video; 2 and 6 both query the cloud table. Any other source gives a task that
     * does nothing.
     */
    private Runnable getRunable(final List<BasePlayToItem> baseItems, final boolean sortByDateDESC, final int mediaSoure, final int mediaType, final int pOffset){
    	Runnable task = new Runnable() {
			@Override
			public void run() {
				switch (mediaSoure) {
				case 1:
					queryLocal(baseItems, mediaType == 0, pOffset);
					break;
				case 2:
					queryCloud(baseItems, mediaType, sortByDateDESC, pOffset);
					break;
				case 6:
					queryCloud(baseItems, mediaType, sortByDateDESC, pOffset);
					break;
				default:
					break;
				}
			}
		};
		return task;
    }

    /**
     * The batch must not be empty. With no items, deleteCharAt removes the opening parenthesis
     * instead of a trailing comma. Rows are inserted at consecutive positions from pOffset in
     * date_time DESC order.
     */
    private void queryPicStream(List<BasePlayToItem> basePlayToItems, int pOffset){
    	Uri uri = PicStreamDBManager.getContentTableUri(mPlayer);
    	if(uri == null){
    		return;
    	}
		StringBuilder ids = new StringBuilder();
		ids.append("(");
		for(BasePlayToItem item : basePlayToItems){
			ids.append(item.mDBid);
			ids.append(",");
		}
		ids.deleteCharAt(ids.length() - 1);
		ids.append(")");
    	Cursor cursor = null;
		try {
			cursor = mContentResolver.query(uri, DataManager.PROJECTION_PICSTREAM,
					MediaStore.Images.ImageColumns._ID + " in " + ids.toString(), null, "date_time DESC");
			if (cursor.moveToFirst()) {
				do {
					AdapterPhotoItem photoItem = DataManager.parsePicStream(cursor);
					mPhotoList.add(photoItem,pOffset);
					pOffset++;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    }

    /**
     * Tries the camera selection, then screenshots, then uploads, and stops once the rows found
     * reach the batch size. Each later call inserts after the rows already placed. For example, 10
     * ids with 6 camera rows and 4 screenshot rows give size 10, so uploads are not queried.
     */
    private void queryLocal(List<BasePlayToItem> baseItems, boolean isImage, int pOffset){
    	Uri uri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		StringBuilder ids = new StringBuilder();
		ids.append("(");
		for(BasePlayToItem item : baseItems){
			ids.append(item.mDBid);
			ids.append(",");
		}
		ids.deleteCharAt(ids.length() - 1);
		ids.append(")");
    	int size = fetchFromLocal(isImage, pOffset, uri, ids, DataManager.getCameraSelection(false, getExtCameraBucketIds()));
    	if(size < baseItems.size()){
    		int pOffsetTmp = size + pOffset;
    		size = size + fetchFromLocal(isImage, pOffsetTmp, uri, ids, DataManager.SELECTION_LOCAL_SCREEN_SHOTS);
    		if(size < baseItems.size()){
        		pOffsetTmp = size + pOffset;
        		fetchFromLocal(isImage, pOffsetTmp, uri, ids, DataManager.SELECTION_LOCAL_UPLOADS);
    		}
    	}
    }
    
    /**
     * Returns the cursor's row count, or 0 if the query returns null or throws before the count is
     * read. Rows are inserted from pOffset onward in DATE_TAKEN DESC, then title order.
     */
    private int fetchFromLocal(boolean isImage, int pOffset, Uri uri, StringBuilder ids, String selection){
    	Cursor cursor = null;
    	String[] projection = isImage ? DataManager.PROJECTION_LOCAL_PHOTO : DataManager.PROJECTION_LOCAL_VIDEO;
    	int count = 0;
    	try {
	    	cursor = mContentResolver.query(uri, projection,
	    			MediaStore.Images.ImageColumns._ID + " in " + ids.toString() + " AND " + selection
	    			,null,	MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + "LOWER(" + MediaStore.Images.ImageColumns.TITLE + ") ASC");
	        if(cursor==null) {
	        	return count;
	        }
	        count = cursor.getCount();
	        if (cursor.moveToFirst()) {
	        	do {
	        		AdapterPhotoItem photoItem = isImage ? DataManager.parseLocalPhoto(cursor) : DataManager.parseLocalVideo(cursor);
	        		mPhotoList.add(photoItem,pOffset);
	        		pOffset++;
	        	} while(cursor.moveToNext()); 
	        }
	        return count;
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
    	}
    	return count;
    }
    
    private void queryCloud(List<BasePlayToItem> baseItems, int mediaType, boolean sortByDESC, int pOffset){
    	// The device id is read again from shared preferences on each call instead of using the
    	// constructor's mCloudUri.
    	long cloudId = Sys.getCloudPCInfoInGlobalSP(mPlayer, "cloud_pc_device_id", -1L);
		Uri uri = CloudMediaManager.getMediaTableUri(mPlayer, cloudId);
		if(uri == null){
			return;
		}
		StringBuilder ids = new StringBuilder();
		ids.append("(");
		for(BasePlayToItem item : baseItems){
			ids.append(item.mDBid);
			ids.append(",");
		}
		ids.deleteCharAt(ids.length() - 1);
		ids.append(")");

		String sorder = "date_time DESC, LOWER(title) ASC ,object_id ASC";
		// Without DESC order, rows are grouped by album name and then sorted by ascending date.
		if(!sortByDESC) sorder = "LOWER(album_name) ASC,date_time ASC, LOWER(title) ASC ,object_id ASC";
    	Cursor cursor = null;
		try {
			cursor = mContentResolver.query(uri, DataManager.PROJECTION_ALL_PHOTOS,
					MediaStore.Images.ImageColumns._ID + " in " + ids.toString(), null, sorder);
			if (cursor == null) {
				return;
			}
			if (cursor.moveToFirst()) {
				do {
					AdapterPhotoItem photoItem;
						photoItem = DataManager.parsePhoto(cursor,
									String.format("%016x", cloudId), 10000);
					mPhotoList.add(photoItem,pOffset);
					pOffset++;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    }
    
	/**
	 * blockCount divides as double so it rounds up (1100 children give 3 blocks), while startBlock
	 * uses integer division (pos 600 gives block 1). Albums with flag 0 are fetched in one request
	 * covering all their children.
	 */
	private void queryAlbum(AdapterAlbumItem albumItem,int offset, int pos, List<Runnable> queryQuestList){
  		int photoSize = albumItem.getChildCount();
  		int blockCount = (int) Math.ceil(photoSize/((double)BUCKET_QUERY_COUNT));
  		int startBlock = (int) Math.ceil(pos/BUCKET_QUERY_COUNT);
	  	if(albumItem.flag != 0){
	  		// Query the block holding the start position first, then the rest
	  		createRequestList(albumItem, offset, startBlock*BUCKET_QUERY_COUNT, BUCKET_QUERY_COUNT, queryQuestList);
	  		for (int i = 0; i < blockCount; i++) {
				if(i == startBlock){
					continue;
				}
				createRequestList(albumItem, offset, i*BUCKET_QUERY_COUNT, BUCKET_QUERY_COUNT, queryQuestList);
			}
	  	}else{
	  		createRequestList(albumItem, offset, 0, photoSize, queryQuestList);
	  	}
	}
	
	/**
	 * key is the album's offset in the combined list and startPos is the block start within the
	 * album; parseData inserts each block at key plus startPos. A local camera album (source 1,
	 * flag 0) also gets a video request, queued before its photo request.
	 */
	private void createRequestList(AdapterAlbumItem albumItem, int key, int startPos, int queryCount, List<Runnable> queryQuestList){
    	if (albumItem.source == 1 && albumItem.flag == 0) {   
    		ProgressLoadingHelper.FetchRequest requestVideo = new ProgressLoadingHelper.FetchRequest();
			requestVideo.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			requestVideo.projection = DataManager.PROJECTION_LOCAL_VIDEO;	
			requestVideo.key = key;
			requestVideo.queryCount = queryCount;
			requestVideo.container = albumItem;
			requestVideo.source = albumItem.source;
	        requestVideo.selection = DataManager.getCameraSelection(true, getExtCameraBucketIds()); 
	        requestVideo.orderBy = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + "LOWER(" + MediaStore.Images.ImageColumns.TITLE + ") ASC";
			queryQuestList.add(getRunable(requestVideo));
    	}
		
		final ProgressLoadingHelper.FetchRequest request = new ProgressLoadingHelper.FetchRequest();      
		request.queryCount = queryCount;
		request.container = albumItem;
		request.key = key;
		request.startPos = startPos;
		if (albumItem.source == 1){
			request.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			request.projection =  DataManager.PROJECTION_LOCAL_PHOTO; 
			request.source = albumItem.source;
			request.orderBy = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + "LOWER(" + MediaStore.Images.ImageColumns.TITLE + ") ASC"; 
			// flag chooses the local selection. Flag 5 and any unlisted flag filter by the album's
			// bucket id and require a non-empty _data path; flag 5 also sorts by ascending date.
			switch (albumItem.flag) {
            case 0:
            	request.selection = DataManager.getCameraSelection(false, getExtCameraBucketIds());
                break;
            case 1:
            	request.selection = DataManager.getLibrarySelection(getExtCameraBucketIds());
                break;
            case 3:
                request.selection = DataManager.SELECTION_LOCAL_SCREEN_SHOTS;
                break;
            case 4:
            	request.selection = DataManager.SELECTION_LOCAL_UPLOADS;
                break;
            case 5:
            	request.orderBy = MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC, " + "LOWER(" + MediaStore.Images.ImageColumns.TITLE + ") ASC";
            	request.selection = "bucket_id=? AND _data IS NOT null AND _data <> ''";
            	request.selectArgs = new String[] { String.valueOf(albumItem.collectionId) };
                break;
            default:
            	request.selection = "bucket_id=? AND _data IS NOT null AND _data <> ''";
            	request.selectArgs = new String[] { String.valueOf(albumItem.collectionId) };
            	break;
	        }
		}else if (albumItem.source == 2){
			// Only logs; the request is still built with a null uri.
			if (mCloudUri == null){
				Log.v(Globfunc.TAG, "mCloudUri is null, cloudPCId: " + Globfunc.mCloudDevID);
			}
			request.uri = mCloudUri;
			request.selection = DataManager.SQL_COMMAND_QUERY_ALL_PHOTOS;
			// The paging clause is appended to the selection string itself, e.g. startPos 512 and
			// count 512 give "LIMIT 512, 512".
			request.selection = String.format("%s LIMIT %d, %d", request.selection, startPos, queryCount);
			request.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
			request.projection = DataManager.PROJECTION_CLOUD_PHOTO;
			request.source = albumItem.source;
	        // For any album other than flag 1, the whole selection is replaced, and the same
	        // LIMIT clause is appended to it again. The new selection is a subquery that joins the album table
	        // to the photo table on object_id, filtered by collection_id_ref and ordered by date
	        // and title.
	        if (albumItem.flag != 1) {
		        // Table names come from the same prefix and device id, with index 0 for the photo
		        // table and 2 for the album table.
		        String photoTable = CloudMediaManager.PsnMediaTable.getTableName("photo_",
		        		String.valueOf(Globfunc.mCloudDevID), 0);
		        String albumTable = CloudMediaManager.PsnMediaTable.getTableName("photo_",
		        		String.valueOf(Globfunc.mCloudDevID), 2);
	            StringBuilder from = new StringBuilder();
	            from.append("select * from (");
	        	from.append("SELECT " );
	        	for (int i = 0; i<DataManager.PROJECTION_ALL_PHOTOS.length ;++i){  
	        		  if (i==0) {
	        			from.append("photo." + DataManager.PROJECTION_ALL_PHOTOS[i]);
	        		  } else {
	        			from.append(",photo." + DataManager.PROJECTION_ALL_PHOTOS[i]);
	        		  }
	         	}
	        	from.append(" FROM ");
	            from.append(albumTable);
	            from.append(" LEFT JOIN ");
	            from.append(photoTable + " AS photo");
	            from.append(" ON ");
	            from.append("photo.object_id = ");
	            from.append(albumTable + ".object_id");
	            from.append(" where ");
	            from.append(albumTable + ".collection_id_ref=?");  
	            from.append(") ");
	            String selection = from.toString(); 
	            selection = String.format("%s ORDER BY %s",
	                    selection, "date_time ASC, LOWER(title) ASC ,object_id ASC");
	            selection = String.format("%s LIMIT %d, %d", selection, startPos, queryCount);
	            request.selection = selection;
	            request.selectArgs = new String[] { String.valueOf(albumItem.collectionId) };
	        }
		}
		queryQuestList.add(getRunable(request));
    }
    
    /**
     * Computed once on first use and cached; synchronized so concurrent first calls are
     * serialized.
     */
    private synchronized String getExtCameraBucketIds() {
        if (mExtCameraBucketIds == null) {
            mExtCameraBucketIds = Product.getDefaultExtCameraAlbumIds(mPlayer);
        }
        return mExtCameraBucketIds;
    }
    
	/**
	 * Removes from the head of the queue, so tasks run in the order queued; returns null when the
	 * queue is empty or has been cleared.
	 */
	public Runnable getQueryRunnable() {
        synchronized (mQueueLocker) {
            if(mRequestQueue != null && mRequestQueue.size() != 0){
                Runnable runnable = mRequestQueue.remove(0);
            	return runnable;
            }
        	return null;
        }
       
    }
	
	/**
	 * Empty lists are ignored, and so are tasks after clearRequestQueue has nulled the queue;
	 * signal wakes the worker if it is waiting.
	 */
	private void addTasks(List<Runnable> queryQuestList){
    	if(mProgressDataFetcher == null || queryQuestList == null || queryQuestList.size() <= 0){
    		return;
    	}
        synchronized (mQueueLocker) {
            if(mRequestQueue == null){
                return;
            }
            mRequestQueue.addAll(queryQuestList);
            mProgressDataFetcher.signal();
        }
    }
    
    private void addTask(Runnable task){
    	if(mProgressDataFetcher == null || task == null){
    		return;
    	}
        synchronized (mQueueLocker) {
            mRequestQueue.add(task);
            mProgressDataFetcher.signal();
        }
    }
    
    public void start(){
    	// Unpausing also signals, so a waiting worker resumes at once.
    	mProgressDataFetcher.setPause(false);
    }

    public void stop(){
    	mProgressDataFetcher.setPause(true);
    }
	
	/**
	 * Only requests with action 2 are handled. With flag not 0, a block is inserted at key plus
	 * startPos, e.g. 300 plus 512 puts it at 812. In multi-select mode, camera items are not added
	 * directly. Otherwise, items are appended and the whole list is re-sorted by date.
	 */
	public void parseData(Cursor cursor, ProgressLoadingHelper.FetchRequest request) {
		if (request.action == 2) {
			AdapterAlbumItem albumItem = (AdapterAlbumItem) request.container;
			if (albumItem != null) {
				int key = (Integer) request.key;
				List<AdapterPhotoItem> itemList = getChild(cursor, request,
						mFetchOper, albumItem.flag);
				int offset = request.startPos;
				List<AdapterPhotoItem> cameraList = new ArrayList<AdapterPhotoItem>();
				if (albumItem.flag != 0) {
		    		mPhotoList.addAll(itemList, key + offset);
				} else if (mFetchOper == FETCH_PHOTO_ITEM_MULTI) {
					cameraList.addAll(itemList);
					// Selected positions are applied only to the video request's own sorted
					// results; the matching photo request's rows are dropped here.
					if (request.uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
						Collections.sort(cameraList, new AdapterPhotoItem.PhotoDateComparator(true));
						parseCameraData(cameraList);
					}
				} else {
					mPhotoList.addAll(itemList);
					Collections.sort(mPhotoList.getAll(), new AdapterPhotoItem.PhotoDateComparator(true));
				}
			}
		}
	}
	
	/**
	 * The album list argument is not used; the parser calls back parsePicStream.
	 */
	void queryPicStreamAlbum(ArrayList<AdapterItem> albumList) {
			new PicStreamParser(this).startTask();
	}

	@Override
	public void parsePicStream() {
		ArrayList<String> crs_list = new ArrayList<String>();
		Sys.findPhotoFiles(new File(Constants.DEFAULT_FOLDER_PATH+"CameraRoll"), crs_list, SYNC_HIDDEN_DIR_NAME);
		for (int i=0;i<crs_list.size();i++){
			AdapterPhotoItem item = new AdapterPhotoItem();
			item.order = i;
			item.url = crs_list.get(i);
			item.thumbUrl = crs_list.get(i);
			item.source = 6;
			mPhotoList.add(item);
		}
		mMessageManager.sendMsg(10002);
	}
	
    /**
     * A queryCount of 0 or less uses query, otherwise progressQuery; both issue the same
     * ContentResolver query, and parseData then consumes the cursor.
     */
    private Runnable getRunable(final ProgressLoadingHelper.FetchRequest fetchRequest) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	Cursor cursor = null;
            	if (0 >= fetchRequest.queryCount) {
                	cursor = query(fetchRequest);
            	} else {
            		cursor = progressQuery(fetchRequest);
            	}
                parseData(cursor, fetchRequest);
            }
        };
        return runnable;
    }
    
	/**
	 * Returns an empty list for a null cursor or request, and closes the cursor afterwards. Source
	 * 2 rows are parsed as cloud photos. Otherwise photo or video parsing is chosen by comparing
	 * the projection array by identity, not by content.
	 */
	public List<AdapterPhotoItem> getChild(Cursor cursor, ProgressLoadingHelper.FetchRequest request, int fetchOper, int flag) {
		List<AdapterPhotoItem> photoList = new ArrayList<AdapterPhotoItem>();
        if (cursor == null || request == null)
        	return photoList;
		try {
			if (cursor.moveToFirst()) {
				do {
					AdapterPhotoItem photoItem;
 					if (request.source == 2)  {
 						photoItem = DataManager.parsePhoto(cursor,mCloudPCIdHex, 10000);
					} else {
						if (request.projection == DataManager.PROJECTION_LOCAL_PHOTO) {
							photoItem = DataManager.parseLocalPhoto(cursor);
						} else {
							photoItem = DataManager.parseLocalVideo(cursor);
						}
 					}
					photoList.add(photoItem);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return photoList;
	}


	public Cursor progressQuery(ProgressLoadingHelper.FetchRequest request) {
		ContentResolver resolver = mPlayer.getContentResolver();
		return resolver.query(request.uri, request.projection, request.selection, request.selectArgs, request.orderBy);
	}
    
	public Cursor query(ProgressLoadingHelper.FetchRequest request) {
    	ContentResolver resolver = mPlayer.getContentResolver();
    	return resolver.query(request.uri, request.projection, request.selection, request.selectArgs, request.orderBy);
	}
    
	/**
	 * Runs synchronously on the caller's thread and replaces the whole list with the single item
	 * for the uri.
	 */
	public void startQuery(Uri uri) {
		mPhotoList.clear();
		mPhotoList.add(mPhotoInfoHelper.createAdapterItem(uri));
	}
	
	/**
	 * The queue is cleared first so no further tasks start; then the worker is told to stop.
	 */
	public void terminate(){
		clearRequestQueue();
		mProgressDataFetcher.terminate();
	}
	
	public void clearRequestQueue(){
        synchronized (mQueueLocker) {
            if(mRequestQueue != null){
            	mRequestQueue.clear();
            	mRequestQueue = null;
            }
        }
	}
	
	/**
	 * Each stored position indexes into cameraList, and null entries at those positions are
	 * skipped.
	 */
	private void parseCameraData(List<AdapterPhotoItem> cameraList) {
		for (int pos : mSelectItemPositionList) {
			AdapterPhotoItem photoItem = cameraList.get(pos);
			if (photoItem != null) {
				mPhotoList.add(photoItem);
			}
		}
	}
	
	/**
	 * Works only when the open type is 0. Null images are skipped, and those before startPos are
	 * counted for the start-position adjustment. A null array sends message 10008, and a missing
	 * DB manager returns 0.
	 */
	private int getDLNAContent(int startPos){
		DBManager dbManager = mPhotoInfoHelper.getDbManager();
		if(dbManager == null){
			return 0;
		}
		int nullCount = 0;
		if(Globfunc.mOpenType == 0){
			DlnaImage[] images = dbManager.getImagesByPos(0, -100, Globfunc.mTableID);
			if(images != null){
				for (int i=0; i<images.length; i++) {
					DlnaImage image = images[i];
					if(image == null){
						if(i < startPos){
							nullCount++;
						}
						continue;
					}
	            	AdapterPhotoItem item = new AdapterPhotoItem();
	            	item.objectId = String.valueOf(image.getDbId());
	            	item.url = image.getUrl();
	            	item.thumbUrl = image.getThumbnailUrl();
	            	item.name = image.getTitle();
					item.source = 4;
					mPhotoList.add(item);
				}
			}else{
				mMessageManager.sendMsg(10008);
			}
		}
		return nullCount;
	}
	
	/**
	 * The single worker thread that runs queued tasks; mSignal together with mLocker forms a
	 * wake-up flag that is kept even when no thread is waiting yet.
	 */
	private class ProgressDataFetcher extends Thread {
        private static final String TAG = "ProgressDataFetcher";
        private Object mLocker = new Object();
        private boolean mSignal = false;
        private boolean mTerminate = false;
        private boolean mPause = false;
        
        public ProgressDataFetcher(Context context) {
            super(TAG);
        }
        
        public void terminate(){
        	// Sets the flag, then signals so a waiting worker wakes, sees it and leaves its loop.
        	mTerminate = true;
        	signal();
        }
        
        public void setPause(boolean pause){
        	mPause = pause;
        	if(!mPause)
        		signal();
        }

        /**
         * Waits only when there was no previous task or the worker is paused. After a task runs,
         * it loops straight back to take the next one until the queue returns null. After each
         * task it sends 10002 once the list is larger than the start position.
         */
        @Override
        public void run() {
            if (mContentResolver == null) {
                L.d(TAG, "progress loading start fail.");
                return;
            }
            L.d(TAG, "progress loading thread start.");
            Runnable task = null;
            while (!mTerminate && !this.isInterrupted()) {
            	if(task == null || mPause){
            		await();
            		if(mPause){
            			continue;
            		}
            	}
            	task = getQueryRunnable();
                if (task != null) {
                	task.run();
                	if(mPhotoList.size() > Globfunc.mPhotoPlayerStartPosition){
                		mMessageManager.sendMsg(10002);
                	}
                }
            }
            L.d(TAG, "progress loading thread terminated.");
        }

        /**
         * Setting mSignal before notify means a signal sent while the worker is busy is kept, and
         * the next await returns at once instead of blocking.
         */
        public void signal(){
        	synchronized (mLocker) {  
        		mSignal = true;  
                mLocker.notify(); 
            }
        }
        
        /**
         * Consumes a pending signal without blocking and returns false; otherwise blocks until
         * notified and returns true. run() ignores the result.
         */
        private boolean await(){
        	synchronized (mLocker) {
        		if(mSignal){
        			mSignal = false;
        	        return false;
        		}else{
                    try {  
                        mLocker.wait();  
                    } catch (InterruptedException e) {  
                        e.printStackTrace();
                    }
        	        return true;
        		}
            }
        }
    }
}

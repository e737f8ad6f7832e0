/*
 * Keeps one cloud PC's media table, reached through a content provider, in step with three photo
 * sources: camera images in MediaStore, picture-stream items from the PCS manager, and cloud
 * metadata from the CCDI client. It also pages the table back to the caller. Public methods build
 * a FetchRequest and queue it, and a worker thread drains the queue, running queryDB for reads or
 * syncLocal, syncPCS and syncCloud for writes, then reports through the caller's Handler. Each
 * sync first reloads the table into three in-memory lists split by source. It then diffs a fresh
 * listing against them: unmatched new items are bulk-inserted, matched ones may be merged, and
 * leftover rows are deleted or have their source-specific columns blanked. The lists and the
 * cursor are shared fields written by the worker, so requests are meant to run one after another
 * in queue order.
 */
package com.galdador.c5photo.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.utility.Product;

import igware.cloud.media_metadata.pb.MediaMetadata;
import igware.gvm.pb.CcdiRpc;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the cloud PC id, the caller's Handler, the pending request queue and the current worker
 * thread, which outlives no more than the queue's contents.
 */
public class DataSyncManager{

	private static final String TAG = DataSyncManager.class.getSimpleName();

	/**
	 * Request action codes, numbered 0 to 4 in declaration order; the worker's switch in run
	 * dispatches on them, and addSpecialRequest uses them to keep one pending request per action.
	 */
	public static final int ACTION_QUERY_ALL_PHOTO = 0;
	/**
	 * Runs syncLocal, syncPCS and syncCloud in that order and sends a single completion message.
	 */
	public static final int ACTION_SYNC_ALL_PHOTO = ACTION_QUERY_ALL_PHOTO + 1;
	public static final int ACTION_SYNC_LOCAL = ACTION_SYNC_ALL_PHOTO + 1;
	public static final int ACTION_SYNC_PCS = ACTION_SYNC_LOCAL + 1;
	public static final int ACTION_SYNC_CLOUD = ACTION_SYNC_PCS + 1;
	
	/**
	 * Sent after every sync action with arg1 set to the action that finished; a plain query never
	 * sends it.
	 */
	public static final int MESSAGE_SYNC_COMPLETE = 9998;
	
	/**
	 * parseData sends parsed rows in batches of this many (64) when asked to stream them.
	 */
	private static final int PARSE_CURSOR_THRESHOLD = 8*8;
	private static final String ORDER_BY_LOCAL_DATE_DESC = "datetaken DESC, LOWER(title) ASC";
	/**
	 * Leaves out MediaStore rows without a file path, so every local item carries a non-empty
	 * _data value.
	 */
	private static final String SELECTION_LOCAL_SKIP_INVALID_DATA = "_data IS NOT null AND _data <> ''";
	
    /**
     * Positions within PROJECTION_LOCAL_PHOTO; reordering that array without these indices would
     * make reads return the wrong columns.
     */
    public static final int COL_IDX_LOCAL_PHOTO_BUCKET_DISPLAY_NAME		= 0;
    public static final int COL_IDX_LOCAL_PHOTO_ID						= 1;
    public static final int COL_IDX_LOCAL_PHOTO_TITLE 					= 2;
    public static final int COL_IDX_LOCAL_PHOTO_DISPLAY_NAME 			= 3;
    public static final int COL_IDX_LOCAL_PHOTO_DATA					= 4;
    public static final int COL_IDX_LOCAL_PHOTO_SIZE 					= 5;
    public static final int COL_IDX_LOCAL_PHOTO_DATE_TAKEN				= 6;
    public static final int COL_IDX_LOCAL_PHOTO_BUCKET_ID 				= 7;

	/**
	 * Positions within PROJECTION_ALL_PHOTOS, read by parseData; adding or reordering a column
	 * there means shifting these too.
	 */
	private static final int COL_IDX_ID 						= 0;
	private static final int COL_IDX_OBJECT_ID 					= 1;
	private static final int COL_IDX_CLOUD_PC_ID 				= 2;
	private static final int COL_IDX_COLLECTION_ID 				= 3;
	private static final int COL_IDX_MEDIA_SOURCE				= 4;
	private static final int COL_IDX_ABSOLUTE_PATH				= 5;
	private static final int COL_IDX_TITLE 						= 6;
	private static final int COL_IDX_ALBUM_NAME 				= 7;
	private static final int COL_IDX_FILE_SIZE 					= 8;
	private static final int COL_IDX_DATE_TIME					= 9;
	private static final int COL_IDX_FILE_FORMAT				= 10;
	private static final int COL_IDX_DATE_TIME_UPDATED			= 11;
	private static final int COL_IDX_TOTAL_SIZE 				= 12;
	private static final int COL_IDX_LOCAL_COPY_PATH			= 13;
	private static final int COL_IDX_DIRECTION					= 14;
	private static final int COL_IDX_STATUS						= 15;
	private static final int COL_IDX_LOCAL_ORIGINAL_PATH		= 16;
	private static final int COL_IDX_HASH_CODE					= 17;
	private static final int COL_IDX_DOWNLOAD_ORDER				= 18;
	private static final int COL_IDX_IS_DELETED					= 19;
	private static final int COL_IDX_THUMBNAIL					= 20;
	private static final int COL_IDX_DIMENSIONS					= 21;
	private static final int COL_IDX_ORIENTATION				= 22;
	private static final int COL_IDX_MEDIA_TYPE					= 23;
	private static final int COL_IDX_DATE_FILTER				= 24;
	private static final int COL_IDX_SPECIAL_FORMAT_FLAG		= 25;
	private static final int COL_IDX_COMP_ID					= 26;
	private static final int COL_IDX_PICSTREAM_TITLE			= 27;
	private static final int COL_IDX_THUMBNAIL_URL				= 28;
	private static final int COL_IDX_FULL_RESOLUTION_URL		= 29;
	private static final int COL_IDX_LOW_RESOLUTION_URL			= 30;
	private static final int COL_IDX_ORIGINAL_DEVICE_ID			= 31;
	private static final int COL_IDX_LOCAL_ID 					= 32;
	private static final int COL_IDX_SOURCE						= 33;
	
	/**
	 * Used by both queryAllPhotos and prepareDBList, so every cursor parseData reads has exactly
	 * this column order.
	 */
	private static final String[] PROJECTION_ALL_PHOTOS = {
		"_id",
		"object_id",
		"cloud_pc_id_ref",
		"collection_id_ref",
		"media_source",
		"absolute_path",
		"title",
		"album_name",
		"file_size",
		"date_time",
		"file_format",
		"date_time_updated",
		"total_size",
		"local_copy_path",
		"direction",
		"status",
		"local_original_path",
		"hash_code",
		"download_order",
		"is_deleted",
		"thumbnail",
		"dimensions",
		"orientation",
		"media_type",
		"date_filter",
		"special_format_flag",
		"comp_id",
		"picstream_title",
		"thumbnail_url",
		"full_resolution_url",
		"low_resolution_url",
		"original_device_id",
		"local_id",
		"source",
    };
	
	/**
	 * Positions within PROJECTION_ALBUM_RELATION, read while reconciling the album relation table
	 * in syncCloud.
	 */
	private static final int COL_IDX_ALBUM_RELATION_ID 				= 0;
	private static final int COL_IDX_ALBUM_RELATION_OBJECT_ID			= 1;
	private static final int COL_IDX_ALBUM_RELATION_COLLECTION_ID 		= 2;
	private static final int COL_IDX_ALBUM_RELATION_CLOUD_PC_ID 		= 3;
	
    private final String[] PROJECTION_LOCAL_PHOTO = {
            "bucket_display_name",
            "_id",
            "title",
            "_display_name",
            "_data",
            "_size",
            "datetaken",
            "bucket_id",
    };

    private final String[] PROJECTION_ALBUM_RELATION = {
		"_id",
		"object_id",
		"collection_id_ref",
		"cloud_pc_id_ref",
    };
    
	/**
	 * One unit of work for the worker. queryDB hands uri, projection, selection, selectArgs and
	 * orderBy straight to the resolver, while sync actions use only action and uri.
	 */
	private static class FetchRequest {
		public ImageDLItem container;
		public int startPos;
		public int queryCount;
		public int source;
		public Object key;
		public int action = ACTION_SYNC_ALL_PHOTO;
		
		public Uri uri = null;
		public String selection = null;
		public String[] projection = null;
		public String[] selectArgs = null;
		public String orderBy = null;
	}
	
	/**
	 * The live worker, if any. The worker sets this to null under the queue lock when it finds the
	 * queue empty, which tells addSpecialRequest to start a new one.
	 */
	private ExecuteRequestThread mDataFetcher;
	/**
	 * Thanks to addSpecialRequest, this holds at most one pending request per action value.
	 */
	private ConcurrentLinkedQueue<FetchRequest> mSpecialRequestQueue = new ConcurrentLinkedQueue<FetchRequest>();
	private Context mContext;
	private CcdiClient mCcdiClient;
	/**
	 * -1 means no id is known yet; sync stores 999999 when the preferences also hold none, and
	 * queryAllPhotos then looks the id up again.
	 */
	private long mCloudId = -1;
	private Handler mHandler;
    /**
     * Appended as-is into the MediaStore bucket filter by getCameraSelection.
     */
    String mExtCameraBucketIds;
    
	/**
	 * Reads the cloud PC id once from global shared preferences, defaulting to -1; later calls
	 * look it up again while it is -1 or 999999.
	 */
	public DataSyncManager(Context context, CcdiClient ccdiClient, Handler handler){
		mContext = context;
		mCcdiClient = ccdiClient;
		mHandler = handler;
		mCloudId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
		mExtCameraBucketIds = Product.getDefaultExtCameraAlbumIds(mContext);
	}

	/**
	 * Sort key attached to a query request; queryAllPhotos sets sortType to 4 and leaves pos and
	 * keyWord at their defaults.
	 */
	public class KeyObject {
		public int pos = -1;
		public int sortType;
		public String keyWord = null;
	}
	
	/**
	 * Queues a read of the whole media table, which the worker streams back through the Handler in
	 * batches. It returns without queuing if no cloud PC id can be found or the table URI is null.
	 */
	public void queryAllPhotos(AdapterAlbumItem album, int source, String dateFilterString, String sortString){
		// If the stored id is 999999 and the preferences still hold none, mCloudId keeps 999999
		// and the query goes ahead, because only -1 stops it.
		if(mCloudId == -1 || mCloudId == 999999){
			long cloudId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
			if(cloudId != -1){
				mCloudId = cloudId;
			}
			if(mCloudId == -1){
				Log.e(TAG, "query all photo, cloud PC id invalid!");
				return;
			}
		}
		
		FetchRequest req = new FetchRequest();
		req.action = ACTION_QUERY_ALL_PHOTO;
		KeyObject keyObject = new KeyObject();
		keyObject.sortType = 4;
		req.key = keyObject;
		req.container = album;
		req.uri = CloudMediaManager.getMediaTableUri(mContext, mCloudId);
        if(req.uri == null){
        	Log.e(TAG, "query DB uri error!! cloud PC id: " + mCloudId);
        	return;
		}
        req.source = 2;
		req.projection = PROJECTION_ALL_PHOTOS;
		// Default order is newest first, with title and object id breaking ties, so rows that
		// share a date keep a stable order between queries.
		req.orderBy = "date_time DESC, LOWER(title) ASC ,object_id ASC";
		
		// For example "Z - A" gives "LOWER(title) DESC, date_time DESC,object_id ASC"; the
		// old-to-new label is compared against a string resource, and any other text falls back to
		// newest first.
		if(sortString != null){
			if(sortString.equals("A - Z"))
				req.orderBy = "LOWER(title) ASC ,date_time DESC,object_id ASC";
			else if(sortString.equals("Z - A"))
				req.orderBy = "LOWER(title) DESC, date_time DESC,object_id ASC";
			else if(sortString.equals(mContext.getString(R.string.filter_old_to_new)))
				req.orderBy = "date_time ASC, LOWER(title) ASC ,object_id ASC";
			else
				req.orderBy = "date_time DESC, LOWER(title) ASC ,object_id ASC";
		}
		
		// Matched with LIKE, so the caller may pass SQL wildcards in dateFilterString.
		if(dateFilterString != null){
			req.selection = "date_filter LIKE ?";
			req.selectArgs = new String[]{dateFilterString};
		}
			
		// Replaces any query still pending, so only the latest sort and filter are run.
		addSpecialRequest(req);
		Log.e(TAG, "queryDB uri: " + req.uri);
	}

	/**
	 * Queues a sync for the given action and returns true once it is queued; it returns false only
	 * when no table URI exists for the current id.
	 */
	public boolean sync(int action){
		if(mCloudId == -1 || mCloudId == 999999){
			// When no id is stored, 999999 is used instead of -1, so the sync still runs against
			// whatever table URI that id yields.
			mCloudId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
			if(mCloudId == -1){
				Log.i(TAG, "sync all photo, no cloud PC");
				mCloudId = 999999;
			}
		}
		
		boolean result = false;
		FetchRequest req = new FetchRequest();
		req.action = action;
		req.uri = CloudMediaManager.getMediaTableUri(mContext, mCloudId);
        if(req.uri == null){
        	Log.e(TAG, "sync db uri error!! cloud PC id: " + mCloudId);
		}else{
			addSpecialRequest(req);
			result = true;
			Log.e(TAG, "syncDB uri: " + req.uri + ", action: " + req.action);
		}
		return result;
	}

	/**
	 * Rows of the media table split by source; created lazily on the worker and refilled by every
	 * parseData call.
	 */
	ArrayList<AdapterPhotoItem> mDBCloudList = null;
	ArrayList<AdapterPhotoItem> mDBPCSList = null;
	ArrayList<AdapterPhotoItem> mDBLocalList = null;
	
	private int count = 0;
	
	/**
	 * Collects the nonzero local ids held by PCS and cloud rows, in that order; local-source rows
	 * themselves are not included. Before the first parse it returns an empty array. For example,
	 * PCS ids {0, 12} and cloud ids {7} give [12, 7].
	 */
	public long[] getLocalPhotoIdList(){
		ArrayList<Long> idList = new ArrayList<Long>();
		if(mDBLocalList != null){
			for(AdapterPhotoItem pcs: mDBPCSList){
				if(pcs.localId != 0){
					idList.add(pcs.localId);
				}
			}
			for(AdapterPhotoItem cloud: mDBCloudList){
				if(cloud.localId != 0){
					idList.add(cloud.localId);
				}
			}
		}
		int size =  idList.size();
		long[] resultList = new long[size];
		for(int i=0; i< size; i++){
			resultList[i] = idList.get(i);
		}
		return resultList;
	}
	
	/**
	 * Drains the request queue one request at a time and stops as soon as the queue is empty.
	 * mCursor is shared: queryDB or prepareDBList opens it, and parseData reads it and closes it.
	 */
	class ExecuteRequestThread extends Thread{
		private ContentResolver mCr;
		private Object mLocker = new Object();
		private boolean mSignal = false;
		private boolean mTerminate = false;
		private boolean mPause = false;
		private Cursor mCursor=null;

		/**
		 * With a null context mCr stays null, and run then exits without touching the queue.
		 */
		public ExecuteRequestThread(Context context) {
			if (context != null) {
				mCr = context.getContentResolver();
			}
		}

		/**
		 * Turns mCursor into AdapterPhotoItems and refills the three source lists from scratch, so
		 * callers must create those lists first. When sendPrasedMessage is true, it sends message
		 * 6600 per batch with arg1 as the start row, arg2 as the count and obj as the batch. For
		 * example, 150 rows give batches (0,64), (64,64) and (128,22). The cursor is closed on
		 * return.
		 */
		private ArrayList<AdapterPhotoItem> parseData(boolean sendPrasedMessage){
			ArrayList<AdapterPhotoItem> list = new ArrayList<AdapterPhotoItem>();
			
			if(mCloudId == -1){
				mCloudId = Sys.getCloudPCInfoInGlobalSP(mContext, "cloud_pc_device_id", -1L);
			}
			
			// Returns an empty list without clearing the source lists or closing the cursor.
			if(mCloudId == -1){
				Log.e(TAG, "can not get correct cloud PC id" );
				return list;
			}
			
			int startPos = 0;
			// Zero-padded 16-digit hex form of the id; for example 255 becomes "00000000000000ff".
			String cloudPCIdHex = String.format("%016x", mCloudId);
			mDBCloudList.clear();
			mDBPCSList.clear();
			mDBLocalList.clear();
			
			if(mCursor != null && mCursor.moveToFirst()){
				int i = 0;
				do {
					AdapterPhotoItem item = new AdapterPhotoItem();
					item.id = mCursor.getLong(COL_IDX_ID);
					item.objectId = Sys.preventNullString(mCursor.getString(COL_IDX_OBJECT_ID),"");
					item.collectionId = Sys.preventNullString(mCursor.getString(COL_IDX_COLLECTION_ID),"");
					item.name = mCursor.getString(COL_IDX_TITLE);
					item.bucketName = mCursor.getString(COL_IDX_ALBUM_NAME);
					item.size = mCursor.getLong(COL_IDX_FILE_SIZE);
					String date = mCursor.getString(COL_IDX_DATE_TIME);
					// Only 14-character values are parsed with the cloud format and reformatted
					// for display; any other value, or a parse failure, leaves dateTaken unset.
					if(date != null && date.length() == 14){
						try{
							item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(AdapterPhotoItem.DATE_FORMAT_CLOUD.parse(date));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					item.mimeType = Sys.preventNullString(mCursor.getString(COL_IDX_FILE_FORMAT),"");
					item.localCopyPath = mCursor.getString(COL_IDX_LOCAL_COPY_PATH);
					item.direction = mCursor.getInt(COL_IDX_DIRECTION);
					item.status = mCursor.getInt(COL_IDX_STATUS);
					// Status 8 is the same value syncLocal writes in memory when a cloud item is
					// matched to a photo on this device.
					item.pined = (item.status == 8)?true:false;
					item.localOriginalPath = mCursor.getString(COL_IDX_LOCAL_ORIGINAL_PATH);
					item.cloudThumbnail = mCursor.getString(COL_IDX_THUMBNAIL);
					item.resolution = mCursor.getString(COL_IDX_DIMENSIONS);
					item.orientation = mCursor.getInt(COL_IDX_ORIENTATION);
					// Stored media type 1 becomes item type 2; every other value becomes 0.
					if(mCursor.getInt(COL_IDX_MEDIA_TYPE) == 1){
						item.mediaType = 2;
					}else{
						item.mediaType = 0;
					}
					item.mPhotoType = mCursor.getInt(COL_IDX_SPECIAL_FORMAT_FLAG);
					item.compId = Sys.preventNullString(mCursor.getString(COL_IDX_COMP_ID),"");
					item.ptitle = mCursor.getString(COL_IDX_PICSTREAM_TITLE);
					item.pcsThumbnailUrl = mCursor.getString(COL_IDX_THUMBNAIL_URL);
					item.pcsFullResolutionUrl = mCursor.getString(COL_IDX_FULL_RESOLUTION_URL);
					item.pcsLowResolutionUrl = mCursor.getString(COL_IDX_LOW_RESOLUTION_URL);
					// A zero local id is treated by the sync code as no local copy.
					item.localId = mCursor.getInt(COL_IDX_LOCAL_ID);
					item.source = mCursor.getInt(COL_IDX_SOURCE);
					
					// For example title "IMG_1" and format "jpg" give "IMG_1.jpg".
					item.photoFile = item.name + "." + item.mimeType;
					item.enabled = true;
					
					// Only cloud rows get content and thumbnail URLs; the object id is
					// Base64-encoded without line breaks before being placed in them.
					if(item.source == 2){
						String encodeId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
						item.url = CloudMediaManager.getContentUrl(cloudPCIdHex,
								10000, encodeId, item.mimeType.toLowerCase());
						item.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCIdHex,
								10000, encodeId, item.collectionId, "jpg");
					}
					
					list.add(item);

					// source: 1 = local, 2 = cloud, 6 = PCS
					switch(item.source){
					case 2:
						mDBCloudList.add(item);
						break;
					case 1:
						mDBLocalList.add(item);
						break;
					case 6:
						mDBPCSList.add(item);
						break;
					}
					
					// After each full batch a new list is started, so with streaming on the
					// returned list holds only the last partial batch.
					if(sendPrasedMessage){
						i++;
						if(i == PARSE_CURSOR_THRESHOLD){
							Message msg = mHandler.obtainMessage(6600, startPos, PARSE_CURSOR_THRESHOLD, list);
							mHandler.sendMessage(msg);
							list = new ArrayList<AdapterPhotoItem>();
							startPos += i;
							i = 0;
						}
					}
				} while (mCursor.moveToNext());
				// Sends the remainder, with arg2 set to the number of leftover rows rather than
				// the batch size.
				if(sendPrasedMessage && list.size() > 0){
					Message msg = mHandler.obtainMessage(6600, startPos, i, list);
					mHandler.sendMessage(msg);
				}
			}
			if(mCursor != null){
				mCursor.close();
			}
			
			return list;
		}

		/**
		 * Runs the caller's query, updates the album's child count, sends message 6601 with arg1
		 * set to the row count, then streams parsed rows through parseData. Sending the count
		 * first means the Handler learns the total before any batch arrives.
		 */
		private void queryDB(FetchRequest request){
			Log.i(TAG, "start query DB");
			long start = System.currentTimeMillis();
			mCursor = mCr.query(request.uri, request.projection,
					request.selection, request.selectArgs, request.orderBy);
			if(request.container != null && request.container instanceof AdapterAlbumItem){
				AdapterAlbumItem album = (AdapterAlbumItem) request.container;
				album.updateChildCacheCount(mCursor.getCount(), false);
			}
			
			Log.i(TAG, "query DB: " + (System.currentTimeMillis() - start) + "ms");
			
			Message msg = mHandler.obtainMessage(6601, mCursor.getCount(), 0);
			mHandler.sendMessage(msg);

			start = System.currentTimeMillis();
			// The lists must exist before parseData, which clears them before refilling.
			if(mDBCloudList == null){
				mDBCloudList = new ArrayList<AdapterPhotoItem>();
				mDBPCSList = new ArrayList<AdapterPhotoItem>();
				mDBLocalList = new ArrayList<AdapterPhotoItem>();
			}
			parseData(true);
			Log.i(TAG, "parsed cursor: " + (System.currentTimeMillis() - start) + "ms");
		}

		/**
		 * Loads the whole table, unfiltered and newest first, into the three source lists without
		 * sending messages, giving each sync a current snapshot to diff against.
		 */
		private void prepareDBList(FetchRequest request){
			if(mDBCloudList == null){
				mDBCloudList = new ArrayList<AdapterPhotoItem>();
				mDBPCSList = new ArrayList<AdapterPhotoItem>();
				mDBLocalList = new ArrayList<AdapterPhotoItem>();
			}
			
			mCursor = mCr.query(request.uri, PROJECTION_ALL_PHOTOS, null, null, "date_time DESC, LOWER(title) ASC ,object_id ASC");
			parseData(false);
		}
		
		/**
		 * Reconciles camera images on the device with the table. Candidates are all local rows,
		 * plus PCS and cloud rows that claim a local id, and cloud rows with an original path.
		 * Each MediaStore image either matches a candidate and removes it, or becomes a new local
		 * row. Candidates left over no longer exist on the device.
		 */
		private void syncLocal(FetchRequest request){
			prepareDBList(request);
			
	        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
	        ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();
			long syncStart = System.currentTimeMillis();
			
			Log.i(TAG, "start to sync local DB");
			
			tempDBList.addAll(mDBLocalList);
			for(AdapterPhotoItem pcs: mDBPCSList){
				if(pcs.localId != 0){
					tempDBList.add(pcs);
				}
			}
			// A cloud row qualifies through either a local id or an original path, so photos
			// uploaded from this device are matched by path below.
			for(AdapterPhotoItem cloud: mDBCloudList){
				if(cloud.localId != 0){
					tempDBList.add(cloud);
				}else if(!(TextUtils.isEmpty(cloud.localOriginalPath))){
					tempDBList.add(cloud);
				}
			}
			
			long start = System.currentTimeMillis();
			Log.i(TAG, "start query local photo");
			Cursor localCursor = mCr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_PHOTO, getCameraSelection(mExtCameraBucketIds), null, ORDER_BY_LOCAL_DATE_DESC);
			Log.i(TAG, "query local photo: " + (System.currentTimeMillis() - start) + "ms");
			
			start = System.currentTimeMillis();
			ArrayList<AdapterPhotoItem> localList = null;
			if(localCursor != null && localCursor.moveToFirst()){
				Log.i(TAG, "local photo count: " + localCursor.getCount());
				localList = new ArrayList<AdapterPhotoItem>();
				do {
					int localId = localCursor.getInt(COL_IDX_LOCAL_PHOTO_ID);
					String path = localCursor.getString(COL_IDX_LOCAL_PHOTO_DATA);
					//remove dbitem if it already exist in local album
					boolean exist = false;
					// Removing from tempDBList inside the for-each works only because the loop
					// breaks right after; continuing to iterate after a removal would throw
					// ConcurrentModificationException.
					for(AdapterPhotoItem item : tempDBList){
						// A local id of 0 means unknown, so it never matches a MediaStore id.
						if((item.localId != 0 && item.localId == localId)){
							//already exist in local album
							exist = true;
							tempDBList.remove(item);
							break;
						}else if(item.localOriginalPath.equals(path)){
							//item from this device was uploaded to cloud, item will be same in local and cloud album
							exist = true;
							tempDBList.remove(item);
							
							AdapterPhotoItem newItem = new AdapterPhotoItem();
							newItem.parseLocalPhoto(localCursor);
							ContentValues cv = newItem.getContentValues();
							// Writes this image's local metadata into the cloud rows that share
							// the matched item's object id, so one photo shows as a single entry
							// in both views.
							int count = mCr.update(request.uri, cv, "object_id=? AND source=2",
									new String[]{item.objectId});
							Log.i(TAG, "update metadata which original from this device, count: " + count);
							// These changes touch only the in-memory item; the table row changes
							// only through the update above.
							item.localId = localId;
							item.status = 8;
							item.pined = true;
							break;
						}
					}
					if(!exist){
						AdapterPhotoItem newItem = new AdapterPhotoItem();
						newItem.parseLocalPhoto(localCursor);
						localList.add(newItem);
					}
				} while (localCursor.moveToNext());
			}
			if(localCursor != null){
				localCursor.close();
			}
			Log.i(TAG, "parsed local photo: " + (System.currentTimeMillis() - start) + "ms");
			if(localList != null && localList.size() > 0){
				start = System.currentTimeMillis();
				Log.i(TAG, "start to add new local photo to DB");
				for(AdapterPhotoItem newItem : localList){
					// Only items parsed with source 1 are considered for insertion.
					if(newItem.source == 1){
						//check's if already exist in PCS album
						boolean isPCS = false;
						for(AdapterPhotoItem pcs : mDBPCSList){
							// An image whose original path already belongs to a PCS row is not
							// added again as a local row; this scan has no break, so it covers the
							// whole PCS list.
							if(newItem.localOriginalPath.equals(pcs.localOriginalPath))
								isPCS = true;
						}
						if(!isPCS){
							valuesList.add(newItem.getContentValues());
							mDBLocalList.add(newItem);
							// Inserts in chunks of 300 so no single bulkInsert grows with the size
							// of the camera roll.
							if(valuesList.size() >= 300){
			        			mCr.bulkInsert(request.uri, valuesList.toArray(new ContentValues[valuesList.size()]));
			        			valuesList.clear();
							}
						}
					}
				}
				if(valuesList.size() > 0){
					mCr.bulkInsert(request.uri, valuesList.toArray(new ContentValues[valuesList.size()]));
					valuesList.clear();
				}
				localList.clear();
				Log.i(TAG, "add finish: " + (System.currentTimeMillis() - start) + "ms");
			}
			
			if(tempDBList.size() > 0){
				start = System.currentTimeMillis();
				Log.i(TAG, "start to remove deleted local photo from DB");
				String deleteSelection = null;
				String updateSelection = null;
				// Leftovers are images gone from the device. Local rows are deleted, while PCS and
				// cloud rows are kept with their local columns cleared.
				for(AdapterPhotoItem deleteItem : tempDBList){
					if(deleteItem.source == 1){
						if(deleteSelection == null){
							deleteSelection = "_id IN(" + deleteItem.id;
						}else{
							deleteSelection += ", " + deleteItem.id;
						}
						mDBLocalList.remove(deleteItem);
					}else{
						if(updateSelection == null){
							updateSelection = "_id IN(" + deleteItem.id;
						}else{
							updateSelection += ", " + deleteItem.id;
						}
						deleteItem.localOriginalPath = null;
						deleteItem.localCopyPath = null;
						deleteItem.localId = 0;
					}
				}
				if(deleteSelection != null){
					// For example ids 5 and 9 give "_id IN(5, 9) AND source=1", so only local rows
					// can be deleted even if an id was typed wrong.
					deleteSelection += ") AND source=1";
					mCr.delete(request.uri, deleteSelection, null);
					tempDBList.clear();				
					Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start) + "ms");
				}
				// Keeps the cloud or PCS row but blanks both path columns and nulls local_id,
				// matching the cleared in-memory fields.
				if(updateSelection != null){
					updateSelection += ")";
					ContentValues cv = new ContentValues();
					cv.put("local_original_path", "");
					cv.put("local_copy_path", "");
					cv.putNull("local_id");
					int count = mCr.update(request.uri, cv, updateSelection, null);
					Log.i(TAG, "update deleted local photo, count: " + count);
				}
			}
			Log.i(TAG, "local photo finish sync: " + (System.currentTimeMillis() - syncStart) + "ms");
		}
		
		/**
		 * Reconciles picture-stream items with the table. Candidates are PCS rows plus cloud rows
		 * that already carry a PCS thumbnail URL. Each listed item that has all three URLs either
		 * matches a candidate by comp id or becomes new. New items merge into a matching cloud
		 * row, a matching local row, or are inserted. Candidates left over are removed or
		 * stripped.
		 */
		private void syncPCS(FetchRequest request){
			prepareDBList(request);
			
	        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
	        ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();
			long syncStart = System.currentTimeMillis();
			
			Log.i(TAG, "start to sync PCS DB");
			
			tempDBList.clear();
			tempDBList.addAll(mDBPCSList);
			for(AdapterPhotoItem cloud: mDBCloudList){
				if(cloud.pcsThumbnailUrl != null){
					tempDBList.add(cloud);
				}
			}
			
			long start = System.currentTimeMillis();
			Log.i(TAG, "start query PCS");
			ArrayList<AdapterPhotoItem> PCSList = null;
			try {
				// A PcsManager is built for each sync, using the CCDI client and the app's title
				// id looked up from the package name.
				PcsManager pcsMgr = new MediaObjectBuilder(mContext)
						.setCcdiClient(mCcdiClient).
						setTitleId(Sys.getAppTitleId(mContext.getApplicationContext().getPackageName()))
						.buildPcsManager();
				List<CcdiRpc.PicStreamQueryObject> tempList = pcsMgr.queryItem(null, null);
				Log.i(TAG, "query PCS: " + (System.currentTimeMillis() - start) + "ms");
				start = System.currentTimeMillis();
				if(tempList != null && tempList.size() > 0){
					Log.i(TAG, "PCS count: " + tempList.size());
					PCSList = new ArrayList<AdapterPhotoItem>();
					for(CcdiRpc.PicStreamQueryObject pcs : tempList){
						// Items without the descriptor, its picstream item, or any of the three
						// URLs are skipped; they are neither added nor counted as still present.
						if(pcs.hasPcdo() && pcs.getPcdo().hasPicstreamItem() 
								&& pcs.hasFullResUrl() && pcs.hasLowResUrl() && pcs.hasThumbnailUrl()){
							//remove dbitem if it already exist
							boolean exist = false;
							for(AdapterPhotoItem dbPcs : tempDBList){
								if(pcs.getPcdo().getCompId().equals(dbPcs.compId)){
									exist = true;
									tempDBList.remove(dbPcs);
									break;
								}
							}
							if(!exist){
								AdapterPhotoItem item = new AdapterPhotoItem();
								item.parsePSC(pcs);
								PCSList.add(item);
							}
						}
					}
				}
				Log.i(TAG, "parsed PCS: " + (System.currentTimeMillis() - start) + "ms");
			} catch (AcerCloudException e) {
				e.printStackTrace();
				tempDBList.clear();
			}
			
			if(PCSList != null && PCSList.size() > 0){
				start = System.currentTimeMillis();
				Log.i(TAG, "start to add new PCS to DB");
				for(AdapterPhotoItem newItem : PCSList){
					boolean isCloud = false;
					long stepStart = System.currentTimeMillis();
					Log.i(TAG, "start to check is PCS already become metadata in DB");
					// The inner loop below breaks on the first path match, so at most one local
					// row is deleted for each new item.
					int localIndex = 0;
					String deleteLocalSelection = null;
					for(AdapterPhotoItem cloud : mDBCloudList){
						if(!TextUtils.isEmpty(cloud.compId) && cloud.compId.equals(newItem.compId)){
							isCloud = true;
							// The cloud row is rewritten only when its PCS thumbnail is missing or
							// has changed.
							if(cloud.pcsThumbnailUrl == null || !cloud.pcsThumbnailUrl.equals(newItem.pcsThumbnailUrl)){
								ContentValues cv = newItem.getContentValues();
								mCr.update(request.uri, cv, "object_id=? AND source=2", new String[]{cloud.objectId});
							}
							long checkStart = System.currentTimeMillis();
							Log.i(TAG, "has metadata, start to check is the same local photo in DB");
							for(AdapterPhotoItem local : mDBLocalList){
								if(newItem.localOriginalPath.equals(local.localOriginalPath)){
									if(localIndex == 0){
										deleteLocalSelection = "local_id IN(" + local.localId;
									}else{
										deleteLocalSelection += ", " + local.localId;
									}
									mDBLocalList.remove(local);
									break;
								}
							}
							Log.i(TAG, "check if local photo in DB finish: " + (System.currentTimeMillis() - checkStart) + "ms");
							break;
						}
					}
					Log.i(TAG, "check is metadat finish: " + (System.currentTimeMillis() - stepStart) + "ms");
					// The local row is dropped because the cloud row matched by comp id now stands
					// for the same photo.
					if(deleteLocalSelection != null){
						long deleteStart = System.currentTimeMillis();
						Log.i(TAG, "start to delete duplicated local photo");
						deleteLocalSelection += ") AND source=1";
						mCr.delete(request.uri, deleteLocalSelection, null);
						Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - deleteStart) + "ms");
					}
					if(!isCloud){
						stepStart = System.currentTimeMillis();
						Log.i(TAG, "start to check is PCS already a local photo in DB");
						boolean isLocal = false;
						for(AdapterPhotoItem local : mDBLocalList){
							// A local photo with the same original path is updated in place with
							// PCS values instead of gaining a second row, and the item takes over
							// its local id and paths.
							if(newItem.localOriginalPath.equals(local.localOriginalPath)){
								isLocal = true;
								ContentValues cv = newItem.getContentValues();
								mCr.update(request.uri, cv, "local_id=" + local.localId + " AND source=1", null);
								mDBLocalList.remove(local);
							    newItem.localId = local.localId;
							    newItem.localOriginalPath = local.localOriginalPath;
							    newItem.localCopyPath = local.localCopyPath;
								mDBPCSList.add(newItem);
								break;
							}
						}
						Log.i(TAG, "check finish: " + (System.currentTimeMillis() - stepStart) + "ms");
						if(!isLocal){
							valuesList.add(newItem.getContentValues());
							mDBPCSList.add(newItem);
							// Same 300-row chunking as syncLocal.
							if(valuesList.size() >= 300){
			        			mCr.bulkInsert(request.uri, valuesList.toArray(new ContentValues[valuesList.size()]));
			        			valuesList.clear();
							}
						}
					}
				}
				if(valuesList.size() > 0){
					mCr.bulkInsert(request.uri, valuesList.toArray(new ContentValues[valuesList.size()]));
					valuesList.clear();
				}
				PCSList.clear();
				Log.i(TAG, "add finish: " + (System.currentTimeMillis() - start) + "ms");
			}
			
			if(tempDBList.size() > 0){
				start = System.currentTimeMillis();
				Log.i(TAG, "start to remove deleted PCS from DB");
				String deleteSelection = null;
				String updateSelection = null;
				// PCS-only rows are deleted by id; cloud rows keep existing but lose their
				// picture-stream URLs and title.
				for(AdapterPhotoItem deleteItem : tempDBList){
					if(deleteItem.source == 6){
						if(deleteSelection == null){
							deleteSelection = "_id IN(" + deleteItem.id;
						}else{
							deleteSelection += ", " + deleteItem.id;
						}
						mDBPCSList.remove(deleteItem);
					}else{
						if(updateSelection == null){
							updateSelection = "_id IN(" + deleteItem.id;
						}else{
							updateSelection += ", " + deleteItem.id;
						}
						deleteItem.pcsThumbnailUrl = null;
						deleteItem.pcsLowResolutionUrl = null;
						deleteItem.pcsFullResolutionUrl = null;
						deleteItem.ptitle = null;
					}
				}
				if(deleteSelection != null){
					deleteSelection += ") AND source=6";
					mCr.delete(request.uri, deleteSelection, null);
					tempDBList.clear();				
					Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start) + "ms");
				}
				// The table stores empty strings for these columns while the in-memory items hold
				// null.
				if(updateSelection != null){
					updateSelection += ")";
					ContentValues cv = new ContentValues();
					cv.put("thumbnail_url", "");
					cv.put("full_resolution_url", "");
					cv.put("low_resolution_url", "");
					cv.put("picstream_title", "");
					int count = mCr.update(request.uri, cv, updateSelection, null);
					Log.i(TAG, "update deleted PCS, count: " + count);
				}
			}
			Log.i(TAG, "PCS finish sync: " + (System.currentTimeMillis() - syncStart) + "ms");
		}
		
		/**
		 * Reconciles cloud metadata with the table and then with the album relation table. The
		 * first record seen for each object id becomes its item, while every record adds a
		 * collection to that object's list. New items merge into PCS rows sharing their comp id or
		 * are inserted. Cloud rows missing from the metadata are deleted.
		 */
		private void syncCloud(FetchRequest request){
			prepareDBList(request);
			
	        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
	        ArrayList<AdapterPhotoItem> tempDBList = new ArrayList<AdapterPhotoItem>();
	        HashMap<String, ArrayList<String>> objectIdColIdListMap = new HashMap<String, ArrayList<String>>();
			long syncStart = System.currentTimeMillis();
			
			Log.i(TAG, "start to sync cloud DB");
			tempDBList.clear();
			tempDBList.addAll(mDBCloudList);
			
			long start = System.currentTimeMillis();
			Log.i(TAG, "start query metadata");
			ArrayList<AdapterPhotoItem> metaList = null;
			if(mCloudId != -1){
				try {
					// If this call throws, objectIdColIdListMap stays empty, so the relation step
					// below neither deletes nor inserts anything.
					List<MediaMetadata.MCAMetadataQueryObject> rawMetadata = mCcdiClient.getRawMetaData(mCloudId, "", "", 3);
					Log.i(TAG, "query metadata: " + (System.currentTimeMillis() - start) + "ms");
					start = System.currentTimeMillis();
					if(rawMetadata != null){
						Log.i(TAG, "metadata count: " + rawMetadata.size());
						HashMap<String, MediaMetadata.MCAMetadataQueryObject> objectIdMetaMap = new HashMap<String, MediaMetadata.MCAMetadataQueryObject>();
						for(MediaMetadata.MCAMetadataQueryObject meta : rawMetadata){
							if(meta.hasCdo() && meta.getCdo().hasPhotoItem()){
								String objectId = meta.getCdo().getObjectId();
								// Duplicate records for one object id add only their collection to
								// the list.
								if(!objectIdMetaMap.containsKey(objectId)){
									objectIdMetaMap.put(objectId, meta);
								}
								String collectionId = meta.getCollectionId();
								// A non-empty album reference takes the place of the record's own
								// collection id.
								if(!TextUtils.isEmpty(meta.getCdo().getPhotoItem().getAlbumRef())){
									collectionId = meta.getCdo().getPhotoItem().getAlbumRef();
								}
								ArrayList<String> albumRefList;
								if(!objectIdColIdListMap.containsKey(objectId)){
									albumRefList = new ArrayList<String>();
									objectIdColIdListMap.put(objectId, albumRefList);
								}else{
									albumRefList = objectIdColIdListMap.get(objectId);
								}
								albumRefList.add(collectionId);
							}
						}
						metaList = new ArrayList<AdapterPhotoItem>();
						for(MediaMetadata.MCAMetadataQueryObject meta : objectIdMetaMap.values()){
							//remove dbitem if it already exist
							boolean exist = false;
							for(AdapterPhotoItem dbCloud : tempDBList){
								if(meta.getCdo().getObjectId().equals(dbCloud.objectId)){
									exist = true;
									tempDBList.remove(dbCloud);
									break;
								}
							}
							if(!exist){
								AdapterPhotoItem item = new AdapterPhotoItem();
								item.parseCloudPhoto(meta, mCloudId);
								metaList.add(item);
							}
						}
					}
					Log.i(TAG, "parsed metadata: " + (System.currentTimeMillis() - start) + "ms");
				} catch (AcerCloudException e) {
					e.printStackTrace();
					tempDBList.clear();
				}
			}
			
			if(metaList != null && metaList.size() > 0){
				start = System.currentTimeMillis();
				Log.i(TAG, "start to add new metadata to DB");
				for(AdapterPhotoItem newItem : metaList){
					boolean isPCS = false;
					long stepStart = System.currentTimeMillis();
					Log.i(TAG, "start to check is metadata already a PCS in DB");
					for(AdapterPhotoItem pcs : mDBPCSList){
						// An empty comp id never matches, so only items that carry one can merge
						// with a PCS row.
						if(!TextUtils.isEmpty(newItem.compId) && newItem.compId.equals(pcs.compId)){
							isPCS = true;
							ContentValues cv = newItem.getContentValues();
							// The PCS row is updated in place with the metadata values, and the
							// new item keeps the PCS URLs and title in memory.
							mCr.update(request.uri, cv, "comp_id=? AND source=6", new String[]{newItem.compId});
							mDBPCSList.remove(pcs);	
							newItem.pcsThumbnailUrl = pcs.pcsThumbnailUrl;
							newItem.pcsFullResolutionUrl = pcs.pcsFullResolutionUrl;
							newItem.pcsLowResolutionUrl = pcs.pcsLowResolutionUrl;
							newItem.ptitle = pcs.ptitle;
							mDBCloudList.add(newItem);
							break;
						}
					}
					Log.i(TAG, "check finish: " + (System.currentTimeMillis() - stepStart) + "ms");
					if(!isPCS){
						valuesList.add(newItem.getContentValues());
						mDBCloudList.add(newItem);
						if(valuesList.size() >= 300){
		        			mCr.bulkInsert(request.uri, valuesList.toArray(new ContentValues[valuesList.size()]));
		        			valuesList.clear();
						}
					}
				}
				if(valuesList.size() > 0){
					mCr.bulkInsert(request.uri, valuesList.toArray(new ContentValues[valuesList.size()]));
					valuesList.clear();
				}
				metaList.clear();
				Log.i(TAG, "add finish: " + (System.currentTimeMillis() - start) + "ms");
			}
			
			// Leftovers are cloud rows whose object id no longer appears in the metadata; for
			// example ids 3 and 8 give "_id IN(3, 8) AND source=2".
			if(tempDBList.size() > 0){
				start = System.currentTimeMillis();
				Log.i(TAG, "start to remove deleted metadata from DB");
				String selection = "_id IN(";
				for(int index = 0; index < tempDBList.size(); index++){
					AdapterPhotoItem item = tempDBList.get(index);
					if(index == 0){
						selection += String.valueOf(item.id);
					}else{
						selection += ", " + item.id;
					}
					mDBCloudList.remove(item);
				}
				selection += ") AND source=2";
				mCr.delete(request.uri, selection, null);
				tempDBList.clear();				
				Log.i(TAG, "delete finish: " + (System.currentTimeMillis() - start) + "ms");
			}
			
			// Relation rows tie an object id to a collection. Rows for objects absent from the
			// metadata are left alone.
			Uri relationTableUrl = CloudMediaManager.getMediaTableUri(mContext, 2, mCloudId, 2);
			if(relationTableUrl != null){
				Log.i(TAG, "start to sync album relation table");

				HashMap<String, ArrayList<Integer>> deletedMap = new HashMap<String, ArrayList<Integer>>();
				start = System.currentTimeMillis();
				Cursor relationCursor = mCr.query(relationTableUrl, PROJECTION_ALBUM_RELATION, null, null, "_id");
				Log.i(TAG, "query album relation table: " + (System.currentTimeMillis() - start) + "ms");
				
				start = System.currentTimeMillis();
				if(relationCursor != null && relationCursor.moveToFirst()){
					do{
						int id = relationCursor.getInt(COL_IDX_ALBUM_RELATION_ID);
						String objectId = relationCursor.getString(COL_IDX_ALBUM_RELATION_OBJECT_ID);
						String collectionRef = relationCursor.getString(COL_IDX_ALBUM_RELATION_COLLECTION_ID);
						boolean isDeleted = false;
						// Each matching row consumes one collection from the object's list. For
						// example, metadata placing A in c1 and c2, with rows (1,A,c1), (2,A,c3)
						// and (3,A,c1), keeps row 1, deletes rows 2 and 3, and leaves c2 to be
						// inserted.
						if(objectIdColIdListMap.containsKey(objectId)){
							ArrayList<String> refList = objectIdColIdListMap.get(objectId);
							if(refList.contains(collectionRef)){
								refList.remove(collectionRef);
							}else{
								isDeleted = true;
							}
						}
						
						if(isDeleted){
							ArrayList<Integer> refList;
							if(deletedMap.containsKey(objectId)){
								refList = deletedMap.get(objectId);
							}else{
								refList = new ArrayList<Integer>();
								deletedMap.put(objectId, refList);
							}
							if(refList != null){
								refList.add(id);
							}
						}
					}while(relationCursor.moveToNext());
				}
				if(relationCursor != null){
					relationCursor.close();
				}
				Log.i(TAG, "parsed album relation table: " + (System.currentTimeMillis() - start) + "ms");
								
				if(deletedMap.size() > 0){
					String selection = null;
					Log.i(TAG, "delete non-exist data from album relation table");
					Collection<ArrayList<Integer>> deletedList = deletedMap.values();
					for(ArrayList<Integer> idList : deletedList){
						for(Integer id : idList){
							if(selection == null){
								selection = "_id IN(" + id;
							}else{
								selection += ", " + id;
							}
						}
					}
					if(selection != null){
						selection += ")";
						int count = mCr.delete(relationTableUrl, selection, null);
						Log.i(TAG, "delete from relation table: " + count);
					}
				}
				
				// Whatever collections are still unconsumed are new links, and each is inserted
				// with the current cloud PC id.
				if(objectIdColIdListMap.size() > 0){
					Log.i(TAG, "add new data to album relation table");
					valuesList.clear();
					Set<String> objectIdList = objectIdColIdListMap.keySet();
					for(String objectId : objectIdList){
						ArrayList<String> refList = objectIdColIdListMap.get(objectId);
						for(String colId : refList){
							ContentValues cv = new ContentValues();
							cv.put("object_id", objectId);
							cv.put("collection_id_ref", colId);
							cv.put("cloud_pc_id_ref", mCloudId);
							valuesList.add(cv);
						}
					}
					if(valuesList.size() > 0){
						mCr.bulkInsert(relationTableUrl, valuesList.toArray(new ContentValues[valuesList.size()]));
						valuesList.clear();					
					}
				}
			}
			
			Log.i(TAG, "Cloud finish sync: " + (System.currentTimeMillis() - syncStart) + "ms");
		}
		
		/**
		 * Takes requests until the queue is empty. Clearing mDataFetcher under the same lock that
		 * addSpecialRequest holds means a request queued after the last poll finds no live worker
		 * and starts a new one.
		 */
		@Override
		public void run() {
			super.run();
			
			if (mCr == null) {
				L.d(TAG, "progress loading start fail.");
				return;
			}
			
			L.d(TAG, "progress loading thread start.");
			FetchRequest req = null;
			while (!isInterrupted()) {
				synchronized (mSpecialRequestQueue) {
					req = mSpecialRequestQueue.poll();
					if(req == null && mDataFetcher == this){
						mDataFetcher = null;
					}
				}

				if(req == null){
					return;
				}
				
				// Unknown action values are skipped without sending any message.
				switch(req.action){
				case ACTION_QUERY_ALL_PHOTO:
					Log.e(TAG, "queryDB" );
					queryDB(req);
					break;
				case ACTION_SYNC_LOCAL:
					syncLocal(req);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_COMPLETE, req.action, 0));
					break;
				case ACTION_SYNC_PCS:
					syncPCS(req);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_COMPLETE, req.action, 0));
					break;
				case ACTION_SYNC_CLOUD:
					syncCloud(req);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_COMPLETE, req.action, 0));
					break;
				// Each step reloads the lists through prepareDBList, so PCS and cloud syncs see
				// rows the earlier steps wrote.
				case ACTION_SYNC_ALL_PHOTO:
					Log.e(TAG, "sync all");
					syncLocal(req);
					syncPCS(req);
					syncCloud(req);
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SYNC_COMPLETE, req.action, 0));
					break;
				}
			}
			L.d(TAG, "progress loading thread terminated.");
		}
	}
	
	/**
	 * Queues a request after removing the first pending one with the same action, so the new
	 * request goes to the back of the queue. It starts a worker when none is running. It returns
	 * false only for a null request.
	 */
	private boolean addSpecialRequest(FetchRequest request){
		boolean result = false;
		if(request != null){

			synchronized (mSpecialRequestQueue) {
				for(FetchRequest req : mSpecialRequestQueue){
					if(request.action == req.action){
						mSpecialRequestQueue.remove(req);
						break;
					}
				}
				mSpecialRequestQueue.add(request);

				if (mDataFetcher == null || !mDataFetcher.isAlive()) {
					mDataFetcher = new ExecuteRequestThread(mContext);
					mDataFetcher.start();
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds the MediaStore filter for camera buckets. With camera id 100 and null extra ids it
	 * gives "bucket_id IN ('100') AND _data IS NOT null AND _data <> ''". Extra ids are appended
	 * verbatim after the quoted camera id, so they must already be a valid SQL list fragment.
	 */
	private static String getCameraSelection(String ext_bucket_ids) {
        int camera_bucket_id = Product.getDefaultCameraAlbumId();
        StringBuilder builder = new StringBuilder();
        String temp_bucket_id = "bucket_id";

        if (ext_bucket_ids != null) {
            builder.append(temp_bucket_id + " " + "IN (\'" + camera_bucket_id + "\'" + ", ").append(
                   ext_bucket_ids).append(") AND " + SELECTION_LOCAL_SKIP_INVALID_DATA);
        } else {
            builder.append(temp_bucket_id + " " + "IN (\'" + camera_bucket_id + "\')" + " AND " + SELECTION_LOCAL_SKIP_INVALID_DATA);
        }

        return builder.toString();
    }
}

/*
 * Loads the cloud media transmission queue for one media kind (music, video or photo, set by the
 * app type) from a content provider and hands it to a UI Handler in pages. startFetchData sets up
 * the query once from the stored cloud PC id, then queues a count request through the base
 * helper's addSpecialRequest. parseData, which overrides the base helper, handles each cursor by
 * request action. The count pass (action 0) sets up paged progress and posts
 * MSG_CREATE_LIST_DUMMY, and each page pass (action 2) turns up to QUERY_COUNT rows into QueueItem
 * objects and posts MSG_UPDATE_LIST_CONTENT. The mCloud query fields and mDirection are shared by
 * the setup path and the error-retry path.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class TransmissionDataManager extends ProgressLoadingHelper {
    private final String TAG = "TransmissionDataManager";

    /**
     * Rows per page; each count request's queryCount is set to this value, and it is also the row
     * limit for parseTransmissionCursor.
     */
    private static final int QUERY_COUNT = 30;
    // Milliseconds per second
    private static final long MS_UNIT = 1000;

    /**
     * Handler message codes. For MSG_UPDATE_LIST_CONTENT, arg1 is the request key, arg2 the page
     * start position and obj an ArrayList of QueueItem; for MSG_CREATE_LIST_DUMMY, arg1 is the
     * key, arg2 the total row count and obj is null.
     */
    public static final int MSG_UPDATE_LIST_CONTENT = 0;
    public static final int MSG_CREATE_LIST_DUMMY = 1;

    // For Cloud
    private Uri mCloudUri;
    private String[] mCloudProjection;
    private String mCloudSelection;
    private String mCloudOrder;
    /**
     * -1 means not loaded; initialCloudQuery replaces it from preferences, and setup fails while
     * it stays -1.
     */
    private long mCloudPCId = -1;
    /**
     * Becomes true only after initialCloudQuery succeeds; until then isInitialized retries the
     * setup on every call.
     */
    private boolean mIsCloudQueryReady = false;

    /**
     * Last direction passed to startFetchData; it fills the selection placeholder and is reused
     * when a parse error restarts the fetch.
     */
    private int mDirection;

    /**
     * Only the music selection has a %s placeholder, so only music rows are filtered by direction;
     * for video and photo, String.format leaves the text unchanged and the direction is ignored.
     */
    private static final String MUSIC_CLOUD_TRANSMISSION_SELECTION = "direction = %s AND (status = 16 OR status = 4 OR status = 2)";
    private static final String VIDEO_CLOUD_TRANSMISSION_SELECTION = "(status = 16 OR status = 4 OR status = 2)";
    private static final String PHOTO_CLOUD_TRANSMISSION_SELECTION = "(status = 16 OR status = 4 OR status = 2)";
    private static final String MUSIC_CLOUD_TRANSMISSION_ORDER = "download_order";
    private static final String VIDEO_CLOUD_TRANSMISSION_ORDER = "download_order";
    private static final String PHOTO_CLOUD_TRANSMISSION_ORDER = "download_order";

    private Context mContext;
    private Handler mHandler;
    /**
     * May be null; parseTransmissionCursor then builds thumbnail URLs with port 0.
     */
    private CcdiClient mCcdiClient;
    /**
     * Media kind used by every per-type switch below; a value outside 0 to 2 yields null
     * projection, selection and order, and empty QueueItem objects.
     */
    private int mAppType;

    public TransmissionDataManager(Context context, CcdiClient ccdiClient, Handler handler, int appType) {
        super(true);
        mContext = context;
        mCcdiClient = ccdiClient;
        mHandler = handler;
        mAppType = appType;
    }

    @Override
    public void parseData(Cursor cur, FetchRequest fetchRequest) {

        // A null, closed or keyless result is dropped without sending any message.
        if (cur == null || cur.isClosed() || fetchRequest == null || fetchRequest.key == null) {
            return;
        }

        Message msg = null;
        // Action 0 is the count pass built by getTransmissionQueryRequest; action 2 is a page
        // pass. Keys other than 6072 are ignored in both.
        if (fetchRequest.action == 0) {
            // 6072 is the key of the transmission query
            switch ((Integer) fetchRequest.key) {
                case 6072:
                    int count = cur.getCount();
                    // The page size is stored on the request and passed to prepareProgress
                    // together with the total row count and the request's own query parts.
                    fetchRequest.queryCount = QUERY_COUNT;
                    prepareProgress(fetchRequest.queryCount, 130, count, fetchRequest.uri, fetchRequest.selection,
                            fetchRequest.projection, fetchRequest.selectArgs, fetchRequest.orderBy,
                            fetchRequest.source, fetchRequest.key);

                    // Posts the total row count (arg2) with the key (arg1) before any page content
                    // is sent.
                    msg = mHandler.obtainMessage(MSG_CREATE_LIST_DUMMY, (Integer) fetchRequest.key, count, null);
                    mHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }

        } else if (fetchRequest.action == 2) {
            switch ((Integer) fetchRequest.key) {
                case 6072:
                    ArrayList<QueueItem> tempList = new ArrayList<QueueItem>();
                    // A page is posted only when parsing returns true; a failed parse has already
                    // closed the cursor and restarted the fetch, so nothing is sent for it.
                    if(parseTransmissionCursor(cur, tempList, 
                                                                        fetchRequest.startPos, fetchRequest.queryCount)) {
                        msg = mHandler.obtainMessage(MSG_UPDATE_LIST_CONTENT, (Integer) fetchRequest.key, fetchRequest.startPos, tempList);
                        mHandler.sendMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads up to count rows starting at startPos into list, one QueueItem per row, filled by the
     * parser for mAppType. With startPos 30 and count 30 it reads rows 30 to 59, stopping early at
     * the cursor end or when the helper reports the thread paused; both early stops still return
     * true with a partial list. Returns false when startPos is out of range, or when an
     * IllegalStateException or AcerCloudException occurs, in which case it closes the cursor and
     * calls startFetchData again with the saved direction.
     */
    private boolean parseTransmissionCursor(Cursor cur, ArrayList<QueueItem> list,
                                            int startPos, int count) {
        if (!cur.moveToPosition(startPos)) {
            return false;
        }
        try {
            
            // Proxy agent port
            int port = 0;
            if (mCcdiClient != null) {
                port = mCcdiClient.getProxyAgentPort();
            }

            // Cloud PC Id
            String cloudPCId = String.format("%016x", mCloudPCId);
            int lastFetchPos = startPos + count;
            for (int i = startPos; i < lastFetchPos; ++i) {
                if (isThreadPaused()) {
                    break;
                }

                QueueItem queueItem = new QueueItem();
                // 0: music, 1: video, 2: photo
                switch(mAppType){
                    case 0:
                        parseMusicTransmissionCursor(cur, queueItem, port, cloudPCId);
                        break;
                    case 1:
                        parseVideoTransmissionCursor(cur, queueItem, port, cloudPCId);
                        break;
                    case 2:
                        parsePhotoTransmissionCursor(cur, queueItem, port, cloudPCId);
                        break;
                }

                list.add(queueItem);        

                // The cursor is advanced only after the row is read, so the first row read is
                // startPos itself.
                if (!cur.moveToNext()) {
                    break;
                }
            }

        } catch (IllegalStateException e) {
            Log.i(TAG, "IllegalStateException; e: " + e.toString());
            if (cur != null) {
                cur.close();
            }
            
            // The retry starts again from the count pass with a freshly built request.
            startFetchData(mDirection);
            return false;

        } catch (AcerCloudException e) {
            Log.e(TAG, "AcerCloudException; e: " + e.getMessage());
            e.printStackTrace();
            if (cur != null) {
                cur.close();
            }
            
            startFetchData(mDirection);
            return false;
        }
        return true;
    }

    /**
     * Music rows: null album and collection ids become empty strings before the Base64 step, and
     * the thumbnail URL is keyed by album id rather than object id.
     */
    private void parseMusicTransmissionCursor(Cursor cur, QueueItem queueItem, int port,
            String cloudPCId) {
        queueItem.id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        queueItem.objectId = cur.getString(cur.getColumnIndexOrThrow("object_id"));
        queueItem.title = cur.getString(cur.getColumnIndexOrThrow("title"));
        queueItem.albumId = Sys.preventNullString(cur.getString(cur
                .getColumnIndexOrThrow("album_id_ref")), "");
        queueItem.collectionId = Sys.preventNullString(cur.getString(cur
                .getColumnIndexOrThrow("collection_id_ref")), "");
        queueItem.albumName = cur.getString(cur
                .getColumnIndexOrThrow("album_name"));
        queueItem.albumArtist = cur.getString(cur
                .getColumnIndexOrThrow("artist"));
        // duration_sec is in seconds; e.g. 215 becomes 215000 ms.
        queueItem.duration = cur.getLong(cur.getColumnIndexOrThrow("duration_sec")) * MS_UNIT;
        queueItem.fileSize = cur.getLong(cur.getColumnIndexOrThrow("file_size"));

        queueItem.localCopyPath = cur.getString(cur
                .getColumnIndexOrThrow("local_copy_path"));

        queueItem.direction = cur.getInt(cur.getColumnIndexOrThrow("direction"));
        queueItem.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCId, port, 
                            Base64.encodeToString(queueItem.albumId.getBytes(), Base64.NO_WRAP),
                            queueItem.collectionId, "jpg");
        queueItem.thumbHash = queueItem.objectId;
        // Download size is parsed here only for rows whose direction is 1; the video and photo
        // parsers always parse it.
        if(queueItem.direction == 1){
            queueItem.parseDownloadSize();
        }
        queueItem.status = cur.getInt(cur.getColumnIndexOrThrow("status"));
        queueItem.source = 2;        
    }
    
    /**
     * Video rows: no direction is read, and the thumbnail URL is keyed by the Base64 form of the
     * object id.
     */
    private void parseVideoTransmissionCursor(Cursor cur, QueueItem queueItem, int port,
            String cloudPCId) {
        queueItem.objectId = cur.getString(cur
                .getColumnIndexOrThrow("object_id"));
        queueItem.id = cur.getLong(cur
                .getColumnIndexOrThrow("_id"));
        queueItem.title = cur.getString(cur
                .getColumnIndexOrThrow("title"));
        queueItem.albumName = cur.getString(cur
                .getColumnIndexOrThrow("album_name"));
        queueItem.duration = cur.getLong(cur
                .getColumnIndexOrThrow("duration_sec")) * MS_UNIT;
        queueItem.fileSize = cur.getLong(cur
                .getColumnIndexOrThrow("file_size"));
        queueItem.localCopyPath = cur.getString(cur
                .getColumnIndexOrThrow("local_copy_path"));
        queueItem.parseDownloadSize();
        queueItem.collectionId = cur.getString(cur
                .getColumnIndexOrThrow("collection_id_ref"));
        queueItem.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCId, port, 
                Base64.encodeToString(queueItem.objectId.getBytes(), Base64.NO_WRAP),
                queueItem.collectionId, "jpg");
        queueItem.thumbHash = queueItem.objectId;
        queueItem.status = cur.getInt(cur
                .getColumnIndexOrThrow("status"));
        queueItem.source = 2;
    }
    
    /**
     * Photo rows also read orientation; unlike the music and video parsers, this one sets no
     * duration or thumbHash.
     */
    private void parsePhotoTransmissionCursor(Cursor cur, QueueItem queueItem, int port,
            String cloudPCId) {
        queueItem.id = cur.getLong(cur
                .getColumnIndexOrThrow("_id"));
        queueItem.title = cur.getString(cur
                .getColumnIndexOrThrow("title"));
        queueItem.albumName = cur.getString(cur
                .getColumnIndexOrThrow("album_name"));
        queueItem.fileSize = cur.getLong(cur
                .getColumnIndexOrThrow("file_size"));
        queueItem.localCopyPath = cur.getString(cur
                .getColumnIndexOrThrow("local_copy_path"));
        queueItem.parseDownloadSize();
        queueItem.status = cur.getInt(cur
                .getColumnIndexOrThrow("status"));
        queueItem.source = 2;
        queueItem.objectId = cur.getString(cur
                .getColumnIndexOrThrow("object_id"));
        queueItem.collectionId = cur.getString(cur
                .getColumnIndexOrThrow("collection_id_ref"));
        queueItem.orientation = cur.getInt(cur
                .getColumnIndexOrThrow("orientation"));
        // NO_WRAP keeps the encoded id free of line breaks for use inside the URL.
        String encodedObjectId = Base64.encodeToString(queueItem.objectId.getBytes(), Base64.NO_WRAP);
        queueItem.thumbUrl = CloudMediaManager.getThumbUrl(cloudPCId, port, encodedObjectId, queueItem.collectionId, "jpg");    
    }
    
    /**
     * Returns true once a count request is queued, and false when setup fails (no cloud PC id) or
     * the built request has no URI. Each call, including the retries from parseTransmissionCursor,
     * queues a new request.
     */
    public boolean startFetchData(int direction) {
        boolean ret = false;

        mDirection = direction;
        // Proceed to query only when initialization succeeds
        if (isInitialized()) {
            FetchRequest r = getTransmissionQueryRequest();
            if (r != null) {
                addSpecialRequest(r);
                ret = true;
            } else {
                Log.e(TAG, "Can not get vaild request!");
            }
        } 
            
        return ret;
    }
    
    /**
     * Builds the count-pass request (action 0, key 6072) from the fields filled by
     * initialCloudQuery and returns null when no URI was resolved. With direction 1, the music
     * selection becomes direction = 1 AND (status = 16 OR status = 4 OR status = 2).
     */
    private FetchRequest getTransmissionQueryRequest() {
        FetchRequest r = new FetchRequest();
        r.uri = mCloudUri;
        r.action = 0;
        r.key = 6072;
        r.projection = mCloudProjection;
        r.selection = String.format(mCloudSelection, String.valueOf(mDirection));
        r.orderBy = mCloudOrder;

        if (r.uri == null) {
            Log.e(TAG, "uri is null");
            r = null;
        }

        return r;
    }

    /**
     * Runs initialCloudQuery only until it first succeeds, so a later change to the stored cloud
     * PC id is not picked up by this instance.
     */
    private boolean isInitialized() {
        if (!mIsCloudQueryReady) {
            mIsCloudQueryReady = initialCloudQuery();
        }
        return mIsCloudQueryReady;
    }

    /**
     * Column lists per media kind; each must include every column the matching parse method reads
     * with getColumnIndexOrThrow, which throws IllegalArgumentException for a missing column.
     */
    public static class QueryProjection {
        public static final String[] MUSIC_PROJECTION_CLOUD_CONTENT = {
                "_id",
                "object_id",
                "title",
                "album_name",
                "album_id_ref",
                "artist",
                "genre",
                "collection_id_ref",
                "file_format",
                "track_number",
                "status",
                "local_copy_path",
                "direction",
                "duration_sec",
                "file_size",
                "file_format",
                "absolute_path", 
        };
        
        public static String[] VIDEO_PROJECTION_CLOUD_CONTENT = {
                "_id",
                "object_id",
                "collection_id_ref",
                "title",
                "absolute_path",
                "album_name",
                "file_size",
                "file_format",
                "date_time_updated",
                "duration_sec",
                "status",
                "local_copy_path"};
        
        public static final String[] PHOTO_PROJECTION_CLOUD_CONTENT = {
                "album_name",
                "object_id",
                "title",
                "file_size",
                "file_format",
                "date_time",
                "collection_id_ref",
                "status",
                "local_copy_path",
                "_id",
                "orientation",
                "media_type",  
                "dimensions"
        };
    };

    /**
     * This lookup and the two after it map mAppType to the projection, selection and order; any
     * type outside 0 to 2 gets null.
     */
    private String[] getQueryProjection(){
        String[] projection = null;
        switch(mAppType){
            case 0:
                projection = QueryProjection.MUSIC_PROJECTION_CLOUD_CONTENT;
                break;
            case 2:
                projection = QueryProjection.PHOTO_PROJECTION_CLOUD_CONTENT;
                break;
            case 1:
                projection = QueryProjection.VIDEO_PROJECTION_CLOUD_CONTENT;
                break;
        }
        return projection;
    }
    
    private String getQuerySelection(){
        String selection = null;
        switch(mAppType){
            case 0:
                selection = MUSIC_CLOUD_TRANSMISSION_SELECTION;
                break;
            case 2:
                selection = PHOTO_CLOUD_TRANSMISSION_SELECTION;
                break;
            case 1:
                selection = VIDEO_CLOUD_TRANSMISSION_SELECTION;
                break;                
        }
        return selection;
    }
    
    
    /**
     * All three media kinds order rows by download_order.
     */
    private String getQueryOrder(){
        String order = null;
        switch(mAppType){
            case 0:
                order = MUSIC_CLOUD_TRANSMISSION_ORDER;
                break;
            case 1:
                order = VIDEO_CLOUD_TRANSMISSION_ORDER;
                break;
            case 2:
                order = PHOTO_CLOUD_TRANSMISSION_ORDER;
                break;
        }
        return order;
    }
    
    /**
     * Reads cloud_pc_device_id from global preferences, with -1 as the default. Only when an id is
     * present does it resolve the media table URI for that id and the per-type query parts;
     * otherwise it leaves them as they were and returns false.
     */
    public boolean initialCloudQuery() {
        boolean ret = true;

        // Preference Manager
        mCloudPCId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
        if (mCloudPCId == -1) {
            ret = false;
            Log.w(TAG, "cloud pc id is invalid!");
        } else {
            // Cloud Uri and Projection and Selection and Order
            mCloudUri = getPsnUri();
            mCloudProjection = getQueryProjection();
            mCloudSelection = getQuerySelection();
            mCloudOrder = getQueryOrder();
        }
        return ret;
    }
    
    /**
     * Uses mCloudPCId, so it gives the table for the loaded id only after initialCloudQuery has
     * read it from preferences.
     */
    public Uri getPsnUri() {
        Uri psnUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
        return psnUri;
    }

}

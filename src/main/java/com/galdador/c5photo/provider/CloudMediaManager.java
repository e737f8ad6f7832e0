package com.galdador.c5photo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.service.PhotoSyncService;

import igware.cloud.media_metadata.pb.MediaMetadata;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers around the cloud media provider (cloudMedia.db, see {@link CloudMediaProviderBase}).
 * <p>
 * Every cloud PC id ("psn") owns four tables, listed in psn_media_table by category: 0 the
 * photo table, 1 the collection (album) table, 2 the album relation table and 3 the PicStream
 * index. A table is created by the provider the first time {@link #getMediaTableUri} asks for it.
 * <p>
 * Content and thumbnail URLs of cloud PC items point at the daemon's loopback HTTP server:
 * <pre>
 * http://127.0.0.1:&lt;port&gt;/cmm/&lt;cloud PC id, 16 hex digits&gt;/content/&lt;Base64 object id, URL-encoded&gt;.&lt;format&gt;
 * http://127.0.0.1:&lt;port&gt;/cmm/&lt;cloud PC id, 16 hex digits&gt;/thumbnail/&lt;Base64 object id, URL-encoded&gt;.&lt;format&gt;?collection=&lt;collection id, URL-encoded&gt;
 * </pre>
 * The port given when the URL is built is often a placeholder; {@link #replaceProxyAgentPort}
 * puts the current port in before the URL is used.
 */
public class CloudMediaManager {
    private static final String TAG = "CloudMediaManager";

    private static final String AUTHORITY = "com.galdador.c5photo.provider.CloudMediaProvider";
    private static final String PSN_MEDIA_TABLE = "psn_media_table";
    private static final String LOCAL_HOST_PREFIX = "http://127.0.0.1:";

    /** The psn id of the tables used when there is no cloud PC (and of the PicStream index). */
    private static final long NO_CLOUD_PC_ID = 999999L;

    /** Ids per IN(...) clause, below SQLite's limit of 999 bound values. */
    private static final int MAX_IDS_PER_STATEMENT = 500;

    /** Photo status of an item with a local copy (pinned). */
    private static final int STATUS_PINNED = 8;
    /** Photo status of an item that is only online. */
    private static final int STATUS_ONLINE = 33;

    private static final Object sCollectionSyncLock = new Object();

    public static final String[] PROJECTION_CLOUD_PHOTO_STATUS = new String[] {
        "_id",
        "object_id",
        "status",
        "local_copy_path"
    };

    private static final String[] PROJECTION_COLLECTION = new String[] {
        "_id",
        "collection_id_ref",
        "title",
        "count",
        "video_count",
        "total_size",
        "thumb_ref",
        "orientation",
        "pin_count",
        "pin_video_count",
        "pin_size",
        "pin_thumb_ref",
        "pin_orientation",
        "status",
        "col_date_time",
        "direction",
        "is_deleted"
    };

    private static final String[] PROJECTION_RELATION = new String[] {
        "object_id",
        "collection_id_ref"
    };

    private static final String[] PROJECTION_PHOTO_STATS = new String[] {
        "object_id",
        "file_size",
        "media_type",
        "status",
        "orientation",
        "date_time"
    };

    /**
     * Columns of the photo tables and their indexes.
     */
    public static class CloudMediaColumnsBase {

        public static void createIndexSql(SQLiteDatabase db, String tableName) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_object_id_" + tableName + " ON "
                    + tableName + "(object_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_collection_id_ref_" + tableName + " ON "
                    + tableName + "(collection_id_ref)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_comp_id_" + tableName + " ON "
                    + tableName + "(comp_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_date_time_" + tableName + " ON "
                    + tableName + "(date_time)");
            // Same name as the index the version 10 upgrade adds.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ids_local_id_" + tableName + " ON "
                    + tableName + "(local_id)");
        }

        public static void deleteIndexSql(SQLiteDatabase db, String tableName) {
            db.execSQL("DROP INDEX IF EXISTS idx_object_id_" + tableName);
            db.execSQL("DROP INDEX IF EXISTS idx_collection_id_ref_" + tableName);
            db.execSQL("DROP INDEX IF EXISTS idx_comp_id_" + tableName);
            db.execSQL("DROP INDEX IF EXISTS idx_date_time_" + tableName);
            db.execSQL("DROP INDEX IF EXISTS ids_local_id_" + tableName);
        }
    }

    /**
     * The photo table (category 0): cloud PC photos (source 2), PicStream items (source 6) and
     * device photos (source 1).
     */
    public static class PhotoCloudMediaTable extends CloudMediaColumnsBase {

        public static String createTableSql(String tableName) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "object_id TEXT, "
                    + "cloud_pc_id_ref INTEGER, "
                    + "collection_id_ref TEXT, "
                    + "media_source INTEGER DEFAULT 0, "
                    + "absolute_path TEXT, "
                    + "title TEXT, "
                    + "album_name TEXT, "
                    + "file_size INTEGER DEFAULT 0, "
                    + "date_time TEXT, "
                    + "file_format TEXT, "
                    + "date_time_updated TEXT, "
                    + "total_size INTEGER DEFAULT 0, "
                    + "local_copy_path TEXT, "
                    + "direction INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT 0, "
                    + "local_original_path TEXT, "
                    + "hash_code TEXT, "
                    + "download_order INTEGER DEFAULT 0, "
                    + "is_deleted INTEGER DEFAULT 0, "
                    + "request_id INTEGER, "
                    + "thumbnail TEXT, "
                    + "dimensions TEXT, "
                    + "orientation INTEGER DEFAULT 0, "
                    + "media_type INTEGER DEFAULT 0, "
                    + "date_filter INTEGER, "
                    + "special_format_flag INTEGER DEFAULT 0, "
                    + "comp_id TEXT, "
                    + "picstream_title TEXT, "
                    + "thumbnail_url TEXT, "
                    + "full_resolution_url TEXT, "
                    + "low_resolution_url TEXT, "
                    + "original_device_id TEXT, "
                    + "local_id INTEGER, "
                    + "source INTEGER DEFAULT 0)";
        }
    }

    /**
     * Columns of the collection (album) tables and their index.
     */
    public static class CollectionColumnsBase {

        public static void createIndexSql(SQLiteDatabase db, String tableName) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_collection_id_ref_" + tableName + " ON "
                    + tableName + "(collection_id_ref)");
        }

        public static void deleteIndexSql(SQLiteDatabase db, String tableName) {
            db.execSQL("DROP INDEX IF EXISTS idx_collection_id_ref_" + tableName);
        }
    }

    /**
     * The collection table (category 1): one row per album with its counts, sizes and cover,
     * for all items and for the pinned ones (pin_*). status is 8 when every item is pinned,
     * otherwise 33. direction 2 marks an album made on this device.
     */
    public static class PhotoCollectionTable extends CollectionColumnsBase {

        public static String createTableSql(String tableName) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "collection_id_ref TEXT, "
                    + "cloud_pc_id_ref INTEGER, "
                    + "title TEXT, "
                    + "count INTEGER DEFAULT 0, "
                    + "video_count INTEGER DEFAULT 0, "
                    + "total_size INTEGER DEFAULT 0, "
                    + "thumb_ref TEXT, "
                    + "orientation INTEGER DEFAULT 0, "
                    + "pin_count INTEGER DEFAULT 0, "
                    + "pin_video_count INTEGER DEFAULT 0, "
                    + "pin_size INTEGER DEFAULT 0, "
                    + "pin_thumb_ref TEXT, "
                    + "pin_orientation INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT 33, "
                    + "col_date_time TEXT, "
                    + "direction INTEGER DEFAULT 0, "
                    + "is_deleted INTEGER DEFAULT 0)";
        }
    }

    /**
     * The album relation table (category 2): one row per (object, album) pair.
     */
    public static class PhotoRelationTable {

        public static String createTableSql(String tableName) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "object_id TEXT, "
                    + "collection_id_ref TEXT, "
                    + "cloud_pc_id_ref INTEGER, "
                    + "is_deleted INTEGER DEFAULT 0)";
        }
    }

    /**
     * The PicStream index (category 3): one row per PicStream component (comp_Id).
     */
    public static class PicStreamColumnsBase {

        public static String createTableSql(String tableName) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "comp_Id TEXT, "
                    + "object_id TEXT, "
                    + "title TEXT, "
                    + "album_name TEXT, "
                    + "file_size INTEGER DEFAULT 0, "
                    + "date_time TEXT, "
                    + "file_format TEXT, "
                    + "date_time_updated TEXT, "
                    + "local_copy_path TEXT, "
                    + "direction INTEGER DEFAULT 0, "
                    + "status INTEGER DEFAULT 0, "
                    + "is_deleted INTEGER DEFAULT 0, "
                    + "request_id INTEGER, "
                    + "date_filter INTEGER, "
                    + "thumbnail_url TEXT, "
                    + "low_resolution_url TEXT, "
                    + "full_resolution_url TEXT, "
                    + "source INTEGER DEFAULT 6)";
        }
    }

    /**
     * Names of the per-psn tables listed in psn_media_table.
     */
    public static class PsnMediaTable {

        /**
         * e.g. ("photo_", "999999", 0) gives "photo_media_999999"; category 1 gives
         * "photo_col_999999", 2 "photo_album_relation_999999" and 3 "photo_picstream_999999".
         * The provider tells the kinds apart by the "col_" and "album_relation_" parts.
         */
        public static String getTableName(String prefix, String psnId, int category) {
            String name = (prefix == null) ? "" : prefix;
            // A negative id would put a '-' into the identifier.
            String id = (psnId == null) ? "" : psnId.replace('-', 'n');
            switch (category) {
                case 1:
                    return name + "col_" + id;
                case 2:
                    return name + "album_relation_" + id;
                case 3:
                    return name + "picstream_" + id;
                default:
                    return name + "media_" + id;
            }
        }
    }

    private CloudMediaManager() {
    }

    public static String getCloudMediaProviderAuthority(Context context) {
        return AUTHORITY;
    }

    private static Uri getPsnMediaTableUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + PSN_MEDIA_TABLE);
    }

    /**
     * The photo table of a cloud PC; see {@link #getMediaTableUri(Context, int, long, int)}.
     */
    public static Uri getMediaTableUri(Context context, long cloudPcId) {
        return getMediaTableUri(context, 0, cloudPcId, 2);
    }

    /**
     * Looks the table of this cloud PC and category up in psn_media_table; the provider creates
     * it when it is not listed yet. A negative id (no cloud PC) stands for 999999.
     *
     * @param category 0 photo, 1 collection, 2 album relation, 3 PicStream index
     * @param appType the app's media type (2 photo); the provider names the table with its own
     *            prefix, so it does not change the table
     * @return the table's URI, or null when the provider cannot be reached
     */
    public static Uri getMediaTableUri(Context context, int category, long cloudPcId, int appType) {
        if (context == null) {
            return null;
        }
        if (cloudPcId < 0) {
            cloudPcId = NO_CLOUD_PC_ID;
        }

        Uri result = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(getPsnMediaTableUri(),
                    new String[] { "media_table_name" }, "psn_id=? AND category=?",
                    new String[] { String.valueOf(cloudPcId), String.valueOf(category) }, null);
            if (c != null && c.moveToFirst()) {
                String tableName = c.getString(0);
                if (!TextUtils.isEmpty(tableName)) {
                    result = Uri.parse("content://" + AUTHORITY + "/" + tableName);
                }
            }
        } catch (RuntimeException e) {
            L.e(TAG, "getMediaTableUri failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (result == null) {
            L.w(TAG, "no media table for psn " + cloudPcId + ", category " + category);
        }
        return result;
    }

    /**
     * The PicStream index, kept under the fixed id 999999 whatever the cloud PC.
     */
    public static Uri getPicStreamIndexUri(Context context) {
        return getMediaTableUri(context, 3, NO_CLOUD_PC_ID, 2);
    }

    /**
     * Drops every per-psn table and empties psn_media_table (sign-out).
     */
    public static void cleanUpCloudMediaDB(Context context) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri psnUri = getPsnMediaTableUri();
        ArrayList<String> tableNames = new ArrayList<String>();
        Cursor c = null;
        try {
            c = resolver.query(psnUri, new String[] { "media_table_name" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String tableName = c.getString(0);
                    if (!TextUtils.isEmpty(tableName)) {
                        tableNames.add(tableName);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        for (String tableName : tableNames) {
            // The provider runs the selection as a statement for this sort order; dropping the
            // table drops its indexes too.
            Cursor dropCursor = resolver.query(psnUri, null, "DROP TABLE IF EXISTS " + tableName, null,
                    CloudMediaProviderBase.SQL_DROP_TABLE);
            if (dropCursor != null) {
                dropCursor.close();
            }
        }
        int count = resolver.delete(psnUri, null, null);
        L.i(TAG, "cleanUpCloudMediaDB: dropped " + tableNames.size() + " tables, " + count + " psn rows");
    }

    // ---- deletes ----

    /**
     * Marks the rows with these _ids deleted (is_deleted=1); the provider hides them from
     * queries until a sync removes them.
     *
     * @return the number of rows marked
     */
    public static int deleteCloudDataByIds(Context context, ArrayList<Long> ids, Uri uri) {
        return deleteRows(context, uri, "_id", toStrings(ids), true);
    }

    public static void deleteCloudDataByObjectIds(Context context, ArrayList<String> objectIds, Uri uri) {
        deleteRows(context, uri, "object_id", objectIds, true);
    }

    public static void deletePicStreamByCompIds(Context context, ArrayList<String> compIds, Uri uri) {
        deleteRows(context, uri, "comp_Id", compIds, true);
    }

    /**
     * Removes the rows with these _ids.
     */
    public static void forceDeleteCloudDataByIds(Context context, ArrayList<Long> ids, Uri uri) {
        deleteRows(context, uri, "_id", toStrings(ids), false);
    }

    public static void forceDeleteCloudDataByObjectId(Context context, String objectId, Uri uri) {
        if (objectId == null) {
            return;
        }
        ArrayList<String> objectIds = new ArrayList<String>();
        objectIds.add(objectId);
        deleteRows(context, uri, "object_id", objectIds, false);
    }

    /**
     * @return the number of rows removed
     */
    public static int forceDeleteCloudDataByObjectIds(Context context, ArrayList<String> objectIds, Uri uri) {
        return deleteRows(context, uri, "object_id", objectIds, false);
    }

    private static ArrayList<String> toStrings(ArrayList<Long> ids) {
        ArrayList<String> list = new ArrayList<String>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null) {
                    list.add(String.valueOf(id));
                }
            }
        }
        return list;
    }

    /**
     * "column IN(?,?,...)" for count values.
     */
    private static String genWhereIn(String column, int count) {
        StringBuilder sb = new StringBuilder(column).append(" IN(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }

    /** Deletes the rows whose column holds one of the values, or with markOnly sets their is_deleted to 1. */
    private static int deleteRows(Context context, Uri uri, String column, List<String> values, boolean markOnly) {
        if (context == null || uri == null || values == null || values.isEmpty()) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        int count = 0;
        for (int start = 0; start < values.size(); start += MAX_IDS_PER_STATEMENT) {
            List<String> part = values.subList(start, Math.min(values.size(), start + MAX_IDS_PER_STATEMENT));
            String where = genWhereIn(column, part.size());
            String[] args = part.toArray(new String[part.size()]);
            count += markOnly ? context.getContentResolver().update(uri, cv, where, args)
                    : context.getContentResolver().delete(uri, where, args);
        }
        L.i(TAG, (markOnly ? "marked deleted by " : "deleted by ") + column + ": " + count);
        return count;
    }

    // ---- object ids and URLs ----

    /**
     * The object id of a photo taken on this device: the MD5 of its path, 32 lowercase hex
     * digits.
     */
    public static String genLocalObjectId(String path) {
        if (path == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(path.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether objectId was made by {@link #genLocalObjectId} from this path.
     */
    public static boolean isLocalObjectId(String objectId, String path) {
        if (TextUtils.isEmpty(objectId) || TextUtils.isEmpty(path)) {
            return false;
        }
        return objectId.equals(genLocalObjectId(path));
    }

    /**
     * URL of a cloud PC item's content.
     *
     * @param cloudPcIdHex the cloud PC id as 16 hex digits
     * @param encodedObjectId the object id in Base64 (NO_WRAP)
     * @param format the file extension, e.g. "jpg"
     */
    public static String getContentUrl(String cloudPcIdHex, int port, String encodedObjectId, String format) {
        StringBuilder sb = new StringBuilder(LOCAL_HOST_PREFIX).append(port)
                .append("/cmm/").append(cloudPcIdHex)
                .append("/content/").append(Uri.encode(encodedObjectId == null ? "" : encodedObjectId));
        if (!TextUtils.isEmpty(format)) {
            sb.append('.').append(format);
        }
        return sb.toString();
    }

    /**
     * URL of the thumbnail of a cloud PC item (or of an album cover) in that album.
     */
    public static String getThumbUrl(String cloudPcIdHex, int port, String encodedObjectId, String collectionId,
            String format) {
        StringBuilder sb = new StringBuilder(LOCAL_HOST_PREFIX).append(port)
                .append("/cmm/").append(cloudPcIdHex)
                .append("/thumbnail/").append(Uri.encode(encodedObjectId == null ? "" : encodedObjectId));
        if (!TextUtils.isEmpty(format)) {
            sb.append('.').append(format);
        }
        if (collectionId != null) {
            sb.append("?collection=").append(Uri.encode(collectionId));
        }
        return sb.toString();
    }

    /**
     * Puts the current port of the loopback server into a URL built for it, e.g.
     * ("http://127.0.0.1:10000/cmm/...", 4567) gives "http://127.0.0.1:4567/cmm/...". Other URLs,
     * and an invalid port (-1), leave the URL as it is.
     */
    public static String replaceProxyAgentPort(String url, int port) {
        if (url == null || port <= 0 || !url.startsWith(LOCAL_HOST_PREFIX)) {
            return url;
        }
        int slash = url.indexOf('/', LOCAL_HOST_PREFIX.length());
        String path = (slash < 0) ? "" : url.substring(slash);
        return LOCAL_HOST_PREFIX + port + path;
    }

    // ---- collection table ----

    /**
     * Recounts the given albums from the relation and photo tables (e.g. after a delete); the
     * local tables hold all it needs, so the client is not asked.
     */
    public static int syncCollectionTable(Context context, long cloudPcId, int appType,
            ArrayList<String> collectionIds, CcdiClient ccdiClient) {
        return syncCollectionTable(context, cloudPcId, appType, collectionIds, null, null, ccdiClient, false);
    }

    /**
     * Syncs the album list with the cloud PC's metadata, then recounts the albums.
     */
    public static int syncCollectionTable(Context context, long cloudPcId, int appType,
            ArrayList<String> collectionIds, HashMap<String, String> thumbRefMap, CcdiClient ccdiClient) {
        List<MediaMetadata.MCAMetadataQueryObject> metadata = null;
        if (ccdiClient != null && cloudPcId != -1L) {
            try {
                metadata = ccdiClient.getRawMetaData(cloudPcId, "", "", 7);
            } catch (AcerCloudException e) {
                L.e(TAG, "getRawMetaData error: " + e.getMessage());
            } catch (IllegalStateException e) {
                L.e(TAG, "getRawMetaData error: " + e.getMessage());
            }
        }
        return syncCollectionTable(context, cloudPcId, appType, collectionIds, thumbRefMap, metadata,
                ccdiClient, true);
    }

    /**
     * Syncs the album list with this metadata (when not null), then recounts the albums.
     *
     * @param collectionIds the albums to sync, null for all
     * @param thumbRefMap when not null, receives cover object id to album id for each album whose
     *            cover changed, so the caller can fetch the covers
     * @return PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE, _NO_CHANGE or _FAIL_INVALID_PSN
     */
    public static int syncCollectionTable(Context context, long cloudPcId, int appType,
            ArrayList<String> collectionIds, HashMap<String, String> thumbRefMap,
            List<MediaMetadata.MCAMetadataQueryObject> metadata, CcdiClient ccdiClient) {
        return syncCollectionTable(context, cloudPcId, appType, collectionIds, thumbRefMap, metadata,
                ccdiClient, true);
    }

    private static int syncCollectionTable(Context context, long cloudPcId, int appType,
            ArrayList<String> collectionIds, HashMap<String, String> thumbRefMap,
            List<MediaMetadata.MCAMetadataQueryObject> metadata, CcdiClient ccdiClient, boolean withMetadata) {
        if (context == null || cloudPcId == -1L) {
            return PhotoSyncService.SYNC_RESULT_FAIL_INVALID_PSN;
        }
        synchronized (sCollectionSyncLock) {
            Uri collectionUri = getMediaTableUri(context, 1, cloudPcId, appType);
            Uri relationUri = getMediaTableUri(context, 2, cloudPcId, appType);
            Uri photoUri = getMediaTableUri(context, 0, cloudPcId, appType);
            if (collectionUri == null || relationUri == null || photoUri == null) {
                return PhotoSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE;
            }
            try {
                CollectionSync sync = new CollectionSync(context.getContentResolver(), cloudPcId,
                        collectionUri, relationUri, photoUri, collectionIds);
                boolean changed = false;
                if (withMetadata && metadata != null) {
                    changed = sync.applyMetadata(metadata);
                }
                changed |= sync.recount(thumbRefMap);
                return changed ? PhotoSyncService.SYNC_RESULT_SUCCESS_HAS_CHANGE
                        : PhotoSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE;
            } catch (SQLException e) {
                L.e(TAG, "syncCollectionTable failed: " + e.getMessage());
                return PhotoSyncService.SYNC_RESULT_SUCCESS_NO_CHANGE;
            }
        }
    }

    /** One row of the collection table. */
    private static class CollectionRow {
        long id = -1L;
        String collectionId;
        String title;
        int count;
        int videoCount;
        long totalSize;
        String thumbRef;
        int orientation;
        int pinCount;
        int pinVideoCount;
        long pinSize;
        String pinThumbRef;
        int pinOrientation;
        int status = STATUS_ONLINE;
        String dateTime;
        int direction;
        int isDeleted;
        // newest item and newest pinned item, for the covers
        String coverDate;
        String pinCoverDate;

        void clearCounts() {
            count = 0;
            videoCount = 0;
            totalSize = 0;
            thumbRef = null;
            orientation = 0;
            pinCount = 0;
            pinVideoCount = 0;
            pinSize = 0;
            pinThumbRef = null;
            pinOrientation = 0;
            dateTime = null;
            coverDate = null;
            pinCoverDate = null;
        }

        ContentValues countValues() {
            ContentValues cv = new ContentValues();
            cv.put("count", count);
            cv.put("video_count", videoCount);
            cv.put("total_size", totalSize);
            cv.put("thumb_ref", thumbRef);
            cv.put("orientation", orientation);
            cv.put("pin_count", pinCount);
            cv.put("pin_video_count", pinVideoCount);
            cv.put("pin_size", pinSize);
            cv.put("pin_thumb_ref", pinThumbRef);
            cv.put("pin_orientation", pinOrientation);
            cv.put("status", status);
            cv.put("col_date_time", dateTime);
            return cv;
        }
    }

    /** One photo row, as far as the album counts need it. */
    private static class PhotoInfo {
        long fileSize;
        boolean isVideo;
        boolean isPinned;
        int orientation;
        String dateTime;
    }

    /**
     * One run of syncCollectionTable over the tables of one cloud PC.
     */
    private static class CollectionSync {
        private final ContentResolver mResolver;
        private final long mCloudPcId;
        private final Uri mCollectionUri;
        private final Uri mRelationUri;
        private final Uri mPhotoUri;
        /** the albums to sync, null for all */
        private final HashSet<String> mTargets;
        private final LinkedHashMap<String, CollectionRow> mRows = new LinkedHashMap<String, CollectionRow>();

        CollectionSync(ContentResolver resolver, long cloudPcId, Uri collectionUri, Uri relationUri,
                Uri photoUri, ArrayList<String> collectionIds) {
            mResolver = resolver;
            mCloudPcId = cloudPcId;
            mCollectionUri = collectionUri;
            mRelationUri = relationUri;
            mPhotoUri = photoUri;
            mTargets = (collectionIds == null) ? null : new HashSet<String>(collectionIds);
            loadRows();
        }

        private boolean isTarget(String collectionId) {
            return mTargets == null || mTargets.contains(collectionId);
        }

        private void loadRows() {
            Cursor c = mResolver.query(mCollectionUri, PROJECTION_COLLECTION, null, null, "_id");
            if (c == null) {
                return;
            }
            try {
                while (c.moveToNext()) {
                    CollectionRow row = new CollectionRow();
                    row.id = c.getLong(0);
                    row.collectionId = c.getString(1);
                    row.title = c.getString(2);
                    row.count = c.getInt(3);
                    row.videoCount = c.getInt(4);
                    row.totalSize = c.getLong(5);
                    row.thumbRef = c.getString(6);
                    row.orientation = c.getInt(7);
                    row.pinCount = c.getInt(8);
                    row.pinVideoCount = c.getInt(9);
                    row.pinSize = c.getLong(10);
                    row.pinThumbRef = c.getString(11);
                    row.pinOrientation = c.getInt(12);
                    row.status = c.getInt(13);
                    row.dateTime = c.getString(14);
                    row.direction = c.getInt(15);
                    row.isDeleted = c.getInt(16);
                    if (row.collectionId == null) {
                        continue;
                    }
                    if (mRows.containsKey(row.collectionId)) {
                        // one row per album: drop a duplicate
                        mResolver.delete(mCollectionUri, "_id=?", new String[] { String.valueOf(row.id) });
                    } else {
                        mRows.put(row.collectionId, row);
                    }
                }
            } finally {
                c.close();
            }
        }

        /**
         * Adds the albums the metadata names and removes those it no longer names. An album made
         * on this device (direction 2) that holds nothing yet is kept, as the cloud PC may list
         * it only once it holds an item.
         */
        boolean applyMetadata(List<MediaMetadata.MCAMetadataQueryObject> metadata) {
            boolean changed = false;
            LinkedHashMap<String, String> titles = new LinkedHashMap<String, String>();
            for (MediaMetadata.MCAMetadataQueryObject meta : metadata) {
                if (meta == null) {
                    continue;
                }
                String collectionId = meta.getCollectionId();
                String title = null;
                if (meta.hasCdo() && meta.getCdo().hasPhotoItem()) {
                    MediaMetadata.ImageItemFields photoItem = meta.getCdo().getPhotoItem();
                    // as in PhotoSyncService: the album reference takes precedence
                    if (!TextUtils.isEmpty(photoItem.getAlbumRef())) {
                        collectionId = photoItem.getAlbumRef();
                    }
                    title = photoItem.getAlbumName();
                }
                if (TextUtils.isEmpty(collectionId) || !isTarget(collectionId)) {
                    continue;
                }
                if (!titles.containsKey(collectionId) || TextUtils.isEmpty(titles.get(collectionId))) {
                    titles.put(collectionId, title);
                }
            }

            for (Map.Entry<String, String> entry : titles.entrySet()) {
                String collectionId = entry.getKey();
                String title = entry.getValue();
                CollectionRow row = mRows.get(collectionId);
                if (row == null) {
                    ContentValues cv = new ContentValues();
                    cv.put("collection_id_ref", collectionId);
                    cv.put("cloud_pc_id_ref", mCloudPcId);
                    cv.put("title", title);
                    cv.put("is_deleted", 0);
                    Uri inserted = mResolver.insert(mCollectionUri, cv);
                    if (inserted == null) {
                        L.e(TAG, "insert album failed: " + collectionId);
                        continue;
                    }
                    row = new CollectionRow();
                    row.id = Long.parseLong(inserted.getLastPathSegment());
                    row.collectionId = collectionId;
                    row.title = title;
                    // forces the counts to be written
                    row.count = -1;
                    mRows.put(collectionId, row);
                    changed = true;
                } else if (!TextUtils.isEmpty(title) && !title.equals(row.title)) {
                    ContentValues cv = new ContentValues();
                    cv.put("title", title);
                    mResolver.update(mCollectionUri, cv, "_id=?", new String[] { String.valueOf(row.id) });
                    row.title = title;
                    changed = true;
                }
            }

            ArrayList<String> gone = new ArrayList<String>();
            for (CollectionRow row : mRows.values()) {
                if (!isTarget(row.collectionId) || titles.containsKey(row.collectionId)) {
                    continue;
                }
                if (row.direction == 2 && row.isDeleted == 0 && row.count <= 0) {
                    continue;
                }
                gone.add(row.collectionId);
            }
            for (String collectionId : gone) {
                CollectionRow row = mRows.remove(collectionId);
                mResolver.delete(mCollectionUri, "_id=?", new String[] { String.valueOf(row.id) });
                changed = true;
            }
            return changed;
        }

        /**
         * Recomputes count, size, cover and pinned figures of the albums from the relation table
         * and the photo table (deleted items left out) and writes those that differ.
         */
        boolean recount(HashMap<String, String> thumbRefMap) {
            if (mRows.isEmpty()) {
                return false;
            }
            HashMap<String, PhotoInfo> photos = loadPhotos();

            HashMap<String, CollectionRow> counted = new HashMap<String, CollectionRow>();
            for (CollectionRow row : mRows.values()) {
                if (isTarget(row.collectionId)) {
                    CollectionRow fresh = new CollectionRow();
                    fresh.clearCounts();
                    counted.put(row.collectionId, fresh);
                }
            }

            Cursor c = mResolver.query(mRelationUri, PROJECTION_RELATION, "is_deleted=0", null, null);
            if (c != null) {
                try {
                    // an item listed twice in one album counts once
                    HashSet<String> seen = new HashSet<String>();
                    while (c.moveToNext()) {
                        String objectId = c.getString(0);
                        String collectionId = c.getString(1);
                        CollectionRow fresh = counted.get(collectionId);
                        PhotoInfo photo = photos.get(objectId);
                        if (fresh == null || photo == null || !seen.add(collectionId + '\n' + objectId)) {
                            continue;
                        }
                        addPhoto(fresh, objectId, photo);
                    }
                } finally {
                    c.close();
                }
            }

            boolean changed = false;
            for (Map.Entry<String, CollectionRow> entry : counted.entrySet()) {
                CollectionRow row = mRows.get(entry.getKey());
                CollectionRow fresh = entry.getValue();
                fresh.status = (fresh.count > 0 && fresh.pinCount == fresh.count) ? STATUS_PINNED : STATUS_ONLINE;
                if (sameCounts(row, fresh)) {
                    continue;
                }
                boolean coverChanged = !TextUtils.equals(row.thumbRef, fresh.thumbRef) || row.count < 0;
                mResolver.update(mCollectionUri, fresh.countValues(), "_id=?",
                        new String[] { String.valueOf(row.id) });
                changed = true;
                if (thumbRefMap != null && coverChanged && !TextUtils.isEmpty(fresh.thumbRef)) {
                    thumbRefMap.put(fresh.thumbRef, row.collectionId);
                }
            }
            return changed;
        }

        private HashMap<String, PhotoInfo> loadPhotos() {
            HashMap<String, PhotoInfo> photos = new HashMap<String, PhotoInfo>();
            Cursor c = mResolver.query(mPhotoUri, PROJECTION_PHOTO_STATS, "object_id IS NOT NULL", null, null);
            if (c == null) {
                return photos;
            }
            try {
                while (c.moveToNext()) {
                    String objectId = c.getString(0);
                    if (photos.containsKey(objectId)) {
                        continue;
                    }
                    PhotoInfo photo = new PhotoInfo();
                    photo.fileSize = c.getLong(1);
                    // media_type 1 is a video
                    photo.isVideo = c.getInt(2) == 1;
                    photo.isPinned = c.getInt(3) == STATUS_PINNED;
                    photo.orientation = c.getInt(4);
                    photo.dateTime = c.getString(5);
                    photos.put(objectId, photo);
                }
            } finally {
                c.close();
            }
            return photos;
        }

        private static boolean isNewer(String dateTime, String objectId, String coverDate, String coverId) {
            if (coverId == null) {
                return true;
            }
            String a = (dateTime == null) ? "" : dateTime;
            String b = (coverDate == null) ? "" : coverDate;
            int order = a.compareTo(b);
            return order > 0 || (order == 0 && objectId.compareTo(coverId) < 0);
        }

        private static void addPhoto(CollectionRow row, String objectId, PhotoInfo photo) {
            row.count++;
            row.totalSize += photo.fileSize;
            if (photo.isVideo) {
                row.videoCount++;
            }
            if (isNewer(photo.dateTime, objectId, row.coverDate, row.thumbRef)) {
                row.thumbRef = objectId;
                row.orientation = photo.orientation;
                row.coverDate = photo.dateTime;
                row.dateTime = photo.dateTime;
            }
            if (photo.isPinned) {
                row.pinCount++;
                row.pinSize += photo.fileSize;
                if (photo.isVideo) {
                    row.pinVideoCount++;
                }
                if (isNewer(photo.dateTime, objectId, row.pinCoverDate, row.pinThumbRef)) {
                    row.pinThumbRef = objectId;
                    row.pinOrientation = photo.orientation;
                    row.pinCoverDate = photo.dateTime;
                }
            }
        }

        private static boolean sameCounts(CollectionRow a, CollectionRow b) {
            return a.count == b.count && a.videoCount == b.videoCount && a.totalSize == b.totalSize
                    && TextUtils.equals(a.thumbRef, b.thumbRef) && a.orientation == b.orientation
                    && a.pinCount == b.pinCount && a.pinVideoCount == b.pinVideoCount
                    && a.pinSize == b.pinSize && TextUtils.equals(a.pinThumbRef, b.pinThumbRef)
                    && a.pinOrientation == b.pinOrientation && a.status == b.status
                    && TextUtils.equals(a.dateTime, b.dateTime);
        }
    }
}

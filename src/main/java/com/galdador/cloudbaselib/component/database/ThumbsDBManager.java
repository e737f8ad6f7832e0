package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Thumbnail cache database, reached through the app's ThumbnailProvider. There is one table per
 * kind of thumbnail: local files (keyed by MediaStore id and by path), cloud objects (keyed by
 * object id, or by compId for camera-roll items, with the URL they came from), DLNA items (keyed
 * by URL) and shared items (keyed by component id). Each row holds one size of a thumbnail: its
 * thumb_key is "WxH_cropType" (for example "270x270_1"), its thumb column the JPEG/PNG bytes as
 * fetched or scaled, and its orientation column the clockwise rotation in degrees to apply when it
 * is shown.
 */
public class ThumbsDBManager {
    private static final String TAG = "ThumbsDBManager";

    private static final String AUTHORITY = "com.galdador.c5photo.ThumbnailProvider";

    public static final int TABLE_LOCAL = 0;
    public static final int TABLE_CLOUD = 1;
    public static final int TABLE_DLNA = 2;
    public static final int TABLE_SHARE = 3;

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_LOCAL_ID = "local_id";
    private static final String COLUMN_LOCAL_ID_LONG = "local_id_long";
    private static final String COLUMN_CLOUD_ID = "cloud_id";
    private static final String COLUMN_DLNA_ID = "dlna_id";
    private static final String COLUMN_SHARE_ID = "share_id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_THUMB_KEY = "thumb_key";
    private static final String COLUMN_ORIENTATION = "orientation";
    private static final String COLUMN_THUMB = "thumb";
    private static final String COLUMN_DATE_ADDED = "date_added";

    private static final String[] TABLE_SUFFIX = { "", "cloud", "dlna", "share" };
    private static final String[] TABLE_KEY_COLUMN = { COLUMN_LOCAL_ID, COLUMN_CLOUD_ID, COLUMN_DLNA_ID, COLUMN_SHARE_ID };

    /**
     * SQL of the photo thumbnail tables and their indexes, used by the ThumbnailProvider. Tables
     * and indexes are created only when missing, so an upgrade that keeps one of them does not
     * fail.
     */
    public static class DBThumbs {
        public static final String CREATE_TABLE_SQL_PHOTO = "CREATE TABLE IF NOT EXISTS DBThumbs_photo ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_LOCAL_ID + " TEXT, "
                + COLUMN_LOCAL_ID_LONG + " INTEGER, "
                + COLUMN_THUMB_KEY + " TEXT, "
                + COLUMN_ORIENTATION + " INTEGER DEFAULT 0, "
                + COLUMN_THUMB + " BLOB, "
                + COLUMN_DATE_ADDED + " INTEGER)";
        public static final String CREATE_TABLE_SQL_PHOTO_CLOUD = remoteTableSql("DBThumbs_photocloud", COLUMN_CLOUD_ID);
        public static final String CREATE_TABLE_SQL_PHOTO_DLNA = remoteTableSql("DBThumbs_photodlna", COLUMN_DLNA_ID);
        public static final String CREATE_TABLE_SQL_PHOTO_SHARE = remoteTableSql("DBThumbs_photoshare", COLUMN_SHARE_ID);

        private static final String[][] INDEXES = {
                { "DBThumbs_photo", COLUMN_LOCAL_ID },
                { "DBThumbs_photo", COLUMN_LOCAL_ID_LONG },
                { "DBThumbs_photocloud", COLUMN_CLOUD_ID },
                { "DBThumbs_photodlna", COLUMN_DLNA_ID },
                { "DBThumbs_photoshare", COLUMN_SHARE_ID } };
        private static final String[][] ORIGINAL_TABLE_INDEXES = {
                { "DBThumbs_photocloud_origin", COLUMN_CLOUD_ID },
                { "DBThumbs_photodlna_origin", COLUMN_DLNA_ID } };

        private static String remoteTableSql(String tableName, String keyColumn) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + keyColumn + " TEXT, "
                    + COLUMN_URL + " TEXT, "
                    + COLUMN_THUMB_KEY + " TEXT, "
                    + COLUMN_ORIENTATION + " INTEGER DEFAULT 0, "
                    + COLUMN_THUMB + " BLOB, "
                    + COLUMN_DATE_ADDED + " INTEGER)";
        }

        private static String indexName(String tableName, String column) {
            return tableName + "_" + column + "_index";
        }

        private static String createIndex(String tableName, String column) {
            return "CREATE INDEX IF NOT EXISTS " + indexName(tableName, column) + " ON " + tableName + " (" + column + ")";
        }

        public static String createIndexLocalID(String tableName) {
            return createIndex(tableName, COLUMN_LOCAL_ID);
        }

        public static String createIndexLocalIDLong(String tableName) {
            return createIndex(tableName, COLUMN_LOCAL_ID_LONG);
        }

        public static String createIndexCloudID(String tableName) {
            return createIndex(tableName, COLUMN_CLOUD_ID);
        }

        public static String createIndexDlnaID(String tableName) {
            return createIndex(tableName, COLUMN_DLNA_ID);
        }

        public static String createIndexShareID(String tableName) {
            return createIndex(tableName, COLUMN_SHARE_ID);
        }

        public static void dropIndex(SQLiteDatabase db) {
            for (String[] index : INDEXES) {
                db.execSQL("DROP INDEX IF EXISTS " + indexName(index[0], index[1]));
            }
        }

        public static void dropOriginalTableIndex(SQLiteDatabase db) {
            for (String[] index : ORIGINAL_TABLE_INDEXES) {
                db.execSQL("DROP INDEX IF EXISTS " + indexName(index[0], index[1]));
            }
        }
    }

    /** One cached thumbnail: its bytes and the rotation to apply. */
    public static class Thumb {
        public byte[] data;
        public int orientation;
    }

    private final ContentResolver mResolver;
    private final int mAppType;

    /**
     * appType picks the table family: 0 music, 1 video, 2 photo.
     */
    public ThumbsDBManager(Context context, int appType) {
        mResolver = context.getContentResolver();
        mAppType = appType;
    }

    private static Uri getTableUri(int appType, int table) {
        String family = appType == 0 ? "music" : (appType == 1 ? "video" : "photo");
        return Uri.parse("content://" + AUTHORITY + "/DBThumbs_" + family + TABLE_SUFFIX[table]);
    }

    /**
     * Removes every cloud and shared-item thumbnail (sign-out clean-up).
     */
    public static void deleteAllCloudThumbs(ContentResolver resolver, int appType) {
        delete(resolver, getTableUri(appType, TABLE_CLOUD), null, null);
        delete(resolver, getTableUri(appType, TABLE_SHARE), null, null);
    }

    public void deleteLocalThumbnail(long localId) {
        delete(mResolver, getTableUri(mAppType, TABLE_LOCAL), COLUMN_LOCAL_ID_LONG + "=?",
                new String[] { String.valueOf(localId) });
    }

    public void deleteCloudthumbnail(String objectId) {
        if (objectId != null) {
            delete(mResolver, getTableUri(mAppType, TABLE_CLOUD), COLUMN_CLOUD_ID + "=?", new String[] { objectId });
        }
    }

    /**
     * Removes the camera-roll (PicStream) thumbnails that were fetched from the given URL.
     */
    public void deleteCRSthumbnail(String url) {
        if (url != null) {
            delete(mResolver, getTableUri(mAppType, TABLE_CLOUD), COLUMN_URL + "=?", new String[] { url });
        }
    }

    public void insertCloudThumbnail(String objectId, String thumbKey, byte[] data, int orientation) {
        insertThumb(TABLE_CLOUD, objectId, -1, null, thumbKey, data, orientation);
    }

    /**
     * Looks a thumbnail up by its key (the key column of the table, or the MediaStore id for local
     * thumbnails when localId is positive) and size key. Returns null when there is none.
     */
    public Thumb getThumb(int table, String key, long localId, String thumbKey) {
        String keySelection = keySelection(table, key, localId);
        if (keySelection == null) {
            return null;
        }
        Thumb thumb = null;
        Cursor c = null;
        try {
            c = mResolver.query(getTableUri(mAppType, table), new String[] { COLUMN_THUMB, COLUMN_ORIENTATION },
                    keySelection + " AND " + COLUMN_THUMB_KEY + "=?", keyArgs(table, key, localId, thumbKey),
                    COLUMN_ID + " DESC");
            if (c != null && c.moveToFirst()) {
                thumb = new Thumb();
                thumb.data = c.getBlob(0);
                thumb.orientation = c.getInt(1);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getThumb failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return thumb;
    }

    /**
     * Stores one size of a thumbnail, replacing the same size stored before under the same key.
     */
    public void insertThumb(int table, String key, long localId, String url, String thumbKey, byte[] data,
            int orientation) {
        String keySelection = keySelection(table, key, localId);
        if (keySelection == null || data == null) {
            return;
        }
        Uri uri = getTableUri(mAppType, table);
        delete(mResolver, uri, keySelection + " AND " + COLUMN_THUMB_KEY + "=?", keyArgs(table, key, localId, thumbKey));
        ContentValues values = new ContentValues();
        if (table == TABLE_LOCAL) {
            values.put(COLUMN_LOCAL_ID, key);
            values.put(COLUMN_LOCAL_ID_LONG, localId);
        } else {
            values.put(TABLE_KEY_COLUMN[table], key);
            values.put(COLUMN_URL, url);
        }
        values.put(COLUMN_THUMB_KEY, thumbKey);
        values.put(COLUMN_ORIENTATION, orientation);
        values.put(COLUMN_THUMB, data);
        values.put(COLUMN_DATE_ADDED, System.currentTimeMillis());
        try {
            mResolver.insert(uri, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "insertThumb failed: " + e.getMessage());
        }
    }

    /**
     * Rotation stored for a thumbnail, matched by key (or, for remote tables, by URL); 0 when no
     * thumbnail is cached.
     */
    public int getOrientation(int table, String key, long localId) {
        String selection = orientationSelection(table, key, localId);
        if (selection == null) {
            return 0;
        }
        int orientation = 0;
        Cursor c = null;
        try {
            c = mResolver.query(getTableUri(mAppType, table), new String[] { COLUMN_ORIENTATION }, selection,
                    orientationArgs(table, key, localId), COLUMN_ID + " DESC");
            if (c != null && c.moveToFirst()) {
                orientation = c.getInt(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getOrientation failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return orientation;
    }

    /**
     * Sets the rotation of every stored size of a thumbnail.
     */
    public void updateOrientation(int table, String key, long localId, int orientation) {
        String selection = orientationSelection(table, key, localId);
        if (selection == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORIENTATION, orientation);
        try {
            mResolver.update(getTableUri(mAppType, table), values, selection, orientationArgs(table, key, localId));
        } catch (RuntimeException e) {
            Log.w(TAG, "updateOrientation failed: " + e.getMessage());
        }
    }

    /**
     * Deletes the older copies of cloud thumbnails stored more than once for the same object and
     * size, and returns how many rows were deleted.
     */
    public int deleteDuplicateCloudThumbs() {
        Uri uri = getTableUri(mAppType, TABLE_CLOUD);
        ArrayList<String> duplicateIds = new ArrayList<String>();
        Cursor c = null;
        try {
            c = mResolver.query(uri, new String[] { COLUMN_ID, COLUMN_CLOUD_ID, COLUMN_THUMB_KEY }, null, null,
                    COLUMN_ID + " DESC");
            HashSet<String> seen = new HashSet<String>();
            if (c != null && c.moveToFirst()) {
                do {
                    String identity = c.getString(1) + "\n" + c.getString(2);
                    if (!seen.add(identity)) {
                        duplicateIds.add(String.valueOf(c.getLong(0)));
                    }
                } while (c.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "deleteDuplicateCloudThumbs failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        int deleted = 0;
        for (String rowId : duplicateIds) {
            deleted += delete(mResolver, uri, COLUMN_ID + "=?", new String[] { rowId });
        }
        return deleted;
    }

    private static String keySelection(int table, String key, long localId) {
        if (table == TABLE_LOCAL && localId > 0) {
            return COLUMN_LOCAL_ID_LONG + "=?";
        }
        return key == null ? null : TABLE_KEY_COLUMN[table] + "=?";
    }

    private static String[] keyArgs(int table, String key, long localId, String thumbKey) {
        return new String[] { keyArg(table, key, localId), thumbKey };
    }

    private static String keyArg(int table, String key, long localId) {
        return table == TABLE_LOCAL && localId > 0 ? String.valueOf(localId) : key;
    }

    private static String orientationSelection(int table, String key, long localId) {
        String selection = keySelection(table, key, localId);
        if (selection != null && table != TABLE_LOCAL) {
            selection = "(" + selection + " OR " + COLUMN_URL + "=?)";
        }
        return selection;
    }

    private static String[] orientationArgs(int table, String key, long localId) {
        if (table == TABLE_LOCAL) {
            return new String[] { keyArg(table, key, localId) };
        }
        return new String[] { key, key };
    }

    private static int delete(ContentResolver resolver, Uri uri, String selection, String[] args) {
        try {
            return resolver.delete(uri, selection, args);
        } catch (RuntimeException e) {
            Log.w(TAG, "delete failed on " + uri + ": " + e.getMessage());
            return 0;
        }
    }
}

/*
 * Defines the shareitem table served by a content provider at AUTHORITY, with its schema, its
 * column names and the ShareItem row type that maps a cursor row to fields and back to
 * ContentValues. Static helpers delete rows by comp_id, delete all rows, and insert lists in
 * chunks of at most BULK_INSERT_LIMIT. updateDataToDB reconciles the table with an incoming list
 * keyed on comp_id: matching rows are updated in one batch, rows whose comp_id is absent from the
 * list are deleted, and the leftover list entries are bulk inserted. getShareItems reads rows back
 * as AcerShareMetadata.
 */
package com.galdador.c5photo.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.aop.debug.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareItemDBManager {
    private static final String TAG = "ShareItemDBManager";
    /**
     * Used both to build SHAREITEM_TABLE_URI and as the authority for applyBatch in
     * updateDataToDB, so it has to match the provider that serves the table.
     */
    public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";
    public static final Uri SHAREITEM_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/shareitem");
    
    /**
     * Upper size of each bulkInsert call; bulkInsertDB splits longer lists into slices of this
     * many rows.
     */
    private static final int BULK_INSERT_LIMIT = 200;
    
    public static final String SHARE_ITEM_TABLE_NAME = "shareitem";
    /**
     * IF NOT EXISTS lets this run against an existing database without failing; is_removed
     * defaults to 0 when an insert omits it.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + "shareitem (_id INTEGER PRIMARY KEY, "
            + "comp_id INTEGER, "
            + "share_account TEXT, "
            + "file_name TEXT, "
            + "album_name TEXT, "
            + "share_album_id TEXT, "
            + "cloud_object_id TEXT, "
            + "cloud_album_id TEXT, "
            + "format TEXT, "
            + "external_format TEXT, "
            + "date TEXT, "
            + "resolution TEXT, "
            + "file_size INTEGER, "
            + "duration TEXT, "
            + "orientation INTEGER, "
            + "recipient_list TEXT, "
            + "recipient_count INTEGER, "
            + "content_url TEXT, "
            + "thumbnail_url TEXT, "
            + "stored_name TEXT, "
            + "is_removed INTEGER DEFAULT 0)";
    
    /**
     * Format string whose %s takes a table name, e.g. String.format(SQL_DROP_TABLE,
     * SHARE_ITEM_TABLE_NAME).
     */
    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";

    /**
     * Column names used by ShareItem and the update selection; each value must equal a column in
     * CREATE_TABLE_SQL, and SHAREER_ACCOUNT maps to share_account.
     */
    public static class AcerShareItemTableColumns {
        public static final String ID = "_id";
        public static final String COMP_ID = "comp_id";
        public static final String SHAREER_ACCOUNT = "share_account";
        public static final String FILE_NAME = "file_name";
        public static final String ALBUM_NAME = "album_name";
        public static final String SHARE_ALBUM_ID = "share_album_id";
        public static final String CLOUD_OBJECT_ID = "cloud_object_id";
        public static final String CLOUD_ALBUM_ID = "cloud_album_id";
        public static final String FORMAT = "format";
        public static final String EXTERNAL_FORMAT = "external_format";
        public static final String DATE = "date";
        public static final String RESOLUTION = "resolution";
        public static final String FILE_SIZE = "file_size";
        public static final String DURATION = "duration";
        public static final String ORIENTATION = "orientation";
        public static final String RECIPIENT_LIST = "recipient_list";
        public static final String RECIPIENT_COUNT = "recipient_count";
        public static final String CONTENT_URL = "content_url";
        public static final String THUMBNAIL_URL = "thumbnail_url";
        public static final String STORED_NAME = "stored_name";
        public static final String IS_REMOVED = "is_removed";
    }
    
    public static class ShareItem {
        public long _id = 0l;
        public long comp_id = 0l;
        public String share_account;
        public String file_name;
        public String album_name;
        public String share_album_id;
        public String cloud_object_id;
        public String cloud_album_id;
        public String format;
        public String external_format;
        public String date;
        public String resolution;
        public long file_size;
        public String duration;
        public int orientation;
        public String recipient_list;
        public int recipient_count;
        public String content_url;
        public String thumbnail_url;
        public String stored_name;
        public int is_removed;
        
        /**
         * Each column lookup uses getColumnIndexOrThrow, so a cursor lacking any of these columns
         * throws IllegalArgumentException instead of returning false; when every column is present
         * the result is always true.
         */
        public boolean parseFromColTable(Cursor cursor) {
            _id = cursor.getLong(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.ID));
            comp_id = cursor.getLong(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.COMP_ID));
            share_account = cursor.getString(
                    cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.SHAREER_ACCOUNT));
            file_name = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.FILE_NAME));
            album_name = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.ALBUM_NAME));
            share_album_id = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.SHARE_ALBUM_ID));
            cloud_object_id = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.CLOUD_OBJECT_ID));
            cloud_album_id = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.CLOUD_ALBUM_ID));
            format = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.FORMAT));
            external_format = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.EXTERNAL_FORMAT));
            date = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.DATE));
            resolution = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.RESOLUTION));
            file_size = cursor.getLong(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.FILE_SIZE));
            duration = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.DURATION));
            orientation = cursor.getInt(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.ORIENTATION));
            recipient_list = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.RECIPIENT_LIST));
            recipient_count = cursor.getInt(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.RECIPIENT_COUNT));
            content_url = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.CONTENT_URL));
            thumbnail_url = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.THUMBNAIL_URL));
            stored_name = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.STORED_NAME));
            is_removed = cursor.getInt(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.IS_REMOVED));

            return true;
        }
        
        /**
         * Writes every field including _id, so a ShareItem left at its default carries _id 0 into
         * an insert rather than leaving the key for the table to assign.
         */
        public ContentValues genContentValues() {
            ContentValues result = new ContentValues();
            result.put(AcerShareItemTableColumns.ID, _id);
            result.put(AcerShareItemTableColumns.COMP_ID, comp_id);
            
            result.put(AcerShareItemTableColumns.SHAREER_ACCOUNT, share_account);
            result.put(AcerShareItemTableColumns.FILE_NAME, file_name);
            result.put(AcerShareItemTableColumns.ALBUM_NAME, album_name);
            result.put(AcerShareItemTableColumns.SHARE_ALBUM_ID, share_album_id);
            result.put(AcerShareItemTableColumns.CLOUD_OBJECT_ID, cloud_object_id);
            result.put(AcerShareItemTableColumns.CLOUD_ALBUM_ID, cloud_album_id);
            result.put(AcerShareItemTableColumns.FORMAT, format);
            result.put(AcerShareItemTableColumns.EXTERNAL_FORMAT, external_format);
            result.put(AcerShareItemTableColumns.DATE, date);
            result.put(AcerShareItemTableColumns.RESOLUTION, resolution);
            result.put(AcerShareItemTableColumns.FILE_SIZE, file_size);
            result.put(AcerShareItemTableColumns.DURATION, duration);
            result.put(AcerShareItemTableColumns.ORIENTATION, orientation);
            result.put(AcerShareItemTableColumns.RECIPIENT_LIST, recipient_list);
            result.put(AcerShareItemTableColumns.RECIPIENT_COUNT, recipient_count);
            result.put(AcerShareItemTableColumns.CONTENT_URL, content_url);
            result.put(AcerShareItemTableColumns.THUMBNAIL_URL, thumbnail_url);
            result.put(AcerShareItemTableColumns.STORED_NAME, stored_name);
            result.put(AcerShareItemTableColumns.IS_REMOVED, is_removed);
            
            return result;
        }
    }
    
    /**
     * Consumes the caller's list: each slice is removed from Datas after being sent, so the list
     * is empty on return. The return value sums the counts the provider reports, and a short count
     * is only logged. A null uri, a null list or an empty list returns 0.
     */
    private static int bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> Datas) {
        int result = 0;
        int hr = 0;
        if (uri == null || Datas == null || Datas.size() <= 0) {
            Log.d(TAG, "fail to bulk insert for bad parameters");
            return 0;
        }
        while (Datas.size() > 0) {
            int bulkInsetSize = 0;
            // For 450 entries this gives slices of 200, 200 and 50.
            if (Datas.size() >= BULK_INSERT_LIMIT) {
                bulkInsetSize = BULK_INSERT_LIMIT;
            } else {
                bulkInsetSize = Datas.size();
            }

            // subList is a view of Datas, so it is copied to an array before the leading entries
            // are removed below.
            List<ContentValues> insertList = Datas.subList(0, bulkInsetSize);
            hr = context.getContentResolver().bulkInsert(
                    uri, insertList.toArray(new ContentValues[bulkInsetSize]));
            if (hr != bulkInsetSize) {
                Log.d(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + bulkInsetSize + ", actual: " + hr);
            }
            result += hr;
            for (int i = 0; i < bulkInsetSize; i++) {
                Datas.remove(0);
            }
        }
        return result;
    }
    
    public static int deleteItemByCompId(Context context, long compId) {
        // compId is a long concatenated as digits, so every row carrying that comp_id is deleted
        // and the provider's deleted-row count is returned.
        String whereCause = AcerShareItemTableColumns.COMP_ID + "=" + compId;
        return context.getContentResolver().delete(SHAREITEM_TABLE_URI, whereCause, null);
    }
    
    public static int deleteItemByCompIds(Context context, ArrayList<Long> compIds) {
        String whereCause = genWhereInLong(AcerShareItemTableColumns.COMP_ID, compIds);
        return context.getContentResolver().delete(SHAREITEM_TABLE_URI, whereCause, null);
    }
    
    /**
     * Builds a SQL IN clause from the ids, e.g. field comp_id with [3, 7, 9] gives "comp_id in (3,
     * 7, 9)"; an empty list gives "comp_id in ()" and a null list throws NullPointerException at
     * ids.size().
     */
    private static String genWhereInLong(String field, ArrayList<Long> ids) {
        StringBuilder temp = new StringBuilder();
        temp.append(field);
        temp.append(" in (");
        int nsize = ids.size();
        for (int i = 0; i < nsize; i++) {
            String idstr = String.valueOf(ids.get(i));
            temp.append(idstr);
            if (i != nsize - 1) {
                temp.append(", ");
            }
        }
        temp.append(")");
        return temp.toString();
    }
    
    public static void cleanUpDB(Context context) {
        // Null selection and arguments, which by ContentResolver convention address every row of
        // the table.
        int hr = context.getContentResolver().delete(SHAREITEM_TABLE_URI, null, null);
        L.d(TAG, "delete all hr=" + hr);
    }
    
    /**
     * Reconciles the table with metaDatas by comp_id and mutates the list: entries used for
     * updates are removed, and whatever remains is handed to bulkInsertDB, which empties it. A
     * null context or list returns 0; otherwise the result counts inserted rows, not updated ones.
     * Example: the table holds comp_ids 1, 2, 3 and the list holds 2, 3, 4; 2 and 3 are updated,
     * row 1 is deleted and 4 is inserted, returning 1 if the provider reports that insert.
     */
    public int updateDataToDB(Context context, ArrayList<ContentValues> metaDatas) {
        int hr = 0;
        if (context != null && metaDatas != null) {
            ArrayList<String> compIds = new ArrayList<String>();
            HashMap<String, ShareItem> dbMetaDatas = new HashMap<String, ShareItemDBManager.ShareItem>();
            
            Cursor cursor = null;
            try {
                
                // Loads all rows, keyed by comp_id as a decimal string so they can be compared
                // with String.valueOf of the incoming COMP_ID value.
                cursor = context.getContentResolver().query(SHAREITEM_TABLE_URI, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ShareItem dbData = new ShareItem();
                        if (dbData.parseFromColTable(cursor)) {
                            String key = String.valueOf(dbData.comp_id);
                            dbMetaDatas.put(key, dbData);
                            compIds.add(key);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read nulls compIds, which skips both the update and delete steps, so
                // every incoming entry goes to bulk insert.
                compIds = null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // An empty table also skips this block, leaving the full list to be inserted.
            if (compIds != null && dbMetaDatas != null
                    && compIds.size() > 0) {//check data base length
                L.d(TAG, "get db item size=" + compIds.size() + ", metadata list size=" + metaDatas.size());
                ArrayList<ContentProviderOperation> batchOp = new ArrayList<ContentProviderOperation>();
                int mataItemsSize = metaDatas.size();
                if (mataItemsSize > 0) {
                    // Walks backwards so metaDatas.remove(i) only shifts entries that were already
                    // visited.
                    for (int i = mataItemsSize - 1; i >= 0; i--) {
                        ContentValues value = metaDatas.get(i);
                        if (value == null) {
                            continue;
                        }
                        // String.valueOf turns a missing COMP_ID into "null", which never equals a
                        // stored key, so such an entry ends up inserted.
                        String compId = String.valueOf(value
                                .get(ShareItemDBManager.AcerShareItemTableColumns.COMP_ID));
                        // Removing the key from compIds after the first match means a second
                        // incoming entry with the same comp_id is not updated; since the walk is
                        // backwards, the later entry updates the row and the earlier one stays in
                        // the list and is inserted.
                        if (compIds.contains(compId)) {
                            compIds.remove(compId);
                            dbMetaDatas.remove(compId);
                            batchOp.add(
                                    ContentProviderOperation
                                    .newUpdate(SHAREITEM_TABLE_URI)
                                    .withSelection(AcerShareItemTableColumns.COMP_ID + " = ?",
                                            new String[] { compId })
                                    .withValues(value).build());
                            metaDatas.remove(i);
                        }
                    }

                }
                L.d(TAG, "update item size=" + batchOp.size() + ", insert list size=" + metaDatas.size());
                try {
                    // Remote or operation failures are only printed; the method still goes on to
                    // delete and insert.
                    context.getContentResolver().applyBatch(ShareItemDBManager.AUTHORITY,
                            batchOp);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

                // Rows whose comp_id matched nothing in the incoming list are left in dbMetaDatas
                // and removed one comp_id at a time.
                if (dbMetaDatas.size() > 0) {//delete item remove in cloud
                    batchOp.clear();
                    for (ShareItem item : dbMetaDatas.values()) {
                        long comp_id = item.comp_id;
                        deleteItemByCompId(AcerShareManager.getActivity(), item.comp_id);
                    }
                }
            }
            // Runs whether or not the update step happened, inserting new entries and, when the
            // table was empty or unreadable, the whole list.
            if (metaDatas.size() > 0) {
                hr = bulkInsertDB(context, SHAREITEM_TABLE_URI, metaDatas);
                L.d(TAG, "insert to db success=" + hr);
            }
        }
        return hr;
    }
    
    /**
     * Returns null for a null context or when the query throws, an empty list when the table has
     * no rows, and otherwise one AcerShareMetadata per row whose parseFromColTable returned true.
     */
    public ArrayList<AcerShareMetadata> getShareItems(Context context) {
        ArrayList<AcerShareMetadata> itemList = null;
        if (context != null) {
            itemList = new ArrayList<AcerShareMetadata>();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(SHAREITEM_TABLE_URI, null, null, null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AcerShareMetadata metadata = new AcerShareMetadata();
                        if (metadata.parseFromColTable(cursor)) {
                            itemList.add(metadata);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                itemList = null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        
        return itemList;
    }
}

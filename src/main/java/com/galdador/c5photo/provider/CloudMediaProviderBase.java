/*
 * Exposes one SQLite database through a ContentProvider, where the last path segment of each URI
 * names the table to read or write. A fixed index table, psn_media_table, maps a psn_id and
 * category to a per-id media table name. Querying that index creates the media table and its index
 * row when none is found, and registers each listed name with the shared static UriMatcher. Each
 * data method checks its URI against that matcher and, on a miss, reloads every name from the
 * index before failing with IllegalArgumentException. The nested helper creates the index table
 * and migrates each listed table when the schema version changes.
 */
package com.galdador.c5photo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * The data methods are synchronized on the provider instance, so calls on one instance run one at
 * a time, while the matcher, prefix and content type are static and shared by every instance.
 */
public class CloudMediaProviderBase extends ContentProvider {
    /**
     * Sentinel passed as sortOrder to query: selection is then run as a complete raw SQL
     * statement, with any limit query parameter appended to it.
     */
    public static final String SQL_SYNTAX = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
    /**
     * Sentinel sortOrder that makes query run selection through execSQL; no cursor is built, so
     * that call returns null.
     */
    public static final String SQL_DROP_TABLE = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";
    /**
     * Sentinel sortOrder that skips the is_deleted = 0 filter; query clears sortOrder to null
     * first, so the sentinel is never used as an ORDER BY clause.
     */
    public static final String SQL_INCLUDE_DELETED_ITEM = "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8";
    private static final String TAG = "CloudMediaProviderBase";
    /**
     * Match code for the index table; media tables are registered with code 0, and callers only
     * compare the result with NO_MATCH, so the code value itself is never read.
     */
    private static final int PSN_TABLE = 1;
    /**
     * Entries are only ever added, never removed, so once a table name is registered it matches
     * for the life of the process.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Null until setApplicationData runs; query passes it to getTableName when it has to build a
     * new media table name.
     */
    private static String sTablePrefix = null;
    private static String sContentType = null;
    /**
     * Static despite its prefix; assigned in onCreate and used for every later addURI call.
     */
    private static String mAuthority = null;
    private DatabaseHelper mDbHelper;
    
    /**
     * Both values go into static fields, so the most recent call, from any instance, decides the
     * prefix and type for all of them.
     */
    protected void setApplicationData(String tablePrefix,
            String contentType) {
        sTablePrefix = tablePrefix;
        sContentType = contentType;
    }

    /**
     * Deletes matching rows from the table named by the URI; an SQLException is logged and
     * reported as 0 rows, so callers cannot tell a failure from an empty match.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {        
        // A miss may only mean the table was created after the matcher was last filled, so the
        // names are reloaded from the index table before the URI is rejected.
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() == false) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        String tableName = uri.getLastPathSegment();

        try {
            count = db.delete(tableName, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }
        // Observers are told only when a row actually went away, which avoids needless requeries.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return sContentType;
    }

    /**
     * Inserts the whole array inside one transaction and returns how many rows were written; null
     * entries and failed rows are logged and skipped instead of ending the batch. For example,
     * three values with one null entry and two good rows return 2.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        L.i(TAG, "");
        
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() == false) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        String tableName = uri.getLastPathSegment();
        int result = 0;
        
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (ContentValues temp: values) {
                if (temp == null) {
                    L.e(TAG, "values is null");
                } else {
                    // SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
                    // which is why the row id is checked here.
                    long rowId = db.insert(tableName, null, temp);
                    if (rowId >= 0) {
                        result++;
                    } else {
                        L.e(TAG, "bulkInsert() : Insert data to database failed.");
                    }
                }
            }
            // Reached only when no SQLException escaped the loop; an exception skips this call, so
            // the transaction is not marked successful.
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
            e.printStackTrace();
        } finally {
            // Sits in finally so it runs whether the loop finished or threw.
            Sys.dbEndTransactionWithProtection(db);
        }

        L.i(TAG, "result = " + result);
        // One notification covers the whole batch, sent only when at least one row was inserted.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() == false) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // A null values argument is replaced with an empty set before the insert.
        if (values == null) {
            values = new ContentValues();
        }

        long rowId = -1;
        
        String tableName = uri.getLastPathSegment();

        try {
            rowId = db.insert(tableName, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }

        // On success the id is appended, so table URI .../psn_media_table with new row 42 gives
        // .../psn_media_table/42, and observers of that item URI are notified.
        if (rowId > 0) {
            result = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        mAuthority = "com.galdador.c5photo.provider.CloudMediaProvider";
        sUriMatcher.addURI(mAuthority, 
                "psn_media_table", PSN_TABLE);
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() == false) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        String tableName = uri.getLastPathSegment();

        Cursor c = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        // An optional limit query parameter, so ?limit=20 becomes " limit 20" in raw mode or the
        // builder's limit otherwise.
        String limit = uri.getQueryParameter("limit");

        try {
            if (SQL_SYNTAX.equals(sortOrder)) {
                // selection holds a raw SQL statement
                if (limit != null) {
                    selection += (" limit " + limit);
                }
                
                // No bind arguments are passed, so selectionArgs is ignored in raw mode.
                c = db.rawQuery(selection, null);
                if (c == null) {
                    return c;
                }
                
            } else if (SQL_DROP_TABLE.equals(sortOrder)) {
                db.execSQL(selection);
            } else {
                // use SQLiteQueryBuilder to query
                String groupBy = uri.getQueryParameter("groupBy");

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(tableName);
                
                // Don't filter is_deleted column if want querying cloud cursor
                if (SQL_INCLUDE_DELETED_ITEM.equals(sortOrder)) {
                    L.i(TAG, "Querying cloud content skip is_delete column.");
                    sortOrder = null;
                } else {
                    // The filter is added only for tables other than the index table whose names
                    // contain neither col_ nor album_relation_; selection "psn_id=?" then becomes
                    // "psn_id=? AND is_deleted = 0".
                    if (!tableName.equals("psn_media_table") 
                            && !tableName.contains("col_")
                            && !tableName.contains("album_relation_")){
                        // only filter out the deleted items
                        selection = genSelectionFilterDelete(selection);
                    }
                }
                
                c = qb.query(db, projection, selection, selectionArgs,
                                groupBy, null, sortOrder, limit);
                
                if (c == null) {
                    return c;
                }

                // Queries on the index table double as a lookup-or-create step for one id's media
                // table and as a way to refresh the matcher.
                if (tableName.equals("psn_media_table")) { 

                    // No index row was found for the given arguments, so the media table may need
                    // to be created.
                    if (c.getCount() == 0) {
                        // Not query tables which are not created (when upgrade db)
                        if (selectionArgs == null || selectionArgs.length == 0) {
                            return c;
                        }
                        // The first selection argument is read as the psn id and the optional
                        // second as the category, so a caller's selection must bind them in that
                        // order; the category must be an integer string and defaults to 0.
                        String psnId = selectionArgs[0];
                        // if can't find target psnId table then create it
                        if (psnId != null) {
                            String mediaTable;
                            int category = 0;
                            if (selectionArgs.length > 1 && selectionArgs[1] != null) {
                                category = Integer.parseInt(selectionArgs[1]);
                            }
                            mediaTable = CloudMediaManager.PsnMediaTable.getTableName(sTablePrefix, psnId, category);

                            SQLiteDatabase writeDb = mDbHelper.getWritableDatabase();
                            // Category 0 gets a photo table and its indexes, 1 a collection table
                            // and its indexes, 3 the table SQL from PicStreamColumnsBase, and any
                            // other value, such as 2, a relation table.
                            if (category == 0) {
                                writeDb.execSQL(CloudMediaManager.PhotoCloudMediaTable.createTableSql(mediaTable));
                                CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, mediaTable);
                            } else if (category == 1) {
                                writeDb.execSQL(CloudMediaManager.PhotoCollectionTable.createTableSql(mediaTable));
                                CloudMediaManager.CollectionColumnsBase.createIndexSql(db, mediaTable);
                            } else if (category == 3) {
                                writeDb.execSQL(CloudMediaManager.PicStreamColumnsBase.createTableSql(mediaTable));
                            } else {
                                writeDb.execSQL(CloudMediaManager.PhotoRelationTable.createTableSql(mediaTable));
                            }
                            // Recording the new table in the index lets later queries and
                            // updateUriMatcher find and register it.
                            ContentValues cv = new ContentValues();
                            cv.put("psn_id", psnId);
                            cv.put("media_table_name", mediaTable);
                            cv.put("category", category);

                            if (writeDb.insert("psn_media_table", null, cv) > 0) {
                                // The new name is registered, then the index is queried again so
                                // the returned cursor holds the row just inserted; this second
                                // query passes no groupBy or limit.
                                sUriMatcher.addURI(mAuthority, mediaTable, 0);
                                // db is readable; need to requery
                                c.close();
                                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                            } else {
                                L.e(TAG, "insert PsnMediaTable failed"); 
                            }
                        } else {
                            L.e(TAG, "psnId: " + psnId); 
                        }
                    } else {
                        // Every non-empty name in the result is registered so later calls on those
                        // table URIs match.
                        if (c.moveToFirst()) {
                            do {
                                String mediaTable;
                                int index = c.getColumnIndex("media_table_name");

                                mediaTable = c.getString(index);
                                if (mediaTable != null && mediaTable.length() != 0) {
                                    sUriMatcher.addURI(mAuthority, mediaTable, 0);
                                }
                            } while (c.moveToNext());
                            // Rewinds to before the first row so a caller's first moveToNext lands
                            // on row 0.
                            c.moveToPosition(-1);
                        } 
                    }
                } 
            } 
        } catch (SQLException e) {
            Log.e(TAG, "query SQLException! uri = " + uri);
            e.printStackTrace();
        } 

        if (c != null) {
            // Binding the cursor to the URI lets a later notifyChange on that URI reach whoever
            // holds the cursor.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }
    
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            if (updateUriMatcher() == false) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        String tableName = uri.getLastPathSegment();

        try {
            count = db.update(tableName, values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        } 
        
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Reads every media_table_name from the index table and registers each non-empty one; returns
     * true when at least one name was added, and false when the index is empty or holds only empty
     * names.
     */
    private boolean updateUriMatcher()
    {
        boolean result = false; 
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        qb.setTables("psn_media_table");

        Cursor c = null;
        try {
            c = qb.query(db, 
                    new String[] {"media_table_name"},
                    null, null, null, null, null);
            if (c == null) {
                L.e(TAG, "cursor is null!");
            } else {
                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);
                        if (mediaTable != null && mediaTable.length() != 0) {
                            sUriMatcher.addURI(mAuthority, mediaTable, 0);
                            result = true;
                            L.i(TAG, "add uri: " + mediaTable);
                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when the query or iteration
            // throws.
            if (c != null && c.isClosed() == false) {
                c.close();
            }
        } 
        return result;
    }
    
    /**
     * Appends the is_deleted = 0 condition: null gives "is_deleted = 0", and "psn_id=5" gives
     * "psn_id=5 AND is_deleted = 0".
     */
    public static String genSelectionFilterDelete(String selection) {

        if (selection == null) {
            selection = "is_deleted"
                + " = 0";
        } else {
            selection += " AND " + "is_deleted"
                + " = 0";
        }
        return selection;
    }

    /**
     * Owns the schema of cloudMedia.db: onCreate makes only the index table, and media tables are
     * created on demand by query.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "cloudMedia.db";
        /**
         * Changing this number makes the platform call onUpgrade or onDowngrade with the stored
         * and new versions the next time the database is opened.
         */
        private static final int DATABASE_VERSION = 11;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS psn_media_table (_id INTEGER PRIMARY KEY, psn_id INTEGER, media_table_name TEXT, category INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion == 1 && newVersion == 2) {

                upgradeCloudTableVersion1to2(db);
                
            } else if (oldVersion == 5 && newVersion == 7) {
                
                addIsDeletedColumn(db);
                
            } else if (oldVersion == 5 && newVersion == 8) {
                
                addIsDeletedColumn(db);
                addCategoryColumn(db);
        
            } else if (oldVersion == 7 && newVersion == 8) {
                
                addCategoryColumn(db);
        
            } else if (oldVersion == 8 && newVersion == 9) {
                addNewColumnForAcer30(db);
        
            } else if (oldVersion == 9 && newVersion == 10) {
                addNewColumnForAllPhotoView(db);

            } else if (oldVersion == 10 && newVersion == 11) {
                addNewColumnForVersion11(db);

            } else if (oldVersion != newVersion) {
                
                deleteAllPsnTables(db);
                upgradePsnIndexTable(db);
            }
        }
        
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            deleteAllPsnTables(db);
            upgradePsnIndexTable(db);
        }

        /**
         * Drops and recreates the index table, leaving it empty; deleteAllPsnTables must run first
         * because it reads the table names from this index.
         */
        private void upgradePsnIndexTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS psn_media_table");
            db.execSQL("CREATE TABLE IF NOT EXISTS psn_media_table (_id INTEGER PRIMARY KEY, psn_id INTEGER, media_table_name TEXT, category INTEGER DEFAULT 0)");
        }
            
        /**
         * Adds a download_order column, default 0, to each listed media table and then builds that
         * table's indexes.
         */
        private void upgradeCloudTableVersion1to2(SQLiteDatabase db) {
            
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, 
                        new String[] {"media_table_name"},
                        null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);
                        if (mediaTable != null && mediaTable.length() != 0) {
                            L.i(TAG, "upgrade cloud table: " + mediaTable);
                            db.execSQL("ALTER TABLE " + mediaTable + 
                                    " ADD download_order" + 
                                    " INTEGER DEFAULT 0");
                            CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, mediaTable);
                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && c.isClosed() == false) {
                    c.close();
                }
            }
        }

        /**
         * Adds the category column, default 0, to the index table, so existing rows read as
         * category 0.
         */
        private void addCategoryColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE psn_media_table" + 
                    " ADD category INTEGER DEFAULT 0");
        }

        /**
         * Adds an is_deleted column, default 0, to every listed media table, so existing rows
         * count as not deleted and pass the query filter.
         */
        private void addIsDeletedColumn(SQLiteDatabase db) {
            
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, 
                        new String[] {"media_table_name"},
                        null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);
                        if (mediaTable != null && mediaTable.length() != 0) {
                            L.i(TAG, "add is_deleted column to cloud table: " + mediaTable);
                            db.execSQL("ALTER TABLE " + mediaTable + 
                                    " ADD is_deleted" + 
                                    " INTEGER DEFAULT 0");
                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && c.isClosed() == false) {
                    c.close();
                }
            }
        }

        /**
         * Drops every table listed in the index and its indexes; names containing col_ use the
         * collection index removal, all others the media one.
         */
        private void deleteAllPsnTables(SQLiteDatabase db) {
            
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, 
                        new String[] {"media_table_name"},
                        null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        String mediaTable = c.getString(0);
                        if (mediaTable != null && mediaTable.length() != 0) {
                            L.i(TAG, "upgrade cloud table: " + mediaTable);
                            db.execSQL("DROP TABLE IF EXISTS " + mediaTable);
                            if (mediaTable.contains("col_")) {
                                CloudMediaManager.CollectionColumnsBase.deleteIndexSql(db, mediaTable);
                            } else {
                                CloudMediaManager.CloudMediaColumnsBase.deleteIndexSql(db, mediaTable);
                            }
                            
                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && c.isClosed() == false) {
                    c.close();
                }
            }
        }

        /**
         * Category 0 tables get date_filter, special_format_flag and comp_id, and category 1
         * tables get direction; all are added without a declared type, which SQLite allows, and
         * other categories are left unchanged.
         */
        private void addNewColumnForAcer30(SQLiteDatabase db) {
            
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, 
                        new String[] {
                            "media_table_name",
                            "category"
                        },
                        null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        int category = c.getInt(1);

                        // Photo
                        if (category == 0) {
                            String mediaTable = c.getString(0);
                            if (mediaTable != null && mediaTable.length() != 0) {
                                L.i(TAG, "add DATE_FILTER, SPECIAL_FORMAT_FLAG, COMP_ID column to cloud table: " + mediaTable);
                                db.execSQL("ALTER TABLE " + mediaTable + 
                                        " ADD date_filter");
                                db.execSQL("ALTER TABLE " + mediaTable + 
                                        " ADD special_format_flag");
                                db.execSQL("ALTER TABLE " + mediaTable + 
                                        " ADD comp_id");
                            }
                        }
                        // Collection
                        if (category == 1) {
                            String mediaTable = c.getString(0);
                            if (mediaTable != null && mediaTable.length() != 0) {
                                L.i(TAG, "add DIRECTION column to table: " + mediaTable);
                                db.execSQL("ALTER TABLE " + mediaTable + 
                                        " ADD direction");
                            }

                        }
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && c.isClosed() == false) {
                    c.close();
                }
            }
        }

        /**
         * The selection limits this step to category 0 rows, so only photo tables gain the new
         * columns.
         */
        private void addNewColumnForAllPhotoView(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                String selection = "category=0";

                c = qb.query(db, 
                        new String[] {
                            "media_table_name",
                        },
                        selection, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        // Photo
                        String mediaTable = c.getString(0);
                        if (mediaTable != null && mediaTable.length() != 0) {
                            L.i(TAG, "add new column to cloud table: " + mediaTable + " for all photo view");
                            // picstream_title
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD picstream_title TEXT");
                            // thumbnail_url
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD thumbnail_url TEXT");
                            // full_resolution_url
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD full_resolution_url TEXT");
                            // low_resolution_url
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD low_resolution_url TEXT");
                            // original_device_id
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD original_device_id TEXT");
                            // local_id
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD local_id INTEGER");
                            // Existing rows hold NULL in the new local_id column, and SQLite lets
                            // a unique index hold many NULLs, so this index can be built on a
                            // table that already has data.
                            db.execSQL("CREATE UNIQUE INDEX ids_local_id_" + mediaTable + " ON "
                                    + mediaTable + "(local_id)");
                            // source
                            db.execSQL("ALTER TABLE " + mediaTable + " ADD source INTEGER DEFAULT 0");
                            // Every row that existed before the upgrade is marked with source 2,
                            // while rows inserted later take the column default 0.
                            db.execSQL("UPDATE " + mediaTable + " SET source=2");
                            L.i(TAG, "finish add new column to " + mediaTable);
                        }
                        
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && c.isClosed() == false) {
                    c.close();
                }
            }
            
        }

        /**
         * Adds is_deleted, default 0, to category 1 and category 2 tables; other categories are
         * left unchanged.
         */
        private void addNewColumnForVersion11(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");

            Cursor c = null;
            try {
                c = qb.query(db, 
                        new String[] {
                            "media_table_name",
                            "category"
                        },
                        null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                if (c.moveToFirst()) {
                    do {
                        int category = c.getInt(1);

                        // collection
                        if (category == 1) {
                            String mediaTable = c.getString(0);
                            if (mediaTable != null && mediaTable.length() != 0) {
                                L.i(TAG, "add is_delete column to album table: " + mediaTable);
                                db.execSQL("ALTER TABLE " + mediaTable +
                                        " ADD is_deleted INTEGER DEFAULT 0");
                            }
                        }
                        // relation
                        if (category == 2) {
                            String mediaTable = c.getString(0);
                            if (mediaTable != null && mediaTable.length() != 0) {
                                L.i(TAG, "add is_delete column to relation table: " + mediaTable);
                                db.execSQL("ALTER TABLE " + mediaTable +
                                        " ADD is_deleted INTEGER DEFAULT 0");
                            }
                        }

                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && c.isClosed() == false) {
                    c.close();
                }
            }
        }
    }

}

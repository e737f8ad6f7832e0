/*
 * Exposes a two-table SQLite store (items and albums) through a ContentProvider. attachInfo
 * registers each table twice in the UriMatcher, once as a directory path and once with a numeric
 * id, and also builds the database helper. Each match code is an index into mMappings, which gives
 * the table name, the MIME subtype and whether the URI names a single row. The CRUD methods
 * resolve the URI this way, run against the helper's database, log any SQLException instead of
 * throwing it, and notify resolver observers. All data methods are synchronized on the provider
 * instance.
 */
package com.galdador.c5photo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PinDbProvider extends ContentProvider {
    public static final String PIN_AUTHORITY = "com.galdador.c5photo.PinDbProvider";
    /**
     * When this value is passed as query's sortBy argument, query runs the selection string as a
     * complete raw SQL statement instead of a table query.
     */
    public static final String SQL_SYNTAX = "sql_sytax";
    public static final Uri BASE_URI = Uri.parse("content://" + PIN_AUTHORITY);

    public static final String TAG = "PinDbProvider";
    /**
     * Codes handed to addURI are list positions in mMappings, so a successful match indexes that
     * list directly.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final ArrayList<Mapping> mMappings = new ArrayList<>();
    /**
     * Stays null until attachInfo runs.
     */
    private PinDatabase mPinDatabase = null;

    public static class DBPinItem {
        public static final String TABLE_NAME = "DBItem";
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, DBPinItem.TABLE_NAME);
        public static final String ID = "_id";
        public static final String OBJECT_ID = "_object_id";
        public static final String DOWNLOAD_ID = "_download_id";
        public static final String ITEM_NAME = "_item_name";
        public static final String SRC_URL = "_src_url";
        public static final String APP_TYPE = "_app_type";
        /**
         * Expands to "CREATE TABLE DBItem (_id INTEGER PRIMARY KEY, _object_id text, _download_id
         * INTEGER, _item_name text, _src_url text, _app_type INTEGER)"; in SQLite an INTEGER
         * PRIMARY KEY aliases the rowid that insert returns.
         */
        public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY, " +
                "%s text, " +
                "%s INTEGER, " +
                "%s text, " +
                "%s text, " +
                "%s INTEGER)",
            TABLE_NAME, ID, OBJECT_ID, DOWNLOAD_ID, ITEM_NAME, SRC_URL, APP_TYPE);
    }

    public static class DBPinAlbum {
        public static final String TABLE_NAME = "DBAlbum";
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, DBPinAlbum.TABLE_NAME);
        public static final String ID = "_id";
        public static final String OBJECT_ID = "_object_id";
        public static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY, "+
                "%s TEXT)",
            TABLE_NAME, ID, OBJECT_ID);
    }

    /**
     * Plain holder whose fields mirror the DBPinItem columns other than _id.
     */
    public static class DBItem {
        public String objectId;
        public long downloadId;
        public String itemName;
        public String srcUrl;
        public int appType;
    }

    public static class DBAlbum {
        public String objectId;
    }

    private static final class Mapping {

        public String tablename;
        public String mimeSubtype;
        /**
         * True for the "table/#" form, where the last path segment is a row id.
         */
        public boolean hasId;

        public Mapping(final String tablename, final String mimeSubtype, final boolean hasId) {
            this.tablename = tablename;
            this.mimeSubtype = mimeSubtype;
            this.hasId = hasId;
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // The two calls produce match codes 0 (DBItem), 1 (DBItem/#), 2 (DBAlbum) and 3
        // (DBAlbum/#).
        addMapping(PIN_AUTHORITY, DBPinItem.TABLE_NAME, "vnd.com.cursor.MyProvider." + DBPinItem.TABLE_NAME,
            DBPinItem.TABLE_NAME);
        addMapping(PIN_AUTHORITY, DBPinAlbum.TABLE_NAME, "vnd.com.cursor.MyProvider." + DBPinAlbum.TABLE_NAME,
            DBPinAlbum.TABLE_NAME);

        // The helper is built here rather than in onCreate, so every operation depends on
        // attachInfo having run first.
        mPinDatabase = new PinDatabase(context);
    }

    @Override
    public synchronized int delete(final Uri uri, String selection, String[] whereArgs) {
        String table = null;
        final int match = mUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        else {
            final Mapping mapping = mMappings.get(match);
            table = mapping.tablename;
            if (mapping.hasId) {
                // For a URI such as .../DBItem/5 with selection "_app_type=1", the clause becomes
                // "(_app_type=1) AND (_id=5)"; with an empty selection it is just "_id=5".
                selection = DatabaseUtils.concatenateWhere(selection, "_id=" + uri.getLastPathSegment());
            }
        }
        int rows = 0;
        try {
            final SQLiteDatabase db = mPinDatabase.getWritableDatabase();
            // A null selection deletes every row of the table.
            rows = db.delete(table, selection, whereArgs);
        }
        catch (SQLException se) {
            // On failure rows stays 0, but observers are still notified below.
            Log.e(TAG, "delete SQLException! uri = " + uri);
            se.printStackTrace();
        }

        notifyChange(uri);
        return rows;
    }

    @Override
    public synchronized String getType(final Uri uri) {
        final Mapping mapping;
        final int match = mUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        else {
            mapping = mMappings.get(match);
        }

        // Id URIs report a single-item type, and directory URIs report a dir type.
        final String mimeType = mapping.hasId ? "vnd.android.cursor.item" : "vnd.android.cursor.dir";

        return mimeType + "/" + mapping.mimeSubtype;
    }

    @Override
    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        Mapping mapping = null;
        final int match = mUriMatcher.match(uri);

        if (match != UriMatcher.NO_MATCH) {
            mapping = mMappings.get(match);
        }

        // Rows can only be inserted through a directory URI; an id URI is rejected like an unknown
        // one.
        if (mapping == null || mapping.hasId) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        final String table = mapping.tablename;

        long rowId = -1;
        try {
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
            rowId = mPinDatabase.getWritableDatabase().insert(table, null, values);
        }
        catch (SQLException se) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            se.printStackTrace();
        }

        Uri insertUri = null;

        // If the insert failed, the method returns null and sends no notification; on success the
        // new row id is appended, e.g. .../DBItem/7.
        if (rowId > 0) {
            notifyChange(uri);
            insertUri = Uri.withAppendedPath(uri, Long.toString(rowId));
        }

        return insertUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
                                     final String[] whereArgs, final String sortBy) {
        String table = null;
        final int match = mUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        else {
            final Mapping mapping = mMappings.get(match);
            table = mapping.tablename;
        }

        Cursor c = null;
        try {
            // In this mode the table, projection and whereArgs are all ignored; the caller's
            // selection is the entire statement.
            if (SQL_SYNTAX.equals(sortBy)) {
                c = mPinDatabase.getReadableDatabase().rawQuery(selection, null);
            }
            else {
                c = mPinDatabase.getReadableDatabase().query(table, projection, selection, whereArgs, null, null, sortBy);
            }
        }
        catch (SQLException se) {
            Log.e(TAG, "query SQLException! uri = " + uri);
            se.printStackTrace();
        }

        if (c != null) {
            // Registering the request URI lets the notifyChange calls in the write methods reach
            // observers of this cursor.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        // Returns null if the query threw an SQLException.
        return c;
    }

    @Override
    public synchronized int update(final Uri uri, final ContentValues values, final String whereClause,
                                   final String[] whereArgs) {
        String table = null;
        String where = whereClause;
        final int match = mUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        else {
            final Mapping mapping = mMappings.get(match);
            table = mapping.tablename;
            // Id URIs restrict the update to that row in the same way as delete.
            if (mapping.hasId) {
                where = DatabaseUtils.concatenateWhere(whereClause, "_id=" + uri.getLastPathSegment());
            }
        }
        int rows = 0;
        try {
            rows = mPinDatabase.getWritableDatabase().update(table, values, where, whereArgs);
        } 
        catch (SQLException se) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            se.printStackTrace();
        }

        // Observers are notified even when no row changed or the update failed.
        notifyChange(uri);
        return rows;
    }

    @Override
    public synchronized int bulkInsert(final Uri uri, final ContentValues[] values) {
        String table = null;
        int insertedRows = 0;

        final int match = mUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        else {
            final Mapping mapping = mMappings.get(match);
            table = mapping.tablename;
        }

        SQLiteDatabase db = null;
        
        try {
            db = mPinDatabase.getWritableDatabase();
            // All rows go through one transaction, so the batch is committed once at the end
            // instead of once per row.
            db.beginTransaction();

            for (ContentValues temp : values) {
                final long result = db.insert(table, null, temp);

                // A row that fails with -1 is skipped and logged, and the rows that succeeded are
                // still committed.
                if (result >= 0) {
                    insertedRows++;
                }
                else {
                    Log.e(TAG, "bulkInsert() : Insert data to database failed.");
                }
            }
            
            // Not reached if an SQLException is thrown, so that exception path leaves the
            // transaction unmarked as successful.
            db.setTransactionSuccessful();
        } 
        catch (SQLException se) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
            se.printStackTrace();
        } finally {
            Sys.dbEndTransactionWithProtection(db);
        }

        if (insertedRows > 0) {
            notifyChange(uri);
        }

        return insertedRows;
    }

    /**
     * Add a URI mapping.
     * @param authority      the authority
     * @param uriPath        the URI path, to be mapped to the specified table name, no leading "/"
     * @param mimeSubtype    the URI mime type subtype
     * @param tableName      the table name
     */
    public void addMapping(final String authority, final String uriPath,
                              final String mimeSubtype, final String tableName) {

        final ArrayList<Mapping> mappings = mMappings;
        final UriMatcher matcher = mUriMatcher;

        // The code passed here is the list size before the add, i.e. the index of the Mapping
        // added next. For the first table that is 0, then 1 for its id form.
        matcher.addURI(authority, uriPath, mappings.size());
        mappings.add(new Mapping(tableName, mimeSubtype, false));

        // "#" matches only a numeric segment, so "DBItem/abc" does not resolve to the id mapping.
        final String matchPath = uriPath + "/#";
        matcher.addURI(authority, matchPath, mappings.size());
        mappings.add(new Mapping(tableName, mimeSubtype, true));
    }

    private final void notifyChange(final Uri uri) {
        // Passing a null observer means every registered observer of the URI is notified.
        getContext().getContentResolver().notifyChange(uri, null); 
    }

    private class PinDatabase extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "PinDatabase";
        /**
         * Raising this value triggers onUpgrade; only the 1 to 2 step keeps any data.
         */
        private static final int DATABASE_VERSION = 2;

        public PinDatabase(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        private void createTables(SQLiteDatabase database) {
            database.execSQL(DBPinItem.CREATE_TABLE_SQL);
            database.execSQL(DBPinAlbum.CREATE_TABLE_SQL);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            createTables(database);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            // Any other version pair loses all stored rows.
            if (oldVersion == 1 && newVersion == 2) {
                upgradeDB1To2(database);
            } else {
                database.execSQL("DROP TABLE IF EXISTS " + DBPinItem.TABLE_NAME);
                database.execSQL("DROP TABLE IF EXISTS " + DBPinAlbum.TABLE_NAME);
                createTables(database);
            }
        }

        @Override
        public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + DBPinItem.TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS " + DBPinAlbum.TABLE_NAME);
            createTables(database);
        }

        /**
         * Keeps only the album object ids across the 1 to 2 upgrade. Item rows are dropped, and
         * the albums are reinserted with newly assigned _id values.
         */
        private void upgradeDB1To2(SQLiteDatabase database) {
            ArrayList<String> oldObjectIdList= new ArrayList<>();

            // With a single-column projection, the object id is read at column index 0.
            Cursor c = database.query(DBPinAlbum.TABLE_NAME, new String[]{DBPinAlbum.OBJECT_ID}, null, null, null, null,null);
            try {
                if (c != null && c.moveToFirst()) {
                    do {
                        String objId = c.getString(0);
                        // Null object ids are left out, so those albums are not reinserted.
                        if (objId != null) {
                            oldObjectIdList.add(objId);
                        }
                    } while (c.moveToNext());
                }
            }
            finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            
            database.execSQL("DROP TABLE IF EXISTS " + DBPinItem.TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS " + DBPinAlbum.TABLE_NAME);
            createTables(database);

            if (oldObjectIdList.size() > 0) {
                for (String objectId : oldObjectIdList) {
                    ContentValues value = new ContentValues();
                    value.put(DBPinAlbum.OBJECT_ID, objectId);
                    database.insert(DBPinAlbum.TABLE_NAME, null, value);
                }
            }
        }
    }
}

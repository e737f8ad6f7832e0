/*
 * Exposes one SQLite database of five sharing tables (items shared by the user, their albums, a
 * recipient list, and items and albums shared with the user) through the ContentProvider
 * interface. Each call picks its table from the last path segment of the URI, so one provider
 * serves all five tables without URI matching. The inner helper owns the schema: it creates it,
 * migrates exact one-step version pairs, and otherwise drops and recreates everything. The CRUD
 * methods share the single helper made in onCreate, catch SQLException and return 0 or null on
 * failure. Only insert posts a change notification.
 */
package com.galdador.c5photo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;

public class AcerShareProvider extends ContentProvider {
    private static final String TAG = "AcerShareProvider";
    /**
     * Marker compared by equality against the sortOrder argument of query; its content is never
     * parsed.
     */
    static public final String SQL_DROP_TABLE = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";

    private class AcerShareDBhelper extends SQLiteOpenHelper{
        private static final String DATABASE_NAME = "acershare.db";

        /**
         * Raising this value runs onUpgrade on existing installs; without a matching branch for
         * the new step the fallback drops every table.
         */
        private static final int    DATABASE_VERSION = 4;

        public AcerShareDBhelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet. The same CREATE statements are
         * repeated in onUpgrade, rebuildTable and rebuildShareItemTable, so a column change must
         * be mirrored in each copy or schemas will differ by install path.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // shareitem carries recipient_list and recipient_count, which the otherwise matching
            // shareWithMeItem table lacks.
            db.execSQL("CREATE TABLE IF NOT EXISTS shareitem (_id INTEGER PRIMARY KEY, comp_id INTEGER, share_account TEXT, "
                    + "file_name TEXT, album_name TEXT, share_album_id TEXT, cloud_object_id TEXT, cloud_album_id TEXT, format TEXT, external_format TEXT, "
                    + "date TEXT, resolution TEXT, file_size INTEGER, duration TEXT, orientation INTEGER, recipient_list TEXT, recipient_count INTEGER, "
                    + "content_url TEXT, thumbnail_url TEXT, stored_name TEXT, is_removed INTEGER DEFAULT 0, "
                    + "local_copy_path TEXT, date_filter TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS ShareAlbum (_id  INTEGER PRIMARY KEY, _share_album_id TEXT, _album_name TEXT, _thumb_ref TEXT, "
                    + "_comp_id INTEGER, _size INTEGER DEFAULT 0 ,_photo_count INTEGER DEFAULT 0 ,_recipient_list TEXT, _recipient_count INTEGER DEFAULT 0, "
                    + "_IS_REMOVED INTEGER DEFAULT 0, _orientation INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS sharelist (_id INTEGER PRIMARY KEY, email TEXT, name TEXT, shared_count INTEGER)");

            // ShareWithMe table
            db.execSQL("CREATE TABLE IF NOT EXISTS shareWithMeItem (_id INTEGER PRIMARY KEY, comp_id INTEGER, share_account TEXT, "
                    + "file_name TEXT, album_name TEXT, share_album_id TEXT, cloud_object_id TEXT, cloud_album_id TEXT, format TEXT, external_format TEXT, "
                    + "date TEXT, resolution TEXT, file_size INTEGER, duration TEXT, orientation INTEGER, content_url TEXT, thumbnail_url TEXT, stored_name TEXT, "
                    + "is_removed INTEGER DEFAULT 0, local_copy_path TEXT, date_filter TEXT )");
            // shareWithMeAlbum keys albums by _album_id and records a _sender, where ShareAlbum
            // has _share_album_id and recipient columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS shareWithMeAlbum (_id INTEGER PRIMARY KEY, _album_id TEXT, _album_name TEXT, _thumb_ref TEXT, _comp_id INTEGER, "
                    + "_size INTEGER, _photo_count INTEGER, _sender TEXT, _is_removed INTEGER DEFAULT 0, _orientation INTEGER DEFAULT 0)");
        }

        /**
         * Only the exact pairs 1→2, 2→3 and 3→4 migrate in place; any other gap, such as 2→4,
         * matches none of them and reaches rebuildTable, losing all stored rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1 && newVersion == 2 ) {
                Log.d(TAG, "onUpgrade version 1 --> 2");
                // For 1→2, shareitem is dropped and recreated outright, so its rows are lost,
                // while sharelist keeps its rows and only gains shared_count defaulting to 0.
                rebuildShareItemTable(db);
                addShareCountInRecipientList(db);
            }
            else if (oldVersion == 2 && newVersion == 3 ) {
                Log.d(TAG, "onUpgrade version 2 --> 3");
                addLocalCopyPathInShareItemTable(db);
                addDateFilterInShareItemTable(db);

                Log.d(TAG, "Create Share by me Album");
                // For 2→3, shareitem is altered in place but the three album and shared-with-me
                // tables are dropped and recreated, discarding their rows.
                db.execSQL("DROP TABLE IF EXISTS ShareAlbum");
                db.execSQL("CREATE TABLE IF NOT EXISTS ShareAlbum (_id  INTEGER PRIMARY KEY, _share_album_id TEXT, _album_name TEXT, _thumb_ref TEXT, "
                        + "_comp_id INTEGER, _size INTEGER DEFAULT 0 ,_photo_count INTEGER DEFAULT 0 ,_recipient_list TEXT, _recipient_count INTEGER DEFAULT 0, "
                        + "_IS_REMOVED INTEGER DEFAULT 0, _orientation INTEGER DEFAULT 0)");

                db.execSQL("DROP TABLE IF EXISTS shareWithMeItem");
                db.execSQL("CREATE TABLE IF NOT EXISTS shareWithMeItem (_id INTEGER PRIMARY KEY, comp_id INTEGER, share_account TEXT, "
                        + "file_name TEXT, album_name TEXT, share_album_id TEXT, cloud_object_id TEXT, cloud_album_id TEXT, format TEXT, external_format TEXT, "
                        + "date TEXT, resolution TEXT, file_size INTEGER, duration TEXT, orientation INTEGER, content_url TEXT, thumbnail_url TEXT, stored_name TEXT, "
                        + "is_removed INTEGER DEFAULT 0, local_copy_path TEXT, date_filter TEXT )");
                db.execSQL("DROP TABLE IF EXISTS shareWithMeAlbum");
                db.execSQL("CREATE TABLE IF NOT EXISTS shareWithMeAlbum (_id INTEGER PRIMARY KEY, _album_id TEXT, _album_name TEXT, _thumb_ref TEXT, _comp_id INTEGER, "
                        + "_size INTEGER, _photo_count INTEGER, _sender TEXT, _is_removed INTEGER DEFAULT 0, _orientation INTEGER DEFAULT 0)");
            }
            else if (oldVersion == 3 && newVersion == 4 ) {
                addOrientationInShareAlbumTable(db);
                addOrientationInShareWithMeAlbumTable(db);
            }
            else if (oldVersion != newVersion) {
                rebuildTable(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any downgrade rebuilds all tables; overriding this replaces the helper's default of
            // failing the open on a lower version.
            if (oldVersion != newVersion) {
                rebuildTable(db);
            }
        }

        /**
         * Resets the database to the current schema with no rows. Each DROP runs first, so the
         * following CREATE IF NOT EXISTS always builds a fresh table.
         */
        private void rebuildTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS shareitem");
            db.execSQL("CREATE TABLE IF NOT EXISTS shareitem (_id INTEGER PRIMARY KEY, comp_id INTEGER, share_account TEXT, "
                    + "file_name TEXT, album_name TEXT, share_album_id TEXT, cloud_object_id TEXT, cloud_album_id TEXT, format TEXT, external_format TEXT, "
                    + "date TEXT, resolution TEXT, file_size INTEGER, duration TEXT, orientation INTEGER, recipient_list TEXT, recipient_count INTEGER, "
                    + "content_url TEXT, thumbnail_url TEXT, stored_name TEXT, is_removed INTEGER DEFAULT 0, " + "local_copy_path TEXT, date_filter TEXT )");
            db.execSQL("DROP TABLE IF EXISTS ShareAlbum");
            db.execSQL("CREATE TABLE IF NOT EXISTS ShareAlbum (_id  INTEGER PRIMARY KEY, _share_album_id TEXT, _album_name TEXT, _thumb_ref TEXT, "
                    + "_comp_id INTEGER, _size INTEGER DEFAULT 0 ,_photo_count INTEGER DEFAULT 0 ,_recipient_list TEXT, _recipient_count INTEGER DEFAULT 0, "
                    + "_IS_REMOVED INTEGER DEFAULT 0, _orientation INTEGER DEFAULT 0)");
            db.execSQL("DROP TABLE IF EXISTS sharelist");
            db.execSQL("CREATE TABLE IF NOT EXISTS sharelist (_id INTEGER PRIMARY KEY, email TEXT, name TEXT, shared_count INTEGER)");

            // ShareWithMe table
            db.execSQL("DROP TABLE IF EXISTS shareWithMeItem");
            db.execSQL("CREATE TABLE IF NOT EXISTS shareWithMeItem (_id INTEGER PRIMARY KEY, comp_id INTEGER, share_account TEXT, "
                    + "file_name TEXT, album_name TEXT, share_album_id TEXT, cloud_object_id TEXT, cloud_album_id TEXT, format TEXT, external_format TEXT, "
                    + "date TEXT, resolution TEXT, file_size INTEGER, duration TEXT, orientation INTEGER, content_url TEXT, thumbnail_url TEXT, stored_name TEXT, "
                    + "is_removed INTEGER DEFAULT 0, local_copy_path TEXT, date_filter TEXT )");
            db.execSQL("DROP TABLE IF EXISTS shareWithMeAlbum");
            db.execSQL("CREATE TABLE IF NOT EXISTS shareWithMeAlbum (_id INTEGER PRIMARY KEY, _album_id TEXT, _album_name TEXT, _thumb_ref TEXT, _comp_id INTEGER, "
                    + "_size INTEGER, _photo_count INTEGER, _sender TEXT, _is_removed INTEGER DEFAULT 0, _orientation INTEGER DEFAULT 0)");
        }

        private void rebuildShareItemTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS shareitem");
            db.execSQL("CREATE TABLE IF NOT EXISTS shareitem (_id INTEGER PRIMARY KEY, comp_id INTEGER, share_account TEXT, "
                    + "file_name TEXT, album_name TEXT, share_album_id TEXT, cloud_object_id TEXT, cloud_album_id TEXT, format TEXT, external_format TEXT, "
                    + "date TEXT, resolution TEXT, file_size INTEGER, duration TEXT, orientation INTEGER, recipient_list TEXT, recipient_count INTEGER, "
                    + "content_url TEXT, thumbnail_url TEXT, stored_name TEXT, is_removed INTEGER DEFAULT 0, " + "local_copy_path TEXT, date_filter TEXT )");
        }

        private void addShareCountInRecipientList(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE sharelist ADD shared_count INTEGER DEFAULT 0");
        }

        private void dropAcerIdInRecipientList(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE sharelist DROP acer_id");
        }

        public void dropCompIdInRecipientList(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE sharelist DROP comp_id");
        }

        private void addDateFilterInShareItemTable(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE shareitem ADD date_filter TEXT ");
        }

        private void addLocalCopyPathInShareItemTable(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE shareitem ADD local_copy_path TEXT ");
        }

        private void addOrientationInShareAlbumTable(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE ShareAlbum ADD _orientation INTEGER DEFAULT 0 ");
        }

        private void addOrientationInShareWithMeAlbumTable(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE shareWithMeAlbum ADD _orientation INTEGER DEFAULT 0 ");
        }
    }

    /**
     * Created in onCreate and read by every CRUD method; the database itself opens lazily on the
     * first get*Database call.
     */
    private AcerShareDBhelper mShareDBHelper;


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String tableName = uri.getLastPathSegment();
        int count = 0;
        try {
            SQLiteDatabase db = mShareDBHelper.getWritableDatabase();
            // Returns the number of deleted rows; no change notification is sent, unlike insert.
            count = db.delete(tableName, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriResult = null;
        final String tableName = uri.getLastPathSegment();
        long rowId = -1;
        // A null values argument is swapped for an empty set so db.insert is always called with a
        // non-null map.
        if (values == null) {
            values = new ContentValues();
        }
        try {
            SQLiteDatabase db = mShareDBHelper.getWritableDatabase();
            rowId = db.insert(tableName, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }
        // db.insert returns -1 on failure, so only a real row id builds the result, e.g. id 7 on
        // .../shareitem gives .../shareitem/7, which is then notified.
        if (rowId > 0) {
            uriResult = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(uriResult, null);
        }

        return uriResult;
    }
    
    /**
     * synchronized so concurrent bulk inserts through this provider do not interleave their
     * transactions.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        final String tableName = uri.getLastPathSegment();
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = mShareDBHelper.getWritableDatabase();
            db.beginTransaction();
            // Every row goes into one transaction; result counts only rows whose insert returned a
            // non-negative id, and failed rows are logged and skipped without ending the loop.
            for (ContentValues temp : values) {
                if (temp == null) {
                    Log.d(TAG, "values is null");
                    temp = new ContentValues();
                }
                long rowId = db.insert(tableName, null, temp);
                if (rowId >= 0) {
                    result++;
                } else {
                    Log.d(TAG, "bulkInsert() : Insert data to database failed.");
                }
            }
            // Reached only if no SQLException escaped the loop, so the rows are kept only when the
            // whole batch ran.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(TAG, "update SQLException! uri = " + uri + ", error=" + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including when getWritableDatabase threw and db is still null.
            Sys.dbEndTransactionWithProtection(db);
        }
        Log.d(TAG, "result = " + result);
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database, so startup stays cheap; the returned
        // flag is always true because new never yields null.
        mShareDBHelper = new AcerShareDBhelper(getContext());
        return mShareDBHelper != null ? true : false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        String tableName = uri.getLastPathSegment();
        // Opened outside any try block, so a failure to open the database propagates to the caller
        // instead of being logged.
        SQLiteDatabase db = mShareDBHelper.getReadableDatabase();

        // A special sort order marks the selection as a raw SQL statement to execute
        if (SQL_DROP_TABLE.equals(sortOrder)) {
            L.d("AcerShareProvider", "selection=" + selection);
            // In this branch no cursor is built and the method returns null.
            db.execSQL(selection);
        } else {
            // Grouping and limit ride on the URI, e.g. .../shareitem?groupBy=album_name&limit=20
            // adds GROUP BY album_name LIMIT 20; a missing parameter gives null and drops that
            // clause.
            String groupBy = uri.getQueryParameter("groupBy");
            String limit = uri.getQueryParameter("limit");

            Log.d(TAG, "tableName: " + tableName);

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(tableName);
            // HAVING is always null here, so grouped results cannot be filtered after grouping.
            c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        String tableName = uri.getLastPathSegment();
        try {
            SQLiteDatabase db = mShareDBHelper.getWritableDatabase();
            // Returns the number of changed rows, or 0 when SQLException is caught; observers are
            // not notified.
            count = db.update(tableName, values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.d(TAG, "update SQLException! uri = " + uri + ", error=" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return count;
    }

}

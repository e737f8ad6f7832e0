/*
 * Keeps download records in one SQLite table, reached through a SQLiteOpenHelper shared by
 * instances created with the same application context. insertItem adds rows as waiting, and
 * updateItem writes the columns chosen by a bit mask. getNotDownloadedItems turns downloading and
 * failed rows back into waiting ones before returning every unfinished row, setAllRunningToFailed
 * marks downloading rows as failed, and deleteUnnecessaryDownloads keeps only waiting rows. Every
 * read goes through query, which maps rows to DownloadDBItem objects in id order.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Database of the downloads run by DownloadService ("downloads.db", table "downloads"). A row is
 * added when a download is queued and keeps its URL, destination path, status (2 downloading,
 * 4 waiting, 8 finished, 16 error) and sizes.
 */
public class DownloadDBManager {

    /** updateItem mask bits: which fields of the item are written. */
    private static final int UPDATE_PATH = 1;
    /**
     * The bits combine: a mask of 2 | 4 = 6 writes both sizes and leaves path and status alone.
     */
    private static final int UPDATE_TOTAL_SIZE = 2;
    private static final int UPDATE_DOWNLOADED_SIZE = 4;
    private static final int UPDATE_STATUS = 8;

    /**
     * Status values are stored and compared as plain integers, never as combined bits.
     */
    private static final int STATUS_DOWNLOADING = 2;
    private static final int STATUS_WAITING = 4;
    private static final int STATUS_FINISHED = 8;
    private static final int STATUS_ERROR = 16;

    private static final String TABLE_NAME = "downloads";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_TASK_ID = "task_id";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_TOTAL_SIZE = "total_size";
    private static final String COLUMN_DOWNLOADED_SIZE = "downloaded_size";
    private static final String COLUMN_DATE_ADDED = "date_added";
    /**
     * query reads columns by position, so this order must match the indices used there; task_id
     * and date_added are written but never read back.
     */
    private static final String[] PROJECTION = { COLUMN_ID, COLUMN_URL, COLUMN_PATH, COLUMN_STATUS,
            COLUMN_TOTAL_SIZE, COLUMN_DOWNLOADED_SIZE };

    /** One download row. */
    public static class DownloadDBItem {
        /**
         * Stays -1 unless the item was read from a row.
         */
        public long id = -1;
        public String url;
        public String path;
        public int status;
        public long totalSize;
        public long downloadedSize;
    }

    /** One open helper per application, shared by every manager (service, clean-up, client). */
    private static DownloadDatabase sDatabase;
    /**
     * Together with sDatabase, it is read and replaced only under the class lock in the
     * constructor.
     */
    private static Context sDatabaseContext;

    private final DownloadDatabase mDatabase;

    public DownloadDBManager(Context context) {
        // The application context is preferred, so the shared helper does not keep an activity;
        // the given context is used if none is returned.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (DownloadDBManager.class) {
            // A new helper is made only when none exists or the application context differs;
            // otherwise every manager reuses the same one.
            if (sDatabase == null || sDatabaseContext != appContext) {
                sDatabase = new DownloadDatabase(appContext);
                sDatabaseContext = appContext;
            }
            // Fixed for this instance: a later manager built with another context replaces the
            // static helper, not this field.
            mDatabase = sDatabase;
        }
    }

    /**
     * Adds a waiting download and returns its id (-1 on failure).
     */
    public long insertItem(String url, String path, String taskId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, url);
        values.put(COLUMN_PATH, path);
        values.put(COLUMN_TASK_ID, taskId);
        values.put(COLUMN_STATUS, STATUS_WAITING);
        values.put(COLUMN_TOTAL_SIZE, 0L);
        values.put(COLUMN_DOWNLOADED_SIZE, 0L);
        values.put(COLUMN_DATE_ADDED, System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id, or -1 on error; with AUTOINCREMENT ids are
        // not reused after deletion.
        return mDatabase.getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public DownloadDBItem getItemById(long id) {
        ArrayList<DownloadDBItem> items = query(COLUMN_ID + "=?", new String[] { String.valueOf(id) });
        // _id is the primary key, so at most one row matches; null when there is none.
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Every download not finished yet, oldest first. The ones left downloading or failed are set
     * back to waiting, so that queuing them again starts them over.
     */
    public ArrayList<DownloadDBItem> getNotDownloadedItems() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_WAITING);
        // Runs before the read, so downloading (2) and error (16) rows come back as waiting (4);
        // finished rows (8) are left as they are.
        mDatabase.getWritableDatabase().update(TABLE_NAME, values, COLUMN_STATUS + "=? OR " + COLUMN_STATUS + "=?",
                new String[] { String.valueOf(STATUS_DOWNLOADING), String.valueOf(STATUS_ERROR) });
        // Ordering by _id gives insertion order, which is why the result is oldest first.
        return query(COLUMN_STATUS + "<>?", new String[] { String.valueOf(STATUS_FINISHED) });
    }

    /**
     * Writes the fields of the item picked by the mask (UPDATE_* bits).
     */
    public void updateItem(DownloadDBItem item, int mask) {
        // A null item is ignored; a mask with none of the four bits leaves values empty, so
        // nothing is written.
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        if ((mask & UPDATE_PATH) != 0) {
            values.put(COLUMN_PATH, item.path);
        }
        if ((mask & UPDATE_TOTAL_SIZE) != 0) {
            values.put(COLUMN_TOTAL_SIZE, item.totalSize);
        }
        if ((mask & UPDATE_DOWNLOADED_SIZE) != 0) {
            values.put(COLUMN_DOWNLOADED_SIZE, item.downloadedSize);
        }
        if ((mask & UPDATE_STATUS) != 0) {
            values.put(COLUMN_STATUS, item.status);
        }
        if (values.size() > 0) {
            // An item whose id is still -1 matches no row, so the update changes nothing.
            mDatabase.getWritableDatabase().update(TABLE_NAME, values, COLUMN_ID + "=?",
                    new String[] { String.valueOf(item.id) });
        }
    }

    public void deleteItemById(long id) {
        mDatabase.getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { String.valueOf(id) });
    }

    public void deleteItemById(ArrayList<Long> ids) {
        if (ids == null) {
            return;
        }
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // All deletes commit together; if one throws, endTransaction runs without
        // setTransactionSuccessful and rolls every delete back. Null ids in the list are skipped.
        db.beginTransaction();
        try {
            for (Long id : ids) {
                if (id != null) {
                    db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { String.valueOf(id) });
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks the downloads left in progress as failed.
     */
    public void setAllRunningToFailed() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_ERROR);
        mDatabase.getWritableDatabase().update(TABLE_NAME, values, COLUMN_STATUS + "=?",
                new String[] { String.valueOf(STATUS_DOWNLOADING) });
    }

    /**
     * Removes every row but the waiting ones: finished and failed downloads, and those left in
     * progress by a service that is no longer running.
     */
    public void deleteUnnecessaryDownloads() {
        // Rows still marked downloading are removed along with finished and failed ones.
        mDatabase.getWritableDatabase().delete(TABLE_NAME, COLUMN_STATUS + "<>?",
                new String[] { String.valueOf(STATUS_WAITING) });
    }

    /**
     * Number of downloads waiting or in progress.
     */
    public int getPendingCount() {
        // Counts waiting and downloading rows by loading them in full and taking the list size.
        return query(COLUMN_STATUS + "=? OR " + COLUMN_STATUS + "=?",
                new String[] { String.valueOf(STATUS_WAITING), String.valueOf(STATUS_DOWNLOADING) }).size();
    }

    private ArrayList<DownloadDBItem> query(String selection, String[] args) {
        ArrayList<DownloadDBItem> items = new ArrayList<DownloadDBItem>();
        // Sorted by _id ascending, which every public read relies on for its order.
        Cursor c = mDatabase.getReadableDatabase().query(TABLE_NAME, PROJECTION, selection, args, null, null,
                COLUMN_ID);
        try {
            while (c.moveToNext()) {
                DownloadDBItem item = new DownloadDBItem();
                // Indices 0 to 5 follow the order of PROJECTION.
                item.id = c.getLong(0);
                item.url = c.getString(1);
                item.path = c.getString(2);
                item.status = c.getInt(3);
                item.totalSize = c.getLong(4);
                item.downloadedSize = c.getLong(5);
                items.add(item);
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            c.close();
        }
        return items;
    }

    private static class DownloadDatabase extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "downloads.db";
        private static final int DATABASE_VERSION = 1;

        DownloadDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The status default 4 is the waiting value, the same one insertItem writes.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_URL + " TEXT, "
                    + COLUMN_PATH + " TEXT, "
                    + COLUMN_TASK_ID + " TEXT, "
                    + COLUMN_STATUS + " INTEGER DEFAULT 4, "
                    + COLUMN_TOTAL_SIZE + " INTEGER DEFAULT 0, "
                    + COLUMN_DOWNLOADED_SIZE + " INTEGER DEFAULT 0, "
                    + COLUMN_DATE_ADDED + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table, losing every stored download, and then recreates it
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}

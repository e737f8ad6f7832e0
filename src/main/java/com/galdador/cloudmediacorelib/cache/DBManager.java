/*
 * Backs the DLNA cache with one SQLite file reached through a single SQLiteOpenHelper per
 * application context, which every DBManager instance shares. Each public method is synchronized
 * on its own instance, and every cursor is closed in a finally block. The device table is emptied
 * when the helper opens the database. Content tables are created on demand for each table id, with
 * rows numbered in arrival order. Playlists are stored as a header row plus song rows chained
 * through prev_id; inserts, deletes and moves keep that chain intact inside transactions.
 */
package com.galdador.cloudmediacorelib.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.cache.data.ContainerItem;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.DlnaImage;
import com.galdador.cloudmediacorelib.cache.data.DlnaMedia;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;
import java.util.List;

/**
 * The DLNA cache DB: the devices the control point found, the content of browsed media server
 * containers, and music playlists.
 * <p>
 * Content goes into one table per table id ("content_0" main browse, "content_1" preview,
 * "content_4" search). Rows are numbered 1, 2, 3... in the order they arrive, containers and items
 * alike, and a clear starts the numbering again; callers rely on that (getContainers(1, ...), the
 * preview walk comparing ids with row counts).
 * <p>
 * Device types are bit codes: 1 media server (DMS), 2 renderer (DMR); "DMSDMR" devices match both.
 */
public class DBManager {
    private static final String TAG = "DBManager";

    public static final String DB_NAME = "dlna_cache.db";
    /**
     * With a version of 1, onUpgrade is never called for a database first created by this code.
     */
    private static final int DB_VERSION = 1;

    public static final String MEDIA_TYPE_IMAGE = "MediaType_Image";
    public static final String MEDIA_TYPE_AUDIO = "MediaType_Audio";
    public static final String MEDIA_TYPE_VIDEO = "MediaType_Video";

    /**
     * These are bit flags for deviceTypeSelection, so 3 (DMS | DMR) selects both kinds; the table
     * itself stores the text codes "DMS", "DMR" and "DMSDMR".
     */
    public static final int DEVICE_TYPE_DMS = 1;
    public static final int DEVICE_TYPE_DMR = 2;

    private static final String CONTENT_TABLE_PREFIX = "content_";
    /**
     * Every content column except _id. copyImagesToPreview copies these columns so that the
     * destination table assigns its own row ids.
     */
    private static final String CONTENT_COLUMNS = "is_container, media_type, object_id, parent_id, "
            + "title, url, format, file_size, thumbnail_url, date_taken, resolution, duration, "
            + "child_count, device_uuid";
    /**
     * The indices into this projection (0 _id, 3 object_id, 5 title, 9 thumbnail_url, 11
     * resolution, 12 duration, 13 child_count and so on) are hard-coded in readContainer,
     * readMedia and getContentDbId. Reordering it would shift every read. device_uuid is stored
     * but not read back.
     */
    private static final String[] CONTENT_PROJECTION = {
            "_id", "is_container", "media_type", "object_id", "parent_id", "title", "url", "format",
            "file_size", "thumbnail_url", "date_taken", "resolution", "duration", "child_count"
    };

    private static final String PLAYLIST_TABLE = "playlist";
    private static final String PLAYLIST_MUSIC_TABLE = "playlist_music";

    /**
     * sHelperContext records which application context built sHelper, so a different context gets
     * a new helper.
     */
    private static DBHelper sHelper;
    private static Context sHelperContext;

    private final DBHelper mHelper;

    public DBManager(Context context) {
        mHelper = getHelper(context);
    }

    /**
     * Static and synchronized, so two threads creating their first DBManager cannot each build a
     * helper.
     */
    private static synchronized DBHelper getHelper(Context context) {
        // One helper per application, so every DBManager shares one connection.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // A new helper is built only on the first call or when the application context differs.
        // Otherwise every caller receives the same object and, with it, the same open database.
        if (sHelper == null || sHelperContext != appContext) {
            sHelper = new DBHelper(appContext);
            sHelperContext = appContext;
        }
        return sHelper;
    }

    /**
     * Creates the device and playlist tables when the file is new. Content tables are left out
     * because ensureContentTable creates them on first use for whatever table id is asked for.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DBDevice.CREATE_TABLE_SQL);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, xml_name TEXT, "
                    + "last_modify INTEGER, source INTEGER, media_type TEXT, device_id TEXT, "
                    + "album_art_url TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_MUSIC_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, prev_id INTEGER, "
                    + "object_id TEXT, title TEXT, url TEXT, format TEXT, file_size INTEGER, "
                    + "duration INTEGER, device_uuid TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * onOpen runs each time the helper opens the database, and the helper keeps it open
         * afterwards. Devices are therefore cleared once per new helper, not on every db() call.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // The content tables are a cache of one browse session; the devices are found again
            // by the next search.
            if (!db.isReadOnly()) {
                // Only a writable open clears the table, because a delete would fail on a
                // read-only database.
                db.delete(DBDevice.TABLE_NAME, null, null);
            }
        }
    }

    /**
     * getWritableDatabase returns the helper's cached database after the first open, so calling
     * this on every query is cheap.
     */
    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    // ---------------------------------------------------------------------------------------
    // Devices

    public synchronized void addDevice(DlnaDevice device) {
        // The uuid is the table's UNIQUE key, so a device without one is ignored rather than
        // stored.
        if (device == null || device.getUuid() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DBDevice.ColumnName.COL_DEVICETYPE.getName(), device.getDeviceType());
        values.put(DBDevice.ColumnName.COL_ISACER.getName(), device.isAcerDevice());
        values.put(DBDevice.ColumnName.COL_DEVICENAME.getName(), device.getDeviceName());
        values.put(DBDevice.ColumnName.COL_MANUFACTURE.getName(), device.getManufacture());
        values.put(DBDevice.ColumnName.COL_MANUFACTURERURL.getName(), device.getManufacturerUrl());
        values.put(DBDevice.ColumnName.COL_MODELNAME.getName(), device.getModelName());
        values.put(DBDevice.ColumnName.COL_UUID.getName(), device.getUuid());
        values.put(DBDevice.ColumnName.COL_DEVICESTATUS.getName(), device.getDeviceStatus());
        values.put(DBDevice.ColumnName.COL_ICON.getName(), device.getIconPath());
        // With CONFLICT_REPLACE, a device whose uuid is already stored has its old row deleted and
        // a new row inserted. The new row gets a fresh AUTOINCREMENT _id, so a re-added device
        // moves to the end of the found order that getDevicesByPos uses.
        long id = db().insertWithOnConflict(DBDevice.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // The id is -1 when the insert fails.
        device.setDbId(id);
    }

    public synchronized boolean isDeviceInDB(String uuid) {
        if (uuid == null) {
            return false;
        }
        Cursor c = db().query(DBDevice.TABLE_NAME, new String[] {"_id"},
                DBDevice.ColumnName.COL_UUID.getName() + " = ?", new String[] {uuid}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public synchronized void deleteDeviceByUuid(String uuid) {
        if (uuid == null) {
            return;
        }
        db().delete(DBDevice.TABLE_NAME, DBDevice.ColumnName.COL_UUID.getName() + " = ?",
                new String[] {uuid});
    }

    public synchronized void deleteAllDevices() {
        db().delete(DBDevice.TABLE_NAME, null, null);
    }

    /** Selection of the device types that match the bit code, with its arguments. */
    private static String deviceTypeSelection(int type, List<String> args) {
        // DMSDMR devices match any query, so their code is always the first argument. type 0
        // therefore selects only them.
        args.add("DMSDMR");
        if ((type & DEVICE_TYPE_DMS) != 0) {
            args.add("DMS");
        }
        if ((type & DEVICE_TYPE_DMR) != 0) {
            args.add("DMR");
        }
        // One placeholder is emitted per collected argument. For type 3 the result is "device_type
        // IN (?, ?, ?)" with DMSDMR, DMS and DMR. args must be empty on entry, or the extra
        // entries gain placeholders too.
        StringBuilder sb = new StringBuilder(DBDevice.ColumnName.COL_DEVICETYPE.getName() + " IN (");
        for (int i = 0; i < args.size(); i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }

    public synchronized int getDeviceCount(int type) {
        List<String> args = new ArrayList<String>();
        String selection = deviceTypeSelection(type, args);
        Cursor c = db().query(DBDevice.TABLE_NAME, new String[] {"COUNT(*)"}, selection,
                args.toArray(new String[args.size()]), null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Up to count devices of the type from position pos (0-based) in the order they were found;
     * null when there are none.
     */
    public synchronized DlnaDevice[] getDevicesByPos(int pos, int count, int type) {
        // A count of zero or less returns null before querying.
        if (count <= 0) {
            return null;
        }
        List<String> args = new ArrayList<String>();
        String selection = deviceTypeSelection(type, args);
        // The limit string is "offset,count". For example, pos 10 and count 5 give "10,5", which
        // is the 11th to 15th matching devices in _id order. A negative pos is clamped to 0.
        Cursor c = db().query(DBDevice.TABLE_NAME, DBDevice.COLUMNS, selection,
                args.toArray(new String[args.size()]), null, null, "_id",
                Math.max(pos, 0) + "," + count);
        try {
            ArrayList<DlnaDevice> list = new ArrayList<DlnaDevice>();
            while (c.moveToNext()) {
                DlnaDevice device = new DlnaDevice();
                // Rows that setDataFromDB rejects are skipped, so fewer than count devices can
                // come back even when more rows match.
                if (device.setDataFromDB(c)) {
                    list.add(device);
                }
            }
            return list.isEmpty() ? null : list.toArray(new DlnaDevice[list.size()]);
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Browsed content

    /**
     * One entry of a media server's reply, as DlnaService parses it from DIDL-Lite.
     */
    public static class ContentEntry {
        /**
         * A plain holder whose fields map one-to-one onto the content columns of the same name,
         * with isContainer stored as 1 or 0.
         */
        public boolean isContainer;
        public String mediaType;
        public String objectId;
        public String parentId;
        public String title;
        public String url;
        public String format;
        public long fileSize;
        public String thumbnailUrl;
        public String dateTaken;
        public String resolution;
        public long duration;
        public int childCount;
    }

    /**
     * The table name is built from the int id. Table id 4, for example, gives "content_4".
     */
    private static String contentTable(int tableId) {
        return CONTENT_TABLE_PREFIX + tableId;
    }

    /**
     * An INTEGER PRIMARY KEY without AUTOINCREMENT takes the largest existing rowid plus one. This
     * gives the 1, 2, 3... numbering in insertion order that the class relies on.
     */
    private void ensureContentTable(int tableId) {
        db().execSQL("CREATE TABLE IF NOT EXISTS " + contentTable(tableId) + " ("
                + "_id INTEGER PRIMARY KEY, is_container INTEGER DEFAULT 0, media_type TEXT, "
                + "object_id TEXT, parent_id TEXT, title TEXT, url TEXT, format TEXT, "
                + "file_size INTEGER DEFAULT 0, thumbnail_url TEXT, date_taken TEXT, "
                + "resolution TEXT, duration INTEGER DEFAULT 0, child_count INTEGER DEFAULT 0, "
                + "device_uuid TEXT)");
    }

    public synchronized void clearContentTable(int tableId) {
        ensureContentTable(tableId);
        // The table has no AUTOINCREMENT, so ids start at 1 again once it is empty.
        db().delete(contentTable(tableId), null, null);
    }

    /** Appends the entries in order; returns how many were stored. */
    public synchronized int addContents(int tableId, String deviceUuid, List<ContentEntry> entries) {
        // An empty list creates the table if needed and returns 0.
        ensureContentTable(tableId);
        int added = 0;
        SQLiteDatabase db = db();
        // A single transaction keeps a batch in one write. Readers never see half a page, and the
        // ids of a batch stay consecutive.
        db.beginTransaction();
        try {
            for (ContentEntry e : entries) {
                ContentValues values = new ContentValues();
                values.put("is_container", e.isContainer ? 1 : 0);
                values.put("media_type", e.mediaType);
                values.put("object_id", e.objectId);
                values.put("parent_id", e.parentId);
                values.put("title", e.title);
                values.put("url", e.url);
                values.put("format", e.format);
                values.put("file_size", e.fileSize);
                values.put("thumbnail_url", e.thumbnailUrl);
                values.put("date_taken", e.dateTaken);
                values.put("resolution", e.resolution);
                values.put("duration", e.duration);
                values.put("child_count", e.childCount);
                values.put("device_uuid", deviceUuid);
                // A failed insert returns -1. It is skipped and not counted, and the loop goes on
                // with the next entry.
                if (db.insert(contentTable(tableId), null, values) != -1) {
                    added++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    /**
     * Sets a container's album art and child count; returns whether a row changed. A null
     * albumUrl keeps the one stored.
     */
    public synchronized boolean updateContainerAlbum(int tableId, String containerId,
            String albumUrl, int childCount) {
        ensureContentTable(tableId);
        ContentValues values = new ContentValues();
        // When albumUrl is null, leaving the key out of the update keeps the stored thumbnail.
        // Putting null into the values would overwrite it with NULL.
        if (albumUrl != null) {
            values.put("thumbnail_url", albumUrl);
        }
        values.put("child_count", childCount);
        // Only container rows can change. If several containers share the object id, all of them
        // are updated.
        return db().update(contentTable(tableId), values, "is_container = 1 AND object_id = ?",
                new String[] {containerId}) > 0;
    }

    /**
     * Rows always come back in _id order, which is the order they were added. limit takes the same
     * "offset,count" or plain count form as SQLite's LIMIT clause.
     */
    private Cursor queryContent(int tableId, String selection, String[] args, String limit) {
        ensureContentTable(tableId);
        return db().query(contentTable(tableId), CONTENT_PROJECTION, selection, args, null, null,
                "_id", limit);
    }

    /**
     * Ids of the containers and of the items of mediaType (all items when null), in row order.
     * Each id is a Long.
     */
    public synchronized ArrayList<ContainerItem> getContentDbId(String mediaType, int tableId) {
        // With a mediaType, containers are kept together with items of that type, and items of
        // other types are left out. The positions in the list are still in row order.
        Cursor c = mediaType == null ? queryContent(tableId, null, null, null)
                : queryContent(tableId, "is_container = 1 OR media_type = ?",
                        new String[] {mediaType}, null);
        ArrayList<ContainerItem> list = new ArrayList<ContainerItem>();
        try {
            while (c.moveToNext()) {
                ContainerItem item = new ContainerItem(false);
                item.setId(Long.valueOf(c.getLong(0)));
                item.setContainer(c.getInt(1) == 1);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static DlnaContainer readContainer(Cursor c) {
        DlnaContainer container = new DlnaContainer();
        // Column 0 is _id, 3 object_id, 5 title, 9 thumbnail_url and 13 child_count, following
        // CONTENT_PROJECTION.
        container.setDbId(c.getLong(0));
        container.setContainerId(c.getString(3));
        container.setTitle(c.getString(5));
        container.setAlbumUrl(c.getString(9));
        container.setChildCount(c.getInt(13));
        return container;
    }

    private static DlnaContainer[] readContainers(Cursor c) {
        ArrayList<DlnaContainer> list = new ArrayList<DlnaContainer>();
        try {
            while (c.moveToNext()) {
                list.add(readContainer(c));
            }
        } finally {
            c.close();
        }
        // An empty result yields null rather than an empty array, and callers of getContainer and
        // getContainers check for null.
        return list.isEmpty() ? null : list.toArray(new DlnaContainer[list.size()]);
    }

    /** The container with row id dbId; mediaType is not needed to find it. */
    public synchronized DlnaContainer getContainer(String mediaType, long dbId, int tableId) {
        DlnaContainer[] result = readContainers(queryContent(tableId, "is_container = 1 AND _id = ?",
                new String[] {String.valueOf(dbId)}, null));
        // _id is the primary key, so at most one row matches and the first element is the
        // container.
        return result == null ? null : result[0];
    }

    /** Up to count containers whose row id is fromDbId or later. */
    public synchronized DlnaContainer[] getContainers(long fromDbId, int count, int tableId) {
        if (count <= 0) {
            return null;
        }
        // fromDbId counts all rows, items included. With rows 1 container, 2 image and 3
        // container, getContainers(1, 2, t) returns rows 1 and 3.
        return readContainers(queryContent(tableId, "is_container = 1 AND _id >= ?",
                new String[] {String.valueOf(fromDbId)}, String.valueOf(count)));
    }

    private int countContent(int tableId, String selection, String[] args) {
        ensureContentTable(tableId);
        Cursor c = db().query(contentTable(tableId), new String[] {"COUNT(*)"}, selection, args,
                null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized int getContainerCount(int tableId) {
        return countContent(tableId, "is_container = 1", null);
    }

    public synchronized int getImageCount(int tableId) {
        return countContent(tableId, "is_container = 0 AND media_type = ?",
                new String[] {MEDIA_TYPE_IMAGE});
    }

    /** A DlnaImage, DlnaAudio or DlnaMedia (video) read from the row, as mediaType says. */
    private static DlnaMedia readMedia(Cursor c, String mediaType) {
        DlnaMedia media;
        // The subclass follows mediaType. Images keep their resolution from column 11, and audio
        // keeps its duration from column 12.
        if (MEDIA_TYPE_IMAGE.equals(mediaType)) {
            DlnaImage image = new DlnaImage();
            image.setResolution(c.getString(11));
            media = image;
        } else if (MEDIA_TYPE_AUDIO.equals(mediaType)) {
            DlnaAudio audio = new DlnaAudio();
            audio.setDuration(c.getLong(12));
            media = audio;
        } else {
            // Video and any unknown media type are read as the base DlnaMedia, with no resolution
            // or duration set.
            media = new DlnaMedia();
        }
        media.setDbId(c.getLong(0));
        media.setObjectId(c.getString(3));
        media.setTitle(c.getString(5));
        media.setUrl(c.getString(6));
        media.setFormat(c.getString(7));
        media.setFileSize(c.getLong(8));
        media.setThumbnailUrl(c.getString(9));
        media.setDateTaken(c.getString(10));
        return media;
    }

    /** The rows read as mediaType into an array of none's type; null when there is none. */
    @SuppressWarnings("unchecked")
    private static <T extends DlnaMedia> T[] readMediaRows(Cursor c, String mediaType, T[] none) {
        ArrayList<T> list = new ArrayList<T>();
        try {
            while (c.moveToNext()) {
                // The unchecked cast holds only because each caller pairs the media type with a
                // matching array type: image with DlnaImage[], audio with DlnaAudio[], and video
                // with DlnaMedia[].
                list.add((T) readMedia(c, mediaType));
            }
        } finally {
            c.close();
        }
        // Passing an empty array to toArray makes it allocate a new array of that array's runtime
        // type. For that reason getAudio's result is a DlnaAudio[] even though its declared type
        // is DlnaMedia[].
        return list.isEmpty() ? null : list.toArray(none);
    }

    /** The items of mediaType with these row ids, in row order; null when none is found. */
    private <T extends DlnaMedia> T[] getMedia(String mediaType, long[] dbIds, int tableId, T[] none) {
        if (dbIds == null || dbIds.length == 0) {
            return null;
        }
        List<String> args = new ArrayList<String>();
        // Produces "… _id IN (?, ?, ?)" for three ids. The first argument is the media type, so a
        // row whose media type differs is not returned even if its id is listed.
        StringBuilder sb = new StringBuilder("is_container = 0 AND media_type = ? AND _id IN (");
        args.add(mediaType);
        for (int i = 0; i < dbIds.length; i++) {
            sb.append(i == 0 ? "?" : ", ?");
            args.add(String.valueOf(dbIds[i]));
        }
        String selection = sb.append(")").toString();
        // The results follow row order, not the order of dbIds. Ids that are missing, or that
        // point at a container or another media type, are dropped silently.
        return readMediaRows(queryContent(tableId, selection, args.toArray(new String[args.size()]), null),
                mediaType, none);
    }

    /** Up to count images from position pos (0-based among the images); a negative count, all of them. */
    public synchronized DlnaImage[] getImagesByPos(int pos, int count, int tableId) {
        // Zero returns null. A negative count is passed through as a limit such as "0,-1", which
        // SQLite reads as having no upper bound. That is how a negative count returns every image
        // from pos.
        if (count == 0) {
            return null;
        }
        return readMediaRows(queryContent(tableId, "is_container = 0 AND media_type = ?",
                new String[] {MEDIA_TYPE_IMAGE}, Math.max(pos, 0) + "," + count), MEDIA_TYPE_IMAGE,
                new DlnaImage[0]);
    }

    public synchronized DlnaImage getImage(long dbId, int tableId) {
        DlnaImage[] images = getImages(new long[] {dbId}, tableId);
        // Returns null when the id is not an image row in that table.
        return images == null ? null : images[0];
    }

    /** The images with these row ids, in row order; null when none is found. */
    public synchronized DlnaImage[] getImages(long[] dbIds, int tableId) {
        return getMedia(MEDIA_TYPE_IMAGE, dbIds, tableId, new DlnaImage[0]);
    }

    public synchronized DlnaMedia[] getAudio(long[] dbIds, int tableId) {
        // Passes a DlnaAudio[] as the array type, so readMedia builds DlnaAudio objects that carry
        // their duration.
        return getMedia(MEDIA_TYPE_AUDIO, dbIds, tableId, new DlnaAudio[0]);
    }

    public synchronized DlnaMedia[] getVideo(long[] dbIds, int tableId) {
        return getMedia(MEDIA_TYPE_VIDEO, dbIds, tableId, new DlnaMedia[0]);
    }

    /**
     * Copies the images with these row ids from the browse table (0) to the end of the preview
     * table (1); returns their new ids there.
     */
    public synchronized ArrayList<Long> copyImagesToPreview(ArrayList<Long> dbIds) {
        ArrayList<Long> newIds = new ArrayList<Long>();
        if (dbIds == null) {
            return newIds;
        }
        ensureContentTable(0);
        ensureContentTable(1);
        SQLiteDatabase db = db();
        for (Long id : dbIds) {
            if (id == null) {
                continue;
            }
            // Copies one row at a time, and only when the row in table 0 is an image. Leaving _id
            // out of the column list makes table 1 number the copy after its last row. With
            // preview rows 1 to 3, copying ids 5 and 9 gives new ids 4 and 5.
            db.execSQL("INSERT INTO " + contentTable(1) + " (" + CONTENT_COLUMNS + ") SELECT "
                    + CONTENT_COLUMNS + " FROM " + contentTable(0)
                    + " WHERE _id = ? AND is_container = 0 AND media_type = ?",
                    new Object[] {id, MEDIA_TYPE_IMAGE});
            // changes() reports how many rows the INSERT … SELECT just added. It is 0 when the
            // source id does not exist or is not an image, so last_insert_rowid() is used only
            // when a row was actually copied.
            Cursor c = db.rawQuery("SELECT changes(), last_insert_rowid()", null);
            try {
                // Skipped ids add nothing, so the returned list can be shorter than dbIds. It
                // keeps the order of the ids that were copied.
                if (c.moveToFirst() && c.getInt(0) > 0) {
                    newIds.add(c.getLong(1));
                }
            } finally {
                c.close();
            }
        }
        return newIds;
    }

    // ---------------------------------------------------------------------------------------
    // Playlists: each song row points at the row before it (prev_id); the first song points at
    // the playlist's own id. Playlists and songs therefore share one id space.

    private static long nextPlaylistId(SQLiteDatabase db) {
        // Takes the largest id across both tables plus one. For example, playlist max 3 and song
        // max 7 give 8, and two empty tables give 1. A song's prev_id may hold either a playlist
        // id or a song id, so the two must never share a value.
        Cursor c = db.rawQuery("SELECT MAX(IFNULL((SELECT MAX(_id) FROM " + PLAYLIST_TABLE
                + "), 0), IFNULL((SELECT MAX(_id) FROM " + PLAYLIST_MUSIC_TABLE + "), 0))", null);
        try {
            return (c.moveToFirst() ? c.getLong(0) : 0) + 1;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the playlist's header and returns its new id, or -1. xmlName null takes the
     * playlist's file name, source -1 its Source.
     */
    public synchronized long addNewPlaylist(PlayList playlist, String xmlName, int source) {
        if (playlist == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // The _id is set explicitly from the shared id space instead of letting AUTOINCREMENT pick
        // it.
        values.put("_id", nextPlaylistId(db()));
        values.put("name", playlist.Name);
        values.put("xml_name", xmlName != null ? xmlName : playlist.SavedXMLFileName);
        values.put("last_modify", playlist.LastModify);
        values.put("source", source != -1 ? source : playlist.Source);
        values.put("media_type", playlist.MediaType);
        values.put("device_id", playlist.deviceId);
        values.put("album_art_url", playlist.albumArtUrl);
        // The insert's row id is the assigned _id, or -1 if the insert failed.
        return db().insert(PLAYLIST_TABLE, null, values);
    }

    public synchronized boolean setPlaylistInfo(long playlistId, String name, long lastModify) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("last_modify", lastModify);
        // Returns false when no playlist has that id.
        return db().update(PLAYLIST_TABLE, values, "_id = ?",
                new String[] {String.valueOf(playlistId)}) > 0;
    }

    public synchronized void deletePlaylist(long playlistId) {
        String[] args = {String.valueOf(playlistId)};
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Songs are deleted before the header inside one transaction. Either both go or, if
            // something throws, neither is committed.
            db.delete(PLAYLIST_MUSIC_TABLE, "playlist_id = ?", args);
            db.delete(PLAYLIST_TABLE, "_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Repoints the song that follows oldPrevId to newPrevId. */
    private void relink(SQLiteDatabase db, long playlistId, long oldPrevId, long newPrevId,
            long exceptId) {
        ContentValues values = new ContentValues();
        values.put("prev_id", newPrevId);
        // Finds the song in the playlist that points at oldPrevId and points it at newPrevId
        // instead. exceptId keeps the song that was just placed from being repointed at itself.
        // For chain 10←11, relink(10, 10, 13, 13) makes 11 follow 13.
        db.update(PLAYLIST_MUSIC_TABLE, values, "playlist_id = ? AND prev_id = ? AND _id != ?",
                new String[] {String.valueOf(playlistId), String.valueOf(oldPrevId),
                        String.valueOf(exceptId)});
    }

    private long getPrevId(SQLiteDatabase db, long songId) {
        Cursor c = db.query(PLAYLIST_MUSIC_TABLE, new String[] {"prev_id"}, "_id = ?",
                new String[] {String.valueOf(songId)}, null, null, null);
        try {
            // Returns -1 when no song has that id. The lookup is by id alone, not by playlist.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts the songs as a chain after prevId (the playlist id for the head); the song that
     * followed prevId then follows the last new one. Each song gets its new dbId and previousId.
     * Returns how many were stored.
     */
    public synchronized int addMusicToPlaylist(long playlistId, long prevId, DlnaAudio[] songs) {
        if (songs == null) {
            return 0;
        }
        int added = 0;
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Trace for playlist 10 with chain 10→11→12, adding A and B after 10 when the next
            // free id is 13. A becomes 13 with prev 10, and 11 is repointed to 13. B becomes 14
            // with prev 13, and 11 is repointed to 14. The result is 10→13→14→11→12.
            long prev = prevId;
            for (DlnaAudio song : songs) {
                ContentValues values = new ContentValues();
                // Each song takes the next id from the shared space within the transaction, so
                // consecutive songs get consecutive ids.
                values.put("_id", nextPlaylistId(db));
                values.put("playlist_id", playlistId);
                values.put("prev_id", prev);
                values.put("object_id", song.getObjectId());
                values.put("title", song.getTitle());
                values.put("url", song.getUrl());
                values.put("format", song.getFormat());
                values.put("file_size", song.getFileSize());
                values.put("duration", song.getDuration());
                long id = db.insert(PLAYLIST_MUSIC_TABLE, null, values);
                // A failed insert stops the loop. Songs inserted before it are still committed
                // because the transaction is marked successful, and the return value tells how
                // many went in.
                if (id == -1) {
                    break;
                }
                // The old follower of prev moves behind the song just inserted.
                relink(db, playlistId, prev, id, id);
                song.setPreviousId(prev);
                song.setDbId(id);
                // -1 marks that there is no pending prev change for updateSongsPrevIdInPlaylist to
                // write.
                song.setModifiedPreviousId(-1);
                prev = id;
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public synchronized void deleteMusicFromPlaylist(long playlistId, DlnaAudio[] songs) {
        if (songs == null) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DlnaAudio song : songs) {
                // A song whose row is gone has no prev (-1). It is skipped, so deleting the same
                // song twice does no harm.
                long prev = getPrevId(db, song.getDbId());
                if (prev == -1) {
                    continue;
                }
                // The song's follower inherits the song's prev before the row is removed. For
                // example, in 10→13→14→11, deleting 14 repoints 11 to 13.
                relink(db, playlistId, song.getDbId(), prev, song.getDbId());
                db.delete(PLAYLIST_MUSIC_TABLE, "_id = ?", new String[] {String.valueOf(song.getDbId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Moves the song so that it follows prevId. */
    public synchronized void moveMusicInPlaylist(long playlistId, long songId, long prevId) {
        if (songId == prevId) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            long oldPrev = getPrevId(db, songId);
            // If the song already follows prevId, or does not exist, nothing changes, though the
            // empty transaction still commits.
            if (oldPrev != -1 && oldPrev != prevId) {
                // Unlink it, then put it between prevId and prevId's follower.
                relink(db, playlistId, songId, oldPrev, songId);
                // Trace of moving 13 after 10 in 10→11→12→13. Nothing follows 13, so the first
                // relink changes nothing. This relink repoints 11 from 10 to 13, and the update
                // then sets 13's prev to 10. The result is 10→13→11→12.
                relink(db, playlistId, prevId, songId, songId);
                ContentValues values = new ContentValues();
                values.put("prev_id", prevId);
                db.update(PLAYLIST_MUSIC_TABLE, values, "_id = ?", new String[] {String.valueOf(songId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes each song's modifiedPreviousId as its previous id. */
    public synchronized void updateSongsPrevIdInPlaylist(ArrayList<DlnaAudio> songs) {
        if (songs == null) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DlnaAudio song : songs) {
                // A song is written only when a new prev is pending. The -1 set by
                // addMusicToPlaylist, and by this loop after a write, skips songs that are already
                // up to date.
                if (song.getModifiedPreviousId() == -1) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("prev_id", song.getModifiedPreviousId());
                db.update(PLAYLIST_MUSIC_TABLE, values, "_id = ?",
                        new String[] {String.valueOf(song.getDbId())});
                // The in-memory song is updated only after its row has been written, which keeps
                // the object and the table in step for later calls.
                song.setPreviousId(song.getModifiedPreviousId());
                song.setModifiedPreviousId(-1);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The songs of the playlists, each playlist in its chain order. */
    public synchronized DlnaAudio[] getPlaylistMusic(long[] playlistIds) {
        ArrayList<DlnaAudio> result = new ArrayList<DlnaAudio>();
        if (playlistIds == null) {
            // Null yields an empty array, not null, unlike most readers in this class.
            return new DlnaAudio[0];
        }
        for (long playlistId : playlistIds) {
            Cursor c = db().query(PLAYLIST_MUSIC_TABLE, new String[] {"_id", "prev_id", "object_id",
                    "title", "url", "format", "file_size", "duration"}, "playlist_id = ?",
                    new String[] {String.valueOf(playlistId)}, null, null, "_id");
            // Maps each prev_id to the song that follows it. If two songs share a prev_id, the
            // later one in _id order replaces the earlier one in the map, and the earlier one is
            // neither returned nor counted below.
            java.util.HashMap<Long, DlnaAudio> byPrev = new java.util.HashMap<Long, DlnaAudio>();
            try {
                while (c.moveToNext()) {
                    DlnaAudio song = new DlnaAudio();
                    song.setDbId(c.getLong(0));
                    song.setPreviousId(c.getLong(1));
                    song.setObjectId(c.getString(2));
                    song.setTitle(c.getString(3));
                    song.setUrl(c.getString(4));
                    song.setFormat(c.getString(5));
                    song.setFileSize(c.getLong(6));
                    song.setDuration(c.getLong(7));
                    byPrev.put(song.getPreviousId(), song);
                }
            } finally {
                c.close();
            }
            long prev = playlistId;
            DlnaAudio song;
            // Walks the chain from the playlist's own id. Each lookup removes the song, so a cycle
            // ends the walk instead of looping forever.
            while ((song = byPrev.remove(prev)) != null) {
                result.add(song);
                prev = song.getDbId();
            }
            // Songs left in the map could not be reached from the head. They are logged and left
            // out of the result.
            if (!byPrev.isEmpty()) {
                L.w(TAG, "playlist " + playlistId + " has " + byPrev.size() + " unlinked songs");
            }
        }
        return result.toArray(new DlnaAudio[result.size()]);
    }

    /**
     * Songs of the playlist whose object ids start with localUid (isLocal) or cloudUid (not
     * isLocal); a null prefix counts every song.
     */
    public synchronized int getPlaylistMusicCount(long playlistId, String localUid, String cloudUid,
            boolean isLocal) {
        String prefix = isLocal ? localUid : cloudUid;
        String selection = "playlist_id = ?";
        String[] args;
        if (prefix == null) {
            args = new String[] {String.valueOf(playlistId)};
        } else {
            // Passing the prefix twice compares the first length(prefix) characters of object_id
            // literally. Unlike LIKE, characters such as % or _ in the prefix have no special
            // meaning.
            selection += " AND substr(object_id, 1, length(?)) = ?";
            args = new String[] {String.valueOf(playlistId), prefix, prefix};
        }
        Cursor c = db().query(PLAYLIST_MUSIC_TABLE, new String[] {"COUNT(*)"}, selection, args,
                null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * As the other form, for a playlist object; an unsaved playlist counts its in-memory songs.
     * devId and isCD do not narrow the count: playlist rows keep neither.
     */
    public synchronized int getPlaylistMusicCount(PlayList playlist, String localUid,
            String cloudUid, long devId, boolean isLocal, boolean isCD) {
        if (playlist == null) {
            return 0;
        }
        // A SavedDBId of -1 means the playlist has no header row. Its in-memory song list is
        // counted as is, without the uid prefix filter.
        if (playlist.SavedDBId == -1) {
            return playlist.GetSongs() == null ? 0 : playlist.GetSongs().size();
        }
        return getPlaylistMusicCount(playlist.SavedDBId, localUid, cloudUid, isLocal);
    }
}

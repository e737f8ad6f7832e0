// Stand-in for the cloud SDK's media query: device media from MediaStore, cloud-PC media from the local cloud store.
package com.galdador.aop.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;

import igware.cloud.media_metadata.pb.MediaMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaProvider {

    private static final String TAG = "MediaProvider";

    /** Column of the rows that holds the URL of the item's thumbnail. */
    private static final String COLUMN_THUMBNAIL_URL = "thumbnailUrl";

    public enum MediaSource {
        LOCAL,
        CLOUD
    }

    private final CcdiClient mCcdiClient;
    private final ContentResolver mResolver;

    public MediaProvider(CcdiClient client, ContentResolver resolver) {
        mCcdiClient = client;
        mResolver = resolver;
    }

    /**
     * Rows as column-to-value maps. LOCAL asks the content resolver at uri; CLOUD runs the
     * selection over the cloud PC's library (columns _id, title, _display_name,
     * bucket_display_name, _data, mime_type, _size, datetaken, orientation, thumbnailUrl).
     * @param orderBy 0 unordered, 1 newest first, 2 oldest first
     */
    public ArrayList<HashMap<String, String>> query(MediaSource source, Uri uri, long cloudDeviceId,
            String[] projection, String selection, String[] selectionArgs, int orderBy) {
        String order = orderBy == 1 ? MediaStore.MediaColumns.DATE_ADDED + " DESC"
                : orderBy == 2 ? MediaStore.MediaColumns.DATE_ADDED + " ASC" : null;
        if (source == MediaSource.CLOUD) {
            return queryCloud(cloudDeviceId, projection, selection, selectionArgs,
                    order == null ? null : order.replace(MediaStore.MediaColumns.DATE_ADDED, "datetaken"));
        }
        List<String> columns = new ArrayList<String>();
        boolean wantsThumb = false;
        if (projection != null) {
            for (String c : projection) {
                if (COLUMN_THUMBNAIL_URL.equals(c)) {
                    wantsThumb = true;
                } else if (!columns.contains(c)) {
                    columns.add(c);
                }
            }
            if (wantsThumb && !columns.contains(MediaStore.MediaColumns.DATA)) {
                columns.add(MediaStore.MediaColumns.DATA);
            }
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor c = mResolver.query(uri, projection == null ? null : columns.toArray(new String[columns.size()]),
                selection, selectionArgs, order);
        if (c == null) {
            return rows;
        }
        try {
            while (c.moveToNext()) {
                HashMap<String, String> row = toRow(c);
                if (wantsThumb) {
                    // A device photo is its own thumbnail source.
                    row.put(COLUMN_THUMBNAIL_URL, row.get(MediaStore.MediaColumns.DATA));
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** MediaStore's datetaken (milliseconds) of an SDK date (yyyyMMddHHmmss). */
    private static long millis(long sdkDateTime) {
        try {
            return new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
                    .parse(String.valueOf(sdkDateTime)).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private static HashMap<String, String> toRow(Cursor c) {
        HashMap<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : c.getString(i));
        }
        return row;
    }

    private ArrayList<HashMap<String, String>> queryCloud(long cloudDeviceId, String[] projection,
            String selection, String[] selectionArgs, String order) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        if (mCcdiClient == null) {
            return rows;
        }
        Context context = mCcdiClient.getContext();
        CloudStore store = CloudStore.get(context);
        if (!store.isSignedIn() || store.getCloudPcId() != cloudDeviceId) {
            return rows;
        }
        // The selection is SQL: it is run over a table of the library in a memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, object_id TEXT, title TEXT,"
                    + " _display_name TEXT, bucket_display_name TEXT, _data TEXT, mime_type TEXT,"
                    + " _size INTEGER, datetaken INTEGER, orientation INTEGER, resolution TEXT,"
                    + " thumbnailUrl TEXT)");
            Set<String> seen = new HashSet<String>();
            String port = String.valueOf(store.getHttpPort());
            for (MediaMetadata.MCAMetadataQueryObject meta : store.getRawMetaData("", "", 3)) {
                MediaMetadata.ContentDirectoryObject cdo = meta.getCdo();
                if (!seen.add(cdo.getObjectId())) {
                    continue;
                }
                MediaMetadata.ImageItemFields f = cdo.getPhotoItem();
                String ext = f.getFileFormat().toLowerCase();
                db.execSQL("INSERT INTO media (_id, object_id, title, _display_name, bucket_display_name, _data,"
                        + " mime_type, _size, datetaken, orientation, resolution, thumbnailUrl)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
                        Long.parseLong(f.getCompId()), cdo.getObjectId(), f.getTitle(), f.getTitle() + "." + ext,
                        f.getAlbumName(), f.getAbsolutePath(), (CloudStore.mediaKind(f.getTitle() + "." + ext) == 2 ? "video/" : "image/")
                        + ("jpg".equals(ext) ? "jpeg" : ext), f.getFileSize(), millis(f.getDateTime()), f.getOrientation(),
                        f.getDimensions(), "http://127.0.0.1:" + port + "/cloudpc/thumb/"
                        + Base64.encodeToString(cdo.getObjectId().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)});
            }
            Cursor c = db.query("media", projection, selection, selectionArgs, null, null, order);
            try {
                while (c.moveToNext()) {
                    rows.add(toRow(c));
                }
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            L.e(TAG, "cloud query failed", e);
        } finally {
            db.close();
        }
        return rows;
    }
}

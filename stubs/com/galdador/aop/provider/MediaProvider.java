// Stand-in for the cloud SDK's media query: device media from MediaStore.
package com.galdador.aop.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaProvider {

    /** Column of the rows that holds the URL of the item's thumbnail. */
    private static final String COLUMN_THUMBNAIL_URL = "thumbnailUrl";

    public enum MediaSource {
        LOCAL,
        CLOUD
    }

    private final ContentResolver mResolver;

    public MediaProvider(CcdiClient client, ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Rows as column-to-value maps, from the content resolver at uri.
     * @param orderBy 0 unordered, 1 newest first, 2 oldest first
     */
    public ArrayList<HashMap<String, String>> query(MediaSource source, Uri uri, long cloudDeviceId,
            String[] projection, String selection, String[] selectionArgs, int orderBy) {
        String order = orderBy == 1 ? MediaStore.MediaColumns.DATE_ADDED + " DESC"
                : orderBy == 2 ? MediaStore.MediaColumns.DATE_ADDED + " ASC" : null;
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

    private static HashMap<String, String> toRow(Cursor c) {
        HashMap<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : c.getString(i));
        }
        return row;
    }
}

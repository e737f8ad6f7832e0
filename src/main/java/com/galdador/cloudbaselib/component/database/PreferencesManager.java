/*
 * Reads and writes text values by key through the app's PreferencesProvider, whose URI is rebuilt
 * from the package name on each call. Every getter goes through readValue, which returns a
 * two-slot array: slot 0 marks that a row exists and slot 1 holds its possibly null text. Writes
 * update any row for the key first and insert only when nothing changed. Provider failures are
 * logged and swallowed, so a failed read looks like a missing key and the getter returns its
 * default.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * The app's own key/value preferences, kept in the "dataset" table (key, value) of the app's
 * PreferencesProvider, whose authority is the package name plus ".PreferencesProvider". Values are
 * stored as text; booleans as "true"/"false". (Platform-wide settings go through the SDK's
 * GlobalPreferencesManager instead.)
 */
public final class PreferencesManager {
    private static final String TAG = "PreferencesManager";

    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    private PreferencesManager() {
    }

    private static Uri getUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".PreferencesProvider/dataset");
    }

    public static boolean hasKey(Context context, String key) {
        // A key whose stored value is null still counts as present.
        return readValue(context, key)[0] != null;
    }

    public static String getString(Context context, String key, String defValue) {
        String[] value = readValue(context, key);
        // An existing key with a null value returns null here, not defValue.
        return value[0] != null ? value[1] : defValue;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        String[] value = readValue(context, key);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a stored "yes" or
        // "1" reads as false rather than defValue.
        return value[0] != null && value[1] != null ? Boolean.parseBoolean(value[1]) : defValue;
    }

    public static void putString(Context context, String key, String value) {
        if (key == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(COLUMN_VALUE, value);
        try {
            // Every row with this key gets the new value; when none matched (updated is 0), a new
            // row carrying the key is inserted.
            int updated = resolver.update(getUri(context), values, COLUMN_KEY + "=?", new String[] { key });
            if (updated <= 0) {
                values.put(COLUMN_KEY, key);
                resolver.insert(getUri(context), values);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        putString(context, key, String.valueOf(value));
    }

    public static void remove(Context context, String key) {
        if (key == null) {
            return;
        }
        try {
            context.getContentResolver().delete(getUri(context), COLUMN_KEY + "=?", new String[] { key });
        } catch (RuntimeException e) {
            Log.e(TAG, "remove " + key + " failed: " + e.getMessage());
        }
    }

    /**
     * Returns {non-null marker if the key exists, its value}.
     */
    private static String[] readValue(Context context, String key) {
        String[] result = new String[2];
        if (key == null) {
            return result;
        }
        Cursor c = null;
        try {
            // Sorting on id descending makes the newest row win when the same key was stored more
            // than once.
            c = context.getContentResolver().query(getUri(context), new String[] { COLUMN_VALUE },
                    COLUMN_KEY + "=?", new String[] { key }, "id DESC");
            if (c != null && c.moveToFirst()) {
                // The key serves as the non-null marker because result[1] alone cannot tell a null
                // value from a missing row.
                result[0] = key;
                result[1] = c.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "read " + key + " failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
}

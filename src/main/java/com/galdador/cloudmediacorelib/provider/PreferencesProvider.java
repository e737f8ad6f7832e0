/*
 * Exposes a single SQLite key/value table through the ContentProvider interface and ignores the
 * URI when picking the table. Every insert, query, update and delete goes to "dataset" in
 * pref_private.db, with the caller's selection passed straight to SQLite. Before attaching, it
 * moves an older preferences.db into place by renaming it, which keeps existing rows. Writes
 * notify observers of the given URI only when something changed. SQL errors are logged and surface
 * as zero rows, a null URI or a null cursor rather than being thrown.
 */
package com.galdador.cloudmediacorelib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;

import java.io.File;

public class PreferencesProvider extends ContentProvider {

	private static final String TAG = PreferencesProvider.class.getName();
	private DatabaseHelper mHelper;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
	    // Migration runs before mHelper exists, so the first database access finds the renamed
	    // file instead of creating a new empty pref_private.db.
	    File oriDbFile = context.getDatabasePath("preferences.db");
	    File destDbFile = context.getDatabasePath("pref_private.db");
	    if(oriDbFile.exists() && !destDbFile.exists()) {
	        try {
                // Opening through the helper creates the table and stamps version 1 on an empty
                // file, so only files at this schema version are moved. Any failure is printed and
                // the old file is left where it is.
                SQLiteDatabase db = new DatabaseHelper(context, "preferences.db").getWritableDatabase();
                int version = db.getVersion();
                L.i(TAG, "version: "+version);
                if(version == 1) {
                    L.i(TAG, "preferences.db found but pref_private.db doesn't exist, db version is 1.");
                    oriDbFile.renameTo(destDbFile.getAbsoluteFile());
                }
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
	    }
	    
		// Set before super.attachInfo, which calls onCreate, so the helper exists before any other
		// callback; the database itself opens lazily on first use.
		mHelper = new DatabaseHelper(context, DatabaseHelper.DB_FILE_NAME);
		super.attachInfo(context, info);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int num = 0;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			num = db.delete(DatabaseHelper.TABLE_NAME, selection, selectionArgs);
			// Observers are told only when rows were actually removed, so a delete that matches
			// nothing sends no notification.
			if (num > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		} catch (SQLException e) {
			Log.e(TAG, "delete SQLException! uri = " + uri);
			e.printStackTrace();
		}
		return num;
	}

	@Override
	public String getType(Uri uri) {

		// No MIME type is declared for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long rowId = -1;

		try {
			rowId = mHelper.getWritableDatabase().insert(DatabaseHelper.TABLE_NAME, null, values);
		} catch (SQLException e) {
			Log.e(TAG, "insert SQLException! uri = " + uri);
			e.printStackTrace();
		}

		Uri returnUri = null;
		// SQLiteDatabase.insert reports failure as -1 rather than throwing, so this check covers
		// both that case and the catch above. For example, row id 5 is returned as the given URI
		// with "/5" appended.
		if (rowId >= 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			returnUri = Uri.withAppendedPath(uri, Long.toString(rowId));
		}

		return returnUri;
	}

	@Override
	public boolean onCreate() {

		// Nothing is opened here; setup already happened in attachInfo.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		Cursor cursor = null;

		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			cursor = db.query(DatabaseHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		} catch (SQLException e) {
			Log.e(TAG, "query SQLException! uri = " + uri);
			e.printStackTrace();
		}

		// Null after an SQLException, so callers must check before reading.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		int num = 0;

		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			num = db.update(DatabaseHelper.TABLE_NAME, values, selection, selectionArgs);
			if (num > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		} catch (SQLException e) {
			Log.e(TAG, "update SQLException! uri = " + uri);
			e.printStackTrace();
		}

		return num;
	}

	/**
	 * Its name-only constructor lets attachInfo open the legacy file with the same schema and
	 * version as the live one.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DB_FILE_NAME = "pref_private.db";
		private static final int VERSION = 1;
		public static final String TABLE_NAME = "dataset";

		public DatabaseHelper(Context context) {
			super(context, DB_FILE_NAME, null, VERSION);
		}

		public DatabaseHelper(Context context, String name) {
		    super(context, name, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Three columns: an integer row id plus text key and value. Keys carry no unique
			// constraint, so the same key can appear in more than one row.
			String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(id INTEGER PRIMARY KEY, " + "key TEXT, value TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "onUpgrade() oldVersion = " + oldVersion + ", newVersion = " + newVersion);
			// Any version change drops the table, so all stored pairs are lost before it is
			// recreated empty.
			String sql = "DROP TABLE IF EXISTS "+TABLE_NAME;
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(id INTEGER PRIMARY KEY, " + "key TEXT, value TEXT)";
			db.execSQL(sql);
		}
	}
}

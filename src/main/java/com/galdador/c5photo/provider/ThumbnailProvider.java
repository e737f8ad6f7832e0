/*
 * Exposes a set of SQLite thumbnail tables through content URIs and keeps the database file in a
 * directory that follows storage and account changes. Setup runs in attachInfo, which picks the
 * current directory, opens a ThumbsDatabase there, registers the URI mappings and registers two
 * broadcast receivers. MoveDBThread copies the file to an external location, stores the new
 * directory through Sys and posts a message. The receivers post the same message after a media
 * eject or a sign-in change. mHandler then reopens the database at whatever directory Sys reports,
 * swapping mDb under the provider's monitor, which query, insert, update and delete also hold.
 */
package com.galdador.c5photo.provider;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager.DBThumbs;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Content provider serving a shared thumbnail database.
 * <p>
 * The database starts in the application's cache directory. When an external storage location is
 * available, the database is copied there by {@link MoveDBThread} and reopened at the new path;
 * when that storage is ejected, the current path falls back to the cache directory.
 *
 * @see ThumbsDatabase
 * @see MoveDBThread
 */
public class ThumbnailProvider extends ContentProvider {
	private static final String TAG = "ThumbnailProvider";

	/**
	 * File name appended to a directory path that ends in a delimiter, so a directory "/x/cache/"
	 * gives "/x/cache/ThumbsDatabases".
	 */
	private static final String DATABASE_NAME = "ThumbsDatabases";
	private static final int MESSAGE_CURRENT_DB_PATH_CHANGED = 0;
	
	/**
	 * Replaced by mHandler when the directory changes; the swap and every database call hold the
	 * provider's monitor, so they never overlap.
	 */
	private ThumbsDatabase mDb;
	
	private final UriMatcher    mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Indexed by UriMatcher code: each code registered in addMapping equals the position of its
	 * Mapping in this list.
	 */
	private final ArrayList<Mapping> mMappings = new ArrayList<Mapping>();
	
	private Context mContext;	
	private MoveDBThread mMoveDBThread = null; 
	private MountPointChangingReceiver mMountPointChangingReceiver = null;
	private CCDEventReceiver mCCDEventReceiver = null;
	
	/**
	 * Directory of the open database file, ending in a path delimiter; the receivers test mount
	 * and eject paths against it.
	 */
	private String mCurrentDBPath = null;
	/**
	 * Last seen sign-in state, so CCDEventReceiver acts only when a broadcast actually flips it.
	 */
	private boolean mHasAccount = false;

	/**
	 * The Handler binds to the looper of the thread that builds the provider. Database swaps
	 * therefore run there, in posting order, after the receivers or MoveDBThread have stored the
	 * new directory through Sys.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {

			switch(msg.what) {
				case MESSAGE_CURRENT_DB_PATH_CHANGED: {
					// With a null default, a missing stored path leaves the current database
					// untouched.
					String path = Sys.getCurrentThumbDBPath(mContext, null);
					if (path != null) {
						L.i(TAG, "MESSAGE_CURRENT_DB_PATH_CHANGED, use db path: " + path);
						
						File file = new File(path);
						// SQLiteOpenHelper cannot create its file in a directory that does not
						// exist.
						if (!file.exists()) {
							file.mkdirs();
						}
						
						mCurrentDBPath = path;
						
						ThumbsDatabase temp;
						// Holding the provider's monitor makes the swap wait for any running
						// query, insert, update or delete. The old helper is closed only after mDb
						// already points at the new one.
						synchronized (ThumbnailProvider.this) {
							temp = mDb;
							mDb = new ThumbsDatabase(mContext, mCurrentDBPath);
							
							temp.close();
						}
						
						// The old file is removed only when the new path lies under the external
						// storage root and names a different file, and deleteDBFile also deletes
						// only a file that itself lies under that root.
						if (mCurrentDBPath.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0
								&& !temp.mDBFilePath.equals(mCurrentDBPath + DATABASE_NAME)) {
							// remove the previous database file
							temp.deleteDBFile();
						}
					}
				}
				break;
				default: {
					// nothing to do
					L.w(TAG, "nothing to do, msg.what: " + msg.what);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// The base attachInfo calls onCreate, which does nothing here, so all setup follows this
		// call, once getContext is valid.
		super.attachInfo(context, info);
		
		mContext = getContext();
		mHasAccount = Sys.isSignedInAcerCloud(mContext);
		
		// Must run before the ThumbsDatabase is built because it fixes mCurrentDBPath; a move it
		// starts finishes later and reopens the database through mHandler.
		prepareCurrentDBPath();
		mDb = new ThumbsDatabase(mContext, mCurrentDBPath);

		
		// Each call registers two codes: DBThumbs_photo gets 0 for its table and 1 for
		// "DBThumbs_photo/#", and DBThumbs_photoshare ends with 10 and 11.
		addMapping("com.galdador.c5photo.ThumbnailProvider", "DBThumbs_photo", "vnd.com.cursor.MyProvider.DBThumbs_photo", "DBThumbs_photo");
		addMapping("com.galdador.c5photo.ThumbnailProvider", "DBThumbs_photocloud", "vnd.com.cursor.MyProvider.DBThumbs_photocloud", "DBThumbs_photocloud");
		addMapping("com.galdador.c5photo.ThumbnailProvider", "DBThumbs_photocloud_origin", "vnd.com.cursor.MyProvider.DBThumbs_photocloud_origin", "DBThumbs_photocloud_origin");
		addMapping("com.galdador.c5photo.ThumbnailProvider", "DBThumbs_photodlna", "vnd.com.cursor.MyProvider.DBThumbs_photodlna", "DBThumbs_photodlna");
		addMapping("com.galdador.c5photo.ThumbnailProvider", "DBThumbs_photodlna_origin", "vnd.com.cursor.MyProvider.DBThumbs_photodlna_origin", "DBThumbs_photodlna_origin");
		addMapping("com.galdador.c5photo.ThumbnailProvider", "DBThumbs_photoshare", "vnd.com.cursor.MyProvider.DBThumbs_photoshare", "DBThumbs_photoshare");
		
		registerReceiver();
	}
	
	private void registerReceiver() {
		// The null checks keep a second call from registering the same receiver twice.
		if (mMountPointChangingReceiver == null) {
			mMountPointChangingReceiver = new MountPointChangingReceiver();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file URI naming the mount point, and a filter with no data
			// scheme matches only intents without data, so without this line these intents would
			// not arrive.
			intentFilter.addDataScheme("file");
			mContext.registerReceiver(mMountPointChangingReceiver, intentFilter);
		}
		
		if (mCCDEventReceiver == null) {
			mCCDEventReceiver = new CCDEventReceiver();
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
			mContext.registerReceiver(mCCDEventReceiver, intentFilter);
			
		}
	}
	
	private String getInternalStorageCache() {
		// The external app cache dir is null when that storage is unavailable, and the internal
		// cache dir is then used instead.
		File file = mContext.getExternalCacheDir();
		if (file == null) {
			file = mContext.getCacheDir();
		}
		// The trailing delimiter lets DATABASE_NAME be appended directly and keeps string
		// comparisons with stored paths consistent.
		return Sys.includeTrailingPathDelimitor(file.getAbsolutePath());
	}
	
	private void prepareCurrentDBPath() {
		String internalStorageCache = getInternalStorageCache();
		String extPath = Sys.getExternalThumbDBLocationPath(mContext, Sys.getExternalStorageDirectory(mContext));
		mCurrentDBPath = Sys.getCurrentThumbDBPath(mContext, internalStorageCache);
		// With no external location, a stored path elsewhere is reset to the cache directory and
		// saved, so the database opens there.
		if (extPath == null) {
			if (!mCurrentDBPath.equals(internalStorageCache)) {
				Sys.setCurrentThumbDBPath(mContext, internalStorageCache);
				mCurrentDBPath = internalStorageCache;
			}
		}
		else {
			// The database opens at this directory right after this method returns, even while a
			// move runs, so the directory must exist.
			File targetDir = new File(mCurrentDBPath);
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			extPath = Sys.includeTrailingPathDelimitor(extPath);
			// For example, current "/a/cache/" and ext "/b/thumbs/" start a copy of
			// "/a/cache/ThumbsDatabases" to "/b/thumbs/ThumbsDatabases"; equal paths need no move.
			if (!mCurrentDBPath.equals(extPath)) {
				startMoveDBThread(mCurrentDBPath + DATABASE_NAME, extPath + DATABASE_NAME);
			}
		}
	}
	
	private void startMoveDBThread(String srcPath, String dstPath) {
		// Only one move runs at a time; a request made while one is alive is dropped, not queued.
		if (mMoveDBThread == null || !mMoveDBThread.isAlive()) {
		mMoveDBThread = new MoveDBThread(srcPath, dstPath);
			mMoveDBThread.start();
		}
	}
	
	/**
	 * Copies the database file to a new directory off the calling thread, then publishes that
	 * directory and asks mHandler to reopen the database there.
	 */
	private class MoveDBThread extends Thread {
		private static final String TEMP_FILE_NAME = "__TEMPFILE__";
		private String mSrcPath;
		private String mDstPath;
		/**
		 * Set by the eject receiver on another thread; read and written only under this thread
		 * object's monitor.
		 */
		private boolean mDstPathRemoved = false;
		
		public MoveDBThread(String srcPath, String dstPath) {
			this.mSrcPath = srcPath;
			this.mDstPath = dstPath;
		}
		
		/**
		 * A prefix match counts the destination as removed: ejecting "/mnt/ext" marks
		 * "/mnt/ext/t/ThumbsDatabases", while a null path marks nothing.
		 */
		public synchronized void checkDestinationPathRemoved(String strRemovingPath) {
			if (strRemovingPath != null && mDstPath.indexOf(strRemovingPath) == 0) {
				mDstPathRemoved = true;
			}
		}
		
		public void run() {
			File srcFile = new File(mSrcPath);
			File dstFile = new File(mDstPath);
			boolean copyFailed = false;
			
			try {
				if (!dstFile.getParentFile().exists()) {
					dstFile.getParentFile().mkdirs();
				}
				// This return still runs the finally block, where neither flag is set and the
				// parent directory has just been made. The path therefore switches, and a new
				// database is created there on first use.
				if (!srcFile.exists()) {
					L.w(TAG, "source database file doesn't exists.");
					return;
				}
				// A non-empty file already at the destination is kept as it is, and only the path
				// switch below happens.
				if (dstFile.exists() && dstFile.length() != 0) {
					L.w(TAG, "destination db file already exists, apply the path directly.");
				}
				else {
					// SQLite would treat a leftover journal beside the destination as belonging to
					// the new file, so it is removed before copying.
					File dstJournalFile = new File(mDstPath + "-journal");
					if (dstJournalFile.exists()) {
						if (!dstJournalFile.delete()) {
							L.w(TAG, "Failure delete ext db journal file.");
						}
					}
					// Copying into a temp file in the destination directory and renaming it
					// afterwards keeps a partial copy from ever carrying the database name.
					String tempPath = Sys.includeTrailingPathDelimitor(dstFile.getParent()) + TEMP_FILE_NAME;
					L.i(TAG, "tempPath: " + tempPath);
					File tempFile = new File(tempPath);
					if (tempFile.exists()) {
						L.i(TAG, "target temp path already exists.");
						if (!tempFile.delete()) {
							L.w(TAG, "Failure delete temp file.");
						}
					}
					Sys.copy(srcFile, tempFile);
					if (dstFile.exists()) {
						dstFile.delete();
					}
					tempFile.renameTo(dstFile);
					
					// The source journal is copied after the main file so that the destination
					// holds a matching pair.
					File srcJournalFile = new File(mSrcPath + "-journal");
					if (srcJournalFile.exists()) {
						Sys.copy(srcJournalFile, dstJournalFile);
					}
				}
			} catch (IOException e) {
				// On failure the stored path stays as it was and no reopen message is sent.
				copyFailed = true;
				if (dstFile.exists()) {
					dstFile.delete();
				}
				e.printStackTrace();
				L.e(TAG, "Copy db file failure.");
			}
			finally {
				// apply the new path unless the copy failed or the destination storage was removed meanwhile
				synchronized (this) {
					// Uses the same monitor as checkDestinationPathRemoved, so an eject flagged
					// before this check stops the switch. The parent check also catches storage
					// that vanished without a flag.
					if (!copyFailed && !mDstPathRemoved && dstFile.getParentFile().exists()) {
						// Stored as the directory with a trailing delimiter, such as "/b/thumbs/",
						// the form used in the path comparisons.
						Sys.setCurrentThumbDBPath(mContext, Sys.includeTrailingPathDelimitor(dstFile.getParentFile().getAbsolutePath()));
						// reopen the database at the new path
						mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
					}
				}
			}
			
			super.run();
		}
	}
	
	/**
	 * Reacts to external storage being mounted or ejected. A mount outside the current directory
	 * starts a move, and an eject under it falls back to the cache directory.
	 */
	private class MountPointChangingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Log.i(TAG, intent.getAction());
				if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(intent.getAction())) {
					String strMountingPath = intent.getData().getPath();
					// -1 means the mount path appears nowhere in the current directory; a database
					// under "/mnt/ext/t/" ignores a mount of "/mnt/ext".
					if (mCurrentDBPath.indexOf(strMountingPath) == -1) {
						L.i(TAG, "mounted external storage doesn't equal current db path, prepare to move thumbnail database to external storage.");
						
						GlobalPreferencesManager.getLong(mContext
							, "cloud_user_id"
							, -32238L);
						// External location on the mounted volume; null leaves the database where
						// it is.
						String extPath = Sys.getExternalThumbDBLocationPath(mContext, strMountingPath);
						if (extPath != null) {
							extPath = Sys.includeTrailingPathDelimitor(extPath);
							startMoveDBThread(new StringBuilder(mCurrentDBPath).append(DATABASE_NAME).toString()
								, new StringBuilder(extPath).append(DATABASE_NAME).toString());
						}
					}
					
				}
				else if (Intent.ACTION_MEDIA_EJECT.equalsIgnoreCase(intent.getAction())) {
					String strUMountingPath = intent.getData().getPath();
					// A running move is flagged first, so it cannot publish a directory on the
					// volume being removed.
					if (mMoveDBThread != null && mMoveDBThread.isAlive()) {
						mMoveDBThread.checkDestinationPathRemoved(strUMountingPath);
					}
					// Prefix match: with current "/mnt/ext/t/", an eject of "/mnt/ext" triggers
					// the fallback, while a database in the cache directory is unaffected.
					if (mCurrentDBPath.indexOf(strUMountingPath) == 0) {
						L.i(TAG, "The umounted path is current db path, prepare to set current db path to internal storage.");
						
						// The directory is stored before the message is posted because mHandler
						// reads it back through Sys.
						Sys.setCurrentThumbDBPath(mContext, getInternalStorageCache());
						// reopen the database at the new path
						mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
					}
				}
			}
		}
		
	}
	
	/**
	 * Handles account changes: compares the sign-in state from Sys with mHasAccount and, when it
	 * flipped and the database lives outside the cache directory, recomputes the external
	 * directory and reopens the database there.
	 */
	private class CCDEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				L.e(TAG, "intent is null");
			} else {
				L.i(TAG, "action: " + intent.getAction());
				if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(intent.getAction())) {
					boolean isCurrentStatusSignedIn = Sys.isSignedInAcerCloud(mContext);
					if (isCurrentStatusSignedIn != mHasAccount) {
						L.i(TAG, "AcerCloud account state is changed, hasAccount: " + isCurrentStatusSignedIn);
						mHasAccount = isCurrentStatusSignedIn;
						
						String internalStorageCache = getInternalStorageCache();
						String currentPath = Sys.getCurrentThumbDBPath(context, internalStorageCache);
						// A database in the cache directory stays where it is on any sign-in
						// change.
						if (!currentPath.equals(internalStorageCache)) {
							String externalStorageDirectory = Sys.getExternalStorageDirectory(context);
							if (externalStorageDirectory != null) {
								String extPath = Sys.getExternalThumbDBLocationPath(mContext, externalStorageDirectory);
								// Falls back to the cache directory when Sys returns no external
								// location for the volume.
								Sys.setCurrentThumbDBPath(mContext, extPath != null ? Sys.includeTrailingPathDelimitor(extPath) : internalStorageCache);
							} else {
								L.w(TAG, "external storage is missing, current thumb db path set to internal storage.");
								Sys.setCurrentThumbDBPath(mContext, internalStorageCache);
							}
							
							// Sent even if the directory is unchanged; the handler then reopens
							// the same file and deletes nothing, because the file names match.
							mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
						}
						else {
							L.i(TAG, "thumbnail db file path is in internal storage, nothing to do");
						}
					}
				}
			}
		}
		
	}
	
	@Override
	public boolean onCreate() {
		// Returns true without doing any work; setup happens in attachInfo after the base call
		// that invokes this method.
		return true;
	}
	
	@Override
	public synchronized Cursor query(Uri url, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Table and item URIs reach the same table, and the numeric segment of an item URI is not
		// used, so only the selection picks rows.
		final int match = mUriMatcher.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + url);
		}
		
		final Mapping mapping = mMappings.get(match);

		final String tablename = mapping.tablename;
		
		// A SQLException is logged and leaves the result null instead of reaching the caller.
		Cursor c = null;
		try {
			final SQLiteDatabase db = mDb.getReadableDatabase();

			c = db.query(tablename, projection, selection, selectionArgs, null,
				null, sortOrder);
		}
		catch(SQLException e) {
		    Log.e(TAG, "query SQLException! uri = " + url);
		    e.printStackTrace();
		}
		
		if (c != null) {
			// Ties the cursor to the URI, so the notifyChange calls in insert, update and delete
			// let observers reload.
			c.setNotificationUri(getContext().getContentResolver(), url);
		}
		return c;
	}
	
	@Override
	public String getType(Uri url) {
		final int match = mUriMatcher.match(url);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + url);
		}

		final Mapping mapping = mMappings.get(match);

		final boolean hasId = mapping.hasId;
		final String mimeSubtype = mapping.mimeSubtype;
		
		final StringBuilder s = new StringBuilder();
		// For example, "DBThumbs_photo/5" yields
		// "vnd.android.cursor.item/vnd.com.cursor.MyProvider.DBThumbs_photo", and the bare table
		// path yields the "vnd.android.cursor.dir/" form.
		s.append(hasId ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE);
		s.append("/");
		s.append(mimeSubtype);
		
		return s.toString();
	}
	
	@Override
	public synchronized Uri insert(Uri uri, ContentValues initialValues) {
		final int match = mUriMatcher.match(uri);
		final Mapping mapping = (match != UriMatcher.NO_MATCH) ? mMappings.get(match)
				/* match == UriMatcher.NO_MATCH */ : null;

		// Inserts go only to table URIs; an item URI with an id is rejected.
		if (mapping == null || mapping.hasId == true) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}

		final String tablename = mapping.tablename;
		long rowID = -1;

		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();
			rowID = db.insert(tablename, null/* nullColumnHack */, initialValues);
		}
		catch(SQLException e) {
		    Log.e(TAG, "insert SQLException! uri = " + uri);
		    e.printStackTrace();
		}
		
		Uri newUri = null;
		// SQLiteDatabase.insert returns -1 on failure, and rowID stays -1 after an exception, so
		// neither case notifies and both return null. Row 42 gives ".../DBThumbs_photo/42".
		if (rowID > 0) {
			notifyChange(uri);
			newUri = ContentUris.withAppendedId(uri, rowID);
		}

		return newUri;
	}
	
	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String where, String[] whereArgs) {
		final int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}

		final Mapping mapping = mMappings.get(match);

		final String tablename = mapping.tablename;
		
		int count = 0;
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();

			count = db.update(tablename, values, where, whereArgs);
		}
		catch(SQLException e) {
		    Log.e(TAG, "update SQLException! uri = " + uri);
		    e.printStackTrace();
		}
		
		// Notifies even when no row changed or an exception was caught.
		notifyChange(uri);
		return count;
	}
	
	@Override
	public synchronized int delete(Uri uri, String where, String[] whereArgs) {
		final int match = mUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Invalid URI: " + uri);
		}

		final Mapping mapping = mMappings.get(match);

		final String tablename = mapping.tablename;
		int result = 0;
		
		try {
			final SQLiteDatabase db = mDb.getWritableDatabase();

			result = db.delete(tablename, where, whereArgs);
		}
		catch(SQLException e) {
		    Log.e(TAG, "delete SQLException! uri = " + uri);
		    e.printStackTrace();
		}

		// Notifies even when no row was removed or an exception was caught.
		notifyChange(uri);
		return result;
	}
	
	/**
	 * Each code is taken from mMappings.size() just before the matching add, so the code and the
	 * list index stay equal only while addURI and add remain paired in this order.
	 */
	public void addMapping(String authority, String path, String mimeSubtype, String tablename) {
		// for dir
		mUriMatcher.addURI(authority
				, path
				, mMappings.size());
		mMappings.add(new Mapping(tablename, mimeSubtype, false));
		
		// for item
		mUriMatcher.addURI(authority
				, path + "/#"
				, mMappings.size());
		// Item entry: the "/#" pattern matches the table path followed by one numeric segment.
		mMappings.add(new Mapping(tablename, mimeSubtype, true));
	}
	
	private final void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
	
	/**
	 * Target table, MIME subtype and whether the URI ends in a numeric id, for one URI pattern.
	 */
	private final static class Mapping {
		public String tablename;
		public String mimeSubtype;
		public boolean hasId;

		public Mapping(String tablename, String mimeSubtype, boolean hasId) {
			this.tablename = tablename;
			this.mimeSubtype = mimeSubtype;
			this.hasId = hasId;
		}
	}
	
	/**
	 * Opens the thumbnail database file in a given directory and creates, upgrades or rebuilds its
	 * tables according to the stored version.
	 */
	private class ThumbsDatabase extends SQLiteOpenHelper {
		/**
		 * Equal to REMOVE_ORIGINAL_VERSION, so a file already at 9 needs no change.
		 */
		private final static int CURRENT_DB_VERSION = 9;
		private static final int SINGLE_DB_VERSION = 1;
		private static final int TWO_TABLES_DB_VERSION = 3;
		private static final int NO_LONG_KEY_DB_VERSION = 2;
		private static final int REMOVE_ORIGINAL_VERSION = 9;
		private static final int KEEP_ORIGINAL_VERSION = 8;
		private static final int UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2 = 7;
		private static final String SINGLE_TABLE_NAME = "DBThumbs";
		private String mDBFilePath;

		public ThumbsDatabase(Context context, String strPath) {
			// The full file path goes to SQLiteOpenHelper, which then places the file there
			// instead of in the app's database folder.
			super(context, strPath + DATABASE_NAME, null, CURRENT_DB_VERSION);
			mDBFilePath = strPath + DATABASE_NAME;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			createIndex(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 held a single table, which is dropped before the current tables are built.
			if (oldVersion == SINGLE_DB_VERSION && newVersion > oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + SINGLE_TABLE_NAME);
				createTables(db);
				createIndex(db);
			}
			else if (oldVersion >= KEEP_ORIGINAL_VERSION) {
				// From 8, the two origin tables and their index are dropped; from 9 nothing is
				// needed.
				switch (oldVersion) {
					case REMOVE_ORIGINAL_VERSION:
						break;
					case KEEP_ORIGINAL_VERSION:
						db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photocloud_origin"); 
						db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photodlna_origin");
						DBThumbs.dropOriginalTableIndex(db);
						break;
					default:
						break;
				}
			}
			else if (newVersion > oldVersion) {
				// Versions 2 to 7 are rebuilt from scratch, losing stored thumbnails; 3 to 9 drops
				// the listed tables and index, then recreates them.
				db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photo"); 
				db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photocloud");
				db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photocloud_origin");
				db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photodlna");
				db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photodlna_origin");

				DBThumbs.dropIndex(db);
				createTables(db);
				createIndex(db);
			}
			// Checked after every branch: 3 to 9 calls Sys once, while 8 to 9 does not.
			if (oldVersion < UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2 
					&& newVersion >= UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2) {
				Sys.editUpdateVersionSharedPreferenceAndSendBroadcast(mContext);
			}
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Any downgrade discards the data and rebuilds the current layout.
			db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photo"); 
			db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photocloud");
			db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photocloud_origin");
			db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photodlna");
			db.execSQL("DROP TABLE IF EXISTS " + "DBThumbs_photodlna_origin");

			DBThumbs.dropIndex(db);
			createTables(db);
			createIndex(db);
		}
		
		private void createTables(SQLiteDatabase db) {
			db.execSQL(DBThumbs.CREATE_TABLE_SQL_PHOTO);
			db.execSQL(DBThumbs.CREATE_TABLE_SQL_PHOTO_CLOUD);
			db.execSQL(DBThumbs.CREATE_TABLE_SQL_PHOTO_DLNA);
			db.execSQL(DBThumbs.CREATE_TABLE_SQL_PHOTO_SHARE);
		}
		
		private void createIndex(SQLiteDatabase db) {
			db.execSQL(DBThumbs.createIndexLocalIDLong("DBThumbs_photo"));
			db.execSQL(DBThumbs.createIndexLocalID("DBThumbs_photo"));
			db.execSQL(DBThumbs.createIndexCloudID("DBThumbs_photocloud"));
			db.execSQL(DBThumbs.createIndexDlnaID("DBThumbs_photodlna"));
			db.execSQL(DBThumbs.createIndexShareID("DBThumbs_photoshare"));
		}
		
		public void deleteDBFile() {
			// Prefix test against the external storage root; files elsewhere, such as in the
			// internal cache, are kept.
			if (mDBFilePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				// only delete thumbnail db in external storage
				File file = new File(mDBFilePath);
				if (file.exists()) {
					file.delete();
				}
			}
			else {
				L.i(TAG, "do not delete external thumb db: " + mDBFilePath);
			}
		}
	}

}

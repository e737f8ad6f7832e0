/*
 * Stores and reads a list of share contacts through a content provider table whose URI is built
 * from the authority and table name. Contacts are read on a background thread and handed to a
 * callback. New contacts are inserted in one bulk call after dropping those whose email already
 * exists in the table, and cleanup deletes every row. The column name constants are shared by the
 * table SQL, the queries and the insert values, so renaming one changes all three uses together.
 */
package com.galdador.c5photo.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ShareListDBManager {
	static private final String TAG = "ShareListDBManager";
	
	public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";
	public static final String SHARE_LIST_TABLE_NAME = "sharelist";
	public static final Uri SHARELIST_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/" + SHARE_LIST_TABLE_NAME);
	public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
	/**
	 * The _id column is the integer primary key; every other column is plain text with no
	 * uniqueness constraint, so duplicate emails are kept out only by the check in bulkInserDB.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ SHARE_LIST_TABLE_NAME + " ("
			+ ShareListTableColumns.ID    + " INTEGER PRIMARY KEY, "
			+ ShareListTableColumns.ACER_ID + " TEXT, "
			+ ShareListTableColumns.COMP_ID + " TEXT, "
			+ ShareListTableColumns.EMAIL + " TEXT, "
			+ ShareListTableColumns.NAME + " TEXT"
			+ ")";	
	
	public static class ShareListTableColumns {
	    public static final String ID    = "_id";
	    public static final String ACER_ID = "acer_id";
	    public static final String COMP_ID = "comp_id";
	    public static final String EMAIL = "email";
	    public static final String NAME = "name";
	}
	
	public static class AcerShareListItem {
		public ItemType type;
		public String acerId;
		public String email;
		public String compId;
		public String name;
		
		public enum ItemType {
			LocalContact,
			AcerShareContact
		};
		
		/**
		 * With name "Ann" and email "a@x" this gives "Ann<a@x>"; with no name the email appears
		 * twice, as "a@x<a@x>".
		 */
		public String getDisplayContactInfo() {
			String ret = null;
			if( name != null )
				ret = name + "<" + email + ">";
			else
				ret = email + "<" + email + ">";
			
			return ret;
		}
		
		public String toString() {
			return "ItemType=" + type + "acerId=" + acerId + ", compId=" + compId + ", email=" + email + ", name=" + name;
		}
	
		// only consider the email is equal
		@Override
		public boolean equals(Object o) {
			boolean ret = false;
			if( o instanceof AcerShareListItem ) {
				AcerShareListItem obj = (AcerShareListItem)o;
				ret = this.email.equals(obj.email) ? true : false;			
			}
			return ret;
		}
	}

	public interface Callback {
		
	}
	
	public interface GetShareListCallback extends Callback {
		void result(ArrayList<AcerShareListItem> shareList);
	}
	
	/**
	 * Returns at once and the list arrives later on the worker thread, not the caller's thread, so
	 * a callback that touches the UI must switch threads itself. When context or callback is null
	 * nothing runs and the callback is never called.
	 */
	public void getShareList(Context context, GetShareListCallback callback) {
		if( context == null || callback == null )
			return;
		
		// The worker uses the context and callback of this call, so a later call on the same
		// instance does not change what an unstarted worker will use.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<AcerShareListItem> shareList = new ArrayList<AcerShareListItem>();
	
				Cursor acerShareList = context.getContentResolver()
						.query(SHARELIST_TABLE_URI, null, null, null, null);
				// A null cursor still leads to the callback, with an empty list.
				if (acerShareList != null) {
					while (acerShareList.moveToNext()) {
						AcerShareListItem item = new AcerShareListItem();
						String accer_id = acerShareList.getString(acerShareList
								.getColumnIndex(ShareListTableColumns.ACER_ID));
						String comp_id = acerShareList.getString(acerShareList
								.getColumnIndex(ShareListTableColumns.COMP_ID));
						String email = acerShareList.getString(acerShareList
								.getColumnIndex(ShareListTableColumns.EMAIL));
						String name = acerShareList.getString(acerShareList
								.getColumnIndex(ShareListTableColumns.NAME));
						// Rows without an email are skipped; every kept row is tagged as the
						// share-contact type.
						if (email != null) {
							item.type = AcerShareListItem.ItemType.AcerShareContact;
							item.acerId = accer_id;
							item.compId = comp_id;
							item.email = email;
							item.name = name;
							shareList.add(item);
						}
					}
					acerShareList.close();
				}
				
				callback.result(shareList);
				
				Log.d(TAG, "query contact thread end");			
			}
		}).start();

	}

	/**
	 * Returns the count the provider reports as inserted, or 0 when uri is null or the list is
	 * empty; a short count is only logged and is not treated as an error.
	 */
	private static int bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> ContentValues) {
		int ret = 0;
		
		if(uri != null && ContentValues != null && ContentValues.size() > 0) {
		  	 int batchInsertCount = ContentValues.size();
		  	 ret = context.getContentResolver()
		  	 		.bulkInsert(uri, ContentValues.toArray(new android.content.ContentValues[batchInsertCount]));
		  	 if( ret != batchInsertCount )
		  		Log.d(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + batchInsertCount + ", actual: " + ret);
		 } else {
			Log.d(TAG, "fail to bulk insert for bad parameters");		 
		}
		return ret;
	}

	/**
	 * Null in gives null out; _id is left unset, so the provider assigns it.
	 */
	private static ContentValues genContentValues(AcerShareListItem item) {
		ContentValues cv;

		if (item == null) {
			cv = null;
		} else {
			cv = new ContentValues();	
			cv.put(ShareListDBManager.ShareListTableColumns.ACER_ID, item.acerId);
			cv.put(ShareListDBManager.ShareListTableColumns.COMP_ID, item.compId);
			cv.put(ShareListDBManager.ShareListTableColumns.EMAIL, item.email);
			cv.put(ShareListDBManager.ShareListTableColumns.NAME, item.name);
		}

		return cv;
	}

	/**
	 * Removes from the caller's dataset every item whose email matches a stored row, so the
	 * collection must support Iterator.remove and is changed after the call. Example: the table
	 * holds a@x and the dataset is {a@x, b@x}; it becomes {b@x}, one row is inserted and 1 is
	 * returned. Returns 0 for a null context or an empty dataset.
	 */
	public static int bulkInserDB(Context context, Collection<AcerShareListItem> dataset) {
		int insertedSize = 0;
		
		if(context != null && dataset != null && dataset.size() > 0) {
			L.d(TAG, "insert size="+dataset.size());
			// deduplicate
			Cursor cursor = context.getContentResolver().query(ShareListDBManager.SHARELIST_TABLE_URI,
					null, null, null, null);
			if (cursor != null) {
				// Each stored row scans the whole dataset, so the cost grows with rows times
				// items. Items that repeat an email only within the dataset itself are not merged.
				while (cursor.moveToNext()) {
					String email = cursor.getString(cursor
							.getColumnIndex(ShareListTableColumns.EMAIL));
					if (email != null) {					
						for (Iterator<AcerShareListItem> it = dataset.iterator(); it
								.hasNext();) {
							AcerShareListItem item = (AcerShareListItem) it.next();
							if (item.email.equals(email)) {
								it.remove();
							}
						}
					}
				}
				cursor.close();
			}
			L.d(TAG, "deduplicate email, insert size="+dataset.size());
			ArrayList< ContentValues> cvData = new ArrayList<ContentValues>();
			for(AcerShareListItem item : dataset) {
				cvData.add(genContentValues(item));
			}
		 	// sync to database	 
		 	if( cvData.size() > 0 ) {
		 		insertedSize = ShareListDBManager.bulkInsertDB(context, SHARELIST_TABLE_URI, cvData);
		 		cvData.clear();
		 	}			
		}
		return insertedSize;
	}
	
	/**
	 * Deletes every row of the table; hr is the number of rows the provider reports as removed.
	 */
	public static void cleanUpDB(Context context) {
		int hr = context.getContentResolver().delete(SHARELIST_TABLE_URI, null, null);
		L.d(TAG, "delete share list, hr="+hr);
	}
}

/*
 * Keeps five content-provider tables for shared albums, shared items and recipients, and gives
 * each table a nested class holding its schema SQL, column names, sort clauses and access methods.
 * Readers query through ContentResolver and map each cursor row into adapter items by column
 * position, or into ShareItem and metadata objects by column name. Writers use single deletes,
 * batches of ContentProviderOperation, or bulk inserts. Two sync methods take a fresh list and
 * match it against stored rows by component id or by email: matches become updates and the rest
 * are inserted. The item sync also deletes stored rows that got no match. Most readers catch every
 * exception and return what they had collected so far.
 */
package com.galdador.c5photo.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Outer holder with no state of its own. Each nested class targets one table under the same
 * provider authority, and the where-in and recipient-list helpers at the bottom are shared by
 * several of them.
 */
public class ShareDBManager {
    /**
     * Album id that marks a scrapbook row. Readers compare album ids against it to decide when to
     * swap in a localized name, when to move the row to the front of a list, and when a sender
     * must narrow the query, because this one fixed id can stand for a different album per sender.
     */
    public static final String SCRAPBOOK_ALBUM_ID = "ScrapBook";

    /**
     * Sort selectors passed in by callers. The album readers look only at AESC and DESC, and the
     * item readers only at NEW and OLD. Any other value, NONE included, leaves the order clause
     * null, so rows come back in whatever order the provider gives.
     */
    public static class OrderFlag {
        public static final int NONE = -1;
        public static final int AESC = 0;
        public static final int DESC = 1;
        public static final int NEW = 2;
        public static final int OLD = 3;
    }
    
    /**
     * Access to the table of albums this user has shared. Readers fill AdapterAlbumItem objects by
     * column position, so the column indexes at the bottom of this class must follow
     * CREATE_TABLE_SQL.
     */
    public static class ShareAlbumDBManager {
        private static final String TAG = "ShareAlbumDBManager";
        /**
         * Authority that applyBatch is sent to. The table URIs below are built from it, so every
         * batched operation in this class resolves to the same provider.
         */
        public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";
        
        // tables
        public static final String SHARE_ALBUM_TABLE_NAME = "ShareAlbum";
        /**
         * Content URI for this table: content scheme, then the authority, then the table name as
         * the only path segment.
         */
        public static final Uri SHARE_ALBUM_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/" + SHARE_ALBUM_TABLE_NAME);
        
        // create table
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
        /**
         * Schema whose column order is what COL_IDX_SHAREBYMEALBUM_* rely on, from _id at 0 to
         * orientation at 10. Inserting, removing or reordering a column here means renumbering
         * those constants. The size, count, removed and orientation columns default to 0, so an
         * insert that leaves them out still reads back as 0.
         */
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS " +
                SHARE_ALBUM_TABLE_NAME + " (" +
                ShareAlbumTableColumns.ID + "  INTEGER PRIMARY KEY, " +
                ShareAlbumTableColumns.ALBUM_ID + " TEXT, " +
                ShareAlbumTableColumns.ALBUM_NAME + " TEXT, " +
                ShareAlbumTableColumns.THUMB_REF + " TEXT, " +
                ShareAlbumTableColumns.COMP_ID + " INTEGER, " +
                ShareAlbumTableColumns.SIZE + " INTEGER DEFAULT 0 ," +
                ShareAlbumTableColumns.PHOTO_COUNT + " INTEGER DEFAULT 0 ," +
                ShareAlbumTableColumns.RECIPIENT_LIST + " TEXT, " + 
                ShareAlbumTableColumns.RECIPIENT_COUNT + " INTEGER DEFAULT 0, " + 
                ShareAlbumTableColumns.IS_REMOVED + " INTEGER DEFAULT 0, " + 
                ShareAlbumTableColumns.ORIENTATION + " INTEGER DEFAULT 0" +
                ")";
        
        /**
         * LOWER makes the name sort ignore case. Names "apple" and "Banana" sort apple then
         * Banana, whereas a plain binary sort would put the capital B first. The leading and
         * trailing spaces let the clause be concatenated without extra padding.
         */
        public static final String ORDER_BY_ALBUM_NAME_ASC = " LOWER("+ShareAlbumTableColumns.ALBUM_NAME+") ASC ";
        public static final String ORDER_BY_ALBUM_NAME_DESC = " LOWER("+ShareAlbumTableColumns.ALBUM_NAME+") DESC ";

        
        // table columns
        public static class ShareAlbumTableColumns {
            /**
             * Column names used in the schema, in selections and as ContentValues keys. Callers
             * that build ContentValues for addNewSharedAlbum or updateAlbumById must use these
             * exact strings as keys.
             */
            public static final String ID = "_id";
            public static final String ALBUM_ID = "_share_album_id";

            public static final String ALBUM_NAME = "_album_name";

            public static final String THUMB_REF = "_thumb_ref";
            public static final String COMP_ID = "_comp_id";

            public static final String SIZE = "_size";
            public static final String PHOTO_COUNT = "_photo_count";
            public static final String RECIPIENT_LIST = "_recipient_list";
            public static final String RECIPIENT_COUNT = "_recipient_count";
            public static final String IS_REMOVED = "_IS_REMOVED";
            public static final String ORIENTATION = "_orientation";
        }

        /**
         * Deletes every row, since a null selection matches all rows, and logs the count that the
         * provider reports.
         */
        public static void cleanUpDB(Context context) {
            int hr = context.getContentResolver().delete(SHARE_ALBUM_TABLE_URI, null, null);
            L.d(TAG, "delete all hr=" + hr);
        }

        /**
         * Deletes the rows whose album id appears in shareIds. A null or empty list returns before
         * any provider call, which also keeps an empty "in ()" clause from being built.
         */
        public static void deleteSharedAlbumByIds(Context context, ArrayList<String> shareIds) {
            if (shareIds == null || shareIds.isEmpty()) {
                return;
            }
            // Builds "_share_album_id in (?, ?, ...)" with one placeholder per id. genWhereInArgs
            // supplies the matching values in the same order, so the two lists must stay the same
            // length.
            String selection = ShareDBManager.genWhereIn(ShareAlbumTableColumns.ALBUM_ID, shareIds);
            context.getContentResolver().delete(SHARE_ALBUM_TABLE_URI, selection,
                    ShareDBManager.genWhereInArgs(shareIds).toArray(new String[shareIds.size()]));
        }
        
        /**
         * Queues one insert per ContentValues and sends them all to the provider in a single
         * applyBatch call. It is an instance method although it reads no fields, so callers need
         * an instance. Batch failures are printed and swallowed, and nothing is returned, so
         * callers cannot tell whether the insert happened.
         */
        public void addNewSharedAlbum(Context context, ArrayList<ContentValues> valuesList) {
            if (valuesList == null || valuesList.size() == 0) {
                return;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : valuesList) {
                ops.add(ContentProviderOperation
                        .newInsert(SHARE_ALBUM_TABLE_URI)
                        .withValues(cv).build());
            }
            // batch execute
            try {
                // Sent as one batch rather than one insert per row, so the provider gets every row
                // in a single call.
                context.getContentResolver().applyBatch(AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Updates every row whose album id equals sharedAlbumId with the columns in cv, which may
         * hold any subset of ShareAlbumTableColumns. A null cv does nothing. String.valueOf turns
         * a null id into the text "null", so the selection then matches only a row that literally
         * stores that word.
         */
        public void updateAlbumById(Context context, String sharedAlbumId, ContentValues cv) {
            if (cv != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(ContentProviderOperation
                        .newUpdate(SHARE_ALBUM_TABLE_URI)
                        .withSelection(ShareAlbumTableColumns.ALBUM_ID+" = ?", new String[] {String.valueOf(sharedAlbumId)})
                        .withValues(cv).build());
                // batch execute
                try {
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Loads every shared-by-me album as AdapterAlbumItem. Returns null only for a null
         * context; otherwise it returns a list that is empty when there are no rows or the query
         * fails, and partly filled if an exception stops the loop.
         */
        public static ArrayList<AdapterAlbumItem> getSharedAlbumItem(Context context,
        		boolean hasScrapBook, int orderFlag){
            ArrayList<AdapterAlbumItem> shareItems = null;

            if (context == null) {
                return null;
            }

            shareItems = new ArrayList<AdapterAlbumItem>();
            String where = null;
            String order = null;
            try {
            	// When hasScrapBook is false, the scrapbook row is removed in SQL by comparing
            	// against the constant id inlined as a literal, so it never reaches the loop.
            	if(!hasScrapBook){
            		where = ShareAlbumTableColumns.ALBUM_ID+ " <> '"+SCRAPBOOK_ALBUM_ID+"'";
            	}

            	// Only AESC and DESC give an order clause, and both sort by lower-cased album
            	// name. Any other flag passes null.
            	if (orderFlag == OrderFlag.AESC) {
                    order = ShareDBManager.ShareAlbumDBManager.ORDER_BY_ALBUM_NAME_ASC;
                } else if (orderFlag == OrderFlag.DESC) {
                    order = ShareDBManager.ShareAlbumDBManager.ORDER_BY_ALBUM_NAME_DESC;
                }
            	
            	// A null projection returns all columns. parseData depends on that and reads each
            	// field by its fixed position.
            	Cursor cursor = context.getContentResolver().query(
                        ShareDBManager.ShareAlbumDBManager.SHARE_ALBUM_TABLE_URI, null, where,
                        null, order);

                // moveToFirst is false for an empty cursor, so no items are added and the empty
                // list is returned. The cursor is closed only on this path.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterAlbumItem item = new AdapterAlbumItem();
                        boolean ret = parseData(cursor, item);
                        
                        if (ret == true) {
                        	// A scrapbook row with no stored name gets the localized scrapbook
                        	// title and is inserted at index 0, so it leads the list whatever the
                        	// sort order. Rows whose stored name is not empty stay at their sorted
                        	// position.
                        	if (hasScrapBook && convertAlbumNameForScrapBook(item, context.getString(R.string.my_album_scrapbook))) {
                        		shareItems.add(0, item);
                        	} else {
                        		shareItems.add(item);
                        	}
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }

            return shareItems;
        }
        
        /**
         * Looks up one album by its album id. Every matching row is parsed into a new item and
         * each one replaces the last, so with duplicates the last row returned wins. No match, a
         * failed query or a null context give null.
         */
        public static AdapterAlbumItem getSharedAlbumItemById(Context context, String shareAlbumId) {
            AdapterAlbumItem item = null;

            if (context == null) {
                return null;
            }

            try {
                String where = ShareAlbumTableColumns.ALBUM_ID+ " = ?";
            	
            	Cursor cursor = context.getContentResolver().query(
                        ShareDBManager.ShareAlbumDBManager.SHARE_ALBUM_TABLE_URI, null, where,
                        new String[] {String.valueOf(shareAlbumId)}, null);
            	
            	// With several rows the loop runs to the end and keeps only the final item. The
            	// empty-name scrapbook rename is applied to that item as well.
            	if (cursor != null && cursor.moveToFirst()) {
                    do {
                        item = new AdapterAlbumItem();
                        boolean ret = parseData(cursor, item);
                        
                        if (ret == true) {
                        	convertAlbumNameForScrapBook(item, context.getString(R.string.my_album_scrapbook));
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return item;
        }
        
        /**
         * Copies one cursor row into item using the fixed COL_IDX_SHAREBYMEALBUM_* positions.
         * Returns false only when cursor or item is null. The recipient column, a comma-joined
         * text, is split into a list by getRecipientList.
         */
        private static boolean parseData(Cursor cursor, AdapterAlbumItem item) {
            if (cursor != null && item != null) {
                item.id = cursor.getInt(COL_IDX_SHAREBYMEALBUM_ID);
                item.shareAlbumId = cursor.getString(COL_IDX_SHAREBYMEALBUM_ALBUM_ID);
                item.name = cursor.getString(COL_IDX_SHAREBYMEALBUM_ALBUM_NAME);
                item.thumbUrl = cursor.getString(COL_IDX_SHAREBYMEALBUM_THUMB_REF);
                item.componentId = cursor.getInt(COL_IDX_SHAREBYMEALBUM_COMP_ID);
                item.size = cursor.getLong(COL_IDX_SHAREBYMEALBUM_SIZE);
                item.photoCount = cursor.getInt(COL_IDX_SHAREBYMEALBUM_PHOTO_COUNT);
                item.setRecipientList(getRecipientList(cursor.getString(COL_IDX_SHAREBYMEALBUM_RECIPIENT_LIST)));
                item.recipientCount = cursor.getInt(COL_IDX_SHAREBYMEALBUM_RECIPIENT_COUNT);
                item.mIsDeleted = cursor.getInt(COL_IDX_SHAREBYMEALBUM_IS_REMOVED);
                item.orientation = cursor.getInt(COL_IDX_SHAREBYMEALBUM_ORIENTATION);
                // shared-by-me album
                item.source = 10;
                // The fixed source and flag values set here are what the rest of the app receives
                // for every row of this table. The shared-with-me parser sets different fixed
                // values.
                item.flag = 9;
                return true;
            }
            return false;
        }

        /**
         * Positions that follow the column order in CREATE_TABLE_SQL. Reading by position works
         * only while a query with a null projection returns columns in that order.
         */
        private static final int COL_IDX_SHAREBYMEALBUM_ID = 0;
        private static final int COL_IDX_SHAREBYMEALBUM_ALBUM_ID = 1;
        private static final int COL_IDX_SHAREBYMEALBUM_ALBUM_NAME = 2;
        private static final int COL_IDX_SHAREBYMEALBUM_THUMB_REF = 3;
        private static final int COL_IDX_SHAREBYMEALBUM_COMP_ID = 4;
        private static final int COL_IDX_SHAREBYMEALBUM_SIZE = 5;
        private static final int COL_IDX_SHAREBYMEALBUM_PHOTO_COUNT = 6;
        private static final int COL_IDX_SHAREBYMEALBUM_RECIPIENT_LIST = 7;
        private static final int COL_IDX_SHAREBYMEALBUM_RECIPIENT_COUNT = 8;
        private static final int COL_IDX_SHAREBYMEALBUM_IS_REMOVED = 9;
        private static final int COL_IDX_SHAREBYMEALBUM_ORIENTATION = 10;
        
        
    }
    /**
     * Gives a scrapbook album its display name. It fires only when the stored name is null or
     * empty and the album id equals SCRAPBOOK_ALBUM_ID; it then writes the passed localized string
     * into item.name and returns true. A named scrapbook or any other album is left as it is and
     * returns false. item.shareAlbumId must not be null once the name test passes.
     */
    private static boolean convertAlbumNameForScrapBook(AdapterAlbumItem item, String scrapbook) {
    	boolean ret = false;
    	if ((item.name == null || item.name.isEmpty())
    			&& item.shareAlbumId.equals(ShareDBManager.SCRAPBOOK_ALBUM_ID)) {
    		item.name = scrapbook;
    		ret = true;
    	}
    	return ret;
    }
    
    /**
     * Access to the table of albums other users shared with this user. It has the same shape as
     * the shared-by-me album manager, but stores a sender in place of recipients, and its
     * scrapbook rows are told apart by sender.
     */
    public static class ShareWithMeAlbumDBManager {
        private static final String TAG = "ShareWithMeAlbumDBManager";
        public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";

        // tables
        public static final String SHARE_WITH_ME_ALBUM_TABLE_NAME = "shareWithMeAlbum";
        public static final Uri SHARE_WITH_ME_ALBUM_TABLE_URI = Uri.parse("content://" + AUTHORITY
                + "/" + SHARE_WITH_ME_ALBUM_TABLE_NAME);

        // create table
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
        /**
         * Column order here, _id at 0 through orientation at 9, fixes the
         * COL_IDX_SHAREWITHMEALBUM_* positions used by parseData. Keep the two in step.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + SHARE_WITH_ME_ALBUM_TABLE_NAME
                + " ("
                + ShareWithMeAlbumTableColumns.ID
                + " INTEGER PRIMARY KEY, "
                + ShareWithMeAlbumTableColumns.ALBUM_ID
                + " TEXT, "
                + ShareWithMeAlbumTableColumns.ALBUM_NAME
                + " TEXT, "
                + ShareWithMeAlbumTableColumns.THUMB_REF
                + " TEXT, "
                + ShareWithMeAlbumTableColumns.COMP_ID
                + " INTEGER, "
                + ShareWithMeAlbumTableColumns.SIZE + " INTEGER, "
                + ShareWithMeAlbumTableColumns.PHOTO_COUNT
                + " INTEGER, "
                + ShareWithMeAlbumTableColumns.SENDER
                + " TEXT, "
                + ShareWithMeAlbumTableColumns.IS_REMOVED
                + " INTEGER DEFAULT 0, "
                + ShareWithMeAlbumTableColumns.ORIENTATION
                + " INTEGER DEFAULT 0"
                + ")";

        /**
         * Same case-insensitive name sort as the shared-by-me albums, built on this table's album
         * name column.
         */
        public static final String ORDER_BY_ALBUM_NAME_ASC = " LOWER(" + ShareWithMeAlbumTableColumns.ALBUM_NAME
                + ") ASC ";
        public static final String ORDER_BY_ALBUM_NAME_DESC = " LOWER(" + ShareWithMeAlbumTableColumns.ALBUM_NAME
                + ") DESC ";
        // table columns
        public static class ShareWithMeAlbumTableColumns {
            /**
             * Column names for this table. The album id column here is "_album_id", not the
             * "_share_album_id" of the shared-by-me table, so the two tables' keys are not
             * interchangeable.
             */
            public static final String ID = "_id";
            public static final String ALBUM_ID = "_album_id";
            public static final String ALBUM_NAME = "_album_name";
            public static final String THUMB_REF = "_thumb_ref";
            public static final String COMP_ID = "_comp_id";
            public static final String SIZE = "_size";
            public static final String PHOTO_COUNT = "_photo_count";
            public static final String SENDER = "_sender";
            public static final String IS_REMOVED = "_is_removed";
            public static final String ORIENTATION = "_orientation";
        }
        
        /**
         * Deletes rows by album id only. For the scrapbook id this removes the scrapbook rows of
         * every sender, because the sender is not part of this selection.
         */
        public static void deleteSharedAlbumByIds(Context context, ArrayList<String> shareIds){
        	if(shareIds == null || shareIds.isEmpty()){
        		return;
        	}
        	String selection = ShareDBManager.genWhereIn(ShareWithMeAlbumTableColumns.ALBUM_ID, shareIds);
        	context.getContentResolver().delete(SHARE_WITH_ME_ALBUM_TABLE_URI, selection,
        	        ShareDBManager.genWhereInArgs(shareIds).toArray(new String[shareIds.size()]));
        }
        
        /**
         * Batched insert of one row per ContentValues. Null or empty input is ignored, and
         * failures are printed and swallowed.
         */
        public void addNewSharedAlbum(Context context, ArrayList<ContentValues> valuesList) {
            if (valuesList == null || valuesList.size() == 0) {
                return;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : valuesList) {
                ops.add(ContentProviderOperation.newInsert(SHARE_WITH_ME_ALBUM_TABLE_URI)
                        .withValues(cv).build());
            }
            // batch execute
            try {
                context.getContentResolver().applyBatch(AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Updates the rows whose album id and sender both match. Both values pass through
         * String.valueOf, so a null id or sender becomes the text "null" rather than an SQL NULL
         * test.
         */
        public void updateAlbumById(Context context, String sharedAlbumId, String sender, ContentValues cv) {
            if (cv != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(ContentProviderOperation
                        .newUpdate(SHARE_WITH_ME_ALBUM_TABLE_URI)
                        .withSelection(ShareWithMeAlbumTableColumns.ALBUM_ID+" = ? AND "+ShareWithMeAlbumTableColumns.SENDER+" = ?",
                                new String[] {String.valueOf(sharedAlbumId), String.valueOf(sender)})
                        .withValues(cv).build());
                // batch execute
                try {
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Looks up one shared-with-me album. The sender narrows the search only for the scrapbook
         * id; other ids match on album id alone and the sender argument is ignored. If several
         * rows match, the last one read is returned; none gives null.
         */
        public static AdapterAlbumItem getShareWithMeAlbumItem(
                Context context, String shareAlbumId, String sender) {
        	AdapterAlbumItem item = null;

            if (context == null) {
                return null;
            }

            try {
                String where = ShareWithMeAlbumTableColumns.ALBUM_ID + " = ?";
                ArrayList<String> whereArgs = new ArrayList<String>();
                whereArgs.add(String.valueOf(shareAlbumId));
                
                // The scrapbook id is the same for every sender, so without the sender the query
                // would return one row per sender. shareAlbumId must not be null here; if it is,
                // the thrown exception is caught below and null is returned.
                if (shareAlbumId.equals(ShareDBManager.SCRAPBOOK_ALBUM_ID)) {
                    where = where +" AND "+ ShareWithMeAlbumTableColumns.SENDER + " = ?";
                    whereArgs.add(String.valueOf(sender));
                }
                
                Cursor cursor = context.getContentResolver().query(
                        ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI, null,
                        where, whereArgs.toArray(new String[whereArgs.size()]), null);

                // Each row overwrites item, so only the last matching row survives. The cursor is
                // closed only when it has at least one row.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        item = new AdapterAlbumItem();
                        boolean ret = parseData(cursor, item);
                        
                        if (ret == true) {
                        	convertAlbumNameForScrapBook(item, context.getString(R.string.my_album_scrapbook));
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return item;
        }
        
        /**
         * Loads every shared-with-me album. Unlike the shared-by-me reader, hasScrapBook does not
         * filter any rows in SQL. It only decides whether an unnamed scrapbook is renamed and
         * moved to the front.
         */
        public static ArrayList<AdapterAlbumItem> getShareWithMeAlbumItem(
                Context context, boolean hasScrapBook, int orderFlag) {
            ArrayList<AdapterAlbumItem> shareItems = null;

            if (context == null) {
                return null;
            }

            shareItems = new ArrayList<AdapterAlbumItem>();
            String order = null;
            try {
                // AESC or DESC choose the lower-cased name sort; other flags leave the provider
                // order.
                if (orderFlag == OrderFlag.AESC) {
                    order = ShareDBManager.ShareWithMeAlbumDBManager.ORDER_BY_ALBUM_NAME_ASC;
                } else if (orderFlag == OrderFlag.DESC) {
                    order = ShareDBManager.ShareWithMeAlbumDBManager.ORDER_BY_ALBUM_NAME_DESC;
                }
                
                // No selection, so every row of the table is read, scrapbooks of all senders
                // included.
                Cursor cursor = context.getContentResolver().query(
                        ShareDBManager.ShareWithMeAlbumDBManager.SHARE_WITH_ME_ALBUM_TABLE_URI,
                        null, null, null, order);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterAlbumItem item = new AdapterAlbumItem();
                        boolean ret = parseData(cursor, item);
                        
                        if (ret == true) {
                        	// When hasScrapBook is true, each unnamed scrapbook is renamed and put
                        	// at index 0. With two such rows, the one read later ends up first.
                        	if (hasScrapBook && convertAlbumNameForScrapBook(item, context.getString(R.string.my_album_scrapbook))) {
                        		shareItems.add(0, item);
                        	} else {
                        		shareItems.add(item);
                        	}
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }

            return shareItems;
        }

        /**
         * Reads the ten columns by position into item. The sender column goes into sharerEmail,
         * and fixed source and flag values mark the item as coming from this table. Returns false
         * only for a null cursor or item.
         */
        private static boolean parseData(Cursor cursor, AdapterAlbumItem item) {
            if (cursor != null && item != null) {
                item.id = cursor.getInt(COL_IDX_SHAREWITHMEALBUM_ID);
                item.shareAlbumId = cursor.getString(COL_IDX_SHAREWITHMEALBUM_ALBUM_ID);
                item.name = cursor.getString(COL_IDX_SHAREWITHMEALBUM_ALBUM_NAME);
                item.thumbUrl = cursor.getString(COL_IDX_SHAREWITHMEALBUM_THUMB_REF);
                item.componentId = cursor.getInt(COL_IDX_SHAREWITHMEALBUM_COMP_ID);
                item.size = cursor.getLong(COL_IDX_SHAREWITHMEALBUM_SIZE);
                item.photoCount = cursor.getInt(COL_IDX_SHAREWITHMEALBUM_PHOTO_COUNT);
                item.sharerEmail = cursor.getString(COL_IDX_SHAREWITHMEALBUM_SENDER);
                item.mIsDeleted = cursor.getInt(COL_IDX_SHAREWITHMEALBUM_IS_REMOVED);
                item.orientation = cursor.getInt(COL_IDX_SHAREWITHMEALBUM_ORIENTAIION);
                // shared-with-me album
                item.source = 9;
                item.flag = 8;
                return true;
            }
            return false;
        }

        /**
         * Positions 0 to 9, matching CREATE_TABLE_SQL. The orientation constant is spelled as it
         * stands and used by parseData under that name.
         */
        private static final int COL_IDX_SHAREWITHMEALBUM_ID = 0;
        private static final int COL_IDX_SHAREWITHMEALBUM_ALBUM_ID = 1;
        private static final int COL_IDX_SHAREWITHMEALBUM_ALBUM_NAME = 2;
        private static final int COL_IDX_SHAREWITHMEALBUM_THUMB_REF = 3;
        private static final int COL_IDX_SHAREWITHMEALBUM_COMP_ID = 4;
        private static final int COL_IDX_SHAREWITHMEALBUM_SIZE = 5;
        private static final int COL_IDX_SHAREWITHMEALBUM_PHOTO_COUNT = 6;
        private static final int COL_IDX_SHAREWITHMEALBUM_SENDER = 7;
        private static final int COL_IDX_SHAREWITHMEALBUM_IS_REMOVED = 8;
        private static final int COL_IDX_SHAREWITHMEALBUM_ORIENTAIION = 9;
    }
    
    /**
     * Access to the per-photo table of items shared with this user. Readers map rows into
     * AdapterPhotoItem by position, and several of them narrow scrapbook rows by the sharer
     * account column.
     */
    public static class ShareWithMeItemDBManager {
        private static final String TAG = "ShareWithMeItemDBManager";
        public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";

        public static final String SHARE_WITH_ME_ITEM_TABLE_NAME = "shareWithMeItem";
        public static final Uri SHARE_WITH_ME_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/"
                + SHARE_WITH_ME_ITEM_TABLE_NAME);

        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
        /**
         * Twenty-one columns, _id at 0 through date_filter at 20. The COL_IDX_SHAREWITHME_*
         * constants and parseData depend on this order.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + SHARE_WITH_ME_ITEM_TABLE_NAME + " (" + ShareWithMeItemTableColumns.ID
                + " INTEGER PRIMARY KEY, " + ShareWithMeItemTableColumns.COMP_ID + " INTEGER, "
                + ShareWithMeItemTableColumns.SHAREER_ACCOUNT + " TEXT, "
                + ShareWithMeItemTableColumns.FILE_NAME + " TEXT, "
                + ShareWithMeItemTableColumns.ALBUM_NAME + " TEXT, "
                + ShareWithMeItemTableColumns.SHARE_ALBUM_ID + " TEXT, "
                + ShareWithMeItemTableColumns.CLOUD_OBJECT_ID + " TEXT, "
                + ShareWithMeItemTableColumns.CLOUD_ALBUM_ID + " TEXT, "
                + ShareWithMeItemTableColumns.FORMAT + " TEXT, "
                + ShareWithMeItemTableColumns.EXTERNAL_FORMAT + " TEXT, "
                + ShareWithMeItemTableColumns.DATE + " TEXT, "
                + ShareWithMeItemTableColumns.RESOLUTION + " TEXT, "
                + ShareWithMeItemTableColumns.FILE_SIZE + " INTEGER, "
                + ShareWithMeItemTableColumns.DURATION + " TEXT, "
                + ShareWithMeItemTableColumns.ORIENTATION + " INTEGER, "
                + ShareWithMeItemTableColumns.CONTENT_URL + " TEXT, "
                + ShareWithMeItemTableColumns.THUMBNAIL_URL + " TEXT, "
                + ShareWithMeItemTableColumns.STORED_NAME + " TEXT, "
                + ShareWithMeItemTableColumns.IS_REMOVED + " INTEGER DEFAULT 0, "
                + ShareWithMeItemTableColumns.LOCAL_COPY_PATH + " TEXT, "
                + ShareWithMeItemTableColumns.DATE_FILTER + " TEXT " + ")";

        /**
         * Both date sorts compare the date column as TEXT, so the order is lexical. That matches
         * time order only while every stored date uses the same fixed-width format.
         */
        public static final String ORDER_BY_SHARE_ITEM_DATE = ShareWithMeItemTableColumns.DATE
                + " ASC";
        public static final String ORDER_BY_SHARE_ITEM_DATE_DESC = ShareWithMeItemTableColumns.DATE
                + " DESC";

        /**
         * Column names used in this table's schema and in every selection built below.
         */
        public static class ShareWithMeItemTableColumns {
            public static final String ID = "_id";
            public static final String COMP_ID = "comp_id";
            public static final String SHAREER_ACCOUNT = "share_account";
            public static final String FILE_NAME = "file_name";
            public static final String ALBUM_NAME = "album_name";
            public static final String SHARE_ALBUM_ID = "share_album_id";
            public static final String CLOUD_OBJECT_ID = "cloud_object_id";
            public static final String CLOUD_ALBUM_ID = "cloud_album_id";
            public static final String FORMAT = "format";
            public static final String EXTERNAL_FORMAT = "external_format";
            public static final String DATE = "date";
            public static final String RESOLUTION = "resolution";
            public static final String FILE_SIZE = "file_size";
            public static final String DURATION = "duration";
            public static final String ORIENTATION = "orientation";
            public static final String CONTENT_URL = "content_url";
            public static final String THUMBNAIL_URL = "thumbnail_url";
            public static final String STORED_NAME = "stored_name";
            public static final String IS_REMOVED = "is_removed";
            public static final String LOCAL_COPY_PATH = "local_copy_path";
            public static final String DATE_FILTER = "date_filter";
        }

        /**
         * Updates the rows with the given component id, using whatever columns cv carries. A null
         * cv does nothing.
         */
        public void updateShareWithMeItemByCompId(Context context, long componentId,
                ContentValues cv) {
            if (cv != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                String compId = String.valueOf(componentId);
                ops.add(ContentProviderOperation
                        .newUpdate(SHARE_WITH_ME_TABLE_URI)
                        .withSelection(ShareWithMeItemTableColumns.COMP_ID + " = " + "'" + compId + "'", null)
                        .withValues(cv).build());
                // batch execute
                try {
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Inserts every ContentValues in one batch. Only null is rejected; an empty list still
         * sends an empty batch to the provider.
         */
        public void addNewShareItem(Context context, ArrayList<ContentValues> valuesList) {
            if (valuesList == null) {
                return;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : valuesList) {
                ops.add(ContentProviderOperation
                        .newInsert(SHARE_WITH_ME_TABLE_URI)
                        .withValues(cv).build());
            }
            // batch execute
            try {
                context.getContentResolver().applyBatch(AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Deletes the rows with this component id and returns the number the provider reports as
         * deleted.
         */
        public static int deleteItemByCompId(Context context, long id) {
            String where = ShareWithMeItemTableColumns.COMP_ID + "='" + id + "'";
            return context.getContentResolver().delete(SHARE_WITH_ME_TABLE_URI, where, null);
        }
        
        /**
         * Deletes every row whose component id is in idList, with the ids written straight into
         * the clause. An empty list builds "comp_id in ()", and a null list throws before any
         * provider call.
         */
        public static int deleteItemByCompIds(Context context, ArrayList<Long> idList){
        	String where = ShareDBManager.genWhereInLong(ShareWithMeItemTableColumns.COMP_ID, idList);
        	return context.getContentResolver().delete(SHARE_WITH_ME_TABLE_URI, where, null);
        }

        /**
         * Collects the date_filter values for one album as choices for a date filter. The returned
         * list is never null; it is empty when the query fails or finds nothing.
         */
        public static ArrayList<String> getDateFilter(Context context, String shareAlbumId, String sender) {
            ArrayList<String> dateFilter = new ArrayList<String>();
            
            String[] PROJECTION_DATE_FILTER = new String[] {
                    ShareWithMeItemTableColumns.DATE_FILTER
            };
            
            // Adds a groupBy query parameter naming date_filter to the table URI. It is left to
            // the provider to read this parameter and merge rows that share a value.
            Uri groupbyUri = ShareWithMeItemDBManager.SHARE_WITH_ME_TABLE_URI.buildUpon().appendQueryParameter("groupBy", ShareWithMeItemTableColumns.DATE_FILTER).build();

            try {
                String selection = ShareWithMeItemTableColumns.SHARE_ALBUM_ID + " = ?";
                ArrayList<String> selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(shareAlbumId));

                // Scrapbook ids are shared by all senders, so only then does the sharer account
                // narrow the rows. For other albums the sender argument is not used.
                if (shareAlbumId.equals(ShareDBManager.SCRAPBOOK_ALBUM_ID)) {
                    selection = selection + " AND " + ShareWithMeItemTableColumns.SHAREER_ACCOUNT + " = ?";
                    selectionArgs.add(String.valueOf(sender));
                }

                // Sorts the filter values descending as text, so with values of one fixed-width
                // format the largest comes first.
                String order =  ShareWithMeItemTableColumns.DATE_FILTER + " DESC";

                Cursor cursor = context.getContentResolver().query(
                        groupbyUri,
                        PROJECTION_DATE_FILTER, selection, selectionArgs.toArray(new String[selectionArgs.size()]), order);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Looks the column up by name, since the projection holds only date_filter
                        // and it sits at position 0 of this cursor, not at 20.
                        String filter = cursor.getString(cursor.getColumnIndex(ShareWithMeItemTableColumns.DATE_FILTER));

                        dateFilter.add(filter);
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            } catch (Exception e) {
            }

            return dateFilter;
        }

        /**
         * Loads every row of this table as AdapterPhotoItem, in provider order. Returns null only
         * for a null context and an empty list when nothing can be read.
         */
        public static ArrayList<AdapterPhotoItem> getShareWithMePhotoItem(Context context){
        	ArrayList<AdapterPhotoItem> shareItems = null;
            if (context == null) {
                return null;
            }
            shareItems = new ArrayList<AdapterPhotoItem>();
            
            try {
                Cursor cursor = context.getContentResolver().query(
                        ShareWithMeItemDBManager.SHARE_WITH_ME_TABLE_URI, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        boolean ret = parseData(cursor, item);
                        if (ret == true) {
                        	shareItems.add(item);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }
        	
        	return shareItems;
        }
        
        /**
         * Loads the items of several albums at once, with an optional date filter. Scrapbook items
         * are kept only if their sharer is in scrapbookSender; items of other albums are kept
         * whatever their sharer. Removed rows are not filtered out here, unlike the single-album
         * reader.
         */
        public static ArrayList<AdapterPhotoItem> getShareWithMePhotoItem(
                Context context, ArrayList<String> shareAlbumIdList,
                ArrayList<String> scrapbookSender, int orderBy, String dateFilterString) {
            ArrayList<AdapterPhotoItem> shareItems = null;

            if (context == null) {
                return null;
            }

            shareItems = new ArrayList<AdapterPhotoItem>();
            String order = null;
            try {
                // NEW takes ORDER_BY_SHARE_ITEM_DATE and OLD takes ORDER_BY_SHARE_ITEM_DATE_DESC;
                // other flags leave the order unset.
                if (orderBy == OrderFlag.NEW) {
                    order = ShareDBManager.ShareWithMeItemDBManager.ORDER_BY_SHARE_ITEM_DATE;
                } else if (orderBy == OrderFlag.OLD) {
                    order = ShareDBManager.ShareWithMeItemDBManager.ORDER_BY_SHARE_ITEM_DATE_DESC;
                }

                // The IN list and its arguments come from the same shareAlbumIdList, so the
                // placeholders and values line up one for one. The date filter argument, if any,
                // is appended after them to fill the LIKE placeholder that comes last.
                String selection = ShareDBManager.genWhereIn(ShareWithMeItemTableColumns.SHARE_ALBUM_ID, shareAlbumIdList);
                ArrayList<String> selectionArgs = ShareDBManager.genWhereInArgs(shareAlbumIdList);
                
                // The localized "any date" string means no date filter. The value is passed to
                // LIKE unchanged, so it matches exactly unless it carries % or _ wildcards.
                if (dateFilterString != null && !dateFilterString.equals(context.getString(R.string.filter_any_date))) {
                    selection = selection +
                            "AND " + ShareWithMeItemTableColumns.DATE_FILTER + " LIKE ?";
                    selectionArgs.add(dateFilterString);
                }
                
                Cursor cursor = context.getContentResolver().query(
                        ShareDBManager.ShareWithMeItemDBManager.SHARE_WITH_ME_TABLE_URI, null, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), order);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        boolean ret = parseData(cursor, item);
                        if (ret == true) {
                            // Scrapbook rows come back for every sender because SQL filters on
                            // album id only. This check keeps only those whose sharer is in
                            // scrapbookSender, while other albums pass straight through.
                            // scrapbookSender must be non-null whenever a scrapbook id is
                            // requested.
                            if (!item.shareAlbumId.equals(SCRAPBOOK_ALBUM_ID) ||
                                    scrapbookSender.contains(item.mSharerEmail)) { // if a scrapbook, check sender
                                shareItems.add(item);
                            }
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }

            return shareItems;
        }

        /**
         * Loads one album's items, leaving out removed rows, with an optional date filter, and for
         * the scrapbook id only that sender's items. Returns null only for a null context.
         */
        public static ArrayList<AdapterPhotoItem> getShareWithMePhotoItem(
                Context context, String shareAlbumId, String sender, int orderBy, String dateFilterString) {
            ArrayList<AdapterPhotoItem> shareItems = null;

            if (context == null) {
                return null;
            }

            shareItems = new ArrayList<AdapterPhotoItem>();
            String order = null;
            try {
                if (orderBy == OrderFlag.NEW) {
                    order = ShareDBManager.ShareWithMeItemDBManager.ORDER_BY_SHARE_ITEM_DATE;
                } else if (orderBy == OrderFlag.OLD) {
                    order = ShareDBManager.ShareWithMeItemDBManager.ORDER_BY_SHARE_ITEM_DATE_DESC;
                }

                // Placeholders are added in the same order as their arguments: album id, then the
                // date filter, then the sender. The removed flag is inlined as 0 and needs no
                // argument.
                String selection = ShareWithMeItemTableColumns.SHARE_ALBUM_ID + " = ?";
                ArrayList<String> selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(shareAlbumId));

                // since this is individual view for the same album, is_remove must be false(i.e., 0)
                selection += " AND " + ShareWithMeItemTableColumns.IS_REMOVED + " = 0";
                
                // Skipped when the filter is null or equals the localized "any date" text.
                if (dateFilterString != null && !dateFilterString.equals(context.getString(R.string.filter_any_date))) {
                    selection = selection +
                            " AND " + ShareWithMeItemTableColumns.DATE_FILTER + " LIKE ?";
                    selectionArgs.add(dateFilterString);
                }
                
                // This clause is added last, so its argument must be the last one appended. Only
                // the scrapbook id needs it, since other albums belong to one sharer.
                if (shareAlbumId.equals(ShareDBManager.SCRAPBOOK_ALBUM_ID)) {
                    selection = selection + " AND " + ShareWithMeItemTableColumns.SHAREER_ACCOUNT + " = ?";
                    selectionArgs.add(String.valueOf(sender));
                }

                Cursor cursor = context.getContentResolver().query(
                        ShareDBManager.ShareWithMeItemDBManager.SHARE_WITH_ME_TABLE_URI, null, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), order);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        boolean ret = parseData(cursor, item);
                        if (ret == true) {
                            shareItems.add(item);
                        }
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            } catch (Exception e) {
            }

            return shareItems;
        }

        /**
         * Maps a cursor row onto AdapterPhotoItem by fixed position and marks it with this table's
         * source value. date_filter at position 20 is not copied.
         */
        private static boolean parseData(Cursor cursor, AdapterPhotoItem item) {
            if (cursor != null && item != null) {
                item.id = cursor.getInt(COL_IDX_SHAREWITHME_ID);
                item.componentId = cursor.getInt(COL_IDX_SHAREWITHME_COMP_ID);
                item.mSharerEmail = cursor.getString(COL_IDX_SHAREWITHME_SHAREER_ACCOUNT);
                item.name = cursor.getString(COL_IDX_SHAREWITHME_FILE_NAME);
                item.shareAlbumName = cursor.getString(COL_IDX_SHAREWITHME_ALBUM_NAME);
                item.shareAlbumId = cursor.getString(COL_IDX_SHAREWITHME_SHARE_ALBUM_ID);
                item.objectId = cursor.getString(COL_IDX_SHAREWITHME_CLOUD_OBJECT_ID);
                item.collectionId = cursor.getString(COL_IDX_SHAREWITHME_CLOUD_ALBUM_ID);

                item.mimeType = cursor.getString(COL_IDX_SHAREWITHME_FORMAT);
                // Turns the external format text into mPhotoType. Null or empty gives 0, "MA"
                // gives 4, "FC" gives 2, "PS" gives 1, and any other text is parsed as a number.
                // "3" gives 3, while text that is not a number, such as "XY", gives 0.
                String ext_format = cursor.getString(COL_IDX_SHAREWITHME_EXTERNAL_FORMAT);
                if (TextUtils.isEmpty(ext_format)) {
                    item.mPhotoType = 0;
                } else if (ext_format.equals("MA")) {
                    item.mPhotoType = 4;
                } else if (ext_format.equals("FC")) {
                    item.mPhotoType = 2;
                } else if (ext_format.equals("PS")) {
                    item.mPhotoType = 1;
                } else {
                    try {
                        item.mPhotoType = Integer.parseInt(ext_format);
                    } catch (Exception e) {
                        item.mPhotoType = 0;
                    }
                }

                item.dateTaken = cursor.getString(COL_IDX_SHAREWITHME_DATE);
                item.resolution = cursor.getString(COL_IDX_SHAREWITHME_RESOLUTION);
                item.size = cursor.getInt(COL_IDX_SHAREWITHME_FILE_SIZE);
                item.duration = cursor.getString(COL_IDX_SHAREWITHME_DURATION);
                item.orientation = cursor.getInt(COL_IDX_SHAREWITHME_ORIENTATION);
                item.url = cursor.getString(COL_IDX_SHAREWITHME_CONTENT_URL);
                item.thumbUrl = cursor.getString(COL_IDX_SHAREWITHME_THUMBNAIL_URL);
                item.storedName = cursor.getString(COL_IDX_SHAREWITHME_STORED_NAME);
                item.mIsDeleted = cursor.getInt(COL_IDX_SHAREWITHME_IS_REMOVED);
                item.localCopyPath = cursor.getString(COL_IDX_SHAREWITHME_LOCAL_COPY_PATH);
                // shared-with-me item
                item.source = 9;
                return true;
            }
            return false;
        }

        /**
         * Positions 0 to 20 in the order of CREATE_TABLE_SQL. DATE_FILTER is declared but not read
         * by parseData.
         */
        private static final int COL_IDX_SHAREWITHME_ID = 0;
        private static final int COL_IDX_SHAREWITHME_COMP_ID = 1;
        private static final int COL_IDX_SHAREWITHME_SHAREER_ACCOUNT = 2;
        private static final int COL_IDX_SHAREWITHME_FILE_NAME = 3;
        private static final int COL_IDX_SHAREWITHME_ALBUM_NAME = 4;
        private static final int COL_IDX_SHAREWITHME_SHARE_ALBUM_ID = 5;
        private static final int COL_IDX_SHAREWITHME_CLOUD_OBJECT_ID = 6;
        private static final int COL_IDX_SHAREWITHME_CLOUD_ALBUM_ID = 7;
        private static final int COL_IDX_SHAREWITHME_FORMAT = 8;
        private static final int COL_IDX_SHAREWITHME_EXTERNAL_FORMAT = 9;
        private static final int COL_IDX_SHAREWITHME_DATE = 10;
        private static final int COL_IDX_SHAREWITHME_RESOLUTION = 11;
        private static final int COL_IDX_SHAREWITHME_FILE_SIZE = 12;
        private static final int COL_IDX_SHAREWITHME_DURATION = 13;
        private static final int COL_IDX_SHAREWITHME_ORIENTATION = 14;
        private static final int COL_IDX_SHAREWITHME_CONTENT_URL = 15;
        private static final int COL_IDX_SHAREWITHME_THUMBNAIL_URL = 16;
        private static final int COL_IDX_SHAREWITHME_STORED_NAME = 17;
        private static final int COL_IDX_SHAREWITHME_IS_REMOVED = 18;
        private static final int COL_IDX_SHAREWITHME_LOCAL_COPY_PATH = 19;
        private static final int COL_IDX_SHAREWITHME_DATE_FILTER = 20;
    }
    
    /**
     * Access to the per-photo table of items this user shared. Besides the readers it has a full
     * sync, updateDataToDB, that makes the table match a fresh list keyed by component id.
     */
    public static class ShareItemDBManager {
        private static final String TAG = "ShareItemDBManager";
        public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";
        
        // tables
        public static final String SHARE_ITEM_TABLE_NAME = "shareitem";
        public static final Uri SHAREITEM_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/" + SHARE_ITEM_TABLE_NAME);
        
        // create table
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
        /**
         * Twenty-three columns, _id at 0 through date_filter at 22. Both parseData by position and
         * the index comments on ShareItem depend on this order.
         */
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS " +
                SHARE_ITEM_TABLE_NAME + " (" +
                AcerShareItemTableColumns.ID + " INTEGER PRIMARY KEY, " +
                AcerShareItemTableColumns.COMP_ID + " INTEGER, " +
                AcerShareItemTableColumns.SHAREER_ACCOUNT + " TEXT, " +
                AcerShareItemTableColumns.FILE_NAME + " TEXT, " +
                AcerShareItemTableColumns.ALBUM_NAME + " TEXT, " +
                AcerShareItemTableColumns.SHARE_ALBUM_ID + " TEXT, " +
                AcerShareItemTableColumns.CLOUD_OBJECT_ID + " TEXT, " +
                AcerShareItemTableColumns.CLOUD_ALBUM_ID + " TEXT, " +
                AcerShareItemTableColumns.FORMAT + " TEXT, " +
                AcerShareItemTableColumns.EXTERNAL_FORMAT + " TEXT, " +
                AcerShareItemTableColumns.DATE + " TEXT, " +
                AcerShareItemTableColumns.RESOLUTION + " TEXT, " +
                AcerShareItemTableColumns.FILE_SIZE + " INTEGER, " +
                AcerShareItemTableColumns.DURATION + " TEXT, " +
                AcerShareItemTableColumns.ORIENTATION + " INTEGER, " +
                AcerShareItemTableColumns.RECIPIENT_LIST + " TEXT, " + 
                AcerShareItemTableColumns.RECIPIENT_COUNT + " INTEGER, " +
                AcerShareItemTableColumns.CONTENT_URL + " TEXT, " +
                AcerShareItemTableColumns.THUMBNAIL_URL + " TEXT, " +
                AcerShareItemTableColumns.STORED_NAME + " TEXT, " +
                AcerShareItemTableColumns.IS_REMOVED + " INTEGER DEFAULT 0, " +
                AcerShareItemTableColumns.LOCAL_COPY_PATH + " TEXT, " +
                AcerShareItemTableColumns.DATE_FILTER + " TEXT " +
                ")";

        /**
         * Date sorts on the TEXT date column, so rows are ordered lexically by that text.
         */
        public static final String ORDER_BY_SHARE_ITEM_DATE = AcerShareItemTableColumns.DATE+" ASC";
        public static final String ORDER_BY_SHARE_ITEM_DATE_DESC = AcerShareItemTableColumns.DATE+" DESC";

        
        // table columns
        public static class AcerShareItemTableColumns {
            public static final String ID = "_id";
            public static final String COMP_ID = "comp_id";
            public static final String SHAREER_ACCOUNT = "share_account";
            public static final String FILE_NAME = "file_name";
            public static final String ALBUM_NAME = "album_name";
            public static final String SHARE_ALBUM_ID = "share_album_id";
            public static final String CLOUD_OBJECT_ID = "cloud_object_id";
            public static final String CLOUD_ALBUM_ID = "cloud_album_id";
            public static final String FORMAT = "format";
            public static final String EXTERNAL_FORMAT = "external_format";
            public static final String DATE = "date";
            public static final String RESOLUTION = "resolution";
            public static final String FILE_SIZE = "file_size";
            public static final String DURATION = "duration";
            public static final String ORIENTATION = "orientation";
            public static final String RECIPIENT_LIST = "recipient_list";
            public static final String RECIPIENT_COUNT = "recipient_count";
            public static final String CONTENT_URL = "content_url";
            public static final String THUMBNAIL_URL = "thumbnail_url";
            public static final String STORED_NAME = "stored_name";
            public static final String IS_REMOVED = "is_removed";
            public static final String LOCAL_COPY_PATH = "local_copy_path";
            public static final String DATE_FILTER = "date_filter";
        }
        
        /**
         * Largest number of rows sent in one bulkInsert call by this class's bulkInsertDB.
         */
        private static final int BULK_INSERT_LIMIT = 200;
        
        /**
         * Inserts list in chunks of at most BULK_INSERT_LIMIT and returns the total the provider
         * reports. It empties the caller's list as it goes. For 450 values it sends 200, 200, then
         * 50 and leaves list empty. Null or empty input returns 0 without a call.
         */
        private static int bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> list) {
            int ret= 0;
            if (uri == null || list == null || list.size() <= 0) {
                Log.d(TAG, "fail to bulk insert for bad parameters");
                return 0;
            }
            
            // The loop ends only because every pass takes toInsert entries off the front. That
            // count is at least 1 while the list is not empty.
            while (list.size() > 0) {
                // Takes a full chunk when one is available, otherwise whatever is left: with 50
                // remaining, toInsert is 50.
                int toInsert = list.size() >= BULK_INSERT_LIMIT ? BULK_INSERT_LIMIT : list.size();
                List<ContentValues> subList = list.subList(0, toInsert);
                int count = context.getContentResolver().bulkInsert(uri, subList.toArray(new ContentValues[toInsert]));
                if (count != toInsert) {
                    Log.d(TAG, "bulkInsert is not complete, uri: " + uri +", expected: " + toInsert + ", actual: " + count);
                }
                
                ret += count;
                // The chunk is removed only after the call, whether or not the provider inserted
                // every row, so rows it declined are dropped and not retried. The shortfall shows
                // only in the log line above.
                for (int i = 0; i < toInsert; i++) {
                    list.remove(0); // remove from front
                }
            }
            return ret;
        }
        
        /**
         * @param context
         * @param id
         * @return Number of rows deleted
         */
        public static int deleteItemByCompId(Context context, long id) {
            // The component id is inlined as a quoted literal; SQLite type affinity makes it match
            // the INTEGER column.
            String where = AcerShareItemTableColumns.COMP_ID + "='" + id + "'";
            return context.getContentResolver().delete(SHAREITEM_TABLE_URI, where, null);
        }
        
        /**
         * The ids are written straight into the IN clause by genWhereInLong, so no arguments are
         * passed. An empty list builds "in ()".
         */
        public static int deleteItemByCompIds(Context context, ArrayList<Long> idList) {
            String where = ShareDBManager.genWhereInLong(AcerShareItemTableColumns.COMP_ID, idList);
            return context.getContentResolver().delete(SHAREITEM_TABLE_URI, where, null);
        }

        /**
         * Deletes every row and logs how many the provider reports.
         */
        public static void cleanUpDB(Context context) {
            int hr = context.getContentResolver().delete(SHAREITEM_TABLE_URI, null, null);
            L.d(TAG, "delete all hr=" + hr);
        }
        
        /**
         * One row held with typed fields that mirror the table's columns. The trailing numbers
         * give each column's position in CREATE_TABLE_SQL. Rows are read into it by name and
         * written back out as ContentValues.
         */
        public static class ShareItem {
            public long _id;                            //0
            public long comp_id;                        //1
            public String share_account;                //2
            public String file_name;                   //3
            public String album_name;                   //4
            public String share_album_id;               //5
            public String cloud_object_id;              //6
            public String cloud_album_id;               //7
            public String format;                       //8
            public String external_format;              //9
            public String date;                         //10
            public String resolution;                   //11
            public long file_size;                      //12
            public String duration;                     //13
            public int orientation;                     //14
            public String recipient_list;               //15
            public int recipient_count;                 //16
            public String content_url;                  //17
            public String thumbnail_url;                //18
            public String stored_name;                  //19
            public int is_removed;                      //20
            public String local_copy_path;              //21
            public String date_filter;                  //22
            
            /**
             * Sets both ids to 0, the same values Java gives fields by default.
             */
            public ShareItem() {
                this._id = 0;
                this.comp_id = 0;
            }

            /**
             * Looks columns up by name, so column order does not matter here. A missing column
             * throws IllegalArgumentException. Always returns true when it does not throw.
             */
            public boolean parseFromColTable(Cursor cursor) {
                this._id = cursor.getLong(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.ID));
                this.comp_id = cursor.getLong(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.COMP_ID));
                
                this.share_account = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.SHAREER_ACCOUNT));
                this.file_name = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.FILE_NAME));
                this.album_name = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.ALBUM_NAME));
                this.share_album_id = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.SHARE_ALBUM_ID));
                this.cloud_object_id = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.CLOUD_OBJECT_ID));
                this.cloud_album_id = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.CLOUD_ALBUM_ID));
                this.format = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.FORMAT));
                this.external_format = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.EXTERNAL_FORMAT));
                this.date = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.DATE));
                this.resolution = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.RESOLUTION));
                this.file_size = cursor.getLong(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.FILE_SIZE));
                this.duration = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.DURATION));
                this.orientation = cursor.getInt(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.ORIENTATION));
                this.recipient_list = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.RECIPIENT_LIST));
                this.recipient_count = cursor.getInt(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.RECIPIENT_COUNT));
                this.content_url = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.CONTENT_URL));
                this.thumbnail_url = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.THUMBNAIL_URL));
                this.stored_name = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.STORED_NAME));
                this.is_removed = cursor.getInt(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.IS_REMOVED));
                this.local_copy_path = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.LOCAL_COPY_PATH));
                this.date_filter = cursor.getString(cursor.getColumnIndexOrThrow(AcerShareItemTableColumns.DATE_FILTER));
                return true;
            }

            /**
             * Builds ContentValues holding all 23 columns, _id included. Inserting the result
             * therefore carries the stored _id, which the primary key will reject if that id
             * already exists.
             */
            public ContentValues genContentValues() {
                ContentValues result = new ContentValues();
                result.put(AcerShareItemTableColumns.ID, this._id);
                result.put(AcerShareItemTableColumns.COMP_ID, this.comp_id);
                result.put(AcerShareItemTableColumns.SHAREER_ACCOUNT, this.share_account);
                result.put(AcerShareItemTableColumns.FILE_NAME, this.file_name);
                result.put(AcerShareItemTableColumns.ALBUM_NAME, this.album_name);
                result.put(AcerShareItemTableColumns.SHARE_ALBUM_ID, this.share_album_id);
                result.put(AcerShareItemTableColumns.CLOUD_OBJECT_ID, this.cloud_object_id);
                result.put(AcerShareItemTableColumns.CLOUD_ALBUM_ID, this.cloud_album_id);
                result.put(AcerShareItemTableColumns.FORMAT, this.format);
                result.put(AcerShareItemTableColumns.EXTERNAL_FORMAT, this.external_format);
                result.put(AcerShareItemTableColumns.DATE, this.date);
                result.put(AcerShareItemTableColumns.RESOLUTION, this.resolution);
                result.put(AcerShareItemTableColumns.FILE_SIZE, this.file_size);
                result.put(AcerShareItemTableColumns.DURATION, this.duration);
                result.put(AcerShareItemTableColumns.ORIENTATION, this.orientation);
                result.put(AcerShareItemTableColumns.RECIPIENT_LIST, this.recipient_list);
                result.put(AcerShareItemTableColumns.RECIPIENT_COUNT, this.recipient_count);
                result.put(AcerShareItemTableColumns.CONTENT_URL, this.content_url);
                result.put(AcerShareItemTableColumns.THUMBNAIL_URL, this.thumbnail_url);
                result.put(AcerShareItemTableColumns.STORED_NAME, this.stored_name);
                result.put(AcerShareItemTableColumns.IS_REMOVED, this.is_removed);
                result.put(AcerShareItemTableColumns.LOCAL_COPY_PATH, this.local_copy_path);
                result.put(AcerShareItemTableColumns.DATE_FILTER, this.date_filter);
                return result;
            }
        }
        
        /**
         * Makes the table match list, keyed by component id. Matching rows are updated, stored
         * rows absent from list are deleted, and the rest of list is inserted. The caller's list
         * is consumed: matched entries are removed and the bulk insert empties the rest. Returns
         * only the insert count, not the updates.
         */
        public int updateDataToDB(Context context, ArrayList<ContentValues> list) {
            if (context == null || list == null) {
                return 0;
            }
            
            // compIds keeps the stored component ids as text, and databaseItems maps each one to
            // its row. Whatever stays in databaseItems after matching is deleted. If two rows
            // share a component id, the map keeps the later one but compIds lists the id twice.
            ArrayList<String> compIds = new ArrayList<String>();
            HashMap<String, ShareItem> databaseItems = new HashMap<String, ShareDBManager.ShareItemDBManager.ShareItem>();
            Cursor cursor = null;
            try {
                // Reads the whole table. parseFromColTable looks columns up by name, so a missing
                // column throws and lands in the catch.
                cursor = context.getContentResolver().query(SHAREITEM_TABLE_URI, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            ShareItem shareItem = new ShareItem();
                            if (shareItem.parseFromColTable(cursor)) {
                                String compId = String.valueOf(shareItem.comp_id);
                                databaseItems.put(compId, shareItem);
                                compIds.add(compId);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On a failed read, compIds is set to null, which skips both the update and delete
                // steps, so every entry in list is inserted.
                compIds = null;
            } finally {
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

            }
            
            // An empty table also skips straight to the insert step, because there is nothing to
            // match against.
            if (compIds != null && databaseItems != null && compIds.size() > 0) {
                L.d(TAG, "get db item size="+compIds.size()+", metadata list size="+list.size());
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // Walks list from the end so that list.remove(i) only shifts entries already
                // visited. A forward walk would skip the entry right after each one removed.
                int mataItemsSize = list.size();
                if (mataItemsSize > 0) {
                    // each metadata item
                    for (int i=mataItemsSize-1; i>=0; i--) {
                        ContentValues value = list.get(i);
                        if (value != null) {
                            // The key is String.valueOf of whatever object sits under comp_id. A
                            // Long 42 gives "42", which matches the stored text. A missing key
                            // gives "null", which matches no stored id.
                            String compId = String.valueOf(value.get(AcerShareItemTableColumns.COMP_ID));
                            // A stored id is claimed by the first list entry that matches it. A
                            // second entry with the same id then finds nothing and stays in list
                            // to be inserted.
                            if (compIds.contains(compId)) { // has same compId, UPDATE item
                                compIds.remove(compId);
                                databaseItems.remove(compId);
                                ops.add(ContentProviderOperation
                                        .newUpdate(SHAREITEM_TABLE_URI)
                                        .withSelection(AcerShareItemTableColumns.COMP_ID + " = ?", new String[] {compId})
                                        .withValues(value).build());
                                // Entries that became updates leave list, so what remains is
                                // exactly the set to insert in step 3.
                                list.remove(i);
                            } // else do nothing, keep it in list waiting
                              // to
                              // be inserted
                        }
                    }
                }

                L.d(TAG, "update item size="+ops.size() + ", insert list size=" + list.size());
                // 1. do update
                try {
                    // All updates go in one batch. A failure is printed and the method still goes
                    // on to delete and insert.
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                
                // 2. delete item that NOT include in metadata
                if (databaseItems.size() > 0) {
                    // ops is cleared but no longer used. Each stale row is deleted through its own
                    // provider call.
                    ops.clear();
                    for (ShareItem item : databaseItems.values()) {
                        long comp_id = item.comp_id;
                        deleteItemByCompId(context, comp_id);
                    }
                }
            }
            
            int ret = 0;
            // 3. insert all remaining item
            if (list.size() > 0) {
                // Inserts the entries that matched no stored row, in chunks of BULK_INSERT_LIMIT.
                ret = bulkInsertDB(context, SHAREITEM_TABLE_URI, list);
                L.d(TAG, "insert to db success=" + ret);
            }
            
            return ret;
        }

        /**
         * Reads every row into a metadata object by name. Unlike the adapter readers, any
         * exception makes it return null, not a partial list, so callers must check for null as
         * well as for an empty list.
         */
        public ArrayList<AcerShareMetadata> getShareItems(Context context) {
            ArrayList<AcerShareMetadata> shareItems = null;
            if (context == null) {
                return null;
            }
            
            shareItems = new ArrayList<AcerShareMetadata>();
            
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(SHAREITEM_TABLE_URI, null, null, null, null);
                if (cursor != null) {
                    if(cursor.moveToFirst())
                    do{
                        AcerShareMetadata metadata = new AcerShareMetadata();
                        boolean ret = metadata.parseFromColTable(cursor);
                        if(ret){
                            shareItems.add(metadata);
                        }
                    }while(cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Anything collected before the failure is thrown away.
                shareItems = null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return shareItems;
        }

        /**
         * Loads all shared-by-me rows as AdapterPhotoItem in provider order, removed rows
         * included.
         */
        public static ArrayList<AdapterPhotoItem> getSharePhotoItem(Context context) {
            ArrayList<AdapterPhotoItem> shareItems = null;
            
            if (context == null) {
                return null;
            }
            
            shareItems = new ArrayList<AdapterPhotoItem>();

            try {
                Cursor cursor = context
                        .getContentResolver()
                        .query(ShareDBManager.ShareItemDBManager.SHAREITEM_TABLE_URI, null, null,
                                null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        boolean ret = parseData(cursor, item);

                        if (ret == true) {
                                shareItems.add(item);
                        }

                    } while (cursor.moveToNext());

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return shareItems;
        }
        
        /**
         * Loads the items of several albums, with an optional date filter. Removed rows are not
         * filtered out, unlike the single-album version below.
         */
        public static ArrayList<AdapterPhotoItem> getSharePhotoItem(Context context, ArrayList<String> shareAlbumIdList, int orderBy, String dateFilterString) {
            ArrayList<AdapterPhotoItem> shareItems = null;

            if (context == null) {
                return null;
            }

            shareItems = new ArrayList<AdapterPhotoItem>();
            String order = null;
            try {
                if (orderBy == OrderFlag.NEW) {
                    order = ShareDBManager.ShareItemDBManager.ORDER_BY_SHARE_ITEM_DATE;
                } else if (orderBy == OrderFlag.OLD) {
                    order = ShareDBManager.ShareItemDBManager.ORDER_BY_SHARE_ITEM_DATE_DESC;
                }

                // One placeholder per album id, filled in the same order by genWhereInArgs. An
                // empty list gives "in ()".
                String selection = ShareDBManager.genWhereIn(ShareDBManager.ShareItemDBManager.AcerShareItemTableColumns.SHARE_ALBUM_ID, shareAlbumIdList);
                ArrayList<String> selectionArgs = ShareDBManager.genWhereInArgs(shareAlbumIdList);

                // The date filter placeholder comes after all the album ids, so its argument is
                // appended last.
                if (dateFilterString != null && !dateFilterString.equals(context.getString(R.string.filter_any_date))) {
                    selection = selection +
                            " AND " + AcerShareItemTableColumns.DATE_FILTER + " LIKE ?";
                    selectionArgs.add(dateFilterString);
                }

                Cursor cursor = context.getContentResolver().query(ShareDBManager.ShareItemDBManager.SHAREITEM_TABLE_URI, null, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]), order);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        AdapterPhotoItem item = new AdapterPhotoItem();
                        boolean ret = parseData(cursor, item);
                        if (ret == true) {
                            shareItems.add(item);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
            }

            return shareItems;
        }
        
        /**
         * Loads one album's items, optionally filtered by date. The removed flag is always
         * required to be 0.
         */
        public static ArrayList<AdapterPhotoItem> getSharePhotoItem(Context context, String shareAlbumId, int orderBy, String dateFilterString) {
            ArrayList<AdapterPhotoItem> shareItems = null;

            if(context == null){
                return null;
            }
            
            shareItems = new ArrayList<AdapterPhotoItem>();
            String order = null;
            try {
            	if(orderBy == OrderFlag.NEW){
            		order = ShareDBManager.ShareItemDBManager.ORDER_BY_SHARE_ITEM_DATE;
            	}else if(orderBy == OrderFlag.OLD){
            		order = ShareDBManager.ShareItemDBManager.ORDER_BY_SHARE_ITEM_DATE_DESC;
            	}
            	
            	String selection = ShareDBManager.ShareItemDBManager.AcerShareItemTableColumns.SHARE_ALBUM_ID + " = ?";
            	ArrayList<String> selectionArgs = new ArrayList<String>();
            	selectionArgs.add(String.valueOf(shareAlbumId));
            	
            	if (dateFilterString != null && !dateFilterString.equals(context.getString(R.string.filter_any_date))) {
            		selection = selection +
            			" AND " + AcerShareItemTableColumns.DATE_FILTER + " LIKE ?";
            		selectionArgs.add(dateFilterString);
            	}
            	
                // Inlined with no placeholder, so it can be appended after the date filter without
                // shifting the argument list.
                selection = selection + " AND " + ShareDBManager.ShareItemDBManager.AcerShareItemTableColumns.IS_REMOVED + " = 0";
            	
            	Cursor cursor = context.getContentResolver().query(
            	        ShareDBManager.ShareItemDBManager.SHAREITEM_TABLE_URI, null, selection,
            	        selectionArgs.toArray(new String[selectionArgs.size()]), order);
                
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                    	AdapterPhotoItem item = new AdapterPhotoItem();
                        boolean ret = parseData(cursor, item);

                        if (ret == true) {
                            shareItems.add(item);
                        }
                        
                    } while (cursor.moveToNext());
                    
                    cursor.close();
                }
            } catch (Exception e) {
            }
            return shareItems;
        }
        
        /**
         * Maps a row onto AdapterPhotoItem by fixed position, splits the recipient text into a
         * list and marks the item with this table's source value. date_filter at 22 is not copied.
         */
        private static boolean parseData(Cursor cursor, AdapterPhotoItem item) {
            if (cursor != null && item != null) {
                item.id = cursor.getInt(COL_IDX_SHAREBYME_ID);
                item.componentId = cursor.getInt(COL_IDX_SHAREBYME_COMP_ID);
                item.mSharerEmail = cursor.getString(COL_IDX_SHAREBYME_SHAREER_ACCOUNT);
                item.name = cursor.getString(COL_IDX_SHAREBYME_FILE_NAME);
                item.shareAlbumName = cursor.getString(COL_IDX_SHAREBYME_ALBUM_NAME);
                item.shareAlbumId = cursor.getString(COL_IDX_SHAREBYME_SHARE_ALBUM_ID);
                item.objectId = cursor.getString(COL_IDX_SHAREBYME_CLOUD_OBJECT_ID);
                item.collectionId = cursor.getString(COL_IDX_SHAREBYME_CLOUD_ALBUM_ID);

                item.mimeType = cursor.getString(COL_IDX_SHAREBYME_FORMAT);
                // Same external format mapping as the shared-with-me parser: empty gives 0, MA 4,
                // FC 2, PS 1, numeric text its value, and any other text 0.
                String ext_format = cursor.getString(COL_IDX_SHAREBYME_EXTERNAL_FORMAT);
                if (TextUtils.isEmpty(ext_format)) {
                    item.mPhotoType = 0;
                } else if(ext_format.equals("MA")) {
                    item.mPhotoType = 4;
                } else if(ext_format.equals("FC")) {
                    item.mPhotoType = 2;
                } else if(ext_format.equals("PS")) {
                    item.mPhotoType = 1;
                } else {
                    try {
                        item.mPhotoType = Integer.parseInt(ext_format);
                    } catch (Exception e) {
                        item.mPhotoType = 0;
                    }
                }

                item.dateTaken = cursor.getString(COL_IDX_SHAREBYME_DATE);
                item.resolution = cursor.getString(COL_IDX_SHAREBYME_RESOLUTION);
                item.size = cursor.getInt(COL_IDX_SHAREBYME_FILE_SIZE);
                item.duration = cursor.getString(COL_IDX_SHAREBYME_DURATION);
                item.orientation = cursor.getInt(COL_IDX_SHAREBYME_ORIENTATION);
                item.setRecipientList(getRecipientList(cursor.getString(COL_IDX_SHAREBYME_RECIPIENT_LIST)));
                item.recipientCount = cursor.getInt(COL_IDX_SHAREBYME_RECIPIENT_COUNT);
                item.url = cursor.getString(COL_IDX_SHAREBYME_CONTENT_URL);
                item.thumbUrl = cursor.getString(COL_IDX_SHAREBYME_THUMBNAIL_URL);
                item.storedName = cursor.getString(COL_IDX_SHAREBYME_STORED_NAME);
                item.mIsDeleted = cursor.getInt(COL_IDX_SHAREBYME_IS_REMOVED);
                item.localCopyPath = cursor.getString(COL_IDX_SHAREBYME_LOCAL_COPY_PATH);
                // shared-by-me item
                item.source = 10;
                return true;
            }
            return false;
        }
        
        /**
         * Positions 0 to 22, matching CREATE_TABLE_SQL and the index comments on ShareItem.
         */
        private static final int COL_IDX_SHAREBYME_ID = 0;
        private static final int COL_IDX_SHAREBYME_COMP_ID = 1;
        private static final int COL_IDX_SHAREBYME_SHAREER_ACCOUNT = 2;
        private static final int COL_IDX_SHAREBYME_FILE_NAME = 3;
        private static final int COL_IDX_SHAREBYME_ALBUM_NAME = 4;
        private static final int COL_IDX_SHAREBYME_SHARE_ALBUM_ID = 5;
        private static final int COL_IDX_SHAREBYME_CLOUD_OBJECT_ID = 6;
        private static final int COL_IDX_SHAREBYME_CLOUD_ALBUM_ID = 7;
        private static final int COL_IDX_SHAREBYME_FORMAT = 8;
        private static final int COL_IDX_SHAREBYME_EXTERNAL_FORMAT = 9;
        private static final int COL_IDX_SHAREBYME_DATE = 10;
        private static final int COL_IDX_SHAREBYME_RESOLUTION = 11;
        private static final int COL_IDX_SHAREBYME_FILE_SIZE = 12;
        private static final int COL_IDX_SHAREBYME_DURATION = 13;
        private static final int COL_IDX_SHAREBYME_ORIENTATION = 14;
        private static final int COL_IDX_SHAREBYME_RECIPIENT_LIST = 15;
        private static final int COL_IDX_SHAREBYME_RECIPIENT_COUNT = 16;
        private static final int COL_IDX_SHAREBYME_CONTENT_URL = 17;
        private static final int COL_IDX_SHAREBYME_THUMBNAIL_URL = 18;
        private static final int COL_IDX_SHAREBYME_STORED_NAME = 19;
        private static final int COL_IDX_SHAREBYME_IS_REMOVED = 20;
        private static final int COL_IDX_SHAREBYME_LOCAL_COPY_PATH = 21;
        private static final int COL_IDX_SHAREBYME_DATE_FILTER = 22;
        
        /**
         * Collects date_filter values for one album, sorted descending as text. The album id is
         * the only filter, since this table is not narrowed by sender.
         */
        public static ArrayList<String> getDateFilter(Context context, String shareAlbumId) {
            ArrayList<String> dateFilter = new ArrayList<String>();
            
            String[] PROJECTION_DATE_FILTER = new String[] {
                    AcerShareItemTableColumns.DATE_FILTER
            };
            
            // Passes date_filter as the groupBy query parameter for the provider to use as a
            // grouping key.
            Uri groupbyUri = ShareItemDBManager.SHAREITEM_TABLE_URI.buildUpon().appendQueryParameter("groupBy", ShareDBManager.ShareItemDBManager.AcerShareItemTableColumns.DATE_FILTER).build();

            try {
                String selection = AcerShareItemTableColumns.SHARE_ALBUM_ID + " = ?";
                String order =  AcerShareItemTableColumns.DATE_FILTER + " DESC";

                // The projection holds only date_filter, so the column is looked up by name below,
                // not by its table position.
                Cursor cursor = context.getContentResolver().query(
                        groupbyUri,
                        PROJECTION_DATE_FILTER, selection, new String[] {String.valueOf(shareAlbumId)}, order);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String filter = cursor.getString(cursor.getColumnIndex(ShareDBManager.ShareItemDBManager.AcerShareItemTableColumns.DATE_FILTER));

                        dateFilter.add(filter);
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            } catch (Exception e) {
            }

            return dateFilter;
        }
        
        /**
         * Updates the rows with this component id, using the quoted literal form of the id. A null
         * cv does nothing, and batch failures are printed and swallowed.
         */
        public void updateShareItemByCompId(Context context, long componentId, ContentValues cv) {
            if (cv != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                String compId = String.valueOf(componentId);
                ops.add(ContentProviderOperation
                        .newUpdate(SHAREITEM_TABLE_URI)
                        .withSelection(
                                AcerShareItemTableColumns.COMP_ID + " = " + "'" + compId + "'",
                                null).withValues(cv).build());
                // batch execute
                try {
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Inserts every entry in one batch. Only null is rejected; an empty list sends an empty
         * batch.
         */
        public void addNewShareItem(Context context, ArrayList<ContentValues> valuesList) {
            if (valuesList == null) {
                return;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : valuesList) {
                ops.add(ContentProviderOperation
                        .newInsert(SHAREITEM_TABLE_URI)
                        .withValues(cv).build());
            }
            // batch execute
            try {
                context.getContentResolver().applyBatch(AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Access to the table of recipients this user has shared with. The key is the email, used for
     * updates and for deduplication, and shared_count is the sort key for the list handed to the
     * UI.
     */
    public static class RecipientListDBManager {
        private static final String TAG = "RecipientListDBManager";

        public static final String AUTHORITY = "com.galdador.c5photo.provider.AcerShareProvider";

        // tables
        public static final String SHARE_LIST_TABLE_NAME = "sharelist";
        public static final Uri SHARELIST_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/"
                + SHARE_LIST_TABLE_NAME);

        // create table
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS %s";
        /**
         * Only four columns exist: _id, email, name and shared_count. Readers here look them up by
         * name, not by position.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + SHARE_LIST_TABLE_NAME + " (" 
                + ShareListTableColumns.ID
                + " INTEGER PRIMARY KEY, " 
                + ShareListTableColumns.EMAIL + " TEXT, " 
                + ShareListTableColumns.NAME + " TEXT, " 
                + ShareListTableColumns.SHARED_COUNT + " INTEGER"
                + ")";

        /**
         * Column names used in the schema and as ContentValues keys. Only ID, EMAIL, NAME and
         * SHARED_COUNT appear in CREATE_TABLE_SQL.
         */
        public static class ShareListTableColumns {
            public static final String ID = "_id";
            public static final String EMAIL = "email";
            public static final String NAME = "name";
            public static final String ACER_ID = "acer_id";
            public static final String COMP_ID = "comp_id";
            public static final String SHARED_COUNT = "shared_count";
        };

        /**
         * One recipient as the UI sees it. Readers in this class always set type to
         * AcerShareContact and fill email, name and shareCount; acerId and compId are never set
         * here.
         */
        public static class AcerShareListItem {

            /**
             * Origin of a recipient. Only AcerShareContact is assigned in this class.
             */
            public static enum ItemType {
                LocalContact, AcerShareContact
            };

            public ItemType type;
            public String name;
            public String email;
            public String acerId;
            public String compId;
            public int shareCount;
            
            /**
             * Returns the name followed by the email in angle brackets. With no name, the email
             * fills both places.
             */
            public String getDisplayContactInfo() {
                if (name != null) {
                    return name+"<"+email+">";
                } else {
                    return email+"<"+email+">";
                }
            }

            @Override
            public String toString() {
                return "ItemType=" + type + ", email=" + email + ", name=" + name + ", shareCount="
                        + shareCount;
            }

            /**
             * Equality rests on email alone, compared case-sensitively, so name, type and count do
             * not matter. List contains and remove calls use it; hashCode is the one inherited
             * from Object.
             */
            @Override
            public boolean equals(Object o) {
                if (o instanceof AcerShareListItem) {
                    AcerShareListItem item = (AcerShareListItem) o;
                    return email.equals(item.email);
                }
                return false;
            }
        };

        /**
         * Matches shareItemList against stored rows by email. Matches are updated in one batch,
         * and the rest are inserted in one bulk call. Stored rows that the input does not mention
         * are kept, unlike the item sync. Returns the insert count, and 0 for a null context or an
         * empty list.
         */
        public int updateDataToDB(Context context, ArrayList<AcerShareListItem> shareItemList) {
            if ((context == null) || (shareItemList == null) || (shareItemList.size() == 0)) {
                return 0;
            }

            // emails holds stored addresses that have not yet been matched, and shareList maps
            // them to rows. Each input item is first turned into ContentValues so that matches and
            // inserts share one list.
            ArrayList<ContentValues> list = new ArrayList<ContentValues>();
            ArrayList<String> emails = new ArrayList<String>();
            HashMap<String, AcerShareListItem> shareList = new HashMap<String, AcerShareListItem>();
            for (AcerShareListItem item : shareItemList) {
                list.add(genContentValues(item));
            }
            // Reads every stored recipient. Rows with a null email are skipped, so they can never
            // be matched or updated.
            Cursor acerShareList = context.getContentResolver().query(SHARELIST_TABLE_URI, null,
                    null, null, null);
            if (acerShareList != null) {
                if (acerShareList.moveToFirst())
                    do {
                        AcerShareListItem item = new AcerShareListItem();
                        String email = acerShareList.getString(acerShareList.getColumnIndex(ShareListTableColumns.EMAIL));
                        String name = acerShareList.getString(acerShareList.getColumnIndex(ShareListTableColumns.NAME));
                        int shareCount = acerShareList.getInt(acerShareList.getColumnIndex(ShareListTableColumns.SHARED_COUNT));
                        // Only the email is used for matching; the stored name and count are read
                        // but not compared.
                        if (email != null) {
                            item.type = AcerShareListItem.ItemType.AcerShareContact;
                            item.email = email;
                            item.name = name;
                            item.shareCount = shareCount;
                            shareList.put(email, item);
                            emails.add(email);
                        }
                    } while (acerShareList.moveToNext());
                acerShareList.close();
            }

            // shareList is created above and is never null, so this block always runs once the
            // read is done.
            if (shareList != null) {
                Log.d(TAG, "get sharedItemListSize list size=" + list.size());
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                int sharedItemListSize = list.size();
                if (sharedItemListSize > 0) {
                    // each recipient item
                    for (int i = sharedItemListSize - 1; i >= 0; i--) {
                        ContentValues value = list.get(i);
                        if (value != null) {
                            // String.valueOf of the email value. A null email gives "null", which
                            // matches no stored address, so such an entry stays in the insert
                            // list.
                            String recipient = String.valueOf(value.get(ShareListTableColumns.EMAIL));
                            // Matching is exact and case-sensitive here, unlike bulkInserDB, which
                            // ignores case. After a match the email leaves emails, so a second
                            // input with the same address is inserted instead of updated.
                            if (emails.contains(recipient)) { // has same recipient email, UPDATE item
                                emails.remove(recipient);
                                shareList.remove(recipient);
                                ops.add(ContentProviderOperation
                                    .newUpdate(SHARELIST_TABLE_URI)
                                    .withSelection(ShareListTableColumns.EMAIL + " = ?", new String[] {recipient})
                                    .withValues(value).build());
                                // Removing from the end side keeps the indexes still to visit
                                // valid while the loop walks backwards.
                                list.remove(i);
                            } // else do nothing, keep it in list waiting to be inserted
                        }
                    }
                }
                Log.d(TAG, "update item size=" + ops.size() + ", insert list size=" + list.size());

                // 1. do update
                try {
                    // Runs even when ops is empty. Failures are printed, and the insert step still
                    // follows.
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }

            }

            int ret = 0;
            // 2. insert all remaining item
            if (list.size() > 0) {
                // Inserts every unmatched recipient in a single bulk call.
                ret = bulkInsertDB(context, SHARELIST_TABLE_URI, list);
                Log.d(TAG, "insert to db success=" + ret);
            }

            return ret;
        }

        /**
         * Inserts one row per ContentValues in one batch. It does not check for existing emails,
         * so repeated addresses produce duplicate rows.
         */
        public void addNewRecipients(Context context, ArrayList<ContentValues> valuesList) {
            if (valuesList == null || valuesList.size() == 0) {
                return;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (ContentValues cv : valuesList) {
                ops.add(ContentProviderOperation.newInsert(SHARELIST_TABLE_URI).withValues(cv).build());
            }
            // batch execute
            try {
                context.getContentResolver().applyBatch(AUTHORITY, ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps a recipient to ContentValues with email, name and shared_count only, leaving _id
         * for the provider to assign. A null item gives null.
         */
        private static ContentValues genContentValues(AcerShareListItem item) {
            ContentValues result = null;
            if (item == null) {
                return result;
            }

            result = new ContentValues();
            result.put(ShareListTableColumns.EMAIL, item.email);
            result.put(ShareListTableColumns.NAME, item.name);
            result.put(ShareListTableColumns.SHARED_COUNT, item.shareCount);
            return result;
        }

        /**
         * Marker parent for result callbacks; it declares no methods.
         */
        public interface Callback {
        };

        /**
         * Receives the recipient list from getShareList, sorted by shared_count descending. It is
         * called on the worker thread that getShareList starts, so UI work must be posted to the
         * main thread.
         */
        public interface GetShareListCallback extends Callback {
            public void result(ArrayList<AcerShareListItem> shareList);
        };

        /**
         * Runs the read on a new thread and returns at once. Context and callback of this call
         * are used, so overlapping calls each get their own result.
         */
        public void getShareList(Context context, GetShareListCallback callback) {
            if (context == null || callback == null) {
                return;
            }
            // Both steps below run on the new thread: first the cleanup delete, then the read.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    {
                        // Deletes rows whose email is NULL or empty before reading, so such rows
                        // are gone from the table and not just left out of this result.
                        String delete_where = new StringBuilder()
                        .append(ShareListTableColumns.EMAIL).append(" IS NULL OR ")
                        .append(ShareListTableColumns.EMAIL).append(" = ''").toString();
                        context.getContentResolver().delete(SHARELIST_TABLE_URI, delete_where, null);
                    }

                    ArrayList<AcerShareListItem> shareList = new ArrayList<AcerShareListItem>();
                    // Sorted by shared_count descending, so the recipients used most often come
                    // first.
                    Cursor acerShareList = context.getContentResolver().query(
                            SHARELIST_TABLE_URI,
                            null,
                            null, null, ShareListTableColumns.SHARED_COUNT + " DESC");
                    if (acerShareList != null) {
                        if (acerShareList.moveToFirst())
                            do {
                                AcerShareListItem item = new AcerShareListItem();
                                String email = acerShareList.getString(acerShareList.getColumnIndex(ShareListTableColumns.EMAIL));
                                String name = acerShareList.getString(acerShareList.getColumnIndex(ShareListTableColumns.NAME));
                                int shareCount = acerShareList.getInt(acerShareList.getColumnIndex(ShareListTableColumns.SHARED_COUNT));
                                
                                // A second guard for empty emails, in case a row was added between
                                // the delete above and this read.
                                if (!TextUtils.isEmpty(email)) {
                                    item.type = AcerShareListItem.ItemType.AcerShareContact;
                                    item.email = email;
                                    item.name = name;
                                    item.shareCount = shareCount;
                                    shareList.add(item);
                                }
                            } while (acerShareList.moveToNext());
                        acerShareList.close();
                    }
                    // Always called once the read completes, with an empty list when nothing is
                    // stored. If the delete or query throws, the thread ends and the callback is
                    // never called.
                    callback.result(shareList);
                    Log.d(TAG, "query contact thread end");
                    
                }

            };
            // A plain thread per call with no executor, so the caller's thread never blocks on the
            // provider.
            new Thread(r).start();
        }

        /**
         * Sends the whole list in one bulkInsert call with no chunking, unlike the item manager's
         * version. The list is left as it is, and a shortfall in the reported count is only
         * logged.
         */
        private static int bulkInsertDB(Context context, Uri uri, ArrayList<ContentValues> list) {
            int ret = 0;
            if (uri == null || list == null || list.size() <= 0) {
                Log.d(TAG, "fail to bulk insert for bad parameters");
                return 0;
            }

            // ContentResolver.bulkInsert returns the number of rows inserted, so a lower count
            // shows how many the provider declined.
            int count = context.getContentResolver().bulkInsert(uri, list.toArray(new ContentValues[list.size()]));
            if (count != list.size()) {
                Log.d(TAG, "bulkInsert is not complete, uri: " + uri + ", expected: " + list.size() + ", actual: " + count);
            }
            ret += count;
            return ret;
        }

        /**
         * Drops input recipients whose email is already stored, then bulk-inserts the rest. The
         * items are removed from the passed collection itself, so its iterator must support
         * remove. Returns the insert count, and 0 for a null context or empty input.
         */
        public static int bulkInserDB(Context context, Collection<AcerShareListItem> list) {

            if ((context == null) || (list == null) || (list.size() <= 0)) {
                return 0;
            }

            L.d(TAG, "insert size=" + list.size());
            // filter duplicate recipient item
            Cursor acerShareList = context.getContentResolver().query(SHARELIST_TABLE_URI, null,
                    null, null, null);
            // For each stored row with a non-null email, the pending list is scanned from its
            // start.
            if (acerShareList != null) {
                if (acerShareList.moveToFirst()) {
                    do {
                        // The stored email is read by column name, so column order does not matter
                        // here.
                        String email = acerShareList.getString(acerShareList.getColumnIndex(ShareListTableColumns.EMAIL));
                        if (email != null) {
                            // Each stored email removes at most one pending item: the first one
                            // met that either has an empty email or matches the stored email
                            // ignoring case. Two inputs with the same address as one stored row
                            // remove only one of them.
                            Iterator<AcerShareListItem> it = list.iterator();
                            // recipient item
                            while (it.hasNext()) {
                                AcerShareListItem item = it.next();
                                // An empty email is dropped as soon as it is reached, and that
                                // also ends this stored row's scan.
                                if (TextUtils.isEmpty(item.email)) {
                                    it.remove();
                                    break;
                                }
                                else if (item.email.equalsIgnoreCase(email)) {
                                    // Ignoring case here means "A" and "a" count as the same
                                    // address, whereas updateDataToDB compares case-sensitively.
                                    it.remove();
                                    break;
                                }
                            }
                        }
                    } while (acerShareList.moveToNext());
                }
                acerShareList.close();
            }

            L.d(TAG, "deduplicate email, insert size=" + list.size());
            // Duplicates within the input itself are not removed, so two equal new addresses are
            // both inserted.
            ArrayList<ContentValues> listValues = new ArrayList<ContentValues>();
            for (AcerShareListItem item : list) {
                listValues.add(genContentValues(item));
            }

            int ret = 0;
            if (listValues.size() > 0) {
                // After the insert listValues is cleared; it is local, so this only frees the
                // ContentValues sooner.
                ret = bulkInsertDB(context, SHARELIST_TABLE_URI, listValues);
                listValues.clear();
            }

            return ret;
        }

        /**
         * Deletes every recipient row and logs the count that the provider reports.
         */
        public static void cleanUpDB(Context context) {
            int hr = context.getContentResolver().delete(SHARELIST_TABLE_URI, null, null);
            L.d(TAG, "delete share list, hr=" + hr);
        }

        /**
         * Updates the rows whose email equals the email value inside cv and writes every column cv
         * holds. cv must carry the email; if it is missing, String.valueOf gives "null" and no row
         * matches.
         */
        public void updateRecipientCount(Context context, ContentValues cv) {
            if (cv != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(ContentProviderOperation
                        .newUpdate(SHARELIST_TABLE_URI)
                        .withSelection(
                                ShareListTableColumns.EMAIL + " = ?",
                                new String[] {String.valueOf(cv.get(ShareListTableColumns.EMAIL))}).withValues(cv).build());
                // batch execute
                try {
                    context.getContentResolver().applyBatch(AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns every stored recipient with a non-null email, in provider order. Unlike
         * getShareList it runs on the calling thread, does no cleanup, keeps empty emails and does
         * not sort.
         */
        public ArrayList<AcerShareListItem> getRecipientList(Context context) {

            ArrayList<AcerShareListItem> shareList = new ArrayList<AcerShareListItem>();
            Cursor cursor = context.getContentResolver().query(SHARELIST_TABLE_URI,
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    do {
                        AcerShareListItem item = new AcerShareListItem();
                        String email = cursor.getString(cursor.getColumnIndex(ShareListTableColumns.EMAIL));
                        String name = cursor.getString(cursor.getColumnIndex(ShareListTableColumns.NAME));
                        int shareCount = cursor.getInt(cursor.getColumnIndex(ShareListTableColumns.SHARED_COUNT));
                        
                        // Only null is filtered here; rows with an empty email are kept.
                        if (email != null) {
                            item.type = AcerShareListItem.ItemType.AcerShareContact;
                            item.email = email;
                            item.name = name;
                            item.shareCount = shareCount;
                            shareList.add(item);
                        }
                    } while (cursor.moveToNext());
                cursor.close();
            }
            return shareList;
        }
    }
    
    /**
     * Splits on commas with no trimming. "a,b" gives [a, b], "a, b" gives [a, " b"], and "" gives
     * a list holding one empty string. A null column, stored when the server gave no list, gives
     * an empty list.
     */
    static ArrayList<String> getRecipientList(String recipients) {
        if (recipients == null) {
            return new ArrayList<String>();
        }
        // The pattern is a character class holding only a comma. String.split drops trailing empty
        // strings, so "a,b," gives [a, b], while ",a" keeps a leading empty string: ["", a].
        String[] temp = recipients.split("[,]");
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(temp));
        return list;
    }
    
    /**
     * Builds "column in (?, ?, ?)" with one placeholder per value. Three values give "in (?, ?,
     * ?)", one gives "in (?)", and an empty list gives "in ()". The values themselves are never
     * written into the text.
     */
    private static String genWhereIn(String columnName, ArrayList<String> values) {
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(columnName).append(" in (");
        int size = values.size();
        for (int i = 0; i < size; i++) {
            whereIds.append("?");
            if (i != size - 1) {
                whereIds.append(", ");
            }
        }
        whereIds.append(")");
        return whereIds.toString();
    }

    /**
     * Builds the argument array for the placeholders from genWhereIn, in the same order.
     * String.valueOf turns a null element into the text "null".
     */
    private static ArrayList<String> genWhereInArgs(List<String> values) {
        ArrayList<String> args = new ArrayList<String>();
        for (String value : values) {
            args.add(String.valueOf(value));
        }
        return args;
    }
    
    /**
     * Writes the numbers straight into the clause, so [3, 7] gives "comp_id in (3, 7)". No
     * selection arguments are needed. A null element is written as the word null, and an empty
     * list gives "in ()".
     */
    private static String genWhereInLong(String columnName, ArrayList<Long> values) {
        StringBuilder whereIds = new StringBuilder();
        whereIds.append(columnName).append(" in (");
        int size = values.size();
        for (int i = 0; i < size; i++) {
            whereIds.append(String.valueOf(values.get(i)));
            if (i != size - 1) {
                whereIds.append(", ");
            }
        }
        whereIds.append(")");
        return whereIds.toString();
    }

}

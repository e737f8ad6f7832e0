/*
 * Builds content-provider queries for local MediaStore and cloud media data and turns their
 * cursors into album and photo items. Query methods fill a FetchRequest (uri, projection,
 * selection, order, source, a KeyObject tag, an optional album container) and pass it to the
 * inherited addSpecialRequest or prepareProgress. Results come back through parseData, which sends
 * sortType 4 to parseSecondLevel and all others to parseFirstLevel, and those post messages to
 * mHandler. Album state is shared through MainActivity's static list and map, ordering through the
 * static mOrderFlag, and search state through mSearchLock. Static helpers parse single rows, and a
 * background thread deletes cloud records whose local file is gone.
 */
package com.galdador.c5photo.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.c5photo.media.player.support.PhotoWithSoundWrapper;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.service.PlayToItem;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.utility.Product;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DataManager extends ProgressLoadingHelper {
	private static String TAG = "DataManager";

	/**
	 * Receives every result message this class posts: 6601 for counts and album lists, 6600 for
	 * loaded child items or a finished album cover, and the Def download-queue messages.
	 */
	private Handler mHandler = null;
	private MainActivity mFragActivity = null;
	/**
	 * Guards mKeyWord so that sendFirstLevelMsg can compare a result's keyword with the latest one
	 * and drop results from an older search without the keyword changing in between.
	 */
	private Object mSearchLock = new Object();
	/**
	 * The caller's list passed to querySearchResult; parseFirstLevel resizes it with
	 * updateCacheSize and genAlbumItem writes album items into its slots by row index.
	 */
	private ArrayList<AdapterAlbumItem> mSearchResultList = null;
	private String mKeyWord = null;
	/**
	 * Supplies pin status: checkAlbumPinStatus for cloud album pages and loadPhotoPinStatus for
	 * cloud child lists and album photo lists.
	 */
	private PinHelper mPinHelper = null;
	/**
	 * Static, so one value is shared by every DataManager and changed through setOrderBy;
	 * queryEventsAlbum and queryAlbumCoverItem let it override their default ordering, and only
	 * NONE keeps the default.
	 */
	public static int mOrderFlag = OrderFlag.NEW;
	/**
	 * Only when this is true does setupCloudParam recompute mCloudPCIdHex.
	 */
	private boolean mIsSignIn;
	/**
	 * Non-null while a check thread runs; the thread clears it at the end of run, which lets
	 * startCheckEmptyFileinDB start a new one later.
	 */
	private CheckEmptyFileinDBThread mCheckEmptyFileinDBThread;
	/**
	 * Refreshed in onStart; used to build the camera album's id and the list of excluded buckets
	 * in local album queries.
	 */
	public int mCameraBucketId = Product.getDefaultCameraAlbumId();
	/**
	 * The cloud PC id as 16 lowercase hex digits, zero-padded, set by setupCloudParam; for id 255
	 * it is "00000000000000ff". It goes into every thumbnail URL this class builds for cloud
	 * items.
	 */
	private String mCloudPCIdHex;
	/**
	 * Same name as the alias the picstream UNION queries give to picstream.title, so the title
	 * column can be found by this name.
	 */
	public static final String PICSTREAM_TITLE = "ptitle";

	public static final String TOTAL_SIZE = "total_size";
	public static final String COUNT = "count";

	/**
	 * Positions of the columns in PROJECTION_ALL_PHOTOS, read by parsePhoto; the values run 0 to
	 * 33 in the same order as that array, so adding or moving a column there means renumbering
	 * here.
	 */
	private static final int COL_IDX_ID = 0;
	private static final int COL_IDX_OBJECT_ID = 1;
	private static final int COL_IDX_CLOUD_PC_ID = 2;
	private static final int COL_IDX_COLLECTION_ID = 3;
	private static final int COL_IDX_MEDIA_SOURCE = 4;
	private static final int COL_IDX_ABSOLUTE_PATH = 5;
	private static final int COL_IDX_TITLE = 6;
	private static final int COL_IDX_ALBUM_NAME = 7;
	private static final int COL_IDX_FILE_SIZE = 8;
	private static final int COL_IDX_DATE_TIME = 9;
	private static final int COL_IDX_FILE_FORMAT = 10;
	private static final int COL_IDX_DATE_TIME_UPDATED = 11;
	private static final int COL_IDX_TOTAL_SIZE = 12;
	private static final int COL_IDX_LOCAL_COPY_PATH = 13;
	private static final int COL_IDX_DIRECTION = 14;
	private static final int COL_IDX_STATUS = 15;
	private static final int COL_IDX_LOCAL_ORIGINAL_PATH = 16;
	private static final int COL_IDX_HASH_CODE = 17;
	private static final int COL_IDX_DOWNLOAD_ORDER = 18;
	private static final int COL_IDX_IS_DELETED = 19;
	private static final int COL_IDX_THUMBNAIL = 20;
	private static final int COL_IDX_DIMENSIONS = 21;
	private static final int COL_IDX_ORIENTATION = 22;
	private static final int COL_IDX_MEDIA_TYPE = 23;
	private static final int COL_IDX_DATE_FILTER = 24;
	private static final int COL_IDX_SPECIAL_FORMAT_FLAG = 25;
	private static final int COL_IDX_COMP_ID = 26;
	private static final int COL_IDX_PICSTREAM_TITLE = 27;
	private static final int COL_IDX_THUMBNAIL_URL = 28;
	private static final int COL_IDX_FULL_RESOLUTION_URL = 29;
	private static final int COL_IDX_LOW_RESOLUTION_URL = 30;
	private static final int COL_IDX_ORIGINAL_DEVICE_ID = 31;
	private static final int COL_IDX_LOCAL_ID = 32;
	private static final int COL_IDX_SOURCE = 33;
	/**
	 * Static, holds the last complete SQL statement built by querySecondLevel,
	 * querySecondLevelForPicStream, queryAllPhotos or querySecondLevelForAllPhotoView; each call
	 * overwrites it.
	 */
	public static String SQL_COMMAND_QUERY_ALL_PHOTOS;

	/**
	 * Used by getPhotosByAlbumIds and getPhotosByAlbumId, which read columns by name, so the order
	 * here does not matter.
	 */
	public static final String GET_ALBUM_CHILDREN_PROJECTION[] = new String[] {
		"_id", 
		"collection_id_ref", 
		"object_id", 
		"title",
		"file_size", 
		"media_type",
		"file_format",
		"local_copy_path",
		"local_original_path",
		"date_time",
		"special_format_flag",
		"dimensions",
		"orientation"
	};

	/**
	 * Each row is one bucket with aggregate count and byte total; the aggregates need the GROUP BY
	 * that the local album selections append. Positions match ColumnIndex: bucket id 0, name 1,
	 * count 2, size 3, date taken 4.
	 */
	public static final String PROJECTION_LOCAL_PHOTO_ALBUM[] = new String[] {
		"bucket_id", 
		"bucket_display_name",
		"COUNT(_id) as 'count'",
		"SUM(_size) as 'total_size'", 
		"datetaken",
	};

	/**
	 * Same columns as the photo album projection but a separate array object; genAlbumItem and
	 * queryAlbumCoverItem tell the two apart by reference (==), so both must stay distinct
	 * instances.
	 */
	public static final String PROJECTION_LOCAL_VIDEO_ALBUM[] = new String[] {
		"bucket_id", 
		"bucket_display_name",
		"COUNT(_id) as 'count'",
		"SUM(_size) as 'total_size'", 
		"datetaken",
	};

	/**
	 * Positions match ColumnIndex as genAlbumItem reads them: thumb_ref at COVER_ITEM_ID 4,
	 * orientation 5, pin_count 6, video_count 7, status 8.
	 */
	public static final String PROJECTION_CLOUD_PHOTO_ALBUM[] = new String[] {
		"collection_id_ref", 
		"title", 
		"count",
		"total_size", 
		"thumb_ref",
		"orientation", 
		"pin_count",
		"video_count",
		"status"
	};

	/**
	 * Sums counts, sizes and pin and video counts over all matching collections into one library
	 * row; it has no status column, and genAlbumItem skips reading STATUS for the library album
	 * because its flag is 1.
	 */
	public static final String PROJECTION_CLOUD_LIBRARY[] = new String[] {
		"collection_id_ref", 
		"title", 
		"SUM(count)",
		"SUM(total_size)", 
		"thumb_ref",
		"orientation", 
		"SUM(pin_count)",
		"SUM(video_count)"
	};

	/**
	 * The pin_* columns are listed at the same positions as their counterparts in
	 * PROJECTION_CLOUD_PHOTO_ALBUM, and pin_count is aliased to count, so the same ColumnIndex
	 * positions read pinned-only totals.
	 */
	public static final String PROJECTION_CLOUD_PHOTO_ALBUM_HIDE_ONLINE[] = new String[] {
		"collection_id_ref", 
		"title", 
		"pin_count as count",
		"pin_size",
		"pin_thumb_ref",
		"pin_orientation", 
		"pin_count",
		"pin_video_count",
		"status"
	};

	/**
	 * Library variant of the pinned-only projection: the sums stand at the same positions as in
	 * PROJECTION_CLOUD_LIBRARY.
	 */
	public static final String PROJECTION_CLOUD_LIBRARY_HIDE_ONLINE[] = new String[] {
		"collection_id_ref", 
		"title", 
		"SUM(pin_count) as count",
		"SUM(pin_size)",
		"pin_thumb_ref",
		"pin_orientation",				
		"SUM(pin_count)",
		"SUM(pin_video_count)"
	};

	public static final String[] PROJECTION_DATE_FILTER = new String[] {
		"date_filter"
	};

	/**
	 * Keeps titled, not deleted collections and leaves out the one whose id is 'default
	 * collection'.
	 */
	public static final String SELECTION_CLOUD_ALBUM =
			"title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection' AND is_deleted=0";

	public static final String SELECTION_CLOUD_ALBUM_HIDE_ONLINE =
			"pin_count > 0 AND title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection'";

	/**
	 * Filled with String.format, where %% becomes a single %, giving a prefix match: the value
	 * "2015" yields col_date_time like '2015%'.
	 */
	public static final String SELECTION_CLOUD_ALBUM_SEARCH2 =
			"col_date_time like '%s%%' ESCAPE '\\' AND title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection'";

	/**
	 * The parentheses are deliberately unbalanced: the selection is placed inside parentheses when
	 * the query is built, so the text ends as (... ) GROUP BY 1,(2) and rows are grouped by the
	 * first two projected columns, bucket id and name. The %s is a substring match on the album
	 * name.
	 */
	public static final String SELECTION_LOCAL_ALBUM_SEARCH =
			"bucket_display_name LIKE '%%%s%%' ESCAPE '\\' AND _data IS NOT null AND _data <> '') GROUP BY 1,(2";

	/**
	 * datetaken holds milliseconds, so this LIKE matches the value as text: "1425" matches any
	 * timestamp whose digits contain 1425.
	 */
	public static final String SELECTION_LOCAL_ALBUM_SEARCH2 =
			"datetaken LIKE '%%%s%%' ESCAPE '\\'";

	/**
	 * %s takes a comma list of already quoted bucket ids to leave out; it ends with the same GROUP
	 * BY 1,(2) trick, so nothing may be appended after it.
	 */
	public static final String SELECTION_LOCAL_ALBUM =
			"bucket_id NOT IN (%s) AND _data IS NOT null AND _data <> '') GROUP BY 1,(2";

	/**
	 * Matches the two screenshot bucket ids from Def; the screenshot album uses it both for its
	 * count query and for its cover query.
	 */
	public static final String SELECTION_LOCAL_SCREEN_SHOTS =
			"bucket_id IN ('"
			+ Def.DEFAULT_SCREEN_SHOTS_BUCKET_ID + "', '"
			+ Def.DCIM_SCREEN_SHOTS_BUCKIT_ID + "') AND _data IS NOT null AND _data <> ''";

	/**
	 * Matches the single bucket id Def.DMS_SEND_TO_PICSTREAM_ID, which the "Share library" album
	 * uses.
	 */
	public static final String SELECTION_LOCAL_UPLOADS =
			"bucket_id='" + Def.DMS_SEND_TO_PICSTREAM_ID + "' AND _data IS NOT null AND _data <> ''";

	/**
	 * Substring search on collection title, built with String.format, where %%%s%% becomes
	 * %keyword%.
	 */
	public static final String SELECTION_CLOUD_ALBUM_SEARCH =
			"title like '%%%s%%' ESCAPE '\\' AND title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection'";

	/**
	 * Same title search, narrowed to collections with at least one pinned item.
	 */
	public static final String SELECTION_CLOUD_ALBUM_SEARCH_HIDE_ONLINE =
			"title like '%%%s%%' ESCAPE '\\' AND title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection'"
			+ " AND pin_count > 0 AND title IS NOT NULL AND title != '' AND collection_id_ref != 'default collection'";

	public static final String SELECTION_CLOUD_ITEM_BY_ALBUM_ID = "collection_id_ref IN(%s)";

	public static final String SELECTION_LOCAL_ITEM_BY_ALBUM_ID =
			"bucket_id IN(%s) AND _data IS NOT null AND _data <> ''";

	/**
	 * The %s is one bucket id placed inside quotes; callers pass it through escapeSqlString first.
	 */
	public static final String SELECTION_LOCAL_ITEM =
			"bucket_id='%s' AND _data IS NOT null AND _data <> ''";

	/**
	 * Returns "bucket_id IN ('<camera id>', <extra ids>) AND _data IS NOT null AND _data <> ''".
	 * idToAppend is inserted verbatim, so it must already be quoted, for example camera 123 and
	 * "'456'" give bucket_id IN ('123', '456'). ifGetVideo does not change the result, since both
	 * branches pick the same column name.
	 */
	public static String getCameraSelection(boolean ifGetVideo, String idToAppend) {
		int cameraId = Product.getDefaultCameraAlbumId();
		String selection = (ifGetVideo ? "bucket_id" : "bucket_id");
		if (idToAppend != null) {
			selection += " IN ('" + cameraId + "', " + idToAppend + ")" + " AND "
					+ SELECTION_LOCAL_SKIP_INVALID_DATA;
		} else {
			selection += " IN ('" + cameraId + "')" + " AND "
					+ SELECTION_LOCAL_SKIP_INVALID_DATA;
		}
		return selection;
	}

	public static final String SELECTION_CLOUD_ITEM_BY_ID = "_id='%s'";

	public static final String SELECTION_HIDE_ONLINE = " status = 8";

	public static final String SELECTION_CLOUD_ITEM_YEAR = "date_time";

	public static final String SELECTION_CLOUD_ITEM = "collection_id_ref='%s'";

	public static final String SELECTION_GROUPBY_DATE_FILTER = " GROUP BY date_filter";

	/**
	 * Mirror of getCameraSelection with NOT IN: every local bucket except the camera buckets, so
	 * camera 123 and "'456'" give bucket_id NOT IN ('123', '456') plus the non-empty _data check.
	 */
	public static String getLibrarySelection(String idToAppend) {
		int cameraId = Product.getDefaultCameraAlbumId();
		String selection;
		if (idToAppend != null) {
			selection = "bucket_id"
					+ " NOT IN ('"
					+ cameraId + "', " + idToAppend + ")" + " AND "
					+ SELECTION_LOCAL_SKIP_INVALID_DATA;
		} else {
			selection = "bucket_id"
					+ " NOT IN ('"
					+ cameraId + "')" + " AND "
					+ SELECTION_LOCAL_SKIP_INVALID_DATA;
		}
		return selection;
	}

	/**
	 * Leaves out rows with no file path; shared by the camera and library selections.
	 */
	public static final String SELECTION_LOCAL_SKIP_INVALID_DATA = "_data IS NOT null AND _data <> ''";

	/**
	 * Order must match LocalColumnIndex, since parseLocalPhoto reads these columns by position.
	 */
	public static final String PROJECTION_LOCAL_PHOTO[] = new String[] {
		"bucket_display_name", 
		"_id",
		"title", 
		"_display_name",
		"_data", 
		"_size",
		"mime_type",
		"datetaken",
		"bucket_id" 
	};
	/**
	 * Photo columns plus duration at position 9, which is LocalColumnIndex.DURATION read by
	 * parseLocalVideo.
	 */
	public static final String PROJECTION_LOCAL_VIDEO[] = new String[] {
		"bucket_display_name", 
		"_id",
		"title", 
		"_display_name",
		"_data", 
		"_size",
		"mime_type",
		"datetaken",
		"bucket_id",
		"duration" 
	};

	public static final String PROJECTION_LOCAL_PLAYTO_ITEM[] = new String[] {
		"_id",
		"_display_name",
		"_data"
	};

	public static final String PROJECTION_PICSTREAM[] = new String[] {
		"_id"
	};

	/**
	 * Read by column name in parsePicStreamToPlayToItem, so the order is free.
	 */
	public static final String PROJECTION_PICSTREAM_PLAYTO_ITEM[] = new String[] {
		"comp_id",
		"file_format", 
		"collection_id_ref",
		"status", 
		"local_copy_path",
		"_id", 
		"media_type",
		"orientation",
		"thumbnail_url", 
		"full_resolution_url",
		"low_resolution_url",
		"picstream_title"
	};


	/**
	 * Positions 0 to 13 match CloudColumnIndex; comp_id follows at 14. parseDownloadCursor reads
	 * these columns by name.
	 */
	public static final String PROJECTION_CLOUD_PHOTO[] = new String[] {
		"album_name",
		"object_id", 
		"title",
		"file_size", 
		"file_format",
		"date_time", 
		"collection_id_ref",
		"status", 
		"local_copy_path",
		"_id", 
		"orientation", 
		"media_type",
		"dimensions", 
		"special_format_flag", 
		"comp_id"
	};
	public static final String PROJECTION_CLOUD_PHOTO_PLAYTO_ITEM[] = new String[] {
		"object_id",
		"title", 
		"file_format",
		"collection_id_ref",
		"status", 
		"local_copy_path",
		"_id",
		"media_type",
		"orientation"
	};
	/**
	 * Two columns the empty-file check needs, read by name in checkEmptyItem.
	 */
	public static final String PROJECTION_CLOUD_PHOTO_CHECK_EMPTY[] = new String[] {
		"object_id", 
		"local_copy_path"
	};

	/**
	 * 34 columns whose order defines COL_IDX_ID to COL_IDX_SOURCE; querySecondLevel and
	 * queryAllPhotos also join these names into the column list of their raw SQL.
	 */
	public static final String PROJECTION_ALL_PHOTOS[] = new String[] {
		"_id",
		"object_id", 
		"cloud_pc_id_ref", "collection_id_ref",
		"media_source",
		"absolute_path",
		"title", "album_name", "file_size",
		"date_time", "file_format",
		"date_time_updated",
		"total_size", "local_copy_path",
		"direction", "status",
		"local_original_path", "hash_code",
		"download_order", "is_deleted",
		"thumbnail", "dimensions",
		"orientation", "media_type",
		"date_filter",
		"special_format_flag", "comp_id",
		"picstream_title", "thumbnail_url",
		"full_resolution_url", "low_resolution_url",
		"original_device_id", "local_id",
		"source"
	};

	/**
	 * Positions parsePhotoStream reads; the cursor passed to parsePicStream(Cursor) must list id,
	 * path, date taken, resolution, mime type and size in this order.
	 */
	public static class PicStreamColIdx {
		public static final int ID = 0;
		public static final int PATH = 1;
		public static final int DATE_TAKEN = 2;
		public static final int RESOULTION = 3;
		public static final int MIMETYPE = 4;
		public static final int SIZE = 5;
	}
	/**
	 * Positions in PROJECTION_LOCAL_PHOTO and PROJECTION_LOCAL_VIDEO; DURATION exists only in the
	 * video projection.
	 */
	public static class LocalColumnIndex {
		public static final int BUCKET_DISPLAY_NAME = 0;
		public static final int ID = 1;
		public static final int TITLE = 2;
		public static final int DISPLAY_NAME = 3;
		public static final int DATA = 4;
		public static final int SIZE = 5;
		public static final int MIME_TYPE = 6;
		public static final int DATE_TAKEN = 7;
		public static final int BUCKET_ID = 8;
		public static final int DURATION = 9;
	}
	/**
	 * Positions in PROJECTION_CLOUD_PHOTO for the first 14 columns.
	 */
	public static class CloudColumnIndex {
		public static final int ALBUM_NAME = 0;
		public static final int OBJECT_ID = 1;
		public static final int TITLE = 2;
		public static final int FILE_SIZE = 3;
		public static final int FILE_FORMAT = 4;
		public static final int DATE_TIME = 5;
		public static final int COLLECTION_ID = 6;
		public static final int STATUS = 7;
		public static final int LOCAL_COPY_PATH = 8;
		public static final int ID = 9;
		public static final int ORIENTATION = 10;
		public static final int MEDIA_TYPE = 11;
		public static final int RESOLUTION = 12;
		public static final int SPECIAL_FORMAT_FLAG = 13;
	}
	/**
	 * Values for mOrderFlag: AESC and DESC select name order, NEW and OLD date order, and NONE
	 * leaves each query's default order in place.
	 */
	public static class OrderFlag {
		public final static int NONE = -1;
		public final static int AESC = 0;
		public final static int DESC = 1;
		public final static int NEW = 2;
		public final static int OLD = 3;
	}

	/**
	 * LOWER makes name order case-insensitive; the local date orders break ties by title.
	 */
	public static final String ORDER_BY_LOCAL_NAME_ASC = "LOWER(title) ASC";
	public static final String ORDER_BY_LOCAL_NAME_DESC = "LOWER(title) DESC";
	public static final String ORDER_BY_LOCAL_ALBUM_NAME = "LOWER(bucket_display_name) ASC";
	public static final String ORDER_BY_LOCAL_ALBUM_NAME_DESC = "LOWER(bucket_display_name) DESC";
	public static final String ORDER_BY_LOCAL_DATE_DESC = "datetaken DESC, LOWER(title) ASC";
	public static final String ORDER_BY_LOCAL_DATE_DESC_VIDEO = "datetaken DESC, LOWER(title) ASC";
	public static final String ORDER_BY_LOCAL_DATE_ASC = "datetaken ASC, LOWER(title) ASC";
	public static final String ORDER_BY_CLOUD_NAME_ASC = " LOWER(title) ASC ";
	public static final String ORDER_BY_CLOUD_NAME_DESC = " LOWER(title) DESC ";
	/**
	 * Ties on date are broken by title and then object_id, so rows with equal date and title still
	 * come out in a fixed order.
	 */
	public static final String ORDER_BY_CLOUD_DATE_DESC = "date_time DESC, LOWER(title) ASC ,object_id ASC";
	public static final String ORDER_BY_CLOUD_DATE_ASC = "date_time ASC, LOWER(title) ASC ,object_id ASC";

	public static final String ORDER_BY_CLOUD_TITLE_ASC = "LOWER(title) ASC ,date_time DESC,object_id ASC";
	public static final String ORDER_BY_CLOUD_TITLE_DESC = "LOWER(title) DESC, date_time DESC,object_id ASC";

	/**
	 * Album date order uses col_date_time, the column SELECTION_CLOUD_ALBUM_SEARCH2 also filters
	 * on.
	 */
	public static final String ORDER_BY_CLOUD_ALBUM_DATE_DESC = "col_date_time DESC";
	public static final String ORDER_BY_CLOUD_ALBUM_DATE = "col_date_time ASC";
	public static final String ORDER_BY_CLOUD_ALBUM_NAME = "LOWER(title) ASC";
	public static final String ORDER_BY_CLOUD_ALBUM_NAME_DESC = "LOWER(title) DESC";

	/**
	 * Stores the handler, activity and pin helper, then runs the inherited onCreate with the
	 * activity; stopQuery later repeats that lifecycle.
	 */
	public DataManager(Handler handler, MainActivity fragActivity, PinHelper pinHelper) {
		super(true);
		mHandler = handler;
		mFragActivity = fragActivity;
		mPinHelper = pinHelper;
		onCreate(mFragActivity);
	}

	@Override
	public void onStart() {
		super.onStart();
		mCameraBucketId = Product.getDefaultCameraAlbumId();
	}

	/**
	 * Queues the download queue query; returns false and logs when no cloud media URI exists yet,
	 * because getDownloadQueueQueryRequest then returns null.
	 */
	public boolean startFetchData() {
		boolean ret = false;
		FetchRequest req = getDownloadQueueQueryRequest();
		if (req != null) {
			addSpecialRequest(req);
			ret = true;
		} else {
			L.e(TAG, "Can not get vaild request!");
		}

		return ret;
	}

	/**
	 * Reads up to queryCount rows starting at startPos, for example startPos 30 and queryCount 30
	 * read rows 30 to 59, and stops early at the cursor's end or when the helper thread is paused.
	 * Returns true whenever startPos exists, even if the pause check stopped it before any row was
	 * added.
	 */
	private boolean parseDownloadCursor(Cursor cursor, ArrayList<QueueItem> items, int startPos, int queryCount) {
		boolean ret = false;
		if (cursor.moveToPosition(startPos)) {
			ret = true;
			int endPos = startPos + queryCount;
			for (int i = startPos; i < endPos; i++) {
				if (isThreadPaused()) {
					break;
				}
				QueueItem item = new QueueItem();
				item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				item.albumName = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
				item.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));

				item.localCopyPath = cursor
						.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
				item.parseDownloadSize();
				item.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
				item.source = 2;
				item.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
				item.collectionId = cursor
						.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
				// The object id is Base64 encoded without line wraps before going into the
				// thumbnail URL, with port 10000 and the hex id from setupCloudParam.
				String objectId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
				item.thumbUrl = CloudMediaManager.getThumbUrl(mCloudPCIdHex, 10000,
						objectId, item.collectionId, "jpg");
				items.add(item);

				// moveToNext fails after the last row, which ends the page before endPos.
				if (!cursor.moveToNext()) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * sortType 6072 is what routes this request's cursor to the download-queue branches of
	 * parseFirstLevel; rows with status 16, 4 or 2 are taken in download_order. Returns null when
	 * the activity has no cloud media URI.
	 */
	public ProgressLoadingHelper.FetchRequest getDownloadQueueQueryRequest() {

		FetchRequest req = new FetchRequest();
		Uri uri = mFragActivity.getCloudMediaUri();
		if (uri != null) {
			req.uri = uri;
			req.action = 0;
			KeyObject keyObj = new KeyObject();
			keyObj.sortType = 6072;
			req.key = keyObj;
			req.projection = PROJECTION_CLOUD_PHOTO;
			req.selection = "status = 16 OR status = 4 OR status = 2";
			req.orderBy = "download_order";
		} else {
			req = null;
		}

		return req;
	}
	public void setIsSignIn(boolean signIn) {
		mIsSignIn = signIn;
	}

	/**
	 * Runs on the calling thread: uses the cloud media URI when a cloud PC id is set, else the
	 * picstream index URI, and returns each distinct date_filter as a decimal string, newest
	 * first. Returns null with no target URI and an empty list when no rows match.
	 */
	public ArrayList<String> queryDateFilter(int source) {
		Uri target = null;
		if (mFragActivity.getCloudPCId() != -1) {
			target = mFragActivity.getCloudMediaUri();
		} else {
			target = CloudMediaManager.getPicStreamIndexUri(mFragActivity);
		} 
		ArrayList<String> dateFilterArrayList = null;
		if (target != null) {
			String sel = null;
			// Only sources 1 and 2 add a source filter; any other value lists date filters from
			// every source.
			if (source == 1 || source == 2) {
				sel = "source IN(" + source + ")";
			}
			// Grouping is passed as a groupBy URI parameter instead of inside the selection.
			target = target.buildUpon().appendQueryParameter("groupBy", "date_filter").build();
			Cursor c = mFragActivity.getContentResolver().query(target, PROJECTION_DATE_FILTER, sel, null,
					"date_filter DESC");
			dateFilterArrayList = new ArrayList<String>();
			if (c != null && c.moveToFirst()) {
				do {
					for (int i = 0; i < c.getColumnCount(); i++) {
						// Each value is read as a long, so 201503 becomes "201503"; a null column
						// reads as 0 and becomes "0".
						dateFilterArrayList.add(Long.toString(c.getLong(i)));
					}
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}
		}
		return dateFilterArrayList;
	}

	/**
	 * This method will query the local database to find the unique (year, month)
	 * and put the result (format: "yyyyMM", newest first) to array list and return.
	 * 
	 * @return all unique (year, month) in date taken
	 */
	public ArrayList<String> queryDateFilterForCamera() {

		ArrayList<String> returnList = new ArrayList<String>();
		ArrayList<String> arrayList = new ArrayList<String>();

		SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMM");

		String selection = getCameraSelection(false, mFragActivity.getExtCameraBucketIds());

		Cursor localPhotoCursor = mFragActivity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "datetaken" }, selection + ") group by (datetaken",
				null, null);
		if (localPhotoCursor != null && !localPhotoCursor.isClosed()) {
			if (localPhotoCursor.getCount() > 0 && localPhotoCursor.moveToFirst()) {
				do {
					// datetaken is milliseconds since the epoch; formatting uses the device's
					// default time zone, so the month is the local month of the shot.
					Date date = new Date(localPhotoCursor.getLong(0));
					String strDate = simpleDataFormat.format(date);

					arrayList.add(strDate);
				} while (localPhotoCursor.moveToNext());
			}
			localPhotoCursor.close();
		}

		Cursor localVideoCursor = mFragActivity.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { "datetaken" },
				selection + ") group by (datetaken", null, null);
		if (localVideoCursor != null && !localVideoCursor.isClosed()) {
			if (localVideoCursor.getCount() > 0 && localVideoCursor.moveToFirst()) {
				do {
					Date date = new Date(localVideoCursor.getLong(0));
					String strDate = simpleDataFormat.format(date);
					arrayList.add(strDate);
				} while (localVideoCursor.moveToNext());
			}
			localVideoCursor.close();
		}

		// yyyyMM strings have a fixed width, so reverse string order is newest first: "201503"
		// sorts before "201412". After sorting, equal months are adjacent and the loop keeps the
		// first of each run; the initial "" never equals a formatted month.
		if (arrayList.size() > 0) {
			Collections.sort(arrayList, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					return (s2.compareTo(s1));
				}
			});

			String checkDate = "";
			for (String strDate : arrayList) {
				if (!strDate.equals(checkDate)) {
					returnList.add(strDate);
					checkDate = strDate;
				}
			}
		}

		return returnList;
	}

	/**
	 * Builds a full SELECT that left-joins the relation table (table type 2) to the photo table
	 * (type 0) on object_id and keeps rows of one collection, returning their distinct date_filter
	 * values in cloud date order. Returns null when no cloud PC id is set or no rows come back.
	 */
	public ArrayList<String> queryDateFilterForMyAlbum(String albumId) {

		final String photoTableName = CloudMediaManager.PsnMediaTable.getTableName(
				"photo_", String.valueOf(mFragActivity.getCloudPCId()), 0);
		final String relationTableName = CloudMediaManager.PsnMediaTable.getTableName(
				"photo_", String.valueOf(mFragActivity.getCloudPCId()), 2);

		StringBuilder sbSelection = new StringBuilder();
		sbSelection.append("select ");
		sbSelection.append("date_filter");
		sbSelection.append(" from (");
		sbSelection.append("select * from ");
		sbSelection.append(relationTableName);
		sbSelection.append(" LEFT JOIN ");
		sbSelection.append(photoTableName);
		sbSelection.append(" ON ");
		sbSelection.append(photoTableName + ".");
		sbSelection.append("object_id");
		sbSelection.append(" = ");
		sbSelection.append(relationTableName + ".");
		sbSelection.append("object_id");
		sbSelection.append(") where ");
		sbSelection.append("collection_id_ref" + "=");
		sbSelection.append("'");
		// Single quotes in the album id are doubled so the id cannot end the quoted literal early.
		sbSelection.append(escapeSqlString(albumId));
		sbSelection.append("'");
		String sel = sbSelection.toString();
		// The ORDER BY columns date_time, title and object_id come from the joined select *.
		sel = String.format("%s ORDER BY %s", sel, ORDER_BY_CLOUD_DATE_DESC);
		L.d(TAG, "sel=" + sel);

		Uri target = null;
		if (mFragActivity.getCloudPCId() != -1) {
			target = mFragActivity.getCloudMediaUri();
		}

		ArrayList<String> dateFilterArrayList = null;
		if (target == null) {
			return dateFilterArrayList;
		}

		// The selection carries a complete statement instead of a WHERE clause; every method in
		// this class that does so passes this same fixed string as the sort order.
		Cursor c = mFragActivity.getContentResolver().query(target, PROJECTION_DATE_FILTER, sel, null,
				"f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752");
		if (c != null && c.moveToFirst()) {
			L.d(TAG, "cursor size=" + c.getCount());
			dateFilterArrayList = new ArrayList<String>();
			do {
				for (int i = 0; i < c.getColumnCount(); i++) {
					String dateFilterStr = Long.toString(c.getLong(i));

					// The contains check keeps only the first occurrence of each value, preserving
					// the order of the query.
					if (dateFilterStr != null && !dateFilterArrayList.contains(dateFilterStr)) {
						L.d(TAG, "date filter=" + dateFilterStr);
						dateFilterArrayList.add(dateFilterStr);
					}
				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return dateFilterArrayList;
	}

	/**
	 * Queues the events album list: cloud collections when signed in, otherwise local buckets
	 * other than the camera buckets. sortType 2 makes parseFirstLevel resize
	 * MainActivity.sEventsAlbumList to the row count. Returns false when signed in without a cloud
	 * PC id, because no URI is then set.
	 */
	public boolean queryEventsAlbum(boolean isSignin, String dateString) {
		boolean queryResult = false;
		if (mFragActivity != null) {
			FetchRequest req = new FetchRequest();
			req.action = 0;
			req.selectArgs = null;
			KeyObject keyObj = new KeyObject();
			keyObj.sortType = 2;
			req.key = keyObj;
			if (isSignin) {
				if (mFragActivity.getCloudPCId() != -1) {
					req.uri = mFragActivity.getCloudCollectionUri();
				}
				req.selection = SELECTION_CLOUD_ALBUM;
				req.projection = PROJECTION_CLOUD_PHOTO_ALBUM;
				// A date filter applies only when it differs from the localized "any date" label;
				// the cloud filter replaces SELECTION_CLOUD_ALBUM entirely.
				if (dateString != null && dateString.compareTo(mFragActivity.getString(R.string.filter_any_date)) != 0) {
					req.selection = String.format(SELECTION_CLOUD_ALBUM_SEARCH2, escapeSqlString(dateString));
				}
				req.source = 2;
				req.orderBy = ORDER_BY_CLOUD_ALBUM_NAME;

				// mOrderFlag overrides the album-name default; NONE or any other value keeps it.
				if (mOrderFlag == OrderFlag.AESC) {
					req.orderBy = ORDER_BY_CLOUD_NAME_ASC;
				} else if (mOrderFlag == OrderFlag.DESC) {
					req.orderBy = ORDER_BY_CLOUD_NAME_DESC;
				} else if (mOrderFlag == OrderFlag.NEW) {
					req.orderBy = ORDER_BY_CLOUD_ALBUM_DATE_DESC;
				} else if (mOrderFlag == OrderFlag.OLD) {
					req.orderBy = ORDER_BY_CLOUD_ALBUM_DATE;
				}
			} else {
				// Excluded list is the quoted camera id followed by the activity's extra ids; with
				// camera 123 and extras "'456'" the list reads '123','456'.
				req.selection = String.format(DataManager.SELECTION_LOCAL_ALBUM,
						"'" + mCameraBucketId + "'," + mFragActivity.getExtCameraBucketIds());
				req.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				req.projection = PROJECTION_LOCAL_PHOTO_ALBUM;
				req.source = 1;
				req.orderBy = ORDER_BY_LOCAL_ALBUM_NAME;
				if (dateString != null && dateString.compareTo(mFragActivity.getString(R.string.filter_any_date)) != 0) {
					// The date clause is placed before the album selection so that the GROUP BY
					// text at the end of SELECTION_LOCAL_ALBUM stays last.
					req.selection = String.format(DataManager.SELECTION_LOCAL_ALBUM_SEARCH2, escapeSqlString(dateString)) + " AND " + req.selection;
				}
				if (mOrderFlag == OrderFlag.AESC) {
					req.orderBy = ORDER_BY_LOCAL_NAME_ASC;
				} else if (mOrderFlag == OrderFlag.DESC) {
					req.orderBy = ORDER_BY_LOCAL_NAME_DESC;
				} else if (mOrderFlag == OrderFlag.NEW) {
					req.orderBy = ORDER_BY_LOCAL_DATE_DESC;
				} else if (mOrderFlag == OrderFlag.OLD) {
					req.orderBy = ORDER_BY_LOCAL_DATE_ASC;
				}
			}

			if (req.uri != null) {
				addSpecialRequest(req);
				queryResult = true;
			}
		}

		return queryResult;
	}

	/**
	 * Queues only the library album query (tag 1).
	 */
	public void queryLibAlbum(boolean isSignin) {
		addSpecialRequest(getSpecialAlbumFetchRequest(1, isSignin, false));
	}

	/**
	 * Queues the fixed albums: camera photos, camera videos and library; when signed in also
	 * screenshots (tag 3) and share library (tag 4). Photos are queued before videos because
	 * genAlbumItem resets counts on the photo result and only adds on the video result.
	 */
	public void queryPhotosAlbum(boolean isSignin) {
		if (mFragActivity != null) {
			addSpecialRequest(getSpecialAlbumFetchRequest(0, isSignin, false));
			addSpecialRequest(getSpecialAlbumFetchRequest(0, isSignin, true));
			addSpecialRequest(getSpecialAlbumFetchRequest(1, isSignin, false));
			if (isSignin) {
				addSpecialRequest(getSpecialAlbumFetchRequest(3, isSignin, false));
				addSpecialRequest(getSpecialAlbumFetchRequest(4, isSignin, false));
			} else {
				// Signed out, only the first two entries are kept; with getSpecificAlbum appending
				// in call order these are camera and library when the list started empty. Each
				// removed album also leaves the map and has its bitmap freed.
				if (MainActivity.sPhotosAlbumList.size() > 2) {
					// Walks from the end so removing an entry does not shift indexes still to be
					// visited.
					for (int i = MainActivity.sPhotosAlbumList.size() - 1; i >= 2; i--) {
						AdapterAlbumItem oldAlbum = MainActivity.sPhotosAlbumList.remove(i);
						if (oldAlbum != null) {
							MainActivity.sAlbumListMap.remove(oldAlbum.collectionId);
							ImageDLItem.cleanBitmap(oldAlbum);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one fixed-album request: tag 1 signed in is the cloud library aggregate; everything
	 * else is local, with tag 1 library, 0 camera, 3 screenshots and 4 share library. Another tag
	 * gives a local request with no selection and no album. sortType 1 makes queryAlbumCoverItem
	 * queue cover queries one by one. Returns null without an activity or when the cloud library
	 * has no URI.
	 */
	private FetchRequest getSpecialAlbumFetchRequest(int tag, boolean isSignin, boolean ifGetVideo) {
		FetchRequest req = null;
		if (mFragActivity == null) {
			return req;
		}
		req = new FetchRequest();
		req.action = 0;
		req.selectArgs = null;
		KeyObject keyObj = new KeyObject();
		keyObj.sortType = 1;
		req.key = keyObj;
		AdapterAlbumItem albumItem = null;
		if (isSignin && tag == 1) {
			if (mFragActivity.getCloudPCId() != -1) {
				req.uri = mFragActivity.getCloudCollectionUri();
			}
			req.source = 2;
			req.projection = PROJECTION_CLOUD_LIBRARY;
			req.selection = "title is not null and title != ''";
			// The album item is created or reused now and set as the container, so genAlbumItem
			// fills this item instead of making a new one.
			albumItem = this.getSpecificAlbum("Library", isSignin);
		} else {
			req.uri = ifGetVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			req.source = 1;
			req.projection = ifGetVideo ? PROJECTION_LOCAL_VIDEO_ALBUM : PROJECTION_LOCAL_PHOTO_ALBUM;
			req.orderBy = DataManager.ORDER_BY_LOCAL_DATE_DESC;
			if (tag == 1) {
				req.selection = getLibrarySelection(mFragActivity.getExtCameraBucketIds());
				albumItem = this.getSpecificAlbum("Library", isSignin);
			} else if (tag == 0) {
				req.selection = getCameraSelection(ifGetVideo, mFragActivity.getExtCameraBucketIds());
				albumItem = this.getSpecificAlbum(String.valueOf(mCameraBucketId), isSignin);
			} else if (tag == 3) {
				req.selection = SELECTION_LOCAL_SCREEN_SHOTS;
				albumItem = this.getSpecificAlbum(String.valueOf(Def.DEFAULT_SCREEN_SHOTS_BUCKET_ID), isSignin);
			} else if (tag == 4) {
				req.selection = SELECTION_LOCAL_UPLOADS;
				albumItem = this.getSpecificAlbum("Share library", isSignin);
			}
		}

		req.container = albumItem;

		if (req.uri == null) {
			req = null;
		}
		return req;
	}

	/**
	 * Finds or creates the album under albumId in MainActivity.sAlbumListMap, makes sure it is in
	 * sPhotosAlbumList, then sets its fixed identity by id: camera gets flag 0, screenshots 3,
	 * share library 4. For "Library", cover true gives the cloud library (flag 1, source 2); false
	 * keys it with the camera bucket id, flag 0, source 1. Other ids come back with no fields set.
	 * Returns null for a null id or activity.
	 */
	public AdapterAlbumItem getSpecificAlbum(String albumId, boolean cover) {
		AdapterAlbumItem albumItem = null;
		if (albumId == null || mFragActivity == null) {
			return albumItem;
		}
		if (MainActivity.sAlbumListMap.containsKey(albumId)) {
			albumItem = MainActivity.sAlbumListMap.get(albumId);
			if (!MainActivity.sPhotosAlbumList.contains(albumItem)) {
				MainActivity.sPhotosAlbumList.add(albumItem);
			}
		} else {
			albumItem = new AdapterAlbumItem();
			MainActivity.sAlbumListMap.put(albumId, albumItem);
			MainActivity.sPhotosAlbumList.add(albumItem);
		}

		if (albumId.equalsIgnoreCase(String.valueOf(mCameraBucketId))) {
			albumItem.collectionId = albumId;
			albumItem.name = "Camera";
			albumItem.source = 1;
			albumItem.flag = 0;
		} else if (albumId.equalsIgnoreCase("Library")) {
			if (cover) {
				albumItem.collectionId = "Library";
				albumItem.flag = 1;
				albumItem.source = 2;
			} else {
				albumItem.collectionId = String.valueOf(mCameraBucketId);
				albumItem.flag = 0;
				albumItem.source = 1;
			}
			albumItem.name = "Library";
			// The localized string overwrites the literal name set just before.
			albumItem.name = mFragActivity.getString(R.string.album_name_library);
		} else if (albumId.equalsIgnoreCase(String.valueOf(Def.DEFAULT_SCREEN_SHOTS_BUCKET_ID))) {
			albumItem.collectionId = albumId;
			albumItem.name = mFragActivity.getString(R.string.album_name_screenshots);
			albumItem.source = 1;
			albumItem.flag = 3;
		} else if (albumId.equalsIgnoreCase("Share library")) {
			albumItem.collectionId = albumId;
			albumItem.name = mFragActivity.getString(R.string.album_name_share_library);
			albumItem.source = 1;
			albumItem.flag = 4;
		}
		return albumItem;
	}

	/**
	 * Queries the cover item of every album in the list that is not loaded yet.
	 */
	public void queryAlbumCoverItem(ArrayList<AdapterAlbumItem> albumList, FetchRequest srcReq, KeyObject keyObj) {
		if (albumList == null || srcReq == null) {
			return;
		}

		// Identifies a camera video album request by reference; in that case only the first album
		// still to load gets a cover request, because of the break below.
		boolean ifCameraVideo = (srcReq.projection == PROJECTION_LOCAL_VIDEO_ALBUM);
		ArrayList<FetchRequest> allReqList = new ArrayList<FetchRequest>();

		int size = albumList.size();

		for (int i = 0; i < size; i++) {
			AdapterAlbumItem albumItem = albumList.get(i);
			if (albumItem == null || albumItem.isLoadAlbumComplete()) {
				continue;
			}

			FetchRequest req = new FetchRequest();
			// Action 3 with one row from position 0 fetches only the cover item; the 64 set above
			// is replaced by 1. pos records the album's index so parseFirstLevel can report it
			// with message 6600.
			req.action = 3;
			req.queryCount = 64;
			req.container = albumItem;
			KeyObject keyObjTmp = new KeyObject();
			keyObjTmp.sortType = keyObj.sortType;
			keyObjTmp.pos = i;
			req.key = keyObjTmp;
			req.startPos = 0;
			req.queryCount = 1;

			if (ifCameraVideo) {
				req.uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				req.projection = PROJECTION_LOCAL_VIDEO;
				req.source = 1;
				req.selection = getCameraSelection(true, mFragActivity.getExtCameraBucketIds());
				req.orderBy = ORDER_BY_LOCAL_DATE_DESC_VIDEO;
				allReqList.add(req);
				break;
			} else if (albumItem.source == 1) {
				req.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				req.projection = PROJECTION_LOCAL_PHOTO;
				req.source = 1;
				// Flag 5 (ordinary albums) defaults to oldest first, others to newest first, and
				// then any of the four mOrderFlag values replaces that default.
				if (albumItem.flag == 5) {
					req.orderBy = DataManager.ORDER_BY_LOCAL_DATE_ASC;
				} else {
					req.orderBy = DataManager.ORDER_BY_LOCAL_DATE_DESC;
				}

				if (mOrderFlag == OrderFlag.AESC) {
					req.orderBy = ORDER_BY_LOCAL_NAME_ASC;
				} else if (mOrderFlag == OrderFlag.DESC) {
					req.orderBy = ORDER_BY_LOCAL_NAME_DESC;
				} else if (mOrderFlag == OrderFlag.NEW) {
					req.orderBy = ORDER_BY_LOCAL_DATE_DESC;
				} else if (mOrderFlag == OrderFlag.OLD) {
					req.orderBy = ORDER_BY_LOCAL_DATE_ASC;
				}

				// Picks the album's selection by flag; ordinary albums use their own bucket id
				// with quotes doubled, so "it's" becomes bucket_id='it''s'.
				if (albumItem.flag == 1) {
					req.selection = getLibrarySelection(mFragActivity.getExtCameraBucketIds());
				} else if (albumItem.flag == 4) {
					req.selection = SELECTION_LOCAL_UPLOADS;
				} else if (albumItem.flag == 0) {
					req.selection = getCameraSelection(false, mFragActivity.getExtCameraBucketIds());
				} else if (albumItem.flag == 3) {
					req.selection = SELECTION_LOCAL_SCREEN_SHOTS;
				} else {
					req.selection = String.format(SELECTION_LOCAL_ITEM, escapeSqlString(albumItem.collectionId));
				}
				allReqList.add(req);
			} else if (albumItem.source == 2) {
				Uri uri = mFragActivity.getCloudMediaUri();
				req.uri = uri;
				req.projection = PROJECTION_CLOUD_PHOTO;
				req.source = 2;
				if (albumItem.flag == 5) {
					req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_ASC;
				} else {
					req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_DESC;
				}

				if (mOrderFlag == OrderFlag.AESC) {
					req.orderBy = ORDER_BY_CLOUD_NAME_ASC;
				} else if (mOrderFlag == OrderFlag.DESC) {
					req.orderBy = ORDER_BY_CLOUD_NAME_DESC;
				} else if (mOrderFlag == OrderFlag.NEW) {
					req.orderBy = ORDER_BY_CLOUD_DATE_DESC;
				} else if (mOrderFlag == OrderFlag.OLD) {
					req.orderBy = ORDER_BY_CLOUD_DATE_ASC;
				}

				// The cloud library (flag 1) takes the cover from the whole media table, with no
				// selection.
				if (albumItem.flag == 1) {
					req.selection = null;
				} else {
					req.selection = String.format(SELECTION_CLOUD_ITEM, escapeSqlString(albumItem.collectionId));
				}
				allReqList.add(req);
			}
		}

		// Fixed albums (sortType 1) queue each cover request on its own; other lists hand the
		// whole batch and its size to prepareProgress.
		if (keyObj.sortType == 1) {
			for (FetchRequest r : allReqList) {
				addSpecialRequest(r);
			}
		} else {
			prepareProgress(1, 130, allReqList.size(), allReqList);
		}
	}

	/**
	 * Loads one album's items. Source 1 lists camera bucket photos with an optional datetaken
	 * range; any other source builds a raw SQL join on the cloud tables for the album's
	 * collection. Order labels map as "A - Z", "Z - A", the localized old-to-new label, and
	 * anything else newest first; a null order leaves the local order null and the cloud order
	 * newest first.
	 */
	public void querySecondLevel(AdapterAlbumItem albumItem, int source, String dateFilterStr, String order) {
		if (albumItem != null) {
			if (source == 1) {
				String orderByStr = null;
				if (order != null) {
					if (order.equals("A - Z")) {
						orderByStr = ORDER_BY_LOCAL_NAME_ASC;
					} else if (order.equals("Z - A")) {
						orderByStr = ORDER_BY_LOCAL_NAME_DESC;
					} else if (order.equals(mFragActivity.getString(R.string.filter_old_to_new))) {
						orderByStr = ORDER_BY_LOCAL_DATE_ASC;
					} else {
						orderByStr = ORDER_BY_LOCAL_DATE_DESC;
					}
				}
				String sqlWhereStr = "";
				if (dateFilterStr != null) {
					try {
						// "0" means no date filter; a trailing "%" left from LIKE form is dropped.
						// The value is yyyy or yyyyMM: "201502" gives year 2015 and month "02".
						if (!dateFilterStr.equals("0")) {
							if (dateFilterStr.endsWith("%")) {
								dateFilterStr = dateFilterStr.substring(0, dateFilterStr.length() - 1);
							}
							SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
							String yearStr = dateFilterStr.substring(0, 4);
							String monthStr = null;
							if (dateFilterStr.length() > 4) {
								monthStr = dateFilterStr.substring(4);
							}
							Date start, end;
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.YEAR, Integer.valueOf(yearStr));
							if (monthStr != null) {
								// Calendar months are zero-based
								cal.set(Calendar.DATE, 1);
								cal.set(Calendar.MONTH, Integer.valueOf(monthStr) - 1);
								// getActualMaximum uses the year and month set here; the day is
								// reset to 1 first so that a lenient calendar on the 31st does not
								// roll a February into March. For 2015 and "02" this yields 28.
								int days = cal.getActualMaximum(Calendar.DATE);
								start = df.parse(yearStr + monthStr + "01000000");
								// The day count is always 28 to 31, so it fills two digits:
								// "201502" spans 20150201000000 to 20150228235959. A year alone
								// spans 0101000000 to 1231235959.
								end = df.parse(yearStr + monthStr + days + "235959");
							} else {
								start = df.parse(yearStr + "0101000000");
								end = df.parse(yearStr + "1231235959");
							}
							// Both ends are epoch milliseconds in local time, the unit datetaken
							// is stored in, and both are inclusive.
							sqlWhereStr = " AND datetaken >= " + start.getTime()
									+ " AND datetaken <= " + end.getTime();
						}
					} catch (ParseException e) {
						// A parse failure leaves sqlWhereStr empty, so the query runs without a
						// date limit.
						e.printStackTrace();
					}
				}
				FetchRequest req = new FetchRequest();
				req.action = 0;
				KeyObject keyObj = new KeyObject();
				keyObj.sortType = 4;
				req.key = keyObj;
				req.container = albumItem;
				req.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				req.projection = PROJECTION_LOCAL_PHOTO;
				req.orderBy = orderByStr;
				req.source = 1;
				// Whatever album is passed, the local branch lists camera buckets; the album only
				// serves as the container that receives the results.
				req.selection = getCameraSelection(false, mFragActivity.getExtCameraBucketIds()) + sqlWhereStr;
				addSpecialRequest(req);
			} else {
				FetchRequest req = new FetchRequest();
				req.action = 0;
				KeyObject keyObj = new KeyObject();
				keyObj.sortType = 4;
				req.key = keyObj;
				req.container = albumItem;
				req.uri = mFragActivity.getCloudMediaUri();
				req.source = 2;
				req.projection = PROJECTION_ALL_PHOTOS;
				String orderByStr = null;
				if (order != null) {
					if (order.equals("A - Z")) {
						orderByStr = ORDER_BY_CLOUD_TITLE_ASC;
					} else if (order.equals("Z - A")) {
						orderByStr = ORDER_BY_CLOUD_TITLE_DESC;
					} else if (order.equals(mFragActivity.getString(R.string.filter_old_to_new))) {
						orderByStr = ORDER_BY_CLOUD_DATE_ASC;
					} else {
						orderByStr = ORDER_BY_CLOUD_DATE_DESC;
					}
				}
				final String photoTableName = CloudMediaManager.PsnMediaTable.getTableName(
						"photo_", String.valueOf(mFragActivity.getCloudPCId()), 0);
				final String relationTableName = CloudMediaManager.PsnMediaTable.getTableName(
						"photo_", String.valueOf(mFragActivity.getCloudPCId()), 2);

				// Joins the projection twice: "_id, title" for the outer select and "photo._id,
				// photo.title" for the inner one, so every column comes from the photo table and
				// the relation table only filters.
				String projections = null;
				String projectionsWithTableName = null;
				for (String proj : req.projection) {
					if (projections == null) {
						projections = proj;
						projectionsWithTableName = "photo." + proj;
					} else {
						projections = projections + ", " + proj;
						projectionsWithTableName = projectionsWithTableName + ", photo." + proj;
					}
				}

				StringBuilder sbSelection = new StringBuilder();
				sbSelection.append("select " + projections + " from (");
				sbSelection.append("select " + projectionsWithTableName + " from ");
				sbSelection.append(relationTableName);
				sbSelection.append(" LEFT JOIN ");
				sbSelection.append(photoTableName + " AS photo");
				sbSelection.append(" ON ");
				sbSelection.append("photo.");
				sbSelection.append("object_id");
				sbSelection.append(" = ");
				sbSelection.append(relationTableName + ".");
				sbSelection.append("object_id");
				sbSelection.append(" ");
				sbSelection.append(" where ");
				sbSelection.append(relationTableName + ".collection_id_ref" + "=");
				sbSelection.append("'");
				sbSelection.append(escapeSqlString(albumItem.collectionId));
				sbSelection.append("' and ");
				// The relation row must also be undeleted; the ")" closes the subquery opened
				// after "from (".
				sbSelection.append(relationTableName + ".is_deleted = 0)");
				String sel = sbSelection.toString();
				L.d(TAG, "query album sql = " + sel);
				if (orderByStr != null) {
					sel = String.format("%s ORDER BY %s", sel, orderByStr);
				} else {
					sel = String.format("%s ORDER BY %s", sel, ORDER_BY_CLOUD_DATE_DESC);
				}
				// A date filter wraps the ordered statement as a subquery; with "2015%" it keeps
				// rows whose date_filter starts with 2015.
				if (dateFilterStr != null) {
					sel = String.format("SELECT * FROM (%s) WHERE date_filter LIKE '%s'", sel, escapeSqlString(dateFilterStr));
				}
				L.d(TAG, "sel=" + sel);
				// Stores the statement in the static field before the request goes out.
				SQL_COMMAND_QUERY_ALL_PHOTOS = sel;
				req.selection = sel;

				req.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
				if (req.uri != null) {
					addSpecialRequest(req);
				}
			}
		}
	}

	/**
	 * Opens and closes a probe cursor on the picstream index; if the URI is missing or the query
	 * returns null it falls back to querySecondLevel. Otherwise it builds a UNION over the photo
	 * and picstream tables of carrier 999999: photos with their picstream data joined on comp_id,
	 * plus picstream rows with no matching photo.
	 */
	public void querySecondLevelForPicStream(AdapterAlbumItem albumItem, int source, String dateFilterStr, String order) {
		Uri target = CloudMediaManager.getPicStreamIndexUri(mFragActivity);
		if (target == null) {
			Log.d(TAG, "picstreamUri == null");
			this.querySecondLevel(albumItem, source, dateFilterStr, order);
			return;
		}
		Cursor c = mFragActivity.getContentResolver().query(target, null, null, null, null);
		if (c == null) {
			Log.d(TAG, "cannot get picstream table");
			this.querySecondLevel(albumItem, source, dateFilterStr, order);
		} else {
			c.close();
			String orderByStr = null;
			FetchRequest req = new FetchRequest();
			req.action = 0;
			KeyObject keyObj = new KeyObject();
			keyObj.sortType = 4;
			req.key = keyObj;
			req.container = albumItem;
			req.uri = CloudMediaManager.getMediaTableUri(mFragActivity, 0, 999999L, 2);
			req.source = 2;
			req.projection = PROJECTION_CLOUD_PHOTO;
			// This flag-based order is replaced by the fixed string before the request is queued;
			// the user's order goes into the SQL text instead.
			if (albumItem.flag == 5) {
				req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_ASC;
			} else {
				req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_DESC;
			}
			if (order != null) {
				if (order.equals("A - Z")) {
					orderByStr = ORDER_BY_CLOUD_TITLE_ASC;
				} else if (order.equals("Z - A")) {
					orderByStr = ORDER_BY_CLOUD_TITLE_DESC;
				} else if (order.equals(mFragActivity.getString(R.string.filter_old_to_new))) {
					orderByStr = ORDER_BY_CLOUD_DATE_ASC;
				} else {
					orderByStr = ORDER_BY_CLOUD_DATE_DESC;
				}
			}
			final String picstreamTableName = CloudMediaManager.PsnMediaTable.getTableName(
					"photo_", String.valueOf(999999L), 3);
			final String photoTableName = CloudMediaManager.PsnMediaTable.getTableName(
					"photo_", String.valueOf(999999L), 0);
			StringBuilder sbSelection = new StringBuilder();
			// The first SELECT lists 32 columns; the second SELECT lists the same 32 in the same
			// order, as UNION requires, and the result takes the first SELECT's names.
			sbSelection.append("SELECT * FROM (");
			sbSelection.append(String.format("SELECT picstream.%s, ", "_id"));
			sbSelection.append(String.format("photo.%s, ", "object_id"));
			sbSelection.append(String.format("photo.%s, ", "comp_id"));
			sbSelection.append(String.format("photo.%s, ", "cloud_pc_id_ref"));
			sbSelection.append(String.format("photo.%s, ", "collection_id_ref"));
			sbSelection.append(String.format("photo.%s, ", "media_source"));
			sbSelection.append(String.format("photo.%s, ", "absolute_path"));
			sbSelection.append(String.format("photo.%s, ", "title"));
			sbSelection.append(String.format("photo.%s, ", "album_name"));
			sbSelection.append(String.format("photo.%s, ", "file_size"));
			// date_time, is_deleted, date_filter, the three URLs and ptitle come from the
			// picstream side, so a photo without a picstream match gets NULL in those columns
			// after the LEFT JOIN.
			sbSelection.append(String.format("picstream.%s, ", "date_time"));
			sbSelection.append(String.format("photo.%s, ", "file_format"));
			sbSelection.append(String.format("photo.%s, ", "date_time_updated"));
			sbSelection.append(String.format("photo.%s, ", "total_size"));
			sbSelection.append(String.format("photo.%s, ", "local_copy_path"));
			sbSelection.append(String.format("photo.%s, ", "direction"));
			sbSelection.append(String.format("photo.%s, ", "status"));
			sbSelection.append(String.format("photo.%s, ", "local_original_path"));
			sbSelection.append(String.format("photo.%s, ", "hash_code"));
			sbSelection.append(String.format("photo.%s, ", "download_order"));
			sbSelection.append(String.format("picstream.%s, ", "is_deleted"));
			sbSelection.append(String.format("photo.%s, ", "request_id"));
			sbSelection.append(String.format("photo.%s, ", "thumbnail"));
			sbSelection.append(String.format("photo.%s, ", "dimensions"));
			sbSelection.append(String.format("photo.%s, ", "orientation"));
			sbSelection.append(String.format("photo.%s, ", "media_type"));
			sbSelection.append(String.format("picstream.%s, ", "date_filter"));
			sbSelection.append(String.format("photo.%s, ", "special_format_flag"));
			sbSelection.append(String.format("picstream.%s, ", "thumbnail_url"));
			sbSelection.append(String.format("picstream.%s, ", "low_resolution_url"));
			sbSelection.append(String.format("picstream.%s, ", "full_resolution_url"));
			sbSelection.append(String.format("picstream.%s as %s ", "title", "ptitle"));
			// comp_id and comp_Id name the same column, as SQLite column names ignore case; only
			// photos whose is_deleted is 0 are kept.
			sbSelection
			.append(String
					.format("FROM %s as photo LEFT JOIN %s as picstream ON picstream.%s = photo.%s where photo.%s = 0",
							photoTableName, picstreamTableName, "comp_id",
							"comp_Id", "is_deleted"));
			// UNION, not UNION ALL, so identical rows from both halves appear once.
			sbSelection.append(" UNION ");
			sbSelection.append("SELECT ");
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName, "_id",
					"_id"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"object_id", "object_id"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"comp_Id", "comp_Id"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"cloud_pc_id_ref", "cloud_pc_id_ref"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"collection_id_ref", "collection_id_ref"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"media_source", "media_source"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"absolute_path", "absolute_path"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"title", "title"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"album_name", "album_name"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"file_size", "file_size"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"date_time", "date_time"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"file_format", "file_format"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"date_time_updated", "date_time_updated"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"total_size", "total_size"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"local_copy_path", "local_copy_path"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"direction", "direction"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"status", "status"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"local_original_path", "local_original_path"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"hash_code", "hash_code"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"download_order", "download_order"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"is_deleted", "is_deleted"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"request_id", "request_id"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName, "thumbnail",
					"thumbnail"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"dimensions", "dimensions"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"orientation", "orientation"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"media_type", "media_type"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"date_filter", "date_filter"));
			sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
					"special_format_flag", "special_format_flag"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"thumbnail_url", "thumbnail_url"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"low_resolution_url", "low_resolution_url"));
			sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
					"full_resolution_url", "full_resolution_url"));
			sbSelection.append(String.format("%s.%s as '%s' ", picstreamTableName, "title", "ptitle"));
			// Picstream rows whose join found no photo (object_id IS NULL) and which are not
			// deleted; the final ")" closes the "SELECT * FROM (" opened at the start.
			sbSelection
			.append(String
					.format(" FROM %s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s.%s IS NULL AND %s.%s = 0)",
							picstreamTableName, photoTableName, picstreamTableName, "comp_Id",
							photoTableName, "comp_id", photoTableName,
							"object_id", picstreamTableName, "is_deleted"));
			String sel = sbSelection.toString();

			// The ORDER BY applies to the outer select over both halves of the union.
			if (orderByStr != null) {
				sel = String.format("%s ORDER BY %s", sel, orderByStr);
			} else {
				sel = String.format("%s ORDER BY %s", sel, ORDER_BY_CLOUD_DATE_DESC);
			}
			if (dateFilterStr != null) {
				sel = String.format("SELECT * FROM (%s) WHERE date_filter LIKE '%s'", sel, escapeSqlString(dateFilterStr));
			}
			SQL_COMMAND_QUERY_ALL_PHOTOS = sel;
			L.d(TAG, "sel=" + sel);
			req.selection = sel;
			req.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
			if (req.uri != null) {
				addSpecialRequest(req);
			}
		}
	}

	/**
	 * Queries one photo table directly for the current cloud PC, or carrier 999999 when none is
	 * set. Order defaults to newest first even when order is null. With dateFilter "2015%" and
	 * sourceFilter 2 the tail reads " where date_filter LIKE '2015%' and source IN(2, 6) and
	 * is_deleted=0 ORDER BY ..." and is prefixed with "select <columns> from <table>".
	 */
	public void queryAllPhotos(AdapterAlbumItem albumItem, int source, String dateFilterStr, String order, int sourceFilter) {
		if (albumItem != null) {
			long currentCarrier = mFragActivity.getCloudPCId();
			if (currentCarrier == -1) {
				currentCarrier = 999999L;
			}
			final String photoTableName = CloudMediaManager.PsnMediaTable.getTableName(
					"photo_", String.valueOf(currentCarrier), 0);
			FetchRequest req = new FetchRequest();
			req.action = 0;
			KeyObject keyObj = new KeyObject();
			keyObj.sortType = 4;
			req.key = keyObj;
			req.container = albumItem;
			req.uri = mFragActivity.getCloudMediaUri();
			req.source = 2;
			req.projection = PROJECTION_ALL_PHOTOS;
			if (albumItem.flag == 5) {
				req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_ASC;
			} else {
				req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_DESC;
			}
			String orderByStr = ORDER_BY_CLOUD_DATE_DESC;
			if (order != null) {
				if (order.equals("A - Z")) {
					orderByStr = ORDER_BY_CLOUD_TITLE_ASC;
				} else if (order.equals("Z - A")) {
					orderByStr = ORDER_BY_CLOUD_TITLE_DESC;
				} else if (order.equals(mFragActivity.getString(R.string.filter_old_to_new))) {
					orderByStr = ORDER_BY_CLOUD_DATE_ASC;
				} else {
					orderByStr = ORDER_BY_CLOUD_DATE_DESC;
				}
			}

			String projections = null;
			for (String proj : req.projection) {
				if (projections == null) {
					projections = proj;
				} else {
					projections = projections + ", " + proj;
				}
			}

			String sel = null;

			if (dateFilterStr != null) {
				sel = " where date_filter LIKE '" + escapeSqlString(dateFilterStr) + "'";
			}

			// sourceFilter 1 keeps source 1, 2 keeps sources 2 and 6, and any other value adds no
			// source condition.
			if (sourceFilter == 1) {
				if (sel == null) {
					sel = " where source IN(1)";
				} else {
					sel = sel + " and source IN(1)";
				}
			} else if (sourceFilter == 2) {
				if (sel == null) {
					sel = " where source IN(2, 6)";
				} else {
					sel = sel + " and source IN(2, 6)";
				}
			}

			// is_deleted=0 is always added last, so the ORDER BY closes the statement.
			if (sel == null) {
				sel = " where is_deleted=0 ORDER BY " + orderByStr;
			} else {
				sel = sel + " and is_deleted=0 ORDER BY " + orderByStr;
			}

			L.d(TAG, "sel=" + sel);

			sel = "select " + projections + " from " + photoTableName + sel;
			SQL_COMMAND_QUERY_ALL_PHOTOS = sel;
			req.selection = sel;
			req.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
			if (req.uri != null) {
				addSpecialRequest(req);
			}
		}
	}

	/**
	 * Source 2 without a cloud PC goes to querySecondLevelForPicStream, and without a usable
	 * picstream index to querySecondLevel. Otherwise it builds the same union as the picstream
	 * variant, but over the current PC's photo table, with date, deleted flag and date filter
	 * taken from the photo side. Source 1 lists every local image; other sources queue nothing.
	 */
	public void querySecondLevelForAllPhotoView(AdapterAlbumItem albumItem, int source, String dateFilterStr, String order) {
		if (albumItem != null) {
			if (source == 2) {
				long cloudPcId = mFragActivity.getCloudPCId();
				if (cloudPcId == -1) {
					querySecondLevelForPicStream(albumItem, source, dateFilterStr, order);
					return;
				}
				Uri target = CloudMediaManager.getPicStreamIndexUri(mFragActivity);
				if (target == null) {
					Log.d(TAG, "picstreamUri == null");
					this.querySecondLevel(albumItem, source, dateFilterStr, order);
					return;
				}
				Cursor c = mFragActivity.getContentResolver().query(target, null, null, null, null);
				if (c == null) {
					Log.d(TAG, "cannot get picstream table");
					this.querySecondLevel(albumItem, source, dateFilterStr, order);
				} else {
					c.close();
					String orderByStr = null;
					FetchRequest req = new FetchRequest();
					req.action = 0;
					KeyObject keyObj = new KeyObject();
					keyObj.sortType = 4;
					req.key = keyObj;
					req.container = albumItem;
					// Always true here, because a missing cloud PC returned earlier.
					if (cloudPcId != -1) {
						req.uri = mFragActivity.getCloudMediaUri();
					}
					req.source = 2;
					req.projection = PROJECTION_CLOUD_PHOTO;
					if (albumItem.flag == 5) {
						req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_ASC;
					} else {
						req.orderBy = DataManager.ORDER_BY_CLOUD_DATE_DESC;
					}
					if (order != null) {
						if (order.equals("A - Z")) {
							orderByStr = ORDER_BY_CLOUD_TITLE_ASC;
						} else if (order.equals("Z - A")) {
							orderByStr = ORDER_BY_CLOUD_TITLE_DESC;
						} else if (order.equals(mFragActivity.getString(R.string.filter_old_to_new))) {
							orderByStr = ORDER_BY_CLOUD_DATE_ASC;
						} else {
							orderByStr = ORDER_BY_CLOUD_DATE_DESC;
						}
					}
					final String picstreamTableName = CloudMediaManager.PsnMediaTable.getTableName(
							"photo_", String.valueOf(999999L), 3);
					final String photoTableName = CloudMediaManager.PsnMediaTable.getTableName(
							"photo_", String.valueOf(cloudPcId), 0);
					StringBuilder sbSelection = new StringBuilder();
					sbSelection.append("SELECT * FROM (");
					// Unlike the picstream variant, the first half takes _id, date_time,
					// is_deleted and date_filter from the photo table, so photos keep their own
					// values when no picstream row matches.
					sbSelection.append(String.format("SELECT photo.%s, ", "_id"));
					sbSelection.append(String.format("photo.%s, ", "object_id"));
					sbSelection.append(String.format("photo.%s, ", "comp_id"));
					sbSelection.append(String.format("photo.%s, ", "cloud_pc_id_ref"));
					sbSelection.append(String.format("photo.%s, ", "collection_id_ref"));
					sbSelection.append(String.format("photo.%s, ", "media_source"));
					sbSelection.append(String.format("photo.%s, ", "absolute_path"));
					sbSelection.append(String.format("photo.%s, ", "title"));
					sbSelection.append(String.format("photo.%s, ", "album_name"));
					sbSelection.append(String.format("photo.%s, ", "file_size"));
					sbSelection.append(String.format("photo.%s, ", "date_time"));
					sbSelection.append(String.format("photo.%s, ", "file_format"));
					sbSelection.append(String.format("photo.%s, ", "date_time_updated"));
					sbSelection.append(String.format("photo.%s, ", "total_size"));
					sbSelection.append(String.format("photo.%s, ", "local_copy_path"));
					sbSelection.append(String.format("photo.%s, ", "direction"));
					sbSelection.append(String.format("photo.%s, ", "status"));
					sbSelection.append(String.format("photo.%s, ", "local_original_path"));
					sbSelection.append(String.format("photo.%s, ", "hash_code"));
					sbSelection.append(String.format("photo.%s, ", "download_order"));
					sbSelection.append(String.format("photo.%s, ", "is_deleted"));
					sbSelection.append(String.format("photo.%s, ", "request_id"));
					sbSelection.append(String.format("photo.%s, ", "thumbnail"));
					sbSelection.append(String.format("photo.%s, ", "dimensions"));
					sbSelection.append(String.format("photo.%s, ", "orientation"));
					sbSelection.append(String.format("photo.%s, ", "media_type"));
					sbSelection.append(String.format("photo.%s, ", "date_filter"));
					sbSelection.append(String.format("photo.%s, ", "special_format_flag"));
					sbSelection.append(String.format("picstream.%s, ", "thumbnail_url"));
					sbSelection.append(String.format("picstream.%s, ", "low_resolution_url"));
					sbSelection.append(String.format("picstream.%s, ", "full_resolution_url"));
					sbSelection.append(String.format("picstream.%s as %s ", "title", "ptitle"));
					sbSelection
					.append(String
							.format("FROM %s as photo LEFT JOIN %s as picstream ON picstream.%s = photo.%s where photo.%s = 0",
									photoTableName, picstreamTableName, "comp_id",
									"comp_Id", "is_deleted"));
					sbSelection.append(" UNION ");
					sbSelection.append("SELECT ");
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName, "_id",
							"_id"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"object_id", "object_id"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"comp_Id", "comp_Id"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"cloud_pc_id_ref", "cloud_pc_id_ref"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"collection_id_ref", "collection_id_ref"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"media_source", "media_source"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"absolute_path", "absolute_path"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"title", "title"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"album_name", "album_name"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"file_size", "file_size"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"date_time", "date_time"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"file_format", "file_format"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"date_time_updated", "date_time_updated"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"total_size", "total_size"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"local_copy_path", "local_copy_path"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"direction", "direction"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"status", "status"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"local_original_path", "local_original_path"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"hash_code", "hash_code"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"download_order", "download_order"));
					// The second half also takes is_deleted from the photo table, which is NULL
					// for these unmatched rows; the final condition still filters on the picstream
					// side.
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"is_deleted", "is_deleted"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"request_id", "request_id"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"thumbnail", "thumbnail"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"dimensions", "dimensions"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"orientation", "orientation"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"media_type", "media_type"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"date_filter", "date_filter"));
					sbSelection.append(String.format("%s.%s as '%s', ", photoTableName,
							"special_format_flag", "special_format_flag"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"thumbnail_url", "thumbnail_url"));
					sbSelection.append(String.format("%s.%s as '%s', ", picstreamTableName,
							"low_resolution_url", "low_resolution_url"));
					sbSelection
					.append(String
							.format("%s.%s as '%s', ", picstreamTableName,
									"full_resolution_url",
									"full_resolution_url"));
					sbSelection.append(String
							.format("%s.%s as '%s' ", picstreamTableName, "title", "ptitle"));
					sbSelection
					.append(String
							.format(" FROM %s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s.%s IS NULL AND %s.%s = 0)",
									picstreamTableName, photoTableName, picstreamTableName,
									"comp_Id", photoTableName,
									"comp_id", photoTableName,
									"object_id", picstreamTableName,
									"is_deleted"));
					String sel = sbSelection.toString();

					if (orderByStr != null) {
						sel = String.format("%s ORDER BY %s", sel, orderByStr);
					} else {
						sel = String.format("%s ORDER BY %s", sel, ORDER_BY_CLOUD_DATE_DESC);
					}
					if (dateFilterStr != null) {
						sel = String.format("SELECT * FROM (%s) WHERE date_filter LIKE '%s'", sel,
								escapeSqlString(dateFilterStr));
					}
					SQL_COMMAND_QUERY_ALL_PHOTOS = sel;
					L.d(TAG, "sel=" + sel);
					req.selection = sel;
					req.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
					if (req.uri != null) {
						addSpecialRequest(req);
					}
				}
			} else if (source == 1) {
				FetchRequest req = new FetchRequest();
				req.action = 0;
				req.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				req.projection = PROJECTION_LOCAL_PHOTO;
				// Only flag 5 gets oldest first here; mOrderFlag is not applied to this request.
				if (albumItem.flag == 5) {
					req.orderBy = DataManager.ORDER_BY_LOCAL_DATE_ASC;
				} else {
					req.orderBy = DataManager.ORDER_BY_LOCAL_DATE_DESC;
				}
				KeyObject keyObj = new KeyObject();
				keyObj.sortType = 4;
				req.key = keyObj;
				req.container = albumItem;
				req.source = 1;
				req.selection = null; // query all local device photos
				addSpecialRequest(req);
			}
		}
	}

	/**
	 * Stores the keyword under mSearchLock before any request is built, so results still arriving
	 * for an earlier keyword get dropped in sendFirstLevelMsg. sortType 6 and the keyword copy in
	 * KeyObject mark the results as search results. Returns true only when a request was queued;
	 * an empty keyword, a null list or a signed-in call without a cloud PC queue nothing.
	 */
	public boolean querySearchResult(ArrayList<AdapterAlbumItem> result, boolean isSaigin, String keyWord) {
		boolean queryResult = false;
		if (keyWord != null) {
			keyWord = Sys.replaceSqlSpecialChar(keyWord);
		}
		synchronized (mSearchLock) {
			mKeyWord = keyWord;
		}
		if (keyWord != null && keyWord.length() > 0 && result != null) {
			mSearchResultList = result;
			FetchRequest req = new FetchRequest();
			req.action = 0;
			KeyObject keyObj = new KeyObject();
			keyObj.sortType = 6;
			keyObj.keyWord = mKeyWord;
			req.key = keyObj;
			if (isSaigin == true) {
				long cloudPcId = mFragActivity.getCloudPCId();
				req.source = 2;
				if (cloudPcId != -1) {
					req.uri = mFragActivity.getCloudCollectionUri();
				}
				req.projection = PROJECTION_CLOUD_PHOTO_ALBUM;
				req.selection = String.format(SELECTION_CLOUD_ALBUM_SEARCH, mKeyWord);
				req.orderBy = ORDER_BY_CLOUD_ALBUM_NAME;
			} else {
				req.source = 1;
				req.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				req.projection = PROJECTION_LOCAL_PHOTO_ALBUM;
				// The local search selection ends with the GROUP BY trick, so rows come back one
				// per bucket.
				req.selection = String.format(SELECTION_LOCAL_ALBUM_SEARCH, keyWord);
				req.orderBy = DataManager.ORDER_BY_LOCAL_DATE_DESC;
			}
			if (req.uri != null) {
				addSpecialRequest(req);
				queryResult = true;
			}
		}

		return queryResult;
	}

	/**
	 * Builds album items from an album cursor. The cursor is closed only when
	 * the whole result was read (queryCount <= 0).
	 */
	public ArrayList<AdapterAlbumItem> genAlbumItem(Cursor cursor, FetchRequest req, String hexCarrierId,
			int proxyAgentPort) {
		ArrayList<AdapterAlbumItem> retList = new ArrayList<AdapterAlbumItem>();
		if (cursor != null) {
			// Locks sEventsAlbumList because rows are written into it by index.
			synchronized (MainActivity.sEventsAlbumList) {
				try {
					if (req != null) {
						int endPos = 0;
						int i = 0;
						boolean ret = false;
						// With a positive queryCount it reads a page: startPos 64, queryCount 64
						// and 100 rows give rows 64 to 99, since endPos is min(128, 100).
						// Otherwise it reads the whole cursor from the first row.
						if (req.queryCount > 0) {
							ret = cursor.moveToPosition(req.startPos);
							i = req.startPos;
							endPos = Math.min(i + req.queryCount, cursor.getCount());
						} else {
							ret = cursor.moveToFirst();
						}
						if (ret) {
							do {
								// continue in a do-while jumps to moveToNext, so an empty-titled
								// row is skipped without advancing i and the next row takes its
								// slot. A null title is not skipped.
								if ("".equals(cursor.getString(ColumnIndex.TITLE))) {
									continue;
								}

								AdapterAlbumItem item = null;
								// With no container, each row is an ordinary album keyed by column
								// 0, the bucket id locally or collection_id_ref in the cloud
								// projections; an existing map entry is reused after resetAlbum.
								if (req.container == null) {
									String bucketId = cursor.getString(ColumnIndex.BUCKET_ID);
									if (!MainActivity.sAlbumListMap.containsKey(bucketId)) {
										item = new AdapterAlbumItem();
										MainActivity.sAlbumListMap.put(bucketId, item);
									} else {
										item = MainActivity.sAlbumListMap.get(bucketId);
										item.resetAlbum();
									}
									item.name = cursor.getString(ColumnIndex.TITLE);
									if (((KeyObject) req.key).sortType != 6) {
										// The slot must already exist; for sortType 2
										// parseFirstLevel sized the list to the row count with
										// updateCacheSize before this runs.
										MainActivity.sEventsAlbumList.set(i, item);
									} else {
										if (mSearchResultList != null && i < mSearchResultList.size()) {
											mSearchResultList.set(i, item);
										}
									}

									item.collectionId = bucketId;
									item.name = cursor.getString(ColumnIndex.TITLE);
									// Flag 5 marks an ordinary album; queryAlbumCoverItem then
									// selects its items by its own id and defaults to oldest
									// first.
									item.flag = 5;
									item.source = req.source;
								} else {
									item = (AdapterAlbumItem) req.container;
								}
								// Cloud rows carry total and video counts, so photos are the
								// difference: count 50 with 8 videos gives 42 photos. The library
								// (flag 1) skips status and cover fields.
								if (req.source == 2) {
									item.resetAlbum();
									int videoCount = cursor.getInt(ColumnIndex.VIDEO_COUNT);
									item.videoCount = videoCount;
									item.photoCount = cursor.getInt(ColumnIndex.COUNT) - videoCount;
									item.pinCount = cursor.getInt(ColumnIndex.PINED_COUNT);
									if (item.flag != 1) {
										item.status = cursor.getInt(ColumnIndex.STATUS);
										String coverObjectId = Sys.preventNullString(cursor.getString(ColumnIndex.COVER_ITEM_ID),
												"");
										int orientation = cursor.getInt(ColumnIndex.ORIENTATION);
										item.loadPhoto = true;
										// refreshType 2 is set when the cover object or its
										// orientation changed, and again below when the built
										// thumbnail URL differs from the stored one.
										if (!coverObjectId.equals(item.objectId) || orientation != item.orientation) {
											item.refreshType = 2;
										}
										item.objectId = coverObjectId;
										item.orientation = orientation;
										String encodeId = Base64
												.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
										if (item.collectionId != null) {
											String thumbUrl = CloudMediaManager.getThumbUrl(hexCarrierId, proxyAgentPort,
													encodeId, item.collectionId, "jpg");
											if (thumbUrl == null || !thumbUrl.equals(item.thumbUrl)) {
												item.refreshType = 2;
											}
											item.thumbUrl = thumbUrl;
										}
									}
								} else if (req.projection == PROJECTION_LOCAL_VIDEO_ALBUM) {
									item.videoCount = cursor.getInt(ColumnIndex.COUNT);
								} else if (req.projection == PROJECTION_LOCAL_PHOTO_ALBUM) {
									item.resetAlbum();
									item.photoCount = cursor.getInt(ColumnIndex.COUNT);
								}
								// Added, not assigned, so the camera album's size sums its photo
								// and video results.
								item.size += cursor.getLong(ColumnIndex.TOTAL_SIZE);
								retList.add(item);
								item.createChildList();
								i++;
								// In page mode the loop ends at endPos; in whole-cursor mode it
								// runs to the last row.
								if (req.queryCount > 0 && i >= endPos) {
									break;
								}
							} while (cursor.moveToNext());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (req.queryCount <= 0) {
						cursor.close();
					}
				}
			}
		}

		return retList;
	}

	/**
	 * Recomputes the hex id only while signed in; otherwise the earlier value, or null, stays in
	 * use.
	 */
	private void setupCloudParam() {
		if (mIsSignIn && mFragActivity != null) {
			mCloudPCIdHex = String.format("%016x", mFragActivity.getCloudPCId());
		}
	}

	@Override
	public void parseData(Cursor cursor, FetchRequest req) {
		// Needs an open cursor and a request with a KeyObject key; anything else is ignored
		// without a message.
		if (cursor != null && !cursor.isClosed() && req != null && req.key != null) {
			setupCloudParam();
			int totalCount = cursor.getCount();
			KeyObject keyObj = (KeyObject) req.key;
			if (keyObj.sortType == 4) {
				parseSecondLevel(totalCount, cursor, req, keyObj);
			} else {
				parseFirstLevel(totalCount, cursor, req, keyObj);
			}
		}
	}

	/**
	 * For a first pass (action 0) on any album but the camera, it only sizes the child cache to
	 * the row count, reports the count with 6601 and hands the query to prepareProgress with 64
	 * and the child count. The camera album, and later passes, load rows here; the camera takes
	 * all rows at once by setting queryCount to the total.
	 */
	private void parseSecondLevel(int totalCount, Cursor cursor, FetchRequest req, KeyObject keyObj) {
		AdapterAlbumItem album = (AdapterAlbumItem) req.container;
		if (album != null) {
			if (req.action == 0 && album.flag != 0) {
				album.updateChildCacheCount(totalCount, false);
				Message msg = mHandler.obtainMessage(6601, album.getChildCount(), 0);
				mHandler.sendMessage(msg);
				prepareProgress(64, 130, album.getChildCount(), req.uri,
						req.selection, req.projection, req.selectArgs, req.orderBy, req.source, req.key, album);
			} else {
				if (album.flag == 0) {
					// The video flag tells updateChildCacheCount which media the count belongs to;
					// 6601 is only sent when the count changed.
					boolean changed = album.updateChildCacheCount(totalCount,
							req.projection == PROJECTION_LOCAL_VIDEO);
					if (changed) {
						Message msg = mHandler.obtainMessage(6601, album.getChildCount(), 0);
						mHandler.sendMessage(msg);
					}
					req.queryCount = totalCount;
				}
				ArrayList<? extends ImageDLItem> childList = album.loadChild(cursor, req, mCloudPCIdHex, 10000);
				Log.i(TAG, "get size=" + childList.size());
				if (childList != null && childList.size() > 0) {
					// Pin status is looked up only for ordinary cloud albums (source 2, flag 5); a
					// failure there is logged and the list is still sent.
					if (req.source == 2 && album.flag == 5) {
						try {
							mPinHelper.loadPhotoPinStatus(childList, true, true, album);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Message msg = mHandler.obtainMessage(6600, req.startPos, req.queryCount, childList);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Action 0 is the first pass: the download queue (6072) hands its query to prepareProgress
	 * with queryCount 30 and posts the total; album lists resize their target list and either
	 * parse now and query covers or, for cloud events and search with no page count, hand off to
	 * prepareProgress with 64. Actions 2 and 3 parse one page: download items, a cloud album page
	 * with pin status, or a single album cover.
	 */
	private void parseFirstLevel(int totalCount, Cursor cursor, FetchRequest req, KeyObject keyObj) {
		if (req.action == 0) {
			Message msg;
			if (keyObj.sortType == 6072) {
				req.queryCount = 30;
				prepareProgress(req.queryCount, 130, totalCount, req.uri,
						req.selection, req.projection, req.selectArgs, req.orderBy, req.source, req.key);
				msg = mHandler.obtainMessage(Def.MSG_CREATE_LIST_DUMMY, keyObj.sortType, totalCount, null);
			} else {
				if (keyObj.sortType == 2) {
					synchronized (MainActivity.sEventsAlbumList) {
						updateCacheSize(totalCount, MainActivity.sEventsAlbumList);
					}
				} else if (keyObj.sortType == 6) {
					updateCacheSize(totalCount, mSearchResultList);
				}
				if (req.source == 2) {
					if (req.queryCount <= 0 && (keyObj.sortType == 2 || keyObj.sortType == 6)) {
						prepareProgress(64, 130, totalCount,
								req.uri, req.selection, req.projection, req.selectArgs, req.orderBy, req.source,
								req.key);
					} else {
						ArrayList<AdapterAlbumItem> list = genAlbumItem(cursor, req, mCloudPCIdHex, 10000);
						Log.i(TAG, "get size=" + list.size());
						queryAlbumCoverItem(list, req, keyObj);
					}
				} else {
					ArrayList<AdapterAlbumItem> list = genAlbumItem(cursor, req, mCloudPCIdHex, 10000);
					queryAlbumCoverItem(list, req, keyObj);
				}
				// Carries the start position and sortType; sendFirstLevelMsg decides whether it is
				// delivered.
				msg = mHandler.obtainMessage(6601, req.startPos, keyObj.sortType);
			}
			sendFirstLevelMsg(keyObj, msg);
		} else if (req.action == 2 || req.action == 3) {
			if (2 == req.action && 6072 == keyObj.sortType) {
				if (cursor != null) {
					ArrayList<QueueItem> retList = new ArrayList<QueueItem>();
					parseDownloadCursor(cursor, retList, req.startPos, req.queryCount);
					Message msg = mHandler.obtainMessage(Def.MSG_UPDATE_LIST_CONTENT, req.action, req.startPos, retList);
					mHandler.sendMessage(msg);
				}
			} else {
				if (req.source == 2 && req.action == 2) {
					ArrayList<AdapterAlbumItem> list = genAlbumItem(cursor, req, mCloudPCIdHex, 10000);
					mPinHelper.checkAlbumPinStatus(list);
					Message msg = mHandler.obtainMessage(6601, req.startPos, keyObj.sortType, list);
					sendFirstLevelMsg(keyObj, msg);
				} else {
					AdapterAlbumItem album = (AdapterAlbumItem) req.container;
					if (album != null) {
						album.loadChild(cursor, req, mCloudPCIdHex, 10000);
						// Reports the album only once its loading is complete and only for
						// requests from queryAlbumCoverItem, which set pos to the album's index;
						// other requests keep pos at -1.
						if (keyObj.pos >= 0 && album.isLoadAlbumComplete()) {
							Message msg = mHandler.obtainMessage(6600, keyObj.pos, keyObj.sortType, album);
							sendFirstLevelMsg(keyObj, msg);
						}
					}
				}
			}
		}
	}

	/**
	 * Drops search results (sortType 6) whose keyword no longer matches: typing "ca" then "cat"
	 * makes results tagged "ca" arrive while mKeyWord is "cat", so they are not sent. Other sort
	 * types, and a null mKeyWord, always send.
	 */
	private void sendFirstLevelMsg(KeyObject keyObj, Message msg) {
		synchronized (mSearchLock) {
			if (keyObj.sortType == 6 && mKeyWord != null && !mKeyWord.equals(keyObj.keyWord)) {
				Log.i(TAG, "keyWork change, drop");
			} else {
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Pads with nulls or trims from the end until the list has size entries: size 5 on 2 entries
	 * adds 3 nulls, size 3 on 5 entries removes indexes 4 and 3. A null list is ignored.
	 */
	public static void updateCacheSize(int size, ArrayList<? extends AdapterItem> dataList) {
		if (dataList != null) {
			int origSize = dataList.size();
			if (origSize < size) {
				for (int i = origSize; i < size; i++) {
					dataList.add(null);
				}
			} else {
				for (int i = origSize - 1; i >= size; i--) {
					dataList.remove(i);
				}
			}
		}
	}

	/**
	 * Reads by column name, so any projection with _id, _display_name and _data works, such as
	 * PROJECTION_LOCAL_PLAYTO_ITEM.
	 */
	public static PlayToItem parseLocalPlayToItem(Cursor cursor) {
		PlayToItem item = new PlayToItem();
		item.mDbid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		item.mTitile = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
		item.mUrl = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		item.mMediaSource = 1;
		return item;
	}


	/**
	 * Reads by LocalColumnIndex position, so the cursor must use PROJECTION_LOCAL_PHOTO or
	 * PROJECTION_LOCAL_VIDEO order. Local items get status 8 with pined true, the same status
	 * parsePhoto treats as pinned, and both path fields point at the file itself.
	 */
	public static AdapterPhotoItem parseLocalPhoto(Cursor cursor) {
		AdapterPhotoItem item = new AdapterPhotoItem();
		item.bucketName = cursor.getString(LocalColumnIndex.BUCKET_DISPLAY_NAME);
		item.id = cursor.getLong(LocalColumnIndex.ID);
		item.name = cursor.getString(LocalColumnIndex.TITLE);
		item.photoFile = cursor.getString(LocalColumnIndex.DISPLAY_NAME);
		item.url = cursor.getString(LocalColumnIndex.DATA);
		item.size = cursor.getLong(LocalColumnIndex.SIZE);
		item.mimeType = cursor.getString(LocalColumnIndex.MIME_TYPE);
		item.localDateTaken = cursor.getLong(LocalColumnIndex.DATE_TAKEN);
		item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(new Date(item.localDateTaken));
		item.collectionId = cursor.getString(LocalColumnIndex.BUCKET_ID);
		item.localOriginalPath = item.url;
		item.localCopyPath = item.url;
		item.localId = (int)item.id;
		item.enabled = true;
		item.mediaType = 0;
		item.source = 1;
		item.status = 8;
		item.pined = true;
		// Opens the file at localOriginalPath to detect special formats, so parsing each row also
		// reads the file.
		checkSpecialFormat(item);

		return item;
	}

	/**
	 * Runs the photo parse first, including the file check, then replaces mediaType with 2 and
	 * adds the duration string.
	 */
	public static AdapterPhotoItem parseLocalVideo(Cursor cursor) {
		AdapterPhotoItem item = parseLocalPhoto(cursor);
		item.duration = cursor.getString(LocalColumnIndex.DURATION);
		item.mediaType = 2;

		return item;
	}

	/**
	 * media_type 0 stays 0 and any other value becomes 2. The low resolution URL serves as URL and
	 * backup; with status 8 the local copy path becomes the URL and the low resolution URL stays
	 * as backup.
	 */
	public static PlayToItem parsePicStreamToPlayToItem(Cursor cursor) {
		PlayToItem item = new PlayToItem();
		item.mDbid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		item.mTitile = cursor.getString(cursor.getColumnIndexOrThrow("picstream_title"));
		int mediatype = cursor.getInt(cursor.getColumnIndexOrThrow("media_type"));
		if (mediatype == 0) {
			item.mMediaType = 0;
		} else {
			item.mMediaType = 2;
		}
		int currentStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		item.mUrl = cursor.getString(cursor.getColumnIndexOrThrow("low_resolution_url"));
		item.mBackupUrl = item.mUrl;
		if (currentStatus == 8) {
			item.mIsPined = true;
			item.mUrl = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
		} else {
			item.mIsPined = false;
		}
		item.mOrientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
		item.mThumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
		item.mMediaSource = 6;
		return item;
	}


	public static AdapterPhotoItem parsePicStream(Cursor cursor) {
		AdapterPhotoItem item = new AdapterPhotoItem();
		// A null or closed cursor yields an empty item rather than null.
		if (cursor == null || cursor.isClosed()) {
			return item;
		}
		item.id = cursor.getLong(PicStreamColIdx.ID);
		String filePath = Sys.preventNullString(cursor.getString(PicStreamColIdx.PATH), "");
		item.name = getFileName(filePath);
		item.photoFile = item.name;
		item.thumbUrl = filePath;
		item.url = filePath;
		item.mediaType = 0;
		item.source = 6;
		item.mimeType = cursor.getString(PicStreamColIdx.MIMETYPE);
		item.localDateTaken = cursor.getLong(PicStreamColIdx.DATE_TAKEN);
		item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(new Date(item.localDateTaken));
		item.size = cursor.getLong(PicStreamColIdx.SIZE);
		item.resolution = cursor.getString(PicStreamColIdx.RESOULTION);

		return item;
	}

	/**
	 * The text after the last dot selects the mime type: "/sdcard/pics/a.jpg" gives "jpg". Size
	 * and date come from the file only when it exists and is non-empty; the date is its
	 * last-modified time. A null path or map yields an empty item.
	 */
	public static AdapterPhotoItem parsePicStream(String filePath, MimeTypeMap mimeTypeMap) {
		AdapterPhotoItem item = new AdapterPhotoItem();
		if (filePath == null || mimeTypeMap == null) {
			return item;
		}
		item.name = getFileName(filePath);
		item.photoFile = item.name;
		item.thumbUrl = filePath;
		item.mediaType = 0;
		item.url = filePath;
		item.source = 6;

		int pos = item.thumbUrl.lastIndexOf(".");
		String mime = null;
		if (pos > 0) {
			mime = item.thumbUrl.substring(pos + 1);
		}
		if (mime != null) {
			item.mimeType = mimeTypeMap.getMimeTypeFromExtension(mime);
		}

		File picFile = new File(item.thumbUrl);
		if (picFile.exists() && picFile.length() > 0) {
			item.size = picFile.length();
			Date d = new Date(picFile.lastModified());
			item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(d);
		}

		return item;
	}

	/**
	 * get the file name of a file path
	 * 
	 * @param filePath
	 *            file path
	 * @return file name, or an empty string if the path has no '/'
	 */
	public static String getFileName(String filePath) {
		// "/a/b/c.jpg" gives "c.jpg", while "c.jpg" without any slash gives "".
		return (filePath.lastIndexOf("/") < 0 ? "" : filePath.substring(filePath.lastIndexOf("/") + 1));
	}

	/**
	 * Reads by COL_IDX position, so the cursor must follow PROJECTION_ALL_PHOTOS order. Only a
	 * 14-character date_time is parsed and reformatted; other lengths leave dateTaken unset.
	 * media_type 1 maps to 2 and any other value to 0.
	 */
	public static AdapterPhotoItem parsePhoto(Cursor cursor, String hexCarrierId, int proxyAgentPort) {
		AdapterPhotoItem item = new AdapterPhotoItem();
		item.id = cursor.getLong(COL_IDX_ID);
		item.objectId = Sys.preventNullString(cursor.getString(COL_IDX_OBJECT_ID), "");
		item.collectionId = Sys.preventNullString(cursor.getString(COL_IDX_COLLECTION_ID), "");
		item.name = cursor.getString(COL_IDX_TITLE);
		item.bucketName = cursor.getString(COL_IDX_ALBUM_NAME);
		item.size = cursor.getLong(COL_IDX_FILE_SIZE);
		String dateTakenStr = cursor.getString(COL_IDX_DATE_TIME);
		if (dateTakenStr != null && dateTakenStr.length() == 14) {
			try {
				item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(AdapterPhotoItem.DATE_FORMAT_CLOUD
						.parse(dateTakenStr));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		item.mimeType = Sys.preventNullString(cursor.getString(COL_IDX_FILE_FORMAT), "");
		item.localCopyPath = cursor.getString(COL_IDX_LOCAL_COPY_PATH);
		item.direction = cursor.getInt(COL_IDX_DIRECTION);
		item.status = cursor.getInt(COL_IDX_STATUS);
		item.pined = (item.status == 8);
		item.localOriginalPath = cursor.getString(COL_IDX_LOCAL_ORIGINAL_PATH);
		item.cloudThumbnail = cursor.getString(COL_IDX_THUMBNAIL);
		item.resolution = cursor.getString(COL_IDX_DIMENSIONS);
		item.orientation = cursor.getInt(COL_IDX_ORIENTATION);
		int mediaType = cursor.getInt(COL_IDX_MEDIA_TYPE);
		if (mediaType == 1) {
			item.mediaType = 2;
		} else {
			item.mediaType = 0;
		}
		item.mPhotoType = cursor.getInt(COL_IDX_SPECIAL_FORMAT_FLAG);
		item.compId = Sys.preventNullString(cursor.getString(COL_IDX_COMP_ID), "");
		item.ptitle = cursor.getString(COL_IDX_PICSTREAM_TITLE);
		item.pcsThumbnailUrl = cursor.getString(COL_IDX_THUMBNAIL_URL);
		item.pcsFullResolutionUrl = cursor.getString(COL_IDX_FULL_RESOLUTION_URL);
		item.pcsLowResolutionUrl = cursor.getString(COL_IDX_LOW_RESOLUTION_URL);
		item.localId = cursor.getInt(COL_IDX_LOCAL_ID); 
		item.source = cursor.getInt(COL_IDX_SOURCE);
		// Title plus file format: title "IMG_1" with format "JPG" gives "IMG_1.JPG".
		item.photoFile = item.name + "." + item.mimeType;
		item.enabled = true;
		// URLs depend on source: 2 builds content and thumbnail URLs from the Base64 object id
		// with port 10000, 6 uses the low resolution URL as thumbnail only, 1 points both at the
		// local original path; other sources leave both unset.
		if (item.source == 2) {
			String objectId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
			item.url = CloudMediaManager.getContentUrl(hexCarrierId, 10000, objectId, item.mimeType.toLowerCase());
			item.thumbUrl = CloudMediaManager.getThumbUrl(hexCarrierId, 10000, objectId, item.collectionId, "jpg");
		} else if (item.source == 6) {
			item.thumbUrl = item.pcsLowResolutionUrl;
		} else if (item.source == 1) {
			item.url = item.localOriginalPath;
			item.thumbUrl = item.localOriginalPath;
		}
		return item;
	}

	/**
	 * With no object id, or no file format, no content URL is built and url stays "". A pinned
	 * item (status 8) plays its local copy with the content URL as backup; an unpinned item uses
	 * the content URL only when one was built, else mUrl stays unset.
	 */
	public static PlayToItem parseCloudToPlayToItem(Cursor cursor, String hexCarrierId, int port) {
		PlayToItem item = new PlayToItem();
		item.mObjectID = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
		item.mDbid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		item.mTitile = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		int mediatype = cursor.getInt(cursor.getColumnIndexOrThrow("media_type"));
		if (mediatype == 0) {
			item.mMediaType = 0;
		} else {
			item.mMediaType = 2;
		}
		int currentStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		String encodeId = (item.mObjectID == null) ? null : Base64.encodeToString(item.mObjectID.getBytes(),
				Base64.NO_WRAP);
		String url = "";
		String fileFormat = cursor.getString(cursor.getColumnIndexOrThrow("file_format"));
		if (fileFormat != null && encodeId != null) {
			url = CloudMediaManager.getContentUrl(hexCarrierId, port, encodeId, fileFormat.toLowerCase());
		}
		if (currentStatus == 8) {
			item.mIsPined = true;
			item.mUrl = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
			item.mBackupUrl = url;
		} else {
			item.mIsPined = false;
			if (fileFormat != null && encodeId != null) {
				item.mUrl = url;
			}
		}
		String collectionId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
		item.mOrientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
		item.mThumbUrl = CloudMediaManager.getThumbUrl(hexCarrierId, port, encodeId, collectionId, "jpg");
		item.mMediaSource = 2;
		return item;
	}

	/**
	 * Collects the photos of each album through getPhotosByAlbumId and keeps the first item seen
	 * per objectId. The result follows HashMap order, not album order. Returns null for a null or
	 * empty list or mediaSource 0; any other mediaSource value is treated alike.
	 */
	public ArrayList<AdapterPhotoItem> getAlbumPhoto(int mediaSource, ArrayList<String> albumArray) {
		if (albumArray == null || albumArray.size() <= 0 || mediaSource == 0) {
			return null;
		}

		HashMap<String, AdapterPhotoItem> photoHashMap = new HashMap<String, AdapterPhotoItem>();
		for (String collectionId : albumArray) {
			List<AdapterPhotoItem> photoArryList = getPhotosByAlbumId(collectionId);
			if (photoArryList == null) {
				continue;
			}
			for (AdapterPhotoItem photoItem : photoArryList) {
				if (!photoHashMap.containsKey(photoItem.objectId)) {
					photoHashMap.put(photoItem.objectId, photoItem);
				}
			}
		}

		return new ArrayList<AdapterPhotoItem>(photoHashMap.values());
	}

	/**
	 * Replaces dataList's contents with photoList's items index by index, after resizing dataList
	 * to the same length. Where the old entry at an index is a photo item, its checked state
	 * carries over; its bitmap is reused when id and localDateTaken match and freed otherwise.
	 */
	public static void compareCopyPicStreamList(ArrayList<AdapterItem> dataList,
			ArrayList<AdapterPhotoItem> photoList) {
		if (dataList != null && photoList != null) {
			ArrayList<AdapterPhotoItem> retList = new ArrayList<AdapterPhotoItem>();
			// Works on a copy of photoList, so photoList itself is left as it was.
			retList.addAll(photoList);

			int size = retList.size();
			updateCacheSize(size, dataList);

			for (int i = 0; i < size; i++) {
				AdapterPhotoItem item = null;
				AdapterItem origItem = dataList.get(i);
				if (origItem instanceof AdapterPhotoItem) {
					item = (AdapterPhotoItem) origItem;
				}
				AdapterPhotoItem tmpItem = retList.get(i);
				if (item != null && tmpItem != null) {
					tmpItem.checked = item.checked;
					// reuse the bitmap of the same item, clean the old bitmap otherwise
					if (item.bitmap != null) {
						boolean usePreBitmap = false;
						if (item.id == tmpItem.id && item.localDateTaken == tmpItem.localDateTaken) {
							usePreBitmap = true;
						}

						if (usePreBitmap) {
							tmpItem.bitmap = item.bitmap;
						} else {
							ImageDLItem.cleanBitmap(item);
						}
					}

				}
				dataList.set(i, tmpItem);
			}
			retList.clear();
		}
	}

	/**
	 * Same replacement as compareCopyPicStreamList, but state carries over only between items of
	 * the same source. Bitmap reuse needs the same id for source 1 and the same objectId and
	 * orientation for source 2; other sources always free the old bitmap. Returns true if any new
	 * item has mediaType 0.
	 */
	public static boolean compareCopyPhotoList(ArrayList<AdapterPhotoItem> dataList,
			ArrayList<AdapterPhotoItem> photoList) {
		boolean ifHavePhoto = false;
		if (dataList != null && photoList != null) {
			ArrayList<AdapterPhotoItem> retList = new ArrayList<AdapterPhotoItem>();
			retList.addAll(photoList);

			int size = retList.size();
			updateCacheSize(size, dataList);

			for (int i = 0; i < size; i++) {
				AdapterPhotoItem item = dataList.get(i); // original item
				AdapterPhotoItem tmpItem = retList.get(i);
				if (item != null && tmpItem != null && item.source == tmpItem.source) {
					// keep the checked state of the original item
					tmpItem.checked = item.checked;
					if (item.bitmap != null) {
						boolean usePreBitmap = false; // should use previous item's bitmap
						switch (tmpItem.source) {
						case 1:
							if (item.id == tmpItem.id) {
								usePreBitmap = true;
							}
							break;
						case 2:
							if (AdapterAlbumItem.AlbumComparator.stringCompare(item.objectId, tmpItem.objectId) == 0
									&& item.orientation == tmpItem.orientation) {
								usePreBitmap = true;
							}
							break;
						default:
							break;
						}
						if (usePreBitmap) {
							tmpItem.bitmap = item.bitmap;
						} else {
							ImageDLItem.cleanBitmap(item);
						}
					}
				}

				if (!ifHavePhoto && tmpItem != null && tmpItem.mediaType == 0) {
					ifHavePhoto = true;
				}
				dataList.set(i, tmpItem);
			}
			retList.clear();
		}

		return ifHavePhoto;
	}

	/**
	 * Writes the static flag, so the new order applies to every DataManager from the next query
	 * on.
	 */
	public void setOrderBy(int order) {
		mOrderFlag = order;
	}

	/**
	 * Returns true when at least one cloud collection row has this id; the id is passed as a
	 * selection argument, so no escaping is needed. Returns false for a null or empty id or when
	 * no cloud PC id is set.
	 */
	public boolean isAlbumExist(String collectionId) {
		Uri target = null;
		if (collectionId == null || collectionId.isEmpty()) {
			return false;
		}
		if (mFragActivity.getCloudPCId() != -1) {
			target = mFragActivity.getCloudCollectionUri();
		}
		if (target == null)
			return false;

		String sel = "collection_id_ref=?";
		Cursor c = mFragActivity.getContentResolver().query(target, new String[] {
				"collection_id_ref" }, sel, new String[] { collectionId }, null);
		if (c != null && c.moveToFirst()) {
			if (c.getCount() <= 0) {
				c.close();
				return false;
			}
			do {
				String id = c.getString(0);
				Log.d(TAG, "get collection id =" + id);
			} while (c.moveToNext());
			c.close();
		} else {
			if (c != null) {
				c.close();
			}
			return false;
		}

		return true;
	}


	/**
	 * Doubles single quotes for use inside a quoted SQL literal: "Bob's" becomes "Bob''s". null
	 * passes through.
	 */
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Builds an IN list of quoted, escaped values: field "collection_id_ref" with "a" and "b'c"
	 * gives collection_id_ref in ('a', 'b''c'). An empty list gives in ('').
	 */
	private static String genWhereIn(String fieldName, ArrayList<String> dataArrayList) {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName);
		sb.append(" in ('");
		int size = dataArrayList.size();
		for (int i = 0; i < size; i++) {
			sb.append(escapeSqlString(dataArrayList.get(i)));
			if (i != size - 1) {
				sb.append("', '");
			}
		}
		sb.append("')");
		return sb.toString();
	}

	/**
	 * Takes the cloud PC id from global shared preferences, not from the activity. It first reads
	 * object ids from the relation table for all the albums, then runs one media table query per
	 * object id. An object listed in several albums is queried and added once per relation row.
	 * Returns null without a PC id or table URIs and an empty list when nothing matches.
	 */
	public ArrayList<AdapterPhotoItem> getPhotosByAlbumIds(ArrayList<String> albumIdList) {
		if (albumIdList == null) {
			return null;
		}

		Uri cloudMediaTableUri = null;
		Uri cloudMediaRelationTableUri = null;
		final long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mFragActivity, "cloud_pc_device_id", -1L);
		if (cloudPcId != -1L) {
			cloudMediaTableUri = CloudMediaManager.getMediaTableUri(mFragActivity, 0, cloudPcId, 2);
			cloudMediaRelationTableUri = CloudMediaManager.getMediaTableUri(mFragActivity, 2, cloudPcId, 2);
		}
		if (cloudMediaTableUri == null || cloudMediaRelationTableUri == null) {
			return null;
		}

		Log.d(TAG, "cloudMediaUri=" + cloudMediaTableUri);
		String selection = genWhereIn("collection_id_ref", albumIdList);
		Log.d(TAG, "selection=" + selection);
		
		// Same 16-digit hex form as mCloudPCIdHex, built from this method's own PC id.
		final String hexCarrierId = String.format("%016x", cloudPcId);
		
		List<String> objectIdList = new ArrayList<String>();
		Cursor relationCursor = mFragActivity.getContentResolver().query(cloudMediaRelationTableUri, 
				new String[] {"object_id"}, selection, null, null);
		if (relationCursor != null && relationCursor.moveToFirst()) {
			Log.d(TAG, "relationCursor count=" + relationCursor.getCount());
			do {
				final String objId = relationCursor.getString(relationCursor.getColumnIndex("object_id"));
				if (objId != null && !objId.isEmpty()) {
					objectIdList.add(objId);
				}
			} while(relationCursor.moveToNext());
			Log.d(TAG, "objectIds count=" + objectIdList.size());
			relationCursor.close();
		}
		ArrayList<AdapterPhotoItem> result = new ArrayList<AdapterPhotoItem>();
		
		String itemSelection;
		for (String objId : objectIdList) {
			itemSelection = "object_id=?";
			Cursor getItemsCursor = mFragActivity.getContentResolver().query(cloudMediaTableUri, GET_ALBUM_CHILDREN_PROJECTION, itemSelection, new String[] { objId }, null);
			if (getItemsCursor != null && getItemsCursor.moveToFirst()) {
				Log.d(TAG, "itemsCursor count=" + getItemsCursor.getCount());
				do {
					long id = getItemsCursor.getLong(getItemsCursor.getColumnIndex("_id"));
					String objectId = getItemsCursor.getString(getItemsCursor.getColumnIndex("object_id"));
					String title = getItemsCursor.getString(getItemsCursor.getColumnIndex("title"));
					String collectionid = getItemsCursor.getString(getItemsCursor.getColumnIndex("collection_id_ref"));
					String format = getItemsCursor.getString(getItemsCursor.getColumnIndex("file_format"));
					int size = getItemsCursor.getInt(getItemsCursor.getColumnIndex("file_size"));
					int mediaType = getItemsCursor.getInt(getItemsCursor.getColumnIndex("media_type"));
					String dateTakenStr = getItemsCursor.getString(getItemsCursor.getColumnIndex("date_time"));
					String localPath = getItemsCursor.getString(getItemsCursor.getColumnIndex("local_copy_path"));
					String localOriginalPath = getItemsCursor.getString(getItemsCursor.getColumnIndex("local_original_path"));
					int photoType = getItemsCursor.getInt(getItemsCursor.getColumnIndex("special_format_flag"));
					String resolution = getItemsCursor.getString(getItemsCursor.getColumnIndex("dimensions")); 
					int orientation = getItemsCursor.getInt(getItemsCursor.getColumnIndex("orientation"));
					AdapterPhotoItem item = new AdapterPhotoItem();
					item.id = id;
					item.objectId = objectId;
					item.source = 2;
					item.name = title;
					item.size = size;
					item.mediaType = mediaType;
					item.collectionId = collectionid;
					item.mimeType = Sys.preventNullString(format, "");
					item.mPhotoType = photoType;
					item.resolution = resolution;
					item.orientation = orientation;
					if (dateTakenStr != null && dateTakenStr.length() == 14) {
						try {
							item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(AdapterPhotoItem.DATE_FORMAT_CLOUD
									.parse(dateTakenStr));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					item.localCopyPath = localPath;
					item.localOriginalPath = localOriginalPath;
					item.photoFile = item.name + "." + item.mimeType;
					if (item.objectId != null) {
						String encodeId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
						item.url = CloudMediaManager.getContentUrl(hexCarrierId, 10000,
								encodeId, item.mimeType.toLowerCase());
						if (item.collectionId != null && item.mimeType != null) {
							item.thumbUrl = CloudMediaManager.getThumbUrl(hexCarrierId,
									10000, encodeId, item.collectionId, "jpg");
						}
					}
					result.add(item);
				}while (getItemsCursor.moveToNext());
				
				getItemsCursor.close();
			} else if (getItemsCursor != null) {
				getItemsCursor.close();
			}
		}
		// Closes the relation cursor only when the block above did not, which happens when it had
		// no first row.
		if (relationCursor != null && !relationCursor.isClosed()) {
			relationCursor.close();
		}
		
		// Both pin checks run on the same list, first through a new PinManager, then through the
		// shared pin helper.
		PinManager pm = new PinManager(mFragActivity);
		pm.checkItemPinStatus(result);

		mPinHelper.loadPhotoPinStatus(result, true, true, null);

		return result;
	}
	
	
	/**
	 * Same two-step lookup as getPhotosByAlbumIds for a single album, with the id placed in a
	 * quoted, escaped literal. Unlike the plural version it does not copy special_format_flag,
	 * dimensions or orientation into the items.
	 */
	public ArrayList<AdapterPhotoItem> getPhotosByAlbumId(String albumId) {
		if (albumId == null) {
			return null;
		}
		
		Uri cloudMediaTableUri = null;
		Uri cloudMediaRelationTableUri = null;
		final long cloudPcId = Sys.getCloudPCInfoInGlobalSP(mFragActivity, "cloud_pc_device_id", -1L);
		if (cloudPcId != -1L) {
			cloudMediaTableUri = CloudMediaManager.getMediaTableUri(mFragActivity, 0, cloudPcId, 2);
			cloudMediaRelationTableUri = CloudMediaManager.getMediaTableUri(mFragActivity, 2, cloudPcId, 2);
		}
		if (cloudMediaTableUri == null || cloudMediaRelationTableUri == null) {
			return null;
		}
		
		Log.d(TAG, "cloudMediaUri=" + cloudMediaTableUri);
		String selection = "collection_id_ref='" + escapeSqlString(albumId) + "'";
		Log.d(TAG, "selection=" + selection);
		
		final String hexCarrierId = String.format("%016x", cloudPcId);
		
		List<String> objectIdList = new ArrayList<String>();
		Cursor relationCursor = mFragActivity.getContentResolver().query(cloudMediaRelationTableUri, 
				new String[] {"object_id"}, selection, null, null);
		if (relationCursor != null && relationCursor.moveToFirst()) {
			Log.d(TAG, "relationCursor count=" + relationCursor.getCount());
			do {
				final String objId = relationCursor.getString(relationCursor.getColumnIndex("object_id"));
				if (objId != null && !objId.isEmpty()) {
					objectIdList.add(objId);
				}
			} while(relationCursor.moveToNext());
			Log.d(TAG, "objectIds count=" + objectIdList.size());
			relationCursor.close();
		}
		ArrayList<AdapterPhotoItem> result = new ArrayList<AdapterPhotoItem>();
		
		String itemSelection;
		for (String objId : objectIdList) {
			itemSelection = "object_id=?";
			Cursor getItemsCursor = mFragActivity.getContentResolver().query(cloudMediaTableUri, GET_ALBUM_CHILDREN_PROJECTION, itemSelection, new String[] { objId }, null);
			if (getItemsCursor != null && getItemsCursor.moveToFirst()) {
				Log.d(TAG, "itemsCursor count=" + getItemsCursor.getCount());
				do {
					long id = getItemsCursor.getLong(getItemsCursor.getColumnIndex("_id"));
					String objectId = getItemsCursor.getString(getItemsCursor.getColumnIndex("object_id"));
					String title = getItemsCursor.getString(getItemsCursor.getColumnIndex("title"));
					String collectionid = getItemsCursor.getString(getItemsCursor.getColumnIndex("collection_id_ref"));
					String format = getItemsCursor.getString(getItemsCursor.getColumnIndex("file_format"));
					int size = getItemsCursor.getInt(getItemsCursor.getColumnIndex("file_size"));
					int mediaType = getItemsCursor.getInt(getItemsCursor.getColumnIndex("media_type"));
					String dateTakenStr = getItemsCursor.getString(getItemsCursor.getColumnIndex("date_time"));
					String localPath = getItemsCursor.getString(getItemsCursor.getColumnIndex("local_copy_path"));
					String localOriginalPath = getItemsCursor.getString(getItemsCursor.getColumnIndex("local_original_path"));
					AdapterPhotoItem item = new AdapterPhotoItem();
					item.id = id;
					item.objectId = objectId;
					item.source = 2;
					item.name = title;
					item.size = size;
					item.mediaType = mediaType;
					item.collectionId = collectionid;
					item.mimeType = Sys.preventNullString(format, "");
					if (dateTakenStr != null && dateTakenStr.length() == 14) {
						try {
							item.dateTaken = AdapterPhotoItem.DATE_FORMAT.format(AdapterPhotoItem.DATE_FORMAT_CLOUD
									.parse(dateTakenStr));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					item.localCopyPath = localPath;
					item.localOriginalPath = localOriginalPath;
					item.photoFile = item.name + "." + item.mimeType;
					if (item.objectId != null) {
						String encodeId = Base64.encodeToString(item.objectId.getBytes(), Base64.NO_WRAP);
						item.url = CloudMediaManager.getContentUrl(hexCarrierId, 10000,
								encodeId, item.mimeType.toLowerCase());
						if (item.collectionId != null && item.mimeType != null) {
							item.thumbUrl = CloudMediaManager.getThumbUrl(hexCarrierId,
									10000, encodeId, item.collectionId, "jpg");
						}
					}
					result.add(item);
				}while (getItemsCursor.moveToNext());
				
				getItemsCursor.close();
			} else if (getItemsCursor != null) {
				getItemsCursor.close();
			}
		}
		if (relationCursor != null && !relationCursor.isClosed()) {
			relationCursor.close();
		}
		
		PinManager pm = new PinManager(mFragActivity);
		pm.checkItemPinStatus(result);
		
		mPinHelper.loadPhotoPinStatus(result, true, true, null);
		
		return result;
	}

	/**
	 * Restarts the helper by calling the base onDestroy, onCreate and onStart directly; because
	 * super.onStart is called, this class's onStart and its camera id refresh do not run here.
	 */
	public void stopQuery() {
		super.onDestroy();
		super.onCreate(mFragActivity);
		super.onStart();
	}

	/**
	 * Positions in the album projections as genAlbumItem reads them; COVER_ITEM_ID and DATE_TAKEN
	 * share 4 because cloud rows hold thumb_ref there and local rows hold datetaken.
	 */
	public static class ColumnIndex {
		public static final int BUCKET_ID = 0;
		public static final int TITLE = 1;
		public static final int COUNT = 2;
		public static final int TOTAL_SIZE = 3;
		public static final int COVER_ITEM_ID = 4;
		public static final int DATE_TAKEN = 4;
		public static final int ORIENTATION = 5;
		public static final int PINED_COUNT = 6;
		public static final int VIDEO_COUNT = 7;
		public static final int STATUS = 8;
	}

	/**
	 * Tag carried by each request: sortType selects the parse path (1 fixed albums, 2 events, 4
	 * album items, 6 search, 6072 download queue), pos is an album's list index for cover results
	 * or -1, and keyWord is the search text at request time.
	 */
	public class KeyObject {
		public int sortType;
		public int pos = -1;
		public String keyWord = null;
	}

	/**
	 * Starts a check only when none is running.
	 */
	public void startCheckEmptyFileinDB() {
		if (mCheckEmptyFileinDBThread == null) {
			mCheckEmptyFileinDBThread = new CheckEmptyFileinDBThread();
			mCheckEmptyFileinDBThread.start();
		}
	}

	/**
	 * Scans object_id and local_copy_path in the cloud media table and collects object ids that
	 * CloudMediaManager.isLocalObjectId accepts but whose local file is missing. Those records are
	 * then force-deleted. An exception during the scan is swallowed and whatever was collected
	 * before it is still deleted.
	 */
	private class CheckEmptyFileinDBThread extends Thread {

		@Override
		public void run() {
			setupCloudParam();

			ArrayList<String> objectArrayList = new ArrayList<String>();
			Cursor c = null;
			try {
				Uri mediaTableUri = mFragActivity.getCloudMediaUri();
				c = mFragActivity.getContentResolver().query(mediaTableUri, PROJECTION_CLOUD_PHOTO_CHECK_EMPTY, null,
						null, null);
				// The first row is checked here and the loop checks the rest, so every row is
				// visited once.
				if (c != null && c.moveToFirst()) {
					checkEmptyItem(c, objectArrayList);

					while (c.moveToNext()) {
						checkEmptyItem(c, objectArrayList);
					}
				}
			} catch (Exception e) {
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
			if (objectArrayList.size() > 0) {
				int deleteCount = CloudMediaManager.forceDeleteCloudDataByObjectIds(mFragActivity, objectArrayList,
						mFragActivity.getCloudMediaUri());
				L.i(TAG, "forceDeleteCloudDataByObjectIds(), ret=" + deleteCount);
			} else {
				L.i(TAG, "No empty file to delete!");
			}

			// Cleared last so startCheckEmptyFileinDB can start a new thread.
			mCheckEmptyFileinDBThread = null;
		}

		private void checkEmptyItem(Cursor c, List<String> pathList) {
			String objectId = Sys.preventNullString(
					c.getString(c.getColumnIndex("object_id")), "");
			String localCopyPath = c.getString(c.getColumnIndex("local_copy_path"));
			// Rows without a local copy path are skipped.
			if (objectId == null || localCopyPath == null) {
				return;
			}
			if (!CloudMediaManager.isLocalObjectId(objectId, localCopyPath)) {
				return;
			}

			File f = new File(localCopyPath);
			if (!f.exists()) {
				pathList.add(objectId);
				L.e(TAG, "Find empty item, id=" + objectId + ", localCopyPath=" + localCopyPath);
			}
		}
	}

	/**
	 * Sets mPhotoType from the file: an MPO that loads gives 2 with free focus or 4 otherwise; an
	 * MPO that does not load gives 0. A file that is not MPO, because init returned -1 or threw,
	 * gives 1 when it is a photo with sound and 0 otherwise. parsePhoto fills the same field from
	 * special_format_flag.
	 */
	private static void checkSpecialFormat(AdapterPhotoItem item) {
		Log.d(TAG, "checkSpecialFormat start");
		MpoFileWrapper mpoFileWrapper = new MpoFileWrapper(item.localOriginalPath);
		try {
			if (mpoFileWrapper.init(new MpoFileWrapper.LoadingCallBack() {
				@Override
				public void onLoading(int percentage) {
					L.d(TAG, "loading mpo, percentage=" + percentage);
				}
			}) == -1) {
				mpoFileWrapper = null;
			}
		} catch (Exception e) {
			L.d(TAG, "loading mpo has some problem, error=" + e.getLocalizedMessage());
			mpoFileWrapper = null;
			e.printStackTrace();
		}
		int special_format_flag = 0;
		if (mpoFileWrapper != null) {
			L.i(TAG, "MPO picture, check MPO type...");
			if (mpoFileWrapper.isLoaded()) {
				if (mpoFileWrapper.isSupportFreeFocus()) {
					L.d(TAG, "the picture is FREEFOCUS.");
					special_format_flag = 2;
				} else {
					L.d(TAG, "the picture is MULTE_ANGLE_VIEW.");
					special_format_flag = 4;
				}
			}
		} else {
			L.i(TAG, "normal picture, check is photo with sound file...");
			boolean isPhotoWithSound = PhotoWithSoundWrapper.isPhotoWithSound(item.localOriginalPath);
			if (isPhotoWithSound) {
				L.d(TAG, "the picture is photo with sound file.");
				special_format_flag = 1;
			} else {
				L.d(TAG, "the picture isn't photo with sound file...");
			}
		}
		item.mPhotoType = special_format_flag;
	}

}

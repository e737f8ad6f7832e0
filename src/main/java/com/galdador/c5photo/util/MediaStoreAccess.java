/*
 * Wraps the device media store so screens can read and change photo and video rows. Instance
 * methods query through the content resolver directly, or through a MediaProvider built from the
 * CCDI client, which takes a source (local or cloud) and a cloud device id and returns rows as
 * maps of column name to string. Static helpers turn lists of file paths into content Uris or
 * delete rows by path, and are usable without an instance. The cursor query path records the last
 * non-null sort order in mSorting, and getImagesUrl reuses that order.
 */
package com.galdador.c5photo.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.galdador.aop.provider.MediaProvider;
import com.galdador.aop.provider.MediaProvider.MediaSource;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.Globfunc;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MediaStoreAccess
{
    private final static String TAG = "MediaStoreAccess";
    /**
     * Kept only to reach the content resolver in the constructor.
     */
    private Context mActivity;
    private ContentResolver mContentResolver = null;
    private MediaProvider mMediaProvider = null;
    /**
     * Default photo sort for getImagesUrl; getQueryDataBySql overwrites it with any non-null order
     * passed to it, so later photo lookups use the most recent order.
     */
    private String mSorting = "bucket_display_name ASC";
    private final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI ;
    private final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Uri VIDEO_THUMB_URI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    /**
     * Column set for getImageOrientation; the local projection arrays in other methods shadow this
     * field.
     */
    private String[] projection = new String[] {MediaStore.Images.Media._ID,
                                                MediaStore.Images.Media.ORIENTATION
                                               };
    /**
     * Builds the MediaProvider once from the CCDI client singleton; both query styles share this
     * one resolver.
     */
    public MediaStoreAccess(Context activity)
    {
        mActivity = activity;
        mContentResolver = mActivity.getContentResolver();
        CcdiClient mCcdiClient = CcdiClient.getInstance();
        mMediaProvider = new MediaProvider(mCcdiClient, mContentResolver);
    }

    public MediaProvider getMcaMediaProvider()
    {
        return mMediaProvider;
    }
	
    public ContentResolver getObjContentResolver()
    {
        return mContentResolver;
    }
	
	/**
	 * get images urls
	 * @param  ids item IDs
	 * @param  mapTypes 0 for photos, any other value for video thumbnails
	 * @return  urls
	 */
    public List<String> getImagesUrl(long[] ids,int[] mapTypes)
	{
		// Splits ids by type into two comma lists, e.g. ids {5,7,9} with mapTypes {0,1,0} gives
		// photo list "5,9" and video list "7" once the trailing commas are cut below; mapTypes
		// must be at least as long as ids.
		String dbIDList = "";
		String videoThumbIDList = "";
		if(ids != null){
			for(int i=0;i<ids.length;i++){
				if(mapTypes[i] != 0){
					videoThumbIDList += String.valueOf(ids[i])+",";
				}else{
					dbIDList += String.valueOf(ids[i])+",";
				}
			}
		}
		if (dbIDList.length() > 0){
			dbIDList =  dbIDList.trim().substring(0, dbIDList.length()-1);
		}
		if (videoThumbIDList.length() > 0){
			videoThumbIDList =  videoThumbIDList.trim().substring(0, videoThumbIDList.length()-1);
		}
		
		List<String> lists = new ArrayList<String>();
		HashMap<Long, String> photoUrls = new HashMap<Long, String>();
		HashMap<Long, String> videoUrls = new HashMap<Long, String>();
		
		//photo id to get thumbnails
		String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// Photo paths come from the images table keyed by _ID, sorted by the current mSorting.
		String SQLWhere = MediaStore.Images.Media._ID + " in (" + dbIDList + ")";
		
		Cursor cursor = this.getQueryDataBySql(IMAGE_URI, projection, SQLWhere, null, mSorting);
		if (cursor.moveToFirst()) 
		{
			do 
			{
				int ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String url = cursor.getString(ColumnIndex);
				photoUrls.put(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), url);
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		//videoID to get thumbnails
		String[] videoThumbProjection = new String[] {
			MediaStore.Video.Thumbnails._ID,
            MediaStore.Video.Thumbnails.DATA,
            MediaStore.Video.Thumbnails.VIDEO_ID
            };
		SQLWhere = MediaStore.Video.Thumbnails.VIDEO_ID + " in (" + videoThumbIDList + ")";
		cursor = this.getQueryDataBySql(VIDEO_THUMB_URI, videoThumbProjection, SQLWhere, null, null);
		// Keeps each thumbnail by its video id; the result is rebuilt in ids order below.
		if (cursor.moveToFirst()){
			do 
			{
				int ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
				String url = cursor.getString(ColumnIndex);
				//keep by video id
				videoUrls.put(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.VIDEO_ID)), url);
			}while (cursor.moveToNext());
		}
		cursor.close();
		
		// Walks ids again so the output follows the caller's order, not cursor order; ids with no
		// matching row are dropped, so the list can be shorter than ids.
		if(ids != null){
			for(int i=0;i<ids.length;i++){
				String url = (mapTypes[i] != 0 ? videoUrls : photoUrls).get(ids[i]);
				if (url != null){
					lists.add(url);
				}
			}
		}
		
		return lists;
    }
	
    /**
     * dbID is pasted into "in (...)", so it may hold several ids; only the first returned row's
     * orientation is read. Returns -1 when no row matches or the orientation value is null or
     * empty.
     */
    public int getImageOrientation(String dbID, int src)
    {
        String SQLWhere = MediaStore.Images.Media._ID + " in (" + dbID + ")";
		
		MediaSource type = this.getSourceType(src);
        ArrayList<HashMap<String, String>> list = this.getQueryDataBySql(type, IMAGE_URI,  Globfunc.mCloudDevID,projection, SQLWhere, null, 0);

        if ( list.size() < 1 )
        {
            return -1;
        }
        else
        {
            String orient = list.get(0).get(MediaStore.Images.Media.ORIENTATION);
            if ( orient != null && ! orient.equals("") )
                return Integer.parseInt(orient);
            else
                return -1;
        }
    }
	
	/**
	 * set rotate
	 */
    public void setImageOrientation(int newAngle, long dbID)
    {
        ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.ORIENTATION, newAngle);
        // Updates the orientation column of the row with this id in the external images table; the
        // update count from setDataBySql is discarded.
        String SQLWhere = MediaStore.Images.Media._ID + " in (" + dbID + ")";
        setDataBySql(IMAGE_URI, values, SQLWhere, null);
    }

    public Uri getVideoUri(String dbID)
    {
        return Uri.withAppendedPath(VIDEO_URI, "" + dbID);
    }

    public Cursor getQueryDataBySql(Uri uri, String[]Projection, String SQLWhere, String[] SQLArgs, String OrderBy)
    {		
        // SQLArgs is not forwarded, so callers must embed values in SQLWhere.
        Cursor cursor =  mContentResolver.query(uri, Projection, SQLWhere, null, OrderBy);		
        if (OrderBy != null && !OrderBy.equals(mSorting))
            mSorting = OrderBy;
        return cursor;
    }    

	/**
	 * query media rows through MediaProvider
	 * @return  list of rows, or null if MediaProvider is missing
	 */
    public ArrayList<HashMap<String, String>> getQueryDataBySql(MediaProvider.MediaSource source, Uri uri, long cloudDevId, String[] Projection, String SQLWhere, String[] SQLArgs, int OrderBy)
    {		
        // Returns null only when mMediaProvider is null; the preceding empty list is replaced by
        // whatever MediaProvider.query returns.
        ArrayList<HashMap<String, String>> list = null;

        if ( mMediaProvider == null )
        {
            Log.e(TAG, "mMediaProvider got null !!");
        }
        else
        {
            list = new ArrayList<HashMap<String, String>>();
            list = mMediaProvider.query(source, uri, cloudDevId, Projection, SQLWhere, null, OrderBy);
        }
		
        return list;
    }

    /**
     * Used for set image orientation.
     * @return  number of updated rows
     * */
    public int setDataBySql(Uri uri, ContentValues values, String SQLWhere, String[] SQLArgs)
    {	
        return mContentResolver.update(uri, values, SQLWhere, null);
    }
	
	/***
     * Get thumb through MediaStore
     * @param   Origin urls
     * @return  thumb urls
     */
    public AdapterPhotoItem getThumbUrlByOrigUrl(String origUrl, int src, Uri uri)
    {
        AdapterPhotoItem urlListItem = new AdapterPhotoItem();        
		// src 2 selects the cloud source; 1 and any other value fall back to local.
		MediaSource source = getSourceType(src);
        String[] projection = new String[] {
                BaseColumns._ID,
                ImageColumns.TITLE,
                ImageColumns.BUCKET_DISPLAY_NAME,
                ImageColumns.DISPLAY_NAME,
                ImageColumns.DATA,
                ImageColumns.MIME_TYPE,
                ImageColumns.DATA,
                "thumbnailUrl"
        };
		
        // quotes inside the path are doubled so the literal stays intact
        String escapedUrl = origUrl != null ? origUrl.replace("'", "''") : null;
        String  SQLWhere = ImageColumns.DATA + "=" + "'" + escapedUrl + "'";
        // A null uri falls back to the external images table.
        ArrayList<HashMap<String, String>> list = getQueryDataBySql(source, (uri == null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : uri), Globfunc.mCloudDevID, projection, SQLWhere, null, 0);

        Iterator rowIterator = list.iterator();
        HashMap<String, String> hashMap;
        // When several rows share the path, the fields of the last row win; with no rows the item
        // keeps its default fields.
        while (rowIterator.hasNext())
        {
            hashMap = (HashMap<String, String>) rowIterator.next();
            long dbId = Long.parseLong(hashMap.get(BaseColumns._ID));
            urlListItem.id = dbId;
            urlListItem.url = origUrl;
            urlListItem.thumbUrl = hashMap.get("thumbnailUrl");
        }
        return urlListItem;
    }
	
	/**
     * get image or video detail information
     * @return  Detail information
     * */
	public Details getDetailInfo(long dbID)
    {
        Details details = new Details();
        String[] projection = new String[] 
		{
            ImageColumns.BUCKET_DISPLAY_NAME,
			Media._ID,
            ImageColumns.DATE_TAKEN,
            ImageColumns.SIZE
        };
        // Always queries the images table, even for a video id. A null cursor yields null; a
        // cursor with no rows yields a Details with all fields left null.
        String selection = Media._ID+"="+String.valueOf(dbID);								
        Cursor cursor = getQueryDataBySql(IMAGE_URI, projection, selection, null, null);	
		if (cursor == null)				
		{
			Details details_null = null;
			Log.v(TAG,"Not found in MediaStore, dbID:" + dbID);
            return details_null;
		}
        
        
        if (cursor.moveToFirst())
        {
        	//set album name
            details.ablumName = cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
			
            //set date taken
            long dateTime = cursor.getLong(cursor.getColumnIndex(ImageColumns.DATE_TAKEN));
            details.dateTime = ConvertDateTime(dateTime);
			
			//set file size
            long size = cursor.getLong(cursor.getColumnIndex(ImageColumns.SIZE));
            details.totalSize = convertUnit(size);
        }
        cursor.close();
        return details;
    }

	/**
	 * Copies year, month, day and time fields of the millisecond value into a Date, then formats
	 * it as medium date plus medium time in the default locale, e.g. "<date>, <time>". Empty
	 * language or country strings pass through unchanged, since only null is replaced.
	 */
	public String ConvertDateTime(long milliVal) 
	{
		Calendar myCal = new GregorianCalendar();
		myCal.setTimeInMillis(milliVal);
		Date dateText = new Date(myCal.get(Calendar.YEAR)-1900, myCal.get(Calendar.MONTH), myCal.get(Calendar.DAY_OF_MONTH), myCal.get(Calendar.HOUR_OF_DAY), myCal.get(Calendar.MINUTE), myCal.get(Calendar.SECOND));	
		
		Locale localeNow = Locale.getDefault();
		String lang = localeNow.getLanguage();
		String country = localeNow.getCountry();
		if (lang == null)
			lang = "en";		
		if (country == null)
			country = "US";
		Log.v(TAG,"lang:" + lang + ", country:" + country);
		Locale locale = new Locale(lang,country);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM ,locale);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM ,locale);
		String dateStr = dateFormat.format(dateText) + ", " + timeFormat.format(dateText);
		return dateStr;
	}
	
	/**
	 * Size in bytes to KB, switching to MB only above 1024 KB: 1536 bytes gives "1.50(KB)",
	 * 3145728 gives "3.00(MB)", and exactly 1048576 stays "1024.00(KB)".
	 */
	public String convertUnit(long size) 
	{
		String unit = "KB";
		Double fSize = size/1024.0;

		if (fSize/1024.0 > 1.0) //MB
		{
			fSize = fSize/1024.0;
			unit = "MB";
		}
		NumberFormat formatter = new DecimalFormat("0.00");
		String fSizeStr = formatter.format(fSize);
		return fSizeStr +"("+unit+")";
	}
	
	 /**
	  * Display strings for the detail view; getDetailInfo fills every field except photoNumber.
	  */
	 public final class Details{
        public String ablumName;
        public String photoNumber;
        public String dateTime;
        public String totalSize;
    }
	
	/**
	 * Media delete
	 */
	public boolean deleteData(long dbID, int pageType)
	{
		// pageType 2 deletes from the video table; every other value targets images. Returns true
		// when at least one row was removed.
		boolean deleted = false;
		Uri uri = IMAGE_URI;
        if (pageType == 2)
        	uri = VIDEO_URI;
		String where = Media._ID+"="+String.valueOf(dbID);        
        int rtn = mContentResolver.delete(uri, where, null);
		if (rtn > 0)
			deleted = true;
		return deleted;
	}
	
	/**
	 * Delete source file from mediastore
	 * @param resolver content resolver
	 * @param path file path of the image
	*/
	public static void deletePhotFromMediaStore(ContentResolver resolver, String path)
	{
	    // Path goes in as a bound argument, so quotes in it need no escaping.
	    String where = Images.Media.DATA + " = ?";
	    String[] selectionArgs = new String[] { path };	  
	    
	    resolver.delete(Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
	}
	
	/**
	 * Delete source file from mediastore
	 * @param resolver content resolver
	 * @param path file path of the video
	*/
	public static void deleteVideoFromMediaStore(ContentResolver resolver, String path)
	{
	    String where = Video.Media.DATA + " = ?";
	    String[] selectionArgs = new String[] { path };
	    
	    resolver.delete(Video.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
	}
	
	/**
	 * get media file Uris from download url.
	 * 
	 * @return false if a lookup failed
	 */
	public static boolean getImageUrisFromUrlsViaMediaStore(Activity activity,
			List<String> urlList, ArrayList<Uri> uriList) {
		// Looks up paths in batches of at most 500 so each selection has at most 500 bound
		// arguments. Example: 1201 paths run as 0-499, 500-999, then 1000-1200 with the size cut
		// to 201. Uris from every batch append to the same uriList, and the first failing batch
		// returns false at once, leaving earlier batches' Uris in the list.
		boolean result = true;
		int requestCount = urlList.size();
		if (requestCount > 0) {
			if (requestCount > 500) {
				int requestStart = 0;
				int requestSize = 500;
				int requestEnd = requestStart + requestSize - 1;
				do {
					requestEnd = requestStart + requestSize - 1;
					if (requestEnd > requestCount - 1) {
						requestEnd = requestCount - 1;
						requestSize = requestEnd - requestStart + 1;
					}
					if (!getUriFromUrlList(activity,
							urlList.subList(requestStart, requestEnd + 1),
							uriList, 0)) {
						return false;
					}
					requestStart += requestSize;
				} while (requestStart < requestCount);
			} else {
				result = getUriFromUrlList(activity, urlList, uriList,
						0);
			}
		}
		return result;
	}
	
	/**
	 * get media file Uris from downloaded url.
	 * 
	 * @return false if a lookup failed
	 */
	public static boolean getVideoUrisFromUrlsViaMediaStore(Activity activity,
			List<String> urlList, ArrayList<Uri> uriList) {
		// Same batching as the image version, but passes type 1 so the video table is queried.
		boolean result = true;
		int requestCount = urlList.size();
		if (requestCount > 0) {
			if (requestCount > 500) {
				int requestStart = 0;
				int requestSize = 500;
				int requestEnd = requestStart + requestSize - 1;
				do {
					requestEnd = requestStart + requestSize - 1;
					if (requestEnd > requestCount - 1) {
						requestEnd = requestCount - 1;
						requestSize = requestEnd - requestStart + 1;
					}
					if (!getUriFromUrlList(activity,
							urlList.subList(requestStart, requestEnd + 1),
							uriList, 1)) {
						return false;
					}
					requestStart += requestSize;
				} while (requestStart < requestCount);
			} else {
				result = getUriFromUrlList(activity, urlList, uriList,
						1);
			}
		}
		return result;
	}
	
	/**
	 * type 1 queries videos, any other value images. Returns false when the cursor is null or no
	 * path matched; otherwise appends one id-based content Uri per matched row, in cursor order.
	 */
	private static boolean getUriFromUrlList(Activity activity, List<String> urlList, ArrayList<Uri> uriList, int type) {
		Uri contentuUri = null;
		if (type == 1) {
			contentuUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			contentuUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		String[] projection = new String[] {
		        Media._ID
		        };
		String selection = getSelectionForUrls(urlList);
		String[] selectionArgs = urlList.toArray(new String[urlList.size()]);
		
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		Cursor cursor = activity.managedQuery(contentuUri,
                projection,
                selection,
                selectionArgs,
                null);
		
		if (cursor == null) {
            Log.w(TAG, "cursor is null, share thread terminated.");
            return false;
        }
        
        if (!cursor.moveToFirst()) {
            Log.w(TAG, "cursor move to first failed.");
            return false;
        }
        
        Uri uri = null;
        do {            
            int ColumnIndex = cursor.getColumnIndexOrThrow(Media._ID);
            int imageId = cursor.getInt(ColumnIndex);
            
            uri = Uri.withAppendedPath(contentuUri, "" + imageId);
            
            if (uri != null) {
            	uriList.add(uri);
            	uri = null;
            }
        }while (cursor.moveToNext());
        
        return true;
	}
	
	/**
	 * Builds one "DATA = ?" term per path joined by OR, e.g. 2 paths give "(DATA = ? OR DATA = ?
	 * )"; the placeholder count must match urlList.size() for the selectionArgs built from the
	 * same list.
	 */
	private static String getSelectionForUrls(List<String> urlList) {
		StringBuilder selectionClause = new StringBuilder();
		selectionClause.append("(");
		for (int i = 0; i < urlList.size(); i++) {
			if (i > 0) {
				selectionClause.append("OR ");
			}
			selectionClause.append(Media.DATA);
			selectionClause.append(" = ? ");
		}
		selectionClause.append(")");
		return selectionClause.toString();
	}
	
	private MediaSource getSourceType(int src)
	{
		MediaSource type = MediaSource.LOCAL;
		if(src == 1){
			type = MediaSource.LOCAL;
        } else if (src == 2){
			type = MediaSource.CLOUD;
        }
		return type;
	}
											
	/**
	 * inSampleSize 2 decodes the mini thumbnail at half width and height; inPurgeable lets the
	 * pixel memory be reclaimed.
	 */
	public Bitmap getVideoThumbFromMediaStore(long dbId){
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inSampleSize = 2;
		bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver,
				dbId, Images.Thumbnails.MINI_KIND, options);	
		return bitmap;
	}									
}

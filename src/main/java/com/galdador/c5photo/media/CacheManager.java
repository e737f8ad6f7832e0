/*
 * Loads photos for a player through three cache levels: an in-memory LRU of up to six decoded
 * bitmaps, a disk LRU of JPEG thumbnails held in a static field and shared by every instance, and
 * a per-instance disk LRU of downloaded full-size source files. getBitmap handles the visible
 * position, and doPreFetch queues neighbouring positions in the scroll direction. Both wrap a
 * producer from getBitmapProducer in a BitmapProduceRunnable: local producers decode the file
 * directly, and remote producers download it into the source folder first. Produced thumbnails are
 * saved on a thread that shares the prefetch thread's task queue. onDestory must be called to stop
 * the three threads and delete the source files; mIsDestored, set under mCacheLock, makes late
 * results recycle their bitmaps instead of caching them.
 */
package com.galdador.c5photo.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Process;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.media.player.support.MpoFileWrapper;
import com.galdador.c5photo.provider.CloudMediaManager;
import com.galdador.c5photo.util.BitmapDecoderUtil;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CacheManager 
{
	private static final String BIGFILE_FOLDER_NAME = "/originalTemp/";
	private static final String THUMB_FOLDER_NAME= "/thumbCache/";
	/**
	 * Filled by the constructor with the user id as 16 zero-padded hex digits and the app short
	 * name, then appended to the external storage root.
	 */
	private static final String EXTERNAL_SAVED_LOCATION_THUMBNAIL = "/AcerCloud/cache/users/%s/apps/%s/";
	private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
	private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
	private static final String PARAMETER_USER_ID = "x-ac-userId";
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout of each
	 * download.
	 */
	private static final int TIME_OUT = 60000;
	
	/**
	 * Static, so every CacheManager shares it: initThumbCache creates it once, and
	 * checkExternalStorage swaps in a new instance when the thumbnail folder changes.
	 */
	private static FileCache sThumbFileCache;
	/**
	 * Static and only ever raised: the constructor sets it to max(current, longer display side /
	 * 2), so a 1920x1080 display gives max(640, 960) = 960, and a later instance on a smaller
	 * display keeps 960.
	 */
	private static int sThumbSize = 640 ;
	private static String sThumbPath;
	private String mExternalPath;
	
	private String mSourceFilePath;
	/**
	 * Byte budget for downloaded source files, because FileCache weighs entries by file length;
	 * the constructor doubles it to 32 MB when MPO is supported.
	 */
	private static final int SOURCE_FILE_MAX_SIZE = 16*1024*1024;
	/**
	 * Thumbnail budget in bytes on internal storage, doubled for the external folder; FileCache
	 * also treats a limit of exactly this value as meaning internal storage.
	 */
	private static final int THUMB_FILE_MAX_SIZE = 200*1024*1024;  // 200MB
	private static final int JPEG_QUALITY = 90;
	/**
	 * The free-space floor is min(30% of total SD space, 1 GiB); for example, a 16 GiB card gives
	 * 4.8 GiB, which is capped to 1 GiB.
	 */
	private static final long MIN_SPACE_PERCENTAGE = 30;
	private static final long MIN_SPACE_SIZE = 1024*1024*1024; //1G
	/**
	 * Written by checkExternalStorage and read by initThumbCache, so checkExternalStorage has to
	 * run first.
	 */
	private int mMaxFileCacheSize;
	
	/**
	 * No sizeOf override, so the limit of CACHE_MAX_SIZE counts bitmaps, not bytes.
	 */
	private LruCache<String, Bitmap> mBitmapCache;
	
	private LruCache<String, File> mSourceFileCache;
	
	private BitmapDecoderUtil mBitmapDecoderUtil;
	
    private TaskThread mGetBitmapExecutor;
    private TaskThread mPrefetchThread;
    private TaskThread mSaveBitmapThread;
    
    private PhotoPlayer mPhotoPlayer;
	private PhotoList mPhotoList;
	private PhotoInfoHelper mPhotoInfoHelper;
	private MessageManager mMessageManager;
	
	/**
	 * Also the prefetch window: doPreFetch queues at most CACHE_MAX_SIZE - 1 neighbours, and
	 * produceBitmap drops prefetch work more than this far from the current position.
	 */
	private static final int CACHE_MAX_SIZE = 6;
	/**
	 * Starting at -1 makes the first doPreFetch call take the scroll-down branch.
	 */
	private int mLastFetchPosition = -1;
	/**
	 * The last position requested by getBitmap; foreground tasks for any other position are
	 * abandoned as stale.
	 */
	private int mLastGetViewPosition = -1;
	private AdapterItem mLastGetViewAdapterItem;
	private boolean mScrollDown = true;
	private boolean mIsDestored = false;
	/**
	 * Guards mIsDestored so a worker cannot cache a bitmap after onDestory has evicted everything.
	 */
	private Object mCacheLock = new Object();
	

	private long mSpaceThreshold;
	public CacheManager(PhotoPlayer photoPlayer) 
	{
		mPhotoPlayer = photoPlayer;
		mPhotoList = photoPlayer.getPhotoList();		
		mPhotoInfoHelper=photoPlayer.getPhotoInfoHelper();
		mMessageManager=photoPlayer.getMessageManager();
		Point point = photoPlayer.getDisplaySize();
		// The thumbnail decode target must be set before any producer runs, because
		// decodeThumbBitmap reads it.
		sThumbSize = Math.max(sThumbSize, Math.max(point.x, point.y)/2);
		mBitmapCache = new LruCache<String, Bitmap>(CACHE_MAX_SIZE)
		{
			// evictAll in onDestory reports each entry as evicted, so every bitmap still cached is
			// recycled there; entries removed or replaced through put are not recycled.
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValule, Bitmap newValue)
			{
				if(evicted && (!oldValule.isRecycled()))
					oldValule.recycle();
				super.entryRemoved(evicted, key, oldValule, newValue);
			}
		};
		if(MpoFileWrapper.isSupportMpo())
			mSourceFileCache = new FileCache(SOURCE_FILE_MAX_SIZE*2); //32MB
		else
			mSourceFileCache = new FileCache(SOURCE_FILE_MAX_SIZE); //16MB
		
		// The preference lookup supplies a fallback value when no user id is stored.
		long userId = GlobalPreferencesManager.getLong(photoPlayer, "cloud_user_id", -32238);
		mExternalPath = String.format(EXTERNAL_SAVED_LOCATION_THUMBNAIL, String.format("%016x", userId), Sys.getAppShortName(photoPlayer));
		// The steps run in this order because checkExternalStorage needs mExternalPath and sets
		// sThumbPath and mMaxFileCacheSize, which createFolder and initThumbCache then use.
		mSourceFilePath = getInternalStoragePath() + BIGFILE_FOLDER_NAME;
		createFolder(mSourceFilePath);
		checkExternalStorage();
		createFolder(sThumbPath);
		mBitmapDecoderUtil = BitmapDecoderUtil.getInstance();
		mGetBitmapExecutor = new TaskThread("mGetBitmapExecutor", Process.THREAD_PRIORITY_DISPLAY);
		mPrefetchThread = new TaskThread("mPrefetchThread");
		mSaveBitmapThread = new TaskThread("mSaveBitmapThread", false);
		// The save thread consumes the prefetch thread's queue, so thumbnail saves and prefetches
		// compete in one list.
		mSaveBitmapThread.setTaskList(mPrefetchThread.getTaskList());
		mSpaceThreshold = Math.min(Sys.getSDTotalSpace()*MIN_SPACE_PERCENTAGE/100, MIN_SPACE_SIZE);
		// This has to come after the threads are created, because the first instance submits its
		// disk scan to mPrefetchThread.
		initThumbCache();
	}
	
    /**
     * Trace for scrolling down from position 10 in a list of 100: indices 11 to 15 are visited and
     * count goes from 1 to 6, giving five tasks. Scrolling up from 10 visits 9 to 5 and stops
     * early at index 0. Items with mediaType 2 are skipped but still use up a slot.
     */
    public void doPreFetch(int position)
    {
    	int index;
    	int count = 1;
    	if(position >= mLastFetchPosition)
    	{
    		mScrollDown = true;
    		for(index = position+1;index < position+CACHE_MAX_SIZE;index++)
    		{
    			// Limits the neighbours to size - 1, so in a list of 3 only two are queued, and
    			// the wrap-around never reaches the current item.
    			if(count < mPhotoList.size())
    			{
    				count++;
    				// The modulo wraps past the end of the list back to its start; the upward
    				// branch has no wrap and stops below 0.
    				AdapterPhotoItem adapterItem=mPhotoList.getAdapterItem(index % mPhotoList.size());
    				if(adapterItem!=null && adapterItem.mediaType!=2)
    					mPrefetchThread.submit(new BitmapProduceRunnable(getBitmapProducer(adapterItem), adapterItem, index, null));
    			}
    			else
    				break;
    		}
    	}else
    	{
    		mScrollDown = false;
    		for(index = position-1;index >position-CACHE_MAX_SIZE;index--)
    		{
    			if(index >= 0 && count < mPhotoList.size())
    			{
    				count++;
    				AdapterPhotoItem adapterItem=mPhotoList.getAdapterItem(index);
    				if(adapterItem!=null && adapterItem.mediaType!=2)
    					mPrefetchThread.submit(new BitmapProduceRunnable(getBitmapProducer(adapterItem), adapterItem, index, null));
    			}
    			else
    				break;
    		}
    	}
    	mLastFetchPosition = position;
    }

    private LruCache<String, File> initThumbCache()
    {
    	// Locks on the class because the field is static; only the first instance builds the cache
    	// and scans the disk, and later ones reuse it.
    	synchronized (CacheManager.class)
	    {
    		if(sThumbFileCache!=null)
    			return sThumbFileCache;
    		sThumbFileCache = new FileCache(mMaxFileCacheSize);
    		mPrefetchThread.submit(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				// Non-empty thumbnail files left by earlier runs are indexed and empty ones
    				// are deleted, so a partial save never counts as a cached thumbnail.
    				File seekFile = new File(getInternalStoragePath() + THUMB_FOLDER_NAME);
    				
    				if(seekFile.exists() && seekFile.isDirectory())
    				{
    					for(File temp: seekFile.listFiles())
    					{
    						if(temp.length() > 0)
    							sThumbFileCache.put(temp.getName(), temp);
    						else
    							temp.delete();
    					}
    				}
    				// When thumbnails live in the external folder, files in both that folder and
    				// the cache-directory folder are indexed into the one cache.
    				if(!sThumbPath.equals(seekFile.getAbsolutePath()))
    					 loadingExternalFileData();    				
    				// Ends the loading phase, and trims the cache if free space is already below
    				// the floor.
    				sThumbFileCache.setLoadingEnd();
    			}
    		});
    	}
    	return sThumbFileCache;
    }
	
	public void onDestory()
	{
		// The flag is set under the lock before anything is torn down, so a worker that checks it
		// afterwards recycles its bitmap instead of putting it into the cache being evicted here.
		synchronized(mCacheLock)
		{
			mIsDestored = true;
		}
		if(mGetBitmapExecutor != null)
			mGetBitmapExecutor.terminate();
		if(mSaveBitmapThread != null)
			mSaveBitmapThread.terminate();
		if(mPrefetchThread != null)
			mPrefetchThread.terminate();
		// Recycles every cached bitmap through the entryRemoved override.
		mBitmapCache.evictAll();
		if(mSourceFileCache != null)
		{
			try
			{
				// Evicting deletes each tracked source file through FileCache.entryRemoved.
				mSourceFileCache.evictAll();
			}catch(IllegalStateException e)
			{
				Log.e("TAG","IllegalStateException",e);
			}
		}
		
		// Deletes whatever is left in the source folder, including files the cache never tracked
		// such as leftover .tmp downloads. The static thumbnail cache is kept.
		File seekFile = new File(mSourceFilePath);
		if(seekFile.exists() && seekFile.isDirectory()) {
			for(File temp: seekFile.listFiles())
			{
				if(temp.isFile() && temp.exists())
					temp.delete();
			}
		}
	}
	
	public boolean hasFileCache(AdapterItem adapterPhotoItem)
	{
		String url = mPhotoInfoHelper.getBitmapURL(adapterPhotoItem);
		String hashKey=createHashkey(adapterPhotoItem, url);
		File tempFile;
		if(hashKey != null)
		{
			// A non-empty file on disk is required; an entry whose file has vanished or is empty
			// is dropped from the index.
			tempFile = sThumbFileCache.get(hashKey);
			if(tempFile!=null)
			{
				if(tempFile.exists() && tempFile.length() > 0)
					return true;
				sThumbFileCache.remove(hashKey);	
			}
		}
		return false;
	}
	
	/**
	 * The key is an MD5 of an id that depends on the source: objectId for source 2, compId for 6,
	 * componentId with distinct prefixes for 10 and 9 so those two never collide, and otherwise
	 * the URL plus dateTaken, so the key changes when dateTaken does. The same key is used for the
	 * bitmap cache and as the file name in both disk folders. Sources 6, 9, 10 and the default
	 * case cast to AdapterPhotoItem.
	 */
	private String createHashkey(AdapterItem adapterPhotoItem, String url)
	{
		String hashKey;
		if( adapterPhotoItem.source==2)
        	hashKey=Sys.md5(adapterPhotoItem.objectId);
        else 
        if( adapterPhotoItem.source==6)
        	hashKey=Sys.md5(((AdapterPhotoItem)adapterPhotoItem).compId);
        else 
        if( adapterPhotoItem.source==10)
        	hashKey=Sys.md5("sbm"+((AdapterPhotoItem)adapterPhotoItem).componentId);
        else 
        if( adapterPhotoItem.source==9)
        	hashKey=Sys.md5("swm"+((AdapterPhotoItem)adapterPhotoItem).componentId);
        else
        	hashKey=Sys.md5(url+((AdapterPhotoItem)adapterPhotoItem).dateTaken);
		
		return hashKey;
	}
	
    public Bitmap getBitmap(AdapterPhotoItem adapterPhotoItem, int position,  SinglePhotoLayout singlePhotoLayout)
    {
    	Bitmap bitmap = null;
    	File tempFile;
    	
    	// Repeated calls for the same position and item return null without submitting again, so
    	// the running task is not cancelled by redundant calls.
    	if(position != mLastGetViewPosition || mLastGetViewAdapterItem!=adapterPhotoItem)
    	{
    		mLastGetViewPosition = position;
        	mLastGetViewAdapterItem=adapterPhotoItem;
        	// For items with mediaType 2, only neighbours are prefetched and no bitmap is
        	// produced.
        	if(adapterPhotoItem.mediaType==2) {
        		doPreFetch(position);
        	}else {
	        	
	        	String url = mPhotoInfoHelper.getBitmapURL(adapterPhotoItem);
	        	String hashKey=createHashkey(adapterPhotoItem, url);
	            if(hashKey != null)
	    		{
	            	bitmap = mBitmapCache.get(hashKey);
	            	if(bitmap != null)
	    			{
	            		BitmapProducer bitmapProducer = getBitmapProducer(adapterPhotoItem);
	            		// A memory hit is returned immediately for local items, and the layout is
	            		// given the URL for region decoding.
	            		if(bitmapProducer instanceof LocalBitmapProducer) {
	            			singlePhotoLayout.setRegionDecodeImagePath(url);
	            			doPreFetch(position);
	    	    			return bitmap;
	            		}
	            		// A remote item needs its full downloaded source file for region decoding,
	            		// so a memory hit alone is not enough; without that file it falls through
	            		// to a new task and still returns the cached bitmap as a preview.
	            		tempFile = mSourceFileCache.get(hashKey);
	            		if(tempFile != null && tempFile.exists() && tempFile.length() > 0){
	            			singlePhotoLayout.setRegionDecodeImagePath(mSourceFileCache.get(hashKey).getAbsolutePath());
	            			doPreFetch(position);
	    	    			return bitmap;
	            		}
	    			}
	            	
	            	// Cancelling aborts the previous foreground task's HTTP download through the
	            	// producer's onCancel, so the display executor moves on to the newest view.
	            	mGetBitmapExecutor.cancelRunningTask();
	            	mGetBitmapExecutor.submit(new BitmapProduceRunnable(getBitmapProducer(adapterPhotoItem), adapterPhotoItem, position, singlePhotoLayout));
	    			
	    		}
        	}
    		
    	}
		return bitmap;
    }
    
    private String getInternalStoragePath() {
    	// Uses the app's external cache directory when storage is mounted and it is available, and
    	// otherwise the internal cache directory.
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
    			&& mPhotoPlayer.getExternalCacheDir() != null) {
    		return mPhotoPlayer.getExternalCacheDir().getAbsolutePath();
    	}
    	
    	return mPhotoPlayer.getCacheDir().getAbsolutePath();
    }
    
    /**
     * Chooses the thumbnail folder. The per-user folder on external storage gets a 400 MB budget;
     * if that folder cannot be created, or there is no external storage, the cache-directory
     * folder gets 200 MB.
     */
    public void checkExternalStorage()
	{
		String externalSavePath = Sys.getExternalStorageDirectory(mPhotoPlayer);
		String newThumbPath;
		if( externalSavePath!= null)
		{
			newThumbPath = externalSavePath + mExternalPath + THUMB_FOLDER_NAME;
			mMaxFileCacheSize = THUMB_FILE_MAX_SIZE*2;
			createFolder(newThumbPath);
			if(!new File(newThumbPath).exists()) 
			{
				newThumbPath = getInternalStoragePath() + THUMB_FOLDER_NAME;
				mMaxFileCacheSize = THUMB_FILE_MAX_SIZE;
			}
		}else
		{
			mMaxFileCacheSize = THUMB_FILE_MAX_SIZE;
			newThumbPath = getInternalStoragePath() + THUMB_FOLDER_NAME;
		}
		// When the folder changes and a cache already exists, the old instance is dropped without
		// eviction so its files are not deleted. Its non-empty files are re-added to a new cache
		// sized for the new budget, on a separate thread.
		if(! newThumbPath.equals(sThumbPath))
		{
			sThumbPath = newThumbPath;
			if (sThumbFileCache!=null)
			{
				final Map<String,File> fileCache = sThumbFileCache.snapshot();
				sThumbFileCache = new FileCache(mMaxFileCacheSize);
				(new Thread(new Runnable()
				{
					public void run() {
						for(String key:fileCache.keySet() )
						{
							File file = fileCache.get(key);
							if(file.exists() && file.length() > 0)
								sThumbFileCache.put(key, file);
						}
						
						// Only the doubled external budget differs from THUMB_FILE_MAX_SIZE, so
						// only then is the new folder scanned.
						if(mMaxFileCacheSize != THUMB_FILE_MAX_SIZE)
							loadingExternalFileData();
						
						sThumbFileCache.setLoadingEnd();
					}
				})).start();
			}
		}
	}
    
    private void loadingExternalFileData()
    {
    	// Indexes the current thumbnail folder and deletes empty files there. Putting a key that
    	// already exists replaces the entry without deleting the file, because replacement is not
    	// reported as an eviction.
    	File seekFile = new File(sThumbPath);
    	
		if(seekFile.exists() && seekFile.isDirectory())
		{
			for(File temp: seekFile.listFiles()) 
			{
				if(temp.length() > 0)
					sThumbFileCache.put(temp.getName(), temp);
				else
					temp.delete();
			}
		}
    }
     
	private void createFolder(String path)
	{
		File folder=new File(path);
		if(!folder.exists() || !folder.isDirectory())
		{
			// Removes a plain file sitting at the path so the directory can be created. A mkdirs
			// failure is not reported here; checkExternalStorage checks for the folder afterwards.
			if(folder.exists() && folder.isFile())
				folder.delete();
			folder.mkdirs();
		}			
	}

    
    /**
     * Writes the bitmap as a JPEG at quality 90 to filePath/fileName. It returns null when the
     * bitmap is null or recycled, when the file cannot be opened, or when compress throws
     * IllegalStateException. The result of compress is not checked, so callers test for length >
     * 0.
     */
    protected File saveBitmap(Bitmap bitmap, String filePath, String fileName)
    {
    	File file=null;
    	FileOutputStream fileOutputStream = null ;
    	if(bitmap != null && !bitmap.isRecycled())
    	{
    		try{
	    		file=new File(filePath+"/"+fileName);
	    		fileOutputStream=new FileOutputStream(file);
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fileOutputStream);
	    	}catch(FileNotFoundException fe){
	    		fe.printStackTrace();
	    		file=null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				file=null;
			}finally
	        {
	        	if( fileOutputStream != null )
	        	{
	        		try
	        	    {
	        			fileOutputStream.close();
	        	    }
	        	    catch(IOException ex)
	        	    {
	        	        ex.printStackTrace();
	        	    }
	        	}
	        }
    	}
    	return file;
    }
    
    /**
     * A new producer is built for each request, so its cancel flag and mHttpGet belong to one
     * task. The flag is read and written under the producer's own monitor.
     */
    private abstract class BitmapProducer
    {
        /**
         * Set by produceBitmap before it calls createThumb, which reads it to decide whether an
         * offline device can still fetch the item.
         */
        protected boolean mIsCloudContent;
        protected boolean isCanceled;
        abstract boolean createThumb(String hashKey, String url, SinglePhotoLayout singlePhotoLayout, int position, AdapterPhotoItem adapterPhotoItem);
        
        protected abstract void onCancel();
        
        protected boolean isCanceled()
        {
        	synchronized(this)
        	{
        		return isCanceled;
        	}
        }
        
        protected Bitmap decodeThumbBitmap(String url)
        {
        	Bitmap bitmapObj = null;
        	// The content stream is read twice: the first pass only measures the image and uses up
        	// the stream, so a second stream is opened for the sampled decode at the sThumbSize
        	// square target. Any other string is decoded as a file path.
        	if(url.startsWith("content://"))
        	{
        		InputStream localStream = null;
        		try 
        		{
        			Uri imageUri = Uri.parse(url);
                	localStream = mPhotoPlayer.getContentResolver().openInputStream(imageUri);
                    Point bitmapSize = mBitmapDecoderUtil.fetchBitmapSize(localStream);
                    localStream.close();
                    
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = mBitmapDecoderUtil.calculateSampleSize(bitmapSize, sThumbSize, sThumbSize);
                    localStream = mPhotoPlayer.getContentResolver().openInputStream(imageUri);
                    bitmapObj = mBitmapDecoderUtil.getBitmap(localStream, options);
        		} catch (FileNotFoundException e) {
        			e.printStackTrace();
        		} catch (IOException e) {
					e.printStackTrace();
				}finally
        		{
					try {
						if(localStream != null)
							localStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
        	}else
        		bitmapObj = mBitmapDecoderUtil.getBitmap(url, sThumbSize);
        	
        	return bitmapObj;
        }
        
        public void produceBitmap(AdapterPhotoItem adapterItem, int position, SinglePhotoLayout singlePhotoLayout) {
        	// Unlocked early exit; the checks made later under mCacheLock protect the cache
        	// itself.
        	if(mIsDestored)
        		return;
        	
        	if(singlePhotoLayout == null)
        	{
	        	int nowPosition = mPhotoPlayer.getCurrentPosition();
	        	// A prefetch is dropped when its position is outside now+1..now+6 when scrolling
	        	// down, or now-6..now-1 when scrolling up. Example: scrolling down with now = 10,
	        	// position 16 is kept, while 17 and 10 are dropped.
	        	if(nowPosition == -1  //prevent nowPosition = -1
	        			|| (mScrollDown && (position <= nowPosition || position > nowPosition + CACHE_MAX_SIZE))
	        			|| (!mScrollDown && (position >= nowPosition || position < nowPosition - CACHE_MAX_SIZE)))
	        		return;
        	}else if(position != mLastGetViewPosition)
        		return;
        	
        	String url = mPhotoInfoHelper.getBitmapURL(adapterItem);
        	if(url == null || url.isEmpty()) 
        		return;
        	
        	boolean needDownloadCloudBitmap = false;
        	String hashKey = createHashkey(adapterItem, url);

            //init mIsCloudContent
            if(adapterItem.source==2)
            {
            	mIsCloudContent = true;
            }else 
            if( adapterItem.source==6)
            {
            	mIsCloudContent = true;
            }else if( adapterItem.source==10)
            {
            	mIsCloudContent = true;
            }else if( adapterItem.source==9)
            {
            	mIsCloudContent = true;
            }else
            {
            	mIsCloudContent = false;
            }

        	Bitmap bmp = mBitmapCache.get(hashKey);
	    	
	    	// On a memory miss the thumbnail file is tried. A file that cannot be decoded, or an
	    	// entry whose file is gone, is removed from the index.
	    	if(bmp == null)
	        {
	        	File file = (File)sThumbFileCache.get(hashKey);
	        	if(file!=null && file.exists())
	        	{
            	if(isCanceled())
        			return;
        		bmp = mBitmapDecoderUtil.getBitmap(file);
	        		
        		if(bmp == null)
        			sThumbFileCache.remove(hashKey); //Delete broken File
        		else
        		{
	        		synchronized (mCacheLock)
	        		{
						if(mIsDestored)
						{
							bmp.recycle();
		        			return;
						}
					} //Make sure mBitmapCache has not been destory when mPhotoPlayer is destory
	        		
	        		mBitmapCache.put(hashKey, bmp);
        		}
            } else if(file!=null) {
            	sThumbFileCache.remove(hashKey); //Delete broken File
            }
	    	}
	    	// A cached thumbnail is shown at once, before the full image work below.
	    	if(bmp != null && singlePhotoLayout!= null)
	    	{
		    	mPhotoPlayer.tryToSetBitmap(singlePhotoLayout, bmp, adapterItem);
	    	}
	    	
	        // createThumb runs even when a thumbnail was found, because remote items still need
	        // the full source file for region decoding. A false result means a foreground download
	        // failed.
	        if(createThumb(hashKey, url, singlePhotoLayout, position, adapterItem))
	        	needDownloadCloudBitmap = false; 
	        else
	        	needDownloadCloudBitmap = true;
	        
				
		    // After a successful foreground task that is still current, neighbours are prefetched
		    // from the player's current position, and message 10015 is sent if the download
		    // failed.
		    if(!isCanceled())
			{
		        if(singlePhotoLayout != null && position == mLastGetViewPosition)
		        {
		        	doPreFetch(mPhotoPlayer.getCurrentPosition());
		        	if(needDownloadCloudBitmap) {
		        		mMessageManager.sendMsg(10015);
		        	}
		        }
			}
        }
    
        /**
         * The url is either a local path or a downloaded source file. With a layout, the path is
         * first handed over for region decoding.
         */
        protected void createThumbnailFileCache(String hashKey, String url, SinglePhotoLayout singlePhotoLayout, AdapterPhotoItem adapterItem)
        {
        	if(singlePhotoLayout != null)
        	{
	        	singlePhotoLayout.setRegionDecodeImagePath(url);
	        	
	        	// Source 8 items are decoded, shown and kept in memory only; no thumbnail file is
	        	// written for them.
	        	if(adapterItem.source == 8)
	        	{
		        	Bitmap bitmap = decodeThumbBitmap(url);
		        	
		        	if(bitmap == null)
		        		return;
		        	
		        	synchronized (mCacheLock)
		        	{
						if(mIsDestored)
						{
							bitmap.recycle();
							return;
						}
					} //Make sure mBitmapCache has not been destory when mPhotoPlayer is destory
		        	
		        	mPhotoPlayer.tryToSetBitmap(singlePhotoLayout, bitmap, adapterItem);
		        	mBitmapCache.put(hashKey, bitmap);
		    		return;
		    	}
        	}
        	
        	if(sThumbFileCache.get(hashKey)==null) 
        	{
            	mSaveBitmapThread.submit(new Runnable()
        		{
        			public void run()
        			{
                    	// Checked again on the save thread, because another queued task may have
                    	// saved the same key in the meantime.
                    	if(sThumbFileCache.get(hashKey)==null) 
                    	{
        					Bitmap bitmap = decodeThumbBitmap(url);
        	
        					if(bitmap != null)
        					{
        						synchronized (mCacheLock)
        						{
        							if(mIsDestored)
        							{
        								bitmap.recycle();
        								return;
        							}
        						} //Make sure mBitmapCache has not been destory when mPhotoPlayer is destory
        						
        						if(singlePhotoLayout != null) {
        							mPhotoPlayer.tryToSetBitmap(singlePhotoLayout, bitmap, adapterItem);
        						}
        						mBitmapCache.put(hashKey, bitmap);
        						// The thumbnail is named by the hash key, which lets
        						// initThumbCache re-index it by file name on the next start.
        						File file = saveBitmap(bitmap, sThumbPath, hashKey);
        						if(file != null && file.length() > 0)
        						{
        							sThumbFileCache.addFile(file.getName(), file);
        						}
        					}
                    	}
        			}
        		}, true);
        	}
        }
	}

    private class LocalBitmapProducer extends BitmapProducer
    {
    	@Override
        protected boolean createThumb(String hashKey, final String url, final SinglePhotoLayout singlePhotoLayout, int position, AdapterPhotoItem adapterPhotoItem)
    	{
    		// Always returns true, so local items never trigger the download-failure message.
    		createThumbnailFileCache(hashKey, url, singlePhotoLayout, adapterPhotoItem);
    		return true;
    	}

    	@Override
    	protected void onCancel()
    	{
    		synchronized(this)
    		{
    			isCanceled = true;
    		}
    	}
    	
    }
    
    private class RemoteBitmapProducer extends BitmapProducer
    {
    	private HttpGet mHttpGet;
    	@Override
    	protected void onCancel()
    	{
    		synchronized(this)
    		{
    			// Aborting makes the blocked request or read in downloadFile fail, and that is
    			// caught there as a SocketException.
    			if(mHttpGet != null)
    				mHttpGet.abort(); //Stop connecting to server
	    		isCanceled = true;
			}
    	}
    	
    	private boolean reserveTempFile(File f)
    	{
    		try {
    			// Returns false when the name is taken, so downloadFile tries the next one. On
    			// IOException the name is accepted only if nothing exists there, and the later
    			// output stream then creates the file.
    			return f.createNewFile();
    		} catch (IOException e) {
    			return !f.exists();
    		}
    	}
    	
    	@Override
        protected boolean createThumb(final String hashKey, final String url, final SinglePhotoLayout singlePhotoLayout, final int position, final AdapterPhotoItem adapterPhotoItem)
    	{
	    	// A source file downloaded earlier is reused, so no new request is made.
	    	File tempFile= mSourceFileCache.get(hashKey);
	    	if(tempFile != null && tempFile.exists() && tempFile.length() > 0)
	    	{
	    		createThumbnailFileCache(hashKey, tempFile.getAbsolutePath(), singlePhotoLayout, adapterPhotoItem);
	    		return true;
	    	}
	    	
	    	if(!mIsCloudContent && !mPhotoPlayer.isNetworkConnected()) { // non-cloud content cannot be fetched without network
	    		// Returning true here keeps the download-failure message from being sent.
	    		return true;
	    	}
	    	
	    	if(singlePhotoLayout!=null)
		    {
		        if(position != mLastGetViewPosition)
			    		return false;
		    	
		    	if(isCanceled()) {
		    		L.e("PhotoPlayer", "Download task has been cancel by other getView Task");
		    		return false;
		    	}
		    	
		    	// Foreground downloads run synchronously on the display executor; returning false
		    	// on staleness, cancellation or failure makes produceBitmap send the failure
		    	// message.
		    	tempFile = downloadFile(url, mSourceFilePath, hashKey, adapterPhotoItem);
		    	if(tempFile == null)
		    		return false;
		    	
		    	mSourceFileCache.put(hashKey, tempFile);
		    	createThumbnailFileCache(hashKey, tempFile.getAbsolutePath(), singlePhotoLayout, adapterPhotoItem);
		    	
		    }else
		    {
	            // Prefetch downloads go to the front of the prefetch queue and the method returns
	            // true at once, so prefetches never report failure.
	            mPrefetchThread.submitFirst(new Runnable() 
	    		{
					public void run()
					{
						File saveFile = downloadFile(url, mSourceFilePath, hashKey, adapterPhotoItem);
						if(saveFile != null)
						{
							if(mPrefetchThread.isTerminate())
								return;
							
							mSourceFileCache.put(hashKey, saveFile);
							createThumbnailFileCache(hashKey, saveFile.getAbsolutePath(), singlePhotoLayout, adapterPhotoItem);
						}
					}
	    		});
		    }
	    	return true;
    	}
    	
    	public File downloadFile(String uri, String dir, String fileName, AdapterItem adapterItem) 
    	{
    		InputStream mInputStream = null;
    		BufferedOutputStream tempFileOutputStream = null;
    		
    		File file=new File(dir+"/"+fileName);
    		File tempFile =null;
        	
    		String tempfileName = fileName + ".tmp";
        
	    	tempFile=new File(dir+"/"+tempfileName);
	    	int i=1;
	    	// Picks a free temp name: if key.tmp exists, it tries key_2.tmp, then key_3.tmp, and
	    	// so on, so concurrent downloads of one key write to separate files.
	    	while(!reserveTempFile(tempFile))
			{
				i++;
		    	tempfileName = fileName+'_'+i+".tmp";
		    	tempFile=new File(dir+"/"+tempfileName);
			}
	    	
    		AndroidHttpClient client = AndroidHttpClient
                    .newInstance("Android");

	    	try
	    	{
	    		// Cloud sources are rewritten to the proxy agent's current local port before the
	    		// request is built.
	    		if( adapterItem.source==2
	        		 || adapterItem.source==6
	        		 || adapterItem.source==10
	        		 || adapterItem.source==9) 
	    	    {
	    			int localPort= mPhotoInfoHelper.getProxyAgentPort();
	    			uri=CloudMediaManager.replaceProxyAgentPort(uri, localPort); 
	    			
	    		}
	    		
	            HttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
	            HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
	            mHttpGet = new HttpGet(uri);
	            mHttpGet.setParams(httpParameters);
	            
	            // Attach user id, session handle and service ticket when CCDI is ready
	            try {
					if( mPhotoPlayer.getCcdiClient()!= null && mPhotoPlayer.getCcdiClient().isBound() )
					{
						CcdiClient.LocalHttpInfo localHttpInfo= new CcdiClient.LocalHttpInfo();
						
						// The user id, session handle and service ticket headers are added only
						// when the local HTTP info call returns 0 and the info is valid; otherwise
						// the request goes out without them.
						if( mPhotoPlayer.getCcdiClient().getLocalHttpInfo(localHttpInfo)==0 && localHttpInfo.isValid() )
						{
							mHttpGet.setHeader(PARAMETER_USER_ID, String.valueOf( mPhotoPlayer.getCcdiClient().getUserId() ));
							mHttpGet.setHeader(PARAMETER_SESSION_HANDLE, localHttpInfo.sessionHandle );
							mHttpGet.setHeader(PARAMETER_SERVICE_TICKET, localHttpInfo.serviceTicket );
						}
					}
					else Log.d("PhotoPlayer", "ccdi is not ready");
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}
				
	            if(isCanceled())
	            	return null;
	            
	            // Sources 10 and 9 request the whole file through an open-ended Range header.
	            if( adapterItem.source==10 || adapterItem.source==9)
		    		mHttpGet.setHeader("Range", "bytes=0-");
	            final HttpResponse response = client.execute(mHttpGet);
	            final int statusCode = response.getStatusLine().getStatusCode();
	            if(statusCode != 200) 
	            {
	                Log.e("PhotoPlayer", "downloadBitmap() Error while retrieving bitmap. url = " + uri + " statusCode = " + statusCode);
	                return null;
	            }
	 
	            final HttpEntity entity = response.getEntity();
	            if (entity == null) 
	            	return null;
	            mInputStream = new BufferedInputStream(entity.getContent());
	    		final long fileSize= entity.getContentLength();
		    		
		    	tempFileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
		    	byte[] bytes = new byte[1024];
		    	int length;
		    	long downloadSize = 0;
		            
		    	while((length = mInputStream.read(bytes))>0)
		    	{
		    		tempFileOutputStream.write(bytes, 0, length);
		    		tempFileOutputStream.flush();
		    		downloadSize += length;
		    	}
		    		
		    	// The download is complete only when the byte count equals the declared
		    	// Content-Length. An unknown length, reported as -1, never matches, so the file is
		    	// not kept. When it matches, any old file is deleted and the temp file is renamed
		    	// into place.
		    	if(fileSize==downloadSize)
		    	{
			    	if(file.exists()) {
			    		file.delete();
			    	}
			    	tempFile.renameTo(file);
			    	// A renamed file shorter than expected, for example after a failed rename, is
			    	// deleted.
			    	if(file.length()<fileSize){
			    		if(file.exists())
			    			file.delete();
			    	}
		    	}else
		    	{
		    		if(tempFile!=null && tempFile.exists()) {
		    			tempFile.delete();
		    		}
		    		if(file!=null && file.exists()) {
		    			file.delete();
		    			file=null;
		    		}
		    	}
		    		
	    	}catch(MalformedURLException me){
	    	    me.printStackTrace();
	    	    file=null;
	    	}catch(ClientProtocolException ioe){
	    	    ioe.printStackTrace();
	    	    file=null;
        } catch(SocketTimeoutException sto)
        {
        	sto.printStackTrace();
        	file=null;
        } catch(SocketException sre)
        {
        	// A SocketException is logged as a cancellation, because an abort from onCancel closes
        	// the connection this way.
        	L.v("PhotoPlayer", "Cancel previous task by newTask");
        	file=null;
	    } catch (FileNotFoundException fe) {
	    	L.v("PhotoPlayer", "Cancel create tempFile:" + fileName);
	    	file=null;
		} catch (IOException ioe) {
	    	ioe.printStackTrace();
	    	file=null;
	    } finally
	        {
	        	try {
	    		if(mInputStream != null)
	    			mInputStream.close();
	    		if(tempFileOutputStream != null)
	    			tempFileOutputStream.close();
	    		// Removes the temp file on every path; after a successful rename, nothing is left
	    		// under the temp name.
	    		if(tempFile!=null && tempFile.exists())
	    			tempFile.delete();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		}
	    	if (client != null) 
	    		client.close();
	    	
	    	// Cleared so a later onCancel on this producer has nothing to abort.
	    	mHttpGet= null;
	       }
		    	
	       return file;
        }
    }
    
    private BitmapProducer getBitmapProducer(AdapterItem adapterPhotoItem) {
    	// Sources 4, 9 and 10 are always remote, and sources 6 and 2 are remote unless their
    	// status is 8; every other item is local. Example: source 2 with status 8 is local, and
    	// with any other status it is remote.
    	if(adapterPhotoItem.source != 4
    		&& adapterPhotoItem.source != 10
    		&& adapterPhotoItem.source != 9
    		&& (adapterPhotoItem.source != 6 || adapterPhotoItem.status == 8)
    		&& (adapterPhotoItem.source != 2 || adapterPhotoItem.status == 8))
    		return new LocalBitmapProducer();
    	else
    		return new RemoteBitmapProducer();
    }
    
    /**
     * An LRU measured in bytes through sizeOf, whose evictions delete the file. For the internal
     * thumbnail cache it also shrinks its budget while free space is below the floor.
     */
    private static class FileCache extends LruCache<String, File>
    {
    	private final int mLimit;
    	private final long mSpaceLimit;
    	private boolean mIsLoadingData = true;
    	/**
    	 * False only for a limit of exactly THUMB_FILE_MAX_SIZE, the internal thumbnail cache; the
    	 * external thumbnail cache and both source-file sizes count as external.
    	 */
    	private boolean mIsExternalSD = true;
    	/**
    	 * Bytes added through addFile while loading is in progress, which setLoadingEnd subtracts
    	 * when free space is low.
    	 */
    	private int count = 0;
    	private int mMaxSize;
    	
		public FileCache(int maxSize) {
			super(maxSize);
			mMaxSize = maxSize;
			mLimit = maxSize;
			mSpaceLimit = Math.min(Sys.getSDTotalSpace()*MIN_SPACE_PERCENTAGE/100, MIN_SPACE_SIZE);
			if(maxSize == THUMB_FILE_MAX_SIZE)
				mIsExternalSD = false;
		}
    	
		/**
		 * With low free space, the budget becomes the current size minus the bytes added while
		 * loading, and the cache is trimmed. Example: 150 MB cached with 20 MB added during
		 * loading gives a 130 MB budget.
		 */
		public void setLoadingEnd()
		{
			mIsLoadingData = false;
			long remainSDSpace = Sys.getSDFreeSpace();
			if(remainSDSpace >= mSpaceLimit)
			{
				count = 0;
			}
			else
			{
				mMaxSize = size() - count;
				count = 0;
				trimToSize(mMaxSize);
			}
		}
		
		protected void entryRemoved(boolean evicted, String key, File oldFile, File newFile)
		{
			// Only trims and evictAll delete files; remove() and replacement by put leave the file
			// on disk.
			if(oldFile.exists() && evicted)
			{
				oldFile.delete();
			}
		}
		
		protected int sizeOf(String key, File f)
		{
			// A missing file or a non-file weighs 1, so it still counts as an entry.
			if(!f.isFile() || !f.exists())
				return 1;
			else
				return (int)f.length();
		}
		
		public void addFile(String key, File newFile)
		{
			if(mIsExternalSD)
			{
				put(key, newFile);
			}
			else if(mIsLoadingData)
			{
				count += newFile.length();
				put(key, newFile);
			}
			else
			{
				// On the internal cache, low space pins the budget to the current size, so each
				// new file evicts older ones instead of growing the cache; otherwise the full
				// limit is restored.
				checkThumbFileCacheSize();
				put(key, newFile);
				trimToSize(mMaxSize); //Shrink when storage space is low
			}
		}
		
		public void checkThumbFileCacheSize()
		{
        	long remainSDSpace = Sys.getSDFreeSpace();
    		if(remainSDSpace < mSpaceLimit)
    		{
    			mMaxSize = size();
    		}
    		else
    		{
    			mMaxSize = mLimit;
    		}
        }
	}
    
    
    private class BitmapProduceRunnable extends CancelableRunnable 
	{

		private BitmapProducer mBitmapProducer;
		protected AdapterPhotoItem mAdapterItem;
		protected int mPosition ;
		protected SinglePhotoLayout mSinglePhotoLayout;
		
		public BitmapProduceRunnable(BitmapProducer bitmapProducer, AdapterPhotoItem adapterItem, int position, SinglePhotoLayout singlePhotoLayout)
		{
			super();
			mBitmapProducer = bitmapProducer;
			mAdapterItem = adapterItem;
			mSinglePhotoLayout = singlePhotoLayout;
			mPosition = position;
		}
		
		@Override
		public void doTask()
		{
			// A foreground task pauses the save and prefetch threads while it runs, so the visible
			// photo is served first, then lets them resume.
			if(mSinglePhotoLayout != null)
        	{
        		if(mSaveBitmapThread != null)
        			mSaveBitmapThread.setPause(true);
        		if(mPrefetchThread != null)
        			mPrefetchThread.setPause(true);
        	}
			
			mBitmapProducer.produceBitmap(mAdapterItem, mPosition, mSinglePhotoLayout);
			
			if(mSinglePhotoLayout != null)
        	{
        		if(mSaveBitmapThread != null)
        			mSaveBitmapThread.setPause(false);
        		if(mPrefetchThread != null)
        			mPrefetchThread.setPause(false);
        	}
		}
		
		@Override
		public void onCancel()
		{
			super.onCancel();
			// Passing the cancel on to the producer sets its flag and aborts any download it has
			// in progress.
			mBitmapProducer.onCancel();
		}
	}

}

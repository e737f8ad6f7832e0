/*
 * Loads a content provider's rows in fixed-size pages on one background thread, fetching first the
 * page nearest to where the attached list is scrolled. prepareProgress splits a query into page
 * requests and wakes the worker. The worker calls getRequest, which first drains the special
 * queue, then scans the page slots from the current page in the scroll direction. It passes each
 * request, with its cursor, to the subclass's parseData on the worker thread. onCreate must come
 * first; onStart starts or resumes the worker, onStop pauses it and onDestroy ends it and empties
 * the queues.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ProgressLoadingHelper {
	private static final String TAG = "ProgressLoadingHelper";
	
	/**
	 * Pages in list order; a slot is set to null once handed out, so each page is fetched at most
	 * once per prepareProgress. Replaced whole by prepareProgress and set to null by
	 * clearRequestQueue.
	 */
	private ArrayList<FetchRequest> mRequestQueue = null;
	private ProgressDataFetcher mProgressDataFetcher;
	
	/**
	 * Guards the page list and the scan state (current page, last visible position, direction,
	 * step) between callers and the worker thread.
	 */
	private Object mLocker = new Object(); // for requestQueue
	/**
	 * Page slot the scan in getRequest starts from.
	 */
	private int mCurProgress = 0;
	
	private int mDirection = View.FOCUS_DOWN;
	private AbsListView mView;
	private int mLastVisible;
	/**
	 * Rows per page; getCurProgress divides the visible position by it to get a page index.
	 */
	private int mProgressStep;
	
	/**
	 * Requests served ahead of any page, in arrival order; concurrent, so addSpecialRequest needs
	 * no lock.
	 */
	private ConcurrentLinkedQueue<FetchRequest> mSpecialRequestQueue = null;
	
	/**
	 * When set, a full query's cursor is kept and reused for later page requests.
	 */
	private boolean mProgressiveParseFlag = false;
	
	public ProgressLoadingHelper() {}
	public ProgressLoadingHelper(boolean isProgressiveParsing) {
	    mProgressiveParseFlag = isProgressiveParsing;
	}
	
	public abstract void parseData(Cursor cursor, FetchRequest request);

	/**
	 * Must run before onStart, onStop and onDestroy, which use the fetcher without a null check.
	 */
	public void onCreate(Context context){
		mProgressDataFetcher = new ProgressDataFetcher(context);
	    mSpecialRequestQueue = new ConcurrentLinkedQueue<FetchRequest>();
	}
	
	public void onDestroy(){
		mProgressDataFetcher.terminate();
		clearRequestQueue();
	}
	
	/**
	 * After onDestroy, onCreate must run again first, since a thread that has finished can't be
	 * started again.
	 */
	public void onStart(){
		if(!mProgressDataFetcher.isAlive())
			mProgressDataFetcher.start();
		mProgressDataFetcher.setPause(false);
	}
	
	public void onStop(){
		mProgressDataFetcher.setPause(true);
	}
	
	/**
	 * Reports paused when onCreate has not run yet.
	 */
	public boolean isThreadPaused() {
		return mProgressDataFetcher != null ? mProgressDataFetcher.isPause() : true;
	}
	
	/**
	 * Runs on the worker. Returns the head of the special queue if any; otherwise scans every page
	 * slot once, takes the first non-null one and nulls it, or returns null when all are taken.
	 * Example with three pages, current 2 and slot 2 already taken: scrolling down tries (2+1)%3 =
	 * 0 next, scrolling up tries (2-1+3)%3 = 1.
	 */
	public FetchRequest getRequest(){
		
		FetchRequest request = null, picked = null;
		if(mSpecialRequestQueue != null){
	    	request = mSpecialRequestQueue.poll();
	    	if(request != null){
	    		L.d(TAG, "get a fetchRequest from special queue");
	    		return request;
	    	}
	    }
    
	    synchronized(mLocker){
    		try{
    			if(mRequestQueue != null){
    				int leng = mRequestQueue.size();

    				mCurProgress = getCurProgress();
    				mCurProgress = Math.max(mCurProgress, 0);
    				// Clamped into 0..leng-1 so the first get is in range; with 3 pages, a visible
    				// page of 5 becomes 2.
    				mCurProgress = Math.min(mCurProgress, leng-1);
    				
    				if(mDirection == View.FOCUS_DOWN){
    					for(int i = 0; i < leng; i++){
    						picked = mRequestQueue.get(mCurProgress);
    						if(picked != null){
    							request = picked;
    							mRequestQueue.set(mCurProgress, null); // set to null after picked
    							break;
    						}
    						else{
    							mCurProgress = (mCurProgress + 1) % leng;
    						}
    					}
    				}
    				else{
    					for(int i = 0; i < leng; i++){
    						picked = mRequestQueue.get(mCurProgress);
    						if(picked != null){
    							request = picked;
    							mRequestQueue.set(mCurProgress, null); // set to null after picked
    							break;
    						}
    						else{
    							mCurProgress = (mCurProgress - 1 + leng) % leng;
    						}
    					}
    				}
    			}
    		}catch(NullPointerException e){
    			L.e(TAG, e.getMessage());
    		}
    	}
	    return request;
	}
	
	/**
	 * Maps the list's leading visible position to a page index and sets the scan direction as a
	 * side effect. With step 100 and first visible 230 it gives 2, and the direction turns down if
	 * that is above the current page, up if below, and stays the same if equal. Without a view or
	 * a step, or when the position hasn't moved, it returns mCurProgress unchanged.
	 */
	private int getCurProgress(){
		
		int curPos;
		if(mView != null && mProgressStep > 0){
			int vp;
			// When scrolling down the leading edge is the first visible row; when scrolling up it
			// is the last.
			if(mDirection == View.FOCUS_DOWN){
				vp = mView.getFirstVisiblePosition(); 
			}else{
				vp = mView.getLastVisiblePosition();
			}
			
			// no change
			if(mLastVisible == vp) return mCurProgress;

			mLastVisible = vp;

			curPos = (vp/mProgressStep);
			if(curPos > mCurProgress){
				mDirection = View.FOCUS_DOWN;
			}
			else{
			    if(curPos < mCurProgress){
					mDirection = View.FOCUS_UP;
			    }
			}
		}
		else{
		    curPos = mCurProgress;
		}
		
		return curPos;
	}
	
	public void setAbsListView(AbsListView view){
		mView = view;
	}
	
	/**
	 * Also called from onDestroy; afterwards getRequest returns null and the worker waits.
	 */
	public void clearRequestQueue(){
		synchronized(mLocker){
			if(mSpecialRequestQueue != null){
				mSpecialRequestQueue.clear();
			}
			if(mRequestQueue != null){
				mRequestQueue.clear();
				mRequestQueue = null;
			}
		}
	}
	
	public void prepareProgress(int progressStep, int direction, int totalCount, Uri uri, 
			String selection, String[] projection, String[] selectArgs, String orderBy, int source, Object key)
	{
		prepareProgress(progressStep, direction, totalCount, uri, selection, projection, selectArgs, orderBy, source, key, null);
	}
	
	/**
	 * Ignored unless there are rows, a positive step, a uri and onCreate has run.
	 */
	public void prepareProgress(int progressStep, int direction, int totalCount, Uri uri, 
			String selection, String[] projection, String[] selectArgs, String orderBy, int source, Object key, ImageDLItem container)
	{
		if(totalCount > 0 && progressStep > 0 && mProgressDataFetcher != null && uri != null){
			ArrayList<FetchRequest> list = new ArrayList<FetchRequest>();
			
			int progressCount = genFetchQueue(list, totalCount, progressStep, uri, 
					selection, projection, selectArgs, orderBy, source, key, container);

			prepareProgress(progressStep, direction, progressCount, list);
		}
	}
	
	/**
	 * Builds one request per page, each with the shared query settings. 250 rows at step 100 give
	 * 250/100 = 2 plus one for the remainder, so 3 requests starting at 0, 100 and 200, each
	 * asking for 100 rows. Returns the number added.
	 */
	private int genFetchQueue(ArrayList<FetchRequest> list, int totalCount, int progressStep, Uri uri, 
			String selection, String[] projection, String[] selectArgs, String orderBy, int source, Object key, ImageDLItem container)
	{
		int progressCount = totalCount / progressStep, startPos, progressIdx = 0;
		if((totalCount % progressStep) != 0) progressCount++;
		
		for (int i = 0; i < progressCount; ++i) {
			startPos = i * progressStep;
			FetchRequest request = new FetchRequest();
			request.uri = uri;
			request.selection = selection;
			request.selectArgs = selectArgs;
			request.projection = projection;
			request.orderBy = orderBy;
			request.source = source;
			request.startPos = startPos;
			request.queryCount = progressStep;
			request.key = key;
			request.container = container;
			list.add(request);
			++progressIdx;
		}
		return progressIdx;
	}
	
	/**
	 * Here totalCount is the number of pages. The list and scan state are swapped in under the
	 * lock so getRequest never sees a half-reset state, then the worker is woken.
	 */
	public void prepareProgress(int progressStep, int direction, int totalCount, ArrayList<FetchRequest> fetchQueue)
	{
		if(totalCount > 0 && progressStep > 0 && mProgressDataFetcher != null && fetchQueue != null && fetchQueue.size() > 0){
			
			synchronized(mLocker){
				mRequestQueue = fetchQueue;
				mCurProgress = 0;
				// With 0 here, a first visible position of 0 counts as no change, so the scan
				// starts from page 0.
				mLastVisible = 0;
				mDirection = direction;
				mProgressStep = progressStep;
			}
			mProgressDataFetcher.signal();
		}
	}
		
	/**
	 * Returns false when onCreate has not run or request is null; on success it wakes the worker.
	 */
	public boolean addSpecialRequest(FetchRequest request){
		boolean isInsertSuccess = false;
	    if(mSpecialRequestQueue != null && request != null){
	    	isInsertSuccess = mSpecialRequestQueue.add(request);
	    	if(isInsertSuccess && mProgressDataFetcher != null)
	    		mProgressDataFetcher.signal();
	    }
	    return isInsertSuccess;
	}
	
	/**
	 * Worker thread: waits for a signal, takes requests through getRequest and hands each to
	 * parseData until terminated.
	 */
	private class ProgressDataFetcher extends Thread{
	    private static final String TAG = "ProgressDataFetcher";
	    /**
	     * Separate from the outer lock; guards only the signal flag.
	     */
	    private Object mLocker = new Object(); // thread locker
		/**
		 * Pending wake-up; several signals before a wait count as one.
		 */
		private boolean mSignal = false;
		private boolean mTerminate = false;
		private boolean mPause = false;
		private ContentResolver mCr;
		/**
		 * Cursor of the latest full query, kept only in progressive mode; closed when replaced or
		 * when the loop ends.
		 */
		private Cursor mCursor = null;
		
		public ProgressDataFetcher(Context context){
			 if (context != null){
		        mCr = context.getContentResolver(); 
			 }
		}
		
		public void terminate(){
			// The flag is set before signalling so that the woken loop sees it and exits.
			mTerminate = true;
			signal();
		}
		
		/**
		 * Sends the page as a limit query parameter of the form start,count, e.g. 200,100 for the
		 * third page at step 100.
		 */
		public Cursor progressQuery(FetchRequest request) {
			Cursor cursor;
            Uri uri = request.uri.buildUpon()
                    .appendQueryParameter("limit", "" + request.startPos + "," + request.queryCount)
                    .build();
            cursor = mCr.query(uri, request.projection, request.selection, request.selectArgs, request.orderBy);
            return cursor;
        }
		
		public Cursor query(FetchRequest request){
		    Cursor cursor;
		    cursor = mCr.query(request.uri, request.projection, request.selection, request.selectArgs, request.orderBy);
		    return cursor;
		}
		
		public boolean isPause() {
			return mPause;
		}
		
		public void setPause(boolean b){
			mPause = b;
			// Unpausing signals so that a waiting loop resumes.
			if(!mPause)	signal(); // if mPause is true, there is no need to send signal.
		}
		
		@Override
		public void run() {
			
			// Without a ContentResolver (null context) the thread ends at once.
			if(mCr == null){
				L.d(TAG, "progress loading start fail.");
				return;
			}
			else{
				L.d(TAG, "progress loading thread start.");
			}
			
			FetchRequest request = null;
			
			while(!mTerminate && !isInterrupted()){

				// Waits before the first request, after an empty result and on every pass while
				// paused; after a request it goes straight on to the next.
				if (request == null || mPause) await(); // if mRequestQueue is null, wait.
				
				request = getRequest();
				// call parse function to handle the request
				if (request != null) {
					Cursor cursor = null;
	                // A count of zero or less asks for the whole result set, not a page.
	                if (request.queryCount <= 0) {
	                    if (mProgressiveParseFlag && mCursor != null) {
	                        mCursor.close();
	                    }
	                    cursor = query(request);
	                    if (mProgressiveParseFlag) {
	                        mCursor = cursor;
	                    }
	                } else {
	                    // Page requests in progressive mode reuse the kept cursor, which is null
	                    // until a full query has run; cover-item requests always run their own
	                    // page query.
	                    if (mProgressiveParseFlag && request.action != FetchRequest.ACTION_GET_COVER_ITEM) {
	                        cursor = mCursor;
	                    } else {
	                        cursor = progressQuery(request);
	                    }
	                }
					parseData(cursor, request);
				}
			}

		    // clear related resource
		    if (mProgressiveParseFlag && mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
			L.d(TAG, "progress loading thread terminated.");
		}
		
	    public void signal() {
	    	synchronized(mLocker) {
	    		mSignal = true;
	    		mLocker.notify();
	    	}
	    }

	    /**
	     * Consumes a pending signal without blocking; otherwise blocks until notified. Returns
	     * whether it blocked.
	     */
	    private boolean await(){
	    	boolean waited = false;
			synchronized(mLocker){
				if(mSignal){
					mSignal = false;
				}
				else{
					try {
						mLocker.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waited = true;
				}
				return waited;
			}
	    }
	    
	}
	
	/**
	 * One query description with public fields set directly; in progressive mode action decides
	 * whether a page request reuses the kept cursor.
	 */
	public static class FetchRequest{
		public static final int ACTION_GET_ALL_COUNT = 0;
		public static final int ACTION_GET_ALL_ID_TITLE = 1;
		public static final int ACTION_GET_METADATA = 2;
		public static final int ACTION_GET_COVER_ITEM = 3;
		
		public int action = ACTION_GET_METADATA;
		public Uri uri = null;
		public String selection = null;
		public String[] projection = null;
		public String[] selectArgs = null;
		public String orderBy = null;
		public int source;
		public int startPos;
		public int queryCount;
		public Object key;
		public ImageDLItem container;
	}

}

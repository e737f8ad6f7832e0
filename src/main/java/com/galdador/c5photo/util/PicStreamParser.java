/*
 * Fills a caller-owned list of AdapterPhotoItem from the pic-stream content table on a background
 * thread. It then posts message 6401 to the caller's handler. Before the query, the thread can run
 * an optional PcsParser callback. The query runs while holding a shared lock object, so other code
 * synchronizing on the same object sees the list either before or after a refill.
 */
package com.galdador.c5photo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.cloudbaselib.component.database.PicStreamDBManager;
import com.galdador.cloudbaselib.utility.ThreadPool;

import java.util.ArrayList;

public class PicStreamParser {
    private static final String TAG = "PicStreamParser";
    private Object mLocker;

    private Context mContext;
    private Handler mHandler;
    private ArrayList<AdapterPhotoItem> mCacheList;
    private ArrayList<Thread> mThreadPool = new ArrayList<Thread>();
    private PcsParser mPcsParser;

    public PicStreamParser(Context context, Handler handler, ArrayList<AdapterPhotoItem> list, Object locker) {
        mContext = context;
        mHandler = handler;
        mCacheList = list;
        // TAG is a string literal, and Java interns string literals. Every parser built without a
        // locker therefore shares one monitor.
        mLocker = (null == locker) ? TAG : locker;
    }

    /**
     * Context, handler and list stay null in this constructor. The thread runs only the PcsParser
     * callback and returns before querying or posting 6401.
     */
    public PicStreamParser(PcsParser parser) {
        mPcsParser = parser;
        mLocker = TAG;
    }

    public void startTask() {
        GetPicStreamThread t = new GetPicStreamThread();
        t.start();
        ThreadPool.addThread(mThreadPool, t);
    }

    public void stopTask() {
        ThreadPool.destroyThread(mThreadPool);
        // The pool reference is dropped here, so startTask is not expected to be called again
        // after stopTask.
        mThreadPool = null;
    }

    private class GetPicStreamThread extends Thread {

        @Override
        public void run() {
            if (null != mPcsParser) {
                mPcsParser.parsePicStream();
            }

            synchronized (mLocker) {
                if (mContext == null || mCacheList == null || mHandler == null) {
                    return;
                }

                queryPicStream();
            }

            // Removing any pending 6401 before sending it means repeated refills deliver only one
            // message for the handler to process.
            mHandler.removeMessages(6401);
            mHandler.sendEmptyMessage(6401);
        }
    }

    private boolean queryPicStream() {
        boolean result = false;
        Cursor cur = null;
        ContentResolver cr = null;
        Uri uri = PicStreamDBManager.getContentTableUri(mContext);
        if (uri == null) {
            return result;
        }

        // The list is emptied before the query runs. A failed query leaves it empty or partly
        // filled, and the method still returns true. It returns false only when no table URI
        // exists.
        mCacheList.clear();
        try {
            cr = mContext.getContentResolver();
            // Rows arrive newest first, ordered by date_time descending, and are appended in that
            // order.
            cur = cr.query(uri, DataManager.PROJECTION_PICSTREAM, null, null, "date_time DESC");
            if (cur.moveToFirst()) {
                do {
                    AdapterPhotoItem item = DataManager.parsePicStream(cur);
                    mCacheList.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cur && !cur.isClosed()) {
                cur.close();
            }
        }
        result = true;

        return result;
    }


    public interface PcsParser {
        void parsePicStream();
    }
}

package com.galdador.c5photo.util.imgcache;

import android.graphics.Bitmap;
import android.os.Handler;

import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

/**
 * Completion callback of one {@link ImageDownloader#download} request. The thumbnail is put into
 * the item's bitmap on the handler's thread, then message {@link #MSG_IMAGE_DOWNLOADED} (3003) is
 * sent with obj = the item, arg1 = the list position and arg2 = (int) the time token the callback
 * was made with, so the handler can drop results of an older download round.
 * <p>
 * setToken starts a new download round: requests made with another token that are still queued
 * are skipped by the downloader. A callback set to ignore the token is always served.
 */
public class ImageDLCallback {

    public static final int MSG_IMAGE_DOWNLOADED = 3003;

    private static volatile long sCurrentToken = 0;

    private final ImageDLItem mItem;
    private final int mPosition;
    private final long mToken;
    private final Handler mHandler;
    private boolean mIgnoreToken = false;

    public ImageDLCallback(ImageDLItem item, int position, long token, Handler handler) {
        mItem = item;
        mPosition = position;
        mToken = token;
        mHandler = handler;
    }

    public static void setToken(long token) {
        sCurrentToken = token;
    }

    public void setIgnoreToken(boolean ignore) {
        mIgnoreToken = ignore;
    }

    ImageDLItem getItem() {
        return mItem;
    }

    int getPosition() {
        return mPosition;
    }

    /**
     * True when the request belongs to an older download round.
     */
    boolean isStale() {
        return !mIgnoreToken && mToken != sCurrentToken;
    }

    /**
     * Hands the decoded thumbnail to the item and notifies the handler. A null bitmap (nothing
     * could be loaded) sends nothing.
     */
    void deliver(final Bitmap bitmap) {
        if (bitmap == null || mItem == null) {
            return;
        }
        if (mHandler == null) {
            mItem.bitmap = bitmap;
            ImageDLItem.addCachedBitmap(mItem);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mItem.bitmap = bitmap;
                ImageDLItem.addCachedBitmap(mItem);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_IMAGE_DOWNLOADED, mPosition, (int) mToken, mItem));
            }
        });
    }
}

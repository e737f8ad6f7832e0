/*
 * Coordinates play-to work for a PhotoPlayer. It lazily creates one DLNAContextMenuAct and
 * attaches mHandler to it, and messages reaching that handler drive the flow. A downloaded file's
 * path is passed to the media scanner. The scanner's completion callback posts a delayed message
 * back to mHandler, which asks AcerDmsProvider for the file's media-server content URL, while a
 * failed download only shows a toast. The opening-DMR flag is read and written under openDMRLock,
 * and releaseResource drops the context-menu object so the next getDlnaContextMenuAct builds a new
 * one.
 */
package com.galdador.c5photo.dmc;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.media.PhotoPlayer;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.c5photo.util.Def;

public class DLNAController {
    private static final String TAG = "PhotoController";

    private PhotoPlayer mPhotoPlayer = null;
    private DLNAContextMenuAct mDlnaContextMenuAct = null;
    private int mManufacturer;

    private boolean mIsOpeningDMR = false;
    private boolean mFlagCanbeSeek = false;
    private final Object openDMRLock = new Object();
    private boolean isSupportDMRList = false;

    public DLNAController(PhotoPlayer photoPlayer) {
        mPhotoPlayer = photoPlayer;
    }

    /**
     * Calls finalize on the context-menu object and clears the field, so a later
     * getDlnaContextMenuAct creates a fresh instance; it does nothing when none exists.
     */
    public void releaseResource() {
        if (mDlnaContextMenuAct != null) {
            mDlnaContextMenuAct.finalize();
            mDlnaContextMenuAct = null;
        }
    }

    protected boolean getSupportDMRList() {
        return isSupportDMRList;
    }

    /**
     * Delegates to MediaDmcUtils, which answers true only for manufacturer codes 3 and 4.
     */
    public boolean getIsDMRSupportPlaylist() {
        return MediaDmcUtils.isDmrSupportPlaylist(mManufacturer);
    }

    /**
     * Both accessors synchronize on openDMRLock, so a value set on one thread is seen by readers
     * on another.
     */
    public void setIsOpeningDMR(boolean enabled) {
        synchronized (openDMRLock) {
            mIsOpeningDMR = enabled;
        }
    }

    public boolean getIsOpeningDMR() {
        synchronized (openDMRLock) {
            return mIsOpeningDMR;
        }
    }

    public boolean getCanbeSeek() {
        return mFlagCanbeSeek;
    }

    /**
     * The Handler binds to the looper of the thread that constructs this controller, so every case
     * below runs on that thread.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 5001: // play-to download complete
            	// The path is wrapped in a one-element array because scanFile takes an array of
            	// paths; the scan result comes back through mScanCompleteListener.
            	final String[] path = {(String)msg.obj};
                // Post download completed
            	Log.e(TAG, "MSG_PLAYTO_DOWNLOAD_COMPLETE : path = "+path[0]);
            	MediaScannerConnection.scanFile(mPhotoPlayer, path, null, mScanCompleteListener);
                break;

            case 5002: // play-to download failed
                dmcFailHandler();
                break;

            // Posted by mScanCompleteListener with the scanned path in msg.obj; the query is given
            // the application context rather than the player activity.
            case Def.MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL: // query content url of the scanned file
                AcerDmsProvider.queryAcerMediaServerContentUrl(
                        mPhotoPlayer.getApplicationContext(), (String)msg.obj);
            	break;
            }
        };
    };

    /**
     * Forwards the scanned path to mHandler so the content-url query (MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL) runs on the
     * handler's thread, 50 ms after the scan completes.
     */
    private MediaScannerConnection.OnScanCompletedListener mScanCompleteListener = new MediaScannerConnection.OnScanCompletedListener() {
		public void onScanCompleted(String path, Uri uri) {
			Log.i(TAG, "onScanCompleted : path = "+path+", uri = "+uri);
            // Post scan completed
            mHandler.sendMessageDelayed(mHandler.obtainMessage(Def.MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL, path), 50);
		}
	};



    /**
     * Shown on the handler's thread, using the player activity as the toast context.
     */
    private void dmcFailHandler() {
        Toast.makeText(mPhotoPlayer, R.string.could_not_play_to, Toast.LENGTH_SHORT).show();
    }

    /**
     * Synchronized so concurrent callers get one shared instance; the handler is attached only
     * when the instance is created.
     */
    public synchronized DLNAContextMenuAct getDlnaContextMenuAct() {
        if (mDlnaContextMenuAct == null) {
            mDlnaContextMenuAct = new DLNAContextMenuAct(mPhotoPlayer);
            mDlnaContextMenuAct.setHandler(mHandler);
        }
        return mDlnaContextMenuAct;
    }

}

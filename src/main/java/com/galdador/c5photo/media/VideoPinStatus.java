/*
 * Shows a download-status overlay inside a SinglePhotoLayout while a video item is being pinned,
 * and opens the video player once the download finishes. The constructor looks up the overlay
 * views and wires the cancel button. setAdaptPhotoItem must run before broadcasts are useful,
 * because it sets the id they are matched against and the size that progress is scaled by.
 * checkIsDownloadStatus uses the item's status to decide whether to show the overlay, seeds
 * progress from the partial local file and, through showStatus, registers a broadcast receiver.
 * Progress broadcasts then update the text and the bar, and a completion broadcast unregisters the
 * receiver, hides the overlay and launches the player.
 */
package com.galdador.c5photo.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.service.PhotoDownloadService;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;

public class VideoPinStatus {
    
    private static final String LOG_TAG = "VideoPinStatusActivity";
    
    /**
     * Non-null only while registered, so register and unregister can each be called repeatedly
     * without double registration or a second unregister.
     */
    private DLStatusBroadcastReceiver mDLStatusBroadcastReceiver = null;
    private Context mContext;
    /**
     * Compared with each broadcast's transfer item id. It stays 0 until setAdaptPhotoItem sets it,
     * because the constructor never does.
     */
    private long mItemID = 0L;
    /**
     * Denominator for the progress percentage, copied from the item in setAdaptPhotoItem.
     */
    private long mFileSize = 0L;
    private TextView mTextMessage = null;
    private TextView mDownloadStatus = null;
    private ImageView mCancelBtn = null;
    private ProgressBar mProgress = null;
    /**
     * Root of the overlay. When the layout lacks it, showView and hideView do nothing and
     * isShowing returns false.
     */
    private View mPingAreaView;
    
    private PhotoInfoHelper mPhotoInfoHelper;
    private AdapterItem mAdapterPhotoItem;
    private SinglePhotoLayout mSinglePhotoLayout;
    
    public VideoPinStatus (SinglePhotoLayout singlePhotoLayout, AdapterPhotoItem adapterPhotoItem) {
        mSinglePhotoLayout = singlePhotoLayout;
        mAdapterPhotoItem = adapterPhotoItem;
        
        mPingAreaView = mSinglePhotoLayout.findViewById(R.id.video_pin_area);
        mPhotoInfoHelper = mSinglePhotoLayout.getPhotoInfoHelper();
        
        mTextMessage = (TextView)mSinglePhotoLayout.findViewById(R.id.dialog_text_message);
        mDownloadStatus = (TextView)mSinglePhotoLayout.findViewById(R.id.download_status);
        mCancelBtn = (ImageView)mSinglePhotoLayout.findViewById(R.id.button_cancel);
        mProgress = (ProgressBar)mSinglePhotoLayout.findViewById(R.id.progressBar_download);
        // Progress is always set as a whole percentage between 0 and 100.
        mProgress.setMax(100);
        mContext = mSinglePhotoLayout.getContext();
        
        if (mCancelBtn != null) {
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // The service extra is an array of ids. Here it holds just the current item's
                    // id field.
                    long[] video = new long[1];
                    video[0] = mAdapterPhotoItem.id;
                    
                    // ask the download service to cancel this video's download
                    Intent downloadIntent = new Intent(mContext, PhotoDownloadService.class);
                    downloadIntent.setPackage(mContext.getPackageName());
                    downloadIntent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 2);
                    downloadIntent.putExtra("com.galdador.mvp.extra.DOWNLOAD_IDS", video);
                    mContext.startService(downloadIntent);
                    
                    // The overlay is hidden as soon as the request is sent, without waiting on the
                    // service. The receiver is left registered.
                    hideView();
                }
            });
        }
    }
    
    public void showView() {
        
        if (mPingAreaView != null) {
            
            mPingAreaView.setVisibility(View.VISIBLE);
            
            mPingAreaView.setOnTouchListener(new View.OnTouchListener(){
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    
                    // Returning true consumes every touch on the pin area, so touches there are
                    // not passed on to other handlers while it is visible.
                    return true;
                }});
        }
    }
    
    public void hideView() {
        
        if (mPingAreaView != null) {
            
            mPingAreaView.setVisibility (View.GONE);
            // The bar is reset so the next showView starts from empty. The layout then restores
            // its menu for the current item.
            mProgress.setProgress(0);
            
            mSinglePhotoLayout.resetMenu((AdapterPhotoItem) mAdapterPhotoItem);
        }
    }
    
    public boolean isShowing() {
        
        // INVISIBLE still counts as showing. Only GONE, which hideView sets, counts as hidden.
        return (mPingAreaView != null && mPingAreaView.getVisibility() != View.GONE);
    }
    
    public void setAdaptPhotoItem(AdapterPhotoItem adaptPhotoItem) {
        mAdapterPhotoItem = adaptPhotoItem;
        
        // Example: an item from source 3 with objectId "x" is tracked by id, while the same item
        // from source 9, or with a null objectId, is tracked by componentId.
        if (adaptPhotoItem.source == 10
                || adaptPhotoItem.source == 9) {
            
            mItemID = adaptPhotoItem.componentId;
            
        } else if (adaptPhotoItem.objectId != null && !adaptPhotoItem.objectId.isEmpty()) {
            
            mItemID = adaptPhotoItem.id;
            
        } else {
            
            mItemID = adaptPhotoItem.componentId;
        }
        
        // Progress is measured against the size the item reports, not against any file on disk.
        mFileSize = mAdapterPhotoItem.size;
    }
    
    public void showStatus() {
        
        // Both status branches below set the running title and clear the size line. The receiver
        // registration at the end is skipped if one already exists.
        showView();
        
        if (mAdapterPhotoItem.status == 33
                || mAdapterPhotoItem.status == 16
                || mAdapterPhotoItem.status == 4
                || mAdapterPhotoItem.status == -1) {
            
            mTextMessage.setText(R.string.pin_video_title_running);
            mDownloadStatus.setText("");
            
        } else {
            
            mTextMessage.setText(R.string.pin_video_title_running);
            mDownloadStatus.setText("");
        }
        
        registerDownloadStatusReceiver();
    }
    
    public boolean checkIsDownloadStatus() {
        
        // isPined is called on the item before its status is read.
        mPhotoInfoHelper.isPined(mAdapterPhotoItem);
        
        boolean result = false;
        // Only status 2 or 4 shows the overlay and returns true. Any other status hides it and
        // returns false.
        if (mAdapterPhotoItem.status == 2
            || mAdapterPhotoItem.status == 4) {
            
            result = true;
            showStatus();
            
            //Sync the progress
            String pathName = mAdapterPhotoItem.localCopyPath;
            // If part of the file is already on disk, its length seeds the text and the bar, so
            // they show real progress before the first progress broadcast arrives.
            if (pathName != null) {
                
                File file = new File(pathName);
                
                if (file != null && file.exists()) {
                    
                    long downloadSize = file.length();
                    String before = Sys.getSizeString(mSinglePhotoLayout.getContext(), downloadSize);
                    String after = null;
                    after = Sys.getSizeString(mContext, mFileSize);
                    String downlStatus = before + " / " + after;
                    
                    mTextMessage.setText(R.string.pin_video_title_running);
                    mDownloadStatus.setText(downlStatus);
                    // Example: 300 of 1200 bytes gives (float)300 / 1200 * 100 = 25. The cast
                    // truncates, so 299 bytes shows 24.
                    mProgress.setProgress((int)(((float)downloadSize / mFileSize) * 100));
                }
            }
        }
        else {
            
            hideView();
        }
        
        return result;
    }
    
    public void registerDownloadStatusReceiver() {
        
        if (mDLStatusBroadcastReceiver == null) {
            
            mDLStatusBroadcastReceiver = new DLStatusBroadcastReceiver();
            // The filter comes from Sys with these two arguments. The completion broadcast
            // unregisters the receiver itself; otherwise unregisterDownloadStatusReceiver must be
            // called.
            mContext.registerReceiver(mDLStatusBroadcastReceiver, Sys.getTransmissionIntentFilter(1, 2));
        }
    }
    
    public void unregisterDownloadStatusReceiver() {
        
        if (mDLStatusBroadcastReceiver != null) {
            
            mContext.unregisterReceiver(mDLStatusBroadcastReceiver);
            // Clearing the field lets a later showStatus register a fresh receiver.
            mDLStatusBroadcastReceiver = null;
        }
    }
    
    private class DLStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (null != intent) {
                // A broadcast without this extra yields -1 and is ignored unless mItemID is also
                // -1.
                long trans_item_id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1);
                String transmission_action = intent.getAction();
                
                Log.i(LOG_TAG, "DownloadBroadcastReceiver: Receive download action = " 
                        + transmission_action + ", id = " + trans_item_id);
                
                // Broadcasts for any other transfer are dropped here, so every branch below acts
                // only on the tracked item.
                if (mItemID != trans_item_id)
                    return;
                
                if (transmission_action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS")) {
                    
                    long downloadSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0);
                    
                    // Progress is drawn only once a positive total size is known, which keeps the
                    // division below off zero.
                    if (mFileSize > 0L) {
                        
                        mTextMessage.setText(R.string.pin_video_title_running);
                        
                        //for (0M / 1.3M) string.
                        String before = Sys.getSizeString(mContext, downloadSize);
                        String after = Sys.getSizeString(mContext, mFileSize);
                        String downlStatus = before + " / " + after;
                        
                        mDownloadStatus.setText(downlStatus);
                        mProgress.setProgress((int)(((float)downloadSize / mFileSize) * 100));
                    }
                    
                } else if (transmission_action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE")) {
                    
                    // The player opens when the tracked id, row id or componentId, completes.
                    // setAdaptPhotoItem picks the row id for items with an objectId outside
                    // sources 9 and 10.
                    if (mItemID == trans_item_id) {
                        
                        // The receiver is removed before the player launches, so later broadcasts
                        // for the same id no longer reach this overlay.
                        unregisterDownloadStatusReceiver();
                        
                        hideView();
                        
                        mSinglePhotoLayout.launchVideoPlayer();
                    }
                    
                } else if (transmission_action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_START")) {
                }
            }
        }
    }
}

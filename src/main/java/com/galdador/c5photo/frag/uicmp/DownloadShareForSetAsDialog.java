/*
 * Shows a non-cancelable progress dialog for one download, driven entirely by broadcasts. While
 * started, it registers a receiver on the activity context saved in onAttach. A start broadcast
 * records the total size, each progress broadcast updates the size text and the bar, and the
 * complete broadcast dismisses the dialog. onStop clears the text and bar and unregisters the
 * receiver, so the next start begins blank. The cancel button runs the listener the caller passed
 * to newInstance.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.cloudbaselib.utility.Sys;

public class DownloadShareForSetAsDialog extends DialogFragment {

    private static final String TAG = "DownloadShareForSetAsDialog";
    View mRootView;
    Button mCancel;
    ProgressBar mProgress;
    TextView mTextView;

    /**
     * Back presses and outside touches are disabled in onCreateView, so this button and a
     * completion broadcast are the ways out of the dialog.
     */
    private View.OnClickListener mOnCancelListener;
    
    private long mItemID;
    /**
     * Stays zero until a start broadcast arrives; progress broadcasts are ignored while it is
     * zero, so no percentage is computed against a zero size.
     */
    private long mFileSize;
    private Context mContext;
    
    // Download status BroadcastReceiver
    private DLStatusBroadcastReceiver mDLStatusBroadcastReceiver;
    
    public static DownloadShareForSetAsDialog newInstance(View.OnClickListener CancelListener) {
        return new DownloadShareForSetAsDialog(CancelListener);
    }    
    
    public DownloadShareForSetAsDialog() {
    }

    private DownloadShareForSetAsDialog(View.OnClickListener l) {
        mOnCancelListener = l;
    }

    @Override
    public void onAttach(Activity activity) {
        setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        // Kept so the receiver is registered and unregistered on the same context.
        mContext = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_downloading, container, false);
        mTextView = (TextView)mRootView.findViewById(R.id.downloading_info);
        mCancel = (Button)mRootView.findViewById(R.id.dialog_cancel_button);
        mCancel.setOnClickListener(mOnCancelListener);

        mProgress = (ProgressBar)mRootView.findViewById(R.id.progressBar_download);
        mProgress.setMax(100);

        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog re-created by the framework has no cancel listener and no item to follow.
        if (mOnCancelListener == null) {
            dismiss();
            return;
        }
        registerDownloadStatusReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        mTextView.setText("");
        mProgress.setProgress(0);
        unregisterDownloadStatusReceiver();
    }

    public void registerDownloadStatusReceiver(){
    	// The null check means repeated calls register only one receiver. Unregistering resets the
    	// field, so the next start registers again.
    	if( mDLStatusBroadcastReceiver == null){
            mDLStatusBroadcastReceiver = new DLStatusBroadcastReceiver();
            mContext.registerReceiver(mDLStatusBroadcastReceiver, Sys.getTransmissionIntentFilter(1, 2));
        }
    }
    
    public void unregisterDownloadStatusReceiver() {
        if (mDLStatusBroadcastReceiver != null) {
        	mContext.unregisterReceiver(mDLStatusBroadcastReceiver);
        	mDLStatusBroadcastReceiver=null;
        }
    }
    
    private class DLStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            // Defaults to -1 when the extra is absent; the id is only logged.
            long id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1);
            String action = intent.getAction();

            Log.i(TAG, "DownloadBroadcastReceiver: Receive download action = " + action + ", id = " + id);

            if (action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS")) {
                long downloadSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0);
                if( mFileSize > 0 ){
                	String downlStatus = Sys.getSizeString(context, downloadSize) + " / " + Sys.getSizeString(context, mFileSize);
                    mTextView.setText(downlStatus);
                    // For example, 512 KB of a 2048 KB file gives 0.25 * 100 = 25 on the 0-100 bar
                    // set in onCreateView. The int cast truncates, so 99.9% shows as 99.
                    mProgress.setProgress((int)((float)downloadSize/mFileSize * 100.0f));
                }                    
            } else if (action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE")) {
            	dismiss();
            }else if(action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_START")){
            	// The start broadcast's transferred-size extra is taken as the file's total size
            	// for the progress math above.
            	mFileSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0);
            } 
        }
    }
}

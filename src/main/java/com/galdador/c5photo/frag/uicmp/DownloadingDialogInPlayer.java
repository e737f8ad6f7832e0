/*
 * Shows a dialog that cannot be canceled while the photo player downloads and pins one item, then
 * passes that item on when the download finishes. On start, the item is flagged for priority
 * pinning through the player's photo info helper. A broadcast receiver is then registered for
 * download start, progress and complete actions, and onStop unregisters it. The receiver matches
 * the item id, writes the percentage and pinned flag into the shared item, and posts a message to
 * the handler. The handler updates the bar and text, then finishes, keeps waiting or cancels.
 * setActivity and setDownloadItem must be called before the dialog starts.
 */
package com.galdador.c5photo.frag.uicmp;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5photo.R;
import com.galdador.c5photo.media.PhotoPlayer;
import com.galdador.c5photo.util.AcerShareManager;

import java.util.ArrayList;
import com.galdador.c5photo.util.Def;

public class DownloadingDialogInPlayer extends DialogFragment {

    TextView                                mTextView;
    Button                                  mCancel;
    ProgressBar                             mProgress;
    View                                    mRootView;
    private static final String             TAG = "DownloadingDialogInPlayer";

    private PhotoPlayer                     mActivity;
    private AdapterItem                     mDownloadItem;
    private Boolean[]                       mIsPinList;
    private PinStatusBroadcastReceiverInPlayer mPinStatusReceiver;

    private View.OnClickListener            mOnCancelListener;

    /**
     * totalCount is fixed at 1 by checkDownloadList, and finishConut counts completions seen by
     * the handler, reset to 0 on each start; together they form the "(n/total)" part of the text.
     */
    int totalCount;
    int finishConut;
    /**
     * Chooses the finish path: true hands the item to mAddToAlbumListener (skipped if none is
     * set), false opens share mode on the player.
     */
    boolean mIsAddToAlbum = false;
    AcerShareManager.OnAddToAlbumListener mAddToAlbumListener;
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds this
     * fragment. Only message MSG_UPDATE_PIN_ITEM, sent by the receiver below, is acted on.
     */
    private Handler   mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Def.MSG_UPDATE_PIN_ITEM:
                L.d("DownloadingDialog", "item id = " + mDownloadItem.id + ", status =" +
                        ((AdapterItem) mDownloadItem).status + ", progress = " + mDownloadItem.percentage);
                // The bar shows percentage × 10 against a max of 100; the completion broadcast
                // sets percentage to 10, which shows 100.
                setDialogInfo(mDownloadItem.percentage * 10);
                // Finishing needs both pined (set by the receiver when status is not 33) and
                // status 8; with totalCount 1 the first such message dismisses the dialog and
                // passes a one-item list on, and the clamp keeps the count from passing the total.
                if (mDownloadItem.pined && ((AdapterItem) mDownloadItem).status == 8) {
                    setDialogInfo(100);
                    finishConut++;
                    finishConut = finishConut > totalCount ? totalCount : finishConut;
                    if (finishConut == totalCount) {
                        dismiss();
                        ArrayList<AdapterItem> selectedList = new ArrayList<AdapterItem>();
                        selectedList.add(mDownloadItem);
                        if (mIsAddToAlbum) {
                            if (mAddToAlbumListener != null) {
                                mAddToAlbumListener.onDownloadFinished(selectedList);
                            }
                        } else {
                            mActivity.enterAcerShareMode(selectedList);
                        }
                    }
                } else if (((AdapterItem) mDownloadItem).status == 33
                        || ((AdapterItem) mDownloadItem).status == 8
                        || ((AdapterItem) mDownloadItem).status == 2
                        || ((AdapterItem) mDownloadItem).status == 4) {
                    // still in a valid state, keep waiting
                } else {
                    // A status outside 33, 8, 2 and 4 ends the wait: the cancel listener runs with
                    // the cancel button as its view, as if it had been pressed, then an error
                    // toast shows.
                    mOnCancelListener.onClick(mCancel);
                    Toast.makeText(mActivity, R.string.psn_action_error, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * The player makes instances through this factory, which stores the cancel listener.
     */
    public static DownloadingDialogInPlayer newInstance(View.OnClickListener CancelListener) {
        return new DownloadingDialogInPlayer(CancelListener);
    }

    private DownloadingDialogInPlayer(View.OnClickListener clickListener) {
        mOnCancelListener = clickListener;
    }

    /**
     * No-arg constructor for framework re-creation; such an instance has no listener, activity or
     * item, and onStart dismisses it when it finds no activity.
     */
    public DownloadingDialogInPlayer() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The style is set before super.onAttach so that it is in place when the dialog is built.
        this.setStyle(R.style.dialog_noborder, R.style.dialog_noborder);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_downloading, container, false);

        mTextView = (TextView) mRootView.findViewById(R.id.downloading_info);

        mCancel = (Button) mRootView.findViewById(R.id.dialog_cancel_button);
        // Cancel uses only the listener given to newInstance; the handler's error path also calls
        // it with this button.
        mCancel.setOnClickListener(mOnCancelListener);

        mProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar_download);
        mProgress.setMax(100);

        // The back key cannot cancel the dialog either, so it closes through the cancel button or
        // the handler.
        getDialog().setCancelable(false);
        // The dialog can't be canceled by touching outside
        getDialog().setCanceledOnTouchOutside(false);

        return mRootView;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public AdapterItem getDownloadItem() {
        return mDownloadItem;
    }

    /**
     * Must be set before onStart; the receiver and the handler both read and write this same
     * object.
     */
    public void setDownloadItem(AdapterItem downloadItem) {
        mDownloadItem = downloadItem;
    }

    public void setActivity(PhotoPlayer activity) {
        this.mActivity = activity;
    }

    public void setIsAddToAlbum(boolean isAddToAlbum) {
        mIsAddToAlbum = isAddToAlbum;
    }

    public boolean getIsAddToAlbum() {
        return mIsAddToAlbum;
    }

    public void setAddToAlbumListener(AcerShareManager.OnAddToAlbumListener listener) {
        mAddToAlbumListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog re-created by the framework has none of its collaborators set.
        if (mActivity == null) {
            dismiss();
            return;
        }
        startDownload();
    }

    @Override
    public void onStop() {
        // Matches the registerReceiver in startDownload, which runs on every onStart.
        if (mPinStatusReceiver != null)
            mActivity.unregisterReceiver(mPinStatusReceiver);
        super.onStop();
    }

    private void checkDownloadList() {
        // Only one item is handled, so the total is set to 1 before setDialogInfo reads it.
        totalCount = 1;
        // Flags the item for priority pinning through the player's helper before the receiver
        // starts listening.
        mActivity.getPhotoInfoHelper().setPriorityItemPinState(mDownloadItem,true);
    }

    private void startDownload() {
        checkDownloadList();
        setDialogInfo(0);
        // The receiver holds the same item and handler, so its writes are what handleMessage
        // reads.
        mPinStatusReceiver = new PinStatusBroadcastReceiverInPlayer(mActivity, mDownloadItem, mHandler);
        mActivity.registerReceiver(mPinStatusReceiver, mPinStatusReceiver.getItemViewFilter());
        finishConut = 0;
    }

    private void setDialogInfo(int currentProgress) {
        mProgress.setProgress(currentProgress);
        // For example, progress 70 with finishConut 0 and totalCount 1 reads "70% (1/1)".
        String text = currentProgress + "% (" + (finishConut + 1) + "/" + totalCount + ")";
        mTextView.setText(text);
    }

    /**
     * Filters download broadcasts down to the one item, updates that item in place and signals the
     * dialog's handler.
     */
    class PinStatusBroadcastReceiverInPlayer extends BroadcastReceiver {
        PhotoPlayer mPhotoPlayer;
        AdapterItem mDownloaditem;
        private Handler mHandler;

        public PinStatusBroadcastReceiverInPlayer(PhotoPlayer photoPlayer, AdapterItem Downloaditem, Handler handler) {
            mPhotoPlayer = photoPlayer;
            mHandler = handler;
            mDownloaditem = Downloaditem;
        }

        public IntentFilter getItemViewFilter() {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE");
            intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_PHOTO_START");
            intentFilter.addAction("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // check item id
            long id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1);
            // A broadcast without the id extra gets the default -1 and is dropped, as are
            // broadcasts for other items or any broadcast when no handler was given.
            if ((id != -1) && (mHandler != null) && id == mDownloaditem.id) {
                if ("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE".equals(action)) {
                    mDownloaditem.percentage = 10;
                } else if ("com.galdador.mvp.action.DOWNLOAD_PHOTO_START".equals(action)) {
                    mDownloaditem.percentage = 0;
                } else if ("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS".equals(action)) {
                    int transferPercent = intent.getIntExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", 0);
                    // An unchanged progress value returns early, so no pin-state update and no
                    // message follow.
                    if (mDownloaditem.percentage == transferPercent) {
                        L.w(TAG, "download progress do not need to update.");
                        return;
                    } else {
                        L.d(TAG, "download progress need to update.");
                        mDownloaditem.percentage = transferPercent;
                    }
                }
                // The item must be an AdapterPhotoItem for this cast; after the call, pined is
                // derived from status, and any value but 33 counts as pinned.
                mPhotoPlayer.updatePinState((AdapterPhotoItem) mDownloaditem);
                mDownloaditem.pined = ((AdapterItem) mDownloaditem).status != 33 ? true
                        : false;
                mHandler.sendEmptyMessage(Def.MSG_UPDATE_PIN_ITEM);
            }
        }
    }
}

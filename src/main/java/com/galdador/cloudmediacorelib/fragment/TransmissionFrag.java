/*
 * Shows one transfer queue, download or upload, as chosen by the direction in the fragment
 * arguments, in a list the user can pause, resume or cancel. onAttach and onCreate set up the
 * activity, app type, adapter and managers. onStart attaches mHandler, builds the thumbnail
 * downloader and registers a broadcast receiver, and onStop undoes those steps in the reverse
 * direction. TransmissionDataManager fills mQueueItemList through mHandler: a count message first
 * sizes the list, then item batches fill its slots. Broadcasts then update each item's progress
 * and status. The field mProcessPos is shared by the handler, the receivers and the stop-one
 * listener to track the item currently being worked on.
 */
package com.galdador.cloudmediacorelib.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.c5photo.util.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.c5photo.util.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;
import com.galdador.cloudmediacorelib.ui.QueueListAdapter;
import com.galdador.cloudmediacorelib.utility.TransmissionDataManager;

import java.util.ArrayList;

/**
 * Objective of this class is to provide a uniform UI for user to manage
 * download/upload queue.
 */
public class TransmissionFrag extends Fragment implements FragUtils {
    private final String TAG = "TransmissionFrag";
    private UploadBroadcastReceiver mUploadBroadcastReceiver;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
    /**
     * Backing list shared with the adapter. Slots can hold null placeholders until a batch message
     * fills them. onDestroy sets it to null.
     */
    private ArrayList<QueueItem> mQueueItemList;
    private View mView;
    private ListView mListView;
    private TransmissionFragActivity mActivity;
    /**
     * First visible position seen by the last onScroll call, compared with the new one to find the
     * scroll direction.
     */
    private int mLastVisibleItem = 0;
    /**
     * Set only by onScroll. At its initial 0 it matches neither code, so ensureDLVisibleItem takes
     * its non-130 branch until the first scroll.
     */
    private int mScrollDirection;
    private ImageDownloader mImageDownloader;
    /**
     * Timestamp of the current ImageDownloader, given both to ImageDLCallback.setToken and to each
     * callback, so callbacks can be tied to the downloader that created them.
     */
    private long mTimeToken;
    /**
     * Filled in onStart from attachFragInfo, and compared in handler case 6300 with the id carried
     * by the message.
     */
    private long mCloudPCId;
    private QueueListAdapter mQueueListAdapter;
    private PinManager mPinManager;
    private UploadManager mUploadManager;
    /**
     * Index of the item treated as in progress. onStart resets it to -1, meaning unset. Batch
     * messages, receivers, findQueueItem and the stop-one listener move it.
     */
    private int mProcessPos;
    /**
     * Captured in onCreate only when mIsMusicPhone is false. That matches the scroll listener,
     * which restores it and is only installed in the same case.
     */
    private int mUIThreadPriority;
    private int mDirection;
    /**
     * Set in onDestroy so that messages still delivered afterwards are ignored by mHandler.
     */
    private boolean mResReleased;
    private TransmissionDataManager mDataManager;
    private int mAppType;
    private boolean mIsMusicPhone;
    /**
     * True when the whole queue has been paused and a resume-all is offered. It is mirrored to the
     * adapter and the action bar icon, and for uploads it is stored in the upload-resume
     * preference.
     */
    private boolean mCanResumeAll;
    private boolean mHasAccount;
    private int mAlbumFramResId;
    private int mAlbumCoverResId;
    /**
     * Thumbnail sizes below are in density-independent units and are multiplied by the screen
     * density in createImageDownloader.
     */
    private static final float THUMB_MID_HEIGHT_TABLET = 126F;
    private static final float THUMB_MID_WIDTH_TABLET = 126F;
    private static final float MIN_PHONE_PHOTO_ITEM_THUMB_SIZE = 50F;
    private static final float DEFAULR_PHONE_PHOTO_ITEM_THUMB_SIZE = 148F;

    /**
     * Internal action names that getDownloadReceiverAction maps the per-media download broadcasts
     * onto, so one receiver branch serves music, video and photo.
     */
    private final static String ACTION_DOWNLOAD_PROGRESS = "com.galdador.mvplib.action.ACTION_DOWNLOAD_PROGRESS";
    private final static String ACTION_DOWNLOAD_COMPLETE = "com.galdador.mvplib.action.ACTION_DOWNLOAD_COMPLETE";
    private final static String ACTION_DOWNLOAD_START = "com.galdador.mvplib.action.ACTION_DOWNLOAD_START";
    private final static String ACTION_DOWNLOAD_GET_PAUSED_BY_USER = "com.galdador.mvplib.action.ACTION_DOWNLOAD_GET_PAUSED_BY_USER";

    /**
     * When either argument is null it logs and returns -1. Otherwise it hands topFragHandler to
     * the activity and returns the activity's cloud PC id, which onStart keeps in mCloudPCId. The
     * casts throw ClassCastException for any activity that is not a TransmissionFragActivity.
     */
    @Override
    public Long attachFragInfo(FragmentActivity fragmentActivity, Handler topFragHandler) {
        Long cloudPCId;
        if (null == fragmentActivity || null == topFragHandler) {
            Log.e(TAG, "attachFragInfo() error, null input parameter, return CLOUD_INVALID_MEDIA_SERVER_ID");
            cloudPCId = -1L;
        } else {
            ((TransmissionFragActivity) fragmentActivity).setTopFragHandler(topFragHandler);
            cloudPCId = ((TransmissionFragActivity) fragmentActivity).getCloudPCId();
        }
        return cloudPCId;
    }

    /**
     * Returns -1 in both branches. Only the non-null path clears the handler from the activity.
     */
    @Override
    public Long detachFragInfo(FragmentActivity fragmentActivity, Handler topFragHandler) {
        Long cloudPCId;
        if (null == fragmentActivity || null == topFragHandler) {
            Log.e(TAG, "detachFragInfo() error, null input parameter, return CLOUD_INVALID_MEDIA_SERVER_ID");
            cloudPCId = -1L;
        } else {
            ((TransmissionFragActivity) fragmentActivity).clearTopFragHandler(topFragHandler);
            cloudPCId = -1L;
        }
        return cloudPCId;
    }

    @Override
    public void sdcardStatusChanged(String path) {

    }

    /**
     * Re-applies the adapter's layout and album drawables and redraws the rows. It relies on
     * onCreateView having already set mListView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateListItemUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host type leaves mActivity null, and later calls such as
        // mActivity.getCcdiClient() in onCreate depend on it.
        mActivity = (context instanceof TransmissionFragActivity) ? (TransmissionFragActivity) context : null;
        if (null == mActivity) {
            Log.e(TAG, "mActivity is null.");
        }
        // App type from the package name. It selects the drawables, the thumbnail downloader setup
        // and the broadcast filter later on.
        mAppType = Sys.getAppType(context.getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResReleased = false;
        // Arguments must be present and carry the direction. Value 1 drives the PinManager
        // branches and value 2 the UploadManager branches.
        mDirection = getArguments().getInt("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION");
        // True only on a phone with app type 0. In that case no thumbnail trigger listener, scroll
        // listener or priority capture is set up.
        mIsMusicPhone = Sys.isPhone(mActivity) && 0 == mAppType;
        if (!mIsMusicPhone) {
            mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        }
        mQueueItemList = new ArrayList<QueueItem>();
        mQueueListAdapter = new QueueListAdapter(mActivity, mQueueItemList, mStopOneClickListener, mIsMusicPhone ? null
                : mDownloadListener);
        // The manager receives mHandler, so its results arrive as handler messages 1 and 0.
        mDataManager = new TransmissionDataManager(mActivity, mActivity.getCcdiClient(), mHandler, mAppType);
        mDataManager.onCreate(mActivity);

        // Sign-in state at creation time, compared in onResume to detect a change.
        mHasAccount = Sys.isSignedInAcerCloud(mActivity);

        // Only the manager for the current direction is created; the other stays null, which the
        // later null checks rely on.
        if (1 == mDirection) {
            mPinManager = new PinManager(mActivity);
        } else if (2 == mDirection) {
            mUploadManager = new UploadManager(mActivity);
            NetworkUtility network = new NetworkUtility(mActivity);
            // Uploads are resumed at creation only when a network connection is present and the
            // user has not paused them.
            if (network.isNetworkConnected() && !PreferencesManager.getBoolean(getActivity().getApplicationContext(), "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", false)) {
                mUploadManager.resumeAllUpload();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        mView = inflater.inflate(R.layout.main_transmission_frag, container, false);

        mListView = (ListView) mView.findViewById(R.id.id_transmission_content_listView);
        mListView.setAdapter(mQueueListAdapter);
        mListView.setOnScrollListener(mIsMusicPhone ? null : mListViewScrollListener);
        // Must run before updateListItemUI so the adapter receives the resolved drawable ids
        // instead of zeros.
        setAlbumResId();
        updateListItemUI();

        // The activity's stop-all and pause/resume-all buttons act through this fragment's
        // listeners.
        if (null != mActivity) {
            mActivity.setStopAllBtnClickListener(mStopAllClickListener);
            mActivity.setResumeAllBtnClickListener(mPauseResumeAllClickListener);
        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The data manager is started before the handler is attached and the fetch begins in
        // onResume.
        mDataManager.onStart();

        mCloudPCId = attachFragInfo(mActivity, mHandler);
        FragComponent.setTopFragment(this);

        // Reset so that the next item batch can mark the first item with status 4 as in progress.
        mProcessPos = -1;
        createImageDownloader();

        // Receivers are registered only when the activity reports no change for the stored cloud
        // PC id.
        if (!mActivity.checkCloudPcIdChange(mCloudPCId)) {
            registerTransmissionReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when the sign-in state differs from the one captured in onCreate. The fetch, the
        // resume logic and the title update then do not run.
        if (!mActivity.isSignInStatusChanged(mHasAccount)) {
            startFetchData();

            if (1 == mDirection && null != mPinManager) {
                // For downloads only the query is issued here, and its return value is ignored.
                // mCanResumeAll for downloads is set in the receiver's paused-by-user branch.
                mPinManager.getIsPausedByUser();
            } else if (2 == mDirection && null != mUploadManager) {
            	// A false or missing preference means uploads were not paused by the user, so all
            	// uploads are resumed.
            	mCanResumeAll = PreferencesManager.getBoolean(getActivity().getApplicationContext(), "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", false);
            	if (!mCanResumeAll) {
                    mUploadManager.resumeAllUpload();
            	}
                mQueueListAdapter.setResumeAll(mCanResumeAll);
            } else {
                Log.e(TAG, "mPinManager/mUploadManager is null");
            }
            mActivity.setActionTitle(mDirection);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart in reverse. The downloader is finalized and dropped so the next onStart
        // builds a new one with a fresh token.
        mDataManager.onStop();
        detachFragInfo(mActivity, mHandler);
        unregisterTransmissionReceiver();
        if (null != mImageDownloader) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mDataManager.onDestroy();
        // The flag is set before purging so that messages already in flight are ignored. Messages
        // 6300 and 6301 are not removed here, but the flag covers them.
        mResReleased = true;
        mHandler.removeMessages(3003);
        mHandler.removeMessages(1);
        mHandler.removeMessages(0);
        mQueueItemList.clear();
        // After this, startFetchData's null check keeps late calls from reaching the manager.
        mDataManager = null;
        mQueueItemList = null;
    }

    /**
     * Called from onResume and again when a download completes with status 8, which reloads the
     * whole queue.
     */
    private void startFetchData() {
        if (null != mDataManager) {
            mDataManager.startFetchData(mDirection);
        }
    }

    /**
     * Does nothing on an empty queue. The flag is flipped first, so a new value of false means
     * resume and true means pause.
     */
    private View.OnClickListener mPauseResumeAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mQueueItemList.size() > 0) {
                mCanResumeAll = !mCanResumeAll;
                if (!mCanResumeAll) {

                    if (1 == mDirection && null != mPinManager) {
                        mPinManager.resumeAllDownload();
                    } else {
                        // The upload branch stores the new flag so that onCreate, onResume and
                        // receiver registration read the same paused state.
                        PreferencesManager.putBoolean(getActivity().getApplicationContext(), "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", mCanResumeAll);
                        mUploadManager.resumeAllUpload();
                    }
                } else {

                    if (1 == mDirection && null != mPinManager) {
                        mPinManager.pauseAllDownload(true);
                    } else {
                        PreferencesManager.putBoolean(getActivity().getApplicationContext(), "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", mCanResumeAll);
                        mUploadManager.pauseAllUpload();
                    }
                    // Applied only when pausing. Items that are null or have status 2 keep their
                    // status.
                    setAllQueueItemsStatus(4);

                }
                // The adapter, the rows and the action bar icon are refreshed from the new flag in
                // both directions.
                mQueueListAdapter.setResumeAll(mCanResumeAll);
                mListView.invalidateViews();
                updateActionBarFuncitons();
            }
        }
    };
    private View.OnClickListener mStopAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mQueueItemList.size() > 0) {
                // Cancel-all asks for confirmation first. Only the positive button changes
                // anything.
                final QuestionDialog dialog = new QuestionDialog(mActivity);
                if (1 == mDirection) {
                    dialog.setDialogTitle(R.string.cancel_downloading);
                    dialog.setDialogMessage(R.string.cancel_all_download);
                } else {
                    dialog.setDialogTitle(R.string.cancel_uploading);
                    dialog.setDialogMessage(R.string.cancel_all_upload);
                }
                dialog.setDialogNegativeButtonText(R.string.no);
                dialog.setDialogPositiveButtonText(R.string.yes);
                dialog.setPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Cancelling clears the paused state as well, so the adapter no longer
                        // shows resume controls.
                        mCanResumeAll = false;
                        mQueueListAdapter.setResumeAll(mCanResumeAll);
                        if (1 == mDirection && null != mPinManager) {
                            mPinManager.cancelAllDownload();
                        } else if (2 == mDirection && null != mUploadManager) {
                            mUploadManager.cancelAllUpload();
                        } else {
                            Log.e(TAG, "mPinManager/mUploadManager is null");
                        }

                        // The list is emptied locally at once instead of waiting for a new fetch,
                        // and the empty view and hidden buttons are set directly.
                        mQueueItemList.clear();
                        mQueueListAdapter.notifyDataSetChanged();
                        showNoQueueItemWrapper(View.VISIBLE);

                        mActivity.setStopAllBtnVisibility(View.GONE);
                        mActivity.setPauseResumeBtnVisibility(View.GONE);
                    }
                });
                dialog.show();
            }
        }
    };

    private View.OnClickListener mStopOneClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The row position is read from the clicked view's tag.
            int longPressPos = (Integer) view.getTag();

            // Keeps mProcessPos on the same item after an earlier row is removed. For example,
            // with mProcessPos 5, removing row 2 makes it 4. Removing the row at mProcessPos
            // leaves it on the item that shifts into that slot.
            if (longPressPos < mProcessPos) {
                mProcessPos--;
            }

            QueueItem queueItem = (QueueItem) mQueueItemList.get(longPressPos);
            if (1 == mDirection && null != mPinManager) {
                mPinManager.addItemUnpinRequest(queueItem);
            } else if (2 == mDirection && null != mUploadManager) {
                mUploadManager.cancelUploadItem(queueItem);
            } else {
                Log.e(TAG, "mPinManager/mUploadManager is null");
            }
            // The row is removed after the manager call, because the manager is given the
            // QueueItem and not the position.
            mQueueItemList.remove(longPressPos);
            updateViews();
        }
    };

    /**
     * Requests one row's thumbnail. It skips the request when no downloader exists, when the
     * position is out of range or when the slot is still a null placeholder. It always returns
     * false.
     */
    private final QueueListAdapter.onTriggerDownloadListener mDownloadListener = new QueueListAdapter.onTriggerDownloadListener() {
        public boolean onTriggerDownload(int position) {

            if (null != mImageDownloader && position < mQueueItemList.size()) {
                QueueItem queueItem = mQueueItemList.get(position);
                if (null != queueItem) {
                    int src = 2;
                    // The callback is given the current token and mHandler, whose case 3003
                    // accepts a QueueItem with its position.
                    ImageDLCallback dlCallback = new ImageDLCallback(queueItem, position, mTimeToken, mHandler);

                    mImageDownloader.download(queueItem.thumbUrl, queueItem.objectId, 0, dlCallback, src);
                }
            }

            return false;
        }
    };
    private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // While the list moves, the UI thread runs at display priority. When it stops, the
            // saved priority is restored and thumbnails for the settled window are requested.
            if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {

                ensureDLVisibleItem(view);
                android.os.Process.setThreadPriority(mUIThreadPriority);

            } else {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

            }
        }

        // First visible position at which off-screen bitmaps were last released.
        private int mLastCleanPos = 0;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ArrayList<? extends ImageDLItem> dlItemList = mQueueItemList;
            if (dlItemList != null && !dlItemList.isEmpty()) {
                if (mLastVisibleItem != firstVisibleItem) {

                    // 130 means scrolling down, 33 scrolling up
                    mScrollDirection = mLastVisibleItem < firstVisibleItem ? 130 : 33;
                    // Bitmaps are released only after the view moves more than a screenful from
                    // the last release. For example, with 10 visible rows, a last release at 0 and
                    // the first visible row now at 11, the distance is 11 > 10, so bitmaps outside
                    // 11..20 are cleared and 11 is recorded.
                    int clearDist = Math.abs(mLastCleanPos - firstVisibleItem);
                    if (clearDist > visibleItemCount) {
                        mLastCleanPos = firstVisibleItem;
                        ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, dlItemList);
                    }
                    if (null != mImageDownloader) {
                        // The bound is the leading edge in the scroll direction: the first visible
                        // row when moving down, and the row just past the visible range when
                        // moving up.
                        mImageDownloader
                                .setBoundPos(mScrollDirection == 130 ? firstVisibleItem : firstVisibleItem + visibleItemCount,
                                        mScrollDirection);
                    }
                }

                mLastVisibleItem = firstVisibleItem;
            }
        }

        // Requests thumbnails for the visible rows plus a prefetch margin on the side the list was
        // moving toward, in the order they will come into view.
        private void ensureDLVisibleItem(AbsListView view) {
            ArrayList<? extends ImageDLItem> dlItemList = mQueueItemList;

            if (dlItemList != null && !dlItemList.isEmpty() && null != mImageDownloader) {
                int sPos = view.getFirstVisiblePosition(), mEndPos = dlItemList.size() - 1, ePos = view.getLastVisiblePosition();
                int bufPrefetchSize = 150;
                int visibleSize = ePos - sPos;
                // The margin splits a 150-row budget. For example, with rows 20..29 visible,
                // visibleSize is 9 and prefetchSize is 70.
                int prefetchSize = (bufPrefetchSize - visibleSize) / 2;

                // Called before the new window is queued.
                mImageDownloader.finish();

                if (130 == mScrollDirection) {
                    if (sPos < 0) {
                        sPos = 0;
                    }
                    // Downward example: rows 20..29 with margin 70 give 20..99, clamped to the
                    // last list index.
                    ePos += prefetchSize;
                    if (ePos > mEndPos) {
                        ePos = mEndPos;
                    }

                    for (int pos = sPos; pos <= ePos; pos++) {
                        mDownloadListener.onTriggerDownload(pos);
                    }
                } else {
                    if (ePos >= mEndPos) {
                        ePos = mEndPos;
                    }
                    // Upward example: rows 20..29 with margin 70 give sPos -50, clamped to 0, so
                    // rows 29 down to 0 are requested.
                    sPos -= prefetchSize;
                    if (sPos < 0) {
                        sPos = 0;
                    }
                    for (int pos = ePos; pos >= sPos; pos--) {

                        mDownloadListener.onTriggerDownload(pos);

                    }
                }
            }
        }

    };

    /**
     * Handles messages 1 and 0 from the data manager, 3003 for a decoded thumbnail, 6300 for a
     * cloud PC id check and 6301 for a forced activity restart.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            // Don't do anything, if activity is going to die
            if (!mResReleased) {

                switch (msg.what) {
                case 1: {
                    int type = msg.arg1;
                    int queueLength = msg.arg2;

                    if (type == 6072) {

                        int size = mQueueItemList.size();

                        // A type 6072 count message resizes mQueueItemList to queueLength, the queue length
                        // before any items arrive. Growing pads the list with null placeholders,
                        // which case 0 fills in later. Shrinking drops entries from the end and
                        // releases their bitmaps. For example, with size 5 and queueLength 8, three nulls
                        // are appended. With size 5 and queueLength 2, sz is -3, so the loop runs for i =
                        // -3, -2, -1 and removes three items.
                        if (queueLength != size) {
                            int sz = queueLength - size;

                            if (sz > 0) {
                                for (int i = 0; i < sz; i++) {
                                    mQueueItemList.add(null);
                                }
                            } else {
                                for (int i = sz; i < 0; i++) {
                                    QueueItem qi = mQueueItemList.remove(mQueueItemList.size() - 1);
                                    ImageDLItem.cleanBitmap(qi);
                                }
                            }
                        }
                        // Runs even when the size did not change, so the empty view and the action
                        // buttons always follow the count.
                        updateViews();
                    }
                }
                    break;
                // arg2 is the start slot and obj is the batch. The batch is written only if the
                // earlier count message already made the list long enough. For example, with size
                // 8, start 4 and 3 items, slots 4..6 are filled, while start 6 with 3 items is
                // dropped.
                case 0: {
                    int queueType = msg.arg1;

                    if (queueType == 6072) {
                        int start = msg.arg2;
                        @SuppressWarnings("unchecked")
                        ArrayList<QueueItem> queueItemList = (ArrayList<QueueItem>) msg.obj;
                        if (null != queueItemList) {
                            int size = queueItemList.size();
                            if (mQueueItemList.size() >= start + size) {

                                for (int i = 0; i < size; i++) {
                                    int pos = start + i;
                                    QueueItem queueItem = queueItemList.get(i);
                                    mQueueItemList.set(pos, queueItem);
                                    // Only the first item with status 4 in arrival order becomes
                                    // the in-progress item while mProcessPos is unset.
                                    if (-1 == mProcessPos && 4 == queueItem.status) {
                                        mProcessPos = pos;
                                    }
                                }
                                updateViews(start, size);
                            }
                        }
                        // Defaults to the first row when no status-4 item was seen. This also
                        // happens when the batch was dropped or null.
                        if (-1 == mProcessPos) {
                            mProcessPos = 0;
                        }
                    }
                }
                    break;
                case 3003:
                    QueueItem queueItem = (QueueItem) msg.obj;
                    int position = msg.arg1;

                    int firstPos = mListView.getFirstVisiblePosition();
                    int lastPos = mListView.getLastVisiblePosition();

                    // The bitmap is set only for a row still on screen whose thumbnail view and
                    // live bitmap both exist. A recycled bitmap cannot be drawn, and rows off
                    // screen may have been rebound to other items.
                    if (position >= firstPos && position <= lastPos && position < mQueueItemList.size()
                            && queueItem.imageThumbnail != null && queueItem.bitmap != null && !queueItem.bitmap.isRecycled()) {

                        queueItem.imageThumbnail.setImageBitmap(queueItem.bitmap);
                    }
                    break;
                case 6300:
                    // obj must be a Long. The activity restarts only when it differs from the id
                    // stored in onStart.
                    long token = (Long) msg.obj;
                    if (mCloudPCId != token) {
                        mActivity.restartActivity();
                    }
                    break;
                case 6301:
                    // Restarts unconditionally whenever the activity is set.
                    if (mActivity != null) {
                        mActivity.restartActivity();
                    }
                    break;

                }

            }

        }
    };

    /**
     * Registers only the receiver for the current direction. The null check prevents a second
     * registration of the same receiver.
     */
    private void registerTransmissionReceiver() {

        if (1 == mDirection) {
            if (mDownloadBroadcastReceiver == null) {
                mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
                mActivity.registerReceiver(mDownloadBroadcastReceiver, Sys.getTransmissionIntentFilter(1, mAppType));
            }
        } else if (2 == mDirection) {
            if (mUploadBroadcastReceiver == null) {
                mUploadBroadcastReceiver = new UploadBroadcastReceiver();
                // The upload path reloads the paused flag here, because upload broadcasts are
                // interpreted against it.
                mCanResumeAll = PreferencesManager.getBoolean(getActivity().getApplicationContext(), "com.galdador.acermvplib.PREFERENCE_UPLOAD_RESUME", false);
                // Downloads use a filter for the app type, while uploads always use the filter for
                // type 0.
                mActivity.registerReceiver(mUploadBroadcastReceiver, Sys.getTransmissionIntentFilter(2, 0));
            }
        }
    }

    private void unregisterTransmissionReceiver() {

        if (1 == mDirection) {
            if (mDownloadBroadcastReceiver != null) {
                // The field is cleared so the next onStart registers a new receiver.
                mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
                mDownloadBroadcastReceiver = null;
            }
        } else if (2 == mDirection) {
            if (mUploadBroadcastReceiver != null) {
                mActivity.unregisterReceiver(mUploadBroadcastReceiver);
                mUploadBroadcastReceiver = null;
            }
        }

    }

    private void showNoQueueItemWrapper(int visibility) {

        View NoQueueBackgroundView = mView.findViewById(R.id.no_queue_item_wrapper);

        if (null != NoQueueBackgroundView) {
            if (2 == mDirection) {
                // The upload queue shows the upload icon in the empty view, while downloads keep
                // the layout's default image.
                ImageView iv = (ImageView) NoQueueBackgroundView.findViewById(R.id.img_no_queue_item);
                if (null != iv) {
                    iv.setImageResource(R.drawable.ic_upload_queue);
                }
            }
            NoQueueBackgroundView.setVisibility(visibility);
        }
    }

    /**
     * Resets the action buttons first. Pause/resume and stop-all are shown again only when the
     * list has rows, with the icon taken from mCanResumeAll.
     */
    private void updateActionBarFuncitons() {

        mActivity.resetActionButtons();
        if (mQueueItemList != null && mQueueItemList.size() > 0) {
            mActivity.setPauseResumeBtnVisibility(View.VISIBLE);
            mActivity.updatePauseResumeIcon(mCanResumeAll);
            mActivity.setStopAllBtnVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a downloader only when none exists. Each build stamps a new token both globally and
     * in mTimeToken. App type 0 gets one only on tablets, and other unlisted app types get none,
     * which leaves thumbnail requests as no-ops.
     */
    private void createImageDownloader() {

        boolean isTablet = Sys.isTablet(mActivity);

        switch (mAppType) {

        case 0:
            if (isTablet && null == mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader = new ImageDownloader(mActivity, true, 0,
                        1, 1);
                // For example, at density 1.5 the tablet music thumbnail is 189 by 189 pixels.
                mImageDownloader.setThumbResolutionSize((int)(THUMB_MID_WIDTH_TABLET * Graphic.getDensity(mActivity)),
                        (int)(THUMB_MID_HEIGHT_TABLET * Graphic.getDensity(mActivity)));
                mImageDownloader.setThumbCropType(2);
            }
            break;
        case 1:
            if (null == mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader = new ImageDownloader(mActivity, true, 1, 1,
                        5);
            }
            break;
        case 2:
            if (null == mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader = new ImageDownloader(mActivity, true, 2, 1,
                        1);
                // Tablets use the smaller size. For example, at density 2 the size is 100 pixels
                // on a tablet and 296 on a phone.
                int itemMinThumbSize = (int)((isTablet ? MIN_PHONE_PHOTO_ITEM_THUMB_SIZE : DEFAULR_PHONE_PHOTO_ITEM_THUMB_SIZE) * Graphic.getDensity(mActivity));
                mImageDownloader.setThumbResolutionSize(itemMinThumbSize, itemMinThumbSize);
            }
            break;
        }

    }

    /**
     * The adapter receives both drawable ids from setAlbumResId. mListView must already exist.
     */
    private void updateListItemUI() {
        if (mQueueListAdapter != null) {
            mQueueListAdapter.setLayoutRes();
            mQueueListAdapter.setAlbumDefaultResId(mAlbumFramResId, mAlbumCoverResId);
        }
        mListView.invalidateViews();
    }

    private void setAlbumResId() {
        switch (mAppType) {
        case 0:
            // On a music phone both slots use the same action bar drawable. App types not listed
            // leave both ids at 0.
            mAlbumFramResId = (mIsMusicPhone ? R.drawable.actionbar : R.drawable.ic_download_queue_music_frame);
            mAlbumCoverResId = (mIsMusicPhone ? R.drawable.actionbar : R.drawable.ic_download_queue_music_default);
            break;
        case 1:
            mAlbumFramResId = R.drawable.ic_download_queue_video_frame;
            mAlbumCoverResId = R.drawable.ic_download_queue_video_default;
            break;
        case 2:
            mAlbumFramResId = R.drawable.ic_download_queue_photo_frame;
            mAlbumCoverResId = R.drawable.ic_download_queue_photo_default;
            break;
        }
    }

    /**
     * Redraws only if the updated range can reach the visible rows. For example, with rows 10..19
     * visible, a batch at 0 of size 5 is skipped, while one at 8 of size 5 redraws.
     */
    private void updateViews(int position, int size) {
        int firstPos = mListView.getFirstVisiblePosition();
        int lastPos = mListView.getLastVisiblePosition();
        if ((position < firstPos && position + size < firstPos) || (position > lastPos && position + size > lastPos)) {
            return;
        }
        mListView.invalidateViews();
    }

    private void updateViews() {
        // An empty queue cannot stay paused, so the flag is cleared together with showing the
        // empty view.
        if (mQueueItemList.size() == 0) {
        	mCanResumeAll = false;
            mQueueListAdapter.setResumeAll(mCanResumeAll);
            showNoQueueItemWrapper(View.VISIBLE);
        } else {
            showNoQueueItemWrapper(View.GONE);
        }
        mQueueListAdapter.notifyDataSetChanged();

        updateActionBarFuncitons();
    }

    private void setAllQueueItemsStatus(int status) {

        for (QueueItem queueItem : mQueueItemList) {
            // Placeholders are skipped, and items with status 2 keep their status.
            if (null != queueItem && 2 != queueItem.status) {
                queueItem.status = status;
            }
        }
    }

    class UploadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is used when the broadcast carries no item id.
            long id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1);
            String action = intent.getAction();
            Log.e(TAG, "UploadBroadcastReceiver: Receive download action = " + action + ", id = " + id);

            if (action.equals("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE")) {
                boolean result = intent.getBooleanExtra("com.galdador.mvplib.EXTRA_UPLOAD_RESULT", false);
                // Completion is applied to the item at mProcessPos, not looked up by id. Success
                // removes it, which moves the next item into that slot. Failure marks it 16 and
                // advances mProcessPos.
                if (mQueueItemList != null && mProcessPos >= 0 && mQueueItemList.size() > mProcessPos) {
                    QueueItem item = mQueueItemList.get(mProcessPos);
                    if (item != null) {
                        if (result == true) {
                            mQueueItemList.remove(item);
                            updateViews();
                        } else {
                            item.status = 16;
                            mProcessPos++;
                            mListView.invalidateViews();
                        }
                    }
                }
            } else if (action.equals("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS")) {
                if (mQueueItemList != null) {
                    // Progress is matched by id, which also moves mProcessPos to that row.
                    QueueItem item = findQueueItem(id);
                    if (item != null) {
                        item.downloadSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0);
                        item.status = 2;
                        mListView.invalidateViews();
                    }
                }
            } else if (!action.equals("com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_START")) {
                Log.e(TAG, "UploadBroadcastReceiver: This is an invalid action...");
            }
        }
    }

    class DownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", -1);
            String action = intent.getAction();
            // Folds the music, video and photo variants into one internal action before matching.
            action = getDownloadReceiverAction(action);
            Log.e(TAG, "DownloadBroadcastReceiver: Receive download action = " + action + ", id = " + id);

            if (action.equals(ACTION_DOWNLOAD_PROGRESS)) {
                if (mQueueItemList != null) {
                    QueueItem item = findQueueItem(id);
                    if (item != null) {
                        item.downloadSize = intent.getLongExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", 0);
                        item.status = 2;
                        mListView.invalidateViews();

                    } else {
                        Log.w(TAG, "item = " + item);
                    }
                } else {
                    Log.w(TAG, "mQueueItemList = " + mQueueItemList);
                }

            } else if (action.equals(ACTION_DOWNLOAD_COMPLETE)) {
                // Download complete
                int status = intent.getIntExtra("com.galdador.mvp.extra.DOWNLOAD_STATUS", -1);
                Log.i(TAG, "DownloadBroadcastReceiver: status = " + status);

                if (mQueueItemList != null) {
                    QueueItem item = findQueueItem(id);
                    if (item != null) {
                        // While the queue is paused, item status is left alone so the status 4 set
                        // by pause-all remains on screen.
                        if (!mCanResumeAll) {
                            item.status = status;
                        }

                        // Status 8 reloads the whole queue from the data manager instead of
                        // editing the row. Status 16 advances mProcessPos past the row.
                        if (status == 8) {
                            startFetchData();
                        } else if (status == 16) {
                            mProcessPos++;
                            mListView.invalidateViews();
                        } else if (status == 4) {
                            mListView.invalidateViews();
                        }
                    } else {
                        Log.w(TAG, "item = " + item);
                    }
                } else {
                    Log.w(TAG, "mQueueItemList = " + mQueueItemList);
                }
            } else if (action.equals(ACTION_DOWNLOAD_START)) {

            } else if (action.equals(ACTION_DOWNLOAD_GET_PAUSED_BY_USER)) {
                boolean isPausedByUser = intent.getBooleanExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", false);
                if (!isPausedByUser) {
                    if (null != mPinManager) {
                        mPinManager.resumeAllDownload();
                    } else {
                        Log.e(TAG, "mPinManager is null");
                    }
                }
                // The broadcast's value becomes the paused flag. When it is false, all downloads
                // are resumed first.
                mCanResumeAll = isPausedByUser;
                mQueueListAdapter.setResumeAll(mCanResumeAll);
                mListView.invalidateViews();
                updateActionBarFuncitons();
            } else {
                Log.w(TAG, "DownloadBroadcastReceiver: This is an invalid action...");
            }
        }
    }

    /**
     * Linear search by id that also moves mProcessPos to the match. mProcessPos is first reset to
     * 0 if it is unset or past the end. The item is cleared on each miss, so null is returned when
     * nothing matches. For example, with ids 7, 9, 3, a search for 9 returns row 1 and sets
     * mProcessPos to 1.
     */
    private QueueItem findQueueItem(long itemId) {
        int size = mQueueItemList.size();
        QueueItem item = null;
        int pos;

        if ((-1 == mProcessPos) || (mProcessPos >= size)) {
            mProcessPos = 0;
        }

        for (pos = 0; pos < size; pos++) {
            item = mQueueItemList.get(pos);
            if (item != null && itemId == item.id) {
                break;
            }
            item = null;
        }

        if (null != item) {
            mProcessPos = pos;
        }

        return item;
    }

    /**
     * Maps each of nine per-media action strings onto one of four internal actions. Any other
     * action is returned unchanged and reaches the receiver's invalid-action branch.
     */
    private String getDownloadReceiverAction(String action) {
        String act = action;
        if (action.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_PROGRESS")
                || action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_PROGRESS")
                || action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_PROGRESS")) {
            act = ACTION_DOWNLOAD_PROGRESS;
        } else if (action.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_COMPLETE") || action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_COMPLETE")
                || action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_COMPLETE")) {
            act = ACTION_DOWNLOAD_COMPLETE;
        } else if (action.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_START") || action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_START")
                || action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_START")) {
            act = ACTION_DOWNLOAD_START;
        } else if (action.equals("com.galdador.mvp.action.DOWNLOAD_MUSIC_GET_PAUSED_BY_USER") || action.equals("com.galdador.mvp.action.DOWNLOAD_VIDEO_GET_PAUSED_BY_USER")
                || action.equals("com.galdador.mvp.action.DOWNLOAD_PHOTO_GET_PAUSED_BY_USER")) {
            act = ACTION_DOWNLOAD_GET_PAUSED_BY_USER;
        }
        return act;
    }
}

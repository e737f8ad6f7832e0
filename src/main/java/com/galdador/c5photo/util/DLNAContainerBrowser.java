/*
 * Drives paged browsing, searching, preview walks and per-container album updates against a remote
 * DLNA service, and tracks progress in a small state machine held in mCurrentState. Each prepare
 * method builds a fresh parameter set, clears the matching content table and asks the service to
 * stop with a new token. startBrowse must then be called with that same token to begin the
 * prepared operation. continueBrowse receives each page result and either requests the next page
 * of PROCESS_STEPS items or ends the run and moves on to album updates. Preview runs on a worker
 * thread that browses one container at a time, waking on each result, while outcomes reach the
 * owner as numbered messages on the shared Handler.
 */
package com.galdador.c5photo.util;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.ContainerItem;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.service.IDlnaService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class DLNAContainerBrowser {
    private static final String TAG = "DLNAContainerBrowser";
    /**
     * Values for mCurrentState. A PREPARE state is left only through startBrowse with the matching
     * token, and the two album states gate updateAlbum.
     */
    private static final int STATE_UNCONNECT = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_PREPARE_BROWSE = 3;
    private static final int STATE_BROWSING = 4;
    private static final int STATE_PREPARE_BROWSE_PREVIEW = 5;
    private static final int STATE_BROWSING_PREVIEW = 6;
    private static final int STATE_PREPARE_SEARCH = 7;
    private static final int STATE_SEARCHING = 8;
    private static final int STATE_UPDATE_ALBUM = 9;
    private static final int STATE_ALBUM_UPDATING = 10;

    /**
     * Page size for main browse and search requests; a page that returns at least this many items
     * means another page is requested.
     */
    public static final int PROCESS_STEPS = 20;
    private IDlnaService mDlnaService = null;
    private Handler mHandler = null;
    private DBManager mDBManager;
    /**
     * mOldParam keeps the main browse parameters while a preview replaces mCurParam, so
     * onPreviewFinish can resume at the saved startingIndex.
     */
    private DlnaBrowseParam mCurParam;
    private DlnaBrowseParam mOldParam;
    private int mCurrentState;
    /**
     * startBrowse acts only when given this exact value, then resets it to 0, so a second call
     * with the same token does nothing.
     */
    private int mStopToken;

    /**
     * Containers for a preview started with an array; used only when mCurParam.containerID is
     * null.
     */
    private String[] mPreviewList;
    private PreviewBrowser mPreviewBrowser;
    private String mMediaType;

    /**
     * Containers waiting for an album update, and those already sent; an ID in either one is not
     * queued again by addToUpdateQueue.
     */
    private Queue<String> mAlbumUpdateQueue = new LinkedList<String>();
    private Set<String> mAlbumUpdateDoneSet = new LinkedHashSet<String>();
    private String mAlbumUpdateId;
    /**
     * Set when a preview starts during a main browse, so onPreviewFinish resumes that browse
     * instead of going to album updates.
     */
    private boolean mRestartProgress;

    /**
     * Starts unconnected, so serchDevice returns false until setDlnaService is called.
     */
    public DLNAContainerBrowser(Handler handler, DBManager dbMgr) {
        mHandler = handler;
        mDBManager = dbMgr;
        mCurrentState = STATE_UNCONNECT;
        mAlbumUpdateQueue = new LinkedList<String>();
        mAlbumUpdateDoneSet = new LinkedHashSet<String>();
    }

    public void setDlnaService(IDlnaService service) {
        mDlnaService = service;
        mCurrentState = STATE_CONNECTED;
    }

    /**
     * Runs finish, then drops the album collections; finish checks both for null, so a later call
     * to finish still works.
     */
    @Override
    public void finalize() {
        finish();
        mAlbumUpdateQueue = null;
        mAlbumUpdateDoneSet = null;
    }

    /**
     * Resets all browse state and stops the preview thread. The parameters are cleared under the
     * TAG lock, which the preview thread also holds while it reads mCurParam, so the thread sees
     * null and returns instead of browsing with a cleared set.
     */
    public void finish() {
        if (mAlbumUpdateQueue != null)
            mAlbumUpdateQueue.clear();
        if (mAlbumUpdateDoneSet != null)
            mAlbumUpdateDoneSet.clear();
        if (mPreviewList != null) {
            mPreviewList = null;
        }
        synchronized (TAG) {
            mCurParam = null;
            mOldParam = null;
        }
        mMediaType = null;
        mAlbumUpdateId = null;
        mRestartProgress = false;
        clearPreviewThread();
    }

    /**
     * Removes any pending preview-finished message (4012) so a stale result is not delivered, then
     * interrupts the thread and notifies it in case it is blocked in wait().
     */
    private void clearPreviewThread() {
        mHandler.removeMessages(4012);
        if (mPreviewBrowser != null && mPreviewBrowser.isAlive()) {
            mPreviewBrowser.interrupt();
            synchronized (mPreviewBrowser) {
                mPreviewBrowser.notify();
            }
        }
        mPreviewBrowser = null;
    }

    /**
     * Returns false when no service has been set or the remote call fails; a null service is
     * caught as NullPointerException and also gives false.
     */
    public boolean serchDevice(boolean clearDevice) {
        boolean isSuccess = true;
        try {
            if (mCurrentState == STATE_UNCONNECT) {
                isSuccess = false;
            } else {
                mDlnaService.searchDevices(clearDevice);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Searching device fails" + e.toString());
            isSuccess = false;
        } catch (NullPointerException e) {
            Log.i(TAG, "mDlnaService is null@ThreadEvent");
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Main browse writes into table 0 and pages through PROCESS_STEPS items at a time.
     */
    public void prepareBrowse(String device, String container) {
        mCurParam = new DlnaBrowseParam();
        mCurParam.tableId = 0;
        mDBManager.clearContentTable(mCurParam.tableId);
        mCurParam.requestedCount = PROCESS_STEPS;
        mCurrentState = STATE_PREPARE_BROWSE;
        setParmAndStopService(device, container);
    }

    public void preparePreviewBrowse(String device, String container, String mediaType) {
        preparePreviewBrowseParam(device, container, mediaType);
    }

    public void preparePreviewBrowse(String device, String[] container, String mediaType) {
        if (container != null) {
            mPreviewList = container;
            preparePreviewBrowseParam(device, null, mediaType);
        }
    }

    /**
     * A preview started during a main browse saves that browse first. Preview uses table 1 and
     * requestedCount 0; with an array the container is null, and startBrowse then falls back to
     * mPreviewList.
     */
    private void preparePreviewBrowseParam(String device, String container, String mediaType) {
        if (mCurrentState == STATE_BROWSING) {
            mOldParam = mCurParam;
            mRestartProgress = true;
        }
        mCurParam = new DlnaBrowseParam();
        mCurParam.tableId = 1;
        mDBManager.clearContentTable(mCurParam.tableId);
        mCurParam.requestedCount = 0;
        mCurrentState = STATE_PREPARE_BROWSE_PREVIEW;
        mMediaType = mediaType;
        setParmAndStopService(device, container);
    }

    /**
     * Search results go to table 4 and page like a main browse.
     */
    public void prepareSearch(String device, String container, String searchCriteria) {
        mCurParam = new DlnaBrowseParam();
        mCurParam.tableId = 4;
        mDBManager.clearContentTable(4);
        mCurParam.requestedCount = PROCESS_STEPS;
        mCurParam.searchCriteria = searchCriteria;
        mCurrentState = STATE_PREPARE_SEARCH;
        setParmAndStopService(device, container);
    }

    /**
     * Fills in the device and container and resets the index before the remote call, so mCurParam
     * holds the new values even when the call fails. The token is the low 32 bits of the current
     * time in milliseconds.
     */
    private void setParmAndStopService(String device, String container) {
        try {
            mCurParam.deviceId = device;
            mCurParam.containerID = container;
            mCurParam.startingIndex = 0;
            mCurParam.sortCriteria = null;
            mStopToken = (int) System.currentTimeMillis();
            mDlnaService.stopBrowserContent(mStopToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.i(TAG, "mDlnaService is null@ThreadEvent");
        }
    }

    public void stopPreview() {
        if (mPreviewBrowser != null && mPreviewBrowser.isAlive()) {
            mPreviewBrowser.interrupt();
        }
    }

    /**
     * Starts whatever was prepared and clears its table again. With no preparation pending,
     * message 4009 is sent. A preview with neither a container nor a list returns early, leaving
     * the state at STATE_BROWSING_PREVIEW with no thread running.
     */
    public void startBrowse(int token) {
        if (mStopToken == token) {
            mDBManager.clearContentTable(mCurParam.tableId);
            mStopToken = 0;
            if (mCurrentState == STATE_PREPARE_BROWSE) {
                mCurrentState = STATE_BROWSING;
                browseContainer();
            } else if (mCurrentState == STATE_PREPARE_BROWSE_PREVIEW) {
                mCurrentState = STATE_BROWSING_PREVIEW;
                clearPreviewThread();
                if (mCurParam.containerID != null) {
                    mPreviewBrowser = new PreviewBrowser(mCurParam.containerID);
                } else if (mPreviewList != null) {
                    mPreviewBrowser = new PreviewBrowser(mPreviewList);
                } else {
                    return;
                }
                mPreviewBrowser.start();
            } else if (mCurrentState == STATE_PREPARE_SEARCH) {
                mCurrentState = STATE_SEARCHING;
                searchContainer();
            } else {
                mHandler.sendEmptyMessage(4009);
            }
        }
    }

    /**
     * Handles one page result. With PROCESS_STEPS 20, a count of 20 at startingIndex 0 moves the
     * index to 20 and requests the next page, while a count of 7 ends the run: a main browse
     * switches to album updates and both browse and search send 4011. A count above 0 first sends
     * 4000. Search ignores the table id but skips negative counts. A preview result on table 1
     * only wakes the preview thread, which then reads the table itself.
     */
    public void continueBrowse(int count, int TableId) {
        boolean isBrowsing = (mCurrentState == STATE_BROWSING && TableId == 0);
        boolean isPreviewBrowser = (mCurrentState == STATE_BROWSING_PREVIEW && TableId == 1);
        boolean isSearching = (mCurrentState == STATE_SEARCHING && count >= 0);
        if (isBrowsing || isPreviewBrowser || isSearching) {
            if (isBrowsing || isSearching) {
                if (count > 0)
                    mHandler.sendEmptyMessage(4000);
                if (count >= PROCESS_STEPS) {
                    mCurParam.startingIndex += PROCESS_STEPS;
                    if (isBrowsing)
                        browseContainer();
                    else if (isSearching)
                        searchContainer();
                } else {
                    if (isBrowsing) {
                        mCurrentState = STATE_UPDATE_ALBUM;
                        updateAlbum(false);
                    }
                    mHandler.sendEmptyMessage(4011);
                }
            } else {
                if (mPreviewBrowser != null && mPreviewBrowser.isAlive()) {
                    synchronized (mPreviewBrowser) {
                        mPreviewBrowser.notify();
                    }
                }
            }
        }
    }

    public void onPreviewFinish() {
        // Resumes the saved main browse by requesting again the page at the saved startingIndex,
        // which was stopped when the preview began.
        if (mRestartProgress) {
            mRestartProgress = false;
            mCurrentState = STATE_BROWSING;
            mCurParam = mOldParam;
            browseContainer();
        } else {
            // With no interrupted main browse to resume, the end of a preview leads straight into
            // album updates.
            mCurrentState = STATE_UPDATE_ALBUM;
            updateAlbum(false);
        }
    }

    /**
     * Requests one page with the current parameters; a null service or null parameter set shows up
     * as NullPointerException, which is caught and logged.
     */
    private void browseContainer() {
        try {
            mDlnaService.browserContent(mCurParam.deviceId, mCurParam.containerID,
                    mCurParam.startingIndex, mCurParam.requestedCount, mCurParam.sortCriteria,
                    mCurParam.tableId);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.i(TAG, "mDlnaService is null@ThreadEvent");
        }
    }

    /**
     * Like browseContainer but adds the search criteria and does not pass a table id.
     */
    private void searchContainer() {
        try {
            mDlnaService.searchContent(mCurParam.deviceId, mCurParam.containerID,
                    mCurParam.searchCriteria, mCurParam.startingIndex, mCurParam.requestedCount,
                    mCurParam.sortCriteria);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.i(TAG, "mDlnaService is null@ThreadEvent");
        }
    }

    /**
     * Queues a container only once; if the browser is already idle in STATE_UPDATE_ALBUM, the
     * update is sent at once.
     */
    public void addToUpdateQueue(String conainID) {
        if (!mAlbumUpdateQueue.contains(conainID) && !mAlbumUpdateDoneSet.contains(conainID)) {
            mAlbumUpdateQueue.add(conainID);
            updateAlbum(false);
        }
    }

    /**
     * ID of the container whose album update was sent last.
     */
    public String getUpdatedAlbumId() {
        return mAlbumUpdateId;
    }

    /**
     * Sends one queued update at a time. It runs when idle in STATE_UPDATE_ALBUM, or when
     * onCallBack is true while an update is in flight, so a caller passing true after each result
     * works through the queue. The ID is marked done before the remote call, so a failed call is
     * not retried. Device and table come from mCurParam.
     */
    public void updateAlbum(boolean onCallBack) {
        boolean isReady = ((onCallBack && mCurrentState == STATE_ALBUM_UPDATING) || mCurrentState == STATE_UPDATE_ALBUM);
        if (isReady && !mAlbumUpdateQueue.isEmpty()) {
            try {
                mCurrentState = STATE_ALBUM_UPDATING;
                mAlbumUpdateId = mAlbumUpdateQueue.poll();
                mAlbumUpdateDoneSet.add(mAlbumUpdateId);
                mDlnaService.updateContainerAlbum(mCurParam.deviceId, mAlbumUpdateId,
                        mCurParam.tableId);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.i(TAG, "mDlnaService is null@ThreadEvent");
            }
        }
    }

    /**
     * One browse or search request; startingIndex advances by PROCESS_STEPS per full page.
     */
    private class DlnaBrowseParam {
        public String deviceId;
        public String containerID;
        public String searchCriteria;
        public int startingIndex; // Item index offset
        public int requestedCount;
        public String sortCriteria;
        public int tableId;
    }

    /**
     * Walks containers breadth-first on its own thread, collecting item database IDs and queueing
     * every child container it finds.
     */
    private class PreviewBrowser extends Thread {
        private long mLastDbPos;
        private Queue<String> mPreviewContainerQueue = new LinkedList<String>();
        private ArrayList<Long> mPreviewItemId;

        public PreviewBrowser(String container) {
            mPreviewContainerQueue.add(container);
            mPreviewItemId = new ArrayList<Long>();
        }

        public PreviewBrowser(String[] container) {
            for(String string : container) {
                mPreviewContainerQueue.add(string);
            }
            mPreviewItemId = new ArrayList<Long>();
        }

        @Override
        public void run() {
            // An empty queue ends the walk and hands the collected item IDs to the Handler as
            // message 4012.
            while (!isInterrupted()) {
                if(mPreviewContainerQueue.isEmpty()){
                    Message msg = mHandler.obtainMessage(4012, mPreviewItemId);
                    mHandler.sendMessage(msg);
                    return;
                }
                // The browse request and the wait happen while holding this thread's monitor.
                // continueBrowse must take the same monitor to notify, so the wake-up cannot
                // arrive before the thread is waiting.
                synchronized (this) {
                    // Same lock as finish, so mCurParam cannot be cleared between the null check
                    // and the browse.
                    synchronized (TAG) {
                        if(mCurParam == null)
                            return;
                        mCurParam.containerID = mPreviewContainerQueue.poll();
                        browseContainer();
                    }

                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // An interrupt during the wait ends the walk without reading the table.
                if (isInterrupted())
                    return;

                // Reads table 1 rows for the media type. Rows whose id is above mLastDbPos count
                // as new: containers are queued for a later pass and plain items are added to the
                // result list.
                ArrayList<ContainerItem> previewItems = mDBManager.getContentDbId(mMediaType, 1);
                if (previewItems != null) {
                    int leng = previewItems.size();
                    for (int i = 0; i < leng; i++) {
                        ContainerItem c = previewItems.get(i);
                        long id = (Long) c.getId();
                        if (id > mLastDbPos) {
                            if (c.isContainer()) {
                                DlnaContainer cnt = mDBManager.getContainer(mMediaType, id, 1);
                                if (cnt != null && mPreviewContainerQueue != null) {
                                    mPreviewContainerQueue.add(cnt.getContainerId());
                                } else {
                                    L.i(TAG, "cnt" + (cnt == null) + ",mPreviewContainerQueue:"
                                            + (mPreviewContainerQueue == null));
                                }
                            } else {
                                mPreviewItemId.add(id);
                            }
                        }
                    }
                    // The number of rows read becomes the threshold for the next pass.
                    mLastDbPos = leng;
                }
            }
        }
    }
}

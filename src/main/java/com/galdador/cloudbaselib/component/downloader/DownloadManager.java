package com.galdador.cloudbaselib.component.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdador.cloudbaselib.component.database.DownloadDBManager;

import java.util.ArrayList;

/**
 * Client side of the app's DownloadService. A request is recorded in the download database as
 * waiting, then handed to the service, which downloads it (or copies it, for an item already
 * pinned) and reports through broadcasts.
 * <p>
 * Service commands (extra DOWNLOAD_ACTION): 2 cancel the ids in DOWNLOAD_IDS, 3 queue again every
 * download not finished, 5 add the single
 * task in DOWNLOAD_REQ_DATA (destination path, URL, task id, task action, HTTP flag) under
 * DOWNLOAD_ID, 6 announce a task list, 11 stop the current download and drop the queue.
 */
public class DownloadManager {

    private static final String DOWNLOAD_SERVICE_CLASS = "com.galdador.cloudmediacorelib.service.DownloadService";

    private static final String EXTRA_DOWNLOAD_ACTION = "com.galdador.mvp.extra.DOWNLOAD_ACTION";
    private static final String EXTRA_DOWNLOAD_ID = "com.galdador.mvp.extra.DOWNLOAD_ID";
    private static final String EXTRA_DOWNLOAD_IDS = "com.galdador.mvp.extra.DOWNLOAD_IDS";
    private static final String EXTRA_DOWNLOAD_REQ_DATA = "com.galdador.mvp.extra.DOWNLOAD_REQ_DATA";
    private static final String EXTRA_DOWNLOAD_TASKID = "com.galdador.mvp.extra.DOWNLOAD_TASKID";
    private static final String EXTRA_DOWNLOAD_TASKITEMS = "com.galdador.mvp.extra.DOWNLOAD_TASKITEMS";
    private static final String EXTRA_DOWNLOAD_APPTYPE = "com.galdador.mvp.extra.DOWNLOAD_APPTYPPE";
    private static final String EXTRA_DOWNLOAD_HTTP_COUNT = "com.galdador.mvp.extra.DOWNLOAD_HTTP_COUNT";

    private static final int ACTION_CANCEL = 2;
    private static final int ACTION_RESUME_ALL = 3;
    private static final int ACTION_ADD_TASK = 5;
    private static final int ACTION_UPDATE_TASK_LIST = 6;
    private static final int ACTION_STOP = 11;

    /**
     * One download job. The task action is 0 for a plain download not tracked in a task list;
     * isHttpDownload is false for an item that is already on the device and only copied.
     */
    public static class DownloadRequest {
        public long mDownloadID = -1;
        public boolean isHttpDownload = true;
        private String mDownloadUrl;
        private String mDestinationPath;
        private String mDownloadTaskID;
        private int mTaskAction = 0;

        public DownloadRequest() {
        }

        public String getDownloadUrl() {
            return mDownloadUrl;
        }

        public void setDownloadUrl(String url) {
            mDownloadUrl = url;
        }

        public String getDestinationPath() {
            return mDestinationPath;
        }

        public void setDestinationPath(String path) {
            mDestinationPath = path;
        }

        public String getDownloadTaskID() {
            return mDownloadTaskID;
        }

        public void setDownloadTaskID(String taskId) {
            mDownloadTaskID = taskId;
        }

        public int getTaskAction() {
            return mTaskAction;
        }

        public void setTaskAction(int action) {
            mTaskAction = action;
        }
    }

    private final Context mContext;
    private final DownloadDBManager mDBManager;

    public DownloadManager(Activity activity) {
        mContext = activity;
        mDBManager = new DownloadDBManager(activity);
    }

    /**
     * Records the request as a waiting download of the task and starts it; returns its download
     * id, or -1 when it could not be recorded.
     */
    public long enqueue(DownloadRequest request, String taskId) {
        if (request == null) {
            return -1;
        }
        if (taskId != null) {
            request.setDownloadTaskID(taskId);
        }
        long id = mDBManager.insertItem(request.getDownloadUrl(), request.getDestinationPath(),
                request.getDownloadTaskID());
        if (id < 0) {
            return -1;
        }
        request.mDownloadID = id;
        ArrayList<String> data = new ArrayList<String>();
        data.add(request.getDestinationPath());
        data.add(request.getDownloadUrl());
        data.add(request.getDownloadTaskID());
        data.add(String.valueOf(request.getTaskAction()));
        data.add(String.valueOf(request.isHttpDownload));
        Intent intent = createServiceIntent(ACTION_ADD_TASK);
        intent.putExtra(EXTRA_DOWNLOAD_ID, id);
        intent.putStringArrayListExtra(EXTRA_DOWNLOAD_REQ_DATA, data);
        mContext.startService(intent);
        return id;
    }

    public void cancel(long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        Intent intent = createServiceIntent(ACTION_CANCEL);
        intent.putExtra(EXTRA_DOWNLOAD_IDS, ids);
        mContext.startService(intent);
    }

    /**
     * Tells the service a task of count items is coming, needDownloadCount of them over HTTP.
     */
    public void setParamToDownloadService(String taskId, int count, int needDownloadCount, int appType) {
        Intent intent = createServiceIntent(ACTION_UPDATE_TASK_LIST);
        intent.putExtra(EXTRA_DOWNLOAD_TASKID, taskId);
        intent.putExtra(EXTRA_DOWNLOAD_TASKITEMS, count);
        intent.putExtra(EXTRA_DOWNLOAD_APPTYPE, appType);
        intent.putExtra(EXTRA_DOWNLOAD_HTTP_COUNT, needDownloadCount);
        mContext.startService(intent);
    }

    /**
     * The storage the downloads are written to is gone: the running download is marked failed and,
     * when anything is pending, the service stops it and drops its queue.
     */
    public void actionSdcardRemoved() {
        boolean pending = mDBManager.getPendingCount() > 0;
        mDBManager.setAllRunningToFailed();
        if (pending) {
            mContext.startService(createServiceIntent(ACTION_STOP));
        }
    }

    /**
     * Starts again the downloads not finished yet, if there are any.
     */
    public void resumeAllDownloads() {
        if (!mDBManager.getNotDownloadedItems().isEmpty()) {
            mContext.startService(createServiceIntent(ACTION_RESUME_ALL));
        }
    }

    private Intent createServiceIntent(int action) {
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), DOWNLOAD_SERVICE_CLASS);
        intent.putExtra(EXTRA_DOWNLOAD_ACTION, action);
        return intent;
    }
}

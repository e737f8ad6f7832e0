/*
 * Runs in the background to watch for newly shared photos and for contact changes. onCreate starts
 * the CcdiClient SDK, and a successful init callback opens an event queue and builds a
 * PhotoShareManager. When the shared-with-me dataset reports it is in sync, one debounced query
 * thread fetches the shared files and compares them with an in-memory map keyed by comp id. A
 * notification is posted when any new id appears. Separately, if contact permission was granted at
 * creation, a content observer queues contact URIs for a worker thread that reloads the contact
 * list. onDestroy de-initialises the SDK and tears down the observer.
 */
package com.galdador.c5photo.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.R;
import com.galdador.c5photo.activity.MainActivity;
import com.galdador.c5photo.util.AcerShareManager;

import igware.gvm.pb.CcdiRpc.SharedFilesQueryObject;
import igware.protobuf.RpcLayerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CcdEventService extends Service {
    private static final String TAG = "CcdEventService";
    
    public static final String EXTRA_ACTION_SHARE_NOTIFICATION = "com.galdador.c5photo.service.EXTRA_ACTION";
    public static final String EXTRA_INTENT_FROM_ACER_SHARE_NOTIFICATION = "com.galdador.c5photo.service.EXTRA_INTENT_FROM_ACER_SHARE_NOTIFICATION";
    
    private CcdiClient mCcdiClient;
    private PhotoShareManager mShareManager = null;
    
    /**
     * Written by initShareManager, which runs on the SDK callback and on the query thread. It is
     * read by ensureInited before any query runs.
     */
    private AtomicBoolean isInited;
    /**
     * The debounce signal: the sync event sets it, the query thread's wait loop clears it, and
     * finishSWMQueryThread reads it to decide whether the thread must query again.
     */
    private AtomicBoolean isDatasetEventQueued;
    
    /**
     * The map lives as long as the service. The first query after creation finds every id new, so
     * a non-empty result then always posts a notification.
     */
    private HashMap<Long, SharedFilesQueryObject> mSWMContentMap; // SharedWithMe map 
    
    private SWMQueryThread mSWMQueryThread = null;
    
    /**
     * A fixed id, so a later share notification replaces the earlier one instead of stacking.
     */
    private static int AcerShareNotificationID = 2;
    private ContactObserver mContactObserver;
    private Queue<Uri> mContactUriQueue;
    
    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
        isInited = new AtomicBoolean(false);
        isDatasetEventQueued = new AtomicBoolean(false);
        
        mSWMContentMap = new HashMap<Long, SharedFilesQueryObject>();
        
        mCcdiClient = new CcdiClient(this.getApplicationContext());
        try {
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            Log.e(TAG, "ccdiClient initSDK() AcerCloudIllegalArgumentException: " 
                    + e.getMessage());
        } catch (AcerCloudIllegalStateException e) {
            Log.e(TAG, "ccdiClient initSDK() AcerCloudIllegalStateException: " 
                    + e.getMessage());
        } 
        super.onCreate();

        // The queue must exist before the observer is registered, because onChange and stop both
        // lock on it.
        mContactUriQueue = new LinkedList<Uri>();
        registerContactObserver();
    }

    /**
     * Permission is checked only here, at creation. If it is missing, no observer is ever created
     * and unregisterContactObserver does nothing.
     */
    private void registerContactObserver() {
        // do nothing if contact permission is not granted.
        if(ContextCompat.checkSelfPermission(this , Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;

        if (mContactObserver == null) {
            // With a null Handler, onChange is delivered directly on a binder thread. That is why
            // all queue access is synchronized.
            mContactObserver = new ContactObserver(null);
            getApplicationContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        }
    }

    private void unregisterContactObserver() {

            // Unregistering first stops new URIs from arriving before stop() interrupts the worker
            // and empties the queue.
            if (mContactObserver != null) {
                getContentResolver().unregisterContentObserver(mContactObserver);
                mContactObserver.stop();
                mContactObserver = null;
            }
    }
    
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            Log.i(TAG, "initial ccdiclient result:" + result);
            // Only a result of 0 leads to the event queue and the share manager. Otherwise
            // isInited stays false and the query thread's ensureInited keeps retrying
            // initShareManager.
            if(result == 0) {
                try {
                    // If createEventQueue throws, initShareManager is skipped here; no sync events
                    // arrive, so no query thread starts to build it later either.
                    mCcdiClient.createEventQueue(mOnCcdiClientEventCallbackListener);
                    initShareManager();
                } catch (RpcLayerException e) {
                    Log.e(TAG, "ccdiClient createEventQueue() RpcLayerException: " 
                            + e.getMessage());
                } catch (AcerCloudIllegalArgumentException e) {
                    Log.e(TAG, "ccdiClient createEventQueue() AcerCloudIllegalArgumentException: " 
                            + e.getMessage());
                } catch (AcerCloudIllegalStateException e) {
                    Log.e(TAG, "ccdiClient createEventQueue() AcerCloudIllegalStateException: " 
                            + e.getMessage());
                }
            }
        }
    };
    
    private boolean initShareManager() {
        try {
            mShareManager = new MediaObjectBuilder(this.getApplicationContext())
                                .setCcdiClient(mCcdiClient)
                                .setTitleId("0000000602000002") // C5Photo Title ID
                                .buildPhotoShareManager();
            Log.i(TAG, "Init() success");
        } catch (AcerCloudIllegalStateException e) {
            Log.e(TAG, "Init() exception: " + e.getMessage());
            mShareManager = null;
        }
        // The flag mirrors whether the builder produced a manager, so ensureInited can retry after
        // a failed build.
        isInited.set((mShareManager != null));
        return isInit();
    }
    
    private boolean isInit() {
        return isInited.get();
    }
    
    /**
     * Of all these callbacks, only onSyncStatusChange does any work; the rest are left empty.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {
        @Override
        public void onDeviceConnectionChange(long deviceId, int connectionType, int state)
                throws RemoteException { }

        @Override
        public void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException { }

        @Override
        public void onDriveConnectionChange(long driveId, int connectionState, int connectionType)
                throws RemoteException { }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException { }

        @Override
        public void onDriveStatusChange(long driveId, int status) throws RemoteException { }

        @Override
        public void onSyncStatusChange(int feature, int state) throws RemoteException {
            // feature 82: SHARED_WITH_ME dataset; state 2: syncing, state 1: in sync
            if (feature == 82 && state == 2) {
                Log.i(TAG, "SHARED_WITH_ME dataset SYNCING");
            }
            if (feature == 82 && state == 1) {
                Log.i(TAG, "SHARED_WITH_ME dataset IN_SYNC");
                
                // Trigger SWMQueryThread
                isDatasetEventQueued.set(true);
                // If a query thread is alive, no new one starts. The flag set above still extends
                // that thread's debounce loop. An event arriving after the loop has ended makes
                // that thread query again before it exits.
                startSWMQueryThread();
            }
        }

        @Override
        public void onUserSessionChange(UserSession session) throws RemoteException { }

        @Override
        public void onAppUpgradeStatusChange(String packageName) throws RemoteException { }

        @Override
        public void onSsoFailed(int reason) throws RemoteException { }
        
        @Override
        public void onReceiveEndpointMessage(String json) throws RemoteException { }

        @Override
        public void onFindSdkUpdate(int reason) throws RemoteException { }

        @Override
        public void onRouteTypeChange(long deviceId, int routeType) throws RemoteException { }

        @Override
        public void onCloudFilesContentChange() throws RemoteException { }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind()");
        // Returning null means no client can bind, so the service is used only as a started
        // service.
        return null;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Service onUnbind()");
        return super.onUnbind(intent);
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy()");
        if (mCcdiClient != null) {
            try {
                // mCcdiClient is cleared only when deInitSDK succeeds; an exception leaves the
                // field set.
                mCcdiClient.deInitSDK();
                mCcdiClient = null;
            } catch (AcerCloudIllegalStateException e) {
                // ignore
            }
        }
        unregisterContactObserver();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base Service behaviour, which returns START_STICKY for current target
        // versions.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * At most one query thread runs at a time. A request made while one is alive is left to that
     * thread, which rechecks the flag before it exits.
     */
    private synchronized void startSWMQueryThread() {
        // If thread is running, do not start new thread
        if (mSWMQueryThread != null && mSWMQueryThread.isAlive()) {
            Log.e(TAG, "SWMQueryThread is running, drap this job!!!");
        } else {
            // finishSWMQueryThread sets this field to null under the same monitor. A thread that
            // has already decided to exit therefore never blocks a new one, even while it is still
            // technically alive.
            mSWMQueryThread = new SWMQueryThread();
            mSWMQueryThread.start();
        }
    }
    
    private class SWMQueryThread extends Thread {
        
        public SWMQueryThread() { }
        
        @Override
        public void run() {
            super.run();
           
            // The outer loop repeats the whole wait-and-query cycle whenever an event arrived
            // while the previous query was running.
            do {
            // Ignore rapid multiple SWM events for duration: SHARED_WITH_ME dataset
            while (isDatasetEventQueued.get()) {
                try {
                    isDatasetEventQueued.set(false);
                    sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "SWMQueryThread() InterruptedException: " + e.getMessage());
                }
            }
            
            // Ensure init() is done
            if (ensureInited()) {
                doSWMQuery();
            }
            } while (!finishSWMQueryThread());
        }
    }

    /**
     * Shares the monitor with startSWMQueryThread. If the flag is set, the caller loops again;
     * otherwise the field is cleared so the next event starts a fresh thread.
     */
    private synchronized boolean finishSWMQueryThread() {
        if (isDatasetEventQueued.get()) {
            return false;
        }
        mSWMQueryThread = null;
        return true;
    }
    
    /**
     * Retries initShareManager once per second with no limit, and returns true as soon as the flag
     * is set.
     */
    private boolean ensureInited() {
        while (!isInit()) {
            try {
                Log.e(TAG, "Not yet inited, will retry in 1 second..");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "ensureInited InterruptedException: " + e.getMessage());
                return false;
            }
            initShareManager();
        }
        return true;
    }
    
    private void doSWMQuery() {
        if (mShareManager != null) {
            List<SharedFilesQueryObject> sharedList = new ArrayList<SharedFilesQueryObject>();
            try {
                List<SharedFilesQueryObject> query = mShareManager.querySharedWithMe("", "");
                // A null result is treated as an empty list. checkSWMObjectItems then removes
                // every stored id and posts no notification.
                if (query != null) {
                    sharedList.addAll(query);
                }
            } catch (AcerCloudException ae) {
                Log.e(TAG, "querySharedWithMe exception: " + ae.getMessage());
                // On failure, the map is left untouched, so the next successful query is still
                // compared with the last known state.
                return;
            }
            Log.i(TAG, "doSWMQuery() sharedList.size=" + sharedList.size());
            checkSWMObjectItems(sharedList);
        }
    }
    
    /**
     * Works in three passes under the map lock: add ids not yet stored, build a lookup of the
     * current ids, then drop stored ids that are no longer present. For example, with stored {1,2}
     * and a query of {2,3}: 3 is added and 2 is kept in the first pass, 1 is removed in the last
     * pass, and a notification follows.
     */
    private void checkSWMObjectItems(List<SharedFilesQueryObject> sharedList) {
        boolean isAdd = false;
        
        synchronized (mSWMContentMap) {
            // Find new shared files
            for (SharedFilesQueryObject obj : sharedList) {
                // If the query lists the same comp id twice, the second copy is already in the map
                // and does not count as new.
                if (!mSWMContentMap.containsKey(obj.getCompId())) {
                    isAdd = true;
                    mSWMContentMap.put(obj.getCompId(), obj);
                }
            }
            
            // Build sharedMap
            HashMap<Long, SharedFilesQueryObject> sharedMap = new HashMap<Long, SharedFilesQueryObject>();
            for (SharedFilesQueryObject obj : sharedList) {
                sharedMap.put(obj.getCompId(), obj);
            }
            
            // Get old mSWMContentMap
            List<Long> oldCompIds = new ArrayList<Long>();
            // Copying the keys first means removals below do not modify the key set while it is
            // being iterated, which would throw ConcurrentModificationException.
            for (Long oldCompId: mSWMContentMap.keySet()){
                oldCompIds.add(oldCompId);
            }
            
            // Remove reduced shared files in mSWMContentMap
            for (Long oldCompId: oldCompIds){
                if (!sharedMap.containsKey(oldCompId)) {
                    mSWMContentMap.remove(oldCompId);
                }
            }
        }
        
        // Send notification
        if (isAdd) {
            sendNotification();
        }
    }
    
    private void sendNotification() {
        Log.i(TAG, "sendNotification()");
        // Get an instance of the Notification manager
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) this
            .getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Intent to open MainActivity
        Intent gotoIntent = new Intent(context, MainActivity.class);
        gotoIntent.putExtra(
                EXTRA_ACTION_SHARE_NOTIFICATION,
                EXTRA_INTENT_FROM_ACER_SHARE_NOTIFICATION);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the stack and delivers
        // this intent through onNewIntent rather than creating a new instance.
        gotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT makes any existing PendingIntent with request code 0 carry the new
        // extras.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, gotoIntent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT);
        // Build the notification
        Notification notification = new NotificationCompat.Builder(context)
            .setContentTitle(context.getText(R.string.app_name).toString())
            .setContentText(context.getText(R.string.got_shared_photos).toString())
            .setTicker(context.getText(R.string.got_shared_photos).toString())
            .setSmallIcon(R.drawable.ic_notif_abphoto)
            .setContentIntent(appIntent)
            .setAutoCancel(true)
            .build();
        
        notificationManager.notify(AcerShareNotificationID, notification);
    }

    private class ContactChangeThread extends Thread {

        /**
         * The loop checks this flag, not just the thread's interrupt status, so a reload already
         * in progress finishes before the thread stops.
         */
        private boolean mInterrupted;

        ContactChangeThread() {
            mInterrupted = false;
        }

        @Override
        public void interrupt() {
            mInterrupted = true;
            super.interrupt();
        }

        @Override
        public void run() {
            // Drains the queue one entry at a time until it is empty or stop() sets the flag. The
            // polled Uri itself is never read.
            while (!mInterrupted && !isContactQueueEmpty()) {
                dequeContactQueue();
                // Reload the contact list through AcerShareManager for each queued change.
                AcerShareManager.getContactList(CcdEventService.this);
            }
        }
    }

    private class ContactObserver extends ContentObserver {
        private ContactChangeThread mThread;

        public ContactObserver(Handler handler) {
            super(handler);
        }

        /**
         * A null Uri is ignored. Otherwise the Uri is queued, and a worker is started only if none
         * is alive; a live worker picks up the new entry on its next loop check.
         */
        public void onChange(boolean selfChange, Uri uri) {
            L.d(TAG, "selfChange=%b, uri=%s", selfChange, uri);
            if (uri != null) {
                addContactQueue(uri);
                if (mThread == null || !mThread.isAlive()) {
                    mThread = new ContactChangeThread();
                    mThread.start();
                }
            }
        }

        /**
         * Interrupts a live worker, drops the reference and discards any changes still queued.
         */
        public void stop() {
            if (mThread != null && mThread.isAlive()) {
                mThread.interrupt();
            }
            mThread = null;
            synchronized (mContactUriQueue) {
                mContactUriQueue.clear();
            }
        }
    }

    /**
     * All three queue helpers lock the queue itself, because the binder thread that runs onChange
     * and the worker thread use it at the same time.
     */
    private boolean isContactQueueEmpty() {
        boolean ret = false;
        synchronized(mContactUriQueue){
            ret = mContactUriQueue.isEmpty();
        }
        return ret;
    }

    private void addContactQueue(Uri uri) {
        synchronized(mContactUriQueue){
            mContactUriQueue.add(uri);
        }
    }

    private Uri dequeContactQueue() {
        Uri ret = null;
        synchronized(mContactUriQueue){
            ret = mContactUriQueue.poll();
        }
        return ret;
    }

}

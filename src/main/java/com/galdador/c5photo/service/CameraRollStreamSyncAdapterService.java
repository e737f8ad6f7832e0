/*
 * Hosts an Android sync adapter that switches the picture stream on or off to match the
 * camera-roll settings. onBind returns the binder of one static adapter, created on first bind and
 * reused by later service instances. On a sync request, the adapter initialises the CcdiClient SDK
 * under a static lock, waits briefly, checks the auto-sync settings and, if the camera-roll switch
 * is off, asks PicStreamControlService to enable the stream. It then de-initialises the SDK and
 * broadcasts that the sync is done. A settings observer takes the same lock to disable the stream,
 * so the two paths never drive the client at the same time.
 */
package com.galdador.c5photo.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5photo.util.AccountUtils;
import com.galdador.c5photo.util.Utility;

import java.io.IOException;

public class CameraRollStreamSyncAdapterService extends Service {
    
    private static final String TAG = "CameraRollStreamSyncAdapterService";
    private static CameraRollStreamSyncAdapterImpl sSyncAdapter = null;
    /**
     * A single lock for the whole process, shared by onPerformSync and the settings observer. The
     * constructor creates it, so it exists before the first onBind can build the adapter.
     */
    private static Object mLockObject;
    
    public CameraRollStreamSyncAdapterService() {
        if (mLockObject == null) {
            mLockObject = new Object();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = getSyncAdapter().getSyncAdapterBinder();
        return ret;
    }
    
    /**
     * The adapter is kept in a static field, so the observer it registers and its CcdiClient
     * outlive any single instance of this Service.
     */
    private CameraRollStreamSyncAdapterImpl getSyncAdapter() {
        if (sSyncAdapter == null) {
            sSyncAdapter = new CameraRollStreamSyncAdapterImpl(this);
        }

        return sSyncAdapter;
    }
    
    /**
     * Only logs the init result; the sync code does not wait for this callback and relies on the
     * fixed delay instead.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        
        @Override
        public void onResult(int errorCode) {
            L.i(TAG, "initial ccdiclient result:" + errorCode);
        }
    };

    public class CameraRollStreamSyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;
        /**
         * The pause after initSDK before the client is used, applied on both the sync path and the
         * disable path.
         */
        private static final long DELAY_TIME = 25; // milliseconds
        protected CcdiClient mBoundService;
        
        /**
         * The listener is registered for settings, pending and active changes, but only settings
         * changes lead to any action.
         */
        private SyncStatusObserver syncObserver = new SyncStatusObserver() {

            @Override
            public void onStatusChanged(int which) {
                Log.i(TAG, "Trigger SyncStatusObserver onStatusChanged(which = " + which + ").");
                
                switch (which) {
                case ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS:
                    boolean cameraRollOn = AccountUtils.getCameraRollSwitch(mContext);
                    
                    // Disables only when the camera-roll switch is on while camera-roll stream
                    // sync is off, so the stored switch is brought back in line with the sync
                    // setting.
                    if((cameraRollOn == true) &&
                       (AccountUtils.isCameraRollStreamSync(mContext) == false))
                    {
                        synchronized (mLockObject) {
                            disableCameraRoll();
                        }
                    }
                    break;
                }
            }
        };

        public CameraRollStreamSyncAdapterImpl(Context context) {
            // Passing true for autoInitialize lets the framework mark the account syncable on its
            // own when its syncable state is still unknown.
            super(context, true);
            
            mContext = context;
            
            // This registration happens once, when the static adapter is first built.
            ContentResolver.addStatusChangeListener(
                                    ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS
                                    | ContentResolver.SYNC_OBSERVER_TYPE_PENDING
                                    | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);
            mBoundService = new CcdiClient(context);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras,
                                  String authority, ContentProviderClient provider,
                                  SyncResult syncResult) {
            
            // Holding the shared lock keeps disableCameraRoll from running initSDK or deInitSDK in
            // the middle of this sync.
            synchronized (mLockObject) {
                try{
                    // Init failures are only printed; the sync continues and uses the client
                    // anyway.
                    mBoundService.initSDK(mSDKIniListener, false);
                } catch (AcerCloudIllegalArgumentException e) {
                    e.printStackTrace();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
                Utility.delayTime(DELAY_TIME);
    
                try {
                    boolean IsMasterAutoSyncOn = ContentResolver.getMasterSyncAutomatically();
                    boolean IsAccountAutoSyncOn = ContentResolver.getSyncAutomatically(account,
                                                            authority);
                    // Skips only when both switches are off; if either the master switch or this
                    // account's switch is on, the sync goes on. For example, master off and
                    // account on still reaches the camera-roll check.
                    if (IsMasterAutoSyncOn == false && IsAccountAutoSyncOn == false) {
                        Log.i(TAG, "onPerformSync() "
                                   + ": MasterSyncAutomatically off"
                                   + " && picstream syncAutomatically off, skip action");
                        
                    } else {
                        // A switch that is already on means nothing needs enabling; the finally
                        // block still de-initialises and broadcasts.
                        if (AccountUtils.getCameraRollSwitch(mContext)) {
                            return;
                        }
                        
                        boolean ret = PicStreamControlService.enablePicStream(mContext,
                                                                              mBoundService,
                                                                              account,
                                                                              authority);
                        if (ret) {
                            return;
                        } else {
                            // databaseError reports the failed enable to the sync manager as a
                            // hard error for this run.
                            syncResult.databaseError = true;
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Counting the IOException marks the run as a soft error, which the sync
                    // manager may retry.
                    syncResult.stats.numIoExceptions++;
                } finally {
    
                    // This finally block runs on every exit above, including the early returns, so
                    // each initSDK is paired with a deInitSDK.
                    Log.i(TAG, "sync complete, unbind the CcdiService.");
                    try {
                        mBoundService.deInitSDK();
                    } catch (AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
    
                    // Sent after every sync attempt, whether it was skipped, succeeded or failed.
                    Intent msg = new Intent("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE");
                    mContext.sendBroadcast(msg);
                }
            }
        }
        
        /**
         * Callers must hold mLockObject; the observer is the only caller. The steps mirror
         * onPerformSync: init, delay, act, then de-initialise in finally.
         */
        private void disableCameraRoll() {
            Log.i(TAG, "enter disablCameraRoll");
    
            try{
                mBoundService.initSDK(mSDKIniListener, false);
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
           
            try {
                // The delay sits inside the try so that deInitSDK still runs if disabling or
                // saving the switch throws.
                Utility.delayTime(DELAY_TIME);
                PicStreamControlService.disablePicStream(mBoundService);
                // Clearing the stored switch lets a later onPerformSync reach enablePicStream
                // again.
                AccountUtils.setCameraRollSwitch(mContext, false);
                
                Log.i(TAG, "exit disablCameraRoll");
            } finally {
                try {
                    mBoundService.deInitSDK();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

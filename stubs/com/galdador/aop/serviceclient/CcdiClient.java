// Stand-in for the cloud SDK's daemon client: answers from the local cloud store (CloudStore) and its loopback HTTP server.
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.app.Activity;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.util.igware.Dataset;

import igware.cloud.media_metadata.pb.MediaMetadata;
import igware.gvm.pb.CcdiRpc;
import igware.protobuf.RpcLayerException;
import igware.vplex.pb.VsDirectoryServiceTypes;

import java.util.ArrayList;
import java.util.List;

public class CcdiClient {

    private static final String TAG = "CcdiClient";
    private static final String DEFAULT_TITLE_ID = "0000000602000002";

    private static CcdiClient sInstance;

    private final Context mContext;
    private final String mTitleId;
    private volatile boolean mBound;

    /** Daemon event callbacks; every method may be called on a worker thread. */
    public interface OnEventCallbackListener {
        void onAppUpgradeStatusChange(String titleId) throws RemoteException;
        void onCloudFilesContentChange() throws RemoteException;
        void onDeviceConnectionChange(long deviceId, int connectionType, int state) throws RemoteException;
        void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException;
        void onDriveConnectionChange(long driveId, int connectionState, int connectionType) throws RemoteException;
        void onDriveContentChange(long driveId) throws RemoteException;
        void onDriveStatusChange(long driveId, int status) throws RemoteException;
        void onFindSdkUpdate(int reason) throws RemoteException;
        void onReceiveEndpointMessage(String json) throws RemoteException;
        void onRouteTypeChange(long deviceId, int routeType) throws RemoteException;
        void onSsoFailed(int reason) throws RemoteException;
        void onSyncStatusChange(int feature, int state) throws RemoteException;
        void onUserSessionChange(UserSession session) throws RemoteException;
    }

    /** Result of initSDK: 0 ready, -1 timeout, -2 invalid title id, -8 storage permission denied. */
    public interface OnSDKInitListener {
        void onResult(int result);
    }

    /** Session data for requests to the loopback HTTP server. */
    public static class LocalHttpInfo {
        public String sessionHandle;
        public String serviceTicket;
        public String urlPrefix;

        public boolean isValid() {
            return sessionHandle != null && sessionHandle.length() > 0
                    && serviceTicket != null && serviceTicket.length() > 0
                    && urlPrefix != null && urlPrefix.length() > 0;
        }
    }

    /** HTTP answer of a command sent to the cloud PC. */
    public static class HttpBaseResponse {
        public int httpResponseCode;
        public String httpResponse;

        public HttpBaseResponse(int httpResponseCode, String httpResponse) {
            this.httpResponseCode = httpResponseCode;
            this.httpResponse = httpResponse;
        }
    }

    public CcdiClient(Context context) {
        this(context, DEFAULT_TITLE_ID);
    }

    public CcdiClient(Context context, String titleId) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mTitleId = titleId;
        synchronized (CcdiClient.class) {
            sInstance = this;
        }
    }

    /** The most recently created client. */
    public static synchronized CcdiClient getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    private CloudStore store() {
        if (!mBound) {
            throw new AcerCloudIllegalStateException("CCDI client is not initialized");
        }
        return CloudStore.get(mContext);
    }

    /** The store of the signed-in user; the SDK's managers reach it through their client. */
    public CloudStore signedInStore() {
        CloudStore store = store();
        if (!store.isSignedIn()) {
            throw new AcerCloudException("no user is signed in");
        }
        return store;
    }

    /**
     * Starts the stand-in daemon (store and loopback HTTP server), which runs in this process, so
     * the client is ready when this returns; the answer goes to the listener later, on the main
     * thread.
     * @param forMediaRoute true when a second init is made for a media-route client
     */
    public void initSDK(final OnSDKInitListener listener, boolean forMediaRoute) {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("listener is null");
        }
        int result;
        if (mTitleId == null || mTitleId.length() == 0) {
            result = -2;
        } else {
            try {
                CloudStore.get(mContext).startDaemon();
                mBound = true;
                result = 0;
            } catch (RuntimeException e) {
                L.e(TAG, "daemon start failed", e);
                result = -1;
            }
        }
        final int answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    public void deInitSDK() {
        if (!mBound) {
            throw new AcerCloudIllegalStateException("CCDI client is not initialized");
        }
        mBound = false;
    }

    public boolean isBound() {
        return mBound;
    }

    public boolean isLoggedIn() {
        return store().isSignedIn();
    }

    /** The signed-in user's id, 0 when no user is signed in. */
    public long getUserId() {
        return store().getUserId();
    }

    public String getUserName() {
        return store().getUserName();
    }

    public long getDeviceId() {
        return store().getDeviceId();
    }

    /** Port of the loopback HTTP server, -1 when it is not running. */
    public int getProxyAgentPort() {
        return store().getHttpPort();
    }

    public int getLocalHttpInfo(LocalHttpInfo info) {
        CloudStore store = store();
        if (info == null || !store.isSignedIn() || store.getHttpPort() < 0) {
            return -1;
        }
        info.sessionHandle = store.getSessionHandle();
        info.serviceTicket = store.getServiceTicket();
        info.urlPrefix = "http://127.0.0.1:" + store.getHttpPort();
        return 0;
    }

    public void createEventQueue(OnEventCallbackListener listener) {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("listener is null");
        }
        if (!mBound) {
            throw new AcerCloudIllegalStateException("CCDI client is not initialized");
        }
        if (!CloudStore.get(mContext).isDaemonRunning()) {
            throw new RpcLayerException("daemon is not running");
        }
        CloudStore.get(mContext).addListener(listener);
    }

    public void destroyEvevtQueue(OnEventCallbackListener listener) {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("listener is null");
        }
        CloudStore.get(mContext).removeListener(listener);
    }

    public DataAccessService getDataAccessService() {
        store();
        return new DataAccessService();
    }

    public PcsManager getPcsManager() {
        store();
        return new MediaObjectBuilder(mContext).setCcdiClient(this).setTitleId(mTitleId).buildPcsManager();
    }

    public PhotoShareManager getPhotoShareManager() {
        store();
        return new MediaObjectBuilder(mContext).setCcdiClient(this).setTitleId(mTitleId)
                .buildPhotoShareManager();
    }

    public LocalPlayToManager getLocalPlayToManager() {
        store();
        return new LocalPlayToManager(this);
    }

    /** Media servers (cloud PCs) linked to the user. */
    public List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean onlyOnline) {
        CloudStore store = signedInStore();
        List<CcdiRpc.LinkedDeviceInfo> list = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
        if (userId == store.getUserId() && store.getCloudPcId() != 0) {
            list.add(new CcdiRpc.LinkedDeviceInfo(store.getCloudPcId()));
        }
        return list;
    }

    public List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean onlyOnline) {
        CloudStore store = signedInStore();
        List<VsDirectoryServiceTypes.UserStorage> list = new ArrayList<VsDirectoryServiceTypes.UserStorage>();
        if (userId == store.getUserId() && store.getCloudPcId() != 0) {
            list.add(new VsDirectoryServiceTypes.UserStorage(store.getCloudPcId(), true));
        }
        return list;
    }

    public ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean includeCloudOnly) {
        return signedInStore().listDatasets();
    }

    public Dataset[] listOwnedDatasets() {
        ArrayList<VsDirectoryServiceTypes.DatasetDetail> details = signedInStore().listDatasets();
        Dataset[] result = new Dataset[details.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Dataset(details.get(i).getDatasetName());
        }
        return result;
    }

    /**
     * Metadata of the cloud PC's library.
     * @param type bit 1 photos, bit 2 videos, bit 4 album records
     */
    public List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(long cloudPcId, String collectionId,
            String objectId, int type) {
        CloudStore store = signedInStore();
        if (cloudPcId != store.getCloudPcId()) {
            throw new AcerCloudException("unknown cloud PC " + cloudPcId);
        }
        return store.getRawMetaData(collectionId, objectId, type);
    }

    /** The app-update check of this stand-in always finds no update. */
    public void checkAppUpdate(Activity activity, boolean silent) {
        store();
        L.i(TAG, "checkAppUpdate: no update for %s", activity == null ? null : activity.getPackageName());
    }

    public void updateStreamPowerMode(boolean streaming) {
        store().setSetting("stream_power_mode", streaming);
    }

    public void updateBackgroundSyncMode(boolean background) {
        store().setSetting("background_sync_mode", background);
    }

    /** Files waiting for PicStream upload (0 when the daemon has none). */
    public int getPicstreamUploadingFilesCount() {
        return CloudStore.get(mContext).getPicStreamUploadingCount();
    }

    // ---- camera-roll (PicStream) folders ----

    public int setCameraRollUpload(boolean enable) {
        store().setSetting(CloudStore.SETTING_CAMERA_ROLL_UPLOAD, enable);
        return 0;
    }

    public boolean isCameraRollUploadEnabled() {
        return store().getBooleanSetting(CloudStore.SETTING_CAMERA_ROLL_UPLOAD);
    }

    public List<String> getCameraRollUploadDirs() {
        return store().getDirs(CloudStore.DIRS_UPLOAD);
    }

    /** Adds the default upload folder (the app's own SendPicStream folder). */
    public void addCameraRollUploadDirs() {
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(com.galdador.aop.util.CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/");
        addCameraRollUploadDirs(dirs);
    }

    public int addCameraRollUploadDirs(ArrayList<String> dirs) {
        store().addDirs(CloudStore.DIRS_UPLOAD, dirs, 0);
        return 0;
    }

    public int removeCameraRollUploadDirs(List<String> dirs) {
        store().removeDirs(CloudStore.DIRS_UPLOAD, dirs);
        return 0;
    }

    public void addCameraRollDownloadLowResDir(String dir, int maxSizeMb) {
        store().addDirs("lowres_dirs", java.util.Collections.singletonList(dir), maxSizeMb);
    }

    public int addCameraRollDownloadThumbnailDir(String dir, int maxSizeMb) {
        store().addDirs("thumbnail_dirs", java.util.Collections.singletonList(dir), maxSizeMb);
        return 0;
    }

    public List<String> getCameraRollFullResDownloadDirs() {
        return store().getDirs("fullres_dirs");
    }

    public List<String> getCameraRollLowResDownloadDirs() {
        return store().getDirs("lowres_dirs");
    }

    public List<String> getCameraRollThumbnailDownloadDirs() {
        return store().getDirs("thumbnail_dirs");
    }

    public void removeCameraRollDownloadFullResDir(String dir) {
        store().removeDirs("fullres_dirs", java.util.Collections.singletonList(dir));
    }

    public void removeCameraRollDownloadLowResDir(String dir) {
        store().removeDirs("lowres_dirs", java.util.Collections.singletonList(dir));
    }

    public int removeCameraRollDownloadThumbnailDir(String dir) {
        store().removeDirs("thumbnail_dirs", java.util.Collections.singletonList(dir));
        return 0;
    }
}

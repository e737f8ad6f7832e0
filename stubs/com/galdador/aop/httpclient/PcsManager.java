// Stand-in for the cloud SDK's PicStream (camera-roll stream) manager over the local cloud store.
package com.galdador.aop.httpclient;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.serviceclient.CcdiClient;

import igware.gvm.pb.CcdiRpc;

import java.util.List;

public class PcsManager {

    /** onFinish result of a completed transfer. */
    public static final int RESULT_SUCCESS = 4;
    /** onFinish result of a failed transfer. */
    public static final int RESULT_FAILED = 16;

    private final CcdiClient mCcdiClient;

    /** Progress of downloadAsync; onProgress reports the bytes of each chunk. */
    public interface OnTransferProgressListener {
        void onStart(String fileName, long totalSize);
        void onProgress(String fileName, long transferredSize);
        void onFinish(String fileName, int result);
    }

    PcsManager(CcdiClient client) {
        mCcdiClient = client;
    }

    private CloudStore store() {
        return mCcdiClient.signedInStore();
    }

    /** Lists the PicStream; both filters are unused (null asks for everything). */
    public List<CcdiRpc.PicStreamQueryObject> queryItem(Object filter, Object order) {
        return store().queryPicStream();
    }

    /** Uploads one file into the PicStream; 0 on success. */
    public int sendFile(String path) {
        return store().sendPicStreamFile(path);
    }

    public int getUploadingFilesCount() {
        return store().getPicStreamUploadingCount();
    }

    /** Deletes one PicStream item by title and component id. */
    public boolean deleteFullResItem(String title, String compId) {
        return store().deletePicStreamItem(title, compId);
    }

    /** Copies the item named by a full-resolution URL into destDir, keeping its title as name. */
    public void downloadAsync(String fullResUrl, String destDir, OnTransferProgressListener listener) {
        store().downloadPicStreamAsync(fullResUrl, destDir, listener);
    }

    public boolean isIndexSyncdownEnabled() {
        return store().getBooleanSetting("picstream_index_syncdown");
    }

    public void updatePicstreamIndexSyncdown(boolean enable) {
        store().setSetting("picstream_index_syncdown", enable);
    }
}

// Stand-in for the cloud SDK's photo sharing by e-mail over the local cloud store.
package com.galdador.aop.httpclient;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.igware.SharedFilesStoredObject;

import igware.gvm.pb.CcdiRpc;

import java.util.List;

public class PhotoShareManager {

    private final CcdiClient mCcdiClient;

    /** Progress of downloadAsync; onProgress reports the bytes transferred so far. */
    public interface OnTransferProgressListener {
        void onStart(String fileName, long totalSize);
        void onProgress(String fileName, long transferredSize);
        void onFinish(String fileName, int result);
    }

    PhotoShareManager(CcdiClient client) {
        mCcdiClient = client;
    }

    private CloudStore store() {
        return mCcdiClient.signedInStore();
    }

    /** Stores a file with its JSON metadata and thumbnail; null when it can't be read. */
    public SharedFilesStoredObject storeFile(String filePath, String opaqueMetadata, String thumbnailPath) {
        return store().storeShareFile(filePath, opaqueMetadata, thumbnailPath);
    }

    public int shareFile(long compId, String storedName, String recipientEmail, boolean sendEmail) {
        return store().shareFile(compId, storedName, recipientEmail, sendEmail);
    }

    public int unShareFile(long compId, String storedName, String recipientEmail) {
        return store().unShareFile(compId, storedName, recipientEmail);
    }

    public int deleteShareFile(long compId, String storedName) {
        return store().deleteShareFile(compId, storedName);
    }

    /** Files the signed-in user shared; empty filters ask for everything. */
    public List<CcdiRpc.SharedFilesQueryObject> querySharedByMe(String nameFilter, String order) {
        return store().querySharedByMe();
    }

    /** Files shared with the signed-in user's e-mail; empty filters ask for everything. */
    public List<CcdiRpc.SharedFilesQueryObject> querySharedWithMe(String nameFilter, String order) {
        return store().querySharedWithMe();
    }

    public void downloadAsync(String contentUrl, String destFolder, String destFileName,
            OnTransferProgressListener listener) {
        store().downloadShareAsync(contentUrl, destFolder, destFileName, listener);
    }

    public int setEnable(boolean enable) {
        store().setSetting("photo_share_enabled", enable);
        return 0;
    }
}

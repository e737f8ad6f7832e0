// Stand-in for the cloud SDK's album editor: runs virtual-album commands on the local cloud store's cloud PC.
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

public class MediaEditor {

    private final Context mContext;
    private final CcdiClient mCcdiClient;

    MediaEditor(Context context, CcdiClient client) {
        mContext = context;
        mCcdiClient = client;
    }

    /**
     * Runs one "--command ..." line of the media application on the cloud PC.
     * @return true when the cloud PC carried it out
     */
    public boolean execute(long cloudPcId, String mediaApp, String minimumVersion, String command) {
        if (!mCcdiClient.isBound()) {
            throw new AcerCloudIllegalStateException("CCDI client is not initialized");
        }
        CloudStore store = CloudStore.get(mContext);
        if (!store.isSignedIn() || cloudPcId != store.getCloudPcId()) {
            throw new AcerCloudException("cloud PC " + cloudPcId + " is not linked");
        }
        return store.editAlbums(command);
    }
}

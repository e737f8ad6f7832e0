// Stand-in for the cloud SDK's play-to link to the cloud PC: the store's cloud PC records each command and answers as a player would.
package com.galdador.aop.httpclient;

import com.galdador.android_services.CloudStore;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

public class LocalPlayToManager {

    private final CcdiClient mCcdiClient;

    public LocalPlayToManager(CcdiClient client) {
        mCcdiClient = client;
    }

    /** Runs command (e.g. "--command play") in the cloud PC's application appKey. */
    public CcdiClient.HttpBaseResponse execute(long cloudPcId, String appKey, String minimumVersion,
            String command, String executable) {
        if (!mCcdiClient.isBound()) {
            throw new AcerCloudIllegalStateException("CCDI client is not initialized");
        }
        return CloudStore.get(mCcdiClient.getContext()).playTo(cloudPcId, appKey, command, executable);
    }
}

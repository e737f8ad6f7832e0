// Stand-in for the cloud SDK's builder of the PicStream, share and album-edit managers.
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

public class MediaObjectBuilder {

    private final Context mContext;
    private CcdiClient mCcdiClient;
    private String mTitleId;

    public MediaObjectBuilder(Context context) {
        mContext = context;
    }

    public MediaObjectBuilder setCcdiClient(CcdiClient client) {
        mCcdiClient = client;
        return this;
    }

    public MediaObjectBuilder setTitleId(String titleId) {
        mTitleId = titleId;
        return this;
    }

    private void check() {
        if (mCcdiClient == null || !mCcdiClient.isBound()) {
            throw new AcerCloudIllegalStateException("CCDI client is not initialized");
        }
        if (mTitleId == null || mTitleId.length() == 0) {
            throw new AcerCloudIllegalStateException("no title id");
        }
    }

    public PcsManager buildPcsManager() {
        check();
        return new PcsManager(mCcdiClient);
    }

    public PhotoShareManager buildPhotoShareManager() {
        check();
        return new PhotoShareManager(mCcdiClient);
    }

    public MediaEditor buildMediaEditor() {
        check();
        return new MediaEditor(mContext, mCcdiClient);
    }
}

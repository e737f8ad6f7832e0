/*
 * Keeps a CcdiClient and exposes, through a static getter, the most recently constructed manager.
 * getInstance returns null until one is built, and each new construction replaces the previous
 * one.
 */
package com.galdador.c5photo.util;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;

public class CcdManager {

    private CcdiClient mCcdiClient = null;
    private final static String TAG = "CcdManager";
    private static CcdManager mCcdManager = null;

    public CcdManager(CcdiClient ccd) {
        this.mCcdiClient = ccd;
        mCcdManager = this;
    }

    public CcdiClient getCcdiClient() {
        if(mCcdiClient == null)
        {
            // Only logs a warning; callers still receive null and must handle it.
            L.w(TAG, "ccdiClient is null");
        }
        return mCcdiClient;
    }

    public static CcdManager getInstance() {
        return mCcdManager;
    }

}

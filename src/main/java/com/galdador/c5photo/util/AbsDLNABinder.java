/*
 * Binds an Activity to the DLNA service through DlnaServiceWrapper and tells a subclass whether
 * the bind worked. doConnect starts the bind. The platform then calls onServiceConnected, which
 * wraps the binder, registers the stored callback, and reports the result through
 * setNotifyServiceConnected. doDisconnect reverses this: it unbinds, unregisters the callback, and
 * clears the shared fields. finalize also calls doDisconnect.
 */
package com.galdador.c5photo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

public abstract class AbsDLNABinder implements ServiceConnection {
    private static final String TAG = "DLNABinder";
    private Activity mActivity = null;
    private DlnaServiceWrapper.ServiceToken mToken;
    private IDlnaService mDlnaService = null;
    /**
     * Set this through setDlnaCallback before the service connects, because onServiceConnected
     * registers whatever value is held at that moment.
     */
    private IDlnaServiceCallback mDlnaCallback = null;
    private String mFrom;

    public AbsDLNABinder(Activity activity, String from) {
        mActivity = activity;
        mFrom = from;
    }
    
    public void setDlnaCallback(IDlnaServiceCallback dlnaCallback) {
        mDlnaCallback = dlnaCallback;
    }
    
    @Override
    public void finalize() {
        doDisconnect();
    }
    
    public void doConnect() {
        mToken = DlnaServiceWrapper.bindToService(mActivity, this);
    }

    public void doDisconnect() {
        Log.v(TAG, "[" + mFrom + "]: @onDisconnect");
        DlnaServiceWrapper.unbindFromService(mToken);
        mToken = null;
        
        try {
            if (mDlnaService != null) {
                mDlnaService.unregisterCallback(mDlnaCallback);
            }
        } catch (RemoteException e) {
        }
        // Both fields are cleared, so a later doConnect needs a fresh setDlnaCallback before its
        // callback is registered again.
        mDlnaService = null;
        mDlnaCallback = null;
    }

    @Override
    public void onServiceConnected(ComponentName classname, IBinder service) {
        // Stays false on both early-return paths; only the path that reaches the final lines
        // reports true.
        boolean isBindOK = false;
        mDlnaService = IDlnaService.Stub.asInterface(service);
        if (mDlnaService == null) {
            setNotifyServiceConnected(mDlnaService, isBindOK);
            return;
        }
        
        try {
            // On a RemoteException the subclass is told through setNotifyServiceConnected with
            // isBindOK false.
            mDlnaService.registerCallback(mDlnaCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "callback register fail" + e.toString());
            setNotifyServiceConnected(mDlnaService, isBindOK);
            return;
        }
        
        isBindOK = true;
        setNotifyServiceConnected(mDlnaService, isBindOK);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
    }
    
    public IDlnaService getObjDlnaService() {
        return mDlnaService;
    }
    
    /**
     * Implement this method to know when the service has been
     * connected, and can populate UI once connected
     * 
     * @param serviceCmd The IDlnaService interface used to control the service
     *            once bound
     * @param isBindOK Whether the service was bound and the callback registered
     */
    public abstract void setNotifyServiceConnected(IDlnaService serviceCmd, boolean isBindOK);
}

package com.galdador.cloudmediacorelib.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.utility.Def;

/**
 * Binds clients to this app's DlnaService; the token remembers the connection to unbind. The
 * service runs while at least one client is bound.
 */
public final class DlnaServiceWrapper {
    private static final String TAG = "DlnaServiceWrapper";

    private DlnaServiceWrapper() {
    }

    public static class ServiceToken {
        final ContextWrapper mWrappedContext;
        final ServiceConnection mConnection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            mWrappedContext = context;
            mConnection = connection;
        }
    }

    /**
     * The DlnaService action of the calling app (music, video or photo), see Def.
     */
    public static String getServiceAction(Context context) {
        switch (Sys.getAcerCloudAppType(context.getApplicationInfo())) {
            case 0:
                return Def.ACTION_DLNA_SERVICE_MUSIC;
            case 1:
                return Def.ACTION_DLNA_SERVICE_VIDEO;
            default:
                return Def.ACTION_DLNA_SERVICE_PHOTO;
        }
    }

    /**
     * Returns null when the service can't be bound; the connection then gets no call.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection connection) {
        if (context == null || connection == null) {
            return null;
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        ContextWrapper wrapper = new ContextWrapper(appContext);
        Intent intent = new Intent(getServiceAction(context));
        intent.setPackage(context.getPackageName());
        try {
            if (wrapper.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return new ServiceToken(wrapper, connection);
            }
        } catch (RuntimeException e) {
            L.e(TAG, "bind DlnaService fail", e);
        }
        L.w(TAG, "Failed to bind to DlnaService");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        try {
            token.mWrappedContext.unbindService(token.mConnection);
        } catch (RuntimeException e) {
            L.e(TAG, "unbind DlnaService fail", e);
        }
    }
}

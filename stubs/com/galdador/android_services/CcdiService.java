// Stand-in for the cloud SDK's background daemon service: keeps the local cloud store and its loopback HTTP server running.
package com.galdador.android_services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galdador.aop.debug.L;

public class CcdiService extends Service {

    private static final String TAG = "CcdiService";

    @Override
    public void onCreate() {
        super.onCreate();
        CloudStore.get(this).startDaemon();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            L.i(TAG, "start: process type %d, playlist %s", intent.getIntExtra("bundle_process_type", -1),
                    intent.getStringExtra("com.galdador.ccd.extra.PLAYLIST_ID"));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Plays media on a remote DLNA renderer by binding to a DLNA service and sending it asynchronous
 * commands, each addressed by the selected renderer's UUID. onCreate starts the binding. Once the
 * service connects, a callback is registered and a device search starts. Loading an item either
 * attaches to the renderer or stops it. The callback for each finished command, reposted to the
 * handler, starts the next step: attach leads to a volume query and open, open leads to play, and
 * a stop leads to a reopen. Volumes are mapped between the renderer's own range and the local
 * range.
 */
package com.galdador.c5photo.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

public class DmrControl extends PlayToDeviceControl {

    private static final String TAG = "DmrControl";

    private static final long HALF_SECOND = 500;

    /**
     * PLAYING and TRANSITION both count as playing in isPlaying; TRANSITION_PAUSED records a pause
     * requested during a transition, applied when the 30025 callback arrives.
     */
    private static final int STATUS_DETACHED = 0;
    private static final int STATUS_ATTACHED = 1;
    private static final int STATUS_OPENED = 2;
    private static final int STATUS_PLAYING = 3;
    private static final int STATUS_TRANSITION = 4;
    private static final int STATUS_TRANSITION_PAUSED = 5;

    private int mStatus = STATUS_DETACHED;

    /**
     * Reset to 0 on each successful open and refetched by dmrActionPerformed on the next 30006
     * position reply while it is 0 or less.
     */
    private double mDuration = 0.0d;
    private double mPosition = 0.0d;

    private String mDmrUuid;
    private String mDmsUuid;
    
    /**
     * -1 means the renderer's range has not been read yet; the volume mapping methods then pass
     * values through unchanged.
     */
    private int mMaxVolume = -1;
    private int mMinVolume = -1;
    private int mCurVolume = -1;

    /**
     * Returned by bindToService in onCreate and handed back to unbindFromService in onDestroy.
     */
    private DlnaServiceWrapper.ServiceToken mToken;

    public DmrControl(PlayToService service, PlayToRouteManager router, Handler handler) {
        super(service, router, handler);
    }

    @Override
    public int getDeviceType() {
        return 2;
    }

    @Override
    public void setMedia(PlayToItem playToItem, String dmsUuid) {
		L.i(TAG);
        String url = playToItem.mUrl;

        // URLs that need translating go through startLoadMediaUrlTask; the rest are loaded
        // straight away.
        boolean dlnaItem = (!isNeedToTransUrl(url));
        // Must run before loading, because checkDmsUuid may detach and reset mStatus, which
        // decides whether loadMediaContent attaches or stops.
        mDmsUuid = checkDmsUuid(dmsUuid, dlnaItem);

        if (!dlnaItem) {
            startLoadMediaUrlTask(playToItem);
        } else {
            loadMediaContent(playToItem);
        }
    }

    /**
     * An empty server UUID for a DLNA item keeps the previous one. For other items the result is
     * "unknown" when signed in, else the installed server's UUID, else null. A null or changed
     * result detaches, so the next load re-attaches; for example, switching from server A to B
     * detaches, then attaches with B.
     */
    private String checkDmsUuid(String dmsUuid, boolean dlnaItem) {
        String result = null;
        if (dlnaItem) {
            result = TextUtils.isEmpty(dmsUuid) ? mDmsUuid : dmsUuid;
        } else {
            if (Sys.isSignedInAcerCloud(mService)) {
                result = "unknown";
            } else if (AcerDmsProvider.isAcerMediaServerInstalled(mService)) {
                result = AcerDmsProvider.getAcerMediaServerUuid(mService);
            }
        }

        if (result == null || !result.equals(mDmsUuid)) {
            detachDmr();
        }

        return result;
    }

    @Override
    public void loadMediaContent(PlayToItem playToItem) {
        mPlayToItem = playToItem;
        // openDmr sends mTransUrl, so an item that was never translated falls back to its own URL.
        if (mPlayToItem.mTransUrl == null) {
            mPlayToItem.mTransUrl = mPlayToItem.mUrl;
        }

        // When detached, the 30000 attach reply opens the item. Otherwise the 30021 reply to this
        // stop reopens it.
        if (mStatus == STATUS_DETACHED) {
            attachDmr();
        } else {
            stopDmr();
        }
    }

    @Override
    protected void bitmapLoaded(Bitmap albumArt) {
    }

    @Override
    public void updateStatusHolder(PlayToService.StatusHolder statusHolder) {
        if (statusHolder != null) {
            statusHolder.streamDuration = mDuration;
            statusHolder.streamPosition = mPosition;
            statusHolder.volume = mCurVolume;

            // TRANSITION is reported as playing too.
            if (isPlaying()) {
                statusHolder.playerState = 30017;
            } else {
                statusHolder.playerState = 30021;
            }

            L.d(TAG, "updateStatusHolder mDuration: " + mDuration + " mPosition: " + mPosition
                    + " playerState:" + statusHolder.playerState);
        }
    }

    @Override
    public void onCreate() {
        // The binding completes asynchronously; until then mDlnaService is null and every command
        // method does nothing.
        mToken = DlnaServiceWrapper.bindToService(mService, mDlnaServiceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching first lets the stop and detach commands reach the service before the callback
        // is unregistered and the binding released.
        detachDmr();

        try {
            if (mDlnaService != null) {
                mDlnaService.unregisterCallback(mDlnaCallback);
            }
        } catch (RemoteException e) {
            L.e(TAG, e.toString());
        }

        DlnaServiceWrapper.unbindFromService(mToken);
    }

    @Override
    public void onRouteSelected(MediaRouter.RouteInfo route) {
        if (route != null) {
            // The route description is used as the renderer UUID. Choosing a different renderer
            // only marks the status detached, so the next load attaches to it.
            String dmrUuidString = route.getDescription();
            if (dmrUuidString == null) {
                dmrUuidString = "";
            }
            if (!dmrUuidString.equals(mDmrUuid)) {
                mStatus = STATUS_DETACHED;
            }

            mDmrUuid = dmrUuidString;
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter.RouteInfo route) {
        super.onRouteUnselected(route);

        detachDmr();
    }

    private IDlnaService mDlnaService;
    private ServiceConnection mDlnaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDlnaService = IDlnaService.Stub.asInterface(service);

            try {
                mDlnaService.registerCallback(mDlnaCallback);
                // Devices found or removed are reported through devNotifyReceived.
                mDlnaService.searchDevices(false);
            } catch (RemoteException e) {
                L.e(TAG, "callback register fail" + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                if (null != mDlnaCallback && null != mDlnaService) {
                    mDlnaService.unregisterCallback(mDlnaCallback);
                }
            } catch (RemoteException e) {
                L.e(TAG, e.toString());
            }
            mDlnaService = null;
        }
    };

    /**
     * Runs on the handler. The command is the id echoed back by the service, and extra is its
     * error code, where 40000 means success.
     */
    private void handleDmrCallback(int command, int extra) {
        L.i(TAG, command + ":" + extra);

        switch (command) {
            // DMR attached
            case 30000:
                // A failed attach leaves mStatus unchanged.
                if (extra != 40000) {
                    handleError(extra, command);
                    break;
                }

                mStatus = STATUS_ATTACHED;

                // The range is read before opening, so openDmr can already scale the volume it
                // reports.
                getVolumeInfo();

                openDmr();
                break;
            // playback position
            case 30006:
                // Position polling loop: each reply schedules the next query half a second later.
                // The loop ends once the status leaves PLAYING or a negative position arrives.
                if (mStatus == STATUS_PLAYING && extra >= 0) {
                    mPosition = extra;

                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            getDmrProgress();
                        }
                    }, HALF_SECOND);
                }
                break;
            // media opened
            case 30009:
                if (extra != 40000) {
                    // A failed open marks the renderer detached, so the next load attaches again.
                    mStatus = STATUS_DETACHED;
                    handleError(extra, command);
                    break;
                }

                mStatus = STATUS_OPENED;
                mDuration = 0.0d;
                mPosition = 0.0d;

                play();
                break;
            // Replies to the transport commands sent with these ids. An extra of 40008 while
            // playing only sets the pending-pause state; other non-success codes are reported.
            case 30013:
            case 30015:
            case 30017:
            case 30019:
                if (extra == 40008) {
                    if (mStatus == STATUS_PLAYING) {
                        mStatus = STATUS_TRANSITION_PAUSED;
                    }
                } else if (extra != 40000) {
                    L.w(TAG, "Callback.DMC_AV_Command :" + command + " Failed , error code = " + extra);
                    handleError(extra, command);
                }
                break;
            case 30021:
                // Reply to the stop sent by loadMediaContent or stopDmr. When still attached, the
                // current item is reopened. After detachDmr the status is already DETACHED, so
                // nothing is reopened.
                mHandler.removeMessages(1);
                if (mStatus != STATUS_DETACHED) {
                    mStatus = STATUS_ATTACHED;
                    openDmr();
                }
                break;
            case 30024:
                mHandler.removeMessages(1);

                // clear showing notification
                mService.updateNotification(false);

                // The player-stop notice is sent only if playback had actually started.
                if (mStatus == STATUS_PLAYING) {
                    mStatus = STATUS_ATTACHED;

                    mService.notifyPlayerStop();
                }
                break;

            case 30025:
                // Only media type 2 starts position polling. The first query's reply is handled
                // later on the same handler, after mStatus becomes PLAYING below, so the loop
                // keeps running.
                if (mPlayToItem.mMediaType == 2) {
                    if (mMaxVolume <= 0) {
                        getVolumeInfo();
                    }
                    getDmrProgress();
                    onMediaContentOpened();

                    if (mStatus == STATUS_TRANSITION_PAUSED) {
                        pause();
                    }
                }
                mStatus = STATUS_PLAYING;

                mService.OnMediaHasShowOnOtherDisplay(true);
                break;

            case 30026:
                // A pending pause is kept rather than overwritten.
                if (mStatus != STATUS_TRANSITION_PAUSED) {
                    mStatus = STATUS_TRANSITION;
                }
                break;

            case 30027:
                mStatus = STATUS_OPENED;

                // Reports a stopped state while keeping the last known position and duration.
                int playbackState = 30021;
                mService.onMediaStatusChanged(mPosition, mDuration, getAndroidVoulme(mCurVolume),
                        playbackState);
                break;
        }

    }

    /**
     * The answer arrives as a 30006 callback through dmrActionPerformed.
     */
    private void getDmrProgress() {
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                mDlnaService.avPositionAsync(mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void attachDmr() {
        L.i(TAG, "attachDmr mDmsUuid: " + mDmsUuid + " mDmrUuid: " + mDmrUuid);
        // Without a service, server UUID or renderer UUID nothing is sent and the status stays
        // detached.
        if (mDlnaService != null && mDmsUuid != null && mDmrUuid != null) {
            try {
                mDlnaService.attachDMRAsync(mDmsUuid, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void detachDmr() {
        L.i(TAG, "detachDmr mDmrUuid: " + mDmrUuid);

        // Local state is reset even when no command can be sent, so the next load always attaches
        // first.
        mStatus = STATUS_DETACHED;
        mMaxVolume = -1;
        mMinVolume = -1;
        mCurVolume = -1;

        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // Its 30021 reply finds the status already DETACHED and does not reopen.
                mDlnaService.stopAsync(30021, mDmrUuid);
                mDlnaService.detachDMRAsync(mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopDmr() {
        L.i(TAG, "stopDmr mDmrUuid: " + mDmrUuid);

        if (mDlnaService != null && mDmrUuid != null) {
            try {
                mDlnaService.stopAsync(30021, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void openDmr() {
        if (mPlayToItem == null) {
            L.i(TAG, "openDmr fail for playtoItem is null");
            return;
        }

        L.i(TAG, "openDmr mDmrUuid: " + mDmrUuid + ":openDmr mNowPlayingMediaUrl:" + mPlayToItem.mTransUrl
                + " protocol name: " + mPlayToItem.mProtocolName);

        if (mService != null) {
            int playbackState = 30021;
            // Reports a zeroed position and a stopped state before the open is sent.
            mService.onMediaStatusChanged(0.0d, 0.0d, getAndroidVoulme(mCurVolume), playbackState);
        }

        if (mDlnaService != null && mDmrUuid != null) {
            try {
            	// Media type 0 is sent as 2; every other type is sent as 1.
            	int mediaType = (mPlayToItem.mMediaType == 0) ? 2 : 1;
                // 30009 is the id echoed in the open reply, which starts playback.
                mDlnaService.openAsync(mediaType, 30009,
                    mPlayToItem.mTransUrl, mPlayToItem.mTitile, null, null, null, null,
                    mPlayToItem.mProtocolName, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void getVolumeInfo() {
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // These are synchronous calls. If one throws, the fields after it keep their
                // earlier values.
                mMaxVolume = mDlnaService.getAVMaxVolume(mDmrUuid);
                mMinVolume = mDlnaService.getAVMinVolume(mDmrUuid);
                mCurVolume = mDlnaService.getAVCurrentVolume(mDmrUuid);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public double getAndroidVoulme(double deviceVolume) {
        L.i(TAG, mMaxVolume + ":" + deviceVolume + ":" + sLocalMaxVolume);

        // Linear mapping from the device range to the local range. With device range 0..100 and
        // sLocalMaxVolume 15, device volume 40 gives 15*40/100 = 6. An unknown or zero-width range
        // returns the input.
        return (mMaxVolume < 0 || mMaxVolume == mMinVolume) ? deviceVolume :
                sLocalMaxVolume * (deviceVolume - mMinVolume) / (mMaxVolume - mMinVolume);
    }

    @Override
    public double getDeviceVoulme(double androidVolume) {
        L.i(TAG, mMaxVolume + ":" + androidVolume + ":" + sLocalMaxVolume);
        // Inverse of getAndroidVoulme: local volume 6 with range 0..100 and local maximum 15 gives
        // 100*6/15 + 0 = 40.
        return (mMaxVolume < 0 || sLocalMaxVolume == 0) ? androidVolume :
                (mMaxVolume - mMinVolume) * androidVolume / sLocalMaxVolume + mMinVolume;
    }

    private void handleError(int errCode, int command) {
        mService.OnMediaHasShowOnOtherDisplay(false);
        L.w(TAG, "Callback fail , error code = " + errCode + ", command:" + command);
    }

    private void setDmrVolume() {
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                mDlnaService.setAVVolumeAsync(mCurVolume, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void increaseVolume() {
        // The upper clamp applies only once a positive maximum is known.
        mCurVolume++;
        if (mCurVolume> mMaxVolume && mMaxVolume > 0) {
            mCurVolume = mMaxVolume;
        }

        setDmrVolume();
    }

    @Override
    public void decreaseVolume() {
        mCurVolume--;
        // The lower clamp applies only when the range is known and not empty.
        if (mCurVolume < mMinVolume && mMinVolume < mMaxVolume) {
            mCurVolume = mMinVolume;
        }

        setDmrVolume();
    }

    @Override
    public void setVolume(int volume) {
        // The cast truncates the mapped value, so 39.9 becomes 39.
        mCurVolume = (int)getDeviceVoulme(volume);
        setDmrVolume();
    }

    @Override
    public void play() {
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                // The reply comes back as command 30017 and is checked by the transport case of
                // handleDmrCallback.
                mDlnaService.playAsync(30017, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void resume() {
        play();
    }

    @Override
    public void pause() {
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                mDlnaService.pauseAsync(30019, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void seekTo(double msec) {
        // Stored at once, so the status holder shows the target until the next position reply; the
        // cast drops any fraction.
        mPosition = msec;
        if (mDlnaService != null && mDmrUuid != null) {
            try {
                mDlnaService.avSeekToAsync((int) msec, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationClosed() {
        // With the item cleared, the 30021 reply to this stop reaches openDmr, which returns
        // without opening anything.
        mPlayToItem = null;

        stopDmr();

        mPlayToRouteManager.selectDefaultRoute();
    }

    @Override
    public boolean playPause() {
        boolean playing = false;
        if (mDlnaService != null && mDmrUuid != null) {
            // During a transition this only toggles the pending pause. When playing it pauses, and
            // when opened it plays. In any other state it reloads the current item. The return
            // value says whether playback should now be running.
            switch (mStatus) {
                case STATUS_TRANSITION_PAUSED:
                    mStatus = STATUS_TRANSITION;
                    playing = true;
                    break;
                case STATUS_TRANSITION:
                    mStatus = STATUS_TRANSITION_PAUSED;
                    break;
                case STATUS_PLAYING:
                    pause();
                    break;
                case STATUS_OPENED:
                    play();
                    playing = true;
                    break;
                default:
                    loadMediaContent(mPlayToItem);
                    playing = true;
                    break;
            }
        }

        return playing;
    }

    @Override
    public boolean isPlaying() {
        return mStatus == STATUS_PLAYING || mStatus == STATUS_TRANSITION;
    }

    /**
     * Service callbacks arrive on a binder thread. Renderer actions are passed to the handler
     * rather than handled here.
     */
    private IDlnaServiceCallback mDlnaCallback = new IDlnaServiceCallback.Stub() {
        @Override
        public void devNotifyReceived(int cmd, int deviceType, int errorCode)
                throws RemoteException {
            L.i(TAG, "devNotifyReceived cmd = " + cmd + " deviceType = " + deviceType);
            // device added or removed
            if (cmd == 10000 || cmd == 10001) {
                // Only device types with bit 2 set trigger a refresh of the renderer routes, done
                // on the handler.
                if (mHandler != null && (deviceType & 2) == 2) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mPlayToRouteManager != null) {
                                mPlayToRouteManager.refreshDmr();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void dmsActionPerformed(int cmd, final int tableId, int id, String nodeData,
                                       int errorCode) throws RemoteException {
            L.d(TAG, "dmsActionPerformed command: "+cmd + " uuid: "+nodeData+" errCode: "+errorCode);
        }

        @Override
        public void dmrActionPerformed(final int cmd, String uuid, final int errorCode)
                throws RemoteException {
            L.i(TAG, "dmrActionPerformed command: " + cmd + " uuid: " + uuid + " errCode: " + errorCode);

            // Callbacks for any renderer other than the selected one are dropped.
            if (mDmrUuid == null || !mDmrUuid.equals(uuid)) {
                L.i(TAG, "DMRActionPerformed() incorrect DMRUuid, ignore this callback");
                return;
            }

            // Fetched synchronously here, before posting, so the handler sees the duration when it
            // handles this position reply.
            if (mDuration <= 0 && cmd == 30006 && mDlnaService != null) {
                try {
                    mDuration = (double) mDlnaService.avDuration(mDmrUuid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mHandler != null) {
                // Posting keeps all status changes made by callbacks on the handler; with no
                // handler the callback is lost.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleDmrCallback(cmd, errorCode);
                    }
                });
            }
        }
    };
}

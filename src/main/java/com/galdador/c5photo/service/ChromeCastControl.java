/*
 * Adapts the generic play-to device controls to a cast route by forwarding each playback and
 * volume command to the PlayToRouteManager held by the base class. setMedia either hands the item
 * to the URL conversion task or calls loadMediaContent directly, which sends the chosen URL to the
 * route manager and tells the service the media is showing on another display. Status polling goes
 * through updateStatusHolder, which scales times down by 1000 and remaps the route's player state
 * into the service's codes, keeping the previous route state in a field to detect transitions.
 * Volume is scaled by sLocalMaxVolume only while a route is selected.
 */
package com.galdador.c5photo.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.media.MediaRouter;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

public class ChromeCastControl extends PlayToDeviceControl {

    private static final String TAG = "ChromeCaseControl";
    /**
     * Route player state seen on the previous updateStatusHolder call; starts at 0, so the first
     * call counts as a change for any nonzero state.
     */
    private int mLastChromecastPlayerState;

    public ChromeCastControl(PlayToService service,
                             PlayToRouteManager playToRouteManager, Handler handler) {
        super(service, playToRouteManager, handler);

    }

    @Override
    public int getDeviceType() {
        return 0;
    }

    @Override
    public void loadMediaContent(PlayToItem playToItem) {
        L.i(TAG, "loadMediaContent:" + playToItem.mUrl + " playToItem.mOrientation:"
                + playToItem.mOrientation);
        // Falls back to the original URL when no converted URL was produced, so setMedia below
        // receives whichever address the item has.
        if (playToItem.mTransUrl == null) {
            playToItem.mTransUrl = playToItem.mUrl;
        }
        mPlayToItem = playToItem;
        int orientaion =  playToItem.mOrientation;

        // media type 2 is video
        mPlayToRouteManager.setMedia(null, playToItem.mTransUrl, null, orientaion, playToItem.mMediaType == 2 ? "video":"photo");
        // Only video items trigger onMediaContentOpened here; photos are only handed to the route
        // manager, and bitmapLoaded below does nothing for this device.
        if(playToItem.mMediaType == 2)
            onMediaContentOpened();
        mService.OnMediaHasShowOnOtherDisplay(true);
    }

    @Override
    protected void bitmapLoaded(Bitmap bitmap) {
    }

    @Override
    public double getDeviceVoulme(double androidVolume) {
        MediaRouter.RouteInfo route = mPlayToRouteManager.getSelectedRoute();
        if (route != null) {
            L.i(TAG, androidVolume + ":" + sLocalMaxVolume);
            // Maps the Android volume to a fraction of sLocalMaxVolume, e.g. 7 with a maximum of
            // 15 gives about 0.467; with no selected route the value passes through unchanged.
            return androidVolume / sLocalMaxVolume;
        }
        return androidVolume;
    }

    @Override
    public double getAndroidVoulme(double deviceVolume) {
        MediaRouter.RouteInfo route = mPlayToRouteManager.getSelectedRoute();
        if (route != null) {
            // Inverse of getDeviceVoulme: 0.5 with a maximum of 15 gives 7.5, and again only while
            // a route is selected.
            return deviceVolume * sLocalMaxVolume;
        }
        return deviceVolume;
    }

    @Override
    public void increaseVolume() {
        mPlayToRouteManager.increaseVolume();
    }

    @Override
    public void decreaseVolume() {
        mPlayToRouteManager.decreaseVolume();
    }

    @Override
    public void setVolume(int vol) {
        // The integer volume is converted through getDeviceVoulme so the route manager receives
        // the scaled value.
        mPlayToRouteManager.onSetVolume(getDeviceVoulme(vol));
    }

    @Override
    public void play() {
        mPlayToRouteManager.play();
    }

    @Override
    public void resume() {
        mPlayToRouteManager.resume();
    }

    @Override
    public void pause() {
        mPlayToRouteManager.pause();
    }

    @Override
    public void seekTo(double position) {
        // Positions are multiplied by 1000 before seeking, e.g. 12.5 becomes 12500;
        // updateStatusHolder divides by the same factor.
        double seq = position * 1000;
        mPlayToRouteManager.seekTo(seq);
    }

    @Override
    public void onNotificationClosed() {
        mPlayToRouteManager.pause();
    }

    @Override
    public boolean playPause() {
        PlayToRouteManager.StatusHolder status = mPlayToRouteManager.getCurrentStatus();
        boolean playing = false;
        // player state 2 is playing
        if(status.playerState == 2) {
            pause();
        } else {
            resume();
            playing = true;
        }
        // The result is the state after the toggle: true when resume was requested, false when
        // pause was.
        return playing;
    }

    @Override
    public void updateStatusHolder(PlayToService.StatusHolder statusHolder) {
        PlayToRouteManager.StatusHolder chromecastStatusHolder = mPlayToRouteManager.getCurrentStatus();
        statusHolder.streamDuration = chromecastStatusHolder.streamDuration / 1000;
        statusHolder.streamPosition = chromecastStatusHolder.streamPosition / 1000;
        statusHolder.volume = chromecastStatusHolder.volume;
        boolean stateChange = false;
        // Compared before the field is overwritten below, so stateChange reflects a transition
        // since the last poll only.
        if(mLastChromecastPlayerState != chromecastStatusHolder.playerState) {
            stateChange = true;
        }
        mLastChromecastPlayerState = chromecastStatusHolder.playerState;

        // map the chromecast player state to the service player state
        if(mLastChromecastPlayerState == 0) {
            // Route states 0 and 3 both map to 30021.
            statusHolder.playerState = 30021;
        } else {
            switch (mLastChromecastPlayerState) {
                case 2:
                    statusHolder.playerState = 30017;
                    break;
                case 3:
                    statusHolder.playerState = 30021;
                    break;
                case 1:
                    // Yields 30013 only on the poll where the state has just become 1 with a
                    // positive position equal to the duration, e.g. duration 5000, position 5000
                    // after state 2; the next poll in state 1 gives 30021.
                    if(chromecastStatusHolder.streamDuration == chromecastStatusHolder.streamPosition
                            && chromecastStatusHolder.streamPosition > 0 && stateChange) {
                        statusHolder.playerState = 30013;
                    }
                    else {
                        statusHolder.playerState = 30021;
                    }
                    break;
                default:
                    // Any route state other than 0 to 3 is reported as 0.
                    statusHolder.playerState = 0;
                    break;
            }
        }
    }

    @Override
    public void setMedia(PlayToItem playToItem,
                         String selectDmsUdn) {
        mPlayToItem = playToItem;
        // URLs that need conversion go to the asynchronous task; others are loaded immediately.
        if (isNeedToTransUrl(playToItem.mUrl))
            startLoadMediaUrlTask(playToItem);
        else
        {
            loadMediaContent(mPlayToItem);
        }
    }

    @Override
    public boolean isPlaying() {
        PlayToRouteManager.StatusHolder status = mPlayToRouteManager.getCurrentStatus();
        if(status != null) {
            // A null status is reported as not playing.
            return status.playerState == 2;
        }
        return false;
    }
}

// Stand-in Chromecast (com.google.android.gms.cast): a plain in-process Cast receiver device; runs the launched receiver app's media player, answers from what it was told and records every command.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public Cast sends commands over the network to a real device through Google Play services. This
 * receiver lives in the process, keeps its state in memory and answers on its own.
 */
public final class StandInCastReceiver {
    private static final String TAG = "StandInCastReceiver";
    /** A media command with no receiver app running or no media loaded. */
    private static final int STATUS_FAILED = 2100;

    private static final StandInCastReceiver sReceiver = new StandInCastReceiver(
            new CastDevice("stand-in-cast-receiver-1", "Living Room Chromecast"));

    private final CastDevice mDevice;
    private final List<String> mReceivedCommands = new ArrayList<String>();
    private final Map<String, Cast.MessageReceivedCallback> mChannels = new HashMap<String, Cast.MessageReceivedCallback>();
    private String mRunningAppId;
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private long mPosition;
    private long mPositionTime;
    private double mVolume = 1.0;
    private boolean mMuted;

    private StandInCastReceiver(CastDevice device) {
        mDevice = device;
    }

    /** The one receiver on this machine's (in-process) network. */
    public static StandInCastReceiver getInstance() {
        return sReceiver;
    }

    static StandInCastReceiver find(CastDevice device) {
        return sReceiver.mDevice.equals(device) ? sReceiver : null;
    }

    CastDevice getDevice() {
        return mDevice;
    }

    /** Every command this receiver was given, oldest first. */
    public synchronized List<String> getReceivedCommands() {
        return new ArrayList<String>(mReceivedCommands);
    }

    private void record(String command) {
        mReceivedCommands.add(command);
        Log.i(TAG, mDevice.getFriendlyName() + " <- " + command);
    }

    synchronized Status launchApplication(String appId, boolean relaunchIfRunning) {
        record("launchApplication " + appId + " relaunch=" + relaunchIfRunning);
        if (!appId.equals(mRunningAppId) || relaunchIfRunning) {
            mRunningAppId = appId;
            mMediaInfo = null;
            mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
            mPosition = 0;
        }
        return new Status(Status.SUCCESS);
    }

    synchronized Status stopApplication() {
        record("stopApplication " + mRunningAppId);
        mRunningAppId = null;
        mMediaInfo = null;
        mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        mPosition = 0;
        mChannels.clear();
        return new Status(Status.SUCCESS);
    }

    synchronized void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        if (callback == null) {
            mChannels.remove(namespace);
        } else {
            mChannels.put(namespace, callback);
        }
    }

    synchronized double getVolume() {
        return mVolume;
    }

    synchronized void setVolume(double volume) {
        record("setVolume " + volume);
        // Out-of-range volumes are clamped to 0.0–1.0 here rather than passed on to a device.
        mVolume = Math.max(0.0, Math.min(1.0, volume));
    }

    synchronized Status load(MediaInfo mediaInfo, boolean autoplay) {
        record("load " + mediaInfo + " autoplay=" + autoplay);
        if (mRunningAppId == null || mediaInfo == null) {
            return new Status(STATUS_FAILED);
        }
        mMediaInfo = mediaInfo;
        setPlayback(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, 0);
        return new Status(Status.SUCCESS);
    }

    synchronized Status play() {
        record("play");
        if (mMediaInfo == null) {
            return new Status(STATUS_FAILED);
        }
        setPlayback(MediaStatus.PLAYER_STATE_PLAYING, currentPosition());
        return new Status(Status.SUCCESS);
    }

    synchronized Status pause() {
        record("pause");
        if (mMediaInfo == null) {
            return new Status(STATUS_FAILED);
        }
        setPlayback(MediaStatus.PLAYER_STATE_PAUSED, currentPosition());
        return new Status(Status.SUCCESS);
    }

    synchronized Status seek(long position, boolean play) {
        record("seek " + position + (play ? " and play" : ""));
        if (mMediaInfo == null) {
            return new Status(STATUS_FAILED);
        }
        setPlayback(play ? MediaStatus.PLAYER_STATE_PLAYING : mPlayerState, Math.max(0, position));
        return new Status(Status.SUCCESS);
    }

    synchronized Status setStreamMute(boolean muted) {
        record("setStreamMute " + muted);
        if (mMediaInfo == null) {
            return new Status(STATUS_FAILED);
        }
        mMuted = muted;
        sendMediaStatus();
        return new Status(Status.SUCCESS);
    }

    private long currentPosition() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return mPosition + SystemClock.elapsedRealtime() - mPositionTime;
        }
        return mPosition;
    }

    private void setPlayback(int playerState, long position) {
        mPlayerState = playerState;
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
        sendMediaStatus();
    }

    /**
     * Reports the player's state on the media channel, as the receiver app does after each
     * command. The length of the media is not known to this receiver, so duration is 0.
     */
    private void sendMediaStatus() {
        final Cast.MessageReceivedCallback channel = mChannels.get(RemoteMediaPlayer.NAMESPACE);
        if (channel == null) {
            return;
        }
        // The public media channel sends MEDIA_STATUS messages with a status array, playerState as
        // a name such as PLAYING and currentTime in seconds. This flat object instead carries the
        // MediaStatus int and the position in milliseconds.
        final JSONObject status = new JSONObject();
        try {
            status.put("playerState", mPlayerState);
            status.put("currentTime", currentPosition());
            status.put("duration", 0);
            status.put("muted", mMuted);
            if (mMediaInfo != null) {
                status.put("contentId", mMediaInfo.getContentId());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                channel.onMessageReceived(mDevice, RemoteMediaPlayer.NAMESPACE, status.toString());
            }
        });
    }

    @Override
    public synchronized String toString() {
        return "StandInCastReceiver{ device=" + mDevice + ", app=" + mRunningAppId + ", media=" + mMediaInfo
                + ", playerState=" + mPlayerState + ", position=" + currentPosition() + ", volume=" + mVolume
                + ", muted=" + mMuted + " }";
    }
}

// Stand-in for Google Cast (com.google.android.gms.cast): the sender side of the receiver's media channel; sends commands to the stand-in receiver and keeps the status it reports.
package com.google.android.gms.cast;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    private static final String TAG = "RemoteMediaPlayer";

    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    private OnStatusUpdatedListener mStatusListener;
    private OnMetadataUpdatedListener mMetadataListener;
    private MediaInfo mLoadedInfo;
    private MediaInfo mMediaInfo;
    private MediaStatus mMediaStatus;
    private long mStreamPosition;
    private long mStreamDuration;
    private long mStatusTime;

    public RemoteMediaPlayer() {
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataListener = listener;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        mLoadedInfo = mediaInfo;
        return result(Cast.receiverFor(client).load(mediaInfo, autoplay));
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return result(Cast.receiverFor(client).play());
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return result(Cast.receiverFor(client).pause());
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return seek(client, position, RESUME_STATE_UNCHANGED);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        // Any resumeState other than RESUME_STATE_PLAY keeps the current player state here. In the
        // public class, RESUME_STATE_PAUSE pauses after the seek.
        return result(Cast.receiverFor(client).seek(position, resumeState == RESUME_STATE_PLAY));
    }

    public PendingResult<MediaChannelResult> setStreamMute(GoogleApiClient client, boolean muteState) {
        return result(Cast.receiverFor(client).setStreamMute(muteState));
    }

    private static PendingResult<MediaChannelResult> result(final Status status) {
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** Null until the receiver reports a status. */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /** 0 when the receiver does not know the length. */
    public long getStreamDuration() {
        return mStreamDuration;
    }

    /**
     * The last reported position, moved on by the time since then while playing.
     */
    public long getApproximateStreamPosition() {
        long position = mStreamPosition;
        if (mMediaStatus != null && mMediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mStatusTime;
            if (mStreamDuration > 0 && position > mStreamDuration) {
                position = mStreamDuration;
            }
        }
        return position;
    }

    /**
     * A MEDIA_STATUS message from the receiver: playerState, currentTime and duration (ms) and
     * contentId.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        if (!NAMESPACE.equals(namespace)) {
            return;
        }
        try {
            // Reads flat fields with times in milliseconds. The Cast media protocol's MEDIA_STATUS
            // message instead holds a status array with times in seconds.
            JSONObject status = new JSONObject(message);
            mMediaStatus = new MediaStatus(status.getInt("playerState"));
            mStreamPosition = status.getLong("currentTime");
            mStreamDuration = status.getLong("duration");
            mStatusTime = SystemClock.elapsedRealtime();
            String contentId = status.optString("contentId", null);
            String oldContentId = mMediaInfo == null ? null : mMediaInfo.getContentId();
            if (contentId == null) {
                mMediaInfo = null;
            } else if (mLoadedInfo != null && contentId.equals(mLoadedInfo.getContentId())) {
                mMediaInfo = mLoadedInfo;
            } else if (!contentId.equals(oldContentId)) {
                mMediaInfo = new MediaInfo.Builder(contentId).build();
            }
            if (mStatusListener != null) {
                mStatusListener.onStatusUpdated();
            }
            boolean sameContent = contentId == null ? oldContentId == null : contentId.equals(oldContentId);
            if (!sameContent && mMetadataListener != null) {
                mMetadataListener.onMetadataUpdated();
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad media status: " + message, e);
        }
    }
}

// Stand-in DLNA/UPnP media renderer: a plain in-process renderer device (AVTransport:1 and RenderingControl:1) that answers its actions from what it was told (URI, transport state, position, volume, mute) and records every action it receives.
package org.cybergarage.upnp.standin;

import android.os.SystemClock;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInMediaRenderer extends StandInDevice {

    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private static final String NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";
    private static final String STOPPED = "STOPPED";
    private static final String PLAYING = "PLAYING";
    private static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";

    /** UPnP error codes the renderer answers with, besides StandInDevice's. */
    private static final int TRANSITION_NOT_AVAILABLE = 701;
    private static final int SEEK_MODE_NOT_SUPPORTED = 710;
    private static final int ILLEGAL_SEEK_TARGET = 711;
    private static final int PLAY_SPEED_NOT_SUPPORTED = 717;
    private static final int INVALID_INSTANCE_ID = 718;

    private static final Pattern DIDL_DURATION = Pattern.compile("duration=\"([0-9]+:[0-9]{1,2}:[0-9]{1,2}(\\.[0-9]+)?)\"");

    private static final StandInMediaRenderer sInstance = new StandInMediaRenderer("Living Room TV");

    private String mTransportState = NO_MEDIA_PRESENT;
    private String mURI = "";
    private String mURIMetaData = "";
    private String mNextURI = "";
    private String mNextURIMetaData = "";
    /** Length of the current media in ms, from its DIDL-Lite metadata; 0 when not given. */
    private long mDuration;
    private long mPosition;
    private long mPositionTime;
    private int mVolume = 50;
    private boolean mMute;

    private StandInMediaRenderer(String friendlyName) {
        super(friendlyName, DEVICE_TYPE, "Stand-in Media Renderer");

        Service avTransport = new Service(mDevice, AV_TRANSPORT);
        addAction(avTransport, "SetAVTransportURI", new String[] {"InstanceID", "CurrentURI", "CurrentURIMetaData"});
        addAction(avTransport, "SetNextAVTransportURI", new String[] {"InstanceID", "NextURI", "NextURIMetaData"});
        addAction(avTransport, "GetMediaInfo", new String[] {"InstanceID"}, "NrTracks", "MediaDuration",
                "CurrentURI", "CurrentURIMetaData", "NextURI", "NextURIMetaData", "PlayMedium", "RecordMedium",
                "WriteStatus");
        addAction(avTransport, "GetTransportInfo", new String[] {"InstanceID"}, "CurrentTransportState",
                "CurrentTransportStatus", "CurrentSpeed");
        addAction(avTransport, "GetPositionInfo", new String[] {"InstanceID"}, "Track", "TrackDuration",
                "TrackMetaData", "TrackURI", "RelTime", "AbsTime", "RelCount", "AbsCount");
        addAction(avTransport, "Play", new String[] {"InstanceID", "Speed"});
        addAction(avTransport, "Pause", new String[] {"InstanceID"});
        addAction(avTransport, "Stop", new String[] {"InstanceID"});
        addAction(avTransport, "Seek", new String[] {"InstanceID", "Unit", "Target"});
        mDevice.addService(avTransport);

        Service renderingControl = new Service(mDevice, RENDERING_CONTROL);
        addAction(renderingControl, "GetVolume", new String[] {"InstanceID", "Channel"}, "CurrentVolume");
        addAction(renderingControl, "SetVolume", new String[] {"InstanceID", "Channel", "DesiredVolume"});
        addAction(renderingControl, "GetMute", new String[] {"InstanceID", "Channel"}, "CurrentMute");
        addAction(renderingControl, "SetMute", new String[] {"InstanceID", "Channel", "DesiredMute"});
        mDevice.addService(renderingControl);
    }

    public static StandInMediaRenderer getInstance() {
        return sInstance;
    }

    @Override
    boolean answer(Action action) {
        if (!"0".equals(in(action, "InstanceID"))) {
            return fail(action, INVALID_INSTANCE_ID, "Invalid InstanceID");
        }
        // State moves on only when an action arrives: a renderer that played past the end is seen
        // as stopped at the next action, whereas a real renderer changes state by itself at that
        // moment.
        checkEndOfMedia();
        String name = action.getName();
        if ("SetAVTransportURI".equals(name)) {
            return setURI(action);
        } else if ("SetNextAVTransportURI".equals(name)) {
            mNextURI = nonNull(in(action, "NextURI"));
            mNextURIMetaData = nonNull(in(action, "NextURIMetaData"));
            return true;
        } else if ("GetMediaInfo".equals(name)) {
            boolean hasMedia = mURI.length() > 0;
            out(action, "NrTracks", hasMedia ? "1" : "0");
            out(action, "MediaDuration", formatTime(mDuration));
            out(action, "CurrentURI", mURI);
            out(action, "CurrentURIMetaData", mURIMetaData);
            out(action, "NextURI", mNextURI);
            out(action, "NextURIMetaData", mNextURIMetaData);
            out(action, "PlayMedium", hasMedia ? "NETWORK" : "NONE");
            out(action, "RecordMedium", "NOT_IMPLEMENTED");
            out(action, "WriteStatus", "NOT_IMPLEMENTED");
            return true;
        } else if ("GetTransportInfo".equals(name)) {
            out(action, "CurrentTransportState", mTransportState);
            out(action, "CurrentTransportStatus", "OK");
            out(action, "CurrentSpeed", "1");
            return true;
        } else if ("GetPositionInfo".equals(name)) {
            boolean hasMedia = mURI.length() > 0;
            out(action, "Track", hasMedia ? "1" : "0");
            out(action, "TrackDuration", formatTime(mDuration));
            out(action, "TrackMetaData", mURIMetaData);
            out(action, "TrackURI", mURI);
            out(action, "RelTime", formatTime(currentPosition()));
            out(action, "AbsTime", formatTime(currentPosition()));
            out(action, "RelCount", String.valueOf(Integer.MAX_VALUE));
            out(action, "AbsCount", String.valueOf(Integer.MAX_VALUE));
            return true;
        } else if ("Play".equals(name)) {
            if (!"1".equals(in(action, "Speed"))) {
                return fail(action, PLAY_SPEED_NOT_SUPPORTED, "Play speed not supported");
            }
            if (NO_MEDIA_PRESENT.equals(mTransportState)) {
                return fail(action, TRANSITION_NOT_AVAILABLE, "Transition not available");
            }
            setPlayback(PLAYING, currentPosition());
            return true;
        } else if ("Pause".equals(name)) {
            if (!PLAYING.equals(mTransportState) && !PAUSED_PLAYBACK.equals(mTransportState)) {
                return fail(action, TRANSITION_NOT_AVAILABLE, "Transition not available");
            }
            setPlayback(PAUSED_PLAYBACK, currentPosition());
            return true;
        } else if ("Stop".equals(name)) {
            if (NO_MEDIA_PRESENT.equals(mTransportState)) {
                return fail(action, TRANSITION_NOT_AVAILABLE, "Transition not available");
            }
            setPlayback(STOPPED, 0);
            return true;
        } else if ("Seek".equals(name)) {
            return seek(action);
        } else if ("GetVolume".equals(name) || "SetVolume".equals(name)
                || "GetMute".equals(name) || "SetMute".equals(name)) {
            return renderingControl(action);
        }
        return fail(action, INVALID_ACTION, "Invalid Action");
    }

    private boolean setURI(Action action) {
        String uri = in(action, "CurrentURI");
        if (uri == null || uri.length() == 0) {
            return fail(action, INVALID_ARGS, "Invalid Args");
        }
        // Any non-empty URI is taken without being fetched, so unlike a real renderer this one
        // never fails for a resource it cannot reach or play.
        mURI = uri;
        mURIMetaData = nonNull(in(action, "CurrentURIMetaData"));
        // The length comes only from the metadata's duration attribute, not from the media as a
        // real renderer learns it; without that attribute mDuration stays 0, so playback never
        // ends and no seek target is too far.
        mDuration = parseDuration(mURIMetaData);
        // A playing renderer goes on playing, from the start of the new media.
        setPlayback(PLAYING.equals(mTransportState) ? PLAYING : STOPPED, 0);
        return true;
    }

    private boolean seek(Action action) {
        String unit = in(action, "Unit");
        // Only the two time units are taken; AVTransport also defines other seek units, such as
        // TRACK_NR, which this renderer answers with error 710.
        if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
            return fail(action, SEEK_MODE_NOT_SUPPORTED, "Seek mode not supported");
        }
        if (NO_MEDIA_PRESENT.equals(mTransportState)) {
            return fail(action, TRANSITION_NOT_AVAILABLE, "Transition not available");
        }
        long target = parseTime(in(action, "Target"));
        if (target < 0 || (mDuration > 0 && target > mDuration)) {
            return fail(action, ILLEGAL_SEEK_TARGET, "Illegal seek target");
        }
        setPlayback(mTransportState, target);
        return true;
    }

    private boolean renderingControl(Action action) {
        if (!"Master".equals(in(action, "Channel"))) {
            return fail(action, INVALID_ARGS, "Invalid Args");
        }
        String name = action.getName();
        if ("GetVolume".equals(name)) {
            out(action, "CurrentVolume", String.valueOf(mVolume));
        } else if ("GetMute".equals(name)) {
            out(action, "CurrentMute", mMute ? "1" : "0");
        } else if ("SetVolume".equals(name)) {
            int volume;
            try {
                volume = Integer.parseInt(in(action, "DesiredVolume"));
            } catch (NumberFormatException e) {
                return fail(action, INVALID_ARGS, "Invalid Args");
            }
            if (volume < 0 || volume > 100) {
                return fail(action, INVALID_ARGS, "Invalid Args");
            }
            mVolume = volume;
        } else {
            String mute = in(action, "DesiredMute");
            if ("1".equals(mute) || "true".equalsIgnoreCase(mute)) {
                mMute = true;
            } else if ("0".equals(mute) || "false".equalsIgnoreCase(mute)) {
                mMute = false;
            } else {
                return fail(action, INVALID_ARGS, "Invalid Args");
            }
        }
        return true;
    }

    /** Media with a known length stops at its end. */
    private void checkEndOfMedia() {
        if (PLAYING.equals(mTransportState) && mDuration > 0 && currentPosition() >= mDuration) {
            record("(end of media)");
            // Stops at the end even when a next URI was set; a real renderer goes on to that next
            // media, which this one only stores and reports.
            setPlayback(STOPPED, 0);
        }
    }

    private long currentPosition() {
        if (PLAYING.equals(mTransportState)) {
            return mPosition + SystemClock.elapsedRealtime() - mPositionTime;
        }
        return mPosition;
    }

    private void setPlayback(String transportState, long position) {
        mTransportState = transportState;
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** The duration attribute of a DIDL-Lite res element, in ms; 0 when there is none. */
    private static long parseDuration(String metaData) {
        Matcher m = DIDL_DURATION.matcher(metaData);
        return m.find() ? Math.max(0, parseTime(m.group(1))) : 0;
    }

    /** "H+:MM:SS[.F+]" to ms; -1 when it is not a time. */
    private static long parseTime(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            double seconds = Double.parseDouble(parts[2]);
            if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds >= 60) {
                return -1;
            }
            return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    @Override
    public synchronized String toString() {
        return "StandInMediaRenderer{ " + getDevice() + ", state=" + mTransportState + ", uri=" + mURI
                + ", position=" + formatTime(currentPosition()) + ", duration=" + formatTime(mDuration)
                + ", volume=" + mVolume + ", mute=" + mMute + " }";
    }
}

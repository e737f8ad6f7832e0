/*
 * Turns calls from bound clients into UPnP actions and sends the outcomes back as numeric
 * callbacks. Most binder methods only queue a Runnable on one HandlerThread, so browses, renderer
 * commands and state polls run one at a time in call order. The exceptions are stopBrowserContent,
 * which raises the browse generation at once, and the duration and volume getters, which answer
 * directly on the binder thread. Renderers must be attached before open, play, pause, stop, seek
 * or volume calls can find a session, and seek, position and duration also need a prior open,
 * which creates the session's control. Shared state is the session map, the browse generation and
 * the callback list; the engine listener reads the first and writes the last from outside the
 * worker.
 */
package com.galdador.c5photo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Xml;

import com.galdador.aop.debug.L;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;
import com.galdador.cloudmediacorelib.upnp.action.AVTAction;
import com.galdador.cloudmediacorelib.upnp.action.RCSAction;
import com.galdador.cloudmediacorelib.upnp.device.DeviceAction;
import com.galdador.cloudmediacorelib.upnp.device.DeviceListener;
import com.galdador.cloudmediacorelib.upnp.dmr.DMRActionListener;
import com.galdador.cloudmediacorelib.upnp.dmr.MediaBaseControl;
import com.galdador.cloudmediacorelib.upnp.dmr.MediaImageControl;
import com.galdador.cloudmediacorelib.upnp.dmr.MediaVideoControl;
import com.galdador.cloudmediacorelib.upnp.util.DBManagerUtil;
import com.galdador.cloudmediacorelib.upnp.util.UpnpTool;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DLNA control point service. It runs the upnp engine (DeviceAction over ClearfiCP) on its
 * own thread, keeps the device table of the DLNA cache DB, browses media servers into the
 * content tables, and drives renderers through AVTransport and RenderingControl.
 * <p>
 * Every ...Async call is queued on the worker thread and answered through IDlnaServiceCallback:
 * <ul>
 * <li>devNotifyReceived(10000 added | 10001 removed, device type bits 1 DMS / 2 DMR, 40000)</li>
 * <li>dmsActionPerformed(cmd, total, tableId, deviceUuid, errorCode): 20000 browse stopped (total
 * is the stop token), 20001 browse page and 20002 search page (total is the number of entries
 * stored, -1 on failure), 20003 album updated (total 1 when the container got a thumbnail)</li>
 * <li>dmrActionPerformed(cmd, dmrUuid, code): 30000 attach, 30003 detach, 30009 open (the cmd
 * the caller gave), 30017 play, 30019 pause, 30021 stop, 30013 seek, 30015 volume; code 40000
 * success, 40005 failure, 40008 transition not allowed now. 30006 reports the position: code is
 * the position in seconds, -1 when unknown. Transport state changes: 30024 stopped, 30025
 * playing, 30026 transitioning, 30027 paused; the renderer's GetTransportInfo is read after each
 * transport command and every second while it plays, and renderer notices of the engine
 * (DeviceAction.notifyService) are passed on; each change is sent once.</li>
 * </ul>
 * Positions, durations and seek targets are in seconds.
 */
public class DlnaService extends Service {
    private static final String TAG = "DlnaService";

    public static final int CMD_BROWSE_STOPPED = 20000;
    public static final int CMD_BROWSE = 20001;
    public static final int CMD_SEARCH = 20002;
    public static final int CMD_UPDATE_ALBUM = 20003;

    public static final int CMD_ATTACH = 30000;
    public static final int CMD_DETACH = 30003;
    public static final int CMD_POSITION = 30006;
    public static final int CMD_SEEK = 30013;
    public static final int CMD_SET_VOLUME = 30015;
    public static final int CMD_STOP = 30021;
    public static final int STATE_STOPPED = 30024;
    public static final int STATE_PLAYING = 30025;
    public static final int STATE_TRANSITIONING = 30026;
    public static final int STATE_PAUSED = 30027;

    /**
     * AVTAction's play, pause and stop return codes in this same space; transport compares them
     * with RESULT_OK to decide whether to read the new transport state.
     */
    public static final int RESULT_OK = 40000;
    public static final int RESULT_FAILED = 40005;

    /** Search results go to content table 4, as DLNAContainerBrowser reads them. */
    private static final int SEARCH_TABLE_ID = 4;

    /**
     * Each action first checks that the device offers the needed service: attach needs
     * AVTransport, contentDirectory needs ContentDirectory, and the volume bounds need
     * RenderingControl.
     */
    private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** The UPnP RenderingControl Volume range when the renderer does not narrow it. */
    private static final int VOLUME_MIN = 0;
    /**
     * setVolume clamps into these bounds, so 130 becomes 100 and -5 becomes 0, and the max and min
     * getters report them whenever the device has RenderingControl.
     */
    private static final int VOLUME_MAX = 100;

    /**
     * Passed as InstanceID to every AVTransport and RenderingControl action and to the media
     * controls.
     */
    private static final int INSTANCE_ID = 0;
    /**
     * Milliseconds, as Handler.postDelayed takes them, so a playing renderer is asked for its
     * state once a second.
     */
    private static final long STATE_POLL_INTERVAL = 1000;

    /**
     * Its broadcasts cannot nest, and the notify methods are reached from the worker and from the
     * engine listener, so each one locks this list.
     */
    private final RemoteCallbackList<IDlnaServiceCallback> mCallbacks =
            new RemoteCallbackList<IDlnaServiceCallback>();

    /**
     * Every queued ...Async request and every state poll runs on this one thread, in order.
     */
    private HandlerThread mWorkerThread;
    private Handler mWorker;
    private DeviceAction mDeviceAction;
    private DBManager mDBManager;

    /** Attached renderers by UDN. */
    private final Map<String, DmrSession> mSessions = new ConcurrentHashMap<String, DmrSession>();

    /** Raised by stopBrowserContent; a browse that started under an older value stops storing. */
    private volatile int mBrowseGeneration = 0;

    /**
     * One per attached renderer; device never changes, while control stays null until open and is
     * replaced on every open.
     */
    private static class DmrSession {
        final Device device;
        MediaBaseControl control;
        String dmsUuid;
        /** Last transport state code sent, 0 when none. */
        int lastState;
        /** Reads the transport state again; queued while the renderer plays. */
        Runnable poll;

        DmrSession(Device device) {
            this.device = device;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.i(TAG, "onCreate");
        // The application context is preferred so the DB helper does not hold the service; the
        // service itself is used if none is available.
        DBManagerUtil.setContext(getApplicationContext() != null ? getApplicationContext() : this);
        mDBManager = DBManagerUtil.getDBManager();
        // DeviceAction adds only devices the table does not hold, so what an earlier run left
        // there would never be announced again.
        mDBManager.deleteAllDevices();

        mWorkerThread = new HandlerThread("DlnaService");
        mWorkerThread.start();
        // Created before the engine so that init and all later requests share one queue.
        mWorker = new Handler(mWorkerThread.getLooper());

        mDeviceAction = new DeviceAction();
        // The listener is added before init is queued, so notices the engine raises while starting
        // are not lost.
        mDeviceAction.addListener(mEngineListener);
        // init runs on the worker, off the main thread that calls onCreate.
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                mDeviceAction.init();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A started instance is not recreated after the process is killed; clients bind instead.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        L.i(TAG, "onDestroy");
        // Cleared first, so a poll or listener notice arriving during teardown finds no session
        // and sends nothing.
        mSessions.clear();
        // A browse still running on the worker sees the raised value and drops its result.
        mBrowseGeneration++;
        if (mWorker != null) {
            // Drops queued requests and polls; they get no callback.
            mWorker.removeCallbacksAndMessages(null);
        }
        if (mDeviceAction != null) {
            mDeviceAction.removeListener(mEngineListener);
            mDeviceAction.release();
            if (mDBManager != null) {
                // Empties the device table again so the next start announces every device afresh.
                mDBManager.deleteAllDevices();
            }
        }
        if (mWorkerThread != null) {
            mWorkerThread.quit();
        }
        // Unregisters all clients; no callback is sent after this.
        mCallbacks.kill();
        super.onDestroy();
    }

    // -------------------------------------------------------------------------------------------
    // Callbacks to clients

    private void notifyDevice(int cmd, int deviceType, int errorCode) {
        synchronized (mCallbacks) {
            // The count of live callbacks; a RemoteException from a client that has gone only
            // skips that client and the loop goes on.
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).devNotifyReceived(cmd, deviceType, errorCode);
                } catch (RemoteException e) {
                    L.w(TAG, "devNotifyReceived failed: %s", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    private void notifyDms(int cmd, int total, int tableId, String uuid, int errorCode) {
        synchronized (mCallbacks) {
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dmsActionPerformed(cmd, total, tableId, uuid,
                            errorCode);
                } catch (RemoteException e) {
                    L.w(TAG, "dmsActionPerformed failed: %s", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    private void notifyDmr(int cmd, String uuid, int code) {
        synchronized (mCallbacks) {
            int n = mCallbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).dmrActionPerformed(cmd, uuid, code);
                } catch (RemoteException e) {
                    L.w(TAG, "dmrActionPerformed failed: %s", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Listener of the upnp engine. DeviceAction casts its listeners to DeviceListener for device
     * notices and to DMRActionListener for renderer notices, so it must be both.
     */
    private final EngineListener mEngineListener = new EngineListener();

    /**
     * devNotifyReceived passes device notices straight to clients; dmrNotify treats the engine's
     * command as a transport state code, which onTransportState ignores for renderers not
     * attached.
     */
    private class EngineListener implements DeviceListener, DMRActionListener {
        @Override
        public void devNotifyReceived(int command, int deviceType, int errorcode) {
            notifyDevice(command, deviceType, errorcode);
        }

        @Override
        public void dmrNotify(int command, String udn, int errorcode) {
            onTransportState(udn, command);
        }
    }

    /** Sends a transport state once per change, and keeps polling while the renderer plays. */
    private void onTransportState(final String udn, int state) {
        DmrSession session = mSessions.get(udn);
        // A state of 0 means unknown or no answer; dropping it keeps lastState, so a failed query
        // neither reports nor resets anything.
        if (session == null || state == 0) {
            return;
        }
        boolean changed;
        // Locked because the engine listener and the worker can both report a state for the same
        // session.
        synchronized (session) {
            changed = session.lastState != state;
            session.lastState = state;
        }
        // Example: lastState 30025 and a poll reads 30025, so nothing is sent but polling
        // continues; the next read gives 30027, which is sent once, and polling ends because
        // paused does not requeue.
        if (changed) {
            notifyDmr(state, udn, RESULT_OK);
        }
        if ((state == STATE_PLAYING || state == STATE_TRANSITIONING) && mWorker != null) {
            // Removing first keeps at most one poll queued per session, even when an engine notice
            // and a poll both arrive within the interval.
            mWorker.removeCallbacks(session.poll);
            mWorker.postDelayed(session.poll, STATE_POLL_INTERVAL);
        }
    }

    /** The state code of an AVTransport TransportState value, 0 for any other value. */
    public static int getStateCode(String transportState) {
        if (transportState == null) {
            return 0;
        }
        String state = transportState.trim().toUpperCase(Locale.US);
        if ("PLAYING".equals(state)) {
            return STATE_PLAYING;
        } else if ("TRANSITIONING".equals(state)) {
            return STATE_TRANSITIONING;
        } else if (state.startsWith("PAUSED")) {
            return STATE_PAUSED;
        } else if ("STOPPED".equals(state) || "NO_MEDIA_PRESENT".equals(state)) {
            return STATE_STOPPED;
        }
        return 0;
    }

    /** Reads the renderer's transport state; 0 when it does not answer. */
    private int queryTransportState(Device device) {
        // A network round trip to the renderer; a null answer maps to 0 and is ignored downstream.
        ArgumentList out = new AVTAction(device).getTransportInfo(INSTANCE_ID);
        if (out == null) {
            return 0;
        }
        Argument arg = out.getArgument("CurrentTransportState");
        return arg == null ? 0 : getStateCode(arg.getValue());
    }

    private void checkTransportState(String udn) {
        // The session is looked up again by UDN, so a poll that runs after detach finds nothing
        // and ends the poll chain.
        DmrSession session = mSessions.get(udn);
        if (session != null) {
            onTransportState(udn, queryTransportState(session.device));
        }
    }

    // -------------------------------------------------------------------------------------------
    // Renderer side

    private DmrSession getSession(String dmrUuid) {
        return dmrUuid == null ? null : mSessions.get(dmrUuid);
    }

    private void attach(String dmsUuid, String dmrUuid) {
        Device device = DeviceAction.getDMRDevice(dmrUuid);
        // Renderers without AVTransport cannot be driven, so attaching them fails at once.
        if (device == null || device.getService(AV_TRANSPORT) == null) {
            notifyDmr(CMD_ATTACH, dmrUuid, RESULT_FAILED);
            return;
        }
        DmrSession session = mSessions.get(dmrUuid);
        // A session is reused only for the same Device object; a newly discovered Device under the
        // same UDN gets a fresh session with a fresh lastState.
        if (session == null || session.device != device) {
            session = new DmrSession(device);
            final String udn = dmrUuid;
            session.poll = new Runnable() {
                @Override
                public void run() {
                    checkTransportState(udn);
                }
            };
            // The state the renderer is in now is the starting point, not a change.
            session.lastState = queryTransportState(device);
            mSessions.put(dmrUuid, session);
        }
        session.dmsUuid = dmsUuid;
        // Subscribes on every attach, including a repeat attach of a known renderer.
        mDeviceAction.subscribeEvent(dmrUuid);
        notifyDmr(CMD_ATTACH, dmrUuid, RESULT_OK);
    }

    private void detach(String dmrUuid) {
        // Removing the session and its queued poll ends state reports for this renderer; detaching
        // an unknown UDN answers RESULT_FAILED.
        DmrSession session = mSessions.remove(dmrUuid);
        if (session != null && mWorker != null) {
            mWorker.removeCallbacks(session.poll);
        }
        notifyDmr(CMD_DETACH, dmrUuid, session != null ? RESULT_OK : RESULT_FAILED);
    }

    /**
     * mediaType 2 is an image, anything else audio or video. A caller's own DIDL-Lite metaData is
     * sent as it is; otherwise one is built from title, url and protocolName.
     */
    private void open(int mediaType, int cmd, String url, String title, String metaData,
            String protocolName, String dmrUuid) {
        DmrSession session = getSession(dmrUuid);
        // Needs a prior attach and a non-empty url; the caller's cmd is used for the answer either
        // way.
        if (session == null || TextUtils.isEmpty(url)) {
            notifyDmr(cmd, dmrUuid, RESULT_FAILED);
            return;
        }
        // An image control for mediaType 2, otherwise a video control; seek, position and duration
        // go through this object.
        session.control = (mediaType == 2) ? new MediaImageControl(session.device, INSTANCE_ID)
                : new MediaVideoControl(session.device, INSTANCE_ID);
        String didl = TextUtils.isEmpty(metaData)
                ? buildMetaData(mediaType, url, title, protocolName) : metaData;
        // Only the transport URI is set here; playback starts with playAsync's Play.
        boolean ok = new AVTAction(session.device).SetAVTransportURI(INSTANCE_ID, url, didl);
        notifyDmr(cmd, dmrUuid, ok ? RESULT_OK : RESULT_FAILED);
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so the ampersands of the entities added after it are not
        // escaped twice; "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** DIDL-Lite of one item, as SetAVTransportURI takes it. */
    static String buildMetaData(int mediaType, String url, String title, String protocolName) {
        String upnpClass = (mediaType == 2) ? "object.item.imageItem.photo" : "object.item.videoItem";
        String protocol = TextUtils.isEmpty(protocolName) ? "http-get:*:*:*" : protocolName;
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escapeXml(title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"" + escapeXml(protocol) + "\">" + escapeXml(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    /**
     * Returns a result code in the RESULT_ space from one AVTransport call.
     */
    private interface TransportCommand {
        int run(AVTAction avt);
    }

    /** Posts a transport command; it answers with its result code, then reads the new state. */
    private void transport(final int cmd, final String dmrUuid, final TransportCommand command) {
        post(new Runnable() {
            @Override
            public void run() {
                // Looked up on the worker when the command runs, so a detach queued before it
                // makes the command fail.
                DmrSession session = getSession(dmrUuid);
                if (session == null) {
                    notifyDmr(cmd, dmrUuid, RESULT_FAILED);
                    return;
                }
                int result = command.run(new AVTAction(session.device));
                notifyDmr(cmd, dmrUuid, result);
                // The state is read back only after success; that read may start the one-second
                // polling through onTransportState.
                if (result == RESULT_OK) {
                    checkTransportState(dmrUuid);
                }
            }
        });
    }

    private void seek(int position, String dmrUuid) {
        DmrSession session = getSession(dmrUuid);
        boolean ok = session != null && session.control != null
                && session.control.seekTo(Math.max(position, 0));
        notifyDmr(CMD_SEEK, dmrUuid, ok ? RESULT_OK : RESULT_FAILED);
    }

    private void setVolume(int volume, String dmrUuid) {
        DmrSession session = getSession(dmrUuid);
        // Sets the Master channel with the value clamped to VOLUME_MIN to VOLUME_MAX.
        boolean ok = session != null && new RCSAction(session.device).setVolume(INSTANCE_ID,
                "Master", Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, volume)));
        notifyDmr(CMD_SET_VOLUME, dmrUuid, ok ? RESULT_OK : RESULT_FAILED);
    }

    private void position(String dmrUuid) {
        DmrSession session = getSession(dmrUuid);
        // Before open there is no control, so -1 is sent; the long position is cast to int for the
        // code argument.
        long position = (session != null && session.control != null) ? session.control.position() : -1;
        notifyDmr(CMD_POSITION, dmrUuid, (int) position);
    }

    private boolean hasVolumeControl(String dmrUuid) {
        // Looked up among all devices rather than only renderers.
        Device device = DeviceAction.getDevice(dmrUuid);
        return device != null && device.getService(RENDERING_CONTROL) != null;
    }

    // -------------------------------------------------------------------------------------------
    // Media server side

    /** Browse or Search on the server's ContentDirectory; null on failure. */
    private ArgumentList contentDirectory(String devUuid, String actionName, String objectId,
            String flagOrCriteria, int start, int count, String sortCriteria) {
        Device device = DeviceAction.getDMSDevice(devUuid);
        if (device == null || device.getService(CONTENT_DIRECTORY) == null) {
            return null;
        }
        Action action = device.getService(CONTENT_DIRECTORY).getAction(actionName);
        if (action == null) {
            return null;
        }
        ArgumentList args = action.getArgumentList();
        // Search names its container and criteria arguments ContainerID and SearchCriteria, Browse
        // names them ObjectID and BrowseFlag; the other four arguments are the same.
        boolean isSearch = "Search".equals(actionName);
        args.getArgument(isSearch ? "ContainerID" : "ObjectID").setValue(objectId);
        args.getArgument(isSearch ? "SearchCriteria" : "BrowseFlag").setValue(flagOrCriteria);
        args.getArgument("Filter").setValue("*");
        // Negative start or count become 0; in UPnP ContentDirectory a RequestedCount of 0 asks
        // for all matches.
        args.getArgument("StartingIndex").setValue(Math.max(start, 0));
        args.getArgument("RequestedCount").setValue(Math.max(count, 0));
        args.getArgument("SortCriteria").setValue(sortCriteria == null ? "" : sortCriteria);
        // Blocks the worker until the server answers; on failure the control status code is logged
        // and null returned.
        if (!action.postControlAction()) {
            L.w(TAG, "%s on %s failed: %d", actionName, devUuid, action.getControlStatus().getCode());
            return null;
        }
        return action.getOutputArgumentList();
    }

    private static String getValue(ArgumentList args, String name) {
        Argument arg = args == null ? null : args.getArgument(name);
        return arg == null ? null : arg.getValue();
    }

    /**
     * Trims before parsing, so " 12 " gives 12; null or text such as "abc" gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void browse(String devUuid, String containerId, int start, int count,
            String sortCriteria, int tableId) {
        // Read before the network call so a stop arriving during the call is noticed afterwards in
        // storeResult.
        int generation = mBrowseGeneration;
        ArgumentList out = contentDirectory(devUuid, "Browse",
                containerId == null ? "0" : containerId, "BrowseDirectChildren", start, count,
                sortCriteria);
        storeResult(generation, CMD_BROWSE, devUuid, tableId, out);
    }

    private void search(String devUuid, String containerId, String criteria, int start,
            int count, String sortCriteria) {
        int generation = mBrowseGeneration;
        ArgumentList out = contentDirectory(devUuid, "Search",
                containerId == null ? "0" : containerId, criteria == null ? "*" : criteria,
                start, count, sortCriteria);
        storeResult(generation, CMD_SEARCH, devUuid, SEARCH_TABLE_ID, out);
    }

    private void storeResult(int generation, int cmd, String devUuid, int tableId,
            ArgumentList out) {
        // A stale result is dropped without any callback; the client only gets the 20000 stop
        // notice.
        if (generation != mBrowseGeneration) {
            return;
        }
        if (out == null) {
            // Total -1 marks a failed browse or search.
            notifyDms(cmd, -1, tableId, devUuid, RESULT_FAILED);
            return;
        }
        List<DBManager.ContentEntry> entries = parseDidl(getValue(out, "Result"));
        // The total sent is what addContents reports as stored, not the server's TotalMatches.
        int stored = mDBManager.addContents(tableId, devUuid, entries);
        notifyDms(cmd, stored, tableId, devUuid, RESULT_OK);
    }

    /**
     * Gives the container the thumbnail of its first image and its child count.
     */
    private void updateAlbum(String devUuid, String albumId, int tableId) {
        int generation = mBrowseGeneration;
        // A count of 0 asks for all children, so the first image can be found anywhere in the
        // container.
        ArgumentList out = contentDirectory(devUuid, "Browse", albumId, "BrowseDirectChildren",
                0, 0, "");
        if (generation != mBrowseGeneration) {
            return;
        }
        if (out == null) {
            notifyDms(CMD_UPDATE_ALBUM, 0, tableId, devUuid, RESULT_FAILED);
            return;
        }
        String albumUrl = null;
        for (DBManager.ContentEntry entry : parseDidl(getValue(out, "Result"))) {
            // Containers and non-image items are skipped; an image's thumbnail is preferred,
            // falling back to its main url.
            if (!entry.isContainer && DBManager.MEDIA_TYPE_IMAGE.equals(entry.mediaType)) {
                albumUrl = entry.thumbnailUrl != null ? entry.thumbnailUrl : entry.url;
                break;
            }
        }
        // The server's TotalMatches becomes the child count, 0 when missing or unreadable.
        int childCount = parseInt(getValue(out, "TotalMatches"), 0);
        boolean updated = mDBManager.updateContainerAlbum(tableId, albumId, albumUrl, childCount);
        // Reports RESULT_OK once the server answered; total is 1 only when the DB update succeeded
        // and an image was found.
        notifyDms(CMD_UPDATE_ALBUM, (updated && albumUrl != null) ? 1 : 0, tableId, devUuid,
                RESULT_OK);
    }

    /**
     * Prefix matching, so object.item.imageItem.photo is an image; classes such as
     * object.item.playlistItem give null.
     */
    private static String mediaTypeOf(String upnpClass) {
        if (upnpClass == null) {
            return null;
        }
        if (upnpClass.startsWith("object.item.imageItem")) {
            return DBManager.MEDIA_TYPE_IMAGE;
        } else if (upnpClass.startsWith("object.item.audioItem")) {
            return DBManager.MEDIA_TYPE_AUDIO;
        } else if (upnpClass.startsWith("object.item.videoItem")) {
            return DBManager.MEDIA_TYPE_VIDEO;
        }
        return null;
    }

    /** The MIME type of a protocolInfo "http-get:*:image/jpeg:...". */
    private static String mimeOf(String protocolInfo) {
        if (protocolInfo == null) {
            return null;
        }
        // For "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN" the third field, image/jpeg, is
        // returned; fewer than three fields give null.
        String[] parts = protocolInfo.split(":");
        return parts.length > 2 ? parts[2] : null;
    }

    /** The entries of a DIDL-Lite document, in document order; empty when it can't be read. */
    static List<DBManager.ContentEntry> parseDidl(String didl) {
        List<DBManager.ContentEntry> entries = new ArrayList<DBManager.ContentEntry>();
        if (TextUtils.isEmpty(didl)) {
            return entries;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed getName returns local names, so dc:title, upnp:class,
            // dc:date and upnp:albumArtURI are matched as title, class, date and albumArtURI.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(didl));
            DBManager.ContentEntry entry = null;
            String resProtocol = null;
            String resSize = null;
            String resResolution = null;
            String resDuration = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Null for text and document events; only START_TAG and END_TAG use it.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // A start tag of either kind begins a new entry; attributes missing from the
                    // element stay null, and a missing or bad childCount gives 0.
                    if ("container".equals(name) || "item".equals(name)) {
                        entry = new DBManager.ContentEntry();
                        entry.isContainer = "container".equals(name);
                        entry.objectId = parser.getAttributeValue(null, "id");
                        entry.parentId = parser.getAttributeValue(null, "parentID");
                        entry.childCount = parseInt(parser.getAttributeValue(null, "childCount"), 0);
                    } else if (entry != null && "res".equals(name)) {
                        resProtocol = parser.getAttributeValue(null, "protocolInfo");
                        resSize = parser.getAttributeValue(null, "size");
                        resResolution = parser.getAttributeValue(null, "resolution");
                        resDuration = parser.getAttributeValue(null, "duration");
                        // nextText moves the parser to the res end tag, so the following next()
                        // goes past it.
                        String url = parser.nextText();
                        // A protocolInfo containing "_TN" marks a thumbnail resource; only the
                        // first one is kept.
                        boolean thumb = resProtocol != null && resProtocol.contains("_TN");
                        if (thumb) {
                            if (entry.thumbnailUrl == null) {
                                entry.thumbnailUrl = url;
                            }
                        } else if (entry.url == null) {
                            entry.url = url;
                            entry.format = mimeOf(resProtocol);
                            if (resSize != null) {
                                try {
                                    entry.fileSize = Long.parseLong(resSize.trim());
                                } catch (NumberFormatException e) {
                                    // An unreadable size becomes 0; a missing size leaves the
                                    // field as it was.
                                    entry.fileSize = 0;
                                }
                            }
                            entry.resolution = resResolution;
                            if (resDuration != null) {
                                // Negative durations from UpnpTool are stored as 0.
                                entry.duration = Math.max(0, UpnpTool.getTimeSecond(resDuration));
                            }
                        }
                    } else if (entry != null && "title".equals(name)) {
                        entry.title = parser.nextText();
                    } else if (entry != null && "class".equals(name)) {
                        String upnpClass = parser.nextText();
                        // Containers keep no media type; only items are typed from their class.
                        if (!entry.isContainer) {
                            entry.mediaType = mediaTypeOf(upnpClass);
                        }
                    } else if (entry != null && "date".equals(name)) {
                        entry.dateTaken = parser.nextText();
                    } else if (entry != null && "albumArtURI".equals(name)) {
                        String art = parser.nextText();
                        // Album art is used only when no thumbnail res came before it, and a later
                        // thumbnail res is then ignored because thumbnailUrl is already set.
                        if (entry.thumbnailUrl == null) {
                            entry.thumbnailUrl = art;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG
                        && ("container".equals(name) || "item".equals(name)) && entry != null) {
                    // An entry is stored only at its own end tag, so one cut off by a parse error
                    // is lost.
                    entries.add(entry);
                    entry = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Entries completed before the error are still returned.
            L.w(TAG, "DIDL-Lite parse failed: %s", e.toString());
        }
        return entries;
    }

    // -------------------------------------------------------------------------------------------
    // The interface

    private void post(Runnable r) {
        // Read once into a local; when there is no worker the request is dropped without any
        // callback.
        Handler worker = mWorker;
        if (worker != null) {
            worker.post(r);
        }
    }

    /**
     * Runs on binder threads; the queueing methods return at once, while the getters below block
     * their caller.
     */
    private final IDlnaService.Stub mBinder = new IDlnaService.Stub() {
        @Override
        public void registerCallback(IDlnaServiceCallback callback) {
            if (callback != null) {
                mCallbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(IDlnaServiceCallback callback) {
            if (callback != null) {
                mCallbacks.unregister(callback);
            }
        }

        @Override
        public void searchDevices(final boolean clear) {
            post(new Runnable() {
                @Override
                public void run() {
                    mDeviceAction.refreshDevices(clear);
                }
            });
        }

        @Override
        public void stopBrowserContent(final int token) {
            // Raised on the binder thread, not queued, so a browse running on the worker drops its
            // result; browses queued before it but not started read the new value and still store.
            mBrowseGeneration++;
            post(new Runnable() {
                @Override
                public void run() {
                    // The client's token comes back as total, with table 0 and no device.
                    notifyDms(CMD_BROWSE_STOPPED, token, 0, null, RESULT_OK);
                }
            });
        }

        @Override
        public void browserContent(final String devUuid, final String containerId,
                final int start, final int count, final String sortCriteria, final int tableId) {
            post(new Runnable() {
                @Override
                public void run() {
                    browse(devUuid, containerId, start, count, sortCriteria, tableId);
                }
            });
        }

        @Override
        public void searchContent(final String devUuid, final String containerId,
                final String searchCriteria, final int start, final int count,
                final String sortCriteria) {
            post(new Runnable() {
                @Override
                public void run() {
                    search(devUuid, containerId, searchCriteria, start, count, sortCriteria);
                }
            });
        }

        @Override
        public void updateContainerAlbum(final String devUuid, final String albumId,
                final int tableId) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateAlbum(devUuid, albumId, tableId);
                }
            });
        }

        @Override
        public void attachDMRAsync(final String dmsUuid, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    attach(dmsUuid, dmrUuid);
                }
            });
        }

        @Override
        public void detachDMRAsync(final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    detach(dmrUuid);
                }
            });
        }

        @Override
        public void openAsync(final int mediaType, final int cmd, final String url,
                final String title, String artist, String album, String albumArtUrl,
                final String metaData, final String protocolName, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    open(mediaType, cmd, url, title, metaData, protocolName, dmrUuid);
                }
            });
        }

        @Override
        public void playAsync(final int cmd, final String dmrUuid) {
            transport(cmd, dmrUuid, new TransportCommand() {
                @Override
                public int run(AVTAction avt) {
                    // The "1" is Play's Speed argument, normal speed.
                    return avt.play(INSTANCE_ID, "1");
                }
            });
        }

        @Override
        public void pauseAsync(final int cmd, final String dmrUuid) {
            transport(cmd, dmrUuid, new TransportCommand() {
                @Override
                public int run(AVTAction avt) {
                    return avt.pause(INSTANCE_ID);
                }
            });
        }

        @Override
        public void stopAsync(final int cmd, final String dmrUuid) {
            transport(cmd, dmrUuid, new TransportCommand() {
                @Override
                public int run(AVTAction avt) {
                    return avt.stop(INSTANCE_ID);
                }
            });
        }

        @Override
        public void avSeekToAsync(final int position, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    seek(position, dmrUuid);
                }
            });
        }

        @Override
        public void setAVVolumeAsync(final int volume, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    setVolume(volume, dmrUuid);
                }
            });
        }

        @Override
        public void avPositionAsync(final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    position(dmrUuid);
                }
            });
        }

        @Override
        public long avDuration(String dmrUuid) {
            DmrSession session = getSession(dmrUuid);
            // Answered directly on the binder thread; -1 until the renderer is attached and
            // opened.
            return (session != null && session.control != null) ? session.control.duration() : -1;
        }

        @Override
        public int getAVMaxVolume(String dmrUuid) {
            // Reports the fixed bounds whenever RenderingControl exists, -1 otherwise.
            return hasVolumeControl(dmrUuid) ? VOLUME_MAX : -1;
        }

        @Override
        public int getAVMinVolume(String dmrUuid) {
            return hasVolumeControl(dmrUuid) ? VOLUME_MIN : -1;
        }

        @Override
        public int getAVCurrentVolume(String dmrUuid) {
            Device device = DeviceAction.getDevice(dmrUuid);
            if (device == null) {
                return -1;
            }
            // A synchronous network call on the binder thread; an unknown device or an unreadable
            // CurrentVolume gives -1.
            ArgumentList out = new RCSAction(device).getVolume(INSTANCE_ID, "Master");
            return parseInt(getValue(out, "CurrentVolume"), -1);
        }
    };
}

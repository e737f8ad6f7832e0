// Stand-in for the cloud and its sync daemon: a store in a folder on this device (PicStream, cloud PC, albums, shares).
package com.galdador.android_services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.FileObserver;
import android.os.RemoteException;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.igware.SharedFilesStoredObject;

import igware.cloud.media_metadata.pb.MediaMetadata;
import igware.gvm.pb.CcdiRpc;
import igware.vplex.pb.VsDirectoryServiceTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The folder holds state.json (users, PicStream index, virtual albums, shares, settings, the
 * cloud PC's play-to log) and the files: users/&lt;user id&gt;/picstream/&lt;comp id&gt;/&lt;title&gt;,
 * users/&lt;user id&gt;/cloudpc/&lt;dataset&gt;/... (the cloud PC's library: every media file in its
 * Photos dataset is a library object) and shares/&lt;comp id&gt;/&lt;stored name&gt;.
 * The folder is "cloud_store" under the app's files dir unless the global preference
 * PREF_STORE_PATH names another.
 */
public final class CloudStore {

    private static final String TAG = "CloudStore";

    /** Global preference naming the store folder. */
    public static final String PREF_STORE_PATH = "com.galdador.aop.pref.CLOUD_STORE_PATH";

    /** onSyncStatusChange features. */
    static final int FEATURE_CLOUD_PC = 80;
    static final int FEATURE_SHARED_BY_ME = 81;
    static final int FEATURE_SHARED_WITH_ME = 82;
    static final int FEATURE_PICSTREAM = 1500;
    private static final int SYNC_IN_SYNC = 1;
    private static final int SYNC_SYNCING = 2;

    /** Transfer results of the progress listeners. */
    private static final int TRANSFER_DONE = PcsManager.RESULT_SUCCESS;
    private static final int TRANSFER_FAILED = PcsManager.RESULT_FAILED;
    /** How long a watched camera file must stay unchanged before it goes up. */
    private static final long QUIET_MS = 300;

    static final String DATASET_PHOTOS = "Photos";
    static final String DATASET_MUSIC = "Music";
    private static final String DATASET_PICSTREAM = "PicStream";
    private static final String DATASET_SHARED_BY_ME = "Shared by Me";
    private static final String DATASET_SHARED_WITH_ME = "Shared with Me";

    /** Setting that turns the camera-roll upload on, and the list of folders it uploads from. */
    public static final String SETTING_CAMERA_ROLL_UPLOAD = "camera_roll_upload";
    public static final String DIRS_UPLOAD = "upload_dirs";

    private static final int THUMB_SIZE = 256;
    private static final int LOW_RES_SIZE = 1024;
    private static final int MAX_PLAYTO_LOG = 200;

    private static final List<String> PHOTO_EXT = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp",
            "webp", "mpo", "heic");
    private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "3gp", "mkv", "mov", "avi",
            "wmv", "m4v", "webm", "ts");

    private static CloudStore sStore;

    private final Context mContext;
    private final File mRoot;
    private final File mStateFile;
    private JSONObject mState;
    private StoreHttpServer mServer;
    private final List<CcdiClient.OnEventCallbackListener> mListeners =
            new CopyOnWriteArrayList<CcdiClient.OnEventCallbackListener>();
    private final ExecutorService mUploader = Executors.newSingleThreadExecutor();
    private final ExecutorService mTransfers = Executors.newCachedThreadPool();
    private final ExecutorService mEvents = Executors.newSingleThreadExecutor();
    private int mUploading;
    private final Map<String, FileObserver> mWatchers = new HashMap<String, FileObserver>();
    private final ScheduledExecutorService mQuiet = Executors.newSingleThreadScheduledExecutor();
    private final Map<File, ScheduledFuture<?>> mWriting = new HashMap<File, ScheduledFuture<?>>();

    private CloudStore(Context context, File root) {
        mContext = context;
        mRoot = root;
        mStateFile = new File(root, "state.json");
        mRoot.mkdirs();
        mState = load();
    }

    public static synchronized CloudStore get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = GlobalPreferencesManager.getString(app, PREF_STORE_PATH, null);
        File root = path != null && path.length() > 0 ? new File(path) : new File(app.getFilesDir(), "cloud_store");
        if (sStore == null || !sStore.mRoot.equals(root)) {
            if (sStore != null) {
                sStore.stopDaemon();
            }
            sStore = new CloudStore(app, root);
        }
        return sStore;
    }

    // ------------------------------------------------------------------ daemon

    /** Starts the loopback HTTP server if it is not running. */
    public synchronized void startDaemon() {
        if (mServer == null) {
            try {
                mServer = new StoreHttpServer(this);
                mServer.start();
                L.i(TAG, "daemon serving %s on 127.0.0.1:%d", mRoot, mServer.getPort());
                if (isSignedIn()) {
                    cloudPcConnected();
                }
                cameraRollChanged();
            } catch (IOException e) {
                mServer = null;
                throw new AcerCloudException("can't start the local HTTP server", e);
            }
        }
    }

    synchronized void stopDaemon() {
        if (mServer != null) {
            mServer.close();
            mServer = null;
        }
    }

    public synchronized boolean isDaemonRunning() {
        return mServer != null;
    }

    public synchronized int getHttpPort() {
        return mServer == null ? -1 : mServer.getPort();
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    // ------------------------------------------------------------------ state

    private JSONObject load() {
        JSONObject state = null;
        if (mStateFile.isFile()) {
            try {
                state = new JSONObject(new String(readAll(mStateFile), "UTF-8"));
            } catch (IOException e) {
                L.e(TAG, "can't read " + mStateFile, e);
            } catch (JSONException e) {
                L.e(TAG, "broken " + mStateFile, e);
            }
        }
        if (state == null) {
            state = new JSONObject();
        }
        try {
            if (!state.has("deviceId")) {
                state.put("deviceId", new SecureRandom().nextLong() & Long.MAX_VALUE);
            }
            for (String key : new String[] {"users", "settings", "dirs"}) {
                if (!state.has(key)) {
                    state.put(key, new JSONObject());
                }
            }
            for (String key : new String[] {"shares", "playto"}) {
                if (!state.has(key)) {
                    state.put(key, new JSONArray());
                }
            }
            if (!state.has("nextId")) {
                state.put("nextId", 1000L);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return state;
    }

    private synchronized void save() {
        File tmp = new File(mRoot, "state.json.tmp");
        try {
            writeAll(tmp, mState.toString(1).getBytes("UTF-8"));
            if (!tmp.renameTo(mStateFile)) {
                throw new IOException("rename failed");
            }
        } catch (IOException e) {
            throw new AcerCloudException("can't write " + mStateFile, e);
        } catch (JSONException e) {
            throw new AcerCloudException("can't write " + mStateFile, e);
        }
    }

    private synchronized long nextId() {
        long id = mState.optLong("nextId", 1000L);
        put(mState, "nextId", id + 1);
        return id;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject obj(JSONArray a, int i) {
        return a.optJSONObject(i);
    }

    /** A positive id made from a name, the same on every run. */
    static long idFor(String name) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(name.getBytes("UTF-8"));
            long v = 0;
            for (int i = 0; i < 8; i++) {
                v = (v << 8) | (d[i] & 0xff);
            }
            v &= Long.MAX_VALUE;
            return v == 0 ? 1 : v;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ users

    /** Signs in the user of this e-mail, creating the account, its cloud PC and datasets on first use. */
    public void signIn(String email) {
        String address = email == null ? "" : email.trim().toLowerCase(Locale.US);
        if (address.length() == 0) {
            throw new AcerCloudException("empty e-mail address");
        }
        long userId;
        synchronized (this) {
            JSONObject users = mState.optJSONObject("users");
            JSONObject user = users.optJSONObject(address);
            if (user == null) {
                user = new JSONObject();
                put(user, "userId", idFor("user:" + address));
                put(user, "cloudPcId", idFor("cloudpc:" + address));
                put(user, "picstream", new JSONArray());
                put(user, "albums", new JSONArray());
                put(users, address, user);
            }
            userId = user.optLong("userId");
            put(mState, "current", address);
            put(mState, "session", randomHex());
            put(mState, "ticket", randomHex());
            new File(cloudPcDir(user), DATASET_PHOTOS).mkdirs();
            new File(cloudPcDir(user), DATASET_MUSIC).mkdirs();
            save();
        }
        GlobalPreferencesManager.putLong(mContext, "cloud_user_id", userId);
        cloudPcConnected();
        cameraRollChanged();
        final UserSession session = new UserSession(userId, address);
        dispatch(new EventCall() {
            @Override
            public void call(CcdiClient.OnEventCallbackListener l) throws RemoteException {
                l.onUserSessionChange(session);
            }
        });
    }

    /** The stand-in cloud PC is online whenever its user is signed in (2 = connected). */
    private void cloudPcConnected() {
        GlobalPreferencesManager.putInt(mContext, "cloud_pc_device_connection_state", 2);
    }

    private synchronized JSONObject currentUser() {
        String current = mState.optString("current", null);
        return current == null ? null : mState.optJSONObject("users").optJSONObject(current);
    }

    private JSONObject requireUser() {
        JSONObject user = currentUser();
        if (user == null) {
            throw new AcerCloudException("no user is signed in");
        }
        return user;
    }

    public synchronized boolean isSignedIn() {
        return currentUser() != null;
    }

    public synchronized long getUserId() {
        JSONObject user = currentUser();
        return user == null ? 0 : user.optLong("userId");
    }

    public synchronized String getUserName() {
        return currentUser() == null ? null : mState.optString("current");
    }

    public synchronized long getDeviceId() {
        return mState.optLong("deviceId");
    }

    public synchronized long getCloudPcId() {
        JSONObject user = currentUser();
        return user == null ? 0 : user.optLong("cloudPcId");
    }

    public synchronized String getSessionHandle() {
        return currentUser() == null ? null : mState.optString("session");
    }

    public synchronized String getServiceTicket() {
        return currentUser() == null ? null : mState.optString("ticket");
    }

    private File userDir(JSONObject user) {
        return new File(new File(mRoot, "users"), Long.toHexString(user.optLong("userId")));
    }

    private File cloudPcDir(JSONObject user) {
        return new File(userDir(user), "cloudpc");
    }

    // ------------------------------------------------------------------ settings

    public void setSetting(String key, boolean value) {
        synchronized (this) {
            put(mState.optJSONObject("settings"), key, value);
            save();
        }
        if (SETTING_CAMERA_ROLL_UPLOAD.equals(key)) {
            cameraRollChanged();
        }
    }

    public synchronized boolean getBooleanSetting(String key) {
        return mState.optJSONObject("settings").optBoolean(key, false);
    }

    public synchronized List<String> getDirs(String key) {
        List<String> list = new ArrayList<String>();
        JSONArray dirs = mState.optJSONObject("dirs").optJSONArray(key);
        for (int i = 0; dirs != null && i < dirs.length(); i++) {
            list.add(obj(dirs, i).optString("path"));
        }
        return list;
    }

    /** @param maxSizeMb the size limit of a download folder, 0 for an upload folder */
    public void addDirs(String key, List<String> paths, int maxSizeMb) {
        addDirsOnly(key, paths, maxSizeMb);
        if (DIRS_UPLOAD.equals(key)) {
            cameraRollChanged();
        }
    }

    private synchronized void addDirsOnly(String key, List<String> paths, int maxSizeMb) {
        JSONArray dirs = mState.optJSONObject("dirs").optJSONArray(key);
        if (dirs == null) {
            dirs = new JSONArray();
            put(mState.optJSONObject("dirs"), key, dirs);
        }
        List<String> have = getDirs(key);
        for (String path : paths) {
            if (path != null && !have.contains(path)) {
                JSONObject dir = new JSONObject();
                put(dir, "path", path);
                put(dir, "maxSizeMb", maxSizeMb);
                dirs.put(dir);
                have.add(path);
            }
        }
        save();
    }

    public void removeDirs(String key, List<String> paths) {
        removeDirsOnly(key, paths);
        if (DIRS_UPLOAD.equals(key)) {
            cameraRollChanged();
        }
    }

    private synchronized void removeDirsOnly(String key, List<String> paths) {
        JSONArray dirs = mState.optJSONObject("dirs").optJSONArray(key);
        if (dirs == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < dirs.length(); i++) {
            if (!paths.contains(obj(dirs, i).optString("path"))) {
                kept.put(obj(dirs, i));
            }
        }
        put(mState.optJSONObject("dirs"), key, kept);
        save();
    }

    // ------------------------------------------------------------------ events

    private interface EventCall {
        void call(CcdiClient.OnEventCallbackListener listener) throws RemoteException;
    }

    public void addListener(CcdiClient.OnEventCallbackListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(CcdiClient.OnEventCallbackListener listener) {
        mListeners.remove(listener);
    }

    private void dispatch(final EventCall call) {
        if (mListeners.isEmpty()) {
            return;
        }
        mEvents.execute(new Runnable() {
            @Override
            public void run() {
                for (CcdiClient.OnEventCallbackListener l : mListeners) {
                    try {
                        call.call(l);
                    } catch (RemoteException e) {
                        L.e(TAG, "event listener failed", e);
                    } catch (RuntimeException e) {
                        L.e(TAG, "event listener failed", e);
                    }
                }
            }
        });
    }

    /** Tells the listeners that a part of the store changed: syncing, then in sync. */
    private void notifyChanged(final int feature) {
        dispatch(new EventCall() {
            @Override
            public void call(CcdiClient.OnEventCallbackListener l) throws RemoteException {
                l.onSyncStatusChange(feature, SYNC_SYNCING);
                l.onSyncStatusChange(feature, SYNC_IN_SYNC);
                l.onCloudFilesContentChange();
            }
        });
    }

    // ------------------------------------------------------------------ datasets

    public synchronized ArrayList<VsDirectoryServiceTypes.DatasetDetail> listDatasets() {
        JSONObject user = requireUser();
        long userId = user.optLong("userId");
        long cloudPcId = user.optLong("cloudPcId");
        ArrayList<VsDirectoryServiceTypes.DatasetDetail> list = new ArrayList<VsDirectoryServiceTypes.DatasetDetail>();
        File[] pcSets = cloudPcDir(user).listFiles();
        if (pcSets != null) {
            Arrays.sort(pcSets);
            for (File set : pcSets) {
                if (set.isDirectory()) {
                    list.add(new VsDirectoryServiceTypes.DatasetDetail(cloudPcId, datasetId(cloudPcId, set.getName()),
                            set.getName(), DATASET_MUSIC.equals(set.getName()) ? "audio" : "media",
                            VsDirectoryServiceTypes.DatasetType.USER));
                }
            }
        }
        List<String> cloudSets = new ArrayList<String>();
        cloudSets.add(DATASET_PICSTREAM);
        if (getBooleanSetting("photo_share_enabled")) {
            cloudSets.add(DATASET_SHARED_BY_ME);
            cloudSets.add(DATASET_SHARED_WITH_ME);
        }
        for (String name : cloudSets) {
            list.add(new VsDirectoryServiceTypes.DatasetDetail(0, datasetId(userId, name), name, "media",
                    VsDirectoryServiceTypes.DatasetType.MEDIA_METADATA));
        }
        return list;
    }

    static long datasetId(long ownerId, String name) {
        return idFor(ownerId + "/" + name);
    }

    /** The folder of a cloud-PC dataset of the signed-in user, null when there is none. */
    synchronized File datasetDir(long datasetId) {
        JSONObject user = currentUser();
        if (user == null) {
            return null;
        }
        File[] sets = cloudPcDir(user).listFiles();
        for (int i = 0; sets != null && i < sets.length; i++) {
            if (sets[i].isDirectory() && datasetId(user.optLong("cloudPcId"), sets[i].getName()) == datasetId) {
                return sets[i];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ PicStream

    public synchronized List<CcdiRpc.PicStreamQueryObject> queryPicStream() {
        JSONArray items = requireUser().optJSONArray("picstream");
        List<CcdiRpc.PicStreamQueryObject> list = new ArrayList<CcdiRpc.PicStreamQueryObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = obj(items, i);
            String compId = item.optString("compId");
            String title = item.optString("title");
            CcdiRpc.PicStreamItemFields fields = new CcdiRpc.PicStreamItemFields(title,
                    item.optString("identifier"), item.optString("album"), sdkDateTime(item.optLong("dateTime")),
                    item.optLong("size"));
            list.add(new CcdiRpc.PicStreamQueryObject(picStreamUrl(title, compId, "full"),
                    picStreamUrl(title, compId, "low"), picStreamUrl(title, compId, "thumb"),
                    new CcdiRpc.PicStreamContentObject(compId, fields)));
        }
        return list;
    }

    private String picStreamUrl(String title, String compId, String type) {
        return baseUrl() + "/picstream/file/" + encode(title) + "?compId=" + compId + "&type=" + type;
    }

    /** Queues one file for upload; 0 when queued, -1 when it can't be read. */
    public int sendPicStreamFile(final String path) {
        final File source = path == null ? null : new File(path);
        if (source == null || !source.isFile() || !source.canRead()) {
            return -1;
        }
        final JSONObject user = requireUser();
        synchronized (this) {
            mUploading++;
        }
        broadcastUploadCount();
        mUploader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addPicStreamItem(user, source);
                } catch (IOException e) {
                    L.e(TAG, "PicStream upload of " + path + " failed", e);
                } finally {
                    synchronized (CloudStore.this) {
                        mUploading--;
                    }
                    broadcastUploadCount();
                    notifyChanged(FEATURE_PICSTREAM);
                }
            }
        });
        return 0;
    }

    private void addPicStreamItem(JSONObject user, File source) throws IOException {
        synchronized (this) {
            JSONArray items = user.optJSONArray("picstream");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = obj(items, i);
                if (item.optString("identifier").equals(source.getPath()) && item.optLong("size") == source.length()) {
                    return; // already in the stream
                }
            }
        }
        String compId = String.valueOf(nextId());
        File dest = new File(new File(new File(userDir(user), "picstream"), compId), source.getName());
        copy(source, dest, null);
        JSONObject item = new JSONObject();
        put(item, "compId", compId);
        put(item, "title", source.getName());
        put(item, "identifier", source.getPath());
        put(item, "album", source.getParentFile() == null ? "" : source.getParentFile().getName());
        put(item, "dateTime", dateTaken(dest));
        put(item, "size", dest.length());
        synchronized (this) {
            user.optJSONArray("picstream").put(item);
            save();
        }
    }

    /**
     * While the camera-roll upload is on and a user is signed in, every photo or video in the
     * upload folders goes to the PicStream: those there now, and new ones as they are written.
     */
    private void cameraRollChanged() {
        List<String> dirs = getBooleanSetting(SETTING_CAMERA_ROLL_UPLOAD) && isSignedIn()
                ? getDirs(DIRS_UPLOAD) : new ArrayList<String>();
        synchronized (mWatchers) {
            for (String path : new ArrayList<String>(mWatchers.keySet())) {
                if (!dirs.contains(path)) {
                    mWatchers.remove(path).stopWatching();
                }
            }
            for (final String path : dirs) {
                if (!mWatchers.containsKey(path)) {
                    FileObserver watcher = new FileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
                            | FileObserver.CREATE | FileObserver.MODIFY) {
                        @Override
                        public void onEvent(int event, String name) {
                            if (name != null) {
                                uploadWhenQuiet(path, new File(path, name));
                            }
                        }
                    };
                    watcher.startWatching();
                    mWatchers.put(path, watcher);
                }
            }
        }
        for (String path : dirs) {
            File[] files = new File(path).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                uploadIfNew(files[i]);
            }
        }
    }

    /**
     * A file the watcher reports may still be being written: it goes up once no event has come
     * for it for QUIET_MS, while its folder is still watched.
     */
    private void uploadWhenQuiet(final String dir, final File f) {
        synchronized (mWriting) {
            ScheduledFuture<?> waiting = mWriting.get(f);
            if (waiting != null) {
                waiting.cancel(false);
            }
            mWriting.put(f, mQuiet.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (mWriting) {
                        mWriting.remove(f);
                    }
                    synchronized (mWatchers) {
                        if (!mWatchers.containsKey(dir)) {
                            return;
                        }
                    }
                    uploadIfNew(f);
                }
            }, QUIET_MS, TimeUnit.MILLISECONDS));
        }
    }

    /** An empty file is still being written: its MODIFY event comes when it has content. */
    private void uploadIfNew(File f) {
        if (!f.isFile() || f.length() == 0 || mediaKind(f.getName()) == 0 || !isSignedIn()) {
            return;
        }
        synchronized (this) {
            JSONArray items = requireUser().optJSONArray("picstream");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = obj(items, i);
                if (item.optString("identifier").equals(f.getPath()) && item.optLong("size") == f.length()) {
                    return;
                }
            }
        }
        sendPicStreamFile(f.getPath());
    }

    private void broadcastUploadCount() {
        Intent intent = new Intent(CcdSdkDefines.ACTION_PICSTREAM_PENDING_FILES_COUNT_CHANGED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(CcdSdkDefines.EXTRA_UPLOAD_FILES_COUNT, getPicStreamUploadingCount());
        mContext.sendBroadcast(intent);
    }

    public synchronized int getPicStreamUploadingCount() {
        return mUploading;
    }

    public boolean deletePicStreamItem(String title, String compId) {
        synchronized (this) {
            JSONObject user = requireUser();
            JSONArray items = user.optJSONArray("picstream");
            int found = -1;
            for (int i = 0; i < items.length() && found < 0; i++) {
                JSONObject item = obj(items, i);
                if (item.optString("compId").equals(compId)
                        && (title == null || title.length() == 0 || item.optString("title").equals(title))) {
                    found = i;
                }
            }
            if (found < 0) {
                return false;
            }
            items.remove(found);
            deleteTree(new File(new File(userDir(user), "picstream"), compId));
            save();
        }
        notifyChanged(FEATURE_PICSTREAM);
        return true;
    }

    /** The file of a PicStream item of the signed-in user, null when there is none. */
    synchronized File picStreamFile(String compId) {
        JSONObject user = currentUser();
        if (user == null || compId == null) {
            return null;
        }
        JSONArray items = user.optJSONArray("picstream");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = obj(items, i);
            if (item.optString("compId").equals(compId)) {
                File f = new File(new File(new File(userDir(user), "picstream"), compId), item.optString("title"));
                return f.isFile() ? f : null;
            }
        }
        return null;
    }

    public void downloadPicStreamAsync(final String url, final String destDir,
            final PcsManager.OnTransferProgressListener listener) {
        final File source = picStreamFile(queryParameter(url, "compId"));
        if (source == null) {
            throw new AcerCloudException("no PicStream item at " + url);
        }
        mTransfers.execute(new Runnable() {
            @Override
            public void run() {
                final String name = source.getName();
                listener.onStart(name, source.length());
                try {
                    copy(source, new File(destDir, name), new Progress() {
                        @Override
                        public void onChunk(long chunk, long total) {
                            listener.onProgress(name, chunk);
                        }
                    });
                    listener.onFinish(name, TRANSFER_DONE);
                } catch (IOException e) {
                    L.e(TAG, "PicStream download failed", e);
                    listener.onFinish(name, TRANSFER_FAILED);
                }
            }
        });
    }

    // ------------------------------------------------------------------ shares

    public SharedFilesStoredObject storeShareFile(String filePath, String opaqueMetadata, String thumbnailPath) {
        File source = filePath == null ? null : new File(filePath);
        if (source == null || !source.isFile()) {
            return null;
        }
        String owner = requireUserEmail();
        long compId = nextId();
        String storedName = compId + "_" + source.getName();
        File dir = new File(new File(mRoot, "shares"), String.valueOf(compId));
        try {
            copy(source, new File(dir, storedName), null);
            File thumb = thumbnailPath == null ? null : new File(thumbnailPath);
            if (thumb != null && thumb.isFile()) {
                copy(thumb, new File(dir, "preview.jpg"), null);
            } else if (mediaKind(source.getName()) == 1) {
                byte[] preview = scaledJpeg(source, THUMB_SIZE);
                if (preview != null) {
                    writeAll(new File(dir, "preview.jpg"), preview);
                }
            }
        } catch (IOException e) {
            deleteTree(dir);
            throw new AcerCloudException("can't store " + filePath, e);
        }
        JSONObject share = new JSONObject();
        put(share, "compId", compId);
        put(share, "storedName", storedName);
        put(share, "owner", owner);
        put(share, "metadata", opaqueMetadata == null ? "" : opaqueMetadata);
        put(share, "recipients", new JSONArray());
        synchronized (this) {
            mState.optJSONArray("shares").put(share);
            save();
        }
        notifyChanged(FEATURE_SHARED_BY_ME);
        return new SharedFilesStoredObject(compId, storedName);
    }

    private synchronized String requireUserEmail() {
        requireUser();
        return mState.optString("current");
    }

    private synchronized JSONObject findShare(long compId, String storedName) {
        JSONArray shares = mState.optJSONArray("shares");
        for (int i = 0; i < shares.length(); i++) {
            JSONObject share = obj(shares, i);
            if (share.optLong("compId") == compId
                    && (storedName == null || storedName.length() == 0 || share.optString("storedName").equals(storedName))) {
                return share;
            }
        }
        return null;
    }

    private static List<String> recipients(JSONObject share) {
        List<String> list = new ArrayList<String>();
        JSONArray a = share.optJSONArray("recipients");
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }

    public int shareFile(long compId, String storedName, String recipientEmail, boolean sendEmail) {
        String recipient = recipientEmail == null ? "" : recipientEmail.trim().toLowerCase(Locale.US);
        if (recipient.length() == 0) {
            return -1;
        }
        synchronized (this) {
            JSONObject share = findShare(compId, storedName);
            if (share == null || !share.optString("owner").equals(requireUserEmail())) {
                return -1;
            }
            List<String> list = recipients(share);
            if (!list.contains(recipient)) {
                list.add(recipient);
                put(share, "recipients", new JSONArray(list));
                save();
            }
            if (sendEmail) {
                L.i(TAG, "share %d: %s is told by e-mail", compId, recipient);
            }
        }
        notifyChanged(FEATURE_SHARED_BY_ME);
        notifyChanged(FEATURE_SHARED_WITH_ME);
        return 0;
    }

    public int unShareFile(long compId, String storedName, String recipientEmail) {
        String recipient = recipientEmail == null ? "" : recipientEmail.trim().toLowerCase(Locale.US);
        synchronized (this) {
            JSONObject share = findShare(compId, storedName);
            if (share == null || !share.optString("owner").equals(requireUserEmail())) {
                return -1;
            }
            List<String> list = recipients(share);
            list.remove(recipient);
            put(share, "recipients", new JSONArray(list));
            save();
        }
        notifyChanged(FEATURE_SHARED_BY_ME);
        notifyChanged(FEATURE_SHARED_WITH_ME);
        return 0;
    }

    /** The owner deletes the stored file; a recipient only removes it from what is shared with them. */
    public int deleteShareFile(long compId, String storedName) {
        synchronized (this) {
            String me = requireUserEmail();
            JSONObject share = findShare(compId, storedName);
            if (share == null) {
                return -1;
            }
            if (share.optString("owner").equals(me)) {
                JSONArray shares = mState.optJSONArray("shares");
                for (int i = 0; i < shares.length(); i++) {
                    if (obj(shares, i) == share) {
                        shares.remove(i);
                        break;
                    }
                }
                deleteTree(new File(new File(mRoot, "shares"), String.valueOf(compId)));
            } else {
                List<String> list = recipients(share);
                if (!list.remove(me)) {
                    return -1;
                }
                put(share, "recipients", new JSONArray(list));
            }
            save();
        }
        notifyChanged(FEATURE_SHARED_BY_ME);
        notifyChanged(FEATURE_SHARED_WITH_ME);
        return 0;
    }

    public synchronized List<CcdiRpc.SharedFilesQueryObject> querySharedByMe() {
        return queryShares(true);
    }

    public synchronized List<CcdiRpc.SharedFilesQueryObject> querySharedWithMe() {
        return queryShares(false);
    }

    private List<CcdiRpc.SharedFilesQueryObject> queryShares(boolean byMe) {
        String me = requireUserEmail();
        List<CcdiRpc.SharedFilesQueryObject> list = new ArrayList<CcdiRpc.SharedFilesQueryObject>();
        JSONArray shares = mState.optJSONArray("shares");
        for (int i = 0; i < shares.length(); i++) {
            JSONObject share = obj(shares, i);
            List<String> recipients = recipients(share);
            boolean mine = share.optString("owner").equals(me);
            if (byMe ? mine : recipients.contains(me)) {
                long compId = share.optLong("compId");
                String storedName = share.optString("storedName");
                String base = baseUrl() + "/share/file/" + encode(storedName) + "?compId=" + compId;
                boolean hasPreview = new File(new File(new File(mRoot, "shares"), String.valueOf(compId)),
                        "preview.jpg").isFile();
                list.add(new CcdiRpc.SharedFilesQueryObject(compId, storedName, base + "&type=content",
                        hasPreview ? base + "&type=preview" : "", share.optString("metadata"), recipients));
            }
        }
        return list;
    }

    /**
     * A shared file the signed-in user may read (owner or recipient), null when there is none.
     * @param preview true for the preview image
     */
    synchronized File shareFile(String compIdText, boolean preview) {
        if (currentUser() == null || compIdText == null) {
            return null;
        }
        long compId;
        try {
            compId = Long.parseLong(compIdText);
        } catch (NumberFormatException e) {
            return null;
        }
        JSONObject share = findShare(compId, null);
        String me = mState.optString("current");
        if (share == null || !(share.optString("owner").equals(me) || recipients(share).contains(me))) {
            return null;
        }
        File dir = new File(new File(mRoot, "shares"), String.valueOf(compId));
        File f = new File(dir, preview ? "preview.jpg" : share.optString("storedName"));
        return f.isFile() ? f : null;
    }

    public void downloadShareAsync(final String url, final String destFolder, final String destFileName,
            final PhotoShareManager.OnTransferProgressListener listener) {
        final File source = shareFile(queryParameter(url, "compId"), false);
        if (source == null) {
            throw new AcerCloudException("no shared file at " + url);
        }
        mTransfers.execute(new Runnable() {
            @Override
            public void run() {
                final String name = destFileName != null ? destFileName : source.getName();
                listener.onStart(name, source.length());
                try {
                    copy(source, new File(destFolder, name), new Progress() {
                        @Override
                        public void onChunk(long chunk, long total) {
                            listener.onProgress(name, total);
                        }
                    });
                    listener.onFinish(name, TRANSFER_DONE);
                } catch (IOException e) {
                    L.e(TAG, "shared file download failed", e);
                    listener.onFinish(name, TRANSFER_FAILED);
                }
            }
        });
    }

    // ------------------------------------------------------------------ cloud PC library

    /** One media file of the cloud PC's Photos dataset; its object id is its path in the dataset. */
    private static final class LibraryObject {
        final String objectId;
        final File file;
        final String albumId;
        final String albumName;

        LibraryObject(String objectId, File file, String albumId, String albumName) {
            this.objectId = objectId;
            this.file = file;
            this.albumId = albumId;
            this.albumName = albumName;
        }
    }

    private List<LibraryObject> library(JSONObject user) {
        List<LibraryObject> list = new ArrayList<LibraryObject>();
        File photos = new File(cloudPcDir(user), DATASET_PHOTOS);
        collect(photos, DATASET_PHOTOS, list);
        return list;
    }

    private static void collect(File dir, String relDir, List<LibraryObject> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String rel = relDir + "/" + f.getName();
            if (f.isDirectory()) {
                collect(f, rel, out);
            } else if (mediaKind(f.getName()) != 0) {
                // Files imported into ".../Photo/<album id>/<album name>/" belong to that virtual
                // album only; every other file also belongs to the album of its folder.
                boolean imported = uploadAlbum(rel) != null;
                out.add(new LibraryObject(rel, f, imported ? null : "folder:" + relDir,
                        imported ? null : dir.getName()));
            }
        }
    }

    /** {album id, album name} of an object imported into ".../Upload/.../Photo/<id>/<name>/<file>". */
    static String[] uploadAlbum(String objectId) {
        String[] seg = objectId.split("/");
        int n = seg.length;
        if (n >= 5 && "Photo".equals(seg[n - 4]) && objectId.contains("/Upload/")) {
            return new String[] {seg[n - 3], seg[n - 2]};
        }
        return null;
    }

    /** 1 photo, 2 video, 0 other. */
    public static int mediaKind(String name) {
        String ext = extension(name);
        return PHOTO_EXT.contains(ext) ? 1 : VIDEO_EXT.contains(ext) ? 2 : 0;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The file of a cloud-PC library object of the signed-in user, null when there is none. */
    synchronized File libraryFile(String objectId) {
        JSONObject user = currentUser();
        if (user == null || objectId == null || objectId.contains("..")) {
            return null;
        }
        File f = new File(cloudPcDir(user), objectId);
        return f.isFile() && mediaKind(f.getName()) != 0 ? f : null;
    }

    /**
     * @param type bit 1 photos, bit 2 videos, bit 4 album records
     */
    public synchronized List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(String collectionId,
            String objectId, int type) {
        JSONObject user = requireUser();
        List<LibraryObject> library = library(user);
        JSONArray albums = user.optJSONArray("albums");
        List<MediaMetadata.MCAMetadataQueryObject> out = new ArrayList<MediaMetadata.MCAMetadataQueryObject>();
        boolean anyCollection = collectionId == null || collectionId.length() == 0;
        boolean anyObject = objectId == null || objectId.length() == 0;
        Map<String, String[]> folderAlbums = new LinkedHashMap<String, String[]>();
        for (LibraryObject o : library) {
            int kind = mediaKind(o.file.getName());
            if (o.albumId != null && !folderAlbums.containsKey(o.albumId)) {
                folderAlbums.put(o.albumId, new String[] {o.albumName, o.objectId});
            }
            if ((type & kind) == 0 || !(anyObject || objectId.equals(o.objectId))) {
                continue;
            }
            boolean inAlbum = o.albumId != null;
            if (o.albumId != null && (anyCollection || collectionId.equals(o.albumId))) {
                out.add(record(o, o.albumId, o.albumName));
            }
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = obj(albums, i);
                String albumId = album.optString("id");
                if (contains(album.optJSONArray("objects"), o.objectId)) {
                    inAlbum = true;
                    if (anyCollection || collectionId.equals(albumId)) {
                        out.add(record(o, albumId, album.optString("name")));
                    }
                }
            }
            if (!inAlbum && anyCollection) {
                out.add(record(o, "", ""));
            }
        }
        if ((type & 4) != 0 && anyObject) {
            for (Map.Entry<String, String[]> e : folderAlbums.entrySet()) {
                if (anyCollection || collectionId.equals(e.getKey())) {
                    out.add(albumRecord(e.getKey(), e.getValue()[0], e.getValue()[1]));
                }
            }
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = obj(albums, i);
                JSONArray objects = album.optJSONArray("objects");
                if (anyCollection || collectionId.equals(album.optString("id"))) {
                    out.add(albumRecord(album.optString("id"), album.optString("name"),
                            objects.length() > 0 ? objects.optString(0) : ""));
                }
            }
        }
        return out;
    }

    private MediaMetadata.MCAMetadataQueryObject record(LibraryObject o, String albumId, String albumName) {
        File f = o.file;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = extension(name);
        int orientation = 0;
        try {
            orientation = new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            orientation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            orientation = 0;
        } catch (RuntimeException e) {
            orientation = 0;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(f, bounds);
        String dimensions = bounds.outWidth > 0 ? bounds.outWidth + "x" + bounds.outHeight : "";
        MediaMetadata.ImageItemFields fields = new MediaMetadata.ImageItemFields(albumId, albumName,
                dot > 0 ? name.substring(0, dot) : name, f.getAbsolutePath(), String.valueOf(idFor(o.objectId)),
                sdkDateTime(dateTaken(f)), dimensions, ext.toUpperCase(Locale.US), f.length(), orientation,
                "mpo".equals(ext) ? 4 : 0, o.objectId);
        return new MediaMetadata.MCAMetadataQueryObject(albumId, new MediaMetadata.ContentDirectoryObject(
                o.objectId, MediaMetadata.MediaSource.MEDIA_SOURCE_LIBRARY, fields));
    }

    /** An album's record: its id, name and the object id of its cover (thumbnail). */
    private static MediaMetadata.MCAMetadataQueryObject albumRecord(String albumId, String name, String coverId) {
        MediaMetadata.ImageItemFields fields = new MediaMetadata.ImageItemFields(albumId, name, name, "", "",
                0, "", "", 0, 0, 0, coverId);
        return new MediaMetadata.MCAMetadataQueryObject(albumId, new MediaMetadata.ContentDirectoryObject(
                albumId, MediaMetadata.MediaSource.MEDIA_SOURCE_LIBRARY, fields));
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (value.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a virtual-album command: "--command create_virtual_album --folder_name N --destination ID",
     * delete_virtual_album, delete_from_virtual_album, add_to_old_virtual_album,
     * add_to_new_virtual_album, rename_virtual_album (--source, --destination, --rename).
     */
    public boolean editAlbums(String command) {
        Map<String, String> args = parseCommand(command);
        String op = args.get("command");
        String dest = args.get("destination");
        String objectId = args.get("objectid");
        boolean done;
        synchronized (this) {
            JSONObject user = requireUser();
            JSONArray albums = user.optJSONArray("albums");
            JSONObject album = findAlbum(albums, dest);
            if ("create_virtual_album".equals(op) || "add_to_new_virtual_album".equals(op)) {
                String name = decode(args.get("folder_name"));
                done = dest != null && album == null && name != null && name.length() > 0
                        && (objectId == null || libraryFile(objectId) != null);
                if (done) {
                    album = new JSONObject();
                    put(album, "id", dest);
                    put(album, "name", name);
                    put(album, "objects", new JSONArray());
                    if (objectId != null) {
                        album.optJSONArray("objects").put(objectId);
                    }
                    albums.put(album);
                }
            } else if ("delete_virtual_album".equals(op)) {
                done = album != null && removeFrom(albums, album);
            } else if ("add_to_old_virtual_album".equals(op)) {
                done = album != null && objectId != null && libraryFile(objectId) != null;
                if (done && !contains(album.optJSONArray("objects"), objectId)) {
                    album.optJSONArray("objects").put(objectId);
                }
            } else if ("delete_from_virtual_album".equals(op)) {
                done = album != null && removeString(album.optJSONArray("objects"), objectId);
            } else if ("rename_virtual_album".equals(op)) {
                JSONObject source = findAlbum(albums, args.get("source"));
                String name = decode(args.get("rename"));
                done = source != null && dest != null && name != null && name.length() > 0
                        && (album == null || album == source);
                if (done) {
                    put(source, "id", dest);
                    put(source, "name", name);
                }
            } else {
                done = false;
            }
            if (done) {
                save();
            }
        }
        L.i(TAG, "album command %s: %b", command, done);
        if (done) {
            notifyChanged(FEATURE_CLOUD_PC);
        }
        return done;
    }

    private static JSONObject findAlbum(JSONArray albums, String id) {
        for (int i = 0; id != null && i < albums.length(); i++) {
            if (id.equals(obj(albums, i).optString("id"))) {
                return obj(albums, i);
            }
        }
        return null;
    }

    private static boolean removeFrom(JSONArray a, JSONObject o) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i) == o) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** "--a x --b y z" gives {a=x, b=y z}; values may hold spaces. */
    static Map<String, String> parseCommand(String command) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        if (command == null) {
            return args;
        }
        String[] parts = (" " + command.trim()).split(" --");
        for (String part : parts) {
            String p = part.trim();
            if (p.length() == 0) {
                continue;
            }
            int sp = p.indexOf(' ');
            args.put(sp < 0 ? p : p.substring(0, sp), sp < 0 ? "" : p.substring(sp + 1).trim());
        }
        return args;
    }

    /**
     * A file was written into a dataset through the HTTP dataset API. A file imported into
     * ".../Photo/&lt;album id&gt;/&lt;album name&gt;/" joins that virtual album, which is made if missing.
     */
    void libraryChanged(File written) {
        synchronized (this) {
            JSONObject user = currentUser();
            File pc = user == null ? null : cloudPcDir(user);
            String path = written.getAbsolutePath();
            if (pc != null && path.startsWith(pc.getAbsolutePath() + "/")) {
                String objectId = path.substring(pc.getAbsolutePath().length() + 1);
                String[] album = uploadAlbum(objectId);
                if (album != null && mediaKind(written.getName()) != 0) {
                    JSONArray albums = user.optJSONArray("albums");
                    JSONObject a = findAlbum(albums, album[0]);
                    if (a == null) {
                        a = new JSONObject();
                        put(a, "id", album[0]);
                        put(a, "name", decode(album[1]));
                        put(a, "objects", new JSONArray());
                        albums.put(a);
                    }
                    if (!contains(a.optJSONArray("objects"), objectId)) {
                        a.optJSONArray("objects").put(objectId);
                    }
                    save();
                }
            }
        }
        notifyChanged(FEATURE_CLOUD_PC);
    }

    /** Deletes a library object's file and takes it out of every album. */
    public boolean deleteLibraryObject(String objectId) {
        synchronized (this) {
            File f = libraryFile(objectId);
            if (f == null || !f.delete()) {
                return false;
            }
            JSONArray albums = requireUser().optJSONArray("albums");
            for (int i = 0; i < albums.length(); i++) {
                removeString(obj(albums, i).optJSONArray("objects"), objectId);
            }
            save();
        }
        notifyChanged(FEATURE_CLOUD_PC);
        return true;
    }

    /** Takes a library object out of a virtual album; folder albums follow the files and can't. */
    public boolean removeFromAlbum(String albumId, String objectId) {
        synchronized (this) {
            JSONObject album = findAlbum(requireUser().optJSONArray("albums"), albumId);
            if (album == null || !removeString(album.optJSONArray("objects"), objectId)) {
                return false;
            }
            save();
        }
        notifyChanged(FEATURE_CLOUD_PC);
        return true;
    }

    private static boolean removeString(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ play to the cloud PC

    /**
     * The cloud PC's media player: "--command load --type Video --objectId ID", play, pause, stop,
     * "seek --position MS", "setStreamVolume --volume V", getStreamPosition, getStreamDuration;
     * an empty command asks whether the application can run. Every command is logged.
     */
    public CcdiClient.HttpBaseResponse playTo(long cloudPcId, String appKey, String command, String executable) {
        Map<String, String> args = parseCommand(command);
        String op = args.containsKey("command") ? args.get("command") : "";
        JSONObject answer = new JSONObject();
        int httpCode;
        synchronized (this) {
            JSONObject user = currentUser();
            JSONObject player = mState.optJSONObject("player");
            if (player == null) {
                player = new JSONObject();
                put(player, "state", "idle");
                put(player, "volume", 50);
                put(mState, "player", player);
            }
            int error = 0;
            if (user == null || cloudPcId != user.optLong("cloudPcId")) {
                httpCode = 412;
                error = 1;
            } else if (!"LocalPlayPhoto".equals(appKey) && !"LocalPlayMedia".equals(appKey)) {
                httpCode = 404;
                error = 1;
            } else {
                httpCode = 200;
                long now = System.currentTimeMillis();
                long position = playerPosition(player, now);
                if (op.length() == 0) {
                    error = 0;
                } else if ("load".equals(op)) {
                    String objectId = args.get("objectId");
                    File f = libraryFile(objectId);
                    String type = args.get("type");
                    // The photo app's player is sent "--type Video" for photos too.
                    if (f == null) {
                        error = 2;
                    } else {
                        put(player, "objectId", objectId);
                        put(player, "type", type);
                        put(player, "state", "stopped");
                        put(player, "position", 0L);
                        put(player, "duration", duration(f));
                    }
                } else if (!player.has("objectId")) {
                    error = 3; // nothing loaded
                } else if ("play".equals(op)) {
                    put(player, "state", "playing");
                    put(player, "position", position);
                    put(player, "since", now);
                } else if ("pause".equals(op)) {
                    put(player, "state", "paused");
                    put(player, "position", position);
                } else if ("stop".equals(op)) {
                    put(player, "state", "stopped");
                    put(player, "position", 0L);
                } else if ("seek".equals(op)) {
                    try {
                        long to = Long.parseLong(args.get("position"));
                        put(player, "position", Math.max(0, to));
                        put(player, "since", now);
                    } catch (NumberFormatException e) {
                        error = 4;
                    }
                } else if ("setStreamVolume".equals(op)) {
                    try {
                        put(player, "volume", Integer.parseInt(args.get("volume")));
                    } catch (NumberFormatException e) {
                        error = 4;
                    }
                } else if ("getStreamPosition".equals(op)) {
                    put(answer, "Position", position);
                } else if ("getStreamDuration".equals(op)) {
                    long duration = player.optLong("duration", -1);
                    if (duration < 0) {
                        error = 5; // unknown duration
                    } else {
                        put(answer, "Duration", duration);
                    }
                } else {
                    error = 6; // unknown command
                }
            }
            put(answer, "ErrorCode", error);
            JSONObject entry = new JSONObject();
            put(entry, "time", System.currentTimeMillis());
            put(entry, "app", appKey);
            put(entry, "executable", executable);
            put(entry, "command", command);
            put(entry, "httpCode", httpCode);
            put(entry, "answer", answer.toString());
            JSONArray log = mState.optJSONArray("playto");
            log.put(entry);
            while (log.length() > MAX_PLAYTO_LOG) {
                log.remove(0);
            }
            save();
        }
        L.i(TAG, "cloud PC play-to %s %s -> %d %s", appKey, command, httpCode, answer);
        return new CcdiClient.HttpBaseResponse(httpCode, answer.toString());
    }

    private static long playerPosition(JSONObject player, long now) {
        long position = player.optLong("position", 0);
        if ("playing".equals(player.optString("state"))) {
            position += now - player.optLong("since", now);
            long duration = player.optLong("duration", -1);
            if (duration >= 0 && position > duration) {
                position = duration;
            }
        }
        return position;
    }

    private static long duration(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getPath());
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? mp4Duration(f) : Long.parseLong(d);
        } catch (RuntimeException e) {
            return mp4Duration(f);
        } finally {
            try {
                r.release();
            } catch (Exception e) {
                // released already
            }
        }
    }

    /** Duration in ms from the "mvhd" box of an MP4/3GP/MOV file, -1 when there is none. */
    static long mp4Duration(File f) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(f, "r");
            return mvhd(in, 0, in.length());
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }
    }

    private static long mvhd(RandomAccessFile in, long from, long to) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header) {
                return -1;
            }
            if (type == 0x6d6f6f76) { // moov
                return mvhd(in, pos + header, pos + size);
            }
            if (type == 0x6d766864) { // mvhd
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                long timescale;
                long duration;
                if (version == 1) {
                    in.skipBytes(16);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readLong();
                } else {
                    in.skipBytes(8);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readInt() & 0xffffffffL;
                }
                return timescale == 0 ? -1 : duration * 1000 / timescale;
            }
            pos += size;
        }
        return -1;
    }

    // ------------------------------------------------------------------ files

    interface Progress {
        void onChunk(long chunk, long total);
    }

    static void copy(File source, File dest, Progress progress) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[64 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    total += n;
                    if (progress != null) {
                        progress.onChunk(n, total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void writeAll(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** The EXIF date taken of a photo, else the file's time; milliseconds. */
    /** The SDK's date form: local time as the number yyyyMMddHHmmss (2014-03-05 09:07:02 is 20140305090702). */
    public static long sdkDateTime(long millis) {
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(millis));
    }

    private static long dateTaken(File f) {
        if (mediaKind(f.getName()) == 1) {
            try {
                String d = new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (d == null) {
                    d = new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_DATETIME);
                }
                if (d != null) {
                    return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(d).getTime();
                }
            } catch (IOException e) {
                // no EXIF
            } catch (ParseException e) {
                // unreadable date
            } catch (RuntimeException e) {
                // no EXIF
            }
        }
        return f.lastModified();
    }

    private static Bitmap decode(File f, BitmapFactory.Options opts) {
        try {
            InputStream in = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(in, null, opts);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A JPEG of the image scaled to fit maxSize, or null when it can't be decoded. */
    static byte[] scaledJpeg(File f, int maxSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(f, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxSize || opts.outHeight / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = decode(f, opts);
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bmp.recycle();
        return out.toByteArray();
    }

    static int thumbSize(String type) {
        return "low".equals(type) ? LOW_RES_SIZE : THUMB_SIZE;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String queryParameter(String url, String name) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(name);
    }
}

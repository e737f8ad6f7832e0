// Stand-in for the sync daemon's local HTTP proxy: serves the local cloud store on 127.0.0.1 only.
package com.galdador.android_services;

import android.util.Base64;

import com.galdador.aop.debug.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Routes (every id and path segment URL-encoded):
 * <ul>
 * <li>GET /picstream/file/&lt;title&gt;?compId=ID&amp;type=full|low|thumb - a PicStream item</li>
 * <li>GET /share/file/&lt;stored name&gt;?compId=ID&amp;type=content|preview - a shared file</li>
 * <li>GET any other path naming a cloud-PC library object: the first path segment or query value
 * that is the object id, or its Base64 form, selects it; a path segment "thumb" or "thumbnail" asks
 * for a thumbnail, "low" or "preview" for a low-resolution copy, else the file itself</li>
 * <li>dataset access under any base path (e.g. /media_rf), as DatasetAccessHttpClient asks:
 * PUT &lt;base&gt;/dir/&lt;dataset id&gt;/&lt;path&gt; makes a directory and its parents; POST
 * &lt;base&gt;/async with the JSON body {"op":"upload", "datasetId", "path", "src"} copies a file of
 * this device into the dataset and answers {"handle"}; GET &lt;base&gt;/async/&lt;handle&gt; answers
 * {"status" (2 running, 8 done, 16 failed), "size", "transferred"}; DELETE
 * &lt;base&gt;/mediafile/&lt;cloud PC id&gt;/&lt;media type&gt;/&lt;object id&gt; deletes a library object, with
 * ?collection=&lt;album id&gt; only takes it out of that album; GET &lt;base&gt;/dataset?filter=F lists the
 * owned datasets whose name holds F</li>
 * <li>/minidms/pin/&lt;path&gt;: PUT {"sourceDeviceId", "sourceObjectId"} pins a library object at
 * that path (with no sourceObjectId, the file of this device at that path), GET answers {"url"}
 * where it is served (GET /minidms/content/&lt;path&gt;), DELETE unpins;
 * GET /minidms/deviceinfo/&lt;id&gt; answers {"port", "network_info_list"}; GET /minidms/protocolinfo</li>
 * </ul>
 * Requests must come from the loopback address, where the socket listens.
 */
final class StoreHttpServer {

    private static final String TAG = "StoreHttpServer";

    private final CloudStore mStore;
    private final ServerSocket mSocket;
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final Map<String, JSONObject> mTransfers = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, String[]> mPins = new ConcurrentHashMap<String, String[]>();
    private final AtomicLong mNextHandle = new AtomicLong(1);
    private volatile boolean mClosed;

    StoreHttpServer(CloudStore store) throws IOException {
        mStore = store;
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    int getPort() {
        return mSocket.getLocalPort();
    }

    void start() {
        Thread t = new Thread("StoreHttpServer") {
            @Override
            public void run() {
                while (!mClosed) {
                    try {
                        final Socket s = mSocket.accept();
                        mPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        if (!mClosed) {
                            L.e(TAG, "accept failed", e);
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void close() {
        mClosed = true;
        try {
            mSocket.close();
        } catch (IOException e) {
            // closed already
        }
        mPool.shutdownNow();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
        byte[] body = new byte[0];
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(60000);
            if (!s.getInetAddress().isLoopbackAddress()) {
                return;
            }
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Request req = read(in, out);
            if (req != null) {
                try {
                    route(req, out);
                } catch (RuntimeException e) {
                    L.e(TAG, "request " + req.method + " " + req.path + " failed", e);
                    text(out, 500, "text/plain", String.valueOf(e.getMessage()));
                }
            }
            out.flush();
        } catch (SocketException e) {
            // client went away
        } catch (IOException e) {
            L.e(TAG, "connection failed", e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    private static Request read(InputStream in, OutputStream out) throws IOException {
        String first = readLine(in);
        if (first == null) {
            return null;
        }
        String[] parts = first.split(" ");
        if (parts.length < 2) {
            return null;
        }
        Request req = new Request();
        req.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    req.query.put(CloudStore.decode(pair.substring(0, eq)), CloudStore.decode(pair.substring(eq + 1)));
                }
            }
        }
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(req.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("UTF-8"));
            out.flush();
        }
        String length = req.headers.get("content-length");
        if (length != null) {
            int n = Integer.parseInt(length);
            byte[] body = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(body, off, n - off);
                if (r < 0) {
                    break;
                }
                off += r;
            }
            req.body = body;
        }
        return req;
    }

    private static void head(OutputStream out, int code, String type, long length, String extra) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        if (extra != null) {
            sb.append(extra);
        }
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            default: return "Error";
        }
    }

    private static void text(OutputStream out, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        head(out, code, type, data.length, null);
        out.write(data);
    }

    private static void json(OutputStream out, int code, JSONObject body) throws IOException {
        text(out, code, "application/json", body.toString());
    }

    private static void bytes(OutputStream out, boolean headOnly, String type, byte[] data) throws IOException {
        head(out, 200, type, data.length, null);
        if (!headOnly) {
            out.write(data);
        }
    }

    /** Sends a file, honouring "Range: bytes=a-b". */
    private static void file(OutputStream out, Request req, File f) throws IOException {
        long length = f.length();
        long from = 0;
        long to = length - 1;
        String range = req.headers.get("range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", -1);
            try {
                if (ab[0].length() > 0) {
                    from = Long.parseLong(ab[0]);
                    if (ab.length > 1 && ab[1].length() > 0) {
                        to = Math.min(to, Long.parseLong(ab[1]));
                    }
                } else if (ab.length > 1 && ab[1].length() > 0) {
                    from = Math.max(0, length - Long.parseLong(ab[1]));
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
            }
            if (partial && from >= length) {
                head(out, 416, "text/plain", 0, "Content-Range: bytes */" + length + "\r\n");
                return;
            }
        }
        long count = to - from + 1;
        String type = mimeType(f.getName());
        if (partial) {
            head(out, 206, type, count, "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n");
        } else {
            head(out, 200, type, length, null);
        }
        if ("HEAD".equals(req.method)) {
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        } finally {
            raf.close();
        }
    }

    private static String mimeType(String name) {
        String ext = CloudStore.extension(name);
        if ("jpg".equals(ext) || "jpeg".equals(ext) || "mpo".equals(ext)) {
            return "image/jpeg";
        }
        if ("png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "webp".equals(ext)) {
            return "image/" + ext;
        }
        if ("mp4".equals(ext) || "m4v".equals(ext)) {
            return "video/mp4";
        }
        if ("3gp".equals(ext)) {
            return "video/3gpp";
        }
        if ("mp3".equals(ext)) {
            return "audio/mpeg";
        }
        return CloudStore.mediaKind(name) == 2 ? "video/" + ext : "application/octet-stream";
    }

    /** The image itself for "full", else a JPEG scaled for the thumbnail or low-resolution size. */
    private static void image(OutputStream out, Request req, File f, String type) throws IOException {
        if ("thumb".equals(type) || "low".equals(type) || "preview".equals(type)) {
            byte[] jpeg = CloudStore.mediaKind(f.getName()) == 1
                    ? CloudStore.scaledJpeg(f, CloudStore.thumbSize("preview".equals(type) ? "low" : type)) : null;
            if (jpeg != null) {
                bytes(out, "HEAD".equals(req.method), "image/jpeg", jpeg);
                return;
            }
        }
        file(out, req, f);
    }

    // ------------------------------------------------------------------ routes

    private void route(Request req, OutputStream out) throws IOException {
        String path = req.path;
        if (path.startsWith("/picstream/file/")) {
            File f = mStore.picStreamFile(req.query.get("compId"));
            if (f == null) {
                text(out, 404, "text/plain", "no such PicStream item");
            } else {
                image(out, req, f, req.query.get("type"));
            }
            return;
        }
        if (path.startsWith("/share/file/")) {
            boolean preview = "preview".equals(req.query.get("type"));
            File f = mStore.shareFile(req.query.get("compId"), preview);
            if (f == null) {
                text(out, 404, "text/plain", "no such shared file");
            } else {
                file(out, req, f);
            }
            return;
        }
        if (path.startsWith("/minidms/")) {
            miniDms(req, out, path.substring("/minidms".length()));
            return;
        }
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            String op = segments[i];
            if ("dir".equals(op) && "PUT".equals(req.method)) {
                makeDirectory(out, segments, i + 1);
                return;
            }
            if ("async".equals(op)) {
                if ("POST".equals(req.method)) {
                    upload(out, req);
                } else {
                    progress(out, i + 1 < segments.length ? CloudStore.decode(segments[i + 1]) : req.query.get("handle"));
                }
                return;
            }
            if ("DELETE".equals(req.method) && "mediafile".equals(op)) {
                deleteMediaFile(out, segments, i + 1, req.query.get("collection"));
                return;
            }
            if ("dataset".equals(op) && "GET".equals(req.method)) {
                String filter = req.query.get("filter");
                JSONArray list = new JSONArray();
                try {
                    for (igware.vplex.pb.VsDirectoryServiceTypes.DatasetDetail d : mStore.listDatasets()) {
                        if (filter == null || d.getDatasetName().contains(filter)) {
                            list.put(new JSONObject().put("datasetId", d.getDatasetId())
                                    .put("datasetName", d.getDatasetName()).put("clusterId", d.getClusterId()));
                        }
                    }
                    json(out, 200, new JSONObject().put("datasets", list));
                } catch (JSONException e) {
                    text(out, 500, "text/plain", e.getMessage());
                }
                return;
            }
        }
        File f = findLibraryObject(req);
        if (f == null) {
            text(out, 404, "text/plain", "not found");
            return;
        }
        // The size is asked for by a whole path segment, never by text inside the object id.
        java.util.List<String> names = java.util.Arrays.asList(path.toLowerCase(Locale.US).split("/"));
        String type = names.contains("thumb") || names.contains("thumbnail") ? "thumb"
                : names.contains("low") || names.contains("preview") ? "low" : "full";
        image(out, req, f, type);
    }

    /**
     * The library object named by a query value or a run of path segments (an object id and a
     * standard Base64 text may both hold slashes), plain or Base64, with or without an extension.
     */
    private File findLibraryObject(Request req) {
        java.util.List<String> candidates = new java.util.ArrayList<String>(req.query.values());
        String[] seg = req.path.split("/");
        for (int i = 0; i < seg.length; i++) {
            StringBuilder run = new StringBuilder();
            for (int j = i; j < seg.length; j++) {
                if (j > i) {
                    run.append('/');
                }
                run.append(CloudStore.decode(seg[j]));
                String c = run.toString();
                candidates.add(c);
                int dot = c.lastIndexOf('.');
                if (dot > 0) {
                    candidates.add(c.substring(0, dot));
                }
            }
        }
        for (String c : candidates) {
            if (c.length() == 0) {
                continue;
            }
            File f = mStore.libraryFile(c);
            if (f == null) {
                String decoded = base64(c);
                f = decoded == null ? null : mStore.libraryFile(decoded);
            }
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static String base64(String s) {
        for (int flags : new int[] {Base64.DEFAULT, Base64.URL_SAFE}) {
            try {
                return new String(Base64.decode(s, flags), "UTF-8");
            } catch (IllegalArgumentException e) {
                // not this alphabet
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ dataset access

    private static String joinFrom(String[] segments, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < segments.length; i++) {
            if (segments[i].length() > 0) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(CloudStore.decode(segments[i]));
            }
        }
        return sb.toString();
    }

    /** The file at a path inside a dataset folder, null when the path leaves it. */
    private static File inside(File dataset, String path) {
        if (dataset == null || path == null || path.contains("..")) {
            return null;
        }
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p.length() == 0 ? dataset : new File(dataset, p);
    }

    private void makeDirectory(OutputStream out, String[] segments, int from) throws IOException {
        if (from >= segments.length) {
            text(out, 400, "text/plain", "no dataset");
            return;
        }
        long datasetId;
        try {
            datasetId = Long.parseLong(CloudStore.decode(segments[from]));
        } catch (NumberFormatException e) {
            text(out, 400, "text/plain", "bad dataset id");
            return;
        }
        File dir = inside(mStore.datasetDir(datasetId), joinFrom(segments, from + 1));
        if (dir == null) {
            text(out, 404, "text/plain", "no such dataset");
        } else if (dir.isDirectory() || dir.mkdirs()) {
            text(out, 200, "application/json", "{}");
        } else {
            text(out, 403, "text/plain", "can't make directory");
        }
    }

    private void upload(OutputStream out, Request req) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(new String(req.body, "UTF-8"));
        } catch (JSONException e) {
            body = new JSONObject();
        }
        long datasetId = body.optLong("datasetId", -1);
        String dstPath = body.optString("path", null);
        String localPath = body.optString("src", null);
        final File dest = inside(mStore.datasetDir(datasetId), dstPath);
        final File source = localPath == null ? null : new File(localPath);
        if (dest == null || source == null || !source.isFile()) {
            text(out, 404, "text/plain", "no such dataset or local file");
            return;
        }
        final String handle = String.valueOf(mNextHandle.getAndIncrement());
        final JSONObject state = new JSONObject();
        try {
            state.put("status", 2);
            state.put("size", source.length());
            state.put("transferred", 0L);
            mTransfers.put(handle, state);
            mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        CloudStore.copy(source, dest, new CloudStore.Progress() {
                            @Override
                            public void onChunk(long chunk, long total) {
                                synchronized (state) {
                                    putQuietly(state, "transferred", total);
                                }
                            }
                        });
                        mStore.libraryChanged(dest);
                        synchronized (state) {
                            putQuietly(state, "status", 8);
                        }
                    } catch (IOException e) {
                        L.e(TAG, "upload to " + dest + " failed", e);
                        synchronized (state) {
                            putQuietly(state, "status", 16);
                        }
                    }
                }
            });
            json(out, 200, new JSONObject().put("handle", handle));
        } catch (JSONException e) {
            text(out, 500, "text/plain", e.getMessage());
        }
    }

    private static void putQuietly(JSONObject o, String key, long value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void progress(OutputStream out, String handle) throws IOException {
        JSONObject state = handle == null ? null : mTransfers.get(handle);
        if (state == null) {
            text(out, 404, "text/plain", "no such transfer");
            return;
        }
        String body;
        synchronized (state) {
            body = state.toString();
        }
        text(out, 200, "application/json", body);
    }

    /** DELETE .../mediafile/&lt;cloud PC id&gt;/&lt;media type&gt;/&lt;object id&gt;[?collection=&lt;album id&gt;]. */
    private void deleteMediaFile(OutputStream out, String[] segments, int from, String collection) throws IOException {
        if (from + 2 >= segments.length || parseLong(CloudStore.decode(segments[from])) != mStore.getCloudPcId()) {
            text(out, 404, "text/plain", "no such cloud PC or object");
            return;
        }
        String objectId = joinFrom(segments, from + 2);
        boolean done = collection == null ? mStore.deleteLibraryObject(objectId)
                : mStore.removeFromAlbum(collection, objectId);
        text(out, done ? 200 : 404, "application/json", "{}");
    }

    // ------------------------------------------------------------------ mini DMS

    private void miniDms(Request req, OutputStream out, String api) throws IOException {
        try {
            if (api.startsWith("/pin")) {
                String pinPath = CloudStore.decode(api.substring("/pin".length()).replace("+", "%20"));
                if ("PUT".equals(req.method)) {
                    JSONObject body = new JSONObject(new String(req.body, "UTF-8"));
                    String objectId = body.optString("sourceObjectId");
                    if (objectId.length() == 0 && new File(pinPath).isFile()) {
                        // A file of this device, served from where it is.
                        mPins.put(pinPath, new String[] {body.optString("sourceDeviceId"), null});
                        json(out, 200, new JSONObject());
                    } else if (mStore.libraryFile(objectId) == null) {
                        text(out, 404, "text/plain", "no such object");
                    } else {
                        mPins.put(pinPath, new String[] {body.optString("sourceDeviceId"), objectId});
                        json(out, 200, new JSONObject());
                    }
                } else if ("DELETE".equals(req.method)) {
                    text(out, mPins.remove(pinPath) != null ? 200 : 404, "application/json", "{}");
                } else if (mPins.containsKey(pinPath)) {
                    json(out, 200, new JSONObject().put("url", "http://127.0.0.1:" + getPort() + "/minidms/content"
                            + CloudStore.encode(pinPath).replace("%2F", "/")));
                } else {
                    text(out, 404, "text/plain", "not pinned");
                }
            } else if (api.startsWith("/content")) {
                String path = CloudStore.decode(api.substring("/content".length()));
                String[] pin = mPins.get(path);
                File f = pin == null ? null : pin[1] == null ? new File(path) : mStore.libraryFile(pin[1]);
                if (f == null) {
                    text(out, 404, "text/plain", "not pinned");
                } else {
                    file(out, req, f);
                }
            } else if (api.startsWith("/deviceinfo/")) {
                // The server listens on the loopback address only.
                JSONArray list = new JSONArray();
                list.put(new JSONObject().put("ip", "127.0.0.1").put("mask", "255.0.0.0"));
                json(out, 200, new JSONObject().put("port", getPort()).put("network_info_list", list));
            } else if (api.startsWith("/protocolinfo")) {
                json(out, 200, new JSONObject().put("protocol", "http-get").put("network", "*")
                        .put("paramOp", "01").put("paramFlags", "01700000000000000000000000000000"));
            } else {
                text(out, 404, "text/plain", "unknown mini DMS call");
            }
        } catch (JSONException e) {
            text(out, 400, "text/plain", e.getMessage());
        }
    }
}

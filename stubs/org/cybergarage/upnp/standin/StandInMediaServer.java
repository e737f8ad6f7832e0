// Stand-in DLNA/UPnP media server: a plain in-process media server device (ContentDirectory:1 Browse and Search) that serves the pictures, videos and music of one folder of this machine, over HTTP on the loopback address only.
package org.cybergarage.upnp.standin;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The folder is the system property "standin.mediaserver.dir", else "standin-media-server" in
 * the temporary folder. Object ids are paths relative to it; the folder itself is "0".
 */
public final class StandInMediaServer extends StandInDevice {
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private static final String ROOT_ID = "0";
    private static final String CONTENT_PATH = "/content/";
    private static final int NO_SUCH_OBJECT = 701;
    private static final int UNSUPPORTED_SEARCH_CRITERIA = 708;

    /** File extension, MIME type, UPnP class. */
    private static final String[][] MEDIA_TYPES = {
            {"jpg", "image/jpeg", "object.item.imageItem.photo"},
            {"jpeg", "image/jpeg", "object.item.imageItem.photo"},
            {"png", "image/png", "object.item.imageItem.photo"},
            {"gif", "image/gif", "object.item.imageItem.photo"},
            {"bmp", "image/bmp", "object.item.imageItem.photo"},
            {"mp4", "video/mp4", "object.item.videoItem"},
            {"3gp", "video/3gpp", "object.item.videoItem"},
            {"mkv", "video/x-matroska", "object.item.videoItem"},
            {"mp3", "audio/mpeg", "object.item.audioItem.musicTrack"},
            {"m4a", "audio/mp4", "object.item.audioItem.musicTrack"},
            {"wav", "audio/wav", "object.item.audioItem.musicTrack"},
    };

    private static final StandInMediaServer sInstance = new StandInMediaServer("Home Media Server");

    private final File mRoot;
    private ServerSocket mHttpServer;

    private StandInMediaServer(String friendlyName) {
        super(friendlyName, DEVICE_TYPE, "Stand-in Media Server");
        String dir = System.getProperty("standin.mediaserver.dir");
        mRoot = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "standin-media-server");
        mRoot.mkdirs();

        Service contentDirectory = new Service(mDevice, CONTENT_DIRECTORY);
        addAction(contentDirectory, "Browse", new String[] {"ObjectID", "BrowseFlag", "Filter", "StartingIndex",
                "RequestedCount", "SortCriteria"}, "Result", "NumberReturned", "TotalMatches", "UpdateID");
        addAction(contentDirectory, "Search", new String[] {"ContainerID", "SearchCriteria", "Filter",
                "StartingIndex", "RequestedCount", "SortCriteria"}, "Result", "NumberReturned", "TotalMatches",
                "UpdateID");
        mDevice.addService(contentDirectory);
    }

    public static StandInMediaServer getInstance() {
        return sInstance;
    }

    @Override
    boolean answer(Action action) {
        boolean search = "Search".equals(action.getName());
        if (!search && !"Browse".equals(action.getName())) {
            return fail(action, INVALID_ACTION, "Invalid Action");
        }
        File object = fileOf(in(action, search ? "ContainerID" : "ObjectID"));
        if (object == null || !object.exists()) {
            return fail(action, NO_SUCH_OBJECT, "No such object");
        }
        List<File> matches;
        if (search) {
            if (!object.isDirectory()) {
                return fail(action, NO_SUCH_OBJECT, "No such container");
            }
            String[] clauses = parseCriteria(in(action, "SearchCriteria"));
            if (clauses == null) {
                return fail(action, UNSUPPORTED_SEARCH_CRITERIA, "Unsupported or invalid search criteria");
            }
            matches = new ArrayList<File>();
            // Matches here are only media files and never folders, so a criterion such as
            // upnp:class derivedfrom "object.container" finds nothing, whereas a
            // ContentDirectory:1 Search can also return the containers that match.
            searchItems(object, clauses, matches);
        } else if ("BrowseMetadata".equals(in(action, "BrowseFlag"))) {
            matches = Collections.singletonList(object);
        } else if ("BrowseDirectChildren".equals(in(action, "BrowseFlag")) && object.isDirectory()) {
            matches = children(object);
        } else {
            return fail(action, INVALID_ARGS, "Invalid Args");
        }
        int start;
        int count;
        try {
            start = Integer.parseInt(in(action, "StartingIndex"));
            count = Integer.parseInt(in(action, "RequestedCount"));
        } catch (NumberFormatException e) {
            return fail(action, INVALID_ARGS, "Invalid Args");
        }
        sort(matches, in(action, "SortCriteria"));
        int end = count <= 0 ? matches.size() : Math.min(matches.size(), start + count);
        List<File> page = start >= matches.size() ? Collections.<File>emptyList() : matches.subList(start, end);

        // The Filter argument is never read, so each result carries the same fixed properties
        // whatever the control point asks for, unlike a ContentDirectory:1 server, which limits
        // optional properties to those the Filter lists.
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File file : page) {
            appendDidl(didl, file);
        }
        out(action, "Result", didl.append("</DIDL-Lite>").toString());
        out(action, "NumberReturned", String.valueOf(page.size()));
        out(action, "TotalMatches", String.valueOf(matches.size()));
        out(action, "UpdateID", String.valueOf(mRoot.lastModified() / 1000));
        return true;
    }

    /** Null for an id outside the folder. */
    private File fileOf(String id) {
        if (id == null) {
            return null;
        }
        try {
            File file = ROOT_ID.equals(id) ? mRoot : new File(mRoot, id);
            String root = mRoot.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(root) || path.startsWith(root + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String idOf(File file) {
        if (file.equals(mRoot)) {
            return ROOT_ID;
        }
        return mRoot.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private String parentIdOf(File file) {
        return file.equals(mRoot) ? "-1" : idOf(file.getParentFile());
    }

    private static String[] mediaType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        for (String[] type : MEDIA_TYPES) {
            if (name.endsWith("." + type[0])) {
                return type;
            }
        }
        return null;
    }

    /** Sub-folders and media files, by name. */
    private static List<File> children(File folder) {
        List<File> children = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || mediaType(file) != null) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    private static void searchItems(File folder, String[] clauses, List<File> matches) {
        for (File file : children(folder)) {
            if (file.isDirectory()) {
                searchItems(file, clauses, matches);
            } else if (matchesCriteria(file, clauses)) {
                matches.add(file);
            }
        }
    }

    /**
     * "*", or clauses joined by "and": upnp:class derivedfrom "...", upnp:class = "...",
     * dc:title contains "...". Each clause comes back as {property, operator, value}, flattened;
     * null when one can't be read.
     */
    private static String[] parseCriteria(String criteria) {
        if (criteria == null || criteria.trim().equals("*") || criteria.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = criteria.trim().split("\\s+and\\s+");
        String[] clauses = new String[parts.length * 3];
        for (int i = 0; i < parts.length; i++) {
            String[] clause = parts[i].trim().replaceAll("^\\(|\\)$", "").split("\\s+", 3);
            if (clause.length != 3 || !clause[2].startsWith("\"") || !clause[2].endsWith("\"")
                    || !(("upnp:class".equals(clause[0]) && ("derivedfrom".equals(clause[1]) || "=".equals(clause[1])))
                            || ("dc:title".equals(clause[0]) && "contains".equals(clause[1])))) {
                return null;
            }
            clauses[i * 3] = clause[0];
            clauses[i * 3 + 1] = clause[1];
            clauses[i * 3 + 2] = clause[2].substring(1, clause[2].length() - 1);
        }
        return clauses;
    }

    private static boolean matchesCriteria(File file, String[] clauses) {
        String upnpClass = mediaType(file)[2];
        for (int i = 0; i < clauses.length; i += 3) {
            String value = clauses[i + 2];
            boolean match;
            if ("dc:title".equals(clauses[i])) {
                match = file.getName().toLowerCase(Locale.US).contains(value.toLowerCase(Locale.US));
            } else if ("=".equals(clauses[i + 1])) {
                match = upnpClass.equals(value);
            } else {
                match = upnpClass.equals(value) || upnpClass.startsWith(value + ".");
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** "+dc:title", "-dc:date" and so on; the first known key counts, the default is by name. */
    private static void sort(List<File> files, String sortCriteria) {
        if (sortCriteria == null || sortCriteria.length() == 0 || files.size() < 2) {
            return;
        }
        String key = sortCriteria.split(",")[0].trim();
        final boolean descending = key.startsWith("-");
        final boolean byDate = key.endsWith("dc:date");
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = byDate ? Long.valueOf(a.lastModified()).compareTo(b.lastModified())
                        : a.getName().compareToIgnoreCase(b.getName());
                return descending ? -order : order;
            }
        });
    }

    private void appendDidl(StringBuilder didl, File file) {
        String id = escape(idOf(file));
        String parentId = escape(parentIdOf(file));
        if (file.isDirectory()) {
            didl.append("<container id=\"").append(id).append("\" parentID=\"").append(parentId)
                    .append("\" childCount=\"").append(children(file).size()).append("\" restricted=\"1\">")
                    .append("<dc:title>").append(escape(file.getName())).append("</dc:title>")
                    .append("<upnp:class>object.container.storageFolder</upnp:class></container>");
            return;
        }
        String[] type = mediaType(file);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        didl.append("<item id=\"").append(id).append("\" parentID=\"").append(parentId).append("\" restricted=\"1\">")
                .append("<dc:title>").append(escape(file.getName())).append("</dc:title>")
                .append("<upnp:class>").append(type[2]).append("</upnp:class>")
                .append("<dc:date>").append(date.format(new Date(file.lastModified()))).append("</dc:date>")
                .append("<res protocolInfo=\"http-get:*:").append(type[1]).append(":*\" size=\"")
                .append(file.length()).append("\">").append(escape(contentUrl(idOf(file)))).append("</res></item>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String contentUrl(String id) {
        try {
            return "http://127.0.0.1:" + httpPort() + CONTENT_PATH + URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the content server on the loopback address at first use; 0 when it can't start.
     */
    private synchronized int httpPort() {
        if (mHttpServer == null) {
            try {
                mHttpServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                record("(content server failed to start: " + e + ")");
                return 0;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            serve(mHttpServer.accept());
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }, "StandInMediaServer-http");
            thread.setDaemon(true);
            thread.start();
        }
        return mHttpServer.getLocalPort();
    }

    /** Answers one GET with the whole file. */
    private void serve(final Socket socket) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    String requestLine = reader.readLine();
                    String header;
                    do {
                        header = reader.readLine();
                    } while (header != null && header.length() > 0);
                    String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
                    File file = null;
                    if (request.length >= 2 && "GET".equals(request[0]) && request[1].startsWith(CONTENT_PATH)) {
                        file = fileOf(URLDecoder.decode(request[1].substring(CONTENT_PATH.length()), "UTF-8"));
                    }
                    synchronized (StandInMediaServer.this) {
                        record("HTTP " + requestLine);
                    }
                    OutputStream out = socket.getOutputStream();
                    if (file == null || !file.isFile() || mediaType(file) == null) {
                        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                    } else {
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mediaType(file)[1] + "\r\nContent-Length: "
                                + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                        InputStream in = new FileInputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            in.close();
                        }
                    }
                    out.flush();
                } catch (IOException e) {
                    // The client went away; nothing to answer.
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }
        }, "StandInMediaServer-request");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public String toString() {
        return "StandInMediaServer{ " + mDevice + ", folder=" + mRoot + " }";
    }
}

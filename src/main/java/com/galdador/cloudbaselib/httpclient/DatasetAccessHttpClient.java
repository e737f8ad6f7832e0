package com.galdador.cloudbaselib.httpclient;

import android.net.Uri;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client for the datasets of the user's cloud PC, reached through the local HTTP endpoint of
 * the sync daemon (CcdiClient.getLocalHttpInfo). Every request carries the x-ac-userId,
 * x-ac-sessionHandle and x-ac-serviceTicket headers; URLs are urlPrefix + basePath (for example
 * "/media_rf") + one of:
 * <ul>
 * <li>GET dataset?filter=F - the datasets the user owns (JSON)</li>
 * <li>PUT dir/DATASET_ID/PATH - make a directory; its parent must exist</li>
 * <li>POST async with JSON {"op":"upload","datasetId":ID,"path":DEST,"src":LOCAL_FILE} - start an
 * upload of a local file done by the daemon; answers {"handle":"H"}</li>
 * <li>GET async/H - progress of a transfer: {"status":S,"size":N,"transferred":M}, S being 2 while
 * running, 8 when done, -1 or 16..19 on failure</li>
 * <li>DELETE mediafile/CLOUD_PC_ID/MEDIA_TYPE/OBJECT_ID - delete a media file from the cloud PC,
 * or with ?collection=C only take it out of that album</li>
 * </ul>
 * Path segments are URL-encoded. A call succeeds on HTTP 200.
 */
public class DatasetAccessHttpClient {
    private static final String TAG = "DatasetAccessHttpClient";

    private static final String HEADER_USER_ID = "x-ac-userId";
    private static final String HEADER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String HEADER_SERVICE_TICKET = "x-ac-serviceTicket";

    private static final int TIMEOUT_MS = 60000;

    /** Progress of an asynchronous transfer. */
    public static class AsyncTransferProgress {
        public int status = -1;
        public long size;
        public long transfered;
    }

    /** A dataset of the cloud PC that files are uploaded to. */
    public static class DatasetItem {
        public long datasetId;
        public long clusterId;
        public String datasetName;
        public String datasetType;
        public String contentType;
    }

    private final CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private final String mUserId;
    private final String mBasePath;

    public DatasetAccessHttpClient(CcdiClient.LocalHttpInfo localHttpInfo, String userId, String basePath) {
        mLocalHttpInfo = localHttpInfo;
        mUserId = userId;
        mBasePath = basePath == null ? "" : basePath;
    }

    /**
     * Parses the text returned by getAsyncProgress; null when it is not a progress answer.
     */
    public static AsyncTransferProgress getAsyncProgressParser(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            AsyncTransferProgress progress = new AsyncTransferProgress();
            progress.status = json.optInt("status", -1);
            progress.size = json.optLong("size", 0);
            progress.transfered = json.optLong("transferred", 0);
            return progress;
        } catch (JSONException e) {
            Log.w(TAG, "not a progress answer: " + response);
            return null;
        }
    }

    /**
     * The datasets the user owns, filtered by name, as the answer's text; null when it cannot be
     * read.
     */
    public String ownedDatasets(String filter) {
        Response response = request("GET", "dataset?filter=" + Uri.encode(filter == null ? "" : filter), null);
        return response.isOk() ? response.body : null;
    }

    public boolean makeDirectory(String datasetId, String path) {
        return request("PUT", "dir/" + Uri.encode(datasetId) + encodePath(path), null).isOk();
    }

    /**
     * Starts the upload of a local file to dstPath in the dataset; returns the transfer handle for
     * getAsyncProgress, or null when the upload was not accepted.
     */
    public String uploadAsync(long datasetId, String dstPath, String localPath) {
        try {
            JSONObject body = new JSONObject();
            body.put("op", "upload");
            body.put("datasetId", datasetId);
            body.put("path", dstPath);
            body.put("src", localPath);
            Response response = request("POST", "async", body.toString());
            if (response.isOk() && response.body != null) {
                String handle = new JSONObject(response.body).optString("handle", null);
                return handle != null && handle.length() > 0 ? handle : null;
            }
        } catch (JSONException e) {
            Log.w(TAG, "uploadAsync: bad answer, " + e.getMessage());
        }
        return null;
    }

    /**
     * The progress text of a transfer (see getAsyncProgressParser); null when it cannot be read.
     */
    public String getAsyncProgress(String handle) {
        if (handle == null) {
            return null;
        }
        Response response = request("GET", "async/" + Uri.encode(handle), null);
        return response.isOk() ? response.body : null;
    }

    public boolean deleteMediaFile(String objectId, String cloudPcId, String mediaType) {
        return request("DELETE", mediaFilePath(objectId, cloudPcId, mediaType), null).isOk();
    }

    public boolean removeMediaFileFromAlbum(String objectId, String collectionId, String cloudPcId, String mediaType) {
        return request("DELETE", mediaFilePath(objectId, cloudPcId, mediaType) + "?collection="
                + Uri.encode(collectionId == null ? "" : collectionId), null).isOk();
    }

    private static String mediaFilePath(String objectId, String cloudPcId, String mediaType) {
        return "mediafile/" + Uri.encode(cloudPcId) + "/" + Uri.encode(mediaType) + "/" + Uri.encode(objectId);
    }

    /** "/a b/c" becomes "/a%20b/c"; a leading "/" is added when missing. */
    private static String encodePath(String path) {
        String encoded = Uri.encode(path == null ? "" : path, "/");
        return encoded.startsWith("/") ? encoded : "/" + encoded;
    }

    private static class Response {
        int code = -1;
        String body;

        boolean isOk() {
            return code == HttpURLConnection.HTTP_OK;
        }
    }

    private Response request(String method, String path, String jsonBody) {
        Response response = new Response();
        if (mLocalHttpInfo == null || mLocalHttpInfo.urlPrefix == null) {
            return response;
        }
        String base = mLocalHttpInfo.urlPrefix + mBasePath;
        String url = base.endsWith("/") ? base + path : base + "/" + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty(HEADER_USER_ID, mUserId);
            connection.setRequestProperty(HEADER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            connection.setRequestProperty(HEADER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
            if (jsonBody != null) {
                byte[] bytes = jsonBody.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            response.code = connection.getResponseCode();
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in == null ? null : readAll(in);
        } catch (IOException e) {
            Log.w(TAG, method + " " + url + " failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

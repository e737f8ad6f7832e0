/*
 * Talks to a local mini DMS REST service over HTTP, using the CcdiClient for both the base URL
 * prefix and the per-request auth headers. Each public call builds a fresh ResponseInfo and asks
 * getCompleteRESTfulUrl for prefix + "/minidms" + endpoint. It appends a path or id and hands the
 * URL to fire, which sends the request and writes the HTTP status back into that same
 * ResponseInfo. The GET calls then parse the JSON body into ResponseInfo fields, while the PUT and
 * DELETE calls report only a status. mLocalHttpInfo is shared state, refreshed from the CcdiClient
 * (when one is set) before each URL build and again before headers are attached.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniDmsHttpClient {
    private static final String LOG_TAG = "MiniDmsHttpClient";

    /**
     * Socket buffer size in bytes and connection timeout in milliseconds (60000 ms = 60 s),
     * applied to every request built in fire.
     */
    private static final int PARAMETER_SOCKET_BUFFER_SIZE = 8192;
    private static final int PARAMETER_CONNECTION_TIMEOUT = 60000;

    private static final String PARAMETER_SOURCE_DEVICE_ID = "sourceDeviceId";
    private static final String PARAMETER_SOURCE_OBJECT_ID = "sourceObjectId";

    private static final String HEADER_USER_ID = "x-ac-userId";
    private static final String HEADER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String HEADER_SERVICE_TICKET = "x-ac-serviceTicket";

    private static final String JSON_URL = "url";
    private static final String JSON_PORT = "port";
    private static final String JSON_IP = "ip";
    private static final String JSON_MASK = "mask";
    private static final String JSON_NETWORK = "network";
    private static final String JSON_NETWORK_INFO_LIST = "network_info_list";
    private static final String JSON_PARAM_FLAGS = "paramFlags";
    private static final String JSON_PARAM_OP = "paramOp";
    private static final String JSON_PROTOCOL = "protocol";

    private static final String NAMESPACE = "/minidms";
    private static final String API_ADD_CONTNET = "/pin";
    private static final String API_REMOVE_CONTENT = "/pin";
    private static final String API_GET_CONTENT_INFORMATION = "/pin";
    private static final String API_GET_NETWORK_INFORMATION = "/deviceinfo/";
    private static final String API_GET_PROTOCOLINFO = "/protocolinfo";

    /**
     * Several status names share the value 404, so a caller cannot tell those cases apart by code
     * alone.
     */
    public static final int STATUS_CAN_NOT_FIND_SUCH_CLOUD_PC = 404;

    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_AUTH_ERROR = 401;
    public static final int STATUS_NO_SUCH_CONTENT = 404;
    public static final int STATUS_CAN_NOT_FIND_OBJECT_ID = 404;

    public static final int STATUS_OTHER_CLIENT_ERRORS = 400;
    public static final int STATUS_OTHER_SERVER_ERRORS = 500;
    /**
     * Local codes above the HTTP range: 1000 when no base URL could be built, 1001 when a JSON
     * body could not be built or parsed.
     */
    public static final int STATUS_INVAILD_URL = 1000;
    public static final int STATUS_JSON_EXCEPTION = 1001;

    public static final String MINI_DMS_DEFAULT_UUID = "unknown";

    /**
     * Decimal string of the CcdiClient user id, sent as HEADER_USER_ID; stays null when there is
     * no client or the lookup throws.
     */
    private String mUserId;
    /**
     * Filled in place by getLocalHttpInfo; its urlPrefix, sessionHandle and serviceTicket are read
     * by getCompleteRESTfulUrl and addAttributeToHeader.
     */
    private CcdiClient.LocalHttpInfo mLocalHttpInfo = new CcdiClient.LocalHttpInfo();

    private CcdiClient mCcdiClient;

    /**
     * A null ccdiClient is accepted: no user id is read, and later calls skip the refresh of
     * mLocalHttpInfo and use whatever it already holds.
     */
    public MiniDmsHttpClient(CcdiClient ccdiClient) {
        mCcdiClient = ccdiClient;

        if(mCcdiClient != null)
        try {
            mUserId = String.valueOf(ccdiClient.getUserId());
        } catch (AcerCloudException e) {
            Log.e(LOG_TAG, "getUserId error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private enum HttpMethod {
        DELETE,
        GET,
        POST,
        PUT
    }

    /**
     * Result holder for every public call. statusCode starts at STATUS_SUCCESS and is overwritten
     * by fire or by the local error codes; only the fields the called method parses are set, and
     * the rest stay null or 0.
     */
    public class ResponseInfo {
        public int statusCode = STATUS_SUCCESS;
        public String url = null;
        public int port = 0;
        public String[] ip = null;
        public String[] mask = null;
        public String paramFlags = null;
        public String paramOp = null;
        public String protocol = null;
        public String network = null;
    }

    /**
     * URLEncoder encodes every reserved character, then each "%2F" is turned back into "/" so path
     * segments survive; for example "a b/c.mp3" becomes "a+b/c.mp3". If UTF-8 were unsupported,
     * the result would be an empty string.
     */
    private String encodePath(String filePath) {
        String encodedPath = "";
        try {
            encodedPath = URLEncoder.encode(filePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        encodedPath = encodedPath.replace("%2F", "/");
        return encodedPath;
    }

    /**
     * Refreshes mLocalHttpInfo first so the session handle and service ticket headers carry
     * current values; if that refresh throws, the request goes out without any of the three
     * headers.
     */
    private void addAttributeToHeader(HttpRequestBase httpRequest) {
        if(mCcdiClient != null)
        try {
            mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
        } catch (AcerCloudException e) {
            Log.e(LOG_TAG, "getLocalHttpInfo error: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        if (httpRequest != null) {
            httpRequest.setHeader(HEADER_USER_ID, mUserId);
            httpRequest.setHeader(HEADER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            httpRequest.setHeader(HEADER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
        }
    }

    /**
     * Returns the body only for a 200 response. Any other status is stored in repInfo and null is
     * returned. On a transport exception, statusCode is set to STATUS_OTHER_SERVER_ERRORS and null
     * is returned.
     */
    private String fire(String url, String requestBody, HttpMethod httpMethod, ResponseInfo repInfo) {
        Log.e(LOG_TAG, "RESTful URL = " + url);

        if (url == null)
            return null;

        HttpRequestBase httpRequest = null;
        // A new DefaultHttpClient is made for each call, so no connection is reused between
        // requests.
        HttpClient httpClient = new DefaultHttpClient();

        switch (httpMethod) {
            case DELETE:

                httpRequest = new HttpDelete(url);
                break;

            case GET:
                httpRequest = new HttpGet(url);
                break;

            // Only PUT carries a body, sent as UTF-8 text with an application/json content type.
            case PUT:

                Log.e(LOG_TAG, "Request Body = " + requestBody);

                StringEntity params = new StringEntity(requestBody, "UTF-8");
                HttpPut httpPut = new HttpPut(url);

                params.setContentType("application/json");
                httpPut.setEntity(params);
                httpRequest = httpPut;
                break;

            default:
                break;
        }

        // Per-request parameters: an 8192-byte socket buffer and a 60 s connect timeout.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setSocketBufferSize(httpParams, PARAMETER_SOCKET_BUFFER_SIZE);
        HttpConnectionParams.setConnectionTimeout(httpParams, PARAMETER_CONNECTION_TIMEOUT);
        httpRequest.setParams(httpParams);
        addAttributeToHeader(httpRequest);

        HttpResponse httpResp = null;
        String response = null;

        try {
            httpResp = httpClient.execute(httpRequest);
            // The status is recorded before the body check, so callers see 401, 404 and other
            // codes even when no body is read.
            repInfo.statusCode = httpResp.getStatusLine().getStatusCode();

            Log.e(LOG_TAG, "Status code = " + repInfo.statusCode);

            // Only a 200 response has its entity read; any other status leaves the return value
            // null.
            if (STATUS_SUCCESS == repInfo.statusCode) {
                response = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
            }
        } catch (ClientProtocolException e) {
            repInfo.statusCode = STATUS_OTHER_SERVER_ERRORS;
            e.printStackTrace();
        } catch (ParseException e) {
            repInfo.statusCode = STATUS_OTHER_SERVER_ERRORS;
            e.printStackTrace();
        } catch (IOException e) {
            repInfo.statusCode = STATUS_OTHER_SERVER_ERRORS;
            e.printStackTrace();
        }

        // Aborting releases the underlying connection once the body has been read or skipped.
        httpRequest.abort();

        return response;
    }

    /**
     * Returns a builder holding urlPrefix + NAMESPACE + api so callers can append a path or id;
     * for a prefix P and API_GET_PROTOCOLINFO, that is P + "/minidms/protocolinfo". Returns null
     * when the refresh throws or when urlPrefix is null or empty, which every caller turns into
     * STATUS_INVAILD_URL.
     */
    private StringBuilder getCompleteRESTfulUrl(String api) {
        if(mCcdiClient != null)
        try {
            mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
        } catch (AcerCloudException e) {
            Log.e(LOG_TAG, "getLocalHttpInfo error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        String urlPrefix = mLocalHttpInfo.urlPrefix;

        StringBuilder urlBuilder = null;
        if (!TextUtils.isEmpty(urlPrefix)) {
            urlBuilder = new StringBuilder(urlPrefix + NAMESPACE + api);
        }

        return urlBuilder;
    }

    /**
     * GETs /minidms/pin followed by the encoded file path and reads "url" from the JSON reply into
     * repInfo.url. A non-200 reply leaves url null with the HTTP status in statusCode; bad JSON or
     * a body without "url" gives STATUS_JSON_EXCEPTION.
     */
    public ResponseInfo getContentInfo(String filePath) {
        ResponseInfo repInfo = new ResponseInfo();
        StringBuilder completedUrl = getCompleteRESTfulUrl(API_GET_CONTENT_INFORMATION);
        if (completedUrl != null) {
            String fileUri = encodePath(filePath);
            // The encoded path is appended directly after "/pin", with no separator added.
            completedUrl.append(fileUri);
            String resultString = fire(completedUrl.toString(), null, HttpMethod.GET, repInfo);

            if (resultString != null && !TextUtils.isEmpty(resultString)) {
                try {
                    JSONObject jObject = new JSONObject(resultString);
                    repInfo.url = jObject.getString(JSON_URL);
                } catch (JSONException e) {
                    repInfo.statusCode = STATUS_JSON_EXCEPTION;
                    e.printStackTrace();
                }
            }
        } else {
            repInfo.statusCode = STATUS_INVAILD_URL;
        }

        return repInfo;
    }

    /**
     * GETs /minidms/protocolinfo and copies protocol, network, paramOp and paramFlags in that
     * order. A missing key therefore leaves the earlier fields set while statusCode becomes
     * STATUS_JSON_EXCEPTION.
     */
    public ResponseInfo getProtocolInfo() {
        ResponseInfo repInfo = new ResponseInfo();
        StringBuilder completedUrl = getCompleteRESTfulUrl(API_GET_PROTOCOLINFO);
        if (completedUrl != null) {
            String resultString = fire(completedUrl.toString(), null, HttpMethod.GET, repInfo);
            if (resultString != null && !TextUtils.isEmpty(resultString)) {
                try {
                    JSONObject jObject = new JSONObject(resultString);
                    repInfo.protocol = jObject.getString(JSON_PROTOCOL);
                    repInfo.network = jObject.getString(JSON_NETWORK);
                    repInfo.paramOp = jObject.getString(JSON_PARAM_OP);
                    repInfo.paramFlags = jObject.getString(JSON_PARAM_FLAGS);
                } catch (JSONException e) {
                    repInfo.statusCode = STATUS_JSON_EXCEPTION;
                    e.printStackTrace();
                }
            }
        } else {
            repInfo.statusCode = STATUS_INVAILD_URL;
        }

        return repInfo;
    }

    /**
     * GETs /minidms/deviceinfo/ followed by deviceId, appended without encoding, then reads the
     * port and network_info_list from the reply.
     */
    public ResponseInfo getNetworkInfo(String deviceId) {
        ResponseInfo repInfo = new ResponseInfo();
        StringBuilder completedUrl = getCompleteRESTfulUrl(API_GET_NETWORK_INFORMATION);
        if (completedUrl != null) {
            completedUrl.append(deviceId);
            String resultString = fire(completedUrl.toString(), null, HttpMethod.GET, repInfo);
            if (resultString != null && !TextUtils.isEmpty(resultString)) {
                try {
                    JSONObject jObject = new JSONObject(resultString);
                    repInfo.port = jObject.getInt(JSON_PORT);
                    JSONArray jArray = jObject.getJSONArray(JSON_NETWORK_INFO_LIST);
                    int len = jArray.length();
                    // ip and mask are parallel arrays sized to the list, so ip[i] and mask[i] come
                    // from the same entry; a two-entry list gives both a length of 2.
                    repInfo.ip = new String[len];
                    repInfo.mask = new String[len];

                    for (int i = 0; i < len; ++i) {
                        // jObject is reused for each list entry; the outer object is no longer
                        // needed once the port and the array have been read.
                        jObject = jArray.getJSONObject(i);
                        repInfo.ip[i] = jObject.getString(JSON_IP);
                        repInfo.mask[i] = jObject.getString(JSON_MASK);
                    }
                } catch (JSONException e) {
                    repInfo.statusCode = STATUS_JSON_EXCEPTION;
                    e.printStackTrace();
                }
            }
        } else {
            repInfo.statusCode = STATUS_INVAILD_URL;
        }

        return repInfo;
    }

    /**
     * Pins a content item with a PUT to /minidms/pin + encoded path, sending the body
     * {"sourceDeviceId": cmpDeviceId, "sourceObjectId": contentId}. Any reply body is ignored, so
     * success is judged only from repInfo.statusCode being 200.
     */
    public ResponseInfo addContent(String filePath, long cmpDeviceId, String contentId) {
        ResponseInfo repInfo = new ResponseInfo();
        StringBuilder completedUrl = getCompleteRESTfulUrl(API_ADD_CONTNET);
        if (completedUrl != null) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put(PARAMETER_SOURCE_DEVICE_ID, cmpDeviceId);
                jObject.put(PARAMETER_SOURCE_OBJECT_ID, contentId);
            } catch (JSONException e) {
                repInfo.statusCode = STATUS_JSON_EXCEPTION;
                e.printStackTrace();
            }

            String encodedPath = encodePath(filePath);
            completedUrl.append(encodedPath);
            fire(completedUrl.toString(), jObject.toString(), HttpMethod.PUT, repInfo);
        } else {
            repInfo.statusCode = STATUS_INVAILD_URL;
        }

        return repInfo;
    }

    /**
     * Unpins the path with a DELETE to /minidms/pin + encoded path; as with addContent, only
     * statusCode reports the outcome.
     */
    public ResponseInfo removeContent(String filePath) {
        ResponseInfo repInfo = new ResponseInfo();
        StringBuilder completedUrl = getCompleteRESTfulUrl(API_REMOVE_CONTENT);
        if (completedUrl != null) {
            String encodedPath = encodePath(filePath);
            completedUrl.append(encodedPath);
            fire(completedUrl.toString(), null, HttpMethod.DELETE, repInfo);
        } else {
            repInfo.statusCode = STATUS_INVAILD_URL;
        }

        return repInfo;
    }
}

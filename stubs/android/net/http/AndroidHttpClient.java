// Stand-in for android.net.http.AndroidHttpClient (gone from the SDK): an HttpClient that hands on to httpclient 4.5.14's DefaultHttpClient, with a thread-safe connection pool, 60 s timeouts and the given user agent.
package android.net.http;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * close() (from httpclient) shuts the connection pool down.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private AndroidHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
        super(connectionManager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(new PoolingClientConnectionManager(), params);
    }
}

/*
 * Builds GET query URLs for a remote FAQ service and runs each request on its own background
 * thread, reporting the outcome to the Handler given at construction. getDeptId and the paged
 * getFaq first add the language and OS parameters through appendCommonParameter, then any
 * request-specific ones. The paged getFaq hands its finished URL to getFaq(String), which can also
 * be called with a ready URL. Each reply is a MSG_HTTP_RESPONSE message whose arg1 names the
 * request (1 for departments, 2 for FAQ pages), arg2 holds the HTTP status or -1 on an exception,
 * and obj holds the body text.
 */
package com.galdador.ccd.faq;

import android.os.Handler;
import android.util.Log;

import com.galdador.aop.debug.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FaqHttpClient {
	private static final String TAG = "FaqHttpClient@FaqProject";

	private static final String BASE_URL = "http://faq.vendor.example/api/onlinefaq/";
	/**
	 * Each API name ends in '?' so the query parameters can be appended straight after it.
	 */
	private static final String API_NAME_GET_DEPT = "dept?";
	private static final String API_NAME_GET_FAQ_OF_DEPT = "deptfaq?";

	private static final String PARAMETER_COUNT = "count";
	private static final String PARAMETER_DEPT_ID = "deptid";
	private static final String PARAMETER_PAGE = "page";
	private static final String PARAMETER_OS = "os";
	private static final String PARAMETER_LANGUAGE_CODE = "langcode";
	private static final String OS_CODE = "Android";

	private Handler mHandler = null;

	private static final String ENCODE_METHOD = "UTF-8";
	/**
	 * Sent as arg2 in place of a status code when the request throws, so a handler can tell it
	 * from a real HTTP status.
	 */
	private static final int HTTP_EXCEPTION = -1;

	public static final int MSG_HTTP_RESPONSE = 1;

	public FaqHttpClient(Handler handler) {
		mHandler = handler;
	}

	public void getDeptId(String languageCode) {
		StringBuilder urlBuilder = new StringBuilder(BASE_URL);
		urlBuilder.append(API_NAME_GET_DEPT);
		// For languageCode "en" the URL ends in dept?langcode=en&os=Android; if encoding fails, no
		// request is sent and only a warning is logged.
		if (appendCommonParameter(urlBuilder, languageCode)) {
			L.i(TAG, "url: " + urlBuilder);

			NetworkTask networkTask = new NetworkTask(urlBuilder.toString(),
					MSG_HTTP_RESPONSE);
			networkTask.start();
		} else {
			L.w(TAG, "appendCommonParameter() fail.");
		}
	}

	/**
	 * For ("en", "7", 2, 10) the query becomes
	 * deptfaq?langcode=en&os=Android&deptid=7&page=2&count=10, each value URL-encoded so reserved
	 * characters in deptID cannot split the query.
	 */
	public void getFaq(String languageCode, String deptID, int page, int itemCountPerPage) {
		StringBuilder urlBuilder = new StringBuilder(BASE_URL);
		urlBuilder.append(API_NAME_GET_FAQ_OF_DEPT);
		if (appendCommonParameter(urlBuilder, languageCode)) {
			try {
				urlBuilder.append("&").append(PARAMETER_DEPT_ID)
						.append("=")
						.append(URLEncoder.encode(deptID, ENCODE_METHOD));
				urlBuilder.append("&").append(PARAMETER_PAGE).append("=")
						.append(URLEncoder.encode(String.valueOf(page), ENCODE_METHOD));
				urlBuilder.append("&").append(PARAMETER_COUNT)
						.append("=")
						.append(URLEncoder.encode(String.valueOf(itemCountPerPage), ENCODE_METHOD));
				getFaq(urlBuilder.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			L.w(TAG, "appendCommonParameter() fail.");
		}

	}

	public void getFaq(String url) {
		L.i(TAG, "url: " + url);

		// The 2 travels as arg1 of the reply, separating FAQ-page replies from department replies,
		// which carry 1.
		NetworkTask networkTask = new NetworkTask(url, 2);
		networkTask.start();
	}

	/**
	 * Adds no leading '&' because it runs right after the '?' of the API name; on an encoding
	 * failure it returns false and may leave the builder partly appended, which callers then
	 * discard.
	 */
	private boolean appendCommonParameter(StringBuilder urlBulder,
			String languageCode) {
		boolean result = true;
		try {
			urlBulder.append(PARAMETER_LANGUAGE_CODE).append("=")
					.append(URLEncoder.encode(languageCode, ENCODE_METHOD));
			urlBulder.append("&").append(PARAMETER_OS).append("=")
					.append(URLEncoder.encode(OS_CODE, ENCODE_METHOD));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 *
	 * network thread
	 *
	 */
	private class NetworkTask extends Thread {
		private String mUrl = "";

		private int mApi = -1;

		/** time out limit for http connection: 30 seconds */
		private static final int HTTP_TIMEOUT_MILISECONDS = 30 * 1000;

		public NetworkTask(String url, int api) {
			mUrl = url;
			mApi = api;
		}

		@Override
		public void run() {
			HttpClient client = null;
			try {
				// http timeout
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						HTTP_TIMEOUT_MILISECONDS);

				client = new DefaultHttpClient();
				// Redirects are not followed, so a 3xx reply reaches the handler as its own status
				// code and body.
				HttpClientParams.setRedirecting(client.getParams(), false);
				HttpRequestBase request = new HttpGet(mUrl);
				request.setParams(httpParameters);
				HttpResponse response = client.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();

				// The whole body is read before the message is built, and the status is passed as
				// is, so non-200 replies also arrive with their body.
				String reponseString = EntityUtils.toString(response
						.getEntity());
				Log.i(TAG, "reponse: " + reponseString + ", statusCode: "
						+ statusCode);

				// The message is delivered on the handler's thread, so the receiver handles the
				// result there rather than on this worker.
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_HTTP_RESPONSE, mApi, statusCode, reponseString));
			} catch (Exception e) {
				// Failures such as a timeout or a body read error are reported as arg2 -1 with an
				// empty string, so a failed request still produces a reply message.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_HTTP_RESPONSE,
						mApi, HTTP_EXCEPTION, ""));
				e.printStackTrace();
			} finally {
				// Shuts down the connection manager whether or not execute succeeded; client stays
				// null if setup failed before it was built.
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		}
	}
}

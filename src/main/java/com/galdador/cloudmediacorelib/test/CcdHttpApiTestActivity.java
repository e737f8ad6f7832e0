/*
 * Manual test screen for a local HTTP dataset client: buttons read their text fields, call the
 * client and show the returned string in a response box. A CcdiClient is built in onCreate, its
 * SDK is initialised in onStart and released in onStop. On the first click the activity asks that
 * client for the user id and local HTTP info to build the DatasetAccessHttpClient. Results reach
 * the response box through a Handler message rather than being set directly.
 */
package com.galdador.cloudmediacorelib.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudmediacorelib.R;

public class CcdHttpApiTestActivity extends Activity {

	private static final String TAG = "CcdHttpApiTestActivity";

	private Button mButton_ownDataset;
	private EditText mEditText_ownDataset_filter;

	private Button mButton_makeDirectory;
	private EditText mEditText_makeDirectory_datasetId;
	private EditText mEditText_makeDirectory_folderName;

	private Button mButton_xhrAsyncUpload;

	private EditText mEditText_xhrAsyncUpload_datasetId;
	private EditText mEditText_xhrAsyncUpload_destPath;
	private EditText mEditText_xhrAsyncUpload_sourcePath;

	private Button mButton_getAsyncProgress;
	private EditText mEditText_getAsyncProgress_handle;
	private EditText mEditText_response;

	private DatasetAccessHttpClient mCcdHttpApi;
	private CcdiClient mCcdiClient;
	

	/**
	 * One listener serves all four buttons and picks the call by the clicked view's id.
	 */
	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The HTTP client is created lazily on the first click
			if (mCcdHttpApi == null) {
				initCcdHttpApi();
			}

			// The client is still null when initialisation failed, so the click is only logged and
			// the next click retries.
			if (mCcdHttpApi != null) {
				// The calls below run synchronously inside this click, and their result then
				// replaces this text through the handler.
				mEditText_response.setText("Processing...");
				String result = null;
				int id = v.getId();
				if (id == R.id.button_owndataset) {
					result = mCcdHttpApi
							.ownedDatasets(mEditText_ownDataset_filter
									.getText().toString());
				} else if (id == R.id.button_makedirectory) {
					// makeDirectory's result is turned into text with String.valueOf so it can
					// share the single response path.
					result = String.valueOf(mCcdHttpApi.makeDirectory(
							mEditText_makeDirectory_datasetId.getText()
									.toString(),
							mEditText_makeDirectory_folderName.getText()
									.toString()));
				} else if (id == R.id.button_xhrasyncupload) {
					// Upload has no action here
				} else if (id == R.id.button_getasyncprogress) {
					result = mCcdHttpApi
							.getAsyncProgress(mEditText_getAsyncProgress_handle
									.getText().toString());
				}
				// result stays null for the upload button, so the response box is then set to
				// empty.
				mHandler.obtainMessage(MSG_SHOW_RESPONSE, result).sendToTarget();

			} else {
				L.d(TAG, "mCcdHttpApi = null");
			}

		}

	};

	private static final int MSG_SHOW_RESPONSE = 1;

	/**
	 * Created during activity construction on the UI thread, so handleMessage runs there and
	 * updates the response box after onClick returns.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_RESPONSE:
				mEditText_response.setText((String) msg.obj);

				break;
			}
		}
	};

	/**
	 * Only logs the init result code; the HTTP client is built on demand in initCcdHttpApi, not
	 * here.
	 */
	private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

		@Override
		public void onResult(int code) {
			L.i(TAG, "initial ccdiclient result:" + code);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccdhttpapi_test_activity);

		mEditText_ownDataset_filter = (EditText) findViewById(R.id.textbox_owndatset_filter);
		mButton_ownDataset = (Button) findViewById(R.id.button_owndataset);
		mButton_ownDataset.setOnClickListener(mBtnOnClickListener);

		mEditText_makeDirectory_datasetId = (EditText) findViewById(R.id.textbox_makedirectory_datasetid);
		mEditText_makeDirectory_folderName = (EditText) findViewById(R.id.textbox_makedirectory_foldername);
		mButton_makeDirectory = (Button) findViewById(R.id.button_makedirectory);
		mButton_makeDirectory.setOnClickListener(mBtnOnClickListener);

		mEditText_xhrAsyncUpload_datasetId = (EditText) findViewById(R.id.textbox_xhrasyncupload_datasetid);
		mEditText_xhrAsyncUpload_destPath = (EditText) findViewById(R.id.textbox_xhrasyncupload_destpath);
		mEditText_xhrAsyncUpload_sourcePath = (EditText) findViewById(R.id.textbox_xhrasyncupload_sourcepath);
		mButton_xhrAsyncUpload = (Button) findViewById(R.id.button_xhrasyncupload);
		mButton_xhrAsyncUpload.setOnClickListener(mBtnOnClickListener);

		mEditText_getAsyncProgress_handle = (EditText) findViewById(R.id.textbox_getasyncprogress_handle);
		mButton_getAsyncProgress = (Button) findViewById(R.id.button_getasyncprogress);
		mButton_getAsyncProgress.setOnClickListener(mBtnOnClickListener);

		mEditText_response = (EditText) findViewById(R.id.textbox_response);
		
		mCcdiClient = new CcdiClient(getApplicationContext());
		

	}
	
	

	/**
	 * Builds the HTTP client only when getLocalHttpInfo returned 0 and the filled-in info reports
	 * itself valid. If either SDK call throws, code stays -1, so the field stays null and onClick
	 * calls this again on the next click. The user id is passed as a string, with "/rf" as the
	 * last constructor argument.
	 */
	private void initCcdHttpApi() {
		long userId = -1;
		int code = -1;
		CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();

		try {
			userId = mCcdiClient.getUserId();
			code = mCcdiClient.getLocalHttpInfo(localHttpInfo);
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}
		if (code == 0 && localHttpInfo.isValid()) {
			mCcdHttpApi = new DatasetAccessHttpClient(
					localHttpInfo, String.valueOf(userId), "/rf");
		}
	}

	// SDK init happens on every start, and the matching deInitSDK call is in onStop.
	@Override
	protected void onStart() {
		super.onStart();
		try {
			mCcdiClient.initSDK(mSDKIniListener, false);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The null check guards deInitSDK in case the client was never created.
		if (mCcdiClient != null) {
			try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}

		}
	}
	 
}

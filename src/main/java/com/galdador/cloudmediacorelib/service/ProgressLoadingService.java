/*
 * Abstract service base that owns a ProgressLoadingHelper for its lifetime and routes the helper's
 * parseData callback back to the subclass's own parseData. The helper exists from onCreate until
 * onDestroy, and every public method forwards to it only while it exists, so calls outside that
 * window do nothing.
 */
package com.galdador.cloudmediacorelib.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AbsListView;

import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.util.ArrayList;

public abstract class ProgressLoadingService extends Service {
	
	private MyProgressLoadingHelper mProgressLoadingHelper;
	
	/**
	 * Inner subclass so the helper's abstract callback reaches the enclosing service instance.
	 */
	private class MyProgressLoadingHelper extends ProgressLoadingHelper {

		@Override
		public void parseData(Cursor c, FetchRequest request) {
			ProgressLoadingService.this.parseData(c, request);
		}
	}
	
	public abstract void parseData(Cursor c, ProgressLoadingHelper.FetchRequest request);

	@Override
	public void onCreate() {
		super.onCreate();
		mProgressLoadingHelper = new MyProgressLoadingHelper();
		mProgressLoadingHelper.onCreate(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressLoadingHelper != null) {
			// The helper is torn down and the field cleared, so later forwarded calls become
			// no-ops.
			mProgressLoadingHelper.onDestroy();
			mProgressLoadingHelper = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (mProgressLoadingHelper != null)
			mProgressLoadingHelper.onStart();
	}

	public void pauseProgressLoading() {
		if (mProgressLoadingHelper != null)
			mProgressLoadingHelper.onStop();

	}
	public void setAbsListView(AbsListView view) {
		if (mProgressLoadingHelper != null)
			mProgressLoadingHelper.setAbsListView(view);
	}

	public void prepareProgress(int blockSize, int maxCount, int passCount,
			ArrayList<ProgressLoadingHelper.FetchRequest> passRequestList) {
		if (mProgressLoadingHelper != null)
			mProgressLoadingHelper.prepareProgress(blockSize, maxCount,
					passCount, passRequestList);
	}
	
	/**
	 * Returns false when the helper is gone, otherwise whatever the helper reports.
	 */
	public boolean addSpecialRequest(ProgressLoadingHelper.FetchRequest request) {
		if (mProgressLoadingHelper != null)
			return mProgressLoadingHelper.addSpecialRequest(request);
		else
			return false;
	}

}

/*
 * Abstract fragment that owns a ProgressLoadingHelper for its whole lifetime. The helper is built
 * in onCreate, follows onStart and onStop, and is released and nulled in onDestroy. Subclasses
 * pass their list view and fetch requests in through the forwarding methods and receive each
 * loaded Cursor in parseData.
 */
package com.galdador.cloudmediacorelib.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper.FetchRequest;

import java.util.ArrayList;

public abstract class ProgressLoadingFrag extends Fragment
{
	/**
	 * Null before onCreate and after onDestroy; every forwarder checks it, so calls outside that
	 * window are ignored and addSpecialRequest returns false.
	 */
	private MyProgressLoadingHelper mProgressLoadingHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressLoadingHelper = new MyProgressLoadingHelper();
		mProgressLoadingHelper.onCreate(getActivity());
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mProgressLoadingHelper != null)
		{
			mProgressLoadingHelper.onDestroy();
			mProgressLoadingHelper = null;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mProgressLoadingHelper != null)
			mProgressLoadingHelper.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mProgressLoadingHelper != null)
			mProgressLoadingHelper.onStop();
	}
	
	public void setAbsListView(AbsListView mGridView) {
		if(mProgressLoadingHelper != null)
			mProgressLoadingHelper.setAbsListView(mGridView);
	}
	public void prepareProgress(int defaultID,int loadingID, int threadCount, ArrayList<FetchRequest> fetchRequests) {
		if(mProgressLoadingHelper != null)
			mProgressLoadingHelper.prepareProgress(defaultID, loadingID, threadCount, fetchRequests);
	}
	public boolean addSpecialRequest(FetchRequest r) {
		if(mProgressLoadingHelper != null)
			return mProgressLoadingHelper.addSpecialRequest(r);
		else 
			return false;
			
	}
	
	/**
	 * Passes the helper's parseData callback on to the fragment's abstract one, so subclasses
	 * never handle the helper directly.
	 */
	private class MyProgressLoadingHelper extends ProgressLoadingHelper
	{
		@Override
		public void parseData(Cursor c, FetchRequest request) {
			ProgressLoadingFrag.this.parseData(c, request);
		}
	}
	
	public abstract void parseData(Cursor c, FetchRequest request);
	
}

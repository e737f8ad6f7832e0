/*
 * Adapts a list of queue items to list rows showing title, subtitle, status, an optional download
 * progress bar, a stop button and cover art. The constructor derives an app type from Sys, which
 * picks the music or video view ids and decides whether art is shown. getView binds each row. When
 * an item has no usable bitmap, it shows a default cover and asks the download listener to fetch
 * art for that position.
 */
package com.galdador.cloudmediacorelib.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.R;

import java.util.ArrayList;

public class QueueListAdapter extends BaseAdapter {

	/**
	 * View tag key that records which layout a row was inflated from, so getView only reuses rows
	 * built from the current layout.
	 */
	private static final int TAG_LAYOUT_ID = R.layout.dms_fake_item;
	private Activity mActivity;
	private View.OnClickListener mStopBtnClickListener;
	private int mConverLayoutId;
	private int mFrameLayoutId;
	private ArrayList<QueueItem> mAdapterList;
	private int mListViewLayout = R.layout.queue_list_item;
	private int mAppType;
	private LayoutInflater mLayoutInflater;
	private boolean mResumeAll = false;
	private boolean mArtVisibile;
    private int mAlbumFramId;
    private int mAlbumCoverId;

	private onTriggerDownloadListener mDownloadListener;

	/**
	 * Called from getView with the position of an item that has no usable bitmap; getView ignores
	 * the returned boolean.
	 */
	public static interface onTriggerDownloadListener {
	    boolean onTriggerDownload(int position);
	}
	
	public QueueListAdapter(Activity activity,
			ArrayList<QueueItem> list,
			View.OnClickListener listener,
			onTriggerDownloadListener downloadListener)
	{
		mActivity = activity;
		mStopBtnClickListener = listener;
		mDownloadListener = downloadListener;
		mAdapterList = list;		
		mAppType = Sys.getAcerCloudAppType(activity.getApplicationInfo());
		mLayoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setCoverFrameLayoutId();
		setArtVisibility();
		
	}
	
	public void setResumeAll(boolean resumeAll)
	{
		mResumeAll = resumeAll;
	}

	public void setLayoutRes()
	{
		mListViewLayout = R.layout.queue_list_item;
	}
	
    public void setAlbumDefaultResId(int fram ,int cover)
    {
        mAlbumFramId = fram;
        mAlbumCoverId = cover;
    }
	
	/**
	 * Art is shown for any nonzero app type, and for type 0 only when Sys.isPhone reports false.
	 */
	private void setArtVisibility()
	{
		mArtVisibile = mAppType != 0 ||
				!Sys.isPhone(mActivity) ;
	}
	
	/**
	 * Types 0 and 2 map to the music art wrapper and type 1 to the video one; any other type
	 * returns 0.
	 */
	private int getArtWrapper(){
		int wrapperId = 0;
		switch (mAppType) {
		case 0:
		case 2:
			wrapperId = R.id.musicArtWrapper;
			break;
		case 1:
			wrapperId = R.id.videoArtWrapper;
			break;
		
		default:
			break;
		}
		
		return wrapperId;
	}

	/**
	 * Uses the same type mapping as getArtWrapper for the frame and cover ids; other types leave
	 * both at 0.
	 */
	private void setCoverFrameLayoutId()
	{
		switch (mAppType) {
		case 0:
		case 2:
			mFrameLayoutId = R.id.musicCoverFrame;
			mConverLayoutId = R.id.musicCover;
			break;

		case 1:
			mFrameLayoutId = R.id.videoCoverFrame;
			mConverLayoutId = R.id.videoCover;
			break;

		default:
			break;
		}
		
	}

	@Override
	public int getCount() {
		return mAdapterList == null? 0 : mAdapterList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAdapterList == null || position >= mAdapterList.size() ? null : mAdapterList
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View dmsItem = null;
		if (mAdapterList != null && position < mAdapterList.size()) 
		{
			QueueItem item = mAdapterList.get(position);
			// "dmsItem" is the row view base
			if (convertView == null || !Integer.valueOf(mListViewLayout).equals(convertView.getTag(TAG_LAYOUT_ID))) {
				dmsItem = mLayoutInflater.inflate(mListViewLayout, null);
				dmsItem.setTag(TAG_LAYOUT_ID, mListViewLayout);
			} else {
				dmsItem = (View) convertView;
			}

			// The holder is rebuilt on every call and never stored on the row, so every
			// findViewById lookup runs again.
			ItemHolder holder = new ItemHolder();
			holder.title = (TextView) dmsItem
					.findViewById(R.id.title);
			holder.subtitle = (TextView) dmsItem
					.findViewById(R.id.subtitle);
			holder.status = (TextView) dmsItem
					.findViewById(R.id.status);
			holder.progress = (ProgressBar) dmsItem
					.findViewById(R.id.progressBar_download);
			holder.stop = (ImageView) dmsItem
					.findViewById(R.id.img_cancel);
			
			holder.frame = (ImageView)dmsItem.findViewById(mFrameLayoutId);
			holder.thumbLay = (RelativeLayout)dmsItem.findViewById(getArtWrapper());
			holder.progress.setVisibility(View.GONE);
			
			// For a non-null item the cover view is stored on the item, so art loaded later can be
			// set on it. holder.cover stays null, which sends the art branch below to the item's
			// bitmap.
			if (null != item) {				
				item.imageThumbnail = (ImageView)dmsItem.findViewById(mConverLayoutId);				
			} else {
				holder.cover = (ImageView)dmsItem.findViewById(mConverLayoutId);
			}
			
			if (holder.title != null && item != null)
				holder.title.setText(item.title);
			if (holder.subtitle != null && item != null)
				holder.subtitle.setText(item.createSubtitle(mAppType));
			if (holder.status != null && item != null)
				holder.status.setText(item.createStatus(mActivity, mResumeAll));

			if(holder.progress != null && item != null)
			{
				// The bar appears only for status 2 or 16, or status 4 once downloadSize is
				// positive; otherwise it stays hidden from the earlier GONE.
				if ((2 == item.status
						|| 16 == item.status)
						|| (4 == item.status 
						&& item.downloadSize > 0)) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setProgress(item.calDownloadPercent());
				}
			}
			
			if (holder.stop != null) {
				// the row position tells the click listener which item to stop
				holder.stop.setTag(Integer.valueOf(position));
				holder.stop.setOnClickListener(mStopBtnClickListener);
			}
			
			if(holder.thumbLay !=null){
				holder.thumbLay.setVisibility(mArtVisibile? View.VISIBLE :View.GONE);
			}

			if(mArtVisibile){
	            if(holder.frame !=null){
	    			holder.frame.setImageResource(mAlbumFramId);
	    		}	
	            
	            if(holder.cover !=null){
					holder.cover.setImageResource(mAlbumCoverId);
				}else if(item != null){
				    // A missing or recycled bitmap falls back to the default cover and triggers a
				    // download request for this position.
				    if(item.bitmap != null && !item.bitmap.isRecycled()){
	                    item.imageThumbnail.setImageBitmap(item.bitmap);
					} else {
						// show the default cover until the album art is loaded
						item.imageThumbnail.setImageResource(mAlbumCoverId);
						// request the album art for this row
						mDownloadListener.onTriggerDownload(position);
					}
				}
			}

		} else {
			// Positions past the end of the list still get an inflated row, but nothing is bound
			// to it.
			dmsItem = mLayoutInflater.inflate(mListViewLayout, null);
		}
		
		return dmsItem;
	}

	private class ItemHolder {
	    private ImageView cover;
		private ImageView frame;
		private TextView title;
		private TextView subtitle;
		private TextView status;
		private ProgressBar progress;
		private ImageView stop;
		private RelativeLayout thumbLay;
	}

}

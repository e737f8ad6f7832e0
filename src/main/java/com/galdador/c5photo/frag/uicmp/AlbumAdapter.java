/*
 * Binds a list of album entries to list or grid rows and picks a tablet or phone row layout once,
 * at construction, from Sys.isTablet. getView inflates a new row or reuses one, caches its child
 * views in an AlbumViewHolder kept as the view's tag, tags the cloud icon with the row position
 * and passes the holder and item to updateView. updateView sets the checkbox, share and error
 * icons, the header, the title, the count text and the thumbnail from the item and from the action
 * bar's multi-select state. When an item has no usable bitmap, updateView shows a placeholder and
 * asks the DownloadThumbInterface to fetch that position's thumbnail.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.c5photo.R;
import com.galdador.cloudbaselib.utility.Sys;

import java.text.MessageFormat;
import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

	/**
	 * Holds the child views found once per inflated row, so a recycled row is rebound without
	 * searching its view tree again.
	 */
	public static class AlbumViewHolder {

		public TextView textTitle;
		public TextView textCounts;
		public TextView textHeader;
		public ImageView imageThumbnail;
		public ImageView imageCloud;
		public ImageView imageShare;
		public ImageView imageError;
		public ImageView imageCheckBox;
	}

	/**
	 * Held by reference, not copied, so the caller's later changes show on the next getCount or
	 * getView; null gives a count of 0, and entries are cast to AdapterAlbumItem when bound.
	 */
	private ArrayList<AdapterItem> mContentList;
	private Context mContext;
	private final LayoutInflater mInflater;

	private ActionBarHandler mActionBarHandler;
	private DownloadThumbInterface mDlInterface;

	private View.OnClickListener mCloudIconClickListener;
	private boolean mIsMyLib = true;

	private int mIoacState = 4;

	public AlbumAdapter(Context context, ArrayList<AdapterItem> adapterList,
			ActionBarHandler actionBarHandler,
			DownloadThumbInterface dlInterface,
			View.OnClickListener cloudIconListener) {
		mContentList = adapterList;
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionBarHandler = actionBarHandler;
		mDlInterface = dlInterface;
		mCloudIconClickListener = cloudIconListener;
		// Field initializers run before the constructor body wherever they are declared, so the
		// false default on mIsTablet does not overwrite this value.
		mIsTablet = Sys.isTablet(context);
	}

	public void setIsMyLib(boolean isMyLib) {
		mIsMyLib = isMyLib;
	}
	/**
	 * When true, every item row shows its checkbox, the cloud click listener is not attached to
	 * newly inflated rows, and the share icon appears for source 10.
	 */
	private boolean mIsAddToAlbum = false;
	public void setIsAddToAlbum(boolean isAddToAlbum){
		mIsAddToAlbum = isAddToAlbum;
	}
	private boolean mIsTablet = false;
	@Override
	public int getCount() {
		return mContentList == null ? 0 : mContentList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setIoacState(int val) {
		mIoacState = val;
	}

	@Override
	public View getView(final int position, View in_v, ViewGroup vg) {

		View v = in_v;
		AlbumViewHolder holder = null;
		if (v == null) {
			if(mIsTablet){        
			v = mInflater
					.inflate(
							R.layout.mylib_album_item,
							null);
			}else{
        v = mInflater
            .inflate(
                R.layout.photo_local_browser_item,
                null);
			}
			
			holder = new AlbumViewHolder();
			holder.textTitle = (TextView) v.findViewById(R.id.id_AlbumName);
			holder.textCounts = (TextView) v.findViewById(R.id.id_AlbumPhotoCounts);
			holder.textHeader = (TextView) v.findViewById(R.id.id_HeaderName);
			holder.imageThumbnail = (ImageView) v.findViewById(R.id.id_AlbumThumb);
			holder.imageCloud = (ImageView) v.findViewById(R.id.image_item_cloud);
			holder.imageShare = (ImageView) v.findViewById(R.id.image_item_share);
			holder.imageError = (ImageView) v.findViewById(R.id.image_item_error);

			// The listener is attached only when a row is inflated, so a reused row keeps whatever
			// it got then, even if mIsAddToAlbum has changed since.
			if (!mIsAddToAlbum) {
				holder.imageCloud.setOnClickListener(mCloudIconClickListener);
			}

			holder.imageCheckBox = (ImageView) v.findViewById(R.id.image_item_check_box);
			v.setTag(holder);
		}
		else
			holder = (AlbumViewHolder) v.getTag();

		// Set on every bind because a recycled row can now stand for a different position, and a
		// click handler can read the position from this tag.
		holder.imageCloud.setTag((Integer) position);

		AdapterAlbumItem item = null;
		// A position outside the list leaves item null, and updateView then draws a blank row.
		if (mContentList != null && position < mContentList.size() &&
			position >= 0)
			item = (AdapterAlbumItem) mContentList.get(position);

		updateView(holder, item, position);
		return v;
	}

	public interface DownloadThumbInterface {
		void downloadThumb(int position);
	}

	public void updateView(AlbumViewHolder holder, AdapterAlbumItem item, int position) {

		if (holder != null) {
			// Stays false without an ActionBarHandler, so in the null-item branch below
			// isSelectedNullItem is called only when the handler exists.
			boolean sMode = false;
			if(mActionBarHandler != null)
			  sMode = mActionBarHandler.isMultiSelect();
			
			holder.imageCloud.setVisibility(View.GONE);
			if (item == null) {
				holder.textTitle.setText("");
				holder.textCounts.setText("");
				holder.textHeader.setText("");
				holder.imageThumbnail
						.setImageResource(R.drawable.ic_album_photos_default_tablet);
				holder.imageError.setVisibility(View.GONE);
				holder.imageCheckBox
				.setVisibility(sMode && mActionBarHandler
						.isSelectedNullItem(position) ? View.VISIBLE : View.GONE);
				if(mIsTablet)
          AdapterItem.changeAlbumCheckBoxRes(holder.imageCheckBox, sMode);
				else
	        AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, sMode);
			} else {

				// In multi-select or add-to-album mode the checkbox image follows item.checked,
				// using the album resource on tablets and the list resource otherwise.
				if (sMode || mIsAddToAlbum) {
          if(mIsTablet)            
            AdapterItem.changeAlbumCheckBoxRes(holder.imageCheckBox, item.checked);
          else
            AdapterItem.changeListCheckBoxRes(holder.imageCheckBox, item.checked);

					holder.imageCheckBox.setVisibility(View.VISIBLE);
				} else {
					holder.imageCheckBox.setVisibility(View.GONE);
				}
				// source 10: local album
				if (mIsAddToAlbum) {
					if (item.source == 10)
						holder.imageShare.setVisibility(View.VISIBLE);
					else
						holder.imageShare.setVisibility(View.GONE);
				} else
					holder.imageShare.setVisibility(View.GONE);

				if (item.source == 10) {
					if (item.mIsDeleted > 0) {
						holder.imageError.setVisibility(View.VISIBLE);
					} else {
						holder.imageError.setVisibility(View.GONE);
					}
				} else
					holder.imageError.setVisibility(View.GONE);

				if (holder.textHeader != null) {
					// flag 8: album shared with the user
					if (item.flag == 8) {
						holder.textHeader.setText(item.sharerEmail);
						holder.textHeader.setVisibility(View.VISIBLE);
					} else {
						holder.textHeader.setVisibility(View.GONE);
					}
				}

				if (holder.textTitle != null) {
					holder.textTitle.setText(item.name);
				}

				if (holder.textCounts != null) {
					// For example, photoCount 3 and videoCount 1 with a source other than 4 give
					// photo_count_multiple with 3, then a comma, then video_count_single; if both
					// counts are zero or negative, the text is photo_count_multiple with 0.
					String str1 = null, str2 = null;
					int countPhoto = item.photoCount;
					int countVideo = item.videoCount;
					if (countPhoto > 0) {
						if (item.source != 4) {
							if (countPhoto == 1) {
								str1 = mContext
										.getString(R.string.photo_count_single);
							} else {
								str1 = mContext.getString(
										R.string.photo_count_multiple,
										countPhoto);
							}
						} else {// ioac source
							// Source 4 formats number_of_item through MessageFormat instead of the
							// single or multiple photo strings.
							String quantityString = MessageFormat.format(
									mContext.getString(R.string.number_of_item),
									countPhoto);
							if (quantityString != null) {
								str1 = quantityString;
							}
						}
					}
					if (countVideo > 0) {
						if (countVideo == 1) {
							str2 = mContext
									.getString(R.string.video_count_single);
						} else {
							str2 = mContext.getString(
									R.string.video_count_multiple, countVideo);
						}
					}
					String photoVideoCount = null;
					if (str1 == null && str2 == null)
						photoVideoCount = mContext.getString(
								R.string.photo_count_multiple, 0);
					else if (str1 != null && str2 != null) {
						photoVideoCount = str1 + ", " + str2;
					} else if (str1 != null)
						photoVideoCount = str1;
					else
						photoVideoCount = str2;
					holder.textCounts.setText(photoVideoCount);
				}

				Bitmap bmp = item.bitmap;
				// refresh type 2: drop the cached bitmap
				if (item.refreshType == 2) {
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						bmp = null;
						item.bitmap = null;
					}
					item.refreshType = 0;
				}

				// A thumbnail download is requested on every bind while the item has no live
				// bitmap, so repeated rebinds can request the same position more than once.
				boolean setdefault = bmp == null || bmp.isRecycled();
				if (setdefault) {
					holder.imageThumbnail
							.setImageResource(R.drawable.ic_album_photos_default);
					mDlInterface.downloadThumb(position);
				} else {
					holder.imageThumbnail.setImageBitmap(bmp);
				}
				
				// The item records the view it was last drawn into; because rows are recycled,
				// more than one item can point at the same ImageView.
				item.imageThumbnail = holder.imageThumbnail;
				
			}		
		}
	}
}

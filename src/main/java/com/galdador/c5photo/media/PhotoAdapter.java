/*
 * Supplies one SinglePhotoLayout per gallery position, taking the list, cache and info helper from
 * the PhotoPlayer. getView ignores convertView. Instead a private pool keeps layouts keyed by
 * position and reuses one only while it still holds the same item. Once more than three are
 * mapped, it moves layouts more than one step from the current position into a recycled list. Each
 * bound layout then gets its image from the first source that has one: the player's local
 * free-focus bitmap, the cache, the item's thumbnail, the item's own bitmap, or else a download
 * request.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private PhotoPlayer mPhotoPlayer;
	private CacheManager mCacheManager;
	private PhotoList mPhotoList = null;
	private PhotoViewPool mPhotoViewPool;
	private PhotoInfoHelper mPhotoInfoHelper;

	public PhotoAdapter(PhotoPlayer photoPlayer) {
		mPhotoPlayer = photoPlayer;
		mPhotoList = mPhotoPlayer.getPhotoList();
		mCacheManager = mPhotoPlayer.getCacheManager();
		mPhotoViewPool = new PhotoViewPool();
		mPhotoInfoHelper = photoPlayer.getPhotoInfoHelper();
		mInflater =  (LayoutInflater) photoPlayer
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mPhotoList == null ? 0 : mPhotoList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public AdapterPhotoItem getItem(int position) {
		return (AdapterPhotoItem) mPhotoList.getAdapterItem(position);
	}

	private SinglePhotoLayout getLayout(int position,
			AdapterPhotoItem adapterItem) {
		SinglePhotoLayout singlePhotoLayout = mPhotoViewPool.get(position);

		// Reference comparison: the layout cached for this position is replaced when the list now
		// holds a different item object there.
		if (singlePhotoLayout == null
				|| singlePhotoLayout.getAdapterItem() != adapterItem) {
			singlePhotoLayout = mPhotoViewPool.getNewView(position);
		}

		return singlePhotoLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterPhotoItem adapterItem = getItem(position);
		SinglePhotoLayout singlePhotoLayout = getLayout(position, adapterItem);

		// A null item, which is a placeholder slot in PhotoList, leaves the layout returned
		// without a new item or bitmap.
		if (adapterItem != null) {
			singlePhotoLayout.setAdaptPhotoItem(adapterItem);
			if (mPhotoPlayer.getUsingLocalFreeFocus()
					&& mPhotoPlayer.getLocalFreeFocusBitmap() != null) {
				singlePhotoLayout.setBitmap(mPhotoPlayer
						.getLocalFreeFocusBitmap());
			} else {
				Bitmap bitmap = mCacheManager.getBitmap(adapterItem, position,
						singlePhotoLayout);
				if (bitmap == null) {
					bitmap = adapterItem.getThumbnailBitmap();
				}
				if (bitmap != null) {
					singlePhotoLayout.setBitmap(bitmap, false, adapterItem);
				} else {
					// With nothing from the cache or the thumbnail, the item's own bitmap is used
					// only when no file cache exists for it; if a file cache exists, nothing is
					// set or downloaded here.
					if (!mCacheManager.hasFileCache(adapterItem)) {
						if (adapterItem.bitmap != null
								&& !adapterItem.bitmap.isRecycled()) {
							singlePhotoLayout.setBitmap(adapterItem.bitmap,
									true, adapterItem);
						} else {
							mPhotoInfoHelper.triggerDownload(position,
									adapterItem.thumbUrl, adapterItem);
						}
					}
				}
			}
		}
		return singlePhotoLayout;
	}

	public void onDestory() {
		mPhotoViewPool.onDestory();
	}

	private class PhotoViewPool {

		private List<SinglePhotoLayout> mRecycledViewPool;
		private Map<Integer, SinglePhotoLayout> mPhotoViewMap;
		private static final int MAX_VIEW_POOL = 3;

		public PhotoViewPool() {
			mRecycledViewPool = new ArrayList<SinglePhotoLayout>();
			mPhotoViewMap = new HashMap<Integer, SinglePhotoLayout>();
		}

		private SinglePhotoLayout getNewView(int position) {
			SinglePhotoLayout singlePhotoLayout = null;
			if (mRecycledViewPool.size() > 0) {
				// Taking from the recycled list before the old layout for this position is added
				// below means the old one is not handed straight back.
				singlePhotoLayout = mRecycledViewPool.remove(0);
			} else {
				singlePhotoLayout = (SinglePhotoLayout) mInflater.inflate(
						R.layout.photo_player_photo_view, null);
				singlePhotoLayout
						.init();
			}
			if (mPhotoViewMap.get(position) != null) {
				mPhotoViewMap.get(position)
						.reset();
				mRecycledViewPool.add(mPhotoViewMap.get((Integer) position));
			}
			mPhotoViewMap.put(position, singlePhotoLayout);
			checkViewPoolState();
			// checkViewPoolState may have just recycled the layout assigned above, for example
			// when position 9 is requested while the current position is 5; it is then taken back
			// out of the recycled list and mapped again, already reset.
			if (mRecycledViewPool.remove(singlePhotoLayout)) {
				mPhotoViewMap.put(position, singlePhotoLayout);
			}
			return singlePhotoLayout;
		}

		public SinglePhotoLayout get(int position) {
			if (mPhotoViewMap != null
					&& mPhotoViewMap.containsKey(Integer.valueOf(position))) {
				return mPhotoViewMap.get(Integer.valueOf(position));
			}
			return null;
		}

		private void checkViewPoolState() {

			if (mPhotoViewMap.size() > MAX_VIEW_POOL) {
				List<Integer> keySet = new ArrayList<Integer>();
				keySet.addAll(mPhotoViewMap.keySet());
				SinglePhotoLayout recycleView = null;

				for (int key : keySet) {
					// With the current position at 0, the last index is kept as its wrap-around
					// neighbour; in a list of 10, key 9 survives.
					if (key == mPhotoList.size() - 1
							&& mPhotoPlayer.getCurrentPosition() == 0) {
						continue;
					}
					// Only layouts within one step of the current position stay mapped: with
					// current 5, keys 4, 5 and 6 remain, and any other is reset and recycled.
					if (Math.abs(mPhotoPlayer.getCurrentPosition() - key) > 1) {
						recycleView = mPhotoViewMap.remove((Integer) key);
						recycleView.reset();
						mRecycledViewPool.add(recycleView);
					}

				}
			}
		}

		private void onDestory() {
			if (mPhotoViewMap != null) {
				for (SinglePhotoLayout photoView : mPhotoViewMap.values()) {
					photoView.onDestory();
				}

			}
			if (mRecycledViewPool != null) {
				for (SinglePhotoLayout photoView : mRecycledViewPool) {
					photoView.onDestory();
				}
			}
		}
	}
}

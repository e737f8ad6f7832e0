/*
 * Holds the ordered photo items behind the player and allows null slots as placeholders: addNull
 * reserves slots, and the positional add methods fill them by replacement. It also derives ID
 * arrays and play-to item lists from the same backing list. After releaseResource the list
 * reference is null, which size, the add methods and the lookup methods treat as empty or failed.
 */
package com.galdador.c5photo.media;

import android.content.Context;
import android.graphics.Point;

import com.galdador.c5photo.frag.uicmp.AdapterItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.service.BasePlayToItem;
import com.galdador.c5photo.service.PlayToItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoList {

	private List<AdapterPhotoItem> mPhotoList;

	public PhotoList(List<AdapterPhotoItem> adapterItemList) {
		// Keeps the caller's list object itself, so changes made here are visible to the caller
		// and the other way round.
		mPhotoList = adapterItemList;
	}

	public void addNull(int size) {
		if (mPhotoList != null) {
			for (int i = 0; i < size; i++) {
				mPhotoList.add(null);
			}
		}
	}

	public PhotoList() {
		mPhotoList = new ArrayList<AdapterPhotoItem>();
	}

	public void removeItem(AdapterItem item) {
		mPhotoList.remove(item);
	}

	public List<AdapterPhotoItem> getAll() {
		return mPhotoList;
	}

	public boolean add(AdapterPhotoItem adapterItem) {

		return mPhotoList == null ? false : mPhotoList.add(adapterItem);
	}

	public boolean add(AdapterPhotoItem adapterItem, int position) {

		boolean ret;
		if (mPhotoList == null) {
			ret = false;
		} else if (position >= mPhotoList.size()) {
			ret = mPhotoList.add(adapterItem);
		} else {
			mPhotoList.set(position, adapterItem);
			ret = true;
		}
		return ret;
	}

	public boolean addAll(List<AdapterPhotoItem> adapterItemList) {
		return mPhotoList == null ? false : mPhotoList.addAll(adapterItemList);
	}

	public boolean addAll(List<AdapterPhotoItem> adapterItemList, int position) {

		if (mPhotoList == null) {
			return false;
		} else if (position >= mPhotoList.size()) {
			return addAll(adapterItemList);
		} else {
			// Each item overwrites a slot from position onward, and any that run past the end are
			// appended: with 4 slots, position 2 and 3 items, slots 2 and 3 are replaced and the
			// third item becomes index 4.
			for (int i = 0; i < adapterItemList.size(); i++) {
				add(adapterItemList.get(i), position + i);
			}
		}
		return true;
	}

	public int size() {
		return mPhotoList == null ? 0 : mPhotoList.size();
	}

	public AdapterPhotoItem getAdapterItem(int position) {

		return (mPhotoList != null && mPhotoList.size() > position) ? mPhotoList
				.get(position) : null;
	}

	public void clear() {
		mPhotoList.clear();
	}

	public boolean hasCloudContent() {

		for (AdapterItem item : mPhotoList) {
			if (item != null && item.source == 2) {
				return true;
			}
		}
		return false;
	}

	public long[] getDBidArray() {
		String dbIDStr;
		int counts = mPhotoList.size();
		// Indexes match the list; slots whose item or objectId is null stay 0, and a non-numeric
		// objectId makes Long.parseLong throw NumberFormatException.
		long dbID[] = new long[counts];
		for (int i = 0; i < counts; i++) {
			dbIDStr = mPhotoList.get(i) == null ? null : mPhotoList.get(i).objectId;
			if (dbIDStr != null) {
				dbID[i] = Long.parseLong(dbIDStr);
			}
		}
		return dbID;
	}

	public void releaseResource() {

		for (AdapterItem item : mPhotoList) {
			if (item != null) {
				item.imageThumbnail = null;
				if (item.bitmap != null && !item.bitmap.isRecycled()) {
					item.bitmap.recycle();
					item.bitmap = null;
				}
			}
		}
		mPhotoList.clear();
		mPhotoList = null;
	}

	public List<PlayToItem> getPlayToItemList(int maxCount, int index,
			Context mContext) {

		List<PlayToItem> playToItemList = new ArrayList<PlayToItem>();
		int max = mPhotoList!=null?mPhotoList.size():0;
		AdapterItem item;
		// Reads a window of at most maxCount entries from index, clipped to the list size and
		// skipping nulls: with 10 items, index 8 and maxCount 5, only 8 and 9 are read.
		for (int i = index; i < max && i < index + maxCount; i++) {
			item = mPhotoList.get(i);
			if (item != null) {
				if (item instanceof AdapterPhotoItem) {
					AdapterPhotoItem photoItem = (AdapterPhotoItem) item;
					PlayToItem playToItem = new PlayToItem(photoItem, mContext);
					if (playToItem != null) {
						playToItemList.add(playToItem);
					}
				}
			}

		}
		return playToItemList;
	}

	public List<BasePlayToItem> getBasePlayToItemList(Point info) {

		List<BasePlayToItem> playToItemList = new ArrayList<BasePlayToItem>();
		int max = mPhotoList!=null?mPhotoList.size():0;
		AdapterPhotoItem item;

		boolean nullflag = true;
		int nullStartIndex = -1;
		int nullCounts = 0;

		String preCollectionID = null;
		String preBucketName = null;
		int preAlbumID = -1;
		for (int i = 0; i < max; i++) {
			item = mPhotoList.get(i);
			// Only the first run of nulls is measured: for [A, null, null, B, null], info ends as
			// x 1, y 2, and the last null is not counted because nullflag stays false.
			if (item == null) {
				if (nullStartIndex == -1) {
					nullStartIndex = i;
					nullflag = true;
				}
				if(nullflag){
					nullCounts++;
				}

			} else {
				nullflag = false;
				// A new album number starts only when the bucket name matches the previous group's
				// and the collection ID differs; numbers start at 0 and wrap from 126 back to 0.
				if (preAlbumID == -1
						|| (isEquals(preBucketName, item.bucketName) && !isEquals(
								preCollectionID, item.collectionId))) {
					preAlbumID = (preAlbumID + 1) % 127;
					preCollectionID = item.collectionId;
					preBucketName = item.bucketName;
				}

				long id = item.id;
				if (item.source == 1) {
					id = item.localId;
				}
				BasePlayToItem playToItem = new BasePlayToItem(id, item.source,
						item.mediaType, preAlbumID);
				playToItemList.add(playToItem);
			}
		}
		// With no nulls, nullStartIndex stays -1, so x is clamped to 0 and y is 0.
		info.x = Math.max(nullStartIndex, 0);
		info.y = nullCounts;
		return playToItemList;
	}

	private boolean isEquals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}
}

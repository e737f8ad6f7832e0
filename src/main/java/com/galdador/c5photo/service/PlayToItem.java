/*
 * Parcelable description of one photo sent to a route, built from an adapter photo item, carried
 * through a Parcel and turned back into an adapter item. writeToParcel and readFromParcel must
 * keep the same field order. mTransUrl and mIsLoadingCompleted are not parceled, so a copy arrives
 * with null and false. For a pinned item with a local copy, mUrl holds the local path and
 * mBackupUrl the remote URL, and createAdapterPhotoItem reverses that mapping.
 */
package com.galdador.c5photo.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterAlbumItem;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;

public class PlayToItem implements Parcelable {
	public int mMediaType; 
	/**
	 * Set by PlayToDeviceControl's URL task and read by its bitmap loader.
	 */
	public String mTransUrl;
	public String mTitile;
	public String mUrl;
	public int mMediaSource;
	public long mDbid;
	/**
	 * Defaults to an empty string; the adapter constructor also passes most inputs through
	 * getStringIfExist.
	 */
	public String mObjectID = "";
	public String mThumbUrl = "";
	public String mProtocolName = "";
	public boolean mIsPined = false;
	public String mBackupUrl = "";
	public int mOrientation;
	public String mBucketName = "";
	public String mMimeType = "";
	public long mSize ;
	public String mDateTaken = "";
	public String mResolution = "";
	public boolean mIsLoadingCompleted = false;
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Debug dump of a subset of fields, each label followed directly by its value with no
	 * separator.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("mMediaType").append(mMediaType)
		.append("\nmTitile").append(mTitile)
		.append("\nmUrl").append(mUrl)
		.append("\nmMediaSource").append(mMediaSource)
		.append("\nmDbid").append(mDbid)
		.append("\nmObjectID").append(mObjectID)
		.append("\nmThumbUrl").append(mThumbUrl)
		.append("\nmProtocolName").append(mProtocolName)
		.append("\nmOrientation").append(mOrientation);
		return sb.toString();
	}

	/**
	 * Order here must match readFromParcel exactly; the boolean is written as one byte, 1 for
	 * true.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMediaType);
		dest.writeInt(mMediaSource);
		dest.writeLong(mDbid);
		dest.writeString(mTitile);
		dest.writeString(mUrl);
		dest.writeString(mObjectID);
		dest.writeString(mThumbUrl);
		dest.writeString(mProtocolName);
		dest.writeByte((byte) (mIsPined ? 1 :0));
		dest.writeString(mBackupUrl);
		dest.writeString(mBucketName);
		dest.writeString(mMimeType);
		dest.writeLong(mSize);
		dest.writeString(mDateTaken);
		dest.writeString(mResolution);
		dest.writeInt(mOrientation);
	}
	
	public static final Parcelable.Creator<PlayToItem> CREATOR = new Parcelable.Creator<PlayToItem>() {
		public PlayToItem createFromParcel(Parcel in) {
			return new PlayToItem(in);
		}

		public PlayToItem[] newArray(int size) {
			return new PlayToItem[size];
		}
	};
	
	/**
	 * A pinned item with a non-null local copy stores the local path in mUrl and the remote url in
	 * mBackupUrl; otherwise url is used as is. The parent album's flag can override the bucket
	 * name: 0 uses the camera album string, and 3 or 4 use the album's own name.
	 */
	public PlayToItem(AdapterPhotoItem photoItem, Context ctx) {
		mMediaType = photoItem.mediaType;
		mTitile = photoItem.name;
		if(photoItem.pined && photoItem.localCopyPath != null) {
			mObjectID = photoItem.objectId;
			mIsPined = true;
			mUrl = photoItem.localCopyPath;
			mBackupUrl = photoItem.url;
		} else {
			mObjectID = getStringIfExist(photoItem.objectId);
			mUrl = photoItem.url;
		}
		mDbid = photoItem.id;
		mMediaSource = photoItem.source;
		mThumbUrl = getStringIfExist(photoItem.thumbUrl);
		mProtocolName = getStringIfExist(photoItem.protocolName);
		mBucketName = getStringIfExist(photoItem.bucketName);
		AdapterAlbumItem parentAlbum = photoItem.parent;
		if(parentAlbum != null) {
			if(parentAlbum.flag == 0) {
				mBucketName = ctx.getString(R.string.album_name_camera);
			} else if(parentAlbum.flag == 3 || 
					parentAlbum.flag == 4) {
				mBucketName = parentAlbum.name;
			}
		}
		mMimeType = getStringIfExist(photoItem.mimeType);
		mSize = photoItem.size;
		mDateTaken = getStringIfExist(photoItem.dateTaken);
		mResolution = getStringIfExist(photoItem.resolution);
		mOrientation = photoItem.orientation;
	}
	
	public PlayToItem() {
		
	}
	
	private PlayToItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Public so an existing item can be refilled; any byte other than 1 reads as false for
	 * mIsPined.
	 */
	public void readFromParcel(Parcel in) {
		mMediaType = in.readInt();
		mMediaSource = in.readInt();
		mDbid = in.readLong();
		mTitile = in.readString();
		mUrl = in.readString();
		mObjectID = in.readString();
		mThumbUrl = in.readString();
		mProtocolName = in.readString();
		mIsPined = in.readByte() == 1;
		mBackupUrl = in.readString();
		mBucketName = in.readString();
		mMimeType = in.readString();
		mSize = in.readLong();
		mDateTaken = in.readString();
		mResolution = in.readString();
		mOrientation = in.readInt();
	}
	
	private String getStringIfExist(String s) {
		return s == null ? "" : s;
	}
	
	/**
	 * mOrientation is not copied into the adapter item; when mIsPined is false, localCopyPath is
	 * set to null.
	 */
	public AdapterPhotoItem createAdapterPhotoItem(){
		AdapterPhotoItem photoItem = new AdapterPhotoItem();
		
		photoItem.mediaType = mMediaType;
		photoItem.source = mMediaSource;
		photoItem.id = mDbid;
		photoItem.name = mTitile;
		photoItem.objectId = mObjectID;
		photoItem.protocolName = mProtocolName;
		photoItem.thumbUrl = mThumbUrl;
		if(mIsPined) {
			photoItem.pined = true;
			photoItem.localCopyPath = mUrl;
			photoItem.url = this.mBackupUrl;
		} else {
			photoItem.pined = false;
			photoItem.localCopyPath = null;
			photoItem.url = mUrl;
		}
		
		photoItem.bucketName = mBucketName;
		photoItem.mimeType = mMimeType;
		photoItem.size = mSize;
		photoItem.dateTaken = mDateTaken;
		photoItem.resolution = mResolution;
		return photoItem;
	}
	
	
}

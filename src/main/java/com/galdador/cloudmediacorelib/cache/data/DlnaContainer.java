package com.galdador.cloudmediacorelib.cache.data;

/**
 * A container (folder or album) of a media server.
 */
public class DlnaContainer {

	private long mDbId = -1;
	private String mContainerId;
	private String mTitle;
	private String mAlbumUrl;
	private int mChildCount;

	public long getDbId() {
		return mDbId;
	}

	public void setDbId(long dbId) {
		mDbId = dbId;
	}

	/** The server's object id of the container. */
	public String getContainerId() {
		return mContainerId;
	}

	public void setContainerId(String containerId) {
		mContainerId = containerId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/** The thumbnail of the container's first image, or its album art; null when unknown. */
	public String getAlbumUrl() {
		return mAlbumUrl;
	}

	public void setAlbumUrl(String albumUrl) {
		mAlbumUrl = albumUrl;
	}

	public int getChildCount() {
		return mChildCount;
	}

	public void setChildCount(int childCount) {
		mChildCount = childCount;
	}
}

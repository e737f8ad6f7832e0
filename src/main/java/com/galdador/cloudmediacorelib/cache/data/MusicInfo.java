/*
 * Carries one playlist track's id, name, URL, duration, description, size, icon path and date as a
 * plain mutable bean; each getter returns its field as last set, with no checks and no copies.
 */
package com.galdador.cloudmediacorelib.cache.data;

/**
 * Per-track data of a playlist entry.
 */
public class MusicInfo {

	/**
	 * Starts at 0, and nothing here rejects a zero, negative or repeated id.
	 */
	private long mMusicId;
	private String mName;
	private String mUrl;
	private long mDuration;
	private String mDescription;
	private long mFileSize;
	private String mIconPath;
	private String mDateTaken;

	/**
	 * Leaves every field at its default: null for the strings and 0 for the longs.
	 */
	public MusicInfo() {
	}

	public long getMusicId() {
		return mMusicId;
	}

	public void setMusicId(long musicId) {
		mMusicId = musicId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public String getIconPath() {
		return mIconPath;
	}

	public String getDateTaken() {
		return mDateTaken;
	}
}

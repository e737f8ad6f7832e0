/*
 * Pairs a playlist's id and name with one track's details, which are held in a MusicInfo created
 * on demand. The music setters create that MusicInfo the first time they need it and then forward
 * to it. Until it exists, the getters return null or 0. Callers can therefore fill a track field
 * by field without constructing a MusicInfo themselves.
 */
package com.galdador.cloudmediacorelib.cache.data;

import com.galdador.aop.debug.L;

public class DlnaMusicPlaylist {
	private static final String TAG = "DlnaMusicPlaylist";
	
	private String mPlName = null;
	private long mPlaylistId = 0;
	
	private long mDbId = 0;
	/**
	 * Stays null until a constructor supplies one or a music setter first needs it.
	 */
	private MusicInfo mMusicInfo = null;
	
	public DlnaMusicPlaylist() {
		
	}
	
	/**
	 * The default constructor leaves mDbId at 0, but this one sets it to -1 to mark the entry as
	 * having no database row.
	 */
	public DlnaMusicPlaylist(long id, String name, MusicInfo musicInfo) {
		mDbId = -1;
		mPlaylistId = id;
		mPlName = name;
		mMusicInfo = musicInfo;
	}
	
	public void dump() {
		L.t(TAG, "mPlaylistId = %d , mPlName = %s", mPlaylistId, mPlName);
		if(mMusicInfo != null) {
			L.t(TAG, "mName = %s , mUrl = %s , mMusicId = %d , mDuration = %d", mMusicInfo.getName(), mMusicInfo.getUrl(), mMusicInfo.getMusicId(), mMusicInfo.getDuration());
			L.t(TAG, "mDescription = %s , mFileSize = %d , mIconPath = %s, mDateTaken = %s", mMusicInfo.getDescription(), mMusicInfo.getFileSize(), mMusicInfo.getIconPath(),  mMusicInfo.getDateTaken());
		}
	}
	
	public void setDbId(long id) {
		mDbId = id;
	}
	
	public long getDbId() {
		return mDbId;
	}
	
	public void setPlaylistId(long id) {
		mPlaylistId = id;
	}
	
	public long getPlaylistId() {
		return mPlaylistId;
	}
	
	public void setPlaylistName(String name) {
		mPlName = name;
	}
	
	public String getPlaylistName() {
		return mPlName;
	}
	
	/**
	 * A null name is ignored rather than cleared and does not create a MusicInfo; setUrl and
	 * setDescription follow the same rule.
	 */
	public void setMusicName(String name) {
		if(name != null) {
			if(mMusicInfo == null) {
				mMusicInfo = new MusicInfo();
			}
			mMusicInfo.setName(name);
		}
	}
	
	public String getMusicName() {
		return (mMusicInfo != null ? mMusicInfo.getName() : null); 
	}
	
	public void setUrl(String url) {
		if(url != null) {
			if(mMusicInfo == null) {
				mMusicInfo = new MusicInfo();
			}
			mMusicInfo.setUrl(url);
		}
	}
	
	public String getUrl() {
		return (mMusicInfo != null ? mMusicInfo.getUrl() : null); 
	}
	
	/**
	 * Unlike the string setters, numeric setters have no null case, so they always create the
	 * MusicInfo if it is absent, even for a value of 0.
	 */
	public void setMusicId(long id) {
		if(mMusicInfo == null) {
			mMusicInfo = new MusicInfo(); 
		}
		mMusicInfo.setMusicId(id);
	}
	
	public long getMusicId() {
		return (mMusicInfo != null ? mMusicInfo.getMusicId() : 0);
	}
	
	public void setDuration(long duration) {
		if(mMusicInfo == null) {
			mMusicInfo = new MusicInfo(); 
		}
		mMusicInfo.setDuration(duration);
	}
	
	public long getDuration() {
		return (mMusicInfo != null ? mMusicInfo.getDuration() : 0);
	}
	
	public void setDescription(String description) {
		if(description != null) {
			if(mMusicInfo == null) {
				mMusicInfo = new MusicInfo();
			}
			mMusicInfo.setDescription(description);
		}
	}
	
	public String getDesciption() {
		return (mMusicInfo != null ? mMusicInfo.getDescription() : null); 
	}
	
	public void setFileSize(long size) {
		if(mMusicInfo == null) {
			mMusicInfo = new MusicInfo(); 
		}
		mMusicInfo.setFileSize(size);
	}
	
	public long getFileSize() {
		return (mMusicInfo != null ? mMusicInfo.getFileSize() : 0); 
	}
}

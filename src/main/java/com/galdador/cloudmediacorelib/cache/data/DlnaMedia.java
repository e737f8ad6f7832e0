package com.galdador.cloudmediacorelib.cache.data;

/**
 * One media item of a media server, as the DLNA cache DB holds it. dbId is the row id in its
 * content table; fileSize is 0 when the server did not report it.
 */
public class DlnaMedia {

	private long mDbId = -1;
	private String mObjectId;
	private String mTitle;
	private String mUrl;
	private String mFormat;
	private long mFileSize;
	private String mThumbnailUrl;
	private String mDateTaken;

	public long getDbId() {
		return mDbId;
	}

	public void setDbId(long dbId) {
		mDbId = dbId;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public void setObjectId(String objectId) {
		mObjectId = objectId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/** The MIME type, e.g. "image/jpeg". */
	public String getFormat() {
		return mFormat;
	}

	public void setFormat(String format) {
		mFormat = format;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	/** As the server sends it (dc:date), e.g. "2013-05-01T10:20:30". */
	public String getDateTaken() {
		return mDateTaken;
	}

	public void setDateTaken(String dateTaken) {
		mDateTaken = dateTaken;
	}
}

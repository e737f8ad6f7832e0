package com.galdador.cloudmediacorelib.cache.data;

/**
 * An audio item. In a playlist, dbId is the playlist entry's row id and previousId the row id of
 * the entry before it (the playlist's own id for the first one). modifiedPreviousId holds a
 * reorder not yet written, -1 for none.
 */
public class DlnaAudio extends DlnaMedia {

	private long mPreviousId = -1;
	private long mModifiedPreviousId = -1;
	private long mDuration;

	public long getPreviousId() {
		return mPreviousId;
	}

	public void setPreviousId(long previousId) {
		mPreviousId = previousId;
	}

	public long getModifiedPreviousId() {
		return mModifiedPreviousId;
	}

	public void setModifiedPreviousId(long modifiedPreviousId) {
		mModifiedPreviousId = modifiedPreviousId;
	}

	/** Seconds. */
	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}
}

package com.galdador.cloudmediacorelib.cache.data;

/**
 * An image item of a media server.
 */
public class DlnaImage extends DlnaMedia {

	private String mResolution;

	/** "WIDTHxHEIGHT" as the server reports it, or null. */
	public String getResolution() {
		return mResolution;
	}

	public void setResolution(String resolution) {
		mResolution = resolution;
	}
}

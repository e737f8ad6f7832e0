package com.galdador.cloudmediacorelib.upnp.util;

/**
 * One Event element of an AVTransport LastChange notice: its TransportState and CurrentTrack.
 */
public class EventItem {

	private String mTransportState;
	private String mCurrentTrack;

	public EventItem() {
	}

	public String getTransportState() {
		return mTransportState;
	}

	public void setTransportState(String transportState) {
		mTransportState = transportState;
	}

	public String getCurrentTrack() {
		return mCurrentTrack;
	}

	public void setCurrentTrack(String currentTrack) {
		mCurrentTrack = currentTrack;
	}
}

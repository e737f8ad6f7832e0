package com.galdador.cloudmediacorelib.upnp.util;

/**
 * One Event element of an AVTransport LastChange notice: its TransportState and CurrentTrack.
 */
public class EventItem {

	private String mTransportState;
	private String mCurrentTrack;

	public EventItem() {
	}

	public void setTransportState(String transportState) {
		mTransportState = transportState;
	}

	public void setCurrentTrack(String currentTrack) {
		mCurrentTrack = currentTrack;
	}
}

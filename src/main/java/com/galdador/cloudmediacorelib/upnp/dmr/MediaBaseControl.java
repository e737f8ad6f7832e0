package com.galdador.cloudmediacorelib.upnp.dmr;

import org.cybergarage.upnp.Device;

/**
 * Media control of one renderer instance. The defaults suit media without a timeline: no seek,
 * no position or duration (-1), never playing, and no zoom or rotation.
 */
public class MediaBaseControl {

	protected Device mDevice;
	protected int mInstanceID;

	public MediaBaseControl(Device dev, int instanceID) {
		mDevice = dev;
		mInstanceID = instanceID;
	}

	public boolean seekTo(int pos) {
		return false;
	}

	public int getBufferPercentage() {
		return 0;
	}

	/** Seconds, or -1 when unknown. */
	public long position() {
		return -1;
	}

	/** Seconds, or -1 when unknown. */
	public long duration() {
		return -1;
	}

	public boolean isPlaying() {
		return false;
	}

	public void setZoomLevel(int level) {
	}

	public void setMaxZoomLevel(int level) {
	}

	public void rotateLeft(int angle) {
	}

	public void rotateRight(int angle) {
	}
}

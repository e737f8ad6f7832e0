/*
 * Image control for a renderer device. It overrides the zoom-level and rotation methods of
 * MediaBaseControl with empty bodies, so those calls are accepted and ignored.
 */
package com.galdador.cloudmediacorelib.upnp.dmr;

import org.cybergarage.upnp.Device;

/**
 * Handle media image action
 * 
 *
 */
public class MediaImageControl extends MediaBaseControl {

	public MediaImageControl(Device dev, int InstanceID) {
		super(dev, InstanceID);
	}

	@Override
	public void setZoomLevel(int level) {
		
	}

	@Override
	public void setMaxZoomLevel(int level) {
		
	}

	@Override
	public void rotateLeft(int angle) {
		
	}

	@Override
	public void rotateRight(int angle) {
		
	}

}

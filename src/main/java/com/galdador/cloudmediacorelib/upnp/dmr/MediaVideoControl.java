/*
 * Video control that inherits the seek, position, duration and play-state behaviour of
 * MediaAVControl unchanged.
 */
package com.galdador.cloudmediacorelib.upnp.dmr;

import org.cybergarage.upnp.Device;

/**
 * Handle media video action 
 * 
 *
 */
public class MediaVideoControl extends MediaAVControl {

	public MediaVideoControl(Device dev, int InstanceID) {
		super(dev, InstanceID);
	}
	
}

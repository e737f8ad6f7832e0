/*
 * Audio control that inherits the seek, position, duration and play-state behaviour of
 * MediaAVControl unchanged.
 */
package com.galdador.cloudmediacorelib.upnp.dmr;

import org.cybergarage.upnp.Device;

/**
 * Handle Media audio action. 
 * 
 *
 */
public class MediaAudioControl extends MediaAVControl {

	public MediaAudioControl(Device dev, int InstanceID) {
		super(dev, InstanceID);
	}

}

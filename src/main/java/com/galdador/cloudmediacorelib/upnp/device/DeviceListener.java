package com.galdador.cloudmediacorelib.upnp.device;

import com.galdador.cloudmediacorelib.upnp.common.DlnaListener;

/**
 * Gets discovery notices when devices are added, removed or cleared.
 */
public interface DeviceListener extends DlnaListener {

	/**
	 * 
	 * @param command
	 *            upnp command_discovery
	 * @param deviceType
	 *            upnp device type_discovery
	 * @param errorcode
	 *            upnp errorcode_discovery
	 */
	public void devNotifyReceived(int command, int deviceType, int errorcode);

}

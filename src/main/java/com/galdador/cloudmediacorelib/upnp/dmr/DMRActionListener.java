package com.galdador.cloudmediacorelib.upnp.dmr;

import com.galdador.cloudmediacorelib.upnp.common.DlnaListener;

/**
 * Gets renderer notices (transport state changes and action results) for one renderer.
 */
public interface DMRActionListener extends DlnaListener {

	/**
	 * @param command
	 *            renderer command or state code
	 * @param udn
	 *            the renderer's UDN
	 * @param errorcode
	 *            40000 on success
	 */
	public void dmrNotify(int command, String udn, int errorcode);
}

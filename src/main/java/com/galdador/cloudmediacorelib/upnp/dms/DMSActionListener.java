/*
 * Callback that receives an action code with play status, position, URI and duration.
 */
package com.galdador.cloudmediacorelib.upnp.dms;

/**
 * DMS action listener.
 *
 */
public interface DMSActionListener {
	public void dmsNotify(int action, int playStatus, int playPos, String playURI, int playDuration);
}

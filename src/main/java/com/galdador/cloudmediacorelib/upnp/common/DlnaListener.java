package com.galdador.cloudmediacorelib.upnp.common;

/**
 * Marker for the listeners a DlnaAction notifies; DeviceListener and DMRActionListener extend it.
 */
public interface DlnaListener {

}

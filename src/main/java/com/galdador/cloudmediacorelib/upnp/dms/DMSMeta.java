package com.galdador.cloudmediacorelib.upnp.dms;

/**
 *  DMS meta data.
 * 
 *
 */
public class DMSMeta {
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.galdador.cloudmediacorelib.upnp.device;

public class DeviceMeta {

}

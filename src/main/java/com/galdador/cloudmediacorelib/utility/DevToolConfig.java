/*
 * Names a preferences file and one key in it, plus a broadcast action and its extra key. The
 * private constructor prevents instances.
 */
package com.galdador.cloudmediacorelib.utility;

public final class DevToolConfig {

	public final static String PREF_DEVTOOL = "devtool_preferences";

	public final static String PREF_KEY_GOOGLECAST_STATUS = "googlecast_status";

	public final static String INTENT_ACTION_GOOGLECAST_CONTROL = "com.galdador.cloudmediacorelib.ACTION.GOOGLECAST_CONTROL";
	public final static String EXTRA_DEVTOOL_GOOGLECAST_STATUS = "com.galdador.cloudmediacorelib.extra.EXTRA_GOOGLECAST_STATUS";

	private DevToolConfig() {
	}
}

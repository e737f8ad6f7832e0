/*
 * Wraps android.util.Log with one global threshold. Each method logs only when Level is at most
 * its rank, from v=1 to e=5, so Level 3 keeps i, w and e and drops v and d.
 */
package com.galdador.cloudmediacorelib.upnp.util;

public final class Logger {

	public static int Level = 1;

	public static final void v(String tag, String msg) {
		if (Level <= 1)
			android.util.Log.v(tag, msg);
	}

	public static final void d(String tag, String msg) {
		if (Level <= 2)
			android.util.Log.d(tag, msg);
	}

	public static final void i(String tag, String msg) {
		if (Level <= 3)
			android.util.Log.i(tag, msg);
	}

	public static final void w(String tag, String msg) {
		if (Level <= 4)
			android.util.Log.w(tag, msg);
	}

	public static final void e(String tag, String msg) {
		if (Level <= 5)
			android.util.Log.e(tag, msg);
	}
}

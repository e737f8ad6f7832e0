package com.galdador.cloudmediacorelib.utility;

import java.util.Locale;

/**
 * Formats play times for display.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds to "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05" and 3725000
	 * gives "1:02:05". Negative values count as 0.
	 */
	public static String makeTimeString(long ms) {
		long secs = Math.max(ms, 0) / 1000;
		long hours = secs / 3600;
		long minutes = (secs / 60) % 60;
		long seconds = secs % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}

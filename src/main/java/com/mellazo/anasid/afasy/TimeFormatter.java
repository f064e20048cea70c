package com.mellazo.anasid.afasy;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour; an unknown (negative) time
 * is 0:00.
 */
final class TimeFormatter {
	static String format(int ms) {
		// Integer division drops the remainder: 3,725,999 ms is 3725 s, giving "1:02:05".
		int seconds = ms < 0 ? 0 : ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}

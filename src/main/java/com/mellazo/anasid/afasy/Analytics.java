package com.mellazo.anasid.afasy;

/**
 * STAND-IN: the switch of an outside analytics service that is not part of this build. This
 * plain stand-in reports it off.
 */
final class Analytics {
	static boolean isEnabled() {
		// Always false, so any code guarded by this check never runs.
		return false;
	}
}

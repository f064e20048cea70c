package com.mellazo.anasid.afasy;

import android.app.Activity;

/**
 * STAND-IN: the post-create hook of an outside analytics service that is not part of this
 * build. This plain stand-in does nothing.
 */
final class ActivityHelper {
	/**
	 * Has an empty body, so calling it at any point changes nothing.
	 */
	static void setup(Activity activity) {}
}

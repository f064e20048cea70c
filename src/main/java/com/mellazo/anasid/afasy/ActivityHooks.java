package com.mellazo.anasid.afasy;

import android.app.Activity;

/**
 * STAND-IN: the sections call these lifecycle hooks of an outside analytics service that is not
 * part of this build. This plain stand-in does nothing.
 */
final class ActivityHooks {
	/**
	 * Every hook has an empty body, so calling one changes no activity state.
	 */
	static void onCreate(Activity activity) {}
	static void onStart(Activity activity) {}
	static void onResume(Activity activity) {}
	static void onPause(Activity activity) {}
	static void onStop(Activity activity) {}
	static void onDestroy(Activity activity) {}
	static void onBackPressed(Activity activity) {}
	/**
	 * Unlike the other hooks, onRestart takes no activity.
	 */
	static void onRestart() {}
}

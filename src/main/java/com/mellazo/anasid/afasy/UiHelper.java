package com.mellazo.anasid.afasy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and options-menu parts every section shares.
 */
final class UiHelper {

	private UiHelper() {
	}

	// The sections have no per-screen theme: every screen uses the application's.
	static int getThemeId(Context context) {
		return 0;
	}

	// The second argument is false at every call site and sets nothing.
	static void setupActionBar(ActionBar actionBar, boolean unused, boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
	}

	static void updateActionBar(ActionBar actionBar, int themeId) {
	}

	static String getAppTitle(Context context, int themeId) {
		// themeId is ignored; every screen gets the application's name.
		return context.getString(R.string.app_name);
	}

	/**
	 * The items every section's options menu shares: up goes back to the launcher, About shows
	 * dialog 0 (the about dialog each section creates).
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent intent = new Intent(activity, LauncherActivity.class);
			// With CLEAR_TOP, a launcher already in the back stack is brought forward and the
			// screens above it are finished, so repeated up presses don't pile up screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			// This screen is finished too, even when the launcher was not in the stack.
			activity.finish();
			return true;
		}
		if (id == R.id.about) {
			// Works only if the activity's onCreateDialog answers id 0.
			activity.showDialog(0);
			return true;
		}
		// false lets the activity's own menu handling run.
		return false;
	}

	// The manifest's android:parentActivityName of the activity, or null.
	static String getParentActivityName(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).parentActivityName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

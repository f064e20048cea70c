/*
 * Starts LauncherActivity under Robolectric and prints the title, class and visible texts of the
 * screen; with -Dopen it clicks matching list entries and prints the activity they start.
 */
package com.mellazo.anasid.afasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from LauncherActivity and prints what the screen
 * shows. -Dopen=<entry title> also taps that entry and prints the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// host.idle() is called after each setup and click, before the screen is read.
		AppHost host = new AppHost();
		Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		host.idle();
		StringBuilder out = new StringBuilder();
		print(screen, out);
		String open = System.getProperty("open");
		if (open != null) {
			ListView list = ((LauncherActivity) screen).getListView();
			for (int i = 0; i < list.getCount(); i++) {
				// Matches the row's item object against the title with equals, and clicks every
				// matching row, not just the first.
				if (open.equals(list.getItemAtPosition(i))) {
					shadowOf(list).performItemClick(i);
				}
			}
			host.idle();
			// Null when no click started an activity; the line then reads "-> null".
			Intent next = shadowOf(screen).getNextStartedActivity();
			out.append("-> ").append(next).append('\n');
			// Only intents naming a component are followed; that class is loaded by name and built
			// with the same intent.
			if (next != null && next.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				screen = Robolectric.buildActivity(cls, next).setup().get();
				host.idle();
				print(screen, out);
			}
		}
		System.out.print(out);
	}

	static void print(Activity screen, StringBuilder out) {
		out.append("== ").append(screen.getTitle()).append(" (").append(screen.getClass().getSimpleName()).append(")\n");
		print(screen.getWindow().getDecorView(), out);
	}

	// The shown TextViews' texts, and the rows of each list (through its adapter), in view order.
	private static void print(View view, StringBuilder out) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Lists are read through their adapters, so rows that are not laid out are still printed,
		// each as "  [i]" plus its texts; for example, a row holding "Title" and "Sub" gives "
		// [0] Title Sub".
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.append("  [").append(i).append("]");
				// A null convertView makes the adapter build a fresh row view.
				row(list.getAdapter().getView(i, null, list), out);
				out.append('\n');
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				out.append(text).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Flattens one row's non-empty texts onto its line, a space before each. Unlike print, it does
	 * not check visibility.
	 */
	private static void row(View view, StringBuilder out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(' ').append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				row(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

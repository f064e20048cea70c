/*
 * Checks LauncherActivity's list: one row per SECTIONS entry, each opening its activity class when
 * tapped, then a last row for the store link. That link opens a market: URI, and the web form only
 * when no activity resolves the store link. Also checks TimeFormatter at its edges.
 */
package com.mellazo.anasid.afasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Web form of the store link; the fallback test registers a browser for exactly this intent.
	 */
	static final String WEB = "http://play.google.com/store/apps/details?id=com.mellazo.anasid.afasy";
	/**
	 * JUnit makes a new instance for each test, so every test gets a freshly set up launcher.
	 */
	final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
	final ListView list = launcher.getListView();

	@Test
	public void listsTheSectionsAndOpensTheOneTapped() {
		// One extra row: the market link is last.
		assertEquals(LauncherActivity.SECTIONS.length + 1, list.getCount());
		for (int i = 0; i < LauncherActivity.SECTIONS.length; i++) {
			// Column 0 of a section is its row label, column 1 its activity class.
			assertEquals(LauncherActivity.SECTIONS[i][0], list.getItemAtPosition(i));
			shadowOf(list).performItemClick(i);
			assertEquals(((Class<?>) LauncherActivity.SECTIONS[i][1]).getName(),
					shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(launcher.getString(R.string.launcher_market_link), list.getItemAtPosition(list.getCount() - 1));
	}

	@Test
	public void marketLinkOpensTheStoreLinkOfTheSublink() {
		assertEquals("market://details?id=com.mellazo.anasid.afasy", tapMarketLink().getDataString());
	}

	@Test
	public void marketLinkFallsBackToTheWebWithoutAStoreApp() {
		// Robolectric then fails to start any intent no activity resolves, so the market: intent
		// fails and the web one is used.
		shadowOf(launcher.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
		assertEquals(WEB, tapMarketLink().getDataString());
	}

	private Intent tapMarketLink() {
		// The market link is the last row.
		shadowOf(list).performItemClick(list.getCount() - 1);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent;
	}

	@Test
	public void timeFormatterEdges() {
		// Negative times show as 0:00, and an hours field only appears from 3_600_000 ms; one
		// millisecond less shows 59:59.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:00", TimeFormatter.format(60_000));
		assertEquals("59:59", TimeFormatter.format(3_599_999));
		assertEquals("1:00:00", TimeFormatter.format(3_600_000));
	}
}

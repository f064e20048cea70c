package com.mellazo.anasid.afasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The options shared by every section, driven on Audio38390. */
@RunWith(RobolectricTestRunner.class)
public class SectionUiTest {
	final AppHost host = new AppHost();
	final Audio38390 section = Robolectric.buildActivity(Audio38390.class).setup().get();

	@Test
	public void aboutItemShowsTheAboutDialogWithTheVersion() {
		host.idle();
		assertTrue(shadowOf(section).clickMenuItem(R.id.about));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version 4.5.2", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void upReturnsToTheLauncher() {
		host.idle();
		assertTrue(shadowOf(section).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(section).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(section.isFinishing());
	}

	@Test
	public void shareProviderReceivesTheSectionsShareIntent() throws Exception {
		host.idle();
		// ActionBarSherlock's ShareActionProvider hands its intent to the chooser model of its
		// history file (static, so it is cleared first).
		Class<?> type = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		java.lang.reflect.Method get = type.getMethod("get", Context.class, String.class);
		java.lang.reflect.Method getIntent = type.getMethod("getIntent");
		java.lang.reflect.Method setIntent = type.getMethod("setIntent", Intent.class);
		get.setAccessible(true);
		getIntent.setAccessible(true);
		setIntent.setAccessible(true);
		Object model = get.invoke(null, section, "share_history.xml");
		setIntent.invoke(model, (Intent) null);
		section.invalidateOptionsMenu();
		host.idle();
		Intent share = (Intent) getIntent.invoke(model);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Afasy Audio", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}

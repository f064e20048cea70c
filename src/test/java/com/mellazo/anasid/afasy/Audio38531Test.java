/*
 * Builds Audio38531 against the stub server and AppHost, then opens track info twice from the
 * first row's context menu. The first time the task is allowed to finish; the second time its work
 * is held back and the progress dialog is cancelled. After each run, trackInfoTask and
 * trackInfoItem must both be null.
 */
package com.mellazo.anasid.afasy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.MediaStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio38531's own case: its track info helpers clear both the info task and the info item, when the
 * dialog shows and when the progress dialog is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio38531Test {
	MediaStubServer stub;
	AppHost host;
	ActivityController<Audio38531> controller;
	Audio38531 a;

	@Before
	public void open() throws Exception {
		stub = MediaStubServer.start(MediaStubServer.DEFAULT_PORT);
		host = new AppHost();
		controller = Robolectric.buildActivity(Audio38531.class).setup();
		// Runs the services the activity started during setup before any test touches it.
		host.idle();
		a = controller.get();
	}

	@After
	public void stopStub() {
		if (stub != null) {
			stub.stop();
		}
	}

	void trackInfo() {
		ListView list = a.getListView();
		// Advances the looper 100 ms so the list has laid out its rows and getChildAt(0) returns a
		// row.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		list.showContextMenuForChild(list.getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.idle();
	}

	@Test
	public void trackInfoLeavesNeitherItsTaskNorItsItemBehind() throws Exception {
		trackInfo();
		Dialog info = ShadowDialog.getLatestDialog();
		// Polls up to 500 times, 20 ms apart, until the latest dialog holds the title view, idling
		// the main looper so the background task's result is delivered.
		for (int i = 0; i < 500 && info.findViewById(R.id.title_text) == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			info = ShadowDialog.getLatestDialog();
		}
		assertTrue(info.isShowing());
		assertNull(a.trackInfoTask);
		assertNull(a.trackInfoItem);
		List<Runnable> held = new ArrayList<>();
		// From here AsyncTask work is only queued in held and never run, so the second task is
		// still pending when its progress dialog is cancelled.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo();
		ShadowDialog.getLatestDialog().cancel();
		host.idle();
		assertNull(a.trackInfoTask);
		assertNull(a.trackInfoItem);
	}
}

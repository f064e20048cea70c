package com.mellazo.anasid.afasy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.net.BindException;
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
 * Audio38531's own cases: its expanded list reloaded when the device turns while paused, and the
 * track info helpers clearing both the task and the item (they cleared the scroll twice instead).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio38531Test {
	MediaStubServer stub;
	AppHost host;
	ActivityController<Audio38531> controller;
	Audio38531 a;

	@Before
	public void open() throws Exception {
		for (int i = 0; stub == null && i < 100; i++) {
			try {
				stub = MediaStubServer.start(MediaStubServer.DEFAULT_PORT);
			} catch (BindException held) {
				Thread.sleep(300);
			}
		}
		host = new AppHost();
		controller = Robolectric.buildActivity(Audio38531.class).setup();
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
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		list.showContextMenuForChild(list.getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.idle();
	}

	@Test
	public void turningTheDeviceWhilePausedHandsTheReloadedPlaylistToTheServiceAndBlinksTheTime() {
		shadowOf(a.getListView()).performItemClick(1);
		host.idle();
		a.findViewById(R.id.pause).performClick();
		host.idle();
		controller.recreate();
		host.idle();
		a = controller.get();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPaused());
		assertSame(service.getPlaylist(), a.playlist);
		assertEquals(1, a.playlist.getCurrentIndex());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void trackInfoLeavesNeitherItsTaskNorItsItemBehind() throws Exception {
		trackInfo();
		Dialog info = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 500 && info.findViewById(R.id.title_text) == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			info = ShadowDialog.getLatestDialog();
		}
		assertTrue(info.isShowing());
		assertNull(a.trackInfoTask);
		assertNull(a.trackInfoItem);
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trackInfo();
		ShadowDialog.getLatestDialog().cancel();
		host.idle();
		assertNull(a.trackInfoTask);
		assertNull(a.trackInfoItem);
	}
}

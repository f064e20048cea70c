package com.mellazo.anasid.afasy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio38532's own case: SecondPlayerServiceConnection meeting a service that is already paused. */
@RunWith(RobolectricTestRunner.class)
public class Audio38532Test {
	@Test
	public void turningTheDeviceWhilePausedAdoptsTheServicesPlaylistAndBlinksTheTime() {
		AppHost host = new AppHost();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		int i = 0;
		while (LauncherActivity.SECTIONS[i][1] != Audio38532.class) {
			i++;
		}
		shadowOf(launcher.getListView()).performItemClick(i);
		ActivityController<Audio38532> controller =
				Robolectric.buildActivity(Audio38532.class, shadowOf(launcher).getNextStartedActivity()).setup();
		host.idle();
		shadowOf(controller.get().getListView()).performItemClick(1);
		host.idle();
		controller.get().findViewById(R.id.pause).performClick();
		host.idle();
		controller.recreate();
		host.idle();
		Audio38532 a = controller.get();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPaused());
		assertSame(service.getPlaylist(), a.playlist);
		assertEquals(1, a.playlist.getCurrentIndex());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}
}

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

/** Audio38392's own case: PlayerServiceConnection2 meets a service that is already paused. */
@RunWith(RobolectricTestRunner.class)
public class Audio38392Test {
	@Test
	public void turningTheDeviceWhilePausedAdoptsTheServicesPlaylistAndBlinksTheTime() {
		AppHost host = new AppHost();
		ActivityController<Audio38392> controller = Robolectric.buildActivity(Audio38392.class).setup();
		host.idle();
		shadowOf(controller.get().getListView()).performItemClick(2);
		host.idle();
		controller.get().findViewById(R.id.pause).performClick();
		host.idle();
		controller.recreate();
		host.idle();
		Audio38392 a = controller.get();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPaused());
		assertSame(service.getPlaylist(), a.playlist);
		assertEquals(2, a.playlist.getCurrentIndex());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}
}

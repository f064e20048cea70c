/*
 * Drives AudioService with the same start intents the activities send, under Robolectric's shadow
 * MediaPlayer, and checks both its getters and the broadcasts it sends. setUp registers 1000 ms
 * media for three URLs and an IOException for a fourth. It then builds a three-track playlist and
 * registers a receiver that records each broadcast as a short string in got. Last, it binds the
 * service to reach its instance directly. Each test calls send, which runs onStartCommand and
 * idles the main looper so the broadcasts are recorded before the asserts, and calls endTrack to
 * run the clock past a track's end.
 */
package com.mellazo.anasid.afasy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by actions, broadcast actions and extras; onReceive strips it and the 10
	 * characters of "broadcast." from each action.
	 */
	static final String P = "com.mellazo.anasid.afasy.";
	static final String URL = "http://127.0.0.1:8765/audio/";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order as "ACTION extras"; tests clear it just before the calls whose
	 * broadcasts they compare.
	 */
	final List<String> got = new ArrayList<>();
	ServiceController<AudioService> controller;
	AudioService service;
	Playlist playlist;
	/**
	 * Raised before each startCommand so every command gets a new start id.
	 */
	int startId;

	@Before
	public void setUp() {
		String[] files = { URL + "a.wav", URL + "b.wav", URL + "c.wav" };
		for (String file : files) {
			// Duration 1000 ms and no preparation delay, which endTrack's 1001 ms and the 1000 ms
			// duration assert rely on.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Setting this source throws, which anUnplayableSourceEndsInStoppedThenError uses.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "missing.wav"), new IOException("404"));
		use(files[0], files[1], files[2]);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Absent extras concatenate as "null", which the next line removes: a state extra
				// of Playing gives "Playingnullnullnull", recorded as "Playing", and an intent
				// without extras records "".
				String extra = i.getExtras() == null ? "" : String.valueOf(i.getExtras().get(P + "extra.STATE"))
						+ i.getExtras().get(P + "extra.SEEK_POSITION") + i.getExtras().get(P + "extra.NOW_PLAYING_TEXT")
						+ i.getExtras().get(P + "extra.ERROR_MESSAGE");
				// For example "...broadcast.STATE_CHANGED" becomes "STATE_CHANGED Playing".
				got.add(i.getAction().substring(P.length() + 10) + " " + extra.replace("null", ""));
			}
		}, filter);
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder hands out the service instance, so tests call its methods as well as sending
		// intents.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).getService();
		service.setPlaylist(playlist);
		service.refresh();
		service.setContinuePlayback(false);
	}

	/** A playlist of the files, titled A, B, C…, as the activities build one. */
	void use(String... files) {
		// Title i is 'A' + i, so three files are titled A, B and C, each of type "track".
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = String.valueOf((char) ('A' + i));
			types[i] = "track";
		}
		// Descriptions are all null; use only builds the field, so a test must pass it to
		// setPlaylist again.
		playlist = new PlaylistBuilder("Test", "Test").addTracks(files, titles, new String[files.length], types).build();
	}

	/** Sends the action as the activities do (index ≥ 0 goes in TRACK_INDEX), lets the looper run. */
	void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		// Delivers the intent to onStartCommand with flags 0 and the next start id.
		controller.withIntent(intent).startCommand(0, ++startId);
		shadowOf(getMainLooper()).idle();
	}

	void endTrack() {
		// One millisecond past the 1000 ms duration, so the shadow player completes the current
		// track.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1001));
	}

	@Test
	public void playSeekPauseResumeStop() {
		got.clear();
		send(service.getPlayAction(), 1);
		assertEquals("[NOW_PLAYING_TEXT_CHANGED B, TRACK_CHANGED , STATE_CHANGED Preparing, STATE_CHANGED Playing]", got.toString());
		assertEquals("B", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertTrue(service.isStreaming());
		// The seek only lands once the looper is idled.
		service.seekTo(400);
		shadowOf(getMainLooper()).idle();
		assertEquals(400, service.getPosition());
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		got.clear();
		// Playing the paused index again resumes: only Playing is broadcast and the 400 ms
		// position stays.
		send(service.getPlayAction(), 1);
		assertEquals("[STATE_CHANGED Playing]", got.toString());
		assertEquals(400, service.getPosition());
		send(service.getStopAction(), -1);
		assertEquals("STATE_CHANGED Stopped", got.get(got.size() - 1));
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After stop the position reads -1 and the playlist's own state is Stopped too.
		assertEquals(-1, service.getPosition());
		assertEquals(PlayerState.Stopped, playlist.getPlayerState());
	}

	/** The playlist's rules of next/previous and repeat are PlaylistManagerTest's; here the service follows them. */
	@Test
	public void nextPreviousAndTheEndOfATrack() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("B", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals("A", service.getCurrentItem().getTitle());
		assertTrue(service.isPlaying());
		// The end of A moves on to B by itself.
		endTrack();
		assertEquals("B", service.getNowPlayingText());
		// Index 2 is the last track; with no repeat its end leaves the service idle and clears the
		// now-playing text.
		send(service.getPlayAction(), 2);
		endTrack();
		assertTrue(service.isIdle());
		assertEquals("NOW_PLAYING_TEXT_CHANGED ", got.get(got.size() - 1));
	}

	@Test
	public void anAssetPlaysFromThePlaylistFolder() {
		// Every source gets 1000 ms media, so the relative asset name plays without being
		// registered.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service.setPlaylist(new PlaylistBuilder("Audio38391/playlist_336467_217760_38391", null).addTracks(
				new String[] { "chime.wav" }, new String[] { "Morning Chime" }, new String[] { "" },
				new String[] { "track" }).build());
		send(service.getPlayAction(), 0);
		assertEquals("Morning Chime", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		// A relative file name in a playlist whose id has a folder part plays as an asset, not a
		// stream.
		assertFalse(service.isStreaming());
	}

	@Test
	public void anUnplayableSourceEndsInStoppedThenError() {
		// use rebuilds the playlist field only, so it is set on the service again below.
		use(URL + "a.wav", URL + "missing.wav");
		service.setPlaylist(playlist);
		got.clear();
		send(service.getPlayAction(), 1);
		// Stopped is broadcast before the error, whose message names the track's title.
		assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play B]", got.toString());
		assertFalse(service.hasTrack());
	}
}

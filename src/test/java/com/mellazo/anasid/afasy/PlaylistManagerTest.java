/*
 * Drives the playlist managers as IntentServices under Robolectric, and Playlist and
 * PlaylistBuilder directly. The first test expands resource arrays into a playlist, saves it to
 * JSON and loads it back under a maximum age. A second sends every manager a bad load, a cancelled
 * expansion and one without its arrays, checking the broadcast and the status readStatus reports.
 * Others cancel a build stuck on a silent feed and walk next and previous under each repeat and
 * play order. run and handle build a manager, handle one intent on the test thread and read the
 * broadcasts the app sent.
 */
package com.mellazo.anasid.afasy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import media.MediaStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The playlist model as the activities and their playlist managers drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * PM prefixes the extras of every manager; A prefixes one manager's actions and broadcasts.
	 */
	private static final String PM = "com.mellazo.anasid.afasy.PlaylistManager.extra.";
	private static final String A = "com.mellazo.anasid.afasy.Audio38390.PlaylistManager.";
	private static final String FILE = "Audio38390_playlist.json";
	private static final String ID = "Audio38390/playlist_336467_217760_38390";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent run(Intent intent) {
		// Cleared first so the last broadcast returned belongs to this intent.
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildIntentService(Audio38390_PlaylistManager.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Intent load(long maxAge) {
		// maxAge is in milliseconds; tests pass 86400000, which is 24 hours, or 0.
		return run(new Intent(A + "action.LOAD").putExtra(PM + "FILENAME", FILE).putExtra(PM + "MAX_AGE_MILLISECS", maxAge));
	}

	@Test
	public void expandsSavesAndLoadsAPodcastPlaylist() throws Exception {
		assertTrue(Playlist.isExpandable(app, R.array.Audio38390_track_types, R.array.Audio38390_track_files));
		MediaStubServer stub = null;
		try {
			stub = MediaStubServer.start(MediaStubServer.DEFAULT_PORT);
		} catch (BindException alreadyRunning) {
			// another stub serves the same feed there
		}
		// The finally stops the stub only if this test started it.
		try {
			// The manager's static playlist carries the id and modes the expansion starts from.
			Audio38390_PlaylistManager.setPlaylist(new PlaylistBuilder(app).setId(ID)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(PlayOrder.SHUFFLE)
					.setRepeatMode(RepeatMode.ALL_TRACKS).setOwnerClassName("Audio38390").build());
			Intent expand = new Intent(A + "action.EXPAND").putExtra(PM + "FILES_RES_ID", R.array.Audio38390_track_files)
					.putExtra(PM + "TITLES_RES_ID", R.array.Audio38390_track_titles)
					.putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio38390_track_descriptions)
					.putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio38390_track_types)
					.putExtra(PM + "FILENAME", FILE).putExtra(PM + "SAVE_AFTER_EXPANDING", true);
			// run returns the last broadcast, PLAYLIST_SAVED; the full list starts with
			// PLAYLIST_EXPANDED.
			Intent saved = run(expand);
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(A + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
			assertEquals(ID, sent.get(0).getStringExtra(PM + "PLAYLIST_ID"));
			assertEquals(A + "broadcast.PLAYLIST_SAVED", saved.getAction());
		} finally {
			if (stub != null) {
				stub.stop();
			}
		}
		Playlist expanded = Audio38390_PlaylistManager.getPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Episode 1", expanded.getItem(0).getTitle());
		assertTrue(expanded.getItem(1).isDownloadable());
		// The second item points at the stub's audio path and can be downloaded; the third stays a
		// relative name.
		assertTrue(expanded.getItem(1).getUri().endsWith("/audio/episode2.wav"));
		assertEquals("intro.wav", expanded.getItem(2).getUri());

		// Cleared so LOAD must read the playlist back from the file.
		Audio38390_PlaylistManager.setPlaylist(null);
		assertEquals(A + "broadcast.PLAYLIST_LOADED", load(86400000L).getAction());
		Playlist loaded = Audio38390_PlaylistManager.getPlaylist();
		assertTrue(loaded.isSameAs(expanded));
		// The loaded copy holds the expanded third item at the same index.
		assertEquals(2, loaded.indexOf(expanded.getItem(2)));
		assertEquals(PlaylistStatus.FRESH, Audio38390_PlaylistManager.readStatus(app));
		assertEquals(A + "broadcast.PLAYLIST_SAVED", run(new Intent(A + "action.SAVE").putExtra(PM + "FILENAME", FILE)).getAction());

		// a copy saved 25 hours ago is stale
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// 25 hours is 90,000,000 ms, over the 86,400,000 ms limit, so the next load reports STALE;
		// with maxAge 0 the same file loads.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		Intent stale = load(86400000L);
		assertEquals(A + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(PM + "STATUS"));
		assertEquals(A + "broadcast.PLAYLIST_LOADED", load(0).getAction());

		assertTrue(file.delete());
		// Once the file is gone the load reports NOT_FOUND.
		assertEquals("NOT_FOUND", load(86400000L).getStringExtra(PM + "STATUS"));
	}

	/** Handles the intent in a new manager, after giving onStartCommand the one before, if any. */
	private List<Intent> handle(Class<? extends IntentService> manager, Intent before, Intent intent) {
		shadowOf(app).clearBroadcastIntents();
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
		if (before != null) {
			// A before intent such as CANCEL goes through onStartCommand ahead of the handled
			// intent.
			service.get().onStartCommand(before, 0, 1);
		}
		service.handleIntent();
		return shadowOf(app).getBroadcastIntents();
	}

	private void assertEndsWith(Class<?> manager, PlaylistStatus status, List<Intent> sent, String broadcast) {
		// The manager's simple name is the failure message, so a failure shows which manager
		// broke.
		assertEquals(manager.getSimpleName(), broadcast, sent.get(sent.size() - 1).getAction());
		assertEquals(manager.getSimpleName(), status.name(), sent.get(sent.size() - 1).getStringExtra(PM + "STATUS"));
		// The reflective call needs readStatus to take a ContextWrapper parameter.
		assertEquals(manager.getSimpleName(), status,
				ReflectionHelpers.callStaticMethod(manager, "readStatus", ClassParameter.from(ContextWrapper.class, app)));
	}

	@Test
	public void everyManagerEndsAFailedLoadAnExpansionAfterACancelAndOneWithoutItsArraysWithOneError() throws Exception {
		// Valid JSON with no playlist in it, for the failed load.
		Files.write(app.getFileStreamPath("empty.json").toPath(), "{}".getBytes("UTF-8"));
		for (String section : new String[] { "Audio38390", "Audio38391", "Audio38392", "Audio38393", "Audio38527",
				"Audio38530", "Audio38531", "Audio38532", "Audio38534" }) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(
					"com.mellazo.anasid.afasy." + section + "_PlaylistManager");
			String action = "com.mellazo.anasid.afasy." + section + ".PlaylistManager.action.";
			String broadcast = "com.mellazo.anasid.afasy." + section + ".PlaylistManager.broadcast.";
			// a file that holds no playlist
			assertEndsWith(manager, PlaylistStatus.ERROR_LOADING,
					handle(manager, null, new Intent(action + "LOAD").putExtra(PM + "FILENAME", "empty.json")),
					broadcast + "PLAYLIST_NOT_LOADED");

			// Two managers name their setter setPlaylist; the rest use setCurrentPlaylist.
			String setter = section.equals("Audio38390") || section.equals("Audio38530")
					? "setPlaylist" : "setCurrentPlaylist";
			ReflectionHelpers.callStaticMethod(manager, setter, ClassParameter.from(Playlist.class, new PlaylistBuilder(app).setId(ID).build()));
			// The expansion cancelled before it runs sends exactly one broadcast, ERROR with
			// CANCELLED_EXPANDING.
			List<Intent> sent = handle(manager, new Intent(action + "CANCEL"), new Intent(action + "EXPAND"));
			assertEquals(manager.getSimpleName(), 1, sent.size());
			assertEndsWith(manager, PlaylistStatus.CANCELLED_EXPANDING, sent, broadcast + "ERROR");
			// An EXPAND with no array extras also sends one ERROR, with ERROR_EXPANDING.
			sent = handle(manager, null, new Intent(action + "EXPAND"));
			assertEquals(manager.getSimpleName(), 1, sent.size());
			assertEndsWith(manager, PlaylistStatus.ERROR_EXPANDING, sent, broadcast + "ERROR");
			// Cleared so the static playlist does not carry over to the next manager or test.
			ReflectionHelpers.callStaticMethod(manager, setter, ClassParameter.from(Playlist.class, null));
		}
	}

	@Test
	public void cancelStopsAnExpansionWaitingForTheFeed() throws Exception {
		// A loopback server on a free port that accepts but never answers, so the build blocks
		// reading the feed.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String feed = "http://127.0.0.1:" + silent.getLocalPort() + "/podcast.xml";
			PlaylistBuilder builder = new PlaylistBuilder(ID, null)
					.addTracks(new String[] { feed }, new String[] { "P" }, new String[] { "" }, new String[] { "podcast" });
			// Starts non-null, so assertNull proves build returned null rather than never
			// returning.
			Object[] result = { "unset" };
			Thread worker = new Thread(() -> result[0] = builder.build());
			worker.start();
			// accept returns once the worker has connected, so cancel comes while the build waits
			// for data.
			try (Socket accepted = silent.accept()) {
				builder.cancel();
				// Waits at most five seconds; the worker must have ended by then.
				worker.join(5000);
			}
			assertFalse(worker.isAlive());
			assertNull(result[0]);
			assertTrue(builder.isCancelled());
		}
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		Playlist p = new PlaylistBuilder("Audio38527/playlist_336467_217760_38527", null).addTracks(
				new String[] { "first.wav", "second.wav", "third.wav" }, new String[] { "1", "2", "3" },
				new String[] { "", "", "" }, new String[] { "track", "track", "track" }).build();
		p.setCurrentIndex(2);
		// At the last track with no repeat, a manual next stays put and an automatic one ends the
		// playlist at -1.
		p.moveNext(AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.moveNext(AdvanceReason.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		// Previous from the first track stays at 0.
		p.movePrevious();
		assertEquals(0, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats on the end of a track, but a manual next still moves on.
		p.moveNext(AdvanceReason.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.moveNext(AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(0);
		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and the end of 2 goes to 0.
		p.movePrevious();
		assertEquals(2, p.getCurrentIndex());
		p.moveNext(AdvanceReason.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());

		// shuffled: every track once, starting after the current one, then round again
		p.setPlayOrder(PlayOrder.SHUFFLE);
		p.setCurrentIndex(1);
		p.shuffle();
		boolean[] seen = new boolean[3];
		// Index 1 is current, so the two automatic moves must visit 0 and 2 once each before the
		// third returns to 1.
		seen[1] = true;
		for (int i = 0; i < 2; i++) {
			p.moveNext(AdvanceReason.AUTOMATIC);
			assertFalse(seen[p.getCurrentIndex()]);
			seen[p.getCurrentIndex()] = true;
		}
		int last = p.getCurrentIndex();
		p.moveNext(AdvanceReason.AUTOMATIC);
		assertEquals(1, p.getCurrentIndex());
		// Previous retraces the shuffled order back to the last track of the round.
		p.movePrevious();
		assertEquals(last, p.getCurrentIndex());
	}
}

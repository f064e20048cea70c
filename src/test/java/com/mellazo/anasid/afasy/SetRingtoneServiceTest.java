/*
 * Runs SetRingtoneService under Robolectric with a two-item playlist, then checks three things:
 * the broadcast action it answers with, the MediaStore row it inserts and the default sound it
 * leaves. Each test calls set(), which builds the service intent and handles it on the test
 * thread. set() then idles the main looper and returns the last broadcast's action without its
 * prefix.
 */
package com.mellazo.anasid.afasy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the extra keys and of the answering actions, so set() can cut it off and
	 * tests compare short names such as "RINGTONE_SET".
	 */
	static final String P = "com.mellazo.anasid.afasy.SetRingtoneService.";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Parallel arrays by index: item 0 is the asset "chime.wav" of type "track", and item 1 is a
	 * local URL of type "live".
	 */
	final Playlist playlist = new PlaylistBuilder("Audio38391/playlist_336467_217760_38391", null).addTracks(
			new String[] { "chime.wav", "http://127.0.0.1:8765/live" }, new String[] { "Morning Chime", "Stub Radio" },
			new String[] { "", "" }, new String[] { "track", "live" }).build();

	/** Sends the intent Audio38391 sends for the item and returns the broadcast that answers. */
	String set(int index, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(index));
		intent.putExtra(P + "AUDIO_FOLDER", playlist.getFolder());
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly, so the service's work finishes before the looper is
		// idled.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Runs anything the service posted to the main thread before the sent broadcasts are read.
		shadowOf(getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast counts. An empty list throws here, and an action not starting
		// with P gives a wrong cut.
		return sent.get(sent.size() - 1).getAction().substring(P.length());
	}

	@Test
	public void anAssetBecomesTheNotificationSound() {
		assertEquals("RINGTONE_SET", set(0, RingtoneManager.TYPE_NOTIFICATION));
		// The first insert is the asset's audio row.
		ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
		assertEquals("Morning Chime", row.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals("chime.wav", row.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(row.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aLiveStreamIsRefused() {
		// The stream is refused, and the alarm default stays unset.
		assertEquals("ERROR", set(1, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}

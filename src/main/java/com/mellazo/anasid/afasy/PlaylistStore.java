package com.mellazo.anasid.afasy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in the app's internal storage together with the time of saving, and
 * loads it back. A load runs on the manager's worker thread; another thread may set state to
 * CANCELLED, which the load checks as it goes.
 */
public final class PlaylistStore {

	/** Cancel request from another thread, or the stage of the load or save. */
	volatile TaskState state = TaskState.PENDING;
	/** When the loaded or saved playlist was written, in ms since the epoch. */
	long timestamp;

	private Playlist playlist;

	/**
	 * Used to load; the playlist is set only by a successful load.
	 */
	PlaylistStore() {
	}

	/**
	 * Used to save the given playlist.
	 */
	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the internal file. A missing file throws FileNotFoundException, an unreadable one an
	 * IOException; a file that holds no playlist leaves the store failed.
	 */
	void load(Context context, String filename) throws IOException {
		// One load or save per store: a second call, or one after a cancel, returns without doing
		// anything.
		if (!start()) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				// Returns with the state left CANCELLED and no playlist read.
				if (isCancelled()) {
					return;
				}
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		try {
			// UTF-8 on both sides, matching getBytes("UTF-8") in save().
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			JSONObject saved = json.optJSONObject("playlist");
			// Without the playlist object or the timestamp the store fails quietly. Other missing
			// keys (tracks, id, playOrder, repeatMode) throw and surface as IOException.
			if (saved == null || !json.has("timestamp")) {
				finish(TaskState.FAILED);
				return;
			}
			JSONArray tracks = saved.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			// A cancel ends this loop early, yet the rest still runs: a shorter playlist is kept
			// and finish() leaves the state CANCELLED.
			for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// A missing title or description reads as ""; an unknown type name makes valueOf
				// throw IllegalArgumentException.
				items.add(new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
						TrackType.valueOf(track.getString("type"))));
			}
			Playlist loaded = new Playlist(saved.getString("id"), items);
			// save() puts a null title, which org.json takes as removing the key, so a null title
			// comes back as null.
			loaded.title = saved.has("title") ? saved.getString("title") : null;
			loaded.setPlayOrder(PlayOrder.valueOf(saved.getString("playOrder")));
			loaded.setRepeatMode(RepeatMode.valueOf(saved.getString("repeatMode")));
			// A saved index that is out of range becomes -1.
			loaded.setCurrentIndex(saved.optInt("currentIndex", -1));
			playlist = loaded;
			timestamp = json.getLong("timestamp");
			finish(TaskState.FINISHED);
		} catch (JSONException | IllegalArgumentException e) {
			// IllegalArgumentException here comes from the enum valueOf calls on unknown names.
			throw new IOException("Unreadable playlist file " + filename, e);
		}
	}

	/** The playlist that was loaded (or given to save). */
	Playlist getPlaylist(Context context) {
		return playlist;
	}

	/** Writes the playlist and the current time to the internal file. */
	void save(Context context, String filename) throws IOException {
		if (!start()) {
			return;
		}
		// The same instant is written to the file and kept in timestamp.
		long now = System.currentTimeMillis();
		byte[] data;
		try {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getType().name()));
			}
			JSONObject saved = new JSONObject().put("id", playlist.getId()).put("title", playlist.getTitle())
					.put("playOrder", playlist.getPlayOrder().name()).put("repeatMode", playlist.getRepeatMode().name())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
			data = new JSONObject().put("timestamp", now).put("playlist", saved).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException("Playlist not writable as JSON", e);
		}
		// The JSON is built in full before the file is opened, so a JSONException leaves the
		// earlier file untouched.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// Set only after the write and close succeeded.
		timestamp = now;
		finish(TaskState.FINISHED);
	}

	private synchronized boolean start() {
		if (state != TaskState.PENDING) {
			return false;
		}
		state = TaskState.RUNNING;
		return true;
	}

	/**
	 * Only RUNNING moves on, so a cancel that came in during the work stays CANCELLED.
	 */
	private synchronized void finish(TaskState result) {
		if (state == TaskState.RUNNING) {
			state = result;
		}
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	/** The load ended without an exception and without a playlist. */
	boolean hasFailed() {
		return state == TaskState.FAILED;
	}
}

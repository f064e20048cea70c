/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the ringtone type from the extras. store then picks the shared folder for that type,
 * opens the source through open, and copies it with copy into a new media store entry. The entry's
 * uri becomes the default sound for that type. Either outcome ends in exactly one broadcast, so
 * every intent sent here gets an answer.
 */
package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the
 * given folder, a local file or a download) to the shared Ringtones, Notifications or Alarms
 * folder, adds it to the media store and hands it to RingtoneManager. Answers RINGTONE_SET, or
 * ERROR when it can't (a live stream, a missing source, no right to write the settings).
 */
public class SetRingtoneService extends IntentService {

	/**
	 * All five names below start with this prefix, which ties the extras and broadcasts to this
	 * class.
	 */
	private static final String PREFIX = "com.mellazo.anasid.afasy.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";
	/**
	 * Used as both the connect and the read timeout when open downloads a remote track.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra falls back to a ringtone; notification and alarm choose their own
		// folder and flags in store.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Changes to RINGTONE_SET only after setActualDefaultRingtoneUri returns, so a live stream
		// or any exception from store or the ringtone manager is answered with ERROR.
		String action = BROADCAST_ERROR;
		if (!item.getType().isLiveStream()) {
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
				action = BROADCAST_RINGTONE_SET;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/** Copies the track into the shared folder of the type and returns its media store uri. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The last path segment of the item's uri names the copy and supplies the extension, e.g.
		// "song.mp3" for a uri ending in /song.mp3.
		String name = new File(item.getUri()).getName();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		// Any type other than notification or alarm, the ringtone default included, goes to the
		// Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime == null ? "audio/*" : mime);
		// For each of the three known types exactly one of these flags is true, e.g. TYPE_ALARM
		// sets only IS_ALARM.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		// The source opens before the media store is touched, so a missing asset or file throws
		// here and nothing is inserted.
		InputStream in = open(item, folder);
		try {
			Uri uri;
			// From Android 10 on, the entry is created first from DISPLAY_NAME and RELATIVE_PATH,
			// and the bytes are then written through the resolver without any file path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("Not added to the media store: " + name);
				}
				copy(in, resolver.openOutputStream(uri));
			} else {
				// Before Android 10 the file is written directly into the public folder; mkdirs
				// creates that folder when it is absent.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// Any earlier row for the same path is removed before the insert, so setting the
				// same track twice leaves a single entry.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(table, values);
				if (uri == null) {
					throw new IOException("Not added to the media store: " + file);
				}
			}
			return uri;
		} finally {
			// Only the source is closed here, because copy closes the output itself.
			in.close();
		}
	}

	/**
	 * An asset is read from folder/uri in the app's assets, a remote item is downloaded with both
	 * timeouts, and anything else is treated as a local file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		String uri = item.getUri();
		if (item.isAsset()) {
			return getAssets().open(folder + "/" + uri);
		}
		if (item.isRemote()) {
			URLConnection connection = new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			return connection.getInputStream();
		}
		return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// openOutputStream may return null; turning that into an IOException makes onHandleIntent
		// answer ERROR.
		if (out == null) {
			throw new IOException("No output stream");
		}
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The output is closed even when a read or write fails; the input is left for the
			// caller to close.
			out.close();
		}
	}
}

/*
 * Runs on the IntentService worker thread. It reads the whole file named by the FILENAME extra
 * from private storage into memory, unmarshalls it into a Parcel and rebuilds an AudioCacheMap
 * through CREATOR. It then broadcasts LOADED with the map, or ERROR, and both carry the file name.
 * A missing file counts as an empty cache, not as a failure.
 */
package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME and replies LOADED with it, or
 * ERROR. A file that does not exist yet gives LOADED with an empty map, so the service takes the
 * name as its save target.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.mellazo.anasid.afasy.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.mellazo.anasid.afasy.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // getFilesDir() is the folder openFileInput reads from, so this tests the same file.
        if (!new File(getFilesDir(), filename).exists()) {
            cache = new AudioCacheMap();
        }
        else {
            final Parcel parcel = Parcel.obtain();
            try (InputStream in = openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                final byte[] data = bytes.toByteArray();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so it must go back to 0 before
                // CREATOR reads the count and the entries.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            catch (IOException | RuntimeException e) {
                // answered with ERROR
            }
            finally {
                // The Parcel is recycled on every path; after any read or parse failure, cache
                // stays null.
                parcel.recycle();
            }
        }
        // cache is null only when reading or parsing threw, and that picks ERROR.
        final Intent reply = new Intent(cache != null
                ? "com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.LOADED"
                : "com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            reply.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(reply);
    }
}

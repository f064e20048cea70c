/*
 * Runs on the IntentService worker thread. It flattens the AudioCacheMap from the AUDIO_CACHE
 * extra into a Parcel and writes the marshalled bytes to the named file in private storage,
 * replacing its old content. It then broadcasts SAVED or ERROR with the file name;
 * AudioCacheLoader reads the same format back.
 */
package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap it is given, in its Parcel form, to FILENAME in the app's private
 * storage and replies SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.mellazo.anasid.afasy.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.mellazo.anasid.afasy.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // The reply is ERROR until the write completes; an IOException skips the switch to SAVED.
        String action = "com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.ERROR";
        final Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            action = "com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.SAVED";
        }
        catch (IOException e) {
            // answered with ERROR
        }
        finally {
            // The Parcel goes back to the pool whether the write worked or not.
            parcel.recycle();
        }
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}

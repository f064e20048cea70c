/*
 * Listens for the cache loader's result broadcasts on behalf of the service it holds. A reply
 * counts only when its file name matches the service's loadingFileName, so replies for a load that
 * is no longer current are ignored. On success it swaps in the delivered cache, attaches a fresh
 * listener and records that file as the save target. Each matched outcome is re-broadcast by the
 * service and ends the loading state.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
            // Matching on loadingFileName keeps a late LOADED for some other file from replacing
            // the live cache.
            if (filename != null && filename.equals(service.loadingFileName)) {
                // The loaded file becomes the file the cache is saved back to, both by
                // queueCacheLoad before switching files and by onDestroy.
                service.queuedSaveFile = filename;
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mellazo.anasid.afasy.extra.AUDIO_CACHE");

                if (filename.equals(service.queuedLoadFile)) {
                    service.queuedLoadFile = "";
                }

                // The listener from onCreate belongs to the replaced map, so the new map needs its
                // own.
                service.cache.setListener(new ServiceCacheListener(service));

                service.broadcastLoaded(filename);

                // Clearing loadingFileName lets loadCache start this same file again, since it
                // skips a name equal to loadingFileName.
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastCancelled(filename);

                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if("com.mellazo.anasid.afasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastError();

                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}

/*
 * Listens for the cache saver's result broadcasts on behalf of the service it holds, ignoring any
 * reply whose file name differs from savingFileName. Every matched outcome (saved, cancelled or
 * error) is reported by the service and ends the saving state. It then starts any load that
 * queueCacheLoad put off until the save finished, so a switch of cache files goes save first, then
 * load.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);

                service.saving = false;
                // Clearing savingFileName lets saveCache write the same file again, since it skips
                // a name equal to savingFileName.
                service.savingFileName = "";

                // queuedLoadFile is set only when queueCacheLoad had to save first, e.g. with
                // a.dat loaded, queueCacheLoad("b.dat") saves a.dat and b.dat is loaded here once
                // SAVED arrives.
                if(service.queuedLoadFile != null && service.queuedLoadFile.length() > 0) {
                    service.loadCache(service.queuedLoadFile);
                    // Cleared even when loadCache started nothing, e.g. because that file was
                    // already loading.
                    service.queuedLoadFile = "";
                }
            }
        }
        else if("com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastCancelled(filename);

                service.saving = false;
                service.savingFileName = "";

                // A cancelled save still releases the deferred load.
                if(service.queuedLoadFile != null && service.queuedLoadFile.length() > 0) {
                    service.loadCache(service.queuedLoadFile);
                    service.queuedLoadFile = "";
                }
            }
        }
        else if("com.mellazo.anasid.afasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastError();

                service.saving = false;
                service.savingFileName = "";

                // An error also releases the deferred load, so the switch goes ahead even though
                // the current cache may not have been written.
                if(service.queuedLoadFile != null && service.queuedLoadFile.length() > 0) {
                    service.loadCache(service.queuedLoadFile);
                    service.queuedLoadFile = "";
                }
            }
        }
    }
}

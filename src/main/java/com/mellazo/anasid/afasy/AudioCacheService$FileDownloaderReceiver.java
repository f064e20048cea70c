/*
 * Mirrors the file downloader's progress into the service's cache entries and relays it as the
 * service's own broadcasts. An event is applied only when its source URI is non-empty and the
 * cache already has an entry for it, so downloads the cache does not track are ignored.
 * DOWNLOADING and DOWNLOADED are re-broadcast with the target path. CANCELLED only updates the
 * status. ERROR sets the status and then broadcasts either the downloader's message or a generic
 * error.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        String fromUri;
        String message;
        if ("com.mellazo.anasid.afasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.hasItem(fromUri)) {
                    final String filepath = intent.getStringExtra("com.mellazo.anasid.afasy.extra.TO_PATH");
                    service.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(fromUri, filepath);
                }
            }
        }

        // This if is not chained to the one above, so a DOWNLOADING action is tested again here
        // and then falls into the else branch, where it matches neither CANCELLED nor ERROR and
        // does nothing more.
        if ("com.mellazo.anasid.afasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.hasItem(fromUri)) {
                    final String filepath = intent.getStringExtra("com.mellazo.anasid.afasy.extra.TO_PATH");
                    // The item flag is raised on completion; deleteItem lowers it when the file is
                    // found missing from disk.
                    service.cache.setItemFlag(fromUri, true);
                    service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

                    // Autoplay comes back from the downloader's broadcast as it was passed in by
                    // download(), and defaults to false if it is absent.
                    final boolean autoplay = intent.getBooleanExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, filepath, autoplay);
                }
            }
        }
        else
        {
            if ("com.mellazo.anasid.afasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.hasItem(fromUri)) {
                        // Nothing is re-broadcast directly for a cancel; the status change is all
                        // this receiver records.
                        service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            }
            else if("com.mellazo.anasid.afasy.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mellazo.anasid.afasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (service.cache.hasItem(fromUri)) {
                        service.cache.setItemStatus(fromUri, CacheState.ERROR);
                        message = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
                        // A missing or empty message falls back to broadcastError, whose FILE
                        // extra is an empty string; otherwise broadcastFileError carries the
                        // message in FILE.
                        if (message != null && message.length() > 0) {
                            service.broadcastFileError(message);
                        }
                        else {
                            service.broadcastError();
                        }
                    }
                }
            }
        }
    }
}

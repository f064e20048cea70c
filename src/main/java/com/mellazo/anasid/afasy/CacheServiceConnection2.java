package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and loads its saved cache file.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio38530 player;

    CacheServiceConnection2(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.player.cacheServiceBound = true;
        // The cache is loaded from its file on every connection, after the current one is saved.
        this.player.audioCacheService.queueCacheLoad("Audio38530_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // On disconnect the flag is cleared and the player's cache-store field is cleared.
        this.player.cacheServiceBound = false;
        this.player.cacheStore = null;
    }
}

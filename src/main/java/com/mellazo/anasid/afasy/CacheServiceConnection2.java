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
        this.player.serviceStarted = true;
        // The cache is loaded from its file on every connection.
        this.player.audioCacheService.loadCache("Audio38530_cache.dat");
        Audio38530.access$4600();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // On disconnect the flag is cleared and access$7400 is called on the player.
        this.player.serviceStarted = false;
        Audio38530.access$7400(this.player);
        Audio38530.access$4600();
    }
}

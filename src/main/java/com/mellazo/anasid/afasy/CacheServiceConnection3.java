/*
 * Links Audio38531 to the cache service: on connect it stores the service, sets cacheServiceBound
 * and queues loading of that activity's cache file. On disconnect it clears the flag and calls
 * Audio38531.clearCacheStore.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for Audio38531 activity.
 */
final class CacheServiceConnection3 implements ServiceConnection {
    final Audio38531 player;

    CacheServiceConnection3(Audio38531 audio) {
        player = audio;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.cacheServiceBound = false;
        Audio38531.clearCacheStore(player);
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        player.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
        // cacheServiceBound is true only between connect and disconnect.
        player.cacheServiceBound = true;
        player.cacheService.queueCacheLoad("Audio38531_cache.dat");
    }
}

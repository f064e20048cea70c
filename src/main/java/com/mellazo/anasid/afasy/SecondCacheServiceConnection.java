/*
 * Binds Audio38532 to the cache service: on connect it stores the service, sets cacheServiceBound
 * and queues loading of that activity's cache file. On disconnect it clears the flag and drops the
 * cacheStore reference.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection implements ServiceConnection 
{
    final Audio38532 player;

    SecondCacheServiceConnection(Audio38532 audio) {
        player = audio;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.cacheServiceBound = false;
        player.cacheStore = null;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        player.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        player.cacheServiceBound = true;
        player.cacheService.queueCacheLoad("Audio38532_cache.dat");
    }
}

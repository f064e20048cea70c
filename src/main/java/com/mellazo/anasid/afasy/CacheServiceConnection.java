/*
 * Binds Audio38392 to the cache service: on connect it stores the service, marks it bound and
 * queues loading of this activity's cache file; on disconnect it clears the bound flag and
 * cacheStore.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio38392 audio;

    CacheServiceConnection(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.cacheServiceBound = true;
        audio.cacheService.queueCacheLoad("Audio38392_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audio.cacheServiceBound = false;
        audio.cacheStore = null;
    }
}

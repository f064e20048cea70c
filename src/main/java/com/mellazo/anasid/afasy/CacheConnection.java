/*
 * Connects an Audio38391 activity to the cache service: on connect it stores the service, sets
 * cacheReady and queues a cache file load; on disconnect it clears cacheReady and the held
 * cacheStore.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the cache service and loads this activity's cache file.
final class CacheConnection implements ServiceConnection {
    final Audio38391 audio;

    CacheConnection(Audio38391 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service){
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
        // ClassCastException.
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.cacheReady = true;
        // The file name joins the literal prefix and suffix, giving "Audio38391_cache.dat".
        audio.audioCacheService.queueCacheLoad("Audio38391".concat("_cache.dat"));
    }

    @Override
    public final void onServiceDisconnected(ComponentName className){
        audio.cacheReady = false;
        audio.cacheStore = null;
    }

}

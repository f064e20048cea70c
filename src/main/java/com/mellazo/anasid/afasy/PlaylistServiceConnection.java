/*
 * Connects an Audio38390 activity to the cache service: on connect it stores the service, sets
 * connected and queues a cache file load; on disconnect it clears connected and the held
 * cacheStore.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the cache service and loads this activity's cache file.
final class PlaylistServiceConnection implements ServiceConnection {
    final Audio38390 audio;

    PlaylistServiceConnection(Audio38390 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service){
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
        // ClassCastException.
        audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.connected = true;
        // The file name joins the literal prefix and suffix, giving "Audio38390_cache.dat".
        audio.cacheService.queueCacheLoad("Audio38390".concat("_cache.dat"));
    }

    @Override
    public final void onServiceDisconnected(ComponentName className){
        audio.connected = false;
        audio.cacheStore = null;
    }

}

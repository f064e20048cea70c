/*
 * Connects the activity to the cache service. On connect it stores the service taken from the
 * binder, marks it bound and queues a load of a named cache file. On disconnect it clears the
 * bound flag and the cache store reference.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {

   final Audio38532 mAudio;

   CacheServiceConnection4(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public void onServiceConnected(final ComponentName name,
         final IBinder service) {
      mAudio.cacheService = (AudioCacheService) ((ServiceBinder) service)
         .getService();
      mAudio.cacheServiceBound = true;
      mAudio.cacheService.queueCacheLoad("Audio38534_cache.dat");
   }

   @Override
   public void onServiceDisconnected(final ComponentName name) {
      mAudio.cacheServiceBound = false;
      mAudio.cacheStore = null;
   }
}

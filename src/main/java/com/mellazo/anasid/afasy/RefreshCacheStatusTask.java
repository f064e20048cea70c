/*
 * Background task that brings the cache service's per-item state in line with the playlist and the
 * playback service. doInBackground walks the playlist items: it clears held flags that the
 * cellular setting or a missing cached file no longer allow, re-issues queued downloads, stops
 * stale playing or streaming states, and marks the current item as streaming, playing or paused.
 * It returns whether it made any change; onPostExecute then notifies the list adapter, unless the
 * task was cancelled. mAudio must be assigned before execute.
 */
package com.mellazo.anasid.afasy;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheStatusTask extends AsyncTask {

   /**
    * Set by the creator, since no constructor takes it; doInBackground and onPostExecute read it
    * without a null check.
    */
   Audio38532 mAudio;

   @Override
   protected final Object doInBackground(final Object[] params) {
      boolean hasUpdates = false;

      // Without a playlist or a cache service there is nothing to reconcile, so the result is
      // false.
      if (mAudio.playlist == null || mAudio.cacheService == null) {
         return new Boolean(hasUpdates);
      }

      // The settings are read once per run, so every item is judged against the same values.
      final boolean cellularEnabled = NetworkUtils.isCellularEnabled();
      final boolean autoCacheEnabled = NetworkUtils.isAutoCacheEnabled();

      if (mAudio.audioService != null) {
         final boolean isCurrentPlaylist = mAudio.playlist.isSameAs(mAudio.audioService
            .getPlaylist());
         // When the shown playlist is not the service's, the empty item stands in, so no item
         // counts as current.
         final AudioItem currentItem = isCurrentPlaylist ? mAudio.audioService.getCurrentItem()
            : AudioItem.empty();

         final int playlistCount = mAudio.playlist.size();

         // The loop checks for cancellation before each item; changes already made stay in place.
         for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            final AudioItem item = mAudio.playlist.getItem(i);

            if (item == null) {
               continue;
            }

            final String source = item.getUri();
            final boolean isCurrentItem = AudioItem.isSame(item, currentItem);

            if (mAudio.cacheService.hasItem(source)) {
               final CacheItem cacheItem = mAudio.cacheService.getCacheItem(source);

               // Held flags are cleared when cellular use is off or when the cached file is missing.
               if (cacheItem.isCaching()
                     && (!cellularEnabled || !Audio38532.isTrackCached(mAudio, source))) {
                  mAudio.cacheService.setItemFlag(source, false);
                  hasUpdates = true;
               }

               final CacheState cacheState = cacheItem.getState();

               // When automatic caching is allowed, a queued downloadable item that is not a live
               // stream has its download issued again, which may change its state.
               if (autoCacheEnabled && cacheState == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.getType().isLiveStream()) {
                     mAudio.cacheService.download(item.getUri(), false, false);
                     hasUpdates = true;
                  }
               } else if (cacheState == CacheState.PLAYING
                     || cacheState == CacheState.STREAMING) {
                  // A playing or streaming state is kept only for the current item of the
                  // service's playlist: if track 2 was streaming and track 3 is now current, track
                  // 2 becomes STOPPED.
                  if (!isCurrentPlaylist || !isCurrentItem) {
                     mAudio.cacheService.setItemStatus(source, CacheState.STOPPED);
                     hasUpdates = true;
                  }
               }
            }

            // The current item is marked even when it has no cache entry; a service that is
            // neither playing nor paused leaves it unchanged.
            if (isCurrentPlaylist && isCurrentItem) {
               if (mAudio.audioService.isPlaying()) {
                  if (mAudio.audioService.isStreaming()) {
                     mAudio.cacheService.setItemStatus(source, CacheState.STREAMING);
                     hasUpdates = true;
                  } else {
                     mAudio.cacheService.setItemStatus(source, CacheState.PLAYING);
                     hasUpdates = true;
                  }
               } else if (mAudio.audioService.isPaused()) {
                  mAudio.cacheService.setItemStatus(source, CacheState.PAUSED);
                  hasUpdates = true;
               }
            }
         }
      } else {
         // With no audio service bound, only held flags are reconciled.
         final int playlistCount = mAudio.playlist.size();

         for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            final AudioItem item = mAudio.playlist.getItem(i);

            if (item == null) {
               continue;
            }

            final String source = item.getUri();

            if (mAudio.cacheService.hasItem(source)) {
               final CacheItem cacheItem = mAudio.cacheService.getCacheItem(source);

               if (cacheItem.isCaching()
                     && (!cellularEnabled || !Audio38532.isTrackCached(mAudio, source))) {
                  mAudio.cacheService.setItemFlag(source, false);
                  hasUpdates = true;
               }
            }
         }
      }
      // The raw AsyncTask passes results as Object, so the flag is boxed.
      return new Boolean(hasUpdates);
   }

   @Override
   protected final void onPostExecute(final Object result) {
      final boolean hasUpdates = ((Boolean) result).booleanValue();

      // onPostExecute runs on the UI thread, so the adapter is notified on the thread that owns
      // the list.
      if (!isCancelled() && hasUpdates) {
         final BaseAdapter adapter = (BaseAdapter) mAudio.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Does nothing, so a cancelled task ends without refreshing the adapter.
    */
   @Override
   protected final void onCancelled() {
   }
}

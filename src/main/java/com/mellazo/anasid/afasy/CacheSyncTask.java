/*
 * Runs in the background over the activity's playlist and brings each item's cache record in line
 * with the network settings and the audio service's playback, then asks the list to redraw if
 * anything changed. doInBackground reads player.playlist, player.cacheService and
 * player.audioService, which the service connections set. With the audio service bound it clears
 * stale marks, issues queued downloads again, stops stale playing entries and sets the current
 * item's state; without it, only marks are cleared. The loops check isCancelled before each item,
 * and onPostExecute skips the redraw after cancellation.
 */
package com.mellazo.anasid.afasy;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask to sync playlist cache status.
 */
final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist, services and list adapter are read; it must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    Audio38531 player;

    @Override
    protected final Object doInBackground(Object... params) {
        // Start cache sync
        boolean cellularEnabled = false;
        boolean autoCacheEnabled = false;
        boolean hasUpdates = false;
        // If either the playlist or the cache service is null, nothing is touched and the result
        // is false.
        if (player.playlist == null || player.cacheService == null) {
            if (player.playlist != null) {
                hasUpdates = false;
            }
        } else {
            // The two network flags are read once per run, not per item.
            cellularEnabled = NetworkUtils.isCellularEnabled();
            autoCacheEnabled = NetworkUtils.isAutoCacheEnabled();

            if (player.audioService != null) {
                // Playback state from the service is applied only when the service holds the same
                // playlist as this activity.
                boolean samePlaylist = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem currentItem;
                if (samePlaylist) {
                    currentItem = player.audioService.getCurrentItem();
                } else {
                    // With a different playlist the empty item stands in for the current one; the
                    // current-item branch below also requires samePlaylist.
                    currentItem = AudioItem.empty();
                }

                int itemCount = player.playlist.size();
                hasUpdates = false;

                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);

                    if (item != null) {
                        String itemId = item.getUri();
                        boolean isCurrentItem = AudioItem.isSame(item, currentItem);

                        // Items without a cache record skip the reset, download and stop steps,
                        // but they can still get their current-item state below.
                        if (player.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = player.cacheService.getCacheItem(itemId);
                            // A mark is cleared unless cellular use is enabled and the cached file
                            // exists; for example a marked, cached item keeps its mark when
                            // cellular use is on but loses it when off.
                            boolean reset = cacheItem.isCaching() && !(cellularEnabled && Audio38531.isCached(player, itemId));
                            if (reset) {
                                player.cacheService.setItemFlag(itemId, false);
                                hasUpdates = true;
                            }

                            CacheState state = cacheItem.getState();
                            // When automatic caching is allowed, a queued downloadable item that is
                            // not a live stream has its download issued again.
                            if (autoCacheEnabled && state == CacheState.QUEUED) {
                                boolean download = item.isDownloadable() && !item.getType().isLiveStream();
                                if (download) {
                                    player.cacheService.download(item.getUri(), false, false);
                                    hasUpdates = true;
                                }
                            } else {
                                // Reached when automatic caching is off or the state is not
                                // QUEUED, so a QUEUED item is never stopped here.
                                boolean stopPlayback = state == CacheState.PLAYING || state == CacheState.STREAMING;
                                if (stopPlayback) {
                                    // Only the service's current item may stay playing
                                    boolean stop = !samePlaylist || !isCurrentItem;
                                    if (stop) {
                                        player.cacheService.setItemStatus(itemId, CacheState.STOPPED);
                                        hasUpdates = true;
                                    }
                                }
                            }
                        }

                        // Set cache state of the current item to streaming, playing or paused
                        if (samePlaylist && isCurrentItem) {
                            // A current item that is neither playing nor paused keeps whatever
                            // state it had.
                            boolean isPlaying = player.audioService.isPlaying();
                            if (isPlaying) {
                                if (player.audioService.isStreaming()) {
                                    player.cacheService.setItemStatus(itemId, CacheState.STREAMING);
                                    hasUpdates = true;
                                } else {
                                    player.cacheService.setItemStatus(itemId, CacheState.PLAYING);
                                    hasUpdates = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.cacheService.setItemStatus(itemId, CacheState.PAUSED);
                                hasUpdates = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service bound, only clear marks
                int itemCount = player.playlist.size();
                hasUpdates = false;

                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);

                    if (item != null) {
                        String itemId = item.getUri();
                        if (player.cacheService.hasItem(itemId)) {
                            boolean caching = player.cacheService.getCacheItem(itemId).isCaching();
                            // The rule matches the bound case; for example, with cellular use off
                            // every marked item is cleared.
                            boolean reset = caching && !(cellularEnabled && Audio38531.isCached(player, itemId));
                            if (reset) {
                                player.cacheService.setItemFlag(itemId, false);
                                hasUpdates = true;
                            }
                        }
                    }
                }
            }
        }

        // The Boolean reaches onPostExecute on the UI thread.
        return new Boolean(hasUpdates);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refresh = (Boolean) result;

        // Redraw the list if any cache state changed
        if (!isCancelled() && refresh) {
            // The adapter is cast to BaseAdapter so notifyDataSetChanged can be called; a null
            // adapter skips the redraw.
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelling undoes nothing: changes already made to the cache service stay.
     */
    @Override
    protected final void onCancelled() {
    }
}

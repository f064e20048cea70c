package com.mellazo.anasid.afasy;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask to sync playlist cache status.
 */
final class CacheSyncTask extends AsyncTask {
    Audio38531 player;

    /**
     * Returns true when any cache item's mark or state changed, so the list needs redrawing.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        // Start cache sync
        boolean clearQueued = false;
        boolean clearRestricted = false;
        boolean clearUncached = false;
        // Without both a playlist and a cache service nothing is changed and false is returned.
        if (player.playlist == null || player.cacheService == null) {
            if (player.playlist != null) {
                AudioCacheService cache = player.cacheService;
                clearUncached = false;
            }
        } else {
            // Connection and Wi-Fi state are read once per run, not per item.
            clearQueued = NetworkUtils.isConnected();
            clearRestricted = NetworkUtils.isWifi();

            if (player.audioService != null) {
                // Only when the service plays this same playlist can one of its items be the
                // current one; otherwise an empty item is matched, which no entry should equal.
                boolean samePlaylist = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem newQueue;
                if (samePlaylist) {
                    newQueue = player.audioService.getCurrentItem();
                } else {
                    newQueue = AudioItem.empty();
                }

                int itemCount = player.playlist.size();
                clearUncached = false;

                // The loop checks cancellation per item, so a cancelled sync can leave the list
                // partly updated.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);

                    if (item != null) {
                        String itemId = item.getId();
                        boolean refreshNotifications = item.matches(newQueue);

                        if (player.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = player.cacheService.getItem(itemId);
                            // A mark is cleared unless the device is connected and the item is
                            // protected; for example a marked, protected item keeps its mark when
                            // online but loses it when offline.
                            boolean reset = cacheItem.isMarked() && (clearQueued && Audio38531.isItemProtected(player, itemId) ? 0 : 1) != 0;
                            if (reset) {
                                player.cacheService.setMarked(itemId, false);
                                clearUncached = true;
                            }

                            CacheState state = cacheItem.getState();
                            // On Wi-Fi, a queued downloadable item whose file does not yet exist
                            // is removed from the queue.
                            if (clearRestricted && state == CacheState.QUEUED) {
                                boolean download = item.isDownloadable() && !item.getFile().exists();
                                if (download) {
                                    player.cacheService.dequeue(item.getId(), false, false);
                                }
                            } else {
                                // Any other item shown as playing or streaming is set to stopped
                                // unless it is the service's current item.
                                boolean stopPlayback = state == CacheState.PLAYING || state == CacheState.STREAMING;
                                if (stopPlayback) {
                                    // Only the service's current item may stay playing
                                    boolean stop = !samePlaylist || !refreshNotifications;
                                    if (stop) {
                                        player.cacheService.setState(itemId, CacheState.STOPPED);
                                        clearUncached = true;
                                    }
                                }
                            }
                        }

                        // Set cache state of the current item to streaming, playing or paused
                        if (samePlaylist && refreshNotifications) {
                            boolean isPlaying = player.audioService.isPlaying();
                            if (isPlaying) {
                                // Streaming is checked first; a playing item that streams is never
                                // marked plain playing.
                                if (player.audioService.isStreaming()) {
                                    player.cacheService.setState(itemId, CacheState.STREAMING);
                                    clearUncached = true;
                                } else {
                                    player.cacheService.setState(itemId, CacheState.PLAYING);
                                    clearUncached = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.cacheService.setState(itemId, CacheState.PAUSED);
                                clearUncached = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service bound, only clear marks
                int itemCount = player.playlist.size();
                clearUncached = false;

                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = player.playlist.get(i);

                    if (item != null) {
                        String itemId = item.getId();
                        if (player.cacheService.hasItem(itemId)) {
                            boolean refreshRequired2 = player.cacheService.getItem(itemId).isMarked();
                            boolean reset = refreshRequired2 && (clearQueued && Audio38531.isItemProtected(player, itemId) ? 0 : 1) != 0;
                            if (reset) {
                                player.cacheService.setMarked(itemId, false);
                                clearUncached = true;
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(clearUncached);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refresh = (Boolean) result;

        // Redraw the list if any cache state changed
        if (!isCancelled() && refresh) {
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}

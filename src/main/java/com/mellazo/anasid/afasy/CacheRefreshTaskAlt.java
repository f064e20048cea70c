/*
 * Runs the same cache reconciliation for Audio38392 on a background thread, using its cacheService
 * field and isTrackCached check. doInBackground visits each playlist item. It clears pinning that
 * should not stay, issues queued downloads again, and resets PLAYING or STREAMING states on tracks
 * the service is not playing. It then writes the true state of the service's current track. With
 * no audio service bound, it only clears pinning. onPostExecute receives the Boolean result and
 * notifies the list adapter when something changed and the task was not cancelled.
 */
package com.mellazo.anasid.afasy;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskAlt extends AsyncTask<Object, Void, Object> {
    /**
     * Must be set before execute, because doInBackground uses it without a null check.
     */
    Audio38392 audio;

    @Override
    protected Object doInBackground(Object... params) {
        boolean changed = false;

        // With no playlist or no cache service, nothing is reconciled and the result is false.
        if(audio.playlist == null || audio.cacheService == null) {
            if(audio.playlist != null) {
                final AudioCacheService cache = audio.cacheService;
            }
        }
        else {
            // Read once up front, so every item in this pass is judged against the same settings.
            final boolean cacheEnabled = NetworkUtils.isCellularEnabled();
            final boolean autoCache = NetworkUtils.isAutoCacheEnabled();

            // Only a bound service can name a current track; without one, the else branch below
            // limits the pass to unpinning.
            if(audio.audioService != null) {
                AudioItem currentItem;

                final boolean playlistLoaded = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                if(playlistLoaded) {
                    // The service is running with the current playlist. Get the current track.
                    currentItem = audio.audioService.getCurrentItem();
                }
                else {
                    // The service is not running the current playlist. Use an empty item as the current track.
                    currentItem = AudioItem.empty();
                }

                // The count is fixed at the start, so items added while the task runs are not
                // visited.
                int count = audio.playlist.size();
                for(int i = 0; i < count; i++) {
                    // Cancellation is polled before each item; a cancelled task skips
                    // onPostExecute, but cache changes already made remain.
                    if(isCancelled()) {
                        break;
                    }

                    final AudioItem item = audio.playlist.getItem(i);
                    if(item != null) {
                        // The URI is the cache key used in every cache service call for this item.
                        final String itemID = item.getUri();
                        final boolean isCurrentItem = AudioItem.isSame(item, currentItem);

                        // The fix-ups apply only to tracks the cache service already holds, while
                        // the current-track update further down runs for any item.
                        if(audio.cacheService.hasItem(itemID) == true) {
                            final CacheItem cacheItem = audio.cacheService.getCacheItem(itemID);

                            // Clear local pinning (if any).
                            if(cacheItem.isCaching() == true) {
                                boolean clearLocal = false;

                                // Example: with the cellular setting on and isTrackCached false,
                                // the flag is cleared and changed becomes true.
                                if(cacheEnabled == false) {
                                    clearLocal = true;
                                }
                                else if(audio.isTrackCached(itemID) == false) {
                                    clearLocal = true;
                                }

                                if(clearLocal) {
                                    audio.cacheService.setItemFlag(itemID, false);
                                    changed = true;
                                }
                            }

                            // Fix-up cache states. Queued tracks may be dequeued, while stale states may be cleared.
                            final CacheState cacheState = cacheItem.getState();

                            // Only queued downloadable tracks that are not live streams get their
                            // download issued again; the others are left as they are.
                            if(autoCache == true && cacheState == CacheState.QUEUED) {
                                if(item.isDownloadable() == false) {}
                                else {
                                    // Issue the queued download again.
                                    if(item.getType().isLiveStream() == false) {
                                        // Changed is set as soon as the download is requested.
                                        audio.cacheService.download(item.getUri(), false, false);
                                        changed = true;
                                    }
                                }
                            }
                            else if(cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Example: a STREAMING track that is not the service's current
                                // item, or any such track while another playlist is loaded,
                                // becomes STOPPED.
                                boolean fixState = false;

                                if(playlistLoaded == false) {
                                    // The service is not running the current playlist, the state is bogus.
                                    fixState = true;
                                }
                                else if(isCurrentItem == false) {
                                    // The service is not running the current track, the state is bogus.
                                    fixState = true;
                                }

                                if(fixState == true) {
                                    audio.cacheService.setItemStatus(itemID, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Comes after the fix-ups, so the current track's status is written last.
                        // Playing or paused always sets changed, so the list is refreshed after
                        // each pass while the service plays or pauses.
                        if(playlistLoaded && isCurrentItem) {
                            // This is the current service item. Decide the state.
                            if(audio.audioService.isPlaying() == true) {
                                // Check if the item is streaming.
                                if(audio.audioService.isStreaming() == true) {
                                    // The item is streaming.
                                    audio.cacheService.setItemStatus(itemID, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    // The item is playing.
                                    audio.cacheService.setItemStatus(itemID, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if(audio.audioService.isPaused() == true) {
                                // The item is paused.
                                audio.cacheService.setItemStatus(itemID, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } // End of - if(audio.audioService != null)
            else {
                // No service means no current track, so only pinning is cleared and states stay as
                // they are.
                int count = audio.playlist.size();
                for(int i = 0; i < count; i++) {
                    if(isCancelled()) {
                        break;
                    }

                    final AudioItem item = audio.playlist.getItem(i);
                    if(item != null) {
                        final String itemID = item.getUri();
                        if(audio.cacheService.hasItem(itemID) == true) {
                            final CacheItem cacheItem = audio.cacheService.getCacheItem(itemID);

                            // Clear local pinning (if any).
                            if(cacheItem.isCaching() == true) {
                                boolean clearLocal = false;

                                if(cacheEnabled == false) {
                                    clearLocal = true;
                                }
                                else if(audio.isTrackCached(itemID) == false) {
                                    clearLocal = true;
                                }

                                if(clearLocal) {
                                    audio.cacheService.setItemFlag(itemID, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Always a Boolean, which onPostExecute casts without checking.
        return(new Boolean(changed));
    }

    @Override
    protected void onPostExecute(Object changedValue) {
        boolean valueChanged = ((Boolean)changedValue).booleanValue();

        // Refreshes only when the task ran to completion and at least one record changed.
        if(this.isCancelled() == false && valueChanged == true) {
            // Synchronize the list with the playlist.
            final BaseAdapter playlistAdapter = (BaseAdapter)audio.getListAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A cancelled pass triggers no redraw, so its partial changes show only on a later refresh.
     */
    @Override
    protected void onCancelled() {
        // Not implemented.
    }
}

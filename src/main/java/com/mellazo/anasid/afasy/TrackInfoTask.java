/*
 * Syncs per-item cache state with the Audio38390 playlist and playback service on a worker thread.
 * doInBackground walks every playlist item: it clears caching flags unless cellular is enabled and
 * the audio is already cached, starts auto-cache downloads for queued items, stops stale playing
 * or streaming marks, and marks the service's current item as playing, streaming or paused. It
 * returns true if anything was written, and onPostExecute then asks the list adapter to redraw.
 * The activity's fields are read from the worker thread while the task runs.
 */
package com.mellazo.anasid.afasy;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Background task that updates cache flags and state for the current playlist.
// Returns whether the list needs to be refreshed.
final class TrackInfoTask extends AsyncTask {
    /**
     * Set by the caller before execute; there is no constructor, and doInBackground dereferences
     * it at once.
     */
    Audio38390 audio;

    @Override
    protected final Object doInBackground(Object[] params){
        boolean changed = false;

        if (audio.playlist != null && audio.cacheService != null) {
            boolean cellularEnabled = NetworkUtils.isCellularEnabled();
            boolean autoCacheEnabled = NetworkUtils.isAutoCacheEnabled();

            if (audio.audioService != null) {
                Playlist sPlaylist = audio.audioService.getPlaylist();
                boolean playlistMatch = audio.playlist.isSameAs(sPlaylist);
                // When the service holds another playlist, the stop branch below fires for every
                // item marked playing or streaming, and no current-item mark is written.
                AudioItem playItem = playlistMatch ? audio.audioService.getCurrentItem() : AudioItem.empty();

                // The size is read once and isCancelled is checked on each step, so a cancel ends
                // the walk early.
                for (int i = 0, playlistSize = audio.playlist.size(); i < playlistSize && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item == null) continue;

                    String key = item.getUri();
                    boolean match = AudioItem.isSame(item, playItem);

                    if (audio.cacheService.hasItem(key)) {
                        CacheItem cItem = audio.cacheService.getCacheItem(key);
                        if (cItem.isCaching()) {
                            // A caching item keeps its flag only when cellular is enabled and its
                            // audio is cached, e.g. with cellular off every caching item is
                            // cleared.
                            boolean protect = cellularEnabled && audio.isAudioInCache(key);
                            if (!protect) {
                                audio.cacheService.setItemFlag(key, false);
                                changed = true;
                            }
                        }

                        CacheState sState = cItem.getState();
                        // Downloads start only for queued, downloadable, non-live items; with
                        // auto-cache off, queued items reach the else-if, which matches only
                        // PLAYING or STREAMING, so they are left alone.
                        if (autoCacheEnabled && sState == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getType().isLiveStream()) {
                                audio.cacheService.download(item.getUri(), false, false);
                                changed = true;
                            }
                        } else if ((sState == CacheState.PLAYING || sState == CacheState.STREAMING) && (!playlistMatch || !match)) {
                            // A playing or streaming mark on any item other than the service's
                            // current one is reset to STOPPED.
                            audio.cacheService.setItemStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current item is never stopped above, so it ends with the live state; if
                    // the service neither plays nor pauses, no mark is written.
                    if (playlistMatch && match) {
                        // These writes happen on every run while the service plays or pauses, so
                        // changed is true and the list redraws after each such run.
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                audio.cacheService.setItemStatus(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                audio.cacheService.setItemStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audio.audioService.isPaused()) {
                            audio.cacheService.setItemStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the caching flags are checked, and play states
                // stay as they are.
                for (int i = 0, playlistSize = audio.playlist.size(); i < playlistSize && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item == null) continue;

                    String key = item.getUri();
                    if (audio.cacheService.hasItem(key)) {
                        CacheItem cItem = audio.cacheService.getCacheItem(key);
                        if (cItem.isCaching()) {
                            boolean protect = cellularEnabled && audio.isAudioInCache(key);
                            if (!protect) {
                                audio.cacheService.setItemFlag(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        // Boxed because the raw AsyncTask passes its result as Object.
        return Boolean.valueOf(changed);
    }

    /**
     * Nothing to undo: AsyncTask calls onCancelled instead of onPostExecute for a cancelled task.
     */
    @Override
    protected final void onCancelled(){

    }

    @Override
    protected final void onPostExecute(Object result){
        Boolean changed = (Boolean)result;
        // The redraw happens only when some flag or state was written, and needs a BaseAdapter set
        // on the list.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter pAdapter = (BaseAdapter)audio.getListAdapter();
            if (pAdapter != null) {
                pAdapter.notifyDataSetChanged();
            }
        }
    }
}

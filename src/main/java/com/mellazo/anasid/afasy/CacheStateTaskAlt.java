/*
 * Runs in the background to match per-track cache flags and states to what is playing, then
 * redraws the list when something was written. doInBackground reads the player's playlist and
 * audioCacheService and, if audioService is bound, that service's playlist and current item. It
 * writes changes back through the cache service. The returned Boolean goes to onPostExecute on the
 * UI thread, which calls notifyDataSetChanged only when it is true. player is not set by the
 * constructor and must be assigned before execute.
 */
package com.mellazo.anasid.afasy;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTaskAlt extends AsyncTask {
    Audio38530 player;

    CacheStateTaskAlt() {
    }

    @Override
    protected final Boolean doInBackground(Object[] params) {
        boolean updateList = false;
        // A missing playlist or cache service ends the run at once with no redraw.
        if (this.player.playlist == null || this.player.audioCacheService == null) {
            if (this.player.playlist != null) {
                AudioCacheService cacheService = this.player.audioCacheService;
            }
            return new Boolean(false);
        }
        // Read once per run, so all items are checked against the same two settings.
        boolean cellularIsEnabled = NetworkUtils.isCellularEnabled();
        boolean streamOnCellular = NetworkUtils.isAutoCacheEnabled();
        // With no playback service bound, only the caching flag is cleared, in the else branch
        // below.
        if (this.player.audioService != null) {
            boolean playlistIsLoaded = this.player.playlist.isSameAs(this.player.audioService.getPlaylist());
            AudioItem audioItem = playlistIsLoaded ? this.player.audioService.getCurrentItem() : AudioItem.empty();
            int size = this.player.playlist.size();
            // The loop bound is fixed before the walk, and a cancelled task stops before the next
            // item.
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem playlistItem = this.player.playlist.getItem(i);
                if (playlistItem != null) {
                    String path = playlistItem.getUri();
                    boolean playlistItemIsLoaded = AudioItem.isSame(playlistItem, audioItem);
                    if (this.player.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = this.player.audioCacheService.getCacheItem(path);
                        // Caching is switched off unless cellular is enabled and the cached file
                        // exists for the path.
                        if (cacheItem.isCaching() && (!cellularIsEnabled || !this.player.isTrackCached(path))) {
                            this.player.audioCacheService.setItemFlag(path, false);
                            updateList = true;
                        }
                        CacheState cacheState = cacheItem.getState();
                        // Only with auto-cache on are QUEUED entries passed to download again.
                        // Every other entry marked PLAYING or STREAMING becomes STOPPED unless it
                        // is the service's current item from this same playlist. For example, a
                        // QUEUED entry with auto-cache off lands in the first branch and stays
                        // QUEUED.
                        if (!streamOnCellular || cacheState != CacheState.QUEUED) {
                            if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistIsLoaded || !playlistItemIsLoaded)) {
                                this.player.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                                updateList = true;
                            }
                        } else if (playlistItem.isDownloadable() && !playlistItem.getType().isLiveStream()) {
                            // Only downloadable items that are not live streams are queued again.
                            this.player.audioCacheService.download(playlistItem.getUri(), false, false);
                            updateList = true;
                        }
                    }
                    // The live item's state is written from the service: STREAMING or PLAYING
                    // while playing, PAUSED when paused. Each write sets updateList, so the list
                    // is redrawn on every run during playback or pause.
                    if (playlistIsLoaded && playlistItemIsLoaded) {
                        if (this.player.audioService.isPlaying()) {
                            if (this.player.audioService.isStreaming()) {
                                this.player.audioCacheService.setItemStatus(path, CacheState.STREAMING);
                                updateList = true;
                            } else {
                                this.player.audioCacheService.setItemStatus(path, CacheState.PLAYING);
                                updateList = true;
                            }
                        } else if (this.player.audioService.isPaused()) {
                            this.player.audioCacheService.setItemStatus(path, CacheState.PAUSED);
                            updateList = true;
                        }
                    }
                }
            }
        } else {
            int size = this.player.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem playlistItem = this.player.playlist.getItem(i);
                if (playlistItem != null) {
                    String path = playlistItem.getUri();
                    if (this.player.audioCacheService.hasItem(path) && this.player.audioCacheService.getCacheItem(path).isCaching() && (!cellularIsEnabled || !this.player.isTrackCached(path))) {
                        this.player.audioCacheService.setItemFlag(path, false);
                        updateList = true;
                    }
                }
            }
        }
        return new Boolean(updateList);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean updateList = (Boolean) obj;
        // Since onCancelled does nothing, a cancelled task leaves the list as it is.
        if (!isCancelled() && updateList.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

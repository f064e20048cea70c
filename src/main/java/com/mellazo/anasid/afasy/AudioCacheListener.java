package com.mellazo.anasid.afasy;

/**
 * Told when the state of a cache entry changes.
 */
public interface AudioCacheListener {
    /**
     * key names the entry whose state just became state.
     */
    void onStatusChanged(String key, CacheState state);
}

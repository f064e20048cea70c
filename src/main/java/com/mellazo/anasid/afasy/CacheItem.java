package com.mellazo.anasid.afasy;

/**
 * One entry of the audio cache. The flag is set while the downloaded file is held locally.
 * AudioCacheMap changes the fields under its own lock.
 */
public class CacheItem {
    CacheState state = CacheState.NONE;
    boolean caching;
    int progress;
    /**
     * "" rather than null, so getItemName and writeToParcel always get a string.
     */
    String path = "";

    /** An entry that is not in the cache: NONE, flag off, progress 0, no path. */
    public static CacheItem empty() {
        // A new object on each call, so a caller changing its fields affects no other caller.
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    public boolean isCaching() {
        return caching;
    }
}

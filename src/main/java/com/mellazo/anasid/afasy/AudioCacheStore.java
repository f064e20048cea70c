package com.mellazo.anasid.afasy;

/**
 * The audio cache index, keyed by the track's URI. AudioCacheMap holds it; AudioCacheService
 * forwards every call to its map.
 */
public interface AudioCacheStore {
    /**
     * AudioCacheMap never returns null here; an unknown key gets an empty item.
     */
    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheState state);

    void setItemStatus(String key, CacheState state);

    void setItemPath(String key, String path);

    void setItemFlag(String key, boolean flag);

    boolean hasItem(String key);

    boolean isCached(String key);

    CacheState getItemStatus(String key);

    String getItemPath(String key);

    String getItemName(String key);

    /**
     * Only picks a free name; no file is created.
     */
    String createItemPath(String key);
}

package com.mellazo.anasid.afasy;

/**
 * Result of a FileDeleteTask for one cache entry: once the file is gone the entry is no longer
 * held locally and goes back to READY; otherwise an error is broadcast.
 */
final class ItemDeleteCallback {
    private final AudioCacheService service;
    private final String filename;
    private final String path;

    ItemDeleteCallback(final AudioCacheService service, final String filename, final String path) {
        this.service = service;
        this.filename = filename;
        this.path = path;
    }

    void onDeleted(final boolean deleted) {
        if (deleted) {
            // The flag is cleared before the status, so a listener told of READY already sees
            // isCached() false.
            service.setItemFlag(filename, false);
            service.setItemStatus(filename, CacheState.READY);
            // Broadcast only after the entry has been updated.
            service.broadcastDeleted(filename, path);
        }
        else {
            // On failure the entry keeps its flag, path and state.
            service.broadcastErrorMessage(filename, "Could not delete " + path);
        }
    }
}

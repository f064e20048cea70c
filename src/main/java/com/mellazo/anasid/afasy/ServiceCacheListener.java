package com.mellazo.anasid.afasy;

/**
 * Forwards every state change of the service's map as a STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements AudioCacheListener {
    final AudioCacheService service;

    ServiceCacheListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String key, final CacheState state) {
        // Every change of every key sends one broadcast; nothing is filtered or merged.
        service.broadcastStatusChange(key, state);
    }
}

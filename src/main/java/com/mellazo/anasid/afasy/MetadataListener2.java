package com.mellazo.anasid.afasy;

/**
 * Receives a live stream's status from LiveStreamInfoTask, on the main thread.
 */
interface MetadataListener2 {
    /**
     * Gets MetadataInfo.empty() when the status could not be read.
     */
    void onMetadata(MetadataInfo info);
}

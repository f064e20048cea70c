package com.mellazo.anasid.afasy;

/**
 * Receives a track's details from AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread;
 * null when nothing could be read.
 */
interface DetailsListener {
    /**
     * Being on the main thread, an implementation may update views directly.
     */
    void onDetailsLoaded(TrackDetails details);
}

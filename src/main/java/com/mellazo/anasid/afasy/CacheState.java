package com.mellazo.anasid.afasy;

/**
 * State of an entry in the audio cache: its download progress and, for the current track, how it
 * is being played.
 */
public enum CacheState {
    /**
     * Parcels store these by name; renaming one makes saved indexes fail to load.
     */
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}

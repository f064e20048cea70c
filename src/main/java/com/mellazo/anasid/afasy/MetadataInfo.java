package com.mellazo.anasid.afasy;

/**
 * A live stream's status line (the server's 7.html): listeners, status, bitrate and the song
 * playing. empty() is one shared instance that callers compare by identity.
 */
final class MetadataInfo {
    /**
     * All zeros with status 0, so empty reads as offline with no listeners. Only identity with
     * empty() tells it apart from a real all-zero line.
     */
    private static final MetadataInfo EMPTY = new MetadataInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Arguments follow the page's field order: current, status, peak, max, unique, bitrate, title.
     * None is checked.
     */
    MetadataInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static MetadataInfo empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** Nonzero when the source is connected (online). */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}

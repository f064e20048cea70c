package com.mellazo.anasid.afasy;

/**
 * A track's artist, album and year as read from its tags; never null, "" when absent.
 */
final class TrackDetails {
    private final String artist;
    private final String album;
    private final String year;

    TrackDetails(String artist, String album, String year) {
        // Null tags become "", so callers can set text without null checks.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}

/*
 * Fills Audio38391's track-info fields from the item alone, leaving artist, album, year and stream
 * text blank. It clears the pending task and item, then replaces loading dialog 3 with info dialog
 * 2.
 */
package com.mellazo.anasid.afasy;

final class TrackInfoApplier implements Runnable {
    final Audio38391 audio;
    final AudioItem item;

    TrackInfoApplier(Audio38391 caller, AudioItem trackItem) {
        audio = caller;
        item = trackItem;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/*
 * Fills Audio38392's track-info fields from the item alone, with artist, album, year and stream
 * text blank. It clears the pending task and item, then replaces loading dialog 3 with info dialog
 * 2.
 */
package com.mellazo.anasid.afasy;

final class TrackInfoApplierNoMeta implements Runnable {
    final Audio38392 audio;
    final AudioItem item;

    TrackInfoApplierNoMeta(Audio38392 caller, AudioItem trackItem) {
        audio = caller;
        item = trackItem;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.currentTask = null;

        audio.pendingTrackItem = null;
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

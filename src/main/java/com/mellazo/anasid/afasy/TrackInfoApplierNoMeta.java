package com.mellazo.anasid.afasy;

/**
 * Same as the metadata path but with item data only: artist, album, year and stream text are
 * cleared.
 */
final class TrackInfoApplierNoMeta implements Runnable {
    final Audio38392 audio;
    final AudioItem item;

    TrackInfoApplierNoMeta(Audio38392 caller, AudioItem altItem) {
        audio = caller;
        item = altItem;
    }

    @Override
    public void run() {
        // Dialog 3 goes away before dialog 2 is shown.
        audio.removeDialog(3);
        Audio38392.access$4400(audio);

        Audio38392.access$5100(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetail = item.getDetails();

        Audio38392.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

package com.mellazo.anasid.afasy;

/**
 * Fills track info from fetched details, with empty strings when none arrive.
 */
final class TrackDetailsCallback implements DetailsListener {
    final Audio38392 audio;
    final AudioItem item;

    TrackDetailsCallback(Audio38392 caller, AudioItem altItem) {
        audio = caller;
        item = altItem;
    }

    @Override
    public void onDetailsReceived(TrackDetails trackDetails) {
        audio.removeDialog(3);
        Audio38392.access$4400(audio);

        audio.trackInfoTitle = item.getTitle();
        // A null result clears artist, album and year rather than keeping earlier values.
        if(trackDetails != null) {
            audio.trackInfoArtist = trackDetails.getArtist();
            audio.trackInfoAlbum = trackDetails.getAlbum();
            audio.trackInfoYear = trackDetails.getYear();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDetail = item.getDetails();

        Audio38392.access$4800(audio);
        audio.showingTrackInfo = true;
        Audio38392.access$5100(audio);
        audio.showDialog(2);
    }
}

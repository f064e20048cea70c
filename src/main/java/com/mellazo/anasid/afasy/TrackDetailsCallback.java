/*
 * Receives loaded track details, closes loading dialog 3, fills Audio38392's track-info fields,
 * and opens dialog 2. Artist, album and year come from the details, or are blank when the details
 * are null.
 */
package com.mellazo.anasid.afasy;

final class TrackDetailsCallback implements DetailsListener {
    final Audio38392 audio;
    final AudioItem item;

    TrackDetailsCallback(Audio38392 caller, AudioItem trackItem) {
        audio = caller;
        item = trackItem;
    }

    @Override
    public void onDetailsLoaded(TrackDetails trackDetails) {
        audio.removeDialog(3);
        audio.currentTask = null;

        audio.trackInfoTitle = item.getTitle();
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
        // The stream text is always blank on this path, so text left over from a metadata lookup
        // does not carry over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        // Resets the scroll so the info dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}

package com.mellazo.anasid.afasy;

// Fills the track info fields from the loaded details and opens the info dialog.
// Dialog 3 is the loading dialog, dialog 2 the track info dialog.
final class TrackInfoDetailsCallback implements DetailsListener {
    final Audio38391 audio;
    final AudioItem item;

    TrackInfoDetailsCallback(Audio38391 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details){
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.getTitle();
        // Null details leave artist, album and year empty rather than holding an earlier track's
        // values.
        if (details != null) {
            audio.trackInfoArtist = details.getArtist();
            audio.trackInfoAlbum = details.getAlbum();
            audio.trackInfoYear = details.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Details carry no stream status, so the Shoutcast block is cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        // The dialog's cancel and button listeners clear this flag again.
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}

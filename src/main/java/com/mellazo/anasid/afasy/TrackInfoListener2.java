/*
 * Receives loaded details for one Audio38531 item, fills the activity's info fields and opens
 * dialog 2. It removes dialog 3 first, clears the item and task references, and resets the scroll.
 * Null details leave artist, album and year blank, and the stream status field is always blank
 * here.
 */
package com.mellazo.anasid.afasy;

/**
 * Shows the track info dialog once the track details are loaded.
 */
final class TrackInfoListener2 implements DetailsListener 
{
    final Audio38531 audio;
    final AudioItem item;

    TrackInfoListener2(Audio38531 audio, AudioItem item) 
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(final TrackDetails details) {
            audio.removeDialog(3);
        Audio38531.clearTrackInfoItem(audio);
        audio.infoTitle = item.getTitle();
        if (details != null) {
            audio.infoArtist = details.getArtist();
            audio.infoAlbum = details.getAlbum();
            audio.infoYear = details.getYear();
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.getDescription();
        Audio38531.resetInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio38531.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}

/*
 * Puts loaded details for one AudioItem into the player. After removing dialog 3 and clearing the
 * task handle, the title and description come from the item. Artist, album and year come from the
 * details, or are empty when they are null. Shoutcast is emptied, scroll reset to zero, and
 * pendingItem cleared right before dialog 2 is shown.
 */
package com.mellazo.anasid.afasy;

final class TrackInfoLoaderAlt implements DetailsListener {
    final Audio38530 player;
    final AudioItem infoItem;

    TrackInfoLoaderAlt(Audio38530 player, AudioItem infoItem) {
        this.player = player;
        this.infoItem = infoItem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails info) {
        this.player.removeDialog(3);
        this.player.infoTaskHandle = null;
        this.player.trackInfoTitle = this.infoItem.getTitle();
        if (info != null) {
            this.player.trackInfoArtist = info.getArtist();
            this.player.trackInfoAlbum = info.getAlbum();
            this.player.trackInfoYear = info.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.infoItem.getDescription();
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.pendingItem = null;
        this.player.showDialog(2);
    }
}

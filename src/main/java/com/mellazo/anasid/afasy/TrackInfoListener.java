package com.mellazo.anasid.afasy;

/**
 * Fills the player's track-info fields from loaded details, then shows dialog 2 in place of dialog
 * 3.
 */
final class TrackInfoListener implements DetailsListener {
    final Audio38529 player;
    final AudioItem infoItem;

    TrackInfoListener(Audio38529 player, AudioItem infoItem) {
        this.player = player;
        this.infoItem = infoItem;
    }

    @Override
    public final void onInfoLoaded(TrackDetails info) {
        // Dialog 3 is dismissed before the info dialog is shown.
        this.player.removeDialog(3);
        Audio38529.access$4400(this.player);
        this.player.trackInfoTitle = this.infoItem.getTitle();
        // A null result still shows the dialog, with blank artist, album and year.
        if (info != null) {
            this.player.trackInfoArtist = info.getArtist();
            this.player.trackInfoAlbum = info.getAlbum();
            this.player.trackInfoYear = info.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // File tracks have no stream metadata, so this is always cleared.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoLocation = this.infoItem.getLocation();
        Audio38529.access$4800(this.player);
        // Set before showDialog so the cancel and click listeners can clear it again.
        this.player.showingTrackInfo = true;
        Audio38529.access$5100(this.player);
        this.player.showDialog(2);
    }
}

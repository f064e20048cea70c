package com.mellazo.anasid.afasy;

/**
 * Shows the info dialog with only title and location when no details are available.
 */
final class EmptyInfoRunnableAlt implements Runnable {
    final Audio38530 player;
    final AudioItem infoItem;

    EmptyInfoRunnableAlt(Audio38530 player, AudioItem infoItem) {
        this.player = player;
        this.infoItem = infoItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audio38530.access$4400(this.player);
        // Here access$5100 runs before the fields are set, unlike the details callback.
        Audio38530.access$5100(this.player);
        this.player.trackInfoTitle = this.infoItem.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoLocation = this.infoItem.getLocation();
        Audio38530.access$4800(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}

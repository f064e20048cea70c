/*
 * Fills the player's track-info fields from the stored AudioItem alone. Title and description come
 * from the item, the other text fields become empty strings, and the scroll offset resets to zero.
 * It first removes dialog 3 and drops the task handle, and calls showDialog(2) last.
 */
package com.mellazo.anasid.afasy;

final class EmptyInfoRunnable implements Runnable {
    final Audio38530 player;
    final AudioItem infoItem;

    EmptyInfoRunnable(Audio38530 player, AudioItem infoItem) {
        this.player = player;
        this.infoItem = infoItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.infoTaskHandle = null;
        // Here the item is cleared before the fields are set, unlike the details callback.
        this.player.pendingItem = null;
        this.player.trackInfoTitle = this.infoItem.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.infoItem.getDescription();
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}

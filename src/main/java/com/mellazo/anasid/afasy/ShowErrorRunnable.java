/*
 * Fallback for track info in Audio38390: closes loading dialog 3, drops the pending task and item,
 * fills title and description from the item with all other fields blank, and opens dialog 2.
 */
package com.mellazo.anasid.afasy;

// Applies fallback track info and shows the dialog.
final class ShowErrorRunnable implements Runnable {
    final Audio38390 audio;
    final AudioItem item;

    ShowErrorRunnable(Audio38390 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run(){
        // Closing the loading dialog first keeps it from showing under the info dialog.
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Scroll is reset so the new info opens at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

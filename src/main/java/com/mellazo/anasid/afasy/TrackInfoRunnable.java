package com.mellazo.anasid.afasy;

/**
 * Runnable to show track info for Audio38531 activity.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio38531 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio38531 caller, AudioItem trackItem) {
        audio = caller;
        item = trackItem;
    }

    /**
     * Fallback that opens the info dialog with only title and description, all other fields blank.
     */
    @Override
    public final void run() {
        // Dismiss progress dialog
        audio.removeDialog(3);

        // Show track info
        Audio38531.clearTrackInfoItem(audio);
        Audio38531.clearTrackInfoTask(audio);
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.getDescription();
        Audio38531.resetInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

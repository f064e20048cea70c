package com.mellazo.anasid.afasy;

/**
 * Shows dialog 2 with only the title and path, leaving the other fields empty.
 */
final class ShowTrackInfoAltRunnable implements Runnable {

   final AudioItem mItem;
   final Audio38534 mAudio;

   ShowTrackInfoAltRunnable(final Audio38534 audio, final AudioItem item) {
      super();
      mAudio = audio;
      mItem = item;
   }

   @Override
   public final void run() {
      mAudio.removeDialog(3);
      Audio38534.resetTrackInfoTask(mAudio);
      Audio38534.updateTrackInfoState(mAudio);
      mAudio.trackInfoTitle = mItem.getTitle();
      mAudio.trackInfoArtist = "";
      mAudio.trackInfoAlbum = "";
      mAudio.trackInfoYear = "";
      mAudio.trackInfoShoutcast = "";
      mAudio.trackInfoPath = mItem.getPath();
      Audio38534.updateTrackInfoText(mAudio);
      mAudio.showingTrackInfo = true;
      mAudio.showDialog(2);
   }
}

/*
 * Opens dialog 2 from the item alone: it closes dialog 3, forgets the pending task and item, sets
 * title and description, and empties the artist, album, year and station fields. The scroll offset
 * goes back to 0 first.
 */
package com.mellazo.anasid.afasy;

final class ShowTrackInfoRunnable implements Runnable {

   final AudioItem mItem;
   final Audio38532 mAudio;

   ShowTrackInfoRunnable(final Audio38532 audio, final AudioItem item) {
      super();
      mAudio = audio;
      mItem = item;
   }

   @Override
   public final void run() {
      mAudio.removeDialog(3);
      mAudio.pendingTask = null;
      mAudio.trackInfoItem = null;
      mAudio.trackInfoTitle = mItem.getTitle();
      mAudio.trackInfoArtist = "";
      mAudio.trackInfoAlbum = "";
      mAudio.trackInfoYear = "";
      mAudio.trackInfoShoutcast = "";
      mAudio.trackInfoDescription = mItem.getDescription();
      mAudio.trackInfoScrollY = 0;
      mAudio.showingTrackInfo = true;
      mAudio.showDialog(2);
   }
}

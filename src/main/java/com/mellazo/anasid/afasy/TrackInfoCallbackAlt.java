/*
 * Fills the track-info fields when details arrive: title and description come from the item, and
 * artist, album and year come from the details. With null details, those three are set to empty
 * strings. It then closes dialog 3, resets the scroll and shows dialog 2.
 */
package com.mellazo.anasid.afasy;

final class TrackInfoCallbackAlt implements DetailsListener {

   final AudioItem mItem;
   final Audio38532 mAudio;

   TrackInfoCallbackAlt(final Audio38532 audio, final AudioItem item) {
      super();
      mAudio = audio;
      mItem = item;
   }

   @Override
   public final void onDetailsLoaded(final TrackDetails details) {
      mAudio.removeDialog(3);
      mAudio.pendingTask = null;
      mAudio.trackInfoTitle = mItem.getTitle();

      if (details != null) {
         mAudio.trackInfoArtist = details.getArtist();
         mAudio.trackInfoAlbum = details.getAlbum();
         mAudio.trackInfoYear = details.getYear();
      } else {
         mAudio.trackInfoArtist = "";
         mAudio.trackInfoAlbum = "";
         mAudio.trackInfoYear = "";
      }

      mAudio.trackInfoShoutcast = "";
      mAudio.trackInfoDescription = mItem.getDescription();
      mAudio.trackInfoScrollY = 0;
      mAudio.showingTrackInfo = true;
      mAudio.trackInfoItem = null;
      mAudio.showDialog(2);
   }
}

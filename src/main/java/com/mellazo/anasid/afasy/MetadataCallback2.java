/*
 * Receives station metadata for an item and fills the activity's track-info fields from it. It
 * first removes dialog 3 and clears the pending task, then shows dialog 2 with the new fields.
 */
package com.mellazo.anasid.afasy;

final class MetadataCallback2 implements MetadataListener2 {

   final AudioItem mItem;
   final Audio38532 mAudio;

   MetadataCallback2(final Audio38532 audio, final AudioItem item) {
      super();
      mAudio = audio;
      mItem = item;
   }

   @Override
   public final void onMetadata(final MetadataInfo metadata) {
      mAudio.removeDialog(3);
      mAudio.pendingTask = null;
      final CharSequence separator = System.getProperty("line.separator");

      // Both null and the shared empty instance (compared by reference) mean no metadata: the
      // dialog gets the item title alone and an empty station text.
      if (metadata != null && metadata != MetadataInfo.empty()) {
         if (metadata.getSongTitle().length() > 0) {
            // With item title "Station" and song "Song", the title becomes "Station", a blank
            // line, then "Song".
            StringBuilder builder = new StringBuilder();
            builder.append(mItem.getTitle());
            builder.append(separator);
            builder.append(separator);
            builder.append(metadata.getSongTitle());
            mAudio.trackInfoTitle = builder.toString();
         } else {
            mAudio.trackInfoTitle = mItem.getTitle();
         }

         // Builds a five-line station summary: online or offline (online when getStatus is
         // non-zero), current and unique listeners, peak listeners, maximum listeners and bitrate.
         // Each line is formatted from a string resource.
         final StringBuilder builder = new StringBuilder();
         builder.append((metadata.getStatus() != 0) ? mAudio
               .getString(R.string.metadata_status_online) : mAudio
               .getString(R.string.metadata_status_offline));
         builder.append(separator);
         builder
               .append(mAudio.getString(R.string.metadata_current_listeners,
                  metadata.getCurrentListeners(), metadata.getUniqueListeners()));
         builder.append(separator);
         builder.append(mAudio.getString(R.string.metadata_peak_listeners,
            metadata.getPeakListeners()));
         builder.append(separator);
         builder.append(mAudio.getString(R.string.metadata_max_listeners,
            metadata.getMaxListeners()));
         builder.append(separator);
         builder.append(mAudio.getString(R.string.metadata_bitrate, metadata
            .getBitrate()));
         mAudio.trackInfoShoutcast = builder.toString();
      } else {
         mAudio.trackInfoTitle = mItem.getTitle();
         mAudio.trackInfoShoutcast = "";
      }

      // Artist, album and year stay blank on this path, so the dialog shows only the title,
      // station text and description, scrolled to the top.
      mAudio.trackInfoArtist = "";
      mAudio.trackInfoAlbum = "";
      mAudio.trackInfoYear = "";
      mAudio.trackInfoDescription = mItem.getDescription();
      mAudio.trackInfoScrollY = 0;
      mAudio.showingTrackInfo = true;
      mAudio.trackInfoItem = null;
      mAudio.showDialog(2);
   }
}

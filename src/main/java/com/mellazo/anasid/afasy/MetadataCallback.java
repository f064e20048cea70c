/*
 * Receives stream metadata for a track, closes loading dialog 3, and fills Audio38392's track-info
 * fields. It then opens info dialog 2, falling back to the item's own title and description when
 * no metadata came back.
 */
package com.mellazo.anasid.afasy;

final class MetadataCallback implements MetadataListener2 {
    final Audio38392 audio;
    final AudioItem item;

    MetadataCallback(Audio38392 caller, AudioItem trackItem) {
        audio = caller;
        item = trackItem;
    }

    @Override
    public void onMetadata(MetadataInfo metaInfo) {
        audio.removeDialog(3);
        audio.currentTask = null;

        // The empty check compares references, so only the exact instance returned by
        // MetadataInfo.empty() counts as having no metadata.
        if(metaInfo != null && metaInfo != MetadataInfo.empty()) {
            final String newLine = System.getProperty("line.separator");

            if(metaInfo.getSongTitle().length() > 0) {
                // Example: item title A and song title B give A, two line separators, then B.
                audio.trackInfoTitle = item.getTitle() + newLine + newLine + metaInfo.getSongTitle();
            }
            else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Builds five lines: online or offline from a nonzero status, then current and unique
            // listeners, peak, maximum and bitrate.
            audio.trackInfoShoutcast = audio.getString(metaInfo.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    audio.getString(R.string.metadata_current_listeners, metaInfo.getCurrentListeners(), metaInfo.getUniqueListeners()) +
                    newLine +
                    audio.getString(R.string.metadata_peak_listeners, metaInfo.getPeakListeners()) +
                    newLine +
                    audio.getString(R.string.metadata_max_listeners, metaInfo.getMaxListeners()) +
                    newLine +
                    audio.getString(R.string.metadata_bitrate, metaInfo.getBitrate());
        }
        else {
            // There is no stream meta data.
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // Artist, album and year are left blank whichever branch ran above.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        // The scroll position is reset so the dialog opens at the top, and every field is set
        // before showDialog(2) reads them.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }

}

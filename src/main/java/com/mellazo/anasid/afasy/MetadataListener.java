/*
 * Receives stream metadata for one Audio38532 playlist item, fills that activity's track info
 * fields from it and opens dialog 2. It first removes dialog 3 and clears pendingTask. It then
 * builds the title and a multi-line status block, or uses the item title alone and a blank status
 * when no metadata came.
 */
package com.mellazo.anasid.afasy;

/**
 * Shows the track info dialog once the stream metadata is loaded.
 */
final class MetadataListener implements MetadataListener2 {
    final Audio38532 audio;
    final AudioItem item;

    MetadataListener(Audio38532 caller, AudioItem trackItem) {
        audio = caller;
        item = trackItem;
    }

    @Override
    public final void onMetadata(MetadataInfo info) {
        audio.removeDialog(3);
        audio.pendingTask = null;

        // Both null and the shared empty instance count as no metadata.
        if (info == null || info == MetadataInfo.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            String line = System.getProperty("line.separator");

            // Example: item title Radio with song title X gives Radio, an empty line, then X; an
            // empty song title gives just Radio.
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + line + line + info.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Five lines: online or offline depending on a non-zero status, then current and
            // unique listeners, peak, maximum and bitrate.
            audio.trackInfoShoutcast = (new StringBuilder())
                .append(info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline))
                .append(line)
                .append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
                .append(line)
                .append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
                .append(line)
                .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
                .append(line)
                .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                .toString();
        }

        // This path always leaves artist, album and year blank and resets the dialog scroll to the
        // top.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}

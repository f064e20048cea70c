/*
 * Turns a stream metadata result into the track info dialog for Audio38391. It first closes the
 * loading dialog and clears trackInfoTask, then builds the title and a listener status block from
 * the result, or only the item title when there is no result. The remaining fields are reset to
 * blanks and the item's description, then showingTrackInfo is raised and dialog 2 shown, after
 * every field has been written.
 */
package com.mellazo.anasid.afasy;

// Maps a metadata result into the track info fields and opens the info dialog.
// Dialog 3 is the loading dialog, dialog 2 the track info dialog.
final class TrackInfoLoader implements MetadataListener2 {
    final Audio38391 audio;
    final AudioItem item;

    TrackInfoLoader(Audio38391 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MetadataInfo info){
        audio.removeDialog(3);
        // Clearing trackInfoTask marks that no load is pending any more, matching the details
        // callback.
        audio.trackInfoTask = null;

        // The empty instance is compared by reference, so only that shared object, not an
        // equal-looking result, takes this branch.
        if (info == null || info == MetadataInfo.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            // The platform line separator is used for every break below.
            String newLine = System.getProperty("line.separator");
            // The song title is added after one blank line only when it is non-empty, giving
            // "Title", "", "Song".
            if (info.getSongTitle().length() > 0) {
                audio.trackInfoTitle = (new StringBuilder())
                .append(item.getTitle())
                .append(newLine)
                .append(newLine)
                .append(info.getSongTitle()).toString();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Five lines: online or offline by a non-zero status, e.g. status 0 gives offline,
            // then current with unique listeners in one string, then peak, max and bitrate.
            audio.trackInfoShoutcast = (new StringBuilder())
            .append(info.getStatus() != 0
            ? audio.getString(R.string.metadata_status_online)
            : audio.getString(R.string.metadata_status_offline))
            .append(newLine)
            .append(audio.getString(R.string.metadata_current_listeners
            , Integer.valueOf(info.getCurrentListeners())
            , Integer.valueOf(info.getUniqueListeners())))
            .append(newLine)
            .append(audio.getString(R.string.metadata_peak_listeners
            , Integer.valueOf(info.getPeakListeners())))
            .append(newLine)
            .append(audio.getString(R.string.metadata_max_listeners
            , Integer.valueOf(info.getMaxListeners())))
            .append(newLine)
            .append(audio.getString(R.string.metadata_bitrate
            , Integer.valueOf(info.getBitrate())))
            .toString();
        }

        // Metadata carries no artist, album or year, so these are blanked in both branches.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        // Scroll is reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}

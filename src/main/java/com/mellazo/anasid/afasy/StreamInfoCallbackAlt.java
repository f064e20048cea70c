/*
 * Handles stream metadata for one AudioItem on an Audio38531 player, filling its info fields and
 * then showing dialog 2. Dialog 3 is removed first, with Audio38531's static helpers called at
 * fixed points. Null or empty metadata yields just the item title. Otherwise a non-empty song
 * title follows the item title after two line separators, and a status text is built. Artist,
 * album and year are always cleared.
 */
package com.mellazo.anasid.afasy;

final class StreamInfoCallbackAlt implements MetadataListener2 {
    final Audio38531 player;
    final AudioItem infoItem;

    StreamInfoCallbackAlt(Audio38531 player, AudioItem infoItem) {
        this.player = player;
        this.infoItem = infoItem;
    }

    @Override
    public final void onMetadata(MetadataInfo info) {
        this.player.removeDialog(3);
        Audio38531.clearTrackInfoItem(this.player);
        if (info == null || info == MetadataInfo.empty()) {
            this.player.infoTitle = this.infoItem.getTitle();
            this.player.infoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.player.infoTitle = this.infoItem.getTitle() + nl + nl + info.getSongTitle();
            } else {
                this.player.infoTitle = this.infoItem.getTitle();
            }
            // A zero status picks the offline string, any other the online one; listener counts,
            // peak, max and bitrate follow, one per line.
            this.player.infoShoutcast = new StringBuilder().append(info.getStatus() != 0 ? this.player.getString(R.string.metadata_status_online) : this.player.getString(R.string.metadata_status_offline)).append(nl).append(this.player.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())).append(nl).append(this.player.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(nl).append(this.player.getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(nl).append(this.player.getString(R.string.metadata_bitrate, info.getBitrate())).toString();
        }
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoDescription = this.infoItem.getDescription();
        Audio38531.resetInfoScroll(this.player);
        this.player.showingTrackInfo = true;
        Audio38531.clearTrackInfoTask(this.player);
        this.player.showDialog(2);
    }
}

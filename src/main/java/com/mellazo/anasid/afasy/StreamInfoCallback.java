/*
 * Takes stream metadata for one AudioItem and fills the player's track-info fields before showing
 * dialog 2. Dialog 3 is removed and the task handle dropped first. With null or empty metadata
 * only the item title is used. Otherwise a non-empty song title is added to the item title after
 * two line separators, and a status text is built from the metadata. Artist, album and year are
 * always emptied.
 */
package com.mellazo.anasid.afasy;

final class StreamInfoCallback implements MetadataListener2 {
    final Audio38530 player;
    final AudioItem infoItem;

    StreamInfoCallback(Audio38530 player, AudioItem infoItem) {
        this.player = player;
        this.infoItem = infoItem;
    }

    @Override
    public final void onMetadata(MetadataInfo info) {
        this.player.removeDialog(3);
        this.player.infoTaskHandle = null;
        if (info == null || info == MetadataInfo.empty()) {
            this.player.trackInfoTitle = this.infoItem.getTitle();
            this.player.trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.player.trackInfoTitle = this.infoItem.getTitle() + nl + nl + info.getSongTitle();
            } else {
                this.player.trackInfoTitle = this.infoItem.getTitle();
            }
            // For example, any non-zero status gives the online string, followed by lines for
            // current and unique listeners, peak, max and bitrate, each joined by the platform
            // line separator.
            this.player.trackInfoShoutcast = new StringBuilder().append(info.getStatus() != 0 ? this.player.getString(R.string.metadata_status_online) : this.player.getString(R.string.metadata_status_offline)).append(nl).append(this.player.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())).append(nl).append(this.player.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(nl).append(this.player.getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(nl).append(this.player.getString(R.string.metadata_bitrate, info.getBitrate())).toString();
        }
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoDescription = this.infoItem.getDescription();
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.pendingItem = null;
        this.player.showDialog(2);
    }
}

package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player to the audio service and reconciles the two playlists.
 */
final class PlayerServiceConnection3 implements ServiceConnection {
    final Audio38530 player;

    PlayerServiceConnection3(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is expected to be a ServiceBinder whose service is an AudioService.
        this.player.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.player.serviceConnected = true;
        this.player.updateSeekBar();
        Audio38530.access$3900();
        // A paused service gets access$6400 called on the player as soon as it is connected.
        if (this.player.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio38530.access$6400(this.player);
        }
        if (this.player.playlist != null && this.player.audioService != null) {
            Playlist servicePlaylist = this.player.audioService.getPlaylist();
            // A null or empty service playlist receives the player's own playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.player.audioService.setPlaylist(this.player.playlist);
                this.player.audioService.refresh();
                this.player.audioService.applySettings(Audio38530.access$4600());
            } else if (this.player.playlist.shouldReplaceWith(servicePlaylist)) {
                this.player.playlist = servicePlaylist;
                this.player.audioService.refresh();
                this.player.audioService.applySettings(Audio38530.access$4600());
                Audio38530.access$4600();
                PlaylistAdapter adapter = (PlaylistAdapter) this.player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio38530.access$4600();
            // A list update deferred until connection is carried out now.
            if (this.player.pendingListUpdate) {
                Audio38530.access$7200(this.player);
                Audio38530.access$7300(this.player);
            }
        }
        // Runs on every connection, even without a playlist.
        Audio38530.access$6700(this.player);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.serviceConnected = false;
    }
}

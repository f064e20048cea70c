/*
 * Links the player to its playback service and aligns their playlists. On connect it stores the
 * service, updates the seek bar and starts the time blink if paused. An empty service then takes
 * the player's playlist, while a matching one replaces the player's and the adapter's playlist
 * object. A deferred playTrack(0) follows, and mode indicators are updated last. Disconnect clears
 * only serviceConnected, leaving audioService set.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Audio38530 player;

    PlayerServiceConnection3(Audio38530 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.player.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.player.serviceConnected = true;
        this.player.updateSeekBar();
        // A paused service starts the time blink on the player as soon as it is connected.
        if (this.player.audioService.getState() == PlayerState.Paused) {
            this.player.startTimeBlink();
        }
        if (this.player.playlist != null && this.player.audioService != null) {
            Playlist servicePlaylist = this.player.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the player's; a different non-empty
            // one is left alone, with no refresh.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.player.audioService.setPlaylist(this.player.playlist);
                this.player.audioService.refresh();
                this.player.audioService.setContinuePlayback(Audio38530.shouldContinuePlayback());
            } else if (this.player.playlist.isSameAs(servicePlaylist)) {
                this.player.playlist = servicePlaylist;
                this.player.audioService.refresh();
                this.player.audioService.setContinuePlayback(Audio38530.shouldContinuePlayback());
                PlaylistAdapter adapter = (PlaylistAdapter) this.player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            if (this.player.pendingListUpdate) {
                this.player.playTrack(0);
                this.player.pendingListUpdate = false;
            }
        }
        this.player.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.serviceConnected = false;
    }
}

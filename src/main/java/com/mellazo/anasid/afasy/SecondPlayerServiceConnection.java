/*
 * Handles the binding of Audio38532 to the audio service. On connect it stores the service, marks
 * it bound, updates the playback state and starts the time blink when paused. It then reconciles
 * playlists, and plays track 0 if a selection was pending. On disconnect it only clears
 * serviceBound.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondPlayerServiceConnection implements ServiceConnection 
{
    final Audio38532 player;

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.serviceBound = false;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        player.audioService = (AudioService)((ServiceBinder)service).getService();
        player.serviceBound = true;
        player.updatePlaybackState();
        if (player.audioService.getState() == PlayerState.Paused) {
            Audio38532.startTimeBlink(player);
        }
        if (player.playlist != null && player.audioService != null) {
            Playlist serviceplaylist = player.audioService.getPlaylist();
            // A non-empty service playlist is adopted only when it equals the activity's, and a
            // different one is left as is; a missing or empty one is replaced by the activity's.
            if (serviceplaylist != null && serviceplaylist.size() != 0) {
                if (player.playlist.isSameAs(serviceplaylist)) {
                    // Sharing the service's instance keeps the activity, its adapter and the
                    // service on one playlist object.
                    player.playlist = serviceplaylist;
                    player.audioService.refresh();
                    player.audioService.setContinuePlayback(Audio38532.shouldContinuePlayback());
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)player.getListAdapter();
                    if (playlistadapter != null) {
                        playlistadapter.setPlaylist(serviceplaylist);
                    }
                }
            } else {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refresh();
                player.audioService.setContinuePlayback(Audio38532.shouldContinuePlayback());
            }
            // A selection made before binding is applied now, then the pending flag is cleared.
            if (player.pendingSync) {
                player.playTrack(0);
                player.pendingSync = false;
            }
        }
        // This runs even when the activity has no playlist.
        Audio38532.finishServiceSetup(player);
    }

    SecondPlayerServiceConnection(Audio38532 audio) {
        player = audio;
    }
}

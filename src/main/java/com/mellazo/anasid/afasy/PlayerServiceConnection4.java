/*
 * Handles the binding of Audio38531 to the audio service. On connect it stores the service, marks
 * it bound, updates the seek bar, and starts the time blink when playback is paused. It then
 * reconciles playlists: the service either takes the activity's playlist, or the activity adopts
 * the service's equal one. On disconnect only serviceBound is cleared, and audioService keeps its
 * last value.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for Audio38531 activity.
 */
final class PlayerServiceConnection4 implements ServiceConnection {
    final Audio38531 player;

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.serviceBound = false;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        player.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
        player.serviceBound = true;
        player.updateSeekBar();

        if (player.audioService.getState() == PlayerState.Paused) {
            Audio38531.startTimeBlink(player);
        }

        if (player.playlist != null && player.audioService != null) {
            // There are three cases: a missing or empty service playlist, an equal one, or a
            // different one, which is left untouched.
            Playlist servicePlaylist = player.audioService.getPlaylist();

            // An empty or missing service playlist is replaced by this activity's playlist; the
            // service does not resume by itself.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refresh();
                player.audioService.setContinuePlayback(Audio38531.shouldContinuePlayback());
            } else if (player.playlist.isSameAs(servicePlaylist)) {
                // The activity switches to the service's own instance so that both share one
                // playlist object, and the list adapter is pointed at it too.
                player.playlist = servicePlaylist;
                player.audioService.refresh();
                player.audioService.setContinuePlayback(Audio38531.shouldContinuePlayback());
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // A selection made before the service was bound is applied only now, then the pending
            // flag is cleared.
            if (player.selectionPending) {
                Audio38531.playFirstTrack(player);
                Audio38531.clearSelectionPending(player);
            }
        }

        // This runs whether or not any playlist reconciliation took place.
        Audio38531.updateIndicators(player);
    }

    PlayerServiceConnection4(Audio38531 audio) {
        player = audio;
    }
}

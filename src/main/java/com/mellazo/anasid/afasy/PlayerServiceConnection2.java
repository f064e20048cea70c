package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, stores the audio service and aligns its playlist with the activity's.
 */
final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio38392 audio;

    PlayerServiceConnection2(Audio38392 caller) {
        audio = caller;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceIsBound = true;
        audio.updateSeekBar();

        // This only runs when the bound service is already paused.
        if(audio.audioService.getState() == PlayerState.Paused) {
            // The service has been bound, but is paused.
            audio.startTimeBlinking();
        }

        // Handle service state.
        if(audio.playlist != null && audio.audioService != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();

            // An unset or empty service playlist is replaced by the activity's and the service is
            // reset and reconfigured.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                // Update the service playlist (which is not set, or is empty) to the UI playlist.
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setContinuePlayback(Audio38392.shouldContinuePlayback());
            }
            else {
                // When the playlists differ, neither playlist is replaced.
                if(audio.playlist.isSameAs(servicePlaylist)) {
                    // The playlists match. The UI playlist will be set to the service playlist.
                    audio.playlist = servicePlaylist;

                    audio.audioService.refresh();
                    audio.audioService.setContinuePlayback(Audio38392.shouldContinuePlayback());
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)audio.getListAdapter();
                    if(playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // The sync steps run only while needsPlaylistSync is set.
            if(audio.needsPlaylistSync) {
                audio.playTrack(0);
                audio.needsPlaylistSync = false;
            }
        }

        audio.updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        audio.serviceIsBound = false;
    }
}

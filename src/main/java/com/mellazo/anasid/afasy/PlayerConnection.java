package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the playback service and syncs its playlist with the activity's playlist.
final class PlayerConnection implements ServiceConnection {
    final Audio38391 audio;

    PlayerConnection(Audio38391 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service){
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceBound = true;

        audio.refreshSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.handlePausedState();
        }

        // A missing or empty service playlist is filled from the activity's. The service's copy of
        // the same playlist wins and replaces the activity's, so a running service keeps its queue.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist sPlaylist = audio.audioService.getPlaylist();
            if (sPlaylist == null || sPlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setContinuePlayback(Audio38391.shouldContinuePlayback());
            } else if (audio.playlist.isSameAs(sPlaylist)) {
                // The adapter is pointed at the new playlist too, or the list would keep showing
                // the old one.
                audio.playlist = sPlaylist;
                audio.audioService.refresh();
                audio.audioService.setContinuePlayback(Audio38391.shouldContinuePlayback());

                PlaylistAdapter playlistAdapter = ((PlaylistAdapter) audio.getListAdapter());
                if (playlistAdapter != null) {
                	playlistAdapter.setPlaylist(sPlaylist);
                }
            }

            // A pending sync is applied only once both playlists agree. It is then cleared so it
            // runs once per request.
            if (audio.refreshPending) {
                audio.playTrack(0);
                audio.refreshPending = false;
            }
        }

        audio.finishServiceSetup();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className){
        // Only the flag is cleared here. The audioService reference is kept.
        audio.serviceBound = false;
    }
}

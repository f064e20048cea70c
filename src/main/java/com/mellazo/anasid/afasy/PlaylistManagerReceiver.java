/*
 * Applies results from the playlist manager service to the owning Audio38392. A loaded or expanded
 * playlist is taken from the manager's static slot, given the stored repeat and shuffle modes,
 * synced to the player service and shown in the list; loaded ones are saved again. A missing saved
 * playlist triggers an expansion from resources, and the refresh spinner is hidden once an
 * expansion finishes or reports ERROR_EXPANDING.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of the {@link Audio38392_PlaylistManager} service
 * and applies loaded or expanded playlists to {@link #audio}.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	/** The owner of this class; it should be the activity */
	final Audio38392 audio;
	
	/**
	 * @param audioActivity The owning (UI) activity.
	 */
	public PlaylistManagerReceiver(Audio38392 audioActivity) {
		this.audio = audioActivity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if ("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			//Whether the service plays no playlist or the one shown before the new playlist arrived
			boolean playbackMayBeKilled = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSameAs(audio.playlist));
			// Stored modes override whatever the loaded playlist carried.
			final RepeatMode repeatMode = audio.getRepeatMode();
			final PlayOrder shuffleMode = audio.getShuffleMode();
			
			// The manager hands the playlist over through a static slot; an empty slot skips the
			// whole update.
			Playlist tempPlaylist = Audio38392_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				audio.playlist = tempPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(shuffleMode);
				
				audio.syncServicePlaylist(audio.playlist);
				
				audio.refreshList(audio.getListView());
				audio.updateIndicators();
				
				// The loaded playlist is written back to the file straight away.
				audio.savePlaylist();
				
				// Decided before audio.playlist was replaced, so it compares against the playlist
				// shown before; if true, the service gets the new playlist even when
				// syncServicePlaylist kept its own.
				if (playbackMayBeKilled) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
				
	            audio.updateSeekBar();
	            
	            // Blinking resumes for a paused service that now plays this playlist.
	            if (audio.audioService != null && audio.isServicePlayingPlaylist()
	            		&& audio.audioService.getState() == PlayerState.Paused) {
	            	audio.startTimeBlinking();
	            }
			}
		} else if ("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist: build it from resources instead; the result arrives later as
			// PLAYLIST_EXPANDED.
			audio.expandPlaylist();
		} else if ("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playbackMayBeKilled = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSameAs(audio.playlist));
			final RepeatMode repeatMode = audio.getRepeatMode();
			final PlayOrder shuffleMode = audio.getShuffleMode();
			
			Playlist tempPlaylist = Audio38392_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				audio.playlist = tempPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(shuffleMode);
				
				audio.syncServicePlaylist(audio.playlist);
				
				audio.refreshList(audio.getListView());
				audio.updateIndicators();
				
				if (playbackMayBeKilled) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
				}
			}
			
			// Hidden even when the slot was empty.
			audio.hideRefreshProgress();
		} else if ("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusName = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// Only ERROR_EXPANDING has an effect; the status extra must be a PlaylistStatus
				// constant name.
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					audio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}

/*
 * Applies the playlist manager service's results to the activity. Loaded and expanded broadcasts
 * both take the manager's current playlist, give it the repeat and shuffle modes the activity had
 * kept, hand it to the player and refresh the list and indicators. A load also saves the playlist
 * and may restart the time blink, while an expansion ends the refresh progress. A not-loaded
 * broadcast falls back to expanding the playlist from the track resources, and an ERROR_EXPANDING
 * error also ends the refresh progress.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38532$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio38532 activity;

	public Audio38532$PlaylistManagerReceiver(Audio38532 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before activity.playlist is replaced: the player is synced only if it has no
			// playlist or already plays the activity's old one, so a different playlist it is
			// playing is left alone.
			boolean syncPlayer = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					 activity.audioService.getPlaylist().isSameAs(activity.playlist));
			// The modes are read before the swap, so the loaded playlist takes the user's current
			// modes rather than whatever modes it holds.
			RepeatMode oldRepeatMode = activity.getRepeatMode();
			PlayOrder oldShuffleMode = activity.getShuffleMode();
			Playlist loadedPlaylist = Audio38532_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(oldRepeatMode);
				activity.playlist.setPlayOrder(oldShuffleMode);
				// mergePlaylist may already hand the playlist to the service and carry over its
				// current track; the syncPlayer step below then sets it again.
				Audio38532.mergePlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				activity.setShuffleIndicator(activity.getShuffleMode());
				activity.setRepeatIndicator(activity.getRepeatMode());
				activity.savePlaylist();
				if (syncPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				// Runs after the player sync, so isPlayingCurrentPlaylist sees the new playlist.
				activity.updatePlaybackState();
				if (activity.audioService != null) {
					if (activity.isPlayingCurrentPlaylist() &&
							activity.audioService.getState() == PlayerState.Paused) {
						Audio38532.startTimeBlink(activity);
					}
				}
			}
		} else if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist was usable, so the playlist is rebuilt from the track resources.
			activity.expandPlaylist();
		} else if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncPlayer = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					 activity.audioService.getPlaylist().isSameAs(activity.playlist));
			RepeatMode oldRepeatMode = activity.getRepeatMode();
			PlayOrder oldShuffleMode = activity.getShuffleMode();
			Playlist expandedPlaylist = Audio38532_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(oldRepeatMode);
				activity.playlist.setPlayOrder(oldShuffleMode);
				Audio38532.mergePlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				activity.setShuffleIndicator(activity.getShuffleMode());
				activity.setRepeatIndicator(activity.getRepeatMode());
				if (syncPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Progress is hidden even when the manager has no playlist, so the spinner ends in
			// either case.
			activity.hideRefreshProgress();
		} else if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws if the status extra names no PlaylistStatus constant; only
				// ERROR_EXPANDING gets any handling.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
};

/*
 * Applies the playlist manager's results to the activity. A load or expand result swaps in the
 * manager's playlist, reapplies the stored repeat and shuffle modes, syncs with the audio service
 * and redraws the list. A failed load falls back to expanding from resources, and an expand error
 * only hides the spinner. The sync flag is computed before activity.playlist is replaced, because
 * it compares the service's playlist with the old one.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38390$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio38390 activity;

	public Audio38390$PlaylistManagerReceiver(Audio38390 audio)
	{
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		if ("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
		{
			// True when the service has no playlist yet or holds the one about to be replaced;
			// only then is the new playlist pushed into the service, so playback of a different
			// playlist is left alone.
			boolean sync = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
			// Modes come from preferences before the swap and are forced onto the new playlist, so
			// the user's current choice wins over whatever the loaded playlist carried.
			RepeatMode savedRepeat = activity.getRepeatMode();
			PlayOrder savedShuffle = activity.getPlaylistMode();
			Playlist newPlaylist = Audio38390_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(savedRepeat);
				activity.playlist.setPlayOrder(savedShuffle);
				Audio38390.syncPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				activity.refreshModeIcons();
				// The load path saves right away; the expand path below does not, because
				// expandPlaylist asks the manager to save after expanding.
				activity.savePlaylist();
				if (sync)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio38390.canPlay();
				activity.updateSeekBar();
				Audio38390.supportAlphabeticalJumpList();
				if (activity.audioService != null && activity.isPlayingPlaylist())
				{
					if (activity.audioService.getState() == PlayerState.Paused)
					{
						activity.startAutoHide();
					}
				}
				Audio38390.shouldContinuePlayback();
			}
		}
		else if ("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
		{
			// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays; the
			// spinner stays until PLAYLIST_EXPANDED or an expand error arrives.
			activity.expandPlaylist();
		}
		else if ("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
		{
			boolean sync = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
			RepeatMode savedRepeat = activity.getRepeatMode();
			PlayOrder savedShuffle = activity.getPlaylistMode();
			Playlist newPlaylist = Audio38390_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(savedRepeat);
				activity.playlist.setPlayOrder(savedShuffle);
				Audio38390.syncPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				activity.refreshModeIcons();
				if (sync)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio38390.shouldContinuePlayback();
			}
			// Hidden even when the manager returned no playlist, so the spinner cannot stay up
			// after an expand finishes.
			activity.hideRefreshSpinner();
		}
		else if ("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
		{
		}
		else if ("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.ERROR".equals(intentAction))
		{
			String status = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws for an unknown status name; only an expand failure changes the UI
				// here.
				PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
				if (plStatus == PlaylistStatus.ERROR_EXPANDING)
				{
					activity.hideRefreshSpinner();
				}
			}
		}
	}
}

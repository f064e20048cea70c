/*
 * Reacts to the playlist manager service's broadcasts for the player activity. A loaded or
 * expanded playlist is taken from the manager's static current playlist, given the activity's
 * stored repeat mode and play order, matched to the service's current track by
 * applyLoadedPlaylist, and shown in the list. A PLAYLIST_NOT_LOADED answer starts an expansion
 * instead. The refresh spinner is hidden when expansion finishes or fails with ERROR_EXPANDING.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38531$PlaylistManagerReceiver extends BroadcastReceiver
{

    public Audio38531$PlaylistManagerReceiver(Audio38531 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Starts true; the checks below turn it off when the service should keep what it has.
        boolean updateService = true;
        String action = intent.getAction();
        if("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // With no service nothing is pushed, and a service holding a playlist that is not the
            // same as the activity's keeps it; a service with no playlist receives the loaded one.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSameAs(activity.playlist))
                updateService = false;
            // The stored modes are applied below, so they override whatever modes the loaded file
            // carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio38531_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the list and the service as they were.
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                Audio38531.applyLoadedPlaylist(activity, activity.playlist);
                Audio38531.refreshPlaylistView(activity, activity.getListView());
                Audio38531.updateIndicators(activity);
                // Only the load path writes the playlist back; the expand request already carries
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if(updateService)
                {
                    // updateService stays true only when audioService was non-null at the check
                    // above, so the service is present here.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // Restarts the blinking time when the service is paused on this playlist.
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    Audio38531.startTimeBlink(activity);
            }
        } else
        if("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            activity.expandPlaylist();
        else
        if("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same rule as the load path for whether the service receives the playlist.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSameAs(activity.playlist))
                updateService = false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio38531_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                Audio38531.applyLoadedPlaylist(activity, activity.playlist);
                Audio38531.refreshPlaylistView(activity, activity.getListView());
                Audio38531.updateIndicators(activity);
                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager returned no playlist.
            activity.hideRefreshSpinner();
        } else
        if("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
        else
        if("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // valueOf throws IllegalArgumentException for a status name that is not a
            // PlaylistStatus constant; only ERROR_EXPANDING changes the UI and every other status
            // is ignored.
            String statusStr = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
            if(statusStr != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch(status)
                {
                case ERROR_EXPANDING:
                    activity.hideRefreshSpinner();
                    break;

                default:
                    break;
                }
            }
        }
    }

    final Audio38531 activity;

}

/*
 * Reacts to the playlist manager service's broadcasts for the activity passed to the constructor.
 * A loaded or expanded playlist is taken from the manager's static holder, given the activity's
 * current shuffle and repeat modes, synced with the audio service and shown in the list. A failed
 * load falls back to expanding the playlist, and a finished expand or an expanding error removes
 * the refresh indicator. Only the loaded path writes the playlist back through savePlaylist.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * class to listen for Playlist Manager broadcasts
 */
public class Audio38530$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity whose playlist field is replaced when a new playlist arrives.
     */
    final Audio38530 activity;
    
    public Audio38530$PlaylistManagerReceiver(Audio38530 act)
    {
        super();
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // the manager offers a loaded version of the playlist, so pick it up and
            // make it be active in the ListView
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            // get the current playback mode
            RepeatMode repeatMode = activity.getRepeatMode();
            // Both modes are read from preferences before the new playlist is adopted, so the
            // modes stored with the loaded playlist are overwritten by the user's current choice.
            PlayOrder shuffleMode = activity.getShuffleMode();
            // get the loaded playlist
            Playlist newPlaylist = Audio38530_PlaylistManager.getPlaylist();
            // With no playlist from the manager, the activity keeps its old list and nothing is
            // sent to the service.
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                
                // Runs before the list refresh, so the current index taken from the service is
                // already set when the rows are drawn.
                activity.syncServicePlaylist(activity.playlist);
                
                activity.refreshListAdapter(activity.getListView());
                
                activity.updateModeIndicators();
                // Persists the adopted playlist with the modes just applied.
                activity.savePlaylist();
                // updateService was computed before activity.playlist was replaced, so it holds
                // only when the service had no playlist or was holding the old one; in that case
                // the service is pointed at the new playlist.
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                activity.updateSeekBar();
                
                // A paused player restarts the blinking clock, because updateSeekBar only handles
                // the playing and stopped displays.
                if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlayerState.Paused)
                    activity.startTimeBlink();
            }
        }
        else if ("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // the manager was not able to offer a playlist, so it must be expanded
            activity.expandPlaylist();
        }
        else if ("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same test as in the loaded branch, taken before the activity's playlist is replaced.
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameAs(activity.playlist));
            // get the shuffle and repeat modes
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            
            Playlist newPlaylist = Audio38530_PlaylistManager.getPlaylist();
            
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                
                activity.syncServicePlaylist(activity.playlist);
                
                activity.refreshListAdapter(activity.getListView());
                
                activity.updateModeIndicators();
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            
            // Runs even when the manager returned no playlist, so the indicator goes away after
            // any expand broadcast.
            activity.hideRefreshIndicator();
        }
        else if (!"com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // an error occured while attempting to load or save or expand the playlist
            String status = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
            // PLAYLIST_SAVED broadcasts are registered but fall through with no effect; only ERROR
            // reaches this branch, and a missing STATUS extra is ignored.
            if (status != null)
            {
                // valueOf throws IllegalArgumentException for a status name not in PlaylistStatus.
                // Only ERROR_EXPANDING changes anything; other error statuses are ignored.
                PlaylistStatus aStatus = PlaylistStatus.valueOf(status);
                switch (aStatus)
                {
                case ERROR_EXPANDING:
                    // expanding the playlist failed, so get rid of the progress
                    // indicator from the options menu.
                    activity.hideRefreshIndicator();
                    break;
                default:
                    break;
                }
            }
        }
    }
}

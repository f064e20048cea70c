/*
 * Turns the audio service's broadcasts into UI updates on the activity passed to the constructor.
 * Nothing happens unless isPlaybackActive reports that the service holds the activity's own
 * playlist, so broadcasts about another playlist leave the screen alone. State changes drive the
 * play and pause buttons, the clock, the seek bar and a list redraw. Position broadcasts move the
 * seek bar and the time text. Now-playing text and error messages replace the track title.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * class which listens for broadcasts from the audio service
 */
public class Audio38530$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Every update goes through this activity's fields and methods, so the receiver is only useful
     * while the activity registers it, which happens between its onStart and onStop.
     */
    final Audio38530 activity;
    
    public Audio38530$AudioServiceReceiver(Audio38530 activ)
    {
        super();
        activity = activ;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Checked before the action is looked at, so a service bound to a different playlist
        // cannot overwrite this screen's title, buttons or seek bar.
        if (activity.isPlaybackActive())
        {
            // service is playing audio from the current playlist
            if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(action))
            {
                // playback state has changed
                String state = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
                intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);

                // PlayerState.valueOf throws IllegalArgumentException for a name that is not a
                // constant, and NullPointerException when the STATE extra is missing.
                switch (PlayerState.valueOf(state))
                {
                // Preparing puts the clock and seek bar back to zero and shows the pause button
                // before any position broadcast for the new track arrives.
                case Preparing:
                    if (activity.audioService != null)
                    {
                        String nowPlaying = activity.audioService.getNowPlayingText();
                        activity.setTrackTitle(nowPlaying);
                    }
                    
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // update seek bar to show zero progress
                    activity.resetProgress();
                    activity.updatePlayPauseButtons(false);
                    activity.showCurrentTime();
                    
                    // The title is cleared only when it holds something other than the no-track
                    // text; a null or no-track title is left as it is.
                    if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track)))
                        break;
                    
                    // stopped, clear status text
                    activity.setTrackTitle("");
                    
                    break;
                case Playing:
                    
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.showCurrentTime();
                    
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlink();
                    break;
                default:
                    break;
                }
                
                // Redrawn after every state change, including ones no case handles, so rows can
                // show the new player state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(action))
            {
                // playback position has changed so update the active track
                if (activity.seekBar != null)
                {
                    // The same value sets the seek bar progress and, through TimeFormatter, the
                    // current time text; a missing extra shows 0.
                    int seekPosition = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
                    
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // received a broadcast with the now playing text
                String nowPlayingText = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string. Text that arrives while the
                // service is stopped and a real title is showing becomes an empty title, as in the
                // Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = activity.getString(R.string.no_track);
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
                        activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    nowPlayingText = "";
                
                activity.setTrackTitle(nowPlayingText);
            }
            else if (!"com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mellazo.anasid.afasy.broadcast.ERROR".equals(action))
            {
                // the audio service was unable to coordinate the playback of media
                String errorMessage = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
                // Only ERROR broadcasts reach this branch, so TRACK_CHANGED, though onStart
                // registers it, changes nothing. A null message leaves the current title in place.
                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}

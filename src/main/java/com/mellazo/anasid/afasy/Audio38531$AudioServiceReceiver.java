/*
 * Turns the audio service's broadcasts into updates of the player activity's controls. State
 * changes reset or run the seek bar, the play and pause buttons and the paused-time blink.
 * Position changes move the seek bar, now-playing text changes set the title, and errors show
 * their message. Every broadcast is dropped unless isPlayingPlaylist reports that the service
 * holds the activity's own playlist. The receiver reads and writes the activity's package-private
 * fields and static helpers directly; the activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the player controls when the audio service broadcasts a change.
 */
public class Audio38531$AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * Keeps the activity that registered it; every handler below reads and updates that activity's
     * views and service reference.
     */
    public Audio38531$AudioServiceReceiver(Audio38531 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // When the service has no playlist, or a different one from the activity's, the broadcast
        // is ignored, so playback of another playlist never moves these controls.
        if(activity.isPlayingPlaylist())
            if("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
                intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is not a PlayerState
                // constant name, and NullPointerException if the extra is absent.
                PlayerState state = PlayerState.valueOf(playerStateName);
                switch(state)
                {
                default:
                    break;

                // Preparing means a new track is starting: the title comes from the service, pause
                // shows, blinking stops, and the seek bar and current time go back to zero.
                case Preparing:
                    if(activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    Audio38531.showPlaying(activity, true);
                    Audio38531.stopTimeBlink(activity);
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    Audio38531.showCurrentTime(activity, "0:00");
                    break;

                // Stopped zeroes the progress, shows play and stops blinking.
                case Stopped:
                    Audio38531.resetProgress(activity);
                    Audio38531.showPlaying(activity, false);
                    Audio38531.stopTimeBlink(activity);
                    // The title is blanked unless it already reads the no-track text, so that
                    // placeholder survives a stop.
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;

                // updateSeekBar re-reads duration and position from the service and, while it
                // plays, schedules the periodic progress updater.
                case Playing:
                    activity.updateSeekBar();
                    Audio38531.showPlaying(activity, true);
                    Audio38531.stopTimeBlink(activity);
                    break;

                // Paused shows play and starts blinking the current time through the auto-hide
                // controller.
                case Paused:
                    Audio38531.showPlaying(activity, false);
                    Audio38531.startTimeBlink(activity);
                    break;
                }
                // Each state change redraws the list so every row's playing indicator matches the
                // new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    // The position uses the same units as the seek bar's max, which updateSeekBar
                    // takes from the service's duration; an absent extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    Audio38531.showCurrentTime(activity, Audio38531.formatTime(seekPosition));
                }
            } else
            if("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String statusText = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows the no-track placeholder. A real text is replaced
                // by an empty title when the service is already stopped and the title is not the
                // placeholder, which matches how the Stopped case blanks it.
                if(statusText == null || statusText.length() == 0)
                    statusText = activity.getString(R.string.no_track);
                else
                if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    statusText = "";
                activity.setTrackTitle(statusText);
            } else
            if(!"com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED".equals(action)
                && "com.mellazo.anasid.afasy.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
                if(message != null)
                    activity.setTrackTitle(message);
            }
    }

    final Audio38531 activity;
}

/*
 * Turns the player service's broadcasts into updates of the owning Audio38392 screen: state
 * changes switch the play/pause buttons, seek bar, time blinking and title, position changes move
 * the seek bar and time label, and text and error broadcasts replace the title. Every broadcast is
 * ignored while the service is playing some other playlist.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This broadcast receiver listens for broadcasts from the {@link AudioService} 
 * and updates the player controls of {@link #audio} in response.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	/** The owner of this class; it should be the activity */
	final Audio38392 audio;
	
	/**
	 * @param audioActivity The owning (UI) activity.
	 */
	public AudioServiceReceiver(Audio38392 audioActivity) {
		this.audio = audioActivity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		//Only update the UI if the service is playing this activity's playlist
		if (audio.isServicePlayingPlaylist()) {
			if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
				final int playerTypeNumber = intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold a PlayerState constant name; valueOf rejects anything
				// else.
				switch (PlayerState.valueOf(stateName)) {
				// Preparing shows the new title, the pause button and a zeroed time before
				// playback starts.
				case Preparing:
					if (audio.audioService != null) {
						audio.setTrackTitle(audio.audioService.getNowPlayingText());
					}
					audio.updatePlayPauseButtons(true); 
					audio.stopTimeBlinking();
	            
			        if (audio.seekBar != null) {
			        	audio.seekBar.setProgress(0);
			        }
					audio.setCurrentTime("0:00");
					break;
					
				case Stopped:
					audio.resetProgress();
					audio.updatePlayPauseButtons(false);
					audio.stopTimeBlinking();
					
					// On stop the title is blanked, unless it already shows the no-track text.
					if ((audio.statusText != null) && !audio.statusText.equals(audio.getString(R.string.no_track))) {
						audio.setTrackTitle("");
					}
					
					break;
					
				case Playing:
					audio.updateSeekBar();
					audio.updatePlayPauseButtons(true);
					audio.stopTimeBlinking();
					break;
					
				// Paused keeps the position and starts blinking the time label.
				case Paused:
					audio.updatePlayPauseButtons(false);
					audio.startTimeBlinking();
					break;
					
				default:
					break;
				}
				
				// Rows are redrawn after every state change so the list shows the new state.
				BaseAdapter baseAdapter = (BaseAdapter)audio.getListAdapter();
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			} else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					final int newPosition = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(newPosition);
					audio.setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track string; while the service is stopped, any other
				// title is blanked instead of replaced.
				if (titleText == null || titleText.length() == 0) {
					titleText = audio.getString(R.string.no_track);
				} else if (audio.audioService != null) {
					PlayerState state = audio.audioService.getState();
					if ((state == PlayerState.Stopped) && 
							(audio.statusText != null) &&
							!audio.statusText.equals(audio.getString(R.string.no_track))) {
						titleText = "";
					}
				}
				
				audio.setTrackTitle(titleText);
			} else if ("com.mellazo.anasid.afasy.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
				if (message != null) {
					audio.setTrackTitle(message);
				}
			}
		}
	}
}

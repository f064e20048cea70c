/*
 * Updates the player activity's controls from the audio service's broadcasts, but only while the
 * service plays the activity's own playlist; broadcasts about any other playlist are dropped. A
 * state change drives the play/pause buttons, the seek bar, the elapsed-time blink and the title,
 * and then redraws the list. Position updates move the seek bar and the elapsed time, now-playing
 * text updates set the title, and error broadcasts show their message as the title.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio38532$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose package-visible fields and helpers this handler reads and writes; it is set
	 * once by the constructor.
	 */
	final Audio38532 activity;

	public Audio38532$AudioServiceReceiver(Audio38532 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
				intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the extra names no PlayerState
				// constant, and NullPointerException if the extra is missing.
				PlayerState state = PlayerState.valueOf(playerStateName);
				switch (state) {
				case Stopped:
					Audio38532.resetProgressView(activity);
					activity.updatePlayPauseButtons(false);
					Audio38532.stopTimeBlink(activity);
					// After a stop the title is cleared unless it already shows the no-track text,
					// so that placeholder stays on screen.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					Audio38532.stopTimeBlink(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Playing:
					activity.updatePlaybackState();
					activity.updatePlayPauseButtons(true);
					Audio38532.stopTimeBlink(activity);
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					Audio38532.startTimeBlink(activity);
					break;
				default:
					break;
				}
				// The list is redrawn for every state change, including states the switch ignores.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing extra falls back to 0, which rewinds the bar and shows the
					// formatted zero time.
					int seekPosition = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// Got a position update before the UI was ready
				}
			} else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
				// A missing or empty text is replaced by the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						// Non-empty text that arrives after the service has stopped blanks the
						// title, as the Stopped case does, unless the title already shows the
						// no-track text.
						if (activity.audioService.getState() == PlayerState.Stopped &&
							activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("com.mellazo.anasid.afasy.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
				// Only a non-null message replaces the title; the rest of the UI is left as it
				// was.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
};

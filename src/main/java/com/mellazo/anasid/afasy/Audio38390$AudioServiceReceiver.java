/*
 * Relays the audio service's broadcasts into the activity's controls. onReceive acts only while
 * the service holds the same playlist the activity shows, then branches on the action. A state
 * change drives the play/pause buttons, seek bar and title. A position change moves the seek bar
 * and time label, new now-playing text updates the title, and an error shows its message as the
 * title. After any state change the list adapter is told to redraw so the rows are rebound with
 * the new state.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio38390$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose views, playlist and service reference this receiver reads and updates; set
	 * once in the constructor.
	 */
	final Audio38390 activity;

	public Audio38390$AudioServiceReceiver(Audio38390 audio)
	{
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		// Broadcasts about a playlist other than the one on screen are dropped, so playback of
		// another list never repaints this activity.
		if (activity.isPlayingPlaylist())
		{
			if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String state = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
				intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is no PlayerState
				// constant and NullPointerException when the STATE extra is missing.
				PlayerState playbackState = PlayerState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
					{
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						// Preparing shows the pause button and resets progress and the time label
						// to zero, since the new track has no position yet.
						activity.updatePlayPauseButtons(true);
						activity.showTimeControls();
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.showTimeControls();
						// The title is blanked on stop only when it holds real text; a null title
						// or the no-track string is left in place.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						Audio38390.canPlay();
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.showTimeControls();
						break;
					}
					case Paused:
					{
						activity.updatePlayPauseButtons(false);
						activity.startAutoHide();
						break;
					}
					default:
					{
						break;
					}
				}
				// Runs after every state, including those the switch ignores, so the list always
				// rebinds against the latest service state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (activity.seekBar != null)
				{
					// The position is in the units the seek bar's max was set in by updateSeekBar,
					// and formatTime turns it into the label text.
					int position = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(Audio38390.formatTime(position));
				}
				else
				{
					Audio38390.supportAlphabeticalJumpList();
				}
			}
			else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				Audio38390.disableSystemKeyGuard();
				String text = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string; otherwise, if the
				// service is stopped and the title is not already the no-track string, the title
				// is cleared instead of showing the sent text.
				if (text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					text = "";
				}
				activity.setTrackTitle(text);
			}
			else if ("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mellazo.anasid.afasy.broadcast.ERROR".equals(intentAction))
			{
				String text = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
				// A missing message leaves the current title unchanged.
				if (text != null)
				{
					activity.setTrackTitle(text);
				}
			}
		}
	}
}

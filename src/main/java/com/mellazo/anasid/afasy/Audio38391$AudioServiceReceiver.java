/*
 * Mirrors audio-service broadcasts onto the activity's player controls, but only while the
 * activity's playlist is the one the service holds, as isPlayingPlaylist decides. STATE_CHANGED
 * sets which of play or pause is visible, the seek bar, the elapsed-time label and its blinking,
 * then redraws the list rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and
 * ERROR rewrite the title. Everything it touches is a field of the activity given to the
 * constructor, and onStart registers it while onStop unregisters it.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio38391$AudioServiceReceiver extends BroadcastReceiver {
	
    /**
     * The activity whose views, service reference and status text each broadcast updates. It is
     * fixed at construction and never null when created by onStart.
     */
    final Audio38391 activity;
    
	public Audio38391$AudioServiceReceiver(Audio38391 activity) {
		super();
		
        this.activity = activity;
        
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
        String intentAction = intent.getAction();

        // Every broadcast is dropped when the service holds some other playlist, so this screen's
        // buttons and bar never show another list's track.
        if (activity.isPlayingPlaylist()) {
	        
	        if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(intentAction)) {
	            String playerState = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
	            
	            int playerType = intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
		            
	            // Each state resets a different part of the controls. Any state not listed here
	            // only gets the row redraw that follows the switch.
	            switch (PlayerState.valueOf(playerState)) {
	                // A new track is being prepared. The title comes from the service, the pause
	                // button shows, blinking stops, and the bar and label restart at zero.
	                case Preparing:
	                	if (activity.audioService != null) {
		                	activity.setTrackTitle(activity.audioService.getNowPlayingText());
	                	}
		                
		                activity.updatePlayButtons(true);
	                    
	                    // After the blink is stopped the label is forced visible, so it is not
	                    // left in its hidden phase.
	                    if (activity.autoHideController != null && activity.timeCurrent != null) {
	                    
	                    	activity.autoHideController.stop();
	                        
	                        activity.timeCurrent.setVisibility(View.VISIBLE);
	                    
	                    }
	                    
	                    if (activity.seekBar != null) {
	                    
	                    	activity.seekBar.setProgress(0);
	                    
	                    }
	                    
	                    activity.setCurrentTimeText("0:00");
	                    
	                    break;
	
	                case Stopped:
	
	                    // onStop nulls seekBar, so it is looked up again before the reset. This is
	                    // the only branch that does so.
	                    if (activity.seekBar == null) {
	                    
	                    	activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
	                    
	                    }
	                    
	                    if (activity.seekBar != null) {
	                    
	                    	activity.seekBar.setProgress(0);
	                    
	                    }
	                    
	                    activity.setCurrentTimeText("0:00");
	                    
	                    activity.updatePlayButtons(false);
	                    
	                    if (activity.autoHideController != null && activity.timeCurrent != null) {
	                    
	                    	activity.autoHideController.stop();
	                        
	                        activity.timeCurrent.setVisibility(View.VISIBLE);
	                    
	                    }
	                    
	                    // statusText holds the last title set. It is blanked only when it shows
	                    // something other than the no-track text, so a stopped player keeps a
	                    // no-track message but drops a stale track name.
	                    if (activity.statusText != null
	                    		&& !activity.statusText.equals(activity
	                    				.getString(R.string.no_track))) {
	                    
	                    	activity.setTrackTitle("");
	                    
	                    }
	
	                    break;
	
	                case Playing:
	                	
				        // refreshSeekBar reads the duration and position from the service and
				        // schedules progressUpdater, so the bar starts moving again.
				        activity.refreshSeekBar();

						activity.updatePlayButtons(true);
	                                
						if (activity.autoHideController != null && activity.timeCurrent != null) {
	                        
							activity.autoHideController.stop();
	                            
							activity.timeCurrent.setVisibility(View.VISIBLE);
	                    
						}
	
	                    break;
	
	                // Paused shows the play button and starts the blinking of the elapsed time,
	                // which the other states stop.
	                case Paused:
	                		
	                	    activity.updatePlayButtons(false);
	                		
	                	    if (activity.autoHideController != null) {
	                	    
	                	    	activity.autoHideController.start();
	                	    
	                	    }
	
	                    break;
	
	            }
	            
	        	// Rows are redrawn after every state change so they show the new player state.
	        	BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
	            
	        	if (baseAdapter != null) {
	        		
	        		baseAdapter.notifyDataSetChanged();
	        		
	        	}
	        	
	        } else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(intentAction)) {
	
	            // The update is dropped while seekBar is null; this branch never looks the bar up.
	            if (activity.seekBar != null) {
	            
	            	// One value, defaulting to 0, sets the bar progress and, once formatted, the
	            	// elapsed-time label.
	            	int progress = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
	
	        		activity.seekBar.setProgress(progress);
	                    
					activity.setCurrentTimeText(TimeFormatter.format(progress));
	            	
	            }
	        
	        } else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
	        	
	        	String nowPlayingText = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
	        	
	        	// A missing or empty text becomes the no-track string, and this skips the
	        	// stopped-state check below.
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		
	        		nowPlayingText = activity.getString(R.string.no_track);
	        		
	        	}
	        	else if (activity.audioService != null) {
	        		
	        		PlayerState playerState = activity.audioService.getState();
	        		
	        		// If the service is Stopped and the title shows something other than no-track,
	        		// the new text is replaced by an empty title, the same rule the Stopped case
	        		// applies.
	        		if (playerState != null && playerState == PlayerState.Stopped
	        				&& activity.statusText != null
                    		&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
	        			
	        			nowPlayingText = "";
	        			
	        		}
	        	}

	        	activity.setTrackTitle(nowPlayingText);
	
	        } else if ("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED".equals(intentAction)) {
	        	
	        	// track changes need no handling here

	        } else if ("com.mellazo.anasid.afasy.broadcast.ERROR".equals(intentAction)) {
	        	
	        	String errorReport = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
	            
				// Only a non-null error message replaces the title. Without one the title stays as
				// it was.
				if (errorReport != null) {
					
		        	activity.setTrackTitle(errorReport);
				    
				}
	        }
        
        }
	}
}

/*
 * Reacts to playlist-manager broadcasts for this activity. On PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * it takes the manager's current playlist, reapplies the saved repeat mode and play order, merges
 * the service's position into it through syncServicePlaylist, and redraws the list and indicators.
 * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh
 * progress. It reads and replaces the activity's playlist and audioService state directly.
 */
package com.mellazo.anasid.afasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio38391$PlaylistManagerReceiver extends BroadcastReceiver {
	
	public Audio38391$PlaylistManagerReceiver(Audio38391 activity) {
		super();
		
		this.activity = activity;
		
	}
	/**
	 * The activity whose playlist, service and views are updated. It is set once in the
	 * constructor.
	 */
	final Audio38391 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String intentAction = intent.getAction();
		
		if ("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(intentAction)) {
	
			// This is computed before activity.playlist is replaced, because it compares the
			// service's list with the old one. It is true when the service has no list or holds
			// one isSameAs the old list.
			boolean disruptiveRefresh = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSameAs(activity.playlist));
			
			// Modes come from preferences, so the user's saved choice overrides whatever the
			// loaded list carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			
			PlayOrder playOrder = activity.getPlayOrder();
			
			Playlist newPlaylist = Audio38391_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
			
				activity.playlist = newPlaylist;
				
				activity.playlist
						.setRepeatMode(repeatMode);
				activity.playlist
						.setPlayOrder(playOrder);
				
				// Gives the new list the service's current index and state when the service held
				// the same playlist, then hands it to the service. It returns early when the
				// service holds an unrelated list.
				activity.syncServicePlaylist(activity.playlist);
			
				activity.updateList(activity.getListView());
				activity.setShuffleIndicator(activity.getPlayOrder());
				activity.setRepeatIndicator(activity.getRepeatMode());
	            
				// After a load, the merged list is written back through the manager. EXPANDED
				// skips this step because expandPlaylist already asked for SAVE_AFTER_EXPANDING.
				activity.savePlaylistState();
	            
				// Only when the service had no list, or the old one, is it pointed at the new list
				// and refreshed a second time.
				if (disruptiveRefresh) {
					
				if (activity.audioService != null) {
					
					activity.audioService.setPlaylist(activity.playlist);
					
					activity.audioService.refresh();
	
				}
			}
	            
	            // The bar is re-read from the service. If the service is paused on this list, the
	            // time label goes back to blinking.
	            activity.refreshSeekBar();
					
				if (activity.audioService != null && activity.isPlayingPlaylist()) {
					
					if (activity.audioService.getState() == PlayerState.Paused) {
                	
			            if (activity.autoHideController != null) {
			            
			            	activity.autoHideController.start();
			            
						}
			        }
				}
	                
			}        

		} else if ("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(intentAction)) {
			
			// Nothing could be loaded, so expandPlaylist rebuilds the list from the resource
			// arrays and shows progress until PLAYLIST_EXPANDED or ERROR arrives.
			activity.expandPlaylist();
			
		} else if ("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(intentAction)) {
			
			// This is the same merge as PLAYLIST_LOADED, minus the save and the seek-bar refresh.
			boolean disruptiveRefresh = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSameAs(activity.playlist));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			
			PlayOrder playOrder = activity.getPlayOrder();
			
			Playlist newPlaylist = Audio38391_PlaylistManager
					.getCurrentPlaylist();
			
			if (newPlaylist != null) {
			
				activity.playlist = newPlaylist;
				
				activity.playlist
						.setRepeatMode(repeatMode);
				activity.playlist
						.setPlayOrder(playOrder);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateList(activity.getListView());
				activity.setShuffleIndicator(activity.getPlayOrder());
				activity.setRepeatIndicator(activity.getRepeatMode());
	
				if (disruptiveRefresh) {
					
					if (activity.audioService != null) {
						
						activity.audioService.setPlaylist(activity.playlist);
						
						activity.audioService.refresh();
					
					}
				}
	            
			}
			// Runs whether or not a playlist was produced, ending the spinner that expandPlaylist
			// started.
			activity.hideProgress();
			
		} else if ("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(intentAction)) {
			
			// nothing to do once the playlist is saved
			
		} else if ("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
			
			// STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING needs handling, to stop
			// the progress indicator, and every other status is ignored.
			String statusCodeStr = intent
					.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
			
			if (statusCodeStr != null) {
	
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(statusCodeStr);
	
				switch (playlistStatus) {
	                    case ERROR_EXPANDING:
	                		activity.hideProgress();
	                		break;
	                    default:
	                    	break;
				}
	            
			}
		}
	}
}

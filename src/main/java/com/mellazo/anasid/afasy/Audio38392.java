/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives a separately bound AudioService that does the actual playback. The
 * playlist is either built in onCreate from fixed resource arrays or, when it is expandable,
 * obtained from Audio38392_PlaylistManager: the activity starts a LOAD or EXPAND intent, the
 * manager leaves its result in a static slot, and PlaylistManagerReceiver picks it up, syncs it to
 * the player and refreshes the list. onStart binds the player and registers three broadcast
 * receivers, one of which feeds service state into the seek bar, time labels and buttons; onStop
 * undoes both and saves the playlist. Shuffle and repeat choices live in a shared preferences file
 * and are pushed to both the local and the service playlist, while scroll position and track-info
 * dialog contents survive recreation through preferences and the instance-state bundle.
 */
package com.mellazo.anasid.afasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio38392
		extends SherlockListActivity
		implements View.OnClickListener {
	private static boolean firstLaunch = true;
	
	/**
	 * Static, so one helper is shared by every instance of this activity; onCreate asks it whether
	 * the action bar's home button should act as "up" for the "list" screen.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and unregisterServiceReceivers unregisters it and sets it back to null from onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When set, onStop cancels it with interruption and clears the reference.
     */
    private CacheRefreshTaskAlt cacheTask;
    
	/** The content view of the track info dialog */
	private View trackInfoView;
	
	/**
	 * Scroll offset of the track info dialog's scroll view; onSaveInstanceState captures it only
	 * while the dialog is showing, and onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are written to the instance-state bundle in onSaveInstanceState and read back
	 * in onCreate, so the track info dialog can be refilled after recreation; onPrepareDialog
	 * hides the heading, divider and text of every section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	* The {@link AudioItem} that is in the process of getting track info
	*/
	AudioItem pendingTrackItem;
	
	/**
	* The task that is currently getting track info
	*/
	TrackInfoTask2 currentTask;
	
	/** 
	* Determines whether this playlist can be expanded, e.g. when the user
	* returns to the activity or when the "Refresh" button is pushed.
	*/
	private boolean playlistIsExpandable;
	
	boolean needsPlaylistSync; //When set, refreshList() may restart playback to match the service
	
	/**
	* The last known display rotation
	*/
	private int lastRotation = -1;
	
	/**
	* Indicates that {@link #onRetainNonConfigurationInstance()} was called
	*/
	private boolean retainingConfig;
	
    private Parcelable savedListState; //The list state saved in onSaveInstanceState(), restored in onResume()
	
    /**
     * Set in onCreateOptionsMenu only when the refresh action is needed, and null otherwise;
     * showRefreshProgress and hideRefreshProgress swap its action view between a progress spinner
     * and nothing.
     */
    private MenuItem refreshMenuItem;
    
    private boolean refreshInProgress; //Show the refresh progress once the refresh action item exists
    
	private boolean needRefreshAction; //True when the refresh action should be shown
	
	boolean showingTrackInfo; //Indicates that we are currently showing track info
	
	/** 
	* Whether the "set as ringtone" context menu item is offered
	*/
	private boolean ringtoneEnabled = true;
	/** 
	* Whether the "set as notification sound" context menu item is offered
	*/
	private boolean notificationEnabled = true;
	/** 
	* Whether the "set as alarm sound" context menu item is offered
	*/
	private boolean alarmEnabled = true;
	/** 
	* Whether the "share" context menu item is offered
	*/
	private boolean shareEnabled = true;
	/** 
	* Whether the share action is shown in the options menu
	*/
	private boolean shareMenuEnabled = true;
	
	/**
	 * Dialog ids passed to showDialog and switched on in both onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Context menu group ids: onCreateContextMenu adds each entry with one of these as its group
	 * and the clicked list position as its item id, and onContextItemSelected switches on the
	 * group and reads the position back from the item id.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_ONLINE_ONLY = 12;
	private static final int MENU_CANCEL = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;
	
	boolean blinkShowsTime = false;
	
    /** 
	* Offset added to list positions to get playlist indices
	*/
	private int listOffset;
	
	/** 
	* The {@link Playlist} that is displayed in the list
	*/
	Playlist playlist;

	/**
	 * Holds the cache store for the activity's lifetime.
	 */
	AudioCacheStore cacheStore;

	/** 
	* The player type read from the podcast preferences
	*/
	private PlayerType playerType = PlayerType.STREAM;
	
    /** SeekBar for determining progress */
	SeekBar seekBar;
	
	/** TextView for current time display */
	TextView timeCurrentView;
	
	/** TextView for total time display */
	private TextView timeTotalView;
	
	/** TextView for track title */
	private TextView trackTitleView;
	
	/** ImageView that allows us to set the background image programmatically */
	private ImageView backgroundImage;
	
	/** The "Play" button */
	private ImageButton playButton;
	
	/** The "Pause" button */
	private ImageButton pauseButton;
	
	/**
	* The text currently shown as track title
	*/
	String statusText;
	
	/** Background audio {@link #audioService} */
	AudioService audioService;
	
	/** Broadcast receiver for the service */
	private AudioServiceReceiver audioServiceReceiver;
    
	/**
	 * Separate from serviceIsBound; the lifecycle code reads and writes only serviceIsBound.
	 */
	boolean cacheServiceBound;

	/** Background audio caching {@link #cacheService} */
	AudioCacheService cacheService;
	
	/** Broadcast receiver for setting ringtones */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** The section index used for the action bar and the share text */
	int themeId = -1;
	
	/** 
	* A {@link Toast} used to display status messages. It isn't thread-safe, so 
	* only access it from the UI thread! 
	*/
	private Toast statusToast = null;
	
	/** Indicates whether we are bound to {@link #audioService} */
	boolean serviceIsBound = false;
	
	/** 
	* Indicates that {@link #bindService} has been called but {@link #playerConnection} has 
	* not yet connected
	*/
	private boolean bindRequested = false;
	
	/**
	* Handler for posting work to the UI thread
	*/
	private final Handler uiHandler = new Handler();
		
	/** 
	* Service connection that binds our UI to the {@link #audioService} 
	*/
	private ServiceConnection playerConnection = new PlayerServiceConnection2(this);
	
	/**
	* Service connection that binds our UI to the {@link #cacheService}
	*/
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	/** Blinks the current time while playback is paused */
	AutoHideController autoHideController = new AutoHideController(new IndicatorBlinkTask(this));

	/** Executes periodic updates of the seek bar progress */
	Runnable progressRunnable = new ProgressUpdateTask(this);

   /**
    * Builds the "listening to" text for an item from its title, album, artist and year,
    * or from its URI if it has no title.
    * @param item the item to describe, may be null
    * @return the "listening to" text.
    */
   private String getTrackLabel(AudioItem item) {
	   // The result is always the listening_to format applied to the built label; a null item
	   // gives that format applied to an empty string.
	   String labelText = "";
	   if (item != null) {
	   		labelText = item.getTitle();
	   		
		   	if (labelText != null && labelText.length() > 0) {
			   String trackAlbum = item.getAlbum();
			   String trackArtist = item.getArtist();
			   String trackYear = item.getYear();
			   
			   boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
		   	   boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
		   	   boolean hasYear = trackYear != null && trackYear.length() > 0;
		   	   
		   	   // Whichever of album, artist and year are non-empty are joined with commas in that
		   	   // order inside parentheses. Example: title "Intro", no album, artist "A", year
		   	   // "1999" gives "Intro (A, 1999)"; with none of the three, no parentheses are added
		   	   // at all.
		   	   if (hasAlbum || hasArtist || hasYear) {
		   	   		labelText += " (";
		   	   		if (hasAlbum) {
		   	   			labelText += trackAlbum;
			   	   		if (hasArtist) {
			   	   			labelText += ", " + trackArtist;
			   	   		}
		   	   			if (hasYear) {
			   	   			labelText += ", " + trackYear;
			   	   		}
		   	   		} else if (hasArtist) {
		   	   			labelText += trackArtist;
		   	   			if (hasYear) {
			   	   			labelText += ", " + trackYear;
			   	   		}
		   	   		} else if (hasYear) {
		   	   			labelText += trackYear;
		   	   		}
		   	   		labelText += ")";
		   	   }
			   // Remote items additionally get a space and their URI after the title part, so the
			   // shared or shown text points at the stream.
			   if (item.isRemote()) {
				   	String uri = item.getUri();
				   	if (labelText.length() > 0) {
						labelText += " ";
					}
					labelText += uri;
				}
		   	} else {
			   	// Without a title the URI stands alone, or an empty string if there is no URI;
			   	// album, artist and year are ignored here even when present, and the remote suffix
			   	// above is not added.
			   	String uri = item.getUri();
			   	if (uri != null && uri.length() > 0) {
					labelText = item.getUri();
				} else {
					labelText = "";
				}
		   	}
	   }
	   
	   labelText = getString(R.string.listening_to, labelText);
	   
	   return labelText;
   }
   
   /**
    * Asks the {@link SetRingtoneService} to set the selected item as ringtone, notification or alarm sound.
    * @param position The playlist index of the item to set
    * @param ringtoneType The type of ringtone, e.g. {@link RingtoneManager#TYPE_RINGTONE} or 
    * {@link RingtoneManager#TYPE_NOTIFICATION}.
    */
   private void setAsRingtone(final int position, final int ringtoneType) {
	   // Each branch either starts SetRingtoneService or shows a long toast explaining why not;
	   // the checks run in order: external storage mounted, playlist present, valid index, then
	   // live stream and telephony.
	   if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		   if (playlist != null) {
			   AudioItem item = null;
			   // An out-of-range position leaves item null, which leads to the could-not-get-item
			   // toast instead of a getItem call.
			   if (playlist.isValidIndex(position)) {
				   item = playlist.getItem(position);
			   }
			   if (item != null) {
				   boolean isLiveStream = item.getType().isLiveStream();
				   if (isLiveStream) {
					   Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				   } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) { //No telephony, e.g. Wi-Fi-only tablets
					   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				   } else {
					   // The service receives everything as extras: the item itself, the
					   // playlist's folder and the RingtoneManager type constant.
					   Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					   setRingtoneIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", item);
					   setRingtoneIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					   setRingtoneIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					   startService(setRingtoneIntent);
				   }
			   } else {
				   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			   }
		   } else {
			   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		   }
	   } else {
		   // getRingtoneTypeName throws IllegalArgumentException for any type other than ringtone,
		   // notification or alarm, so callers may only pass those three.
		   String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
		   Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
	   }
   }
   
   /**
    * Starts the {@link Audio38392_PlaylistManager} service to load the saved playlist.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
	  // Uses the same playlist filename as savePlaylist and expandPlaylist, so a load reads what
	  // those wrote. maxAgeMillis is forwarded unchanged; onCreate and onRestart pass 86,400,000
	  // ms (24 × 60 × 60 × 1000, one day) in the normal case.
	  Intent playlistLoadIntent = new Intent("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.LOAD", null, this, Audio38392_PlaylistManager.class);
	  playlistLoadIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38392_playlist.json");
	  playlistLoadIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	  startService(playlistLoadIntent);
   }

	
	/**
	* Populates the ListView control with data from the Playlist.
	*/
	void refreshList(ListView listView) {
		// A null list view makes the whole call a no-op, including any pending playlist sync.
		if (listView != null) {
			// The adapter is created once and afterwards only handed the new playlist, so the
			// ListView keeps the same adapter instance across loads and expansions.
			if (getListAdapter() == null) {
				PlaylistAdapter playlistAdapter = 
					new PlaylistAdapter(
						Audio38392.this, 
						playlist, 
						R.layout.audio_list_row_audio38392
					);

				setListAdapter(playlistAdapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restores the scroll position savePlaybackState wrote: listIndex is the first visible
			// row and listTop that row's pixel offset, both defaulting to 0 so a first run starts
			// at the top.
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				int index = state.getInt("listIndex", 0);
				int top = state.getInt("listTop", 0);
				
				ListView view = getListView();
				view.setSelectionFromTop(index, top);
			}
			
			// Runs only once after a sync request. It restarts from track 0 if the service is
			// idle, or if it is stopped on a different playlist.
			if (needsPlaylistSync && playlist != null && this.audioService != null) {
				boolean playerMatchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				// Example outcomes: an idle service starts track 0; a service stopped on another
				// playlist starts track 0; a service that is playing or paused, or stopped on this
				// same playlist, is left alone.
				if (audioService.isIdle()) {
					this.playTrack(0);
				} else if (audioService.isStopped() && !playerMatchesPlaylist) {
					this.playTrack(0);
				}
				
				// Cleared only inside this branch, so a sync request keeps waiting until both a
				// playlist and a bound service exist.
				needsPlaylistSync = false;
			}
		}
	}
	
	/**
	 * Any play order other than SHUFFLE shows the "off" icon; nothing happens if the indicator is
	 * missing from the layout.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffleControl = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	* Sets the {@link PlayOrder} of the current playlist and the service's playlist,
	* updates the indicator and stores the choice.
	* @param newUserMode the new play order
	* @param toastMessage message to show, or null for none
	*/
	private void setShuffleMode(PlayOrder newUserMode, String toastMessage) {
		// Turning shuffle on reshuffles the local playlist every time, even if it was already in
		// SHUFFLE order.
		if (playlist != null) {
			playlist.setPlayOrder(newUserMode);
			if (newUserMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(newUserMode);
			if (newUserMode == PlayOrder.SHUFFLE) {
				if (this.playlist != null) {
					// When the service's playlist equals this activity's playlist it was already
					// shuffled just above, so a second shuffle is skipped; a different or missing
					// local playlist means the service's list is shuffled here.
					if (!servicePlaylist.equals(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(newUserMode);
		
		// Stored under PLAYLIST_MODE by enum name in the file getShuffleMode reads, so
		// PlayOrder.valueOf can parse it back; commit writes synchronously before the toast is
		// shown.
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newUserMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}
	
	/**
	 * Any mode not listed shows the "repeat off" icon; nothing happens if the indicator is
	 * missing.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatControl = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatControl != null) {
			switch (repeatMode) {
			case OFF:
				repeatControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatControl.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	* Sets the {@link RepeatMode} of the service and the current playlist,
	* updates the indicator and stores the choice.
	* @param newUserMode the new repeat mode
	* @param toastMessage message to show, or null for none
	*/
	private void setRepeatMode(RepeatMode newUserMode, String toastMessage) {
		// Unlike shuffle, the repeat mode is set on the service itself and on the local playlist;
		// the service's own playlist object is not touched here.
		if (audioService != null) {
			audioService.setRepeatMode(newUserMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(newUserMode);
		}
		
		updateRepeatIndicator(newUserMode);
		
		// Persisted under REPEAT_MODE by enum name; getRepeatMode parses it back with valueOf, so
		// this key must only ever hold a RepeatMode constant name.
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newUserMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}
	
	/**
	 * Reuses one Toast and replaces its text, so three quick taps on the repeat box update a
	 * single toast instead of queueing three; null or empty messages are dropped.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}
	}
	
	/**
	* Updates the "Play" and "Pause" buttons.
	*/
	void updatePlayPauseButtons(boolean showPauseButton) {
		// Pause is shown only when requested and the service is playing this activity's playlist;
		// otherwise play is shown, so playback of another playlist never shows a pause button
		// here.
		boolean showPause = showPauseButton && isServicePlayingPlaylist();
		
		// Buttons are looked up lazily and cached, so this works even if called before onCreate
		// found them.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	* Whether the cache service holds a downloaded file for the given URI.
	*/
	boolean isTrackCached(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// path the cache service gives for that URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}
	
	/**
	* Plays a track from the current track list.
	*/
	void playTrack(int position) {
		// position is a playlist index but is also used to read the adapter, so refreshList must
		// already have set the adapter and its positions must line up with playlist indices.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setContinuePlayback(false); 
				
				//Starting the service makes its lifecycle independent from the activity
				Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				// The play action comes from the service itself via getPlayAction, and the index
				// travels as TRACK_INDEX; starting through startService is what keeps playback
				// alive beyond this activity.
				startServiceIntent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", position);
				
				startService(startServiceIntent);
				
				// Clearing the cached title view makes the next updateSeekBar look it up again and
				// refill it from the service's now-playing text, because updateSeekBar only sets
				// the title while this is null.
				trackTitleView = null;
				
				// Without a binding, bind with the same intent and mark the request pending;
				// onStop unbinds pending requests too. With a binding, refresh the seek bar
				// immediately.
				if (!serviceIsBound) {
					bindRequested = true;
					bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	* Hands a newly loaded playlist to the service, keeping the service's current track
	* and state when both playlists come from the same source.
	*/
	void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. If the service has no playlist
		// yet, the new one is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service holds this activity's current playlist object, no index mapping
				// is needed; only the player state is copied before the handover.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing a playlist from a different source keeps it: the method
					// returns without handing the new playlist over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's index when it still points at the service's current
					// item; otherwise searches the new playlist, first by item, then by URI.
					// Example: service index -1 with current item X at new index 5 gives 5; if X
					// is found neither way, trackPos stays -1 and the new playlist's index is left
					// as it was.
					int trackPos = servicePlaylist.getCurrentIndex();
					if (trackPos == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackPos), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackPos = newPlaylist.indexOf(serviceTrack);
							if (trackPos == -1) {
								trackPos = newPlaylist.indexOfUri(serviceTrack.getUri());
							}
						} else {
							trackPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackPos)) {
						newPlaylist.setCurrentIndex(trackPos);
					}
				}
				// The new playlist takes over the service's player state, so both report the same
				// state after the handover.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * The total-time label is looked up once and cached; if the layout lacks it the text is
	 * dropped.
	 */
	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names for toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
	   String ringtoneTypeName;
	   switch (ringtoneType) {
	   	   case RingtoneManager.TYPE_RINGTONE:
	   		   ringtoneTypeName = getString(R.string.ringtone);
	   		   break;
	   	   case RingtoneManager.TYPE_NOTIFICATION:
	   		   ringtoneTypeName = getString(R.string.notification_sound);
	   		   break;
	   	   case RingtoneManager.TYPE_ALARM:
	   		   ringtoneTypeName = getString(R.string.alarm_sound);
	   		   break;
	   	   default:
	   		   throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	   }
	   return ringtoneTypeName;
   }
   
	/**
	 * Also called by AudioServiceReceiver and the progress task; the label is looked up once and
	 * kept, since onStop does not clear it.
	 */
	void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	final void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so the text is still saved in
		// onSaveInstanceState and compared by AudioServiceReceiver against the no-track string.
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	* Asks the {@link Audio38392_PlaylistManager} service to expand
	* this activity's playlist and save it afterwards.
	*/
	final void expandPlaylist() {
    	// The builder creates a playlist without tracks, carrying the fixed id, the stored play
    	// order and repeat mode and this class's name as owner; the track resource arrays go to
    	// the manager as intent extras instead.
    	Intent expandPlaylistIntent = new Intent("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38392_PlaylistManager.class);
		Playlist userPlaylist = new PlaylistBuilder(this)
			.setId("Audio38392/playlist_336467_217760_38392")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(this.getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClassName(this.getClass().getName())
			.build();
		if (userPlaylist != null) {
			// The manager receives the playlist through a static slot rather than the intent;
			// PlaylistManagerReceiver reads the result back from the same slot on
			// PLAYLIST_EXPANDED.
			Audio38392_PlaylistManager.setCurrentPlaylist(userPlaylist);
			
			expandPlaylistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38392_track_files);
			expandPlaylistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38392_track_titles);
			expandPlaylistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38392_track_descriptions);
			expandPlaylistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38392_track_types);
			expandPlaylistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38392_playlist.json");
			// The manager is asked to save after expanding, under the same filename
			// startPlaylistLoad reads.
			expandPlaylistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandPlaylistIntent);
			
			// The spinner stays up until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status, or until onStop.
			showRefreshProgress();
		} else {
			// Without a playlist shell the current list is simply redrawn as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Gets the stored {@link RepeatMode}.
	 * @return the stored {@link RepeatMode},
	 *         or {@link RepeatMode#OFF} if no value is stored.
	 */
	final RepeatMode getRepeatMode() {
		// The stored preference takes priority over the playlist's and the service's own modes; it
		// is what the indicators, the options menu and every newly built or loaded playlist use.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Gets the stored {@link PlayOrder}.
	 * @return the stored {@link PlayOrder},
	 *         or {@link PlayOrder#SEQUENTIAL} if no value is stored.
	 */
	final PlayOrder getShuffleMode() {
		// Read by onCreate, expandPlaylist, the shuffle box, the options menu and
		// PlaylistManagerReceiver, so a change made through setShuffleMode reaches every later
		// playlist.
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}	
		}
		
		return shuffleMode;
	}
	
	/**
	* Saves the list scroll position and the playlist's state and current track
	* to the activity preferences.
	*/
	private void savePlaybackState() {
		// Saves the first visible row and the top pixel of its view. Example: row 4 scrolled 12 px
		// above the list top stores listIndex 4 and listTop -12, which refreshList passes to
		// setSelectionFromTop to land in the same spot.
		int listPosition = this.getListView().getFirstVisiblePosition();

		View itemView = this.getListView().getChildAt(0);    
		int listTop = (itemView == null) ? 0 : itemView.getTop();
		
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", listPosition);
				editor.putInt("listTop", listTop);
				// Player state and current track are only written when a playlist exists; the list
				// keys are written either way.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	* Checks whether the current playlist is the one being played by the {@link AudioService}
	*/
	final boolean isServicePlayingPlaylist() {
		// Compares by source with isSameAs rather than identity, so a reloaded or expanded copy of
		// the same playlist still counts as the one being played.
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	* Stops blinking the current time and makes sure it is visible.
	*/
	void stopTimeBlinking() {
		// Does nothing until the current-time label has been looked up, which setCurrentTime does
		// on first use.
		if (autoHideController != null && timeCurrentView != null) {
			autoHideController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reports no telephony only when the manager exists and says PHONE_TYPE_NONE; a missing
	 * manager counts as telephony, so the ringtone entry stays available.
	 */
	private boolean hasTelephony() {
		boolean telephony = false;
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephony = true;
		}
		return telephony;
	}
	
	private Intent createShareIntent() {
		// Text priority: the service's now-playing text (unless it is the no-track string) plus
		// the URI of a remote current item; otherwise the label of the playlist's current item;
		// and if both give nothing, "listening to" with the app title for the current theme.
		String nowPlaying = "";
	   if (audioService != null && audioService.hasTrack()) {
		   //Share what's playing right now
		   String playingText = audioService.getNowPlayingText();
		   
		   if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
		   	   nowPlaying = getString(R.string.listening_to, playingText);
  		   }

		   AudioItem currentItem = audioService.getCurrentItem();
		   if (currentItem != null && currentItem.isRemote()) {
			   String uri = currentItem.getUri();
			   if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
			   nowPlaying += uri;
		   }
	   } else if (playlist != null) {
		   //Share whatever is selected in the playlist
		   int current = playlist.getCurrentIndex();
		   if (current != -1) {
		   		nowPlaying = getTrackLabel(playlist.getCurrentItem());
		   }
	   }
	   
	   if (nowPlaying.length() == 0) {
	   		nowPlaying = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
	   }
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	
		return shareIntent;
	}
	
	/**
	 * When the menu does not exist yet the request is remembered in refreshInProgress, which
	 * onCreateOptionsMenu replays and onSaveInstanceState carries across recreation.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			//Show it later when the refresh item exists
			refreshInProgress = true;
		}
	}
	
	/**
	* Resets the seek bar and the current time.
	*/
	void resetProgress() {
		// The seek bar is looked up if onStop cleared it; the time label is reset to "0:00"
		// regardless.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Also drops any remembered request, so a later menu creation does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	* Updates {@link #seekBar}, the time displays and the play/pause buttons
	* from the service's current track
    */
	final void updateSeekBar() {
		// Always looked up again, because onStop clears the cached seek bar.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is only enabled while the service plays this playlist; a missing service or
			// a different playlist disables it without resetting its progress.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					// Max is the track duration, so position and max share one unit; a position of
					// -1 from the service means none and is shown as 0 and "0:00".
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					// While playing, progressRunnable is posted once with a 1000 ms delay on the
					// seek bar's queue.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else { //Reset the progress to 0 because we aren't playing anything
					seekBar.setProgress(0);
				}
		
				// A fresh seek listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerAlt(this));
			
		        updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	* Save the current {@link #playlist} to the filesystem. 
	*/
	final void savePlaylist() {
		// Like expandPlaylist, the playlist is placed in the manager's static slot before the SAVE
		// intent starts, so the manager finds it there.
		Intent playlistSaveIntent = new Intent("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.SAVE", null, this, Audio38392_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38392_playlist.json");
		Audio38392_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(playlistSaveIntent);
	}
	
	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	// the service's "resume by itself" flag stays off
	static boolean shouldContinuePlayback() {
		return false;
	}

	/**
	* Starts blinking the current time.
	*/
	void startTimeBlinking() {
		if (autoHideController != null) {
			autoHideController.start();
		}
	}
	
	/**
	* Updates the shuffle and repeat indicators from the stored modes.
	*/
	void updateIndicators() {
		// Reads the stored modes, not the playlist's, so the icons always follow the preferences.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** 
	* Handles the back button press.
	*/
	@Override
	public void onBackPressed() {
		// The hooks run before the default back handling finishes the activity.
		ActivityHooks.onBackPressed(this);
		
	    super.onBackPressed();
	}
	
	/*
	* Handles clicking for the overlay buttons: Play, Pause, etc.
	*/
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands the local playlist to the service and asks it to play from the
					// playlist's current index, or from 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startServiceIntent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startServiceIntent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
					startService(startServiceIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseServiceIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				break;
			
			case R.id.prev: //Previous track
				// When the service plays this playlist, "previous" goes to the service; otherwise
				// only the local cursor moves and the rows are redrawn, without starting playback.
				if (this.isServicePlayingPlaylist()) {
					Intent prevServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevServiceIntent);
				} else {
					if (playlist != null) {
						playlist.movePrevious();

						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next: //Next track
				// Same split as previous: service action when it plays this playlist, otherwise a
				// manual local move and a redraw.
				if (this.isServicePlayingPlaylist()) {
					Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextServiceIntent);
				} else {
					if (playlist != null) {
						playlist.moveNext(AdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.indicator_shuffle_box:
				// Toggles between SEQUENTIAL and SHUFFLE from the stored mode, not the playlist's,
				// and shows the matching toast.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					this.setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box: //Set repeat mode
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	
	/*
	 * When the user makes a selection in the context menu.
	*/
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the list position the menu was opened on and the group id says which
        // action; adding listOffset turns that list position into a playlist index.
        int position = item.getItemId();
        boolean handled = false;
        if (position != -1) { //One of our items
	        position += listOffset;
	
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE:
				// Each set-as action still reports handled when its flag is off, so the base class
				// never processes it.
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case MENU_SET_ALARM:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case MENU_SHARE:
				if (shareEnabled) {
	         		Intent shareIntent = null;
	         		if (playlist != null) {
	         			// Shares the selected row's label rather than what the service is playing,
	         			// unlike the options-menu share.
	         			AudioItem sharedItem = playlist.getItem(position);
	         			if (sharedItem != null) {
	         				String description = getTrackLabel(sharedItem);
	         				String message;
	         				if (description.length() == 0) {
	         					message = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
	         				} else {
	         					message = description;
	         				}
	         				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	     				 	shareIntent.setType("text/plain");
	     				 	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message); 
	         			} else {
	         				shareIntent = null;
	         				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	         			}
	         		} else {
         				shareIntent = null;
	         			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	         		}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						// The item is parked in pendingTrackItem; onPrepareDialog for
						// DIALOG_GET_TRACK_INFO reads it and starts the matching info task.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
	            handled = true;
	            break;
			
			// Play and resume both go through playTrack, which hands the playlist to the service
			// and starts this index.
			case MENU_PLAY:
				this.playTrack(position);
				handled = true;
				break;
			case MENU_RESUME:
				this.playTrack(position);
				handled = true;
				break;
			case MENU_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause and stop only act when the service plays this playlist and the
						// chosen row is its current track; otherwise nothing is sent.
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(position)) {
							audioService.refresh();
							audioService.setContinuePlayback(false);
							Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseServiceIntent);
						}
					}
				}
				handled = true;
				break;
			case MENU_STOP:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(position)) {
							audioService.refresh();
							audioService.setContinuePlayback(false);
							Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopServiceIntent);
						}
					}
				}
				handled = true;
				break;
			case MENU_RESET:
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean touched = false;
						// Reset seeks the service to 0 when this row is the playing track, and in
						// both cases sets the cached progress for the item's URI to 0 if the cache
						// service is bound, then redraws the rows. With no cache service and a
						// non-playing row nothing changes.
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(position)) {
							audioService.refresh();
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(position), 0);
							}
							touched = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
							touched = true;
						}
						if (touched) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				handled = true;
				break;
			case MENU_DELETE:
				if (playlist != null) {
					AudioItem deletedItem = playlist.getItem(position);
					if (deletedItem != null) {
						// With the cache service bound the call is direct; otherwise the same
						// request goes as a DELETE intent to AudioCacheService.
						if (cacheService != null) {
							cacheService.deleteItem(deletedItem.getUri());
						} else {
							Intent deleteRequestIntent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    	deleteRequestIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", deletedItem.getUri());
					    	startService(deleteRequestIntent);
						}
					}
				}
				handled = true;
				break;
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					// Only downloadable, non-live items are requested. This entry passes true as
					// the last download argument and AUTOPLAY true in the intent; the online-only
					// entry below passes false in both places.
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(downloadItem.getUri(), false, true);
						} else {
					    	Intent downloadRequestIntent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	downloadRequestIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", downloadItem.getUri());
					    	downloadRequestIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
					    	startService(downloadRequestIntent);
						}
					}
				}
				handled = true;
				break;
			case MENU_DOWNLOAD_ONLINE_ONLY:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(downloadItem.getUri(), false, false);
						} else {
					    	Intent downloadRequestIntent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	downloadRequestIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", downloadItem.getUri());
					    	downloadRequestIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
					    	startService(downloadRequestIntent);
					    }
					}
				}
				handled = true;
				break;
			case MENU_CANCEL:
				// Cancel needs a bound cache service; unlike delete and download it has no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem cancelledItem = playlist.getItem(position);
					if (cancelledItem != null) {
						cacheService.cancelDownload(cancelledItem.getUri());
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
        } else {
			// An item id of -1 means the item did not come from this list's entries, so the base
			// class handles it.
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	* Prepares the UI and audio playback for user interaction.
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The music controls are inflated from a ViewStub; NO_ID keeps the inflated root's own id
		// instead of replacing it, and if inflation yields nothing the stub is hidden.
		ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated != null) {
				TextView titleText = (TextView)inflated.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						titleText.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						//Keep the default color
					}
				}
			} else {
				musicControlsStub.setVisibility(View.GONE);	
			}
		}
		
		// All six controls route to this activity's onClick, which switches on the view id; any
		// control missing from the layout is skipped.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
	   // themeId is only computed while it still has its initial value -1.
	   if (themeId == -1) {
		   themeId = UiHelper.getThemeId(this);
	   }

	   ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio38392_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// A semi-transparent dark grey (alpha 0x7f) laid over the background image.
			frosting.setBackgroundColor(0x7f333333);
		}
   
		/*
		* Restore the current configuration
		*/
		boolean showingOrPending;
	   // Restores the track info dialog state, the title text, the refresh flags and expandability
	   // written by onSaveInstanceState.
	   if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the dialog was showing, or its info was still being fetched, at save time.
			showingOrPending = showingTrackInfo || (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	   } else {
		   showingOrPending = false;
	   }
	   
	   // A new instance never starts with a pending playlist sync.
	   needsPlaylistSync = false;
	   
	   //Load the playlist unless the playlist manager is already loading it
		if (!Audio38392_PlaylistManager.isLoading(this)) {
		   // Expandability is decided from the track types and files resource arrays.
		   playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio38392_track_types, R.array.Audio38392_track_files);
		   	if (playlistIsExpandable) {
		   		// Expandable playlists are loaded from the saved file by the manager, and the
		   		// refresh action is offered; the result arrives at PlaylistManagerReceiver.
		   		needRefreshAction = true;
		   		
				//Accept a saved playlist up to one day old, any age while track info is involved
				startPlaylistLoad(!this.showingTrackInfo && !showingOrPending ? (1000L * 60 * 60 * 24 /*one day*/) : 0L); 
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes and shown immediately.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder
					.setId("Audio38392/playlist_336467_217760_38392")
					.setTracks(Audio38392.this, 
		            R.array.Audio38392_track_files, 
		            R.array.Audio38392_track_titles, 
		            R.array.Audio38392_track_descriptions, 
		            R.array.Audio38392_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClassName(this.getClass().getName())
					.build();
				
				refreshList(listView);
		   }
		} else {
			// While the manager is busy, a fresh start only recomputes expandability (a restored
			// one already has it from the bundle), and the spinner is shown if the manager is
			// expanding.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio38392_track_types, R.array.Audio38392_track_files);
			}
			
			if (Audio38392_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
	   
	    // Volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.onCreate(this);
		
		ActivityHelper.setup(this);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Records the current display rotation as the last known one.
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Only rows that map to a valid playlist index get entries; any other row gets an empty
		// menu.
		int position = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				// Item ids carry info.position, the raw list position; onContextItemSelected adds
				// listOffset itself, so it must not be added here as well.
				menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone is offered only on devices with telephony; setAsRingtone checks again when
			// it runs.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
    * Creates the about, track info and "getting track info" dialogs.
    */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this); 
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new PendingResetOnClickAlt(this))
			.setOnCancelListener(new PendingResetOnCancelAlt(this))
			.create();
			break;
	    case DIALOG_GET_TRACK_INFO:
			// The fetch task is started in onPrepareDialog rather than here, so it runs each time
			// this dialog is shown, not only when it is first created.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadCancelOnDialogCancelAlt(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action provider gets its intent now, so its text reflects the player state at
		// menu creation time.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		//Show the refresh button, if it needs to be shown
		if (needRefreshAction) {
			// The item is kept for the spinner, and a spinner requested before the menu existed is
			// shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// Without an expandable playlist the refresh item is removed and no reference is kept.
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * Cancels the track info task and releases the background image.
	 */
	@Override
	protected void onDestroy() {
		// Cancelling the info task with interruption and clearing pendingTrackItem stops it from
		// running on for this destroyed instance.
		ActivityHooks.onDestroy(this);

		super.onDestroy();
		
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		} 
		
		this.pendingTrackItem = null;

		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null); //Frees memory
			backgroundImage.setBackgroundDrawable(null); //Frees memory
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(
		ListView l, 
		View v, 
		int position, 
		long id
	) {
		// Positions that come out negative after adding listOffset are ignored and start no
		// playback.
		int playlistPosition = position + listOffset;
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
            if (audioService != null) {
            	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(serviceIntent);
            }
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshList returns to it once the expanded
			// playlist arrives.
			savePlaybackState();
			this.expandPlaylist();
			break;
			
		case R.id.share:
			startActivity(createShareIntent());
			break;

		// Shuffle items still report unhandled, so UiHelper and the base class also see them after
		// the mode change.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they fall through to UiHelper and the base
			// class unchanged.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			// Unhandled items try UiHelper first and reach the base class only if UiHelper
			// declines.
			handled = UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);	
		}
		
		return handled;
	}


	/*
	* Saves the list position and playlist state
	*/
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
		
		// Saved on every pause, so the list position and playlist state survive any way of
		// leaving.
		savePlaybackState();

		// Reset on every pause; onRetainNonConfigurationInstance sets it again when a
		// configuration change retains the instance.
		retainingConfig = false;
	}
	
	/** 
	 * Fills the track info dialog, or starts the task that fetches track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Sections are filled only while showingTrackInfo is set; each section's heading,
			// divider and text are shown together when its string is non-empty and hidden together
			// otherwise, and a missing title shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {	
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}	
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted to the scroll view's queue so it runs after the
							// new text has been laid out, not during this call.
							sv.post(new ScrollToPositionAlt(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Each showing of the progress dialog starts a new task for pendingTrackItem and
			// stores it in currentTask, so onDestroy can cancel it.
			AudioItem trackItem = pendingTrackItem;
			
			if (trackItem != null) {
				// Live streams are queried by URI for stream metadata.
				if (trackItem.getType().isLiveStream()) {
					this.pendingTrackItem = trackItem;
		    		MetadataCallback metadataCallback = new MetadataCallback(this, trackItem);
		    		LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(metadataCallback);
		    		this.currentTask = liveStreamInfoTask;
		    		
		    		liveStreamInfoTask.execute(trackItem.getUri());
		    	} else {
		    		this.pendingTrackItem = trackItem;
		    		TrackDetailsCallback trackDetailsCallback = new TrackDetailsCallback(this, trackItem);
		    		if (trackItem.isAsset()) { //local file in assets
		    			AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackDetailsCallback);
		    			this.currentTask = assetTrackInfoTask;
		    			
		    			try {
			    			String trackUrl = trackItem.getUri();
				    		// Asset paths are built as folder + "/" + URI, using a fixed folder
				    		// when there is no playlist; an empty folder leaves the URI unchanged.
				    		String mediaFolder = playlist != null ? playlist.getFolder() : "Audio38392/playlist_336467_217760_38392";
				    		if (mediaFolder != null && !"".equals(mediaFolder)) {
				    			trackUrl = mediaFolder + "/" + trackUrl;
				    		}
				    		
				    		assetTrackInfoTask.execute(getAssets().openFd(trackUrl));
			    		} catch (IOException e) {
			    			// If the asset cannot be opened, the task state is cleared and the
			    			// item is shown without metadata through the UI handler.
			    			e.printStackTrace();
			    			this.currentTask = null;
			    			this.pendingTrackItem = null; //Not running anymore
			    			
			    			if (uiHandler != null) {
			    				uiHandler.post(new TrackInfoApplierNoMeta(this, trackItem));
			    			}
			    		}
		    		} else {
		    			// Any other item is fetched by its URI.
		    			RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackDetailsCallback);
		    			this.currentTask = remoteTrackInfoTask;
		    			remoteTrackInfoTask.execute(trackItem.getUri());
		    		}
		    	}
			} else {
				// With no pending item, for example after a restore without one, an error notice
				// is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorNotifier(this));
				}
			}
		}
	}

	/**
	* Checks the submenu items matching the current shuffle and repeat modes.
	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored modes each time the menu is shown; an
		// unlisted repeat value checks "off".
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem checkedItem = 
					getShuffleMode() == PlayOrder.SEQUENTIAL ? 
					shuffleModeMenu.findItem(R.id.shuffle_mode_off) : 
					shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = repeatModeMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are reloaded after the activity comes back from being stopped.
        if (playlistIsExpandable) { 
			ActivityHooks.onRestart();
        	
        	/*
        	 * Expand or reload the playlist depending on the playlist manager's last status.
        	 */
        	PlaylistStatus status = Audio38392_PlaylistManager.readStatus(this);
        	// EXPANDED re-expands from resources; SAVED reloads the file with a one-day limit of
        	// 86,400,000 ms; any other status leaves the list alone.
        	if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
        	}
		}
	}

	/**
	* Restores the saved list state
	*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
    	// Kept until onResume applies it to the list view.
    	savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Applied once and then cleared, so later resumes keep the user's current scroll.
		if (savedListState != null) { 
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
	   // Marks that a configuration change is retaining this instance; onPause clears it.
	   retainingConfig = true;
	   return super.onRetainNonConfigurationInstance();
	}

	/**
	* Saves the state of the activity when being suspended.
	*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	// The list state is both written to the bundle and kept in savedListState for onResume.
    	savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		if (pendingTrackItem != null) { 
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the bundle has no
		// offset and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) { 
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Saved so a spinner requested before the menu was built reappears after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/*
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		
		// The player type is reread from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding is requested only when neither bound nor already requested, so a second onStart
		// before the connection arrives does not bind twice; onStop unbinds in either case.
		if (!this.serviceIsBound && !this.bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mellazo.anasid.afasy.audio.action.START", null, this, AudioService.class); 
			startIntent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
    	
    	// Receivers are created and registered only when null; unregisterServiceReceivers nulls
    	// them in onStop, so each start registers each receiver exactly once.
    	if (audioServiceReceiver == null) {
    		IntentFilter playerIntentFilter = new IntentFilter("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
    	    playerIntentFilter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	playerIntentFilter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
	    	playerIntentFilter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
		    playerIntentFilter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
   			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	    	audioServiceReceiver = new AudioServiceReceiver(this);
	    	if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playerIntentFilter);
	    	}
    	}
    	
		if (setRingtoneReceiver == null) {
	    	IntentFilter setRingtoneFilter = new IntentFilter("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
	    	setRingtoneFilter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
		    setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver(this);
		    if (setRingtoneReceiver != null) {
		    	registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		    }
		}
    	
    	if (playlistManagerReceiver == null) {
    		IntentFilter playlistLoadedFilter = new IntentFilter("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoadedFilter.addAction("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoadedFilter.addAction("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoadedFilter.addAction("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoadedFilter.addAction("com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.ERROR");
			playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
			}
    	}
		
		// With no connected service this disables the seek bar; once connected it fills in
		// position, duration and buttons.
		updateSeekBar();
	}
	
	/*
	 * Saves the playlist, unbinds from the audio service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on every stop unless the manager is already saving.
		if (playlistIsExpandable) {
			if (!Audio38392_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds even when only a bind was requested, and clears both flags so the next onStart
		// binds again.
		if (serviceIsBound || bindRequested) {
			unbindService(playerConnection);
			serviceIsBound = false;
			bindRequested = false;
		}
		
		unregisterServiceReceivers();
		
		// The cached title view and seek bar are dropped so they are looked up again after a
		// restart.
		trackTitleView = null;
		
		seekBar = null;
		
		// Also clears any remembered spinner request.
		hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}

	/**
	 * Unregisters all receivers if they are not null. 
	 */
	private void unregisterServiceReceivers() {
		// Each receiver is unregistered only if registered and then nulled, so calling this twice
		// is harmless and onStart can register them again.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}

/*
 * Runs a list screen that shows one playlist built from the app's track resources and controls
 * playback through a bound audio service. onCreate either builds the playlist directly or, when it
 * is expandable, asks the playlist manager service to load a saved copy; the three receivers
 * registered in onStart apply the manager's and player's broadcasts back to the activity. Taps on
 * the list and the transport buttons go to the service as start intents, while shuffle and repeat
 * choices are stored in shared preferences and copied to the playlists. onStop saves an expandable
 * playlist, unbinds and unregisters, undoing what onStart set up.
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
import android.content.res.AssetFileDescriptor;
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

/** List/player activity for an audio playlist. */
public class Audio38532 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sStartupFlag = true;
	/**
	 * Shared by all instances; in onCreate it decides whether the action bar shows home-as-up for
	 * this "list" screen.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	//---------------------------------------------------------------------------
	// Activity constants
	//---------------------------------------------------------------------------

	private final static int ABOUT_DIALOG = 0;
	
	/**
	 * Ids for showDialog: the track info dialog shows fetched details, and the progress dialog is
	 * shown first while the task that fetches them runs.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_PROGRESS_DIALOG = 3;

	// Context menu
	private static final int SET_AS_RINGTONE_CONTEXT_ITEM      = 1;
	/**
	 * Each context-menu constant is used as a group id, and the item id carries the row's list
	 * position; onCreateContextMenu adds only the ringtone, notification, alarm, share and track
	 * info groups.
	 */
	private static final int SET_AS_NOTIFICATION_CONTEXT_ITEM  = 2;
	private static final int SET_AS_ALARM_CONTEXT_ITEM         = 3;
	private static final int SHARE_CONTEXT_ITEM                = 4;
	
	private static final int TRACK_INFO_CONTEXT_ITEM           = 6;

	private static final int PLAY_NOW_CONTEXT_ITEM             = 14;
	private static final int PLAY_NEXT_CONTEXT_ITEM            = 15;
	private static final int PAUSE_AFTER_CONTEXT_ITEM          = 16;
	private static final int STOP_AFTER_CONTEXT_ITEM           = 17;
	private static final int MARK_AS_UNPLAYED_CONTEXT_ITEM     = 18;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_ITEM    = 11;
	private static final int DOWNLOAD_CONTEXT_ITEM             = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_ITEM      = 13;
	private static final int DELETE_DOWNLOADED_CONTEXT_ITEM    = 19;


	/**
	 * Keys in the activity's private preferences written by saveListPosition; refreshList reads
	 * back the list index and top.
	 */
	private static final String CURRENT_TRACK_INDEX_PREFNAME = "currentTrack";

	private static final String LIST_INDEX_PREFNAME = "listIndex";
	private static final String LIST_TOP_PREFNAME = "listTop";

	private static final String PLAYER_STATE_PREFNAME = "playerState";

	/**
	 * Bundle key for the ListView's own saved state, which onResume applies rather than
	 * onRestoreInstanceState.
	 */
	private static final String LIST_STATE_KEY = "listState";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open or pending
	 * track info dialog and its scroll offset survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Bundle keys for the refresh-action state: whether a spinner waits for the menu item, whether
	 * the refresh action is shown, and whether the playlist is expandable.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


	//---------------------------------------------------------------------------
	// Activity members
	//---------------------------------------------------------------------------

	int themeId = -1;

	/**
	 * The playlist shown in the list; for an expandable playlist it stays null until the playlist
	 * manager receiver installs the loaded or expanded one.
	 */
	Playlist playlist;

	/**
	 * Added to list positions to get playlist indexes; nothing here assigns it, so positions map
	 * to indexes one to one.
	 */
	private int listOffset;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so quick mode changes replace one toast's text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;

	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Views are looked up lazily on first use; onStop nulls this one so it is found again, and
	 * playTrack nulls it so updatePlaybackState reloads the title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no-track
	 * string by the service receiver.
	 */
	String statusText;

	private Parcelable listState;

	/**
	 * Set when progress was requested before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the spinner.
	 */
	private boolean refreshProgressPending;
	private MenuItem refreshMenuItem;	
	/**
	 * Looked up again on every updatePlaybackState call and nulled in onStop, so receivers check
	 * it for null before use.
	 */
	SeekBar seekBar;

	private ImageView backgroundImage;

	/**
	 * Track info dialog state: showingTrackInfo marks the details dialog as open, trackInfoItem is
	 * the item being fetched, and pendingTask is the running fetch, which onDestroy cancels.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask2 pendingTask;
	private View trackInfoView;

	private boolean configChanging;

	//---------------------------------------------------------------------------
	// Service fields
	//---------------------------------------------------------------------------

	AudioService audioService;
	/**
	 * Null until the cache connection is bound; context actions fall back to starting the cache
	 * service with intents while it is null.
	 */
	AudioCacheService cacheService;

	private ServiceConnection playerConnection = new SecondPlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new SecondCacheServiceConnection(this);

	private Audio38532$AudioServiceReceiver audioServiceReceiver;
	private Audio38532$SetRingtoneReceiver ringtoneReceiver;
	private Audio38532$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * bindRequested stops onStart and playTrack from binding twice while a bind is outstanding;
	 * onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean cacheServiceBound;

	private RefreshCacheStatusTask loadTask;
	AudioCacheStore cacheStore;

	/**
	 * Builds the listening text as "title (artist, album, year)", wrapped by the listening_to
	 * string and leaving out missing parts, with the URI appended for remote items. For title "T",
	 * no artist, album "A" and year "Y", the inner text is "T (A, Y)". A track with no title uses
	 * its URI, and a null item, or one with neither, passes an empty argument to listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				// Let's see if we have any more detail about the track to display
				// besides the track title (like artist and album)
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					text = text + " (";
					if (haveArtist) {
						text = text + artist;
						if (haveAlbum) {
							text = text + ", " + album;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveAlbum) {
						text = text + album;
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveYear) {
						text = text + year;						
					}
					text = text + ")";
				}

				// Remote items also get their URI after the details, separated by a space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				// Try to get something displayable...
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);	

		return text;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the item is valid, it
	 * is not a live stream, and the device has telephony for the ringtone type, toasting for the
	 * first check that fails; otherwise it hands the item, folder and type to SetRingtoneService.
	 * type must be one of RingtoneManager's ringtone, notification or alarm types, or
	 * getRingtoneTypeName throws on the failure paths.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// OK to access external storage
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// A live stream can't be used as a ringtone
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						serviceIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
		} else {
			// External storage not accessible
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing how old the saved file
	 * may be; the playlist manager receiver handles the loaded or not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.LOAD",
				null,
				this,
				Audio38532_PlaylistManager.class);

		serviceIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38532_playlist.json");
		serviceIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Binds the list to playlist, creating the adapter once and afterwards only swapping its
	 * playlist, then scrolls back to the index and offset that saveListPosition stored. If
	 * pendingSync is set it may restart playback and then clears the flag. Does nothing when
	 * listView is null.
	 */
	void refreshList(ListView listView) {
		// Refresh the list from the playlist
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						this,
						playlist,
						R.layout.audio_list_row_audio38532));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX_PREFNAME, 0);
				int listTop = prefs.getInt(LIST_TOP_PREFNAME, 0);

				// Uses getListView rather than the argument; the saved top is the first row's
				// pixel offset, default 0.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (pendingSync && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A paused player on the same playlist stays paused; a player that is playing
				// anything, or paused on another playlist, is restarted at track 0 of this
				// playlist.
				if (audioService.isPlaying() ||
					(audioService.isPaused() && !isSamePlaylist)) {

					playTrack(0);
				}
				pendingSync = false;
			}
		}
	}

	/**
	 * When true, the next refreshList that has both a playlist and a service syncs playback;
	 * onCreate clears it.
	 */
	boolean pendingSync;

	/**
	 * Any mode other than SHUFFLE shows the off icon; nothing happens when the layout has no
	 * indicator.
	 */
	void setShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default: 
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;					
			}
		}
	}

	/**
	 * Sets the order on the activity's playlist and, separately, on the service's playlist,
	 * reshuffling each on SHUFFLE, but the service's list is shuffled only when it is not equal to
	 * the activity's, so one list is not shuffled twice. Then it updates the icon, stores the mode
	 * under PLAYLIST_MODE for getShuffleMode and toasts a non-empty message.
	 */
	private void applyShuffleMode(PlayOrder mode, String modeChangedNotification) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE &&
					(playlist != null ? !audioServicePlaylist.equals(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		setShuffleIndicator(mode);
		// Persist the playlist order so that it will be preserved when the user
		// goes away and returns
		SharedPreferences sharedPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (modeChangedNotification != null && modeChangedNotification.length() > 0) {
			showToast(modeChangedNotification);
		}
	}

	/**
	 * Maps each repeat mode to its icon, and any unlisted mode shows as off.
	 */
	void setRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default: 
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;					
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service itself rather than to its playlist, then
	 * to the activity's playlist; it is stored under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void applyRepeatMode(RepeatMode mode, String modeChangedNotification) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		setRepeatIndicator(mode);
		// Persist the repeat mode so that it will be preserved when the user
		// goes away and returns
		SharedPreferences sharedPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (modeChangedNotification != null && modeChangedNotification.length() > 0) {
			showToast(modeChangedNotification);
		}
	}

	/**
	 * Ignores null or empty text. The single toast is created once with empty text and then given
	 * each new message.
	 */
	private void showToast(String notification) {
		if (notification != null && notification.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(notification);
				toast.show();
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Shows pause and hides play only when isPlaying is true and the service plays this activity's
	 * playlist; otherwise play is shown, so another playlist playing still leaves play visible
	 * here.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean thisPlaylistIsPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Selects trackIndex in the playlist, hands the playlist to the service with continue-playback
	 * off, and starts the service's play action for that index. If not yet bound it binds with the
	 * same intent; otherwise it refreshes the seek bar and times at once. getListAdapter() must be
	 * non-null here, and nothing happens without a service.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setContinuePlayback(false);
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				serviceIntent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);
				// Nulled so updatePlaybackState reloads the title from the service's now-playing
				// text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}		
	}

	/** Returns whether the cached file for the given track URI exists. */
	static boolean isTrackCached(Audio38532 audioActivity, String uri) {
		// False when the cache service is not bound or the URI is null or empty; otherwise it asks
		// the service for the item's path and checks that the file exists.
		return audioActivity.cacheService != null && uri != null && uri.length() > 0
				&& new File(audioActivity.cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the player service. When the service plays a
	 * matching playlist, the service's current track is selected in the new one.
	 * 
	 * @param audioActivity The activity whose player service receives the playlist
	 * @param newPlaylist The Playlist to give to the player service
	 */
	static void mergePlaylist(Audio38532 audioActivity, Playlist newPlaylist) {
		if (audioActivity.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioActivity.audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service's playlist is the activity's current playlist object, the new
				// playlist keeps its own index and only copies the player state.
				if (!oldPlaylist.equals(audioActivity.playlist)) {
					// The service plays an unrelated playlist, so it is left untouched and is not
					// replaced.
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is trusted only when its item matches the service's current
					// item; otherwise the new playlist is searched by item, then by URI, and -1
					// means no match.
					int targetIndex = oldPlaylist.getCurrentIndex();
					if (targetIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(targetIndex), audioActivity.audioService.getCurrentItem())) {
						AudioItem oldCurrentItem = audioActivity.audioService.getCurrentItem();
						if (oldCurrentItem != null) {
							targetIndex = newPlaylist.indexOf(oldCurrentItem);
							if (targetIndex == -1) {
								targetIndex = newPlaylist.indexOfUri(oldCurrentItem.getUri());
							}
						} else {
							targetIndex = -1;
						}
					}
					// An unmatched or out-of-range index leaves the new playlist's own current
					// index as it was built.
					if (newPlaylist.isValidIndex(targetIndex)) {
						newPlaylist.setCurrentIndex(targetIndex);
					}
				}
				// Copies the service's state, so the new playlist reports the same player state as
				// the service.
				newPlaylist.setPlayerState(audioActivity.audioService.getState());
			}
			audioActivity.audioService.setPlaylist(newPlaylist);
			audioActivity.audioService.refresh();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);			
		}
		return typeName;
	}

	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	// the service's "resume by itself" flag stays off
	static boolean shouldContinuePlayback() {
		return false;
	}

	// the shuffle and repeat indicators follow the kept modes once the service is bound
	static void finishServiceSetup(Audio38532 audioActivity) {
		audioActivity.setShuffleIndicator(audioActivity.getShuffleMode());
		audioActivity.setRepeatIndicator(audioActivity.getRepeatMode());
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is absent, so onSaveInstanceState keeps
	 * it.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Ask the playlist manager to expand the playlist from the track resources
	final void expandPlaylist() {
		Intent i = new Intent("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.EXPAND",
				null, 
				getApplicationContext(), 
				Audio38532_PlaylistManager.class);

		// The builder sets no tracks itself; the shell is published as the manager's current
		// playlist, and the intent carries the resource array ids and the file name for the
		// manager to work from.
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio38532/playlist_336467_217760_38532")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();

		if (newPlaylist != null) {
			Audio38532_PlaylistManager.setCurrentPlaylist(newPlaylist);
			i.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38532_track_files);
			i.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38532_track_titles);
			i.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38532_track_descriptions);
			i.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38532_track_types);
			i.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38532_playlist.json");
			i.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			// The spinner is shown now, or deferred until the refresh menu item exists; the
			// expanded or expansion-error broadcast hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Refresh list using saved state
			refreshList(getListView());
		}
	}

	/**
	 * Reads REPEAT_MODE from the same shared preferences that applyRepeatMode writes, defaulting
	 * to OFF; valueOf throws if a stored name is not a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			mode = RepeatMode.valueOf(sharedPreferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE, written by applyShuffleMode, defaulting to SEQUENTIAL; valueOf throws
	 * if a stored name is not a PlayOrder constant.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			mode = PlayOrder.valueOf(sharedPreferences.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel top, 0 if no row is laid out, plus the playlist's
	 * player state and current index, in the activity's own preferences; refreshList restores the
	 * scroll from these. Called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt(LIST_INDEX_PREFNAME, listIndex);
				prefsEditor.putInt(LIST_TOP_PREFNAME, listTop);
				if (playlist != null) {
					prefsEditor.putString(PLAYER_STATE_PREFNAME, playlist.getPlayerState().name());
					prefsEditor.putInt(CURRENT_TRACK_INDEX_PREFNAME, playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	//---------------------------------------------------------------------------
	// Allow to disable ringtone, notification, alarm, etc. menu options
	//---------------------------------------------------------------------------

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	boolean blinkShowsTime = false;

	/**
	 * When false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True only when a service is bound, the activity has a playlist, and isSameAs says the
	 * service holds the same playlist; receivers and buttons use it to ignore another playlist's
	 * playback.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track placeholder, and appends the
	 * URI of a remote current item; without a service track it describes the playlist's current
	 * item. If the text is still empty it names the app through listening_to, and the result is a
	 * text/plain ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		final String NO_TRACK = "";
		String text = NO_TRACK;
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view or, when the menu is not built
	 * yet, sets refreshProgressPending so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	//---------------------------------------------------------------------------
	// Playlist-related fields
	//---------------------------------------------------------------------------

	private boolean playlistExpandable;
	/**
	 * playlistExpandable marks a playlist that goes through the manager and is saved on stop;
	 * needRefreshAction keeps the refresh action in the menu and is set only for such playlists.
	 * Both survive recreation through the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Does nothing until both the auto-hide controller and the time view exist.
	 */
	static void stopTimeBlink(Audio38532 audioActivity) {
		if (audioActivity.autoHideController != null && audioActivity.currentTimeView != null) {
			audioActivity.autoHideController.stop();
			// Forces the elapsed time visible once blinking stops.
			audioActivity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Resets the seek bar and the elapsed time display. */
	static void resetProgressView(Audio38532 audioActivity) {
		if (audioActivity.seekBar == null) {
			audioActivity.seekBar = (SeekBar)audioActivity.findViewById(R.id.seekbar);
		}
		if (audioActivity.seekBar != null) {
			audioActivity.seekBar.setProgress(0);
		}
		audioActivity.setCurrentTimeText("0:00");
	}

	/**
	 * Restores the plain refresh action and clears any deferred spinner request, so a later menu
	 * build shows no progress.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	@Override
	public void onClick(View button) {
		// Dispatches by view id. Play, pause and stop go to the service as start intents; prev and
		// next go to the service only while it plays this playlist, otherwise they just move the
		// playlist's current index and redraw; the indicator boxes cycle the shuffle and repeat
		// modes.
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service first, so it starts this
					// playlist at its current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);				
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.movePrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.moveNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}				
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder mode = getShuffleMode();
				if (mode == PlayOrder.SEQUENTIAL) {
					applyShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
				// new mode.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again and, while the service plays this playlist, enables it, sets its
	 * max to the duration, moves it to the current position and sets both time labels, showing -1
	 * from the service as 0:00. While playing it posts progressRunnable to run 1000 ms later. With
	 * no track the bar is reset to 0; for another playlist or no service the bar is disabled.
	 */
	final void updatePlaybackState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// The title is filled only when the cached view reference is gone, as
						// after playTrack or onStop.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Not ready to show specific time
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new PlayerSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A device without a TelephonyManager is treated as having telephony; only a reported phone
	 * type of none returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Publishes activity.playlist as the manager's current playlist before starting the save, and
	 * passes the same file name that loadPlaylist uses.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.SAVE",
				null, 
				this, 
				Audio38532_PlaylistManager.class);

		serviceIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38532_playlist.json");
		Audio38532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Handler used to post track info results to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Drives the elapsed-time blink while paused: startTimeBlink starts it and stopTimeBlink stops
	 * it.
	 */
	AutoHideController autoHideController = new AutoHideController(new SecondVisibilityToggler(this));

	/**
	 * Posted by updatePlaybackState to run one second later while playing.
	 */
	Runnable progressRunnable = new SecondProgressUpdater(this);

	static void startTimeBlink(Audio38532 audioActivity) {
		if (audioActivity.autoHideController != null) {		
			audioActivity.autoHideController.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls, wires up the buttons, applies the theme and background, restores the
	 * track info and refresh state from the bundle, then sets up the playlist. If the manager is
	 * not already busy, a non-expandable playlist is built from the resources and shown at once,
	 * while an expandable one is loaded through the manager; if it is busy, only the flags and
	 * spinner are restored and the manager's broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it the stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView)controlsView.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// parseColor throws IllegalArgumentException for a bad string, and the
						// theme's colour is kept then.
						trackTitleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						/* use theme default */
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}
		// themeId starts at -1 and is resolved once per instance.
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}	
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(
					actionBar, 
					false, 
					homeAsUpHelper.shouldUseHomeAsUp(this, "list"));			
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.load(
					backgroundImage,
					getResources(),
					R.drawable.audio38532_background_image);
		}
		View frostingLayout = findViewById(R.id.background_frosting);
		if (frostingLayout != null) {
			frostingLayout.setBackgroundColor(2134061875);
		}

		// Restore track info state
		boolean showTrackInfoDialog = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			// The dialog is reopened if track info was still being fetched or was already showing.
			showTrackInfoDialog = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		//---------------------------------------------------------------------------
		// Playlist setup
		//---------------------------------------------------------------------------

		pendingSync = false;

		// Skipped while the manager is loading or expanding, so no second request starts; the
		// receiver then takes the playlist from its broadcast.
		if (!Audio38532_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio38532_track_types, R.array.Audio38532_track_files);
			if (!playlistExpandable) {
				playlist = new PlaylistBuilder(this)
				.setId("Audio38532/playlist_336467_217760_38532")
				.setTracks(this, R.array.Audio38532_track_files, R.array.Audio38532_track_titles, R.array.Audio38532_track_descriptions, R.array.Audio38532_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName())
				.build();
				
				// Do an initial load of the list until the player service gets started
				refreshList(listView);
			} else {
				needRefreshAction = true;
				// Reload at once when track info is being restored, else accept a saved playlist up to a day old
				long maxAgeMillis = showingTrackInfo || showTrackInfoDialog ? 0 : 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		} else {
			if (savedInstanceState == null) {
				// Without saved state the flags are recomputed; with it they were already restored
				// above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio38532_track_types, R.array.Audio38532_track_files);
			}
			if (Audio38532_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this);
		ActivityHelper.setup(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	private int lastRotation = -1;

	/**
	 * Adds items only for a valid playlist index. Each item's id is the row position and its group
	 * is the action, which onContextItemSelected reads back; the ringtone item also needs
	 * telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_CONTEXT_ITEM, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_AS_RINGTONE_CONTEXT_ITEM, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_AS_NOTIFICATION_CONTEXT_ITEM, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_AS_ALARM_CONTEXT_ITEM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_CONTEXT_ITEM, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates each managed dialog once; its content is filled in onPrepareDialog each time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this));
				
				dialog = builder.create();
			}
			break;
		case GETTING_TRACK_INFO_PROGRESS_DIALOG:
			{
				// It's not ready yet, so let's show a ProgressDialog instead...
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoCancelTaskListener(this));
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the list menu, then the default menu. The share provider gets an intent built now
	 * from the current track. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner deferred by showRefreshProgress is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// Remove the refresh action from the menu
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);

		super.onDestroy();

		// Track info task cleanup
		// Cancels any running track info task and drops the service reference, so late callbacks
		// find nothing to update.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;

		this.audioService = null;

		// Clears the background image view's drawables and drops the reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the tapped row, mapped through listOffset; negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int trackIndex = position + listOffset;		
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}		
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Item id -1 and unknown groups go to the superclass; otherwise the group picks the action for
	 * playlist index listOffset plus the item id, and the item counts as handled even when a check
	 * inside skips the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			int trackIndex = listOffset + position;
			switch (item.getGroupId()) {
			case SET_AS_RINGTONE_CONTEXT_ITEM:
				if (ringtoneEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_AS_NOTIFICATION_CONTEXT_ITEM:
				if (notificationEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_AS_ALARM_CONTEXT_ITEM:
				if (alarmEnabled) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case SHARE_CONTEXT_ITEM:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case TRACK_INFO_CONTEXT_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						// Only records the item and shows the progress dialog; onPrepareDialog
						// starts the actual fetch.
						showDialog(GETTING_TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			case DOWNLOAD_CONTEXT_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						// With the cache service bound the download is requested directly;
						// otherwise an intent starts the service with the URI and autoplay off.
						if (cacheService != null) {
							cacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_CONTEXT_ITEM:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case DELETE_DOWNLOADED_CONTEXT_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_CONTEXT_ITEM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Same checks and fallback as the plain download, but with autoplay on.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
							startService(downloadIntent);						
						}
					}
				}
				break;
			case PLAY_NOW_CONTEXT_ITEM:
				playTrack(trackIndex);
				break;
			case PLAY_NEXT_CONTEXT_ITEM:
				playTrack(trackIndex);
				break;
			case PAUSE_AFTER_CONTEXT_ITEM:
				if (audioService != null && playlist != null) {
					// Acts only when the service plays this playlist and the chosen row is its
					// current track; otherwise nothing is sent, though the item is still reported
					// as handled.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.refresh();
						audioService.setContinuePlayback(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case STOP_AFTER_CONTEXT_ITEM:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.refresh();
						audioService.setContinuePlayback(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case MARK_AS_UNPLAYED_CONTEXT_ITEM:
				if (audioService != null && playlist != null) {
					// The playing row is rewound to 0 and its stored progress reset when the cache
					// service is bound; another row only has its progress reset. The list is
					// redrawn when something changed.
					boolean needNotifyDataSetChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.refresh();
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);						
						}
						needNotifyDataSetChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							needNotifyDataSetChanged = true;
						}
					}
					
					if (needNotifyDataSetChanged) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Shuffle items apply the mode but leave handled false, so the item also reaches UiHelper and
	 * the superclass; repeat items are applied only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));	
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, since refreshList restores it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(PlayOrder.SEQUENTIAL, null);			
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();				
			handled = true;
			break;
		}
		return handled || UiHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * For the details dialog it fills the title and shows each of artist, album, year, stream info
	 * and description, with heading and line, only when that text is non-empty. For the progress
	 * dialog it starts the fetch for trackInfoItem: a live stream uses LiveStreamInfoTask, an
	 * asset opens its file descriptor under the playlist folder, and any other item uses
	 * RemoteTrackInfoTask; pendingTask keeps the running task so it can be cancelled.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							// An empty title shows a fixed placeholder instead of hiding the row.
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollToPositionRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_PROGRESS_DIALOG) {
			AudioItem item = trackInfoItem;
			
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// Live streams report their info through stream metadata
					trackInfoItem = item;
					MetadataListener listener = new MetadataListener(this, item);
					LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(listener);
					pendingTask = liveStreamTask;
					liveStreamTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					TrackInfoCallback2 listener = new TrackInfoCallback2(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						pendingTask = assetTask;
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : "Audio38532/playlist_336467_217760_38532";
							// The asset path is prefixed with the playlist folder only when the
							// folder is non-empty. A dialog restored before the playlist is back
							// uses the playlist id, which is the folder.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws an IOException when the asset is missing or stored
							// compressed; the catch then clears the fetch state and posts
							// ShowTrackInfoRunnable for the item.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask pathTask = new RemoteTrackInfoTask(listener);
						pendingTask = pathTask;
						pathTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null) {
				// With no item to fetch, as when the bundle held none, the error runnable is
				// posted instead.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored modes each time the menu opens; any order
	 * other than SEQUENTIAL checks the shuffle-on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				PlayOrder mode = getShuffleMode();
				MenuItem shuffleModeSubItem = shuffleModeSubMenu.findItem(
					mode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeSubItem != null) {
					shuffleModeSubItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int subMenuItemId;
				switch (mode) {
				case OFF:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					subMenuItemId = R.id.repeat_mode_off;
					break;						
				}
				MenuItem repeatModeSubItem = repeatModeSubMenu.findItem(subMenuItemId);
				if (repeatModeSubItem != null) {
					repeatModeSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists it reads the manager's last status: an expanded playlist is
	 * expanded again from the resources, a saved one is reloaded if it is at most a day old, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio38532_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * Keeps the list state for onResume, which applies it and clears it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		listState = bundle.getParcelable(LIST_STATE_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the item being fetched if any, the dialog flag and strings, the
	 * refresh flags and the status text, all read back in onCreate or onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable(LIST_STATE_KEY, listState);
		if (trackInfoItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is saved only while the details dialog is open; otherwise
				// onCreate restores 0.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the player service once, guarded by bindRequested, and registers each receiver only
	 * when it is not already registered, matching onStop, which unregisters and nulls them. It
	 * ends with updatePlaybackState so the seek bar reflects an already bound service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mellazo.anasid.afasy.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = 
					new IntentFilter("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio38532$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio38532$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio38532$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * loadTask, unbinds and unregisters. View references are nulled so they are looked up again
	 * after the next start, and any refresh spinner is cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio38532_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}

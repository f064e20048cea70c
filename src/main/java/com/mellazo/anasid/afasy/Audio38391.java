/*
 * A list screen that plays one fixed playlist through a bound AudioService. onCreate builds the
 * playlist from resource arrays or asks Audio38391_PlaylistManager to load it. onStart binds the
 * service and registers three receivers, and onStop saves, unbinds and unregisters them. In
 * between, the receivers feed service and manager events back into the fields here. The local
 * playlist and the service's playlist are separate objects; isPlayingPlaylist decides whether a
 * control drives the service or only moves within the local list. Repeat mode and play order are
 * kept in shared preferences and copied onto both lists, while scroll position goes to the
 * activity's own preferences.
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

public class Audio38391 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means not resolved yet. onCreate fills it once from UiHelper, and it also picks the app
     * title used in share text.
     */
    int themeId = -1;
    private TextView trackTitle;
    private TextView timeTotal;
    TextView timeCurrent;
    SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Overwritten from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied in onResume. It is then nulled
	 * so it is applied only once.
	 */
	private Parcelable listState;
	private Toast toast = null;
	/**
	 * The list shown here. It may be a different object from the service's list; isPlayingPlaylist
	 * compares the two with isSameAs.
	 */
	Playlist playlist;
	AudioCacheStore cacheStore;
	private MenuItem refreshMenuItem;
	/**
	 * The last text given to setTrackTitle. It survives recreation and is compared with the
	 * no-track string by the receivers.
	 */
	String statusText;
	private Audio38391$PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the options menu keeps the refresh item, which also shows the expansion spinner.
	 * It is set for expandable playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection completes
	 * does not bind twice. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBinding = false;
	private Audio38391$AudioServiceReceiver audioServiceReceiver;
	private Audio38391$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries, both when the context
	 * menu is built and when an item is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When set, the next updateList may start track 0. onCreate clears it, and updateList clears
	 * it after checking.
	 */
	boolean refreshPending;
	boolean blinkShowsTime = false;
	private static boolean sFlag = true;
	boolean cacheReady;
	/**
	 * Used to post track-info results and error toasts to the main thread instead of running them
	 * inside onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Whether the track-info dialog is up. It is restored in onCreate, gates filling the dialog,
	 * and is saved with the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The description's scroll offset, kept across recreation and applied through ScrollToPosition
	 * once the dialog is laid out.
	 */
	int trackInfoScrollY;
	AudioCacheService audioCacheService;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * The running info task, cancelled and dropped in onDestroy. It is nulled when an asset cannot
	 * be opened.
	 */
	TrackInfoTask2 trackInfoTask;
	private View trackInfoView;
	private ImageView backgroundImage;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Added to list-view positions to turn them into playlist indices, in onListItemClick and both
	 * context-menu methods. It defaults to 0.
	 */
	private int listOffset;
	/**
	 * Display rotation read at the end of onCreate. It stays -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	private ServiceConnection playerConnection = new PlayerConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	
	/**
	 * Blinks the elapsed-time label. It is started for a Paused service and stopped for Preparing,
	 * Playing and Stopped.
	 */
	AutoHideController autoHideController = new AutoHideController(
			new SeekBarListener(this));

	/**
	 * Posted on the seek bar one second after refreshSeekBar whenever the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
	/**
	 * Builds "title (artist, album, year)" from only the non-empty parts, adds the URI for remote
	 * items, and uses the bare URI when there is no title. The result is wrapped in the
	 * listening_to string. For example, title A, no artist, album B and year 1999 give "A (B,
	 * 1999)". A null item yields listening_to with empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		
		String text = "";
		
		if (item != null) {
			
			String mainText = item.getTitle();
			
			if (mainText != null && mainText.length() > 0) {
				
				
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				
				boolean haveAlbum = (album != null && album.length() > 0);
				
				boolean haveYear = (year != null && year.length() > 0);
				
				// Parentheses appear only when at least one of artist, album or year is non-empty.
				if (haveArtist || haveAlbum || haveYear) {
					
					text = mainText + " (";
					
					if (haveArtist) {
						
						text = text + artist;
						
						if (haveAlbum) {
							
							text = text + ", " + album;
							
						}
						
						if (haveYear) {
							
							text = text + ", " + year;
							
						}
					}
					else if (haveAlbum) {
						
						text = text + album;
						
						if (haveYear) {
							
							text = text + ", " + year;
							
						}
					}
					else if (haveYear) {
						
						text = text + year;
						
					}
	
					text = text + ")";
					
				}
				else {
					
					text = mainText;
					
				}
				
				// A remote item gets its URI added after the title, separated by one space.
				if (item.isRemote()) {
					
					if (text.length() > 0) {
						
						text = text + " ";
						
					}
					
					text = text + item.getUri();
					
				}
			}
			else {
				
				// An untitled item falls back to its URI. With no URI either, the inner text stays
				// empty.
				String uri = item.getUri();
				
				if (uri != null && uri.length() > 0) {
					
					text = item.getUri();
					
				}
			}
		}
		

       	return getString(R.string.listening_to,
       			text);
	}
	
	/**
	 * Passes the item at position to SetRingtoneService as a ringtone, notification or alarm
	 * sound; type must be one of the three RingtoneManager constants that soundTypeName accepts.
	 * It needs mounted external storage, a playlist and a valid index. Live streams are refused,
	 * as are ringtones on a device without telephony, and each refusal is a long toast.
	 */
	private void setAsSound(int position, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {

					if (item.getType().isLiveStream()) {

						Toast.makeText(
								Audio38391.this,
								getString(
										R.string.unable_to_set_live_stream,
										soundTypeName(type)), Toast.LENGTH_LONG)
								.show();

					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

						// Reached when telephony is present or the type is notification or alarm;
						// only a ringtone needs telephony. The item, the playlist folder and the
						// type go to the service.
						Intent setRingtoneIntent = new Intent(
								Audio38391.this, SetRingtoneService.class);

						setRingtoneIntent.putExtra(
								"com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", item);

						setRingtoneIntent.putExtra(
								"com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());

						setRingtoneIntent.putExtra(
								"com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", type);

						startService(setRingtoneIntent);

					} else {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					}
				} else {

					Toast.makeText(
							Audio38391.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();

				}
			} else {

				Toast.makeText(Audio38391.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

			}
		} else {

			Toast.makeText(
					Audio38391.this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)), Toast.LENGTH_LONG)
					.show();

		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist file. maxAge is sent as
	 * MAX_AGE_MILLISECS, for example one day from onRestart or 0 from onCreate while track info is
	 * pending. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the playlist
	 * receiver handles.
	 */
	private void loadPlaylist(long maxAge) {

		Intent serviceIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38391.PlaylistManager.action.LOAD", null, this,
				Audio38391_PlaylistManager.class);
		
		serviceIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME",
				"Audio38391_playlist.json");

		serviceIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(serviceIntent);

	}
	
	/**
	 * Creates the adapter on the first call and otherwise hands the existing adapter the current
	 * playlist. It then restores the scroll position saved by saveListPosition and, if
	 * refreshPending is set, may start playback. A null listView skips everything.
	 */
	void updateList(ListView listView) {
		
		if (listView != null) {

			if (getListAdapter() == null) {

				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio38391));

			} else {

				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {

					adapter.setPlaylist(playlist);

				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				// Keys written by saveListPosition. Index 0 with offset 0 means the top of the
				// list.
				int savedIndex = prefs.getInt("listIndex", 0);

				int savedTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(savedIndex, savedTop);

			}

			// Auto-start runs only when the service is idle, or stopped on a different playlist,
			// so a paused or playing service is never interrupted. The flag is cleared once this
			// check runs.
			if (refreshPending == true && playlist != null
					&& audioService != null) {

				boolean isSameAsService = playlist.isSameAs(audioService
						.getPlaylist());

				if (audioService.isIdle()) {
					
					playTrack(0);
					
				}
				else if (audioService.isStopped() && !isSameAsService) {
					
					playTrack(0);
					
				}

				refreshPending = false;

			}

		}

	}
	
	/**
	 * Every order except SHUFFLE shows the off icon. A missing view is ignored.
	 */
	void setShuffleIndicator(PlayOrder playOrder) {
		
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			
			switch (playOrder) {
			
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			
				case SHUFFLE:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
					
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
					
			}
		}
	}
	
	/**
	 * Applies the order to the local list and to the service's list, shuffling both on SHUFFLE,
	 * then updates the icon, saves PLAYLIST_MODE to the shared preferences and toasts when text is
	 * given.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String toastText) {
		
		// Captured before either list changes, so the service's own list is the one updated below.
		final Playlist oldServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (playlist != null) {
			
			playlist.setPlayOrder(playlistMode);
			
			if (playlistMode == PlayOrder.SHUFFLE) {

				playlist.shuffle();
				
			}
		}
		
		// the service playlist gets the same mode; shuffle it unless it already matches this list
		
		if (oldServicePlaylist != null) {
		
			oldServicePlaylist.setPlayOrder(playlistMode);
			
			if (playlistMode == PlayOrder.SHUFFLE) {
				
				boolean isSameAsService = playlist != null ? oldServicePlaylist.equals(playlist) : false;
				
				if (isSameAsService == false) {
					
					oldServicePlaylist.shuffle(); // shuffle service playlist
					
				}
				
			}
		}
		
		setShuffleIndicator(playlistMode);
		
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity",
				MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
			
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				
				// getPlayOrder reads this key, so the next shuffle click toggles from the value
				// just stored.
				editor.commit();
			
			}
		}

		if (toastText != null && toastText.length() > 0) {
			
			showToast(toastText);

		}
	}
	
	void setRepeatIndicator(RepeatMode repeatMode) {
		
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {

			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
					
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
					
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			
			}
		}
	}
	
	/**
	 * Sets repeat on the service and the local list, updates the icon, saves REPEAT_MODE for
	 * getRepeatMode, and toasts when text is given. It works with a null playlist or service.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		
		if (audioService != null) {
			
			audioService.setRepeatMode(repeatMode);
			
		}
		
		if (playlist != null) {

			playlist.setRepeatMode(repeatMode);
		
		}
		
		setRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity",
				MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
			
				editor.putString("REPEAT_MODE", repeatMode.name());
				
				editor.commit();
			
			}
		}

		if (toastText != null && toastText.length() > 0) {
			
			showToast(toastText);
			
		}
	}
	
	/**
	 * Reuses a single Toast and only swaps its text, so rapid clicks replace the message instead
	 * of queueing new toasts. Empty text shows nothing.
	 */
	private void showToast(String toastText) {
		
		if (toastText != null && toastText.length() > 0) {

			if (toast == null) {
	
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			}
			
			if (toast != null) {
				
				toast.setText(toastText);
				
				toast.show();
				
			}

		}
	}
	
	/**
	 * Pause shows only when isPlaying is true and the service holds this playlist; otherwise play
	 * shows. For example, a service playing another list leaves play visible here.
	 */
	void updatePlayButtons(boolean isPlaying) {
		
		boolean haveService = (audioService != null);

		boolean currentTrackListStale = (!haveService
				|| playlist == null || !playlist
				.isSameAs(audioService.getPlaylist()));
		
		boolean playingThisPlaylist = isPlaying && !currentTrackListStale;
		
		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);

		}

		if (playButton != null) {

			if (playingThisPlaylist) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);

			}
		}
		
		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);

		}

		if (pauseButton != null) {

			if (playingThisPlaylist) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);

			}
		}

	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service gives for it.
	 */
	boolean isCached(String uri) {
		
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
		
	}
	
	/**
	 * Moves the local current index to position, gives the service the whole list, and starts the
	 * play action with TRACK_INDEX set to position. If not bound yet it binds with the same
	 * intent; otherwise it redraws the bar immediately. Without a service only the local index
	 * moves.
	 */
	void playTrack(int position) {
		
		if (playlist != null) {
			
			playlist.setCurrentIndex(position);
			
		}
		
		// Reads through the adapter, so updateList must already have set one.
		AudioItem cueItem = (AudioItem) getListAdapter().getItem(position);

		if (cueItem != null) {

			if (audioService != null) {

				audioService.setPlaylist(playlist);
				
				audioService.refresh();
				
				audioService.setContinuePlayback(false);

				Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null, Audio38391.this, audioService.getClass());

				startIntent.putExtra(
						"com.mellazo.anasid.afasy.extra.TRACK_INDEX",
						position);
				
				startService(startIntent);

				// Clearing the cached title view makes the next refreshSeekBar write the service's
				// now-playing text into the title.
				trackTitle = null;

				if (!serviceBound) {
					
					serviceBinding = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
					
				} else {

					refreshSeekBar();

				}
			}
		}
	}
	
	// keeps the service's current track when it also appears in the new playlist
	void syncServicePlaylist(Playlist newPlaylist) {
		
		// A missing service or list does nothing. Otherwise the service ends up holding
		// newPlaylist unless the early return below is taken.
		if (audioService != null && newPlaylist != null) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				// When the service's list equals the activity's list, no index mapping is done;
				// only the player state is copied.
				if (!servicePlaylist.equals(playlist)) {
					
					// An unrelated service list is left in place, and the new list is not given to
					// the service.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						
						return;
						
					}
					
					// The service list's own index is kept unless it is -1 or points at an item
					// other than the one the service plays. In those cases the playing item is
					// looked up in the new list, first as an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							
							index = newPlaylist.indexOf(item);
							
							if (index == -1) {
								
								index = newPlaylist.indexOfUri(item.getUri());
								
							}
						} else {
							
							index = -1;
							
						}
					}
					
					// Any index not found in the new list, such as -1, leaves its current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						
						newPlaylist.setCurrentIndex(index);
						
					}
				}
				
				// The new list takes the service's state, for example Paused, so rows and buttons
				// match the service.
				newPlaylist.setPlayerState(audioService.getState());
				
			}
			
			audioService.setPlaylist(newPlaylist);
			
			audioService.refresh();
			
		}
	}
	
	private void setTotalTimeText(String text) {

		if (timeTotal == null) {

			timeTotal = (TextView) findViewById(R.id.time_total);

		}

		if (timeTotal != null) {

			timeTotal.setText(text);

		}
	}
	
	/**
	 * Turns a RingtoneManager type into its display name. Any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String soundTypeName(int type) {
		
		switch (type) {
		
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}
	}
	
	void setCurrentTimeText(String text) {

		if (timeCurrent == null) {

			timeCurrent = (TextView) findViewById(R.id.time_current);

		}

		if (timeCurrent != null) {

			timeCurrent.setText(text);

		}
	}

	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	// the service's "resume by itself" flag stays off
	static boolean shouldContinuePlayback() {
		return false;
	}

	// the service was found paused: the elapsed time blinks
	void handlePausedState() {

		if (autoHideController != null) {

			autoHideController.start();

		}
	}

	/**
	 * Redraws both indicators from the saved preferences.
	 */
	void finishServiceSetup() {
		setShuffleIndicator(getPlayOrder());
		setRepeatIndicator(getRepeatMode());
	}

	/**
	 * The text is stored in statusText even when the view is not found, so onSaveInstanceState
	 * still saves it and the receivers can compare it.
	 */
	final void setTrackTitle(String text) {

		statusText = text;

		if (trackTitle == null) {

			trackTitle = (TextView) findViewById(R.id.track_title);

		}

		if (trackTitle != null) {

			trackTitle.setText(text);

		}
	}
	
	/**
	 * Builds a playlist with this activity's id and saved modes, makes it the manager's current
	 * list, and sends EXPAND with the file, title, description and track-type arrays plus
	 * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until
	 * then or until an ERROR_EXPANDING.
	 */
	final void expandPlaylist() {

		Intent serviceIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38391.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio38391_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);

		// The same id used when onCreate builds the list. onPrepareDialog also uses it as the
		// asset folder when no playlist is loaded.
		String playlistUrl = "Audio38391/playlist_336467_217760_38391";

		Playlist newPlaylist = builder
				.setId(playlistUrl)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder())
				.setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();

		if (newPlaylist != null) {

			Audio38391_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			serviceIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio38391_track_files);

			serviceIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio38391_track_titles);

			serviceIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio38391_track_descriptions);

			serviceIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio38391_track_types);
			serviceIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME",
					"Audio38391_playlist.json");

			serviceIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(serviceIntent);
			
			showProgress();

		} else {

			// If the build fails, the list is redrawn with whatever playlist is already there.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			
			updateList(getListView());

		}

	}
	
	/**
	 * With preferences available, the stored REPEAT_MODE name decides, or OFF when nothing is
	 * stored. The playlist, then the service, then OFF are used only when no value came from
	 * preferences.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {

			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));

		}

		if (result == null) {

			if (playlist != null) {

				result = playlist.getRepeatMode();

			} else if (audioService != null) {

				result = audioService.getRepeatMode();

			} else {
				
			result = RepeatMode.OFF;
			
			}
		}
		
		return result;
	}
	
	/**
	 * The same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the list, then the
	 * service, then SEQUENTIAL as fallbacks.
	 */
	final PlayOrder getPlayOrder() {

		PlayOrder result = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {

			result = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));

		}

		if (result == null) {

			if (playlist != null) {

				result = playlist.getPlayOrder();

			} else if (audioService != null) {

				result = audioService.getPlayOrder();

			} else {

				result = PlayOrder.SEQUENTIAL;

			}
		}
		
		return result;

	}

	/**
	 * Saves the first visible row and its pixel offset to the activity's own preferences, which
	 * updateList reads back. It also saves the local player state and current index when a
	 * playlist exists.
	 */
	private void saveListPosition() {
		
		final int currentFirstVisibleItem = getListView().getFirstVisiblePosition();

		 View view = getListView().getChildAt(0);

		 // The first child's top edge, which is negative when that row is partly scrolled off and
		 // 0 for an empty list.
		 final int top = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {

				prefsEditor.putInt("listIndex", currentFirstVisibleItem);
				prefsEditor.putInt("listTop", top);

				if (playlist != null) {

					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					
				}

				prefsEditor.commit();

			}
		}
	}
	
	/**
	 * True when the service holds a list isSameAs this one, whether or not it is playing.
	 */
	final boolean isPlayingPlaylist() {
		
		return (audioService != null
				&& playlist != null && playlist
					.isSameAs(audioService.getPlaylist()));
		
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means the device
	 * has no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The share text is chosen in this order. First comes the service's now-playing text, skipping
	 * the no-track string, plus the URI of a remote item. Next comes the local current item
	 * through buildNowPlayingText. Last is listening_to with the app title. The intent carries
	 * plain text only.
	 */
	private Intent buildShareIntent() {
		
		String shareSubject = "";
		
		if (audioService != null && audioService.hasTrack()) {
			
			String nowPlayingText = audioService.getNowPlayingText();
		
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				
				shareSubject = getString(R.string.listening_to,
						nowPlayingText);
		
			}

			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.isRemote()) {
				
				if (shareSubject.length() > 0) {
					
					shareSubject = shareSubject + " ";
					
				}
				
				shareSubject = shareSubject + item.getUri();
				
			}

		} else if (playlist != null
				&& playlist.getCurrentIndex() != -1) {
			
			shareSubject = buildNowPlayingText(playlist
					.getCurrentItem());
			
		}
		
		if (shareSubject.length() == 0) {
			
			shareSubject = getString(R.string.listening_to,
					UiHelper.getAppTitle(this, themeId));
			
		}

		Intent shareIntent = new Intent(
				Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);

		return shareIntent;
	}
	
	/**
	 * Puts the indeterminate spinner on the refresh item. If that item does not exist yet, the
	 * request waits in progressPending until onCreateOptionsMenu finds it.
	 */
	private void showProgress() {
		
		if (refreshMenuItem != null) {
			
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
			
		}
		else {
			
			progressPending = true;
			
		}
		
	}
	
	/**
	 * Also clears the pending flag, so a menu created later does not start a spinner.
	 */
	final void hideProgress() {
		
		if (refreshMenuItem != null) {
			
			refreshMenuItem.setActionView(null);
		
		}
		
		progressPending = false;
		
	}
	
	/**
	 * Looks the bar up on every call. It is enabled only while the service holds this playlist,
	 * and then its max, progress, both time labels and listener come from the service. A -1
	 * position or duration shows 0:00, and progressUpdater is posted one second ahead while
	 * playing.
	 */
	final void refreshSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			boolean willPlayCurrent = isPlayingPlaylist();

			if (audioService != null && willPlayCurrent) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					
					seekBar.setMax(audioService.getDuration());
					
					// The title is rewritten only when the cached view was cleared, as playTrack
					// and onStop do.
					if (trackTitle == null) {

						setTrackTitle(audioService.getNowPlayingText());

					}

					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						
						seekBar.setProgress(currentTime);
						
						setCurrentTimeText(TimeFormatter.format(currentTime));
						
					} else {
						
						seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
					
						setTotalTimeText(TimeFormatter.format(totalTime));
					
					} else {
						
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						
						seekBar.postDelayed(progressUpdater, 1000);
						
					}

				} else {

					seekBar.setProgress(0);

				}

				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

				boolean isPlaying = audioService.isPlaying();

				updatePlayButtons(isPlaying);

			} else {

				seekBar.setEnabled(false);

			}

		}
	}
	
	/**
	 * The manager saves its current playlist, so this list is made current before SAVE is sent.
	 */
	final void savePlaylistState() {
		
		Intent serviceIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38391.PlaylistManager.action.SAVE", null, Audio38391.this,
				Audio38391_PlaylistManager.class);

		serviceIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME",
				"Audio38391_playlist.json");

		Audio38391_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

    	ActivityHooks.onBackPressed(this);
        
        super.onBackPressed();

    }

	/**
	 * Routes the control buttons. Play, pause and stop always target the service, with play first
	 * handing it the local list. Prev and next drive the service only when it holds this list;
	 * otherwise they move the local cursor and redraw the rows. The shuffle and repeat boxes cycle
	 * the saved modes.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int clickId = view.getId();

			if (clickId == R.id.play) {

				if (audioService != null) {

					// The service gets the local list before playing, so play starts this list at
					// its current index even if the service held another.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent startIntent = new Intent(
							audioService.getPlayAction(),
							null, Audio38391.this, audioService.getClass());
					
					if (playlist != null) {

						startIntent.putExtra(
								"com.mellazo.anasid.afasy.extra.TRACK_INDEX",
								playlist.getCurrentIndex());
						
					}
					else {
						
						startIntent.putExtra(
								"com.mellazo.anasid.afasy.extra.TRACK_INDEX",
								0);
						
					}
					
					startIntent.putExtra(
							"com.mellazo.anasid.afasy.extra.PLAYER_TYPE",
							0);
					
					startService(startIntent);

				}

			} else if (clickId == R.id.pause) {

				if (audioService != null) {

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, Audio38391.this, audioService.getClass());

					startService(pauseIntent);

				}

			} else if (clickId == R.id.stop) {

				if (audioService != null) {

					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, Audio38391.this, audioService.getClass());

					startService(stopIntent);

				}

			} else if (clickId == R.id.prev) {
				
				if (isPlayingPlaylist()) {

					// previous track
	
					if (audioService != null) {
	
						Intent prevIntent = new Intent(
								audioService.getPreviousAction(), null,
								Audio38391.this, audioService.getClass());
	
						startService(prevIntent);
	
					}
				
				}
				else {
					
					// previous track in list
					
					if (playlist != null) {

						// Nothing is playing from this list, so only the local current index moves
						// and the rows are redrawn. No playback starts.
						playlist.movePrevious();
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							
							adapter.notifyDataSetChanged();
							
						}
						
					} else {
						
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						
					}
				}

			} else if (clickId == R.id.next) {				
				
				if (isPlayingPlaylist()) {

					if (audioService != null) {

						Intent nextIntent = new Intent(
								audioService.getNextAction(), null,
								Audio38391.this, audioService.getClass());

						startService(nextIntent);

					}
				
				}
				else {
					
					// next track in list
					
					if (playlist != null) {

						playlist.moveNext(AdvanceReason.MANUAL);
				
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							
							adapter.notifyDataSetChanged();
							
						}
						
					} else {
						
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						
					}
					
				}

			} else if (clickId == R.id.indicator_shuffle_box) {
				
				// Reads the saved order, so the box toggles between SEQUENTIAL and SHUFFLE.
				if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
					
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					
				}
				else {
					
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					
				}
			} else if (clickId == R.id.indicator_repeat_box) {
				
				RepeatMode repeatMode = getRepeatMode();
				
				// Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); 
							break;
					
						default:
							break;
				}
			}
		}
	}

	/**
	 * The menu item's id is the row position and its group id is the action. Groups 1 to 4 and 6
	 * are added by onCreateContextMenu. Known groups return true, unknown groups go to the
	 * superclass, and an item id of -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean result = false;

		int position = item.getItemId();

		if (position != -1) {

			// Turns the list position into a playlist index.
			position += listOffset;

			int groupId = item.getGroupId();

			switch (groupId) {

			case 1:

				if (ringtoneEnabled) {

					setAsSound(position, RingtoneManager.TYPE_RINGTONE);

				}
				break;

			case 2:

				if (notificationEnabled) {

					setAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);

				}
				break;

			case 3:

				if (alarmEnabled) {

					setAsSound(position, RingtoneManager.TYPE_ALARM);

				}
				break;

			case 4:

				if (shareEnabled) {

					Intent shareIntent = null;

					if (playlist != null) {

						AudioItem cueItem = playlist.getItem(position);

						if (cueItem != null) {

							String shareSubject = buildNowPlayingText(cueItem);

							// An empty subject gets the app-title fallback that buildShareIntent
							// also uses.
							if (shareSubject.length() == 0) {

								shareSubject = getString(R.string.listening_to,
										UiHelper.getAppTitle(this, themeId));

							}

							shareIntent = new Intent(
									Intent.ACTION_SEND);

							shareIntent.setType("text/plain");

							shareIntent.putExtra(
									Intent.EXTRA_TEXT, shareSubject);

						} else {

							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();

						}
					} else {

						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					}

					if (shareIntent != null) {

						startActivity(shareIntent);

					}
				}
				break;

			case 6:

			{

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
							
						audioItem.getType().isLiveStream();
						
						trackInfoItem = audioItem;

						// Dialog 3 is the loading dialog. Its onPrepareDialog starts the info task
						// for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			}

			case 11: {

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					// Only downloadable, non-live items go to the cache. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY true
					// here and false in group 12.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {

						if (audioCacheService != null) {

							audioCacheService.download(audioItem.getUri(),
									false, true);

						} else {

							Intent serviceIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							serviceIntent.putExtra(
									"com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());

							serviceIntent.putExtra(
									"com.mellazo.anasid.afasy.extra.AUTOPLAY", true);

							startService(serviceIntent);

						}
					}
				}
				break;

			}
			case 12:

			{

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {

						if (audioCacheService != null) {

							audioCacheService.download(audioItem.getUri(), false, false);

						} else {

							Intent serviceIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							serviceIntent.putExtra(
									"com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());

							serviceIntent.putExtra(
									"com.mellazo.anasid.afasy.extra.AUTOPLAY", false);

							startService(serviceIntent);

						}
					}
				}
				break;

			}

			case 13:

			{

				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						audioCacheService.cancelDownload(audioItem.getUri());

					}

				}

				break;

			}

			case 14:

				playTrack(position);

				break;

			case 15:

				playTrack(position);

				break;

			case 16:

				// Pause and stop act only when the service holds this list and position is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					
					if (playlist.isCurrent(position)) {
				
						// it's playing; pause
						
						audioService.refresh();
						
						audioService.setContinuePlayback(false);
	
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, Audio38391.this, audioService.getClass());
	
						startService(pauseIntent);
						
					}
				}
				
				break;
				
			case 17:
				
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
					
					if (playlist.isCurrent(position)) {
				
						// it's playing
						
						audioService.refresh();
						
						audioService.setContinuePlayback(false);
					
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, Audio38391.this, audioService.getClass());
		
						startService(stopIntent);
						
					}
				}
				
				break;
				
			case 18:
				
				// Progress for the item goes back to 0. If the item is the service's current
				// track, playback also seeks to 0. Rows are redrawn only when something changed.
				if (audioService != null && playlist != null) {

					boolean refresh = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						
						audioService.refresh();
						
						audioService.setContinuePlayback(false);
	
						audioService.seekTo(0);

						if (audioCacheService != null) {
							
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
							
						}
						
						refresh = true;
						
					}
					else if (audioCacheService != null) {
						
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

						refresh = true;
						
					}
					
					if (refresh) {
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							
							adapter.notifyDataSetChanged();
							
						}
					}
				}
				
				break;
				
			case 19: // delete file

			{

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {

						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the cache service with the item's URI.
						if (audioCacheService != null) {

							audioCacheService.deleteItem(audioItem.getUri());

						} else {

							Intent serviceIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							serviceIntent.putExtra(
									"com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());

							startService(serviceIntent);

						}

					}
				}

			}

				break;
			
			default:
				return super.onContextItemSelected(item);

			}

			result = true;

		} else {

			result = super.onContextItemSelected(item);

		}

		return result;

	}
	
	/**
	 * Sets up the views and listeners and restores the track-info and status state. The playlist
	 * then comes from one of three paths. If the manager is already busy, its broadcasts are
	 * awaited. If the list is expandable, the saved JSON is loaded. Otherwise the list is built
	 * from the resource arrays directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The player controls come from a ViewStub. If inflating yields no view, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {

        		musicControlsStub.setLayoutResource(R.layout.music_controls);
        		
        		// NO_ID keeps the inflated view's id from the layout instead of replacing it.
        		musicControlsStub.setInflatedId(View.NO_ID);

        	View musicControlsView = musicControlsStub.inflate();

        	if (musicControlsView == null) {

        		musicControlsStub.setVisibility(View.GONE);

        	}
        	else {
        		
        		TextView titleView = (TextView) musicControlsView.findViewById(R.id.track_title);
        		
            	if (titleView != null) {

            		// parseColor throws IllegalArgumentException on a malformed string. It is
            		// caught so the title keeps its layout colour.
            		try {
		
		    			titleView.setTextColor(Color.parseColor("#bebebe"));
		
            		} catch (IllegalArgumentException e) {
		    		
		    		}
            	}
        	}
		}
        
        if (playButton == null) {

        	playButton = (ImageButton) findViewById(R.id.play);

        }

		if (playButton != null) {

			playButton.setOnClickListener(this);

		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);

		}

		if (pauseButton != null) {

			pauseButton.setOnClickListener(this);

		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {

			prevButton.setOnClickListener(this);

		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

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

		if (themeId == -1) {
			
			themeId = UiHelper.getThemeId(this);
			
		}

		final ActionBar supportActionBar = getSupportActionBar();
		
		if (supportActionBar != null) {
			
			UiHelper.setupActionBar(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			
			UiHelper.applyTheme(this, supportActionBar, themeId);
			
		}
		
        ListView listView = getListView();

		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {

				ImageLoader.load(backgroundImage, getResources(),
						R.drawable.audio38391_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		
		if (backgroundFrosting != null) {

			backgroundFrosting.setBackgroundColor(2134061875);
			
		}
        
        // True when a track-info fetch was running before recreation. Together with
        // showingTrackInfo it makes the load use a max age of 0.
        boolean checkTrackInfo = false;
        
        if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {

				checkTrackInfo = true;

			}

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
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}
		
		// Cleared so that creating the activity never starts a track by itself.
		refreshPending = false;
		
		if (Audio38391_PlaylistManager.isLoading(this) == false) {
			
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio38391_track_types,
					R.array.Audio38391_track_files);
			
			if (playlistExpandable) {
				
				needRefresh = true;
				
				// The max age is one day (3600000 ms × 24 = 86,400,000 ms) in the normal case, and
				// 0 while track info is pending or shown.
				loadPlaylist(checkTrackInfo == false && showingTrackInfo == false ? 3600000 * 24 * 1 : 0);
				
			}
			else { // can't be expanded
				
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays and shown right away.
				playlist = new PlaylistBuilder(this)
						.setId("Audio38391/playlist_336467_217760_38391")
						.setTracks(
										this,
										R.array.Audio38391_track_files,
										R.array.Audio38391_track_titles,
										R.array.Audio38391_track_descriptions,
										R.array.Audio38391_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
				
				updateList(listView);
				
			}
		} else {
			
			// The manager is busy. On a fresh start expandability is recomputed; after recreation
			// the saved values stand. The spinner shows if an expansion is running.
			if (savedInstanceState == null) {
			
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio38391_track_types,
						R.array.Audio38391_track_files);
				
				needRefresh = playlistExpandable;
				
			}
			
			if (Audio38391_PlaylistManager.isExpanding(this)) {
				
				showProgress();
				
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.onCreate(this);

		ActivityHelper.setup(this);
		
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
		Display d = w.getDefaultDisplay();
		
		if (d != null) {
	
			rotation = d.getRotation();
			
		}
        
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the per-row menu: group id is the action and item id is the raw list position,
		// and onContextItemSelected adds listOffset back. A position outside the playlist adds no
		// entries.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo acmInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int position = acmInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem cueItem = playlist.getItem(position);
			
			if (cueItem != null) {

				menu.setHeaderTitle(cueItem.getTitle());
				
				menu.add(6, acmInfo.position, 0, R.string.audio_context_menu_track_info);
				
			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);

			}

			// The ringtone entry also needs telephony, the same check setAsSound makes.
			if (ringtoneEnabled && hasTelephony()) {

				menu.add(1, acmInfo.position, 0,
						R.string.audio_context_menu_ringtone);

			}
			
			if (notificationEnabled) {

				menu.add(2, acmInfo.position, 0,
						R.string.audio_context_menu_notification_sound);

			}
			
			if (alarmEnabled) {

				menu.add(3, acmInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);

			}
			
			if (shareEnabled) {

				menu.add(4, acmInfo.position, 0,
						R.string.audio_context_menu_share);

			}
		}
	}

	/**
	 * Dialog 0 is the about dialog. Dialog 2 is the track-info view with OK and cancel handlers.
	 * Dialog 3 is an indeterminate loading dialog whose cancel goes to LoadCancelOnDialogCancel.
	 * Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog = null;

		switch (dialogId) {

		case 0:

			dialog = AboutDialogHelper.createAboutDialog(this);

			break;

		case 2:

			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its children.
			trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(
					this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new PendingResetOnClick(
									this)).setOnCancelListener(
							new PendingResetOnCancel(
									this)).create();

			break;

		
		case 3:

			dialog = new ProgressDialog(this);

			ProgressDialog progressDialog = (ProgressDialog) dialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new LoadCancelOnDialogCancel(this));

			break;

		default:

			dialog = super.onCreateDialog(dialogId);

			break;

		}

		return dialog;

	}
	
	/**
	 * Inflates the list menu, then the default menu. Share gets a ShareActionProvider holding the
	 * current share intent, and refresh is kept only when needRefresh is set, in which case a
	 * pending spinner request is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getSupportMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);
		
				if (shareMenuEnabled) {
					
			        MenuItem item = menu.findItem(R.id.share);

			        if (item != null) {
	
				        final ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
	
				        if (actionProvider != null) {
	
					        actionProvider.setShareHistoryFileName("share_history.xml");
		
					        // Built once per menu creation, so the provider shares the track
					        // current at that moment.
					        actionProvider.setShareIntent(buildShareIntent());
		
				        }
			        }
					
				}
				else {
					
					menu.removeItem(R.id.share);
					
				}
				
				mi.inflate(R.menu.default_options_menu, menu);

				if (needRefresh) {
					
					refreshMenuItem = menu.findItem(R.id.refresh);
					
					if (progressPending) {
						
						showProgress();
						
					}
					
				} else {
					
					refreshMenuItem = null;
					
					menu.removeItem(R.id.refresh);
					
				}
		
		return super.onCreateOptionsMenu(menu);
	}  
	
	/**
	 * Cancels any running info task and drops the service reference and the background drawables.
	 */
	@Override
	protected void onDestroy() {
		
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
					
				if (trackInfoTask != null) {
					
					trackInfoTask.cancel(true);
					
					trackInfoTask = null;
					
				}
					
				trackInfoItem = null;
		
		audioService = null;
		
		if (backgroundImage != null) {
			
			backgroundImage.setImageDrawable(null);
			// Both the image and the background are cleared so the loaded background image is no
			// longer referenced.
			backgroundImage.setBackgroundDrawable(null);
			
			backgroundImage = null;
			
		}

		
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {

		// Adds listOffset to get the playlist index. Negative indices are ignored, and playTrack
		// handles the rest.
		int listPosition = position + listOffset;

		if (listPosition >= 0) {

			playTrack(listPosition);

		}

		super.onListItemClick(listView, v, position, id);

	}
	
	/**
	 * Handled ids set result to true. Anything still false is offered to UiHelper and then to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		int curItemId = item.getItemId();

		switch (curItemId) {

		case R.id.stop:

			if (audioService != null) {

				startService(new Intent(audioService.getStopAction(), null,
						Audio38391.this, audioService.getClass()));

			}

			result = true;

			break;

		case R.id.refresh:

			// The scroll position is saved first so updateList can restore it after the expansion.
			saveListPosition();

			expandPlaylist();

			result = true;

			break;

		case R.id.share:

			startActivity(buildShareIntent());

			result = true;

			break;

		case R.id.shuffle_mode_on:
			
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			
			break;
			
		case R.id.shuffle_mode_off:
			
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			
			break;
			
		case R.id.repeat_mode_off:
			
			// Repeat changes from the menu need a local playlist; without one the id falls through
			// to UiHelper.
			if (playlist != null) {
					
				setRepeatMode(RepeatMode.OFF, null);
					
				result = true;
					
			}
			
			break;
			
		case R.id.repeat_mode_single:
			
			if (playlist != null) {
			
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				
				result = true;
				
			}
			
			break;
			
		case R.id.repeat_mode_all:
			
			if (playlist != null) {
			
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			
				result = true;
				
			}
			
			break;
			
		case R.id.goto_current_track: {
				
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
		
			result = true;
			
			break;
			
		}

		default:

			break;

		}

		if (result == false) {

			result = UiHelper.handleOptionsItem(this, item);

			if (result == false) {

				result = super.onOptionsItemSelected(item);
			
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		
		ActivityHooks.onPause(this);
		
		super.onPause();
		
		// The list position and local player state are saved on every pause.
		saveListPosition();

		retainingConfig = false;
		
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		// For dialog 2, fills the title and shows each of artist, album, year, shoutcast and
		// description, with heading and rule, only when non-empty. For dialog 3, starts the
		// matching info task: for live streams, bundled assets or remote URIs.
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {

					// A missing title shows a placeholder instead of hiding the row.
					if (trackInfoTitle != null && trackInfoTitle .length() > 0) {

						textView.setText(trackInfoTitle);

					} else {

						textView.setText(getString(R.string.track_has_no_title));

					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					
					if (artistHeading != null) {
						
						artistHeading.setVisibility(View.VISIBLE);
						
					}
					
					if (artistLine != null) {
						
						artistLine.setVisibility(View.VISIBLE);
						
					}
					
					if (artistText != null) {
						
						artistText.setText(trackInfoArtist);
						
						artistText.setVisibility(View.VISIBLE);
						
					}
				}
				else {
					
					if (artistHeading != null) {
						
						artistHeading.setVisibility(View.GONE);
						
					}

					if (artistLine != null) {
						
						artistLine.setVisibility(View.GONE);
						
					}
					
					if (artistText != null) {
						
						artistText.setVisibility(View.GONE);
						
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					
					if (albumHeading != null) {
						
						albumHeading.setVisibility(View.VISIBLE);
						
					}
					
					if (albumLine != null) {
						
						albumLine.setVisibility(View.VISIBLE);
						
					}
										
					if (albumText != null) {
						
						albumText.setText(trackInfoAlbum);
						
						albumText.setVisibility(View.VISIBLE);
						
					}
				}
				else {
					
					if (albumHeading != null) {
						
						albumHeading.setVisibility(View.GONE);
						
					}

					if (albumLine != null) {
						
						albumLine.setVisibility(View.GONE);
						
					}
					
					if (albumText != null) {
						
						albumText.setVisibility(View.GONE);
						
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					
					if (yearHeading != null) {
						
						yearHeading.setVisibility(View.VISIBLE);
						
					}
					
					if (yearLine != null) {
						
						yearLine.setVisibility(View.VISIBLE);
						
					}
					
					if (yearText != null) {
						
						yearText.setText(trackInfoYear);
						
						yearText.setVisibility(View.VISIBLE);
						
					}
				}
				else {
					
					if (yearHeading != null) {
						
						yearHeading.setVisibility(View.GONE);
						
					}

					if (yearLine != null) {
						
						yearLine.setVisibility(View.GONE);
						
					}
					
					if (yearText != null) {
						
						yearText.setVisibility(View.GONE);
						
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					
					if (shoutcastHeading != null) {
						
						shoutcastHeading.setVisibility(View.VISIBLE);
						
					}
					
					if (shoutcastLine != null) {
						
						shoutcastLine.setVisibility(View.VISIBLE);
						
					}
					
					if (shoutcastText != null) {
						
						shoutcastText.setText(trackInfoShoutcast);
						
						shoutcastText.setVisibility(View.VISIBLE);
						
					}
				}
				else {
					
					if (shoutcastHeading != null) {
						
						shoutcastHeading.setVisibility(View.GONE);
						
					}

					if (shoutcastLine != null) {
						
						shoutcastLine.setVisibility(View.GONE);
						
					}
					
					if (shoutcastText != null) {
						
						shoutcastText.setVisibility(View.GONE);
						
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					
					if (descriptionHeading != null) {
						
						descriptionHeading.setVisibility(View.VISIBLE);
						
					}
					
					if (descriptionLine != null) {
						
						descriptionLine.setVisibility(View.VISIBLE);
						
					}
					
					if (descriptionText != null) {
						
						descriptionText.setText(trackInfoDescription);
						
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
						
							// Posted so the saved scroll offset applies after the text has been
							// laid out.
							scrollView.post(new ScrollToPosition(this, scrollView));
							
						}
					}
				}
				else {
					
					if (descriptionHeading != null) {
						
						descriptionHeading.setVisibility(View.GONE);
						
					}

					if (descriptionLine != null) {
						
						descriptionLine.setVisibility(View.GONE);
						
					}
					
					if (descriptionText != null) {
						
						descriptionText.setVisibility(View.GONE);
						
					}
				}
				
			}
		}
		else if (dialogId == 3) {

			AudioItem item = trackInfoItem;

			if (item != null) {

				// Live streams use LiveStreamInfoTask. Other items use the asset or remote task,
				// both reporting to TrackInfoDetailsCallback.
				if (item.getType().isLiveStream()) {

					trackInfoItem = item;

					TrackInfoLoader trackInfoLoader = new TrackInfoLoader(
							this, item);

					LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(
							trackInfoLoader);

					trackInfoTask = liveStreamInfoTask;

					liveStreamInfoTask.execute(item.getUri());

				} else {

					trackInfoItem = item;

					TrackInfoDetailsCallback trackInfoCallback = new TrackInfoDetailsCallback(
							this, item);

					if (item.isAsset()) {

						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(
								trackInfoCallback);

						trackInfoTask = assetTrackInfoTask;

						try {

							String uri = item.getUri();

							// The asset path is folder/uri, with the fixed id as the folder when
							// no playlist is loaded. An empty folder leaves the URI unchanged.
							String folder = playlist != null ? playlist.getFolder() : "Audio38391/playlist_336467_217760_38391";

							if (folder != null && !"".equals(folder)) {

								uri = folder + "/" + uri;

							}

							AssetFileDescriptor assetFileDescriptor = getAssets()
									.openFd(uri);

							assetTrackInfoTask
									.execute(assetFileDescriptor);

						} catch (IOException e) {

							// If the asset cannot be opened, the task and pending item are dropped
							// and TrackInfoApplier is posted for the item.
							e.printStackTrace();

							trackInfoTask = null;

							trackInfoItem = null;

							if (handler != null) {

								handler.post(new TrackInfoApplier(
										this, item));

							}
						}
					} else {

						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(
								trackInfoCallback);

						trackInfoTask = remoteTrackInfoTask;

						remoteTrackInfoTask.execute(item.getUri());

					}
				}
			} else {

				// With no item to fetch, an error toast is posted.
				if (handler != null) {

					handler.post(new TrackInfoErrorToast(this));

				}
			}
		}
	}
	
	/**
	 * Each time the menu opens, the submenu entries matching the saved play order and repeat mode
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		
		if (menuItem != null) {
			
			SubMenu subMenu = menuItem.getSubMenu();
			
			if (subMenu != null) {
				
				MenuItem checkedItem = subMenu
						.findItem(getPlayOrder() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				
				if (checkedItem != null) {
					
					checkedItem.setChecked(true);

				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null) {
			
			SubMenu subMenu = menuItem.getSubMenu();
			
			if (subMenu != null) {
				
				RepeatMode repeatMode = getRepeatMode();

				int itemId;
				
				switch (repeatMode) {
				
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					default:
						itemId = R.id.repeat_mode_off;
						break;
						
				}
				
				MenuItem checkedItem = subMenu.findItem(itemId);
				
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

		// For expandable lists the manager's status is re-read. EXPANDED expands again, SAVED
		// reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
		
			ActivityHooks.onRestart();

			PlaylistStatus status = Audio38391_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
	
				expandPlaylist();
	
			}
			else if (status == PlaylistStatus.SAVED) {
				
				loadPlaylist(3600000 * 24 * 1);
				
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
 
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");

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
		
		// Marks a restart caused by a configuration change. onPause clears it.
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Writes the list scroll, the pending info item, the dialog text and scroll, the progress
		// and refresh flags and the title text. onCreate and onRestoreInstanceState read the same
		// keys.
		super.onSaveInstanceState(outState);
		
		// Save list state
		
		listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
			
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is up; otherwise no
		// TrackInfoScrollY is written.
		if (showingTrackInfo && trackInfoView != null) {
			
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
	}
	
	@Override
	protected void onStart() {

		// Binds the audio service with the START action and player type 0 unless a bind is already
		// done or pending. It registers each receiver once, since onStop nulls them, then syncs
		// the seek bar.
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent startIntent = new Intent(
					"com.mellazo.anasid.afasy.audio.action.START",
					null, Audio38391.this, AudioService.class);

			startIntent.putExtra(
					"com.mellazo.anasid.afasy.extra.PLAYER_TYPE",
					0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

		}
		
		if (audioServiceReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");

			filter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio38391$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				
				registerReceiver(audioServiceReceiver, filter);
				
			}
		}
		
		if (ringtoneReceiver == null) {
			
			IntentFilter filter = new IntentFilter(
					"com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio38391$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				
				registerReceiver(ringtoneReceiver, filter);
				
			}
		}
		
		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.mellazo.anasid.afasy.Audio38391.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio38391$PlaylistManagerReceiver(this);

			if (playlistReceiver != null) {
				
				registerReceiver(playlistReceiver, filter);
				
			}
		}
		
		refreshSeekBar();
    
	}
	
	@Override
	protected void onStop() {
	
		super.onStop();
	
		if (playlistExpandable && !Audio38391_PlaylistManager.isSaving(this)) {
			
			savePlaylistState();
		
		}

		if (cacheRefreshTask != null) {
			
			cacheRefreshTask.cancel(true);
			
			cacheRefreshTask = null;
			
		}
		
		// Unbinds while binding is still pending too, because bindService was already called.
		if (serviceBound || serviceBinding) {
		
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceBinding = false;
		
		}

		if (audioServiceReceiver != null) {
		
			unregisterReceiver(audioServiceReceiver);
			
			audioServiceReceiver = null;
		
		}
		
		if (ringtoneReceiver != null) {
		
			unregisterReceiver(ringtoneReceiver);
			
			ringtoneReceiver = null;
		
		}
		
		if (playlistReceiver != null) {
			
			unregisterReceiver(playlistReceiver);
		
			playlistReceiver = null;
			
		}
		
		// Cleared so setTrackTitle and refreshSeekBar look the views up again on the next start.
		trackTitle = null;
		seekBar = null;
		
		// Any spinner is dropped here. A later expansion shows it again.
		hideProgress();
		
		ActivityHooks.onStop(this);
		
	}
	
	@Override
	protected void onUserLeaveHint() {

	}
}

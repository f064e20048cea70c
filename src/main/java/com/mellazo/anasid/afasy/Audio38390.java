/*
 * A list screen for one fixed playlist that controls a bound audio service. The playlist is built
 * straight from resource arrays, or loaded, expanded and saved as a JSON file by a playlist
 * manager service. onStart binds the service and registers three receivers, and onStop unbinds,
 * unregisters them and saves an expandable playlist. Service broadcasts return through the
 * receivers into setTrackTitle, updateSeekBar and updatePlayPauseButtons. Shuffle and repeat modes
 * live in a preferences file and are copied to both the local and the service playlist, while
 * isPlayingPlaylist keeps most controls from disturbing a different playlist in the service.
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

public class Audio38390 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; onCreate asks it whether the action bar shows home-as-up for the
	 * "list" screen.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Keys in the activity's own preferences (getPreferences), written by savePlaybackPosition;
	 * refreshList reads the two list keys to restore the scroll position.
	 */
	private static final String PREF_LIST_POSITION = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * A separate named preferences file holding the shuffle and repeat modes as enum names;
	 * getPlaylistMode and getRepeatMode read it on every call rather than caching.
	 */
	private static final String PREFS_FILENAME = "com.mellazo.anasid.afasy.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle key for the title text saved in onSaveInstanceState and restored in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";

	private static final String MENU_TEXT_COLOR = "#bebebe";
	private static final int BACKGROUND_IMAGE_RESOURCE = R.drawable.audio38390_background_image;
	private static final int BACKGROUND_FROSTING_COLOR = 0x7f333333;
	/**
	 * File name given to the manager for every load, save and expand request, so all three work on
	 * the same stored playlist.
	 */
	private static final String FILENAME = "Audio38390_playlist.json";
	/**
	 * Id stamped on every playlist built here; also used as the asset folder for track info when
	 * no playlist exists.
	 */
	private static final String PLAYLIST_ID = "Audio38390/playlist_336467_217760_38390";
	/**
	 * Four parallel resource arrays describing the tracks, passed by id both to PlaylistBuilder
	 * and to the manager's expand request.
	 */
	private static final int TRACK_FILES_RES_ID = R.array.Audio38390_track_files;
	private static final int TITLES_RES_ID = R.array.Audio38390_track_titles;
	private static final int DESCRIPTIONS_RES_ID = R.array.Audio38390_track_descriptions;
	private static final int TRACK_TYPES_RES_ID = R.array.Audio38390_track_types;
	/**
	 * Maximum playlist age for ordinary loads: 86,400,000 ms, which is 24 hours.
	 */
	private static final long MILLISECS_BEFORE_RELOADING = 86400000L;
	/**
	 * -1 means not yet resolved; onCreate fills it once from UiHelper, and it is later passed to
	 * the action bar and app-title helpers.
	 */
	int themeId = -1;

	/**
	 * Last text handed to setTrackTitle, even when no view was found; saved across recreation and
	 * compared with the no-track string by the receivers.
	 */
	String statusText;

	/**
	 * Playlist on screen, null until built or loaded; it can differ from the service's playlist,
	 * which isPlayingPlaylist checks.
	 */
	Playlist playlist;

	AudioCacheStore cacheStore;

	/**
	 * Null until a connection sets it and again after onDestroy, so callers test it before use.
	 */
	AudioService audioService;

	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;

	/**
	 * Started when playback pauses and stopped by showTimeControls, which also makes the
	 * current-time label visible.
	 */
	AutoHideController autoHideController = new AutoHideController(new ProgressCallback(this));

	/**
	 * playlistExpandable picks, in onCreate, between loading through the manager and building from
	 * resources, and gates saving in onStop and re-reading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps its refresh item.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, the next refreshList with a service and playlist may start track 0 and then
	 * clears it.
	 */
	boolean syncPending;

	private View trackInfoView;
	/**
	 * Track-info dialog state; saved and restored across recreation so the progress or info dialog
	 * can be rebuilt with the same data.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	/**
	 * Running info lookup, started by onPrepareDialog and cancelled in onDestroy.
	 */
	TrackInfoTask2 loadTask;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private int rotation = -1;

	/**
	 * Null before the menu is built or when the menu lacks the refresh item; this is why spinner
	 * requests are deferred through progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
	 * null checks there stop a second registration.
	 */
	private Audio38390$AudioServiceReceiver audioReceiver;
	private Audio38390$SetRingtoneReceiver ringtoneReceiver;

	private Audio38390$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Added to adapter positions to get playlist indices. Nothing changes it from 0.
	 */
	private int listOffset;
	/**
	 * List scroll state from the bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;

	/**
	 * One reused toast, so rapid mode changes replace the shown text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackInfoTask trackInfoTask;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * bindRequested keeps onStart and playTrack from binding again while a bind is pending; onStop
	 * unbinds when either flag is set and clears both.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	boolean connected;

	// Settings
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled, these switch the context menu entries on and also gate their
	 * handlers.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Decides whether the share action provider is set up or the share item is removed from the
	 * options menu.
	 */
	private boolean shareVisible = true;

	boolean blinkShowsTime = false;

	/**
	 * Created with the activity on its thread; onPrepareDialog posts error popups through it so
	 * they run after dialog preparation returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Connections handed to bindService; playerConnection is also the one onStop unbinds.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection playlistConnection = new PlaylistServiceConnection(this);

	/**
	 * When null, cache actions are sent as intents to AudioCacheService instead of direct calls.
	 */
	AudioCacheService cacheService;

	/**
	 * Builds the "listening to" share text: title, then any of artist, album and year in
	 * parentheses, comma-separated, then the URI if the item shares it. For example, title "A"
	 * with artist "B" gives "A (B)". With no title, the URI alone is used. A null item yields the
	 * template filled with an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String shareText;
		if (item != null)
		{
			shareText = item.getTitle();
			if (shareText != null && shareText.length() > 0)
			{
				String itemArtist = item.getArtist();
				String itemAlbum = item.getAlbum();
				String itemYear = item.getYear();
				boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
				boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean haveYear = itemYear != null && itemYear.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					// Example: no artist, album "X" and year "Y" with title "T" gives "T (X, Y)".
					shareText += " (";
					if (haveArtist)
					{
						shareText += itemArtist;
						if (haveAlbum)
						{
							shareText += ", " + itemAlbum;
						}
						if (haveYear)
						{
							shareText += ", " + itemYear;
						}
					}
					else if (haveAlbum)
					{
						shareText += itemAlbum;
						if (haveYear)
						{
							shareText += ", " + itemYear;
						}
					}
					else if (haveYear)
					{
						shareText += itemYear;
					}
					shareText += ")";
				}
				if (item.isRemote())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item.getUri();
				}
			}
			else
			{
				String itemUri = item.getUri();
				if (itemUri != null && itemUri.length() > 0)
				{
					shareText = item.getUri();
				}
				else
				{
					shareText = "";
				}
			}
		}
		else
		{
			shareText = "";
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, that the device has a phone radio; then hands
	 * the item, playlist folder and type to SetRingtoneService. Each failed check shows a long
	 * toast. getRingtoneTypeName runs only on the error paths, so an unknown type throws only
	 * there.
	 */
	private void setRingtone(int listPosition, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(listPosition))
				{
					item = playlist.getItem(listPosition);
				}
				if (item != null)
				{
					String error;
					if (item.getType().isLiveStream())
					{
						error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
					else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis; the
	 * receiver registered in onStart handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.action.LOAD", null, Audio38390.this, Audio38390_PlaylistManager.class);
		intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Milliseconds to label text; static so the receivers can call it without an instance.
	 */
	static String formatTime(int millisecs)
	{
		return TimeFormatter.format(millisecs);
	}

	/**
	 * Installs a PlaylistAdapter on the first call and afterwards swaps the playlist into the
	 * existing one, then restores the scroll position that savePlaybackPosition stored. A null
	 * listView makes the whole method do nothing.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio38390);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Reads getPreferences, the activity's own file, not PREFS_FILENAME; missing keys give
			// 0 and 0, which scrolls to the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt(PREF_LIST_POSITION, 0);
				int top = prefs.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// A pending sync starts track 0 when the service is idle, or stopped on another
			// playlist; the flag clears either way, so one request plays at most once.
			if (syncPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: idle, or (stopped and not the same
				// playlist).
				if (audioService.isIdle() || audioService.isStopped() && !samePlaylist)
				{
					playTrack(0);
				}
				syncPending = false;
			}
		}
	}

	/**
	 * Any order other than SHUFFLE, including unknown ones, shows the off icon.
	 */
	private void updateShuffleIcon(PlayOrder mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
				default:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, reshuffling each on
	 * SHUFFLE, then updates the icon, stores the order name and shows the optional toast.
	 */
	private void setShuffleMode(PlayOrder mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
			{
				boolean needReshuffle = true;
				if (playlist != null)
				{
					// The local playlist was shuffled above; when equals matches the service copy
					// to it, a second shuffle is skipped, and without a local playlist the service
					// copy is always reshuffled.
					needReshuffle = !servicePlaylist.equals(playlist);
				}
				if (needReshuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored as the enum name; getPlaylistMode parses it back with valueOf.
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getPlaylistMode call already sees the
				// new order.
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (mode)
			{
				case OFF:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}
				default:
				{
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}

	/**
	 * Repeat is set on the service itself and on the local playlist, then stored and toasted the
	 * same way as the play order.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Null or empty text is ignored; the Toast is made lazily with empty text and reused, so each
	 * new message replaces the one on screen.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Pause is shown only when playing is true and the service holds this playlist; otherwise play
	 * is shown. The two buttons are kept mutually exclusive, one VISIBLE and one GONE, and are
	 * looked up lazily because they come from the inflated controls stub.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause;
		if (playing && isPlayingPlaylist())
		{
			showPause = true;
		}
		else
		{
			showPause = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static boolean canPlay()
	{
		return true;
	}

	/**
	 * Tests for the file at the path the cache service maps the URI to; false without a cache
	 * service or with a null or empty URI.
	 */
	boolean isAudioInCache(String uri)
	{
		if (cacheService != null && uri != null && uri.length() > 0)
		{
			return new File(cacheService.getItemPath(uri)).exists();
		}
		return false;
	}

	/**
	 * Marks trackIndex as current, then, if the adapter has an item there and the service is
	 * connected, gives the service this playlist and starts it with the play action and index.
	 * continuePlayback is turned off first. If not yet bound it binds with the same intent;
	 * otherwise it refreshes the seek bar at once.
	 */
	void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// Needs an installed adapter; the index is used directly as an adapter position, which
		// matches the playlist index while listOffset is 0.
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio38390.this, audioService.getClass());
			intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces updateSeekBar to reload the title from the service's now-playing text on its
			// next run.
			trackTitleView = null;

			if (!bound)
			{
				bindRequested = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands listPlaylist to the service, first carrying over the current track and player state
	 * when the service holds another object of the same playlist. If the service's playlist is a
	 * different playlist, it returns without touching the service. With no service playlist,
	 * listPlaylist is handed over as is.
	 */
	static void syncPlaylist(Audio38390 activity, Playlist listPlaylist)
	{
		if (activity.audioService != null && listPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Compared with activity.playlist; both callers in this code pass
				// activity.playlist as listPlaylist.
				boolean isSame = servicePlaylist.equals(activity.playlist);
				if (!isSame)
				{
					boolean needsSync = servicePlaylist.isSameAs(listPlaylist);
					if (!needsSync)
					{
						return;
					}
					int listPlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
					// Example: a service index of 2 whose item is the service's current item is
					// kept; if the index is -1 or points at another item, the current item is
					// looked up in listPlaylist first with indexOf, then by URI. A result of -1 or
					// an invalid index leaves listPlaylist's current index alone.
					if (listPlaylistCurrentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(listPlaylistCurrentIndex), activity.audioService.getCurrentItem()))
					{
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null)
						{
							listPlaylistCurrentIndex = listPlaylist.indexOf(currentItem);
							if (listPlaylistCurrentIndex == -1)
							{
								listPlaylistCurrentIndex = listPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							listPlaylistCurrentIndex = -1;
						}
					}
					if (listPlaylist.isValidIndex(listPlaylistCurrentIndex))
					{
						listPlaylist.setCurrentIndex(listPlaylistCurrentIndex);
					}
				}
				// Copied even when equals held, so the list always shows the service's state.
				listPlaylist.setPlayerState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(listPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * True only with a connected service, a shown playlist and isSameAs matching the two; the
	 * controls use it to choose between commanding the service and just moving the local
	 * selection.
	 */
	boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	static boolean shouldContinuePlayback()
	{
		return false;
	}

	static boolean supportAlphabeticalJumpList()
	{
		return false;
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String setWhat;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				setWhat = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				setWhat = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				setWhat = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return setWhat;
	}

	void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	static boolean disableSystemKeyGuard()
	{
		return true;
	}

	/**
	 * statusText is set even when no view exists, so the text survives into onSaveInstanceState
	 * and is re-shown by onCreate.
	 */
	final void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// No request code is handled here; every result goes to the superclass.
		switch (requestCode)
		{
			default:
			{
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat toggles; clicks on other ids do
	 * nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			switch (id)
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play always hands the local playlist to the service first, so it
						// switches the service to this list, starting at the playlist's current
						// index, or 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.refresh();
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio38390.this, audioService.getClass());
						int trackIndex;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						else
						{
							trackIndex = 0;
						}
						intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio38390.this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio38390.this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.prev:
				{
					// Prev and next command the service only when it holds this playlist;
					// otherwise they move the local selection and redraw the list without starting
					// playback.
					if (isPlayingPlaylist())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio38390.this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.movePrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio38390.this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.moveNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle_box:
				{
					PlayOrder mode = getPlaylistMode();
					// SEQUENTIAL becomes SHUFFLE; any other order becomes SEQUENTIAL.
					if (mode == PlayOrder.SEQUENTIAL)
					{
						setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat_box:
				{
					RepeatMode mode = getRepeatMode();
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
					// new mode.
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
						{
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the adapter position set in onCreateContextMenu and the group id holds the
	 * action; an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int position = item.getItemId();
		boolean handled = false;
		if (position != -1)
		{
			handled = true;
			int index = listOffset + position;
			int groupId = item.getGroupId();
			// Groups 1-4 set ringtone, notification sound, alarm sound and share; the rest act on playback and the cache
			switch (groupId)
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						// Builds a plain-text ACTION_SEND with the item's description; a missing
						// playlist or item shows a toast and starts nothing.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String itemDescription = describeItem(audioItem);
								if (itemDescription.length() == 0)
								{
									itemDescription = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null)
						{
							infoItem.getType().isLiveStream();
							// Stored for onPrepareDialog, which starts the info lookup when dialog
							// 3, the progress dialog, is prepared.
							trackInfoItem = infoItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(index);
						// Groups 11 and 12 download only downloadable, non-live items; 11 passes
						// true as the last download argument and AUTOPLAY true, 12 passes false.
						// Without a cache service the same request goes out as a DOWNLOAD intent.
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.getType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(cacheItem.getUri(), false, true);
							}
							else
							{
								final Intent downloadAndPlayIntent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadAndPlayIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", cacheItem.getUri());
								downloadAndPlayIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
								startService(downloadAndPlayIntent);
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.getType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(cacheItem.getUri(), false, false);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", cacheItem.getUri());
								downloadIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a cache service; there is no intent form.
					if (playlist != null && cacheService != null)
					{
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null)
						{
							cacheService.cancelDownload(cacheItem.getUri());
						}
					}
					break;
				}
				case 14:
				{
					// Groups 14 and 15 both start playback at the chosen index.
					playTrack(index);
					break;
				}
				case 15:
				{
					playTrack(index);
					break;
				}
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						boolean playingService = playlist.isSameAs(audioService.getPlaylist());
						// Pause (16) and stop (17) act only when the service holds this playlist
						// and the index is its current track; other rows are ignored.
						if (playingService && playlist.isCurrent(index))
						{
							audioService.refresh();
							audioService.setContinuePlayback(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio38390.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean playingService = playlist.isSameAs(audioService.getPlaylist());
						if (playingService && playlist.isCurrent(index))
						{
							audioService.refresh();
							audioService.setContinuePlayback(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio38390.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;
						boolean playingService = playlist.isSameAs(audioService.getPlaylist());
						// Rewind: the current track of a service playing this list seeks to 0, and
						// any track has its stored cache progress reset to 0 when a cache service
						// exists; the list redraws only if something changed.
						if (playingService && playlist.isCurrent(index))
						{
							audioService.refresh();
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null)
						{
							if (cacheService != null)
							{
								// Deletes directly through the cache service when present, else
								// through a DELETE intent.
								cacheService.deleteItem(cacheItem.getUri());
							}
							else
							{
								final Intent deleteIntent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", cacheItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the controls and action bar, restores track-info and menu state from the bundle, then
	 * picks the playlist source. When the manager is idle, an expandable playlist is loaded
	 * through it and any other is built at once from the resource arrays. When the manager is
	 * busy, its result arrives later by broadcast and only the flags and spinner are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with its own id, so lookups such as R.id.track_title
			// still work.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						trackTitle.setTextColor(android.graphics.Color.parseColor(MENU_TEXT_COLOR));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}

		// Buttons from the inflated controls stub all report to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Resolved only once per instance, since themeId starts at -1.
		if (themeId == -1)
		{
			themeId = UiHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			UiHelper.setupActionBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			UiHelper.applyTheme(this, ab, themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(), BACKGROUND_IMAGE_RESOURCE);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(BACKGROUND_FROSTING_COLOR);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info lookup or info dialog was active before recreation; it forces a
			// fresh load with max age 0 below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Cleared on every create, so no restored sync request survives recreation.
		syncPending = false;

		if (!Audio38390_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAgeMillis;
				// Ordinary starts accept a stored playlist up to 24 hours old; while track info is
				// shown or restored, age 0 is passed instead.
				if (!showingTrackInfo && !restoringTrackInfo)
				{
					maxAgeMillis = MILLISECS_BEFORE_RELOADING;
				}
				else
				{
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Playlist is not expandable, so use the data in resource arrays
				playlist = new PlaylistBuilder(this)
														.setId(Audio38390.PLAYLIST_ID)
														.setTracks(Audio38390.this, TRACK_FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID)
														.setLoadMode(PlaylistLoadMode.AUTOMATIC)
														.setPlayOrder(getPlaylistMode())
														.setRepeatMode(getRepeatMode())
														.setOwnerClassName(Audio38390.this.getClass().getName())
														.build();
				// The build is synchronous, so the list can be filled right away.
				refreshList(lv);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Chained assignment: with no saved state both flags take the expandability
				// result; with saved state they keep the restored values.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
			}
			// If the menu is not built yet, showRefreshSpinner only records the request in
			// progressPending.
			if (Audio38390_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this);

		ActivityHelper.setup(this);

		// Display rotation captured once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Adds entries only for a valid playlist index. Each item's id is the adapter position and its
	 * group id the action, as read back in onContextItemSelected; the ringtone entry also needs a
	 * phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int listIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem clickedItem = playlist.getItem(listIndex);

			if (clickedItem != null)
			{
				menu.setHeaderTitle(clickedItem.getTitle());
				// The info entry appears only when the row has an item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellRadio())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about box, 2 the track-info view and 3 an indeterminate progress dialog;
	 * onPrepareDialog fills 2 and starts the lookup for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case 0:
			{
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;
			}
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
																			.setTitle(R.string.track_info_dialog_title)
																			.setView(trackInfoView)
																			.setPositiveButton(android.R.string.ok,
																					new DialogOkListener(this))
																			.setOnCancelListener(
																					new DialogCancelListener(this));
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener(this));
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Inflates the list menu, then the default menu. The share provider gets an intent built now,
	 * so its text reflects the track at menu creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater optionsMenuInflater = getSupportMenuInflater();
		optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		optionsMenuInflater.inflate(R.menu.default_options_menu, menu);
		// Remembered so a spinner requested earlier, recorded in progressPending, can be shown
		// now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info lookup and drops references to the item, the service and the
	 * background drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A tap plays that row; negative indices are ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		int trackIndex = position + listOffset;
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Items not handled here go to UiHelper, then to the superclass. The shuffle items leave
	 * handled false after setting the order, so they also reach those handlers; repeat items count
	 * as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Stores scroll and track state first so refreshList can restore the position
				// after expanding.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share:
			{
				startActivity(createShareIntent());
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// Shows the no-current-track toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = UiHelper.handleOptionsItem(this, item);
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves list scroll and playback state each time the activity leaves the foreground, and
	 * clears retainingInstance.
	 */
	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each info field and hides its heading, rule and text when the value is
	 * empty; an empty title falls back to a no-title string. For dialog 3, starts a lookup chosen
	 * by item kind (live stream, asset file or remote URI), each reporting to a callback that
	 * holds the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String trackTitle = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackTitle = trackInfoTitle;
					}
					else
					{
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleView.setText(trackTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the runnable runs after the dialog's views are laid out.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem itemToGetInfoFor = trackInfoItem;
			if (itemToGetInfoFor != null)
			{
				if (itemToGetInfoFor.getType().isLiveStream())
				{
					trackInfoItem = itemToGetInfoFor;
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, itemToGetInfoFor);
					LiveStreamInfoTask trackInfoLoader = new LiveStreamInfoTask(trackInfoCallback);
					loadTask = trackInfoLoader;
					trackInfoLoader.execute(new String[]
					{ itemToGetInfoFor.getUri() });
				}
				else
				{
					trackInfoItem = itemToGetInfoFor;
					TrackInfoLoadCallback loadCallback = new TrackInfoLoadCallback(this, itemToGetInfoFor);
					if (itemToGetInfoFor.isAsset())
					{
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(loadCallback);
						loadTask = assetTrackInfoTask;
						try
						{
							String fileName = itemToGetInfoFor.getUri();
							// The asset path is folder/name; with no playlist the playlist id
							// serves as the folder, and an empty folder leaves the name alone.
							// Example: folder f and URI a.mp3 open f/a.mp3.
							String audioFolder = playlist != null ? playlist.getFolder() : PLAYLIST_ID;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								fileName = audioFolder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTrackInfoTask.execute(new AssetFileDescriptor[]
							{ fd });
						}
						catch (IOException e)
						{
							// A missing asset clears the lookup state and posts the error display
							// to the handler.
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new ShowErrorRunnable(this, itemToGetInfoFor));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(loadCallback);
						loadTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]
						{ itemToGetInfoFor.getUri() });
					}
				}
			}
			else
			{
				// With no item stored, a no-item notice is posted instead of starting a lookup.
				if (handler != null)
				{
					handler.post(new ShowNoItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				PlayOrder mode = getPlaylistMode();
				int menuItemId;
				if (mode == PlayOrder.SEQUENTIAL)
				{
					menuItemId = R.id.shuffle_mode_off;
				}
				else
				{
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = shuffleSubMenu.findItem(menuItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int menuItemId;
				switch (mode)
				{
					case OFF:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subItem = repeatSubMenu.findItem(menuItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, re-reads the manager's status: EXPANDED triggers a fresh expand,
	 * SAVED a load of a playlist up to 24 hours old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			PlaylistStatus plStatus = Audio38390_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (plStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(MILLISECS_BEFORE_RELOADING);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Kept for onResume, which applies it to the list once and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Set during configuration-change teardown and cleared by the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves list scroll, info-lookup and dialog state, the menu flags and the title under the keys
	 * onCreate reads back; the dialog's scroll offset is saved only while the info dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once, with bindRequested guarding a pending bind, registers the
	 * three receivers if none are registered, and refreshes the seek bar. Receivers live from here
	 * to onStop, so broadcasts reach only a started activity.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityHooks.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!bound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mellazo.anasid.afasy.audio.action.START", null, Audio38390.this, AudioService.class);
			intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter stateFilter = new IntentFilter("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio38390$AudioServiceReceiver(Audio38390.this);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, stateFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio38390$SetRingtoneReceiver(Audio38390.this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio38390$PlaylistManagerReceiver(Audio38390.this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * trackInfoTask, unbinds, unregisters the receivers and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio38390_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (bound || bindRequested)
		{
			unbindService(playerConnection);
			bound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are found again lazily; a null trackTitleView also makes updateSeekBar reload
		// the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean hasCellRadio()
	{
		// A missing TelephonyManager counts as having a radio; otherwise any phone type but NONE
		// does.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text (skipping the no-track string) plus the URI of a
	 * remote current item, then a description of the local current item, then the app title.
	 * Example: now-playing "A" with a remote item at u gives the listening_to text for "A", a
	 * space and u.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		if (audioService != null && audioService.hasTrack())
		{
			String itemTitle = audioService.getNowPlayingText();
			if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, itemTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareText = describeItem(playlist.getCurrentItem());
		}
		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * With the refresh item present, shows the progress action view and clears the pending flag;
	 * otherwise only records the request for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Looks the seek bar up if needed and zeroes it and the current-time label.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also clears progressPending, so a deferred request is not shown later.
	 */
	final void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Re-finds the seek bar on every call and enables it only while the service holds this
	 * playlist. With a track, max becomes the duration and progress and labels the position, with
	 * 0:00 for -1 values, and while playing seekUpdater is scheduled after 1000 ms. It also
	 * attaches a new seek listener and sets the play/pause buttons.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1)
					{
						setTotalTime(formatTime(trackDuration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// One delayed post per call; any repeat depends on what seekUpdater does
						// when it runs.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Posted on the seek bar by updateSeekBar one second after the position is drawn.
	 */
	Runnable seekUpdater = new SeekUpdater(this);

	/**
	 * Stores the first visible row and its top offset, e.g. row 12 with 30 px scrolled off gives
	 * index 12 and top -30, which refreshList restores with setSelectionFromTop. With a playlist
	 * it also stores the player state name and current index.
	 */
	private void savePlaybackPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt(PREF_LIST_POSITION, index);
				prefsEditor.putInt(PREF_LIST_TOP, top);

				if (playlist != null)
				{
					prefsEditor.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
					prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}

	/**
	 * The playlist goes to the manager through a static setter before SAVE starts, since the
	 * intent carries only the file name.
	 */
	final void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.action.SAVE", null, Audio38390.this,
				Audio38390_PlaylistManager.class);
		saveIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", FILENAME);
		Audio38390_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	void startAutoHide()
	{
		if (autoHideController != null)
		{
			autoHideController.start();
		}
	}

	/**
	 * Builds a playlist with the id and current modes but no tracks set, hands it to the manager
	 * and asks it to fill it from the four resource arrays and save afterwards. The spinner stays
	 * until the receiver hears PLAYLIST_EXPANDED or an expand error.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38390.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio38390_PlaylistManager.class);
		Playlist builderPlaylist = new PlaylistBuilder(this)
															.setId(PLAYLIST_ID)
															.setLoadMode(PlaylistLoadMode.AUTOMATIC)
															.setPlayOrder(getPlaylistMode())
															.setRepeatMode(getRepeatMode()).setOwnerClassName(Audio38390.this.getClass().getName())
															.build();
		if (builderPlaylist != null)
		{
			Audio38390_PlaylistManager.setPlaylist(builderPlaylist);
			intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
			intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
			intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
			intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
			intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", FILENAME);
			intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshSpinner();
		}
		else
		{
			// If building fails, the user is told and the current list is redrawn.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	void refreshModeIcons()
	{
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Reads the stored name, defaulting to OFF; valueOf throws on an unknown name. Because a
	 * stored or default name never parses to null, the playlist and service fallbacks run only
	 * when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL; the fallbacks run only when no
	 * preferences object is returned.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			mode = PlayOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlayOrder();
			}
			else
			{
				mode = PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Acts only once currentTimeView has been found, e.g. after setCurrentTime or the receivers
	 * have looked it up.
	 */
	void showTimeControls()
	{
		if (autoHideController != null && currentTimeView != null)
		{
			autoHideController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}

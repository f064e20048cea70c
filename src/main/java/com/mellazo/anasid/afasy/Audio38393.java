/*
 * Shows a list of audio tracks and drives a bound playback service from it, sending play, pause,
 * stop, previous and next as start-service intents and redrawing the seek bar, title, play/pause
 * buttons and shuffle/repeat indicators from the broadcasts the service sends back. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * a playlist manager service whose broadcasts replace the activity's playlist and sync it into the
 * player service. onStart binds the player and registers the receivers, and onStop undoes both.
 * Long-press actions, track-info fetching and preference-backed shuffle and repeat modes all share
 * the same playlist and service fields.
 */
package com.mellazo.anasid.afasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * Registered as the click listener for the play, pause, previous and next buttons and the shuffle
 * and repeat indicator boxes in onCreate; every handler below reads the shared playlist and
 * audioService fields, which stay null until the playlist is built or loaded and until the player
 * service connects.
 */
public class Audio38393 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Context menu group ids: onContextItemSelected switches on the group id to pick the action,
	 * while the item id carries the list row position, so each value here must stay distinct from
	 * the others.
	 */
	private static final int CM_SET_RINGTONE = 1;
	private static final int CM_SET_NOTIFICATION_SOUND = 2;
	private static final int CM_SET_ALARM_SOUND = 3;
	private static final int CM_SHARE = 4;
	private static final int CM_TRACK_INFO = 6;
	private static final int CM_PLAY_AUDIO_CACHE = 11;
	private static final int CM_DOWNLOAD_AUDIO_CACHE = 12;
	private static final int CM_CANCEL_AUDIO_CACHE = 13;
	private static final int CM_PLAY = 14;
	private static final int CM_SELECT = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_RESTART = 18;
	private static final int CM_DELETE_AUDIO_CACHE = 19;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog;
	 * DIALOG_GETTING_INFO is the progress dialog shown while a track-info task runs and
	 * DIALOG_TRACK_INFO shows its result.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Sent as the maximum age in milliseconds of the saved playlist file when loading it; 86400000
	 * ms is 24 hours. onCreate passes 0 instead while a track-info dialog is being restored.
	 */
	private static final long PLAYLIST_EXPIRATION_TIME = 86400000L;

	/**
	 * Preferences file holding the shuffle and repeat modes as enum names; getPlaylistMode and
	 * getRepeatMode read them back with valueOf on every call, so the stored strings must match
	 * the enum constants.
	 */
	private static final String PREFS_AUDIO_ACTIVITY = "com.mellazo.anasid.afasy.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys for onSaveInstanceState; onCreate reads all of them except BUNDLE_LIST_POSITION, which
	 * onRestoreInstanceState reads into listState.
	 */
	private static final String BUNDLE_LIST_POSITION = "listState";
	private static final String BUNDLE_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_GETTING_INFO = "GettingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_LIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it once, and the action bar
	 * update and share-text fallback reuse it.
	 */
	int themeId = -1;
	private ImageView backgroundImage;
	/**
	 * Kept only when refreshNeeded is true as the options menu is built; while it is null,
	 * showRefreshProgress can only record refreshInProgress so that onCreateOptionsMenu attaches
	 * the spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	/**
	 * refreshNeeded keeps the refresh menu item, refreshInProgress marks an expansion whose
	 * spinner could not be shown yet, and playlistIsExpandable selects the playlist manager path;
	 * all three survive recreation through the saved bundle.
	 */
	private boolean refreshNeeded;
	private boolean refreshInProgress;
	private boolean playlistIsExpandable;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * ListView state from the saved bundle, applied once in onResume and then cleared so a later
	 * resume does not jump back.
	 */
	private Parcelable listState;
	/**
	 * Added to every list row position before it is used as a playlist index, in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;
	/**
	 * When true, the first track is played as soon as both the playlist and the service are ready,
	 * either in refreshList or in the player connection, and the flag is then cleared.
	 */
	boolean startFirstTrack;
	private int lastRotation = -1;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog to fill the
	 * sections and by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text of the track-info dialog, filled by the info callbacks and saved in the bundle so the
	 * dialog can be refilled after recreation; an empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, non-null while the progress dialog is up; it is saved as a
	 * parcelable, and onCreate treats its presence as a fetch in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask2 trackInfoTask;
	boolean showingTrackInfo;
	AudioCacheStore cacheStore;
	private AsyncTask<?, ?, ?> loadTask;
	AudioCacheService audioCacheService;
	/**
	 * Flipped by AutoHideListener on each run to alternate the elapsed-time visibility.
	 */
	boolean blinkShowsTime = false;

	/**
	 * Last text given to setTrackTitle, saved in the bundle and compared against the no-track
	 * string by the service receiver.
	 */
	String statusText;
	Playlist playlist;
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a pending connection; serviceBound is
	 * set by the connection callback.
	 */
	boolean cacheServiceBound;
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private static boolean enabled = true;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Main-thread handler used to post the fallback runnables so they run after onPrepareDialog
	 * has returned.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new PlaylistServiceConnection(this);
	
	/**
	 * Started when playback pauses so the elapsed time blinks through AutoHideListener, and
	 * stopped by showTimeControls in the other states.
	 */
	AutoHideController autoHideController = new AutoHideController(new AutoHideListener(this));
	/**
	 * Posted on the seek bar with a 1000 ms delay while playing; it reposts itself until the
	 * service stops playing.
	 */
	Runnable seekUpdater = new SeekUpdater(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share text for one item: the title, then the non-empty artist, album and year in
	 * parentheses, then the URI for remote items. For example title Song, artist A, no album, year
	 * 1999 gives Song (A, 1999). Without a title only the URI is used, and a null item gives an
	 * empty text; the result is always passed through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parenthesis opens only when at least one detail is present, and the branches
				// keep commas between present parts only, in the fixed order artist, album, year.
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				
				// Remote items also get their URI appended after a space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			}
			else {
				// With no title the URI stands alone, and no details or remote suffix are added.
				String trackFile = item.getUri();
				if (trackFile != null && trackFile.length() > 0) {
					text = item.getUri();
				}
				else {
					text = "";
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onBackPressed() {
		// The hooks run before the framework handles the back press, which may finish the
		// activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Each transport button becomes an intent whose action comes from the bound service and which
	 * targets the service's own class, delivered with startService; with no connected service,
	 * play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service first receives this activity's playlist, so the TRACK_INDEX
					// extra refers to it; without a playlist the index falls back to 0. The player
					// type extra carries the same value 0 that onStart sends when binding.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					startIntent.putExtra(
							"com.mellazo.anasid.afasy.extra.TRACK_INDEX",
							(playlist != null ? 
									playlist.getCurrentIndex() : 0));
					startIntent.putExtra(
							"com.mellazo.anasid.afasy.extra.PLAYER_TYPE",
							0);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local playlist's current index moves and the list
				// redraws to show it, and nothing starts playing.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.movePrevious();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this playlist,
				// otherwise the local playlist moves forward with a manual reason and the list
				// redraws.
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.moveNext(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// The toggle is decided by the stored mode from preferences, not by the playlist's
				// own order.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the
				// new mode; the stored mode decides the current step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context menus use the platform MenuItem rather than the action bar library's. The item id
	 * holds the row position, which gets listOffset added to become a playlist index; -1 means no
	 * row. Every known group marks the item handled even when its permission flag refuses the
	 * action, so only unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			index = listOffset + index;
			Intent intent = null;
			String text = null;
			switch (item.getGroupId()) {
				case CM_SET_RINGTONE:
					if (ringtoneAllowed) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				case CM_SET_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				case CM_SET_ALARM_SOUND:
					if (alarmAllowed) {
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				// Share builds a plain-text send intent from describeItem and starts it only when
				// the item was found; a missing playlist or item shows a toast instead.
				case CM_SHARE:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								text = describeItem(audioItem);
								// Falls back to the app title when the description came out empty.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
											UiHelper.getAppTitle(Audio38393.this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case CM_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Both kinds of item only record the item and show the progress
							// dialog; onPrepareDialog for DIALOG_GETTING_INFO then chooses and
							// starts the fetch task from pendingTrackInfoItem.
							if (audioItem.getType().isLiveStream()) {
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_INFO);
							}
							else {
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_INFO);
							}
						}
					}
					handled = true;
					break;
				// Caching applies only to downloadable items that are not live streams. A bound
				// cache service is called directly; otherwise the cache service is started with a
				// DOWNLOAD intent carrying the URI. This case sends AUTOPLAY true and true as the
				// last download argument, while CM_DOWNLOAD_AUDIO_CACHE sends false for both.
				case CM_PLAY_AUDIO_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
									false, true);
							}
							else {
								Intent audioCacheIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI",
										audioItem.getUri());
								audioCacheIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
								startService(audioCacheIntent);
							}
						}
					}
					handled = true;
					break;
				case CM_DOWNLOAD_AUDIO_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
									false, false);
							}
							else {
								Intent audioCacheIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI",
										audioItem.getUri());
								audioCacheIntent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
								startService(audioCacheIntent);
							}
						}
					}
					handled = true;
					break;
				case CM_CANCEL_AUDIO_CACHE:
					// Cancelling needs the bound cache service; there is no intent path for it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					handled = true;
					break;
				// Play and select both start the chosen track through playTrack.
				case CM_PLAY:
					playTrack(index);
					handled = true;
					break;
				case CM_SELECT:
					playTrack(index);
					handled = true;
					break;
				case CM_PAUSE:
					// Pause and stop act only when the row is the current track of the same
					// playlist the service holds; continue-playback is switched off before the
					// intent is sent.
					if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setContinuePlayback(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, Audio38393.this,
								audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				case CM_STOP:
					if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(index)) {
						audioService.refresh();
						audioService.setContinuePlayback(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, Audio38393.this,
								audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				// Restart seeks the service to 0 when the row is the current track being played,
				// and clears the cached progress for the row's URI when the cache service is
				// bound. Only when one of these happened does the list redraw so the rows reflect
				// the change.
				case CM_RESTART:
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(index)) {
							audioService.refresh();
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							progressReset = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							progressReset = true;
						}
						if (progressReset) {
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletion goes to the bound cache service directly, or through a DELETE intent
				// carrying the URI when it is not bound.
				case CM_DELETE_AUDIO_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else {
								Intent audioCacheIntent = new Intent(
									"com.mellazo.anasid.afasy.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI",
									audioItem.getUri());
								startService(audioCacheIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order matters here: the layout and its controls stub are inflated before the buttons are
	 * looked up, the saved bundle is read before the playlist is chosen, and the playlist is
	 * either built at once or arrives later through the manager broadcasts registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated controls with their own ids, so the lookups of the play,
			// pause, previous, next and indicator views below find them.
			stub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitleView = (TextView)musicControlsView.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						int color = Color.parseColor("#bebebe");
						trackTitleView.setTextColor(color);
					}
					catch (IllegalArgumentException e) {
						// Keep the default text colour.
					}
				}
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them on every state change.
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
		View shuffleMode = findViewById(R.id.indicator_shuffle_box);
		if (shuffleMode != null) {
			shuffleMode.setOnClickListener(this);
		}
		View repeatMode = findViewById(R.id.indicator_repeat_box);
		if (repeatMode != null) {
			repeatMode.setOnClickListener(this);
		}
		
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			UiHelper.setupActionBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			UiHelper.applyTheme(this, ab, themeId);
		}

		ListView list = getListView();
		// Long presses on rows now reach onCreateContextMenu.
		registerForContextMenu(list);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio38393_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// A track-info dialog that was showing or being fetched when the activity was destroyed
		// sets gettingTrackInfo, which makes the playlist load below pass a maximum age of 0
		// instead of one day.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO);
			if (showingTrackInfo) {
				gettingTrackInfo = true;
			}
			pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_INFO);
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// Restores the title text before the service is bound, so it shows at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(BUNDLE_REFRESH_IN_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
			playlistIsExpandable = savedInstanceState.getBoolean(BUNDLE_LIST_EXPANDABLE);
		}

		startFirstTrack = false;
		// When the manager is not already loading, the resource arrays decide whether the playlist
		// is expandable. Expandable playlists are requested from the manager and arrive later
		// through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; others are built here and shown at once.
		if (!Audio38393_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Audio38393_track_types,
				R.array.Audio38393_track_files);
			if (playlistIsExpandable) {
				refreshNeeded = true;
				long expirationTime = ((showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_EXPIRATION_TIME);
				loadPlaylistFile(expirationTime);
			}
			else {
				// The fixed playlist id, the track arrays and the stored shuffle and repeat modes
				// define the non-expandable playlist; expandPlaylist uses the same id.
				PlaylistBuilder builder =  new PlaylistBuilder(this)
					.setId("Audio38393/playlist_336467_217760_38393")
					.setTracks(this,
						R.array.Audio38393_track_files,
						R.array.Audio38393_track_titles,
						R.array.Audio38393_track_descriptions,
						R.array.Audio38393_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClassName(getClass().getName());
				playlist = builder.build();
				refreshList(list);
			}
		}
		else {
			// A load is already running, so no new request is sent. On a fresh start the
			// expandable flag is worked out again, since no bundle restored it, and if the manager
			// is expanding the refresh spinner is requested.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio38393_track_types,
					R.array.Audio38393_track_files);
				refreshNeeded = playlistIsExpandable;
			}
			if (Audio38393_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Allow adjustment of volume when the music stream is played.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this);
		ActivityHelper.setup(this);
		
		// Records the current rotation of the default display, when one is returned.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Menu items use the raw row position as their item id because onContextItemSelected adds
	 * listOffset again. A valid index is required; the track-info item also needs an actual item,
	 * the ringtone item needs telephony, and each sound and share item needs its permission flag.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					String text = audioItem.getTitle();
					menu.setHeaderTitle(text);
					menu.add(CM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
	
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(CM_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(CM_SET_NOTIFICATION_SOUND, info.position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(CM_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(CM_SHARE, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The framework keeps each created dialog until removeDialog; the info callbacks remove
	 * DIALOG_GETTING_INFO after every fetch, so it is created fresh each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent since the alert dialog hosts it, and kept in trackInfoView
			// for onPrepareDialog and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
			.setOnCancelListener(new TrackInfoCancelListener(this))
			.create();
			break;
		case DIALOG_GETTING_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new GettingInfoCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share provider's intent is built once when the menu is created, so it reflects the track
	 * playing at that moment. The refresh item stays only while refreshNeeded is true, and a
	 * refresh that started before the menu existed gets its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (actionProvider != null) {
					// The history file name and share intent are set through the provider's own
					// methods.
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled and the service reference dropped; the background
		// drawables are cleared so the view no longer holds the image.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row positions become playlist indexes by adding listOffset; negative results are
		// ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shuffle cases leave handled false, so they still fall through to UiHelper and the
	 * superclass; the repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first so refreshList can restore it once the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent sendIntent = buildShareIntent();
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			handled = UiHelper.handleOptionsItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Stores the list scroll position, player state and current track in the activity
		// preferences while the list view still exists.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, each optional section (artist, album, year, stream status,
	 * description) has a heading, a line and a text that are shown together when its field is
	 * non-empty and hidden together otherwise; the title falls back to a no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						}
						else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
	
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
	
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
	
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
	
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
	
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// Posting waits until the scroll view has been laid out, so the saved
							// offset can be applied.
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new ScrollToEndRunnable(this, sv));
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			} 
		}
		else if (id == DIALOG_GETTING_INFO) {
			// Starts the fetch for pendingTrackInfoItem: live streams get a LiveStreamInfoTask
			// with the URI, assets an AssetTrackInfoTask with an opened asset descriptor, and
			// everything else a RemoteTrackInfoTask with the URI. The task is kept in
			// trackInfoTask so cancelling the dialog or destroying the activity can stop it.
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					pendingTrackInfoItem = audioItem;
					LiveStreamCallback callback = new LiveStreamCallback(this, audioItem);
					LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.getUri());
				}
				else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String trackFile = audioItem.getUri();
							// Without a playlist the folder falls back to the playlist id. For
							// folder Music and file a.mp3 the asset path is Music/a.mp3; a null or
							// empty folder leaves the file name alone.
							String folder = playlist != null ? playlist.getFolder() : "Audio38393/playlist_336467_217760_38393";
							String assetPath = (
									folder == null || "".equals(folder) ? trackFile :
										folder + "/" + trackFile);
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						}
						catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// dialog built from the item alone is posted to run after this prepare
							// call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new FailedTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is closed through a posted runnable.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Each time the menu is shown, the sub-menu items matching the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int menuItemId = (getPlaylistMode() == PlayOrder.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatModeMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status asks for a new
		// expansion and a SAVED one reloads the file with the one-day age; any other status
		// changes nothing.
		if (playlistIsExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio38393_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_EXPIRATION_TIME);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved list state is only applied in onResume.
		listState = savedInstanceState.getParcelable(BUNDLE_LIST_POSITION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, then cleared so the next resume keeps the current scroll.
		if (listState != null) {
			ListView list = getListView();
			list.onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListView list = getListView();
		// The list state is also kept in listState, which onResume applies if the activity resumes
		// without being recreated.
		listState = list.onSaveInstanceState();
		outState.putParcelable(BUNDLE_LIST_POSITION, listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_INFO, pendingTrackInfoItem);
		}
		outState.putBoolean(BUNDLE_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(BUNDLE_LIST_EXPANDABLE, playlistIsExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	/**
	 * Binding and each receiver registration are guarded by a flag or a null field, so they happen
	 * once per start and are undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound with BIND_AUTO_CREATE; the connection callback later fills
		// audioService and serviceBound.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioServiceIntent = new Intent("com.mellazo.anasid.afasy.audio.action.START",
					null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE",
					0);
			bindService(audioServiceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts for state, now-playing text, position, track changes and errors,
		// handled by AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager broadcasts carry the outcome of the LOAD, EXPAND and SAVE requests.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar with whatever service is already connected; a new connection
		// refreshes it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistIsExpandable && !Audio38393_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Any playlist load task is cancelled with interruption allowed.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// A pending bind is unbound too, so a connection requested in onStart never outlives the
		// stop.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Receivers are unregistered and nulled so the next onStart registers fresh ones.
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
		// Cached views are dropped so setTrackTitle and updateSeekBar look them up again; a null
		// title view also makes updateSeekBar refresh the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item found, not a
	 * live stream, and telephony present for ringtones; only then is SetRingtoneService started
	 * with the item, the playlist folder and the RingtoneManager type. Every refusal shows a long
	 * toast.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM",
							audioItem);
						ringtoneIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
						ringtoneIntent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE",
							type);
						startService(ringtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(
					R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(
					R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(
					R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * A missing telephony manager counts as having telephony; only a phone type of NONE returns
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text priority: the service's now-playing text when it has a track and the text is not
	 * the no-track string, plus the URI of a remote current item; else describeItem for the local
	 * current item; else the app title. The service branch is taken even when the service plays
	 * another playlist.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Sends the file name and expirationTime as maximum age to the manager's LOAD action; the
	 * answer comes back as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist. The file name matches the one in savePlaylist and expandPlaylist.
	 */
	private void loadPlaylistFile(long expirationTime) {
		final String PLAYLIST_FILE = "Audio38393_playlist.json";
		Intent playlistIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38393.PlaylistManager.action.LOAD", null,
				this, Audio38393_PlaylistManager.class);
		playlistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		playlistIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expirationTime);
		startService(playlistIntent);
	}

	/**
	 * The adapter is created on the first call and only given the new playlist afterwards. The
	 * list then scrolls to the row and offset saved by saveListPosition, and startFirstTrack plays
	 * track 0 when the service is idle, or stopped on a different playlist, because && binds
	 * tighter than ||.
	 */
	private void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(Audio38393.this,
						playlist, R.layout.audio_list_row_audio38393);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Missing values of 0 put the list at its first row.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (startFirstTrack && playlist != null && audioService != null) {
				boolean currentAudio = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() || audioService.isStopped() && !currentAudio) {
					playTrack(0);
				}
				startFirstTrack = false;
			}
		}
	}

	/**
	 * The index is used both for the playlist and as an adapter position, so the adapter must
	 * already be set, as refreshList does. The service gets this playlist and a play intent with
	 * TRACK_INDEX; the title view is dropped so the next updateSeekBar refreshes the title. If the
	 * service is not bound, the same intent binds it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		// Nothing is sent when the adapter has no item there or the service is not connected,
		// though the playlist's current index has already moved.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setContinuePlayback(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			startIntent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX",
					index);
			startService(startIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands appPlaylist to the service while carrying over its position. A service playlist that
	 * is a different list returns at once and is kept. For the same list, the service playlist's
	 * current index is used unless it is -1 or points at another item than the service's current
	 * one; then the app playlist is searched by item and then by URI, so if the service plays the
	 * track at app index 5, index 5 becomes current.
	 */
	private static void syncPlaylist(Audio38393 activity, Playlist appPlaylist) {
		if (activity.audioService != null && appPlaylist != null) {
			Playlist audioPlaylist = activity.audioService.getPlaylist();
			if (audioPlaylist != null) {
				if (!audioPlaylist.equals(activity.playlist)) {
					if (!audioPlaylist.isSameAs(appPlaylist)) {
						return;
					}

					//	The current track in the service may not be the same
					//	as the current track in the app's playlist.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(currentIndex),
							activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = appPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = appPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
		
					// An invalid or -1 index leaves the app playlist's current index as it was.
					if (appPlaylist.isValidIndex(currentIndex)) {
						appPlaylist.setCurrentIndex(currentIndex);
					}
				}
				appPlaylist.setPlayerState(activity.audioService.getState());
			}
			// Also reached when the service holds no playlist, which then simply receives the app
			// playlist.
			activity.audioService.setPlaylist(appPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Only progress and elapsed time are reset; the maximum and total time stay.
		setCurrentTimeText("0:00");
	}

	/**
	 * The seek bar is looked up on each call because onStop clears it. It is enabled only while
	 * the service plays this playlist; the duration becomes the maximum, a -1 position or duration
	 * shows 0:00, and when playing seekUpdater is scheduled a second later. The listener is
	 * reattached and the play/pause buttons updated every time.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				boolean seekable = audioService.hasTrack();
				if (seekable) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// seekUpdater reposts itself while playing, so this only starts the chain.
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				seekBar.setEnabled(false);
			}			
		}
	}

	/**
	 * Builds a playlist without tracks, with the same id and the stored modes, registers it with
	 * the manager through setCurrentPlaylist, then sends the resource array ids and file name with
	 * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with
	 * ERROR_EXPANDING; both hide the spinner.
	 */
	final void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38393.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio38393_PlaylistManager.class);

		PlaylistBuilder builder =  new PlaylistBuilder(this)
			.setId("Audio38393/playlist_336467_217760_38393")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClassName(getClass().getName());
		Playlist expandedPlaylist = builder.build();
		if (expandedPlaylist != null) {
			Audio38393_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			playlistIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio38393_track_files);
			playlistIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio38393_track_titles);
			playlistIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio38393_track_descriptions);
			playlistIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio38393_track_types);
			playlistIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME",
					"Audio38393_playlist.json");
			playlistIntent.putExtra(
					"com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(playlistIntent);
			showRefreshProgress();
		}
		else {
			// When no playlist could be built, the list is redrawn with the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the service holds
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}			
		}
	}

	/**
	 * The local playlist is reshuffled when shuffle is chosen. The service playlist gets the same
	 * order and is shuffled too only when it is not equal to the local one, so a shared list is
	 * not shuffled twice. The mode name is committed to preferences and a toast shows only for
	 * non-empty text.
	 */
	private void setShuffleMode(PlayOrder mode, String statusText) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				boolean same = false;
				if (playlist != null) {
					if (audioPlaylist.equals(playlist)) {
						same = true;
					}
				}
				if (!same) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Applied to both the service and the local playlist when present, then stored so
	 * getRepeatMode returns it.
	 */
	private void setRepeatMode(RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
	 * that matches no constant. The playlist, service and OFF fallbacks apply only when the
	 * preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = PlayOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off image.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Each repeat mode has its own image; an unmatched mode shows repeat-off.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * One toast is reused, so a quick series of mode changes replaces its text instead of queueing
	 * toasts.
	 */
	private void showToast(String statusText) {
		if (statusText != null && statusText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio38393.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * True only when the service holds a playlist that is the same as this one; most UI updates
	 * and service commands are gated on it.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
	}

	// Stops the progress controller and makes the elapsed time visible again.
	private void showTimeControls() {
		// Does nothing until currentTimeView has been looked up.
		if (autoHideController != null && currentTimeView != null) {
			autoHideController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blinking used for the paused state.
	 */
	private void resetProgressController() {
		if (autoHideController != null) {
			autoHideController.start();
		}
	}

	/**
	 * False while the cache service is unbound or the URI is empty; otherwise checks that a file
	 * exists at the path the service gives.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent, so it is in place when the request is handled.
	 */
	final void savePlaylist() {
		final String PLAYLIST_FILE = "Audio38393_playlist.json";
		Intent playlistIntent = new Intent(
				"com.mellazo.anasid.afasy.Audio38393.PlaylistManager.action.SAVE", null,
				this, Audio38393_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		Audio38393_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * If the refresh item exists the spinner goes in at once; otherwise refreshInProgress is set
	 * so onCreateOptionsMenu adds it when the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Stores the first visible row and its top offset for refreshList's setSelectionFromTop. For
	 * example, row 12 scrolled 30 pixels above the top stores listIndex 12 and listTop -30. Player
	 * state and current track are added when a playlist exists.
	 */
	private void saveListPosition() {
		ListView list = getListView();
		int location = list.getFirstVisiblePosition();
		View v = list.getChildAt(0);
		int locationTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", location);
				editor.putInt("listTop", locationTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio38393 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}	

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so events for other
	 * playlists leave the screen alone.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Audio38393 activity;

		public AudioServiceReceiver(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingPlaylist()) {
				if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra(
							"com.mellazo.anasid.afasy.extra.STATE");
					intent.getIntExtra(
							"com.mellazo.anasid.afasy.extra.PLAYER_TYPE",
							0);
					// valueOf throws if the state extra is missing or names no constant.
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new title and the pause button and resets the
						// position to 0:00.
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							activity.showTimeControls();
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTimeText("0:00");
							break;
						case Playing:
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
							activity.showTimeControls();
							break;
						case Paused:
							activity.updatePlayPauseButtons(false);
							activity.resetProgressController();
							break;
						// Stopped resets the seek bar and blanks the title unless it already shows
						// the no-track text.
						case Stopped:
							activity.resetSeekBar();
							activity.updatePlayPauseButtons(false);
							activity.showTimeControls();
							if (activity.statusText != null
									&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// The list redraws after every state change so the rows reflect the new state.
					BaseAdapter listAdapter = (BaseAdapter) activity
							.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates need a cached seek bar; a missing extra counts as 0.
					if (activity.seekBar != null) {
						int position = intent
								.getIntExtra(
								"com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						activity.setCurrentTimeText(text);
					}
				}
				else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra(
							"com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");
	
					// Empty text shows the no-track string; while the service is stopped, other
					// text is replaced by a blank title unless no-track is already shown.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					}
					else if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
					activity.setTrackTitle(text);
				}
				else if ("com.mellazo.anasid.afasy.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra(
							"com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
					// Errors replace the title with the message when one is sent.
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}		
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio38393 activity;

		public PlaylistManagerReceiver(Audio38393 activity) {
			this.activity = activity;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList is decided before the playlist is replaced: true when the service holds
				// no playlist or one that is the same as the old one.
				boolean sameList = false;
				if (activity.audioService != null && (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
					sameList = true;
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				Playlist appPlaylist = Audio38393_PlaylistManager.getCurrentPlaylist();
				if (appPlaylist != null) {
					// The loaded playlist takes the stored repeat and shuffle modes, is synced
					// into the service, shown and saved; a service that held the old list is given
					// the new one.
					activity.playlist = appPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					syncPlaylist(activity, activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					activity.savePlaylist();
					if (sameList) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateSeekBar();
					// A paused service on this playlist starts the blinking time.
					if ((activity.audioService != null && activity.isPlayingPlaylist())
							&& activity.audioService.getState() == PlayerState.Paused) {
						activity.resetProgressController();
					}
				}
			}
			else if ("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist that could not be loaded is expanded instead.
				activity.expandPlaylist();
			}
			else if ("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, without saving or updating the seek bar; the spinner is
				// hidden even when the manager returned no playlist.
				boolean sameList = false;
				if (activity.audioService != null && (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSameAs(activity.playlist))) {
					sameList = true;
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				Playlist appPlaylist = Audio38393_PlaylistManager.getCurrentPlaylist();
				if (appPlaylist != null) {
					activity.playlist = appPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					syncPlaylist(activity, activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (sameList) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			}
			else if ("com.mellazo.anasid.afasy.Audio38393.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");
				// valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
				// spinner.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio38393 activity;

		public SetRingtoneReceiver(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// The continue-playback flag handed to the service after a playlist hand-over.
	static boolean shouldContinuePlayback() {
		return false;
	}

	static final class PlayerServiceConnection implements ServiceConnection {
		final Audio38393 activity;

		PlayerServiceConnection(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioService must be set before updateSeekBar, which reads it.
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			activity.serviceBound = true;
			activity.updateSeekBar();
			if (activity.audioService.getState() == PlayerState.Paused) {
				activity.resetProgressController();
			}
			if (activity.playlist != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// A null or empty service playlist receives ours; the same one is adopted.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
					activity.audioService.setContinuePlayback(shouldContinuePlayback());
				}
				else if (activity.playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's object makes the activity and service share one
					// playlist instance, and the adapter is switched to it.
					activity.playlist = servicePlaylist;
					activity.audioService.refresh();
					activity.audioService.setContinuePlayback(shouldContinuePlayback());
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A service holding another non-empty playlist keeps it; the first track is only
				// started here when startFirstTrack asks for it.
				if (activity.startFirstTrack) {
					activity.playTrack(0);
					activity.startFirstTrack = false;
				}
			}
			// Indicators are drawn from the stored modes whether or not a playlist exists.
			activity.updateShuffleIndicator(activity.getPlaylistMode());
			activity.updateRepeatIndicator(activity.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference.
			activity.serviceBound = false;
		}
	}

	/**
	 * Connection for the cache service; on connect it stores the service and queues loading of its
	 * cache file.
	 */
	static final class PlaylistServiceConnection implements ServiceConnection {
		final Audio38393 activity;

		PlaylistServiceConnection(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			activity.cacheServiceBound = true;
			activity.audioCacheService.queueCacheLoad("Audio38393_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheServiceBound = false;
			activity.cacheStore = null;
		}
	}

	// Toggles the elapsed time on each run to make it blink.
	static final class AutoHideListener implements Runnable {
		final Audio38393 activity;

		AutoHideListener(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Example: with blinkShowsTime false the time becomes invisible and the flag turns
			// true, so the next run shows it again.
			if (activity.currentTimeView != null) {
				activity.currentTimeView.setVisibility(activity.blinkShowsTime ? View.VISIBLE : View.INVISIBLE);
				activity.blinkShowsTime = !activity.blinkShowsTime;
			}
		}
	}

	// Pushes the service position into the seek bar and time once a second while playing.
	static final class SeekUpdater implements Runnable {
		final Audio38393 activity;

		SeekUpdater(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.audioService != null && activity.seekBar != null) {
				// A -1 position shows 0:00; the runnable reposts itself only while the service is
				// playing, so the chain ends on pause or stop.
				int time = activity.audioService.getPosition();
				activity.seekBar.setProgress(time);
				activity.setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.seekUpdater, 1000);
				}
			}
		}
	}

	// Seeks only for user drags; the time follows the dragged position.
	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Audio38393 activity;

		SeekBarListener(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Updates made by code arrive with fromUser false and are skipped. The time text
			// follows the drag even when the service plays another playlist, but only this
			// playlist's playback is sought.
			if (fromUser && activity.audioService != null) {
				if (activity.isPlayingPlaylist()) {
					activity.audioService.seekTo(progress);
				}
				activity.setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}

	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		final Audio38393 activity;

		TrackInfoOkListener(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the flag means the saved bundle no longer records the dialog as showing.
			activity.showingTrackInfo = false;
		}
	}

	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Audio38393 activity;

		TrackInfoCancelListener(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Dismissing with back clears the flag just as OK does.
			activity.showingTrackInfo = false;
		}
	}

	// Cancelling the progress dialog also cancels the info task.
	static final class GettingInfoCancelListener implements DialogInterface.OnCancelListener {
		final Audio38393 activity;

		GettingInfoCancelListener(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Acts only while a task is recorded; the dialog is removed so the next showDialog
			// creates a fresh one.
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.pendingTrackInfoItem = null;
				activity.trackInfoTask = null;
				activity.removeDialog(DIALOG_GETTING_INFO);
			}
		}
	}

	// Restores the saved scroll offset of the info view once it is laid out.
	static final class ScrollToEndRunnable implements Runnable {
		final Audio38393 activity;
		final ScrollView scrollView;

		ScrollToEndRunnable(Audio38393 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	// Builds the stream info text from the stream's status and shows the info dialog.
	static final class LiveStreamCallback implements MetadataListener2 {
		final Audio38393 activity;
		final AudioItem item;

		LiveStreamCallback(Audio38393 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(MetadataInfo info) {
			// The progress dialog is removed before the info dialog is shown.
			activity.removeDialog(DIALOG_GETTING_INFO);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
			// info is compared by identity with the shared empty instance; for a null or empty
			// result only the item title and description appear. A song title goes below the item
			// title after two line separators, so a station Radio playing Song shows Radio, a
			// blank line, then Song. A non-zero status reads as online.
			if (info != null && info != MetadataInfo.empty()) {
				String nl = System.getProperty("line.separator");
				if (info.getSongTitle().length() > 0) {
					activity.trackInfoTitle = item.getTitle() + nl + nl + info.getSongTitle();
				}
				activity.trackInfoShoutcast = activity.getString(info.getStatus() != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ activity.getString(R.string.metadata_current_listeners,
						info.getCurrentListeners(), info.getUniqueListeners()) + nl
					+ activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + nl
					+ activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + nl
					+ activity.getString(R.string.metadata_bitrate, info.getBitrate());
			}
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingTrackInfoItem = null;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	// Fills the track info from the file's tags and shows the info dialog.
	static final class TrackInfoCallback implements DetailsListener {
		final Audio38393 activity;
		final AudioItem item;

		TrackInfoCallback(Audio38393 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onDetailsLoaded(TrackDetails details) {
			activity.removeDialog(DIALOG_GETTING_INFO);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.getTitle();
			// A null details object leaves artist, album and year empty.
			activity.trackInfoArtist = (details != null ? details.getArtist() : "");
			activity.trackInfoAlbum = (details != null ? details.getAlbum() : "");
			activity.trackInfoYear = (details != null ? details.getYear() : "");
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingTrackInfoItem = null;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	// Shows the info dialog with what the item itself holds when its asset can't be opened.
	static final class FailedTrackInfoRunnable implements Runnable {
		final Audio38393 activity;
		final AudioItem item;

		FailedTrackInfoRunnable(Audio38393 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_INFO);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	// Dismisses the progress dialog and reports that track info could not be had.
	static final class NullItemRunnable implements Runnable {
		final Audio38393 activity;

		NullItemRunnable(Audio38393 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}


}

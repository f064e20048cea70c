/*
 * Shows one playlist of audio tracks as a list, with play, pause, previous and next buttons, a
 * seek bar, shuffle and repeat toggles, an options menu and a per-track context menu. Playback
 * goes through AudioService, which is bound in onStart and unbound in onStop. Its broadcasts reach
 * AudioServiceReceiver, which updates the buttons, seek bar and title, but only while the service
 * holds this activity's playlist. The playlist is either built at once from four resource arrays,
 * or loaded and expanded by Audio38527_PlaylistManager, whose result broadcasts
 * PlaylistManagerReceiver applies. Shuffle and repeat modes are stored in a shared preferences
 * file that the getters read back on every use. Track info runs in two dialogs: dialog 3 shows
 * progress while a task fetches details, then a callback fills the trackInfo fields and opens
 * dialog 2.
 */
package com.mellazo.anasid.afasy;

import android.app.Activity;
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
import android.content.res.AssetManager;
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
import android.widget.ListAdapter;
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
 * Activity for listing and playing audio tracks.
 */
public class Audio38527 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of the activity shares one helper; onCreate asks it whether the
     * action bar should show home-as-up for the "list" screen.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it once from
     * UiHelper.getThemeId, and it then picks the action bar theme and the app title used in share
     * text.
     */
    int themeIndex = -1;

    /** The player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Set to true to start playback once the list adapter has been set up. */
    boolean restorePending;

    /** The playlist that the Activity is showing. */
    Playlist playlist;

    /** A handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    /** Just reusing the same toast. */
    private Toast toast = null;

    /** Services and receivers etc */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by AudioServiceConnection when the bind completes and cleared in onDestroy. Binding is
     * asynchronous, so every use first checks it for null.
     */
    AudioService audioService;
    /**
     * Set only by CacheServiceConnection. While it is null, the download and delete context
     * actions fall back to starting AudioCacheService with an intent, and cancelling a download
     * does nothing.
     */
    AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart, and unregistered and nulled in onStop. The null check in
     * onStart stops the same receiver being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Raised by CacheServiceConnection on connect and lowered on disconnect. Nothing else here
     * reads it.
     */
    boolean cacheServiceBound;

    /** A background task that is cancelled when the activity stops. */
    private AsyncTask<?, ?, ?> pendingTask;

    /**
     * Never given a value; only cleared when the cache service disconnects.
     */
    AudioCacheStore cacheStore;

    /** Whether the AudioService is bound to the activity or not. */
    boolean serviceBound;

    /** Whether a bind request for the AudioService is pending. */
    private boolean serviceBinding = false;

    /** The menu item to click to refresh the playlist. */
    private MenuItem refreshItem;

    /** Set to true to show the progress indicator once the refresh item is available. */
    private boolean progressShowing;

    /** True if the options menu should contain a refresh button. */
    private boolean refreshNeeded;

    /** Controls whether the ringtone option is displayed in the context menu. */
    private boolean ringtoneEnabled = true;

    /** Controls whether the notification sound option is displayed in the context menu. */
    private boolean notificationEnabled = true;

    /** Controls whether the alarm sound option is displayed in the context menu. */
    private boolean alarmEnabled = true;

    /** Controls whether the share option is displayed in the context menu. */
    private boolean shareContextEnabled = true;

    /** Controls whether the share option is displayed in the options menu. */
    private boolean shareOptionEnabled = true;

    /**
     * The blink phase of AutoHideCallback: true when the current time view is hidden.
     */
    boolean blinkShowsTime = false;

    /** An async task that gets the info for a track. */
    TrackInfoTask2 trackTask;

    /** The view that is used as a custom view for the track info dialog. */
    private View trackInfoView;

    /** The track whose info is being fetched. */
    AudioItem trackInfoItem;

    /** Set to true while the track info dialog is showing. */
    boolean showingTrackInfo;

    /** The scroll y position of the track info dialog view. */
    int trackInfoScrollY;

    /** The title for the track info dialog. */
    String trackInfoTitle;

    /** The artist for the track info dialog. */
    String trackInfoArtist;

    /** The album for the track info dialog. */
    String trackInfoAlbum;

    /** The year for the track info dialog. */
    String trackInfoYear;

    /** The shoutcast metadata for the track info dialog. */
    String trackInfoShoutcast;

    /** The description for the track info dialog. */
    String trackInfoDescription;

    /** Set to true if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** The display rotation when the activity was created. */
    private int rotation = -1;

    /** The background image. */
    private ImageView backgroundImage;

    /** The text view that displays the current track title. */
    private TextView trackTitleView;

    /** The text view that displays the total track running time. */
    private TextView totalTimeView;

    /** The text view that displays the current track running time. */
    TextView currentTimeView;

    /** The seek bar. */
    SeekBar seekBar;

    /** The current status text. */
    String statusText;

    /** The music control buttons. */
    private ImageButton playButton;
    /**
     * The play and pause buttons are looked up lazily and cached. updatePlayPauseButtons keeps
     * exactly one of them visible.
     */
    private ImageButton pauseButton;

    /** The offset added to list positions to get playlist indices. */
    private int listOffset;

    /** The saved state of the list view. */
    private Parcelable listState;

    /** Set to true when retaining instance for orientation change. */
    private boolean retainingInstance;

    /** Controls the current time display while playback is paused. */
    AutoHideController autoHideController = new AutoHideController(new AutoHideCallback(this));

    /** Callback for updating the playlist seek bar. */
    Runnable seekBarUpdater = new SeekBarUpdater(this);

    /** The connection to the audio service. */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    /** A second service connection. */
    private ServiceConnection secondaryConnection = new CacheServiceConnection(this);

    /** 
     * A broadcast receiver that handles intents that are broadcast by the AudioService. 
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each nested listener keeps the activity it was built for and works directly on its
         * package-private fields.
         */
        final Audio38527 audio;

        public AudioServiceReceiver(Audio38527 audio) {
            this.audio = audio;
        }

        /**
         * Handles an action only while isPlayingThisPlaylist is true, so state changes for a
         * playlist this screen isn't showing leave its controls alone. The same check guards every
         * branch below.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (audio.isPlayingThisPlaylist()) {
                // The STATE extra must name a PlayerState constant, because Enum.valueOf throws
                // for any other string.
                if ("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mellazo.anasid.afasy.extra.STATE");
                    intent.getIntExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);

                    switch (PlayerState.valueOf(state)) {
                        // Preparing: the title comes from the service and the pause button shows.
                        // The blink stops, and the seek bar and time label go back to zero before
                        // any position arrives.
                        case Preparing:
                            if (audio.audioService != null) {
                                audio.setTrackTitle(audio.audioService.getNowPlayingText());
                            }
                            audio.updatePlayPauseButtons(true);
                            audio.stopAutoHide();
                            if (audio.seekBar != null) {
                                audio.seekBar.setProgress(0);
                            }
                            audio.setCurrentTime("0:00");
                            break;
                        // Stopped: the title is blanked, unless it already reads the no_track
                        // string, so a "no track" message survives a stop.
                        case Stopped:
                            audio.resetSeekBar();
                            audio.updatePlayPauseButtons(false);
                            audio.stopAutoHide();
                            if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                                audio.setTrackTitle("");
                            }
                            break;
                        // Playing: updateSeekBar sets the maximum and current position and starts
                        // the one-second SeekBarUpdater loop.
                        case Playing:
                            updatesOnPlay();
                            audio.updateSeekBar();
                            audio.updatePlayPauseButtons(true);
                            audio.stopAutoHide();
                            break;
                        // Paused: the current-time label starts blinking through the auto-hide
                        // controller.
                        case Paused:
                            audio.updatePlayPauseButtons(false);
                            audio.startAutoHide();
                            break;
                        default:
                            break;
                    }

                    // Redraws the rows so they pick up the new player state. The adapter is the
                    // PlaylistAdapter installed by updateListAdapter.
                    BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is applied to the seek bar as it is, so it is in the same unit
                    // as the duration that updateSeekBar set as the maximum.
                    if (audio.seekBar != null) {
                        int position = intent.getIntExtra("com.mellazo.anasid.afasy.extra.SEEK_POSITION", 0);
                        audio.seekBar.setProgress(position);
                        audio.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        logsPosition();
                    }
                } else if ("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String text = intent.getStringExtra("com.mellazo.anasid.afasy.extra.NOW_PLAYING_TEXT");

                    if (text != null && text.length() != 0) {
                        if (audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped
                            && audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = audio.getString(R.string.no_track);
                    }
                    audio.setTrackTitle(text);
                } else if (!"com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mellazo.anasid.afasy.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mellazo.anasid.afasy.extra.ERROR_MESSAGE");
                    if (message != null) {
                        audio.setTrackTitle(message);
                    }
                }
            }
        }
    }


    /**
     * A broadcast receiver that handles intents that are broadcast by the AudioCacheService.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio38527 audio;

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldContinuePlayback();
        }
    }

    /**
     * A broadcast receiver that handles intents that are broadcast by the PlaylistManager.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio38527 audio;

        public PlaylistManagerReceiver(Audio38527 audio) {
            this.audio = audio;
        }

        /**
         * Applies the results of the playlist manager's load and expand requests. Its actions are
         * the five registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The condition groups as "no service, or (service has a playlist that is not this
                // one)". With no service the flag is false. A service whose playlist is null
                // leaves it true, so that service is handed the new playlist.
                if (audio.audioService == null || audio.audioService.getPlaylist() != null
                    && !audio.audioService.getPlaylist().isSameAs(audio.playlist)) {
                    updateService = false;
                }
                // The user's saved shuffle and repeat modes are read before the swap and then set
                // on the loaded playlist, so they override whatever modes it carries.
                RepeatMode repeatMode = audio.getRepeatMode();
                PlayOrder playOrder = audio.getPlaylistMode();
                // Read from the static slot on Audio38527_PlaylistManager. expandPlaylist and
                // savePlaylist also write to that slot.
                Playlist loaded = Audio38527_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    audio.playlist = loaded;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(playOrder);
                    // The index and player state are reconciled with the service first; then the
                    // list, indicators and saved copy are refreshed.
                    audio.syncServicePlaylist(audio.playlist);
                    audio.updateListAdapter(audio.getListView());
                    audio.updateIndicators();
                    audio.savePlaylist();
                    // Only when the service is bound and holds no other playlist does it get the
                    // loaded playlist directly and refresh.
                    if (updateService) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.refresh();
                    }
                    updatesOnPlay();
                    audio.updateSeekBar();
                    logsPosition();
                    // If the service is already paused on this playlist, the blink restarts, so
                    // the paused time keeps blinking after a reload.
                    if (audio.audioService != null && audio.isPlayingThisPlaylist()
                        && audio.audioService.getState() == PlayerState.Paused) {
                        audio.startAutoHide();
                    }
                    shouldContinuePlayback();
                }
            } else if ("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy available, the playlist is rebuilt from the resource arrays
                // through the manager.
                audio.expandPlaylist();
            } else if ("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service test as for a load. An expanded playlist is not saved here, because
                // the expand request already asked the manager to save after expanding.
                if (audio.audioService == null || audio.audioService.getPlaylist() != null
                    && !audio.audioService.getPlaylist().isSameAs(audio.playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = audio.getRepeatMode();
                PlayOrder playOrder = audio.getPlaylistMode();
                Playlist expanded = Audio38527_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    audio.playlist = expanded;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(playOrder);
                    audio.syncServicePlaylist(audio.playlist);
                    audio.updateListAdapter(audio.getListView());
                    audio.updateIndicators();
                    if (updateService) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.refresh();
                    }
                    shouldContinuePlayback();
                }
                // The spinner started by expandPlaylist is hidden even when no expanded playlist
                // came back.
                audio.hideProgress();
            } else if (!"com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. The status extra must name a
                // PlaylistStatus constant, and only ERROR_EXPANDING acts, by hiding the spinner.
                String statusName = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            audio.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * A broadcast receiver that handles intents that are broadcast by the SetRingtoneService.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio38527 audio;

        public SetRingtoneReceiver(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mellazo.anasid.afasy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the "listening to" text for the specified item.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)", drops absent parts along with their commas, and
        // appends the URI for remote items. For example, title "Song", album "Live", no artist or
        // year, and a remote URI u give "Song (Live) u". With no title, only the URI is used, and
        // a null item leaves the text empty. The result is always passed through the listening_to
        // string.
        String description = "";

        if (item != null) {
            description = item.getTitle();

            if (description != null && description.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of the three parts is present.
                // The nested branches put a comma only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                String url = item.getUri();

                if (url != null && url.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }

        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets the specified item as a ringtone for the phone.
     * 
     * @param number the index of the track
     * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or
     *            RingtoneManager.TYPE_ALARM.
     */
    private void setAsRingtone(int number, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and phone capability (checked for TYPE_RINGTONE only). Each failure shows a
        // long toast. On success the item, playlist folder and type go to SetRingtoneService,
        // which reports back by broadcast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(number)) {
                    item = playlist.getItem(number);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager ones, so only those may be passed in.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can still be set on devices without
                        // telephony.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tells the background service to load the saved copy of the playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The age limit in milliseconds goes to the manager with the saved file name. onCreate and
        // onRestart pass 86400000 (24 hours), and onCreate passes 0 when restoring track-info
        // state. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.LOAD", null, this,
            Audio38527_PlaylistManager.class);
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38527_playlist.json");
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Updates the adapter for the list view based on the items in the playlist.
     */
    private void updateListAdapter(ListView listView) {

        // The first call installs a PlaylistAdapter; later calls swap the playlist inside the
        // existing adapter, so the list keeps its adapter object.
        if (listView != null) {
            int listIndex = 0;
            int listTop = 0;

            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio38527));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)(getListAdapter());

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // These activity-private preferences are the ones savePlaylistState writes on every
            // pause and on refresh. For example, saved values 5 and -12 put row 5 at the top with
            // 12 pixels scrolled off.
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            if (preferences != null) {
                listIndex = preferences.getInt("listIndex", 0);
                listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // If the service is not bound yet, the flag stays set, and AudioServiceConnection
            // plays track 0 once the bind completes.
            if (restorePending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // The restore starts track 0 only when the service is idle, or is stopped on a
                // different playlist; then the flag is cleared.
                if (audioService.isIdle() || audioService.isStopped() && !samePlaylist) {
                    playTrack(0);
                }

                restorePending = false;
            }
        }
    }

    /**
     * Updates the shuffle indicator for the specified shuffle mode.
     */
    private void updateShuffleIndicator(PlayOrder playlistMode) {
        // Any mode other than SHUFFLE, including the default branch, shows the "off" icon.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playlistMode) {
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
     * Sets the shuffle mode on the playlist, the AudioService, and the indicator, and then
     * displays a toast message.
     */
    private void setShuffleMode(PlayOrder playlistMode, String status) {
        // The activity's playlist gets the mode and, when shuffling, a new shuffle.
        if (playlist != null) {
            playlist.setPlayOrder(playlistMode);

            if (playlistMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playlistMode);

            // The service's playlist is shuffled separately only when it does not equal the
            // activity's playlist (or there is none), since the activity's was already shuffled
            // above.
            if (playlistMode == PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.equals(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        // The mode is stored by enum name under PLAYLIST_MODE, which getPlaylistMode turns back
        // into a PlayOrder. commit writes synchronously.
        SharedPreferences audioPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity",
            Activity.MODE_PRIVATE);

        if (audioPreferences != null) {
            SharedPreferences.Editor audioEditor = audioPreferences.edit();

            if (audioEditor != null) {
                audioEditor.putString("PLAYLIST_MODE", playlistMode.name());
                audioEditor.commit();
            }
        }

        // The options-menu callers pass null, so their changes are silent; the shuffle button
        // passes a message.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Updates the repeat indicator for the specified repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Maps each of the three repeat modes to its icon. Anything else falls back to the "off"
        // icon.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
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
     * Sets the repeat mode on the AudioService, the playlist, and the indicator, and then
     * displays a toast message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String status) {
        // Repeat mode is set on the service itself and on the activity's playlist. Shuffle, by
        // contrast, is set on the service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        // Stored by enum name under REPEAT_MODE for getRepeatMode to read back.
        SharedPreferences audioPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity",
            Activity.MODE_PRIVATE);

        if (audioPreferences != null) {
            SharedPreferences.Editor audioEditor = audioPreferences.edit();

            if (audioEditor != null) {
                audioEditor.putString("REPEAT_MODE", repeatMode.name());
                audioEditor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Displays a toast message.
     */
    private void showToast(String text) {
        // The toast is created once with empty text; later calls only change its text and show it
        // again. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the pause button and hides the play button if this playlist is playing; otherwise shows the play button
     * and hides the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist.
        // Playing another playlist, for example, leaves the play button visible here.
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
     * Returns true if the audio cache service has a cached file for the specified uri.
     */
    private boolean isCached(String uri) {
        // True only when the cache service is bound, the URI is non-empty, and a file exists at
        // the path the cache service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Plays the specified track.
     */
    private void playTrack(int trackNumber) {
        // Requires the list adapter to be installed, because getItem is called on it without a
        // null check. The playlist's current index moves first, so the service receives a playlist
        // already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        ListAdapter listAdapter = getListAdapter();
        AudioItem item = (AudioItem)(listAdapter.getItem(trackNumber));

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Continue-playback is turned off before the play intent carries the explicit track
            // index.
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", trackNumber);

            startService(intent);
            // Dropping the cached title view makes updateSeekBar call setTrackTitle again, because
            // that call happens only while the view is null.
            trackTitleView = null;

            // The first play before a bind both starts the service and binds to it with the same
            // intent. Once bound, the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the specified playlist to the AudioService, keeping the service's current track selected in it when the
     * service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the activity's own playlist field. A service with no playlist just
        // receives the new one. If the service holds an unrelated playlist (not isSameAs), the
        // method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item is the one the
                    // service is actually playing. Otherwise the current item is looked up in the
                    // new playlist by item and then by URI. For example, if the service sits at
                    // index 3 on a different item that is found at 7, index 7 is selected.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as the -1 from a failed lookup,
                    // leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so its rows can show playing
                // or paused correctly.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Sets the text for the total time field.
     */
    private void setTotalTime(String totalTime) {
        // The view is looked up once and cached. onStop does not clear this one, unlike the title
        // view and the seek bar.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Get a string for the specified ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps each RingtoneManager type to its display string for toasts, and throws
        // IllegalArgumentException for any other value.
        String name = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Sets the text for the current time field.
     */
    private void setCurrentTime(String currentTime) {
        // Cached lazily like the other views. Until the view is found, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the text for the track title field.
     */
    final void setTrackTitle(String text) {
        // statusText keeps the text even when the view is missing. It is saved in the instance
        // state and compared against no_track by the receivers.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Tells a background task to expand the playlist.
     */
    final void expandPlaylist() {
        // The manager must find an empty playlist in its static slot carrying this id, the saved
        // modes and the owner class name. The resource array ids tell it where the tracks are, and
        // SAVE_AFTER_EXPANDING has it write the JSON file afterwards. The reply is
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both hide the spinner shown
        // here.
        Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio38527_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setId("Audio38527/playlist_336467_217760_38527")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName()).build();

        if (newPlaylist != null) {
            Audio38527_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio38527_track_files);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio38527_track_titles);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio38527_track_descriptions);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio38527_track_types);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38527_playlist.json");
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showProgress();
        } else {
            // If the builder returns nothing, the list is redrawn with whatever playlist the
            // activity already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Gets the playlist's repeat mode from the shared preferences. If no preference setting exists, the mode is taken
     * from playlist if there is one, or the audio service if it exists.
     */
    final RepeatMode getRepeatMode() {
        // With the preferences available, a missing key becomes OFF through the default, and a
        // stored name that is not a RepeatMode makes valueOf throw. The playlist and service
        // fallbacks below run only when getSharedPreferences returns null.
        RepeatMode repeatMode = null;
        SharedPreferences audioPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity",
            Activity.MODE_PRIVATE);

        if (audioPreferences != null) {
            repeatMode = RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Gets the playlist's playlist mode from the shared preferences. If no preference setting exists, the mode is taken
     * from playlist if there is one, or the audio service if it exists.
     */
    final PlayOrder getPlaylistMode() {
        // Works the same way as getRepeatMode, but with SEQUENTIAL as the default and the
        // PLAYLIST_MODE key written by setShuffleMode.
        PlayOrder playlistMode = null;
        SharedPreferences audioPreferences = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity",
            Activity.MODE_PRIVATE);

        if (audioPreferences != null) {
            playlistMode = PlayOrder.valueOf(audioPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            } else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Saves the state of the playlist so that it can be restored after an orientation change or if the activity is
     * destroyed and recreated later.
     */
    private void savePlaylistState() {
        // Stores the first visible row and the pixel top of its view, which is negative when that
        // row is partly scrolled off. For example, row 5 with 12 pixels hidden stores 5 and -12,
        // and updateListAdapter restores that with setSelectionFromTop.
        int top = getListView().getFirstVisiblePosition();
        View childView = getListView().getChildAt(0);
        int offset = (childView == null) ? 0 : childView.getTop();

        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", top);
                editor.putInt("listTop", offset);

                // The player state and current index are written next to the scroll position only
                // when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if the music service is playing the playlist this activity is showing.
     */
    final boolean isPlayingThisPlaylist() {
        // True whenever the bound service holds a playlist isSameAs this one, whether it is
        // playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows the current time field and stops the paused-state handling of the time display.
     */
    private void stopAutoHide() {
        // Acts only once the time view has been found. It leaves the label visible, so a blink
        // stopped mid-phase doesn't leave it hidden.
        if (autoHideController != null && currentTimeView != null) {
            autoHideController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the device is capable of using the ringtone feature. In order to set a custom ringtone, it must
     * have the ability to make phone calls, and a Wi-Fi-only tablet (for example) is not capable.
     */
    @SuppressWarnings("deprecation")
    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; otherwise any phone type except
        // PHONE_TYPE_NONE counts.
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phone;
    }

    /**
     * The share text is chosen in order of priority. First comes the service's now-playing text
     * (unless it is no_track), plus the URI for a remote item. Next comes the description of the
     * playlist's current item. An empty result falls back to "listening to" with the app title.
     */
    private Intent createShareIntent() {
        String description = "";

        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = describeItem(playlist.getCurrentItem());
        }

        if (description.length() == 0) {
            description = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);

        return shareIntent;
    }

    /**
     * Shows the refresh icon with an indeterminate progress style.
     */
    private void showProgress() {
        // Without the refresh menu item, the request is remembered in progressShowing.
        // onCreateOptionsMenu applies it once the item exists, and the flag is also saved across
        // recreation.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Resets the seek bar and the current time field.
     */
    private void resetSeekBar() {
        // Used on Stopped. It finds the seek bar if needed and shows zero progress and "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hides the refresh icon and the progress indicator.
     */
    final void hideProgress() {
        // Clears both the action view and the pending flag, so a spinner requested before the menu
        // existed is cancelled too.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressShowing = false;
    }

    /**
     * Sets up the seek bar to display progress for the current track.
     */
    final void updateSeekBar() {
        // Unlike the other lazy lookups, the seek bar is found again on every call. It is enabled
        // only while the service holds this playlist, and otherwise disabled so drags can't seek.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration becomes the seek bar maximum, so the positions from the service
                    // and from broadcasts map straight onto it. A position or duration of -1 is
                    // shown as zero and "0:00".
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // SeekBarUpdater posts itself again each second while the service plays, so
                    // one post here starts the loop and a pause or stop ends it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call, and the buttons are synced to the
                // service's current playing flag.
                seekBar.setOnSeekBarChangeListener(new OnSeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Tells the background task to save the playlist.
     */
    final void savePlaylist() {
        // The static slot is set to this activity's playlist before the intent goes out, so that
        // is the playlist the manager writes.
        Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.SAVE", null, this,
            Audio38527_PlaylistManager.class);
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38527_playlist.json");
        Audio38527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the paused-state handling of the time display.
     */
    private void startAutoHide() {
        // Paired with stopAutoHide. The controller schedules AutoHideCallback runs, which make the
        // time label blink.
        if (autoHideController != null) {
            autoHideController.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    private void updateIndicators() {
        // Both indicators come from the stored preferences rather than from the playlist objects.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean updatesOnPlay() {
        return true;
    }

    private static boolean logsPosition() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Its false result is what AudioServiceConnection passes to setContinuePlayback when it hands
     * over or adopts a playlist.
     */
    private static boolean shouldContinuePlayback() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hooks run before the default back handling finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();

            // Play hands the service this playlist and starts at the playlist's current index, or
            // at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;

                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                boolean movedToPrevious = false;

                // When the service holds this playlist, it moves and plays. Otherwise only the
                // activity's playlist cursor moves and the rows redraw; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    movedToPrevious = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (movedToPrevious) {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                boolean movedToNext = false;

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(AdvanceReason.MANUAL);
                    movedToNext = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (movedToNext) {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL is treated as shuffle on, so the button always
                // toggles between the two.
                PlayOrder playlistMode = getPlaylistMode();

                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new state.
                RepeatMode repeatMode = getRepeatMode();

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
                }
            }
        }
    }

    /**
     * Menu item ids are list positions, as set in onCreateContextMenu, so listOffset is added back
     * to get the playlist index. The group id picks the action, and an id of -1 or an unknown
     * group goes to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        if (item.getItemId() != -1) {
            int offsetId = listOffset + item.getItemId();

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(offsetId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(offsetId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(offsetId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share builds the same text as describeItem for the pressed row rather than for
                // the playing track.
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(offsetId);

                            if (audioItem != null) {
                                String description = describeItem(audioItem);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Opens the progress dialog; its onPrepareDialog starts the lookup for
                // trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offsetId);

                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offsetId);

                        // Downloads apply only to downloadable items that are not live streams.
                        // The third argument and the AUTOPLAY extra are true for this group and
                        // false for the next.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offsetId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it, this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(offsetId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(offsetId);
                    break;
                case 15:
                    playTrack(offsetId);
                    break;
                case 16:
                    // Pause, and Stop in the next group, act only when the pressed row is the
                    // current track of the playlist the service holds. Other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean pause = playlist.isSameAs(audioService.getPlaylist());

                        if (pause) {
                            pause = playlist.isCurrent(offsetId);
                        }
                        if (pause) {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean stop = playlist.isSameAs(audioService.getPlaylist());

                        if (stop) {
                            stop = playlist.isCurrent(offsetId);
                        }
                        if (stop) {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // For the current track, playback restarts at position 0 and its saved cache
                    // progress is reset. For any other row, only the saved progress is reset, and
                    // only if the cache service is bound. Either way the rows redraw.
                    if (audioService != null && playlist != null) {
                        boolean refresh = playlist.isSameAs(audioService.getPlaylist());
                        if (refresh) {
                            refresh = playlist.isCurrent(offsetId);
                        }
                        if (refresh) {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(offsetId), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(offsetId), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service when there is one, otherwise
                // through a DELETE intent carrying the item's URI.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(offsetId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The music controls are inflated from a stub. NO_ID keeps the inflated layout's own id,
        // so later findViewById calls for the buttons and the title resolve inside it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    // parseColor throws IllegalArgumentException for a bad colour string. That is
                    // caught, and the title keeps its default colour.
                    try {
                        textView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
        }

        // Every control routes to onClick, which dispatches on the view id.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View v = findViewById(R.id.indicator_shuffle_box);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = findViewById(R.id.indicator_repeat_box);
        if (v != null) {
            v.setOnClickListener(this);
        }

        if (themeIndex == -1) {
            themeIndex = UiHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();

        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio38527_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        boolean savedStateExists = false;

        // The track-info fields and menu flags come back from the bundle. savedStateExists is true
        // when the info dialog was showing or a lookup was still pending, and that forces a
        // maximum age of 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedStateExists = showingTrackInfo;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedStateExists = true;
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
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        restorePending = false;

        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and shown by PlaylistManagerReceiver. A fixed one is built at once from
        // the four resource arrays and shown immediately.
        if (!Audio38527_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38527_track_types,
                R.array.Audio38527_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start asks for a saved copy at most 86400000 ms (24 hours) old.
                // Restoring the track-info state passes 0.
                long maxAge = (!showingTrackInfo && !savedStateExists) ? 86400000L : 0;
                loadPlaylist(maxAge);
            } else {
                playlist = new PlaylistBuilder(this).setId("Audio38527/playlist_336467_217760_38527")
                    .setTracks(this, R.array.Audio38527_track_files, R.array.Audio38527_track_titles,
                        R.array.Audio38527_track_descriptions, R.array.Audio38527_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
                updateListAdapter(listView);
            }
        } else {
            // A load is already under way, so no second request is made. Expandability is
            // recomputed only on a fresh start, since otherwise it came from the bundle. The
            // spinner shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio38527_track_types,
                    R.array.Audio38527_track_files);

                refreshNeeded = playlistExpandable;
            }
            if (Audio38527_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this);

        ActivityHelper.setup(this);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header and the track-info entry appear only for a real item. The ringtone entry also
        // needs telephony. Each entry uses the raw list position as its id, which
        // onContextItemSelected offsets again.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = listOffset + info.position;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog ids are 0 for About, 2 for track info and 3 for the "getting info" progress
        // dialog. Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view.
        Dialog dialog = null;

        switch (dialogId) {
            case 0:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running lookup through
                // ProgressCancelListener.
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share provider gets a share intent built when the menu is created. The refresh item
        // is found only after the default menu is inflated second, and it is removed when no
        // refresh is needed. A spinner requested earlier is applied here.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressShowing) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled and the service reference dropped. The background view
        // loses its drawables and is released.
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id) {
        // The tapped list position plus listOffset gives the playlist index; negative results are
        // ignored.
        int trackNumber = listOffset + position;

        if (trackNumber >= 0) {
            playTrack(trackNumber);
        }

        super.onListItemClick(parent, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position first, so updateListAdapter can restore it after the
        // expanded playlist arrives. The shuffle entries leave handled false, so they continue
        // into UiHelper and the superclass as well.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;

            // Repeat entries act and count as handled only when a playlist exists.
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
            default:
                break;
        }

        if (!handled) {
            if (!UiHelper.handleOptionsItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Scroll position and player state are saved on every pause, which is what
        // updateListAdapter reads back later.
        ActivityHooks.onPause(this);
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields. A missing title reads track_has_no_title.
        // Artist, album, year, stream info and description each hide their heading, rule and text
        // together when empty.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View headerLine = trackInfoView.findViewById(R.id.artist_line);
                TextView detailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoArtist);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                headerLine = trackInfoView.findViewById(R.id.album_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoAlbum);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                headerLine = trackInfoView.findViewById(R.id.year_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoYear);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoShoutcast);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                headerLine = trackInfoView.findViewById(R.id.description_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoDescription);
                        detailView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view is laid out, restoring the
                            // position saved across recreation.
                            scrollView.post(new DescriptionScroller(this, scrollView));
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLine != null) {
                        headerLine.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the lookup that suits the item: stream metadata for live streams, a
            // file descriptor task for bundled assets, and a URI-based task for anything else.
            // Each task's callback later opens dialog 2.
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    LiveStreamCallback callback = new LiveStreamCallback(this, item);
                    LiveStreamInfoTask task = new LiveStreamInfoTask(callback);

                    trackTask = task;
                    task.execute(new String[] {
                        item.getUri()
                    });
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackTask = task;
                        try {
                            String path = item.getUri();
                            // The asset path is the folder plus "/" plus the URI, so a folder F
                            // and URI a.mp3 give F/a.mp3; an empty folder leaves the URI alone.
                            // Without a playlist, the playlist id string serves as the folder.
                            String folder = playlist != null ? playlist.getFolder() : "Audio38527/playlist_336467_217760_38527";

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor afd = assetManager.openFd(path);
                            task.execute(new AssetFileDescriptor[] {
                                afd
                            });
                        } catch (IOException e) {
                            // If the asset can't be opened, the task and pending item are cleared.
                            // A posted runnable then shows dialog 2 with the item's own title and
                            // description once this call returns.
                            e.printStackTrace();
                            trackTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackTask = task;
                        task.execute(new String[] {
                            item.getUri()
                        });
                    }
                }
            } else {
                // With no item to describe, the progress dialog is removed and a toast reports the
                // failure, again through a posted runnable.
                if (handler != null) {
                    handler.post(new ShowNoItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the submenu entries that match the stored
        // shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();

            if (shuffleModeMenu != null) {
                PlayOrder playlistMode = getPlaylistMode();
                int menuItemId = R.id.shuffle_mode_on;

                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleItem = shuffleModeMenu.findItem(menuItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();

            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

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
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatModeMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // For expandable playlists only, the manager's stored status decides what happens:
        // EXPANDED re-expands, SAVED reloads with the 24-hour limit, and any other status does
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio38527_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The list's saved state is held until onResume applies it, after the adapter may have
        // been set.
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // It is applied once and then cleared, so later resumes keep the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here is read back in onCreate or onRestoreInstanceState. The dialog's scroll
        // offset is captured only while dialog 2 is showing and its view exists.
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binding starts only when the activity is neither bound nor waiting for a bind, and
        // serviceBinding blocks a second request before onServiceConnected runs. The three
        // receivers are registered here and paired with the unregistrations in onStop.
        super.onStart();
        ActivityHooks.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mellazo.anasid.afasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }


        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the seek bar and buttons with whatever service reference the activity holds. The
        // bind result later calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving. Unbinding also
        // covers a bind still pending, and both flags are reset so the next onStart binds again.
        super.onStop();

        if (playlistExpandable && !Audio38527_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start finds them again, and the spinner is
        // cleared, since its menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Toggles the current time view on each run, so it blinks while playback is paused. */
    static final class AutoHideCallback implements Runnable {
        final Audio38527 audio;

        AutoHideCallback(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            // Each run applies the current phase and flips it. Starting from false, the first run
            // hides the label and the next shows it again.
            if (audio.currentTimeView != null) {
                // INVISIBLE keeps the layout space.
                audio.currentTimeView.setVisibility(audio.blinkShowsTime ? View.VISIBLE : View.INVISIBLE);
                audio.blinkShowsTime = !audio.blinkShowsTime;
            }
        }
    }

    /** Pushes the service position into the seek bar and current time once a second while playing. */
    static final class SeekBarUpdater implements Runnable {
        final Audio38527 audio;

        SeekBarUpdater(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            // Reads the service position on each run and sets the seek bar and label, showing
            // "0:00" for -1. It posts itself again only while the service is playing.
            if (audio.audioService != null && audio.seekBar != null) {
                int time = audio.audioService.getPosition();
                audio.seekBar.setProgress(time);
                audio.setCurrentTime(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
                }
            }
        }
    }

    /** Binds the activity to the AudioService and reconciles the two playlists. */
    static final class AudioServiceConnection implements ServiceConnection {
        final Audio38527 audio;

        AudioServiceConnection(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder wrapping an AudioService. The seek bar updates
            // first, and a paused service restarts the blink.
            audio.audioService = (AudioService)((ServiceBinder)service).getService();
            audio.serviceBound = true;
            audio.updateSeekBar();
            if (audio.audioService.getState() == PlayerState.Paused) {
                audio.startAutoHide();
            }
            if (audio.playlist != null && audio.audioService != null) {
                Playlist servicePlaylist = audio.audioService.getPlaylist();
                // A null or empty service playlist receives the activity's own playlist; the
                // service's instance of the same playlist replaces the activity's.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.refresh();
                    audio.audioService.setContinuePlayback(shouldContinuePlayback());
                } else if (audio.playlist.isSameAs(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.refresh();
                    audio.audioService.setContinuePlayback(shouldContinuePlayback());
                    PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A restore request waiting for the bind plays track 0 once the playlists are
                // reconciled.
                if (audio.restorePending) {
                    audio.playTrack(0);
                    audio.restorePending = false;
                }
            }
            audio.updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the activity keeps its audioService reference.
            audio.serviceBound = false;
        }
    }

    /**
     * On connect, the cache service is stored and asked to queue loading this activity's own cache
     * file.
     */
    static final class CacheServiceConnection implements ServiceConnection {
        final Audio38527 audio;

        CacheServiceConnection(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
            audio.cacheServiceBound = true;
            audio.audioCacheService.queueCacheLoad("Audio38527_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audio.cacheServiceBound = false;
            audio.cacheStore = null;
        }
    }

    /** Seeks playback only for user drags; progress set by the updater is ignored. */
    static final class OnSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Audio38527 audio;

        OnSeekBarListener(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags act. They seek only when the service holds this playlist, but the
            // time label follows the thumb either way.
            if (fromUser && audio.audioService != null) {
                if (audio.isPlayingThisPlaylist()) {
                    audio.audioService.seekTo(progress);
                }
                audio.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    /** Clears the showing flag when the track info dialog's button is pressed. */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Audio38527 audio;

        TrackInfoOkListener(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            audio.showingTrackInfo = false;
        }
    }

    /** Clears the showing flag when the track info dialog is cancelled. */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Audio38527 audio;

        TrackInfoCancelListener(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            audio.showingTrackInfo = false;
        }
    }

    /** Cancelling the progress dialog also cancels the track info task. */
    static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
        final Audio38527 audio;

        ProgressCancelListener(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // removeDialog discards the managed progress dialog instead of just dismissing it, and
            // the pending item is cleared with the task.
            if (audio.trackTask != null) {
                audio.trackTask.cancel(true);
                audio.trackInfoItem = null;
                audio.trackTask = null;
                audio.removeDialog(3);
            }
        }
    }

    /** Restores the saved scroll position of the track info view once it is laid out. */
    static final class DescriptionScroller implements Runnable {
        final Audio38527 audio;
        final ScrollView scrollView;

        DescriptionScroller(Audio38527 audio, ScrollView scrollView) {
            this.audio = audio;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, audio.trackInfoScrollY);
        }
    }

    /** Builds the stream info text from a live stream's status and shows the track info dialog. */
    static final class LiveStreamCallback implements MetadataListener2 {
        final Audio38527 audio;
        final AudioItem item;

        LiveStreamCallback(Audio38527 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onMetadata(MetadataInfo info) {
            // The progress dialog is removed and the task cleared before dialog 2 opens. A null
            // result, or the shared empty MetadataInfo, leaves just the item title and blank
            // stream info.
            audio.removeDialog(3);
            audio.trackTask = null;
            if (info == null || info == MetadataInfo.empty()) {
                audio.trackInfoTitle = item.getTitle();
                audio.trackInfoShoutcast = "";
            } else {
                String nl = System.getProperty("line.separator");
                // A non-empty song title goes below the item title after a blank line. The stream
                // info is five lines: online or offline status, current and unique listeners,
                // peak, maximum and bitrate.
                audio.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.getTitle() + nl + nl + info.getSongTitle() : item.getTitle();
                audio.trackInfoShoutcast = audio.getString(info.getStatus() != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                    + audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                        info.getUniqueListeners()) + nl
                    + audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + nl
                    + audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + nl
                    + audio.getString(R.string.metadata_bitrate, info.getBitrate());
            }
            // Streams have no tag data.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoDescription = item.getDescription();
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.trackInfoItem = null;
            audio.showDialog(2);
        }
    }

    /** Fills the track info fields from the loaded details and shows the track info dialog. */
    static final class TrackInfoCallback implements DetailsListener {
        final Audio38527 audio;
        final AudioItem item;

        TrackInfoCallback(Audio38527 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onDetailsLoaded(TrackDetails details) {
            // Null details leave artist, album and year empty. Title and description always come
            // from the item, and the pending item is cleared before dialog 2 opens.
            audio.removeDialog(3);
            audio.trackTask = null;
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoArtist = details != null ? details.getArtist() : "";
            audio.trackInfoAlbum = details != null ? details.getAlbum() : "";
            audio.trackInfoYear = details != null ? details.getYear() : "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.trackInfoItem = null;
            audio.showDialog(2);
        }
    }

    /** Shows the track info dialog with the item's own fields when its asset can't be opened. */
    static final class ShowInfoErrorRunnable implements Runnable {
        final Audio38527 audio;
        final AudioItem item;

        ShowInfoErrorRunnable(Audio38527 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            // Clears the progress dialog and lookup state, then opens dialog 2 with only the
            // item's title and description.
            audio.removeDialog(3);
            audio.trackTask = null;
            audio.trackInfoItem = null;
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /** Dismisses the progress dialog and reports that no track info could be had. */
    static final class ShowNoItemRunnable implements Runnable {
        final Audio38527 audio;

        ShowNoItemRunnable(Audio38527 audio) {
            this.audio = audio;
        }

        @Override
        public void run() {
            // Removes the progress dialog and shows a long unable_to_get_track_info toast; no info
            // dialog follows.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Runs the track-list player screen: a playlist in a ListView with play, pause, previous, next,
 * seek, shuffle and repeat controls, with playback driven by binding to AudioService and sending
 * it action intents. The playlist is built from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio38531_PlaylistManager, whose
 * answers arrive through PlaylistManagerReceiver. The service binding and the receivers for the
 * audio service, ringtone service and playlist manager live from onStart to onStop. Shuffle and
 * repeat modes persist in a shared preferences file and the list scroll position in the activity's
 * own preferences. Package-private fields and the static helpers at the end let the receiver,
 * connection and callback classes reach this state.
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

public class Audio38531 extends SherlockListActivity
    implements View.OnClickListener
{

    /**
     * Refreshed from the podcast player-type preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new mode message replaces the current toast's text
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Cleared in onStop; together with serviceBinding it keeps onStart from binding twice and
     * tells onStop whether there is a binding to release.
     */
    boolean serviceBound = false;

    /**
     * Set when bindService is called in onStart or playTrack, before the connection reports back,
     * so another onStart in that window does not bind again.
     */
    private boolean serviceBinding = false;

    /**
     * Each of these four flags gates both adding its entry in onCreateContextMenu and acting on it
     * in onContextItemSelected; a disabled action still returns true there.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring its
     * ShareActionProvider.
     */
    private boolean shareMenuVisible = true;

    boolean blinkShowsTime = false;


    /**
     * Created with the activity, so runnables posted on it for track info results run on the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate; stays -1 before that or when no display is
     * returned.
     */
    private int rotation = -1;


    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * non-empty joined by ", " inside parentheses, then the URI for remote items. A title "Song"
     * with no artist, album "A" and year "1999" gives "Song (A, 1999)". Without a title only the
     * URI is used, and a null item contributes an empty string. The result always goes through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String itemDesc = "";
        if (item != null)
        {
            itemDesc = item.getTitle();
            if (itemDesc != null && itemDesc.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the available details in parentheses.
                    itemDesc += " (";
                    // Artist leads when present and album and year follow only when non-empty, so
                    // no empty slot is ever written between commas.
                    if (hasArtist)
                    {
                        itemDesc += artist;
                        if (hasAlbum)
                            itemDesc += ", " + album;
                        if (hasYear)
                            itemDesc += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemDesc += album;
                        if (hasYear)
                            itemDesc += ", " + year;
                    }
                    else if (hasYear)
                    {
                        itemDesc += year;
                    }

                    itemDesc += ")";
                }

                if (item.isRemote())
                {
                    if (itemDesc.length() > 0)
                        itemDesc += " ";
                    itemDesc += item.getUri();
                }
            }
            else
            {
                // No title; fall back to the track's URI.
                String altText = item.getUri();
                // A null or empty URI leaves the description empty before formatting.
                if (altText != null && altText.length() > 0)
                {
                    itemDesc = item.getUri();
                }
                else
                {
                    itemDesc = "";
                }
            }
        }

        itemDesc = getString(R.string.listening_to, itemDesc);

        return itemDesc;
    }

    /**
     * Hands one playlist track to SetRingtoneService as ringtone, notification or alarm sound. It
     * refuses with a toast when external storage is not mounted, there is no playlist, the
     * position has no item, the item is a live stream, or a ringtone is asked for on a device
     * without telephony. The activity listens for the service's RINGTONE_SET and ERROR actions
     * through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Storage is checked before the playlist, so its message shows even when nothing is
        // selected.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            // An out-of-range position yields a null item and the could-not-get-item toast instead
            // of a call to getItem.
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                boolean isPhone = hasTelephony();
                // Only the ringtone type needs a phone; notification and alarm sounds go ahead on
                // devices without telephony.
                if (!isPhone && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item; for asset tracks onPrepareDialog
                    // joins the same folder and the item URI into the asset path.
                    intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException; callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneStr = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneStr;
    }

    /**
     * Scroll state taken from the restored bundle and held until onResume applies it; it is nulled
     * once applied so a later resume does not jump back.
     */
    private Parcelable listState;

    /**
     * Records a spinner request made while refreshItem did not exist; onCreateOptionsMenu shows
     * the spinner once it finds the item, and the flag survives recreation through the saved
     * state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Added to a list row position to get a playlist index in the click and context-menu handlers.
     * It is never assigned in this class, so it stays 0 and row 3 maps to track 3.
     */
    private int positionOffset;


    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private static boolean firstRun = true;

    private ServiceConnection playerConnection = new PlayerServiceConnection4(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

    /**
     * Set when a non-configuration instance is requested and cleared again in the next onPause.
     */
    private boolean retainedConfig;

    /**
     * True when the playlist comes from the playlist manager instead of being built from
     * resources; onRestart and onStop only call on the manager when it is set.
     */
    private boolean expandable;
    /**
     * When set, the next refreshList may start track 0 by itself; onCreate clears it and
     * refreshList clears it once consumed.
     */
    boolean selectionPending;

    /**
     * Each receiver is non-null exactly while registered, from onStart until onStop unregisters
     * and nulls it.
     */
    private Audio38531$PlaylistManagerReceiver playlistReceiver;
    private Audio38531$AudioServiceReceiver audioServiceReceiver;
    private Audio38531$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled with interruption allowed and dropped in onStop.
     */
    private CacheSyncTask pendingTask;

    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Package-private so the receiver, connection and callback classes can read and replace them;
     * code here checks audioService and cacheService for null before use, and onDestroy drops
     * audioService.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheStore cacheStore;
    AudioCacheService cacheService;

    /**
     * Drives the paused-state blink of the current time; startTimeBlink starts it, and
     * stopTimeBlink stops it and leaves the time visible.
     */
    AutoHideController autoHideController = new AutoHideController(new VisibilityToggler(this));
    /**
     * Posted on the seek bar one second after updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdater2(this);

    /**
     * -1 means not yet resolved; onCreate reads the theme id once and later code passes it to the
     * theme and title helpers.
     */
    int themeIndex = -1;

    TextView currentTimeView;
    private TextView totalTimeView;
    private View infoView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so
     * onSaveInstanceState can store it.
     */
    String statusText;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;

    /**
     * True while the track info dialog is showing; together with the info fields and infoScrollY
     * it is saved in onSaveInstanceState and read back in onCreate, so the dialog content survives
     * recreation.
     */
    boolean showingTrackInfo;

    int infoScrollY;

    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info is being fetched: onContextItemSelected sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the fetch. A non-null value in saved state
     * also makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; onDestroy cancels it.
     */
    TrackInfoTask2 trackInfoTask;

    boolean cacheServiceBound;
    /**
     * The refresh menu item, or null when the menu has no refresh action or has not been created
     * yet.
     */
    private MenuItem refreshItem;

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play pushes the activity's playlist into the service and
     * starts its play action at the playlist's current index, or 0 without a playlist. Previous
     * and next go through the service only while it plays this playlist; otherwise they move the
     * local playlist's pointer and redraw the list. The shuffle and repeat boxes step the stored
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play && audioService != null)
            {
                // setPlaylist and refresh come before the intent so the play action works on this
                // playlist and not on whatever the service held.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // The same player type 0 is sent on bind in onStart and in playTrack.
                intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            else if (id == R.id.pause && audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.stop && audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist is true only with a non-null audioService, so the service is
                // present for this intent.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.movePrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged(); // Update position indicator.
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged(); // Update position indicator.
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Sequential becomes shuffle; any other order becomes sequential.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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
     * The menu item's id carries the list row and its group id the action: 1 to 3 set the sound
     * types, 4 shares, 6 opens track info, 11 and 12 download, 13 cancels a download, 19 deletes
     * the cached copy, 14 and 15 play, 16 pauses, 17 stops and 18 rewinds. An id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1)
        {
            // Row position plus positionOffset; with the offset at 0, row 2 is track 2.
            index = index + positionOffset;

            switch (item.getGroupId())
            {
                case 1:
                    // A disabled action is still consumed and the method returns true.
                    if (ringtoneEnabled)
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled)
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled)
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                // Falls back to naming the app when the description comes out
                                // empty.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.getType().isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to choose and start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Downloads with the last argument true, or sends the same request as a DOWNLOAD
                // intent with AUTOPLAY true when no cache service is attached. Only downloadable
                // items that are not live streams qualify.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                        {
                            String uri = audioItem.getUri();
                            if (cacheService != null)
                            {
                                cacheService.download(uri, false, true);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                        "com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", uri);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as group 11 except that the last download argument and AUTOPLAY are false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
                        {
                            String uri = audioItem.getUri();
                            if (cacheService != null)
                            {
                                cacheService.download(uri, false, false);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                        "com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", uri);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling has no intent fallback; without an attached cache service it does
                // nothing.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                // Removes the cached copy, directly through the service or through a DELETE intent
                // to AudioCacheService.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.getUri();

                            if (cacheService != null)
                            {
                                cacheService.deleteItem(uri);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                        "com.mellazo.anasid.afasy.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(index);

                    handled = true;
                    break;
                case 15:
                    playTrack(index);

                    handled = true;
                    break;
                // Pauses only when the service holds this same playlist and the chosen row is its
                // current track; continue-playback is switched off before the pause intent goes
                // out.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index))
                        {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Stop follows the same rule as pause.
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index))
                        {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // For the track the service is on, seeks to 0 and zeroes its stored progress; for
                // any other track only its stored progress in the cache service is zeroed. The
                // list is redrawn only when something was reset, so the row's progress indicator
                // updates.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean save = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index))
                        {
                            audioService.refresh();
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            save = true;
                        }
                        else if (cacheService != null)
                        {
                            // Overwrite the saved track position.
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            save = true;
                        }
                        if (save)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged(); // Update position indicator.
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        if (handled)
            return true;
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, applies the theme, restores saved
     * state and then gets a playlist. When the manager is idle, resource-only playlists are built
     * and shown at once, while expandable ones are requested from the manager and shown when
     * PlaylistManagerReceiver gets the answer. When the manager is busy, its pending broadcast
     * supplies the playlist and only the refresh flags are settled here.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated view's own id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            View root = stub.inflate();
            // A null inflation result hides the stub so no empty control area shows.
            if (root == null)
                stub.setVisibility(View.GONE);

            else
            {
                TextView titleView = (TextView)root.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    try
                    {
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Ignore.
                    }
                }
            }
        }

        // Buttons are looked up only when not already cached; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null)
        {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null)
        {
            box.setOnClickListener(this);
        }

        // Resolved once; a value already set is kept.
        if (themeIndex == -1)
            themeIndex = UiHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            UiHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            UiHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        // The long-press menu for rows comes from onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio38531_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            // ARGB 0x7f333333: dark grey at alpha 0x7f, about half opacity, laid over the
            // background image.
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoRetained;

        // Restore saved state.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or an open dialog counts as track info to retain, which
            // sets the load age below to 0.
            trackInfoRetained = trackInfoItem != null || showingTrackInfo;

            infoTitle = state.getString("TrackInfoTitle");
            infoAlbum = state.getString("TrackInfoAlbum");
            infoArtist = state.getString("TrackInfoArtist");
            infoYear = state.getString("TrackInfoYear");
            infoShoutcast = state.getString("TrackInfoShoutcast");
            infoDescription = state.getString("TrackInfoDescription");

            infoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // Puts the restored text back into the title view when that view exists already.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            expandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoRetained = false;
        }

        selectionPending = false;

        // Unless the manager is already loading or expanding, resource-backed playlists are built
        // here; expandable ones are loaded from disk.
        if (!Audio38531_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Recomputed from the resource arrays whenever the manager is idle, overriding the
            // restored flag.
            expandable = Playlist.isExpandable(this, R.array.Audio38531_track_types, R.array.Audio38531_track_files);

            if (!expandable)
            {
                // Build the playlist directly from the resources.
                playlist = new PlaylistBuilder(this).setId("Audio38531/playlist_336467_217760_38531").
                    setTracks(
                        this,
                        R.array.Audio38531_track_files,
                        R.array.Audio38531_track_titles,
                        R.array.Audio38531_track_descriptions,
                        R.array.Audio38531_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();

                // A resource-built playlist gets its adapter immediately; an expandable one gets
                // it when the load broadcast calls refreshList.
                refreshList(listView);
            }
            else
            {
                needRefreshAction = true;

                // Passes a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track
                // info was showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoRetained ? 24 * 60 * 60 * 1000L : 0L);
            }
        }
        else
        {
            // Without saved state the flags are derived fresh; with saved state the restored ones
            // stand.
            if (state == null)
            {
                expandable = Playlist.isExpandable(this, R.array.Audio38531_track_types, R.array.Audio38531_track_files);
                needRefreshAction = expandable;
            }

            // The menu usually does not exist yet, so showRefreshSpinner only records the request
            // for onCreateOptionsMenu.
            if (Audio38531_PlaylistManager.isExpanding(this))
            {
                // Show spinner in action bar.
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this);

        ActivityHelper.setup(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Builds the long-press menu for a valid row: a header with the track title, a track info
     * entry when the item exists, then one entry per enabled sound type and share. Each entry's id
     * is the raw row position, not the offset index, because onContextItemSelected adds
     * positionOffset itself. The ringtone entry also needs telephony, and a row outside the
     * playlist gets no entries.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View view,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
            (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = adapterMenuInfo.position + positionOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(
                    6,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(
                        1,
                        adapterMenuInfo.position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled)
            {
                menu.add(
                    2,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(
                    3,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(
                    4,
                    adapterMenuInfo.position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialogs by id. The track info view is kept in infoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll offset. The progress dialog is indeterminate
     * and hands cancellation to TaskCancelListener. Unknown ids defer to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_ABOUT:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                        .setOnCancelListener(new DismissOnCancelListener(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new TaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so its text reflects the track at menu
     * creation. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies a spinner request that arrived before the menu existed.
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info task with interruption, clears the background image's drawables and drops
     * the service and image references.
     */
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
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
     * Plays the tapped row's track; a negative computed index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        int calcPosition = position + positionOffset;
        if (calcPosition >= 0)
        {
            playTrack(calcPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * The shuffle entries leave handled false, so after changing the mode the item still passes to
     * UiHelper and the superclass. Repeat entries count as handled only when a playlist exists.
     * The result is true when any of the three handlers took the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can put the list back where it
                // was once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    /**
     * Saves scroll position and track state, and clears retainedConfig so it only reflects a
     * hand-over that is still in progress.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);

        super.onPause();

        saveListPosition();

        retainedConfig = false;
    }

    /**
     * For the info dialog, fills each section from the info fields, showing a section's heading,
     * rule line and text only when its value is non-empty; an empty title shows the no-title text
     * instead. For the progress dialog, starts the fetch for trackInfoItem: live streams by URI,
     * asset tracks from an opened asset descriptor, other tracks by URI. When the fetch cannot
     * start, a runnable is posted on handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && infoView != null)
            {
                TextView textView;
                View sectionHeading;
                View sectionLine;

                textView = (TextView)infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        textView.setText(infoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description all follow the same show-or-hide
                // pattern.
                sectionHeading = infoView.findViewById(R.id.artist_heading);
                sectionLine = infoView.findViewById(R.id.artist_line);
                textView = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionHeading = infoView.findViewById(R.id.album_heading);
                sectionLine = infoView.findViewById(R.id.album_line);
                textView = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionHeading = infoView.findViewById(R.id.year_heading);
                sectionLine = infoView.findViewById(R.id.year_line);
                textView = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionHeading = infoView.findViewById(R.id.shoutcast_heading);
                sectionLine = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                sectionHeading = infoView.findViewById(R.id.description_heading);
                sectionLine = infoView.findViewById(R.id.description_line);
                textView = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the dialog's views have been laid out and
                            // the scroll view can move.
                            scrollView.post(
                                new ScrollRunnable(
                                    this,
                                    scrollView));
                        }
                    }
                }
                else
                {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionLine != null)
                        sectionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams are queried by URI; other tracks are read from
            // the assets or from their URI.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.getType().isLiveStream())
                {
                    trackInfoItem = audioItem;
                    StreamInfoCallbackAlt callback = new StreamInfoCallbackAlt(this, audioItem);
                    LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                    trackInfoTask = task;

                    task.execute(new String[] { audioItem.getUri() });
                }
                else
                {
                    trackInfoItem = audioItem;
                    TrackInfoListener2 listener = new TrackInfoListener2(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String path = audioItem.getUri();
                            // Without a playlist the fixed playlist id string serves as the
                            // folder.
                            String playlistFolder = playlist != null ? playlist.getFolder() : "Audio38531/playlist_336467_217760_38531";
                            // Folder "F" and URI "a.mp3" give "F/a.mp3"; a null or empty folder
                            // leaves the URI as the path.
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + path
                                : path;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            // When the asset cannot be opened, the task and item are cleared and
                            // TrackInfoRunnable is posted for the item.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else
            {
                // With no item to query, TrackInfoFailureRunnable is posted instead.
                if (handler != null)
                    handler.post(new TrackInfoFailureRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                MenuItem subitem = null;
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                    subitem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    subitem = submenu.findItem(R.id.shuffle_mode_on);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int itemId = 0;
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

                MenuItem subitem = submenu.findItem(itemId);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED asks for a new expansion, SAVED reloads with a 24-hour maximum age, and any
     * other status leaves things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (expandable)
        {
            ActivityHooks.onRestart();

            PlaylistStatus status = Audio38531_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);

        // Keep the list state until onResume().
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore the listView state.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * Marks that the next onPause follows a configuration hand-over.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainedConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info scroll offset is captured only while the
     * dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Preserve the list position.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);

        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                infoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", expandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless bound or binding, registers each of the three receivers unless
     * it is already registered, then syncs the seek bar. The receivers are created fresh on each
     * start because onStop nulls them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityHooks.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mellazo.anasid.afasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
            filter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio38531$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio38531$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio38531$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the pending task, releases the binding even while it is still in progress, and unregisters
     * the receivers. The title view and seek bar references are dropped, so the next updateSeekBar
     * looks them up again and refreshes the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expanded playlist is saved before the activity stops, unless the manager is
        // already saving or expanding it.
        if (expandable && !Audio38531_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so no spinner request is carried past the stop.
        hideRefreshSpinner();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the manager to read Audio38531_playlist.json, passing the oldest accepted age in
     * milliseconds; PlaylistManagerReceiver shows a loaded playlist or starts an expansion when it
     * gets the answer.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
            new Intent(
                "com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.LOAD",
                null,
                this,
                Audio38531_PlaylistManager.class);

        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38531_playlist.json");
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Binds the activity's playlist to the list, creating the adapter the first time and swapping
     * its playlist later, then restores the saved scroll position. With a selection pending, a
     * service that is idle, or stopped on a different playlist, starts track 0. A null list view
     * does nothing.
     */
    private void refreshList(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio38531));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // Defaults of 0 put the list at the top when nothing was saved.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                int listTop = sharedPreferences.getInt("listTop", 0);

                // Set the list back to its previous position.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (selectionPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isIdle() || audioService.isStopped() && !isSamePlaylist)
                {
                    playTrack(0);
                }

                selectionPending = false;
            }
        }
    }

    /**
     * Makes index the playlist's current track and, when the adapter has an item there and a
     * service is attached, hands this playlist to the service and starts playing that index. A
     * list adapter must already be set, since getListAdapter() is dereferenced. The cached title
     * view is dropped so updateSeekBar refreshes the title; without a binding the same intent is
     * used to bind.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        if ((AudioItem)getListAdapter().getItem(index) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing is true and the service holds this playlist; in every
        // other case play shows.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    final void setTrackTitle(String text)
    {
        this.statusText = text;
        // Looked up lazily because onStop and playTrack drop the reference.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Syncs the seek bar with the service, finding it again on every call. Only while the service
     * plays this playlist is it enabled: its max becomes the track duration, progress and current
     * time follow the position, a position or duration of -1 shows 0:00, and a playing service
     * schedules progressUpdater in 1000 ms. Otherwise the bar is disabled and left as it was.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Refills the title when the view reference was dropped.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on every enabled sync.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current playlist before starting the
     * SAVE request, so it is in place when the request runs.
     */
    final void savePlaylist()
    {
        Intent intent =
            new Intent(
                "com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.SAVE",
                null,
                this,
                Audio38531_PlaylistManager.class);

        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38531_playlist.json");

        Audio38531_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type but PHONE_TYPE_NONE
     * does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share text is the service's now-playing text when it has a track, unless that text is empty
     * or equals the no-track text, followed by the current item's URI when remote. Without a
     * service track the playlist's current item is described. Empty text falls back to the app's
     * title.
     */
    private Intent buildShareIntent()
    {
        String text = "";

        if (audioService != null && audioService.hasTrack())
        {
            String statusStr = audioService.getNowPlayingText();

            if (statusStr != null
                && statusStr.length() > 0
                && !statusStr.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, statusStr);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote())
            {
                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0)
            text = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeIndex));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * With the menu item present the spinner shows at once and the request flag clears; otherwise
     * the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    final void hideRefreshSpinner()
    {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        refreshSpinning = false;
    }

    /**
     * Sets the order on the activity's playlist, shuffling it for SHUFFLE, and on the service's
     * playlist. The service's playlist is shuffled only when there is no local playlist or it does
     * not equal the local one, so one list is not shuffled twice. The mode is saved as
     * PLAYLIST_MODE, the indicator updated, and a non-empty text toasted.
     */
    private void setShuffleMode(PlayOrder mode, String text)
    {
        if (playlist != null)
        {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist oldPlaylist = null;
        if (audioService != null)
            oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null)
        {
            oldPlaylist.setPlayOrder(mode);

            if (mode == PlayOrder.SHUFFLE)
            {
                if (playlist == null || !oldPlaylist.equals(playlist))
                    oldPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void updateShuffleIndicator(PlayOrder shuffleMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, saves
     * it as REPEAT_MODE and toasts a non-empty text.
     */
    private void setRepeatMode(RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template with the id,
     * stored modes and owner class is published first, then an EXPAND request carries the array
     * resource ids, the file name and SAVE_AFTER_EXPANDING; PlaylistManagerReceiver handles the
     * PLAYLIST_EXPANDED or ERROR answer. Without a template a toast shows and the list is redrawn
     * with the existing playlist.
     */
    final void expandPlaylist()
    {
        Intent intent =
            new Intent(
                "com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio38531_PlaylistManager.class);

        Playlist template =
            new PlaylistBuilder(this).setId("Audio38531/playlist_336467_217760_38531")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(this.getPlaylistMode())
            .setRepeatMode(this.getRepeatMode())
            .setOwnerClassName(this.getClass().getName())
            .build();
        if (template != null)
        {
            Audio38531_PlaylistManager.setCurrentPlaylist(template);

            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38531_track_files);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38531_track_titles);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38531_track_descriptions);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38531_track_types);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38531_playlist.json");
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshSpinner();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Reuses one Toast, creating it on first use; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf never returns
     * null and throws IllegalArgumentException for a stored name that is not a constant, so the
     * playlist, service and OFF fallbacks run only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            repeatMode =
                RepeatMode.valueOf(
                    sharedPreferences.getString(
                        "REPEAT_MODE",
                        RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playlistMode = null;

        SharedPreferences sharedPreferences =
            getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            playlistMode =
                PlayOrder.valueOf(
                    sharedPreferences.getString(
                        "PLAYLIST_MODE",
                        PlayOrder.SEQUENTIAL.name()));

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlayOrder();
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlayOrder();
            }
            else
            {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first visible row and the pixel top of its view, which refreshList passes to
     * setSelectionFromTop; with row 5 first and 12 px scrolled off its top it saves 5 and -12. The
     * playlist's player state and current index go into the same preferences.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View listItemView = getListView().getChildAt(0);
        int listTop = (listItemView == null) ? 0 : listItemView.getTop();

        android.content.SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist()
    {
        // True only with an attached service, a playlist, and the service holding the same
        // playlist; the control handlers use it to choose between the service and the local
        // playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Helpers used by the receiver, connection and callback classes.

    static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    // the service's "resume by itself" flag stays off
    static boolean shouldContinuePlayback()
    {
        return false;
    }

    static void refreshPlaylistView(Audio38531 audio, ListView view)
    {
        audio.refreshList(view);
    }

    static boolean isCached(Audio38531 audio, String uri)
    {
        // True when a cache service is attached, the URI is non-empty and a file exists at the
        // path the service gives for that URI.
        return audio.cacheService != null && uri != null && uri.length() > 0
            && new File(audio.cacheService.getItemPath(uri)).exists();
    }

    // Moves the service's current track and state over to the loaded
    // playlist, then hands the playlist to the service.
    static void applyLoadedPlaylist(Audio38531 audio, Playlist playlist)
    {
        if (audio.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds this activity's playlist object, only the state
                // is copied. A different object that is not the same playlist returns here, and
                // the service keeps its own.
                if (!servicePlaylist.equals(audio.playlist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // The service's index is kept when the item there matches the service's
                    // current item; otherwise that item is searched in the loaded playlist, first
                    // as an item, then by URI. If the service's index is -1 while it plays an item
                    // found at index 6 of the loaded list, the loaded playlist's current index
                    // becomes 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audio.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfUri(currentItem.getUri());
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index still -1 or out of range leaves the loaded playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);
                }
                playlist.setPlayerState(audio.audioService.getState());
            }
            // Reached unless the identity check above returned early, including when the service
            // had no playlist.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.refresh();
        }
    }

    static void showPlaying(Audio38531 audio, boolean playing)
    {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Each of these small helpers resets one activity field for the callback classes and returns
     * the value it stored.
     */
    static AudioItem clearTrackInfoItem(Audio38531 audio)
    {
        audio.trackInfoItem = null;
        return null;
    }

    static int resetInfoScroll(Audio38531 audio)
    {
        audio.infoScrollY = 0;
        return 0;
    }

    static TrackInfoTask2 clearTrackInfoTask(Audio38531 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    static void showCurrentTime(Audio38531 audio, String text)
    {
        audio.setCurrentTime(text);
    }

    static void stopTimeBlink(Audio38531 audio)
    {
        // Does nothing until the current time view has been looked up; then stops the blink and
        // leaves the time visible.
        if (audio.autoHideController != null && audio.currentTimeView != null)
        {
            audio.autoHideController.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetProgress(Audio38531 audio)
    {
        // Finds the seek bar again when onStop dropped it, then zeroes progress and the shown
        // time.
        if (audio.seekBar == null)
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        if (audio.seekBar != null)
            audio.seekBar.setProgress(0);
        audio.setCurrentTime("0:00");
    }

    static void startTimeBlink(Audio38531 audio)
    {
        if (audio.autoHideController != null)
            audio.autoHideController.start();
    }

    static void updateIndicators(Audio38531 audio)
    {
        // Both indicators come from the stored preferences, not from the playlist.
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio38531 audio)
    {
        audio.playTrack(0);
    }

    static boolean clearSelectionPending(Audio38531 audio)
    {
        audio.selectionPending = false;
        return false;
    }

    static AudioCacheStore clearCacheStore(Audio38531 audio)
    {
        audio.cacheStore = null;
        return null;
    }

}

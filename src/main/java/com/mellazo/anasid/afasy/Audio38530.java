/*
 * Shows one fixed playlist of audio tracks in a list and controls its playback through a bound
 * AudioService. onStart binds the service and registers receivers for the audio service, the
 * ringtone service and the playlist manager; onStop saves, unbinds and unregisters them, so
 * service-driven UI updates only happen between those two calls. The playlist is either built
 * directly from resource arrays or obtained asynchronously from Audio38530_PlaylistManager, which
 * is handed playlists through a static setter and answers by broadcast. Shuffle and repeat choices
 * are stored in shared preferences and pushed to both the activity's playlist and the service's.
 * Track information is fetched by a background task behind dialog 3 and shown in dialog 2.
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

/**
 * Activity which lists the tracks of the playlist and controls their playback.
 */
public class Audio38530 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Each receiver field is set and registered in onStart and unregistered and nulled in onStop;
     * a null field means not registered, which keeps onStart from registering twice.
     */
    private Audio38530$AudioServiceReceiver audioServiceReceiver;
    private Audio38530$SetRingtoneReceiver ringtoneReceiver;
    private Audio38530$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop. Nothing ever assigns it.
     */
    private CacheStateTaskAlt cacheStateTask;
    /**
     * Item whose track information is being fetched. It is put into the saved state so a recreated
     * activity knows a fetch was running, and it is cleared when an asset fetch fails or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Bound service instance, assigned by the player connection; most callers test it for null
     * before use.
     */
    AudioService audioService;
    /**
     * Playlist shown in the list; it can be null until the playlist manager answers.
     */
    Playlist playlist;
    AudioCacheStore cacheStore;
    /**
     * When set, refreshListAdapter starts track 0 if the service is idle, or is stopped on a
     * different playlist, and then clears the flag.
     */
    boolean pendingListUpdate;
    /**
     * List scroll state from onSaveInstanceState or onRestoreInstanceState, applied once in
     * onResume and then cleared.
     */
    private Parcelable savedListState;
    
    /**
     * Refresh action found when the options menu is built; null when the menu has no refresh item
     * or has not been built yet, in which case the indicator methods only update
     * refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the indicator was requested before refreshMenuItem existed; onCreateOptionsMenu
     * shows the indicator then.
     */
    private boolean refreshInProgress;
    /**
     * True when the playlist comes from the manager's load or expand steps rather than being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean actionNeedsRefresh;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    private TextView trackTitleView;
         /**
          * Last text passed to setTrackTitle. The receivers compare it with the no-track string,
          * and it is saved and restored with the instance state.
          */
         String statusText;
    TextView timeCurrentView;
    private TextView timeTotalView;
    
    /**
     * Gates onPrepareDialog for dialog 2: its fields are filled from the track info strings only
     * while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Running track info task, kept so onDestroy can cancel it.
     */
    TrackInfoTask2 infoTaskHandle;
    private View trackInfoView;
    private ImageView backgroundImage;
         /**
          * These track info strings are saved and restored with the instance state and shown by
          * dialog 2; a null or empty value hides that field's heading, line and text.
          */
         String trackInfoTitle;
         String trackInfoAlbum;
         String trackInfoArtist;
         String trackInfoYear;
         String trackInfoShoutcast;
         String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and read back in
     * onCreate.
     */
    int trackInfoScrollY;
    
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it once per instance.
     */
    int themeId = -1;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
    private static boolean featureEnabled = true;
    
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    
    /**
     * Together with bindRequested this keeps bindService from being called again while a bind is
     * pending or complete; onStop resets both.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;
    
    // cache service state
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    
    // app features
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Added to every list or menu position before it is used as a playlist index. Nothing
     * changes it from 0.
     */
    private int listOffset;
    
    boolean blinkShowsTime = false;
    
    /**
     * Created with the activity and used by onPrepareDialog to post failure results instead of
     * running them inside the dialog callback.
     */
    final private Handler uiHandler = new Handler();
    
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    
    /**
     * Display rotation taken at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    
    private ServiceConnection playerConnection = new PlayerServiceConnection3(this);
    
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    
    /**
     * Drives the blinking clock: startTimeBlink starts it while paused and showCurrentTime stops
     * it and makes the time visible again.
     */
    AutoHideController autoHideController = new AutoHideController(new BlinkRunnable(this));
    /**
     * Posted to the seek bar with a one second delay by updateSeekBar while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        // inflate the view stub for the music player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The layout and inflated id must be set before inflate, since a ViewStub only reads
            // them when it is inflated.
            stub.setLayoutResource(R.layout.music_controls);
            // Clears the inflated id, so the inflated root keeps the id from
            // the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            View controlsRoot = stub.inflate();
            if (controlsRoot == null)
            {
                // could not inflate the view stub, so hide it
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleText = (TextView) controlsRoot.findViewById(R.id.track_title);
                if (titleText != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException for a malformed color string,
                        // which the catch below turns into the layout's default color.
                        titleText.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // ignore, just use the default color
                    }
                }
            }
        }
        
        // updatePlayPauseButtons can look the buttons up earlier, so lookup only happens when the
        // field is still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }
        
        // cache themeId for later use
        if (themeId == -1)
        {
            // The theme id is read once and reused by the action bar setup here, updateActionBar
            // in onStart and the share text.
            themeId = UiHelper.getThemeId(this);
        }
        
        //get action bar reference
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	UiHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
        	UiHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView lv = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        
        // get background image view
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio38530_background_image);
        }
        
        View translucent = findViewById(R.id.background_frosting);
        if (translucent != null)
        {
            // make background translucent to see image under
            translucent.setBackgroundColor(0x7f333333);
        }
        
        // True when the bundle showed that track info was displayed or still being fetched; it
        // makes the saved playlist request below use a maximum age of 0 instead of one day.
        boolean trackInfoRestored = false;
        
        if (savedInstanceState != null)
        {
            // restored from a previous instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            // track info counts as restored while it was shown or still being retrieved
            trackInfoRestored = pendingItem != null || showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                // restore status text
                setTrackTitle(statusText);
            
            // Restoring these three keeps the refresh indicator and refresh item in step with a
            // load or expand that was running before recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            actionNeedsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        } //if (savedInstanceState != null)
        
        pendingListUpdate = false;
        
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist to the receiver, so no new request is sent here.
        if (!Audio38530_PlaylistManager.isLoadingOrExpanding(this))
        {
            // not trying to load or expand playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38530_track_types, R.array.Audio38530_track_files);
            if (playlistExpandable)
            {
                // expanding the playlist could be slow, so show a progress indicator in the
                // options menu while expanding happens.
                actionNeedsRefresh = true;
                
                // a saved playlist may be up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            }
            else
            {
                // playlist is not expandable, so simply create it
                playlist = new PlaylistBuilder(this).setId("Audio38530/playlist_336467_217760_38530").setTracks(this, R.array.Audio38530_track_files, R.array.Audio38530_track_titles, R.array.Audio38530_track_descriptions, R.array.Audio38530_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
                // Attaches the adapter for the built playlist and restores the saved scroll
                // position.
                refreshListAdapter(lv);
            }
        }
        else
        {
            // trying to load or expand playlist
            if (savedInstanceState == null)
            {
                // Only computed on a fresh start; after recreation the values restored from the
                // bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio38530_track_types, R.array.Audio38530_track_files);
                actionNeedsRefresh = playlistExpandable;
            }
            
            // Shows the indicator now, or defers it through refreshInProgress until the options
            // menu exists.
            if (Audio38530_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityHooks.onCreate(this);
        
        ActivityHelper.setup(this);
        
        // The rotation is captured after the rest of setup; a null display leaves it at -1.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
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
    
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this activity's playlist before playing, so the play
                    // button always plays the list on screen.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
                    startService(intent);    
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));    
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));    
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist it is told to move; otherwise only the
                // list's current index moves and the rows are redrawn, without starting playback.
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));    
                }
                else if (playlist != null)
                {
                    playlist.movePrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    // show error that there is no playlist loaded
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // MANUAL tells the playlist this move came from the user rather than from the
                    // end of a track.
                    playlist.moveNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    // show error that there is no playlist loaded
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // toggle shuffle
                if (getShuffleMode() == PlayOrder.SEQUENTIAL)
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // toggle repeat mode
                RepeatMode mode = getRepeatMode();
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, saving the new mode and showing its toast.
                switch (mode)
                {
                case OFF:
                    // cycle to ONE_TRACK
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // cycle to ALL_TRACKS
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // cycle to OFF
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break; // unknown repeat mode
                }
            }
        } //if (v != null)
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result;
        // The item id is the row position that onCreateContextMenu passed to menu.add, and the
        // group id selects the action.
        int pos = item.getItemId();
        // After the offset is added, a row at position 2 with listOffset 0 acts on playlist index
        // 2.
        if (pos != -1)
        {
            // valid item selected, adjust its position by the list offset
            pos += listOffset;
            
            switch (item.getGroupId())
            {
            case 1:
                // set as ringtone
                if (ringtoneAllowed)
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // set as notification sound
                if (notificationAllowed)
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // set as alarm sound
                if (alarmAllowed)
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            case 4:
                // share track
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // getItem can return null for the index, which shows an error toast
                        // instead of sharing.
                        AudioItem nextItem = playlist.getItem(pos);
                        if (nextItem != null)
                        {
                            String title = describeItem(nextItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        // show error that there is no playlist loaded
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                // show track info
                if (playlist != null)
                {
                    // get the track at the specified location
                    AudioItem nextItem = playlist.getItem(pos);
                    // pendingItem is set before showDialog, because onPrepareDialog for dialog 3
                    // reads it to start the fetch; a null item opens no dialog.
                    if (nextItem != null)
                    {
                        nextItem.getType().isLiveStream();
                        // remember which item is being retrieved
                        pendingItem = nextItem;
                        // show a progress dialog box while searching for the track information
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download and play track
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(pos);
                    // Live streams and items that are not downloadable are skipped. A bound cache
                    // service is called directly, and its third argument matches the AUTOPLAY
                    // extra used when the command goes through startService instead.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getType().isLiveStream())
                    {
                        // download this track to local cache
                        if (audioCacheService != null)
                            // service connection is active so call service directly
                            audioCacheService.download(downloadItem.getUri(), false, true);
                        else
                        {
                            // service is not bound, so send download command
                            Intent i = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", downloadItem.getUri());
                            i.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", true);
                            startService(i); 
                        }
                    }
                }
                break;
            case 12:
                // download track without playing
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(pos);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getType().isLiveStream())
                    {
                        // download this track to local cache
                        if (audioCacheService != null)
                            // service connection is active so call service directly
                            audioCacheService.download(downloadItem.getUri(), false, false);
                        else
                        {
                            // service is not bound, so send download command
                            Intent i = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", downloadItem.getUri());
                            i.putExtra("com.mellazo.anasid.afasy.extra.AUTOPLAY", false);
                            startService(i); 
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem downloadItem = playlist.getItem(pos);
                    if (downloadItem != null)
                        audioCacheService.cancelDownload(downloadItem.getUri());
                }
                break;
            // Groups 14 and 15 both play the selected track through playTrack.
            case 14:
                playTrack(pos);
                break;
            case 15:
                playTrack(pos);
                break;
            case 16:
                // pause if the selected item is the track being played
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
                {
                    audioService.refresh();
                    audioService.setContinuePlayback(false);
                    
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop if the selected item is the track being played
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
                {
                    audioService.refresh();
                    audioService.setContinuePlayback(false);
                    
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // reset the playback position of the track
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    
                    // The player seeks to 0 only for the track it is playing; any other track only
                    // has its stored progress reset. With no cache service and another track
                    // selected, changed stays false and the list is not redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
                    {
                        // item that was selected is the one the service is playing
                        audioService.refresh();
                        audioService.setContinuePlayback(false);
                        // set the position of the track to the beginning
                        audioService.seekTo(0);
                        // The cache service's stored progress is reset too, so the row shows the
                        // track from the start.
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        changed = true;
                    }
                    else
                        changed = false;
                    
                    // refresh the list if required
                    if (changed)
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // delete track from cache
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(pos);
                    if (downloadItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(downloadItem.getUri());
                        else
                        {
                            Intent i = new Intent("com.mellazo.anasid.afasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mellazo.anasid.afasy.extra.FROM_URI", downloadItem.getUri());
                            startService(i); 
                        }
                    }
                }
                break;
            // Unknown groups return the superclass result directly instead of reporting the item
            // as handled.
            default:
                // not a known menu item, so pass to the default handling
                return super.onContextItemSelected(item);
            }
            result = true;
        }
        else
            result = super.onContextItemSelected(item);
        
        return result;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu comes from the list view registered in onCreate, whose menu
        // info is adapter based.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // adjust the item position by the list offset
        int pos = info.position + listOffset;
        // Rows outside the playlist get no header and no options.
        if (playlist != null && playlist.isValidIndex(pos))
        {
        	// valid item selected so show context menu options
            AudioItem item = playlist.getItem(pos);
        	if (item != null)
        	{
        	    // set the menu header to the name of the track
                menu.setHeaderTitle(item.getTitle());
                // The raw row position is stored as the item id; onContextItemSelected adds
                // listOffset to it.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone option is offered only where hasTelephony reports a phone radio, which
            // includes devices with no telephony service.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog result = null;
        switch (id)
        {
        case 0:
            result = AboutDialogHelper.createAboutDialog(this);
            break;
        case 2:
            // show the track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The inflated trackInfoView is kept in a field so onPrepareDialog and
            // onSaveInstanceState can reach its child views.
            result = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogClickListenerAlt(this))
                .setOnCancelListener(new DialogCancelListenerAlt(this))
                .create();
            break;
        case 3:
            // track information is being retrieved
            ProgressDialog progressDlg = new ProgressDialog(this);
            result = progressDlg;
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // The cancel listener is given the activity, so cancelling the progress dialog goes
            // through it.
            progressDlg.setOnCancelListener(new CancelTaskListenerAlt(this));
            break;
        default:
        	result = super.onCreateDialog(id);
        	break;
        } //switch (id)
            
        return result;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater menuInflater = getSupportMenuInflater();
    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    	// set up the share action if sharing is enabled
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
		    if (shareMenuItem != null)
		    {
				ShareActionProvider sp = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (sp != null)
				{
					// Share choices are ranked by the history kept in this file.
					sp.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it describes the
					// track playing at that moment.
					sp.setShareIntent(createShareIntent());
				}
		    }
		}
		else
			menu.removeItem(R.id.share);
		
		// add default options from "default_options_menu.xml" to the menu
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// When no refresh is needed the item is removed and refreshMenuItem cleared, which turns
		// show and hide of the indicator into flag changes only.
		if (actionNeedsRefresh)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
		    // An indicator requested before the menu existed is shown now.
		    if (refreshInProgress)
		        showRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
	    }
    	
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy()
	{
        ActivityHooks.onDestroy(this);
        
        super.onDestroy();
        
        // cancel(true) lets the task's thread be interrupted if it is already running.
        if (infoTaskHandle != null)
        {
        	// cancel asynchronous retrieval of track information
        	infoTaskHandle.cancel(true);
        	infoTaskHandle = null;
        }
        pendingItem = null;
        // The service reference is dropped; callers treat a null service as unbound.
        audioService = null;
        
        if (backgroundImage != null)
        {
            // clear background drawable
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// adjust the item position by the list offset
		int pos = position + listOffset;
		// Negative positions are ignored; others start playback of that track.
		if (pos >= 0)
			// valid item selected
			playTrack(pos);

		super.onListItemClick(l, v, position, id);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	switch (item.getItemId())
    	{
        case R.id.stop:
            // stop the player
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
    		break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshListAdapter can restore it
            // when the new list arrives.
            saveListPosition();
            // expand the playlist
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            Intent intent = createShareIntent();
            startActivity(intent);
            handled = true;
            break;
        // The shuffle items leave handled false, so after setting the mode they also pass to
        // UiHelper and then the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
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
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
    	
	    // Items the switch did not handle go to UiHelper first and then to the superclass.
	    if (!handled)
	    	handled = UiHelper.handleOptionsItem(this, item);
		
        // default processing if we get here
        if (!handled)
        	handled = super.onOptionsItemSelected(item);
        
    	return handled;
    }

	@Override
	protected void onPause()
	{
        ActivityHooks.onPause(this);

		super.onPause();
        // Scroll position, player state and current track are stored on every pause.
        saveListPosition();
        retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		// Dialog 2 is filled only while showingTrackInfo is set and its view exists; otherwise it
		// keeps its earlier content.
		case 2:
			// show the stored track information
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// The title row always stays visible, with a placeholder when there is no
					// title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, separator line and text together, or
				// hides all three when the value is null or empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View descrHeading = trackInfoView.findViewById(R.id.description_heading);
				View descrLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descrHeading != null)
						descrHeading.setVisibility(View.VISIBLE);
					if (descrLine != null)
						descrLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Posted, so it runs later on the UI thread after the current message
							// has finished.
							sv.post(new ScrollToLineRunnableAlt(this, sv));
						}
					}
				}
				else
				{
					if (descrHeading != null)
						descrHeading.setVisibility(View.GONE);
					if (descrLine != null)
						descrLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// start asynchronous retrieval of track information
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams, local assets and remote files each use a different task type; the
				// running task is kept in infoTaskHandle so onDestroy can cancel it.
				if (item.getType().isLiveStream())
				{
					// this is a live stream
					pendingItem = item;
					StreamInfoCallback callback = new StreamInfoCallback(this, item);
					LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
					infoTaskHandle = task;
					task.execute(item.getUri());
				}
				else
				{
					pendingItem = item;
					TrackInfoLoaderAlt loader = new TrackInfoLoaderAlt(this, item);
					
					if (item.isAsset())
					{
						// this is a local asset
						AssetTrackInfoTask task = new AssetTrackInfoTask(loader);
						infoTaskHandle = task;
						try
						{
							String uri = item.getUri();
                            // With the playlist folder "Audio38530/playlist_336467_217760_38530"
                            // and a uri of "track.mp3", the asset opened is that folder followed
                            // by "/track.mp3"; a null or empty folder leaves the uri as it is.
                            String audioFolder = playlist != null ? playlist.getFolder() : "Audio38530/playlist_336467_217760_38530";
                            if (audioFolder != null && !"".equals(audioFolder))
                                // the asset lives in the audio folder
                                uri = audioFolder + "/" + uri;
							// openFd throws an IOException subclass when the asset cannot be
							// opened as a file descriptor, for example when it does not exist.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared, so no stale item is saved,
							// and the empty info result is posted through the handler.
							e.printStackTrace();
							infoTaskHandle = null;
							pendingItem = null;
                            
							if (uiHandler != null)
								uiHandler.post(new EmptyInfoRunnableAlt(this, item));
						}
					}
					else
					{
						// this is a remote file
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(loader);
						infoTaskHandle = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no pending item no task starts; an error runnable is posted instead.
				if (uiHandler != null)
					uiHandler.post(new ToastErrorRunnableAlt(this));
			}
			break;
	 	default:
	 		break;
		}
	    
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu sub;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                PlayOrder shuffleMode = getShuffleMode();
                // Only the item that matches the stored mode is checked, which marks the current
                // choice in the submenu.
                MenuItem sMenuItem = sub.findItem(shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sMenuItem != null)
                    sMenuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                // Any other mode is shown as off.
                default:
                    // default to Off
                    id = R.id.repeat_mode_off;
                }
                
                MenuItem rMenuItem = sub.findItem(id);
                if (rMenuItem != null)
                    rMenuItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for manager-built playlists: the manager's last persisted status decides the
		// follow-up, where EXPANDED expands again and SAVED reloads the saved file if it is no
		// older than one day.
		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio38530_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        if (savedListState != null)
        {
            // can restore the list state here
            ListView lv = getListView();
            // The state is applied once and then cleared, so a later resume does not scroll the
            // list back.
            lv.onRestoreInstanceState(savedListState);
            savedListState = null;  // make sure this is done only once
        }
        
        ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
        // indicate that the configuration needs to be retained
        retainingConfig = true;
        
		// Returns the superclass value; only the retainingConfig flag is set here.
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        // save the list view scrolling position
        ListView lv = getListView();
        // The state is also kept in savedListState, so the next onResume applies it.
        savedListState = lv.onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        
        // The item is stored only while a fetch runs; onCreate treats its presence as track info
        // being restored.
        if (pendingItem != null)
            // running a background info retrieval task, so store the item being retrieved
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // save the scroll position of the scroll view so it can be re-applied when showing the dialog
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // The scroll offset is read from the live dialog view, so the value saved is where
                // the user left it.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", actionNeedsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        ActivityHooks.onStart(this);
        
        // use the correct theme for the action bar
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
        
        // get the preferred player type
        playbackType = PodcastPreferences.getPlayerType(this);
        
        // establish a connection to the service
        if (!serviceConnected && !bindRequested)
        {
            // bindRequested is set before bindService, so a later onStart before the connection
            // arrives does not bind a second time.
            bindRequested = true;
            Intent intent = new Intent("com.mellazo.anasid.afasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mellazo.anasid.afasy.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // register a receiver for state change broadcasts from the audio service
        if (audioServiceReceiver == null)
        {
            // The actions here must match the strings the receiver compares against, or those
            // broadcasts never arrive.
            IntentFilter iFilter = new IntentFilter("com.mellazo.anasid.afasy.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mellazo.anasid.afasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mellazo.anasid.afasy.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mellazo.anasid.afasy.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mellazo.anasid.afasy.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio38530$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, iFilter);
        }
        
        // register a receiver for set ringtone broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mellazo.anasid.afasy.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio38530$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, iFilter);
        }
        
        // register a receiver for playlist manager broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio38530$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, iFilter);
        }
        
        // When the service is not bound yet, this disables the seek bar; the connection callback
        // brings it up to date later.
        updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so this request does
        // not compete with that work.
        if (playlistExpandable && !Audio38530_PlaylistManager.isSavingOrExpanding(this))
            // playlist object is persisted by saving the playlist file
            savePlaylist();
        
        // Nothing in this class starts this task, but it is cancelled here if one is present.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        
        // A bind that is still pending is undone too, so onStart binds again.
        if (serviceConnected || bindRequested)
        {
            // disconnect from service
            unbindService(playerConnection);
            // Both flags reset, so onStart binds again on the next start.
            serviceConnected = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            // broadcasts from the audio service are no longer needed
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            // unregister the receiver
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            // unregister playlist receiver
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // clear views
        trackTitleView = null;
        // trackTitleView and seekBar are nulled so later lookups find the views again; while
        // trackTitleView is null, updateSeekBar refreshes the title from the service.
        seekBar = null;
        
        // Hides the indicator and clears refreshInProgress, which is saved in the instance state.
        hideRefreshIndicator();
        
        ActivityHooks.onStop(this);
	}
	
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the "listening to" text for the given item.
     */
    private String describeItem(AudioItem item)
    {
        // The text is built from the item's fields and then wrapped in the listening_to string;
        // even with a null item the wrapper is applied to an empty string.
        String result = "";
        
        if (item != null)
        {
            // combine title, album, artist and year fields if available
            String title = item.getTitle();
            
            if (title != null && title.length() > 0)
            {
                // get the track information available, if any
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // With title "Song", no album, artist "Band" and year "1999" this gives "Song
                // (Band, 1999)"; with no album, artist or year it is just "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    result = title + " (";
                    if (hasAlbum)
                    {
                        result += album;
                        if (hasArtist)
                        {
                            result += ", " + artist;
                            if (hasYear)
                                result += ", " + year;
                        }
                        else if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        result += artist;
                        if (hasYear)
                            result += ", " + year;
                    }
                    else if (hasYear)
                        result += year;
                    
                    result += ")";
                }
                else
                    result = title;
                
                // Remote items get their uri appended after a space.
                if (item.isRemote())
                {
                    // add the stream address to the result
                    if (result.length() > 0)
                        result += " ";
                    result += item.getUri();
                }
            }
            else
            {
                // With no title only the uri is used and album, artist and year are ignored; an
                // empty uri leaves the text empty.
                title = item.getUri();
                if (title != null && title.length() > 0)
                    result = item.getUri();
            }
        }
        
        return getString(R.string.listening_to, result);
    }
    
    private void setAsRingtone(int pos, int type)
    {
        // Checks run in order: writable external storage, a playlist, a valid index, not a live
        // stream, and phone support for the ringtone type; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
          // external storage is available and we can write to it
        {
            if (playlist != null)
            {
                AudioItem nextItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null; 
                if (nextItem != null)
                {
                    if (nextItem.getType().isLiveStream())
                        // a live stream cannot be set as a sound
                        Toast.makeText(Audio38530.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else
                    {
                        // Without telephony only TYPE_RINGTONE is refused; notification and alarm
                        // sounds still go through.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(Audio38530.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else
                        {
                            // start the ringtone service to actually set the ringtone
                            Intent intent = new Intent(Audio38530.this, SetRingtoneService.class);
                            intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_ITEM", nextItem);
                            // The folder lets the service find the track among the assets, as
                            // onPrepareDialog does when it builds an asset path.
                            intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mellazo.anasid.afasy.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(Audio38530.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio38530.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            // there is no writable external storage
            Toast.makeText(Audio38530.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED for
        // PlaylistManagerReceiver; NOT_LOADED makes it expand the playlist instead.
        Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.LOAD", null, this, Audio38530_PlaylistManager.class);
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38530_playlist.json");
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }
    
    void refreshListAdapter(ListView lv)
    {
        // The first call creates the adapter; later calls only hand the existing adapter the new
        // playlist.
        if (lv != null)
        {
            // set the adapter
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio38530));
            }
            else
            {
                // adapter is already available, so just tell it to update the data
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the position stored by saveListPosition; with nothing stored, 0 and 0
                // show the top of the list.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(index, top);
            }
            
            if (pendingListUpdate && playlist != null && audioService != null)
            {
                // If the service is idle, track 0 starts. If it is stopped while holding a
                // different playlist, track 0 also starts; if it is stopped on this playlist,
                // nothing is played.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                // Restarts at track 0 when the service is idle, or when it is stopped on a
                // different playlist.
                if (audioService.isIdle() || audioService.isStopped() && !playing)
                    playTrack(0);
                
                pendingListUpdate = false;
            }
        }
    }
    
    /**
     * Hands the new playlist to the service, keeping the service's current track selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // If the service holds a playlist equal to the activity's, the index is left alone
                // and only the player state is copied. If it holds one that is not the same as the
                // new playlist, the method returns without handing anything to the service.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int activeTrack = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or does not point at its current item, the
                    // item is searched for in the new playlist, first as an item and then by uri.
                    if (activeTrack == -1 || !AudioItem.isSame(servicePlaylist.getItem(activeTrack), audioService.getCurrentItem()))
                    {
                        // find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            activeTrack = newPlaylist.indexOf(currentItem);
                            if (activeTrack == -1)
                                activeTrack = newPlaylist.indexOfUri(currentItem.getUri());
                        }
                        else
                            activeTrack = -1;
                    }
                    // An index of -1 fails this check and leaves the new playlist's current index
                    // unchanged; otherwise, for example, a service at index 3 gives the new
                    // playlist index 3.
                    if (newPlaylist.isValidIndex(activeTrack))
                        newPlaylist.setCurrentIndex(activeTrack);
                }
                // Copying the player state lets rows of the new playlist show whether it is
                // playing.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    boolean isTrackCached(String uri)
    {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // path the cache service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }
    
    private void updateShuffleIndicator(PlayOrder mode)
    {
        ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            // Switching on a null mode throws NullPointerException; any mode other than SHUFFLE
            // shows the off icon.
            switch (mode)
            {
            case SEQUENTIAL:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }
    
    private void setShuffleMode(PlayOrder mode, String text)
    {
        // The activity's playlist is updated first and shuffled when the mode is SHUFFLE.
        if (playlist != null)
        {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null)
        {
            list.setPlayOrder(mode);
            // The service's list is shuffled only when it is a different object from the
            // activity's, so one shared list is not shuffled twice.
            if (mode == PlayOrder.SHUFFLE && (playlist == null || !list.equals(playlist)))
                list.shuffle();
        }
        
        updateShuffleIndicator(mode);
        
        // save the mode for future sessions
        SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, so getShuffleMode sees the new value
                // straight away.
                editor.commit();
            }
        }
        
        // Options menu calls pass null text and show no toast.
        if (text != null && text.length() > 0)
            showToast(text);
    }
    
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            switch (mode)
            {
            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }
    
    void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    private void setRepeatMode(RepeatMode mode, String text)
    {
        // The service and the activity's playlist both get the mode, so a service holding another
        // playlist still uses it.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.setRepeatMode(mode);
        
        updateRepeatIndicator(mode);
        
        // save the mode for future sessions
        SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * Exactly one button is shown when both exist: pause only when visible is requested and this
     * playlist is the one in the service, play otherwise.
     */
    void updatePlayPauseButtons(boolean visible)
    {
        // the pause button only shows while this playlist is being played
        visible = visible && isPlaybackActive();
        
        // update play and pause button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Buttons are looked up lazily, since this can be called by the receiver before onCreate
        // has found them.
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(android.view.View.GONE);
            else
                playButton.setVisibility(android.view.View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(android.view.View.VISIBLE);
            else
                pauseButton.setVisibility(android.view.View.GONE);
        }
    }
    
    void showCurrentTime()
    {
        // Does nothing until timeCurrentView has been found by setCurrentTimeText.
        if (autoHideController != null && timeCurrentView != null)
        {
            autoHideController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    void startTimeBlink()
    {
        if (autoHideController != null)
            autoHideController.start();
    }
    
    void resetProgress()
    {
        // The seek bar is looked up again if onStop cleared it; the time text is reset even when
        // no seek bar is found.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    
    void playTrack(int pos)
    {
        // The index is stored before playing, so the list highlights the chosen track even when no
        // service is bound.
        if (playlist != null)
        {
            // save current track position
            playlist.setCurrentIndex(pos);
        }
        
        // getListAdapter must already be set, since getItem is called on it; a null item or
        // missing service starts nothing.
        Object atItem = getListAdapter().getItem(pos);
        if ((AudioItem)atItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Continue playback is turned off for a track chosen by hand.
            audioService.setContinuePlayback(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mellazo.anasid.afasy.extra.TRACK_INDEX", pos);
            startService(i);
            
            // clear the current song title view
            trackTitleView = null;
            
            // With no connection, the play intent is also used to bind, and the connection updates
            // the seek bar later; otherwise it is updated now, and because trackTitleView is null
            // it also picks up the service's title.
            if (!serviceConnected)
            {
                // connect to service
                bindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }
    
    private void setTotalTimeText(String time)
    {
        // Looked up lazily, because this can run before the view has been found.
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private String getRingtoneTypeName(int type) {
        String str;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            str = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            str = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            str = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types used by the context menu have names; any other
            // type throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }
    
    void setCurrentTimeText(String time)
    {
        // The view is found on first use and kept afterwards, which showCurrentTime relies on.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }
    
    static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }
    
    // the service's "resume by itself" flag stays off
    static boolean shouldContinuePlayback()
    {
        return false;
    }
    
    final void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the text is still saved and
        // restored with the instance state.
        statusText = text;
        
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    final void expandPlaylist()
    {
        // ask the playlist manager to build the playlist from the track resources
        Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38530_PlaylistManager.class);

        // The playlist is built with id and modes only, and the manager receives it through its
        // static setter before startService; the track resource ids in the extras give the manager
        // the tracks, and the answer comes back as a PLAYLIST_EXPANDED broadcast.
        Playlist expList = new PlaylistBuilder(this).setId("Audio38530/playlist_336467_217760_38530").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName()).build();
        if (expList != null)
        {
            Audio38530_PlaylistManager.setPlaylist(expList);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38530_track_files);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38530_track_titles);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38530_track_descriptions);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38530_track_types);
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38530_playlist.json");
            intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            // Started after setPlaylist, so the manager already holds the playlist when it handles
            // the command.
            startService(intent);
            
            // show the refresh progress indicator in the options menu
            showRefreshIndicator();
        }
        else
        {
            // playlist could not be expanded, so just make sure old list gets used instead
            Toast.makeText(Audio38530.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            
            // The list is refreshed with the current playlist, which may be the old one or null.
            refreshListAdapter(getListView());
        }
    }
    
    final RepeatMode getRepeatMode()
    {
        RepeatMode result = null;
        
        // get the preferred repeat mode
        SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
        // The stored name defaults to OFF, so the fallback below runs only when no preferences
        // object is returned; valueOf throws IllegalArgumentException for a stored name that is
        // not a RepeatMode.
        if (prefs != null)
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        // Fallback order: the activity's playlist, then the service, then OFF.
        if (result == null)
        {
            // a valid repeat mode preference was not found, so use mode of current player
            if (playlist != null)
                result = playlist.getRepeatMode();
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }
        
        return result;
    }
    
    final PlayOrder getShuffleMode()
    {
        PlayOrder result = null;
        
        // get the preferred shuffle mode
        SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.AudioActivity", MODE_PRIVATE);
        // As in getRepeatMode, the default name is SEQUENTIAL and an unknown stored name makes
        // valueOf throw.
        if (prefs != null)
            result = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        if (result == null)
        {
            // a valid shuffle mode preference was not found, so use mode of current player
            if (playlist != null)
                result = playlist.getPlayOrder();
            else if (audioService != null)
                result = audioService.getPlayOrder();
            else
                result = PlayOrder.SEQUENTIAL;
        }
        
        return result;
    }
    
    private void saveListPosition()
    {
        // Stores the first visible row and its top offset; row 5 scrolled 12 pixels up is saved as
        // index 5 and top -12, which refreshListAdapter passes to setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    final boolean isPlaybackActive()
    {
        // True only when the service is bound and holds a playlist that isSameAs this activity's;
        // most receiver updates and the prev and next buttons depend on this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private Intent createShareIntent()
    {
        // create the intent for sharing the current state of the player
        String title = "";
        
        // The service's now-playing text is used unless it is empty or the no-track string; a
        // remote current item adds its uri after a space.
        if (audioService != null && audioService.hasTrack())
        {
            String atTitle = audioService.getNowPlayingText();
            
            if (atTitle != null && atTitle.length() > 0 && !atTitle.equals(getString(R.string.no_track)))
                title = getString(R.string.listening_to, atTitle);
            
            AudioItem atItem = audioService.getCurrentItem();
            if (atItem != null && atItem.isRemote())
            {
                // add the stream address to the result
                if (title.length() > 0)
                    title += " ";
                title += atItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
            title = describeItem(playlist.getCurrentItem());
        // Falls back to a text with the app title, for example when nothing is playing and the
        // playlist has no current index.
        if (title.length() == 0)
            title = getString(R.string.listening_to, UiHelper.getAppTitle(this, themeId));
        Intent result = new Intent(Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(Intent.EXTRA_TEXT, title);
        
        return result;
    }
    
    private void showRefreshIndicator()
    {
        // Without a menu item the request is only remembered, and onCreateOptionsMenu shows it
        // when the item exists.
        if (refreshMenuItem != null)
        {
            // only start showing progress if the refresh item already exists.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
            // refresh item does not exist yet, so show the indicator once the options menu is created
            refreshInProgress = true;
    }
    
    final void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
            // clear the action view to remove the indeterminate progress bar from the options menu
            refreshMenuItem.setActionView(null);
        // The flag is cleared even without a menu item, so a deferred request is dropped too.
        refreshInProgress = false;
    }
    
    final void updateSeekBar()
    {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaybackActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the duration, so the position values from the service and
                    // from POSITION_CHANGED broadcasts map straight onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // A position of -1 is shown as zero; the duration below gets the same
                    // treatment.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // The runnable is posted only while playing, so a paused or stopped player
                    // does not keep updating the clock.
                    if (audioService.isPlaying())
                        // keep updating the play time
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListenerAlt(this));
                
                // Buttons follow the real playing state, which may differ from the state a
                // broadcast reported.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }
    
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.SAVE", null, this, Audio38530_PlaylistManager.class);
        intent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", "Audio38530_playlist.json");
        // hand the playlist to the manager for saving
        Audio38530_PlaylistManager.setPlaylist(playlist);
        
        // The playlist is placed in the manager's static holder before startService, so the
        // manager finds it when it handles SAVE.
        startService(intent);
    }
}

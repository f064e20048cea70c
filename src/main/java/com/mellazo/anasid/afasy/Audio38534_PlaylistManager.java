package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand or save {@link Playlist Playlists} in a worker thread using {@link Intent Intents}.
 * <p/>
 * Loading returns the stored {@link Playlist Playlist} only if it is not older than the requested maximum age.
 * Expanding fills the current {@link Playlist Playlist} with track data read from string-array resources and
 * saves it to file afterwards if requested.
 * <p/>
 * The current status is kept in shared preferences so that clients can {@link #isExpanding(ContextWrapper) check}
 * {@link #isLoadingOrExpanding(ContextWrapper) what} {@link #isSavingOrExpanding(ContextWrapper) is running}.
 * Results and errors are sent as broadcasts; an {@link #ERROR} broadcast carries the status and, where known,
 * the file name and the Playlist-Id.
 *
 * @see Intent
 * @see Resources
 */
public class Audio38534_PlaylistManager extends IntentService {
    /**
     * 24 * 60 * 60 * 1000 = 86400000. This is the default maximum age for LOAD when the intent has
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MILLIS_IN_A_DAY = 86400000L;

    public static final String ACTION_CANCEL = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILENAME = "com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PLAYLIST_LOADED = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action: The Service encountered an ERROR while performing one of the tasks.
     * <p/>
     * The broadcast carries the current status in {@link #EXTRA_STATUS} and, if known, the file name in
     * {@link #EXTRA_FILENAME} and the Playlist-Id in {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String ERROR = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager.broadcast.ERROR";
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private volatile boolean cancelled;
    /**
     * This field is static, so the current playlist is shared by every instance of the service. It
     * outlives a destroyed service for as long as the process lives. LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread. A CANCEL must see the task objects the worker has
     * just created.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistBuilder expander;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String PREFERENCES = "com.mellazo.anasid.afasy.Audio38534.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * This mirrors the value last written to shared preferences. broadcastError and
     * PLAYLIST_NOT_LOADED report this field, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return preferences != null && preferences.contains(PREF_STATUS) ?
                PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a {@link Playlist Playlist} is being loaded or expanded.
     *
     * @param context used to read the stored status.
     * @return {@code true} if the stored status is loading or expanding, {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio38534_PlaylistManager() {
        super("Audio38534_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is deliberately not cancelled when the service is destroyed, so a file
        // write in progress can finish. Loads are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread; CANCEL is handled in
     * {@link #onStartCommand(Intent, int, int)}.
     *
     * @param intent may be <em>null</em>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means one day. Zero or a negative value disables the age check in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_A_DAY);
                // An empty or missing file name ends the request with ERROR_LOADING before any
                // file access.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load returns. A CANCEL that arrived meanwhile
                // wins over the load result, and no PLAYLIST_LOADED is sent.
                if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Missing resource ids default to 0, which getStringArray rejects; the expansion then
                // ends in ERROR_EXPANDING.
                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null file name does not turn it off here,
                // but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expandedPlaylist = handleActionExpand(playlist
                        , filesArrayResId
                        , titlesArrayResId
                        , descriptionsArrayResId
                        , typesArrayResId);
                // A cancel that came before the build has been reported by handleActionExpand.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    return;
                }
                // The cancel check comes before the result check, so a cancelled build is reported
                // as CANCELLED_EXPANDING rather than as ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                } else if (expandedPlaylist != null) {
                    // The status is committed before the broadcast, so receivers that call
                    // isExpanding no longer see EXPANDING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on the same worker call, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.getId());
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing or empty file name ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, as soon as it arrives. If it went
            // through onHandleIntent, it would wait in the queue behind the very task it is meant
            // to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // This stops the service after the running intent. onDestroy then also cancels
                // pending work, except a save.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle action LOAD in the worker thread.
     * <p/>
     * The stored {@link Playlist Playlist} is only returned if it is not older than {@code maxAgeInMilliseconds}
     * (a value of zero or less disables the age check).
     *
     * @param fileName Playlist filename.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // The time is taken before the load, so a slow read does not count as extra age
                // for the stored data.
                final long now = System.currentTimeMillis();
                storage.load(this, fileName);
                // A cancelled load returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (storage.isCancelled() || storage.hasFailed()) {
                    return null;
                }
                final long timeStamp = storage.timestamp;
                final long ageInMilliseconds = now - timeStamp;
                // A timestamp in the future, giving a negative age, also counts as stale. For
                // example, with maxAge 86400000 and a file written 25 hours ago, the age is
                // 90000000, so the status is STALE.
                if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds an expanded copy of {@code currentPlaylist} with the track data read from string-array resources.
     * If the service was cancelled, a cancellation error is broadcast and {@code null} is returned.
     *
     * @param currentPlaylist        {@link Playlist Playlist} to expand from resources.
     * @param filesArrayResId        resource id containing the list of Track file names.
     * @param titlesArrayResId       resource id containing the list of Track titles.
     * @param descriptionsArrayResId resource id containing the list of Track and / or TrackGroup descriptions.
     * @param typesArrayResId        resource id containing the list of Track and / or TrackGroup types.
     */
    private Playlist handleActionExpand(Playlist currentPlaylist
            , int filesArrayResId
            , int titlesArrayResId
            , int descriptionsArrayResId
            , int typesArrayResId) {

        Playlist expandedPlaylist = null;
        // If CANCEL has already arrived, no builder is created and null is returned.
        // onHandleIntent then sends nothing more.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.getId());
        } else if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // The builder is kept in a field so that onStartCommand and onDestroy can cancel
                // it while build runs.
                expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getTitle());
                if (expander != null) {
                    try {
                        final String[] filesArray = resources.getStringArray(filesArrayResId);
                        final String[] titlesArray = resources.getStringArray(titlesArrayResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                        final String[] typesArray = resources.getStringArray(typesArrayResId);
                        // The name, id, description, author, date and artwork are copied from the
                        // current playlist. Only the tracks come from the four resource arrays.
                        expandedPlaylist = expander
                                .setDescription(currentPlaylist.getDescription())
                                .setAuthor(currentPlaylist.getAuthor())
                                .setDate(currentPlaylist.getDate())
                                .setCover(currentPlaylist.getCover())
                                .addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
                                .build();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Save Playlist to file with file name fileName.
     *
     * @param playlist Playlist to save.
     * @param fileName file name to save to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The store is kept in a field so that CANCEL can mark it, although onDestroy leaves a
            // save running.
            storage = new PlaylistStore(playlist);
            if (storage != null) {
                try {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                    // This return skips the error path below. Every other way out of this method
                    // reports ERROR_SAVING with the file name.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts built right after use the new status.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the static is… checks in other components read
                // the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}

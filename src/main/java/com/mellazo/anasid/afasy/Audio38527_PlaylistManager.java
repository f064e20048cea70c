/*
 * Handles three queued playlist jobs in the background: ACTION_LOAD reads a stored playlist and
 * accepts it only within a maximum age, ACTION_EXPAND adds tracks from four string-array resources
 * to the in-memory playlist and can save the result, and ACTION_SAVE writes the in-memory playlist
 * out. Progress is kept as a PlaylistStatus in a field and in private shared preferences, where
 * the static readStatus and is... helpers find it from any context. Results are announced by
 * broadcasts carrying filename, playlist id or status. The static currentPlaylist is what the jobs
 * share: load and expansion replace it, and expansion and saving read it. ACTION_CANCEL takes
 * effect in onStartCommand.
 */
package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Being an IntentService, this class has onHandleIntent process one queued intent at a time on a
 * single worker thread, while onStartCommand and onDestroy run on the main thread; fields used by
 * both are volatile.
 */
@SuppressWarnings("WeakerAccess")
public class Audio38527_PlaylistManager extends IntentService {

    // Playlist-related broadcast actions.
    public static final String BROADCAST_PLAYLIST_EXPANDED =    "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =      "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =       "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =                "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.broadcast.ERROR";

    // Playlist-related Intent actions.
    private static final String ACTION_CANCEL =                 "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.CANCEL";

    private static final String EXTRA_STATUS =                  "com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =                "com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =             "com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID";

    static final String ACTION_EXPAND =                         "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD =                           "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE =                           "com.mellazo.anasid.afasy.Audio38527.PlaylistManager.action.SAVE";

    static final String EXTRA_SAVE_AFTER_EXPANDING =            "com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =                    "com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =                   "com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =             "com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =              "com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only ACTION_LOAD reads this. A value of zero or below disables the age test, and a missing
     * extra falls back to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =               "com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Shared preferences in which the status is persisted.
    private static final String PREFERENCES_NAME =              "com.mellazo.anasid.afasy.Audio38527.PlaylistManager";
    private static final String PREFERENCE_STATUS =             "STATUS";

    // Default maximum playlist age: one day.
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;


    // The playlist currently held in memory, shared by all instances of this class.
    private static Playlist currentPlaylist =                   null;


    // Playlist manager's current status. It is also persisted to shared preferences so that
    // clients can read it, e.g. in order to check if a playlist is still loading.
    private volatile PlaylistStatus status =                    PlaylistStatus.UNKNOWN;

    // Set when a cancel playlist processing action has been requested.
    private volatile boolean cancelled;

    /**
     * The latest store and builder are kept here even after they finish, so main-thread code can
     * cancel whichever is still pending or running.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistBuilder expander;


    /**
     * Creates a playlist manager.
     */
    public Audio38527_PlaylistManager() {
        super("Audio38527_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The clock is read before the load, so time spent loading does not count toward the age. A
     * timestamp in the future (negative age) is treated as stale. For example, with a maxAge of
     * 86400000 and a lastModified 90000000 ms before now, the result is null with status STALE. A
     * cancelled load returns null and leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)  {
        // This method is only to be called by the playlist worker thread onHandleIntent(...).

        Playlist playlist = null;

        // Stored in the field before load starts, so onStartCommand or onDestroy can mark this
        // store cancelled while it runs.
        storage = new PlaylistStore();
        if (storage == null) return null;

        try {
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            if (storage.isCancelled() || storage.hasFailed()) return null;

            long lastModified = storage.timestamp;
            long age = now - lastModified;
            // When maxAgeMilliSecs is 0 or less, the test is skipped and any timestamp passes.
            // With the one-day default, a file stamped 1000 ms ago has an age of 1000 and passes.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                // The loaded playlist is stale.
                updateStatus(PlaylistStatus.STALE);
            } else {
                // The loaded playlist is fresh.
                playlist = storage.getPlaylist(this);
                // FRESH is recorded even when getPlaylist yields null; onHandleIntent then sends
                // PLAYLIST_NOT_LOADED carrying FRESH.
                updateStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this clause must sit first; otherwise
            // a missing file would map to ERROR_LOADING instead of NOT_FOUND.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Takes any context, so clients outside the service can poll. When the key is absent the
     * result is UNKNOWN; stored text that is not an exact PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            String statusStr = sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Puts a playlist in place for ACTION_EXPAND or ACTION_SAVE. Both actions read currentPlaylist
     * when the worker handles their intent, not when it is sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is what makes onDestroy leave this store running, on the expand-then-save
            // path as well.
            updateStatus(PlaylistStatus.SAVING);

            // Swapping in a new store means a cancel from now on reaches this save, not the store
            // of an earlier load.
            storage = new PlaylistStore(playlist);
            if (storage == null) return;

            try {
                storage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent playlistSavedBroadcastIntent = new Intent();
                playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedBroadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first because broadcastError and the NOT_LOADED broadcast read it for
     * EXTRA_STATUS. commit writes synchronously, before any broadcast that follows on the worker
     * thread.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(PREFERENCE_STATUS, status.name());
                sharedPreferencesEditor.commit(); // To be used if we need return status. Otherwise, use apply() instead.
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so every caller updates the status first.
     * Filename and playlist id are included only when non-null; with no current playlist, an
     * expansion error carries the status alone.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorBroadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expansion isLoading, isSaving and
     * isExpanding are all true; FRESH and SAVED count as neither.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A SAVING status protects the store, so a save in progress outlives the service's
        // destruction; in any other status a pending or running store is set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                // Cancel any unfinished storage operation that is not a save.
                storage.state = TaskState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel any unfinished playlist expansion.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is validated, so isLoading becomes true
                // as soon as the worker picks up this intent.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
                Playlist loadedPlaylist = null;

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // This check runs after loadPlaylist, so a cancel replaces whatever status
                    // loadPlaylist set, and a builder still cancelled from an earlier expansion
                    // counts too. Since cancelled is never reset, every later load in this
                    // instance with a filename ends as CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // We have not cancelled this operation, so finish as normal.
                        if (loadedPlaylist == null) {
                            // Not cancelled, but no playlist was loaded (e.g. stale or not found).
                            Intent playlistNotLoadedBroadcastIntent = new Intent();
                            playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Passes on the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can see why nothing was loaded.
                            playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoadedBroadcastIntent);
                        } else if (loadedPlaylist != null) {
                            Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is updated before sending, so a receiver that
                            // calls getCurrentPlaylist gets the loaded one.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // A local snapshot keeps the branch on one playlist even if setCurrentPlaylist is
                // called while it runs.
                final Playlist currentPlaylistToExpand = currentPlaylist;
                String playlistId = null;

                if (currentPlaylistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylistToExpand.getId();

                    // All four resource ids are needed. They default to 0, which getStringArray
                    // rejects with Resources.NotFoundException; the expansion then ends in
                    // ERROR_EXPANDING.
                    final int filesResId =                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =                 intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =           intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =             intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String targetFilename =           intent.getStringExtra(EXTRA_FILENAME);
                    // Example: if EXTRA_FILENAME is missing and EXTRA_SAVE_AFTER_EXPANDING is
                    // true, "".equals(null) is false, so saveAfterExpansion is true and
                    // savePlaylist later fails with ERROR_SAVING. An empty filename yields false,
                    // and nothing is saved.
                    final boolean saveAfterExpansion =      !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel received before this point avoids building altogether; returning
                    // here leaves the status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistToExpand.getId());
                        return;
                    } else {
                        if (currentPlaylistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is kept in the field before the build starts, so
                                // onStartCommand or onDestroy can cancel the expansion.
                                expander = new PlaylistBuilder(currentPlaylistToExpand.getId(), currentPlaylistToExpand.getTitle());
                                if (expander != null) {
                                    try {
                                        // If any of the four ids is unknown, getStringArray throws
                                        // at that lookup; the later lookups and the build are
                                        // skipped, and expandedPlaylist stays null.
                                        String[] filenames = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                                        // The builder takes the snapshot's id and title, then its
                                        // description, date, modification time and tracks, and
                                        // receives the four arrays through addTracks before build.
                                        expandedPlaylist = expander
                                                .setDescription(currentPlaylistToExpand.getDescription())
                                                .setDate(currentPlaylistToExpand.getDate())
                                                .setModificationTime(currentPlaylistToExpand.getModificationTime())
                                                .setTracks(currentPlaylistToExpand.getTracks())
                                                .addTracks(filenames, titles, descriptions, trackTypes)
                                                .build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }


                    // A cancel from the main thread takes precedence even over a successfully
                    // built playlist, and currentPlaylist then stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // We have not cancelled this operation, so finish as normal.
                        if (expandedPlaylist == null) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            updateStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent playlistExpandedBroadcastIntent = new Intent();
                                playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the shared playlist changes before the
                                // broadcast; the id extra is read from the built playlist.
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(playlistExpandedBroadcastIntent);
                            }

                            // The save advances the status to SAVING and then to SAVED or
                            // ERROR_SAVING, so after expand-then-save the persisted status is no
                            // longer EXPANDED.
                            if (saveAfterExpansion) {
                                savePlaylist(expandedPlaylist, targetFilename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Whatever the shared playlist holds when the worker reaches this intent gets
                // saved; if nothing was loaded or set, the result is ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a cancel reaches
     * a worker that is still busy with an earlier load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle ACTION_CANCEL.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // This marks the store cancelled even during a save, which onDestroy does not do.
                if (storage != null) storage.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass, which queues it for onHandleIntent,
        // where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

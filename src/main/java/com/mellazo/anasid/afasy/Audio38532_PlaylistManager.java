package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <h3>Audio38532_PlaylistManager class.</h3>
 * <p>Service to manage playlists related jobs.</p>
 */
public class Audio38532_PlaylistManager extends IntentService {

  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * Playlist files store helper.
   */
  private volatile PlaylistStore store;
  /**
   * Playlist expander.
   */
  private volatile PlaylistBuilder expander;
  /**
   * Playlist management status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Playlist management canceled.
   */
  private volatile boolean cancelled;

  /**
   * Audio38532_PlaylistManager constructor.
   */
  public Audio38532_PlaylistManager() {
    // Constructor
    // Do not use here anything dependent to Full/Constructed Context (e.g.
    // Context Wrapper Methods)
    super("Audio38532_PlaylistManager");
  }

  /**
   * Getter of the current {@link Playlist}.
   *
   * @return currentPlaylist: the current {@link Playlist}.
   */
  static Playlist getCurrentPlaylist() {
    // The current playlist is static and shared within the process. It is separate from the
    // current playlist of the other manager class and outlives any one service instance.
    return (currentPlaylist);
  }

  /**
   * Setter of current {@link Playlist}.
   *
   * @param playlist the {@link Playlist} to be set as current Playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    // The load and expand handlers call this before broadcasting, so receivers that read it
    // afterwards see the new playlist.
    currentPlaylist = playlist;
  }

  /**
   * Loads given playlist in file {@code file} from internal storage.
   *
   * @param file the playlist in store to be loaded.
   * @param maxAgeMilliSecs maximum allowable age (in milliseconds) of store not
   * to be ignored
   * <p>
   * If negative or zero, this parameter is ignored and no age restriction is
   * set.
   * </p>
   *
   * @return the {@link Playlist} loaded from store file {@code file} or
   * {@code null} if one of the below cases:<ol>
   * <li>Playlist file doesn't exist or is not accessible.</li>
   * <li>maxAgeMilliSecs is greater than zero and store age is older (greater) or
   * newer (less, due to -ve age) than this allowable age limit.</li>
   * <li>An error occured during loading.</li>
   * </ol>
   */
  private Playlist loadPlaylist(final String file, final long maxAgeMilliSecs) {
    // Stays null except after a fresh, uncancelled load. Callers read the reason from status.
    Playlist playlist = null;
    store = new PlaylistStore();
    if (store != null) {
      try {
        // The clock is read before load so that read time is not counted as playlist age.
        final long now = System.currentTimeMillis();
        store.load(this, file);
        // A store cancelled during load returns no playlist and leaves status as the caller set
        // it, typically LOADING.
        if (!store.isCancelled() && !store.hasFailed()) {
          final long playlistAge = now - store.timestamp;
          // A limit of zero or less means no age check. A negative age, meaning a future
          // timestamp, counts as stale. Example: with a limit of 86400000, an age of 3600000 is
          // FRESH and an age of 100000000 is STALE.
          if (maxAgeMilliSecs <= 0L
                  || (playlistAge >= 0L && playlistAge <= maxAgeMilliSecs)) {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException fnfe) {
        // This catch must precede the IOException catch, since FileNotFoundException is its
        // subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  /**
   * Reads current status of the Playlist Manager.
   *
   * @param context the context in which to read the Playlist Manager status
   * from.
   *
   * @return the current status, or {@code UNKNOWN} if no status was saved yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // Initialize status variable.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Read saved status.
    final SharedPreferences settings
            = context.getSharedPreferences("com.mellazo.anasid.afasy.Audio38532.PlaylistManager", MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      // valueOf throws IllegalArgumentException for a saved name that matches no constant.
      status = PlaylistStatus.valueOf(settings.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }
    return (status);
  }

  /**
   * Checks if current status of the Playlist Manager is {@code EXPANDING}.
   *
   * @param context the context in which to check.
   *
   * @return {@code true} if Playlist Manager is Playlist is {@code EXPANDING},
   * {@code false} otherwise.
   */
  static boolean isExpanding(final ContextWrapper context) {
    // This reads persisted status, so it reflects the last setStatus even from outside the
    // service.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if current status of the Playlist Manager is {@code LOADING} or
   * {@code EXPANDING}.
   *
   * @param context the context in which to check.
   *
   * @return {@code true} if Playlist Manager is Playlist is {@code LOADING} or
   * {@code EXPANDING}, {@code false} otherwise.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if current status of the Playlist Manager is {@code SAVING} or
   * {@code EXPANDING}.
   *
   * @param context the context in which to check.
   *
   * @return {@code true} if Playlist Manager is Playlist is {@code SAVING} or
   * {@code EXPANDING}, {@code false} otherwise.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Saves given {@link Playlist}, {@code playlist}, in a file, {@code file}, in
   * internal storage.
   *
   * @param playlist the Playlist to save to store file {@code file}.
   * @param file the store file to save {@code playlist} into.
   */
  private void savePlaylist(final Playlist playlist, final String file) {
    // Null or empty names are rejected up front. The file extra is broadcast only when the name is
    // non-null.
    if (playlist == null || file == null || "".equals(file)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(file, null);
    } else {
      // SAVING is set before the store is replaced, so onDestroy does not cancel an in-progress
      // save.
      setStatus(PlaylistStatus.SAVING);
      store = new PlaylistStore(playlist);
      if (store == null) {
        return;
      } else {
        try {
          store.save(this, file);
          setStatus(PlaylistStatus.SAVED);
          // Send a broadcast to notify that the playlist has been saved.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", file);
          sendBroadcast(broadcastIntent);
        } catch (final IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(file, null);
        }
      }
    }
  }

  /**
   * Broadcasts an error message of current status ({@link status}).
   *
   * @param file the file name, if it applies to current status, to include in
   * broadcast message, {@code null} or {@code ""} otherwise.
   * @param playlistId the playlist ID, if it applies to current status, to
   * include in broadcast message, {@code null} or {@code ""} otherwise.
   */
  private void broadcastError(final String file, final String playlistId) {
    // Send a broadcast to notify current error status.
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Status is read at send time, so callers must set it before calling this.
    broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS", status.name());
    if (file != null) {
      broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", file);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * Updates current status of the Playlist Manager.
   *
   * @param status the current status of the Playlist Manager.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set first because broadcastError and onDestroy read it directly.
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(
            "com.mellazo.anasid.afasy.Audio38532.PlaylistManager", MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit is synchronous, so readStatus elsewhere sees the value as soon as this returns.
        editor.commit();
      }
    }
  }

  /*
   * IntentService methods.
   */
  /**
   * Called by the system when the service is first created. Do not call this
   * method directly.
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Called by the system to notify a Service that it is no longer used and is
   * being removed. Do not call this method directly.
   */
  @Override
  public void onDestroy() {

    // First, release acquired resources.
    if (status != PlaylistStatus.SAVING && store != null) {
      // Stores that are saving are spared so the write can finish.
      if (store.isPending() || store.isRunning()) {
        store.state = TaskState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    // Finally, call the superclass to do cleanup and termination.
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Arriving Intents requests are handled one by one. You should implement this
   * method to do the work that the service is supposed to do.
   *
   * @param intent the arriving Intent request.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Only actions with this class's own prefix are handled.
      if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.LOAD".equals(action)) {
        // Load a playlist from a Playlist Store file in internal storage.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME");
        // If the extra is absent, the maximum age defaults to one day (86400000 ms). A value of 0
        // or below disables the check.
        final long max = intent.getLongExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        if (filename == null || "".equals(filename)) {
          // No file was set to load from. Set error status and broadcast it.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Load playlist.
          final Playlist playlist = loadPlaylist(filename, max);
          // Cancellation overrides a successful load, and a cancelled result is never made
          // current.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            // Cancelled before loading/expanding, loading/expanding
            // (possibly a cancellation-in-progress), or cancellation
            // was requested. Set loading canceled status and
            // broadcast it.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Send a broadcast to notify that the playlist has been
              // successfully loaded if it is of interest to anybody.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before the broadcast so receivers can fetch it.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // Could not load playlist file. Set not-loaded error
            // status and broadcast it.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or LOADING if
            // the store stopped early.
            broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.EXPAND".equals(action)) {
        // Expand current playlist.
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion uses the current playlist, normally set by an earlier LOAD request handled on
        // this worker.
        Playlist playlist = null, loadedPlaylist = getCurrentPlaylist();
        if (loadedPlaylist == null) {
          // No current playlist was set. Set error status and broadcast it.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Current playlist found.
          final String playlistId = loadedPlaylist.getId();
          // Read expand parameters.
          final int filesResId = intent.getIntExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra(
                  "com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra(
                  "com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME");
          // Only an empty name disables saving. A null name with the flag set leads to
          // ERROR_SAVING.
          final boolean saveAfterExpanding = "".equals(filename)
                  ? false
                  : intent.getBooleanExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // Initialize sucess status for expansion process.
          boolean success = true;
          // Load playlist arrays.
          if (cancelled) {
            // Cancelled before loading expander and/or loading is
            // cancel-in-progress. Set loading canceled status and
            // broadcast it.
            success = false;
            // Here cancellation arrived before the builder was created.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.getId());
            return;

          } else if (loadedPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistBuilder(loadedPlaylist.getId(),
                      loadedPlaylist.getTitle());
              if (expander != null) {
                try {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(
                          descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Initialize and configure Expander, then expand Playlist
                  // (load arrays).
                  playlist = expander.setTitle(loadedPlaylist.getTitle())
                          .setType(loadedPlaylist.getType())
                          .setLanguage(loadedPlaylist.getLanguage())
                          .setVersion(loadedPlaylist.getVersion())
                          .addTracks(files, titles, descriptions, trackTypes)
                          .build();
                } catch (final Resources.NotFoundException nfe) {
                  nfe.printStackTrace();
                }
              }
            }
          }
          // Finish expanding playlist.
          if (expander != null && expander.isCancelled()) {
            // Canceled before loading or while loading
            // (possibly in a cancel-in-progress state), or
            // cancellation was requested. Set loading canceled
            // status and broadcast it.
            success = false;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          } else if (playlist != null) {
            // Playlist expanded.

            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              // Send a broadcast to notify that the playlist has
              // been successfully expanded if it is of interest to
              // anybody.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes current before the broadcast.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(broadcastIntent);
            }
            // The save runs after EXPANDED is broadcast, so SAVED or an error follows it.
            if (success && saveAfterExpanding) {
              // Save expanded playlist as saving was requested.
              savePlaylist(playlist, filename);
            }
          } else {
            // Could not expand playlist. Set expanding error
            // status and broadcast it.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null or empty file name here ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME"));
      }

    }
  }

  /**
   * This runs on the main thread, so CANCEL reaches the running job instead of queueing behind it.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mellazo.anasid.afasy.Audio38532.PlaylistManager.action.CANCEL".equals(action)) {
        // The flag stays set for this instance, so later requests in the same instance report
        // cancellation.
        cancelled = true;
        if (store != null) {
          store.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which repeats the cancel for pending or running work.
        stopSelf();
      }
    }
    // The superclass still queues the intent; CANCEL matches no branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}

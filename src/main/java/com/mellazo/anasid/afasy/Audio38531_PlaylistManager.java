package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <h3>Audio38531_PlaylistManager class.</h3>
 * <p>Service to manage playlists related jobs.</p>
 */
public class Audio38531_PlaylistManager extends IntentService {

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
   * Audio38531_PlaylistManager constructor.
   */
  public Audio38531_PlaylistManager() {
    // Constructor
    // Do not use here anything dependent to Full/Constructed Context (e.g.
    // Context Wrapper Methods)
    super("Audio38531_PlaylistManager");
  }

  /**
   * Getter of the current {@link Playlist}.
   *
   * @return currentPlaylist: the current {@link Playlist}.
   */
  static Playlist getCurrentPlaylist() {
    // The current playlist is static, so every instance of this service and any caller in the same
    // process shares it. It survives the service being destroyed and recreated.
    return (currentPlaylist);
  }

  /**
   * Setter of current {@link Playlist}.
   *
   * @param playlist the {@link Playlist} to be set as current Playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    // The load and expand handlers call this before they send their broadcast, so receivers that
    // read it after the broadcast see the new playlist.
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
    // Stays null on every path except a fresh, uncancelled load. Callers treat null as "not
    // loaded" and read the reason from status.
    Playlist playlist = null;
    store = new PlaylistStore();
    if (store != null) {
      try {
        // The clock is read before load so that the time spent reading the file does not count
        // toward the playlist's age.
        final long now = System.currentTimeMillis();
        store.load(this, file);
        // If the store was cancelled during load, no playlist is returned and status is left as
        // the caller set it, typically LOADING.
        if (!store.isCancelled() && !store.hasFailed()) {
          final long playlistAge = now - store.timestamp;
          // A zero or negative limit disables the age check. Otherwise a negative age, meaning a
          // timestamp in the future, is rejected as stale. Example: with a limit of 86400000 (one
          // day), a store written 7200000 ms ago is FRESH, and one written 90000000 ms ago is
          // STALE.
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
        // FileNotFoundException is a subclass of IOException, so this catch must stay before the
        // general one or missing files would be reported as ERROR_LOADING.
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
            = context.getSharedPreferences("com.mellazo.anasid.afasy.Audio38531.PlaylistManager", MODE_PRIVATE);
    // Without the contains check, the first read before any setStatus still yields UNKNOWN through
    // the default value; the check just skips the lookup.
    if (settings != null && settings.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant. This happens if a constant is renamed while an old value is still saved.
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
    // This reads the persisted status rather than the field, so callers outside the service, or in
    // a new instance, see the last value written by setStatus.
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
    // A null or empty file name is rejected before any store is created. In that case the error
    // broadcast carries the file extra only when the name is non-null.
    if (playlist == null || file == null || "".equals(file)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(file, null);
    } else {
      // SAVING is set before the store is replaced, so an onDestroy arriving mid-save finds SAVING
      // and does not mark this store cancelled.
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
          // The saved broadcast carries the file name so receivers can tell which store was
          // written.
          broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
    broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the status field as it is at send time, so every caller must call
    // setStatus before broadcastError.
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
    // The field is updated first because broadcastError and onDestroy read it directly, without
    // going through preferences.
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(
            "com.mellazo.anasid.afasy.Audio38531.PlaylistManager", MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call from another component right after
        // this returns sees the new value.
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
      // A store that is saving is left alone so the write can finish. Loading stores and running
      // expanders are cancelled.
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
      // Actions are matched against this class's own prefix, so intents meant for the other
      // manager class are ignored here.
      if ("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.LOAD".equals(action)) {
        // Load a playlist from a Playlist Store file in internal storage.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME");
        // If the extra is absent, the default maximum age is one day (86400000 ms). A caller can
        // pass 0 or a negative value to accept a store of any age.
        final long max = intent.getLongExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        if (filename == null || "".equals(filename)) {
          // No file was set to load from. Set error status and broadcast it.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Load playlist.
          final Playlist playlist = loadPlaylist(filename, max);
          // Cancellation is checked after loading and takes precedence over a loaded playlist, so
          // a playlist loaded just before a cancel is discarded and not made current.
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
              broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before sending so that receivers of PLAYLIST_LOADED
              // find it through getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // Could not load playlist file. Set not-loaded error
            // status and broadcast it.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status holds the reason set by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
            // It stays LOADING if the store stopped without completing.
            broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.EXPAND".equals(action)) {
        // Expand current playlist.
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist is current, normally one set by an earlier LOAD
        // request handled on the same worker queue.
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
          // Only an empty name turns saving off here. A null name with the save flag set reaches
          // savePlaylist and ends in ERROR_SAVING.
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
            // The cancel flag was set before a builder existed, so the builder check further down
            // cannot catch this case.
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
              broadcastIntent.setAction("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one as current, before the broadcast is
              // sent.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(broadcastIntent);
            }
            // Saving happens only after EXPANDED has been broadcast, so receivers may see EXPANDED
            // followed by SAVED or an error.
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
      } else if ("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The file name may be null or empty here; savePlaylist turns that into ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME"));
      }

    }
  }

  /**
   * onStartCommand runs on the main thread, while onHandleIntent runs on the worker. This lets a
   * CANCEL request reach the running job instead of waiting in the queue behind it.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mellazo.anasid.afasy.Audio38531.PlaylistManager.action.CANCEL".equals(action)) {
        // Once set, the flag stays true for the rest of this service instance, so later LOAD and
        // EXPAND requests in the same instance report cancellation.
        cancelled = true;
        if (store != null) {
          store.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf triggers onDestroy, which cancels any pending or running store or builder a
        // second time.
        stopSelf();
      }
    }
    // The intent is still passed to the superclass, which queues it; onHandleIntent has no CANCEL
    // branch, so it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}

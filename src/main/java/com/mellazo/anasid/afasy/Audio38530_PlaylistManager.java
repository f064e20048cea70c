/*
 * Handles playlist load, expand and save requests as intents queued on the IntentService worker
 * thread, while CANCEL is acted on immediately in onStartCommand on the main thread; the volatile
 * fields carry state between those threads. Each step records its PlaylistStatus in a field and in
 * a private SharedPreferences file, so the static status helpers work from any ContextWrapper.
 * Data moves through the static playlist: LOAD or setPlaylist sets it, EXPAND reads and replaces
 * it, SAVE writes it to a file, so EXPAND and SAVE depend on an earlier LOAD or setPlaylist. Every
 * outcome is reported by a broadcast in the default category.
 */
package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio38530_PlaylistManager extends IntentService {
	/**
	 * Current EXPAND builder; held in a field so onStartCommand and onDestroy can cancel it from
	 * the main thread.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Current load or save store, replaced on each loadPlaylist and savePlaylist call and marked
	 * CANCELLED from other threads.
	 */
	private volatile PlaylistStore store;
	/**
	 * Last status given to updateStatus; broadcastError and PLAYLIST_NOT_LOADED send this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when onStartCommand receives CANCEL; LOAD reads it after the file read and EXPAND before
	 * any building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static and so shared by all instances and static callers; EXPAND and SAVE both operate on
	 * this playlist.
	 */
	private static Playlist playlist;
	
	public Audio38530_PlaylistManager() {
		super("Audio38530_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Loads filename with a new PlaylistStore and returns a playlist only if it is fresh;
	 * otherwise null, with the reason in status. With the default limit of 86400000 ms, a store
	 * timestamp 100000000 ms before now is too old, so the status becomes STALE and null is
	 * returned. A timestamp in the future makes the age negative and also STALE; a limit of zero
	 * or less disables the test.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist _playlist = null;
		
		store = new PlaylistStore();
		if(store != null) {
			try {
				// Taken before loading, so read time is not added to the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled but not failed store leaves status untouched here; onHandleIntent
				// then reports CANCELLED_LOADING.
				if(!store.isCancelled() && !store.hasFailed()) {
					long age_millisecs = (now - store.timestamp);
					if(max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs))
						updateStatus(PlaylistStatus.STALE);
					else {
						_playlist = store.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if(store.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			// most likely indicates that there is no internal file named 'filename'
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			// indicates some other IO error occured
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return _playlist;
	}
	
	/**
	 * Reads the last status stored by updateStatus, needing only a context; UNKNOWN when none is
	 * stored. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mellazo.anasid.afasy.Audio38530.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return _status;
	}
	
	/**
	 * Alternative to LOAD for supplying the playlist before EXPAND or SAVE.
	 */
	static void setPlaylist(Playlist _playlist) {
		playlist = _playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected at once. Those cases and an
	 * IOException all end in ERROR_SAVING plus an ERROR broadcast, while success sends
	 * PLAYLIST_SAVED with the filename and returns early.
	 */
	private void savePlaylist(Playlist playlist_to_save, String filename_to_save) {
		boolean ok = (playlist_to_save != null) && (filename_to_save != null) && !("".equals(filename_to_save));
		
		if(ok) {
			// onDestroy does not cancel the store while this status holds.
			updateStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist_to_save);
			if(store == null)
				return;
			
			try {
				store.save(this, filename_to_save);
				updateStatus(PlaylistStatus.SAVED);
				/// send out PLAYLIST_SAVED broadcast
				Intent result = new Intent();
				result.setAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
		    	result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", filename_to_save);
				sendBroadcast(result);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename_to_save, null);
	}
	
	/**
	 * Sets the field and writes its name under STATUS; commit blocks until the write completes, so
	 * readStatus returns the new value right after.
	 */
	private void updateStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs = getSharedPreferences("com.mellazo.anasid.afasy.Audio38530.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", _status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so each caller sets the failure status before calling;
	 * filename and playlist_id are included only when not null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		/// send out ERROR broadcast
		Intent result = new Intent();
		result.setAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", filename);
		if(playlist_id != null)
			result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(result);
	}

	/**
	 * These three helpers test the stored status, not an instance field, so the last writer
	 * decides the answer.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store is never cancelled while saving, so a save in progress finishes; a running or
		// pending load store is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(store != null) {
				if(store.isRunning() || store.isPending())
					store.state = TaskState.CANCELLED;
			}
		}
		
		if((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.LOAD".equals(action)) {
				// Stored first so isLoadingOrExpanding is true while the file is read.
				updateStatus(PlaylistStatus.LOADING);
				
				String _filename = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME");
				// Default limit is 86400000 ms, one day; zero or less turns off the age check.
				long _max_age_millisecs = intent.getLongExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist _playlist = null;
				boolean ok = (_filename != null) && !("".equals(_filename));
				
				if(ok) {
					_playlist = loadPlaylist(_filename, _max_age_millisecs);
					// Treated as cancelled if CANCEL arrived, the store was marked cancelled, or
					// an earlier expander was cancelled.
					ok = !cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled());
					if(ok) {
						/// send out PLAYLIST_LOADED broadcast
						if(_playlist != null) {
							ok = (_playlist != null);
							if(ok) {
								Intent result = new Intent();
								result.setAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the shared playlist; failures
								// keep the old one.
								playlist = _playlist;
						    	result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", _filename);
								sendBroadcast(result);
							}
						}
						else {
							// A null result without cancellation reports its reason through
							// STATUS, for example NOT_FOUND, STALE or ERROR_LOADING.
							Intent result = new Intent();
							result.setAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
					    	result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS", status.name());
					    	result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME", _filename);
							sendBroadcast(result);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(_filename, null);
					}
				}
				else {
					// A null or empty filename skips the store entirely.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(_filename, null);
				}
			}
			else if("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Resources res = null;
				// Local copy keeps this job's playlist and id stable if setPlaylist changes the
				// field meanwhile.
				Playlist _playlist = playlist;
				Playlist new_playlist = null;
				boolean ok = (_playlist != null);
				
				if(ok) {
					String _playlist_id = _playlist.getId();
					// A missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it; the expansion then ends in ERROR_EXPANDING.
					int _files_id = intent.getIntExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID", 0);
	                int _titles_id = intent.getIntExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int _descriptions_id = intent.getIntExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int _track_types_id = intent.getIntExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String _filename = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME");
	                // "".equals(null) is false, so with the flag set and no filename a save is
	                // still attempted and savePlaylist reports ERROR_SAVING.
	                boolean _save_after_expanding = (!("".equals(_filename)) && intent.getBooleanExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	                
	                // A CANCEL received before this job started stops it before any resource
	                // lookup.
	                ok = !cancelled;
	                if(!ok) {
	        			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, _playlist.getId());
	        			new_playlist = null;
	        			return;
	        		}
	                else {
	                	/// fetch string array resources
						if(_playlist != null) {
							res = getResources();
							if(res != null) {
								// Each job creates its own builder in the field, so a cancel from
								// onStartCommand targets this expansion.
								expander = new PlaylistBuilder(_playlist.getId(), _playlist.getTitle());
								if(expander != null) {
									try {
										String[] files = res.getStringArray(_files_id);
										String[] titles = res.getStringArray(_titles_id);
										String[] descriptions = res.getStringArray(_descriptions_id);
										String[] track_types = res.getStringArray(_track_types_id);
										// Carries description, tags, date and cover over from the
										// current playlist and passes the four resource arrays to
										// addTracks; a missing array throws before build, so
										// new_playlist stays null.
										new_playlist = expander.setDescription(_playlist.getDescription()).setTags(_playlist.getTags()).setDate(_playlist.getDate()).setCover(_playlist.getCover()).addTracks(files, titles, descriptions, track_types).build();
									}
									catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
	                }
					
					// Checked before the result, so a playlist built after CANCEL is not published
					// or saved.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _playlist_id);
					}
					else if(new_playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						/// send out PLAYLIST_EXPANDED broadcast
						ok = (new_playlist != null);
						if(ok) {
							Intent result = new Intent();
							result.setAction("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getPlaylist see the
							// expanded playlist.
							playlist = new_playlist;
					    	result.putExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID", new_playlist.getId());
							sendBroadcast(result);
						}
						
						// Follows the EXPANDED broadcast, so a second broadcast, PLAYLIST_SAVED or
						// ERROR, comes after it.
						if(_save_after_expanding)
							savePlaylist(new_playlist, _filename);
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, _playlist_id);
					}
				}
				else {
					// No playlist was loaded or set; the ERROR broadcast has no filename or id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				
				String _filename = intent.getStringExtra("com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME");
				// Writes the current shared playlist; if none is set the result is ERROR_SAVING.
				savePlaylist(playlist, _filename);
			}
			else if("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.mellazo.anasid.afasy.Audio38530.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(store != null)
					store.state = TaskState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which checks the store and expander again.
				stopSelf();
			}
		}
		
		// The superclass still queues the intent; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}

package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on earlier, on the main thread, in onStartCommand.
 */
public class Audio38392_PlaylistManager extends IntentService {

	/**
	 * This name differs between the playlist manager classes, so each class keeps its own stored
	 * status.
	 */
	private static final String PREF_NAME = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager";
	
    private static final String ACTION_SAVE = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_ERROR = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mellazo.anasid.afasy.Audio38392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The extra keys are the same strings in every playlist manager class, so one receiver can
     * read extras from any of them.
     */
    private static final String EXTRA_STATUS = "com.mellazo.anasid.afasy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mellazo.anasid.afasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.anasid.afasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.anasid.afasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.anasid.afasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is static, so it is shared by all instances and outlives a destroyed service while the
	 * process lives. LOAD and EXPAND assign it before their success broadcast, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStore storage = null;
    private volatile PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    public Audio38392_PlaylistManager() {
        super("Audio38392_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * A save in progress is left to finish. Loads and expands are marked cancelled so the worker
     * can stop.
     */
    @Override
    public void onDestroy() {
    	// Stop any loading or expanding still in progress, unless a save is running
    	if(status != PlaylistStatus.SAVING && storage != null 
    			&& (storage.isPending() || storage.isRunning())) {
    		storage.state = TaskState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	// Call the superclass onDestroy() method after all
    	// cancellation processing is finished
    	super.onDestroy();
    }
    
    /**
     * Called in response to: startService(Intent);
     * Cancel requests are handled here, before they reach the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancelled is never reset, so every request still queued on this instance also sees it as
        // cancelled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if(storage != null) {
        		storage.state = TaskState.CANCELLED;
        	}
        	if(expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Called in response to: startService(Intent);
     * Called on a worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    
        // Requests with a null intent are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the age limit is 86400000 ms, which is 24 hours. A value of 0 or
                // less disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		86400000L);
                // A null or empty filename is reported as ERROR_LOADING without touching storage.
                if(filename != null && !"".equals(filename)) {
	                final Playlist playlist = loadPlaylist(filename, maxAge);
            		// If cancellation was requested, report it as an error
            		if(cancelled || (storage != null && storage.isCancelled())
	                		|| (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
            		} else if(playlist != null) {
            			if(playlist != null) {
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// currentPlaylist is set before the broadcast so receivers calling
            				// getCurrentPlaylist see the new playlist. The status stays FRESH, as
            				// set by loadPlaylist.
            				currentPlaylist = playlist;
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				sendBroadcast(broadcastIntent);
            			}
                    } else {
                    	// EXTRA_STATUS tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    	Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				sendBroadcast(broadcastIntent);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist thePlaylist = currentPlaylist;
            	if(thePlaylist != null) {
	            	final String playlistId = thePlaylist.getId();
	            	// A missing resource extra gives id 0. getStringArray(0) throws
	            	// Resources.NotFoundException, and the expansion ends in ERROR_EXPANDING.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns off the save. A null filename still reaches
	            	// savePlaylist, which rejects it with ERROR_SAVING.
	            	final boolean saveAfterExpanding = "".equals(filename) ? false :
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist playlist = null;
	            	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, thePlaylist.getId());
	                    return;
	            	} else if(thePlaylist != null) {
		            	Resources resources = getResources();
		            	if(resources != null) {
		            		expander = new PlaylistBuilder(thePlaylist.getId(), thePlaylist.getTitle());
		                	if(expander != null) {
			            		try {
				            		final String filenames[] = resources.getStringArray(filesResId);
				                	final String titles[] = resources.getStringArray(titleResId);
				                	final String descriptions[] = resources.getStringArray(descriptionsResId);
				                	final String trackTypes[] = resources.getStringArray(trackTypesResId);
				                	playlist = expander.setDescription(thePlaylist.getDescription())
				                			.setAuthor(thePlaylist.getAuthor()).setDate(thePlaylist.getDate()).setTracks(thePlaylist.getTracks())
				                			.addTracks(filenames, titles, descriptions, trackTypes)
				                			.build();
			            		}
			            		catch (Resources.NotFoundException e) {
			            			e.printStackTrace();
			            		}
		                	}
		            	}
	            	}

                	// A cancel that arrives while build() is running is checked after the build,
                	// so the built playlist is dropped.
                	if(expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
                	} else if(playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if(playlist != null) {
	                		// Store expanded playlist to class variable
	                		Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				currentPlaylist = playlist;
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            				sendBroadcast(broadcastIntent);
	                	}
	                	// The save runs only after the EXPANDED broadcast, so receivers see the
	                	// expansion first and then either SAVED or an error.
	                	if(saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                	}
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever currentPlaylist holds when the request runs. If it is null,
            	// the result is ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);// Saves the current playlist
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here: cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Save the playlist to the given file.
     * Catches IOException and sends an error broadcast if saving fails.
     * @param playlist The playlist to save
     * @param filename The file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING
    	// broadcast below.
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	storage = new PlaylistStore(playlist);
        	if(storage == null) {
        		return;
        	}
        	try {
        		// SAVED is set before the broadcast so readStatus already returns it when
        		// receivers react.
        		storage.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
        		return;
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
    	}
    	// This is reached only on rejected input or an IOException. The filename is left out of
    	// the broadcast when null.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Load the playlist from the given file.
     * Catches IOException and records the failure in the status.
     * @param filename The file to load the playlist from
     * @param maxAgeMillis The maximum accepted age of the stored playlist, or 0 for no limit
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	storage = new PlaylistStore();
    	if(storage != null) {
    		try {
	    		// The time is taken before the load, so time spent reading does not add to the
	    		// file's age.
	    		final long currentMillis = System.currentTimeMillis();
				storage.load(this, filename);
				// Only use the result if the load was neither cancelled nor failed
				if(!storage.isCancelled() && !storage.hasFailed()) {
					// Example: with a limit of 86400000, a timestamp 90000000 ms old gives a diff
					// above the limit, so the result is STALE.
					final long diff = currentMillis - storage.timestamp;
					// A negative diff means the timestamp lies in the future. That is also treated
					// as stale.
					if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						// File found is too old to reuse
						setStatus(PlaylistStatus.STALE);
					} else {
						// Found a playlist which is of acceptable age (or no age limit)
						playlist = storage.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
					}
				} else if(storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		} catch(FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to get its own status.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch(IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Send the error to all receivers.
     * Note that the reason for error may be cancellation.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status is read from the field here, so callers set it with setStatus before calling
    	// this method.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sets the status field and stores it in the shared preferences under "STATUS",
     * so that other components can read the current stage of processing.
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is assigned before the preferences, so broadcastError sees the new status even
    	// if storing it fails.
    	this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus called right after this sees the
                // new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Retrieves the status stored in the shared preferences under "STATUS",
     * or defaults to UNKNOWN.
     * @return The playlist manager's last status, if stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING also counts as saving, because an expand can end with a save.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Retrieve the playlist currently retrieved or created by the playlist manager,
     * which is a static object.
     * @return The current playlist, if one exists.
     */
    static Playlist getCurrentPlaylist() {
    	// This value is shared with the worker thread without synchronization.
    	return currentPlaylist;
    }
    
    /**
     * Set the playlist as the current one.
     * @param playlist The playlist to set as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
}

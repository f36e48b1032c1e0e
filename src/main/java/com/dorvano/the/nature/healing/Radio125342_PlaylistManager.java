package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * <b>Note:</b> Any activities sending intents
 * to this service need to create a local broadcast receiver and filter for
 * these broadcasts:
 * <ul>
 * <li>com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.ERROR</li>
 * <li>com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_LOADED</li> 
 * <li>com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</li> 
 * <li>com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_EXPANDED</li> 
 * <li>com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_SAVED</li> 
 * </ul>
 */
public class Radio125342_PlaylistManager extends IntentService {
	
	// Keep a current reference to the loaded playlist for convenience
	private static Playlist currentPlaylist = null;
	
	// Helper classes
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Both helpers are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Flag playlist task has been cancelled
	private volatile boolean cancelled = false;
	
	// Cache the playlist manager status; it is also stored in the shared
	// preferences so that activities can find out whether we are busy
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local broadcast manager 
	private LocalBroadcastManager broadcastManager;	
	
	public Radio125342_PlaylistManager() {
		// The name given to the superclass names the worker thread; intents are handled one at a
		// time on it, in arrival order.
		super("Radio125342_PlaylistManager");
	}

	
	/**
	 * Creates an intent that starts this service to load the playlist at the 
	 * given filepath/URL unconditionally (maximum age 0).
	 * 
	 * @param filenameOrUrl  The filepath or URL of the playlist to load
	 */
	static Intent createLoadIntent(Context context, String filenameOrUrl) {
		// Create intent for loading
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.LOAD", null, context, Radio125342_PlaylistManager.class);
		// The filename extra key has no "Radio125342." segment, unlike the action names; receivers
		// and senders must use this exact key.
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filenameOrUrl);
		// A max age of 0 makes loadPlaylist skip the staleness check, so this intent always loads.
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);								
		return intent;
	}
	
	
	/**
	 * Specifies that this service load the playlist, if it is no older than 
	 * the desired maximum age in milliseconds.  If <span>maxAgeMillis</span> is 0, the 
	 * playlist will be loaded unconditionally. 
	 * 
	 * @param filenameOrUrl  The filepath or URL of the playlist to load
	 * @param maxAgeMillis  Load only if the playlist is no older than this (or 0 
	 *                      to load at all times)
	 */
	private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// The loader is stored in the field before loading so that a CANCEL arriving on the main
		// thread can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {  
			return playlist;
		}
		
		try {
			// Note the time for the max-age computation below
			long loadMillis = System.currentTimeMillis();
		
			// Load and check whether already canceled
			loader.load(this, filenameOrUrl);
			// A cancelled load returns null without setting a status, so the caller's cancellation
			// check reports it; a failed load sets ERROR_LOADING for the PLAYLIST_NOT_LOADED broadcast.
			if (loader.isCancelled()) {
				return playlist;
			}
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Check whether too old, if maxAgeMillis was specified
			long fileAgeMillis = loadMillis - loader.timestamp;
			// A negative age means a modification time in the future, which is treated as stale as
			// well. With the 86,400,000 ms default, a file older than one day is rejected.
			if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Parse the loaded playlist
			playlist = loader.getPlaylist(this);
		
			// FRESH is set only after parsing succeeds; a parse IOException goes to ERROR_LOADING
			// instead.
			setStatus(PlaylistStatus.FRESH);
			
			// Pass the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so this catch must stay before the
			// IOException catch.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        
		return playlist;
		
	}
	
	/**
	 * Reads the playlist manager status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
            
        SharedPreferences settings = cw.getSharedPreferences("com.dorvano.the.nature.healing.Radio125342.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	String savedStatus= settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
        	// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
        	// constant, for instance after a constant is renamed.
        	status = PlaylistStatus.valueOf(savedStatus);
        }
                        
		return status;
	}
		
	
	/**
	 * Gets the prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.dorvano.the.nature.healing.Radio125342.PlaylistManager.";
	}


	/**
	 * Sets the current playlist, if it has already been loaded.
	 * 
	 * @param playlist  The playlist to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it is shared by all instances and callers and survives the
		// service being destroyed while the process lives.
		Radio125342_PlaylistManager.currentPlaylist = playlist;
	}	
	
	
	/**
	 * Specifies that this service save the playlist.
	 * 
	 * @param playlist  The playlist to save
	 * @param filepath  The local filepath to save to
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		// If the caller does not specify a playlist or a filepath, broadcast an error
		if (playlist == null || filepath == null || "".equals(filepath)) {
			// The status is set before the error broadcast because broadcastError copies the
			// current status into the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}
				
		setStatus(PlaylistStatus.SAVING);
		
		// The saving loader replaces the field, so a later CANCEL or onDestroy acts on this one
		// rather than a previous loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {  
			return;
		}
		
		try {
			// Save the playlist file and broadcast if it has been saved 
			loader.save(this, filepath);
			// SAVED is set before the broadcast so that receivers calling readStatus see the
			// finished state.
			setStatus(PlaylistStatus.SAVED);			
			Intent intent = new Intent();
			intent.setAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filepath);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
        		        
	}
	
	
	/**
	 * Caches the status in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {

		// The field is cached as well, so broadcastError and onDestroy can read it without going
		// to preferences.
		this.status = status;
		
        SharedPreferences settings = getSharedPreferences("com.dorvano.the.nature.healing.Radio125342.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
 	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
				editor.putString("STATUS", status.name());
		        // commit writes synchronously, so the status is stored before any broadcast sent
		        // right after; this is acceptable because it runs on the worker thread.
		        editor.commit();
	        }
        }	
	}
	
	
	/**
	 * Broadcasts the error broadcast and the failed playlist file or the failed playlist ID.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {	
		Intent intent = new Intent();
		intent.setAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra holds whatever status was set last, so callers must call setStatus
        // before this method.
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
	        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) { 
	        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Returns true if playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(cw);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}

	/**
	 * Returns true if the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean loading = false;
		
		PlaylistStatus status = readStatus(cw);
		loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loading;
	}

	
	/**
	 * Returns true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean saving = false;
		
		PlaylistStatus status = readStatus(cw);
		saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return saving;
	}


	@Override
	public void onCreate() {
		super.onCreate();
        
        // The manager is created here because every handler that broadcasts uses it, and they all
        // run after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);	        
	}

	@Override
	public void onDestroy() {
		
		// Stop loading 
		if (status != PlaylistStatus.SAVING && // must finish saving their current file
				loader != null && (loader.isPending() || loader.isRunning())) { 
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		
		// Stop expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) { 
			expander.cancel(); 
		}

		super.onDestroy();
	}
	

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) { 
			return;
		}
		
		final String action = intent.getAction();
				
		// Do we need to load a playlist file
		if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is written to preferences at once, so isLoadingOrExpanding returns true
			// while this load runs.
			setStatus(PlaylistStatus.LOADING);
			
			final String filenameOrUrl = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the maximum age defaults to one day; createLoadIntent
			// always passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L); // 24*60*60*1000
			
			// If the playlist file/URL is not specified, broadcast an error and quit
			if (filenameOrUrl == null || "".equals(filenameOrUrl)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			
			// Load the playlist file
			Playlist playlist = loadPlaylist(filenameOrUrl, maxAgeMillis);
			
			// Maybe it has been cancelled
			if (cancelled ||
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// The cancellation check comes before result handling, so a cancelled load
				// broadcasts ERROR even if a playlist was parsed.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameOrUrl, null);
				return;
			}
			
			// Broadcast results if the playlist was OK
			if (playlist != null) {
				if (playlist != null) {
					Intent local = new Intent();
					local.setAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_LOADED");
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is updated only on success, so a failed load
					// keeps the previous one.
					currentPlaylist = playlist;
			        local.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filenameOrUrl);
			        local.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(local);
				}			
				
			// Otherwise, broadcast the failure
			} else {
				Intent local = new Intent();
				local.setAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				local.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status here is whichever loadPlaylist left, for example NOT_FOUND, STALE or
		        // ERROR_LOADING; if the loader could not be created it is still LOADING.
		        local.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
		        local.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filenameOrUrl);
				broadcastManager.sendBroadcast(local);
			}
			
		// Otherwise, if we are expanding resources
		} else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// Get the current playlist to expand (it should have been loaded by now)
			Playlist resourcePlaylist = currentPlaylist;
			String playlistId = null; 
			
			// Expanding requires a playlist loaded earlier by LOAD or set through
			// setCurrentPlaylist.
			if (resourcePlaylist == null) {		
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);		
				return;
			}
			playlistId = resourcePlaylist.id;
			
			// Get the resource arrays for the expander
			final int filesResId  = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);  
			final int titlesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descResId   = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);  
			final int typesResId  = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	
			
			// Get the filepath of a saved playlist, if needed
			final String filepath = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");  			
			// A null filepath is not "", so save can be true with a null path; savePlaylist then
			// reports ERROR_SAVING.
			final boolean save = "".equals(filepath) ? false :  
					intent.getBooleanExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	 
						
			// Expand the playlist if the resource playlist has been loaded
			if (cancelled) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, resourcePlaylist.id);				
				playlist = null;
								
			} else if (resourcePlaylist != null) {
				
				// Load resources
				Resources resources = getResources();
				if (resources != null) {
					
					// Expand resources and check for cancellation
					expander = new Playlist.PlaylistExpander(
							resourcePlaylist.id, resourcePlaylist.name);
					if (expander != null) {
						
						// Load resource lists
						final String[] files  = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descs  = resources.getStringArray(descResId);
						final String[] types  = resources.getStringArray(typesResId);
						
						// Copy the playlist properties to the expander
						expander.creator = resourcePlaylist.creator;
						expander.info = resourcePlaylist.info;
						expander.description = resourcePlaylist.description;
						expander.image = resourcePlaylist.image;
						// The expander is kept in the field so that CANCEL or onDestroy can call
						// cancel() on it during expand.
						playlist = expander.expand(files, titles, descs, types).build();
					}
				}
				
			}

			// Maybe it has been cancelled
			if (expander != null && expander.isCancelled()) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// If we have loaded and expanded the playlist without errors
			if (playlist != null) {
				// The audio service, currentPlaylist and the broadcast all use the expanded
				// playlist.
				setStatus(PlaylistStatus.EXPANDED);
				
				// Update the audio service
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent local = new Intent();
					local.setAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					local.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
			        local.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(local);
				}

				// If caller requested that we save the file after expanding it;
				// savePlaylist() handles the case of an empty filepath
				if (save) {
					// Saving runs on the same worker thread after the EXPANDED broadcast has been
					// sent, and changes the status to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filepath); 
				}
				
			// Otherwise, broadcast the expansion error
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);						
			}

		// Otherwise, if we are saving the current playlist to a local file
		} else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Save the currently loaded playlist
			savePlaylist(currentPlaylist, 
					intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME"));
		
		// Otherwise, if we are cancelling some other action
		} else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.CANCEL".equals(action)) {			
			// Cancellation is handled in onStartCommand()
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is checked here on the main thread because onHandleIntent would only see it after
		// the running job ends.
		if (intent != null && "com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.CANCEL".equals(intent.getAction())) {			
			// The cancelled flag is never reset, but stopSelf destroys this instance, so a later
			// request gets a new instance.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

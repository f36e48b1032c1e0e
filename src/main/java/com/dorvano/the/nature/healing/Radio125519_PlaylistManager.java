/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a PlaylistStatus, both in
 * a field and in private shared preferences, so the static helpers can read it without a service
 * instance. A loaded or expanded playlist is kept in a static field shared across the process.
 * EXPAND and SAVE work on that field, so a LOAD must have succeeded first. CANCEL is handled in
 * onStartCommand on the main thread, ahead of the queue, and flags the running loader or expander.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvano.the.nature.healing.Playlist.PlaylistExpander;
import com.dorvano.the.nature.healing.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker service for loading, saving or expanding playlists.
 */
public class Radio125519_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.CANCEL";
	
	// Intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.ERROR";
	
	private static final String KEY_PREFIX = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.";
	private static final String PREFS_NAME = "com.dorvano.the.nature.healing.Radio125519.PlaylistManager";
	/**
	 * Extras keys use this shorter prefix, which differs from KEY_PREFIX, so receivers must read
	 * extras through the EXTRA_ constants rather than building names from getKeyPrefix.
	 */
	private static final String EXTRA_KEY_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.";
	
	// Extras keys
	public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX+"extra.FILENAME";	
	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX+"extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX+"extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX+"extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX+"extra.PLAYLIST_ID";	
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX+"extra.STATUS";	
		
    // Status of the manager
	private static final String PREF_STATUS = "STATUS";	
	/**
	 * This field mirrors the last value given to setStatus. It is volatile because onDestroy and
	 * broadcastError read it while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none has been stored yet. A stored
	 * string that is not a PlaylistStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences playlistManagerSharedPrefs;
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		playlistManagerSharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((playlistManagerSharedPrefs != null) && (playlistManagerSharedPrefs.contains(PREF_STATUS))) {
			retVal = PlaylistStatus.valueOf(playlistManagerSharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));	
		}
		
		return retVal;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for this check and for isSavingOrExpanding alike.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Static Playlist
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	private static Playlist sharedPlaylist = null;	
	
	/**
	 * Returns null until a LOAD or EXPAND succeeds. The playlist is static, so it outlives this
	 * service, which stops once its queue is empty.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio125519_PlaylistManager.sharedPlaylist = playlist;
	}
		
	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Intent factory methods
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	static Intent createLoadIntent(Context context, String filename) {		
		// A max age of 0L makes loadPlaylist skip the age check, so a load started here accepts a
		// file of any age. The 24-hour default applies only when an intent omits the extra.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio125519_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before it is widened to
	 * long.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS	= 1000 * 60 * 60 * 24;	// 24 hours
		
	// Cancellation
	private volatile boolean cancelled;

	public Radio125519_PlaylistManager() {
		super("Radio125519_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();

		// Get local broadcast manager instance
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A running loader is cancelled by writing its state directly, except while SAVING, so a save
	 * in progress is left to finish when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel any pending activities with service, but not while saving
		if ((this.status != PlaylistStatus.SAVING) &&
			(loader != null) && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && 
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	private volatile PlaylistLoader	loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a job that is
	 * already running. The CANCEL intent is still passed to super, so it is queued too;
	 * onHandleIntent matches no action for it and ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		// Check for special case of CANCEL action
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so any LOAD or EXPAND that this service instance still
				// handles afterwards reports cancellation.
				cancelled = true;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop service
				stopSelf();
        	}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
    	String filename, playlistId;
		
		if (intent != null) {
			final String action = intent.getAction();

			Intent failureIntent = null;
			Intent successIntent = null;
			
			if (ACTION_LOAD.equals(action)) {
				// 
				// LOAD
				//
				setStatus(PlaylistStatus.LOADING);

				// A missing or empty filename gives ERROR_LOADING. When the filename is null, the
				// error broadcast carries no filename extra.
				filename = intent.getStringExtra(EXTRA_FILENAME);				
				
				if ((filename == null) || "".equals(filename)) {
					// No file to load from
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast ERROR intent
					broadcastError(filename, null);
				}
				else {
					// Load from file 
					playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLIS));
					
					// Cancellation is checked after loadPlaylist returns, and it wins over any
					// result. An expander left over from an earlier EXPAND on this instance also
					// counts.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						// If loading has been cancelled, then cancel all status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast CANCELLED intent
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
						// Always broadcast loaded Intent if successful
							// regardless of expanded state
							if (playlist != null) {
								// Set up success intent to be published
								successIntent = new Intent();				
								successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store static playlist
								Radio125519_PlaylistManager.sharedPlaylist = playlist;
								// Include details of the file and playlist loaded
								successIntent.putExtra(EXTRA_FILENAME, filename);
								// Receivers need the id to match later EXPANDED or error
								// broadcasts to this playlist.
								successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								// Broadcast loaded intent
								broadcastManager.sendBroadcast(successIntent);
							}
						}
						else {
							// Set up failure (not loaded) intent to be published
							failureIntent  = new Intent();				
							// The status extra tells why loadPlaylist returned null, for example
							// NOT_FOUND, STALE or ERROR_LOADING, each set inside it.
							failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Include details of the file attempted to load from
							failureIntent.putExtra(EXTRA_STATUS, status.name());
							failureIntent.putExtra(EXTRA_FILENAME, filename);

							// Broadcast not loaded intent
							broadcastManager.sendBroadcast(failureIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// 
				// EXPAND
				//
				setStatus(PlaylistStatus.EXPANDING);
				
				// Current playlist must be loaded already and static
				playlist = Radio125519_PlaylistManager.sharedPlaylist;
				
				if (playlist != null) {
					playlistId = playlist.id;
					
					// An omitted resource id defaults to 0, which getStringArray cannot resolve;
					// it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not match "", so
					// the extra is honoured, and savePlaylist then rejects null with ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expand from arrays
					if (cancelled) {
						// Nulling the playlist below makes the final branch also set
						// ERROR_EXPANDING and broadcast again, unless an earlier expander reports
						// cancellation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
						// Broadcast CANCELLED intent
						broadcastError(null,playlistId);
						
						// Force error
						playlist = null;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								// A new expander is created for each expansion and kept in the
								// field, so CANCEL and onDestroy can reach it while expand runs.
								expander = new PlaylistExpander(playlist.id, playlist.name);
								
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Copies the source playlist's metadata so the built playlist
									// keeps its name, description, filename and track type.
									expander.name = playlist.name;
									expander.description = playlist.description;
									expander.filename = playlist.filename;
									expander.trackType = playlist.trackType;
									
									// Replaces the local playlist with the expanded build. The
									// static shared playlist is only replaced once the EXPANDED
									// branch below is reached.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}							
						}
					}
					
					// A cancelled expander takes priority over any built playlist, so a cancelled
					// result is never stored or broadcast.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast CANCELLED intent
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							// Set up success intent to be published
							successIntent  = new Intent();				
							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store static playlist
							Radio125519_PlaylistManager.sharedPlaylist = playlist;
							// Include details of the playlist expanded
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast expanded intent
							broadcastManager.sendBroadcast(successIntent);
						}
						
						// Save the expanded playlist, if calling activity expects that
						if (saveAfterExpanding) {
							// Runs synchronously on this worker thread after EXPANDED has been
							// broadcast, so the status then moves on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						
						// Broadcast ERROR intent
						broadcastError(null, playlistId);
					}
				}
				else {
					// Current playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast ERROR intent
					broadcastError(null, null);
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				// 
				// SAVE
				//
				setStatus(PlaylistStatus.SAVING);

				// Current playlist must be loaded already and static
				playlist = Radio125519_PlaylistManager.sharedPlaylist;
				// A null shared playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			// else not supported intent action
		}
	}

	/**
	 * Replaces the loader with one wrapping the playlist. Because the status is SAVING, onDestroy
	 * leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		// Save to file
		boolean succeeded = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					succeeded = true;
				} catch (IOException e) {
					// Only IOException is caught. The playlist stays in memory, and the status
					// becomes ERROR_SAVING.
					e.printStackTrace();
					succeeded = false;
				}

				if (succeeded) {
					setStatus(PlaylistStatus.SAVED);

					// Set up success intent to be published
					Intent successIntent  = new Intent();				
					successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Include details of the file saved to 
					successIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcast saved intent
					broadcastManager.sendBroadcast(successIntent);
				}
				else {
					// Save failed
					setStatus(PlaylistStatus.ERROR_SAVING);

					// Broadcast error intent
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast error intent
			broadcastError(filename , null);
		}
	}

	/**
	 * The field is set before the preferences write. commit writes synchronously, so getStatus in
	 * other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences playlistManagerSharedPrefs;
		SharedPreferences.Editor editor;
		
		this.status = status;

		playlistManagerSharedPrefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (playlistManagerSharedPrefs != null) {
			editor = playlistManagerSharedPrefs.edit();

			// Write status to persistent store
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so every caller sets the error or cancel
	 * status first. Null filename or id extras are simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Set up other failure intent to be published
		Intent errorIntent  = new Intent();				
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include details of the status on error
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		// Include details of the file attempted to load from or save to (if applicable)
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		// Include details of the playlist expanded (if applicable)
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast error intent
		broadcastManager.sendBroadcast(errorIntent);
	}

	// Load playlist data
	private Playlist loadPlaylist(String filename,long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now, loadTimestamp;

				// The clock is read before loading, so the time spent reading the file is not
				// counted in the playlist's age.
				now = System.currentTimeMillis();

				loader.load(this, filename);
				
				// A cancelled load returns null without changing the status. The caller's
				// cancellation check then sets CANCELLED_LOADING.
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					// Return nothing if already cancelled or failed; a failed read is an error
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Check maxAge
				loadTimestamp = loader.timestamp;
				// now now holds the playlist's age. For example, with maxAge 86,400,000 and a file
				// stamped 90,000,000 ms ago, the age exceeds maxAge and the result is STALE. A
				// timestamp in the future gives a negative age, which is also STALE.
				now -= loadTimestamp;
				
				// A maxAge of zero or less turns the age check off.
				if (maxAge > 0L) {
					if ((now < 0L) || (now > maxAge)) {
						setStatus(PlaylistStatus.STALE);

						// Playlist is too old, return null
						return playlist;
					}
				}
				
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
}

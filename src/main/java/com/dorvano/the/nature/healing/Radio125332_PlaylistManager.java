/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the current
 * playlist from four string-array resources, or saving it to a file. Requests arrive as Intents.
 * onStartCommand acts on a cancel at once by setting a flag and cancelling the running loader or
 * expander, while onHandleIntent handles the other requests one at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Results
 * go out as local broadcasts, and a loaded or expanded playlist is kept in a static field that
 * outlives any one service instance.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <code>{@link IntentService}</code> that loads, expands and saves 
 * playlists and keeps its last known status in the app shared 
 * preferences.
 * All responses to the scheduled work are sent as local broadcast 
 * <code>Intent</code>s.
 */
public class Radio125332_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file in which setStatus and readStatus keep the status
	 * entry.
	 */
	private static final String  _PLAYLIST_MANAGER_PREFERENCES    = "com.dorvano.the.nature.healing.Radio125332.PlaylistManager";
	
	private static final String  _STATUS_PREFERENCE               = "STATUS";
	/**
	 * Action and broadcast strings come from the static getActionPrefix(), so they can be
	 * initialised here even though that method is declared further down; extra keys use their own
	 * fixed prefix.
	 */
	public static final String  _BROADCAST_ERROR  
		= getActionPrefix() + "broadcast.ERROR";
	public static final String  _ACTION_LOAD                      
		= getActionPrefix()  + "action.LOAD";
	public static final String _BROADCAST_PLAYLIST_LOADED      
		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String _BROADCAST_PLAYLIST_NOT_LOADED  
		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String  _EXTRA_FILENAME                   
		= "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
	public static final String  _EXTRA_STATUS                     
		= "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
	public static final String  _EXTRA_PLAYLIST_ID                
		= "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String _BROADCAST_PLAYLIST_EXPANDED       
		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String _BROADCAST_PLAYLIST_SAVED          
		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Static, so the last loaded or expanded playlist outlives a single service instance, and it
	 * is what EXPAND and SAVE operate on.
	 */
	private static Playlist  currentPlaylist  = null;
	public static final String _ACTION_EXPAND                     
		= getActionPrefix() + "action.EXPAND";
	public static final String  _EXTRA_FILES_RES_ID                = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
	public static final String  _EXTRA_TITLES_RES_ID               = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
	public static final String  _EXTRA_DESCRIPTIONS_RES_ID         = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String  _EXTRA_TRACK_TYPES_RES_ID          = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String  _EXTRA_SAVE                        = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String _ACTION_SAVE                       
    	= getActionPrefix()  + "action.SAVE";
	/**
	 * Used as the age limit when a LOAD intent carries no max-age extra; createLoadIntent always
	 * sets 0, which turns the limit off.
	 */
	public static final long    _DEFAULT_MAX_AGE                  	= 86400000L; /* one day */
	public static final String _ACTION_CANCEL                     
		= getActionPrefix() + "action.CANCEL";
	
	
	
	/**
	 * The name given to IntentService is used for its worker thread.
	 */
	public Radio125332_PlaylistManager () {
		super("Radio125332_PlaylistManager");
	} // END CONSTRUCTOR $Radio125332_PlaylistManager.
	
	
	
	/**
	 * Convenience method for starting a playlist load.
	 * @param 	context  The <code>{@link Context}</code> from which to 
	 * 			create the <code>{@link Intent}</code>.
	 * @param 	playlistFilename  The filename of the playlist to load.
	 * @return 	an <code>{@link Intent}</code> to use in starting the service 
	 * that will handle the request.
	 */
	static Intent createLoadIntent (Context context, String playlistFilename) {
		Intent intent = new Intent(_ACTION_LOAD, null, context, Radio125332_PlaylistManager.class);
		intent.putExtra(_EXTRA_FILENAME, playlistFilename);
		intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means no age limit
		return intent;
	} // END createLoadIntent().
	
	
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that onHandleIntent started on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander  playlistExpander  = null;
	private volatile Playlist.PlaylistLoader    playlistStore     = null;
	
	
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file; the
	 * status preference tells these apart, except on cancel, where it is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		PlaylistStatus  status   = null;
		Playlist        playlist = null;
		// A new loader is made on each call and kept in the field, so a cancel arriving on the
		// main thread can mark it cancelled while it is loading.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) { return playlist; }
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistStore.load(this, playlistFilename);
			if (playlistStore.isCancelled()) { return playlist; }
			if (playlistStore.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
			long age    = currentTimeMillis - playlistStore.timestamp;
			// Example with maxAge 86400000 (one day): a file stamped 25 hours earlier has age
			// 90000000, which is over the limit, so the status becomes STALE and null is returned.
			// A negative age, from a timestamp later than now, is also stale. A maxAge of 0 or
			// less skips the check.
			if ((maxAge > 0) && ((0 > age) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistStore.getPlaylist(this);
				status = PlaylistStatus.FRESH;
				setStatus(status);
				// AudioService hears of the playlist here, before onHandleIntent makes it current
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException notFoundEx) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (IOException lowlevelEx) {
			status = PlaylistStatus.ERROR_LOADING;
			lowlevelEx.printStackTrace();
			setStatus(status);
		}
		return playlist;
	} // END loadPlaylist().
	
	
	
	// constants
	
	static final String  _EXTRA_MAX_AGE_MILLISECS  = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// #end constants
	
	
	
	/**
	 * Checks the value of the status preference.
	 * @return  Access the last known <code>{@link PlaylistStatus}</code> 
	 * 			of this app's playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus  status  = PlaylistStatus.UNKNOWN;
		SharedPreferences  preferences  = contextWrapper.getSharedPreferences(_PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(_STATUS_PREFERENCE)) {
				String statusString = preferences.getString(_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
				// setStatus stores status.name(), which valueOf maps back to the same constant.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	} // END readStatus().
	
	
	
	/**
	 * Convenience method.
	 * @return  the prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.dorvano.the.nature.healing.Radio125332.PlaylistManager.";
	} // END getActionPrefix().
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio125332_PlaylistManager.currentPlaylist = playlist;
	} // END setCurrentPlaylist().
			
			
			
	/**
	 * Writes the playlist to the given file and broadcasts the result.  
	 * Calls <code>{@link Radio125332_PlaylistManager#setStatus(PlaylistStatus)}</code>.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, such as a SAVE before any load, or a null or empty filename reports
		// ERROR_SAVING without touching storage.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			PlaylistStatus  status  = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}
		PlaylistStatus  status  = PlaylistStatus.SAVING;
		setStatus(status);
		// The loader also writes files; holding it in the field makes it visible to onDestroy,
		// which leaves it alone while the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) { return; }
		try {
			playlistStore.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);
			Intent intent = new Intent();
			intent.setAction(_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(_EXTRA_FILENAME, filename);	
			// The success broadcast carries only the filename. Failures go through broadcastError,
			// which reads the status that was just set.
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	} // END savePlaylist().
	
	
	
	/**
	 * Saves the <code>status</code> parameter to the shared preferences file.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it right
		// after this call.
		this.status = status;
		SharedPreferences  preferences  = getSharedPreferences(_PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences == null) { return; }
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (preferencesEditor == null) { return; }
		preferencesEditor.putString(_STATUS_PREFERENCE, status.name());
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		preferencesEditor.commit();
	} // END setStatus.
	
	
	
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate; broadcasts sent through it stay inside the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status first, because this extra reports whatever the field holds.
		intent.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	} // END broadcastError().
	
	
	
	/**
	 * @return  the current playlist, or <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // END getCurrentPlaylist().
	
	
	
	/**
	 * @return  true is last known status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(wrapper));
	} // END isExpanding().
	
	
	
	/**
	 * @return  <code>true</code> if last known status is 
	 * 			{@link PlaylistStatus#LOADING} 
	 * 			or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		switch (readStatus(wrapper)) {
			case LOADING  :  return true;
			case EXPANDING:  return true;
			default:         return false;
		}
	} // END isLoadingOrExpanding().
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		switch (Radio125332_PlaylistManager.readStatus(wrapper)) {
			case SAVING   :  return true;
			case EXPANDING:  return true;
			default:         return false;
		}
	} // END isSavingOrExpanding().
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} // END onCreate().
	
	
	
	@Override
	public void onDestroy () {
		// While saving, the loader's state is left unchanged. Otherwise a pending or running load
		// is marked cancelled, and a pending or running expander is cancelled, before the service
		// goes away.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	} // END onDestroy().
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (_ACTION_LOAD.equals(action)) {
			final PlaylistStatus status;
			// LOADING is stored before validation, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			String  playlistFile = intent.getStringExtra(_EXTRA_FILENAME);
			// Without the extra, the one-day default applies; a value of 0 turns off the age
			// check.
			long  maxAgeMillis = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, _DEFAULT_MAX_AGE);
			if ((playlistFile == null) || ("".equals(playlistFile))) {
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				broadcastError(playlistFile, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
			// Cancellation wins over any result. If onStartCommand flagged a cancel, or the loader
			// or expander reports cancelled, CANCELLED_LOADING is stored and an error is
			// broadcast, even when a playlist was returned.
			if ((this.cancelled == true) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(playlistFile, null);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Radio125332_PlaylistManager.setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(_EXTRA_FILENAME, playlistFile);
				broadcastIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(_EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(_EXTRA_FILENAME, playlistFile);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist made current earlier; if there is none, it fails
			// at once with ERROR_EXPANDING.
			Playlist originalPlaylist = Radio125332_PlaylistManager.getCurrentPlaylist();
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = originalPlaylist.id;
			Playlist playlist = null;
			// All four ids must name string arrays. The extras default to 0, and that value is
			// passed straight to getStringArray.
			int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFile = intent.getStringExtra(_EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename does not, so savePlaylist then
			// reports ERROR_SAVING after a successful expand.
			boolean save = (("".equals(playlistFile)) ? false : intent.getBooleanExtra(_EXTRA_SAVE, false));
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
			} else if (originalPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expander keeps the original id and name, and description, source,
					// version and created are copied below; the tracks come from the four arrays.
					playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (playlistExpander != null) {
						String[] stream_files = null, stream_titles = null, stream_descriptions = null, stream_types = null;
						stream_files = res.getStringArray(filesResId);
						stream_titles = res.getStringArray(titlesResId);
						stream_descriptions = res.getStringArray(descriptionsResId);
						stream_types = res.getStringArray(trackTypesResId);
						final Playlist.PlaylistExpander expander;
						expander = playlistExpander;
						expander.description = originalPlaylist.description;
						expander.source = originalPlaylist.source;
						expander.version = originalPlaylist.version;;
						expander.created = originalPlaylist.created;
						playlist = expander.expand(stream_files, stream_titles, stream_descriptions, stream_types).build();
					}
				}
			}
			// A cancel during the expand leaves the current playlist unchanged and reports the old
			// id.
			if (playlistExpander != null && playlistExpander.isCancelled()) { // cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before it becomes the current one.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio125332_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the EXPANDED broadcast, so listeners see the new playlist
				// before the status moves to SAVING.
				if (save == true) {
					savePlaylist(playlist, playlistFile);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
		} else if (_ACTION_SAVE.equals(action)) {
			// Saves whichever playlist is current to the filename from the extra.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = Radio125332_PlaylistManager.getCurrentPlaylist();
			String playlistFile = intent.getStringExtra(_EXTRA_FILENAME);
			savePlaylist(p, playlistFile);
		} else if (_ACTION_CANCEL.equals(action)) {
			return;
		}
	} // END onHandleIntent().
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent runs on the worker thread only after the
		// current request finishes. Setting the flag here lets a load or expand that is in
		// progress see the cancel.
		if (intent != null && _ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf requests that the service stop; the cancel intent is still passed to super
			// below, which queues it for onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} // END onStartCommand().
	
	
	
} // END class Radio125332_PlaylistManager.

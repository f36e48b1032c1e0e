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
 * The PlaylistManager allows clients to issue commands related to playlists.
 * Clients issue commands by sending an Intent to this service; this class
 * processes the commands and (optionally) sends back results in another
 * Intent. Clients specify which command to run by setting the Intent's action
 * to one of the COMMAND_* constants defined in this class. Parameters for
 * commands are specified in the Intent's "extras" and results come back in the
 * extras. Once the command has been executed, this service posts a Intent
 * back to the client with an action of BROADCAST_* value; the client determines
 * which command succeeded or failed by looking at the action of the reply
 * Intent.
 */
public class Radio125392_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds the last status, so other components can read it through
	 * readStatus without binding to the service.
	 */
	static final String PREFS_NAME = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager";

	/**
	 * Key under which setStatus stores the PlaylistStatus name; readStatus parses it back with
	 * valueOf, so renaming an enum constant breaks reading of already stored values.
	 */
	static final String STATUS = "STATUS";

	// Commands that can be invoked
	public static final String COMMAND_LOAD_FRESH_PLAYLIST = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.LOAD";
	public static final String COMMAND_EXPAND_PLAYLIST = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.EXPAND";
	public static final String COMMAND_SAVE_PLAYLIST = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.SAVE";
	public static final String COMMAND_CANCEL_CURRENT_COMMAND = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.CANCEL";

	// Extras for commands
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";

	// Actions for broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.ERROR";

	// Extras for broadcasts
	public static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";

	// Sends the results back to clients
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives each IntentService instance and is shared by every command
	 * and by callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set the name of this service.
	public Radio125392_PlaylistManager() {
		super("Radio125392_PlaylistManager");
	} //end constructor

	/**
	 * Returns PREFS_NAME with a trailing dot, for building keys under the same namespace.
	 */
	public static String getPrefix() {
		return Radio125392_PlaylistManager.PREFS_NAME + ".";
	} // end getPrefix

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				Radio125392_PlaylistManager.COMMAND_LOAD_FRESH_PLAYLIST, null,
				context, Radio125392_PlaylistManager.class);
		intent.putExtra(Radio125392_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the freshness check off, so this intent loads the file whatever its
		// age.
		intent.putExtra(Radio125392_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	} // end createLoadIntent

	static Playlist getCurrentPlaylist(){
		return Radio125392_PlaylistManager.currentPlaylist;
	} // end getCurrentPlaylist

	/**
	 * These checks read the stored status rather than the field, so they work from any context,
	 * even while no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context){
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	} // end isExpanding

	static boolean isLoadingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // end isLoadingOrExpanding

	static boolean isSavingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // end isSavingOrExpanding
	/**
	 * Loads the named playlist if the max age is not positive or if the
	 * playlist file is fresh enough. Returns null if the playlist is stale,
	 * the loading was stopped or the playlist fails to load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// 1. Get a playlist store object, which is what actually loads the
		// playlist.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore == null) {
			return playlist; // couldn't get a store
		} // end if

		try {
			// 2. Get last modified date of file and parse JSON playlist, but
			// because loading the playlist is a long running operation,
			// monitor the loader's State in case the user cancelled the
			// loading.
			final long now = System.currentTimeMillis();
			// Long running; onStartCommand may set the loader to CANCELLED from the main thread
			// while this runs.
			this.playlistStore.load(this, filename);
			if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
				// 3. Check age of playlist. Keep this playlist only if it is
				// fresh enough. A playlist is fresh if the max age is not
				// positive or if the last modified date is not too old.
				final long diff = now - this.playlistStore.timestamp;
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}	else {
					playlist = this.playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH); // loaded new playlist
					// Runs only for a fresh load, after the status is already FRESH.
					AudioService.onPlaylistLoaded(playlist);
				} // end if
			} else if (this.playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end if
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		} // end catch

		return playlist;
	} // end loadPlaylist

	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored string that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} // end if
		return status;
	} //  end readStatus

	static void setCurrentPlaylist(final Playlist playlist){
		Radio125392_PlaylistManager.currentPlaylist = playlist;
	} // end setCurrentPlaylist

	private void savePlaylist(final Playlist playlist, final String filename){
		// A null or empty filename or a missing playlist is reported as ERROR_SAVING before any
		// store is created.
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// 5. Save playlist
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore == null) return; // couldn't get a store
		try {
			this.playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	} //end savePlaylist

	/**
	 * Updates the field first, so broadcastError, which reads this.status, reports the status just
	 * set. commit writes synchronously on the worker thread, so readStatus sees the new value at
	 * once.
	 */
	private void setStatus(final PlaylistStatus status){
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(STATUS, status.name());
				editor.commit();
			} // end if
		} // end if
	} // end setStatus

	private void broadcastError(final String filename, final String playlistId){
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null){
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	} // end broadcastError

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end onCreate

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so the file is not left half written;
		// loads and expansions are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
				&& (this.playlistStore.isPending() || this.playlistStore.isRunning()) ) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()) ) {
			this.expander.cancel();
		}
		super.onDestroy();
	} // end onDestroy

	/**
	 * Performs the command named by the Intent's action on a worker thread
	 * and broadcasts the result back to the clients.
	 */
	@Override
	protected void onHandleIntent(final Intent workIntent) {
		if (workIntent == null) {
			return; // not much we can do without an Intent
		} // end if

		final String action = workIntent.getAction();
		String filename;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	    final Resources resources;

		if (COMMAND_LOAD_FRESH_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = workIntent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = workIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					1000 * 60 /* secs */* 60 /* mins */* 24 /* hrs */);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // end if

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of the three cancel signals counts as a cancelled load, even if loadPlaylist
			// returned a playlist, and the current playlist is then left unchanged.
			if (this.cancelled || this.playlistStore != null
					&& this.playlistStore.isCancelled() || this.expander != null
					&& this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Send an Intent with an action of "BROADCAST_PLAYLIST_LOADED"
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist becomes current before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else { // Couldn't load the playlist so send another Intent with
				// an action of "BROADCAST_PLAYLIST_NOT_LOADED"
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} // end if

		} else if (COMMAND_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// Load the source playlist from which other playlists are expanded
			final Playlist sourcePlaylist = getCurrentPlaylist();
			// Expansion needs a playlist already loaded through COMMAND_LOAD_FRESH_PLAYLIST.
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;

			// 1. Get parameters for expansion
			filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = workIntent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);

			filename = workIntent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// Saving is enabled only when a non-empty filename is given, or when the extra is
			// absent and filename is null.
			if (!"".equals(filename)) {
				saveAfterExpanding = workIntent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

// Labelled block so a cancel found before expansion can skip the remaining steps with break TRY.
TRY:
			{
				// 2. See if someone else told me to stop
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					break TRY;
				}

				// 3. Get metadata arrays
				if (sourcePlaylist != null) {
					resources = getResources();
				} else {
					resources = null;
				}

				if (resources != null) {
					// 4. Expand the playlist.
					this.expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						this.expander.title = sourcePlaylist.title;
						this.expander.author = sourcePlaylist.author;
						this.expander.description = sourcePlaylist.description;
						this.expander.version = sourcePlaylist.version;
						playlist = this.expander.expand(files, titles, descriptions,
								trackTypes).build();
					} else {
						playlist = null;
					} // end if
				} // end if
			} // end TRY
				// 5. See if someone told me to stop
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source as current, so a later expand
					// starts from it.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} // end if

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				} // end if
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			} // end if

		} else if (COMMAND_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Status goes to SAVING here, and savePlaylist may then change it to ERROR_SAVING for
			// a missing playlist or filename.
			savePlaylist(getCurrentPlaylist(), workIntent.getStringExtra(EXTRA_FILENAME));

		} else if (COMMAND_CANCEL_CURRENT_COMMAND.equals(action)) {
			// Do nothing -- this command is processed in method
			// onStartCommand()

		} // end if

	} // end OnHandleIntent

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier command.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		if (intent != null) {
			String action = intent.getAction();
			if (COMMAND_CANCEL_CURRENT_COMMAND.equals(action)){
				// Stays true for the rest of this instance's life, so commands already queued also
				// count as cancelled.
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stops the service, whose onDestroy cancels any load or expansion still running.
				stopSelf();
			} // end if
		} //  end if
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand
} // end class Radio125392_PlaylistManager

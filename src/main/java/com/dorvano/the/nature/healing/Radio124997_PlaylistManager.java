/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status string kept in a private
 * SharedPreferences file. A load reads a saved playlist, checks its age, hands it to AudioService
 * and stores it as the process-wide current playlist in a static field. An expand builds a new
 * playlist from four string-array resources plus the current playlist's metadata, replaces the
 * current one and can then save it; a save writes the current playlist to a file. CANCEL intents
 * are handled on the main thread in onStartCommand, which flags the running loader or expander
 * through volatile fields that the worker also reads. Outcome paths write their status before
 * broadcasting, because the broadcasts that carry a status read it from the field that writeStatus
 * sets.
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

public class Radio124997_PlaylistManager extends IntentService {

	/**
	 * Obtained in onCreate; every broadcast goes through it, so the sends stay inside this app's
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
	 * it, and onDestroy checks it to leave a save uncancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance: a later expand or save uses whatever the last
	 * successful load or expand stored here.
	 */
	private static Playlist currentPlaylist;

	// Intent action.
	private static final String ACTION_CANCEL = Radio124997_PlaylistManager.getPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = Radio124997_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = Radio124997_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = Radio124997_PlaylistManager.getPrefix() + "action.SAVE";

	// Intent broadcast action.
	private static final String BROADCAST_ERROR = Radio124997_PlaylistManager.getPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Radio124997_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = Radio124997_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio124997_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = Radio124997_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

	// Intent extra data.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Expiry time (24 hours).
	private static final long DEFAULT_EXPIRY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Status is kept in SharedPreferences so the static isLoading, isExpanding and isSaving
	 * helpers can read it from any Context, even when no service instance is running.
	 */
	private static final String PREFERENCES_FILE = "com.dorvano.the.nature.healing.Radio124997.PlaylistManager";

	private static final String PREFERENCES_STATUS = "STATUS";

	public Radio124997_PlaylistManager() {
		super("Radio124997_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age; without this extra, onHandleIntent
	 * would fall back to the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio124997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finishes without cancel or failure and the saved
	 * timestamp is within maxAgeMillis. Otherwise it returns null after recording STALE, NOT_FOUND
	 * or ERROR_LOADING; a cancelled load that did not fail records nothing, leaving the caller's
	 * cancel check to decide.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus lastErrorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long savedTime = loader.timestamp;
					long age = (now - savedTime);
					// Example with the 86,400,000 ms default: a file saved 25 hours earlier has
					// age 90,000,000, so it is STALE. A negative age is also STALE unless
					// maxAgeMillis is 0 or less, which accepts any age.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for a
						// cancel, so a cancel during loading still leaves it with AudioService
						// while currentPlaylist stays unchanged.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						writeStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.hasFailed()) {
					lastErrorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch(FileNotFoundException e) {
				lastErrorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e) {
				e.printStackTrace();
				lastErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if(lastErrorStatus != null) {
				writeStatus(lastErrorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored name back to the
	 * constant that writeStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(PREFERENCES_STATUS)) {
				//noinspection ConstantConditions
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.dorvano.the.nature.healing.Radio124997.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Accepts only a non-null playlist and a non-empty filename. Anything else, or an IOException
	 * from the save, ends as ERROR_SAVING with an error broadcast that names the filename, which
	 * may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saving loader; onDestroy leaves it uncancelled
			// while the status reads SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Returning here skips the shared failure tail below.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this returns; the field is set first for this service's own broadcasts.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must write the failure status first; a
	 * null filename or playlist id just leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
	 * sees an expand in progress.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is torn down, a pending or running loader is marked cancelled unless
		// the status is SAVING; an active expander is cancelled in every case.
		if((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is written first so isLoading reports true for the whole load.
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means the 24-hour default; createLoadIntent always
				// passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MILLISECS);
				if((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over a playlist that loaded
					// successfully.
					if(cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())){
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the source for later EXPAND and SAVE
							// requests.
							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						Intent playlistErrorIntent = new Intent();
						playlistErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist recorded, such as STALE or
						// NOT_FOUND, so receivers can tell an expired file from a missing one.
						playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
						playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistErrorIntent);
					}
				}
				else {
					// A null or empty filename fails at once without creating a loader.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist stored by the last load or expand; with none,
				// it fails with ERROR_EXPANDING and an error broadcast that carries no ids.
				Playlist playlist = getCurrentPlaylist();

				if(playlist != null) {
					// Kept so the error broadcasts after expansion name the playlist that was
					// being expanded.
					String currentPlaylistId = playlist.id;

					// All four array ids are expected in the intent; a missing extra reads as 0.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so if saving was requested, savePlaylist
					// then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// A CANCEL that arrived before this point skips the expansion entirely.
					if(cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Only the id and name pass through the constructor; description,
							// genre, image name and version are copied below, and the tracks come
							// from the four arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.imageName = playlist.imageName;
								expander.version = playlist.version;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building because a cancel from onStartCommand can arrive while
					// expand runs.
					if((expander != null) && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(newPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist, while listeners receive
						// the new one's id.
						AudioService.onPlaylistExpanded(newPlaylist);
						if(newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving runs after the expanded broadcast, so SAVING, then SAVED or
						// ERROR_SAVING, replaces EXPANDED as the stored status.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Called on the main thread, unlike onHandleIntent, so a CANCEL can reach a load or expand
	 * that is already under way.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If CANCEL is requested, we'll want to kill any
		// currently running loader or expander immediately...
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy runs its own cancellation of any loader or expander
                // still active.
                stopSelf();
            }
        }
		// The superclass still queues the CANCEL intent, but onHandleIntent has no branch for that
		// action and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is written to
 * SharedPreferences, so the static helpers can query progress from any context without a service
 * instance. The last loaded or expanded playlist is kept in a static field, and expand and save
 * requests read it as their input, so a load or setCurrentPlaylist must come first. A cancel
 * request is caught in onStartCommand on the main thread, flags the running loader or expander and
 * stops the service; the worker then checks those flags and reports a cancellation.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dorvano.the.nature.healing.Playlist.PlaylistExpander;
import com.dorvano.the.nature.healing.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio125382_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.dorvano.the.nature.healing.Radio125382.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.";
	private static final String PREFS_NAME = "com.dorvano.the.nature.healing.Radio125382.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio125382_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * The field feeds the broadcasts from this instance, and the stored copy feeds readStatus;
	 * commit writes synchronously, so a caller that checks status after a broadcast sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet, for example before the first request
	 * after install.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
			context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio125382_PlaylistManager() {
		super("Radio125382_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; only a pending or running load is flagged, so
		// the worker sees the cancellation when it checks.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isPending() || 
				 playlistStore.isRunning())) {
			playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;				
		}
		if (playlistBuilder != null && 
				(playlistBuilder.isPending() || 
				 playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;				
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// The cancel intent is still passed to super below and queued, but onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sends 0, which
				// means no limit.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// loadPlaylist returns null after a cancellation without changing the status,
					// so this check has to come before the null test to report CANCELLED_LOADING
					// rather than NOT_LOADED.
					if (cancelled || 
					    (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so a receiver that calls
							// getCurrentPlaylist gets the new one.
							currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
					}
					else {
						// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and receivers get it in the extra.
						final Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					// A null or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Taken before expansion so that error broadcasts carry the id of the source
					// playlist.
					final String sourcePlaylistId = playlist.id;
					// Each extra is the id of a string-array resource; the four arrays are passed
					// to the expander together.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean autoSave = (!"".equals(newPlaylistFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field rather than a local so that onStartCommand and
							// onDestroy can cancel it mid-expansion.
							playlistBuilder = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] filenames = res.getStringArray(files);
								String[] titleStrings = res.getStringArray(titles);
								String[] descStrings = res.getStringArray(descriptions);
								String[] trackTypeStrings = res.getStringArray(trackTypes);
								// Playlist-level metadata is copied over, so the expanded playlist
								// keeps the source's description, author, genre and image.
								playlistBuilder.description = playlist.description;
								playlistBuilder.author = playlist.author;
								playlistBuilder.genre = playlist.genre;
								playlistBuilder.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistBuilder
									.expand(filenames, titleStrings, descStrings, trackTypeStrings)
									.build();
							}
						}
					}
					// Checked first because a cancelled expansion may still return a playlist,
					// which must not be published.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						// Saving runs on this same worker call, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expandedPlaylist, newPlaylistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
    }

	/**
	 * The successful path returns early; invalid arguments and an IOException both fall through to
	 * the shared error report at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING here also covers the auto-save path, and it is the status onDestroy
			// checks before cancelling the store.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh; in every other case it returns null
	 * and, except after a cancellation, records why in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		playlistStore = new PlaylistLoader();
		Playlist newPlaylist = null;
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long timeDiff = now -playlistStore.timestamp;
					// Example: stored two hours ago with a one-day limit gives a difference of
					// 7,200,000 ms, which is within 86,400,000, so it is FRESH; a timestamp in the
					// future gives a negative difference and is STALE unless the limit is 0 or
					// less.
					if (maxAgeMilliSecs <= 0 ||
							(timeDiff >= 0 && timeDiff <= maxAgeMilliSecs)) {
						newPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * The status extra comes from the current status field, so every caller sets the status before
	 * calling this method.
	 */
	private void broadcastError(String playlistFileName, String sourcePlaylistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			i.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (sourcePlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		broadcaster.sendBroadcast(i);
	}
}

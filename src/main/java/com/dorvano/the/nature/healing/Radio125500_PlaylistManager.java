/*
 * Runs playlist work on a background queue: each LOAD, EXPAND or SAVE intent is handled one at a
 * time in onHandleIntent, and each result goes out as a local broadcast whose action uses the
 * action prefix and whose extras use the extras prefix. Every status change goes both to a
 * volatile field and to shared preferences, so the static checks such as isLoadingOrExpanding can
 * read it from any context without a service instance. A loaded or expanded playlist is kept in a
 * static field that a later EXPAND or SAVE reads, so those actions need a prior successful load or
 * a call to setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, on the calling
 * thread, so it can flag the loader and expander while the worker thread is still busy.
 */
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

public class Radio125500_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the persisted status, stored under the key STATUS as the
	 * enum constant's name.
	 */
	private final static String PREFS_NAME =
				"com.dorvano.the.nature.healing.Radio125500.PlaylistManager";
	private final static String STATUS = "STATUS";

	private final static String ACTIONS_PREFIX =
				"com.dorvano.the.nature.healing.Radio125500.PlaylistManager.";
	// Extras use a prefix without the radio's number.
	private final static String EXTRAS_PREFIX =
				"com.dorvano.the.nature.healing.PlaylistManager.";
	/**
	 * Receivers can build the broadcast action names from this prefix.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared here, so after a cancel, later loads and
	 * expands on this instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	
	public Radio125500_PlaylistManager() {
		super("Radio125500_PlaylistManager");
	}
	
	/**
	 * The max age extra is always 0 here, so loads started this way skip the age check; the
	 * one-day default in onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
			new Intent(ACTIONS_PREFIX + "action.LOAD", null,
					context, Radio125500_PlaylistManager.class);
		intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(
				EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS",
				/* 0L means no age limit. */
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file or missing file, with the status saying which;
	 * on success it hands the playlist to AudioService before returning. The loader is kept in a
	 * field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so time spent loading doesn't count toward the file's age.
				final long now = System.currentTimeMillis();
				// Cancel leaves status at LOADING, so the caller's cancel check reports it; a
				// failure sets ERROR_LOADING, which the caller's PLAYLIST_NOT_LOADED carries.
				this.loader.load(this, filename);
				if (this.loader.isCancelled()
						|| this.loader.hasFailed()) {
					// Nothing loaded.
					if (this.loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check age of file.
				long age = now - this.loader.timestamp;
				// With a one-day limit of 86400000 ms and a file stamped two days ago, age is
				// 172800000, which is over the limit, so the playlist is STALE. A timestamp later
				// than now gives a negative age, which is also STALE. A limit of 0 turns the check
				// off.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Playlist loaded
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Pass the playlist to the AudioService.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling getStatus see it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, this.status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current field value, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTIONS_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRAS_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These read preferences, not the field, so they need no service instance and report the last
	 * stored status even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
					|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
					|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so the manager is ready for
		// every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy; otherwise a pending or running loader
		// is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			// Skip if saving.
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTIONS_PREFIX + "action.LOAD")
					.equals(action)) {
				// Stored before any work so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");
				final long maxAgeMillis =
					intent.getLongExtra(EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS",
							24L*60L*60L*1000L); // Default value is 1 day.
				if (filename != null
						&& !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel check must come before the null check, because a cancelled load
					// also returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING, as set in
						// loadPlaylist.
						final Intent failureIntent =
							new Intent();
						failureIntent.setAction(
								ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failureIntent.putExtra(
								EXTRAS_PREFIX + "extra.STATUS", status.name());
						failureIntent.putExtra(
								EXTRAS_PREFIX + "extra.FILENAME", filename);
						broadcastManager.sendBroadcast(failureIntent);
					} else {
						if (playlist != null) {
							final Intent successIntent =
								new Intent();
							successIntent.setAction(
									ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							successIntent.putExtra(
									EXTRAS_PREFIX + "extra.FILENAME", filename);
							successIntent.putExtra(
									EXTRAS_PREFIX + "extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((ACTIONS_PREFIX + "action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load, expand or setCurrentPlaylist left in the static
				// field.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlist_id = playlist.id;
					// The four ids name string arrays that the expander combines; the caller must
					// supply all of them.
					final int files_res_id =
						intent.getIntExtra(
								EXTRAS_PREFIX + "extra.FILES_RES_ID",
								0);
					final int titles_res_id =
						intent.getIntExtra(
								EXTRAS_PREFIX + "extra.TITLES_RES_ID",
								0);
					final int descr_res_id =
						intent.getIntExtra(
								EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID",
								0);
					final int types_res_id =
						intent.getIntExtra(
								EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID",
								0);
					final String filename =
						intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");
					// A null filename passes the empty check, so savePlaylist then gets null and
					// reports ERROR_SAVING; an empty filename turns saving off.
					final boolean saveAfterExpanding =
						!("".equals(filename))
						&& intent.getBooleanExtra(
							EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null) {
								final String[] files =
									resources.getStringArray(files_res_id);
								final String[] titles =
									resources.getStringArray(titles_res_id);
								final String[] descriptions =
									resources.getStringArray(descr_res_id);
								final String[] types =
									resources.getStringArray(types_res_id);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								// The expander takes the playlist's metadata, then builds a new
								// playlist from the four arrays.
								expandedPlaylist =
									expander.expand(files, titles, descriptions, types).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Checked after expand because onStartCommand may cancel the expander while it
					// runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent successIntent =
								new Intent();
							successIntent.setAction(
									ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							successIntent.putExtra(
									EXTRAS_PREFIX + "extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTIONS_PREFIX + "action.SAVE")
					.equals(action)) {
				// Saves the static current playlist; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME"));
			} else if ((ACTIONS_PREFIX + "action.CANCEL")
					.equals(action)) {
				// Handled in onStartCommand.
			} // Skip other actions' handling
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
		// why the shared fields are volatile. stopSelf leads to onDestroy, which repeats the
		// cancellation for a pending or running loader or expander.
		if (intent != null
				&& (ACTIONS_PREFIX + "action.CANCEL")
					.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here too, where onHandleIntent finds nothing to do for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}

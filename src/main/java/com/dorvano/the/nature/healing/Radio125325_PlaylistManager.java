/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to the rest of the app through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * goes through loadPlaylist and stores the result in the static currentPlaylist. EXPAND builds a
 * new playlist from string-array resources plus currentPlaylist's metadata, and can then save it.
 * SAVE writes currentPlaylist to a file. Every status change goes through setStatus, which
 * persists it to private preferences so the static helpers can poll it. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander and stops the
 * service.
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

public class Radio125325_PlaylistManager extends IntentService {

	/**
	 * Holds the value last written by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save; onStartCommand and onDestroy reach into it to mark a
	 * running load as cancelled.
	 */
	private volatile Playlist.PlaylistLoader	playlistStore;
	private volatile Playlist.PlaylistExpander	expander;
	private LocalBroadcastManager				broadcastManager;

	/**
	 * Static, so it outlives this service instance within the process; EXPAND and SAVE both start
	 * from it.
	 */
	private static Playlist									currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so every intent this instance
	 * handles afterwards sees it as true.
	 */
	private volatile boolean								cancelled;

	public Radio125325_PlaylistManager() {
		super("Radio125325_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load a playlist from the given file.
	 * 
	 * @param callingActivity
	 * @param playlistFile
	 *            - the name of the playlist file to be loaded.
	 */
	static Intent createLoadIntent(Context callingActivity, String playlistFile) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because only positive
		// values enable it; without this extra, onHandleIntent would default to one day.
		Intent launchIntent = new Intent("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.LOAD", null, callingActivity,
				Radio125325_PlaylistManager.class);
		launchIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", playlistFile);
		launchIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return launchIntent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. The
	 * first two leave the status at the caller's LOADING, so onHandleIntent then decides what to
	 * report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		playlistStore = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (null != playlistStore)
			try {

				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
					return playlist;

				// For example, with a max age of 86400000, now=100000000 and timestamp=10000000,
				// age=90000000 exceeds the limit and the result is STALE.
				long age = now - playlistStore.timestamp;

				// Only a positive max age enables this check. A negative age means the file's
				// timestamp is later than "now", which is also treated as stale, e.g. now=1000,
				// timestamp=1500 gives age=-500.
				if (maxAgeMillisecs > 0 && (0 > age || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistStore.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the AudioService
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fnf) {
				// Caught before IOException because FileNotFoundException is its subclass;
				// reversing the order would report every missing file as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/**
	 * Return the last status of this service, as persisted in private shared preferences.
	 * 
	 * @param context
	 * 
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Falls back to UNKNOWN when no status has ever been stored; valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.dorvano.the.nature.healing.Radio125325.PlaylistManager", Context.MODE_PRIVATE);

		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Matches the start of this service's action and broadcast names, but not the extra keys,
	 * which use a different prefix.
	 */
	public static String getPrefix() {
		return "com.dorvano.the.nature.healing.Radio125325.PlaylistManager.";
	}

	/**
	 * Sets currentPlaylist.
	 * 
	 * @param currentPlaylist
	 *           {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio125325_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast. On success the status becomes SAVED and PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING is set before the write so onDestroy will not mark this loader cancelled in the
		// middle of a save.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (null == playlistStore)
			return;

		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);

		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses commit rather than apply so the status is on disk before the next step, and readStatus
	 * callers see it immediately.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences p = getSharedPreferences("com.dorvano.the.nature.healing.Radio125325.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers must call setStatus with the failure first for
	 * receivers to learn the cause.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
			broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);

		if (playlistId != null)
			broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns currentPlaylist.
	 * 
	 * @return {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they give the last state even after the service
	 * has been destroyed; end states such as SAVED or EXPANDED count as neither.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses broadcastManager, which relies on onCreate having run before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel an unfinished load unless a save is in progress
		if (status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (null == intent)
			return;

		final String action = intent.getAction();

		// Load the playlist from the file specified in the extra.
		if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.LOAD".equals(action)) {

			// Persisted before the file name is validated, so isLoadingOrExpanding is true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (null == fileName || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

			// Cancellation wins even when a playlist was loaded, so a cancelled load never becomes
			// currentPlaylist.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				// Don't need to further process this action.
				return;
			} else if (playlist == null) {

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// when the loader failed without throwing.
				broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);

				// Broadcasts the Intent to receivers in this application.
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);
				broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				// Broadcasts the Intent to receivers in this application.
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		// This is the action for expanding the current (loaded) playlist.
		else if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist staticPlaylist = currentPlaylist;

			// Need a static playlist to start with
			if (null == staticPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist dynamicPlaylist = null;
			String playlistId = staticPlaylist.id;

			// Get the resource ids from the extras
			final int filesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			// A null file name passes the empty check, so a null name with the flag set still
			// reaches savePlaylist, which rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// The cancelled branch builds nothing and falls through to the result checks below
			// with dynamicPlaylist still null.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, staticPlaylist.id);
			} else {
				Resources r = getResources();
				if (null != r) {
					// The expander copies the id, name and metadata of the static playlist, and
					// the four resource arrays supply its tracks.
					expander = new Playlist.PlaylistExpander(staticPlaylist.id, staticPlaylist.name);

					if (null != expander) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] track_types = r.getStringArray(trackTypesResId);

						expander.description = staticPlaylist.description;
						expander.category = staticPlaylist.category;
						expander.genre = staticPlaylist.genre;
						expander.source = staticPlaylist.source;

						dynamicPlaylist = expander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}

			// Cancellation is tested before the null result so a cancelled expansion reports
			// CANCELLED_EXPANDING instead of ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				// Don't need to further process this action.
				return;
			} else if (dynamicPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (dynamicPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Hand the playlist to the AudioService
				AudioService.onPlaylistExpanded(dynamicPlaylist);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the static one only after AudioService has been
				// handed the expanded playlist.
				currentPlaylist = dynamicPlaylist;
				broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", dynamicPlaylist.id);

				// Broadcasts the Intent to receivers in this application.
				broadcastManager.sendBroadcast(broadcastIntent);

				// Saving runs only after the EXPANDED broadcast, so receivers may see
				// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(dynamicPlaylist, fileName);
				}
			}
		}

		else if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again after its argument checks; a null currentPlaylist
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
		} else if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.CANCEL".equals(action)) {
			// Discard this action
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
		// while a load or expansion is still running on the worker. The CANCEL is still passed on
		// to super, which queues it, and it then does nothing in onHandleIntent.
		if (intent != null && "com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null) {
				expander.cancel();
			}

			// stopSelf without a start id asks the service to stop regardless of other queued
			// intents, which leads to onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs as an IntentService that loads, expands and saves one playlist per queued intent on a
 * worker thread and reports each outcome as a local broadcast. The current playlist lives in a
 * static field: LOAD and EXPAND store into it, and EXPAND and SAVE read from it, so those two
 * actions need an earlier LOAD or EXPAND in the same process. Every status change goes into a
 * volatile field and into shared preferences, so the static helpers can query progress from any
 * context. CANCEL is handled in onStartCommand on the main thread, where it flags the service and
 * cancels whichever loader or expander is active.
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

/****************************************
 * Background service that loads, expands and saves playlists
 * and reports the results through local broadcasts.
 */
public class Radio125540_PlaylistManager extends IntentService {

	/**
	 * The active loader and expander are volatile because onStartCommand and onDestroy cancel them
	 * on the main thread while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by CANCEL and never cleared here; it is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status passed to setStatus; its name is sent as STATUS in the NOT_LOADED and ERROR
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single intent and a single service instance within the process.
	 */
	private static Playlist loadedPlaylist;


	public Radio125540_PlaylistManager() {
		super("Radio125540_PlaylistManager");
	}


	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();

			if ("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = i.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				long maxAgeMillis = i.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !("".equals(fileName))) {
					Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
					// A finished load is still discarded, and reported as CANCELLED_LOADING, if
					// cancellation arrived while it ran.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so that receivers
								// calling getLoadedPlaylist already see it.
								setLoadedPlaylist(loaded);
								playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);
								playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						} else {
							// loadPlaylist has already set the reason, such as STALE or NOT_FOUND,
							// and the receiver gets it as STATUS.
							Intent notIntent = new Intent();
							notIntent.setAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
							notIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(notIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A missing or empty file name is reported as ERROR_LOADING without trying to
					// read anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four string-array resources are passed to expand as parallel arrays of
					// files, titles, descriptions and type strings.
					int filesResId = i.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = i.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = i.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = i.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = i.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
					// A save needs SAVE_AFTER_EXPANDING set; a null name passes this test because
					// "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !("".equals(fileName)) &&
							i.getBooleanExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The id, name and metadata are copied from the stored playlist,
								// so the expanded playlist keeps them.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files, titles, descriptions;
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									String[] typeStrings = res.getStringArray(typesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.version = playlist.version;
									playlistExpander.author = playlist.author;
									playlistExpander.created = playlist.created;
									expanded = playlistExpander.expand(files, titles, descriptions,
											typeStrings).build();
								}
							}
						}
					}
					// This is checked after expand returns because CANCEL can cancel the expander
					// while it runs, and in that case cancellation wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLoadedPlaylist(expanded);
								expandedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the EXPANDED broadcast, so a save error can
							// follow a success report for the same request.
							if (saveAfter) {
								savePlaylist(expanded, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is stored, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String fileName = i.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	/**
	 * Wraps the playlist in a new loader, which also makes it the one CANCEL reaches, and writes
	 * it to fileName. Only a successful write returns early; a null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null && !("".equals(fileName))) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data is
	 * fresh; otherwise it returns null with the status recording why. Example: with maxAge
	 * 86400000 and a timestamp 25 hours old, age is 90000000, which exceeds maxAge, so the status
	 * becomes STALE and null is returned. A timestamp in the future (age < 0) also counts as
	 * stale, and a maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loaded = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}


	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns, at the cost of blocking the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvano.the.nature.healing.Radio125540.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * logtId is sent as PLAYLIST_ID; null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String logtId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
		if (logtId != null)
			errorIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", logtId);
		broadcastManager.sendBroadcast(errorIntent);
	}


	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.LOAD", null, ctx,
				Radio125540_PlaylistManager.class);
		i.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 accepts a saved playlist of any age.
		i.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}


	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxIn) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxIn.getSharedPreferences("com.dorvano.the.nature.healing.Radio125540.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}


	/**
	 * This and the two helpers below read the persisted status, not the live field, so they work
	 * from any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxIn) {
		PlaylistStatus status = readStatus(ctxIn);
		boolean retval = status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
		return retval;
	}


	static boolean isExpanding(ContextWrapper ctxIn) {
		PlaylistStatus status = readStatus(ctxIn);
		boolean retval = status == PlaylistStatus.EXPANDING;
		return retval;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctxIn) {
		PlaylistStatus status = readStatus(ctxIn);
		boolean retval = status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
		return retval;
	}


	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Action and broadcast names begin with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.dorvano.the.nature.healing.Radio125540"  + ".PlaylistManager.";
	}

	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and the framework runs onCreate before
		// onStartCommand delivers any intent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Because this runs on the main thread, CANCEL acts at once instead of waiting behind the
	 * intent in progress. The CANCEL intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			if ("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, not through a method
					// call.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(i, flags, startId);
	}


	public void onDestroy() {
		// While the status is SAVING, the loader is left alone so a save in progress is not
		// cancelled; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}

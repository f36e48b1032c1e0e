/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a named file through a loader,
 * checks the file's age against the requested limit and keeps the result in the static current
 * playlist. Expand and save both work on that current playlist, so a load or setCurrentPlaylist
 * must come first. Each step records its status both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is... helpers. A cancel
 * request is handled in onStartCommand on the calling thread, while onHandleIntent checks the
 * cancel flags after each step.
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

public class Radio125470_PlaylistManager extends IntentService {
	/**
	 * This is shared by all callers and instances. It is replaced after a successful load or
	 * expand, and expand and save read it. While it is null, expand reports ERROR_EXPANDING and
	 * save reports ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	
    private static final String ACTION_LOAD="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR="com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME="com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID="com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID="com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS="com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
	
	/**
	 * This is written by onStartCommand and read on the worker thread, hence volatile. Nothing
	 * resets it, so after one cancel every later load or expand in this instance is treated as
	 * cancelled.
	 */
	private volatile boolean cancelled=false;
	/**
	 * Holds the loader of the latest load or save so that cancel and onDestroy can reach it.
	 * savePlaylist replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader=null;
	private volatile Playlist.PlaylistExpander expander=null;
	private android.support.v4.content.LocalBroadcastManager broadcaster=null;
	/**
	 * Mirrors the value last written by setStatus. Error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	private final static String PLAYLIST_MANAGER="com.dorvano.the.nature.healing.Radio125470.PlaylistManager";
	private final static String STATUS="STATUS";
	
	public Radio125470_PlaylistManager() {
		super("Radio125470_PlaylistManager");
	}

	/**
	 * Every action and broadcast name above starts with this prefix, for example ACTION_LOAD is
	 * prefix + "action.LOAD", so receivers can match on it. The extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER+".";
	}

    /**
     * Builds an explicit intent for this service. Without the age extra, onHandleIntent would
     * apply its one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result= new Intent(ACTION_LOAD,null,context,Radio125470_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the stale check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough, and tells AudioService before returning. Status ends as FRESH, STALE,
	 * ERROR_LOADING or NOT_FOUND. On cancellation it is left at LOADING for onHandleIntent to
	 * replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist result=null;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				final long beforeLoading=System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long millisSinceLoad=beforeLoading-loader.timestamp;
					// Age is the start of loading minus loader.timestamp. With a limit of
					// 86400000, a timestamp 3600000 ms earlier passes. A timestamp 90000000 ms
					// earlier, or one later than the start (negative age), gives STALE and null.
					if (maxAgeInMillis<=0 ||
							(millisSinceLoad>=0 && millisSinceLoad<=maxAgeInMillis)) {
						result=loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * EXPANDING also counts as loading here, and as saving in isSaving, so during an expand both
	 * helpers return true.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status=readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status=readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status=readStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string is turned back into the
	 * enum by name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=
			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences!=null && preferences.contains(STATUS))
			result=PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio125470_PlaylistManager.currentPlaylist=currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in onHandleIntent relies on this, and the service lifecycle runs
		// onCreate first.
		broadcaster=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before reading, so isLoading reports true during the read.
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeInMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename gives ERROR_LOADING. The error broadcast then has no
				// filename extra when the name was null.
				if (filename!=null && !"".equals(filename)) {
					final Playlist playlist=loadPlaylist(filename,maxAgeInMillis);
					// Cancellation wins over a result: even a playlist that loaded is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || loader!=null && loader.isCancelled() ||
							expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent result=new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// already see the new playlist.
								currentPlaylist=playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(result);
							}
						} else {
							Intent result=new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(result);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared field, so a change to it during expansion does not affect
				// this run.
				final Playlist callerPlaylist=currentPlaylist;
				if (callerPlaylist!=null) {
					final String callerPlaylistId=callerPlaylist.id;
					final int filesResId=
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding=
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, callerPlaylist.id);
						expandedPlaylist=null;
					} else {
						expandedPlaylist=expandPlaylist(callerPlaylist,
							filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// Checked before the result, so a cancel during expansion discards any output.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, callerPlaylistId);
					} else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist!=null) {
							Intent result=new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast, and the following save also writes
							// this expanded playlist.
							currentPlaylist=expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(result);
						}
						// Runs after the expanded broadcast, so receivers see EXPANDED first, then
						// SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist,filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, callerPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no playlist to expand, so the error carries neither a filename nor
					// a playlist id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save always writes the current playlist; the intent only supplies the target
				// file.
				final Playlist playlistToBeSaved=currentPlaylist;
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToBeSaved,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handles cancel here because this runs before the intent is queued, so it takes effect while
	 * onHandleIntent is still busy. Handled in the queue, it would wait until the current work
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (loader!=null) {
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut off a
		// write in progress.
		if (status!=PlaylistStatus.SAVING &&
			loader!=null && (loader.isPending()||loader.isRunning())) {
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Builds a new playlist from four string arrays found by resource id, copying description,
	 * category, author and version from the caller playlist. It returns null when there is no
	 * caller playlist or no resources. The expander is kept in a field so cancel can reach it.
	 */
	private Playlist expandPlaylist(
			final Playlist callerPlaylist,
			final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Playlist result=null;
		if (callerPlaylist!=null) {
			Resources resources=getResources();
			if (resources!=null) {
				expander=
						new Playlist.PlaylistExpander(
								callerPlaylist.id, callerPlaylist.name);
				if (expander!=null) {
					String[] files=resources.getStringArray(filesResId);
					String[] titles=resources.getStringArray(titlesResId);
					String[] descriptions=resources.getStringArray(descriptionsResId);
					String[] trackTypes=resources.getStringArray(trackTypesResId);
					expander.description = callerPlaylist.description;
					expander.category = callerPlaylist.category;
					expander.author = callerPlaylist.author;
					expander.version = callerPlaylist.version;
					result=expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			// Needed when called after expanding, where the status is EXPANDED. It also keeps
			// onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader, so a later cancel marks this saving loader instead.
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result=new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(result);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Always sends the current status name. Filename and playlist id are added only when not null,
	 * so receivers must allow for either one being missing.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent result=new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}

	/**
	 * Updates the field and the preferences together. commit writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status=status;
		SharedPreferences preferences=
				getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor=preferences.edit();
			if (editor!=null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

}

/*
 * Loads, expands and saves a single shared playlist for the audio player on the IntentService
 * worker thread, which handles one queued intent at a time. LOAD reads a file and keeps the result
 * if it is fresh enough. EXPAND adds string-array resources to the current playlist and can then
 * save it. SAVE writes the current playlist to a file. Results go out as local broadcasts and as
 * static AudioService callbacks, and currentPlaylist carries the playlist from one intent to the
 * next. Each status change is also written to SharedPreferences so static helpers can check
 * progress, and CANCEL is handled in onStartCommand on the main thread while a worker intent may
 * still be running.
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

public class Radio125372_PlaylistManager extends IntentService {
	/**
	 * Action strings accepted by onHandleIntent; CANCEL is also checked in onStartCommand.
	 */
	static final String ACTION_CANCEL = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.SAVE";
		
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getPrefix matches
	 * only the latter.
	 */
	private static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static so it outlives each short-lived service instance; written by a successful LOAD or
	 * EXPAND and by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing shown here resets it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
		
		
	public Radio125372_PlaylistManager() {
		super("Radio125372_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio125372_PlaylistManager.class);
				
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null unless the load succeeded and passed the age check; the reason is left in
	 * status (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the loader's timestamp to the moment just before
					// load() ran.
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and age 3600000 the playlist is FRESH; with age
					// 90000000 it is STALE. A negative age, meaning a timestamp after now, counts
					// as STALE unless maxAgeMillis is 0 or less.
					if(maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast is sent in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the value setStatus last committed, so callers that only hold a Context can see
	 * progress without reaching the service instance. It returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.dorvano.the.nature.healing.Radio125372.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Builds a loader around the playlist and saves through it, broadcasting SAVED on success. Any
	 * failure, whether a null playlist, a null or empty filename, or an IOException, falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here lets onDestroy see a saving loader, which it leaves alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit rather than apply so the preference is written before the next step, such as a
	 * broadcast, runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvano.the.nature.healing.Radio125372.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first; every caller here
	 * does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix() {
		return "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.";
	}
		
	/**
	 * The broadcast manager must exist before any intent is handled, because every result path
	 * sends through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted; only loads and expansions are cancelled when the
		// service is destroyed.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, so the one-day default applies only to
				// intents built without that extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	//Default is one day
				boolean loaded = false;
				
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A loader still reporting isCancelled after loadPlaylist is treated as
					// cancelled, and so is an expander left cancelled by an earlier EXPAND.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						loaded = (playlist != null);
						if(loaded) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so the expansion starts from the playlist as it was when this
				// intent began.
				Playlist initialPlaylist = currentPlaylist;
				String initialPlaylistId = null;
				final String[] files, titles, descriptions, trackTypes;
				Playlist playlist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if(initialPlaylist != null) {
					final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					initialPlaylistId = initialPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
					}
					else if (initialPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							if(expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// The expander starts from the current playlist's four lists
								// before the resource arrays are handed to expand.
								expander.fileList = initialPlaylist.fileList;
								expander.titleList = initialPlaylist.titleList;
								expander.descriptionList = initialPlaylist.descriptionList;
								expander.typeList = initialPlaylist.typeList;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// A CANCEL that arrives during expand marks the expander, and that is reported
					// here even when a playlist was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the shared playlist is replaced before receivers are
							// notified.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving comes after the EXPANDED broadcast and moves status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Setting SAVING here makes isSavingOrExpanding true even for input that
				// savePlaylist will reject. With a null current playlist the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag a load or expansion already running on the
		// worker thread. The intent is still passed to super, which queues it for onHandleIntent,
		// and that method does nothing with it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// Stopping the service triggers onDestroy, which repeats these cancellations for
			// whatever loader or expander is then set.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

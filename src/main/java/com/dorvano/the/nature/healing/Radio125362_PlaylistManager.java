/*
 * Runs playlist loading, expansion and saving one intent at a time on an IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Each step records its
 * status in a volatile field and also in private shared preferences, so other components can query
 * progress through the static is… helpers. The playlist being worked on lives in a static field:
 * LOAD and EXPAND replace it on success, EXPAND uses it as its starting stub, and SAVE writes it
 * out, so EXPAND and SAVE depend on an earlier load or setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread and flags the loader or expander that the worker thread is
 * using.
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

public class Radio125362_PlaylistManager extends IntentService {	
	/**
	 * Static, so it outlives any one service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so that CANCEL and onDestroy can reach the loader or
	 * expander while onHandleIntent is still using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by this same instance
	 * is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public static String getActionPrefix() {
		return "com.dorvano.the.nature.healing.Radio125362.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist (any age is accepted there when
	 * the limit is 0 or less), whereas an intent without this extra falls back to 86400000 ms,
	 * which is 24 hours.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD",null,ctx,Radio125362_PlaylistManager.class);
		i.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * The status extra carries the status set just before the call, such as ERROR_LOADING or
	 * CANCELLED_EXPANDING, so receivers can tell the causes apart; filename and playlist ID are
	 * added only when known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", playlistStatus.name());
		if(filename != null) {
			intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null) {
			intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
	 * setStatus via name(), which lets valueOf map it back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.dorvano.the.nature.healing.Radio125362.PlaylistManager", Context.MODE_PRIVATE);

		if( (prefs != null) && (prefs.contains("STATUS")))
		{
			String statusName;
			
			statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit() writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		playlistStatus = status;
		SharedPreferences prefs = getSharedPreferences("com.dorvano.the.nature.healing.Radio125362.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	public Radio125362_PlaylistManager() {
		super("Radio125362_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we're saving the playlist, let it complete
		if(playlistStatus != PlaylistStatus.SAVING) {
			if((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if(intent != null) {
			String action = intent.getAction();
			
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before the extras are read so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a playlist that did load is
					// thrown away if a cancel came in; an expander left cancelled by an earlier
					// EXPAND also counts here.
					if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Radio125362_PlaylistManager.setCurrentPlaylist(playlist);
							
							loadedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist recorded, e.g. STALE when the file
						// was older than the max age, NOT_FOUND or ERROR_LOADING.
						loadedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", this.playlistStatus.name());
						loadedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever playlist is current, taking its ID, name and metadata
				// as the stub.
				Playlist stubPlaylist = Radio125362_PlaylistManager.getCurrentPlaylist();
				String stubPlaylistID = null;
				if(stubPlaylist != null) {
					stubPlaylistID = stubPlaylist.id;
					Playlist expandedPlaylist = null;
					
					// The caller must supply all four array resource IDs; they are read as
					// parallel arrays and passed to expand together.
					int filesResID = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					boolean saveAfterExpanding = false;
					String saveFilename = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; savePlaylist then refuses it and
					// reports ERROR_SAVING.
					if(!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,stubPlaylist.id);
					} else if(stubPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							playlistExpander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.name);
							if(playlistExpander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
							
								// Only these metadata fields are copied over from the stub; the
								// tracks come from the resource arrays.
								playlistExpander.description = stubPlaylist.description;
								playlistExpander.creator = stubPlaylist.creator;
								playlistExpander.category = stubPlaylist.category;
								playlistExpander.format = stubPlaylist.format;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so if the expander was cancelled, any playlist it
					// built is dropped and CANCELLED_EXPANDING is broadcast.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,stubPlaylistID);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// This is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Radio125362_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							
							expandedIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Status then moves on from EXPANDED to SAVING and ends at SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist,saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,stubPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves the current playlist; if it is null or the filename is missing or empty,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = Radio125362_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist,filename);
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null and leaves the reason in the status. A cancel
	 * without failure leaves the status at LOADING, and the caller detects it through isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before load() so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistLoader.timestamp;
					// Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
					// age 90000000 exceeds the limit, giving STALE and null. A negative age, from
					// a timestamp later than now, is also STALE unless the limit is 0 or less.
					if((maxAgeMillisecs <= 0L) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Any path that doesn't reach the SAVED broadcast, whether a null playlist, a null or empty
	 * filename, or an IOException, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves playlistLoader, now the saver created
			// below, uncancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader =  new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent saveBroadcastIntent = new Intent();
					saveBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveBroadcastIntent);
					
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
}

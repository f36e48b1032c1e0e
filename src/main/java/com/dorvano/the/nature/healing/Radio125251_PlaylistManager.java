/*
 * Loads, expands and saves a single playlist on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in shared preferences under MY_NAME, so the static isLoading, isSaving and isExpanding
 * helpers can read progress from other components. The playlist that has been loaded or expanded
 * lives in a static field, and ACTION_EXPAND and ACTION_SAVE work on whatever that field holds. A
 * load or setCurrentPlaylist must therefore come first. Cancellation arrives through
 * onStartCommand on the main thread, which flags the loader and expander the worker is using.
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

public class Radio125251_PlaylistManager extends IntentService
{
	private static final String MY_NAME = "com.dorvano.the.nature.healing.Radio125251.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_NAME = "com.dorvano.the.nature.healing.PlaylistManager";
	private static final String ACTION_LOAD = MY_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = MY_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = MY_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = MY_NAME + ".action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = MY_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = MY_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = MY_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = MY_NAME + ".broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_NAME + ".extra.STATUS";	
	private static final String EXTRA_FILENAME = EXTRA_NAME + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; it is written by a fresh load, by a
	 * successful expansion and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager lbm;

    public Radio125251_PlaylistManager() 
    {
        super("Radio125251_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio125251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    /**
     * Returns a playlist only when the file is fresh; cancelled, failed, stale or missing files
     * all give null with a matching status, except cancellation, which leaves the caller's LOADING
     * in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
	{ 
    	Playlist pl = null; 
    	loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before the load, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or failed: nothing loaded.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000 and
					// the result is STALE; a negative age, meaning a timestamp in the future, is
					// also treated as stale.
					if ((maxAge > 0L) && ((age < 0L) | (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();			
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl; 
	}

	/**
	 * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		String sts = null;
		SharedPreferences sp = context.getSharedPreferences(MY_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains(PREF_STATUS)))
		{
			sts = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(sts);
		}
		return s;
	}
	
	public static String getActionPrefix() { return MY_NAME + "."; }

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; success
	 * broadcasts and returns early, while an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if ((pl != null) && 
			((filename != null) && (!"".equals(filename))))
		{				
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null)
			{
				return;
			}
			else
			{
				try 
				{	
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent done = new Intent();
					done.setAction(BROADCAST_PLAYLIST_SAVED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					done.putExtra(EXTRA_FILENAME, filename);
					lbm.sendBroadcast(done);
					return;	
				}
				catch (IOException ioe) 
				{
					ioe.printStackTrace();
				}				
			}
		}		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences sp = getSharedPreferences(MY_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, s.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The current status name is included so receivers can tell which kind of failure or
	 * cancellation occurred.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent done = new Intent();
		done.setAction(BROADCAST_ERROR);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			done.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			done.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		lbm.sendBroadcast(done);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		boolean isExpanding = false;
		PlaylistStatus s = readStatus(wrapper);
		isExpanding = (s == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		boolean isLoading = false;
		PlaylistStatus s = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so an expansion reports the
		// service as busy for both.
		isLoading = ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
		return isLoading;
	}
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		boolean isSaving = false;
		PlaylistStatus s = readStatus(wrapper);
		isSaving = ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
		return isSaving;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through lbm, so it must exist before onHandleIntent runs.
		lbm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't interrupt a save in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			// The loader is marked cancelled only while it is still running or pending, and never
			// during SAVING; the expander below is cancelled in any status.
			if (loader.isRunning() || loader.isPending())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();	
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so an empty name briefly reads
				// as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; createLoadIntent always passes 0,
				// so its loads are never stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					// Checked after the load because the flags are set from the main thread while
					// loadPlaylist runs.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (pl == null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							lbm.sendBroadcast(broadcast);
						}
						else
						{
							if (pl != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast goes out, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = pl;
								
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								
								lbm.sendBroadcast(broadcast);
							}
							return;
						}
					}
				}	
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				if (pl != null)
				{
					final String playlistID = pl.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one passes this test and
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist ep = null;
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else
					{
						if (pl != null)
						{
							Resources res = getResources(); 
							if (res != null)
							{
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResID);
									String[] titles = res.getStringArray(titlesResID);
									String[] descriptions = res.getStringArray(descriptionsResID);
									String[] trackTypes = res.getStringArray(trackTypesResID);							
									expander.author = pl.author;
									expander.imageUrl = pl.imageUrl;
									expander.description = pl.description;
									expander.baseUrl = pl.baseUrl;
									ep = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Tested even if expand returned a playlist, so a cancel during building
					// discards the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (ep != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is handed the expanded playlist, as is
							// currentPlaylist below.
							AudioService.onPlaylistExpanded(ep);
							
							// Broadcast the expanded playlist.
							
							if (ep != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the loaded one, so a later
								// ACTION_SAVE writes the expanded version.
								currentPlaylist = ep;
								
								broadcast.putExtra(EXTRA_PLAYLIST_ID, ep.id);
								
								lbm.sendBroadcast(broadcast);
							}					
							
							// Optionally save the expanded playlist.
							
							if (saveAfterExpanding)
							{							
								// On success the status moves on from EXPANDED to SAVED, or to
								// ERROR_SAVING on failure.
								savePlaylist(ep, filename);
							}							
						}	
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					// With no current playlist there is no ID to report, so the error carries
					// neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and handles a null currentPlaylist as a save
				// error.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{	
				// Cancel requests are handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Cancellation is handled here because IntentService runs queued intents one at a time, so
	 * onHandleIntent would see a cancel only after the work it targets. The intent is still passed
	 * to super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{	
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static readStatus and is...() helpers can query
 * progress without a service instance. A loaded or expanded playlist is stored in the static
 * sharedPlaylist, and the expand and save jobs read from it, so a load (or setSharedPlaylist) must
 * come first. Cancel requests take effect in onStartCommand on the main thread by flagging the
 * running loader or expander.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvano.the.nature.healing.Playlist.PlaylistExpander;
import com.dorvano.the.nature.healing.Playlist.PlaylistLoader;
import com.dorvano.the.nature.healing.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} to load, expand, and save playlists.
 */

public class Radio125526_PlaylistManager extends IntentService
{
	/**
	 * Serves as the SharedPreferences file name and, with a trailing dot, as the prefix of every
	 * action and broadcast string.
	 */
	private static final String sName = "com.dorvano.the.nature.healing.Radio125526.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Whether or not to save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/***
	 * Resource IDs of the string arrays the playlist is expanded from.
	 * 
	 * Items MUST be kept in sync.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * sName is a compile-time constant, so actionPrefix() already sees its value while these
	 * static fields are being initialised.
	 */
	private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
	
	private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them, and
	 * each one carries CATEGORY_DEFAULT.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	protected static final String BROADCAST_ERROR = actionPrefix() + "broadcast.ERROR";
	/**
	 * Volatile because onStartCommand and onDestroy read or flag it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	
	private LocalBroadcastManager broadcaster;
	
	private volatile PlaylistExpander expander;
	
	/**
	 * Static so a playlist loaded by one service instance is still available to an expand or save
	 * job run by a later instance.
	 */
	private static Playlist sharedPlaylist;
	
	public Radio125526_PlaylistManager() 
	{
		super("Radio125526_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio125526_PlaylistManager.class);
		
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, unlike the 24-hour default that
        // onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// i.e. disabled by default, do not expire playlists.
        
        return intent;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, finds no file, or finds a stale file, and
	 * sets the matching status for each case except cancellation, which it leaves to the caller.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
        if (loader == null) return playlist;
        
        try
        {
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // With maxAge 86,400,000 and a file saved 10 hours ago, age is 36,000,000 and the
            // playlist is fresh; a timestamp in the future gives a negative age and counts as
            // stale.
            long age = now - loader.timestamp;
            
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
            	setStatus(PlaylistStatus.STALE);
            	return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // share with the service
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
        	// A missing file is reported as NOT_FOUND so receivers can tell it apart from a read
        	// error.
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
        	ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted; only names written by setStatus are stored, so
	 * valueOf maps them back, and UNKNOWN is returned if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(sName, Context.MODE_PRIVATE);
        
        if (preferences != null && preferences.contains("STATUS"))
        {
        	theStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return theStatus;
	}
	
	public static String actionPrefix() 
	{
		return sName + ".";
	}

	static void setSharedPlaylist(Playlist pls)
	{
		Radio125526_PlaylistManager.sharedPlaylist = pls;
	}
	
	/**
	 * In-memory copy of the last status, which broadcastError and the not-loaded broadcast attach
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand when a cancel request arrives; onHandleIntent checks it between
	 * steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Validates its inputs, then wraps the playlist in a new loader, writes it, and reports either
	 * BROADCAST_PLAYLIST_SAVED or an error. Replacing the loader field means that a later cancel
	 * targets this save.
	 */
	private void savePlaylist(final Playlist playlist, final String toFileName)
	{
		if (playlist == null || toFileName == null || "".equals(toFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try
		{
		    loader.save(this, toFileName);
		    setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, toFileName);
            broadcaster.sendBroadcast(savedIntent);
		}
		catch (IOException ioe)
        {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(toFileName, null);
        }
	}
	
	/**
	 * Persists with commit, which writes synchronously, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences(sName, Context.MODE_PRIVATE);
		
		if (preferences == null) return;
		
		android.content.SharedPreferences.Editor editor = preferences.edit();
		
		if (editor == null) return;
		
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
	/**
	 * The current status is included so receivers can learn which failure occurred; the file name
	 * and playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistID) 
	{
		Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        
        broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These three predicates read the persisted status, so they work from any component that has a
	 * Context, even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);

		return theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);

		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);

		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// The broadcaster has to exist before onHandleIntent runs, because every outcome is sent
    	// through it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader flagged here stops a load, but a save in progress is allowed to finish; the
    	// expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING)	// don't cancel a save in progress
    	{
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    		{
    			loader.state = LoaderState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
        // IntentService can pass a null intent after the process restarts, so there is no job to
        // run.
        if (intent == null) return;
		
        Playlist playlist;
        
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86,400,000 ms is 24 hours, applied only when the intent has no max-age extra.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 24 hours			
			
            if (fileName == null || "".equals(fileName))
            {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
            	return;
            }
            
			playlist = loadPlaylist(fileName, maxAge);
			
			// A cancel can arrive from the main thread while a load is running, so it is checked
			// after loading and before anything is published.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) // if cancelled
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
		
			if (playlist != null)
			{
				if (playlist != null)
				{
	                Intent loadedIntent = new Intent();
	                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                
	                // Stored before the broadcast is sent, so receivers can call getSharedPlaylist
	                // as soon as they are notified.
	                sharedPlaylist = playlist;
	                
	                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                
	                broadcaster.sendBroadcast(loadedIntent);
				}
			}
			else
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The status gives the reason for the failure, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expanding rebuilds the shared playlist from four string-array resources, keeping its
			// ID, name and metadata.
			setStatus(PlaylistStatus.EXPANDING);
			
	        Playlist plsToExpand = sharedPlaylist;
	        
	        if (plsToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
	        final String originalPlaylistID = plsToExpand.id;
			
			// A missing extra gives 0, so callers must supply all four array IDs for
			// getStringArray to find them.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; if saving is then requested, savePlaylist rejects
			// it with ERROR_SAVING.
			final boolean doSavePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
			
			playlist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistID);
			}
			else if (plsToExpand != null)
			{
				Resources resources = getResources();
				
				if (resources != null)
				{
					// The expander starts from the source playlist's ID and name, and the
					// remaining metadata is copied into it field by field.
					expander = new PlaylistExpander(plsToExpand.id, plsToExpand.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						
						expander.description = plsToExpand.description;
						expander.location = plsToExpand.location;
						expander.creator = plsToExpand.creator;
						expander.info = plsToExpand.info;
	
						// The four arrays are used side by side, so entry i of each array
						// describes the same track.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();	
					}
				}
			}
			
			// A cancel can land during expand(), so the result is dropped before it is published
			// or saved.
			if ((expander != null && expander.isCancelled())) // if preempted, don't save
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistID);
				return;
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
	                Intent doneIntent = new Intent();
	                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                
	                // completely replace the previously-shared playlist.
	                sharedPlaylist = playlist;
	                doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                
	                broadcaster.sendBroadcast(doneIntent);
				}
				
				// The save runs after the expanded broadcast, so the status moves from EXPANDED
				// through SAVING to SAVED or ERROR_SAVING.
				if (doSavePlaylist)
				{
					this.savePlaylist(playlist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistID);
			}
				
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever sharedPlaylist currently holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
	        playlist = sharedPlaylist;
	        
	        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// handled in onStartCommand
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * job that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
			String action = intent.getAction();
	
			if (action != null)
			{
				if (ACTION_CANCEL.equals(action))
				{
					cancelled = true;
					
					if (loader != null)
					{
						loader.state = LoaderState.CANCELLED;
					}
					
					if (expander != null)
					{
						expander.cancel();
					}
					
					// The cancel intent is still handed to super, so it is queued and later
					// reaches onHandleIntent, where it does nothing.
					stopSelf();
				}
			}
    	}
    	
		return super.onStartCommand(intent, flags, startId);
    }
    


}

/*
 * Runs playlist work on a background IntentService: loading a playlist from a file, expanding the
 * current one from string-array resources, and saving it back to a file. Each request arrives as
 * an Intent with an action and extras and is handled in turn by onHandleIntent, which updates a
 * status and answers with local broadcasts. The status is also written to shared preferences, so
 * the static readStatus helpers can query it from other components. The loaded or expanded
 * playlist is kept in a static field shared with callers. A CANCEL request is acted on at once in
 * onStartCommand, which flags the service and cancels any running loader or expander.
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

public class Radio125480_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives each service instance and is read through getCurrentPlaylist;
	 * replaced after each successful load or expansion.
	 */
	private static Playlist  currentPlaylist;
	/**
	 * Set only by a CANCEL request in onStartCommand and never cleared, so it stays true for the
	 * rest of this instance; volatile so the worker thread sees the write.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcasts report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Loader and expander of the current request, kept so onStartCommand and onDestroy can cancel
	 * them from another thread.
	 */
	private    volatile Playlist.PlaylistLoader   loader;
	private    volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so broadcasts can only be sent after the service has been created.
	 */
	private    LocalBroadcastManager br; /*< Broadcaster */ 
	
	
	public Radio125480_PlaylistManager()
	{
		super("Radio125480_PlaylistManager");
		
	}
	
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which makes loadPlaylist skip the staleness
	 * check entirely.
	 */
	static  Intent createLoadIntent(Context             c, 
			                        String filename)
	{
		Intent it = new Intent("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.LOAD",
         	                    null, c, Radio125480_PlaylistManager.class);
		 it.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
		 it.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		 return it;
	}
	
	
	/**
	 * Returns null on cancel, failure, stale data or an I/O error, and sets the matching status in
	 * the last three cases; on success it sets FRESH and passes the playlist to AudioService
	 * before returning.
	 */
	private  Playlist loadPlaylist(String filename, 
			                      long maxAgeMillisecs)
	{
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		 if (null == loader)
		 { return loaded; }
		try
		{
			// Time is taken before loading, so the age is measured against when the request
			// started.
			long loadTime = System.currentTimeMillis();
			 loader.load(this, filename);
			 if ((loader.isCancelled()) ||
			     (loader.hasFailed()))
			 { /* cancelled or failed, nothing to return */ }
			 else
			 {
				// Example: loadTime 10000 and timestamp 4000 give age 6000; with a limit of 5000
				// the playlist is STALE and null is returned. A negative age, from a timestamp in
				// the future, is also treated as stale.
				long age = (loadTime - loader.timestamp);
				 if ((maxAgeMillisecs > 0) &&
				     ((age <0) ||
				      (age>maxAgeMillisecs)))
				 {
					 setStatus(PlaylistStatus.STALE);
					 return loaded;
				 }
				 loaded = loader.getPlaylist(this);
				 setStatus(PlaylistStatus.FRESH);
				 AudioService.onPlaylistLoaded(loaded);
			 }
		}
		catch (FileNotFoundException fe)
		{ setStatus(PlaylistStatus.NOT_FOUND);   }
		catch (IOException io)
		{
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loaded;
	}
	
	
	/**
	 * Reads the persisted status so callers outside the service can check it; UNKNOWN if nothing
	 * has been stored yet. A stored string that is not a constant name makes valueOf throw.
	 */
	static  PlaylistStatus  readStatus(ContextWrapper cc)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cc.getSharedPreferences("com.dorvano.the.nature.healing.Radio125480.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != sharedPrefs) &&
	        sharedPrefs.contains("STATUS"))
		{ status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		return status;
	}
	
	
	public static String getActionPrefix()
	{ return "com.dorvano.the.nature.healing.Radio125480.PlaylistManager."; }
	
	
	static void setCurrentPlaylist(Playlist current)
	{ currentPlaylist = current; }
	
	
	/**
	 * A null playlist, null or empty filename, or IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save returns early with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private  void savePlaylist(Playlist p, 
			                   String  filename)
	{
		if (((null != p) && 
		 	 (null != filename) && 
		 	 (!"".equals(filename))))
		 {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader)
			{ return; }
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent itPlaylistSaved = new Intent();
				itPlaylistSaved.setAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_SAVED");
				itPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				itPlaylistSaved.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
				br.sendBroadcast(itPlaylistSaved);
				return;
			}
			catch (IOException io)
			{ io.printStackTrace(); }
		}
		/* Reached here? That means either IOException was thrown, 
		   or an input value was bad */ 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes the preference synchronously, so readStatus on another thread sees the new
	 * value once this returns.
	 */
	private  void setStatus(PlaylistStatus s)
	{
		   status = s;   
		   SharedPreferences sharedPrefs = getSharedPreferences("com.dorvano.the.nature.healing.Radio125480.PlaylistManager", Context.MODE_PRIVATE);
		   if (null != sharedPrefs)
		   {
			 SharedPreferences.Editor edPrefs = sharedPrefs.edit();
			  if (null != edPrefs)
			  {
				 edPrefs.putString("STATUS", s.name());
				 edPrefs.commit();
			  }
		   }	
	}
	
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called first for
	 * receivers to learn which error occurred; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, 
			                    String pId)
	{
		Intent itError = new Intent();
		 itError.setAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.ERROR");
		 itError.addCategory(Intent.CATEGORY_DEFAULT);
		 itError.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
		 if (null != filename)
		 { itError.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename); }
		 if (null != pId)
		 { itError.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", pId); }
		 br.sendBroadcast(itError);
	}
	
	
	static  Playlist getCurrentPlaylist()
	{ return currentPlaylist; }
	
	
	/**
	 * These checks read the persisted status, not the instance field, so they work without a
	 * reference to the running service.
	 */
	static  boolean isExpanding(ContextWrapper cc)
	{ return (readStatus(cc) == PlaylistStatus.EXPANDING); }
	
	
	static  boolean isLoadingOrExpanding(ContextWrapper cc)
	{
		PlaylistStatus s = readStatus(cc);
		return ((s == PlaylistStatus.LOADING) ||
			    (s == PlaylistStatus.EXPANDING));
	}
	
	
	static  boolean isSavingOrExpanding(ContextWrapper cc)
	{
		PlaylistStatus s = readStatus(cc);
		return ((s == PlaylistStatus.SAVING) ||
			    (s == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public  void onCreate()
	{
		super.onCreate();
		br = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A loader is left alone while saving so that a save in progress is not cut short when the
	 * service stops; a pending or running expander is always cancelled.
	 */
	@Override
	public  void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING)  &&
			(null   != loader)                 &&
			((loader.isPending()) ||
			 (loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
		}
		if ((null != expander)          &&
		  ((expander.isPending())   ||
		   (expander.isRunning())))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the IntentService worker thread, one Intent at a time; each action branch returns
	 * after its work.
	 */
	@Override
	protected  void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
			if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String  filename  = workIntent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
		        // A missing extra means a one-day limit (86400000 ms), while createLoadIntent
		        // passes 0 to disable the check.
		        long maxAgeMillisecs = workIntent.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		        if (((null == filename) ||
		             ("".equals(filename))))
		        {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
		        }  
	            Playlist p = loadPlaylist(filename, maxAgeMillisecs); 
	            // Cancellation is checked after loading returns, so a CANCEL that arrived
	            // meanwhile turns the result into CANCELLED_LOADING even if a playlist was
	            // produced.
	            boolean  cancelledLoading = 
	            		 ((true == cancelled) || 
	            		  ((null != loader) && loader.isCancelled())) ||
	            		  ((null != expander) && expander.isCancelled());
	           if (cancelledLoading)
	           {
	        	   setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	   broadcastError(filename, null);
	        	   return;
	           }
	           if (null != p)
	           {
	        	   if (null != p)
	        	   {
	  		        Intent itPlaylistLoaded = new Intent();
	  		        itPlaylistLoaded.setAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_LOADED");
	  		        itPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	  		        // The shared playlist is replaced before the broadcast goes out, so receivers
	  		        // calling getCurrentPlaylist see the new one.
	  		        currentPlaylist = p;
	  		        itPlaylistLoaded.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
	  		        itPlaylistLoaded.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", p.id);
	  		        br.sendBroadcast(itPlaylistLoaded);
	        	   }
	           }
	           else
	           {
	        	   Intent itPlaylistNotLoaded = new Intent();
	        	   itPlaylistNotLoaded.setAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        	   itPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        	   // The status here tells receivers why nothing was loaded, for example STALE or
	        	   // NOT_FOUND.
	        	   itPlaylistNotLoaded.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
	        	   itPlaylistNotLoaded.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
	        	   br.sendBroadcast(itPlaylistNotLoaded);
	           }
	           return;	
			}
			if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.EXPAND".equals(action))
	        {
	          setStatus(PlaylistStatus.EXPANDING);
	          /* resource ids of the <string-array> elements to expand from */
	          int resIdFiles   = 0;
	         int resIdTitles = 0;
	        int resIdDescriptions = 0;
	        int resIdTrackTypes = 0;
	        
	         String  filename = null;
	         boolean save = false;
	         
		     // Expansion starts from the playlist already held; with none, the request ends as
		     // ERROR_EXPANDING with no filename or id.
		     Playlist s = currentPlaylist;
		     String pId = null; 
	         Playlist e = null;
	        
		     /* Expand the current playlist from the resources named in the intent.  On cancel or 
			    failure, broadcast an error */
	        if (s != null)
		    {
		      // The labelled block lets early exits skip the expansion and fall through to the
		      // shared cancel and result checks below.
		      break_eval:
		      {
			    pId = s.id;
				if (true == cancelled)
				{
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError(null, s.id);
				  break break_eval;
				}
			   resIdFiles = workIntent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);
			   resIdTitles = workIntent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
			   resIdDescriptions = workIntent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			   resIdTrackTypes = workIntent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			   filename = workIntent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			   // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING set still
			   // triggers a save, which savePlaylist then rejects as ERROR_SAVING.
			   save =  ((!"".equals(filename)) && workIntent.getBooleanExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));		
		 	   /* Expand the list */
		 	   if (null != s)
		 	   {
		 		 Resources r = getResources();
		 		 if (null != r)
		 		 {
		 		   // The expander takes the id and name from the current playlist and copies its
		 		   // other metadata, so the expanded playlist keeps that identity.
		 		   expander = new Playlist.PlaylistExpander(s.id, s.name);
		 		   if (null == expander)
		 		   { break break_eval; }
		 		   // Resource ids default to 0 when the extras are absent; getStringArray throws
		 		   // Resources.NotFoundException for an id it cannot resolve.
		 		   String files[]  = r.getStringArray(resIdFiles);
		 		   String titles[] = r.getStringArray(resIdTitles);
				   String descr[]  = r.getStringArray(resIdDescriptions);
				   String trTypes[] = r.getStringArray(resIdTrackTypes);
				   expander.description  = s.description;
				   expander.language   = s.language;
				   expander.genre   = s.genre;
				   expander.artwork   = s.artwork;
		 		   e = expander.expand(files, titles, descr, trTypes).build();
		 		 }
		 	   } 
		      }
			  // Checked after the block so a cancel during expand() is reported even when a
			  // partial result came back.
			  if ((null != expander) &&
			  	  expander.isCancelled())
			  {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pId);
				return;
			  }
		      if (null != e)
		      {
		    	setStatus(PlaylistStatus.EXPANDED);
		        Intent itPlaylistExpanded;
		        // Passes the expanded result e to the audio service.
		        AudioService.onPlaylistExpanded(e);
		        if (null != e)
		        {
		          itPlaylistExpanded = new Intent();
	   		      itPlaylistExpanded.setAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	   		      itPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	   		      currentPlaylist = e;
            	  itPlaylistExpanded.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", e.id);
            	  br.sendBroadcast(itPlaylistExpanded);
		          // Saving runs only after the expansion broadcast, so receivers see
		          // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error.
		          if (save)
		          { savePlaylist(e, filename); }
		        }
	          }
              else
	          {
	             setStatus(PlaylistStatus.ERROR_EXPANDING); 
	             broadcastError(null, pId);
	          }
	        }
		    else
		    {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
			}    	
	      return;
		}
		// Saves whatever playlist is current; if none has been loaded or expanded, savePlaylist
		// reports ERROR_SAVING.
		if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					      workIntent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME"));
			return;
		}
		// Nothing to do here, because onStartCommand has already handled the cancel before the
		// Intent was queued.
		if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.CANCEL".equals(action))
		{ return; }
		}
	}
	
	
	/**
	 * Runs on the main thread before the Intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request.
	 */
	@Override
	public  int onStartCommand(Intent intent, 
			                   int    flags, 
			                   int    startId)
	{
		 if (intent != null)
		 {
		   final String action = intent.getAction();
		   if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.CANCEL".equals(action))
		   {
			 cancelled = true;
			 if (loader != null)
			 { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			 if (expander != null)
			 { expander.cancel(); }
			 // Stops the service after the queued work; the CANCEL Intent itself is still passed
			 // on to the superclass and later reaches onHandleIntent.
			 stopSelf();
		   }
		 }
		return super.onStartCommand(intent, flags, startId);
	}
}

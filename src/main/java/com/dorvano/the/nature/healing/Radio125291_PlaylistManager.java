/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus in the instance field and in private shared preferences, so static
 * helpers such as getStatus and isLoading can read progress from any context. The last loaded or
 * expanded playlist is kept in a static field that the expand and save actions read, so those
 * actions work on whatever a load produced. A cancel intent is handled in onStartCommand on the
 * main thread, setting flags that the worker checks after loading or expanding returns.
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

public class Radio125291_PlaylistManager extends IntentService
{
	public Radio125291_PlaylistManager()
	{
		super("Radio125291_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with the max-age extra set to 0, which loadPlaylist treats as no age
	 * limit, so a load started this way never ends STALE; without that extra onHandleIntent would
	 * fall back to one day.
	 */
	static Intent createLoadIntent(
		Context context,
		String filename)
	{
		Intent ret = new Intent(
			"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.LOAD",
			null,
			context,
			Radio125291_PlaylistManager.class);
		ret.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
		ret.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws, and only a successful
	 * load sets FRESH and hands the playlist to AudioService; a cancelled or failed load leaves
	 * status at LOADING. The loader is kept in a field so a cancel or onDestroy can reach it.
	 */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMillisecs)
	{
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
					!loader.hasFailed())
				{
					// Age runs from the loader's timestamp to the time taken just before loading,
					// and a negative age also counts as expired; with a one-day limit of
					// 86,400,000 ms and a timestamp 90,000,000 ms old, the result is STALE and
					// null.
					long millisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 &&
						(millisecs < 0L || millisecs > maxAgeMillisecs))
					{
						// expired
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
					ret = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io)
			{
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (ret);
	}

	/**
	 * Reads the value persisted by setStatus, so it reflects the last step of any instance even
	 * after the service has stopped; a missing key gives UNKNOWN, and a stored string that is not
	 * a constant name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(
		ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
			"com.dorvano.the.nature.healing.Radio125291.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains("STATUS"))
		{
			ret = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (ret);
	}

	/**
	 * Matches the preferences file name used for the status, plus a trailing dot.
	 */
	public static String getKeyPrefix()
	{
		return ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.");
	}

	static void setCurrentPlaylist(
		Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast
	 * carrying no playlist ID; otherwise it ends at SAVED with a PLAYLIST_SAVED broadcast, or at
	 * ERROR_SAVING when the save throws.
	 */
	private void savePlaylist(
		Playlist playlist,
		String filename)
	{
		if (playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field, so onDestroy sees a running save and, because status is
		// SAVING, leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
				"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
				filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call that follows reads the new value.
	 */
	private void setStatus(
		PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.dorvano.the.nature.healing.Radio125291.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so a receiver can tell which step failed; filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(
		String filename,
		String playlistID)
	{
		// notify the observer
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(
				"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(
				"com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID",
				playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean ret = (getStatus(context) == PlaylistStatus.EXPANDING);
		return (ret);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean ret =
			(status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
		return (ret);
	}

	/**
	 * EXPANDING also counts as saving here, since an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean ret =
			(status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
		return (ret);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a save in progress is left to finish
		boolean interrupt = true;

		if (status == PlaylistStatus.SAVING)
		{
			interrupt = false;
		}
		// A pending or running loader is marked cancelled only when status is not SAVING, while
		// the expander is cancelled whatever the status.
		if (loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			if (interrupt)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(
		Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();

		if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
				"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			// Falls back to one day, 24*60*60*1000 = 86,400,000 ms, when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra(
				"com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS",
				24 * 60 * 60 * 1000);
			if (filename == null ||
				"".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(
				filename,
				maxAgeMillisecs);
			// Checked after loading because a cancel arrives on the main thread while this runs; a
			// load that finished before the flag was set still ends here, replacing the status
			// loadPlaylist left with CANCELLED_LOADING.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// notify the observer
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on a successful load, so later EXPAND
					// and SAVE requests use it.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
						"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
						filename);
					broadcastIntent.putExtra(
						"com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader reported failure.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS",
					status.name());
				broadcastIntent.putExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
					filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			String playlistID = null;

			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				playlistID = playlist.id;
				// expand the current playlist into a new one
				int filesArrayID = intent.getIntExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
					0);
				int titlesArrayID = intent.getIntExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
					0);
				int descriptionsArrayID = intent.getIntExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
				int trackTypesArrayID = intent.getIntExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
				String filename = intent.getStringExtra(
					"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
				// Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty; a
				// null filename still passes, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename) &&
					intent.getBooleanExtra(
						"com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false));

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes id, name, creator, info, annotation and image from
						// the current playlist and builds a new one from four string arrays read
						// from resources; it is kept in a field so a cancel or onDestroy can stop
						// it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesArrayID);
							String[] titles = resources.getStringArray(titlesArrayID);
							String[] descriptions = resources.getStringArray(descriptionsArrayID);
							String[] trackTypes = resources.getStringArray(trackTypesArrayID);
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expand returns, since a cancel can arrive while it runs.
				if (expander != null &&
					expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// notify the observer
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes it rather
						// than the loaded one.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
							"com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save runs in the same request after the EXPANDED broadcast, moving
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else
			{
				// Reached when no playlist is current yet, so the error broadcast carries a null
				// ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}
		else if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.SAVE".equals(action))
		{
			// Saves whatever currentPlaylist holds, set by setCurrentPlaylist, a load or an
			// expand.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(
				"com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.CANCEL".equals(action))
		{
			// nothing to do here
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind queued work; the intent is still passed to the superclass afterwards.
	 */
	@Override
	public int onStartCommand(
		Intent intent,
		int flags,
		int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.CANCEL".equals(action))
			{
				// The flag stays set for the rest of this instance's life, so LOAD and EXPAND
				// requests it handles afterwards report cancellation.
				cancelled = true;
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
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Set by a cancel on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled = false;
}

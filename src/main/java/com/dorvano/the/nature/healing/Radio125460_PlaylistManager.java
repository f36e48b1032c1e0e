/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by
 * intents that carry an action and extras, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences under
 * "STATUS", which the static helpers read so other components can poll progress without binding.
 * The loaded or expanded playlist lives in a static field that expand and save read, so a load (or
 * setCurrentPlaylist) must come before either. Cancel requests arrive on the main thread in
 * onStartCommand and set flags that the worker checks after loading or expanding.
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

public class Radio125460_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME =              "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_TITLES_RES_ID =         "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =   "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILES_RES_ID =          "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =    "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS =     "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID =           "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS =                "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =    "com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.ERROR";


  /**
   * Written only through updateStatus; broadcastError and the not-loaded broadcast copy its name
   * into EXTRA_STATUS, so callers set it before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives this service instance, which IntentService stops once its
   * queue is empty; a later intent's instance still finds it.
   */
  private static Playlist currentPlaylist;
  /**
   * Held in a field so onStartCommand and onDestroy, running on the main thread, can mark the
   * running load or save as cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Set only in onStartCommand and never cleared, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;

  public Radio125460_PlaylistManager() {
    super("Radio125460_PlaylistManager");
  }

  static Intent createLoadIntent(Context ctx, String filename) {
    Intent loadIntent = new Intent(Radio125460_PlaylistManager.ACTION_LOAD, null, ctx, Radio125460_PlaylistManager.class);
    loadIntent.putExtra(Radio125460_PlaylistManager.EXTRA_FILENAME, filename);
    // Zero disables the staleness check in loadPlaylist, unlike the 24-hour default applied when
    // this extra is absent.
    loadIntent.putExtra(Radio125460_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // no limit
    return(loadIntent);
  }

  /*
   *  Load a playlist from a file and, if maxAgeMillisecs is positive, check whether
   *  the loaded file is stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist loadedPlaylist = null;
    // Assigned to the field before load() starts so a cancel arriving mid-load can reach this
    // loader.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Age is measured from this moment to loader.timestamp; for example, a timestamp 1,000 ms
        // earlier gives age 1000, which passes a limit of 86,400,000. A timestamp later than now
        // gives a negative age, which counts as stale whenever a limit is set.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        // On cancel or a failure without an exception, no status is written here and null is
        // returned, so a not-loaded broadcast would still report LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            loadedPlaylist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);

            // AudioService is told about the new playlist before onHandleIntent stores it and
            // broadcasts.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          } else {
            updateStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        // Caught ahead of IOException because FileNotFoundException is its subclass; a missing
        // file is reported as NOT_FOUND rather than as a load error.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return(loadedPlaylist);
  }

  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Same preferences file that updateStatus writes, which lets any context read the status
    // without the service running.
    SharedPreferences prefs = ctx.getSharedPreferences("com.dorvano.the.nature.healing.Radio125460.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return(status);
  }

  public static String getPrefsKeyPrefix() {
    // Matches the preferences file name used for STATUS, followed by a dot.
    return("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips saving and reports ERROR_SAVING with an
    // error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // Reuses the loader field, so onStartCommand can still mark it cancelled, while onDestroy
      // leaves it alone because status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);

          // Broadcast the saved playlist
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
          e.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void updateStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.dorvano.the.nature.healing.Radio125460.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so readStatus in another component sees the new value
        // before the worker continues.
        prefsEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return(currentPlaylist);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    // Reads the persisted status rather than the instance field, so it works from outside the
    // service.
    return(readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  private void broadcastError(String filename, String playlistId) {
    // Broadcast the error
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status set just before the call, which tells receivers why the operation failed
    // or was cancelled.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent call, so every broadcast path finds this set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here because onStartCommand runs on the main thread while onHandleIntent may be busy
    // on the worker; the cancel intent still goes to super and later reaches onHandleIntent, where
    // it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return(super.onStartCommand(intent, flags, startId));
  }

  @Override
  public void onDestroy() {
    // A load still pending or running is cancelled on destroy, but a save in progress is not.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 24 hours (24*60*60*1000 = 86,400,000 ms) when the extra is missing.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

        if (filename != null && !"".equals(filename)) {

          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

          // Any of the three cancel signals makes the result count as cancelled, even if a
          // playlist was loaded.
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (loadedPlaylist == null) {
              // Broadcast the playlist was not loaded
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              if (loadedPlaylist != null) {
                // Broadcast the loaded playlist
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending so receivers that call getCurrentPlaylist get the newly
                // loaded playlist.
                setCurrentPlaylist(loadedPlaylist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
          } else {
            // Broadcast that loading was cancelled
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // Broadcast that no filename was given
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // Expands whatever playlist is current, so a load must have succeeded earlier.
        final Playlist playlistToExpand = Radio125460_PlaylistManager.getCurrentPlaylist();
        if (playlistToExpand != null) {
          final String nonExpandedPlaylistId = playlistToExpand.id;
          // Resource ids default to 0, so the caller must supply all four arrays for expansion to
          // succeed.
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving; a null filename passes this check and then makes
          // savePlaylist report ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // expand the playlist unless we were cancelled before expanding
          Playlist expandedPlaylist;
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
          } else {
            expandedPlaylist = playlistToExpand == null
                               ? null
                               : expandPlaylist(playlistToExpand, this, titlesResId, descriptionsResId, filesResId, trackTypesResId);
          }

          // check if the expander was cancelled while expanding
          final boolean wasCancelled = expander != null && expander.isCancelled();
          // Checked after expansion because a cancel from the main thread can stop the expander
          // while it runs.
          if (wasCancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, nonExpandedPlaylistId);
          } else {
            // if the expanded playlist is valid...
            if (expandedPlaylist != null) {
              updateStatus(PlaylistStatus.EXPANDED);

              // AudioService is notified before the current playlist is replaced and the broadcast
              // goes out.
              AudioService.onPlaylistExpanded(expandedPlaylist);

              // Broadcast the expanded playlist
              if (expandedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the current playlist with the expanded one, so a later ACTION_SAVE
                // writes the expanded version.
                setCurrentPlaylist(expandedPlaylist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
              }

              if (saveAfterExpanding) {
                // Runs after the expanded broadcast, so status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
              }

            // if the expanded playlist is invalid
            } else {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, nonExpandedPlaylistId);
            }
          }
        }  else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Set here and again inside savePlaylist; when the current playlist is null, savePlaylist
        // replaces it with ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        Playlist playlist = Radio125460_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private Playlist expandPlaylist(Playlist playlist, Context ctx, int titlesResId, int descriptionsResId, int filesResId, int trackTypesResId) {
    Playlist expandedPlaylist = null;

    Resources res = getResources();
    if (res != null) {
      // Stored in the field so onStartCommand and onDestroy can cancel it while expand() runs.
      expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
      if (expander != null) {
        // Four string arrays from resources; expand() takes them in the order files, titles,
        // descriptions, trackTypes, which differs from this method's parameter order.
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] files = res.getStringArray(filesResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        // The source playlist's metadata is copied onto the expander so the built playlist keeps
        // it.
        expander.title = playlist.title;
        expander.creator = playlist.creator;
        expander.annotation = playlist.annotation;
        expander.image = playlist.image;
        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
      }
    }

    return(expandedPlaylist);
  }
}

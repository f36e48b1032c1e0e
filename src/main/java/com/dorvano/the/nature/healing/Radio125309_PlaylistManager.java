/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through local broadcasts. Intents carrying the ACTION_ constants reach
 * onHandleIntent, which sets a status, calls loadPlaylist, savePlaylist or a
 * Playlist.PlaylistExpander, and sends a BROADCAST_ intent with filename, playlist id or status
 * extras. The static currentPlaylist is shared between requests: a successful load or expand
 * replaces it, and expand and save read it, so they need an earlier load or a setCurrentPlaylist
 * call. Each status change is also written to shared preferences, where readStatus can see it
 * without a service instance. Cancel intents are handled in onStartCommand on the main thread, so
 * they reach a loader or expander that is already running.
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

public class Radio125309_PlaylistManager extends IntentService {
    
    /**
     * Shared by every action and broadcast name below, and exposed through getActionPrefix so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "com.dorvano.the.nature.healing.Radio125309.PlaylistManager.";

    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions, so receivers must read them through
     * these constants rather than build the names.
     */
    static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    /**
     * Playlist age limit in milliseconds; zero or negative accepts any age, and a missing extra
     * defaults to 86400000, one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";

    // parameters to give to expand action
    static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each value is a string-array resource id read with getStringArray; a missing extra falls
     * back to 0, which is not a valid resource id, so callers must supply all four.
     */
    static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";    

    /**
     * Holds the last status under PREFS_KEY_STATUS so it outlives this instance, which stops once
     * its queue is empty.
     */
    private static final String PREFS_FILE = "com.dorvano.the.nature.healing.Radio125309.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread; the same field holds the loader for both
     * loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist stays available after the service instance is destroyed between
     * requests.
     */
    private static Playlist currentPlaylist;
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the instance field, so any component can call them
     * whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio125309_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Explicit component intent, so the service is started by class; the age of 0 takes the maxAge
     * <= 0 branch in loadPlaylist.
     */
    static Intent createLoadIntent(Context ctx, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, 
                null, ctx, Radio125309_PlaylistManager.class);
        final String extraFileName = EXTRA_FILENAME;
        intent.putExtra(extraFileName, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // always load regardless of age
        return intent;
    }

    public Radio125309_PlaylistManager() {
        super("Radio125309_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtained once per instance; every broadcast in this class is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
   
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, the service
     * is stopped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole file read.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);
            // Stops before any loader is made; the error broadcast carries ERROR_LOADING and, for
            // a null name, no filename extra.
            if (playlistFileName==null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playlistFileName, maxAge);
            // Cancellation is checked after the load returns and wins over a result, so a playlist
            // loaded just before a cancel is dropped and currentPlaylist is kept; playlistBuilder
            // here may still be one from an earlier expand in this instance.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
                    || playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            } else if (playlist == null) {
                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_STATUS, status.name());
                bcast.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(bcast);
            } else if (playlist != null) {

                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, so a receiver calling getCurrentPlaylist
                // sees the new list; the stored status stays FRESH from loadPlaylist.
                currentPlaylist = playlist;
                bcast.putExtra(EXTRA_FILENAME, playlistFileName);
                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(bcast);

            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Local copy so a setCurrentPlaylist call during the expand does not change the list
            // being expanded.
            final Playlist p = currentPlaylist;
            String lastPlaylistID = null;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            lastPlaylistID = p.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test and then makes savePlaylist report ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist newList = null;
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
            } else if (p != null){
                Resources r = getResources();
                if (r != null) {
                    // The builder takes the id and name from p, then its root, source and file
                    // count fields are copied from p before the four resource arrays are handed to
                    // expand.
                    playlistBuilder = new Playlist.PlaylistExpander(p.id, p.name);
                    if (playlistBuilder != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        playlistBuilder.rootDir = p.rootDir;
                        playlistBuilder.sourceType = p.sourceType;
                        playlistBuilder.sourceDir = p.sourceDir;
                        playlistBuilder.fileCount = p.fileCount;
                        newList = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reached the builder during expand is reported even if a list was
            // built, and currentPlaylist is left unchanged.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastPlaylistID);
            } else if (newList != null) {
                // If a save follows, the status moves on to SAVING and then SAVED or ERROR_SAVING,
                // so the stored value ends as the save result, not EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the expanded playlist, newList.
                AudioService.onPlaylistExpanded(newList);

                if (newList != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newList;
                    bcast.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                    broadcastManager.sendBroadcast(bcast);
                }
                if (save) {
                    savePlaylist(newList, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, lastPlaylistID);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
            // ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel flags the
     * loader and builder while the worker may still be busy; the cancel intent is still queued and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // With status SAVING the loader is left alone so the save can finish; otherwise a pending
        // or running load is marked cancelled, and a pending or running expand is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) {    // it's okay to allow the loader to cancel
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Returns null on failure, cancel, a stale file or an exception, with the cause left in
     * status. With maxAge 86400000 and a timestamp two hours old, age is 7200000 and the playlist
     * is FRESH; a timestamp in the future gives a negative age and STALE unless maxAge is zero or
     * below.
     */
    private Playlist loadPlaylist(String playlistFileName, final long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, playlistFileName);
                if (playlistStore.hasFailed() || playlistStore.isCancelled()) {
                    return playlist;
                }
                long lastModifiedMillis = playlistStore.timestamp;
                long age = now - lastModifiedMillis;
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Any path that does not reach SAVED, including bad arguments or an IOException, falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist list, String playlistFileName) {
        boolean saved = false;
        if (list != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore, so a cancel in onStartCommand now targets this saving
            // loader.
            playlistStore = new Playlist.PlaylistLoader(list);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, playlistFileName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction(BROADCAST_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(bcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }
    
    /**
     * commit writes synchronously, so a readStatus on another thread sees the new value once this
     * returns; it is called only from the worker thread, so the blocking write does not hold up
     * the main thread.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, s.name());
                edit.commit();
            }
        }
    }
    
    /**
     * A missing key gives UNKNOWN; a stored name is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            final String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * The status extra is always present and reflects the current status field; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }
}

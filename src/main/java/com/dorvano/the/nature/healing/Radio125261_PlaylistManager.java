/*
 * Runs playlist work on one background thread, one queued intent at a time: load a playlist file,
 * expand the in-memory playlist using string-array resources, save it, or cancel. Each step
 * records its progress as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through readStatus without binding to the service. Results are
 * reported as local broadcasts, and the static currentPlaylist is how a load hands its playlist to
 * a later expand or save, so those two depend on an earlier successful load. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker thread checks,
 * which is why those fields are volatile.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Radio125261_PlaylistManager extends IntentService {

    /**
     * Shared by the action names and, through BROADCAST_PREFIX, the broadcast names;
     * getActionPrefix exposes it so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.dorvano.the.nature.healing.Radio125261.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Each of these four extras holds a string-array resource id read by an expand request; a
     * missing extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored under this key as the enum constant's name(), and readStatus turns it
     * back with valueOf, so renaming a PlaylistStatus constant makes an already stored old name
     * throw IllegalArgumentException there.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dorvano.the.nature.healing.Radio125261.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in the
     * same process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel request; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio125261_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio125261_PlaylistManager");
    }

    /**
     * Gets the playlist currently held in memory.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or
     * leaves LOADING unchanged if the loader was cancelled. A maxAgeMilliSecs of zero or less
     * turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist result = null;

        playlistStorage =  new Playlist.PlaylistLoader();

        if ( playlistStorage != null ) {

            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);

                if ( !playlistStorage.isCancelled() && !playlistStorage.hasFailed() ) {
                    long age = now - playlistStorage.timestamp;
                    // Example: maximum 86,400,000 ms and a timestamp written 25 hours ago gives an
                    // age of 90,000,000 ms, so STALE and null. A negative age, meaning a timestamp
                    // in the future, is also treated as stale.
                    if ( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs )  ) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent checks for
                        // cancellation or sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if ( playlistStorage.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio125261_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the file and sends PLAYLIST_SAVED carrying the filename, or
     * on IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces playlistStorage; while the status is SAVING, onDestroy leaves this
            // loader alone.
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if ( playlistStorage != null ) {

                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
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
     * commit() writes synchronously, so when this returns, readStatus in any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ( sharedPrefs != null ) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell the cause. Every caller
     * sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ( sharedPrefs != null && sharedPrefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS) ) {
            String statusName =
                sharedPrefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * These helpers answer from the persisted status, so they work from any ContextWrapper without
     * holding a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * The max age is 0, which turns off the staleness check in loadPlaylist; an intent without
     * this extra uses the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio125261_PlaylistManager.class);
        intent.putExtra(Radio125261_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio125261_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int
                // before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if ( filename != null && !"".equals(filename) ) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The flags may have been set on the main thread while loading; playlistExpander
                // may still be left from an earlier expand run by this instance.
                if ( cancelled ||
                        ( playlistStorage != null && playlistStorage.isCancelled() ) ||
                        ( playlistExpander != null && playlistExpander.isCancelled() )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if ( playlist != null ) {
                    if ( playlist != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when the load succeeds and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps a concurrent setCurrentPlaylist from changing the playlist
                // partway through expansion.
                final Playlist playlist0 = currentPlaylist;
                if(playlist0 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist0.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving here; a null filename gets through, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !("".equals(filename) ) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist0.id);
                } else if (playlist0 != null) {
                    Resources resources = getResources();
                    if ( resources != null ) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
                        if ( playlistExpander != null ) {
                            // An id of 0 is not a valid resource, so getStringArray throws for any
                            // missing extra; callers must supply all four.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the loaded playlist's id, name, title,
                            // author, description and artwork, and is built from the four arrays.
                            final Playlist.PlaylistExpander expander = playlistExpander;
                            expander.title = playlist0.title;
                            expander.author = playlist0.author;
                            expander.description = playlist0.description;
                            expander.artwork = playlist0.artwork;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during expand discards the result even
                // if one was built.
                if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if ( playlist != null ) {
                    // The order is: status EXPANDED, AudioService, currentPlaylist and the
                    // broadcast, then the optional save. A receiver of PLAYLIST_EXPANDED may
                    // therefore already see SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if ( playlist != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if ( saveAfterExpanding ) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no playlist loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // Loader and expander that are pending or running are marked cancelled so the worker's
        // checks discard their results.
        if ( status != PlaylistStatus.SAVING && playlistStorage != null && ( playlistStorage.isPending() || playlistStorage.isRunning() )) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning() )) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can flag work already running on the worker
            // thread. The cancel intent is still passed to super below and reaches onHandleIntent,
            // where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( playlistStorage != null ) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        };

        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the playlist in use in a static field that other components read through
 * getCurrentPlaylist. Each step records a PlaylistStatus through setStatus, which updates the
 * instance field and commits the value to SharedPreferences, so static helpers such as readStatus
 * and isExpanding can query progress from any ContextWrapper. Results and failures go out as local
 * broadcasts, each carrying the filename, playlist id or status as extras. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, and it flags the shared loader and expander
 * that the worker thread is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio125510_PlaylistManager extends IntentService {

    /** This <code>static</code> package field will store the current Playlist that will be used
     * by the application by the entire life cycle of the application. Other activities, services and classes can access 
     * the current Playlist to perform different actions, such as save it, get the current Audio eFile to play, etc... */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread; it mirrors the last value committed to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy may mark it CANCELLED from the
     * main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created for each expand request; cancel requests reach it from the main thread through
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    public static final String ACTION_LOAD = "com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.CANCEL";

    /**
     * Extras keys shared by request intents and by the result broadcasts this service sends.
     */
    public static final String EXTRA_FILENAME = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";

    /**
     * Every BROADCAST_ action below is built from this prefix, and getActionPrefix returns it so
     * receivers can match it; the ACTION_ strings contain the same text but are written out in
     * full.
     */
    public static final String prefix = "com.dorvano.the.nature.healing.Radio125510.PlaylistManager.";

    public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

    /**
     * The status is stored in this preferences file under the key STATUS as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.dorvano.the.nature.healing.Radio125510.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every LOAD or EXPAND handled
     * later by the same service instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; results are sent through LocalBroadcastManager, so only receivers
     * registered in this process get them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     * 
     */
    public Radio125510_PlaylistManager() {
        super("Radio125510_PlaylistManager");
    }

    /**
     * Creates and returns an <code>Intent</code> that performs the action to load the 
     * <code>Playlist</code> from the file <code>filename</code>, without any
     * limit on the age of the stored playlist.
     * 
     * @param context
     * @param filename
     * @return the <code>Intent</code> that performs the LOAD action
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAgeMillis >
        // 0; an intent lacking the extra would instead get the one-day default in onHandleIntent.
        Intent intent = new Intent(Radio125510_PlaylistManager.ACTION_LOAD,
                null, context, Radio125510_PlaylistManager.class);
        intent.putExtra(Radio125510_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio125510_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;

    }

    /**
     * Loads the playlist stored in the file <code>filename</code>. If
     * <code>maxAgeMillis</code> is positive and the stored playlist is older
     * than it, the playlist is considered stale and <code>null</code> is returned.
     *
     * @param filename
     * @param maxAgeMillis
     * @return the loaded playlist, or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null when the load is cancelled or fails, when the stored copy is stale, or when
        // an exception is caught; the caller treats null as "not loaded".
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Taken before loading, so the age compares the moment the request began with the
                // timestamp the loader read from the stored playlist.
                long timestamp = System.currentTimeMillis();

                /** This method throws a {@link FileNotFoundException} if {@code filename}
                 * does not exist in local storage. */
                loader.load(this, filename);

                // On cancellation or failure no status is set here, so the persisted status stays
                // LOADING as set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = timestamp - loader.timestamp;

                    // For example, with maxAgeMillis 86400000 and a stored timestamp 90000000 ms
                    // before now, age is 90000000 and the playlist is STALE; a negative age, from
                    // a timestamp later than now, is treated as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                        // The playlist in local storage is too old to be used
                        setStatus(PlaylistStatus.STALE);

                    }
                    else {

                        // The playlist in device's mobile storage is new enough to be
                        // used again
                        playlist = loader.getPlaylist(this);
                        // The AudioService is notified before onHandleIntent makes this playlist
                        // the current one.
                        setStatus(PlaylistStatus.FRESH);

                        // Make the AudioService set an appropriate AudioItem for the current Playlist
                        AudioService.onPlaylistLoaded(playlist);

                    }

                }

            }
            catch (FileNotFoundException fnfe) {

                // Yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch (IOException ioex) {

                ioex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; it returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Restore preferences
        SharedPreferences playlistManagerSettings =
        context.getSharedPreferences(PREFS_NAME,
                ContextWrapper.MODE_PRIVATE);

        if (playlistManagerSettings != null) {
            if (playlistManagerSettings.contains(PREFS_STATUS)) {
                String ss = playlistManagerSettings.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(ss);
            }
        }

        return s;
    }

    public static String getActionPrefix() {
        return prefix;
    }

    /** Sets the currently in-use {@link Playlist} to {@code playlist}.
     * See also {@link Radio125510_PlaylistManager#getCurrentPlaylist()}. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, and on an IOException from
     * the loader, it ends in ERROR_SAVING with an error broadcast. The success path returns early
     * so the error steps are skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.save(this, filename);
                // The PLAYLIST_SAVED broadcast carries only the filename, not the playlist id.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);


    }

    /** Sets the status of {@code this} Playlist Manager and persists it. */
    private void setStatus(PlaylistStatus status) {

        // commit writes synchronously, so once this returns a readStatus call elsewhere sees the
        // new value.
        this.status = status;

        // Persist status on SharedPreferences
        SharedPreferences playlistManagerSettings =
        getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if (playlistManagerSettings != null) {

            SharedPreferences.Editor editor = playlistManagerSettings.edit();

            if (editor != null) {

                editor.putString(PREFS_STATUS, status.name());

                // Apply the edits!
                editor.commit();
            }

        }

    }

    /**
     * The current status is attached so receivers can tell which operation failed, for example
     * ERROR_SAVING or CANCELLED_EXPANDING; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, it checks the persisted status, so any component holding a
     * context can poll it without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {

        boolean ret = false;

        PlaylistStatus status = readStatus(context);
        ret = PlaylistStatus.EXPANDING == status;

        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status)
                ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status)
                ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because every result path sends through
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * A loader is left alone while the status is SAVING so that a save in progress can finish; the
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {

        // If not saving the playlist, stop also loading it (if the
        // cancellation is not too late)
        if (status != PlaylistStatus.SAVING && loader != null) {

            if (loader.isPending() || loader.isRunning()) {
                // The state field is set directly, the same way onStartCommand cancels the loader.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // LOAD, EXPAND and SAVE each start by setting a busy status, which
            // isLoadingOrExpanding and isSavingOrExpanding report to other components.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Mark playlist manager as busy
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max age extra the default is one day; createLoadIntent passes 0 to
                // disable the limit.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and never reaches
                // the loader.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // wins even if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else {

                        // Only here does a loaded playlist become the current one, and the
                        // broadcast carries its id so receivers can fetch it with
                        // getCurrentPlaylist.
                        if (playlist != null) {

                            if (playlist != null) {

                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the currently-in-use playlist to {@code playlist}
                                Radio125510_PlaylistManager.currentPlaylist = playlist;

                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(localIntent);
                            }

                        } else {

                            // The attached status tells receivers why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
                            // failure.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(localIntent);
                        }

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Mark playlist manager as busy
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist already in use, so a LOAD must have succeeded
                // first; otherwise it fails with ERROR_EXPANDING and no id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String id = playlist.id;
                    // All four ids must name string-array resources; they are read below with
                    // getStringArray and passed together to expand.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still passes the empty-string test; with the save flag set,
                    // savePlaylist then rejects it and the status ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                    } else {

                        if (playlist != null) {

                            Resources r = getResources();

                            if (r != null) {
                                // The expander starts from the current playlist's id and title,
                                // and the remaining metadata is copied in so the expanded playlist
                                // keeps it.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);

                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descrsResId);
                                    String[] trackTypes = r.getStringArray(tTypesResId);

                                    expander.baseUrl = playlist.baseUrl;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.genre = playlist.genre;

                                    expandedPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }

                    }

                    // Checked after expand returns, so a cancel during expansion overrides any
                    // result it built.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);

                    } else {
                        if (expandedPlaylist != null) {

                            // Order matters: the status becomes EXPANDED and the AudioService is
                            // told before the current playlist is replaced and the broadcast goes
                            // out.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Make the AudioService set an appropriate AudioItem for
                            // the newly expanded Playlist
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {

                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set the currently-in-use playlist to {@code
                                // expandedPlaylist}
                                Radio125510_PlaylistManager.currentPlaylist = expandedPlaylist;

                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(localIntent);
                            }


                            // When saving follows, the final persisted status is SAVED or
                            // ERROR_SAVING, not EXPANDED.
                            if (saveAfterExpanding) {
                                // Save the expanded playlist under the requested filename
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {

                            // Reached when no expander or resources were available, or the build
                            // produced no playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, id);
                        }

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Mark playlist manager as busy
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
     * the loader and expander even while onHandleIntent is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Notifies the service to stop if there is an intent cancelling it
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which repeats the cancellation of any
                // pending or running loader and expander.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);

    }

}

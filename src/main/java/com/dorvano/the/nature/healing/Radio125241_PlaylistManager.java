/*
 * Loads a playlist from a file, expands the current playlist from four string-array resources, and
 * saves it, handling one intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a field and under the "STATUS" key of private SharedPreferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read progress from any context.
 * Outcomes are sent as local broadcasts whose action is ACTION_PREFIX plus a broadcast name, and a
 * loaded or expanded playlist is stored in the static currentPlaylist and handed to AudioService.
 * EXPAND and SAVE work on currentPlaylist, so a LOAD or setCurrentPlaylist must come first. A
 * CANCEL intent is caught in onStartCommand, before queuing, where it flags the service and
 * cancels the loader or expander in use.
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
 * An {@link android.app.IntentService} subclass for handling playlist loading, expanding and saving on a background thread.
 */
public class Radio125241_PlaylistManager extends IntentService {

    /**
     * Both actions and broadcasts carry this prefix; a broadcast is sent as ACTION_PREFIX + name,
     * so receivers must filter on the full string, for example ACTION_PREFIX +
     * "broadcast.PLAYLIST_LOADED".
     */
    protected static final String ACTION_PREFIX = "com.dorvano.the.nature.healing.Radio125241.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes and getStatus reads the "STATUS" key in this file, so the last status
     * outlives the service instance and can be read without a running service.
     */
    private static final String PREFERENCES_NAME = "com.dorvano.the.nature.healing.Radio125241.PlaylistManager";

    /**
     * 86,400,000 ms is 24 hours; it applies only when a LOAD intent lacks the max-age extra, since
     * createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLESECS = 86400000L;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it survives between service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker; it is not cleared
     * afterwards, so later LOAD or EXPAND intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, whether loading or saving, so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Creates an intent that loads a playlist from a storage file without checking its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio125241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 fails the maxAge > 0 test in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a storage file.
     *
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {

        // Returns null when the file is stale, missing, unreadable or the load was cancelled, and
        // sets the matching status except on cancellation.
        Playlist playlist = null;

        // The new loader is published in playlistStore before load runs, so a CANCEL arriving
        // mid-load can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {

            try {

                // Captured before loading, so time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, playlistFilename);

                // A cancelled load sets no status here; a failed load sets an error status. Both
                // return null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    long lastModified = playlistStore.timestamp;

                    long age = now - lastModified;

                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE with a null playlist; a timestamp
                    // in the future gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0L || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = playlistStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about fresh loads only, and before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {

                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the current playlist manager status.
     *
     * @return The current playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {

            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action prefix.
     *
     * @return Action prefix.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     *
     * @param currentPlaylist Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {

        Radio125241_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a storage file.
     *
     * @param playlist The playlist to save.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // A null playlist or a null or empty name fails at once with ERROR_SAVING; the error
        // broadcast then carries a filename extra only when the name is non-null.
        if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving goes through a fresh loader stored in playlistStore; onDestroy skips cancelling
        // it while status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {

            try {

                playlistStore.save(this, playlistFilename);

                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);

                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction(ACTION_PREFIX + PLAYLIST_SAVED_BROADCAST);
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                localBroadcastManager.sendBroadcast(savedBroadcast);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Save the playlist manager status.
     *
     * @param status The playlist manager status to be saved.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {

            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {

                sharedPreferencesEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is persisted before any broadcast
                // that follows the call.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcast playlist manager error.
     *
     * @param playlistFilename Playlist file name - optional.
     * @param playlistId       Playlist ID - optional.
     */
    private void broadcastError(String playlistFilename, String playlistId) {

        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ACTION_PREFIX + ERROR_BROADCAST);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, which is how receivers tell one
        // failure from another.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {

            errorBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {

            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Playlist expansion in progress - true or false?
     *
     * @param context Context.
     * @return True if playlist expansion is in progress, false if not.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Playlist loading in progress - true or false?
     *
     * @param context Context.
     * @return True if playlist loading or expansion is in progress, false if not.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, whether or not a save
        // follows the expansion.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Playlist saving in progress - true or false?
     *
     * @param context Context.
     * @return True if playlist saving or expanding is in progress, false if not.
     */
    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates the service and names its worker thread.
     */
    public Radio125241_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio125241_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, but a pending or running load is cancelled by
        // setting the loader state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {

            if (playlistStore.isPending() || playlistStore.isRunning()) {

                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that runs
     * independently from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything
     * else. When all requests have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}. This may be null if the service is being restarted after its
     *               process has gone away; see {@link android.app.Service#onStartCommand} for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, possible on a restart, does nothing.
        if (intent != null) {

            String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLESECS);

                if ((playlistFilename == null) || "".equals(playlistFilename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                // Cancellation overrides whatever status loadPlaylist set, for example STALE
                // becomes CANCELLED_LOADING; the expander check can see an expander left over from
                // an earlier EXPAND.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(ACTION_PREFIX + PLAYLIST_LOADED_BROADCAST);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before sending, so a receiver calling
                        // getCurrentPlaylist gets the new list; status stays FRESH.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedBroadcast);
                    }
                } else {

                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(ACTION_PREFIX + PLAYLIST_NOT_LOADED_BROADCAST);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Reports the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else

            // EXPAND
            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so the rest of this branch works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // A missing ID defaults to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for it, so callers must supply all four IDs.
                int audioFileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one passes this test and is then
                // rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                } else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        // The expander is stored in the field before expand runs, so a CANCEL can
                        // stop it; it copies title, artwork, description and extras from the
                        // source, and expand takes the arrays as files, titles, descriptions,
                        // track types.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {

                            String[] audioFileArray = resources.getStringArray(audioFileArrayId);
                            String[] titleArray = resources.getStringArray(titleArrayId);
                            String[] descriptionArray = resources.getStringArray(descriptionArrayId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                            playlistExpander.title = playlist.title;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.description = playlist.description;
                            playlistExpander.extras = playlist.extras;
                            expandedPlaylist = playlistExpander.expand(audioFileArray, titleArray, descriptionArray, trackTypesArray).build();
                        }
                    }
                }

                // Checked after expansion, so a cancel wins even when an expanded playlist was
                // built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED_BROADCAST);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes a later SAVE intent write the expanded
                        // list.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedBroadcast);
                    }

                    if (saveAfterExpanding) {

                        // Runs after the expanded broadcast; status then moves from EXPANDED to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else

            // SAVE
            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, playlistFilename);
            } else

            // CANCEL
            if (ACTION_CANCEL.equals(action)) {

                // Cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts
        // while an earlier intent is still being handled; the intent is still passed on and
        // reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistStore != null) {

                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {

                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save jobs for the app on the IntentService worker thread, chosen
 * by the incoming intent's action, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can query progress through the static helpers without holding the service. The loaded
 * or expanded playlist lives in a static field that EXPAND and SAVE then work on, so a LOAD (or
 * setCurrentPlaylist) must come first. CANCEL is caught in onStartCommand on the main thread and
 * flips volatile flags that the worker checks after loading or expanding.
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

public class Radio125430_PlaylistManager extends IntentService {

    /**
     * Action strings are built from this prefix, while extras use EXTRA_PREFIX, which is a
     * different string, so senders must take extra keys from here rather than deriving them from
     * the action prefix.
     */
    public static String getActionPrefix() {
        return "com.dorvano.the.nature.healing.Radio125430.PlaylistManager.";
    }

    private static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            ACTION_ERROR = getActionPrefix() + "broadcast.ERROR",
            ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            EXTRA_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.extra.",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",

    PLAYLIST_PREFS_NAME = "com.dorvano.the.nature.healing.Radio125430.PlaylistManager",
            PLAYLIST_PREFS_KEY = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so the playlist outlives any one service instance within the process and is shared
     * with callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status; broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader was last created by a load or a save, so onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Keeps the last expander even after its EXPAND finishes, so a later LOAD in the same instance
     * still sees its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    public Radio125430_PlaylistManager() {
        super("Radio125430_PlaylistManager");
    }

    // Convenience method that returns a new intent to launch a load task.
    //
    static Intent createLoadIntent (final Context context, final String playlistFileName) {

        // Naming the service class makes this an explicit intent that only this service receives.
        Intent result =
                new Intent(ACTION_LOAD, null, context, Radio125430_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, playlistFileName);

        // A max age of 0 disables the staleness check in loadPlaylist().
        //
        result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /**
     * This returns null when the load is cancelled, fails, is stale, or the file is missing. In
     * each of those cases except cancel inside open(), status records the reason.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {

        Playlist result = null;
        // A fresh loader per call replaces the field, so a cancel from onStartCommand always
        // targets the load in progress.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before load() so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFileName);

                // open() reports cancel and failure through loader state rather than by throwing.
                // A failure is recorded here; for a cancel the caller decides.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;

                } else {
                    // For example, with the 24-hour default of 86,400,000 ms, a timestamp 25 hours
                    // old gives 90,000,000, which is greater, so the status becomes STALE and null
                    // is returned; a negative age, meaning a timestamp in the future, is also
                    // treated as stale.
                    long ageMillis = now - loader.timestamp;

                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // THIS IS THE LOAD-SUCCESS CASE.
                        //
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent makes its own cancel
                        // check.
                        AudioService.onPlaylistLoaded(result);
                    }
                }

            } catch (FileNotFoundException ex) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return result;
    }

    // Convenience method that gets status from persistent preferences
    //
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that setStatus writes, so any component with a
        // context can see the service's last recorded step.
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(PLAYLIST_PREFS_KEY)) {
            // The stored text must be the name of a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException otherwise; with no key present the result stays UNKNOWN.
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_PREFS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {

        // A null playlist or a null or empty name ends the save with ERROR_SAVING and an error
        // broadcast that carries the name only when it is non-null.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save goes through the loader field, so onDestroy sees it; because status is SAVING
        // at that point, onDestroy leaves this loader's state alone.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                this.broadcastManager.sendBroadcast(broadcast);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Updates the field before persisting, so a broadcast sent right after carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_KEY, status.name());
                // commit() writes synchronously on the worker thread, so a receiver that calls
                // getStatus after the following broadcast reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling this, because EXTRA_STATUS is read from the field; the
     * file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (playlistFileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status rather than the field, so they answer without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast below can
        // rely on this manager being set.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running a save is left unmarked, so only a pending or running load is
        // flagged as cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit defaults to 24 hours; createLoadIntent passes 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX +
                        "MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                this.setStatus(PlaylistStatus.LOADING);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFileName, null);
                    return;
                }

                // Don't abort as soon as we get the showStopper: allow ourselves to finish loading,
                // but then make sure that the playlist is still wanted.
                //
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

                // A cancel wins even when a playlist came back, and it also counts a cancelled
                // expander left by an earlier EXPAND.
                if (this.cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFileName, null);
                }  else if (playlist != null) {

                        boolean success = true;

                        if (success && playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                } else {
                    // EXTRA_STATUS tells receivers why nothing loaded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING as set inside loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = this.currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistFileName = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // The resource ids default to 0 when the extras are absent.
                    filesResId =
                            intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    titlesResId =
                            intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    playlistFileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name always turns saving off; otherwise the extra decides,
                    // defaulting to false.
                    if ("".equals(playlistFileName)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX +
                                "SAVE_AFTER_EXPANDING", false);
                    }
                } else {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                if (this.cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);

                } else if (playlist != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);

                        if (expander != null) {

                            String[] filenames =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // The current playlist's options, flags, attributes and properties are
                            // handed to the expander along with its id and name before the four
                            // resource arrays are expanded.
                            expander.options = playlist.options;

                            expander.flags = playlist.flags;
                            expander.attributes = playlist.attributes;
                            expander.properties = playlist.properties;

                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancelled expander takes precedence: its result is dropped and
                // CANCELLED_EXPANDING is reported instead.
                if (expander == null || !expander.isCancelled()) {
                    boolean success = playlist != null;

                    if (success) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                    }

                    if (success && playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // On success the expanded playlist replaces the static current one before
                        // the broadcast, so a receiver calling getCurrentPlaylist gets the new
                        // list.
                        this.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    if (success) {

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, playlistFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds at this point, which may come
                // from a LOAD, an EXPAND or setCurrentPlaylist.
                savePlaylist(currentPlaylist, playlistFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // The CANCEL intent still reaches super.onStartCommand below and is queued, so
                // onHandleIntent receives it too and treats it as a no-op.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is recorded in private shared
 * preferences. A load reads a named file through a Playlist.PlaylistLoader, can reject it by age,
 * and stores the result in the static currentPlaylist. An expand builds a new playlist from that
 * current one plus four string-array resources and can save it afterwards. A cancel arrives
 * through onStartCommand on the main thread and sets volatile fields that the worker checks after
 * its long steps, while other components poll the stored status through the static readers.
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
 * An {@link IntentService} subclass for handling asynchronous operations
 * such as loading, expanding and saving playlists.
 */
public class Radio124989_PlaylistManager extends IntentService {

    /**
     * Exposed to other classes only through getPrefix.
     */
    private static final String PREFIX = "com.dorvano.the.nature.healing.Radio124989.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus writes and readStatus reads the
     * "STATUS" key, so other components can read the last status without a reference to the
     * service.
     */
    private static final String PREFS_NAME = "com.dorvano.the.nature.healing.Radio124989.PlaylistManager";
    /**
     * The first three actions are dispatched in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError copies its name into error broadcasts, so setStatus must run before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this instance, so later load and expand intents
     * handled by the same instance also end as cancelled; save does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every loadPlaylist and savePlaylist call and kept in a field so onStartCommand
     * and onDestroy can mark the running loader cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. Set by load, expand and setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Radio124989_PlaylistManager() {
        super("Radio124989_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because a service has no usable context
        // until onCreate; all broadcasts stay within this app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, leaving a write in progress
        // alone; a pending or running expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; createLoadIntent always puts 0, which
                // turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent
                        .getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A null filename gives an error broadcast with no FILENAME extra, since
                // broadcastError skips nulls, while an empty one is sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel received during the load wins even if a
                // playlist came back. An expander still cancelled from an earlier expand in this
                // instance also counts.
                if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING when the loader failed or was cancelled, so receivers can tell
                // these cases apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before sending so a receiver calling getCurrentPlaylist sees the
                    // new playlist; status stays FRESH from loadPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent
                            .putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the source playlist even when no
                // expansion was built.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;

                final Resources resources = this.getResources();
                // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for an unknown id, which this method does not
                // catch.
                final int filesId = intent
                        .getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent
                        .getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent
                        .getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);

                final String filename = intent
                        .getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");

                // True only when the flag is set and the filename is not ""; a missing (null)
                // filename still passes, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && (intent.getBooleanExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                } else if (playlist != null && resources != null) {
                    // Stored in the field before expanding so a cancel from onStartCommand can
                    // reach it; name, extra, source and option are copied over from the current
                    // playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);
                        expander.name = playlist.name;
                        expander.extra = playlist.extra;
                        expander.source = playlist.source;
                        expander.option = playlist.option;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Cancellation is checked after build, so a cancel during expand discards the
                // result instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // On success the order is: status EXPANDED, AudioService notified, currentPlaylist
                // replaced and broadcast, then the optional save, which moves status on to SAVING
                // and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told about expandedPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, so a load, expand or setCurrentPlaylist
                // must have set it; with none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect at
            // once instead of waiting behind the running job. The intent is still passed to super
            // and queued, where onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which repeats the expander
                // cancellation.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses a max age of 0, so a load started through this helper never rejects a file for its age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio124989_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns null on cancel or failure reported by the loader, on a stale file, or on an I/O
     * error. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
     * 90000000 exceeds the limit, so status becomes STALE. A timestamp in the future gives a
     * negative age and is also stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Age is measured against the time before loading began, so time spent reading is not
            // counted.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if            (loader.isCancelled() || loader.hasFailed()) {
                // cancelled or failed while opening the playlist:
                return null;
            }
            final long age = now - loader.timestamp;
            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null; // too old
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist on the worker thread before the LOADED
                // broadcast is sent.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (final IOException e) {
            // The playlist is still null here, so the method returns null with status
            // ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Shared by the SAVE action and save-after-expand. The playlist is wrapped in a new loader
     * that replaces the field, so the loader from an earlier load is no longer reachable for
     * cancelling.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * commit writes synchronously, so once this returns, a readStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Reports the current status, so callers set it first; null filename or id are left out of the
     * extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Treats EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true while EXPANDING, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE operate on without running a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}

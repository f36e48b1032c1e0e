/*
 * Runs playlist jobs in the background: loading from a file, expanding the current playlist from
 * resource string arrays, and saving it to a file. Each job arrives as an intent and runs in turn
 * on the service's worker thread. Every status change is written both to a field and to private
 * shared preferences, so static helpers can query the status from any context. Results are sent as
 * local broadcasts, and the loaded or expanded playlist is held in a static field shared with
 * other code. A cancel intent is handled in onStartCommand rather than queued, so it can interrupt
 * the job that is running.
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

public class Radio125440_PlaylistManager extends IntentService {

    private static final String PREFERENCES_NAME =
            "com.dorvano.the.nature.healing.Radio125440.PlaylistManager";
    /**
     * Preference key under which setStatus stores the enum constant's name.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    // Actions
    private static final String ACTION_LOAD =
            getKeyPrefix() + "action.LOAD";
    /**
     * Action and broadcast names call getKeyPrefix during static initialisation; that works
     * because it returns a literal and reads no other static field.
     */
    private static final String ACTION_EXPAND =
            getKeyPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getKeyPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getKeyPrefix() + "action.CANCEL";

    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED =
            getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            getKeyPrefix() + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each RES_ID extra holds a string-array resource id, read with getIntExtra and a default of
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";

    /**
     * Static, so getPlaylist and setPlaylist see the same playlist as the service instance that
     * stores it after a load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy and in broadcasts; volatile makes each
     * write visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy reach it from the main thread to
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The max age is set to 0, which turns off the staleness test in loadPlaylist. The default
     * used when the extra is missing (86,400,000 ms, i.e. 24 hours) therefore never applies to
     * intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio125440_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, is stale or hits an
     * error. A cancelled or failed loader returns early without changing the status, so it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long age = now - loader.timestamp;
                // For example, with maxAgeMillisecs 1000, a timestamp 500 ms old passes and one
                // 1500 ms old is STALE. A negative age, meaning a timestamp in the future, is also
                // STALE.
                if ((maxAgeMillisecs > 0)
                        && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service gets the playlist before the LOADED broadcast goes out and
                // before currentPlaylist is set in onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only through an exception: NOT_FOUND for a missing file, ERROR_LOADING for
            // any other IOException.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers without the service instance still see the last
     * status written. A stored value must match an enum constant name, because valueOf throws
     * otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            PREF_PLAYLIST_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return "com.dorvano.the.nature.healing.Radio125440.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the save and falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // A successful save broadcasts PLAYLIST_SAVED with the filename and returns before
                // the error path below.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the caller's next step,
     * such as a broadcast that receivers answer by calling getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, which is how receivers tell a cancellation
     * from a failure. Callers must therefore call setStatus before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getPlaylist() { return currentPlaylist; }

    /**
     * All three is-helpers read the persisted status through getStatus, not the instance field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Radio125440_PlaylistManager() {
        super("Radio125440_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null
                && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first; loadPlaylist then replaces it with FRESH, STALE, NOT_FOUND
            // or ERROR_LOADING, depending on how loading ends.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename ends the job with ERROR_LOADING and an error broadcast
                // that carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading, so even a finished load is reported as
                // CANCELLED_LOADING once a cancel intent has arrived. The expander is checked too,
                // so one cancelled during an earlier expand also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is stored only on success, before the LOADED broadcast, so
                    // receivers calling getPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bintent);
                } else {
                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why loading failed from the status extra, for example STALE
                    // or NOT_FOUND.
                    bintent.putExtra(EXTRA_STATUS, this.status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist already held in the static field, so a load or
                // setPlaylist must come first, or the job ends with ERROR_EXPANDING.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String existingPlaylistId = oldPlaylist.id;

                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because only the empty string is excluded;
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            // The expander takes its base URL, mode, prefix and suffix from the
                            // old playlist, so the expanded playlist keeps those settings.
                            this.expander.baseUrl = oldPlaylist.folder;
                            this.expander.mode = oldPlaylist.mode;
                            this.expander.prefix = oldPlaylist.prefix;
                            this.expander.suffix = oldPlaylist.limit;
                            newPlaylist = this.expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even when a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the new playlist, and does so before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_PLAYLIST_EXPANDED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only after the audio service has been
                    // notified and the status set to EXPANDED.
                    currentPlaylist = newPlaylist;
                    bintent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);
                    broadcaster.sendBroadcast(bintent);
                }

                // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING, with its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The playlist saved is the one
                // held in the static field when this intent is handled.
                setStatus(
                        PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, not when it reaches the worker queue,
     * so a cancel can interrupt the job that is running. The super call still queues the cancel
     * intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service triggers onDestroy, which marks the loader and expander
                // cancelled once more if they are still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

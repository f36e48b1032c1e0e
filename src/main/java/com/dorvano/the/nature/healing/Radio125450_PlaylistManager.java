/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent's action string and reporting each outcome through local
 * broadcasts. Each step's status is stored both in a volatile field and in private shared
 * preferences, so the static helpers such as getStatus and isLoading can be polled from other
 * components. The loaded or expanded playlist lives in a static field that outlives any one
 * service instance: expand reads it, replaces it with the expanded result, and save writes it out.
 * Cancel intents are caught in onStartCommand on the main thread, so they can flag a loader or
 * expander that the worker is still running.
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

public class Radio125450_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from getPrefix(), so receivers and callers must use the
     * same prefix to match them.
     */
    private static final String ACTION_LOAD
            = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE
            = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND
            = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL
            = getPrefix() + "action.CANCEL";

    /**
     * Extra keys are fixed literals and do not depend on getPrefix().
     */
    private static final String EXTRA_FILENAME
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process see them.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED
            = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = getPrefix() + "broadcast.ERROR";

    /**
     * STATUS carries status.name() on NOT_LOADED and ERROR broadcasts, and PLAYLIST_ID is attached
     * wherever a playlist id is known.
     */
    private static final String EXTRA_STATUS
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * setStatus writes the enum name under PREF_STATUS, and getStatus turns it back with valueOf,
     * so only PlaylistStatus constant names may be stored there.
     */
    private static final String SHARED_PREFS
            = "com.dorvano.the.nature.healing.Radio125450.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, then checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast call can
     * rely on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so a loaded playlist is still available to an expand or save intent handled by a
     * later service instance.
     */
    private static Playlist currentPlaylist;

    public Radio125450_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Radio125450_PlaylistManager");
    }

    /**
     *  Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it reaches only this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio125450_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero disables the staleness check.
        long maxAgeMillisecs = 0;
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        return loadIntent;
    }

    /**
     *  Loads the playlist from the given file. Returns null if the file is stale,
     *  missing or unreadable, or if loading did not complete.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader is created on each call and kept in the field so that a cancel in
        // onStartCommand or onDestroy can reach it while load() runs. Every non-success path
        // returns null, and apart from a cancel, each one leaves a status that tells which case
        // occurred.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long timeNow = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // On cancel or failure this returns null. A failure sets ERROR_LOADING, while on cancel
            // the status stays LOADING. The caller checks for cancellation separately.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // With the default limit of 86,400,000 ms and a timestamp 25 hours old, timeAge is
            // 90,000,000, which is over the limit, so the result is STALE. A negative age, meaning
            // a timestamp in the future, is treated as stale as well.
            long timeAge = timeNow - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0 && (timeAge < 0 || timeAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told about the playlist here, while currentPlaylist is set later by
            // onHandleIntent.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been persisted yet. An unrecognised stored name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.dorvano.the.nature.healing.Radio125450.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading and, below, as saving, because an expansion can end with a
        // save in the same job.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast that carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to write it. While the status is SAVING, onDestroy leaves
        // this loader alone.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            if (false) {
                throw new IOException();
            }
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // A successful save broadcasts only the filename.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field is updated first so that a broadcastError that follows reports this status.
        this.status = status;

        // The status is also persisted so that other components can poll it.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the stored value is on disk before the worker
                // moves to the next step.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // The current status field is sent as the error reason, so callers must call setStatus
        // before this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {

        // The loader is cancelled by setting its state directly, but not during a save, so a file
        // write already under way is allowed to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A restarted service can receive a null intent, which is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 h, or 86,400,000 ms. createLoadIntent passes 0,
            // which turns the check off.
            long maxAgeMillisecs
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is tested before the null result, because a cancelled load also returns
            // null and leaves the status at LOADING.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status name in
            // the broadcast says which.
            if (playlist == null) {

                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent2);
                return;
            }

            if (playlist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful load, so a failed load keeps
                // the earlier playlist.
                setCurrentPlaylist(playlist);
                intent2.putExtra(EXTRA_FILENAME, filename);
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intent2);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist held from a previous load or from
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept because the playlist variable may be set to null before the error
            // broadcasts that report it.
            String expectedPlaylistId = playlist.id;
            // Each resource extra must name a string array, and the default of 0 makes
            // getStringArray throw Resources.NotFoundException.
            int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save after expanding. A null filename passes this
            // test and then fails in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Resources resources;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
            } else if (playlist != null && (resources = getResources()) != null) {
                // The expander copies the playlist's metadata, maps its entries through the four
                // resource arrays, and builds a new Playlist.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null) {

                    String[] fileMappings = resources.getStringArray(resId);
                    String[] titleMappings = resources.getStringArray(titlesResId);
                    String[] descriptionMappings = resources.getStringArray(descriptionResId);
                    String[] trackTypeMappings = resources.getStringArray(trackTypesResId);

                    playlistExpander.subtitle = playlist.subtitle;
                    playlistExpander.iconName = playlist.iconName;
                    playlistExpander.description = playlist.description;
                    playlistExpander.version = playlist.version;
                    playlist = playlistExpander.expand(fileMappings, titleMappings, descriptionMappings, trackTypeMappings).build();
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // This is checked after expand() returns, since a cancel can arrive from
            // onStartCommand while it runs.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expectedPlaylistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expectedPlaylistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the current one, so a later save writes the
                // expanded form.
                currentPlaylist = playlist;
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intent2);
            }

            if (saveAfterExpanding) {
                // The status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is held, and a null one ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent(), which processes queued intents one at a time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag also covers a job that has not yet created its loader or expander.
            // stopSelf() leads to onDestroy, and the cancel intent is still passed to the
            // superclass, where onHandleIntent ignores it.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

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

public class Radio125402_PlaylistManager extends IntentService {

    // Playlists.
    // Current playlist, shared with other components through the static accessors below.
    private static Playlist currentPlaylist;

    // Actions.
    private static final String ACTION_LOAD =
            "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.CANCEL";

    // Broadcasts.
    // playlist loaded from file.
    private static final String BROADCAST_PLAYLIST_LOADED =
    "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // playlist not loaded from file.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // playlist expanded from resources.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // playlist saved to file.
    private static final String BROADCAST_PLAYLIST_SAVED =
    "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // error.
    private static final String BROADCAST_ERROR =
    "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.ERROR";

    // Extras.
    private static final String EXTRA_FILENAME =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID";

    // Res ID of array containing expanded playlist item files.
    private static final String EXTRA_FILES_RES_ID =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID";

    // Res ID of array containing expanded plalist item titles.
    private static final String EXTRA_TITLES_RES_ID =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID";

    // Res ID of array containing expanded playlist item descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Res ID of array containing expanded plalist item track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Flag whether to save the playlist after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences name used to store status, so it can be read with
    // Context.getSharedPreferences() or ContextWrapper.getSharedPreferences().
    private static final String PREFS_NAME =
    "com.dorvano.the.nature.healing.Radio125402.PlaylistManager";

    // Key for storing/retrieving playlist status in above-mentioned preferences.
    private static final String STATUS = "STATUS";

    // Current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader.
    private volatile Playlist.PlaylistLoader playlistFile;

    // Playlist expander.
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Broadcaster.
    private LocalBroadcastManager broadcaster;

    // Cancellation flag.
    private volatile boolean cancelled;

    // Constructor: need to supply a no-parameter constructor, using a string parameter to name
    // the worker thread.
    public Radio125402_PlaylistManager() {
        super("Radio125402_PlaylistManager");
    }

    // Static factory method to create an intent to load a playlist.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio125402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The factory always passes 0, which loadPlaylist treats as no age limit; the 86400000
        // (one day) fallback in onHandleIntent applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load playlist from file, unless it is older than the given maximum age (no limit if not positive).
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A loader cancelled or failed in load() yields no
                // playlist here; the caller sees null plus whatever status was last set.
                if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                // Age is measured from the time taken before load, so a slow load does not make
                // the file look older.
                long ageMillis = now - playlistFile.timestamp;
                // A negative age (file timestamp in the future) is treated as stale unless no
                // limit is set. Example: max 86400000, file modified 90000000 ms ago gives STALE.
                if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = playlistFile.getPlaylist(this);
                    // Status becomes FRESH before the playlist is handed to AudioService, so
                    // readers of the preferences see FRESH once playback can use it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Read playlist status from preferences. If no status is stored, return UNKNOWN.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null && sp.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name, so renaming enum constants breaks previously stored status.
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Name prefix of this service's actions and broadcasts.
    public static String getPreferencesName() {
        // Returns the preferences name with a trailing dot appended.
        return PREFS_NAME + ".";
    }

    // Set and get current playlist for this service.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Return whether the playlist is currently expanding for other activities in this app.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    // Return whether the playlist is currently loading or expanding for other activities in this app.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Return whether the playlist is currently saving or expanding for other activities in this app.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Methods overriding superclass are onCreate(), onDestroy(), onHandleIntent, and onStartCommand().
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy; only loading or saving loaders outside
        // the SAVING status are marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Do work on intents.
    // Choices are:   ACTION_LOAD
    //                  * Load the playlist file named in the file name, if it is not older
    //                    than the given maximum age.
    //                ACTION_EXPAND
    //                  * Expand current playlist with items from the given resource arrays,
    //                    optionally saving the result to the file name.
    //                ACTION_SAVE
    //                  * Save current playlist as a file named in the file name.
    //                ACTION_CANCEL
    //                  * Handled in onStartCommand().
    //              Completion by BROADCAST_xxx broadcasts.
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Loading playlist.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 86400000 ms is 24 hours, used only when the caller put no max-age
                // extra; 0 or negative means any age is accepted.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation signal after loading, including a loader still running, turns
                // the result into CANCELLED_LOADING even if a playlist was built.
                if(cancelled || playlistFile != null && playlistFile.isRunning() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist == null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the loader returned early.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadIntent);
                } else if(playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only on a successful load, before
                    // the broadcast, so receivers can read it through getCurrentPlaylist().
                    currentPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadIntent);
                }
                return;
            }
            if(ACTION_EXPAND.equals(action)) {
                // Expanding playlist from resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Need a current playlist.
                Playlist oldPlaylist = currentPlaylist;
                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = oldPlaylist.id;
                // Resource IDs default to 0; getStringArray(0) throws Resources.NotFoundException,
                // so callers must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check, but savePlaylist then reports
                // ERROR_SAVING for it.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if(oldPlaylist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.name);
                        if(playlistExpander != null) {
                            String[] oldPlaylistFiles = resources.getStringArray(filesResId);
                            String[] oldPlaylistTitles = resources.getStringArray(titlesResId);
                            String[] oldPlaylistDescriptions = resources.getStringArray(descriptionsResId);
                            String[] oldPlaylistTrackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = oldPlaylist.title;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.trackType = oldPlaylist.trackType;
                            playlistExpander.extra = oldPlaylist.extra;

                            // Expand playlist if not cancelled.
                            playlist = playlistExpander.expand(oldPlaylistFiles, oldPlaylistTitles,
                                    oldPlaylistDescriptions, oldPlaylistTrackTypes).build();
                        }
                    }
                }

                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // Notify AudioService that the playlist has been expanded.
                AudioService.onPlaylistExpanded(playlist);

                if(playlist != null) {
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(expandIntent);
                }

                // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED first and
                // then SAVED or an error.
                if(saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
                return;
            }
            if(ACTION_SAVE.equals(action)) {
                // Saving playlist to a file.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
                return;
            }
        }
    }

    // Respond to an intent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, before the intent is queued, so cancel can reach work already
        // running in onHandleIntent on the worker thread.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Cancel playlist loading or expansion and stop.
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf also drops intents still queued behind the current one.
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent; cancel intents reach it too
        // and are ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    //#########################################################################################
    // Saving playlist.
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Rejects missing input before touching the file; the error broadcast carries the
        // filename, which may be null.
        if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel or onDestroy acts on the saver instead of
        // an earlier loader.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if(playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcaster.sendBroadcast(saveIntent);
            return;

        } catch(IOException io) {
            io.printStackTrace();
        }
        // Reached only when save threw an IOException; success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    //#########################################################################################
    // Playlist status.
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting, so broadcasts in this service use the new status
        // even if the preferences write fails.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any following broadcast is sent.
                editor.commit();
            }
        }
    }

    //#########################################################################################
    // Error handling.
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is included so receivers can tell which step failed or was cancelled.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Local broadcast only; it reaches receivers inside this app process.
        broadcaster.sendBroadcast(errorIntent);
    }
}

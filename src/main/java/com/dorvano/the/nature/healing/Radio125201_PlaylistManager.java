/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the last loaded playlist from four string-array resources, and
 * SAVE writes the last playlist to a file. The static lastPlaylist field carries the result of one
 * job to the next, so EXPAND and SAVE act on whatever LOAD, EXPAND or setCurrentPlaylist stored
 * last. Each step records its status in a field and in private SharedPreferences, which lets the
 * static isLoading, isExpanding and isSaving helpers answer from other components. Outcomes go out
 * as in-process local broadcasts, and a CANCEL intent is acted on in onStartCommand before it is
 * queued.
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

/**
 * IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap within this service.
 */
public class Radio125201_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.extra.";

    private static final String PREFERENCES_NAME = "com.dorvano.the.nature.healing.Radio125201.PlaylistManager";

    private static final String ACTION_PREFIX = PREFERENCES_NAME + ".action.";

    /**
     * Returns the shared head of every action string and, since BROADCAST_PREFIX begins with the
     * same text, of every broadcast action too, so a receiver can match both by this prefix.
     */
    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX =
        "com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy can mark an in-progress load or expansion as
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Sets the maximum age to zero, which loadPlaylist treats as accepting a saved file of any
     * age, instead of the 24-hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio125201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null otherwise, recording FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING as the case applies. The time is taken before loading, so time spent reading
     * the file does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus errorStatus = null;
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // a non-positive maximum age accepts a saved playlist of any age
                    long diff = now - playlistFile.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a file saved 25 hours ago, diff is
                    // 90,000,000, so the playlist is rejected as STALE; a negative diff, meaning a
                    // timestamp later than now, is rejected too.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts, so it already holds the
                    // playlist when receivers react.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null)
                setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been
     * stored yet; it needs only a context, not a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio125201_PlaylistManager() {
        super("Radio125201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast in this class goes through it; local broadcasts
        // reach only receivers in this process.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that destroying the service does not mark a
        // write in progress as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a 24-hour limit, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist loaded just before CANCEL arrived is discarded and never stored in
                    // lastPlaylist.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_LOADED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored statically so later EXPAND and SAVE intents, and
                            // getCurrentPlaylist, see this playlist.
                            lastPlaylist = playlist;
                            message.putExtra(EXTRA_FILENAME, filename);
                            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(message);
                        }
                    } else {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell a STALE file from NOT_FOUND or
                        // ERROR_LOADING.
                        message.putExtra(EXTRA_STATUS, status.name());
                        message.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(message);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copies the static into a local so the rest of this branch keeps using one
                // playlist even if setCurrentPlaylist replaces it meanwhile.
                Playlist lastPlaylist = Radio125201_PlaylistManager.lastPlaylist;
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so cancel and error broadcasts name the source
                // playlist.
                String playlistID = lastPlaylist.id;
                // Each id must name a string-array resource; the default 0 makes getStringArray
                // throw Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag; a null filename passes this
                // test and is then rejected inside savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                } else if (lastPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the source playlist's id and name, and the lines
                        // below copy its timestamps, source and imported flag so the expanded
                        // playlist keeps that metadata.
                        builder = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                        if (builder != null) {
                            String[] filePaths = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypeNames = resources.getStringArray(trackTypesId);
                            builder.createdAt = lastPlaylist.createdAt;
                            builder.updatedAt = lastPlaylist.updatedAt;
                            builder.source = lastPlaylist.source;
                            builder.imported = lastPlaylist.imported;
                            playlist = builder.expand(filePaths, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }
                // A cancelled builder is reported as cancelled even if expand returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which also replaces the static field just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio125201_PlaylistManager.lastPlaylist = playlist;
                        message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(message);
                    }
                    // Runs on this same worker thread, so status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Radio125201_PlaylistManager.lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that usually
     * follows, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                    editor.putString("STATUS", status.name());
                    editor.commit();
            }
        }
    }
    
    /**
     * A successful save returns early after the SAVED broadcast; a null playlist, an empty or null
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_SAVED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(message);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status name, which the caller has just set, so one ERROR action covers
     * loading, expanding and saving failures and cancellations; filename and playlist id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            message.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            message.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * Returns the playlist left by the last successful load or expansion, or by
     * setCurrentPlaylist; null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
}

/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a fuller playlist from the current one plus four string-array resources and
 * may save it. SAVE writes the current playlist to a file. Each step records its progress through
 * setStatus, which keeps a volatile field and a SharedPreferences entry in step, so other
 * components can poll readStatus and the is* helpers. Results go out as local broadcasts, and
 * loaded or expanded playlists are kept in the static currentPlaylist shared with callers.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */

public class Radio125421_PlaylistManager extends IntentService {

    /**
     * The worker thread writes this in loadPlaylist and savePlaylist, and onStartCommand and
     * onDestroy read it on the main thread, hence volatile; the same field holds the loader used
     * for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced on each EXPAND that reaches the resource step and never cleared, so it can still
     * point to an earlier expansion while a later LOAD runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED intent
     * read it, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never reset, so every LOAD or EXPAND this service
     * instance handles afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it before their
     * success broadcast, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio125421_PlaylistManager() {
        super("Radio125421_PlaylistManager");
    }

    /**
     * The action strings below start with this prefix; the extra keys use a different one without
     * the Radio125421 part.
     */
    public static String getPrefix() {
        return "com.dorvano.the.nature.healing.Radio125421.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so callers need only a ContextWrapper, not
     * the running service.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus someStatus = readStatus(cw);
        return someStatus == PlaylistStatus.LOADING || someStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as SAVING.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus someStatus = readStatus(cw);
        return someStatus == PlaylistStatus.SAVING || someStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The max-age extra is 0, which turns off the staleness check in loadPlaylist, so a load
     * started by this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
            "com.dorvano.the.nature.healing.Radio125421.PlaylistManager.action.LOAD",
            null,
            context,
            Radio125421_PlaylistManager.class
        );
        result.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return result;
    }

    /**
     * Falls back to UNKNOWN when prefs are null or the key is absent; a stored string goes to
     * valueOf, which throws IllegalArgumentException for a non-enum name, and setStatus writes
     * only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences(
            "com.dorvano.the.nature.healing.Radio125421.PlaylistManager", Context.MODE_PRIVATE
        );
        return prefs != null && prefs.contains("STATUS")
            ? PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            )
            : PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist someList) {
        currentPlaylist = someList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast path on the worker thread uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled unless the status is SAVING, because
        // savePlaylist reuses this field for the saving loader and that write is left to run.
        if (
            status != PlaylistStatus.SAVING
            && null != playlistLoader
            && (playlistLoader.isPending() || playlistLoader.isRunning())
        ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (
            playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning())
        ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // onStartCommand has already acted on a CANCEL before queueing it, so the empty CANCEL
            // branch at the end has nothing left to do.
            final String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
                String filenameToUse = filename;
                // Example: with an empty filename the ERROR broadcast still carries FILENAME "",
                // while a null filename leaves the extra out, since broadcastError skips null
                // values.
                if (filenameToUse == null || "".equals(filenameToUse)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToUse, null);
                    return;
                }
                // When the extra is absent the default is 86400000 ms, which is 24 hours;
                // createLoadIntent always sets it to 0.
                Playlist loadedPlaylist = loadPlaylist(
                    filenameToUse,
                    intent.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L)
                );
                // playlistExpander may be left over from an earlier EXPAND on this instance, so a
                // cancelled expander from then also makes this load CANCELLED_LOADING; a cancelled
                // loader arrives here with status still LOADING.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled()) {
                    // If we've been cancelled:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filenameToUse, null);
                } else {
                    if (loadedPlaylist != null) {
                        // If we didn't have an error, broadcast a message to
                        // everyone letting them know that the playlist has been
                        // loaded
                        if (loadedPlaylist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            doneIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new list.
                            currentPlaylist = loadedPlaylist;
                            doneIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filenameToUse);
                            doneIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    } else {
                        // we had an error, but are not cancelled:
                        Intent doneIntent = new Intent();
                        doneIntent.setAction("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        doneIntent.addCategory("android.intent.category.DEFAULT");
                        // STATUS carries whatever loadPlaylist stored last, for example STALE when
                        // a file 25 hours old meets the 24-hour default.
                        doneIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
                        doneIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filenameToUse);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                }
            } else if ("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from the shared currentPlaylist, so a LOAD or
                // setCurrentPlaylist must have supplied it; otherwise the final branch sends
                // ERROR_EXPANDING with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rawPlaylist = currentPlaylist;
                Playlist expandedPlaylist;
                if (rawPlaylist != null) {
                    final String playlistId = rawPlaylist.id;
                    // Each resource id extra defaults to 0 when absent.
                    final int resIdFiles = intent.getIntExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0
                    );
                    final int resIdTitles = intent.getIntExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0
                    );
                    final int resIdDescriptions = intent.getIntExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    final int resIdTrackTypes = intent.getIntExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    final String filenameToUse = intent.getStringExtra(
                        "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME"
                    );
                    // A null filename passes this test because "".equals(null) is false, so doSave
                    // follows the boolean extra and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean doSave = !"".equals(filenameToUse)
                        && intent.getBooleanExtra(
                            "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        );
                    // An earlier CANCEL skips the build and leaves expandedPlaylist null; unless a
                    // cancelled expander is found below, the else branch there then also sends
                    // ERROR_EXPANDING after this CANCELLED_EXPANDING.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                    } else if (rawPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        // With no Resources the result stays null and is reported as
                        // ERROR_EXPANDING below.
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before building, so a CANCEL arriving on the
                            // main thread during expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(
                                rawPlaylist.id,
                                rawPlaylist.name
                            );
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypes = res.getStringArray(resIdTrackTypes);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Carry the playlist's own attributes over to the expanded copy
                                expander.description = rawPlaylist.description;
                                expander.artwork = rawPlaylist.artwork;
                                expander.genre = rawPlaylist.genre;
                                expander.source = rawPlaylist.source;
                                expandedPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                                )
                                .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    // Checked after the build, so a cancel that arrives during expand still
                    // wins over a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // figure out if we succeeded or failed and set the
                        // playlist status properly. Then broadcast a
                        // 'playlist expanded' message.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist, and currentPlaylist is
                            // swapped only afterwards.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                doneIntent.addCategory("android.intent.category.DEFAULT");
                                // As with LOAD, the shared playlist is swapped before the
                                // broadcast goes out.
                                currentPlaylist = expandedPlaylist;
                                doneIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }
                            // Saving runs after the PLAYLIST_EXPANDED broadcast, so the stored
                            // status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(expandedPlaylist, filenameToUse);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    expandedPlaylist = null;
                    // We can't do much with a null playlist ...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds when this intent is processed, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                final String filenameToUse = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
                final Playlist somePlaylist = currentPlaylist;
                savePlaylist(somePlaylist, filenameToUse);
            } else if ("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, ahead of the worker queue, which lets a CANCEL
        // reach work that onHandleIntent is still doing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag covers steps not yet started, while the loader and expander calls stop
                // work already running.
                cancelled = true;
                final Playlist.PlaylistLoader someLoader = playlistLoader;
                if (null != someLoader) {
                    someLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                final Playlist.PlaylistExpander someExpander = playlistExpander;
                if (null != someExpander) {
                    someExpander.cancel();
                }
                // stopSelf without a start id asks to stop the whole service, which ends in
                // onDestroy; the CANCEL intent is still passed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and its timestamp
     * is within maxAge; every other outcome returns null, and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel the status stays LOADING, on failure it becomes ERROR_LOADING, and the
                // method returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long deltaTime = now - playlistLoader.timestamp;
                    // Example: maxAge 86400000 with a timestamp 90000000 ms old gives deltaTime
                    // 90000000, above maxAge, so STALE; a future timestamp makes deltaTime
                    // negative and is also STALE; maxAge 0 skips the check.
                    if (maxAge > 0
                        && (deltaTime < 0 || deltaTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent updates
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!playlistLoader.isCancelled()) {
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

    /**
     * Rejects a null playlist or a null or empty filename up front; otherwise writes through a
     * loader built around the playlist and reports PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist somePlaylist, String filename) {
        if (
            somePlaylist == null
            || filename == null
            || "".equals(filename)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here means onDestroy sees this saving loader, which its
            // SAVING check leaves alone.
            playlistLoader = new Playlist.PlaylistLoader(somePlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    doneIntent.addCategory("android.intent.category.DEFAULT");
                    doneIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
                    // SAVED is stored before the broadcast so receivers calling readStatus see it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastManager.sendBroadcast(doneIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The STATUS extra is copied from the status field at send time, so each caller sets the
     * status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction("com.dorvano.the.nature.healing.Radio125421.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory("android.intent.category.DEFAULT");
        errIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * The field and the preference change together; commit writes synchronously, so readStatus
     * elsewhere in the process sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
            "com.dorvano.the.nature.healing.Radio125421.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }
}

/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static helpers. LOAD reads a stored playlist through
 * PlaylistLoader, rejects it if it is older than a maximum age, and publishes it in the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four resource string
 * arrays and may then save it, while SAVE writes currentPlaylist to a file. Results reach
 * AudioService and local broadcasts, and CANCEL is caught in onStartCommand on the main thread so
 * it can flag a job already running.
 */
package com.dorvano.the.nature.healing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio125532_PlaylistManager extends IntentService
{
    /**
     * Extra keys are this prefix plus a name such as FILENAME or PLAYLIST_ID, so senders and
     * receivers must build keys the same way.
     */
    private static final String EXTRA_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.extra.";
    /**
     * Name of the preferences file; the only key written to it is STATUS.
     */
    private static final String MY_PREFS_ID = "com.dorvano.the.nature.healing.Radio125532.PlaylistManager";

    private static final String ACTION_PREFIX = "com.dorvano.the.nature.healing.Radio125532.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, and kept in a field so CANCEL and onDestroy can reach
     * the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expansion; like loader, it is reachable from the main thread for
     * cancelling.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the last value passed to writeStatus; onDestroy checks it, and the STATUS extra of
     * error and not-loaded broadcasts reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance that stops once its queue is empty and is still
     * there for the next EXPAND or SAVE request.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.
     * The name is used to identify the worker thread.
     */

    public Radio125532_PlaylistManager()
    {
        super("Radio125532_PlaylistManager");
    }

    // The current playlist is kept in a static class variable.

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio125532_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the stored status instead of a field, so any Context can check progress without a
     * service instance; it returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(MY_PREFS_ID, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field first, then commits synchronously, so readStatus reports the new value as
     * soon as this returns.
     */
    private void writeStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_ID, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    // Common prefix of this service's action and broadcast names.

    public static String getActionPrefix()
    {
        return "com.dorvano.the.nature.healing.Radio125532.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Utility method to construct a Load Intent from the caller.

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Radio125532_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every result goes out through this manager, so the broadcasts reach only receivers in
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect even while the worker is busy with an earlier LOAD or EXPAND.
            if ((ACTION_PREFIX + "CANCEL").equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                {
                    // Setting the state directly lets the loader and the later checks in
                    // onHandleIntent see the cancellation.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // The intent is still passed to super below, so it is queued and later reaches
                // onHandleIntent, which ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Don't interrupt a save in progress.

        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                // Only a loader that is pending or running is marked cancelled; a finished one is
                // left as it is.
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Unlike the loader, a live expander is cancelled whatever the current status is.
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL requests on the worker thread.
     *
     * @param intent The value passed to startService(Intent).
     */

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            final String filename;
            final long maxAgeMillisecs;

            if ((ACTION_PREFIX + "LOAD").equals(action))
            {
                // LOADING is stored before any work starts, so isLoadingOrExpanding is true for
                // the whole load.
                writeStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // With the one-day default, a playlist saved 30 hours before the request comes
                // back as STALE.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns, so a playlist that loaded
                    // fully is still discarded if any of the three flags is set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result means loadPlaylist stored NOT_FOUND, STALE or ERROR_LOADING,
                    // and the not-loaded broadcast below passes that status on.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the loaded playlist as the current one.

                            currentPlaylist = playlist;

                            outIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            outIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                    else
                    {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        outIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((ACTION_PREFIX + "EXPAND").equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist that had been loaded

                Playlist originalPlaylist = currentPlaylist;

                // Expansion needs a playlist loaded earlier; without one the request ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                if (originalPlaylist != null)
                {
                    String playlistId = originalPlaylist.id;
                    Playlist playlist = null;

                    // Missing resource ids default to 0 and are passed to getStringArray as they
                    // are.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding;

                    filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Saving happens only if the flag is set and the filename is not empty; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    // When cancelled, playlist stays null and control falls through to the checks
                    // after this block.
                    if (cancelled)
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else
                    {
                        // Now expand the playlist

                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so a CANCEL arriving
                            // meanwhile can call cancel on it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (expander != null)
                            {
                                String[] audioUrls = resources.getStringArray(filesResId);
                                String[] titleStrings = resources.getStringArray(titlesResId);
                                String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                // Copies the original metadata so the expanded playlist keeps its
                                // description, image, source and category.
                                expander.description = originalPlaylist.description;
                                expander.image = originalPlaylist.image;
                                expander.source = originalPlaylist.source;
                                expander.category = originalPlaylist.category;

                                // expand takes the four arrays and returns an expander whose build
                                // produces the new playlist.
                                Playlist.PlaylistExpander localExpander = expander.expand(audioUrls, titleStrings, descriptionStrings, trackTypeStrings);
                                playlist = localExpander.build();
                            }
                        }
                    }

                    // A cancel during expansion is only seen here, after build; the result is
                    // dropped and currentPlaylist keeps the original.
                    if (expander != null && expander.isCancelled())
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        writeStatus(PlaylistStatus.EXPANDED);

                        // The service is told about the expanded playlist, before currentPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the current playlist here means a later SAVE request
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(intent2);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs on the same worker thread, so the status moves on from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((ACTION_PREFIX + "SAVE").equals(action))
            {
                // onDestroy reads this status to avoid cancelling the loader that savePlaylist is
                // about to create.
                writeStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saves whatever playlist is current at the time, whether loaded or expanded; if
                // there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((ACTION_PREFIX + "CANCEL").equals(action))
            {
                // Already handled in onStartCommand.
            }
        }
    }

    // Max age is in milliseconds. For no max age, pass in 0.

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        // Each call makes a fresh loader and stores it in the field so onStartCommand and
        // onDestroy can cancel it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before load runs, so the age is measured from when the request
                // began.
                long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled or failed: nothing to return.
                    if (!loader.isCancelled())
                    {
                        // A cancelled load leaves the status at LOADING here; onHandleIntent then
                        // replaces it with CANCELLED_LOADING.
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Reject the playlist if it is older than the allowed age.

                    long accessAgeMillisecs = startTimeMillisecs - loader.timestamp;

                    // Example: with a max age of 86,400,000 and a timestamp 7,200,000 before the
                    // start, the age is 7,200,000 and the playlist is FRESH. A timestamp after the
                    // start gives a negative age and STALE, and a max age of 0 accepts any age.
                    if (maxAgeMillisecs <= 0 || (accessAgeMillisecs >= 0 && accessAgeMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent publishes it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Playlist does not exist, don't complain
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Any I/O error other than a missing file counts as a load failure.
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with
        // the filename given.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Written again here because EXPAND calls this directly, without going through the
            // SAVE branch.
            writeStatus(PlaylistStatus.SAVING);

            // This loader wraps the playlist for writing and replaces the loader field, so
            // onDestroy sees the saving loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    writeStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers write the failing status before
     * calling; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (filename != null) { intent.putExtra(EXTRA_PREFIX + "FILENAME", filename); }
        if (playlistId != null) {intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId); }

        broadcastManager.sendBroadcast(intent);
    }
}

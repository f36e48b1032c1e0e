/*
 * Runs playlist work for the app's audio playback on a background worker thread: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves it.
 * onHandleIntent picks the branch by intent action, and results go out as local broadcasts, while
 * every status change is also written to shared preferences so other components can query it. The
 * static currentPlaylist is shared across service instances and is replaced after a successful
 * load or expand. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * volatile loader and expander fields that the worker checks after each long step.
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

public class Radio124969_PlaylistManager extends IntentService
{
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used as the staleness limit when a load intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Preferences file holding the last status under SHARED_PREF_KEY_STATUS; readStatus and
     * setStatus both use it, so status survives the service being destroyed.
     */
    private static final String SHARED_PREFS = "com.dorvano.the.nature.healing.Radio124969.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.dorvano.the.nature.healing.Radio124969.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.dorvano.the.nature.healing.PlaylistManager.extra.";
    private static final String ACTION_CANCEL = Radio124969_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = Radio124969_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = Radio124969_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = Radio124969_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = Radio124969_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio124969_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio124969_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio124969_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Radio124969_PlaylistManager.BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_FILES_RES_ID = Radio124969_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio124969_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio124969_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio124969_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = Radio124969_PlaylistManager.EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = Radio124969_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = Radio124969_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = Radio124969_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio124969_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives each short-lived service instance and can be read through
     * getCurrentPlaylist from the rest of the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Also mirrored into shared preferences by setStatus; broadcastError and the not-loaded
     * broadcast read this field, so the status must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, set its state while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand; nothing here resets it, so once set every
     * later load or expand handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Radio124969_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Radio124969_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit load intent aimed at this service; the zero max age makes loadPlaylist
     * skip its staleness check.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Radio124969_PlaylistManager.ACTION_LOAD, null, context, Radio124969_PlaylistManager.class);
        intent.putExtra(Radio124969_PlaylistManager.EXTRA_FILENAME, filename);

        // Set max age to zero to indicate to use whatever is found
        intent.putExtra(Radio124969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, finds the file
     * missing or finds it stale. Each null case other than cancel sets a status, which
     * onHandleIntent then puts into its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load so the time spent reading the file does not count toward
                // the playlist's age.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancel the status is left at LOADING here; onHandleIntent then sees the
                // cancelled loader and sets CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // Loading was cancelled or stopped
                    if (!playlistFile.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Check if playlist is stale
                    long playlistAge = timeNow - playlistFile.timestamp;
                    if (maxAgeMillis > 0)
                    {
                        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
                        // before timeNow, the age exceeds the limit and STALE is set. A timestamp
                        // after timeNow gives a negative age, which is also STALE.
                        if (playlistAge < 0 || playlistAge > maxAgeMillis)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent publishes it
                    // as currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component
     * even when the service is not running. UNKNOWN is returned when nothing was stored. Stored
     * strings come only from status.name() in setStatus, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(Radio124969_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(Radio124969_PlaylistManager.SHARED_PREF_KEY_STATUS))
            {
                String storedStatus =
                    prefs.getString(Radio124969_PlaylistManager.SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(storedStatus);
            }
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return Radio124969_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio124969_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            if (filename != null)
            {
                if (!"".equals(filename))
                {
                    setStatus(PlaylistStatus.SAVING);

                    // Stored in the shared field so onDestroy can see this save loader; while
                    // status is SAVING, onDestroy leaves it running instead of cancelling it.
                    playlistFile = new Playlist.PlaylistLoader(playlist);
                    if (playlistFile != null)
                    {
                        try
                        {
                            playlistFile.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);

                            Intent intent = new Intent();
                            intent.setAction(Radio124969_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(Radio124969_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent);

                            // This return keeps a successful save from reaching the error handling
                            // below.
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(Radio124969_PlaylistManager.SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Radio124969_PlaylistManager.SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field plus whichever of filename and playlist id are non-null;
     * load errors pass the filename, expand errors pass the playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Radio124969_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio124969_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(Radio124969_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(Radio124969_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio124969_PlaylistManager.currentPlaylist;
    }

    /**
     * True only while an expand is in progress, judged from the persisted status.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio124969_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Radio124969_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, alongside SAVING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Radio124969_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast below has a
        // manager; broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is left to finish. Otherwise a pending or running loader is
        // marked cancelled, and an active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null)
            {
                if (playlistFile.isPending() || playlistFile.isRunning())
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Radio124969_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked so isLoading reports true at once; each exit
                // path below replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio124969_PlaylistManager.EXTRA_FILENAME);
                // Missing extra means a one-day limit; createLoadIntent passes 0, which disables
                // the check.
                long maxAgeMillis =
                    intent.getLongExtra(Radio124969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio124969_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null)
                {
                    if (!"".equals(filename))
                    {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // Treated as cancelled if the cancel flag is set, the loader was
                        // cancelled, or an expander left by an earlier expand in this instance was
                        // cancelled.
                        if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                        {
                            if (playlist != null)
                            {
                                if (playlist != null)
                                {
                                    Intent completeIntent = new Intent();
                                    completeIntent.setAction(Radio124969_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    Radio124969_PlaylistManager.currentPlaylist = playlist;
                                    completeIntent.putExtra(Radio124969_PlaylistManager.EXTRA_FILENAME, filename);
                                    completeIntent.putExtra(Radio124969_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcaster.sendBroadcast(completeIntent);
                                }
                            }
                            else
                            {
                                // The status extra tells listeners why nothing loaded: STALE,
                                // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                                Intent intentFailed = new Intent();
                                intentFailed.setAction(Radio124969_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                                intentFailed.addCategory(Intent.CATEGORY_DEFAULT);
                                intentFailed.putExtra(Radio124969_PlaylistManager.EXTRA_STATUS, status.name());
                                intentFailed.putExtra(Radio124969_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(intentFailed);
                            }
                        }
                        else
                        {
                            // Cancellation ends with an error broadcast rather than a not-loaded
                            // one.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    }
                    else
                    {
                        // An empty filename is reported like a null one, as ERROR_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Radio124969_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // Expanding works on currentPlaylist, so a load or setCurrentPlaylist must have
                // run first; otherwise the branch below reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(Radio124969_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio124969_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio124969_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(Radio124969_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio124969_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename forces saveAfterExpand to false. A null filename still
                    // reads the extra, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpand = "".equals(filename)
                                              ? false
                                              : intent.getBooleanExtra(Radio124969_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (!cancelled)
                    {
                        if (playlist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Kept in the field so a cancel intent or onDestroy on the main
                                // thread can stop it mid-expand.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);

                                    // These assignments make the expanded playlist refer to the
                                    // same metadata, options, extras and properties objects as the
                                    // current one.
                                    expander.metadata = playlist.metadata;
                                    expander.options = playlist.options;
                                    expander.extras = playlist.extras;
                                    expander.properties = playlist.properties;
                                    // expand takes the four resource arrays for file names,
                                    // titles, descriptions and track types; build then produces
                                    // the new playlist.
                                    Playlist.PlaylistExpander expanderTmp = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes);
                                    expandedPlaylist = expanderTmp.build();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Cancelled before any work started; no expander is created in this
                        // branch.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                    // Checked after building because cancel() can run on the main thread while
                    // expand is still working.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Steps run in this order: status set, AudioService notified,
                        // currentPlaylist replaced, broadcast sent, then an optional save. A save
                        // then overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(Radio124969_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio124969_PlaylistManager.currentPlaylist = expandedPlaylist;
                            completeIntent.putExtra(Radio124969_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(completeIntent);
                        }
                        if (saveAfterExpand)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Radio124969_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
                // null input as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio124969_PlaylistManager.currentPlaylist,
                             intent.getStringExtra(Radio124969_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Radio124969_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (Radio124969_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel included, for onHandleIntent, which ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}

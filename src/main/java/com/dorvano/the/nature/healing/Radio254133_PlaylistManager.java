/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a playlist file,
 * EXPAND rebuilds the current playlist from string-array resources, and SAVE writes it back. Each
 * step stores its progress as a PlaylistStatus name in a private preferences file through
 * setStatus, so other components can poll it with readStatus and the is… helpers, and announces
 * its outcome with local broadcasts. The static currentPlaylist links the steps: LOAD sets it,
 * EXPAND reads and replaces it, SAVE writes it. CANCEL is handled in onStartCommand on the main
 * thread, where it raises the volatile flags the worker checks.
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

public class Radio254133_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and by the static accessors, so it outlives a single
     * service run while the process lives; onHandleIntent writes it on the worker thread.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Last status set by this instance; volatile because setStatus runs on the worker thread while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader of the current load or save; each loadPlaylist and savePlaylist call replaces it, and
     * CANCEL or onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the last EXPAND; it is kept afterwards, so later intents in the same instance
     * still see its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand and never reset in this class, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it, so receivers must be
     * registered with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    public Radio254133_PlaylistManager()
    {
        // Names the worker thread.
        super("Radio254133_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The prefix ends in a dot; readStatus and setStatus drop that last character to get the
     * preferences file name, so "...PlaylistManager." becomes "...PlaylistManager".
     */
    public static String getPrefsPrefix()
    {
        return "com.dorvano.the.nature.healing.Radio254133.PlaylistManager.";
    }

    /**
     * MAX_AGE_MILLISECS is 0 here, and loadPlaylist applies an age limit only when it is above 0,
     * so a file of any age is accepted; without the extra onHandleIntent would default to one day.
     */
    static
    Intent createLoadIntent(
        Context context,
        String filename)
    {
        Intent intent;

        intent = new Intent("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.action.LOAD", null, context, Radio254133_PlaylistManager.class);

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, too old, or the
     * loader was cancelled or failed. It sets NOT_FOUND, ERROR_LOADING, STALE or FRESH to match;
     * on a cancel or a failure without an exception it leaves the status the caller set.
     */
    private Playlist loadPlaylist(
        String filename,
        long maxMilliSecs)
    {
        Playlist playlist;

        playlist = null;

        // Stored in the field before load so a CANCEL arriving on the main thread can mark this
        // loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long            currentTimeMillis;

                // Taken before the load, so the age is measured from when loading began.
                currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long    ageMillis;

                    ageMillis = currentTimeMillis - loader.timestamp;

                    // With maxMilliSecs one day (86,400,000) and a timestamp 25 hours old,
                    // ageMillis is 90,000,000 and the playlist is STALE; a timestamp in the future
                    // gives a negative age and is STALE as well.
                    if (maxMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to record NOT_FOUND rather than ERROR_LOADING.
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
     * Returns the status last stored by setStatus in any instance, or UNKNOWN when none is stored,
     * and works without the service running. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static
    PlaylistStatus readStatus(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        SharedPreferences prefs;

        status = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences(
            getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1),
            Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on.
     */
    static
    void setCurrentPlaylist(
        Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
     * without touching the loader; otherwise the status goes SAVING then SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast if save throws.
     */
    private void savePlaylist(
        Playlist playlist,
        String filename)
    {
        if (playlist == null || filename == null  ||  "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else
        {
            PlaylistStatus  status_;

            status_ = PlaylistStatus.ERROR_SAVING;

            // While the status is SAVING, onDestroy leaves the loader alone, so stopping the
            // service does not cancel this save.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL arriving now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    status_ = PlaylistStatus.SAVED;

                    setStatus(status_);

                    Intent intent;

                    intent = new Intent();
                    intent.setAction("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    // status_ still holds ERROR_SAVING here, because the SAVED assignment comes
                    // after the save call that threw.
                    setStatus(status_);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences file; commit writes synchronously, so a receiver of
     * the following broadcast that calls readStatus sees the new status.
     */
    private void setStatus(
        PlaylistStatus status) 
    {
        this.status = status;

        SharedPreferences prefs;

        prefs = getSharedPreferences(
            getPrefsPrefix().substring(0, getPrefsPrefix().length() - 1),
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor    editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers set the failing status before calling; filename
     * and playlistId are added only when non-null.
     */
    private void broadcastError(
        String filename,
        String playlistId)
    {
        Intent  intent;

        intent = new Intent();
        intent.setAction("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last
     * recorded step even after the service has stopped.
     */
    static boolean isExpanding(
        ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus  status_;

        status_ = readStatus(contextWrapper);

        return (status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus  status_;

        status_ = readStatus(contextWrapper);

        return (status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because the service's context is attached only by the time onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled; a loading one that is running or pending is
        // marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch records a
     * starting status first, then a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist        playlist;
                PlaylistStatus  status_;

                status_ = PlaylistStatus.LOADING;

                playlist = null;

                setStatus(status_);

                String  filename;
                long    maxMilliSecs;

                filename = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent sends 0 instead.
                maxMilliSecs = intent.getLongExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null  &&  !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxMilliSecs);

                    // Checked even when a playlist came back, so a CANCEL during loading wins over
                    // a successful load and yields CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        status_ = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status_);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent  intent_;

                            intent_ = new Intent();
                            intent_.setAction("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent_.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;

                            intent_.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);
                            intent_.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(intent_);
                        }
                    }
                    else
                    {
                        Intent  intent_;

                        intent_ = new Intent();
                        intent_.setAction("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries what loadPlaylist recorded, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        intent_.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS", status.name());
                        intent_.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(intent_);
                    }
                }
                else
                {
                    // A null or empty filename ends here without reading any file.
                    status_ = PlaylistStatus.ERROR_LOADING;
                    setStatus(status_);

                    broadcastError(filename, null);
                }
            }
            else if ("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist        expandedPlaylist;
                PlaylistStatus  status_;
                int             filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String          filenameForSavingExpandedPlaylist;
                boolean         saveExpandedPlaylist;
                String          playlistId;

                status_ = PlaylistStatus.EXPANDING;

                expandedPlaylist = null;

                setStatus(status_);

                Playlist    unexpandedPlaylist;

                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
                // it fails with ERROR_EXPANDING and sends no playlist id.
                unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                playlistId = unexpandedPlaylist.id;

                // Each id defaults to 0 when its extra is missing, so callers must pass all four;
                // the arrays reach expand in the order files, titles, descriptions, track types.
                filesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filenameForSavingExpandedPlaylist = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");

                // A null filename passes the empty-string test, and savePlaylist then rejects it
                // with ERROR_SAVING.
                saveExpandedPlaylist = !"".equals(filenameForSavingExpandedPlaylist) && intent.getBooleanExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled)
                {
                    status_ = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status_);

                    broadcastError(null, playlistId);
                }
                else if (unexpandedPlaylist != null)
                {
                    Resources   resources;

                    resources = getResources();

                    if (resources != null)
                    {
                        // Stored in the field before expand so a CANCEL on the main thread can
                        // reach it while it runs.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null)
                        {
                            String[]    filenames;
                            String[]    titles;
                            String[]    descriptions;
                            String[]    autoMoodTypes;

                            filenames = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            autoMoodTypes = resources.getStringArray(trackTypesResId);

                            // copy the settings of the old playlist into the expander
                            expander.autoMoodProbabilities = unexpandedPlaylist.autoMoodProbabilities;
                            expander.autoMoodTypes = unexpandedPlaylist.autoMoodTypes;
                            expander.trackData = unexpandedPlaylist.trackData;
                            expander.trackOptions = unexpandedPlaylist.trackOptions;

                            // expanding the playlist
                            //
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, autoMoodTypes).build();
                        }
                    }
                }

                // Checked after expanding, so a CANCEL during expand discards the result even when
                // build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    status_ = PlaylistStatus.CANCELLED_EXPANDING;
                    setStatus(status_);

                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    status_ = PlaylistStatus.EXPANDED;

                    setStatus(status_);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent  intent_;

                        intent_ = new Intent();
                        intent_.setAction("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent_.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        intent_.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcaster.sendBroadcast(intent_);
                    }

                    // The save runs after EXPANDED is recorded, so the final stored status becomes
                    // SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist)
                    {
                        savePlaylist(expandedPlaylist, filenameForSavingExpandedPlaylist);
                    }
                }
                else
                {
                    status_ = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status_);

                    broadcastError(null, playlistId);
                }
            }
            else if ("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.action.SAVE".equals(action))
            {
                String  filenameForSavingPlaylist;

                // savePlaylist then either sets SAVING again or replaces it with ERROR_SAVING for
                // a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                filenameForSavingPlaylist = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME");

                // Saves whatever currentPlaylist holds, which after an EXPAND is the expanded
                // playlist.
                savePlaylist(currentPlaylist, filenameForSavingPlaylist);
            }
            else if ("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.action.CANCEL".equals(action))
            {
                // NB: actual processing of this event happens in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start arrives, before the intent is queued for
     * onHandleIntent, so a CANCEL takes effect while the worker is still busy with an earlier
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio254133.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf ends the service, which runs onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs a playlist screen for audio tracks. It builds or loads the playlist from resource arrays,
 * shows it in a RecyclerView, and passes play, pause, stop, skip, shuffle and repeat choices to a
 * bound AudioService by starting it with action intents. Player state comes back as local
 * broadcasts, and AudioServiceReceiver turns them into button, seek bar, time and title updates.
 * PlaylistManagerReceiver swaps in playlists that the playlist manager service has loaded or
 * expanded. onStart binds the player and cache services and registers the receivers, and onStop
 * saves, cancels, unbinds and unregisters, so the two methods must stay paired. Long-press menus
 * set sounds after permission steps, share text, manage cached downloads and open a track info
 * dialog that background metadata tasks fill.
 */
package com.dorvano.the.nature.healing;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's item click and context menu callbacks,
 * which is why refreshPlaylistView passes this activity to PlaylistAdapter three times.
 */
public class Radio125460 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The service is shared, so broadcasts are acted on only while its playlist isSameAs
            // this screen's playlist. Until the player connection has set audioService, every
            // broadcast is dropped here.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlaybackState constant and for a missing
                // extra, so the sender must put a valid constant name in the STATE extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState)
                {
                    // A new track is starting. Its text is shown, the pause button appears,
                    // blinking stops with the time left visible (blinking may have hidden it), and
                    // the bar and time go back to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi also schedules progressRunnable, which keeps the bar moving
                    // once a second while the service plays.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // While paused, the time text blinks until a later state stops the BlinkTimer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so the bar is looked up again before it is
                        // reset to zero.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already shows the no-track text.
                        // That message survives a stop, but leftover track text does not.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change. recyclerView is assigned in onCreate, before this receiver can be
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position value drives both the bar and the formatted text so they
                // agree. A missing extra reads as 0 and shows 0:00.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no-track string, so that string is
                // what stays when the service has no metadata.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        // Don't want old metadata while stopped, unless it's "No Track"
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            /* no-op */
                        }
                        else
                        {
                            // This matches the Stopped branch, which also blanks a title other
                            // than the no-track text.
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            }
            else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                // Errors are shown in the title line. A missing message leaves the title
                // unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the current
     * one, a missing saved playlist starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be worked out before playlist is replaced below, because isSameAs()
                // compares against the previous playlist. A service with no playlist counts as
                // holding this one.
                boolean playerHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat goes back to OFF on every load. Shuffle is carried over by
                // getShuffleMode, which reads the old playlist because the field has not been
                // replaced yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot, not through the
                // intent. When it returns null only the cache task below runs.
                Playlist loadedPlaylist = Radio125460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is replaced first, so inside syncServicePlaylist the field
                    // playlist and the argument are the same object.
                    syncServicePlaylist(playlist);

                    // Update the list with the loaded playlist
                    refreshPlaylistView();

                    // Save it
                    savePlaylist();

                    // When the service held this playlist or none before the swap, it gets the new
                    // object. The player type value 3 is the one this activity passes to the
                    // service throughout.
                    if (playerHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Loading a playlist does not make the service send a new Paused broadcast, so
                    // the blinking time is restarted here directly.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }
                // A fresh cache task checks the cache entries against the new track list and
                // redraws the rows if any entry changed.
                cacheTask = new PlaylistCacheTask();
                cacheTask.owner = Radio125460.this;
                cacheTask.execute();
            }

            else if ("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist isn't saved, so expand it
                expandPlaylist();
            }

            else if ("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This does the same as the loaded case, except the playlist is not saved here,
                // because expandPlaylist asks the manager to save after expanding. The spinner
                // that expandPlaylist started is also stopped.
                boolean playerHasPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio125460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the list with the loaded playlist
                    refreshPlaylistView();

                    if (playerHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped whether or not a playlist came back, so it cannot be left
                // running after an expansion.
                stopRefreshIndicator();
                cacheTask = new PlaylistCacheTask();
                cacheTask.owner = Radio125460.this;
                cacheTask.execute();
            }

            else if ("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                // A missing status is ignored. A name that is not a PlaylistStatus constant makes
                // valueOf throw.
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        // Only an expansion shows the spinner, so only its failure has to stop it.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set before execute. doInBackground reads this activity's playlist and services through
         * it from the worker thread.
         */
        Radio125460 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Records whether any cache entry was rewritten, so onPostExecute redraws the list
            // only when needed.
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked, and the task returns
            // false.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // A stored file only counts while caching is enabled. With caching off, an entry
                // flagged as downloaded loses the flag, and an unflagged DOWNLOADED entry is reset
                // to NONE.
                boolean isCaching = CacheSettings.isCacheEnabled();
                // Queued entries are sent to the download queue again only when auto-download is
                // on.
                boolean isQueuing = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // isCurrentItem only matters when this playlist is the one playing: the
                    // stale-state check ORs it with !isPlaylistPlaying, and the live-state update
                    // needs isPlaylistPlaying to be true. Otherwise the empty item is compared and
                    // ignored.
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        // Checked once per track, so onStop's cancel(true) ends the loop early.
                        // AsyncTask does not call onPostExecute after a cancel.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                boolean isFileAvailable;

                                // An entry flagged as downloaded needs a non-empty path whose file
                                // exists under the cache service's path. Otherwise the flag is
                                // dropped, so a file deleted from storage turns downloaded from
                                // true to false.
                                if (cacheItem.downloaded)
                                {
                                    isFileAvailable = (isCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(owner.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (!isFileAvailable)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the flag is fixed either way: the
                                    // flag is set when the file exists, or the state falls back to
                                    // NONE. Both count as a change.
                                    isFileAvailable = (isCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(owner.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (isFileAvailable)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The play state is then checked on the entry that was read before
                                // the fixes above.
                                CacheItem.CacheState state = cacheItem.state;
                                // The download is queued again only for a track that can be
                                // downloaded and is not a live stream.
                                if (isQueuing && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark is out of date unless this track
                                    // is the service's current item in this playlist, and then it
                                    // becomes STOPPED. Example: after the service moves from track
                                    // 2 to track 3, track 2's PLAYING becomes STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is written from the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. This
                            // happens even when the cache had no entry for the uri.
                            if (isPlaylistPlaying && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    owner.audioCacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file checks run, and play states are left as
                    // they are.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                boolean isFileAvailable;
                                if (cacheItem.downloaded)
                                {
                                    isFileAvailable = (isCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(owner.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (!isFileAvailable)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    isFileAvailable = (isCaching && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(owner.audioCacheService.getPath(cacheItem.path)).exists());
                                    if (isFileAvailable)
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object. onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread, so redrawing the owner's list is done here
            // rather than in doInBackground.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both are created in onCreate. saveListPosition reads layoutManager's first fully visible
     * row, and refreshPlaylistView scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asset folder that track file names are relative to. It is given to both expanders and used
     * for asset lookups when there is no playlist.
     */
    private final static String playlistFolder = "Radio125460/radio_playlist_505860_260045_125460";

    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even while the title view is missing. It is
     * saved across recreation and compared with the no-track string by the receivers.
     */
    private String statusText;
    /**
     * Null until the player connection delivers the service, and set to null again in onDestroy,
     * so most uses check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. While it is null, download and delete requests are sent as intents
     * to the cache service instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * The latest cache task. onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Set when cacheConnection connects and cleared on unbind or disconnect. onStart binds only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * True when the track arrays need the playlist manager to expand them. Such a playlist is then
     * loaded, saved and refreshed through that service; otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    // AutoPlayTrack takes precedence
    private boolean playFirstOnConnect;

    /**
     * Keeps the refresh menu item. onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner was requested before the menu item existed. onCreateOptionsMenu starts
     * the spinner once it finds the item.
     */
    private boolean progressWhenReady;
    private boolean retainingConfig;
    /**
     * True while the track info dialog should show. It is saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;

    /**
     * Content view of dialog 2. onCreateDialog inflates it and onPrepareDialog fills it.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog. showTrackInfo sets them and onSaveInstanceState keeps them.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched while dialog 3 shows. It is saved so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last track whose asset info could not be opened. A live stream with this same uri
     * gets empty stream info instead of a new lookup.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows and gives to the service. It is replaced by loaded or expanded
     * playlists, and by the service's own object when that object isSameAs this one on connect.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHandle;
    /**
     * Looked up lazily. Play and pause swap visibility, so only one of them shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Shows pause and hides play only when the argument is true and the service is on this
     * playlist. Otherwise play shows. Example: passing true while the service plays another
     * screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean except)
    {
        // Narrowing the flag here keeps every caller from showing pause while the shared service
        // is busy with another playlist.
        except = except && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (except)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (except)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * String id of the app name, used in share text when nothing else is known. It is -1 until
     * onCreate looks it up.
     */
    int fallbackTextId = -1;
    /**
     * The sound request waiting on a permission step. Type 1, 2 or 3 stands for ringtone,
     * notification or alarm, and -1 in both fields means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * applyThemeColor overwrites both colors, and onCreate calls it.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceStarted is set when a bind is requested and serviceBound when it connects. onStart
     * binds only while both are false, and onStop clears both after unbinding a connected service.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * These gate the context menu entries and their handlers. Ringtone, notification and alarm
     * start false, and share starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * currentTimeView is looked up lazily and is the view that blinks.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flips on each blink tick, switching the time between visible and invisible.
     */
    private boolean textBlinkState;
    /**
     * Created when the activity is constructed on the UI thread, so posted runnables run there and
     * may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * refreshPlaylistView or the player connection uses it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text from the title, then album, artist and year in brackets when known, then
     * the uri for remote items, wrapped in the listening_to string. Example: title T, artist A and
     * year Y give T (A, Y). With no title the bare uri is used.
     */
    private String formatNowPlaying(AudioItem nowPlaying)
    {
        String shareText = "";
        if (nowPlaying != null)
        {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0)
            {
                String album = nowPlaying.album;
                String artist = nowPlaying.artist;
                String year = nowPlaying.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The chained branches put commas only between parts that are present. Album with
                // year but no artist gives (album, year).
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items add the uri, after a space.
                if (nowPlaying.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += nowPlaying.uri;
                }
                shareText = title;
            }
            else
            {
                // With no title, the uri alone is shared. With neither, the listening_to string
                // gets empty text.
                String uri = nowPlaying.uri;
                if (uri != null && uri.length() > 0)
                    shareText = nowPlaying.uri;
            }
        }
        // Always wrapped, so the result is never empty, even when shareText is.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request in the pending fields, then either asks for storage permission or, if it
     * is already granted, sets the sound at once. The request code doubles as the sound type: 1
     * ringtone, 2 notification, 3 alarm, the same codes onRequestPermissionsResult reads.
     */
    private void checkStoragePermission(int requestCode, int itemIndex)
    {
        // Stored first, because the permission callbacks and dialogs finish the request later from
        // these fields.
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says an explanation is due, the app's own dialog comes first and
            // the system request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK passes the request on with the pending type as request code. Cancel or any
                // other button drops the pending request.
                DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio125460.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch also drops the request.
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), buttons, cancelled);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission is already held, so the sound is set directly and the pending request
            // cleared. Any other code sets nothing.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylist = new Intent("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.LOAD", null, this, Radio125460_PlaylistManager.class);
        loadPlaylist.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125460_playlist.json");
        loadPlaylist.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * Does nothing while the layout has no time view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three TYPE_ constants.
     */
    private String getSoundTypeName(int type)
    {
        int textId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Prefers the service's live now-playing text when the service has a track. Otherwise it falls
     * back to this playlist's current item. If both give nothing, the app name is used.
     */
    private void shareNowPlaying()
    {
        String shareText = "";
        // The service's text is used only when it is non-empty and not the no-track string. A
        // remote current item then adds its uri, so the share may hold only the uri.
        if (audioService != null && audioService.hasTrack())
        {
            String title;
            title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem nowPlaying = audioService.getCurrentItem();
            // The uri is appended with a space only when text is already present.
            if (nowPlaying != null && nowPlaying.isRemote())
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }
                shareText += nowPlaying.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Used only when the service has no track. A current index of -1 means nothing is
            // selected and this branch is skipped.
            shareText = formatNowPlaying(playlist.getCurrentItem());
        }

        // Falls back to the app name so the shared text is never empty.
        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextId));
        }

        // Sent as plain text, so the system chooser offers any app that accepts ACTION_SEND.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(share);
    }

    /**
     * Takes the shuffle mode from the playlist first, then from the service, and uses SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Puts a playlist description without tracks (folder, automatic expansion, current shuffle,
     * repeat off, class-name id) in the manager's static slot. It then starts the manager with the
     * track resource arrays to fill it. The answer is PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125460_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = playlistFolder;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Every playlist this screen builds gets this class name as its id.
        expander.id = getClass().getName();
        // Must be set before startService, because the manager reads the playlist from this slot,
        // not from the intent.
        Radio125460_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125460_track_files);
        expand.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125460_track_titles);
        expand.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125460_track_descriptions);
        expand.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125460_track_types);
        expand.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125460_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        expand.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshIndicator();
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE. commit writes at once. The message is shown as a toast if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // A named preferences file, separate from this activity's getPreferences file that holds
        // the list position.
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor ed = audioPrefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Creates the adapter the first time and afterwards gives it the current playlist. It then
     * scrolls to the saved row and, when the service is bound, carries out a pending auto-play
     * request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once and then reused, so setPlaylist updates the rows instead of
        // replacing the adapter.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125460);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by saveListPosition; 0 when nothing has been saved.
        SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
        if (audioPrefs != null)
        {
            int listIndex = audioPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // A pending AutoPlayTrack index wins over playFirstOnConnect. Playback starts only if
            // the service is stopped, or paused on another playlist, so a track that is already
            // playing is not interrupted.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                // Both requests are cleared even when playback was not started, so they act at
                // most once.
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
                // Same rule as above, starting at track 0.
                boolean isPlaylistPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the bound service. When the service held an equivalent playlist, the
     * service's current track and player state are copied over first. If the service's playlist
     * neither matches the field playlist nor isSameAs the new one, the method returns and the
     * service is left as it was.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist gets the new one at once, and no index is copied.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();

                // If all is as it should be then great
                if (!audioPlaylist.matches(playlist))
                {
                    // Another screen's playlist in the service is left alone.
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track we're supposed to be playing, in case it's changed since last time
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one the
                    // service is playing. Otherwise the new list is searched by item and then by
                    // uri. Example: the current track moved from index 4 to 6 in the reloaded
                    // list, so indexOf finds 6.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            // Matching by uri is the fallback when item equality fails, for
                            // example after a reload changed the title.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live state so that saveListPosition records what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist goes to the manager through the static slot, and the intent carries only the
     * file name. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent savePlaylist = new Intent("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.action.SAVE", null, this, Radio125460_PlaylistManager.class);
        savePlaylist.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125460_playlist.json");
        // Set before startService so the manager saves this object and not an older one left in
        // the slot.
        Radio125460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, which may be the
     * same object, then stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        // The service's playlist is updated separately, so an active playlist from another screen
        // also takes the new mode.
        Playlist apl = null;
        if (audioService != null)
        {
            apl = audioService.getPlaylist();
        }
        if (apl != null)
        {
            apl.shuffleMode = mode;
        }

        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null)
        {
            SharedPreferences.Editor ed = audioPrefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Lower-cases the activity type and gives radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Used for repeat and shuffle choices. The list position is kept in getPreferences instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Records the first fully visible row, plus the playlist's player state name and current index
     * when there is a playlist. It runs in onPause and before a manual refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Gives -1 when no row is fully visible, for example a single row taller than the
            // screen, and this is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            if (audioPrefs != null)
            {
                SharedPreferences.Editor ed = audioPrefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Saves what syncServicePlaylist last copied from the service, together
                        // with the selected index.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this one. Receivers and
     * buttons use it to decide whether the shared service is on this screen's list.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists it only sets
     * progressWhenReady, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }
    /**
     * Clears progressWhenReady as well, so a menu built later does not restart a finished spinner.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Empty or null messages are ignored, and the cached toast is created on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Made with empty text and filled in below, so the same object can carry each new
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service only while it plays this screen's
     * playlist. With no track loaded the time shows 0:00. While playing, it schedules
     * progressRunnable a second later, and that runnable then reposts itself.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            boolean isActive = audioService.hasTrack();
            if (isActive)
            {
                // The title is reset from the service only after the view reference was cleared,
                // as playTrack and onStop do.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                String current = "0:00";
                // -1 from getPosition means no position yet, and it shows as 0:00.
                if (currentTime != -1)
                {
                    current = TimeFormatter.format(currentTime);
                }
                setCurrentTime(current);
                // Polling starts only while playing. progressRunnable stops posting itself once
                // isPlaying turns false.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio125460_activity_title);
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time text. It
     * posts itself again only while isPlaying is true.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        // -1 goes to the seek bar unchanged while the text shows 0:00.
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the runnable reposts
                    // through the time view.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1)
                    {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Checks in order that external storage is mounted, the index is valid, the track is not a
     * live stream, and, for ringtones only, that the device has telephony. The first failure is
     * shown as a toast. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int itemIndex, int soundType)
    {
        // Storage is checked before the playlist, so an unmounted card is reported even when the
        // playlist is missing.
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item;
            // An index outside the playlist is treated like a missing item and produces the
            // could-not-get-item toast.
            if (playlist.isValidIndex(itemIndex))
            {
                item = playlist.getItem(itemIndex);
            }
            else
            {
                item = null;
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds skip the telephony check, so they can be set on
                // devices without telephony.
                if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Runs as a service, so the copy and the settings change continue after this
                // screen closes. SetRingtoneReceiver gets the result.
                Intent setRingtone = new Intent(this, SetRingtoneService.class);
                setRingtone.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                setRingtone.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setRingtone);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else // playlist is null
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the index in the playlist, reads the item through the adapter, gives the service
     * this playlist, and starts it with the play action and track index. Nothing is played when
     * the adapter has no item there or the service is null.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist; onCreate creates it before anything can call this.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = null;
        // The adapter reads the item from the same playlist object, so a missing adapter means no
        // playback.
        if (adapter != null)
        {
            selectedItem = (AudioItem) ((PlaylistAdapter)adapter).getItem(index);
        }
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
                startService(play);

                // Clearing the cached view makes updatePlaybackUi set the title from the service's
                // now-playing text.
                trackTitleView = null;
                // After a lost connection the play intent also serves to bind again, and
                // playerConnection refreshes the UI once it connects.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(play, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Resource list of class names that the base class treats as parents of this screen.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent check is delegated to the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Called on return from the system write-settings screen. If the right was granted, a pending
     * request goes on to the storage permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // REQUEST_WRITE_SETTINGS is 50, kept apart from the sound request codes 1 to 3.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                {
                    checkStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. The skip buttons act on the service only when it is
     * on this playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Each action is sent to the service's own class with the action string the
                // service supplies, so these intents follow whatever actions the service defines.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist. The
                    // service gets this playlist first, so Play after another screen was active
                    // switches the service to this list.
                    play.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this playlist, skipping is left to the service. Otherwise
                // only the local current index moves and the list is redrawn to show the new
                // selection.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // No broadcast will come back for a local move, so the adapter is told
                    // directly.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Moves forward the same way. MANUAL tells the playlist the user asked for the
                // skip.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes. Any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The row position is saved on every pause, so it survives the process being stopped while in
     * the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
        /* no-op */
    }

    /**
     * Flags a configuration change in progress; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state (the item being looked up, the failed uri, the dialog texts and
     * scroll) and the refresh and status flags. onCreate reads the same keys back, so the key
     * strings must match in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            // Only non-null items are put, and onCreate treats a restored item as a lookup still
            // under way.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the stored
        // field value is not written.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sets up the controls, list and flags, then either loads an expandable playlist through the
     * manager or builds a fixed one at once. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125460_activity_title);

        // The controls come from a ViewStub switched to the radio layout. NO_ID keeps whatever id
        // the inflated root declares.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // If inflation yields nothing, the stub area is hidden.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View v = viewStub.inflate();
            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Only the play, pause and stop buttons are wired here.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list itself,
        // so updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once. A recreated instance starts at -1 again and repeats the lookup.
        if (fallbackTextId == -1)
        {
            fallbackTextId = AppInfo.getNameId(this);
        }

        // Becomes true when a lookup was under way before recreation. It and showingTrackInfo make
        // the load below accept only a maxAge of 0.
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is put back from statusText before any broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack from the launching intent asks for that track to start once both the
        // playlist and the service are ready.
        Intent howdy = getIntent();
        if (howdy != null)
        {
            autoPlayTrack = howdy.getIntExtra("AutoPlayTrack", -1);
            howdy.getBooleanExtra("fromNotification", false);
        }
        // Only an intent index starts playback from this screen at launch.
        playFirstOnConnect = false;

        // If the manager is not already busy with this playlist, an expandable playlist is loaded
        // from its saved file, and a fixed one is built at once from the resource arrays. If the
        // manager is busy, its next broadcast will deliver the playlist.
        if (!Radio125460_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125460_track_types, R.array.Radio125460_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is passed while the track info
                // dialog is shown or being fetched.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
            }
            else
            {
                // A fixed playlist needs no manager, so its tracks are added from the resource
                // arrays and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = playlistFolder;
                expander = expander.addTracks(this, R.array.Radio125460_track_files, R.array.Radio125460_track_titles,
                        R.array.Radio125460_track_descriptions, R.array.Radio125460_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags stand. Only a fresh start works them out again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio125460_track_types, R.array.Radio125460_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion will send PLAYLIST_EXPANDED or ERROR, and either one stops this
            // spinner.
            if (Radio125460_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply theme color to play stuff
        applyThemeColor(-1);
    }

    /**
     * Binds the player and cache services and registers the three receivers, then shows the
     * current state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action intent only if no bind is pending or active. BIND_AUTO_CREATE
        // creates the service if needed, and playerConnection finishes the setup.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent start = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(start, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false)
        {
            // cacheConnection sets cacheBound once connected. Until then a later onStart would
            // bind again.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while null, and onStop unregisters it and sets it to
        // null, so no receiver is registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the state at once when the service is already bound. Otherwise playerConnection
        // does it on connect.
        updatePlaybackUi();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's saved
     * status. EXPANDED starts a new expansion, and SAVED loads a file up to 86,400,000 ms (one
     * day) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The status is read from the manager's storage, so it reflects work finished while
            // this screen was stopped.
            PlaylistStatus status = Radio125460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters the receivers. Cached views are dropped so
     * they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is busy, because its own save or expansion will write the
        // file.
        if (playlistExpandable && !Radio125460_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // cancel(true) interrupts the worker, and the loop checks isCancelled on each track.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound == true)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so the next start looks them up again and updatePlaybackUi resets the title.
        trackTitleView = null;
        seekBar = null;
        // The refresh item is collapsed and any pending spinner request is cleared.
        stopRefreshIndicator();
    }

    /**
     * Cancels a running metadata lookup so it cannot post to a destroyed activity, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Cleared so no later code treats a lookup as under way.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds share and refresh only when allowed. The refresh item is kept for expandable playlists
     * so that start and stopRefreshIndicator can drive it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share always sits in the toolbar with its own icon.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts here, now that refreshMenuItem is
        // set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true. Shuffle items and unknown ones also go to the base class,
     * and so do the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean needSuper = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                // These also go on to the base class after the local change.
                needSuper = true;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                needSuper = true;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist nothing changes here and the base class handles the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    needSuper = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    needSuper = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    needSuper = true;
                }
                break;

            // The row position is saved before expanding again, so the reloaded list opens at the
            // same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                shareNowPlaying();
                break;

            default:
                needSuper = true;
                break;
        }
        // If the base class declines as well, false lets the system continue.
        if (!needSuper)
        {
            return true;
        }
        else if (super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    /**
     * Codes 1 to 3 are the sound types from checkStoragePermission. On a grant the pending item is
     * set as that sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is cleared on grant, denial and unknown codes alike, so a later result
        // cannot act on it.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * -1 means the color is taken from the toolbar theme's text color; any other value is used as
     * given. The play, pause and stop icons are tinted and the title and time texts colored with
     * it.
     */
    private void applyThemeColor(int color)
    {
        int themeRes;
        // If the theme attribute does not resolve, themeColor keeps its current value.
        if (color == -1)
        {
            themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeRes));
            }
        }
        else
        {
            themeColor = color;
        }

        // The tint starts from the theme color and becomes the theme's accent for that color when
        // the theme resolves.
        tintColor = themeColor;
        themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeRes), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colors the controls bar with the toolbar swatch and passes the foreground color on to
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        // -1 means no swatch, so the background is left as it was.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    /**
     * Negative indexes are ignored, and any other index starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Info is offered only when the item exists; a null item just gets a generic
                // header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. Groups 11 to 19 cover
     * download, cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        // -1 is not a valid track index, so the base class handles the item.
        if (menuItemIndex != -1)
        {
            final int itemIndex = menuItemIndex;
            switch (item.getGroupId())
            {
                // Stores the item and shows progress dialog 3, and onPrepareDialog starts the
                // lookup for it.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Without the write-settings right the user is sent to grant it first.
                // onActivityResult then goes on to the storage step.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            showWriteSettingsDialog(1, itemIndex);
                        }
                    }
                    return true;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, itemIndex);
                        }
                        else
                            showWriteSettingsDialog(2, itemIndex);
                    }
                    return true;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, itemIndex);
                        }
                        else
                            showWriteSettingsDialog(3, itemIndex);
                    }
                    return true;

                // Shares the chosen row rather than what is playing, with the app name as
                // fallback.
                case 4:
                    if (shareAllowed)
                    {
                        Intent share = null;
                        String shareText;
                        if (playlist != null)
                        {
                            AudioItem nowPlaying = playlist.getItem(itemIndex);
                            if (nowPlaying != null)
                            {
                                shareText = formatNowPlaying(nowPlaying);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    return true;

                // Download then play. A PendingIntent that plays this track in the service is
                // handed to the cache service to fire when the download ends. It also carries a
                // pending load intent for the playlist. A bound cache gets it directly; otherwise
                // it goes through a DOWNLOAD intent.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a new request code, so separate requests
                            // with equal intents are not merged into one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent play = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemIndex);
                            play.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                play.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            play.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125460_PlaylistManager.getPrefsKeyPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                play.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                            }
                            // The service can use this to load the saved playlist itself when it
                            // is started by the PendingIntent.
                            Intent loadIntent = Radio125460_PlaylistManager.createLoadIntent(this, "Radio125460_playlist.json");
                            play.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                            if (autoplayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent download = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                    download.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(download);
                                }
                                // Falls through to the analytics calls after the switch, which
                                // return true.
                                break;
                            }
                            // Reached only when getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                // Queues the download without autoplay, directly when the cache is bound and
                // through an intent otherwise.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent download = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                            startService(download);
                            return true;
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service. Without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;

                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(itemIndex);
                    break;

                // Pauses only when this row is the service's current track in this playlist. Other
                // rows are ignored.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;

                // If this row is the current track it is stopped, and its cache value is set to 0
                // when the cache is bound. Any other row only gets the value reset. The list is
                // redrawn after a change.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                // Deletes the cached file, directly or through a DELETE intent when the cache is
                // not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            }
                            Intent delete = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Reached only after breaks from groups 11, 14 and 15.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        //noinspection UnnecessaryReturnStatement
        return true;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows lookup progress. Each is built once and filled
     * again in onPrepareDialog every time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2:
                {
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    // trackInfoView is the field onPrepareDialog fills and onSaveInstanceState
                    // reads the scroll from.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                }
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // OK and cancel both clear the flag, so a recreated activity
                                    // does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next showDialog(3) builds it again.
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the track info fields, and for dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The texts are filled only while showingTrackInfo is true.
                if (showingTrackInfo)
                {
                    TextView textView;
                    if (trackInfoView != null)
                    {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, stream info, description)
                        // shows its heading, line and text only when its text is non-empty. This
                        // keeps empty headings out of the dialog.
                        View titleView;
                        View lineView;
                        titleView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        titleView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        titleView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        titleView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied to the description's scroll
                                // view.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posted so the scroll happens after layout has measured the
                                    // new text.
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (titleView != null)
                            {
                                titleView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                return;

            // Starts the lookup that fits the track type. Live streams query stream info unless
            // this uri failed last time, assets are opened from the playlist folder, and other
            // items are read as files.
            case 3:

                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // Stream results go to showTrackInfo. File and asset results go to the
                    // callback object.
                    if (item.type.isLiveStream())
                    {
                        // Only a uri different from the last failed one starts a network lookup.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask streamMetadataTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener()
                            {
                                @Override
                                public final void onShoutcastInfo(ShoutcastInfo result)
                                {
                                    showTrackInfo(item, result);
                                }
                            });

                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // A uri that failed before gets the dialog at once with empty stream
                            // info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio125460TrackInfoCallback(this, item);

                        // Assets are read from the app package through a file descriptor. Other
                        // uris are passed to FileInfoTask by name.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
                            metadataTask = assetMetadataTask;
                            try
                            {
                                String filename = item.uri;
                                // Asset names are relative to the playlist folder, or to the fixed
                                // folder when there is no playlist; an empty folder leaves the
                                // name as it is. Example: folder F and uri a.mp3 open F/a.mp3.
                                String folder = playlist != null ? playlist.folder : playlistFolder;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e)
                            {
                                // On failure the lookup is dropped and the uri is kept in
                                // lastBadHtml. The rest is posted because dialog 3 is still being
                                // prepared.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            String badHtml = item.uri;
                                            lastBadHtml = badHtml;
                                            removeDialog(3);
                                            if (audioService != null)
                                            {
                                                setTrackTitle(item.title);
                                            }
                                            Toast.makeText(Radio125460.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // The execute call passes the uri as the task's only parameter.
                            FileInfoTask fileMetadataTask = new FileInfoTask(listener);
                            metadataTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, the progress dialog is removed on a later loop pass,
                    // because it cannot be removed while it is still being prepared, and a toast
                    // says so.
                    if (handler != null)
                    {
                        // Posting lets dialog 3 finish preparing before the runnable acts.
                        handler.post(new Radio125460UnableToastRunnable(this));
                    }
                }
                return;
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && (uri.equals(lastBadHtml) == false);
    }

    /**
     * The completion callbacks may run off the UI thread, so the fields and dialogs are updated
     * through the handler.
     */
    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125460 radio)
    {
        radio.metadataTask = null;
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio125460 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125460 radio)
    {
        radio.removeDialog(2);
    }

    /**
     * Clears the lookup at once, then on the handler removes the progress dialog, builds the
     * dialog texts and shows dialog 2. Stream info adds the server name to the title after a blank
     * line and adds a status block. Artist, album and year stay empty on this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // With no stream info, only the item's own title is shown.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // The platform line separator is used for every break in the status block.
                        String lineBreak = System.getProperty("line.separator");
                        if (info.getName().length() == 0)
                        {
                            trackInfoTitle = item.title;
                        }
                        else
                        {
                            // Two separators put a blank line between the track title and the
                            // server name.
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getName();
                        }

                        // online is compared with 0, so any non-zero value shows the online
                        // status.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // These are cleared so that texts from an earlier track do not carry over.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which reads the fields just set.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Remembers the request, explains it, and on OK opens the system screen where the user grants
     * write-settings. The outcome arrives in onActivityResult.
     */
    private void showWriteSettingsDialog(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        // The result comes back under this request code, which ties it to the
                        // pending ringtone fields.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), buttons, cancelled);
    }

    /**
     * Before API 23 the right comes with installation, so the result is true. From API 23 the user
     * must grant it.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Connects to the cache service, picks its cache files and starts a cache task to check the
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object is taken from the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects audio_cache.dat and then merges this screen's cache file into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125460_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Radio125460.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Connects to the player service. If the service already holds this playlist, the screen
     * adopts the service's playlist object; if it holds none, the service gets this one. Pending
     * auto-play runs here.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            // Set before updatePlaybackUi, which reads audioService and the bound state.
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
            {
                // A service already paused on this playlist sends no new Paused broadcast, so the
                // blinking starts here.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            // A non-empty service playlist that isSameAs this one replaces the local object, so
            // both share index and state. A different playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist apl = audioService.getPlaylist();
                if (apl != null && apl.size() != 0)
                {
                    if (playlist.isSameAs(apl))
                    {
                        // The adapter is switched to the same object so the rows show the
                        // service's selection.
                        playlist = apl;
                        AudioService as = audioService;
                        as.playerType = 3;
                        as.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter) adapter).setPlaylist(apl);
                        }
                    }
                }
                else
                {
                    // A service without a playlist, or with an empty one, is given this screen's
                    // list.
                    AudioService as = audioService;
                    as.setPlaylist(playlist);
                    as.playerType = 3;
                    as.setAutoStart(false);
                }

                // Auto-play here starts without the stopped-or-paused check that
                // refreshPlaylistView applies.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Toggles the time text between visible and invisible on each tick. The receivers start it
     * while paused and stop it on other states, leaving the time visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

}

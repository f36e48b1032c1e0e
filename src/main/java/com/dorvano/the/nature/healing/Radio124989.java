/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause and stop controls, and
 * drives a bound AudioService by sending it started-service intents. Controls follow the service's
 * local broadcasts, and only while the service holds this activity's playlist. An expandable
 * playlist is loaded or expanded by Radio124989_PlaylistManager, whose broadcasts replace the
 * playlist field, hand it to the service and start a CacheSyncTask; otherwise it is built at once
 * from resource arrays. onStart binds the player and cache services and registers the receivers,
 * and onStop saves the playlist, cancels the sync, unbinds and unregisters, so bound references
 * and receivers are live only between those calls. The item context menu covers track info
 * dialogs, setting sounds behind permission steps, sharing and cache downloads, and shuffle and
 * repeat choices go to the playlist objects and to shared preferences.
 */
package com.dorvano.the.nature.healing;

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
 * Handles the transport buttons through onClick, and row taps and row context menus through the
 * PlaylistAdapter callbacks; refreshAdapter passes this activity to the adapter as both listeners.
 */
public class Radio124989 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //
    // Public classes...
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the audio service's local broadcasts. Every broadcast is
         * dropped unless the service holds this activity's playlist, so playback started from
         * another screen never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) { return; }

            // The state arrives as an enum name, and PlaybackState.valueOf needs it to be an exact
            // constant name; a null extra makes valueOf throw.
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already reads the no-track text,
                        // which is kept so the user still sees why nothing plays.
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying refreshes the time and, while playing, schedules
                        // progressUpdater to tick the seek bar each second.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, which flips the time view's visibility; the other
                    // states stop it and force the view visible, so it is never left hidden
                    // halfway through a blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) { blinker.start(); }
                        break;
                    default:
                        break;
                }

                // Any state change redraws every row so per-row playing indicators match the new
                // state; recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when missing, goes through TimeFormatter.format for the
                // time text; without a seek bar only the text is updated.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text falls back to the no-track string. With the service
                // stopped, real text is replaced by an empty title unless the title already reads
                // no-track; for example text "Song" while stopped and the title showing an old
                // track name gives an empty title.
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action) == false
                    && "com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //--------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the
         * field and is passed on to the service, then a cache sync runs; a missing saved file
         * starts an expansion; an expansion error collapses the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playing flag is worked out before the field is replaced, so it compares the
                // service's playlist with the old local playlist.
                boolean playing = false;
                if (audioService != null) {
                    Playlist filePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or one holding the same playlist, counts as playing
                    // this list, so the reloaded copy replaces the service's copy.
                    playing = (filePlaylist == null || filePlaylist.isSameAs(playlist));
                }
                // Repeat is reset to OFF, and shuffle read while the old playlist is still in the
                // field, since getPlaylistMode takes it from the local playlist first.
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // A null result from the manager leaves the current playlist untouched, but the
                // cache sync below still runs.
                Playlist readyPlaylist = Radio124989_PlaylistManager.getCurrentPlaylist();
                if (readyPlaylist != null) {
                    playlist = readyPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the load path saves the playlist back; the expand request built in
                    // startPlaylistExpand already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // playing can only be true when audioService was non-null above, so the
                    // service reference is safe to call here.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the controls refresh, a paused service on this list restarts the
                    // blinker, which the update does not do itself.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
                // An AsyncTask can execute only once, so each broadcast creates a fresh
                // CacheSyncTask; the field keeps the latest one so onStop can cancel it.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio124989.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // download the playlist
                startPlaylistExpand();
            } else if ("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded
                boolean playing = false;
                // Same playing test as the load path: the service counts as playing this list when
                // it has no playlist or one isSameAs the old local copy.
                if (audioService != null) {
                    Playlist filePlaylist = audioService.getPlaylist();
                    playing = (filePlaylist == null || filePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist readyPlaylist = Radio124989_PlaylistManager.getCurrentPlaylist();
                if (readyPlaylist != null) {
                    playlist = readyPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The expand path does not call savePlaylist, updateNowPlaying or the blinker,
                    // unlike PLAYLIST_LOADED.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion is over, so the spinner started by startPlaylistExpand is
                // collapsed.
                hideRefreshProgress();
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio124989.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved...no further action required
            } else if ("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING needs work,
                // collapsing the spinner, while save and load errors change nothing on screen.
                String stateString = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //--------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by whoever creates the task before execute; doInBackground dereferences it without a
         * null check.
         */
        Radio124989 activity;

        /**
         * Walks the playlist on a background thread and brings each known cache entry's downloaded
         * flag and state in line with the files on disk and, when the player is bound, with the
         * track being played. It returns true when any entry changed so onPostExecute redraws the
         * list. Without a playlist or a bound cache service it returns false at once.
         */
        @Override
        protected final Object doInBackground(Object[] sourceObjects)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean downloadFileExists;
                // With isCacheEnabled off, downloadFileExists is always false, so every entry
                // marked downloaded is reset.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                // Auto-download only affects entries already in the QUEUED state, which are handed
                // to queueDownload below.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {    // the service is bound

                    // When another playlist is playing, rows are compared with AudioItem.empty()
                    // rather than that list's track.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each step, so cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < size && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        boolean audioMatch = item.isSameAs(currentItem);
                        // Only uris the cache already holds are corrected; other rows go straight
                        // to the playing-state check after this block.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded entry keeps its flag only when caching is on, its path
                            // is non-empty and getPath resolves it to an existing file; otherwise
                            // the flag is cleared.
                            if (cacheItem.downloaded) {
                                downloadFileExists = (keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.path))).exists());
                                if (downloadFileExists == false) {
                                    // delete the download status
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else {
                                // item was not downloaded...is it now?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    downloadFileExists = (keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.path))).exists());
                                    if (downloadFileExists) {
                                        // set the downloaded flag
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // reset the downloaded status
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState dlState = cacheItem.state;
                            // With auto-download on, queued items that are downloadable and not
                            // live streams are queued with the cache service; rows still marked
                            // PLAYING or STREAMING become STOPPED unless they are the track the
                            // service holds on this list.
                            if (autoDownload && dlState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (dlState == CacheItem.CacheState.PLAYING || dlState == CacheItem.CacheState.STREAMING) {
                                if (playingCurrentPlaylist == false || audioMatch == false) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service holds gets STREAMING or PLAYING while playing,
                        // PAUSED while paused; any other player state leaves the row alone and
                        // moves to the next item.
                        if (playingCurrentPlaylist && audioMatch) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, state);
                            changed = true;
                        }
                    }

                } else {    // The Playlist exists, but the service does not

                    // With no bound player only the file checks run: nothing can be known about
                    // what is playing, so no row is set to STOPPED, PLAYING or PAUSED.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // needsChange records whether this entry was rewritten, and only then
                            // is the overall changed flag raised.
                            boolean needsChange;
                            if (cacheItem.downloaded) {
                                downloadFileExists = (keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.path))).exists());
                                if (downloadFileExists == false) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needsChange = true;
                                } else {
                                    needsChange = false;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                downloadFileExists = (keepDownloads && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(cacheItem.path))).exists());
                                if (downloadFileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsChange = true;
                            } else {
                                needsChange = false;
                            }
                            if (needsChange) {
                                changed = true;
                            }
                        }
                    }
                }

            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and the task was not cancelled.
            Boolean bool = (Boolean)result;
            if (isCancelled() == false && bool == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //
    // Private static variables...
    //

    private static boolean enabled = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it with this activity
     * and the value "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //
    // Member variables...
    //

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppInfo.getNameId; share text uses it with
     * AppInfo.getAppName when an item yields no description.
     */
    int shareIconIndex = -1;

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //
    // Private member variables...
    //

    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    /**
     * Kind of sound request and the track index it is for, kept while a permission answer is
     * awaited; both are -1 when nothing is pending and are always reset together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * applyTheme overwrites colorOverride and colorTint whenever it can resolve a toolbar text or
     * accent colour.
     */
    private int colorOverride = -536870913;
    private int colorTint = -536870913;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first of
     * onServiceConnected or refreshAdapter that finds both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no-track
     * string by the receivers.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback and serviceStarting by onStart or playTrack,
     * so a second bind is not issued while one is in flight; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private TextView titleView;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped by each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean timeToggle = false;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread; lookup results post their dialog work through
     * it.
     */
    final private Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private PlaylistLoader pendingTask;

    /**
     * playlistExpandable means the playlist comes from PlaylistManager; refreshNeeded keeps the
     * refresh menu item; progressActive remembers a spinner request made before the menu existed.
     * All three are saved in onSaveInstanceState.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressActive;
    private MenuItem refreshItem;

    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; the three sound kinds start disabled here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Contents of the track info dialog (id 2): showTrackInfo fills the strings and
     * onPrepareDialog copies them into trackInfoView; onSaveInstanceState keeps them so a
     * recreated dialog shows the same text and scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info the progress dialog (id 3) is fetching; non-null while a lookup is pending,
     * and saved so the lookup restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewTrackHtml; on a match onPrepareDialog shows the
     * dialog without starting a stream lookup.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private Radio124989.CacheSyncTask cacheTask;

    /**
     * Receives the player service through a ServiceBinder; onServiceConnected reconciles the local
     * playlist with the service's and runs any pending autoplay.
     */
    private ServiceConnection playerConnection =  new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The cast assumes the binder comes from this app's services and exposes the service
            // through serviceRef.
            AudioService service = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            audioService = service;
            serviceBound = true;

            // Controls are refreshed first so the title, time and buttons match the service before
            // the playlists are reconciled.
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) { blinker.start(); }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // setPlaylist(), but don't start playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // When the service already plays the same playlist, its copy is adopted so the
                    // current index and state follow playback.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the adopted object too, or its rows would keep
                    // reading the replaced copy's index and state.
                    RecyclerView recyclerView = Radio124989.this.recyclerView;
                    // update the adapter if we changed the playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay can only happen once both the service and a playlist exist; an explicit
                // AutoPlayTrack index wins over autoPlayPending, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its reference until onDestroy nulls
        // it.
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            AudioCacheService service = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            audioCacheService = service;
            cacheBound = true;

            // The cache is selected and merged before the sync task starts, so the task reads the
            // combined entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio124989_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio124989.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // onStop also clears cacheBound after unbinding, so either path allows the next
            // onStart to bind again.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the time view's visibility; the receivers and onServiceConnected start it
     * when playback pauses and stop it when playback prepares, plays or stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeToggle ? View.VISIBLE : View.INVISIBLE));
                timeToggle = !timeToggle;
            }
        }
    });

    //--------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {

        // Reposts itself every 1000 ms while the service is playing, so the seek bar and time text
        // advance once a second; the first time isPlaying is false it stops reposting. A position
        // of -1 shows 0:00.
        public final void run()
        {
            // After onDestroy clears audioService, a pending run ends here and the cycle stops.
            if (Radio124989.this.audioService == null) { return; }

            SeekBar seekBar = Radio124989.this.seekBar;
            if (seekBar != null) {
                AudioService audioService = Radio124989.this.audioService;
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                // The next tick is posted on the seek bar when it exists, otherwise on the time
                // view below.
                if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
            } else {
                AudioService audioService = Radio124989.this.audioService;
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) { currentTimeView.postDelayed(progressUpdater, 1000); }
            }
        }
    };

    /**
     * Builds share text: the title with artist, album and year in brackets, then a remote item's
     * uri. For title "T", artist "A", album "B", year "Y" the text is "T (A, B, Y)"; with only
     * album "B" it is "T (B)". Without a title the uri alone is used, and a null item gives an
     * empty description. The result always goes through the listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) { title += ", " + album; }
                        if (hasYear) { title += ", " + year; }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) { title += ", " + year; }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) { title += " "; }
                    title += item.uri;
                }
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    //--------------------------------------------------------------------------------------------

    private void requestSoundPermission(int requestCode, int trackIndex)
    {
        // The request is recorded first so the dialog callbacks and onRequestPermissionsResult can
        // find it. With storage write permission the sound is set at once; when the platform asks
        // for a rationale, a dialog explains and requests only on OK; otherwise the permission is
        // requested directly.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request was served immediately, so nothing remains pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;

        } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The recorded code doubles as the permission request code, so
                                // onRequestPermissionsResult maps the answer back to the sound
                                // kind.
                                android.support.v4.app.ActivityCompat.requestPermissions(
                                        Radio124989.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                            // Any button other than OK falls through to the negative case and
                            // drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );

        } else {

            // Requested without a rationale; the answer comes back through
            // onRequestPermissionsResult with requestCode.
            android.support.v4.app.ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

        }
    }

    //--------------------------------------------------------------------------------------------

    private void startPlaylistLoad(long maxAge)
    {
        // Asks PlaylistManager to load the saved playlist file, passing maxAge in milliseconds;
        // the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an
        // expansion.
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.LOAD", null,
                Radio124989.this, Radio124989_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124989_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //--------------------------------------------------------------------------------------------

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio124989 radio)
    {
        radio.trackInfoTask = null;
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio124989 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio124989 radio)
    {
        radio.removeDialog(2);
    }

    /**
     * May be called from a lookup task's callback, so the dialog work is posted to handler. It
     * clears the pending lookup, closes the progress dialog (id 3) and shows the info dialog (id
     * 2), whose views onPrepareDialog fills from the info fields.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item2 = item;
            final ShoutcastInfo info2 = info;
            handler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public void run()
                {
                    removeDialog(3);

                    String br = System.getProperty("line.separator");
                    String shoutcastInfo;
                    // Without stream info the title is the item title alone. Otherwise a non-empty
                    // station name follows after two line separators, for example "T", separator,
                    // separator, "N", and status, listener, peak, maximum and bitrate lines fill
                    // infoShoutcast.
                    if (info2 == null || info2 == ShoutcastInfo.empty()) {
                        shoutcastInfo = "";
                        infoTitle = item2.title;
                    } else {
                        if (info2.getName().length() > 0) {
                            infoTitle = item2.title + br + br + info2.getName();
                        } else {
                            infoTitle = item2.title;
                        }
                        shoutcastInfo = getString(info2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + br;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info2.peakListeners) + br;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info2.maxListeners) + br;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info2.bitrate);
                    }

                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so values from an earlier lookup never
                    // show for this item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item2.description;

                    // The scroll offset is reset so the new content opens at the top;
                    // onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackHtml(item2.uri);
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------------

    private void showPermissionDialog(String message, DialogInterface.OnClickListener btnListener2,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share btnListener2, which tells them apart by its button argument; back or
        // a touch outside goes to cancelListener.
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, btnListener2).setNegativeButton(android.R.string.cancel, btnListener2)
                        .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    //--------------------------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows and play hides only when playing is true and the service holds this
        // playlist; in every other case play shows. Null button fields are looked up again before
        // use.
        boolean value = playing && isPlayingCurrentPlaylist();
        ImageButton play = playButton;
        if (play == null) {
            playButton = play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            if (value) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pause = pauseButton;
        if (pause == null) {
            pauseButton = pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            if (value) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    //--------------------------------------------------------------------------------------------

    private boolean isNewTrackHtml(String uri)
    {
        // True only for a non-null uri that differs from lastBadHtml, so a null uri also returns
        // false.
        if (uri != null && uri.equals(lastBadHtml) == false) {
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------

    private boolean hasTelephony()
    {
        // Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
        // counts as having it. The ringtone menu entry and setRingtoneFromItem use this.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // On OK the system write-settings screen for this package opens with request code 50;
        // onActivityResult checks the grant and, if given, resumes with requestSoundPermission
        // using the stored code and index.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int button)
                {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // the result is checked in onActivityResult()
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    //------------------------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        // From Android M the user grants this at runtime, so Settings.System.canWrite reports the
        // current grant.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;    // version fixes permission at install time
        }
    }

    //------------------------------------------------------------------------------------

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The shuffle mode goes to both the local playlist and the service's playlist, which can
        // be separate objects, and its name is stored under PLAYLIST_MODE with a synchronous
        // commit. Toasts show only for non-empty messages; the options menu passes null.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service takes the mode through setRepeatMode and the local playlist directly; the
        // name is stored under REPEAT_MODE in the same preferences as the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //
    // Public methods...
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio124989_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;   // do not handle custom window colors
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The base class uses this to decide whether the parent screen can be navigated to.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // resultCode is not used; the grant is checked again with canWriteSettings. Granted with a
        // request still pending, the chain continues with the storage permission step; refused,
        // the pending request is dropped.
        switch (requestCode) {
            case 50:    // write settings
                if (canWriteSettings()) {   // check result
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Other request codes are left to the base class; it is also called for 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        // Dispatches the control buttons by view id; play, pause and stop do nothing until the
        // service is bound.
        if (view == null) { return; }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play hands this playlist to the service and sends a play intent for the playlist's
            // current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio124989.this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio124989.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio124989.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next go to the service only when it holds this list; otherwise they move
            // the local current index and redraw without starting playback, and with no playlist a
            // toast explains.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio124989.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // previous item available
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // no playlist at all
                Toast.makeText(Radio124989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio124989.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // no playlist at all
                Toast.makeText(Radio124989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE and any other mode back to SEQUENTIAL, each with a
            // toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a null playlist or mode counts as
            // OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the playlist position and the group id the action; an id of -1 is
        // not a row entry and goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1) { return super.onContextItemSelected(menuItem); }

        int groupId = menuItem.getGroupId();

        switch (groupId)
        {
            // Group IDs match the ones added in onCreateItemContextMenu: 6 info, 1 to 4 sound and
            // share, 11 to 19 cache and playback.
            case 6: {   // track info
                // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                // start the lookup behind the progress dialog.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Each sound kind first needs the system write-settings grant, then storage
            // permission; both steps carry the kind code and position so the chain can resume
            // after each answer.
            case 1:     // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:     // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:     // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares plain text through ACTION_SEND; an empty description falls back to the app
            // name in the listening_to format.
            case 4: {   // share
                if (shareAllowed) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, shareIconIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(Radio124989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }

            // Only downloadable, non-live items. A play intent for this position, with playlist
            // id, manager prefix, title and a PendingIntent that reloads this playlist file, is
            // wrapped in a PendingIntent passed to the cache service as its autoplay intent. Each
            // PendingIntent gets a fresh IdGenerator request code, since the platform matches
            // PendingIntents without looking at extras.
            case 11: {  // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio124989_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio124989_PlaylistManager.createLoadIntent(this, "Radio124989_playlist.json");
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // travels as a DOWNLOAD intent, which starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                            intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12: {  // queue download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Missing, non-downloadable and live items are skipped; the rest are queued
                    // directly or through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem == null || audioItem.isDownloadable() == false || audioItem.type.isLiveStream()) {
                        break;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            case 13: {  // cancel download
                // Cancelling needs the bound cache service; without one nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both group ids play the row through playTrack.
            case 14:
            case 15:    // play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {  // pause
                if (this.audioService != null) {
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist.
                    boolean sameAs = this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position);
                    if (sameAs) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {  // stop
                if (this.audioService != null) {
                    boolean sameAs = this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position);
                    if (sameAs) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {  // reset progress
                // The stored value for the row's uri is set to 0; if the row is the track playing,
                // playback stops first. The list redraws whenever something was done, and nothing
                // is done without a cache service when the row is not playing.
                if (this.audioService != null && this.playlist != null) {
                    boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (sameAs) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(position), 0);
                        }
                        sameAs = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getUri(position), 0);
                        sameAs = true;
                    } else {
                        sameAs = false;
                    }
                    if (sameAs) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {  // delete download
                // A bound cache service deletes directly; otherwise a DELETE intent starts it with
                // the uri.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up views and restores dialog and status state, then chooses the playlist source: an
        // expandable playlist is loaded from the manager's file, a fixed one is built at once from
        // resource arrays, and while the manager is already loading the activity waits for its
        // broadcast.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124989_activity_title);

        // With NO_ID the inflated layout keeps the id from its own XML; an inflation that yields
        // nothing hides the stub.
        ViewStub radioStub = (ViewStub)findViewById(R.id.music_controls);
        if (radioStub != null) {
            radioStub.setLayoutResource(R.layout.radio_controls);
            radioStub.setInflatedId(View.NO_ID);
            View inflated = radioStub.inflate();
            if (inflated == null) {
                radioStub.setVisibility(View.GONE);
            }
        }

        // Each button field is filled by lookup if still null and wired to onClick.
        ImageButton play = playButton;
        if (play == null) {
            playButton = play =  (ImageButton)findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        ImageButton pause = pauseButton;
        if (pause == null) {
            pauseButton = pause = (ImageButton)findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }
        ImageButton stop = stopButton;
        if (stop == null) {
            stopButton = stop = (ImageButton)findViewById(R.id.stop);
        }
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconIndex == -1) {
            shareIconIndex = AppInfo.getNameId(this);
        }

        boolean trackInfoPending;
        Intent intent;

        // After recreation the dialog contents, spinner flags and status text come back from the
        // bundle; a saved pendingItem means a lookup was in progress, which counts as track info
        // pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null) {
            // The launching intent can ask for a track to start once service and playlist are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index can trigger autoplay from here; track 0 autoplay
        // stays off.
        autoPlayPending = false;

        // With no load running, an expandable playlist is read from its saved file with a maximum
        // age of 86400000 ms (24 hours), or 0 while track info is shown or pending; otherwise the
        // playlist is built from the resource arrays and shown at once.
        if (Radio124989_PlaylistManager.isLoading(this) == false) {
            // Load the playlist asynchronously
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124989_track_types, R.array.Radio124989_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (showingTrackInfo == false && trackInfoPending == false) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio124989.this);
                expander.folder = "Radio124989/radio_playlist_505860_260045_124989";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Radio124989.this, R.array.Radio124989_track_files, R.array.Radio124989_track_titles, R.array.Radio124989_track_descriptions, R.array.Radio124989_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // startPlaylistExpand gives its playlist the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // return to the activity while loading
            if (savedInstanceState == null) {
                // A fresh start during a load recomputes the flags; after recreation they were
                // restored from the bundle above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124989_track_types, R.array.Radio124989_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is requested if the manager is still expanding; it starts when the menu
            // exists.
            if (Radio124989_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar text colour is known yet, so applyTheme resolves one from the theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields; OK and cancel both clear showingTrackInfo
            // so the dialog is not reopened after recreation.
            case 2:     // show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button)
                            {
                                Radio124989.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                Radio124989.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:     // getting track info
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling cancels the running lookup, clears its state and removes the dialog;
                // with no task running, cancel changes nothing here.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the menu from options menu XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when visible, and removed
        // otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded; a spinner requested before the menu
        // existed starts now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and the service reference dropped, so anything posted
        // later sees no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // handle item selection
        boolean fromOptionsMenu = true;
        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode repeatMode;

        // fromOptionsMenu stays true for items handled fully here; false hands the item to the
        // base class, and its false result is returned.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (itemId == R.id.refresh) {
            // The scroll position and playback state are saved before the playlist is expanded
            // again.
            savePlaybackState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                fromOptionsMenu = false;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                fromOptionsMenu = false;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                fromOptionsMenu = false;
            }

        } else if (itemId == R.id.share) {
            String description = "";
            // While the service has a track, its now-playing text (unless empty or the no-track
            // text) plus a remote item's uri form the description; otherwise the local current
            // item is described, and an empty result falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                final boolean hasTitle = title != null && title.length() > 0;
                final String noTrack = getString(R.string.no_track);
                final boolean noTrackPlaying = hasTitle && title.equals(noTrack);
                if (hasTitle && noTrackPlaying == false) {
                    description = getString(R.string.listening_to, title);
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                boolean isStream = audioItem != null && audioItem.isRemote();
                if (isStream) {
                    if (description.length() > 0) { description += " "; }
                    description += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, shareIconIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            this.startActivity(intent);

        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items also go on to the base class after the mode is set.
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(playlistMode, null);
            fromOptionsMenu = false;

        } else if (itemId == R.id.shuffle_mode_on) {
            playlistMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(playlistMode, null);
            fromOptionsMenu = false;

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else {
            fromOptionsMenu = false;
        }

        if (fromOptionsMenu == false) {
            if (super.onOptionsItemSelected(menuItem) == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position and playback state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Runs before each showing of the info dialog: the title shows, or a no-title string, and
        // each of artist, album, year, stream info and description shows its heading, divider and
        // value only when non-empty.
        if (dialogId == 2) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String liveTitle = infoTitle;
                    boolean hasTitle = liveTitle != null && liveTitle.length() > 0;
                    titleText.setText(hasTitle ? liveTitle : getString(R.string.track_has_no_title));
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = infoArtist != null && infoArtist.length() > 0;
                if (hasArtist) {
                    if (artistTitle != null) { artistTitle.setVisibility(View.VISIBLE); }
                    if (artistDivider != null) { artistDivider.setVisibility(View.VISIBLE); }
                    if (artistValue != null) {
                        artistValue.setText(infoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) { artistTitle.setVisibility(View.GONE); }
                    if (artistDivider != null) { artistDivider.setVisibility(View.GONE); }
                    if (artistValue != null) { artistValue.setVisibility(View.GONE); }
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = infoAlbum != null && infoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumTitle != null) { albumTitle.setVisibility(View.VISIBLE); }
                    if (albumDivider != null) { albumDivider.setVisibility(View.VISIBLE); }
                    if (albumValue != null) {
                        albumValue.setText(infoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) { albumTitle.setVisibility(View.GONE); }
                    if (albumDivider != null) { albumDivider.setVisibility(View.GONE); }
                    if (albumValue != null) { albumValue.setVisibility(View.GONE); }
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = infoYear != null && infoYear.length() > 0;
                if (hasYear) {
                    if (yearTitle != null) { yearTitle.setVisibility(View.VISIBLE); }
                    if (yearDivider != null) { yearDivider.setVisibility(View.VISIBLE); }
                    if (yearValue != null) {
                        yearValue.setText(infoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) { yearTitle.setVisibility(View.GONE); }
                    if (yearDivider != null) { yearDivider.setVisibility(View.GONE); }
                    if (yearValue != null) { yearValue.setVisibility(View.GONE); }
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = infoShoutcast != null && infoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastTitle != null) { shoutcastTitle.setVisibility(View.VISIBLE); }
                    if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.VISIBLE); }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(infoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) { shoutcastTitle.setVisibility(View.GONE); }
                    if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.GONE); }
                    if (shoutcastValue != null) { shoutcastValue.setVisibility(View.GONE); }
                }

                View descTitle = trackInfoView.findViewById(R.id.description_heading);
                View descDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDesc = infoDescription != null && infoDescription.length() > 0;
                if (hasDesc) {
                    if (descTitle != null) { descTitle.setVisibility(View.VISIBLE); }
                    if (descDivider != null) { descDivider.setVisibility(View.VISIBLE); }
                    if (descValue != null) {
                        descValue.setText(infoDescription);
                        descValue.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio124989.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descTitle != null) { descTitle.setVisibility(View.GONE); }
                    if (descDivider != null) { descDivider.setVisibility(View.GONE); }
                    if (descValue != null) { descValue.setVisibility(View.GONE); }
                }
            }

        } else if (dialogId == 3) {
            // Starts the lookup for pendingItem. Live streams query stream info unless the uri
            // matches lastBadHtml; assets are opened as descriptors under the playlist folder;
            // other items are read by uri. The stream listener answers through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.TrackLoadListener streamInfoTaskHelper = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info)
                            {
                                Radio124989.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamInfoTaskHelper);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback fileInfoTaskHelper = new Radio124989TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileInfoTaskHelper);
                        this.trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // A non-empty folder is joined to the uri: folder "F" and uri "a.mp3"
                            // open "F/a.mp3"; an empty folder leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : "Radio124989/radio_playlist_505860_260045_124989";
                            if (folder != null && "".equals(folder) == false) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // the asset could not be opened, show what the playlist knows
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(fileInfoTaskHelper);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed at once and a toast says so.
                // It is posted because this runs inside dialog preparation.
                if (handler != null) {
                    handler.post(new Radio124989UnableToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from requestSoundPermission; on a grant the sound is set for the
        // stored track index. The pending request is cleared afterwards in every case, other codes
        // included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's last status decides: EXPANDED expands again,
        // SAVED reloads the file with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // We need to check the status of the last 'save'
            PlaylistStatus state = Radio124989_PlaylistManager.readStatus(Radio124989.this);

            if (state == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();

            } else if (state == PlaylistStatus.SAVED) {
                long expirationMillis = 86400000L; // 24 hours
                startPlaylistLoad(expirationMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping state; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the lookup, dialog contents and flags under the keys onCreate reads back; the live
        // scroll offset is captured only while the dialog is showing.
        if (pendingItem != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingItem); }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // bind to Service
        playerType = PodcastPreferences.getPlayerType(Radio124989.this);
        // The bind intent carries the START action and player type; serviceStarting prevents a
        // second bind until onStop or the connection settles it.
        if (serviceBound == false) {
            if (serviceStarting == false) {
                serviceStarting = true;
                Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, Radio124989.this, AudioService.class);
                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
            // The cache connection selects this screen's caches and starts the first sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { broadcastManager.registerReceiver(audioServiceReceiver, audioFilter); }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio124989.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Update status of controls overlaying recyclerView
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saved asynchronously by the manager, unless a save is already running.
        if (playlistExpandable && Radio124989_PlaylistManager.isSaving(this) == false) {
            savePlaylist(); // ... asynchronously
        }

        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; later handlers look them up again when needed.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
    {
        // -1 means no toolbar colour; otherwise the control bar takes it, and applyTheme recolours
        // icons and text either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; a tap plays the row.
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id the action that
        // onContextItemSelected decodes; the ringtone entry also needs telephony.
        if (playlist == null || playlist.isValidIndex(position) == false) { return; }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView()
    {
        // Inflate the layout.
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    //
    // Private methods...
    //

    private SharedPreferences getPreferences2()
    {
        // A named file, unlike getPreferences used by savePlaybackState, which is tied to this
        // activity's class name.
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    private static Playlist.RepeatMode repeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Shuffle mode comes from the local playlist, else the service, else SEQUENTIAL; a
        // playlist whose shuffleMode is null yields null.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * when the service plays the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist filePlaylist = audioService.getPlaylist();
            if (filePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the local one, the new list's
                // current index is chosen from what the service plays.
                if (filePlaylist.matches(playlist) == false) {
                    // A service playing another playlist keeps its playlist, and this method
                    // returns without replacing it.
                    if (filePlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise that item is searched in the new list, first as an item and then
                    // by uri. Example: index 3 holding another item while the played track sits at
                    // 5 in the new list gives index 5; -1 leaves the new list's index alone.
                    int currentIndex = filePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            AudioItem.areSame(
                                    filePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        // try to find the same track in the new playlist
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied so savePlaybackState stores the real player state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service that had no playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row (0 when none) and the playlist's player state and current
     * index in this activity's private preferences; refreshAdapter reads listIndex back to restore
     * the scroll.
     */
    private void savePlaybackState()
    {
        // Save the current scroller position so it can be restored on rotate or exit
        LinearLayoutManager lm = layoutManager;
        if (lm != null) {
            int scrollPosition = lm.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) { scrollPosition = 0; }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and holds a playlist isSameAs the local one; most
        // control updates depend on this.
        return (audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    //--------------------------------------------------------------------------------------------

    private void showRefreshProgress()
    {
        // Without a menu item yet, progressActive records the request so onCreateOptionsMenu
        // starts the spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    //--------------------------------------------------------------------------------------------

    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Updates the track title, the current time and the play/pause buttons
     * when the service plays this activity's playlist.
     * @see #setCurrentTimeText(String)
     */
    private void updateNowPlaying()
    {
        // The title is set only when titleView is null, that is on first show or after playTrack
        // or onStop cleared it; while playing, progressUpdater is started after 1000 ms.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //------------------------------------------------------------------------------------

    private void savePlaylist()
    {
        // The playlist is handed over through setCurrentPlaylist, since only the file name travels
        // in the intent; the manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.SAVE", null, this, Radio124989_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124989_playlist.json");
        Radio124989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //--------------------------------------------------------------------------------------------

    private void setCurrentTimeText(String time)
    {
        // The time view is looked up on first use or after onStop; a missing view leaves the text
        // unset.
        TextView curTime = currentTimeView;
        if (curTime == null) {
            currentTimeView = curTime = (TextView)findViewById(R.id.time_current);
        }
        if (curTime != null) {
            curTime.setText(time);
        }
    }

    //--------------------------------------------------------------------------------------------

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // checks still see the latest title.
        statusText = title;
        TextView title2 = titleView;
        if (title2 == null) {
            titleView = title2 = (TextView)findViewById(R.id.track_title);
        }
        if (title2 != null) {
            title2.setText(title);
        }
    }

    //--------------------------------------------------------------------------------------------

    private void showToast(String msg)
    {
        // Empty or null messages are skipped; one Toast is reused.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //-----------------------------------------------------------------------------------------

    private void applyTheme(int toolbarTextColor)
    {
        // colorOverride tints the play, pause and stop icons and colours the title and time text;
        // colorTint takes the theme's accent colour, with colorOverride as the fallback argument.
        int toolbarTheme;
        // Without a given text color, take the primary text color of the toolbar theme
        if (toolbarTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int fontColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                colorOverride = fontColor;
            }
        } else {
            colorOverride = toolbarTextColor;
        }

        colorTint = colorOverride;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorTint = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), colorOverride);
        }

        ImageView playPauseImg = (ImageView)findViewById(R.id.play);
        if (playPauseImg != null) {
            playPauseImg.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
        playPauseImg = (ImageView)findViewById(R.id.pause);
        if (playPauseImg != null) {
            playPauseImg.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorOverride);
        }
        trackTitle = (TextView)findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorOverride);
        }

        ImageView stopImg = (ImageView)findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    //-----------------------------------------------------------------------------------------

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //-----------------------------------------------------------------------------------------

    private String getSoundTypeName(int type)
    {
        // Only the three RingtoneManager types are valid; any other throws
        // IllegalArgumentException.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    //-----------------------------------------------------------------------------------------

    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        // Needs mounted external storage, a valid position and a non-live item, then starts
        // SetRingtoneService with the item, folder and type; ringtones also need telephony,
        // notification and alarm sounds do not. Each failure shows a toast, most naming the sound
        // kind.
        AudioItem item = null;
        final Context context = this;

        if ("mounted".equals(Environment.getExternalStorageState()) == false) {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(context, SetRingtoneService.class);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);            // Audio to use
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // Assets directory
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);  // Ringtone, notification or alarm
                    context.startService(intent);
                } else {
                    Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    //-----------------------------------------------------------------------------------------

    private void playTrack(int position)
    {
        // The local index moves first, even if nothing can play. With an adapter item and a
        // service, the service gets this playlist and a play intent for the position.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // update the playlist and state in the service
        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        PlaylistAdapter adapter = (PlaylistAdapter)oldAdapter;
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio124989.this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling titleView makes updateNowPlaying set the title again from the service.
            titleView = null;
            // When not yet bound, the play intent also binds, and onServiceConnected refreshes the
            // controls.
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    //------------------------------------------------------------------------------------

    private void startPlaylistExpand()
    {
        // Start a second service to download the playlist...
        // ... the current playlist will be available while this is running.

        final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio124989.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio124989_PlaylistManager.class);

        // A playlist with the same folder, modes and id as onCreate's, but no tracks added, is set
        // in the manager first; the resource array ids tell the manager which tracks to expand.
        Playlist.PlaylistExpander exClass = new Playlist.PlaylistExpander(this);
        exClass.folder = "Radio124989/radio_playlist_505860_260045_124989";
        exClass.expandMode = Playlist.ExpandMode.AUTOMATIC;
        exClass.shuffleMode = getPlaylistMode();
        exClass.repeatMode = Playlist.RepeatMode.OFF;
        exClass.id = getClass().getName();
        Radio124989_PlaylistManager.setCurrentPlaylist(exClass.build());

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124989_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124989_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124989_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124989_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124989_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as a PLAYLIST_EXPANDED broadcast
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING collapses it.
        showRefreshProgress();
    }

    //-----------------------------------------------------------------------------------------

    private void refreshAdapter()
    {
        // Creates the adapter on first use, with this activity as item-click and context-menu
        // listener, or gives the existing one the current playlist; then restores the saved scroll
        // position and runs any pending autoplay.
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, Radio124989.this, playlist, R.layout.audio_list_row_radio124989);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroller position for the adapter
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int scrollPosition = sharedPrefs.getInt("listIndex", 0);
            LinearLayoutManager lm = layoutManager;
            if (lm != null) {
                lm.scrollToPosition(scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts a track only if the service is stopped, or paused on another
                // list, so it does not interrupt playback in progress.
                if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service was busy and it did not
                // play.
                autoPlayTrack = -1;
            } else if (autoPlayPending == false) {
                // Without a requested track or pending autoplay, autoPlayPending is left as it is.
                return;
            } else { // handle autoplay
                final boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
}

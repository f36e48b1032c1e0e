/*
 * An Android screen that lists audio tracks, controls a bound playback service through start
 * intents, and keeps a bound cache service's per-track states in line with the files on disk. At
 * creation the playlist is either built straight from resource arrays or requested from a playlist
 * manager service, which answers with local broadcasts that replace the playlist field and hand it
 * to the player. onStart binds the playback and cache services and registers the broadcast
 * receivers, and onStop saves, cancels the background sync, unbinds and unregisters them, so both
 * services and receivers exist only between those two calls. The playlist, audioService and
 * cacheService fields are shared by the UI callbacks, the receivers and the background
 * CacheSyncTask, and most paths check them for null first. The context menu opens a track info
 * dialog, starts a ringtone, notification or alarm setting behind a two-step permission flow,
 * shares a track, or starts, cancels and deletes downloads.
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
 * The activity registers itself as the click listener for the play, pause and stop buttons, and as
 * the item-click and context-menu listener of the PlaylistAdapter it creates in updateAdapter, so
 * one instance receives every control and row event for this screen.
 */
public class Radio125450
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener{
    // Reconciles the cache state of every playlist track with the files on disk and the player state
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Runs on a background thread and returns a Boolean saying whether any cache entry was
         * changed; onPostExecute uses it to decide whether the list must be redrawn. With a bound
         * playback service it also writes play states and re-queues downloads; without one it only
         * checks stored downloads against the files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false unless a cache entry is written below, so an unchanged cache skips the
            // adapter refresh in onPostExecute.
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and the task reports
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int count;
                if (owner.audioService != null) {
                    // The service's current item is compared only when the service holds this same
                    // playlist; otherwise an empty item is used, so isCurrent is false for every
                    // row and no row gets a playing or paused state.
                    boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = owner.playlist.size();
                    // isCancelled is checked before each track, so the cancel(true) issued from
                    // onStop ends the scan at the next row instead of finishing the whole list.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = owner.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Tracks without a cache entry skip the reconciliation, but may still
                            // receive a play state in the block further down.
                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // An entry flagged as downloaded whose file can no longer be found
                                // is flagged as not downloaded. Example: with caching disabled in
                                // CacheSettings, useCache is false, fileExists is false, and every
                                // downloaded entry in the list is reset.
                                if (cacheItem.downloaded) {
                                    boolean fileExists;
                                    // The file counts as present only when caching is enabled, the
                                    // entry has a non-empty stored path, and the path resolved by
                                    // the cache service exists on disk.
                                    if (!useCache || owner.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !(new File(owner.cacheService.getPath(cacheItem.path))).exists()) {
                                        fileExists = false;
                                    } else {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    if (!useCache || owner.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !(new File(owner.cacheService.getPath(cacheItem.path))).exists()) {
                                        fileExists = false;
                                    } else {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry is queued again with the
                                // cache service, but only for downloadable items that are not live
                                // streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrent) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // state as it is. This runs even when the track has no cache entry
                            // yet.
                            if (sameList && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    AudioCacheService service = owner.cacheService;
                                    CacheItem.CacheState playState;
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                    service.setStatus(url, playState);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file checks run; play states
                    // and auto-download are left untouched because there is no current item to
                    // compare with.
                    count = owner.playlist.size();
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem audioItem = owner.playlist.getItem(k);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists;
                                    if (!useCache || owner.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !(new File(owner.cacheService.getPath(cacheItem.path))).exists()) {
                                        fileExists = false;
                                    } else {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    if (!useCache || owner.cacheService == null || cacheItem.path == null || cacheItem.path.length() <= 0 || !(new File(owner.cacheService.getPath(cacheItem.path))).exists()) {
                                        fileExists = false;
                                    } else {
                                        fileExists = true;
                                    }
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask hands results over as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // Runs on the main thread. The redraw happens only for a task that was not cancelled,
            // that changed something, and while the list view exists.
            if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Must be set by the caller before execute; the task reads its playlist and service fields
         * from the background thread.
         */
        Radio125450 owner;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Listens to the playback service's local broadcasts and updates the controls. Every broadcast
     * is ignored while the service is holding a different playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist must not move this screen's seek bar,
            // title or buttons.
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch(AudioService.PlaybackState.valueOf(state)){
                    // Stopped resets the seek bar and time to 0:00, shows the play button, and
                    // stops the blinking time text, forcing it visible because blinking may have
                    // stopped while it was hidden. A title other than the "no track" text is
                    // cleared.
                    case Stopped:
                        if(null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(null != textBlinker && null != currentTimeView) {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and makes the elapsed time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(null != textBlinker) {
                            textBlinker.start();
                        }
                        break;
                    // While a track is being prepared its now-playing text becomes the title, the
                    // pause button shows, and position and time start again from zero.
                    case Preparing:
                        if(null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(null != textBlinker && null != currentTimeView) {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi refreshes title and time and schedules progressUpdater,
                    // which keeps the time moving while playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(null != textBlinker && null != currentTimeView) {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn, since row appearance depends on the
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which shows 0:00. Without a seek bar only
                // the time text is updated.
                if(null != seekBar) {
                    int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as the "no track" string. A non-empty text that arrives
                // while the service is stopped and a real title is on screen blanks the title
                // instead. Example: stopped with title "Rain" and text "Rain" gives an empty
                // title.
                if((null == text || text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if(null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                        && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                // A playback error message takes the place of the track title; a broadcast without
                // a message changes nothing.
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if(null != text) {
                   setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two results of SetRingtoneService; both actions are recognised
     * and neither shows any feedback.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown
            } else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the player takes the new list
                // only if it holds no playlist or holds this screen's current one, so a player
                // busy with another screen's list is left alone.
                int updatePlaylistCount = 0;
                if(null != audioService &&
                        (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist))) {
                    updatePlaylistCount = 1;
                }

                // Repeat is reset to OFF on each load, while shuffle keeps the mode of the
                // playlist being replaced, or the service's or SEQUENTIAL when there is none.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is read from the manager's static current playlist, not from the
                // broadcast. If it is null the screen keeps its list but the cache sync still
                // runs.
                final Playlist radioPlaylist = Radio125450_PlaylistManager.getCurrentPlaylist();
                if (radioPlaylist != null) {
                    playlist = radioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's playlist is reconciled before the adapter is given the new
                    // list, so the current index carried over from the player is set when rows are
                    // bound.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The loaded list, with its new modes and current index, is written back
                    // through the manager.
                    savePlaylist();
                    if(updatePlaylistCount != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        boolean isPlaying = isPlayingThisPlaylist();
                        if (isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (textBlinker != null) {
                                textBlinker.start();
                            }
                        }
                    }
                }
                // A new sync task is started for the new list; refreshTask keeps only the most
                // recent one, and that is the one onStop cancels.
                refreshTask = new CacheSyncTask();
                refreshTask.owner = Radio125450.this;
                refreshTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from resources; the answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner is stopped.
                int updatePlaylistCount = 0;
                if(null != audioService &&
                        (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist))) {
                    updatePlaylistCount = 1;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist radioPlaylist = Radio125450_PlaylistManager.getCurrentPlaylist();
                if (radioPlaylist != null) {
                    playlist = radioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(updatePlaylistCount != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                refreshTask = new CacheSyncTask();
                refreshTask.owner = Radio125450.this;
                refreshTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The manager's status extra is read as a PlaylistStatus name; valueOf throws if
                // it names no constant.
                String statusText = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if(null != statusText) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only a failed expansion needs handling: its spinner would otherwise keep
                    // running. Save and load errors are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * Dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_ID = 3;
    /**
     * Request code for the system write-settings screen; its result arrives in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * Runtime permission request codes, also used to select the sound type. Their values match the
     * context menu group ids 1 to 3 for ringtone, notification and alarm.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;

    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks whether this screen's parent can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    /**
     * On connect it stores the service, refreshes the controls, shares the playlist with the
     * service, and starts any auto-play that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service returns a binder that holds a reference to the service object, so the
            // activity calls its methods directly in the same process.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            boolean isPlaying = isPlayingThisPlaylist();
            // A service already paused on this playlist resumes the blinking time, since no new
            // Paused broadcast will arrive.
            if (audioService != null && isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (textBlinker != null) {
                    textBlinker.start();
                }
            }

            // A service with no or an empty playlist is given this screen's list without
            // auto-start. If it already holds the same playlist, its instance replaces the local
            // one and goes into the adapter, so index and state come from the player.
            if(null != playlist && null != audioService) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if(null == oldPlaylist || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if(playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(null != adapter) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // A track requested by the starting intent wins over the generic auto-play of
                // track 0. Both requests are cleared so they run once.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    }; // playbackConnection

    /**
     * True while a bind request is outstanding, so onStart does not ask twice before the
     * connection reports; onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Connects the cache service, picks this screen's cache files, and starts a CacheSyncTask once
     * the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder theBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) theBinder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's cache file merged into it;
            // the sync task then works on the merged entries.
            cacheService.selectCache("audio_cache.dat");

            // Merge audio cache with Radio125450 cache
            cacheService.mergeCache("Radio125450_cache.dat");
            // The cache entries are then checked against the files and the player.
            refreshTask = new CacheSyncTask();
            refreshTask.owner = Radio125450.this;
            refreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Unbinding is cleared together with the pending loader request.
            pendingRequest = null;
        }
    }; // cacheConnection

    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PlaylistLoader pendingRequest;

    /**
     * The toolbar refresh item. It is null before the menu exists or when the refresh action was
     * removed, in which case startRefreshSpinner only records the request in refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * A spinner start that is waiting for the menu; onCreateOptionsMenu starts it, and it survives
     * rotation through the saved state.
     */
    private boolean refreshSpinning;

    /**
     * The inflated content of the info dialog, kept for onPrepareDialog to fill and for
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The text shown in the info dialog and its scroll position. They are saved and restored with
     * the instance state so the dialog can be rebuilt after rotation without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is meant to be open; OK and cancel clear it, and onPrepareDialog
     * only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is saved as a parcelable, and a restored one makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; canceling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream's uri by isNewHtml to decide whether stream info is fetched again. It
     * is volatile because lookups finish on other threads.
     */
    volatile String lastHtml;

    /**
     * When set, track 0 is played once both the service and the playlist exist, either on connect
     * or in updateAdapter.
     */
    private boolean autoPlayPending;

    /**
     * Whether the track resources describe a playlist that must be expanded by the manager service
     * rather than built in place. It drives the refresh action, saving in onStop and re-syncing in
     * onRestart.
     */
    private boolean playlistExpandable;

    private int rotation = -1;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SeekBar seekBar;

    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists.
     */
    private boolean needsRefreshAction;

    /**
     * The sound type and row waiting for a permission answer; -1 in both means nothing is waiting.
     * They survive the trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Which share and sound items the context and options menus offer.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private CacheSyncTask refreshTask;

    /**
     * Row to auto-play from the starting intent's AutoPlayTrack extra; -1 means none. It is
     * cleared after use so it plays once.
     */
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so lookup callbacks running
     * elsewhere can post UI work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each tick flips the elapsed-time text between visible and invisible, so a paused track's
     * time blinks; callers that stop it set the text visible again.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The last text given to setTrackTitle. It is saved with the instance state and compared with
     * the "no track" string to tell a real title from the placeholder.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single toast is reused by showToast so rapid changes replace the text instead of queueing
     * messages.
     */
    private Toast toast = null;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The color used to tint the control icons and texts; applyToolbarColor replaces this starting
     * value.
     */
    private int themeColor = -536870913;
    /**
     * -1 means not filled yet; onCreate sets it from AppInfo.getNameId, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored. Any other tap plays
     * that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, so onContextItemSelected can
     * recover both. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone can only be set on a device with phone hardware, see hasPhone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the system write-settings screen returns. If the permission is now granted, the
     * stored sound request continues with the storage permission step; otherwise it is dropped.
     * Example: ringtone on row 5 stores (1, 5), and a granted return calls
     * requestRingtonePermission(1, 5).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CHANGE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service this playlist and asks it to play the
     * current row. Pause and stop go to the service. Previous and next use the service only if it
     * holds this playlist; otherwise they just move the playlist's current row and redraw.
     */
    @Override
    public void onClick(View view) {
        if(null != view) {
            int id = view.getId();
            if (id == R.id.play) { // Play or resume
                if (null != audioService) { // Resume
                    // The service takes the playlist before the play intent so the track index in
                    // the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) { // Pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) { // Stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) { // Previous
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) { // No service providing previous
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) { // Next
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) { // No service providing next
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) { // Toggle shuffle mode
                // Shuffle flips between SEQUENTIAL and SHUFFLE; any other mode counts as not
                // sequential and turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                String msg;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);
            } else if (id == R.id.indicator_repeat) { // Toggle repeat mode
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or mode counting as OFF, so the first tap always gives ONE_TRACK in
                // that case.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String msg;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 6 and 1 to 4 come from
     * onCreateItemContextMenu; groups 11 to 19 handle downloads and direct playback. Unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6: // Track info
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                // Setting a sound takes two permissions in order: writing system settings first,
                // then storage. Without the first, the request is parked until the settings screen
                // returns in onActivityResult.
                case 1: // Ringtone
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(ALARM_SOUND_PERMISSIONS_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_REQUEST, position);
                        }
                    }
                    break;
                case 4: // Share track
                    if(shareAllowed) {
                        Intent share = null;
                        if(null != playlist) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(null != audioItem) {
                                // The share intent carries plain text built from the track; a
                                // missing item or playlist shows an error and nothing is shared.
                                String text = buildShareText(audioItem);
                                if(0 == text.length()) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if(null != share) {
                            startActivity(share);
                        }
                    }
                    break;
                // Download a track and play it afterwards. A play intent for this row and playlist
                // is wrapped in a PendingIntent and passed with the download request. Live streams
                // and items that cannot be downloaded are skipped.
                case 11: { // Play after download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each request gets a new request code, because PendingIntents whose
                            // intents differ only in extras would otherwise be the same object and
                            // later requests would reuse the first one.
                            int requestCode = IdGenerator.next();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playServiceIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                            playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                            playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                            if(null != audioPlaylist) {
                                playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125450_PlaylistManager.getPrefix());
                            if (null != title && !title.isEmpty()) {
                                playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                            }
                            // A pending load intent for the saved playlist file is attached to the
                            // play intent as an extra.
                            Intent loadPlaylistIntent = Radio125450_PlaylistManager.createLoadIntent(this, "Radio125450_playlist.json");
                            PendingIntent pendingAudioPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", pendingAudioPlaylist);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                            if (null != autoPlayIntent) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to the cache service as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (null != cacheService) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
                // Plain download without playback, through the bound service or a DOWNLOAD intent,
                // again only for downloadable non-stream items.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service; without one nothing happens and the
                // selection is still reported as handled.
                case 13: // Cancel download
                    if (null != playlist && null != cacheService) {
                        AudioItem track = playlist.getItem(position);
                        if (null != track) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (null != audioService && null != playlist) {
                        // Pause and stop act only when the service holds this playlist and the
                        // position is the current track. Otherwise the case falls through to the final
                        // return true.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case 17: // Stop
                    if (null != audioService && null != playlist) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                // Resetting progress writes 0 as the row's stored value in the cache service. If
                // the row is the service's current track, playback is stopped first.
                case 18: // Reset progress
                    if (null != audioService && null != playlist) {
                        boolean update = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            // When the track belongs to the service's playlist, the player is
                            // stopped and released and the stored progress cleared.
                            audioService.stopPlayback();
                            if (null != cacheService) {
                                cacheService.setItemValue(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (null != cacheService) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            if (null != cacheService) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist: through
     * the manager service for expandable playlists, or built at once from resource arrays.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125450_activity_title);

        // The controls layout is inflated into the stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(null == inflated) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(null != playButton) {
            playButton.setOnClickListener(this);
        }

        if(null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if(null == stopButton) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // The list view is expected to exist; later code such as playTrack and the receivers reads
        // its adapter without checking it.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = AppInfo.getNameId(this);
        }

        boolean restored = false;
        // Restores the info dialog text, a pending lookup, the title and the refresh-menu flags
        // kept by onSaveInstanceState.
        if(null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(null != statusText) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if(null != startingIntent) {
            // AutoPlayTrack defaults to -1, meaning no track is started automatically.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, for example after a rotation, the result will arrive
        // by broadcast and no second request is sent.
        if (!Radio125450_PlaylistManager.isLoading(this)) {
            // We only do the expansion here if the PlaylistManager is not already loading
            boolean expandable = Playlist.isExpandable(this, R.array.Radio125450_track_types, R.array.Radio125450_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needsRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; a restored info lookup or an open
                // info dialog passes 0 instead.
                long maxAge = 86400000L; // Valid for 1 day
                if (showingTrackInfo || restored) {
                    maxAge = 0L; // Not valid
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built here from the file, title,
                // description and type arrays, with the same folder, modes and id that
                // expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio125450/radio_playlist_505860_260045_125450";

                expander = expander.addTracks(this, R.array.Radio125450_track_files, R.array.Radio125450_track_titles,
                        R.array.Radio125450_track_descriptions, R.array.Radio125450_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // On a first start during loading, the expandable and refresh flags are computed
            // again; after rotation they came from the saved state.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio125450_track_types, R.array.Radio125450_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Radio125450_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display ) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the info dialog and the progress dialog shown while track info is fetched; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent and kept so onPrepareDialog can fill it
                // each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // The progress dialog is indeterminate; canceling it cancels the lookup task and
            // clears the pending item.
            case TRACK_INFO_PROGRESS_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next request create a fresh one, so
                            // onPrepareDialog starts a new lookup.
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                return progress;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(null != item) {
                     item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                     item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needsRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference so no late callback touches
     * it.
     */
    @Override
    protected void onDestroy() {
        if(null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; those not marked processed are passed to the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share:
                Intent share = null;
                String text = "";
                // Share text prefers the playing service's now-playing text, plus the uri for
                // remote items. Otherwise it uses the playlist's current row, and as a last resort
                // the app name. Example: title "Rain" on a remote stream gives the "listening to"
                // text followed by a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (0 == text.length()) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                processed = true;
                break;
            // The shuffle items leave processed false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (null != audioService) { // Stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }
        if(!processed) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Called before each showing of a dialog. The info dialog is filled from the trackInfo fields;
     * the progress dialog starts the lookup.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when it has text; heading, divider and value are hidden
        // together otherwise.
        if(id == TRACK_INFO_DIALOG_ID && showingTrackInfo && null != trackInfoView) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(null != titleTextView) {
                titleTextView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(null != trackInfoArtist && trackInfoArtist.length() > 0) {
                if(null != artistHeading) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(null != artistLine) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(null != artistTextView) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(null != artistHeading) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(null != artistLine) {
                    artistLine.setVisibility(View.GONE);
                }
                if(null != artistTextView) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                if(null != albumHeading) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(null != albumLine) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(null != albumTextView) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(null != albumHeading) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(null != albumLine) {
                    albumLine.setVisibility(View.GONE);
                }
                if(null != albumTextView) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(null != trackInfoYear && trackInfoYear.length() > 0) {
                if(null != yearHeading) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(null != yearLine) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(null != yearTextView) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(null != yearHeading) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(null != yearLine) {
                    yearLine.setVisibility(View.GONE);
                }
                if(null != yearTextView) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // ShoutCast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                if(null != shoutcastHeading) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if(null != shoutcastTextView) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(null != shoutcastHeading) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(null != shoutcastLine) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if(null != shoutcastTextView) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            // Description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(null != trackInfoDescription && trackInfoDescription.length() > 0) {
                if(null != descriptionHeading) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(null != descriptionLine) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(null != descriptionTextView) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout via post, since scrolling
                    // before the text is measured would be clamped.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(null != scrollView) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(null != descriptionHeading) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(null != descriptionLine) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if(null != descriptionTextView) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == TRACK_INFO_PROGRESS_ID) {
            // Starts the info lookup for pendingItem. Live streams fetch stream info unless the
            // uri equals lastHtml; bundled assets are opened from the assets folder; anything else
            // is read by uri. Each path ends by closing the progress dialog and showing a result
            // or an error.
            final AudioItem item = pendingItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    final String streamUri = item.uri;
                    if (isNewHtml(streamUri)) {
                        pendingItem = item;
                        StreamInfoTask.TrackLoadListener streamListener
                                = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{streamUri});
                    } else {
                        // If this for the same stream as before, we just show the same info
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }
                pendingItem = item;
                // The callback may run off the main thread, so dialog and field updates are posted
                // to mainHandler. A null info shows an error toast instead of the dialog.
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (null != mainHandler) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_ID);
                                    if (null != info) {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    } else {
                                        Toast.makeText(Radio125450.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        // Asset paths are relative to the playlist folder, or to the fixed folder
                        // when there is no playlist. Example: uri "a.mp3" becomes folder +
                        // "/a.mp3"; an empty folder leaves the uri unchanged.
                        String folder = playlist != null ? playlist.folder : "Radio125450/radio_playlist_505860_260045_125450";
                        if (null != folder && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(url);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (null != mainHandler) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS_ID);
                                    Toast.makeText(Radio125450.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask fileTask = new FileInfoTask(fileListener);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, for example after a restore that kept none, the progress
            // dialog is closed with an error toast.
            if (null != mainHandler) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_ID);
                        Toast.makeText(Radio125450.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    } // onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the permission request code back to a sound type and sets it for the stored row when
     * the first result is granted. The stored request is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case ALARM_SOUND_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    int type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingTrackIndex, type);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen the list is re-synced with the manager: an EXPANDED status expands
     * again and a SAVED one reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio125450_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;  // Valid for 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the pending lookup, info text, refresh flags and title. The dialog's scroll offset is
     * read from the live view only while it is showing; otherwise the last stored offset stays in
     * the field.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(null != pendingItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(null != trackInfoView && showingTrackInfo) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(null != scrollview) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback and cache services, and registers the three local
     * receivers. Each registration is guarded by a null receiver field, which onStop clears, so a
     * second onStart without an onStop does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound) {
            if(!serviceBinding) {
                serviceBinding = true;
                // The binding intent carries the START action and player type 3, the same type the
                // rest of this screen assigns to audioService.playerType.
                Intent startAudioService = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
                startAudioService.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                bindService(startAudioService, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(null == audioReceiver) {
            IntentFilter playbackFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            playbackFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }

        if(null == ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(null == playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes controls from a service that may already be bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. The cached title view and seek bar are
     * dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Radio125450_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if(null != refreshTask) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the title view also makes updatePlaybackUi write the now-playing text again,
        // because it only does so while this field is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Called when a toolbar color is known; -1 means no color, and then only the text colors are
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(-1 != color) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != linearLayout) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats a track for sharing. Example: title "Rain", artist "Ann", no album, year "2001"
     * gives "Rain (Ann, 2001)"; a remote item gets a space and its uri appended. Without a title
     * the uri alone is used. The result is placed in the "listening to" string.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackText = "";
        if(null != audioItem) {
            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (null != artist && artist.length() > 0) {
                    hasArtist = true;
                }
                if (null != album && album.length() > 0) {
                    hasAlbum = true;
                }
                if (null != year && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    title = trackInfo + ")";
                }
                trackText = title;
                if(audioItem.isRemote()) {
                    if(trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else if (null != audioItem.uri) {
                if (null != audioItem.uri && audioItem.uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Below Android 6.0 the app can write system settings without asking.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // On the old devices, we can always write settings
            return true;
        }
    }

    /**
     * Parks the sound type and row, then asks with a dialog. OK opens the system write-settings
     * screen for this package, answered in onActivityResult; cancel, back or any other button
     * clears the parked request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        //No button clicked
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound: the storage permission. When granted already, the sound is
     * set at once and the request cleared. Otherwise a rationale dialog or the system prompt
     * follows, and onRequestPermissionsResult finishes it.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested again once the user answers
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code is reused as the permission request
                                // code, so the answer maps back to the right sound type.
                                ActivityCompat.requestPermissions(Radio125450.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message,
                        clickListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case ALARM_SOUND_PERMISSIONS_REQUEST:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_PERMISSIONS_REQUEST:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
                new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * phone hardware for ringtones. Then SetRingtoneService gets the item, the playlist folder and
     * the type; its result arrives as a local broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(null != playlist) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(null != audioItem) {
                    if(audioItem.type.isLiveStream()) {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String msg) {
        if(null != msg && msg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The new mode is set on this screen's playlist and on the service's, which may be a different
     * object, and written to the audio preferences under PLAYLIST_MODE. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg){
        if(null != playlist) {
            playlist.shuffleMode = newShuffleMode;
        }

        // Keep the audio playlist in the same mode
        Playlist audioPlaylist = null;
        if(null != audioService) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(null != audioPlaylist) {
            audioPlaylist.shuffleMode = newShuffleMode;
        }

        // Store the mode for the next startup
        SharedPreferences prefs = getAudioPreferences();
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if(null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its own setter and this playlist directly; the mode is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg){
        if(null != audioService) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if(null != playlist) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if(null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Finds the text color: -1 takes it from the toolbar theme, any other value is used as given.
     * The theme's accent color is stored in toolbarTextColor. The play, pause and stop icons, the
     * title and the time are then tinted with themeColor.
     */
    private void applyToolbarColor(int textColor) {
        if(-1 == textColor) {

            // If the toolbar theme attribute cannot be resolved, themeColor keeps its previous
            // value.
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeAttr));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        toolbarTextColor = themeColor;

        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int themeResId = ThemeUtils.getTheme(this, themeAttr);
            toolbarTextColor = ThemeUtils.getAccentColor(themeResId, themeColor);
        }

        ImageView playImageView  =  (ImageView)findViewById(R.id.play);
        if(null != playImageView) {

            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView  =  (ImageView)findViewById(R.id.pause);
        if(null != pauseImageView) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView  =  (TextView)findViewById(R.id.track_title);
        if(null != trackTitleTextView) {
            trackTitleTextView.setTextColor(themeColor);
        }

        TextView currentTimeTextView  =  (TextView)findViewById(R.id.time_current);
        if(null != currentTimeTextView) {
            currentTimeTextView.setTextColor(themeColor);
        }

        ImageView stopImageView  =  (ImageView)findViewById(R.id.stop);
        if(null != stopImageView) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent playlistIntent = new Intent("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.action.LOAD", null, this, Radio125450_PlaylistManager.class);
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125450_playlist.json");
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(playlistIntent);
    }

    /**
     * The manager's current playlist is set to a resource-built list before the request starts,
     * and the resource ids go in the intent so the manager can rebuild it. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125450_PlaylistManager.class);

        // Create the expander from resources ...
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125450/radio_playlist_505860_260045_125450";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio125450_PlaylistManager.setCurrentPlaylist(expander.build());

        // ... and also set them in the intent in case we need to regenerate ...
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125450_track_files);
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125450_track_titles);
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125450_track_descriptions);
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125450_track_types);
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125450_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and then only swaps its playlist. It scrolls to the row
     * saved by savePlaybackState and, with the service bound, runs a pending auto-play.
     */
    private void updateAdapter() {
        if(null == recyclerView) {
            return;
        }
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125450));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(null != prefs) {
            // listIndex is the first fully visible row stored by savePlaybackState; 0 when nothing
            // was saved.
            int scrollY = prefs.getInt("listIndex", 0);
            if(null != layoutManager) {
                layoutManager.scrollToPosition(scrollY);
            }
        }

        if(null != playlist && null != audioService) {
            boolean update = false;

            if(autoPlayTrack >= 0) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                // A requested track auto-plays only if the service is stopped, or paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
                    update = true;
                }
                if (update) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it never starts
                // later.
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInService)) {
                    update = true;
                }
                if(update) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play the method ends here.
                return;
            }
            autoPlayPending = false;

        }
    }

    // Brings the audio service's playlist in line with a freshly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(null != audioService && null != newPlaylist) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (null != oldPlaylist) {
                Playlist.prepare();
                // If the service's list already matches this screen's, only the player state is
                // copied. If it is an unrelated list, the method returns without giving the new
                // one to the service.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current row is kept when its item is still the one the service
                    // plays; otherwise the played item is searched in the new list, by item and
                    // then by uri. Example: the played track moved from row 3 to row 5, so indexOf
                    // gives 5.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    AudioItem midlistItem = (currentIndex != -1) ? oldPlaylist.getItem(currentIndex) : null;
                    if(currentIndex == -1 || !AudioItem.areSame(midlistItem, audioService.getCurrentItem())) {
                        // Reconcile old playlist and new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(null != currentItem) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current row unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state, so savePlaybackState and the rows
                // show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(null == shuffleMode) {
            if(null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if(null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else{
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist its
     * player state and current row, in this activity's preferences.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == -1) {
                scrollY = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", scrollY);
                    if (null != playlist) {
                        String stateString = playlist.playerState.name();
                        editor.putString("playerState", stateString);
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests only that the service holds the same playlist as this screen, not whether anything is
     * playing; false when either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if(null != audioService && null != playlist) {
             isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125450 radio) {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio125450 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125450 radio) {
        radio.removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Can be called from a lookup thread, so the work is posted to mainHandler. The pending lookup
     * is cleared at once. With stream info, the station name follows the title after a blank line,
     * and a status block lists online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if(null != mainHandler) {
            final AudioItem infoItem = item;
            final ShoutcastInfo finalInfo = info;
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    // The empty info object is recognised by identity, so it gets the plain title
                    // and no status block.
                    if (null != finalInfo && finalInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = infoItem.title;
                        if(finalInfo.getName().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + finalInfo.getName();
                        }
                        trackInfoShoutcast = getString(finalInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, finalInfo.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    String streamUrl = infoItem.uri;
                    isNewHtml(streamUrl);
                }
            };
            mainHandler.post(runnable);
        }
    }

    /**
     * True for a non-null string that differs from lastHtml; null always gives false.
     */
    private boolean isNewHtml(String html) {
        return (null != html && !html.equals(lastHtml));
    }

    /**
     * Without a telephony service the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
     * means no phone.
     */
    private boolean hasPhone() {
       TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
       if(null == telephonyManager) {
           return true;
       }
       return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets refreshSpinning
     * so onCreateOptionsMenu starts the spinner later; after a direct start the flag is cleared.
     */
    private void startRefreshSpinner() {
        if(null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // Start it once the menu item exists
            refreshSpinning = true;
            return;
        }
        refreshSpinning = false;
    }

    private void stopRefreshSpinner() {
        if(null != refreshItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Only acts while the service holds this playlist. The title is written only when no title
     * view is cached, and the time comes from the service position, with -1 showing 0:00. While
     * playing, progressUpdater is scheduled in 1000 ms to keep the time moving.
     */
    private void updatePlaybackUi() {
        if(null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (-1 != position) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if(null != currentTimeView) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The time view is looked up lazily and kept, since the controls come from a stub inflated in
     * onCreate.
     */
    private void setCurrentTimeText(final String text) {
        if(null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is remembered in statusText even when no title view is found, so it can be saved
     * and restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if(null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the seek bar and time from the service position, then schedules itself again after
     * 1000 ms while the service is playing, so the updates stop once playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(null != audioService) {
                if(null != seekBar) {
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if(null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(null != playButton){
            if(show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(null == pauseButton){
            pauseButton  =  (ImageButton)findViewById(R.id.pause);
        }
        if(null != pauseButton){
            if(show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager writes its static current playlist, so it is set to this list before the SAVE
     * request; the answer is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.dorvano.the.nature.healing.Radio125450.PlaylistManager.action.SAVE", null, this, Radio125450_PlaylistManager.class);
        playlistIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125450_playlist.json");
        Radio125450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Moves the playlist to the row, hands the list to the service without auto-start, and asks it
     * to play that row. Nothing is sent when the adapter has no item at the row or the service is
     * not bound yet.
     */
    private void playTrack(int position) {
        if(null != playlist) {
            playlist.setCurrentIndex(position);
        }
        // Find the selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (null != adapter)? (AudioItem)adapter.getItem(position) : null;
        if(null != audioItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playServiceIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
            startService(playServiceIntent);

            // Dropping the cached title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            // Bind to the service if needed, otherwise refresh the controls right away
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

}

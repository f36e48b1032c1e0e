/*
 * Shows a playlist of tracks as a radio-style list and controls a bound playback service for it.
 * The playlist is built from resource arrays, or loaded and expanded by a playlist manager
 * service. onCreate builds or requests the playlist. onStart binds the player and cache services
 * and registers three local broadcast receivers. The connection callbacks hand the playlist to the
 * player and start CacheUpdateTask, which reconciles cache entries with files on disk and with the
 * player. The receivers react to player state and to playlist load or expand results, and onStop
 * releases the bindings and receivers in turn. A per-track context menu covers playback, sharing,
 * track info dialogs, downloads and ringtone setting behind write-settings and storage permission
 * steps.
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

public class Radio125480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate from Playlist.isExpandable, or restored from saved state. When true, onStop
     * saves the playlist, onRestart reloads or re-expands it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the player are available.
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Held only while the options menu exists and the refresh item is wanted, so showRefreshAction
     * and hideRefreshAction can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and the value is kept across recreation through the saved
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * The most recent cache reconciliation task. onStop cancels it before the cache service is
     * unbound, because the task reads the service through the activity.
     */
    private Radio125480.CacheUpdateTask cacheUpdateTask;
    private PlaylistLoader cacheConnectionHolder;
    /**
     * Set true when the configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths use it to
     * name the app when there is no track text.
     */
    int logoResId = -1;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is waiting
     * on a permission. -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position that goes with pendingRequestCode. Both fields are set and cleared
     * together.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType connectionType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * colorOverride and textColor both start at the same value and are overwritten by
     * applyThemeColors. colorOverride is the value actually used to tint the controls.
     */
    private int colorOverride = -536870913;
    private int textColor = -536870913;
    /**
     * The toolbar swatch colour last applied as the background of the music controls.
     */
    private int accentColor;
    /**
     * serviceBound follows the player connection's callbacks. serviceStarted marks a bind already
     * requested, so onStart does not bind a second time before onServiceConnected arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Tracks the cache service binding, so onStart binds it once and onStop unbinds it only if
     * bound.
     */
    private boolean cacheServiceBound;
    /**
     * These flags are fixed here. onCreateItemContextMenu adds a menu entry only for an allowed
     * action, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareButtonShown = true;
    /**
     * The visibility the next blink tick applies to the time view; it flips after every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when a background callback posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Background pass over the playlist that brings each track's cache entry in line with the file
     * on disk and with the player, and reports whether any entry changed. activity must be
     * assigned before execute(). The task runs again after each cache connection and each playlist
     * load or expand, because an AsyncTask can run only once.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio125480 activity;
        @Override
        protected final Object doInBackground(Object[] aParams) {
            // Becomes true as soon as any entry is rewritten; onPostExecute redraws the list only
            // then.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache disabled, no file is checked, present stays false, and every
                // entry marked downloaded is reset to not downloaded.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean queueAudio = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Player status is compared only when the player holds this same playlist.
                    // Otherwise AudioItem.empty() stands in as the player's track, so isSameAs
                    // still gets a non-null argument.
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerTrack = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked once per track, so cancel(true) from onStop or a newer task ends
                        // the pass between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nextTrack = activity.playlist.getItem(i);
                        if (nextTrack != null) {
                            String nextUri = nextTrack.uri;
                            boolean playerItem = nextTrack.isSameAs(playerTrack);
                            // Tracks without a cache entry skip the file checks and go straight to
                            // the player status step below.
                            if (activity.audioCacheService.contains(nextUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(nextUri);
                                // An entry marked downloaded counts as present only if the cache
                                // is enabled and its stored path resolves to an existing
                                // file. Otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean present = false;
                                    if (checkFiles && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getPath(cacheItem.path);
                                        File file = new File(path);
                                        present = file.exists();
                                    }
                                    if (!present) {
                                        activity.audioCacheService.setDownloaded(nextUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = false;
                                    if (checkFiles && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getPath(cacheItem.path);
                                        File file = new File(path);
                                        present = file.exists();
                                    }
                                    if (present) {
                                        activity.audioCacheService.setDownloaded(nextUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(nextUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Taken from cacheItem as it was fetched above, before the updates
                                // in this iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are queued again only when auto-download is on
                                // and the track can be downloaded. Live streams are never queued.
                                if (queueAudio && status == CacheItem.CacheState.QUEUED) {
                                    if (nextTrack.isDownloadable() && !nextTrack.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(nextTrack.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !playerItem) {
                                        activity.audioCacheService.setStatus(nextUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the entry as it is.
                            if (activePlaylist && playerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(nextUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(nextUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(nextUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nextTrack = activity.playlist.getItem(i);
                        if (nextTrack != null) {
                            String nextUri = nextTrack.uri;
                            if (activity.audioCacheService.contains(nextUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(nextUri);
                                if (cacheItem.downloaded) {
                                    boolean present = false;
                                    if (checkFiles && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getPath(cacheItem.path);
                                        File file = new File(path);
                                        present = file.exists();
                                    }
                                    if (!present) {
                                        activity.audioCacheService.setDownloaded(nextUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = false;
                                    if (checkFiles && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getPath(cacheItem.path);
                                        File file = new File(path);
                                        present = file.exists();
                                    }
                                    if (present) {
                                        activity.audioCacheService.setDownloaded(nextUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(nextUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can hand it to onPostExecute, which unboxes it.
            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object aResult) {
            // The list is redrawn only when the pass changed something, was not cancelled, and a
            // list view still exists.
            Boolean changed = (Boolean) aResult;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the playback service. On connect it resyncs the controls, resumes blinking for
     * a paused player, reconciles the service's playlist with ours, and carries out any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef. The null checks below cover a binder
            // that yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover, so the controls reflect whatever the service was
            // already doing.
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    // A paused player on this playlist makes the time text blink, as the Paused
                    // broadcast does.
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                // If the service has no playlist yet, give it ours; if it
                // already holds the same playlist, adopt the service's copy.
                Playlist playerList = audioService.getPlaylist();
                // An empty service playlist is treated like no playlist, and ours is handed over.
                if (playerList != null && playerList.size() != 0) {
                    if (playlist.isSameAs(playerList)) {
                        // Adopting the service's own instance keeps the list and the player on one
                        // shared object, including its current index.
                        playlist = playerList;
                        // The same type value, 3, is written everywhere this screen hands the
                        // service a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Apply any pending auto-play request.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launching intent and is reset to -1 so it plays
                    // only once. If the playlist is still loading, refreshList applies it later
                    // instead.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName aName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It selects the shared cache file, merges this screen's own
     * cache file into it, and then starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // onStop checks this flag to decide whether unbindService is needed.
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125480_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio125480.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName aName) {
            // Both the flag and the holder are dropped so the next onStart binds again.
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * The result is "radio_event": "Radio".toLowerCase() gives "radio", and the suffix is
     * appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125480_activity_title);
    }

    /**
     * Saves the list position and the playlist's player state and current index into this
     * activity's private preferences. refreshList reads "listIndex" back to restore the scroll.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. commit() writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the time text and then flips the flag. Because the flag starts
     * false, the first tick hides it, the second shows it, and so on. stopBlinking makes it
     * visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * A preferences file shared by name, kept apart from the activity-private preferences used by
     * saveListIndex. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the first source available: the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Before API 23 write-settings access comes with installation, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as telephony. Only a phone type of NONE, as on a
     * wifi-only tablet, reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The request is recorded first. It is applied at once when the menu item exists; otherwise
     * onCreateOptionsMenu applies it when the menu is built.
     */
    private void showRefreshAction() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Also clears any request still waiting for the menu, so a later menu build does not show
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is bound and holds a playlist isSameAs ours. Whether it is
     * actually playing is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist != null && playlist.isSameAs(serviceList)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the share text for a track. The title gets a bracketed suffix from whichever of
     * artist, album and year are present, joined by ", ". For title "Song", artist "A", no album
     * and year "1999" this gives "Song (A, 1999)". A remote track then gets " " plus its uri.
     * Without a title only the uri is used, and the whole text is wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // No bracket is added at all when artist, album and year are all empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                String uri = "";
                // The uri is appended after a single space, and only when the track is remote
                // (not an asset).
                if (track.isRemote()) {
                    uri = track.uri;
                    // The separating space is added only when there is text before the uri.
                    if (nowPlaying.length() > 0) {
                        uri = " " + uri;
                    }
                }
                nowPlaying += uri;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        // The listening_to string is filled even when nowPlaying stays empty, for a null track or
        // one with neither title nor uri.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the button id it
     * receives. Back or outside dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Records the pending ringtone request, then asks the user to open the system write-settings
     * screen. OK starts that screen with request code 50, which onActivityResult matches before
     * resuming through startRingtoneRequest. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int aType, int anId) {
        pendingRequestCode = aType;
        pendingPermissionType = anId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface aDialog, int anId) {
                        switch (anId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface aDialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * The argument means "playing". The pause button shows only when it is true and the service
     * holds this playlist; in every other case the play button shows. Buttons are looked up
     * lazily, because onStop does not hold them.
     */
    private void setPlayControlsVisible(boolean visible) {
        boolean playing = (visible && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * aType is a menu group (1, 2 or 3) and maps to the RingtoneManager type of the same meaning.
     * With storage permission already granted, the ringtone is set at once and the pending request
     * is cleared. Otherwise permission is requested with aType as the request code, and
     * onRequestPermissionsResult later reads the track from pendingPermissionType.
     */
    private void startRingtoneRequest(int aType, int anId) {
        pendingRequestCode = aType;
        pendingPermissionType = anId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (aType) {
                case 1: {
                    setAsRingtone(anId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(anId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(anId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
        else {
            // The rationale dialog comes first only when the platform says one should be shown,
            // for example after an earlier refusal.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface aDialog, int anId) {
                                switch (anId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds aType here, so the
                                        // request code matches the direct path below.
                                        ActivityCompat.requestPermissions(Radio125480.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface aDialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, aType);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, and saves its name under PLAYLIST_MODE. A toast appears only for a
     * non-empty message; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String aMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (aMessage != null && aMessage.length() > 0) {
            showToast(aMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String aMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (aMessage != null && aMessage.length() > 0) {
            showToast(aMessage);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String aMessage) {
        if (aMessage != null && aMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(aMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means "derive from the toolbar theme". The theme's text colour becomes colorOverride, and
     * if the theme attribute is absent colorOverride keeps its previous value. textColor is then
     * derived from the theme's accent. The play, pause and stop icons and the title and time texts
     * are all tinted with colorOverride.
     */
    private void applyThemeColors(int aColor) {
        if (aColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                aColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
                colorOverride = aColor;
            }
        } else {
            colorOverride = aColor;
        }
        textColor = colorOverride;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), colorOverride);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorOverride);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorOverride);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(colorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a placeholder playlist for the asset folder with the current shuffle mode and repeat
     * OFF, and hands it to the manager through the static setter. The manager then expands it from
     * the resource arrays named in the extras and saves the result. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent expansion = new Intent("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio125480_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125480/radio_playlist_505860_260045_125480";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService, so the static playlist is already in place when the manager
        // handles the intent.
        Radio125480_PlaylistManager.setCurrentPlaylist(expander.build());
        expansion.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125480_track_files);
        expansion.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125480_track_titles);
        expansion.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125480_track_descriptions);
        expansion.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125480_track_types);
        expansion.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125480_playlist.json");
        // The expanded playlist is saved by the manager, so the PLAYLIST_EXPANDED handler does not
        // save it again.
        expansion.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expansion);
        showRefreshAction();
    }

    /**
     * The manager saves the playlist it finds through the static setter, so the current playlist
     * is handed over first.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.SAVE", null,
                Radio125480.this, Radio125480_PlaylistManager.class);
        save.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125480_playlist.json");
        Radio125480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * aMaxAge limits how old a saved file the manager accepts. onCreate passes 0 while track info
     * is being restored, and 24 hours otherwise. The answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long aMaxAge) {
        Intent load = new Intent("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.action.LOAD", null,
                Radio125480.this, Radio125480_PlaylistManager.class);
        load.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125480_playlist.json");
        load.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
        startService(load);
    }

    /**
     * Only acts when the service holds this playlist, so a player busy with another screen leaves
     * these controls alone.
     */
    private void syncPlaybackUi() {
        // Make sure playing state, time, and controls are correct.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only while no view is cached; playTrackAt and onStop
                // clear the cache to force it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String time = "0:00";
                int currentTime = audioService.getPosition();
                // -1 means the service has no position. Otherwise the milliseconds are formatted,
                // so 65000 becomes TimeFormatter's form of 1:05.
                if (currentTime != -1) {
                    time = TimeFormatter.format(currentTime);
                }
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the once-a-second position updates; progressUpdater keeps posting
                        // itself while playback continues.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            setPlayControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * The text is stored in statusText even when no view is found, so onSaveInstanceState still
     * keeps it.
     */
    private void setTrackTitle(String aTitle) {
        statusText = aTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(aTitle);
        }
    }

    private void setTimeText(String aTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(aTime);
        }
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals lastBad7Html, in which case
     * the live-stream lookup in onPrepareDialog is skipped.
     */
    private boolean isNewTrackInfo(String aNewInfo) {
        return aNewInfo != null && !aNewInfo.equals(lastBad7Html);
    }

    /**
     * Maps only the three RingtoneManager types to readable names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int aType) {
        int id = -1;
        switch (aType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + aType);
            }
        }
        return getString(id);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Visibility is restored because the last tick may have left the time text hidden. Nothing
     * happens while the time view has not been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125480 radio) {
        radio.infoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Zero scrolls the next track info dialog back to its top.
     */
    static void resetTrackInfoScroll(Radio125480 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the managed instance, so the next showDialog builds a new one through
     * onCreateDialog.
     */
    static void removeTrackInfoDialog(Radio125480 radio) {
        radio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends a lookup and shows its result. The pending task and item are cleared at once. The
     * dialog work is posted to the UI-thread handler because lookup callbacks may arrive from
     * other threads. There the progress dialog is removed, the fields are filled, the scroll is
     * reset, and the info dialog is opened.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. With stream info present, the stream's name
     * follows the title after a blank line, and a five-line block of status, listeners, peak,
     * maximum and bitrate is built. Artist, album and year are always blanked, so those rows stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // info is compared by reference with what ShoutcastInfo.empty() returns, not by content.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0
                    ? item.title + separator + separator + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A negative position, such as a row without a valid adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int aPosition) {
        if (aPosition >= 0) {
            // Clicking a track starts playback of this playlist at that track.
            playTrackAt(aPosition);
            String event = getEventName();
            String action = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track position;
     * onContextItemSelected reads both back. An invalid position gives no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu aMenu, int aPosition) {
        if (playlist != null && playlist.isValidIndex(aPosition)) {
            AudioItem track = playlist.getItem(aPosition);
            if (track != null) {
                aMenu.setHeaderTitle(track.title);
                aMenu.add(TRACK_MENU_TRACK_INFO, aPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones can only be set on devices with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                aMenu.add(TRACK_MENU_RINGTONE, aPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                aMenu.add(TRACK_MENU_NOTIFICATION, aPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                aMenu.add(TRACK_MENU_ALARM, aPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                aMenu.add(TRACK_MENU_SHARE, aPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service without losing the service's place. If the
     * service holds another playlist, which does not match ours and is not the same list, the
     * method returns and the service keeps it. For the same list, the service's current index and
     * player state are copied over first. A service with no playlist simply receives ours.
     */
    private void selectPlaylistForService(Playlist aPlaylist) {
        if (audioService != null && aPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(aPlaylist)) {
                        int index;
                        index = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if it still points at the service's
                        // current item. Otherwise the item is looked up by identity and then by
                        // uri. If both lookups fail the index is -1, and isValidIndex then rejects it.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                index = aPlaylist.indexOf(current);
                                if (index == -1) {
                                    index = aPlaylist.indexOfUri(current.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one past the new list's end leaves the new playlist's
                        // own current index untouched.
                        if (aPlaylist.isValidIndex(index)) {
                            aPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // Copies the player's state so the list rows can show the right playing or paused
                // marks.
                aPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(aPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the cursor to the track and asks the service to play it by index. Nothing is sent
     * unless the service is bound and the adapter has an item there. The intent is sent with
     * startService, so playback continues after this screen unbinds. The title cache is dropped so
     * the next sync shows the new track.
     */
    private void playTrackAt(int aTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(aTrackIndex);
        }
        // recyclerView is set in onCreate, and this method relies on it being non-null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(aTrackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent play = new Intent(audioService.getPlayAction(), null, Radio125480.this, audioService.getClass());
            play.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", aTrackIndex);
            startService(play);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // Binding with the same intent brings onServiceConnected, which resyncs the
                // controls once the connection is back.
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Shows share as a permanent action bar icon when allowed and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is set, and any progress requested before
     * the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareButtonShown) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items act only when a playlist exists. The shuffle items set the mode but stay
     * unhandled, so the base class also receives them. Stop is sent as an intent to the service.
     * Refresh saves the list position before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Radio125480.this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                String event = getEventName();
                String action = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(mode, message);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(mode, message);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The message prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the uri of a remote track. Without a service track it uses
            // the playlist's current item, and as a last resort the app's name.
            case R.id.share: {
                // Build message based on current state.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, logoResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        if (handled) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The grant is read from
        // canWriteSettings rather than resultCode. A granted request resumes at the
        // storage-permission step, and a refused one is dropped.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    startRingtoneRequest(pendingRequestCode, pendingPermissionType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the ringtone menu groups used by startRingtoneRequest, and the
     * track comes from pendingPermissionType. An empty result array, as on a cancelled request,
     * sets nothing. The pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TRACK_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case TRACK_MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case TRACK_MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Saving here keeps the list position and player state even when the activity is later killed
     * without onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The running info lookup is cancelled, and the service reference dropped, before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Undoes onStart in turn. An expandable playlist is saved first, unless the manager is already
     * saving or expanding it. The cache task is cancelled before the cache service is unbound,
     * because the task reads that service. Both services are unbound and all three receivers
     * unregistered, and cached views are dropped so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio125480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceStarted lets the next onStart request a new binding.
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Mirrors onStop. The player is bound with a START intent and the player type unless it is
     * bound or a bind is already pending. The cache service is bound, and the three receivers are
     * registered with the local broadcast manager only if onStop cleared them. The controls are
     * then synced with any state the service already has.
     */
    @Override
    protected void onStart() {
        super.onStart();
        connectionType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent play = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, Radio125480.this, AudioService.class);
                play.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                // BIND_AUTO_CREATE creates the service for the binding if it is not running;
                // playback intents sent later keep it started.
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    /**
     * Runs only when returning from a stopped state, and only for expandable playlists. The
     * manager's last status decides the next step: EXPANDED expands again and SAVED reloads the
     * file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio125480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product stays well within int
                // range before it widens to long.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back by onCreate under the same name. The scroll offset is
     * taken from the live dialog only while it shows; otherwise the key is left out and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * The order here matters. The controls stub is inflated before its buttons are looked up, and
     * the list is set up before any playlist is shown. Saved state is restored before the playlist
     * source is chosen, because loading depends on whether track info is being restored. If the
     * manager is idle, an expandable playlist is loaded through it and any other is built here
     * from the resource arrays. If the manager is busy, its broadcast will deliver the playlist
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio125480_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip a relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (logoResId == -1) {
            logoResId = AppInfo.getNameId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent names no track; playback then waits for a user action.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Get the playlist from the playlist manager, if it
        // is currently loaded or being loaded, or use
        // our own local playlist.
        autoPlayPending = false;
        if (!Radio125480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125480_track_types,
                    R.array.Radio125480_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long loadMillis = 24 * 60 * 60 * 1000;
                // A restored track info dialog forces a max age of 0 for the load.
                if (showingTrackInfo || trackInfoItem != null) {
                    loadMillis = 0;
                }
                loadPlaylist(loadMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125480/radio_playlist_505860_260045_125480";
                expander = expander.addTracks(this, R.array.Radio125480_track_files, R.array.Radio125480_track_titles,
                        R.array.Radio125480_track_descriptions, R.array.Radio125480_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                // The built playlist is shown at once with refreshList; no manager broadcast will
                // follow for it.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio125480_track_types,
                        R.array.Radio125480_track_files);
                // Computed only on a fresh start, since a recreated activity already restored it
                // from the saved state.
                needRefreshAction = playlistExpandable;
            }
            if (Radio125480_PlaylistManager.isExpanding(this)) {
                // An expansion still running keeps the refresh progress visible after recreation.
                showRefreshAction();
            }
        }
        // Set to media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Display our ads.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Remember the display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stored in displayRotation.
            displayRotation = defaultDisplay.getRotation();
        }
        // Apply the toolbar theme colors.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch, so the controls keep their background. The text colour is applied either
     * way, and a -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int aVibrantColor, int aVibrantTextColor) {
        // Use the swatch color as the background of the music controls.
        if (aVibrantColor != -1) {
            accentColor = aVibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(aVibrantTextColor);
    }

    /**
     * For the info dialog it fills the view made in onCreateDialog: an empty title falls back to a
     * placeholder. Each optional row, with its heading, divider and text, shows only for a
     * non-empty value. For the progress dialog it starts the lookup task for trackInfoItem: a
     * stream lookup for live streams, an asset or file tag reader otherwise. Each task reports
     * back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling earlier would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBad7Html skips the network lookup and
                        // shows the dialog with empty stream info.
                        if (isNewTrackInfo(item.uri)) {
                            trackInfoItem = item;
                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new Radio125480TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder, with the
                                // built-in folder as fallback. For example, "a.mp3" becomes
                                // "<folder>/a.mp3" before openFd.
                                String folder = playlist != null ? playlist.folder : "Radio125480/radio_playlist_505860_260045_125480";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoApplier(this, item));
                                }
                                return;
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // The progress dialog was shown without an item, so an error notice is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorNotifier(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates the managed dialogs once; onPrepareDialog refills them before each showing. The info
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Closing the info
     * dialog in either way clears showingTrackInfo, so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int aDialog) {
        Dialog dialog = null;
        switch (aDialog) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface aDialog, int anId) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface aDialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds and prepares a new one. Without a running task the dialog
                // simply closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(aDialog);
            }
        }
        return dialog;
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's, hand it to the service, redraw, and start a new cache pass. NOT_LOADED falls
     * back to expanding. Only an expanding error changes the screen, by ending refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist = false;
                // Decided before the field is overwritten, since isSameAs must compare against the
                // outgoing playlist. The service is replaced only when it has no playlist or holds
                // this one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        replacePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the loaded playlist inherits the outgoing
                // playlist's shuffle mode. Repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio125480_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistForService(playlist);
                    refreshList();
                    // Saving right after loading rewrites the file from the loaded playlist.
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Radio125480.this;
                cacheUpdateTask.execute();
            }
            else if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Launch the expander to check metadata.
                expandPlaylist();
            }
            else if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    replacePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio125480_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistForService(playlist);
                    refreshList();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Radio125480.this;
                cacheUpdateTask.execute();
            }
            else if ("com.dorvano.the.nature.healing.Radio125480.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs its checks in order, with a toast explaining whichever fails first. External storage
     * must be mounted, a playlist must exist, the index must hold a track, and the track must not
     * be a live stream. The ringtone type also needs telephony. The work itself is handed to
     * SetRingtoneService with the track, the playlist folder and the type.
     */
    private void setAsRingtone(int anId, int aType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean contains = playlist.isValidIndex(anId);
                if (contains) {
                    item = playlist.getItem(anId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(aType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    // Ringtones can only be set on devices with telephony.
                    else if (!hasTelephony() && aType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", aType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(aType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop go to the service as intents. Prev and next go to the service when
     * it holds this playlist, and otherwise only move the local cursor. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View aView) {
        if (aView != null) {
            int id = aView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(), null, Radio125480.this, audioService.getClass());
                    int playTrack = 0;
                    if (playlist != null) {
                        playTrack = playlist.getCurrentIndex();
                    }
                    play.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playTrack);
                    play.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(play);
                    String event = getEventName();
                    String action = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, Radio125480.this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Radio125480.this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev) {
                // If we are controlling the current playlist, send the command to the service.
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null, Radio125480.this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // If we are controlling the current playlist, send the command to the service.
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, Radio125480.this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press always turns
                // on single-track repeat.
                Playlist.RepeatMode playlistMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (playlistMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position stored by onCreateItemContextMenu, and -1 goes to the base
     * class. The ringtone-type groups pass through two gates: write-settings access first, through
     * requestWriteSettingsPermission if needed, then storage permission inside
     * startRingtoneRequest. The handled groups return true even when their allow flag stopped
     * them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TRACK_MENU_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(TRACK_MENU_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(TRACK_MENU_RINGTONE, id);
                    }
                }
                break;
            }
            case TRACK_MENU_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(TRACK_MENU_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(TRACK_MENU_NOTIFICATION, id);
                    }
                }
                break;
            }
            case TRACK_MENU_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(TRACK_MENU_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(TRACK_MENU_ALARM, id);
                    }
                }
                break;
            }
            // Shares the chosen track rather than the one playing. A missing playlist or track
            // shows a toast and starts nothing.
            case TRACK_MENU_SHARE: {
                if (shareAllowed) {
                    // Build the message.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String message = formatNowPlaying(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, logoResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only the item is recorded here. Showing the progress dialog triggers
            // onPrepareDialog, which starts the lookup for trackInfoItem.
            case TRACK_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        trackInfoItem = item1;
                        // The progress dialog starts the task that reads the track info.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Both play variants behave the same: play the track at that position.
            case TRACK_MENU_PLAY: {
                playTrackAt(id);
                String event = getEventName();
                String action = getActivityTitleForAnalytics();
                break;
            }
            case TRACK_MENU_PLAY_TOP: {
                playTrackAt(id);
                String event = getEventName();
                String action = getActivityTitleForAnalytics();
                break;
            }
            case TRACK_MENU_PAUSE: {
                // Pause and stop act only when the service holds this playlist and the track is
                // the current one.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, Radio125480.this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
            case TRACK_MENU_STOP: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, Radio125480.this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            case TRACK_MENU_CLEAR_PROGRESS: {
                // Resets the saved position to 0. The player is stopped as well when
                // it holds this playlist.
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            // The playlist's uri for that position keys the cache entry whose
                            // value is reset to 0.
                            audioCacheService.setItemValue(playlist.getUri(id), 0);
                        }
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(id), 0);
                        doNotify = true;
                    }
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // With the cache service bound the entry is deleted directly; otherwise a DELETE
            // intent starts the service to do it.
            case TRACK_MENU_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item1.uri);
                        } else {
                            Intent deleteCache = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteCache.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item1.uri);
                            startService(deleteCache);
                        }
                    }
                }
                break;
            }
            // Like the download entry, queueing is refused for non-downloadable tracks and live
            // streams.
            case TRACK_MENU_QUEUE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item1.uri);
                        } else {
                            Intent queueDownload = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            queueDownload.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item1.uri);
                            queueDownload.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                            startService(queueDownload);
                        }
                    }
                }
                break;
            }
            case TRACK_MENU_CANCEL_QUEUE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            // Starts a download that plays the track when it finishes. The play intent carries the
            // track index, player type, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads the saved playlist file. The cache service fires it
            // through startDownload or the DOWNLOAD intent.
            case TRACK_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // IdGenerator supplies a fresh request code for each PendingIntent, so a
                        // new one is not matched to an earlier PendingIntent with an equal intent
                        // and reused.
                        int serviceId = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String title = item1.title;
                        Intent alarmIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, Radio125480.this, AudioService.class);
                        alarmIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", id);
                        alarmIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null) {
                            alarmIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", playlist1.id);
                        }
                        alarmIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125480_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            alarmIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                        }
                        Intent loadList = Radio125480_PlaylistManager.createLoadIntent(this, "Radio125480_playlist.json");
                        PendingIntent restore = PendingIntent.getService(this, IdGenerator.next(), loadList, 0);
                        alarmIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", restore);
                        PendingIntent alarmPendingIntent = PendingIntent.getService(this, serviceId, alarmIntent, 0);
                        if (alarmPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item1.uri, false, true, alarmPendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item1.uri);
                                startIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", alarmPendingIntent);
                                startService(startIntent);
                            }
                            String event = getEventName();
                            String action = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * holds this playlist, which also covers an unbound service. State changes switch the play and
     * pause buttons, blinking, the seek bar and the title, and then redraw the list. Position,
     * now-playing text and error broadcasts update the time and title texts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                int type = intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; valueOf throws for any other
                // value, null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Playing: {
                        syncPlaybackUi();
                        setPlayControlsVisible(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up lazily only here, so the other branches update
                        // it only after a Stop has found it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayControlsVisible(false);
                        stopBlinking();
                        // The placeholder text is left in place; any real title is blanked once
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;
                    }
                    case Paused: {
                        setPlayControlsVisible(false);
                        startBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                // The time text updates with or without a seek bar.
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text arriving while the player
                // is stopped is blanked unless the title already shows the placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                // Errors take the title's place until the next title update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Mirrors the title text. It is kept in the saved state and compared against the no_track
     * placeholder when playback stops.
     */
    private String statusText;

    /**
     * Set by onServiceConnected and cleared only in onDestroy. Nearly every caller checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int displayRotation = -1;
    /**
     * Track position from the launching intent; -1 means none. It is consumed by whichever runs
     * first with both playlist and service ready, onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use, with this activity as click and menu listener, or hands
     * the new playlist to the existing one. The saved scroll position is then restored. A pending
     * auto-play fires only when the player is stopped, or paused on another playlist, so playback
     * already under way is not interrupted. The pending request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125480));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAs)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAs)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Runs once a second while the service plays. It is posted on the seek bar when one is known,
     * else on the time view. A position of -1 shows "0:00", and setProgress clamps -1 to the bar's
     * minimum. Rescheduling stops as soon as isPlaying is false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update the position from the service and repeat while it is playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The track whose info is being fetched. It is saved as a parcelable so a recreated activity
     * keeps it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled by onDestroy and by cancelling the progress dialog, and
     * cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a value written on one thread is seen at once on another. isNewTrackInfo
     * compares live stream uris against it, and it is kept in the saved state.
     */
    volatile String lastBad7Html;
    /**
     * These fields hold what onPrepareDialog shows in the info dialog and survive recreation
     * through the saved state. Empty optional fields hide their rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog is closed. It gates onPrepareDialog's filling and
     * the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's vertical scroll offset. It is captured on save and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. The values 1 to 3 also serve as the ringtone-type codes passed to
     * startRingtoneRequest and as its permission request codes.
     */
    private static final int TRACK_MENU_RINGTONE = 1;
    private static final int TRACK_MENU_NOTIFICATION = 2;
    private static final int TRACK_MENU_ALARM = 3;
    private static final int TRACK_MENU_SHARE = 4;
    private static final int TRACK_MENU_TRACK_INFO = 6;
    private static final int TRACK_MENU_DOWNLOAD = 11;
    private static final int TRACK_MENU_QUEUE = 12;
    private static final int TRACK_MENU_CANCEL_QUEUE = 13;
    private static final int TRACK_MENU_PLAY = 14;
    private static final int TRACK_MENU_PLAY_TOP = 15;
    private static final int TRACK_MENU_PAUSE = 16;
    private static final int TRACK_MENU_STOP = 17;
    private static final int TRACK_MENU_CLEAR_PROGRESS = 18;
    private static final int TRACK_MENU_DELETE_CACHE = 19;

}

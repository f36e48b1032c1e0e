/*
 * Shows a radio screen: a RecyclerView of playlist tracks with play, pause and stop controls, kept
 * in step with a bound audio playback service and a bound audio cache service. The playlist is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service.
 * The manager's replies arrive as local broadcasts, which PlaylistManagerReceiver turns into a new
 * list, a synced service playlist and a saved file. The player service broadcasts state, position
 * and text changes, which AudioServiceReceiver applies to the controls only while that service
 * plays this playlist. Bindings and receivers live between onStart and onStop.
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
 * Passes itself to the PlaylistAdapter built in refreshList as both row listeners: row taps reach
 * onItemClick and long-press menus reach onCreateItemContextMenu. The control buttons reach
 * onClick. Most state lives in fields shared by the lifecycle methods, the two service connections
 * and the three registered receivers.
 */
public class Radio125372 extends AndromoActivity implements View.OnClickListener, com.dorvano.the.nature.healing.PlaylistAdapter.ItemClickListener, com.dorvano.the.nature.healing.PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent cache sync run, kept so onStop can cancel it. Each cache service connection
     * and each playlist load or expand reply starts a new run and stores it here.
     */
    private CacheSyncTask expandTask;
    private android.view.View trackInfoView;
    /**
     * Content of track info dialog 2. showTrackInfo fills these fields, and onPrepareDialog copies
     * them into the views, hiding any section whose string is null or empty. onSaveInstanceState
     * and onCreate carry them across recreation, so the same dialog can be shown again without a
     * new lookup; trackInfoScrollY keeps the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. Context group 6 sets it before progress dialog 3
     * opens, and onPrepareDialog reads it to start the lookup. It is cleared when the lookup ends,
     * is cancelled or the activity is destroyed. It is saved as GettingTrackInfo, so a lookup
     * interrupted by recreation is known on restore.
     */
    com.dorvano.the.nature.healing.AudioItem pendingTrackItem;
    /**
     * The running info task, if any. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo drops it once a result arrives.
     */
    com.dorvano.the.nature.healing.TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose lookup returned the shared empty stream info.
     * hasNewTrackInfo compares against it, so the same stream is not looked up again, and it
     * survives recreation under the key LastBad7Html. Being volatile, a write made in the task
     * listener is visible to later reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track list must be expanded by the playlist manager; set from
     * Playlist.isExpandable in onCreate or from saved state. It decides whether onCreate loads
     * through the manager or builds the list directly, whether onRestart refreshes and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that finds both a playlist and a
     * service plays track 0 and clears the flag. A set autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    private android.view.MenuItem refreshMenuItem;
    /**
     * Records that progress is wanted on the refresh action. showRefreshProgress leaves it set
     * while the menu item is not yet known, and onCreateOptionsMenu reruns showRefreshProgress
     * while it is set. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is restored from NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 is meant to show; the dialog's OK button and its cancel both
     * clear it. onPrepareDialog fills nothing while it is false. In onCreate it selects the zero
     * max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It is replaced by the service's own copy on connect when that
     * copy isSameAs it, and by the manager's built playlist on load or expand. It stays null until
     * onCreate or the manager supplies one, so each use checks it.
     */
    private com.dorvano.the.nature.healing.Playlist playlist;
    private com.dorvano.the.nature.healing.PlaylistLoader cacheLoader;
    private android.widget.SeekBar seekBar;
    private android.widget.TextView currentTimeView, trackTitleView;
    private android.widget.ImageButton playButton, pauseButton, stopButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved and restored. The receivers compare it with the no_track string to decide whether to
     * clear the title after a stop.
     */
    private String statusText;
    /**
     * Holds -1 until onCreate asks AppInfo.getNameId. The share actions hand it to
     * AppInfo.getAppName to build the fallback share text.
     */
    int fallbackIconId = -1; // Set at runtime
    private com.dorvano.the.nature.healing.AudioService audioService;
    private com.dorvano.the.nature.healing.AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the flavor material.
     */
    private static com.dorvano.the.nature.healing.AndromoActivity.ParentChecker parentChecker = new com.dorvano.the.nature.healing.AndromoActivity.ParentChecker();

    /**
     * The sound request code (1 to 3) and the list position, carried through the write-settings
     * dialog, the system settings screen and the storage permission request. -1 means no request
     * is pending. Each path that completes, is refused or is dismissed resets both, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    /**
     * Request code for the system write-settings screen. Being 50, it cannot be confused in
     * onActivityResult with the permission codes 1 to 3.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    private com.dorvano.the.nature.healing.PlayerType playerType = com.dorvano.the.nature.healing.PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a quick run of mode changes updates the text already shown
     * instead of queueing several toasts.
     */
    private android.widget.Toast toast = null;

    // Colors used when creating the swatches
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Service binder
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onServiceConnected does not clear it, so it keeps
     * onStart and playTrack from binding a second time while a connection is pending or live.
     */
    private boolean serviceBinding = false;
    /**
     * Fixed switches for the context menu entries. onCreateItemContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected checks the flag again before acting. As
     * initialized, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    // Permissions
    private static final int REQ_RINGTONE_PERMISSION = 1;
    /**
     * Codes 1 to 3 serve both as requestPermissions codes and as the keys that requestSetAsSound
     * and onRequestPermissionsResult map to the RingtoneManager ringtone, notification and alarm
     * types.
     */
    private static final int REQ_NOTIFICATION_PERMISSION = 2;
    private static final int REQ_ALARM_PERMISSION = 3;

    // Cache service binder
    private boolean cacheBound;

    // Time blinker
    private boolean blinkVisible = false;

    // Main handler
    private final Handler mainHandler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when there is none. It is consumed by
     * whichever of onServiceConnected or refreshList first finds both a playlist and a service,
     * which then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text as "title (album, artist, year) uri", leaving out whichever parts
     * are empty. For example, title "Rain", artist "X", no album or year, and uri "u" give "Rain
     * (X) u". With no title the text falls back to the uri alone. A null item still yields the
     * formatted listening_to string with an empty argument.
     */
    private String buildNowPlayingText(com.dorvano.the.nature.healing.AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The year field is the last part inside the parentheses. Each part gets a comma
                // and a space only when a part comes before it, so an album and a year without an
                // artist give (album, year).
                String description = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                if (hasAlbum || hasArtist || hasDescription) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasDescription) {
                            title = title + ", " + description;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasDescription) {
                            title = title + ", " + description;
                        }
                    } else if (hasDescription) {
                        title = title + description;
                    }
                    title = title + ")";
                }
                // Only a remote item has its uri appended after a space; a local item's text is
                // just the title with its parentheses, and its uri is left out.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Connection to the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder arg1) {
            // The binder carries a serviceRef to the service. The null checks that follow allow
            // get() to yield no service; in that case this method does nothing beyond setting
            // serviceBound.
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // When the service is already paused on this playlist, the elapsed time starts
            // blinking at once, as the Paused branch of AudioServiceReceiver does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == com.dorvano.the.nature.healing.AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final com.dorvano.the.nature.healing.Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A non-empty service playlist that isSameAs ours is
                // adopted. A non-empty one that is not the same is left alone, so the service
                // keeps its own list. A null or empty one is replaced by ours. The adopt and
                // replace cases also set playerType 3 and turn auto start off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service copy carries the playback status
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        com.dorvano.the.nature.healing.PlaylistAdapter adapter = (com.dorvano.the.nature.healing.PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track from the launching intent wins over autoPlayPending. For AutoPlayTrack 4
                // this plays index 4, resets both markers and returns before the track 0 branch
                // can run. Unlike refreshList, this path does not check whether the service is
                // already stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder arg1) {
            // selectCache picks the shared audio_cache.dat store and mergeCache folds in this
            // screen's own cache file; the sync task is started only after both calls. The task
            // runs with whatever audioService holds at this moment. If the player has not
            // connected yet, the task takes the branch that only checks files.
            audioCacheService = (com.dorvano.the.nature.healing.AudioCacheService)((ServiceBinder)arg1).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125372_cache.dat");
            // The cache entries are then checked against the files and the player.
            expandTask = new CacheSyncTask();
            expandTask.activity = Radio125372.this;
            expandTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time view while paused
    private com.dorvano.the.nature.healing.BlinkTimer blinker = new com.dorvano.the.nature.healing.BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the view's visibility, so the time shows and hides on alternate
            // ticks. blinkVisible names the state this tick applies and is then inverted for the
            // next tick. The places that stop the blinker force the view visible, because a stop
            // can come after a hiding tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the playlist's current index, then reads the item through the adapter. With both an
     * item and a service, it hands the playlist over and sends the play action with TRACK_INDEX;
     * without either, nothing happens. When not yet bound, it binds with the same intent and
     * returns, and onServiceConnected refreshes the controls later. trackTitleView is nulled
     * because updateNowPlayingUi rewrites the title only when that reference is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        com.dorvano.the.nature.healing.PlaylistAdapter adapter = (com.dorvano.the.nature.healing.PlaylistAdapter)recyclerView.getAdapter();
        com.dorvano.the.nature.healing.AudioItem item = adapter != null ? (com.dorvano.the.nature.healing.AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            nextIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
            startService(nextIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(nextIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Stores the text first, then looks the title view up once and caches it. The text is kept in
     * statusText even when the view cannot be found.
     */
    private void setTrackTitle(String aStatusText) {
        statusText = aStatusText;
        if (trackTitleView == null) {
            trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(aStatusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType)  {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the resource track list. An empty expander with
     * this screen's folder, modes and class-name id becomes the manager's current playlist. The
     * intent names the resource arrays of files, titles, descriptions and types to fill it from,
     * and the json file to save into afterwards. The reply comes back as PLAYLIST_EXPANDED or as
     * an ERROR broadcast; the progress shown here ends on EXPANDED or on an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.dorvano.the.nature.healing.Radio125372_PlaylistManager.class);
        com.dorvano.the.nature.healing.Playlist.PlaylistExpander builder = new com.dorvano.the.nature.healing.Playlist.PlaylistExpander(this);
        builder.folder = "Radio125372/radio_playlist_505860_260045_125372";
        builder.expandMode = com.dorvano.the.nature.healing.Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode comes from the current playlist or the service, so a refresh keeps the
        // user's choice; repeat is reset to OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        com.dorvano.the.nature.healing.Radio125372_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125372_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125372_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125372_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125372_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125372_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Run the service
        startService(intent);
        // Start the progress indicator
        showRefreshProgress();
    }

    // Populate the list
    private void refreshList() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its click and context menu listener
        // and with this screen's row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new com.dorvano.the.nature.healing.PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125372));
        } else {
            com.dorvano.the.nature.healing.PlaylistAdapter adapter = (com.dorvano.the.nature.healing.PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore last list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The scroll position comes from listIndex, which savePlaybackState writes on pause and on
        // refresh; it is 0 when nothing was saved.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start a pending auto play
        if (playlist != null && audioService != null) {
            // Covers a service that connected before the playlist existed. A pending track plays
            // only if the service is stopped, or paused on a different playlist. A playing
            // service, or one paused on this list, is left alone, and the request is dropped
            // either way. Example: with the service paused on this list and AutoPlayTrack 2,
            // nothing plays and autoPlayTrack becomes -1.
            boolean hasItem;
            if (autoPlayTrack >= 0) {
                hasItem = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasItem)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                hasItem = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !hasItem)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared under the AudioActivity name; setPlaybackMode and setRepeatMode
     * store PLAYLIST_MODE and REPEAT_MODE in it.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private com.dorvano.the.nature.healing.Playlist.ShuffleMode getPlaylistMode() {
        com.dorvano.the.nature.healing.Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Get playlist mode from active playlist or audio player
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Save playback state
    private void savePlaybackState() {
        // Records the first fully visible row, or 0 when the manager returns INVALID_POSITION (-1)
        // because no row is fully visible. When a playlist exists, it also records the playlist's
        // player state and current index. commit writes synchronously, so the values are stored
        // before the caller continues. Nothing is saved before onCreate sets layoutManager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == android.widget.ListView.INVALID_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used by the receivers, the controls and updateNowPlayingUi. It is true only with a
     * service whose playlist isSameAs the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
     * phone. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * When the refresh item does not exist yet, progressActive stays true, so onCreateOptionsMenu
     * starts the progress once it finds the item. Once the action view is expanded, the flag is
     * cleared.
     */
    private void showRefreshProgress() {
        progressActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Clears the flag even without a menu item, so a menu created later does not restart the
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    // Brings the service playlist and a newly built playlist into line
    private void syncServicePlaylist(com.dorvano.the.nature.healing.Playlist newPlaylist) {
        // Acts only with both a service and a new playlist. Without a service playlist, the new
        // list is handed over directly. With one that matches the activity's playlist, only the
        // player state is copied before the handover. Otherwise the service list must be the same
        // as the new one, or nothing happens, and the current index is merged as below.
        if (audioService != null && newPlaylist != null) {
            com.dorvano.the.nature.healing.Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                com.dorvano.the.nature.healing.Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Merge, giving priority to player
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept when its item is the one the player
                    // holds. Otherwise the player's item is looked up in the new list, first as an
                    // item and then by uri; -1 means it was not found. Example: the service index
                    // is 2, but the player's item sits at 5 in the new list, so the new index is
                    // 5. An index the new list rejects is not applied.
                    if (newCurrentIndex == android.widget.ListView.INVALID_POSITION || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem playerCurrentItem = audioService.getCurrentItem();
                        if (playerCurrentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(playerCurrentItem);
                            if (newCurrentIndex == android.widget.ListView.INVALID_POSITION) {
                                newCurrentIndex = newPlaylist.indexOfUri(playerCurrentItem.uri);
                            }
                        } else {
                            newCurrentIndex = android.widget.ListView.INVALID_POSITION;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The new list takes on the player's state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks this playlist's cache entries in the background against the files on disk and the
     * player's state. It returns true when any status changed, so onPostExecute redraws the list.
     * activity must be assigned before execute. Each loop tests isCancelled once per item, so a
     * cancel from onStop ends the run within one item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio125372 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, keepDownloads is false, so every downloaded entry is treated
                // as having no file and its downloaded mark is cleared.
                final boolean keepDownloads = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is not on this playlist, AudioItem.empty() is used as the
                    // current item, and matches is false for every row.
                    final boolean hasTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = hasTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            final boolean matches = hasTrack && isCurrentItem;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean hasFile = false;
                                CacheItem.CacheState state;
                                // Two repairs. A downloaded mark whose file is gone is cleared. An
                                // entry in DOWNLOADED state without the mark gets the mark if its
                                // file exists, and drops to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    // Downloaded/cache file
                                    hasFile = keepDownloads &&
                                            activity.audioCacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                    if (!hasFile) {
                                        // Show correct download status if we lost the file somehow
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        hasFile = keepDownloads &&
                                                activity.audioCacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                        if (hasFile) {
                                            // Missing downloaded status
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Check the current status
                                state = cacheItem.state;
                                // With auto download on, QUEUED items that are downloadable and
                                // not live are queued again. An entry still marked PLAYING or
                                // STREAMING that is not the player's current item on this playlist
                                // is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while the player
                            // plays, and PAUSED while it is paused. A stopped player leaves its
                            // status as it was.
                            if (matches) {
                                // Audio item matches current cache item playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service bound to match current playback state
                    int itemCount = activity.playlist.size();
                    // Without a player, only the two file repairs run, and playback states are
                    // left as they are.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean hasFile = false;
                                if (cacheItem.downloaded) {
                                    // Downloaded/cache file
                                    hasFile = keepDownloads &&
                                            activity.audioCacheService != null &&
                                            cacheItem.path != null &&
                                            cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                    if (!hasFile) {
                                        // Show correct download status if we lost the file somehow
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        hasFile = keepDownloads &&
                                                activity.audioCacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(cacheItem.path)).exists();
                                        if (hasFile) {
                                            // Missing downloaded status
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task skips the redraw, and a false result means
            // no row changed.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's current playlist, sync it to the
            // service, refresh the list and then start a fresh cache sync. NOT_LOADED starts an
            // expand. An ERROR with an expand status ends the progress. PLAYLIST_SAVED is received
            // but changes nothing.
            final String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. The service follows the new list
                // afterwards only if it had no playlist or was on the old one.
                boolean hasTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                com.dorvano.the.nature.healing.Playlist.RepeatMode repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap, so the user's current choice carries over;
                // repeat is forced to OFF.
                com.dorvano.the.nature.healing.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                com.dorvano.the.nature.healing.Playlist builtPlaylist = com.dorvano.the.nature.healing.Radio125372_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    // These settings can be modified by the user at runtime - ensure they are set
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. syncServicePlaylist merges the player's index and state into
                    // the new list first. refreshList then redraws it, and savePlaylist makes it
                    // the manager's current list and writes the file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (hasTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == com.dorvano.the.nature.healing.AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // A new cache sync runs after every LOADED reply, even when no playlist was built.
                expandTask = new CacheSyncTask();
                expandTask.activity = Radio125372.this;
                expandTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same install as for LOADED, except that the list is not saved here, the
                // now-playing controls are not refreshed and the refresh progress ends.
                boolean hasTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                com.dorvano.the.nature.healing.Playlist.RepeatMode repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.OFF;
                com.dorvano.the.nature.healing.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                com.dorvano.the.nature.healing.Playlist builtPlaylist = com.dorvano.the.nature.healing.Radio125372_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    // These settings can be modified by the user at runtime - ensure they are set
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (hasTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                expandTask = new CacheSyncTask();
                expandTask.activity = Radio125372.this;
                expandTask.execute();
            } else if (!"com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other name. Only an expand error ends the
                // progress; load and save errors change nothing on screen.
                String statusString = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // playback of another list never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                // Update buttons
                String stateName = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // The STATE extra must be one of PlaybackState's names; valueOf throws for an
                // absent or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped sets the seek bar and the time back to 0:00, shows the play
                        // button and stops the blinking with the time left visible. The seek bar
                        // is looked up only here, so before the first stop a POSITION_CHANGED
                        // broadcast updates the time text alone.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Don't overwrite custom status
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Reached only when the status is neither null nor the no_track text;
                            // those two stay on screen.
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the time blinking, until a Stopped,
                    // Playing or Preparing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updateNowPlayingUi also schedules the one-second progress updates while
                        // playing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's text, the pause button and a zero position
                        // before playback starts.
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
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // After every state change the rows are redrawn, so each one shows its new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0, and TimeFormatter turns it into the time text.
                    int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(com.dorvano.the.nature.healing.TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setTimeText(com.dorvano.the.nature.healing.TimeFormatter.format(position));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped, with a status other than no_track on screen, becomes empty, so the
                // title clears.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == com.dorvano.the.nature.healing.AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear now playing text since we just stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no work here. An ERROR's message, when present, replaces the
                // title.
                String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives both results of SetRingtoneService; neither changes anything on screen.
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * First step when system settings cannot be written. It remembers the request and explains it
     * in a dialog; OK opens the system screen that manages write settings for this package, under
     * REQ_WRITE_SETTINGS. onActivityResult resumes with requestSetAsSound if the right was
     * granted. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int result) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = result;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        });
    }

    private void requestSetAsSound(final int requestCode, final int result) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = result;
        // Second step: permission to write external storage. When the system asks for a rationale,
        // a dialog explains first, and its OK requests the permission with the pending code;
        // otherwise the request goes out at once. Either way, onRequestPermissionsResult finishes
        // the job using the stored position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(com.dorvano.the.nature.healing.Radio125372.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            } else {
                // Request permissions
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Set as sound
            switch (requestCode) {
                // With the permission held, the code picks the sound type and the sound is set
                // now, and the pending values are then cleared. Example: a ringtone for row 4
                // arrives as code 1 with result 4 and calls setRingtoneForItem(4, TYPE_RINGTONE).
                case REQ_RINGTONE_PERMISSION:
                    setRingtoneForItem(result, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION_PERMISSION:
                    setRingtoneForItem(result, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM_PERMISSION:
                    setRingtoneForItem(result, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelListener
     * handles the dialog being cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio125372.this);
        android.support.v7.app.AlertDialog alert = builder
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
        alert.show();
    }

    /**
     * Checks run in order, and each failure stops with a long toast: external storage mounted, a
     * playlist, an item at the position, not a live stream, and a phone when a ringtone is asked
     * for. The work itself goes to SetRingtoneService with the item, the playlist's folder and the
     * sound type.
     */
    private void setRingtoneForItem(int position, int soundType) {
        final String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            // The playlist is read once, so the item and the folder both come from the same list.
            final com.dorvano.the.nature.healing.Playlist thisPlaylist = playlist;
            if (thisPlaylist != null) {
                final com.dorvano.the.nature.healing.AudioItem audioItem = thisPlaylist.isValidIndex(position) ? thisPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Send to the set ringtone service
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", thisPlaylist.folder);
                    setRingtoneIntent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            int resId = R.string.unable_to_set_no_external_storage;
            final String message = getString(resId, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets shuffle on the activity's list and on the service's list, which can be the same object
     * after onServiceConnected adopted it. The mode is stored as PLAYLIST_MODE. A toast appears
     * only for non-empty text; the options menu passes null for none.
     */
    private void setPlaybackMode(com.dorvano.the.nature.healing.Playlist.ShuffleMode shuffleMode, String shuffleModeText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        com.dorvano.the.nature.healing.Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = null;
        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (shuffleModeText != null && shuffleModeText.length() > 0) {
            showToast(shuffleModeText);
        }
    }

    /**
     * Same pattern as setPlaybackMode, for repeat: the service gets the mode through
     * setRepeatMode, the activity's list gets it directly, and it is stored as REPEAT_MODE.
     */
    private void setRepeatMode(com.dorvano.the.nature.healing.Playlist.RepeatMode repeatMode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = null;
        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * playing counts only when the service plays this playlist. In that case pause is shown and
     * play is gone; otherwise the reverse, so one of the two is visible. The buttons are looked up
     * on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean setPlay = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the uri differs from the last one that yielded no track info
    private boolean hasNewTrackInfo(String uri) {
        // A null uri counts as not new. Example: after stream u came back empty, lastBadHtml is u,
        // so asking for u again shows the dialog without a lookup, while any other uri is looked
        // up.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125372 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio125372 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125372 radio) {
        radio.removeDialog(2);
    }

    /**
     * Takes a finished lookup, possibly from a task callback, and posts the dialog work to
     * mainHandler. That handler was created on the main thread along with the activity, so the
     * views are touched there.
     */
    void showTrackInfo(final com.dorvano.the.nature.healing.AudioItem item, final com.dorvano.the.nature.healing.ShoutcastInfo shoutcastInfo) {
        // Task is finishing
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed first, so the next info request builds a fresh
                    // one.
                    removeDialog(3);
                    // Stream info counts only when it is not the shared empty instance, compared
                    // by identity. A non-empty name goes two line breaks below the title: title
                    // Rain and name N give Rain, a blank line, then N.
                    if (shoutcastInfo != null && shoutcastInfo != com.dorvano.the.nature.healing.ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline depending on whether online is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                            getString(shoutcastInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides their
                    // sections. The description comes from the item, and its scroll starts at the
                    // top. showDialog(2) builds the dialog on first use and runs onPrepareDialog
                    // each time.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    // Set the text to show current time
    private void setTimeText(String timeText) {
        // Looks the time view up on first use and caches it; when there is no view, nothing is
        // updated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * 0xffffffff means no color was passed, and the toolbar theme's text color is used instead;
     * when that theme attribute is absent, primaryColor keeps its previous value. secondaryColor
     * becomes the theme's accent for primaryColor, or primaryColor itself without a theme. SRC_IN
     * keeps each icon's shape and paints it in primaryColor.
     */
    private void applyThemeColors(int themeColor) {
        // Key colors
        if (themeColor == 0xffffffff) {
            // Match the toolbar theme if a color was not passed
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = com.dorvano.the.nature.healing.ThemeUtils.getTextColor(com.dorvano.the.nature.healing.ThemeUtils.getTheme(this, themeId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        // Calculate the highlight color for the theme
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = com.dorvano.the.nature.healing.ThemeUtils.getAccentColor(com.dorvano.the.nature.healing.ThemeUtils.getTheme(this, themeId), primaryColor);
        }
        // Text and control colors
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView playTime = (TextView)findViewById(R.id.time_current);
        if (playTime != null) playTime.setTextColor(primaryColor);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to load the saved json playlist, passing the allowed age in milliseconds;
     * onCreate passes 0 or one day, and onRestart passes one day. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.LOAD", null, this, com.dorvano.the.nature.healing.Radio125372_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125372_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's current playlist is set before the service starts, so the SAVE action has this
     * activity's list to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.action.SAVE", null, this, com.dorvano.the.nature.healing.Radio125372_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125372_playlist.json");
        com.dorvano.the.nature.healing.Radio125372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. The info entry needs an item; the ringtone entry needs
        // its flag and a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            com.dorvano.the.nature.healing.AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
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
        return getString(R.string.Radio125372_activity_title);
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
        // The parent screens used for navigation come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        final String flavor = "material";
        return parentChecker.isReachable(this, flavor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the right is checked again directly. When it is granted
        // and both pending values are set, the flow continues at the storage permission step;
        // otherwise the request is dropped.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    requestSetAsSound(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and plays its current index, or index 0 without a
        // playlist. Pause and stop are forwarded as service actions.
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                nextIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
                nextIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                startService(nextIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next move the service when it plays this list. Otherwise they only move
            // the local list's current index and redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, and
            // a toast names the new state.
            com.dorvano.the.nature.healing.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == com.dorvano.the.nature.healing.Playlist.ShuffleMode.SEQUENTIAL) {
                String stringText = getString(R.string.audio_shuffle_is_on);
                setPlaybackMode(com.dorvano.the.nature.healing.Playlist.ShuffleMode.SHUFFLE, stringText);
            } else {
                String stringText = getString(R.string.audio_shuffle_is_off);
                setPlaybackMode(com.dorvano.the.nature.healing.Playlist.ShuffleMode.SEQUENTIAL, stringText);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null playlist or
            // mode counts as OFF, so the first tap gives ONE_TRACK.
            com.dorvano.the.nature.healing.Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    String stringText = getString(R.string.repeating_current_song);
                    setRepeatMode(com.dorvano.the.nature.healing.Playlist.RepeatMode.ONE_TRACK, stringText);
                    break;
                case ONE_TRACK:
                    stringText = getString(R.string.repeating_all_songs);
                    setRepeatMode(com.dorvano.the.nature.healing.Playlist.RepeatMode.ALL_TRACKS, stringText);
                    break;
                case ALL_TRACKS:
                    stringText = getString(R.string.repeat_is_off);
                    setRepeatMode(com.dorvano.the.nature.healing.Playlist.RepeatMode.OFF, stringText);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu. An id of -1 goes to the
        // base class, as do unknown groups.
        int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        com.dorvano.the.nature.healing.AudioItem selectedItem = null;
        switch (group) {
            // Sound groups 1 to 3 first need the right to write system settings and then storage
            // permission, and each step keeps the code and the position. Example: group 2 on row
            // 7, with settings writable, calls requestSetAsSound(2, 7).
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQ_RINGTONE_PERMISSION, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQ_RINGTONE_PERMISSION, listPosition);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQ_NOTIFICATION_PERMISSION, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQ_NOTIFICATION_PERMISSION, listPosition);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQ_ALARM_PERMISSION, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQ_ALARM_PERMISSION, listPosition);
                    }
                }
                break;
            case 4:
                // Share sends the row's text, built by buildNowPlayingText, through ACTION_SEND as
                // plain text.
                if (shareAllowed) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            // Craft a fallback message if the above doesn't yield anything
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(Radio125372.this, fallbackIconId);
                                text = getString(R.string.listening_to, appName);
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Info stores the item and opens progress dialog 3; its onPrepareDialog starts the
            // lookup for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        // Show progress
                        showDialog(3);
                    }
                }
                break;
            // Download and play builds a play intent for this row carrying the playlist id, the
            // manager prefix, the title and a PendingIntent that reloads the saved playlist. It
            // wraps that intent in a PendingIntent for the cache service, bound or started, which
            // starts the download. Fresh IdGenerator codes keep the PendingIntents apart, since
            // ones that differ only in extras would otherwise resolve to the same PendingIntent.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        com.dorvano.the.nature.healing.Playlist thisPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", com.dorvano.the.nature.healing.Radio125372_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                        }
                        Intent loadIntent = com.dorvano.the.nature.healing.Radio125372_PlaylistManager.createLoadIntent(this, "Radio125372_playlist.json");
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Queues a download without autoplay, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the row is the service's current one, the service also stops. In both cases the
            // cache item value for the row's uri is set to 0 and the rows are redrawn, though for
            // a row that is not current this needs the bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(listPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound service, or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    // Use this method to configure the content
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        // Local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125372_activity_title);

        // Inflate the player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with radio_controls; NO_ID lets the inflated root keep its
        // own id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop are looked up and routed to onClick.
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

        // The list and its linear layout manager must exist before refreshList or
        // savePlaybackState run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIconId == -1) {
            fallbackIconId = AppInfo.getNameId(this);
        }

        // Restore saved state
        final boolean hasInstance =  instance != null;
        // Restores the fields that onSaveInstanceState wrote. savedTrackInfoFetch records that an
        // info lookup was in progress when the state was saved.
        boolean savedTrackInfoFetch = false;
        if (hasInstance) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            lastBadHtml = instance.getString("LastBad7Html");
            pendingTrackItem = (com.dorvano.the.nature.healing.AudioItem)instance.getParcelable("GettingTrackInfo");
            savedTrackInfoFetch = pendingTrackItem != null;
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            statusText = instance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = instance.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }

        // Get the auto play track number
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to play once the service connects; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable list is loaded through it; otherwise the playlist
        // is built now from the resource arrays and shown. If the manager is busy, its coming
        // broadcast supplies the list. Expandability is then computed here only on a fresh start,
        // and a running expand gets its progress indicator back.
        if (!com.dorvano.the.nature.healing.Radio125372_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = com.dorvano.the.nature.healing.Playlist.isExpandable(this, R.array.Radio125372_track_types, R.array.Radio125372_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Only force a refresh if no information is present to be updated
                long maxAge = showingTrackInfo || savedTrackInfoFetch ? 0 : 24 * 60 * 60 * 1000;
                // maxAge is 0 when the info dialog was showing or a lookup was pending at save
                // time; otherwise it is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist(maxAge);
            } else {
                // Build the static playlist
                com.dorvano.the.nature.healing.Playlist.PlaylistExpander builder = new com.dorvano.the.nature.healing.Playlist.PlaylistExpander(this);
                builder.folder = "Radio125372/radio_playlist_505860_260045_125372";
                builder = builder.addTracks(this, R.array.Radio125372_track_files, R.array.Radio125372_track_titles, R.array.Radio125372_track_descriptions, R.array.Radio125372_track_types);
                builder.expandMode = com.dorvano.the.nature.healing.Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (instance == null) {
                playlistExpandable = com.dorvano.the.nature.healing.Playlist.isExpandable(this, R.array.Radio125372_track_types, R.array.Radio125372_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (com.dorvano.the.nature.healing.Radio125372_PlaylistManager.isExpanding(this)) {
                // Reconnect to an expand task that is running
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Tint the controls
        applyThemeColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView, so onPrepareDialog
        // and onSaveInstanceState can reach it; its OK and its cancel both clear showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog. Cancelling it while a task runs cancels
        // the task and removes the dialog, so the next request builds it anew.
        Dialog dialog = null;
        switch (which) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).
                create();

                break;

            case 3:
                // Create a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(com.dorvano.the.nature.healing.Radio125372.this);
                String progressText = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressText);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While shareMenuEnabled, share is always shown as an action with its icon. The refresh
        // item is kept only when refreshNeeded, and it is captured in refreshMenuItem so
        // showRefreshProgress and hideRefreshProgress can expand and collapse its action view.
        // Progress requested before the menu existed starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean enableShare = shareMenuEnabled;
        if (enableShare) {
            // Show as action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove menu
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stop a running track info fetch
        if (trackInfoTask != null) {
            // A running info lookup is cancelled and its item cleared, and the service reference
            // is dropped before the base class finishes.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false fall through to the base class. The repeat items need a
        // playlist. The shuffle items apply the mode without a toast and are then passed to the
        // base class as well.
        boolean handled = true;
        com.dorvano.the.nature.healing.Playlist.RepeatMode repeatMode;
        com.dorvano.the.nature.healing.Playlist.ShuffleMode shuffleMode;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = com.dorvano.the.nature.healing.Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = com.dorvano.the.nature.healing.Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = com.dorvano.the.nature.healing.Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(shuffleMode, null);
                handled = false;
                break;

            // Refresh saves the scroll position and state first, then rebuilds the list from
            // resources through the manager.
            case R.id.refresh:
                {
                    // Save list position and playback state
                    savePlaybackState();
                    // Expand the playlist from embedded resources
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    String text = "";
                    // With a service track, the text is listening_to with the service's
                    // now-playing text (unless that is the no_track text), followed by a remote
                    // item's uri after a space. Without one, the playlist's current item goes
                    // through buildNowPlayingText. An empty result falls back to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        com.dorvano.the.nature.healing.AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            com.dorvano.the.nature.healing.AudioItem currentItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(currentItem);
                        }
                    }
                    // Craft a fallback message if the above doesn't yield anything
                    if (text.length() == 0) {
                        String appName = AppInfo.getAppName(Radio125372.this, fallbackIconId);
                        text = getString(R.string.listening_to, appName);
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // The scroll position and state are saved on every pause, so refreshList can restore the
        // scroll later.
        super.onPause();
        // Save list position and playback state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        // Show track information
        super.onPrepareDialog(which, dialog);
        // Runs before each showing. For dialog 2 it copies the stored strings into the views, and
        // the title falls back to track_has_no_title. Artist, album, year, stream info and
        // description each show their heading, line and text only when their string is non-empty,
        // and hide all three otherwise. For dialog 3 it starts the lookup.
        if (which == 2) {
            // Nothing is filled when the dialog is not meant to show or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    // trackInfoScrollY is 0 after a fresh lookup and holds the saved offset after
                    // recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        (scrollView).post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (which == 3) {
            final com.dorvano.the.nature.healing.AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream is looked up by uri through StreamInfoTask, unless the last lookup
                // for that uri came back empty; an empty answer is recorded in lastBadHtml before
                // the dialog shows. Other items use Radio125372TrackInfoCallback: assets are read
                // by AssetInfoTask, and anything else by FileInfoTask from its uri.
                final boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    if (!hasNewTrackInfo(item.uri)) {
                        // The last fetch for this stream yielded nothing, so show what is known
                        showTrackInfo(item, com.dorvano.the.nature.healing.ShoutcastInfo.empty());
                    } else {
                        pendingTrackItem = item;
                        StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(com.dorvano.the.nature.healing.ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo == com.dorvano.the.nature.healing.ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        com.dorvano.the.nature.healing.StreamInfoTask task = new com.dorvano.the.nature.healing.StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio125372TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        com.dorvano.the.nature.healing.AssetInfoTask task = new com.dorvano.the.nature.healing.AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Prefix the subfolder for the playlist onto the filename of the item
                            String filename = item.uri;
                            // The asset path is the playlist's folder, or this screen's default
                            // folder when there is no playlist, joined to the item uri with a
                            // slash; an empty folder leaves the uri alone. Example: folder F and
                            // uri a.mp3 give F/a.mp3.
                            String savedPlaylistFolder = playlist != null ? playlist.folder : "Radio125372/radio_playlist_505860_260045_125372";
                            String address = savedPlaylistFolder != null && !"".equals(savedPlaylistFolder) ? savedPlaylistFolder + "/" + filename : filename;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(address);
                            task.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog still shows, with only what the item itself holds.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, com.dorvano.the.nature.healing.ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        com.dorvano.the.nature.healing.FileInfoTask task = new com.dorvano.the.nature.healing.FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Nothing to fetch, close the progress dialog and say so
                if (mainHandler != null) {
                    mainHandler.post(new Radio125372UnableToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the handler code passed to requestPermissions
        switch (requestCode) {
            // Codes 1 to 3 come from requestSetAsSound. A grant sets the sound for the stored row.
            // A refusal, or an empty grantResults from an interrupted request, does nothing. Other
            // codes go to the base class, and the pending values are cleared in every case.
            case REQ_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionResult, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionResult, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionResult, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists refresh when the screen returns. A status of EXPANDED expands
        // again from resources, SAVED reloads the file with a one-day max age, and any other
        // status leaves the list alone.
        super.onRestart();
        // Auto-update the playlist only if expandable
        if (playlistExpandable) {
            AdManager.refresh();
            final com.dorvano.the.nature.healing.PlaylistStatus status = com.dorvano.the.nature.healing.Radio125372_PlaylistManager.readStatus(this);
            if (status == com.dorvano.the.nature.healing.PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == com.dorvano.the.nature.healing.PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instance) {
        // These keys must match the reads in onCreate. GettingTrackInfo is written only during a
        // lookup, and the scroll offset only while dialog 2 shows; otherwise onCreate reads 0 for
        // the offset.
        super.onSaveInstanceState(instance);
        if (pendingTrackItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        instance.putString("LastBad7Html", lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    instance.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
        }
        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        instance.putBoolean("StartProgressWhenActionReady", progressActive);
        instance.putBoolean("NeedRefreshAction", refreshNeeded);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player with the START action and PLAYER_TYPE 3 unless it is already bound or
        // binding, and binds the cache service unless it is bound. Each receiver is registered
        // once, and the null checks pair with onStop, which unregisters and clears them.
        // updateNowPlayingUi runs at once with any service reference still held; the new
        // connection refreshes the controls again when it arrives.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Try to reconnect to player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart in order. An expandable list is saved unless the manager is saving or
        // expanding, the cache sync is cancelled, both services are unbound and the receivers
        // unregistered. The cached views are released so later updates look them up again, and the
        // refresh progress ends.
        super.onStop();
        // Auto saving changes is only for expandable playlists
        if (playlistExpandable) {
            if (!com.dorvano.the.nature.healing.Radio125372_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Stop expand task if any
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbind from the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release the views so no more updates can occur
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // 0xffffffff means no toolbar color; otherwise the controls bar takes the toolbar color.
        // The controls are tinted from themeColor in either case.
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                // Match the bottom of the activity with the top of the toolbar
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Tint the controls ...
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the controls from the service, but only while it plays this playlist. The title is
     * rewritten only when trackTitleView is null, which holds after onStop or playTrack released
     * it. A position of -1 shows 0:00. While playing, progressRunnable is scheduled one second
     * later and reschedules itself from there.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                // Update control view
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(com.dorvano.the.nature.healing.TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Updates the seek bar and time display once per second while playing
    private Runnable progressRunnable = new Runnable() {
        // Reads the service position once a second. It updates the seek bar and the time when a
        // seek bar is held, or the time alone otherwise, and it posts itself again only while the
        // service is playing, so the chain ends on pause or stop.
        @Override
        public final void run() {
            if (audioService != null) {
                // Use time display for use with a seekbar
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(com.dorvano.the.nature.healing.TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Use current time display
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(com.dorvano.the.nature.healing.TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}

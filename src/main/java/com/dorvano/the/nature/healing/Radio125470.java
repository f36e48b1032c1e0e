/*
 * Runs one radio or playlist screen: it shows the tracks in a RecyclerView with play, pause and
 * stop buttons, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate builds the playlist straight from resource arrays, or asks
 * Radio125470_PlaylistManager to load or expand it; the manager's answer comes back as a local
 * broadcast to PlaylistManagerReceiver, which adopts the list and hands it to the player. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so each start is paired with one stop. The playlist, audioService and audioCacheService fields
 * are shared by the connections, receivers, menus and the background CacheSyncTask. The
 * pendingRequestIndex and pendingRequestType pair carries a ringtone request across permission
 * dialogs and the system settings screen.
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
 * Three listener roles meet here: onClick serves the player buttons, while onItemClick and
 * onCreateItemContextMenu are called by PlaylistAdapter for row taps and long presses, so every
 * user action ends in one of these methods.
 */
public class Radio125470 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so one checker is shared by every instance; it is read only by isParentReachable.
     */
    private static ParentChecker navigationHelper = new ParentChecker();
    /**
     * -1 marks "not yet known"; onCreate fills it from AppInfo.getNameId, and both share paths
     * pass it to AppInfo.getAppName for the fallback text.
     */
    int stationId = -1;
    /**
     * Holds the last background color from onToolbarSwatchReady; it is set only when that color is
     * not -1.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only while the options menu keeps its refresh item (needsRefresh), and null otherwise,
     * so the refresh animation methods test it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found, and both animation methods clear it.
     */
    private boolean refreshPending;
    /**
     * True when the playlist comes through the playlist manager; it decides whether the refresh
     * item stays in the options menu and is kept across recreation in the bundle.
     */
    private boolean needsRefresh;

    // state restored from bundle
    boolean showingTrackInfo;
    /**
     * The track whose info lookup is running; it is saved as "GettingTrackInfo" so a lookup
     * survives recreation, and a restored non-null value forces a zero-age playlist load in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running lookup started by onPrepareDialog(3); canceling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml treats any non-null uri that differs from this value as new; the value is
     * restored and saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The track info fields are filled by showTrackInfo and shown by onPrepareDialog(2); all of
     * them go into the bundle so an open dialog shows the same text after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The last text passed to setTrackTitle, saved as "StatusText" and put back on the title at
     * creation; the receiver compares it with the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog; it is read from the view only in onSaveInstanceState
     * and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Set by the player connection and cleared in onStop or on disconnect; onStart and playTrack
     * check it before binding again.
     */
    private boolean serviceBound;
    // broadcast and service connection
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the cache connection is made; context menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown on screen; after a connection it may be the player's own instance, so cursor
     * moves here and in the player stay in step.
     */
    private Playlist playlist;
    private PlaylistLoader playlistTask;
    private CacheSyncTask cacheTask;

    /**
     * Computed by Playlist.isExpandable from the track type and file arrays; it picks between the
     * manager-driven path and building the list in place.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    // UI
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // permission
    private int pendingRequestIndex = -1;
    /**
     * Despite its name, pendingRequestIndex holds the request code (1 ringtone, 2 notification, 3
     * alarm) and pendingRequestType holds the track index; both are -1 when no request is pending,
     * and every dialog exit path resets them.
     */
    private int pendingRequestType = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType audioSourceType = PlayerType.STREAM;

    // main UI thread handler
    private final Handler handler = new Handler();
    /**
     * Kept so showToast reuses one Toast, and new text replaces the text of a toast still on
     * screen.
     */
    private Toast toast = null;
    /**
     * Both theme colors are overwritten by applyToolbarColors during onCreate.
     */
    private int themeTextColor = -536870913;
    private int themeTintColor = -536870913;
    /**
     * The view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Set before bindService so a second onStart during the bind does not bind again; cleared in
     * onStop together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    /**
     * These flags gate both the context menu entries and the handling in onContextItemSelected; as
     * set here only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls only the toolbar share action in onCreateOptionsMenu, not the context menu share
     * entry.
     */
    private boolean shareMenuVisible = true;

    /**
     * The phase of the blink: when it is true the next tick shows the time text, when false the
     * next tick hides it.
     */
    private boolean blinkOn = false;

    private int rotation = -1;
    /**
     * Asks for track 0 to start once the player and the list are both ready; onCreate sets it
     * false, and the connection and setupRecyclerView clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * The track index from the "AutoPlayTrack" intent extra, or -1; it takes priority over
     * pendingAutoPlay and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The binder is a ServiceBinder whose serviceRef points to the AudioService; the connection
     * refreshes the controls first, then settles which playlist the player holds, then runs any
     * pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A player already paused on this list makes the time text blink at once, matching
            // what the Paused broadcast would do.
            if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinker) {
                    blinker.start();
                }
            }

            // When the player already holds a non-empty list that isSameAs ours, its instance is
            // adopted so index and state are shared; an empty or missing list gets ours; a
            // different non-empty list is left alone.
            if (null != playlist && null != audioService) {
                Playlist current = audioService.getPlaylist();
                if (null != current && 0 != current.size()) {
                    // the player already holds this playlist, so use its copy
                    if (playlist.isSameAs(current)) {
                        // After this assignment, cursor moves through playlist also move the
                        // player's current track.
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            // The adapter still holds the old instance, so it is switched to the
                            // shared one.
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track wins: for example, AutoPlayTrack 4 plays track 4 and clears
                // both auto-play requests, so track 0 is never started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }

                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioCacheService is set before the flag and before the sync task runs, because
            // CacheSyncTask reads it from the activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's file is merged into it
            // after, so the merge lands in the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125470_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio125470.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    // toggles the current time text on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkOn, so the time text is visible on every other tick; Preparing,
            // Stopped and Playing stop the timer and leave the text visible.
            if (null != currentTimeView) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // The runnable reposts itself every 1000 ms only while the player reports isPlaying, so
        // the chain ends on its own at the first tick after a pause or stop.
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the text then shows "0:00",
                    // while the bar still receives -1.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // With no seek bar only the time text is updated, and the chain continues through
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (-1 != position) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * then the address of a remote item, all wrapped in the listening_to string. A null item or
     * empty fields give that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                // Only the fields that exist are joined: artist "A" with year "1999" gives "Song
                // (A, 1999)", and year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // append the track's address
                if (item.isRemote()) {
                    // The space is added only when text already exists.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }

            } else {
                // Without a title only the uri is used, and the isRemote append is skipped, so the
                // address never appears twice.
                String uri = item.uri;
                if (null != uri && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the request code and track index, then checks WRITE_EXTERNAL_STORAGE: if it is
     * missing, the code either explains and asks, or asks directly, and onRequestPermissionsResult
     * finishes the job; if it is granted, the sound is set now and the pair cleared.
     */
    private void handlePermissionRequest(int requestCode, int index) {
        pendingRequestIndex = requestCode;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After the rationale, the positive button asks for the permission using the
                // stored request code, so onRequestPermissionsResult can map it back to a sound
                // type.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio125470.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestIndex);
                                break;

                            // Every button other than positive, and a cancel, clears the pending
                            // pair, so a stale index is never used later.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestIndex = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestIndex = -1;
                        pendingRequestType = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted. Just set the ringtone and get out of here.
            int type;

            // Request codes map to sound types: 1 is ringtone, 2 notification and 3 alarm; any
            // other code sets nothing but still clears the pair.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFor(index, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFor(index, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFor(index, type);
                    break;

                default:
                    break;
            }

            pendingRequestIndex = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, treating a save older
     * than ageMillis per the manager's rules; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.LOAD", null, Radio125470.this, Radio125470_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125470_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125470 radio) {
        radio.trackInfoTask = null;
        radio.pendingItem = null;
    }

    /**
     * Sets the scroll offset to the top, so the next onPrepareDialog(2) shows the dialog from its
     * start.
     */
    static void resetTrackInfoScroll(Radio125470 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Dialog id 2 is the track info alert from onCreateDialog.
     */
    static void removeTrackInfoDialog(Radio125470 radio) {
        radio.removeDialog(2);
    }

    /**
     * Can be called from a lookup callback, so the lookup state is cleared at once and all dialog
     * work is posted to the handler, which was created on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the "getting track info" progress dialog; it is removed so the
                    // next request builds a new one.
                    removeDialog(3);

                    // build and save to bundle
                    if (null != info && info != ShoutcastInfo.empty()) {
                        // The identity test against ShoutcastInfo.empty() treats the shared empty
                        // object as "no stream info". With a name, for example title "Song" and
                        // name "Live", the title becomes "Song", two line breaks, then "Live".
                        String lineSep = System.getProperty("line.separator");
                        trackTitle = (info.getName().length() > 0) ? item.title + lineSep + lineSep + info.getName() : item.title;

                        // Status, current and unique listeners, peak, maximum and bitrate go on
                        // five lines that onPrepareDialog shows in their own section.
                        trackShoutcast = getString((0 != info.online) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;   // reset

                    // The flag is set before showDialog, because onPrepareDialog(2) fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // 50 is the request code used by requestWriteSettingsPermission; after the settings
            // screen closes, the stored request is replayed through handlePermissionRequest only
            // when the right was granted, and the pair is cleared otherwise.
            case 50:
                if (canWriteSettings()) {
                    // get the request code and track index and do it all over again.
                    if (pendingRequestIndex != -1 && pendingRequestType != -1) {
                        handlePermissionRequest(pendingRequestIndex, pendingRequestType);
                    }
                } else {
                    pendingRequestIndex = -1;
                    pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                // Play hands our list to the player and starts it at the list's current index, or
                // at 0 with no list, with player type 3.
                case R.id.play:
                    if (null != audioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio125470.this, audioService.getClass());
                        intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;

                case R.id.pause:
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio125470.this, audioService.getClass());
                        startService(intent);
                    }
                    return;

                case R.id.stop:
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio125470.this, audioService.getClass());
                        startService(intent);
                    }
                    return;

                // Prev and next go to the player only when it holds this list; otherwise just our
                // list's cursor moves and the rows are redrawn, so nothing starts playing.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Radio125470.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (null != playlist) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }
                    }
                }
                return;

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Radio125470.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (null != playlist) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }
                    }
                }
                return;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on, so the next tap turns it off.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaybackMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                return;

                case R.id.indicator_repeat: {
                    // The current mode comes from our list; with no list or no mode it counts as
                    // OFF.
                    Playlist.RepeatMode mode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step updates
                    // the player, our list and the preferences.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;

                        default:
                            return;
                    }
                }
                return;

                default:
                    return;
            }
        }
    }

    /**
     * Menu items come from onCreateItemContextMenu, where the group id is the action and the item
     * id the track index; groups 1 to 4 and 6 are added there, and the other groups act on the
     * same index when they are given.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PendingIntent cacheIntent;
        // The menu item id holds the track index (see onCreateItemContextMenu) and the group id holds
        // the action.
        int index = item.getItemId();

        // An index of -1 goes straight to the superclass.
        if (-1 != index) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm need the write settings right first; with it,
                // the storage permission flow runs, and without it the system settings screen is
                // opened and onActivityResult resumes the request.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (null != playlist) {
                            AudioItem audio = playlist.getItem(index);
                            if (null != audio) {
                                // If there is no text set by the player, show what's in playlist.
                                String text = buildNowPlayingText(audio);
                                if (0 == text.length()) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }
                        if (null != intent) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Track info stores the item, then shows progress dialog 3, whose onPrepareDialog
                // starts the lookup for pendingItem.
                case 6:
                    if (null != playlist) {
                        AudioItem audio = playlist.getItem(index);
                        if (null != audio) {
                            audio.type.isLiveStream();
                            pendingItem = audio;
                            showDialog(3);
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Download-then-play runs only for downloadable items that are not live streams;
                // other items break out and still return true at the end.
                case 11:
                    // download the track and play it once it is cached
                    if (null != playlist) {
                        AudioItem audio = playlist.getItem(index);
                        if (null != audio && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because Android treats two PendingIntents with equal intents and
                            // codes as one and would reuse the first one's extras.
                            int requestCode = IdGenerator.next();

                            Playlist cp = playlist;
                            String title = audio.title;

                            // This intent, wrapped in cacheIntent, starts playing the track at
                            // index in AudioService once the cache has it, naming the playlist,
                            // the manager prefix and the title.
                            intent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, Radio125470.this, AudioService.class);
                            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                            if (null != cp) {
                                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", cp.id);
                            }
                            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125470_PlaylistManager.getActionPrefix());

                            if (null != title && !title.isEmpty()) {
                                intent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                            }

                            // A second PendingIntent lets the player reload this screen's playlist
                            // file when it needs the list.
                            Intent loadIntent = Radio125470_PlaylistManager.createLoadIntent(Radio125470.this, "Radio125470_playlist.json");
                            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio125470.this, IdGenerator.next(), loadIntent, 0));
                            cacheIntent = PendingIntent.getService(Radio125470.this, requestCode, intent, 0);

                            if (null != cacheIntent) {
                                // With the cache service bound the download starts directly;
                                // without it a one-time AudioCacheService start carries the same
                                // autoplay intent.
                                if (null != audioCacheService) {
                                    audioCacheService.startDownload(audio.uri, false, true, cacheIntent);
                                } else {
                                    // one-time cache service
                                    intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audio.uri);
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", cacheIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            }
                            return true;
                        }
                    }
                    break;

                // Queue a download only for downloadable, non-live items; without a bound cache
                // service the one-time start sets AUTOPLAY to false.
                case 12:
                    // download the track without playing it
                    if (null != playlist) {
                        AudioItem audio = playlist.getItem(index);
                        if (null != audio && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.queueDownload(audio.uri);
                            } else {

                                // one-time cache service
                                intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Canceling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem audio = playlist.getItem(index);
                        if (null != audio) {
                            audioCacheService.cancelDownload(audio.uri);
                            return true;
                        }
                    }
                    break;

                // Delete uses the bound cache service if present, otherwise it sends a DELETE
                // action to a one-time service start.
                case 19:
                    // delete the cached copy
                    if (null != playlist) {
                        AudioItem audio = playlist.getItem(index);
                        if (null != audio) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCache(audio.uri);

                            } else {
                                // one-time cache service
                                intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Resetting the stored value to 0 stops playback first when the row is the
                // player's current track on this list; otherwise only the cache entry is reset,
                // which needs a bound cache service.
                case 18:
                    // reset the saved playback position
                    if (null != audioService && null != playlist) {
                        boolean reset = false;

                        // Both tests are needed: the same index in another list is a different
                        // track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (null != audioCacheService) {
                                audioCacheService.setItemValue(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setItemValue(playlist.getUri(index), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the row the player is playing from this list; for any
                // other row the case breaks and nothing is sent.
                case 16:
                    if (null != audioService && null != playlist) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, Radio125470.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (null != audioService && null != playlist) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null, Radio125470.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

            }
            // A case that breaks out still reaches this line, so the item counts as handled even
            // when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores track info and refresh state from the bundle,
     * reads the auto-play extra, then chooses where the playlist comes from. The steps run in this
     * order because the playlist path reads showingTrackInfo and flags restored above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125470_activity_title);

        // Override default stub resource to replace with audio controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub in the shared layout is swapped for the radio controls before the buttons are
        // looked up, since the buttons live in that layout.
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id set in radio_controls instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here, so the layout has to contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Radio125470.this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == stationId) {
            stationId = AppInfo.getNameId(this);
        }

        int flags = 0;

        // flags becomes 1 when the track info dialog was open or a lookup was running; the
        // playlist load below then asks for a zero max age.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            flags = showingTrackInfo ? 1 : 0;
            // The keys read here have to match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                flags = 1;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is put back on the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            // progress state
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // handle auto play
        Intent intent = getIntent();

        if (null != intent) {
            // -1 means no track was asked for; a value of 0 or more is played when both the player
            // and the list are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is not already loading, the list is built now; while it is loading,
        // the coming broadcast supplies the list.
        if (!Radio125470_PlaylistManager.isLoading(Radio125470.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125470_track_types, R.array.Radio125470_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86,400,000 ms is 24 hours; when a dialog was open or a lookup pending, 0 is sent
                // instead.
                loadPlaylist(!showingTrackInfo && 0 == flags ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the files, titles, descriptions and
                // types arrays under the fixed asset folder, using the saved shuffle mode and
                // repeat OFF, and is bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125470/radio_playlist_505860_260045_125470";
                expander = expander.addTracks(this, R.array.Radio125470_track_files, R.array.Radio125470_track_titles, R.array.Radio125470_track_descriptions, R.array.Radio125470_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupRecyclerView();
            }

        } else {
            // During a load still running, expandability is recomputed only on a fresh start,
            // because a restored bundle already carries it.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio125470_track_types, R.array.Radio125470_track_files);
                needsRefresh = playlistExpandable;
            }

            // A running expansion shows the refresh animation, which waits in refreshPending if
            // the menu is not built yet.
            if (Radio125470_PlaylistManager.isExpanding(Radio125470.this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The progress dialog can be canceled; canceling stops the lookup, clears its state
            // and removes the dialog so the next showDialog(3) builds a fresh one.
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, canceling just closes the dialog and leaves
                        // pendingItem as it was.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;

            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog is shown.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                this.trackInfoView = textEntryView;

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // customize the currently prepared menu
        if (shareMenuVisible) {
            // The share item is pinned to the toolbar as an action with its own icon; with
            // shareMenuVisible false it is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only lists that need refresh keep the refresh item, and a refresh asked for before this
        // point starts its animation now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is canceled and its item dropped, so no callback works with this activity
        // once it is destroyed.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position and player state first, then re-expands the playlist
            // through the manager.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share prefers the player's now-playing text whenever the player has a track, even
            // one from another playlist; the no_track placeholder is not used as share text.
            case R.id.share: {
                String text = "";
                // The player's track text is preferred; the no_track placeholder is not worth
                // sharing, so it is skipped.
                if (null != audioService && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (null != nowPlayingText && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);

                    }

                    // A remote current item adds its address after the text, with a space only
                    // when text exists.
                    AudioItem audio = audioService.getCurrentItem();
                    if (null != audio && audio.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audio.uri;
                    }

                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // Without a player track, the share text is built from our list's current
                    // item.
                    AudioItem audio = playlist.getCurrentItem();
                    text = buildNowPlayingText(audio);
                }

                // An empty result falls back to the app name from stationId.
                if (0 == text.length()) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;

            // The menu repeat items show no toast, because they pass null text, and they count as
            // handled only when a list exists.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The shuffle items change the mode but leave handled false, so the item still goes to
            // the superclass, whose answer is returned.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position and state are saved on every pause, so setupRecyclerView can scroll back to the
        // same row later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each of the five sections (title aside) follows one rule: an empty or null string
            // hides the heading, the divider and the text, and a non-empty one shows all three
            // with the text.
            case 2:
                // If the flag is false, the dialog is shown with whatever the view held before.
                if (showingTrackInfo) {
                    if (null != trackInfoView) {
                        TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (null != nameText) {
                            nameText.setText((null != trackTitle && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (null != trackArtist && trackArtist.length() > 0) {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != artistDivider) {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (null != artistText) {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (null != artistDivider) {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (null != artistText) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (null != trackAlbum && trackAlbum.length() > 0) {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != albumDivider) {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (null != albumText) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (null != albumDivider) {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (null != albumText) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (null != trackYear && trackYear.length() > 0) {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != yearDivider) {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (null != yearText) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (null != yearDivider) {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (null != yearText) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (null != trackShoutcast && trackShoutcast.length() > 0) {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcastDivider) {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcastText) {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (null != shoutcastDivider) {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if (null != shoutcastText) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descDivider = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (null != trackDescription && trackDescription.length() > 0) {
                            if (null != descHeading) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != descDivider) {
                                descDivider.setVisibility(View.VISIBLE);
                            }
                            if (null != descText) {
                                descText.setText(trackDescription);
                                descText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout; it is restored
                                // only when a description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollView) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (null != descHeading) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (null != descDivider) {
                                descDivider.setVisibility(View.GONE);
                            }
                            if (null != descText) {
                                descText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the lookup for pendingItem; each path ends in
            // showTrackInfo, which replaces this dialog with the info dialog.
            case 3:
                final AudioItem item = pendingItem;
                if (null != item) {
                    // Live streams fetch stream info only when the uri differs from lastBadHtml; a
                    // match shows the dialog with empty stream info straight away.
                    if (item.type.isLiveStream()) {
                        final boolean needsNew = isNewBadHtml(item.uri);
                        if (needsNew) {
                            pendingItem = item;
                            StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                                public void onShoutcastInfo(ShoutcastInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            // The task reference is stored so canceling the dialog or onDestroy
                            // can stop it.
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                    } else {
                        // Other tracks use a file-info lookup whose results reach the dialog
                        // through Radio125470TrackInfoCallback.
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio125470TrackInfoCallback(this, item);

                        // An asset is opened from the playlist's folder, or from the fixed folder
                        // when there is no list.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);

                            try {
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : "Radio125470/radio_playlist_505860_260045_125470";
                                // An empty folder leaves the name as it is; folder "F" with uri
                                // "t.mp3" opens "F/t.mp3".
                                if (null != path && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }

                                ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});

                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is dropped and
                                // the progress dialog removed on the UI thread, with no message.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Items that are neither live nor assets are read from their uri as a
                            // file.
                            trackInfoTask = new FileInfoTask(listener);
                            ((FileInfoTask) trackInfoTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // closed at once and a toast says so.
                    if (null != handler) {
                        handler.post(new Radio125470UnableToastRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        // The request code picks the sound type and pendingRequestType supplies the track index; a
        // denied request, or an empty grantResults array from an interrupted request, sets
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFor(pendingRequestType, type);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFor(pendingRequestType, type);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFor(pendingRequestType, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes this screen did not ask
        // for.
        pendingRequestIndex = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven lists react on restart: an EXPANDED status re-expands, a SAVED
        // status reloads with the 24-hour age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Radio125470_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // handled in onCreate.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when present, so onCreate reads null otherwise and starts no
        // lookup.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            // save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // The refresh fields saved here are what onCreate restores to keep the refresh animation
        // running.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect.
        audioSourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // bind to player service (must start to keep running in background)
            serviceBinding = true;

            // The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, Radio125470.this, AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // setup receivers
        if (audioServiceReceiver == null) {
            // Player broadcasts come through LocalBroadcastManager, so only broadcasts from inside
            // the app reach this receiver.
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created only when its field is null, and onStop unregisters it and
            // nulls the field, so each start registers it once.
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // This filter names this screen's actions, so manager broadcasts for other lists are not
        // received here.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // UI
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save playlist if playing with expanding
        if (playlistExpandable && !Radio125470_PlaylistManager.isSaving(this)) {
            // An expandable list is saved on stop unless the manager is already saving.
            savePlaylist();
        }

        // The sync task is canceled before the cache service is unbound, because its loop reads
        // audioCacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceBinding is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering here pairs with the registration in onStart.
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // UI
        trackTitleView = null;
        // Dropping these views makes setTrackTitle and the seek bar code look them up again; since
        // refreshPlayerUi writes the title only while trackTitleView is null, the next refresh
        // puts the player's text back up.
        seekBar = null;

        // The refresh animation stops and any refresh still waiting for the menu is dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // set appbar interior color
        if (backgroundColor != -1) {
            // -1 means "no color", and the control strip then keeps its current background.
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is applied either way, and -1 falls back to the toolbar theme.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event" in lower case.
     */
    private static String getAnalyticsEventName() {
        String name = "radio_event";
        return name.toLowerCase();
    }

    /**
     * Asks the manager to expand the list from the resource arrays and save it afterwards; the
     * result arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either one stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.EXPAND", null, Radio125470.this.getApplicationContext(), Radio125470_PlaylistManager.class);

        // This expander gets no tracks; the built list only gives the manager the folder, modes
        // and id, while the tracks come from the arrays in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125470/radio_playlist_505860_260045_125470";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist current = expander.build();
        // The manager reads this static slot, so it is filled before the service is started.
        Radio125470_PlaylistManager.setCurrentPlaylist(current);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125470_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125470_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125470_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125470_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125470_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // binds the correct adapter and view listeners to the recycler view.
    private void setupRecyclerView() {
        // Return if no recycler view
        if (null == recyclerView) {
            return;
        }
        // Create adapter if not present
        if (null == recyclerView.getAdapter()) {
            // The adapter is created once and given new lists later, so the rows and their
            // listeners stay bound to this activity.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125470));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            // "listIndex" is the first fully visible row that savePlaybackState stored, or 0 when
            // nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto play
        if (null != playlist) {
            // Auto play waits for the player; while audioService is null, both requests stay set
            // for onServiceConnected.
            if (null != audioService) {
                if (autoPlayTrack >= 0) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
                    // A track starts only when the player is stopped, or paused on a different
                    // list, so a paused track from this list is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                        playTrack(autoPlayTrack);
                    }

                    // The explicit track request is cleared once the player is known, whether or
                    // not it started playing.
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                        playTrack(0);
                    }
                } else {
                    // With no request pending there is nothing to clear.
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * One preferences file holds shuffle and repeat modes under a shared name, so the values
     * outlast this screen.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", MODE_PRIVATE);
    }

    private void setPlaybackMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (null != playlist) {
            // The mode is written to our list and to the player's list, which may be two objects
            // or the same one.
            playlist.shuffleMode = mode;
        }

        Playlist pl = null;
        if (null != audioService) {
            pl = audioService.getPlaylist();
        }

        if (null != pl) {
            pl.shuffleMode = mode;
        }

        // preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // The enum name is stored, for example "SHUFFLE", and commit writes it before
                // returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode comes from our list, else the player, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;

            } else if (null != audioService) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // The player receives the mode through its setter, while our list gets the field directly.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        // preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // The enum name is stored, for example "ALL_TRACKS".
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showPermissionDialog(String body,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by the which argument, while the
        // cancel listener covers a back press or a tap outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only when the player is playing this list; for example, playing another list
        // keeps Play visible here.
        boolean isStream = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as not new.
     */
    private boolean isNewBadHtml(String uri) {
        return null != uri && !uri.equals(lastBadHtml);
    }

    // Need this for 6.0+ to set ringtones
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        // The request code and index are stored first, so onActivityResult can replay them when
        // the user returns from settings.
        pendingRequestIndex = requestCode;
        pendingRequestType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This opens the system screen where the user grants this package the
                        // right to change system settings; the result returns with request code
                        // 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        startActivityForResult(intent, 50);

                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestIndex = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestIndex = -1;
                pendingRequestType = -1;
            }
        });
    }

    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            // The Toast is made once with empty text and reused for every later message.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 means "take the text color from the toolbar theme"; if that theme attribute does not
        // resolve, the earlier themeTextColor is kept.
        if (textColor == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, styleId));
                themeTextColor = textColor;
            }
        } else {
            themeTextColor = textColor;
        }

        // The tint falls back to the text color and is replaced by the theme's accent when the
        // toolbar theme resolves.
        themeTintColor = themeTextColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, styleId), themeTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            // SRC_IN keeps each icon's shape and alpha but paints it in the text color.
            play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (null != title) {
            title.setTextColor(themeTextColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (null != current) {
            current.setTextColor(themeTextColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (null != stop) {
            stop.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid and the
     * item is not live, and for ringtones that the device has phone support; the work is then done
     * by SetRingtoneService.
     */
    private void setRingtoneFor(int idx, int ringtoneType) {
        String dataState = Environment.getExternalStorageState();

        // Ensure we're allowed to write before setting the ringtone
        if (Environment.MEDIA_MOUNTED.equals(dataState)) { // external storage exists
            if (null != playlist) {
                AudioItem item = null;
                // An invalid index leaves item null, which shows the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        // A ringtone needs a phone radio
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Only TYPE_RINGTONE needs phone support; notification and alarm
                            // sounds are set without it.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            // The folder travels with the item, so the service can find asset
                            // tracks.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it is saved and shown later.
        statusText = text;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily because onStop leaves this field in place while other views are
     * released.
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves our cursor, then plays only if the adapter returns an item for that index and a player
     * is bound.
     */
    private void playTrack(int idx) {
        if (null != playlist) {
            playlist.setCurrentIndex(idx);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read through the adapter, so a row that is not in the adapter plays nothing.
        AudioItem item = (null != adapter) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(idx) : null;

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio125470.this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", idx);
            startService(intent);

            // Clearing the view reference makes refreshPlayerUi write the player's now-playing
            // text to the title.
            trackTitleView = null;
            // If the player is not bound, the play intent itself is used for binding, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlayerUi();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Types other than the three RingtoneManager types throw, so callers pass only
                // those.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Compares our list with the player's list; it is false when either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        // isSameAs is called with the player's list, which may be null.
        return null != audioService && null != playlist &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean allowed;

        // Before Android 6.0 (API 23) no separate right is needed, so the answer is always true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);

        } else {
            allowed = true;
        }

        return allowed;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone support; only PHONE_TYPE_NONE counts
        // as none.
        return (null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;

        } else {
            // Without the menu item the request is kept in refreshPending, and onCreateOptionsMenu
            // starts it once the item is found.
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    private void refreshPlayerUi() {
        // Nothing changes unless the player holds this list, so another screen's track never shows
        // here.
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                final int MEDIA_UPDATE_INTERVAL = 1000;

                // The title is written only when trackTitleView is null.
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // ---- Time

                int currentSeconds = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                if (-1 != currentSeconds) {
                    String timeText = TimeFormatter.format(currentSeconds);
                    setCurrentTimeText(timeText);

                } else {
                    setCurrentTimeText("0:00");
                }

                // Updates continue every 1000 ms through progressUpdater only while the player is
                // playing.
                if (audioService.isPlaying() && null != currentTimeView) {
                    currentTimeView.postDelayed(progressUpdater, MEDIA_UPDATE_INTERVAL);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // hands the loaded playlist to the player, keeping the player's current track
    private void syncPlayerPlaylist(Playlist loaded) {
        // Callers have already set playlist to loaded, so both names point at one list. When the
        // player's list does not match it, the player's current track is found in the new list
        // before the list is handed over.
        if (null != audioService && null != loaded) {
            Playlist oldPlayerList = audioService.getPlaylist();

            if (null != oldPlayerList) {
                Playlist.prepare();
                // A player list from another playlist is left alone, and nothing is handed over.
                if (!oldPlayerList.matches(playlist)) {
                    if (!oldPlayerList.isSameAs(loaded)) {
                        return;
                    }

                    // The old index is kept only if it still points at the item the player is on;
                    // otherwise the item is searched by identity, then by uri. For example, a
                    // track at old index 3 that now sits at 5 becomes index 5.
                    int oldTrackIndex = oldPlayerList.getCurrentIndex();
                    if (-1 == oldTrackIndex || !AudioItem.areSame(oldPlayerList.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        // Don't use old index or name- use current playing track!
                        AudioItem audio = audioService.getCurrentItem();
                        if (null != audio) {
                            oldTrackIndex = loaded.indexOf(audio);
                            if (-1 == oldTrackIndex) {
                                // Try by filename
                                oldTrackIndex = loaded.indexOfUri(audio.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    // An index that is not found (-1) leaves loaded's current index unchanged.
                    if (loaded.isValidIndex(oldTrackIndex)) {
                        loaded.setCurrentIndex(oldTrackIndex);
                    }
                }

                // The player's state is copied so savePlaybackState stores the real state.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private void savePlaybackState() {
        int firstVisibleIndex;
        if (null != layoutManager) {
            // -1 means no row is fully visible, and is stored as 0 so the later scroll lands on
            // the first row.
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {

                // Save in activity prefs
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);

                    if (null != playlist) {
                        // State and index are stored only when a list exists; listIndex is always
                        // stored.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.action.SAVE", null, Radio125470.this, Radio125470_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125470_playlist.json");
        // The manager reads the list from this static slot, so it is set before the SAVE intent
        // starts.
        Radio125470_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //================= PlaylistAdapter.ItemClickListener =================
    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //================= PlaylistAdapter.ContextMenuListener =================
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id carries the action and the item id the track index, which is how
        // onContextItemSelected tells them apart.
        if (null != playlist && playlist.isValidIndex(index)) {

            AudioItem audio = playlist.getItem(index);
            if (null != audio) {
                menu.setHeaderTitle(audio.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header and no info entry.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // The ringtone entry also needs phone support, matching the check in setRingtoneFor.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125470_activity_title);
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
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as the style name to the shared checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the player holds this list, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // The state name goes through valueOf, so a name with no matching PlaybackState
                // constant throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing puts up the new track title, shows Pause, stops the blink and
                    // resets the progress to zero.
                    case Preparing:
                        if (null != audioService) {
                            // This is the track title now
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (null != blinker && null != currentTimeView) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets progress, shows Play and stops the blink, and it clears the
                    // title unless it holds the no_track placeholder.
                    case Stopped:
                        // clear data
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (null != blinker && null != currentTimeView) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing restarts the progress updates through refreshPlayerUi.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        if (null != blinker && null != currentTimeView) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows Play and starts the blink, which later Preparing, Stopped or
                    // Playing broadcasts end.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current track time text
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Always update list for now
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, since the row icons reflect the player
                // state.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing seek position counts as 0, so the time text shows "0:00".
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                } else {
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }

            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else {
                    // Don't show 'now playing' text when status text set and player stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, a real status text is replaced with an empty title
                        // instead of the player's text.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                // The error message becomes the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (null != text) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Adopts playlists that the manager loaded or expanded, and then starts a new cache sync; a
     * missing list from the load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list changes: true when the player is bound and either has
                // no list or holds our old one.
                boolean isPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the old list before the swap, so it carries over,
                // while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager publishes its result through this static slot.
                final Playlist current = Radio125470_PlaylistManager.getCurrentPlaylist();

                if (null != current) {
                    playlist = current;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first moves the new list's cursor onto the player's track before the
                    // adapter shows it.
                    syncPlayerPlaylist(playlist);

                    setupRecyclerView();

                    // The adopted list is saved again at once through the manager.
                    savePlaylist();

                    // The list is handed over again if the player held ours or none, even where
                    // syncPlayerPlaylist left the player alone.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                }

                // The cache sync runs even when the manager returned no list.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio125470.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no saved list to load, it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for PLAYLIST_LOADED, without the save, since the expand
                // request already asked the manager to save.
                boolean isPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist current = Radio125470_PlaylistManager.getCurrentPlaylist();

                if (null != current) {
                    playlist = current;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    setupRecyclerView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation started by expandPlaylist stops whether or not a list came back.
                stopRefreshAnimation();

                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio125470.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dorvano.the.nature.healing.Radio125470.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws on a status name with no matching PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error stops the refresh animation; load and save
                        // errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of every track in this list with the files on disk and with the
     * player's state, off the main thread, and reports whether anything changed so the list can be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by whoever creates the task, before execute; the background loop reads the
         * activity's fields through it.
         */
        Radio125470 activity;

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean playlistChanged = (Boolean) result;

            // A canceled task skips the redraw, so a task stopped in onStop does not touch the
            // views.
            if (!isCancelled()) {
                if (playlistChanged && null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean playlistChanged = false;

            // Without a list or a bound cache service there is nothing to check, and the result is
            // false.
            if (null != activity.playlist &&
                    null != activity.audioCacheService) {

                // Both settings are read once, before the loop.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean playingThisPlaylist;

                AudioItem current;
                final int count;

                if (null != activity.audioService) {
                    // The current track counts only while the player holds this list; otherwise
                    // the empty item matches no row.
                    playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per track, so onStop ends the loop within
                        // one iteration.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audio = activity.playlist.getItem(i);
                        if (null != audio) {
                            String uri = audio.uri;
                            boolean isCurrentTrack = audio.isSameAs(current);

                            // Tracks with no cache entry skip the checks but can still get the
                            // player status below.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // Make sure download is not corrupted
                                if (item.downloaded) {
                                    // A downloaded entry stays downloaded only if caching is on
                                    // and its file exists at the path the cache service maps it
                                    // to; otherwise the flag is cleared.
                                    boolean cacheOk = cacheEnabled;
                                    if (cacheOk) {
                                        cacheOk = null != activity.audioCacheService &&
                                                null != item.path && item.path.length() > 0 &&
                                                (new File(activity.audioCacheService.getPath(item.path))).exists();
                                    }

                                    if (!cacheOk) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }

                                } else {
                                    // reset state
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // An entry in the DOWNLOADED state without the flag gets
                                        // the flag back if its file exists, and is reset to NONE
                                        // if not; either way it counts as a change.
                                        boolean cacheOk = cacheEnabled;
                                        if (cacheOk) {
                                            cacheOk = null != activity.audioCacheService &&
                                                    null != item.path && item.path.length() > 0 &&
                                                    (new File(activity.audioCacheService.getPath(item.path))).exists();
                                        }

                                        if (cacheOk) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto download on, QUEUED entries for downloadable, non-live
                                // tracks are queued again with the cache service.
                                if (autoDownloadEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() &&
                                            !audio.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audio.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING entry that is not the player's
                                    // current track on this list is set to STOPPED.
                                    if (!playingThisPlaylist ||
                                            !isCurrentTrack) {
                                        // fix missing stop status
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // Restore playing or paused state
                            if (playingThisPlaylist && isCurrentTrack) {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no player bound, only the file checks run; no play states are reset or
                    // restored.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audio = activity.playlist.getItem(i);
                        if (null != audio) {
                            String uri = audio.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);

                                // Make sure download is not corrupted
                                if (item.downloaded) {
                                    boolean cacheOk = cacheEnabled;
                                    if (cacheOk) {
                                        cacheOk = null != activity.audioCacheService &&
                                                null != item.path && item.path.length() > 0 &&
                                                (new File(activity.audioCacheService.getPath(item.path))).exists();
                                    }

                                    if (!cacheOk) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }

                                } else {
                                    // reset state
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheOk = cacheEnabled;
                                        if (cacheOk) {
                                            cacheOk = null != activity.audioCacheService &&
                                                    null != item.path && item.path.length() > 0 &&
                                                    (new File(activity.audioCacheService.getPath(item.path))).exists();
                                        }

                                        if (cacheOk) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed, since AsyncTask passes results as Object.
            return new Boolean(playlistChanged);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

        }
    }
}

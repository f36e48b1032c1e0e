/*
 * Runs a screen that lists a fixed set of radio tracks, plays, pauses and stops them through a
 * bound audio service, and offers per-track context actions such as setting a ringtone, sharing,
 * downloading to a cache and showing track info. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop undoes each of these, so service callbacks
 * and broadcasts reach the activity only while it is started. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the playlist manager service,
 * whose broadcasts install the result and hand it to the audio service. Player controls are kept
 * current by service broadcasts, a one-second progress runnable and a blink timer for the paused
 * state. A background CacheSyncTask reconciles cache entries with files on disk and with the
 * player's current item.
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
import android.graphics.Color;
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
 * Activity that lists the radio streams of this section and controls their playback
 * through {@link AudioService}.
 */
public class Radio125440 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Checks whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The broadcast manager used to register receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The receiver for audio events.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The receiver for results of setting ringtones, alarms, and notification sounds.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The receiver for playlist manager events.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The layout manager for the RecyclerView displaying the list of tracks.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The RecyclerView displaying the list of tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * Whether or not the track actions can be used to set the ringtone.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Whether or not the track actions can be used to set the notification sound.
     */
    private boolean notificationAllowed = false;
    /**
     * Whether or not the track actions can be used to set the alarm sound.
     */
    private boolean alarmAllowed = false;
    /**
     * Whether or not sharing is allowed.
     */
    private boolean shareAllowed = true;
    /**
     * Whether or not the share option appears in the main menu.
     */
    private boolean showShareOption = true;
    /**
     * Whether or not the playlist contains expandable tracks.
     */
    private boolean playlistExpandable;
    /**
     * Index of the track to play as soon as the audio service is bound, or -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the first track should be played as soon as possible.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity is retaining its configuration.
     */
    private boolean retainingConfig;

    /**
     * The track name or other status text retrieved from the audio player.
     */
    private String statusText;
    /**
     * The resource id of the application icon.
     */
    int appIconResId = -1;
    /**
     * A request code and track index that temporarily hold arguments for a pending action.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode. The two are set together before any permission
     * or settings prompt and reset to -1 together once the action runs, is refused or its dialog
     * is cancelled, so a value of -1 in either means no sound-setting action is waiting.
     * onActivityResult checks both before resuming, and onRequestPermissionsResult reads this
     * index as the track to use.
     */
    private int pendingRequestArg = -1;

    /**
     * The type of player used for playback.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown by this activity.
     */
    private Playlist playlist;
    private PlaylistLoader playlistHolder;
    /**
     * The audio service used for playback, pause, stop and getting the state of the player.
     */
    private AudioService audioService;
    /**
     * The audio cache service.
     */
    private AudioCacheService cacheService;
    /**
     * The asynchronous task for syncing with the cache service.
     */
    private CacheSyncTask cacheSyncTask;

    // Player controls
    private ImageButton playButton;
    /**
     * The three transport buttons are looked up lazily with findViewById, so they stay null until
     * onCreate or updatePlayPauseButtons finds them. Play and pause share a slot and swap
     * visibility; stop stays visible.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The progress bar of the player controls.
     */
    private SeekBar progressBar;
    /**
     * The TextView showing the current playback time in the player controls.
     */
    private TextView currentTimeView;
    /**
     * The TextView showing the current track title in the player controls.
     */
    private TextView trackTitleView;
    /**
     * A toast for showing messages.
     */
    private Toast toast = null;
    /**
     * The toolbar color applied by the palette.
     */
    private int toolbarColor;
    /**
     * The toolbar text color applied by the palette.
     */
    private int toolbarTextColor = Color.WHITE - 0x20000000;
    /**
     * The toolbar icon color applied by the palette.
     */
    private int toolbarIconColor = Color.WHITE - 0x20000000;

    /**
     * Whether or not the activity is bound to the audio service.
     */
    private boolean serviceBound = false;
    /**
     * Whether or not a bind to the audio service has been requested but not completed yet.
     */
    private boolean bindRequested = false;
    /**
     * Whether or not the activity is bound to the audio cache service.
     */
    private boolean cacheBound;

    /**
     * Whether or not the refresh progress should be shown once the menu is ready.
     */
    private boolean refreshInProgress;
    /**
     * Whether or not the current playlist requires a refresh action in the menu.
     */
    private boolean needRefresh;
    /**
     * The current refresh item in the menu.
     */
    private MenuItem refreshItem;

    /**
     * Whether the current time view is shown on the next blink.
     */
    private boolean blinkVisible = false;
    /**
     * Handler used to post work to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display was available.
     */
    private int lastRotation = -1;
    /**
     * Whether or not the track info dialog is active.
     */
    boolean showingTrackInfo;
    /**
     * The track info dialog's view.
     */
    private View trackInfoView;
    /**
     * Text of the track info dialog. Each field is filled before showDialog(2), read by
     * onPrepareDialog, and saved and restored through the instance state bundle so a showing
     * dialog survives recreation. A null or empty field hides its heading, divider line and text
     * view in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll position of the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose track info is being loaded.
     */
    AudioItem pendingItem;
    /**
     * The task loading the track info.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's URI: when they are equal, the Shoutcast lookup
     * is skipped and the dialog shows empty stream info. The value is saved and restored with the
     * instance state under its own key.
     */
    volatile String lastBadHtml;

    /**
     * Binds to the audio service and refreshes the player controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; any
            // other binder type would throw ClassCastException here. The null checks on
            // audioService below allow for get() yielding no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the title, time and play/pause buttons match a
            // service that may already be playing this playlist from an earlier session.
            refreshPlayerState();

            // A service that is paused on this playlist makes the time text blink, the same effect
            // a Paused broadcast has.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist != null && localPlaylist.size() != 0) {
                    // When the service already holds an equal playlist, the service's own instance
                    // is adopted so the current index and player state stay with what is playing,
                    // and the adapter is pointed at it. When the service holds a different
                    // non-empty playlist, neither side is changed, so another screen's playback is
                    // left alone.
                    if (playlist.isSameAs(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this activity's
                    // playlist, with player type 3 and auto start turned off, so playback waits
                    // for an explicit play action.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track index from the launch intent takes priority over autoPlayPending; both
                // are cleared after use so a later reconnect does not play again. Example: an
                // AutoPlayTrack extra of 2 plays index 2 here and leaves autoPlayTrack at -1 and
                // autoPlayPending false.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference itself stays set until
            // onDestroy, and onStart uses the flag to decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * Binds to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service first selects the shared cache file and then merges this screen's
            // own cache file, after which a CacheSyncTask starts. The task must come after these
            // two calls because it reads cache entries through cacheService on a background
            // thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio125440_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio125440.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Blinks the play time text between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so successive ticks alternate
            // visible and invisible. Nothing happens until currentTimeView has been looked up,
            // because the view may not exist yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the playback position once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself one second later only while the service reports playing, so the loop
            // ends on its own after a pause or stop and is restarted by refreshPlayerState. A
            // position of -1 means the service has none and shows 0:00. The progress bar branch
            // also moves the bar and posts through it; the other branch updates only the time
            // text.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Radio125440.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a progress bar only the time text is updated, and the next run is posted
                // through the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio125440.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Plays the track at the given index in the current playlist.
     *
     * @param trackIndex the track index
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored, so a click that maps to no row plays nothing.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of the track at the given index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The context menu encodes the track index as each item's id and the action as its group
        // id: 6 for track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected decodes the same numbers, so the two must change together. Track
        // info is offered only when the item exists, and the ringtone entry also needs a phone
        // service.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets a track as the ringtone, notification sound or alarm sound once the permission to
     * write external storage is granted, asking for it first when needed.
     * Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
     *
     * @param requestCode the request code
     * @param trackIndex  the track index
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The code and index are stored before any prompt because the rationale dialog and the
        // asynchronous permission result both pick them up later; onRequestPermissionsResult reads
        // pendingRequestArg as the track index.
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        final int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request goes out only after
            // OK, using the stored code as its request code. Cancel, any other button and
            // dismissing the dialog all clear the pending pair, so nothing runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio125440.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            } else {
                // Without a rationale the system prompt is requested straight away; the pending
                // pair stays set until onRequestPermissionsResult handles the answer and clears
                // it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // With the storage permission already held, the request code maps directly to a
        // RingtoneManager type. A code other than 1, 2 or 3 sets nothing but still clears the
        // pending pair below.
        int type;
        switch (requestCode) {
            case 3: // alarm sound
                type = RingtoneManager.TYPE_ALARM;
                setRingtoneOfType(trackIndex, type);
                break;

            case 2: // notification sound
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneOfType(trackIndex, type);
                break;

            case 1: // ringtone
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtoneOfType(trackIndex, type);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in that order
     * inside parentheses, comma separated and only for the non-empty parts, then the URI for
     * remote items. Example: title T, no album, artist A and year Y gives T (A, Y). With no title
     * the URI alone is used, and with no item, or neither title nor URI, the template receives an
     * empty argument. The result is always the listening_to string formatted with that text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Remote items get their URI appended after a space, so the shared text also
                // carries the stream address.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, each only when present,
     * then stores the enum name under REPEAT_MODE in the preferences returned by getPrefs. commit
     * writes synchronously on the calling thread. A null or empty message shows no toast, which is
     * how the options menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a dialog explaining why we need permission.
     *
     * @param message the explanation
     */
    private void showPermissionRationale(final String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or a
        // touch outside the dialog goes to the cancel listener instead, and each caller clears its
        // pending state there.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing and the playlist it plays is this
        // activity's, so playback of another screen's playlist leaves the play button visible
        // here. Buttons missing from the layout are skipped.
        boolean playingTrack = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given string is not null and differs from the last bad HTML.
     */
    private boolean isNewHtml(String htmlString) {
        if (htmlString == null || htmlString.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when no title view exists, because onSaveInstanceState saves
        // it and the receivers compare it against the no-track string to decide whether to blank
        // the title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused with new text, so rapid messages replace each
            // other rather than queueing one after another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void applyToolbarTheme(int color) {
        // A color of -1 means no swatch color was supplied: the text color then becomes a contrast
        // to the toolbar theme's primary color, or keeps its previous value when the theme
        // attribute does not resolve. Any other color is used as the text color as given.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, themeRes);
                toolbarTextColor = ThemeUtils.getContrastingColor(primaryColor);
                color = toolbarTextColor;
            }
        } else {
            toolbarTextColor = color;
        }

        toolbarIconColor = toolbarTextColor;

        // The icon color is derived from the theme's primary color and the text color when the
        // theme resolves; the controls below are tinted with the text color.
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, themeRes);
            toolbarIconColor = ThemeUtils.getIconColor(primaryColor, toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color,
        // and the title and time texts get the same color; views missing from the layout are
        // skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service that sets the track at the given index as a ringtone,
     * notification sound or alarm sound.
     *
     * @param index        the track index
     * @param ringtoneType the ringtone type (a RingtoneManager type)
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        // Checks run in order and each failure shows a long toast and stops: external storage not
        // mounted, no playlist, an invalid index or missing item, a live stream, and a ringtone
        // request on a device without phone service. Only after all of them pass is
        // SetRingtoneService started with the item, the playlist folder and the ringtone type.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Don't allow setting a ringtone on devices without phone service.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any value other than the three types throws
     * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.notification_sound;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Plays the track of the given index in the playlist, binding to the audio service
     * when needed.
     *
     * @param index the track index in the playlist
     */
    private void playTrack(int index) {
        // The playlist's current index is updated even when nothing else follows. The item is read
        // through the adapter, so a null adapter, a null item or no service reference ends the
        // method after that index update.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play action is sent with startService so the service runs on its own beyond this
            // binding; the track index travels as an extra.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Makes refreshPlayerState update the track title.
            trackTitleView = null;

            // When not bound, the play intent is reused for bindService and the control refresh is
            // left to onServiceConnected; bindRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * Fills the dialog fields for a stream. With real info the title gets the station name after a
     * blank line, and the Shoutcast text lists online status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Example: title T and name N give T, two line separators,
     * then N. Null info and the empty instance, compared by identity, give only the item title and
     * no Shoutcast section. Artist, album and year are always blanked, and the description comes
     * from the item.
     */
    private void setTrackInfoFromShoutcast(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track info steps that the helper classes share with loadTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125440 radio) {
        radio.infoTask = null;
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio125440 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125440 radio) {
        radio.removeDialog(2);
    }

    /**
     * Shows the track info dialog for the given item and Shoutcast info.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup state is cleared at once, while the dialog work is posted to the handler so
        // it runs on that handler's thread whatever thread calls this method. Progress dialog 3 is
        // removed before info dialog 2 is shown, and the scroll offset returns to the top.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFromShoutcast(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps the path to exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Checks whether the service is playing the playlist of this activity.
     *
     * @return true if the playlist is playing, otherwise false
     */
    private boolean isPlayingPlaylist() {
        // Most controls and all broadcast handling are gated on this, so events and buttons do
        // nothing to another screen's playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Stopping the timer can leave the view on an invisible phase, so it is made visible
        // again. Skipped while the time view has not been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Looks up the seek bar lazily, since onStop clears the field, then puts both the bar and
        // the time text back to zero.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns the shared preferences holding the playlist and repeat modes.
     *
     * @return the shared preferences object
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode used for the playlist.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // mode starts as null, so the check always passes. The playlist's mode is preferred, then
        // the service's, and SEQUENTIAL is used when neither exists. Example: in onCreate neither
        // a playlist nor a bound service exists yet, so an expander built there gets SEQUENTIAL.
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
     * Returns the analytics event name of this activity type.
     *
     * @return the event name
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // From API 23 (M) changing system settings needs a separate user grant that
        // Settings.System.canWrite reports; on earlier versions the manifest permission covers it,
        // so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none, which hides the ringtone menu entry and blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125440_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and starts it at the playlist's current index,
            // or 0 without a playlist. Unlike playTrack it neither binds nor refreshes the
            // controls, and it does nothing before the service reference exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to whatever the service is playing, with no check
                    // that it is this playlist.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next are sent to the service.
                // Otherwise only the local playlist's current index moves and the list is redrawn,
                // so the next press of play starts from the new position.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a null mode from the playlist, counts
                // as on, so a tap then switches to SEQUENTIAL and shows the shuffle-off toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or repeat
                // mode starts the cycle from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index is carried as the menu item id, and the group id selects the action, as
        // set up in onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        // An id of -1 carries no track and goes to the base class.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 is track info and is handled after the switch. The other groups run through
            // the labelled switch: break and break menuGroups both end at the final return true,
            // and a return inside a case ends earlier.
            if (groupId != 6) {
                Intent intent = null;
                boolean restarted = false;
                menuGroups:
                switch (groupId) {
                    case 1: // Set ringtone
                        // Ringtone, notification and alarm all check the write settings grant
                        // first. Without it requestWriteSettings keeps the code and index for
                        // onActivityResult; with it setSoundWithPermission continues with the
                        // storage permission. A disallowed type falls out of the switch and the
                        // menu is still consumed.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, trackIndex);
                                return true;
                            }
                            requestWriteSettings(1, trackIndex);
                            return true;
                        }
                        break;

                    case 2: // Set notification sound
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, trackIndex);
                                return true;
                            }
                            requestWriteSettings(2, trackIndex);
                            return true;
                        }
                        break;

                    case 3: // Set alarm sound
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, trackIndex);
                                return true;
                            }
                            requestWriteSettings(3, trackIndex);
                            return true;
                        }
                        break;

                    case 4: // Share
                        if (shareAllowed) {
                            if (playlist != null) {
                                // Share uses buildNowPlayingText, with the app name as the text
                                // when it comes back empty; a missing item or playlist shows an
                                // error toast and starts nothing.
                                AudioItem item_1 = playlist.getItem(trackIndex);
                                if (item_1 != null) {
                                    String nowPlayingText = buildNowPlayingText(item_1);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appIconResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            // Builds two PendingIntents: a play intent for the audio service
                            // carrying the track index, player type 3, playlist id, manager key
                            // prefix and title, and a load intent for the playlist manager. Each
                            // gets its own request code from IdGenerator.next; with flags 0 a
                            // PendingIntent whose code and intent match an existing one is
                            // returned with the old extras, so distinct codes keep this track's
                            // extras. Live streams and items that are not downloadable are
                            // skipped.
                            case 11: { // Download and play
                                if (playlist != null) {
                                    AudioItem item_3 = playlist.getItem(trackIndex);
                                    if (item_3 != null && item_3.isDownloadable() && !item_3.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist playlist_1 = playlist;
                                        String title = item_3.title;
                                        Intent autoPlayIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
                                        autoPlayIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                                        if (playlist_1 != null) {
                                            autoPlayIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID",
                                                    playlist_1.id);
                                        }
                                        autoPlayIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio125440_PlaylistManager.getKeyPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            autoPlayIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio125440_PlaylistManager.createLoadIntent(
                                                this, "Radio125440_playlist.json");
                                        final int NO_FLAGS = 0;
                                        autoPlayIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, NO_FLAGS));
                                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode,
                                                autoPlayIntent, NO_FLAGS);
                                        // The play intent goes to the cache service for use with
                                        // the download: directly when bound, otherwise inside a
                                        // DOWNLOAD intent with AUTOPLAY set. A null PendingIntent
                                        // shows an error toast instead.
                                        if (autoPlayPendingIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(item_3.uri, false, true, autoPlayPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item_3.uri);
                                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT",
                                                    autoPlayPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }

                            // Queues the download without autoplay, through the bound cache
                            // service or else a DOWNLOAD intent with AUTOPLAY false. Live streams
                            // and items that are not downloadable are skipped without a message.
                            case 12: { // Queue download
                                if (playlist != null) {
                                    AudioItem item_3 = playlist.getItem(trackIndex);
                                    if (item_3 != null && item_3.isDownloadable() && !item_3.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(item_3.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item_3.uri);
                                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }

                            // Cancelling needs the bound cache service; unlike download and delete
                            // there is no intent fallback, so without a binding the menu is
                            // consumed with no effect.
                            case 13: { // Cancel download
                                if (playlist != null && cacheService != null) {
                                    AudioItem item_4 = playlist.getItem(trackIndex);
                                    if (item_4 != null) {
                                        cacheService.cancelDownload(item_4.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }

                            // Both ids play the track, then leave the inner switch and reach the
                            // analytics calls and return true.
                            case 14: // Play
                            case 15: // Play
                                playTrack(trackIndex);
                                break;

                            case 16: { // Pause
                                // Pause and stop act only when the service holds this playlist and
                                // sits on this exact track, so one row's menu cannot pause or stop
                                // another row; otherwise the menu is consumed with no effect.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            }

                            case 17: { // Stop
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            }

                            case 18: { // Restart
                                if (audioService != null && playlist != null) {
                                    // The player is stopped only when it is on this track of this
                                    // playlist; in both cases the saved progress of the track is
                                    // reset to 0.
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(trackIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (cacheService != null) {
                                            cacheService.setItemValue(playlist.getUri(trackIndex), 0);
                                        }
                                        restarted = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemValue(playlist.getUri(trackIndex), 0);
                                        restarted = true;
                                    }
                                    // The list is redrawn only when something was reset; either
                                    // way the method returns true through break menuGroups.
                                    if (restarted) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }

                            // Deletes the cached copy through the bound service, or else through a
                            // DELETE intent to the cache service.
                            case 19: { // Delete file
                                if (playlist != null) {
                                    AudioItem item_5 = playlist.getItem(trackIndex);
                                    if (item_5 != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(item_5.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item_5.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }

                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) { // Track info
                // The chosen item is parked in pendingItem before progress dialog 3 is shown,
                // because onPrepareDialog reads it there to start the lookup.
                AudioItem item_2 = playlist.getItem(trackIndex);
                if (item_2 != null) {
                    item_2.type.isLiveStream();
                    pendingItem = item_2;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125440_activity_title);

        // The controls stub is switched to the radio controls layout and inflated with NO_ID, so
        // the inflated root keeps the ids it has in its own layout; the findViewById calls below
        // and in onToolbarSwatchReady rely on them. A null inflated view hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // The layout must contain this view: playTrack, onClick and the receivers call
        // recyclerView.getAdapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is fetched once and later used for the share fallback text.
        if (appIconResId == -1) {
            appIconResId = AppInfo.getNameId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog fields and flags saved by onSaveInstanceState. restoringTrackInfo
        // becomes true when the dialog was showing or a lookup was pending; the playlist load then
        // passes a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys here must match the ones written in onSaveInstanceState exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent, which means no automatic play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and the menu gets a refresh action, while a fixed playlist is built right away from the
        // four resource arrays and shown. While the manager is loading or expanding, nothing is
        // started and the refresh progress shows during expansion, so a recreated activity waits
        // for the manager's broadcast instead.
        if (!Radio125440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio125440_track_types,
                    R.array.Radio125440_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Saved playlists older than one day are reloaded, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125440/radio_playlist_505860_260045_125440";
                // addTracks returns the expander to keep using, so the result is reassigned before
                // further settings are applied.
                expander = expander.addTracks(this,
                        R.array.Radio125440_track_files,
                        R.array.Radio125440_track_titles,
                        R.array.Radio125440_track_descriptions,
                        R.array.Radio125440_track_types);
                // Folder, AUTOMATIC expand mode, repeat OFF and the class name as id are the same
                // settings expandPlaylist uses for its playlist shell.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags were already restored from
                // the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio125440_track_types,
                        R.array.Radio125440_track_files);
            }
            if (Radio125440_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default to the colors of the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while loading it (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset; a null parent is used because
                // the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer restores the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup with interruption, drops
                // the pending item and removes the dialog, so the next showDialog(3) builds a new
                // one. With no task running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown it is pinned to the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so showRefreshProgress can expand its action view, and a
        // refresh requested before the menu existed starts showing now. Without needRefresh the
        // item is removed and refreshItem cleared, so no stale item gets expanded.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not show dialogs for a destroyed activity, and
        // the service reference kept past onStop is dropped here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistList can scroll back to it
                // when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat menu items require a playlist; without one they go to the base class. None of
            // them shows a toast.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }

            case R.id.share: {
                String shareString = "";
                // Prefers the service's now-playing text unless it is empty or the no-track
                // string, adding the URI of a remote current item. Without a service track it uses
                // the local current item, and finally the app name when the text is still empty.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item_2 = audioService.getCurrentItem();
                    if (item_2 != null && item_2.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += item_2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appIconResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle items update the mode without a toast and leave handled false, so
                // the base class also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default:
                handled = false;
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

    /**
     * Saves the index of the first fully visible item and the playlist state to the
     * activity's preferences.
     */
    private void savePlaybackPosition() {
        // Uses the activity-private preferences from getPreferences, separate from getPrefs.
        // NO_POSITION, which the layout manager returns when no row is fully visible, is stored as
        // 0.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // The player state is stored by enum name, so the playlist's playerState
                        // must be non-null here.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Starts the playlist manager to expand the playlist and shows the refresh progress.
     */
    private void expandPlaylist() {
        // The manager is given a playlist shell with folder, modes and id but no tracks through
        // its static setter, set before startService so it is in place when the EXPAND intent is
        // handled. The intent carries the four resource array ids and the file name.
        // PlaylistManagerReceiver installs the manager's playlist when PLAYLIST_EXPANDED arrives.
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio125440_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125440/radio_playlist_505860_260045_125440";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio125440_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio125440_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio125440_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio125440_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio125440_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125440_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh spinner shows until an expanded or expanding-error broadcast hides it, or
        // onStop does.
        showRefreshProgress();
    }

    /**
     * Updates the adapter with the current playlist, restores the list position and starts
     * a pending auto play.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only handed the new playlist, so the
        // RecyclerView keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125440));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackPosition, or 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto play runs only if the service is stopped, or paused on another playlist, so a
        // session of this playlist that is already playing or paused is not restarted. An explicit
        // track index is consumed either way; autoPlayPending alone plays the first track. Without
        // a service both flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when both hold the same playlist.
     */
    private void adjustAudioServiceIndex(Playlist newPlaylist) {
        // Keeps the service's current track when the service's playlist does not match the current
        // one but is the same playlist as the new one. The service's own index is kept if it still
        // points at the service's current item; otherwise that item is looked up in the new
        // playlist by identity, then by URI. Example: the service's index is -1 and its current
        // item has URI U, found at index 6 of the new playlist, so index 6 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                Playlist.prepare();
                if (!localPlaylist.matches(playlist)) {
                    if (!localPlaylist.isSameAs(newPlaylist)) {
                        // Lists that neither match nor are the same playlist end the method
                        // without handing anything to the service.
                        return;
                    }
                    int index = localPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its player state is copied onto the new one
                // before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the refresh progress in the menu, or remembers to do so once the menu exists.
     */
    private void showRefreshProgress() {
        boolean pending;
        // Without a menu item yet, refreshInProgress records the request and onCreateOptionsMenu
        // calls back here; with the item, its action view is expanded and the flag cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Hides the refresh progress in the menu.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a later menu creation does not start
        // the spinner.
        refreshInProgress = false;
    }

    /**
     * Updates the track title, time and play/pause buttons from the audio service.
     */
    private void refreshPlayerState() {
        // Nothing changes while the service plays another playlist. The title is taken from the
        // service only while trackTitleView is null, that is before the first lookup or after
        // playTrack or onStop cleared it. When playing, the progress runnable is scheduled one
        // second out.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position on every pause so the next refreshPlaylistList restores it.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog (2), or starts loading the track info for the
     * progress dialog (3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Artist,
        // album, year, Shoutcast and description each show their heading, divider line and text
        // only when non-empty, and the title falls back to the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out. It is restored only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. A live stream queries Shoutcast info
            // unless its URI equals lastBadHtml, in which case empty info is shown at once. An
            // asset item is read from the playlist folder and any other item by URI through
            // FileInfoTask; each lookup ends on the handler with dialog 3 removed and dialog 2
            // shown.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null result becomes the empty instance, which
                                // setTrackInfoFromShoutcast treats as no stream info.
                                loadTrackInfo(item, info != null ? info : ShoutcastInfo.empty());
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // Without loaded tags (null or empty) the playlist item supplies the fields;
                                    // the description always comes from the playlist item.
                                    TrackInfo source = info != null && info != TrackInfo.empty() ? info : new TrackInfo(item.title, item.artist, item.album, item.year);
                                    trackInfoTitle = source.title;
                                    trackInfoAlbum = source.album;
                                    trackInfoArtist = source.artist;
                                    trackInfoYear = source.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        // The asset path joins the playlist folder and the item URI with a slash,
                        // or uses the URI alone for an empty folder. Example: folder F and URI a
                        // gives F/a. Without a playlist the built-in folder is used.
                        String fileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : "Radio125440/radio_playlist_505860_260045_125440";
                        String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Show the info known from the playlist.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfoFromShoutcast(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets have their tags read from the URI
                // by FileInfoTask, sharing the same callback.
                FileInfoTask fileInfoTask = new FileInfoTask(listener);
                infoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is removed
            // again and a toast says so.
            if (handler != null) {
                handler.post(new Radio125440UnableToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the same 1 to 3 code stored in pendingRequestCode, and on a grant
        // the stored track index is used. A denial, or an empty result as when the request is
        // interrupted, does nothing. The pending pair is cleared in every case, including codes
        // handled by the base class.
        int type;
        switch (requestCode) {
            case 3: { // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(pendingRequestArg, type);
                }
                break;
            }

            case 2: { // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(pendingRequestArg, type);
                }
                break;
            }

            case 1: { // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(pendingRequestArg, type);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status starts a new expansion, SAVED
        // reloads the file with a one-day maximum age, and other statuses leave the playlist as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio125440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L; // 1 day
                loadPlaylist(maxAgeMillis);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // pendingItem is saved only when a lookup is in progress, and the scroll offset only while
        // the dialog is showing; otherwise the key is absent and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding is guarded by serviceBound and bindRequested so a second onStart before the
        // connection arrives does not bind twice. The START intent carries player type 3.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop, so
        // broadcasts reach the activity only while it is started.
        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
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

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes at once in case the service reference is still set from an earlier start.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // sync task is then cancelled and both services unbound before the receivers are dropped.
        if (playlistExpandable && !Radio125440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The lazily found title view and seek bar are cleared so the next refresh looks them up
        // again and sets the title from the service.
        trackTitleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * Applies the toolbar swatch colors to the player controls.
     *
     * @param color     the background color, or -1
     * @param textColor the text color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls background as it is. The text color is applied either
        // way, and a text color of -1 falls back to the theme contrast in applyToolbarTheme.
        if (color != -1) {
            toolbarColor = color;

            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A broadcast receiver that processes audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's player cannot change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a state name. Each known
                // state sets the buttons, blinking and progress, and the list is redrawn after any
                // state change so rows can show the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button straight away and resets the time to 0:00
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing seek position extra reads as 0, which shows 0:00.
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(seekPosition));
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped unless the title already shows no-track, in the same way the
                // Stopped state clears it.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED takes no action here; only ERROR replaces the title, and only when a
            // message is sent.
            if (!"com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * A broadcast receiver that processes ringtone service events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A broadcast receiver that processes playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On PLAYLIST_LOADED the manager's playlist replaces the local one with repeat OFF and
            // the current shuffle mode, the service index is carried over, the list is redrawn and
            // the playlist saved again. A cache sync runs afterwards even when the manager had no
            // playlist.
            boolean loaded = "com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean samePlaylist = false;
            if (loaded) {
                // samePlaylist is computed against the old playlist before it is replaced, so a
                // service with no playlist or the same one is handed the new instance afterwards.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is replaced, so the old playlist's
                // mode carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio125440_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustAudioServiceIndex(playlist);
                    refreshPlaylistList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125440.this;
                cacheSyncTask.execute();
                return;
            }
            if ("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
                return;
            }
            if ("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // PLAYLIST_EXPANDED installs the playlist like a load but does not save it here,
                // hides the refresh spinner and starts a cache sync.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio125440_PlaylistManager.getPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustAudioServiceIndex(playlist);
                    refreshPlaylistList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125440.this;
                cacheSyncTask.execute();
                return;
            }
            // Only ERROR broadcasts are examined. An expanding error hides the refresh spinner;
            // saving and loading errors, other statuses and a missing status change nothing.
            if (!"com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvano.the.nature.healing.Radio125440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver for audio cache events; the events are not handled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sets the shuffle mode to the passed value and shows the given toast message.
     *
     * @param shuffleMode  the new shuffle mode
     * @param toastMessage text to show in a toast (can be null, in which case nothing is displayed)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The mode is written to the local playlist and separately to the service's playlist
        // object, which may be another instance, then stored by enum name under PLAYLIST_MODE in
        // the getPrefs preferences.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Explains why permission to write system settings is needed and opens the settings
     * screen when the user agrees. The pending request is kept so that onActivityResult
     * can continue it.
     *
     * @param requestCode the code of the ringtone modification type
     * @param trackIndex  the index of the track in the playlist
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // The pending pair is stored before the rationale. OK opens the write settings screen for
        // the package URI with request code 50, which onActivityResult checks; declining or
        // cancelling clears the pair.
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Starts loading the saved playlist.
     *
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver installs the playlist on PLAYLIST_LOADED and starts a fresh
        // expansion on PLAYLIST_NOT_LOADED.
        Intent startIntent = new Intent("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.action.LOAD", null,
                this, Radio125440_PlaylistManager.class);
        startIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125440_playlist.json");
        startIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // starts, the same handoff expandPlaylist uses.
        Intent startIntent = new Intent("com.dorvano.the.nature.healing.Radio125440.PlaylistManager.action.SAVE", null,
                this, Radio125440_PlaylistManager.class);
        startIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125440_playlist.json");
        Radio125440_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Syncs the cache states of the playlist items with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by whoever creates the task, before execute; doInBackground reads the activity's
         * playlist and services directly from its worker thread.
         */
        Radio125440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item until cancelled. For a cached entry, a downloaded flag is
            // cleared when caching is off or the file is gone; a DOWNLOADED state without the flag
            // sets the flag when caching is on and the file exists, else resets to NONE. With a
            // service, QUEUED entries are queued again under auto download, and PLAYING or
            // STREAMING entries that are not the service's current item on this playlist become
            // STOPPED.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheOn = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String fromUri = entry.uri;
                            boolean sameEntry = entry.isSameAs(currentItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheOn && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOn && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(entry.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameEntry)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item on this playlist takes the player's
                            // status: STREAMING or PLAYING while playing, PAUSED while paused, and
                            // no change at all when stopped, which continue skips.
                            if (samePlaylist && sameEntry) {
                                CacheItem.CacheState playerCacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerCacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(fromUri, playerCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag is reconciled; continue skips
                    // entries that are already consistent, so changed becomes true only after a
                    // real update.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String fromUri = entry.uri;
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (cacheOn && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOn && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when an entry changed and the task
            // was not cancelled, as onStop does when the activity stops.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

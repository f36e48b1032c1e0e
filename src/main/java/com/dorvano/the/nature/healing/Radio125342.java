/*
 * Shows a playlist of radio tracks and live streams and drives playback by binding to AudioService
 * and sending it play, pause, stop, previous and next intents. onStart binds the player and cache
 * services and registers three local broadcast receivers; onStop may save the playlist, cancels
 * the cache task, unbinds both services and unregisters the receivers. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded or expanded by
 * Radio125342_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap in the
 * new list, reconcile it with the service and start a CacheSyncTask. Track info runs through two
 * managed dialogs: dialog 3 shows progress while a background task reads metadata, then dialog 2
 * shows the trackInfo fields, which are kept in the saved instance state. Ringtone, notification
 * and alarm actions pass a write-settings check and a storage permission check before
 * SetRingtoneService is started.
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
 * Acts as its own click listener for the control buttons, where onClick dispatches on the view id,
 * and as the adapter's row-click and row context-menu listener, so every user action on the list
 * reaches the methods below.
 */
public class Radio125342 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Member variables
    int stationId = -1;
    /**
     * Carries the pending request (1 ringtone, 2 notification sound, 3 alarm sound) across the
     * confirm dialogs, the system settings screen and the permission prompt; -1 means nothing is
     * pending, and every result or cancel path resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position that goes with pendingPermissionType, so setRingtone can act on the right track
     * once the asynchronous permission result arrives.
     */
    private int pendingItemId = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the shown text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces it with the toolbar theme's text color or the
     * swatch text color and paints the controls with it.
     */
    private int textColor = -536870913;
    /**
     * Set from the toolbar swatch background in onToolbarSwatchReady and applied to the music
     * controls bar.
     */
    private int accentColor;
    /**
     * Derived from textColor and the toolbar theme's accent in applyThemeColors.
     */
    private int tintColor = -536870913;
    /**
     * True between onServiceConnected and onStop; playTrack checks it to decide between binding
     * again and updating the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart and
     * playTrack do not issue a second bind while the first is in flight.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the matching cases in
     * onContextItemSelected; nothing else in this class assigns them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The visibility the blinker applies on its next run; each run applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity on the main thread, so runnables posted from background lookup
     * callbacks change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the cache service connection is up; onStart binds only when it is false and
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation; onStop cancels it, and each playlist broadcast or cache
     * connection replaces it with a new one.
     */
    private CacheSyncTask cacheTask;
    private int rotation = -1;
    /**
     * Whether the playlist is produced by the playlist manager rather than built directly from
     * resource arrays; it decides loading in onCreate, saving in onStop and reloading in
     * onRestart, and survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can show it; saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Last text passed to setTrackTitle; it is restored after recreation and compared with the
     * no_track string when the player stops.
     */
    private String statusText;
    /**
     * The list shown by the adapter; the service connection may replace it with the service's own
     * equal playlist object so both share the current index and state.
     */
    private Playlist playlist;
    private PlaylistLoader infoLoader;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 when absent; whichever of the
     * service connection or refreshTrackList first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback to start at row 0 once the playlist and service are both ready; onCreate
     * starts it at false and each consumer clears it.
     */
    private boolean autoPlayPending;
    private static boolean firstRun = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Scroll offset of the description in dialog 2; saved on rotation, reset to 0 for each new
     * lookup, and applied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is on screen; OK and cancel clear it, and onCreate uses the restored
     * value to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what dialog 2 shows; each is saved under its own key in
     * onSaveInstanceState and read back in onCreate, so the dialog can be refilled after
     * recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching; non-null means a lookup is wanted or running, and it
     * is saved as GettingTrackInfo so a recreated activity can start it again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata lookup; the progress dialog's cancel and onDestroy cancel it, and the
     * completion paths clear it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a stream's uri by isNewTrackHtml; restored from the LastBad7Html key.
     */
    String lastHtml;

    /**
     * Connection to the player service; its callback is where the activity's playlist and the
     * service's playlist are first reconciled and where a deferred autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            // The binder carries a reference to the service object; the later null checks allow
            // for get() yielding no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, from whatever the service is already doing, before
            // the playlist is reconciled below.
            updatePlaybackUi();
            // A service paused on this playlist restarts the blinking clock, which stopped while
            // the activity was away.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker(Radio125342.this);
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is handed this playlist with autostart off, so binding
                // alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits here when the playlist was ready before the service connected;
                // both values are cleared so refreshTrackList does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache service reference arrives the same way as the player's, through the
            // binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before this screen's own cache file is merged, and only
            // then is the reconciliation task started against it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125342_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio125342.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Dropped together with the cache binding.
            infoLoader = null;
        }
    };
    /**
     * Each run flips the time label between visible and invisible. Repeated runs of the timer
     * make a blinking paused clock.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // The label is looked up lazily elsewhere; until it exists each tick does nothing.
            if (currentTimeView != null) {
                TextView textView;
                int visibility1;
                // Both branches set the same view; only the visibility differs, so consecutive
                // ticks alternate visible, invisible, visible.
                if (blinkVisible) {
                    textView = currentTimeView;
                    visibility1 = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility1 = View.INVISIBLE;
                }
                textView.setVisibility(visibility1);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and updates the seek bar and clock; it stops
     * re-posting itself when playback stops, so no explicit removal is needed.
     */
    private Runnable progressRunnable = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position yet, and the clock then
                    // shows 0:00.
                    final int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    }
                    seekBar.setProgress(position);
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        // Re-posting only while playing ends the loop on pause or stop; the next
                        // Playing state or updatePlaybackUi starts it again.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the clock is updated, and the clock's own view is
                    // used to post the next tick.
                    final int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the sharing text from a track's tags. Example: title "Rain", artist "Ana", no album,
     * year "2001" gives "Rain (Ana, 2001)", and a remote track appends a space and its uri.
     * Without a title the uri alone is used. The text is then passed through the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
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
                // Remote tracks also get their address, so the recipient has something to open.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Request types 1, 2 and 3 map to setRingtone's types 1, 2 and 4. The pending fields are
     * stored first because the rationale dialog and the asynchronous permission result both need
     * them later. requestType doubles as the permission request code, which
     * onRequestPermissionsResult switches on.
     */
    private void requestStorageAccess(final int requestType, final int itemId) {
        final int pendingSetRingtoneRequest = 1;
        final int pendingSetNotificationSoundRequest = 2;
        final int pendingSetAlarmSoundRequest = 3;
        pendingPermissionType = requestType;
        pendingItemId = itemId;
        final int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // With the permission already held the ringtone is set at once and nothing remains
        // pending; a requestType outside 1 to 3 does nothing here.
        if (permissionState == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case pendingSetRingtoneRequest: {
                    this.setRingtone(itemId, 1);
                    break;
                }
                case pendingSetNotificationSoundRequest: {
                    this.setRingtone(itemId, 2);
                    break;
                }
                case pendingSetAlarmSoundRequest: {
                    this.setRingtone(itemId, 4);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        } else {
            // When the system asks for a rationale, the explanation dialog is shown first; OK
            // requests the permission with pendingPermissionType as request code, while Cancel,
            // any other button or dismissing the dialog clears the pending request.
            final boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (needsRationale) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio125342.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // The system prompt answers in onRequestPermissionsResult with the same
                // requestType code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load Radio125342_playlist.json, passing maxAge as the
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent iSync = new Intent("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.LOAD");
        iSync.setClass(this, Radio125342_PlaylistManager.class);
        iSync.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125342_playlist.json");
        iSync.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(iSync);
    }

    /**
     * Clears the pending request and posts the dialog swap to the handler, because the info may
     * arrive from a background callback. The progress dialog is removed before the info dialog is
     * shown.
     */
    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(final Radio125342 radio) {
        radio.metadataTask = null;
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(final Radio125342 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(final Radio125342 radio) {
        radio.removeDialog(2);
    }

    /**
     * Called from the stream lookup's listener with the result of that lookup.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            // The fields are filled before showDialog(2) because onPrepareDialog reads them when
            // the dialog is shown; removing dialog 3 first takes the progress dialog off screen.
            this.handler.post(new Runnable(){
                @Override
                public final void run() {
                    Radio125342.this.removeDialog(3);
                    Radio125342.fillTrackInfo(Radio125342.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Radio125342.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml. Example: lastHtml null and uri "a"
     * gives true, so onPrepareDialog starts a stream lookup; a null uri gives false and the dialog
     * shows empty stream info.
     */
    private boolean isNewTrackHtml(final String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * Precedence: the activity playlist's shuffle mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The mode is written into both the activity's playlist and the service's, since they can be
     * distinct objects, and stored by name under PLAYLIST_MODE; commit writes synchronously. A
     * null or empty message shows no toast, which is how the menu items stay silent.
     */
    private void setPlayOrder(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder for the repeat mode, stored under REPEAT_MODE; the service is
     * told through its setter rather than by writing the field.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. info that is null or the very object returned by
     * ShoutcastInfo.empty() (a reference comparison) gives the title alone and an empty stream
     * section. Otherwise the title gets two line separators and the stream name when that name is
     * non-empty, and the section lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line with no separator after the bitrate.
     */
    private static void fillTrackInfo(final Radio125342 activity, final AudioItem item, final ShoutcastInfo info) {
        String output = "";
        if (info == null || info == ShoutcastInfo.empty()) {
            activity.trackInfoTitle = item.title;
        } else {
            final String lineDelim = System.getProperty("line.separator");
            activity.trackInfoTitle = ((info.getName().length() > 0) ? (item.title + lineDelim + lineDelim + info.getName()) : item.title);
            output = ((info.online != 0) ? (output + activity.getString(R.string.metadata_status_online) + lineDelim) : (output + activity.getString(R.string.metadata_status_offline) + lineDelim));
            output = output + activity.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + lineDelim;
            output = output + activity.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + lineDelim;
            output = output + activity.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + lineDelim;
            output += activity.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
        }
        activity.trackInfoShoutcast = output;
        // Artist, album and year are emptied so onPrepareDialog hides those rows for streams.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers Back or tapping outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Shows pause only when isPlaying is true and the service holds this playlist; every other
     * case shows play, so a service busy with another playlist leaves this screen showing play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isPlaylistPlaying = isPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the key into a file path through the cache service and checks that the file exists; it
     * is false when the cache service is not bound or the key is null or empty. CacheSyncTask
     * passes a CacheItem's path as the key.
     */
    private static boolean isCached(final Radio125342 activity, final String url) {
        final boolean found =
            activity.audioCacheService != null &&
            url != null &&
            url.length() > 0 &&
            new File(activity.audioCacheService.getPath(url)).exists();
        return found;
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with the one the service plays before
     * handing it over. With no old playlist the new one is set directly. When the old playlist
     * matches the activity's, only the player state is carried over. When it matches neither, the
     * service is left alone. Otherwise the current track is carried over.
     */
    private static void syncPlaylist(final Radio125342 activity, final Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(activity.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Example: old index 2 holding the playing item gives index 2 in the new list;
                    // if a track was inserted before it, the item is looked up in the new list
                    // instead, first by indexOf and then by its uri, giving 3.
                    int currentTrackId = oldPlaylist.getCurrentIndex();
                    if (currentTrackId == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrackId), activity.audioService.getCurrentItem())) {
                        final AudioItem currentTrack = activity.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackId = newPlaylist.indexOf(currentTrack);
                            if (currentTrackId == -1) {
                                currentTrackId = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackId = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrackId)) {
                        newPlaylist.setCurrentIndex(currentTrackId);
                    }
                }
                // Copying the service state lets the adapter draw the playing row correctly in the
                // new list.
                newPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * A null or empty message is ignored; otherwise the single reused Toast gets the new text and
     * is shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Below API 23 no special grant exists, so the answer is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when there is no TelephonyManager or it reports a phone type other than 0, so the
     * ringtone entry is offered unless the device reports 0.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the progress is shown once the options menu is created
        boolean delayProgress = true;
        if (this.refreshMenuItem != null) {
            delayProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        // Progress stays pending only while the menu item is missing, so a later
        // onCreateOptionsMenu shows it.
        this.progressActive = delayProgress;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Builds a playlist shell with folder, modes and id, hands it to the manager through the
     * static setCurrentPlaylist before the EXPAND intent is sent, and passes the four resource
     * arrays that describe the tracks. The manager saves the result and answers with
     * PLAYLIST_EXPANDED, which hides the progress shown here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.EXPAND");
        expandIntent.setClass(this.getApplicationContext(), Radio125342_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125342/radio_playlist_505860_260045_125342";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        // Repeat is always OFF for a fresh expansion, while shuffle keeps the current order from
        // getPlayOrder.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio125342_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125342_track_files);
        expandIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125342_track_titles);
        expandIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125342_track_descriptions);
        expandIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125342_track_types);
        expandIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125342_playlist.json");
        expandIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshProgress();
    }

    /**
     * The text is kept in statusText even when the view is not found yet, so it can be restored
     * and compared later.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Creates the adapter the first time and then only swaps its playlist, so the list keeps its
     * scroll state. Autoplay runs here only when the service is stopped or holds a different,
     * paused playlist. A track the user is already playing is not restarted.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_radio125342));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The list scrolls to the first fully visible row saved by savePlaybackState, or to row 0
        // when none was saved.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int trackNo = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(trackNo);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: a service stopped, or paused on a different playlist, starts the
                // requested row; a service paused on this same playlist is left paused.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not playback started, so an autoplay request is tried only
                // once; with no playlist or service the request is kept for the service
                // connection.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter and sends SAVE; the
     * PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.action.SAVE");
        saveIntent.setClass(this, Radio125342_PlaylistManager.class);
        saveIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125342_playlist.json");
        Radio125342_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * A named preferences file, so the shuffle and repeat settings live apart from this activity's
     * own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's preferences; a list with no fully visible row, such as an empty one, stores 0.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null &&
               this.playlist != null &&
               this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The blinker may have left the clock invisible, so stopping it also forces the label back to
     * visible.
     */
    private static void resetBlinker(final Radio125342 activity) {
        if (activity.blinker != null && activity.currentTimeView != null) {
            activity.blinker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static void startBlinker(final Radio125342 activity) {
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears it.
     */
    private static void resetProgress(final Radio125342 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Acts only when the service holds this playlist. The title is written only while titleView is
     * still unset, which happens after playTrack or onStop clear it, so repeated calls do not
     * overwrite newer text from broadcasts.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second poller only while playing; a paused service shows a
                // fixed time.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public void onItemClick(final int trackId) {
        if (trackId < 0) {
            return;
        }
        this.playTrack(trackId);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setRingtone makes later.
            if (this.ringtoneAllowed && this.hasTelephony()) {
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
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        String string = "Radio".toLowerCase() + "_event";
        return string;
    }

    /**
     * ringtoneType is 1, 2 or 4 here. The checks run in order: external storage mounted, a
     * playlist present, a valid row, not a live stream, and telephony for a plain ringtone; each
     * failure shows a long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the type, and reports back by broadcast.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        final String mediaState = Environment.getExternalStorageState();
        if ("mounted".equals(mediaState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent selectRingtone = new Intent(this, SetRingtoneService.class);
                        selectRingtone.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                        selectRingtone.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        selectRingtone.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(selectRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so
     * setRingtone's callers must keep to those values.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio125342_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item is passed on to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so refreshTrackList
                // can scroll back to it.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text, skipped when it equals
                // no_track, plus the uri of a remote track; without a service track it comes from
                // the playlist's current item; with neither it names the app.
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                // Stopping goes through a service intent with the stop action rather than a direct
                // call.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 check the write-settings grant first; without it the user is sent to
            // the system page, and onActivityResult continues to the storage check once it is
            // granted.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAccess(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                // Sharing a row uses buildNowPlayingText, with the app name as a fallback; a
                // missing row or playlist shows an error toast and the case ends via break.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareString = this.buildNowPlayingText(selectedItem);
                            if (shareString.length() == 0) {
                                shareString = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // The progress dialog does the work: onPrepareDialog for dialog 3 reads
                // pendingTrack and starts the matching lookup.
                if (this.playlist != null) {
                    final AudioItem selectedTrack = this.playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();
                        this.pendingTrack = selectedTrack;
                        this.showDialog(3);
                    }
                    return true;
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem selectedTrack = this.playlist.getItem(itemId);
                    // Only downloadable, non-live tracks can be downloaded. The bound service queues
                    // the download directly; otherwise an intent starts the cache service.
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(selectedTrack.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD");
                        downloadIntent.setClass(this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedTrack.uri);
                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem selectedTrack = this.playlist.getItem(itemId);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Downloads the track and plays it afterwards. A PLAY intent, wrapped in a
                        // PendingIntent, is given to the cache service to fire when the download
                        // ends; a nested pending LOAD intent lets the player reload this playlist
                        // first. Each PendingIntent gets its own request code from IdGenerator, so
                        // the system does not treat the two as the same intent.
                        final int serviceRequestId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String text = selectedTrack.title;
                        final Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY");
                        playIntent.setClass(this, AudioService.class);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125342_PlaylistManager.getActionPrefix());
                        if (text != null && !text.isEmpty()) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", text);
                        }
                        final Intent loadPlaylistIntent = Radio125342_PlaylistManager.createLoadIntent(this, "Radio125342_playlist.json");
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, serviceRequestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // same request travels as a DOWNLOAD intent with AUTOPLAY set and the
                            // pending PLAY intent attached.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedTrack.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent downloadIntent2 = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD");
                                downloadIntent2.setClass(this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent2.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedTrack.uri);
                                downloadIntent2.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                downloadIntent2.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent2);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the tap is only reported as
                // handled.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem selectedTrack = this.playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        this.audioCacheService.cancelDownload(selectedTrack.uri);
                        return true;
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem selectedTrack = this.playlist.getItem(itemId);
                    if (selectedTrack != null) {
                        // Deleting goes directly through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(selectedTrack.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE");
                        deleteIntent.setClass(this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedTrack.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            case 18: {
                boolean setProgress = false;
                if (this.audioService != null && this.playlist != null) {
                    // Playback is reset only when this row is the current track of the playlist the
                    // service is playing. The saved progress is zeroed in the cache in either case, so the
                    // row updates.
                    setProgress = (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId));
                    if (setProgress) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        }
                        setProgress = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                        setProgress = true;
                    }
                    if (setProgress) {
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                    return true;
                } else {
                    return true;
                }
            }
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds; other rows do nothing but still report handled.
                    final boolean pause = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (pause) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                } else {
                    return true;
                }
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean stop = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (stop) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                } else {
                    return true;
                }
            }
            // Both play groups simply start the tapped row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached by break when a permission or share gate is off or sharing failed; the item is
        // still reported as handled.
        return true;
    }

    /**
     * Marks the row current first, so the adapter and the service see the same index, then sends a
     * PLAY intent with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
     * the service has not connected yet.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem selectedTrack = null;
        if (adapter != null) {
            selectedTrack = (AudioItem)adapter.getItem(index);
        }
        if (selectedTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            this.startService(new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index));
            // Clearing titleView lets the next updatePlaybackUi write the new track's title.
            this.titleView = null;
            // When not bound, binding again makes the connection callback refresh the UI;
            // otherwise the UI is refreshed here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index), this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the controls and list, restores the dialog and refresh state, then either asks
        // the manager for the playlist or builds it directly from the resource arrays.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio125342_activity_title);
        // The control bar is a ViewStub replaced by radio_controls; a failed inflate hides the
        // stub.
        final ViewStub st = (ViewStub)this.findViewById(R.id.music_controls);
        if (st != null) {
            st.setLayoutResource(R.layout.radio_controls);
            st.setInflatedId(-1);
            if (st.inflate() == null) {
                st.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        // The list's adapter is created later by refreshTrackList, once a playlist exists.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        boolean restoredAutoPlay = false;
        if (this.stationId == -1) {
            this.stationId = AppInfo.getNameId(this);
        }
        // restoredAutoPlay becomes true when the track dialog was showing or a lookup was pending;
        // it later forces a fresh load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredAutoPlay = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoredAutoPlay = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no autoplay; refreshTrackList or the service
            // connection consumes it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file; a
        // non-expandable one is built here from the four resource arrays and shown at once.
        if (!Radio125342_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio125342_track_types, R.array.Radio125342_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // maxAge is 0 after restoring the track dialog or a pending lookup, and 86400000
                // ms, that is 24 hours, otherwise.
                final long maxAge = (this.showingTrackInfo || restoredAutoPlay) ? 0 : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125342/radio_playlist_505860_260045_125342";
                final Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Radio125342_track_files, R.array.Radio125342_track_titles, R.array.Radio125342_track_descriptions, R.array.Radio125342_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = this.getPlayOrder();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.id = this.getClass().getName();
                this.playlist = configured.build();
                this.refreshTrackList();
            }
        } else {
            // The manager is already busy, as after a rotation, so its broadcast will bring the
            // playlist; the flags are recomputed only on a fresh start, because a restored state
            // already set them.
            if (savedInstanceState == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio125342_track_types, R.array.Radio125342_track_files));
            }
            if (Radio125342_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 selects the text color of the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int txtColor) {
        // -1 for the background keeps the current accent; the text color then goes through
        // applyThemeColors, where -1 again means the theme's color.
        if (bgColor != -1) {
            this.accentColor = bgColor;
            final LinearLayout music_controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.accentColor);
            }
        }
        this.applyThemeColors(txtColor);
    }

    private void applyThemeColors(final int txtColor) {
        // -1 is the marker for using the toolbar theme; if that attribute is not resolved,
        // textColor keeps its previous value.
        if (txtColor == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            this.textColor = txtColor;
        }
        this.tintColor = this.textColor;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), this.textColor);
        }
        // Play, pause, title, clock and stop are all painted with textColor; each view is
        // optional.
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView tv_track_title = (TextView)this.findViewById(R.id.track_title);
        if (tv_track_title != null) {
            tv_track_title.setTextColor(this.textColor);
        }
        final TextView time_current = (TextView)this.findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(this.textColor);
        }
        final ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // The index sent is the playlist's current index, or 0 without a playlist.
                    this.startService(new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0).putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3));
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move this playlist's own current index and redraw the list without starting
                // playback.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles shuffle with a toast naming the new state.
                final Playlist.ShuffleMode playlistMode = this.getPlayOrder();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step; a
                // missing playlist counts as OFF.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Clearing the flag on OK or cancel keeps a closed dialog from being
                        // restored or forcing a fresh load after recreation.
                        Radio125342.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio125342.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(this.getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // the dialog, so the next showDialog(3) builds it and prepares it anew;
                        // with no task running the cancel only closes it.
                        if (Radio125342.this.metadataTask != null) {
                            Radio125342.this.metadataTask.cancel(true);
                            Radio125342.this.metadataTask = null;
                            Radio125342.this.pendingTrack = null;
                            Radio125342.this.removeDialog(3);
                        }
                    }
                });
                result = dialog2;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, with its heading, line and text, is shown only when its field is
            // non-empty and hidden otherwise, so stream info shows no artist, album or year rows.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView tvDialogTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tvDialogTitle != null) {
                    // An empty title is replaced by the track_has_no_title string.
                    tvDialogTitle.setText(((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it applies after the text is laid out, restoring
                        // the offset saved at rotation or the 0 set for a new lookup.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio125342.this.trackInfoScrollY);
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
            if (this.pendingTrack == null) {
                if (this.handler != null) {
                    // The dialog is removed by a post because removing it inside its own prepare
                    // callback is not done directly; a toast says there is no track info.
                    this.handler.post(new TrackInfoErrorTask(this));
                }
                return;
            }
            // Live streams get stream statistics only when isNewTrackHtml allows it; otherwise the
            // dialog opens at once with empty stream info, which shows just the title.
            final AudioItem track = this.pendingTrack;
            final boolean isLive = track.type.isLiveStream();
            if (isLive) {
                if (this.isNewTrackHtml(track.uri)) {
                    this.pendingTrack = track;
                    final StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                        @Override
                        public final void onShoutcastInfo(final ShoutcastInfo shoutcast) {
                            Radio125342.this.showTrackInfo(track, shoutcast);
                        }
                    };
                    final StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                    // Stored so the progress dialog's cancel and onDestroy can cancel it.
                    this.metadataTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { track.uri });
                } else {
                    this.showTrackInfo(track, ShoutcastInfo.empty());
                }
            } else {
                this.pendingTrack = track;
                final TrackInfoCallback listener2 = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        Radio125342.this.metadataTask = null;
                        Radio125342.this.pendingTrack = null;
                        if (Radio125342.this.handler != null) {
                            Radio125342.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio125342.this.removeDialog(3);
                                    // A null result falls back to the tags already on the
                                    // AudioItem, so the dialog always opens.
                                    final TrackInfo source = (info != null) ? info : new TrackInfo(track.title, track.artist, track.album, track.year);
                                    trackInfoTitle = source.title;
                                    trackInfoArtist = source.artist;
                                    trackInfoAlbum = source.album;
                                    trackInfoYear = source.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Radio125342.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled tracks are read through an asset file descriptor, other tracks through
                // their uri with FileInfoTask.
                if (track.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener2);
                    this.metadataTask = task;
                    try {
                        final String url = track.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio125342/radio_playlist_505860_260045_125342";
                        // Example: folder "Radio125342/radio_playlist_505860_260045_125342" and
                        // uri "a.mp3" give
                        // "Radio125342/radio_playlist_505860_260045_125342/a.mp3"; a null or empty
                        // folder gives the uri alone.
                        final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    }
                    catch (final IOException e) {
                        // If the asset cannot be opened, the dialog falls back to the item's own
                        // tags, the same way the null-info path does.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio125342.this.removeDialog(3);
                                    trackInfoTitle = track.title;
                                    trackInfoArtist = track.artist;
                                    trackInfoAlbum = track.album;
                                    trackInfoYear = track.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Radio125342.this.showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    final FileInfoTask fileTask = new FileInfoTask(listener2);
                    this.metadataTask = fileTask;
                    fileTask.execute(new String[] { track.uri });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds the player service with a START intent, binds the cache service, registers each
        // receiver once, then refreshes the controls.
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The binding flag keeps a second bind from being issued while the first connection is
        // still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent startService = new Intent("com.dorvano.the.nature.healing.audio.action.START");
            startService.setClass(this, AudioService.class);
            startService.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            this.bindService(startService, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (this.cacheBound == false) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every onStart pairs with one onStop.
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: the playlist is saved unless the manager is already saving or
        // expanding it, the cache task is cancelled, then both services are unbound and the three
        // receivers unregistered.
        super.onStop();
        if (this.playlistExpandable && !Radio125342_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound == true) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // titleView and seekBar are dropped so they are looked up again after a restart; the
        // refresh progress is collapsed.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not post dialogs after the
        // activity is gone.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. The result code is
        // ignored and the grant is checked again directly; when granted and a request is pending,
        // the flow continues to the storage permission step, otherwise the pending request is
        // dropped.
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                        this.requestStorageAccess(this.pendingPermissionType, this.pendingItemId);
                        break;
                    }
                    break;
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingItemId = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The codes 1 to 3 are the request types passed to ActivityCompat.requestPermissions; they
        // map to ringtone types 1, 2 and 4, and only the first grant result is checked.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingItemId, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted, denied or handled by super.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Stores the pending request, then asks the user; OK opens this app's write-settings page with
     * request code 50, and any other button or cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int settingType, final int itemId) {
        this.pendingPermissionType = settingType;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        startActivityForResult(i, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshTrackList can
        // restore them.
        this.savePlaybackState();
        this.configurationRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable playlist is refreshed according to the manager's status:
        // EXPANDED expands again, SAVED loads with a 24-hour maximum age, and any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio125342_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup track is saved only when one exists; onCreate uses it to force a
        // fresh load.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until onPause resets it.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public @Override
        void onReceive(final Context context, final Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service holds this playlist, so another screen's
         * playback does not change these controls.
         */
        public @Override
        void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name. This branch needs the service
                // to send a valid PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and the new title and resets the clock to
                    // 0:00 before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker(Radio125342.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the clock and buttons and clears the title unless it already
                    // shows no_track.
                    case Stopped: {
                        resetProgress(Radio125342.this);
                        updatePlayPauseButtons(false);
                        resetBlinker(Radio125342.this);
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker(Radio125342.this);
                        break;
                    }
                    // Paused shows play and starts the blinking clock; Playing stops the blinking
                    // and restarts the progress poller through updatePlaybackUi.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinker(Radio125342.this);
                        break;
                    }
                }
                // Rows are redrawn after any state change so the playing row's marker follows the
                // service.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra gives 0, shown as 0:00.
                    final int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text that arrives while the service is
                // stopped clears the title instead, unless it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                // Service errors are shown in the title area; a broadcast without a message
                // changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager's answers: a loaded or expanded playlist replaces the
         * current one, a failed load triggers an expansion, and an expansion error hides the
         * progress.
         */
        public @Override
        void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list: true when the service has no playlist or holds one equal to the old
                // activity playlist.
                final boolean isPlaylistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new playlist keeps the shuffle order of the old
                // one, while repeat is reset to OFF.
                final Playlist.ShuffleMode playOrder = getPlayOrder();
                final Playlist reloaded = Radio125342_PlaylistManager.getCurrentPlaylist();
                if (reloaded != null) {
                    playlist = reloaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // The playlist is reconciled with the service, shown, saved, and handed to the
                    // service when it was following the old list.
                    syncPlaylist(Radio125342.this, playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (isPlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker(Radio125342.this);
                    }
                }
                // Cache states are reconciled after every load, even when the manager returned no
                // playlist.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio125342.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio125342.this.expandPlaylist();
            } else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist, except nothing is saved here,
                // since the expand request already asked the manager to save.
                final boolean isPlaylistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playOrder = getPlayOrder();
                final Playlist expanded = Radio125342_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylist(Radio125342.this, playlist);
                    refreshTrackList();
                    if (isPlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio125342.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvano.the.nature.healing.Radio125342.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusVal = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (statusVal != null) {
                    // valueOf throws on an unknown status name; of the three handled statuses only
                    // the expansion error has an effect, hiding the refresh progress.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public @Override
        void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Reconciles the cache service's entries with the files on disk and the player's state in the
     * background, and redraws the list when anything changed. The activity field must be set
     * before execute, as every creator here does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio125342 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        final protected Object doInBackground(final Object[] params) {
            boolean listChanged = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isPlaylistServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // Only a service holding this playlist has a current track here; otherwise an
                    // empty item stands in and the current-track updates below are skipped.
                    if (isPlaylistServicePlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    // The loop checks isCancelled on every track, so cancelling in onStop ends the
                    // scan early.
                    for (int trackCount = this.activity.playlist.size(), i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            boolean currentMatch = false;
                            currentMatch = track.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem item = this.activity.audioCacheService.getItem(url);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; an entry in state DOWNLOADED without the flag gets the
                                // flag when the file exists and is reset to NONE when it does not.
                                if (item.downloaded) {
                                    if (!(cacheEnabled && Radio125342.isCached(this.activity, item.path))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Radio125342.isCached(this.activity, item.path)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // With auto-download on, queued downloadable, non-live tracks are
                                // queued again; otherwise a PLAYING or STREAMING mark on a track
                                // that is not the service's current one is reset to STOPPED.
                                // Example: a track left marked PLAYING after the service moved on
                                // becomes STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistServicePlaylist || !currentMatch)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current track of the service's playlist gets STREAMING or
                            // PLAYING while it plays and PAUSED while paused; a stopped service
                            // changes nothing.
                            if (isPlaylistServicePlaylist && currentMatch) {
                                AudioCacheService audioCacheService = null;
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setStatus(url, status);
                                    listChanged = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    audioCacheService = this.activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setStatus(url, status);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the download flags are reconciled, by the same
                    // rules as above.
                    for (int trackCount = this.activity.playlist.size(), j = 0; j < trackCount && !this.isCancelled(); ++j) {
                        final AudioItem track = this.activity.playlist.getItem(j);
                        if (track != null) {
                            final String url = track.uri;
                            if (this.activity.audioCacheService.contains(url)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    if (!(cacheEnabled && Radio125342.isCached(this.activity, item.path))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Radio125342.isCached(this.activity, item.path)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService2 = this.activity.audioCacheService;
            }
            // The boxed flag is read by onPostExecute.
            return new Boolean(listChanged);
        }

        @Override
        final protected void onPostExecute(final Object result) {
            final Boolean listChanged = (Boolean)result;
            // The list is redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            if (!this.isCancelled() && listChanged && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

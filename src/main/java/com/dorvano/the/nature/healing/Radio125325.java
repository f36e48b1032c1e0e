/*
 * Drives a playlist screen for audio tracks and live streams: it builds or loads the playlist,
 * shows it in a RecyclerView, and forwards play, pause, stop, skip and mode changes to a bound
 * AudioService by starting that service with action intents. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them
 * again. Loading, expanding and saving the playlist run in a separate playlist manager service,
 * whose broadcasts swap in the new list and hand it to the player while keeping its current track
 * where it can. A background task reconciles the cache service's entries with the files on disk
 * and with playback state. A per-track context menu can offer track info, sharing, and setting the
 * track as a ringtone, notification or alarm sound once the needed permissions are settled.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Listens to the control buttons and to PlaylistAdapter item clicks and context menus, so every
 * user action on the screen reaches a handler in this activity.
 */
public class Radio125325 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * These values, together with CONTEXT_RINGTONE, serve as the group ids that
     * onCreateItemContextMenu adds and onContextItemSelected switches on. For the three sound
     * types they are also the permission request codes that onRequestPermissionsResult maps back
     * to a RingtoneManager type.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY_IF_PAUSED = 14;
    private static final int CONTEXT_PLAY_IF_STOPPED = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_CACHE_ALL = 12;
    private static final int CONTEXT_CANCEL = 13;
    private static final int CONTEXT_DELETE = 19;
    /**
     * Ids of the two managed dialogs: the finished track info view and the indeterminate progress
     * dialog shown while the info is fetched. onCreateDialog and onPrepareDialog both switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DELAY_TRACK_INFO = 3;
    /**
     * Name of the preference file that setPlaylistMode and setRepeatMode write the shuffle and
     * repeat modes to. The list position and player state go to this activity's own getPreferences
     * file instead.
     */
    private static final String AUDIO_PREFS = "com.dorvano.the.nature.healing.AudioActivity";
    private static final String PLAYER_TYPE_KEY = "com.dorvano.the.nature.healing.extra.PLAYER_TYPE";
    private static final String PLAYLIST_MANAGER_KEY = "com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT_KEY = "com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT";
    private static final String TRACK_INDEX_KEY = "com.dorvano.the.nature.healing.extra.TRACK_INDEX";
    private static final String TRACK_TITLE_KEY = "com.dorvano.the.nature.healing.extra.TITLE";
    private static final String PLAYLIST_FILENAME_KEY = "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME";
    /**
     * LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY are written by savePlaybackState.
     * updateList reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them,
     * so the track info dialog, a running lookup and the refresh state survive recreation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_POSITION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String EXPANDABLE_MODE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Launch intent extras read in onCreate. AUTO_PLAY_TRACK_KEY carries a track index to start
     * once the player is ready, with -1 meaning none.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Fields
    private AudioCacheService cacheService;

    /**
     * Set in onCreate. playTrack, onClick and the receivers read its adapter without checking the
     * view for null, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text shown in the track info dialog. showTrackInfo or the file-info callback fills these
     * fields, and onPrepareDialog hides every section whose value is null or empty. They are
     * carried through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before the progress dialog is shown,
     * because onPrepareDialog reads it to start the lookup. It is cleared when the lookup
     * finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * The url that hasNewHtml compares against. A live stream whose uri equals it skips the
     * network lookup and shows empty server info. Because the field is volatile, a write from any
     * thread is seen by the main-thread read.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be filled. The dialog's OK button and its cancel
     * clear it, and it is saved across recreation. In onCreate a restored true lowers the playlist
     * load's max age to 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Stays -1 until onCreate resolves the app name resource, which the fallback share text uses.
     */
    int logoResId = -1;
    /**
     * Decides whether the options menu keeps the refresh item. It becomes true once the playlist
     * is found to be expandable.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is absent, so it
     * can be saved and compared with the no_track string.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu has run, and also null when refresh is removed from the menu.
     * The refresh animation expands and collapses this item's action view.
     */
    private MenuItem refreshItem;
    private PlaylistLoader activeLoader;
    private AudioService audioService;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A request to start track 0 once both the playlist and the service are ready. onCreate clears
     * it, and onServiceConnected and updateList consume it.
     */
    private boolean pendingPlay;
    /**
     * The sound action waiting on a permission, stored as a CONTEXT_ value, with pendingTrackIndex
     * holding the track it applies to. -1 in both means nothing is pending. Every decline, every
     * cancel and every permission result resets both.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when an expand starts before the menu exists, so that onCreateOptionsMenu can start the
     * animation later. It is saved across recreation.
     */
    private boolean refreshPending;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast, created lazily and reused by showToast, which only changes its text before each
     * show.
     */
    private Toast toast = null;
    /**
     * Starting colours that applyToolbarTheme replaces. textColor tints the play, pause and stop
     * buttons and colours the title and time text.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private View trackInfoView;
    /**
     * playerBinding stops onStart from issuing a second bind while one is in flight. onStop clears
     * both flags, but only after an actual unbind.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean cacheBound;
    /**
     * These flags gate both which context menu entries are added and whether selecting them does
     * anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share action is forced into the toolbar; when false, the share item is
     * removed from the menu.
     */
    private boolean shareVisible = true;
    /**
     * The latest cache reconciliation task. A new one starts on each cache bind and on each
     * playlist load or expand, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * whether onCreate loads the list through the manager or builds it directly, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The visibility the blink timer applies on its next tick.
     */
    private boolean blinkState = false;
    /**
     * These receivers are non-null only between their registration in onStart and their
     * unregistration in onStop, which is how onStart avoids registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate; it is -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The track index from the launch intent that should start once possible; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The local broadcast manager from onCreate. All three receivers register through it, so they
     * only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection used by the AudioService binds made in onStart and playTrack. On connect it
     * adopts or hands over the playlist and runs any start that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder hands the service over through serviceRef. The result may be null, so the
            // steps below check for that before using it.
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            updateNowPlayingUi();

            // If the service is already paused on this playlist, the time text starts blinking at
            // once, just as the Paused broadcast would make it do.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no playlist takes this one without autostart. A service that
                // holds the same list gives its own instance back to the activity and the adapter,
                // so all three share one object. A service on any other playlist is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // An index from the launch intent wins over the generic pending start. Each is
                // cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            playerBound = false;
        }
    };
    /**
     * Connection for the cache service bind made in onStart. On connect it sets up this screen's
     * cache files and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio125325_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio125325.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeLoader = null;
        }
    };
    /**
     * Runs on each tick of the blink timer, which is started while playback is paused. It applies
     * blinkState and then flips it, so successive ticks alternate between visible and invisible.
     * Code that stops the timer sets the view visible again itself.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                boolean makeVisible = blinkState;

                timeCurrentView.setVisibility(makeVisible ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and the elapsed time once. It reposts itself after 1000 ms only while
     * the service reports playing, so the loop ends by itself after a pause or stop. A position of
     * -1 is shown as 0:00. With no seek bar, the time view carries the repost instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then whichever of artist, album and year
     * exist, in parentheses, then the uri for remote items, all wrapped in the listening_to
     * string. For example, title Song, artist Band, no album, year 1999 and remote uri u give Song
     * (Band, 1999) u. A titleless item falls back to its uri, and a null item gives an empty
     * description.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";

                    if (haveArtist) {
                        itemTitle += itemArtist;

                        if (haveAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }

                        if (haveYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else {
                        if (haveAlbum) {
                            itemTitle += itemAlbum;

                            if (haveYear) {
                                itemTitle += ", " + itemYear;
                            }
                        } else if (haveYear) {
                            itemTitle += itemYear;
                        }
                    }

                    itemTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += audioItem.uri;
                }

                description = itemTitle;
            } else {
                String itemUri = audioItem.uri;

                if (itemUri != null && itemUri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a system sound, reached after write-settings access is settled. It
     * records the request, then applies the sound at once if external storage writing is already
     * granted. Otherwise it asks for that permission, going through a rationale dialog first when
     * the platform says one is due. The request code is the CONTEXT_ value, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void applyWithPermission(final int permissionRequestType, int trackIndex) {
        this.permissionRequestType = permissionRequestType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio125325.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Radio125325.this.permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio125325.this.permissionRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio125325.this.permissionRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ permission }, permissionRequestType);

                // Returning here leaves permissionRequestType and pendingTrackIndex set.
                // onRequestPermissionsResult needs them to know which track and which sound type
                // the answer is for.
                return;
            }
        } else {
            // A CONTEXT_ value other than the three sound types does nothing here but still clears
            // the pending state.
            switch (permissionRequestType) {
                case CONTEXT_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file named
     * Radio125325_playlist.json, passing maxAgeMillisecs under the MAX_AGE_MILLISECS extra.
     * PlaylistManagerReceiver handles the loaded and not-loaded results.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.LOAD", null,
                this, Radio125325_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_KEY, "Radio125325_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from background task callbacks, so all UI work is posted to the main-thread handler.
     * The pending task and item are cleared first so a cancel on the progress dialog no longer
     * finds a task to cancel.
     */
    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125325 radio) {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    /**
     * Zero makes the next prepared dialog open at the top of the description, because
     * onPrepareDialog scrolls to trackInfoScrollY.
     */
    static void resetTrackInfoScroll(Radio125325 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * removeDialog discards the managed instance, so the next showDialog goes back through
     * onCreateDialog and inflates a fresh trackInfoView.
     */
    static void removeTrackInfoDialog(Radio125325 radio) {
        radio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fills the dialog fields from the item and the server info, then shows the track info dialog
     * on the main thread. Server details appear only for a non-null, non-empty info. In that case
     * the title gains the server name after a blank line, and a block lists online status, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are blanked, and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // lookup builds a fresh one.
                    removeDialog(DIALOG_DELAY_TRACK_INFO);

                    String trackInfoShoutcast;

                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String serverName = info.getName();

                        if (serverName.length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + serverName;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String status =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    Radio125325.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly fetched item starts scrolled to the top; only a dialog restored from
                    // the bundle keeps an old offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * may be different objects. It then persists the mode under PLAYLIST_MODE_KEY and shows the
     * message if one is given. Menu choices pass null and stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setPlaylistMode, except that the service receives the repeat mode through its
     * setter rather than through a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by the which value. Back
     * presses and taps outside the dialog go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Pause is shown only when playing and when the service holds this screen's playlist, so a
     * service playing another list still shows play here. The buttons are looked up once and then
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null url other than lastBadHtml. A null url gives false, which sends a live
     * stream straight to empty server info.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a system sound when the app cannot yet modify system settings. After
     * the user confirms, it opens the system page for this package with request code 50.
     * onActivityResult then resumes with the same type and track if access was granted.
     */
    private void requestWriteSettingsPermission(final int permissionRequestType, int trackIndex) {
        this.permissionRequestType = permissionRequestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.dorvano.the.nature.healing");

                        intent.setData(packageUri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio125325.this.permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio125325.this.permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener,
                onCancelListener);
    }

    /**
     * Null or empty messages are skipped, so callers can pass an optional message without checking
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colour. A color of -1 means derive it from the toolbar theme's text
     * colour, keeping the previous textColor if the theme attribute is unset; any other value is
     * used as given. tintColor becomes the theme's accent against that text colour when a theme
     * exists. The button icons are then tinted with SRC_IN, so only their shapes take the colour.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        tintColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a system sound, run once permissions are settled. It refuses with a
     * toast when external storage is not mounted, the playlist or item is missing, the item is a
     * live stream, or a ringtone is requested on a device without telephony. Otherwise it hands
     * SetRingtoneService the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem selectedTrack =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);

                            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the time view up lazily and caches it, so the progress loop and the receivers can call
     * this before the view is known.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first. Then, only when the adapter has that item and the
     * service is known, it hands the playlist to the service and starts it with the play action
     * and the index. The cached title view is dropped so that updateNowPlayingUi looks it up again
     * and sets the new now-playing text. Without a bound player, the same intent is used to bind,
     * and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra(TRACK_INDEX_KEY, trackIndex);

            startService(intent);
            trackTitleView = null;

            if (! playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives even when the
     * view is not present yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers may pass only these three.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Lower-cases the prefix, which gives radio_event.
     */
    private static String getAnalyticsEventName() {
        String analyticsPrefix = "Radio";

        return analyticsPrefix.toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion of the resource track list. A playlist is built from an expander
     * that carries the folder, the current shuffle mode, repeat off and the class name as id, but
     * no tracks, and it is placed in the manager first. The EXPAND request then names the four
     * resource arrays and asks for a save afterwards. PlaylistManagerReceiver stops the animation
     * started here when the result comes back.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio125325_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio125325/radio_playlist_505860_260045_125325";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistDefaultMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio125325_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio125325_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio125325_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio125325_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio125325_track_types);
        intent.putExtra(PLAYLIST_FILENAME_KEY, "Radio125325_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; after that it only swaps the adapter's playlist. It then
     * scrolls to the position stored by savePlaybackState, or 0 if none is stored.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio125325));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending playback only starts while the service is stopped, or paused on a different
        // playlist. A service already playing is not interrupted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(audioPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }

                // The launch index is used once, whether or not it started playback.
                autoPlayTrack = -1;
            } else {
                if (! pendingPlay) {
                    return;
                }

                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(audioPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }

            // This is reached only when a start was considered, so the pending request is dropped
            // even if the service was busy.
            pendingPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistDefaultMode() {
        Playlist.ShuffleMode playlistDefaultMode = null;

        if (playlistDefaultMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playlistDefaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistDefaultMode;
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, and that case is stored as 0. This runs on pause and before a
     * manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates the UI updates here. It is false whenever either side is missing; otherwise it reports
     * whether the service's playlist is the same list as this screen's, by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for this, so the answer is true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a reported phone type of
     * NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it only
     * sets refreshPending, which onCreateOptionsMenu acts on later.
     */
    private void startRefreshAnimation() {
        refreshPending = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the indicator if the item exists, and always clears refreshPending, so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only for this screen's
     * playlist. The title is refreshed only when the cached view is null, which playTrack and
     * onStop arrange. While playing, it also starts the once-a-second progress loop.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the playlist in the manager's static slot before asking for the save, because the
     * intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.action.SAVE", null, this,
                Radio125325_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_KEY, "Radio125325_playlist.json");
        Radio125325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other tap starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu, using the track index as each item's id and the action as its
     * group; onContextItemSelected decodes both. Track info needs a non-null item, and ringtone
     * also needs telephony. An invalid index gets an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125325_activity_title);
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

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. On
     * return, granted access lets the stored request continue into the storage permission step,
     * and denied access drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(permissionRequestType, pendingTrackIndex);
                }
            } else {
                permissionRequestType = -1;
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
     * Routes the control buttons. Play, pause and stop are sent to the service as action intents.
     * Previous and next go to the service only when it holds this playlist; otherwise they just
     * move the local current index. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service first, so pressing play
                    // switches the service away from any other list. The index sent is the
                    // playlist's current one, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra(TRACK_INDEX_KEY,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_KEY, 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(), null, this,
                                    audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        // With the service on another list, skipping only moves the current track
                        // here and redraws the rows; nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());

                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a null mode, turns shuffle off.
                Playlist.ShuffleMode mode = getPlaylistDefaultMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. The cycle runs OFF, then ONE_TRACK,
                // then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Carries out a track's context action. Groups that break out of the switch instead of
     * returning, such as a sound type that is not allowed, still count as handled. Only unknown
     * groups reach the superclass from inside the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index, as set in onCreateItemContextMenu. -1 means no track and
        // goes straight to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE:
                    if (ringtoneAllowed) {
                        // Settings write access is checked first and storage permission second.
                        // Both steps carry the same CONTEXT_ value and index through the pending
                        // fields.
                        if (canWriteSettings()) {
                            applyWithPermission(CONTEXT_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_RINGTONE, index);
                        }

                        return true;
                    }
                    break;

                case CONTEXT_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(CONTEXT_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, index);
                        }

                        return true;
                    }
                    break;

                case CONTEXT_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithPermission(CONTEXT_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, index);
                        }

                        return true;
                    }
                    break;

                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent sendItem = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String description = describeItem(audioItem);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, logoResId));
                                }

                                sendItem = new Intent(android.content.Intent.ACTION_SEND);

                                sendItem.setType("text/plain");
                                sendItem.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendItem != null) {
                            startActivity(sendItem);

                            return true;
                        }
                    }
                    break;

                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            // The item is parked in pendingItem because onPrepareDialog for the
                            // progress dialog reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_DELAY_TRACK_INFO);
                        }
                    }
                    // Returns true even when there is no playlist or item, so the event is
                    // consumed without showing a dialog.
                    return true;

                case CONTEXT_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads the track and then plays it. The play intent carries the
                            // track index, player type, playlist id, manager prefix and title,
                            // plus a pending intent that reloads the saved playlist. Each
                            // PendingIntent gets its own request code from IdGenerator, because
                            // the platform treats intents that differ only in their extras as the
                            // same PendingIntent.
                            int refCode = IdGenerator.next();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                    new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null,
                                            this, AudioService.class);

                            playIntent.putExtra(TRACK_INDEX_KEY, index);
                            playIntent.putExtra(PLAYER_TYPE_KEY, 3);

                            if (audioPlaylist != null) {
                                playIntent
                                        .putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID",
                                                audioPlaylist.id);
                            }

                            playIntent.putExtra(PLAYLIST_MANAGER_KEY, Radio125325_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(TRACK_TITLE_KEY, title);
                            }

                            Intent loadIntent =
                                    Radio125325_PlaylistManager.createLoadIntent(this,
                                            "Radio125325_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            playIntent.putExtra(PLAYLIST_LOAD_INTENT_KEY, loadPendingIntent);

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, refCode, playIntent, 0);

                            // A null pending intent ends with an error toast, but the item is
                            // still reported as handled.
                            if (autoPlayIntent != null) {
                                // The bound cache service is used directly. Without it, the
                                // download is sent as an intent that carries the same autoplay
                                // pending intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true,
                                            autoPlayIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();

                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }
                    }
                    break;

                case CONTEXT_CACHE_ALL:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queues this one item's download without autoplay, through the bound
                            // service when there is one and by intent otherwise.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);

                                return true;
                            }

                            Intent downloadIntent =
                                    new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                            return true;
                        }
                    }
                    break;

                case CONTEXT_CANCEL:
                    // Cancelling needs the bound cache service; unlike the download cases, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);

                            return true;
                        }
                    }
                    break;

                case CONTEXT_PLAY_IF_PAUSED:
                case CONTEXT_PLAY_IF_STOPPED:
                    // Both play variants start the track, whatever the current state is.
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;

                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playing =
                                playlist.isSameAs(audioService.getPlaylist());

                        // Pause and stop only act when the service is playing our playlist and the
                        // index is the current one. Otherwise they fall through to the final return true.
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());

                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());

                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());

                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case CONTEXT_RESET:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean playing =
                                playlist.isSameAs(audioService.getPlaylist());

                        // For our own active playlist the service's playback is also stopped. In both
                        // cases the cached progress for the track goes back to 0.
                        if (playing && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(index), 0);
                            }

                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(index), 0);

                                reset = true;
                            }
                        }

                        // Rows are redrawn so the reset progress shows. Without an adapter the
                        // case breaks out and still reports the item as handled.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the track, through the bound service or, when it is
                // not bound, by intent.
                case CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores the track info and refresh state, and reads the
     * launch extras. It then gets a playlist in one of two ways: an expandable list is loaded
     * through the playlist manager and arrives by broadcast, while a fixed list is built from the
     * resource arrays and shown at once. If the manager is already busy, nothing new is requested
     * and only the refresh animation is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125325_activity_title);

        ViewStub musicControlHolder = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlHolder != null) {
            musicControlHolder.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated layout's own id in place, so the control
            // views keep the ids that the button lookups below use.
            musicControlHolder.setInflatedId(-1);

            View inflatedMusicControls = musicControlHolder.inflate();

            if (inflatedMusicControls == null) {
                musicControlHolder.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layout = new LinearLayoutManager(this);

        layoutManager = layout;
        recyclerView.setLayoutManager(layout);

        if (logoResId == -1) {
            logoResId = AppInfo.getNameId(this);
        }

        boolean trackInfoRestored;

        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A lookup that was running when the activity went away is restored here. It counts as
            // restored track info, so the playlist below is loaded with max age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_POSITION_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_MODE_KEY);
        } else {
            trackInfoRestored = false;
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            activityIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Pending play starts off at creation; only autoPlayTrack from the intent can start
        // playback once the service connects.
        pendingPlay = false;

        if (! Radio125325_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125325_track_types,
                    R.array.Radio125325_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // ONE_DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms. A dialog that is showing or
                // restored drops the max age to 0 instead.
                final long ONE_DAY = 24 * 60 * 60 * 1000;
                long maxMillisecsAge = (showingTrackInfo || trackInfoRestored) ? 0 : ONE_DAY;

                loadPlaylist(maxMillisecsAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio125325/radio_playlist_505860_260045_125325";

                Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(this, R.array.Radio125325_track_files, R.array.Radio125325_track_titles,
                                R.array.Radio125325_track_descriptions, R.array.Radio125325_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistDefaultMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                updateList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start.
            // A recreated activity keeps the flags restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio125325_track_types,
                        R.array.Radio125325_track_files);
            }

            if (Radio125325_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its colours from the toolbar theme;
        // onToolbarSwatchReady repeats the call with a real colour later.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog the first time it is shown after a removeDialog. The track info
     * dialog inflates a fresh trackInfoView for onPrepareDialog to fill. Both its OK button and
     * its cancel clear showingTrackInfo, so later prepares skip filling it and a recreation does
     * not force a fresh load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                dialog =
                        new AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, clickListener).
                                setOnCancelListener(cancelListener).
                                create();
                break;

            case DIALOG_DELAY_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists. The task is cancelled and the pending
                        // state cleared, and removeDialog drops the dialog so the next lookup
                        // starts with a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DELAY_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the radio menu, then keeps or removes the share and refresh items. The refresh item
     * is remembered for the animation, and a refresh that was requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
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

    /**
     * A running lookup is cancelled so its callback finds nothing pending. audioService is dropped
     * here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat choices need a playlist. The shuffle choices always
     * apply but leave result false, so the superclass also sees them. Share builds its text from
     * the service's now-playing track when it has one, otherwise from the playlist's current item,
     * and otherwise from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode mode;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh, so updateList can scroll back
                // once the expanded playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                result = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        description = describeItem(currentItem);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, logoResId));
                }

                Intent sendItem = new Intent(android.content.Intent.ACTION_SEND);

                sendItem.setType("text/plain");
                sendItem.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendItem);
                result = true;
                break;
        }

        if (! result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and playback state every time the screen pauses, and clears the mark
     * that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title, artist, album, year,
     * server and description sections from the fields, hiding each section's heading, line and
     * text when its value is empty. For the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);

                        titleView.setText(title);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View serverHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View serverDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView serverView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (serverHeader != null) {
                            serverHeader.setVisibility(View.VISIBLE);
                        }

                        if (serverDivider != null) {
                            serverDivider.setVisibility(View.VISIBLE);
                        }

                        if (serverView != null) {
                            serverView.setText(trackInfoShoutcast);
                            serverView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (serverHeader != null) {
                            serverHeader.setVisibility(View.GONE);
                        }

                        if (serverDivider != null) {
                            serverDivider.setVisibility(View.GONE);
                        }

                        if (serverView != null) {
                            serverView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_DELAY_TRACK_INFO) {
            // Chooses the lookup. A live stream either queries its server or, when its uri matches
            // lastBadHtml or is null, goes straight to empty info. A file goes to the asset info
            // task or the file info task. pendingTask holds whichever task is running so it can be
            // cancelled.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                boolean isRemote = audioItem.type.isLiveStream();

                if (isRemote) {
                    boolean isShoutCastTitle = hasNewHtml(audioItem.uri);

                    if (isShoutCastTitle) {
                        String url = audioItem.uri;

                        pendingItem = audioItem;

                        StreamInfoTask.TrackLoadListener streamInfoListener =
                                new StreamInfoTask.TrackLoadListener() {
                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo info) {
                                        // A failed lookup arrives as empty(): the stream is invalid.
                                        if (info == ShoutcastInfo.empty()) {
                                            onInvalidStream(audioItem);
                                            return;
                                        }
                                        showTrackInfo(audioItem, info);
                                    }

                                    void onInvalidStream(AudioItem item) {
                                        pendingTask = null;
                                        pendingItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_DELAY_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);

                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { url });
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    TrackInfoCallback fileInfoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A track that could not be opened arrives as null: the file is invalid.
                            if (info == null) {
                                onInvalidFile(audioItem);
                                return;
                            }
                            new Radio125325TrackInfoCallback(Radio125325.this, audioItem).onTrackInfo(info);
                        }

                        void onInvalidFile(AudioItem item) {
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_DELAY_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);

                        pendingTask = assetInfoTask;

                        try {
                            String filePath = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Radio125325/radio_playlist_505860_260045_125325";

                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filePath;
                            }

                            // Assets are opened by a folder-relative path: for folder F and uri
                            // a.mp3 the path is F/a.mp3, and with an empty folder the uri is used
                            // as it is.
                            AssetFileDescriptor fd = getAssets().openFd(filePath);

                            assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio125325.this,
                                                        getString(R.string.error_could_not_open_file, audioItem.uri),
                                                        Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);

                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so only a toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio125325.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the CONTEXT_ sound values set in applyWithPermission. If the first
     * grant result is granted, the sound is applied to pendingTrackIndex. The pending state is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to an expandable playlist. A finished expansion triggers a new refresh, and a
     * saved playlist is reloaded with a one-day max age. Any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio125325_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();

                return;
            }

            if (status == PlaylistStatus.SAVED) {
                final long ONE_DAY = 24 * 60 * 60 * 1000;

                loadPlaylist(ONE_DAY);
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
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup in progress, the dialog text and state, and the refresh flags. The
     * description scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_POSITION_KEY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        savedInstanceState.putBoolean(EXPANDABLE_MODE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding, binds the cache service,
     * registers the three local receivers, and refreshes the now-playing UI. onStop undoes each of
     * these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (! playerBound) {
            if (! playerBinding) {
                playerBinding = true;

                Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this,
                        AudioService.class);

                // The bind intent carries the same player type, 3, that the play intents in this
                // class send.
                intent.putExtra(PLAYER_TYPE_KEY, 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and clears cached
     * views, mirroring onStart so the next start binds and registers afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio125325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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

        // Clearing the title view makes the next updateNowPlayingUi reload the title text from the
        // service.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatchNumber of -1 leaves the control bar's background alone. Any other value is applied
     * as the background colour, and the given colour then drives applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchNumber, int color) {
        if (swatchNumber != -1) {
            toolbarColor = swatchNumber;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Inner classes

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives player broadcasts and updates the title, time, seek bar, buttons and blink. All
         * of them are ignored unless the service holds this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");

                intent.getIntExtra(PLAYER_TYPE_KEY, 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();

                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        // Blinking belongs to the paused state only: preparing, stopped and
                        // playing all stop the timer and leave the time visible.
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }

                // Rows are redrawn after every state change so that each row reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track. A non-empty text that arrives while
                // the player is stopped is blanked, unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();

                    if (playerState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (! "com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache entries with the disk and the player in the background. For every playlist
     * track the cache knows, it clears a downloaded flag whose file is gone or not kept, and turns
     * a DOWNLOADED state into the flag or resets it to NONE. It requeues QUEUED items when
     * auto-download is on and marks stale PLAYING or STREAMING entries as STOPPED. The current
     * track then gets PLAYING, STREAMING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the background thread reads. The creator must set it before
         * calling execute.
         */
        Radio125325 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    Playlist audioPlaylist = radio.audioService.getPlaylist();
                    boolean playing = radio.playlist.isSameAs(audioPlaylist);
                    // When the service holds another list, an empty item is compared instead of a
                    // real current item.
                    AudioItem currentItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);

                            if (radio.cacheService.contains(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;

                                    // With keepFiles off, downloaded stays false, so every
                                    // downloaded flag is cleared whether or not its file exists.
                                    if (keepFiles && radio.cacheService != null) {
                                        String filePath = cacheItem.path;

                                        if (filePath != null && filePath.length() > 0) {
                                            downloaded = new File(radio.cacheService.getPath(filePath)).exists();
                                        }
                                    }

                                    if (!downloaded) {
                                        radio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag becomes the flag when
                                    // the file exists and is reset to NONE otherwise. Either way
                                    // it counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = false;

                                        if (keepFiles && radio.cacheService != null) {
                                            String filePath = cacheItem.path;

                                            if (filePath != null && filePath.length() > 0) {
                                                downloaded = new File(radio.cacheService.getPath(filePath)).exists();
                                            }
                                        }

                                        if (downloaded) {
                                            radio.cacheService.setDownloaded(uri, true);
                                        } else {
                                            // No file or don't keep the ones we have...

                                            radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED item is queued again only when auto-download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // entry that is not this playlist's current track is marked
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (! playing || ! currentTrack) {
                                            radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's state is applied after the cache checks, even
                            // when its uri had no cache entry.
                            if (playing && currentTrack) {
                                AudioCacheService cacheService = radio.cacheService;

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run and no playback states are
                    // touched.
                    int trackCount = radio.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (radio.cacheService.contains(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;

                                    if (keepFiles && radio.cacheService != null) {
                                        String filePath = cacheItem.path;

                                        if (filePath != null && filePath.length() > 0) {
                                            downloaded = new File(radio.cacheService.getPath(filePath)).exists();
                                        }
                                    }

                                    if (!downloaded) {
                                        radio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = false;

                                        if (keepFiles && radio.cacheService != null) {
                                            String filePath = cacheItem.path;

                                            if (filePath != null && filePath.length() > 0) {
                                                downloaded = new File(radio.cacheService.getPath(filePath)).exists();
                                            }
                                        }

                                        if (downloaded) {
                                            radio.cacheService.setDownloaded(uri, true);
                                        } else {
                                            // No file or don't keep the ones we have...

                                            radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (! isCancelled() &&
                    changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. A loaded or expanded list replaces the current one,
         * with repeat off and the current shuffle mode, and is handed to the service. A not-loaded
         * result triggers a full refresh, and an expand error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is true when the service exists and holds either no
                // playlist or the one this screen had, and it decides whether the new list is
                // pushed to the service again after the hand-off.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistDefaultMode = getPlaylistDefaultMode();
                Playlist newPlaylist =
                        Radio125325_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistDefaultMode;

                    // Hand the new playlist to the service, keeping its current track where possible
                    do {
                        Playlist newList = playlist;

                        if (audioService != null && newList != null) {
                            Playlist activeList = audioService.getPlaylist();

                            if (activeList != null) {
                                Playlist.prepare();

                                // do-while(false) lets break skip the hand-off when the service
                                // holds an unrelated list. For a related but changed list, the
                                // current track is carried over. If the old index no longer points
                                // at the service's current item, that item is searched for in the
                                // new list, first by item and then by uri. For example, if old
                                // index 3 holds X while Y plays and Y is found at 5, index 5
                                // becomes current.
                                if (! activeList.matches(playlist)) {
                                    if (! activeList.isSameAs(newList)) {
                                        break;
                                    }

                                    int currentTrackIndex = activeList.getCurrentIndex();

                                    if (currentTrackIndex == -1 ||
                                            ! AudioItem.areSame(activeList.getItem(currentTrackIndex),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();

                                        if (currentItem != null) {
                                            currentTrackIndex = newList.indexOf(currentItem);

                                            if (currentTrackIndex == -1) {
                                                currentTrackIndex = newList.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }

                                    if (newList.isValidIndex(currentTrackIndex)) {
                                        newList.setCurrentIndex(currentTrackIndex);
                                    }
                                }

                                // The player's state is copied to the new list in both branches,
                                // unless the break skipped the hand-off.
                                newList.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newList);
                            audioService.playerType = 3;
                        }
                    } while (false);

                    updateList();
                    // Only the load path saves here, because the expand request already asked for
                    // a save after expanding.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                // Cache sync runs after every loaded broadcast, even when the manager returned no
                // playlist.
                cacheTask = new CacheSyncTask();
                cacheTask.radio = Radio125325.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resources.
                refreshPlaylist();
            } else if ("com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistDefaultMode = getPlaylistDefaultMode();
                Playlist newPlaylist =
                        Radio125325_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistDefaultMode;

                    // Hand the new playlist to the service, keeping its current track where possible
                    do {
                        Playlist newList = playlist;

                        if (audioService != null && newList != null) {
                            Playlist activeList = audioService.getPlaylist();

                            if (activeList != null) {
                                Playlist.prepare();

                                if (! activeList.matches(playlist)) {
                                    if (! activeList.isSameAs(newList)) {
                                        break;
                                    }

                                    int currentTrackIndex = activeList.getCurrentIndex();

                                    if (currentTrackIndex == -1 ||
                                            ! AudioItem.areSame(activeList.getItem(currentTrackIndex),
                                                    audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();

                                        if (currentItem != null) {
                                            currentTrackIndex = newList.indexOf(currentItem);

                                            if (currentTrackIndex == -1) {
                                                currentTrackIndex = newList.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentTrackIndex = -1;
                                        }
                                    }

                                    if (newList.isValidIndex(currentTrackIndex)) {
                                        newList.setCurrentIndex(currentTrackIndex);
                                    }
                                }

                                newList.playerState = audioService.getState();
                            }

                            audioService.setPlaylist(newList);
                            audioService.playerType = 3;
                        }
                    } while (false);

                    updateList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // An expand result ends the refresh animation whether or not a playlist came back.
                stopRefreshAnimation();
                cacheTask = new CacheSyncTask();
                cacheTask.radio = Radio125325.this;
                cacheTask.execute();
            } else if (! "com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvano.the.nature.healing.Radio125325.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf to succeed;
                // only ERROR_EXPANDING has a visible effect.
                String statusName = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}

/*
 * Runs a radio playlist screen that builds or loads a track list, hands it to a bound playback
 * service and mirrors that service's state in play, pause and stop buttons, a time readout and a
 * title line. onCreate either builds the playlist from four resource arrays or asks the playlist
 * manager service to load or expand it. That answer returns as a local broadcast, which
 * PlaylistManagerReceiver installs, syncs into the audio service and shows. onStart binds the
 * audio and cache services and registers receivers, and onStop saves, unbinds and unregisters.
 * Context menu entries set sounds after permission checks, share, manage downloads or open a track
 * info dialog filled by background tasks.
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
 * Listens for its own control buttons and for row clicks and row context menus.
 * refreshPlaylistView passes this activity to the PlaylistAdapter in all three listener roles, so
 * row events arrive at onItemClick and onCreateItemContextMenu.
 */
public class Radio125519
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen is reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls bar; written only by onToolbarSwatchReady when it
     * receives a color other than -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate. The
     * Stopped state and text-change broadcasts compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy. Binding is asynchronous, so any
     * method may run before it is set, which is why callers check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set just before bindService in onStart and playTrack so a second bind is not requested while
     * the first is pending; onStop resets it only when the binding had completed.
     */
    private boolean bindRequested;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered with localBroadcasts in onStart only when
     * null, and unregistered and nulled in onStop, so repeated onStart calls do not register a
     * receiver twice.
     */
    private Radio125519.SetRingtoneReceiver setRingtoneReceiver;
    private Radio125519.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcasts;
    /**
     * Most recent cache reconciliation task. A new one starts after the cache service connects and
     * after every loaded or expanded playlist, and onStop cancels the latest.
     */
    private Radio125519.CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved in the bundle and restored by
     * a posted scrollTo in onPrepareDialog. It is reset to 0 whenever new info is shown, so a
     * fresh dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2. onPrepareDialog hides a section's heading, line and text when its
     * string is null or empty, so blank values set by setTrackInfo remove those sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is parcelled under
     * "GettingTrackInfo", and a non-null value on restore makes onCreate treat the info dialog as
     * being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy, and nulled once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackUrl and carried through recreation in the instance-state bundle;
     * volatile, so a value written by one thread is seen by the metadata callbacks on another.
     */
    volatile String lastLoadedUrl;
    /**
     * True when the track resources must be expanded by the playlist manager service. In onCreate
     * it chooses between loading through the manager and building the list locally, and it gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while the activity is being
     * recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has no refresh entry or is not built yet;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu starts it later. It survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible. Dismissal and cancel clear it,
     * onPrepareDialog fills the dialog only while it holds, and it is saved across recreation.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. It may be the very object the audio service holds, since
     * onServiceConnected adopts the service's copy when both describe the same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader pendingPlaylistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is set once in onCreate from AppInfo.getNameId; share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int fallbackIconId;
    /**
     * Sound request held across permission prompts. The type is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and also the storage permission request code. The index
     * is the track position. -1 in both means nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionIndex;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType preferredMode;
    /**
     * One Toast kept by showToast, so later messages reuse it by replacing its text.
     */
    private Toast toast;
    /**
     * Colors for the control icons and text, set by applyControlColors; controlTintDark is derived
     * from the toolbar theme's accent with controlTint as its fallback.
     */
    private int controlTint;
    private int controlTintDark;
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    private boolean timeVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; metadata
     * callbacks use it to touch dialogs on that thread.
     */
    private final Handler uiHandler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. The first of
     * onServiceConnected or refreshPlaylistView to find both service and playlist ready consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack;

    /**
     * Drives the paused-state blink of the time readout. It starts when the service is paused on
     * this playlist and stops on Preparing, Playing and Stopped.
     */
    private BlinkTimer timeBlinker;
    /**
     * Self-rescheduling clock tick: each run shows the service position and posts itself again
     * after 1000 ms only while the service is playing. Pausing or stopping therefore ends the
     * loop, and updateNowPlayingUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 is treated as no position: the bar takes it as is, while the text falls
                    // back to 0:00 instead of formatting -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar's queue here and on
                    // currentTimeView's below, whichever view the branch updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text readout is updated.
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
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
     * Both connections are created in the constructor; onStart binds them and onStop unbinds them.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * All defaults are set here. -1 marks "none" for fallbackIconId, the pending permission pair,
     * displayRotation and autoPlayTrack.
     */
    public Radio125519() {
        super();
        fallbackIconId = -1;
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
        preferredMode = PlayerType.STREAM;
        toast = null;
        controlTint = -536870913;
        controlTintDark = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareMenuEnabled = true;
        showShareAction = true;
        timeVisible = false;
        uiHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ref) {
                // The binder must be a ServiceBinder, and the service is read from its serviceRef;
                // the steps below still check audioService for null.
                audioService = (AudioService) ((ServiceBinder) ref).serviceRef.get();
                serviceBound = true;
                isTimeDisplayEnabled();
                // Refreshes buttons, title and time right away, because service broadcasts that
                // arrived before binding were dropped by AudioServiceReceiver.
                updateNowPlayingUi();
                // A service already paused on this playlist gets the blinking time readout,
                // matching what the Paused broadcast does.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service holds a non-empty version of this same playlist, the screen
                    // adopts the service's object, so both share one current index and state. A
                    // missing or empty service list receives ours instead. A service playing some
                    // other non-empty playlist is left untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // 3 is the player type this screen also sends as the PLAYER_TYPE extra
                            // in its intents.
                            audioService.playerType = 3;
                            // isAudioCacheEnabled returns false, so the service is told not to
                            // auto start.
                            audioService.setAutoStart(isAudioCacheEnabled());
                            isAudioCacheEnabled();
                            PlaylistAdapter playlistadapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null) {
                                playlistadapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAudioCacheEnabled());
                    }
                    isAudioCacheEnabled();
                    // A track requested by the launching intent wins over the plain auto-play
                    // flag, and both are cleared so a later connection does not replay. Example:
                    // AutoPlayTrack 4 plays track 4 and sets autoPlayTrack back to -1.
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
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder ref) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ref).serviceRef.get();
                cacheBound = true;
                // The shared cache file is selected first and this screen's own file merged after
                // it; the sync task then checks the resulting entries.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCache("Radio125519_cache.dat");
                // The cache entries are then checked against the files and the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125519.this;
                cacheSyncTask.execute();
                isAudioCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // A lost cache connection also drops the pending playlist task reference.
                pendingPlaylistTask = null;
                isAudioCacheEnabled();
            }
        };
        // Each tick flips the readout. With timeVisible starting false, the first tick hides the
        // text and sets timeVisible true, the second shows it, and so on; stopTimeBlink forces it
        // back to visible.
        timeBlinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    /**
     * Fixed switches for this screen: seeking off, time readout on, now-playing text on, audio
     * cache off and repeat off. getRepeatMode's value is what every loaded or expanded playlist
     * receives.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // describeTrack - returns a description of track for display and sharing
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" from only the present parts, then appends the URI
        // for remote items; with no title the URI alone is used. Example: title Rain, artist
        // Waves, year 1999 on a remote item give "Rain (Waves, 1999) " plus its URI, which is then
        // wrapped by the listening_to string.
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
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // Only titled items reach this URI step; the else branch below handles untitled
                // ones.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A null item or an empty description is still passed through listening_to.
        return getString(R.string.listening_to, description);
    }

    // setSoundWithPermission - attempt to set sound, and request file save permission if needed
    private void setSoundWithPermission(int soundType, int offset) {
        // Stored first so the rationale dialog buttons and onRequestPermissionsResult can find the
        // request after this method returns.
        pendingPermissionType = soundType;
        pendingPermissionIndex = offset;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result means storage writing must be
        // requested before the sound can be set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != 0) {
            // With a rationale due, the message comes first. OK requests the permission with the
            // pending type as request code, while Cancel, dismissal or any other button clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                Radio125519.this,
                                new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                },
                                pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            return;
                        }
                    }
                    }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown at once, and its answer arrives
                // in onRequestPermissionsResult under request code soundType.
                ActivityCompat.requestPermissions(
                    this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, soundType);
            }
            return;
        }
        // Already granted: the menu group maps to the service's sound type, 1 to 1, 2 to 2 and 3
        // to 4, matching getSoundTypeLabel. Example: an alarm request for track 7 arrives as (3,
        // 7) and calls setSoundFromTrack(7, 4).
        switch (pendingPermissionType) {
        case 1:
            setSoundFromTrack(pendingPermissionIndex, 1);
            break;

        case 2:
            setSoundFromTrack(pendingPermissionIndex, 2);
            break;

        case 3:
            setSoundFromTrack(pendingPermissionIndex, 4);
            break;
        }
        // Cleared after a direct set, so a later onActivityResult finds nothing pending.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    // loadPlaylist from Intent via startService, maxAgeMillis specifies max age for using cached file
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver installs the first and starts an expansion on the second.
        // Callers pass 86,400,000 ms, which is 24 hours, or 0.
        Intent intent = new Intent(
            "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.LOAD", null,
            this, Radio125519_PlaylistManager.class);
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
            "Radio125519_playlist.json");
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from a metadata task's background thread, so the dialog work is posted to the
     * UI handler. The "getting info" dialog 3 is removed before the info dialog 2 is shown.
     */
    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125519 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio125519 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125519 radio) {
        radio.removeDialog(2);
    }

    /**
     * Called by the station lookup listener and by onPrepareDialog when a stream's URL is not new,
     * in which case info is the empty marker.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once rather than in the posted step, so state saved in between no longer
        // records a lookup in progress.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Order matters: the progress dialog goes first, the fields are filled before
                    // showDialog(2) because onPrepareDialog reads them, and the scroll offset is
                    // zeroed so the new text starts at the top.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    // fills the track info fields from the item and, for live streams, the station status
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference as the "no station data" marker.
        if (info != null && info != ShoutcastInfo.empty()) {
            // With station data the title gets the station name after one blank line, for example
            // "Morning" + separator + separator + "Night Air".
            String separator = System.getProperty("line.separator");
            if (info.getName().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getName();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines follow: status, current and unique listeners, peak, maximum and bitrate.
            // online 0 selects the offline text and any other value the online text. Example:
            // online 1 with 12 current and 9 unique listeners gives the online line, then the
            // listeners line with 12 and 9.
            shoutcast = getString(
                    info.online == 0
                    ? R.string.metadata_status_offline
                    : R.string.metadata_status_online)
                + separator
                + getString(
                    R.string.metadata_current_listeners,
                    new Object[] {
                        Integer.valueOf(info.currentListeners),
                        Integer.valueOf(info.uniqueListeners)
                    })
                + separator
                + getString(
                    R.string.metadata_peak_listeners,
                    new Object[] {
                        Integer.valueOf(info.peakListeners)
                    })
                + separator
                + getString(
                    R.string.metadata_max_listeners,
                    new Object[] {
                        Integer.valueOf(info.maxListeners)
                    })
                + separator
                + getString(
                    R.string.metadata_bitrate,
                    new Object[] {
                        Integer.valueOf(info.bitrate)
                    });
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Both branches leave artist, album and year blank, so onPrepareDialog hides those
        // sections; only the tag path in onPrepareDialog fills them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Writes the mode to the screen's list and the service's list, which may be one object, then
     * persists the enum name under PLAYLIST_MODE with a synchronous commit. Menu paths pass a null
     * message and change it silently, while the shuffle button passes toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
        }
        Playlist playlist1 = null;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is updated through its setRepeatMode method
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionRationale(String s,
        DialogInterface.OnClickListener onclicklistener,
        DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    // updatePlayButtons - set visibility of play and pause buttons based on current playback state
    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only if the service is playing and its playlist is this one; otherwise play
        // shows, so playback started from another playlist shows play here. Views are looked up
        // once and kept.
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String s) {
        // Needs the bound cache service to turn the stored name into a file path; without it, or
        // with an empty path, the file counts as missing.
        return audioCacheService != null && s != null && s.length() > 0
            && new File(audioCacheService.getPath(s)).exists();
    }

    // getShuffleMode - returns current shuffle mode, defaulting to SEQUENTIAL
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the screen's playlist mode, then the service's, then SEQUENTIAL. The local
        // starts null, so the outer test always passes.
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private boolean isNewTrackUrl(String s) {
        // True only for a non-null URL that differs from lastLoadedUrl; a null lastLoadedUrl makes
        // any non-null URL new.
        return s != null && !s.equals(lastLoadedUrl);
    }

    // requestWriteSettingsThenSet - request WRITE_SETTINGS permission, then set sound if successful
    private void requestWriteSettingsThenSet(int rangeLow, int rangeHigh) {
        // The pending pair doubles as the request to resume once the settings screen returns;
        // onActivityResult checks it under request code 50.
        pendingPermissionType = rangeLow;
        pendingPermissionIndex = rangeHigh;
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which) {
                    switch (which) {
                    default:
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where write-settings access is granted for this
                        // package; the result returns to onActivityResult with request code 50.
                        Intent intent =
                            new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                    }
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                }, new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    // brings a freshly loaded playlist in line with the one the audio service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to playlist before calling, so here playlist and
        // newPlaylist are one object. If the service holds a list that neither matches nor is the
        // same as the new one, the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the playing position over. The service's index is kept if it still
                    // points at the service's current item; otherwise the current item is looked
                    // up in the new list, first as an item and then by URI. Example: index -1 with
                    // the current item at position 5 of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the item is gone, leaves
                    // the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists and no early return happened, including when the
            // service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String s) {
        // Null or empty text is ignored.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyControlColors(int tint) {
        // -1 means "take the toolbar theme's text color"; if the theme attribute is absent,
        // controlTint keeps its earlier value. The darker tint falls back to controlTint when no
        // toolbar theme resolves.
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                controlTint = tint;
            }
        } else {
            controlTint = tint;
        }
        controlTintDark = controlTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintDark = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), controlTint);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its transparency.
            playImage.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlTint);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlTint);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
    }

    // setSoundFromTrack - start background service to set the selected track as a sound
    private void setSoundFromTrack(int i, int j) {
        // "mounted" is Environment.MEDIA_MOUNTED. Checks run in order: storage, live stream,
        // ringtone on a device without telephony, then the service start; each failure ends with a
        // long toast.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this, getString(
                        R.string.unable_to_set_no_external_storage,
                        new Object[] {
                            getSoundTypeLabel(j)
                        }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioitem = null;
            if (playlist.isValidIndex(i)) {
                audioitem = playlist.getItem(i);
            }
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    Toast.makeText(
                        this, getString(
                            R.string.unable_to_set_live_stream,
                            new Object[] {
                                getSoundTypeLabel(j)
                            }), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && j == 1) {
                    Toast.makeText(
                        this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService does the work off this screen and reports through
                    // RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is registered
                    // for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM",
                        audioitem);
                    intent.putExtra(
                        "com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE",
                        j);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String s) {
        // The view is looked up once; later calls reuse it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    // playTrack - play selected track
    private void playTrack(int i) {
        if (playlist != null) {
            // The index is set before the item is checked, so even a position the adapter cannot
            // resolve changes the current index.
            playlist.setCurrentIndex(i);
        }
        AudioItem audioitem = null;
        // The item comes from the adapter, not from the playlist.
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null) {
            audioitem = (AudioItem) playlistadapter.getItem(i);
        }
        if (audioitem == null) {
            return;
        }
        // Playback starts only with a connected service; without one only the current index
        // changes.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", i);
            // The service is started as well as bound, so playback continues after onStop unbinds.
            startService(intent);
            // Nulling the cached view makes updateNowPlayingUi write the title afresh, since it
            // only writes the title when trackTitleView is null.
            trackTitleView = null;
            // If the binding was lost, it is requested again with the same play intent; otherwise
            // the controls update now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    // setTrackTitle - set title to display above controls
    private void setTrackTitle(String titleText) {
        // Recorded even if the view is missing, so the text survives recreation through the
        // bundle.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // getSoundTypeLabel - returns text label suitable for display ("ringtone", "alarm sound", etc.)
    private String getSoundTypeLabel(int i) {
        // Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, so callers
        // must map menu group 3 to 4 first.
        int soundType = 0;
        switch(i) {
        case 1:
            soundType = R.string.ringtone;
            break;
        case 2:
            soundType = R.string.notification_sound;
            break;
        case 4:
            soundType = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException((new StringBuilder())
                .append("Invalid type: ").append(i).toString());
        }
        return getString(soundType);
    }

    // returns event name for Analytics ("radio_event")
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    private void expandPlaylist() {
        // create intent
        Intent intent = new Intent(
                "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio125519_PlaylistManager.class);
        // The manager receives a playlist with folder, modes and id but no added tracks through
        // the static setCurrentPlaylist, before the EXPAND intent is sent. The intent carries the
        // four resource arrays to expand from and asks for a save afterwards; the result comes
        // back as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander pexpander = new Playlist.PlaylistExpander(this);
        pexpander.folder = "Radio125519/radio_playlist_505860_260045_125519";
        pexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pexpander.shuffleMode = getShuffleMode();
        // Repeat is fixed to OFF, matching getRepeatMode.
        pexpander.repeatMode = Playlist.RepeatMode.OFF;
        pexpander.id = getClass().getName();
        Radio125519_PlaylistManager.setCurrentPlaylist(pexpander.build());
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio125519_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio125519_track_titles);
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio125519_track_descriptions);
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio125519_track_types);
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
            "Radio125519_playlist.json");
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is built on the first call and only fed the new playlist afterwards, keeping
        // its listeners and row layout.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistadapter =
                new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio125519);
            recyclerView.setAdapter(playlistadapter);
        } else {
            PlaylistAdapter playlistadapter1 =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter1 != null) {
                playlistadapter1.setPlaylist(playlist);
            }
        }
        // The scroll row comes from the per-activity preferences that savePlaybackState writes
        // under "listIndex", defaulting to row 0.
        SharedPreferences saveState = getPreferences(Context.MODE_PRIVATE);
        if (saveState != null) {
            int scrollIndex = saveState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped or paused on another
            // playlist, so ongoing playback is not interrupted; either way the request is spent.
            // autoPlayPending then plays track 0 under the same test.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSameAs(
                        audioService.getPlaylist());
                // Because && binds tighter than ||, this plays when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist =
                    playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the pending flag is cleared even when nothing
            // played.
            autoPlayPending = false;
        }
    }

    // getPrefs - get preferences for this activity, e.g., playlist mode
    private SharedPreferences getPrefs() {
        // A name shared by this preference file, unlike getPreferences in savePlaybackState, which
        // uses a file private to this activity class.
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, becomes
            // 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences mode = getPreferences(Context.MODE_PRIVATE);
            if (mode != null) {
                android.content.SharedPreferences.Editor edit = mode.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the scroll
                        // row, and commit writes synchronously.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the list is missing, so callers treat that case as another
        // playlist playing.
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    private void stopTimeBlink() {
        // Visibility is forced back to VISIBLE because the blink may have stopped on a hidden
        // frame.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // canWriteSettings - returns true if app has permission to write settings
    private boolean canWriteSettings() {
        // Write-settings access is a special grant from API 23 on; older versions always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // hasPhone - true if device has telephony capabilities
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service counts as having a
        // phone.
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            return false;
        } else {
            return true;
        }
    }

    // startRefreshAnimation - show rotating refresh icon during playlist save/retrieve
    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered in refreshProgressShown and
        // onCreateOptionsMenu starts it; with an item it is expanded now and the flag cleared.
        boolean notStarted;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            notStarted = false;
        } else {
            notStarted = true;
        }
        refreshProgressShown = notStarted;
    }

    private void resetProgress() {
        // Puts the bar and text at zero; used when the service reports Stopped.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // stopRefreshAnimation - stop rotating refresh icon on failure or completion
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service plays this playlist. The title is written only when
        // trackTitleView is null, as it is at first and after playTrack or onStop; otherwise
        // text-change broadcasts keep control of it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second progress loop while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // savePlaylist - start PlaylistManager service with action SAVE
    private void savePlaylist() {
        // The static setCurrentPlaylist hands over the list before the intent is sent; the manager
        // answers with PLAYLIST_SAVED or an ERROR broadcast.
        Intent intent = new Intent(
            "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.action.SAVE", null,
            this, Radio125519_PlaylistManager.class);
        intent.putExtra(
            "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
            "Radio125519_playlist.json");
        Radio125519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Negative positions are ignored; any other row plays at once.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected decodes. Track info needs a resolvable item, ringtone needs telephony,
     * and the sound and share entries follow their allow flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125519_activity_title);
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
     * Request code 50 comes from the write-settings page opened by requestWriteSettingsThenSet. If
     * access was granted and a request is pending, it resumes through setSoundWithPermission,
     * which may still ask for storage access; a refusal clears the request. Every code also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play pushes this playlist to the service and asks it to play the current index, or 0
        // without a playlist, with player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise only the
            // local index moves and the rows redraw, and with no list a toast explains.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with getShuffleMode giving the
            // current mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or null mode
            // counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
            // toast.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu. -1 and unknown groups pass
        // to the superclass, and every handled group returns true even when its checks fail and
        // nothing happens.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null) {
                    audioitem.type.isLiveStream();
                    // The item is kept for onPrepareDialog(3), which starts the lookup once
                    // showDialog opens the progress dialog.
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; storage permission follows inside
                    // setSoundWithPermission. The alarm group travels as 3 and becomes sound type
                    // 4 later.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(1, itemId);
                    return true;
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(2, itemId);
                    return true;
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsThenSet(3, itemId);
                    return true;
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            String description = describeTrack(audioitem);
                            // The app name gives the fallback text when the description is empty.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconId))
                                    : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Two IdGenerator.next() values keep the play and load PendingIntents
                        // apart, so one does not replace the other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        // This play intent, wrapped in a PendingIntent, becomes the download's
                        // autoplay action. It names the track, player type, playlist id and
                        // manager key prefix, and carries a second PendingIntent that reloads the
                        // playlist file.
                        Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio125519_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio125519_PlaylistManager.createLoadIntent(this,
                                "Radio125519_playlist.json");
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a bound cache service the download starts directly; otherwise the
                        // cache service is started with a DOWNLOAD intent carrying the same URI
                        // and autoplay action. A null PendingIntent ends in an error toast.
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioitem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Same bound-or-start split as group 11, but the download is only queued
                        // and autoplay is false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioitem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        audioCacheService.cancelDownload(audioitem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when this row is the current track of the playlist the
                // service plays; otherwise the entry does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // The current track's playback is stopped before its cache value is set to 0;
                // other rows only get the value reset, which needs the cache service. Rows redraw
                // only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        if (audioCacheService != null) {
                            // A bound service deletes directly; otherwise a DELETE intent starts
                            // the cache service.
                            audioCacheService.deleteCache(audioitem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioitem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio125519_activity_title);
        // The control bar is a ViewStub swapped for radio_controls, and NO_ID keeps the inflated
        // layout's own id. A null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired here, and their fields stay cached for updatePlayButtons.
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
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip a full relayout. The layout manager is kept for saving and restoring the scroll
        // row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackIconId == -1) {
            fallbackIconId = AppInfo.getNameId(this);
        }
        boolean restoringTrackInfo;
        // A showing dialog or a lookup in progress both count as restoring track info, which later
        // makes the playlist load with max age 0. The saved refresh flags and the expandable flag
        // come back too.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastLoadedUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The saved title is reapplied before the service connects.
                setTrackTitle(statusText);
            }
            refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read here; onServiceConnected or refreshPlaylistView plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded through it with a 24-hour max
        // age, or 0 when track info is being restored, while a plain list is built straight from
        // the four resource arrays. When the manager is busy, its coming broadcast supplies the
        // list: a fresh start only computes the flags, and a running expansion shows the refresh
        // animation.
        if (!Radio125519_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125519_track_types,
                    R.array.Radio125519_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pexpander = new Playlist.PlaylistExpander(this);
                pexpander.folder = "Radio125519/radio_playlist_505860_260045_125519";
                Playlist.PlaylistExpander withTracks = pexpander.addTracks(this, R.array.Radio125519_track_files,
                        R.array.Radio125519_track_titles,
                        R.array.Radio125519_track_descriptions,
                        R.array.Radio125519_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio125519_track_types,
                        R.array.Radio125519_track_files);
            }
            if (Radio125519_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors for the toolbar theme's text color; onToolbarSwatchReady may
        // recolor later.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view is inflated each time the dialog is created, and onPrepareDialog
                // fills it; dismissing with OK or cancelling clears trackInfoShowing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        trackInfoShowing = false;
                    }
                }).create();
            case 3:
                {
                    // Cancelling the spinner cancels the running lookup and removes this dialog,
                    // so the next request builds a new one; with no task running, cancel only
                    // dismisses it.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialoginterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction the share item is shown with its icon, 2 being
        // MenuItem.SHOW_AS_ACTION_ALWAYS; otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh entry exists only when refreshNeeded holds; a start request made before the
        // menu existed is carried out here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Only the lookup is stopped here; bindings and receivers are released in onStop, which
        // runs before onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Late callbacks that check audioService for null then skip their work.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Current-track navigation only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expansion replaces the list, so
                // refreshPlaylistView can restore it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String s = "";
                    // Prefers the service's now-playing text, skipped when it equals no_track,
                    // then adds the current item's URI for remote items. Without a track in the
                    // service, the screen's current item is described instead, and empty text
                    // falls back to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0
                                && !title.equals(getString(R.string.no_track))) {
                            s = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = s.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconId)) : s;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // Shuffle entries set handled to false, so the superclass also receives them after
                // the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause; refreshPlaylistView reads the row back.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called before every showing of a dialog. For dialog 2 each of the five sections is shown
        // with its text, or hidden with heading and line when its string is empty; the title falls
        // back to track_has_no_title.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem. A stream with a new URL gets
            // station info from a StreamInfoTask, while one whose URL is not new, or null, shows
            // at once with the empty marker. Files use AssetInfoTask for assets and FileInfoTask
            // otherwise, and both report through metadataListener.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewTrackUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.TrackLoadListener stationListener = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoTask stationTask = new StreamInfoTask(stationListener);
                        trackInfoTask = stationTask;
                        stationTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = trackItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Tags that could not be read count as empty.
                        final TrackInfo tags = info != null ? info : TrackInfo.empty();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // A tag title wins, otherwise the playlist title is shown;
                                    // streams never reach here, so the station section is cleared.
                                    trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : trackItem.title;
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio125519/radio_playlist_505860_260045_125519";
                        // Assets live under the playlist folder: folder "music" and URI "a.mp3"
                        // open "music/a.mp3", and a null or empty folder opens the URI as given.
                        // Without a playlist the screen's fixed folder is used.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // An unreadable asset still opens the info dialog, filled only from the
                        // item through setTrackInfo.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask uriTask = new FileInfoTask(metadataListener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed and a toast says so.
            if (uiHandler != null) {
                uiHandler.post(new Radio125519UnableToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending sound types, 0 in grantResults[0] is
        // PERMISSION_GRANTED, and type 3 is set as sound type 4. A denial does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromTrack(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromTrack(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSoundFromTrack(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are revisited on restart: an EXPANDED status triggers a fresh
        // expansion, and a SAVED one a load that accepts a cached file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio125519_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Everything written here is read back in onCreate under the same keys.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastLoadedUrl);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a changed preference applies after returning to the screen.
        preferredMode = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 3 binds with BIND_AUTO_CREATE, which creates the
        // service if needed; bindRequested blocks a second request until onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers cover the service's state, text, position, track and error broadcasts, the
        // ringtone service's results and this screen's playlist manager results.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcasts.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcasts.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start the service is not connected yet and this returns at once;
        // onServiceConnected repeats the update.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Radio125519_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task works through the cache service, so it is cancelled before that service is
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding lets the service stop when nothing else binds it and it was not started.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again; a null trackTitleView also makes
        // the next updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // -1 means no swatch color and leaves the bar background as is; the tint is applied either
        // way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
     * changes nothing on screen for either.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether to sync is decided before playlist is replaced, since the test compares
            // against the old list: the service syncs when it has no list or holds the same one.
            boolean shouldSync = false;
            if ("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    shouldSync = true;
                }
                // Modes are read before the swap, so the old list's shuffle mode carries over
                // while repeat is reset to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio125519_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved straight back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isAudioCacheEnabled();
                }
                // The cache sync runs even when no list came back, checking whatever list is
                // current.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125519.this;
                cacheSyncTask.execute();
                return;
            }
            if ("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources by expansion.
                expandPlaylist();
                return;
            }
            if ("com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    shouldSync = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio125519_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // Expansion ends the refresh animation; no save is started here because the expand
                // intent already asked for one.
                stopRefreshAnimation();
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125519.this;
                cacheSyncTask.execute();
                return;
            }
            // A SAVED broadcast needs nothing; only ERROR is examined.
            if (!"com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvano.the.nature.healing.Radio125519.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus,
                    // so the STATUS extra must be an exact constant name. Only ERROR_EXPANDING
                    // changes the screen, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving before the service connects, are
            // dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf needs a present, exact state name: a null extra throws
                // NullPointerException and an unknown one IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows pause and zeroed time while the track loads. Stopped resets
                    // time, shows play and blanks the title unless it reads no_track. Playing
                    // reruns updateNowPlayingUi, which restarts the progress loop, and Paused
                    // starts the blink. Every state redraws the rows afterwards.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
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
                // The position extra defaults to 0; it moves the bar when there is one, and the
                // text always.
                if (seekBar != null) {
                    int intExtra = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                isTimeDisplayEnabled();
                int intExtra = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(intExtra));
                return;
            }
            if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String stringExtra = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, so a stopped player
                // keeps an empty title.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED needs nothing; an ERROR shows its message in the title line when
            // present.
            if (!"com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    // reconciles the audio cache entries with the playlist and the current playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute(); doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Radio125519 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service nothing changes and the result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The cache switch decides whether stored files count, so when it is off every
                // downloaded entry is reset. The auto-download switch decides whether queued
                // entries are queued again.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays this list its current item is compared with each row;
                    // otherwise an empty item is used and the playing-state steps below only run
                    // when playingThis holds.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isPlayingItem = track.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Downloaded entries whose file vanished, or any downloaded entry
                                // while caching is off, lose their downloaded flag. Example: a row
                                // marked downloaded whose path no longer exists becomes not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued rows are queued again when auto-download is on and the
                                // track can be downloaded; a row still marked PLAYING or STREAMING
                                // that is not the current track of this list becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves it
                            // alone, and continue skips the changed flag.
                            if (playingThis && isPlayingItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; continue skips rows that need
                    // no change, so changed means at least one entry was rewritten.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean goes to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread: the rows redraw only when an entry changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

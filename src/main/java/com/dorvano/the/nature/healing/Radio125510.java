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
import android.content.res.Resources;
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

public class Radio125510 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * DIALOG_TRACK_INFO and DIALOG_GET_TRACK_INFO are managed-dialog ids passed to showDialog and
     * removeDialog and switched on in onCreateDialog and onPrepareDialog; WRITE_SETTINGS_ACTION is
     * the request code that onActivityResult matches when the system write-settings screen
     * returns.
     */
    private static final int
            DIALOG_TRACK_INFO     = 2,
            DIALOG_GET_TRACK_INFO = 3,
            WRITE_SETTINGS_ACTION = 50;

    // Context menu groups.
    private static final int
            GROUP_RINGTONE       = 1,
            GROUP_NOTIFICATION   = 2,
            GROUP_ALARM          = 3,
            GROUP_SHARE          = 4,
            GROUP_TRACK_INFO     = 6,
            GROUP_CACHE_AND_PLAY = 11,
            GROUP_CACHE_DOWNLOAD = 12,
            GROUP_CACHE_CANCEL   = 13,
            GROUP_PLAY           = 14,
            GROUP_PLAY_CACHED    = 15,
            GROUP_PAUSE          = 16,
            GROUP_STOP           = 17,
            GROUP_RESET          = 18,
            GROUP_CACHE_DELETE   = 19;

    // Permission request codes.
    private static final int
            REQUEST_RINGTONE           = 1,
            REQUEST_NOTIFICATION_SOUND = 2,
            REQUEST_ALARM_SOUND        = 3;

    private static boolean enabled = true;
    /**
     * One checker is shared by all instances of this screen and consulted in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved under StatusText so a recreated screen shows
     * the same title before the service reconnects, and the state receiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; between those it can
     * still be non-null after onStop unbinds, so serviceBound, not this field, tells whether a
     * binding is live.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is null while unregistered: onStart creates and registers one
     * only when its field is null, and onStop unregisters it and nulls the field, so no receiver
     * is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection callback until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService
            audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The latest cache reconciliation task; a new one replaces it whenever the cache service
     * connects or a playlist is loaded or expanded, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog, saved under TrackInfoScrollY; it is reset
     * to 0 whenever fresh info is shown and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, written by the lookup callbacks or setShoutcastInfo and
     * saved in the bundle; onPrepareDialog hides the heading, divider and text of any of these
     * left null or empty, except the title, which falls back to the track_has_no_title string.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null from the context menu choice until the
     * lookup finishes or is cancelled. Because it is saved under GettingTrackInfo, a screen
     * recreated mid-lookup counts the info dialog as involved when choosing the playlist max age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, whichever of the stream, asset or file variants was started; the
     * progress dialog's cancel and onDestroy cancel it, and the callbacks null it when done.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewUrl: a live stream whose URL equals it skips the network lookup and
     * shows empty stream info. It round-trips through the bundle under the key LastBad7Html.
     */
    volatile String lastUrl;

    /**
     * playlistExpandable says the resource arrays need expansion, which routes loading, saving and
     * refresh through the playlist manager; playOnLoad asks for the first track to play once both
     * playlist and service are ready; configChanging is set by
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean
            playlistExpandable,
            playOnLoad,
            configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept by onCreateOptionsMenu, or null when the menu dropped it or has not been
     * built; its expanded action view serves as the refresh progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the menu keeps the
     * refresh item. Both are saved across recreation.
     */
    private boolean
            startProgressWhenReady,
            needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen: set just before showDialog,
     * cleared by its OK button or by cancel, and saved so onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own copy on connection
     * or by the manager's loaded or expanded copy, so a reference read earlier can go stale.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    /**
     * Looked up only in the Stopped branch of the state receiver and nulled in onStop; while it is
     * null, position updates go to the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTimeText and setTrackTitle. trackTitleView is nulled by playTrack and
     * onStop, and updateNowPlayingUi writes the service's title only while it is null, so the
     * title is rewritten once after each new play.
     */
    private TextView
            timeCurrentView,
            trackTitleView;
    /**
     * Found in onCreate or lazily by updatePlaybackButtons; play and pause swap visibility as
     * playback starts and stops.
     */
    private ImageButton
            playButton,
            pauseButton,
            stopButton;

    /**
     * Station name id, resolved once in onCreate through AppInfo; share texts fall back to the app
     * name it selects when no track description is available.
     */
    int stationId = -1;

    /**
     * Pending ringtone request: permissionRequestCode holds a REQUEST_ constant and
     * pendingRingtoneType holds the playlist position chosen in the context menu. Both are -1 when
     * nothing is pending and are reset when a request completes, is denied or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences in onStart; the intents and fields sent to the service carry
     * the literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a quick run of shuffle or repeat changes updates a single
     * toast's text instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours for the playback controls; applyToolbarColors replaces controlColor when
     * the swatch or theme gives a colour, and derives controlAccentColor from it.
     */
    private int controlColor = -536870913;
    private int controlAccentColor = -536870913;
    /**
     * serviceBound is true between the audio connection callback and onStop or a disconnect;
     * bindRequested blocks a second bind in onStart while one is outstanding. The allowed flags
     * decide which context menu entries appear and whether their handlers act; as set here, only
     * sharing starts enabled.
     */
    private boolean
            serviceBound = false,
            bindRequested = false,
            ringtoneAllowed = false,
            notificationAllowed = false,
            alarmAllowed = false,
            shareAllowed = true;

    /**
     * shareMenuShown keeps the share action in the toolbar; blinkVisible is the next visibility
     * the blinker applies to the time text.
     */
    private boolean
            shareMenuShown = true,
            blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks and the
     * unable-toast runnable go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1, so a launch request plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the screen adopts the service, refreshes its controls, and reconciles
     * playlists: a matching service playlist replaces the local one, a missing or empty one is
     * filled from the local one, and a different non-empty one is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // It acts only when the service already holds this playlist, so on a fresh launch it
            // may do nothing yet.
            updateNowPlayingUi();

            // If the service sits paused on this playlist, the time display's blinker is stopped,
            // matching what the receiver does on a Paused broadcast.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service is already playing this playlist; take its copy for display.
                        playlist = servicePlaylist;

                        // Every path that hands a playlist to the service also sets playerType to
                        // 3 and turns auto-start off, so the service never starts playback on
                        // its own; playback starts only through an explicit play intent.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is switched to the service's copy so the list draws from the
                        // same object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet. Bring it up to date.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A requested launch track wins over playOnLoad, and both are cleared after one
                // play. For example, an intent with AutoPlayTrack 4 plays index 4 here and leaves
                // autoPlayTrack at -1, so refreshPlaylistView does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrack(0);

                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service lets context menu actions call it directly instead of sending
     * intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before this screen's file is merged, and the sync task
            // starts only after both calls, so it checks entries against the cache state they
            // leave.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125510_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio125510.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; tick timing lives in
     * BlinkTimer, and nothing happens before the time view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends on its own after a pause or stop. A position of -1 shows 0:00. It
     * posts through the seek bar when one exists, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125510_activity_title);

        // The stub is swapped for the radio_controls layout; with NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, and every click goes to onClick.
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
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet set.
        if (stationId == -1) {
            stationId = AppInfo.getNameId(this);
        }

        // showTrackInfo is true when the info dialog was showing or a lookup was mid-flight;
        // below, it selects a max age of 0 for the playlist load.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title here keeps the last status visible until the service reconnects
            // and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to play once the playlist and service are both ready; -1
        // means none.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // With playOnLoad false, no track starts by default after the playlist arrives; only an
        // AutoPlayTrack extra does.
        playOnLoad = false;

        // While the manager is still loading or expanding for an earlier instance, no new request
        // is sent; its broadcast will deliver the playlist to the receiver registered in onStart.
        boolean loadOrExpanding =
                Radio125510_PlaylistManager.isLoadingOrExpanding(this);
        if (! loadOrExpanding) {
            // Expandable playlists go through the manager: the saved JSON copy is requested and,
            // if it cannot be loaded, the PLAYLIST_NOT_LOADED broadcast triggers expansion.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio125510_track_types, R.array.Radio125510_track_files);
            if (playlistExpandable) {
                // Indicate that the refresh action is needed, and try to load the full
                // playlist; if it fails to load, it will be expanded.
                needRefreshAction = true;

                // 86400000 ms is 24 hours (24 x 60 x 60 x 1000); a recreation with the info dialog
                // showing or being fetched passes 0 instead, and the manager judges the saved copy
                // by whichever age it gets.
                long maxAge = (! showingTrackInfo && ! showTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Otherwise the playlist is built directly from the resource arrays with no
                // manager round trip and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // This asset folder must match the one in loadExpandedPlaylist so that both paths
                // refer to the same stored expansion.
                expander.folder = "Radio125510/radio_playlist_505860_260045_125510";
                Playlist.PlaylistExpander expanded = expander.addTracks(this,
                        R.array.Radio125510_track_files,
                        R.array.Radio125510_track_titles,
                        R.array.Radio125510_track_descriptions,
                        R.array.Radio125510_track_types);
                expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // In a new instance neither playlist nor service is set yet, so getPlaylistMode
                // yields SEQUENTIAL here.
                expanded.shuffleMode = getPlaylistMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;

                // Both build paths, here and in loadExpandedPlaylist, use the class name as the
                // playlist id.
                expanded.id = getClass().getName();
                playlist = expanded.build();

                refreshPlaylistView();
            }
        }
        else {
            // We're either loading the playlist or expanding it.

            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // stand.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio125510_track_types, R.array.Radio125510_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the menu is not built yet, startRefreshAnimation only marks the animation as
            // pending.
            if (Radio125510_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the control colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is held. The first argument is a
     * REQUEST_ constant that doubles as the permission request code, the second is the playlist
     * position; both are parked first so the permission callback can finish the job. For example,
     * REQUEST_ALARM_SOUND for position 5 with the permission granted calls setRingtoneFromItem(5,
     * TYPE_ALARM) and resets both fields to -1.
     */
    private void requestRingtoneSetting(final int ringtoneType, final int position)
    {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the user first sees an explanation: OK fires the request
            // with the parked code, while Cancel, another button or dismissal drops the pending
            // request. Without a rationale the request is sent at once, again with the ringtone
            // kind as its code so onRequestPermissionsResult can map it back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The callback method gets the result of the request.
                                        ActivityCompat.requestPermissions(
                                                Radio125510.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        return;

                                    default :
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);

                // The result is delivered to the callback.
            }
        }
        else {
            // We already have permission. Perform the operation now.

            switch (ringtoneType) {
                // REQUEST_ constants map to RingtoneManager types; any other value sets nothing
                // but still clears the pending fields.
                case REQUEST_RINGTONE :
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND :
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND :
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access, which on API 23 and up is given on a system
     * settings screen rather than through a runtime permission prompt. The request is parked
     * first, and onActivityResult resumes it when the user comes back.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE :
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE : {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app, so the
                                // literal must match the application's package name.
                                intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                                startActivityForResult(intent, WRITE_SETTINGS_ACTION);
                                return;
                            }

                            default :
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still parked,
     * requestRingtoneSetting runs again with the parked values and moves on to the storage
     * permission; if not, the request is dropped. Every result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtoneSetting(permissionRequestCode, pendingRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a parked ringtone request using the position saved in pendingRingtoneType. An empty
     * result array counts as a denial. The pending fields are cleared afterwards whatever the
     * request code, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_RINGTONE :
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Starts SetRingtoneService for one playlist item after checks in this order: external storage
     * mounted, a playlist exists, the position is valid, the item is not a live stream, and, for
     * ringtones only, the device has telephony. Each failed check shows its own long toast and
     * stops. The service receives the item, the playlist's asset folder and the RingtoneManager
     * type as extras.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio can still set notification and alarm sounds;
                    // only the ringtone kind is refused.
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to a display name for the failure toasts; alarm is tested before
     * the switch, and any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE :
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION :
                    resId = R.string.notification_sound;
                    break;

                default :
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Builds the long-press menu for one row. Each item added here uses the playlist position as
     * its item id and the action as its group id, which onContextItemSelected reads back. Track
     * info is offered only for a non-null item, ringtone also needs telephony, and with the flags
     * as set in this class a row gets track info and share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text wrapped in the listening_to string: the title, then any non-empty album,
     * artist and year in brackets separated by commas, and for a remote item its URI. An item with
     * no title falls back to its URI alone, with no brackets. For example, title Rain, album Calm
     * and artist Waves give Rain (Calm, Waves); a null item gives listening_to with an empty
     * string.
     */
    private String describeItem(AudioItem item)
    {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle == null || itemTitle.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
            else {
                title = itemTitle;

                String
                        album = item.album,
                        artist = item.artist,
                        year = item.year;

                boolean
                        isAlbum = (album != null && album.length() > 0),
                        isArtist = (artist != null && artist.length() > 0),
                        isYear = (year != null && year.length() > 0);

                if (isAlbum || isArtist || isYear) {
                    title += " (";
                    if (isAlbum) {
                        title += album;
                        if (isArtist) {
                            title += ", " + artist;
                        }
                        if (isYear) {
                            title += ", " + year;
                        }
                    }
                    else if (isArtist) {
                        title += artist;
                        if (isYear) {
                            title += ", " + year;
                        }
                    }
                    else if (isYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    // The space is added only when something precedes the URI.
                    title = title.length() > 0 ? title + " " : title;
                    title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Binds the audio and cache services and registers the three receivers; onStop undoes each of
     * these, so they exist only while the screen is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent doubles as the bind intent; bindRequested stays true until onStop finds
        // the binding live, which keeps a repeated onStart from binding twice.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");

            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");

            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; intents with
            // no category match as well.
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
            IntentFilter filter =
                    new IntentFilter("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held; onServiceConnected
        // refreshes them again once the binding is live.
        updateNowPlayingUi();
    }

    /**
     * Coming back from stopped, an expandable playlist follows the manager's last status: EXPANDED
     * starts a new expansion and SAVED reloads the saved file with a 24-hour max age, while other
     * statuses leave the current playlist in place. The content ad is refreshed first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio125510_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The share action is pinned to the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a refresh animation requested before the menu existed starts
     * now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown == true) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu goes to the base class's three-argument variant, whose result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 means the item did not
        // come from that menu.
        int position = item.getItemId();
        // Group ids select the action. Cases that break without returning reach the final return
        // true, so any item with a valid position counts as consumed except an unknown group,
        // which goes to the base class.
        if (position != -1) {
            Intent i = null;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one pattern: with write-settings access
                // the storage permission flow starts at once, and without it the user is first
                // sent to grant that access. The item is consumed either way, even when its flag
                // is off.
                case GROUP_RINGTONE :
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSetting(REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }

                        return true;
                    }
                    break;

                case GROUP_NOTIFICATION :
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSetting(REQUEST_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    REQUEST_NOTIFICATION_SOUND, position);
                        }

                        return true;
                    }
                    break;

                case GROUP_ALARM :
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneSetting(REQUEST_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }

                        return true;
                    }
                    break;

                // Share text comes from describeItem; because that result is the listening_to
                // string with the title inside, the app-name fallback applies only if the whole
                // string comes out empty.
                case GROUP_SHARE :
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String title = describeItem(item1);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, stationId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);

                            return true;
                        }
                    }
                    break;

                // Download then play: a PLAY intent for this position is wrapped in a
                // PendingIntent and handed to the cache service with autoplay set. Only
                // downloadable items that are not live streams qualify; others fall through as
                // consumed.
                case GROUP_CACHE_AND_PLAY :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream()) {
                            // Fresh ids from IdGenerator serve as PendingIntent request codes;
                            // PendingIntents whose intents differ only in extras and share a code
                            // are the same object, and with flags 0 the first one's extras would
                            // be kept.
                            int id = IdGenerator.next();
                            String uri = audioItem.uri;
                            String title = audioItem.title;

                            i = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null,
                                    this, AudioService.class);
                            i.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                            i.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                i.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", playlist.id);
                            }

                            i.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio125510_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty()) {
                                i.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                            }

                            // A pending intent to reload the saved playlist JSON through the
                            // manager travels with the play intent, next to the manager's action
                            // prefix and the playlist id.
                            Intent loadIntent = Radio125510_PlaylistManager.createLoadIntent(this,
                                    "Radio125510_playlist.json");
                            i.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, id, i, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise an
                                // equivalent DOWNLOAD intent starts it with the URI, the autoplay
                                // flag and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(uri, false, true,
                                            autoPlayIntent);
                                }
                                else {
                                    i = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", uri);
                                    i.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                    i.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(i);
                                }
                            }
                            else {
                                // A null PendingIntent is reported as a failure to start the audio
                                // service.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();

                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                    break;

                // Queues a download with no autoplay, directly or through a DOWNLOAD intent when
                // the cache service is not bound.
                case GROUP_CACHE_DOWNLOAD :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                i = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                                startService(i);
                            }

                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent route for it.
                case GROUP_CACHE_CANCEL :
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);

                            return true;
                        }
                    }
                    break;

                // Both play groups run the same playTrack call.
                case GROUP_PLAY :
                case GROUP_PLAY_CACHED :
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; the service's own pause or stop action is sent.
                case GROUP_PAUSE :
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        i = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(i);

                        return true;
                    }
                    break;

                case GROUP_STOP :
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        i = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(i);

                        return true;
                    }
                    break;

                // Reset stops playback when the row is the current track and sets the cache
                // service's value for its URI to 0; the list is redrawn only when playback was
                // stopped or the cache value set.
                case GROUP_RESET :
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean updated = false;

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly or, when the cache service is not bound,
                // through a DELETE intent.
                case GROUP_CACHE_DELETE :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                i = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }

                            return true;
                        }
                    }
                    break;

                // Only the item is recorded here; showDialog leads to onPrepareDialog, which
                // starts the lookup. The choice is consumed even when no item is found.
                case GROUP_TRACK_INFO :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;

                default :
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio125510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and sends the play action
     * for the current index, or 0 with no playlist; pause and stop send the service's actions.
     * Prev and next go through the service when it holds this playlist; otherwise they only move
     * the local playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            switch (id)
            {
                case R.id.play : {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                }

                case R.id.pause : {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                }

                case R.id.stop : {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return;
                }

                case R.id.prev : {
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }

                case R.id.next : {
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }

                // Toggles between sequential and shuffle, reading the current mode from the
                // playlist, then the service, then SEQUENTIAL.
                case R.id.indicator_shuffle : {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                }

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or unset
                // mode counts as OFF, so the first press turns on single-track repeat. A mode
                // outside these three leaves message null and changes nothing.
                case R.id.indicator_repeat : {
                    String message = null;

                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                    }

                    if (message != null) {
                        setRepeatMode(mode, message);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each managed dialog is built once here; afterwards onPrepareDialog refreshes it before every
     * show. The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO :
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo so a recreated screen
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO :
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, drops the item and
                // removes the dialog so the next lookup builds a new one; with no task running,
                // the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default :
                return super.onCreateDialog(id);
        }
    }

    /**
     * Returns true for items handled here. Items that set handled to false, including the shuffle
     * modes after they are applied, also go to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            // Saves scroll position and playback state before forcing a new expansion.
            case R.id.refresh : {
                savePlaybackState();
                loadExpandedPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            // Share text prefers the service's now-playing text unless it is empty or the no_track
            // string, adds a remote track's URI, then falls back to describing the playlist's
            // current item, and finally to the app name.
            case R.id.share : {
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            ! serviceTitle.equals(getString(R.string.no_track))) {

                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppInfo.getAppName(this, stationId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(i);
                break;
            }

            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            default : {
                handled = false;
            }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves list position and playback state whenever the screen leaves the foreground, and clears
     * configChanging.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress; the next onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the view only
     * while the info dialog is showing; otherwise the key is left out and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog, each optional field toggles
     * its heading, divider and text together; for the progress dialog, it starts the matching
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO :
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // The artist, album, year, stream and description blocks all follow this
                    // pattern; a view missing from the layout is skipped, and an empty value hides
                    // all three views.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll to the most recently displayed starting position.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is applied from a posted runnable, after the new text has
                            // been laid out, so the offset is measured against the full content;
                            // it is restored only when a description is present.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for trackInfoItem. Live streams query the stream through
            // StreamInfoTask unless the URL matches lastUrl, in which case empty stream info is
            // shown straight away; other items read their tags from a bundled asset or a file.
            case DIALOG_GET_TRACK_INFO :
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;

                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        boolean newUrl = isNewUrl(audioItem.uri);
                        if (newUrl) {
                            trackInfoItem = audioItem;

                            // The result goes to showShoutcastInfo, which clears the lookup state
                            // and posts the dialog switch to the main thread.
                            StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    showShoutcastInfo(audioItem, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(audioItem.uri);
                        }
                        else {
                            showShoutcastInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;

                        // Tag results go through the handler so the dialog work runs on the main
                        // thread. The progress dialog is removed first, then the title falls back
                        // to the item's title when the tags have none, the description comes from
                        // the item, and the stream field is emptied.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // Tags that could not be read count as empty.
                                final TrackInfo tags = info != null ? info : TrackInfo.empty();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            trackInfoTitle = (tags.title != null && tags.title.length() > 0) ?
                                                    tags.title : audioItem.title;
                                            trackInfoAlbum = tags.album;
                                            trackInfoArtist = tags.artist;
                                            trackInfoYear = tags.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = audioItem.uri;
                                // Asset paths are the item's URI below the playlist folder, or
                                // below the same folder used to build the playlist when there is
                                // no playlist; an empty folder leaves the URI as the path.
                                String folder = playlist != null ? playlist.folder : "Radio125510/radio_playlist_505860_260045_125510";
                                if (folder != null && ! "".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(filename);

                                task.execute(assetFd);
                            }
                            catch (IOException x) {
                                // If the asset cannot be opened, the lookup ends quietly: state is
                                // cleared and the progress dialog removed on the next loop, with
                                // no info dialog shown.
                                x.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any non-asset item is handed to FileInfoTask by its URI.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, for example after recreation once the lookup
                    // finished, the progress dialog is removed on the next loop and a toast says so.
                    if (handler != null) {
                        handler.post(new Radio125510UnableToastRunnable(this));
                    }
                }
                break;
        }
    }

    // The track info steps that the helper classes share with showShoutcastInfo: the lookup state
    // is cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125510 radio)
    {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio125510 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125510 radio)
    {
        // The literal 2 is DIALOG_TRACK_INFO, so this drops the info dialog rather than the
        // progress one.
        radio.removeDialog(2);
    }

    /**
     * Lookup state is cleared on the calling thread at once, while the dialog switch is posted to
     * run on the main thread: it removes the progress dialog, fills the fields, resets the scroll
     * and opens the info dialog.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream info. A result other than the ShoutcastInfo.empty()
     * object, compared by reference, gives a title of the item title, two line separators and the
     * info's name when that name is non-empty, plus five lines: online or offline, current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used. Artist,
     * album and year are emptied, so those rows are hidden.
     */
    private void setShoutcastInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;

        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ?
                    item.title + separator + separator + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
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
     * True for a non-null URL that differs from lastUrl; a null URL reads as not new and so leads
     * to empty stream info.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && ! url.equals(lastUrl);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services unbound, the receivers unregistered
     * and the cached views dropped. bindRequested is reset only when the binding was live.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        boolean otherService = Radio125510_PlaylistManager.isSavingOrExpanding(this);

        if (playlistExpandable && ! otherService) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound == true) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator; manager broadcasts sent while stopped find no receiver,
        // and onRestart reads the manager's status instead.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup, then drops the lookup item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A background colour of -1 means the swatch gave none, leaving the control bar as it is; the
     * text colour goes to applyToolbarColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces
     * its colour, and sets the title and time text colours. With -1 and no toolbar theme,
     * controlColor keeps its previous value. controlAccentColor comes from the theme's accent,
     * falling back to controlColor.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
                controlColor = color;
            }
        }
        else {
            controlColor = color;
        }

        controlAccentColor = controlColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getTheme(this, themeResId), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing maxAge as the MAX_AGE_MILLISECS
     * extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.LOAD", null,
                this, Radio125510_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125510_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: a playlist built with no tracks added, carrying this screen's
     * folder, modes and id, is handed to the manager through a static setter, and the track arrays
     * go as resource ids. The manager is asked to save after expanding and replies with
     * PLAYLIST_EXPANDED or an ERROR status; the refresh indicator runs until then.
     */
    private void loadExpandedPlaylist()
    {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio125510_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125510/radio_playlist_505860_260045_125510";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio125510_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio125510_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio125510_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio125510_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio125510_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125510_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE intent starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.action.SAVE", null,
                this, Radio125510_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125510_playlist.json");
        Radio125510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first visible row, then plays a
     * pending track. The play test reads as stopped, or paused on another playlist, because &&
     * binds tighter than ||: a service paused on this same playlist is left paused.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio125510));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when nothing plays, so the request is not
                // retried.
                autoPlayTrack = -1;
            }
            else {
                if (! playOnLoad) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service's playlist neither matches the displayed one nor is the same as the new
        // one, the service is left untouched. Otherwise the new playlist's current index comes
        // from the service: its playlist index when that still points at its current item, else a
        // search of the new playlist by item and then by URI. The service's state is copied over
        // and the new playlist installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Only trust the service to tell us what the current track is.
                    int playlistTrack = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 3 but its current item now sits at 7
                    // in the new playlist, the search finds 7 and the new playlist's current index
                    // becomes 7.
                    if (playlistTrack == -1 || ! AudioItem.areSame(
                            servicePlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playlistTrack = newPlaylist.indexOf(serviceItem);
                            if (playlistTrack == -1) {
                                playlistTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            playlistTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistTrack)) {
                        newPlaylist.setCurrentIndex(playlistTrack);
                    }
                }

                // Use the service's state since it may be newer than the saved playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Modes live in a named preferences file, separate from the per-activity file that
     * savePlaybackState uses.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode wins, then the service's, and SEQUENTIAL only when neither exists; the
     * playlist's value is returned even if unset.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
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
     * Sets the mode on both the displayed playlist and the service's copy so they stay in step,
     * and persists its name under PLAYLIST_MODE; commit writes synchronously, and mode must be
     * non-null for name().
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * The service takes the new mode through its setter and the displayed playlist through its
     * field; the name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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

    private void showToast(String message)
    {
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
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences; refreshPlaylistView scrolls back to listIndex. A result of -1,
     * when no row is fully visible, is stored as 0, and playerState must be non-null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so it is assumed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * An unavailable TelephonyManager counts as having telephony, so the ringtone option stays
     * available in that case.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request for
     * onCreateOptionsMenu when the menu is not built yet.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu isn't ready yet; start when it is.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at the position and a
     * service reference exists. The service gets this playlist and a play intent with the index,
     * and trackTitleView is nulled so the next UI update rewrites the title. If the binding is not
     * live, the same play intent is used to bind again and the connection callback updates the UI.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * Acts only when the service holds this playlist: sets the title when no title view is cached,
     * shows the position or 0:00, starts the one-second progress loop while playing, and swaps
     * play and pause.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist, and play shows otherwise,
     * so the two are not visible together.
     */
    private void updatePlaybackButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies service broadcasts to the control bar, ignoring them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // an unknown name.
                String state = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing takes the title from the service, shows pause, starts the time
                    // text blinking and resets the progress to 0:00.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlaybackButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Playing :
                        updateNowPlayingUi();
                        updatePlaybackButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps to the play button and stops the blinker.
                    case Paused :
                        updatePlaybackButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Stopped resets progress, shows play, keeps the time text blinking, and
                    // blanks the title unless it already reads no_track.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlaybackButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default :
                        break;
                }

                // The list is redrawn after every state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title already reads no_track.
                String title = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");

                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a null message changes nothing.
                String error = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's current playlist and start a new cache sync, PLAYLIST_NOT_LOADED starts an
     * expansion, and an ERROR status of ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // preferServicePlaylist is computed against the old playlist, before it is
                // replaced; it is true when the service has no playlist or the same one.
                boolean preferServicePlaylist = false;

                if (audioService != null) {
                    preferServicePlaylist =
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode likewise comes from the old playlist, while the loaded one is
                // forced to repeat OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio125510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded copy is saved right back; the expanded branch skips this because
                    // the expand request already asked the manager to save.
                    savePlaylist();

                    if (preferServicePlaylist) {
                        // preferServicePlaylist can only be true with a non-null service, so this
                        // dereference is covered.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
                // The cache sync runs even when the manager returned no playlist, against whatever
                // playlist the screen still holds.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio125510.this;
                cacheTask.execute();
            }
            else if ("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
            }
            else if ("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preferServicePlaylist = false;

                if (audioService != null) {
                    preferServicePlaylist =
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio125510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (preferServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio125510.this;
                cacheTask.execute();
            }
            else if ("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dorvano.the.nature.healing.Radio125510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
                String statusText = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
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
            if (! "com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's entries for the playlist's tracks with files on disk and with
     * the service's playback, off the main thread and reading the activity's fields directly. It
     * reports whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio125510 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // With caching disabled no file is checked and found stays false, so each entry
                // marked downloaded is marked not downloaded, and a DOWNLOADED entry without the
                // flag drops to NONE.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueForDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylist = playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // The service's current item is compared only when the service holds this
                    // playlist; otherwise tracks are compared against AudioItem.empty().
                    AudioItem serviceTrack = isPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameAs(serviceTrack);

                        // Entries are checked both ways: a downloaded flag without its file is
                        // cleared, and a DOWNLOADED state whose flag is off is confirmed by the
                        // file or reset to NONE.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Make sure that the cache item is downloaded if it has a cache
                            // item on disk.

                            if (cacheItem.downloaded == true) {
                                boolean found = false;
                                if (autoCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0) {
                                    String path = activity.audioCacheService.getPath(cacheItem.path);
                                    File file = new File(path);

                                    found = file.exists();
                                }

                                if (found == false) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (autoCache && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getPath(cacheItem.path);
                                        File file = new File(path);

                                        found = file.exists();
                                    }

                                    if (found == true) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }

                            // Resume downloading any track that hadn't finished downloading
                            // when we last exited.

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads resume only when auto-download is on and the track
                            // is downloadable and not live; PLAYING or STREAMING left on any track
                            // other than the service's current one becomes STOPPED.
                            if (queueForDownload == true && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && ! track.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(track.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (isPlaylist == false || isCurrentTrack == false) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // Synchronize caching state with track state.

                        if (isPlaylist == true && isCurrentTrack == true) {
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves that entry's state as it was.
                            CacheItem.CacheState state = null;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }

                            if (state != null) {
                                activity.audioCacheService.setStatus(uri, state);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service reference only the disk checks run.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Make sure that the cache item is downloaded if it has a cache
                            // item on disk.

                            if (cacheItem.downloaded == true) {
                                boolean found = false;
                                if (autoCache && activity.audioCacheService != null &&
                                        cacheItem.path != null && cacheItem.path.length() > 0) {
                                    String path = activity.audioCacheService.getPath(cacheItem.path);
                                    File file = new File(path);

                                    found = file.exists();
                                }

                                if (found == false) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (autoCache && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = activity.audioCacheService.getPath(cacheItem.path);
                                        File file = new File(path);

                                        found = file.exists();
                                    }

                                    if (found == true) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task leaves the list alone; otherwise the adapter is told to redraw when
            // anything changed.
            boolean cacheChanged = ((Boolean) result).booleanValue();

            if (isCancelled() == false) {
                if (cacheChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}

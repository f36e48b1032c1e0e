/*
 * An Android activity that lists a radio playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. In onCreate
 * the screen either asks Radio125291_PlaylistManager to load a saved JSON playlist or builds a
 * fixed playlist from resource arrays. Later broadcasts from that manager swap in the loaded or
 * expanded playlist. onStart binds both services and registers local broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so each start is paired with one stop. The playlist
 * field is shared with the service: the connection and receivers either adopt the service's
 * matching playlist or hand it the local one, and only then update the controls. Context menus,
 * dialogs and permission callbacks add track info, sharing, downloads and ringtone setting on top
 * of the same playlist and service references.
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
 * The activity is its own click listener for the player buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter, so every user action funnels into the handlers
 * below.
 */
public class Radio125291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Indicates if this class is enabled.
     */
    private static boolean enabled = true;

    /**
     * Parent checker utility class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //region Members
    private int toolbarColor;
    /**
     * Last text written to the track title by setTrackTitle, kept even when the view is missing;
     * it is saved across recreation and compared with the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and the unbind in onStop, so onStart
     * binds the cache service only once per start.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with files and the player; it is started on
     * cache connection and on playlist load or expansion, and cancelled in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * Content view of the track info dialog, replaced each time dialog 2 is created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved on rotation and reapplied after layout; it is
     * reset to 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before showDialog(3), cleared when the lookup
     * finishes or is cancelled, and saved as a parcelable so a recreated screen resumes the
     * lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup (stream, asset or file task), kept so the progress dialog's cancel
     * and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream address whose metadata lookup is not retried; isNewFailedUrl compares against it, and
     * it is saved and restored across recreation.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track list comes from the playlist manager rather than fixed resources; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and service are both ready; it is cleared as soon
     * as either path has acted on it.
     */
    private boolean autoPlayPending;
    /**
     * Set just before the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can start the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel clear it, and
     * onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet filled; onCreate fills it once, and sharing uses it when asking AppInfo for
     * the app name.
     */
    int accentColor = -1;
    /**
     * Request code of the ringtone permission flow in progress (1, 2 or 3), or -1 when none is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the track index passed to requestRingtonePermission or requestWriteSettings, or -1; it
     * is replayed when the permission or settings result arrives and reset afterwards.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text until applyToolbarColors
     * picks a theme or swatch color.
     */
    private int controlsColor = 0xDFFFFFFF;
    private int controlsSecondaryColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The ringtone, notification and alarm context-menu entries, and their handlers, act only when
     * these flags are true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconShown = true;
    private boolean blinkHidden = false;
    /**
     * Created with the thread's looper when the activity is constructed, so background lookup
     * callbacks post their dialog work back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 if no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * the service connection or setupRecyclerAdapter.
     */
    private int autoPlayTrack = -1;

    // connection to the audio playback service
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Reconciles the screen's playlist with the service once bound: the service's playlist is
        // adopted when it is equivalent and non-empty, otherwise the local playlist is handed
        // over. A pending auto-play is then started.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder holding a reference to the service; get() may return
            // null, so every use below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The now-playing UI is refreshed before playlist reconciliation, so the controls
            // reflect the service's state right after binding.
            updateNowPlayingUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's own instance means the adapter and service share one
                    // current index and player state, rather than two equal copies drifting apart.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same value 3 is set wherever this activity hands a playlist to the
                        // service, and it is also sent as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the intent wins over the generic auto-play flag. Both are
                // cleared so the start happens only once: for AutoPlayTrack 2, playTrack(2) runs
                // on the first connect and autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference stays, so later null
            // checks on it do not detect the lost connection.
            serviceBound = false;
        }
    };

    // connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service reference is taken from the same ServiceBinder type used by the
            // playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this screen's own cache file is merged
            // into it, so the status pass sees both sets of entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125291_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Radio125291.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time view between visible and invisible, giving a blink
        // while playback is paused; stopBlinking stops the timer and forces the view visible.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                TextView view;
                int visibility;
                // blinkHidden records the state just applied, so the next tick inverts it.
                if (blinkHidden)
                {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkHidden = !blinkHidden;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time text from the service's position and reposts itself
        // after 1000 ms only while the service reports playing, so the loop ends by itself on
        // pause or stop.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text falls
                    // back to "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView, which setTimeText has just looked up.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    //endregion

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName()
    {
        // Yields "radio_event" by lowercasing the type name.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent checker decides reachability for this activity with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    //region property overrides

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio125291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio"
            ;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    //endregion

    //region callback overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first, so the views looked up below must already exist in the
        // content layout by then.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setToolbarTitle(R.string.Radio125291_activity_title);

        // inflate the music_controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is filled with the radio_controls layout. NO_ID keeps the inflated
        // root's own id, and the stub is hidden if inflation yields nothing.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // set up play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // set up pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // set up stop button
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // set up the recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so item changes do not trigger a remeasure of the whole list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 guard fills accentColor only once per instance.
        if (accentColor == -1)
            accentColor = AppInfo.getNameId(this);

        // restore from saved instance state
        boolean gettingTrackInfo;
        // Restoring from a bundle: gettingTrackInfo becomes true if the info dialog was showing or
        // a lookup was pending. That forces the playlist load below to use a max age of 0 instead
        // of one day.
        if (savedInstanceState != null)
        {
            // get info box state
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // get screen status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is written back to the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);

            // get other instance state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launching intent asked for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is reset here, so from onCreate only an explicit AutoPlayTrack can
        // start playback.
        autoPlayPending = false;

        // set up the playlist
        if (!Radio125291_PlaylistManager.isLoading(this))
        {
            // get a new playlist if the playlist manager is not loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125291_track_types, R.array.Radio125291_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. That age is used on a normal start,
                // and 0 is passed when track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built straight from the track resource arrays with the same
                // asset folder used for expanding, so both paths read the same assets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125291/radio_playlist_505860_260045_125291";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio125291_track_files,
                    R.array.Radio125291_track_titles,
                    R.array.Radio125291_track_descriptions,
                    R.array.Radio125291_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The shuffle mode is taken from getPlaylistModeValue before playlist is assigned,
                // so on a fresh start it comes from the service or defaults to sequential.
                filled.shuffleMode = getPlaylistModeValue();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which the service and manager use to
                // recognise this screen's playlist.
                filled.id = getClass().getName();
                playlist = filled.build();

                // set up the recycler view with adapter
                setupRecyclerAdapter();
            }
        }
        else
        {
            // the playlist manager is already loading the playlist
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio125291_track_types, R.array.Radio125291_track_files);
            // An expansion in progress is shown as the refresh spinner, possibly deferred until
            // the menu exists.
            if (Radio125291_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // set volume controls to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // detect display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Stores what onCreate restores under the same keys. The info dialog's scroll offset is read
     * live only while that dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save info box state
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // save other instance state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * A background color of -1 means no swatch color, so only the control tint is updated.
     * Otherwise the controls bar takes the toolbar background too.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int defaultColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultColor);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog and dialog 2 is the track
     * info box. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                // create the track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the background lookup and clears the
                // pending state. removeDialog(3) makes the next request build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel getting track info
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case 2:
                // create the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK or cancel keeps a later recreation from
                            // reopening the box.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Preparing dialog 3 is what starts the metadata
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // prepare the track info dialog
                if (showingTrackInfo && trackInfoView != null)
                {
                    // track title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out,
                            // restoring trackInfoScrollY, which is 0 for freshly fetched info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams get Shoutcast metadata over the network unless their address
                    // equals lastFailedUrl. Other items get tag metadata from an asset or a file.
                    if (item.type.isLiveStream())
                    {
                        if (isNewFailedUrl(item.uri))
                        {
                            // get SHOUTcast metadata in the background
                            pendingTrackItem = item;
                            StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo result)
                                {
                                    showTrackInfoDialog(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            // The listener receives the result and posts the info dialog; the task
                            // is kept in pendingTask so it can be cancelled.
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }

                        // do not re-try failed Shoutcast metadata
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                        return;
                    }

                    // get audio metadata in the background
                    pendingTrackItem = item;
                    // One callback object serves both the asset and the file task.
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            // open the file and get info in the background
                            String filename = item.uri;
                            // Asset path: the playlist's folder, or the default folder when there
                            // is no playlist, joined with the item's uri. An empty folder uses the
                            // uri alone, so folder "F" and uri "a.mp3" give "F/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Radio125291/radio_playlist_505860_260045_125291";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException ex)
                        {
                            // unable to open the file
                            ex.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog shows only what the item itself knows, with no Shoutcast
                            // data.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                // show the track info that is known without the file
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Items that are not assets or live streams are read through FileInfoTask with
                    // their uri.
                    FileInfoTask task = new FileInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // nothing to get, so remove the progress dialog and say so
                if (handler != null)
                    handler.post(new TrackInfoErrorToastRunnable(this));
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds the options menu from the share and refresh flags. 2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits on the toolbar with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if (shareIconShown)
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( 2 );

                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( 2 );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handled items return true. Items that set ret to false, including both shuffle entries, are
     * also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            // The list position and player state are saved before a refresh, because the manager
            // will replace the playlist when expansion finishes.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;

            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;

            // The share text prefers the service's now-playing title plus a remote stream address.
            // Next it uses the playlist's current item, and last a line naming the app. A title
            // equal to no_track is ignored.
            case R.id.share:
            {
                String message = "";

                // make sure the playlist and audio service are valid
                if (audioService != null && audioService.hasTrack())
                {
                    // get the track title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // add the stream address, if any
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        // A single space separates the title message from the address when both
                        // are present.
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = buildShareText(playlist.getCurrentItem());

                String text = message.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : message;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                ret = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;

            // Stopping goes through the service's stop action intent rather than a direct call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                ret = true;
                break;

            default:
                ret = false;
                break;
        }

        if ( !ret )
        {
            // give super a chance to respond
            if ( super.onOptionsItemSelected(item) )
                return true;
            return false;
        }
        return true;
    }

    /**
     * Builds "title (album, year, artist) uri" from the non-empty parts; a URL item adds
     * its address. Example: title "Song", artist "Band" and no album give "Song (Band)".
     */
    private String buildShareText(AudioItem item)
    {
        // The year and artist are appended after the album in that order, each separated by ", ".
        // With album "A" and year "1999" the result is "Title (A, 1999)".
        String message = "";

        if (item != null)
        {
            String title = item.title;

            // the title may be empty, then the filename is used
            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                // Despite its name, this flag is true when item.year is non-empty.
                boolean hasAlbumArtist = item.year != null && item.year.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                if (hasAlbum || hasAlbumArtist || hasArtist)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += item.album;
                        if (hasAlbumArtist)
                            title += ", " + item.year;
                        if (hasArtist)
                            title += ", " + item.artist;
                    }
                    else if (hasAlbumArtist)
                    {
                        title += item.year;
                        if (hasArtist)
                            title += ", " + item.artist;
                    }
                    else if (hasArtist)
                    {
                        title += item.artist;
                    }

                    title += ")";
                }

                // Remote items append their uri after a space, giving for example "Song (Band)
                // followed by the address".
                if (item.isRemote())
                {
                    if(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                message = title;
            }
            else
            {
                // With no title, the uri alone becomes the message when it is non-empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                    message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Any running metadata lookup is cancelled and the service reference dropped before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The list position and playlist playback state are written on every pause, and the
     * retained-instance mark is reset.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Binding is requested only once until it connects, guarded by serviceBindRequested, so
     * repeated starts do not bind twice. The START action carries player type 3 and
     * BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // load the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind the audio service if needed
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (cacheServiceBound == false)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, keeping registrations paired.
        if (audioServiceReceiver == null)
        {
            // Audio service broadcasts handled here: state, now-playing text, position, track
            // change and error.
            IntentFilter bcf = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            bcf.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bcf.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            bcf.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            bcf.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            bcf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, bcf);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter bcf = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            bcf.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            bcf.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, bcf);
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts handled here: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter bcf = new IntentFilter("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bcf.addAction("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcf.addAction("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcf.addAction("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bcf.addAction("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.ERROR");
            bcf.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, bcf);
        }

        // update the UI with the current player info, if we are playing our own playlist
        updateNowPlayingUi();
    }

    /**
     * Releases everything onStart acquired: the playlist is saved if expandable and no save is
     * running, the cache pass is cancelled, both services are unbound and the receivers
     * unregistered. Cached views are dropped and the refresh spinner is collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio125291_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound == true)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // unbind from the audio service
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached title view makes updateNowPlayingUi set the title again on the next
        // start, since it writes the title only when this view is null.
        if (trackTitleView != null)
            trackTitleView = null;

        if (seekBar != null)
            seekBar = null;

        hideRefreshProgress();
    }

    /**
     * If the manager finished expanding while the screen was stopped, the playlist is expanded
     * again. If it last saved, the JSON is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // check for an expanded playlist
            PlaylistStatus status = Radio125291_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request 50 is the write-settings screen started by requestWriteSettings. If the permission
     * was granted, the stored permission request is replayed; otherwise the pending pair is
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the system write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // try again to set the ringtone
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from the ringtone, notification and alarm menu groups and map
     * to ringtone types 1, 2 and 4. For example, a granted request 3 calls setRingtoneFromTrack
     * with type 4, the alarm sound. The pending pair is reset whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRingtoneType, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRingtoneType, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRingtoneType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset permission requests
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Play hands the screen's playlist to the service and starts it at the current index. Pause
     * and stop send their service actions. Prev and next use the service when it is playing this
     * playlist, otherwise they only move the local index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else
            {
                if (id == R.id.prev)
                {
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Without our playlist playing in the service, previous and next only move the
                    // highlighted row; playback is not started.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next)
                {
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle)
                {
                    if (getPlaylistModeValue() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat)
                {
                    // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a
                    // missing playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
        }
    }

    /**
     * The item id is the track position given to menu.add, and the group selects the action. Group
     * 6 opens track info, groups 1–4 set a ringtone, notification or alarm sound, or share, and
     * groups 11–19 handle downloads, playback and cache entries. Every path except the inner
     * default returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                boolean changed = false;
                // The label lets inner cases leave both switches at once and reach the final
                // return true, skipping the shared analytics lines after the inner switch.
                groups:
                switch (groupId)
                {
                    case 1:
                        if (ringtoneAllowed)
                        {
                            // On API 23 and later the write-settings permission is checked first.
                            // Without it the system settings screen is offered, and the storage
                            // permission step follows from onActivityResult.
                            if (canWriteSettings())
                            {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmAllowed)
                        {
                            if (canWriteSettings())
                            {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareAllowed)
                        {
                            if (playlist != null)
                            {
                                // The item id doubles as the playlist index, so the item is looked
                                // up by it.
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    String message = buildShareText(audioItem);
                                    String text = message.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : message;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId)
                        {
                            case 11:
                                // download the track and play it when done
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator, so a new download does not reuse another
                                        // pending intent with the same code.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null)
                                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", currentPlaylist.id);
                                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125291_PlaylistManager.getKeyPrefix());
                                        if (title != null && !title.isEmpty())
                                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                                        // The play intent also carries a PendingIntent for the
                                        // manager's load of Radio125291_playlist.json, so it can
                                        // be passed on with the playlist id and key prefix.
                                        Intent loadIntent = Radio125291_PlaylistManager.createLoadIntent(this, "Radio125291_playlist.json");
                                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null)
                                        {
                                            // With the cache service bound, the download is
                                            // started directly. Otherwise an explicit DOWNLOAD
                                            // intent with the autoplay PendingIntent starts the
                                            // service.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.startDownload(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;

                            case 12:
                                // download the track
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            case 13:
                                if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null)
                                    {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;

                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;

                            case 16:
                                // Pause and stop apply only when the selected row is the current
                                // track of the playlist the service is playing.
                                if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;

                            case 17:
                                if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;

                            case 18:
                                // For the current track, playback is stopped and the cache entry's
                                // value reset to 0; for any other row only the cache value is
                                // reset. The list is redrawn when something changed.
                                if (audioService != null && playlist != null)
                                {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                    {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null)
                                            audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;

                            case 19:
                                // delete the downloaded file
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null)
                                    {
                                        // With the cache service bound, the cached copy is deleted
                                        // directly; otherwise a DELETE intent with the uri starts
                                        // the service.
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (playlist != null)
            {
                // show the track info
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // Setting pendingTrackItem before showDialog(3) matters: preparing dialog 3
                    // reads it to start the lookup.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Row clicks start that track. Negative positions, which the adapter may report for unbound
     * rows, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry carries the row position as its item id so onContextItemSelected can find the
        // track. The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    //endregion

    //region Helper methods

    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // The request is remembered before any asynchronous step, so the permission result can
        // replay it.
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // Without storage permission, a rationale dialog is shown when the system suggests one,
        // otherwise the permission is requested directly. In both cases the result arrives in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio125291.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    return;
                                default:
                                    permissionRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // the permission is already granted
        int ringtoneType;
        // Permission already held: request codes map to ringtone types 1→1, 2→2 and 3→4, and the
        // pending pair is cleared right away.
        switch (requestCode)
        {
            case 1:
                setRingtoneFromTrack(trackIndex, 1);
                break;
            case 2:
                ringtoneType = 2;
                setRingtoneFromTrack(trackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                setRingtoneFromTrack(trackIndex, ringtoneType);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager service to load the saved JSON playlist no older than maxAgeMillis. The
        // answer comes back as a loaded or not-loaded broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.LOAD", null,
            this, Radio125291_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125291_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // The track info steps that the helper classes share with showTrackInfoDialog: the lookup
    // state is cleared, the dialog's scroll offset reset, and the old dialog dropped so the next
    // is built afresh.
    static void clearPendingTrackInfo(Radio125291 radio)
    {
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio125291 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125291 radio)
    {
        radio.removeDialog(2);
    }

    /**
     * Called from background lookup callbacks. The pending state is cleared at once, and the
     * dialog work is posted to the handler's thread. There the progress dialog is removed, the
     * fields filled and reset, and dialog 2 shown; that order lets onPrepareDialog read the new
     * fields.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title gains the station name after a blank line, and the Shoutcast
     * text lists online status, current and unique listeners, peak, maximum and bitrate, one per
     * line. The shared empty instance or null leaves only the item title. Artist, album and year
     * are blanked so their sections hide.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getName() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The shuffle mode is applied to both the local and the service's playlist and stored by name
     * under PLAYLIST_MODE with a synchronous commit. A toast appears only for a non-empty message,
     * so menu choices, which pass null, stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = playlistMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = playlistMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Mirrors setPlaylistMode for repeat. The service is told through setRepeatMode, the local
     * playlist field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves OK and cancel and tells them apart by the which argument.
     * Dismissing the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playlist it holds is this screen's; for example, another screen's playback leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * A null address is never treated as new. For example, with lastFailedUrl equal to the
     * stream's address this returns false and the metadata fetch is skipped.
     */
    private boolean isNewFailedUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the request, then offers the system screen for managing write settings for this
     * package. It is started with request code 50, which onActivityResult matches.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        default:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // keep the position of the current track when the service plays a matching playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service's playlist is replaced only after its current track is carried over. The old
        // index is kept if it still points at the playing item; otherwise the new list is searched
        // by item and then by uri. An index that is not valid leaves the new playlist's current
        // index unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist inherits the service's playback state so the UI reads it
                // consistently.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is reused, so rapid mode toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme; if that attribute is missing, the
     * previous controlsColor stays. The secondary color is the theme's accent, falling back to
     * controlsColor. Icons are tinted with SRC_IN so only their shapes take the color.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
                controlsColor = color;
            }
        }
        else
        {
            controlsColor = color;
        }
        controlsSecondaryColor = controlsColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            controlsSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeResId), controlsColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlsColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(controlsColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtone type 1. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, folder and type, and it reports back by broadcast.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily, so the method is harmless before the controls are
     * inflated.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The local current index moves even when playback cannot start. Playback starts only if the
     * adapter has an item at the index and the service reference exists. An unbound service is
     * bound again with the same intent, and its connection then refreshes the UI.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives until the
     * next save.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value, for
     * example 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != 4)
        {
            switch (ringtoneType)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A template playlist with the folder, modes and id is handed to the manager through
     * setCurrentPlaylist before the EXPAND request. That request names the resource arrays to
     * expand and asks for a save afterwards, and the result arrives as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio125291_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125291/radio_playlist_505860_260045_125291";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeValue();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio125291_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125291_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125291_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125291_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125291_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125291_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and swaps the playlist on later calls. It restores the
     * saved list position, then applies any pending auto-play. Auto-play runs only when the
     * service is stopped, or paused on a different playlist.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125291));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A paused service on this same playlist is left paused: for example, returning to
                // the screen mid-track does not restart it.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat choices, unlike getPreferences, which is
     * keyed to this activity class and holds the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistModeValue()
    {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, with -1 for no such row saved as 0, plus the playlist's
     * player state name and current index. setupRecyclerAdapter reads the listIndex value back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both references exist and the service's playlist is equivalent to this
     * screen's. Broadcast handling and the controls depend on this test.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view is forced visible because the blink may have stopped while it was hidden.
     */
    private void stopBlinking()
    {
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony manager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * rules out ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item the request is remembered in startProgressWhenReady, which is also saved
     * across recreation.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // the menu is not ready yet, so start the progress later
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Resets the seek bar and time text to the start, looking up the seek bar if it is not cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * The deferred flag is cleared too, so a later menu creation does not start the spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Acts only while this screen's playlist is in the service. The title is written only when the
     * view is not cached, the time comes from the service position, and a playing service
     * schedules the progress loop after one second.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through a static setter before the SAVE request, and
     * the manager writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.action.SAVE", null,
            this, Radio125291_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125291_playlist.json");
        Radio125291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkRunner != null)
            blinkRunner.start();
    }
    //endregion

    //region Broadcast receivers

    /**
     * Broadcast receiver for results from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Matches the ringtone-set and error actions from SetRingtoneService, but does not change
         * the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for results from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED replace the playlist with the manager's current one, reset repeat to
         * OFF, keep the shuffle mode, sync the service and rebuild the list, then rerun the cache
         * pass. NOT_LOADED falls back to expanding from resources. ERROR hides the spinner when
         * expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded)
            {
                // The test runs against the old playlist before it is replaced, so the service is
                // updated only if it held no playlist or one matching this screen.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the new playlist carries over the previous
                // shuffle mode.
                Playlist.ShuffleMode playlistMode = getPlaylistModeValue();
                Playlist loadedPlaylist = Radio125291_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    // A loaded playlist is saved again at once. The expanded branch skips this
                    // because the expand request already asked for a save.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                cacheTask = new CacheStatusTask();
                cacheTask.activity = Radio125291.this;
                cacheTask.execute();
                return;
            }
            if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistModeValue();
                Playlist expandedPlaylist = Radio125291_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                cacheTask = new CacheStatusTask();
                cacheTask.activity = Radio125291.this;
                cacheTask.execute();
                return;
            }
            if (!"com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvano.the.nature.healing.Radio125291.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by collapsing the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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
     * Broadcast receiver to receive callback from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver to receive callback from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // handle intents from the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback cannot overwrite these controls.
            final String action = intent.getAction();

            // only handle messages while our own playlist is playing
            if (!isPlayingPlaylist())
                return;

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                final String extraState = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and resets progress, Playing refreshes from the
                // service, Paused starts the blink, and Stopped resets progress. The list is
                // redrawn after every state change so row indicators follow.
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlayingUi();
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
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Real text is blanked while the service
                // is stopped and the title shows something other than no_track, so a stopped
                // player does not show a stale name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                final String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    //endregion

    /**
     * Brings the cache status of the playlist items up to date with the files and the player.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio125291 activity;

        /**
         * With the player bound, every cache entry's download flag is reconciled with its file,
         * auto-download queued items are queued, stale playing or streaming marks become STOPPED,
         * and the current item gets STREAMING, PLAYING or PAUSED. Without the player only the
         * download reconciliation runs. Cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Reconciliation trusts cached files only when caching is enabled; auto-download
                // controls whether queued items are queued.
                boolean readable = CacheSettings.isCacheEnabled();
                boolean writable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, no item here is the playing one, so the
                    // empty item is used for comparison.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded entry whose file is gone or unreadable loses its
                                    // downloaded mark.
                                    if (!(readable && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry is marked downloaded if its file exists,
                                    // otherwise it is reset to NONE.
                                    if (readable && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started only when auto-download is enabled.
                                if (writable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isPlayingItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // An item that is neither playing nor paused keeps its cache
                                    // state.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only download flags are reconciled. For example, a
                    // downloaded entry whose file vanished is unmarked, while a DOWNLOADED state
                    // with no file returns to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (readable && activity.isCachedFileAvailable(cacheItem.path))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (readable && activity.isCachedFileAvailable(cacheItem.path))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result reports whether any entry changed, and onPostExecute redraws the list
            // only in that case.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn on the main thread only if the task was not cancelled, something
            // changed and the activity still has its list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Runs one radio/playlist screen. It shows a playlist in a RecyclerView with play, pause and stop
 * controls in the toolbar, and turns user actions into calls or intents for a bound playback
 * service (AudioService) and a bound download cache service (AudioCacheService). The playlist is
 * either built directly from four parallel track resource arrays or produced by
 * Radio125392_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts. PlaylistManagerReceiver installs each new playlist, hands it to the playback
 * service and starts a CacheStateTask that reconciles cache entries with files on disk.
 * AudioServiceReceiver turns playback broadcasts into title, time, button and blink updates.
 * onStart binds both services and registers the three receivers, and onStop saves, cancels,
 * unbinds and unregisters, so the bound flags and receiver fields must stay paired across those
 * two callbacks.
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
 * The activity is its own click listener for the toolbar buttons, and refreshPlaylistView passes
 * it to the PlaylistAdapter as both the row-click listener and the context-menu listener. So row
 * taps reach onItemClick, and context menus are built in onCreateItemContextMenu.
 */
public class Radio125392 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * A single static checker is shared by every instance of this screen. isParentReachable asks
     * it whether a parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getNameId. The value is then passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int themeColor = -1;

    /**
     * Holds the content colour from the last onToolbarSwatchReady call that was not -1. That call
     * also paints it onto the music controls bar.
     */
    private int swatchColor;
    /**
     * Records which sound action is waiting for a permission: 1 ringtone, 2 notification, 3 alarm.
     * Every path that finishes, denies or cancels the permission flow puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for the pending sound action, or -1. onActivityResult
     * resumes the action only when both this field and pendingRequestCode are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the last text given to setTrackTitle. It is saved across recreation and compared with
     * the no_track string so that a stopped player can blank the title without overwriting that
     * placeholder.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on each onStart. The intents and service fields in this class
     * pass the literal type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused by showToast, so quick successive mode changes
     * replace its text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady
     * calls with the swatch text colour.
     */
    private int primaryColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds. playTrack reads it to decide between
     * binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so that onStart does not request a second bind while the first
     * is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Read only by onCreateOptionsMenu. true pins the share item to the action bar, and false
     * removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * These switches are read both when the context menu is built and again when an entry is
     * chosen. With the values set here, the three sound entries stay off and the share entry is
     * on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * The phase of the paused-time blink. Each blinkTimer tick applies the current phase to the
     * time view and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * The playback service instance, taken from the binder on connect and cleared in onDestroy.
     * Almost every caller checks it for null, because the bind completes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls, and
     * reconciles this screen's playlist with the service's playlist before running any requested
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder serviceBinder)
            {
                // We've bound to the service, cast the IBinder and get the service instance
                audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
                // The flag is set before refreshPlaybackUi runs, because playTrack and other
                // callers rely on it to avoid binding again.
                serviceBound = true;
                // Runs only after audioService is assigned, because refreshPlaybackUi does nothing
                // while audioService is null or playing another playlist.
                refreshPlaybackUi();

                // Blink the time display if paused
                if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // The blinking starts only when the paused track belongs to this screen's
                    // playlist. A service paused on another screen's list leaves the time display
                    // steady.
                    if (blinkTimer != null)
                        blinkTimer.start();
                }

                // There are three outcomes. An empty service playlist is replaced by this one. A
                // service playlist equal to this one by isSameAs is adopted in place of this one.
                // Any other playlist is left alone, so another screen's playback continues
                // undisturbed.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        // Passing the playlist with auto-start off lets the service know the list
                        // without starting playback. Playback starts only through the auto-play
                        // branches below or a user action.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        // The loaded playlist matches the one that's already playing, so
                        // use the service's version.
                        playlist = servicePlaylist;
                        // After the assignment above, this screen and the service refer to one
                        // Playlist object, so index and mode changes made here are seen directly
                        // by the service's list.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter still holds the replaced instance, so it is pointed at the
                        // service's list. Otherwise the rows would not show the service's current
                        // index.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                    // A track index from the launch intent wins over playOnLoad. Both are cleared
                    // here, so a later reconnect, for example after onStop and onStart, does not
                    // start the track again, and the return skips the playOnLoad branch.
                    if (autoPlayTrack >= 0)
                    {
                        // Play the requested track
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnLoad = false;
                        return;
                    }
                    if (playOnLoad)
                    {
                        // Start playing the first item on the list
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0)
            {
                // Only the bound flag is cleared here. The audioService reference is kept until
                // onDestroy.
                serviceBound = false;
            }
        };
    /**
     * The cache service instance, taken from the binder on connect. Context-menu cache actions
     * call it directly when it is set, and otherwise send intents to the service class.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between connect and onStop, which uses it to decide whether to unbind cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService. On connect it opens this screen's cache data and starts a
     * CacheStateTask that brings the row states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Set here so that onStop unbinds exactly once. onStart checks the same flag before
            // binding again.
            cacheBound = true;

            // Open the cache data
            audioCacheService.selectCache("audio_cache.dat");
            // The shared audio cache file is selected first and the file for this screen is merged
            // second. The task created next reads the cache through the same service, so it starts
            // only after both calls.
            audioCacheService.mergeCache("Radio125392_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheStateTask();
            // The task reads the playlist and both services through this reference, so the
            // reference must be set before execute.
            cacheTask.activity = Radio125392.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Clears pendingLoader along with the bound flag.
            pendingLoader = null;
        }
    };

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and set to null in onStop.
     * Every use checks for null, and the progress code has a separate branch for when it is
     * absent.
     */
    private SeekBar seekBar;
    /**
     * The three control buttons are looked up lazily in onCreate, and the play and pause buttons
     * again in updatePlayButtons. That method switches the play and pause buttons between visible
     * and gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Toggles the visibility of the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            // Each tick shows the time view when blinkVisible is true and hides it otherwise, then
            // flips the flag. Ticks therefore alternate visible, invisible, visible. The callers
            // that stop the timer set the view back to VISIBLE themselves, because it may have
            // stopped on an invisible tick.
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * A self-rescheduling poll of the playback position. Each run draws the current time and posts
     * itself again one second later only while the service reports playing, so the loop stops by
     * itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int currentPosition = audioService.getPosition();
                        // -1 means the service has no position yet. The time then shows "0:00",
                        // while the seek bar is still handed the -1.
                        if (currentPosition != -1)
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        }
                        else
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }
                        // The next tick is posted on the seek bar when there is one, and on the
                        // time view otherwise.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                    else
                    {
                        // Do the same without updating the seek bar
                        int currentPosition = audioService.getPosition();
                        // Same logic as the seek bar branch. Only the text display is updated,
                        // because there is no seek bar view to move.
                        if (currentPosition != -1)
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        else
                            setCurrentTime("0:00");
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * The playlist shown by this screen. It can be replaced by the service's instance on connect,
     * or by the manager's result in PlaylistManagerReceiver. Most code checks it for null, since
     * loading is asynchronous.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * The most recent cache reconciliation task. A new one is created on cache connect, after each
     * playlist load and after each expansion. onStop cancels it before unbinding the cache service
     * it reads.
     */
    private CacheStateTask cacheTask;
    /**
     * True when the track resources say the playlist must go through the manager service. This
     * drives loading in onCreate and onRestart and saving in onStop. It is saved across recreation
     * because onCreate skips the check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are available.
     * onCreate resets it to false, and each branch that acts on it clears it again.
     */
    private boolean playOnLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Created with the activity, so posted runnables run on the activity's main thread. The track
     * info code uses it to change dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate. It stays -1 if no default display was returned.
     */
    private int displayRotation = -1;

    // Audio service broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The three receivers below are registered with broadcastManager in onStart and unregistered
     * in onStop. The fields are non-null exactly while registered, which is what keeps the two
     * calls paired.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Track passed in the intent that launches this activity
    private int autoPlayTrack = -1;

    // Views:
    protected RecyclerView playlistView;
    /**
     * Kept so that savePlaybackState can read the first fully visible row and refreshPlaylistView
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Both views are looked up lazily. onStop and playTrack set trackTitleView to null, which
     * refreshPlaybackUi takes as the signal to write the now-playing text again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Track information dialog
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track info dialog. It is saved when the dialog is showing
     * and restored by onPrepareDialog, so a rotation keeps the reader's place in a long
     * description.
     */
    int trackInfoScrollY;
    /**
     * The texts that onPrepareDialog places into the track info dialog. An empty or null value
     * hides that section together with its heading and divider line.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The item whose details are being fetched. Non-null means a lookup is in progress. It is
     * parcelled into the saved state so that onCreate knows track info is being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, of the asset, file or stream kind. It is kept so that cancelling
     * the progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI last compared by isNewHtml. A live stream whose URI equals it shows the dialog
     * without a new network fetch. It is volatile because task callbacks may read it off the main
     * thread.
     */
    volatile String lastFetchedHtml;
    /**
     * True while the track info dialog is open. Both dialog buttons clear it, and onCreate uses it
     * to skip the stale-playlist reload while restoring.
     */
    boolean showingTrackInfo;

    // Refresh button with spinner support:
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is true only for
     * playlists that the manager service can expand.
     */
    private boolean refreshNeeded;

    /**
     * Dialogs used in this activity
     */
    private static final int MSG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog and onCreateDialog mechanism. MSG_PROGRESS starts the
     * lookup in onPrepareDialog, and MSG_TRACK_INFO shows the result.
     */
    private static final int MSG_PROGRESS = 3;

    /**
     * Applies the given primary color to the toolbar title and indicators
     * @param newColor the primary color, or -1 to use the toolbar theme's color
     */
    private void applyToolbarColor(final int newColor)
    {
        // With -1 the text colour comes from the toolbar_theme attribute. If that attribute does
        // not resolve to a theme, primaryColor keeps its previous value.
        if (newColor == -1)
        {
            // Get the proper color from the toolbar theme
            int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme_id));
        }
        else
            primaryColor = newColor;

        // Determine the color to use for highlights
        highlightColor = primaryColor;
        // The highlight colour falls back to the primary colour. It becomes the theme's accent
        // only when the toolbar theme resolves.
        int theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_id != 0)
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, theme_id), primaryColor);

        // Apply the primary color to all controls on the toolbar
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Create a shareable string listing the given audio item
     * @param audioItem the item to format
     * @return the string
     */
    private String getShareText(AudioItem audioItem)
    {
        // Builds the text inside listening_to from title, album, artist and year. Example: title
        // "Rain", album "Forest", artist "Choir" and no year gives "Rain (Forest, Choir)". A
        // remote item also gets a space and its URI appended. A null item gives an empty argument
        // to listening_to.
        final String listeningTo;
        String n = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present. Album comes first, then artist, then year, separated by commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Only remote items get their address. Local and asset items are shared by their
                // description alone.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                n = title;
            }
            else
            {
                // An item without a title is shared by its URI alone, without the parenthetical
                // details.
                String audioURI = audioItem.uri;
                if (audioURI != null && audioURI.length() > 0)
                    n = audioItem.uri;
            }
        }
        // Every path goes through the listening_to format, so callers always get the full sentence
        // and not the bare title.
        listeningTo = getString(R.string.listening_to, n);
        return listeningTo;
    }

    /**
     * App-wide private preferences under a fixed name that hold the shuffle and repeat modes.
     * These differ from getPreferences, which is scoped to this activity and holds the list scroll
     * index and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio125392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Returns the current shuffle mode
     * @return the playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Resolution order: the shuffle mode of this screen's playlist, then the service's mode,
        // then SEQUENTIAL when neither exists. This gives expandPlaylist and the receivers a
        // non-null mode before any playlist has loaded.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Returns the analytics event name
     * @return the event name
     */
    private static String getEventName()
    {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities that can act as this screen's parent, read from an array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist()
    {
        // Starts a rebuild of the playlist by the manager service. The EXPAND action is answered
        // later by a PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver uses to
        // install the result and stop the spinner started at the end.
        final Intent intent =
            new Intent("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.EXPAND",
                null, // uri
                getApplicationContext(), // context
                Radio125392_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Assets for this playlist live under this folder. The same path is used when opening
        // asset files for track info and as the fallback when no playlist is loaded.
        expander.folder = "Radio125392/radio_playlist_505860_260045_125392";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The expander inherits the current shuffle mode, so a refresh does not reset shuffling.
        // Repeat is always reset to OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The built playlist is stored in the manager's static slot before the service intent is
        // sent. The receivers later read the finished list from the same slot through
        // getCurrentPlaylist.
        Radio125392_PlaylistManager.setCurrentPlaylist(expander.build());

        // Four parallel array resources: file, title, description and track type of each track.
        // They are passed as resource ids, so the manager service reads the arrays itself.
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio125392_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio125392_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio125392_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio125392_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125392_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so that later launches can
        // load it instead of expanding again.
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Handles the playlist item click event
     * @param position the clicked item position
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored, so a click on a row
        // that is being removed starts nothing.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles context menu display events for the playlist
     * @param menu the context menu to configure
     * @param position the position of the item for which to display the menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the row position in the item id. onContextItemSelected decodes both
        // from the selected MenuItem.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // A ringtone is offered only on devices that hasTelephony accepts. Notification and
            // alarm sounds need no phone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * tablet without a phone radio. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType()
            != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return parentChecker
            .isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns true if write settings permission has been granted
     * @return true or false depending on whether write settings permission has
     * been granted
     */
    private boolean canWriteSettings()
    {
        // Before Android M (API 23) there is no separate write-settings grant, so the result is
        // true. From M on, Settings.System.canWrite decides.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check system permission to write ringtone files
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data)
    {
        // Code 50 is the request that requestWriteSettings uses for the system write-settings
        // screen. The permission is checked again instead of trusting resultCode. A granted
        // permission resumes the pending sound action, and a refusal discards it.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // the pending action will be either 1, 2, or 3:
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // This method goes on to check the separate storage permission, so the sound
                    // may still wait for a second grant.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handler for the player control buttons
     * @param view the button view
     */
    @Override
    public void onClick(View view)
    {
        // Play, pause and stop need the bound service. Previous and next fall back to moving the
        // local selection when the service is not playing this list. Shuffle and repeat change the
        // modes on both playlist objects.
        if (view != null)
        {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play)
            {
                // Play hands the current playlist to the service and starts at the playlist's
                // current index. Without a playlist it starts at index 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop send action intents to the service class and do nothing while the
                // service is not bound.
                if (audioService != null)
                {
                    // Send a pause intent
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Send a stop intent
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, the service moves to the previous track
                // itself. Otherwise only the local current index moves back, and the adapter is
                // refreshed so the highlight follows it.
                if (isCurrentPlaylist())
                {
                    // Send a go-previous intent
                    intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Playback is not active; just go to the previous item
                    playlist.previous();
                    // Refresh the selection
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Mirrors the previous-track branch. advance is called with MANUAL, so the list
                // moves forward as for a user skip.
                if (isCurrentPlaylist())
                {
                    // Send a go-next intent
                    intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Playback is not active; just go to the next item
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Refresh the selection
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so it switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle the repeat mode
                switch (playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    // The cycle order is OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                    // playlist or repeat mode counts as OFF, so the first press always selects
                    // ONE_TRACK.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position that onCreateItemContextMenu stored. -1 and unknown
        // groups go to the superclass, and every known group returns true even when its
        // preconditions fail.
        int position = item.getItemId();
        Intent intent;
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    // ringtone
                    if (ringtoneEnabled)
                    {
                        // Write-settings permission is checked first. setSoundWithPermission then
                        // handles the storage permission, so a sound may need two consecutive
                        // grants.
                        if (!canWriteSettings())
                            requestWriteSettings(1, position);
                        else
                            setSoundWithPermission(1, position);
                    }
                    break;
                case 2:
                    // notification
                    if (notificationEnabled)
                    {
                        if (!canWriteSettings())
                            requestWriteSettings(2, position);
                        else
                            setSoundWithPermission(2, position);
                    }
                    break;

                case 3:
                    // alarm
                    if (alarmEnabled)
                    {
                        if (!canWriteSettings())
                            requestWriteSettings(3, position);
                        else
                            setSoundWithPermission(3, position);
                    }
                    break;

                // The lookup does not start here. Storing the item and showing the progress dialog
                // makes onPrepareDialog start the fitting lookup task.
                case 6:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(MSG_PROGRESS);
                        }
                    }
                    break;

                // A null listeningTo means an error toast was already shown, so no share sheet
                // opens. An empty share text is replaced by a sentence built from the app name.
                case 4:
                    if (shareEnabled)
                    {
                        String listeningTo = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                listeningTo = getShareText(audioItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            else
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                        if (listeningTo != null)
                        {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads the item and plays it when done. The play intent is wrapped in a
                // PendingIntent that the cache service fires later, so it carries everything the
                // playback service needs to rebuild the context: track index, player type,
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // playlist file.
                case 11:
                    // Download the item and play it when done
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh IdGenerator code. PendingIntents
                            // that differ only in their extras would otherwise be treated as the
                            // same one, and a second download could reuse the first one's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio125392_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                            Intent loadIntent = Radio125392_PlaylistManager.createLoadIntent(this,
                                "Radio125392_playlist.json");
                            playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent means the play request cannot be created, so
                            // the download is not started and the menu event counts as handled.
                            if (autoplayIntent == null)
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly. Otherwise the DOWNLOAD
                            // intent starts the service with the same URI and autoplay data as
                            // extras.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            else
                            {
                                intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // The same downloadable and not-live check as the previous group, but the item is
                // only queued, and the intent sets AUTOPLAY to false.
                case 12:
                    // Download the item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(audioItem.uri);
                            else
                            {
                                intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback for it.
                case 13:
                    // Cancel a download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Both groups simply play the selected row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing. Other rows are ignored silently.
                case 16:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Send a pause intent
                        intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Send a stop intent
                        intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stops playback if the row is the one playing, and resets the row's cache item
                // value to 0 in either case. The adapter is refreshed only when something actually
                // changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemValue(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // A bound cache service deletes the file directly. Otherwise a DELETE intent for
                // the item's URI is sent to the service.
                case 19:
                    // Delete the cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCache(audioItem.uri);
                            else
                            {
                                intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first, so that the layout views exist for the look-ups below.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Override default custom app title
        setToolbarTitle(R.string.Radio125392_activity_title);

        // Show the buttons panel in the toolbar
        ViewStub buttonPanelStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout, so later findViewById calls can reach
        // the controls bar under that id.
        if (buttonPanelStub != null)
        {
            buttonPanelStub.setLayoutResource(R.layout.radio_controls);
            buttonPanelStub.setInflatedId(View.NO_ID);
            if (buttonPanelStub.inflate() == null)
                // Could not inflate the play controls
                buttonPanelStub.setVisibility(View.GONE);
        }
        // Each button is looked up only when not yet cached and wired to onClick only when found,
        // so a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view is required. Unlike the buttons, it is used without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Fills the name id used for fallback share text, once per instance.
        if (themeColor == -1)
            themeColor = AppInfo.getNameId(this);

        boolean restoringTrackInfo;
        // Restores the track info state. restoringTrackInfo becomes true when the dialog was
        // showing or a lookup was pending, which later stops onCreate from forcing a
        // stale-playlist reload.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // An index from the launching intent is played once both the playlist and the service
            // are ready. -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // Get the playlist
        if (!Radio125392_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist goes through the manager service. A fixed one is built right
            // here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio125392_track_types,
                R.array.Radio125392_track_files);
            if (playlistExpandable)
            {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is being restored
                // the age limit passed is 0.
                refreshNeeded = true;
                // Load the saved playlist; it is reloaded if more than a day old unless
                // the track info dialog is being restored
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The fixed case never uses the manager. The playlist is built synchronously with
                // the same folder and modes as expandPlaylist and shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125392/radio_playlist_505860_260045_125392";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Radio125392_track_files,
                    R.array.Radio125392_track_titles,
                    R.array.Radio125392_track_descriptions,
                    R.array.Radio125392_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch works out whether the list is expandable.
            // A recreated activity keeps the saved value. An expansion in progress restarts the
            // spinner.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio125392_track_types,
                        R.array.Radio125392_track_files);

            if (Radio125392_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad if this is a free app.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Passes the ad container to AdManager when the screen is created. onDelayedAdLoad passes
        // it again later.
        AdManager.loadContentAd(this, adLayout);

        // The display rotation is recorded once at creation.
        Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null)
            displayRotation = currentDisplay.getRotation();

        // -1 selects the toolbar theme's own text colour until a swatch colour arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id)
        {
            // The inflated view is kept in a field because onPrepareDialog fills its texts and
            // onSaveInstanceState reads its scroll position. Both closing paths clear
            // showingTrackInfo.
            case MSG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater
                    .inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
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

            // The cancel listener acts only while a lookup task exists. It also removes the
            // dialog, so the next showDialog builds a new one and onPrepareDialog starts a new
            // lookup.
            case MSG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog
                    .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(MSG_PROGRESS);
                            }
                        }
                    }
                    );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned to the action bar with its icon or removed from the menu
        // completely.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            // Remove the refresh menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and the menu that this method has already
        // inflated.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // AdManager gets the same ad container again after the base class's delayed load.
        super.onDelayedAdLoad();

        // Reload the ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any lookup, so that a late result does not show a dialog on a destroyed
        // activity, and drops the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Cases that set handled return true directly. The rest, including both shuffle cases, are
        // passed to the superclass afterwards.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // The three repeat choices act only when a playlist exists, and they pass no
                    // status message, so no toast appears.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle mode is applied even without a playlist, because setPlaylistMode
                // also writes the preference and the service's list.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The scroll position and player state are saved before the rebuild, so that the list
            // can scroll back after the new playlist arrives.
            case R.id.refresh:
            {
                // Save state so it can be restored
                savePlaybackState();

                // Ask the playlist manager to rebuild the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.share:
                // Precedence: the service's now-playing text, unless it is the no_track
                // placeholder, followed by the stream URI for remote items. Failing that, this
                // playlist's current item through getShareText. Failing that, the app name.
                String listeningTo = "";
                // While the service has a track, its now-playing text is shared, unless that text is
                // the "no track" placeholder. The stream URI is added for remote items.
                if (audioService != null
                    && audioService.hasTrack())
                {
                    String n = audioService.getNowPlayingText();
                    if (n != null && n.length() > 0
                        && !n.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, n);

                    // If it's an Internet stream, add its address
                    AudioItem audioItem =
                        audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null
                    && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = getShareText(audioItem);
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            // Stop sends its intent only while the service is known, but the menu event always
            // counts as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    // Send a stop intent
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position and player state whenever the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // MSG_TRACK_INFO fills the dialog from the track fields. MSG_PROGRESS starts the matching
        // lookup task, and the dialog shows a spinner until that task calls back.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case MSG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        String theTitle = trackTitle != null
                            && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title);
                        tv.setText(theTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each follow one rule: a
                    // non-empty value shows its heading, divider and text, and an empty value
                    // hides all three.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that can be long, so the saved scroll
                    // offset is restored here.
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so that the scroll runs after the view has laid out its
                                // new text. An immediate scrollTo could be clamped against the old
                                // content height.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case MSG_PROGRESS:
            {
                // Start the task that gets the track information
                final AudioItem audioItem = pendingTrackInfoItem;
                // The item decides the lookup. Live streams go to StreamInfoTask, assets to
                // AssetInfoTask and other files to FileInfoTask. Each task reports through a
                // listener that ends in showTrackInfo or the helper callback.
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream URI different from the last compared one is fetched over the
                        // network. The same URI shows the dialog at once with empty stream info.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.TrackLoadListener listener =
                                new StreamInfoTask.TrackLoadListener()
                            {
                                @Override
                                public void onShoutcastInfo(
                                    ShoutcastInfo info)
                                {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    // Asset and file lookups report through the same helper callback, which
                    // receives this activity and the item.
                    TrackInfoCallback listener = new Radio125392TrackInfoCallback(this, audioItem);

                    // Assets are opened relative to the playlist folder. For example, URI "a.mp3"
                    // in folder "F" opens "F/a.mp3". An empty or null folder uses the URI as
                    // given.
                    if (audioItem.isAsset())
                    {
                        // Get asset info
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String audioItemAsset = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder
                                : "Radio125392/radio_playlist_505860_260045_125392";
                            if (audioFolder != null && !"".equals(audioFolder))
                                audioItemAsset = audioFolder + "/" + audioItemAsset;
                            AssetFileDescriptor assetFileDescriptor =
                                getAssets().openFd(audioItemAsset);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        }
                        catch (IOException iox)
                        {
                            // On failure the lookup state is cleared, and the progress dialog is
                            // removed in a posted runnable. The post is needed because this code
                            // is still preparing that same dialog.
                            iox.printStackTrace();
                            trackInfoTask = null;    // The task failed to run
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(MSG_PROGRESS);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Get information about a file
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no pending item (for example after recreation) there is nothing to fetch,
                // so the progress dialog is closed and a toast says so.
                if (handler != null)
                {
                    // A posted runnable handles the case where there is no pending item.
                    handler.post(new Radio125392UnableToastRunnable(this));
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the storage requests from setSoundWithPermission. They map
        // to the RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm). The pending
        // action is always cleared afterwards, whether or not permission was granted.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, 1); // "1" = ringtone
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, 2); // "2" = notification sound
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, 4); // "4" = alarm sound
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are checked again on return. EXPANDED triggers a new
        // expansion, and SAVED reloads the file if it is more than a day old.
        super.onRestart();

        if (playlistExpandable)
        {
            // Refreshes ads on return, but only for expandable playlists.
            AdManager.refresh();

            // Get the playlist manager's status and reload the playlist if necessary
            PlaylistStatus status = Radio125392_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist if it is more than 1 day old
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is keeping state, then defers to the superclass for
        // the object itself.
        configRetained = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves everything onCreate reads back: the pending lookup item, dialog state and texts,
        // spinner and refresh flags, expandability and the status text.
        super.onSaveInstanceState(outState);

        AudioItem audioItem = pendingTrackInfoItem;
        if (audioItem != null)
            outState.putParcelable("GettingTrackInfo", audioItem);

        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is open. Otherwise the bundle has no
        // offset, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the playback service with the START action and player type 3. The two flags
        // prevent a second bind while one is already live or pending.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // Bind to the audio service
            Intent intentBind = new Intent("com.dorvano.the.nature.healing.audio.action.START",
                null, this, AudioService.class);

            // Pass the player type to the service
            intentBind.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

            bindService(intentBind, playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (!cacheBound)
        {
            // The cache service is bound with a plain intent. Its connection callback then selects
            // this screen's caches.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receivers
        if (audioServiceReceiver == null)
        {
            // Receives playback state, position, track, now-playing text and error broadcasts.
            // AudioServiceReceiver drops them all while the service plays another screen's
            // playlist.
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Ringtone success and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // The manager's load, not-loaded, saved, expanded and error results. Only this
            // screen's manager prefix is listened to.
            IntentFilter filter = new IntentFilter(
                "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(
                    playlistReceiver, filter);
        }

        // Redraws the controls in case the service reference survived from an earlier start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable)
        {
            if (!Radio125392_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The task is cancelled before the cache service is unbound, because its background loop
        // reads that service.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The connection flags are reset with the unbind, so that the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Each receiver is unregistered and set to null, which lets onStart register a fresh one.
        if (audioServiceReceiver != null)
        {
            broadcastManager
                .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager
                .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager
                .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again after restart. A null trackTitleView also makes
        // refreshPlaybackUi write the now-playing text again.
        trackTitleView = null;
        seekBar = null;

        // Collapses any visible spinner and forgets pending spinner requests.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int theContentColor,
                                        final int primaryTextColor)
    {
        // Push the new color to the controls bar and toolbar
        if (theContentColor != -1)
        {
            // Only a real swatch colour, anything other than -1, is stored and painted on the
            // controls bar. The text colour is applied in either case.
            swatchColor = theContentColor;
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null)
                buttonBar.setBackgroundColor(swatchColor);
        }
        // -1 here makes applyToolbarColor fall back to the toolbar theme's text colour.
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the activity's content view
     */
    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout for this screen.
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTime(final String timeString)
    {
        // The time view is looked up on first use. The text is dropped silently while the layout
        // has no such view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Applies the given shuffle mode and saves it in the preferences
     * @param shuffleMode the new mode
     * @param status the message to show, or null
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status)
    {
        // The mode is written to this screen's playlist, the service's playlist when one exists,
        // and the preferences, so that it survives without a service. commit writes synchronously.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Applies the given repeat mode and saves it in the preferences
     * @param repeatMode the new mode
     * @param status the message to show, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
    {
        // Unlike shuffle, the repeat mode goes to the service through its own setter, then to this
        // playlist and the preferences.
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

        // Notify the user
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Sets the given track as a sound once storage permission is available,
     *  asking for the permission first if needed
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param itemPosition the index of the track
     */
    private void setSoundWithPermission(final int requestCode, final int itemPosition)
    {
        // The action and track are recorded first, so that the asynchronous permission result can
        // resume them. Without storage permission the user sees either a rationale dialog or the
        // system prompt, and the request code 1, 2 or 3 comes back in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;

        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            hasPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending field is read here, not the parameter, because this
                                // listener runs later when the dialog button is pressed.
                                ActivityCompat.requestPermissions(
                                    Radio125392.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    onClickListener,
                    onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }

        // With storage permission already granted, codes 1, 2 and 3 map straight to the
        // RingtoneManager types and the pending state is cleared.
        if (hasPermission)
        {
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Launch the service to set the given track as a ringtone, notification
     *  sound, or alarm sound
     * @param trackIndex the index of the track to set
     * @param soundType the RingtoneManager sound type
     */
    private void startSetRingtoneService(final int trackIndex, final int soundType)
    {
        // Sounds need mounted external storage. Without it the toast names the sound type from
        // getSoundTypeName.
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
        if (sdCardAvailable)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast, not an exception.
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams can't be used as sounds
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Live streams are refused. A ringtone also needs telephony, while
                        // notification and alarm sounds work on any device. The service gets the
                        // item, the playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(this,
                            SetRingtoneService.class);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the track title
     * @param theTitle the title to set
     */
    private void setTrackTitle(final String theTitle)
    {
        // The status is recorded even when the title view is missing, so that it can be saved and
        // shown later.
        statusText = theTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(theTitle);
    }

    /**
     * Asks the manager to load the saved JSON playlist with a maximum age in milliseconds. The
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.LOAD",
            null, // uri
            this, // context
            Radio125392_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
            "Radio125392_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Show the playlist in the list view, restore the saved scroll position
     *  and start any pending auto-play
     */
    private void refreshPlaylistView()
    {
        // The adapter is created once, with this activity as all three listeners. Later playlists
        // are swapped into the existing adapter.
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_radio125392);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row index that savePlaybackState stored under "listIndex". The default is
        // row 0.
        if (prefs != null)
        {
            final String listIndexName = "listIndex";
            int savedTop = prefs.getInt(listIndexName, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedTop);
        }

        // Activities can be recreated without destroying the service, so
        // initiate auto-start here if necessary
        if (playlist != null
            && audioService != null)
        {
            // The requested track plays only if the service is stopped, or paused on a different
            // playlist. For example, a service paused on this same list keeps its paused track,
            // and the request is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean matchingPlaylist = playlist
                    .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play, playOnLoad is left untouched.
                if (!playOnLoad)
                    return;
                boolean matchingPlaylist = playlist
                    .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !matchingPlaylist))
                {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125392 radio)
    {
        // Helper classes that report track info call these static methods.
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio125392 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125392 radio)
    {
        radio.removeDialog(MSG_TRACK_INFO);
    }

    /**
     * Show the track information dialog for the given item
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo currentInfo)
    {
        // The lookup state is cleared at once. The dialog work is posted to the handler, so it
        // runs on the main thread even when the listener was called from a task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(MSG_PROGRESS);
                    // empty() is compared by reference. Only real stream info fills the status
                    // section.
                    if (currentInfo != null
                        && currentInfo != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Rain" and stream name "Station" give "Rain", a
                        // blank line, then "Station". An empty stream name leaves the item title
                        // alone.
                        trackTitle = (currentInfo.getName().length() > 0)
                            ? audioItem.title
                            + nl + nl + currentInfo.getName()
                            : audioItem.title;
                        // Builds one line each for online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined with the platform
                        // line separator.
                        String shoutCastStatus =
                            getString(currentInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                    currentInfo.currentListeners,
                                    currentInfo.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                    currentInfo.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                    currentInfo.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                    currentInfo.bitrate);
                        trackShoutcast = shoutCastStatus;
                    }
                    else
                    {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    // The artist, album and year sections are always emptied, so onPrepareDialog
                    // hides them. Only the item's own description is shown.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    // Each new dialog starts at the top instead of at an offset left from a
                    // previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MSG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void showToast(final String status)
    {
        if (status != null && status.length() > 0)
        {
            // The toast is created on first use and its text replaced on later calls.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Show a dialog to obtain write settings permission
     * @param requestCode used to set the sound when permission is granted
     * @param itemPosition the index of the track
     */
    private void requestWriteSettings(final int requestCode, final int itemPosition)
    {
        // Records the pending action, then offers the system write-settings screen for this
        // package. Request code 50 brings the result back through onActivityResult, and refusing
        // or cancelling clears the pending state.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent requestPermission = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestPermission.setData(Uri.parse(
                            "package:com.dorvano.the.nature.healing"));
                        startActivityForResult(requestPermission, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            onClickListener,
            onCancelListener);
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument.
     * Cancelling the dialog calls the separate cancel listener.
     */
    private void showConfirmDialog(String messageString,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageString)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Moves the playlist's current index, then reads the item from the adapter. Playback starts
     * only when both the item and the bound service exist. The play intent is reused for binding
     * when no binding is live yet.
     */
    private void playTrack(final int which)
    {
        // Set the played item
        if (playlist != null)
            playlist.setCurrentIndex(which);

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)
            adapter.getItem(which) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Send a play intent with the index of the selected item
            Intent intent = new Intent(
                audioService.getPlayAction(), // action
                null, // uri
                this, // Activity context
                audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", which);
            startService(intent);

            // Reset the title view so the new title is shown
            trackTitleView = null;
            // Update the UI after the audio service has started playback
            if (!serviceBound)
            {
                serviceStarting = true;
                // Binding with the play intent sets serviceStarting, so that onStart does not
                // start another bind. The connection callback then refreshes the UI.
                bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resourceId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    private boolean isNewHtml(String url)
    {
        // A null URL never counts as new, so it never starts a stream fetch.
        return url != null && !url.equals(lastFetchedHtml);
    }

    private boolean isCurrentPlaylist()
    {
        // True only when both objects exist and the service's playlist is the same list as this
        // one by isSameAs. Most UI updates are gated on this.
        boolean matchingPlaylist =
            audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
        return matchingPlaylist;
    }

    /**
     * Keep the service's play position when the playlist is replaced, and hand
     *  the new playlist to the service
     * @param newPlaylist the new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign newPlaylist to playlist before calling, so the matches test compares
        // the service list with the new one. A service list that neither matches nor isSameAs the
        // new list belongs to other playback and is left alone.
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
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched for in the new list, first by item
                    // and then by URI. -1 leaves the new list's index unchanged.
                    int preferredTrackIndex = servicePlaylist.getCurrentIndex();
                    if (preferredTrackIndex == -1
                        || !AudioItem.areSame(
                        servicePlaylist.getItem(preferredTrackIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            preferredTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (preferredTrackIndex == -1)
                                preferredTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            preferredTrackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(preferredTrackIndex))
                        newPlaylist.setCurrentIndex(preferredTrackIndex);
                }
                // The new list takes over the service's current playback state before it replaces
                // the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refresh the title, time display and play buttons depending on the state of playback
     */
    private void refreshPlaybackUi()
    {
        // Works only while the service plays this list. The title is written only when
        // trackTitleView is null, the time always, and the progress loop starts only while
        // playing.
        if (audioService != null && isCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Show the current time
                int currentPosition = audioService.getPosition();
                setCurrentTime(currentPosition != -1
                    ? TimeFormatter.format(currentPosition)
                    : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setCurrentTime("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows either the play or the pause button
     * @param doEnablePause true to show the pause button, false to show the play button
     */
    private void updatePlayButtons(boolean doEnablePause)
    {
        // The pause button is shown only when playback is active and belongs to this playlist, so
        // another screen's playback leaves the play button visible here.
        boolean enablePause = doEnablePause && isCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (enablePause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (enablePause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view to show the spinner. Without the item yet, it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            // Start the spinner once the menu item exists
            progressWhenReady = true;
    }

    private void stopRefreshSpinner()
    {
        // Clears any pending request even when there is no item to collapse.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Stores the current playlist in the manager's static slot before sending SAVE, which writes
     * it under the same JSON file name used for loading.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.dorvano.the.nature.healing.Radio125392.PlaylistManager.action.SAVE", // action
            null, // uri
            this, // Activity context
            Radio125392_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
            "Radio125392_playlist.json");
        Radio125392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 for NO_POSITION. With a playlist it also stores
     * the player state name and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Save the playlist state
                    if (playlist != null)
                    {
                        final String playerStateName = "playerState";
                        final String currentTrackName = "currentTrack";
                        editor.putString(playerStateName, playlist.playerState.name());
                        editor.putInt(currentTrackName, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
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
     * Ignores every broadcast while the service plays another playlist, so that one screen's
     * controls do not show another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
            {
                // This activity's playlist is not the one being played
                return;
            }

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent
                    .getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                int playerType = intent
                    .getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant. A missing or
                // unknown name throws.
                AudioService.PlaybackState playerState =
                    AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState)
                {
                    // Preparing shows the upcoming track's text and the pause button, stops any
                    // blink, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and shows the play button. The title is blanked
                    // unless it already holds the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            // Position the seek bar to the beginning
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress loop through refreshPlaybackUi and stops the
                    // blink with the time made visible again.
                    case Playing:
                        // Stop the blinking animation
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the frozen time display.
                    case Paused:
                        // Start the blinking animation
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change refreshes the rows, so that the playing row's indicator
                // follows the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra updates the seek bar when there is one, and the time
                // text in both branches. A missing extra counts as 0.
                if (seekBar != null)
                {
                    // Update the position and the time display
                    int seekPosition = intent
                        .getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
                else
                {
                    // Just update the time display
                    int seekPosition = intent
                        .getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent
                    .getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // stopped is blanked, unless the title already shows no_track.
                if (nowPlayingText == null
                    || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState()
                    == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action))
            {
                String newStatus = intent.getStringExtra(
                    "com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                // Error messages replace the track title. A broadcast without a message changes
                // nothing.
                if (newStatus != null)
                {
                    setTrackTitle(newStatus);
                }
            }
        }
    }

    /**
     * Background task that updates the cache state of the playlist items
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be set before execute. The background loop reads the playlist and both services
         * through it.
         */
        Radio125392 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Boolean changed = Boolean.FALSE;
            if (activity.playlist != null
                && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    boolean matchingPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for "no current item" when the service plays
                    // another playlist, so no row matches it.
                    AudioItem currentItem = matchingPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount
                        && !isCancelled(); ++itemIndex)
                    {
                        AudioItem item =
                            activity.playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrent = item
                                .isSameAs(currentItem);
                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(path);
                                // An entry marked downloaded whose file is missing is unmarked.
                                // When caching is disabled, the file counts as missing even if it
                                // exists on disk.
                                if (cacheItem.downloaded)
                                {
                                    // Show cached state if the file exists
                                    boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService
                                        .getPath(cacheItem
                                            .path)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Show cached state if the file exists
                                    boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService
                                        .getPath(cacheItem
                                            .path)).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live are handed back to the download queue.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start the download of a queued item
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // If the item is no longer the current item, mark it as stopped
                                    if (!matchingPlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // row's state unchanged.
                            if (matchingPlaylist && isCurrent)
                            {
                                // Set the item's state to the current playback state
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Do nothing if stopped
                                    cacheState = null;
                                }
                                if (cacheState != null)
                                {
                                    activity.audioCacheService.setStatus(path, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only the file checks run. No playing state
                    // is touched.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount
                        && !isCancelled(); ++itemIndex)
                    {
                        AudioItem item =
                            activity.playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(path);
                                if (cacheItem.downloaded)
                                {
                                    // Show cached state if the file exists
                                    boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService
                                        .getPath(cacheItem
                                            .path)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Show cached state if the file exists
                                    boolean fileExists = cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.path != null
                                        && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService
                                        .getPath(cacheItem
                                            .path)).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            // true means at least one entry was changed and the rows should be redrawn.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread and only when the task was not cancelled. It redraws the
            // rows when the cache changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager service's results: a loaded or expanded playlist is installed and
     * synced, a missing saved playlist leads to an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, using the old list. It is true when
                // the service has no playlist or is playing this screen's list, which is the case
                // where the new list is handed to it below.
                boolean hasNewTrack = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists always get repeat OFF and inherit the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                    Radio125392_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the view refresh, so that the new list already carries the
                    // service's current index when the rows are drawn.
                    syncServicePlaylist(playlist);

                    // Refresh the view
                    refreshPlaylistView();

                    // Save the new playlist
                    savePlaylist();

                    if (hasNewTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blink the time display if the audio service is paused
                    if (audioService != null && isCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                // A cache check runs even when no playlist was delivered.
                cacheTask = new CacheStateTask();
                cacheTask.activity = Radio125392.this;
                cacheTask.execute();
            }
            else if ("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; expand it from the resources
                expandPlaylist();
            }
            else if ("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as the loaded case, except that the new list is not saved here,
                // because the expand request already asked the manager to save.
                boolean hasNewTrack = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Load the playlist, set the repeat and shuffle mode settings
                Playlist newPlaylist =
                    Radio125392_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (hasNewTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion is over, so the spinner stops whether or not a playlist arrived.
                stopRefreshSpinner();
                cacheTask = new CacheStateTask();
                cacheTask.activity = Radio125392.this;
                cacheTask.execute();
            }
            else if ("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing
            }
            else if ("com.dorvano.the.nature.healing.Radio125392.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent
                    .getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws. Only ERROR_EXPANDING acts, stopping the spinner that expandPlaylist
                    // started.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(status);
                    switch (errorType)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Cancel the spinner
                            stopRefreshSpinner();
                            break;
                        default:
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
            if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}

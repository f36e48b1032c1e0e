/*
 * Runs one radio station's playlist screen. It builds the track list from resource arrays, or has
 * the playlist manager service load, expand and save it. It binds to the audio playback service
 * and the audio cache service, and keeps the controls, title, time text and list rows in step with
 * them. onCreate either builds the playlist directly or starts a load; the manager's local
 * broadcasts then reach PlaylistManagerReceiver, which installs the new playlist, hands it to the
 * playback service, refreshes the list and runs CacheSyncTask. onStart binds both services and
 * registers the three receivers, and onStop undoes each step, so service fields and receivers are
 * live only between the two. Playback broadcasts drive the buttons, blinking time text and title,
 * while list taps and the menus become service intents, cache calls, ringtone requests behind a
 * permission flow, or track info dialogs fed by background lookup tasks.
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
import android.text.format.DateUtils;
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
 * Passing this activity three times to the PlaylistAdapter built in refreshPlaylistView routes row
 * taps to onItemClick and row context menus to onCreateItemContextMenu. The control buttons wired
 * in onCreate report to onClick.
 */
public class Radio125241 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the station name id has not been resolved yet. onCreate fills it from
     * AppInfo.getNameId, and both share paths pass it to AppInfo.getAppName for their fallback
     * text.
     */
    int stationIndex = -1;

	/**
	 * These request codes must keep the values 1, 2 and 3, because setSoundAfterPermission passes
	 * the sound type (RINGTONE, NOTIFICATION or ALARM, which are also 1, 2 and 3) as the
	 * permission request code. onRequestPermissionsResult then routes on it, so changing either
	 * set of numbers breaks the match.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult checks for it before resuming the pending sound request.
	 */
	private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

	/**
	 * The playlist manager reads and writes this file for load, save and expand, and the download
	 * autoplay path also names it in the pending load intent.
	 */
	private static final String PLAYLIST_FILENAME = "Radio125241_playlist.json";

	private static boolean defaultEnabled = true;

	/**
	 * Holds the sound type and row chosen in the context menu across the permission dialogs, the
	 * system settings screen and the permission result. -1 in either field means nothing is
	 * pending, and every outcome path resets both fields to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Nearly every path
	 * checks it for null, because the service may not be bound yet.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set by cacheConnection.onServiceConnected, not by the bindService call in onStart. onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;

	private boolean blinkVisible = false;

	/**
	 * When the playback service already holds an equal playlist, this field is replaced by the
	 * service's object, so both then share one instance and its current index.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheTask;
	private CacheSyncTask cacheSyncTask;

	private int accentColor = -0x20000001;
	private int accentColorAlt = accentColor;

	/**
	 * serviceBound turns true only on connection, while serviceBinding marks a bind already
	 * requested, so onStart does not bind twice while a connection is pending. onStop clears both
	 * only when the service was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Playlist expansion can take a while, so use a flag to let us know when we need
	// to start a progress spinner instead of a refresh icon once the menu is ready.

	private boolean progressPending;
	/**
	 * Keeps the refresh menu item in onCreateOptionsMenu. It is set when the track resources
	 * describe an expandable playlist, and it survives recreation through the saved state.
	 */
	private boolean refreshNeeded;
	private boolean configRetained;
	/**
	 * Gates the save in onStop and the reload or re-expand in onRestart; it is restored from the
	 * saved state when a load is still running during onCreate.
	 */
	private boolean playlistExpandable;

	// Compared against a stream URL before its info is requested again.

	volatile String lastCheckedUrl;

	// Receivers for broadcasts from the services.

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Used to implement the "track info" dialog.

	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The track info fields below are written to the saved state and read back in onCreate, so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitleView;
	private String statusText;
  	private TextView timeCurrentView;
	private SeekBar seekBar;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Built on the thread that constructs the activity, so runnables posted from lookup callbacks
	 * run there; showTrackInfo and the error paths in onPrepareDialog post their dialog work
	 * through it.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none. The first of
	 * audioConnection.onServiceConnected or refreshPlaylistView to find both a playlist and a
	 * service consumes it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	private PlayerType playerType = PlayerType.STREAM;

    private boolean notificationSoundEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean alarmSoundEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private int toolbarColor;

    /**
     * Once bound, it pulls the service out of the binder, syncs the UI, and then settles which
     * playlist object the activity and the service share before any pending autoplay is started.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder only holds a reference, so the get() below can yield null; the later
                // checks on audioService cover that.
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                updateNowPlayingUi();

				// A service paused on this screen's playlist restarts the blinking of the time
				// text, matching what the Paused broadcast does.
				if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

					if (blinker != null) {
						blinker.start();
					}
				}

                // Associate the current playlist with the service. Keep the service's playlist
                // if it's the same as ours; otherwise switch the service to the activity's playlist.

                if (playlist != null && audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty or missing service playlist takes this screen's list without auto
                    // start, so binding alone does not begin playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                        }

                    else if (playlist.isSameAs(servicePlaylist)) {

                            // Replace our playlist with the service's if they're the same. The service's
                            // playlist contains the most current state.

                            playlist = servicePlaylist;
                            // Player type 3 is the value this screen passes on every hand-over to
                            // the service and in every play intent.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // Pointing the adapter at the service's playlist object makes the rows
                            // show the service's live index and state.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                                }
                        }

					// Play the track specified in the intent, or the first track if autoplay is pending.

					if (autoPlayTrack >= 0) {
						// An explicit track index wins over autoPlayPending. Both are cleared so
						// that a later reconnect does not start the track again.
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
            public void onServiceDisconnected(ComponentName arg0)
            {
                serviceBound = false;
            }
        };

	/**
	 * Binding selects the shared cache file, merges this screen's own cache file into it, then
	 * checks every playlist entry against disk and player in CacheSyncTask.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				// The select call comes before the merge so that the merge goes into the selected
				// cache.
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeCache("Radio125241_cache.dat");
				// The cache entries are then checked against the files and the player.
				cacheSyncTask = new CacheSyncTask();
				// The task reads the playlist and both services through this field in
				// doInBackground, so it must be set before execute.
				cacheSyncTask.activity = Radio125241.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Clears cacheTask here, while the sync task reference itself is cancelled and
				// cleared in onStop.
				cacheBound = false;
				cacheTask = null;
			}
		};

	/**
	 * Each tick flips the time text between visible and invisible, giving a blink while paused.
	 * The Preparing, Stopped and Playing handlers stop it and force the view visible, so the text
	 * is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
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

	// Posts a runnable for itself.

	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself one second later only while the service reports playing, so it
			// stops by itself after a pause or stop. A position of -1 shows 0:00, and it posts on
			// the seek bar when one exists, otherwise on the time text view.
			if (audioService != null) {

				if (seekBar != null) {
					// Example: a position value of 65000 with a millisecond formatter would read
					// 1:05; the text comes from TimeFormatter.format either way, and only -1 is
					// special-cased.
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
						}

					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
						}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1 * DateUtils.SECOND_IN_MILLIS);
						}
					}

				else {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
						}

					else {
						setTimeText("0:00");
						}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1 * DateUtils.SECOND_IN_MILLIS);
						}
					}
				}
		}
	};

   	/**
   	 * Menu group ids. onContextItemSelected switches on the group id and reads the menu item id as
   	 * the playlist row index, so each group id must stay distinct.
   	 */
   	private static final int PLAY_TRACK = 14;
    private static final int PLAY_OPTIONS_MENU = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP = 17;
    private static final int SEEK_TO_BEGINNING = 18;

    private static final int TRACK_INFO = 6;

    private static final int DOWNLOAD_TRACK = 11;
    private static final int DOWNLOAD_TRACKS_OPTIONS_MENU = 12;
    private static final int UNDOWNLOAD_TRACK = 13;
    private static final int DELETE_TRACK = 19;

    /**
     * These four also serve as permission request codes in setSoundAfterPermission, which is why
     * they equal the REQUEST_CODE_WRITE_EXTERNAL_STORAGE constants 1 to 3.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

	@Override
    protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Radio125241_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases the activity type and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	@Override
	protected boolean isDetailActivity() {
	    return false;
	}

	@Override
	protected boolean isParentReachable() {
	    // Asks the shared checker whether the parent screen can be reached for the "material"
	    // style.
	    return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
	    return true;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    /**
     * Builds the share text for one item. A non-empty title gets a bracket of the non-empty album,
     * artist and year, and a remote item has its uri appended. Example: title "Song", no album,
     * artist "A" and year "1999" gives "Song (A, 1999)". With no title the uri alone is used. The
     * result is the text put into the listening_to string, including when the text is empty.
     */
    private String buildListeningText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean albumValid = (album != null && album.length() > 0);
				boolean artistValid = (artist != null && artist.length() > 0);
				boolean yearValid = (year != null && year.length() > 0);

				// The bracket starts with the album if present, otherwise the artist, otherwise
				// the year, and commas join only the later fields that are present.
				if (albumValid || artistValid || yearValid) {
					title += " (";

					if (albumValid) {
						title += album;

						if (artistValid) {
							title += ", " + artist;
							}

						if (yearValid) {
							title += ", " + year;
							}
						}

					else if (artistValid) {
						title += artist;

						if (yearValid) {
							title += ", " + year;
							}
						}

					else if (yearValid) {
						title += year;
						}

					title += ")";
					}

				// Remote items append their uri after a space; the length check only matters once
				// the title has content.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
						}

					title += item.uri;
					}

				text = title;
				}

			else {
				// An item with no title falls back to its uri even when it is remote, and stays
				// empty when the uri is null or empty.
				String path = item.uri;

				if (path != null && path.length() > 0) {
					text = item.uri;
					}
				}
			}

		return getString(R.string.listening_to, text);
		}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService; both
	 * branches leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing for now.
				}

			else
			if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
				// Nothing for now.
				}
		}
	}

	/**
	 * Turns playback service broadcasts into UI updates, but ignores them whenever the service
	 * holds a different playlist than this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
				}

			RecyclerView.Adapter adapter;

			if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
				final String audioState = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
				intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to be the exact name of a PlaybackState
				// constant; an unknown or missing name throws instead of reaching the default
				// case.
				switch (AudioService.PlaybackState.valueOf(audioState)) {

					case Preparing: {

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
							}

						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
							}

						if (seekBar != null) {
							seekBar.setProgress(0);
							}

						setTimeText("0:00");
						break;
						}

					// The seek bar is looked up again here because onStop clears the field.
					case Stopped: {

						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

						if (seekBar != null) {
							seekBar.setProgress(0);
							}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
							}

						// Don't overwrite track title if it's informational.

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The title is cleared unless it holds the no_track text; a null
							// statusText also leaves the title as it is.
							setTrackTitle("");
							}

						break;
						}

					// Pause leaves the time text blinking until another state handler stops the
					// blinker.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
							}

						break;
						}

					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
							}

						break;
						}

					default: {
						break;
						}
					}

				// Every state change redraws the rows so their play and pause markers follow the
				// service.
				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
					}
			}

            else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, so the time shows 0:00.
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

			else
			if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
				String playingText = nowPlayingText;

				// Empty text becomes the no_track message. When the service is stopped, a
				// non-empty title is cleared unless the current status is that message.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					playingText = getString(R.string.no_track);
					}

				else
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

						// Don't overwrite track title if it's informational.

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						playingText = "";
						}
					}

				setTrackTitle(playingText);
			}

			else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing for now.
			}

			else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
				// Error broadcasts without a message leave the title unchanged.
				final String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Handles the playlist manager's results: a loaded or expanded list replaces this screen's
	 * playlist, a failed load triggers an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the list this screen had until now.
				boolean replaceServicePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Loaded lists always get repeat OFF and take the shuffle mode from the current
				// playlist, the service, or SEQUENTIAL, in that order.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio125241_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries over the service's current track and player
					// state and hands the new list to the bound service, so it runs before the
					// view refresh reads the list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Writes the loaded list back through the manager, which also restamps the
					// file that the one-day age check in loadPlaylist measures.
					savePlaylist();

					// Gives the service this list again when it had none or held the list this
					// screen had until now.
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {

						if (blinker != null) {
							blinker.start();
						}
					}
				}
				// The cache sync runs even when no playlist arrived; with no playlist or no cache
				// service, doInBackground returns false and the rows are left alone.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio125241.this;
				cacheSyncTask.execute();
			}

			else if ("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the whole list and start without a saved position.

				expandPlaylist();
			}

			else if ("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean replaceServicePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio125241_PlaylistManager.getCurrentPlaylist();

				// The expanded list is not saved here because expandPlaylist already asks the
				// manager to save after expanding.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not a playlist came back, because expandPlaylist
				// started it.
				stopRefreshSpinner();
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Radio125241.this;
				cacheSyncTask.execute();
			}

			else if ("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing for now.
			}

			else if ("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Like the playback state, the STATUS extra must name a PlaylistStatus
					// constant or valueOf throws.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						// Only expansion errors stop the spinner, since only expandPlaylist starts
						// it.
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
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

	/**
	 * Background pass that brings each playlist track's cache record in line with the files on
	 * disk and with what the playback service is doing; a true result means records changed and
	 * the rows need a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		// From caller.

		Radio125241 activity;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs off the UI thread and reads the activity's playlist and service fields directly,
		 * checking isCancelled before each track so that onStop can end it early.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean cacheUpdated = false;

			if (activity.playlist != null && activity.cacheService != null) {
				Playlist playlist = activity.playlist;
				// With the data cache disabled, every record marked as downloaded is treated as
				// having lost its file.
				boolean dataCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Only when the service holds this same playlist does its current track count;
					// otherwise AudioItem.empty() stands in for the current track.
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = playlist.size();

					for (int i = 0; i < playlistSize; i++) {

						if (isCancelled()) {
							return cacheUpdated;
						}

						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String trackPath = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							// Tracks with no cache record skip the download checks but can still
							// receive a playing, streaming or paused status below.
							if (activity.cacheService.contains(trackPath)) {
								CacheItem item = activity.cacheService.getItem(trackPath);

								// A record marked downloaded loses that mark when the cache
								// is disabled, when it has no path, or when its file is gone.
								if (item.downloaded) {
									boolean dataFileMissing = true;

									if (dataCacheEnabled && activity.cacheService != null &&
											item.path != null && item.path.length() > 0) {

										String filename = activity.cacheService.getPath(item.path);

										if ((new File(filename)).exists()) {
											dataFileMissing = false;
										}
									}

									if (dataFileMissing) {
										activity.cacheService.setDownloaded(trackPath, false);
										cacheUpdated = true;
									}
								}

								else {
									CacheItem.CacheState state = item.state;

									// A record not yet marked downloaded but in the DOWNLOADED
									// state is marked downloaded when its file exists, and reset
									// to NONE otherwise. Either way the pass counts as a change.
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean dataFileMissing = true;

										if (dataCacheEnabled && activity.cacheService != null &&
												item.path != null && item.path.length() > 0) {

											String filename = activity.cacheService.getPath(item.path);

											if ((new File(filename)).exists()) {
												activity.cacheService.setDownloaded(trackPath, true);
												dataFileMissing = false;
											}
										}

										if (dataFileMissing) {
											activity.cacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
										}

										cacheUpdated = true;
									}
								}

								// The state comes from the record fetched before the updates
								// above. With auto download on, queued tracks are handed to the
								// download queue, but only downloadable, non-live ones.
								CacheItem.CacheState state = item.state;

								if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {

									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.queueDownload(track.uri);
									}
								}

								else
								if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {

									// A playing or streaming mark on any track that is not the
									// current track of the playlist the service holds becomes
									// STOPPED.
									if (!isPlayingPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// The current track takes its status from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and no change
							// otherwise.
							if (isPlayingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
									}

									else {
										activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
									}

									cacheUpdated = true;
								}

								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}

				else {

					// The service is not running; only check the downloaded files.

					int playlistSize = playlist.size();

					// Without a bound playback service, only the downloaded-file checks run, so
					// playing and streaming marks stay as stored.
					for (int i = 0; i < playlistSize; i++) {

						if (isCancelled()) {
							return cacheUpdated;
						}

						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String trackPath = track.uri;

							if (activity.cacheService.contains(trackPath)) {
								CacheItem item = activity.cacheService.getItem(trackPath);

								if (item.downloaded) {
									boolean dataFileMissing = true;

									if (dataCacheEnabled && activity.cacheService != null &&
											item.path != null && item.path.length() > 0) {

										String filename = activity.cacheService.getPath(item.path);

										if ((new File(filename)).exists()) {
											dataFileMissing = false;
										}
									}

									if (dataFileMissing) {
										activity.cacheService.setDownloaded(trackPath, false);
										cacheUpdated = true;
									}
								}

								else {
									CacheItem.CacheState state = item.state;

									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean dataFileMissing = true;

										if (dataCacheEnabled && activity.cacheService != null &&
												item.path != null && item.path.length() > 0) {

											String filename = activity.cacheService.getPath(item.path);

											if ((new File(filename)).exists()) {
												activity.cacheService.setDownloaded(trackPath, true);
												dataFileMissing = false;
											}
										}

										if (dataFileMissing) {
											activity.cacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
										}

										cacheUpdated = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed because AsyncTask's result type is Boolean.
			return new Boolean(cacheUpdated);
		}

		/**
		 * Redraws the rows on the UI thread only when the pass changed something and was not
		 * cancelled; the recycler view check covers a screen without the list.
		 */
		@Override
		protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled() && updated.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * Play, pause and stop go to the service as intents. Previous and next go through the service
     * only while it holds this screen's playlist, and otherwise move this screen's own index. The
     * shuffle and repeat indicators step through their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            // Play hands this screen's playlist to the service first, then starts it at the
            // playlist's current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio125241.this, audioService.getClass());
                    intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                            Radio125241.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio125241.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // When the service holds another playlist, previous only moves this screen's
                // current index and redraws the rows, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                        Radio125241.this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio125241.this, audioService.getClass());
                    startService(intent);
                }

                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode) {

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

                    default: {
                        break;
                    }
                }
            }
        }
    }

	/**
	 * The row index becomes the item id of each entry, and the group id picks the action, which
	 * onContextItemSelected decodes. Invalid indexes get no menu entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
			}

			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the ringtoneEnabled flag and a device that reports
			// phone hardware; the other sound entries only check their flags.
			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
				}

			if (notificationSoundEnabled) {
				menu.add(NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
				}

			if (alarmSoundEnabled) {
				menu.add(ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
				}

			if (shareEnabled) {
				menu.add(SHARE, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and treats the item id as the playlist row. Item id -1 and
	 * unknown groups fall through to the superclass, and handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			PendingIntent pendingIntent;
			Intent pendingLoadIntent;

			switch (groupId) {
				case PLAY_TRACK:
				case PLAY_OPTIONS_MENU: {
					playTrack(itemId);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}

				case TRACK_INFO: {
					if (playlist != null) {
						// The track info entry stores the row's item for the lookup, then shows
						// the progress dialog.
						AudioItem itemData = playlist.getItem(itemId);

						if (itemData != null) {
							itemData.type.isLiveStream();
							trackInfoItem = itemData;
							// Showing this dialog runs onPrepareDialog, which starts the lookup
							// for trackInfoItem, so the field must be set first.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				// Setting a sound needs two grants in turn: the system write-settings permission
				// checked here, then the storage permission inside setSoundAfterPermission.
				case RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(RINGTONE, itemId);
						}

						else {
							requestWriteSettings(RINGTONE, itemId);
						}
					}

					break;
				}

				case NOTIFICATION: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(NOTIFICATION, itemId);
						}

						else {
							requestWriteSettings(NOTIFICATION, itemId);
						}
					}

					break;
				}

				case ALARM: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(ALARM, itemId);
						}

						else {
							requestWriteSettings(ALARM, itemId);
						}
					}

					break;
				}

				case SHARE: {
					if (shareEnabled) {
						AudioItem currentItem = null;
						intent = null;

						if (playlist != null) {
							currentItem = playlist.getItem(itemId);

							if (currentItem != null) {
								// The share text for a row comes from buildListeningText, with the
								// app name used only when that text is empty.
								String metadata = buildListeningText(currentItem);

								if (metadata.length() == 0) {
									metadata =
										getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, metadata);
							}

							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}

						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							}
					}

					break;
				}

                // Downloads the row and plays it afterwards. A play intent for this row and
                // playlist, carrying a nested pending intent that reloads the playlist file, is
                // wrapped in a pending intent that the cache service fires when the download
                // completes.
                case DOWNLOAD_TRACK: {

                    if (playlist != null) {
                        AudioItem itemData = playlist.getItem(itemId);

                        if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {
                            // Two separate ids from IdGenerator keep the outer and the nested
                            // pending intents from matching each other or earlier ones, since
                            // pending intents with the same request code and intent are treated as
                            // the same.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;

                                // Queue download of this track; when it auto-plays, its playlist will
                                // be selected and the specified track will be played.

                                intent =
                                    new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null,
                                        Radio125241.this, AudioService.class);

                                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio125241_PlaylistManager.getActionPrefix());

                                String itemTitle = itemData.title;

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", itemTitle);
                                }

                                // The load intent lets the playback side reload this screen's
                                // playlist file before playing from it.
                                pendingLoadIntent =
                                    Radio125241_PlaylistManager.createLoadIntent(Radio125241.this, PLAYLIST_FILENAME);

                                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio125241.this, IdGenerator.next(),
                                    pendingLoadIntent, 0));

                            pendingIntent = PendingIntent.getService(Radio125241.this,
                                requestCode, intent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(itemData.uri, false, true, pendingIntent);
                                }

                                else {
                                    // Without a bound cache service, the download is started
                                    // through a DOWNLOAD intent that carries the same autoplay
                                    // pending intent.
                                    intent =
                                        new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", itemData.uri);
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }

                            else {

                                // This will be hard to miss during testing.

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
						}
					}

					break;
				}

                // Queues the row for download with no autoplay, falling back to a DOWNLOAD intent
                // with AUTOPLAY false when the cache service is not bound.
                case DOWNLOAD_TRACKS_OPTIONS_MENU: {

					if (playlist != null) {
						AudioItem itemData = playlist.getItem(itemId);

						if (itemData != null && itemData.isDownloadable() && !itemData.type.isLiveStream()) {

							if (cacheService != null) {
								cacheService.queueDownload(itemData.uri);
							}

							else {
								intent =
									new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", itemData.uri);
								intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
                }

				case UNDOWNLOAD_TRACK: {

					// Cancelling a download needs the bound cache service; without it this entry
					// has no effect.
					if (playlist != null && cacheService != null) {
						AudioItem itemData = playlist.getItem(itemId);

						if (itemData != null) {
							cacheService.cancelDownload(itemData.uri);
						}
					}

					break;
				}

                case SEEK_TO_BEGINNING: {

					// Both branches reset the cached value for the row's uri to 0 and redraw the
					// rows; stopping the service happens only in the first.
					if (audioService != null && playlist != null) {

						// Stopping the player only affects the service when this row is the
						// service's current track. Otherwise only the cache entry's value is reset to
						// 0.
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {

							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setItemValue(playlist.getUri(itemId), 0);
							}

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}

						else if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(itemId), 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}
					}

					break;
                }

                case PAUSE_TRACK: {
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds; any other row has no effect.
					if (audioService != null && playlist != null) {

						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {

							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent =
								new Intent(audioService.getPauseAction(), null,
									Radio125241.this, audioService.getClass());
							startService(intent);
						}
                	}

                    break;
                }

                case STOP: {

					if (audioService != null && playlist != null) {

						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {

							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent =
							new Intent(audioService.getStopAction(), null,
								Radio125241.this, audioService.getClass());
							startService(intent);
						}
                	}

                    break;
                }

				// Deletes the row's cached file directly when the cache service is bound,
				// otherwise through a DELETE intent to it.
				case DELETE_TRACK: {

					if (playlist != null) {
						AudioItem itemData = playlist.getItem(itemId);

						if (itemData != null) {

							if (cacheService != null) {
								cacheService.deleteCache(itemData.uri);
							}

							else {
								intent =
									new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", itemData.uri);
								startService(intent);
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

		return super.onContextItemSelected(item);
}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state name and current index, in this activity's private preferences.
	 * refreshPlaylistView reads listIndex back to restore the scroll.
	 */
	private void saveListPosition()
	{
		// Save list position.

		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putInt("listIndex", position);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the position is stored before the activity
					// goes on pausing or expanding.
					edit.commit();
				}
			}
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist, because the intent only
	 * carries the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.action.SAVE", null,
			this, Radio125241_PlaylistManager.class);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio125241_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved file if it is newer than the given age. onCreate passes 0
	 * while track info is being restored and one day otherwise. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.action.LOAD", null,
			this, Radio125241_PlaylistManager.class);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Collapsing the refresh action view ends the spinner, and the pending flag is cleared, so a
	 * later menu build will not restart it.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

		progressPending = false;
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is parked in
	 * progressPending until onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
			}

		else {
			progressPending = true;
			}
	}

	// Copies the service's current track into a newly loaded playlist before handing it to the service.

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's playlist no longer matches this screen's current playlist,
				// the new list must be the same as the service's for the index to be carried over;
				// any other service playlist returns early without a hand-over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is used when its item equals the service's current
					// item. Otherwise the new list is searched for that item, and then for its
					// uri, giving -1 when neither is found.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}

						else {
							index = -1;
						}
					}

					// An index that is not valid for the new list, such as -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied whenever the service has a playlist, even when the
				// index step was skipped.
				newPlaylist.playerState = audioService.getState();
			}

			// The new list goes to the service whenever it is bound, unless the early return above
			// was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
	// afresh.
	static void clearPendingTrackInfo(Radio125241 radio)
	{
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio125241 radio)
	{
		radio.trackInfoScrollY = 0;
	}

	static void removeTrackInfoDialog(Radio125241 radio)
	{
		radio.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Lookup callbacks may call this off the UI thread, so the dialog work is posted to uiHandler.
	 * The pending item and task are cleared first so that a saved state no longer restarts the
	 * lookup.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoItem = null;
		trackInfoTask = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Add stream metadata.

					String shoutcastInfoText = "";

					// Compares by reference with the empty result, which a failed lookup supplies;
					// only a real result adds stream details.
					if (info != null && info != ShoutcastInfo.empty()) {

						String endOfLine = System.getProperty("line.separator");
						String text;
						text = info.getName();

						if (text.length() > 0) {
							// Example: title "Morning" and stream name "Station" give "Morning",
							// two line separators, then "Station"; an empty name leaves the bare
							// title.
							trackInfoTitle = item.title + endOfLine + endOfLine + text;
							}

						else {
							trackInfoTitle = item.title;
							}

						// An online value of 0 reads as offline, and any other value reads as
						// online, followed by listener counts and bitrate on separate lines.
						text = getString((info.online == 0? R.string.metadata_status_offline : R.string.metadata_status_online));
						text += endOfLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						text += endOfLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						text += endOfLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						text += endOfLine + getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastInfoText = text;
						}

					else {
						trackInfoTitle = item.title;
						}

					// Stream does not carry album, artist or year data.
					trackInfoShoutcast = shoutcastInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear="";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on both this screen's playlist and the service's, and stores the mode
	 * name under PLAYLIST_MODE in the shared audio preferences. A null or empty toast text shows
	 * nothing.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * True only when the name is non-null and differs from lastCheckedUrl; onPrepareDialog uses it
	 * to decide whether a live stream needs a fresh lookup.
	 */
	private boolean isDifferentFromLast(String filename)
	{
		// Have we been here with the current track file before?

		if (filename != null && !filename.equals(lastCheckedUrl)) {
			return true;
		}

		else {
			return false;
		}
	}

	/**
	 * Remembers the sound request, then offers the system screen where the user can let this
	 * package change settings; onActivityResult resumes the request when that screen closes.
	 */
	private void requestWriteSettings(int soundType, int itemId)
	{
		pendingPermissionType = soundType;
		pendingPermissionPosition = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
							startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// Declining or cancelling drops the pending request, so
							// onActivityResult has nothing to resume.
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;

							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
				}
			}
		);
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
	 * several toasts.
	 */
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
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String description,
		DialogInterface.OnClickListener clickListener,

		DialogInterface.OnCancelListener cancelListener)
	{
		(new android.support.v7.app.AlertDialog.Builder(this))
			.setMessage(description)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Applies an accent color to the play, pause and stop images and to the title and time texts.
	 * -1 means the color is taken from the toolbar theme's text color.
	 */
	private void applyToolbarColor(int newAccentColor)
	{
		if (newAccentColor == -1) {

			// -1 means take the accent color from the toolbar theme.

			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			// When the theme attribute does not resolve, accentColor keeps its previous value.
			if (themeId != 0) {
				newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
				accentColor = newAccentColor;
			}
			}

		else {
			accentColor = newAccentColor;
		}

		// The alternate color starts equal to the accent and is then taken from the toolbar theme
		// when that resolves.
		accentColorAlt = accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), accentColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);

		if (text != null) {
			text.setTextColor(accentColor);
		}

		text = (TextView)findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(accentColor);
		}

		image = (ImageView)findViewById(R.id.stop);

		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row, a non-live item, and
	 * phone hardware for ringtones. Only then does it send the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService; each failed check shows its own toast.
	 */
	private void setAsSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				// An invalid position leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

			if (item != null) {
				if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
							Toast.LENGTH_LONG).show();
						}

				else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
					// Ringtones need phone hardware; notification and alarm sounds do not.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					}

				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					}
				}

			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				}
			}

		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request, then either asks for storage permission, with the type doubling as the
	 * request code, or sets the sound at once when permission is already granted.
	 */
	private void setSoundAfterPermission(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPermissionPosition = position;

		// When the user has already refused once, a rationale dialog comes first; otherwise the
		// system request is made directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Uses the stored pending type as the request code, so
									// onRequestPermissionsResult maps it back to ringtone,
									// notification or alarm.
									ActivityCompat.requestPermissions(Radio125241.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingPermissionType = -1;
									pendingPermissionPosition = -1;

									break;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionPosition = -1;
						}
					}
				);
			}

			else {
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}

		else {
			// Maps this screen's sound type to the RingtoneManager type. Example: NOTIFICATION,
			// which is 2, becomes TYPE_NOTIFICATION for the stored row.
			switch (type) {
				case RINGTONE: {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION: {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM: {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			// Only the granted path clears the pending fields here; the request paths leave them
			// for the result callback.
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Request codes 1 to 3 come from setSoundAfterPermission. A granted first result sets the
	 * sound for the stored row, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_RINGTONE: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_SET_ALARM: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, granted or not, including codes
		// handled by the superclass.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * On return from the write-settings screen, a still pending request re-enters
	 * setSoundAfterPermission, which may go on to ask for storage permission; without the grant
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
					setSoundAfterPermission(pendingPermissionType, pendingPermissionPosition);
				}
			}

			else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a RingtoneManager type into the label used in error toasts.
	 */
	private String getSoundLabel(int type)
	{
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
				}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
				}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}

			default: {
				// Only the three RingtoneManager types are accepted; the callers pass these types,
				// and any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
				}
		}

		return getString(resId);
	}

	/**
	 * Moves this screen's playlist to the row, hands it to the service and sends a play intent for
	 * that index. It binds first when not bound, since a connection is needed for UI updates.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
			}

		AudioItem item = null;
		// The item comes from the adapter, so without an adapter nothing is played even though the
		// index has moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
			}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent =
				new Intent(audioService.getPlayAction(), null,
					Radio125241.this, audioService.getClass());

			intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateNowPlayingUi write the new now-playing
			// text, since it only sets the title when this field is null.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}

			else {
				updateNowPlayingUi();
				}
			}
	}

	/**
	 * Looks the view up lazily because onStop and the layout inflation order can leave the field
	 * null.
	 */
	private void setTimeText(String text)
    {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
			}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
			}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view is missing, so the Stopped and now-playing
		// handlers can tell whether the title shows the no_track message, and it is saved across
		// recreation.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
			}
	}

	/**
	 * Seeds the manager's current playlist with an empty list carrying this screen's folder, modes
	 * and id. The manager receives the four track resource arrays and the file name, expands them,
	 * saves the result and broadcasts PLAYLIST_EXPANDED, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		// Expand the whole list and write it to the playlist file.

		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio125241_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);

		expander.folder = "Radio125241/radio_playlist_505860_260045_125241";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id here and in onCreate, so lists built either way
		// carry the same id.
		expander.id = getClass().getName();
		Radio125241_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio125241_track_files);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio125241_track_titles);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio125241_track_descriptions);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio125241_track_types);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);

		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and only has its playlist swapped later, which keeps the
			// list's scroll state.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio125241));
		}

		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Restores the scroll row saved by saveListPosition, or the top when none was saved.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {

			// Play the track specified in the intent, or the first track if autoplay is pending.

			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so it does not interrupt playback already going on.
				if (audioService.isStopped() || (audioService.isPaused() &&
						!isPlayingPlaylist)) {

					playTrack(autoPlayTrack);
					}

				// The requested track is cleared whether or not it was played.
				autoPlayTrack = -1;
				}

			else if (autoPlayPending) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() &&
						!isPlayingPlaylist)) {

					playTrack(0);
					}
				}

			else {
				// With neither autoplay request, the method ends here and autoPlayPending is left
				// as it is.
				return;
				}

			autoPlayPending = false;
		}
	}

	/**
	 * The pause button shows only while playing and while the service holds this screen's
	 * playlist; in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingPlaylist = false;

		if (isPlaying && isPlayingPlaylist()) {
			isPlayingPlaylist = true;
			}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
				}

			else {
				playButton.setVisibility(View.VISIBLE);
				}
			}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
				}

			else {
				pauseButton.setVisibility(View.GONE);
				}
			}
	}

	/**
	 * Falls back from this screen's playlist to the service's mode and then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
				}

			else if (audioService != null) {
				mode = audioService.getShuffleMode();
				}

			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
		}

		return mode;
	}

	private SharedPreferences getAudioPreferences()
	{
		// Preferences file for the shuffle and repeat modes.
		return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", MODE_PRIVATE);
			}

	/**
	 * True when the service holds a playlist equal to this screen's, whether or not it is actually
	 * playing.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist())) {
			return true;
			}

		else {
			return false;
			}
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
			}

		else {
			return true;
			}
	}

	private boolean hasPhoneHardware()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as phone hardware; only a reported PHONE_TYPE_NONE
		// yields false.
		if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
			}

		return false;
	}

	/**
	 * Does nothing unless the service holds this screen's playlist. The title is written only when
	 * the cached title view is null, the time shows the position or 0:00, and positionUpdater
	 * starts ticking one second later while playing.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
					}

				int seekPosition = audioService.getPosition();

				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
					}

				else {
					setTimeText("0:00");
					}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(positionUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
						}
				}

			else {
				setTimeText("0:00");
				}

			// The buttons are updated even when the service has no track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Sets up the controls and list, restores the saved track info and menu flags, then either
	 * builds the playlist directly or starts a load. A load already running is left alone, and
	 * only the spinner and flags are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The same local broadcast manager registers and unregisters all three receivers in
		// onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		AudioItem item = null;

		setToolbarTitle(R.string.Radio125241_activity_title);

		// Define the playback controls that we inflate into the spot reserved in content view.

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			// The controls are inflated into the stub before the buttons are looked up, since the
			// buttons live in that layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();

			if (musicControls == null) {
				stub.setVisibility(View.GONE);
				}
			}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
			}

		if (playButton != null) {
			playButton.setOnClickListener(this);
			}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
			}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
			}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
			}

		// Restore ourselves here, before the list is loaded or expanded.

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row heights do not change the list's size, so the view can skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = AppInfo.getNameId(this);
			}

		boolean createPlaylistObject = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restored under the same key that onSaveInstanceState writes.
			lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
			item = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoItem = item;

			if (item != null) {
				// A lookup that was pending when the activity was destroyed forces a fresh load
				// with a maximum age of 0.
				createPlaylistObject = true;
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

			// These flags may have been set while a cached playlist was loading.

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Restores whether the refresh action is shown and whether a spinner was waiting for
			// the menu.
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent intent2 = getIntent();

		if (intent2 != null) {
			// -1 when the launching intent asks for no track.
			autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
			intent2.getBooleanExtra("fromNotification", false);
			}

		// Only an explicit track index can trigger autoplay from here, because the pending flag
		// starts false.
		autoPlayPending = false;

		// While the manager is still loading, a new load is not started and the coming broadcast
		// supplies the playlist.
		boolean playlistLoading = Radio125241_PlaylistManager.isLoading(this);

		if (!playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio125241_track_types,
				R.array.Radio125241_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// Force a reload when track info is being restored.

				long maxAgeMilliseconds;

				// Example: a restored track info dialog gives 0, so any saved file counts as too
				// old; otherwise a file up to one day old is accepted.
				if (showingTrackInfo || createPlaylistObject) {
					maxAgeMilliseconds = 0;
					}

				else {
					maxAgeMilliseconds = 1 * DateUtils.DAY_IN_MILLIS;
					}

				loadPlaylist(maxAgeMilliseconds);
				}

			else {

				// Build the playlist from the list resources.

				Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

				expander.folder = "Radio125241/radio_playlist_505860_260045_125241";

				// Lists that cannot be expanded are built from the four resource arrays right
				// away, with the same folder, modes and id that expandPlaylist uses.
				Playlist.PlaylistExpander builder = expander.addTracks(
					this,
					R.array.Radio125241_track_files,
					R.array.Radio125241_track_titles,
					R.array.Radio125241_track_descriptions,
					R.array.Radio125241_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
				}
			}

		else {
			if (savedInstanceState == null) {
				// A fresh start during a running load still needs the expandable flags, which
				// saved state would otherwise supply.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio125241_track_types,
						R.array.Radio125241_track_files);
				}

			// The spinner shows whenever the manager is expanding, even if this instance did not
			// start it.
			if (Radio125241_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
				}
			}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
			}

		// -1 takes the starting accent color from the toolbar theme.
		applyToolbarColor(-1);
		}

	/**
	 * Builds the two track info dialogs. Their contents are filled or their lookup started each
	 * time they are shown, in onPrepareDialog, rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)

				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing by OK or by cancel clears the flag, so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					}
				)

				.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				)

				.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops the running lookup and removes
							// the dialog, so the next show builds it again and starts a new
							// lookup.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

				return progressDialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Shows share as an action button when enabled, and keeps refresh only when the playlist can
	 * be refreshed. Now that refreshItem exists, it starts any spinner that was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		else {
			menu.removeItem(R.id.share);
			}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			// progressPending here is the request parked by startRefreshSpinner before the menu
			// existed.
			if (progressPending) {
				startRefreshSpinner();
				}
			}

		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any running track lookup so its callback does not show a dialog for a destroyed
	 * activity.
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
	 * Share prefers the service's now-playing text when it has a track, then this screen's current
	 * item, then the app name. The shuffle entries set handled to false, so the superclass still
	 * sees them after the mode change.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();

		switch (id) {
			case R.id.share: {
				String metadata = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					// The no_track message is not shared as a title; a remote current item still
					// adds its uri.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						metadata = getString(R.string.listening_to, trackTitle);
						}

					AudioItem item1 = audioService.getCurrentItem();

					if (item1 != null && item1.isRemote()) {
						if (metadata.length() > 0) {
							metadata += " ";
							}

						metadata += item1.uri;
						}
					}

				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no track; -1 means this playlist has no
					// current item.
					metadata = buildListeningText(playlist.getCurrentItem());
					}

				if (metadata.length() == 0) {
					metadata = getString(R.string.listening_to, AppInfo.getAppName(Radio125241.this, stationIndex));
					}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, metadata);
				startActivity(intent);
				handled = true;
				break;
			}

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio125241.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
				else {
					handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
				else {
					handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
				else {
					handled = false;
                }

                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
				handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
				handled = false;
                break;
            }

			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				}

			default: {
				break;
				}
			}

		// Starting at true makes a handled item return true without asking the superclass.
		boolean superHandled = true;

		if (!handled) {
			superHandled = super.onOptionsItemSelected(item);
		}

		return (handled || superHandled);
	}

    /**
     * Applies the repeat mode to the service and to this screen's playlist, and stores its name
     * under REPEAT_MODE; a null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String commandText) {
		if (audioService != null) {
			audioService.setRepeatMode(type);
		}

		if (playlist != null) {
			playlist.repeatMode = type;
			}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", type.name());
				edit.commit();
			}
		}

		if (commandText != null && commandText.length() > 0) {
			showToast(commandText);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll row and player state are saved on each pause, so refreshPlaylistView can
		// restore them after a reload.
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Fills the info dialog from the saved fields, or starts the lookup when the progress dialog
	 * is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section's heading, divider and text are shown only when that field is
				// non-empty; streams leave artist, album and year empty, so those sections hide.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleView != null) {

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
							}

						else {
							titleView.setText(getString(R.string.track_has_no_title));
							}
						}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
						}

					else {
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
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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
						}

					else {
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
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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
						}

					else {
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
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
						}

					else {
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
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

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

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; trackInfoScrollY is 0 except when restored after
								// recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
								);
							}
						}
					}

					else {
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

				break;
				}

			case DIALOG_GETTING_TRACK_INFO: {
				// Every showing of the progress dialog starts a lookup: live streams use
				// StreamInfoTask, assets AssetInfoTask, and other items FileInfoTask. Each
				// callback ends in showTrackInfo.
				final AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastCheckedUrl skips the network request and
						// shows the dialog with empty stream info.
						if (isDifferentFromLast(item.uri)) {
							trackInfoItem = item;

							// A failed lookup arrives here as ShoutcastInfo.empty(), and a cancelled
							// one calls nothing.
							StreamInfoTask.TrackLoadListener listener = (new StreamInfoTask.TrackLoadListener()
							{
								@Override
								public void onShoutcastInfo(final ShoutcastInfo result)
								{
									showTrackInfo(item, result);
								}
							});

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
							}

						else {
							showTrackInfo(item, ShoutcastInfo.empty());
							}
						}

					else {
						trackInfoItem = item;
						// The callback object receives this activity and the item; the static
						// helpers above clear the pending state on its behalf.
						TrackInfoCallback taskListener = new Radio125241TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(taskListener);
							trackInfoTask = assetTask;

							try {
								String filename = item.uri;
								// Without a playlist, the folder is the same one that onCreate and
								// expandPlaylist use.
								String folder = playlist != null ? playlist.folder : "Radio125241/radio_playlist_505860_260045_125241";

								// Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or
								// empty folder opens the uri as it stands.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
									}

								assetTask.execute(getAssets().openFd(filename));
								}

							catch(IOException e) {
								// If the asset cannot be opened, the pending lookup is dropped,
								// and the dialog is removed with an error toast on the UI thread.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											Toast.makeText(Radio125241.this,
												getString(R.string.error_audio_task_failed, item.uri),
												Toast.LENGTH_LONG).show();
										}
									});
									}
							}
							}

						else {
							FileInfoTask fileTask = new FileInfoTask(taskListener);
							trackInfoTask = fileTask;
							// Non-asset, non-live items are read from their uri by FileInfoTask.
							fileTask.execute(item.uri);
							}
						}
				}

				else {
					if (uiHandler != null) {
						// Without a pending item, the dialog is removed and an invalid-item toast
						// is shown instead.
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio125241.this,
									R.string.error_audio_task_invalid_item, Toast.LENGTH_LONG).show();
							}
						});
						}
					}

				break;
				}

			default: {
				break;
				}
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean modified = super.onPrepareOptionsMenu(menu);

		return modified;
	}

	/**
	 * After a restart, an expandable playlist whose manager status is EXPANDED is expanded again,
	 * and one that is SAVED is reloaded if under a day old; other statuses leave the list as it
	 * is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();
			PlaylistStatus status = Radio125241_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				}

			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1 * DateUtils.DAY_IN_MILLIS);
				}
			}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping state; onPause clears the mark.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields and the menu flags under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// A pending lookup item is saved so onCreate can force a fresh playlist load and show the
		// lookup again.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		state.putString("LastBad7Html", lastCheckedUrl);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services and registers each receiver once; a null receiver
	 * field means it is not registered. The last call only updates the UI if the service is
	 * already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.

        if (!serviceBound && !serviceBinding) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            serviceBinding = true;

            Intent serviceIntent =
                new Intent("com.dorvano.the.nature.healing.audio.action.START", null,
                    this, AudioService.class);

            serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE starts the service for the binding if it is not running yet.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		// The cache service is bound too; its connection selects this screen's caches.
		if (!cacheBound) {
			// cacheConnection's onServiceConnected sets cacheBound and selects this screen's
			// caches.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The filter includes CATEGORY_DEFAULT; local broadcasts reach the receiver only when
		// their categories are all in the filter.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125241.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters every receiver. It also drops cached views and stops
     * the spinner so that onStart starts cleanly.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio125241_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		// The sync task is cancelled before the cache service is unbound, so a running pass stops
		// at its next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

        // serviceBinding is reset only here, so a bind that never connected keeps onStart from
        // binding again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
			serviceBinding = false;
        }

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these makes the next title, position and state updates look the views up again.
		trackTitleView = null;
        seekBar = null;
		stopRefreshSpinner();
    }

	/**
	 * A palette color of -1 means none, so the controls background is left as it is; the art color
	 * goes to applyToolbarColor, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int artColor)
	{
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
				}
		}

		applyToolbarColor(artColor);
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout holds the music_controls stub, the recycler list and the ad
		// container used in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; other positions are played through playTrack.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
}

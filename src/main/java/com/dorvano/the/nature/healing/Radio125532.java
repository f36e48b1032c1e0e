/*
 * Shows a list of audio tracks built from resource arrays and drives playback of that list through
 * a bound AudioService. A bound AudioCacheService tracks download state for each track. onCreate
 * either builds the playlist at once or asks Radio125532_PlaylistManager to load or expand it, and
 * the manager answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers the receivers, and onStop saves, cancels, unbinds and unregisters
 * them again. The playlist field is shared by the adapter, the service, the CacheSyncTask and the
 * controls, and most control updates only happen while isPlayingThisPlaylist holds. List context
 * menu groups route to onContextItemSelected, and permission flows carry pendingRequestCode and
 * pendingTrackIndex across dialogs, system screens and result callbacks.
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

public class Radio125532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;


	/**
	 * ParentChecker
	 */

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker ();

	/**
	 * Supplies the parent activity class names from a string array resource, for the base class's
	 * navigation logic.
	 */
	@Override
	public String [] getParentClassNamesArray ()
	{
	    return getResources ().getStringArray (R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static ParentChecker with the key "material", so every instance of
	 * this screen uses the same checker.
	 */
	@Override
	protected boolean isParentReachable ()
	{
	    return parentChecker.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
	    return true;
	}


	/**
	* audioService, serviceBound, serviceStarted, cacheService, cacheBound, audioReceiver, broadcastManager
	*/

	private AudioService audioService;

	/**
	 * Set by cacheConnection and read by CacheSyncTask and the context menu. While it is null, the
	 * download, queue and delete actions fall back to explicit AudioCacheService intents sent with
	 * startService.
	 */
	private AudioCacheService cacheService;

	/**
	 * True only between audioConnection.onServiceConnected and onStop or a disconnect. Together
	 * with serviceStarted, it keeps onStart and playTrack from binding a second time.
	 */
	private boolean serviceBound = false;

	/**
	 * Set before bindService returns, because the connection arrives asynchronously. Without it, a
	 * second onStart before the callback would bind again. onStop clears it only when the bind had
	 * completed.
	 */
	private boolean serviceStarted = false;

	/**
	 * Set in cacheConnection and cleared in onStop or on disconnect, so onStart binds the cache
	 * service at most once per start and stop cycle.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Created in onCreate. It must exist before onStart registers the three receivers, because
	 * every register and unregister call goes through this manager and only sees local in-app
	 * broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	* broadcastManager, audioReceiver, ringtoneReceiver, playlistReceiver
	*/

	@Override
	protected void onStart ()
	{
	    super.onStart ();

    	// The player type is reread on every start, so a preference changed on another screen
    	// applies when the user comes back.
    	playerType = PodcastPreferences.getPlayerType (this);

	    // Bind and start the audio service if necessary.

	    if (!serviceBound && !serviceStarted)
	    {
		    // The flag is set before binding. audioConnection may fire later, and a repeated
		    // onStart in between must not issue another bind.
		    serviceStarted = true;

		    Intent i = new Intent ("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);

		    i.putExtra ("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

	        // BIND_AUTO_CREATE creates the service if it is not running. The START action and
	        // player type travel in the bind intent that the service receives.
	        bindService (i, audioConnection, Context.BIND_AUTO_CREATE);
	    }

	    // The cache service is bound too; its connection selects this screen's caches.

	    if (cacheBound == false)
	    {
	        // Each connection to the cache service selects the caches and launches a
	        // CacheSyncTask, so the list's download state is checked again on every start.
	        bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Register an audio service receiver.

	    if (audioReceiver == null)
	    {
	        // The filter covers all five service broadcasts that AudioServiceReceiver handles. The
	        // receiver is created only when the field is null, and onStop nulls it, so each start
	        // registers exactly one receiver.
	        IntentFilter intentFilter = new IntentFilter ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.broadcast.ERROR");

	        intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

	        audioReceiver = new AudioServiceReceiver ();

	        if (audioReceiver != null)
	        {
	            broadcastManager.registerReceiver (audioReceiver, intentFilter);
	        }
	    }

	    // Register a SetRingtoneReceiver.

	    if (ringtoneReceiver == null)
	    {
	        // Ringtone results from SetRingtoneService are routed to SetRingtoneReceiver through
	        // the same local broadcast manager.
	        IntentFilter intentFilter = new IntentFilter ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");

	        intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

	        ringtoneReceiver = new SetRingtoneReceiver ();

	        if (ringtoneReceiver != null)
	        {
	            broadcastManager.registerReceiver (ringtoneReceiver, intentFilter);
	        }
	    }

	    // Register a PlaylistManagerReceiver.

	    if (playlistReceiver == null)
	    {
	        // The playlist manager's load, expand, save and error broadcasts feed
	        // PlaylistManagerReceiver, which swaps in the new playlist and refreshes the list.
	        IntentFilter intentFilter = new IntentFilter ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_LOADED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_SAVED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

	        intentFilter.addAction ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.ERROR");

	        intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new PlaylistManagerReceiver ();

	        if (playlistReceiver != null)
	        {
	            broadcastManager.registerReceiver (playlistReceiver, intentFilter);
	        }
	    }

	    // On a first start audioService is still null, so this does nothing and audioConnection
	    // repeats the call once bound. After onStop the field keeps the old reference, so a
	    // restart refreshes the controls at once from that service.
	    refreshPlaybackUi ();
	}

	@Override
	protected void onStop ()
	{
	    super.onStop ();

	    // Save an expandable playlist unless the playlist manager is still working on it.

	    if (expandable && !Radio125532_PlaylistManager.isSavingOrExpanding (this))
	    {
	        savePlaylistFile ();
	    }

		// Cancel any background task that might still be running.

	    if (backgroundTask != null)
	    {
	        // Cancelling with interruption stops the cache sync loop at its next isCancelled
	        // check, and onPostExecute then skips the list refresh.
	        backgroundTask.cancel (true);

	        backgroundTask = null;
	    }

	    // The cache service is unbound before the audio service. A later onStart rebinds it and
	    // triggers a fresh sync.
	    if (cacheBound == true)
	    {
	        unbindService (cacheConnection);

	        cacheBound = false;
	    }

	    // Unbind from audioService if necessary.

	    if (serviceBound)
	    {
	        // Both flags are cleared together, so the next onStart binds again with a new START
	        // intent.
	        unbindService (audioConnection);

	        serviceBound = false;
	        serviceStarted = false;
	    }

	    // Unregister the audio service receiver.

	    if (audioReceiver != null)
	    {
	        broadcastManager.unregisterReceiver (audioReceiver);

	        audioReceiver = null;
	    }

	    // Unregister the ringtone receiver.

	    if (ringtoneReceiver != null)
	    {
	        broadcastManager.unregisterReceiver (ringtoneReceiver);

	        ringtoneReceiver = null;
	    }

	    // Unregister the playlist receiver.

	    if (playlistReceiver != null)
	    {
	        broadcastManager.unregisterReceiver (playlistReceiver);

	        playlistReceiver = null;
	    }

	    // Clearing these views forces setTrackTitle and the Stopped handler to look them up again.
	    // refreshPlaybackUi only rewrites the title when titleView is null, so the next refresh
	    // after a restart updates the title.
	    titleView = null;
	    seekBar = null;

	    // Collapses the refresh action view, if one exists, and clears refreshInProgress, so a
	    // pending spinner is not restarted when the menu is rebuilt.
	    hideRefreshProgress ();
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();

		// The content ad is loaded again into the same layout container that onCreate used.
		LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);

		AdManager.loadContentAd (this, adLayout);
	}


	/**
	* toolbarColor, textColor
	*/

	private int toolbarColor;

	/**
	 * Overwritten by applyToolbarTheme with the resolved accent color.
	 */
	private int textColor = -536870913;

	@Override
	protected void onToolbarSwatchReady (int swatchColor, int themeColor)
	{
	    // A swatch of -1 means none was extracted, so the music controls keep their layout
	    // background and only the foreground theme is applied.
	    if (swatchColor != -1)
	    {
	        toolbarColor = swatchColor;

	        LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);

	        if (musicControls != null)
	        {
	            musicControls.setBackgroundColor (toolbarColor);
	        }
	    }

	    applyToolbarTheme (themeColor);
	}

	/**
	 * Resolves the foreground color used for the player controls. The explicit color wins. With
	 * -1, the color comes from the theme behind R.attr.toolbar_theme, and if that attribute does
	 * not resolve (id 0), iconColor keeps its previous value.
	 */
	private void applyToolbarTheme (int foreColor)
	{
	    // Without an explicit color, the icon color comes from the toolbar theme's palette.

	    if (foreColor == -1)
	    {
		    int id = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);

		    if (id != 0)
		    {
		        foreColor = ThemeUtils.getTextColor (ThemeUtils.getTheme (this, id));

		        iconColor = foreColor;
		    }
	    }
	    else
	    {
		    iconColor = foreColor;
	    }

	    // textColor starts from iconColor and is replaced by the theme's accent color when the
	    // toolbar theme resolves.
	    textColor = iconColor;

	    int id = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);

	    if (id != 0)
	    {
	        textColor = ThemeUtils.getAccentColor (ThemeUtils.getTheme (this, id), iconColor);
	    }

		ImageView imageView;

		imageView = (ImageView) findViewById (R.id.play);

		if (imageView != null)
		{
			// SRC_IN keeps each icon's shape and alpha and replaces its color, so play, pause and
			// stop are tinted uniformly with iconColor.
			imageView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById (R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById (R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor (iconColor);
		}

		textView = (TextView) findViewById (R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor (iconColor);
		}

		imageView = (ImageView) findViewById (R.id.stop);

		if (imageView != null)
		{
			imageView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The list currently shown. It is replaced by lists built in onCreate, loaded or expanded by
	 * the manager, or adopted from the service in audioConnection, so it can be the very object
	 * the service plays.
	 */
	private Playlist playlist;

	private PlaylistLoader playlistLoader;

	/**
	 * True when the track arrays must be expanded through the playlist manager instead of being
	 * built in place. It is saved across recreation and decides whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean expandable;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfig;

	/**
	 * When true and no specific track is requested, the first track (index 0) is played once both
	 * the playlist and the service are available.
	 */
	private boolean autoPlayPending;

	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
	 * of updateRecyclerAdapter or audioConnection first sees both the playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;


	/**
	* statusText, playerType, titleView, playButton, pauseButton, stopButton, timeCurrentView, seekBar
	*/

	private String statusText;

	/**
	 * Replaced in onStart with the stored preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The control views are looked up lazily by the setters and may be reset to null in onStop, so
	 * every use checks for null.
	 */
	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView timeCurrentView;

	private SeekBar seekBar;


	/**
	* trackInfoShowing, trackInfoView, trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription, currentTask
	*/

	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed dialog ids. Id 3 shows a progress dialog while track information is fetched, and id
	 * 2 shows the result assembled from the track fields below.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The track fields are filled by the info callbacks or by showTrackInfo, copied into the
	 * dialog by onPrepareDialog, and saved in the instance state so the dialog can be refilled
	 * after recreation.
	 */
	String trackTitle;

	String trackArtist;

	String trackAlbum;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * True while the info dialog is open. It selects whether onSaveInstanceState records the
	 * scroll offset and whether onPrepareDialog fills the view.
	 */
	boolean trackInfoShowing;

	/**
	 * The item whose information is being fetched. It is saved as a parcelable so a recreated
	 * activity knows a lookup was in progress, and it is cleared when the lookup finishes or is
	 * cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running lookup task. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask currentTask;

	private View trackInfoView;

	/**
	 * Vertical scroll of the description in the info dialog. It is saved on rotation, reapplied
	 * after layout and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * URL of the last stream whose status lookup came back empty. isNewHtml compares against it so
	 * that stream is not queried again.
	 */
	volatile String lastHtml;


	/**
	* refreshInProgress, needRefresh, refreshItem, retainedForConfig
	*/

	private boolean refreshInProgress;

	/**
	 * Whether the options menu keeps the refresh action. It is true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * The refresh menu item, or null when the menu is not created yet or the action was removed.
	 * updateRefreshButton defers to refreshInProgress when it is null.
	 */
	private MenuItem refreshItem;

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
	    // Marks that the instance is being retained for a configuration change. The next onPause
	    // clears the flag.
	    retainedForConfig = true;

	    return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
	protected boolean isDetailActivity ()
	{
	    return false;
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

	@Override
	public void onBackPressed ()
	{
	    super.onBackPressed ();
	}

	/**
	 * Mirrors the audio service's broadcasts into the controls. State changes toggle the buttons,
	 * blink timer and seek bar, and position, text and error broadcasts update the time and title
	 * views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {
	        String action = intent.getAction ();

	        // Only the controls of the playlist the service is playing are updated.

	        if (!isPlayingThisPlaylist ())
	        {
	            return;
	        }

	        if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals (action))
	        {
	            String state = intent.getStringExtra ("com.dorvano.the.nature.healing.extra.STATE");
	            intent.getIntExtra ("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);

	            // valueOf throws if the extra is missing or does not name an AudioService.PlaybackState,
	            // so the service must always send the state name.
	            switch (AudioService.PlaybackState.valueOf (state))
	            {
	                case Preparing:
	                {
	                    if (audioService != null)
	                    {
	                        setTrackTitle (audioService.getNowPlayingText ());
	                    }

	                    // Preparing counts as playing, so the pause button shows while the stream
	                    // buffers. The blinker is stopped and the time made visible, because a
	                    // previous pause may have left it hidden.
	                    updatePlayPauseButtons (true);

	                    if (blinker != null && timeCurrentView != null)
	                    {
	                        blinker.stop ();

	                        timeCurrentView.setVisibility (View.VISIBLE);
	                    }

	                    if (seekBar != null)
	                    {
	                        seekBar.setProgress (0);
	                    }

	                    setCurrentTimeText ("0:00");

	                    break;
	                }

	                case Stopped:
	                {
	                    // seekBar may have been nulled by onStop, so it is looked up again before
	                    // being reset to 0.
	                    if (seekBar == null)
	                    {
	                        seekBar = (SeekBar) findViewById (R.id.seekbar);
	                    }

	                    if (seekBar != null)
	                    {
	                        seekBar.setProgress (0);
	                    }

	                    setCurrentTimeText ("0:00");

	                    updatePlayPauseButtons (false);

	                    if (blinker != null && timeCurrentView != null)
	                    {
	                        blinker.stop ();

	                        timeCurrentView.setVisibility (View.VISIBLE);
	                    }

	                    // A stop clears a track title or an error message but keeps the no_track
	                    // text. For example, an ERROR broadcast followed by Stopped leaves an
	                    // empty title.
	                    if (statusText != null && !statusText.equals (getString (R.string.no_track)))
	                    {
	                        setTrackTitle ("");
	                    }

	                    break;
	                }

	                case Playing:
	                {
	                    // refreshPlaybackUi also schedules progressUpdater, which keeps the time
	                    // and seek bar moving while the service plays.
	                    refreshPlaybackUi ();

	                    updatePlayPauseButtons (true);

	                    if (blinker != null && timeCurrentView != null)
	                    {
	                        blinker.stop ();

	                        timeCurrentView.setVisibility (View.VISIBLE);
	                    }

	                    break;
	                }

	                case Paused:
	                {
	                    updatePlayPauseButtons (false);

	                    // While paused, the blinker toggles the time view's visibility until the
	                    // next Preparing, Playing or Stopped state stops it.
	                    if (blinker != null)
	                    {
	                       blinker.start ();
	                    }

	                    break;
	                }

	                default:
	                    break;
	            }

	            // Rows show per-track play state, so every state change redraws the list.
	            // recyclerView is set in onCreate before any receiver is registered.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter ();

	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged ();
	            }
	        }
	        else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals (action))
	        {
	            // With a seek bar, the position goes to both the bar and the time text, and the
	            // method returns. Without one, only the text is updated.
	            if (seekBar != null)
	            {
	                int progress = intent.getIntExtra ("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

					seekBar.setProgress (progress);

	                setCurrentTimeText (TimeFormatter.format (progress));

	                return;
	            }

	            int position = intent.getIntExtra ("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);

	            setCurrentTimeText (TimeFormatter.format (position));
	        }
	        else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
	        {
	            String str = intent.getStringExtra ("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");

	            if (str != null && str.length () != 0)
	            {
	                // A stopped service does not overwrite a status message that is already shown.

	                if (audioService != null &&
	                    audioService.getState () == AudioService.PlaybackState.Stopped &&
	                        statusText != null && !statusText.equals (getString (R.string.no_track)))
	                {
	                    str = "";
	                }
	            }
	            else
	            {
	                // A missing or empty now-playing text is shown as the no_track string. The
	                // Stopped handler leaves that string in place.
	                str = getString (R.string.no_track);
	            }

	            setTrackTitle (str);
	        }
	        else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals (action))
	        {
	        }
	        else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals (action))
	        {
	            // Errors are shown in the title slot, which also records them in statusText.
	            String str = intent.getStringExtra ("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");

	            if (str != null)
	            {
	                setTrackTitle (str);
	            }
	        }
	    }
	}

	// Toggles the visibility of the current time while playback is paused.

	private BlinkTimer blinker = new BlinkTimer (new Runnable()
		{
			@Override
			public void run ()
			{
				// Each tick flips the visibility. blinkState starts false, so the first tick hides
				// the time, the second shows it, and so on. When the view is null nothing flips,
				// so the phase is kept.
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility (blinkState ? View.VISIBLE : View.INVISIBLE);

					blinkState = !blinkState;
				}
			}
		});

	/**
	 * Phase of the blink: true means the next tick makes the time visible.
	 */
	private boolean blinkState = false;


	/**
	* cacheService, cacheBound, cacheConnection
	*/

	private ServiceConnection cacheConnection = new ServiceConnection ()
	{
	    @Override
	    public void onServiceConnected (ComponentName className, IBinder service)
	    {
	        // The binder carries a reference to the service instance, so methods are called on it
	        // directly instead of through intents.
	        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
	        cacheBound = true;

	        // The shared cache is selected first and this screen's own cache file is merged
	        // through mergeCache. Only after both does the sync task read entries.
	        cacheService.selectCache ("audio_cache.dat");

			cacheService.mergeCache ("Radio125532_cache.dat");

	        // The cache entries are then checked against the files and the player.
	        backgroundTask = new CacheSyncTask ();
	        // The task reads the playlist and both services through this field, so it must be set
	        // before execute.
	        backgroundTask.activity = Radio125532.this;
	        backgroundTask.execute ();
	    }

	    @Override
	    public void onServiceDisconnected (ComponentName arg0)
	    {
	        // Only the bound flag is cleared. cacheService keeps its last reference, and the next
	        // onStart binds again.
	        cacheBound = false;

	        playlistLoader = null;
	    }
	};

	/**
	 * Background reconciliation of cache entries with files on disk and with the audio service's
	 * playback state. It returns Boolean true when any entry changed, and the list is then redrawn
	 * on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
	    Radio125532 activity;

	    @Override
	    protected final void onCancelled ()
	    {
	    }

	    @Override
	    protected final Object doInBackground (Object [] params)
	    {
	        boolean hasChanges = false;

	        // Without a playlist or a cache service there is nothing to compare, so the result is
	        // false and the list is not redrawn.
	        if (activity.playlist == null || activity.cacheService == null)
	        {
	            if (activity.playlist != null)
	            {
	                AudioCacheService cs = activity.cacheService;
	            }

	            return new Boolean (hasChanges);
	        }

			// When the cache setting is off, fileExists below is always false, so every downloaded
			// flag is cleared and DOWNLOADED entries fall back to NONE.
			boolean externalStorage = CacheSettings.isCacheEnabled ();
			boolean queueStuff = CacheSettings.isAutoDownloadEnabled ();

	        if (activity.audioService != null)
	        {
	            // For a different service list, the empty item matches no entry, so no track here
	            // is treated as now playing.
	            boolean sameList = activity.playlist.isSameAs (activity.audioService.getPlaylist ());

	            AudioItem audioItem = sameList ? activity.audioService.getCurrentItem () : AudioItem.empty ();

	            int count = activity.playlist.size ();

	            // isCancelled is checked on every pass, so onStop's cancel ends the loop between
	            // items instead of finishing the whole list.
	            for (int i = 0; i < count && !isCancelled (); i++)
	            {
	                AudioItem item = activity.playlist.getItem (i);

	                if (item == null)
	                {
	                    continue;
	                }

	                String fromUri = item.uri;

	                boolean thisNowPlaying = item.isSameAs (audioItem);

	                if (activity.cacheService.contains (fromUri))
	                {
	                    CacheItem cacheItem = activity.cacheService.getItem (fromUri);

	                    // A track marked downloaded whose file is gone, or whose storage is
	                    // unavailable, loses its downloaded flag. The file check is repeated per item
	                    // because the cache service can change between iterations.
	                    if (cacheItem.downloaded)
	                    {
	                        // A file counts as present only with caching on, a non-empty stored
	                        // path, and a file at the path the service resolves for it.
	                        boolean fileExists = externalStorage && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length () > 0 &&
	                            new File (activity.cacheService.getPath (cacheItem.path)).exists ();

	                        if (!fileExists)
	                        {
		                        activity.cacheService.setDownloaded (fromUri, false);

		                        hasChanges = true;
					        }
	                    }
	                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                    {
	                        boolean fileExists = externalStorage && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length () > 0 &&
	                            new File (activity.cacheService.getPath (cacheItem.path)).exists ();

	                        if (fileExists)
	                        {
			                    activity.cacheService.setDownloaded (fromUri, true);
	                        }
	                        else
	                        {
			                    activity.cacheService.setStatus (fromUri, CacheItem.CacheState.NONE);
	                        }

	          	            hasChanges = true;
		                }

	                    CacheItem.CacheState cachedState = cacheItem.state;

	                    // Queued downloads are requeued only when auto-download is enabled,
	                    // and never for live streams or items that cannot be downloaded.
	                    if (queueStuff && cachedState == CacheItem.CacheState.QUEUED)
	                    {
	                        // Restart a queued download.

	                        if (item.isDownloadable () && !item.type.isLiveStream ())
	                        {
	                            activity.cacheService.queueDownload (item.uri);
	                        }
	                    }
	                    else if ((cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) && (!sameList || !thisNowPlaying))
	                    {
					        activity.cacheService.setStatus (fromUri, CacheItem.CacheState.STOPPED);

			                hasChanges = true;
	                    }
	                }

	                // The service's current item gets its live state: STREAMING or PLAYING while
	                // playing, PAUSED while paused. It is left unchanged when the service is
	                // neither playing nor paused.
	                if (sameList && thisNowPlaying)
	                {
		                CacheItem.CacheState state;

	                    if (activity.audioService.isPlaying ())
	                    {
						    state = activity.audioService.isStreaming () ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
					    }
					    else
	                    {
	                        if (!activity.audioService.isPaused ())
	                        {
	                            continue;
	                        }

					        state = CacheItem.CacheState.PAUSED;
	                    }

					    activity.cacheService.setStatus (fromUri, state);

	     		        hasChanges = true;
	                }
	            }
	        }
	        else
			{
	            // Without an audio service only the file checks run, and playback states are left
	            // as stored.
	            int count = activity.playlist.size ();

	            for (int i = 0; i < count && !isCancelled (); i++)
	            {
	                AudioItem item = activity.playlist.getItem (i);

	                if (item == null)
	                {
			            continue;
		            }

	                String fromUri = item.uri;

	                if (activity.cacheService.contains (fromUri))
	                {
	                    CacheItem cacheItem = activity.cacheService.getItem (fromUri);

	                    if (cacheItem.downloaded)
	                    {
	                        boolean fileExists = externalStorage && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length () > 0 &&
	                            new File (activity.cacheService.getPath (cacheItem.path)).exists ();

	                        if (!fileExists)
	                        {
	                            activity.cacheService.setDownloaded (fromUri, false);

		                        hasChanges = true;
	                        }
	                    }
	                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                    {
	                        boolean fileExists = externalStorage && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length () > 0 &&
	                            new File (activity.cacheService.getPath (cacheItem.path)).exists ();

	                		if (fileExists)
	                        {
	                            activity.cacheService.setDownloaded (fromUri, true);
		                    }
	                        else
	                        {
	                            activity.cacheService.setStatus (fromUri, CacheItem.CacheState.NONE);
	                        }

		                    hasChanges = true;
	                    }
	                }
	            }
	        }

	        return new Boolean (hasChanges);
	    }

	    /**
	     * Runs on the main thread. A cancelled task, or one with no changes, leaves the list
	     * untouched.
	     */
	    @Override
	    protected final void onPostExecute (Object result)
	    {
	        Boolean hasResults = (Boolean) result;

	        if (isCancelled ())
	        {
	             return;
	        }

	        if (hasResults.booleanValue () && activity.recyclerView != null)
	        {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();

	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged ();
	            }
	        }
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {
	    }
	}

	/**
	 * The most recently started sync task. Each cache connection, playlist load and expansion
	 * replaces it, and onStop cancels it.
	 */
	private CacheSyncTask backgroundTask;


	/**
	* shareAllowed, shareVisible, alarmAllowed, notificationAllowed, ringtoneAllowed
	*/

	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	/**
	 * These flags gate the context menu entries and the matching actions in onContextItemSelected.
	 * Each entry is added and handled only while its flag is true.
	 */
	private boolean alarmAllowed = false;

	private boolean notificationAllowed = false;

	private boolean ringtoneAllowed = false;


	/**
	* listenerId, playlistReceiver
	*/

	int listenerId = -1;

	/**
	 * Applies the playlist manager's results. Loaded and expanded lists replace the current one
	 * and may be handed to the service, a failed load triggers an expansion, and expansion errors
	 * stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {
	        String action = intent.getAction ();

	        if ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
	        {
	            // The service gets the loaded playlist when it has none or already plays the same playlist.

	            boolean wantToPause = false;

	            // The service takes the new list when it has none or already plays the same
	            // playlist. A different list the service is playing is left alone.
	            if (audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist)))
	            {
	                wantToPause = true;
	            }

			    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				// getPlaylistMode runs before playlist is replaced, so the shuffle mode of the
				// list being replaced carries over. Repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode ();

	            Playlist added = Radio125532_PlaylistManager.getCurrentPlaylist ();

	            if (added != null)
	            {
	                playlist = added;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The order matters. The service's current track is carried into the new list
					// first, the adapter then shows that list, and it is then handed to the
					// manager to save.
					syncWithServicePlaylist (playlist);

	                updateRecyclerAdapter ();

	                // The loaded list is written back at once through the manager, in the same way
	                // onStop saves it.
	                savePlaylistFile ();

		            if (wantToPause)
		            {
				        audioService.setPlaylist (playlist);

				        audioService.playerType = 3;
	                }

					refreshPlaybackUi ();

	                if (audioService != null && isPlayingThisPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
	                {
	                    if (blinker != null)
	                    {
	                        blinker.start ();
	                    }
	                }
	            }
	            // The sync runs even when the manager returned no list, using whatever playlist is
	            // current.
	            backgroundTask = new CacheSyncTask ();
	            backgroundTask.activity = Radio125532.this;
	            backgroundTask.execute ();
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
	        {
				// With no usable saved file, the list is rebuilt from the resource arrays, which
				// also shows the refresh spinner.
				refreshPlaylist ();
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
	        {
	            boolean wantToPause = false;

	            if (audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist)))
	            {
	                wantToPause = true;
	            }

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode ();

	            Playlist added = Radio125532_PlaylistManager.getCurrentPlaylist ();

	            if (added != null)
	            {
	                playlist = added;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist (playlist);

	                updateRecyclerAdapter ();

		            if (wantToPause)
		            {
				        audioService.setPlaylist (playlist);

				        audioService.playerType = 3;
	                }
	            }

				// Expansion finished, so the spinner started by refreshPlaylist stops. No save is
				// sent here, because refreshPlaylist asked the manager to save after expanding.
				hideRefreshProgress ();
	            backgroundTask = new CacheSyncTask ();
	            backgroundTask.activity = Radio125532.this;
	            backgroundTask.execute ();
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
	        {
	        }
	        else if ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.broadcast.ERROR".equals (action))
	        {
	            // The status extra names a PlaylistStatus constant, and valueOf throws if it does
	            // not.
	            String status = intent.getStringExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");

	            if (status != null)
	            {
	                // Only an expansion failure needs UI work, namely stopping the refresh
	                // spinner. Save and load failures are ignored here.
	                PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);

	                switch (playlistStatus)
	                {
			            case ERROR_SAVING:
				        case ERROR_LOADING:
				        {
				            break;
			            }

						case ERROR_EXPANDING:
				        {
					        hideRefreshProgress ();

				            break;
			            }

			            default:
			                break;
	                }
	            }
	        }
	    }
	}

	private PlaylistManagerReceiver playlistReceiver;


	/**
	* syncWithServicePlaylist
	*/

	private void syncWithServicePlaylist (Playlist loaded)
	{
		// Hands a freshly loaded list to the service. When the service already plays the same
		// playlist under another object, the service's current track index is carried over, so
		// playback position in the list survives a reload.
		if (audioService != null && loaded != null)
		{
		    // A service without a playlist skips the index carry-over and simply receives the
		    // loaded list below.
		    Playlist svcPlaylist = audioService.getPlaylist ();

		    if (svcPlaylist != null)
		    {
			    Playlist.prepare ();

			    // When the lists do not match, the service list must still be the same playlist by
			    // isSameAs, otherwise the method returns before setPlaylist.
			    if (!svcPlaylist.matches (playlist))
			    {
			    	// A different service playlist is left untouched. The early return
			    	// also skips setPlaylist, so another activity's playback is not replaced.
			    	if (!svcPlaylist.isSameAs (loaded))
				    {
				        return;
				    }

				    // Carry the service's current track over to the loaded playlist.

			        int index = svcPlaylist.getCurrentIndex ();

	                // The service's index is trusted only if the item there is the service's
	                // current item. Otherwise the current item is searched in the loaded list,
	                // first by equality and then by URI. For example, a track that moved from
	                // index 4 to 2 on reload is found at 2.
	                if (index == -1 || !AudioItem.areSame (svcPlaylist.getItem (index), audioService.getCurrentItem ()))
			        {
					    AudioItem audioItem = audioService.getCurrentItem ();

					    if (audioItem != null)
					    {
					        index = loaded.indexOf (audioItem);

					        if (index == -1)
					        {
			            	    index = loaded.indexOfUri (audioItem.uri);
	                        }
	                    }
	                    else
	                    {
	                        index = -1;
	                    }
	                }

	                // An index of -1 or one past the loaded list's end leaves the loaded list's
	                // own current index unchanged.
	                if (loaded.isValidIndex (index))
	                {
	                    loaded.setCurrentIndex (index);
	                }
			    }

	            // The loaded list records the service's state, so savePlaybackState can persist it
	            // as "playerState".
	            loaded.playerState = audioService.getState ();
		    }

			// Reached whenever the service exists and the early return above did not fire,
			// including when the service had no playlist.
			audioService.setPlaylist (loaded);

	        audioService.playerType = 3;
	    }
	}


	/**
	* getPlaylistMode
	*/

	private Playlist.ShuffleMode getPlaylistMode ()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
	        // Order of preference: the current list's shuffle mode, then the service's, and
	        // SEQUENTIAL only when neither exists.
	        if (playlist != null)
	        {
	            return playlist.shuffleMode;
	        }

	        if (audioService != null)
	        {
			    return audioService.getShuffleMode ();
	        }

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private SharedPreferences getAppPreferences ()
	{
	    // App-wide preferences that hold the shuffle and repeat choices. They are separate from
	    // getPreferences, which stores this activity's list position and track state.
	    return getSharedPreferences ("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	* savePlaybackState
	*/

	private void savePlaybackState ()
	{
	    if (layoutManager == null)
	    {
	        return;
	    }

	    // The first fully visible row is stored as "listIndex". When none is fully visible, or the
	    // list is empty, NO_POSITION is replaced by 0.
	    int index = layoutManager.findFirstCompletelyVisibleItemPosition ();

	    if (index == RecyclerView.NO_POSITION)
	    {
	        index = 0;
	    }

	    // Activity-private preferences, read back by updateRecyclerAdapter to restore the scroll
	    // position.
	    SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);

	    if (prefs == null)
	    {
	        return;
	    }

	    SharedPreferences.Editor prefsEditor = prefs.edit ();

	    if (prefsEditor == null)
	    {
	        return;
	    }

	    prefsEditor.putInt ("listIndex", index);

	    if (playlist != null)
	    {
	        prefsEditor.putString ("playerState", playlist.playerState.name ());

	        prefsEditor.putInt ("currentTrack", playlist.getCurrentIndex ());
	    }

	    // commit writes synchronously, so the values are on disk before onPause returns.
	    prefsEditor.commit ();
	}


	/**
	* refreshPlaybackUi
	*/

	private void refreshPlaybackUi ()
	{
		// The controls only reflect the service when it plays this screen's playlist. Otherwise
		// they keep their current state.
		if (audioService != null && isPlayingThisPlaylist ())
		{
			if (audioService.hasTrack ())
			{
				// The title is written only after titleView was reset by onStop or playTrack, so a
				// title set by a broadcast is not overwritten on every refresh.
				if (titleView == null)
				{
					setTrackTitle (audioService.getNowPlayingText ());
				}

				int pos = audioService.getPosition ();

				// A position of -1 means the service has none, which is shown as 0:00.
				setCurrentTimeText (pos != -1 ? TimeFormatter.format (pos) : "0:00");

				if (audioService.isPlaying () && timeCurrentView != null)
				{
					// The first progress tick is delayed by a second, and progressUpdater keeps
					// reposting itself while the service plays.
					timeCurrentView.postDelayed (progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText ("0:00");
			}

			updatePlayPauseButtons (audioService.isPlaying ());
		}
	}


	/**
	* refreshItem progress
	*/

	private void updateRefreshButton ()
	{
	    // Without a menu item yet, the progress is shown once the options menu is created.

	    if (refreshItem != null)
	    {
	        // Expanding the refresh item's action view shows its progress. When the menu does not
	        // exist yet, refreshInProgress makes onCreateOptionsMenu do it later.
	        android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);

	        refreshInProgress = false;
	    }
	    else
	    {
	        refreshInProgress = true;
	    }
	}

	private void hideRefreshProgress ()
	{
	    if (refreshItem != null)
	    {
	        // Collapsing the action view restores the plain refresh button.
	        android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
	    }

	    refreshInProgress = false;
	}


	/**
	* audioConnection
	*/

	private ServiceConnection audioConnection = new ServiceConnection ()
	{
	    @Override
	    public void onServiceConnected (ComponentName className, IBinder service)
	    {
	        // The binder exposes the service instance directly, and serviceBound becomes true only
	        // here.
	        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get ();

	        serviceBound = true;

			// The UI refresh and the pause blinker run before the playlist logic, so controls
			// reflect the service even when this screen has no playlist yet.
			refreshPlaybackUi ();

	        if (audioService != null && isPlayingThisPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
			{
	            if (blinker != null)
	            {
	                blinker.start ();
	            }
	        }

			if (playlist != null && audioService != null)
			{
			    Playlist svcPlaylist = audioService.getPlaylist ();

			    // A non-empty service playlist that is the same playlist is adopted as this activity's
			    // list, so both share one object and one current index. A different non-empty list
			    // is left playing as it is.
			    if (svcPlaylist != null && svcPlaylist.size () != 0)
			    {
		    		if (playlist.isSameAs (svcPlaylist))
				    {
				    	playlist = svcPlaylist;

					    audioService.playerType = 3;

			    		audioService.setAutoStart (false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

						if (adapter != null)
					    {
					        adapter.setPlaylist (svcPlaylist);
			    		}
					}
			    }
			    else
			    {
				    // An idle service with no or an empty playlist takes this screen's list.
				    // setAutoStart(false) is applied in both branches.
				    audioService.setPlaylist (playlist);

				    audioService.playerType = 3;

                    audioService.setAutoStart (false);
			    }

		        // A requested track plays regardless of the service's state, unlike in
		        // updateRecyclerAdapter. The return skips the play-first-track path so only one
		        // track starts.
		        if (autoPlayTrack >= 0)
		        {
			        playTrack (autoPlayTrack);

		            autoPlayTrack = -1;
		            autoPlayPending = false;

		            return;
		        }

		        // Without a specific track, a pending auto play starts at index 0.
		        if (autoPlayPending)
		        {
			        playTrack (0);

		            autoPlayPending = false;
		        }
			}
	    }

	    @Override
	    public void onServiceDisconnected (ComponentName arg0)
	    {
	        serviceBound = false;
	    }
	};


	/**
	* updateRecyclerAdapter, getEventName, getActivityTitleForAnalytics
	*/

	private void updateRecyclerAdapter ()
	{
	    if (recyclerView == null)
	    {
	        return;
	    }

	    PlaylistAdapter adapter;

	    // The adapter is created once with this activity as both item click and context menu
	    // listener. Later calls only swap the playlist inside it.
	    if (recyclerView.getAdapter () == null)
	    {
	        adapter = new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_radio125532);

	        recyclerView.setAdapter (adapter);
	    }
	    else
	    {
	        adapter = (PlaylistAdapter) recyclerView.getAdapter ();

	        if (adapter != null)
	        {
	            adapter.setPlaylist (playlist);
	        }
	    }

	    // The scroll position saved by savePlaybackState is reapplied every time the list is set.
	    SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);

	    if (prefs != null)
	    {
	        int listIndex = prefs.getInt ("listIndex", 0);

			if (layoutManager != null)
			{
			    layoutManager.scrollToPosition (listIndex);
	        }
	    }

	    if (playlist != null && audioService != null)
	    {
			// Auto play only when the service is stopped, or paused on another playlist.

		    if (autoPlayTrack >= 0)
		    {
				boolean sameList = playlist.isSameAs (audioService.getPlaylist ());

	   		    // The && binds tighter than the ||: play when the service is stopped, or when it
	   		    // is paused on a different list. A paused service on this same list is not
	   		    // restarted.
	   		    if (audioService.isStopped () || audioService.isPaused () && !sameList)
	   		    {
				    playTrack (autoPlayTrack);
	   	   	    }

			    // The requested track is consumed even when it was not played, so it never fires a
			    // second time.
			    autoPlayTrack = -1;
			}
			else
		    {
				if (!autoPlayPending)
				{
				    // With nothing pending, the method returns before autoPlayPending is touched.
				    return;
				}

				boolean sameList = playlist.isSameAs (audioService.getPlaylist ());

	   		    if (audioService.isStopped () || audioService.isPaused () && !sameList)
	   		    {
				   playTrack (0);
	   	   	    }
			}

		    autoPlayPending = false;
		}
	}

	private static String getEventName ()
	{
	    // Evaluates to "radio_event".
	    String eventName = "Radio".toLowerCase () + "_event";

	    return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
	    String str = getString (R.string.Radio125532_activity_title);

	    return str;
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
	    return "Radio";
	}


	/**
	* updatePlayPauseButtons, setCurrentTimeText, setTrackTitle
	*/

	private void updatePlayPauseButtons (boolean playing)
	{
		// The pause button shows only when playing and the service plays this list. For example,
		// playing true with another list in the service still shows play.
		boolean thisPlaylist = playing && isPlayingThisPlaylist ();

	    if (playButton == null)
	    {
	        playButton = (ImageButton) findViewById (R.id.play);
	    }

	    if (playButton != null)
	    {
	        if (thisPlaylist)
		    {
				playButton.setVisibility (View.GONE);
			}
	        else
	        {
				playButton.setVisibility (View.VISIBLE);
	        }
	    }

	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton) findViewById (R.id.pause);
	    }

	    if (pauseButton != null)
	    {
	        if (thisPlaylist)
	        {
				pauseButton.setVisibility (View.VISIBLE);
	        }
	        else
	        {
				pauseButton.setVisibility (View.GONE);
	        }
	    }
	}

	private void setCurrentTimeText (String text)
	{
	    if (timeCurrentView == null)
	    {
	        timeCurrentView = (TextView) findViewById (R.id.time_current);
	    }

	    if (timeCurrentView != null)
	    {
	        timeCurrentView.setText (text);
	    }
	}

	private void setTrackTitle (String title)
	{
		// statusText is recorded even when the view is missing, so it is saved in the instance
		// state and compared by the receiver.
		statusText = title;

	    if (titleView == null)
	    {
	        titleView = (TextView) findViewById (R.id.track_title);
	    }

	    if (titleView != null)
	    {
	        titleView.setText (title);
	    }
	}


	/**
	* onCreate
	*/

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
	    super.onCreate (savedInstanceState);

	    // Must come before any receiver registration in onStart, since those calls use it without
	    // a null check.
	    broadcastManager = LocalBroadcastManager.getInstance (this);

	    setToolbarTitle (R.string.Radio125532_activity_title);

	    ViewStub stub;

		stub = (ViewStub) findViewById (R.id.music_controls);

		if (stub != null)
		{
			// The stub is replaced by the radio controls layout. If inflation yields nothing, the
			// stub is hidden so it takes no space.
			stub.setLayoutResource (R.layout.radio_controls);

			stub.setInflatedId (-1);

			View player = stub.inflate ();

			if (player == null)
			{
				stub.setVisibility (View.GONE);
			}
	    }

	    if (playButton == null)
	    {
	        playButton = (ImageButton) findViewById (R.id.play);
	    }

	    if (playButton != null)
	    {
	        playButton.setOnClickListener (this);
	    }

	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton) findViewById (R.id.pause);
	    }

	    if (pauseButton != null)
	    {
	        pauseButton.setOnClickListener (this);
	    }

	    if (stopButton == null)
	    {
	        stopButton = (ImageButton) findViewById (R.id.stop);
	    }

	    if (stopButton != null)
	    {
	        stopButton.setOnClickListener (this);
	    }

	    // Receivers, playTrack and the click handlers use recyclerView without a null check, so
	    // the layout must provide R.id.recycler.
	    recyclerView = (RecyclerView) findViewById (R.id.recycler);

	    // Row changes never resize the list itself, so RecyclerView can skip relayout of the
	    // container.
	    recyclerView.setHasFixedSize (true);

	    layoutManager = new LinearLayoutManager (this);

	    recyclerView.setLayoutManager (layoutManager);

	    if (listenerId == -1)
	    {
	        // Resolved once, and used as the app name fallback in share texts.
	        listenerId = AppInfo.getNameId (this);
		}

	    boolean showingInfo = false;

	    if (savedInstanceState != null)
	    {
	        trackInfoShowing = savedInstanceState.getBoolean ("ShowingTrackInfo");

	        showingInfo = trackInfoShowing;

	        lastHtml = savedInstanceState.getString ("LastBad7Html");

      	    // A saved pendingItem means a lookup was running. It counts as showing info, so the
      	    // playlist load below asks for a fresh file with max age 0.
      	    pendingItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");

  	        if (pendingItem != null)
          	{
          	    showingInfo = true;
          	}

	        trackTitle = savedInstanceState.getString ("TrackInfoTitle");
	        trackAlbum = savedInstanceState.getString ("TrackInfoAlbum");
	        trackArtist = savedInstanceState.getString ("TrackInfoArtist");
	        trackYear = savedInstanceState.getString ("TrackInfoYear");
	        trackShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
	        trackDescription = savedInstanceState.getString ("TrackInfoDescription");

	        trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString ("StatusText");

	        if (statusText != null)
	        {
	            setTrackTitle (statusText);
	        }

			// The refresh spinner, the menu's refresh action and the expandable flag survive
			// recreation through these saved booleans.
			refreshInProgress = savedInstanceState.getBoolean ("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean ("NeedRefreshAction");

			expandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
	    }

	    // Get the track to autoplay.

	    Intent intent = getIntent ();

	    if (intent != null)
	    {
	        // The launcher may request a track to start. -1 means none.
	        autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);

			intent.getBooleanExtra ("fromNotification", false);
		}

		autoPlayPending = false;

	    // When the manager is already loading or expanding, no second request is sent. The
	    // broadcast of the running job will deliver the list.
	    if (!Radio125532_PlaylistManager.isLoadingOrExpanding (this))
	    {
	    	// Whether the track arrays need expansion is derived from the track types and file
	    	// resource arrays.
	    	expandable = Playlist.isExpandable (this, R.array.Radio125532_track_types, R.array.Radio125532_track_files);

			if (expandable)
			{
	            needRefresh = true;

				// Load at once while track info is shown; otherwise accept a saved playlist up to a day old.

			    long maxAge = !trackInfoShowing && !showingInfo ? 86400000L : 0L;

			    loadPlaylistWithMaxAge (maxAge);
			}
			else
			{
		    	// A fixed list is built synchronously from the resource arrays, with files under
		    	// the asset folder, so no broadcast is needed before the adapter is set.
		    	Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander (this);

		    	pe.folder = "Radio125532/radio_playlist_505860_260045_125532";

		    	pe = pe.addTracks (this, R.array.Radio125532_track_files, R.array.Radio125532_track_titles, R.array.Radio125532_track_descriptions, R.array.Radio125532_track_types);

		    	pe.expandMode = Playlist.ExpandMode.AUTOMATIC;

		    	pe.shuffleMode = getPlaylistMode ();
		    	pe.repeatMode = Playlist.RepeatMode.OFF;
		    	// The class name is the playlist id. refreshPlaylist uses the same id, and the
		    	// download-and-play action sends it as PLAYLIST_ID.
		    	pe.id = getClass ().getName ();

		    	playlist = pe.build ();

	    	    updateRecyclerAdapter ();
			}
		}
	    else
	    {
	    	if (savedInstanceState == null)
	    	{
				// On a fresh start the expandable flag is recomputed. After recreation the saved
				// values from above are kept.
				needRefresh = expandable = Playlist.isExpandable (this, R.array.Radio125532_track_types, R.array.Radio125532_track_files);
			}

	        // A running expansion gets its spinner back, and the later EXPANDED or ERROR broadcast
	        // stops it.
	        if (Radio125532_PlaylistManager.isExpanding (this))
	        {
	            updateRefreshButton ();
	        }
	    }

	    // The hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream (AudioManager.STREAM_MUSIC);

	    LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);

	    AdManager.loadContentAd (this, adLayout);

	    Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();

	    if (display != null)
	    {
	        // The current display rotation is kept in lastRotation.
	        lastRotation = display.getRotation ();
	    }

		applyToolbarTheme (-1);
	}


	/**
	* trackInfoView
	*/

	@Override
	protected Dialog onCreateDialog (int id)
	{
	    Dialog dialog = null;

	    switch (id)
	    {
	        case DIALOG_GETTING_TRACK_INFO:
	        {
	            // Indeterminate progress while track information is fetched. onPrepareDialog
	            // starts the actual lookup.
	            ProgressDialog pd = new ProgressDialog (this);

	            pd.setMessage (getString (R.string.getting_track_info));
	            pd.setIndeterminate (true);

	            // Cancelling by back press stops the lookup and forgets the item. removeDialog
	            // makes the next showDialog build a new dialog.
	            pd.setOnCancelListener (new DialogInterface.OnCancelListener ()
				    {
				        @Override
				        public void onCancel (DialogInterface dialog)
				        {
				            if (currentTask != null)
				            {
				                currentTask.cancel (true);

				                currentTask = null;

	        		            pendingItem = null;

				                removeDialog (DIALOG_GETTING_TRACK_INFO);
				            }
				        }
				    });

	            return pd;
	        }

	        case DIALOG_TRACK_INFO:
	        {
				LayoutInflater inflater = LayoutInflater.from (this);

				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder (this)

					    .setTitle(R.string.track_info_dialog_title)
					    .setView(trackInfoView)

			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener ()
						{
							@Override
							public void onClick (DialogInterface dialog, int whichButton)
					        {
								// Both OK and cancel clear the flag, so closed dialogs are neither
								// refilled nor have their scroll saved.
								trackInfoShowing = false;
					        }
						})

			            .setOnCancelListener(new DialogInterface.OnCancelListener ()
					    {
					        @Override
					        public void onCancel (DialogInterface arg0)
					        {
				            	trackInfoShowing = false;
			                }
					    })

						.create();
				break;
			}

			default:
			{
				dialog = super.onCreateDialog (id);
		    }
	    }

	    return dialog;
	}


	/**
	* pendingItem, currentTask, trackInfoView, trackInfoShowing, lastHtml
	*/

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
	    super.onPrepareDialog (id, dialog);

	    switch (id)
	    {
	        case DIALOG_GETTING_TRACK_INFO:
	        {
	            // The lookup starts in onPrepareDialog, so every showDialog of id 3 fetches
	            // information for pendingItem.
	            final AudioItem item = pendingItem;

	            if (item != null)
	        	{
	            	// Streams are queried for their status page through StreamInfoTask. Other
	            	// items have their tags read from an asset or a file.
	            	if (item.type.isLiveStream ())
	                {
		                // A stream whose status page could not be read before is not asked again.

  		                if (isNewHtml (item.uri))
	                    {
	                        pendingItem = item;

							StreamInfoTask shoutcastTask = new StreamInfoTask (new StreamInfoTask.TrackLoadListener ()
						    {
						        @Override
						        public void onShoutcastInfo (ShoutcastInfo info)
						        {
						            // The empty sentinel is compared by identity, so only the
						            // shared empty instance counts as "no information".
						            if (info == ShoutcastInfo.empty ())
						            {
						                // An empty result records the URL in lastHtml, so later
						                // requests for the same stream skip the network fetch. The
						                // value survives rotation through the saved state.
						                lastHtml = item.uri;
						            }

					                showTrackInfo (item, info);
						        }
						    });

							// Stored so the progress dialog's cancel listener and onDestroy can
							// stop it.
							currentTask = shoutcastTask;

					        shoutcastTask.execute (new String [] {item.uri});

		                    break;
		                }

		                // A stream already known to return nothing is shown at once, with only its
		                // title and description.
		                showTrackInfo (item, ShoutcastInfo.empty ());

		                break;
					}

					pendingItem = item;

					// Both the asset and the file task report through this callback, which clears
					// the lookup state and fills the dialog fields.
					TrackInfoCallback listener = new TrackInfoCallback ()
			        {
			            @Override
			            public void onTrackInfo (TrackInfo info)
			            {
			                // Tags that could not be read count as empty.
			                final TrackInfo tags = info != null ? info : TrackInfo.empty ();

			                currentTask = null;

			                pendingItem = null;

			                // The dialog work is posted to handler, which is created with the
			                // activity on the main thread, so showDialog and removeDialog run
			                // there even if the callback does not.
			                if (handler != null)
			                {
			                    handler.post (new Runnable ()
			                    {
			                        @Override
			                        public void run ()
			                        {
			                            removeDialog (DIALOG_GETTING_TRACK_INFO);

			                            // An empty or missing tag title falls back to the playlist
			                            // item's title.
			                            trackTitle = tags.title != null && tags.title.length () > 0 ? tags.title : item.title;
			                            trackArtist = tags.artist;
			                            trackAlbum = tags.album;
			                            trackYear = tags.year;
			                            // Non-stream tracks have no stream status, and an empty
			                            // string hides that section in onPrepareDialog.
			                            trackShoutcast = "";
			                            trackDescription = item.description;

			                            trackInfoScrollY = 0;

			                            trackInfoShowing = true;

			                            showDialog (DIALOG_TRACK_INFO);
			                        }
			                    });
			                }
			            }
			        };

					if (item.isAsset ())
					{
					    AssetInfoTask assetTask = new AssetInfoTask (listener);

					    currentTask = assetTask;

					    try
					    {
					        // The asset path is the playlist folder plus the item's uri. For
					        // example, a folder "dir" and uri "track.mp3" give "dir/track.mp3".
					        // Without a folder the uri is used alone.
					        String fileName = item.uri;
					        String folder = playlist != null ? playlist.folder : "Radio125532/radio_playlist_505860_260045_125532";
					        String path = folder != null && !"".equals (folder) ? folder + "/" + fileName : fileName;

					        assetTask.execute (new AssetFileDescriptor [] {getAssets ().openFd (path)});
					    }
					    catch (IOException e)
					    {
					        // If the asset cannot be opened, the dialog still opens, showing only
					        // the title and description through showTrackInfo.
					        e.printStackTrace ();

					        currentTask = null;

					        pendingItem = null;

					        if (handler != null)
					        {
					            handler.post (new Runnable ()
					            {
					                @Override
					                public void run ()
					                {
					                    showTrackInfo (item, ShoutcastInfo.empty ());
					                }
					            });
					        }
					    }

					    break;
					}

			        // Files that are not assets are read by URI in FileInfoTask.
			        FileInfoTask remoteTask = new FileInfoTask (listener);

			        currentTask = remoteTask;

			        remoteTask.execute (new String [] {item.uri});
	        	}
	        	else if (handler != null)
	        	{
				    // With no item the progress dialog is removed and a toast says so.
				    handler.post (new Radio125532TrackErrorTask (this));
	        	}

	            break;
	        }

			case DIALOG_TRACK_INFO:
	        {
	            // Only a dialog that is meant to show, with an inflated view, is filled. The same
	            // pattern repeats for artist, album, year, stream status and description, each
	            // shown only when non-empty.
	            if (trackInfoShowing && trackInfoView != null)
				{
		            View label;
					View line;
					TextView value;

		            TextView title = (TextView) trackInfoView.findViewById (R.id.title_text);

		            if (title != null)
		            {
		                // A missing or empty title shows the track_has_no_title string instead.
		                title.setText (this.trackTitle != null && this.trackTitle.length () > 0 ? this.trackTitle : getString (R.string.track_has_no_title));
		            }

		            label = trackInfoView.findViewById (R.id.artist_heading);
		            line = trackInfoView.findViewById (R.id.artist_line);
		            value = (TextView) trackInfoView.findViewById (R.id.artist_text);

		            // Heading, divider line and value are shown or hidden together, so empty
		            // fields leave no gaps.
		            if (this.trackArtist != null && this.trackArtist.length () > 0)
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.VISIBLE);
			            }

		                if (line != null)
		                {
		                    line.setVisibility (View.VISIBLE);
			            }

		                if (value != null)
		                {
		                    value.setText (this.trackArtist);
							value.setVisibility (View.VISIBLE);
		                }
		            }
		 	        else
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.GONE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.GONE);
		                }

		                if (value != null)
		                {
		                    value.setVisibility (View.GONE);
		                }
		            }

		            label = trackInfoView.findViewById (R.id.album_heading);
		            line = trackInfoView.findViewById (R.id.album_line);
		            value = (TextView) trackInfoView.findViewById (R.id.album_text);

		            if (this.trackAlbum != null && this.trackAlbum.length () > 0)
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.VISIBLE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.VISIBLE);
		                }

		                if (value != null)
		                {
		                    value.setText (this.trackAlbum);
			                value.setVisibility (View.VISIBLE);
		                }
		            }
		            else
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.GONE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.GONE);
		                }

		                if (value != null)
		                {
		                    value.setVisibility (View.GONE);
		                }
		            }

		            label = trackInfoView.findViewById (R.id.year_heading);
		            line = trackInfoView.findViewById (R.id.year_line);
		            value = (TextView) trackInfoView.findViewById (R.id.year_text);

		            if (this.trackYear != null && this.trackYear.length () > 0)
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.VISIBLE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.VISIBLE);
		                }

		                if (value != null)
		                {
		                    value.setText (this.trackYear);
							value.setVisibility (View.VISIBLE);
		                }
		            }
		            else
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.GONE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.GONE);
		                }

		                if (value != null)
		                {
		                    value.setVisibility (View.GONE);
		                }
		            }

		            label = trackInfoView.findViewById (R.id.shoutcast_heading);
		            line = trackInfoView.findViewById (R.id.shoutcast_line);
		            value = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);

		            if (this.trackShoutcast != null && this.trackShoutcast.length () > 0)
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.VISIBLE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.VISIBLE);
		                }

		                if (value != null)
		                {
		                    value.setText (this.trackShoutcast);
							value.setVisibility (View.VISIBLE);
		                }
		            }
		            else
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.GONE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.GONE);
		                }

		                if (value != null)
		                {
		                    value.setVisibility (View.GONE);
		                }
		            }

		            label = trackInfoView.findViewById (R.id.description_heading);
		            line = trackInfoView.findViewById (R.id.description_line);
		            value = (TextView) trackInfoView.findViewById (R.id.description_text);

		            if (this.trackDescription != null && this.trackDescription.length () > 0)
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.VISIBLE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.VISIBLE);
		                }

		                if (value != null)
		                {
		                    value.setText (this.trackDescription);
							value.setVisibility (View.VISIBLE);

							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById (R.id.scrollview);

							if (scrollview != null)
							{
								// The scroll is posted so it runs after the dialog's views are
								// laid out. The saved offset is then restored, or 0 for a new
								// track.
								scrollview.post (new Runnable()
									{
										@Override
										public void run ()
										{
											scrollview.scrollTo (0, trackInfoScrollY);
									    }
									});
	                        }
		                }
		            }
		            else
		            {
		                if (label != null)
		                {
		                    label.setVisibility (View.GONE);
		                }

		                if (line != null)
		                {
		                    line.setVisibility (View.GONE);
		                }

		                if (value != null)
		                {
		                    value.setVisibility (View.GONE);
		                }
		            }
				}

				break;
		    }

		    default:
		        break;
		}
	}


	/**
	* isNewHtml, showTrackInfo
	*/

	private boolean isNewHtml (String url)
    {
		// Returns true for a non-null URL that differs from lastHtml. For example, if lastHtml is
		// "u" and the URL is "u", the stream is not queried again.
		return url != null && !url.equals (lastHtml);
    }

	/**
	 * Clears the running task and shows the track info dialog on the main thread. Artist, album
	 * and year are blanked, because stream results carry none.
	 */
	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
	// afresh.
	static void clearPendingTrackInfo (Radio125532 radio)
	{
	    radio.currentTask = null;
	    radio.pendingItem = null;
	}

	static void resetTrackInfoScroll (Radio125532 radio)
	{
	    radio.trackInfoScrollY = 0;
	}

	static void removeTrackInfoDialog (Radio125532 radio)
	{
	    radio.removeDialog (DIALOG_TRACK_INFO);
	}

	void showTrackInfo (final AudioItem item, final ShoutcastInfo info)
    {
	    // The lookup is finished as soon as this is called, so a cancel of the progress dialog no
	    // longer finds a task to stop.
	    currentTask = null;

	    pendingItem = null;

	    if (handler != null)
        {
	        handler.post (new Runnable()
		        {
		        	@Override
			        public void run ()
			        {
		                removeDialog (DIALOG_GETTING_TRACK_INFO);

		                String title;
		                String shoutcast;

		                // Any real stream info adds the stream's name under the title, separated
		                // by two line breaks, plus a status block. The empty sentinel leaves just
		                // the item title.
		                if (info != null && info != ShoutcastInfo.empty ())
		                {
		                    String newLine = System.getProperty ("line.separator");

		                    if (info.getName ().length () > 0)
		                    {
		                        title = item.title + newLine + newLine + info.getName ();
		                    }
		                    else
		                    {
		                        title = item.title;
		                    }

		                    // The status block is five lines: online or offline, current and
		                    // unique listeners, peak listeners, maximum listeners and bitrate,
		                    // each from a formatted string resource.
		                    shoutcast = getString (info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
		                        newLine +
		                        getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
		                        newLine +
		                        getString (R.string.metadata_peak_listeners, info.peakListeners) +
		                        newLine +
		                        getString (R.string.metadata_max_listeners, info.maxListeners) +
		                        newLine +
		                        getString (R.string.metadata_bitrate, info.bitrate);
		                }
		                else
		                {
		                    title = item.title;
		                    shoutcast = "";
		                }

				    	trackTitle = title;
		                trackShoutcast = shoutcast;
		                trackArtist = "";
		                trackAlbum = "";
		                trackYear = "";
		                // The description always comes from the playlist item, since stream info
		                // carries none.
		                trackDescription = item.description;

						trackInfoScrollY = 0;

						trackInfoShowing = true;

		                showDialog (DIALOG_TRACK_INFO);

		                isNewHtml (item.uri);
	        	    }
		        });
        }
	}


	/**
	* iconColor, lastRotation, toast, permission requests
	*/

	private int iconColor = -536870913;

	/**
	 * Display rotation recorded in onCreate, or -1 before that.
	 */
	private int lastRotation = -1;

	/**
	 * One Toast is reused by showToast, with its text replaced on each call.
	 */
	private Toast toast = null;

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Codes 1 to 3 serve both as storage permission request codes and as the pending action in
	 * setSoundWithPermission. Code 50 identifies the write-settings screen result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;

	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * The sound action and track waiting for a permission outcome. -1 means nothing is pending,
	 * and every outcome resets both.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
	    MenuInflater inflater = getMenuInflater ();

	    inflater.inflate (R.menu.radio_list_options_menu, menu);

		// When visible, share is pinned as an always-shown action with its own icon. Otherwise the
		// item is removed from the menu.
		if (shareVisible)
		{
		   MenuItem item = menu.findItem (R.id.share);

		   if (item != null)
		   {
		   	   item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

		   	   if (item != null)
		   	   {
	       	   	item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
	   			item.setIcon (R.drawable.ic_share_black_24dp);
		   	   }
	       }
		}
		else
	    {
			menu.removeItem (R.id.share);
		}

	    // The refresh action exists only for expandable lists. A spinner requested before the menu
	    // existed is started now.
	    if (needRefresh)
	    {
			refreshItem = menu.findItem (R.id.refresh);

			if (refreshInProgress)
			{
	    		updateRefreshButton ();
		    }
	    }
	    else
	    {
			refreshItem = null;

			menu.removeItem (R.id.refresh);
		}

		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
	    return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onPause ()
	{
	    super.onPause ();

	    // The list position and track state are saved on every pause, since the activity may not
	    // resume.
	    savePlaybackState ();

	    retainedForConfig = false;
	}


	/**
	* setShuffleMode, setRepeatMode
	*/

	private void setShuffleMode (Playlist.ShuffleMode mode, String toastText)
	{
	    // This screen's list and the service's list may be separate objects, so both get the new
	    // mode. The mode is also persisted under "PLAYLIST_MODE".
	    if (playlist != null)
	    {
	        playlist.shuffleMode = mode;
	    }

	    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist () : null;

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
	    }

		SharedPreferences prefs = getAppPreferences ();

	    if (prefs != null)
	    {
	        SharedPreferences.Editor prefsEditor = prefs.edit ();

	        if (prefsEditor != null)
	        {
	            prefsEditor.putString ("PLAYLIST_MODE", mode.name ());

	            prefsEditor.commit ();
	        }
	    }

	    if (toastText != null && toastText.length () > 0)
	    {
	        showToast (toastText);
	    }
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String toastText)
	{
	    // The service is told through setRepeatMode, and this screen's list is updated directly.
	    // The mode is persisted under "REPEAT_MODE".
	    if (audioService != null)
	    {
	        audioService.setRepeatMode (mode);
	    }

	    if (playlist != null)
	    {
	        playlist.repeatMode = mode;
	    }

	    SharedPreferences prefs = getAppPreferences ();

	    if (prefs != null)
	    {
	        SharedPreferences.Editor prefsEditor = prefs.edit ();

	        if (prefsEditor != null)
	        {
	            prefsEditor.putString ("REPEAT_MODE", mode.name ());

	            prefsEditor.commit ();
	        }
	    }

	    if (toastText != null && toastText.length () > 0)
	    {
	        showToast (toastText);
	    }
	}

	private void showChoiceDialog (String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button id. Dismissal by
		// back press goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder (this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
		    .show ();
	}

	private boolean canWriteSettings ()
	{
	    boolean canwrite = true;

		// Before Android M, writing system settings needed no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
		    canwrite = Settings.System.canWrite (this);
	    }

	    return canwrite;
	}

	private void requestWriteSettingsPermission (final int requestCode, final int trackIndex)
	{
	    // The pending action is stored before the system settings screen opens, because
	    // onActivityResult needs it to continue.
	    pendingRequestCode = requestCode;
	    pendingTrackIndex = trackIndex;

	    String message = getString (R.string.write_settings_permission_request);

	    showChoiceDialog (message,
	        new DialogInterface.OnClickListener ()
	        {
	            @Override
	            public void onClick (DialogInterface dialog, int whichButton)
	            {
	                Intent intent;

	                switch (whichButton)
	                {
	                    case DialogInterface.BUTTON_POSITIVE:
	                    {
	                        // Opens this package's write-settings page. The result comes back with
	                        // REQUEST_WRITE_SETTINGS.
	                        intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);

	                        intent.setData (Uri.parse ("package:com.dorvano.the.nature.healing"));

	                        startActivityForResult (intent, REQUEST_WRITE_SETTINGS);

	                        break;
	                    }

	                    case DialogInterface.BUTTON_NEGATIVE:
	                    default:
	                    {
	                        pendingRequestCode = -1;
	                        pendingTrackIndex = -1;

	                        break;
	                    }
	                }
	            }
	        },
	        new DialogInterface.OnCancelListener ()
	        {
				@Override
	            public void onCancel (DialogInterface dialog)
	            {
	                pendingRequestCode = -1;
	                pendingTrackIndex = -1;
	            }
	        });
	}

	private void setSoundWithPermission (int requestCode, int trackIndex)
	{
	    pendingRequestCode = requestCode;
	    pendingTrackIndex = trackIndex;

	    // Setting a sound also needs storage write access. Without it the action stays pending
	    // until onRequestPermissionsResult.
	    int permissionCheck =
	        ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
	    {
	        // When Android suggests a rationale, the user first sees an explanation dialog. OK
	        // requests the permission with the stored code, and anything else drops the pending
	        // action.
	        if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            String message = getString (R.string.file_save_permission_request);

	            showChoiceDialog (message,
	                new DialogInterface.OnClickListener ()
	                {
	                    @Override
	                    public void onClick (DialogInterface dialog, int whichButton)
	                    {
	                        switch (whichButton)
	                        {
	                            case DialogInterface.BUTTON_POSITIVE:
	                            {
	                                ActivityCompat.requestPermissions (Radio125532.this,
	                                    new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                    pendingRequestCode);

	                                break;
	                            }

	                            case DialogInterface.BUTTON_NEGATIVE:
	                            default:
	                            {
	                                pendingRequestCode = -1;
				 	                pendingTrackIndex = -1;

	                                break;
	                            }
	                        }
	                    }
	                },
	                new DialogInterface.OnCancelListener ()
	                {
						@Override
	                    public void onCancel (DialogInterface dialog)
	                    {
	                        pendingRequestCode = -1;
	                        pendingTrackIndex = -1;
	                    }
	                });
	        }
	        else
	        {
	            // Without a rationale the permission is requested directly, using the sound's
	            // request code so the result can be routed.
	            ActivityCompat.requestPermissions (this,
	                new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                requestCode);
	        }
	    }
	    else
	    {
	        // Permission is already held, so the sound is set at once and the pending action
	        // cleared.
	        switch (requestCode)
	        {
	            case REQUEST_CODE_RINGTONE:
	            {
	                setAsSound (trackIndex, RingtoneManager.TYPE_RINGTONE);

	                break;
	            }

	            case REQUEST_CODE_NOTIFICATION_SOUND:
	            {
	                setAsSound (trackIndex, RingtoneManager.TYPE_NOTIFICATION);

	                break;
	            }

	            case REQUEST_CODE_ALARM_SOUND:
	            {
	                setAsSound (trackIndex, RingtoneManager.TYPE_ALARM);

	                break;
	            }

	            default:
	                break;
	        }

	        pendingRequestCode = -1;
	        pendingTrackIndex = -1;
	    }
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults)
	{
	    switch (requestCode)
	    {
	        case REQUEST_CODE_RINGTONE:
	        {
	            // An empty result array, as when the request is interrupted, counts as refused and
	            // sets nothing.
	            if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setAsSound (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }

	            break;
	        }

	        case REQUEST_CODE_NOTIFICATION_SOUND:
	        {
	            if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setAsSound (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }

	            break;
	        }

	        case REQUEST_CODE_ALARM_SOUND:
	        {
	            if (grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setAsSound (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }

	            break;
	        }

	        default:
	        {
	            super.onRequestPermissionsResult (requestCode, permissions, grantResults);
	        }
	    }

	    // The pending action is cleared whatever the outcome, including for request codes this
	    // activity does not own.
	    pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == REQUEST_WRITE_SETTINGS)
	    {
	        if (canWriteSettings ())
	        {
	            // Write-settings access alone is not enough. The flow re-enters
	            // setSoundWithPermission to check storage access next.
	            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
	            {
	                setSoundWithPermission (pendingRequestCode, pendingTrackIndex);
	            }
	        }
	        else
	        {
	            pendingRequestCode = -1;
	            pendingTrackIndex = -1;
	        }
	    }

	    super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
	    int id = item.getItemId ();

	    boolean processed = false;

	    switch (id)
	    {
	        // This action only reports that there is no current track.
	        case R.id.goto_current_track:
	        {
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();

				processed = true;

	            break;
	        }

	        case R.id.refresh:
	        {
				// The scroll position is saved before the list is rebuilt, so
				// updateRecyclerAdapter can restore it when the expanded list arrives.
				savePlaybackState ();

				refreshPlaylist ();

				getEventName ();
				getActivityTitleForAnalytics ();

				processed = true;

		        break;
		    }

	        case R.id.repeat_mode_all:
	        {
	            // The repeat actions apply only when a playlist exists. Otherwise processed stays
	            // false and the parent handles the item.
	            if (playlist != null)
	            {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode (mode, null);

					processed = true;
	            }
	            break;
	        }

	        case R.id.repeat_mode_off:
	        {
	            if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode (mode, null);

					processed = true;
				}
	            break;
	        }

	        case R.id.repeat_mode_single:
	        {
	            if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode (mode, null);

					processed = true;
	            }
	            break;
	        }

	        case R.id.share:
	        {
				String str = "";

				// Sharing prefers the service's now-playing text and a remote track's URL. Otherwise it
				// describes the list's current item, and finally falls back to the app name.
				if (audioService != null && audioService.hasTrack ())
	            {
	                String nowPlaying = audioService.getNowPlayingText ();

				    if (nowPlaying != null && nowPlaying.length () > 0 && !nowPlaying.equals (getString (R.string.no_track)))
				    {
		    			str = getString (R.string.listening_to, nowPlaying);
				    }

	                // A remote current item appends its URI after the now-playing text, separated
	                // by a space when both exist.
	                AudioItem currentItem = audioService.getCurrentItem ();

	                if (currentItem != null && currentItem.isRemote ())
	                {
					    if (str.length () > 0)
					    {
	             	 	    str += " ";
	             	 	}

	                 	str += currentItem.uri;
	                }
	 	        }
				else if (playlist != null && playlist.getCurrentIndex () != -1)
	            {
	           		str = buildShareDescription (playlist.getCurrentItem ());
	            }

				// When nothing else produced text, the share says the user is listening to the app
				// itself.
				if (str.length () == 0)
		    	{
		    	    str = getString (R.string.listening_to, AppInfo.getAppName (this, listenerId));
		    	}

			    Intent intent = new Intent (Intent.ACTION_SEND);

			    intent.setType ("text/plain");
			    intent.putExtra (Intent.EXTRA_TEXT, str);

			    startActivity (intent);

				processed = true;
				break;
	        }

	        case R.id.shuffle_mode_off:
	        {
	            // The shuffle actions leave processed false, so the parent's handler also sees the
	            // item after the mode changes.
	            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode (mode, null);

	            break;
	        }

	        case R.id.shuffle_mode_on:
	        {
	            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode (mode, null);

	            break;
	        }

	        case R.id.stop:
	        {
				// Stop is sent as a service intent, so the service handles it through its own
				// command path.
				if (audioService != null)
				{
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}

				processed = true;

	            break;
	        }

	        default:
	            break;
	    }

	    // Unhandled items go to the parent's handler.

	    return processed ? true : super.onOptionsItemSelected (item);
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
	    int itemId = item.getItemId ();

	    // Items without an id are not list entries from this screen, so the parent handles them.
	    if (itemId == -1)
	    {
		    return super.onContextItemSelected (item);
	    }

	    int groupId = item.getGroupId ();

	    switch (groupId)
        {
			// Group ids are set in onCreateItemContextMenu: 6 track info, 1 ringtone, 2 notification
			// sound, 3 alarm sound and 4 share. The download and playback groups are handled here
			// too.
			case 6: // track info
		   	{
				if (playlist != null)
				{
					// The item id is the list position given to menu.add in
					// onCreateItemContextMenu.
					AudioItem audioItem = playlist.getItem (itemId);

		            if (audioItem != null)
		            {
						audioItem.type.isLiveStream ();

						pendingItem = audioItem;

			            showDialog (DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}

            case 1: // ringtone
            {
                if (ringtoneAllowed)
                {
                    // Write-settings access is obtained first, then storage access in
                    // setSoundWithPermission. The item is reported handled even while permissions
                    // are still pending.
                    if (canWriteSettings ())
                    {
						setSoundWithPermission (REQUEST_CODE_RINGTONE, itemId);
                	}
                    else
                    {
                        requestWriteSettingsPermission (REQUEST_CODE_RINGTONE, itemId);
                    }

                    return true;
			    }

				break;
            }

            case 2: // notification sound
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings ())
                    {
                        setSoundWithPermission (REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                    }
					else
                    {
                        requestWriteSettingsPermission (REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                    }

                    return true;
                }

	            break;
            }

	        case 3: // alarm sound
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings ())
                    {
						setSoundWithPermission (REQUEST_CODE_ALARM_SOUND, itemId);
                    }
					else
                    {
                        requestWriteSettingsPermission (REQUEST_CODE_ALARM_SOUND, itemId);
                    }

                    return true;
                }

	            break;
            }

			case 4: // share
			{
                if (shareAllowed)
                {
                    // intent stays null on any failure. In that case a toast explains it, and the
                    // switch falls through to return true at the end.
                    Intent intent = null;

				    if (playlist != null)
				    {
					    AudioItem audioItem = playlist.getItem (itemId);

						if (audioItem != null)
						{
					        String str = buildShareDescription (audioItem);

							if (str.length () == 0)
							{
					    	    str = getString (R.string.listening_to, AppInfo.getAppName (this, listenerId));
					    	}

						    intent = new Intent (Intent.ACTION_SEND);

						    intent.setType ("text/plain");
						    intent.putExtra (Intent.EXTRA_TEXT, str);
						}
						else
						{
						    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
						}
					}
					else
					{
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
					}

					if (intent != null)
					{
					    startActivity (intent);

					    return true;
					}
			    }

				break;
			}

			case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (itemId);

			   		if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
					{
		                // Each PendingIntent gets a fresh request code from IdGenerator, so one
		                // does not replace an earlier one whose intent compares equal.
		                int pendingId = IdGenerator.next ();

		                Playlist currentPlaylist = playlist;

		                String title = audioItem.title;

		                Intent autoplayIntent =
							new Intent ("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);

						autoplayIntent.putExtra ("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);

						autoplayIntent.putExtra ("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
				        {
							autoplayIntent.putExtra ("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", currentPlaylist.id);
		                }

						// The autoplay intent carries the track index, the player type, the
						// playlist id and the manager's action prefix, so the service can play the
						// right track once the download ends.
						autoplayIntent.putExtra ("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125532_PlaylistManager.getActionPrefix ());

		                if (title != null && !title.isEmpty ())
                        {
		                    autoplayIntent.putExtra ("com.dorvano.the.nature.healing.extra.TITLE", title);
		                }

						// A second PendingIntent lets the service ask the playlist manager to load
						// this screen's saved playlist file.
						Intent loadIntent = Radio125532_PlaylistManager.createLoadIntent (this, "Radio125532_playlist.json");

			            autoplayIntent.putExtra ("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.next (), loadIntent, 0));

				        // A null PendingIntent stops the action with an error toast, before any
				        // download is started.
				        PendingIntent autoplayPendingIntent = PendingIntent.getService (this, pendingId, autoplayIntent, 0);

		                if (autoplayPendingIntent == null)
						{
		                    Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();

		                    return true;
					    }

				        // A bound cache service starts the download directly. Otherwise an
				        // explicit DOWNLOAD intent carries the same URI, autoplay flag and
				        // PendingIntent.
				        if (cacheService != null)
						{
				            cacheService.startDownload (audioItem.uri, false, true, autoplayPendingIntent);
						}
                        else
                        {
		                    Intent cacheIntent =
								new Intent ("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);

                            cacheIntent.putExtra ("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);

		                    cacheIntent.putExtra ("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);

		                    cacheIntent.putExtra ("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

                            startService (cacheIntent);
                        }

                        getEventName ();
                        getActivityTitleForAnalytics ();
					}
				}

                break;
            }

			case 12: // download
			{
			    if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (itemId);

	   				if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
					{
				        // Queuing for download needs a downloadable, non-live item. Without a
				        // bound cache service the DOWNLOAD intent is sent with AUTOPLAY false.
				        if (cacheService != null)
		        		{
						    cacheService.queueDownload (audioItem.uri);
						}
                        else
                        {
    			            Intent cacheIntent =
	                            new Intent ("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);

				            cacheIntent.putExtra ("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);

			                cacheIntent.putExtra ("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);

			       	        startService (cacheIntent);
           		        }
	    		    }
				}

			    break;
			}

			case 13: // cancel download
			{
			    // Cancelling needs the bound cache service, and no intent fallback exists for it.
			    if (playlist != null && cacheService != null)
		        {
					AudioItem audioItem = playlist.getItem (itemId);

			   		if (audioItem != null)
					{
					    cacheService.cancelDownload (audioItem.uri);
				    }
				}

	            break;
			}

	        case 14:
			case 15: // play
			{
				// Groups 14 and 15 both play the chosen position through playTrack.
				playTrack (itemId);

				getEventName ();
				getActivityTitleForAnalytics ();

	            break;
            }

	        case 16: // pause
			{
			    // Pause and stop act only on the track the service is currently playing from this
			    // same list.
			    if (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId))
			    {
				    audioService.playerType = 3;

					audioService.setAutoStart (false);

					startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
				}

	            break;
			}

	        case 17: // stop
			{
		   		if (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId))
			    {
				    audioService.playerType = 3;

					audioService.setAutoStart (false);

					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
				}

		   	    break;
	        }

	        case 18: // restart from the beginning
	        {
	            if (audioService != null && playlist != null)
	            {
	                // The restart handler redraws the list only if it changed something. The
	                // current track is stopped and its stored value set to 0, and any other track
	                // just has its value reset.
	                boolean processed = false;

			   		if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId))
				    {
					    audioService.playerType = 3;

						audioService.setAutoStart (false);

					    audioService.stopPlayback ();

			    	    if (cacheService != null)
					    {
			    		    cacheService.setItemValue (playlist.getUri (itemId), 0);
					    }

                        processed = true;
				    }
					else if (cacheService != null)
					{
	          			cacheService.setItemValue (playlist.getUri (itemId), 0);

                        processed = true;
					}

                    if (processed)
                    {
	      		   	    RecyclerView.Adapter adapter = recyclerView.getAdapter ();

	        		    if (adapter != null)
		   	    	    {
		   	        	    adapter.notifyDataSetChanged ();
				        }
					}
	            }

				break;
	        }

	        case 19: // delete local file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (itemId);

	                if (audioItem != null)
					{
				        if (cacheService != null)
		                {
                            cacheService.deleteCache (audioItem.uri);
				        }
         				else
	         			{
     			            Intent cacheIntent =
	                            new Intent ("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);

						    cacheIntent.putExtra ("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);

			       	        startService (cacheIntent);
					    }
				    }
				}

			    break;
			}

			default:
			{
			    // Unknown groups go to the parent, and every handled group returns true below.
			    return super.onContextItemSelected (item);
			}
        }

	    return true;
	}


	/**
	* buildShareDescription, showToast
	*/

	private String buildShareDescription (AudioItem item)
	{
	    // Builds "title (artist, album, year)" with only the parts present, adds the URI for
	    // remote items, and wraps the result in the listening_to string. For example, title
	    // "Song", artist "A" and year "1999" give "Song (A, 1999)".
	    String str = "";

	    if (item != null)
	    {
	        if (item.title != null && item.title.length () > 0)
	        {
	            String title = item.title;

	            String author = item.artist;
	            String album = item.album;
	            String track = item.year;

	            boolean hasAuthor = author != null && author.length () > 0;
	            boolean hasAlbum = album != null && album.length () > 0;
	            boolean hasTrack = track != null && track.length () > 0;

	            // The details in brackets are added only when at least one of artist, album or
	            // year is non-empty, so a bare title stays as it is.
	            if (hasAuthor || hasAlbum || hasTrack)
	            {
	                String details = title + " (";

	                if (hasAuthor)
	                {
	                    details += author;

	                    if (hasAlbum)
	                    {
	                        details += ", " + album;
	                    }

	                    if (hasTrack)
	                    {
	                        details += ", " + track;
	                    }
	                }
	                else if (hasAlbum)
	                {
	                    details += album;

	                    if (hasTrack)
	                    {
	                        details += ", " + track;
	                    }
	                }
	                else if (hasTrack)
	                {
	                    details += track;
	                }

	                title = details + ")";
	            }

	            // Remote items end with their URI. When the title is empty, the URI stands alone
	            // without a leading space.
	            if (item.isRemote ())
	            {
	                str = (title.length () > 0 ? title + " " : title) + item.uri;
	            }
	            else
	            {
	                str = title;
	            }
	        }
	        else if (item.uri != null && item.uri.length () > 0)
	        {
	            str = item.uri;
	        }
	    }

	    // The wrapper is applied even when no title or URI was found, so the returned string comes
	    // from the listening_to format.
	    str = getString (R.string.listening_to, str);

	    return str;
	}

	private void showToast (String message)
	{
	    if (message != null && message.length () > 0)
	    {
	        // The Toast is made once with empty text and reused, so a new message replaces the
	        // previous text.
	        if (toast == null)
	        {
	            toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
	        }

	        if (toast != null)
	        {
	            toast.setText (message);

	            toast.show ();
	        }
	    }
	}

	private boolean isPlayingThisPlaylist ()
	{
	    // True only when both the service and the playlist exist and isSameAs reports the
	    // service's list as the same playlist.
	    boolean playing = audioService != null &&
	        playlist != null && playlist.isSameAs (audioService.getPlaylist ());

	    return playing;
	}


	/**
	* onClick
	*/

	@Override
	public void onClick (View v)
	{
	    int id;

	    if (v != null)
	    {
		    if ((id = v.getId ()) == R.id.play)
			{
		        if (audioService != null)
		        {
					// Pressing play always hands this list to the service, even when it was
					// playing another one.
					audioService.setPlaylist (playlist);

					audioService.playerType = 3;

					Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

					// The track to play is the list's current index, or 0 when there is no
					// playlist.
					intent.putExtra ("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);

					intent.putExtra ("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

                    startService (intent);

	                getEventName ();
	                getActivityTitleForAnalytics ();
				}
			}
			else if (id == R.id.pause)
	    	{
		        if (audioService != null)
		        {
			 		startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
		        }
	    	}
			else if (id == R.id.stop)
	    	{
		        if (audioService != null)
		        {
			      	startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
		        }
	    	}
			else if (id == R.id.prev)
	    	{
	    	    // While the service plays this list, it moves tracks itself. Otherwise only the
	    	    // list's current index moves and the rows are redrawn, without starting playback.
	    	    if (isPlayingThisPlaylist ())
		        {
 				    startService (new Intent (audioService.getPrevAction (), null, this, audioService.getClass ()));
		        }
			    else if (playlist != null)
			    {
			        playlist.previous ();

					RecyclerView.Adapter adapter = recyclerView.getAdapter ();

					if (adapter != null)
					{
					    adapter.notifyDataSetChanged ();
		            }
		        }
	            else
		        {
		            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		        }
	    	}
			else if (id == R.id.next)
	    	{
	    	    if (isPlayingThisPlaylist ())
		        {
 				   startService (new Intent (audioService.getNextAction (), null, this, audioService.getClass ()));
		        }
			    else if (playlist != null)
			    {
			        playlist.advance (Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter ();

					if (adapter != null)
					{
					    adapter.notifyDataSetChanged ();
		            }
		        }
	            else
		        {
		            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		        }
	    	}
			else if (id == R.id.indicator_shuffle)
			{
	            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
	            // getPlaylistMode reports, and a toast announces the new state.
	            if (getPlaylistMode () == Playlist.ShuffleMode.SEQUENTIAL)
		        {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				}
				else
			    {
         	        setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
			}
			else if (id == R.id.indicator_repeat)
			{
			    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, reading the
			    // current mode from this list only. A missing list or mode counts as OFF.
			    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

	            switch (mode)
	            {
				    case OFF:
		            {
	          			setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));

				        break;
				    }

		            case ONE_TRACK:
		            {
					   	setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));

					    break;
		            }

		            case ALL_TRACKS:
					{
			            setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));

				        break;
				   	}

				    default:
				        break;
	 	        }
			}
		}
	}

	@Override
	public final void onItemClick (int position)
	{
	    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
	    if (position >= 0)
	    {
	        playTrack (position);

		    getEventName ();
		    getActivityTitleForAnalytics ();
	    }
	}

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int position)
	{
	    // Entries are only offered for a valid position. Each entry uses that position as its item
	    // id and a group id that onContextItemSelected maps to an action.
	    if (playlist != null && playlist.isValidIndex (position))
	    {
		    AudioItem audioItem = playlist.getItem (position);

		    if (audioItem != null)
		    {
		        menu.setHeaderTitle (audioItem.title);

			    // Track info is only offered when the row has an item, whose title also heads the
			    // menu.
			    menu.add (6, position, 0, R.string.audio_context_menu_track_info);
		    }
		    else
		    {
		        menu.setHeaderTitle (R.string.audio_context_menu_title);
		    }

	        // The ringtone entry also requires a phone radio, matching the check in setAsSound.
	        if (ringtoneAllowed && hasTelephony ())
	        {
	            menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
	        }

	        if (notificationAllowed)
	        {
	            menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
	        }

	        if (alarmAllowed)
	        {
	            menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }

	        if (shareAllowed)
	        {
			    menu.add (4, position, 0, R.string.audio_context_menu_share);
	        }
	    }
	}

	private boolean hasTelephony ()
	{
	    boolean hasTelephony = true;

	    // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE marks the
	    // device as having no phone.
	    TelephonyManager tm = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);

	    if (tm != null && tm.getPhoneType () == TelephonyManager.PHONE_TYPE_NONE)
	    {
	        // Wi-Fi only device.

	        hasTelephony = false;
	    }

	    return hasTelephony;
	}


	/**
	* setAsSound, soundTypeName
	*/

	private void setAsSound (int position, int type)
	{
		// Storage must be mounted. The item must be a valid, non-live track, and ringtones also
		// need telephony. Each failure shows a specific toast instead.
		boolean mounted = Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());

	    if (mounted)
	    {
	        if (playlist != null)
	        {
	            AudioItem item = playlist.isValidIndex (position) ? playlist.getItem (position) : null;

	            if (item != null)
	            {
		            if (item.type.isLiveStream ())
		            {
	   	                Toast.makeText (this, getString (R.string.unable_to_set_live_stream, soundTypeName (type)), Toast.LENGTH_LONG).show ();

			            return;
	                }

	                if (!hasTelephony () && type == RingtoneManager.TYPE_RINGTONE)
	                {
	        	        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();

	                    return;
            	    }

	                // The item, the playlist's asset folder and the sound type go to
	                // SetRingtoneService, and its result comes back through SetRingtoneReceiver.
	                Intent mi = new Intent (this, SetRingtoneService.class);
	                mi.putExtra ("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
	                mi.putExtra ("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                mi.putExtra ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);

	                startService (mi);
	            }
			    else
			    {
	   	            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
	            }
	        }
	        else
	        {
	            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
	        }
	    }
	    else
	    {
	        Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, soundTypeName (type)), Toast.LENGTH_LONG).show ();
	    }
	}

	private String soundTypeName (int type)
	{
		int id;

	    // Maps the RingtoneManager sound type to its display name for the error toasts.
	    switch (type)
	    {
	        case RingtoneManager.TYPE_RINGTONE: { id = R.string.ringtone; break; }

	        case RingtoneManager.TYPE_NOTIFICATION: { id = R.string.notification_sound; break; }

	        case RingtoneManager.TYPE_ALARM: { id = R.string.alarm_sound; break; }

	        // Only the three RingtoneManager types used by the context menu are accepted. Any
	        // other type throws.
	        default: { throw new IllegalArgumentException ("Invalid type: " + type); }
	    }

	    return getString (id);
	}


	/**
	* progressUpdater, playTrack
	*/

	private Runnable progressUpdater = new Runnable ()
	{
	    @Override
	    public void run ()
	    {
	        // Each tick reads the position once. A missing service ends the ticks, because nothing
	        // is reposted.
	        if (audioService != null)
	        {
	            // With a seek bar, the tick moves it and reposts itself through the seek bar.
	            // Otherwise it reposts through the time view. Either way, ticking stops once the
	            // service is not playing.
	            if (seekBar != null)
	            {
	                int pos = audioService.getPosition ();

	                if (pos != -1)
	                {
						seekBar.setProgress (pos);

	                    setCurrentTimeText (TimeFormatter.format (pos));
	                }
	                else
	                {
						seekBar.setProgress (pos);

		                setCurrentTimeText ("0:00");
	                }

					if (audioService.isPlaying ())
	                {
						// Check in another second.

    	                seekBar.postDelayed (progressUpdater, 1000);
		            }

			        return;
	            }

	            // Without a seek bar only the time text is updated, with -1 shown as 0:00.
	            int pos = audioService.getPosition ();

	            if (pos != -1)
	            {
	                setCurrentTimeText (TimeFormatter.format (pos));
	            }
	            else
	            {
	                setCurrentTimeText ("0:00");
	            }

			    if (audioService.isPlaying ())
	            {
					// Check in another second.

	                timeCurrentView.postDelayed (progressUpdater, 1000);
	            }
	        }
	    }
	};

	private void refreshPlaylist ()
	{
	    // The expansion request names the resource arrays and the playlist file. The manager
	    // expands them and, because of SAVE_AFTER_EXPANDING, writes the file.
	    Intent intent = new Intent ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.action.EXPAND", null, getApplicationContext (), Radio125532_PlaylistManager.class);

    	Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander (this);

    	pe.folder = "Radio125532/radio_playlist_505860_260045_125532";

    	pe.expandMode = Playlist.ExpandMode.AUTOMATIC;

    	pe.shuffleMode = getPlaylistMode ();
    	pe.repeatMode = Playlist.RepeatMode.OFF;
    	pe.id = getClass ().getName ();

		// The template list travels through a static field of the manager, so it must be set
		// before startService delivers the EXPAND intent.
		Radio125532_PlaylistManager.setCurrentPlaylist (pe.build ());

	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125532_track_files);
	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125532_track_titles);
	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125532_track_descriptions);
	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125532_track_types);
	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125532_playlist.json");

		intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    startService (intent);

		// The spinner runs until the EXPANDED or ERROR broadcast calls hideRefreshProgress.
		updateRefreshButton ();
	}

	private void savePlaylistFile ()
	{
	    Intent intent = new Intent ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.action.SAVE", null, this, Radio125532_PlaylistManager.class);

	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125532_playlist.json");

	    // As in refreshPlaylist, the list is handed over statically before the SAVE intent starts
	    // the manager.
	    Radio125532_PlaylistManager.setCurrentPlaylist (playlist);

	    startService (intent);
	}

	private void playTrack (int position)
	{
	    // The list's current index moves even when the service is not available, so the selection
	    // is kept for later.
	    if (playlist != null)
	    {
	        playlist.setCurrentIndex (position);
	    }

	    // The item comes from the adapter at the same position. Without an adapter or a service,
	    // nothing is played.
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem (position) : null;

	    if (item != null && audioService != null)
	    {
		 	audioService.setPlaylist (playlist);

		    audioService.playerType = 3;
			audioService.setAutoStart (false);

			Intent i = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

			i.putExtra ("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);

	        startService (i);

            // Resetting titleView makes the next refreshPlaybackUi write the new track's title.
            titleView = null;

	        // When not bound yet, the PLAY intent is also used to bind. audioConnection then
	        // refreshes the controls, and otherwise they refresh at once.
	        if (!serviceBound)
	        {
	            serviceStarted = true;

	            bindService (i, audioConnection, Context.BIND_AUTO_CREATE);
	        }
	        else
	        {
				refreshPlaybackUi ();
	        }
	    }
	}

	private void loadPlaylistWithMaxAge (long maxAge)
	{
	    Intent intent = new Intent ("com.dorvano.the.nature.healing.Radio125532.PlaylistManager.action.LOAD", null, this, Radio125532_PlaylistManager.class);

	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125532_playlist.json");

	    // The manager accepts a saved file only if it is younger than maxAge milliseconds. It
	    // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	    // expansion.
	    intent.putExtra ("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

	    startService (intent);
	}


	/**
	* savedInstance
	*/

	@Override
	public void onSaveInstanceState (Bundle instanceState)
	{
	    super.onSaveInstanceState (instanceState);

	    // The key names here must match those read back in onCreate.
	    if (pendingItem != null)
	    {
		    instanceState.putParcelable ("GettingTrackInfo", pendingItem);
	    }

		// The stream URL that returned no status is kept, so it is not queried again after
		// recreation.
		instanceState.putString ("LastBad7Html", lastHtml);

		instanceState.putBoolean ("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read from the live dialog view only while the dialog shows.
		// Otherwise the previous offset is not saved.
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById (R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY ();

				instanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}

	    instanceState.putString ("TrackInfoTitle", trackTitle);
	    instanceState.putString ("TrackInfoAlbum", trackAlbum);
	    instanceState.putString ("TrackInfoArtist", trackArtist);
	    instanceState.putString ("TrackInfoYear", trackYear);
	    instanceState.putString ("TrackInfoShoutcast", trackShoutcast);
	    instanceState.putString ("TrackInfoDescription", trackDescription);

  	    // These flags restore the refresh spinner, the refresh action and the expandable state in
  	    // onCreate.
  	    instanceState.putBoolean ("StartProgressWhenActionReady", refreshInProgress);

	    instanceState.putBoolean ("NeedRefreshAction", needRefresh);

  	    instanceState.putBoolean ("PlaylistIsExpandable", expandable);

	    instanceState.putString ("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState (Bundle instanceState)
	{
	    super.onRestoreInstanceState (instanceState);
	}

	@Override
	protected void onResume ()
	{
	    super.onResume ();
	}

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	@Override
	protected void onDestroy ()
	{
	    // A running info lookup is cancelled so its callback finds no pending item.
	    if (currentTask != null)
        {
            currentTask.cancel (true);

            currentTask = null;
        }

        pendingItem = null;

		// The service reference is dropped after any unbinding in onStop, so callbacks arriving
		// late see no service.
		audioService = null;

	    super.onDestroy ();
	}

	@Override
	protected void onRestart ()
	{
	    super.onRestart ();

	    // Only expandable playlists are reloaded on return.
	    if (expandable)
	    {
     	    AdManager.refresh ();

			// The manager's stored status decides how to reload. After an expansion the list is
			// expanded again, and after a save the file is reloaded if it is more than a day old.
			PlaylistStatus playlistStatus = Radio125532_PlaylistManager.readStatus (this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
	            refreshPlaylist ();

	            return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
	            // Reload the saved playlist if it is older than a day.

	            loadPlaylistWithMaxAge (86400000L);
	        }
		}
	}


	/**
	* ringtoneReceiver
	*/

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {
	        String action = intent.getAction ();

	        if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals (action))
	        {
	        }
	        else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals (action))
	        {
	        }
	    }
	}


	/**
	* handler
	*/

	private final Handler handler = new Handler ();
}

/*
 * Runs a radio-style playlist screen. It lists the tracks in a RecyclerView, sends play, pause,
 * stop, previous and next to AudioService as startService intents, and updates the controls from
 * the service's local broadcasts. The playlist is either built straight from resource arrays or,
 * when expandable, loaded, expanded and saved in the background by Radio125540_PlaylistManager,
 * whose replies arrive in PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes each of those steps, so the bindings and receivers
 * exist only between the two calls. After each playlist load and each cache connection,
 * CacheSyncTask checks the cache entries against files on disk and the player, and context menu
 * actions set sounds, share, manage the cache or fetch track info.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio125540 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
// Public types

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Turns the audio service's broadcasts into UI changes. Every broadcast is dropped unless
		 * the service's playlist isSameAs this screen's, so a track played from another screen
		 * never moves these controls. After any state change, all rows are redrawn so each row can
		 * show its new play state.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			AudioService.PlaybackState state;

			final String action = intent.getAction();

			if(!isPlayingThisPlaylist())
				return;

			if("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateStr = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
				intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
				String msg;

				// valueOf needs the extra to be exactly a PlaybackState constant name. A missing
				// extra throws NullPointerException and an unknown name throws
				// IllegalArgumentException, and either one leaves onReceive.
				state = AudioService.PlaybackState.valueOf(stateStr);
				switch(state)
				{
					// Stopped rewinds the progress display, brings back the play button and holds
					// the time text steady. The title is cleared only when it shows something
					// other than the no-track text, so that message survives a stop.
					case Stopped:
					{
						resetProgress();
						setPlayPauseVisibility(false);
						stopBlinking();

						if(statusText != null)
						{
							msg = getString(R.string.no_track);
							if(!statusText.equals(msg))
								setTrackTitle("");
						}
						break;
					}

					// Playing reloads the title and position from the service, and
					// updatePlaybackUi starts the once-a-second progress updates.
					case Playing:
					{
						updatePlaybackUi();
						setPlayPauseVisibility(true);
						stopBlinking();
						break;
					}

					// Preparing shows the service's now-playing text right away and puts both the
					// seek bar and the time at zero, because the new track has no position yet.
					// The pause button is shown, as for Playing.
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						setPlayPauseVisibility(true);
						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;
					}

					// Paused shows the play button and sets the time display blinking through
					// BlinkTimer until another state calls stopBlinking.
					case Paused:
					{
						setPlayPauseVisibility(false);
						startBlinking();
						break;
					}
					default:
						break;
				}

				// The state of this track has changed, so refresh the list view
				//
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent. The same value moves the seek bar
				// and, through TimeFormatter, the time text. Without a seek bar only the text
				// changes.
				if(seekBar != null)
				{
					final int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					// No seekbar, just a time display, so update it
					//
					final int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. Real text is replaced
				// by an empty title when the service is stopped and the line currently shows
				// anything other than the no-track text, as in the Stopped case above.
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action))
			{
				// Only a non-null message replaces the title. An ERROR broadcast without one
				// leaves the line as it was.
				final String errorMsg = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
				if(errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles the results from Radio125540_PlaylistManager. LOADED and EXPANDED both swap in the
	 * manager's playlist. Only LOADED saves it again, because refreshPlaylist already asks the
	 * manager to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			PlaylistStatus status;

			final String action = intent.getAction();
			boolean playRequestPending = false;

			if("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Update the track list UI or refresh it if necessary
				//
				if(audioService != null)
				{
					// playRequestPending is decided before playlist is replaced. It is true when
					// the service has no playlist or holds this screen's, so the new list may go
					// to the service without replacing another screen's queue.
					final Playlist audioPlaylist = audioService.getPlaylist();
					if(audioPlaylist == null || audioPlaylist.isSameAs(playlist))
						playRequestPending = true;
				}

				// The modes are read from the playlist that is about to be replaced. The user's
				// shuffle and repeat choices therefore carry over onto the loaded list.
				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// The manager hands over its result through a static slot, not the intent. A null
				// result leaves the current playlist and adapter as they are, but the cache sync
				// below still runs.
				final Playlist incomingPlaylist = Radio125540_PlaylistManager.getLoadedPlaylist();
				if(incomingPlaylist != null)
				{
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already give the list to the service. The
					// setPlaylist call below repeats this when playRequestPending is set, and
					// audioService cannot be null there because the flag is only set when it is
					// not.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if(playRequestPending)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// A reload brings no state broadcast, so if the service is paused on this
					// playlist the time display is set blinking here, as the Paused broadcast
					// would do.
					if(audioService != null && isPlayingThisPlaylist())
					{
						// Update the state
						//
						if(audioService.getState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
				// A new CacheSyncTask replaces the field each time. owner must be set before
				// execute because doInBackground reads the playlist and both services through it.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Radio125540.this;
				cacheSyncTask.execute();
			}
			else if("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Rebuild the playlist from the resources
				//
				refreshPlaylist();
			}
			else if("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Update the adapter or refresh it if necessary
				//
				playRequestPending = false;
				// This is the same hand-over test as for a load. It must run before playlist is
				// replaced below.
				if(audioService != null)
				{
					final Playlist audioPlaylist = audioService.getPlaylist();
					if(audioPlaylist == null || audioPlaylist.isSameAs(playlist))
						playRequestPending = true;
				}

				final Playlist.RepeatMode repeatMode = currentRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				final Playlist incomingPlaylist = Radio125540_PlaylistManager.getLoadedPlaylist();
				if(incomingPlaylist != null)
				{
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if(playRequestPending)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner that refreshPlaylist opened is closed here whether or not a playlist
				// arrived.
				stopRefreshing();
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Radio125540.this;
				cacheSyncTask.execute();
			}
			else if("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here
			}
			else if("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Respond to the various error conditions
				//
				final String strStatus = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING needs action: it closes the spinner that refreshPlaylist
				// opened. Load and save failures leave the screen as it is. A status string that
				// is not a PlaylistStatus name makes valueOf throw.
				if(strStatus != null)
				{
					status = PlaylistStatus.valueOf(strStatus);
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

// Public methods

	@Override
	public void onClick(final View v)
	{
		int currentIndex;

		// Routes the control buttons by view id. Play, pause and stop go to the service as intents
		// addressed to its own class. Previous and next go to the service only while it plays this
		// playlist; otherwise they just move the current track within the local list.
		if(v != null)
		{
			final int viewId = v.getId();

			if(viewId == R.id.play)
			{
				if(audioService != null)
				{
					// The service gets this playlist before the play intent, so the track index in
					// the intent refers to this list. With no playlist, the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					{
						final Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						currentIndex = 0;
						if(playlist != null)
							currentIndex = playlist.getCurrentIndex();
						actionIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", currentIndex);
						actionIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
						startService(actionIntent);
					}

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					final Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					final Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			}
			else if(viewId == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					final Intent actionIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				else
				{
					// When the service is not on this playlist, previous only moves the playlist's
					// current index and redraws the rows. Nothing starts playing, and next below
					// works the same way.
					if(playlist != null)
					{
						playlist.previous();
						{
							final RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					final Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						{
							final RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button flips
				// between the two modes.
				if(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if(viewId == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF. Each
				// step is announced with a toast.
				switch(currentRepeatMode())
				{
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers. Each step is
	 * guarded by its flag or field, so a second onStart without an onStop in between adds nothing.
	 * updatePlaybackUi at the end acts only when a service reference exists and holds this
	 * playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Connect to the audio service
		//
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so that a repeated onStart, while the
		// connection is still pending, does not bind twice. serviceBound is set later, in
		// onServiceConnected.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent serviceIntent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too; its connection selects this screen's caches.
		if(cacheBound == false)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers go to the LocalBroadcastManager created in onCreate, so they only hear
		// broadcasts sent through that manager inside this process.
		if(audioServiceReceiver == null)
		{
			final IntentFilter receiverFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
			// Every category an intent carries must appear in the filter. Adding CATEGORY_DEFAULT
			// lets intents that carry it match, and intents with no category match anyway.
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
		}
		if(setRingtoneReceiver == null)
		{
			final IntentFilter ringtoneReceiverFilter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
		}

		if(playlistManagerReceiver == null)
		{
			final IntentFilter playlistManagerFilter = new IntentFilter("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Releases what onStart set up: it saves an expandable playlist, stops the cache sync, unbinds
	 * both services, unregisters the receivers and closes the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two saves of the same file
		// do not overlap.
		if(playlistExpandable && !Radio125540_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Clean-up code
		//
		if(cacheSyncTask != null)
		{
			// Cancelling makes the sync loop stop at its next per-item check, and onPostExecute
			// then skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(cacheBound == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title and seek bar views are dropped, so setTrackTitle and resetProgress look
		// them up again. A null trackTitle also makes updatePlaybackUi rewrite the title from the
		// service.
		trackTitle = null;
		seekBar = null;

		// Stop the refresh indicator
		//
		stopRefreshing();
	}

	/**
	 * Cancels any track info lookup still running and drops the service reference. The binding
	 * itself was already released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio125540_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Marks that the activity is being retained across a configuration change. onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

// Protected methods

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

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

	/**
	 * savePrefs runs on every pause, so the list scroll position and current track are stored
	 * before the process may be killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePrefs();
		retainingInstance = false;
	}

// PlaylistAdapter listener methods

	@Override
	public void onItemClick(final int posn)
	{
		// A negative position from the adapter is ignored. Any other position plays that row
		// through playTrack.
		if(posn < 0)
			return;

		playTrack(posn);

		eventName();
		getActivityTitleForAnalytics();
	}

// Overridden methods

	@Override
	protected void onRestoreInstanceState(final Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Writes the track info dialog contents, the pending lookup, the refresh flags and the title
	 * text under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// Save UI state changes to the savedInstanceState. This bundle will
		// be passed to onCreate if the process is killed and restarted.
		//
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && infoView != null)
		{
			// The dialog's current scroll offset is copied into scrollY so that onPrepareDialog
			// can restore it when the dialog is built again.
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar with its own icon; without hasShare the item is removed
		// from the menu.
		if(hasShare)
		{
			MenuItem actionItem;

			actionItem = menu.findItem(R.id.share);
			if(actionItem != null)
			{
				actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(actionItem != null)
				{
					actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for an expandable playlist. If an expansion started before
		// the menu was built, progressPending is already set, and the spinner starts now that
		// refreshItem is known.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending)
				startRefreshing();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * When the activity comes back from the background, an expandable playlist is updated from the
	 * manager's last status. EXPANDED starts a new expansion, SAVED reloads the saved file if it
	 * is under a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			PlaylistStatus status;

			AdManager.refresh();
			status = Radio125540_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_EXPIRY_MILLISECS);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here set done. Anything else goes to the superclass, and a false result from
	 * it is passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		boolean done = false;
		String str;

		switch(itemId)
	    {
	        case R.id.refresh:
	        {
	            // The scroll position is saved before the refresh so that refreshAdapter can
	            // scroll back to it once the rebuilt playlist arrives.
	            savePrefs();
	            refreshPlaylist();

				eventName();
				getActivityTitleForAnalytics();

	            done = true;
	            break;
	        }

	        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
	        break;

	        case R.id.stop:
	        {
				if(audioService != null)
				{
					final Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}

				done = true;
	            break;
	        }

	        case R.id.repeat_mode_off:
			// The three repeat items need a playlist. Without one they are left to the superclass
			// and show no toast.
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				done = true;
			}
	        break;

	        case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				done = true;
			}
	        break;

	        case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				done = true;
			}
	        break;

	        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;

	        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;

	        case R.id.share:
	        {
				String text = "";

				// The share text first describes what the service plays: the listening_to string
				// around the now-playing text, with a remote item's URI added after a space.
				// Otherwise it describes this playlist's current track. With neither, it names the
				// app.
				if(audioService != null && audioService.hasTrack())
				{
					str = audioService.getNowPlayingText();
					if(str != null && str.length() > 0)
						if(!str.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, str);

					final AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null && item1.isRemote())
					{
						if(text.length() > 0)
							text += " ";
						text += item1.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					text = listeningToText(playlist.getCurrentItem());
				if(text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appName));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				done = true;
				break;
	        }

	        default:
	        	break;
	    }

		if(!done)
		{
	    	if(!super.onOptionsItemSelected(item))
	    		return false;
		}

		return true;
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it
	 * to choose between a new stream lookup and showing the stored title.
	 */
	private boolean isNewHtml(final String url)
	{
		if(url != null)
		{
			if(!url.equals(lastBadHtml))
				return true;
		}

		return false;
	}

	/**
	 * Builds the screen and decides where the playlist comes from. broadcastManager is set first,
	 * because onStart registers the receivers with it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio125540_activity_title);

		// The control bar is inflated from radio_controls into the music_controls stub. With NO_ID
		// as the inflated id, the new view keeps the id of its own layout root.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and kept. setPlayPauseVisibility uses the same lazy lookup,
		// so either may run first.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// appName starts at -1 and is resolved once to the app's name resource id, which the share
		// texts use.
		if(appName == -1)
			appName = AppInfo.getNameId(this);

		boolean gettingInfo = false;
		// Restores what onSaveInstanceState wrote. A restored pendingItem means a track info
		// lookup was interrupted, and that forces a playlist load with maximum age 0 below.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if(intent != null)
		{
			// autoPlayTrack stays -1 unless the launching intent names a track. refreshAdapter or
			// onServiceConnected plays it once both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		pendingAutoPlay = false;

		// While the manager is loading or expanding, its pending broadcast will supply the
		// playlist, so none is built here.
		if(!Radio125540_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, the resource arrays decide whether the playlist is
			// expandable. An expandable list is loaded from the saved file, with maximum age 0
			// while track info is shown or fetched and one day otherwise. A fixed list is built
			// right here and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio125540_track_types, R.array.Radio125540_track_files);
			if(playlistExpandable)
			{
				refreshNeeded = true;

				if(showingTrackInfo || gettingInfo)
					loadPlaylist(0);
				else
					loadPlaylist(PLAYLIST_EXPIRY_MILLISECS);
			}
			else
			{
				// The fixed list gets the same folder, modes and id, the class name, that
				// refreshPlaylist gives its builder, so both ways of building it describe the same
				// playlist.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio125540/radio_playlist_505860_260045_125540";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio125540_track_files,
						R.array.Radio125540_track_titles,
						R.array.Radio125540_track_descriptions,
						R.array.Radio125540_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start still works out whether refresh is offered.
			// After a restore, those flags already came from the bundle. The spinner is shown only
			// when the work in progress is an expansion.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio125540_track_types, R.array.Radio125540_track_files);
				refreshNeeded = playlistExpandable;
			}

			if(Radio125540_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Remember the current display rotation
		//
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display currentDisplay = wm.getDefaultDisplay();
		if(currentDisplay != null)
			rotation = currentDisplay.getRotation();

		// -1 tells applyTheme to take the text color from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Builds the two managed dialogs. The activity keeps each built dialog by id and calls
	 * onPrepareDialog every time it is shown, so the contents are filled there, and removeDialog
	 * forces a rebuild.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater inflater;

				inflater = LayoutInflater.from(this);
				// infoView is kept so that onPrepareDialog and onSaveInstanceState can reach the
				// fields and scroll view of the current info dialog.
				infoView = inflater.inflate(R.layout.audio_track_info, null);

			    return new AlertDialog.Builder(this)
			                .setTitle(R.string.track_info_dialog_title)
			                .setView(infoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				final ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the lookup and clears pendingItem. The
				// dialog is removed only when a task was running.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface cancelledDialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return dialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Builds a row's context menu. Each entry uses the row position as its item id and the action
	 * as its group id, and onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int posn)
	{
		AudioItem item;

		if(playlist == null)
			return;

		if(playlist.isValidIndex(posn))
		{
			item = playlist.getItem(posn);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, posn, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio. hasPhoneService treats a missing
			// TelephonyManager as having one.
			if(ringtoneEnabled)
			{
				if(hasPhoneService())
					menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, posn, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, posn, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, posn, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, posn, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id, with the row position taken from the item id. Cases that break
	 * reach the analytics calls at the end and return true. The other cases return directly, also
	 * true except in the default case.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int posn = item.getItemId();
		if(posn == AdapterView.INVALID_POSITION)
			return super.onContextItemSelected(item);

		Intent intent;

		switch(item.getGroupId())
		{
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
			{
				// Setting a sound needs permission to write system settings first. If it is
				// granted, the chain goes on to the storage permission. Otherwise the
				// write-settings screen is offered, and onActivityResult resumes the chain.
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestStoragePermission(SET_RINGTONE_REQUEST, posn);
					else
						requestWriteSettings(SET_RINGTONE_REQUEST, posn);
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_SET_ALARM:
			{
				if(alarmEnabled)
				{
					if(canWriteSettings())
						requestStoragePermission(SET_ALARM_REQUEST, posn);
					else
						requestWriteSettings(SET_ALARM_REQUEST, posn);
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
			{
				if(notificationEnabled)
				{
					if(canWriteSettings())
						requestStoragePermission(SET_NOTIFICATION_REQUEST, posn);
					else
						requestWriteSettings(SET_NOTIFICATION_REQUEST, posn);
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_DELETE_LOCAL_AUDIO_FILE:
			{
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(posn);
					if(selectedItem != null)
					{
						// With the cache service bound, the cached file is deleted directly.
						// Otherwise a DELETE intent starts the cache service with the item's URI.
						if(audioCacheService != null)
						{
							audioCacheService.deleteCache(selectedItem.uri);
							return true;
						}
						intent = new Intent(AUDIO_CACHE_ACTION_DELETE_FILE, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_REMOVE_FILE_FROM_AUDIO_CACHE:
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(posn);
					if(selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_STOP_TRACK: {
				// Stop and pause act only on the row that the service is currently on, in this
				// same playlist. For any other row they do nothing but still consume the click.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_ADD_FILE_TO_AUDIO_CACHE:
			{
				if(playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(posn);
					if(selectedItem != null)
					{
						// Only downloadable items that are not live streams are queued. A bound
						// cache service queues them directly; otherwise a DOWNLOAD intent is sent
						// with AUTOPLAY false.
						if(selectedItem.isDownloadable())
						{
							if(!selectedItem.type.isLiveStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.queueDownload(selectedItem.uri);
									return true;
								}

								intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_DOWNLOAD_FILE_AND_PLAY:
			{
				if(playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(posn);
					if(selectedItem != null)
					{
						if(selectedItem.isDownloadable())
						{
							if(!selectedItem.type.isLiveStream())
							{
								// Two fresh request codes from IdGenerator keep these
								// PendingIntents apart from earlier ones. An equal intent with the
								// same request code would give back the existing PendingIntent
								// instead of a new one.
								final int tempRequestCode = IdGenerator.next();
								final Playlist plCopy = playlist;
								final String defaultTitle = selectedItem.title;
								// playIntent asks AudioService to play this row, naming the
								// playlist id and the manager's action prefix. It also carries a
								// pending intent that starts the manager's load of the saved
								// playlist file.
								Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", posn);
								playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
								if(plCopy != null)
									playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", plCopy.id);
								playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125540_PlaylistManager.getActionPrefix());
								if(defaultTitle != null && !defaultTitle.isEmpty())
									playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", defaultTitle);
								Intent loadPlOp = Radio125540_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadPlOp, 0));
								final PendingIntent operation = PendingIntent.getService(this, tempRequestCode, playIntent, 0);
								if(operation != null)
								{
									if(audioCacheService != null)
									{
										// break skips the failure toast below and goes on to the
										// analytics calls.
										audioCacheService.startDownload(selectedItem.uri, false, true, operation);
										break;
									}

									intent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
									intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", operation);
									startService(intent);
									break;
								}
								// Reached only when PendingIntent.getService returned null.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_PAUSE_TRACK: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_PLAY_TRACK:
			case CONTEXT_MENU_GROUP_PLAY_AND_CACHE_TRACK:
				playTrack(posn);
				break;

			// For the service's current track in this playlist, playback is stopped and
			// progressReset is set even when no cache service is bound. For other rows, only a
			// bound cache service can reset the stored value to 0. The rows are redrawn after any
			// reset.
			case CONTEXT_MENU_GROUP_RESET_PLAYBACK: {
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemValue(playlist.getUri(posn), 0);
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(posn), 0);
						progressReset = true;
					}
					if (progressReset) {
						final RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}

			// Track info takes two steps: pendingItem is stored and the progress dialog shown, and
			// onPrepareDialog for that dialog starts the actual lookup.
			case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
			{
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(posn);
					if(selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_SHARE_TRACK:
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(posn);
						if(selectedItem != null)
						{
							// An empty listening text falls back to the listening_to string with
							// the app name.
							final String msg = listeningToText(selectedItem);
							final String text = msg.length() != 0 ? msg : getString(R.string.listening_to, AppInfo.getAppName(this, appName));
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							intent = shareIntent;
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if(intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		eventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The contents are filled only while showingTrackInfo is set and the view exists.
				// Otherwise the dialog shows whatever it last held.
				if(!showingTrackInfo || infoView == null)
					break;
				else
				{
					// Fill in the new info if it has been changed
					//
					TextView textView = (TextView)infoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						if(infoTitle != null && infoTitle.length() > 0)
							textView.setText(infoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					// Each optional section hides its heading, divider and text together when its
					// value is null or empty, so the dialog shows only the fields that were found.
					View headingView = infoView.findViewById(R.id.artist_heading);
					View lineView = infoView.findViewById(R.id.artist_line);
					textView = (TextView)infoView.findViewById(R.id.artist_text);
					if(infoArtist != null && infoArtist.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = infoView.findViewById(R.id.album_heading);
					lineView = infoView.findViewById(R.id.album_line);
					textView = (TextView)infoView.findViewById(R.id.album_text);
					if(infoAlbum != null && infoAlbum.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = infoView.findViewById(R.id.year_heading);
					lineView = infoView.findViewById(R.id.year_line);
					textView = (TextView)infoView.findViewById(R.id.year_text);
					if(infoYear != null && infoYear.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = infoView.findViewById(R.id.shoutcast_heading);
					lineView = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if(infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = infoView.findViewById(R.id.description_heading);
					lineView = infoView.findViewById(R.id.description_line);
					textView = (TextView)infoView.findViewById(R.id.description_text);
					if(infoDescription != null && infoDescription.length() > 0)
					{
						if(headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(textView != null)
						{
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so that it runs after the description text is
							// laid out. scrollY is 0 for a new lookup and the saved offset after a
							// restore.
							final ScrollView scrollView = ((ScrollView)infoView.findViewById(R.id.scrollview));
							if(scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else
					{
						if(headingView != null)
							headingView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(textView != null)
							textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				// The lookup works on a local copy of pendingItem, because the callbacks run later
				// and showTrackInfo clears the field.
				final AudioItem itemCopy = pendingItem;
				if(itemCopy != null)
				{
					if(itemCopy.type.isLiveStream())
					{
						// A live stream is looked up by URI only when the URI is not lastBadHtml.
						// Otherwise the dialog shows the track title at once, with empty stream
						// details.
						if(isNewHtml(itemCopy.uri))
						{
							pendingItem = itemCopy;

							// A failed lookup arrives as ShoutcastInfo.empty(), which showTrackInfo
							// shows as the title alone.
							final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(itemCopy, info);
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[]{itemCopy.uri});
						}
						else
							showTrackInfo(itemCopy, ShoutcastInfo.empty());
					}
					else
					{
						pendingItem = itemCopy;

						// Unreadable tags arrive as null, which showTrackInfo shows as the title
						// alone.
						final TrackInfoCallback resultHandler = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(itemCopy, trackInfo);
							}
						};

						// Assets are found relative to the playlist folder. For a uri a.mp3 and
						// the default folder, the asset path becomes
						// Radio125540/radio_playlist_505860_260045_125540/a.mp3. Other local items
						// are read by FileInfoTask from the URI itself.
						if(itemCopy.isAsset())
						{
							final AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
							infoTask = assetTask;
							try {
								String assetPath = itemCopy.uri;
								String folder = playlist != null ? playlist.folder : "Radio125540/radio_playlist_505860_260045_125540";
								if(folder != null && !"".equals(folder))
									assetPath = folder + "/" + assetPath;
								// openFd throws IOException for an asset that does not exist or
								// one stored compressed.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if(handler != null) {
									// The removal is posted so that it runs after the current show
									// of the progress dialog, not while that dialog is being
									// prepared.
									handler.post(new Runnable(){
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else
						{
							final FileInfoTask fileTask = new FileInfoTask(resultHandler);
							infoTask = fileTask;
							fileTask.execute(new String[]{itemCopy.uri});
						}
					}
				}
				else
				{
					// With no item the progress dialog is removed and a toast says so.
					if(handler != null) {
						handler.post(new Radio125540UnableToastRunnable(this));
					}
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Resumes a sound request after the write-settings screen. If writing is now allowed and a
	 * request is stored, the storage permission step follows with the saved code and track index.
	 * Otherwise the stored request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data)
	{
		if(requestCode == Settings_CHANGE_REQUEST)
		{
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && permissionRequestType != -1)
					requestStoragePermission(permissionRequestCode, permissionRequestType);
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A swatch color of -1 leaves the control bar's background as it is. The text color is applied
	 * either way, and -1 there makes applyTheme take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout layout;

        	layout = (LinearLayout)findViewById(R.id.music_controls);
        	if(layout != null)
        		layout.setBackgroundColor(toolbarColor);
        }

		applyTheme(textColor);
	}

	/**
	 * Completes the sound request for one of the three codes when the first result is a grant,
	 * using the track index stored in permissionRequestType. The stored request is cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

// Private methods

	private void applyTheme(int textColor) {
		// -1 means no color was given, so the text color comes from the toolbar theme. If that
		// attribute does not resolve, the field keeps its earlier value.
		if(textColor == -1)
		{
			final int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(baseTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, baseTheme));
				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = textColor;
		}
		// accentColor starts as the text color. It is replaced by the theme's accent when the
		// theme resolves, with the text color passed as the fallback.
		this.accentColor = this.textColor;

		final int baseTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(baseTheme != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, baseTheme), this.textColor);
		}

		// The icons are tinted with SRC_IN, so each icon shape keeps its outline and takes only
		// the text color.
		ImageView iconView = (ImageView)findViewById(R.id.play);
		if(iconView != null)
			iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView)findViewById(R.id.pause);
		if(iconView != null)
			iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(this.textColor);

		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(this.textColor);

		iconView = (ImageView)findViewById(R.id.stop);
		if(iconView != null)
			iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a shuffle mode to this playlist and to whatever playlist the service holds, then
	 * stores the mode's name under PLAYLIST_MODE in the shared AudioActivity preferences. The
	 * options menu passes null to skip the toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String messageIfChanged) {
		if(playlist != null)
			playlist.shuffleMode = mode;

		Playlist audioPlaylist = null;
		if(audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if(audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				// commit writes to disk synchronously on the calling thread before returning.
				e.commit();
			}
		}

		if(messageIfChanged != null)
			if(messageIfChanged.length() > 0)
				showToast(messageIfChanged);
	}

	/**
	 * Works like setShuffleMode for repeat: the service is told through setRepeatMode, this
	 * playlist is set directly, and the mode name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String messageIfChanged) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if(messageIfChanged != null)
			if(messageIfChanged.length() > 0)
				showToast(messageIfChanged);
	}

	/**
	 * One Toast is created and reused, so rapid presses replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(final String message) {
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
	 * service holds this playlist; play shows in every other case.
	 */
	private void setPlayPauseVisibility(final boolean playing) {
		final int playVisibility;
		final int pauseVisibility;
		if(playing && isPlayingThisPlaylist())
		{
			playVisibility = View.GONE;
			pauseVisibility = View.VISIBLE;
		}
		else
		{
			playVisibility = View.VISIBLE;
			pauseVisibility = View.GONE;
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(playVisibility);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(pauseVisibility);
	}

	/**
	 * The time text is made visible after stopping, because a blink may have left it INVISIBLE.
	 * Nothing happens until timeCurrent has been looked up.
	 */
	private void stopBlinking() {
		if(blinkController != null && timeCurrent != null)
		{
			blinkController.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if(blinkController != null)
			blinkController.start();
	}

	private void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist slot. That slot must
	 * be filled before the SAVE intent starts the manager, because the intent only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.SAVE", null,
										this, Radio125540_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio125540_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands incoming to the service, after carrying over its playback position when both describe
	 * the same playlist. A different playlist in the service is left alone and nothing is handed
	 * over.
	 */
	private void syncServicePlaylist(final Playlist incoming) {
		if(audioService != null && incoming != null)
		{
			final Playlist current = audioService.getPlaylist();
			if(current != null)
			{
				Playlist.prepare();
				// The position is carried over only when the lists do not already match. The
				// service's index is kept if it still points at its current item; otherwise that
				// item is searched in incoming, first as an item, then by URI. For example, a
				// service at index 2 playing b.mp3, with b.mp3 at index 5 in incoming, leaves
				// incoming at index 5.
				if(!current.matches(playlist))
				{
					if(!current.isSameAs(incoming))
						return;

					// Try and match the current index to the current item
					//
					int currentIndex = current.getCurrentIndex();
					if(currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
					{
						final AudioItem nowPlaying = audioService.getCurrentItem();
						if(nowPlaying != null)
						{
							currentIndex = incoming.indexOf(nowPlaying);
							if(currentIndex == -1)
								currentIndex = incoming.indexOfUri(nowPlaying.uri);
						}
						else
							currentIndex = -1;
					}
					// An index of -1, or one outside incoming, leaves incoming's own current index
					// unchanged.
					if(incoming.isValidIndex(currentIndex))
						incoming.setCurrentIndex(currentIndex);
				}
				// incoming takes the player's state before it is handed over, so the rows can show
				// it.
				incoming.playerState = audioService.getState();
			}
			audioService.setPlaylist(incoming);
			audioService.playerType = 3;
		}
	}

	/**
	 * From API 23 on, writing system settings needs the user's grant. Below that, no runtime check
	 * exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. The result comes back in onActivityResult as Settings_CHANGE_REQUEST.
	 * Declining or cancelling clears the stored request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionRequestType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int action) {
						switch(action)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
								startActivityForResult(intent, Settings_CHANGE_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}

	/**
	 * One click listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE value it receives.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks the manager to load the saved playlist file with expiryMsecs as its maximum age. The
	 * manager replies through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long expiryMsecs)
	{
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.LOAD", null,
										this, Radio125540_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", Radio125540.PLAYLIST_FILENAME);
		{
			intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMsecs);
			startService(intent);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not a live stream and, for a ringtone, that the device has a phone
	 * radio. Each failure shows a toast. If all pass, SetRingtoneService receives the item,
	 * playlist folder and sound type.
	 */
	private void setAsSound(final int trackIndex, final int type) {
		final String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if(item != null)
				{
					if(item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service, so the ringtone option stays
	 * available.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog when the
	 * platform suggests one. The answer arrives in onRequestPermissionsResult under the same
	 * request code. If the permission is already held, the sound is set at once and the stored
	 * request is cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionRequestType = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int action) {
								switch(action)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// permissionRequestCode is read when the user confirms. It
										// then still holds the value stored at the top of this
										// call unless another request replaced it.
										ActivityCompat.requestPermissions(Radio125540.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										permissionRequestCode = -1;
										permissionRequestType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already granted. Carry out the operation now.
			switch(requestCode)
			{
				case SET_RINGTONE_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_ALARM_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				case SET_NOTIFICATION_REQUEST:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Only the three RingtoneManager types have names. Any other type throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String soundTypeName(final int soundType) {
		switch(soundType)
		{
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			default: break;
		}

		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * Builds the listening_to text for an item. With title Rain, artist A and no album or year,
	 * the inner text is Rain (A). With artist A and album B it is Rain (A, B). A remote item adds
	 * a space and its URI. An item without a title uses its URI alone, and a null item leaves the
	 * inner text empty.
	 */
	private String listeningToText(final AudioItem item) {
		String msg = "";
		if(item != null)
		{
			final String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if(artist != null && artist.length() > 0)
					hasArtist = true;
				if(album != null && album.length() > 0)
					hasAlbum = true;
				if(year != null && year.length() > 0)
					hasYear = true;

				msg = itemTitle;
				if(hasArtist || hasAlbum || hasYear)
				{
					msg += " (";
					if(hasArtist)
					{
						msg += artist;
						if(hasAlbum)
							msg += ", " + album;
						if(hasYear)
							msg += ", " + year;
					}
					else if(hasAlbum)
					{
						msg += album;
						if(hasYear)
							msg += ", " + year;
					}
					else if(hasYear)
						msg += year;
					msg += ")";
				}
				if(item.isRemote())
				{
					if(msg.length() > 0)
						msg += " ";
					msg += item.uri;
				}
			}
			else
			{
				final String itemUri = item.uri;
				if(itemUri != null && itemUri.length() > 0)
					msg = item.uri;
			}
		}
		msg = getString(R.string.listening_to, msg);

		return msg;
	}

	// Show the given text in the track title line
	//
	private void setTrackTitle(final String title) {
		// statusText mirrors the title so it can be saved in the bundle and compared with the
		// no-track string without reading the view.
		statusText = title;
		if(trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setText(title);
	}

	private void setTimeText(final String title) {
		if(timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setText(title);
	}

	/**
	 * Sets the list's current index, then starts playback only when the adapter has an item at
	 * that index and a service reference exists.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		final PlaylistAdapter audioAdapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if(audioAdapter != null)
			item = (AudioItem)audioAdapter.getItem(trackIndex);
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
			startService(actionIntent);

			// Clearing trackTitle makes updatePlaybackUi write the service's now-playing text into
			// the title again.
			trackTitle = null;
			// If the service is not bound, the play intent doubles as the bind intent.
			// onServiceConnected then updates the controls, so the update here is skipped.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private static String eventName()
	{
		// Always gives radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * This shared file holds the repeat and shuffle choices. The list position and current track
	 * go to getPreferences instead, in savePrefs.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
	 * and starts the refresh spinner. PLAYLIST_EXPANDED or ERROR_EXPANDING closes the spinner.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125540_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio125540/radio_playlist_505860_260045_125540";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The manager receives an empty playlist carrying the folder and modes, to be filled from the
		// resource arrays below.
		Radio125540_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125540_track_files);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125540_track_titles);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125540_track_descriptions);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125540_track_types);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls to the
	 * row savePrefs stored, and then handles any pending autoplay.
	 */
	private void refreshAdapter()
	{
		if(recycler == null)
			return;

		if(recycler.getAdapter() == null)
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125540));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// listIndex is the first fully visible row stored by savePrefs. The default of 0 scrolls
		// to the top.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay runs when the service is stopped, or when
				// it is paused on another playlist. If the service is paused on this playlist or
				// playing, the request is dropped. The autoplay index is used up either way.
				if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a track index, autoplay of the first row happens only when
				// pendingAutoPlay was set.
				if(!pendingAutoPlay)
					return;

				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Falls back from this playlist's mode to the service's, then to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Takes this playlist's mode, otherwise the service playlist's. A missing or null mode becomes
	 * OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		if(playlist != null)
			repeatMode = playlist.repeatMode;
		else if(audioService != null && audioService.getPlaylist() != null)
			repeatMode = audioService.getPlaylist().repeatMode;
		if(repeatMode == null)
			repeatMode = Playlist.RepeatMode.OFF;
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION counted as 0, in the activity's own
	 * preferences. When a playlist exists, its player state name and current index are stored too.
	 * Nothing is stored until layoutManager exists.
	 */
	private void savePrefs()
	{
		int index;
		SharedPreferences prefs;

		if(layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;

			prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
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
	 * Shared test for receivers and controls: true only when a service reference exists, this
	 * playlist exists, and the service's playlist isSameAs it.
	 */
	private boolean isPlayingThisPlaylist() {
		// See if we're playing the playlist in the custom activity
		//
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * If the menu has no refresh item yet, progressPending records the request, and
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshing()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Collapses the spinner if it is shown and clears any request waiting for the menu.
	 */
	private void stopRefreshing()
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. A service position of -1 shows as 0:00.
	 * While playing, progressRunnable is posted one second ahead and then keeps rescheduling
	 * itself.
	 */
	private void updatePlaybackUi() {
		String timeText;

		if(audioService != null && isPlayingThisPlaylist())
		{
			// The playlist is playing or paused, so show the track position in the status line
			//
			if(audioService.hasTrack())
			{
				// The title is written from the service only when no title view is cached, which
				// playTrack and onStop arrange by clearing trackTitle.
				if(trackTitle == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				if(position != -1)
					timeText = TimeFormatter.format(position);
				else
					timeText = "0:00";
				setTimeText(timeText);
				if(audioService.isPlaying() && timeCurrent != null)
					timeCurrent.postDelayed(progressRunnable, 1000L);
			}
			else
				setTimeText("0:00");
			setPlayPauseVisibility(audioService.isPlaying());
		}
	}

	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
	// afresh.
	static void clearPendingTrackInfo(final Radio125540 radio) {
		radio.infoTask = null;
		radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(final Radio125540 radio) {
		radio.scrollY = 0;
	}

	static void removeTrackInfoDialog(final Radio125540 radio) {
		radio.removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Called from the stream lookup's callback. The lookup fields are cleared at once, and the
	 * dialog work is posted to handler, which was created with the activity and so runs on the
	 * thread that created it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					final String infoText;
					final String infoShoutcastStr;

					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if(info == null || info == ShoutcastInfo.empty())
					{
						infoText = item.title;
						infoShoutcastStr = "";
					}
					else
					{
						// With a station name Station, the title becomes the track title, a blank
						// line, then Station. The stream text lists online status, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						final String newline = System.getProperty("line.separator");
						if(info.getName().length() > 0)
							infoText = item.title + newline + newline + info.getName();
						else
							infoText = item.title;
						infoShoutcastStr = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, info.bitrate)
								;
					}
					infoTitle = infoText;
					infoShoutcast = infoShoutcastStr;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// The scroll offset starts at 0 so the new dialog opens at the top.
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called from the file or asset lookup. A null or empty TrackInfo shows only the item title.
	 * Otherwise TrackInfoFormatter supplies the title, release date and album text.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		infoTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					final String infoText;
					final String infoYearStr;
					final String infoAlbumStr;

					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if(info == null || info == TrackInfo.empty())
					{
						infoText = item.title;
						infoYearStr = "";
						infoAlbumStr = "";
					}
					else
					{
						infoText = TrackInfoFormatter.formatTitleAndLyrics(info);
						infoYearStr = TrackInfoFormatter.formatReleaseDate(info);
						infoAlbumStr = TrackInfoFormatter.formatAlbumTitle(info);
					}
					infoTitle = infoText;
					infoArtist = "";
					infoYear = infoYearStr;
					infoAlbum = infoAlbumStr;
					infoShoutcast = "";
					infoDescription = item.description;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

// Package fields

	int appName = -1;

// Fields

	private static boolean trackInfoSupported = true;
	/**
	 * Shared by all instances. isParentReachable asks it about the material parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView trackTitle;
	private TextView timeCurrent;
	private SeekBar seekBar;

	private int toolbarColor;
	/**
	 * Both are -1 when no sound request is waiting. permissionRequestType holds the track index of
	 * the waiting request.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Starting values, kept until applyTheme replaces them.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Package-visible, so the static helpers above and classes in this package can read and reset
	 * the dialog state.
	 */
	int scrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * serviceBound means onServiceConnected has run. serviceBinding means a bind has been
	 * requested. onStart checks both before binding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean hasShare = true;

	private boolean blinkVisible = false;
	private BlinkTimer blinkController;
	{
		// Each BlinkTimer tick flips the time text between VISIBLE and INVISIBLE. blinkVisible
		// holds the state for the next tick, and stopBlinking makes the text visible again.
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if(timeCurrent != null)
				{
					timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Refreshes the position once, preferring the seek bar when one is cached, and posts itself
	 * again one second later while the service is playing. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null)
			{
				if(seekBar != null)
				{
					final int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
					return;
				}

				final int position = audioService.getPosition();
				if(position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if(audioService.isPlaying())
					timeCurrent.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog pass around.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; the dialog
	 * and toast work in the lookup callbacks goes through it.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;

	/**
	 * Null when no sync is running. onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private View infoView;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	/**
	 * Sets up the shared playlist once the audio service is bound, then handles any autoplay that
	 * was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef yields the service object, which
			// works because the service runs in this process.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if(audioService != null && isPlayingThisPlaylist())
			{
				if(audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if(playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if(audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// If the service already holds a non-empty copy of this playlist, this screen
					// adopts the service's object, so both share one index and state. A different
					// non-empty playlist in the service is left alone. An empty or missing one is
					// replaced by this list.
					if(playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
						if(adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A requested track wins over the first-row autoplay, and both requests are
				// cleared after one use.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		// Only the bound flag is cleared here. audioService keeps its last reference until
		// onDestroy.
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Once the cache service connects, it selects its cache file and merges this screen's cache
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache(Radio125540.AUDIO_CACHE_FILENAME);
			// The cache entries are then checked against the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Radio125540.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Checks every playlist row against the cache service on a background thread and reports
	 * whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio125540 owner;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			Playlist pl = owner.playlist;

			// Without a playlist or a bound cache service, no checks run and the result is false.
			if(pl != null && owner.audioCacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				int count;

				if(owner.audioService != null)
				{
					final boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For another playlist, a placeholder item stands in for the current one, and
					// the state mirroring at the end of the loop is skipped.
					final AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					count = owner.playlist.size();
					for(int i = 0; i < count; i++)
					{
						// Checked before each item, so onStop's cancel ends the loop early.
						if(isCancelled())
							break;

						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							final String uri = item.uri;
							final boolean currentTrack = item.isSameAs(currentItem);
							if(owner.audioCacheService.contains(uri))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// Items marked downloaded lose the flag when caching is off or
								// their file is missing.
								if(cacheItem.downloaded)
								{
									// If the track is marked "keep", then make sure the file exists. If
									// it does not, clear its downloaded flag.
									//
									if(!cacheEnabled
											|| owner.audioCacheService == null
											|| cacheItem.path == null
											|| cacheItem.path.length() == 0
											|| !(new File(owner.audioCacheService.getPath(cacheItem.path))).exists())
									{
										// The flag is cleared when caching is off, no path is
										// stored, or the file at that path is gone.
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check to make sure this downloaded track still exists.
									//
									if(!cacheEnabled
											|| owner.audioCacheService == null
											|| cacheItem.path == null
											|| cacheItem.path.length() == 0
											|| !(new File(owner.audioCacheService.getPath(cacheItem.path))).exists())
									{
										// A DOWNLOADED entry without its file falls back to NONE;
										// with its file it gets the downloaded flag. Both count as
										// a change, so the rows are redrawn.
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else
										owner.audioCacheService.setDownloaded(uri, true);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED entry is queued again in the
								// service, but only for downloadable items that are not live
								// streams.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										// Re-queue the download in the AudioCacheService.
										//
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
								{
									// Set the cache status to "stopped" in case it is not this track, or this playlist
									//
									if(!isCurrentPlaylist || !currentTrack)
									{
										// Any row still marked PLAYING or STREAMING that the
										// player is not on becomes STOPPED.
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the player's state on the current track.
							//
							if(isCurrentPlaylist)
							{
								// The current track takes STREAMING or PLAYING while playing and
								// PAUSED while paused. Other player states leave it unchanged.
								if(currentTrack)
								{
									if(owner.audioService.isPlaying())
									{
										if(owner.audioService.isStreaming())
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										else
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
									else if(owner.audioService.isPaused())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the player, only the file checks run. Queue and playback states are
					// left as they are.
					count = owner.playlist.size();
					for(int i = 0; i < count; i++)
					{
						if(isCancelled())
							break;

						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							final String uri = item.uri;

							if(owner.audioCacheService.contains(uri))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if(cacheItem.downloaded)
								{
									// If the track is marked "keep", then make sure the file exists. If
									// it does not, clear its downloaded flag.
									//
									if(!cacheEnabled
											|| owner.audioCacheService == null
											|| cacheItem.path == null
											|| cacheItem.path.length() == 0
											|| !(new File(owner.audioCacheService.getPath(cacheItem.path))).exists())
									{
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check to make sure this downloaded track still exists.
									//
									if(!cacheEnabled
											|| owner.audioCacheService == null
											|| cacheItem.path == null
											|| cacheItem.path.length() == 0
											|| !(new File(owner.audioCacheService.getPath(cacheItem.path))).exists())
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									else
										owner.audioCacheService.setDownloaded(uri, true);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if(owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			// The result is boxed because this raw AsyncTask passes Object values to
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean)result;

			// Rows are redrawn only when the task was not cancelled, something changed, and the
			// list still exists.
			if(!isCancelled() && changed && owner.recycler != null)
			{
				final RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

// Fields

	boolean showingTrackInfo;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has
	 * none. startRefreshing then only records progressPending.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * True when the options menu should offer refresh, which happens for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays allow expansion. The playlist is then loaded, expanded and
	 * saved through the manager rather than built in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Adapter lookups throughout this class expect onCreate to have set the recycler.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen. It may be the same object as the service's playlist after
	 * onServiceConnected adopts it.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	/**
	 * Mirrors the title text for saving and for comparisons with the no-track string.
	 */
	private String statusText;

	private static final String PLAYLIST_FILENAME = "Radio125540_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "Radio125540_cache.dat";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long PLAYLIST_EXPIRY_MILLISECS = 86400000L;

	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD";
	private static final String AUDIO_CACHE_ACTION_DELETE_FILE = "com.dorvano.the.nature.healing.AudioCache.action.DELETE";

	/**
	 * Context menu group ids name the action, while each entry's item id carries the row position.
	 * The values need to differ from one another only.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_FILE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_ADD_FILE_TO_AUDIO_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FILE_FROM_AUDIO_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_AND_CACHE_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_PLAYBACK = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_LOCAL_AUDIO_FILE = 19;

	/**
	 * Request codes used both for requestPermissions and for the stored permissionRequestCode.
	 * Settings_CHANGE_REQUEST is only used with startActivityForResult and is checked in
	 * onActivityResult.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	private static final int Settings_CHANGE_REQUEST = 50;
}

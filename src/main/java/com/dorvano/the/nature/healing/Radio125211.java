/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause and stop controls. Playback
 * runs through a bound AudioService, cache status through a bound AudioCacheService, and loading,
 * expanding and saving of the list through Radio125211_PlaylistManager, which is reached by
 * intents and answers with local broadcasts. onStart binds both services and registers the
 * receivers and onStop undoes each step, so callbacks that touch a service check it for null
 * first. One Playlist object is shared: the adapter shows it, it is pushed to the audio service
 * whenever this screen plays, and it is put in the manager's static slot before saving or
 * expanding. Service broadcasts update the title, elapsed time, seek bar and play/pause buttons,
 * while a background task reconciles each track's cache status with the files on disk and the
 * player.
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
 * Radio player
 */
public class Radio125211
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it about this
	 * activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// GUI elements
	private MenuItem refreshItem;
	/**
	 * Background color of the music control bar, stored by onToolbarSwatchReady when the swatch
	 * supplies a color other than -1.
	 */
	private int toolbarColor;
	/**
	 * Looked up lazily in resetSeekBar and set to null in onStop; while it is null, progress
	 * updates change only the elapsed-time text.
	 */
	private SeekBar seekBar;
	/**
	 * Cached title view. playTrack and onStop set it to null, and updateNowPlaying writes the
	 * service's now-playing text only while it is null, so clearing it forces the title to be
	 * rewritten.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Play and pause are shown one at a time by updateControls; stop is not toggled.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Theme attributes
	int themeColor = -1;

	// Intent data
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this remembers which tone type (1 ringtone, 2
	 * notification, 3 alarm) and which track index wait on a permission answer; -1 in either field
	 * means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	// Audio data
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast already on
	 * screen instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Color for the control icons and text; applyThemeColor replaces this starting value with a
	 * theme or swatch color.
	 */
	private int controlColor = -536870913;
	/**
	 * Accent color that applyThemeColor derives alongside controlColor.
	 */
	private int controlTintColor = -536870913;

	// Audio file data
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects. CacheSyncTask reads it from a background thread, and the
	 * context menu falls back to sending intents to the cache service while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader cacheObserver;
	/**
	 * The latest cache check. A new task starts on each cache connection and on each loaded or
	 * expanded playlist broadcast, and onStop cancels the one held here.
	 */
	private CacheSyncTask audioCacheSyncTask;

	// Audio data
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so onStart does not ask for a second bind before the first
	 * connects; onStop resets it only when the bind had completed.
	 */
	private boolean serviceBinding = false;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, onStop unregisters it and sets it to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Permissions
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which context menu items appear and which selections act. Ringtone,
	 * notification and alarm start false and sharing starts true; nothing in this class changes
	 * them.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of showing it in the
	 * toolbar.
	 */
	private boolean shareMenuVisible = true;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Contents of the details dialog (id 2). fillTrackInfo or the tag callback in prepareTrackInfo
	 * fill them, onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can
	 * be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; non-null while a lookup is pending, and saved so that
	 * onCreate can tell a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty, so prepareTrackInfo skips the
	 * network fetch for it next time. It is volatile, so a write made from a task callback is
	 * visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the details dialog is up; its OK and cancel listeners clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	// Misc.
	private boolean titleBlinkVisible = false;
	/**
	 * Created together with the activity, so it posts to the thread that built it, which is the
	 * main thread for activities; task callbacks use it to show dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and restored after
	 * recreation. It is compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String statusText;
	/**
	 * Set when refresh progress is requested before the options menu exists, so that
	 * onCreateOptionsMenu starts the progress once it finds the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it becomes true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;

	// List data
	protected RecyclerView recyclerView;
	/**
	 * Source of the first fully visible row saved by savePlaybackState, and the target of the
	 * scroll restored in refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	// Playlist
	private Playlist playlist;
	/**
	 * Receiver for the playlist manager's replies, registered for the five PlaylistManager
	 * broadcast actions.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the track resources describe a playlist the manager must expand. When true, the
	 * manager loads or expands the list and it is saved on stop; when false, onCreate builds the
	 * list directly.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Track index from the AutoPlayTrack extra of the launching intent, or -1. onServiceConnected
	 * or refreshPlaylistView uses it once, whichever can play first, and then resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 plays once both the service and the list are ready; onCreate resets it to
	 * false.
	 */
	private boolean autoPlayPending;

	// Connection to the audio player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Unwraps the service from the binder's reference, then reconciles lists. If the service
		// already holds a non-empty list that isSameAs this one, the service's instance replaces
		// the local list and the adapter data, so both sides share one object. If the service
		// holds no list or an empty one, it receives the local list. A different non-empty list is
		// left alone. A pending autoPlayTrack then plays and returns early, so it takes priority
		// over autoPlayPending, which plays track 0.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// Resumes the blinking time when reconnecting to a service that is paused on this
			// list.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlayList = audioService.getPlaylist();
				if (svcPlayList != null && svcPlayList.size() != 0) {
					if (playlist.isSameAs(svcPlayList)) {
						playlist = svcPlayList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlayList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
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

		// Only the flag is cleared; audioService keeps its last reference until onDestroy or the
		// next connection.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects audio_cache.dat and merges Radio125211_cache.dat before starting CacheSyncTask,
		// so the task sees the outcome of both calls.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Radio125211_cache.dat");
			// The cache entries are then checked against the files and the player.
			audioCacheSyncTask = new CacheSyncTask();
			audioCacheSyncTask.activity = Radio125211.this;
			audioCacheSyncTask.execute();
		}

		// Clears the bound flag and drops cacheObserver; audioCacheService keeps its last
		// reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible, with
		// titleBlinkVisible holding the state for the next tick; stopBlink leaves the view
		// visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position, shows it on the seek bar when one exists and in the time
		// text, and re-posts itself 1000 ms later only while the service is playing, so pausing or
		// stopping ends the loop. A position of -1 shows 0:00.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Listener for audio service events
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service's playlist isSameAs this screen's list, so
		 * playback started from another list leaves these controls untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistActive() == false) {
				return;
			}
			if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
				String apb = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
				intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown name, so the state extra must be the
				// exact name of a PlaybackState constant.
				AudioService.PlaybackState apb2 = AudioService.PlaybackState.valueOf(apb);
				switch (apb2) {
					case Paused:
						updateControls(false);
						startBlink();
						break;
					case Playing:
						updateNowPlaying();
						updateControls(true);
						stopBlink();
						break;
					// A track is loading: its title is shown, the buttons treat it as playing, and
					// progress goes back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The title is blanked unless it already shows the no_track text, so that
					// message survives a stop.
					case Stopped:
						resetSeekBar();
						updateControls(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Refresh the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Runs after every state broadcast, including states that the switch ignores.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service reports the new position directly, and the seek bar and time
					// text both take it.
					int pos = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track. Otherwise, when the service is stopped and
				// the title is not already no_track, the title is blanked, which matches the
				// Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String err = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}

		}
	}

	/**
	 * Walks this screen's playlist on a background thread and corrects each cached track's status.
	 * The downloaded flag is dropped when caching is off or the file is gone, a DOWNLOADED status
	 * becomes a downloaded flag or NONE, QUEUED downloads are queued again when auto-download is
	 * on, and PLAYING or STREAMING becomes STOPPED unless that track is the one now playing. The
	 * returned flag tells onPostExecute whether anything changed, so the rows are redrawn only
	 * then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(); every field the background work reads is reached through
		 * this reference.
		 */
		Radio125211 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needSync = false;
			// Check items to ensure that status is correct
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoReQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean thisIsRunningPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// Outside the running playlist, each track is compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentlyPlaying = thisIsRunningPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked once per track, so cancel(true) from onStop ends the walk
						// between tracks.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrentlyPlaying = item.isSameAs(currentlyPlaying);
							if (activity.audioCacheService.contains(audioUri)) {
								CacheItem cacheItemOfThisTrack = activity.audioCacheService.getItem(audioUri);
								// A file recorded as downloaded is kept only if caching is enabled
								// and the file exists; otherwise the flag is cleared.
								if (cacheItemOfThisTrack.downloaded) {
									// See if the cached track is actually available
									boolean available = cacheEnabled && activity.isCacheFileAvailable(cacheItemOfThisTrack.path);
									if (available == false) {
										activity.audioCacheService.setDownloaded(audioUri, false);
										needSync = true;
									}
								} else {
									// A DOWNLOADED status without the flag gets the flag when the
									// file is there and falls back to NONE otherwise; either way
									// the rows need a redraw.
									if (cacheItemOfThisTrack.state == CacheItem.CacheState.DOWNLOADED) {
										// See if the cached file is actually available
										boolean available = cacheEnabled && activity.isCacheFileAvailable(cacheItemOfThisTrack.path);
										if (available == true) {
											activity.audioCacheService.setDownloaded(audioUri, true);
										} else {
											activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
										}
										needSync = true;
									}
								}
								CacheItem.CacheState state = cacheItemOfThisTrack.state;
								// If track was queued to be downloaded and
								// re-queuing is enabled, re-queue it
								if (autoReQueue == true && state == CacheItem.CacheState.QUEUED) {
									// Only downloadable items that are not live streams are queued
									// again.
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// If this track is PLAYING or STREAMING but that is not currently happening
									if (thisIsRunningPlaylist == false || isCurrentlyPlaying == false) {
										// fix stopped track
										activity.audioCacheService.setStatus(audioUri,
												CacheItem.CacheState.STOPPED);
										needSync = true;
									}
								}
							}
							// Last, the track actually playing gets its live status (STREAMING,
							// PLAYING or PAUSED), which overrides the checks above. Example: a
							// track marked PLAYING that is the service's paused current item
							// passes the STOPPED check untouched and is then set to PAUSED.
							if (thisIsRunningPlaylist && isCurrentlyPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									needSync = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									needSync = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the download checks run, and playing statuses
					// stay as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							if (activity.audioCacheService.contains(audioUri)) {
								CacheItem cacheItemOfThisTrack = activity.audioCacheService.getItem(audioUri);
								if (cacheItemOfThisTrack.downloaded) {
									// See if the cached track is actually available
									boolean available = cacheEnabled && activity.isCacheFileAvailable(cacheItemOfThisTrack.path);
									if (available == false) {
										activity.audioCacheService.setDownloaded(audioUri, false);
										needSync = true;
									}
								} else {
									if (cacheItemOfThisTrack.state == CacheItem.CacheState.DOWNLOADED) {
										// See if the cached file is actually available
										boolean available = cacheEnabled && activity.isCacheFileAvailable(cacheItemOfThisTrack.path);
										if (available == true) {
											activity.audioCacheService.setDownloaded(audioUri, true);
										} else {
											activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
										}
										needSync = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed so that the untyped AsyncTask can hand the flag to onPostExecute.
			return new Boolean(needSync);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean needSync = (Boolean) obj;
			// A cancelled task leaves the view alone.
			if (!isCancelled()) {
				if (needSync && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded list replaces the local one with repeat
	 * OFF and the current shuffle mode, is reconciled with the service and redrawn, and then a new
	 * CacheSyncTask checks it. A list that could not be loaded is expanded from resources instead,
	 * and an expanding error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, because isSameAs must compare the service's
				// list with the list shown until now; a service that holds no list counts as
				// running this one.
				boolean playListIsCurrentlyRunning = false;
				if (audioService != null) {
					Playlist svcPlayList = audioService.getPlaylist();
					if (svcPlayList == null || svcPlayList.isSameAs(playlist) == true) {
						playListIsCurrentlyRunning = true;
					}
				}
				Playlist.RepeatMode rptMode = getRepeatModeDefault();
				// getShuffleMode reads the mode of the old list, so it too has to be read before
				// the replacement.
				Playlist.ShuffleMode shflMode = getShuffleMode();
				Playlist newList = Radio125211_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shflMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// Only a loaded list is saved here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					if (playListIsCurrentlyRunning) {
						// audioService is non-null here, since the flag can only become true
						// inside the null check above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				// Runs even when the manager had no current list to deliver.
				audioCacheSyncTask = new CacheSyncTask();
				audioCacheSyncTask.activity = Radio125211.this;
				audioCacheSyncTask.execute();
			} else if ("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playListIsCurrentlyRunning = false;
				if (audioService != null) {
					Playlist svcPlayList = audioService.getPlaylist();
					if (svcPlayList == null || svcPlayList.isSameAs(playlist) == true) {
						playListIsCurrentlyRunning = true;
					}
				}
				Playlist.RepeatMode rptMode = getRepeatModeDefault();
				Playlist.ShuffleMode shflMode = getShuffleMode();
				Playlist newList = Radio125211_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shflMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (playListIsCurrentlyRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends refresh progress even when the manager delivered no list.
				hideRefreshProgress();
				audioCacheSyncTask = new CacheSyncTask();
				audioCacheSyncTask.activity = Radio125211.this;
				audioCacheSyncTask.execute();
			} else if ("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Play the clicked track
	 *
	 * @param index The index of the clicked item
	 */
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Create the context menu for a track
	 *
	 * @param contextMenu The new menu to add items to
	 * @param index       The index of the item being processed
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// create the menu
		if (playlist == null || playlist.isValidIndex(index) == false) {
			// No menu is built for a missing list or for an index the list rejects.
			return;
		}
		// The menu group id names the action and each item id carries the track index, which
		// onContextItemSelected reads back: 6 details, 1 ringtone, 2 notification, 3 alarm, 4
		// share. Details are offered only when the track exists.
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone item also requires a device with a phone radio.
		if (ringtoneEnabled && hasPhoneService()) {
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio125211_activity_title);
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
	 * The back button was clicked
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Process a click on the control
	 *
	 * @param view The View that was clicked
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int nView = view.getId();
		// Pushes the list to the service and asks it to play the list's current index, or index 0
		// when there is no list.
		if (nView == R.id.play) {
			// playback was requested
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent streamIntent = new Intent(audioService.getPlayAction(), null, Radio125211.this, audioService.getClass());
				streamIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				streamIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
				startService(streamIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (nView == R.id.pause) {
			// pause playback was requested
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio125211.this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (nView == R.id.stop) {
			// stop playback was requested
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio125211.this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (nView == R.id.prev) {
			// When the service holds this list, the service skips tracks; otherwise only the local
			// list's current index moves and the rows are redrawn, without playing anything.
			if (isPlaylistActive()) {
				// skip to the previous track
				Intent previousIntent = new Intent(audioService.getPrevAction(), null, Radio125211.this, audioService.getClass());
				startService(previousIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (nView == R.id.next) {
			if (isPlaylistActive()) {
				// skip to the next track
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio125211.this, audioService.getClass());
				startService(nextIntent);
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
		} else if (nView == R.id.indicator_shuffle) {
			// SEQUENTIAL becomes SHUFFLE; any other mode, null included, becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (nView == R.id.indicator_repeat) {
			// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or
			// mode counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Process completion of the context menu
	 *
	 * @param item The item to act on
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id selects the action and the item id is the track index set in
		// onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass, and
		// every handled group reports true even when its checks end up doing nothing.
		int nItemResult;
		int nItemId = item.getItemId();
		if (nItemId == -1) {
			return super.onContextItemSelected(item);
		}
		int nGroupId = item.getGroupId();
		switch (nGroupId) {
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(nItemId);
					if (selItem != null) {
						selItem.type.isLiveStream();
						// The item is stored before showDialog(3), because preparing the progress
						// dialog starts the lookup from trackInfoItem.
						trackInfoItem = selItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
				// Tone actions need two grants in turn: write-settings first, through a confirm
				// dialog and the settings screen, and then storage through setOrRequestPermission.
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, nItemId);
					} else {
						setOrRequestPermission(1, nItemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, nItemId);
					} else {
						setOrRequestPermission(2, nItemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, nItemId);
					} else {
						setOrRequestPermission(3, nItemId);
					}
				}
				break;
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(nItemId);
						if (selItem != null) {
							String text = getListeningText(selItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							nItemResult = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, nItemResult, Toast.LENGTH_LONG).show();
						}
					} else {
						nItemResult = R.string.error_no_playlist;
						Toast.makeText(this, nItemResult, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						break;
					}
				}
				break;
			}
			case 11: {
				// download the track and play it when done
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(nItemId);
					if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
						// Builds the play request that runs once the download ends: track index,
						// player type, list id, the manager's action prefix, the title when
						// present, and a PendingIntent that makes the manager load the saved list.
						// PendingIntent matching ignores extras, so each PendingIntent takes its
						// request code from IdGenerator.next() rather than a fixed value.
						int nRequestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = selItem.title;
						Intent playerIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY",
								null, this, AudioService.class);
						playerIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", nItemId);
						playerIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playerIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", list.id);
						}
						playerIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
								Radio125211_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playerIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
						}
						Intent loadIntent = Radio125211_PlaylistManager.createLoadIntent(this, "Radio125211_playlist.json");
						playerIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent =
								PendingIntent.getService(this, nRequestCode, playerIntent, 0);
						if (playIntent != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent starts the service with the same uri and the play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selItem.uri);
								downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when getService returned null; the menu action still counts
						// as handled.
						nItemResult = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, nItemResult, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: {
				// download the track without playing it
				if (playlist != null) {
					// Downloads without playing: the track is queued directly on a bound cache
					// service or sent as a DOWNLOAD intent with AUTOPLAY false. Live streams and
					// items that cannot be downloaded fall through.
					AudioItem selItem = playlist.getItem(nItemId);
					if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selItem.uri);
						downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}
			case 13: {
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem selItem = playlist.getItem(nItemId);
					if (selItem != null) {
						audioCacheService.cancelDownload(selItem.uri);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
				// Both groups play the chosen track.
				playTrack(nItemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this list is the one the service holds and the chosen
			// row is its current track.
			case 16:
				// pause the track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(nItemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// stop the track if it is the current one
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(nItemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18: {
				// The current track is stopped first and its cache value set to 0. For any other
				// track only the cache value is reset, and only when the cache service is bound.
				// The rows are redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(nItemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getUri(nItemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(nItemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// remove the track from the cache
				if (playlist != null) {
					AudioItem selItem = playlist.getItem(nItemId);
					if (selItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", selItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Perform initialization, including inflating the audio controls,
	 * Recycler adapter, and load the playlist
	 *
	 * @param savedInstanceState Saved state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the toolbar title
		setToolbarTitle(R.string.Radio125211_activity_title);
		// The control bar is a ViewStub filled with radio_controls; setInflatedId(-1), which is
		// View.NO_ID, leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up once here; updateControls reuses these fields later.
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
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the field as unset. AppInfo.getNameId supplies the value that the share text
		// later passes to AppInfo.getAppName.
		if (themeColor == -1) {
			themeColor = AppInfo.getNameId(this);
		}
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means a details lookup was running at recreation, and that
			// changes the load age chosen below.
			if (trackInfoItem != null) {
				gettingInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; playing waits until both the service and the list
			// exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, the list is either loaded (expandable) or built
		// from the resource arrays. When it is loading, the activity waits for its broadcast.
		if (Radio125211_PlaylistManager.isLoading(this) == false) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio125211_track_types,
					R.array.Radio125211_track_files);
			if (playlistIsExpandable) {
				// We have expandable lists
				needRefreshAction = true;
				// Normally a saved list up to 86400000 ms (24 hours) old is accepted; 0 is passed
				// instead when the details dialog was open or being fetched at recreation.
				long maxDiff = (showingTrackInfo || gettingInfo)
						? 0L : 86400000L;
				loadPlaylist(maxDiff);
			} else {
				// Not expandable
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The non-expandable list is built here from the files, titles, descriptions and
				// types arrays, with repeat OFF, the current shuffle mode and the class name as
				// its id, and it is shown at once.
				builder.folder = "Radio125211/radio_playlist_505860_260045_125211";
				builder = builder.addTracks(this,
						R.array.Radio125211_track_files, R.array.Radio125211_track_titles,
						R.array.Radio125211_track_descriptions, R.array.Radio125211_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// needRefreshAction is computed only on a fresh start; after recreation the value
			// restored from the bundle stays.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio125211_track_types,
						R.array.Radio125211_track_files);
				// If we are starting and the manager is loading a list, the easiest decision
				// is to wait for it to deliver the list and refresh action items.
				needRefreshAction = playlistIsExpandable;
			}
			// An expand already in progress shows the refresh progress again, deferred until the
			// menu exists if needed.
			if (Radio125211_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}
		// set the volume control to affect music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the control color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Create dialogs for this activity
	 *
	 * @param id The constant ID of the desired dialog
	 * @return Dialog of requested type
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused until removeDialog, and onPrepareDialog
		// runs before each showing. Id 3 is the progress dialog whose preparation starts the
		// details lookup; id 2 is the details dialog whose view stays in trackInfoView for
		// onPrepareDialog to fill.
		switch (id) {
			case 3:
				// progress while the track info is fetched
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * User cancelled the dialog
					 *
					 * @param dialog The dialog being cancelled
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next request
						// builds and prepares a new one; with no task running the dialog just
						// closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(this);
				bld = bld.setTitle(R.string.track_info_dialog_title);
				bld = bld.setView(trackInfoView);
				bld = bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					/**
					 * User closed the dialog
					 *
					 * @param dialog The dialog being dismissed
					 * @param which One of the standard dialog button behaviors
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				bld = bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * User cancelled the dialog
					 *
					 * @param dialog The dialog being cancelled
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return bld.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Create the options menu for this activity
	 *
	 * @param menu The new Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflator = getMenuInflater();
		inflator.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is moved into the toolbar with its icon when visible, and removed from
		// the menu otherwise.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept for updateRefreshProgress and hideRefreshProgress; a progress start
		// deferred earlier runs now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflator, menu, false);
		return result;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return with the grant, the stored tone request continues to the storage permission step;
	 * otherwise it is dropped. Every code also reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		// returning from the write settings screen
		if (nRequestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setOrRequestPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(nRequestCode, nResultCode, data);
	}

	/**
	 * Reload the content ad
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Destroys this Activity and releases its resources
	 */
	@Override
	protected void onDestroy() {
		// The lookup is cancelled and its references dropped, and audioService is set to null so
		// later callbacks see no service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Perform an options menu selection
	 *
	 * @param item The selected MenuItem
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here set done and return true. The shuffle items change the mode but leave
		// done false, so they also reach the superclass, and the repeat items count as handled
		// only when a list exists.
		boolean done = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				// The answer is the same no_current_track toast whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.refresh:
				// The scroll position and player state are saved before the list is expanded
				// again.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				// Share text: when the service holds a track, the now-playing text wrapped in
				// listening_to, plus the uri of a remote item; otherwise the playlist's current
				// item through getListeningText; if the text is still empty, the app name wrapped
				// in listening_to.
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null &&
							track.length() > 0 &&
							!track.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, track);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					text = getListeningText(item2);
				}
				// Check for zero length here first since we
				// may have overwritten 'text'
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				done = true;
				break;
			// Stop sends the service's stop action and counts as handled even without a service.
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				done = true;
				break;

			default:
				done = false;
				break;
		}
		if (done == false) {
			if (super.onOptionsItemSelected(item) == false) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Pause the Activity; save the list position and clear the configuration change flag
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Set the contents of the dialog
	 *
	 * @param id     The constant ID of the desired dialog
	 * @param dialog The dialog to prepare
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each showing of the progress dialog starts a new lookup for trackInfoItem.
			case 3:
				prepareTrackInfo();
				break;
			case 2:
				// The kept view is filled only while showingTrackInfo is set. Each section's
				// heading, rule and text are shown with the value, or hidden with GONE when the
				// value is null or empty; an empty title shows track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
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
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// The scroll is posted, so it runs after the new description has been
							// laid out; it restores the offset saved across recreation, or 0 for a
							// new dialog.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
				break;
			default:
				break;
		}
	}

	/**
	 * Start the task that fetches the info of the selected track
	 */
	private void prepareTrackInfo() {
		// Called when the progress dialog is prepared. Live streams fetch stream metadata unless
		// the uri equals lastBadHtml, in which case the empty metadata is shown at once; bundled
		// assets read tags through an asset file descriptor; other tracks read tags from their
		// uri. Each path ends in the details dialog, and when there is no item the toast runnable
		// is posted instead.
		final AudioItem selItem = trackInfoItem;
		if (selItem != null) {
			if (selItem.type.isLiveStream()) {
				if (isNotLastBadUrl(selItem.uri)) {
					trackInfoItem = selItem;
					StreamInfoTask.TrackLoadListener shoutcastListener = new StreamInfoTask.TrackLoadListener() {
						@Override
						public void onShoutcastInfo(ShoutcastInfo metadata) {
							// The reference test against empty() marks a stream that returned no
							// metadata, so the next request for it skips the fetch.
							if (metadata == ShoutcastInfo.empty()) {
								lastBadHtml = selItem.uri;
							}
							showTrackInfo(selItem, metadata);
						}
					};
					StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[]{selItem.uri});
					return;
				}
				showTrackInfo(selItem, ShoutcastInfo.empty());
				return;
			}
			trackInfoItem = selItem;
			TrackInfoCallback listener = new TrackInfoCallback() {
				@Override
				public void onTrackInfo(TrackInfo info) {
					// Task state is cleared and the progress dialog removed before dialog 2 is
					// shown. Tags that could not be read count as empty.
					TrackInfo tags = info != null ? info : TrackInfo.empty();
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(3);
					// Example: tags with an empty title for an item titled "Rain" show "Rain".
					// Artist, album and year come only from the tags, and the description comes
					// from the item.
					trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : selItem.title;
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					trackInfoShoutcast = "";
					trackInfoDescription = selItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			};
			if (selItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try {
					String uri = selItem.uri;
					// Asset paths are relative to the list's folder: folder "F" and uri "a.mp3"
					// open "F/a.mp3", while a null or empty folder opens the uri alone. Without a
					// list, the fixed folder used when building the list is assumed.
					String folder = playlist != null ? playlist.folder : "Radio125211/radio_playlist_505860_260045_125211";
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(selItem, null);
							}
						});
					}
					return;
				}
			}
			// Any other track reads its tags from the uri in a FileInfoTask.
			FileInfoTask remoteTask = new FileInfoTask(listener);
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[]{selItem.uri});
			return;
		}
		// With no item to fetch, the progress dialog is removed and a toast says so.
		if (handler != null) {
			handler.post(new Radio125211UnableToastRunnable(this));
		}
	}

	/**
	 * Update the menu on the screen
	 *
	 * @param menu The Menu to update
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Android 6.0 permissions callback
	 * Complete the Ringtone setting operation
	 *
	 * @param requestCode  The request code from the permissions request call
	 * @param permissions  One or more permissions
	 * @param grantResults The results of the permissions request for each permission
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the tone types passed by setOrRequestPermission, and a
		// grant applies that type to pendingTrackIndex. The pending pair is cleared afterwards
		// whatever the outcome, including for codes handed to the superclass.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * The activity is restarting; reload or re-expand the playlist if it is expandable
	 */
	@Override
	protected void onRestart() {
		// Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED status
		// reloads the file if it is at most 86400000 ms old; any other status leaves the list as
		// it is.
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio125211_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Retrieve saved state
	 *
	 * @param bundle Bundle of saved state variables
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Resume the Activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The configuration is changing
	 *
	 * @return an Object
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		Object obj = super.onRetainCustomNonConfigurationInstance();
		return obj;
	}

	/**
	 * Save the state of this activity
	 *
	 * @param bundle Bundle in which to save state information
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// trackInfoItem is stored only when set, so its presence on restore signals a running
		// lookup. The scroll offset is read from the live dialog only while it is shown; otherwise
		// the key is left out and onCreate reads 0.
		super.onSaveInstanceState(bundle);
		// save important data
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null) {
				trackInfoScrollY = layout.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Start the activity; bind to the audio service and register the receivers
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Start the player service and register for changes in it
		playbackMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is pending; the START action and the
		// player type reach the service through the bind intent.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START",
					null, Radio125211.this, AudioService.class);
			intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too; its connection selects this screen's caches.
		if (cacheBound == false) {
			// Binding the cache service runs cacheConnection, which selects the caches and starts
			// the cache check.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// A receiver is created and registered only when its field is null, and onStop unregisters
		// it and sets it to null, so each start-stop cycle registers it once.
		// LocalBroadcastManager delivers only broadcasts sent within this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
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
			IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes title, time and buttons at once when the service is already bound; a new bind
		// does this in onServiceConnected.
		updateNowPlaying();
	}

	/**
	 * Stop the activity. Save the playlist, unbind from the service and unregister the receivers
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving.
		if (playlistIsExpandable) {
			if (!Radio125211_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// The cache check reads activity fields in the background, so it is cancelled before the
		// services are unbound.
		if (audioCacheSyncTask != null) {
			audioCacheSyncTask.cancel(true);
			audioCacheSyncTask = null;
		}
		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound == true) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The setters look these views up again; clearing trackTitleView also lets
		// updateNowPlaying rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Themed colors are available; color the control bar and the controls
	 *
	 * @param foreground Color for the control bar, or -1
	 * @param background Color for the control icons and text
	 */
	@Override
	protected void onToolbarSwatchReady(int foreground, int background) {
		// A foreground of -1 leaves the bar color alone. The background value goes to
		// applyThemeColor, where -1 again means the theme's text color.
		if (foreground != -1) {
			// Save the color of the bar
			toolbarColor = foreground;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(background);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set the desired content view for the Activity
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text in the form title (artist, album, year) from the parts present, adds a
	 * space and the uri for remote items, uses the uri alone when there is no title, and wraps the
	 * result in listening_to. Example: title "Rain", artist "A", no album and year "1999" give
	 * "Rain (A, 1999)"; album "B" alone gives "Rain (B)"; a null item wraps an empty string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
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
					// Title (artist, album, year)
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	// The track info steps that the helper classes share with showTrackInfo: the lookup state is
	// cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
	// afresh.
	static void clearPendingTrackInfo(Radio125211 radio) {
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio125211 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void removeTrackInfoDialog(Radio125211 radio) {
		radio.removeDialog(2);
	}

	/**
	 * The pending lookup state is cleared at once. The dialog work is posted to the handler, so it
	 * runs on the main thread in this order: the progress dialog is removed, the fields are
	 * filled, the scroll is reset and the details dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata other than the shared empty instance gives a title made of the item title, two line
	 * separators and the stream name (when the name is non-empty), and five info lines: online
	 * status, current and unique listeners, peak, maximum and bitrate. Otherwise the title is the
	 * item's and the info is empty. Artist, album and year are blanked, so their sections are
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String info;
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getName().length() > 0
					? item.title + separator + separator + metadata.getName() : item.title;
			info = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener handles a dismissal by back or by touching outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and this list is the service's, and play is hidden
	 * exactly when pause is shown.
	 */
	private void updateControls(boolean playing) {
		boolean showPause;
		if (playing && isPlaylistActive()) {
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name; the service turns the name into a path
	 * before the existence check.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * A null uri counts as bad; any other uri passes unless it equals lastBadHtml.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private void applyThemeColor(int toolbarTheme) {
		if (toolbarTheme == -1) {
			// See if there is a themed control color
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute, controlColor keeps its previous value.
			if (toolbarThemeResId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
			}
		} else {
			controlColor = toolbarTheme;
		}
		// The tint starts as controlColor and becomes the theme's accent color, with controlColor
		// passed as the second argument, when a toolbar theme exists.
		controlTintColor = controlColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeResId), controlColor);
		}
		// Apply colors to the audio controls
		ImageView view;
		// SRC_IN recolors only the icon shapes; the title and time text take the same color.
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView;
		txtView = (TextView) findViewById(R.id.track_title);
		if (txtView != null) {
			txtView.setTextColor(controlColor);
		}
		txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(controlColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in this order: external storage is mounted, a list exists, the index is valid with an
	 * item, the item is not a live stream, and for the ringtone type the device has a phone radio.
	 * Each failure shows its own toast. Passing all checks starts SetRingtoneService with the
	 * item, the list's folder and the RingtoneManager type.
	 */
	private void setRingtoneOfType(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Set the text in the text view that shows the elapsed time of the current track
	 *
	 * @param s The time, as a String, to show in the text view
	 */
	private void setTimeText(String s) {
		// The view is looked up on first use, so early calls made before the controls exist do
		// nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Start audio service and play the selected track
	 *
	 * @param selectedItem The index of the track to play
	 */
	private void playTrack(int selectedItem) {
		// The list's current index is set even without a service, but playback starts only when
		// both the adapter's item at that index and the service exist. The list is pushed first so
		// the index in the PLAY intent refers to it, and trackTitleView is cleared so
		// updateNowPlaying rewrites the title.
		if (playlist != null) {
			playlist.setCurrentIndex(selectedItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(selectedItem) : null;
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio125211.this, audioService.getClass());
			intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", selectedItem);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the same play intent binds it, and the screen
			// update waits for onServiceConnected.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Set the text in the text view that shows the current track title
	 *
	 * @param s The track title to show in the text view
	 */
	private void setTrackTitle(String s) {
		// statusText is stored even when the view cannot be found, so the text survives until it
		// can be shown or saved.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's current list with a playlist built from folder, modes and id but without
	 * the addTracks call used in onCreate. An EXPAND intent then asks the manager to build the
	 * tracks from the four resource arrays and save the result to Radio125211_playlist.json. The
	 * answer comes back as PLAYLIST_EXPANDED or ERROR, and refresh progress is shown in the
	 * meantime.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio125211_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio125211/radio_playlist_505860_260045_125211";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio125211_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio125211_track_files);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio125211_track_titles);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio125211_track_descriptions);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio125211_track_types);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125211_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter once, with this activity as item click and context menu listener, and
	 * later only swaps its list; then scrolls to the saved listIndex, 0 by default.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio125211));
		} else {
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
		// A pending auto-play plays only when the service is stopped, or paused on a different
		// list, since && binds before ||. Example: a service paused on this same list plays
		// nothing, yet autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither auto-play request, autoPlayPending is left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One fixed preference file holds REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * per-activity getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Falls back from the list's mode to the service's mode, then to SEQUENTIAL; a list whose mode
	 * is null returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the first fully visible row, with 0 in place of -1 when no row is fully visible, plus
	 * the list's player state name and current index; commit() writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and it holds a list that isSameAs this screen's list.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
	 * leaves the time visible.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Back to the start: the seek bar goes to 0 and the time text to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Asks the manager to load Radio125211_playlist.json, passing maxDiff as the maximum age in
	 * milliseconds. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxDiff) {
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.action.LOAD",
				null, Radio125211.this, Radio125211_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125211_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDiff);
		startService(intent);
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that, no runtime check is made and true
	 * is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Shows refresh progress on the refresh action, or defers it until the menu exists
	private void updateRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the refresh item when it exists and cancels any deferred start.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when this list is the service's. The title is set only while trackTitleView is
	 * null, the time shows the position or 0:00, and the progress loop starts 1000 ms later when
	 * the service is playing and the time view exists.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the list from its static slot, so the slot is set before the SAVE intent
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125211.PlaylistManager.action.SAVE", null,
				this, Radio125211_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125211_playlist.json");
		Radio125211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the pending tone request and then asks. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult answers; Cancel, back or an
	 * outside tap clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Applies the mode to the service and the list when present and stores its name under
	 * REPEAT_MODE. A toast appears only for non-empty text, so the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Empty or null text shows nothing; the single toast is created on first use.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio125211.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list object, which may be the same
	 * object, and stores its name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlayList = null;
		if (audioService != null) {
			svcPlayList = audioService.getPlaylist();
		}
		if (svcPlayList != null) {
			svcPlayList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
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
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return true;
		}
		int phoneType = manager.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the pending tone request first. Without storage permission it shows a rationale
	 * dialog when the platform suggests one, or requests directly; the tone mode is the request
	 * code, so onRequestPermissionsResult can map the answer back. With permission already
	 * granted, the tone is applied at once and the pending pair cleared.
	 */
	private void setOrRequestPermission(int setToneMode, int trackIndex) {
		pendingRequestCode = setToneMode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation; the permission is requested if the user confirms
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio125211.this,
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
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						setToneMode);
			}
		} else {
			// Permission has already been granted
			switch (setToneMode) {
				// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
				// nothing.
				case 1:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Callers pass the field itself, so this.playlist and the parameter are the same list. If the
	 * service's list neither matches it nor isSameAs it, the method returns and the service keeps
	 * its own list. For the same list, the current index carries over: the service's index when
	 * its item is the service's current item, otherwise that item's position in the new list,
	 * first by item and then by uri. Example: the current item found at 2 by uri gives index 2.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}
		Playlist svcPlayList = audioService.getPlaylist();
		if (svcPlayList != null) {
			Playlist.prepare();
			if (svcPlayList.matches(this.playlist) == false) {
				if (svcPlayList.isSameAs(playlist) == false) {
					return;
				}
				int ixCurrent = svcPlayList.getCurrentIndex();
				boolean match = ixCurrent != -1 && AudioItem
						.areSame(svcPlayList.getItem(ixCurrent), audioService.getCurrentItem());
				if (match == false) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						ixCurrent = playlist.indexOf(item);
						// If we could not find that item in the new list,
						// look harder
						if (ixCurrent == -1) {
							ixCurrent = playlist.indexOfUri(item.uri);
						}
					} else {
						ixCurrent = -1;
					}
				}
				// An index the list rejects, such as -1 when the item was not found, is not
				// applied.
				if (playlist.isValidIndex(ixCurrent)) {
					playlist.setCurrentIndex(ixCurrent);
				}
			}
			// Copied whether the lists matched or were the same list, before the list is handed to
			// the service.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
	}
}

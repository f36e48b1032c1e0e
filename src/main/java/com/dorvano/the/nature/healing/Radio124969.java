/*
 * Shows one playlist in a list with play, pause and stop controls, and keeps that list in step
 * with a background playback service and an audio cache service. onCreate either builds the
 * playlist directly from resource arrays or asks the playlist manager service to load or expand
 * it. The manager's results come back as local broadcasts to PlaylistManagerReceiver, which swaps
 * in the new list, aligns it with the player and redraws. onStart binds the player and cache
 * services and registers the receivers, and onStop saves, cancels background work, unbinds and
 * unregisters in turn. The fields playlist, audioService and cacheService are shared by the
 * receivers, the click and menu handlers, and CacheSyncTask, which reconciles cache entries off
 * the main thread.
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

import com.dorvano.the.nature.healing.AudioService.PlaybackState;
import com.dorvano.the.nature.healing.CacheItem.CacheState;
import com.dorvano.the.nature.healing.Playlist.RepeatMode;
import com.dorvano.the.nature.healing.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio124969 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled=true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker=
			new AndromoActivity.ParentChecker();

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the player's current item, then redraws the list if any entry changed. It reads the
	 * activity's playlist, cacheService and audioService directly, so it must be created on the
	 * main thread with activity set before execute().
	 */
	final class CacheSyncTask extends AsyncTask {

	  /**
	   * Set by every caller before execute(); doInBackground dereferences it without a null check.
	   */
	  Radio124969 activity;

	  /**
	   * Nothing to undo on cancel: the loops stop at their next isCancelled() check, and AsyncTask
	   * skips onPostExecute for a cancelled task.
	   */
	  @Override
	  protected final void onCancelled() {}

	  @Override
	  protected final Object doInBackground(final Object[] values) {
		// Becomes true as soon as any entry's flag or state is changed, and is handed to
		// onPostExecute to decide whether to redraw.
		boolean updateViews=false;
		// Without both a playlist and a bound cache service the pass does nothing and reports no
		// change.
		if(activity.playlist!=null && activity.cacheService!=null) {
			boolean extStorage=CacheSettings.isCacheEnabled();
			boolean autoCache=CacheSettings.isAutoDownloadEnabled();
			if(activity.audioService!=null) { // synch with current service state
				// playing is true only when the service holds this same playlist; otherwise
				// currentItem is the empty item, so no row counts as the current one.
				boolean playing=activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem=(playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
				// The loop re-checks isCancelled() on each item so that onStop's cancel ends a
				// long pass early; null items are skipped.
				for(int i=0, n=activity.playlist.size(); i<n && !isCancelled(); i++) {
					AudioItem item=activity.playlist.getItem(i);
					if(item==null)
						continue;
					String uri=item.uri;
					boolean isCurrentItem=item.isSameAs(currentItem);
					if(activity.cacheService.contains(uri)) {
						CacheItem ci=activity.cacheService.getItem(uri);
						if(ci.downloaded) { // check to make sure file is still cached
							// A file only counts as cached when the cache is enabled and
							// the item has a non-empty file name. With the cache disabled, every
							// downloaded entry is marked as not downloaded.
							boolean isCached=(extStorage && activity.cacheService!=null && ci.path!=null && ci.path.length()>0) ? (new File(activity.cacheService.getPath(ci.path)).exists()) : false;
							// The entry says downloaded but its file is missing, or the cache is
							// off, so the flag is cleared and the row must redraw.
							if(!isCached) {
								activity.cacheService.setDownloaded(uri, false);
								updateViews=true;
							}
						} else if(ci.state==CacheState.DOWNLOADED) {
							// An entry in DOWNLOADED state whose downloaded flag is false is
							// settled here: an existing file sets the flag, a missing one resets
							// the state to NONE, and the list redraws in both cases.
							boolean isCached=(extStorage && activity.cacheService!=null && ci.path!=null && ci.path.length()>0) ? (new File(activity.cacheService.getPath(ci.path)).exists()) : false;
							if(isCached) {
								activity.cacheService.setDownloaded(uri, true);
							} else
								activity.cacheService.setStatus(uri, CacheState.NONE);
							updateViews=true;
						}
						CacheState st=ci.state;
						// Queued entries are resubmitted only when auto-download is on, and only
						// for downloadable items that are not live streams.
						if(autoCache && st==CacheState.QUEUED) {
							if(item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.queueDownload(item.uri);
							}
						} else if(st==CacheState.PLAYING || st==CacheState.STREAMING) {
							// The entry still shows playing or streaming, but the service is on
							// another playlist or another track, so it is marked STOPPED.
							if(!playing || !isCurrentItem) {
								activity.cacheService.setStatus(uri, CacheState.STOPPED);
								updateViews=true;
							}
						}
					}
					// The service's current track gets its live state whether or not it had a
					// cache entry: STREAMING or PLAYING while playing, PAUSED while paused, and no
					// change in any other state.
					if(playing && isCurrentItem) {
						if(activity.audioService.isPlaying()) {
							activity.cacheService.setStatus(uri, (activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));
							updateViews=true;
						} else if(activity.audioService.isPaused()) {
							activity.cacheService.setStatus(uri, CacheState.PAUSED);
							updateViews=true;
						}
					}
				}
			} else {
				// With no player bound, only the file checks run; PLAYING, STREAMING and QUEUED
				// entries keep their state.
				for(int i=0, n=activity.playlist.size(); i<n && !isCancelled(); i++) {
					AudioItem item=activity.playlist.getItem(i);
					if(item==null)
						continue;
					String uri=item.uri;
					if(activity.cacheService.contains(uri)) {
						CacheItem ci=activity.cacheService.getItem(uri);
						if(ci.downloaded) { // check to make sure file is still cached
							boolean isCached=(extStorage && activity.cacheService!=null && ci.path!=null && ci.path.length()>0) ? (new File(activity.cacheService.getPath(ci.path)).exists()) : false;
							if(!isCached) {
								activity.cacheService.setDownloaded(uri, false);
								updateViews=true;
							}
						} else if(ci.state==CacheState.DOWNLOADED) {
							boolean isCached=(extStorage && activity.cacheService!=null && ci.path!=null && ci.path.length()>0) ? (new File(activity.cacheService.getPath(ci.path)).exists()) : false;
							if(isCached)
								activity.cacheService.setDownloaded(uri, true);
							else
								activity.cacheService.setStatus(uri, CacheState.NONE);
							updateViews=true;
						}
					}
				}
			}
		}
		// Boxed because this raw AsyncTask passes results as Object.
		return new Boolean(updateViews);
	  }

	  @Override
	  protected final void onPostExecute(final Object obj) {
			// The list redraws only when the pass changed something and was not cancelled, and the
			// whole data set is rebound.
			boolean updateViews=((Boolean)obj).booleanValue();
			if(!isCancelled() && updateViews && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
	  }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
	 * current playlist, NOT_LOADED asks for a rebuild, and ERROR only ends the refresh spinner
	 * when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. The new list goes to the service
				// only if the service has no playlist or already holds this one; otherwise it
				// keeps playing its own list.
				boolean startPlaying=(audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist)));
				// A loaded list always comes in with repeat off and keeps the current shuffle
				// mode, taken from the old playlist, then the service, then SEQUENTIAL.
				RepeatMode repeatMode=RepeatMode.OFF;
				ShuffleMode shuffleMode=getPlayMode();
				// The manager hands the result over through a static holder rather than through
				// the intent.
				Playlist newplaylist=Radio124969_PlaylistManager.getCurrentPlaylist();
				if(newplaylist!=null) {
					playlist=newplaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					// The new list is aligned with the service's position before the redraw and
					// the save, so the saved copy and the highlighted row both reflect the track
					// being played.
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if(startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}
					// A paused player sends no further Paused broadcast, so the blinking time
					// display is restarted here when the new list is the one paused.
					syncWithService();
					if(audioService!=null && isPlayingThisPlaylist() && audioService.getState()==PlaybackState.Paused) {
						if(timeBlinker!=null)
							timeBlinker.start();
					}
				}
				// A new reconcile pass runs even if no playlist arrived; the field keeps the
				// latest task so that onStop can cancel it.
				cacheTask=new CacheSyncTask();
				cacheTask.activity=Radio124969.this;
				cacheTask.execute();
			} else if("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			} else if("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for PLAYLIST_LOADED but without saving here, because expandPlaylist
				// asks the manager to save after expanding.
				boolean startPlaying=(audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode=RepeatMode.OFF;
				ShuffleMode shuffleMode=getPlayMode();
				Playlist newplaylist=Radio124969_PlaylistManager.getCurrentPlaylist();
				if(newplaylist!=null) {
					playlist=newplaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if(startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}
				}
				// Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
				// always ends on this broadcast.
				stopRefreshAnimation();
				cacheTask=new CacheSyncTask();
				cacheTask.activity=Radio124969.this;
				cacheTask.execute();
			} else if("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for a name it does not know.
				String status=intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
				if(status!=null) {
					PlaylistStatus result=PlaylistStatus.valueOf(status);
					if(result==PlaylistStatus.ERROR_EXPANDING)
						stopRefreshAnimation();
				}
			}
		}
	}
	/**
	 * Mirrors the player's broadcasts in the controls, title, time text and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action=intent.getAction();
			// Broadcasts are ignored while the service is unbound or busy with a different
			// playlist, so another screen's playback never changes these controls.
			if(!isPlayingThisPlaylist())
				return;

			if("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
				String state=intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
				intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or unknown, so the service
				// must always send a valid PlaybackState name.
				switch(PlaybackState.valueOf(state)) {

					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again
						// here on demand.
						if(seekBar==null)
							seekBar=(SeekBar)findViewById(R.id.seekbar);
						if(seekBar!=null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(timeBlinker!=null && currentTimeView!=null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only if it is not already the no-track text, so
						// that placeholder survives a stop.
						if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Preparing:
						if(audioService!=null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(timeBlinker!=null && currentTimeView!=null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar!=null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						// syncWithService restarts the once-per-second position polling in
						// progressUpdater.
						syncWithService();
						updatePlayPauseButtons(true);
						if(timeBlinker!=null && currentTimeView!=null) {
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// The time text blinks until the next Stopped, Preparing or Playing state
						// stops the blinker.
						if(timeBlinker!=null)
							timeBlinker.start();
						break;
				}
				// Every state change rebinds the list so row indicators follow the player;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null)
					adapter.notifyDataSetChanged();

			} else if("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {

				if(seekBar!=null) {
					// The position is used both as seek bar progress and, formatted, as the time
					// text, so both use the same units.
					int position=intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position=intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text=intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. While the player is stopped and the title
				// shows something other than the no-track string, incoming text is replaced by an
				// empty title.
				if(text==null || text.length()==0)
					text=getString(R.string.no_track);
				else if(audioService!=null && audioService.getState()==PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track)))
					text="";
				setTrackTitle(text);

			} else if("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {

				String message=intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
				// Errors replace the track title; a missing message leaves the title as it is.
				if(message!=null)
					setTrackTitle(message);
			}
		}
	}

	private int toolbarColor;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoader cacheListener;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private TextView trackTitleView;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is created. Saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for playlists the
	 * manager loads or expands.
	 */
	private boolean needsRefresh;
	private boolean retainingConfig;
	/**
	 * True while the track info dialog is open; cleared by its OK button and by cancel, and saved
	 * so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the playlist comes from the manager service rather than being built in onCreate;
	 * onStop then saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Content for the track info dialog, filled by the info tasks and read by onPrepareDialog; all
	 * of it survives recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog is up; a restored non-null
	 * value makes onCreate treat the start as not fresh.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	private CacheSyncTask cacheTask;
	/**
	 * Last text passed to setTrackTitle, saved and restored so the title survives recreation.
	 */
	private String statusText;
	/**
	 * Filled once in onCreate from AppInfo.getNameId and passed to AppInfo.getAppName; -1 means
	 * not yet set.
	 */
	int accentColor=-1;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private int pendingPermissionType=-1; // -1 = none, 1 = ringtone, 2 = notification sound, 3 = alarm
	/**
	 * Playlist index waiting for a permission grant; -1 means none. It is set and cleared together
	 * with pendingPermissionType.
	 */
	private int pendingItemIndex=-1;
	/**
	 * When true, track 0 is played once the service connects or the list refreshes, then the flag
	 * is cleared.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Guards against a second bindService call from onStart while a bind is still waiting for
	 * onServiceConnected.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private PlayerType playerType=PlayerType.STREAM;
	private Toast toast=null;
	/**
	 * isNewHtml compares stream URIs against this value, and a match skips the stream info fetch.
	 * It is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Exists only while needsRefresh keeps the refresh item in the menu; null otherwise, which
	 * makes startRefreshAnimation defer the spinner.
	 */
	private MenuItem refreshItem;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; the values need only
	 * be distinct from one another.
	 */
	private static final String TRACK_INFO_DESCRIPTION="TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR="TrackInfoYear";
	private static final String TRACK_INFO_ARTIST="TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM="TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE="TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y="TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY="StartProgressWhenActionReady";
	/**
	 * Ids for the managed dialogs created by onCreateDialog and filled by onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO=2;
	private static final String SHOWING_TRACK_INFO="ShowingTrackInfo";
	private static final String PLAYLIST_IS_EXPANDABLE="PlaylistIsExpandable";
	private static final int PROGRESS_DIALOG_TRACK_INFO=3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int RESULT_SETTINGS=50;
	private static final String LAST_BAD_HTML="LastBad7Html";
	private static final String GETTING_TRACK_INFO="GettingTrackInfo";
	private static final String STATUS_TEXT="StatusText";
	private static final String NEED_REFRESH_ACTION="NeedRefreshAction";
	private SeekBar seekBar;
	private TextView currentTimeView;

	private boolean shareMenuEnabled=true;
	private boolean showShareAction=true;
	private boolean ringtoneMenuEnabled=false;
	private boolean notificationMenuEnabled=false;
	private boolean alarmMenuEnabled=false;

	private boolean timeBlinkOn=false;
	private final Handler handler=new Handler();
	/**
	 * Each tick flips the time text between visible and invisible; the blinker is started for a
	 * paused player and stopped by every other state.
	 */
	private BlinkTimer timeBlinker=new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView!=null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn=!timeBlinkOn;
			}
		}
	});

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * ARGB default for control tints and text, kept until applyToolbarColor picks a themed color.
	 */
	private int textColor=0xdfffffff;
	private int toolbarTextColor=0xdfffffff;
	private int displayRotation=-1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by whichever of refreshList or the service connection gets to it first.
	 */
	private int autoPlayTrack=-1;
	/**
	 * Polls the player once per second while it plays. It reposts itself only while isPlaying() is
	 * true, so polling stops on pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public final void run() {
			if(audioService!=null) {
				if(seekBar!=null) {
					int position=audioService.getPosition();
					if(position!=-1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position=audioService.getPosition();
					if(position!=-1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if(audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * On connect, either adopts the service's copy of this playlist or hands it this one, then
	 * plays any track queued for autoplay.
	 */
	private ServiceConnection playerConnection=new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder exposes the service through serviceRef; the reference is cleared again in
			// onDestroy.
			audioService=(AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound=true;
			syncWithService();
			if(audioService!=null && isPlayingThisPlaylist() &&
					audioService.getState()==PlaybackState.Paused) {
				if(timeBlinker!=null)
					timeBlinker.start();
			}
			if(playlist!=null && audioService!=null) {
				Playlist newplaylist=audioService.getPlaylist();
				// If the service holds a non-empty version of this playlist, its instance replaces
				// ours so both share one current index; a different non-empty playlist is left
				// alone. An empty or missing service playlist is replaced by ours.
				if(newplaylist!=null && newplaylist.size()!=0) {
					if(playlist.isSameAs(newplaylist)) {
						playlist=newplaylist;
						audioService.playerType=3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
						if(adapter!=null)
							adapter.setPlaylist(newplaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType=3;
					audioService.setAutoStart(false);
				}
				// A track requested by the launching intent wins over pendingAutoPlay; both are
				// cleared so the track plays only once.
				if(autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					pendingAutoPlay=false;
				} else if(pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay=false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound=false;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			cacheService=(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound=true;
			// The shared cache file is selected first and this screen's own cache file merged into
			// it, both before the reconcile pass reads any entries.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Radio124969_cache.dat");
			// The cache entries are then checked against the files and the player.
			cacheTask=new CacheSyncTask();
			cacheTask.activity=Radio124969.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound=false;
			// Only the connection flag and listener are reset here; cacheService keeps its last
			// reference.
			cacheListener=null;
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio124969_activity_title);
		// The stub is swapped for the radio controls layout; NO_ID leaves the inflated root with
		// whatever id its layout declares.
		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if(stub!=null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated=stub.inflate();
			if(inflated==null)
				stub.setVisibility(View.GONE);
		}
		// Buttons can only be found after the stub is inflated; all three route clicks to onClick.
		if(playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if(playButton!=null)
			playButton.setOnClickListener(this);
		if(pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null)
			pauseButton.setOnClickListener(this);
		if(stopButton==null)
			stopButton=(ImageButton)findViewById(R.id.stop);
		if(stopButton!=null)
			stopButton.setOnClickListener(this);
		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor==-1)
			accentColor=AppInfo.getNameId(this);
		// fresh turns false when a track info fetch was pending at save time, which changes the
		// age limit passed to the loader.
		boolean fresh=true;
		if(savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml=savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem=(AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			fresh=(trackInfoItem==null);
			trackInfoTitle=savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum=savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist=savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear=savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast=savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription=savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY=savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText=savedInstanceState.getString(STATUS_TEXT);
			if(statusText!=null)
				setTrackTitle(statusText);
			refreshAnimating=savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh=savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable=savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent launchingIntent=getIntent();
		if(launchingIntent!=null) {
			autoPlayTrack=launchingIntent.getIntExtra("AutoPlayTrack", -1);
			launchingIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay=false;
		// While the playlist manager is loading or expanding, no new load or build starts. The
		// screen only restores its refresh state.
		if(!Radio124969_PlaylistManager.isLoading(this)) { // not busy loading or expanding
			playlistExpandable=Playlist.isExpandable(this,
				R.array.Radio124969_track_types,
				R.array.Radio124969_track_files);
			if(playlistExpandable) {
				needsRefresh=true;
				// A fresh start passes 24 h, that is 24*60*60*1000 = 86,400,000 ms; if the track
				// info dialog was showing or a fetch was pending, 0 is passed instead.
				long maxAgeMillis=(showingTrackInfo || !fresh) ? 0L : 24L * 60L * 60L * 1000L;
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				// Non-expandable lists are built here from the four resource arrays, using the
				// same folder, modes and id as expandPlaylist, and shown immediately.
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.folder="Radio124969/radio_playlist_505860_260045_124969";
				expander=expander.addTracks(this,
						R.array.Radio124969_track_files,
						R.array.Radio124969_track_titles,
						R.array.Radio124969_track_descriptions,
						R.array.Radio124969_track_types);
				expander.expandMode=Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode=getPlayMode();
				expander.repeatMode=Playlist.RepeatMode.OFF;
				expander.id=getClass().getName();
				playlist=expander.build();
				refreshList();
			}
		} else {
			// On a first start the flags are computed here; after recreation they were restored
			// from the bundle.
			if(savedInstanceState==null)
				needsRefresh=playlistExpandable=Playlist.isExpandable(this,
						R.array.Radio124969_track_types,
						R.array.Radio124969_track_files);
			// The spinner starts only if the manager is expanding, not when it is just loading.
			if(Radio124969_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null)
			displayRotation=display.getRotation();
		// -1 means the text color is taken from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio124969_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * Always returns "radio_event", the lower-cased screen type plus a suffix.
	 */
	private static final String getEventName() {
		return (("Radio".toLowerCase()) + "_event");
	}

	/**
	 * With -1, textColor comes from the toolbar theme's text color when that theme resolves; any
	 * other value is used directly. The same color then tints the play, pause and stop icons and
	 * the title and time text.
	 */
	private void applyToolbarColor(int color) {
		if(color!=-1) {
			textColor=color;
		} else {
			int themeID=ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
			if(themeID!=0) {
				textColor=ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeID));
			}
		}
		toolbarTextColor=textColor;
		// toolbarTextColor starts as the text color and becomes the toolbar theme's accent color,
		// falling back to textColor, when that theme resolves.
		int themeID=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeID!=0)
			toolbarTextColor=ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeID),
					textColor);
		ImageView playView=(ImageView)findViewById(R.id.play);
		if(playView!=null)
			playView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		ImageView pauseView=(ImageView)findViewById(R.id.pause);
		if(pauseView!=null)
			pauseView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		TextView titleView=(TextView)findViewById(R.id.track_title);
		if(titleView!=null)
			titleView.setTextColor(textColor);
		TextView timeView=(TextView)findViewById(R.id.time_current);
		if(timeView!=null)
			timeView.setTextColor(textColor);
		ImageView stopView=(ImageView)findViewById(R.id.stop);
		if(stopView!=null)
			stopView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if(color!=-1) {
			toolbarColor=color;
			LinearLayout controlsView=(LinearLayout)findViewById(R.id.music_controls);
			if(controlsView!=null)
				controlsView.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Null or empty messages are ignored; one Toast instance is reused and only its text is
	 * changed.
	 */
	private void showToast(String message) {
		if(message!=null && message.length()>0) {
			if(toast==null)
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The argument says the player reports playing; pause shows only when that is true and the
	 * player is on this playlist, otherwise play shows. For example, true while the service plays
	 * another list still shows play.
	 */
	private void updatePlayPauseButtons(boolean forceUpdate) {

		boolean isPlaying=(forceUpdate && isPlayingThisPlaylist());
		if(playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if(playButton!=null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareAction) {
			MenuItem shareAction=menu.findItem(R.id.share);
			if(shareAction!=null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareAction!=null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if(needsRefresh) {
			refreshItem=menu.findItem(R.id.refresh);
			if(refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		switch(item.getItemId()) {

			case R.id.share :
				Intent sendIntent=null;
				String message="";
				// The share text is listening_to with the service's title, plus a space and the
				// URI for a remote item. Without a service track, the playlist's current item is
				// described instead, and an empty result falls back to listening_to with the app
				// name.
				if(audioService!=null && audioService.hasTrack()) {
					String songTitle=audioService.getNowPlayingText();
					if(songTitle!=null && songTitle.length()>0 &&
						!songTitle.equals(getString(R.string.no_track)))
						message=getString(R.string.listening_to, songTitle);
					AudioItem item1=audioService.getCurrentItem();
					if(item1!=null && item1.isRemote()) {
						if(message.length()>0)
							message+=" ";
						message+=item1.uri;
					}
				} else if(playlist!=null && playlist.getCurrentIndex()!=-1) {
					message=describeTrack(playlist.getCurrentItem());
				}
				if(message.length()==0)
					message=getString(R.string.listening_to, AppInfo.getAppName(this,
							accentColor));
				sendIntent=new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled=true;
				break;

			case R.id.repeat_mode_off  :
				if(playlist!=null) {
					RepeatMode repeatMode=RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_single  :
				if(playlist!=null) {
					RepeatMode repeatMode=RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_all  :
				if(playlist!=null) {
					RepeatMode repeatMode=RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled=true;
				}
				break;

			case R.id.shuffle_mode_on  :
				ShuffleMode shuffleMode=ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off :
				shuffleMode=ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.goto_current_track  :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled=true;
				break;

			case R.id.refresh  :
				// The scroll position is stored first, because the rebuilt list scrolls back to it
				// in refreshList.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled=true;
				break;

			case R.id.stop  :
				if(audioService!=null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled=true;
				break;
		}
		// Items this switch did not handle go to the base class.
		if(!handled) {
			if(super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch(requestCode) {
			case 1 : // Ringtone
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 : // Notification sound
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 : // Alarm sound
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType=-1;
		pendingItemIndex=-1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex=item.getItemId();
		// An id of -1 is not a playlist row, so the base class handles the item.
		if(itemIndex==-1)
			return super.onContextItemSelected(item);
		int groupId=item.getGroupId();
		// Track info shows a progress dialog; its onPrepareDialog starts the fetch for
		// trackInfoItem.
		if(groupId==6) {
			if(playlist!=null) {
				AudioItem audioItem=playlist.getItem(itemIndex);
				if(audioItem!=null) {
					trackInfoItem=audioItem;
					showDialog(PROGRESS_DIALOG_TRACK_INFO);
				}
			}
			return true;
		}
		Intent intent=null;
		switch(groupId) {
			case  1 : // ringtone
				// Setting a sound needs the write-settings grant first; when it is missing the
				// system screen is opened and the request resumes in onActivityResult. After that
				// comes the storage permission check.
				if(ringtoneMenuEnabled) {
					if(!canWriteSettings())
						showWriteSettingsDialog(1, itemIndex);
					else
						setSoundWithPermission(1, itemIndex);
					return true;
				}
				break;
			case  2 : // notification sound
				if(notificationMenuEnabled) {
					if(!canWriteSettings())
						showWriteSettingsDialog(2, itemIndex);
					else
						setSoundWithPermission(2, itemIndex);
					return true;
				}
				break;
			case  3 : // alarm sound
				if(alarmMenuEnabled) {
					if(!canWriteSettings())
						showWriteSettingsDialog(3, itemIndex);
					else
						setSoundWithPermission(3, itemIndex);
					return true;
				}
				break;
			case 4 : // share
				// The share text comes from describeTrack, with listening_to and the app name as a
				// fallback; a missing item or playlist only shows a toast.
				if(shareMenuEnabled) {
					if(playlist!=null) {
						AudioItem audioItem=playlist.getItem(itemIndex);
						if(audioItem!=null) {
							String message=describeTrack(audioItem);
							if(message.length()==0)
								message=getString(R.string.listening_to, AppInfo.getAppName(this,
										accentColor));
							Intent theIntent=new Intent(Intent.ACTION_SEND);
							theIntent.setType("text/plain");
							theIntent.putExtra(Intent.EXTRA_TEXT, message);
							intent=theIntent;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent!=null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 11 : // cache and play
			if(playlist!=null) {
				AudioItem audioItem=playlist.getItem(itemIndex);
				if(audioItem!=null) {
					if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate IdGenerator request codes keep the two PendingIntents distinct,
						// since Android reuses a PendingIntent whose request code and intent match
						// an existing one.
						int requestCode=IdGenerator.next();
						intent=new Intent("com.dorvano.the.nature.healing.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
						if(playlist!=null) {
							intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", playlist.id);
						}
						String playlistManagerPrefix=Radio124969_PlaylistManager.getActionPrefix();
						intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
						String title=audioItem.title;
						if(title!=null && !title.isEmpty())
							intent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
						// The play intent also carries a PendingIntent that loads this screen's
						// saved playlist file through the manager.
						Intent loadIntent=Radio124969_PlaylistManager.createLoadIntent(this, "Radio124969_playlist.json");
						PendingIntent pIntent=PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", pIntent);
						PendingIntent playIntent=PendingIntent.getService(this, requestCode, intent, 0);
						if(playIntent!=null) {
							// A bound cache service downloads directly with the play intent to run
							// once finished; otherwise the same request goes out as a DOWNLOAD
							// intent with autoplay extras.
							if(cacheService!=null) {
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							} else {
								intent=new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
								intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case 12 : // queue download
				if(playlist!=null) {
					AudioItem audioItem=playlist.getItem(itemIndex);
					if(audioItem!=null) {
						// Live streams and items that are not downloadable are skipped without
						// feedback.
						if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(cacheService!=null) {
								cacheService.queueDownload(audioItem.uri);
							} else {
								intent=new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13 : // cancel download
				// Cancelling needs the bound cache service; there is no intent fallback.
				if(playlist!=null && cacheService!=null) {
					AudioItem audioItem=playlist.getItem(itemIndex);
					if(audioItem!=null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14 : // play
			case 15 : // media play
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16 : // pause
				if(audioService!=null && playlist!=null) {
					// Pause and stop act only when the chosen row is the service's current track
					// in this same playlist.
					boolean playing=(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
					if(playing) {
						audioService.playerType=3;
						audioService.setAutoStart(false);
						intent=new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17 : // stop
				if(audioService!=null && playlist!=null) {
					boolean playing=(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
					if(playing) {
						audioService.playerType=3;
						audioService.setAutoStart(false);
						intent=new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18 : // set position
				// Becomes true only when an entry value was reset, and only then is the list
				// redrawn.
				boolean setCache=false;
				if(audioService!=null && playlist!=null) {
					boolean playing=(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
					if(playing) {
						audioService.playerType=3;
						audioService.setAutoStart(false);
						// The track's cache entry value is reset to 0 whether or not the item is
						// playing, provided the cache service is bound.
						audioService.stopPlayback();
						if(cacheService!=null)
							cacheService.setItemValue(playlist.getUri(itemIndex), 0);
						setCache=true;
					} else if(cacheService!=null) {
						cacheService.setItemValue(playlist.getUri(itemIndex), 0);
						setCache=true;
					}
					if(setCache) {
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if(adapter!=null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19 : // delete
				if(playlist!=null) {
					AudioItem audioItem=playlist.getItem(itemIndex);
					if(audioItem!=null) {
						// A bound cache service deletes the entry directly; otherwise a DELETE
						// intent is sent to it.
						if(cacheService!=null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							intent=new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every case that breaks out of the switch reports the item as handled, even when nothing
		// was done.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a pending sound request continues only if the
		// grant is now present; otherwise it is dropped.
		if(requestCode==RESULT_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingPermissionType!=-1 && pendingItemIndex!=-1) {
					setSoundWithPermission(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType=-1;
				pendingItemIndex=-1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if(trackInfoItem!=null)
			state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		state.putString(LAST_BAD_HTML, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog is open; otherwise the key is left out
		// and onCreate restores 0.
		if(showingTrackInfo && trackInfoView!=null) {
			View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		state.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		switch(id) {

			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time;
			// both OK and cancel clear showingTrackInfo.
			case DIALOG_TRACK_INFO : // track info
				LayoutInflater inflater=LayoutInflater.from(this);
				trackInfoView=inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								showingTrackInfo=false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo=false;
							}
						})
						.create();

			case PROGRESS_DIALOG_TRACK_INFO :
				final ProgressDialog dlg=new
						ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next showDialog builds
				// a fresh one.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask!=null) {
							trackInfoTask.cancel(true);
							trackInfoTask=null;
							trackInfoItem=null;
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
						}
					}
				});
				return dlg;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch(id) {
			case DIALOG_TRACK_INFO :
				// Each section is shown only when its value is non-empty and hidden otherwise; the
				// title falls back to a no-title string.
				if(showingTrackInfo && trackInfoView!=null) {
					textView=(TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView!=null) {
						textView.setText((trackInfoTitle!=null && trackInfoTitle.length()>0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headingView=trackInfoView.findViewById(R.id.artist_heading);
					View lineView=trackInfoView.findViewById(R.id.artist_line);
					textView=(TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}

					headingView=trackInfoView.findViewById(R.id.album_heading);
					lineView=trackInfoView.findViewById(R.id.album_line);
					textView=(TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}

					headingView=trackInfoView.findViewById(R.id.year_heading);
					lineView=trackInfoView.findViewById(R.id.year_line);
					textView=(TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear!=null && trackInfoYear.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}

					headingView=trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView=trackInfoView.findViewById(R.id.shoutcast_line);
					textView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}

					headingView=trackInfoView.findViewById(R.id.description_heading);
					lineView=trackInfoView.findViewById(R.id.description_line);
					textView=(TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog lays out its text;
							// an earlier scroll would be clamped to the old content height.
							if(scrollView!=null) {
								scrollView.post(new Runnable() { public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}});
							}
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case PROGRESS_DIALOG_TRACK_INFO:
				// Live streams fetch stream info unless their URI equals lastBadHtml, in which
				// case empty info is shown immediately. Other items read their tags from an asset
				// descriptor or from a file path.
				if(trackInfoItem!=null) {
					final AudioItem item=trackInfoItem;
					if(item.type.isLiveStream()) {
						if(isNewHtml(item.uri)) {
							trackInfoItem=item;
							StreamInfoTask task=new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
								@Override
								public final void onShoutcastInfo(final ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							});
							trackInfoTask=task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem=item;
						TrackInfoCallback listener=new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(final TrackInfo fileItem) {
								// Tags that could not be read count as empty.
								TrackInfo tags=fileItem!=null ? fileItem : TrackInfo.empty();
								trackInfoTask=null;
								trackInfoItem=null;
								removeDialog(PROGRESS_DIALOG_TRACK_INFO);
								trackInfoTitle=item.title;
								trackInfoShoutcast="";
								trackInfoArtist=tags.artist;
								trackInfoAlbum=tags.album;
								trackInfoYear=tags.year;
								trackInfoDescription=item.description;
								trackInfoScrollY=0;
								showingTrackInfo=true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if(item.isAsset()) {
							AssetInfoTask task=new AssetInfoTask(listener);
							trackInfoTask=task;
							try {
								String path=item.uri;
								// The asset path is the folder, a slash, then the item URI; for
								// example, folder F and URI track.mp3 give F/track.mp3, while an
								// empty folder leaves the URI alone.
								String folder=playlist != null ? playlist.folder : "Radio124969/radio_playlist_505860_260045_124969";
								if(folder!=null && !folder.equals(""))
									path=(folder+"/"+path);
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							} catch(IOException e) {
								e.printStackTrace();
								trackInfoTask=null;
								trackInfoItem=null;
								// The removal is posted so the dialog is dismissed after
								// showDialog has finished showing it.
								if(handler!=null) {
									handler.post(new Runnable() { public final void run() {
										removeDialog(PROGRESS_DIALOG_TRACK_INFO);
									}});
								}
							}
						} else {
							FileInfoTask task=new FileInfoTask(listener);
							trackInfoTask=task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no item to fetch, as after a recreation that lost it, the progress
					// dialog is dismissed on the next message loop turn.
					if(handler!=null) {
						handler.post(new Runnable() { public final void run() {
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
						}});
					}
				}
				break;
		}
	}

	/**
	 * Stream info callbacks may arrive off the main thread, so all dialog and field work is posted
	 * to the handler, which was created on the main thread with the activity.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoTask=null;
		trackInfoItem=null;
		if(handler!=null) {
			handler.post(new Runnable() { public final void run() {
				removeDialog(PROGRESS_DIALOG_TRACK_INFO);
				String shoutcast="";
				// ShoutcastInfo.empty() is compared by identity, so only that exact object counts
				// as no info.
				if(shoutcastInfo!=null && shoutcastInfo!=ShoutcastInfo.empty()) {
					String crlf=System.getProperty("line.separator");
					// A non-empty station name goes under the item title after two line breaks;
					// otherwise the title is just the item title.
					trackInfoTitle=(shoutcastInfo.getName().length()>0) ?
							(item.title + crlf + crlf + shoutcastInfo.getName()) :
							item.title;
					shoutcast=
						getString(shoutcastInfo.online!=0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)+
						crlf+getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)+
						crlf+getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners)+
						crlf+getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners)+
						crlf+getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate);
				} else
					trackInfoTitle=item.title;
				trackInfoShoutcast=shoutcast;
				trackInfoArtist="";
				trackInfoAlbum="";
				trackInfoYear="";
				trackInfoDescription=item.description;
				trackInfoScrollY=0;
				showingTrackInfo=true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}});
		}
	}

	/**
	 * True for any non-null URI different from lastBadHtml, so null counts as not new.
	 */
	private boolean isNewHtml(String html) {
		return (html!=null && !html.equals(lastBadHtml));
	}

	@Override
	public void onClick(final View v) {

		if(v!=null) {
			final int id=v.getId();
			Intent intent=null;
			// Play hands this playlist to the service and starts at its current index, or 0
			// without a playlist.
			if(id==R.id.play) { // play
				if(audioService!=null) {
					audioService.setPlaylist(playlist);
					audioService.playerType=3;
					intent=new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
					int trackIndex=(playlist!=null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id==R.id.pause) { // pause
				if(audioService!=null) {
					intent=new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id==R.id.stop) { // stop
				if(audioService!=null) {
					intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id==R.id.prev) { // Prev
				// If the service is playing this list, it moves itself; otherwise only the local
				// cursor moves and the list redraws to show it.
				if(isPlayingThisPlaylist()) {
					intent=new Intent(audioService.getPrevAction(),	null, this, audioService.getClass());
					startService(intent);
				} else if(playlist!=null) {
					playlist.previous();
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if(id==R.id.next) { // Next
				if(isPlayingThisPlaylist()) {
					intent=new Intent(audioService.getNextAction(),	null, this, audioService.getClass());
					startService(intent);
				} else if(playlist!=null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if(id==R.id.indicator_shuffle) { // Shuffle
				ShuffleMode shuffleMode=getPlayMode();
				if(shuffleMode==ShuffleMode.SEQUENTIAL) {
					shuffleMode=ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode=ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id==R.id.indicator_repeat) { // Repeat
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
				RepeatMode repeatMode=playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(repeatMode) {
					case OFF :
						repeatMode=RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS :
						repeatMode=RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK :
						repeatMode=RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Makes newPlaylist take over the service's current track and player state before handing it
	 * to the service. Positions are matched by item, then by URI, when the service index no longer
	 * points at its current item.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if(audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist=audioService.getPlaylist();
			if(servicePlaylist!=null) {
				Playlist.prepare();
				// When the service list differs from the playlist field and is not the same list
				// as newPlaylist, the method returns without touching the service.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist))
						return; // incompatible; don't switch
					int position=servicePlaylist.getCurrentIndex();
					if(position==-1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem item=audioService.getCurrentItem();
						if(item!=null) {
							position=newPlaylist.indexOf(item);
							if(position==-1)
								position=newPlaylist.indexOfUri(item.uri);
						} else
							position=-1;
					}
					// An index of -1, or any other invalid one, leaves newPlaylist's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				newPlaylist.playerState=audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType=3;
		}
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE intent starts,
	 * so the manager finds it when the request is handled.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.action.SAVE", null, this, Radio124969_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124969_playlist.json");
		Radio124969_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The age limit goes to the manager, and the outcome arrives as a PlaylistManagerReceiver
	 * broadcast.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent=new Intent("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.action.LOAD", null, this, Radio124969_PlaylistManager.class);
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124969_playlist.json");
		intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists refresh here: an EXPANDED status re-expands, SAVED reloads
		// with a 24 h limit, and any other status does nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status=Radio124969_PlaylistManager.readStatus(this);
			if(status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status==PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType=PodcastPreferences.getPlayerType(this);
		// The START action with player type 3 is bound only once; serviceBinding covers the gap
		// until onServiceConnected sets serviceBound.
		if(!serviceBound && !serviceBinding) {
			serviceBinding=true;
			Intent intent=new Intent("com.dorvano.the.nature.healing.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too; its connection selects this screen's caches.
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per visible period and unregistered and nulled in
		// onStop.
		if(audioReceiver==null) {
			IntentFilter intentFilter=new IntentFilter(
					"com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
					intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
					intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
					intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
					intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
					intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver=new AudioServiceReceiver();
			if(audioReceiver!=null) {
				broadcastManager.registerReceiver(
						audioReceiver,
						intentFilter);
			}
		}
		if(ringtoneReceiver==null) {
			IntentFilter intentFilter=new IntentFilter(
					"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver=new SetRingtoneReceiver();
			if(ringtoneReceiver!=null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver,
						intentFilter);
			}
		}
		if(playlistReceiver==null) {
			IntentFilter intentFilter=new IntentFilter(
					"com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if(playlistReceiver!=null) {
				broadcastManager.registerReceiver(
						playlistReceiver,
						intentFilter);
			}
		}
		// Has no effect until the player service has connected.
		syncWithService();
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart through the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Remembers the request, then on OK opens the system write-settings screen for this package;
	 * the answer returns through onActivityResult with RESULT_SETTINGS.
	 */
	private void showWriteSettingsDialog(final int type, int itemIndex) {
		pendingPermissionType=type;
		pendingItemIndex=itemIndex;
		String message=getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
						startActivityForResult(intent, RESULT_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						pendingPermissionType=-1;
						pendingItemIndex=-1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType=-1;
				pendingItemIndex=-1;
			}
		});
	}

	/**
	 * The request code equals the sound type, so onRequestPermissionsResult can tell which sound
	 * to set. Without the storage grant, a rationale dialog or a direct request is shown and the
	 * method returns; with it, the sound is set at once and the pending pair is cleared.
	 */
	private void setSoundWithPermission(int type, int itemIndex) {
		pendingPermissionType=type;
		pendingItemIndex=itemIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message=getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE :
								// request the permission.
								ActivityCompat.requestPermissions(Radio124969.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								pendingPermissionType=-1;
								pendingItemIndex=-1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType=-1;
						pendingItemIndex=-1;
					}
				});
				return;
			}
			// No explanation needed, request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
		switch(type) {
			case 1 : // ringtone
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 : // notification sound
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 : // alarm
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType=-1;
		pendingItemIndex=-1;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows its own toast; otherwise SetRingtoneService
	 * gets the item, folder and type.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist!=null) {
				AudioItem item=null;
				if(playlist.isValidIndex(position))
					item=playlist.getItem(position);
				if(item!=null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent=new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE : resId=R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION : resId=R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM : resId=R.string.alarm_sound; break;
			default :
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and holds a playlist the same as this screen's.
		return (audioService!=null && playlist!=null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
	  // Below Android 6.0 the write-settings grant is not a runtime permission, so it counts as
	  // held.
	  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
	    return Settings.System.canWrite(this);
	  return true; // pre-Marshmallow
	}

	private boolean hasTelephony() {
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return (tm==null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The save is skipped while the manager is already saving.
		if(playlistExpandable &&
				!Radio124969_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The reconcile pass is cancelled before the cache service is unbound, since it reads that
		// service.
		if(cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound=false;
		}
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if(audioReceiver!=null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}
		if(ringtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if(playlistReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		// View references are dropped so they are looked up again after the screen returns.
		trackTitleView=null;
		seekBar=null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshList can restore it.
		saveListPosition();
		retainingConfig=false;
	}

	@Override
	protected void onDestroy() {
		if(trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		trackInfoItem=null;
		audioService=null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(final int position) {

		// Negative positions are ignored.
		if(position<0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	private void syncWithService() {
		// Acts only while the service plays this list; the title is rewritten only when
		// trackTitleView is null, which playTrack arranges for a new track.
		if(audioService!=null && isPlayingThisPlaylist()) {
			if(audioService.hasTrack()) {
				if(trackTitleView==null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position=audioService.getPosition();
				setTimeText((position!=-1) ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && currentTimeView!=null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			} else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		this.statusText=title;
		// The view reference is looked up lazily because onStop drops it.
		if(trackTitleView==null)
			trackTitleView=(TextView)findViewById(R.id.track_title);
		if(trackTitleView!=null)
			trackTitleView.setText(title);
	}
	private void setTimeText(String duration) {
		if(currentTimeView==null)
			currentTimeView=(TextView)findViewById(R.id.time_current);
		if(currentTimeView!=null)
			currentTimeView.setText(duration);
	}

	/**
	 * The first call creates the adapter and later calls only swap in the playlist. The list then
	 * scrolls to the saved position and runs any pending autoplay.
	 */
	private void refreshList() {
		if(recyclerView==null)
			return;
		if(recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio124969));
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		if(prefs!=null) {
			int listIndex=prefs.getInt("listIndex", 0);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist!=null && audioService!=null) {
			if(autoPlayTrack>=0) {
				boolean playingNewList=(playlist==null ||
						!playlist.isSameAs(audioService.getPlaylist()));
				// Autoplay starts only when the player is stopped, or paused on a different list.
				// autoPlayTrack is consumed even when nothing plays, and pendingAutoPlay is
				// cleared after the check.
				if(audioService.isStopped() ||
						(audioService.isPaused() && playingNewList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack=-1;
			} else if(pendingAutoPlay) {
				boolean playingNewList=(playlist==null ||
						!playlist.isSameAs(audioService.getPlaylist()));
				if(audioService.isStopped() ||
						(audioService.isPaused() && playingNewList)) {
					playTrack(0);
				}
			} else
				return;
			pendingAutoPlay=false;
		}
	}

	/**
	 * The title is followed by the non-empty album, artist and year in parentheses,
	 * comma-separated; for example, title Rain, album Forest and artist Band give "Rain (Forest,
	 * Band)". Without a title the text is the URI alone, and remote items with a title also get
	 * their URI; the result is always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String message="";
		if(item!=null) {
			String songTitle=item.title;
			if(songTitle==null || !(songTitle.length()>0)) {
				songTitle=item.uri;
				if(songTitle!=null && songTitle.length()>0)
					message=item.uri;
			} else {
				String album=item.album;
				String artist=item.artist;
				String year=item.year;
				boolean gotAlbum=(album!=null && album.length()>0);
				boolean gotArtist=(artist!=null && artist.length()>0);
				boolean gotYear=(year!=null && year.length()>0);
				if(gotAlbum || gotArtist || gotYear) {
					message=songTitle + " (";
					if(gotAlbum) {
						message+=album;
						if(gotArtist) {
							message+=(", " + artist);
						}
						if(gotYear)
							message+=(", " + year);
					} else if(gotArtist) {
						message+=artist;
						if(gotYear)
							message+=(", " + year);
					} else if(gotYear)
						message+=year;
					message+=")";
				} else
					message=songTitle;
				if(item.isRemote()) {
					if(message.length()>0)
						message+=" ";
					message+=item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * The preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The manager is given a playlist that carries folder, modes and id but no tracks; the track
	 * resource arrays go in the intent instead, and the result is saved under the playlist file
	 * name. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
    Intent intent=new Intent("com.dorvano.the.nature.healing.Radio124969.PlaylistManager.action.EXPAND", null,
    		getApplicationContext(), Radio124969_PlaylistManager.class);
    Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
    expander.folder="Radio124969/radio_playlist_505860_260045_124969";
    expander.expandMode=Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode=getPlayMode();
    expander.repeatMode=Playlist.RepeatMode.OFF;
    expander.id=getClass().getName();
    Radio124969_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio124969_track_files);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio124969_track_titles);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio124969_track_descriptions);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio124969_track_types);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124969_playlist.json");
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
		startRefreshAnimation();
  }

	/**
	 * shuffleMode is always null at the test, so the order is the playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private ShuffleMode getPlayMode() {
		ShuffleMode shuffleMode=null;
		if(shuffleMode==null) {
			if(playlist!=null)
				return playlist.shuffleMode;
			if(audioService!=null)
				return audioService.getShuffleMode();
			shuffleMode=ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * The mode is applied to the service and the playlist, then committed synchronously by
	 * constant name; feedback is shown only if non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String feedback) {
		if(audioService!=null)
			audioService.setRepeatMode(repeatMode);
		if(playlist!=null)
			playlist.repeatMode=repeatMode;
		SharedPreferences prefs=getAudioPreferences();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(feedback!=null && feedback.length()>0)
			showToast(feedback);
	}

	/**
	 * Both the local playlist and the service's playlist object get the mode, since they can be
	 * different instances.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String feedback) {
		if(playlist!=null)
			playlist.shuffleMode=shuffleMode;
		Playlist servicePlaylist=(audioService!=null ? audioService.getPlaylist() : null);
		if(servicePlaylist!=null)
			servicePlaylist.shuffleMode=shuffleMode;
		SharedPreferences prefs=getAudioPreferences();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(feedback!=null && feedback.length()>0)
			showToast(feedback);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void saveListPosition() {
		if(layoutManager!=null) {
			// The first fully visible row is stored, or 0 when none is fully visible; the player
			// state and current track are stored with it.
			int listIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex==-1) {
				listIndex=0;
			}
			SharedPreferences prefs=getPreferences(MODE_PRIVATE);
			if(prefs!=null) {
				SharedPreferences.Editor editor=prefs.edit();
				if(editor!=null) {
					editor.putInt("listIndex", listIndex);
					if(playlist!=null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the current index first, then starts playback only when the adapter has an item there
	 * and the service is bound. trackTitleView is cleared so syncWithService rewrites the title
	 * for the new track.
	 */
	private void playTrack(int index) {

	  if(playlist!=null)
			playlist.setCurrentIndex(index);
		RecyclerView.Adapter adapter=recyclerView.getAdapter();
		AudioItem item=(adapter!=null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null);
		if(item!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.playerType=3;
			audioService.setAutoStart(false);
			Intent intent=new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView=null;
			// If the connection was lost, the play intent is also used to bind again;
			// onServiceConnected then syncs the controls.
			if(!serviceBound) {
				serviceBinding=true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				syncWithService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * With a refresh item present the spinner shows at once; otherwise refreshAnimating records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startAnimation=true;
		if(refreshItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startAnimation=false;
		}
		refreshAnimating=startAnimation;
	}

	private void stopRefreshAnimation() {
		if(refreshItem!=null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating=false;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist!=null && playlist.isValidIndex(position)) {
			AudioItem item=playlist.getItem(position);
			if(item!=null) {
				menu.setHeaderTitle(item.title); // title
				menu.add(6, // groupId
						position, // item id
						0, // order
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, // groupId
						position, // item id
						0, // order
						R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, // groupId
						position, // item id
						0, // order
						R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, // groupId
						position, // item id
						0, // order
						R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, // groupId
						position, // item id
						0, // order
						R.string.audio_context_menu_share);
			}
		}
	}

}

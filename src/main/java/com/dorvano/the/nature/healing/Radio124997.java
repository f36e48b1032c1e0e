/*
 * Shows one radio playlist and drives its playback through a bound AudioService, while a bound
 * AudioCacheService records which tracks are downloaded or playing. onCreate either builds the
 * playlist from string-array resources or asks Radio124997_PlaylistManager to load or expand it,
 * and PlaylistManagerReceiver installs each result. onStart binds both services and registers the
 * local receivers, and onStop undoes this. Broadcasts and buttons change the UI only while the
 * service holds this screen's list, and syncServicePlaylist hands reloaded lists over without
 * losing the current track. The per-track context menu leads to track info dialogs fed by
 * background tasks, to sound settings behind two permission steps, and to sharing.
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

public class Radio124997 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Set from the binder in playerConnection and cleared in onDestroy. It stays set after onStop
   * unbinds, so a non-null value alone does not mean the binding is live.
   */
  private AudioService audioService;
  private boolean serviceBound;      // True if bound to service
  /**
   * Stops a second bindService call while a bind is still waiting for onServiceConnected. onStop
   * clears it together with serviceBound.
   */
  private boolean serviceStartRequested;
  /**
   * Taken from the cache service's binder. CacheUpdateTask reads it from a worker thread, and the
   * download and delete menu actions fall back to start commands while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Request code of a permission flow in progress (1 ringtone, 2 notification sound, 3 alarm
   * sound), or -1 when there is none. It is kept in a field because the answer comes back later
   * through onActivityResult or onRequestPermissionsResult.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index that the pending permission flow applies to, paired with pendingRequestCode. Both
   * go back to -1 when the flow ends, is refused or is cancelled.
   */
  private int pendingRequestSlot = -1;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
   * "StatusText" and compared with the no_track string to decide whether a stopped player blanks
   * the title.
   */
  private String statusText;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new mode message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  private int toolbarColor;
  private int toolbarThemeColor = 0xdfffffff;
  /**
   * The refresh action item, set in onCreateOptionsMenu only when needRefreshAction is true. It is
   * null before the menu exists, and that null is what makes startRefreshProgress defer.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
   * starts the progress then. Saved under "StartProgressWhenActionReady".
   */
  private boolean progressActive;
  /**
   * Whether the options menu keeps its refresh item. It is set when the playlist is expandable and
   * comes through the playlist manager.
   */
  private boolean needRefreshAction;
  /**
   * Whether the track list comes through the playlist manager (load, expand, save) rather than
   * straight from resources. It decides saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Asks updateAdapter or onServiceConnected to start track 0. Whichever of them handles it clears
   * it.
   */
  private boolean needsAutoPlay;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It takes priority
   * over needsAutoPlay and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * These flags decide which context menu entries are added, and the same flags are checked again
   * when an entry is chosen.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  /**
   * Index used to look up the app name for share text. onCreate fills it from AppInfo while it is
   * still -1.
   */
  int stationIndex = -1;
  /**
   * The list shown on this screen. It may be the very object the service holds, because
   * onServiceConnected adopts the service's instance when both lists are the same.
   */
  private Playlist playlist;
  /**
   * Visibility that the blink runnable applies next; it is flipped on each tick.
   */
  private boolean timeVisible = false;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  
  private int controlColor = 0xdfffffff;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * The running cache reconciliation. A new task replaces it after each cache connection or
   * playlist load, and onStop cancels it.
   */
  private CacheUpdateTask cacheTask;
  
  // Track info dialog
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
   * ScrollView, and onPrepareDialog applies it after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
   * saved so the dialog's content survives a recreate.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is meant to be visible. The dialog's OK button and cancel set it back to
   * false.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info dialog 3 is fetching. It is set before showDialog(3) because onPrepareDialog
   * reads it, and it is parcelled as "GettingTrackInfo" when the state is saved.
   */
  AudioItem pendingItem;
  /**
   * The running info lookup. It is cancelled when dialog 3 is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask infoTask;
  private PlaylistLoader cacheHolder;
  /**
   * URI that hasNewHtml compares with a live stream's URI; a match skips the stream metadata
   * fetch. It is restored from and saved as "LastBad7Html".
   */
  volatile String lastHtml;
  
  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  /**
   * Tied to the thread that creates the activity. Runnables posted from task callbacks therefore
   * run where dialogs and views may be changed.
   */
  private final Handler handler = new Handler();
  
  
  
  /*
   *  Blink the time view when music is paused
   */
  
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    public void run() {
      // Runs on each BlinkTimer tick while paused. Callers that stop the timer set the view
      // visible afterwards, because the last tick may have left it invisible.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  
  private Runnable progressUpdater = new Runnable() {
    // Polls the service once a second while it plays. It reposts itself only while isPlaying is
    // true, so a pause or stop ends the loop. A position of -1 means none is known and shows
    // "0:00".
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // The repost goes through the seek bar when there is one, and through the time view
          // otherwise.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  /*
   *  Receivers and callbacks
   */
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Reacts to the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only runs while the screen is started.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      // Playback of another screen's list must not change this one. Every broadcast is therefore
      // dropped unless the service holds a list that isSameAs this one.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      
      if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
        final int playerType = intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
        // The STATE extra must carry the exact name of a PlaybackState constant for valueOf to
        // succeed.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        
        switch (state) {
          // A new track is starting. Its title comes from the service, the pause button shows at
          // once, blinking stops with the time visible, and progress restarts at zero.
          case Preparing: {
            if (audioService != null) {
              Radio124997.this.setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkHelper != null && timeCurrentView != null) {
              blinkHelper.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          
          // updatePlayerState restarts the once-a-second position updates for the new play.
          case Playing: {
            updatePlayerState();
            updatePlayPauseButtons(true);
            if (blinkHelper != null && timeCurrentView != null) {
              blinkHelper.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          
          // onStop clears seekBar, so it is looked up again here. The title is blanked unless it
          // already shows the no_track text, which is kept.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHelper != null && timeCurrentView != null) {
              blinkHelper.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              Radio124997.this.setTrackTitle("");
            }
            break;
          }
          
          // Paused starts the blinking time display, while Preparing, Playing and Stopped stop it.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          }
          
          default: {
            break;
          }
        }
        // The rows are redrawn after each state change so the list's marking follows the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar and the time text follow the position sent with the broadcast, or 0 when
        // the extra is absent.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
        
      } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. A non-empty text that arrives while the
        // service is stopped becomes blank, unless the title already shows no_track. Example:
        // "Song" arrives after a stop while the title shows "Song", so the title is cleared.
        if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        Radio124997.this.setTrackTitle(nowPlayingText);
        
      } else if ("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update
        
      } else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
        // The service's error message replaces the title. A broadcast without a message leaves the
        // title alone.
        String message = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio124997.this.setTrackTitle(message);
        }
      }
    }
  }
  
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Takes the service from the binder, shows its state, reconciles the two playlists, and then
    // runs any pending auto-play.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // serviceRef is read through get(), so audioService can be null here; the steps below check
      // for that.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      
      updatePlayerState();
      // A service that is already paused on this list starts the blink straight away, rather than
      // waiting for a broadcast.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }
      
      if (playlist != null && audioService != null) {
        Playlist existing = audioService.getPlaylist();
        // An empty service takes this screen's list. A service holding an equivalent list keeps
        // its own instance, which this screen and its adapter adopt so both share one current
        // index and state. A service holding a different list is left alone.
        if (existing == null  ||  existing.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSameAs(existing)) {
            playlist = existing;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Update UI
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(existing);
            }
          }
        }
        // autoPlayTrack wins over needsAutoPlay, and both are cleared so the play happens only
        // once. This runs only when both a playlist and the service exist.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
          return;
        } else if (needsAutoPlay) {
          playTrack(0);
          needsAutoPlay = false;
          return;
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its old reference.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Selects the shared "audio_cache.dat" cache and merges this screen's own cache file into it
    // before CacheUpdateTask starts, so the task checks the merged entries.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeCache("Radio124997_cache.dat");
      // The cache entries are then checked against the files and the player.
      cacheTask = new CacheUpdateTask();
      cacheTask.activity = Radio124997.this;
      cacheTask.execute();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // cacheHolder is dropped together with the binding.
      cacheServiceBound = false;
      cacheHolder = null;
    }
  };
  
  
  
  /*
   *  Listener implementations
   */
  
  @Override
  public void onItemClick(int trackIndex) {
    // A tap plays that row; negative indexes are ignored.
    if (trackIndex < 0) {
      return;
    }
    
    playTrack(trackIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    // Menu item ids carry the track index, and group ids select the action: 6 track info, 1
    // ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid index gets no entries at
    // all.
    if (playlist == null  ||  !playlist.isValidIndex(trackIndex)) {
      return;
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Track info is offered only when the playlist returns an item for the index.
      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a phone radio, which hasTelephony tests.
    if (ringtoneEnabled  &&  hasTelephony()) {
      menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The id is the track index set by onCreateItemContextMenu. An id of -1 marks an item from
    // elsewhere, which is passed to the base class.
    final int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);
    
    boolean handled = true;
    int groupId = item.getGroupId();
    
    switch (groupId) {
      
      case 1: { // Ringtone
        // Each sound type first needs the system write-settings grant, asked through a dialog and
        // the settings screen. It then needs the storage permission, handled in
        // handleSavePermission.
        if (ringtoneEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(1, position);
          } else {
            handleSavePermission(1, position);
          }
        }
        break;
      }
      case 2: { // Notification sound
        if (notificationEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(2, position);
          } else {
            handleSavePermission(2, position);
          }
        }
        break;
      }
      case 3: { // Alarm sound
        if (alarmEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(3, position);
          } else {
            handleSavePermission(3, position);
          }
        }
        break;
      }
      case 4: { // Share
        if (!shareEnabled) {
          break;
        }
        // The share text comes from describeItem, with the app name in the listening_to string as
        // fallback. A missing playlist or item shows an error toast and starts nothing.
        Intent intent = null;
        if (playlist != null) {
          AudioItem pif = playlist.getItem(position);
          if (pif != null) {
            String title = describeItem(pif);
            if (title.length() == 0) {
              String default_title = AppInfo.getAppName(this, stationIndex);
              title = getString(R.string.listening_to, default_title);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
        break;
      }
      case 6: { // Track Info
        if (playlist != null) {
          AudioItem pif = playlist.getItem(position);
          if (pif != null) {
            boolean canShowDialog = pif.type.isLiveStream();
            // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog 3
            // reads it to choose and start the info lookup.
            pendingItem = pif;
            showDialog(3);
          }
        }
        break;
      }
      
      default: {
        // Groups 11 to 19 are handled here.
        String eventName = null;
        
        switch (groupId) {
  
          case 11: { // Download and play
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(position);
              // Only downloadable items that are not live streams are fetched.
              if (item1 != null  &&  item1.isDownloadable()  &&  !item1.type.isLiveStream()) {
                // Start play when download completes, download file
                int requestId = IdGenerator.next();
                // The PLAY intent carries the track index, player type 3, playlist id, manager
                // prefix and title. It also carries a nested PendingIntent that loads
                // "Radio124997_playlist.json" through the playlist manager. Each PendingIntent
                // gets a fresh IdGenerator code, because intents differing only in extras would
                // match an existing PendingIntent and, with flags 0, keep its old extras.
                Playlist playl = playlist;
                String title = item1.title;
                Intent pendingIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                pendingIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                pendingIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                if (playl != null) {
                  pendingIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", playl.id);
                }
                pendingIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio124997_PlaylistManager.getPrefix());
                if (title != null  &&  !title.isEmpty()) {
                  pendingIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                }
                Intent intent = Radio124997_PlaylistManager.createLoadIntent(this, "Radio124997_playlist.json");
                pendingIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                PendingIntent pe = PendingIntent.getService(this, requestId, pendingIntent, 0);
                
                // The wrapped PLAY intent goes to the cache service along with the download. It is
                // passed directly when the service is bound, or otherwise as the AUTOPLAY_INTENT
                // extra of a DOWNLOAD start command.
                if (pe != null) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(item1.uri, false, true, pe);
                  } else {
                    Intent service = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item1.uri);
                    service.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                    service.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", pe);
                    startService(service);
                  }
                  eventName = getEventName();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          }
  
          case 12: { // Download
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(position);
              if (item1 != null  &&  item1.isDownloadable()  &&  !item1.type.isLiveStream()) {
                // Downloads without playing. The item is queued on the bound service, or otherwise
                // sent as a DOWNLOAD command with AUTOPLAY false.
                if (audioCacheService != null) {
                  audioCacheService.queueDownload(item1.uri);
                } else {
                  Intent service = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  service.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item1.uri);
                  service.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                  startService(service);
                }
              }
            }
            break;
          }
  
          case 13: { // Cancel download
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null  &&  audioCacheService != null) {
              AudioItem item1 = playlist.getItem(position);
              if (item1 != null) {
                audioCacheService.cancelDownload(item1.uri);
              }
            }
            break;
          }
  
          // Groups 14 and 15 both play the track.
          case 14:
          case 15: { // Play track
            playTrack(position);
            eventName = getEventName();
            break;
          }
  
          case 16: { // Pause
            if (audioService == null) {
              break;
            }
            // Pause and stop only act on the service when it is playing this list and the position
            // is its current track.
            if (playlist == null  ||  !playlist.isSameAs(audioService.getPlaylist())  ||  !playlist.isCurrentIndex(position)) {
              break;
            }
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;
          }
  
          case 17: { // Stop
            if (audioService == null) {
              break;
            }
            if (playlist == null  ||  !playlist.isSameAs(audioService.getPlaylist())  ||  !playlist.isCurrentIndex(position)) {
              break;
            }
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;
          }
  
          case 18: { // Reset playback position
            // Needs both the service and a list. For the service's current track, playback is
            // stopped before the cache value for its URI is set to 0. For any other track only the
            // cache value is reset, which needs the bound cache service. The rows are redrawn only
            // when one of these ran.
            if (audioService == null  ||  playlist == null) {
              break;
            }
            boolean isActuallyRemove = false;
            if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemValue(playlist.getUri(position), 0);
              }
              isActuallyRemove = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemValue(playlist.getUri(position), 0);
              isActuallyRemove = true;
            }
            if (isActuallyRemove) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            break;
          }
  
          case 19: { // Delete download
            // Removes the cached download, through the bound service or through a DELETE start
            // command.
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(position);
              if (item1 != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCache(item1.uri);
                } else {
                  Intent service = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  service.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item1.uri);
                  startService(service);
                }
              }
            }
            break;
          }
  
          // Unknown groups go to the base class, and its answer becomes the return value.
          default: {
            handled = super.onContextItemSelected(item);
            break;
          }
        }
        if (eventName != null) {
          getActivityTitleForAnalytics();
        }
        break;
      }
    }
    return handled;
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
  
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Installs playlists produced by the playlist manager service. Both LOADED and EXPANDED take
     * the manager's current list, keep the shuffle mode and set repeat to OFF.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = false;
      
      if ("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is checked before playlist is replaced. The service gets the new list only if it
        // has none or still holds the list this screen showed.
        if (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // getPlaylistMode runs before the assignment below, so the shuffle mode is read from the
        // old list, or from the service, and carried over.
        Playlist.ShuffleMode mode = getPlaylistMode();
        Playlist loaded = Radio124997_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;
          // The new list goes to the service, to the adapter, and back to the JSON file through a
          // SAVE command.
          syncServicePlaylist(playlist);
          updateAdapter();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // With the new list in place, the player state and the blink are refreshed as in
          // onServiceConnected.
          updatePlayerState();
          if (audioService != null  &&  isPlayingCurrentPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
        
        // The cache states are reconciled again for the new items.
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = Radio124997.this;
        cacheTask.execute();
      } else if ("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
        
      } else if ("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like PLAYLIST_LOADED, except that no SAVE is sent here, because expandPlaylist
        // already asked the manager to save after expanding. The refresh progress ends here too.
        if (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode mode = getPlaylistMode();
        Playlist loaded = Radio124997_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;
          syncServicePlaylist(playlist);
          updateAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
        
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = Radio124997.this;
        cacheTask.execute();
      } else if ("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to update
        
      } else if ("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only an expansion error ends the refresh progress; load and save errors change nothing
          // on screen. The STATUS extra must name a PlaylistStatus constant.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  // Hands a newly loaded playlist to the service, keeping its current track and state
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Both callers pass the playlist field itself, so playlist and newPlaylist are the same object
    // at the matches test below.
    if (audioService != null  &&  newPlaylist != null) {
      Playlist active = audioService.getPlaylist();
      if (active != null) {
        Playlist.prepare();
        // A matching service list leads straight to copying the player state. A non-matching list
        // that is not the same playlist ends the method, and the service keeps its own. A same
        // list has its current index recomputed as the note below describes.
        if (!active.matches(playlist)) {
          if (!active.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only when it still points at the item the service
          // is playing. Otherwise the position is found again in the new list, first by item and
          // then by URI. For example, a stale index of 2 while item 5 plays becomes the position
          // of item 5 in the new list.
          int index = active.getCurrentIndex();
          if (index == -1  ||  !AudioItem.areSame(active.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // When the track is not found in the new list, the list keeps its current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list records the service's playback state. A service with no list at all gets
        // the new list without this copy.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      
    }
  }
  
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // View ids select the action. Play, pause and stop need the bound service. Prev and next move
    // the service when it holds this list, and otherwise only move this list's current index.
    int action = view.getId();
    switch (action) {
      
      case R.id.play: {
        // Play hands this list to the service each time and starts the list's current index, or 0
        // when there is no list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
  
      case R.id.pause: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
  
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
  
      case R.id.prev: {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          // While the service is busy elsewhere, prev and next only move the highlighted index and
          // redraw the rows; nothing plays.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
  
      case R.id.next: {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
  
      case R.id.indicator_shuffle: {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
  
      case R.id.indicator_repeat: {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No list or no mode counts as
        // OFF, so the first tap then sets ONE_TRACK.
        Playlist.RepeatMode mode = playlist != null  &&  playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
      
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
      
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
      
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
      }
  
      default:
        break;
    }
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Binds to the audio service and registers the local broadcast receivers.
   */
  @Override
  protected void onStart() {
    super.onStart();
    
    streamType = PodcastPreferences.getPlayerType(this);
    
    // The two flags stop a second bind when onStart runs again before onStop, or before the
    // connection arrives.
    if (!serviceBound  &&  !serviceStartRequested) {
      serviceStartRequested = true;
      
      // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3 travel
      // with the bind intent.
      Intent service = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
      service.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
      bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound too; its connection selects this screen's caches.
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    // The receivers are null after onStop, so each start registers each one exactly once.
    // localBroadcastManager comes from onCreate, which runs before onStart.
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
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    
    // Shows the player state at once when the service was already connected.
    updatePlayerState();
  }
  
  private boolean hasNewHtml(String newUrl) {
    // True for any non-null URL unless it equals lastHtml. With no lastHtml, every non-null URL
    // counts as new.
    return newUrl != null && !newUrl.equals(lastHtml);
  }
  
  /**
   * Runs on the handler because the callback may arrive from the info task. The pending task and
   * item are cleared first, so a later prepare of dialog 3 does not start another task.
   */
  // The track info steps that the helper classes share with showTrackInfo: the lookup state is
  // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
  // afresh.
  static void clearPendingTrackInfo(Radio124997 radio) {
    radio.infoTask = null;
    radio.pendingItem = null;
  }

  static void resetTrackInfoScroll(Radio124997 radio) {
    radio.trackInfoScrollY = 0;
  }

  static void removeTrackInfoDialog(Radio124997 radio) {
    radio.removeDialog(2);
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo scinfo) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          // The progress dialog is removed before the info dialog is shown.
          removeDialog(3);
          
          // Fill in the track info fields
          String s = "";
          String scText = "";
          // Stream statistics are shown only for a real result, not for the shared empty() value.
          if (scinfo != null  &&  scinfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream name, the title gets two line separators and the name. Example: title
            // "Song" and name "Station" give "Song", a blank line, then "Station".
            if (scinfo.getName().length() > 0) {
              s = item.title + separator + separator + scinfo.getName();
            } else {
              s = item.title;
            }
            // The statistics list the status, current and unique listeners, peak, maximum and
            // bitrate, one per line. An online value of 0 shows the offline string.
            scText += getString(scinfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            scText += getString(R.string.metadata_current_listeners, scinfo.currentListeners, scinfo.uniqueListeners) + separator;
            scText += getString(R.string.metadata_peak_listeners, scinfo.peakListeners) + separator;
            scText += getString(R.string.metadata_max_listeners, scinfo.maxListeners) + separator;
            scText += getString(R.string.metadata_bitrate, scinfo.bitrate);
          } else {
            s = item.title;
          }
          trackInfoTitle = s;
          trackInfoShoutcast = scText;
          // Artist, album and year are set empty, so onPrepareDialog hides those sections. The
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          
          // showDialog(2) creates the dialog if needed and runs onPrepareDialog, which fills it
          // from these fields.
          showDialog(2);
          
          hasNewHtml(item.uri);
        }
      });
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent;
    super.onCreate(savedInstanceState);
    
    // Fetched first, because onStart registers the receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio124997_activity_title);
    
    // Inflate main controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With -1 as the inflated id, the inflated root keeps the id from its own layout.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Control buttons
    if (playButton == null) {
      // Buttons are cached in fields, and updatePlayPauseButtons looks them up again while they
      // are still null.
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
    
    // Track list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Later code calls recyclerView.getAdapter() directly, so the content layout must provide
    // R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (stationIndex == -1) {
      stationIndex = AppInfo.getNameId(this);
    }
    
    // Restore saved state
    boolean trackInfoPending;
    // trackInfoPending is true when the info dialog was showing or a lookup was in flight. In
    // either case the playlist load below asks for age 0 instead of 86400000 ms.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    
    intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent. onServiceConnected or updateAdapter consumes it, whichever
      // first has both a list and a service.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    
    needsAutoPlay = false;
    
    // If the manager is not already busy, an expandable list is loaded from its JSON file, and any
    // other list is built here from the resource arrays and shown at once. If the manager is busy,
    // the flags are set on a fresh start only, and the refresh progress shows while it expands.
    if (!Radio124997_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio124997_track_types, R.array.Radio124997_track_files);
      if (playlistExpandable) {
        // Load the saved playlist in the background
        needRefreshAction = true;
        // MAX_AGE_MILLISECS is normally 86400000, which is one day, and 0 while track info is
        // pending.
        loadPlaylist(!showingTrackInfo  &&  !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio124997/radio_playlist_505860_260045_124997";
        // addTracks returns the expander, which is kept for the settings below.
        expander = expander.addTracks(this, R.array.Radio124997_track_files, R.array.Radio124997_track_titles, R.array.Radio124997_track_descriptions, R.array.Radio124997_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id.
        expander.id = getClass().getName();
        playlist = expander.build();
        updateAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio124997_track_types, R.array.Radio124997_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The playlist manager is already working on the list, show the progress
      if (Radio124997_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    
    // The volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Ads
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
    
    // Remember the current rotation
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }
    
    // -1 tells applyToolbarColors to take the colour from the toolbar theme.
    applyToolbarColors(-1);
  }
  
  @Override
  public void onDelayedAdLoad() {
    // Loads the content ad again into the same layout when the base class signals a delayed load.
    super.onDelayedAdLoad();
    
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }
  
  private void loadPlaylist(long expansionDelay) {
    // Asks the manager to load "Radio124997_playlist.json" with the given maximum age in
    // milliseconds. PlaylistManagerReceiver handles the outcome.
    Intent intent = new Intent("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.action.LOAD", null, this, Radio124997_PlaylistManager.class);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124997_playlist.json");
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", expansionDelay);
    startService(intent);
  }
  
  private void expandPlaylist() {
    // A track-less list with this screen's folder, modes and id becomes the manager's current
    // playlist first. The EXPAND command then carries the resource array ids and the file name,
    // and asks for a save afterwards. Progress shows until PLAYLIST_EXPANDED or an expansion error
    // is received.
    Intent intent = new Intent("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124997_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio124997/radio_playlist_505860_260045_124997";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio124997_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124997_track_files);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124997_track_titles);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124997_track_descriptions);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124997_track_types);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124997_playlist.json");
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    startRefreshProgress();
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.dorvano.the.nature.healing.Radio124997.PlaylistManager.action.SAVE", null, this, Radio124997_PlaylistManager.class);
    intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio124997_playlist.json");
    // This list is installed as the manager's current playlist before the SAVE command is sent.
    Radio124997_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    
    switch (id) {
      
      case 2: {
        // The view is kept in trackInfoView, because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Closing the dialog either way clears showingTrackInfo, so it is not saved as
            // showing.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        return dialog;
      }
  
      case 3: {
        // Menu -> Track Info
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the lookup, clears the pending item and removes the dialog, but only
        // while a task is set.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return pd;
      }
      
      default:
        return super.onCreateDialog(id);
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on each showDialog. For dialog 2, each section is shown with its heading and line when
    // its text is non-empty, and hidden otherwise. The title falls back to track_has_no_title.
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
      
      case 2: {
        // Skipped unless showingTrackInfo is set and the dialog view exists.
        if (showingTrackInfo  &&  trackInfoView != null) {
          // Update title
          TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          
          // Artist
          View header = trackInfoView.findViewById(R.id.artist_heading);
          View headerLine = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) header.setVisibility(View.GONE);
            if (headerLine != null) headerLine.setVisibility(View.GONE);
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          // Album
          header = trackInfoView.findViewById(R.id.album_heading);
          headerLine = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) header.setVisibility(View.GONE);
            if (headerLine != null) headerLine.setVisibility(View.GONE);
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          // Year
          header = trackInfoView.findViewById(R.id.year_heading);
          headerLine = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) header.setVisibility(View.GONE);
            if (headerLine != null) headerLine.setVisibility(View.GONE);
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          // Shoutcast
          header = trackInfoView.findViewById(R.id.shoutcast_heading);
          headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) header.setVisibility(View.GONE);
            if (headerLine != null) headerLine.setVisibility(View.GONE);
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          // Description
          header = trackInfoView.findViewById(R.id.description_heading);
          headerLine = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              
              // Restore scroll position
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // Posted so the scroll happens after the dialog has laid out its text. It is only
              // done when a description is present.
              if (scroll != null) {
                scroll.post(new Runnable() {
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (header != null) header.setVisibility(View.GONE);
            if (headerLine != null) headerLine.setVisibility(View.GONE);
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      
      // Dialog 3 starts the fetch for pendingItem. With no item, for example after the fetch has
      // already ended, the dialog is removed again on the next loop pass and a toast says so.
      case 3: {
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Stream metadata is fetched only when the item's URI differs from lastHtml. Otherwise
            // the dialog shows the title without stream statistics.
            if (hasNewHtml(item.uri)) {
              // Fetch the stream metadata
              pendingItem = item;
              StreamInfoTask.TrackLoadListener callback = new StreamInfoTask.TrackLoadListener() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo scinfo) {
                  // The callback goes through showTrackInfo, which clears the task and item and
                  // moves the dialog work onto the handler.
                  showTrackInfo(item, scinfo);
                }
              };
              StreamInfoTask task = new StreamInfoTask(callback);
              infoTask = task;
              task.execute(new String[] { item.uri });
            } else {
              // ShoutcastInfo.empty() makes showTrackInfo leave the statistics out.
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            // Non-stream items are read by AssetInfoTask when they are app assets and by
            // FileInfoTask otherwise. Both report to Radio124997TrackInfoCallback.
            pendingItem = item;
            TrackInfoCallback callback = new Radio124997TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              infoTask = task;
              try {
                String uri = item.uri;
                // The default folder is used when there is no playlist.
                String folder = playlist != null ? playlist.folder : "Radio124997/radio_playlist_505860_260045_124997";
                // Asset tracks are opened relative to the list's folder when one is set. For
                // example, folder "a" and URI "b.mp3" give "a/b.mp3".
                String path = folder != null  &&  !"".equals(folder) ? folder + "/" + uri : uri;
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              } catch (IOException e) {
                // openFd throws IOException when the asset is absent or cannot be opened as a
                // descriptor, for example when it is stored compressed. The lookup state is then
                // cleared, and removing dialog 3 is posted because this runs while the dialog is
                // being shown.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              FileInfoTask task = new FileInfoTask(callback);
              infoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Radio124997UnableToastRunnable(this));
          }
        }
        break;
      }
    }
  }
  
  private boolean isPlayingCurrentPlaylist() {
    // True only with a service, a list, and a service list that is the same as this one. Most UI
    // updates and the prev/next routing depend on it.
    return audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist());
  }
  
  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only when playing and the service holds this list; otherwise play shows.
    // Example: while another screen's list plays, the play button stays visible here.
    boolean showPause = playing  &&  isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }
  
  private void updatePlayerState() {
    // Runs only while the service holds this list. The title is taken from the service only when
    // trackTitleView is null, as after onStop or playTrack cleared it. A playing service starts
    // the one-second position updates.
    if (audioService != null  &&  isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying()  &&  timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    // A visible share item always appears on the toolbar with the share icon; otherwise it is
    // removed.
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set. Progress deferred by
    // startRefreshProgress starts now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressActive) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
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
    // Items left unhandled here go to the base class, whose answer is returned.
    boolean handled = true;
    
    switch (item.getItemId()) {
      
      case R.id.repeat_mode_all: {
        // Repeat options need a list and are left to the base class otherwise. They pass no
        // message, so no toast shows.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      
      case R.id.shuffle_mode_on: {
        // Shuffle options set the mode but report unhandled, so the base class also receives the
        // item.
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      
      case R.id.refresh: {
        // Refresh stores the scroll position first, then rebuilds the list through the manager.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      
      case R.id.share: {
        String text = "";
        // Sharing prefers the service's current track and adds its URL when it is remote. The
        // "no track" placeholder is never shared as a title.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null  &&  title.length() > 0 &&  !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null  &&  currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          text = describeItem(currentItem);
        }
        // An empty text falls back to listening_to with the app name.
        if (text.length() == 0) {
          String default_title = AppInfo.getAppName(this, stationIndex);
          text = getString(R.string.listening_to, default_title);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      }
      
      case R.id.goto_current_track: {
        // This item only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      
      default: {
        handled = false;
        break;
      }
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode goes to the service, to this list and to the "REPEAT_MODE" preference, and commit
    // writes it synchronously. The toast shows only for a non-empty message.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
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
  
  private Playlist.ShuffleMode getPlaylistMode() {
    // Precedence is this list's mode, then the service's mode, then SEQUENTIAL. The local starts
    // as null, so the first branch always runs.
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null  &&  playlist.shuffleMode != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    // Both this list and the service's list are updated, since they may be separate objects. The
    // mode name is stored under "PLAYLIST_MODE".
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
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
  
  private SharedPreferences getPrefs() {
    // The same private preferences file holds both the repeat mode and the shuffle mode.
    return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Created once with empty text and then reused. Null or empty messages show nothing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private void setTimeText(String time) {
    // The view is looked up on first use and cached.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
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
  
  @Override
  protected void onPause() {
    // Each time the screen leaves the foreground, the scroll position and the list's state and
    // index are stored.
    super.onPause();
    
    savePosition();
    retainingInstance = false;
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the track info fields, the pending lookup item, the title text and the refresh flags.
    // onCreate reads the same keys back.
    super.onSaveInstanceState(outState);
    
    // Saved only while a lookup is pending.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // Save track info scroll position
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll offset is read live from the dialog only while it shows. Otherwise no
      // "TrackInfoScrollY" key is written, and onCreate falls back to 0.
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStop() {
    // Undoes onStart in order. A managed list is saved unless the manager is already saving, the
    // cache task is cancelled, both services are unbound, and the three receivers are
    // unregistered.
    super.onStop();
    
    if (playlistExpandable) {
      if (!Radio124997_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (serviceBound) {
      // Detach our existing connection.
      unbindService(playerConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Clear fields
    trackTitleView = null;
    seekBar = null;
    
    // Ends any refresh progress and clears progressActive.
    stopRefreshProgress();
  }
  
  @Override
  protected void onDestroy() {
    // The lookup is cancelled and the pending item dropped before destruction. audioService is
    // cleared because the binding already ended in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  protected void onRestart() {
    // After a stop, a managed list is refreshed from the manager's recorded status: EXPANDED
    // expands again, SAVED loads the file with a one-day maximum age, and other statuses do
    // nothing.
    super.onRestart();
    
    if (playlistExpandable) {
      AdManager.refresh();
      
      PlaylistStatus status = Radio124997_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  private String describeItem(AudioItem item) {
    // Builds share text: the title, then artist, album and year in parentheses, then the URI for
    // remote items. Without a title, only the URI is used. Example: title "Song", no artist, album
    // "Live" and year "2001" give "Song (Live, 2001)". The result is always wrapped in the
    // listening_to string, even when empty.
    String nameText = "";
    
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null  &&  artist.length() > 0;
        boolean hasAlbum = album != null  &&  album.length() > 0;
        boolean hasYear = year != null  &&  year.length() > 0;
        nameText = title;
        if (hasArtist || hasAlbum || hasYear) {
          nameText += " (";
          if (hasArtist) {
            nameText += artist;
            if (hasAlbum) {
              nameText += ", " + album;
            }
            if (hasYear) {
              nameText += ", " + year;
            }
          } else if (hasAlbum) {
            nameText += album;
            if (hasYear) {
              nameText += ", " + year;
            }
          } else if (hasYear) {
            nameText += year;
          }
          nameText += ")";
        }
        if (item.isRemote()) {
          if (nameText.length() > 0) {
            nameText += " ";
          }
          nameText += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null  &&  url.length() > 0) {
          nameText = item.uri;
        }
      }
    }
    String description = getString(R.string.listening_to, nameText);
    return description;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 for setRingtone, applied to the
    // stored slot. The pending fields are cleared afterwards in every case.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestSlot, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestSlot, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestSlot, 4);
        }
        break;
      }
      
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingRequestSlot = -1;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    // Code 50 is the one requestWriteSettingsPermission uses for the write settings screen. If the
    // grant is now present, the saved request goes on to the storage permission step; otherwise it
    // is dropped.
    switch (requestCode) {
  
      case 50: {
        
        if (canWriteSettings()) {
          if (pendingRequestCode != -1  &&  pendingRequestSlot != -1) {
            handleSavePermission(pendingRequestCode, pendingRequestSlot);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestSlot = -1;
        }
        break;
      }
  
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private void setRingtone(int slot, int ringtoneType) {
    
    // Needs mounted external storage. Live streams are refused, and ringtone type 1 also needs
    // telephony. The item, the playlist folder and the type are passed to SetRingtoneService.
    String status = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(status)) {
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
    
    if (playlist != null) {
      // An out-of-range slot gives null, which leads to the error toast.
      AudioItem pif = playlist.isValidIndex(slot) ? playlist.getItem(slot) : null;
      if (pif != null) {
        if (pif.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony()  &&  ringtoneType == 1) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", pif);
        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  private String ringtoneTypeName(int ringtoneType) {
    // Only 1, 2 and 4 are valid, and any other type throws IllegalArgumentException. Callers
    // therefore map request codes 1 to 3 before calling.
    String name = "";
    
    switch (ringtoneType) {
      
      case 1:
        name = getString(R.string.ringtone);
        break;
      
      case 2:
        name = getString(R.string.notification_sound);
        break;

      case 4:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }
  
  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
  private void handleSavePermission(int requestCode, final int slot) {
    // Stored first so the answers from the rationale dialog or onRequestPermissionsResult can
    // resume this request.
    pendingRequestCode = requestCode;
    pendingRequestSlot = slot;
    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (result != PackageManager.PERMISSION_GRANTED) {
      // When a rationale should be shown, the request is explained first and only OK asks the
      // system. It reuses pendingRequestCode, so onRequestPermissionsResult maps it as usual.
      boolean shouldGetPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldGetPermission) {
        String text = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission
                ActivityCompat.requestPermissions(Radio124997.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
      
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingRequestCode = -1;
                pendingRequestSlot = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestSlot = -1;
          }
        };
        showPermissionDialog(text, response, cancel);
        
      } else {
        // The response will be sent to onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Already granted: the code maps to a ringtone type straight away, and the pending fields
      // are cleared.
      switch (requestCode) {
        
        case 1:
          setRingtone(slot, 1);
          break;
        
        case 2:
          setRingtone(slot, 2);
          break;
        
        case 3:
          setRingtone(slot, 4);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestSlot = -1;
    }
  }
  
  /**
   * Explains why write settings access is needed. OK opens the system screen for this package with
   * request code 50, which onActivityResult answers; the negative button or a cancel drops the
   * pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, final int slot) {
    pendingRequestCode = requestCode;
    pendingRequestSlot = slot;
    String text = getString(R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener response = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Open the write settings screen
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri uri = Uri.parse("package:com.dorvano.the.nature.healing");
            intent.setData(uri);
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingRequestCode = -1;
            pendingRequestSlot = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestSlot = -1;
      }
    };
    showPermissionDialog(text, response, cancel);
  }
  
  private void showPermissionDialog(String text, DialogInterface.OnClickListener response, DialogInterface.OnCancelListener cancel) {
    // One listener serves both buttons and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, response).setNegativeButton(android.R.string.cancel, response).setOnCancelListener(cancel).create().show();
  }
  
  private boolean hasTelephony() {
    boolean telephony;
    
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    telephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return telephony;
  }
  
  private boolean canWriteSettings() {
    // Before Android M, writing system settings needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  // Shows the refresh progress, or remembers to do so once the menu item exists
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    // Example: when called before the menu exists, refreshMenuItem is null, so progressActive
    // becomes true and onCreateOptionsMenu starts the progress later.
    progressActive = refreshMenuItem == null;
  }
  
  private void stopRefreshProgress() {
    // progressActive is cleared whether or not the item exists, so a deferred start is dropped
    // too.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }
  
  private void savePosition() {
    // Stores the first fully visible row (0 when there is none), the list's player state name and
    // its current index in this activity's own preferences. updateAdapter scrolls back to
    // "listIndex".
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
  
  private void updateAdapter() {
    // Installs the list in a new or existing adapter, scrolls to the saved row, and then handles
    // any pending auto-play.
    if (recyclerView == null) {
      return;
    }
    // Create a new adapter
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124997));
    } else {
      // Use existing adapter
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }
    
    // Auto-play starts only when the service is stopped, or paused on another list, so playback
    // already under way is not interrupted. autoPlayTrack is used up even if nothing starts, and
    // with nothing pending the method returns early.
    if (playlist != null  &&  audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (needsAutoPlay) {
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSameList)) {
          playTrack(0);
        }
      } else {
        return;
      }
      needsAutoPlay = false;
    }
  }
  
  
  private static String getEventName() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  private void playTrack(int trackIndex) {
    // The index is set on the list first so the service starts from it. The track plays only when
    // the adapter has an item there and the service is set.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null  &&  audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      
      // Clearing the cached view makes updatePlayerState take the title from the service again.
      trackTitleView = null;
      
      // Without a live binding, the play intent is also used to bind, and onServiceConnected then
      // refreshes the UI.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerState();
      }
    }
  }
  
  private void setTrackTitle(String trackTitle) {
    // statusText is set even when no view exists, so it is still saved and restored.
    statusText = trackTitle;
    
    // Update track title
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isParentReachable() {
    return Radio124997.parentChecker.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    String[] categories = this.getResources().getStringArray(R.array.activity_000_classes);
    return categories;
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Radio124997_activity_title);
    return title;
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected void onToolbarSwatchReady(int minicolor, int bodycolor) {
    // -1 means no colour, so the controls' background is left as it is. applyToolbarColors then
    // resolves the theme colour when bodycolor is also -1.
    if (minicolor != -1) {
      toolbarColor = minicolor;
      // Change color
      LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
      if (container != null) {
        container.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(bodycolor);
  }
  
  private void applyToolbarColors(int bodyColor) {
    int bodycolor = bodyColor;
    
    // With -1, the text colour of the toolbar theme is used when that attribute resolves;
    // otherwise toolbarThemeColor keeps its last value, starting at 0xdfffffff. The result tints
    // the play, pause and stop icons with SRC_IN and colours the title and time text.
    if (bodycolor == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        bodycolor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, theme));
        toolbarThemeColor = bodycolor;
      }
    } else {
      toolbarThemeColor = bodycolor;
    }

    controlColor = toolbarThemeColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      controlColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, theme), toolbarThemeColor);
    }
    
    ImageView buttonView = (ImageView) findViewById(R.id.play);
    if (buttonView != null) {
      buttonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    
    buttonView = (ImageView) findViewById(R.id.pause);
    if (buttonView != null) {
      buttonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(toolbarThemeColor);
    }
    
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(toolbarThemeColor);
    }
    
    buttonView = (ImageView) findViewById(R.id.stop);
    if (buttonView != null) {
      buttonView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private boolean isCachedFile(String path) {
    // True only with a bound cache service, a non-empty path, and an existing file at the path the
    // service maps it to.
    return audioCacheService != null  &&  path != null  &&  path.length() > 0  &&  new File(audioCacheService.getPath(path)).exists();
  }
  
  
  // AsyncTask to update audio cache status
  final class CacheUpdateTask extends AsyncTask {
    
    /**
     * Must be assigned before execute, because doInBackground reads the activity's playlist and
     * services from a worker thread.
     */
    Radio124997 activity;
    
    @Override
    protected Object doInBackground(Object[] data) {
      boolean changed = false;
      if (activity.playlist == null  ||  activity.audioCacheService == null) {
        changed = false;
        if (activity.playlist != null) {
          if (activity.audioCacheService == null) {
            return new Boolean(changed);
          }
        } else {
          return new Boolean(changed);
        }
      }
      boolean keepCached = CacheSettings.isCacheEnabled();
      boolean autoCache = CacheSettings.isAutoDownloadEnabled();
      // With the service connected, playing states are fixed as well. When the lists are the same,
      // the service's current item becomes STREAMING, PLAYING or PAUSED, and other PLAYING or
      // STREAMING entries become STOPPED. With auto-download on, QUEUED downloadable items are
      // queued again.
      if (activity.audioService != null) {
        boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        // When the lists differ, items are compared with AudioItem.empty() and isSame is false, so
        // no item counts as current.
        AudioItem audioItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
        int count = activity.playlist.size();
        // isCancelled is checked on each pass, so the cancel in onStop ends the loop early.
        for (int i = 0; i < count  &&  !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String url = item.uri;
            boolean same = item.isSameAs(audioItem);
            if (activity.audioCacheService.contains(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.downloaded) {
                if (!keepCached  ||  !activity.isCachedFile(cacheItem.path)) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCached  &&  activity.isCachedFile(cacheItem.path)) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              if (autoCache  &&  cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable()  &&  !item.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(item.uri);
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING) {
                // Mark as stopped unless this is the current item of the active playlist
                if (!isSame  ||  !same) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // Example: the service streams item 3 of this list, so that entry becomes STREAMING
            // and changed turns true.
            if (isSame  &&  same) {
              if (activity.audioService.isPlaying()) {
                activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without the service, only the download flags are reconciled. continue skips the changed
        // flag for entries that already agree.
        int count = activity.playlist.size();
        for (int i = 0; i < count  &&  !isCancelled(); i++) {
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String url = item.uri;
            if (activity.audioCacheService.contains(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.downloaded) {
                if (!keepCached  ||  !activity.isCachedFile(cacheItem.path)) {
                  activity.audioCacheService.setDownloaded(url, false);
                } else {
                  continue;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (keepCached  &&  activity.isCachedFile(cacheItem.path)) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected void onCancelled() {
    }
    
    @Override
    protected void onPostExecute(Object changedObj) {
      // The rows are redrawn only when something changed and the task was not cancelled.
      boolean changed = ((Boolean) changedObj).booleanValue();
      if (!isCancelled()  &&  changed  &&  activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

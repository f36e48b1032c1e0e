/*
 * Drives a screen that lists a playlist of tracks defined by resource arrays, starts and controls
 * their playback through a bound AudioService, and shows cache and now-playing state for each row.
 * The playlist is either built straight from the resource arrays in onCreate or requested from
 * Radio125402_PlaylistManager with load, expand or save intents; the manager answers with local
 * broadcasts, and PlaylistManagerReceiver turns them into a new list for the adapter and the
 * player. AudioServiceReceiver mirrors player broadcasts into the title, time, seek bar and
 * play/pause buttons. CacheSyncTask runs when the cache service connects or a playlist arrives,
 * and reconciles each cache entry with the files on disk and the player's state. onStart binds
 * both services and registers the three receivers, onStop saves and undoes them, and a per-row
 * context menu offers track info, sharing and setting a track as a system sound behind
 * write-settings and storage permission steps.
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
 * The activity is its own click listener for the play, pause and stop buttons, and it is passed to
 * the PlaylistAdapter constructor in refreshPlaylistView, so row taps reach onItemClick and row
 * context menus reach onCreateItemContextMenu.
 */
public class Radio125402 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Brings the cache state of every playlist item in line with the files on disk
   * and with what the audio service is currently playing.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by every creator straight after construction and before execute; doInBackground
     * dereferences it without a check, so it must be assigned before the task starts.
     */
    Radio125402 radio;

    /**
     * Runs off the main thread and returns a Boolean that is true when at least one cache entry
     * was changed. With the audio service bound it also brings the PLAYING, STREAMING, PAUSED and
     * STOPPED states in line with the player; without it only the downloaded flag and the
     * DOWNLOADED state are checked against the files.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist list = this.radio.playlist;
      boolean changed = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned, so
      // onPostExecute leaves the list alone.
      if (list != null && this.radio.audioCacheService != null) {
        // Both settings are read once per run, so a change made during the loop only takes effect
        // on the next sync.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.radio.audioService != null) {
          // When the player holds another list, currentItem is the placeholder from
          // AudioItem.empty() and playlistPlaying is false, so the play-state step further down is
          // skipped for every track and any entry still marked PLAYING or STREAMING is set to
          // STOPPED.
          boolean playlistPlaying = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
          AudioItem currentItem = playlistPlaying ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.radio.playlist.size();
          changed = false;
          // The cancel check lets onStop end the loop between tracks; a cancelled run's result is
          // then ignored by onPostExecute.
          for (int j = 0; j < count && !isCancelled(); j++) {
            AudioItem track = this.radio.playlist.getItem(j);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              // Tracks with no cache entry are only touched by the play-state step further down.
              if (this.radio.audioCacheService.contains(uri)) {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                // An entry marked downloaded is demoted when caching is disabled or its file
                // has vanished. This keeps the flag from pointing at a missing file.
                if (cacheItem.downloaded) {
                  // Example: with caching switched off, storageAvailable is false, so an entry
                  // flagged downloaded loses its flag even if the file is still on disk.
                  if (!(storageAvailable && this.radio.isCachedFileAvailable(cacheItem.path))) {
                    this.radio.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && this.radio.isCachedFileAvailable(cacheItem.path)) {
                    this.radio.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // A QUEUED entry is handed to the download queue again when auto-download is on,
                // but only for downloadable tracks that are not live streams. Otherwise an entry
                // still shown as PLAYING or STREAMING is set to STOPPED unless it is the player's
                // current item in this playlist.
                CacheItem.CacheState cacheState = cacheItem.state;
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    this.radio.audioCacheService.queueDownload(track.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playlistPlaying || !isCurrent)) {
                  this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of this playlist takes its state from the player: playing and
              // streaming gives STREAMING, playing but not streaming gives PLAYING, paused gives
              // PAUSED. Any other player state hits continue, which leaves both the entry and the
              // changed flag as they were.
              if (playlistPlaying && isCurrent) {
                CacheItem.CacheState newState;
                if (this.radio.audioService.isPlaying()) {
                  if (this.radio.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!this.radio.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.radio.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // With no player bound only the downloaded-flag checks are repeated; each continue marks
          // a track whose flag already agrees with its file, so only real corrections set changed.
          int count = this.radio.playlist.size();
          changed = false;
          for (int j = 0; j < count && !isCancelled(); j++) {
            AudioItem track = this.radio.playlist.getItem(j);
            if (track != null) {
              String uri = track.uri;
              if (this.radio.audioCacheService.contains(uri)) {
                CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && this.radio.isCachedFileAvailable(cacheItem.path)) {
                    continue;
                  }
                  this.radio.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && this.radio.isCachedFileAvailable(cacheItem.path)) {
                    this.radio.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (this.radio.playlist != null) {
        AudioCacheService service = this.radio.audioCacheService;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean localBoolean = (Boolean) result;
      if (!isCancelled() && localBoolean && this.radio.recyclerView != null) {
        RecyclerView.Adapter localAdapter = this.radio.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String str1 = intent.getAction();
      // Every broadcast is ignored unless the player holds this screen's playlist, so playback of
      // another list never touches these controls or rows.
      if (!Radio125402.this.isPlaylistPlaying()) {
        return;
      }

      // The STATE extra must hold the exact name of an AudioService.PlaybackState constant, since
      // Enum.valueOf throws for any other value, null included.
      if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(str1)) {
        String str2 = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
        intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState localPlaybackState =
            AudioService.PlaybackState.valueOf(str2);
        switch (localPlaybackState) {
          // Preparing resets the display for a new track: the title comes from the player, the
          // pause button shows, the time stops blinking, and seek bar and time go back to zero.
          case Preparing:
            if (Radio125402.this.audioService != null) {
              Radio125402.this.setTrackTitle(Radio125402.this.audioService.getNowPlayingText());
            }
            Radio125402.this.updatePlayPauseButtons(true);
            Radio125402.this.stopBlinking();
            if (Radio125402.this.seekBar != null) {
              Radio125402.this.seekBar.setProgress(0);
            }
            Radio125402.this.setCurrentTime("0:00");
            break;
          // On stop the title is blanked, but a title that already reads as the no-track text is
          // kept so that message stays visible.
          case Stopped:
            Radio125402.this.resetProgress();
            Radio125402.this.updatePlayPauseButtons(false);
            Radio125402.this.stopBlinking();
            if ((Radio125402.this.statusText != null) &&
                (!Radio125402.this.statusText.equals(Radio125402.this.getString(R.string.no_track)))) {
              Radio125402.this.setTrackTitle("");
            }
            break;
          // updatePlaybackUi refreshes title and time and starts the once-a-second progress
          // updates while the player is playing.
          case Playing:
            Radio125402.this.updatePlaybackUi();
            Radio125402.this.updatePlayPauseButtons(true);
            Radio125402.this.stopBlinking();
            break;
          // Paused shows the play button and starts blinking the time display.
          case Paused:
            Radio125402.this.updatePlayPauseButtons(false);
            Radio125402.this.startBlinking();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so they follow the player's new state.
        RecyclerView.Adapter localAdapter = Radio125402.this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      } else {
        // SEEK_POSITION uses the same units for the seek bar and for formatTime, so one value
        // drives both; a missing extra shows 0.
        if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(str1)) {
          if (Radio125402.this.seekBar != null) {
            int j = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
            Radio125402.this.seekBar.setProgress(j);
            Radio125402.this.setCurrentTime(formatTime(j));
          } else {
            int j = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
            Radio125402.this.setCurrentTime(formatTime(j));
          }
        } else {
          // An empty or absent text is replaced by the no-track string. A real text is blanked
          // while the player is stopped and the shown title is something other than the no-track
          // text, so a text arriving after a stop leaves the title empty.
          if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED"
              .equals(str1)) {
            String str3 =
                intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
            if ((str3 == null) || (str3.length() == 0)) {
              str3 = Radio125402.this.getString(R.string.no_track);
            } else if ((Radio125402.this.audioService != null) &&
                (Radio125402.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
                (Radio125402.this.statusText != null) &&
                (!Radio125402.this.statusText.equals(Radio125402.this.getString(R.string.no_track)))) {
              str3 = "";
            }
            Radio125402.this.setTrackTitle(str3);
          } else {
            // TRACK_CHANGED needs nothing here; an ERROR broadcast shows its message in the title
            // when one is given.
            if (!"com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(str1)
                && "com.dorvano.the.nature.healing.broadcast.ERROR".equals(str1)) {
              String str3 = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
              if (str3 != null) {
                Radio125402.this.setTrackTitle(str3);
              }
            }
          }
        }
      }
    }

  }

  /**
   * Turns the playlist manager's broadcasts into screen updates: a loaded or expanded list
   * replaces the current one, a list that failed to load is expanded from the resource arrays
   * instead, and an expand error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String a = intent.getAction();
      if ("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(a)) {
        // Worked out before the playlist is replaced: true when the player has no list or holds
        // this screen's old one, and only then is the player switched to the new list, so playback
        // of another list is left alone.
        boolean b = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Get the playlist and any other current state from the manager.
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager keeps its result in a static slot; when that is null the screen keeps its
        // old list, but the cache sync below still runs.
        Playlist currentPlaylist = Radio125402_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          // The repeat mode from getRepeatModeSetting and the shuffle mode read from the old list
          // are copied onto the new one, then restorePlaylistState carries the player's index and
          // state over before the view and the saved file are refreshed.
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          restorePlaylistState(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (b) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistPlaying() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        // A fresh sync task is started on each load because the new list may hold different
        // tracks.
        cacheTask = new CacheSyncTask();
        cacheTask.radio = Radio125402.this;
        cacheTask.execute();
      } else if ("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(a)) {
        // A list that could not be loaded from the saved file is rebuilt from the resource arrays
        // by an expand request.
        expandPlaylist();
      } else if ("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(a)) {
        // Same steps as for a loaded list, except there is no savePlaylist call here; the expand
        // request built in expandPlaylist already carries the save-after-expanding extra.
        boolean b = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Get the playlist and any other current state from the manager.
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Radio125402_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          restorePlaylistState(playlist);
          refreshPlaylistView();
          if (b) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Ends the refresh animation started by expandPlaylist.
        stopRefreshAnimation();
        cacheTask = new CacheSyncTask();
        cacheTask.radio = Radio125402.this;
        cacheTask.execute();
      } else if (!"com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(a)
          && "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.ERROR".equals(a)) {
        String str = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
        if (str != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(str);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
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
      String str = intent.getAction();
      if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(str);
      }
    }
  }

  /**
   * Example: "Radio" lowercased gives "radio", so the key is "radio_event".
   */
  private static String getEventKey() {
    return "Radio".toLowerCase() + "_event";
  }

  private static String formatTime(int position) {
    return TimeFormatter.format(position);
  }

  /**
   * Returns OFF in every case, so lists loaded or expanded through the manager start with repeat
   * off whatever the REPEAT_MODE preference written by setRepeatMode holds.
   */
  private static Playlist.RepeatMode getRepeatModeSetting() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Created when the activity is constructed, so it posts to the main thread; lookup callbacks and
   * the track-info steps use it to change dialogs.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Builds the share text for one track. With a title, the non-empty artist, album and year follow
   * in parentheses, comma-separated: title Song, artist A, no album, year 1999 gives "Song (A,
   * 1999)". A remote track gets its URI appended after a space; without a title the URI alone is
   * used. The result is always wrapped in the listening_to string, even when empty.
   */
  private String formatNowPlaying(AudioItem item) {
    String playing = "";
    int i = 0;
    int j = 0;
    int k = 0;
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        playing = item.title;
        if (item.artist != null && item.artist.length() > 0) i = 1;
        if (item.album != null && item.album.length() > 0) j = 1;
        if (item.year != null && item.year.length() > 0) k = 1;
        if ((i != 0) || (j != 0) || (k != 0)) {
          playing += " (";
          if (i != 0) {
            playing += item.artist;
            if (j != 0) {
              playing += ", " + item.album;
            }
            if (k != 0) playing += ", " + item.year;
          } else if (j != 0) {
            playing += item.album;
            if (k != 0) playing += ", " + item.year;
          } else if (k != 0) {
            playing += item.year;
          }
          playing += ")";
        }
        if (item.isRemote()) {
          if (playing.length() > 0) playing += " ";
          playing += item.uri;
        }
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          playing = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, playing);
  }

  /**
   * Stores the request in pendingType and pendingIndex so the explanation dialog, the permission
   * result and onActivityResult can finish it later. Types 1, 2 and 3 (the CHECK_PERMISSIONS
   * constants) become sound types 1, 2 and 4, the codes getSoundTypeName maps to ringtone,
   * notification and alarm.
   */
  private void checkAndSetSound(int type, int index) {
    this.pendingType = type;
    this.pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") !=
        PackageManager.PERMISSION_GRANTED) {
      // When the user turned the request down before, an explanation comes first; its positive
      // button (-1) asks for the permission, while the negative button, any other value or a
      // cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog,
                  int which) {
                switch (which) {
                  case -2:
                    Radio125402.this.pendingType = -1;
                    Radio125402.this.pendingIndex = -1;
                    break;
                  case -1:
                    // The type doubles as the request code, which onRequestPermissionsResult
                    // switches on to pick the sound type.
                    ActivityCompat.requestPermissions(Radio125402.this,
                        new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"}, Radio125402.this.pendingType);
                    break;
                  default:
                    Radio125402.this.pendingType = -1;
                    Radio125402.this.pendingIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio125402.this.pendingType = -1;
            Radio125402.this.pendingIndex = -1;
          }
        });
      } else {
        // No explanation needed: the system prompt appears directly and the pending fields stay
        // set until onRequestPermissionsResult clears them.
        ActivityCompat.requestPermissions(this, new String[] {
            "android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
      // Returns with the request still pending; the permission result completes it.
      return;
    }

    switch (type) {
      case 1:
        setTrackAsSound(index, 1);
        break;
      case 2:
        setTrackAsSound(index, 2);
        break;
      case 3:
        setTrackAsSound(index, 4);
        break;
      default:
        break;
    }

    // Cleared on the granted path too, so a later result callback finds nothing pending.
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Asks the playlist manager to read the saved list file; maxMillis is the oldest acceptable age,
   * a day from onRestart and usually from onCreate, or 0 when onCreate restores an open or pending
   * track-info dialog. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(long maxMillis) {
    Intent localIntent = new Intent(
        "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.LOAD", null, this,
        Radio125402_PlaylistManager.class);
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
        "Radio125402_playlist.json");
    localIntent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
    startService(localIntent);
  }

  /**
   * One listener serves both buttons, so it must tell them apart by the which value: -1 for
   * positive and -2 for negative, as DialogInterface defines them.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * When both buttons exist exactly one is visible: pause only when playing is true and the player
   * holds this playlist, play in every other case. Buttons are looked up lazily because the
   * control stub may not have inflated them.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean bool = false;
    if ((playing) && (isPlaylistPlaying())) {
      bool = true;
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (!bool) {
        this.playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (this.pauseButton == null) this.pauseButton = ((ImageButton) findViewById(R.id.pause));

    if (this.pauseButton != null) {
      if (bool) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Track-info dialog state; each field is written to the bundle in onSaveInstanceState and read
   * back in onCreate so an open dialog survives recreation with its texts and scroll offset.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;
  AudioItem pendingTrack;
  TrackInfoTask infoTask;
  volatile String lastBadHtml;

  /**
   * False for a null URI and for the URI held in lastBadHtml; onPrepareDialog then shows empty
   * stream info instead of starting a lookup.
   */
  private boolean differsFromLast(String uri) {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * The cache service turns the stored name into a full path; false when the service is not bound
   * or the name is null or empty.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(this.audioCacheService.getPath(fileName)).exists();
  }

  /**
   * Used when the app may not change system settings: the positive button sends the user to the
   * system screen for this package with request code 50, and onActivityResult resumes the pending
   * request from there. The negative button or a cancel drops it.
   */
  private void checkWriteSettingsPermission(int type, int index) {
    this.pendingType = type;
    this.pendingIndex = index;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            switch (which) {
              case -2:
                Radio125402.this.pendingType = -1;
                Radio125402.this.pendingIndex = -1;
                break;
              case -1:
                Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                localIntent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                Radio125402.this.startActivityForResult(localIntent, 50);
                break;
              default:
                Radio125402.this.pendingType = -1;
                Radio125402.this.pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio125402.this.pendingType = -1;
            Radio125402.this.pendingIndex = -1;
          }
        });
  }

  /**
   * Prepares a newly arrived playlist before the player gets it. If the player's list differs from
   * this screen's old list and is not the same list as the new one, the method returns and the
   * player keeps its list. Otherwise the player's index is kept when it still points at the
   * player's current item, else that item is looked up in the new list by identity, then by URI.
   */
  private void restorePlaylistState(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Example: the player's list reports index -1 while it plays an item that sits at
          // position 2 of the new list; indexOf returns 2 and the new list is moved there. If
          // neither lookup finds the item, index stays -1 and the new list's index is left as it
          // was.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied whenever the player had a list and the method did not return above, including
        // when the lists already matched.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the player has no list, which then simply receives the new one.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Capability switches for the row menu: with these values only the share and track-info entries
   * are added, and onContextItemSelected skips a sound entry while its flag is false.
   */
  private boolean canSetAlarm = false;
  private boolean canSetNotification = false;
  private boolean canSetRingtone = false;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * These request codes double as the type codes taken by checkAndSetSound and read back by
   * onRequestPermissionsResult.
   */
  private static final int CHECK_PERMISSIONS_SET_ALARM = 3;
  private static final int CHECK_PERMISSIONS_SET_NOTIFICATION = 2;
  private static final int CHECK_PERMISSIONS_SET_RINGTONE = 1;

  /**
   * -1 means not yet set; onCreate fills it from AppInfo.getNameId, and it is later passed to
   * AppInfo.getAppName for the fallback share text.
   */
  int defaultColor = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  private Toast toast = null;

  /**
   * Overwritten by applyToolbarColor, which runs at the end of onCreate and again from
   * onToolbarSwatchReady.
   */
  private int controlColor = -536870913;
  private ImageButton pauseButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  /**
   * -1 in both marks that no sound request is waiting for a permission; they are set together and
   * cleared together.
   */
  private int pendingIndex = -1;
  private int pendingType = -1;
  private boolean playlistExpandable;
  private Playlist playlist;
  private int secondaryColor = -536870913;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * serviceStarting covers the gap between bindService and onServiceConnected so onStart does not
   * bind twice; onStop clears both flags.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Autoplay requests: autoPlayTrack comes from the launching intent as a row index or -1 and is
   * consumed once, by the player connection or by refreshPlaylistView; autoPlayFirst asks for row
   * 0 and is reset once used.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;
  private boolean configChanging;
  private ImageButton stopButton;
  private String statusText;
  private TextView trackTitleView;

  private AudioService audioService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private int swatchColor;
  private boolean cacheServiceBound;
  private PlaylistLoader cacheBinder;
  private CacheSyncTask cacheTask;
  private int lastRotation = -1;

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name,
        IBinder service) {
      // The binder carries the service through serviceRef, and the cast expects AudioCacheService
      // to be the bound service.
      Radio125402.this.audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Radio125402.this.cacheServiceBound = true;
      // The shared cache is selected before this screen's cache file is merged, and the sync task
      // is started only after both calls.
      Radio125402.this.audioCacheService.selectCache("audio_cache.dat");
      Radio125402.this.audioCacheService.mergeCache("Radio125402_cache.dat");
      // The cache entries are then checked against the files and the player.
      Radio125402.this.cacheTask = new CacheSyncTask();
      Radio125402.this.cacheTask.radio = Radio125402.this;
      Radio125402.this.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing the flag lets the next onStart bind again; audioCacheService keeps its last
      // reference.
      Radio125402.this.cacheServiceBound = false;
      Radio125402.this.cacheBinder = null;
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name,
        IBinder service) {
      Radio125402.this.audioService =
          (AudioService) ((ServiceBinder) service).serviceRef.get();
      Radio125402.this.serviceBound = true;

      // The controls are refreshed first, and the time blinks straight away if this list is paused
      // in the player.
      Radio125402.this.updatePlaybackUi();
      if (Radio125402.this.audioService != null && Radio125402.this.isPlaylistPlaying()
          && Radio125402.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Radio125402.this.startBlinking();
      }
      // If the player holds a non-empty list that is the same as this one, its instance is adopted
      // so both share index and state, and the adapter switches to it; if it holds none or an
      // empty one, it receives this screen's list. A different non-empty list is left playing.
      if ((Radio125402.this.playlist != null) && (Radio125402.this.audioService != null)) {
        Playlist localPlaylist = Radio125402.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
          if (Radio125402.this.playlist.isSameAs(localPlaylist)) {
            Radio125402.this.playlist = localPlaylist;
            Radio125402.this.audioService.playerType = 3;
            Radio125402.this.audioService.setAutoStart(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Radio125402.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        } else {
          Radio125402.this.audioService.setPlaylist(Radio125402.this.playlist);
          Radio125402.this.audioService.playerType = 3;
          Radio125402.this.audioService.setAutoStart(false);
        }
        // A specific track from the launch intent wins over autoPlayFirst, and both are cleared so
        // the autoplay fires once. This step runs only when this screen already has a playlist;
        // otherwise refreshPlaylistView handles it after the list arrives.
        if (Radio125402.this.autoPlayTrack >= 0) {
          Radio125402.this.playTrackAt(Radio125402.this.autoPlayTrack);
          Radio125402.this.autoPlayTrack = -1;
          Radio125402.this.autoPlayFirst = false;
        } else if (Radio125402.this.autoPlayFirst) {
          Radio125402.this.playTrackAt(0);
          Radio125402.this.autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // onStart binds again when this flag is false.
      Radio125402.this.serviceBound = false;
    }
  };

  // Toggles the time display on each tick, so the time blinks while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Radio125402.this.currentTimeView != null) {
        if (Radio125402.this.timeVisible) {
          Radio125402.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio125402.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Each tick shows the time if timeVisible was true and hides it otherwise, then flips the
        // flag; starting from false, the first tick hides it.
        Radio125402.this.timeVisible = !Radio125402.this.timeVisible;
      }
    }
  });
  /**
   * Phase of the blink; stopBlinking forces the view visible but leaves this flag as it is.
   */
  private boolean timeVisible = false;

  /**
   * Reposts itself every second while the player reports playing and stops once it does not. A
   * position of -1 means none is known: the time reads 0:00 and the seek bar receives -1, which
   * the progress bar clamps to its minimum.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (Radio125402.this.audioService == null) {
        return;
      }

      int progress;
      if (Radio125402.this.seekBar != null) {
        progress = Radio125402.this.audioService.getPosition();
        if (progress != -1) {
          Radio125402.this.seekBar.setProgress(progress);
          Radio125402.this.setCurrentTime(formatTime(progress));
        } else {
          Radio125402.this.seekBar.setProgress(progress);
          Radio125402.this.setCurrentTime("0:00");
        }
        if (Radio125402.this.audioService.isPlaying()) {
          Radio125402.this.seekBar.postDelayed(Radio125402.this.progressUpdater, 1000L);
        }
      } else {
        progress = Radio125402.this.audioService.getPosition();
        if (progress != -1) {
          Radio125402.this.setCurrentTime(formatTime(progress));
        } else {
          Radio125402.this.setCurrentTime("0:00");
        }
        if (Radio125402.this.audioService.isPlaying()) {
          Radio125402.this.currentTimeView.postDelayed(Radio125402.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Leaves the time visible so stopping mid-blink never leaves it hidden; does nothing until the
   * time view is known.
   */
  private void stopBlinking() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * The seek bar is looked up again if onStop cleared the reference.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Lazy lookup; does nothing if the layout has no time view.
   */
  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  /**
   * -1 asks for the toolbar theme's text color; when that theme attribute cannot be resolved
   * controlColor keeps its current value. secondaryColor then takes the theme's accent, falling
   * back to controlColor. The play, pause and stop icons and the title and time texts are tinted
   * with controlColor.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (i != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, i));
        this.controlColor = color;
      }
    } else {
      this.controlColor = color;
    }
    this.secondaryColor = this.controlColor;
    int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (i != 0) {
      this.secondaryColor = ThemeUtils.getAccentColor(
          ThemeUtils.getTheme(this, i), this.controlColor);
    }

    ImageView localImageView = (ImageView) findViewById(R.id.play);
    if (localImageView != null) localImageView.setColorFilter(this.controlColor,
        PorterDuff.Mode.SRC_IN);
    localImageView = (ImageView) findViewById(R.id.pause);
    if (localImageView != null) localImageView.setColorFilter(this.controlColor,
        PorterDuff.Mode.SRC_IN);
    TextView localTextView = (TextView) findViewById(R.id.track_title);
    if (localTextView != null) localTextView.setTextColor(this.controlColor);

    localTextView = (TextView) findViewById(R.id.time_current);
    if (localTextView != null) localTextView.setTextColor(this.controlColor);

    localImageView = (ImageView) findViewById(R.id.stop);
    if (localImageView != null) localImageView.setColorFilter(this.controlColor,
        PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
   * live stream, and for ringtones a phone radio. Each failure shows a long toast. Only then is
   * SetRingtoneService started with the item, the playlist folder and the type; its outcome comes
   * back as a broadcast to SetRingtoneReceiver.
   */
  private void setTrackAsSound(int index, int ringtone_type) {
    String str = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage stops
    // here with a toast naming the sound type.
    if (!"mounted".equals(str)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist != null) {
      AudioItem audioItem = null;
      if (this.playlist.isValidIndex(index)) audioItem = this.playlist.getItem(index);
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
        } else {
          if ((!hasTelephony()) && (ringtone_type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", audioItem);
          localIntent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
          startService(localIntent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * statusText mirrors the shown title so it survives recreation through onSaveInstanceState and
   * can be compared with the no-track text.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * The index is moved before the item is fetched, so an empty row still changes the playlist's
   * current index even though nothing plays. trackTitleView is cleared after the play request so
   * the next updatePlaybackUi, which sets the title only when that reference is null, shows the
   * new track's text. If the player is not bound, the same play intent is used to bind.
   */
  private void playTrackAt(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (localPlaylistAdapter != null) {
      audioItem = (AudioItem) localPlaylistAdapter.getItem(position);
    }
    if (audioItem == null) {
      return;
    }
    if (this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
      startService(localIntent);
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceStarting = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Takes the sound-type codes 1, 2 and 4; any other value throws IllegalArgumentException, so
   * callers pass only these.
   */
  private String getSoundTypeName(int type) {
    int i = 0;
    switch (type) {
      case 2:
        i = R.string.notification_sound;
        break;
      case 1:
        i = R.string.ringtone;
        break;
      case 4:
        i = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(i);
  }

  /**
   * The group id encodes the action and the item id the row position; onContextItemSelected
   * decodes both. Rows outside the playlist get no menu, and an empty row gets a generic header
   * and no info entry. The ringtone entry also needs a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem audioItem = this.playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if ((this.canSetRingtone) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.canSetNotification) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.canSetAlarm) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.canShare) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * A negative position is ignored; otherwise the tapped row starts playing through playTrackAt.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio125402_activity_title);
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
   * Request code 50 is the return from the write-settings screen opened by
   * checkWriteSettingsPermission. With the right granted, a pending request goes on to the storage
   * check; without it the request is dropped. super still sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((this.pendingType != -1) && (this.pendingIndex != -1)) {
            checkAndSetSound(this.pendingType, this.pendingIndex);
          }
        } else {
          this.pendingType = -1;
          this.pendingIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * play hands this screen's list to the player and starts its current index, or 0 without a list.
   * prev and next go to the player only while it holds this list; otherwise they move the local
   * list's index and redraw the rows without starting playback.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX",
            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
        startService(localIntent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    } else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    } else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        Intent localIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) localAdapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) localAdapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
      if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat toggle starts from the playlist's current mode, or OFF, and moves to the next.
      Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
          ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

      // Example cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS becomes
      // OFF, each step announced by a toast.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The item id is the row position and the group id the action, as set in
   * onCreateItemContextMenu; an item id of -1 goes straight to super. Groups 11 to 19 act on the
   * row's track through the player or the cache service: download with autoplay, queue, cancel,
   * play, pause, stop, reset and delete from the cache.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemID = item.getItemId();
    if (itemID != -1) {
      int groupID = item.getGroupId();
      Intent localIntent;
      switch (groupID) {
        case 1:
          if (this.canSetRingtone) {
            // The write-settings right is needed first; checkAndSetSound then checks storage
            // access.
            if (canWriteSettings()) {
              checkAndSetSound(CHECK_PERMISSIONS_SET_RINGTONE, itemID);
            } else {
              checkWriteSettingsPermission(CHECK_PERMISSIONS_SET_RINGTONE, itemID);
            }
            return true;
          }
          break;
        case 2:
          if (this.canSetNotification) {
            if (canWriteSettings())
              checkAndSetSound(CHECK_PERMISSIONS_SET_NOTIFICATION, itemID);
            else {
              checkWriteSettingsPermission(CHECK_PERMISSIONS_SET_NOTIFICATION, itemID);
            }
            return true;
          }
          break;
        case 3:
          if (this.canSetAlarm) {
            if (canWriteSettings())
              checkAndSetSound(CHECK_PERMISSIONS_SET_ALARM, itemID);
            else {
              checkWriteSettingsPermission(CHECK_PERMISSIONS_SET_ALARM, itemID);
            }
            return true;
          }
          break;
        case 4:
          // Share sends plain text through ACTION_SEND; if formatNowPlaying gave nothing, the text
          // names the app instead.
          if (this.canShare) {
            localIntent = null;
            if (this.playlist != null) {
              AudioItem shareTrack = this.playlist.getItem(itemID);
              if (shareTrack != null) {
                String str2 = formatNowPlaying(shareTrack);
                if (str2.length() == 0) {
                  str2 = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                }
                localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", str2);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (localIntent != null) {
              startActivity(localIntent);
              return true;
            }
          }
          break;
        // The lookup itself starts in onPrepareDialog for dialog 3, which reads pendingTrack.
        case 6:
          if (this.playlist != null) {
            AudioItem infoTrack = this.playlist.getItem(itemID);
            if (infoTrack != null) {
              infoTrack.type.isLiveStream();
              this.pendingTrack = infoTrack;
              showDialog(3);
            }
          }
          return true;
        case 11:
          if (this.playlist != null) {
            AudioItem downloadTrack = this.playlist.getItem(itemID);
            if ((downloadTrack != null) && (downloadTrack.isDownloadable())
                && (!downloadTrack.type.isLiveStream())) {
              // Two distinct request codes from IdGenerator keep the play and load PendingIntents
              // from replacing existing pending intents whose intents match, since PendingIntent
              // identity includes the request code but not the extras.
              int autoPlayId = IdGenerator.next();

              Playlist playlist = this.playlist;
              String trackTitle = downloadTrack.title;
              // The play intent, handed to the cache service as the autoplay intent, carries the
              // row index, the playlist id, the manager's preference name, the title when
              // non-empty, and a PendingIntent that reloads this screen's playlist file.
              Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this,
                  AudioService.class);

              playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemID);
              playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.dorvano.the.nature.healing.extra" +
                  ".PLAYLIST_MANAGER_PREFIX", Radio125402_PlaylistManager.getPreferencesName());
              if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", trackTitle);
              }
              Intent loadIntent = Radio125402_PlaylistManager.createLoadIntent(this,
                  "Radio125402_playlist.json");
              playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayId,
                  playIntent, 0);
              // Without a PendingIntent the download is not started and a toast is shown.
              if (autoPlayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                return true;
              }
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent with the autoplay extras.
              if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(downloadTrack.uri, false, true,
                    autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action" +
                    ".DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI",
                    downloadTrack.uri);
                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
            }
          }
          return true;
        case 12:
          // Queues the track for a background download without autoplay; the same downloadable,
          // non-live rule applies.
          if (this.playlist != null) {
            AudioItem cacheTrack = this.playlist.getItem(itemID);
            if ((cacheTrack != null) && (cacheTrack.isDownloadable())
                && (!cacheTrack.type.isLiveStream())) {
              if (this.audioCacheService != null) {
                this.audioCacheService.queueDownload(cacheTrack.uri);
              } else {
                localIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action" +
                    ".DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI",
                    cacheTrack.uri);
                localIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                startService(localIntent);
              }
            }
          }

          return true;
        case 13:
          if ((this.playlist != null) && (this.audioCacheService != null)) {
            AudioItem cancelTrack = this.playlist.getItem(itemID);
            if (cancelTrack != null) {
              this.audioCacheService.cancelDownload(cancelTrack.uri);
            }
          }
          return true;
        case 14:
        case 15:
          playTrackAt(itemID);
          getEventKey();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          // Pause and stop act only when the row is the current track of the list the player
          // holds; other rows do nothing.
          if ((this.audioService != null) && (this.playlist != null) &&
              (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemID))) {
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(localIntent);
          }

          return true;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) &&
              (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemID))) {
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(localIntent);
          }

          return true;
        case 18:
          // Resetting stops the player for the current track and clears the stored value of its cache
          // entry. For other tracks only the stored value is cleared.
          if ((this.audioService != null) && (this.playlist != null)) {
            // bool ends true only when the player holds this list and the row is its current
            // index.
            boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (bool) {
              bool = this.playlist.isCurrentIndex(itemID);
            }
            boolean reset = false;
            if (bool) {
              this.audioService.playerType = 3;
              this.audioService.setAutoStart(false);
              this.audioService.stopPlayback();
              if (this.audioCacheService != null) {
                this.audioCacheService.setItemValue(this.playlist.getUri(itemID), 0);
              }
              reset = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setItemValue(this.playlist.getUri(itemID), 0);
              reset = true;
            }
            if (reset) {
              RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
              if (localAdapter != null) localAdapter.notifyDataSetChanged();
            }
          }
          return true;
        case 19:
          // Deletes the cached copy directly, or through a DELETE intent when the cache service is
          // not bound.
          if (this.playlist != null) {
            AudioItem cacheTrack = this.playlist.getItem(itemID);
            if (cacheTrack != null) {
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteCache(cacheTrack.uri);
              } else {
                localIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                localIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI",
                    cacheTrack.uri);
                startService(localIntent);
              }
            }
          }

          return true;
        default:
          return super.onContextItemSelected(item);
      }
      // Reached when a sound or share entry could not act, such as when its capability flag is
      // false; the item still counts as handled.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Setup runs in order: controls from the stub, button listeners, the list view, state from the
   * bundle, the launch intent, then the playlist source. The bundle is read before the playlist
   * decision because needsRefresh and playlistExpandable feed it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio125402_activity_title);

    ViewStub stubAudioControls =
        (ViewStub) findViewById(R.id.music_controls);
    if (stubAudioControls != null) {
      stubAudioControls.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, which lets the inflated controls keep the id from their own layout.
      stubAudioControls.setInflatedId(-1);
      View inflated = stubAudioControls.inflate();
      if (inflated == null) {
        stubAudioControls.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true); // Improve performance
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (this.defaultColor == -1) {
      this.defaultColor = AppInfo.getNameId(this);
    }

    // needsRefresh is true when a track-info dialog was open or its lookup pending; loadPlaylist
    // then gets a zero age limit instead of a day.
    boolean needsRefresh = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needsRefresh = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        needsRefresh = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString(
          "TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString(
          "TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(
          "TrackInfoScrollY", 0);
      // Restoring the title goes through setTrackTitle so the view shows it before the player
      // connects.
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent localIntent = getIntent();
    if (localIntent != null) {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // When the manager is idle, an expandable list is requested from the saved file and arrives by
    // broadcast, while a non-expandable one is built at once from the resource arrays with shuffle
    // from getShuffleMode and repeat off. When the manager is busy, its broadcast will deliver the
    // list, so only the flags are set and the animation started if it is expanding.
    if (!Radio125402_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio125402_track_types, R.array.Radio125402_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        loadPlaylist(!showingTrackInfo && !needsRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String folderName = "Radio125402/radio_playlist_505860_260045_125402";

        expander.folder = folderName;
        expander = expander.addTracks(this, R.array.Radio125402_track_files, R.array.Radio125402_track_titles,
            R.array.Radio125402_track_descriptions, R.array.Radio125402_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio125402_track_types, R.array.Radio125402_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio125402_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(3);

    final LinearLayout contentAdViewContainer =
        (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadContentAd(this, contentAdViewContainer);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 makes the controls take the toolbar theme's text color until onToolbarSwatchReady
    // supplies one.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows the collected track info and dialog 3 is the progress shown while it is
    // fetched. Closing dialog 2 either way clears showingTrackInfo, so a saved state no longer
    // marks it as open.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Radio125402.this.showingTrackInfo = false;
              }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Radio125402.this.showingTrackInfo = false;
              }
            }).create();

      case 3:
        ProgressDialog progDialog =
            new ProgressDialog(this);
        progDialog.setMessage(
            getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        // Cancelling the progress dialog aborts the running lookup and removes the dialog so a
        // fresh one is created next time; with no task running nothing is cleared.
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Radio125402.this.infoTask != null) {
              Radio125402.this.infoTask.cancel(true);
              Radio125402.this.infoTask = null;
              Radio125402.this.pendingTrack = null;
              Radio125402.this.removeDialog(3);
            }
          }
        });
        return progDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflate = getMenuInflater();
    menuInflate.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh action is kept only when refreshNeeded. If a refresh began before the menu
    // existed, startRefreshAnimation left progressWhenReady true, and the animation starts here
    // now that the item exists.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        startRefreshAnimation();
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflate, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The info lookup is cancelled and the service reference dropped together with the screen.
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      // Share builds its text from the player when it holds a track: the listening_to text around
      // the now-playing text, unless that is empty or the no-track string, plus the URI of a
      // remote item. With no track it falls back to the playlist's current item, then to the app
      // name.
      case R.id.share:
        handled = true;
        String content = "";
        if ((this.audioService != null) && (this.audioService.hasTrack())) {
          String trackTitle = this.audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
            content = getString(R.string.listening_to, trackTitle);
          }
          AudioItem t = this.audioService.getCurrentItem();
          if ((t != null) && (t.isRemote())) {
            if (content.length() > 0) {
              content = content + " ";
            }
            content = content + t.uri;
          }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          content = formatNowPlaying(this.playlist.getCurrentItem());
        }
        if (content.length() == 0) {
          content = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", content);
        startActivity(intent);

        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      case R.id.stop:
        handled = true;
        if (this.audioService != null) {
          Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(localIntent);
        }
        break;
      // Shuffle entries leave handled false, so super also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      default:
        break;
    }
    if (!handled) handled = super.onOptionsItemSelected(item);
    return handled;

  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; otherwise any phone type other than
    // 0, which TelephonyManager uses for no phone radio, does.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the scroll position and player state current each time the screen leaves
    // the foreground.
    savePlaybackState();
    this.configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      default:

        break;
      case 2:

        // Filled only while the dialog is meant to be shown and its view exists. Each of the
        // artist, album, year, stream and description sections, with its heading and line, is
        // shown only when its text is non-empty.
        if ((!this.showingTrackInfo) || (this.trackInfoView == null)) return;
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleView.setText(this.trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }

        }

        View menuView = this.trackInfoView.findViewById(R.id.artist_heading);
        View separator = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (menuView != null) menuView.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (menuView != null) menuView.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        menuView = this.trackInfoView.findViewById(R.id.album_heading);
        separator = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (menuView != null) menuView.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (menuView != null) menuView.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        menuView = this.trackInfoView.findViewById(R.id.year_heading);
        separator = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (menuView != null) menuView.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (menuView != null) menuView.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        menuView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (menuView != null) menuView.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (menuView != null) menuView.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        menuView = this.trackInfoView.findViewById(R.id.description_heading);
        separator = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (menuView != null) menuView.setVisibility(View.VISIBLE);
          if (separator != null) separator.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the description has a height to
              // scroll through.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Radio125402.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (menuView != null) menuView.setVisibility(View.GONE);
          if (separator != null) separator.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        break;
      case 3:
        // Picks the lookup by track type: live streams go to StreamInfoTask unless their URI is
        // null or equals lastBadHtml, asset tracks to AssetInfoTask with a descriptor from the
        // app's assets, all others to FileInfoTask with the URI.
        final AudioItem track = this.pendingTrack;
        if (track != null) {
          if (track.type.isLiveStream()) {
            if (differsFromLast(track.uri)) {
              this.pendingTrack = track;
              StreamInfoTask.TrackLoadListener loadListener = new StreamInfoTask.TrackLoadListener() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo info) {
                  showTrackInfo(track, info);
                }
              };
              StreamInfoTask localStreamInfoTask =
                  new StreamInfoTask(loadListener);
              this.infoTask = localStreamInfoTask;
              localStreamInfoTask.execute(new String[] {track.uri});
            } else {
              showTrackInfo(track, ShoutcastInfo.empty());
            }
          } else {
            this.pendingTrack = track;
            TrackInfoCallback infoCallback = new TrackInfoLoadedCallback(this, track);
            if (track.isAsset()) {
              AssetInfoTask localAssetInfoTask = new AssetInfoTask(infoCallback);
              this.infoTask = localAssetInfoTask;
              try {
                String str1 = track.uri;
                String folder = this.playlist != null ? this.playlist.folder
                    : "Radio125402/radio_playlist_505860_260045_125402";
                // Example: folder F and URI a.mp3 give F/a.mp3; a null or empty folder uses the
                // URI alone.
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + str1 : str1;
                localAssetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                this.infoTask = null;
                this.pendingTrack = null;
                if (this.uiHandler != null) {
                  this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      Radio125402.this.removeDialog(3);
                    }
                  });
                }
              }
            } else {
              FileInfoTask localFileInfoTask = new FileInfoTask(infoCallback);
              this.infoTask = localFileInfoTask;
              localFileInfoTask.execute(new String[] {track.uri});
            }
          }
        } else if (this.uiHandler != null)
          // With no item, dialog 3 is removed and a toast says so.
          this.uiHandler.post(new TrackInfoFailedRunnable(this));
        break;
    }
  }

  /**
   * The first fully visible row, or 0 when none is, is stored with the list's player state and
   * current index in this activity's private preferences; refreshPlaylistView scrolls back to that
   * row. playerState must be set, since name() is called on it, and commit writes synchronously.
   */
  private void savePlaybackState() {
    if (this.layoutManager == null) {
      return;
    }
    //get first visible item's index for scrolling to current position later
    int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleIndex == -1) {
      firstVisibleIndex = 0;
    }
    SharedPreferences sharedPrefs = this.getPreferences(android.content.Context
        .MODE_PRIVATE);
    if (sharedPrefs == null) {
      return;
    }
    SharedPreferences.Editor editor = sharedPrefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", firstVisibleIndex);
    if (this.playlist != null) {
      editor.putString("playerState",
          this.playlist.playerState.name());
      editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    }
    editor.commit();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 carry the sound type of the pending request; a granted result sets the track at
   * pendingIndex as the matching sound. The pending fields are cleared after every result,
   * including denials and codes handled by super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CHECK_PERMISSIONS_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(this.pendingIndex, 1);
        }
        break;
      case CHECK_PERMISSIONS_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(this.pendingIndex, 2);
        }
        break;
      case CHECK_PERMISSIONS_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(this.pendingIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists are revisited: EXPANDED status triggers a new expand, SAVED a load
    // with a day age limit, and any other status leaves the list as it is.
    if (!this.playlistExpandable) {
      return;
    }

    AdManager.refresh();
    PlaylistStatus status = Radio125402_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
      loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys pair with the reads in onCreate. The dialog's scroll offset is captured only while it
    // is showing; otherwise the key is left out and onCreate reads 0.
    super.onSaveInstanceState(outState);
    if (this.pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View trackView = this.trackInfoView.findViewById(R.id.scrollview);
      if (trackView != null) {
        this.trackInfoScrollY = trackView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Binding and registration are guarded so repeated onStart calls do not duplicate them, and
    // onStop undoes each one. The player is bound with a START intent and BIND_AUTO_CREATE, which
    // creates the service if it is not running.
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarting)) {
      this.serviceStarting = true;
      Intent localIntent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound too; its connection selects this screen's caches.
    if (!this.cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      // The receivers are registered with LocalBroadcastManager, so only broadcasts sent within
      // this process reach them.
      IntentFilter intentFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.dorvano.the.nature.healing.Radio125402.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls right away in case the player is already bound from an earlier start.
    updatePlaybackUi();
  }

  private void updatePlaybackUi() {
    // Acts only when the player holds this screen's list. The title is set only when
    // trackTitleView is null, as after playTrackAt or onStop, so a shown title is not overwritten
    // on every call. A playing track starts the per-second progress updates.
    if (this.audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent localIntent = new Intent(
        "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.SAVE", null,
        this, Radio125402_PlaylistManager.class);
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
        "Radio125402_playlist.json");
    // The list is handed over through setCurrentPlaylist before the save request starts; the
    // intent itself carries only the file name.
    Radio125402_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saving happens for expandable lists only and is skipped while the manager is still saving or
    // expanding. The sync task is cancelled before the cache service is unbound, since it reads
    // that service on its worker thread.
    if (this.playlistExpandable) {
      if (!Radio125402_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }

    // This unbinds from the player.
    if (this.serviceBound) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }

    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // View references are dropped so they are looked up again after a restart; clearing
    // trackTitleView also lets updatePlaybackUi rewrite the title.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch color; the control panel keeps its background and only the text color is
    // applied.
    if (color != -1) {
      this.swatchColor = color;
      LinearLayout originalPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (originalPanel != null) originalPanel.setBackgroundColor(this.swatchColor);
    }

    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode,
      String toastMessage) {
    // Applies the mode to the player, to this screen's list and to the REPEAT_MODE preference; the
    // toast appears only for a non-empty message.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(RepeatModePreferenceKey,
            repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // Updates both this screen's list and the list the player holds, which can be different
    // objects, then stores the mode under PLAYLIST_MODE.
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist audioServiceList = null;
    if (this.audioService != null) {
      audioServiceList = this.audioService.getPlaylist();
    }
    if (audioServiceList != null) {
      audioServiceList.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void showToast(String message) {
    // One Toast is created and reused, so quick successive toggles update the text of that same
    // toast.
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  static final String RepeatModePreferenceKey = "REPEAT_MODE";

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity",
        Context.MODE_PRIVATE);
  }

  private void expandPlaylist() {
    // A playlist is built from an expander with the same folder, modes and id as in onCreate, but
    // without adding the resource tracks, and is stored as the manager's current list before the
    // request is sent. The manager gets the resource array ids for files, titles, descriptions and
    // types plus a save-after-expanding flag, and the refresh action shows progress until
    // PLAYLIST_EXPANDED or an expand error arrives.
    Intent localIntent =
        new Intent(
            "com.dorvano.the.nature.healing.Radio125402.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio125402_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    String folderName = "Radio125402/radio_playlist_505860_260045_125402";
    expander.folder = folderName;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio125402_PlaylistManager.setCurrentPlaylist(expander.build());
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio125402_track_files);
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio125402_track_titles);
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio125402_track_descriptions);
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio125402_track_types);
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME",
        "Radio125402_playlist.json");
    localIntent.putExtra(
        "com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  private void refreshPlaylistView() {
    // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    // row saved by savePlaybackState. Autoplay fires only when the player is stopped, or paused on
    // another list: with autoPlayTrack 3 and a stopped player, playTrackAt(3) runs, and
    // autoPlayTrack goes back to -1 even when the condition fails and nothing plays.
    if (this.recyclerView == null) {
      return;
    }

    if (this.recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio125402));
    } else {
      PlaylistAdapter playlistAdapter =
          (PlaylistAdapter) this.recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(this.playlist);
      }
    }

    SharedPreferences sharedPrefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
    int scrollIndex = 0;

    if (sharedPrefs != null) {
      scrollIndex = sharedPrefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(scrollIndex);
      }
    }
    if (playlist == null || audioService == null) {
      return;
    }
    boolean playlistMatches = false;
    if (autoPlayTrack >= 0) {
      playlistMatches = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (!autoPlayFirst) {
      return;
    } else {
      playlistMatches = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
        playTrackAt(0);
      }
    }
    autoPlayFirst = false;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Precedence: this screen's list, then the player, then SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private boolean isPlaylistPlaying() {
    // True whenever the player holds this screen's list, whether it is playing, paused or stopped.
    return this.audioService != null && this.playlist != null
        && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  private void startRefreshAnimation() {
    // With a menu item the progress view is expanded at once; without one, progressWhenReady
    // records the request for onCreateOptionsMenu.
    boolean mainActionReady = true;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      mainActionReady = false;
    }
    this.progressWhenReady = mainActionReady;
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  private void fillStreamInfo(AudioItem item, ShoutcastInfo info) {
    // With stream info, the title gains the station name after two line breaks and the extra
    // section lists online status, current and unique listeners, peak listeners, maximum listeners
    // and bitrate, one per line. The info type's empty() instance is compared by reference as the
    // no-info marker. Artist, album and year are cleared in every case and the description comes
    // from the item.
    String shoutcast;
    if (info != null && info != ShoutcastInfo.empty()) {
      String br = System.getProperty("line.separator");
      if (info.getName().length() > 0) {
        this.trackInfoTitle = item.title + br + br + info.getName();
      } else {
        this.trackInfoTitle = item.title;
      }
      shoutcast = new StringBuilder()
          .append(getString(info.online != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline)).append(br)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(br)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(br)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(br)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  // The track info steps that the helper classes share with showTrackInfo: the lookup state is
  // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
  // afresh.
  static void clearPendingTrackInfo(Radio125402 radio) {
    radio.infoTask = null;
    radio.pendingTrack = null;
  }

  static void resetTrackInfoScroll(Radio125402 radio) {
    radio.trackInfoScrollY = 0;
  }

  static void removeTrackInfoDialog(Radio125402 radio) {
    radio.removeDialog(2);
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Callable from a lookup callback: the lookup state is cleared at once, and the dialog switch
    // is posted to the main thread, where the progress dialog is removed, the info fields filled,
    // the scroll reset and dialog 2 shown, which runs onPrepareDialog to fill its views.
    this.infoTask = null;
    this.pendingTrack = null;
    if (this.uiHandler != null) {
      this.uiHandler.post(new Runnable() {
        @Override
        public void run() {
          Radio125402.this.removeDialog(3);
          Radio125402.this.fillStreamInfo(item, info);
          Radio125402.this.trackInfoScrollY = 0;
          Radio125402.this.showingTrackInfo = true;
          Radio125402.this.showDialog(2);
          Radio125402.this.differsFromLast(item.uri);
        }
      });
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime check for changing system settings, so true is returned.
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

}

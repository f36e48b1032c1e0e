/*
 * Shows a playlist of audio tracks in a scrolling list with play, pause and stop controls, driving
 * playback through a bound AudioService and caching through a bound AudioCacheService. The list is
 * either built at once from resource arrays or loaded or expanded by a separate playlist manager
 * service that answers with local broadcasts; the playlist object itself travels through that
 * manager's static holder, not inside intents. onStart binds both services and registers the three
 * receivers, and onStop undoes all of it and saves an expandable list, so the two must stay
 * paired. The shared fields playlist and audioService meet in onServiceConnected and
 * refreshPlaylistView, either of which may run first, so both consume a pending auto-play or
 * resume request. Context-menu rows carry the action in the group id and the row in the item id,
 * and ringtone actions pass write-settings and storage permission steps before a separate service
 * applies them.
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
 * Implements the view click listener for the control buttons and the adapter's item-click and
 * context-menu callbacks, so taps on rows and on buttons both come back into this activity's
 * methods.
 */
public class Radio125201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabledByDefault = true;
   /**
    * Static, so one checker is shared by every instance; isParentReachable asks it whether the
    * "material" parent can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private PlaylistLoader playerSession;

   private AudioServiceReceiver audioServiceReceiver;
   private LocalBroadcastManager localBroadcastManager;

   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;

   private Playlist playlist;

   private AudioService audioService;
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder is cast to ServiceBinder and the service is taken from its serviceRef; the
         // null checks further down and in updatePlaybackUi allow that reference to yield null.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         // If the service is already paused on this activity's playlist, the elapsed-time text
         // starts blinking, just as a Paused broadcast would make it.
         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
               blinkTimer.start();
         }

         // The service's list is adopted in two cases only: when it has no list or an empty one,
         // this activity's list is handed over; when it holds the same list, the activity switches
         // to the service's instance so both share one current index and state. A service playing
         // a different list is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }
            else if (playlist.isSameAs(servicePlaylist)) {
               playlist = servicePlaylist;

               audioService.playerType = 3;
               audioService.setAutoStart(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }

            // An explicit AutoPlayTrack request wins over a pending resume, and both are cleared
            // here so refreshPlaylistView does not replay the same request later.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               resumePending = false;
            }
            else if (resumePending) {
               playTrack(0);
               resumePending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
         // null.
         serviceBound = false;
      }
   };

   private AudioCacheService audioCacheService;
   private boolean audioCacheBound;
   /**
    * The running cache reconciliation; a new one is started each time a playlist loads or expands
    * or the cache service connects, and onStop cancels it.
    */
   private CacheSyncTask cacheTask;

   /**
    * Each tick flips the elapsed-time view between visible and invisible, with timeTextVisible
    * holding what the next tick applies. The timer is started on Paused and stopped, with the view
    * forced visible, on Preparing, Stopped and Playing.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
      @Override
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
            timeTextVisible = !timeTextVisible;
         }
      }
   });

   /**
    * Polls the service position and reposts itself every 1000 ms only while the service reports
    * playing, so the loop ends by itself on pause or stop. A position of -1 shows as 0:00. The
    * repost goes through the seek bar when it exists, otherwise through the time view.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            int position;

            if (seekBar != null) {
               position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               position = audioService.getPosition();
               if (position != -1)
                  setCurrentTimeText(TimeFormatter.format(position));
               else
                  setCurrentTimeText("0:00");

               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };
   /**
    * Last text passed to setTrackTitle; it is saved in the instance state and the Stopped handling
    * compares it with the no-track string.
    */
   private String statusText;
   private boolean refreshSpinning;
   /**
    * True for an expandable source; onCreateOptionsMenu keeps the refresh item only while it is
    * set.
    */
   private boolean refreshNeeded;
   /**
    * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio125201_activity_title);
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
    * player state name and current index when a playlist exists. refreshPlaylistView reads
    * listIndex back to restore the scroll position.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstIndex == RecyclerView.NO_POSITION)
            firstIndex = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstIndex);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are stored before onPause or the
               // refresh handler goes on.
               editor.commit();
            }
         }
      }
   }

   /**
    * Maps a RingtoneManager type to its display string for the error toasts; any other value
    * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int typeStringResId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            typeStringResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeStringResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            typeStringResId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);

      }

      return getString(typeStringResId);
   }

   /**
    * -1 means not yet set; onCreate fills it once, and it is passed to AppInfo.getAppName for the
    * share fallback text.
    */
   private int accentColor = -1;
   /**
    * Starting value only; applyToolbarTheme overwrites it when the theme or the toolbar swatch
    * supplies a colour.
    */
   private int textColor = -536870913;
   private int iconColor = -536870913;

   /**
    * With -1 the text colour comes from the toolbar theme attribute when the theme defines one,
    * otherwise the previous textColor stays; any other value is used directly. The icon colour is
    * then the theme's accent derived from that text colour, and the play, pause and stop icons and
    * the title and time text are recoloured.
    */
   private void applyToolbarTheme(int newToolbarColor) {
      int contextThemeId;
      TextView textView;
      ImageView imageView;
      Context toolbarContext;

      if (newToolbarColor == -1) {
         contextThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (contextThemeId != 0) {
            toolbarContext = ThemeUtils.loadThemeContext(this, contextThemeId);
            newToolbarColor = ThemeUtils.getTextColor(toolbarContext);
            textColor = newToolbarColor;
         }
      }
      else {
         textColor = newToolbarColor;
      }

      iconColor = textColor;
      // The theme attribute is resolved again because the -1 branch above does not run when a
      // colour was passed in.
      contextThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (contextThemeId != 0) {
         toolbarContext = ThemeUtils.loadThemeContext(this, contextThemeId);
         iconColor = ThemeUtils.getAccentColor(toolbarContext, textColor);
      }

      // SRC_IN paints the tint colour only where the icon has pixels, keeping its shape and alpha.
      imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(textColor);

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(textColor);

      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null)
         imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Before API 23 there is no runtime WRITE_SETTINGS grant, so it counts as granted; from 23 on
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager;
      boolean hasTelephony;

      telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // An absent TelephonyManager counts as having telephony, so only a device that reports
      // PHONE_TYPE_NONE is phoneless; that hides the ringtone menu entry and blocks setting a
      // ringtone.
      hasTelephony = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

      return hasTelephony;
   }

   /**
    * The view is looked up lazily and cached; when the layout has no time view the call does
    * nothing.
    */
   private void setCurrentTimeText(String positionString) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }

      if (timeCurrentView != null) {
         timeCurrentView.setText(positionString);
      }
   }

   /**
    * statusText is updated even when no title view exists, so the saved state and the Stopped
    * check always see the latest text.
    */
   private void setTrackTitle(String trackTitle) {
      statusText = trackTitle;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
         trackTitleView.setText(trackTitle);
   }

   /**
    * Moves the playlist's current index, then acts only if the adapter yields an item at that
    * index and the service is connected: the service gets this playlist and a play intent with the
    * track index. Without a binding the bind is requested and onServiceConnected refreshes the UI;
    * otherwise the UI is refreshed at once.
    */
   private void playTrack(int trackIndex) {
      AudioItem audioItem;
      PlaylistAdapter adapter;

      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item is taken from the adapter rather than the playlist, so an index the adapter
      // cannot resolve starts nothing.
      audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         // The intent targets the service's own class with its play action, so startService
         // delivers TRACK_INDEX through onStartCommand.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);

         startService(intent);

         // Dropping the cached title view makes updatePlaybackUi fetch the service's now-playing
         // text again, since it sets the title only when no view is cached.
         trackTitleView = null;
         // serviceStartRequested stops onStart from issuing a second bind while this one is
         // pending.
         if (!serviceBound) {
            serviceStartRequested = true;

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Returns at once unless the service holds this activity's playlist. With a track loaded it
    * sets the title when no title view is cached, shows the position (0:00 for -1) and, while
    * playing, schedules progressUpdater one second out; the play and pause buttons are then
    * switched to match.
    */
   private void updatePlaybackUi() {
      int currentPosition;

      if (audioService == null || !isPlayingPlaylist()) {
         return;
      }

      if (audioService.hasTrack()) {
         if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
         }

         currentPosition = audioService.getPosition();
         setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

         if (audioService.isPlaying()) {
            if (timeCurrentView != null) {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
      }
      else {
         setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * Exactly one of play and pause is visible: pause only when playing and the service is on this
    * playlist. For example playing=true while the service plays another list still shows play.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPauseButton;

      showPauseButton = playing && isPlayingPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null) {
         if (showPauseButton)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null) {
         if (showPauseButton)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True when the service holds a list that isSameAs this one, whether or not audio is actually
    * playing; the broadcast receiver and the playback UI refreshes are gated on it.
    */
   private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * When the refresh item exists its action view is expanded at once and refreshSpinning is
    * cleared; before the menu is built refreshSpinning is set instead, and onCreateOptionsMenu
    * applies it once the item is found.
    */
   private void updateRefreshMenuItem() {
      boolean spinning;

      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         spinning = false;
      }
      else {
         spinning = true;
      }
      refreshSpinning = spinning;
   }

   /**
    * Collapses the refresh action view if the item exists and clears the flag in either case, so a
    * later menu rebuild does not start spinning again.
    */
   private void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Creates the adapter on first use with this activity as its listeners, or hands the new
    * playlist to the existing one, restores the scroll position saved as listIndex, then, once
    * both playlist and service exist, consumes a pending auto-play or resume request.
    */
   private void refreshPlaylistView() {
      SharedPreferences prefs;
      int trackIndex;

      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio125201));
      }
      else {
         PlaylistAdapter playlistAdapter;

         playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
         if (playlistAdapter != null)
            playlistAdapter.setPlaylist(playlist);
      }

      prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // listIndex is the first fully visible row written by savePlaybackState; 0 is used when
         // nothing was saved.
         trackIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(trackIndex);
      }

      if (playlist != null && audioService != null) {
         boolean isPlayingPlaylist;
         // Auto-play starts only when the service is stopped or is paused on another list, so a
         // service that is playing, or paused on this list, keeps going. The request is cleared
         // either way.
         if (autoPlayTrack >= 0) {
            isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // The && binds tighter than ||, so this reads: stopped, or (paused and not on this
            // list).
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else {
            // With no resume pending there is nothing to start, and resumePending is already
            // false, so returning early skips nothing.
            if (!resumePending)
               return;

            isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Same test as for auto-play; a resume starts from the first track.
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
               playTrack(0);
            }
         }

         resumePending = false;
      }
   }

   /**
    * The playlist object goes through the manager's static holder while the intent carries only
    * the action and the file name, so setCurrentPlaylist is called before the service is started.
    */
   private void savePlaylist() {
      Intent intent;

      intent = new Intent("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.action.SAVE", null, this, Radio125201_PlaylistManager.class);
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125201_playlist.json");

      Radio125201_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the manager to load the saved JSON file, passing the age limit in milliseconds; the
    * answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
    * latter leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMsecs) {
      Intent intent;

      intent = new Intent("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.action.LOAD", null, this, Radio125201_PlaylistManager.class);
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125201_playlist.json");
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
      startService(intent);
   }

   /**
    * Lower-casing the literal gives "radio_event".
    */
   private static String buildEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Builds an empty playlist template and places it in the manager's static holder, then sends
    * the EXPAND action with the resource ids of track files, titles, descriptions and types and
    * asks for the result to be saved. The answer is PLAYLIST_EXPANDED or ERROR; the refresh
    * spinner runs until one of them arrives.
    */
   private void expandPlaylist() {
      Intent intent;
      Playlist.PlaylistExpander builder;

      intent = new Intent("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125201_PlaylistManager.class);

      // The template uses the same folder, automatic expand mode, repeat OFF and class-name id as
      // the list built in onCreate, and keeps the current shuffle mode.
      builder = new Playlist.PlaylistExpander(this);
      builder.folder = "Radio125201/radio_playlist_505860_260045_125201";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = getClass().getName();
      Radio125201_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125201_track_files);
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125201_track_titles);
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125201_track_descriptions);
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125201_track_types);
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125201_playlist.json");
      intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      updateRefreshMenuItem();
   }

   /**
    * A preferences file named after AudioActivity, not after this class, holds the saved shuffle
    * and repeat choices.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The playlist's mode, else the service's, else SEQUENTIAL. The PLAYLIST_MODE value saved by
    * setPlaylistMode is not read back here.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {
         if (playlist != null)
            return playlist.shuffleMode;
         if (audioService != null)
            return audioService.getShuffleMode();
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Sets the mode on this activity's playlist and, separately, on the service's list, which may
    * be a different object; then saves the mode name under PLAYLIST_MODE. The toast appears only
    * for a non-empty message, so the menu items, which pass null, change the mode silently.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
      Playlist servicePlaylist;
      SharedPreferences prefs;

      if (playlist != null)
         playlist.shuffleMode = shuffleMode;

      // No service means no service list to update.
      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      else
         servicePlaylist = null;

      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = shuffleMode;

      prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * The service gets the new repeat mode through its own setter rather than through its playlist
    * field; the mode name is then saved under REPEAT_MODE and a non-empty message is shown.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      SharedPreferences prefs;

      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   // keeps the service's playlist in step with a freshly loaded or expanded one
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Acts only with a connected service. If the service holds no list, the new one is installed
      // directly. If it holds one that neither matches the current list nor isSameAs the new one,
      // nothing changes. Otherwise the new list's index may be aligned, the player state is copied
      // and the new list is installed.
      if (audioService != null && newPlaylist != null) {
         Playlist playerList;

         playerList = audioService.getPlaylist();
         if (playerList != null) {
            int targetIndex;

            // Playlist.prepare() is static and runs before the comparison.
            Playlist.prepare();

            // Alignment happens only when the service's list no longer matches this activity's
            // current list but is the same list as the newly loaded one.
            if (!playerList.matches(playlist)) {
               if (!playerList.isSameAs(newPlaylist))
                  return;

               // The service list's own index is kept while its item equals what the service is
               // actually playing; otherwise the current item is searched in the new list, first
               // as an item and then by URI. Example: service index 4 no longer matching, current
               // item found at 6 in the new list, so the new list's index becomes 6.
               targetIndex = playerList.getCurrentIndex();
               if (targetIndex == -1 ||
                   ! AudioItem.areSame(playerList.getItem(targetIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem;

                  currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     targetIndex = newPlaylist.indexOf(currentItem);
                     if (targetIndex == -1) {
                        targetIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     targetIndex = -1;
                  }
               }

               // A lookup result of -1 fails isValidIndex, leaving the new list's index as it was.
               if (newPlaylist.isValidIndex(targetIndex)) {
                  newPlaylist.setCurrentIndex(targetIndex);
               }
            }

            // Copying the state lets the new list report the same player state as the service's
            // list it replaces.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private LocalBroadcastManager getLocalBroadcastManager() {
      return localBroadcastManager;
   }

   private int toolbarColor;

   /**
    * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
    * non-null string counts as changed. onPrepareDialog uses it to choose between an online stream
    * lookup and showing the info without Shoutcast details.
    */
   private boolean hasChangedHtml(String html) {
      return html != null && ! html.equals(lastBadHtml);
   }

   /**
    * Called from a track-info task; the dialog work is posted to the UI thread. The waiting dialog
    * (3) is removed before the info dialog (2) is shown.
    */
   // The track info steps that the helper classes share with showStreamTrackInfo: the lookup state
   // is cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
   // afresh.
   static void clearPendingTrackInfo(Radio125201 radio) {
      radio.trackInfoTask = null;
      radio.trackInfoItem = null;
   }

   static void resetTrackInfoScroll(Radio125201 radio) {
      radio.trackInfoScrollY = 0;
   }

   static void removeTrackInfoDialog(Radio125201 radio) {
      radio.removeDialog(2);
   }

   /**
    * Clears the lookup state at once, then on the UI thread fills the track info fields and shows
    * dialog 2. Artist, album and year are blanked, so onPrepareDialog hides those sections for a
    * stream.
    */
   void showStreamTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (uiHandler != null)
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               String shoutcastInfo = "";

               removeDialog(3);

               // Compared by reference with the object empty() returns; for any other info the
               // station name is appended after two line separators, so title "Rain" and station
               // "Night" give "Rain", an empty line, then "Night".
               if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                  String separator;
                  separator = System.getProperty("line.separator");

                  // add station name
                  if (shoutcast.getName().length() > 0)
                     trackInfoTitle = item.title + separator + separator + shoutcast.getName();
                  else
                     trackInfoTitle = item.title;

                  // The Shoutcast text lists online or offline status, current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  shoutcastInfo = getString(shoutcast.online != 0 ?
                     R.string.metadata_status_online :
                     R.string.metadata_status_offline);
                  shoutcastInfo += separator;
                  shoutcastInfo += getString(R.string.metadata_current_listeners,
                     shoutcast.currentListeners, shoutcast.uniqueListeners);
                  shoutcastInfo += separator;
                  shoutcastInfo += getString(R.string.metadata_peak_listeners,
                     shoutcast.peakListeners);
                  shoutcastInfo += separator;
                  shoutcastInfo += getString(R.string.metadata_max_listeners,
                     shoutcast.maxListeners);
                  shoutcastInfo += separator;
                  shoutcastInfo += getString(R.string.metadata_bitrate,
                     shoutcast.bitrate);
               }
               else
                  trackInfoTitle = item.title;

               // An empty Shoutcast string makes onPrepareDialog hide that section.
               trackInfoShoutcast = shoutcastInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               hasChangedHtml(item.uri);
            }
         });
   }

   private boolean pauseEnabled = true;
   /**
    * When set, the first track starts as soon as both the playlist and the service are available;
    * onCreate clears it and each consumer clears it after use.
    */
   private boolean resumePending;

   /**
    * One Toast is reused by showToast so a new message replaces the one on screen rather than
    * queueing behind it.
    */
   private Toast toast = null;
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Null whenever the refresh item is not in the menu; the spinner helpers check it before
    * touching the action view.
    */
   private MenuItem refreshMenuItem;

   /**
    * Selects the shared audio_cache.dat first, then merges this screen's own cache file, and only
    * after that starts the reconciliation task.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         audioCacheBound = true;

         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeCache("Radio125201_cache.dat");
         // The cache entries are then checked against the files and the player.
         cacheTask = new CacheSyncTask();
         cacheTask.owner = Radio125201.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         audioCacheBound = false;
         playerSession = null;
      }
   };

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * -1 in both fields means no request is pending; the code is the action group 1 to 3 and
    * pendingRequestType holds the row position passed in as positionId.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestType = -1;

   /**
    * Remembers the action and row, then asks the user to open the system write-settings screen for
    * this package. OK starts it with request code 50, which onActivityResult uses to continue;
    * cancel, back or any other button clears the pending pair.
    */
   private void requestWriteSettingsAccess(final int requestCode, final int positionId) {
      DialogInterface.OnClickListener clickListener;

      pendingRequestCode = requestCode;
      pendingRequestType = positionId;

      clickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            Intent intent;

            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));

                  // Request code 50 is the value onActivityResult matches on return from the
                  // settings screen.
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  // intentional fall-through
               default:
                  pendingRequestCode = -1;
                  pendingRequestType = -1;
                  break;
            }
         }
      };

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingRequestType = -1;
            }
         });
   }

   /**
    * After the settings screen, the flow continues to the storage permission step if the grant now
    * holds and a request is still pending; without the grant the pending pair is dropped. The
    * superclass is called for every request code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50: // returning from the write-settings screen
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingRequestType != -1) {
                  requestRingtoneAccess(pendingRequestCode, pendingRequestType);
               }

            }
            else {
               pendingRequestCode = -1;
               pendingRequestType = -1;
            }
            break;
         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Routes control buttons by view id. Play hands the service this playlist and plays from the
    * playlist's current index; pause and stop only send the service's actions. Prev and next go
    * through the service when it is on this list; otherwise they only move this list's current
    * index and redraw the rows, without starting playback.
    */
   @Override
   public void onClick(View v) {
      int id;

      if (v == null)
         return;

      id = v.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // The index extra is the playlist's current index, or 0 when there is no playlist.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

            startService(intent);

            buildEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            // With another list playing, only this list's position moves, so the playing audio is
            // not disturbed.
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
      else if (id == R.id.next) {
         if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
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
      else if (id == R.id.indicator_shuffle) {
         // Any mode other than SEQUENTIAL counts as shuffling, so the toggle turns it off.
         Playlist.ShuffleMode shuffleMode = getPlaylistMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // A null playlist or repeat mode counts as OFF, so repeated taps cycle OFF, ONE_TRACK,
         // ALL_TRACKS and back to OFF, each with its own toast.
         Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AudioItem audioItem;
      Intent intent;
      PendingIntent downloadSuccessIntent;

      // For list rows the item id carries the row position and the group id carries the action, as
      // set up in onCreateItemContextMenu.
      int positionId = item.getItemId();
      if (positionId == -1)
         return super.onContextItemSelected(item);

      // Groups 1 to 3 go through the write-settings grant on API 23 and later, then the storage
      // permission, and end in setRingtoneFromItem. When the action is not allowed the selection
      // is still consumed.
      switch (item.getGroupId()) {
         case 1: // set ringtone
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  requestRingtoneAccess(1, positionId);
               }
               else {
                  requestWriteSettingsAccess(1, positionId);
               }
            }
            return true;

         case 2: // set notification
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  requestRingtoneAccess(2, positionId);
               }
               else {
                  requestWriteSettingsAccess(2, positionId);
               }
            }
            return true;

         case 3: // set alarm
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  requestRingtoneAccess(3, positionId);
               }
               else {
                  requestWriteSettingsAccess(3, positionId);
               }
            }
            return true;

         // Shares the text built by describeItem as plain text; the app-name fallback applies only
         // when that text is empty, and an unresolvable row or absent playlist shows an error
         // toast instead.
         case 4: // share
            if (shareAllowed) {
               intent = null;

               if (playlist != null) {
                  audioItem = playlist.getItem(positionId);
                  if (audioItem != null) {
                     String shareText;

                     shareText = describeItem(audioItem);
                     if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            return true;

         // Stores the row's item and shows waiting dialog 3; onPrepareDialog then starts the
         // lookup for that item.
         case 6: // track info
            if (playlist != null) {
               audioItem = playlist.getItem(positionId);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  trackInfoItem = audioItem;
                  showDialog(3);
               }
            }
            return true;

         // Download then play, for a downloadable non-live item only: a PendingIntent that plays
         // this row is handed to the cache service, directly when bound and through a DOWNLOAD
         // intent otherwise, to fire after the download. It also carries the playlist id, the
         // manager's action prefix, the title and a second PendingIntent that reloads the saved
         // playlist file.
         case 11:
            if (playlist != null) {
               audioItem = playlist.getItem(positionId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  int requestId;
                  String title;

                  // PendingIntents are told apart by request code and intent filter, not by
                  // extras, so each gets a fresh code from IdGenerator and an earlier one with the
                  // same action is not replaced.
                  requestId = IdGenerator.next();

                  Playlist localPlaylist = playlist;
                  title = audioItem.title;

                  intent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", positionId);
                  intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

                  if (localPlaylist != null) {
                     intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", localPlaylist.id);
                  }

                  intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125201_PlaylistManager.getActionPrefix());
                  if (title != null && ! title.isEmpty()) {
                     intent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                  }

                  Intent loadIntent = Radio125201_PlaylistManager.createLoadIntent(this, "Radio125201_playlist.json");
                  intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  downloadSuccessIntent = PendingIntent.getService(this, requestId, intent, 0);
                  if (downloadSuccessIntent != null) {
                     // A bound cache service gets the download directly; otherwise the same
                     // request goes out as an intent with AUTOPLAY true.
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, downloadSuccessIntent);
                     }
                     else {
                        intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", downloadSuccessIntent);
                        startService(intent);
                     }

                     buildEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            return true;

         // Only queues the download, for a downloadable non-live item; unlike group 11 nothing
         // plays afterwards.
         case 12: // cache
            if (playlist != null) {
               audioItem = playlist.getItem(positionId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null)
                     audioCacheService.queueDownload(audioItem.uri);
                  else {
                     intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false); // only download
                     startService(intent);
                  }
               }
            }
            return true;

         case 13: // cancel download
            // Cancelling needs a bound cache service; there is no intent fallback as for download
            // and delete.
            if (playlist != null && audioCacheService != null) {
               audioItem = playlist.getItem(positionId);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            return true;

         // Both group ids start the row as playTrack does for a tap.
         case 14:
         case 15: // play in list
            playTrack(positionId);

            buildEventName();
            getActivityTitleForAnalytics();
            return true;

         case 16: // pause
            if (audioService != null && playlist != null) {
               // Pause, stop and reset act only when the service is on this list and the row is
               // its current track, so another list's playback is never touched.
               if (playlist.isSameAs(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(positionId)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            return true;

         case 17: // stop
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(positionId)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            return true;

         case 18: // reset
            if (audioService != null && playlist != null) {
               boolean shouldReset = false;

               // Reset clears the cache entry's value even when this list is not playing, as long as
               // the cache service is bound.
               if (playlist.isSameAs(audioService.getPlaylist()) &&
                   playlist.isCurrentIndex(positionId)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  // Playback stops through a direct call rather than a stop intent, and the row's
                  // cache value is reset to 0 only while the cache service is bound.
                  audioService.stopPlayback();

                  if (audioCacheService != null)
                     audioCacheService.setItemValue(playlist.getUri(positionId), 0);

                  shouldReset = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemValue(playlist.getUri(positionId), 0);

                  shouldReset = true;
               }

               // The rows are redrawn only when something was actually reset.
               if (shouldReset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;

         // A bound cache service deletes the entry directly; otherwise a DELETE intent carries the
         // URI.
         case 19: // delete from cache
            if (playlist != null) {
               audioItem = playlist.getItem(positionId);
               if (audioItem != null) {
                  if (audioCacheService != null)
                     audioCacheService.deleteCache(audioItem.uri);
                  else {
                     intent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            return true;

         default:
            return super.onContextItemSelected(item);
      }
   }

   /**
    * Inflated for dialog 2 in onCreateDialog; onSaveInstanceState reads its scroll offset from it.
    */
   private View trackInfoView;
   /**
    * Compared by hasChangedHtml and carried across recreation under the LastBad7Html key.
    */
   volatile String lastBadHtml;
   /**
    * True while dialog 2 is up; cleared by its OK button and by cancelling it, and saved so a
    * recreated activity knows the dialog was open.
    */
   boolean showingTrackInfo;
   /**
    * Non-null while a lookup is pending; saved as GettingTrackInfo so a recreated activity treats
    * the lookup as still wanted.
    */
   AudioItem trackInfoItem;
   /**
    * The trackInfo text fields are filled before dialog 2 is shown and read by onPrepareDialog,
    * where a null or empty field hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Scroll offset of the dialog's scroll view, restored after layout in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The running lookup; the waiting dialog's cancel listener and onDestroy cancel it.
    */
   TrackInfoTask trackInfoTask;

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Inflates the radio controls and wires the buttons, sets up the list, restores saved state and
    * reads the AutoPlayTrack extra, then obtains a playlist. If the manager is not busy, an
    * expandable source is loaded from its saved file and a fixed source is built at once from
    * resource arrays; if the manager is busy, its result arrives through the receiver registered
    * in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      Intent intent;
      boolean gettingTrackInfo;

      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio125201_activity_title);

      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated root keeps the id given in the radio_controls layout instead of
         // taking one from the stub.
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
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

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Tells the RecyclerView that adapter changes never alter its own size, so it can skip a
      // full relayout on updates.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
         accentColor = AppInfo.getNameId(this);
      }

      if (savedInstanceState != null) {
         // The dialog state is restored before the playlist step below because it decides the
         // maximum age of the load.
         gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = gettingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A restored lookup item counts as a pending track info request even when the dialog
         // itself was not showing.
         if (trackInfoItem != null)
            gettingTrackInfo = true;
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
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         gettingTrackInfo = false;
      }

      intent = getIntent();
      if (intent != null) {
         // -1, the default, means no track was requested.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      resumePending = false;

      // Only when the manager is not already loading does this screen start a load or build the
      // list itself.
      if (! Radio125201_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio125201_track_types, R.array.Radio125201_track_files);
         if (playlistExpandable)
         {
            refreshNeeded = true;
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, computed in int and well inside its range
            // before being widened to long.
            long maxAgeMsecs = 1000 * 60 * 60 * 24; // 1 day
            // With the track info dialog showing or a lookup pending, the age limit drops to 0.
            if (showingTrackInfo || gettingTrackInfo) {
               maxAgeMsecs = 0;
            }
            loadPlaylist(maxAgeMsecs);
         }
         else {
            // A fixed source is built here from the resource arrays; addTracks returns the builder
            // used for the rest. In a fresh instance playlist and audioService are both null, so
            // getPlaylistMode yields SEQUENTIAL, and repeat is forced OFF.
            Playlist.PlaylistExpander builder;
            Playlist.PlaylistExpander resourceBuilder;

            builder = new Playlist.PlaylistExpander(this);
            builder.folder = "Radio125201/radio_playlist_505860_260045_125201";
            resourceBuilder = builder.addTracks(this, R.array.Radio125201_track_files, R.array.Radio125201_track_titles, R.array.Radio125201_track_descriptions, R.array.Radio125201_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         // Only a fresh start recomputes expandability while the manager is loading; after
         // recreation the saved flags are kept. The chained assignment sets refreshNeeded and
         // playlistExpandable to the same value.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio125201_track_types, R.array.Radio125201_track_files);
         }

         // reconnect to spinner
         if (Radio125201_PlaylistManager.isExpanding(this))
            updateRefreshMenuItem();
      }

      // Makes the hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies one.
      applyToolbarTheme(-1);
   }

   /**
    * Saves the lookup item, dialog flag, text fields, spinner and refresh flags and the status
    * text, under the keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is saved only while dialog 2 is showing and its view exists; otherwise
      // the key is absent and onCreate falls back to 0.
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
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction",refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Dialog 2 is the track info view with an OK button; OK and cancel both clear showingTrackInfo
    * so it is not reopened after recreation. Dialog 3 is an indeterminate progress dialog shown
    * while a lookup runs.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      ProgressDialog progress;

      switch (id) {
         case 2: // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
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
         case 3: // waiting for track info
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling acts only while a lookup task exists: the task is cancelled, the lookup
            // state cleared and the dialog removed, so the next showDialog(3) builds and prepares
            // it afresh.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });

            return progress;
      }

      return super.onCreateDialog(id);
   }

   /**
    * Runs each time a managed dialog is shown. For dialog 2 it fills the title, with a placeholder
    * when empty, and shows each of artist, album, year, Shoutcast and description together with
    * its heading and divider line only when the text is non-empty.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: // track info
            if (showingTrackInfo && trackInfoView != null) {
               View view = trackInfoView;
               TextView titleView;

               titleView = (TextView)view.findViewById(R.id.title_text);
               if (titleView != null) {
                  titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                       trackInfoTitle :
                                       getString(R.string.track_has_no_title));
               }

               View artistHeading = view.findViewById(R.id.artist_heading);
               View artistLine = view.findViewById(R.id.artist_line);
               TextView artistView = (TextView)view.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.VISIBLE);
                  if (artistView != null) {
                     artistView.setText(trackInfoArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (artistHeading != null)
                     artistHeading.setVisibility(View.GONE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.GONE);
                  if (artistView != null) {
                     artistView.setVisibility(View.GONE);
                  }
               }

               View albumHeading = view.findViewById(R.id.album_heading);
               View albumLine = view.findViewById(R.id.album_line);
               TextView albumView = (TextView)view.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.VISIBLE);
                  if (albumView != null) {
                     albumView.setText(trackInfoAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (albumHeading != null)
                     albumHeading.setVisibility(View.GONE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.GONE);
                  if (albumView != null) {
                     albumView.setVisibility(View.GONE);
                  }
               }

               View yearHeading = view.findViewById(R.id.year_heading);
               View yearLine = view.findViewById(R.id.year_line);
               TextView yearView = (TextView)view.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.VISIBLE);
                  if (yearView != null) {
                     yearView.setText(trackInfoYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (yearHeading != null)
                     yearHeading.setVisibility(View.GONE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.GONE);
                  if (yearView != null) {
                     yearView.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = view.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView)view.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.VISIBLE);
                  if (shoutcastView != null) {
                     shoutcastView.setText(trackInfoShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (shoutcastHeading != null)
                     shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.GONE);
                  if (shoutcastView != null) {
                     shoutcastView.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = view.findViewById(R.id.description_heading);
               View descriptionLine = view.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)view.findViewById(R.id.description_text);
               // Description comes last because its empty case leaves the switch early; the saved
               // scroll offset is applied only when a description is shown.
               if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                  if (descriptionHeading != null)
                     descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.GONE);
                  if (descriptionView != null) {
                     descriptionView.setVisibility(View.GONE);
                  }
                  break;
               }
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionView != null) {
                  descriptionView.setText(trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posting defers the scroll until the scroll view has laid out the new text,
                     // so the offset lands within its content.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            break;

         // Preparing the waiting dialog starts the lookup. A live stream is fetched online unless
         // its URI equals lastBadHtml, in which case its info is shown without Shoutcast details;
         // any other item is read locally. Without an item a toast runnable is posted.
         case 3: // waiting for track info
            AudioItem item = trackInfoItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  if (hasChangedHtml(item.uri))
                     fetchOnlineTrackInfo(item);
                  else
                     showStreamTrackInfo(item, ShoutcastInfo.empty());
               }
               else {
                  fetchLocalTrackInfo(item);
               }
            }
            else {
               if (uiHandler != null) {
                  uiHandler.post(new Radio125201UnableToastRunnable(this));
               }
            }
            break;
      }
   }

   /**
    * The share item is shown as an action with an icon when shareMenuShown is set and removed
    * otherwise; the refresh item is kept only while refreshNeeded is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (shareMenuShown) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         // A spin requested before the menu existed is started now that the item has been found.
         if (refreshSpinning)
            updateRefreshMenuItem();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Any item not marked handled goes to the superclass, which decides the return value. The
    * shuffle items never set handled, so they also reach it after the mode change, and the repeat
    * items are passed on when there is no playlist.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      Playlist.ShuffleMode shuffleMode;
      Intent intent;

      handled = false;

      switch (item.getItemId()) {
         case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            break;

         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               handled = true;
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               handled = true;
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               handled = true;
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            }
            break;

         // The scroll position is saved first so the list returns to it when refreshPlaylistView
         // runs for the expanded result.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            handled = true;
            buildEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.stop:
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }

            handled = true;
            break;

         // Prefers the service's now-playing text unless it is the no-track placeholder, adding
         // the URI of a remote current item; without a loaded track it describes this list's
         // current item, and an empty result falls back to the app name.
         case R.id.share:
            {
               Intent send;
               String shareText;

               shareText = "";
               if (audioService != null && audioService.hasTrack()) {
                  String value;

                  value = audioService.getNowPlayingText();
                  // A placeholder now-playing text gives no share text, so the URI alone or the
                  // fallback is used.
                  if (value != null && value.length() > 0 && ! value.equals(getString(R.string.no_track))) {
                     shareText = getString(R.string.listening_to, value);
                  }

                  AudioItem audioItem;
                  audioItem = audioService.getCurrentItem();
                  if (audioItem != null && audioItem.isRemote()) {
                     if (shareText.length() > 0)
                        shareText += " ";
                     shareText += audioItem.uri;
                  }
               }
               else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  shareText = describeItem(playlist.getCurrentItem());
               }

               if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

               send = new Intent(Intent.ACTION_SEND);
               send.setType("text/plain");
               send.putExtra(Intent.EXTRA_TEXT, shareText);
               startActivity(send);

            }
            handled = true;
            break;
      }

      // Returns true whenever this method or the superclass handled the item.
      if (! handled) {
         if (! super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Codes 1 to 3 match the ringtone, notification and alarm groups; on a grant the row stored in
    * pendingRequestType gets that sound type. Other codes go to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2: // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3: // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending pair is cleared after every result, granted or not, including codes handled by
      // the superclass.
      pendingRequestCode = -1;
      pendingRequestType = -1;
   }

   /**
    * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
    * the item is not a live stream and, for a ringtone, that the device has telephony; each
    * failure shows its own toast. Otherwise SetRingtoneService is started with the item, the
    * playlist folder and the sound type.
    */
   private void setRingtoneFromItem(int position, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Intent intent;
         AudioItem item;

         if (playlist != null) {
            if (playlist.isValidIndex(position))
               item = playlist.getItem(position);
            else
               item = null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Notification and alarm sounds may be set without telephony; only the ringtone
               // needs it.
               if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               intent = new Intent(Radio125201.this, SetRingtoneService.class);
               intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Storage permission step. With WRITE_EXTERNAL_STORAGE granted the sound is set at once and the
    * pending pair cleared; otherwise the permission is requested, after an explanation dialog when
    * the platform says a rationale should be shown. The request code doubles as the action so
    * onRequestPermissionsResult can pick the sound type.
    */
   private void requestRingtoneAccess(int requestCode, int positionId) {
      pendingRequestCode = requestCode;
      pendingRequestType = positionId;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The code is read from the field when OK is pressed, so it is the action
                        // remembered when the dialog opened.
                        ActivityCompat.requestPermissions(Radio125201.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        // intentional fall-through
                     default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                  }
               }
            };
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               clickListener, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingRequestType = -1;
                  }
               });
         }
         else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else {
         // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code
         // sets nothing.
         switch (requestCode) {
            case 1:
               setRingtoneFromItem(positionId, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtoneFromItem(positionId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtoneFromItem(positionId, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingRequestType = -1;
      }
   }

   /**
    * Only for an expandable source: status EXPANDED re-expands, SAVED reloads with a one-day age
    * limit, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         PlaylistStatus status;

         AdManager.refresh();

         status = Radio125201_PlaylistManager.readStatus(this);
         // Returning here skips the SAVED check, so one restart triggers at most one of expand or
         // load.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            long maxAgeMsecs;

            maxAgeMsecs = 1000 * 60 * 60 * 24; // 1 day

            loadPlaylist(maxAgeMsecs);
         }
      }
   }

   /**
    * Binds the audio service once, binds the cache service, registers the three local receivers if
    * they are not registered, then refreshes the playback UI. onStop undoes each step, so every
    * binding and receiver added here needs its counterpart there.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      // serviceStartRequested keeps a second bind from being issued while the first is still
      // pending.
      if (! serviceBound && ! serviceStartRequested) {
         Intent intent;

         serviceStartRequested = true;

         // The intent is used only for binding, so its START action and PLAYER_TYPE extra reach
         // the service through onBind rather than onStartCommand.
         intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound too; its connection selects this screen's caches.
      if (! audioCacheBound) {
         // Its connection callback selects this screen's caches and starts the reconciliation
         // task.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
         filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
         filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
         filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Updates the title, time and buttons from a service that is already connected; with no
      // connection yet, onServiceConnected does this instead.
      updatePlaybackUi();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Saves the scroll position and playback state each time the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();

      retainingConfig = false;
   }

   /**
    * Set when a configuration change retains the non-configuration instance and cleared on the
    * next onPause.
    */
   private boolean retainingConfig;

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
    * unbinds both services and unregisters every receiver, undoing onStart step by step.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Skipping the save while one is running avoids starting a second save of the same file.
      if (playlistExpandable && ! Radio125201_PlaylistManager.isSaving(this))
         savePlaylist();

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (audioCacheBound) {
         unbindService(cacheConnection);
         audioCacheBound = false;
      }

      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStartRequested = false;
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

      // The cached views are dropped so they are looked up again on the next start.
      trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   /**
    * The lookup is cancelled and references dropped before the superclass tears the activity down.
    */
   @Override
   protected void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Adds entries with the action as group id and the row as item id, the layout
    * onContextItemSelected decodes. An invalid row gets no entries, and track info is offered only
    * when the row has an item.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int positionId) {
      AudioItem audioItem;

      if (playlist == null || ! playlist.isValidIndex(positionId))
         return;

      audioItem = playlist.getItem(positionId);

      if (audioItem != null) {
         menu.setHeaderTitle(audioItem.title);
         menu.add(6, positionId, 0, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
      if (ringtoneAllowed && hasTelephony()) {
         menu.add(1, positionId, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
         menu.add(2, positionId, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
         menu.add(3, positionId, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
         menu.add(4, positionId, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Negative indexes are ignored; any other tap plays that row.
    */
   @Override
   public void onItemClick(int index) {
      if (index < 0)
         return;

      playTrack(index);

      buildEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * A toolbar colour of -1 leaves the controls' background as it was; the text colour is passed
    * on, where -1 falls back to the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
      if (toolbarColor != -1) {
         LinearLayout controls;

         this.toolbarColor = toolbarColor;

         controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      // Called even when the toolbar colour is -1, so text and icons are always recoloured.
      applyToolbarTheme(textColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   private int rotation = -1;
   /**
    * -1 means none; set from the AutoPlayTrack extra and cleared when onServiceConnected or
    * refreshPlaylistView consumes it.
    */
   private int autoPlayTrack = -1;

   /**
    * Updates the controls from the service's local broadcasts. State changes drive the buttons,
    * blink timer, seek bar and title and then redraw the rows; position changes update the time
    * text; text changes update the title; errors show their message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action;

         action = intent.getAction();
         // Every broadcast is ignored while the service is on another list, so that list's
         // playback never changes this screen.
         if (!isPlayingPlaylist())
            return;

         if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
            String stateString;

            stateString = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
            intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws if the STATE extra is absent or names no state.
            switch (AudioService.PlaybackState.valueOf(stateString)) {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);

                  if (blinkTimer != null && timeCurrentView != null) {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  if (blinkTimer != null && timeCurrentView != null) {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  // The title is cleared on stop unless it already shows the no-track text.
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);

                  if (blinkTimer != null && timeCurrentView != null) {
                     blinkTimer.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;

               // Paused keeps the current time and makes it blink until playback resumes or stops.
               case Paused:
                  updatePlayPauseButtons(false);

                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change so their per-row state follows the player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
            int position;

            if (seekBar != null) {
               position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
               position = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText;

            nowPlayingText = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no-track string; a non-empty text arriving while the service
            // is stopped blanks the title unless it already shows the no-track string.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }

            setTrackTitle(nowPlayingText);
         }
         else if (!"com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action) &&
                  "com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches this branch; TRACK_CHANGED is received but changes nothing here.
            String errorMessage;

            errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   /**
    * Empty or null messages are ignored; otherwise the one reused Toast gets the new text and is
    * shown.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Created with no looper argument, so it posts to the thread that constructs the activity;
    * lookup callbacks use it to reach the UI thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * True from the moment a bind is requested until onStop unbinds the audio service.
    */
   private boolean serviceStartRequested = false;

   /**
    * These flags are private and never changed here, so while false the ringtone, notification and
    * alarm entries do not appear and their handlers do nothing.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuShown = true;

   /**
    * The visibility the blink timer applies on its next tick.
    */
   private boolean timeTextVisible = false;
   private boolean serviceBound = false;

   /**
    * Runs on a background thread and walks the owner's playlist, reconciling each cache entry with
    * the file system and, when the player is connected, with the player's state. It returns
    * whether any entry changed, and onPostExecute then redraws the list unless cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio125201 owner;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean updateRequired;

         updateRequired = false;

         if (owner.playlist != null && owner.audioCacheService != null) {
            boolean cacheEnabled;
            boolean allowAutoDownload;
            AudioItem currentItem;
            String url;
            AudioItem cacheableItem;
            boolean isCurrentItem;
            boolean isPlayingPlaylist;

            // The cache and auto-download settings are read once per run, before the loop.
            cacheEnabled = CacheSettings.isCacheEnabled();
            allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

            if (owner.audioService != null) {
               isPlayingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

               // For another list the comparison item is AudioItem.empty(), so no row is treated
               // as the one currently playing.
               currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
               for (int i = 0, n = owner.playlist.size(); i < n; ++i) {
                  // Checked on each item so a cancel from onStop ends the walk between rows.
                  if (isCancelled())
                     break;

                  cacheableItem = owner.playlist.getItem(i);
                  if (cacheableItem == null)
                     continue;

                  url = cacheableItem.uri;
                  isCurrentItem = cacheableItem.isSameAs(currentItem);
                  // Entries the cache service does not know are skipped in this block but can
                  // still be marked by the player step below.
                  if (owner.audioCacheService.contains(url)) {
                     CacheItem itemInfo;
                     CacheItem.CacheState itemState;

                     itemInfo = owner.audioCacheService.getItem(url);
                     // For a downloaded item the downloaded flag is cleared only when its file is gone
                     // or caching is off; a valid file leaves the flag untouched.
                     if (itemInfo.downloaded) {
                        boolean pathValid = (cacheEnabled && owner.audioCacheService != null &&
                                                itemInfo.path != null && itemInfo.path.length() > 0 &&
                                                (new File(owner.audioCacheService.getPath(itemInfo.path)).exists()));

                        if (! pathValid) {
                           owner.audioCacheService.setDownloaded(url, false);

                           updateRequired = true;
                        }
                     }
                     else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                        // An entry marked DOWNLOADED without the downloaded flag gets the flag
                        // when its file exists, or falls back to NONE when it does not.
                        boolean pathValid = (cacheEnabled && owner.audioCacheService != null &&
                                                itemInfo.path != null && itemInfo.path.length() > 0 &&
                                                (new File(owner.audioCacheService.getPath(itemInfo.path)).exists()));

                        if (pathValid)
                           owner.audioCacheService.setDownloaded(url, true);
                        else
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                        updateRequired = true;
                     }

                     // The state is read from the entry fetched before the updates above, so those
                     // updates do not affect the checks below.
                     itemState = itemInfo.state;
                     if (allowAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                        if (cacheableItem.isDownloadable() && ! cacheableItem.type.isLiveStream())
                           owner.audioCacheService.queueDownload(cacheableItem.uri);
                     }
                     else if (itemState == CacheItem.CacheState.PLAYING ||
                              itemState == CacheItem.CacheState.STREAMING) {
                        // A PLAYING or STREAMING mark left on a row that is not the current item
                        // of the list being played is reset to STOPPED.
                        if (! isPlayingPlaylist || ! isCurrentItem) {
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           updateRequired = true;
                        }
                     }
                  }

                  // The current row's state is then written from the player: STREAMING or PLAYING
                  // while playing, PAUSED while paused; a stopped player writes nothing.
                  if (isPlayingPlaylist && isCurrentItem) {
                     if (owner.audioService.isPlaying()) {
                        if (owner.audioService.isStreaming())
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                        else
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                        updateRequired = true;
                     }
                     else if (owner.audioService.isPaused()) {
                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        updateRequired = true;
                     }
                  }
               }
            }
            else {
               // without the player only the downloaded files are checked
               for (int i = 0, n = owner.playlist.size(); i < n; ++i) {
                  if (isCancelled())
                     break;

                  cacheableItem = owner.playlist.getItem(i);
                  if (cacheableItem == null)
                     continue;

                  url = cacheableItem.uri;
                  if (owner.audioCacheService.contains(url)) {
                     CacheItem itemInfo;

                     itemInfo = owner.audioCacheService.getItem(url);
                     if (itemInfo.downloaded) {
                        boolean pathValid = (cacheEnabled && owner.audioCacheService != null &&
                                                itemInfo.path != null && itemInfo.path.length() > 0 &&
                                                (new File(owner.audioCacheService.getPath(itemInfo.path)).exists()));

                        if (! pathValid) {
                           owner.audioCacheService.setDownloaded(url, false);

                           updateRequired = true;
                        }
                     }
                     else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean pathValid = (cacheEnabled && owner.audioCacheService != null &&
                                                itemInfo.path != null && itemInfo.path.length() > 0 &&
                                                (new File(owner.audioCacheService.getPath(itemInfo.path)).exists()));

                        if (pathValid)
                           owner.audioCacheService.setDownloaded(url, true);
                        else
                           owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                        updateRequired = true;
                     }
                  }
               }
            }
         }
         else if (owner.playlist != null) {
            AudioCacheService audioCacheService = owner.audioCacheService;
         }

         return new Boolean(updateRequired);
      }

      @Override
      protected void onPostExecute(Object requiresRefresh) {
         // The Boolean result triggers a redraw only when an entry changed, the task was not
         // cancelled and the list still exists.
         if (! isCancelled() && (Boolean)requiresRefresh && owner.recyclerView != null) {
            RecyclerView.Adapter adapter;

            adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action;

         action = intent.getAction();

         if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist, sync it
    * into the service, redraw and start a new cache task; LOADED also saves the list and refreshes
    * the playback UI, EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and
    * ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean sameServiceList;

            // Computed against the old list before it is replaced; a service with no list counts
            // as holding the same one.
            sameServiceList = audioService != null &&
                                 (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSameAs(playlist));
            repeatMode = Playlist.RepeatMode.OFF;
            // getPlaylistMode still reads the old playlist here, so the shuffle choice survives a
            // reload while repeat is reset to OFF.
            shuffleMode = getPlaylistMode();

            Playlist intentList;
            // The loaded list is read from the manager's static holder, not from the broadcast
            // intent.
            intentList = Radio125201_PlaylistManager.getCurrentPlaylist();
            if (intentList != null) {
               playlist = intentList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();
               // Saving right after a load writes the list back with the modes just applied.
               savePlaylist();

               // The service's list is replaced only when it held the old list or none, so
               // playback of another list is left alone.
               if (sameServiceList) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               // As in onServiceConnected, a paused service on this list makes the time text
               // blink.
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null)
                     blinkTimer.start();
               }
            }
            // Started even when no list arrived; with a null playlist the task finds nothing to
            // change.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio125201.this;
            cacheTask.execute();
         }
         else if ("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved list usable, the list is expanded from its sources instead.
            expandPlaylist();
         }
         else if ("com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean sameServiceList;

            sameServiceList = audioService != null &&
                                 (audioService.getPlaylist() == null ||
                                  audioService.getPlaylist().isSameAs(playlist));
            repeatMode = Playlist.RepeatMode.OFF;
            shuffleMode = getPlaylistMode();

            Playlist intentList;
            intentList = Radio125201_PlaylistManager.getCurrentPlaylist();
            if (intentList != null) {
               playlist = intentList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();

               if (sameServiceList) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // The spinner stops whether or not the expanded list arrived.
            hideRefreshSpinner();
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio125201.this;
            cacheTask.execute();
         }
         else if (!"com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                  "com.dorvano.the.nature.healing.Radio125201.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status;

            // Enum.valueOf throws for a status string that names no PlaylistStatus value; only
            // ERROR_EXPANDING has an effect.
            status = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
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
    * Builds "title (album, artist, year)" from the parts present, adds the URI of a remote item,
    * and wraps the result in the listening_to string. Without a title the URI alone is used.
    */
   private String describeItem(AudioItem item) {
      String shareText;

      shareText = "";

       if (item != null && item.title != null && item.title.length() > 0) {
          String album;
          String artist;
          String releaseYear;
          boolean hasInfo;
          boolean hasAlbum;
          boolean hasArtist;
          boolean hasYear;

          album = item.album;
          artist = item.artist;
          releaseYear = item.year;

          hasAlbum = album != null && album.length() > 0;
          hasArtist = artist != null && artist.length() > 0;
          hasYear = releaseYear != null && releaseYear.length() > 0;
          hasInfo = hasAlbum || hasArtist || hasYear;

          shareText = item.title;

          // The bracket lists only the parts present, comma-separated: title T with artist R and
          // year Y gives "T (R, Y)", album L alone gives "T (L)", album and year give "T (L, Y)".
          if (hasInfo) {
             shareText += " (";

             if (hasAlbum) {
                shareText += album;

                if (hasArtist) {
                   shareText += ", " + artist;
                }

                if (hasYear) {
                   shareText += ", " + releaseYear;
                }
             }
             else if (hasArtist) {
                shareText += artist;

                if (hasYear) {
                   shareText += ", " + releaseYear;
                }
             }
             else {
                shareText += releaseYear;
             }

             shareText += ")";
          }

          // A remote item also gets its URI after a space so the recipient can open the stream.
          if (item.isRemote()) {
             if (shareText.length() > 0)
                shareText += " ";
             shareText += item.uri;
          }
       }
       else if (item != null && item.uri != null && item.uri.length() > 0) {
          shareText += item.uri;
       }

       // Always wrapped, so the result is never empty even when the item has neither title nor
       // URI.
       return getString(R.string.listening_to, shareText);
   }

   /**
    * Asset items are opened inside the playlist folder and read by AssetInfoTask; other items are
    * read from their URI by FileInfoTask. Results return through Radio125201TrackInfoCallback, and
    * the task is stored so it can be cancelled.
    */
   private void fetchLocalTrackInfo(final AudioItem item) {
      trackInfoItem = item;
      Radio125201TrackInfoCallback trackInfoListener = new Radio125201TrackInfoCallback(this, item);

      if (item.isAsset()) {
         AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
         trackInfoTask = assetInfoTask;
         try {
            AssetFileDescriptor assetFD;
            String fileName;
            String folder;

            fileName = item.uri;
            // The path is folder plus "/" plus the URI, for example folder "F" and URI "a.mp3"
            // give "F/a.mp3"; with an empty folder the URI is used as the asset path directly.
            folder = playlist != null ? playlist.folder : "Radio125201/radio_playlist_505860_260045_125201";
            if (folder != null && ! "".equals(folder))
               fileName = folder + "/" + fileName;

            assetFD = getAssets().openFd(fileName);
            assetInfoTask.execute(new AssetFileDescriptor[] {assetFD});
         }
         catch (IOException e) {
            // When the asset cannot be opened, the lookup state is cleared and a runnable for the
            // item is posted to the UI thread instead of running a task.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;

            if (uiHandler != null)
               uiHandler.post(new Radio125201ShowTrackInfoRunnable(this, item));
         }
      }
      else {
         // Non-asset items are read from their URI on the task's background thread.
         FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
         trackInfoTask = fileInfoTask;
         fileInfoTask.execute(new String[] {item.uri});
      }
   }

   /**
    * Starts a StreamInfoTask on the item's URI; results return through
    * Radio125201TrackLoadListener, and the task is stored so the waiting dialog or onDestroy can
    * cancel it.
    */
   private void fetchOnlineTrackInfo(final AudioItem item) {
      trackInfoItem = item;

      Radio125201TrackLoadListener trackInfoListener = new Radio125201TrackLoadListener(this, item);
      StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);

      trackInfoTask = streamInfoTask;

      streamInfoTask.execute(new String[] {item.uri});
   }

   /**
    * OK and Cancel share one click listener that switches on the button pressed; dismissing with
    * back goes to the separate cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }
}

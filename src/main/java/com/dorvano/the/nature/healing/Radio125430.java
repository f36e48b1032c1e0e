/*
 * Drives a radio playlist screen. It gets a playlist, shows it in a RecyclerView and turns button
 * taps and menu choices into intents for a bound AudioService. Playback state comes back through
 * local broadcasts, which AudioServiceReceiver turns into title, time, seek bar and play/pause
 * updates. PlaylistManagerReceiver swaps in playlists that Radio125430_PlaylistManager loads or
 * expands, passes them to the service through syncWithServicePlaylist, and starts a
 * CacheUpdateTask that checks cache entries against disk and playback. Services are bound and
 * receivers registered in onStart and released in onStop, so audioService and audioCacheService
 * stay null until their connections fire. Context menu items share a track, show a track info
 * dialog filled by background tasks, or set a ringtone through a chain of permission steps.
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
import android.content.res.Resources;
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
 * Acts as its own click listener for the transport buttons and as both listeners passed to every
 * PlaylistAdapter that refreshPlaylistView creates, so row taps and row context menus come back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio125430 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about this
     * activity with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    // Toolbar color.
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppInfo.getNameId; the resolved value is later passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    // Broadcast receiver.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action. Every view it touches is either looked up again or
         * null-checked, because onStop drops the cached seek bar and title references and the
         * receiver can fire before they are looked up again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored. isPlaybackActive is false unless
            // the service is connected and holds a playlist that isSameAs this screen's, which
            // also covers a null audioService or playlist.
            if (!isPlaybackActive())
                return;

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent, so the sender must always
                // include a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // After a stop the seek bar is looked up again (onStop may have nulled
                        // it), progress and time go back to zero, and the blink timer is stopped
                        // with the time text forced visible, because the last blink tick may have
                        // left it hidden.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no-track string. A "no track" message therefore survives a stop, while a
                        // song title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // While a track is loading, the title takes the service's now-playing text and
                    // the pause button appears. updatePlayPauseButtons still checks that this
                    // playlist is active. Progress restarts at 0:00 because the new track has no
                    // position yet.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi refreshes the time and, while the service plays, posts
                    // progressUpdater. That runnable then re-posts itself every second for as long
                    // as playback lasts.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing only starts the blink timer. Its runnable alternates the time text
                    // between visible and invisible until a later state stops it and restores
                    // visibility.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Whatever the new state, the list is redrawn so rows can show the current track's
                // new state. This relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra, defaulting to 0, and is
                // formatted by TimeFormatter in both branches. Only the seek bar update depends on
                // whether a seek bar reference is held.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                String nowPlayingText = text;

                // An empty or missing text becomes the no-track string. Otherwise, when the
                // service is stopped and the title shows something other than no-track, the title
                // is blanked to match the Stopped branch. For example, text "Song" arriving while
                // stopped with the title "Listening to X" leaves an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");

                // An ERROR broadcast without a message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Broadcast receiver for cache events.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intentionally blank
        }
    }

    // Broadcast receiver.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Broadcast receiver.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces this
         * screen's playlist, a failed load falls back to expanding from resources, and an
         * expansion error ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we were playing the playlist, keep playing.
                boolean restart = false;
                // restart is decided before the playlist field is replaced. It is true when the
                // service has no playlist yet or holds one that isSameAs the outgoing playlist, so
                // only then is the service switched to the new one. A service playing another
                // screen's playlist is left alone, and a null audioService leaves restart false.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)))
                    restart = true;

                // Each load resets repeat to OFF. Shuffle is carried over from getShuffleMode,
                // which still reads the outgoing playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get new playlist.
                Playlist newPlaylist = Radio125430_PlaylistManager.getCurrentPlaylist();

                // We got a new playlist, so use it now.
                if (newPlaylist != null) {
                    // Switch to using new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state into the new playlist
                    // and gives it to the service when one is connected; see
                    // syncWithServicePlaylist.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded playlist is written back to the json file through the
                    // manager's SAVE action, which also makes it the manager's current playlist.
                    savePlaylistFile();

                    if (restart) {
                        // restart can only be true when audioService was non-null while restart
                        // was computed a few steps earlier, so these calls assume the service is
                        // still set.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this playlist, the blink timer is started
                    // again so the paused time keeps blinking after the swap.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                // A new CacheUpdateTask reconciles cache entries with the new playlist. The field
                // keeps only the most recent task, which is the one onStop cancels.
                cacheTask = new CacheUpdateTask();
                // activity must be assigned before execute, because doInBackground reads the
                // activity's playlist and services right away.
                cacheTask.activity = Radio125430.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the track resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the loaded branch with three differences. It does not save, because
                // expandPlaylist already asked the manager to save after expanding. It does not
                // touch the blink timer. It ends the refresh animation that expandPlaylist
                // started.
                boolean restart = false;

                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)))
                    restart = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = null;

                newPlaylist = Radio125430_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                cacheTask = new CacheUpdateTask();
                cacheTask.activity = Radio125430.this;
                cacheTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown name.
                // Only ERROR_EXPANDING needs handling, since only an expansion started the refresh
                // animation.
                String statusString = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast receivers.
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null field means the receiver is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate. Receivers registered through it only get broadcasts sent through
     * LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Cached or streamed from settings.
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Carries a ringtone request across the permission dialogs and the settings screen.
     * pendingRequestCode is 1 for ringtone, 2 for notification or 3 for alarm, and
     * pendingRingtoneType holds the chosen item's playlist position. Both are -1 when nothing is
     * pending and are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // Formats track title string.
    private String formatTrackTitle(AudioItem audioItem) {
        String title = "";
        String nowPlayingText = "";

        if (audioItem != null) {
            title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artistString = audioItem.artist;
                String albumString = audioItem.album;
                String yearString = audioItem.year;
                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showYear = false;

                if (artistString != null && artistString.length() > 0)
                    showArtist = true;

                if (albumString != null && albumString.length() > 0)
                    showAlbum = true;

                if (yearString != null && yearString.length() > 0)
                    showYear = true;

                // The parentheses are added only when at least one detail exists, so a bare title
                // stays bare rather than becoming "Title ()".
                if (showArtist || showAlbum || showYear) {
                    StringBuilder s = new StringBuilder(title);
                    s.append(" (");

                    if (showArtist) {
                        s.append(artistString);

                        if (showAlbum)
                            s.append(", ").append(albumString);

                        if (showYear)
                            s.append(", ").append(yearString);
                    } else if (showAlbum) {
                        s.append(albumString);

                        if (showYear)
                            s.append(", ").append(yearString);
                    } else if (showYear) {
                        s.append(yearString);
                    }

                    s.append(')');
                    title = s.toString();
                }

                // Remote items append their uri after the title so that shared text carries the
                // stream address; local items keep the title alone.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        nowPlayingText = title + ' ' + audioItem.uri;
                    else
                        nowPlayingText = title + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String filename = audioItem.uri;

                if (filename != null && filename.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // getString substitutes nowPlayingText into listening_to, so a null item or one with no
        // title and no uri still returns that format with an empty argument.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    // Requests storage permission before setting a ringtone.
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't been granted yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button.
                                        ActivityCompat.requestPermissions(Radio125430.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User cancelled the dialog or chose No button.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            int ringtoneType = -1;

            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(position, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(position, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(position, ringtoneType);
                    break;
            }

            // The service was started synchronously, so no callback will need the stored request
            // and it is cleared at once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    // Reloads playlist from local cache.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.action.LOAD", null, this,
                Radio125430_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125430_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Shows track info dialog.
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. It is saved in onSaveInstanceState and restored in
     * onCreate so a recreated dialog shows the same content. trackInfoScrollY is the description's
     * scroll offset.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu, cleared when
     * showTrackInfo runs or the lookup fails, and saved as GettingTrackInfo so onCreate knows a
     * lookup was in flight.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a write from another thread is seen by the main thread. isNewHtml
     * returns false for a uri equal to this value, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125430 radio) {
        radio.infoTask = null;
        radio.pendingInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio125430 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125430 radio) {
        radio.removeDialog(TRACK_INFO_DLG_ID);
    }

    /**
     * Receives finished lookups from the info task listeners. All dialog work is posted to
     * handler, which belongs to the main thread, so this method may be called from any thread.
     * Clearing infoTask and pendingInfoItem first marks the lookup as finished, so a later save no
     * longer records it as in flight.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog shown while fetching is removed before the info dialog
                    // replaces it.
                    removeDialog(PROGRESS_DLG_ID);
                    String shoutcastString = "";

                    // Stream details are built only for real metadata: any non-null info other
                    // than ShoutcastInfo.empty(), which onPrepareDialog passes when the uri is
                    // already recorded as bad.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream name follows the title after two line separators when
                        // present. For example, title "Calm" and name "Station" give "Calm", a
                        // blank line, then "Station".
                        if (info.getName().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
                        else
                            trackInfoTitle = item.title;

                        // An online value of 0 means offline; any other value is shown as online.
                        String statusText = info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastString = statusText + lineSeparator +
                                currentListenersText + lineSeparator +
                                peakListenersText + lineSeparator +
                                maxListenersText + lineSeparator + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are cleared because this path knows only title,
                    // stream details and description, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top, and showingTrackInfo must be true
                    // before showDialog, since onPrepareDialog fills the view only while that flag
                    // is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG_ID);
                    isNewHtml(item.uri);
                }
            });
    }

    // IDs for our dialogs.
    private static final int TRACK_INFO_DLG_ID = 2, PROGRESS_DLG_ID = 3;

    // Populates the track info dialog with data.
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and replaced whenever the dialog is recreated. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Ringtone or alarm or notification permission dialog callback.
    private void showPermissionDialog(String messageResId, DialogInterface.OnClickListener onYesNo,
                                      DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument. onCancel
        // covers back presses and outside touches, which never reach the click listener, so both
        // paths can clear the pending request.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, onYesNo)
                .setNegativeButton(android.R.string.cancel, onYesNo)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    // Set shuffle mode and notify user if desired.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to this screen's playlist and to the service's playlist, which may be a
        // different object, then stores its name under PLAYLIST_MODE in the named audio
        // preferences. commit writes synchronously. A null or empty toastText shows nothing.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioP = null;

        if (audioService != null)
            audioP = audioService.getPlaylist();

        if (audioP != null) {
            audioP.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Set repeat mode optionally with user notification.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service takes repeat through its own setRepeatMode rather than by having its
        // playlist written directly. This screen's playlist is updated as well and the name is
        // stored under REPEAT_MODE. Loads and expansions reset repeat to OFF regardless of the
        // stored value.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    // Toast we keep instance of so we can cancel at any time.
    private Toast toast = null;

    // Show short toast with text.
    private void showToast(String text) {
        // One Toast is reused, created on first use with empty text, so rapid toggles replace its
        // text instead of queueing separate toasts.
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // Show appropriate buttons depending on player state.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A requested playing state counts only while the service plays this playlist; if it is
        // playing another playlist, the play button shows here. Exactly one of the play and pause
        // buttons is visible after each call.
        boolean playing = isPlaying;

        if (playing) {
            playing = isPlaybackActive();
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    // Returns true if the uri differs from the last bad one.
    private boolean isNewHtml(String fromUri) {
        // A null uri counts like a known bad one, so a stream item without a uri goes straight to
        // showTrackInfo with empty info instead of starting a lookup.
        boolean newHtml = true;

        if (fromUri == null || fromUri.equals(lastBadHtml))
            newHtml = false;

        return newHtml;
    }

    // Requests write to system settings permission.
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Used when canWriteSettings is false. OK opens the system write-settings screen for this
        // package with request code 50. onActivityResult then checks again and continues with
        // requestRingtonePermission using the stored code and position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User clicked OK button.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog or chose No button.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Shows and sets current time text.
    private void setCurrentTimeText(String time) {
        // The view is looked up on first use because callers such as the receiver can run before
        // or after onCreate has cached it.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    // Apply color styling to any toolbar content, the buttons.
    private int themeColor = -536870913;
    /**
     * Both colours start at the same fixed value and keep it until applyToolbarTheme runs;
     * themeColor also keeps its previous value when no swatch and no toolbar theme are available.
     */
    private int accentColor = -536870913;

    /**
     * -1 means no palette swatch is available, so the text colour of the toolbar_theme attribute's
     * theme is used instead, or themeColor is left unchanged when that attribute is unset. The
     * result tints the play, pause and stop icons with SRC_IN, keeping their shapes, and colours
     * the title and time text. onCreate calls this with -1, and onToolbarSwatchReady calls it with
     * its toolbarTheme argument.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            // Use theme if palette color not available.
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        } else {
            themeColor = swatchColor;
        }

        // The accent defaults to the chosen colour and is replaced by the theme's accent colour,
        // computed from themeColor, when the attribute resolves.
        accentColor = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeResId), themeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(themeColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Starts service to set ringtone.
    private void startSetRingtoneService(int position, int type) {
        // Last step of the ringtone chain. It checks in order that external storage is mounted, a
        // playlist exists, the position is valid with an item, the item is not a live stream and,
        // for TYPE_RINGTONE only, that a phone radio exists. The first failed check shows a long
        // toast. On success SetRingtoneService receives the item, the playlist folder and the
        // type. type must be one of the three RingtoneManager constants, because
        // getRingtoneTypeLabel throws for anything else.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    // A live stream has no fixed audio to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio125430.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio125430.this, SetRingtoneService.class);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Radio125430.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio125430.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio125430.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio125430.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Starts playing track at specified index from playlist.
    private void playTrack(int position) {
        // Moves this playlist's index to the position, then fetches the item through the adapter
        // at the same position. With a service connected, the service gets this playlist and a
        // play intent carrying TRACK_INDEX, and it is bound if not bound yet. Without a service,
        // only the index change remains.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
            startService(intent);

            // updatePlaybackUi writes the title only while this reference is null, so nulling it
            // makes the next refresh show the new track's title, and setTrackTitleText then looks
            // the view up again.
            trackTitleView = null;
            // serviceBindRequested blocks onStart from binding a second time while this bind is
            // still waiting for onServiceConnected, which then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Sets the track title text on associated fragment or text view.
    private void setTrackTitleText(String text) {
        // statusText keeps the last title even when no view is found. It is saved in the instance
        // state and compared with the no-track string by the receiver.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Returns name of ringtone type.
    private String getRingtoneTypeLabel(int type) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    // Returns lowercase name for activity events.
    private static String getAnalyticsEventName() {
        // The lower-cased prefix plus the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Starts expanding playlist.
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the manager's EXPAND action.
        // First, a playlist is built from an expander with only the folder, modes and id set, with
        // no tracks added here, and stored as the manager's current playlist. Then the four array
        // ids, the json file name and SAVE_AFTER_EXPANDING go in the intent. PLAYLIST_EXPANDED or
        // ERROR later ends the refresh animation started here.
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio125430_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125430/radio_playlist_505860_260045_125430";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same one onCreate gives a playlist built directly, so
        // playlists from either path carry the same id.
        expander.id = getClass().getName();
        Radio125430_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio125430_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio125430_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio125430_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio125430_track_types);

        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125430_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Refresh our playlist display.
    private void refreshPlaylistView() {
        // Creates the adapter on the first call, with this activity as both listeners, and later
        // swaps the playlist into it. It then scrolls to the listIndex that savePlaybackState
        // stored. With a service connected it handles autoplay: autoPlayTrack, or else a pending
        // start at track 0, plays when the service is stopped or paused on a different playlist. A
        // pause on this same playlist is left for the user to resume.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio125430));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            boolean restart = false;

            // autoPlayTrack is consumed by setting it to -1 whether or not it played, so a later
            // refresh cannot replay the launching request.
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                restart = playlist.isSameAs(p);
                boolean play = false;

                if (audioService.isStopped())
                    play = true;
                else if (audioService.isPaused()) {
                    if (!restart)
                        play = true;
                }

                if (play)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                Playlist p = audioService.getPlaylist();
                restart = playlist.isSameAs(p);
                boolean play = false;

                if (audioService.isStopped())
                    play = true;
                else if (audioService.isPaused()) {
                    if (!restart)
                        play = true;
                }

                if (play)
                    playTrack(0);
            } else {
                // This branch means autoPlayTrack is negative and startPlaybackPending is already
                // false, so returning early skips nothing.
                return;
            }

            startPlaybackPending = false;
        }
    }

    // Returns user's preference for how it handles playback and other things.
    private SharedPreferences getAudioPreferences() {
        // A named preferences file, unlike the per-activity getPreferences used for the list
        // position, so any screen opening the same name sees the same shuffle and repeat settings.
        SharedPreferences prefs = getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    // Return the shuffle mode we last set.
    private Playlist.ShuffleMode getShuffleMode() {
        // Takes this screen's playlist mode first, then the service's, and falls back to
        // SEQUENTIAL when neither a playlist nor a service exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Saves playlist and other state.
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // private preferences, where refreshPlaylistView scrolls back to it. When a playlist
        // exists, its player state name and current index are stored as well. Nothing is saved
        // before the layout manager exists. Runs in onPause and before a manual refresh.
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePos == RecyclerView.NO_POSITION)
                firstVisiblePos = 0;

            // Make sure we don't lose our place.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Updates UI to show currently playing track.
    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist. A position of -1 shows 0:00. While the
        // service plays, progressUpdater is posted to run after 1000 ms on the time view, and it
        // re-posts itself each second after that.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // Make sure track name set.
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());

                int seekPos = audioService.getPosition();

                if (seekPos != -1)
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                else
                    setCurrentTimeText("0:00");

                // If playing, start our progress update timer again.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves the playlist it holds, so this screen's playlist is made its current
     * playlist before the SAVE action starts. The file name matches the one loadPlaylist reads.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.action.SAVE", null,
                this, Radio125430_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125430_playlist.json");
        Radio125430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Preserves the audio service's current track and state in a new playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newP) {
        // Callers assign playlist to newP just before calling, so the matches test below compares
        // the service's playlist with the new one. When they do not match but isSameAs holds, the
        // service's position is carried into newP. If isSameAs fails, the method returns without
        // giving the service anything, and the service keeps its other playlist. In every other
        // case newP takes the service's state and becomes the service's playlist.
        if (audioService != null && newP != null) {
            Playlist audioP = audioService.getPlaylist();

            if (audioP != null) {
                // The playlists are prepared before they are compared.
                Playlist.prepare();

                // This code is needed to preserve pointers in currently active playlist.
                if (!audioP.matches(playlist)) {
                    if (!audioP.isSameAs(newP))
                        return;

                    int currentIndex = audioP.getCurrentIndex();

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise that item is found in newP by indexOf and then by
                    // uri. For example, index -1 with a current item whose uri sits at position 2
                    // of newP gives 2, and an index that is invalid in newP is not applied.
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioP.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newP.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newP.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newP.isValidIndex(currentIndex)) {
                        newP.setCurrentIndex(currentIndex);
                    }
                }

                newP.playerState = audioService.getState();
            }

            audioService.setPlaylist(newP);
            audioService.playerType = 3;
        }
    }

    // True if the cached file exists on disk.
    private boolean isCachedFileAvailable(String filename) {
        // False without a bound cache service or with an empty name. Otherwise it checks the path
        // the cache service maps the name to. It is called from the background task, so the disk
        // check stays off the main thread.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    // Connection to playback service.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Reads the service from the binder's serviceRef, refreshes the UI and restarts the blink
        // if paused, then reconciles playlists. A non-empty service playlist that isSameAs this
        // one replaces this screen's object. A missing or empty one receives this screen's
        // playlist. Finally a requested autoPlayTrack, or a pending start at track 0, is played.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Playlist might not be loaded in audio service yet, so we'll handle that situation.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Playlist might have changed, so compare them.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // After this assignment the screen and the service refer to the same
                        // playlist object, so an index change made on either side is visible to
                        // the other.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    // Background task that syncs cache states with the playlist.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before execute. The task reads the activity's playlist and services
         * directly from its background thread.
         */
        Radio125430 activity;

        /**
         * Walks this screen's playlist and reconciles each entry the cache service knows with the
         * files on disk and with the current playback. It returns whether anything changed so
         * onPostExecute can redraw. isCancelled is checked for each item, so the cancel from
         * onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean forceRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run. With caching disabled, every downloaded
                // entry is treated as missing and reset.
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean shouldClearQueue = CacheSettings.isAutoDownloadEnabled();

                // Update cache information for all items in playlist.
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding. Otherwise current is AudioItem.empty() and serves as the
                    // comparison target.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean checkPlayingStreaming = item.isSameAs(current);

                        // Manage state with cache service if cache service knows of this item.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Let cache service know if item has been removed and needs re-caching
                            // next time it is listened to or downloaded.
                            if (cacheItem.downloaded) {
                                boolean cacheCurrentItem = false;

                                if (cacheAllowed) {
                                    cacheCurrentItem = activity.isCachedFileAvailable(cacheItem.path);
                                }

                                if (!cacheCurrentItem) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    forceRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheCurrentItem = false;

                                if (cacheAllowed) {
                                    cacheCurrentItem = activity.isCachedFileAvailable(cacheItem.path);
                                }

                                if (cacheCurrentItem) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                forceRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Download queued items.
                            if (shouldClearQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                boolean mismatch = false;

                                if (!isPlaying) {
                                    mismatch = true;
                                } else {
                                    if (!checkPlayingStreaming)
                                        mismatch = true;
                                }

                                if (mismatch) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    forceRefresh = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING depending on how
                        // the service plays it, or PAUSED. A stopped service leaves the entry's
                        // state unchanged.
                        if (isPlaying && checkPlayingStreaming) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                forceRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                forceRefresh = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        // Manage state with cache service if cache service knows of this item.
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Let cache service know if item has been removed and needs re-caching
                            // next time it is listened to or downloaded.
                            if (cacheItem.downloaded) {
                                boolean cacheCurrentItem = false;

                                if (cacheAllowed) {
                                    cacheCurrentItem = activity.isCachedFileAvailable(cacheItem.path);
                                }

                                if (!cacheCurrentItem) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheCurrentItem = false;

                                if (cacheAllowed) {
                                    cacheCurrentItem = activity.isCachedFileAvailable(cacheItem.path);
                                }

                                if (cacheCurrentItem) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            forceRefresh = true;
                        }
                    }
                }
            }

            return new Boolean(forceRefresh);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            boolean forceRefresh = b.booleanValue();

            if (!isCancelled() && forceRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // For displaying playback progress.
    private TextView currentTimeView;
    /**
     * Phase of the blink: the runnable shows the time when true and hides it when false, then
     * flips the value.
     */
    private boolean blinkVisible = false;

    // For displaying currently playing info.
    private TextView trackTitleView;
    /**
     * The title text as last set, kept separately from the view so it can be compared and saved.
     */
    private String statusText;

    // Buttons we'll need state for.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created with the activity, so runnables posted to it run on the main thread. Track info
     * callbacks use it for dialog and toast work.
     */
    private final Handler handler = new Handler();

    // Blinks the current time text while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick alternates the time text. Code that stops the timer sets VISIBLE itself, since
        // the last tick may have hidden the text.
        @Override
        public void run() {
            if (currentTimeView == null)
                return;

            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);

            blinkVisible = !blinkVisible;
        }
    });

    // Updates seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once a second. A -1 position goes to the seek bar as it is
        // while the text shows 0:00. The runnable re-posts itself on the seek bar, or on the time
        // view when no seek bar is held, only while the service is playing, so a pause or stop
        // ends the chain.
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPos = audioService.getPosition();

                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);

                return;
            }

            int seekPos = audioService.getPosition();

            if (seekPos != -1)
                setCurrentTimeText(TimeFormatter.format(seekPos));
            else
                setCurrentTimeText("0:00");

            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    // Layout for playlist view.
    protected RecyclerView recyclerView;
    /**
     * Shared with refreshPlaylistView for restoring the scroll position and with savePlaybackState
     * for reading it.
     */
    protected LinearLayoutManager layoutManager;

    // Audio service.
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects;
     * serviceBindRequested covers the gap before the connection fires.
     */
    private boolean serviceBound = false;

    // Audio cache service.
    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection; onStart binds the cache service whenever this is false.
     */
    private boolean cacheBound = false;

    // Audio playlist loader.
    private PlaylistLoader cacheHandle;

    // Cache update task.
    private CacheUpdateTask cacheTask;

    // Current playlist.
    private Playlist playlist;
    /**
     * playlistExpandable holds Playlist.isExpandable for the track type and file arrays. It
     * decides the load path in onCreate, the reload in onRestart and the save in onStop, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable, retainingInstance;

    // Keeps track of refresh state.
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded keeps the refresh menu item. refreshInProgress records a refresh requested
     * before the menu existed, so onCreateOptionsMenu can start the animation later. Both are
     * saved across recreation.
     */
    private boolean refreshInProgress, refreshNeeded;

    // Initial display rotation.
    private int initialRotation = -1;

    /**
     * Expanding the action view shows progress on the refresh item. Before the menu exists, the
     * request is remembered in refreshInProgress instead. Once the animation really starts, the
     * flag goes back to false, and after recreation onCreate starts it again if the manager is
     * still expanding.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Action bar isn't available yet so record state and call refresh in onCreateOptionsMenu
            // When it is available.
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing ends the progress view; the flag is cleared even without a menu so a
        // remembered request is dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    // Auto play track if positive value;
    private int autoPlayTrack = -1;

    // True if user clicks track before service connected.
    private boolean startPlaybackPending;

    // Audio cache service connection.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects audio_cache.dat as the cache and calls mergeCache with this screen's cache file,
        // then starts a CacheUpdateTask so the rows reflect the files now on disk.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Radio125430_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Radio125430.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Looked up only in the Stopped branch and nulled in onStop. While it is null, progress goes
     * only to the time text.
     */
    private SeekBar seekBar;
    /**
     * Set when a bind is issued and cleared in onStop, so neither onStart nor playTrack binds
     * twice while a connection is pending.
     */
    private boolean serviceBindRequested;

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentClasses = res.getStringArray(R.array.activity_000_classes);
        return parentClasses;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The outcome is judged by canWriteSettings rather than resultCode. When permission was
        // granted and a request is pending, the chain continues at the storage permission step;
        // otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                // Settings permission not granted.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id. Play gives this playlist to the service and
        // plays from its current index, or from 0 without a playlist. Pause and stop only send the
        // service action. Previous and next go through the service while it plays this playlist;
        // otherwise they move this playlist's index locally and redraw the list.
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlaybackActive being true guarantees audioService is non-null, so the intent can
            // be built from it directly.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // getShuffleMode, and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
            Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode) {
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

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the playlist position as its item id, and onContextItemSelected
        // decodes both. The ringtone, notification and alarm flags start false, so only track info
        // and share appear unless those fields change. Ringtone also needs telephony.
        if (!(playlist != null && playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored before playTrack, which would otherwise move this
        // playlist's index to them.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position. An id of -1 is handed to the superclass.
        int menuItemId = item.getItemId();

        if (menuItemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        int position = menuItemId;

        switch (groupId) {
            // Cases 1 to 3 choose the first permission step: straight to storage permission when
            // settings may already be written, otherwise the settings screen first. The same code
            // 1, 2 or 3 travels through both steps and later selects the ringtone type.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;

            // Builds the share text with formatTrackTitle, falling back to the app name in
            // listening_to when that text is empty. A missing playlist or item shows a toast and
            // falls through to break, which still reports the item as handled.
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String title = formatTrackTitle(audioItem);

                            if (title.length() == 0)
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Only stores the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the lookup. The case returns true even without a playlist.
            case 6: // show track info dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(PROGRESS_DLG_ID);
                    }
                }

                return true;

            // Downloads the item and plays it afterwards. The PLAY intent, carrying index, player
            // type 3, playlist id, manager prefix, title and a nested PendingIntent for the
            // manager's load intent, is wrapped in a PendingIntent given to the cache service as
            // its autoplay action. Without a bound cache service the same request goes out as a
            // DOWNLOAD intent. Distinct IdGenerator request codes keep these PendingIntents from
            // matching earlier ones.
            case 11: // listen now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);

                        if (p != null)
                            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", p.id);

                        intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio125430_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);

                        Intent loadIntent = Radio125430_PlaylistManager.createLoadIntent(this,
                                "Radio125430_playlist.json");
                        intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(Radio125430.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download without autoplay, using the cache service directly or a DOWNLOAD
            // intent, and returns true whether or not anything was queued.
            case 12: // add to library
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; otherwise the case breaks and still reports
            // the item as handled.
            case 13: // remove from library
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, stop and stop-and-delete act only when the service holds this playlist and
            // the position is its current index. For other positions they do nothing and fall
            // through to the final true.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean restart = playlist.isSameAs(p) && playlist.isCurrentIndex(position);

                    if (restart) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean restart = playlist.isSameAs(p) && playlist.isCurrentIndex(position);

                    if (restart) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // setItemValue(uri, 0) is applied to the item whether or not it is current, and only
            // when the item is current is the service stopped first. The early return needs the
            // adapter redraw; otherwise the case ends in the final true.
            case 18: // stop and delete
                boolean playlistModified = false;

                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean restart = playlist.isSameAs(p) && playlist.isCurrentIndex(position);

                    if (restart) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Delete while we're stopped so player doesn't move to next item in list.
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                        }

                        playlistModified = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                            playlistModified = true;
                        }
                    }

                    if (playlistModified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Uses the bound cache service when there is one, otherwise a DELETE intent for the
            // item's uri.
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                // ContextMenuListener didn't handle menu item click so defer to activity.
                return super.onContextItemSelected(item);
        }

        // Cases that break instead of returning still report the menu item as handled.
        return true;
    }

    /**
     * Sets up the controls stub, buttons and list, and restores dialog and refresh state. It then
     * gets a playlist by one of three paths: ask the manager to load the saved json when the
     * arrays are expandable, build the playlist directly when they are not, or, when the manager
     * is already loading or expanding, wait for its broadcast. Services are bound in onStart, not
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio125430_activity_title);

        // The music_controls stub is replaced by radio_controls. NO_ID lets the inflated layout
        // keep its own id, so the buttons inside are found by their ids below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // setHasFixedSize tells the list its size does not depend on the adapter's contents, so
        // notifyDataSetChanged calls do not trigger a full relayout of the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppInfo.getNameId(Radio125430.this);

        boolean restoringTrackInfo;

        // A saved pendingInfoItem also counts as restoring track info, which makes the playlist
        // load below use a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitleText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent names a row to play once both the playlist
            // and the service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // Only when the manager is idle is a load or a direct build started here; otherwise its
        // running job will deliver the playlist by broadcast.
        if (!Radio125430_PlaylistManager.isLoadingOrExpanding(Radio125430.this)) {
            playlistExpandable = Playlist.isExpandable(Radio125430.this,
                    R.array.Radio125430_track_types,
                    R.array.Radio125430_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMillis;

                // While track info is showing or being restored, the max age passed to
                // loadPlaylist is 0 instead of one day.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // A day for now.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                } else {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable arrays become tracks right away through addTracks, so no
                // broadcast is involved and the list appears at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125430/radio_playlist_505860_260045_125430";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Radio125430_track_files,
                        R.array.Radio125430_track_titles,
                        R.array.Radio125430_track_descriptions,
                        R.array.Radio125430_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable and refresh flags, because a recreation
            // already restored them from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio125430.this,
                        R.array.Radio125430_track_types,
                        R.array.Radio125430_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The refresh animation is lost with the old menu, so it is requested again while an
            // expansion is still running.
            if (Radio125430_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Radio125430.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial rotation.
        Display display;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Styles the controls from the toolbar theme until onToolbarSwatchReady supplies a palette
        // colour.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The framework keeps each until removeDialog and calls
     * onPrepareDialog on every showDialog. Dismissing track info through OK or cancel clears
     * showingTrackInfo, so a recreated activity does not reopen it. Cancelling the progress dialog
     * cancels a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case TRACK_INFO_DLG_ID:
                final LayoutInflater inflater = LayoutInflater.from(Radio125430.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(Radio125430.this);
                builder.setTitle(R.string.track_info_dialog_title)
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
                        });
                dialog = builder.create();
                break;

            case PROGRESS_DLG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DLG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is shown as an action when shareMenuEnabled and removed otherwise. The refresh item
     * exists only when refreshNeeded. Keeping its reference lets the refresh animation methods
     * work, and a refresh requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start refresh animation here in case playlist loaded before this is called.
            if (refreshInProgress)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into contentAdLayout when the superclass signals a delayed load,
        // as onCreate did at first.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Radio125430.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops the service reference; unbinding already
        // happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and state first, then expands again from resources.
     * Shuffle and repeat items change modes without a toast. The repeat items report handled only
     * when a playlist exists; otherwise, like shuffle and unknown ids, they go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean stop = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stop = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stop = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stop = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                String title = "";

                // The share text prefers the service's now-playing text unless it is empty or
                // no_track, and adds the uri for remote items. Without a service track it formats
                // this playlist's current item. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (!(nowPlaying == null || nowPlaying.length() <= 0
                            || nowPlaying.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0)
                            title += ' ';

                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(Radio125430.this, themeIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                return true;

            default:
                break;
        }

        if (stop)
            return true;
        else if (!super.onOptionsItemSelected(item))
            return false;
        else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For track info, copies the trackInfo fields into the dialog. Each section (artist, album,
     * year, stream, description) shows its heading and line only when its text is non-empty, and a
     * missing title becomes track_has_no_title. For progress, starts the lookup for
     * pendingInfoItem: stream metadata for live streams, asset info from folder and uri for
     * assets, file info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DLG_ID) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        String title = trackInfoTitle;

                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(title);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (artistUnderline != null)
                            artistUnderline.setVisibility(View.VISIBLE);

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (artistUnderline != null)
                            artistUnderline.setVisibility(View.GONE);

                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Configure album list item for our information.
                    header = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (albumUnderline != null)
                            albumUnderline.setVisibility(View.VISIBLE);

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (albumUnderline != null)
                            albumUnderline.setVisibility(View.GONE);

                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Configure year list item for our information.
                    header = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (yearUnderline != null)
                            yearUnderline.setVisibility(View.VISIBLE);

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (yearUnderline != null)
                            yearUnderline.setVisibility(View.GONE);

                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Configure shoutcast list item for our information.
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (shoutcastUnderline != null)
                            shoutcastUnderline.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (shoutcastUnderline != null)
                            shoutcastUnderline.setVisibility(View.GONE);

                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    TextView descriptionTextView;

                    header = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // Configure description list item for our information.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (descriptionUnderline != null)
                            descriptionUnderline.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out, since scrolling before that would use the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (descriptionUnderline != null)
                            descriptionUnderline.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DLG_ID) {
            final AudioItem audioItem = pendingInfoItem;

            if (audioItem != null) {
                boolean remoteItem = audioItem.type.isLiveStream();

                if (remoteItem) {
                    // A uri already recorded in lastBadHtml skips the lookup, and the dialog opens
                    // without stream details.
                    if (isNewHtml(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;
                    // Non-stream lookups report through this callback object, which receives this
                    // activity and the item.
                    TrackInfoCallback listener = new Radio125430TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String filename = audioItem.uri;
                            // Asset paths are joined to the playlist folder. For example, uri
                            // "a.mp3" with folder F opens "F/a.mp3", while an empty folder leaves
                            // the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Radio125430/radio_playlist_505860_260045_125430";

                            if (folder != null && !"".equals(folder))
                                filename = folder + '/' + filename;

                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // Opening the asset failed, so the lookup state is cleared and a
                            // failure toast is posted.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio125430.this, R.string
                                                        .track_info_request_failed,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so a failure toast is posted.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio125430.this, R.string
                                            .track_info_request_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestRingtonePermission. On grant, the stored
     * position and the type mapped from the code start the service. Empty results, which the
     * platform returns for an interrupted request, count as denial. The pending pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                int ringtoneType = -1;

                if (requestCode == 1)
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                else if (requestCode == 2)
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                else if (requestCode == 3)
                    ringtoneType = RingtoneManager.TYPE_ALARM;

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    startSetRingtoneService(pendingRingtoneType, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * When the user returns to an expandable playlist, the manager's last status decides the
     * refresh: EXPANDED triggers a new expansion, SAVED a reload with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Handle restart and playlist expansion.
            PlaylistStatus status = Radio125430_PlaylistManager.getStatus(Radio125430.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves what onCreate restores, under the same keys. The dialog's scroll offset is read from
     * the view and written only while the dialog is showing; otherwise TrackInfoScrollY is left
     * out.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent and player type 3 unless already bound or
     * requested, binds the cache service, and registers each receiver once, where a non-null field
     * means already registered. Binding is asynchronous, so updatePlaybackUi here has effect only
     * when audioService remains from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Start and bind service.
            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create playback update broadcast receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Create ringtone broadcast receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Create playlist manager broadcast receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update view with our audio state.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, both services are unbound and the receivers
     * unregistered. Cached views are dropped so they are looked up again when next used.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio125430_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Stop caching!
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect playback service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Clearing serviceBindRequested here lets the next onStart bind again.
            serviceBindRequested = false;
        }

        // Unregister AudioServiceReceiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister RingtoneReceiver.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister PlaylistManagerReceiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View will be invalidated.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh animation.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch. Otherwise the controls bar takes the colour. toolbarTheme goes to
     * applyToolbarTheme as its colour, where -1 again selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrant, int toolbarTheme) {
        if (lightVibrant != -1) {
            toolbarColor = lightVibrant;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(toolbarTheme);
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125430_activity_title);
    }

    // Dynamic settings.
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false,
            shareEnabled = true, shareMenuEnabled = true;

    // True if the audio service is playing our playlist.
    private boolean isPlaybackActive() {
        // The shared test for "this screen owns playback": true only when the service is connected
        // and holds a playlist that isSameAs this one, whether or not it is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * When no TelephonyManager is available a phone is assumed; only PHONE_TYPE_NONE, reported by
     * devices without a cellular radio, rules out setting a ringtone.
     */
    private boolean hasPhoneService() {
        // Make sure we set the ringtone on a proper phone and not a tablet.
        boolean result = true;
        TelephonyManager phone = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // Phone service won't be available on WiFi only devices.
        if (phone != null) {
            int phoneType = phone.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * Below VERSION_CODES.M writing system settings needs no runtime grant, so the answer is true;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }
}

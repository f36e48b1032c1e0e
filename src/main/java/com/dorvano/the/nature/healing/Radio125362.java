/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls. Playback runs in a
 * bound AudioService and downloads in a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it, and the
 * result comes back as a local broadcast once onStart has registered the receivers; onStop unbinds
 * and unregisters again. The activity and the audio service share one Playlist object when they
 * agree on it, so index, shuffle and repeat changes made on either side show in both. Track info
 * uses managed dialogs: id 3 is a progress dialog while a lookup runs, id 2 shows the result.
 * Setting a ringtone goes through the WRITE_SETTINGS and storage permission steps, with the
 * request parked in pendingType and pendingPosition.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * row-click and context-menu listener for the playlist adapter, so one object handles both the
 * controls bar and the list rows.
 */
public class Radio125362 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" setting.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means the app name index has not been looked up yet; onCreate fills it from AppInfo, and
     * the share code uses it for the fallback "listening to" text.
     */
    int appIndex = -1;
    /**
     * Null until onCreate builds it or a playlist manager broadcast delivers one. It can be
     * swapped for the service's own Playlist object in onServiceConnected, after which both sides
     * edit the same instance.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Only the initial value; onStart overwrites it from PodcastPreferences each time the activity
     * starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. It survives the
     * permission dialogs and the system settings screen, and the type is also used as the
     * permission request code so onRequestPermissionsResult can map the answer back.
     */
    private int pendingType = -1;
    /**
     * Playlist row for the pending ringtone request, or -1 when nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Last text given to setTrackTitle; it is kept even when the title view is not found, saved in
     * the instance state, and compared with the no-track placeholder when playback stops.
     */
    private String statusText;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2; captured in onSaveInstanceState and restored
     * after the dialog is rebuilt, so a rotation does not jump back to the top.
     */
    int trackInfoScrollY;
    /**
     * These text fields are what dialog 2 displays; an empty or null value hides that section
     * together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 is up. It is saved as a
     * parcelable, so after recreation onCreate sees it and forces a fresh playlist load.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the saved state; isNewHtml reports a uri equal to this as not new, which makes
     * dialog 3 skip the stream lookup and show the item's own data.
     */
    volatile String lastBadHtml;
    /**
     * 0xDF as alpha is 223 of 255, about 87% opaque, over pure white.
     */
    private int textColor = 0xDFFFFFFF; // Slightly transparent white.
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Set only when the connection callback arrives and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart and playTrack do not issue a second bind
     * before the first connection callback has come back.
     */
    private boolean serviceBinding = false;
    /**
     * These three start false; the context menu adds the matching entries and
     * onContextItemSelected acts on them only when the flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the share entry of the row context menu; showShareItem controls the toolbar share
     * item.
     */
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * True when the track list must be expanded by the playlist manager service and cached in a
     * json file, as decided by Playlist.isExpandable in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available; consumed
     * by refreshAdapter or the connection callback.
     */
    private boolean autoPlayPending;
    /**
     * Toggled by each blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on the thread that constructs the activity, so work posted to it runs on the UI
     * thread; the track info code uses it to leave lookup callbacks and onPrepareDialog before
     * switching dialogs.
     */
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The refresh menu item whose action view shows progress while a playlist expansion runs; null
     * when the menu is not created yet or refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu replays startRefresh when this is set.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefresh;
    private int rotation = -1;
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once and then reset, whether or not playback actually started.
     */
    private int autoPlayIndex = -1;
    /**
     * Taken from the binder in onServiceConnected; kept across onStop and cleared only in
     * onDestroy.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart registers
     * when null, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart needs it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connect, the playlist is reconciled with the service: an empty service gets this
     * playlist, a service holding the same playlist lends its own object, and any auto-play
     * request waiting for the service is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The binder exposes the service through serviceRef; the audioService null checks
            // below cover a null result.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Does nothing unless the service already plays this playlist, so it only updates the
            // controls when returning to a running session.
            refreshPlayerUi();

            // Playback paused on this playlist shows the blinking time right away instead of
            // waiting for the next state broadcast.
            if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist means nothing else is queued, so this playlist is
                // handed over without starting playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Audio service has no playlist yet; let's give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false); // Don't auto-start.
                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Service has a playlist that seems to be like ours.
                    // Let's take its playlist as it will also include the current playback state.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false); // Don't auto-start.
                    // Make the adapter use the Service's playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter must be pointed at the same object, or the rows would keep
                    // showing the replaced playlist's current track.
                    if (adapter != null) adapter.setPlaylist(audioPlaylist);
                }
                // An explicit index from the intent wins over the generic pending request; both
                // are cleared after one use.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its cache files and a sync task then reconciles
     * the cache entries with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own cache file merged in
            // after, before the sync task reads the entries.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Radio125362_cache.dat");
            // The cache entries are then checked against the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio125362.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Builds "radio_event" by lowercasing "Radio" and adding the suffix.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Picks the shuffle mode from the first available source: this screen's playlist, then the
     * audio service, then SEQUENTIAL. The local starts null, so the checks run on every call.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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

    /**
     * A fixed preferences file name, so the repeat and shuffle choices stored here are not keyed
     * by this screen.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Compares playlists only: true when the service holds a playlist that isSameAs this one, even
     * if playback is paused or stopped.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted with the install; from API 23 the user has to allow
     * it on the system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, returns false, and that blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, the
     * request is parked in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean firstTime = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            firstTime = false;
        }
        refreshPending = firstTime;
    }

    /**
     * Collapses the progress view and drops any parked request, so a later menu creation does not
     * show progress again.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The new mode goes to the service, to this playlist and to the preferences; commit writes
     * synchronously. A null or empty message, as the options menu passes, changes the mode without
     * a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is set on this playlist and on the service's playlist object, which may be the same
     * instance; the service itself gets no separate call here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) audioPlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the controls only while the service holds this playlist. The title is re-read only
     * when titleView is null, which playTrack arranges on purpose. A position of -1 means none and
     * shows "0:00"; while playing, the progress updater is scheduled one second ahead.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isThisPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Show player state and current time.
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The text is stored before the view lookup, so a title set while the view is missing is still
     * saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Looks the time view up lazily and keeps it; a missing view makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Records the request, then checks storage permission. Granted: type 1, 2 or 3 maps to the
     * RingtoneManager type and the request is cleared. Not granted: the permission is requested
     * with the type as request code. For example an alarm for row 4 stores 3 and 4, requests with
     * code 3, and onRequestPermissionsResult case 3 calls setTrackAs(4, TYPE_ALARM).
     */
    private void startSetRingtone(final int type, final int item) {
        pendingType = type;
        pendingPosition = item;

        // We first check permissions.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The user has not granted permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user was asked before and declined.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, so which tells them apart; anything
                        // but the positive button drops the pending request.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Retry.
                            ActivityCompat.requestPermissions(Radio125362.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            // If the user accepts this time we expect to end up in onRequestPermissionsResult.
                            break;
                        default:
                            // Forget about it.
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget about it.
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // We need to ask for the permission. This will show a system dialog.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // We already have permission to write to external storage.
            switch (type) {
            case 1:
                setTrackAs(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(item, RingtoneManager.TYPE_ALARM);
                break;
            }

            // We're done.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons use the same click listener and the caller switches on which; the cancel
     * listener covers back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request, then explains and sends the user to the system WRITE_SETTINGS screen;
     * onActivityResult with code 50 re-checks the grant and resumes through startSetRingtone with
     * the parked values.
     */
    private void requestWriteSettings(final int type, final int item) {
        pendingType = type;
        pendingPosition = item;
        // We need the user to grant permission to change settings (WRITE_SETTINGS).
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Launch the settings screen and wait for its result.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri makes the settings screen open this app's own entry rather
                    // than the full list.
                    intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    // Either clicked the "Cancel" button or swiped the dialog away to dismiss it.
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Null and empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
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
     * White is taken as "use the theme": when the toolbar theme attribute resolves, its text color
     * replaces white, and when it does not, textColor keeps its previous value. The accent color
     * is derived from the same theme with textColor as fallback. SRC_IN keeps each icon's shape
     * and replaces its color.
     */
    private void applyTextColor(int color) {
        if (color == Color.WHITE) {
            int toolbarThemeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResource != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResource));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        final int toolbarThemeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResource != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeResource), textColor);
        }
        // Update the play controls color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(textColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid row, not a live stream, and for ringtones a phone. The work is then handed
     * to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAs(int item, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value
     * throws, and every caller in this class passes one of the three constants.
     */
    private String ringtoneTypeName(int type) {
        int stringId = R.string.ringtone;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Stores an empty expander with this screen's folder, id and modes in the playlist manager
     * before starting the EXPAND action, which names the resource arrays to read. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which end the progress started here. Repeat
     * is reset to OFF and shuffle carried over.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125362_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125362/radio_playlist_505860_260045_125362";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio125362_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125362_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125362_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125362_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125362_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125362_playlist.json");
        // Asks the manager to write the expanded playlist to the json file, which is why the
        // EXPANDED handler does not save it again.
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Asks the manager to read the cached json playlist, passing maxAge as its MAX_AGE_MILLISECS
     * extra; the callers use 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0 to force a reload.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.action.LOAD", null,
                this, Radio125362_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125362_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id selects the action and the item id carries the playlist position, as added in
     * onCreateItemContextMenu. An item id of -1 is not a track row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // A group that matches but whose conditions fail breaks out of the switch and still
        // reports the item as handled; only unknown groups reach the base class.
        switch (menuItem.getGroupId()) {
            case 1:
                // When system settings are already writable the request goes straight to the
                // storage-permission step, otherwise the WRITE_SETTINGS screen comes first; groups
                // 2 and 3 follow the same pattern.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Unlike the toolbar share, which uses whatever is playing, this shares the
                // long-pressed row.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Get info on the current audio item.
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Show the track info for the item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PLAY intent for the service carrying the row, playlist id, manager action
            // prefix, title and a pending json load intent, wraps it in a PendingIntent and hands
            // that to the download, so the track plays when the download finishes.
            case 11:
                // Download the item and play it once it is ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct; PendingIntents
                        // with the same request code and an equal intent would otherwise be
                        // shared.
                        final int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String trackTitle = audioItem.title;
                        // Prepare to play the item once it has downloaded.
                        Intent playIntent = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (plist != null) playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", plist.id);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125362_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.dorvano.the.nature.healing.extra.TITLE", trackTitle);
                        Intent serviceIntent = Radio125362_PlaylistManager.createLoadIntent(this, "Radio125362_playlist.json");
                        PendingIntent servicePendingIntent = PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0);
                        playIntent.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", servicePendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Start downloading; the pending intent plays the track when it's done.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Queues without autoplay; the intent fallback passes AUTOPLAY false so the track does
            // not start once downloaded.
            case 12:
                // Add item to download queue.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback, and the item
            // still counts as handled.
            case 13:
                // Cancel the download of the item.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row at once through playTrack.
            case 14:
            case 15:
                // Immediately play the clicked list item.
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pausing acts only when this playlist is the service's and the row is its current
            // index; pausing another row does nothing.
            case 16:
                // Pause the clicked item if it is playing.
                if (audioService != null && playlist != null) {
                    boolean myTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (myTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop the clicked item if it is playing.
                if (audioService != null && playlist != null) {
                    boolean myTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (myTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Clears the stored value of the row's cache entry to 0. A row that is playing is
            // stopped first; a row that is not needs the bound cache service. The list is redrawn
            // only when something was reset.
            case 18:
                // Reset and/or clear progress for an item.
                if (audioService != null && playlist != null) {
                    boolean myTrackResetAsNecessary = false;
                    boolean myTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (myTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setItemValue(playlist.getUri(itemId), 0);
                        myTrackResetAsNecessary = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(itemId), 0);
                            myTrackResetAsNecessary = true;
                        }
                    }
                    if (myTrackResetAsNecessary) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // A bound cache service deletes directly, otherwise a DELETE intent does the same
            // through the service.
            case 19:
                // Delete the downloaded item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Keeps or drops the share and refresh items. When refresh stays, any progress requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share.
        if (showShareItem) {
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

        // Refresh needs special treatment.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle choices are applied and still passed on to the base menu (taken false). Repeat
     * choices act only when a playlist exists, otherwise they fall through to the base menu as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean taken = true;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                taken = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                taken = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else taken = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else taken = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else taken = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // We let the user share any current stream that is playing rather than just the
                // selected one.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // We have a title; let's use it.
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += ' ';
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // We have nothing for the current track; share the app name instead.
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            // The list position is saved first, so the list returns to the same row once the
            // expanded playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        default:
            taken = false;
        }

        if (!taken) {
            // Try the base menu.
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The visible row and player state are written on every pause, so refreshAdapter can restore
     * them later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        // Assume we're not retaining yet.
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled on each show; every optional section (artist, album, year, stream
        // info, description) is shown with its heading and divider only when its text is not
        // empty.
        switch (id) {
        case 2:
            // Track info dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the "track has no title" string instead of a
                    // blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        // Starts the lookup for the parked item. Live streams fetch stream info unless the uri
        // matches lastBadHtml, in which case only the item's own data is shown. Assets are opened
        // from the app assets under the playlist folder; anything else goes to the file info task.
        case 3:
            // Progress dialog while the track info is fetched.
            if (pendingTrackInfo != null) {
                if (pendingTrackInfo.type.isLiveStream()) {
                    if (isNewHtml(pendingTrackInfo.uri)) {
                        // Fetch the stream info.
                        final AudioItem audioItem = pendingTrackInfo;
                        pendingTrackInfo = audioItem;
                        StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        // Now start getting the track info.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        // Show what info we have to the user.
                        showTrackInfo(pendingTrackInfo, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem audioItem = pendingTrackInfo;
                    pendingTrackInfo = audioItem;
                    TrackInfoCallback listener = new TrackInfoHandler(this, audioItem);

                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            // The asset path is "folder/uri"; when there is no playlist the fixed
                            // folder used to build it stands in, and an empty folder leaves the
                            // uri as is.
                            final String folder = playlist != null ? playlist.folder : "Radio125362/radio_playlist_505860_260045_125362";
                            if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                            assetInfoTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            // On an open failure the lookup state is cleared, and the swap from
                            // progress dialog to info dialog is posted so it runs after
                            // onPrepareDialog returns; the info then holds only title and
                            // description.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // No selected item; remove the wait dialog and say so.
                if (handler != null) {
                    // No parked item means nothing can be looked up; the posted handler deals with
                    // the waiting dialog outside onPrepareDialog.
                    handler.post(new TrackInfoErrorHandler(this));
                }
            }
            break;
        }
    }

    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(Radio125362 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfo = null;
    }

    static void resetTrackInfoScroll(Radio125362 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Radio125362 radio) {
        radio.removeDialog(2);
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the UI thread. With stream
     * info the title becomes "title, blank line, stream name", and the info text lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are cleared, since they would otherwise show values left from another track.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {

        // Let's turn off the progress dialog, fill in the track info dialog, and ask for that.
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastInfoString = "";
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = shoutcastInfo.getName().length() > 0 ? audioItem.title + separator + separator + shoutcastInfo.getName() : audioItem.title;
                    shoutcastInfoString =
                            getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    // No stream info. We should still have an audio item.
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcastInfoString;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(audioItem.uri);
            }
        });
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Moves this playlist's index to the row, then needs both an adapter item and a service. The
     * whole playlist is handed over and a PLAY action sent with the row. titleView is nulled so
     * refreshPlayerUi re-reads the title; without a bound service the same intent is used to bind,
     * and the connection callback refreshes later.
     */
    private void playTrack(int item) {
        if (playlist != null) playlist.setCurrentIndex(item);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(item) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", item);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the current playlist. The list scrolls
     * to the row saved by saveListPosition. A pending auto-play is carried out only when the
     * service is stopped or paused on another playlist, and is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        // Create or refresh the playlist adapter.

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.dorvano.the.nature.healing.R.layout.audio_list_row_radio125362));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the list position for this playlist: Where did the user leave off?
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int startIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(startIndex);
        }

        // Auto-play a requested track if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds before ||, this reads as: stopped, or (paused and showing
                // another playlist). A paused track of this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, as with an empty list or a row taller than the
     * screen, is stored as 0. The player state and current track are saved alongside in this
     * activity's own preferences, not the shared file used by prefs().
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) topPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Codes 1 to 3 are the ringtone types parked by startSetRingtone. An empty result array, as
     * when the request is interrupted, counts as a refusal. The parked request is cleared after
     * any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code used by requestWriteSettings. The result code is not consulted; the
        // permission is read again directly, and a refusal drops the parked request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue with setting the sound.
                if (pendingType != -1 && pendingPosition != -1) {
                    startSetRingtone(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Id 3 is the progress dialog; cancelling it cancels a running lookup and removes the dialog
     * so the next show builds it afresh. Id 2 inflates the info view; both OK and cancel clear
     * showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Play hands this playlist to the service with its current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist, otherwise they only move
     * this playlist's cursor and redraw the rows. Shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev:
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.next:
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.indicator_shuffle:
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat: {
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
            default:
                break;
            }
            break;
        }
        }
    }

    /**
     * Play shows when not playing and pause when playing; a service playing another playlist
     * counts as not playing here.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isThisPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the track info dialog state, refresh flags and title; onCreate reads the same keys
     * back. The scroll offset is taken from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, the manager's status decides the step: EXPANDED starts a new
     * expansion, SAVED reloads with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio125362_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that we're doing so.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with a START action unless a bind is already done or pending, binds the
     * cache service, and registers the three receivers with the local broadcast manager, so they
     * only hear broadcasts from this process. On a first start audioService is still null, so the
     * final refresh waits for the connection callback.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receiver for SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receiver for PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services and unregisters the receivers. Dropping the views and
     * collapsing the refresh progress means they are looked up and requested again after the next
     * start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If we have an expandable playlist, let's save our playlist.
        if (playlistExpandable) {
            if (!Radio125362_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect the audio service, but don't stop it.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect the broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Avoid keeping references to these objects.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * The lookup is cancelled before super.onDestroy so its callback does not touch a torn-down
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;

        // Avoid keeping a reference to the audio service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the service position once a second and reposts itself only while playing, through the
     * seek bar when there is one, otherwise through the time view. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }

                    // If we're still playing, schedule the next update after another second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service holds this playlist. The STATE extra must name
     * a PlaybackState constant; valueOf throws for null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isThisPlaylistPlaying()) {
                return;
            }

            if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Playing re-reads the position and title, shows pause and stops the blink.
                case Playing:
                    refreshPlayerUi();
                    updatePlayControls(true);
                    if (blinkTimer != null && timeView != null) {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and starts blinking the time.
                case Paused:
                    updatePlayControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                // Preparing takes the new title from the service and resets the time to zero
                // before playback begins.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    if (blinkTimer != null && timeView != null) {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // Stopped resets the seek bar and time, and blanks the title unless it is already
                // the no-track placeholder.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (blinkTimer != null && timeView != null) {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so playing and paused markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; while stopped, a real title is
                // blanked unless the current one is the placeholder.
                String text = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED starts an expansion,
     * SAVED is ignored and ERROR only ends a failed expansion's progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded; if the audio service has no playlist or the same
                // one, hand the loaded playlist over to it.
                boolean playServicePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        playServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment, so the new playlist keeps the previous shuffle mode
                // while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio125362_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist and loadedPlaylist are the same object at this call, so the merge
                    // copies the service's index and state into the freshly loaded list.
                    mergePlaylists(playlist);
                    refreshAdapter();
                    // The loaded list goes back to the json file with the merged state.
                    savePlaylistToFile();
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                // The sync runs even when the manager had no playlist, reconciling the cache with
                // whatever this screen shows.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125362.this;
                cacheSyncTask.execute();
            } else if ("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand a new one.
                expandPlaylist();
            } else if ("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playServicePlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        playServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Radio125362_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshAdapter();
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion finished, so its progress ends here; the manager already saved the
                // file.
                stopRefresh();
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio125362.this;
                cacheSyncTask.execute();
            } else if (!"com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvano.the.nature.healing.Radio125362.PlaylistManager.broadcast.ERROR".equals(action)) {
                String inStatus = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                if (inStatus != null) {
                    // Convert the string version of status to an enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(inStatus);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // The expansion failed.
                        stopRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the service playlist matches this one, only the player state is copied. Otherwise the two
     * must be the same playlist or nothing is handed over. The service's index is kept when its
     * item agrees with the service's current item, else the item is searched in the loaded list by
     * item and then by uri; an invalid result leaves the index untouched. With no service playlist
     * the loaded one is handed over unchanged.
     */
    private void mergePlaylists(Playlist loadedPlaylist) {
        // Take over the current track and playback state from the audio service's playlist,
        // then hand the loaded playlist to the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) return;
                    int audioTrackIndex = audioPlaylist.getCurrentIndex();
                    if (audioTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem())) {
                        // Look for the audio service's current item in the loaded playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioTrackIndex = loadedPlaylist.indexOf(audioItem);
                            if (audioTrackIndex == -1) audioTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            audioTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(audioTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(audioTrackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager saves whatever playlist it holds as current, so it is set before the SAVE action
     * starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125362.PlaylistManager.action.SAVE", null, this, Radio125362_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125362_playlist.json");
        Radio125362_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly, so activity must be
     * set before execute. Each row's cache entry is reconciled with the files and the player, and
     * the task reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Radio125362 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean verify = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only while the service holds this playlist can its current item be matched;
                    // otherwise an empty item stands in and the current-item branch below is
                    // skipped.
                    boolean synching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = synching ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Keep the cache states in sync with the playlist and player.
                    for (int item = 0; item < count && !isCancelled(); ++item) {
                        AudioItem audioItem = activity.playlist.getItem(item);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file cannot be confirmed is marked not
                                    // downloaded. When verification is off, exists is always
                                    // false.
                                    boolean exists = verify
                                            && activity.cacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.path)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = verify
                                            && activity.cacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.path)).exists();
                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If we're auto-downloading and this track is queued, enqueue it.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                // A track shown as playing or streaming that isn't the current one is stopped.
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current item on this playlist.
                                    if (!synching || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (synching && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only verify the downloaded files.
                    int count = activity.playlist.size();
                    for (int item = 0; item < count && !isCancelled(); ++item) {
                        AudioItem audioItem = activity.playlist.getItem(item);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = verify
                                            && activity.cacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.path)).exists();
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = verify
                                            && activity.cacheService != null
                                            && cacheItem.path != null
                                            && cacheItem.path.length() > 0
                                            && new File(activity.cacheService.getPath(cacheItem.path)).exists();
                                    if (exists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the rows are redrawn only after an uncancelled pass that changed
         * something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Update the adapter for anything we changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The "material" check decides whether a parent screen can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio125362_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * broadcastManager must exist before onStart registers receivers. The controls layout is
     * inflated into the stub; NO_ID keeps the id of the inflated root. Saved state is read next,
     * then the intent's auto-play row, then the playlist step: load or build when the manager is
     * idle, otherwise wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio125362_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub so no empty space is left for the controls.
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) appIndex = AppInfo.getNameId(this);

        boolean getInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            getInfo = pendingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service connects.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, this screen only waits for the
        // broadcast instead of starting a second run.
        if (!Radio125362_PlaylistManager.isLoadingOrExpanding(this)) {
            // Nothing is happening yet; let's kick-start the process.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio125362_track_types, R.array.Radio125362_track_files);
            if (playlistExpandable) {
                // We can now offer the user the chance to re-expand.
                needRefresh = true;
                // Load the existing playlist; force a reload while track info is pending or shown.
                loadPlaylist(!showingTrackInfo && !getInfo ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // No need to get a playlist; we can just go ahead and use what we have. The
                // playlist will never change on us.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio125362/radio_playlist_505860_260045_125362";
                expander = expander.addTracks(this, R.array.Radio125362_track_files, R.array.Radio125362_track_titles, R.array.Radio125362_track_descriptions, R.array.Radio125362_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags come from the saved state, so they are recomputed only on a
            // first run.
            if (savedInstanceState == null) {
                // Only update this if this is the very first time we've run.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio125362_track_types, R.array.Radio125362_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, which is parked until the menu
            // exists.
            if (Radio125362_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume controls affect the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Establish the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation of the default display is recorded when the activity is created.
        if (display != null) rotation = display.getRotation();

        // White means "use the toolbar theme's text color", before onToolbarSwatchReady supplies
        // real colors.
        applyTextColor(Color.WHITE);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids match the cases in onContextItemSelected and the item id carries the row. Track
     * info is offered only for a real item, and ringtone only on a device with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int item) {
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, item, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) menu.add(1, item, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, item, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * A white primary color leaves the controls bar background unchanged; the text color is
     * applied either way, and white in turn means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null) musicControlLayout.setBackgroundColor(toolbarColor);
        }
        applyTextColor(textColor);
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, with a remote item's uri after
     * a space, and wraps it in the "listening to" string. For example title Dawn, album Woods,
     * artist Lark and no year give "Dawn (Woods, Lark)". Without a title only the uri is used; a
     * null item gives an empty text.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String metadata = "";

        // Get the Title info for the item: title, album/artist/year, URL.
        String title = audioItem != null ? audioItem.title : null;
        String album = audioItem != null ? audioItem.album : null;
        String artist = audioItem != null ? audioItem.artist : null;
        String year = audioItem != null ? audioItem.year : null;
        boolean haveTitle = title != null && title.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // The isRemote call below is reached only here, where a title exists, so audioItem cannot
        // be null at that point.
        if (haveTitle) {
            // Album, artist and year are only added after a title.
            metadata = title;
            if (haveAlbum || haveArtist || haveYear) {
                metadata += " (";
                if (haveAlbum) {
                    metadata += album;
                    if (haveArtist) metadata += ", " + artist;
                    if (haveYear) metadata += ", " + year;
                } else if (haveArtist) {
                    metadata += artist;
                    if (haveYear) metadata += ", " + year;
                } else {
                    if (haveYear) metadata += year;
                }
                metadata += ")";
            }
            if (audioItem.isRemote()) {
                if (metadata.length() > 0) metadata += ' ';
                metadata += audioItem.uri;
            }
        } else {
            // No title, just show the URI.
            String filename = audioItem != null ? audioItem.uri : null;
            if (filename != null && filename.length() > 0) metadata = audioItem.uri;
        }

        // Format the resulting string.
        return getString(R.string.listening_to, metadata);
    }
}

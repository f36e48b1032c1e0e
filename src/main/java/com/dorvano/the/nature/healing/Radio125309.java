/*
 * Drives one playlist screen: it lists the tracks of a bundled radio playlist in a RecyclerView,
 * sends play, pause, stop, skip and mode commands to AudioService, and shows the service's
 * progress and now-playing text. The playlist is either built straight from the resource track
 * arrays or, when those are expandable, obtained from Radio125309_PlaylistManager, which loads,
 * expands and saves a JSON file and answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field. onStart binds AudioService and AudioCacheService and registers
 * three receivers, and onStop saves, unbinds and unregisters them, so the service fields are
 * usable only between those calls. The playlist field is shared with the service: isPlaybackActive
 * compares the two, and updatePlaybackUi and AudioServiceReceiver do nothing while they differ.
 * Context-menu actions set ringtones through a permission chain, share text, manage cache
 * downloads and fetch track info through dialogs 3 and 2.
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

public class Radio125309 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getNameId; it is later passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int nameIndex;
    /**
     * Holds the context-menu request code (1, 2 or 3) of a ringtone, notification or alarm action
     * that is waiting on a permission; -1 means nothing is pending, and every exit path of the
     * permission chain sets it back to -1.
     */
    private int pendingRequestCode;
    /**
     * In spite of its name this holds the track position passed to setAsMedia or
     * requestWriteSettingsPermission, not a ringtone type; onActivityResult and
     * onRequestPermissionsResult read it back as the position argument of setAsMedia and
     * setAsRingtone.
     */
    private int pendingRingtoneType;
    /**
     * The activity's own playlist; it may be replaced by the service's instance in
     * onServiceConnected or by the manager's instance in PlaylistManagerReceiver, and
     * isPlaybackActive compares it with the service's playlist to decide whether playback UI
     * belongs to this screen.
     */
    private Playlist playlist;
    private PlayerType playerMode;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private int toolbarSwatchColor;
    /**
     * Obtained in onCreate, before onStart uses it, because all three receivers are registered and
     * unregistered through this local broadcast manager rather than the context.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null, so
     * repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it in place, so nearly every method checks it for null instead
     * of relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once the connection callback has run; serviceStarting is set as soon as
     * a bind is requested, so onStart and playTrack do not request a second bind while the first
     * is still connecting.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoader cacheListener;
    /**
     * The running cache reconciliation task; a new one is started on each cache connection and
     * each playlist load or expansion, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * matching cases in onContextItemSelected; with the constructor defaults only sharing is
     * offered.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track arrays describe a playlist that must be expanded by the
     * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start as soon as both a playlist and the service exist;
     * onServiceConnected and refreshPlaylistView consume it, and onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause; the track info callbacks
     * skip showing a dialog while it is true.
     */
    private boolean retainingInstance;
    /**
     * refreshItem is the toolbar refresh entry once the menu exists; refreshPending records a
     * spinner request made before the menu was created, and needRefresh decides whether the entry
     * is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; it is saved across
     * recreation and makes onCreate force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private TextView timeView;
    private SeekBar seekBar;
    private boolean progressVisible;
    /**
     * Created in the constructor, so posted runnables run on the thread that created the activity;
     * track info results arriving from tasks are handed to it before touching dialogs.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra; -1 means none, and whichever
     * of onServiceConnected or refreshPlaylistView starts it first resets it to -1.
     */
    private int autoPlayTrack;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle; it is saved as "StatusText" so onCreate can restore the
     * title, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Cached title view; playTrack sets it to null so that updatePlaybackUi, which only writes the
     * title when this is null, refreshes the now-playing text for the new track.
     */
    private TextView titleView;
    /**
     * The inflated body of the track info dialog, replaced each time onCreateDialog builds dialog
     * 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView, restored after layout in
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; an empty or null value hides that section, and all six
     * are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a lookup is pending, and
     * onSaveInstanceState stores it only in that case.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewTrackHtml; it is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static AndromoActivity.ParentChecker navHelper;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the null checks
            // that follow cover the case where that reference yields no service.
            Radio125309.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio125309.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the title, time and buttons first
            // reflect what the service was already doing when this screen bound to it.
            Radio125309.this.updatePlaybackUi();
            // Resumes the blinking elapsed time when the service was already paused on this
            // screen's playlist, since no Paused broadcast arrives for a state that existed before
            // binding.
            if (Radio125309.this.audioService != null && Radio125309.this.isPlaybackActive()
                    && Radio125309.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Radio125309.this.progressBlinker != null) {
                Radio125309.this.progressBlinker.start();
            }
            if (Radio125309.this.playlist != null && Radio125309.this.audioService != null) {
                final Playlist servicePlaylist = Radio125309.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds the same playlist, the activity adopts the service's
                    // instance, so the current index and player state seen by the list are the
                    // ones the service updates.
                    if (Radio125309.this.playlist.isSameAs(servicePlaylist)) {
                        Radio125309.this.playlist = servicePlaylist;
                        Radio125309.this.audioService.playerType = 3;
                        // Auto start is switched off on every hand-over, so the service waits for
                        // an explicit play intent.
                        Radio125309.this.audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio125309.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no playlist or an empty one, so this screen's playlist is
                    // handed to it.
                    Radio125309.this.audioService.setPlaylist(Radio125309.this.playlist);
                    Radio125309.this.audioService.playerType = 3;
                    Radio125309.this.audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst; the return
                // skips the check below. Example: AutoPlayTrack 2 gives playTrack(2), then both
                // requests are cleared.
                if (Radio125309.this.autoPlayTrack >= 0) {
                    Radio125309.this.playTrack(Radio125309.this.autoPlayTrack);
                    Radio125309.this.autoPlayTrack = -1;
                    Radio125309.this.autoPlayFirst = false;
                    return;
                }
                if (Radio125309.this.autoPlayFirst) {
                    Radio125309.this.playTrack(0);
                    Radio125309.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Radio125309.this.serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. The cache file names are set as soon as
     * the service connects, so the cache calls below act on this activity's files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio125309.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio125309.this.cacheBound = true;
            // The selection comes before the merge, so the activity's own cache file is merged
            // into the selected shared cache.
            Radio125309.this.audioCacheService.selectCache("audio_cache.dat");
            Radio125309.this.audioCacheService.mergeCache("Radio125309_cache.dat");
            // The cache entries are then checked against the files and the player.
            Radio125309.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both service fields through this reference, so it
            // must be set before execute.
            Radio125309.this.cacheSyncTask.activity = Radio125309.this;
            Radio125309.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio125309.this.cacheBound = false;
            // A disconnect also drops cacheListener; the cache service is rebound on the next
            // onStart because cacheBound is now false.
            Radio125309.this.cacheListener = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility: with progressVisible true the time is shown and the flag
            // becomes false, so the next tick hides it, giving an on-off blink.
            if (Radio125309.this.timeView != null) {
                if (Radio125309.this.progressVisible) {
                    Radio125309.this.timeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio125309.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio125309.this.progressVisible = !Radio125309.this.progressVisible;
            }
        }
    });

    /**
     * Reads the service position once per run and reschedules itself 1000 ms later only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio125309.this.audioService != null) {
                if (Radio125309.this.seekBar != null) {
                    final int position = Radio125309.this.audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00"
                    // while the seek bar still receives the raw value.
                    if (position != -1) {
                        Radio125309.this.seekBar.setProgress(position);
                        Radio125309.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio125309.this.seekBar.setProgress(position);
                        Radio125309.this.setTimeText("0:00");
                    }
                    if (Radio125309.this.audioService.isPlaying()) {
                        // With a seek bar the next run is posted through it, otherwise through the
                        // time view that setTimeText has just looked up.
                        Radio125309.this.seekBar.postDelayed(Radio125309.this.progressUpdater, 1000L);
                    }
                    return;
                }
                final int position = Radio125309.this.audioService.getPosition();
                if (position != -1) {
                    Radio125309.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio125309.this.setTimeText("0:00");
                }
                if (Radio125309.this.audioService.isPlaying()) {
                    Radio125309.this.timeView.postDelayed(Radio125309.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public Radio125309() {
        super();
        // The -1 values mean "not set yet" for the name index, pending permission request and
        // auto-play track; the two colour fields start at a fixed value until applyToolbarTheme
        // replaces them.
        this.nameIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.progressVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    static
    {
        // One shared ParentChecker serves every instance; isParentReachable asks it whether the
        // parent activity can be reached.
        Radio125309.navHelper = new AndromoActivity.ParentChecker();
    }

    private String buildNowPlayingText(final AudioItem item) {
        // Builds "title (artist, album, year)" with only the non-empty parts, appends the uri for
        // remote items, and falls back to the bare uri when there is no title. Example: title T,
        // no artist, album L, year Y gives "T (L, Y)".
        String text = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String appendString = title;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a title alone stays unadorned.
                if (hasArtist || hasAlbum || hasYear)
                {
                    appendString += " (";
                    if (hasArtist)
                    {
                        appendString += artist;
                        if (hasAlbum)
                        {
                            appendString += (", " + album);
                        }
                        if (hasYear)
                        {
                            appendString += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        appendString += album;
                        if (hasYear)
                        {
                            appendString += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        appendString += year;
                    }
                    appendString += ")";
                }
                text = appendString;
                // Remote items also get their uri after a single space, so the shared text carries
                // a link to the stream.
                if (item.isRemote())
                {
                    text = appendString;
                    if (appendString.length() > 0)
                    {
                        text = appendString + " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                text = "";
                // Without a title the uri stands in; a null or empty uri leaves the text empty.
                if (item.uri != null)
                {
                    text = "";
                    if (item.uri.length() > 0)
                    {
                        text = item.uri;
                    }
                }
            }
        }
        // The result is always wrapped by the listening_to format string, even when the inner text
        // is empty.
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Sets track number position as ringtone, notification or alarm sound once
     * WRITE_EXTERNAL_STORAGE is granted. The request code and track are stored first, so the permission callbacks can
     * finish the job.
     */
    private void setAsMedia(final int requestCode, final int position) {
        // Stored first, because the dialog and permission callbacks finish the job later and need
        // both values.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        // Any result other than 0, which is PackageManager.PERMISSION_GRANTED, means the storage
        // permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The rationale dialog asks first; only its positive button requests the
                // permission, using the stored request code so onRequestPermissionsResult can map
                // it back to a ringtone type.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio125309.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio125309.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // The negative button, and any other button, abandons the pending
                                // action so later permission results do not act on it.
                                Radio125309.this.pendingRequestCode = -1;
                                Radio125309.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio125309.this.pendingRequestCode = -1;
                        Radio125309.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The result arrives in onRequestPermissionsResult with this same request code, which
            // selects the ringtone type there.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (requestCode)
            {
                case 1:
                {
                    this.setAsRingtone(position, 1);
                    break;
                }
                case 2:
                {
                    this.setAsRingtone(position, 2);
                    break;
                }
                case 3:
                {
                    this.setAsRingtone(position, 4);
                    break;
                }
            }
            // The pending state is cleared after a direct run, so a later unrelated activity
            // result cannot repeat the action.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The argument maxAgeMillis is
     * passed on as the maximum accepted age in milliseconds, and 0 is used where a reload is wanted whatever
     * the file's age.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver turns into a playlist or a fresh expansion.
        final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.action.LOAD", null, this, Radio125309_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125309_playlist.json");
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * May be called from an info task's callback. The dialog work is posted to the handler, so it
     * runs on the thread that created the activity.
     */
    // The track info steps that the helper classes share with showTrackInfo: the lookup state is
    // cleared, the dialog's scroll offset reset, and the old dialog dropped so the next is built
    // afresh.
    static void clearPendingTrackInfo(final Radio125309 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(final Radio125309 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(final Radio125309 radio) {
        radio.removeDialog(2);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once on the calling thread, so a save of instance state from here on no
        // longer records a pending lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is dropped first, then the info fields are filled before
                    // showDialog(2), because onPrepareDialog reads those fields to build the
                    // dialog.
                    Radio125309.this.removeDialog(3);
                    Radio125309.this.fillTrackInfo(item, info);
                    Radio125309.this.trackInfoScrollY = 0;
                    Radio125309.this.showingTrackInfo = true;
                    Radio125309.this.showDialog(2);
                    Radio125309.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        // Both the activity's playlist and the service's playlist are updated, since they may be
        // separate objects, and the mode is persisted under "PLAYLIST_MODE".
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A null or empty message, as the options menu passes, changes the mode silently.
            this.showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The service is told through its setter while the activity's playlist field is written
        // directly; the choice is persisted under "REPEAT_MODE".
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that shared empty instance
        // counts as "no station data".
        if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a non-empty station name the title becomes the track title, two line separators
            // and the name; otherwise it is the track title alone.
            this.trackInfoTitle = info.getName().length() > 0 ? item.title + separator + separator + info.getName() : item.title;
            // Each status line comes from a format resource: online or offline, current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, so onPrepareDialog hides those three sections for
        // this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument; back
        // or outside taps reach the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when the service is playing this screen's playlist; playing another
        // playlist still shows the play button here.
        final boolean showPause = isPlaying && this.isPlaybackActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewTrackHtml(final String uri) {
        // A null lastBadHtml makes every non-null uri count as new; a null uri is never new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Same pending bookkeeping as setAsMedia; this path is used when the app may not yet write
        // system settings.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The positive button opens the system screen for this package's
                        // write-settings access; request code 50 routes the return to
                        // onActivityResult, which re-checks and resumes.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dorvano.the.nature.healing"));
                        Radio125309.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        Radio125309.this.pendingRequestCode = -1;
                        Radio125309.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio125309.this.pendingRequestCode = -1;
                Radio125309.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the service's playlist over to the newly loaded one, keeping the current track.
    private void checkPlaylistForRename(final Playlist newPlaylist) {
        // Runs after the caller has already replaced the playlist field, so this.playlist and
        // newPlaylist are the same object in the receiver's calls.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist does not match, it must at least be the same list as
                // the new one, or the hand-over stops here and the service keeps its playlist.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by uri, giving -1 when absent.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list shows the new playlist in the
                // same state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so quick successive messages replace the
            // text instead of queuing separate toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color == -1 means "no colour given": the primary colour then comes from the toolbar_theme
     * attribute, and stays unchanged if that attribute is absent.
     */
    private void applyToolbarTheme(final int color)
    {
        if (color == -1)
        {
            final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeRes));
            }
        }
        else
        {
            this.primaryColor = color;
        }
        // The secondary colour defaults to the primary one and is replaced by the theme's accent
        // only when the toolbar_theme attribute resolves.
        this.secondaryColor = this.primaryColor;
        final int accentThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeRes != 0)
        {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, accentThemeRes), this.primaryColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps their shapes and replaces
        // their colour; the title and time texts take the same colour.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null)
        {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        final TextView viewById = (TextView)this.findViewById(R.id.time_current);
        if (viewById != null)
        {
            viewById.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null)
        {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsRingtone(final int position, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for type 1; the first failure shows a toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot become a ringtone; the toast names the requested
                        // type through getRingtoneTypeName.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the phone ringtone, refused on devices without telephony.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService, given the item, the playlist folder
                    // and the type; it reports back through the broadcasts SetRingtoneReceiver
                    // listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(final String text) {
        // The time view is looked up lazily; when the layout has none the text is silently
        // dropped.
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Sets the current index and asks the service to play track position. Nothing happens unless
     * the adapter has an item at position and the service is connected.
     */
    private void playTrack(final int position)
    {
        if (this.playlist != null)
        {
            // The current index is moved even when the adapter has no item there or the service is
            // not connected.
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                // The play intent targets the service class by its own play action and carries the
                // track index; startService delivers it even before the binding exists.
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Clearing the cached title makes updatePlaybackUi write the new now-playing text.
                this.titleView = null;
                // When not bound yet, a bind is requested and the UI refresh is left to
                // onServiceConnected.
                if (!this.serviceBound)
                {
                    this.serviceStarting = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                this.updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(final String statusText) {
        // Remembered before the view is touched, so the text survives recreation even if the title
        // view is missing.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        // Only 1, 2 and 4 are accepted, the values the permission chain passes for ringtone,
        // notification and alarm; anything else throws IllegalArgumentException.
        int stringResId = 0;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                stringResId = R.string.ringtone;
                return this.getString(stringResId);
            }
            case 2: {
                stringResId = R.string.notification_sound;
                return this.getString(stringResId);
            }
            case 4: {
                stringResId = R.string.alarm_sound;
                return this.getString(stringResId);
            }
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void startPlaylistExpand() {
        // The expander carries the folder, automatic expansion, the current shuffle mode, repeat
        // off and the class name as playlist id; the built playlist is handed to the manager
        // through a static setter, while the intent carries the four track array resource ids.
        final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio125309_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio125309/radio_playlist_505860_260045_125309";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio125309_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125309_track_files);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125309_track_titles);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125309_track_descriptions);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125309_track_types);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125309_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager also writes the JSON file; PLAYLIST_EXPANDED later
        // arrives at PlaylistManagerReceiver, which stops the spinner.
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // The adapter is created once and afterwards only handed the current playlist, keeping the
        // RecyclerView's scroll state.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio125309));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is the first fully visible row stored by savePlaybackState, so the list
            // reopens where it was left; 0 on first use.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on a different
                // playlist. Example: service playing another list means nothing starts, yet
                // autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without any auto-play request the method ends here and leaves autoPlayFirst
                // untouched.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // activity-private preferences used for the list position and player state.
        return this.getSharedPreferences("com.dorvano.the.nature.healing.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's or the service's mode is returned, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The player state name and current index are stored alongside the scroll
                        // position whenever a playlist exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // True only when both objects exist and the service's playlist is the same list as this
        // screen's.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API level 23 the app needs Settings.System.canWrite to change system sounds; older
        // versions grant this at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // PHONE_TYPE_NONE is 0, so any other phone type counts as telephony; a missing
        // TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshSpinner() {
        boolean pending;
        // When the menu is not created yet the request is remembered, and onCreateOptionsMenu
        // starts the spinner once refreshItem exists.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshPending = pending;
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    private void updatePlaybackUi() {
        // Nothing is updated unless the service plays this screen's playlist, so another screen's
        // playback does not show here.
        if (this.audioService != null && this.isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Starts the one-second progress loop; the loop itself stops when playback
                    // does.
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.action.SAVE", null, this, Radio125309_PlaylistManager.class);
        intent.putExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.FILENAME", "Radio125309_playlist.json");
        // The playlist is handed over through a static setter before the save intent, so the
        // manager saves this exact instance.
        Radio125309_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as an adapter's "no position", are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Group ids encode the action and item ids the track position; onContextItemSelected
        // decodes both.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setAsRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio125309_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio125309.navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Resumes the pending action only if both values survived; otherwise nothing is
                // set.
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.setAsMedia(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, skipping goes through the service;
                // otherwise only the local current index moves and the list is redrawn.
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaybackActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The switch is on the current mode, so each tap moves on to the next mode.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist
                    // the switch sees OFF, so the mode still moves to ONE_TRACK for the service
                    // and the preferences.
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group ids carry the action and item ids carry the track index. Groups 1 to 4 and 6 come from
     * onCreateItemContextMenu, and the other groups are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        boolean isCurrentTrack = false;
        AudioItem item = null;
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Group 6 records the item and shows progress dialog 3; onPrepareDialog for id 3
            // starts the actual lookup.
            if (groupId == 6)
            {
                if (this.playlist != null)
                {
                    item = this.playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Groups 1, 2 and 3 check the write-settings access first, then setAsMedia checks
                // storage; a disabled feature breaks out and still returns true at the end.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsMedia(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsMedia(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsMedia(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = this.buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    // Falls back to the app name when the built text is empty.
                                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.nameIndex) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                        break;
                    }
                    break;
                }
                // Group 11 downloads a track and plays it when done: the play intent is wrapped in
                // a PendingIntent and handed to the cache service, directly when bound or through
                // a DOWNLOAD intent otherwise.
                case 11: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        // A fresh request code for each PendingIntent keeps it distinct, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // one.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentList = this.playlist;
                        final String title = item.title;
                        final Intent intent2 = new Intent("com.dorvano.the.nature.healing.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.dorvano.the.nature.healing.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            intent2.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent2.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_MANAGER_PREFIX", Radio125309_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.dorvano.the.nature.healing.extra.TITLE", title);
                        }
                        final Intent createLoadIntent = Radio125309_PlaylistManager.createLoadIntent(this, "Radio125309_playlist.json");
                        // The nested load intent, wrapped as a PendingIntent, travels with the
                        // play intent under PLAYLIST_LOAD_INTENT.
                        intent2.putExtra("com.dorvano.the.nature.healing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, service);
                            }
                            else {
                                final Intent intent3 = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item.uri);
                                intent3.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", true);
                                intent3.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent3);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Group 12 only queues the download, without auto play; streams and
                // non-downloadable items are skipped.
                case 12: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent intent4 = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item.uri);
                        intent4.putExtra("com.dorvano.the.nature.healing.extra.AUTOPLAY", false);
                        this.startService(intent4);
                        return true;
                    }
                    break;
                }
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy, through the bound service or through a DELETE
                // intent.
                case 19: {
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(item.uri);
                                return true;
                            }
                            final Intent intent5 = new Intent("com.dorvano.the.nature.healing.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.dorvano.the.nature.healing.extra.FROM_URI", item.uri);
                            this.startService(intent5);
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the track.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pausing applies only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        final Intent intent6 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent6);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        final Intent intent7 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent7);
                        return true;
                    }
                    break;
                }
                // Group 18 stops playback if the row is the current track, and resets the item's
                // cache value to 0 when the cache service is bound; the list is redrawn only if
                // something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean dataChanged = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                            }
                            dataChanged = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getUri(itemId), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
            }
            // Reached after a break as well, so every known group counts as handled even when it
            // did nothing.
            return true;
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio125309_activity_title);
        // The controls stub is replaced by the radio_controls layout; an inflated id of -1,
        // View.NO_ID, keeps the inflated root's own id.
        Object controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            ((ViewStub) controlsStub).setLayoutResource(R.layout.radio_controls);
            ((ViewStub) controlsStub).setInflatedId(-1);
            if (((ViewStub) controlsStub).inflate() == null)
            {
                ((ViewStub) controlsStub).setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route through onClick, which tells them apart by view id.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row heights do not change the RecyclerView's size, so adapter updates skip a full
        // relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.nameIndex == -1)
        {
            this.nameIndex = AppInfo.getNameId(this);
        }
        // True when a track info lookup was pending when the previous instance saved its state.
        boolean goodHtml = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            goodHtml = (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            // Spinner and refresh-entry state are restored so the menu comes back as it was before
            // recreation.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null)
        {
            // An "AutoPlayTrack" extra of -1 or absent means no track starts automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is loaded from its JSON file; otherwise
        // the playlist is built here from the track arrays and shown at once.
        if (!Radio125309_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio125309_track_types, R.array.Radio125309_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                // The saved file is accepted up to 86400000 ms old; a showing or pending track
                // info dialog forces a reload with 0.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || goodHtml)
                {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else
            {
                final Playlist.PlaylistExpander startExpandPlaylistActionBuilder = new Playlist.PlaylistExpander(this);
                startExpandPlaylistActionBuilder.folder = "Radio125309/radio_playlist_505860_260045_125309";
                final Playlist.PlaylistExpander expandPlaylistBuilder = startExpandPlaylistActionBuilder.addTracks(this, R.array.Radio125309_track_files, R.array.Radio125309_track_titles, R.array.Radio125309_track_descriptions, R.array.Radio125309_track_types);
                expandPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expandPlaylistBuilder.shuffleMode = this.getPlaylistMode();
                expandPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                expandPlaylistBuilder.id = this.getClass().getName();
                this.playlist = expandPlaylistBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the playlist; on a fresh start
            // only the flags are computed, since a recreation already restored them.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio125309_track_types, R.array.Radio125309_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio125309_PlaylistManager.isExpanding(this))
            {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is the platform's music stream, so the hardware volume keys control playback
        // volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar_theme attribute as the colour source.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 2 shows track info and dialog 3 an indeterminate progress while the info is
        // fetched; other ids go to the base class.
        Dialog progressDialog = null;
        switch (id)
        {
            default:
            {
                progressDialog = super.onCreateDialog(id);
                return progressDialog;
            }
            case 2:
            {
                // A new view is inflated for each creation and kept in trackInfoView, which
                // onPrepareDialog fills and onSaveInstanceState reads.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not show the dialog again.
                        Radio125309.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        Radio125309.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                // Cancelling this dialog cancels the running lookup, clears its state and removes
                // the dialog, so it is rebuilt next time.
                progressDialog = new ProgressDialog(this);
                ((ProgressDialog) progressDialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) progressDialog).setIndeterminate(true);
                ((ProgressDialog) progressDialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        if (Radio125309.this.trackInfoTask != null)
                        {
                            Radio125309.this.trackInfoTask.cancel(true);
                            Radio125309.this.trackInfoTask = null;
                            Radio125309.this.trackInfoItem = null;
                            Radio125309.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its own
                // icon.
                item.setShowAsAction(2);
                if (item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a spinner requested earlier is
        // started now that the entry exists.
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending)
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task and dropping the service reference keep callbacks from acting
        // on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                // The "go to current track" entry always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion, so refreshPlaylistView can
                // restore it afterwards.
                this.savePlaybackState();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                String text = "";
                // With a track in the service the now-playing text is used, unless it is the
                // no_track text; remote items add their uri after a space.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track)))
                    {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        String prefix;
                        if (text.length() > 0)
                        {
                            prefix = text + " ";
                        } else
                        {
                            prefix = text;
                        }
                        text = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Without service playback the playlist's current item supplies the text
                    // through buildNowPlayingText.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0)
                {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.nameIndex)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle entries report false, so the base class also receives them after the
                // mode is set.
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, and retainingInstance is
        // reset for this instance.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each section a non-empty value shows heading, divider line and text; an empty or
        // null value hides all three.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView viewById11 = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (viewById11 != null) {
                            // The scroll is posted so it runs after the description is laid out;
                            // scrolling earlier would be clamped to the old height.
                            viewById11.post(new Runnable() {
                                @Override
                                public final void run() {
                                    viewById11.scrollTo(0, Radio125309.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Id 3 starts the lookup: live streams fetch station data when the uri is new, assets
            // read the bundled file, other items read the file at their uri.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewTrackHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.TrackLoadListener() {
                            @Override
                            public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
                                if (!Radio125309.this.retainingInstance) {
                                    Radio125309.this.showTrackInfo(trackInfoItem, shoutcastInfo);
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }
                    // A stream whose uri is not new shows the dialog with empty station data,
                    // skipping the network fetch.
                    this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        // Results arriving while the instance is being retained for recreation are
                        // dropped.
                        if (!Radio125309.this.retainingInstance) {
                            new Radio125309TrackInfoCallback(Radio125309.this, trackInfoItem).onTrackInfo(trackInfo);
                        }
                    }
                };
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetPath = trackInfoItem.uri;
                        // The asset path is the folder, a slash and the uri. Example: folder F and
                        // uri a.mp3 give F/a.mp3; an empty folder leaves the uri alone.
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio125309/radio_playlist_505860_260045_125309";
                        if (folder != null && !"".equals(folder))
                        {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the dialog still shows, with the item's
                        // title and description and empty other fields.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio125309.this.removeDialog(3);
                                    Radio125309.this.trackInfoTitle = trackInfoItem.title;
                                    Radio125309.this.trackInfoAlbum = "";
                                    Radio125309.this.trackInfoArtist = "";
                                    Radio125309.this.trackInfoYear = "";
                                    Radio125309.this.trackInfoShoutcast = "";
                                    Radio125309.this.trackInfoDescription = trackInfoItem.description;
                                    Radio125309.this.trackInfoScrollY = 0;
                                    Radio125309.this.showingTrackInfo = true;
                                    Radio125309.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(callback);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[] { trackInfoItem.uri });
                return;
            }
            // Without a track item there is nothing to look up, so the progress dialog is
            // removed and a toast says so.
            if (this.handler != null) {
                // Posted through the handler, as the dialog work is in the other failure paths.
                this.handler.post(new Radio125309UnableToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to types 1, 2 and 4, with the stored position; a denied or
        // empty result does nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending state is cleared for every request code, including those passed to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an expanded but unsaved one is expanded again,
        // a saved one reloaded with max age 0x5265c00, the same 86400000 ms used in onCreate.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio125309_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as going away for recreation before the base class returns its
        // retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a lookup is pending; onCreate reads its presence to force a
        // fresh playlist load.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                // The live scroll offset is read from the dialog's view, since the field is only
                // updated here and by resets.
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The START intent creates the service if needed; serviceStarting prevents a second bind
        // before the connection arrives.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.dorvano.the.nature.healing.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too; its connection selects this screen's caches.
        if (this.cacheBound == false) {
            // The cache service is bound only when not bound already.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioIntentFilter = new IntentFilter("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dorvano.the.nature.healing.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");
            broadcastManager.registerReceiver(audioServiceReceiver = new AudioServiceReceiver(), audioIntentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvano.the.nature.healing.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            broadcastManager.registerReceiver(ringtoneReceiver = new SetRingtoneReceiver(), ringtoneFilter);
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            broadcastManager.registerReceiver(playlistReceiver = new PlaylistManagerReceiver(), playlistFilter);
        }
        // Refreshes the UI at once from an already bound service; a new binding refreshes again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so two writes of the
        // JSON file do not overlap.
        if (playlistExpandable && !Radio125309_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // The cache task is cancelled before unbinding, so it stops touching the cache
            // service.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound == true)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int textColor)
    {
        // A swatch of -1 means none was found and the controls keep their background; the text
        // colour is still applied, with -1 again falling back to the theme.
        if (toolbarSwatchColor != -1)
        {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the player, off the
     * main thread, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio125309 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean dataChanged = false;
            // The playlist is read once, so a replacement during the run does not affect this
            // pass.
            Playlist playlist = this.activity.playlist;
            if ((playlist != null) && (this.activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean isCurrentList = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() stands in as the current item, so no
                    // row matches it.
                    AudioItem currentItem = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or while caching
                                // is disabled, is marked not downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    if ((cacheEnabled && this.activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                    {
                                        File cachedFile = new File(this.activity.audioCacheService.getPath(cacheItem.path));
                                        if (cachedFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((cacheEnabled && this.activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                    {
                                        File cachedFile = new File(this.activity.audioCacheService.getPath(cacheItem.path));
                                        if (cachedFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when auto download is on
                                // and the item is a downloadable, non-live track.
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A playing or streaming mark on any row that is not the
                                    // service's current item becomes STOPPED.
                                    if (!isCurrentList || !isCurrentItem)
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's status is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused, untouched otherwise.
                            if (isCurrentList && isCurrentItem)
                            {
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; player states are left as they
                    // are.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    if ((cacheEnabled && this.activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                    {
                                        File cachedFile = new File(this.activity.audioCacheService.getPath(cacheItem.path));
                                        if (cachedFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((cacheEnabled && this.activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                    {
                                        File cachedFile = new File(this.activity.audioCacheService.getPath(cacheItem.path));
                                        if (cachedFile.exists())
                                        {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged)
        {
            // Runs on the main thread; the adapter is redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && dataChanged && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            RecyclerView.Adapter adapter = null;
            // Every broadcast is ignored unless the service plays this screen's playlist.
            if (Radio125309.this.isPlaybackActive()) {
                if ("com.dorvano.the.nature.healing.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.dorvano.the.nature.healing.extra.STATE");
                    intent.getIntExtra("com.dorvano.the.nature.healing.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing: {
                            if (Radio125309.this.audioService != null) {
                                Radio125309.this.setTrackTitle(Radio125309.this.audioService.getNowPlayingText());
                            }
                            Radio125309.this.updatePlayPauseButtons(true);
                            if (Radio125309.this.progressBlinker != null && Radio125309.this.timeView != null) {
                                Radio125309.this.progressBlinker.stop();
                                Radio125309.this.timeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio125309.this.seekBar != null) {
                                Radio125309.this.seekBar.setProgress(0);
                            }
                            Radio125309.this.setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            Radio125309.this.updatePlaybackUi();
                            Radio125309.this.updatePlayPauseButtons(true);
                            if (Radio125309.this.progressBlinker != null && Radio125309.this.timeView != null) {
                                Radio125309.this.progressBlinker.stop();
                                Radio125309.this.timeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        // Paused shows the play button and starts the blinking time.
                        case Paused: {
                            Radio125309.this.updatePlayPauseButtons(false);
                            if (Radio125309.this.progressBlinker != null) {
                                Radio125309.this.progressBlinker.start();
                                break;
                            }
                            break;
                        }
                        case Stopped: {
                            if (Radio125309.this.seekBar == null) {
                                Radio125309.this.seekBar = (SeekBar)Radio125309.this.findViewById(R.id.seekbar);
                            }
                            if (Radio125309.this.seekBar != null) {
                                Radio125309.this.seekBar.setProgress(0);
                            }
                            Radio125309.this.setTimeText("0:00");
                            Radio125309.this.updatePlayPauseButtons(false);
                            if (Radio125309.this.progressBlinker != null && Radio125309.this.timeView != null) {
                                Radio125309.this.progressBlinker.stop();
                                Radio125309.this.timeView.setVisibility(View.VISIBLE);
                            }
                            // Stopped clears the title unless it already shows the no_track text.
                            if (Radio125309.this.statusText != null && !Radio125309.this.statusText.equals(Radio125309.this.getString(R.string.no_track))) {
                                Radio125309.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the service.
                    adapter = Radio125309.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorvano.the.nature.healing.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio125309.this.seekBar != null) {
                        // The position extra defaults to 0, giving "0:00".
                        final int intExtra = intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0);
                        Radio125309.this.seekBar.setProgress(intExtra);
                        Radio125309.this.setTimeText(TimeFormatter.format(intExtra));
                    }
                    else {
                        Radio125309.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.dorvano.the.nature.healing.extra.SEEK_POSITION", 0)));
                    }
                }
                else if ("com.dorvano.the.nature.healing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.dorvano.the.nature.healing.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text arriving while stopped becomes
                    // empty, unless the title already shows no_track.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Radio125309.this.getString(R.string.no_track);
                    }
                    else if (Radio125309.this.audioService != null && Radio125309.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio125309.this.statusText != null && !Radio125309.this.statusText.equals(Radio125309.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Radio125309.this.setTrackTitle(stringExtra);
                }
                else if (!"com.dorvano.the.nature.healing.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.dorvano.the.nature.healing.broadcast.ERROR".equals(action)) {
                        final String stringExtra2 = intent.getStringExtra("com.dorvano.the.nature.healing.extra.ERROR_MESSAGE");
                        if (stringExtra2 != null) {
                            Radio125309.this.setTrackTitle(stringExtra2);
                        }
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before the playlist field is replaced, since it compares the service's
                // playlist with the old one.
                if (Radio125309.this.audioService != null && (Radio125309.this.audioService.getPlaylist() == null || Radio125309.this.audioService.getPlaylist().isSameAs(Radio125309.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the new playlist keeps the shuffle mode of
                // the old one, while repeat is forced to OFF.
                final Playlist.ShuffleMode playlistMode = Radio125309.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio125309_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio125309.this.playlist = currentPlaylist;
                    Radio125309.this.playlist.repeatMode = off;
                    Radio125309.this.playlist.shuffleMode = playlistMode;
                    Radio125309.this.checkPlaylistForRename(Radio125309.this.playlist);
                    Radio125309.this.refreshPlaylistView();
                    // The loaded playlist is saved back at once, so the manager's copy and the
                    // file match.
                    Radio125309.this.savePlaylist();
                    if (updateService) {
                        Radio125309.this.audioService.setPlaylist(Radio125309.this.playlist);
                        Radio125309.this.audioService.playerType = 3;
                    }
                    Radio125309.this.updatePlaybackUi();
                    if (Radio125309.this.audioService != null && Radio125309.this.isPlaybackActive() && Radio125309.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio125309.this.progressBlinker != null) {
                        Radio125309.this.progressBlinker.start();
                    }
                }
                // The cache pass runs after every load broadcast, even when the manager had no
                // playlist to hand over.
                Radio125309.this.cacheSyncTask = new CacheSyncTask();
                Radio125309.this.cacheSyncTask.activity = Radio125309.this;
                Radio125309.this.cacheSyncTask.execute();
            }
            else {
                if ("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved file could be used, so the playlist is rebuilt by expanding the
                    // track arrays.
                    Radio125309.this.startPlaylistExpand();
                    return;
                }
                if ("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean updateService = false;
                    if (Radio125309.this.audioService != null && (Radio125309.this.audioService.getPlaylist() == null || Radio125309.this.audioService.getPlaylist().isSameAs(Radio125309.this.playlist))) {
                        updateService = true;
                    }
                    final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode playlistMode2 = Radio125309.this.getPlaylistMode();
                    final Playlist currentPlaylist2 = Radio125309_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist2 != null) {
                        Radio125309.this.playlist = currentPlaylist2;
                        Radio125309.this.playlist.repeatMode = off2;
                        Radio125309.this.playlist.shuffleMode = playlistMode2;
                        Radio125309.this.checkPlaylistForRename(Radio125309.this.playlist);
                        Radio125309.this.refreshPlaylistView();
                        if (updateService) {
                            Radio125309.this.audioService.setPlaylist(Radio125309.this.playlist);
                            Radio125309.this.audioService.playerType = 3;
                        }
                    }
                    // The spinner stops whether or not the manager supplied a playlist.
                    Radio125309.this.stopRefreshSpinner();
                    Radio125309.this.cacheSyncTask = new CacheSyncTask();
                    Radio125309.this.cacheSyncTask.activity = Radio125309.this;
                    Radio125309.this.cacheSyncTask.execute();
                }
                else {
                    if ("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }
                    if ("com.dorvano.the.nature.healing.Radio125309.PlaylistManager.broadcast.ERROR".equals(action)) {
                        final String stringExtra = intent.getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS");
                        if (stringExtra != null) {
                            switch (PlaylistStatus.valueOf(stringExtra)) {
                                // Only an expansion error changes the screen; load and save errors
                                // leave it as it is.
                                case ERROR_EXPANDING: {
                                    Radio125309.this.stopRefreshSpinner();
                                    break;
                                }
                                case ERROR_LOADING:
                                case ERROR_SAVING: {
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dorvano.the.nature.healing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvano.the.nature.healing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}

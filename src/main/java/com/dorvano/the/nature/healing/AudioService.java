package com.dorvano.the.nature.healing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist: streams and remote files from their URLs, downloaded files from the audio
 * cache and assets from the playlist's folder. Screens bind to it and send it play, pause, stop,
 * next and previous commands; it reports its state in local broadcasts and shows an ongoing
 * notification that leads back to the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.dorvano.the.nature.healing.audio.action.START";
    static final String ACTION_PLAY = "com.dorvano.the.nature.healing.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.dorvano.the.nature.healing.audio.action.PAUSE";
    static final String ACTION_STOP = "com.dorvano.the.nature.healing.audio.action.STOP";
    static final String ACTION_NEXT = "com.dorvano.the.nature.healing.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.dorvano.the.nature.healing.audio.action.PREVIOUS";
    static final String EXTRA_PREFIX = "com.dorvano.the.nature.healing.extra.";
    static final String BROADCAST_PREFIX = "com.dorvano.the.nature.healing.broadcast.";
    /**
     * The shared cache that the screens select, where downloaded tracks are found.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running service, so the playlist managers' calls reach it.
     */
    private static volatile AudioService running;

    /**
     * The player type last requested by a screen.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The track that the player holds.
     */
    private AudioItem playerItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoStart;
    /**
     * A play request for a playlist that has yet to be loaded: its id and track index.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;

    /**
     * A playlist manager has loaded a playlist (on its worker thread). It replaces the service's
     * list when the service has none or one of the same owner, and completes a play request that
     * waited for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null || loaded == null) {
                    return;
                }
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex != -1 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
                } else if (service.playlist == null || service.playlist.isSameAs(loaded)) {
                    if (service.playlist != null && service.state != PlaybackState.Stopped) {
                        loaded.setCurrentIndex(service.playlist.getCurrentIndex());
                    }
                    service.setPlaylist(loaded);
                    if (service.autoStart && service.state == PlaybackState.Stopped && loaded.getCurrentItem() != null) {
                        service.play(loaded.getCurrentIndex());
                    }
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a list into the one given. The service keeps playing what it
     * plays; the screens hand it the expanded list with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over a playlist; a list given up no longer counts as playing, and the new one carries
     * the player state.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a playlist adopted from a playlist manager starts playing by itself.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the track plays from the network rather than from the cache or the app.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Whether a track is loaded in the player.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * @return The playback position in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The title of the loaded track, or "" when there is none.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return hasTrack() && item.title != null ? item.title : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Stops and releases the player, so the current track's cache entry can be reset.
     */
    public void stopPlayback() {
        stop();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                playOrStop();
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlayCommand(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track belongs to a list the service does not hold: load that list first.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // A screen marks the chosen track as current before it asks for it, so only the track that
        // the paused player holds is resumed.
        if (state == PlaybackState.Paused
                && AudioItem.areSame(playerItem, index == -1 ? getCurrentItem() : playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index == -1 && playlist != null) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        play(index);
    }

    private void playOrStop() {
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast("TRACK_CHANGED", null, null);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_NAME);
            String cached = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cached != null && new File(cached).exists()) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(item);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcast("POSITION_CHANGED", "SEEK_POSITION", getPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void fail(AudioItem item) {
        String name = item == null ? "" : item.title != null ? item.title : item.uri;
        String message = getString(R.string.error_could_not_open_file, name);
        stop();
        broadcast("ERROR", "ERROR_MESSAGE", message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        broadcast("POSITION_CHANGED", "SEEK_POSITION", getPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        playOrStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentItem());
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * The ongoing notification: the track's title and state, opening the playing screen.
     */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(state.name())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The list's id is the class name of the screen that owns it.
            Intent open = new Intent().setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent newIntent(String broadcast) {
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(String broadcast, String extra, Object value) {
        Intent intent = newIntent(broadcast);
        if (value instanceof String) {
            intent.putExtra(EXTRA_PREFIX + extra, (String) value);
        } else if (value instanceof Integer) {
            intent.putExtra(EXTRA_PREFIX + extra, (Integer) value);
        }
        broadcaster.sendBroadcast(intent);
    }
}

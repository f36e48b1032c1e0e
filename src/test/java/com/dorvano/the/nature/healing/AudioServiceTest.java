/*
 * Tests AudioService's playback commands and SetRingtoneService's sound setting against a playlist
 * built from Radio125211's resource arrays. setUp registers fake media with ShadowMediaPlayer: the
 * live stream lasts an hour, the remote track and the chime asset one second each. It also catches
 * the local broadcasts both services send. Each test drives the bound service through send, which
 * calls onStartCommand directly, idles the main looper and returns the broadcast names in order.
 * The playlist's three items are the stream at index 0, the remote track at 1 and the asset at 2.
 */
package com.dorvano.the.nature.healing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/** Playback through AudioService and sounds set by SetRingtoneService, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.dorvano.the.nature.healing.";
    private static final String STREAM = "http://localhost:8765/Radio125211/;";
    private static final String TRACK = "http://localhost:8765/Radio125211/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * The playlist the tests read back; setUp hands it to the service, so the service's moves show
     * in its current index.
     */
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The station server must be running before the playlist's remote entries are used.
        StationServer.start();
        // The list Radio125211 holds after its manager expanded it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.folder = "Radio125211/radio_playlist_505860_260045_125211";
        builder.id = PREFIX + "Radio125211";
        Resources res = app.getResources();
        playlist = builder.expand(res.getStringArray(R.array.Radio125211_track_files),
                res.getStringArray(R.array.Radio125211_track_titles),
                res.getStringArray(R.array.Radio125211_track_descriptions),
                res.getStringArray(R.array.Radio125211_track_types)).build();

        // With no cache, index 1's remote track plays from its URL, which is why isStreaming holds
        // for it below.
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // nothing downloaded
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // One second, so idleFor(1500) in the repeat test passes the track's end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Turns a file-descriptor source into a key made from its offset, so the chime that the
        // service opens again matches this registration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor chime = app.getAssets().openFd(playlist.folder + "/chime.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(),
                    chime.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addAction(SetRingtoneService.PREFIX + "RINGTONE_SET");
        filter.addAction(SetRingtoneService.PREFIX + "ERROR");
        // Added because an IntentFilter matches only intents whose categories it holds, so
        // broadcasts carrying the default category would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Records the state if present, else the error message, else the action, so
                // ringtone results appear as their action names.
                received.add(state != null ? state : error != null ? error : intent.getAction());
            }
        }, filter);

        Intent bind = new Intent(AudioService.ACTION_START).putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        // The service is created and bound with ACTION_START and player type 3; the commands come
        // later through send.
        controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Destroying the service keeps its player and state from reaching the next test.
        controller.destroy();
    }

    /** Sends a command as the screens do and returns the broadcasts it caused. */
    private List<String> send(String action, int trackIndex) {
        received.clear();
        // Pause, Stop and Next are sent with index -1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(getMainLooper()).idle();
        // A copy, so clearing received in the next send does not change a list a test is still
        // checking.
        return new ArrayList<>(received);
    }

    @Test
    public void playPauseResumeAndStop() {
        assertEquals(List.of("Preparing", "Playing"), send(AudioService.ACTION_PLAY, 1));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Forest Morning", service.getNowPlayingText());
        assertEquals(List.of("Paused"), send(AudioService.ACTION_PAUSE, -1));
        assertEquals(List.of("Playing"), send(AudioService.ACTION_PLAY, 1));
        assertEquals(List.of("Stopped"), send(AudioService.ACTION_STOP, -1));
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        assertEquals(List.of("Preparing", "Playing"), send(AudioService.ACTION_PLAY, 2));
        assertFalse(service.isStreaming());
        // Past the last track: stop when not repeating, start again when repeating all.
        assertEquals(List.of("Stopped"), send(AudioService.ACTION_NEXT, -1));
        assertEquals(-1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PLAY, 2);
        // With ALL_TRACKS, Next from index 2 wraps to index 0, the stream.
        assertEquals(List.of("Preparing", "Playing"), send(AudioService.ACTION_NEXT, -1));
        assertEquals(STREAM, service.getCurrentItem().uri);

        // Repeating one track: it plays again when it ends; Next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 1);
        received.clear();
        // 1500 ms passes the track's 1000 ms length, so its completion and the replay under
        // ONE_TRACK both run within this idle.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of("Preparing", "Playing"), received);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), send(AudioService.ACTION_NEXT, -1));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleWithNoCurrentTrackCanStartOnAnyTrack() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> picked = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // Reset on every pass so each advance starts from no current track.
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            picked.add(playlist.getCurrentIndex());
        }
        // All three indices must appear; the chance that 100 shuffled picks miss one is about 3 ×
        // (2/3)^100, about 7e-18.
        assertEquals(Set.of(0, 1, 2), picked);
    }

    @Test
    public void mediaThatFailsIsReported() {
        // Opening the stream now throws, so the play fails after Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("offline"));
        assertEquals(List.of("Preparing", "Stopped", "Could not open Radio 125211 live"),
                send(AudioService.ACTION_PLAY, 0));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundIsSetFromAnAssetButNotFromALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", playlist.getItem(2))
                .putExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The same intent is reused with only the item changed, to the live stream at index 0,
        // which must end in ERROR.
        intent.putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", playlist.getItem(0));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Both intents are handled before the looper runs, so their broadcasts arrive in send
        // order.
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of(SetRingtoneService.PREFIX + "RINGTONE_SET", SetRingtoneService.PREFIX + "ERROR"), received);
        File sound = new File(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).getPath());
        try (AssetFileDescriptor chime = app.getAssets().openFd(playlist.folder + "/chime.mp3")) {
            // The sound file set as the notification default must be as long as the chime asset it
            // was copied from.
            assertEquals(chime.getLength(), sound.length());
        }
    }
}

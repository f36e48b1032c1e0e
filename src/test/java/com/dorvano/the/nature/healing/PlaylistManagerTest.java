/*
 * Drives the playlist manager service with EXPAND, SAVE and LOAD intents, then checks the
 * broadcasts it sends back and the playlist and status it leaves behind. Before each test the
 * station server is started and one receiver for the five reply actions is registered. run() then
 * fires a single intent through a freshly built service and collects what that receiver got. The
 * current playlist and the status outlive each short-lived service instance, so a test sets or
 * clears the playlist before the command it checks, and reads the results back through
 * getCurrentPlaylist and readStatus. The last test drives a second station's manager through its
 * own load-intent helper instead of run().
 */
package com.dorvano.the.nature.healing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

/** Radio125211's playlist manager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and reply names. run() appends "action." and a command to
     * build a request, and cuts "broadcast." off each reply, so PM + "broadcast.PLAYLIST_SAVED" is
     * reported as "PLAYLIST_SAVED".
     */
    private static final String PM = "com.dorvano.the.nature.healing.Radio125211.PlaylistManager.";
    /**
     * Extra keys carry a different prefix, without the station name; the Radio125421 test reads
     * its STATUS extra under this same prefix.
     */
    private static final String EXTRA = "com.dorvano.the.nature.healing.PlaylistManager.extra.";
    private static final String FILE = "Radio125211_playlist.json";
    /**
     * Serves as the playlist folder and also, after a load, as the expected playlist name, since
     * no name is ever set on the builder.
     */
    private static final String FOLDER = "Radio125211/radio_playlist_505860_260045_125211";
    /**
     * Playlist id; replies that name a playlist carry it in the PLAYLIST_ID extra.
     */
    private static final String OWNER = "com.dorvano.the.nature.healing.Radio125211";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread and cleared at the start of every run(), so it
     * only ever holds the replies to one command.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // The expected track URIs point at localhost:8765, so the station server is started before
        // every test.
        StationServer.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // IntentFilter.match fails when an intent has a category the filter lacks. Adding DEFAULT
        // lets replies tagged with it through, while replies with no categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one command on the manager and returns the broadcasts it sent, as "ACTION extra". */
    private List<String> run(String action, Intent extras, String extra) {
        received.clear();
        // An explicit intent for the service class with no data URI. putExtras copies every extra
        // of the given intent, so callers pass their arguments in a bare Intent.
        Intent intent = new Intent(PM + "action." + action, null, app, Radio125211_PlaylistManager.class).putExtras(extras);
        // The controller calls onHandleIntent on the test thread, so the command has finished by
        // the next line; each command gets a new service instance.
        Robolectric.buildIntentService(Radio125211_PlaylistManager.class, intent).create().handleIntent().destroy();
        // Replies are posted to the main looper rather than delivered at once; without idling it,
        // received would still be empty here.
        shadowOf(getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent i : received) {
            // Each reply becomes its action suffix plus one chosen extra. A reply lacking that
            // extra yields the text null, as in "PLAYLIST_SAVED null" when PLAYLIST_ID is asked
            // for.
            result.add(i.getAction().substring((PM + "broadcast.").length()) + " " + i.getStringExtra(EXTRA + extra));
        }
        return result;
    }

    /**
     * Arguments of a LOAD: the file to read, and the greatest age in milliseconds that still
     * counts as fresh.
     */
    private static Intent load(String filename, long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandReadsTheStationPlaylistAndSavesTheList() {
        // As Radio125211.expandPlaylist does it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.folder = FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = OWNER;
        // EXPAND works on the manager's current playlist, so the built list is installed first.
        Radio125211_PlaylistManager.setCurrentPlaylist(builder.build());
        // Track data comes from four parallel string-array resources; SAVE_AFTER_EXPANDING makes
        // the manager also save the result to FILE.
        Intent extras = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio125211_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio125211_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio125211_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio125211_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // Expansion is reported before saving. The save reply has no PLAYLIST_ID extra, hence
        // null.
        assertEquals(List.of("PLAYLIST_EXPANDED " + OWNER, "PLAYLIST_SAVED null"), run("EXPAND", extras, "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Radio125211_PlaylistManager.readStatus(app));
        Playlist list = Radio125211_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER, list.folder);
        assertEquals(3, list.size());
        // Track 0 is a live stream whose URI is kept whole, trailing semicolon included, while the
        // asset track at index 2 keeps only its file name.
        assertEquals("http://localhost:8765/Radio125211/;", list.getUri(0));
        assertEquals(AudioItem.TrackType.STREAM, list.getItem(0).type);
        assertEquals("Radio 125211 live", list.getItem(0).title);
        assertEquals(AudioItem.TrackType.FILE, list.getItem(1).type);
        assertEquals(AudioItem.TrackType.ASSET, list.getItem(2).type);
        assertEquals("chime.mp3", list.getUri(2));
    }

    @Test
    public void savedListLoadsFreshButNotStaleOrMissing() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.folder = FOLDER;
        builder.id = OWNER;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.options = "kept";
        // Here the tracks are added on the builder itself, so SAVE can be tested without an
        // EXPAND.
        Playlist saved = builder.addTracks(app, R.array.Radio125211_track_files, R.array.Radio125211_track_titles,
                R.array.Radio125211_track_descriptions, R.array.Radio125211_track_types).build();
        // A current index, a paused state and an artist set only on track 1 give the load
        // something beyond the track list to restore.
        saved.setCurrentIndex(2);
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.getItem(1).artist = "The Woodland Choir";
        Radio125211_PlaylistManager.setCurrentPlaylist(saved);
        // The SAVE reply names the file in its FILENAME extra.
        assertEquals(List.of("PLAYLIST_SAVED " + FILE), run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE), "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Radio125211_PlaylistManager.readStatus(app));

        // With the current playlist cleared, any playlist present after the LOAD must have come
        // from the file.
        Radio125211_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, far more than the age of the file just written, so the load
        // succeeds and the status becomes FRESH.
        assertEquals(List.of("PLAYLIST_LOADED " + OWNER), run("LOAD", load(FILE, 86400000L), "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Radio125211_PlaylistManager.readStatus(app));
        Playlist loaded = Radio125211_PlaylistManager.getCurrentPlaylist();
        assertEquals(FOLDER, loaded.folder);
        assertEquals(FOLDER, loaded.name);
        assertEquals("kept", loaded.options);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(saved.getUri(i), loaded.getUri(i));
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        assertEquals("The Woodland Choir", loaded.getItem(1).artist);
        // The album was never set, and it comes back as null rather than an empty string.
        assertNull(loaded.getItem(1).album);

        // Sleeping 5 ms makes the file older than the 1 ms limit below, so the same file is now
        // refused as STALE.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run("LOAD", load(FILE, 1L), "STATUS"));
        assertEquals(PlaylistStatus.STALE, Radio125211_PlaylistManager.readStatus(app));
        // A file that does not exist is refused with NOT_FOUND, and that status is what readStatus
        // reports afterwards.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run("LOAD", load("missing.json", 0L), "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio125211_PlaylistManager.readStatus(app));
    }

    @Test
    public void aManagerWithoutAScreenAnswersALoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> answers = new ArrayList<>();
        // This manager's names come from getPrefix(). Its replies need their own receiver, because
        // the one from listen() only hears Radio125211's actions.
        IntentFilter filter = new IntentFilter(Radio125421_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Radio125421_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // No screen is involved: the load intent comes from the manager's own factory method and
        // is started through the application.
        app.startService(Radio125421_PlaylistManager.createLoadIntent(app, "Radio125421_playlist.json"));
        // Host.pump() is relied on to run the service and deliver its reply before the receiver is
        // removed on the next line.
        Host.pump();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one reply is expected: no file of that name has been saved, so the load is
        // refused as NOT_FOUND.
        assertEquals(1, answers.size());
        assertEquals(Radio125421_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra("com.dorvano.the.nature.healing.PlaylistManager.extra.STATUS"));
    }
}

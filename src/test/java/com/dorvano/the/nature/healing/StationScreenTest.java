/*
 * Runs every player station listed in the home screen's class array through its jobs under
 * Robolectric, one parameterized run per class name parsed from arrays.xml. Before each test
 * Host.start runs and the station is opened from a freshly set-up HomeActivity, and Host.stop runs
 * after it. Tests act through Host helpers and check row texts, the audio service's state and
 * playlist, shown dialogs and started intents.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each station screen on the home screen's list, opened from it: its jobs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    private final String name;
    private Activity station;

    public StationScreenTest(String name) {
        this.name = name;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module's
        // root.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")));
        // DOTALL lets the lazy group span the array's lines and stop at its first closing tag; if
        // the array is absent, list.group(1) throws IllegalStateException before any test runs.
        Matcher list = Pattern.compile("name=\"home_screen_classes\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        list.find();
        List<Object[]> names = new ArrayList<>();
        // Only items made wholly of word characters match, so an item holding a dot or a space is
        // skipped.
        for (Matcher item = Pattern.compile("<item>(\\w+)</item>").matcher(list.group(1)); item.find(); ) {
            // The screens without a player have their own test.
            if (!InfoScreenTest.SCREENS.contains(item.group(1))) {
                names.add(new Object[]{item.group(1)});
            }
        }
        return names;
    }

    @Before
    public void openFromHome() throws Exception {
        Host.start();
        station = Host.openStation(Robolectric.buildActivity(HomeActivity.class).setup().get(), name);
    }

    @After
    public void close() throws Exception {
        Host.stop();
    }

    /**
     * The titles array is found by name, name plus "_track_titles"; if it is absent, getIdentifier
     * returns 0 and getStringArray throws.
     */
    private String firstTitle() {
        return station.getResources().getStringArray(
                station.getResources().getIdentifier(name + "_track_titles", "array", station.getPackageName()))[0];
    }

    private String track() {
        // The URL that these tests pair with row 1 of each station, under a folder named after the
        // station.
        return "http://localhost:8765/" + name + "/track1.mp3";
    }

    @Test
    public void showsItsPlaylist() {
        // Passes only when each array item is the simple class name of the activity that Host
        // opens.
        assertEquals(name, station.getClass().getSimpleName());
        assertTrue(Host.texts(Host.rows(station).get(0)).startsWith(firstTitle() + "\n"));
    }

    @Test
    public void playsPausesAndStops() throws Exception {
        Host.click(station, R.id.play);
        assertTrue(Host.texts(Host.rows(station).get(0)).contains("Playing"));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        Host.click(station, R.id.pause);
        assertTrue(Host.texts(Host.rows(station).get(0)).contains("Paused"));
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        Host.click(station, R.id.stop);
        assertTrue(Host.audioService.isStopped());
        // After a stop the first row must no longer show the paused state.
        assertFalse(Host.texts(Host.rows(station).get(0)).contains("Paused"));
        // A track tapped while another is paused plays from its start, through to its end.
        Host.click(station, R.id.play);
        Host.click(station, R.id.pause);
        // Row 1 is tapped while row 0's track is paused, so the service has to load a new track
        // rather than resume.
        Host.rows(station).get(1).performClick();
        Host.pump();
        // Five seconds of main-looper time let the new track reach its end, so the current item
        // has moved past it or is gone.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Host.pump();
        AudioItem now = Host.audioService.getCurrentItem();
        assertFalse(now != null && track().equals(now.uri));
    }

    @Test
    public void showsEachTracksOwnInfo() throws Exception {
        // The recorded track's tags, as the device reads them.
        ShadowMediaMetadataRetriever.addMetadata(track(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Forest Morning");
        ShadowMediaMetadataRetriever.addMetadata(track(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");
        assertTrue(Host.contextAction(station, 1, 6));
        String file = Host.dialogTexts();
        assertTrue(file, file.startsWith("Track Info\nForest Morning\n") && file.contains("\nDawn Chorus\n"));
        assertTrue(Host.contextAction(station, 0, 6));
        String dialog = Host.dialogTexts();
        assertTrue(dialog, dialog.startsWith("Track Info\n" + firstTitle()));
        assertTrue(dialog, dialog.contains("Status: Online\nCurrent listeners: "));
        // The progress dialogs are gone: the info is the only dialog on screen.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing).count());
    }

    @Test
    public void forgetsADownloadWhoseFileIsGone() throws Exception {
        assertTrue(Host.contextAction(station, 1, 12));
        // Deletes the downloaded file while its cache entry stays, then reopens the station from a
        // new home screen.
        assertTrue(new File(Host.audioCacheService.getPath(track())).delete());
        Host.back(station);
        station = Host.openStation(Robolectric.buildActivity(HomeActivity.class).setup().get(), name);
        // The reopened list must drop the Cached mark for the missing file, and the same context
        // action must succeed again.
        assertFalse(Host.texts(Host.rows(station).get(1)).contains("Cached"));
        assertTrue(Host.contextAction(station, 1, 12));
    }

    @Test
    public void sharesThePlayingTrack() throws Exception {
        Host.click(station, R.id.play);
        Host.menu(station, R.id.share);
        Intent sent = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + firstTitle()));
    }

    @Test
    public void refreshesItsPlaylist() throws Exception {
        File saved = station.getFileStreamPath(name + "_playlist.json");
        // getFileStreamPath resolves the saved list in the app's files directory, so deleting it
        // proves the refresh writes it anew.
        assertTrue(saved.delete());
        Host.menu(station, R.id.refresh);
        assertTrue(saved.exists());
        assertTrue(Host.texts(Host.rows(station).get(0)).startsWith(firstTitle()));
    }

    @Test
    public void changesRepeatAndShuffle() throws Exception {
        Host.click(station, R.id.play);
        Host.menu(station, R.id.repeat_mode_all);
        Host.menu(station, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
        // getShuffleMode returns SEQUENTIAL when the service holds no playlist, so this also
        // proves the menu changes reached the playlist that the service holds.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
        // The list built again keeps the shuffle in force.
        Host.menu(station, R.id.refresh);
        // Checked again after the refresh, the shuffle mode must survive the list being built
        // anew.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getShuffleMode());
    }
}

/*
 * Runs, for each of four station screens, a check that the screen opened from the home list is the
 * right class and shows its playlist. A second check taps row 0 and expects a Track Info dialog
 * with the first title and the live stream's online status. Host supplies the station server,
 * services and dialog texts.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The station screens that show their playlist and track info only (no player), opened from the
 * home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InfoScreenTest {
    /**
     * Each name is both the activity's simple class name and the prefix of its title and track
     * resources.
     */
    static final List<String> SCREENS = Arrays.asList("Radio125261", "Radio125332", "Radio125382", "Radio125500");

    private final String name;
    private Activity station;

    public InfoScreenTest(String name) {
        this.name = name;
    }

    /**
     * Each run is labelled by its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> names = new ArrayList<>();
        for (String screen : SCREENS) {
            names.add(new Object[]{screen});
        }
        return names;
    }

    @Before
    public void openFromHome() throws Exception {
        // Each test gets a fresh Host and opens the screen from a new home activity.
        Host.start();
        station = Host.openStation(Robolectric.buildActivity(HomeActivity.class).setup().get(), name);
    }

    @After
    public void close() throws Exception {
        Host.stop();
    }

    /**
     * Looks up the array named after the screen, such as Radio125261_track_titles, and takes its
     * first entry.
     */
    private String firstTitle() {
        return station.getResources().getStringArray(
                station.getResources().getIdentifier(name + "_track_titles", "array", station.getPackageName()))[0];
    }

    @Test
    public void showsItsPlaylist() {
        assertEquals(name, station.getClass().getSimpleName());
        // The newline makes the title a whole line of the row's text, not just a prefix of a
        // longer one.
        assertTrue(Host.texts(Host.rows(station).get(0)).startsWith(firstTitle() + "\n"));
    }

    @Test
    public void aTapOnARowShowsTheLiveStreamsStatus() throws Exception {
        Host.rows(station).get(0).performClick();
        // The dialog only shows after pump has run the work the tap set going.
        Host.pump();
        String dialog = Host.dialogTexts();
        // The dialog text is passed as the message so a failure shows what was on screen.
        assertTrue(dialog, dialog.startsWith("Track Info\n" + firstTitle()));
        assertTrue(dialog, dialog.contains("Status: Online\nCurrent listeners: "));
    }
}

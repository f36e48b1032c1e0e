/*
 * Opens Radio125211 from the home screen through Host and picks context-menu group 12 on row 1,
 * the remote track. The test then checks that the track's file is in the cache with content, and
 * that the row shows "Cached" once playback is stopped.
 */
package com.dorvano.the.nature.healing;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
    @After
    public void close() throws Exception {
        // Host.stop closes the screens and services so none reach the next test.
        Host.stop();
    }

    @Test
    public void downloadsARemoteTrackFromItsRowIntoTheCache() throws Exception {
        Host.start();
        Radio125211 station = (Radio125211) Host.openStation(
                Robolectric.buildActivity(HomeActivity.class).setup().get(), "Radio125211");
        String uri = "http://localhost:8765/Radio125211/track1.mp3";
        // contextAction returns false if row 1's menu has no group 12 entry.
        assertTrue(Host.contextAction(station, 1, 12));
        assertTrue(Host.audioCacheService.isDownloaded(uri));
        assertTrue(new File(Host.audioCacheService.getPath(uri)).length() > 0);
        Host.click(station, R.id.stop);
        assertTrue(Host.texts(Host.rows(station).get(1)).contains("Cached"));
    }
}

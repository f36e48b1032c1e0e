/*
 * Looks up Shoutcast listener figures for a stream URL against the local station server and checks
 * what StreamInfoTask reports to its listener. The listener appends each callback to calls in
 * arrival order, either as a ShoutcastInfo or as a "url code" string, so both the content and the
 * order of the callbacks can be asserted.
 */
package com.dorvano.the.nature.healing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private final List<Object> calls = new ArrayList<>();
    private final StreamInfoTask.TrackLoadListener listener = new StreamInfoTask.TrackLoadListener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @Before
    public void startStation() throws Exception {
        StationServer.start();
    }

    /**
     * get() waits for the background work; idling the main looper then runs the result callbacks
     * posted there. Without the idle, calls could still be empty.
     */
    private void lookUp(String streamUrl) throws Exception {
        new StreamInfoTask(listener).execute(streamUrl).get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusIsReadFromTheStationServer() throws Exception {
        lookUp("http://localhost:8765/Radio125211/;");
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(16, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(33, info.peakListeners);
        assertEquals(200, info.maxListeners);
        assertEquals(14, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Rain on Leaves, Distant Thunder", info.getName());
    }

    @Test
    public void httpErrorIsReportedWithTheStreamUrlThenEmptyInfo() throws Exception {
        lookUp("http://localhost:8765/Offline/;");
        // A failing lookup first reports the URL with code -3, then still delivers the shared
        // empty() instance, for two calls in all.
        assertEquals("http://localhost:8765/Offline/; -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
        assertEquals(2, calls.size());
    }
}

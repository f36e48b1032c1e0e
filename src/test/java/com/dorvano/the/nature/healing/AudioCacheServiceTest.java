/*
 * Tests the audio cache against a StationServer. The first test queues a track and runs the
 * IntentServices this starts, in order, by hand. It checks the download broadcast, the file and
 * the cache state, then builds a new service to check that the saved cache is read back. The
 * second test checks that HttpHelper leaves no file behind when the download is run with a
 * particular progress listener.
 */
package com.dorvano.the.nature.healing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import station.StationServer;

/** The audio cache as a screen uses it: select the shared cache, queue a download, save, reload. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache.dat";
    private static final String TRACK = "http://localhost:8765/Radio125211/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the IntentServices started so far, and those their broadcasts start, in order. */
    @SuppressWarnings("unchecked")
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        shadowOf(getMainLooper()).idle();
        // Robolectric only records started services. Each recorded intent's IntentService is built
        // from its class name and run through create, handleIntent and destroy. Idling the main
        // looper between runs delivers the broadcasts they sent, which can start more services, so
        // the loop runs until none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            names.add(service.getSimpleName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        }
        return names;
    }

    @Test
    public void queuedDownloadIsFetchedIntoTheCacheSavedAndReloaded() throws Exception {
        StationServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap(CACHE, null);
        List<String> downloaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dorvano.the.nature.healing.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent.getStringExtra("com.dorvano.the.nature.healing.extra.FROM_URI"));
            }
        }, filter);

        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectCache(CACHE);
        assertTrue(cache.queueDownload(TRACK));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TRACK).state);
        // The names come back in run order: the cache is loaded, then the file is fetched, then
        // the cache is saved.
        assertEquals(Arrays.asList("AudioCacheLoader", "FileDownloader", "AudioCacheSaver"), runStartedServices());

        // Exactly one DOWNLOADED broadcast arrived, and its FROM_URI is the track's URL.
        assertEquals(List.of(TRACK), downloaded);
        CacheItem item = cache.getItem(TRACK);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        byte[] bytes = Files.readAllBytes(new File(cache.getPath(TRACK)).toPath());
        // The file begins with the "ID3" header, so it holds the served track's bytes.
        assertArrayEquals("ID3".getBytes(), Arrays.copyOf(bytes, 3));
        // The cached file lies under external storage, which the test set as mounted above.
        assertTrue(cache.getPath(TRACK).startsWith(Environment.getExternalStorageDirectory().getPath()));

        // A new service reads the saved cache back.
        controller.destroy();
        AudioCacheService.registerCacheMap(CACHE, null);
        // Services started by the destroy and the registration run here, and their names are not
        // checked.
        runStartedServices();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService reloaded = controller.get();
        reloaded.selectCache(CACHE);
        // Only the loader runs now; nothing is fetched or saved, because the track is already
        // downloaded.
        assertEquals(List.of("AudioCacheLoader"), runStartedServices());
        assertTrue(reloaded.isDownloaded(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getItem(TRACK).state);
        assertEquals(item.path, reloaded.getPath(TRACK));
        // Asked for again, the download is found in the cache and its notification goes again.
        assertTrue(reloaded.startDownload(TRACK, false, false, null));
        // The service has already left the foreground when startDownload returns.
        assertTrue(shadowOf(reloaded).isForegroundStopped());
        controller.destroy();
    }

    @Test
    public void stoppedDownloadLeavesNoFileToBeTakenForAFinishedOne() throws Exception {
        StationServer.start();
        File dest = new File(app.getCacheDir(), "track1.mp3");
        // Downloads the track with update threshold 1 and a reportProgress that returns true every
        // time; the test then requires that dest does not exist.
        HttpHelper.downloadToFile(HttpHelper.openConnection(TRACK, null, null, 5000, 5000), dest,
                new HttpHelper.ProgressListener() {
                    @Override
                    public int getUpdateThreshold() {
                        return 1;
                    }

                    @Override
                    public void setTotalBytes(long total) {
                    }

                    @Override
                    public boolean reportProgress(long currentBytes) {
                        return true;
                    }
                });
        assertFalse(dest.exists());
    }
}

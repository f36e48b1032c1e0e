/*
 * Checks that AssetInfoTask and FileInfoTask turn MediaMetadataRetriever tags into a TrackInfo.
 * Under Robolectric the retriever is shadowed and only returns values registered beforehand for
 * the same data source. Each test therefore registers tags for exactly the source its task will
 * open: an asset's descriptor, offset and length, or a URL. The callback stores its result in a
 * one-element array, and the test waits on the task and idles the main looper before reading the
 * fields.
 */
package com.dorvano.the.nature.healing;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagInfoTaskTest {
    /**
     * An array element, unlike a local variable, can be assigned from inside the lambdas.
     */
    private final TrackInfo[] result = new TrackInfo[1];

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio125211/radio_playlist_505860_260045_125211/chime.mp3");
        // The shadow matches sources by value, so the descriptor, start offset and length must
        // equal what the task passes to setDataSource, or no tag is found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Wind Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Garden Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2018");
        // The callback runs on the main looper, which the idle below drains before the asserts.
        new AssetInfoTask(info -> result[0] = info).execute(fd).get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Chime", result[0].title);
        assertEquals("Wind Bells", result[0].artist);
        assertEquals("Garden Sounds", result[0].album);
        assertEquals("2018", result[0].year);
    }

    @Test
    public void remoteFileTagsAreReadAndAMissingTagIsBlank() throws Exception {
        String url = "http://localhost:8765/Radio125211/track1.mp3";
        // A URL serves directly as its own data source key; no album is registered for it.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Forest Morning");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "The Woodland Choir");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2016");
        new FileInfoTask(info -> result[0] = info).execute(url).get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Forest Morning", result[0].title);
        assertEquals("The Woodland Choir", result[0].artist);
        // An absent tag becomes an empty string rather than staying null.
        assertEquals("", result[0].album);
        assertEquals("2016", result[0].year);
    }
}

package com.dorvano.the.nature.healing;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup run in the background: the common type of the stream status task and the tag
 * tasks, so a screen keeps whichever is running in one field and can cancel it. The result is handed
 * over on the main thread; a cancelled task hands over nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the title, artist, album and year tags from a retriever whose data source is set.
     * Missing tags are ""; with none at all the result is {@link TrackInfo#empty()}.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {

        // extractMetadata returns null for a missing key, which is mapped to "" below.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning the shared EMPTY lets callers test for "no tags" by identity against
        // TrackInfo.empty().
        if (title == null && artist == null && album == null && year == null)
            return TrackInfo.empty();
        return new TrackInfo(title != null ? title : "", artist != null ? artist : "",
                album != null ? album : "", year != null ? year : "");
    }
}

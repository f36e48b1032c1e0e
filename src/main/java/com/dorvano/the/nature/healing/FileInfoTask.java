/*
 * Reads a track's tags in the background and hands them to the callback from onPostExecute. The
 * uri's scheme picks the retriever's data source, readTags does the reading, and the retriever is
 * released in every case. Any runtime failure while setting the source or reading yields null, so
 * the callback may receive null instead of a TrackInfo.
 */
package com.dorvano.the.nature.healing;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file track, given by its local path or its http(s) URL, and hands them to a
 * {@link TrackInfoCallback}.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {

        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {

        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https uris use the overload that takes a header map, here an empty
            // one; any other string is treated as a local file path.
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is freed even when reading fails.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        callback.onTrackInfo(info);
    }
}

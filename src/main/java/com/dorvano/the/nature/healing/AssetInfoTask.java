package com.dorvano.the.nature.healing;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened with {@code AssetManager.openFd}, and hands them to a
 * {@link TrackInfoCallback}. The task closes the descriptor when it is done with it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {

        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {

        // Only the first descriptor is read.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can cover the whole package file, so the offset and length bound the
            // asset inside it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // On failure the callback gets null instead of tags.
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed.
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        // info is null when the tags could not be read.
        callback.onTrackInfo(info);
    }
}

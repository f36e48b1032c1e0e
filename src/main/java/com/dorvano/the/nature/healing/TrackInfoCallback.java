package com.dorvano.the.nature.healing;

/**
 * Receives the tags a file or asset task read, on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param info the track's tags; null when the track could not be opened, {@link TrackInfo#empty()}
     *             when it has no tags
     */
    void onTrackInfo(TrackInfo info);
}

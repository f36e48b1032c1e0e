package com.dorvano.the.nature.healing;

/**
 * The tags of a file or asset track: title, artist, album and year. A tag that is missing is "".
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Fields are stored as given. TrackInfoFormatter trims them, so callers pass "" rather than
     * null, as readTags does.
     */
    TrackInfo(String title, String artist, String album, String year) {

        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * "No tags": one shared instance, compared by identity.
     */
    static TrackInfo empty() {

        return EMPTY;
    }
}

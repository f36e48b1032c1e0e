package com.dorvano.the.nature.healing;

/**
 * Turns a track's tags into the texts of the track info dialog's title, year and album fields.
 */
final class TrackInfoFormatter {

    private TrackInfoFormatter() {
    }

    /**
     * The title tag, with the artist tag on the next line when there is one (the tags hold no
     * lyrics, so the title and who sings it are what this line can show).
     */
    static String formatTitleAndLyrics(TrackInfo info) {

        String title = info.title.trim();
        String artist = info.artist.trim();
        if (artist.length() == 0)
            return title;
        if (title.length() == 0)
            return artist;
        // Uses the platform line separator. With only one tag set, that tag is returned alone;
        // with both blank the result is "".
        return title + System.getProperty("line.separator") + artist;
    }

    static String formatReleaseDate(TrackInfo info) {

        return info.year.trim();
    }

    static String formatAlbumTitle(TrackInfo info) {

        return info.album.trim();
    }
}

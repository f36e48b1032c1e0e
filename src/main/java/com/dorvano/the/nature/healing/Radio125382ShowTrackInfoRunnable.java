/*
 * Runnable that switches radio into its track-info view for one AudioItem using only the item's
 * own title and description. Dialog 3 is closed and the pending lookup cleared first, then the six
 * track fields are rewritten, and showDialog(2) runs last so it opens after every field is set.
 */
package com.dorvano.the.nature.healing;

final class Radio125382ShowTrackInfoRunnable implements Runnable
{
    final com.dorvano.the.nature.healing.AudioItem item;
    final com.dorvano.the.nature.healing.Radio125382 radio;

    Radio125382ShowTrackInfoRunnable(com.dorvano.the.nature.healing.Radio125382 radio, com.dorvano.the.nature.healing.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        com.dorvano.the.nature.healing.Radio125382.clearPendingTrackInfo(radio);
        // Unlike Radio125382TrackInfoCallback, this calls removeTrackInfoDialog before setting the fields, not after.
        com.dorvano.the.nature.healing.Radio125382.removeTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        // Artist, album, year and shoutcast get empty strings, not the values of any earlier
        // track.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        com.dorvano.the.nature.healing.Radio125382.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

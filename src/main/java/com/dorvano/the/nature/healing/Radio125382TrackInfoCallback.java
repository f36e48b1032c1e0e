/*
 * TrackInfoCallback that, when a lookup for one AudioItem finishes, copies the result into radio's
 * track fields and opens dialog 2. Title and description always come from the item, and only
 * artist, album and year depend on the returned TrackInfo.
 */
package com.dorvano.the.nature.healing;

final class Radio125382TrackInfoCallback implements com.dorvano.the.nature.healing.TrackInfoCallback
{
    final com.dorvano.the.nature.healing.Radio125382 radio;
    final com.dorvano.the.nature.healing.AudioItem item;

    Radio125382TrackInfoCallback(com.dorvano.the.nature.healing.Radio125382 radio, com.dorvano.the.nature.healing.AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.dorvano.the.nature.healing.TrackInfo itemInfo)
    {
        radio.removeDialog(3);
        com.dorvano.the.nature.healing.Radio125382.clearPendingTrackInfo(radio);
        radio.trackTitle = item.title;
        // A null result still opens dialog 2, and the three lookup fields become empty strings
        // instead of keeping the previous track's values.
        if(itemInfo != null)
        {
            radio.trackArtist = itemInfo.artist;
            radio.trackAlbum = itemInfo.album;
            radio.trackYear = itemInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        com.dorvano.the.nature.healing.Radio125382.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // Here the old track-info dialog is removed only after all fields are set, just before
        // showDialog(2).
        com.dorvano.the.nature.healing.Radio125382.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}

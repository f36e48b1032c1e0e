/*
 * Takes the result of a track info lookup for one item and shows it in dialog 2: the item's title
 * and description plus the result's artist, album and year, which become empty strings when the
 * result is null; the Shoutcast text is always emptied.
 */
package com.dorvano.the.nature.healing;

final class Radio124989TrackInfoCallback implements com.dorvano.the.nature.healing.TrackInfoCallback
{
    
    final Radio124989 radio;
    final AudioItem item;
    
    Radio124989TrackInfoCallback(final Radio124989 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio124989.clearPendingTrackInfo(radio);
        radio.infoTitle = this.item.title;
        if (trackInfo != null)
        {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        }
        else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = this.item.description;
        Radio124989.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // Removing dialog 2 after every field is set, just before showDialog(2), makes it be
        // created again from the new values.
        Radio124989.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}

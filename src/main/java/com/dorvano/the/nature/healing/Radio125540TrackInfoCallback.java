/*
 * Receives the tag lookup result for an item and shows it on Radio125540. It dismisses dialog 3
 * and clears the pending lookup, then takes title and description from the item and artist, album
 * and year from the tags. It sets showingTrackInfo and removes the old track info dialog before
 * opening dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125540TrackInfoCallback implements TrackInfoCallback
{
    final Radio125540 outer;
    final AudioItem item;

    Radio125540TrackInfoCallback(Radio125540 radio, AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        Radio125540.clearPendingTrackInfo(this.outer);

        this.outer.infoTitle = this.item.title;

        // A null result blanks the three tag fields rather than leaving them null.
        // TrackInfo.empty() needs no branch here because its fields are already "".
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }

        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;

        Radio125540.resetTrackInfoScroll(this.outer);

        this.outer.showingTrackInfo = true;

        // Here the old dialog goes only after every field and the flag are set, just before
        // showDialog(2).
        Radio125540.removeTrackInfoDialog(this.outer);

        this.outer.showDialog(2);
    }
}

/*
 * Shows the track info dialog for one item from the item alone: its title and description, with
 * artist, album, year and Shoutcast text set empty.
 */
package com.dorvano.the.nature.healing;

final class Radio124989ShowTrackInfoRunnable implements Runnable
{
    
    final Radio124989 radio;
    final AudioItem item;
    
    Radio124989ShowTrackInfoRunnable(final Radio124989 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio124989.clearPendingTrackInfo(radio);
        // The old dialog 2 is removed before the fields are set; showDialog(2) at the end then
        // creates it again.
        Radio124989.removeTrackInfoDialog(radio);
        radio.infoTitle = this.item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = this.item.description;
        Radio124989.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

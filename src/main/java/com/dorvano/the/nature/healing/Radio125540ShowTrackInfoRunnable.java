/*
 * Shows track info for an AudioItem from the item alone. It clears the pending lookup and
 * dismisses dialog 3, then sets the title and description from the item and blanks artist, album,
 * year and Shoutcast, and finally opens dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125540ShowTrackInfoRunnable implements Runnable
{
    final Radio125540 outer;
    final AudioItem item;

    Radio125540ShowTrackInfoRunnable(Radio125540 radio, AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Radio125540.clearPendingTrackInfo(this.outer);

        // The old track info dialog is removed before any field changes.
        Radio125540.removeTrackInfoDialog(this.outer);

        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;

        Radio125540.resetTrackInfoScroll(this.outer);

        // The flag is set before showDialog(2), so anything that runs while the dialog is created
        // already sees it true.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

/*
 * Shows an item's track info using only its own title and description. Artist, album, year and
 * shoutcast text are cleared, the track-info state is reset and the dialog is shown.
 */
package com.dorvano.the.nature.healing;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio125402 radio;
    final AudioItem _val_item;

    ShowTrackInfoRunnable(final Radio125402 _radio, final AudioItem item)
    {
	this.radio = _radio;
	this._val_item = item;
    }

    public final void run()
    {
	this.radio.removeDialog(3);
	Radio125402.clearPendingTrackInfo(this.radio);
	Radio125402.removeTrackInfoDialog(this.radio);
	this.radio.trackInfoTitle = this._val_item.title;
	// Set to empty so text from an earlier track never appears next to this item.
	this.radio.trackInfoArtist = "";
	this.radio.trackInfoAlbum = "";
	this.radio.trackInfoYear = "";
	this.radio.trackInfoShoutcast = "";
	this.radio.trackInfoDescription = this._val_item.description;
	Radio125402.resetTrackInfoScroll(this.radio);
	this.radio.showingTrackInfo = true;
	this.radio.showDialog(2);
    }
}

/*
 * Copies the fetched track info, plus the item's own title and description, into the radio's
 * track-info fields, then shows the track-info dialog.
 */
package com.dorvano.the.nature.healing;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio125402 radio;
    final AudioItem item;
    TrackInfoLoadedCallback(final Radio125402 _radio, final AudioItem _ti)
    {
	this.radio = _radio;
	this.item = _ti;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
	this.radio.removeDialog(3);
	Radio125402.clearPendingTrackInfo(this.radio);
	this.radio.trackInfoTitle = this.item.title;
	// A null result still opens the dialog, with artist, album and year left empty.
	if (trackInfo != null)
	{
	    this.radio.trackInfoArtist = trackInfo.artist;
	    this.radio.trackInfoAlbum = trackInfo.album;
	    this.radio.trackInfoYear = trackInfo.year;
	}
	else
	{
	    this.radio.trackInfoArtist = "";
	    this.radio.trackInfoAlbum = "";
	    this.radio.trackInfoYear = "";
	}
	// Shoutcast text is always blank on this path, even when trackInfo is present.
	this.radio.trackInfoShoutcast = "";
	this.radio.trackInfoDescription = this.item.description;
	Radio125402.resetTrackInfoScroll(this.radio);
	this.radio.showingTrackInfo = true;
	Radio125402.removeTrackInfoDialog(this.radio);

	this.radio.showDialog(2);
    }
}

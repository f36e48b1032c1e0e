package com.dorvano.the.nature.healing;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Radio124997TrackInfoCallback implements TrackInfoCallback {
	final Radio124997 radio;
	final AudioItem item;

	Radio124997TrackInfoCallback(Radio124997 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio124997.clearPendingTrackInfo(this.radio);
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks these three, so values from an earlier track are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// This callback never fills the stream field.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio124997.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The old dialog is dropped after the fields and views are updated, so dialog 2 is built
		// afresh from the new values.
		Radio124997.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}

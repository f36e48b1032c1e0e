/*
 * Takes an asset or file info result for one item and shows it in a Radio125510's info dialog, in
 * the same order of steps as Radio125500TrackInfoCallback; title and description come from the
 * item.
 */
package com.dorvano.the.nature.healing;

final class Radio125510TrackInfoCallback
				implements TrackInfoCallback {
	final Radio125510 radio;
	final AudioItem item;

	Radio125510TrackInfoCallback(final Radio125510 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio125510.clearPendingTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result empties artist, album and year instead of failing.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio125510.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio125510.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}

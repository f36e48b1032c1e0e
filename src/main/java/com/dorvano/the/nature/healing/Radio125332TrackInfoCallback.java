/*
 * Shows a track lookup result. Title and description come from the item; artist, album and year
 * come from info, or are empty strings when info is null. The pending lookup is cleared first, and
 * the old info dialog is removed only just before dialog 2 is shown.
 */
package com.dorvano.the.nature.healing;

final class Radio125332TrackInfoCallback implements TrackInfoCallback {
	final Radio125332 radio;
	final AudioItem item;

	Radio125332TrackInfoCallback(Radio125332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		radio.removeDialog(3);
		Radio125332.clearPendingTrackInfo(radio);

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio125332.resetTrackInfoScroll(radio);

		radio.trackInfoShowing = true;
		Radio125332.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}

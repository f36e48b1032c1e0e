/*
 * Callback for a finished track-info lookup on Radio125392 that fills radio's track fields from
 * the AudioItem and, when present, from the returned TrackInfo, then reopens dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125392TrackInfoCallback implements TrackInfoCallback {

	final Radio125392 radio;
	final AudioItem item;

	Radio125392TrackInfoCallback(Radio125392 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio125392.clearPendingTrackInfo(radio);
		radio.trackTitle = item.title;
		// With a null result, artist, album and year become empty strings rather than keeping the
		// earlier track's values, and the dialog still opens.
		if (trackInfo == null) {
		    radio.trackArtist = "";
		    radio.trackAlbum = "";
		    radio.trackYear = "";
		} else {
		    radio.trackArtist = trackInfo.artist;
		    radio.trackAlbum = trackInfo.album;
		    radio.trackYear = trackInfo.year;
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio125392.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio125392.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}

/*
 * Shows a track lookup result. The item gives title and description; info gives artist, album and
 * year, or all three are empty strings when it is null; shoutcast is blank. The pending lookup is
 * cleared before the fields are set, and the old info dialog is removed only after them, just
 * before dialog 2 is shown.
 */
package com.dorvano.the.nature.healing;

final class Radio125372TrackInfoCallback implements TrackInfoCallback {
	final Radio125372 radio;
	final AudioItem item;
	
	Radio125372TrackInfoCallback(Radio125372 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio125372.clearPendingTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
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
		Radio125372.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio125372.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}

/*
 * Fills a Radio125480's track info fields from the looked-up TrackInfo and the AudioItem, then
 * replaces dialog 3 with dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125480TrackInfoCallback implements TrackInfoCallback {
	final Radio125480 radio;
	final AudioItem item;
	
	Radio125480TrackInfoCallback(Radio125480 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio125480.clearPendingTrackInfo(radio);
		radio.trackInfoTitle=item.title;
		// A null info blanks artist, album and year instead of keeping the previous track's
		// values.
		if (info!=null) {
			radio.trackInfoArtist=info.artist;
			radio.trackInfoAlbum=info.album;
			radio.trackInfoYear=info.year;
		} else {
			radio.trackInfoArtist="";
			radio.trackInfoAlbum="";
			radio.trackInfoYear="";
		}
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		Radio125480.resetTrackInfoScroll(radio);
		// Set before the old dialog is dropped and dialog 2 is opened.
		radio.showingTrackInfo=true;
		Radio125480.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}

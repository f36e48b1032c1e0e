/*
 * Fills the radio's track fields from the item alone, title and description, with artist, album,
 * year and shoutcast blank, after dropping dialog 3, the pending lookup and the old info dialog;
 * then resets scroll and shows dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125332ShowTrackInfoRunnable implements Runnable {
	final Radio125332 radio;
	final AudioItem item;

	Radio125332ShowTrackInfoRunnable(Radio125332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		Radio125332.clearPendingTrackInfo(radio);
		Radio125332.removeTrackInfoDialog(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio125332.resetTrackInfoScroll(radio);

		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}

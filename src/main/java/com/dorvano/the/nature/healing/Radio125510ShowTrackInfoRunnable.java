/*
 * Shows an item's own title and description in a Radio125510's info dialog, with no lookup result,
 * taking the same steps in the same order as Radio125500ShowTrackInfoRunnable.
 */
package com.dorvano.the.nature.healing;

final class Radio125510ShowTrackInfoRunnable
				implements Runnable {
	final Radio125510 radio;
	final AudioItem item;

	Radio125510ShowTrackInfoRunnable(final Radio125510 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio125510.clearPendingTrackInfo(radio);
		Radio125510.removeTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio125510.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

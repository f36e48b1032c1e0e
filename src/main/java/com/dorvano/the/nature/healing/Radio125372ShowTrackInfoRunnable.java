package com.dorvano.the.nature.healing;

/**
 * Fallback that opens the track info dialog with only the item's own title and description.
 */
final class Radio125372ShowTrackInfoRunnable implements Runnable {
	final Radio125372 radio;
	final AudioItem item;

	Radio125372ShowTrackInfoRunnable(Radio125372 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio125372.clearPendingTrackInfo(radio);
		// Unlike the loaded-info path, this step runs before the fields are filled rather than
		// after resetTrackInfoScroll.
		Radio125372.removeTrackInfoDialog(radio);

		radio.trackInfoTitle = item.title;
		// Blank strings, not null, so nothing from an earlier track remains.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio125372.resetTrackInfoScroll(radio);
		// The flag is set before showDialog(2), so it is already true while the dialog opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

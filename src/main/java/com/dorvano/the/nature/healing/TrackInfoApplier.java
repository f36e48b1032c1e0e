package com.dorvano.the.nature.healing;

/**
 * Shows track info with only the item's title and description, clearing every tag field.
 */
final class TrackInfoApplier implements Runnable {
	final Radio125480 radio;
	final AudioItem item;
	
	TrackInfoApplier(Radio125480 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio125480.clearPendingTrackInfo(radio);
		// The old track info dialog is dropped before the fields change, so it never shows mixed
		// values.
		Radio125480.removeTrackInfoDialog(radio);
		radio.trackInfoTitle=item.title;
		radio.trackInfoArtist="";
		radio.trackInfoAlbum="";
		radio.trackInfoYear="";
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		Radio125480.resetTrackInfoScroll(radio);
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}

}

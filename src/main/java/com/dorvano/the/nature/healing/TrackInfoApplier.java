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
		radio.cancelNotification();
		// An open track info dialog is dismissed before the fields change, so it never shows mixed
		// values.
		radio.dismissTrackInfoDialogIfShowing();
		radio.trackInfoTitle=item.title;
		radio.trackInfoArtist="";
		radio.trackInfoAlbum="";
		radio.trackInfoYear="";
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}

}

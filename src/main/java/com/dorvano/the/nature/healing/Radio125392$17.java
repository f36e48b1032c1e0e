package com.dorvano.the.nature.healing;

/**
 * Fallback that shows only the item's own title and description once the loading dialog is gone.
 */
final class Radio125392$17 implements Runnable {

	final Radio125392 radio;
	final AudioItem item;

	Radio125392$17(Radio125392 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio125392.dismissLoading(radio);
		// The display is refreshed before the fields are reset, so this refresh still shows the
		// previous values.
		Radio125392.refreshTrackDisplay(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio125392.prepareTrackDisplay(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

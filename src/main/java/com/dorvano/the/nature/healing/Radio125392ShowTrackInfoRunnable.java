package com.dorvano.the.nature.healing;

/**
 * Fallback that shows only the item's own title and description once the loading dialog is gone.
 */
final class Radio125392ShowTrackInfoRunnable implements Runnable {

	final Radio125392 radio;
	final AudioItem item;

	Radio125392ShowTrackInfoRunnable(Radio125392 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 goes first, then the pending lookup is cleared, in the same order as
		// Radio125392TrackInfoCallback.
		radio.removeDialog(3);
		Radio125392.clearPendingTrackInfo(radio);
		// The old dialog is dropped before the fields are reset, so the next one is built with the
		// new values.
		Radio125392.removeTrackInfoDialog(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		// The stream field is cleared too, since this path has no stream info.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio125392.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

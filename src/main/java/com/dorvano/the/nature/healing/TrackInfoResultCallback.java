package com.dorvano.the.nature.healing;

/**
 * Fills the track info fields of the activity from a lookup result, then shows the track info
 * dialog.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
	
	/*
	 * Instance fields
	 */
	private final Radio125526 radio;
	private final AudioItem item;
	
	/*
	 * Construction
	 */
	/* package */ TrackInfoResultCallback(Radio125526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/*
	 * Methods
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss the dialog
		radio.removeDialog(3);

		// Clear the lookup state
		Radio125526.clearPendingTrackInfo(radio);

		// Update the current track info
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result still shows the dialog, with empty strings in place of artist, album
			// and year.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		// Reset the track info dialog's scroll offset
		Radio125526.resetTrackInfoScroll(radio);
		
		// Set flag indicating track info dialog is showing
		radio.showingTrackInfo = true;
		
		// Drop the old track info dialog so it is built afresh
		Radio125526.removeTrackInfoDialog(radio);
		
		// Every field and showingTrackInfo are set first, so the dialog opens with current values.
		radio.showDialog(2);				
	}
}

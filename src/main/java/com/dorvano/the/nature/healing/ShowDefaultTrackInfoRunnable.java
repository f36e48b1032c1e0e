package com.dorvano.the.nature.healing;

/**
 * Shows the track info dialog with only the item title and description, leaving the other fields
 * empty.
 */
final class ShowDefaultTrackInfoRunnable implements Runnable {
	
	/*
	 * Instance fields
	 */
	private final Radio125526 radio;
	private final AudioItem item;

	/*
	 * Construction
	 */
	/* package */ ShowDefaultTrackInfoRunnable(Radio125526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/*
	 * Methods
	 */
	@Override
	public final void run() {
		// Closes dialog 3 before dialog 2 is shown below.
		radio.removeDialog(3);
		
		// Clear the lookup state
		Radio125526.clearPendingTrackInfo(radio);
		// Drop the old track info dialog so it is built afresh
		Radio125526.removeTrackInfoDialog(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";			
		radio.trackInfoDescription = item.description;
		
		// Reset the track info dialog's scroll offset
		Radio125526.resetTrackInfoScroll(radio);
				
		// Set flag indicating track info dialog is showing
		radio.showingTrackInfo = true;			
		
		// The fields and flag are set before this call so the dialog shows them.
		radio.showDialog(2);				
	}
}

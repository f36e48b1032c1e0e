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
		
		// Set the Show Track Info button to ready state
		radio.resetTrackInfoButton();
		// Update Show Track Info button in display
		radio.assessCanGetTrackInfo();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";			
		radio.trackInfoDescription = item.description;
		
		// Initialise the track info dialog
		radio.initialiseTrackInfoDialog();
				
		// Set flag indicating track info dialog is showing
		radio.showingTrackInfo = true;			
		
		// The fields and flag are set before this call so the dialog shows them.
		radio.showDialog(2);				
	}
}

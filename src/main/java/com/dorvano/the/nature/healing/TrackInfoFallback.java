package com.dorvano.the.nature.healing;

/**
 * Runnable fallback to show track info elements (title and description)
 * that can be inferred when track info has not been gettable.
 */
final class TrackInfoFallback implements Runnable {
	
	private final Radio125362 radio;
	private final AudioItem item;
		
	/**
	 * Constructor for the enclosing class
	 */
	TrackInfoFallback(Radio125362 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}

	@Override
    public final void run() {
        // Dialog 3 is closed and the lookup state cleared first, and the old info dialog dropped,
        // so the info dialog is built afresh.
        radio.removeDialog(3);
        Radio125362.clearPendingTrackInfo(radio);
        Radio125362.removeTrackInfoDialog(radio);
        // Only the title and description come from the playlist item; the other fields are
        // blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        // Draw the track info dialog (id 2)
        Radio125362.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        
        radio.showDialog(2);
    }
        
}

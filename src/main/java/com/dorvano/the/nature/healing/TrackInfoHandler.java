package com.dorvano.the.nature.healing;

/**
 * Callback handler for track info.
 */
final class TrackInfoHandler implements TrackInfoCallback {
	
	private final Radio125362 radio;
	private final AudioItem item;
		
	/**
	 * Constructor for the enclosing class
	 */
	TrackInfoHandler(Radio125362 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Handles track info, which may be null if it could not be created
	 */
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Remove the "getting track info" dialog (id 3)
    	radio.removeDialog(3);
        
        // Clear the lookup state
        Radio125362.clearPendingTrackInfo(radio);
                		                
        // Set track info, even if null, taking the title from the playlist item
        radio.trackInfoTitle = item.title;
        
        // When track info is null, the artist, album and year fields are cleared to "" so an
        // earlier track's values are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        radio.trackInfoShoutcast = "";
        
        radio.trackInfoDescription = item.description;
        
        // Draw the track info dialog (id 2)
        Radio125362.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The old track info dialog is removed before showDialog(2), so the dialog is rebuilt with
        // the new fields.
        Radio125362.removeTrackInfoDialog(radio);
        
        radio.showDialog(2);
    }
    
}

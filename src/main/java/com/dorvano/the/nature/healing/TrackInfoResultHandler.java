/*
 * Receives track info for one AudioItem and shows it in the owner's dialog 2. It closes dialog 3,
 * clears the pending request and fills the title and description from the item. Artist, album and
 * year come from the info, or are empty strings when the info is null, and the Shoutcast field is
 * cleared.
 */
package com.dorvano.the.nature.healing;

final class TrackInfoResultHandler implements TrackInfoCallback {
	
	
	
	final AudioItem  item;
	final Radio125342       owner;
	
	
	
	TrackInfoResultHandler(Radio125342 activity, AudioItem forItem) {
		this.owner    = activity;
		this.item     = forItem;
	} // END CONSTRUCTOR $TrackInfoResultHandler.
	
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// info could be null.
		this.owner.removeDialog(3);
		Radio125342.clearPendingTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist    = ("");
			this.owner.trackInfoAlbum     = (""); 
			this.owner.trackInfoYear        = ("");
		} 
		this.owner.trackInfoShoutcast  = ""; 
		this.owner.trackInfoDescription  = this.item.description; 
		Radio125342.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		// The old dialog is removed only after the fields are set; showing dialog 2 afterwards
		// builds it from the new values.
		Radio125342.removeTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	} // END onTrackInfo() 
	
	
	
} // END class $TrackInfoResultHandler.

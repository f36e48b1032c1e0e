package com.dorvano.the.nature.healing;

/**
 * Shows dialog 2 with only the item's title and description, for items that have no other track
 * info source.
 */
final class ShowTrackInfoTask implements Runnable {
	
	
	
	final AudioItem  item;
	final Radio125342       owner;
	
	
	
	ShowTrackInfoTask(Radio125342 activity, AudioItem forItem) {
		this.owner    = activity;
		this.item     = forItem;
	} // END CONSTRUCTOR $ShowTrackInfoTask.
	
	
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio125342.clearPendingTrackInfo(this.owner);
		// Here the old dialog is dropped before the fields are set, the opposite of the order in
		// TrackInfoResultHandler.
		Radio125342.removeTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist     = ""; 
		this.owner.trackInfoAlbum      = ""; 
		this.owner.trackInfoYear       = (""); 
		this.owner.trackInfoShoutcast  = (""); 
		this.owner.trackInfoDescription = this.item.description; 
		Radio125342.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	} // END run() (from Runnable) 
	
	
	
} // END class $ShowTrackInfoTask.

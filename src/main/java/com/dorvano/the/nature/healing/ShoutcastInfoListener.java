package com.dorvano.the.nature.healing;

/**
 * Passes loaded Shoutcast track info to the owning activity for one audio item.
 */
final class ShoutcastInfoListener implements StreamInfoTask.TrackLoadListener {
	
	
	
	final AudioItem  item;
	final Radio125342       owner;
	
	
	
	ShoutcastInfoListener(Radio125342 activity, AudioItem forItem) {
		this.owner    = activity;
		this.item     = forItem;
	} // END CONSTRUCTOR $ShoutcastInfoListener.
	
	
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	} // END onShoutcastInfo().
	
	
	
	@Override
	public final void onError(String lastHtml, int lastStatus) {
		// only these two error codes keep the last page
		switch (lastStatus) {
			// Only statuses -3 and -1 store the page text on the owner; other error codes leave
			// lastHtml unchanged.
			case -3:
			case -1:
				this.owner.lastHtml = lastHtml;
				break;
		}
	} // END onError().
	
	
	
} // END class $ShoutcastInfoListener.

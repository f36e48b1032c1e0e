package com.dorvano.the.nature.healing;

/**
 * Passes loaded Shoutcast track info to the owning activity for one audio item.
 */
final class ShoutcastInfoListener implements ShoutcastInfoLoader.TrackLoadListener {
	
	
	
	final AudioItem  item;
	final Radio125342       owner;
	
	
	
	ShoutcastInfoListener(Radio125342 activity, AudioItem forItem) {
		this.owner    = activity;
		this.item     = forItem;
	} // END CONSTRUCTOR $ShoutcastInfoListener.
	
	
	
	@Override
	public final void onTrackLoadFinished(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.item, info);
	} // END onTrackLoadFinished().
	
	
	
	@Override
	public final void onTrackLoadError(String lastHtml, int lastStatus) {
		// only these two error codes keep the last page
		switch (lastStatus) {
			// Only statuses -3 and -1 store the page text on the owner; other error codes leave
			// lastHtml unchanged.
			case -3:
			case -1:
				this.owner.lastHtml = lastHtml;
				break;
		}
	} // END onTrackLoadError().
	
	
	
} // END class $ShoutcastInfoListener.

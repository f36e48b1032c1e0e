/*
 * Receives the outcome of a stream-info lookup for one item. On success it passes the item and the
 * stream info to the owner for display, and some failures keep the returned page on the owner.
 */
package com.dorvano.the.nature.healing;

final class Radio125201TrackLoadListener implements StreamInfoTask.TrackLoadListener {


	final Radio125201 owner;
	final AudioItem item;

	Radio125201TrackLoadListener(final Radio125201 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		owner.showStreamTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int trackLoadError) {
		// Only error codes -3 and -1 keep the returned page.
		if(trackLoadError == -3 || trackLoadError == -1) {
			owner.lastBadHtml = html;
		}
	}
}

/*
 * Forwards Shoutcast info for a given item to the radio's showTrackInfo, and records a failed url
 * on certain errors.
 */
package com.dorvano.the.nature.healing;

final class Radio125526ShoutcastTrackLoadListener implements StreamInfoTask.TrackLoadListener {
	
	/*
	 * Instance fields
	 */
	private final Radio125526 radio;
	private final AudioItem item;
	
	/*
	 * Construction
	 */
	/* package */ Radio125526ShoutcastTrackLoadListener(Radio125526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/*
	 * Methods
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	final public void onError(String url, int errCode) {
		// Only error codes -1 and -3 store the url in lastFailedUrl; other codes are ignored.
		switch (errCode) {
		case -1:
		case -3:
			radio.lastFailedUrl = url;
			break;
		default:
			// No action
			break;
		}
	}
}

package com.dorvano.the.nature.healing;

/**
 * Passes Shoutcast track results for one AudioItem to the Radio125526 activity.
 */
final class ShoutcastTrackLoadListener implements ShoutcastInfoLoader.TrackLoadListener {
	
	/*
	 * Instance fields
	 */
	private final Radio125526 radio;
	private final AudioItem item;
	
	/*
	 * Construction
	 */
	/* package */ ShoutcastTrackLoadListener(Radio125526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/*
	 * Methods
	 */
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		radio.updateTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	final public void onError(String url, int errCode) {
		switch (errCode) {
		// Only codes -1 and -3 record the URL in lastFailedUrl; other codes leave it unchanged.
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

/*
 * Relays a stream info lookup for one item to a Radio125510: results go to showShoutcastInfo, and
 * codes -3 and -1 store the first argument in lastUrl; other codes are ignored.
 */
package com.dorvano.the.nature.healing;

final class Radio125510TrackLoadListener
				implements StreamInfoTask.TrackLoadListener {
	final Radio125510 radio;
	final AudioItem item;

	Radio125510TrackLoadListener(final Radio125510 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			radio.lastUrl = streamUrl;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		radio.showShoutcastInfo(item, shoutcastInfo);
	}
}

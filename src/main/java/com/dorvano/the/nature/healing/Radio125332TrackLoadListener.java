/*
 * Passes a stream's shoutcast info, with the tapped item, to the radio's showTrackInfo. On error
 * codes -3 and -1 it records the message in lastRejectedHtml.
 */
package com.dorvano.the.nature.healing;

final class Radio125332TrackLoadListener implements StreamInfoTask.TrackLoadListener {
	final Radio125332 radio;
	final AudioItem item;

	Radio125332TrackLoadListener(Radio125332 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int code) {

		// Only these two codes keep the message
		switch (code) {
		case -3:
		case -1:
			radio.lastRejectedHtml = message;
			break;
		default:
			break;
		}
	}
}

/*
 * Passes a stream's Shoutcast info for one item to showTrackInfo; on error it stores the message
 * in lastHtml for status -3 or -1 and ignores every other status.
 */
package com.dorvano.the.nature.healing;

final class Radio124997TrackLoadListener implements StreamInfoTask.TrackLoadListener {
	final Radio124997 radio;
	final AudioItem item;

	Radio124997TrackLoadListener(Radio124997 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String msg, final int status) {
		switch (status) {
		case -3:
		case -1:
			this.radio.lastHtml = msg;
			break;
		}
	}
}

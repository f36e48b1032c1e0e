/*
 * Passes a stream's shoutcast info, with the item, to showTrackInfo. On error it keeps the message
 * in lastBadHtml, but only for codes -3 and -1.
 */
package com.dorvano.the.nature.healing;

final class Radio125372TrackLoadListener implements StreamInfoTask.TrackLoadListener {
	final Radio125372 radio;
	final AudioItem item;
	
	Radio125372TrackLoadListener(Radio125372 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String result, int errorID) {
		if((errorID == -3) || (errorID == -1)) {
			radio.lastBadHtml = result;
		}
	}
}

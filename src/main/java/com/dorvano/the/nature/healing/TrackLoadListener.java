/*
 * Passes shoutcast info for an AudioItem to the radio's showTrackInfo. On error it may record the
 * HTML message on the radio.
 */
package com.dorvano.the.nature.healing;

final class TrackLoadListener implements StreamInfoTask.TrackLoadListener {
	final Radio125480 radio;
	final AudioItem item;
	
	TrackLoadListener(Radio125480 radio, AudioItem item) {
		this.radio=radio;
		this.item=item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String htmlMsg, int code) {
		// the returned page is kept only for these result codes
		switch (code) {
		case -3:
		case -1:
			radio.lastBad7Html=htmlMsg;
		// Other codes leave lastBad7Html as it was; -3 falls through to the same store as -1.
		default:
		}
	}

}

/*
 * Passes stream-info results for one AudioItem to Radio125291: info opens its track-info dialog,
 * and an error with status -3 or -1 stores the info string as lastFailedUrl.
 */
package com.dorvano.the.nature.healing;

// Listener notified when Shoutcast metadata is loaded.
final class ShoutcastLoadListener implements StreamInfoTask.TrackLoadListener {

	final Radio125291 radio;
	final AudioItem item;
	
	ShoutcastLoadListener(Radio125291 radio, AudioItem currentItem) {
		this.radio = radio;
		this.item = currentItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String info, int status) {
		switch(status)
		{
		case -3:
		case -1:
			radio.lastFailedUrl = info;
			break;
		default:
			break;
		}
	}

}

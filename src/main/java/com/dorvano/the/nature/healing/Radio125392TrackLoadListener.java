/*
 * Passes StreamInfoTask results for one AudioItem to Radio125392: ShoutcastInfo goes on to
 * showTrackInfo, and error content is saved in lastFetchedHtml for two codes.
 */
package com.dorvano.the.nature.healing;

import com.dorvano.the.nature.healing.StreamInfoTask.TrackLoadListener;

final class Radio125392TrackLoadListener implements TrackLoadListener {

	final Radio125392 radio;
	final AudioItem item;

	Radio125392TrackLoadListener(Radio125392 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo currentTrack) {
		radio.showTrackInfo(item, currentTrack);
	}

	@Override
	public final void onError(String loadedContent, int result) {
		// the content is only kept for result codes -3 and -1
		if (result != -3
			&& result != -1) {
		    return;
		}
		// For -3 or -1 the earlier content is overwritten, even when loadedContent is null.
		radio.lastFetchedHtml = loadedContent;
	}
}

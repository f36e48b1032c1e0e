/*
 * Shows dialog 2 using only the captured AudioItem, after removing dialog 3, clearing pending
 * track info and removing the track-info dialog. Title and description come from the item; artist,
 * album, year and Shoutcast become empty strings, so no earlier track's values remain.
 */
package com.dorvano.the.nature.healing;

// Actions to take if no track ID. Just show local metadata.
final class TrackInfoShowRunnable implements Runnable {

	final Radio125291 radio;
	final AudioItem item;

	TrackInfoShowRunnable(Radio125291 radio, AudioItem currentItem) {
		this.radio = radio;
		this.item = currentItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio125291.clearPendingTrackInfo(radio);
		Radio125291.removeTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio125291.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}

/*
 * Fills Radio125291's track-info fields from metadata for the captured AudioItem and then shows
 * dialog 2, after removing dialog 3 and clearing pending track info. Title and description come
 * from the item, and the Shoutcast field is always cleared.
 */
package com.dorvano.the.nature.healing;

// Actions to take when track metadata ready.
final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Radio125291 radio;
	final AudioItem item;

	TrackInfoReadyCallback(Radio125291 radio, AudioItem currentItem) {
		this.radio = radio;
		this.item = currentItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio125291.clearPendingTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if( info != null )
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			// A null result still opens the dialog, with only the item's own title and description
			// filled in.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio125291.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio125291.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}

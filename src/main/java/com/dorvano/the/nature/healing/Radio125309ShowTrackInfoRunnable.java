/*
 * Runnable that shows dialog 2 for one item using only its title and description. Before that it
 * removes dialog 3, clears the pending lookup and resets the scroll offset.
 */
package com.dorvano.the.nature.healing;

final class Radio125309ShowTrackInfoRunnable
	implements Runnable
{
	final Radio125309 radio;
	final AudioItem item;

	Radio125309ShowTrackInfoRunnable(Radio125309 activity, AudioItem audioitem)
	{
		super();
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio125309.clearPendingTrackInfo(radio);
		
		// The old dialog is dropped here, before the fields change; showDialog(2) builds it anew.
		Radio125309.removeTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		// The metadata fields are blanked to empty strings, so an earlier track's values are not
		// shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio125309.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

/*
 * Shows track info for an AudioItem without any lookup result: it dismisses dialog 3, clears the
 * pending state, takes the title and description from the item, blanks the other fields, and shows
 * dialog 2.
 */
package com.dorvano.the.nature.healing;

final class Radio125532TrackInfoTask implements Runnable
{
	final Radio125532 radio;
	final AudioItem item;
	
	/* package */ Radio125532TrackInfoTask(Radio125532 parent, AudioItem item)
	{
		super();
		this.radio = parent;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio125532.clearPendingTrackInfo(radio);
		Radio125532.removeTrackInfoDialog(radio);
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio125532.resetTrackInfoScroll(radio);
		radio.trackInfoShowing = true;

		radio.showDialog(2);
	}
}

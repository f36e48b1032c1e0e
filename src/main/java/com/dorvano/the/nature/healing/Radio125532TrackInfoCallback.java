/*
 * Fills the parent's track fields from a TrackInfo result and then shows dialog 2. The title and
 * description come from the AudioItem, while artist, album and year come from info, or are blanked
 * when info is null. The Shoutcast field is always cleared.
 */
package com.dorvano.the.nature.healing;

final class Radio125532TrackInfoCallback implements TrackInfoCallback
{
	final Radio125532 radio;
	final AudioItem item;
	
	/* package */ Radio125532TrackInfoCallback(Radio125532 parent, AudioItem item)
	{
		super();
		this.radio = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		radio.removeDialog(3);
		Radio125532.clearPendingTrackInfo(radio);
		
		radio.trackTitle = item.title;
		
		if (info != null)
		{
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		}
		else
		{
			// fill in empty entries
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio125532.resetTrackInfoScroll(radio);
		radio.trackInfoShowing = true;

		Radio125532.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}

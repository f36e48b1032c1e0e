/*
 * Callback that receives the looked-up TrackInfo for one AudioItem and shows it. It removes dialog
 * 3 and clears the pending lookup, then fills the radio's fields from the item's title and
 * description and the info's artist, album and year. Last, it drops the old dialog 2 and opens it
 * again.
 */
package com.dorvano.the.nature.healing;

final class  Radio125261TrackInfoCallback implements TrackInfoCallback
{
	Radio125261TrackInfoCallback( Radio125261 outer, AudioItem audioItem ) { radio  =  outer; item  =  audioItem; }

	final Radio125261 radio;
	final AudioItem item;


	/**
	 * Dialog 3 is removed before dialog 2 opens; fields set here fill dialog 2, so they must be
	 * assigned before it opens.
	 */
	@Override  public final void onTrackInfo(TrackInfo info)
	{
		radio . removeDialog(3);
		Radio125261 . clearPendingTrackInfo(radio);
		radio . trackTitle  =  item . title;
		// A null info leaves artist, album and year empty instead of keeping the previous track's
		// values.
		if( info != null )
		{
			radio . trackArtist  =  info . artist;
			radio . trackAlbum  =  info . album;
			radio . trackYear  =  info . year;
		}
		else
		{
			radio . trackArtist  =  "";
			radio . trackAlbum  =  "";
			radio . trackYear  =  "";
		}
		radio . trackShoutcast  =  "";
		radio . trackDescription  =  item . description;
		Radio125261 . resetTrackInfoScroll(radio);
		radio . showingTrackInfo  =  true;
		Radio125261 . removeTrackInfoDialog(radio);
		radio . showDialog(2);
	}
	
	
}

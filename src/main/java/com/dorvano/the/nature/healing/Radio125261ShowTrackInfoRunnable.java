/*
 * Runnable that opens dialog 2 for one item using only its own title and description. Before that
 * it removes dialog 3, clears the pending lookup state and resets the scroll offset.
 */
package com.dorvano.the.nature.healing;

final class  Radio125261ShowTrackInfoRunnable implements Runnable
{
	Radio125261ShowTrackInfoRunnable( Radio125261 outer, AudioItem audioItem ) { radio  =  outer; item  =  audioItem; }

	final Radio125261 radio;
	final AudioItem item;

	@Override  public final void run()
	{
		radio . removeDialog(3);
		Radio125261 . clearPendingTrackInfo(radio);
		Radio125261 . removeTrackInfoDialog(radio);
		radio . trackTitle  =  item . title;
		// Artist, album, year and Shoutcast are set to empty strings, so values left from an
		// earlier track do not carry over.
		radio . trackArtist  =  "";
		radio . trackAlbum  =  "";
		radio . trackYear  =  "";
		radio . trackShoutcast  =  "";
		radio . trackDescription  =  item . description;
		Radio125261 . resetTrackInfoScroll(radio);
		radio . showingTrackInfo  =  true;
		radio . showDialog(2);
	}
	
	
}

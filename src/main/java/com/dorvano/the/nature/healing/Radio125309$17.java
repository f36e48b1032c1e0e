package com.dorvano.the.nature.healing;

/**
 * Shows the track info dialog with only the item's title and description, and clears the other
 * fields.
 */
final class Radio125309$17
	implements Runnable
{
	final Radio125309 radio;
	final AudioItem item;

	Radio125309$17(Radio125309 activity, AudioItem audioitem)
	{
		super();
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissTrackInfoDialog();
		
		// The views refresh here before the fields change, so they show the earlier values.
		radio.refreshTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.saveTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

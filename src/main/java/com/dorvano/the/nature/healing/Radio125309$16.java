package com.dorvano.the.nature.healing;

/**
 * Fills and shows the track info dialog once track info arrives. A null result leaves artist,
 * album and year empty.
 */
final class Radio125309$16
	implements TrackInfoCallback
{
	final Radio125309 radio;
	final AudioItem item;

	Radio125309$16(Radio125309 activity, AudioItem audioitem)
	{
		super();
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The dialog with ID 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.dismissTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are saved before the views refresh and the dialog opens, so both use the new
		// values.
		radio.saveTrackInfo();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoViews();
		radio.showDialog(2);
	}

}

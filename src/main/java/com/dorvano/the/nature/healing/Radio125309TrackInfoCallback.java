package com.dorvano.the.nature.healing;

/**
 * Fills and shows the track info dialog once track info arrives. A null result leaves artist,
 * album and year empty.
 */
final class Radio125309TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio125309 radio;
	final AudioItem item;

	Radio125309TrackInfoCallback(Radio125309 activity, AudioItem audioitem)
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
		// The pending task and item are cleared before any field changes.
		Radio125309.clearPendingTrackInfo(radio);
		
		// The title always comes from the item, even when trackInfo is present.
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
		// Stream info is never filled on this path. Clearing it keeps a previous stream's text out
		// of the dialog.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset is reset and the old dialog dropped before the dialog opens, so it is
		// built with the new values.
		Radio125309.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio125309.removeTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}

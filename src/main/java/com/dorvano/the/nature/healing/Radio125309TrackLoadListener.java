/*
 * Listener for a stream lookup on one item: a result goes to the radio's showTrackInfo. For error
 * codes -1 and -3 the html is stored in lastBadHtml, and every other code is ignored.
 */
package com.dorvano.the.nature.healing;

final class Radio125309TrackLoadListener
	implements StreamInfoTask.TrackLoadListener
{
	final Radio125309 radio;
	final AudioItem item;

	Radio125309TrackLoadListener(Radio125309 activity, AudioItem audioitem)
	{
		super();
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		default:
			return;

		case -1:
		case -3:
			radio.lastBadHtml = html;
			return;
		}
	}
}

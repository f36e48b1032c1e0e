package com.dorvano.the.nature.healing;

/**
 * Receives the result of loading the info of a track and hands it to the
 * radio.
 */
final class ShowTrackInfoListener implements StreamInfoTask.TrackLoadListener
{
    /**
     * Callback for a track info load; keeps the item it was created for so the result can be
     * matched to it.
     */
    final Radio125402 radio;
	final AudioItem item;

	ShowTrackInfoListener(final Radio125402 _radio, final AudioItem item)
	{
	    this.radio = _radio;
		this.item = item;
	} // end constructor


    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo)
    {
	radio.showTrackInfo(this.item, shoutcastInfo);
    } // end onShoutcastInfo


    /**
     * Saves the last bad html response for the error codes -3 and -1.
     *
     * @param html
     *            html of the response
     * @param errorCode
     *            error code
     */
    @Override
    public final void onError(final String html, final int errorCode)
    {
	// Only error codes -3 and -1 keep the response HTML on the radio; other codes are ignored.
	switch (errorCode)
	{
	    case -3:
	    case -1:
		this.radio.lastBadHtml = html;
		break;
	} // end switch
    } // end onError
} // end class

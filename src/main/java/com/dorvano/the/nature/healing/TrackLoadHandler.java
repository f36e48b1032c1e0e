package com.dorvano.the.nature.healing;

/**
 * Handles updates about a loaded track, including its Shoutcast info
 * and messages with their codes.
 */
final class TrackLoadHandler implements StreamInfoTask.TrackLoadListener {
	
	/**
	 * The radio reference is kept so loader callbacks can update the track and store the last
	 * message on it.
	 */
	private final Radio125362 radio;
	private final AudioItem item;
		
	/**
	 * Constructor for the enclosing class
	 */
	TrackLoadHandler(Radio125362 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Handles the loaded Shoutcast info of the track
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)	{
		radio.showTrackInfo(item, info);
	}
	
	/**
	 * Handles a failed lookup; keeps the message for codes -3 and -1
	 */
	@Override
    public final void onError(final String msg, final int type) {
		switch (type) {
        case -3:
        case -1:
        	// Only codes -3 and -1 keep their text in lastBadHtml; all other codes are ignored.
        	radio.lastBadHtml = msg;
        	break;
		}
    }

}

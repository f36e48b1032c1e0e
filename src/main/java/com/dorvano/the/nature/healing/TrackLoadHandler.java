package com.dorvano.the.nature.healing;

/**
 * Handles updates about a loaded track, including its Shoutcast info
 * and messages with their codes.
 */
final class TrackLoadHandler implements TrackLoader.TrackLoadListener {
	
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
	 * Handles update of track
	 */
	@Override
	public final void onTrackUpdate(ShoutcastInfo info)	{
		radio.updateTrackFromLoader(item, info);
	}
	
	/**
	 * Handles other messages; keeps the message for codes -3 and -1
	 */
	@Override
    public final void onMessage(final String msg, final int type) {
		switch (type) {
        case -3:
        case -1:
        	// Only codes -3 and -1 keep their text in lastHtml; all other codes are ignored.
        	radio.lastHtml = msg;
        	break;
		}
    }

}

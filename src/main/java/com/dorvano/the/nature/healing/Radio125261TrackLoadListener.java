/*
 * Listener for a stream lookup on one item: a result is passed on to the radio's showTrackInfo,
 * and on error codes -1 and -3 only the returned html is kept in lastHtml.
 */
package com.dorvano.the.nature.healing;

final class  Radio125261TrackLoadListener implements StreamInfoTask.TrackLoadListener
{
	Radio125261TrackLoadListener( Radio125261 outer, AudioItem audioItem ) { radio  =  outer; item  =  audioItem; }

	final Radio125261 radio;

	final AudioItem item;


	@Override  public final void onShoutcastInfo(ShoutcastInfo info)
	{
		radio . showTrackInfo(item , info);
	}

	@Override  public final void onError(String html, int code)
	{
		switch( code )
		{
			case -1 : // fall through
			// Any other code matches no case and leaves lastHtml unchanged.
			case -3 : radio . lastHtml  =  html; break;
		}
	}


}

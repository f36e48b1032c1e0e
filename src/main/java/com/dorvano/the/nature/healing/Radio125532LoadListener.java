/*
 * Forwards stream-info results for one AudioItem to its Radio125532 parent: ShoutcastInfo goes to
 * showTrackInfo, error codes -3 and -1 store the file name in lastHtml, and other codes are
 * ignored.
 */
package com.dorvano.the.nature.healing;

/* package */ final class Radio125532LoadListener implements StreamInfoTask.TrackLoadListener
{
	final Radio125532 radio;
	final AudioItem item;
	/* package */ Radio125532LoadListener(Radio125532 parent, AudioItem item)
	{
		super();
		this.radio = parent;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) 
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String fileName, int errorCode) 
	{
		switch (errorCode)
		{
			case -3:
			case -1:
				radio.lastHtml = fileName;
				break;
			
			default: 
				break;
		}
	}	
}

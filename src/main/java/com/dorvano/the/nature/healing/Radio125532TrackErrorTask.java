/*
 * When run, removes dialog 3 from radio and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125532TrackErrorTask implements Runnable
{
	final Radio125532 radio;
	
	/* package */ Radio125532TrackErrorTask(final Radio125532 parent)
	{
		super();
		this.radio = parent;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125309UnableToastRunnable
	implements Runnable
{
	final Radio125309 radio;

	Radio125309UnableToastRunnable(Radio125309 activity)
	{
		super();
		radio = activity;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

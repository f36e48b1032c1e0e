/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class  Radio125261UnableToastRunnable implements Runnable
{
	Radio125261UnableToastRunnable( Radio125261 outer ) { radio  =  outer; }

	final Radio125261 radio;

	@Override  public final void run()
	{
		radio . removeDialog(3);
		Toast . makeText(radio , R . string . unable_to_get_track_info , Toast . LENGTH_LONG) . show();
	}
	
	
}

/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, without
 * changing any track-info fields.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Radio125402 radio;
    TrackInfoFailedRunnable(final Radio125402 _radio)
    {
	this.radio = _radio;
    }

    public final void run()
    {
	this.radio.removeDialog(3);
	Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

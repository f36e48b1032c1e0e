/*
 * Drops dialog 3 and shows a long toast with the unable_to_get_track_info string, for when no
 * track info can be fetched.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125332UnableToastRunnable implements Runnable {
	final Radio125332 radio;

	Radio125332UnableToastRunnable(Radio125332 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

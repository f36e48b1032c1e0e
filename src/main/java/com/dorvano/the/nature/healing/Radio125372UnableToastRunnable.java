/*
 * Drops dialog 3 and shows a long toast with the unable_to_get_track_info message; it holds no
 * state beyond its radio.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125372UnableToastRunnable implements Runnable {
	final Radio125372 radio;

	Radio125372UnableToastRunnable(Radio125372 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

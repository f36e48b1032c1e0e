/*
 * Runnable that ends a failed track-info lookup on Radio125392: it closes dialog 3 and shows a
 * long toast, leaving the track fields unchanged.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125392UnableToastRunnable implements Runnable {

	final Radio125392 radio;

	Radio125392UnableToastRunnable(Radio125392 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

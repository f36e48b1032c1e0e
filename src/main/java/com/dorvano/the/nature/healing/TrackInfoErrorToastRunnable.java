package com.dorvano.the.nature.healing;

import android.widget.Toast;

// Runnable to show a long toast when track info could not be found.
final class TrackInfoErrorToastRunnable implements Runnable {

	final Radio125291 radio;
	
	TrackInfoErrorToastRunnable(Radio125291 radio) {
		this.radio = radio;
	}

	/**
	 * Clears dialog 3 before the long toast appears.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

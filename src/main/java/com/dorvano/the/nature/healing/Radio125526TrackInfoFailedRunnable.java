package com.dorvano.the.nature.healing;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user by a long toast that track info could not be fetched; the
 * info fields are left as they were.
 */
final class Radio125526TrackInfoFailedRunnable implements Runnable {
	
	/*
	 * Instance fields
	 */
	private final Radio125526 radio;
	
	/*
	 * Construction
	 */
	/* package */ Radio125526TrackInfoFailedRunnable(Radio125526 radio) {
		this.radio = radio;
	}

	/*
	 * Methods
	 */
	@Override
	public final void run() {
		// Dismiss the dialog
		radio.removeDialog(3);

		// Notify user about failure to obtain track info
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		// Toast.makeText only builds the toast; without show() nothing would appear.
		toast.show();
	}
}

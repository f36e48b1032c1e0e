/*
 * Runnable for a Radio125510 that removes dialog 3 and shows a long unable_to_get_track_info
 * toast, with the activity as Context.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125510UnableToastRunnable implements Runnable {
	final Radio125510 radio;

	Radio125510UnableToastRunnable(final Radio125510 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}

/*
 * Closes dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Radio125480 radio;
	
	TrackInfoErrorNotifier(Radio125480 radio) {
		this.radio=radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast
			.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG)
			.show();
	}

}

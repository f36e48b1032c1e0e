package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125510$18 implements Runnable {
	final Radio125510 radio;

	Radio125510$18(final Radio125510 radio) {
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

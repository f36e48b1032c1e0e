/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125325UnableToastRunnable implements Runnable {
    final Radio125325 radio;

    Radio125325UnableToastRunnable(Radio125325 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

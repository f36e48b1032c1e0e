/*
 * Runnable for a failed lookup on Radio125460 that closes dialog 3 and shows a long toast, leaving
 * the track fields and showingTrackInfo unchanged.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125460UnableToastRunnable implements Runnable {

    final Radio125460 radio;

    Radio125460UnableToastRunnable(Radio125460 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable for a failed track-info lookup on Radio125440 that closes dialog 3 and shows
 * unable_to_get_track_info as a long toast; the track fields stay as they were.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125440UnableToastRunnable implements Runnable {

    final Radio125440 radio;

    Radio125440UnableToastRunnable(Radio125440 context) {
        super();
        this.radio = context;
    }

    @Override public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Dismisses dialog 3 of the given Radio125519, then shows the unable_to_get_track_info string as a
 * long toast on it.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125519UnableToastRunnable implements Runnable {
    
    private final Radio125519 radio;

    Radio125519UnableToastRunnable(Radio125519 act) {
        radio = act;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}

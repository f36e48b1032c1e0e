/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long unable_to_get_track_info toast when no track
 * info can be fetched.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125241UnableToastRunnable implements Runnable {
    Radio125241UnableToastRunnable(Radio125241 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio125241.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio125241 radio;
}

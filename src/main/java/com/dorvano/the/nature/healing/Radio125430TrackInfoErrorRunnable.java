/*
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125430TrackInfoErrorRunnable implements Runnable {

    final Radio125430 radio;

    Radio125430TrackInfoErrorRunnable(Radio125430 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
            radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}

/*
 * Posted by Radio125500.prepareTrackInfo when no item is selected; it removes progress dialog 3
 * and shows a long unable_to_get_track_info toast.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125500UnableToastRunnable implements   Runnable {
    final  Radio125500 radio;

    Radio125500UnableToastRunnable(Radio125500 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

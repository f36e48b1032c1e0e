/*
 * Runnable that ends a failed lookup on Radio125450 by closing dialog 3 and showing a long toast;
 * no track field is touched.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125450UnableToastRunnable implements Runnable {
    final Radio125450 radio;

    Radio125450UnableToastRunnable(Radio125450 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio125251 radio;

    TrackInfoErrorRunnable(Radio125251 activity) {
        radio = activity;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.dorvano.the.nature.healing;

import android.widget.Toast;

// Closes the loading dialog and tells the user that the track info could not be retrieved.
/* package */ final class TrackInfoErrorRunnable implements Runnable {
    final Radio125421 radio;
    /* package */ TrackInfoErrorRunnable(Radio125421 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // The loading dialog must be removed first, otherwise it stays up behind the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

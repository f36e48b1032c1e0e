/*
 * Removes dialog 3 and shows the long unable_to_get_track_info toast when a track info request
 * cannot run.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125211UnableToastRunnable implements Runnable {
    final Radio125211 owner;

    Radio125211UnableToastRunnable(Radio125211 radio125211) {
        owner = radio125211;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the owner and shows a long toast with the unable-to-get-track-info string.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125201UnableToastRunnable implements Runnable {

    final Radio125201 owner;

    Radio125201UnableToastRunnable(final Radio125201 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

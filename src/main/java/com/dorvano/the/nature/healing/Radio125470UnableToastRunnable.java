/*
 * Runnable bound to one Radio125470, which also supplies the Context for the
 * unable_to_get_track_info toast.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Radio125470UnableToastRunnable implements Runnable {

final Radio125470 radio;

Radio125470UnableToastRunnable(Radio125470 radio) {
this.radio = radio;
}

@Override
public final void run() {
this.radio.removeDialog(3);
Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}

/*
 * Dismisses dialog 3 of the given Radio125540, then shows the unable_to_get_track_info string as a
 * long toast on it.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio125540UnableToastRunnable implements Runnable
{
    final Radio125540 outer;

    Radio125540UnableToastRunnable(Radio125540 radio)
    {
        this.outer = radio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

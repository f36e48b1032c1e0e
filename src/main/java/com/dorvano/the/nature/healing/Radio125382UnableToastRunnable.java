/*
 * Runnable bound to one radio, used to end a failed track-info lookup without touching the stored
 * track fields.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class Radio125382UnableToastRunnable implements Runnable
{
    final com.dorvano.the.nature.healing.Radio125382 radio;

    Radio125382UnableToastRunnable(com.dorvano.the.nature.healing.Radio125382 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Unlike the success paths, no track field or the showingTrackInfo flag is changed.
        Toast.makeText(radio, com.dorvano.the.nature.healing.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.dorvano.the.nature.healing;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio124989UnableToastRunnable implements Runnable
{
    
    final Radio124989 this$0;
    
    Radio124989UnableToastRunnable(final Radio124989 paramRadio124989)
    {
        this$0 = paramRadio124989;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes a failed track info request: removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class Radio124997UnableToastRunnable implements Runnable
{
  final Radio124997 radio;

  Radio124997UnableToastRunnable(Radio124997 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, com.dorvano.the.nature.healing.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

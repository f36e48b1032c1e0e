package com.dorvano.the.nature.healing;

import android.widget.Toast;

/**
 * Runnable error handler for track info.
 */
final class TrackInfoErrorHandler implements Runnable {
	
	private final Radio125362 radio;
		
	/**
	 * Constructor for the enclosing class
	 */
	TrackInfoErrorHandler(Radio125362 radio) {
		this.radio = radio;
	}
	
	@Override
    public final void run() {
        // Remove the "getting track info" dialog (id 3)
        radio.removeDialog(3);
        // The radio is passed as the Context for the Toast; this run method should be posted to
        // the UI thread.
        Toast.makeText(radio, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
    }
    
}

/*
 * Runnable for the owner activity when track info can't be fetched: it closes dialog 3, then shows
 * a long toast with the unable_to_get_track_info message.
 */
package com.dorvano.the.nature.healing;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	
	
	final Radio125342  owner;
	
	
	
	TrackInfoErrorTask(Radio125342 owner) {
		super();
		this.owner = owner;
	} // END CONSTRUCTOR.
	
	
	
	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // END run().
	
	
	
} // END class $TrackInfoErrorTask.

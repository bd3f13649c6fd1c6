/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Podcast38310 podcast;
    
    TrackInfoErrorRunnable(Podcast38310 podcast) {
    	this.podcast = podcast;
    }
    
	@Override
	public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

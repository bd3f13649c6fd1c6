/*
 * Runs on the podcast screen when track info cannot be fetched: removes dialog 3 and shows a long
 * toast.
 */
package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	/*
	 * Object references
	 */
	final PodcastMain podcast;

	TrackInfoFailedRunnable(PodcastMain podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

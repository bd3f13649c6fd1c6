/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class Podcast38304ToastRunnable implements Runnable {
	final Podcast38304 podcast;

	Podcast38304ToastRunnable(final Podcast38304 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast,
				com.mivorio.dev295341.app1010503.R.string.unable_to_get_track_info, 1)
				.show();
	}
}

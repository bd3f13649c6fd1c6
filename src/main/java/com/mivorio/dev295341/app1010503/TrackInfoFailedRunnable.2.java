/*
 * Runnable run when track info cannot be fetched. It closes dialog 3 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Podcast38306 podcast;

    TrackInfoFailedRunnable(Podcast38306 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Removes dialog 3.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

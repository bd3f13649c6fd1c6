/*
 * Removes dialog 3 from the Podcast38308 screen, then uses that screen as the context for a long
 * toast saying the track info could not be loaded.
 */
package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class Podcast38308ToastRunnable implements Runnable {
    final Podcast38308 podcast;
    
    Podcast38308ToastRunnable(Podcast38308 podcast) {
      this.podcast = podcast;
    }
    
    @Override
    public final void run() {
      this.podcast.removeDialog(3);
      // Only dialog 3 is removed on this path.
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

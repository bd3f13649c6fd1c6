package com.mivorio.dev295341.app1010503;

import android.widget.Toast;

final class Podcast38308$18 implements Runnable {
    final Podcast38308 podcast;
    
    Podcast38308$18(Podcast38308 this$0) {
      this.podcast = this$0;
    }
    
    @Override
    public final void run() {
      this.podcast.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Only dialog 3 is removed on this path.
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
  }

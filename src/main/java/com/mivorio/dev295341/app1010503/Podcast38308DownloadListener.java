/*
 * Forwards TrackInfoLoader.Listener callbacks for one AudioItem to a Podcast38308, passing loaded
 * stream info along with the item.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38308DownloadListener implements TrackInfoLoader.Listener {
    final Podcast38308 podcast;
    final AudioItem item;
    
    Podcast38308DownloadListener(Podcast38308 podcast, AudioItem audioItem) {
      this.podcast = podcast;
      this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(StreamInfo streamInfo) {
      this.podcast.onTrackInfoLoaded(this.item, streamInfo);
    }

    @Override
    public final void onError(final String result, final int errorCode) {
      // Only codes -3 and -1 store the result string in lastBadHtml; any other code is dropped,
      // leaving the previous value in place.
      switch (errorCode) {
      case -3: /* fall through */
      case -1:
        this.podcast.lastBadHtml = result;
        break;
      }
    }
  }

/*
 * Runnable that shows dialog 2 for one AudioItem without any fetched TrackInfo. It sets the same
 * Podcast38308 fields that Podcast38308InfoCallback sets for a null result.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38308InfoRunnable implements Runnable {
    final Podcast38308 podcast;
    final AudioItem item;
    
    Podcast38308InfoRunnable(Podcast38308 podcast, AudioItem audioItem) {
      this.podcast = podcast;
      this.item = audioItem;
    }
    
    @Override
    public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.trackInfoTask = null; this.podcast.pendingTrackItem = null;
      this.podcast.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are all blanked, so only the item's title and
      // description carry content.
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
    }
  }

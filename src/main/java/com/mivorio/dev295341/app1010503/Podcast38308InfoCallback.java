/*
 * Receives TrackInfo for one AudioItem and fills the Podcast38308 track-info fields from it. It
 * removes dialog 3, clears the pending task and item, and then shows dialog 2.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38308InfoCallback implements InfoCallback {
    final Podcast38308 podcast;
    final AudioItem item;
    
    Podcast38308InfoCallback(Podcast38308 podcast, AudioItem audioItem) {
      this.podcast = podcast;
      this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      this.podcast.removeDialog(3);
      this.podcast.trackInfoTask = null; this.podcast.pendingTrackItem = null;
      this.podcast.trackInfoTitle = this.item.title;
      // A null trackInfo gives empty artist, album and year strings rather than nulls, while the
      // title and description always come from the item.
      if (trackInfo != null) {
        this.podcast.trackInfoArtist = trackInfo.artist;
        this.podcast.trackInfoAlbum = trackInfo.album;
        this.podcast.trackInfoYear = trackInfo.year;
      } else {
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
      }
      // The shoutcast field is blanked on both branches.
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
        // The fields are assigned before the scroll position resets, and showingTrackInfo
        // is set only after that.
        this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
    }
  }

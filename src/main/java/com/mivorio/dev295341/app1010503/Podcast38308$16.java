package com.mivorio.dev295341.app1010503;

final class Podcast38308$16 implements InfoCallback {
    final Podcast38308 podcast;
    final AudioItem item;
    
    Podcast38308$16(Podcast38308 this$0, AudioItem audioI) {
      this.podcast = this$0;
      this.item = audioI;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
      // The progress UI is cleared before the track fields are filled and dialog 2 is shown.
      this.podcast.removeDialog(3);
      this.podcast.dismissProgressDialog();
      this.podcast.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
        this.podcast.trackInfoArtist = trackInfo.artist;
        this.podcast.trackInfoAlbum = trackInfo.album;
        this.podcast.trackInfoYear = trackInfo.year;
      } else {
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
      }
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
        // The fields are assigned before the view is initialized or faded in, and showingTrackInfo
        // is set only after that.
        this.podcast.initializeOrFadeInTrackInfoView();
      this.podcast.showingTrackInfo = true;
      this.podcast.enableMeditationTimer();
      this.podcast.showDialog(2);
    }
  }

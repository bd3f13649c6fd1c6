/*
 * Callback that fills the podcast's track-info fields from a TrackInfo plus the item's title and
 * description, then refreshes the views and shows dialog 2. Dialog 3 is removed and the request
 * marked done before anything else.
 */
package com.mivorio.dev295341.app1010503;

final class TrackInfoCallback implements InfoCallback {
    final Podcast38306 podcast;
    final AudioItem audioItem;

    TrackInfoCallback(Podcast38306 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.onTrackInfoRequestDone();
        this.podcast.trackInfoTitle = this.audioItem.title;
        // A null info blanks artist, album and year, so values from a previously shown track do
        // not remain.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}

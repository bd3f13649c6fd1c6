/*
 * Runnable that shows the track-info dialog for an item using only its own title and description,
 * blanking the artist, album, year and shoutcast fields. It removes dialog 3 and marks the request
 * done first. It fills the fields before updateTrackInfoViews, then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev295341.app1010503;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast38306 podcast;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Podcast38306 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.onTrackInfoRequestDone();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

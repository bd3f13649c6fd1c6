/*
 * Fills the owner's track-info fields once info for an item arrives, then shows it: dialog 3 is
 * removed, the pending task and item are cleared, the title and description come from the item,
 * and the scroll position resets to the top before dialog 2 opens.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38307InfoCallback implements InfoCallback {
    final Podcast38307 owner;
    final AudioItem item;

    Podcast38307InfoCallback(Podcast38307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

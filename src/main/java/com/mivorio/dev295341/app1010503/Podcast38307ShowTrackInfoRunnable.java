/*
 * Shows track info for an item when no metadata is available: same steps as the info callback, but
 * artist, album, year and shoutcast are always empty, leaving only the item's title and
 * description, followed by dialog 2.
 */
package com.mivorio.dev295341.app1010503;

final class Podcast38307ShowTrackInfoRunnable implements Runnable {
    final Podcast38307 owner;
    final AudioItem item;

    Podcast38307ShowTrackInfoRunnable(Podcast38307 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

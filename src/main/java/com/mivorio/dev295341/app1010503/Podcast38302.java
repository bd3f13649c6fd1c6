package com.mivorio.dev295341.app1010503;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

/**
 * Episode list of Podcast38302. Its track arrays hold no feed entry, so the playlist is built at
 * once from them. A row opens Podcast38302_Episode, which plays, downloads and shares the episode.
 */
public class Podcast38302 extends MivorioActivity implements PlaylistAdapter.ItemClickListener {
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Playlist playlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast38302_activity_title);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast38302/podcast_playlist_1010503_295341_38302";
        builder.addTracks(this, R.array.Podcast38302_track_files, R.array.Podcast38302_track_titles,
                R.array.Podcast38302_track_descriptions, R.array.Podcast38302_track_types);
        builder.itemClassName = "com.mivorio.dev295341.app1010503.Podcast38302_Episode";
        playlist = builder.build();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist, null,
                R.layout.podcast_list_row_podcast38302));

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The intent carries only the index; the episode takes the playlist from
     * Podcast38302_PlaylistManager's holder. Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38302_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38302_PlaylistManager.setPlaylist(playlist);

        AdManager.launch(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the PendingIntent that AudioService receives once a download finishes: PLAY of the
     * track with player type 2, the playlist id, the title if any, and a nested PendingIntent that
     * has Podcast38302_PlaylistManager hand the playlist to the service when it holds another one.
     * With flags 0 a PendingIntent that differs only in extras is matched by request code, so the
     * caller passes a fresh one, and the nested one draws its own from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                 int requestCode) {
        Intent intent = new Intent("com.mivorio.dev295341.app1010503.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_ID", playlist.id);
        }
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev295341.app1010503.extra.TITLE", title);
        }
        Intent loadIntent = new Intent(context, Podcast38302_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app1010503.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_list_podcast38302);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}

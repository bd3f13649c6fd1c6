package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Podcast38306 only: an asset the track-info lookup cannot open still shows the info dialog,
 * with the item's title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38306Test {
    private TestHost host;

    @Before
    public void setUp() {
        StubPodcastHost.start();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTitleAndDescription() throws Exception {
        final Activity list = host.launch("Podcast38306");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });
        // The list shares its playlist with the audio service; its asset row now names no file.
        AudioItem asset = host.service(AudioService.class).getPlaylist().getItem(2);
        asset.uri = "missing.wav";

        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (list.getString(R.string.track_info_dialog_title).contentEquals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        list.onContextItemSelected(trackInfo);
        host.waitFor("the track info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome", TestHost.text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(asset.description, TestHost.text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}

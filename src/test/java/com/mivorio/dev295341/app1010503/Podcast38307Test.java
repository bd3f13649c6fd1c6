package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A branch only Podcast38307 has: the track info of a bundled episode that cannot be opened ends
 * in a toast, and no track info dialog is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38307Test {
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
    public void trackInfoOfAMissingAssetToasts() throws Exception {
        final Activity list = host.launch("Podcast38307");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });
        // The list shows the manager's playlist; its asset row now names a file the app lacks.
        Podcast38307_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "missing.wav";

        host.contextMenu(list, ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(2), R.string.track_info_dialog_title);

        assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No track info dialog follows (Robolectric's removeDialog forgets the progress dialog
        // without dismissing it).
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
    }
}

package com.mivorio.dev295341.app1010503;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Test host part: what the Android host provides and Robolectric only stands in for.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Lets media "play": Robolectric's MediaPlayer stand-in gets media of this length, prepared at
     * once, for any data source (asset, file or url). A source given an exception with
     * ShadowMediaPlayer.addException still fails.
     */
    public static void setMediaInfo(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                return new MediaInfo(durationMillis, 0);
            }
        });
    }
}

package com.mivorio.dev295341.app1010503;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Environment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/**
 * Podcast38305's cache sync: a cached file is checked only while storage is readable, and a
 * download kept through a read-only mount stays usable (the list's own storage checks).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38305Test {
    private static final String URI = StubPodcastHost.BASE_URL + "/podcast38305/episode1.wav";
    private TestHost host;
    private Activity list;

    @Before
    public void setUp() {
        StubPodcastHost.start();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** Leaves the screen and comes back: it unbinds, binds again and syncs the cache on connecting. */
    private void restart(String storageState) {
        ShadowEnvironment.setExternalStorageState(storageState);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(list);
        instrumentation.callActivityOnRestart(list);
        instrumentation.callActivityOnStart(list);
        host.idle();
    }

    private void waitForCached(final boolean cached) throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        host.waitFor(cached ? "the file in the cache" : "the file out of the cache", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isInCache(URI) == cached;
            }
        });
    }

    @Test
    public void cacheSyncDropsADownloadWithoutStorageAndTakesItBackWhenReadable() throws Exception {
        list = host.launch("Podcast38305");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });
        host.service(AudioCacheService.class).downloadFile(URI, false);
        waitForCached(true);

        restart(Environment.MEDIA_UNMOUNTED);
        waitForCached(false);

        // Read-only storage allows no download, but the downloaded file can still be read.
        restart(Environment.MEDIA_MOUNTED_READ_ONLY);
        waitForCached(true);
    }
}

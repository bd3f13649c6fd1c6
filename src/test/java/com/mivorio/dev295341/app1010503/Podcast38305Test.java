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

import static org.junit.Assert.assertTrue;

/**
 * Podcast38305's cache sync reads its two storage checks by role: a downloaded file stays usable
 * while storage is readable (even read-only), and is dropped when storage is gone.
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
    }

    @Test
    public void cacheSyncKeepsADownloadOnReadOnlyStorageAndDropsItWithout() throws Exception {
        list = host.launch("Podcast38305");
        host.waitFor("the expanded list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestHost.rows(list).size() == 4;
            }
        });
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.downloadFile(URI, false);
        host.waitFor("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.isInCache(URI);
            }
        });

        // A playing mark left on a track that is not current is reset by the same sync pass.
        cache.setStatus(URI, CacheItem.CacheStatus.PLAYING);
        restart(Environment.MEDIA_MOUNTED_READ_ONLY);
        host.waitFor("the sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getStatus(URI) == CacheItem.CacheStatus.STOPPED;
            }
        });
        assertTrue(cache.isInCache(URI));

        restart(Environment.MEDIA_UNMOUNTED);
        host.waitFor("the file out of the cache", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isInCache(URI);
            }
        });
    }
}

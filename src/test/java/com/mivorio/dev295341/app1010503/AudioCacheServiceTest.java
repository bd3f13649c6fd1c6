/*
 * Drives AudioCacheService under Robolectric the way the list screens do and checks its
 * broadcasts, files and saved state against the stub podcast host. Each test gets the service
 * through bindWithFile, which also picks the cache file, and then sends intents. runStarted
 * delivers the services those intents start: AudioCacheService intents go to the single bound
 * controller, and any other service is built, started and polled until it stops itself. The
 * receiver collects local broadcasts into the broadcasts list, and all, last and statuses filter
 * them by action and uri. tearDown unregisters the receiver and calls newProcess, so neither a
 * service nor a registered cache map carries into the next test.
 */
package com.mivorio.dev295341.app1010503;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev295341.app1010503.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Uses AudioCacheService as the screens do: started and bound with its START action, called through
 * the binder, sent DOWNLOAD and DELETE intents, heard through local broadcasts. The test plays the
 * host: it runs the services the app starts and hands the binder over.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev295341.app1010503.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String EPISODE = StubPodcastHost.BASE_URL + "/podcast38303/episode1.wav";
    private static final String MISSING = StubPodcastHost.BASE_URL + "/missing.wav";
    /**
     * Cache file names in the app's private files directory, where getFileStreamPath finds them.
     */
    private static final String CURRENT = "audio_cache.dat", PODCAST = "Podcast38303_cache.dat";

    private Application app;
    private ServiceController<AudioCacheService> cache;
    /**
     * A running count, so each startCommand on the bound service gets a new id; JUnit makes a new
     * test instance per test, so each test counts from 1.
     */
    private int startId;
    /**
     * LocalBroadcastManager delivers on the main looper, so this list only grows while idle()
     * runs, which the await helpers call between checks.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void startHost() {
        StubPodcastHost.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage mounted, where the audio cache directory lives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent's categories must all appear in the filter, so listing CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton that outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        newProcess();
    }

    /** Ends the cache service and forgets the static map registry, as a new process would. */
    private void newProcess() {
        // destroy() runs the service's onDestroy; setting cache to null makes a second call a
        // no-op.
        if (cache != null) {
            cache.destroy();
            cache = null;
        }
        // Both cache file names are reset, so the next bindWithFile has to load the cache from
        // disk as a restarted app would.
        AudioCacheService.registerCacheMap(CURRENT, null);
        AudioCacheService.registerCacheMap(PODCAST, null);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCache() throws Exception {
        AudioCacheService service = bindWithFile(CURRENT);
        download(EPISODE);

        // The episode's last STATUS_CHANGE must be DOWNLOADED, with DOWNLOADING seen along the
        // way.
        assertEquals(CacheStatus.DOWNLOADED.name(), last("STATUS_CHANGE", EPISODE).getStringExtra(P + "extra.STATUS"));
        assertTrue(statuses(EPISODE).contains(CacheStatus.DOWNLOADING.name()));
        // The last PROGRESS must report total and progress bytes both equal to the stored file's
        // size.
        Intent progress = last("PROGRESS", EPISODE);
        File file = new File(service.getFilePath(EPISODE));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // Longer than a bare 44-byte WAV header, so audio data was written.
        assertTrue(file.length() > 44);
        assertTrue(service.isInCache(EPISODE));
        // The cache entry keeps only the file name, while getFilePath gives the full path.
        assertEquals(file.getName(), service.getCacheItem(EPISODE).filePath);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file in the cache: no download, and no download notification.
        download(EPISODE);
        // DOWNLOADED still counts one, so the second request started no transfer.
        assertEquals(1, all("DOWNLOADED", EPISODE).size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheIsLoadedByANewInstanceAndAPodcastFileIsMergedOnce() throws Exception {
        // An earlier version kept this podcast's entries in its own file.
        AudioCacheService service = bindWithFile(PODCAST);
        // Progress 4321 and PAUSED are stored under PODCAST so the later merge has values to carry
        // over.
        service.updateProgress(EPISODE, 4321);
        service.setStatus(EPISODE, CacheStatus.PAUSED);
        // runStarted runs whatever saveCache started before the test checks that the file exists.
        AudioCacheService.saveCache(app, service);
        runStarted();
        assertTrue(app.getFileStreamPath(PODCAST).exists());

        // The simulated restart drops the in-memory maps, so the values below can only come from
        // the merged file.
        newProcess();
        service = bindWithFile(CURRENT);
        // runStarted completes the work mergeFile started; the values saved under PODCAST must
        // then read back.
        service.mergeFile(PODCAST);
        runStarted();
        assertEquals(4321, service.getProgress(EPISODE));
        assertEquals(CacheStatus.PAUSED, service.getStatus(EPISODE));
        // The merged file is removed, possibly off the main thread, so the test polls until it is
        // gone.
        awaitGone(app.getFileStreamPath(PODCAST));
        // Merging the file again after it is gone must start no service.
        service.mergeFile(PODCAST);
        assertNull(shadowOf(app).getNextStartedService());

        // The merged entries are saved in the current file and read back from it.
        AudioCacheService.saveCache(app, service);
        runStarted();
        // After this restart PODCAST no longer exists, so the values can only come from CURRENT.
        newProcess();
        service = bindWithFile(CURRENT);
        assertEquals(4321, service.getProgress(EPISODE));
        assertEquals(CacheStatus.PAUSED, service.getStatus(EPISODE));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService service = bindWithFile(CURRENT);
        download(EPISODE);
        File file = new File(service.getFilePath(EPISODE));
        assertTrue(file.exists());

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, EPISODE));
        runStarted();
        // DELETED may arrive after runStarted returns, so the test waits for it.
        awaitBroadcasts("DELETED", EPISODE, 1);
        assertFalse(file.exists());
        assertFalse(service.isInCache(EPISODE));
    }

    @Test
    public void notFoundEndsInAnErrorNamingTheUrl() throws Exception {
        AudioCacheService service = bindWithFile(CURRENT);
        download(MISSING);

        Intent error = last("ERROR", MISSING);
        // The stub host answers the missing path with 404, and that code must appear in the error
        // message.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheStatus.ERROR, service.getStatus(MISSING));
        assertFalse(service.isInCache(MISSING));
        // No file is left at the path the service would have used.
        assertFalse(new File(service.getFilePath(MISSING)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelledWithNoPartialFile() throws Exception {
        // A host that sends part of the file, then waits until the test lets it finish.
        final CountDownLatch finish = new CountDownLatch(1);
        // Port 0 picks a free local port; the handler promises 65536 bytes, sends 16384 and blocks
        // on finish, so the download stays in progress while the test cancels it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.wav", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                    exchange.sendResponseHeaders(200, 65536);
                    OutputStream out = exchange.getResponseBody();
                    out.write(new byte[16384]);
                    out.flush();
                    finish.await();
                    out.write(new byte[49152]);
                    out.close();
                } catch (Exception e) {
                    // Writing fails once the client has dropped the connection; closing the
                    // exchange ends the handler.
                    exchange.close();
                }
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
        try {
            AudioCacheService service = bindWithFile(CURRENT);
            // The FileDownloader intent is run by hand here instead of through runStarted, whose
            // loop would wait for a transfer that the blocked host never lets finish.
            assertTrue(service.downloadFile(url, false));
            Intent start = shadowOf(app).getNextStartedService();
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start)
                    .create().startCommand(0, 1);
            // DOWNLOADING shows the transfer is under way before the cancel.
            awaitBroadcasts("DOWNLOADING", url, 1);

            service.cancelDownload(url);
            // The cancel reaches the downloader as start id 2, and handling it must stop the
            // service.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();
            // The host is released only after destroy, so the blocked transfer ends on its own
            // thread without finishing the file.
            finish.countDown();
            // Once from the cancel request, once when the transfer has stopped.
            awaitBroadcasts("CANCELLED", url, 2);
            assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
            String path = service.getFilePath(url);
            assertFalse(new File(path).exists());
            // Neither the final file nor its .part file may remain.
            assertFalse(new File(path + ".part").exists());
            assertFalse(service.isInCache(url));
        } finally {
            // Counting down again covers an assertion that failed earlier, so the handler thread
            // is not left waiting; stop(0) then stops the server without delay.
            finish.countDown();
            server.stop(0);
        }
    }

    /** Starts and binds the service with its START action, as a screen does, and makes fileName current. */
    private AudioCacheService bindWithFile(String fileName) throws Exception {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(start);
        // Robolectric only records startService; the controller built from the recorded intent
        // acts as the running service.
        cache = Robolectric.buildService(AudioCacheService.class, shadowOf(app).getNextStartedService()).create();
        cache.startCommand(0, ++startId);
        // Registering the binder makes bindService hand it to the connection on the next
        // main-looper idle.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(start));
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's weak reference yields the service object itself.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        // onServiceConnected runs only once the main looper is idled, so bound[0] is null before
        // this.
        idle();
        bound[0].setCurrentFile(fileName);
        // Runs any services that setCurrentFile started before the service is handed back.
        runStarted();
        return bound[0];
    }

    private void download(String url) throws Exception {
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, url));
        runStarted();
    }

    /** Host part: delivers what the app started to the running cache service or runs it to its end. */
    private void runStarted() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class) {
                // Every AudioCacheService intent goes to the one controller, so all of a test's
                // state stays in a single instance.
                cache.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Any other service gets a fresh instance and is polled every 5 ms for up to 20
                // seconds until it has stopped itself.
                ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
                started.startCommand(0, 1);
                for (long end = System.nanoTime() + 20000000000L; !shadowOf(started.get()).isStoppedBySelf(); ) {
                    assertTrue("still running: " + type, System.nanoTime() < end);
                    Thread.sleep(5);
                }
                started.destroy();
            }
            // Idling lets broadcasts and posted work run; these may start more services, which the
            // loop then takes in turn.
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitBroadcasts(String action, String uri, int count) throws InterruptedException {
        // Polls for up to 20 seconds with 5 ms sleeps, idling the main looper each time so queued
        // local broadcasts reach the receiver.
        for (long end = System.nanoTime() + 20000000000L; all(action, uri).size() < count; Thread.sleep(5)) {
            assertTrue("waiting for " + action, System.nanoTime() < end);
            idle();
        }
    }

    private void awaitGone(File file) throws InterruptedException {
        for (long end = System.nanoTime() + 20000000000L; file.exists(); Thread.sleep(5)) {
            assertTrue("still there: " + file, System.nanoTime() < end);
            idle();
        }
    }

    private List<Intent> all(String action, String uri) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : broadcasts) {
            // STATUS_CHANGE carries its uri in extra.FILE, and the other actions carry it in
            // FROM_URI.
            String key = i.getAction().endsWith("STATUS_CHANGE") ? P + "extra.FILE" : FROM_URI;
            // Matching on "." plus the short name works for both the FileDownloader and AudioCache
            // prefixes.
            if (i.getAction().endsWith("." + action) && uri.equals(i.getStringExtra(key))) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent last(String action, String uri) {
        List<Intent> found = all(action, uri);
        // Fails with the action and uri named when nothing matched, instead of with an index
        // error.
        assertFalse("no " + action + " for " + uri, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<String>();
        for (Intent i : all("STATUS_CHANGE", uri)) {
            found.add(i.getStringExtra(P + "extra.STATUS"));
        }
        return found;
    }
}

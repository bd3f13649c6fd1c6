package com.mivorio.dev295341.app1010503;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The app's start under Robolectric (the README's start command, not a test of a rule):
 *     mvn -B -q test -Dtest=AppStart [-Dpodcast=Podcast38303]
 * It starts the stub podcast host, resolves the launcher activities from the manifest, starts the
 * chosen list screen (default: the first launcher), plays the host's part through TestHost until
 * the playlist has loaded, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubPodcastHost.start();
        TestHost host = new TestHost();
        System.out.println("Launcher activities: " + host.launchers());
        final Activity screen = host.launch(System.getProperty("podcast"));
        final String manager = TestHost.PACKAGE + "." + screen.getClass().getSimpleName() + ".PlaylistManager";
        try {
            host.waitFor("the playlist", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    String status = screen.getSharedPreferences(manager, 0).getString("STATUS", "");
                    return !TestHost.rows(screen).isEmpty() && !status.equals("LOADING") && !status.equals("EXPANDING");
                }
            });
        } catch (AssertionError timedOut) {
            System.out.println(timedOut.getMessage());
        }
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title:  " + screen.getTitle());
        int n = 0;
        for (String row : TestHost.rows(screen)) {
            System.out.println("Row " + (n++) + ":  " + row);
        }
        System.out.println("Status: " + TestHost.text(screen.getWindow().getDecorView(), R.id.track_title)
                + " " + TestHost.text(screen.getWindow().getDecorView(), R.id.time_current));
        host.shutdown();
    }
}

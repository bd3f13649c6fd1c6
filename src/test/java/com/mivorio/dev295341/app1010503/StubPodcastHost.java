package com.mivorio.dev295341.app1010503;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Test host part: runs the podcast host stand-in (stubs/PodcastHost.java) as a child process on
 * 127.0.0.1:8380 for the tests that need the feeds, the episode audio or the live stream (its output goes
 * to target/podcast-host.log).
 * The child process is kept in the system properties, so that every Robolectric sandbox (each has
 * its own copy of this class) sees the same one.
 */
public final class StubPodcastHost {

    public static final int PORT = 8380;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private static final String PROCESS_KEY = StubPodcastHost.class.getName() + ".process";

    private StubPodcastHost() {
    }

    /** Starts the host unless it already answers; returns once the port answers. */
    public static synchronized void start() {
        if (portAnswers()) {
            return;
        }
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        ProcessBuilder builder = new ProcessBuilder(java, "stubs/PodcastHost.java", String.valueOf(PORT));
        builder.directory(new File(System.getProperty("user.dir")));
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File(builder.directory(), "target/podcast-host.log"));
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start stubs/PodcastHost.java", e);
        }
        System.getProperties().put(PROCESS_KEY, process);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroyForcibly();
            }
        });
        long deadline = System.currentTimeMillis() + 30000;
        while (!portAnswers()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroyForcibly();
                System.getProperties().remove(PROCESS_KEY);
                throw new IllegalStateException("stubs/PodcastHost.java did not answer on port " + PORT);
            }
            pause();
        }
    }

    /** Stops the host started by start() and returns once its port is closed. */
    public static synchronized void stop() {
        Object started = System.getProperties().remove(PROCESS_KEY);
        if (!(started instanceof Process)) {
            return;
        }
        Process process = (Process) started;
        process.destroy();
        long deadline = System.currentTimeMillis() + 10000;
        while (portAnswers() && System.currentTimeMillis() < deadline) {
            pause();
        }
        process.destroyForcibly();
        deadline = System.currentTimeMillis() + 10000;
        while (portAnswers() && System.currentTimeMillis() < deadline) {
            pause();
        }
    }

    private static boolean portAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
